/*
 * Declares the account calls (activation, login, user id and callback registration) along with a
 * Binder base that works only within one process. Stub registers itself under DESCRIPTOR.
 * asInterface returns that object when the binder is local and of this type, and null otherwise.
 * LoginServiceStub is an empty subclass of Stub.
 */
package jp.co.welrirel.bsfw.serversync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Login and activation service of SCService (bind action: this interface's name).
 * The service and its callers run in one process, so a bound binder is the service itself
 * (asInterface hands back the local object).
 */
public interface ISCLoginService extends IInterface {
    /**
     * Used both to register the stub and to look it up, so the two must never differ.
     */
    String DESCRIPTOR = "jp.co.welrirel.bsfw.serversync.ISCLoginService";

    void activate(int passCode, String passWd, String mailPassWd) throws RemoteException;
    int getCookie() throws RemoteException;
    void getMailAdress() throws RemoteException;
    String getUserId() throws RemoteException;
    void passwordLogin(int cookie) throws RemoteException;
    void reLogin(int cookie, String userId) throws RemoteException;
    void registerCallback(int cookie, ISCLoginCallback func) throws RemoteException;
    boolean setUserAccount(int cookie, String userId, String password) throws RemoteException;
    void unregisterCallback(ISCLoginCallback func) throws RemoteException;

    /** Base class of the service that implements this interface. */
    abstract class Stub extends Binder implements ISCLoginService {
        public Stub() {
            // asInterface later finds the object through this registration, and without it every
            // lookup fails.
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder that SCService handed out, or null. */
        public static ISCLoginService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder in another process gives null, as there is no proxy class to fall back on.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ISCLoginService ? (ISCLoginService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            // The object serves as its own binder.
            return this;
        }
    }

    /** The same base class under the name that some callers use. */
    abstract class LoginServiceStub extends Stub {
    }
}
