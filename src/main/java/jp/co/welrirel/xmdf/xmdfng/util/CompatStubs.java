/*
 * Tracks only whether a context is attached: initializeWithContext sets it, initializeNative
 * clears it, and isEnabled reports which happened last. isAvailable always returns false, and the
 * pause, flush and shutdown hooks do nothing.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.content.Context;

/**
 * Hooks of the device's own display extension, which this build does not have. The viewer
 * starts it with its context and stops it on close; no device feature is behind it, so it only
 * keeps its started state and does no work.
 */
public class CompatStubs {

    private static Context appContext;

    private CompatStubs() {
    }

    public static void initializeWithContext(Context context) {
        // Keeps the application context rather than the passed one, so no activity is held past
        // its life.
        appContext = context.getApplicationContext();
    }

    /** Stops it (viewer closed or device shutting down). */
    public static void initializeNative() {
        appContext = null;
    }

    public static boolean isEnabled() {
        return appContext != null;
    }

    /** Nothing is there to take the viewer's surfaces. */
    public static boolean isAvailable() {
        return false;
    }

    public static void pauseNative() {
    }

    public static void flush() {
    }

    public static void shutdown() {
    }
}
