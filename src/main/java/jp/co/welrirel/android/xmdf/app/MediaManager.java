/*
 * Plays background music on one MediaPlayer and sound effects on another. Each player is created
 * on first use and reset before every new source is attached. The VideoStreamSource attached to
 * each channel is released when a different path replaces it, when the channel is stopped, or in
 * releaseMemory. Volume is stored in the database as the 0–15 level times CONVERT_RATE and applied
 * to both players as a 0–1 gain, or as 0 while the static mute flag is set. Each play step calls
 * onStart on that channel's callback, while stop, pause and completion call onResume.
 * releaseMemory nulls those callbacks, so it must be the last call on an instance.
 */
package jp.co.welrirel.android.xmdf.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;

import app.viewer.callback.ContentEventListener;
import app.db.local.DatabaseManager;
import jp.co.welrirel.xmdf.xmdfng.util.ActivityCallbacks;
import jp.co.welrirel.xmdf.xmdfng.util.DebugLog;
import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;
import jp.co.welrirel.xmdf.xmdfng.util.VideoStreamSource;

/**
 * SoundやBGMを制御する
 */

public class MediaManager {

    /**
     * Holds the application context taken in the constructor, so the manager keeps no reference to
     * the Context passed in.
     */
    private Context mContext = null;

    /**
     * 端末のサウンドファイルが再生中の状態で電源断した再生処理を再生するコールバック
     */
    private ActivityCallbacks.Callback mPoweroffSwitchForSound;

    /**
     * 端末のBGMファイルが再生中の状態で電源断した再生処理を再生するコールバック
     */
    private ActivityCallbacks.Callback mPoweroffSwitchForBGM;


    /**
     * Null until the first playBgm or playSound call creates them; releaseMemory releases them and
     * sets them back to null.
     */
    private MediaPlayer mBgmPlayer = null;
    private MediaPlayer mSoundPlayer = null;

    /**
     * Record which channels were playing when pause() ran, so restart resumes only those; stopBgm
     * and stopSound clear their own flag.
     */
    private boolean mBgmPaused = false;
    private boolean mSoundPaused = false;

    /**
     * The sources currently attached to each player. The manager owns them once they are passed to
     * a play method and releases them when they are replaced or stopped.
     */
    private VideoStreamSource mBgmFDInfo = null;
    private VideoStreamSource mSoundFDInfo = null;

    /**
     * Used by the three-argument playSound to show alert dialogs; the low-space and sound-effect
     * failure paths call it without a null check, so it must be set before those paths run.
     */
    private ContentEventListener mContentEventListener = null;

    /** 音声再生エラーコード */
    public static final int RESULT_ERROR_CODE = -1;

    /** 音声再生正常コード */
    public static final int RESULT_OK_CODE = 0;
    /**
     * Scale between the 0–15 volume level and the stored int, so a fraction survives: 7.5 is saved
     * as 750000 and read back as 7.5.
     */
    private static final int CONVERT_RATE     = 100000;

    /**
     * 音声再生時の初期音量*/
    public static final float DEFAULT_VOLUME  = 1f;

    /**
     * 最大音量*/
    public static final int MAX_VOLUME_VALUE  = 15;

    /** ミュート設定*/
    private static boolean mIsMute = false;

    /**
     * 引数付きコンストラクタ
     *
     * @param context
     */
    public MediaManager(Context context){
        // Runs initialize here so both callbacks exist before any play, pause or stop method
        // dereferences them.
        mContext = context.getApplicationContext();
        initialize();
    }

    /**
     * ファイル削除処理
     *
     * @param delFilePath 削除ファイルの絶対パス
     *
     * @return 削除処理成功の場合は<code>true</code>、失敗の場合は<code>false</code>
     */
    public static boolean deleteFile(final String delFilePath) {
        // Returns false for a null path, a missing file, a failed delete or a SecurityException.
        boolean isDeleted = false;

        if (null != delFilePath) {
            try {
                // 指定したファイルを削除
                File file = new File(delFilePath);
                if (file.exists()) { // ファイルが存在する場合
                    isDeleted = file.delete();
                }
            } catch (final SecurityException e) {
                e.printStackTrace();
            }
        }

        return isDeleted;
    }

