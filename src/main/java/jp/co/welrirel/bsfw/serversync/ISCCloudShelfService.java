/*
 * Declares the calls that sync the cloud shelf and manage its download queue, plus the Binder base
 * class a service extends to serve them. Stub's constructor registers the object under DESCRIPTOR.
 * asInterface gets that same object back from a binder, returning it only when it is local and
 * never building a proxy. Most queue calls take an int cookie as their first argument.
 */
package jp.co.welrirel.bsfw.serversync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Cloud shelf sync and download service of SCService (bind action: this interface's name).
 * The service and its callers run in one process, so a bound binder is the service itself
 * (asInterface hands back the local object).
 */
public interface ISCCloudShelfService extends IInterface {
    /**
     * Must match the string that Stub registers and that asInterface looks up. Changing it in one
     * place breaks the lookup for every caller.
     */
    String DESCRIPTOR = "jp.co.welrirel.bsfw.serversync.ISCCloudShelfService";

    boolean addDownloadList(int format, String alt, String category, String contentsId, String ticketUrl, String contentUrl, String checksum, String thumbUrl, String bookInfoUrl, String network, String ackUrl, String fontId, String fontUrl) throws RemoteException;
    /**
     * Takes the arguments of addDownloadList with a function flag and a status added. The first
     * argument here is a format, where the ISCDownloadService version takes a cookie.
     */
    boolean addDownloadListWithFuncFlag(int format, String alt, String category, String contentsId, String ticketUrl, String contentUrl, String checksum, String thumbUrl, String bookInfoUrl, String network, String ackUrl, String fontId, String fontUrl, int funcFlag, int status) throws RemoteException;
    void cancel(int cookie, int id) throws RemoteException;
    void cancelAll(int cookie) throws RemoteException;
    int checkRestorationDB() throws RemoteException;
    void delete(int cookie, int id) throws RemoteException;
    void deleteAll(int cookie) throws RemoteException;
    int getCookie() throws RemoteException;
    int getDlProgress(int cookie) throws RemoteException;
    int getProgress(int cookie, int id) throws RemoteException;
    void registerCallback(int cookie, DownloadCallback cb) throws RemoteException;
    void restart(int cookie, int id) throws RemoteException;
    void restartAll(int cookie) throws RemoteException;
    int restorationDB() throws RemoteException;
    boolean startDownload(int cookie) throws RemoteException;
    void startSync(int type, boolean forced) throws RemoteException;
    void stopSyncServer() throws RemoteException;
    void unregisterCallback(DownloadCallback callback) throws RemoteException;
    void updateContentsInfo(String key) throws RemoteException;
    void waitDlThumnaile() throws RemoteException;

    /** Base class of the service that implements this interface. */
    abstract class Stub extends Binder implements ISCCloudShelfService {
        public Stub() {
            // Registering under the descriptor is what lets queryLocalInterface find this object
            // later. Without it, asInterface returns null.
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder that SCService handed out, or null. */
        public static ISCCloudShelfService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Only a binder in the same process answers this query with an object. A binder from
            // another process gives null, and there is no proxy fallback.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local interface of another type is refused, not cast, so it also gives null.
            return iin instanceof ISCCloudShelfService ? (ISCCloudShelfService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so handing out this object hands out the binder too.
            return this;
        }
    }
}
