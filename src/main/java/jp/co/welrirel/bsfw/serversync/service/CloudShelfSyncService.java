package jp.co.welrirel.bsfw.serversync.service;

import android.app.NotificationManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteFullException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.JsonReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import config.ApiConfig;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.serversync.CloudShelfDownloader;
import jp.co.welrirel.bsfw.serversync.CrashHandler;
import jp.co.welrirel.bsfw.serversync.DownloadCallbackList;
import jp.co.welrirel.bsfw.serversync.DownloadRequest;
import jp.co.welrirel.bsfw.serversync.ISCCloudShelfService;
import jp.co.welrirel.bsfw.serversync.ProgressListener;
import jp.co.welrirel.bsfw.serversync.ProgressState;
import jp.co.welrirel.bsfw.serversync.SyncUtils;
import jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.utils.DownloadContentInfo;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * クラウド書棚同期サービス
 */
public class CloudShelfSyncService extends ISCCloudShelfService.Stub implements ProgressListener {

    static final int PAUSE_REASON_1 = 1;

    private static final String LAST_SYNC_KEY = "last_sync";

    static final int PAUSE_REASON_2 = 2;

    private static final String TYPE_KEY = "type";

    static final int PAUSE_REASON_3 = 3;

    private static final String USER_ID_KEY = "userid";

    static final int PAUSE_REASON_4 = 4;

    private static final String OFFSET_KEY = "offset";

    private static final int UNSET_VALUE = -1;

    private static final String LIMIT_KEY = "limit";

    private static final int PRIVATE_ACTION_STORE = 1;

    private static final String INFO_STATUS_KEY = "info_status";

    private static final int PRIVATE_ACTION_SOFTWARE = 2;

    private static final String CONTENT_ID_KEY = "contents_id";

    private static final int PRIVATE_ACTION_SUBSCRIPTION = 3;

    private static final int RESULT_SUCCESS = 0;

    private static final int PRIVATE_ACTION_DL_INFO = 4;

    private static final int DEFAULT_LIMIT = 400;

    private static final int MAX_ITEMS_PER_PAGE = 1000;

    private static final String AVAILABLE_KEY = "available";

    private static final String ID_KEY = "id";

    private static final String EXPIRED_KEY = "expired";

    private static final String NAME_KEY = "name";

    private static final String CANCELED_KEY = "canceled";

    private static final String KEY_NAME_KANA = "nameKana";

    private static final String LAST_SYNC_TIME_KEY = "last_sync";

    private static final String GENDER_KEY = "gender";

    private static final String DOWNLOAD_INFO_KEY = "downloadInfo";

    private static final int PARSE_INDEX_0 = 0;

    private static final String DROP_OUT_INFO_KEY = "dropOutInfo";

    private static final int PARSE_INDEX_1 = 1;

    private static final String EXT_BOOK_DATA_KEY = "extBookData";

    private static final int PARSE_INDEX_2 = 2;

    private static final String CONTENT_ID_KEY2 = "content_id";

    private static final int PARSE_INDEX_3 = 3;

    private static final String USER_DATA_KEY = "userData";

    private static final int PARSE_INDEX_4 = 4;

    private static final String DROP_OUT_INFO_EXPIRED_KEY = "dropOutInfoExpired";

    private static final int PARSE_INDEX_5 = 5;

    private static final String DROP_OUT_INFO_CANCELED_KEY = "dropOutInfoCanceled";

    private static final int PARSE_INDEX_6 = 6;

    private static final String HEADER = "header";

    private static final int PARSE_INDEX_7 = 7;

    private static final String SEPARATOR = ",";

    private static final int PARSE_INDEX_8 = 8;

    private static final int STATE_IDLE = 0;

    private static final int PARSE_INDEX_9 = 9;

    private static final int AVAILABLE_SYNC_TYPE = 1;

    private static final int PARSE_INDEX_10 = 10;

    private static final int EXPIRED_SYNC_TYPE = 2;

    private static final int CANCELED_SYNC_TYPE = 3;

    private static final int ALL_SYNC_TYPE = 4;

