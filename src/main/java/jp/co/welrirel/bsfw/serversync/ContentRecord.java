/*
 * Defines a Binder interface for cookie operations and the pieces needed to call it across
 * processes. The operations are reading, setting, removing and flushing cookies, plus two yes/no
 * queries. CookieManagerStub decodes each incoming transaction, calls the implementing subclass
 * and writes any result back. Its private proxy encodes the same calls for a remote binder and
 * waits for the reply. asInterface picks either the local object or a proxy, and
 * CookieManagerDefault answers every call with nothing, null or false.
 */
package jp.co.welrirel.bsfw.serversync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ContentRecord extends IInterface {
    /**
     * The stub checks this token and queryLocalInterface looks it up. It differs from the Java
     * type's name, so both processes must use this exact string or every call fails the check.
     */
    String DESCRIPTOR = "jp.co.welrirel.bsfw.serversync.ICookieManager";

    void removeAllCookies() throws RemoteException;

    String getCookie(String uri) throws RemoteException;

    void setCookie(String uri, String sCookie) throws RemoteException;

    void removeSessionCookies() throws RemoteException;

    void flushCookies() throws RemoteException;

    boolean acceptCookies() throws RemoteException;

    boolean hasCookies() throws RemoteException;

    abstract class CookieManagerStub extends Binder implements ContentRecord {
        /**
         * The codes do not follow the declaration order: hasCookies is 1 and setCookie is 7. The
         * proxy and stub must keep the same mapping, and all seven lie in the call range, so each
         * is token-checked.
         */
        static final int TRANSACTION_removeAllCookies = 4;
        static final int TRANSACTION_getCookie = 2;
        static final int TRANSACTION_setCookie = 7;
        static final int TRANSACTION_removeSessionCookies = 5;
        static final int TRANSACTION_flushCookies = 6;
        static final int TRANSACTION_acceptCookies = 3;
        static final int TRANSACTION_hasCookies = 1;

        /**
         * Cast an IBinder object into an jp.co.welrirel.bsfw.serversync.ICookieManager interface,
         * generating a proxy if needed.
         */
        public static ContentRecord asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from this process returns the object itself, so in-process calls skip
            // parceling; otherwise the calls go through a proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ContentRecord) {
                return (ContentRecord) iin;
            }
            return new CookieManagerProxy(obj);
        }

        public CookieManagerStub() {
            // Registers this object under DESCRIPTOR so that asInterface finds it locally.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // INTERFACE_TRANSACTION is below FIRST_CALL_TRANSACTION, so it skips the token check;
            // any method call whose token differs throws SecurityException here.
            if (code >= IBinder.FIRST_CALL_TRANSACTION
                    && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_hasCookies:
                    // Booleans travel as int 1 or 0, and the proxy reads any nonzero value as
                    // true.
                    boolean bool = hasCookies();
                    reply.writeNoException();
                    reply.writeInt(bool ? 1 : 0);
                    return true;
                case TRANSACTION_getCookie:
                    // The uri and the returned cookie may both be null, since Parcel strings carry
                    // null.
                    String result = getCookie(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case TRANSACTION_acceptCookies:
                    bool = acceptCookies();
                    reply.writeNoException();
                    reply.writeInt(bool ? 1 : 0);
                    return true;
                case TRANSACTION_removeAllCookies:
                    // Void calls still write the no-exception header, because the proxy calls
                    // readException on every reply.
                    removeAllCookies();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_removeSessionCookies:
                    removeSessionCookies();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_flushCookies:
                    flushCookies();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setCookie:
                    // Java evaluates arguments left to right, so the first string read is the uri
                    // and the second is the cookie, matching the proxy's write order.
                    setCookie(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
            }
            // Unmatched codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The sending side. Each call writes the token and its arguments, transacts synchronously
         * with flags 0, and reads the exception header before any result.
         */
        private static class CookieManagerProxy implements ContentRecord {
            private IBinder remote;

            CookieManagerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void removeAllCookies() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_removeAllCookies, data, reply, 0);
                    // readException throws when the reply carries an exception in place of the
                    // no-exception header; for a void call this header is the whole reply.
                    reply.readException();
                } finally {
                    // Recycled in finally so that pooled parcels return even when the call throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getCookie(String uri) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uri);
                    remote.transact(TRANSACTION_getCookie, data, reply, 0);
                    reply.readException();
                    // Read only after readException, because the value follows the header in the
                    // reply.
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void setCookie(String uri, String sCookie) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uri);
                    // The cookie follows the uri, which is the order the stub reads them in.
                    data.writeString(sCookie);
                    remote.transact(TRANSACTION_setCookie, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeSessionCookies() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_removeSessionCookies, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void flushCookies() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_flushCookies, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean acceptCookies() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_acceptCookies, data, reply, 0);
                    reply.readException();
                    // The int is turned back into a boolean: 0 is false and any other value is
                    // true.
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean hasCookies() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_hasCookies, data, reply, 0);
                    reply.readException();
                    // The same decoding as acceptCookies, because the stub writes this answer as 1
                    // or 0.
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }

    /**
     * A fallback with no binder: the void calls do nothing, getCookie returns null and both
     * queries return false.
     */
    class CookieManagerDefault implements ContentRecord {
        @Override
        public void removeAllCookies() throws RemoteException {
        }

        @Override
        public String getCookie(String uri) throws RemoteException {
            return null;
        }

        @Override
        public void setCookie(String uri, String sCookie) throws RemoteException {
        }

        @Override
        public void removeSessionCookies() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void flushCookies() throws RemoteException {
        }

        @Override
        public boolean acceptCookies() throws RemoteException {
            return false;
        }

        @Override
        public boolean hasCookies() throws RemoteException {
            return false;
        }
    }
}
