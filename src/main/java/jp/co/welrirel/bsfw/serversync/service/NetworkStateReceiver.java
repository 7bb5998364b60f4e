/*
 * Logs network-related broadcasts for diagnostics and acts on two of them. onReceive drops a
 * broadcast when PermissionController reports that a permission is needed; otherwise it dispatches
 * on the action string to a handler. A connectivity broadcast whose primary network is CONNECTED
 * wakes the threads blocked in WifiStateWaiter, and any airplane-mode change cancels all downloads
 * through SCStatusMonitor. The Wi-Fi, mobile data and background-data branches only log what they
 * receive.
 */
package jp.co.welrirel.bsfw.serversync.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;

import java.util.Set;

import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.exapps.deskapp.DeskAppConstants;
import jp.co.welrirel.exapps.deskapp.PermissionController;

/**
 * Receives Wi-Fi, connectivity, mobile data and airplane mode broadcasts
 * and logs their details.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /** Intent extra key holding the data connection state */
    static final String STATE_KEY = "state";

    /** Intent extra key holding the state change reason */
    static final String STATE_CHANGE_REASON_KEY = "reason";

    /** Key used to check if the network is currently unavailable */
    static final String NETWORK_UNAVAILABLE_KEY = "networkUnvailable";

    /** Intent extra key holding the phone name */
    static final String PHONE_NAME_KEY = "phoneName";

    /** Intent extra key holding the failure reason */
    static final String FAILURE_REASON_KEY = "reason";

    /** Intent extra key holding the APN */
    static final String DATA_APN_KEY = "apn";

    /** Key used to get APN type extra out of a msg */
    static final String DATA_APN_TYPES_KEY = "apnType";

    /** Intent extra key holding the interface name */
    static final String DATA_IFACE_NAME_KEY = "iface";

    /** Intent extra key for the emergency callback mode state */
    static final String PHONE_IN_ECM_STATE = "phoneinECMState";

    /** Broadcast action for data connection state changes */
    public static final String ACTION_ANY_DATA_CONNECTION_STATE_CHANGED = "android.intent.action.ANY_DATA_STATE";

    /** Broadcast action for modem power changes */
    static final String ACTION_MODEM_POWER_CHANGED = "android.intent.action.ACTION_MODEM_POWER_CHANGED";

    /** Intent extra key for the modem enabled flag */
    static final String EXTRA_MODEM_ENABLED = "android.intent.extra.MODEM_ENABLED";

    /**
     * Used as the log tag for every message in this class, including those from the static
     * printNetworkInfo.
     */
    private static final String LogTag = "NetworkStateReceiver";

    /**
     * Mobile data state.
     */
    enum MobileDataState {
        /**
         * These names must match the intent's state extra exactly, case included, because
         * getMobileDataState converts it with valueOf.
         */
        CONNECTED,
        CONNECTING,
        DISCONNECTED,
        SUSPENDED;
    }

    /**
     * Retrieves the state of the data connection associated with the specified intent.
     * 
     * @param intent Intent that indicates a change in data connectivity state.
     * @return Connection state.
     */
    private static MobileDataState getMobileDataState(Intent intent) {
        String stateValue = intent.getStringExtra(STATE_KEY);

        // If the state is missing, assume the device is disconnected.
        if (stateValue != null) {
            // valueOf throws IllegalArgumentException for any string that is not one of the four
            // constant names, for example "connected" in lower case.
            return MobileDataState.valueOf(stateValue);
        }
        else {
            return MobileDataState.DISCONNECTED;
        }
    }

    /**
     * Logs every extra, then the primary and the other NetworkInfo, then the flag and string
     * extras. It has one side effect: waking WifiStateWaiter when the primary network reports
     * CONNECTED.
     */
    private void handleConnectivityAction(Context context, Intent intent) {

        // Writes each extra as "key::value" so the full broadcast can be read from the log.
        BaseBundle bundle = intent.getExtras();
        Set<String> set = bundle.keySet();
        for(String key : set){
            ErrorLogger.logInfo(LogTag,key + "::" + bundle.get(key));
        }

        // Only the primary NetworkInfo can wake waiters. The other network info below is logged
        // and nothing more.
        NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if(ni != null){
            printNetworkInfo("NetworkInfo",ni);
            // The type is logged for every state of the primary network. Only Wi-Fi also queries
            // WifiManager for the current SSID and BSSID.
            if(ni.getType() == ConnectivityManager.TYPE_WIFI){
                ErrorLogger.logInfo(LogTag,"  type=" + "WIFI");
                printWiFiConnection(context);
            }else if(ni.getType() == ConnectivityManager.TYPE_MOBILE){
                ErrorLogger.logInfo(LogTag,"  type=" + "MOBILE");
            }else{
                ErrorLogger.logInfo(LogTag,"  type is unknown : " + ni.getTypeName());
            }

            //Check data state of network connection
            if(ni.getState().equals(NetworkInfo.State.CONNECTED)){
                ErrorLogger.logInfo(LogTag,"Network is connected and notifyReady()");
                WifiStateWaiter.wakeWaiters();
            }

            ErrorLogger.logInfo(LogTag,"DetailedState=" + ni.getDetailedState());
        }
        
        // For the other network, the type line and the Wi-Fi connection details are logged only
        // while its state is CONNECTED, and it never wakes waiters.
        NetworkInfo ni2 = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
        if(ni2 != null){
            this.printNetworkInfo("NetworkInfo",ni2);
            if(ni2.getState().equals(NetworkInfo.State.CONNECTED)){
                if(ni2.getType() == ConnectivityManager.TYPE_WIFI){
                    ErrorLogger.logInfo(LogTag,"  type=" + "WIFI");
                    printWiFiConnection(context);
                }else if(ni2.getType() == ConnectivityManager.TYPE_MOBILE){
                    ErrorLogger.logInfo(LogTag,"  type=" + "MOBILE");
                }else{
                    ErrorLogger.logInfo(LogTag,"  type is unknown : " + ni2.getTypeName());
                }
            }
        }
        // Both boolean extras default to false, so a broadcast without them logs false rather than
        // failing.
        ErrorLogger.logInfo(LogTag,"No Connectifity? = " + intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        ErrorLogger.logInfo(LogTag,"Fail Over? = " + intent.getBooleanExtra(
                ConnectivityManager.EXTRA_IS_FAILOVER, false));

        // getStringExtra returns null for absent extras, and string concatenation logs them as
        // "null".
        ErrorLogger.logInfo(LogTag,"reason: "
                + intent.getStringExtra(ConnectivityManager.EXTRA_REASON));
        ErrorLogger.logInfo(LogTag,"extraInfo: "
                + intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO));

        ErrorLogger.logInfo(LogTag,"=====================================================================================");
    }
    
    /**
     * The tag argument is only a prefix inside the message; the log tag is always LogTag. A null
     * NetworkInfo is reported as "<tag> is null" instead of throwing.
     */
    static void printNetworkInfo(String tag,NetworkInfo ni){
        if(ni != null){
            NetworkInfo.State state = ni.getState();
            String typeName = ni.getTypeName();
            ErrorLogger.logInfo(LogTag,tag + ":" + ni);
            ErrorLogger.logInfo(LogTag,tag + "::" + "State: " + state);
            ErrorLogger.logInfo(LogTag, tag + "::" + "TypeName: " + typeName);

        }else{
            ErrorLogger.logInfo(LogTag,tag + " is null");
        }
    }

    void handleWifiStateChange(Intent intent)
    {
        // When the extra is missing, status becomes WIFI_STATE_UNKNOWN, which falls through to the
        // default branch and is logged at debug level as an unexpected status.
        int status = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                WifiManager.WIFI_STATE_UNKNOWN);
        intent.getIntExtra(
                WifiManager.EXTRA_PREVIOUS_WIFI_STATE,
                WifiManager.WIFI_STATE_UNKNOWN);

        // Each of the four known Wi-Fi states only produces an info log line. Nothing else is
        // changed.
        switch (status) {
            case WifiManager.WIFI_STATE_ENABLING:
                ErrorLogger.logInfo(LogTag,"Received intent: WIFI_STATE_ENABLING");
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                ErrorLogger.logInfo(LogTag,"Received intent: WIFI_STATE_ENABLED");
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                ErrorLogger.logInfo(LogTag,"Received intent: WIFI_STATE_DISABLING");
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                ErrorLogger.logInfo(LogTag,"Received intent: WIFI_STATE_DISABLED");
                break;
            default:
                ErrorLogger.logDebug(LogTag,"Unexpected status: " + status);
                break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // This check runs before any logging, so a broadcast rejected here leaves no trace in this
        // receiver's output.
        if (PermissionController.needsPermission(context,
                DeskAppConstants.NO_PERMISSIONS, DeskAppConstants.NO_ACTIONS)) {
            return;
        }

        // Actions are compared one at a time in this order. Any action not listed reaches the
        // final branch and is logged as unknown.
        if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            ErrorLogger.logInfo(LogTag,"=====================================================================================");
            ErrorLogger.logInfo(LogTag,"WIFI_STATE_CHANGED_ACTION received: "
                    + intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
            ErrorLogger.logInfo(LogTag,"=====================================================================================");

            handleWifiStateChange(intent);

        } else if (intent.getAction().equals(ACTION_ANY_DATA_CONNECTION_STATE_CHANGED)) {
            ErrorLogger.logInfo(LogTag,
                    "ACTION_ANY_DATA_CONNECTION_STATE_CHANGED received: " + intent.toString());

            // The state is parsed from the extra; a value valueOf cannot match throws out of
            // onReceive.
            switch (getMobileDataState(intent)) {
                case CONNECTED:
                    break;
                default:
                   break;
            }
        }
        else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
            ErrorLogger.logInfo(LogTag,"=====================================================================================");
            ErrorLogger.logInfo(LogTag,"CONNECTIVITY_ACTION received: "+ intent.toString());
            ErrorLogger.logInfo(LogTag,"=====================================================================================");
            // The separator lines around the action header group the detailed dump from
            // handleConnectivityAction in the log.
            handleConnectivityAction(context, intent);
        }else if (intent.getAction().equals(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED)){
            ErrorLogger.logInfo(LogTag,
                    "ACTION_BACKGROUND_DATA_SETTING_CHANGED received: " + intent.toString());
        }else if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
            // Downloads are cancelled on every airplane-mode broadcast, whether the mode is being
            // switched on or off, because the intent's state extra is not read. The cancellation
            // happens before the log line.
            SCStatusMonitor.cancelAllDownloads(context);
            ErrorLogger.logInfo(LogTag,
                    "ACTION_AIRPLANE_MODE_CHANGED received: " + intent.toString());
        }else {
            ErrorLogger.logInfo(LogTag, "Unknown intent received: " + intent.toString());
        }
    }

    /**
     * Reads the current connection from WifiManager rather than from the intent. It is called only
     * after a network of type WIFI has been reported.
     */
    void printWiFiConnection(Context context){
        WifiManager wifiManager =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        ErrorLogger.logInfo(LogTag,"Conected SSID:" + info.getSSID() + ", bssid:"+ info.getBSSID());
    }


}
