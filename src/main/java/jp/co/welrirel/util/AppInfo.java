/*
 * Returns the package name from AppConstants.EXAPPS_PACKAGE instead of asking a Context at run
 * time.
 */
package jp.co.welrirel.util;

/**
 * The application's own identity.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * Returns the manifest package of the application.
     */
    public static String getPackageName() {
        return AppConstants.EXAPPS_PACKAGE;
    }
}
