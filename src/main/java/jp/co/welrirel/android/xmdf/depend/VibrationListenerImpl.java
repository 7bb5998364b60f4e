/*
 * Makes the device vibrate through a Vibrator, unless a static switch shared by all instances has
 * turned vibration off.
 */
package jp.co.welrirel.android.xmdf.depend;

import android.os.Vibrator;

import jp.co.welrirel.android.xmdf.VibrationRequestInfo;
import jp.co.welrirel.android.xmdf.VibrationRequestListener;

/**
 * Vibrationの実処理を行うクラス.
 * 端末の振動を担う.
 */
public class VibrationListenerImpl implements VibrationRequestListener {

    Vibrator mVibrator = null;

    /**
     * Checked only in start(); stop() still cancels vibration while this is false.
     */
    private static boolean mEnable = true;

    /**
     * コンストラクタ.
     * @param vibrator Vibrator型 振動を行うバイブレータ
     */
    public VibrationListenerImpl(Vibrator vibrator) {

        this.mVibrator = vibrator;
    }

    /**
     * 有効無効が取得出来る.
     * @return trueであれば、振動処理が実行される。falseであれば、何も処理を実行しない。
     */
    public static boolean isEnable() {
        return mEnable;
    }

    /**
     * 有効無効がセット出来る.
     * @param enable true:振動処理が実行される false:何もしない
     */
    public static void setEnable(boolean enable) {
        mEnable = enable;
    }

    @Override
    public int start(int time, VibrationRequestInfo vibrationRequestData) {

        if (!mEnable) {
            return 0;
        }

        // time is passed to Vibrator.vibrate as a length in milliseconds.
        mVibrator.vibrate(time);

        return 0;
    }

    @Override
    public int stop(VibrationRequestInfo vibrationRequestData) {
        // Any exception from cancel is swallowed, so stop() always returns 0.
        try {
            mVibrator.cancel();
        } catch (Exception e) {
        }

        return 0;
    }
}