    private static final int MODE_SUBSCRIPTION_LIST = 5;

    private static final int BOOKMARK_SYNC_TYPE = 6;

    public static final int ACTION_STORE = 1;

    public static final int ACTION_SOFTWARE = 2;

    public static final int ACTION_SUBSCRIPTION = 3;

    public static final int ACTION_DL_INFO = 4;

    public static final int ACTION_MESSAGE = 5;

    public static final int ACTION_RECOMMEND = 6;

    static final String LOG_TAG_API = "SCCloudShelfApi";

    static final String KEY_LAST_SYNC = "lastsync";

    static final String KEY_LAST_SYNC_WORKING = "lastsync_working";

    static final String LASTSYNC_OFFSET_KEY = "lastsync_offset";

    static final String LASTSYNC_MODE_KEY = "lastsync_mode";

    static final String BOOKMARK_LASTSYNC_KEY = "bookmarklastsync";

    private static final String LOG_TAG_SERVICE = "SCCloudShelfService";

    static final String EPOCH_TIMESTAMP = "19700101000000";

    static final String DATE_FORMAT_PATTERN = "yyyyMMddHHmmss";

    private static final String EMPTY_STRING = "";

    static final int NO_RESULT = -1;

    static final int RESULT_OK = 1;

    static final int STATUS_PAUSED_2 = 2;

    static final int STATUS_PAUSED_3 = 3;

    private static final String CONTENT_TYPE_JSON = "text/javascript;charset=utf-8";

    static final int STATUS_PAUSED_4 = 4;

    static final int STATUS_PAUSED_5 = 5;

    private static final String API_HOST = ApiConfig.getHost();

    private static final String ORDER_DIFF_SUPPORT_URL = "https://" + CloudShelfSyncService.API_HOST + "/api/orderdiff/support";

    private static final String ORDER_DIFF_URL = "https://" + CloudShelfSyncService.API_HOST + "/api/orderdiff";

    private static final String USER_DATA_SYNC_URL = "https://" + CloudShelfSyncService.API_HOST + "/api/userdatasync?dotbook_viewer=v";

    private static final String ORDER_URL = "https://" + CloudShelfSyncService.API_HOST + "/api/order";

    public static final String FAQ_URL = "http://" + CloudShelfSyncService.API_HOST + "/web/guide/faq/android/top#faq_d2";

    public static final String BMARK_AUTHORITY = CloudShelfSyncService.class.getPackage().getName() + ".BMARK";

    private static final CrashHandler DOWNLOAD_LOGGER = new CrashHandler("DownloadRun");

    private static final CrashHandler LOG = new CrashHandler("SCCloudShelfService");

    private static int RETRY_MODE = 1;

    private static int BACKOFF_SECONDS = 20;

    private static int DELAY_SECONDS = 40;

    private static int MAX_SYNC_RETRIES = 5;

    private static int RETRY_LIMIT_1 = 5;

    private static int MAX_DB_RETRIES = 5;

    private static int RETRY_LIMIT_4 = 5;

    private static int MAX_RETRY_COUNT = 5;

    private static int DATE_STRING_LENGTH = 19;

    private static int SYNC_MINUTE = 59;

    private boolean cancelledByUser;

    private int totalCount;

    private int syncState;

    public int resultCode;

    public int processedCount;

    private NetworkInfo activeNetworkInfo;

    // コンテンツプロバイダのクライアント
    ContentProviderClient cloudShelfClient;

    ContentProviderClient seriesClient;

    ContentProviderClient subscriptClient;

    ContentProviderClient contentsClient;

    ContentProviderClient authorClient;

    private ContentValues bookValues;

    private List<ContentValues> authorList;

    private ContentValues cachedValues;

    private int contentOffset = 0;

    private int contentTotal = 0;

    private int contentsSynced = 0;

    private int errorCode = 70021;

    private ArrayList<ContentsInfoHolder> entries = new ArrayList<ContentsInfoHolder>();

    private ArrayList<DownloadContentInfo> downloadInfos = new ArrayList<DownloadContentInfo>();