    /**
     * 再生中のパスと指定されたファイルパスが同じか判定する  <br>
     * ( パスが同じ場合は、音声を停止しない )
     *
     * @param vsSource 最後の再生データ情報(NULL以外)または[null]
     *
     * @return 同じパスを再生中:[true]  それ以外:[false]
     */
    private boolean isEnableFilePath(VideoStreamSource vsSource) {
        // True only when the given source's path equals the path of a channel that is currently
        // playing. BGM is checked first, then the sound channel; a null source or null stored path
        // gives false.
        boolean isEnable = false;

        if (null != vsSource
            && null != mBgmFDInfo) {
            final String inPath = vsSource.getPath();
            final String bgmPath = mBgmFDInfo.getPath();

            if (null != bgmPath
                && bgmPath.equals(inPath)
                && isPlayeing(mBgmPlayer)) {
                isEnable = true;
            }
        }

        if (!isEnable) {
            if (null != mSoundFDInfo && null != vsSource) {
                final String inPath = vsSource.getPath();
                final String soundPath = mSoundFDInfo.getPath();

                if (null != soundPath
                    && soundPath.equals(inPath)
                    && isPlayeing(mSoundPlayer)) {
                    isEnable = true;
                }
            }
        }

        return isEnable;
    }


    /**
     * 再生中の音声を削除する
     *
     * @param mp 再生中のMediaPlayerオブジェクト
     *
     * @return 成功:[0] 失敗:[-1]
     */
    private int deleteMediaFile(final MediaPlayer mp) {
        // Returns 0 for a null player. An unknown player, or a path still playing on a channel,
        // returns -1 and keeps that source; otherwise the channel's source is released and
        // cleared.
        int ret = 0;
        
        if (null == mp) {
            return ret;
        }

        if (mp.equals(mBgmPlayer)) {
            if (isEnableFilePath(mBgmFDInfo)) {
                // BGM停止なし
                ret = -1;
            } else {
                // BGM停止あり
                if (null != mBgmFDInfo) {
                    mBgmFDInfo.release();
                    mBgmFDInfo = null;
                }
            }
        } else if (mp.equals(mSoundPlayer)) {
            if (isEnableFilePath(mSoundFDInfo)) {
                // サウンド停止なし
                ret = -1;
            } else {
                // サウンド停止あり
                if (null != mSoundFDInfo) {
                    mSoundFDInfo.release();
                    mSoundFDInfo = null;
                }
            }
        } else {
            // 管理外のMediaPlayer
            ret = -1;
        }
        
        return ret;
    }

