/*
 * Reads and writes timer settings and last-run records in one private preferences file, and turns
 * a stored hour or minute count into the next epoch time. Getters fall back to defaults for unset
 * keys: the slot's default for automatic timers and the deleted mark for user timers. So
 * nextAutoTime gives a time for slots 3 to 5 from the start, and nextUserTime gives 0 until a user
 * timer is set. Every write uses commit, which blocks until the file is written.
 */
package jp.co.welrirel.bsfw.serversync.timer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * The stored times of the periodical delivery timers, in the app's preferences: the server's
 * timer (a time of day "HH:mm" that the server hands out), the automatic timers in slots 3 to 5
 * (morning 1, morning 2, afternoon; minutes of the day) and the two user timers (an hour 0 to 23,
 * or -7791 once deleted).
 */
public final class PeriodicalTimerHelper {

    public static final int USER_TIMER_DELETED = -7791;

    private static final String PREFS_NAME = "PeriodicalTimer";
    private static final String KEY_SERVER = "server";
    private static final String KEY_AUTO = "auto";
    private static final String KEY_USER = "user";
    private static final String KEY_RECEIVED = "received";
    private static final String KEY_UPDATE = "update";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_FAILURE = "failure";
    private static final String KEY_RESULT = "result";

    /** Default minutes of the day of the automatic timers in slots 3, 4 and 5. */
    private static final int[] AUTO_DEFAULTS = {5 * 60, 9 * 60, 17 * 60};

    private PeriodicalTimerHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean setServerTimer(Context context, String time) {
        // Accepts H:mm or HH:mm with hours 0 to 23, such as "7:05" and "23:59"; "24:00" and "7:5"
        // fail and nothing is stored.
        if (time == null || !time.matches("([01]?\\d|2[0-3]):[0-5]\\d")) {
            return false;
        }
        // commit returns false when the write fails, and that becomes the result.
        return prefs(context).edit().putString(KEY_SERVER, time).commit();
    }

    public static void clearServerTimer(Context context) {
        prefs(context).edit().remove(KEY_SERVER).commit();
    }

    /** Sets the automatic timer of the slot (3 to 5) back to its time. */
    public static void setAutoTimer(Context context, int slot) {
        if (slot >= 3 && slot <= 5) {
            // The keys are "auto3" to "auto5", and only the default is written: slot 4 stores 9 *
            // 60 = 540. Any other slot is ignored.
            prefs(context).edit().putInt(KEY_AUTO + slot, AUTO_DEFAULTS[slot - 3]).commit();
        }
    }

    /** @return the minutes of the day of the automatic timer of the slot, or -1 for another slot */
    public static int getAutoTimer(Context context, int slot) {
        if (slot < 3 || slot > 5) {
            return -1;
        }
        // An unset slot reads as its default, so slot 5 gives 1020, which is 17:00, before any
        // write.
        return prefs(context).getInt(KEY_AUTO + slot, AUTO_DEFAULTS[slot - 3]);
    }

    /** Stores the hour of user timer 1 or 2 (or the deleted mark). */
    public static boolean setUserTimer(Context context, int timer, int hour) {
        if (timer != 1 && timer != 2) {
            return false;
        }
        // The hour is stored unchecked; nextUserTime treats any value outside 0 to 23, the deleted
        // mark included, as off.
        return prefs(context).edit().putInt(KEY_USER + timer, hour).commit();
    }

    public static int getUserTimer1(Context context) {
        return prefs(context).getInt(KEY_USER + 1, USER_TIMER_DELETED);
    }

    public static int getUserTimer2(Context context) {
        return prefs(context).getInt(KEY_USER + 2, USER_TIMER_DELETED);
    }
    /** The preferences that hold the timer settings. */
    public static SharedPreferences getPreferences(Context context) {
        return prefs(context);
    }

    /** @return the next time (ms) of the automatic timer of the slot, or 0 for another slot */
    public static long nextAutoTime(Context context, int slot) {
        int minutes = getAutoTimer(context, slot);
        // Splits the minutes into an hour and a minute: 540 becomes 9:00.
        return minutes < 0 ? 0 : nextTime(minutes / 60, minutes % 60);
    }

    /** @return the next time (ms) of user timer 1 or 2, or 0 when it is deleted or unset */
    public static long nextUserTime(Context context, int timer) {
        // Any timer number other than 1 or 2 becomes -1 and so returns 0.
        int hour = timer == 1 ? getUserTimer1(context) : timer == 2 ? getUserTimer2(context) : -1;
        return hour < 0 || hour > 23 ? 0 : nextTime(hour, 0);
    }

    /** The first moment after now at the given hour and minute of the day. */
    private static long nextTime(int hour, int minute) {
        // Works in the device's default time zone. At 10:30, nextTime(9, 0) gives 9:00 the next
        // day; at 8:00 it gives 9:00 today. A target equal to now also moves a day ahead, so the
        // result is always later than now.
        Calendar next = Calendar.getInstance();
        long now = next.getTimeInMillis();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= now) {
            // Adding to DAY_OF_MONTH rolls over into the next month or year, for example from the
            // 31st.
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        return next.getTimeInMillis();
    }

    /** Records when a timer broadcast was received. */
    public static void setReceivedTime(Context context, long time) {
        // Each record setter overwrites one key (received, update, success, failure or result);
        // nothing in this class reads them back.
        prefs(context).edit().putLong(KEY_RECEIVED, time).commit();
    }

    /** Records the time of an update of type 4. */
    public static void setUpdateTime(Context context, long time) {
        prefs(context).edit().putLong(KEY_UPDATE, time).commit();
    }

    /** Records the time of the last successful update. */
    public static void setSuccessTime(Context context, long time) {
        prefs(context).edit().putLong(KEY_SUCCESS, time).commit();
    }

    /** Records the time of the last failed update. */
    public static void setFailureTime(Context context, long time) {
        prefs(context).edit().putLong(KEY_FAILURE, time).commit();
    }

    /** Records the result code of the last update. */
    public static void setUpdateResult(Context context, int result) {
        prefs(context).edit().putInt(KEY_RESULT, result).commit();
    }
}
