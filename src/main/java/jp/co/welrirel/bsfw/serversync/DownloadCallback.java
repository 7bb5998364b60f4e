/*
 * Declares a callback interface in which every method has a default body, so a receiver overrides
 * only the events it handles. Seventeen of these events, from onBytesProgress to onItemCount,
 * cross processes. The proxy sends each one as a one-way transaction, and CloudShelfCallbackStub
 * reads the arguments back in the same order and calls the receiver's method. The other methods
 * work only in-process, and some pass their event on to a method with another name.
 * DownloadCallbackDefault leaves the seventeen transported events empty.
 */
package jp.co.welrirel.bsfw.serversync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * ダウンロードコールバック
 */
public interface DownloadCallback extends IInterface {
    /**
     * The proxy writes this token before every event and the stub checks it; queryLocalInterface
     * also looks it up, so both processes must use the same string.
     */
    String DESCRIPTOR = "jp.co.welrirel.bsfw.serversync.ISCDownloadCallback";

    /**
     * An empty default means an event the receiver does not override is dropped without notice,
     * whether it is called locally or arrives through the stub.
     */
    default void onBytesProgress(int bytes, int total) throws RemoteException {
    }

    /**
     * This is transaction 11. It is distinct from the two-argument onStatusChanged below, which is
     * never sent over the binder.
     */
    default void onStatusChanged(int newStatus) throws RemoteException {
    }

    default void onPageCount(int pages) throws RemoteException {
    }

    default void onPageProgress(int page, int bytes) throws RemoteException {
    }

    /**
     * The synced flag is sent as an int, 1 or 0, and the stub turns any nonzero value back into
     * true.
     */
    default void onFileResult(String fileId, boolean synced, int resultId) throws RemoteException {
    }

    default void onWarning(int warningId) throws RemoteException {
    }

    default void onTotalCount(int total) throws RemoteException {
    }

    /**
     * Transaction 1, the first of the seventeen events the proxy sends.
     */
    default void onStarted(int numberFileInGroup) throws RemoteException {
    }

    default void onCompleted() throws RemoteException {
    }

    default void onProgress(int index, int fileSizeKB) throws RemoteException {
    }

    default void onRetry(int num) throws RemoteException {
    }

    default void onCancelled() throws RemoteException {
    }

    default void onItemProgress(int kbytesLoaded, int fileSizeKB) throws RemoteException {
    }

    default void onError(int errorId) throws RemoteException {
    }

    default void onFileCompleted(String fileName) throws RemoteException {
    }

    default void onFileStarted(String fileName) throws RemoteException {
    }

    default void onItemCount(int itemCount) throws RemoteException {
    }


    // The events that DownloadCallbackList sends. Each is a no-op unless the receiver implements
    // it; where the receivers know the event under another name, it is handed on to that name.

    default void onDownloadStatus(int status) throws RemoteException {
        // The forwarding is a plain default call, so a receiver that overrides onDownloadStatus
        // itself never reaches onAllStatusChanged unless it calls it.
        onAllStatusChanged(status);
    }

    /**
     * Unlike its neighbours, this event is not passed on, so it stays a no-op unless it is
     * overridden.
     */
    default void onDownloadError(int downloadId) throws RemoteException {
    }

    default void onItemAdded(int downloadId) throws RemoteException {
        onItemAdd(downloadId);
    }

    default void onDownloadProgress(int downloadId, int progress) throws RemoteException {
        onProgressChanged(downloadId, progress);
    }

    default void onDownloadSize(int downloadId, int totalBytes) throws RemoteException {
    }

    default void onContentsInfoUpdateCompleted(String contentsId, boolean successFlag, int retCode)
            throws RemoteException {
        // Only the parameter names change: successFlag arrives as check and retCode as status, in
        // the same order.
        onCloudShelfDownloadStatus(contentsId, successFlag, retCode);
    }

    default void onItemStarted(int downloadId) throws RemoteException {
    }

    default void onLaunchLoginUrl(String loginUrl) throws RemoteException {
        // The URL string is passed on unchanged, including a null.
        launchLoginUrl(loginUrl);
    }

