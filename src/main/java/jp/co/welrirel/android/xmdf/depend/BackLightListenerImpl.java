/*
 * Blinks the screen by switching the window brightness between full and dim a set number of times,
 * then restores the brightness that was saved at start. start() saves the current brightness only
 * if no blink is running. It switches the system brightness mode to manual if it was automatic,
 * then posts a runnable to the Handler. Each run changes the brightness once and posts itself
 * again after a delay. The sequence ends when the count of dim steps reaches the requested count,
 * or when stop() is called. endCommon() then writes back the saved brightness and turns automatic
 * mode back on if start() had turned it off.
 */
package jp.co.welrirel.android.xmdf.depend;

import android.os.Handler;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import jp.co.welrirel.android.xmdf.BackLightRequestInfo;
import jp.co.welrirel.android.xmdf.BackLightRequestListener;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;

/**
 * BackLightの実処理を行うクラス.
 * 画面の明るさ変更を担う.
 */
public class BackLightListenerImpl implements BackLightRequestListener {
    /** MODE_AUTO */
    public static final int MODE_AUTO = 1;
    /** MODE_MANUAL */
    public static final int MODE_MANUAL = 0;
    /** MODE_KEY */
    public static final String MODE_KEY = "screen_brightness_mode";
    /**
     * The runnable compares the current brightness with this value using exact ==, so a brightness
     * of exactly 1.0 counts as lit and the next step dims the screen.
     */
    private static final float MAX_BRIGHT = 1.0f;
    /**
     * 0.1を暗い状態とする.
     */
    private static final float MIN_BRIGHT = 0.1f;
    private Window mWindow = null;
    private WindowManager.LayoutParams mWindowLayout = null;
    private Handler mHandler = null;
    private int mLightingSec;
    private int mRepeat;
    /**
     * This brightness is written back by endCommon.
     */
    private float mDefultBright;
    /**
     * Counts dim steps only; the sequence ends when it equals mRepeat.
     */
    private int mCounter = 0;
    private int mExtinction;
    private XmdfUIBase.OnXmdfExceptionListener mOnXmdfExceptionListener = null;
    /**
     * Lets start() save mDefultBright only on the first start, so a restart during a blink does
     * not save a half-blinked value.
     */
    private boolean mIsStart = false;

    /**
     * Set only when start() switched automatic brightness off, so endCommon turns it back on only
     * in that case.
     */
    private boolean mCancelAutoBrightness = false;
    /**
     * Static, so one setEnable() call affects every instance.
     */
    private static boolean mEnable = true;

    /**
     * コンストラクタ.
     * @param window Window型Window端末上ですべてのビューの最上位
     * @param windowLayout LayoutParams型 ウィンドウのレイアウトパラメータ
     * @param handler Handler型 ハンドラ
     * @param onXmdfExceptionListener 例外通知先
     */
    public BackLightListenerImpl(Window window, WindowManager.LayoutParams windowLayout, Handler handler, XmdfUIBase.OnXmdfExceptionListener onXmdfExceptionListener) {
        mWindow = window;
        mWindowLayout = windowLayout;
        mHandler = handler;
        mOnXmdfExceptionListener = onXmdfExceptionListener;
    }

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // This check runs before any change. For count=1 starting below full brightness,
                // the steps are: lit (wait interval), dim with counter 1 (wait time), then end.
                if (mRepeat == mCounter) {
                    // 終了
                    endCommon();
                } else {
                    int next;
                    // 次の挙動
                    if (mWindowLayout.screenBrightness == MAX_BRIGHT) {
                        // 消灯
                        mCounter++;
                        // Dimming is the only step that counts toward mRepeat.
                        mWindowLayout.screenBrightness = MIN_BRIGHT;
                        next = mLightingSec;
                    } else {
                        // 点灯
                        mWindowLayout.screenBrightness = MAX_BRIGHT;
                        next = mExtinction;
                    }
                    // The edited LayoutParams take effect only once they are passed back to the
                    // window.
                    mWindow.setAttributes(mWindowLayout);

                    // 次の動作
                    mHandler.postDelayed(mRunnable, next);
                }

            } catch (Exception e) {
                // On any failure the brightness is restored and the sequence stops (no repost),
                // and only then is the exception reported.
                endCommon();
                XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
            }
        }
    };

    private void endCommon() {
        mIsStart = false;

        mCounter = 0;
        mWindowLayout.screenBrightness = mDefultBright;
        mWindow.setAttributes(mWindowLayout);

        // Clearing the flag keeps a later stop() from switching automatic mode on a second time.
        if (mCancelAutoBrightness) {
            setAutoBrightness(true);
            mCancelAutoBrightness = false;
        }
    }

    private boolean getAutoBrightness() {
        int status = 0;
        // If the setting is missing, the default MODE_MANUAL makes this return false.
        status = Settings.System.getInt(mWindow.getContext().getContentResolver(), MODE_KEY,
                MODE_MANUAL);

        if (status == MODE_AUTO) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 有効無効が取得出来る.
     * @return trueであれば、点灯処理が実行される。falseであれば、何も処理を実行しない。
     */
    public static boolean isEnable() {
        return mEnable;
    }

    private void setAutoBrightness(boolean auto) {
        if (auto) {
            Settings.System.putInt(mWindow.getContext().getContentResolver(), MODE_KEY,
                    MODE_AUTO);
        } else {
            Settings.System.putInt(mWindow.getContext().getContentResolver(), MODE_KEY,
                    MODE_MANUAL);
        }
    }

    /**
     * 有効無効がセット出来る.
     * @param enable true:点灯処理が実行される false:何もしない
     */
    public static void setEnable(boolean enable) {
        mEnable = enable;
    }

    @Override
    public int start(int time, int interval, int count, BackLightRequestInfo backLightRequestData) {
        // When disabled, no state changes and the system setting stays as it is.
        if (!mEnable) {
            return 0;
        }

        if (!mIsStart) {
            mDefultBright = mWindowLayout.screenBrightness;
        }
        mIsStart = true;
        mCounter = 0;
        mRepeat = count;
        mLightingSec = time;
        mExtinction = interval;

        // Automatic mode is switched off because it could override the per-window brightness while
        // blinking.
        if (getAutoBrightness()) {
            mCancelAutoBrightness = true;
            setAutoBrightness(false);
        }

        // The first step runs right away, without a delay.
        mHandler.post(mRunnable);
        return 0;
    }

    @Override
    public int stop(BackLightRequestInfo backLightRequestData) {
        // If nothing is running, the current brightness is saved here so that endCommon writes
        // back the same value.
        if (!mIsStart) {
            mDefultBright = mWindowLayout.screenBrightness;
        }
        // Pending runs are removed before restoring, so no queued step can change the brightness
        // after the restore.
        mHandler.removeCallbacks(mRunnable);
        endCommon();
        return 0;
    }
}
