/*
 * Adds, to the inherited URL and file helpers, an empty check under another name and a
 * ContentValues put that accepts a missing container.
 */
package jp.co.welrirel.bsfw.serversync;

import android.content.ContentValues;

import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * Helpers of the sync code for files, URLs and ContentValues. They are those of
 * {@link UrlNormalizer}, under the name that most callers use, with the few that it lacks.
 */
public class SyncUtils extends UrlNormalizer {
    private static final String TAG = "SyncUtils";

    public static boolean isNullOrEmpty(String str) {
        return isEmpty(str);
    }

    /** Stores the value as it is (no quoting); null stays SQL NULL. */
    public static void putString(ContentValues cv, String key, String value) {
        if (cv == null) {
            // A null container is logged and skipped, so the value is dropped without any error
            // reaching the caller.
            ErrorLogger.logVerbose(TAG, "putData: cv == null");
            return;
        }
        cv.put(key, value);
    }
}