    public boolean cancelled = false;

    private boolean paused = false;

    ArrayList<ContentsInfoUpdateRunnable> contentsQueue = new ArrayList<ContentsInfoUpdateRunnable>();

    public ContentValues contentValues = new ContentValues();

    public double percent = 0;

    private int completedCount = 0;

    private int batchSize = 100;

    private int longRetryDelay = 2000;

    private int currentRetryDelay = 100;

    private final Handler mainHandler = new Handler();

    public String syncToken = "";

    public int retryCount = 0;

    // 解析中に登録した著者・シリーズの件数（ログ出力用）
    long authorCount = 0;

    long seriesCount = 0;

    public List<HashMap<String, String>> authorMaps = new ArrayList<HashMap<String, String>>();

    // サービス
    private SCService service;

    // コールバック
    private DownloadCallbackList callback;

    private Context context;

    private SCStatusMonitor statusMonitor;

    private NotificationManager notificationManager;

    private CloudShelfDownloader downloadClient;

    private ContentResolver contentResolver;

    private Handler handler;

    private Handler handler2;

    private Runnable downloadTask;

    private PowerService powerService;

    /**
     * コンストラクタ
     *
     * @param service
     *            サービス
     * @param callback
     *            コールバック
     */
    public CloudShelfSyncService(SCService service, DownloadCallbackList callback) {
        // The service object also serves as the context. Handlers and the status monitor are taken
        // from it once, here.
        this.service = service;
        this.callback = callback;
        this.context = service;
        this.statusMonitor = service.getStatusMonitor();
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.downloadClient = new CloudShelfDownloader(context, statusMonitor);
        this.contentResolver = context.getContentResolver();
        this.handler = service.getContentsDLHandler();
        this.handler2 = service.getCloudShelfDLHandler();
        this.downloadTask = new DownloadRunnable();
        // This object is registered as the downloader's progress listener. Progress callbacks
        // therefore arrive through the ProgressListener methods of this class.
        this.downloadClient.setProgressListener(this);
        powerService = new PowerService(service);
    }

    private void handleReasonError(final int reason) {

        ProgressState result;
        int status = 2;

        switch (reason) {
        case PAUSE_REASON_1:
            result = new ProgressState(120, 21001);
            break;
        case PAUSE_REASON_2:
            result = new ProgressState(130, 31001);
            break;
        case PAUSE_REASON_3:
            status = 3;
            result = new ProgressState(180, 81001);
            break;
        // PAUSE_REASON_4 and any unknown reason leave result null, so no rows are updated and
        // nothing is broadcast.
        default:
            ErrorLogger.logInfo(LOG_TAG_SERVICE, "not support PAUSE_REASON");
            result = null;
            status = -1;
            break;
        }

        if (result != null) {
            ErrorLogger.logInfo(LOG_TAG_SERVICE, "[res] result: " + result.status + " detail: " + result.progress);
            int detail = result.progress;
            // The detail code 81001, from PAUSE_REASON_3, skips the error broadcast, but waiting
            // rows are still updated and the status change is still sent.
            if (detail != 81001) {
                service.broadcastReceivedError(detail);
            }
            updateAllWaitingToInput(status, result.progress);
            service.broadcastCloudShelfAllStatusChanged(status);
        }

    }

    private void releaseClients() {
        closeContentsClient();
        closeDownloadClient();
        closeOrderDiffClient();
    }

    private void setTotalCount(int count) {
        ErrorLogger.logError(LOG_TAG_SERVICE, "同期用Notification表示: " + count + ", isStopSyncServer=" + cancelledByUser);
        // Nothing is broadcast and percent is left unchanged once the user has stopped the sync.
        if (!cancelledByUser) {
            // The notification text is the number already processed over the total, for example
            // 250 / 400 when 150 remain.
            service.broadcastSyncNotification(totalCount - count + " / " + totalCount);
            int total = totalCount;
            // Integer division on the scaled difference, so the percentage is truncated: 150 of
            // 400 remaining gives (400 - 150) * 100 / 400 = 62 before widening to double. A
            // totalCount of zero throws ArithmeticException here, so totalCount must be set before
            // this is called.
            percent = (total - count) * 100 / total;
        }
    }

