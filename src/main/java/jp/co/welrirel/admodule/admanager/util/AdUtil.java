/*
 * Holds module-wide values and one log buffer shared by every caller in the process. appendLog
 * does not count lines itself; the caller passes back the count from its previous call.
 */
package jp.co.welrirel.admodule.admanager.util;

import android.net.Uri;

import jp.co.welrirel.util.AppInfo;

/**
 * Shared values of the ad module: the AdDataProvider URI, the creative directory and the log
 * buffer.
 */
public final class AdUtil {

    /** AdDataProvider's authority */
    public static final String AUTHORITY = "jp.co.welrirel.admodule.admanager";

    /** AdDataProvider's URI */
    public static final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/");

    /** Directory of the creative files; the provider stores their full paths in COL12. */
    public static final String creativeBasePath = "/data/data/" + AppInfo.getPackageName() + "/files/sbaddata";

    /** Lines kept in the log buffer */
    private static final int LOG_LINES = 100;

    private static final StringBuilder logBuffer = new StringBuilder();

    private AdUtil() {
    }

    /**
     * Appends one line to the log buffer and returns the number of lines now held; the oldest line
     * is dropped once LOG_LINES are held.
     */
    public static synchronized int appendLog(int lines, String tag, String str) {
        if (lines >= LOG_LINES) {
            int end = logBuffer.indexOf("\n");
            logBuffer.delete(0, end + 1);
            lines--;
        }
        logBuffer.append(tag).append(": ").append(str).append('\n');
        return lines + 1;
    }
}
