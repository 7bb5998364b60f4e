/*
 * Defines a Binder interface with three integer queries, along with the pieces needed to call it
 * across processes. TimeCheckCallback is the receiving stub: it decodes each incoming transaction,
 * calls the implementing subclass and writes the result. Its private proxy encodes the same calls
 * for a remote binder and blocks until the reply arrives. Callers get an instance through
 * asInterface, which returns the local object or a proxy. CheckTimeServiceDefault answers 0 to
 * every query.
 */
package jp.co.welrirel.bsfw.serversync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CheckTimeService extends IInterface {
    /**
     * The stub checks this token on each call and queryLocalInterface looks it up, so both sides
     * must use exactly this string.
     */
    String DESCRIPTOR = "jp.co.welrirel.bsfw.serversync.ISCCheckTimeService";

    int getCheckTime() throws RemoteException;

    int getCheckCount() throws RemoteException;

    int getDelay(int index) throws RemoteException;

    abstract class TimeCheckCallback extends Binder implements CheckTimeService {

        /**
         * The codes are shared with the proxy. They start at 1, which is
         * IBinder.FIRST_CALL_TRANSACTION, so each one falls inside the range that onTransact
         * token-checks.
         */
        static final int TRANSACTION_getCheckTime = 1;
        static final int TRANSACTION_getCheckCount = 2;
        static final int TRANSACTION_getDelay = 3;

        public static CheckTimeService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder that lives in this process yields the object itself, so local callers skip
            // parceling; a binder from another process is wrapped in a proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof CheckTimeService) {
                return (CheckTimeService) iin;
            }
            return new CheckTimeServiceProxy(obj);
        }

        public TimeCheckCallback() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can find it.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // INTERFACE_TRANSACTION lies outside this range, so descriptor queries are answered
            // without a token check; a call inside the range with a different token throws
            // SecurityException before any method runs.
            if (code >= IBinder.FIRST_CALL_TRANSACTION
                    && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getCheckTime:
                    int result = getCheckTime();
                    // The no-exception header must come before the value, because the proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case TRANSACTION_getCheckCount: 
                    result = getCheckCount();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case TRANSACTION_getDelay:
                    // The index is read from the parcel where the proxy wrote it, right after the
                    // token.
                    result = getDelay(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
            }
            // Codes other than these go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class CheckTimeServiceProxy implements CheckTimeService {
            private IBinder remote;

            CheckTimeServiceProxy(IBinder remote) {
                this.remote = remote;
            }
            
            @Override
            public int getCheckTime() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous, so transact returns only after the stub
                    // has filled reply.
                    remote.transact(TRANSACTION_getCheckTime, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int getCheckCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getCheckCount, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getDelay(int index) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(index);
                    // The index is written after the token, which is the order the stub reads it
                    // in.
                    remote.transact(TRANSACTION_getDelay, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }

    /**
     * A fallback with no binder: asBinder returns null and every query returns 0.
     */
    class CheckTimeServiceDefault implements CheckTimeService {
        @Override
        public int getCheckTime() throws RemoteException {
            return 0;
        }

        @Override
        public int getCheckCount() throws RemoteException {
            return 0;
        }

        @Override
        public int getDelay(int index) throws RemoteException {
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
