/*
 * Exercises PeriodicalTimerSetting, the content provider holding the user's delivery times, along
 * three paths: direct update and delete on its user URI, the ServerTimeSettings screen's spinner,
 * and a boot broadcast handed to PeriodicalTimerExpiredReceiver as the manifest registers it.
 * setUp registers the provider under its authority, and userTimes reads back the two stored slots.
 * Two of the tests also check that no alarm was armed, because the device is never activated here.
 */
package jp.co.welrirel.bsfw.serversync.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.serversync.SyncUtils;
import jp.co.welrirel.exapps.tools.ServerTimeSettings;
import jp.co.welrirel.exapps.view.wrapper.BookOpening;
import jp.co.welrirel.util.Screens;

/** The user delivery times through PeriodicalTimerSetting, as the server-time settings screen writes them. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicalTimerSettingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri user = Uri.withAppendedPath(PeriodicalTimerSetting.CONTENT_URI, "user");

    @Before
    public void setUp() {
        // Registration is what routes the resolver's queries on this authority to the provider
        // inside the test.
        Robolectric.setupContentProvider(PeriodicalTimerSetting.class, PeriodicalTimerSetting.CONTENT_URI.getAuthority());
    }

    /**
     * The user URI must answer exactly two rows, one per slot in slot order; an empty slot reads
     * back as null.
     */
    private String[] userTimes() {
        Cursor cursor = app.getContentResolver().query(user, null, null, null, null);
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        String first = cursor.getString(0);
        cursor.moveToNext();
        String second = cursor.getString(0);
        cursor.close();
        return new String[] {first, second};
    }

    @Test
    public void userTimesAreStoredOnlyInTheDayAndDeletedAgain() {
        ContentValues values = new ContentValues();
        // Keys name the slot and values the hour: 7 is kept, while 24 falls outside a day's hours
        // and leaves slot 2 empty, yet update still reports one row.
        values.put("1", 7);
        values.put("2", 24);
        assertEquals(1, app.getContentResolver().update(user, values, null, null));
        String[] times = userTimes();
        assertEquals("7", times[0]);
        assertNull(times[1]);

        // Appending the slot number to the URI clears that slot only.
        assertEquals(1, app.getContentResolver().delete(Uri.withAppendedPath(user, "1"), null, null));
        assertNull(userTimes()[0]);

        // the device is not activated (the licence stand-in refuses), so no alarm is armed
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void timePickedOnTheServerTimeScreenIsTheStoredHour() {
        ServerTimeSettings screen = BookOpening.start(ServerTimeSettings.class,
                new Intent().setClassName(app, ServerTimeSettings.class.getName())).get();
        // The first Spinner found is taken as slot 1, matching userTimes()[0] below.
        Spinner first = Screens.find(screen.getWindow().getDecorView(), Spinner.class);
        // Selects the entry labelled 08:00; the provider then holds only the hour, 8.
        for (int i = 0; i < first.getCount(); i++) {
            if ("08:00".equals(first.getItemAtPosition(i))) {
                first.setSelection(i);
            }
        }
        // Spinner selection reaches its listener through the main looper, so the looper is idled
        // before the stored value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8", userTimes()[0]);
    }

    @Test
    public void bootCompletedReachesTheTimerReceiverThroughTheManifest() throws Exception {
        // a book download that was running when the device went down
        Uri downloads = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
        ContentValues values = new ContentValues();
        // Written the way the app writes rows, with an escaped ID, ACTION 1 and STATUS 0, the
        // state the boot handling rewrites below.
        SyncUtils.putEscapedString(values, DownloadColumns.CONTENTS_ID, "book-1");
        SyncUtils.putIntValue(values, DownloadColumns.ACTION, 1);
        SyncUtils.putIntValue(values, DownloadColumns.STATUS, 0);
        assertNotNull(app.getContentResolver().insert(downloads, values));

        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        ResolveInfo timer = null;
        // Finding the receiver through queryBroadcastReceivers proves the manifest subscribes it
        // to ACTION_BOOT_COMPLETED; the loop keeps the last match.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(boot, 0)) {
            if (info.activityInfo.name.equals(PeriodicalTimerExpiredReceiver.class.getName())) {
                timer = info;
            }
        }
        assertNotNull(timer);
        // Android builds the receiver the manifest names and hands it the broadcast.
        ((BroadcastReceiver) Class.forName(timer.activityInfo.name).getDeclaredConstructor().newInstance())
                .onReceive(app, boot);

        // the interrupted download is marked so (status 2, detail 70021)
        Cursor row = app.getContentResolver().query(downloads,
                new String[] {DownloadColumns.STATUS, DownloadColumns.ERROR_DETAIL}, null, null, null);
        // The table holds only the row inserted above, so the first row is that download.
        row.moveToFirst();
        assertEquals(2, row.getInt(0));
        assertEquals(70021, row.getInt(1));
        row.close();
        // the timers are re-armed only on an activated device, which the licence stand-in refuses
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
