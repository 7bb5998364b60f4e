package jp.co.welrirel.exapps.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.welrirel.bsfw.serversync.apis.DeliveryTimerApi;
import jp.co.welrirel.bsfw.serversync.apis.NotificationSwitchApi;
import jp.co.welrirel.bsfw.serversync.apis.ServerSyncApi2;
import jp.co.welrirel.exapps.tools.view.SliderCheckBox;
import jp.co.welrirel.exapps.view.wrapper.BookOpening;
import jp.co.welrirel.util.R;
import jp.co.welrirel.util.ResourceIds.StringIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;

/**
 * The network, push and delivery switches store what the slider says where the service side reads
 * it; the account and version screens show what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The screen as Android starts it from an explicit intent, found through the manifest and drawn. */
    private static <T extends Activity> T start(Class<T> type) {
        return BookOpening.start(type, new Intent().setClassName(RuntimeEnvironment.getApplication(), type.getName())).get();
    }

    private static View body(Activity activity) {
        ListView list = (ListView) activity.findViewById(ViewIds.setting_list);
        return list.getAdapter().getView(0, null, list);
    }

    /** Drags the screen's slider across its middle to the given state; returns what it showed. */
    private static boolean flip(Activity activity, int slider, boolean state) {
        SliderCheckBox box = (SliderCheckBox) body(activity).findViewById(slider);
        boolean shown = box.isChecked();
        SeekBar bar = (SeekBar) box.findViewById(ViewIds.seekBar);
        bar.setProgress(state ? 70 : 30);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        return shown;
    }

    @Test
    public void serverSyncSwitchIsStoredForTheSync() {
        ServerSync screen = start(ServerSync.class);
        assertTrue(flip(screen, R.id.server_sync_checkbox, false));
        assertFalse(new ServerSyncApi2(context).getStatus());
    }

    @Test
    public void restrictionIsStoredForTheNetworkChecks() {
        RestrictCommunication screen = start(RestrictCommunication.class);
        assertFalse(flip(screen, ViewIds.slider_check_box, true));
        assertTrue(RestrictCommunication.getRestricted(context));
    }

    @Test
    public void notificationSwitchIsStored() {
        NotificationSwitch screen = start(NotificationSwitch.class);
        assertFalse(flip(screen, ViewIds.notification_slider, true));
        assertTrue(new NotificationSwitchApi(context).getStatus());
    }

    @Test
    public void deliveryTimerSwitchIsWhatTheTimerReceiverReads() {
        DeliverySettings screen = start(DeliverySettings.class);
        assertTrue(flip(screen, jp.co.welrirel.util.q.q, false));
        assertFalse(new DeliveryTimerApi(context).getStatus());
    }

    @Test
    public void accountScreenSaysWhenTheDeviceIsNotActivated() {
        AccountActivity screen = start(AccountActivity.class);
        TextView title = (TextView) body(screen).findViewById(ViewIds.account_id_title);
        assertEquals(screen.getString(StringIds.account_not_activated), title.getText().toString());
    }

    @Test
    public void versionScreenShowsTheInstalledVersion() throws Exception {
        VersionUpActivity screen = start(VersionUpActivity.class);
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        TextView current = (TextView) body(screen).findViewById(ViewIds.currentVersion);
        assertEquals(screen.getString(StringIds.currentVersionFormat, version,
                screen.getString(StringIds.currentVersionLabel)), current.getText().toString());
    }

    @Test
    public void licenceScreenShowsTheLicencesAndClosesWithTheDialog() {
        SettingsLicenceActivity screen = start(SettingsLicenceActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.licence_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
