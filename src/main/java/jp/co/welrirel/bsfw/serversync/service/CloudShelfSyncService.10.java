package jp.co.welrirel.bsfw.serversync.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import bsfw.client.BsfwClient;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.serversync.CrashHandler;
import jp.co.welrirel.bsfw.serversync.DownloadCallback;
import jp.co.welrirel.bsfw.serversync.DownloadCallbackList;
import jp.co.welrirel.bsfw.serversync.DownloadRequest;
import jp.co.welrirel.bsfw.serversync.ISCCloudShelfService;
import jp.co.welrirel.bsfw.serversync.ProgressListener;
import jp.co.welrirel.bsfw.serversync.ServerConfig;
import jp.co.welrirel.bsfw.serversync.SyncUtils;
import jp.co.welrirel.bsfw.serversync.HttpClient;
import jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.utils.DownloadContentInfo;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

/*
 * Remote cloud shelf service: server synchronisation of the cloud shelf and
 * the background download of its thumbnails.
 */
public class CloudShelfSyncService extends ISCCloudShelfService.Stub implements ProgressListener {
    private static final String LOG_TAG_SERVICE = "SCCloudShelfService";
    private static final CrashHandler LOG = new CrashHandler(LOG_TAG_SERVICE);
    private static final CrashHandler DOWNLOAD_LOGGER = new CrashHandler("DownloadRun");
    private static final int ALL_SYNC_MODE = 1;
    private static final int EXPIRED_SYNC_TYPE = 2;
    private static final int STATE_ERROR = 3;
    private static final int ALL_SYNC_TYPE = 4;
    private static final int BOOKMARK_SYNC_TYPE = 6;
    public static final int ACTION_SUBSCRIPTION = 3;
    private static final String INFO_STATUS_KEY = "info_status";
    static final String EPOCH_TIMESTAMP = "19700101000000";

    private int totalCount;//ダウンロード対象数
    ArrayList<ContentsInfoUpdateRunnable> contentsQueue = new ArrayList<>(); // 書籍情報の取得要求を保持Queue

    public double percent = 0;
    public boolean cancelled = false;
    public int resultCode;
    private int completedCount = 0;
    private int requestCount = 0;
    private int retryCount = 0;
    private int errorCount = 0;
    private int errorCode = 70021;

    private int batchSize = 100;
    private int longRetryDelay = 2000;
    private int currentRetryDelay = 100;

    private static int RETRY_MODE = 1;
    private static int BACKOFF_SECONDS = 20;
    private static int DELAY_SECONDS = 40;
    private static int RETRY_LIMIT_1 = 5;
    private static int DATE_STRING_LENGTH = 19;

    private boolean cancelledByUser;//ユーザーがキャンセルしたかどうか
    private DownloadCallbackList callback;//コールバック用

    private SCService service;//サービスクラス
    private SCStatusMonitor statusMonitor;

    private Context context;
    private ContentResolver contentResolver;
    private Handler handler;
    private Handler handler2;
    private Runnable downloadTask;
    private boolean paused = false; // サムネイルDL動作中

    static final int STATUS_PAUSED_2 = 2;
    static final int STATUS_PAUSED_5 = 5;

    static final int SYNC_REQUEST_ALL = 1;
    static final int SYNC_REQUEST_CONTENTS = 2;
    static final int SYNC_REQUEST_BOOKMARK = 4;
    private static final int SYNC_REQUEST_EXTENDED = 6;

    public static final String BOOKMARK_ACTION = CloudShelfSyncService.class.getPackage().getName() + ".BMARK";

    private static final int PROGRESS_PRE_COMPLETE = 9;
    private static final int PROGRESS_COMPLETE = 10;

    private static final int FLAG_OFF = -1;
    private static final int FLAG_ON = 1;

