/*
 * Declares the download-queue calls, sample downloads included, and the Binder base class a
 * service extends to implement them. Stub registers itself under DESCRIPTOR when it is built.
 * asInterface recovers that same object from a binder in the same process and never builds a
 * proxy. ISCDownloadServiceStub adds nothing, so extending it is the same as extending Stub.
 */
package jp.co.welrirel.bsfw.serversync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Download queue service of SCService (bind action: this interface's name).
 * The service and its callers run in one process, so a bound binder is the service itself
 * (asInterface hands back the local object).
 */
public interface ISCDownloadService extends IInterface {
    /**
     * asInterface compares this exact string, so it has to agree with what the service registers.
     */
    String DESCRIPTOR = "jp.co.welrirel.bsfw.serversync.ISCDownloadService";

    boolean addDownloadList(int cookie, String alt, String category, String contentsId, String ticketUrl, String contentsUrl, String checksum, String thumbnailUrl, String bookinfoUrl, String network, String ackUrl, String fontId, String fontUrl) throws RemoteException;
    /**
     * Unlike the cloud shelf version, the first argument is a cookie and there is no trailing
     * status.
     */
    boolean addDownloadListWithFuncFlag(int cookie, String alt, String category, String contentsId, String ticketUrl, String contentsUrl, String checksum, String thumbnailUrl, String bookinfoUrl, String network, String ackUrl, String fontId, String fontUrl, int funcFlag) throws RemoteException;
    void cancel(int cookie, int downloadId) throws RemoteException;
    void cancelAll(int cookie) throws RemoteException;
    void cancelSampleDownload(int cookie) throws RemoteException;
    void delete(int cookie, int downloadId) throws RemoteException;
    void deleteAll(int cookie) throws RemoteException;
    void downloadSampleContent(int sampleId, String url, String network) throws RemoteException;
    int getCookie() throws RemoteException;
    int getProgress(int cookie, int downloadId) throws RemoteException;
    void registerCallback(int cookie, DownloadCallback cb) throws RemoteException;
    void restart(int cookie, int downloadId) throws RemoteException;
    void restartAll(int cookie) throws RemoteException;
    boolean startDownload(int cookie) throws RemoteException;
    void unregisterCallback(DownloadCallback cb) throws RemoteException;

    /** Base class of the service that implements this interface. */
    abstract class Stub extends Binder implements ISCDownloadService {
        public Stub() {
            // Without this attach, queryLocalInterface would return null and every caller would
            // get null from asInterface.
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder that SCService handed out, or null. */
        public static ISCDownloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from another process answers null here, so callers outside the process get
            // null, not a working interface.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ISCDownloadService ? (ISCDownloadService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            // Returns the stub itself, since the stub is the Binder.
            return this;
        }
    }

    /** The same base class under the name that some callers use. */
    abstract class ISCDownloadServiceStub extends Stub {
    }
}
