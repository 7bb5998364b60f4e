/*
 * Gives client code one object for a remote cloud-shelf service and the provider table behind it.
 * bindToService binds, and serviceConnection stores the proxy, fetches a cookie, registers the
 * callback stub and then sends onStart2 to the ServerSyncListener. After that, most operations
 * forward to the proxy with that cookie and report failures through notifyError instead of
 * throwing. The lookup methods query the provider's "cloudShelf" URI through the ContentResolver
 * and do not need the binding. Sync requests go out as service start intents, and the static
 * helpers read state kept by CloudShelfSyncService. The expected order is setListener,
 * bindToService, the operations, then disconnect.
 */
package jp.co.welrirel.bsfw.serversync.apis;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import jp.co.welrirel.bsfw.serversync.DownloadCallback;
import jp.co.welrirel.bsfw.serversync.ISCCloudShelfService;
import jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.serversync.service.CloudShelfSyncService;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.exapps.downloadmanagerapp.book.ContentsDownloadController;

public class CloudShelfApi {

    /**
     * Sync type strings carried in the "cloudsync" extra of the intent built by sendStartIntent.
     * requestSync chooses among DESK, AUTO and BACK, and nothing in this class sends
     * SYNC_TYPE_ALL.
     */
    public static final String SYNC_TYPE_DESK = "SYNC_TYPE_DESK";
    public static final String SYNC_TYPE_AUTO = "SYNC_TYPE_AUTO";
    public static final String SYNC_TYPE_BACK = "SYNC_TYPE_BACK";
    public static final String SYNC_TYPE_ALL = "SYNC_TYPE_ALL";

	private static final String LOG_TAG = "SCCloudShelfApi";

	private Context context = null;
	private ServerSyncListener listener = null;
	private ContentResolver resolver = null;
	/**
	 * Cookie the service hands out on connection and expects in most remote calls. It stays 0
	 * until onServiceConnected has fetched it.
	 */
	private int cookie;

	/**
	 * Remote proxy, null until the first connection. Each forwarding method checks it, reports
	 * 70036 and returns when it is null. onServiceDisconnected does not clear it, so after a
	 * disconnect only the connected flag changes.
	 */
	private ISCCloudShelfService service = null;
	private CloudShelfStatusListener statusListener = null;