    private void closeAuthorClient() {
        ContentProviderClient client = this.authorClient;
        if (client != null) {
            client.close();
            this.authorClient = null;
        }
    }

    private int parseAndStore(InputStream inputStream, long diff, int action) {
        switch (action) {
        case EXPIRED_SYNC_TYPE: {
            // JSON解析
            int parseResult = parseDownloadJson(inputStream, diff, EXPIRED_SYNC_TYPE);
            // Parse results 0 and 1 both count as success, and any other value is returned
            // unchanged to the caller. For the expired list, the database write runs even when the
            // parse returns 1; the canceled and available branches write only on 0.
            if (parseResult != 0 && parseResult != 1) {
                ErrorLogger.logInfo(LOG_TAG_SERVICE, "Fail: doParse");
                return parseResult;
            }
            ErrorLogger.logDebug(LOG_TAG_SERVICE, "update DB expired start");
            int writeResult = writeDatabase();
            ErrorLogger.logDebug(LOG_TAG_SERVICE, "update DB expired end");
            if (writeResult != 0) {
                ErrorLogger.logInfo(LOG_TAG_SERVICE, "Fail: writeDB");
                return writeResult;
            }
            return 0;
        }
        case CANCELED_SYNC_TYPE: {
            int parseResult = parseDownloadJson(inputStream, diff, CANCELED_SYNC_TYPE);
            if (parseResult != 0 && parseResult != 1) {
                ErrorLogger.logInfo(LOG_TAG_SERVICE, "Fail: doParse");
                return parseResult;
            }
            if (parseResult == 0) {
                ErrorLogger.logDebug(LOG_TAG_SERVICE, "update DB canceled start");
                int writeResult = writeDatabase();
                ErrorLogger.logDebug(LOG_TAG_SERVICE, "update DB canceled end");
                if (writeResult != 0) {
                    ErrorLogger.logInfo(LOG_TAG_SERVICE, "Fail: writeDB");
                    return writeResult;
                }
            }
            return 0;
        }
        // The available list and the full sync share one path, and the action is passed on so
        // writeContentsToDb can distinguish them.
        case AVAILABLE_SYNC_TYPE:
        case ALL_SYNC_TYPE: {
            ErrorLogger.logInfo(LOG_TAG_SERVICE, "  IN parseDownloadInfo");
            // JSON解析
            ErrorLogger.logDebug(LOG_TAG_SERVICE, "parse available start");
            int parseResult = parseDownloadJson(inputStream, diff, action);
            ErrorLogger.logDebug(LOG_TAG_SERVICE, "parse available end");
            ErrorLogger.logInfo(LOG_TAG_SERVICE, "  OUT parseDownloadInfo");
            if (parseResult != 0 && parseResult != 1) {
                ErrorLogger.logInfo(LOG_TAG_SERVICE, "Fail: doParse");
                return parseResult;
            }
            if (parseResult == 0) {
                ErrorLogger.logInfo(LOG_TAG_SERVICE, "  IN writeDB");
                // DB更新
                ErrorLogger.logDebug(LOG_TAG_SERVICE, "update DB available start");
                int writeResult = writeContentsToDb(action);
                ErrorLogger.logDebug(LOG_TAG_SERVICE, "update DB available end");
                ErrorLogger.logInfo(LOG_TAG_SERVICE, "  OUT writeDB");
                if (writeResult != 0) {
                    ErrorLogger.logInfo(LOG_TAG_SERVICE, "Fail: writeDB");
                    return writeResult;
                }
            }
            return 0;
        }
        // Any other sync type is treated as success with nothing parsed or written.
        default:
            return 0;
        }
    }

    private void closeOrderDiffClient() {
        ContentProviderClient client = this.subscriptClient;
        if (client != null) {
            client.close();
            this.subscriptClient = null;
        }
    }

