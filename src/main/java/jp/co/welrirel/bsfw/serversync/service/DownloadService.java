/*
 * Queues content downloads as rows of a "downloads" provider table and works through them on a
 * background handler, serving clients through the generated remote stub. Clients add rows in
 * waiting status 4 with addDownloadList. startDownloadTask then posts one shared runnable that
 * keeps taking the lowest-id waiting row, marks it working (0) and dispatches on its action to the
 * staged ticket, contents, thumbnail and book-info download, the delivery service, recommend
 * handling or message download. Failures pass through failRequest and handleError, which rewrite
 * the row's status and error detail, can push every waiting row into the same state, and broadcast
 * through the owning service. Item cancel, cancel-all and pause travel as flags on the shared
 * status monitor, which the worker polls between stages. Progress arrives through onProgress and
 * is kept in shared preferences when a download stops, while sample downloads run separately on
 * their own handler and downloader.
 */
package jp.co.welrirel.bsfw.serversync.service;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.serversync.ContentDownloader;
import jp.co.welrirel.bsfw.serversync.DownloadCallback;
import jp.co.welrirel.bsfw.serversync.DownloadCallbackList;
import jp.co.welrirel.bsfw.serversync.DownloadRequest;
import jp.co.welrirel.bsfw.serversync.ISCDownloadService;
import jp.co.welrirel.bsfw.serversync.ProgressListener2;
import jp.co.welrirel.bsfw.serversync.ServerConfig;
import jp.co.welrirel.bsfw.serversync.ServerResult;
import jp.co.welrirel.bsfw.serversync.SyncUtils;
import jp.co.welrirel.bsfw.serversync.UrlNormalizer;
import jp.co.welrirel.bsfw.serversync.CrashHandler;
import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import app.log.Logger;

/**
 * Acts as the ProgressListener2 of the queue downloader only (set in the constructor), so
 * onProgress feeds the progress fields that the worker loop shares with getProgress;
 * sampleDownloader reports no progress here.
 */
public class DownloadService extends ISCDownloadService.Stub implements ProgressListener2 {
    private static final String TAG = "SCDownloadService";
    /**
     * Read size for the copy loop in appendFile; each read moves at most 1024 bytes from the
     * ticket file to the end of the content file.
     */
    private static final int BUFFER_SIZE = 1024;
    /**
     * A downloadId of -1 marks a request with no row; updateDb and deleteDownloadRow refuse it
     * before touching the provider.
     */
    private static final int INVALID_VALUE = -1;

    private final static int STATUS_QUEUED = 1;
    private final static int STATUS_RUNNING = 2;
    private final static int STATUS_PAUSED = 3;
    private final static int STATUS_DONE = 4;

    /**
     * contentsHandler runs the queue worker and sampleHandler runs sample downloads, so a long
     * queue and a sample download proceed on separate handlers.
     */
    private Handler contentsHandler;
    private Handler sampleHandler;
    /**
     * Switches mobile data off for LAN-only requests in setNetwork, and back on at the end of each
     * sample download.
     */
    private PowerService dataConnection;
    /**
     * Progress snapshots keyed by the download id as a decimal string. saveProgress writes them on
     * cancel and on several handleError paths, getProgress reads them for rows that are not
     * working, and restart, restartAll and delete clear them.
     */
    private SharedPreferences progressPrefs;
    private static final String PREFS_PROGRESS = "progress_values";

    /**
     * One instance is posted for every start; the suspended flag on the monitor keeps a second
     * post from happening while it runs.
     */
    private Runnable downloadRunnable;
    private Context context;
    /**
     * Written only by hasBlockingStatus (-1 when nothing blocks, else 1 no storage, 2 no network,
     * 3 cancel-all, 4 item cancel) and read by handlePause right after it, so the two calls must
     * stay paired.
     */
    private int pauseReason;

    /**
     * The four weights split the percentage range of one download between its stages;
     * setProgressWeights fills them per request and onProgress scales each stage's own 0-100
     * progress by them.
     */
    public int thumbnailWeight;  // サムネイルDLの割合
    public int contentsWeight;   // コンテンツDLの割合
    public int ticketWeight;     // チケットDLの割合
    public int bookinfoWeight;   // 書誌DLの割合

    /**
     * Percentage already reached when the current stage began. processDownloadSteps raises it to
     * 10, 80, 90 and 100 as stages finish, and onProgress adds the scaled stage progress on top.
     */
    public int progressBase;       // DL中ファイルの進行度の基準値
    /**
     * downloader serves the queue and reports progress to this class; sampleDownloader serves
     * sample downloads, so cancelConnection on one leaves the other running.
     */
    private ContentDownloader downloader;
    private ContentDownloader sampleDownloader;

    /**
     * Snapshot of the active network taken at the start of processRequest; handleError tests this
     * snapshot instead of asking again, so its answer reflects the state when the request began.
     */
    private NetworkInfo activeNetwork;

    private SCStatusMonitor statusMonitor;
    private PowerManager powerManager;
    private NotificationManager notificationManager;
    private SCService service;
    private ContentResolver resolver;

    private DownloadCallbackList cl;

    /**
     * Reset to 0 before each queued request and updated as each stage finishes and on every
     * onProgress call; getProgress returns it for the working row and saveProgress persists it.
     */
    private int currentProgress = 0; // 最後にbroadcastされた値

    /**
     * The owning service doubles as the Context. statusMonitor is fetched before either downloader
     * is built because both receive it, and the progress preferences are opened on the application
     * context in private mode.
     */
    public DownloadService(SCService mainService, DownloadCallbackList list) {
        this.service = mainService;
        this.cl = list;
        this.context = service;
        statusMonitor = service.getStatusMonitor();
        this.downloader = new ContentDownloader(context, statusMonitor);
        this.resolver = context.getContentResolver();
        this.contentsHandler = service.getContentsDLHandler();
        this.sampleHandler = service.getSampleContentsDLHandler();
        this.downloadRunnable = new DownloadRunnable();
        this.notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Only the queue downloader gets this listener, so sample progress never reaches
        // onProgress.
        downloader.setListener(this);
        sampleDownloader = new ContentDownloader(context, statusMonitor);

        dataConnection = new PowerService(service);

        progressPrefs = service.getApplicationContext().getSharedPreferences(PREFS_PROGRESS,
                Context.MODE_PRIVATE);
    }

    /**
     * Clears both ongoing-download notifications; the worker calls it once the queue has drained.
     */
    private void cancelDownloadNotifications() {
        service.cancelDownloadingContentNotification();
        service.cancelDownloadingVersionUpNotification();
    }

    /**
     * Each runnable installs its handler on the current thread at the start of run and removes it
     * before returning, so the handler covers only the time that runnable executes.
     */
    private static final CrashHandler SAMPLE_EXCEPTION_HANDLER = new CrashHandler("DLSampleRun");
    private static final CrashHandler DOWNLOAD_EXCEPTION_HANDLER = new CrashHandler("DownloadRun");

    /**
     * Worker that drains the waiting queue one request at a time and then performs the
     * end-of-queue cleanup: database backup, notification removal, flag reset and service stop.
     */
    private class DownloadRunnable implements Runnable {
        @Override
        public void run() {
            Thread.currentThread().setUncaughtExceptionHandler(DOWNLOAD_EXCEPTION_HANDLER);
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            ErrorLogger.logInfo(TAG, "DownloadRun Runnable run()");

            // The suspended flag marks the worker as running; startDownloadTask returns without
            // posting while it is set, which keeps a second copy of this runnable out of the
            // handler queue.
            if(statusMonitor.isSuspended() == false) {
                statusMonitor.setSuspended(true); // 重複起動防止
            }
            ContentResolver knjResolver = context.getContentResolver();
            if(knjResolver != null){
                // Passes true to the static power-state call on the context's resolver before any
                // download starts; a null resolver skips the call.
                PowerService.set3GPowerState(knjResolver, true);
            }

            // The loop ends only when countWaiting reports zero or less, which includes its -1 on
            // a failed query. The count is re-queried on every pass, so rows that clients add
            // while the loop runs are picked up without a new post.
            while (true){
                ErrorLogger.logInfo(TAG, "isEmpty() = " + isQueueEmpty());
                if(isQueueEmpty() == true){
                    break; // 0件の場合におわり
                }
                // Starting each request at 0 keeps getProgress from reporting the previous
                // request's final percentage for the newly working row.
                DownloadService.this.currentProgress = 0;
                // Takes the lowest-id waiting row; on null (failed query or empty result) this
                // pass only does the cancel cleanup below.
                final DownloadRequest request = getNextRequest();
                if(request != null){
                    statusMonitor.setType(request.action);
                    notifyDownloadingContent(request.action);
                    processRequest(request);
                }
                // An item cancel is one-shot: after the request finishes, any pending cancel flag
                // is cleared so it cannot stop the next request. A mismatch between the cancel
                // target and this request is only logged, and the flag is still reset.
                if(statusMonitor.isSyncing()){
                    if(request != null && statusMonitor.getStatus() != request.downloadId) {
                        ErrorLogger.logInfo(TAG, "CancelID mismatch... CancelID=" + statusMonitor.getStatus() + " downloadID=" + request.downloadId);
                    }
                    statusMonitor.reset();
                }
            }
            // databaseのバックアップ
            {
                // After the queue drains, an insert with empty values on the backup_database path
                // asks the contents provider for a database backup; a full disk or any other
                // failure is logged and the shutdown continues.
                Uri uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "backup_database");
                ContentValues values = new ContentValues();
                try {
                    resolver.insert(uri, values);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logInfo(TAG, "SQLiteFullException = " + e.getMessage());
                } catch (Exception e) {
                    ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
                }
            }

            // Notifications go first, then the suspended flag is cleared and the type set to -1,
            // and only then is the queue checked again.
            cancelDownloadNotifications();
            statusMonitor.setSuspended(false);          // ダウンロード処理完了
            statusMonitor.setType(-1);                  // 無効なタイプ
            // startDownloadTask returns early while the flag is set, so a request queued after the
            // loop found the queue empty is started here.
            if (isQueueEmpty() == false) {
                startDownloadTask(0, -1);
            }

            // Pairs with startSCServiceSelf in startDownloadTask. The thread's crash handler is
            // removed last, so errors raised while stopping the service still reach it.
            service.stopSCServiceSelf();
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
    }

    /**
     * Sends the server acknowledgement for a finished download and returns 0 when the downloader
     * reports status 0, otherwise -1; for actions 1 and 3 this value becomes the return of
     * processDownloadSteps.
     */
    private int sendAck(DownloadRequest req) {
        if (downloader.sendAck(req.contentsId, req.ackUrl).status == 0) {
            ErrorLogger.logInfo(TAG, "Success ACK");
            return 0;
        }
        ErrorLogger.logInfo(TAG, "Error ACK");
        return -1;
    }

    /**
     * Actions 1, 3 and 4 (store, subs and dlinfo in the legend logged by processRequest) are the
     * user-visible download rows. Only they get progress and status broadcasts, and handleError
     * deletes rows of any other action instead of recording an error status.
     */
    private boolean isDownloadAction(int action){
        if(action == 1 ||
           action == 3 ||
           action == 4) {
            return true;
        }
        return false;
    }

    /**
     * Returns true to allow the download. Only actions 1, 3 and 6 are checked against the contents
     * table. With no matching row all three pass; with one row 1 and 3 pass as re-downloads and 6
     * is refused; more than one row refuses all. A full database is rethrown so processRequest can
     * report 120/20002, while any other query failure or a null cursor refuses.
     */
    private boolean checkContentsDuplicate(int action, String contentsId, String fontId) throws SQLiteFullException {
        if((action != 1) &&
             (action != 3) &&
             (action != 6)){
            return true; // 許可する
        }
        if (SyncUtils.isEmpty(contentsId)) {
            ErrorLogger.logVerbose(TAG, "KJFContentsTable.CONTENTS_ID : invalid data");
            return false;
        }

        Uri uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "contents");
        String[] projection = {ContentsColumns.CONTENTS_ID, ContentsColumns.CONTENTS_STATUS};
        String selectionClause = ContentsColumns.CONTENTS_ID + "='"+ SyncUtils.escapeQuotes(contentsId) + "'";
        Cursor cur = null;
        try {
            cur = resolver.query(uri, projection, selectionClause, null, null);
        } catch (SQLiteFullException e) {
            ErrorLogger.logInfo(TAG, "SQLiteFullException: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            ErrorLogger.logDebug(TAG, "Exception: " + e.getMessage());
            return false;
        }

        if(cur == null){
            ErrorLogger.logVerbose(TAG, "cur == null.");
            return false;
        }

        int count = cur.getCount();
        if (count == 0) {
            cur.close();
            return true;
        }
        if (count == 1) { // 同じものが1件存在した場合の処理
            if(action == 1){
                cur.close();
                return true;
            }
            else if(action == 3){
                cur.close();
                return true;
            }
            else if(action == 6){
                ErrorLogger.logInfo(TAG, "Recommend (KJFContentsTable): Same contentsID exist. contentsID = " + contentsId);
                // おすすめの場合は読み飛ばし
                cur.close();
                return false;
            }
            else{
                ErrorLogger.logVerbose(TAG, "checkContentID : NOT SUPPORT ACTION : Same contentsID exist. contentsID = " + contentsId);
                cur.close();
                return false;
            }
        }
        else{
            ErrorLogger.logVerbose(TAG, "count != 1, count != 0");
            cur.close();
            return false;
        }
    }

