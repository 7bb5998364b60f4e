/*
 * Writes every message to logcat under one tag, with one method per log level. text turns a
 * Throwable into its full stack trace and anything else, null included, into String.valueOf. trace
 * and the no-argument logError also name the calling method, taken from the thread's stack.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.util.Log;

/**
 * Log output of the viewer. Each method takes one message (a String, a Throwable or any object)
 * and writes it to logcat under one tag.
 */
public class DebugLog {

    private static final String TAG = "xmdfng";

    private DebugLog() {
    }

    private static String text(Object message) {
        if (message instanceof Throwable) {
            return Log.getStackTraceString((Throwable) message);
        }
        return String.valueOf(message);
    }

    public static void logVerbose(Object message) {
        Log.v(TAG, text(message));
    }

    public static void logDebug(Object message) {
        Log.d(TAG, text(message));
    }

    public static void debug(Object message) {
        logDebug(message);
    }

    /** Writes the message together with the calling method. */
    public static void trace(Object message) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Frame 3 lies past the frames of the stack lookup itself and of trace, leaving the
        // caller; a shorter stack gets no prefix.
        String caller = stack.length > 3 ? stack[3].getClassName() + "." + stack[3].getMethodName() + ": " : "";
        Log.d(TAG, caller + text(message));
    }

    public static void logInfo(Object message) {
        Log.i(TAG, text(message));
    }

    public static void logWarn(Object message) {
        Log.w(TAG, text(message));
    }

    public static void logError(Object message) {
        Log.e(TAG, text(message));
    }

    /** Logs the calling method as the place of an error. */
    public static void logError() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Uses the whole frame text (class, method, file and line) rather than only the class and
        // method as trace does.
        Log.e(TAG, stack.length > 3 ? "error at " + stack[3] : "error");
    }
}