    /**
     * 再生準備の完了リスナーオブジェクトを取得する
     * @return 再生準備の完了リスナーオブジェクト
     */
    private static OnPreparedListener getOnPreparedListener() {
        // Playback begins only from this listener; startMediaPlayer prepares the player but never
        // calls start itself.
        return new OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                mp.start();
            }
        };
    }

    /**
     * ボリューム取得を取得する
     *
     * @param context {@link Context}
     * @return ボリューム音量
     */
    private static float getPlayVolume(final Context context) {
        // While muted the gain is 0 whatever level is stored; the mute flag is static, so it
        // applies to every instance.
        float tempVolume = 0f;
        if (false == mIsMute) {
            tempVolume = getVolumeFromDb(context);
        }
        return tempVolume;
    }
    
    /**
     * DBに保存されているボリューム音量を取得する
     *
     * @param context {@link Context}
     * @return ボリューム音量
     */
    private static float getVolumeFromDb(Context context) {
        // 17: 音量設定のキー
        int volume = DatabaseManager.getInstance(context).getFontSettingsRepo().getFontSettingValue(17);

        // For example, a stored 750000 gives 7.5.
        float tempVolume = DEFAULT_VOLUME;
        // -1 means no stored setting, so full volume (15 on the 0–15 scale) is used.
        if (volume == -1) {
            tempVolume = DEFAULT_VOLUME * MAX_VOLUME_VALUE;
        } else {
            // This returns the stored value on the 0–15 scale; reloadVolume turns it into a 0–1
            // gain.
            tempVolume = volume / (float) CONVERT_RATE;
        }

        return tempVolume;
    }

    /**
     * MediaPlayerの生存チェックを行う
     *
     * @param mp 再生中のMediaPlayerオブジェクト
     *
     * @return true : 再生中<br>
     *         false : 再生していない<br>
     */
    private boolean isPlayeing(final MediaPlayer mp) {
        boolean ret = false;

        if (null != mp) {
            if (mp.isPlaying()) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * MediaPlayerを一時停止する
     *
     * @param mp 再生中のMediaPlayerオブジェクト
     */
    private static void pauseMediaPlayer(final MediaPlayer mp) {
        // Pauses only a player that is playing, so a stopped or idle player is left untouched.
        if (null != mp && mp.isPlaying()) {
            mp.pause();
        }
    }

    /**
     * 一時停止したMediaPlayerを再生する
     *
     * @param mp 再生中のMediaPlayerオブジェクト
     */
    private static void reStartMediaPlayer(final MediaPlayer mp) {
        // restart calls this only for channels whose paused flag is set.
        if (null != mp) {
            mp.start();
        }
    }

    /**
     * MediaPlayerにリスナーを設定する
     *
     * @param mp オブジェクト
     */
    private static void setMediaPlayerListener(final MediaPlayer mp) {
        if (null != mp) {
            mp.setOnPreparedListener(getOnPreparedListener());
            // Stream type and prepared listener are set once, when the player is created and
            // before any data source is attached.
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * データベースに音量を保存する
     *
     * @param context context
     * @param volume  ボリューム値
     */
    private static void setVolumeToDb(Context context, float volume) {
        // 有効範囲外
        if (MAX_VOLUME_VALUE < volume) {
            // Clamps to 0–15 before scaling: 20 is stored as 15 × 100000 = 1500000, and -3 is
            // stored as 0.
            volume = MAX_VOLUME_VALUE;
        } else if (volume < 0) {
            volume = 0;
        }

        // 17: 音量設定のキー
        DatabaseManager.getInstance(context).getFontSettingsRepo().saveFontSetting(17, (int)(volume * CONVERT_RATE));
    }

    /**
     * MediaPlayerを再生する
     *
     * @param mp      再生中のMediaPlayerオブジェクト
     * @param fdInfo  対象ファイルの情報
     * @param isLoop  再生ループの有無
     *
     * @return 成功:[0] 失敗:[-1]
     */
    private int startMediaPlayer(final MediaPlayer mp,
                                   final VideoStreamSource fdInfo,
                                   final boolean isLoop) {
        // Runs reset, setDataSource, prepare, volume, then looping, in that order. It returns -1
        // on IllegalStateException or IOException and 0 otherwise, including for a null player.
        // fdInfo must not be null.
        int ret = 0;
        
        if (null == mp) {
            return ret;
        }
        
        try {
            // Resetting first lets a player in any state accept the new data source.
            stopMediaPlayer(mp);

            fdInfo.setDataSource(mp);

            synchronized (mp) {
                // Locks on the player, as stopMediaPlayer does, so a reset and a prepare on the
                // same player do not run at the same time.
                mp.prepare();
            }

            // Gives each new source the current stored volume and mute state.
            reloadVolume(mContext, mp);

            // setLooping
            mp.setLooping(isLoop);

        } catch (final IllegalStateException e) {
            e.printStackTrace();
            ret = -1;
        } catch (final IOException e) {
            e.printStackTrace();
            ret = -1;
        }
        
        return ret;
    }

    /**
     * MediaPlayerを停止する
     *
     * @param mp 再生中のMediaPlayerオブジェクト
     *
     * @return 常に0
     */
    private static int stopMediaPlayer(final MediaPlayer mp) {
        // Resets the player to its idle state and always returns 0; a null player is ignored.
        int ret = 0;
        
        if (null != mp) {
            synchronized (mp) {
                mp.reset();
            }
        }
        
        return ret;
    }

    /**
     * BGMの再生位置を取得する<br>
     * 未再生の場合は0を返す<br>
     *
     * @return 再生位置（ミリ秒単位）
     */
    public int getCurrentPosition() {
        // Reports only the BGM channel; the sound channel has no position accessor.
        if (null == mBgmPlayer) {
            return 0;
        } else {
            return mBgmPlayer.getCurrentPosition();
        }
    }

    /**
     * BGM再生時間を取得する<br>
     * 未再生の場合は0を返す<br>
     *
     * @return BGM再生時間（ミリ秒単位）
     */
    public int getDuration() {
        if (null == mBgmPlayer) {
            return 0;
        } else {
            return mBgmPlayer.getDuration();
        }
    }

    /**
     * 再生時の音量を取得する
     *
     * @return ボリューム値　最大:15　最小:0が返る。
     */
    public float getVolume() {
        // Returns the stored 0–15 level, or 15 when none is stored, and ignores the mute flag.
        return getVolumeFromDb(mContext);
    }

    /**
     * MediaManagerの初期化を行う.<br>
     */
    public void initialize() {
        // Creates fresh callbacks for both channels; the constructor calls this, and it must run
        // again after releaseMemory before the instance is reused.
        this.mPoweroffSwitchForSound = ActivityCallbacks.createCallback();
        this.mPoweroffSwitchForBGM = ActivityCallbacks.createCallback();
    }

    /**
     * 音声のミュートの有無を取得する.<br>
     *
     * @return true:ミュート中<br>false:ミュートしていない.
     */
    public boolean isMute() {
        return mIsMute;
    }

    /**
     * マルチメディアファイルの再生を一時停止する.<br>
     */
    public void pause() {

        this.mPoweroffSwitchForBGM.onResume();
        this.mPoweroffSwitchForSound.onResume();

        // The or-assignment keeps a true flag across repeated pause calls, since the second call
        // would find the player already paused.
        mBgmPaused |= isPlayeing(mBgmPlayer);
        mSoundPaused |= isPlayeing(mSoundPlayer);
        pauseMediaPlayer(mBgmPlayer);
        pauseMediaPlayer(mSoundPlayer);
    }

    /**
     * BGMファイルを再生する.<br>
     *
     * @param fdInfo BGMのファイルディスクリプタ
     * @param isLoop true:ループ再生を行う<br>false:ループ再生を行わない
     *
     * @return 成功:[0] 失敗:[-1]
     */
    public int playBgm(final VideoStreamSource fdInfo,
            final boolean isLoop) {
        // Creates the BGM player on first use, then picks one of four cases from the stored
        // source's path and the new source's path.
        int ret = 0;

        if (null == mBgmPlayer) {
            // 作成
            this.mBgmPlayer = new MediaPlayer();

            setMediaPlayerListener(this.mBgmPlayer);

            // 再生完了リスナーセット
            this.mBgmPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (null != mPoweroffSwitchForBGM) {
                        mPoweroffSwitchForBGM.onResume();
                    }
                }
            });
        }

        if (null != mBgmFDInfo) {
            // Different path: stopBgm resets the player and releases the old source, then the new
            // source is adopted and started.
            if (null != mBgmFDInfo.getPath() && !mBgmFDInfo.getPath().equals(fdInfo.getPath())) {
                // 以前と異なるファイルのときは#stopを呼んでから#startする
                stopBgm();
                mBgmFDInfo= fdInfo;
                mPoweroffSwitchForBGM.onStart();
                ret = startMediaPlayer(mBgmPlayer, fdInfo, isLoop);
            } else {
                // 以前と同じファイル名で再生停止のときは再生する
                if (null != mBgmFDInfo
                        && null != mBgmFDInfo.getPath()
                        && mBgmFDInfo.getPath().equals(fdInfo.getPath())
                        && !isPlayeing(mBgmPlayer)) {
                        mPoweroffSwitchForBGM.onStart();
                        VideoStreamSource oldInfo = mBgmFDInfo;
                        mBgmFDInfo = fdInfo;
                        ret = startMediaPlayer(mBgmPlayer, fdInfo, isLoop);
                        if (oldInfo != fdInfo) {
                            oldInfo.release();
                        }
                } else if (fdInfo != mBgmFDInfo) {
                    fdInfo.release();
                }
            }
        } else {
            // 再生準備
            stopBgm();
            mPoweroffSwitchForBGM.onStart();
            mBgmFDInfo = fdInfo;
            ret = startMediaPlayer(mBgmPlayer, fdInfo, isLoop);
        }
        
        return ret;
    }

    /**
     * SEを再生する.<br>
     *
     * @param fdInfo SEのファイルディスクリプタ
     *
     * @return 成功:[0] 失敗:[-1]
     */
    public int playSound(final VideoStreamSource fdInfo) {
        // Creates the sound player on first use. Unlike BGM, a sound effect always restarts from
        // the beginning, even when the same path is already playing.
        int ret = 0;

        if (null == mSoundPlayer) {
            // 作成
            mSoundPlayer = new MediaPlayer();
            setMediaPlayerListener(mSoundPlayer);

            // 再生完了リスナーセット
            mSoundPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (null != mPoweroffSwitchForSound) {
                        mPoweroffSwitchForSound.onResume();
                    }
                }
            });
        }

        VideoStreamSource oldInfo = null;
        if (null != mSoundFDInfo) {
            // Different path: stopSound resets the player and releases the old source.
            if (null != mSoundFDInfo.getPath()
                && !mSoundFDInfo.getPath().equals(fdInfo.getPath())) {
                // 以前と異なるファイルのときは#stopを呼んでから#startする
                stopSound();
            } else if (mSoundFDInfo != fdInfo) {
                oldInfo = mSoundFDInfo;
            }
        }

        // イベントスタート
        mPoweroffSwitchForSound.onStart();

        // 停止処理が走る可能性があるため、音声の停止処理後にSEファイルディスクリプタを設定する
        mSoundFDInfo = fdInfo;

        ret = startMediaPlayer(mSoundPlayer, fdInfo, false);
        // The old source of the same path is released only once the new one is playing, since
        // both may share one prepared file.
        if (null != oldInfo) {
            oldInfo.release();
        }

        return ret;
    }

    /**
     * メモリを解放する。<br>
     */
    public void releaseMemory() {
        // Unregisters and nulls the callbacks first; play, pause, restart and stop call them
        // directly and would fail after this.
        ActivityCallbacks.unregisterCallback(mPoweroffSwitchForBGM);
        mPoweroffSwitchForBGM = null;

        ActivityCallbacks.unregisterCallback(mPoweroffSwitchForSound);
        mPoweroffSwitchForSound = null;

        // Releases the players before their sources, so neither player still uses a source when it
        // is released.
        if (null != mBgmPlayer) {
            mBgmPlayer.release();
            mBgmPlayer = null;
        }
        if (null != mSoundPlayer) {
            mSoundPlayer.release();
            mSoundPlayer = null;
        }
        if (null != mBgmFDInfo) {
            mBgmFDInfo.release();
            mBgmFDInfo = null;
        }
        if (null != mSoundFDInfo) {
            mSoundFDInfo.release();
            mSoundFDInfo = null;
        }
    }

    /**
     * 音量の再取得＆設定.<br>
     */
    public void reloadVolume() {
        // Applies the current gain to both players; a channel that has not been created yet is
        // skipped.
        reloadVolume(mContext, mBgmPlayer);
        reloadVolume(mContext, mSoundPlayer);
    }

    /**
     * マルチメディアファイルの再生を再開する.<br>
     */
    public void restart() {
        // Signals start on both channels even when neither was paused, then resumes only the
        // flagged ones.
        this.mPoweroffSwitchForBGM.onStart();
        this.mPoweroffSwitchForSound.onStart();

        if (mBgmPaused) {
            reStartMediaPlayer(mBgmPlayer);
        }
        if (mSoundPaused) {
            reStartMediaPlayer(mSoundPlayer);
        }
        // Clears both flags so a later restart without a new pause resumes nothing.
        mBgmPaused = false;
        mSoundPaused = false;
    }

    /**
     * 再生位置の移動を行う.<br>
     *
     * @param seekTime 音声再生の再生位置
     */
    public void seekTo(final int seekTime) {
        // Seeks only the BGM player, in milliseconds; the sound channel is unaffected.
        if (null != mBgmPlayer) {
            mBgmPlayer.seekTo(seekTime);
        }
    }

    /**
     * 音声再生エラーイベントがあった場合の処理設定を行う<br> コールバックを登録する.<br>
     *
     * @param listener コールバック
     */
    public void setContentEventListener(final ContentEventListener listener) {
        this.mContentEventListener = listener;
    }

    /**
     * 音声のミュートの有無を設定する.<br>
     *
     * @param mute true:ミュートにする<br>false:ミュートを解除する.
     */
    public void setMute(final boolean mute) {
        // The flag is static and shared by all instances, but only this instance's players get the
        // new gain right away; other instances pick it up when they next apply their volume.
        MediaManager.mIsMute = mute;
        reloadVolume();
    }

    /**
     * 音声再生音量を設定する.<br>
     *
     * @param volume ボリューム
     */
    public void setVolume(final float volume) {
        // Saves the clamped level, then reapplies it at once to both players.
        setVolumeToDb(mContext, volume);
        reloadVolume();
    }

    /**
     * BGMを停止する.<br>
     *
     * @return 成功:[0] 失敗:[0以外]
     */
    public int stopBgm() {
        // Signals that the channel has stopped, clears the paused flag so restart cannot resume
        // it, and resets the player.
        this.mPoweroffSwitchForBGM.onResume();
        mBgmPaused = false;
        stopMediaPlayer(mBgmPlayer);
        // The player was reset just above, so the path check normally finds it not playing and the
        // source is released.
        return deleteMediaFile(mBgmPlayer);
    }

    /**
     * SEを停止する.<br>
     *
     * @return 成功:[0] 失敗:[0以外]
     */
    public int stopSound() {
        this.mPoweroffSwitchForSound.onResume();
        mSoundPaused = false;
        stopMediaPlayer(mSoundPlayer);

        return deleteMediaFile(mSoundPlayer);
    }

    /**
     * The gain is level / 15: 7.5 gives 0.5, no stored setting gives 15 / 15 = 1.0, and mute gives
     * 0.
     */
    public static void reloadVolume(Context context, MediaPlayer mp) {
        setVolume(mp, getPlayVolume(context) / MAX_VOLUME_VALUE);
    }
    
    /**
     * Applies the same gain to the left and right channels; a null player is ignored.
     */
    private static void setVolume(final MediaPlayer mp, final float volume) {
        if (null != mp) {
            mp.setVolume(volume, volume);
        }
    }

    /**
     * Routes a source by stream type: 0 is a sound effect, 4 plays BGM once, 5 loops BGM. It
     * returns the play result, 0 when nothing plays because the path is empty, the source was not
     * prepared or space is short for BGM, and -1 for an unknown type, a failed sound effect or any
     * exception.
     */
    public int playSound(VideoStreamSource fdInfo, int streamType, ViewerUtils.CancelFlag cancelFlag) {

        int soundId = -1;

        try {
            if (!TextUtils.isEmpty(fdInfo.getPath())) {

                boolean isPrepared = true;
                if (!fdInfo.isStreaming()) {
                    // 非ストリーミングの場合は残り容量を確認してから準備する
                    double remaining = ViewerUtils.getRemainingCapacity(
                            fdInfo.getSource() != null ? fdInfo.getSource().getEntrySize(fdInfo.getPath()) : 0);
                    // Short on space: a sound effect shows a dialog with the negated, rounded
                    // remaining value and returns -1; BGM types return 0 without playing.
                    if (remaining < 0.0) {
                        if (streamType == 0) {
                            mContentEventListener.onShowAlertDialog(78021,
                                    null,
                                    1,
                                    Double.valueOf(-ViewerUtils.round(remaining, 1, RoundingMode.UP)));
                            return -1;
                        }
                        return 0;
                    }
                    // Only non-streaming sources are prepared here; streaming sources go straight
                    // to playback.
                    isPrepared = fdInfo.prepare(mContext);
                }

                if (isPrepared) {
                    switch (streamType) {

                        // BGM(ループ再生)
                        case 5: {
                            soundId = playBgm(fdInfo, true);
                            break;
                        }
                        // SE
                        case 0: {
                            soundId = playSound(fdInfo);
                            if (soundId == -1) {
                                // Releases the source because playSound kept it attached, then
                                // reports the failure.
                                fdInfo.release();
                                mContentEventListener.onShowAlertDialog(79008,
                                        null,
                                        1);
                            }
                            break;
                        }
                        // BGM(1回再生)
                        case 4: {
                            soundId = playBgm(fdInfo, false);
                            break;
                        }
                        // Unknown stream type: nothing plays and the initial -1 is returned.
                        default: {
                            break;
                        }
                    }
                } else {
                    // The source failed to prepare, so 0 is returned without playing and without a
                    // dialog.
                    soundId = 0;
                }
            } else {
                soundId = 0;
            }
        } catch (Exception e) {
            // Any exception releases the source, then shows a dialog if a listener is set or logs
            // otherwise; the initial -1 is returned.
            if(fdInfo != null) {
                fdInfo.release();
            }
            if (mContentEventListener != null) {
                mContentEventListener.onShowAlertDialog(73004,
                        null,
                        1);
            } else {
                DebugLog.logError();
            }
        }

        return soundId;
    }

}