    /**
     * Writes a client's request into the downloads table keyed on contents id and returns whether
     * it was stored. Zero matches insert a new row and announce its id, and one match updates that
     * row unless it is working (status 0). An empty contents id, a failed query, a null cursor or
     * more than one match stores nothing and returns false, which addDownloadList passes back to
     * the client.
     */
    private boolean upsertDownloadRow(String contentsId, String fontId, ContentValues values){
        if (SyncUtils.isEmpty(contentsId)) {
            ErrorLogger.logVerbose(TAG, "KJFContentsTable.CONTENTS_ID : invalid data");
            return false;
        }
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");

        // 同一のcontents_idが存在しているかチェック
        String[] projection = {
                DownloadColumns.CONTENTS_ID,
                DownloadColumns.ACTION,
                DownloadColumns.STATUS,
                DownloadColumns.ID,
                DownloadColumns.CHECKSUM};
        String selectionClause = DownloadColumns.CONTENTS_ID + "='"+ SyncUtils.escapeQuotes(contentsId) + "'";
        Cursor cur_dl = null;
        try {
            cur_dl = resolver.query(uri, projection, selectionClause, null, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
            return false;
        }
        if(cur_dl == null){
            ErrorLogger.logInfo(TAG, "cur_dl == null");
            return false;
        }
        int count_dl = cur_dl.getCount();
        if (count_dl == 1) { // すでに一件存在している場合
            cur_dl.moveToFirst();
            int dbStatus = cur_dl.getInt(cur_dl.getColumnIndex(DownloadColumns.STATUS));
            int downloadId = cur_dl.getInt(cur_dl.getColumnIndex(DownloadColumns.ID));
            final String oldChecksum =
                    cur_dl.getString(cur_dl.getColumnIndex(DownloadColumns.CHECKSUM));
            cur_dl.close();

            // A row the worker is processing is left untouched, so re-adding a working download is
            // refused and its stored values are kept.
            if (dbStatus == 0) {
                // ダウンロード中は何もしない。
                ErrorLogger.logInfo(TAG, "status == SCRequest.STATUS_WORKING");
                return false;
            }
            // When the checksum differs, the row's content files are removed through
            // deleteContentFiles before the new values overwrite the row.
            if (!checksumMatches(values, oldChecksum)) {
                // checksumが異なる場合はファイルを削除して、DBの中身を書き換える
                ContentDownloader.deleteContentFiles(context.getContentResolver(),
                        downloadId,
                        7,
                        true, true, true);
            } else{
                // checksumが一緒だった場合はファイル名を残す
                values.remove(DownloadColumns.CONTENTS_FILENAME);
                values.remove(DownloadColumns.CONTENTS_TMP_FILENAME);
            }

            // The update is keyed by contents id, so the status 4 and download flag 0 that
            // addDownloadList placed in values put the row back in the waiting queue.
            String whereClause = DownloadColumns.CONTENTS_ID + "='" + SyncUtils.escapeQuotes(contentsId) + "'";
            try{
                resolver.update(uri, values, whereClause, null);
            } catch (Exception e){
                ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
                return false;
            }
            return true;
        }
        else if (count_dl == 0) { // まったくデータが存在しない場合

            cur_dl.close();
            Uri row = null;
            try{
                row = resolver.insert(uri, values);
            } catch (Exception e){
                ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
                return false;
            }
            // The last segment of the inserted row's URI is parsed as the numeric row id for the
            // added-item broadcast; a null URI skips the broadcast but still returns true.
            if(row != null) {
                service.broadcastItemAdded(Integer.parseInt(row.getLastPathSegment()));
            }
            return true;
        }

        cur_dl.close();
        ErrorLogger.logVerbose(TAG, "count_dl != 1, count_dl != 0");
        return false;
    }

    private boolean hasFlag(int flag, int mask) {
        return (flag & mask) > 0;
    }

    private boolean contentFileExists(String contentsId) {
        String fullpath = SyncUtils.buildExternalPath("/SND/0001/contents/", contentsId);
        if(fullpath == null){
            ErrorLogger.logInfo(TAG, "checkExistContentFile: fullpath == null");
            return false;
        }
        File file = new File(fullpath);
        return file.exists();
    }

    /**
     * Allows a recommend only when the contents table has no row with that id; an empty id, any
     * query failure (including a full disk) or a null cursor also refuses. processRequest deletes
     * the recommend row when this returns false.
     */
    private boolean checkRecommendDuplicate(String contentsId) {
        if(SyncUtils.isEmpty(contentsId)){
            ErrorLogger.logVerbose(TAG, "KJFContentsTable.CONTENTS_ID : invalid data");
            return false;
        }

        Uri uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "contents");
        String[] projection = {ContentsColumns.CONTENTS_ID};
        String selectionClause = ContentsColumns.CONTENTS_ID + "='" + SyncUtils.escapeQuotes(contentsId) + "'";

        Cursor cur = null;
        try{
            cur = resolver.query(uri, projection, selectionClause, null, null);
        } catch(SQLiteFullException e){
            ErrorLogger.logInfo(TAG, "SQLiteFullException = " + e.getMessage());
            return false;
        } catch (Exception e) {
            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
            return false;
        }

        if(cur == null){
            ErrorLogger.logInfo(TAG, "cur == null.");
            return false;
        }

        int count = cur.getCount();
        cur.close();

        if (count == 0) {
            // 重複がなければ処理を許可
            return true;
        } else {
            ErrorLogger.logInfo(TAG, "Reject checkRecommendDL. contentID = " + contentsId);
            return false;
        }

	}

    /**
     * Treats the literal text "null" like a null or empty string, so a ticket URL stored as that
     * text counts as absent; processDownloadSteps uses this to choose between the ticket and
     * no-ticket flows.
     */
    private boolean isValidString(String str){
        if (str== null || "null".equals(str) || "".equals(str)){
            return false;
        }
        return true;
    }

    /**
     * Ensures the covers folder and its .nomedia marker exist under external storage. mkdir
     * creates only the last directory, so the parent path must already exist; entries that already
     * exist are accepted. Any creation failure returns false, which processRequest turns into
     * 170/70039, and progress messages are logged at error level.
     */
    private static boolean createCoversFolder() {
            final String covers = ExternalStorage.getExternalStorageDirectory().getPath() + "/SND/0001/covers";
            ErrorLogger.logError(TAG, "crateing directory: " + covers);
            final File coversFile = new File(covers);
            if (!coversFile.exists()) {
                    try {
                            if (!coversFile.mkdir()) {
                                    ErrorLogger.logError(TAG, "createCoversFolder: case 1");
                                    return false;
                            }
                    } catch (SecurityException e) {
                            ErrorLogger.logError(TAG, "createCoversFolder: case 2");
                            return false;
                    }
            }

            final String nomediaFilename = covers + "/.nomedia";
            ErrorLogger.logError(TAG, "crateing file: " + nomediaFilename);
            final File nomediaFile = new File(nomediaFilename);
            if (!nomediaFile.exists()) {
                    try {
                            if (!nomediaFile.createNewFile()) {
                                    ErrorLogger.logError(TAG, "createCoversFolder: case 3");
                                    return false;
                            }
                    } catch (IOException e) {
                            ErrorLogger.logError(TAG, "createCoversFolder: case 4");
                            return false;
                    }
            }
            ErrorLogger.logError(TAG, "createCoversFolder: case 5");
            return true;
    }

    /**
     * 指定したキューを削除する
     */
    private boolean deleteDownloadRow(DownloadRequest req) {
        // Deletes the row by id and reports success only when exactly one row went away; a -1 id
        // or a provider exception returns false without deleting.
        if(req.downloadId == INVALID_VALUE){
            ErrorLogger.logInfo(TAG, "deleteDB: parameter is wrong.");
            return false;
        }
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
        String where = DownloadColumns.ID + "='" + req.downloadId + "'";
        int result = 0;
        try{
            result = resolver.delete(uri, where, null);
        } catch (Exception e){
            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
            return false;
        }
        if(result != 1) {
            ErrorLogger.logInfo(TAG, "deleteDB: DB delete: result != 1");
            return false;
        }
        return true;
    }

    /**
     * Used by the recommend reference flow when the book-info download fails. Step 4 is marked on
     * the request first, then files are reset with a null result, which makes resetFiles delete
     * all content files, before the error is recorded.
     */
    private void failBookinfo(DownloadRequest req, ServerResult result){
        // 書誌情報取得した後のエラー処理
        req.markStepDone(4);
        resetFiles(req.downloadId, req.downloadFlag, req.action, null);
        handleError(req, result);
    }

