/*
 * Holds the data connection states and ConnectivityLock, a holder of one state. Its field is
 * volatile, so a state written on one thread is seen by reads on other threads.
 */
package jp.co.welrirel.bsfw.serversync.service;

/**
 * The data connection state that ConnectivityStateReceiver reads from the broadcast, and the lock
 * that a waiting download sleeps on until the connection is there.
 */
public final class ConnectivityModel {

    private ConnectivityModel() {
    }

    /** The data connection states, by the names the broadcast's state extra uses. */
    public enum ConnectivityState {
        CONNECTED, CONNECTING, DISCONNECTED, SUSPENDED
    }

    /** Lock object of a wait for the connection; the receiver sets its state and notifies it. */
    public static class ConnectivityLock {
        /**
         * Starts as DISCONNECTED, so isConnected is false until a state is set.
         */
        private volatile ConnectivityState state = ConnectivityState.DISCONNECTED;

        public boolean isConnected() {
            return state == ConnectivityState.CONNECTED;
        }

        public void setConnected(boolean connected) {
            // setConnected(false) always gives DISCONNECTED, never CONNECTING or SUSPENDED; only
            // setState stores those two.
            state = connected ? ConnectivityState.CONNECTED : ConnectivityState.DISCONNECTED;
        }

        public void setState(ConnectivityState newState) {
            state = newState;
        }

        public ConnectivityState getState() {
            return state;
        }
    }
}
