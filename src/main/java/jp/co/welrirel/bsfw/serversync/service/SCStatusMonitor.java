/*
 * Keeps one shared record of download-sync state (online, queued, paused, syncing, cancel-all, a
 * status code and more) that other service code sets and reads, and also serves as a broadcast
 * receiver. As a receiver it answers a media-sync-start broadcast by asking the sync service to
 * cancel all downloads, and it follows airplane mode from the airplane-mode broadcast.
 * Connectivity checks all go through checkNetwork. isServiceAvailable needs the Context stored by
 * attach, and getInstance clears that Context, so attach must come after any getInstance call
 * before availability is checked.
 */
package jp.co.welrirel.bsfw.serversync.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Random;

import jp.co.welrirel.bsfw.serversync.apis.SCDownloadApi;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.bsfw.utils.ExternalStorage;

public class SCStatusMonitor extends BroadcastReceiver {
    private static final String ACTION_MEDIA_SYNC_START = "android.intent.action.MEDIA_SYNC_START";
    private static final int FLAG_ACTIVE = 1;
    private static final int FLAG_MOBILE = 3;
    private static final int FLAG_WIFI = 2;
    /**
     * Exclusive upper bound for generateId, so ids fall in 0 to 999.
     */
    private static final int MAX_ID = 1000;
    private static final String TAG = "SCStatusMonitor";
    /**
     * Created eagerly when the class loads; getInstance and attach both return this same object.
     */
    private static SCStatusMonitor INSTANCE = new SCStatusMonitor();
    /**
     * Static and shared by all callers: attach sets it, getInstance clears it, and only
     * isServiceAvailable reads it.
     */
    private static Context context;
    private boolean active;
    private boolean airplaneMode;
    private boolean cancelAll;
    private boolean online;
    private boolean paused;
    private boolean pending;
    private boolean queued;
    /**
     * Starts at -1 and goes back to -1 on reset.
     */
    private int status;
    private boolean stopped;
    private boolean suspended;
    private boolean syncing;
    private int type;
    /**
     * generateId keeps drawing until its pick is not in this list.
     */
    private ArrayList<Integer> usedIds;

    private SCStatusMonitor() {
        this.type = -1;
        this.usedIds = new ArrayList<Integer>();
        this.online = false;
        this.active = false;
        this.queued = false;
        this.stopped = false;
        this.suspended = false;
        this.pending = false;
        this.syncing = false;
        this.status = -1;
        this.cancelAll = false;
        this.paused = false;
    }

    /**
     * Does not change any flag here; it sends a startService intent to the sync service with the
     * boolean extra cancelall set. It is static so onReceive can call it with the broadcast's
     * Context.
     */
    public static void cancelAllDownloads(final Context context) {
        final Intent intent = new Intent("jp.co.welrirel.bsfw.serversync.SCSERVICE");
        intent.setPackage("jp.co.welrirel.exapps");
        intent.putExtra("cancelall", true);
        context.startService(intent);
    }