	/**
	 * Set true at the very start of onServiceConnected, before the proxy, cookie and callback
	 * steps, so it can be true even when those steps fail. setListener reads it to decide whether
	 * to fire onStart2 at once.
	 */
	private boolean connected = false;
	/**
	 * Stub the service calls back into. Most notifications are ignored or only logged; just the
	 * thumbnail change and download status events reach a listener.
	 */
	private DownloadCallback callback = new DownloadCallback.CloudShelfCallbackStub() {
		@Override
		public void onItemAdded(int id) throws RemoteException {
		}

		@Override
		public void onCloudShelfProgressChanged(int id) throws RemoteException {
			ErrorLogger.v(LOG_TAG, "onCloudShelfProgressChanged");
		}

		@Override
		public void onItemCompleted(int id) throws RemoteException {
		}

		@Override
		public void onCloudShelfItemAdded(int id) throws RemoteException {
            ErrorLogger.v(LOG_TAG, "onCloudShelfItemAdded");
		}

		@Override
		public void onContentsRemoved(String contentsId) throws RemoteException {
		}

		@Override
        public void onCloudShelfStatusChanged(int id, int status) throws RemoteException {
            ErrorLogger.v(LOG_TAG, "onCloudShelfStatusChanged");
        }

		@Override
		public void onContentsAdded(String contentsId) throws RemoteException {
		}

		// A thumbnail change reaches the ServerSyncListener as onItemsRemoved with a one-element
		// array holding the id. Nothing is sent if no listener is set.
		@Override
		public void onCloudShelfThumbnailChanged(int id) throws RemoteException {
			ErrorLogger.i(LOG_TAG, "onCloudShelfThumbnailChanged check.");
			if (listener != null) {
				int[] ids = {
					id
				};
				listener.onItemsRemoved(ids);
			}
		}

        // Download status results go only to the CloudShelfStatusListener and are dropped when
        // none is set.
        @Override
        public void onCloudShelfDownloadStatus(String contentsId, boolean check, int status) throws RemoteException {

            if( statusListener==null ){
                return;
            }

            statusListener.onDownloadStatus(contentsId, check, status);
        }

		@Override
		public void onItemRemoved(int id) throws RemoteException {
		}

		@Override
		public void onItemCanceled(int id) throws RemoteException {
		}

		@Override
		public void onItemElementChanged(int id, int element) throws RemoteException {
		}

		@Override
		public void onAllCanceled() throws RemoteException {
		}

		@Override
        public void onCloudShelfAllStatusChanged(int videoCount) throws RemoteException {
            ErrorLogger.v(LOG_TAG, "onCloudShelfAllStatusChanged");
		}

		@Override
		public void onItemCountChanged(int id, int videoCount) throws RemoteException {
		}

		@Override
		public void onCloudShelfSingleProgressChanged(int progress, int status) throws RemoteException {
            ErrorLogger.v(LOG_TAG, "onCloudShelfSingleProgressChanged");
		}

		@Override
		public void onAllCompleted() throws RemoteException {
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared first so isConnected reports false even when the early return below is
			// taken.
			connected = false;
			if (service == null) {
				ErrorLogger.e(LOG_TAG, "mCloudShelfService == null");
				return;
			}

			// onStop2 is sent only if a proxy had been obtained on an earlier connection.
			if (listener != null) {
				listener.onStop2();
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			connected = true;
			// The raw binder is wrapped into the AIDL proxy. The field is qualified because the
			// parameter named service hides it.
			CloudShelfApi.this.service = ISCCloudShelfService.Stub.asInterface(service);
			if (CloudShelfApi.this.service == null) {
				ErrorLogger.v(LOG_TAG, "mCloudShelfService == null");
				return;
			}

			ErrorLogger.i(LOG_TAG, "mDlConnection is created.");
			// The cookie must be fetched before registerCallback, which takes it. If either remote
			// call throws, the method returns and the listener never gets onStart2.
			try {
				cookie = CloudShelfApi.this.service.getCookie();
			} catch (RemoteException e) {
				e.printStackTrace();
				ErrorLogger.v(LOG_TAG, "RemoteException");
				return;
			}

			try {
				CloudShelfApi.this.service.registerCallback(cookie, callback);
			} catch (RemoteException e) {
				e.printStackTrace();
				ErrorLogger.v(LOG_TAG, "RemoteException");
				return;
			}

			// If the listener is not set yet, setListener will still send onStart2 later, because
			// connected is already true.
			if (listener != null) {
				listener.onStart2();
			} else {
				ErrorLogger.e(LOG_TAG, "call setListener before bindService");
			}
		}
	};

    /**
     * Keeps the context for binding, unbinding and start intents, and its ContentResolver for the
     * provider lookups.
     */
    public CloudShelfApi(Context context) {
        this.context = context;
        resolver = context.getContentResolver();
    }

	/**
	 * Error codes go only to ServerSyncListener.onError, so with no listener set they are lost.
	 * Callers get no exception either way.
	 */
	private void notifyError(int errno) {
		if (listener != null) {
			listener.onError(errno);
		}
	}

    /**
     * Starts the service with an intent limited to a fixed package, carrying the sync type, a
     * contents id and the thumbnail skip flag; requestSync always passes null for the id. The
     * service is started rather than bound, so this works without bindToService.
     */
    private void sendStartIntent(Context context, String status, String contentsId, boolean noDownloadThumb) {
		Intent startService = new Intent("jp.co.welrirel.bsfw.serversync.SCSERVICE");
		startService.putExtra("cloudsync", status);
		startService.putExtra("url", contentsId);
		startService.putExtra("not_dl_thumbnail", noDownloadThumb);
		startService.setPackage("jp.co.welrirel.exapps");
		context.startService(startService);
	}

    /**
     * Returns the same value as needsSyncDialog: true when CloudShelfSyncService has no stored
     * last-sync value.
     */
    public static boolean isSyncServiceRunning(Context context) {
        return CloudShelfSyncService.isLastSyncUnset(context);
    }

    /**
     * A progress dialog is shown for a sync that starts from an unset last-sync value (the first
     * full sync).
     */
    public static boolean needsSyncDialog(Context context) {
        return CloudShelfSyncService.isLastSyncUnset(context);
    }

    /**
     * Reflects only the connection callbacks and says nothing about whether the remote calls below
     * will succeed.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Only resets the stored last-sync state through CloudShelfSyncService. No intent is sent and
     * nothing is bound here.
     */
    public void startSyncService(Context context) {
        CloudShelfSyncService.resetLastSync(context);
    }

    /**
     * Delegates to CloudShelfSyncService.resetAllSyncState. No intent or remote call is made.
     */
    public void stopSyncService(Context context) {
        CloudShelfSyncService.resetAllSyncState(context);
    }

	/**
	 * Pattern shared by the forwarding methods: with no proxy, report 70036 and return. A
	 * RemoteException from the call is reported as 70006 instead of being rethrown.
	 */
	public void restartDownload(int downloadId) {
		if (service == null) {
			ErrorLogger.d(LOG_TAG, "mCloudShelfService == null");

			notifyError(70036);
			return;
		}

		try {
			service.restart(cookie, downloadId);
		} catch (RemoteException e) {
			ErrorLogger.d(LOG_TAG, "RemoteException");
			notifyError(70006);
		}
	}

	public void restartAllDownloads() {
		if (service == null) {
			ErrorLogger.d(LOG_TAG, "mCloudShelfService == null");

			notifyError(70036);
			return;
		}

		try {
			service.restartAll(cookie);
		} catch (RemoteException e) {
			ErrorLogger.d(LOG_TAG, "RemoteException");

			notifyError(70006);
		}
	}

	/**
	 * Returns the service's result, or 0 when there is no proxy or the call throws. Without the
	 * error callback, a caller cannot tell a real 0 from a failure.
	 */
	public int restoreDatabase() {
		if (service == null) {
			ErrorLogger.d(LOG_TAG, "mCloudShelfService == null");

			notifyError(70036);
			return 0;
		}

		try {
			return service.restorationDB();
		} catch (RemoteException e) {
			ErrorLogger.d(LOG_TAG, "RemoteException");
			notifyError(70006);
            return 0;
		}
	}

	/**
	 * A null listener is ignored and any earlier one is kept. Setting a listener after the
	 * connection is up fires onStart2 at once, so callers get it whether they call this before or
	 * after binding.
	 */
	public void setListener(ServerSyncListener listener) {
		ErrorLogger.i(LOG_TAG, "setListener");
		if (listener == null) {
			ErrorLogger.v(LOG_TAG, "listener is null");
			return;
		}

		this.listener = listener;
		if (connected) {
			listener.onStart2();
		}
	}
	
	/**
	 * Unlike setListener, null is accepted here and turns off download status forwarding.
	 */
	public void setStatusListener(CloudShelfStatusListener listener) {
	    this.statusListener = listener;
	}
	
	public interface CloudShelfStatusListener {

	    public void onDownloadStatus(String id, boolean result, int status);
	}

	/**
	 * Returns false when there is no proxy or the call throws, as well as when the service itself
	 * returns false.
	 */
	public boolean startDownload() {
		if (service == null) {
			ErrorLogger.d(LOG_TAG, "mCloudShelfService == null");

			notifyError(70036);
			return false;
		}

		try {
			return service.startDownload(cookie);
		} catch (RemoteException e) {
			ErrorLogger.d(LOG_TAG, "RemoteException");

			notifyError(70006);
			return false;
		}
	}

	/**
	 * Unlike most calls here, this one does not pass the cookie.
	 */
	public void startSync(int videoCount, boolean status) {
		if (service == null) {
			ErrorLogger.d(LOG_TAG, "mCloudShelfService == null");

			notifyError(70036);
		} else {
			try {
				service.startSync(videoCount, status);
			} catch (RemoteException e) {
				ErrorLogger.d(LOG_TAG, "RemoteException");

				notifyError(70006);
			}
		}
	}

	/**
	 * desk takes precedence. desk=true sends DESK whatever auto is; desk=false with auto=true
	 * sends AUTO; both false sends BACK.
	 */
	public void requestSync(boolean desk, boolean auto, boolean noDownloadThumb) {
        if (desk) {
            sendStartIntent(context, SYNC_TYPE_DESK, null, noDownloadThumb);

        } else {
            if (auto) {
                sendStartIntent(context, SYNC_TYPE_AUTO, null, noDownloadThumb);
            } else {
                sendStartIntent(context, SYNC_TYPE_BACK, null, noDownloadThumb);
            }
        }
    }

	/**
	 * Does nothing without a proxy. A RemoteException is only printed and no error code is
	 * reported.
	 */
	public void stopServerSync() {
		if (service != null) {
			try {
				service.stopSyncServer();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The callback is unregistered before unbinding. If that call throws, the method returns
	 * without unbinding, so the binding stays. This method changes neither the service field nor
	 * the connected flag.
	 */
	public void disconnect() {
		if (service == null) {
			ErrorLogger.d(LOG_TAG, "mCloudShelfService == null");

			notifyError(70036);
			return;
		}

		ErrorLogger.i(LOG_TAG, "unbindService");
		try {
			service.unregisterCallback(callback);
		} catch (RemoteException e) {
			e.printStackTrace();

			ErrorLogger.e(LOG_TAG, "RemoteException");

			return;
		}

		context.unbindService(serviceConnection);
	}

    public void updateContentsInfo(String contentsId) {
        if (service == null) {
            ErrorLogger.d(LOG_TAG, "mCloudShelfService == null");
            notifyError(70036);
            return;
        }
        try {
            service.updateContentsInfo(contentsId);
        } catch (RemoteException e) {
            ErrorLogger.d(LOG_TAG, "RemoteException");
            notifyError(70006);
        }
	}

    /**
     * Returns 1 once the remote call returns, and 0 when there is no proxy or it throws. Whether
     * the call blocks depends on the service.
     */
    public int waitThumbnailDownload() {
        if (service == null) {
            ErrorLogger.d(LOG_TAG, "mCloudShelfService == null");
            notifyError(70036);
            return 0;
        }
        try {
            service.waitDlThumnaile();
        } catch (RemoteException e) {
            ErrorLogger.d(LOG_TAG, "RemoteException");
            notifyError(70006);
            return 0;
        }
        return 1;
    }

	/**
	 * Forwards every field as given plus the thread count and a fixed function flag of 4. Returns
	 * false when there is no proxy or on RemoteException.
	 */
	public boolean addDownloadList(String productName, String url, String chunkSize, String contentsId,
	                               String priority, String fileSize, String fileHash, String categoryCode, String versionCode,
	                               String isDrm, String drmProductCode, String fileSegInfo, int chunkThreadNum) {
        boolean result = false;
        if (service == null) {
            ErrorLogger.d(LOG_TAG, "mCloudShelfService == null");
            notifyError(70036);
        } else {
            try {
                result = service.addDownloadListWithFuncFlag(cookie, productName, url, chunkSize, contentsId,
                        priority, fileSize, fileHash, categoryCode, versionCode,
                        isDrm, drmProductCode, fileSegInfo, chunkThreadNum, 4);
            } catch (RemoteException e) {
                ErrorLogger.d(LOG_TAG, "RemoteException");
                notifyError(70006);
            }
        }
        return result;
    }

    /**
     * Binds using the AIDL interface's class name as the intent action, within a fixed package.
     * BIND_AUTO_CREATE creates the service if needed. The result is only logged; readiness is
     * signalled later through onServiceConnected.
     */
    public void bindToService() {
        Intent bindIntent = new Intent(ISCCloudShelfService.class.getName());
        bindIntent.setPackage("jp.co.welrirel.exapps");
        boolean result = this.context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if ( result ) {
            ErrorLogger.i(LOG_TAG, "bindService OK");
        } else {
            ErrorLogger.i(LOG_TAG, "bindService NG");
        }
    }

	public void cancelDownload(int downloadId) {
		if (service == null) {
			ErrorLogger.d(LOG_TAG, "mCloudShelfService == null");
			notifyError(70036);
		} else {
			try {
				service.cancel(cookie, downloadId);
			} catch (RemoteException e) {
				ErrorLogger.d(LOG_TAG, "RemoteException");
				notifyError(70006);
			}
		}
	}

	public void cancelAllDownloads() {
		if (service == null) {
			ErrorLogger.d(LOG_TAG, "mCloudShelfService == null");
			notifyError(70036);
		} else {
			try {
				service.cancelAll(cookie);
			} catch (RemoteException e) {
				ErrorLogger.d(LOG_TAG, "RemoteException");
				notifyError(70006);
			}
		}
	}

	/**
	 * Unlike restoreDatabase, failures return the error code itself (70036 or 70006) and also
	 * report it. Callers must keep those values apart from the service's own results.
	 */
	public int checkRestorationDatabase() {
		if (service == null) {
			ErrorLogger.d(LOG_TAG, "mCloudShelfService == null");
			notifyError(70036);
			return 70036;
		}

		try {
			return service.checkRestorationDB();
		} catch (RemoteException e) {
			ErrorLogger.d(LOG_TAG, "RemoteException");
			notifyError(70006);
            return 70006;
		}
	}

    /**
     * Reads the restoration flag kept by CloudShelfSyncService through the given context, so no
     * binding is needed.
     */
    public int getServiceState(Context context) {
        return CloudShelfSyncService.getRestorationFlag(context);
    }

	public void deleteDownload(int downloadId) {
		if (service == null) {
			ErrorLogger.d(LOG_TAG, "mCloudShelfService == null");
			notifyError(70036);
		} else {
			try {
				service.delete(cookie, downloadId);
			} catch (RemoteException e) {
				ErrorLogger.d(LOG_TAG, "RemoteException");
				notifyError(70006);
			}
		}
	}

	public void deleteAllDownloads() {
		if (service == null) {
			ErrorLogger.d(LOG_TAG, "mCloudShelfService == null");
			notifyError(70036);
		} else {
			try {
				service.deleteAll(cookie);
			} catch (RemoteException e) {
				ErrorLogger.d(LOG_TAG, "RemoteException");
				notifyError(70006);
			}
		}
	}

	/**
	 * Finds the provider row for a contents id and needs exactly one match; otherwise it throws
	 * MappingException. For example, an id matching two rows gives count 2 and throws. The service
	 * binding is not needed.
	 */
	public int getDownloadIdFromContentsId(String contentsId)
			throws ContentsDownloadController.MappingException {
		ErrorLogger.i(LOG_TAG, "getDownloadIdFromContentsId: id = " + contentsId);

		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
		String[] values = { CloudShelfColumns.DOWNLOAD_ID };
		// quotes in the id are doubled so it stays a single SQL literal
		String selection = CloudShelfColumns.CONTENTS_ID + "=" + "'" + String.valueOf(contentsId).replace("'", "''") + "'";
		Cursor cur = null;

		try {
			// Any exception from the query is turned into a MappingException naming the id.
			cur = resolver.query(uri, values, selection, null, null);
		} catch (Exception e) {
			ErrorLogger.d(LOG_TAG, "Exception = " + e);
			throw new ContentsDownloadController.MappingException("contentsID is " + contentsId);
		}
		if (cur == null) {
			ErrorLogger.v(LOG_TAG, "cur == null");
			throw new ContentsDownloadController.MappingException("contentsID is " + contentsId);
		}

		int count = cur.getCount();
		if (count != 1) {
			ErrorLogger.e(LOG_TAG, "getDownloadIdFromContentsId: count != 1: count = " + count);
			cur.close();
			throw new ContentsDownloadController.MappingException("contentsID is " + contentsId);
		}

		// The -1 default remains only if moveToFirst fails even though the count was 1.
		int downloadId = -1;
		if (cur.moveToFirst()) {
			downloadId = cur.getInt(cur.getColumnIndex(CloudShelfColumns.DOWNLOAD_ID));
		}
		cur.close();

		return downloadId;
	}

	/**
	 * Reverse lookup with the same exactly-one-row rule. The returned id is null if the stored
	 * column is NULL.
	 */
	public String getContentsIdFromDownloadId(int downloadId)
			throws ContentsDownloadController.MappingException {
		ErrorLogger.i(LOG_TAG, "getContentsIdFromDownloadId: id = " + downloadId);

		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
		String[] values = { CloudShelfColumns.CONTENTS_ID };
		// The int id is quoted as a string literal; for example, downloadId 12 gives
		// DOWNLOAD_ID='12'.
		String selection = CloudShelfColumns.DOWNLOAD_ID + "=" + "'" + downloadId + "'";
		Cursor cur = null;

		try {
			cur = resolver.query(uri, values, selection, null, null);
		} catch (Exception e) {
			ErrorLogger.d(LOG_TAG, "Exception = " + e);
			throw new ContentsDownloadController.MappingException("downloadID is " + downloadId);
		}
		if (cur == null) {
			ErrorLogger.v(LOG_TAG, "cur == null");
			throw new ContentsDownloadController.MappingException("downloadID is " + downloadId);
		}

		int count = cur.getCount();
		if (count != 1) {
			ErrorLogger.e(LOG_TAG, "getDownloadItem: count != 1: count = " + count);
			cur.close();
			throw new ContentsDownloadController.MappingException("downloadID is " + downloadId);
		}

		String contentsId = null;
		if (cur.moveToFirst()) {
			contentsId = cur.getString(cur.getColumnIndex(CloudShelfColumns.CONTENTS_ID));
		}
		cur.close();

		return contentsId;
	}

	/**
	 * Overall progress from the service, or 0 when there is no proxy or the call throws.
	 */
	public int getDownloadProgress() {
		if (service == null) {
			ErrorLogger.d(LOG_TAG, "mCloudShelfService == null");
			notifyError(70036);
		} else {
			try {
				return service.getDlProgress(cookie);
			} catch (RemoteException e) {
				ErrorLogger.d(LOG_TAG, "RemoteException");
				notifyError(70006);
			}
		}
		return 0;
	}

	/**
	 * Same query and the same exactly-one-row rule as getDownloadIdFromContentsId, returning the
	 * matching download id.
	 */
	public int getDownloadIdForContents(String contentsId)
			throws ContentsDownloadController.MappingException {
		ErrorLogger.i(LOG_TAG, "getDownloadIdFromContentsId: id = " + contentsId);

		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
		String[] values = { CloudShelfColumns.DOWNLOAD_ID };
		// quotes in the id are doubled so it stays a single SQL literal
		String selection = CloudShelfColumns.CONTENTS_ID + "=" + "'" + String.valueOf(contentsId).replace("'", "''") + "'";
		Cursor cur = null;

		try {
			cur = resolver.query(uri, values, selection, null, null);
		} catch (Exception e) {
			ErrorLogger.d(LOG_TAG, "Exception = " + e);
			throw new ContentsDownloadController.MappingException("contentsID is " + contentsId);
		}
		if (cur == null) {
			ErrorLogger.v(LOG_TAG, "cur == null");
			throw new ContentsDownloadController.MappingException("contentsID is " + contentsId);
		}

		int count = cur.getCount();
		if (count != 1) {
			ErrorLogger.e(LOG_TAG, "getDownloadIdFromContentsId: count != 1: count = " + count);
			cur.close();
			throw new ContentsDownloadController.MappingException("contentsID is " + contentsId);
		}

		int downloadId = -1;
		if (cur.moveToFirst()) {
			downloadId = cur.getInt(cur.getColumnIndex(CloudShelfColumns.DOWNLOAD_ID));
		}
		cur.close();

		return downloadId;
	}

	/**
	 * Unlike the mapping lookups, this returns null instead of throwing. A query exception reports
	 * 70037, a null cursor reports 70005, and a count other than 1 reports nothing.
	 */
	public ContentInfo2 getDownloadItem(int id){
		ErrorLogger.i(LOG_TAG, "getDownloadItem: id = " + id);

		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
		String[] values = { CloudShelfColumns.DOWNLOAD_ID, CloudShelfColumns.PRODUCT_NAME,
		        CloudShelfColumns.STATE, CloudShelfColumns.STATUS,
		        CloudShelfColumns.ACTION, CloudShelfColumns.FILE_SIZE };
		String selection = CloudShelfColumns.DOWNLOAD_ID + "=" + "'" + id + "'";

		Cursor cur = null;
		try {
			cur = resolver.query(uri, values, selection, null, null);
		} catch (Exception e) {
			ErrorLogger.d(LOG_TAG, "Exception = " + e);
			notifyError(70037);

			return null;
		}
		if (cur == null) {
			ErrorLogger.v(LOG_TAG, "cur == null");
			notifyError(70005);

			return null;
		}

		int count = cur.getCount();
		if (count != 1) {
			ErrorLogger.e(LOG_TAG, "getDownloadItem: count != 1: count = " + count);
			cur.close();
			return null;
		}

		// ACTION is copied into rank, STATE into type and STATUS into status. The index variable
		// names do not match the columns, so go by the column each one reads.
		int idIndex = cur.getColumnIndex(CloudShelfColumns.DOWNLOAD_ID);
		int pnIndex = cur.getColumnIndex(CloudShelfColumns.PRODUCT_NAME);
		int stateIndex = cur.getColumnIndex(CloudShelfColumns.STATE);
		int versionIndex = cur.getColumnIndex(CloudShelfColumns.STATUS);
		int rankIndex = cur.getColumnIndex(CloudShelfColumns.ACTION);
		int fileSizeIndex = cur.getColumnIndex(CloudShelfColumns.FILE_SIZE);
		ContentInfo2 sContedInfo = null;

		if (cur.moveToFirst()) {
			sContedInfo = new ContentInfo2();
			sContedInfo.rank = cur.getInt(rankIndex);
			sContedInfo.id = cur.getInt(idIndex);
			sContedInfo.name = cur.getString(pnIndex);
			sContedInfo.type = cur.getInt(stateIndex);
			sContedInfo.status = cur.getInt(versionIndex);
			sContedInfo.fileSize = cur.getInt(fileSizeIndex);

		}
		cur.close();

		return sContedInfo;

	}

	/**
	 * Returns rows whose ACTION is '7', ordered by download id ascending. It returns null on query
	 * failure or when no rows match, never an empty array.
	 */
	public ContentInfo2[] getDownloadItemList(){
		ErrorLogger.i(LOG_TAG, "getDownloadItemList()");

		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
		String[] values = { CloudShelfColumns.DOWNLOAD_ID, CloudShelfColumns.PRODUCT_NAME,
		        CloudShelfColumns.STATE, CloudShelfColumns.STATUS,
		        CloudShelfColumns.ACTION, CloudShelfColumns.FILE_SIZE };
		String selection = CloudShelfColumns.ACTION+"='7'";
		String order = CloudShelfColumns.DOWNLOAD_ID + " ASC";

		ContentInfo2[] items = null;
		Cursor cur = null;
		try {
			cur = resolver.query(uri, values, selection, null, order);
		} catch (Exception e) {
			ErrorLogger.d(LOG_TAG, "Exception = " + e);
			notifyError(70037);

			return null;

		}
		if(cur == null){
			ErrorLogger.v(LOG_TAG, "cur == null");
			notifyError(70005);
			return null;
		}

		// データがあるかどうかの確認
		if (cur.getCount() == 0 ) {
			ErrorLogger.e(LOG_TAG, "Error: getDownloadItemList: DB_data_is_null.");
			cur.close();
			return null;
		}

		int idIndex = cur.getColumnIndex(CloudShelfColumns.DOWNLOAD_ID);
		int pnIndex = cur.getColumnIndex(CloudShelfColumns.PRODUCT_NAME);
		int stateIndex = cur.getColumnIndex(CloudShelfColumns.STATE);
		int versionIndex = cur.getColumnIndex(CloudShelfColumns.STATUS);
		int rankIndex = cur.getColumnIndex(CloudShelfColumns.ACTION);
		int fileSizeIndex = cur.getColumnIndex(CloudShelfColumns.FILE_SIZE);

		List<ContentInfo2> list = new ArrayList<ContentInfo2>();

		if (cur.moveToFirst()) {
			do {
				ContentInfo2 sContedInfo = new ContentInfo2();
				sContedInfo.rank = cur.getInt(rankIndex);
				sContedInfo.id = cur.getInt(idIndex);
				sContedInfo.name = cur.getString(pnIndex);
				sContedInfo.type = cur.getInt(stateIndex);
				sContedInfo.status = cur.getInt(versionIndex);
				sContedInfo.fileSize = cur.getInt(fileSizeIndex);
				list.add(sContedInfo);
			} while (cur.moveToNext() && 5000 > list.size());
			items = list.toArray(new ContentInfo2[]{});
		}
		cur.close();

		return items;

	}

    /**
     * Maps contents id to status for rows whose ACTION is 1, 4 or 3 and whose STATUS is not 5. No
     * matching rows gives an empty table, while query failures return null and report an error.
     */
    public Hashtable<String, Integer> getStatusMap() {
        ErrorLogger.i(LOG_TAG, "getStatusMap()");

        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
        String[] values = { CloudShelfColumns.CONTENTS_ID, CloudShelfColumns.STATUS };
        String selection = "(" + CloudShelfColumns.ACTION + "='1' OR " + CloudShelfColumns.ACTION + "='4' OR "
                + CloudShelfColumns.ACTION + "='3') and " + CloudShelfColumns.STATUS + " != 5";


        Cursor cur = null;

        try {
            cur = resolver.query(uri, values, selection, null, null);
        } catch (Exception e) {
            ErrorLogger.d(LOG_TAG, "Exception = " + e);
            notifyError(70037);

            return null;
        }
        if (cur == null) {
            ErrorLogger.v(LOG_TAG, "cur == null");
            notifyError(70005);
            return null;
        }

        Hashtable<String, Integer> map = new Hashtable<String, Integer>();
        if (cur.getCount() == 0) {
            ErrorLogger.e(LOG_TAG, "getStatusMap: data count = 0.");
            cur.close();
            return map;
        }

        // The finally block closes the cursor even if reading a row throws.
        try {

            int idIndex = cur.getColumnIndex(CloudShelfColumns.CONTENTS_ID);
            int statusIndex = cur.getColumnIndex(CloudShelfColumns.STATUS);

            if (cur.moveToFirst()) {
                do {
                    // If two rows share a contents id, the later row's status replaces the earlier
                    // one.
                    map.put(cur.getString(idIndex), cur.getInt(statusIndex));
                } while (cur.moveToNext());
            }

        } finally {
            cur.close();
        }
        return map;
    }

	/**
	 * Progress of one download, or 0 when there is no proxy or the call throws.
	 */
	public int getItemProgress(int downloadId) {
		if (service == null) {
			ErrorLogger.d(LOG_TAG, "mCloudShelfService == null");
			notifyError(70036);
		} else {
			try {
				return service.getProgress(cookie, downloadId);
			} catch (RemoteException e) {
				ErrorLogger.d(LOG_TAG, "RemoteException");
				notifyError(70006);
			}
		}
		return 0;
	}

	/**
	 * Returns nothing, so a missing proxy shows only as error 70036 through the listener.
	 */
	public void checkServiceConnected() {
		if (service == null) {
			ErrorLogger.d(LOG_TAG, "mCloudShelfService == null");
			notifyError(70036);
		}
	}
}