    default void onStatusChanged(int downloadId, int status) throws RemoteException {
        // This overloads the one-argument onStatusChanged. Java chooses by argument count, so a
        // call with two ints reaches onCloudShelfStatusChanged and is never sent through the
        // proxy.
        onCloudShelfStatusChanged(downloadId, status);
    }

    default void onChanged(int downloadId, int kind) throws RemoteException {
        // The kind argument arrives at onDetailChanged as detail.
        onDetailChanged(downloadId, kind);
    }

    // The events under the names that the receivers implement.

    default void onAllStatusChanged(int status) throws RemoteException {
    }

    /**
     * The receiver-side names have no transaction code and no proxy override. They run only when
     * called in-process, either directly or through the forwarding defaults above.
     */
    default void onItemAdd(int downloadId) throws RemoteException {
    }

    default void onProgressChanged(int downloadId, int progress) throws RemoteException {
    }

    default void onCloudShelfDownloadStatus(String contentsId, boolean check, int status) throws RemoteException {
    }

    default void launchLoginUrl(String loginUrl) throws RemoteException {
    }

    default void onCloudShelfStatusChanged(int downloadId, int status) throws RemoteException {
    }

    default void onDetailChanged(int downloadId, int detail) throws RemoteException {
    }

    default void onCloudShelfThumbnailChanged(int downloadId) throws RemoteException {
    }

    default void onReceivedError(int errorCode) throws RemoteException {
    }

    default void onSampleDownloadCanceled() throws RemoteException {
    }

    default void onSampleDownloadError(int errorCode) throws RemoteException {
    }

    default void onSampleDownloadFinished(String destFile) throws RemoteException {
    }

    default void onSampleDownloadStarted() throws RemoteException {
    }

    default void onItemUpdated(int downloadId) throws RemoteException {
    }

    default void onItemRemoved(int downloadId) throws RemoteException {
    }

    default void onCloudShelfProgressChanged(int downloadId) throws RemoteException {
    }

    /**
     * Like the rest of this group, this method carries no data across processes; a receiver sees
     * it only through a direct call.
     */
    default void onMetaDataReceived(String contentsId, boolean isSoftware, int downloadId) throws RemoteException {
    }

    default void onSpeedChanged(int downloadId, int speed) throws RemoteException {
    }

    default void onItemCompleted(int downloadId) throws RemoteException {
    }

    default void onCloudShelfItemAdded(int downloadId) throws RemoteException {
    }

    default void onContentsRemoved(String contentsId) throws RemoteException {
    }

    default void onContentsAdded(String contentsId) throws RemoteException {
    }

    default void onItemCanceled(int downloadId) throws RemoteException {
    }

    default void onItemElementChanged(int downloadId, int element) throws RemoteException {
    }

    default void onAllCanceled() throws RemoteException {
    }

    default void onCloudShelfAllStatusChanged(int count) throws RemoteException {
    }

    default void onItemCountChanged(int downloadId, int count) throws RemoteException {
    }

    default void onCloudShelfSingleProgressChanged(int progress, int status) throws RemoteException {
    }

    default void onAllCompleted() throws RemoteException {
    }

    default void onMaxDisplayCountChanged(int maxDisplayCount) throws RemoteException {
    }

    default void onShelfSyncFinished(String shelfKey, boolean isSuccess, int syncTime) throws RemoteException {
    }

    default void onRecordCountChanged(int maxDisplayCount, int recordCount) throws RemoteException {
    }

    default void onCloudShelfOrderChanged(int isChanged) throws RemoteException {
    }

    default void onShelvesDeleted(int deletedCount, int currentCount) throws RemoteException {
    }

    default void onShelvesAdded(int addCount, int currentCount) throws RemoteException {
    }

    default void onGroupsAdded(int addCount) throws RemoteException {
    }

    default void onGroupsDeleted(int deletedCount, int currentCount) throws RemoteException {
    }

    default void onShelfOrderChanged(int seq) throws RemoteException {
    }

    default void onGroupNameUpdated(int seq) throws RemoteException {
    }

    default void onGroupCountChanged(int groupCount) throws RemoteException {
    }

