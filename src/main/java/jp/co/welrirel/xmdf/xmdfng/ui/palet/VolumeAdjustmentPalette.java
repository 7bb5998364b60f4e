/*
 * Shows a palette whose seek bar sets the music stream volume through AudioManager in 15 levels,
 * while the bar's progress runs from 0 to 100. syncVolume reads the system volume into level and
 * moves the bar whenever the palette is shown, refocused or reloaded. Dragging feeds progress
 * through progressToVolume into applyVolume, which writes the stream volume, and releasing snaps
 * the bar to its level. The fields level, currentVolume and maxVolume are shared by all these
 * paths, and maxVolume stays 0 until syncVolume first runs. endPalette is reached from keys,
 * touches, close or detach; it releases the session opened in the constructor and notifies the
 * listener once.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.palet;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import app.viewer.callback.BrightnessRestorable;
import app.viewer.callback.PaletEventListener;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;
import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;
import jp.co.welrirel.xmdf.xmdfng.util.ActivityCallbacks;

/**
 * ボリューム調整パレットクラス
 */
public class VolumeAdjustmentPalette extends LinearLayout implements BrightnessRestorable {

    /** マックスプログレス */
    private static final int maxProgress = 100;
    /** つまみ間隔 */
    private static final int thumbSpacing = 16;
    /** プログレス分割数 */
    private static final int progressSteps = 15;
    /** つまみ画像の高さ */
    private static final int thumbHeight = 58;
    /** つまみ画像の幅 */
    private static final int thumbWidth = 32;
    /** シークバーの幅 */
    private static final int baseWidth = 600;
    /** 丸外し有り用長さ */
    private static final int fullWidth = 600;
    /** 丸外し無し用長さ */
    private static final int smallScreenWidth = 124;
    /** 左側の余白 */
    private static final int leftPadding = 55;
    /** 右側の余白 */
    private static final int rightPadding = 65;
    /** パレットの下余白 */
    private static final float bottomPaddingDp = 20;

    /** 縦の時のシークバー幅サイズ */
    private int portraitWidth = 0;
    /** 横の時のシークバー幅サイズ */
    private int landscapeWidth = 0;    
    /** シークバー */
    private SeekBar seekBar = null;
    /** 終了イベントのリスナー */
    private PaletEventListener endListener = null;
    /** オーディオマネージャ */
    private AudioManager audioManager;
    /** WakeLock */
    private ActivityCallbacks.Callback volumeSession;
    /** 最大ボリューム */
    private int maxVolume = 0;
    /** 現在のボリューム */
    private int currentVolume = 0;
    /** 更新ボリューム */
    private int targetVolume = 0;
    /** ボリュームレベル */
    private int level = 0;
    /** 開始ボリューム */
    private int volumeOffset = 0;
    /** 終了実行状態 */
    private boolean ended = false;
    /** 再生するのか */
    private boolean playSound = true;

    /** シークバーのイベントリスナー */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        // Called for drags and for programmatic setProgress alike; it maps the progress to a level
        // and writes the volume only when the level and the resulting volume change, never with
        // the play-sound flag.
        public void onProgressChanged(SeekBar bar, int progress, boolean touch) {
            try {
                setVolumeFromProgress(progress, false);
            } catch (Exception e) {
                handleException(e);
            }
        }

        public void onStartTrackingTouch(SeekBar bar) {
        }