    private void applyDownloadResult(DownloadRequest req) {
        // The active network is re-read on every request before any check, so setNetwork and the
        // connectivity test below see the current state.
        activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        // A null request is still passed to handleError2 to report the error.
        if (req == null) {
            ErrorLogger.logWarning(LOG_TAG_SERVICE, "req == null");
            handleError2(req, new ProgressState(170, 71005));
            return;
        }

        if (!setNetwork(req.network)) {
            ErrorLogger.logInfo(LOG_TAG_SERVICE, "!setNetwork(req.network)");
            handleError2(req, new ProgressState(230, 50012));
            return;
        }

        NetworkInfo networkInfo = activeNetworkInfo;
        if (networkInfo == null || !networkInfo.isConnected()) {
            ErrorLogger.logInfo(LOG_TAG_SERVICE, "network unavailable.  mNetInfo = " + activeNetworkInfo);
            handleError2(req, new ProgressState(130, 30001));
            return;
        }

        // The request is verified only when checkAbort is true for its action; a nonzero result
        // ends processing here.
        if (checkAbort(req.action) && verifyRequest(req) != 0) {
            return;
        }

        req.status = 0;
        if (true == isDeleteAction(req.action)) {
            service.broadcastCloudShelfStatusChanged(req.id, req.status);
        }

        // コンテンツIDのチェック
        int action = req.action;
        // Only action 7 has its content ID checked. A full database during the check is reported
        // as a database error, not as an invalid ID.
        if (action == 7) {
            try {
                if (!checkContentId(action, req.contentId, req.downloadUrl)) {
                    handleError2(req, new ProgressState(250, 51011));
                    return;
                }
            } catch (SQLiteFullException e) {
                ErrorLogger.logInfo(LOG_TAG_SERVICE, "SQLiteFullException = " + e);
                notifyError(0);
                // DB ERROR
                handleError2(req, new ProgressState(120, 21002));
                return;
            }
        }

        // The status is reset to 0 again right before the database update, so whatever the
        // preceding checks did to it, 0 is what gets written.
        req.status = 0;

        if (!updateDb(req)) {
            // DB_ERROR
            handleError2(req, new ProgressState(270, 71014));
            return;
        }

        if (true == isDeleteAction(req.action)) {
            service.broadcastCloudShelfStatusChanged(req.id, req.status);
        }
        ErrorLogger.logInfo(LOG_TAG_SERVICE, "download_flag = " + req.downloadFlag);
        ErrorLogger.logInfo(LOG_TAG_SERVICE, "ACTION(1:store, 2:software, 3:subs, 4:dlinfo, 5:message 6:recommend) = " + req.action);

        // 項目種別チェック
        if (req.action != 7) {
            // 項目種別が未対応
            ErrorLogger.logWarning(LOG_TAG_SERVICE, "Not Support action= " + req.action);
            req.errorDetail = 71008;
            ErrorLogger.logWarning(LOG_TAG_SERVICE, "Error: Not_Support_Data = " + req.errorDetail);
        } else {
            // The shelf change is announced before the download starts, so observers see the
            // updated row first.
            contentResolver.notifyChange(ContentProviderUtils.ALLSHELF_CHANGED_URI, null);
            // DL開始
            startDownload(req);
        }
    }

    public static void resetLastSync(Context context) {
        saveBookmarkLastSync(context, "19700101000000");
    }

    private void deleteThumbnail(int categoryId, int contentId, int deleteFileCheck, ProgressState result) {
        String rebuildPath = SyncUtils.buildExternalPath("/SND/0001/covers/", getCoverFileName(categoryId, CloudShelfColumns.COVER_FILE_NAME));

        if (rebuildPath != null) {
            SyncUtils.deleteFile(rebuildPath);
        } else {
            // fullpathがない
            ErrorLogger.logInfo(LOG_TAG_SERVICE, "thumbnail: fullpath == null");
        }
    }

