/*
 * Groups shared constants: four integer modes numbered 0 to 3, package names, a store link scheme,
 * a manual-mode label and three model identifiers, plus two static accessors.
 */
package jp.co.welrirel.util;

public class AppConstants {
    
	public static final int MODE_0 = 0;
	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;
	public static final int MODE_3 = 3;

	public static final String EXAPPS_PACKAGE = "jp.co.welrirel.exapps";
    public static final String NIKKEI_PACKAGE = "com.nikkei.newspaper";
    public static final String VENDING_PACKAGE = "com.android.vending";
	/**
	 * Matches the scheme and host of the jump prefix that StoreLink builds its rewritten links on.
	 */
	public static final String STORE_SCHEME = "jump://storeapp";
	public static final String MANUAL_MODE = "MANUAL";
    public static final String MODEL_MEIKYO_JP = "MX_MEIKYO_JP";
    public static final String MODEL_GENIUS_EJ = "MX_GENIUS_EJ";
    public static final String MODEL_GENIUS_JE = "MX_GENIUS_JE";
    
    public static String getExappsPackage() {
        return EXAPPS_PACKAGE;
    }
    
    public static int getDefaultFlag() {
        return MODE_1;
    }
    
}
