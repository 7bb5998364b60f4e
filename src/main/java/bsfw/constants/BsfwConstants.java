/*
 * Collects integer codes, broadcast action, permission and extra strings, setting keys and a
 * content URI for modem and network settings. As interface fields they are all implicitly public
 * static final, so implementing or importing classes read them directly.
 */
package bsfw.constants;

import android.net.Uri;

/**
 * Constants for modem and network settings.<br>
 * <br>
 *
 *
 */
public interface BsfwConstants {

    /**
     * CODE_0 to CODE_17 each equal the number in their own name; nothing here gives them further
     * meaning.
     */
    static final int CODE_0 = 0;
    static final int CODE_1 = 1;
    static final int CODE_2 = 2;
    static final int CODE_3 = 3;
    static final int CODE_4 = 4;
    static final int CODE_5 = 5;
    static final int CODE_6 = 6;
    static final int CODE_7 = 7;
    static final int CODE_8 = 8;
    static final int CODE_9 = 9;
    static final int CODE_10 = 10;
    static final int CODE_11 = 11;
    static final int CODE_12 = 12;
    static final int CODE_13 = 13;
    static final int CODE_14 = 14;
    static final int CODE_15 = 15;
    static final int CODE_16 = 16;
    static final int CODE_17 = 17;


    /**
     * Intent action strings; a receiver has to match these exact texts.
     */
    static final String ACTION_MODEM_POWER_ACTIVATING =
        "android.intent.action.MODEM_POWER_ACTIVATING";

    static final String ACTION_MODEM_RADIO_ACTIVATING =
        "android.intent.action.MODEM_RADIO_ACTIVATING";

    /**
     * A permission name string rather than an action.
     */
    static final String PERMISSION_MODEM_ACTIVATING_STATE =
        "android.permission.MODEM_ACTIVATING_STATE";

    static final String ACTION_MODEM_SETTING_CHANGED =
        "android.intent.action.ACTION_MODEM_SETTING_CHANGED";

    static final String EXTRA_MODEM_SETTING_ENABLED =
        "android.intent.extra.MODEM_SETTING_ENABLED";

    /**
     * Lower-case keys; the upper-case keys below are different strings, so a lookup with one set
     * never matches the other.
     */
    static final String KEY_CHIP_STATE = "chip_state";
    static final String KEY_DATA_CONNECTION = "data_connection";
    static final String KEY_ALL_INFO = "all_info";
    static final String KEY_ACTIVE_APN = "active_apn";
    static final String KEY_WIFI_STATE = "wifi_state";
    static final String KEY_APN_ENTRIES = "apn_entries";
    static final String KEY_CHIP_SETTING = "chip_setting";
    static final String KEY_WIFI_ON = "wifi_on";
    static final String KEY_WIFI_RESTRICTED = "wifi_restricted";
    static final String KEY_CELL_ON = "cell_on";
    static final String KEY_CELL_RESTRICTED = "cell_restricted";

    /**
     * Short upper-case keys, kept apart from the lower-case keys above.
     */
    static final String KEY_3G_POWER = "3GPWR";
    static final String KEY_3G_RADIO = "3GRADIO";
    static final String KEY_3G_DATA = "3GDATA";
    static final String KEY_3G_APN = "3GAPN";
    static final String KEY_WIFI_POWER = "WiFiPWR";
    static final String KEY_WIFI_RADIO = "WiFiRADIO";
    static final String KEY_APN_ALL = "APNALL";
    static final String KEY_PERIODICAL = "PERIODICAL";
    static final String KEY_BSFW_WORKING = "BSFW_WORKING";
    static final String KEY_ANY = "ANY";
    static final String KEY_DCON = "DCON";

    static final String KEY_AIRPLANE_MODE = "airplane_mode";

    static final String KEY_SUSPEND_MODEM = "suspend_modem";
    static final String KEY_PREAD_MODEM = "pread_modem";


    /**
     * Parsed once when the interface is initialised, and shared by every user as the same Uri
     * instance.
     */
    public static final Uri NET_URI =
        Uri.parse("content://jp.co.welrirel.bsfw.net");



}