    private boolean resetFilenameDb(int contentId, String index) {
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
        // The ID is inserted into the selection as a quoted literal, with no selection arguments.
        String where = CloudShelfColumns.ID + " = '" + contentId + "'";
        ContentValues updateValues = new ContentValues();
        updateValues.putNull(CloudShelfColumns.FILE_NAME);
        updateValues.putNull(CloudShelfColumns.COVER_FILE_NAME);

        int updated;
        try {
            updated = contentResolver.update(uri, updateValues, where, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG_SERVICE, "Exception = " + e.getMessage());
            return false;
        }
        // 更新は1行のみ
        if (updated == 1) {
            return true;
        }
        ErrorLogger.logInfo(LOG_TAG_SERVICE, "Failed resetFilenameDB");
        return false;
    }

    private void notifyError(final int reason) {
        service.broadcastErrorNotification();
    }

    /**
     * Keeps only bit value 2 of the flags. For example, 7 & 2 gives 2 and 5 & 2 gives 0.
     */
    private int getMaskedFlags(int allFlag) {
        return allFlag & 2;
    }

    /**
     * Synchronized on the class, so reads are serialized with the other static synchronized
     * members of this class. If there are no settings, the default value is returned.
     */
    private static synchronized String getBookmarkLastSync(Context context, String defValue) {
        SharedPreferences settings = getSettings(context);
        if (settings == null) {
            return defValue;
        }
        return settings.getString(BOOKMARK_LASTSYNC_KEY, defValue);
    }

    public static void resetKJFDownloadTable(Context context) {
        if (context == null) {
            ErrorLogger.logInfo(LOG_TAG_SERVICE, "resetKJFDownloadTable: context == null");
            return;
        }
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
        ContentValues values = new ContentValues();
        String status = CloudShelfColumns.STATUS;
        SyncUtils.putIntValue(values, status, 2);
        SyncUtils.putIntValue(values, CloudShelfColumns.ERROR_DETAIL, 71021);
        // Rows for action 7 in status 0 or 4 are set to status 2 with detail 71021. After that,
        // rows for actions 5 and 6 are deleted. A failure in the update step does not stop the
        // delete step.
        String where = "(" + CloudShelfColumns.ACTION + "='7') AND (" + status + "='0' OR " + status + "='4')";
        // Both counts stay at -1 in the log when their provider call throws.
        int deleted = -1;
        int updated;
        try {
            updated = context.getContentResolver().update(uri, values, where, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG_SERVICE, "Exception = " + e.getMessage());
            updated = -1;
        }
        ErrorLogger.logInfo(LOG_TAG_SERVICE, "resetKJFDownloadTable: update count = " + updated);
        String action = CloudShelfColumns.ACTION;
        String deleteWhere = "(" + action + "='6' OR " + action + "='5')";
        try {
            deleted = context.getContentResolver().delete(uri, deleteWhere, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG_SERVICE, "Exception = " + e.getMessage());
        }
        ErrorLogger.logInfo(LOG_TAG_SERVICE, "resetKJFDownloadTable: delete count = " + deleted);
    }

    private int parseAvailableList(JsonReader reader) throws IOException {
        authorCount = 0;
        seriesCount = 0;
        // Both provider clients are opened before parsing starts and closed only after endArray.
        // If an IOException is thrown partway, control leaves before the close calls run, so the
        // clients stay held until releaseClients or the close methods are called.
        acquireAuthorClient();
        acquireSeriesClient();
        reader.beginArray();
        int parsedCount = 0;
        while (reader.hasNext()) {
            // nextCount is captured before the entry is parsed; the counter is then advanced by
            // two for the modulo test and reset to nextCount, so each entry adds exactly one to
            // the running count.
            int nextCount = parsedCount + 1;
            parseAvailableEntry(reader);
            // The log condition is tested on parsedCount + 2 rather than on the true count, so the
            // log fires when the count reaches 498, 998 and so on. The author and series tallies
            // are cleared after each log line, so every line reports only the entries since the
            // previous one.
            parsedCount += 2;
            if (parsedCount % 500 == 0) {
                ErrorLogger.logDebug(LOG_TAG_SERVICE, "parsed available " + parsedCount + ": mst_author:" + authorCount + ", mst_series=" + seriesCount);
                authorCount = 0;
                seriesCount = 0;
            }
            parsedCount = nextCount;
        }
        reader.endArray();
        closeSeriesClient();
        closeAuthorClient();
        ErrorLogger.logInfo(LOG_TAG_SERVICE, "end getContents");
        return 0;
    }

