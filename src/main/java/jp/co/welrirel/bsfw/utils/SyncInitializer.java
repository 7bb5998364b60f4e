/*
 * Loads the native bsfw library once per process. The synchronized method and the flag turn
 * repeated or concurrent calls into no-ops once a load has succeeded.
 */
package jp.co.welrirel.bsfw.utils;

/**
 * Process-wide set-up that the sync framework needs before its first use: loads the native
 * library (bsfw) whose functions the framework's licence and device calls go to. Safe to call from
 * several static initializers; the work is done once.
 */
public final class SyncInitializer {

    private static boolean sInitialized;

    private SyncInitializer() {
    }

    public static synchronized void initSync() {
        if (sInitialized) {
            return;
        }
        // If loading throws, the flag stays false, so a later call tries again.
        System.loadLibrary("bsfw");
        sInitialized = true;
    }
}