    private class DownloadRunnable implements Runnable
    {
        @Override
        public void run() {
            try{
                int size;
                Thread.currentThread().setUncaughtExceptionHandler(DOWNLOAD_LOGGER);
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                ErrorLogger.logInfo(LOG_TAG_SERVICE, "DownloadRun Runnable run()");
                if (!statusMonitor.isPending()) {
                    statusMonitor.setPending(true);
                }

                ContentResolver cr = context.getContentResolver();
                if (cr != null) {
                    PowerService.set3GPowerState(cr, true);
                }

                // This log line queries the count a second time; the value actually used is the
                // one read on the next line, and the two reads can differ if rows change in
                // between.
                ErrorLogger.logError(LOG_TAG_SERVICE,"size=" + countCloudShelfCanceled() + " / " + totalCount);
                size = countCloudShelfCanceled();
                setTotalCount(size);

                // A user cancel stops the loop even when rows remain, and the run then takes the
                // same path as "nothing left to download", including the backup insert and the
                // finished callback.
                if (size > 0 && !cancelledByUser) {
                    completedCount = 0;

                    DownloadRequest result = loadPendingDownloadRecord();
                    if (result != null) {
                        statusMonitor.setType(result.type);

                        applyDownloadResult(result);
                    }
                    // Any sync still marked active is reset before the next cycle; a mismatch
                    // between the monitor status and the pending record's download id is only
                    // logged, not treated as an error.
                    if (statusMonitor.isSyncing()) {
                        if (result != null) {
                            if (statusMonitor.getStatus() != result.downloadId) {
                                ErrorLogger.logInfo(LOG_TAG_SERVICE, "CancelID mismatch... CancelID=" + statusMonitor.getStatus() + " downloadID=" + result.downloadId);
                            }
                        }
                        statusMonitor.reset();
                    }
                    scheduleNextCheck();
                    // The runnable reposts itself on the handler, so thumbnail downloading loops
                    // until the count of pending rows reaches zero or the user cancels; the delay
                    // used is whatever currentRetryDelay holds at this moment.
                    boolean postDelayed = handler.postDelayed(downloadTask, currentRetryDelay );
                    // After waitDlThumnaile sets the long delay, only the first repost waits that
                    // long; the delay then drops to batchSize, 100 ms with the defaults, so 2000
                    // ms is used once and later cycles use 100 ms.
                    if(currentRetryDelay == longRetryDelay){ // サムネール待機から
                        currentRetryDelay = batchSize;
                    }
                    // postDelayed returns false when the handler's looper is exiting, so the loop
                    // cannot continue and the download is reported as failed and the sync state is
                    // torn down here.
                    if(postDelayed == false){
                        notifyDownloadFinished(false, true, true);
                        resetSyncState();
                        paused = false;
                        finishSync();
                    }
                } else {
                    //DLする書籍が無ければ以下の処理を行う
                    Uri uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "backup_database");

                    ContentValues values = new ContentValues();

                    // The backup request is best effort: a full database or any other failure is
                    // logged and the finish sequence still runs.
                    try{
                        contentResolver.insert(uri, values);
                    }catch(SQLiteFullException e){
                        ErrorLogger.logInfo(LOG_TAG_SERVICE, "SQLiteFullException = " + e.getMessage());

                    }catch(Exception e){
                        ErrorLogger.logDebug(LOG_TAG_SERVICE, "Exception = " + e.getMessage());
                    }

                    cancelSyncNotifications();
                    statusMonitor.setPending(false);
                    statusMonitor.setType(-1);
                    paused = false;
                    // The completion notification is shown only when the user did not cancel;
                    // stopSyncServer shows its own stop notification instead.
                    if(cancelledByUser != true){
                        ServiceNotification.showNotification(context, 108);
                    }

                    notifyDownloadFinished(true, true, true);
                }
                resetSyncState();

                Thread.currentThread().setUncaughtExceptionHandler(null);

            }catch (Exception e) {
                e.printStackTrace();
                paused = false;
                notifyDownloadFinished(false, true, true);
            }
        }//end of run()
    };//end of DownloadRunnable


    @Override
    public void restartAll(int cookie) throws RemoteException {
        ErrorLogger.logInfo(LOG_TAG_SERVICE,"restartAll");
        // While a thumbnail download is marked active, a second restart is ignored rather than
        // queued.
        if (paused) {
            ErrorLogger.logError(LOG_TAG_SERVICE,"サムネイルDL動作中");
            return ;
        }

        int reason = checkSyncReason();
        if(reason != 0){
            ErrorLogger.logInfo(LOG_TAG_SERVICE,"reason != 0 : "+reason);
            handleReasonError(reason);
            return;
        }
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
        ContentValues values = new ContentValues();
        // Only rows in content state 7 whose download status is not 5 are switched to status 4;
        // rows already at 5 are left as they are.
        String whereCondition = "(" + CloudShelfColumns.CONTENT_STATE + "='7') AND (" +
                CloudShelfColumns.DOWNLOAD_STATUS + " != '5')";

        SyncUtils.putIntValue(values, CloudShelfColumns.DOWNLOAD_STATUS, 4);

        int count = -1;

        // If the update throws, listeners receive the all-status value 7 and no download starts.
        try{
            count = contentResolver.update(uri, values, whereCondition, null);
        }catch(Exception e){
            ErrorLogger.logDebug(LOG_TAG_SERVICE, "Exception = " + e.getMessage());
            service.broadcastCloudShelfAllStatusChanged(7);
            cancelSyncNotifications();
            return;
        }

        // A download is started only when at least one row was changed; zero rows means there is
        // nothing to fetch and notifications are just cleared.
        if (count > 0) {
            service.broadcastCloudShelfAllStatusChanged(4);
            startDownload(cookie);
        } else {
            cancelSyncNotifications();
        }
    }

    @Override
    public int restorationDB() {
        // The work runs on a new thread and the method always returns 0 at once; the real outcome
        // is reported through finishRestore.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int remoteResult = countRemoteDb(context);
                int localResult = countLocalDb(context);
                // Restoration counts as successful only when both the remote and the local count
                // come back as 0.
                if (remoteResult == 0 && localResult == 0) {
                    markRestored();
                    finishRestore(true, true);
                } else {
                    finishRestore(false, true);
                }
            }
        }).start();
        return 0;
    }

    @Override
    public boolean startDownload(int cookie) throws RemoteException {
        // A second argument of -1 is passed for every call made through this entry point.
        return startDownload2(cookie, -1);
    }

    @Override
    public void startSync(int type, boolean forced) throws RemoteException {
        // Types 5 and 6 share one path, 2 and 1 each have their own, and any other value,
        // including 3, is silently ignored.
        if (type != 1) {
            if (type != 2) {
                if (type != 4) {
                    if (type != 5) {
                        if (type == 6) {
                            startSyncTypeTwo(0, "", type, forced);
                        }
                    } else {
                        startSyncTypeTwo(0, "", type, forced);
                    }
                } else {
                    startSyncTypeFour(0, "", type);
                }
            } else {
                startSyncTypeOne(0, "", type, forced);
            }
        } else {
            startSyncTypeThree(0, "", type, forced);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable leave without being declared, since generics are
     * erased at run time.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // rethrow is declared such that it always throws ... we can write
        // "throw rethrow(cause)" to help Java's flow control analysis realize
        // that an exception will be thrown.
        throw (T) throwable;
    }

    public class ContentsInfoHolder {
        protected static final String LIMIT = "limit";
        protected static final String OFFSET = "offset";
        protected static final String COUNT = "count";
        protected static final String ALT = "alt";
        protected static final String CATEGORY = "category";
        protected static final String CONTENT_ID = "content_id";
        protected static final String TICKET_URL = "ticket_url";
        protected static final String CONTENT_URL = "content_url";
        protected static final String CHECKSUM = "checksum";
        protected static final String THUMBNAIL_URL = "thumbnail_url";
        protected static final String BOOKINFO_URL = "bookinfo_url";
        protected static final String NETWORK = "network";
        protected static final String ACK_URL = "ack_url";
        protected static final String SUBSCRIPTION_ID = "subscription_id";
        protected static final String CONTENTS_INFO = "contentsInfo";
        protected static final String AUTHORS = "authors";
        protected static final String AUTHOR_ID = "author_id";
        protected static final String AUTHOR_NAME = "author_name";
        protected static final String AUTHOR_NAME_KANA = "author_name_kana";
        protected static final String GENRES = "genres";
        protected static final String GENRE_ID = "genre_id";
        protected static final String GENRE_NAME = "genre_name";
        protected static final String GENRE_NAME_KANA = "genre_name_kana";
        protected static final String LONG_DESC = "long_desc";
        protected static final String MIME_TYPE = "mime_type";
        protected static final String NOT_AFTER = "not_after";
        protected static final String ORDER_DATE = "order_date";
        protected static final String PUBLISHER_ID = "publisher_id";
        protected static final String PUBLISHER_NAME = "publisher_name";
        protected static final String SERIES_ID = "series_id";
        protected static final String SERIES_NAME = "series_name";
        protected static final String SERIES_NAME_KANA = "series_name_kana";
        protected static final String START_DATE = "start_date";
        protected static final String TITLE = "title";
        protected static final String TITLE_KANA = "title_kana";
        protected static final String VOLUME = "volume";
        protected static final String FILE_SIZE = "file_size";

        public DownloadContentInfo downloadContentInfo = new DownloadContentInfo();
        public BookDetail bookInfo = new BookDetail();
    }

    private class BookDetail {
        public String price2;
        public String language;
        public String copyright;
        public String fileName2;
        public String categoryId;
        public String volumeLabel;
        public String subtitle;
        public String edition;
        public String pageCount;
        public String coverImage;
        public String shortDesc;
        public String itemCount;
        public String fileSize2;
        public String description;
        public int displayOrder;
        public String price;
        public String cloudShelfId;
        public String cloudShelfName;
        public String authorName;
        public String authorNameKana;
        public String fileHash;
        public String authorId;
        public List<HashMap<String, String>> authorList = new ArrayList<HashMap<String, String>>();
        public String contentId;
        public String bookId;
        public String bookKey;
        public String title;
        public String publisherKana;
        public String expireDate;
        public String isbn;
        public String series;
        public String format;
        public String detailUrl;
        public String fileName;
        public String fileSize;
        public String mimeType;
        public String notAfter;
        public String ratingText;
        public String sourceType;
        public String author;
        public List<HashMap<String, String>> genreList = new ArrayList<HashMap<String, String>>();
        public int state = 0;
    }

    private class CloudShelfDownloadRunnable implements Runnable {
        private int syncType;
        private boolean broadcast;
        private String targetIds;
        private String userData;
        private int mode;
        private String label;
        private int offset;
        private boolean succeeded;
        private String syncTime;
        private boolean skipDownload;
        private String contentIds;
        private int count;

        public CloudShelfDownloadRunnable(int syncType, String label, String targetIds, String userData, String contentIds,
                                          int mode, int offset, int count, boolean broadcast, boolean skipDownload) {
            succeeded = false;
            this.syncType = syncType;
            this.label = label;
            this.count = count;
            this.targetIds = targetIds;
            this.userData = userData;
            this.contentIds = contentIds;
            this.offset = offset;
            this.mode = mode;
            this.broadcast = broadcast;
            this.skipDownload = skipDownload;
        }

        @Override
        public void run() {
            Thread.currentThread().setUncaughtExceptionHandler(LOG);
            ErrorLogger.logDebug(LOG_TAG_SERVICE, "DLCloudShelfRun start");
            // The cancel flag is cleared at the start, so a stop requested before this thread
            // begins has no effect on this run.
            cancelledByUser = false;
            percent = 0.0D;
            int status = BsfwClient.queryStatus(context);
            if (status == 0) {
                try {
                    HttpClient client = new HttpClient(context);
                    Date date = new Date();
                    // Sync times are stamped in GMT as yyyyMMddHHmmss, for example 20240101093000
                    // for 09:30:00 GMT; SyncBookMarkTask formats without setting a zone and so
                    // uses the device default.
                    SimpleDateFormat simpledataformat = new SimpleDateFormat("yyyyMMddHHmmss");
                    simpledataformat.setTimeZone(ServerConfig.GMT_ZONE);
                    syncTime = simpledataformat.format(date);
                    // The working timestamp is saved before any request, while the last-sync time
                    // is saved only after every content step succeeds.
                    saveLastSyncWorking(context, syncTime);
                    ErrorLogger.logError(LOG_TAG_SERVICE,"クラウド書庫リスト取得");
                    ErrorLogger.logDebug(LOG_TAG_SERVICE,"available start");
                    int result;
                    // Mode 1 syncs by targetIds starting at offset; other modes pass contentIds
                    // with offset -1. Expired also uses targetIds for mode 2 and canceled for mode
                    // 3.
                    if (mode == 1)
                        result = syncAvailableContents(client, targetIds, offset);
                    else
                        result = syncAvailableContents(client, contentIds, -1);
                    ErrorLogger.logDebug(LOG_TAG_SERVICE,"available end");
                    // A result of 0 or 1 lets the chain go on to the next step; only 0 marks the
                    // run as succeeded. Any other value skips every later step, since result is
                    // carried through.
                    if (result == 0 || result == 1) {
                        if (result == 0)
                            succeeded = true;
                        ErrorLogger.logError(LOG_TAG_SERVICE,"削除済みコンテンツ");
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"expired start");
                        if (mode == 1 || mode == 2)
                            result = syncExpiredContents(client, targetIds, offset);
                        else
                            result = syncExpiredContents(client, contentIds, -1);
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"expired end");
                    } else {
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"available failed");
                    }
                    if (result == 0 || result == 1) {
                        if (result == 0)
                            succeeded = true;
                        ErrorLogger.logError(LOG_TAG_SERVICE,"キャンセルコンテンツ");
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"canceled start");
                        if (mode == 1 || mode == 3)
                            result = syncCanceledContents(client, targetIds, offset);
                        else
                            result = syncCanceledContents(client, contentIds, -1);
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"canceled end");
                    } else {
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"expired failed");
                    }
                    // Once the three content steps pass, the saved offset is reset to -1 so the
                    // next sync does not resume partway.
                    if (result == 0 || result == 1) {
                        ErrorLogger.logError(LOG_TAG_SERVICE,"成功したので現在日時を最終同期とする");
                        saveLastSync(context, syncTime);
                        saveCanceledStatus(context, 1);
                        saveLastSyncOffset(context, -1);
                    }
                    if (result == 0 || result == 1) {
                        if (result == 0)
                            succeeded = true;
                        ErrorLogger.logError(LOG_TAG_SERVICE,"ユーザ付加情報");
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"userdatasync start");
                        result = syncUserData(client, userData);
                        if (result == 0 || result == 1) {
                            saveBookmarkLastSync(context, syncTime);
                            reportProgress(buildProgressMessage(10, 0, 0, 0));
                        } else {
                            ErrorLogger.logDebug(LOG_TAG_SERVICE,"userdatasync failed");
                        }
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"userdatasync end");
                    } else {
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"canceled failed");
                    }
                    if (broadcast) {
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"deleteCache start");
                        deleteCache();
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"deleteCache end");
                    }
                    // A successful chain sets the long delay so the first thumbnail cycle after
                    // this sync waits longer.
                    if (result == 0 || result == 1) {
                        waitDlThumnaile();
                    }
                    if (!cancelledByUser) {
                        if (!skipDownload) {
                            ErrorLogger.logError(LOG_TAG_SERVICE,"サムネイルのDL開始");
                            restartAll(getCookie());
                            boolean thumbnailRunning = paused;
                        } else {
                            ErrorLogger.logError(LOG_TAG_SERVICE,"サムネイルのDLはしない mBroadcast=" + broadcast);
                            ServiceNotification.showNotification(context, 108);
                        }
                    } else {
                        ErrorLogger.logError(LOG_TAG_SERVICE,"中断のためサムネイルのDLはしない");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyDownloadFinished(false, true, true);
                } finally {
                    notifyDownloadFinished(true, true, true);
                    cancelledByUser = false;
                    ErrorLogger.logDebug(LOG_TAG_SERVICE,"DLCloudShelfRun end");
                }
            } else {
                ErrorLogger.logInfo(LOG_TAG_SERVICE,"Skip SynkCloudShelf. (Not Activate)");
            }
            // This runs whether or not the device status check passed.
            cancelled = false;
            resetSyncState();
        }
    }

    private class SyncBookMarkTask implements Runnable {

        private int syncType;
        private String label;
        private String userData;
        private int count;

        public SyncBookMarkTask(int syncType, String label, String userData, int count){
            this.syncType = syncType;
            this.label = label;
            this.count = count;
            this.userData = userData;

        }
        @Override
        public void run(){
            Thread.currentThread().setUncaughtExceptionHandler(LOG);
            try{
                // Create HttpClient object
                HttpClient client = new HttpClient(context);

                //ユーザー付加情報の同期
                int result = syncUserData(client, userData);
                // Unlike the cloud shelf run, only result 0 counts as success here; 1 is reported
                // as a failure.
                if(result == 0){
                    Date date = new Date();  //同期最終日時更新
                    SimpleDateFormat simpledataformat1 = new SimpleDateFormat("yyyyMMddHHmmss");
                    String syncTime1 = simpledataformat1.format(date);
                    saveBookmarkLastSync(context, syncTime1);
                    notifyContentsUpdated(true, false);
                }else{
                    notifyContentsUpdated(false, false);
                }
                cancelled = false;
            }catch (Exception e) {
                e.printStackTrace();

            }
        }
    }


    @Override
    public void stopSyncServer() throws RemoteException {

        ErrorLogger.logError(LOG_TAG_SERVICE, "stopSyncServerが呼ばれた");

        this.cancelledByUser = true;
        cancelAllInternal();

        //クラウド同期処理を停止したことを通知する
        ServiceNotification.showNotification(context, 107);
    }

    @Override
    public void unregisterCallback(DownloadCallback callback) throws RemoteException {
        this.callback.unregister(callback);
    }

    @Override
    public void updateContentsInfo(String key) {
        ContentsInfoUpdateRunnable contentRunnable = new ContentsInfoUpdateRunnable(key, true);

        // The queue is kept in step with the posts to handler2 so that one failed fetch can remove
        // all pending fetches from the handler.
        synchronized (contentsQueue) {
            contentsQueue.add(contentRunnable);
        }

        handler2.post(contentRunnable);

    }

    private class ContentsInfoUpdateRunnable implements Runnable {

        private String key;
        private boolean forceUpdate;

        public ContentsInfoUpdateRunnable(String key, boolean forceUpdate) {
            this.key = key;
            this.forceUpdate = forceUpdate;
        }

        @Override
        public void run() {

            Thread.currentThread().setUncaughtExceptionHandler(LOG);
            int status = BsfwClient.queryStatus(context);
            // The default of 2 means an inactive device is treated as a failure below, which
            // clears the queue.
            int ret = 2;

            if (status == 0) {
                try {
                    HttpClient client = new HttpClient(context);
                    ret = fetchSyncContentInfo(client, key);
                    if ((ret == 0) || (ret == 1)) {
                        if (ret == 0) {
                            // 同期成功の場合
                            service.broadcastContentsInfoUpdateCompleted(key, true, errorCode);
                        } else {
                            service.broadcastContentsInfoUpdateCompleted(key, false, errorCode);
                        }
                    } else {
                        // 同期失敗の場合
                        service.broadcastContentsInfoUpdateCompleted(key, false, errorCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // 同期失敗の場合
                    service.broadcastContentsInfoUpdateCompleted(key, false, errorCode);
                }
            } else {
                ErrorLogger.logInfo(LOG_TAG_SERVICE, "Skip SynkCloudShelf. (Not Activate)");
            }

            synchronized (contentsQueue) {
                contentsQueue.remove(this);

                // Any result other than 0, including 1, cancels every request still waiting and
                // empties the queue; those keys never get a completion broadcast.
                if (ret != 0) {
                    ErrorLogger.logDebug(LOG_TAG_SERVICE, "書誌情報取得エラーのためキューから削除");
                    for (ContentsInfoUpdateRunnable queueto : contentsQueue) {
                        ErrorLogger.logDebug(LOG_TAG_SERVICE, "    " + queueto.key);
                        handler2.removeCallbacks(queueto);
                    }

                    contentsQueue.clear();
                }
            }
        }
    }

    @Override
    public void waitDlThumnaile() throws RemoteException {
        // This only changes the delay for the next post of the thumbnail loop; it does not pause
        // anything already running.
        currentRetryDelay = longRetryDelay;
    }
}
