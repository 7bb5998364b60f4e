/*
 * Robolectric tests of SyncReceiver, which handles the USB-connect and media-mounted broadcasts.
 * deliver sends each broadcast only to the receiver the manifest resolves it to, then runs the
 * main looper so the receiver has finished before the assertions. The tests read the files the
 * receiver writes under SND/Device on external storage, or seed cks.dat and cke.dat there and
 * check whether a mount starts SyncAlert with one notification. The OK button of the alert must
 * finish it and clear that notification.
 */
package jp.co.welrirel.bsfw.pcsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import jp.co.welrirel.bsfw.utils.ExternalStorage;
import jp.co.welrirel.exapps.R;
import jp.co.welrirel.util.Screens;

/** PC/USB sync: SyncReceiver given the USB and mount broadcasts through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class SyncReceiverTest {

    /**
     * PcSyncFiles keeps the storage paths it read when first loaded, so every test uses one
     * external storage directory.
     */
    private static File storage;

    /**
     * The Robolectric application under test, used for sending broadcasts, reading started
     * activities and reaching system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test: the static directory is created only once per run of this class and
     * set again as external storage each time, since PcSyncFiles keeps the first paths it read.
     * Files left in SND/Device by an earlier test are deleted.
     */
    @Before
    public void useOneStorageDirectory() throws Exception {
        if (storage == null) {
            storage = Files.createTempDirectory("pcsync").toFile();
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // listFiles returns null when SND/Device does not exist yet, as before the first test.
        File[] old = deviceDir().listFiles();
        if (old != null) {
            for (File f : old) {
                f.delete();
            }
        }
    }

    /**
     * The folder under the current external storage directory where the receiver writes and reads
     * its sync files.
     */
    private File deviceDir() {
        return new File(ExternalStorage.getExternalStorageDirectory(), "SND/Device");
    }

    @Test
    public void usbConnectWritesTheFilesThePcReads() throws Exception {
        // After the USB-connect broadcast, the receiver must have written proto.txt holding "2",
        // plus cs.dat and ver.txt.
        deliver(new Intent("android.intent.action.UMS_CONNECTED"));

        assertEquals("2", new String(Files.readAllBytes(new File(deviceDir(), "proto.txt").toPath())));
        assertTrue(new File(deviceDir(), "cs.dat").exists());
        assertTrue(new File(deviceDir(), "ver.txt").exists());
    }

    @Test
    public void mountAfterAFailedPcSyncShowsTheAlert() throws Exception {
        File dir = deviceDir();
        // Created by hand, since this test writes the sync files itself.
        dir.mkdirs();
        // cks.dat holding 1 with cke.dat holding 0 is the state this test's name calls a failed PC
        // sync.
        writeByte(new File(dir, "cks.dat"), 1);
        writeByte(new File(dir, "cke.dat"), 0);

        // Carries a file Uri of the storage root, so a manifest filter with a data scheme can
        // match it.
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(ExternalStorage.getExternalStorageDirectory()));
        deliver(mounted);

        // The receiver must have started SyncAlert and posted exactly one notification.
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SyncAlert.class.getName(), started.getComponent().getClassName());
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, Shadows.shadowOf(notices).size());

        // Android starts the alert the manifest names; drawn at its size, OK clears the notice.
        assertNotNull(app.getPackageManager().resolveActivity(started, 0));
        SyncAlert alert = Robolectric.buildActivity(SyncAlert.class, started).setup().get();
        Screens.draw(alert.getWindow().getDecorView(), 480, 800);
        // the message, as the notice gives it, shown above the button
        View ok = alert.findViewById(R.id.ok_button);
        // The message is taken as the first child of the OK button's parent; it must hold
        // syncErrorMessage, have a height and end above the button.
        TextView message = (TextView) ((ViewGroup) ok.getParent()).getChildAt(0);
        assertEquals(app.getString(R.string.syncErrorMessage), message.getText().toString());
        assertTrue(message.getHeight() > 0 && message.getBottom() <= ok.getTop());
        // Clicking OK must finish the alert and cancel the notification, leaving 0.
        ok.performClick();
        assertTrue(alert.isFinishing());
        assertEquals(0, Shadows.shadowOf(notices).size());
    }

    @Test
    public void mountAfterACleanPcSyncShowsNoAlert() throws Exception {
        File dir = deviceDir();
        dir.mkdirs();
        // Both files hold 0, the state this test's name calls a clean sync.
        writeByte(new File(dir, "cks.dat"), 0);
        writeByte(new File(dir, "cke.dat"), 0);

        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(ExternalStorage.getExternalStorageDirectory()));
        deliver(mounted);

        // No activity may be started for a mount after a clean sync.
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    /**
     * Android hands the broadcast to the receiver that the manifest's filter finds. Robolectric
     * registers manifest receivers with their actions only, not their data schemes, so the
     * broadcast is sent to the receiver the package manager resolves from the manifest.
     */
    private void deliver(Intent broadcast) {
        // Asks the package manager for manifest receivers matching the full intent, data included,
        // and sends a copy addressed to SyncReceiver's class only. Idling the main looper runs
        // onReceive before the caller asserts. The test fails if the manifest has no matching
        // SyncReceiver.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(broadcast, 0)) {
            if (info.activityInfo.name.equals(SyncReceiver.class.getName())) {
                app.sendBroadcast(new Intent(broadcast).setClassName(app, info.activityInfo.name));
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no receiver for " + broadcast);
    }

    /**
     * Writes one byte holding the low 8 bits of value, replacing any earlier content of the file.
     */
    private static void writeByte(File file, int value) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(value);
        out.close();
    }
}
