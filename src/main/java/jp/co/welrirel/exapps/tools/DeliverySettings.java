/*
 * A settings screen with one slider that turns the delivery timer on or off through
 * DeliveryTimerApi. onResume reads the stored status into the slider and into mPreValue. Slider
 * changes arrive at onStateChanged, which writes the new status and moves the slider back to
 * mPreValue if the write throws or returns non-zero. When the back key is released, any difference
 * between the slider and the stored status is written once. After that, isBackKeyUp blocks further
 * writes until onResume clears it.
 */
package jp.co.welrirel.exapps.tools;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import app.log.Logger;
import jp.co.welrirel.bsfw.serversync.apis.DeliveryTimerApi;
import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.exapps.tools.view.OnStateChangedListener;
import jp.co.welrirel.exapps.tools.view.SliderCheckBox;
import jp.co.welrirel.util.q;
import jp.co.welrirel.util.s;
import jp.co.welrirel.util.u;

public class DeliverySettings extends BookSettingActivity implements OnStateChangedListener {
    private DeliveryTimerApi    mDeliveryTimerApi;
    private SliderCheckBox      mButtonView;
    private TextView            mSummary;
    private static final String TAG = "DeliverySettings";
    // 設定値の内部保持
    private boolean             mPreValue = false;
    private boolean             isBackKeyUp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBody(s.az);

        // CheckBox
        mButtonView = (SliderCheckBox) getViewById(q.q);
        // This activity receives slider changes through onStateChanged.
        mButtonView.setOnSeekBarChangeListener(this);
        // Summary
        mSummary = (TextView)getViewById(q.z);
        mSummary.setText(u.jX);

        // Created last in onCreate; onResume reads from it right after, to set the slider.
        mDeliveryTimerApi = new DeliveryTimerApi(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // DeliveryTimerAPI
            try {
                // This sync runs before isBackKeyUp is set, so the guard in onStateChanged does
                // not skip this final write.
                if (mDeliveryTimerApi.getStatus() != mButtonView
                        .isChecked()) {
                    onStateChanged(mButtonView.isChecked());
                }
            } catch (Exception e) {
                Logger.logErrorWithThrowable(TAG, e,
                    "SCDeliveryTimerApi.getDeliveryTimerStatus()," +
                        "Exception:");
            }
            // From here on, onStateChanged returns without writing until onResume resets the flag.
            isBackKeyUp = true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // If reading the status fails, the slider shows on (true) by default.
        boolean value = true;
        // DeliveryTimerAPI
        try {
            value = mDeliveryTimerApi.getStatus();
        } catch (Exception e) {
            // Keep going with the default value if reading fails.
            Logger.logErrorWithThrowable(TAG, e,
                "SCDeliveryTimerApi.getDeliveryTimerStatus()," +
                    "Exception:");
        }

        Logger.logInfo(TAG,
            "Call SCDeliveryTimerApi.getDeliveryTimerStatus(), " +
                "Return:", String.valueOf(value));
        // mPreValue is the state the slider is moved back to when a later write fails.
        mPreValue = value;

        // If this fires onStateChanged, the call returns without writing, because the stored
        // status already equals the new value.
        mButtonView.setChecked(value);

        isBackKeyUp = false;
    }

    /**
     * 配信タイマー設定が変化した時の処理
     */
    @Override
    public void onStateChanged(boolean state) {
        int result = 0;

        // A write is skipped when the stored status already matches state, or after the back key
        // has been released.
        try {
            // DeliveryTimerAPI
            if (mDeliveryTimerApi.getStatus() == state || isBackKeyUp) {
                return;
            }
            result = mDeliveryTimerApi.setStatus(state);
            Logger.logInfo(TAG,
                "Call SCDeliveryTimerApi." +
                    "setDeliveryTimerStatus(),"
                    + "Param:", String.valueOf(state),
                ",Return:", String.valueOf(result));
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e,
                "SCDeliveryTimerApi.setDeliveryTimerStatus,Exception:");
            // If an exception is thrown, mPreValue is kept, so the slider goes back to the last
            // state that was confirmed.
            mButtonView.setChecked(mPreValue);
            return;
        }

        // A non-zero result means failure and reverts the slider. An exception also reverts
        // the slider to the last saved state.
        if (result != 0) {
            Logger.logDebug(TAG,
                "SCDeliveryTimerApi.setDeliveryTimerStatus()" +
                    " failed, Return:", String.valueOf(result));
            mButtonView.setChecked(mPreValue);

        } else {
            // mPreValue moves forward only after a write that returned 0.
            mPreValue = state;
        }
    }
}