    /**
     * The receiving side of the seventeen transported events. It decodes each incoming transaction
     * and calls the matching method on itself, which a subclass overrides.
     */
    abstract class CloudShelfCallbackStub extends Binder implements DownloadCallback {

        /**
         * Codes 1 to 17 are shared with the proxy. If only one side is renumbered, the stub calls
         * the wrong method or hands the code to super.onTransact.
         */
        static final int TRANSACTION_onStarted = 1;
        static final int TRANSACTION_onFileStarted = 2;
        static final int TRANSACTION_onFileCompleted = 3;
        static final int TRANSACTION_onCompleted = 4;
        static final int TRANSACTION_onCancelled = 5;
        static final int TRANSACTION_onError = 6;
        static final int TRANSACTION_onProgress = 7;
        static final int TRANSACTION_onTotalCount = 8;
        static final int TRANSACTION_onItemProgress = 9;
        static final int TRANSACTION_onItemCount = 10;
        static final int TRANSACTION_onStatusChanged = 11;
        static final int TRANSACTION_onPageProgress = 12;
        static final int TRANSACTION_onPageCount = 13;
        static final int TRANSACTION_onRetry = 14;
        static final int TRANSACTION_onBytesProgress = 15;
        static final int TRANSACTION_onWarning = 16;
        static final int TRANSACTION_onFileResult = 17;

