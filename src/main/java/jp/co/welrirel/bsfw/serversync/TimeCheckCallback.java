/*
 * Declares the time-check calls with the same one-process Binder base as the service interfaces.
 * Stub registers itself under DESCRIPTOR, and asInterface gives back that object from a binder in
 * the same process, or null otherwise.
 */
package jp.co.welrirel.bsfw.serversync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Server time checks of SCCheckTimeService.
 * The service and its callers run in one process, so a bound binder is the service itself
 * (asInterface hands back the local object).
 */
public interface TimeCheckCallback extends IInterface {
    /**
     * Stub's constructor and asInterface must both use this exact string for the lookup to
     * succeed.
     */
    String DESCRIPTOR = "jp.co.welrirel.bsfw.serversync.TimeCheckCallback";

    int verifyTime() throws RemoteException;
    int checkTime() throws RemoteException;
    int truncateToSecond(int inTime) throws RemoteException;

    /** Base class of the service that implements this interface. */
    abstract class Stub extends Binder implements TimeCheckCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder that SCService handed out, or null. */
        public static TimeCheckCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from another process has no local interface, so the caller gets null.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof TimeCheckCallback ? (TimeCheckCallback) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
