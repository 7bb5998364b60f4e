/*
 * Keeps one screen wake lock held while at least one Callback is started. Each Callback flips its
 * own started flag and adjusts the shared activeCount under the monitor of the static callbacks
 * list. updateLock then acquires or releases the lock to match. onAttach supplies the context the
 * lock needs, so callbacks started earlier take effect only once it arrives. onDestroy clears
 * everything and drops the context.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the screen from turning off while the viewer is busy: each part of the viewer (a touch,
 * a dialog, a sound, a movie, a palette) holds a Callback and starts it while it works. While
 * any callback is started the viewer holds a screen wake lock; when the last one finishes (or
 * resumes the normal power-off) the lock is let go.
 */
public class ActivityCallbacks {

    /** One part's switch: onStart keeps the screen on, onFinish or onResume lets it go. */
    public static class Callback {
        /**
         * Guards against double counting: a second onStart or onFinish in a row leaves activeCount
         * unchanged.
         */
        private boolean started;

        public void onStart() {
            // Locks the shared static list rather than this callback, so the flag, activeCount and
            // the wake lock all change under one monitor.
            synchronized (callbacks) {
                if (!started) {
                    started = true;
                    activeCount++;
                    updateLock();
                }
            }
        }

        public void onFinish() {
            synchronized (callbacks) {
                if (started) {
                    started = false;
                    activeCount--;
                    updateLock();
                }
            }
        }

        public void onResume() {
            // Identical to onFinish.
            onFinish();
        }

        public boolean isStarted() {
            return started;
        }
    }

    private static final String LOCK_TAG = "xmdf:viewer";
    private static final List<Callback> callbacks = new ArrayList<Callback>();
    /**
     * Number of callbacks whose started flag is true; the lock is held only while this is above
     * zero and a context is set.
     */
    private static int activeCount;
    private static Context appContext;
    private static PowerManager.WakeLock wakeLock;
    private static long lastUserActivity;

    private ActivityCallbacks() {
    }

    /** The viewer's context, from which the wake lock is taken. */
    public static void onAttach(Context context) {
        synchronized (callbacks) {
            appContext = context.getApplicationContext();
            // Acquires the lock now if callbacks were started before any context was attached.
            updateLock();
        }
    }

    /**
     * The new callback is registered but not started; it counts only after onStart.
     */
    public static Callback createCallback() {
        Callback callback = new Callback();
        synchronized (callbacks) {
            callbacks.add(callback);
        }
        return callback;
    }

    /** Finishes the callback and forgets it. */
    public static void unregisterCallback(Callback callback) {
        if (callback == null) {
            return;
        }
        // Finishing first takes its share out of activeCount, so removing a started callback
        // cannot leave the lock held.
        callback.onFinish();
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    public static void releaseCallback(Callback callback) {
        unregisterCallback(callback);
    }

    /** Finishes and forgets every callback. */
    public static void clearCallbacks() {
        List<Callback> all;
        synchronized (callbacks) {
            // Iterates over a copy because unregisterCallback removes each entry from callbacks,
            // which would break iteration over the live list.
            all = new ArrayList<Callback>(callbacks);
        }
        for (Callback callback : all) {
            unregisterCallback(callback);
        }
    }

    /** A user input: the power-off delay counts again from now. */
    public static void onPause() {
        // Only records the time; it changes neither activeCount nor the lock.
        lastUserActivity = System.currentTimeMillis();
    }

    /** The viewer closes: every callback goes and the lock is let go. */
    public static void onDestroy() {
        clearCallbacks();
        synchronized (callbacks) {
            // Releases even if activeCount is still above zero, for example for a started Callback
            // built directly without createCallback. With appContext null, no later start can take
            // a new lock until onAttach.
            releaseLock();
            appContext = null;
        }
    }

    private static void updateLock() {
        if (activeCount > 0) {
            // A new lock is made only when none is held, so repeated starts share one lock.
            if (appContext != null && (wakeLock == null || !wakeLock.isHeld())) {
                PowerManager power = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                // ON_AFTER_RELEASE makes the release count as user activity, so the screen stays
                // lit for the usual timeout after the last callback finishes instead of going dark
                // at once.
                wakeLock = power.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                        | PowerManager.ON_AFTER_RELEASE, LOCK_TAG);
                // Not reference counted, so one release frees it however often updateLock ran.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        } else {
            releaseLock();
        }
    }

    private static void releaseLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Cleared even when not held, so the next updateLock always builds a fresh lock.
        wakeLock = null;
    }
}