    /**
     * Removes every message (5) and recommend (6) row whatever its status; handleError calls it
     * when a failure should drop those rows rather than leave them queued. The logged count stays
     * -1 when the delete throws.
     */
    private void deleteMessageAndRecommend() {
        ErrorLogger.logInfo(TAG, "deleteMessageAndRecommend");
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
        String whereClause = DownloadColumns.ACTION + "='6' OR " + DownloadColumns.ACTION + "='5'";
        int count = -1;
        try{
            count = resolver.delete(uri, whereClause, null);
        } catch (Exception e){
            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());

        }
        ErrorLogger.logInfo(TAG, "deleteMessageAndRecommend: count = " + count);
    }

    /**
     * Runs the staged download for one request and then finishes it. Each pass first checks the
     * blocking conditions, then performs the first stage not yet marked: ticket (1), contents (2),
     * thumbnail (4), book info (8). A failed stage goes through failRequest and returns -1. After
     * the loop it syncs and completes by action: 6 acks and deletes the row, 1 and 3 set status 5
     * and return the ack result, and any other action is an error.
     */
    private int processDownloadSteps(DownloadRequest request) {
        request.downloadFlag = 0;
        // コンテンツダウンロード処理
        ServerResult result = null;
        ServerResult bifileResult = null;

        // 完了フラグ
        int completedFlag = isValidString(request.ticketUrl) ? 15 : 14;
        // Also resets progressBase to 0 and picks the stage weights that onProgress uses for this
        // request.
        setProgressWeights(isValidString(request.ticketUrl));

        // チェックフラグ
        boolean createdBifile = downloader.hasTmp2File(request);
        while(request.downloadFlag != completedFlag) {

            // ステータスチェック
            if(hasBlockingStatus(request.action)) {
                int ret = handlePause(request);
                if(ret != 0){
                    return -1;
                }
            }

            if(!request.isStepDone(1) && (isValidString(request.ticketUrl)) ) {
                // チケットURLが存在し、チケットDLが済んでいない場合、チケットをダウンロード
                ErrorLogger.logInfo(TAG, "DL ticket");

                if(createdBifile){
                    ErrorLogger.logInfo(TAG, "SKIP DL ticket!");
                }else{
                    result = downloader.downloadTicket(request);
                    if(result.status != 0){
                        ErrorLogger.logInfo(TAG, "Error: DL ticket");
                        failRequest(request, result);
                        return -1;
                    }
                }

                // Stage 1 finished: the broadcast percentage jumps to 10 and the base for later
                // scaled progress moves with it.
                request.markStepDone(1);
                broadcastProgress(request.downloadId, 10, request.action);
                currentProgress = 10;
                progressBase = 10;

            } else if(!request.isStepDone(2)){
                // コンテンツDLが一度も行われていない場合、コンテンツをダウンロード
                ErrorLogger.logInfo(TAG, "DL contents");

                if(!createdBifile){
                    if(isValidString(request.ticketUrl)){
                        if(!request.isStepDone(1)){
                           // チケットのダウンロードが完了していなければ処理しない
                           ErrorLogger.logInfo(TAG, "Ticket file not donwload.");
                           break;
                        }
                    }

                    // A result of 1 fails the request with 280/80001, the same code an item cancel
                    // produces; values other than 0 and 1 download the contents anew.
                    int downloadFlag = downloader.getTmp1Size(request);
                    if (downloadFlag == 0) {
                        // If .tmp1 is valid, the content is already downloaded. skip to append.
                    } else if (downloadFlag == 1) {
                        result = new ServerResult(280, 80001);
                        failRequest(request, result);
                        return -1;
                    } else {
                        result = downloader.downloadContents(request);
                        if (result.status != 0) {
                            ErrorLogger.logInfo(TAG, "Error: DL contents");
                            failRequest(request, result);
                            return -1;
                        }
                    }

                    // With a ticket, the ticket file is appended to the content file, and any
                    // append failure is replaced by 270/70007 before failRequest, so appendFile's
                    // own code is discarded. Without a ticket, completeDownload moves the file
                    // state straight from DOWNLOADED (.tmp1) to APPENDED (.tmp2).
                    if (isValidString(request.ticketUrl)){
                        bifileResult = appendFile(request);
                        if (bifileResult.status != 0){
                            ErrorLogger.logVerbose(TAG, "Error : bindFile ");
                            bifileResult = new ServerResult(270, 70007);
                            failRequest(request, bifileResult);
                            return -1;
                        }
                        ErrorLogger.logInfo(TAG, "Success : bindFile ");
                    } else {
                        // チケットのダウンロードが必要ない場合、コンテンツのダウンロード完了後に状態変更
                        result = downloader.completeDownload(request, ".tmp1",
                                ".tmp2", ContentDownloader.DownloadState.DOWNLOADED, ContentDownloader.DownloadState.APPENDED);
                        if(result.status != 0){
                            failRequest(request, result);
                            return -1;
                        }
                    }
                }

                // Stage 2 finished at 80 percent, the same value the weights reach: 10 +
                // 100*70/100 with a ticket, 0 + 100*80/100 without.
                request.markStepDone(2);
                broadcastProgress( request.downloadId, 80, request.action);
                currentProgress = 80;
                progressBase = 80;
            } else if(!request.isStepDone(4)){
                // サムネDLが一度も行われていない場合
                ErrorLogger.logInfo(TAG, "DL thumbnail");
                // Thumbnail and book info add 10 percent each, bringing the total to 90 and then
                // 100.
                result = downloader.downloadThumbnail(request);
                if(result.status != 0){
                    ErrorLogger.logInfo(TAG, "Error: DL thumbnail");
                    failRequest(request, result);
                    return -1;
                }

                request.markStepDone(4);
                broadcastProgress(request.downloadId, 90, request.action);
                currentProgress = 90;
                progressBase = 90;
            } else if (!request.isStepDone(8)){
                // 書誌情報DLが一度も行われていない場合
                ErrorLogger.logInfo(TAG, "DL bookinfo");

                result = downloader.downloadBookInfo(request);

                if(result.status != 0){
                    ErrorLogger.logInfo(TAG, ": DL bookinfo: result = "
                                        + result.status + ", detail = " + result.progress + ", resCode = " + result.subStatus);
                    failRequest(request, result);
                    return -1;
                }

                request.markStepDone(8);

                broadcastProgress(request.downloadId, 100, request.action);
                currentProgress = 100;
                progressBase = 100;
            }
            ErrorLogger.logInfo(TAG, "request = " + request.stepFlags);
        }

        // Once all stages are done, the file named by the contents id in the contents folder is
        // removed before the sync.
        SyncUtils.deleteFile(SyncUtils.buildExternalPath("/SND/0001/contents/", request.contentsId));

        ErrorLogger.logInfo(TAG, "start sync");

        // The sync call completes before any of the change notifications, status updates and
        // acknowledgements below are issued.
        SCExecSync.sync();

        ErrorLogger.logInfo(TAG, "sync completed");
        ErrorLogger.logInfo(TAG, "download completed");

        switch (request.action) {
            case 6: {
                resolver.notifyChange(ContentProviderUtils.RECOMMEND_DOWNLOADED_URI, null);
                // For recommend (6) the ack result is ignored and the row is deleted, so a
                // finished recommend leaves no row; this branch always returns 0.
                sendAck(request);
                deleteDownloadRow(request);
                service.broadcastSuccessDownloadNotification();
                return 0;
            }
            case 3: {
                if (request.needsShelfRefresh()) {
                    resolver.notifyChange(ContentProviderUtils.ALLSHELF_CHANGED_URI, null);
                }
                resolver.notifyChange(ContentProviderUtils.PERIODICAL_DOWNLOADED_URI, null);

                // ステータスを完了(5)へ変更
                request.status = 5;
                if (!updateDb(request)) {
                    handleError(request, new ServerResult(270, 70014));
                    return -1;
                }
                service.broadcastStatusChanged(request.downloadId, request.status);
                service.broadcastSuccessDownloadNotification();

                // The ack is sent only after the completed status is stored; a failed ack returns
                // -1 but leaves the row at status 5.
                return sendAck(request);
            }
            case 1: {
                if (request.needsShelfRefresh()) {
                    resolver.notifyChange(ContentProviderUtils.ALLSHELF_CHANGED_URI, null);
                }
                resolver.notifyChange(ContentProviderUtils.BOOK_DOWNLOADED_URI, null);

                // ステータスを完了(5)へ変更
                request.status = 5;
                if (!updateDb(request)) {
                    handleError(request, new ServerResult(270, 70014));
                    return -1;
                }
                service.broadcastStatusChanged(request.downloadId, request.status);
                service.broadcastSuccessDownloadNotification();

                return sendAck(request);
            }
            default:{
                ErrorLogger.logVerbose(TAG, "Not Support action= " + request.action);
                request.errorDetail = 70008;

                // 対応できないデータが来た
                ErrorLogger.logVerbose(TAG, "Error: Not_Support_Action_Error = " + request.errorDetail);
                handleError(request, new ServerResult(270, 70008));
                return -1;
            }
        }
    }

    /**
     * Turns the reason left by hasBlockingStatus into a failure of this request. Reasons 1 to 3
     * always fail it, with 120/20001, 130/30001 or 180/80001. Reason 4 fails it with 280/80001
     * only when the monitor's cancel target equals this download id, and any other value fails
     * with 270/70008. Only a return of 0 lets the download continue.
     */
    private int handlePause(DownloadRequest request) {

        ServerResult res = null;
        ErrorLogger.logInfo(TAG, "isPaused() = true.");

        switch (pauseReason) {
            case 1: { // SDカードなし
                res = new ServerResult(120, 20001);
                failRequest(request, res);
                return -1;
            }
            case 2: { // ネットワークなし
                res = new ServerResult(130, 30001);
                failRequest(request, res);
                return -1;
            }
            case 3: { // 全キャンセル
                res = new ServerResult(180, 80001);
                failRequest(request, res);
                return -1;
            }
            case 4: { // キャンセル
                int status = statusMonitor.getStatus();
                if (request.downloadId == status) {
                    // 指定したIDの場合
                    res = new ServerResult(280, 80001);
                    failRequest(request, res);
                    return -1;
                } else {
                    ErrorLogger.logInfo(TAG, "Requested donwloadId is not WORKING.");
                    // A cancel aimed at another download cannot apply to this request, so the flag
                    // is dropped and 0 lets this request go on.
                    statusMonitor.setSyncing(false);
                    return 0;
                }
            }
            default: {
                ErrorLogger.logVerbose(TAG, "ERROR: Not Support PAUSE_REASON");
                res = new ServerResult(270, 70008);

                failRequest(request, res);
                return -1;
            }
        }
    }

    /**
     * Records why a single restart was refused: storage or network trouble (1, 2) sets the row to
     * status 2, cancel-all (3) to status 3, each with the matching error detail and a status
     * broadcast. The row is updated whatever its action or current status, and other reasons
     * change nothing.
     */
    private void broadcastPauseReason(int pauseReason, int downloadId) {
        int toStatus;
        ServerResult result = null;
        switch (pauseReason) {
            case 1: {
                toStatus = 2;
                result = new ServerResult(120, 20001);
                break;
            }
            case 2: {
                toStatus = 2;
                result = new ServerResult(130, 30001);
                break;
            }
            case 3: {
                toStatus = 3;
                result = new ServerResult(180, 80001);
                break;
            }
            default: {
                toStatus = -1;
                ErrorLogger.logInfo(TAG, "not support PAUSE_REASON");
                break;
            }
        }

        if (result != null) {
            ErrorLogger.logInfo(TAG, "[res] result: " + result.status + " detail: " + result.progress);
            if (result.progress != 80001) {
                // キャンセルしたことによるエラーはここで上げない
                service.broadcastReceivedError(result.progress);
            }
            updateStatusForId(downloadId, toStatus, result.progress);
            service.broadcastStatusChanged(downloadId, toStatus);
        }
    }

    /**
     * Same mapping as broadcastPauseReason, applied to every waiting row at once and announced
     * with one all-status broadcast; restartAll calls it.
     */
    private void broadcastAllPauseReason(final int pauseReason) {
        int toStatus;
        ServerResult result = null;

        switch (pauseReason) {
            case 1: {
                toStatus = 2;
                result = new ServerResult(120, 20001);
                break;
            }
            case 2: {
                toStatus = 2;
                result = new ServerResult(130, 30001);
                break;
            }
            case 3: {
                toStatus = 3;
                result = new ServerResult(180, 80001);
                break;
            }
            default: {
                toStatus = -1;
                ErrorLogger.logInfo(TAG, "not support PAUSE_REASON");
                break;
            }
        }

        if (result != null) {
            ErrorLogger.logInfo(TAG, "[res] result: " + result.status + " detail: " + result.progress);
            if (result.progress != 80001) {
                // キャンセルしたことによるエラーはここで上げない
                service.broadcastReceivedError(result.progress);
            }
            updateAllWaitingStatus(toStatus, result.progress);
            service.broadcastAllStatusChanged(toStatus);
        }
    }

    private void notifyDownloadingContent(int action) {

        ErrorLogger.logError(TAG, "コンテンツ用Notification表示");

        service.broadcastDownloadingContentNotification();
    }

    /**
     * Copies the in-memory request into column values for updateDb, so each update rewrites all
     * these columns from the request. The filename and temp filename columns and the subscription
     * id are not included, so they keep their stored values.
     */
    private ContentValues buildContentValues(DownloadRequest req) {
        ContentValues values = new ContentValues();

        SyncUtils.putEscapedString(values, DownloadColumns.ALT, req.alt);
        SyncUtils.putIntValue(values, DownloadColumns.CATEGORY, req.category);
        SyncUtils.putEscapedString(values, DownloadColumns.CONTENTS_ID, req.contentsId);
        SyncUtils.putEscapedString(values, DownloadColumns.TICKET_URL, req.ticketUrl);
        SyncUtils.putEscapedString(values, DownloadColumns.CONTENTS_URL, req.contentsUrl);
        SyncUtils.putEscapedString(values, DownloadColumns.CHECKSUM, req.checksum);
        SyncUtils.putEscapedString(values, DownloadColumns.THUMBNAIL_URL, req.thumbnailUrl);
        SyncUtils.putEscapedString(values, DownloadColumns.BOOKINFO_URL, req.bookinfoUrl);
        SyncUtils.putIntValue(values, DownloadColumns.NETWORK, req.network);
        SyncUtils.putEscapedString(values, DownloadColumns.FONT_ID, req.fontId);
        SyncUtils.putEscapedString(values, DownloadColumns.FONT_URL, req.fontUrl);

        SyncUtils.putIntValue(values, DownloadColumns.ACTION, req.action);
        SyncUtils.putIntValue(values, DownloadColumns.STATUS, req.status);
        SyncUtils.putIntValue(values, DownloadColumns.DOWNLOAD_FLAG, req.downloadFlag);
        SyncUtils.putIntValue(values, DownloadColumns.ERROR_DETAIL, req.errorDetail);
        SyncUtils.putEscapedString(values, DownloadColumns.EXT_FIELD1, req.extraField1);
        SyncUtils.putEscapedString(values, DownloadColumns.EXT_FIELD2, req.extraField2);
        SyncUtils.putEscapedString(values, DownloadColumns.EXT_FIELD3, req.extraField3);
        SyncUtils.putIntValue(values, DownloadColumns.EXT_FIELD4, req.extraField4);
        SyncUtils.putEscapedString(values, DownloadColumns.EXT_FIELD5, req.extraField5);
        SyncUtils.putEscapedString(values, DownloadColumns.EXT_FIELD6, req.extraField6);
        SyncUtils.putEscapedString(values, DownloadColumns.EXT_FIELD7, req.extraField7);
        SyncUtils.putEscapedString(values, DownloadColumns.CONTROL, req.control);
        SyncUtils.putEscapedString(values, DownloadColumns.ACK_URL, req.ackUrl);
        SyncUtils.putEscapedString(values, DownloadColumns.EXT_FIELD8, req.extraField8);
        SyncUtils.putEscapedString(values, DownloadColumns.EXT_FIELD9, req.extraField9);
        SyncUtils.putEscapedString(values, DownloadColumns.EXT_FIELD10, req.extraField10);

        SyncUtils.putIntValue(values, DownloadColumns.FUNC_FLAG, req.getFuncFlag());

        return values;
    }

    private int getCurrentProgress(){
        return currentProgress;
    }

    /**
     * 次のリクエストを取得
     * - エラーの場合はnullを返す
     */
    private synchronized DownloadRequest getNextRequest() {
        {
            // Only one row is wanted: the waiting row with the smallest id. ORDER BY and LIMIT
            // ride inside the selection string, with the sort-order argument left null. The method
            // is synchronized like countWaiting, so the two queries never run at the same time on
            // this object.
            DownloadRequest req = null;
            Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
            String[] projection = {
                    DownloadColumns.ID,
                    DownloadColumns.ALT,
                    DownloadColumns.CATEGORY,
                    DownloadColumns.CONTENTS_ID,
                    DownloadColumns.TICKET_URL,
                    DownloadColumns.CONTENTS_URL,
                    DownloadColumns.CHECKSUM,
                    DownloadColumns.THUMBNAIL_URL,
                    DownloadColumns.BOOKINFO_URL,
                    DownloadColumns.NETWORK,
                    DownloadColumns.FONT_ID,
                    DownloadColumns.SUBSCRIPTION_ID,
                    DownloadColumns.FONT_URL,
                    DownloadColumns.ACTION,
                    DownloadColumns.STATUS,
                    DownloadColumns.DOWNLOAD_FLAG,
                    DownloadColumns.EXT_FIELD1,
                    DownloadColumns.EXT_FIELD2,
                    DownloadColumns.EXT_FIELD3,
                    DownloadColumns.EXT_FIELD4,
                    DownloadColumns.EXT_FIELD5,
                    DownloadColumns.EXT_FIELD6,
                    DownloadColumns.EXT_FIELD7,
                    DownloadColumns.CONTROL,
                    DownloadColumns.ACK_URL,
                    DownloadColumns.EXT_FIELD8,
                    DownloadColumns.EXT_FIELD9,
                    DownloadColumns.EXT_FIELD10,
                    DownloadColumns.CONTENTS_FILENAME,
                    DownloadColumns.FUNC_FLAG,
            };
            // 待機中(4)のものをID順に1件取得
            String selectionClause = DownloadColumns.STATUS +
                    "='4' ORDER BY " + DownloadColumns.ID + " ASC LIMIT 1";

            Cursor cur = null;
            try{
                cur = resolver.query(uri, projection, selectionClause, null, null);
            } catch (Exception e){
                ErrorLogger.logDebug(TAG, "Exception = " +e.getMessage());
                return null;
            }

            if(cur == null) {
                ErrorLogger.logVerbose(TAG, "Error: getRequest: DB query: cursor == null");

                return null;
            }
            if(cur.getCount() != 1) {
                ErrorLogger.logVerbose(TAG, "getRequest: DB query: cursor.getCount() != 1 :count = " + cur.getCount());
                cur.close();
                return null;
            }
            int indexId = cur.getColumnIndex(DownloadColumns.ID);
            int indexAlt = cur.getColumnIndex(DownloadColumns.ALT);
            int indexCategory = cur.getColumnIndex(DownloadColumns.CATEGORY);
            int indexContentsId = cur.getColumnIndex(DownloadColumns.CONTENTS_ID);
            int indexTicketUrl = cur.getColumnIndex(DownloadColumns.TICKET_URL);
            int indexContentsUrl = cur.getColumnIndex(DownloadColumns.CONTENTS_URL);
            int indexChecksum = cur.getColumnIndex(DownloadColumns.CHECKSUM);
            int indexThumbnailUrl = cur.getColumnIndex(DownloadColumns.THUMBNAIL_URL);
            int indexBookinfoUrl = cur.getColumnIndex(DownloadColumns.BOOKINFO_URL);
            int indexNetwork = cur.getColumnIndex(DownloadColumns.NETWORK);
            int indexFontId = cur.getColumnIndex(DownloadColumns.FONT_ID);
            int indexSubscriptionId = cur.getColumnIndex(DownloadColumns.SUBSCRIPTION_ID);
            int indexFontUrl = cur.getColumnIndex(DownloadColumns.FONT_URL);
            int indexAction = cur.getColumnIndex(DownloadColumns.ACTION);
            int indexStatus = cur.getColumnIndex(DownloadColumns.STATUS);
            int indexDownloadFlag = cur.getColumnIndex(DownloadColumns.DOWNLOAD_FLAG);
            int indexExtraField1 = cur.getColumnIndex(DownloadColumns.EXT_FIELD1);
            int indexExtraField2 = cur.getColumnIndex(DownloadColumns.EXT_FIELD2);
            int indexExtraField3 = cur.getColumnIndex(DownloadColumns.EXT_FIELD3);
            int indexExtraField4 = cur.getColumnIndex(DownloadColumns.EXT_FIELD4);
            int indexExtraField5 = cur.getColumnIndex(DownloadColumns.EXT_FIELD5);
            int indexExtraField6 = cur.getColumnIndex(DownloadColumns.EXT_FIELD6);
            int indexExtraField7 = cur.getColumnIndex(DownloadColumns.EXT_FIELD7);
            int indexControl = cur.getColumnIndex(DownloadColumns.CONTROL);
            int indexAckUrl = cur.getColumnIndex(DownloadColumns.ACK_URL);
            int indexExtraField8 = cur.getColumnIndex(DownloadColumns.EXT_FIELD8);
            int indexExtraField9 = cur.getColumnIndex(DownloadColumns.EXT_FIELD9);
            int indexExtraField10 = cur.getColumnIndex(DownloadColumns.EXT_FIELD10);
            int indexFuncFlag = cur.getColumnIndex(DownloadColumns.FUNC_FLAG);

            // 最初の一件のみを取得
            if (cur.moveToFirst()) {
                // Every column in the projection is copied, so the request carries the full row
                // through processing and back into the table through updateDb.
                req = new DownloadRequest();
                req.downloadId = cur.getInt(indexId);
                req.alt = cur.getString(indexAlt);
                req.category = cur.getInt(indexCategory);
                req.contentsId = cur.getString(indexContentsId);
                req.ticketUrl = cur.getString(indexTicketUrl);
                req.contentsUrl = cur.getString(indexContentsUrl);
                req.checksum = cur.getString(indexChecksum);
                req.thumbnailUrl = cur.getString(indexThumbnailUrl);
                req.bookinfoUrl = cur.getString(indexBookinfoUrl);
                req.network = cur.getInt(indexNetwork);
                req.fontId = cur.getString(indexFontId);
                // A subscription's font id is the periodical's id: the issue's parent and its link; the
                // delivery list's subscription stores none, its subscription_id is the periodical.
                req.bookId = UrlNormalizer.isEmpty(req.fontId)
                        ? cur.getString(indexSubscriptionId) : req.fontId;
                req.linkUrl = req.bookId;
                req.fontUrl = cur.getString(indexFontUrl);
                req.action = cur.getInt(indexAction);
                req.status = cur.getInt(indexStatus);
                req.downloadFlag = cur.getInt(indexDownloadFlag);
                req.extraField1 = cur.getString(indexExtraField1);
                req.extraField2 = cur.getString(indexExtraField2);
                req.extraField3 = cur.getString(indexExtraField3);
                req.extraField4 = cur.getInt(indexExtraField4);
                req.extraField5 = cur.getString(indexExtraField5);
                req.extraField6 = cur.getString(indexExtraField6);
                req.extraField7 = cur.getString(indexExtraField7);
                req.control = cur.getString(indexControl);
                req.ackUrl = cur.getString(indexAckUrl);
                req.extraField8 = cur.getString(indexExtraField8);
                req.extraField9 = cur.getString(indexExtraField9);
                req.extraField10 = cur.getString(indexExtraField10);

                req.setFuncFlag(cur.getInt(indexFuncFlag));
            }

            cur.close(); // DB Cursorは明示的に閉じる
            ErrorLogger.logInfo(TAG, "downloadid -> " + req.downloadId);
            return req;
        }
    }

    /**
     * ダウンロード処理のエラー処理
     *
     * @param request	対象リクエストのクラス
     * @param result	判定用の通信結果のクラス
     */
    private void handleError(DownloadRequest request, ServerResult result){
        // The result is first rewritten when the failure coincides with a cancel, then
        // non-download actions are handled, then a lost network, then the status switch; the
        // finally block runs after every path. For example, a read error 220/20003 during an item
        // cancel of the same id becomes 280/80001 and ends as status 3, not status 2.
        try {
            // キャンセルされていた状態で失敗した場合はエラーコードを載せ替える
            if(statusMonitor.isSyncing() && statusMonitor.getStatus() == request.downloadId){
                ErrorLogger.logInfo(TAG, "Cancel flag is ON result=" + result.status + " detail=" + result.progress);

                result.status = 280;
                result.progress = 80001;
            }
            else if(statusMonitor.isCancelAll()){
                // During a cancel-all, airplane mode turns the result into the no-network code
                // 130/30001 rather than 180/80001.
                if(statusMonitor.isAirplaneMode()){
                    ErrorLogger.logInfo(TAG, "getAirPlaneMode: ON: result=" + result.status + " detail=" + result.progress);
                    result.status = 130;
                    result.progress = 30001;
                }
                else{
                    ErrorLogger.logInfo(TAG, "CancelAll flag is ON result=" + result.status + " detail=" + result.progress);
                    result.status = 180;
                    result.progress = 80001;
                }

            }

            // Rows of actions other than 1, 3 and 4 get no error status. For codes 110, 111, 120,
            // 130, 170 and 180 every message and recommend row is deleted; for other codes only
            // this row. The finally block still runs after this return.
            if(!isDownloadAction(request.action)){
                ErrorLogger.logInfo(TAG, "handleError(): false == checkAction(req.action): action = " + request.action);
                if (110 == result.status ||
                        170 == result.status ||
                        130 == result.status ||
                        120 == result.status ||
                        180 == result.status ||
                        111 == result.status) {
                    deleteMessageAndRecommend();
                } else {
                    deleteDownloadRow(request);
                }
                return;
            }

            // キャンセルによる中断以外で、かつネットワークが無効な場合
            if( ((!statusMonitor.isSyncing() || statusMonitor.getStatus() != request.downloadId) &&
                    !statusMonitor.isCancelAll())
                    &&
                    (activeNetwork == null || !activeNetwork.isConnected()) ){
                ErrorLogger.logInfo(TAG, "network unavailable.");
                request.setStatusAndError(2, 30001);
                if(!updateDb(request)){
                    ErrorLogger.logInfo(TAG, "handleError: Failed updateDB.");
                }

                // 未接続エラー
                service.broadcastReceivedError(30001);
                saveProgress(request.downloadId);
                service.broadcastStatusChanged(request.downloadId, request.status);

                updateAllWaitingStatus(request.status, request.errorDetail);
                deleteMessageAndRecommend();
                service.broadcastAllStatusChanged(request.status);
                return;
            }

            ErrorLogger.logInfo(TAG, "Result = " + result.status + "ErrorCode= " + result.progress);


            switch (result.status) {
                // Codes 110, 120, 130, 150 and 170 stop the whole queue: this row gets status 2,
                // its progress is saved, every waiting row takes the same status and detail, and
                // message and recommend rows are deleted. The worker's next count then finds no
                // waiting rows unless new ones arrive.
                case 110:
                case 120:
                case 130:
                case 150:
                case 170:{
                    request.setStatusAndError(2, result.progress);
                    if(!updateDb(request)){
                        ErrorLogger.logVerbose(TAG, "handleError: Failed updateDB.");
                    }
                    service.broadcastReceivedError(result.progress);
                    saveProgress(request.downloadId);
                    service.broadcastStatusChanged(request.downloadId, request.status);
                    updateAllWaitingStatus(request.status, request.errorDetail);
                    deleteMessageAndRecommend();
                    service.broadcastAllStatusChanged(request.status);
                    break;
                }
                // An authentication failure stops the queue like the codes above and also asks the
                // client to open a login page whose URL is the configured error URL followed by
                // subStatus; the finally block adds a reauthentication notification with the same
                // URL. No per-row status broadcast or progress save happens here.
                case 111:{ // 認証エラー
                    Logger.appendToLogFile("SCDownloadService.java:handleError:auth error");
                    request.setStatusAndError(2, result.progress);
                    {
                        ServerConfig sc = new ServerConfig(context);
                        StringBuilder builder = new StringBuilder(sc.getErrorUrl());
                        builder.append(result.subStatus);
                        String urlStr = builder.toString();
                        service.broadcastLaunchLoginUrl(urlStr);
                    }
                    if(!updateDb(request)){
                        ErrorLogger.logVerbose(TAG, "handleError: Failed updateDB.");
                    }
                    updateAllWaitingStatus(request.status, request.errorDetail);
                    deleteMessageAndRecommend();
                    service.broadcastAllStatusChanged(request.status);
                    break;
                }
                // Cancel-all puts this row and every waiting row in status 3 and deletes message
                // and recommend rows.
                case 180:{ // 全キャンセル
                    request.setStatusAndError(3, result.progress);
                    if(!updateDb(request)){
                        ErrorLogger.logVerbose(TAG, "handleError: Failed updateDB.");
                    }
                    updateAllWaitingStatus(request.status, request.errorDetail);
                    deleteMessageAndRecommend();
                    service.broadcastAllStatusChanged(3);
                    break;
                }
                // Codes 220 to 270 fail only this row and leave the rest of the queue to run:
                // detail 60001 gives status 1, anything else status 2. The status broadcast goes
                // out only when the row update succeeded.
                case 220:
                case 230:
                case 240:
                case 250:
                case 260:
                case 270:{
                    if(result.progress == 60001) {
                        request.setStatusAndError(1, result.progress);
                    }else{
                        request.setStatusAndError(2, result.progress);
                    }
                    if(!updateDb(request)){
                        ErrorLogger.logVerbose(TAG, "handleError: Failed updateDB.");
                    } else {
                        service.broadcastStatusChanged(request.downloadId, request.status);
                    }
                    break;
                }
                // Item cancel: status 3 for this row only. The cancel flag is cleared here, so the
                // worker's own reset after the request finds nothing left to clear.
                case 280:{ // キャンセル
                    request.setStatusAndError(3, result.progress);
                    if(!updateDb(request)){
                        ErrorLogger.logVerbose(TAG, "handleError: Failed updateDB.");
                    }

                    service.broadcastStatusChanged(request.downloadId, 3);
                    if(statusMonitor.isSyncing()){
                        statusMonitor.setSyncing(false);
                    }
                    break;
                }
                // Unknown codes stop the queue like 110 to 170, but send no status broadcasts and
                // save no progress.
                default:{
                    ErrorLogger.logVerbose(TAG, "Unknown error code code=" + result.status + " errCode=" + result.progress);
                    request.setStatusAndError(2, result.progress);
                    // 対応できないデータが来た
                    ErrorLogger.logVerbose(TAG, "Not Support Error[SCRequest]");
                    if(!updateDb(request)){
                        ErrorLogger.logVerbose(TAG, "handleError: Failed updateDB.");
                    }
                    updateAllWaitingStatus(request.status, request.errorDetail);
                    deleteMessageAndRecommend();
                    break;
                }
            }
        } finally {
            // Runs after every branch, including the early returns. Requests other than action 4
            // get the error notification, or, for code 111, the reauthentication notification with
            // id 601.
            if(request == null || request.action != 4) {

                if(result.status != 111) {
                    service.broadcastErrorNotification();
                } else {
                    Bundle errorBundle = new Bundle();
                    errorBundle.putString("URL", (new ServerConfig(context)).getErrorUrl() + result.subStatus);
                    ServiceNotification.showReauthNotification(context,
                            601,
                            errorBundle);
                }
            }
        }
    }

    /**
     * 失敗した場合のファイルを消す手続き
     */
    private void failRequest(DownloadRequest req, ServerResult result) {
        // Undoes a failed download before the error is recorded. The request keeps only the bit
        // with value 2 of its download flag (11 becomes 2, 13 becomes 0), resetFiles removes or
        // keeps files according to the result, and the temp filename columns are cleared. The
        // branches of handleError that call updateDb then store the filtered flag.
        int downloadFlag = req.downloadFlag;
        req.downloadFlag = filterAppendFlag(downloadFlag);
        resetFiles(req.downloadId, downloadFlag, req.action, result);
        if(!resetFilenameDb(req.downloadId, req.ticketUrl)){
            ErrorLogger.logInfo(TAG, "Error: resetFilenameDB");
        }
        handleError(req, result);
    }

    /**
     * サンプルDLでエラーがあった場合、ブロードキャストを出す
     */
    private void broadcastSampleError(ServerResult result, int sampleId){

        // Sample downloads have no row, so errors only become broadcasts: 280 reports a cancel,
        // and every other code, listed or not, reports an error with its detail; 111 gets no login
        // handling here.
        ErrorLogger.logInfo(TAG, "Result = " + result.status + "ErrorCode= " + result.progress);
        switch (result.status) {
            case 110:
            case 111:
            case 120:
            case 130:
            case 150:
            case 170:
            case 220:
            case 230:
            case 240:
            case 250:
            case 260:
            case 270: {
                service.broadcastSampleDownloadError(sampleId, result.progress);
                break;
            }
            case 280: {
                ErrorLogger.logInfo(TAG, "downloadSampleContent Cancel Finished");
                service.broadcastSampleDownloadCanceled(sampleId);
                break;
            }
            default:{
                ErrorLogger.logVerbose(TAG, "Unknown error code code=" + result.status + " errCode=" + result.progress);
                service.broadcastSampleDownloadError(sampleId, result.progress);
                break;
            }
        }
    }

    /**
     * A failed count (-1) counts as empty, so a query failure ends the worker loop instead of
     * keeping it running.
     */
    private boolean isQueueEmpty() {
        return countWaiting() <= 0 ? true:false;
    }

    /**
     * サービスの状態をチェック
     */
    private int checkPreconditions(){
        // Used by restart for ids other than 0 and by restartAll: storage, network and cancel-all
        // are all checked.
        return checkStatus(true, true, true);
    }

    /**
     * Returns the first failing check in order: 1 when storage is not mounted, 2 when no network
     * is connected, 3 when cancel-all is set, otherwise 0. A switch passed as false skips its
     * check, so a restart of id 0 can proceed without storage.
     */
    private int checkStatus(boolean checkSdcard, boolean checkNetwork, boolean checkCancelAll){
		if(checkSdcard && !statusMonitor.isExternalStorageMounted()) {
			ErrorLogger.logInfo(TAG, "getSdcardStatus FALSE");
			return 1;
		}
		if(checkNetwork && SCStatusMonitor.getInstance().isActiveNetworkConnected(context) == false) {
			ErrorLogger.logInfo(TAG, "getNetworkStatus FALSE");
			return 2;
		}
        if(checkCancelAll && statusMonitor.isCancelAll()){
            ErrorLogger.logInfo(TAG, "mCancelAllStatus TRUE");
            return 3;
        }
		return 0;
	}

	// ダウンロードを中止させるべき状態ならtrue
	private boolean hasBlockingStatus(int requestAction) {
	    // Same order as checkStatus with a fourth reason, an item cancel in progress. Action 4
	    // rows skip the storage check, so delivery-info requests can run without mounted storage.
	    pauseReason = -1; // 初期化
		if(requestAction != 4
				&& !statusMonitor.isExternalStorageMounted()) {
            // アクション4以外でSDカードがない場合
			ErrorLogger.logInfo(TAG, "getSdcardStatus FALSE");
			pauseReason = 1;
			return true;
		}
		if(SCStatusMonitor.getInstance().isActiveNetworkConnected(context) == false) {
            // ネットワークがない場合
			ErrorLogger.logInfo(TAG, "getNetworkStatus FALSE");
			pauseReason = 2;
			return true;
		}
		if(statusMonitor.isCancelAll()){
            // 全てキャンセルの状態の場合
			ErrorLogger.logInfo(TAG, "mCancelAllStatus TRUE");
			pauseReason = 3;
			return true;
		}
		if(statusMonitor.isSyncing()){
			// 途中キャンセル処理
			ErrorLogger.logInfo(TAG, "mCancelStatus TRUE");
			pauseReason = 4;
			return true;
		}
		return false;
	}

	private String nullToString(String str) {
		return str == null ? "NULL" : str;
	}

	/**
	 * Message and recommend requests get no progress broadcasts, matching the status rule in
	 * isDownloadAction.
	 */
	private void broadcastProgress(int downloadId, int percent, int action) {
		if(isDownloadAction(action)) {
			service.broadcastProgressChanged(downloadId, percent);
		}
	}

    /**
     * Prepares and dispatches one request. The checks run in a fixed order, and each failure ends
     * the request through handleError: network type, connectivity, blocking status, covers folder
     * (all actions but 4) and the duplicate check for actions 1, 3 and 6. Only after all of them
     * is the row set to working (0) and dispatched by action.
     */
    private void processRequest(DownloadRequest req) {
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        activeNetwork = cm.getActiveNetworkInfo();

        // handleError is called with a null request here. Its earlier branches read request
        // fields, so this path depends on the finally block and the exception behaviour.
        if(req == null) {
            ErrorLogger.logVerbose(TAG, "req == null");
            handleError(req, new ServerResult(170, 70005));
            return;
        }

        // LAN-only rows (network 1) turn mobile data off through setNetwork before connectivity is
        // checked; if that fails the request ends with 230/50012.
        if(!setNetwork(req.network)) {
            ErrorLogger.logInfo(TAG, "!setNetwork(req.network)");
            handleError(req, new ServerResult(230, 50012));
            return;
        }

        // The network snapshot taken above is reused later by handleError. That method must not
        // be called before this assignment.
        if(activeNetwork == null || !activeNetwork.isConnected()) {
            ErrorLogger.logInfo(TAG, "network unavailable.  mNetInfo = " + activeNetwork);
            handleError(req, new ServerResult(130, 30001));
            return;
        }

        // SDチェックやネットワークチェックを行う
        if(hasBlockingStatus(req.action)) {
            if(handlePause(req) != 0){
                return;
            }
        }


        if (req.action != 4){

            if(createCoversFolder() == false){
                ErrorLogger.logDebug(TAG, "cannot create covers folder!");
                handleError(req, new ServerResult(170, 70039));
                return;
            }
        }

        try{
            if((req.action == 1) ||
                    (req.action == 3) ||
                    (req.action == 6)) {
                // book,subscription,recommendのみ重複チェックする
                if (checkContentsDuplicate(req.action, req.contentsId, req.fontId) == false) {
                    handleError(req, new ServerResult(250, 50011));
                    return;
                }
            }
        } catch(SQLiteFullException e){
            ErrorLogger.logInfo(TAG, "SQLiteFullException = " + e);
            // ディスク容量が足りないエラー
            handleError(req, new ServerResult(120, 20002));
            return;
        }

        // Status 0 is written before the long work, so getProgress returns the live percentage for
        // this row and cancel finds it as a working row rather than a waiting one.
        req.status = 0; // ダウンロード対象になった時点
        if(!updateDb(req)) {
            handleError(req, new ServerResult(270, 70014));
            return;
        }
        if(true == isDownloadAction(req.action)) {
            service.broadcastStatusChanged(req.downloadId, req.status);
        }

        ErrorLogger.logInfo(TAG, "download_flag = " + req.downloadFlag);
        ErrorLogger.logInfo(TAG, "ACTION(1:store, 2:software, 3:subs, 4:dlinfo, 5:message 6:recommend) = " + req.action);

        ServerResult result = null;
        switch(req.action){
            case 1:
            case 3:{
                // コンテンツや書誌、サムネイルなど一通りのダウンロード実施
                processDownloadSteps(req);
                break;
            }
            // Delivery-info requests are handed to the delivery service; on success this class
            // does not move the row out of status 0.
            case 4:{
                if (service.getDeliveryService() == null) {
                    ErrorLogger.logDebug(TAG, "mService.getDeliveryService() == null");
                    handleError(req, new ServerResult (270, 70025));
                    return;
                }
                try {
                    service.getDeliveryService().startDelivery(4, null);
                } catch (RemoteException e) {
                    ErrorLogger.logVerbose(TAG, "RemoteException: " + e.getMessage());
                    handleError(req, new ServerResult (270, 70006));
                    return;
                }
                break;
            }
            // Recommends are dropped rather than failed when the contents table already holds the
            // id. control selects the work: "entity" runs the full staged download, "reference"
            // fetches only the thumbnail and book info, and any other value deletes the row.
            case 6:{
                if(!checkRecommendDuplicate(req.contentsId)){
                    ErrorLogger.logInfo(TAG, "false == checkRecommendDL(req.contents_id)");
                    deleteDownloadRow(req);
                    break;
                }
                if ("entity".equals(req.control)) {
                    processDownloadSteps(req);
                } else if("reference".equals(req.control)){
                    // 書誌情報とサムネのダウンロードのみ実施
                    ErrorLogger.logInfo(TAG, "DL thumbnail");
                    // A thumbnail failure here skips failRequest, so no files or filename columns
                    // are reset before handleError, which deletes rows for action 6 instead of
                    // storing an error.
                    result = downloader.downloadThumbnail(req);
                    if(result.status != 0){
                        ErrorLogger.logInfo(TAG, "DL thumbnail" + ": result = "
                                + result.status + ", detail = " + result.progress + ", resCode = " + result.subStatus);
                        handleError(req, result);
                        break;
                    }

                    ErrorLogger.logInfo(TAG, "DL bookinfo");
                    result = downloader.downloadBookInfo(req);
                    if(result.status != 0){
                        ErrorLogger.logInfo(TAG, "DL bookinfo" + ": result = "
                                + result.status + ", detail = " + result.progress + ", resCode = " + result.subStatus);
                        failBookinfo(req, result);
                        break;
                    }

                    ErrorLogger.logInfo(TAG, "start sync");

                    SCExecSync.sync();

                    ErrorLogger.logInfo(TAG, "sync compelted");

                    ErrorLogger.logInfo(TAG, "download completed");
                    // A successful reference recommend ends with its row deleted; no status
                    // broadcast goes out because action 6 is not a download action.
                    resolver.notifyChange(ContentProviderUtils.RECOMMEND_DOWNLOADED_URI, null);
                    deleteDownloadRow(req);
                }
                else{
                    // 未対応のcontrolの場合はデータ自体を削除する
                    ErrorLogger.logVerbose(TAG, "Not Support Control.");
                    req.errorDetail = 50011;
                    deleteDownloadRow(req);
                }
                break;
            }
            // A message finishes by deleting its row after the sync; a failed download goes to
            // handleError, which deletes rows for action 5 rather than storing an error.
            case 5:{
                // 通知情報のダウンロード処理
                result = downloader.downloadMessage(req);
                if(result.status == 0) {
                    ErrorLogger.logInfo(TAG, "Success DOWNLOAD_MESSAGE");

                    ErrorLogger.logInfo(TAG, "start sync");

                    SCExecSync.sync();

                    ErrorLogger.logInfo(TAG, "sync compelted");

                    deleteDownloadRow(req);

                    resolver.notifyChange(ContentProviderUtils.NOTIFICATION_DOWNLOADED_URI, null);
                    service.broadcastSuccessMessageNotification();
                }
                else{
                    ErrorLogger.logInfo(TAG, "Error DOWNLOAD_MESSAGE" + ": result = "
                            + result.status + ", detail = " + result.progress);
                    handleError(req, result);
                }
                break;
            }
            default:{
                ErrorLogger.logVerbose(TAG, "Not Support action= " + req.action);
                req.errorDetail = 70008;

                // 対応できないデータが来た
                ErrorLogger.logVerbose(TAG, "Error: Not_Support_Data = " + req.errorDetail);
                handleError(req, new ServerResult(270, 70008));
                break;
            }
        }
    }


    /**
     * Removes what a failed or abandoned download left on disk. The ticket temp file and the
     * thumbnail in the covers folder are removed whenever their names resolve to a path. Content
     * files stay only when a non-recommend request failed with 280, 180, 230 or 130, or with 250
     * and subStatus 503; for example, 250 with subStatus 404 deletes them, as does a null result.
     */
    private void resetFiles(int downloadId, int downloadFlag, int action, ServerResult result) {
        ErrorLogger.logInfo(TAG, "resetFile");
        {
            String ticketFilepath =
                    SyncUtils.buildExternalPath("/SND/0001/contents/", getFieldDataFromDb(downloadId, DownloadColumns.TICKET_TMP_FILENAME));
            if(ticketFilepath != null){
                SyncUtils.deleteFile(ticketFilepath);
            }else{
                ErrorLogger.logInfo(TAG, "ticket: fullpath == null");
            }
        }

        if(result != null && action != 6) {
            int status = result.status;
            if (status != 280 && status != 180 && status != 230 && status != 130
                    && (status != 250 || result.subStatus != 503)) {
                ContentDownloader.deleteContentFiles(context.getContentResolver(),
                        downloadId, 2, true, true, true);
            } else {
                // キャンセルやネットワークエラーなどの場合はファイルを残す
                ContentDownloader.deleteContentFiles(context.getContentResolver(),
                        downloadId, 2, false, false, false);
            }
        } else {
            // 通常のエラー処理の場合
            ContentDownloader.deleteContentFiles(context.getContentResolver(),
                    downloadId, 2, true, true, true);
        }

        {
            String thumbnailFilepath =
                    SyncUtils.buildExternalPath("/SND/0001/covers/", getFieldDataFromDb(downloadId, DownloadColumns.THUMBNAIL_FILENAME));
            if(thumbnailFilepath != null){
                SyncUtils.deleteFile(thumbnailFilepath);
            }else{
                ErrorLogger.logInfo(TAG, "thumbnail: fullpath == null");
            }
        }


    }

	/**
	 * Clears the tmp2 flag and the ticket and thumbnail filename columns of one row, returning
	 * true only when exactly one row changed; the content filenames are left as they are.
	 */
	private boolean resetFilenameDb(int downloadId, String ticketUrl) {
		// 内容、チケット、サムネイルファイル名をnullで更新。
		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
		String selectionClause = DownloadColumns.ID + " = " + "'" + downloadId + "'";

		ContentValues values = new ContentValues();
		values.putNull(DownloadColumns.TMP2_FLAG);
		values.putNull(DownloadColumns.TICKET_TMP_FILENAME);
        values.putNull(DownloadColumns.THUMBNAIL_TMP_FILENAME);
		values.putNull(DownloadColumns.THUMBNAIL_FILENAME);

		int count = 0;
		try{
            count = resolver.update(uri, values, selectionClause, null);
        } catch(Exception e){
            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
            return false;
        }
		if(count == 1) {
			return true;
		}
		ErrorLogger.logInfo(TAG, "Failed resetFilenameDB");
		return false;
	}

    /**
     * Bitwise AND with 2 keeps only that bit: 6 becomes 2, 9 becomes 0.
     */
    private int filterAppendFlag(final int flag) {
        return (flag & 2);
    }

    /**
     * Static reset of the queue table for a given context. Every working or waiting row (status 0
     * or 4) of actions 1, 3 and 4 becomes status 2 with detail 70021, and all message and
     * recommend rows are deleted. Each step catches its own exception, so a failed update still
     * lets the delete run; both counts are only logged.
     */
    public static void resetKjfDownloadTable(Context context){
        if(context == null){
            ErrorLogger.logInfo(TAG, "resetKJFDownloadTable: context == null");
            return;
        }
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");

        // 1.作業中・待機中のものを中断(2)へ変更する
        ContentValues values = new ContentValues();
        SyncUtils.putIntValue(values, DownloadColumns.STATUS, 2);
        SyncUtils.putIntValue(values, DownloadColumns.ERROR_DETAIL, 70021);
        String updateWhereClause =
                "(" + DownloadColumns.ACTION + "='1' OR "
                  + DownloadColumns.ACTION + "='4' OR "
                  + DownloadColumns.ACTION + "='3') AND ("
                  + DownloadColumns.STATUS + "='0' OR "
                  + DownloadColumns.STATUS + "='4')";
        int updatedCount = -1;
        try{
            updatedCount = context.getContentResolver().update(uri, values, updateWhereClause, null);
        } catch(Exception e){
            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
        }
        ErrorLogger.logInfo(TAG, "resetKJFDownloadTable: update count = " + updatedCount);

        // 2.アクション=5or6のデータを削除する
        String whereClause =
                "(" + DownloadColumns.ACTION + "='6'"
              + " OR " +  DownloadColumns.ACTION + "='5')";
        int deletedCount = -1;
        try{
            deletedCount = context.getContentResolver().delete(uri, whereClause, null);
        } catch(Exception e){
            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
        }
        ErrorLogger.logInfo(TAG, "resetKJFDownloadTable: delete count = " + deletedCount);
    }

    /**
     * Compares the incoming checksum, minus its first and last characters, with the stored one.
     * For example, 'abc' wrapped in single quotes, five characters long, becomes abc and matches a
     * stored abc. A null value, or one of two characters or fewer, never matches, so
     * upsertDownloadRow then deletes the files.
     */
    public static boolean checksumMatches( final ContentValues values,
                                           final String oldChecksum) {
        final String newChecksum = (String) values.get(DownloadColumns.CHECKSUM);
        ErrorLogger.logError(TAG, "old checksum:" + oldChecksum + " new:"
                + newChecksum);
        if (newChecksum == null || newChecksum.length() <= 2) {
            return false;
        }
        return newChecksum.substring(1, newChecksum.length() - 1).equals(
                oldChecksum);
    }

	/**
	 * Stores the current in-memory percentage under the given id with a synchronous commit, so the
	 * value is written before the status broadcasts that follow it in handleError and cancel.
	 */
	private void saveProgress(int id) {
		SharedPreferences.Editor ed = progressPrefs.edit();
		ed.putInt(String.valueOf(id), getCurrentProgress());
	    ed.commit();
		ErrorLogger.logWarn(TAG, "save progress. id=" + id + ", progress=" + getCurrentProgress());
	}

    /**
     * Network 1 needs mobile data off, and a non-positive answer from set3GData or a
     * RemoteException fails the request. Every other value, including 0 for any network, succeeds
     * without changing anything.
     */
    private boolean setNetwork(int network) {
        if(network == 1) {
            // 3Gを無効化する
		    try {
                if(dataConnection.set3GData(false) <= 0){
                    ErrorLogger.logInfo(TAG, "failed set3GData");
                    return false;
                }
            } catch(RemoteException e){
                ErrorLogger.logVerbose(TAG, "RemoteException." + e.getMessage());
                return false;
		    }
        }
		return true;
    }

    /**
	 * 待機中(4)の件数を出す
	 */
	private synchronized int countWaiting(){
		// Number of waiting rows, or -1 when the query throws or returns a null cursor.
		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
		String[] projection = {DownloadColumns.ID};
		String selectionClause = DownloadColumns.STATUS + "='4'";
		Cursor cur = null;
		try{
            cur = resolver.query(uri, projection, selectionClause, null, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
            return -1;
        }
		if(cur == null) {
			ErrorLogger.logInfo(TAG, "cur == null");
			return -1;
		}
		int count = cur.getCount();
		cur.close();
		return count;
	}

	/**
	 * Writes the whole request to its row through buildContentValues and succeeds only when
	 * exactly one row matched; a -1 id or an exception fails without writing.
	 */
	private boolean updateDb(DownloadRequest req) {
        if(req.downloadId == INVALID_VALUE){
            ErrorLogger.logVerbose(TAG, "Error: updateDB: parameter is wrong.");
            return false;
        }
		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
		ContentValues values = buildContentValues(req);
		String selectionClause = DownloadColumns.ID + "='" + req.downloadId + "'";
		int result = 0;
		try{
            result = resolver.update(uri, values, selectionClause, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
            return false;
        }
		if(result != 1) {
			ErrorLogger.logVerbose(TAG, "updateDB: DB update: result= " + result);
			return false;
		}
		return true;
	}

	// ステータスが4のものを toStatus に変更する
	private boolean updateAllWaitingStatus(int toStatus, int errDetail) {
		// Changes every waiting row whatever its action and returns true even when none matched;
		// only an exception or a negative count returns false. handleError uses it to stop the
		// rest of the queue.
		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
		ContentValues values = new ContentValues();
		SyncUtils.putIntValue(values, DownloadColumns.STATUS, toStatus);
		SyncUtils.putIntValue(values, DownloadColumns.ERROR_DETAIL, errDetail);
		String selectionClause = DownloadColumns.STATUS + "='4'";
		int count = 0;
		try{
            count = resolver.update(uri, values, selectionClause, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
            return false;
        }
		if( count < 0) {
			ErrorLogger.logVerbose(TAG, "updateDBAllFromWaitingToInputStatus: DB update: count < 0");
			return false;
		}
		ErrorLogger.logInfo(TAG, "updateDBAllFromWaitingToInputStatus: update count = " + count);
		return true;
	}

	/**
	 * Same as updateAllWaitingStatus for a single id, with no check of the row's current status or
	 * action; zero matched rows still return true.
	 */
	private boolean updateStatusForId(int downloadId, int toStatus, int errDetail) {
		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
		ContentValues values = new ContentValues();
		SyncUtils.putIntValue(values, DownloadColumns.STATUS, toStatus);
		SyncUtils.putIntValue(values, DownloadColumns.ERROR_DETAIL, errDetail);
		String selectionClause = DownloadColumns.ID + "='" + downloadId + "'";
		int count = 0;
		try{
            count = resolver.update(uri, values, selectionClause, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
            return false;
        }
		if( count < 0) {
			ErrorLogger.logVerbose(TAG, "updateDBForStatus: DB update: count < 0");
			return false;
		}
		return true;
	}

    /**
     * Reads one column of one row as a string. Null covers a null column name, a query failure, a
     * missing or duplicated row and a null column value alike, so callers cannot tell these cases
     * apart.
     */
    public String getFieldDataFromDb(int downloadId, String columnName){
        if(columnName == null){
            ErrorLogger.logInfo(TAG, "Error: getFieldDataFromDB: detail = 70027");
            return null;
        }
        String result = null;

        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
        String[] projection = {columnName};
        String selectionClause = DownloadColumns.ID +"='"+ downloadId +"'";

        Cursor cur = null;
        try{
            cur = resolver.query(uri, projection, selectionClause, null, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
            return null;
        }
        if(cur == null) {
            ErrorLogger.logInfo(TAG, "cur == null");
            return null;
        }
        int count = cur.getCount();

        if(count != 1) {
            ErrorLogger.logVerbose(TAG, "getFieldDataFromDB: detail = 70005");
            cur.close();
            return null;
        }

        // 最初の一件のみを取得
        if (cur.moveToFirst()) {
            int indexField = cur.getColumnIndex(columnName);
            result = cur.getString(indexField);
            cur.close(); // DB Cursorは明示的に閉じる
            return result;
        }else{
            cur.close();
            ErrorLogger.logVerbose(TAG, "getFieldDataFromDB: Cursor is empty.");
            return null;
        }
    }

    /**
     * Keeps the shorter signature working by forwarding with funcFlag 0.
     */
    @Override
    public boolean addDownloadList(int cookie, String alt, String category, String contentsId, String ticketUrl, String contentsUrl,
            String checksum, String thumbnailUrl, String bookinfoUrl, String network,
            String ackUrl, String fontId, String fontUrl) throws RemoteException {

        return addDownloadListWithFuncFlag(cookie, alt, category, contentsId, ticketUrl, contentsUrl, checksum, thumbnailUrl, bookinfoUrl, network, ackUrl, fontId, fontUrl, 0);
    }

    /**
     * Validates a client's download request and stores it as a waiting row; it does not start the
     * worker. Checks run in order, and the first failure returns false before any database access:
     * alt, category, contents id, optional ticket URL, contents URL, checksum, thumbnail URL,
     * book-info URL, network, ack URL. A font id makes the row a subscription (action 3) and
     * copies the id into extra field 7, and an invalid font URL is only logged and still stored.
     */
    @Override
    public boolean addDownloadListWithFuncFlag(int cookie, String alt, String category, String contentsId, String ticketUrl, String contentsUrl,
                                               String checksum, String thumbnailUrl, String bookinfoUrl, String network,
                                               String ackUrl, String fontId, String fontUrl, int funcFlag) throws RemoteException {

        ErrorLogger.logInfo(TAG, "addDownloadList");

		DownloadRequest info = new DownloadRequest();
		info.alt = alt;
		// Category text maps book to 1, mgzn to 2 and papr to 3; anything else, or null, becomes
		// -1 and is rejected below.
		if(category != null) {
			if("book".equals(category)){
			    info.category = 1;
			}
			else if("mgzn".equals(category)) {
				info.category = 2;
			} else if("papr".equals(category)) {
				info.category = 3;
            } else {
                info.category = -1;
            }
        } else {
            info.category = -1;
        }

		info.contentsId = contentsId;
		info.ticketUrl = ticketUrl;
		info.contentsUrl = contentsUrl;
		info.checksum = checksum;
		info.thumbnailUrl = thumbnailUrl;
		info.bookinfoUrl = bookinfoUrl;
		// Network text maps any to 0 and lan to 1; anything else, or null, becomes -1 and is
		// rejected below.
		if(network != null) {
			if("any".equals(network)){
			    info.network = 0;
			}
			else if("lan".equals(network)) {
				info.network = 1;
			} else {
                info.network = -1; // それ以外は登録させない
            }
        } else {
            info.network = -1; // それ以外は登録させない
        }

        info.ackUrl = ackUrl;

        info.fontId = fontId;
        info.fontUrl = fontUrl;

        if(fontId == null) {
			info.action = 1;
        } else {
            info.action = 3;
            info.extraField7 = fontId;
        }
        info.setFuncFlag(funcFlag);

        info.status = 4; // 待機中の状態で保存させる
		info.downloadFlag = 0;

        {
        	ErrorLogger.logInfo(TAG, "alt = " + nullToString(info.alt));
        	ErrorLogger.logInfo(TAG, "category = " + info.category);
        	ErrorLogger.logInfo(TAG, "contentsid = " + nullToString(info.contentsId));
        	ErrorLogger.logInfo(TAG, "ticket_url = " + nullToString(info.ticketUrl));
        	ErrorLogger.logInfo(TAG, "contents_url = " + nullToString(info.contentsUrl));
        	ErrorLogger.logInfo(TAG, "checksum = " + nullToString(info.checksum));
        	ErrorLogger.logInfo(TAG, "thumbnail_url = " + nullToString(info.thumbnailUrl));
        	ErrorLogger.logInfo(TAG, "bookinfo_url = " + nullToString(info.bookinfoUrl));
        	ErrorLogger.logInfo(TAG, "network = " + info.network);
            ErrorLogger.logInfo(TAG, "ack_url = " + nullToString(info.ackUrl));
            ErrorLogger.logInfo(TAG, "font_id = " + nullToString(info.fontId));
            ErrorLogger.logInfo(TAG, "font_url = " + nullToString(info.fontUrl));
            ErrorLogger.logInfo(TAG, "action = " + info.action);
            ErrorLogger.logInfo(TAG, "status = " + info.status);
            ErrorLogger.logInfo(TAG, "download_flag = " + info.downloadFlag);
            ErrorLogger.logInfo(TAG, "func_flag = " + info.getFuncFlag());
        }

        ContentValues values = SyncUtils.createNullContentValues();
		if(info.alt == null){
		    ErrorLogger.logVerbose(TAG, "addDownloadList: alt = null.");
			return false;
        }
        SyncUtils.putEscapedString(values, DownloadColumns.ALT, info.alt);

		if(info.category == -1 ){
		    ErrorLogger.logVerbose(TAG, "addDownloadList: category = null.");
            return false;
        }
        SyncUtils.putIntValue(values, DownloadColumns.CATEGORY, info.category);

        if(info.contentsId == null){
            ErrorLogger.logVerbose(TAG, "addDownloadList: contents_id = null.");
            return false;
        }
        SyncUtils.putEscapedString(values, DownloadColumns.CONTENTS_ID, info.contentsId);

        if(info.ticketUrl == null){
            ErrorLogger.logInfo(TAG, "addDownloadList: ticket_url = null.");
            values.putNull(DownloadColumns.TICKET_URL);
        }else{
            if(!SyncUtils.isValidUrl(info.ticketUrl)){
                ErrorLogger.logVerbose(TAG, "addDownloadList: ticket_url is wrong.");
                return false;
            }
            SyncUtils.putEscapedString(values, DownloadColumns.TICKET_URL, info.ticketUrl);
        }

        if(info.contentsUrl == null || !SyncUtils.isValidUrl(info.contentsUrl)){
            ErrorLogger.logVerbose(TAG, "addDownloadList: content_url = null.");
            return false;
        }
        SyncUtils.putEscapedString(values, DownloadColumns.CONTENTS_URL, info.contentsUrl);

        if(info.checksum == null){
            ErrorLogger.logVerbose(TAG, "addDownloadList: checksum = null.");
            return false;
        }
        SyncUtils.putEscapedString(values, DownloadColumns.CHECKSUM, info.checksum);

        if(info.thumbnailUrl == null || !SyncUtils.isValidUrl(info.thumbnailUrl)){
            ErrorLogger.logVerbose(TAG, "addDownloadList: thumbnail_url is wrong.");
            return false;
        }
        SyncUtils.putEscapedString(values, DownloadColumns.THUMBNAIL_URL, info.thumbnailUrl);

        if(info.bookinfoUrl == null || !SyncUtils.isValidUrl(info.bookinfoUrl)){
            ErrorLogger.logVerbose(TAG, "addDownloadList: bookinfo_url is wrong.");
            return false;
        }
        SyncUtils.putEscapedString(values, DownloadColumns.BOOKINFO_URL, info.bookinfoUrl);

        if(info.network == -1){
            ErrorLogger.logVerbose(TAG, "addDownloadList: network == -1.");
            return false;
        }

        SyncUtils.putIntValue(values, DownloadColumns.NETWORK, info.network);

        if(info.ackUrl == null || !SyncUtils.isValidUrl(info.ackUrl)){
            ErrorLogger.logVerbose(TAG, "addDownloadList: ack_url is wrong.");
            return false;
        }
        SyncUtils.putEscapedString(values, DownloadColumns.ACK_URL, info.ackUrl);

        if(info.fontId == null){
            ErrorLogger.logInfo(TAG, "addDownloadList: font_id = null.");
            values.putNull(DownloadColumns.FONT_ID);
        }else{
            SyncUtils.putEscapedString(values, DownloadColumns.FONT_ID, info.fontId);
            SyncUtils.putEscapedString(values, DownloadColumns.EXT_FIELD7, info.extraField7);
        }
        SyncUtils.putIntValue(values, DownloadColumns.FUNC_FLAG, info.getFuncFlag());   // funcFlagの保存


        if(info.fontUrl == null){
            ErrorLogger.logInfo(TAG, "addDownloadList: font_url = null.");
            values.putNull(DownloadColumns.FONT_URL);
        }
        else{
            if(!SyncUtils.isValidUrl(info.fontUrl)){
                ErrorLogger.logInfo(TAG, "font_url: invalid");
            }
            SyncUtils.putEscapedString(values, DownloadColumns.FONT_URL, info.fontUrl);
        }

		SyncUtils.putIntValue(values, DownloadColumns.ACTION, info.action);
		SyncUtils.putIntValue(values, DownloadColumns.STATUS, info.status);
        SyncUtils.putIntValue(values, DownloadColumns.DOWNLOAD_FLAG, info.downloadFlag);

        // Returns whatever upsertDownloadRow returns, so re-adding a download that is currently
        // working yields false.
        return upsertDownloadRow(info.contentsId, info.extraField7, values);
    }

	/**
	 * Maps each stage's 0-100 progress into the overall percentage: progressBase plus progress
	 * times the stage weight over 100, in integer arithmetic. With a ticket, contents at 50 after
	 * the ticket stage give 10 + 50*70/100 = 45; without one, 0 + 50*80/100 = 40. whatHappen 5
	 * passes its value through unchanged, and unknown codes are ignored.
	 */
	@Override
	public void onProgress(int downloadId, int whatHappen, int progress) {
        switch (whatHappen) {
            case 0: { // コンテンツファイルのdl
                int progressTmp = progressBase + (progress * contentsWeight / 100);
                service.broadcastProgressChanged(downloadId, progressTmp);
                currentProgress = progressTmp;
                break;
            }
            case 1: { // チケットファイルのdl
                int progressTmp = progressBase + (progress * ticketWeight / 100);
                service.broadcastProgressChanged(downloadId, progressTmp);
                currentProgress = progressTmp;
                break;
            }
            case 4: { // サムネイルファイルのdl
                int progressTmp = progressBase + (progress * thumbnailWeight / 100);
                service.broadcastProgressChanged(downloadId, progressTmp);
                currentProgress = progressTmp;
                break;
            }
            case 5: { // 進行度をそのまま通知
                service.broadcastProgressChanged(downloadId, progress);
                currentProgress = progress;
                break;
            }
            case 9: { // 書誌ファイルのdl
                int progressTmp = progressBase + (progress * bookinfoWeight / 100);
                service.broadcastProgressChanged(downloadId, progressTmp);
                currentProgress = progressTmp;
                break;
            }
            default:{
                break;
            }
        }
	}

	/**
	 * Cancels one download by id, saving its progress first. A waiting row of action 1, 3 or 4 is
	 * set straight to status 3 with detail 80001. A working row of action 1 or 3 is cancelled by
	 * raising the monitor's item-cancel flag with this id and dropping the downloader's
	 * connection; the worker's next check then fails the request with 280/80001. Anything else,
	 * including id -1 or a failed query, broadcasts status 7.
	 */
	@Override
	public void cancel(int a, int downloadId) throws RemoteException {
		ErrorLogger.logInfo(TAG, "cancel: id = " + downloadId);

		if(downloadId == -1) {
			// キャンセルに対して、失敗が出た場合は通知を返す
			ErrorLogger.logInfo(TAG, "Cancel_Err_003");
			service.broadcastStatusChanged(downloadId, 7);
			return;
		}

		saveProgress(downloadId);

		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
		ContentValues values = new ContentValues();
		SyncUtils.putIntValue(values, DownloadColumns.STATUS, 3); 	// ステータス:3
		SyncUtils.putIntValue(values, DownloadColumns.ERROR_DETAIL, 80001);		// エラーコード:80001
		// 待機中のものを停止させる
		String whereClause =
		        "("+DownloadColumns.ACTION + "='1'" +
		           " OR " + DownloadColumns.ACTION + "='4'" +
                   " OR " + DownloadColumns.ACTION + "='3')" +
		    " AND " + DownloadColumns.STATUS + "='4'" +
		    " AND " + DownloadColumns.ID + "='" + downloadId + "'";
		int changed = 0;
		try{
            changed = resolver.update(uri,values, whereClause,	null);
        } catch (Exception e) {
            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
            service.broadcastStatusChanged(downloadId, 7);
            return;
        }
		if(changed == 1){
			service.broadcastStatusChanged(downloadId, 3);
			return;
		}

		{ // 作業中のものはダウンロード処理側へキャンセルを送る

			String[] projection = {DownloadColumns.ID};
			String selectionClause =
			    "("+DownloadColumns.ACTION + "='1'" +
			    " OR " + DownloadColumns.ACTION + "='3')" +
			    " AND " + DownloadColumns.STATUS + "='0'" +
			    " AND " + DownloadColumns.ID + "='" + downloadId + "'";
			Cursor cur = null;

            try{
                cur = resolver.query(uri, projection, selectionClause, null, null);
            } catch(Exception e){
                ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
                service.broadcastStatusChanged(downloadId, 7);
                return;
            }
			if(cur == null) {
	        	ErrorLogger.logVerbose(TAG, "cur == null.");
	        	service.broadcastStatusChanged(downloadId, 7);
				return;
			}

			int count = cur.getCount();
			cur.close();

			if(count == 1) {
				// Only one item cancel can be pending: while the flag is set, a second cancel is
				// logged and returns without any broadcast.
				if(!statusMonitor.isSyncing()){
					statusMonitor.setSyncing(true); // download 処理側へ送る
					statusMonitor.setStatus(downloadId);
					downloader.cancelConnection();
				} else {
					ErrorLogger.logVerbose(TAG, "cancel is skipped.");
				}
				return; // 成功
			}
		}
        // キャンセルに対して、失敗が出た場合は通知を返す
		ErrorLogger.logInfo(TAG, "Cancel_Err_001");

		service.broadcastStatusChanged(downloadId, 7);
	}

	@Override
	public void cancelAll(int a) throws RemoteException {
		ErrorLogger.logInfo(TAG, "cancelAll: cookie=" + a);
		cancelAllInternal();
	}

	/**
	 * Raises the cancel-all flag, which blocks new starts in startDownloadTask and fails the
	 * running request at its next check, then drops the current connection and asks the delivery
	 * service to abort. Repeated calls return at once while the service reports it is already
	 * cancelled.
	 */
	void cancelAllInternal() throws RemoteException {
		ErrorLogger.logInfo(TAG, "cancelAll");

		// 連続発火の場合は素通りさせる
		if(service.isAlreadyCanceled()){
			return;
		}
		statusMonitor.setCancelAllStatus(true);
		downloader.cancelConnection();
		if(service.getDeliveryService() == null) {
			ErrorLogger.logVerbose(TAG, "mService.getDeliveryService() == null");
			return;
		}
		service.getDeliveryService().abortDelivery(); // DeliveryServiceに対してキャンセルを送る
	}

	/**
	 * Cancels a sample download by setting the paused flag, which the sample runnable reads after
	 * its download returns, and by dropping the sample downloader's connection only.
	 */
	@Override
	public void cancelSampleDownload(int a){
		ErrorLogger.logInfo(TAG, "cancelSampleDownload");
		statusMonitor.setPaused(true);
		sampleDownloader.cancelConnection();
	}

	/**
	 * Removes one download. Id -1 broadcasts failure (7). Id 0 is never deleted: its row is marked
	 * status 8 with alt and action nulled. Any other id has its content files removed first, and
	 * then the row is deleted only for actions 1, 3 and 4 in statuses 1 to 5, never while working
	 * (0). Success clears its saved progress and broadcasts 6; otherwise 7.
	 */
	@Override
	public void delete(int a, int downloadId) throws RemoteException {
		ErrorLogger.logInfo(TAG, "delete: id = " + downloadId);

		if(downloadId == -1) {
			ErrorLogger.logInfo(TAG, "Del_Err_003");
			service.broadcastStatusChanged(downloadId, 7);
			return;
		}

		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
		if (downloadId == 0) {
            // ID 0 は削除せずマーキングに変更
            ContentValues values = new ContentValues();
            SyncUtils.putIntValue(values, DownloadColumns.STATUS, 8);
            values.putNull(DownloadColumns.ALT);  // no name
            values.putNull(DownloadColumns.ACTION);  // no action

            String whereClause = DownloadColumns.ID + "='" + downloadId +"'";
            int changed;
            try{
                changed = resolver.update(uri, values, whereClause, null);
            } catch(Exception e){
                ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
                service.broadcastStatusChanged(downloadId, 7);
                return;
            }
            if (changed == 1) {
                service.broadcastStatusChanged(downloadId, 6);
                return;
            }

            ErrorLogger.logVerbose(TAG, "Fail: ID_SOFTWARE delete.");
            service.broadcastStatusChanged(downloadId, 7);
			return;
		}

        // ContentFile削除
        ContentDownloader.deleteContentFiles(context.getContentResolver(),
                downloadId, 7, true, true, true);

		String whereClause =
		    "("+DownloadColumns.ACTION + "='1'" +
		       " OR " + DownloadColumns.ACTION + "='4'" +
		       " OR " + DownloadColumns.ACTION + "='3') AND " +
            "("+DownloadColumns.STATUS + "='4'" +
            " OR " + DownloadColumns.STATUS + "='5'" +
            " OR " + DownloadColumns.STATUS + "='1'" +
            " OR " + DownloadColumns.STATUS + "='2'" +
            " OR " + DownloadColumns.STATUS + "='3') AND " +
            DownloadColumns.ID + "='" + downloadId +"'";
		int changed = -1;
		try{
            changed = resolver.delete(uri, whereClause, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
        }

		if(changed == 1) {
            {
                SharedPreferences.Editor ed = progressPrefs.edit();
                ed.remove(String.valueOf(downloadId));
                ed.commit();
            }
			service.broadcastStatusChanged(downloadId, 6);
			return;
		}
		ErrorLogger.logInfo(TAG, "Del_Err_001");

		service.broadcastStatusChanged(downloadId, 7);
	}

	/**
	 * 完了済み(5)のものを全件削除する
	 */
	@Override
	public void deleteAll(int a) throws RemoteException {
		// Deletes completed (5) rows of actions 1, 3 and 4, then marks a completed row with id 0
		// as status 8. Success (6) is reported only when the delete removed at least one row; the
		// id-0 update does not count, and an exception in either step reports 7.
		ErrorLogger.logInfo(TAG, "deleteAll");

		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
		String whereClause = "(" + DownloadColumns.ACTION + "='1'" +
		   " OR " + DownloadColumns.ACTION + "='4'" +
		   " OR " + DownloadColumns.ACTION + "='3') AND " +
				"(" + DownloadColumns.STATUS + "='5')";

		int changed = -1;
		try{
            changed = resolver.delete(uri, whereClause, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
            service.broadcastAllStatusChanged(7); //失敗
            return;
        }

        // ID 0 の完了済みのものはマーキングに変更
        whereClause = DownloadColumns.STATUS + "='5'" +
                " AND "+ DownloadColumns.ID + "='0'";

        ContentValues values = new ContentValues();
        SyncUtils.putIntValue(values, DownloadColumns.STATUS, 8);
        values.putNull(DownloadColumns.ALT);
        values.putNull(DownloadColumns.ACTION);

        try{
            resolver.update(uri, values, whereClause, null);
        } catch(Exception e){
            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
            service.broadcastAllStatusChanged(7); //失敗
            return;
        }

		if(changed > 0) {
			// 成功
			service.broadcastAllStatusChanged(6);
			return;
		}
		ErrorLogger.logInfo(TAG, "DelAll_Err_001");
		service.broadcastAllStatusChanged(7);
	}

    /**
     * Validates the URL and the network text the same way as addDownloadList (any 0, lan 1),
     * refusing anything else with 250/50011, and posts a sample runnable unless one is already
     * marked running. The paused flag is cleared before posting, so a cancel left over from an
     * earlier sample cannot affect this one.
     */
    @Override
    public void downloadSampleContent(int sampleId, String url, String network) throws RemoteException {

        ErrorLogger.logInfo(TAG, "downloadSampleContent");
        {
            int mNetwork = -1;
            if(!SyncUtils.isValidUrl(url)){
                ErrorLogger.logError(TAG, "false == SCUtil.isValidUrl(url)");
                broadcastSampleError(new ServerResult(250, 50011), sampleId);
                return;
            }else if ("any".equals(network)){
                mNetwork = 0;
            } else if ("lan".equals(network)) {
                mNetwork = 1;
            } else {
                broadcastSampleError(new ServerResult(250, 50011), sampleId);
                return;
            }

            if(statusMonitor.isStopped()){
                ErrorLogger.logInfo(TAG, "sampleDL is processing...");
                return; // 多重起動の場合は、処理継続しない
            }

            statusMonitor.setPaused(false);

            SampleDownloadRunnable sampleDL =  new SampleDownloadRunnable(sampleId, url, mNetwork);
            sampleHandler.post(sampleDL);
        }
    }

    /**
     * Sample download job carrying the id, URL and network mode chosen by downloadSampleContent.
     */
    private class SampleDownloadRunnable implements Runnable{
        private int sampleId;
        private String url;
        private int network;

        public SampleDownloadRunnable(int sampleId, String url, int network){
            this.sampleId = sampleId;
            this.url = url;
            this.network = network;
        }

        /**
         * The stopped flag marks a sample as running from here until both exit paths clear it. A
         * paused flag takes priority over the result, so a cancel raised during the download is
         * reported as cancelled even when the download succeeded. Both paths switch mobile data
         * back on whatever the requested network mode.
         */
        @Override
        public void run() {
            Thread.currentThread().setUncaughtExceptionHandler(SAMPLE_EXCEPTION_HANDLER);
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            if(statusMonitor.isStopped() == false) {
                statusMonitor.setStopped(true);     // 重複起動防止
            }

            service.broadcastSampleDownloadStarted(sampleId);
			if(!setNetwork(network)) {
				ErrorLogger.logInfo(TAG, "!setNetwork(mNetwork) ");

				if(statusMonitor.isPaused()){
					ErrorLogger.logInfo(TAG, "downloadSampleContent Cancel Finished");
					service.broadcastSampleDownloadCanceled(sampleId);
					statusMonitor.setPaused(false);
				} else {
					ServerResult result = new ServerResult(230, 50012);
					broadcastSampleError(result, sampleId);
				}

                if(statusMonitor.isStopped()){
                    statusMonitor.setStopped(false);
                }

                try {
                    dataConnection.set3GData(true); // ON
                } catch (RemoteException e) {
                    ErrorLogger.logVerbose(TAG, "RemoteException.: " + e.getMessage());
                }
                Thread.currentThread().setUncaughtExceptionHandler(null);
                return;
			}

            ServerResult result = sampleDownloader.downloadSampleContents(url);
            if(statusMonitor.isPaused()){
                ErrorLogger.logInfo(TAG, "downloadSampleContent Cancel Finished");
                service.broadcastSampleDownloadCanceled(sampleId);
                statusMonitor.setPaused(false);
            }else if(result.status == 0) {
                ErrorLogger.logInfo(TAG, "SCConfig.FILENAME_Sample_Contents = OTAMESHI");
                service.broadcastSampleDownloadFinished(sampleId, "OTAMESHI");
            } else {
                ErrorLogger.logInfo(TAG, "downloadSampleContent Error");
                broadcastSampleError(result, sampleId);
            }

            if(statusMonitor.isStopped()){
                statusMonitor.setStopped(false);
            }

            try {
                dataConnection.set3GData(true); // ON
            } catch (RemoteException e) {
                e.printStackTrace();
                ErrorLogger.logVerbose(TAG, "RemoteException. : " + e.getMessage());
            }
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
    }

	@Override
	public int getCookie() throws RemoteException {
		return statusMonitor.generateId();
	}

	/**
	 * Answers from the row's status, read as text and parsed: working (0) returns the live
	 * in-memory percentage, completed (5) returns 100, and any other status returns the saved
	 * value or 0. Every lookup or parse failure also returns 0, so a 0 alone does not tell a
	 * failure from a new download.
	 */
	@Override
	public int getProgress(int cookie, int downloadId) throws RemoteException {
		ErrorLogger.logInfo(TAG, "getProgress: id = " + downloadId);

		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
        String[] projection = {DownloadColumns.STATUS};
        String selectionClause = DownloadColumns.ID + "='" + downloadId+"'";
        Cursor cur = null;
		try{
            cur = resolver.query(uri, projection, selectionClause, null, null);
        } catch (Exception e) {
            ErrorLogger.logVerbose(TAG, "Exception = " + e.getMessage());
            return 0;
		}
		if(cur == null) {
			ErrorLogger.logInfo(TAG, "cur == null");
			return 0;
		}

		if(cur.getCount() != 1) {
			ErrorLogger.logVerbose(TAG, "count != 1");
			cur.close();
			return 0;
		}

        if(cur.moveToFirst()){
            String statusStr = cur.getString(cur.getColumnIndex(DownloadColumns.STATUS));
            cur.close();
            if(statusStr == null){
                ErrorLogger.logVerbose(TAG, "status == null");
                return 0;
            }
            int status = 0;
            try{
                status = Integer.parseInt(statusStr);
            }catch(NumberFormatException e){
                ErrorLogger.logVerbose(TAG, "NumberFormatException: statusStr = " + statusStr);
                return 0;
            }
            if(status == 0){ // 作業中の場合、処理中のパーセンテージを返す
                return getCurrentProgress();
            }
            else if(status == 5){ // DL完了の場合は100を返す
                return 100;
            }
            else {  // それ以外は保存済みの進行度を返す
                return progressPrefs.getInt(String.valueOf(downloadId), 0);
            }
        }else{
            ErrorLogger.logVerbose(TAG, "false == cur.moveToFirst()");
            cur.close();
            return 0;
        }
	}

    /**
     * Writes arbitrary values to one row by id and succeeds only when exactly one row changed;
     * appendFile uses it to clear the ticket columns.
     */
    public boolean setFieldDataFromDownloadsTable(int downloadId, ContentValues values){

        if(values == null){
            ErrorLogger.logVerbose(TAG, "setFieldDataFromKJFDownloadsTable: detail = 70027");
            return false;
        }

        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
        String selectionClause = DownloadColumns.ID +"='"+ downloadId +"'";

        int result = 0;
        try{
            result = resolver.update(uri, values, selectionClause, null);
        } catch(Exception e){
            ErrorLogger.logVerbose(TAG, "Exception = " + e.getMessage());
            return false;
        }

        if(result == 1){
            return true;
        }else{
            ErrorLogger.logVerbose(TAG, "setFieldDataFromKJFDownloadsTable: detail = 70005");
            return false;
        }
    }


    /**
     * With a ticket the stage weights are 10+70+10+10 = 100. Without one the thumbnail weight is
     * 0, so the thumbnail stage adds no scaled progress, and the contents stage gets 80.
     */
    public void setProgressWeights(boolean hasTicket){
        progressBase = 0;
        if(hasTicket) {
            thumbnailWeight = 10;
            contentsWeight = 70;
            ticketWeight = 10;
            bookinfoWeight = 10;
        } else {
            thumbnailWeight = 0;
            contentsWeight = 80;
            ticketWeight = 10;
            bookinfoWeight = 10;
        }
    }

    /**
     * Starts the worker unless something forbids it. A serviceId other than 0 is refused while the
     * monitor reports the service available, and any start is refused during cancel-all. A
     * leftover item-cancel flag is cleared. If the worker is already running, the call returns
     * true without posting, because the running loop re-counts the queue and picks up new rows.
     * Otherwise the service is started and the runnable posted, and a failed post stops the
     * service again.
     */
    public boolean startDownloadTask(int cookie, int serviceId){
        ErrorLogger.logInfo(TAG, "startDownload");

        if(serviceId != 0 && SCStatusMonitor.attach(context).isServiceAvailable()){
            ErrorLogger.logInfo(TAG, "Now Firmware Image downloading...");
            return false;
        }

        if(statusMonitor.isCancelAll()){
            ErrorLogger.logInfo(TAG, "Now canceling all... returning.");
            return false;
        }

        if(statusMonitor.isSyncing()){
            statusMonitor.setSyncing(false);
        }

        if(statusMonitor.isSuspended()){
            ErrorLogger.logInfo(TAG, "mThreadStatus = true.");
            return true;
        }

        service.startSCServiceSelf();
        boolean postResult = contentsHandler.post(downloadRunnable);
        if(postResult == false) {
            service.stopSCServiceSelf();
        }
        ErrorLogger.logInfo(TAG, "startDownload: post");
        return postResult;
    }

	/**
	 * Registers the client callback together with its cookie in the list handed over by the owning
	 * service.
	 */
	@Override
	public void registerCallback(int a, DownloadCallback cb) throws RemoteException {
		ErrorLogger.logInfo(TAG, "registerCallback");
        cl.registerCallback(a, cb);
	}

	/**
	 * Restarts one interrupted or cancelled row (status 2 or 3). Id 0 skips the storage check, and
	 * a refused precondition is recorded on the row through broadcastPauseReason. Saved progress
	 * is cleared before the row is touched. Actions 1 and 3 go back to waiting (4) and the worker
	 * is started; action 4 goes straight to working (0) and to the delivery service, bypassing the
	 * queue. Anything else broadcasts 7.
	 */
	@Override
	public void restart(int cookie, int downloadId) throws RemoteException {
		ErrorLogger.logInfo(TAG, "restart: id = " + downloadId);

		int reason;
		if(downloadId == 0) {
			reason = checkStatus(false, true, true);
		} else {
			reason = checkPreconditions();
		}
		if(reason != 0) {
			ErrorLogger.logInfo(TAG, "reason != 0 : " + reason);
			broadcastPauseReason(reason, downloadId);
			return;
		}

		if(downloadId == -1) {
			ErrorLogger.logInfo(TAG, "Start_Err_003");
			service.broadcastStatusChanged(downloadId, 7);
			return;
		}

        {
            SharedPreferences.Editor ed = progressPrefs.edit();
            ed.remove(String.valueOf(downloadId));
            ed.commit();
        }

		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
		ContentValues values = new ContentValues();
		SyncUtils.putIntValue(values, DownloadColumns.STATUS, 4);
		String whereClause =
		    "("+DownloadColumns.ACTION + "='1'" +
		       " OR " + DownloadColumns.ACTION + "='3') AND " +
                "("+DownloadColumns.STATUS + "='2'" +
		        " OR " + DownloadColumns.STATUS + "='3') AND " +
                DownloadColumns.ID + "='" + downloadId + "'";
		int changed;
		try{
            changed = resolver.update(uri, values, whereClause, null);
        } catch(Exception e){
            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
            service.broadcastStatusChanged(downloadId, 7);
            return;
        }
		if(changed == 1) {
			service.broadcastStatusChanged(downloadId, 4);
			startDownloadTask(cookie, downloadId);
			return;
		}

		// アクション4のものは作業中にしてDeliveryServiceへ依頼する
		ContentValues deliveryValues = new ContentValues();
		SyncUtils.putIntValue(deliveryValues, DownloadColumns.STATUS, 0);
		String deliveryWhereClause = DownloadColumns.ACTION + "='4' AND " +
                "("+DownloadColumns.STATUS + "='2'" +
		        " OR " + DownloadColumns.STATUS + "='3') AND " +
                DownloadColumns.ID + "='" + downloadId + "'";
		int deliveryChanged;
		try{
            deliveryChanged = resolver.update(uri, deliveryValues, deliveryWhereClause, null);
        } catch(Exception e){
            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
            service.broadcastStatusChanged(downloadId, 7);
            return;
        }
		if(deliveryChanged == 1) {
			if(service.getDeliveryService() == null) {
				ErrorLogger.logVerbose(TAG, "mService.getDeliveryService() == null");
				service.broadcastStatusChanged(downloadId, 7);
				return;
			}
			try {
				service.getDeliveryService().startDelivery(4, null);
				service.broadcastStatusChanged(downloadId, 0);
				return;
			} catch(RemoteException e) {
				ErrorLogger.logVerbose(TAG, "RemoteException: " + e.getMessage());
				service.broadcastStatusChanged(downloadId, 7);
				return;
			}
		}
		ErrorLogger.logInfo(TAG, "Start_Err_001");
		service.broadcastStatusChanged(downloadId, 7);
	}

	/**
	 * 全件リスタート
	 * @see ISCDownloadService#restartAll(int)
	 */
	@Override
	public void restartAll(int a) throws RemoteException {
		// Puts every interrupted or cancelled row of actions 1, 3 and 4 back to waiting, clears
		// all saved progress and starts the worker. Unlike restart, delivery-info rows go through
		// the queue here and reach the delivery service from processRequest. A failed precondition
		// marks all waiting rows instead.
		ErrorLogger.logInfo(TAG, "restartAll");

		int reason = checkPreconditions();
		if(reason != 0) {
			ErrorLogger.logInfo(TAG, "reason != 0 : " + reason);
			broadcastAllPauseReason(reason);
			return;
		}

		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
		ContentValues values = new ContentValues();
        SyncUtils.putIntValue(values, DownloadColumns.STATUS, 4);

		String whereClause =
		    "("+DownloadColumns.ACTION + "='1'" +
		       " OR " + DownloadColumns.ACTION + "='4'" +
		       " OR " + DownloadColumns.ACTION + "='3') AND " +
                "("+DownloadColumns.STATUS + "='2'" +
		        " OR " + DownloadColumns.STATUS + "='3')";

		try{
            resolver.update(uri, values, whereClause, null);
        } catch(Exception e){
            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
            service.broadcastAllStatusChanged(7);
            return;
        }

        {
            SharedPreferences.Editor ed = progressPrefs.edit();
            ed.clear();
            ed.commit();
        }

        service.broadcastAllStatusChanged(4);
		startDownload(a);
	}

	/**
	 * serviceId -1 means the service-availability check in startDownloadTask applies to every
	 * client start through this method.
	 */
	@Override
	public boolean startDownload(int cookie) throws RemoteException {
		return startDownloadTask(cookie, -1);
	}

	@Override
	public void unregisterCallback(DownloadCallback cb) throws RemoteException {
		cl.unregisterCallback(cb);
	}

    /**
     * Appends the ticket temp file to the end of the content temp file and records each state
     * change through completeDownload: DOWNLOADED to APPENDING (.tmp1 to .tmp2.part) before
     * copying, APPENDING to APPENDED (.tmp2.part to .tmp2) after. The ticket file is deleted and
     * its columns cleared at the end. A missing filename gives 270/70024 and an open failure
     * 220/20008. A write or close failure gives 20004 or 20005 with the content file deleted, and
     * a read failure 20003 with it kept.
     */
    public ServerResult appendFile(DownloadRequest req) {

        ErrorLogger.logInfo(TAG, "appendFile");

        String rootDir = "/SND/0001/contents/";
        String tmp2Filepath = null;
        String tmp1Filepath = null;

        {
            String ticketTmpFilename = getFieldDataFromDb(req.downloadId, DownloadColumns.TICKET_TMP_FILENAME);
            if(ticketTmpFilename == null){
                ErrorLogger.logVerbose(TAG, "ticketTmpFilename == null");
                return new ServerResult(270, 70024);
            }
            tmp2Filepath = SyncUtils.buildExternalPath(rootDir, ticketTmpFilename);
        }

        ServerResult result = downloader.completeDownload(req, ".tmp1",
                ".tmp2.part", ContentDownloader.DownloadState.DOWNLOADED, ContentDownloader.DownloadState.APPENDING);
        if(result.status != 0){
            return result;
        }

        {
            // The content temp filename is read only after the first completeDownload call, so the
            // path reflects the row as that call left it.
            String contentTmpFilename = getFieldDataFromDb(req.downloadId, DownloadColumns.CONTENTS_TMP_FILENAME);
            if (contentTmpFilename == null) {
                ErrorLogger.logVerbose(TAG, "contentTmpFilename == null");
                return new ServerResult(270, 70024);
            }
            tmp1Filepath = SyncUtils.buildExternalPath(rootDir, contentTmpFilename);
        }

        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            is = new FileInputStream(tmp2Filepath);
        } catch (FileNotFoundException e) {
            ErrorLogger.logVerbose(TAG, "appendFile: FileNotFoundException. : " + e.getMessage());
            return new ServerResult(220, 20008);
        }

        try {
            os = new FileOutputStream(tmp1Filepath, true); // 追記
        } catch (FileNotFoundException e) {
            ErrorLogger.logVerbose(TAG, "appendFile: FileNotFoundException. : " + e.getMessage());
            try{
                is.close();
            }catch (IOException ioe){}
            return new ServerResult(220, 20008);
        }

        int byteread = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        // The loop ends when read returns -1. Each chunk is written before the next read, so a
        // failed write leaves a partly appended content file, which is deleted.
        while (byteread != -1) {
            try {
                byteread = is.read(buffer);
                if( byteread != -1 ) {
                    try {
                        os.write(buffer, 0, byteread);
                    } catch (IOException e) {
                        ErrorLogger.logVerbose(TAG, "appendFile: IOException. : " + e.getMessage());
                        try{
                            is.close();
                            os.close();
                        }catch (IOException ioe){}

                        SyncUtils.deleteFile(tmp1Filepath); // 途中で結合に失敗した場合は削除する
                        return new ServerResult(220, 20004);
                    }
                }
            } catch (IOException e) {
                ErrorLogger.logVerbose(TAG, "appendFile: IOException. : " + e.getMessage());
                try{
                    is.close();
                    os.close();
                }catch (IOException ioe){}
                return new ServerResult(220, 20003);
            }
        }

        try {
            os.flush();
            os.close();
            is.close();
        } catch (IOException e) {
            ErrorLogger.logVerbose(TAG, "bindFile: IOException. : " + e.getMessage());
            try{
                os.close();
                is.close();
            }catch (IOException ioe){}
            SyncUtils.deleteFile(tmp1Filepath);
            return new ServerResult(220, 20005);
        }

        result = downloader.completeDownload(req, ".tmp2.part", ".tmp2",
                ContentDownloader.DownloadState.APPENDING, ContentDownloader.DownloadState.APPENDED);

        if(result.status != 0){
            return result;
        }

        // A failed delete of the ticket file is only logged; the append still counts as a success.
        boolean deleteResult = SyncUtils.deleteFile(tmp2Filepath);
        if(deleteResult == false){
            ErrorLogger.logInfo(TAG, "fail to delete:"+ tmp2Filepath);
        }
        // Clears the tmp2 flag and ticket filename columns once the ticket file has been consumed;
        // the result of this update is not checked.
        ContentValues values = new ContentValues();
        values.putNull(DownloadColumns.TMP2_FLAG);
        values.putNull(DownloadColumns.TICKET_TMP_FILENAME);
        setFieldDataFromDownloadsTable(req.downloadId, values);
        return new ServerResult(0);
    }
}
