/*
 * A settings screen with a slider that turns notifications on or off, kept in step with a status
 * read and written through NotificationSwitchApi. onResume loads the stored status into the slider
 * and switchOn. Each slider change calls onStateChanged, which writes the status, tells the push
 * SDK on success and puts the slider back to switchOn on failure. On the back key the slider state
 * is applied once more if it differs from the stored one, and backPressed then blocks further
 * writes until the next onResume.
 */
package jp.co.welrirel.exapps.tools;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import biz.quataren.push.android.sdk.QuataRenPush;

import jp.co.welrirel.bsfw.serversync.apis.NotificationSwitchApi;
import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.exapps.tools.view.SliderCheckBox;
import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.StringIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;

import app.log.Logger;

public class NotificationSwitch extends BookSettingActivity implements SliderCheckBox.StateChangeListener{
    
    private static final String TAG = "NotificationSwitch";
    private TextView statusText;
    private boolean switchOn = false;
    private boolean backPressed = false;
    private NotificationSwitchApi notificationApi;
    private SliderCheckBox slider;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBody(LayoutIds.notification_switch);
        slider = (SliderCheckBox) getViewById(ViewIds.notification_slider);
        slider.setOnSeekBarChangeListener(this);
        statusText = (TextView) getViewById(ViewIds.notification_label);
        statusText.setText(StringIds.notification_switch_label);
        notificationApi = new NotificationSwitchApi(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            /*
             * If the stored status and the slider status differ,
             * apply the slider status before leaving.
             */
            try {
                if (notificationApi.getStatus() != slider.isChecked()) {

                    // This call comes before backPressed is set, because onStateChanged returns
                    // without writing once the flag is true.
                    onStateChanged(slider.isChecked());
                }
            } catch (Exception e) {
                Logger.logErrorWithThrowable(TAG, e, "SCNotificationSwitchApi.getNotificationSwitchStatus(),Exception:");
            }
            backPressed = true;

        }

        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        boolean isEnabled = false;
        try {
            // If reading fails, isEnabled stays false and the slider shows off.
            isEnabled = notificationApi.getStatus();
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCNotificationSwitchApi.getNotificationSwitchStatus(),Exception:");
        }
        Logger.logInfo(TAG, "Call SCNotificationSwitchApi.getNotificationSwitchStatus(), Return:",
                String.valueOf(isEnabled));
        switchOn = isEnabled;
        // set status of notification on slider
        slider.setChecked(isEnabled);
        // set back pressed false
        backPressed = false;
    }
    
    @Override
    public void onStateChanged(boolean isEnabled) {

        int result = 0;

        try {

            // The write is skipped when the stored status already equals the requested one, or
            // once the back key has been handled.
            if (notificationApi.getStatus() == isEnabled || backPressed)
                return;
            result = notificationApi.setStatus(isEnabled);

            Logger.logInfo(TAG, "Call SCNotificationSwitchApi.setNotificationSwitchStatus(),Param:",
                    String.valueOf(isEnabled), ",Return:", String.valueOf(result));

            // Runs only if setStatus succeeded, so the push SDK follows the stored setting.
            if (result == 0) {
                QuataRenPush.sharedInstance().changePushReceiveStatus(isEnabled);
            }
        } catch (Exception e) {

            Logger.logErrorWithThrowable(TAG, e, "SCNotificationSwitchApi.setNotificationSwitchStatus,Exception:");
            // An exception from getStatus or setStatus puts the slider back to the last value
            // known to be stored.
            slider.setChecked(switchOn);
            return;
        }

        // A non-zero result is a failed write: the slider goes back to switchOn and the push SDK
        // is not told; only a result of 0 updates switchOn.
        if (result != 0) {
            Logger.logDebug(TAG, "SCNotificationSwitchApi.setNotificationSwitchStatus() failed, Return:",
                    String.valueOf(result));

            slider.setChecked(switchOn);

        } else {

            switchOn = isEnabled;
        }
    }
}
