/*
 * Static, non-instantiable access to the device's data partition directory, passed straight
 * through from Environment.getDataDirectory.
 */
package jp.co.welrirel.bsfw.utils;

import android.os.Environment;

import java.io.File;

/**
 * Directories of the device.
 */
public final class EnvironmentUtil {

    private EnvironmentUtil() {
    }

    /**
     * Returns the data partition's directory.
     */
    public static File getDataDirectory() {
        return Environment.getDataDirectory();
    }
}
