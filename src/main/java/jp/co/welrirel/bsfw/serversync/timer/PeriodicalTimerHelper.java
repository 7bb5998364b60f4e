package jp.co.welrirel.bsfw.serversync.timer;

import android.content.Context;
import android.content.SharedPreferences;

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

    /** Default minutes of the day of the automatic timers in slots 3, 4 and 5. */
    private static final int[] AUTO_DEFAULTS = {5 * 60, 9 * 60, 17 * 60};

    private PeriodicalTimerHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean setServerTimer(Context context, String time) {
        if (time == null || !time.matches("([01]?\\d|2[0-3]):[0-5]\\d")) {
            return false;
        }
        return prefs(context).edit().putString(KEY_SERVER, time).commit();
    }

    public static String getServerTimer(Context context) {
        return prefs(context).getString(KEY_SERVER, null);
    }

    public static void clearServerTimer(Context context) {
        prefs(context).edit().remove(KEY_SERVER).commit();
    }

    /** Sets the automatic timer of the slot (3 to 5) back to its time. */
    public static void setAutoTimer(Context context, int slot) {
        if (slot >= 3 && slot <= 5) {
            prefs(context).edit().putInt(KEY_AUTO + slot, AUTO_DEFAULTS[slot - 3]).commit();
        }
    }

    /** @return the minutes of the day of the automatic timer of the slot, or -1 for another slot */
    public static int getAutoTimer(Context context, int slot) {
        if (slot < 3 || slot > 5) {
            return -1;
        }
        return prefs(context).getInt(KEY_AUTO + slot, AUTO_DEFAULTS[slot - 3]);
    }

    /** Stores the hour of user timer 1 or 2 (or the deleted mark). */
    public static boolean setUserTimer(Context context, int timer, int hour) {
        if (timer != 1 && timer != 2) {
            return false;
        }
        return prefs(context).edit().putInt(KEY_USER + timer, hour).commit();
    }

    public static int getUserTimer1(Context context) {
        return prefs(context).getInt(KEY_USER + 1, USER_TIMER_DELETED);
    }

    public static int getUserTimer2(Context context) {
        return prefs(context).getInt(KEY_USER + 2, USER_TIMER_DELETED);
    }
}