    /**
     * Every sync marker goes back to the epoch timestamp and the saved offset goes back to -1. The
     * next sync therefore starts from the beginning.
     */
    public static void resetAllSyncState(Context context) {
        saveLastSync(context, "19700101000000");
        saveBookmarkLastSync(context, "19700101000000");
        saveLastSyncWorking(context, "19700101000000");
        saveCanceledStatus(context, 1);
        saveLastSyncOffset(context, -1);
    }

    private ContentValues toContentValues(DownloadRequest request) {
        ContentValues contentValues = new ContentValues();
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.USER_ID, request.userId);
        SyncUtils.putIntValue(contentValues, CloudShelfColumns.CATEGORY, request.category);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.CONTENT_ID, request.contentId);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.TITLE, request.title);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.AUTHOR, request.author);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.CHECKSUM, request.checksum);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.FILE_PATH, request.filePath);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.THUMBNAIL_URL, request.thumbnailUrl);
        SyncUtils.putIntValue(contentValues, CloudShelfColumns.NETWORK, request.network);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.DOWNLOAD_URL, request.downloadUrl);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.PUBLISHER, request.publisher);
        SyncUtils.putIntValue(contentValues, CloudShelfColumns.ACTION, request.action);
        SyncUtils.putIntValue(contentValues, CloudShelfColumns.STATUS, request.status);
        SyncUtils.putIntValue(contentValues, CloudShelfColumns.DOWNLOAD_FLAG, request.downloadFlag);
        SyncUtils.putIntValue(contentValues, CloudShelfColumns.ERROR_DETAIL, request.errorDetail);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.SERIES_ID, request.seriesId);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.SERIES_NAME, request.seriesName);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.VOLUME, request.volume);
        SyncUtils.putIntValue(contentValues, CloudShelfColumns.FILE_SIZE, request.fileSize);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.RELEASE_DATE, request.releaseDate);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.PURCHASE_DATE, request.purchaseDate);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.EXPIRE_DATE, request.expireDate);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.FORMAT, request.format);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.VERSION, request.version);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.COVER_URL, request.coverUrl);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.DESCRIPTION, request.description);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.EXT_DATA, request.extData);
        // The content kind comes from the request itself, not from a stored field.
        SyncUtils.putIntValue(contentValues, CloudShelfColumns.CONTENT_KIND, request.getContentKind());
        return contentValues;
    }

    public static boolean isChecksumUnchanged(ContentValues values, final String checksum) {
        String newChecksum = (String) values.get(CloudShelfColumns.CHECKSUM);
        ErrorLogger.logError(LOG_TAG_SERVICE, "old checksum:" + checksum + " new:" + newChecksum);

        // 保存値は前後1文字ずつを除いて比較する
        if (newChecksum != null && newChecksum.length() > 2) {
            return newChecksum.substring(1, newChecksum.length() - 1).equals(checksum);
        }
        return false;
    }

    private int parseNewItemsFirst(JsonReader reader) throws IOException {
        authorCount = 0;
        seriesCount = 0;
        reader.beginArray();
        int parsedCount = 0;
        while (reader.hasNext()) {
            int nextCount = parsedCount + 1;
            parseDownloadEntry(reader);
            // The counting follows parseAvailableList: the log fires at the same offsets and the
            // tallies are cleared in the same way. Unlike that method, no author or series clients
            // are opened here.
            parsedCount += 2;
            if (parsedCount % 500 == 0) {
                ErrorLogger.logDebug(LOG_TAG_SERVICE, "parsed available " + parsedCount + ": mst_author:" + authorCount + ", mst_series=" + seriesCount);
                authorCount = 0;
                seriesCount = 0;
            }
            parsedCount = nextCount;
        }
        reader.endArray();
        ErrorLogger.logInfo(LOG_TAG_SERVICE, "end getContents");
        return 0;
    }
}
