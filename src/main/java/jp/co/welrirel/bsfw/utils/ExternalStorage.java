/*
 * Resolves where contents are stored. The storage type the user chose is kept in private
 * SharedPreferences, and the root directory and mount state are looked up for a given type.
 * setContext must run first: without a context, reads fall back to internal storage, writes are
 * dropped and the SD card counts as absent. The methods that take no type argument use the stored
 * type, so they follow setStorageType.
 */
package jp.co.welrirel.bsfw.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

/**
 * The storage that contents are kept on. Type 1 is the device's own (primary) storage, type 2 the
 * removable SD card. The chosen type is kept in the app's preferences; the screens set the context
 * before they ask.
 */
public final class ExternalStorage {

    public static final int STORAGE_INTERNAL = 1;
    public static final int STORAGE_SDCARD = 2;

    private static final String PREFS_NAME = "ExternalStorage";
    private static final String KEY_STORAGE_TYPE = "storage_type";

    private static Context sContext;

    private ExternalStorage() {
    }

    public static void setContext(Context context) {
        // The application context is kept when there is one, so this static field does not hold on
        // to a screen after it ends; passing null clears the context.
        sContext = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static SharedPreferences prefs() {
        return sContext == null ? null : sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The chosen storage type, 1 (internal) when none was chosen. */
    public static int getStorageType() {
        SharedPreferences prefs = prefs();
        return prefs == null ? STORAGE_INTERNAL : prefs.getInt(KEY_STORAGE_TYPE, STORAGE_INTERNAL);
    }

    public static void setStorageType(int type) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // commit writes synchronously, so a getStorageType call right after this sees the new
            // value; the int is stored without being checked against the two constants.
            prefs.edit().putInt(KEY_STORAGE_TYPE, type).commit();
        }
    }

    /** The root folder of the given storage type, or null when that storage is not there. */
    public static File getStorageDir(int type) {
        if (type == STORAGE_SDCARD) {
            if (sContext == null) {
                return null;
            }
            // getExternalFilesDirs lists the app's own folder on each storage, primary first, and
            // index 1 is taken as the card. A device with only one storage gives null, as does a
            // card entry that is null. The result is the app's folder on the card, not the card's
            // root.
            File[] dirs = sContext.getExternalFilesDirs(null);
            return dirs != null && dirs.length > 1 ? dirs[1] : null;
        }
        // Every type other than 2, unknown values included, maps to the primary storage root.
        return Environment.getExternalStorageDirectory();
    }

    public static File getStorageDirectory(int type) {
        return getStorageDir(type);
    }

    /** The Environment.MEDIA_* state of the given storage type, or null when it is not there. */
    public static String getStorageState(int type) {
        File dir = getStorageDir(type);
        // For the card, the state is asked of its folder, and the answer is null when that folder
        // is missing; every other type reports the state of the primary storage.
        if (type == STORAGE_SDCARD) {
            return dir == null ? null : Environment.getExternalStorageState(dir);
        }
        return Environment.getExternalStorageState();
    }

    public static File getExternalStorageDirectory() {
        return getStorageDir(getStorageType());
    }

    public static String getExternalStorageState() {
        return getStorageState(getStorageType());
    }

    public static boolean isExternalStorageRemovable() {
        // True when the user chose the card, or when the primary storage is itself removable.
        return getStorageType() == STORAGE_SDCARD || Environment.isExternalStorageRemovable();
    }
}
