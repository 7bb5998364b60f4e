/*
 * A synchronized state holder for a proxied download. onRequest moves IDLE to DOWNLOADING and any
 * other state to STALLED. onBufferFilled moves STALLED back to DOWNLOADING. setPaused, reset and
 * setState overwrite the state directly.
 */
package jp.co.welrirel.xmdf.xmdfng.util.LocalProxy;

public class DownloadState {

    // ログ、プロパティ
    private static final String TAG = "LocalProxyDownloadState";
    private static final boolean DEBUG = false;

    private static final int TIMEOUT_MS = 3000;

    // 状態
    public static final int STATE_IDLE = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_STALLED = 4;

    private int state = STATE_IDLE;

    // 引数を取らないコンストラクタは自動生成で

    // メソッド
    public synchronized int getState() {
        return state;
    }

    public synchronized void onRequest() {
        if (state == STATE_IDLE) {
            state = STATE_DOWNLOADING;
        } else {
            // A request that arrives while the state is DOWNLOADING, PAUSED or already STALLED is
            // recorded as a stall.
            state = STATE_STALLED;
        }
    }

    /**
     * The percent value is ignored: any buffering update ends a stall.
     */
    public synchronized void onBufferFilled(int percent) {
        if (state == STATE_STALLED) {
            state = STATE_DOWNLOADING;
        }
    }

    public synchronized void setPaused() {
        state = STATE_PAUSED; // pause発行時にこのメソッドを用いること
    }

    public synchronized void reset() {
        state = STATE_IDLE;
    }

    public synchronized void setState(int state) {
        this.state = state;
    }
}
