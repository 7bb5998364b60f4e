package jp.co.welrirel.bsfw.serversync.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user delivery times through PeriodicalTimerSetting, as the server-time settings screen writes them. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicalTimerSettingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri user = Uri.withAppendedPath(PeriodicalTimerSetting.CONTENT_URI, "user");

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PeriodicalTimerSetting.class, PeriodicalTimerSetting.CONTENT_URI.getAuthority());
    }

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
        values.put("1", 7);
        values.put("2", 24);
        assertEquals(1, app.getContentResolver().update(user, values, null, null));
        String[] times = userTimes();
        assertEquals("7", times[0]);
        assertNull(times[1]);

        assertEquals(1, app.getContentResolver().delete(Uri.withAppendedPath(user, "1"), null, null));
        assertNull(userTimes()[0]);

        // the device is not activated (the licence stand-in refuses), so no alarm is armed
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
