/*
 * A VideoView that defers the real start. start() marks playback as pending and posts
 * MSG_START_PLAYBACK after PLAY_POLL_MS, and the handler then runs super.start() on a new thread.
 * Until that happens, isPlaying reports true, getCurrentPosition reports the last seek target, and
 * getBufferPercentage reports the latest buffering update in place of the player's own value.
 * setVideoPath and setVideoURI reset this state, so setDownloadState must be called before either
 * of them, because resetState calls downloadState.reset() without a null check.
 */
package jp.co.welrirel.xmdf.xmdfng.util.LocalProxy;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

public class LocalProxyVideoView extends VideoView implements
        MediaPlayer.OnBufferingUpdateListener {

    /**
     * @param context
     */
    public LocalProxyVideoView(Context context) {
        super(context);
    }

    /**
     * @param context
     * @param attrs
     */
    public LocalProxyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param context
     * @param attrs
     * @param defStyle
     */
    public LocalProxyVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // ログ・プロパティ
    private static final String TAG = "LocalProxyVideoView";
    private static final boolean DEBUG = false;

    // メッセージ
    public static final int MSG_START_PLAYBACK = 1;

    // メンバ変数
    private int bufferPercent = -1;
    /**
     * Stays false until start() is called, and getCurrentPosition returns seekPosition until then.
     */
    private boolean proxyStarted;
    boolean isPreparing = false;
    MediaController controller = null;
    private int seekPosition = 0;
    Handler progressHandler = null; // アプリに遅延を通知するためのハンドラ
    boolean pendingPlay = false; // 再生が遅れているときのみtrue

    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    /**
     * The delay in milliseconds between start() and the message that triggers the real start.
     */
    public static final int PLAY_POLL_MS = 10;

    // 再生開始を別スレッドで行う
    private final Handler playHandler = new Handler() {

        // The no-argument Handler is tied to the Looper of the thread that builds the view. The
        // actual start runs on a fresh thread, not on that thread.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_PLAYBACK:
                    Runnable startRunnable = new Runnable() {
                        public void run() {
                            startPlayback();
                        }

                    };

                    new Thread(startRunnable).start();
                    break;
            }
        }

    };

    private DownloadState downloadState = null;

    // 状態を初期化する
    private void resetState() {
        // Everything that applies to the previous source is cleared, so a new path starts
        // unstarted, at position 0, with no buffer value.
        downloadState.reset();
        bufferPercent = -1;
        pendingPlay = false;
        proxyStarted = false;
        seekPosition = 0;
    }

    protected void startPlayback() {
        super.start();
        // pendingPlay is cleared only after super.start() returns, so isPlaying() stays true
        // through the hand-off.
        this.pendingPlay = false;

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.VideoView#getBufferPercentage()
     */
    @Override
    public int getBufferPercentage() {
        // Falls back to the player's own percentage until onBufferingUpdate has supplied a value.
        if (this.bufferPercent < 0) {
            return super.getBufferPercentage();
        }
        return this.bufferPercent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.VideoView#getCurrentPosition()
     */
    @Override
    public int getCurrentPosition() {
        if (this.proxyStarted) {
            return super.getCurrentPosition();
        }
        // For example, seekTo(5000) before start() makes this return 5000 even though the player
        // may still be preparing.
        return this.seekPosition;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.VideoView#isPlaying()
     */
    @Override
    public boolean isPlaying() {
        // True while a deferred start is queued but super.start() has not run yet.
        return super.isPlaying() || this.pendingPlay;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.media.MediaPlayer.OnBufferingUpdateListener#onBufferingUpdate
     * (android.media.MediaPlayer, int)
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        this.bufferPercent = percent;
        // downloadState may still be unset here, so the call is guarded, unlike the one in
        // resetState.
        if (downloadState != null) {
            downloadState.onBufferFilled(percent);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.VideoView#seekTo(int)
     */
    @Override
    public void seekTo(int msec) {
        super.seekTo(msec);
        // The target is remembered so that getCurrentPosition can report it before start().
        this.seekPosition = msec;
    }

    public void setDownloadState(DownloadState state) {
        downloadState = state;
    }

    public void setProgressHandler(Handler handler) {
        progressHandler = handler;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.VideoView#setVideoPath(java.lang.String)
     */
    @Override
    public void setVideoPath(String file) {
        super.setVideoPath(file);
        // The reset runs after the new source is handed to the superclass.
        resetState();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.VideoView#setVideoURI(android.net.Uri)
     */
    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        resetState();
    }

    public void start() {

        // From now on, getCurrentPosition is taken from the player rather than from seekPosition.
        this.proxyStarted = true;

        if (progressHandler != null) {
            progressHandler.sendEmptyMessage(MSG_START_PLAYBACK); // まだこのメッセージが何のためにあるのか不明
        }

        // pendingPlay is set before posting, so isPlaying() is already true during the 10 ms delay
        // and until startPlayback runs.
        this.pendingPlay = true;
        playHandler.sendEmptyMessageDelayed(MSG_START_PLAYBACK, PLAY_POLL_MS);

    }

}
