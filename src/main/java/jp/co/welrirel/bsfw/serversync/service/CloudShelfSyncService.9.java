package jp.co.welrirel.bsfw.serversync.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import jp.co.welrirel.bsfw.cmc.provider.ConfigTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.serversync.CloudShelfDownloader;
import jp.co.welrirel.bsfw.serversync.DownloadCallback;
import jp.co.welrirel.bsfw.serversync.DownloadCallbackList;
import jp.co.welrirel.bsfw.serversync.ISCCloudShelfService;
import jp.co.welrirel.bsfw.serversync.ProgressListener;
import jp.co.welrirel.bsfw.serversync.ProgressState;
import jp.co.welrirel.bsfw.serversync.SyncUtils;
import jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class CloudShelfSyncService extends ISCCloudShelfService.Stub implements ProgressListener {
    public int resultCode;
    public int processedCount;
    static final int DEFAULT_MODE = 1;
    public boolean cancelled = false;
    public double percent = 0;
    private int completedCount = 0;
    private int currentRetryDelay = 100;
    private boolean paused = false;
    private int totalCount;
    private ContentResolver contentResolver;
    private Context context;
    private Handler handler;
    private SCService service;
    private Runnable downloadTask;
    private DownloadCallbackList callback;
    private SCStatusMonitor statusMonitor;
    private boolean cancelledByUser;
    private CloudShelfDownloader downloadClient;
    public static final String BOOKMARK_ACTION = CloudShelfSyncService.class.getPackage().getName() + ".BMARK";
    private static int BACKOFF_SECONDS = 20;
    private static int DELAY_SECONDS = 40;
    private static int RETRY_LIMIT_1 = 5;
    private static int MAX_SYNC_RETRIES = 5;
    private static int MAX_DB_RETRIES = 5;
    private static int RETRY_LIMIT_4 = 5;
    private static int MAX_RETRY_COUNT = 5;
    private static int DATE_STRING_LENGTH = 19;
    private static final int PARSE_INDEX_4 = 4;
    private static final int STATE_ERROR = 3;
    private static final int ALL_SYNC_TYPE = 4;
    private static final int STATE_CANCELING = 5;
    private static final int BOOKMARK_SYNC_TYPE = 6;
    private static int SYNC_MINUTE = 59;
    private static int RETRY_MODE = 1;
    private static final int PRIVATE_ACTION_DL_INFO = 4;

    @Override
    public void onProgress(int cookie, int progressType, int count) {
        // Only progress type 1 is forwarded. Example: processedCount 50, count 40, resultCode 25
        // gives 50 + 40 * 25 / 100 = 60, using integer division.
        if (progressType == 1) {
            int curProgress = processedCount + count * resultCode / 100;
            service.broadcastCloudShelfProgressChanged(cookie, curProgress);
            completedCount = curProgress;
        }
    }

    public void reportProgress(int percentage) {
        // After a user cancel the notification is left alone so a late percentage does not
        // overwrite the cancelled state.
        if (!cancelledByUser) {
            percent = percentage;
            service.broadcastCloudShelfSyncPercentsChanged(percentage);
            jp.co.welrirel.bsfw.serversync.service.ServiceNotification.showSyncNotification(context, 106, percentage + "%");
        } else {
            ErrorLogger.logError("SCCloudShelfService", "ユーザ指示により中断したのでNotificationを更新しない : " + percentage + " %");
        }
    }

    public void finishRestore(boolean success, boolean wasServiceRunning) {
        // The full shelf refresh is signalled only on success. The completion broadcast is sent in
        // both cases when the service was running, and carries the result.
        if (success) {
            contentResolver.notifyChange(ContentProviderUtils.FORCE_REFRESH_ALL_SHELF_URI, null);
        }
        if (wasServiceRunning) {
            Intent intent = new Intent();
            intent.setPackage("jp.co.welrirel.exapps");
            intent.setAction("android.intent.action.RESTORATIONDB_COMPLEATED");
            intent.putExtra("result", success);
            context.sendBroadcast(intent);
        }
    }

    // Advances the overall sync percentage by the weight of the given phase; stays below 100 until phase 10.
    public int buildProgressMessage(int progressInfo, int progress, int percent, int sync) {
        double totalCount = 0;
        double totalPercent = 0;
        double completedCount = 0;
        double currentCount = 0;
        // The divisor is the larger of progress and sync, or 1 when both are zero or less, so the
        // later divisions never divide by zero.
        if (progress > 0 || sync > 0) {
            if (progress >= sync) {
                totalPercent = progress;
            } else {
                totalPercent = sync;
            }
        } else {
            totalPercent = 1;
        }
        // When percent is below sync, only the part of sync not yet covered counts; otherwise the
        // whole of sync does.
        if (percent < sync) {
            currentCount = sync - percent;
        } else {
            currentCount = sync;
        }
        // Each phase adds its weight times currentCount / totalPercent. With progress 10, sync 10
        // and percent 0 the share is 1.0, so phase 1 adds 20 (BACKOFF_SECONDS) to this.percent.
        switch (progressInfo) {
            case 0: {
                totalCount = RETRY_MODE;
                break;
            }
            case 1: {
                completedCount = currentCount / totalPercent;
                totalCount = ((double) BACKOFF_SECONDS) * completedCount + this.percent;
                // Phases 1 and 2 stop at 20 + 40 = 60, the end of their combined weight.
                if (totalCount > ((double) (BACKOFF_SECONDS + DELAY_SECONDS))) {
                    totalCount = (double) (BACKOFF_SECONDS + DELAY_SECONDS);
                }
                break;
            }
            case 2: {
                completedCount = currentCount / totalPercent;
                totalCount = ((double) DELAY_SECONDS) * completedCount + this.percent;
                if (totalCount > ((double) (BACKOFF_SECONDS + DELAY_SECONDS))) {
                    totalCount = (double) (BACKOFF_SECONDS + DELAY_SECONDS);
                }
                break;
            }
            case 3: {
                completedCount = currentCount / totalPercent;
                totalCount = ((double) RETRY_LIMIT_1) * completedCount + this.percent;
                // Phases 3 and 4 stop at 60 + 5 + 5 = 70.
                if (totalCount > ((double) (BACKOFF_SECONDS + DELAY_SECONDS + RETRY_LIMIT_1 + MAX_SYNC_RETRIES))) {
                    totalCount = (double) (BACKOFF_SECONDS + DELAY_SECONDS + RETRY_LIMIT_1 + MAX_SYNC_RETRIES);
                }
                break;
            }
            case 4: {
                completedCount = currentCount / totalPercent;
                totalCount = ((double) MAX_SYNC_RETRIES) * completedCount + this.percent;
                if (totalCount > ((double) (BACKOFF_SECONDS + DELAY_SECONDS + RETRY_LIMIT_1 + MAX_SYNC_RETRIES))) {
                    totalCount = (double) (BACKOFF_SECONDS + DELAY_SECONDS + RETRY_LIMIT_1 + MAX_SYNC_RETRIES);
                }
                break;
            }

            case 5: {
                completedCount = currentCount / totalPercent;
                totalCount = ((double) MAX_DB_RETRIES) * completedCount + this.percent;
                // Phases 5 and 6 stop at 70 + 11 = 81.
                if (totalCount > (BACKOFF_SECONDS + DELAY_SECONDS + RETRY_LIMIT_1 + MAX_SYNC_RETRIES + 11)) {
                    totalCount = (BACKOFF_SECONDS + DELAY_SECONDS + RETRY_LIMIT_1 + MAX_SYNC_RETRIES + 11);
                }
                break;
            }
            case 6: {
                completedCount = currentCount / totalPercent;
                totalCount = ((double) RETRY_LIMIT_4) * completedCount + this.percent;
                if (totalCount > (BACKOFF_SECONDS + DELAY_SECONDS + RETRY_LIMIT_1 + MAX_SYNC_RETRIES + 11)) {
                    totalCount = (BACKOFF_SECONDS + DELAY_SECONDS + RETRY_LIMIT_1 + MAX_SYNC_RETRIES + 11);
                }
                break;
            }
            // Phase 7 has no cap of its own and relies on the clamp to 99 below. With totalPercent
            // 1 it adds the full 59.
            case 7: {
                double count = 1 / totalPercent;
                totalCount = ((double) SYNC_MINUTE) * count + this.percent;
                break;
            }
            case 8: {
                totalCount = this.percent + MAX_RETRY_COUNT;
                if (totalCount > 99) {
                    totalCount = 99;
                }
                break;
            }
            case 9: {
                totalCount = this.percent + DATE_STRING_LENGTH;
                if (totalCount > 99) {
                    totalCount = 99;
                }
                break;
            }
            default: {
                totalCount = 0;
                break;
            }
        }
        // Zero is raised to 1, so a running sync never reports 0. Unknown phases also land here
        // through the default branch.
        if (totalCount == 0) {
            totalCount = 1;
        }
        // Only phase 10 may report 100; every other phase is held at 99 or lower.
        if (totalCount >= 100) {
            totalCount = 99;
        }
        if (progressInfo == 10) {
            totalCount = 100;
        }
        // The value is stored so the next phase builds on it and getDlProgress returns it.
        this.percent = totalCount;
        return (int) totalCount;
    }

    public boolean startDownload2(int callerId, int itemId) {
        ErrorLogger.logInfo("SCCloudShelfService", "startDownload");

        // While a cancel-all is in progress, no new download is scheduled.
        if (statusMonitor.isCancelAll()) {
            ErrorLogger.logInfo("SCCloudShelfService", "Now canceling all... returning.");
            return false;
        }

        totalCount = countCloudShelfCanceled();

        if (statusMonitor.isSyncing()) {
            statusMonitor.setSyncing(false);
        }

        // A pending run already exists. This returns true without posting a second task.
        if (statusMonitor.isPending()) {
            ErrorLogger.logInfo("SCCloudShelfService", "mThreadStatus = true.");
            return true;
        }

        showAuthErrorToast();
        scheduleNextCheck();
        // If posting fails, the sync state is reset and finished so it does not stay half started.
        // paused is set only when the task was queued.
        boolean result = handler.postDelayed(downloadTask, currentRetryDelay);
        if (!result) {
            resetSyncState();
            finishSync();
        } else {
            paused = true;
        }

        ErrorLogger.logInfo("SCCloudShelfService", "startDownload: post");
        return result;
    }

    @Override
    public void cancel(int cookie, int id) throws RemoteException {
        ErrorLogger.logInfo("SCCloudShelfService", "cancel: id = " + id);

        Uri uri;
        int result;
        Cursor cur;
        // An id of -1 is rejected at once with status 7.
        if (id == -1) {
            ErrorLogger.logInfo("SCCloudShelfService", "Cancel_Err_003");
            service.broadcastCloudShelfStatusChanged(id, 7);
            return;
        }

        uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");

        ContentValues values = new ContentValues();
        // A row that is actively downloading (status 4) is marked cancelled (status 3) with error
        // code 80001. Exactly one updated row counts as success.
        SyncUtils.putIntValue(values, CloudShelfColumns.STATUS, 3);
        SyncUtils.putIntValue(values, CloudShelfColumns.ERROR_CODE, 80001);

        String where = "(" + CloudShelfColumns.DOWNLOAD_TYPE + "='7') AND "
                + CloudShelfColumns.STATUS + "='4' AND " + CloudShelfColumns.CLOUD_SHELF_ID + "='" + id + "'";
        try {
            result = contentResolver.update(uri, values, where, null);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            service.broadcastCloudShelfStatusChanged(id, 7);
            return;
        }

        if (result == 1) {
            service.broadcastCloudShelfStatusChanged(id, 3);
            return;
        }

        String[] projection = new String[]{
                CloudShelfColumns.CLOUD_SHELF_ID
        };

        // Otherwise the item must be waiting (status 0). Any count other than exactly one is
        // reported as status 7.
        String cancelled = "(" + CloudShelfColumns.DOWNLOAD_TYPE + "='7') AND "
                + CloudShelfColumns.STATUS + "='0' AND " + CloudShelfColumns.CLOUD_SHELF_ID + "='" + id + "'";

        try {
            cur = contentResolver.query(uri, projection, cancelled, null, null);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            service.broadcastCloudShelfStatusChanged(id, 7);
            return;
        }

        if (cur == null) {
            ErrorLogger.logVerbose("SCCloudShelfService", "cur == null.");
            service.broadcastCloudShelfStatusChanged(id, 7);
            return;
        }

        int cnt = cur.getCount();
        cur.close();

        if (cnt != 1) {
            ErrorLogger.logInfo("SCCloudShelfService", "Cancel_Err_001");
            service.broadcastCloudShelfStatusChanged(id, 7);
            return;
        }

        // If a cancel is already in progress, this request is dropped without a broadcast.
        if (statusMonitor.isSyncing()) {
            ErrorLogger.logVerbose("SCCloudShelfService", "cancel is skipped.");
            return;
        }

        // The syncing flag and target id are set before cancelDownload so the download side can
        // see which item was cancelled.
        statusMonitor.setSyncing(true);
        statusMonitor.setStatus(id);
        downloadClient.cancelDownload();
        return;
    }

    @Override
    public void cancelAll(int dwlIdx) throws RemoteException {
        ErrorLogger.logInfo("SCCloudShelfService", "cancelAll: cookie=" + dwlIdx);

        cancelAllDownloads();
    }

    void cancelAllDownloads() throws RemoteException {
        ErrorLogger.logInfo("SCCloudShelfService", "cancelAll");
        // The database rows are marked first. The downloader and delivery service are stopped only
        // when the service has not already cancelled.
        cancelAllInternal();
        if (service.isAlreadyCanceled()) {
            return;
        }
        statusMonitor.setCancelAllStatus2(true);
        downloadClient.cancelDownload();
        service.getDeliveryService().cancelAll();
    }

    @Override
    public void delete(int id, int idx) throws RemoteException {
        ErrorLogger.logInfo("SCCloudShelfService", "delete: id = " + idx);

        Uri uri;
        int result;
        if (idx == -1) {
            ErrorLogger.logInfo("SCCloudShelfService", "Del_Err_003");
            service.broadcastCloudShelfStatusChanged(idx, 7);
            return;
        }

        uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");

        // Id 0 is never deleted. Its row is reset to status 8 with thumbnail and download type
        // cleared.
        if (idx == 0) {
            ContentValues values = new ContentValues();
            SyncUtils.putIntValue(values, CloudShelfColumns.STATUS, 8);
            values.putNull(CloudShelfColumns.THUMBNAIL_PATH);
            values.putNull(CloudShelfColumns.DOWNLOAD_TYPE);

            String where = CloudShelfColumns.CLOUD_SHELF_ID + "='" + idx + "'";
            try {
                result = contentResolver.update(uri, values, where, null);
            } catch (Exception e) {
                ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
                service.broadcastCloudShelfStatusChanged(idx, 7);
                return;
            }
            if (result == 1) {
                service.broadcastCloudShelfStatusChanged(idx, 6);
            } else {
                ErrorLogger.logVerbose("SCCloudShelfService", "Fail: ID_SOFTWARE delete.");
                service.broadcastCloudShelfStatusChanged(idx, 7);
            }
            return;
        }

        // Temporary files are removed before the row, whether or not the row delete later
        // succeeds.
        CloudShelfDownloader.deleteTmpFiles(context.getContentResolver(), idx, 7, true, true, true);

        // Rows in statuses 1 to 5 may be deleted. Status 0 (waiting) is left in place.
        String del = "(" + CloudShelfColumns.DOWNLOAD_TYPE + "='7') AND ("
                + CloudShelfColumns.STATUS + "='4' OR " + CloudShelfColumns.STATUS + "='5' OR "
                + CloudShelfColumns.STATUS + "='1' OR " + CloudShelfColumns.STATUS + "='2' OR "
                + CloudShelfColumns.STATUS + "='3')" + " AND " + CloudShelfColumns.CLOUD_SHELF_ID + "='" + idx + "'";
        try {
            result = contentResolver.delete(uri, del, null);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            // Mapping an exception to -1 makes it report status 7 like any count other than one.
            result = -1;
        }
        if (result == 1) {
            service.broadcastCloudShelfStatusChanged(idx, 6);
        } else {
            ErrorLogger.logInfo("SCCloudShelfService", "Del_Err_001");
            service.broadcastCloudShelfStatusChanged(idx, 7);
        }
        return;
    }

    @Override
    public void deleteAll(int id) throws RemoteException {
        ErrorLogger.logInfo("SCCloudShelfService", "deleteAll");

        Uri uri;
        int result;
        uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");

        // Only rows in status 5 with download type 7 are deleted.
        String del = "(" + CloudShelfColumns.DOWNLOAD_TYPE + "='7') AND ("
                + CloudShelfColumns.STATUS + "='5')";
        try {
            result = contentResolver.delete(uri, del, null);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            service.broadcastCloudShelfAllStatusChanged(7);
            return;
        }

        // The id 0 row in status 5 is reset instead of deleted, as in delete.
        String software_del = CloudShelfColumns.STATUS + "='5' AND " + CloudShelfColumns.CLOUD_SHELF_ID + "='0'";
        ContentValues values = new ContentValues();
        SyncUtils.putIntValue(values, CloudShelfColumns.STATUS, 8);
        values.putNull(CloudShelfColumns.THUMBNAIL_PATH);
        values.putNull(CloudShelfColumns.DOWNLOAD_TYPE);
        try {
            contentResolver.update(uri, values, software_del, null);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            service.broadcastCloudShelfAllStatusChanged(7);
            return;
        }
        // Only the count from the delete decides between 6 and 7. The id 0 reset's count is not
        // used.
        if (result > 0) {
            service.broadcastCloudShelfAllStatusChanged(6);
        } else {
            ErrorLogger.logInfo("SCCloudShelfService", "DelAll_Err_001");
            service.broadcastCloudShelfAllStatusChanged(7);
        }
        return;
    }

    public void cancelAllInternal() throws RemoteException {
        ErrorLogger.logInfo("SCCloudShelfService", "cancelAllAction");

        // A non-zero reason ends the call with its own error handling and the sync notifications
        // cancelled; no rows are changed.
        final int reason = checkSyncReason();
        if (reason != 0) {
            ErrorLogger.logInfo("SCCloudShelfService", "reason != 0 : " + reason);
            handleReasonError(reason);
            cancelSyncNotifications();
            return;
        }

        Uri uri;
        uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");

        ContentValues values = new ContentValues();
        SyncUtils.putIntValue(values, CloudShelfColumns.STATUS, 9);

        // Active (4) and waiting (0) rows move to status 9.
        String where = "(" + CloudShelfColumns.DOWNLOAD_TYPE + "='7') AND ("
                + CloudShelfColumns.STATUS + " is '4' OR " + CloudShelfColumns.STATUS + " is '0')";

        try {
            contentResolver.update(uri, values, where, null);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            // Status 9 is broadcast on both paths, including when the update throws.
            service.broadcastCloudShelfAllStatusChanged(9);
            return;
        }
        service.broadcastCloudShelfAllStatusChanged(9);
        return;
    }

    @Override
    public int getCookie() throws RemoteException {
        return statusMonitor.generateId();
    }

    @Override
    public int getDlProgress(int cookie) throws RemoteException {
        // The stored percentage is truncated to an int. The cookie is not used.
        return (int) percent;
    }

    @Override
    public int getProgress(int cookie, int recitId) throws RemoteException {
        ErrorLogger.logInfo("SCCloudShelfService", "getProgress: id = " + recitId);

        Uri uri;
        uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");

        String[] projection = new String[]{
                CloudShelfColumns.STATUS
        };
        String where = CloudShelfColumns.CLOUD_SHELF_ID + "='" + recitId + "'";
        Cursor cur;
        try {
            cur = contentResolver.query(uri, projection, where, null, null);
        } catch (Exception e) {
            ErrorLogger.logVerbose("SCCloudShelfService", "Exception = " + e.getMessage());
            return 0;
        }

        if (cur == null) {
            ErrorLogger.logInfo("SCCloudShelfService", "cur == null");
            return 0;
        }

        // Any lookup that fails, finds no row, finds more than one row, or cannot be parsed
        // returns 0.
        if (cur.getCount() != 1) {
            ErrorLogger.logVerbose("SCCloudShelfService", "count != 1");
            cur.close();
            return 0;
        }

        if (false == cur.moveToFirst()) {
            ErrorLogger.logVerbose("SCCloudShelfService", "false == cur.moveToFirst()");
            cur.close();
            return 0;
        }

        String statusStr = cur.getString(cur.getColumnIndex(CloudShelfColumns.STATUS));

        cur.close();

        if (statusStr == null) {
            ErrorLogger.logVerbose("SCCloudShelfService", "status == null");
            return 0;
        }
        int status = 0;
        try {
            status = Integer.parseInt(statusStr);
        } catch (NumberFormatException ignored) {
            ErrorLogger.logVerbose("SCCloudShelfService", "NumberFormatException: statusStr = " + statusStr);
            return 0;
        }
        // A waiting item reports the overall sync status, and a finished item (status 5) reports
        // 100. Every other status reports 0.
        if (status == 0) {
            return getSyncStatus();
        } else if (status == 5) {
            return 100;
        }
        return 0;
    }

    public void startAtEpoch(int callerId, String clientId, int flag) {
        // "19700101000000" is the epoch in yyyyMMddHHmmss form, so the bookmark sync runs from the
        // start.
        syncBookMarkData(callerId, clientId, "19700101000000", flag);
    }

    public void startSyncTypeFour(int callerId, String clientId, int flag) {
        // The last bookmark sync time is used, with the epoch as the fallback.
        String currentDateTime = getBookmarkLastSync(context, "19700101000000");
        syncBookMarkData(callerId, clientId, currentDateTime, flag);
    }

    @Override
    public int checkRestorationDB() {
        int restorationFlag = 0;
        Uri uri;
        uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "config");

        Cursor cur;
        String[] projection = new String[]{
                ConfigTable.COLUMN_KEY,
                ConfigTable.COLUMN_VALUE
        };
        String where = projection[0] + " = 'restoration_flag_302'";
        try {
            cur = contentResolver.query(uri, projection, where, null, null);
        } catch (SQLiteFullException e) {
            ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e);
            ProgressState progressInfo = new ProgressState(120, 21002);
            return progressInfo.status;
        } catch (Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e);
            ProgressState progressInfo = new ProgressState(270, 71037);
            return progressInfo.status;
        }

        if (cur == null) {
            ErrorLogger.logError("SCCloudShelfService", "cur == null.");
            ProgressState progressInfo = new ProgressState(220, 21009);
            return progressInfo.status;
        }

        // A missing row, duplicate rows or an unparsable value all count as flag 0.
        if (cur.getCount() == 1) {
            cur.moveToFirst();
            String restoration_flag_302str = cur.getString(cur.getColumnIndex(projection[1]));
            try {
                restorationFlag = Integer.parseInt(restoration_flag_302str);
            } catch (Exception e) {
                restorationFlag = 0;
            }
        } else {
            restorationFlag = 0;
        }

        cur.close();

        // Only flags 2 and 3 count as restored and return 0. Anything else returns 2.
        if ((restorationFlag != 2) && (restorationFlag != 3)) {
            return 2;
        } else {
            return 0;
        }
    }

    public int markRestored() {
        Uri uri;
        uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "config");

        String updateWhere = ConfigTable.COLUMN_KEY + " = 'restoration_flag_302'";

        ContentValues values = new ContentValues();
        // Writing 2 makes checkRestorationDB return 0 from then on. A failed write returns 2.
        SyncUtils.putIntValue(values, ConfigTable.COLUMN_VALUE, 2);
        try {
            contentResolver.update(uri, values, updateWhere, null);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            return 2;
        }
        return 0;
    }

    @Override
    public void registerCallback(int dwlIdx, DownloadCallback cb) throws RemoteException {
        callback.register(dwlIdx, cb);
    }

    @Override
    public void restart(int id, int restartId) throws RemoteException {
        ErrorLogger.logInfo("SCCloudShelfService", "restart: id = " + restartId);

        Uri uri;
        int result;
        uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");

        ContentValues values = new ContentValues();
        SyncUtils.putIntValue(values, CloudShelfColumns.STATUS, 4);
        // Only a paused (2) or cancelled (3) row is moved back to active (4). The download is
        // started only after exactly one row changed.
        String where = "(" + CloudShelfColumns.DOWNLOAD_TYPE + "='7') AND ("
                + CloudShelfColumns.STATUS + "='2' OR " + CloudShelfColumns.STATUS + "='3')" + " AND "
                + CloudShelfColumns.CLOUD_SHELF_ID + "='" + restartId + "'";
        try {
            result = contentResolver.update(uri, values, where, null);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            service.broadcastCloudShelfStatusChanged(restartId, 7);
            return;
        }

        if (result == 1) {
            service.broadcastCloudShelfStatusChanged(restartId, 4);
            startDownload2(id, restartId);
        } else {
            ErrorLogger.logInfo("SCCloudShelfService", "Start_Err_001");
            service.broadcastCloudShelfStatusChanged(restartId, 7);
        }
        return;
    }

}