        public static DownloadCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from this process yields the receiver itself, so its callbacks run as
            // direct calls with no parceling; otherwise a proxy is built.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof DownloadCallback) {
                return (DownloadCallback) iin;
            }
            return new DownloadCallbackProxy(obj);
        }

        public CloudShelfCallbackStub() {
            // Registers this object under DESCRIPTOR so that asInterface can find it locally.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // INTERFACE_TRANSACTION falls outside the call range and skips the check; an event
            // whose token differs throws SecurityException before its handler runs.
            if (code >= IBinder.FIRST_CALL_TRANSACTION
                    && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStarted:
                    // None of the event cases writes to reply, because the proxy sends them
                    // one-way with a null reply parcel and does not wait for a result.
                    onStarted(data.readInt());
                    return true;
                case TRANSACTION_onFileStarted:
                    onFileStarted(data.readString());
                    return true;
                case TRANSACTION_onFileCompleted:
                    onFileCompleted(data.readString());
                    return true;
                case TRANSACTION_onCompleted:
                    onCompleted();
                    return true;
                case TRANSACTION_onCancelled:
                    onCancelled();
                    return true;
                case TRANSACTION_onError:
                    onError(data.readInt());
                    return true;
                case TRANSACTION_onProgress:
                    // Arguments are evaluated left to right, so the first readInt gives the index
                    // and the second the size, matching the order the proxy wrote them.
                    onProgress(data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_onTotalCount:
                    onTotalCount(data.readInt());
                    return true;
                case TRANSACTION_onItemProgress:
                    onItemProgress(data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_onItemCount:
                    onItemCount(data.readInt());
                    return true;
                case TRANSACTION_onStatusChanged:
                    onStatusChanged(data.readInt());
                    return true;
                case TRANSACTION_onPageProgress:
                    onPageProgress(data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_onPageCount:
                    onPageCount(data.readInt());
                    return true;
                case TRANSACTION_onRetry:
                    onRetry(data.readInt());
                    return true;
                case TRANSACTION_onBytesProgress:
                    onBytesProgress(data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_onWarning:
                    onWarning(data.readInt());
                    return true;
                case TRANSACTION_onFileResult:
                    // The values are read as a string, then the flag as an int where nonzero means
                    // true, then the result id. This is the order the proxy's onFileResult writes
                    // them.
                    onFileResult(data.readString(), data.readInt() != 0, data.readInt());
                    return true;
            }
            // Codes outside 1 to 17, other than INTERFACE_TRANSACTION, go to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The sending side. It wraps a binder from another process and turns each of the seventeen
         * events into a one-way transaction. The interface's other methods keep their defaults
         * here, so calling them sends nothing.
         */
        private static class DownloadCallbackProxy implements DownloadCallback {
            private IBinder remote;

            DownloadCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Returns the same token that the stub checks.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onStarted(int count) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(count);
                    // With FLAG_ONEWAY, transact does not wait for the receiver to run the
                    // callback, and the reply argument is null.
                    remote.transact(TRANSACTION_onStarted, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled parcel is returned even when transact
                    // throws RemoteException.
                    data.recycle();
                }
            }

            @Override
            public void onFileStarted(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    remote.transact(TRANSACTION_onFileStarted, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onFileCompleted(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    remote.transact(TRANSACTION_onFileCompleted, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onCompleted() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onCompleted, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Events without arguments still carry the token, because the stub checks it
                    // on every code in the call range.
                    data.recycle();
                }
            }

            @Override
            public void onCancelled() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onCancelled, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onError(int errorId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorId);
                    remote.transact(TRANSACTION_onError, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onProgress(int i, int size) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The index goes first and the size second, which is the order the stub reads
                    // them back.
                    data.writeInt(i);
                    data.writeInt(size);
                    remote.transact(TRANSACTION_onProgress, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onTotalCount(int count) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(count);
                    remote.transact(TRANSACTION_onTotalCount, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onItemProgress(int i, int size) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(i);
                    data.writeInt(size);
                    remote.transact(TRANSACTION_onItemProgress, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onItemCount(int count) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(count);
                    remote.transact(TRANSACTION_onItemCount, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onStatusChanged(int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    remote.transact(TRANSACTION_onStatusChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onPageProgress(int i, int count) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(i);
                    data.writeInt(count);
                    remote.transact(TRANSACTION_onPageProgress, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onPageCount(int count) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(count);
                    remote.transact(TRANSACTION_onPageCount, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onRetry(int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(i);
                    // A single int follows the token, which is what the stub's onRetry case reads.
                    remote.transact(TRANSACTION_onRetry, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onBytesProgress(int i, int size) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(i);
                    data.writeInt(size);
                    remote.transact(TRANSACTION_onBytesProgress, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onWarning(int warning) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(warning);
                    remote.transact(TRANSACTION_onWarning, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onFileResult(String id, boolean synced, int resultId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    // The boolean is sent as an int, because the stub reads an int and compares it
                    // with 0.
                    data.writeInt(synced ? 1 : 0);
                    // The result id goes last, after the id string and the flag, so the three
                    // fields line up with the stub's reads.
                    data.writeInt(resultId);
                    remote.transact(TRANSACTION_onFileResult, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * Overrides only the seventeen transported events, each with an empty body, and returns null
     * from asBinder, so it has no binder to hand to another process. The remaining methods keep
     * the interface defaults, including those that pass their event on.
     */
    class DownloadCallbackDefault implements DownloadCallback {
        @Override
        public void onBytesProgress(int bytes, int total) throws RemoteException {}

        @Override
        public void onStatusChanged(int newStatus) throws RemoteException {}

        @Override
        public void onPageCount(int pages) throws RemoteException {}

        @Override
        public void onPageProgress(int page, int bytes) throws RemoteException {}

        @Override
        public void onFileResult(String fileId, boolean synced, int resultId)
                throws RemoteException {}

        @Override
        public void onWarning(int warningId) throws RemoteException {}

        @Override
        public void onTotalCount(int total) throws RemoteException {}

        @Override
        public void onStarted(int numberFileInGroup) throws RemoteException {}

        @Override
        public void onCompleted() throws RemoteException {}

        @Override
        public void onProgress(int index, int fileSizeKB) throws RemoteException {}

        @Override
        public void onRetry(int num) throws RemoteException {}

        @Override
        public void onCancelled() throws RemoteException {}

        @Override
        public void onItemProgress(int kbytesLoaded, int fileSizeKB) throws RemoteException {}

        @Override
        public void onError(int errorId) throws RemoteException {}

        @Override
        public void onFileCompleted(String fileName) throws RemoteException {}

        @Override
        public void onFileStarted(String fileName) throws RemoteException {}

        @Override
        public void onItemCount(int itemCount) throws RemoteException {}

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
