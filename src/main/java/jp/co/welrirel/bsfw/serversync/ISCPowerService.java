/*
 * Declares Wi-Fi and 3G on/off calls, each returning an int result, with a Binder base that works
 * only within one process. The real base here is PowerServiceStub and Stub is the empty alias, the
 * reverse of the other service interfaces.
 */
package jp.co.welrirel.bsfw.serversync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Wireless power switches of SCService (bind action: this interface's name).
 * The service and its callers run in one process, so a bound binder is the service itself
 * (asInterface hands back the local object).
 */
public interface ISCPowerService extends IInterface {
    String DESCRIPTOR = "jp.co.welrirel.bsfw.serversync.ISCPowerService";

    int setWifiPower(boolean onOff) throws RemoteException;
    int set3GData(boolean onOff) throws RemoteException;
    int set3GPower(boolean onOff) throws RemoteException;

    /** Base class of the service that implements this interface. */
    abstract class PowerServiceStub extends Binder implements ISCPowerService {
        public PowerServiceStub() {
            // Ties the object to DESCRIPTOR so that asInterface can find it.
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder that SCService handed out, or null. */
        public static ISCPowerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Gives null for a binder in another process, because no proxy is built.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ISCPowerService ? (ISCPowerService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The same base class under the name that some callers use. */
    abstract class Stub extends PowerServiceStub {
    }
}