        // On release the thumb snaps to the exact position of the level reached while dragging,
        // e.g. dragging to 50 gives level (50+3)*15/100 = 7, which snaps to 100*7/15 = 46. The
        // write then uses playSound as force, so it happens even if nothing changed and plays the
        // feedback sound when playSound is true; the setProgress that follows finds the same level
        // and writes nothing.
        public void onStopTrackingTouch(SeekBar bar) {
            try {
                int progress = volumeToProgress(level);
                setVolumeFromProgress(progress, playSound);
                seekBar.setProgress(progress);
            } catch (Exception e) {
                handleException(e);
            }
        }
    };

    /** タッチイベントリスナー */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Returning true swallows touches that reach the inflated layout itself, so they never
        // bubble up to this palette's onTouchEvent and end it; the seek bar inside still gets its
        // own touches first.
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /** キーイベントリスナー */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            try {
                switch (keyCode) {
                // Volume keys end the palette on press but fall through to return false, so the
                // key is left unconsumed for other handlers.
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        endPalette();
                    }
                    break;
                // Directional and center keys are consumed so they cannot move focus or the bar.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return true;
                // Back is consumed on both press and release, and only the release ends the
                // palette.
                case KeyEvent.KEYCODE_BACK:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        endPalette();
                    }
                    return true;
                default:
                    break;
                }
            } catch (Exception e) {
                handleException(e);
            }
            // Any other key, or a key whose handling threw, is reported as unhandled.
            return false;
        }
    };

    /**
     * コンストラクタ<BR>
     * 
     * @param context コンテキスト
     */
    public VolumeAdjustmentPalette(Context context) {
        super(context);
        View viewGroup = null;
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // The layout is inflated without a parent and added below, so findViewById can only find
        // the seek bar after addView.
        viewGroup = inflater.inflate(
                ResourceIds.LayoutIds.volume_adjustment_palette, null);
        setGravity(Gravity.CENTER);

        // 表示領域をPaddingに合わせて広げる。
        int dpi = DeviceDisplayUtil.getDensityDpi(getContext());
        // Bottom padding is 20 dp in pixels, e.g. 320 dpi gives 320/160 * 20 = 40 px, rounded
        // down.
        float density = (float) dpi / 160;
        float padding = density * bottomPaddingDp;
        int scaledPadding = (int)Math.floor(padding);

        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), scaledPadding);

        // 誤動作を防ぐ為OnTouchListenerを登録
        viewGroup.setOnTouchListener(touchListener);

        this.addView(viewGroup);

        // シークバー
        seekBar = (SeekBar) findViewById(ResourceIds.ViewIds.volume_seek_bar);

        // 音量関連セットアップ
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Opens the session that endPalette releases; the ended flag makes that release happen
        // once.
        volumeSession = ActivityCallbacks.createCallback();
        volumeSession.onStart();

        // イベントリスナー設定
        seekBar.setOnSeekBarChangeListener(seekListener);
        // The seek bar is kept out of focus so key events go to this palette and its keyListener.
        seekBar.setFocusable(false);
        seekBar.setFocusableInTouchMode(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        requestFocusFromTouch();

        setOnKeyListener(keyListener);

        // Sets thumb images and widths; it must follow the seekBar lookup since it reads and sets
        // the bar's layout params.
        updateLayout();

        // シークバーの反転処理
        seekBar.setEnabled(false);
        // Toggles the bar off and back on, so it ends enabled after passing through the disabled
        // state once.
        seekBar.setEnabled(true);

        // In silent ringer mode the volume is forced to level 0, written even if unchanged, with
        // the play-sound flag while playSound is still its default true; maxVolume is 0 here, so
        // the target is 0 anyway.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            setVolumeFromProgress(0, playSound);
        }
    }

    /**
     * 終了イベント
     */
    private void endPalette() {
        // The ended flag is never reset, so after the first call later triggers do nothing for the
        // life of this instance.
        if (!ended) {
            ended = true;
            ActivityCallbacks.releaseCallback(volumeSession);
            if (endListener != null) {
                endListener.paletEnd(this);
            }
        }
    }

    /**
     * ボリューム値からプログレス値変換
     * 
     * @param volume ボリューム値
     * @return プログレス値
     */
    private int volumeToProgress(int volume) {
        // Integer division rounds down, e.g. level 7 gives 700/15 = 46 and level 15 gives 100.
        return maxProgress * volume / progressSteps;
    }

    /**
     * プログレス値からボリューム値変換
     * 
     * @param progress プログレス値
     * @return ボリューム値
     */
    private int progressToVolume(int progress) {
        // Adds volumeOffset (0 until syncVolume sets 3) before scaling, so each level starts a
        // little before its snapped position, e.g. progress 4 gives 7*15/100 = 1 and progress 100
        // gives 1545/100 = 15.
        return (progress + volumeOffset) * progressSteps / maxProgress;
    }

    /**
     * レイアウト更新
     */
    private void updateLayout() {
        // density is dpi / 160, the same scale as in the constructor; cache_width is a further
        // factor applied to the fixed pixel sizes.
        int dpi = DeviceDisplayUtil.getDensityDpi(getContext());
        float density = (float) dpi / 160;
        float cache_width = ViewerUtils.getScaleFactor(getContext());

        // Custom thumbs are built only when the model is not in list A; otherwise the layout's own
        // thumb stays.
        if (!DeviceDisplayUtil.isModelInListA()) {
            // テーブル & ルミナス以外
            int s_thumb_width = (int) ((float) thumbWidth * cache_width * density);
            // E.g. scale 1.0 at 320 dpi gives a 64 by 116 px thumb.
            int s_thumb_height = (int) ((float) thumbHeight * cache_width * density);
            // つまみ画像（無効）設定
            StateListDrawable stlboth = new StateListDrawable();
            Bitmap disabled_img = BitmapFactory.decodeResource(getContext().getResources(),
                    ResourceIds.DrawableIds.volume_thumb_disabled);
            BitmapDrawable disabled_bd = new BitmapDrawable(Bitmap.createScaledBitmap(disabled_img,
                    s_thumb_width, s_thumb_height, false));
            // The disabled entry is added first because a StateListDrawable uses the first
            // matching entry, and the empty state set added next matches every state.
            stlboth.addState(new int[]{-android.R.attr.state_enabled}, disabled_bd);

            // つまみ画像（通常）設定
            Bitmap enable_img = BitmapFactory.decodeResource(getContext().getResources(),
                    ResourceIds.DrawableIds.volume_thumb);
            BitmapDrawable enable_bd = new BitmapDrawable(Bitmap.createScaledBitmap(enable_img,
                    s_thumb_width, s_thumb_height, false));
            stlboth.addState(new int[]{}, enable_bd);
            // Drawable を適用する。
            seekBar.setThumb(stlboth);
        }

        // シークバー水平位置の補正をする。

        // シークバーの左端の左側、及び右端の右側に、シークバーの画像の幅とスクロールバーの長さの比率に
        // 応じた領域を設定することにより、つまみの画像の位置とスクロールバーの長さを調整する
        int scaled_thumb_width = (int)(cache_width * (float)thumbWidth);
        // This half width uses the scale factor but not density, e.g. scale 1.0 gives 32/2 = 16,
        // so left padding 71 and right padding 81 px.
        int thumb_half_width = scaled_thumb_width / 2;
        seekBar.setPadding(thumb_half_width + leftPadding, 0, thumb_half_width + rightPadding, 0);
        ViewGroup.LayoutParams params = seekBar.getLayoutParams();

        // シークバーの幅を設定１
        float sbar_width = cache_width * (float)baseWidth;
        int pad_width = 0;
        // The subtracted width is 124 px at 160 dpi (1.0 * 124) and at 320 dpi (2.0 * 62), and
        // about 124 at 240 dpi; at 120 dpi it is 0.75 * 124 = 93.
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            // ldpi and mdpi
            pad_width = (int) Math.floor(density * (float)smallScreenWidth);
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            // hdpi
            pad_width = (int) Math.floor(density * 82.666664f);
        } else {
            pad_width = (int) Math.floor(density * 62.0f);
        }
        // E.g. scale 1.0 at 160 dpi gives 600 - 124 = 476 px.
        int view_width = (int)(sbar_width - pad_width);
        // Both orientations get the same width; they are kept in fields for updateWidth.
        portraitWidth = landscapeWidth = view_width;

        // Orientations other than landscape or portrait leave the width the layout gave.
        switch(getContext().getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                params.width = landscapeWidth;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                params.width = portraitWidth;
                break;
        }        
        seekBar.setLayoutParams(params);
    }

    /**
     * システムとの整合
     */
    private void syncVolume() {
        // Only the music stream is read and written by this palette.
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Level scales the system volume to 0..15, e.g. volume 15 of 30 gives 7.
        level = currentVolume * progressSteps / maxVolume;
        // Sets the offset progressToVolume uses from now on; before the first sync it is 0.
        volumeOffset = 3;

        seekBar.setMax(maxProgress);
        // The max is set before the progress so the new progress is not clamped to an older max.
        updateProgress();
    }

    /**
     * 例外ハンドリング
     * 
     * @param e 例外
     */
    private void handleException(Exception e) {
        // Failures in callbacks are only printed and otherwise swallowed, so the palette keeps
        // running.
        e.printStackTrace();
    }

    /**
     * ボリューム適用
     * 
     * @param newLevel 適用レベル
     * @param force 強制適用の有無
     */
    private void applyVolume(int newLevel, boolean force) {
        // force skips both equality checks, so the volume is written even when nothing changed.
        if ((level != newLevel) || force) {
            level = newLevel;
            
            // Maps the level back to the stream's range, e.g. level 7 with maxVolume 30 gives 14;
            // the clamp keeps it within maxVolume.
            targetVolume = ( maxVolume * level / (progressSteps) );
            if( maxVolume < targetVolume ) {
                targetVolume = maxVolume;
            }
            // currentVolume is updated before writing, so the stored value matches what was asked
            // of the system.
            if ((currentVolume != targetVolume) || force) {
                currentVolume = targetVolume;
                
                // K01の場合、ミュートモードではボリュームが変更できないの
                // で、0の場合以外はマナーモードを解除する。
                if (DeviceDisplayUtil.isModelInListK()
                        && newLevel != 0) {
                    audioManager
                            .setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }

                // Forced writes pass FLAG_PLAY_SOUND so the system plays its feedback sound;
                // ordinary drag writes pass no flags.
                if (force) {
                    // 自動再生
                    audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC, currentVolume,
                            AudioManager.FLAG_PLAY_SOUND);
                } else {
                    // 自動再生なし
                    audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC, currentVolume, 0);
                }
            }
        }
    }

    /**
     * プログレス値からボリュームを設定
     * 
     * @param progress プログレス値
     * @param force 強制適用の有無
     */
    private void setVolumeFromProgress(int progress, boolean force) {
        int newLevel = progressToVolume(progress);
        applyVolume(newLevel, force);
    }

    /**
     * シークバーにプログレス値をセット
     */
    private void updateProgress() {
        // setProgress also fires onProgressChanged, which writes the volume only if the level it
        // maps back to differs.
        if (seekBar != null) {
            seekBar.setProgress(volumeToProgress(level));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // close, from BrightnessRestorable, ends the palette the same way as the back key.
        endPalette();
    }

    /**
     * シークバーサイズの更新
     * 
     * @param configuration Configuration
     */
    public void updateWidth(Configuration configuration) {
        // Reapplies the stored widths for a new orientation, read from the given configuration
        // rather than from the resources.
        ViewGroup.LayoutParams lp = seekBar.getLayoutParams();            
        switch(configuration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                lp.width = landscapeWidth;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                lp.width = portraitWidth;
                break;
        }
        seekBar.setLayoutParams(lp);  
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    protected void onDetachedFromWindow() {
        // Ending on detach releases the session and notifies the listener even when the palette is
        // removed without a key or touch.
        super.onDetachedFromWindow();
        try {
            endPalette();
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Without an end listener a press is not claimed, so the rest of that gesture is not
            // delivered here and cannot end the palette.
            if ((endListener == null)
                    && (event.getAction() == MotionEvent.ACTION_DOWN)) {
                return false;
            }
            // With a listener, a release on the palette outside its inflated content ends it.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                endPalette();
            }
        } catch (Exception e) {
            handleException(e);
        }
        return true;
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        // Trackball events are swallowed here and never reach the seek bar or other children.
        return true;
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Regaining window focus resyncs, picking up volume changes made while another window had
        // focus.
        if (hasWindowFocus) {
            try {
                syncVolume();
            } catch (Exception e) {
                handleException(e);
            }
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            try {
                syncVolume();
            } catch (Exception e) {
                handleException(e);
            }
        }
    }

    /**
     * リロード
     */
    public void reload() {
        // Rebuilds the thumbs and widths first, then rereads the volume and moves the bar.
        updateLayout();
        syncVolume();
    }

    /**
     * システムから値を取得し直す
     */
    public void resetVolumeFromSystem() {
        // Refreshes the level from the system like syncVolume but keeps maxVolume, volumeOffset
        // and the bar's max as they are.
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        level = currentVolume * progressSteps / maxVolume;
        updateProgress();
    }

    /**
     * 終了イベントのリスナーを設定
     * 
     * @param listener リスナー
     */
    public void setEndListener(PaletEventListener listener) {
        this.endListener = listener;
    }

    /**
     * 自動再生設定
     * 
     * @param isPlaySound 自動再生の有無
     */
    public void setIsPlaySound(boolean isPlaySound) {
        // Decides whether a release on the seek bar forces the write with the feedback sound.
        this.playSound = isPlaySound;
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    public void setVisibility(int visibility) {
        // Showing the palette through setVisibility resyncs it, as onWindowVisibilityChanged does
        // when the window becomes visible.
        super.setVisibility(visibility);
        if (visibility == VISIBLE){
            syncVolume();
        }
    }
}
