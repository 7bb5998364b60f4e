package jp.co.welrirel.util.a;

import app.log.Logger;

/**
 * Short-named entry to the app's logger, {@link Logger}: a is its debug level, b the error with a
 * throwable and c the info level.
 */
public final class a {

    private a() {
    }

    public static void a(String tag, Object... args) {
        Logger.logDebug(tag, args);
    }

    public static void b(String tag, Throwable throwable, Object... args) {
        Logger.logErrorWithThrowable(tag, throwable, args);
    }

    public static void c(String tag, Object... args) {
        Logger.logInfo(tag, args);
    }
}
