/*
 * Turns Wi-Fi on or off according to a device restriction setting and answers radio-power queries
 * for clients of the power binder. setWirelessPowerRestricted does the work: when restriction is
 * switched on it turns Wi-Fi on only if the restriction preference is set, airplane mode is off
 * and Wi-Fi is off, and records that in a static flag; when switched off it turns Wi-Fi off only
 * if that flag and the preference are both set. The Wi-Fi and mobile-data power getters and
 * setters return fixed codes without reading or writing any setting. Static helpers read the
 * restriction from shared preferences and Wi-Fi and airplane state from system settings.
 */
package jp.co.welrirel.bsfw.serversync.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.RemoteException;
import android.provider.Settings;

import bsfw.constants.BsfwConstants;
import jp.co.welrirel.bsfw.serversync.ISCPowerService;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * SCPowerサービス<br>
 */
public class PowerService extends ISCPowerService.PowerServiceStub {

    //log tag
    private static final String LOG_TAG = "SCPowerService";
    /**
     * Preference file and key names, package-private so other classes in this package can read
     * them.
     */
    static final String PREFERENCE_NAME = "PowerPrefSetting";
    static final String POWER_FLAG_KEY = "power_flag";
    public static final boolean DEBUG = false;

    private static final int TIMEOUT_MS = 15000;

    /**
     * The restriction flag lives in this preference file under RESTRICTED_KEY and defaults to
     * false when absent.
     */
    private static final String RESTRICTED_PREF_NAME = "RestrictedSetting";
    private static final String RESTRICTED_KEY = "Restricted";

    /**
     * Content URI for the chip_setting path under BsfwConstants.NET_URI.
     */
    private static final Uri CHIP_SETTING_URI = Uri
            .withAppendedPath(
                    BsfwConstants.NET_URI,
                    "chip_setting"
            );

    private Context context;
    private Context appContext;
    private ContentResolver resolver;
    private ContentValues values;
    /**
     * Static, so it carries across instances: true from a call that switched Wi-Fi on itself until
     * the next call that lifts restriction.
     */
    private static boolean wifiEnabledByApp = false;
    private static final ConnectivityStateReceiver connectivityReceiver =
            new ConnectivityStateReceiver();

    /**
     * States held by ConnectivityState; UNKNOWN is the starting value.
     */
    enum ConnectionState {
        CONNECTED,
        CONNECTING,
        DISCONNECTED,
        SUSPENDED,
        UNKNOWN
    }

    /**
     * Mutable holder pairing a state with a connected flag; starts as UNKNOWN and not connected.
     */
    class ConnectivityState {
        private ConnectionState state = ConnectionState.UNKNOWN;
        private boolean connected = false;

        boolean isConnected() {
            return this.connected;
        }

        ConnectionState getState() {
            return this.state;
        }

        void setConnected(boolean connected) {
            this.connected = connected;
        }

        void setState(ConnectionState state) {
            this.state = state;
        }
    }

    /**
     * Both constructors keep the same object as context and appContext and create an empty
     * ContentValues.
     */
    public PowerService(SCService service) {
        this.context = service;
        this.appContext = service;
        this.resolver = service.getContentResolver();
        this.values = new ContentValues();
    }

    public PowerService(Context context) {
        this.context = context;
        this.appContext = context;
        this.resolver = context.getContentResolver();
        this.values = new ContentValues();
    }

    public int getWifiPowerState() {
        return 1;
    }

    public static int getWifiPowerOn(final ContentResolver resolver) {
        return 1;
    }

    public static int getWifiPowerOff(final ContentResolver resolver) {
        return 0;
    }


    public static int setWifiPowerState(final ContentResolver resolver, final boolean onOff) {
        return 1;
    }

    public static boolean isWifiPowerRestricted(final ContentResolver resolver) {
        return false;
    }

    public static int get3GPowerOff(final ContentResolver resolver) {
        return 0;
    }

    public static int set3GPowerState(final ContentResolver resolver, final boolean onOff) {
        return 1;
    }

    @Override
    public int setWifiPower(final boolean onOff) throws RemoteException {
        int result = 1;
        return result;
    }


    public int getDataPowerState() {
        return 1;
    }

    @Override
    public int set3GData(final boolean onOff) throws RemoteException {
        return 1;
    }

    @Override
    public int set3GPower(final boolean onOff) throws RemoteException {
        return 0;
    }

