/*
 * Abstract Binder base that implements TransportService and leaves every service operation to
 * subclasses. Its onTransact returns false for every code, which Binder takes to mean the
 * transaction was not handled. Both asBinder and the static asInterface(IBinder) return null, so
 * no proxy or local instance comes back from them.
 */
package app.transport;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

public abstract class TransportServiceStub extends Binder implements TransportService {

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        return false;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    public static TransportService asInterface(IBinder binder) {
        return null;
    }
}