    // n: 1 = active network, 2 = Wi-Fi, 3 = mobile
    private boolean checkNetwork(final int n, final Context context) {
        // connectivity is the value of Context.CONNECTIVITY_SERVICE.
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        NetworkInfo networkInfo;
        if (n == 1) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        } else if (n == 2) {
            // Type 1 is ConnectivityManager.TYPE_WIFI.
            networkInfo = connectivityManager.getNetworkInfo(1);
        } else {
            if (n != 3) {
                ErrorLogger.logVerbose(TAG, "NotSupport network flag");
                // Any n other than 1, 2 or 3 counts as not connected.
                return false;
            }
            // Type 0 is ConnectivityManager.TYPE_MOBILE.
            networkInfo = connectivityManager.getNetworkInfo(0);
        }
        // No active network, or no network of the asked type, counts as not connected.
        if (networkInfo == null) {
            ErrorLogger.logInfo(TAG, "NetworkInfo == null.");
            return false;
        }
        return networkInfo.isConnected();
    }

    public static SCStatusMonitor getInstance() {
        // Clears the stored Context, so isServiceAvailable returns false until attach is called
        // again.
        SCStatusMonitor.context = null;
        return SCStatusMonitor.INSTANCE;
    }

    public static SCStatusMonitor attach(Context context) {
        SCStatusMonitor.context = context;
        return SCStatusMonitor.INSTANCE;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    public synchronized void setCancelAllStatus(boolean cancelAll) {
        this.cancelAll = cancelAll;
        ErrorLogger.logInfo(TAG, "setCancelAllStatus(): " + this.cancelAll);
        // Only a true value also cancels WifiStateWaiter waiting; clearing the flag does not touch
        // the waiters.
        if (cancelAll) {
            ErrorLogger.logInfo("SCSatusMonitor", "setCancelAllStatus()");
            WifiStateWaiter.cancelWaiting();
        }
    }

    public synchronized void setPending(boolean pending) {
        this.pending = pending;
    }

    public synchronized void setOnline(boolean online) {
        this.online = online;
    }

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    public synchronized void setQueued(boolean queued) {
        this.queued = queued;
    }

    public synchronized void setStatus(int status) {
        this.status = status;
    }

    public synchronized void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public synchronized void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public synchronized void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    /**
     * Returns syncing and status to their starting values and leaves every other flag as it is.
     */
    public synchronized void reset() {
        this.setSyncing(false);
        this.setStatus(-1);
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public boolean isAirplaneMode() {
        ErrorLogger.logInfo("SCStatusMonitor", "getAirPlaneMode = " + this.airplaneMode);
        return this.airplaneMode;
    }

    public synchronized boolean isCancelAll() {
        return this.cancelAll;
    }

    public int getStatus() {
        return this.status;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public boolean isSyncing() {
        return this.syncing;
    }

    /**
     * Draws random numbers from 0 to 999 until one is not in usedIds. For example, if 7 is used
     * and the first draw is 7, it draws again. Once usedIds holds more than 1000 entries it
     * returns -1 without drawing.
     */
    public int generateId() {
        if (this.usedIds.size() > MAX_ID) {
            return -1;
        }
        final Random random = new Random();
        int nextInt;
        do {
            nextInt = random.nextInt(MAX_ID);
        }
        while (this.usedIds.contains(nextInt));
        return nextInt;
    }

    public boolean isServiceAvailable() {
        if (SCStatusMonitor.context == null) {
            ErrorLogger.logInfo("SCStatusMonitor", "mContext == null");
            return false;
        }
        final SCDownloadApi scDownloadApi = new SCDownloadApi(SCStatusMonitor.context);
        // With no software item the service counts as unavailable.
        if (scDownloadApi.getSoftwareItem() == null) {
            return false;
        }
        // getSoftwareItem() is called twice, once for the null check and once for the status.
        final int n = scDownloadApi.getSoftwareItem().getStatus();
        // Only status codes 0 and 4 count as available.
        return n == 0 || n == 4;
    }

    public boolean isOnline() {
        return this.online;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isMobileNetworkConnected(final Context context) {
        return this.checkNetwork(3, context);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        ErrorLogger.logInfo("SCStatusMonitor", "intent=" + action);
        // When PC sync starts, every download is cancelled through the sync service.
        if ("android.intent.action.MEDIA_SYNC_START".equals(action)) {
            ErrorLogger.logInfo("SCStatusMonitor", "Download canceled by PC-sync");
            cancelAllDownloads(context);
        }
        if (intent.getAction().equals("android.intent.action.AIRPLANE_MODE")) {
            // A true state extra means airplane mode was just turned on; if the extra is missing
            // it defaults to false and is treated as off.
            if (intent.getBooleanExtra("state", false)) {
                ErrorLogger.logInfo("SCStatusMonitor", "AIRPLANE_MODE: OFF -> ON");
                this.setAirplaneMode(true);
            } else {
                ErrorLogger.logInfo("SCStatusMonitor", "AIRPLANE_MODE: ON -> OFF");
                this.setAirplaneMode(false);
            }
        }
    }

    public boolean isActiveNetworkConnected(final Context context) {
        return this.checkNetwork(1, context);
    }

    public boolean isExternalStorageMounted() {
        // mounted is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(ExternalStorage.getExternalStorageState());
    }

    public boolean isPending() {
        return this.pending;
    }

    public boolean isQueued() {
        return this.queued;
    }

    public boolean isSuspended() {
        return this.suspended;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public boolean isWifiNetworkConnected(final Context context) {
        return this.checkNetwork(2, context);
    }

    public void setAirplaneMode(boolean airplaneMode) {
        this.airplaneMode = airplaneMode;
    }
}
