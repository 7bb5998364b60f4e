/*
 * Static logging facade that gives several names to the same few levels and forwards each call to
 * app.log.Logger. Verbose calls go to Logger's debug level. Warnings are built locally from their
 * parts and go straight to logcat through Log.w. write is the only entry point that also appends
 * the message to the log file.
 */
package jp.co.welrirel.bsfw.utils;

import android.util.Log;

import app.log.Logger;

/**
 * Log entry points of the sync framework. The debug, info and error levels are those of
 * {@link app.log.Logger}; the short names (d, i, e, ...) are the same levels under other names.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void logDebug(String tag, Object... args) {
        Logger.logDebug(tag, args);
    }

    public static void logInfo(String tag, Object... args) {
        Logger.logInfo(tag, args);
    }

    public static void logError(String tag, Object... args) {
        Logger.logError(tag, args);
    }

    /**
     * The argument order is turned round here: Logger takes the throwable before the message.
     */
    public static void logException(String tag, String message, Throwable throwable) {
        Logger.logErrorWithThrowable(tag, throwable, message);
    }

    /**
     * Verbose output is logged at Logger's debug level, so it cannot be told apart from debug
     * output.
     */
    public static void logVerbose(String tag, Object... args) {
        Logger.logDebug(tag, args);
    }

    public static void logWarn(String tag, Object... message) {
        // Parts are joined with no separator, so logWarn(tag, "count=", 3) logs "count=3"; a null
        // part appears as "null".
        StringBuilder text = new StringBuilder();
        for (Object part : message) {
            text.append(part);
        }
        Log.w(tag, text.toString());
    }

    public static void logWarning(String tag, Object... message) {
        logWarn(tag, message);
    }

    /** Writes an error message to logcat and appends it to the log file. */
    public static void write(String tag, String message) {
        Logger.logError(tag, message);
        // The file line is the tag, a space, the message and a newline; tag "Net" with message
        // "timeout" gives "Net timeout\n".
        Logger.appendToLogFile(tag + " " + message + "\n");
    }

    public static void v(String tag, Object... message) {
        logVerbose(tag, message);
    }

    public static void d(String tag, Object... message) {
        logDebug(tag, message);
    }

    public static void debug(String tag, Object... message) {
        logDebug(tag, message);
    }

    public static void i(String tag, Object... message) {
        logInfo(tag, message);
    }

    public static void info(String tag, Object... message) {
        logInfo(tag, message);
    }

    public static void warn(String tag, Object... message) {
        logWarn(tag, message);
    }

    public static void e(String tag, Object... message) {
        logError(tag, message);
    }

    public static void error(String tag, Object... message) {
        logError(tag, message);
    }
}
