/*
 * Abstract Binder base that implements ResultInterface, leaving sendResult to subclasses. Its
 * onTransact returns false for every transaction code, which the Binder framework treats as an
 * unhandled transaction. Both asBinder and the static asInterface return null for any input.
 */
package app.transport;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

public abstract class ResultStub extends Binder implements ResultInterface {

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        return false;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    public static ResultInterface asInterface(IBinder binder) {
        return null;
    }
}