    public static void applyWirelessRestriction(final Context context,
            final boolean enableRestricted) {
    }

    /**
     * Returns -1 only when enabling with the preference set while airplane mode is on or its
     * setting is missing; every other path returns 1. Example: enable with restriction set,
     * airplane off and Wi-Fi off sets wifiEnabledByApp and turns Wi-Fi on; a later disable with
     * restriction still set turns it off again.
     */
    public static int setWirelessPowerRestricted(final Context context, final boolean enableRestricted) {
        // 端末機能制限に応じてWifi設定を変更する
        ErrorLogger.logInfo(LOG_TAG, "setWirelessPowerRestricted:enabling "
                + enableRestricted);
        final int returnStatus;

        if (enableRestricted) {

            // With the preference unset, enabling changes nothing and still returns 1.
            if (isRestricted(context)) {

                if (isAirplaneModeOn(context)) {
                    ErrorLogger.logInfo(LOG_TAG, "Airplane Mode On");
                    return -1;
                }
                final WifiManager wifimanager =
                        (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                if (isWifiOn(context)) {
                    ErrorLogger.logInfo(LOG_TAG, "Wifi is enabled");
                } else {
                    ErrorLogger.logInfo(LOG_TAG, "Wifi isn't enabled ,and start handling " +
                            "and trun on wifi");
                    // Wifi設定をONにする
                    wifiEnabledByApp = true;
                    // Recorded in wifiEnabledByApp just above, so a later disable turns off only a
                    // Wi-Fi that this code switched on.
                    wifimanager.setWifiEnabled(true);
                }
            }
            returnStatus = 1;
        } else {
            // If Wi-Fi was already on when restriction began, or the preference has since been
            // cleared, Wi-Fi is left as it is.
            if (wifiEnabledByApp && isRestricted(context)) {
                // Wifi設定をOFFにする
                ErrorLogger.logInfo(LOG_TAG, "stop handling and turn off wifi");
                final WifiManager wifimanager =
                        (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                wifimanager.setWifiEnabled(false);
            }
            // Cleared on every disable, even when Wi-Fi was not turned off.
            wifiEnabledByApp = false;
            returnStatus = 1;
        }
        return returnStatus;
    }

    private int onConnectivityChanged(final Context context, final long elapsed,
            final boolean initialStickyBroadcast, final ConnectivityState lastWifiState) {
        return 2;
    }

    private static boolean isRestricted(final Context context) {
        // 端末機能制限設定を取得
        if (null == context) {
            ErrorLogger.logDebug(LOG_TAG, "context is null");
            return false;
        } else {
            // MODE_MULTI_PROCESS makes the file be reloaded, so a value written by another process
            // is seen.
            SharedPreferences settings = context.getSharedPreferences(RESTRICTED_PREF_NAME,
                    Context.MODE_MULTI_PROCESS);
            if (null == settings) {
                ErrorLogger.logDebug(LOG_TAG, "settings is null");
                return false;
            } else {
                return settings.getBoolean(RESTRICTED_KEY, false);
            }
        }
    }

    public static boolean isWifiOn(final Context context) {
        boolean  retval = false;

        if (context == null) {
            return retval;
        }

        try {

        // Any non-zero value counts as on; a missing setting leaves the result false.
        int wifi =  Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.WIFI_ON);
        if (wifi != 0) {
                retval = true;
            }
        } catch (Settings.SettingNotFoundException e) {
        }

      return retval;
    }

    private static boolean isAirplaneModeOn(final Context context) {
        try {
            // A missing setting is treated as airplane mode on, which makes
            // setWirelessPowerRestricted return -1.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON)
                    == 0 ? false : true;
        } catch (Settings.SettingNotFoundException e) {
            ErrorLogger.logDebug(LOG_TAG, "Setting Not Found Exception!!");
            return true;
        }
    }

    public static boolean isWirelessBlocked(final Context context) {
        synchronized (PowerService.class) {
        }
        return false;
    }

    /**
     * wifi設定、もしくは、wifi機能制限がONか判定
     * 
     * @param context Context
     * @return どちらかがONならtrue。それ以外はfalse
     */
    public static boolean isWifiOrRestricted(final Context context) {
        // A null context gives false from both checks, so the result is false.
        return isWifiOn(context) || isRestricted(context);
    }

    private static SharedPreferences getPowerPreferences(final Context context) {
        return null;
    }
}
