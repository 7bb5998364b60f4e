/*
 * Abstract Binder base that implements StatusCallback and leaves all five notification methods to
 * subclasses. Its onTransact returns false for every code, so Binder reports each incoming
 * transaction as unhandled. Both asBinder and the static asInterface(IBinder) return null.
 */
package app.transport;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

public abstract class StatusCallbackStub extends Binder implements StatusCallback {

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        return false;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    public static StatusCallback asInterface(IBinder binder) {
        return null;
    }
}
