/*
 * Binder-style interface that requests a firmware check with an install-time update flag, and adds
 * or removes f callbacks.
 */
package jp.co.welrirel.bsfw.serversync;

import android.os.IInterface;
import android.os.RemoteException;

public interface ISCCheckFirmwareService extends IInterface {
    void checkFirmware(boolean isUpdate_at_installing) throws RemoteException;

    void registerCallback(f cb) throws RemoteException;

    void unregisterCallback(f cb) throws RemoteException;
}
