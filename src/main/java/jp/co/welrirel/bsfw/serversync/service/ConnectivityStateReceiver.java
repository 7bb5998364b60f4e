package jp.co.welrirel.bsfw.serversync.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * Receives broadcasted intents related to network info state and handles them
 * appropriately.
 */
public class ConnectivityStateReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnectivityStateReceiver";

    /** Intent extra key holding the data connection state */
    static final String STATE_KEY = "state";

    public static final String ACTION_ANY_DATA_STATE = "android.intent.action.ANY_DATA_STATE";

    /** Lock Object */
    private static volatile ConnectivityModel.ConnectivityLock lockObject = null;

    /**
     * Retrieves the state of the data connection associated with the specified intent.
     * 
     * @param intent Intent that indicates a change in data connectivity state.
     * @return Connection state.
     */
    private static ConnectivityModel.ConnectivityState getConnectivityState(Intent intent) {
        String stateValue = intent.getStringExtra(STATE_KEY);

        // If the state is missing, assume the device is disconnected.
        if (stateValue != null) {
            // valueOf throws IllegalArgumentException for any string that is not exactly a
            // ConnectivityState constant name; only a null extra falls back to DISCONNECTED.
            return ConnectivityModel.ConnectivityState.valueOf(stateValue);
        }
        else {
            return ConnectivityModel.ConnectivityState.DISCONNECTED;
        }
    }

    /**
     * Cancels all waiting connection state objects.
     */
    public static void cancel() {
        ErrorLogger
                .logError(TAG, "ConnectivityStateReceiver Canceled");

        // The field is volatile and can be replaced by setLockObject at any time, so it is read
        // once and the same object is checked, locked and notified.
        ConnectivityModel.ConnectivityLock lock = lockObject;
        if (lock != null) {
            synchronized (lock) {
                if (lock.isConnected()) {
                    lock.notifyAll();
                } else {
                    // Marking the lock connected before notifying lets waiters leave their wait
                    // even though no connection was reported.
                    lock.setConnected(true);
                    lock.notifyAll();
                }
            }
        }
        // This line logs on every call, including when the lock object was present and notified.
        ErrorLogger.logVerbose(TAG,
                "lockobj is null");
    }

    /**
     * Sets the lock object that is notified of connectivity state changes.
     * @param lockObj Connectivity lock object.
     */
    public void setLockObject(ConnectivityModel.ConnectivityLock lockObj) {
        lockObject = lockObj;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityModel.ConnectivityLock lock = lockObject;
        if (lock != null) {
            // Waiters must hold this same monitor for notifyAll to reach them; notifying outside
            // it would throw IllegalMonitorStateException.
            synchronized (lock) {
                if (lock.isConnected()) {
                    lock.notifyAll();
                } else {
                    // getAction() may return null for an explicit intent, which would throw here.
                    if (intent.getAction().equals(ACTION_ANY_DATA_STATE)) {
                        ErrorLogger
                                .logError(TAG,
                                        "ACTION_ANY_DATA_CONNECTION_STATE_CHANGED received: " + intent.toString());

                        ConnectivityModel.ConnectivityState state = getConnectivityState(intent);
                        if (lock.isConnected()) {
                            lock.notifyAll();
                        }

                        // Any state other than CONNECTED or DISCONNECTED is ignored and does not
                        // wake waiters.
                        switch (state) {
                            case CONNECTED:
                                lock.setState(ConnectivityModel.ConnectivityState.CONNECTED);
                                lock.notifyAll();
                                break;
                            case DISCONNECTED:
                                lock.setState(ConnectivityModel.ConnectivityState.DISCONNECTED);
                                lock.notifyAll();
                                break;
                            default:

                                break;
                        }
                    } else {
                        ErrorLogger
                                .logError(TAG,
                                        "Unknown intent received: " + intent.toString());
                    }
                }
            }
        } else {
            ErrorLogger
            .logDebug(TAG,
                    "LockObject is null");
        }
    }
}
