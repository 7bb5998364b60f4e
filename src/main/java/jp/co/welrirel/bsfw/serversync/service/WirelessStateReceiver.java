/*
 * Listens for connectivity-change broadcasts, logs their extras and network details, and wakes
 * WifiStateWaiter's waiters once the network type this receiver was built for reaches CONNECTED.
 * onReceive filters on the action, handleConnectivityChange reads the NetworkInfo extra and
 * decides whether to wake, and logNetworkInfo and logWifiInfo only write diagnostics. All output
 * goes through the error-level logger.
 */
package jp.co.welrirel.bsfw.serversync.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;

import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class WirelessStateReceiver extends BroadcastReceiver {
    private static final String TAG = "WirelessStateReceiver";
    /**
     * These are the receiver's own codes. TYPE_WIFI 0 pairs with NetworkInfo type 1, which is
     * ConnectivityManager.TYPE_WIFI, and TYPE_MOBILE 1 pairs with NetworkInfo type 0, which is
     * TYPE_MOBILE, so the numbers are swapped relative to ConnectivityManager.
     */
    static final int TYPE_MOBILE = 1;

    static final int TYPE_WIFI = 0;
    // network type whose connection wakes the waiters, -1 if invalid
    private int receiverType;

    /**
     * Accepts only 0 for Wi-Fi or 1 for mobile. Any other n is logged and leaves receiverType at
     * -1, so no broadcast ever wakes the waiters.
     */
    public WirelessStateReceiver(final int n) {
        this.receiverType = -1;
        if (n != 0 && n != 1) {
            ErrorLogger.logDebug("WirelessStateReceiver", "set illegal type value");
            return;
        }
        this.receiverType = n;
    }

    private void handleConnectivityChange(final Context context, final Intent intent) {
        final BaseBundle extras = intent.getExtras();
        // Logs every extra as key::value before any decision is made.
        for (final String s : extras.keySet()) {
            final StringBuilder sb = new StringBuilder();
            sb.append(s);
            sb.append("::");
            sb.append(extras.get(s));
            ErrorLogger.logError("WirelessStateReceiver", sb.toString());
        }
        // networkInfo is the key of ConnectivityManager.EXTRA_NETWORK_INFO. When that extra is
        // missing, nothing more is logged and no waiter is woken.
        final NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
        if (networkInfo != null) {
            logNetworkInfo("NetworkInfo", networkInfo);
            if (networkInfo.getType() == 1) {
                ErrorLogger.logError("WirelessStateReceiver", "  type=WIFI");
                this.logWifiInfo(context);
                // Only the CONNECTED state wakes the waiters; CONNECTING or DISCONNECTED are just
                // logged. For example, a receiver built with 0 wakes them on a Wi-Fi CONNECTED
                // broadcast but not on a mobile one.
                if (this.receiverType == 0 && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    ErrorLogger.logError("WirelessStateReceiver", "Network is connected and notifyReady()");
                    WifiStateWaiter.wakeWaiters();
                }
            }
            else if (networkInfo.getType() == 0) {
                ErrorLogger.logError("WirelessStateReceiver", "  type=MOBILE");
                // NetworkInfo type 0 is mobile, so this branch wakes only a receiver built with 1.
                if (this.receiverType == 1 && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    ErrorLogger.logError("WirelessStateReceiver", "Network is connected and notifyReady()");
                    WifiStateWaiter.wakeWaiters();
                }
            }
            else {
                final StringBuilder sb2 = new StringBuilder();
                sb2.append("  type is unknown : ");
                sb2.append(networkInfo.getTypeName());
                ErrorLogger.logError("WirelessStateReceiver", sb2.toString());
            }
            // The detailed state is logged for every type, known or unknown.
            final StringBuilder sb3 = new StringBuilder();
            sb3.append("DetailedState=");
            sb3.append(networkInfo.getDetailedState());
            ErrorLogger.logError("WirelessStateReceiver", sb3.toString());
        }
    }

    /**
     * Logs the whole NetworkInfo, then its state, then its type name, each prefixed by str. A null
     * info logs "str is null" instead.
     */
    static void logNetworkInfo(final String str, final NetworkInfo networkInfo) {
        if (networkInfo != null) {
            final NetworkInfo.State state = networkInfo.getState();
            final String typeName = networkInfo.getTypeName();
            final StringBuilder sb = new StringBuilder();
            sb.append(str);
            sb.append(":");
            sb.append(networkInfo);
            ErrorLogger.logError("WirelessStateReceiver", sb.toString());
            final StringBuilder sb2 = new StringBuilder();
            sb2.append(str);
            sb2.append("::State: ");
            sb2.append(state);
            ErrorLogger.logError("WirelessStateReceiver", sb2.toString());
            final StringBuilder sb3 = new StringBuilder();
            sb3.append(str);
            sb3.append("::TypeName: ");
            sb3.append(typeName);
            ErrorLogger.logError("WirelessStateReceiver", sb3.toString());
            return;
        }
        final StringBuilder sb4 = new StringBuilder();
        sb4.append(str);
        sb4.append(" is null");
        ErrorLogger.logError("WirelessStateReceiver", sb4.toString());
    }

    void logWifiInfo(final Context context) {
        // wifi is the value of Context.WIFI_SERVICE. This runs on every Wi-Fi event, connected or
        // not, and logs the current connection's SSID and BSSID.
        final WifiInfo connectionInfo = ((WifiManager)context.getSystemService("wifi")).getConnectionInfo();
        final StringBuilder sb = new StringBuilder();
        sb.append("Conected SSID:");
        sb.append(connectionInfo.getSSID());
        sb.append(", bssid:");
        sb.append(connectionInfo.getBSSID());
        ErrorLogger.logError("WirelessStateReceiver", sb.toString());
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Other actions are ignored; the ruled lines set each event apart in the log.
        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            ErrorLogger.logError("WirelessStateReceiver", "=====================================================================================");
            final StringBuilder sb = new StringBuilder();
            sb.append("CONNECTIVITY_ACTION received: ");
            sb.append(intent.toString());
            ErrorLogger.logError("WirelessStateReceiver", sb.toString());
            ErrorLogger.logError("WirelessStateReceiver", "=====================================================================================");
            this.handleConnectivityChange(context, intent);
        }
    }
}
