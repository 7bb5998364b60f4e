/*
 * Runs cloud-shelf synchronization behind a Binder interface. Pages of the user's order
 * differences are fetched from the server and parsed from JSON into author, series, contents and
 * cloud-shelf rows through content providers. A bookmark user-data sync and thumbnail downloads
 * for rows left waiting follow. The work runs as runnables posted to the owning service's
 * handlers, with the cancelled, cancelledByUser and paused fields guarding re-entry and stops.
 * Resume state (last sync times, page offset and phase) lives in a private preferences file, and
 * parsing fills the shared entries and downloadInfos lists, which the write methods drain inside
 * provider transactions.
 */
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
import android.database.Cursor;
import android.os.RemoteException;
import android.widget.Toast;
import bsfw.client.BsfwClient;
import jp.co.welrirel.bsfw.serversync.HttpClient;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import jp.co.welrirel.util.ResourceIds;
import org.json.JSONException;
import org.json.JSONObject;
import app.log.Logger;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import jp.co.welrirel.bsfw.cmc.provider.CloudShelfTable;
import jp.co.welrirel.bsfw.serversync.ServerConfig;
import jp.co.welrirel.bsfw.serversync.LoginHandler;
import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.exapps.cloudshelf.BookmarkUploader;
import java.io.File;
import jp.co.welrirel.bsfw.cmc.provider.AuthorTable;
import jp.co.welrirel.bsfw.cmc.provider.ConfigTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import android.util.JsonToken;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.provider.SeriesTable;
import jp.co.welrirel.bsfw.cmc.provider.SubscriptTable;
import jp.co.welrirel.bsfw.serversync.ServerResult;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringWriter;
import jp.co.welrirel.bsfw.serversync.UrlNormalizer;
import jp.co.welrirel.exapps.cloudshelf.BookmarkDownloader;
import org.json.JSONArray;
import org.json.JSONTokener;
import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import android.content.Intent;
import java.util.Calendar;
import jp.co.welrirel.bsfw.serversync.DownloadCallback;

/**
 * Serves the ISCCloudShelfService calls and also acts as the downloadClient's ProgressListener, so
 * per-item thumbnail progress arrives in onProgress and is rebroadcast through the owning service.
 * All sync state is kept in instance fields that the posted runnables read and write, so the
 * runnables and the Binder calls share one set of flags, lists and counters.
 */
public class CloudShelfSyncService extends ISCCloudShelfService.Stub implements ProgressListener {

    /**
     * Pause reasons that checkAbort stores in syncState and that checkPauseReason,
     * handleReasonError and reportPauseError map to results. Reason 1 is external storage not
     * mounted.
     */
    static final int PAUSE_REASON_1 = 1;

    private static final String LAST_SYNC_KEY = "last_sync";

    /**
     * Reason 2: no connected active network, as reported by SCStatusMonitor.
     */
    static final int PAUSE_REASON_2 = 2;

    private static final String TYPE_KEY = "type";

    /**
     * Reason 3: the cancel-all flag is set on statusMonitor.
     */
    static final int PAUSE_REASON_3 = 3;

    private static final String USER_ID_KEY = "userid";

    /**
     * Reason 4: a per-item cancel is in progress (statusMonitor.isSyncing), which checkPauseReason
     * resolves by comparing the cancel target with the request's download id.
     */
    static final int PAUSE_REASON_4 = 4;

    private static final String OFFSET_KEY = "offset";

    /**
     * Starting status in reportPauseError; the default branch keeps it, but that branch also
     * leaves result null, so nothing is written with it.
     */
    private static final int UNSET_VALUE = -1;

    private static final String LIMIT_KEY = "limit";

    private static final int PRIVATE_ACTION_STORE = 1;

    private static final String INFO_STATUS_KEY = "info_status";

    private static final int PRIVATE_ACTION_SOFTWARE = 2;

    private static final String CONTENT_ID_KEY = "contents_id";

    private static final int PRIVATE_ACTION_SUBSCRIPTION = 3;

    private static final int RESULT_SUCCESS = 0;

    private static final int PRIVATE_ACTION_DL_INFO = 4;

    /**
     * Same page size as the literal limit=400 sent by syncAvailableContents and
     * syncCanceledContents, whose offsets also advance by 400 per page.
     */
    private static final int DEFAULT_LIMIT = 400;

    /**
     * Same page size as the literal limit=1000 sent by syncExpiredContents, whose offset advances
     * by 1000 per page.
     */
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

    /**
     * Sync types 1 to 4 pick the parse-and-write path in parseAndStore. The same numbers are
     * stored under lastsync_mode as the phase to resume: a finished available phase stores 2,
     * expired stores 3, canceled stores 4, and a full pass stores 1 again.
     */
    private static final int AVAILABLE_SYNC_TYPE = 1;

    private static final int PARSE_INDEX_10 = 10;

    /**
     * Expired pages go through writeDatabase, which removes the listed contents from the cloud
     * shelf.
     */
    private static final int EXPIRED_SYNC_TYPE = 2;

    /**
     * Canceled pages also go through writeDatabase, but only after a parse result of 0.
     */
    private static final int CANCELED_SYNC_TYPE = 3;

    /**
     * Used by fetchSyncContentInfo for a single-content refresh. It shares the available path in
     * parseAndStore, but writeContentsToDb abandons a write on a user stop only in mode 1, so this
     * mode keeps writing.
     */
    private static final int ALL_SYNC_TYPE = 4;

    private static final int MODE_SUBSCRIPTION_LIST = 5;

    private static final int BOOKMARK_SYNC_TYPE = 6;

    public static final int ACTION_STORE = 1;

    public static final int ACTION_SOFTWARE = 2;

    public static final int ACTION_SUBSCRIPTION = 3;

    public static final int ACTION_DL_INFO = 4;

    public static final int ACTION_MESSAGE = 5;

    public static final int ACTION_RECOMMEND = 6;

    /**
     * Also the name of the preferences file that getSettings opens.
     */
    static final String LOG_TAG_API = "SCCloudShelfApi";

    /**
     * The preference getters and savers spell these keys as string literals rather than through
     * the constants, so the literals and the constants must stay equal.
     */
    static final String KEY_LAST_SYNC = "lastsync";

    static final String KEY_LAST_SYNC_WORKING = "lastsync_working";

    static final String LASTSYNC_OFFSET_KEY = "lastsync_offset";

    static final String LASTSYNC_MODE_KEY = "lastsync_mode";

    static final String BOOKMARK_LASTSYNC_KEY = "bookmarklastsync";

    private static final String LOG_TAG_SERVICE = "SCCloudShelfService";

    /**
     * Default for every stored sync time. It is used as last_sync when nothing was stored,
     * resetAllSyncState writes it back, and isLastSyncUnset compares against it.
     */
    static final String EPOCH_TIMESTAMP = "19700101000000";

    /**
     * 14-digit timestamp layout; the sync runnables format it in GMT before storing.
     */
    static final String DATE_FORMAT_PATTERN = "yyyyMMddHHmmss";

    private static final String EMPTY_STRING = "";

    static final int NO_RESULT = -1;

    static final int RESULT_OK = 1;

    static final int STATUS_PAUSED_2 = 2;

    static final int STATUS_PAUSED_3 = 3;

    private static final String CONTENT_TYPE_JSON = "text/javascript;charset=utf-8";

    static final int STATUS_PAUSED_4 = 4;

    static final int STATUS_PAUSED_5 = 5;

    /**
     * Read from ApiConfig once, when the class initializes; the URL constants below are built from
     * it at that time.
     */
    private static final String API_HOST = ApiConfig.getHost();

    private static final String ORDER_DIFF_SUPPORT_URL = "https://" + CloudShelfSyncService.API_HOST + "/api/orderdiff/support";

    private static final String ORDER_DIFF_URL = "https://" + CloudShelfSyncService.API_HOST + "/api/orderdiff";

    private static final String USER_DATA_SYNC_URL = "https://" + CloudShelfSyncService.API_HOST + "/api/userdatasync?dotbook_viewer=v";

    private static final String ORDER_URL = "https://" + CloudShelfSyncService.API_HOST + "/api/order";

    public static final String FAQ_URL = "http://" + CloudShelfSyncService.API_HOST + "/web/guide/faq/android/top#faq_d2";

    /**
     * Holds the same text as BOOKMARK_ACTION: the package name with ".BMARK" appended.
     */
    public static final String BMARK_AUTHORITY = CloudShelfSyncService.class.getPackage().getName() + ".BMARK";

    /**
     * Installed by DownloadRunnable as its thread's uncaught exception handler and cleared at the
     * end of a normal pass.
     */
    private static final CrashHandler DOWNLOAD_LOGGER = new CrashHandler("DownloadRun");

    /**
     * Uncaught exception handler for the sync, bookmark and contents-info runnables.
     */
    private static final CrashHandler LOG = new CrashHandler("SCCloudShelfService");

    /**
     * Per-phase weights that buildProgressMessage adds to percent. Phases 1 and 2 together cap at
     * 60 (W1 + W2), phases 3 and 4 at 70, and phases 5 and 6 at 81 (70 plus 11). Phases 8 and 9
     * add fixed amounts capped at 99, and phase 7 adds W7 divided by the total.
     */
    private static int PROGRESS_WEIGHT_0 = 1;

    private static int PROGRESS_WEIGHT_1 = 20;

    private static int PROGRESS_WEIGHT_2 = 40;

    private static int PROGRESS_WEIGHT_4 = 5;

    private static int PROGRESS_WEIGHT_3 = 5;

    private static int PROGRESS_WEIGHT_5 = 5;

    private static int PROGRESS_WEIGHT_6 = 5;

    private static int PROGRESS_WEIGHT_8 = 5;

    private static int PROGRESS_WEIGHT_9 = 19;

    private static int PROGRESS_WEIGHT_7 = 59;

    /**
     * Set by stopSyncServer and cleared at both the start and the end of
     * CloudShelfDownloadRunnable. Parse and write loops test it between records, and
     * reportProgress and showSyncProgress stop updating while it is set.
     */
    private boolean cancelledByUser;

    /**
     * Number of cloud-shelf rows in status 4 when startDownload ran; it is the denominator for
     * showSyncProgress.
     */
    private int totalCount;

    /**
     * Pause reason written by checkAbort (-1 when no reason applies) and read by checkPauseReason.
     */
    private int syncState;

    /**
     * Scale applied to raw counts in onProgress; resetProgress sets it to 100 so a count passes
     * through as a percentage.
     */
    public int resultCode;

    /**
     * Base added to scaled counts in onProgress; resetProgress zeroes it, and runThumbnailDownload
     * sets it to 100 on completion.
     */
    public int processedCount;

    /**
     * Network snapshot taken at the start of applyDownloadResult; handleError reads the same
     * snapshot to decide whether a failure is a network failure.
     */
    private NetworkInfo activeNetworkInfo;

    // コンテンツプロバイダのクライアント
    ContentProviderClient cloudShelfClient;

    /**
     * Series provider client opened by parseAvailableList for a whole downloadInfo array;
     * upsertSeries uses it when non-null and the resolver otherwise.
     */
    ContentProviderClient seriesClient;

    /**
     * Subscript provider client acquired by openSubscriptClient and released by
     * closeOrderDiffClient through releaseClients.
     */
    ContentProviderClient subscriptClient;

    /**
     * Contents provider client. writeContentsToDb queries and updates through it directly, so
     * openAllClients must run before that loop.
     */
    ContentProviderClient contentsClient;

    /**
     * Author provider client held while an available list is parsed; syncAuthorList inserts and
     * updates through it when non-null.
     */
    ContentProviderClient authorClient;

    /**
     * Series row assembled by setSeriesValues and written by upsertSeries; parseDownloadEntry
     * clears it for each entry.
     */
    private ContentValues bookValues;

    /**
     * Author rows built by prepareRows from authorMaps and written by syncAuthorList;
     * parseDownloadEntry clears it for each entry.
     */
    private List<ContentValues> authorList;

    /**
     * Scratch values. prepareRows replaces it with a new instance for each author before adding it
     * to authorList, so the list never holds the same object twice.
     */
    private ContentValues cachedValues;

    /**
     * Server offset of the next page for the running phase; it also becomes the saved resume
     * offset.
     */
    private int contentOffset = 0;

    /**
     * Total taken from the page header's count. Only positive counts replace it, so a missing or
     * zero count leaves 0 and one page ends the phase.
     */
    private int contentTotal = 0;

    /**
     * Items consumed so far in the running phase; a phase ends once this reaches contentTotal.
     */
    private int contentsSynced = 0;

    /**
     * Detail code of the last server failure. It is sent as error_code in the completion
     * broadcast, and it is put back to this initial value after a 10001 failure has been reported.
     */
    private int errorCode = 70021;

    /**
     * Parsed available entries that parseDownloadEntry appends; writeContentsToDb writes them and
     * then clears the list.
     */
    private ArrayList<ContentsInfoHolder> entries = new ArrayList<ContentsInfoHolder>();

    /**
     * Content ids collected from the dropOutInfo lists; writeDatabase consumes them and clears the
     * list after a full pass.
     */
    private ArrayList<DownloadContentInfo> downloadInfos = new ArrayList<DownloadContentInfo>();

    /**
     * Single-flight guard for a cloud-shelf or bookmark sync. The starters return early while it
     * is set, and the posted runnables clear it when they finish.
     */
    public boolean cancelled = false;

    /**
     * True while the DownloadRunnable chain is scheduled; restartAll returns early while it is
     * set.
     */
    private boolean paused = false;

    /**
     * ContentsInfoUpdateRunnables that have been posted but not yet finished, guarded by
     * synchronizing on the list itself.
     */
    ArrayList<ContentsInfoUpdateRunnable> contentsQueue = new ArrayList<ContentsInfoUpdateRunnable>();

    /**
     * Shared scratch values. writeContentsToDb and writeDatabase clear and refill it for each row,
     * and the transaction helpers pass this same object as the insert body for their begin, commit
     * and rollback URIs.
     */
    public ContentValues contentValues = new ContentValues();

    /**
     * Overall sync percentage. buildProgressMessage uses it as the base for the next phase and
     * writes its result back, and getDlProgress returns it truncated to int.
     */
    public double percent = 0;

    /**
     * Latest progress of the working item, as set by onProgress; getProgress returns it for a row
     * in status 0.
     */
    private int completedCount = 0;

    /**
     * Short repost delay in milliseconds that DownloadRunnable returns to after one long wait.
     */
    private int batchSize = 100;

    /**
     * Long delay in milliseconds that waitDlThumnaile installs before thumbnail downloads start.
     */
    private int longRetryDelay = 2000;

    /**
     * Delay in milliseconds for every post of downloadTask.
     */
    private int currentRetryDelay = 100;

    /**
     * Created on the constructing thread, so toasts posted to it are shown on that thread's
     * looper.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Text and duration of the next toast. They are held in fields because the posted runnable
     * reads them later, so a second showToast call before the post runs shows the later values.
     */
    public String syncToken = "";

    public int retryCount = 0;

    // 解析中に登録した著者・シリーズの件数（ログ出力用）
    long authorCount = 0;

    /**
     * Reset together with authorCount by the parse loops and logged with it.
     */
    long seriesCount = 0;

    /**
     * One map per author of the entry being parsed, keyed by the AuthorTable column names;
     * prepareRows turns these maps into authorList rows.
     */
    public List<HashMap<String, String>> authorMaps = new ArrayList<HashMap<String, String>>();

    // サービス
    private SCService service;

    // コールバック
    private DownloadCallbackList callback;

    /**
     * The owning service used as a Context for resolvers, preferences, strings and broadcasts.
     */
    private Context context;

    /**
     * Shared status: cancel-all, per-item cancel (syncing) with its target id, the pending flag of
     * the download chain, and the current type.
     */
    private SCStatusMonitor statusMonitor;

    private NotificationManager notificationManager;

    /**
     * Performs the thumbnail download and can cancel it; the constructor registers this object as
     * its progress listener.
     */
    private CloudShelfDownloader downloadClient;

    private ContentResolver contentResolver;

    /**
     * Handler from SCService.getContentsDLHandler on which the DownloadRunnable chain runs.
     */
    private Handler handler;

    /**
     * Handler from SCService.getCloudShelfDLHandler that runs the sync, bookmark and contents-info
     * runnables, so those runs are queued on one handler.
     */
    private Handler handler2;

    /**
     * A single DownloadRunnable instance that is posted again after each pass.
     */
    private Runnable downloadTask;

    /**
     * Switches mobile data for requests whose network mode is 1.
     */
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
        this.service = service;
        this.callback = callback;
        // The service is stored under three names (context, appContext, cloudShelfService), so all
        // of them refer to the same object.
        this.context = service;
        this.appContext = service;
        this.cloudShelfService = service;
        this.statusMonitor = service.getStatusMonitor();
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.downloadClient = new CloudShelfDownloader(context, statusMonitor);
        // contentDownloader is the same downloader as downloadClient; runThumbnailDownload uses
        // one name and cancel uses the other.
        this.contentDownloader = this.downloadClient;
        this.contentResolver = context.getContentResolver();
        this.handler = service.getContentsDLHandler();
        this.handler2 = service.getCloudShelfDLHandler();
        this.downloadTask = new DownloadRunnable();
        // Registering here routes the downloader's progress callbacks to onProgress.
        this.downloadClient.setProgressListener(this);
        powerService = new PowerService(service);
    }

    /**
     * Maps a pause reason to a status for every waiting row: reason 1 gives status 2 with detail
     * 21001, reason 2 status 2 with 31001, reason 3 status 3 with 81001. Any other reason,
     * including 4, is only logged and changes nothing.
     */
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
        default:
            ErrorLogger.logInfo(LOG_TAG_SERVICE, "not support PAUSE_REASON");
            result = null;
            status = -1;
            break;
        }

        if (result != null) {
            ErrorLogger.logInfo(LOG_TAG_SERVICE, "[res] result: " + result.status + " detail: " + result.progress);
            int detail = result.progress;
            // Detail 81001 comes with cancel-all, so no error broadcast is sent for it, though the
            // waiting rows are still updated below.
            if (detail != 81001) {
                service.broadcastReceivedError(detail);
            }
            // Every row still in status 4 takes the mapped status and detail, so one pause reason
            // stops the whole queue at once.
            updateAllWaitingToInput(status, result.progress);
            service.broadcastCloudShelfAllStatusChanged(status);
        }

    }

    /**
     * Releases the clients acquired by openAllClients. The author and series clients are closed by
     * parseAvailableList instead.
     */
    private void releaseClients() {
        closeContentsClient();
        closeFClient();
        closeOrderDiffClient();
    }

    /**
     * count is the number of rows still waiting, so the notification text shows the done count
     * over the total: 150 waiting of 400 shows "250 / 400".
     */
    private void showSyncProgress(int count) {
        ErrorLogger.logError(LOG_TAG_SERVICE, "同期用Notification表示: " + count + ", isStopSyncServer=" + cancelledByUser);
        if (!cancelledByUser) {
            service.broadcastSyncNotification(totalCount - count + " / " + totalCount);
            int total = totalCount;
            // Integer division on the scaled difference, so the percentage is truncated: 150 of
            // 400 remaining gives (400 - 150) * 100 / 400 = 62 before widening to double. A
            // totalCount of zero, as when startDownload finds no waiting rows, gives 0.
            percent = total == 0 ? 0 : (total - count) * 100 / total;
        }
    }

    /**
     * Closes the client and nulls the field, so closing twice does nothing and a later open starts
     * from nothing.
     */
    private void closeAuthorClient() {
        ContentProviderClient client = this.authorClient;
        if (client != null) {
            client.close();
            this.authorClient = null;
        }
    }

    private void closeSeriesClient() {
        ContentProviderClient client = this.seriesClient;
        if (client != null) {
            client.close();
            this.seriesClient = null;
        }
    }

    /** Reads an array of objects whose content ids are collected by parseContentIds. */
    private int parseBookmarkList(JsonReader reader) throws IOException {
        // Each array element is an object whose content_id goes into downloadInfos. Malformed
        // input surfaces as an IOException handled by parseDownloadJson.
        reader.beginArray();
        while (reader.hasNext()) {
            parseContentIds(reader);
        }
        reader.endArray();
        return 0;
    }

    /**
     * Parses one server page for a sync type and writes it. A parse result of 0 or 1 counts as
     * success; any other result, or a non-zero write status, is returned unchanged.
     */
    private int parseAndStore(InputStream inputStream, long diff, int action) {
        switch (action) {
        case EXPIRED_SYNC_TYPE: {
            // JSON解析
            int parseResult = parseDownloadJson(inputStream, diff, EXPIRED_SYNC_TYPE);
            // Parse results other than 0 or 1 are error details (31014 or 51004) and are returned
            // without any database write.
            if (parseResult != 0 && parseResult != 1) {
                ErrorLogger.logInfo(LOG_TAG_SERVICE, "Fail: doParse");
                return parseResult;
            }
            ErrorLogger.logDebug(LOG_TAG_SERVICE, "update DB expired start");
            // The expired path writes even after a parse result of 1, unlike the canceled and
            // available paths below.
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
            // Canceled rows are written only after a parse result of 0; a result of 1 skips the
            // write and still returns 0.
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
        // Available and all-content pages go to writeContentsToDb with the sync type as its mode,
        // which decides whether a user stop abandons the write.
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
                // Returns 6 on a user stop in mode 1, or a status code (120, 220, 250 or 270) on a
                // failed check or write.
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
        // An unknown type returns 0 without reading the stream.
        default:
            return 0;
        }
    }

    /**
     * Closes the subscript client (the field subscriptClient), which openSubscriptClient acquires.
     */
    private void closeOrderDiffClient() {
        ContentProviderClient client = this.subscriptClient;
        if (client != null) {
            client.close();
            this.subscriptClient = null;
        }
    }

    /**
     * Runs one pending request through a fixed order of checks: a fresh network snapshot, a null
     * request, the mobile-data switch, network connectivity, pause reasons and the content id. It
     * then marks the row working and, for action 7, downloads its thumbnail. Each failed check
     * ends the call through handleError with its own status and detail.
     */
    private void applyDownloadResult(DownloadRequest req) {
        // The snapshot is kept in a field because handleError inspects the same value later.
        activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        // A null request is still passed to handleError to report the error.
        if (req == null) {
            ErrorLogger.logWarning(LOG_TAG_SERVICE, "req == null");
            handleError(req, new ProgressState(170, 71005));
            return;
        }

        // Fails only for network mode 1 when switching mobile data off does not succeed; the
        // request is then failed with 230 and 50012.
        if (!disableMobileDataForMode(req.network)) {
            ErrorLogger.logInfo(LOG_TAG_SERVICE, "!setNetwork(req.network)");
            handleError(req, new ProgressState(230, 50012));
            return;
        }

        // A missing or disconnected network fails the request with 130 and 30001.
        NetworkInfo networkInfo = activeNetworkInfo;
        if (networkInfo == null || !networkInfo.isConnected()) {
            ErrorLogger.logInfo(LOG_TAG_SERVICE, "network unavailable.  mNetInfo = " + activeNetworkInfo);
            handleError(req, new ProgressState(130, 30001));
            return;
        }

        // checkAbort records the reason in syncState, and checkPauseReason then resets the row and
        // reports it. Only reason 4 with a cancel aimed at another download gives 0, in which case
        // processing continues.
        if (checkAbort(req.action) && checkPauseReason(req) != 0) {
            return;
        }

        // Status 0 marks the request as working; only action-7 requests broadcast the change.
        req.status = 0;
        if (true == isDeleteAction(req.action)) {
            service.broadcastCloudShelfStatusChanged(req.id, req.status);
        }

        // コンテンツIDのチェック
        int action = req.action;
        // Only action-7 requests check the contents table for an existing content id. A full
        // database is reported through the error notification and then as 120 with 21002.
        if (action == 7) {
            try {
                // checkContentId returns false for an empty id, a failed query or more than one
                // matching contents row; that case fails with 250 and 51011.
                if (!checkContentId(action, req.contentId, req.downloadUrl)) {
                    handleError(req, new ProgressState(250, 51011));
                    return;
                }
            } catch (SQLiteFullException e) {
                ErrorLogger.logInfo(LOG_TAG_SERVICE, "SQLiteFullException = " + e);
                notifyError(0);
                // DB ERROR
                handleError(req, new ProgressState(120, 21002));
                return;
            }
        }

        // The status is set to working again before the row is rewritten with every mapped column.
        req.status = 0;

        // updateDb needs exactly one row with this cloudShelfId to change; otherwise the request
        // fails with 270 and 71014.
        if (!updateDb(req)) {
            // DB_ERROR
            handleError(req, new ProgressState(270, 71014));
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
            // Other actions only record 71008 on the request object in memory; no thumbnail is
            // downloaded for them.
            req.errorDetail = 71008;
            ErrorLogger.logWarning(LOG_TAG_SERVICE, "Error: Not_Support_Data = " + req.errorDetail);
        } else {
            // Observers of the all-shelf URI are told before the download so they can refresh.
            contentResolver.notifyChange(ContentProviderUtils.ALLSHELF_CHANGED_URI, null);
            // DL開始
            runThumbnailDownload(req);
        }
    }

    /**
     * Resets only the bookmark sync time; the content sync state is left as it is.
     */
    public static void resetLastSync(Context context) {
        saveBookmarkLastSync(context, "19700101000000");
    }

    /**
     * The row is looked up by categoryId through readFieldFromDb, which matches it against
     * DOWNLOAD_ID. The cover file name found there is joined under /SND/0001/covers/ by
     * SyncUtils.buildExternalPath and the file is deleted; no cover name means nothing is deleted.
     */
    private void deleteThumbnail(int categoryId, int contentId, int deleteFileCheck, ProgressState result) {
        String rebuildPath = SyncUtils.buildExternalPath("/SND/0001/covers/", readFieldFromDb(categoryId, CloudShelfColumns.COVER_FILE_NAME));

        if (rebuildPath != null) {
            SyncUtils.deleteFile(rebuildPath);
        } else {
            // fullpathがない
            ErrorLogger.logInfo(LOG_TAG_SERVICE, "thumbnail: fullpath == null");
        }
    }

    /**
     * Clears FILE_NAME and COVER_FILE_NAME of the row whose CONTENTS_ID equals contentId. It
     * succeeds only when exactly one row changed and returns false on a provider exception.
     */
    private boolean resetFilenameDb(int contentId, String index) {
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
        // contentId is an int, so it is quoted into the selection as digits.
        String where = CloudShelfColumns.CONTENTS_ID + " = '" + contentId + "'";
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

    /**
     * Broadcasts the generic error notification; the reason value does not change what is sent.
     */
    private void notifyError(final int reason) {
        service.broadcastErrorNotification();
    }

    /**
     * Keeps only bit value 2 of the flags: 7 becomes 2 and 5 becomes 0.
     */
    private int getMaskedFlags(int allFlag) {
        return allFlag & 2;
    }

    /**
     * Synchronized on the class like every preference accessor here, so reads and writes of the
     * sync state do not interleave; a null context gives the default.
     */
    private static synchronized String getBookmarkLastSync(Context context, String defValue) {
        SharedPreferences settings = getSettings(context);
        if (settings == null) {
            return defValue;
        }
        return settings.getString(BOOKMARK_LASTSYNC_KEY, defValue);
    }

    /**
     * Recovery for action-7 rows left working (0) or waiting (4): they become error status 2 with
     * detail 71021, and rows with action 5 or 6 are deleted. Each step logs its own count, -1 on
     * failure, and a failed update does not stop the delete.
     */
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
        // Status values are matched as quoted text, as everywhere in these selections.
        String where = "(" + CloudShelfColumns.ACTION + "='7') AND (" + status + "='0' OR " + status + "='4')";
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
        // Actions 5 and 6 are the rows deleteMessageAndRecommend also removes.
        String deleteWhere = "(" + action + "='6' OR " + action + "='5')";
        try {
            deleted = context.getContentResolver().delete(uri, deleteWhere, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG_SERVICE, "Exception = " + e.getMessage());
        }
        ErrorLogger.logInfo(LOG_TAG_SERVICE, "resetKJFDownloadTable: delete count = " + deleted);
    }

    /**
     * Parses the downloadInfo array, holding the author and series clients open for the whole
     * array so that each entry's upserts can reuse them; both are closed at the end.
     */
    private int parseAvailableList(JsonReader reader) throws IOException {
        authorCount = 0;
        seriesCount = 0;
        openAuthorClient();
        openSeriesClient();
        // Entries whose not_after is more than ten days past are read but not stored;
        // parseDownloadEntry decides this.
        reader.beginArray();
        int parsedCount = 0;
        // The counter gains one per entry overall, but the check sees one more than the entries
        // before it, so the timing log and counter reset fire after the 499th, 999th, and every
        // further 500th entry.
        while (reader.hasNext()) {
            int nextCount = parsedCount + 1;
            parseDownloadEntry(reader);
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
     * Puts the whole sync state back to a first run: epoch times, phase 1 and no saved offset, so
     * the next sync fetches every page from offset 0.
     */
    public static void resetAllSyncState(Context context) {
        saveLastSync(context, "19700101000000");
        saveBookmarkLastSync(context, "19700101000000");
        saveLastSyncWorking(context, "19700101000000");
        saveCanceledStatus(context, 1);
        saveLastSyncOffset(context, -1);
    }

    /**
     * Maps a request to cloud-shelf columns through SyncUtils; updateDb writes the result to the
     * row with the request's cloudShelfId.
     */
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
        // The (int) cast keeps the low 32 bits of the long fileSize.
        SyncUtils.putIntValue(contentValues, CloudShelfColumns.FILE_SIZE, (int) request.fileSize);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.RELEASE_DATE, request.releaseDate);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.PURCHASE_DATE, request.purchaseDate);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.EXPIRE_DATE, request.expireDate);
        SyncUtils.putIntValue(contentValues, CloudShelfColumns.FORMAT, request.format);
        SyncUtils.putIntValue(contentValues, CloudShelfColumns.VERSION, request.version);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.COVER_URL, request.coverUrl);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.DESCRIPTION, request.description);
        SyncUtils.putEscapedString(contentValues, CloudShelfColumns.EXT_DATA, request.extData);
        SyncUtils.putIntValue(contentValues, CloudShelfColumns.CONTENT_KIND, request.getContentKind());
        return contentValues;
    }

    /**
     * values holds the new row and checksum is the stored one. A missing value or one of two
     * characters or fewer counts as changed, so the caller clears the row's temporary files.
     */
    public static boolean isChecksumUnchanged(ContentValues values, final String checksum) {
        String newChecksum = (String) values.get(CloudShelfColumns.CHECKSUM);
        ErrorLogger.logError(LOG_TAG_SERVICE, "old checksum:" + checksum + " new:" + newChecksum);

        // 保存値は前後1文字ずつを除いて比較する
        if (newChecksum != null && newChecksum.length() > 2) {
            // A new value written with one wrapping character on each side, such as 'abc', matches
            // a stored abc.
            return newChecksum.substring(1, newChecksum.length() - 1).equals(checksum);
        }
        return false;
    }

    /**
     * The same loop as parseAvailableList but without opening or closing the author and series
     * clients, so upserts use whatever clients are open or fall back to the resolver.
     */
    private int parseNewItemsFirst(JsonReader reader) throws IOException {
        authorCount = 0;
        seriesCount = 0;
        reader.beginArray();
        int parsedCount = 0;
        while (reader.hasNext()) {
            int nextCount = parsedCount + 1;
            parseDownloadEntry(reader);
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
	/**
	 * Action and state values kept beside the other action constants.
	 */
	private static final int ACTION_ADD = 1;
	/**
	 * Cover path index bound kept beside the other constants.
	 */
	private static final int MAX_COVER_PATH_INDEX = 7;
	private static final int  STATE_ERROR = 3;
	/**
	 * Holds the same text as BMARK_AUTHORITY.
	 */
	public static final String BOOKMARK_ACTION =
			CloudShelfSyncService.class.getPackage().getName() + ".BMARK";
	/**
	 * Hands the toast to mainHandler from a new thread, so a worker thread can ask for a toast;
	 * count is passed as the Toast duration, and every caller passes LENGTH_SHORT.
	 */
	private void showToast(String token, int count ) {
		syncToken = token;
		retryCount = count;
		// The helper thread only posts; the Toast is built and shown on mainHandler's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, syncToken,
								retryCount).show();
					}
				});
			}
		}).start();
	}

	/**
	 * 同期状態保留用settingsを取得する。
	 * @param　context
	 * @return SharedPreferences
	 */
	private static SharedPreferences getSettings(Context context){
		// A null context returns null, and every caller then falls back to its default or skips
		// the save.
		SharedPreferences settings;
		if(context == null){
			ErrorLogger.logDebug("SCCloudShelfService", "editor is null.");
			return null;
		}
		// Private preferences named after LOG_TAG_API, shared by every sync-state getter and
		// saver.
		settings = context.getSharedPreferences("SCCloudShelfApi", Context.MODE_PRIVATE);
		if(settings == null){
			ErrorLogger.logDebug("SCCloudShelfService", "settings is null.");
		}
		return settings;
	}

	/**
	 * 同期状態保留用editorを取得する。
	 * @param　context
	 * @return Editor
	 */
	private static SharedPreferences.Editor openPrefsEditor(Context context){
		// Returns null when no preferences or editor can be had, so the savers can skip writing
		// silently.
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = getSettings(context);
		if(settings == null){
			ErrorLogger.logDebug("SCCloudShelfService", "setting is null.");
			return null;
		}
		editor = settings.edit();
		if(editor == null){
			ErrorLogger.logDebug("SCCloudShelfService", "editor is null.");
			return null;
		}
		ErrorLogger.logInfo("SCCloudShelfService", "edit data.");
		return editor;
	}

	/**
	 * ブックマークの前回同期時間を保存する。
	 * @param　context
	 * @param　String(dateTime)
	 * @return void
	 */
	private static synchronized void saveBookmarkLastSync(Context context, String time){
		// commit() writes synchronously, so the time is stored before the method returns.
		SharedPreferences.Editor editor = openPrefsEditor(context);
		if(editor == null){
			ErrorLogger.logDebug("SCCloudShelfService", "editor is null.");
			return;
		}
		ErrorLogger.logInfo("SCCloudShelfService", "edit BookMark last sync time = " + time);
		editor.putString("bookmarklastsync", time);
		// Key "bookmarklastsync", the same key getBookmarkLastSync reads.
		editor.commit();
	}

	/**
	 * JSONから文字列を取得する。値が無い場合、空文字の場合はnullを返す。
	 * @param JSONObject
	 * @param String key
	 * @return String
	 */
	private String getJsonString(JSONObject object, String key){
		// A null object, a JSON null, a missing key, a value that cannot be read as text, and an
		// empty string all give null, so callers test for one value only.
		if(object == null){
			return null;
		}
		// JSONObject.isNull is true for a missing key as well as for an explicit null.
		if(object.isNull(key)){
			return null;
		}
		String value;
		try {
			value = object.getString(key);
		} catch (JSONException e) {
			return null;
		}
		// An empty string is treated like no value.
		if(value.length() == 0){
			return null;
		}
		return value;
	}

	/**
	 * 前回同期時間を取得する。
	 * @param　context
	 * @return String(dateTime)
	 */
	private static synchronized String getLastSync(Context context, String defalt){
		// Key "lastsync": the time the last full sync started, written by
		// CloudShelfDownloadRunnable only after the canceled phase succeeds.
		SharedPreferences settings = getSettings(context);
		if(settings == null){
			return defalt;
		}
		return settings.getString("lastsync", defalt);
	}

	/**
	 * 前回同期時間を保存する。
	 * @param　context
	 * @param　String(dateTime)
	 * @return void
	 */
	private static synchronized void saveLastSync(Context context, String time){
		// Written only after the available, expired and canceled phases have all returned 0 or 1.
		SharedPreferences.Editor editor = openPrefsEditor(context);
		if(editor == null){
			ErrorLogger.logDebug("SCCloudShelfService", "editor is null.");
			return;
		}
		ErrorLogger.logInfo("SCCloudShelfService", "edit last sync time = " + time);
		editor.putString("lastsync", time);
		editor.commit();
	}

	/**
	 * 前回同期作業時間を取得する。
	 * @param　context
	 * @return String
	 */
	private static synchronized String getLastSyncWorking(Context context, String defalt){
		// Key "lastsync_working": the start time of the run in progress, stored before the first
		// request.
		SharedPreferences settings = getSettings(context);
		if(settings == null){
			return defalt;
		}
		return settings.getString("lastsync_working", defalt);
	}

	/**
	 * 前回同期作業時間を保存する。
	 * @param　context
	 * @param　String(dateTime)
	 * @return void
	 */
	private static synchronized void saveLastSyncWorking(Context context, String time){
		// CloudShelfDownloadRunnable stores this before paging, so the stored value is the start
		// of the latest attempt.
		SharedPreferences.Editor editor = openPrefsEditor(context);
		if(editor == null){
			ErrorLogger.logDebug("SCCloudShelfService", "editor is null.");
			return;
		}
		ErrorLogger.logInfo("SCCloudShelfService", "edit last sync working time = " + time);
		editor.putString("lastsync_working", time);
		editor.commit();
	}

	/**
	 * 前回同期時のオフセットを取得する。
	 * @param　context
	 * @return int
	 */
	private static synchronized int getLastSyncOffset(Context context, int defalt){
		// Key "lastsync_offset"; -1 means no page is pending and the next phase starts at offset
		// 0.
		SharedPreferences settings = getSettings(context);
		if(settings == null){
			return defalt;
		}
		return settings.getInt("lastsync_offset", defalt);
	}

	/**
	 * 前回同期時のオフセットを保存する。
	 * @param　context
	 * @param　int
	 */
	private static synchronized void saveLastSyncOffset(Context context, int offset){
		// The paging loops save the next offset after each page and write -1 when a phase
		// completes.
		SharedPreferences.Editor editor = openPrefsEditor(context);
		if(editor == null){
			ErrorLogger.logDebug("SCCloudShelfService", "editor is null.");
			return;
		}
		ErrorLogger.logInfo("SCCloudShelfService", "edit last sync offset = " + offset);
		editor.putInt("lastsync_offset", offset);
		editor.commit();
	}

	/**
	 * 前回同期のmodeを取得する。
	 * @param　context
	 * @return int
	 */
	private static synchronized int getLastSyncMode(Context context, int defalt){
		// Key "lastsync_mode"; startSyncWithDefaults reads it with default 1 (start with the
		// available phase).
		SharedPreferences settings = getSettings(context);
		if(settings == null){
			return defalt;
		}
		return settings.getInt("lastsync_mode", defalt);
	}

	/**
	 * 前回同期のmodeを保存する。
	 * @param　context
	 * @param　int
	 */
	private static synchronized void saveCanceledStatus(Context context, int mode){
		// Stores the phase under lastsync_mode: the paging methods write 2, 3 or 4 as each phase
		// finishes, and a full pass writes 1.
		SharedPreferences.Editor editor = openPrefsEditor(context);
		if(editor == null){
			ErrorLogger.logDebug("SCCloudShelfService", "editor is null.");
			return;
		}
		ErrorLogger.logInfo("SCCloudShelfService", "edit last sync mode = " + mode);
		editor.putInt("lastsync_mode", mode);
		editor.commit();
	}

	/**
	 * 同期状態取得
	 * @return int  同期状態
	 */
	private int getSyncStatus(){
		// completedCount is the progress onProgress last reported for the working item.
		return completedCount;
	}

	/**
	 * モバイルネットワーク設定を切り替える。
	 * @param　int
	 * @return boolean
	 */
	private boolean disableMobileDataForMode(int mode) {
		// Network mode 1 is what addDownloadListWithFuncFlag stores for "lan". Only that mode
		// calls the power service, and it succeeds when set3GData returns a positive value.
		if (mode == 1) {
			try {
				// A zero or negative result, or a RemoteException, makes the request fail with 230
				// and 50012.
				if (powerService.set3GData(false) > 0) {
					return true;
				}
				ErrorLogger.logInfo("SCCloudShelfService", "failed set3GData");
			} catch (RemoteException e) {
				ErrorLogger.logVerbose("SCCloudShelfService", "RemoteException."+e.getMessage());
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * ストレージパスを外部ストレージパスへ変換する。
	 * @param String
	 * @return String
	 */
	public static String toExternalStoragePath(String pathBeforeConvert){
		// Replaces everything before the first "/SND" with the external storage directory:
		// "/mnt/sdcard/SND/0001/covers/a.jpg" becomes that directory followed by
		// "/SND/0001/covers/a.jpg".
		final String STORAGE_SND = "/SND";
		if (pathBeforeConvert == null){
			return null;
		} else if(pathBeforeConvert.indexOf(STORAGE_SND) > 0) {
			// Reached only when "/SND" appears after index 0; a path that starts with "/SND" is
			// returned unchanged.
			String tempPath =  pathBeforeConvert.substring(pathBeforeConvert
							.indexOf(STORAGE_SND));
			return ExternalStorage.getExternalStorageDirectory().toString()
					+ tempPath;
		} else return pathBeforeConvert;
	}

	/**
	 * ストレージパスを/sdcard配下のパスへ変換する。
	 * @param String
	 * @return String
	 */
	public static String toSdcardPath(String pathBeforeConvert){
		// The reverse mapping: "/mnt/x/SND/0001/covers/a.jpg" becomes
		// "/sdcard/SND/0001/covers/a.jpg", the prefix writeContentsToDb stores in COVER_PATH.
		if (pathBeforeConvert == null){
			return null;
		}
		return pathBeforeConvert.indexOf("/SND") > 0
				? "/sdcard" + pathBeforeConvert.substring(pathBeforeConvert.indexOf("/SND"))
				: pathBeforeConvert;
	}

	/**
	 * フラグが'4'の最新のダウンロード情報を取得する。
	 * @param　void
	 * @return DownloadRequest
	 */
	private synchronized DownloadRequest loadPendingDownloadRecord() {
		// Loads the newest row whose flag column is 4 into a DownloadRequest. Zero or several
		// matches, a failed query or a null cursor give null.
		Cursor cursor = null;
		DownloadRequest downloadRequest = null;
		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
		String[] projection = {
				CloudShelfColumns.COLUMN_DOWNLOAD_ID,
				CloudShelfColumns.COLUMN_CONTENT_ID,
				CloudShelfColumns.COLUMN_CATEGORY,
				CloudShelfColumns.COLUMN_PATH,
				CloudShelfColumns.COLUMN_FILE_NAME,
				CloudShelfColumns.COLUMN_MIME_TYPE,
				CloudShelfColumns.COLUMN_TITLE,
				CloudShelfColumns.COLUMN_AUTHOR,
				CloudShelfColumns.COLUMN_DATE,
				CloudShelfColumns.COLUMN_STATUS,
				CloudShelfColumns.COLUMN_URL,
				CloudShelfColumns.COLUMN_HASH,
				CloudShelfColumns.COLUMN_SIZE,
				CloudShelfColumns.COLUMN_FLAG,
				CloudShelfColumns.COLUMN_EXTRA,
				CloudShelfColumns.COLUMN_NAME,
				CloudShelfColumns.COLUMN_KIND,
				CloudShelfColumns.COLUMN_COVER,
				CloudShelfColumns.COLUMN_SCORE,
				CloudShelfColumns.COLUMN_LANGUAGE,
				CloudShelfColumns.COLUMN_SUBTITLE,
				CloudShelfColumns.COLUMN_VOLUME,
				CloudShelfColumns.COLUMN_EDITION,
				CloudShelfColumns.COLUMN_PAGES,
				CloudShelfColumns.COLUMN_NOTE,
				CloudShelfColumns.COLUMN_PRICE,
				CloudShelfColumns.COLUMN_GROUP,
				CloudShelfColumns.COLUMN_UPDATED,
				CloudShelfColumns.COLUMN_VERSION
		};
		// ORDER BY and LIMIT travel inside the selection text, which selects the row with the
		// highest download id.
		String selection = (new StringBuilder())
				.append(CloudShelfColumns.COLUMN_FLAG)
				.append("='4' ORDER BY ")
				.append(CloudShelfColumns.COLUMN_DOWNLOAD_ID)
				.append(" DESC LIMIT 1").toString();
		// A provider exception is logged and gives null, like a missing row.
		try {
			cursor = contentResolver.query(uri, projection, selection, null, null); } catch(Exception e) {
				ErrorLogger.logDebug("SCCloudShelfService","Exception = " + e.getMessage());
				return downloadRequest;
			}
		if(cursor == null){
			ErrorLogger.logVerbose("SCCloudShelfService", "Error: getRequest: DB query: cursor == null");
			return downloadRequest;
		}
		// The count is taken before moving the cursor, so anything other than exactly one row ends
		// here and the cursor is closed.
		if(cursor.getCount() != 1)
		{
			ErrorLogger.logVerbose("SCCloudShelfService", "getRequest: DB query: cursor.getCount() != 1 :count = "
						+ cursor.getCount());
			cursor.close();
			return downloadRequest;
		}
		int downloadIdIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_DOWNLOAD_ID);
		int contentIdIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_CONTENT_ID);
		int categoryIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_CATEGORY);
		int pathIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_PATH);
		int fileNameIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_FILE_NAME);
		int mimeTypeIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_MIME_TYPE);
		int titleIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_TITLE);
		int authorIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_AUTHOR);
		int dateIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_DATE);
		int statusIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_STATUS);
		int urlIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_URL);
		int hashIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_HASH);
		int sizeIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_SIZE);
		int flagIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_FLAG);
		int extraIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_EXTRA);
		int nameIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_NAME);
		int kindIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_KIND);
		int coverIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_COVER);
		int scoreIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_SCORE);
		int languageIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_LANGUAGE);
		int subtitleIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_SUBTITLE);
		int volumeIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_VOLUME);
		int editionIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_EDITION);
		int pagesIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_PAGES);
		int noteIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_NOTE);
		int priceIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_PRICE);
		int groupIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_GROUP);
		int versionIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_VERSION);
		// Each column is read by the index looked up above; the version goes through setVersion
		// rather than a field.
		if(cursor.moveToFirst()){
			downloadRequest = new DownloadRequest();
			downloadRequest.downloadId = cursor.getInt(downloadIdIndex);
			downloadRequest.contentId = cursor.getString(contentIdIndex);
			downloadRequest.category = cursor.getInt(categoryIndex);
			downloadRequest.path = cursor.getString(pathIndex);
			downloadRequest.fileName = cursor.getString(fileNameIndex);
			downloadRequest.mimeType = cursor.getString(mimeTypeIndex);
			downloadRequest.title = cursor.getString(titleIndex);
			downloadRequest.author = cursor.getString(authorIndex);
			downloadRequest.date = cursor.getString(dateIndex);
			downloadRequest.status = cursor.getInt(statusIndex);
			downloadRequest.url = cursor.getString(urlIndex);
			downloadRequest.hash = cursor.getString(hashIndex);
			downloadRequest.size = cursor.getInt(sizeIndex);
			downloadRequest.flag = cursor.getInt(flagIndex);
			downloadRequest.extra = cursor.getInt(extraIndex);
			downloadRequest.name = cursor.getString(nameIndex);
			downloadRequest.kind = cursor.getString(kindIndex);
			downloadRequest.cover = cursor.getString(coverIndex);
			downloadRequest.score = cursor.getInt(scoreIndex);
			downloadRequest.language = cursor.getString(languageIndex);
			downloadRequest.subtitle = cursor.getString(subtitleIndex);
			downloadRequest.volume = cursor.getString(volumeIndex);
			downloadRequest.edition = cursor.getString(editionIndex);
			downloadRequest.pages = cursor.getString(pagesIndex);
			downloadRequest.note = cursor.getString(noteIndex);
			downloadRequest.price = cursor.getString(priceIndex);
			downloadRequest.group = cursor.getString(groupIndex);
			downloadRequest.setVersion(cursor.getInt(versionIndex));
		}
		cursor.close();
		ErrorLogger.logInfo("SCCloudShelfService", "downloadid -> " + downloadRequest.downloadId);
		return downloadRequest;
	}
	/**
	 * Shows the sync-done toast and removes the sync and version-up notifications.
	 */
	private void showSyncDoneToast()
	{
	    showToast(context.getString(ResourceIds.StringIds.sync_done_message), Toast.LENGTH_SHORT);
	    cancelSyncNotifications();
	}
	/**
	 * Shows the server-error toast; startDownload and syncCloudShelfContent use it.
	 */
	private void showServerErrorToast()
	{
	    String errorMessage = context.getString(ResourceIds.StringIds.server_error_message);
	    showToast(errorMessage, Toast.LENGTH_SHORT);
	}
	/**
	 * Shows the sync-notice toast.
	 */
	private void showSyncNoticeToast()
	{
	    showToast(context.getString(ResourceIds.StringIds.sync_notice_message), Toast.LENGTH_SHORT);
	}

	/**
	 * トーストを表示し、通知を消去する。
	 * @return void
	 */
	private void finishSync(){
		// Shows the sync-finished toast and clears the sync notifications, like showSyncDoneToast
		// with another message.
		showToast(context.getString(ResourceIds.StringIds.sync_finished_message), Toast.LENGTH_SHORT);
		cancelSyncNotifications();
	}

	/**
	 * コンテンツIDを指定して注文情報を取得し、DBへ書き込む。
	 * @param httpclient
	 * @param contentsId
	 * @return 処理結果
	 */
	private int fetchSyncContentInfo(HttpClient httpclient, String contentsId)
	{
		// Fetches the order for one content id and writes it in ALL mode. It returns 0 or 1 from
		// parsing, errorCode when parsing or writing fails, 4 when no body could be opened, and 0
		// for a null client or an IOException.
		if (httpclient != null) {
			try {
				InputStream is = null;
				// The id is appended to the query string as given.
				String url = ORDER_URL + "?contents_id=" + contentsId;
				// The second argument asks HttpClient to handle login for the request.
				ProgressState req = httpclient.sendGetWithLogin(url, true);
				if (req != null) {
					switch(req.status) {
					case 0:
						is = httpclient.openBody();
						break;
					case 250:
						// HTTP 401 or 403 behind a 250 result is recorded as 10001, the same code
						// as result 111.
						if ((req.subStatus == 401) || (req.subStatus == 403)) {
							errorCode = 10001;
							Logger.appendToLogFile("SCCloudShelfService.java:getSyncContentInfo:server error "
									+ String.valueOf(req.subStatus));
						} else {
							errorCode = req.progress;
						}
						break;
					// Result 111 is recorded as 10001; notifyDownloadFinished later resets that
					// code after reporting it.
					case 111:
						errorCode = 10001;
						Logger.appendToLogFile("SCCloudShelfService.java:getSyncDataExpired:auth error");
						break;
					default:
						errorCode = req.progress;
						break;
					}
				}

				// is stays null for every non-zero result, so those fall through to return 4.
				if(is != null){
					// Mode 4 writes through writeContentsToDb, which does not abandon the write on
					// a user stop.
					int result = parseAndStore(is, httpclient.getContentLength(), 4);
					if(result == 0){
						return 0;
					} else if(result == 1){
						return 1;
					} else
					{
						return errorCode;
					}
				}
				// No body: the request failed and errorCode holds the reason.
				return 4;
			} catch (IOException e) {
				// An IOException is printed and reported as 0, the same value as success.
				e.printStackTrace();
				return 0;
			}
		}
		// A null client returns 0 without any request.
		return 0;
	}

	/**
	 * 有効なコンテンツの差分情報を400件ずつ取得し、DBへ書き込む。
	 * @param httpclient
	 * @param lastSync 前回同期時間
	 * @param lastOffset 前回同期時のオフセット
	 * @return 処理結果
	 */
	private int syncAvailableContents(HttpClient httpclient, String lastSync, int lastOffset){
		// Pages through the available orders 400 at a time. Each page is parsed and written before
		// the offset advances and is saved, so an interrupted run resumes at the next page. For a
		// header count of 950 the offsets are 0, 400 and 800, and after the third page 1200 ≥ 950
		// ends the phase.
		contentOffset = 0;
		contentTotal = 0;
		contentsSynced = 0;
		// Only a positive saved offset resumes; -1 or 0 starts at offset 0.
		if(lastOffset != -1){
			if(lastOffset >0){
				contentsSynced = contentOffset = lastOffset;
			}
		}
		InputStream is = null;
		long time = 0;
		int requestCount = 0;

		try {
			// Each pass makes one request; the loop leaves through the returns below.
			while(contentTotal != -1){
				ErrorLogger.logError("SCCloudShelfService",
							"getSyncDataAvailable \u8cfc\u5165\u30b3\u30f3\u30c6\u30f3\u30c4\u306e\u53d6\u5f97 offset / contentsTotal = "
							+ contentOffset
							+ " / " + contentTotal );
				ErrorLogger.logDebug("SCCloudShelfService", "available one request(limit=400) start: " + requestCount);
				if(httpclient != null){
					String userid = BsfwClient.readPrimaryText(context);

					// The user id comes from BsfwClient.readPrimaryText and is appended as given.
					String url = ORDER_DIFF_URL + "?userid=" + userid;
					url += "&last_sync=" + lastSync;
					url += "&type=all";
					url += "&offset=" + contentOffset;
					url += "&limit=400";
					url += "&info_status=available";

					ErrorLogger.logDebug("SCCloudShelfService", "http-get syncDataAvailable start: " + requestCount);
					long startTime = System.nanoTime();
					// Only the request time is summed into time, for the nanosecond total logged
					// at the end.
					ProgressState req = httpclient.sendGetWithLogin(url, true);
					time += System.nanoTime() - startTime;
					ErrorLogger.logDebug("SCCloudShelfService", "http-get syncDataAvailable end: " + requestCount);
					// Phase 1 progress is reported before the parse, using the count parsed from
					// the previous page.
					reportProgress(buildProgressMessage(1,
							contentTotal,
							contentOffset,
							contentsSynced));

					// A null result leaves is at its last value.
					if (req != null) {
						switch (req.status) {
						case 0:
							is = httpclient.openBody();
							break;
						case 250:
							ErrorLogger.logDebug("SCCloudShelfService", "error available one request: " + requestCount + " error server: " + req.subStatus);
							if ((req.subStatus == 401) || (req.subStatus == 403)) {
								errorCode = 10001;
								Logger.appendToLogFile("SCCloudShelfService.java:getSyncDataAvailable:server error "
										+ String.valueOf(req.subStatus));
							} else
							{
								errorCode = req.progress;
							}
							break;
						case 111:
							ErrorLogger.logDebug("SCCloudShelfService", "error available one request: " + requestCount + " 403");
							errorCode = 10001;
							Logger.appendToLogFile("SCCloudShelfService.java:getSyncDataAvailable:auth error");
							break;
						default:
							ErrorLogger.logDebug("SCCloudShelfService", "error available one request: " + requestCount + " " + req.subStatus +", "+ req.progress);
							errorCode = req.progress;
							break;
						}
					}
				}

				// The stream is consumed by parseAndStore, which closes it through the JsonReader.
				if(is != null){
					ErrorLogger.logInfo("SCCloudShelfService", "  IN doParseAndWriteDB");
					ErrorLogger.logDebug("SCCloudShelfService", "doParseAndWriteDB start: " + requestCount);
					// Type 1 makes writeContentsToDb abandon and roll back the page on a user
					// stop, returning 6.
					int returnCode = parseAndStore(is, httpclient.getContentLength(), 1);
					ErrorLogger.logDebug("SCCloudShelfService", "doParseAndWriteDB end: " + requestCount);
					ErrorLogger.logInfo("SCCloudShelfService", "  OUT doParseAndWriteDB");
					// Only 0 advances the paging; 1 returns at once and other codes are returned
					// unchanged.
					if(returnCode == 0){
						contentOffset += 400;
						contentsSynced += 400;
						// Saved after every page, so a restart in phase 1 continues at this
						// offset.
						saveLastSyncOffset(context, contentOffset);
						reportProgress(buildProgressMessage(2,
								contentTotal,
								contentOffset,
								contentsSynced));
						// The phase is done: no page is pending and phase 2 (expired) is stored as
						// the resume point.
						if(contentsSynced >= contentTotal){
							saveLastSyncOffset(context, -1);
							saveCanceledStatus(context, EXPIRED_SYNC_TYPE);
							ErrorLogger.logDebug("SCCloudShelfService", "http-get totalTime: " + time + " nsec");
							return 0;
						}
						requestCount++;
						continue;
					} else if(returnCode == 1){
						ErrorLogger.logDebug("SCCloudShelfService", "http-get totalTime: " + time + " nsec");
						return 1;
					}
					ErrorLogger.logDebug("SCCloudShelfService", "http-get totalTime: " + time + " nsec");
					return returnCode;
				}
				// No body could be opened for this page.
				ErrorLogger.logDebug("SCCloudShelfService", "error available one request: " + requestCount + " is is null");
				return 4;
			}
		} catch (IOException e){
		    // An IOException leaves the loop and ends at return 4 below.
		    ErrorLogger.logDebug("SCCloudShelfService", "error available one request: " + requestCount + " IOException");
			e.printStackTrace();
		}

		ErrorLogger.logDebug("SCCloudShelfService", "http-get totalTime: " + time + " nsec");

		// Reached after an IOException, which is reported as 4 in the same way as a failed
		// request.
		return 4;
    }

	/**
	 * キャンセル作品同期要求時に使用するメソッド.<br>
	 * JSONで同期を行う
	 * @param client HttpClient
	 * @param lastSyncStr 同期開始日時
	 * @param totalCount 再開時の取得開始オフセット
	 * @return 同期結果
	 */
	private int syncCanceledContents(HttpClient client, String lastSyncStr, int totalCount) {
		// Pages through canceled orders 400 at a time, like syncAvailableContents, reporting
		// phases 5 and 6 and storing phase 4 when done. A failed parse returns errorCode, and an
		// IOException ends with 0.
		contentOffset = 0;
		contentTotal = 0;
		contentsSynced = 0;
		// Only a positive resume offset is used; -1 and 0 start from the beginning.
		if (totalCount != -1) {
			if(0 < totalCount) {
				contentOffset = totalCount;
				contentsSynced = totalCount;
			}
		}
		int loop = 0;

		ProgressState result = null;
		InputStream bis = null;
		try {
			// Each pass makes one request and the returns below end the loop.
			while (contentTotal != -1) {
				ErrorLogger.logError("SCCloudShelfService", "getSyncDataCanceled キャンセルコンテンツの取得 contentsTotal=" + contentTotal);

				if (client != null) {
					// ログインしているユーザのIDを取得
					String userid = BsfwClient.readPrimaryText(context);
					String url = ORDER_DIFF_URL + "?userid=" + userid;
					url += "&last_sync=" + lastSyncStr;
					url += "&type=all";
					url += "&offset=" + contentOffset;
					url += "&limit=400";
					url += "&info_status=canceled";

					ErrorLogger.logDebug("SCCloudShelfService", "http-get syncDataCanceled start: "+loop);
					// The result of the login-aware GET decides below whether the body is read.
					result = client.sendGetWithLogin(url, true);
					ErrorLogger.logDebug("SCCloudShelfService", "http-get syncDataCanceled end: "+loop);

					// 進捗率を更新.
					int percent = buildProgressMessage(5,
							contentTotal, contentOffset, contentsSynced);
					// Phase 5 is reported before the page is parsed.
					reportProgress(percent);

					if (result != null) {
						if (result.status != 0) {
							ErrorLogger.logDebug(
									"SCCloudShelfService",
									"error canceled one request: " + result.subStatus
											+ ", " + result.progress);
						}
						// 取得結果より処理
						switch (result.status) {
						// 正常時
						case 0:
							bis = client.openBody();
							break;

						// 再ログイン要求時
						case 111:
							errorCode = 10001;
							Logger.appendToLogFile("SCCloudShelfService.java:getSyncDataCanceled:auth error");
							break;

						// サーバエラー要求時
						case 250:
							if (result.subStatus == HttpURLConnection.HTTP_UNAUTHORIZED ||
									result.subStatus == HttpURLConnection.HTTP_FORBIDDEN) {
								errorCode = 10001;
								Logger.appendToLogFile("SCCloudShelfService.java:getSyncDataCanceled:server error " + result.subStatus);
							} else {
								errorCode = result.progress;
							}
							break;

						// その他エラー時
						default:
							errorCode = result.progress;
							break;
						}
					}

					// No body opened: 4 ends the phase, and the runnable then skips the following
					// phases.
					if (bis == null) {
						// 注文済みコンテンツの更新は失敗
						return 4;
					}
					// The canceled type writes through writeDatabase only when the parse returns
					// 0.
					int ret = parseAndStore(bis, client.getContentLength(), CANCELED_SYNC_TYPE);
					if (ret != 0) {
						if (ret == 1) {
							return 1;
						}
						return errorCode;
					}
					// 次回取得位置の更新
					contentOffset += 400;
					// Both counters move together, so the saved offset always equals the items
					// consumed.
					contentsSynced += 400;
					saveLastSyncOffset(context, contentOffset);
					// 進捗率を更新.
					percent = buildProgressMessage(6,
							contentTotal, contentOffset, contentsSynced);
					reportProgress(percent);
					// With a header count of 300, one page brings contentsSynced to 400 and the
					// phase ends.
					if (contentsSynced >= contentTotal) {
						saveLastSyncOffset(context, -1);
						saveCanceledStatus(context, 4);
						return 0;
					}
				}
				loop++;
			}
		} catch (IOException e) {
			// An IOException ends the phase with the same 0 as success.
			e.printStackTrace();
		}

		// Reached after an IOException; 0 lets the later phases run.
		return 0;
	}

	/**
	 * CloudShelfテーブルのステータス4の件数.
	 * @return 件数
	 */
	private synchronized int countCloudShelfCanceled() {
        // Counts rows in status 4, the rows waiting for a thumbnail download; -1 means the query
        // failed.
        int count = 0;
        String getColumn[] = {CloudShelfColumns.COLUMN_ID};
        // Status is compared as quoted text, matching how the other selections write it.
        String selection = CloudShelfColumns.COLUMN_STATUS + "='4'";

        Cursor cur = null;
    	try {
    		cur = contentResolver.query(
                	Uri.withAppendedPath(ProviderContract.CONTENT_URI,
                			"cloudShelf"), getColumn, selection,
                			null, null);
    	} catch (Exception ex) {
    		ErrorLogger.logDebug("SCCloudShelfService", "Exception = "
    				+ ex.getMessage());
    		// -1 lets callers tell a failed count from an empty queue.
    		return -1;
    	}

        if (cur == null) {
        	// エラー
			ErrorLogger.logInfo("SCCloudShelfService", "cur == null");
			return -1;
        }
        count = cur.getCount();
        cur.close();

        return count;
	}

	/**
	 * 期限期限切れコンテンツ同期要求時に使用するメソッド.<br>
	 * JSONで同期を行う
	 * @param client HttpClient
	 * @param lastSyncStr 同期開始日時
	 * @param totalCount 再開時の取得開始オフセット
	 * @return 同期結果
	 */
	private int syncExpiredContents(HttpClient client, String lastSyncStr, int totalCount) {
		// Pages through expired orders 1000 at a time, reporting phases 3 and 4 and storing phase
		// 3 when done. For a count of 2500 the offsets are 0, 1000 and 2000, and after the third
		// page 3000 ≥ 2500 ends the phase.
		contentOffset = 0;
		contentTotal = 0;
		contentsSynced = 0;
		if (totalCount != -1) {
			if(0 < totalCount) {
				contentOffset = totalCount;
				contentsSynced = totalCount;
			}
		}
		int loop = 0;

		ProgressState result = null;
		InputStream bis = null;
		try {
			while (contentTotal != -1) {
				ErrorLogger.logError("SCCloudShelfService", "getSyncDataExpired 期限切れコンテンツの取得 contentsTotal=" + contentTotal);

				if (client != null) {
					// ログインしているユーザのIDを取得
					String userid = BsfwClient.readPrimaryText(context);
					String url = ORDER_DIFF_URL + "?userid=" + userid;
					url += "&last_sync=" + lastSyncStr;
					url += "&type=all";
					url += "&offset=" + contentOffset;
					// A larger page than the other phases; the offset below advances by the same
					// 1000.
					url += "&limit=1000";
					url += "&info_status=expired";

					ErrorLogger.logDebug("SCCloudShelfService", "http-get syncDataExpired start: "+loop);
					result = client.sendGetWithLogin(url, true);
					ErrorLogger.logDebug("SCCloudShelfService", "http-get syncDataExpired end: "+loop);

					// 進捗率を更新.
					int percent = buildProgressMessage(3,
							contentTotal, contentOffset, contentsSynced);
					// Phase 3 is reported before the page is parsed.
					reportProgress(percent);
					if (result != null) {
						if (result.status != 0) {
							ErrorLogger.logDebug(
									"SCCloudShelfService",
									"error expired one request: " + result.subStatus
											+ ", " + result.progress);
						}
						// 取得結果より処理
						switch (result.status) {
						// 正常時
						case 0:
							bis = client.openBody();
							break;

						// 再ログイン要求時
						case 111:
							errorCode = 10001;
							Logger.appendToLogFile("SCCloudShelfService.java:getSyncDataExpired:auth error");
							break;

						// サーバエラー要求時
						case 250:
							if (result.subStatus == HttpURLConnection.HTTP_UNAUTHORIZED ||
									result.subStatus == HttpURLConnection.HTTP_FORBIDDEN) {
								errorCode = 10001;
								Logger.appendToLogFile("SCCloudShelfService.java:getSyncDataExpired:server error " + result.subStatus);
							} else {
								errorCode = result.progress;
							}
							break;

						// その他エラー時
						default:
							errorCode = result.progress;
							break;
						}
					}

					if (bis == null) {
						// 注文済みコンテンツの更新は失敗
						return 4;
					}
					// The expired type writes through writeDatabase even after a parse result of
					// 1.
					int ret = parseAndStore(bis, client.getContentLength(), EXPIRED_SYNC_TYPE);
					if (ret != 0) {
						if (ret == 1) {
							return 1;
						}
						return errorCode;
					}
					// 次回取得位置の更新
					contentOffset += 1000;
					// Kept equal to contentOffset, which is what is saved.
					contentsSynced += 1000;
					saveLastSyncOffset(context, contentOffset);
					// 進捗率を更新.
					percent = buildProgressMessage(4,
							contentTotal, contentOffset, contentsSynced);
					reportProgress(percent);
					// The phase is done: the offset is cleared and phase 3 is stored as the resume
					// point.
					if (contentsSynced >= contentTotal) {
						saveLastSyncOffset(context, -1);
						saveCanceledStatus(context, 3);
						return 0;
					}
				}
				loop++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException, which is reported as 0.
		return 0;
	}

	/**
	 * downloadsテーブルのステータス4の件数.
	 * @return 件数
	 */
	private synchronized int countDownloadsCanceled() {
        // The same count as countCloudShelfCanceled, against the downloads table.
        int count = 0;
        String getColumn[] = {DownloadColumns.COLUMN_ID};
        // Status 4 compared as quoted text; -1 is returned on any failure.
        String selection = DownloadColumns.COLUMN_STATUS + "='4'";

        Cursor cur = null;
    	try {
    		cur = contentResolver.query(
                	Uri.withAppendedPath(ProviderContract.CONTENT_URI,
                			"downloads"), getColumn, selection,
                			null, null);
    	} catch (Exception ex) {
    		ErrorLogger.logDebug("SCCloudShelfService", "Exception = "
    				+ ex.getMessage());
    		return -1;
    	}

        if (cur == null) {
        	// エラー
			ErrorLogger.logInfo("SCCloudShelfService", "cur == null");
			return -1;
        }
        count = cur.getCount();
        cur.close();

        return count;
	}

	/**
	 * しおり本棚同期要求時に使用するメソッド(JSON).
	 * @param client HttpClient
	 * @param lastSyncStr 同期開始日時
	 * @return 同期結果
	 */
	private int syncUserData(HttpClient client, String lastSyncStr) {
		// Posts the local bookmark changes since lastSyncStr and applies the server's reply record
		// by record. It returns parseUserData's result, 4 when no body was opened, and 0 for an
		// IOException.
		ErrorLogger.logError("SCCloudShelfService", "getSyncUserData ユーザ付加情報の取得");

		ProgressState result = null;
		InputStream bis = null;
		try {
			if (client != null) {
				// The URL already holds a query string, so last_sync is appended with &.
				String url = USER_DATA_SYNC_URL;
				url += "&last_sync=" + lastSyncStr;
				// Builds the upload from bookmarks changed since lastSyncStr; any failure falls
				// back to an empty extBookData array.
				String mSendStr = buildUserDataJson(lastSyncStr);
				// The body stream is kept so that retryPost can send the same bytes; the length
				// passed is the byte count of those bytes.
				InputStream is = new ByteArrayInputStream(mSendStr.getBytes());

				ErrorLogger.logDebug("SCCloudShelfService", "http-get syncUserData start");
				// The content length is the byte count of the same UTF bytes the stream was built
				// from.
				result = client.sendPost(url, "text/javascript;charset=utf-8", is, mSendStr.getBytes().length);
				ErrorLogger.logDebug("SCCloudShelfService", "http-get syncUserData end");

				// 進捗率を更新.
				int percent = buildProgressMessage(8, 0, 0, 0);
				reportProgress(percent);

				// A null result leaves bis null, giving 4.
				if (result != null) {
					if (result.status != 0) {
						ErrorLogger.logDebug(
								"SCCloudShelfService",
								"error userdatasync one request: " + result.subStatus
										+ ", " + result.progress);
					}
					// 取得結果より処理
					switch (result.status) {
					// 正常時
					case 0:
						bis = client.openBody();
						break;

					// 再ログイン要求時
					case 111:
						errorCode = 10001;
						break;

					// サーバエラー要求時
					case 250:
						// Only this request retries: 403 fails at once with 10001, while 401 logs
						// in again and resends.
						switch (result.subStatus) {
							case HttpURLConnection.HTTP_FORBIDDEN:
								Logger.appendToLogFile("SCCloudShelfService.java:getSyncUserData:server error(403) ");
								errorCode = 10001;
								break;
							// A 401 first triggers a fresh login through LoginHandler.
							case HttpURLConnection.HTTP_UNAUTHORIZED:
								Logger.appendToLogFile("SCCloudShelfService.java:getSyncUserData:server error(401)");
								// 再ログインに成功した場合のみ再送する
								LoginHandler login = new LoginHandler(context);
								// When the login fails, result keeps the first 401 response, whose
								// status is 250, so the check below records 10001.
								if (login.login().status == 0) {
									result = client.sendPostChecked(url,
											"text/javascript;charset=utf-8", is, mSendStr.getBytes().length);
								}
								// A successful resend opens the body; any other outcome records
								// 10001.
								if (result.status == 0) {
									bis = client.openBody();
								} else {
									Logger.appendToLogFile("SCCloudShelfService.java:getSyncUserData:server error at retry (401)");
									errorCode = 10001;
								}
								break;
							default:
								errorCode = result.progress;
								break;
						}
						break;

					// その他エラー時
					default:
						errorCode = result.progress;
						break;
					}
				}
			}
			// A body is parsed record by record, committing the bookmark changes through
			// transactions.
			if (bis != null) {
				return parseUserData(bis);
			}
			// Every failure path leaves bis null and ends here.
			return 4;
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException is reported as 0, like success.
			return 0;
		}
	}

	/**
	 * しおり同期処理を実行するタスク.
	 */
	private class SyncBookMarkTask implements Runnable {

		/**
		 * 最終同期日時.
		 */
		private String lastSync;

		/**
		 * 処理種別.<br>
		 */
		private int type;
		/**
		 * Data Members.
		 */
		private String startDate;
		/**
		 * Resume offset passed in from syncBookMarkData.
		 */
		private int offset;

		/**
		 * コンストラクタ.
		 * @param type 処理種別
		 * @param startDate startDate
		 * @param lastSync lastSync
		 * @param offset offset
		 */
		public SyncBookMarkTask(int type, String startDate, String lastSync, int offset) {
			// type, startDate and offset are stored, but run uses only lastSync.
			this.type = type;
			this.startDate = startDate;
			this.offset = offset;
			this.lastSync = lastSync;
		}

		/**
		 * スレッドの実行.<br>
		 */
		public void run() {
			// ハンドル登録.
			Thread.currentThread().setUncaughtExceptionHandler(LOG);

			// リクエスト.
			try {
				// HTTPClient生成.
				HttpClient client = new HttpClient(context);
				// A fresh HttpClient per run; lastSync decides which local changes are uploaded.
				int result = syncUserData(client, lastSync);
				// 正常の場合は、最終しおり同期日時を保存
				if (result == 0) {
					// A successful sync stores the current time in GMT in the same 14-digit layout
					// as the other sync times.
					Date now = new Date();
					SimpleDateFormat formatter = new SimpleDateFormat(
							DATE_FORMAT_PATTERN);
					formatter.setTimeZone(ServerConfig.GMT_ZONE);
					String nowStr = formatter.format(now);
					saveBookmarkLastSync(context, nowStr);
					// true forces the all-shelf refresh and the file-info reload before the
					// completion broadcast.
					notifyContentsUpdated(true, false);
				} else {
					// A failure still broadcasts completion, with result false.
					notifyContentsUpdated(false, false);
				}
				// Frees the single-flight guard that syncBookMarkData set.
				cancelled = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

        /**
         * Fields kept beside the task's own state.
         */
        private int syncType;
        private String label;
        private String userData;
        private int count;
	}

	/**
	 * SCServiceを起動する.
	 */
	private void scheduleNextCheck() {
		// Starts SCService on itself before work is posted; resetSyncState stops it.
		service.startSCServiceSelf();
	}

	/**
	 * 本棚テーブルからサムネイル画像のURLを取得する.
	 *
	 * @param resolver ContentResolver
	 * @param filePath 検索するハンドルID
	 * @return サムネイル画像のURL
	 */
	public static String getThumbnailUrlFromCloudShelf(ContentResolver resolver, String filePath) {
		// Looks up the thumbnail URL of the single row whose handle id equals filePath, using a
		// selection argument rather than quoting. It returns null for a null path, a query failure
		// or any count other than one.
		if(null == filePath) {
			ErrorLogger.logInfo("SCCloudShelfService",
					"Error: getThumbnailUrlFromKJFCloudShelfTable: detail = 71027");
			return null;
		}

        int count = 0;

        // CloudShelfテーブル向けのURIのセット
        Uri cloudShelfUri = Uri.withAppendedPath(
                ProviderContract.CONTENT_URI,
               	"cloudShelf");

        // 取得カラム
        final String getColumn[] = {CloudShelfTable.COLUMN_THUMB_URL};
        // The ? placeholder takes filePath from selectionArgs, so the path needs no escaping.
        String selection = CloudShelfColumns.COLUMN_HANDLE_ID + "=?";
        String[] selectionArgs = {filePath};

        Cursor cur = null;
    	try {
    		cur = resolver.query(cloudShelfUri, getColumn, selection, selectionArgs, null);
    	} catch (Exception ex) {
    		ErrorLogger.logDebug("SCCloudShelfService", "Exception = "
    				+ ex.getMessage());
    		return null;
    	}

        if (cur == null) {
			ErrorLogger.logInfo("SCCloudShelfService", "cur == null");
        	return null;
        }

        count = cur.getCount();
        // Exactly one row is required; zero or several rows log 71005 and return null.
        if (count == 1) {
         	if (cur.moveToFirst()) {
     			// DBから該当URLを取得.
     			String str = cur.getString(cur.getColumnIndex(CloudShelfTable.COLUMN_THUMB_URL));
             	cur.close();

     			return str;
             } else {
            	 cur.close();
 				ErrorLogger.logVerbose("SCCloudShelfService", "getThumbnailUrlFromKJFCloudShelfTable: Cursor is empty.");
 				return null;
             }
        }

        ErrorLogger.logVerbose("SCCloudShelfService",
        		"getThumbnailUrlFromKJFCloudShelfTable: detail = 71005");
        cur.close();

        return null;
	}

	/**
	 * SCServiceを停止する.
	 */
	private void resetSyncState() {
		// Stops SCService, the counterpart of scheduleNextCheck.
		service.stopSCServiceSelf();
	}

	/**
	 * 同期関連のステータスバーの削除.
	 */
	private void cancelSyncNotifications() {
		// Removes both the sync notification and the version-up download notification.
		service.cancelSyncNotification();
		service.cancelDownloadingVersionUpNotification();
	}

	/**
	 * しおり本棚同期要求JSON組み立て.
	 * @param lastSyncStr 同期開始日時
	 * @return 組み立て済みJSON文字列
	 */
	private String buildUserDataJson(String lastSyncStr) {
		// Fallback body: an empty extBookData array.
		String sendString = "{\"extBookData\":[]}";

		try {
			// The stored 14-digit time is converted to the slash layout before it goes to
			// BookmarkUploader.
			String timeStr = convertTimeDisplay(lastSyncStr, DATE_FORMAT_PATTERN);
			BookmarkUploader up = new BookmarkUploader(context);
			JSONObject jsObj = up.buildCreateRequest(timeStr);
			// An empty or missing request object sends the fallback body.
			if (jsObj == null || jsObj.length() <= 0) {
				return "{\"extBookData\":[]}";
			}
			sendString = jsObj.toString();
		} catch(Exception e) {
			ErrorLogger.logInfo("SCCloudShelfService",
				"Send JSON Exception : " + e);
		} catch (OutOfMemoryError outError) {
			// An OutOfMemoryError while serializing also sends the fallback body.
			ErrorLogger.logInfo("SCCloudShelfService",
				"Send JSON OutofMemoty Error : " + outError);
		}
		return sendString;
	}

	/**
	 * ダウンロード成功を通知する.
	 * @param status 同期ステータス
	 */
	private void broadcastDownloadSuccess(int status) {
		// Broadcasts the success download notification; the status argument does not change what
		// is sent.
		service.broadcastSuccessDownloadNotification();
	}

	/**
	 * サーバの日時文字列を表示用の書式に変換する.
	 * @param inDate 変換前の日時文字列
	 * @return 変換後の日時文字列
	 */
	public static String changeTimeDisplay(String inDate) {
		// Converts a server ISO time to the slash layout, both in GMT; a null, empty or
		// unparseable input gives null. It sets the time zone on the shared ServerConfig
		// formatters each call.
		DateFormat inFormat = ServerConfig.ISO_DATE_TIME_FORMAT;
		TimeZone zone = ServerConfig.GMT_ZONE;
		inFormat.setTimeZone(zone);
		DateFormat outFormat = ServerConfig.SLASH_DATE_TIME_FORMAT;
		outFormat.setTimeZone(zone);
		// An empty string is treated like null.
		if (inDate != null && !"".equals(inDate)) {
			ParsePosition pos = new ParsePosition(0);
			inFormat.setTimeZone(zone);
			Date date = inFormat.parse(inDate, pos);
			if (date == null) {
				ErrorLogger.logInfo("SCCloudShelfService",
						"changeTimeDisplay: Date format is wrong. inDate = " + inDate);
				return null;
			}
			outFormat.setTimeZone(zone);
			return outFormat.format(date);
		}
		ErrorLogger.logError("SCCloudShelfService", "changeTimeDisplay: Date info is null.");
		return null;
	}

	/**
	 * エラー発生時の処理.
	 *
	 * @param req ダウンロード要求
	 * @param result 結果
	 */
	private void handleError(DownloadRequest req, ProgressState result) {
		// Routes a failed request. Cancellation state first overrides the result; then the action
		// and the result status decide which rows change and what is broadcast. detail tracks
		// result.progress through the overrides.
		int detail = result.progress;

		// キャンセルAllやキャンセル処理か否かをチェック
		if (statusMonitor.isSyncing()
				&& (statusMonitor.getStatus() == req.type)) {
			// A per-item cancel aimed at this request's type turns any failure into 280 with
			// 81001, so the switch below marks the row canceled and clears the syncing flag.
			ErrorLogger.logInfo("SCCloudShelfService", "Cancel flag is ON result="
					+ result.status + " detail=" + result.progress);

			detail = 81001;
			result.status = 280;
			result.progress = detail;
		} else if (statusMonitor.isCancelAll()) {
			// 機内モード ONの場合
			if (statusMonitor.isAirplaneMode()) {
				// Cancel-all in airplane mode is reported as a network error (130, 30001); without
				// airplane mode it becomes 180 with 81001, which marks rows canceled.
				detail = 30001;
				ErrorLogger.logInfo(
						"SCCloudShelfService",
						"getAirPlaneMode: ON: result=" + result.status
								+ " detail=" + result.progress);

				result.status = 130;
				result.progress = detail;
			} else {
				ErrorLogger.logInfo("SCCloudShelfService",
						"CancelAll flag is ON result=" + result.status
								+ " detail=" + result.progress);

				detail = 81001;
				result.status = 180;
				result.progress = detail;
			}

		}

		// 処理されるactionの種類をチェック
		if (!isDeleteAction(req.action)) {
			// Requests other than action 7 have no download row to update: serious statuses only
			// clear the message and recommend rows, and any other status deletes this request's
			// own row.
			ErrorLogger.logInfo("SCCloudShelfService",
					"handleError(): false == checkAction(req.action): action = "
							+ req.action);

			// 特定のエラーの場合は同期処理を終了し、それ以外は本棚レコードを削除する.
			if (result.status == 110 ||
				result.status == 170 ||
				result.status == 130 ||
				result.status == 120 ||
				result.status == 180 ||
				result.status == 111) {
				// Statuses 110, 111, 120, 130, 170 and 180 keep the request's row.
				deleteMessageAndRecommend();
			} else {
				// deleteCloudShelfRecord needs exactly one row with the request's cloudShelfId.
				deleteCloudShelfRecord(req);
			}
			return;
		}

		//
		// 以下DownloadsテーブルのStatusに紐づく処理
		//
		// キャンセル中でない場合はネットワーク接続を確認する
		if ((!statusMonitor.isSyncing() || (statusMonitor.getStatus() != req.type))
				&& !statusMonitor.isCancelAll()) {
			// When no cancel is in progress, a missing or disconnected network overrides the
			// result: the row and every waiting row become status 2 with 31001.
			if ((activeNetworkInfo == null)
					|| (!activeNetworkInfo.isConnected())) {
				// ネットワーク接続不可の場合.
				ErrorLogger.logInfo("SCCloudShelfService", "network unavailable.");
				// ステータスをエラーへ更新.
				req.setStatusAndDetail(2, 31001);
				// updateDb rewrites all mapped columns of this row; a failure is only logged.
				boolean res = updateDb(req);
				if (!res) {
					ErrorLogger.logInfo("SCCloudShelfService",
							"handleError: Failed updateDB.");
				}
				// ステータス変更の通知.
				service.broadcastReceivedError(31001);
				// The per-row broadcast goes out before the waiting rows are updated and before
				// the all-rows broadcast.
				service.broadcastStatusChanged(req.type, req.id);
				// Every row still waiting takes the same error, so the queue stops together.
				updateAllWaitingToInput(req.status, req.errorDetail);
				deleteMessageAndRecommend();
				service.broadcastCloudShelfAllStatusChanged(req.status);
				return;
			}
		}

		// 結果の種類に応じて割り当て処理を変更
		ErrorLogger.logInfo("SCCloudShelfService", "Result = " + result.status
				+ "ErrorCode= " + result.progress);
		// From here the result status picks the reaction; only statuses 110 to 150, 111, 180 and
		// the default touch the other waiting rows.
		switch (result.status) {
		// Status 2 plus the detail for this row and all waiting rows, with an error broadcast
		// carrying the detail.
		case 110:
		case 120:
		case 130:
		case 150:
			// The row takes status 2 with the failing detail.
			req.setStatusAndDetail(2, result.progress);
			boolean res = updateDb(req);
			if (!res) {
				ErrorLogger.logVerbose("SCCloudShelfService",
						"handleError: Failed updateDB.");
			}
			// ステータス変更の通知.
			service.broadcastReceivedError(result.progress);
			service.broadcastCloudShelfStatusChanged(req.type, req.id);
			// Waiting rows take this row's status and detail as stored on the request.
			updateAllWaitingToInput(req.status, req.errorDetail);
			deleteMessageAndRecommend();
			// ダウンロードアクティビティなどの表示更新.
			service.broadcastCloudShelfAllStatusChanged(req.status);
			break;

		// Login required: the error URL plus the sub-status is broadcast for the login screen, and
		// the queue is failed like the cases above.
		case 111:
			// DBのStatusを取得エラーに更新.
			req.setStatusAndDetail(2, result.progress);
			// The URL is the configured error URL with the sub-status appended, for example a 401
			// sub-status adds "401".
			String url;
			ServerConfig config = new ServerConfig(context);
			// ServerConfig supplies the error URL base.
			url = config.getErrorUrl() + result.subStatus;
			service.broadcastLaunchLoginUrl(url);
			boolean res2 = updateDb(req);
			if (!res2) {
				ErrorLogger.logVerbose("SCCloudShelfService",
						"handleError: Failed updateDB.");
			}
			updateAllWaitingToInput(req.status, req.errorDetail);
			deleteMessageAndRecommend();
			// ダウンロードアクティビティなどの表示更新.
			service.broadcastCloudShelfAllStatusChanged(req.status);
			break;

		// Status 180 (canceled by cancel-all) marks this row and every waiting row canceled (3).
		case 180:
			// Status 3 is the canceled state that restart later accepts.
			req.setStatusAndDetail(3, result.progress);
			boolean res3 = updateDb(req);
			if (!res3) {
				ErrorLogger.logVerbose("SCCloudShelfService",
						"handleError: Failed updateDB.");
			}
			updateAllWaitingToInput(req.status, req.errorDetail);
			deleteMessageAndRecommend();
			// ダウンロードアクティビティなどの表示更新.
			service.broadcastCloudShelfAllStatusChanged(3);
			break;

		// Per-item failures (220 to 270) change only this row; no other waiting row is touched.
		case 220:
		case 230:
		case 240:
		case 250:
		case 260:
		case 270:
			// DBのStatusを更新.
			if (result.progress == 61001) {
				// Detail 61001 stores status 1 instead of the error status 2.
				req.setStatusAndDetail(1,
						result.progress);
			} else {
				req.setStatusAndDetail(2, result.progress);
			}
			// A failed update skips the status broadcast.
			boolean res4 = updateDb(req);
			if (!res4) {
				ErrorLogger.logVerbose("SCCloudShelfService",
						"handleError: Failed updateDB.");
				return;
			}
			// ステータス変更の通知.
			service.broadcastCloudShelfStatusChanged(req.type, req.id);
			break;

		// Status 280 (per-item cancel) marks only this row canceled and clears the cancel flag, so
		// the next request is not seen as canceled.
		case 280:
			// DBのStatusを更新
			req.setStatusAndDetail(3, result.progress);
			// The row takes status 3 with detail 81001 from the override above.
			boolean res5 = updateDb(req);
			if (!res5) {
				ErrorLogger.logVerbose("SCCloudShelfService",
						"handleError: Failed updateDB.");
			}
			// ステータス変更の通知.
			service.broadcastCloudShelfStatusChanged(req.type,
					3);
			// フラグを元に戻す
			if (statusMonitor.isSyncing()) {
				// Cleared only when still set, ending the per-item cancel.
				statusMonitor.setSyncing(false);
			}
			break;

		// 未対応のエラーの場合
		default:
			// Unknown statuses fail this row and all waiting rows with status 2, without a status
			// broadcast.
			ErrorLogger.logVerbose("SCCloudShelfService", "Unknown error code code="
					+ result.status + " errCode=" + result.progress);

			// The unknown status's detail is kept on the row.
			req.setStatusAndDetail(2, result.progress);
			ErrorLogger.logVerbose("SCCloudShelfService", "Not Support Error[SCRequest]");

			/* Status,detailをデータベースに設定 */
			boolean res6 = updateDb(req);
			if (!res6) {
				ErrorLogger.logVerbose("SCCloudShelfService", "handleError: Failed updateDB.");
			}
			updateAllWaitingToInput(req.status, req.errorDetail);
			deleteMessageAndRecommend();
			break;
		}
	}

	/**
	 * しおり本棚同期要求時に使用するメソッド.
	 *
	 *
	 * @param type 同期種別
	 * @param startDate 同期開始日時
	 * @param lastSync 最終しおり同期開始日時
	 * @param offset 最終同期オフセット
	 */
	private void syncBookMarkData(int type, String startDate, String lastSync,
			int offset) {
		// 同期処理中の場合は何もしない
		if (cancelled) {
			// A sync already marked busy makes this call do nothing.
			return;
		}

		// 同期中の制御.
		cancelled = true;

		// The service is started and the task posted to handler2; a failed post stops the service
		// again.
		ErrorLogger.logError("SCCloudShelfService",
				"指定された日時以降のユーザ付加情報の同期 syncBookMarkData");

		// SCServiceを起動する.
		scheduleNextCheck();

		// 同期タスクを生成する.
		SyncBookMarkTask task = new SyncBookMarkTask(type, startDate, lastSync, offset);
		// 同期タスクの開始.
		if (!handler2.post(task)) {
			// NG.
			resetSyncState();
		}
	}

    /**
     * Returned by parseDownloadEntry for an entry that was skipped.
     */
    private static final int ACTION_REMOVE = 1;

    /**
     * Retry limits kept beside the other class constants.
     */
    private static int MAX_DOWNLOAD_RETRY_COUNT = 5;

    private static int MAX_CONNECT_RETRY_COUNT = 5;

    /**
     * The same ISO-to-slash conversion as changeTimeDisplay; parseDownloadEntry uses it for
     * order_date and not_after.
     */
    public static String changeTimeDisplay2(String inDate) {

        // Both shared formatters are set to GMT before use.
        DateFormat dfIso = ServerConfig.ISO_DATE_TIME_FORMAT;
        dfIso.setTimeZone(ServerConfig.GMT_ZONE);
        DateFormat dfSlash = ServerConfig.SLASH_DATE_TIME_FORMAT;
        dfSlash.setTimeZone(ServerConfig.GMT_ZONE);

        // Date情報がnullまたは、空文字の場合は処理終了
        if ((inDate == null) || ("".equals(inDate))) {
            ErrorLogger.logError("SCCloudShelfService", "changeTimeDisplay: Date info is null.");
            return null;
        }
        // A fresh ParsePosition starts each parse at index 0.
        ParsePosition pp = new ParsePosition(0);
        dfIso.setTimeZone(ServerConfig.GMT_ZONE);
        Date d = dfIso.parse(inDate, pp);
        if (d == null) {
            ErrorLogger.logInfo("SCCloudShelfService", "changeTimeDisplay: Date format is wrong. inDate = " + inDate);
            return null;
        }
        // 日付情報を、SLASH_DATE_TIME_FORMAT に書式変換して取得
        dfSlash.setTimeZone(ServerConfig.GMT_ZONE);
        return dfSlash.format(d);
    }

    /**
     * Resets a failed request's files and then reports the failure.
     */
    private void resetFilename(DownloadRequest request, ProgressState state){
        // The flags are masked to bit value 2 before the thumbnail and name reset.
        int flags = request.flags;
        request.flags = getMaskedFlags(flags);

        // the thumbnail is deleted with the flags as they were before masking
        deleteThumbnail(request.cloudShelfId, flags, request.thumbnailType, state);

        // Clears the stored file and cover names for the row whose CONTENTS_ID equals
        // cloudShelfId.
        boolean result = resetFilenameDb(request.cloudShelfId, request.fileName);
        if(!result){
            ErrorLogger.logInfo("SCCloudShelfService", "Error: resetFilenameDB");
        }

        // handleError decides the status and broadcasts from state.
        handleError(request, state);
    }

    /**
     *  日付フォーマット文字列の変換処理
     *
     * @param fromDate
     *         String 変換元の日付文字列
     * @param currentDummyDate
     *         String
     */
    public static String convertTimeDisplay(String fromDate, String currentDummyDate) {
        // 日付文字列nullエラーの場合は、処理終了
        if ((fromDate == null) || ("".equals(fromDate))) {
            // A null or empty input gives null.
            ErrorLogger.logError("SCCloudShelfService", "changeTimeDisplay: Date info is null.");
            return null;
        }
        // Parses fromDate with ServerConfig.COMPACT_DATE_FORMAT in GMT and formats it with
        // SLASH_DATE_TIME_FORMAT in GMT; the second argument is not read.
        ParsePosition pp = new ParsePosition(0);
        // The shared formatter is reconfigured on each call.
        DateFormat intToDateFormat = ServerConfig.COMPACT_DATE_FORMAT;
        // GMTとしてパース
        intToDateFormat.setTimeZone(ServerConfig.GMT_ZONE);
        // buildUserDataJson passes the stored 14-digit sync times here.
        Date d = intToDateFormat.parse(fromDate, pp);
        DateFormat dfSlash = ServerConfig.SLASH_DATE_TIME_FORMAT;

        // GMTとして変換
        dfSlash.setTimeZone(ServerConfig.GMT_ZONE);
        // A parse failure leaves d null when it is formatted.
        return dfSlash.format(d);
    }
    /**
     * The previous client is closed first, so only one author client is held at a time.
     */
    private void openAuthorClient() {
        // The client is acquired for the author path under ContentProviderUtils.MW_URI.
        closeAuthorClient();
        Uri uri = Uri.withAppendedPath(
                ContentProviderUtils.MW_URI,
                "author"
        );
        this.authorClient = context.getContentResolver()
                .acquireContentProviderClient(uri);
    }

    /**
     * True only for action 7, the action every row inserted by addDownloadListWithFuncFlag
     * carries.
     */
    private boolean isDeleteAction(int action) {
        return action == 7;
    }
    /**
     * Closes any previous cloud-shelf client before acquiring a new one for the cloud-shelf URI.
     */
    private void openCloudShelfClient() {
        closeFClient();
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
        this.cloudShelfClient = context.getContentResolver().acquireContentProviderClient(uri);
    }

    /**
     * Starts a cloud-shelf sync on handler2 unless one is running. startSyncWithDefaults passes
     * the stored last sync, bookmark time and working time as the three strings, then the stored
     * mode and offset; isSynced and cancelable become the runnable's broadcast and skipDownload.
     */
    private void syncCloudShelfContent(int action, String contentsID, String contentQuriedType, String contentCode, String platformType, int licenseType, int finishTime, int startTime,
                           boolean isSynced, boolean isRetried, boolean cancelable){
        // The same cancelled flag guards bookmark syncs, so only one of the two can run at a time.
        if(cancelled)
        {
            return;
        }
        // Set before posting; the runnable clears it when it ends.
        cancelled = true;
        ErrorLogger.logError("SCCloudShelfService", "指定された日時以降のネット書庫の差分と同期を行う syncCloudShelfContent");
        // The server-error toast is shown only when isSynced is false and isRetried is true.
        if(!isSynced && isRetried) {
            showServerErrorToast();
        }
        // The service is started before posting so it keeps running during the sync.
        scheduleNextCheck();
        // Arguments map in order: action to syncType, contentsID to label, contentQuriedType to
        // targetIds, contentCode to userData, platformType to contentIds, then mode, offset,
        // count, broadcast and skipDownload.
        final CloudShelfDownloadRunnable task = new CloudShelfDownloadRunnable(action, contentsID,  contentQuriedType,  contentCode,  platformType,  licenseType,  finishTime,  startTime,  isSynced, cancelable);

        // A failed post stops the service, frees the guard and reports the sync as failed or
        // finished.
        if(!handler2.post(task)){
            resetSyncState();
            cancelled = false;
            if(isSynced){
                notifyContentsUpdated(false, isSynced);
            } else{
                finishSync();
            }
        }
    }

    /**
     * Checks whether a content id can be used for an action-7 request. Zero or one matching
     * contents row passes; an empty id, a query failure, a null cursor or several rows fail.
     * SQLiteFullException is rethrown so the caller can report a full database.
     */
    private boolean checkContentId(int action, String contentsId, String receivedPrice) throws SQLiteFullException{
        // Other actions are not checked.
        if (action != 7) {
            return true;
        }
        // contentsIDが空かのチェック
        if (SyncUtils.isEmpty(contentsId)) {
            // An empty id fails before any query.
            ErrorLogger.logVerbose("SCCloudShelfService", "KJFContentsTable.CONTENTS_ID : invalid data");
            return false;
        }
        // 同期先Contentsテーブルから、contentsID，ステータス取得
        Uri uri_D = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "contents");
        // Id and status are read from the contents table of the MW provider.
        String[] proj_D = new String[]{ContentsColumns.CONTENTS_ID_COLUMN,
                ContentsColumns.CONTENTS_STATUS_COLUMN};
        // contentsIDをWhere句(選択句)に設定してContentsテーブル検索
        String where_D = ContentsColumns.CONTENTS_ID_COLUMN + "=" + "'" + SyncUtils.escapeQuotes(contentsId) + "'";
        // The id is escaped with SyncUtils.escapeQuotes before it is quoted into the selection.
        Cursor cur;
        try {
            cur = contentResolver.query(uri_D, proj_D, where_D, null, null);
        }
        catch (SQLiteFullException e) {
            // Rethrown rather than reported as false, so applyDownloadResult can map it to 120
            // with 21002.
            ErrorLogger.logInfo("SCCloudShelfService", "SQLiteFullException: " + e.getMessage());
            throw e;
        }
        catch(Exception e)
        {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception: " + e.getMessage());
            return false;
        }

        if (cur == null){
            ErrorLogger.logVerbose("SCCloudShelfService", "cur == null.");
            return false;
        }


        // Contentsテーブルから検索したcountを取得
        int count_D = cur.getCount();

        // No contents row yet: the id is free to use.
        if (count_D == 0)
        {
            cur.close();
            return true;
        }
        else if (count_D == 1)
        {
            // One existing row is accepted for action 7, the only action that reaches this point.
            if (action == 7) {

                cur.close();
                return true;
            }


            ErrorLogger.logVerbose("SCCloudShelfService", "checkContentID : NOT SUPPORT ACTION : Same contentsID exist. contentsID = "
                    + contentsId);
            cur.close();
            return false;
        }
        else
        {
            // Several rows with one id fail the check.
            ErrorLogger.logVerbose("SCCloudShelfService", "count != 1, count != 0");
            cur.close();
            return false;
        }
    }

    /**
     * Closes any previous contents client before acquiring one for the contents path.
     */
    private void openContentsClient() {
        closeContentsClient();
        Uri uri = Uri.withAppendedPath(
                ContentProviderUtils.MW_URI,
                "contents"
        );
        this.contentsClient = context.getContentResolver()
                .acquireContentProviderClient(uri);
    }

    /**
     * Points the contents row's cover path at the external covers folder, as that folder's path
     * plus "/SND/0001/covers/" and packageId + ".jpg". Only an existing single row is updated. It
     * returns 0, or the status part (120, 220 or 270) of a failure.
     */
    private int updateCoverPath(String packageId) {

                // The row is matched on the contents id column, with packageId escaped.
                Uri uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "contents");


                String[] proj = {
                        ContentsColumns.CONTENTS_ID_COLUMN
                };

                String where = ContentsColumns.CONTENTS_ID_COLUMN + "=" + "'" + SyncUtils.escapeQuotes(packageId) + "'";


                Cursor cur_dl = null;


                try {
                    // A full database also raises the error notification before returning 120.
                    cur_dl = contentResolver.query(uri, proj, where, null, null);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e);
                    notifyError(0);
                    return new ProgressState(120, 21002).status;
                }catch(Exception e) {
                    ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e);
                    return new ProgressState(270, 71037).status;
                }


                if (cur_dl == null) {
                    ErrorLogger.logError("SCCloudShelfService", "cur == null.");
                    return new ProgressState(220, 21009).status;
                }

                // Contentsテーブルから検索したcountを取得
                int count_dl = cur_dl.getCount();
                // The count is all that is needed, so the cursor is closed at once.
                cur_dl.close();

            // Built before the count check and used only when exactly one row exists.
            ContentValues cvDb = new ContentValues();
            {
                // The external storage root comes from ExternalStorage, not from a fixed path.
                File externalStorageDir = ExternalStorage.getExternalStorageDirectory();
                SyncUtils.putQuoted(cvDb, ContentsColumns.COVER_PATH_COLUMN, externalStorageDir.getPath()+"/SND/0001/covers/"+packageId+".jpg");
            }

                // Zero or several rows leave the table unchanged and still return 0.
                if (count_dl == 1) {

                    try {
                        contentResolver.update(uri, cvDb, where, null);
                    } catch (SQLiteFullException e) {
                        ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e);
                        notifyError(0);
                        return new ProgressState(120, 21002).status;
                    }catch(Exception e) {
                        ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e);
                        return new ProgressState(270, 71037).status;
                    }
                }
        // 0 means either updated or nothing to update.
        return 0;
    }



    /**
     * Inserts the cloud-shelf row, or updates the existing one when the insert throws. An update
     * is refused for a row in status 0 (being worked on). A changed checksum clears the row's
     * temporary files, and an unchanged one keeps the stored content and thumbnail paths.
     */
    private boolean insertOrUpdateCloudShelf(String packageId, String checkSumServer, ContentValues cv){

        // An empty package id is rejected before any write.
        if (SyncUtils.isEmpty(packageId)) {
            ErrorLogger.logVerbose("SCCloudShelfService", "KJFContentsTable.CONTENTS_ID : invalid data");
            return false;
        }

        Uri uri = Uri.withAppendedPath(
                ProviderContract.CONTENT_URI,
                "cloudShelf"
        );

        // The held client is used when present, so writes during a batch reuse one connection.
        try {
            // insert and update below use the same client-or-resolver choice.
            if(null != cloudShelfClient){
                cloudShelfClient.insert(uri, cv);
            }else{
                contentResolver.insert(uri, cv);
            }
            return true;
        } catch(Exception e) {
            // Any insert exception, such as a conflicting row, falls through to the update path.
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
        }

        // insert failed: update the existing row instead
        String[] proj_dl = new String[]{
                CloudShelfColumns.CONTENTS_ID_COLUMN,
                CloudShelfColumns.DOWNLOAD_PATH_COLUMN,
                CloudShelfColumns.STATUS_COLUMN,
                CloudShelfColumns.ROW_ID_COLUMN,
                CloudShelfColumns.CHECKSUM_COLUMN
        };

        // packageId(パッケージID)をWhere句(選択句)に設定してcloudShelfテーブル検索
        String where_dl = CloudShelfColumns.CONTENTS_ID_COLUMN
                + "=" + "'" + SyncUtils.escapeQuotes(packageId) + "'";

        // The existing row is read for its status, id and checksum.
        Cursor cur_dl = null;

        try
        {
            if(null != cloudShelfClient){
                cur_dl = cloudShelfClient.query(uri, proj_dl, where_dl, null, null);
            }else{
                cur_dl = contentResolver.query(uri, proj_dl, where_dl, null, null);
            }
        }catch(Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            return false;
        }
        if (cur_dl == null) {
            ErrorLogger.logInfo("SCCloudShelfService", "cur_dl == null");
            return false;
        }


        // cloudShelfテーブルから検索したcountを取得
        int count_dl = cur_dl.getCount();

        // Exactly one row is required for the update path.
        if (count_dl == 1) {
            // ステータス，ID，チェックサムを取得
            cur_dl.moveToFirst();
            int idxStatus = cur_dl.getColumnIndex(CloudShelfColumns.STATUS_COLUMN);
            int status = cur_dl.getInt(idxStatus);
            int idxId = cur_dl.getColumnIndex(CloudShelfColumns.ROW_ID_COLUMN);
            int id = cur_dl.getInt(idxId);
            int idxChecksum = cur_dl.getColumnIndex(CloudShelfColumns.CHECKSUM_COLUMN);
            String checksumFromDB = cur_dl.getString(idxChecksum);
            cur_dl.close();
            // A row being downloaded (status 0) is left untouched and the call reports false.
            if(status == 0){ // if is writing, don't update CS
                ErrorLogger.logInfo("SCCloudShelfService", "status == SCRequest.STATUS_WORKING");
                return false;
            } else if (!isChecksumUnchanged(cv, checksumFromDB)) {

                // A changed checksum deletes the row's temporary files, passing the row id and
                // action 7, so the content is fetched again.
                CloudShelfDownloader.deleteTmpFiles(context.getContentResolver(), id, 7, true, true, true);
            } else {
                // An unchanged checksum drops the path columns from cv, so the update keeps the
                // paths already stored.
                cv.remove(CloudShelfColumns.CONTENT_PATH_COLUMN);
                cv.remove(CloudShelfColumns.THUMBNAIL_PATH_COLUMN);
            }



        } else {
            // Zero or several rows after a failed insert give false.
            cur_dl.close();
            ErrorLogger.logVerbose("SCCloudShelfService", "count_dl != 1");
            return false;
        }


        // cloudShelfテーブルを更新(UPDATE)
        where_dl = CloudShelfColumns.CONTENTS_ID_COLUMN + "=" + "'" + SyncUtils.escapeQuotes(packageId) + "'";
        // The update is again matched on the escaped package id.
        try {
            if(null != cloudShelfClient){
                cloudShelfClient.update(uri, cv, where_dl, null);
            }else{
                contentResolver.update(uri, cv, where_dl, null);
            }
        } catch(Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            return false;
        }

        return true;

    }



    /**
     * Acquires the three clients that writeContentsToDb needs; releaseClients closes them.
     */
    private void openAllClients(){
        openCloudShelfClient();
        openContentsClient();
        openSubscriptClient();
    }

    /**
     * Rewrites all mapped columns of the row with request.cloudShelfId; -1 is rejected and exactly
     * one changed row is required.
     */
    private boolean updateDb(DownloadRequest request){
        // -1 marks a request with no row.
        if(request.cloudShelfId == -1){
            ErrorLogger.logVerbose("SCCloudShelfService", "Error: updateDB: parameter is wrong.");
            return false;
        }

        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
        ContentValues contentValues = toContentValues(request);
        // The id is an int, quoted into the selection as digits.
        String where = CloudShelfColumns.ROW_ID_COLUMN + "=" + "'" + request.cloudShelfId + "'";

        int result;
        try{
            result = contentResolver.update(uri, contentValues, where, null);
        }catch(Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            return false;
        }

        // Zero or several updated rows both count as failure.
        if(result != 1){
            ErrorLogger.logVerbose("SCCloudShelfService", "updateDB: DB update: result= " + result);
            return false;
        }

        return true;
    }

    /**
     * True when any bit of flagToCheck is set in flags: flags 6 with 2 gives true, with 1 gives
     * false.
     */
    private boolean hasFlag(int flags, int flagToCheck){
        int flagResult = flags & flagToCheck;
        return flagResult  > 0;
    }
    /**
     * Acquires the client for the series path under ContentProviderUtils.MW_URI.
     */
    private void openSeriesClient() {
        closeFClient();
        Uri uri = Uri.withAppendedPath(
                ContentProviderUtils.MW_URI,
                "series"
        );
        this.seriesClient = context.getContentResolver()
                .acquireContentProviderClient(uri);
    }


    /**
     * 取得状態・サブ状態を更新
     * @param status
     *            int 取得状態
     * @param sub_status
     *            int サブ状態
     */
    private boolean updateAllWaitingToInput(int status, int sub_status){
        // Sets every waiting (status 4) row to the given status and sub-status at once; zero
        // matching rows still counts as success.
        ErrorLogger.logVerbose("SCCloudShelfService", "updateDBAllFromWaitingToInputStatus!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Uri uri = Uri.withAppendedPath(
                ProviderContract.CONTENT_URI,
                "cloudShelf"
        );
        ContentValues cv = new ContentValues();
        SyncUtils.putIntValue(cv, CloudShelfColumns.STATUS_COLUMN, status);
        SyncUtils.putIntValue(cv, CloudShelfColumns.SUB_STATUS_COLUMN, sub_status);

        // Only rows still waiting are affected; working and finished rows keep their state.
        String where = CloudShelfColumns.STATUS_COLUMN + "='4'";
        int count = 0;
        try {
            count = contentResolver.update(uri, cv, where, null);
        }catch(Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            return false;
        }
        // A negative count is the only failed result besides an exception.
        if(count < 0)
        {
            ErrorLogger.logVerbose("SCCloudShelfService", "updateDBAllFromWaitingToInputStatus: DB update: count < 0");
            return false;
        }
        ErrorLogger.logInfo("SCCloudShelfService", "updateDBAllFromWaitingToInputStatus: update count = "+ count);

        return true;

    }

    /**
     * True while the stored last sync is still the epoch default, which covers both never synced
     * and a reset.
     */
    public static boolean isLastSyncUnset(Context context){
        return getLastSync(context, EPOCH_TIMESTAMP).equals(EPOCH_TIMESTAMP);
    }

    /**
     * Closes the previous subscript client before acquiring a new one.
     */
    private void openSubscriptClient() {
        closeOrderDiffClient();
        Uri uri = Uri.withAppendedPath(
                ContentProviderUtils.MW_URI,
                "subscript"
        );
        this.subscriptClient = context.getContentResolver()
                .acquireContentProviderClient(uri);
    }

    /**
     * Sets status and sub-status of one row by row id. Any non-negative count succeeds, including
     * zero rows.
     */
    private boolean updateStatus(int cloudShelfId, int status, int subStatus){
        Uri uri = Uri.withAppendedPath(
                ProviderContract.CONTENT_URI,
                "cloudShelf"
        );
        ContentValues contentValues = new ContentValues();
        SyncUtils.putIntValue(contentValues, CloudShelfColumns.STATUS_COLUMN, status);
        SyncUtils.putIntValue(contentValues, CloudShelfColumns.SUB_STATUS_COLUMN, subStatus);

        // The row id is an int, quoted as digits.
        String where = CloudShelfColumns.ROW_ID_COLUMN + "='" + cloudShelfId + "'";

        int result;
        try{
            result = contentResolver.update(uri, contentValues, where, null);
        }catch(Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            return false;
        }
        // Zero updated rows is not treated as a failure here.
        if(result < 0)
        {
            ErrorLogger.logVerbose("SCCloudShelfService", "updateDBForStatus: DB update: count < 0");
            return false;
        }
        return true;
    }

    /**
     * Reads the restoration_flag_302 setting from the config table. It returns 0 when the value is
     * 2 or 3, 2 for any other value or a missing row, and 71041 when the query or the number parse
     * fails.
     */
    public static int getRestorationFlag(Context context){
        Uri uriDb = Uri.withAppendedPath(
                ContentProviderUtils.MW_URI,
                "config"
        );

        String[] proj = new String[] {
                ConfigTable.COLUMN_KEY,
                ConfigTable.COLUMN_VALUE
        };

        // The key is matched as a literal in the selection.
        String where = ConfigTable.COLUMN_KEY
                + " = 'restoration_flag_302'";

        Cursor curDb = null;
        try {
            curDb = context.getContentResolver().query(
                    uriDb,
                    proj,
                    where,
                    null,
                    null
            );
        } catch (SQLiteFullException e) {
            ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e);

            return 71041;
        } catch(Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e);
            return 71041;
        }

        if (curDb == null) {
            ErrorLogger.logError("SCCloudShelfService", "cur == null.");
            return 71041;
        }

        // A missing row keeps 0, which leads to the 2 result below.
        int settingRestoreFlag = 0;
        int countDb = curDb.getCount();
        // Only a single matching row is read.
        if (countDb == 1) {
            // Configテーブルから取得
            curDb.moveToFirst();
            int idxKbsFlag = curDb.getColumnIndex(ConfigTable.COLUMN_VALUE);
            String settingRestoreFlagString =  curDb.getString(idxKbsFlag);
            try {
                // A non-numeric value returns 71041.
                settingRestoreFlag = Integer.parseInt(settingRestoreFlagString);
            } catch (Exception e) {
                return 71041;
            }
        }
        curDb.close();
        // Values 2 and 3 both mean restored; markRestored writes 2.
        if ((settingRestoreFlag != 2) && (settingRestoreFlag != 3)) {
            return 2;
        }

        return 0;
    }

    /**
     * Checks storage, network and cancel-all in that order and returns 1, 2 or 3 for the first
     * that fails, or 0.
     */
    private int checkSyncReason() {

        // All three checks are on here, so the result matches the pause reasons 1 to 3.
        return checkSyncConditions(true, true, true);
    }

    /**
     * Upserts each author by author id. A null list succeeds with nothing written. Processing
     * stops at the first entry with a missing id, name or kana, and still reports success.
     */
    private ProgressState syncAuthorList() {

        // A null list means no authors were parsed and is reported as success.
        if(null == authorList) {
            ErrorLogger.logInfo("SCCloudShelfService", "cv_authorList == null");
            return new ProgressState(0);
        }

        Uri uri = Uri.withAppendedPath(
                ContentProviderUtils.MW_URI,
                "author"
        );

        String[] proj = new String[] {
                AuthorTable.AUTHOR_ID_COLUMN
        };

        Cursor cur = null;
        // Each author row is checked and written in list order; the first failure returns at once.
        for (int i = 0; i < authorList.size(); i++)
        {
            ContentValues cv = authorList.get(i);


            // ContentValuesから取得
            String authorId       = cv.getAsString(AuthorTable.AUTHOR_ID_COLUMN);
            // Read back from the quoted values that prepareRows stored.
            String author         = cv.getAsString(AuthorTable.AUTHOR_COLUMN);
            String authorKana     = cv.getAsString(AuthorTable.AUTHOR_KANA_COLUMN);
            String authorSex      = cv.getAsString(AuthorTable.AUTHOR_SEX_COLUMN);

            // 何れかがnullの場合、処理終了 (the server sends no gender, so authorSex may be null)
            if ((authorId == null)
                    || (author == null) || (authorKana == null))
            {
                return new ProgressState(0);
            }

            // strip the surrounding quotes from the stored author id
            String contents_id = ((String) cv.get(AuthorTable.AUTHOR_ID_COLUMN)).substring(1, ((String) cv.get(AuthorTable.AUTHOR_ID_COLUMN)).length() - 1);

            // author_idが空かのチェック
            if (SyncUtils.isEmpty(contents_id))
            {
                ErrorLogger.logError("SCCloudShelfService", "KJFAuthorTable.AUTHOR_ID: invalid data");
                return new ProgressState(250, 51011);
            }

            // 作家IDをWhere句(選択句)に設定してAuthorListテーブル検索
            String where_dl = AuthorTable.AUTHOR_ID_COLUMN + "=" + "'" + SyncUtils.escapeQuotes(contents_id) + "'";

            // The existence check is made through the resolver whether or not a client is held.
            try
            {
                // Both branches query through the resolver.
                if(null != this.authorClient){

                    cur = contentResolver.query(uri, proj, where_dl, null, null);
                }
                else{
                    cur = contentResolver.query(uri, proj, where_dl, null, null);
                }
            }
            catch (SQLiteFullException e) {
                ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e.getMessage());
                return new ProgressState(120, 21002);
            } catch(Exception e) {
                ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
                return new ProgressState(270, 71037);
            }



            // A null cursor fails with 220 and 21009.
            if (cur == null)
            {
                ErrorLogger.logError("SCCloudShelfService", "cur == null.");
                return new ProgressState(220, 21009);
            }

            // The count alone decides between insert and update.
            int count_al = cur.getCount(); // AuthorListテーブルの存在数
            cur.close();
            // No row with this author id yet: insert.
            if (count_al == 0)
            {
                // Insert
                try {
                    // Inserts go through the held client when present.
                    if(null != this.authorClient){

                        this.authorClient.insert(uri, cv);
                    }else{
                        contentResolver.insert(uri, cv);
                    }

                } catch (SQLiteFullException e) {
                    ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e.getMessage());
                    return new ProgressState(120, 21002);
                }catch(Exception e) {
                    ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
                    return new ProgressState(270, 70037);
                }

            }
            else if (count_al == 1)
            {
                // Update
                where_dl = AuthorTable.AUTHOR_ID_COLUMN + "=" + "'" + SyncUtils.escapeQuotes(contents_id) + "'";
                // One row: update it in place.
                try {
                    if(null != authorClient){

                        this.authorClient.update(uri, cv, where_dl, null);
                    }else{
                        contentResolver.update(uri, cv, where_dl, null);
                    }
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e.getMessage());
                    return new ProgressState(120, 21002);
                }catch(Exception e) {
                    ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
                    return new ProgressState(270, 71037);
                }
            }
            else
            {
                // Several rows: all rows with this id are updated.
                ErrorLogger.logVerbose("SCCloudShelfService", "AUTHOR_ID is not one.");
                // Update
                where_dl = AuthorTable.AUTHOR_ID_COLUMN + "=" + "'" + SyncUtils.escapeQuotes(contents_id) + "'";
                try {
                    if(null != authorClient){

                        this.authorClient.update(uri, cv, where_dl, null);
                    }else{
                        contentResolver.update(uri, cv, where_dl, null);
                    }
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e.getMessage());
                    return new ProgressState(120, 21002);
                }catch(Exception e) {
                    ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
                    return new ProgressState(270, 71037);
                }
            }
        }
        return new ProgressState(0);
    }
	/**
	 * Retry and fetch limits kept beside the other constants.
	 */
	private static int maxSyncRetries = 5;
	private static int maxDownloadRetries = 5;
	private static int fetchLimit = 19;
	private static final String TAG = "SCCloudShelfService";

	/**
	 * Turns each author map into a new quoted ContentValues appended to authorList;
	 * parseDownloadEntry clears authorList before each entry.
	 */
	private ServerResult prepareRows() {
		for (int i = 0; i < authorMaps.size(); i++) {
			HashMap<String, String> map = authorMaps.get(i);
			// A new object per author, so the rows in authorList are independent.
			this.cachedValues = new ContentValues();
			SyncUtils.putQuoted(this.cachedValues, AuthorTable.AUTHOR_ID_COLUMN, map.get(AuthorTable.AUTHOR_ID_COLUMN));
			SyncUtils.putQuoted(this.cachedValues, AuthorTable.AUTHOR_COLUMN, map.get(AuthorTable.AUTHOR_COLUMN));
			SyncUtils.putQuoted(this.cachedValues, AuthorTable.AUTHOR_KANA_COLUMN, map.get(AuthorTable.AUTHOR_KANA_COLUMN));
			SyncUtils.putQuoted(this.cachedValues, AuthorTable.AUTHOR_SEX_COLUMN, map.get(AuthorTable.AUTHOR_SEX_COLUMN));
			this.authorList.add(this.cachedValues);
		}

		// Always succeeds.
		return new ServerResult(0);
	}

	/**
	 * Returns 1, 2 or 3 for the first enabled check that fails: storage mounted, network
	 * connected, then cancel-all. 0 means all passed.
	 */
	private int checkSyncConditions(boolean mounted, boolean network, boolean cancelAll) {
		// The storage check comes first, so a missing card is reported even while offline.
		if (mounted && !this.statusMonitor.isExternalStorageMounted()) {
			ErrorLogger.logInfo(TAG, "getSdcardStatus FALSE");
			return 1;
		}
		// The network check uses the SCStatusMonitor singleton, not the statusMonitor field.
		if (network && !SCStatusMonitor.getInstance().isActiveNetworkConnected(this.context)) {
			ErrorLogger.logInfo(TAG, "getNetworkStatus FALSE");
			return 2;
		}
		// Cancel-all is checked last.
		if (cancelAll && this.statusMonitor.isCancelAll()) {
			ErrorLogger.logInfo(TAG, "mCancelAllStatus TRUE");
			return 3;
		}
		return 0;
	}

	/**
	 * Inserts or updates one series row from bookValues, keyed by seriesId. It returns success
	 * without writing when bookValues or any of its three series values is missing, and 250 with
	 * 51011 for an empty id.
	 */
	private ServerResult upsertSeries(String seriesId, String series, String seriesKana) {
		int count;

		// No series values prepared: nothing to write.
		if (this.bookValues == null) {
			return new ServerResult(0);
		}

		// Read from the values setSeriesValues put, so they are the quoted forms.
		String dbSeriesId = this.bookValues.getAsString(SeriesTable.COLUMN_SERIES_ID);
		String dbSeries = this.bookValues.getAsString(SeriesTable.COLUMN_SERIES);
		String dbSeriesKana = this.bookValues.getAsString(SeriesTable.COLUMN_SERIES_KANA);

		// An entry without series data is skipped as success.
		if (dbSeriesId == null || dbSeries == null || dbSeriesKana == null) {
			ErrorLogger.logError(TAG, "s_id == null || s == null || s_kana == null");
			return new ServerResult(0);
		}

		Uri uri = android.net.Uri.withAppendedPath(ContentProviderUtils.MW_URI, "series");
		String[] columns = { SeriesTable.COLUMN_SERIES_ID, SeriesTable.COLUMN_SERIES, SeriesTable.COLUMN_SERIES_KANA };

		// The raw seriesId must be non-empty even when the quoted values exist.
		if (SyncUtils.isEmpty(seriesId)) {
			ErrorLogger.logError(TAG, "KJFSeriesTable.SERIES_ID : invalid data");
			return new ServerResult(250, 51011);
		}

		// The raw id is escaped and quoted into the selection.
		String query = SeriesTable.COLUMN_SERIES_ID + "='" + SyncUtils.escapeQuotes(seriesId) + "'";

		Cursor cur = null;
		// The held series client is used when present, otherwise the resolver.
		try {
			if (this.seriesClient != null) {
				cur = this.seriesClient.query(uri, columns, query, null, null);
			} else {
				cur = this.contentResolver.query(uri, columns, query, null, null);
			}
		} catch (SQLiteFullException sqlEx) {
			ErrorLogger.logError(TAG, "SQLiteFullException = " + sqlEx);
			return new ServerResult(120, 20002);
		} catch (Exception e) {
			ErrorLogger.logDebug(TAG, "Exception = " + e);
			return new ServerResult(270, 71037);
		}

		if (cur == null) {
			ErrorLogger.logError(TAG, "cur == null.");
			return new ServerResult(220, 21009);
		}
		count = cur.getCount();
		// No row: insert the prepared values.
		if (count == 0) {
			cur.close();
			try {
				if (this.seriesClient != null) {
					this.seriesClient.insert(uri, this.bookValues);
				} else {
					this.contentResolver.insert(uri, this.bookValues);
				}
			} catch (SQLiteFullException sqlEx) {
				ErrorLogger.logError(TAG, "SQLiteFullException = " + sqlEx);
				return new ServerResult(120, 21002);
			} catch (Exception e) {
				ErrorLogger.logDebug(TAG, "Exception = " + e);
				return new ServerResult(270, 71037);
			}
		} else if (count == 1) {
			// Index 1 and 2 are the series name and kana, in the projection's order.
			cur.moveToFirst();
			// Compared against the raw arguments, not the quoted values.
			String dbSer = cur.getString(1);
			String dbSerKana = cur.getString(2);
			// Unchanged name and kana need no write.
			if (series.equals(dbSer) && seriesKana.equals(dbSerKana)) {
				cur.close();
			} else {
				query = SeriesTable.COLUMN_SERIES_ID + "='" + SyncUtils.escapeQuotes(seriesId) + "'";

				try {
					if (this.seriesClient != null) {
						this.seriesClient.update(uri, this.bookValues, query, null);
					} else {
						this.contentResolver.update(uri, this.bookValues, query, null);
					}
				} catch (SQLiteFullException sqlEx) {
					ErrorLogger.logError(TAG, "SQLiteFullException = " + sqlEx);
					return new ServerResult(120, 21002);
				} catch (Exception e) {
					ErrorLogger.logDebug(TAG, "Exception = " + e);
					return new ServerResult(270, 71037);
				} finally {
					cur.close();
				}
			}
		} else {
			// Several rows with one id: all are updated.
			cur.close();
			ErrorLogger.logVerbose(TAG, "SERIES_ID is not one.");
			query = SeriesTable.COLUMN_SERIES_ID + "='" + SyncUtils.escapeQuotes(seriesId) + "'";

			try {
				if (this.seriesClient != null) {
					this.seriesClient.update(uri, this.bookValues, query, null);
				} else {
					this.contentResolver.update(uri, this.bookValues, query, null);
				}
			} catch (SQLiteFullException sqlEx) {
				ErrorLogger.logError(TAG, "SQLiteFullException = " + sqlEx);
				return new ServerResult(120, 21002);
			} catch (Exception e) {
				ErrorLogger.logDebug(TAG, "Exception = " + e);
				return new ServerResult(270, 71037);
			}
		}

		return new ServerResult(0);
	}

	/**
	 * Stores the three series values quoted in bookValues for upsertSeries; the caller clears
	 * bookValues first.
	 */
	private ServerResult setSeriesValues(String seriesId, String seriesName, String seriesNameKana) {
		SyncUtils.putQuoted(this.bookValues, SeriesTable.COLUMN_SERIES_ID, seriesId);
		SyncUtils.putQuoted(this.bookValues, SeriesTable.COLUMN_SERIES, seriesName);
		SyncUtils.putQuoted(this.bookValues, SeriesTable.COLUMN_SERIES_KANA, seriesNameKana);

		return new ServerResult(0);
	}

	/**
	 * Records a pause reason in syncState and returns true when one applies: storage (skipped for
	 * syncType 4), network, cancel-all, then a per-item cancel. syncState is -1 when none applies.
	 */
	private boolean checkAbort(int syncType) {
		// Reset first, so a clean check leaves -1 for checkPauseReason.
		syncState = -1;
		// Type 4 skips the storage check; applyDownloadResult and runThumbnailDownload pass the
		// request's action (7), so storage is checked for them.
		if (syncType != 4 && !this.statusMonitor.isExternalStorageMounted()) {
			ErrorLogger.logInfo(TAG, "getSdcardStatus FALSE");
			syncState = PAUSE_REASON_1;
			return true;
		} else if (!SCStatusMonitor.getInstance().isActiveNetworkConnected(this.context)) {
			ErrorLogger.logInfo(TAG, "getNetworkStatus FALSE");
			syncState = PAUSE_REASON_2;
			return true;
		} else if (this.statusMonitor.isCancelAll()) {
			ErrorLogger.logInfo(TAG, "mCancelAllStatus TRUE");
			syncState = PAUSE_REASON_3;
			return true;
		} else if (this.statusMonitor.isSyncing()) {
			ErrorLogger.logInfo(TAG, "mCancelStatus TRUE");
			syncState = PAUSE_REASON_4;
			return true;
		}
		return false;
	}

	/**
	 * Keeps the subscript row for bookId. With no row, one is inserted with the current time as
	 * purchase date. With a row, its contents id is rewritten when the content's end date is
	 * missing or earlier than endDate, filling a missing purchase date. writeContentsToDb passes
	 * the order date as purchaseDate and the start date as endDate.
	 */
	private ServerResult updateSubscriptDb(String bookId, String contentsId, String purchaseDate, String endDate) {

		String query;
		ContentValues values;

		// All three of bookId, contentsId and purchaseDate are required.
		if (SyncUtils.isEmpty(bookId) || SyncUtils.isEmpty(contentsId) || SyncUtils.isEmpty(purchaseDate)) {
			ErrorLogger.logError(TAG, "updateDbForMstSubscript : MUST data == null");
			return new ServerResult(250, 51011);
		}

		Uri uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "subscript");
		String[] columns = { SubscriptTable.COLUMN_PARENT_ID, SubscriptTable.COLUMN_CONTENTS_ID, SubscriptTable.COLUMN_PURCHASE_DATE };
		// Rows are keyed by the parent (subscription) id.
		query = SubscriptTable.COLUMN_PARENT_ID + "='" + SyncUtils.escapeQuotes(bookId) + "'";

		Cursor curSub = null;
		try {
			if (this.subscriptClient != null) {
				curSub = this.subscriptClient.query(uri, columns, query, null, null);
			} else {
				curSub = this.contentResolver.query(uri, columns, query, null, null);
			}
		} catch (SQLiteFullException sqlEx) {
			ErrorLogger.logError(TAG, "SQLiteFullException = " + sqlEx);
			return new ServerResult(120, 21002);
		} catch (Exception e) {
			ErrorLogger.logDebug(TAG, "Exception = " + e);
			return new ServerResult(270, 71037);
		}

		if (curSub == null) {
			ErrorLogger.logError(TAG, "curSub == null.");
			return new ServerResult(220, 21009);
		}

		// The count decides between insert and the end-date comparison.
		int count = curSub.getCount();
		if (count == 0) {
			// SubscritptDataが存在しない場合は新規に追加
			curSub.close();

			// A new row stores the current time as purchase date, not the purchaseDate argument.
			values = new ContentValues();
			SyncUtils.putQuoted(values, SubscriptTable.COLUMN_PARENT_ID, bookId);
			SyncUtils.putQuoted(values, SubscriptTable.COLUMN_CONTENTS_ID, contentsId);
			// SLASH_DATE_TIME_FORMAT formats the current time here without setting a time zone
			// first.
			SyncUtils.putQuoted(values, SubscriptTable.COLUMN_PURCHASE_DATE, ServerConfig.SLASH_DATE_TIME_FORMAT.format(new Date()));
			try {
				if (this.subscriptClient != null) {
					this.subscriptClient.insert(uri, values);
				} else {
					this.contentResolver.insert(uri, values);
				}
			} catch (SQLiteFullException sqlEx) {
				ErrorLogger.logError(TAG, "SQLiteFullException = " + sqlEx);
				return new ServerResult(120, 21002);
			} catch (Exception e) {
				ErrorLogger.logDebug(TAG, "Exception = " + e);
				return new ServerResult(270, 71037);
			}
		} else if (count > 0) {
			// Several rows are logged and the first one is used.
			if (count != 1) {
				ErrorLogger.logVerbose(TAG, "PARENT_ID is not one.");
			}
			// The stored contents id and purchase date of the first row are read.
			curSub.moveToFirst();
			String contentId = curSub.getString(curSub.getColumnIndex(SubscriptTable.COLUMN_CONTENTS_ID));
			String purDate = curSub.getString(curSub.getColumnIndex(SubscriptTable.COLUMN_PURCHASE_DATE));
			curSub.close();

			// さらにContentsDBも参照して最新のEndDateを取ってくる
			uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "contents");
			// The end date is read from the contents table for the stored contents id.
			columns = new String[] { ContentsColumns.END_DATE_COLUMN };
			// The stored contents id is escaped before quoting.
			query = ContentsColumns.CONTENTS_ID_COLUMN + "='" + SyncUtils.escapeQuotes(contentId) + "'";

			Cursor curCon = null;
			try {
				if (this.contentsClient != null) {
					curCon = this.contentsClient.query(uri, columns, query, null, null);
				} else {
					curCon = this.contentResolver.query(uri, columns, query, null, null);
				}
			} catch (SQLiteFullException sqlEx) {
				ErrorLogger.logError(TAG, "SQLiteFullException = " + sqlEx.getMessage());
				return new ServerResult(120, 21002);
			} catch (Exception e) {
				ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
				return new ServerResult(270, 71037);
			}

			if (curCon == null) {
				ErrorLogger.logError(TAG, "curCon == null.");
				return new ServerResult(220, 21009);
			}

			// No contents row for the stored id fails with 270 and 71037.
			if (curCon.getCount() > 0) {
				curCon.moveToFirst();
				String conEndDate = curCon.getString(curCon.getColumnIndex(ContentsColumns.END_DATE_COLUMN));
				curCon.close();

				// Both end dates are parsed in GMT with the slash layout.
				DateFormat df = ServerConfig.SLASH_DATE_TIME_FORMAT;
				df.setTimeZone(ServerConfig.GMT_ZONE);

				// A missing stored end date skips the parse.
				Date dateCon = conEndDate == null ? null : df.parse(conEndDate, new ParsePosition(0));
				Date dateSub = df.parse(endDate, new ParsePosition(0));

				// The row is rewritten when the stored end date is missing or endDate is later.
				if (conEndDate == null || dateSub.compareTo(dateCon) > 0) {

					query = SubscriptTable.COLUMN_PARENT_ID + "='" + SyncUtils.escapeQuotes(bookId) + "'";
					uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "subscript");
					values = new ContentValues();

					// A missing purchase date is filled with the current time.
					if (purDate == null) {
						ErrorLogger.logError(TAG, "purchaseDate == null");
						SyncUtils.putQuoted(values, SubscriptTable.COLUMN_PURCHASE_DATE, df.format(new Date()));
					}

					// The stored contents id is written back with the same value.
					SyncUtils.putQuoted(values, SubscriptTable.COLUMN_CONTENTS_ID, contentId);
					try {
						if (this.subscriptClient != null) {
							this.subscriptClient.update(uri, values, query, null);
						} else {
							this.contentResolver.update(uri, values, query, null);
						}
					} catch (SQLiteFullException sqlEx) {
						ErrorLogger.logError(TAG, "SQLiteFullException = " + sqlEx.getMessage());
						return new ServerResult(120, 21002);
					} catch (Exception e) {
						ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
						return new ServerResult(270, 71037);
					}
				}
			} else {
				// No contents row for the subscription's stored contents id.
				ErrorLogger.logVerbose(TAG, "curCon.getCount(): count < 1");
				curCon.close();
				return new ServerResult(270, 71037);
			}
		} else {
			// A negative count is reported as 270 with 71037.
			curSub.close();
			ErrorLogger.logVerbose(TAG, "count < 0");
			return new ServerResult(270, 71037);
		}

		return new ServerResult(0);
	}

	/*
	 * カバー格納用ホルダー存在チェック
	 */
	private static boolean createCoversFolder() {
		// Makes sure the covers folder exists with a .nomedia file. mkdir creates only the last
		// level, so /SND/0001 must already exist.
		String strDir = ExternalStorage.getExternalStorageDirectory().getPath() + "/SND/0001/covers";
		ErrorLogger.logError(TAG, "crateing directory: " + strDir);
		// The folder is created only when missing.
		File destDir = new File(strDir);

		// An existing folder skips straight to the .nomedia check.
		if (!destDir.exists()) {
			try {
				/*
				 * 例外が発行される場合あり
				 */
				if (!destDir.mkdir()) {
					// mkdir returning false, such as when the parent folder is missing, fails the
					// call.
					ErrorLogger.logError(TAG, "createCoversFolder: case 1");
					return false;
				}
			} catch (SecurityException se) {
				ErrorLogger.logError(TAG, "createCoversFolder: case 2");
				return false;
			}
		}

		// A .nomedia file marks the folder for media scanners to skip.
		String noMediaFile = strDir + "/.nomedia";
		ErrorLogger.logError(TAG, "crateing file: " + noMediaFile);
		destDir = new File(noMediaFile);

		if (!destDir.exists()) {
			try {

				// createNewFile returns false only when the file appeared in between; that also
				// fails the call.
				if (!destDir.createNewFile()) {
					ErrorLogger.logError(TAG, "createCoversFolder: case 3");
					return false;
				}

			} catch (IOException e) {
				ErrorLogger.logError(TAG, "createCoversFolder: case 4");
				return false;
			}
		}

		// Both the folder and the file are now present.
		ErrorLogger.logError(TAG, "createCoversFolder: case 5");
		return true;
	}

	/**
	 * Renders null as "NULL" for the request logs.
	 */
	private String nullToDisplay(String target) {
		return target == null ? "NULL" : target;
	}

	/**
	 * Runs ContentQueries.cleanExpiredContents; any exception, including a full database, gives
	 * false.
	 */
	private boolean deleteCache() {
		Logger.logInfo(TAG, "deleteExpiredContents");
		try {
			// Called by CloudShelfDownloadRunnable when its broadcast flag is set.
			ContentQueries.cleanExpiredContents(this.context);
		} catch (SQLiteFullException sqlEx) {
			Logger.logError(TAG, "delete expired contents SQLiteFullException", sqlEx);
			return false;
		} catch (Exception e) {
			Logger.logError(TAG, "delete expired contents exception", e);
			return false;
		}

		return true;
	}

	/**
	 * Parses one server page: "header" supplies the count, "downloadInfo" the available entries,
	 * and "dropOutInfoExpired" and "dropOutInfoCanceled" the ids to remove; other keys are
	 * skipped. It returns 31014 for stream or opening failures, 51004 for member errors, or the
	 * last list parser's result.
	 */
	private int parseDownloadJson(InputStream inputStream, long ifModifiedSince, int syncType) {
		// A null stream counts as a stream error, 31014.
		if (inputStream == null) {
			return 31014;
		}
		
		// The body is read as UTF-8.
		InputStreamReader inputStreamReader;
		try {
			inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return 31014;
		}
		
		// The reader wraps the stream, so closing it in finally also closes the stream.
		JsonReader reader = new JsonReader(inputStreamReader);
		try {
			// Stays 0 when the object holds no list.
			int result = 0;
			// errors on the top-level object structure count as a stream error
			try {
				// A failure on the opening brace is reported as a stream error rather than a parse
				// error.
				reader.beginObject();
			} catch (IOException ex) {
				return 31014;
			}
			// Reads members until the object closes.
			while (true) {
				try {
					if (!reader.hasNext()) {
						reader.endObject();
						break;
					}
				} catch (IOException ex) {
					return 31014;
				}
				// Member names are matched exactly.
				String name = reader.nextName();
				// The header is read for its count, which sets contentTotal for the paging loop.
				if (name.equals("header")) {
					// A header without a count fails inside parseExpectedCount.
					this.parseExpectedCount(reader, syncType);
				} else if (name.equals("downloadInfo") && reader.peek() != JsonToken.NULL) {
					// Available entries are parsed and their authors and series upserted while the
					// stream is read.
					result = this.parseAvailableList(reader);
				} else if (name.equals("dropOutInfoExpired") && reader.peek() != JsonToken.NULL) {
					// Expired and canceled lists only collect content ids into downloadInfos.
					result = this.parseBookmarkList(reader);
				} else if (name.equals("dropOutInfoCanceled") && reader.peek() != JsonToken.NULL) {
					// The canceled list uses the same id collector.
					result = this.parseBookmarkList(reader);
				} else {
					// Unknown members and null lists are skipped whole.
					reader.skipValue();
				}
			}
			// The result of the last list parsed.
			return result;
		} catch (IOException ex) {
			// Errors inside members are parse errors, 51004.
			return 51004;
		} finally {
			// Close failures are ignored; the result is already decided.
			try {
				reader.close();
			} catch (IOException ignore1) {
			}
		}
	}

	/**
	 * Ends an MW provider transaction by inserting into its "commit" URI, or "rollback" when
	 * notRollback is false. Failures are only logged, and it pairs with startTransaction.
	 */
	private void endTransaction(boolean notRollback) {
		// Both URIs hang under ContentProviderUtils.MW_URI, like "transaction".
		Uri rollbackUri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "rollback");
		Uri commitUri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "commit");

		ErrorLogger.logInfo(TAG, "Start Transaction");
		// The shared contentValues is passed as the insert body.
		try {
			if (notRollback) {
				this.contentResolver.insert(commitUri, contentValues);
			} else {
				this.contentResolver.insert(rollbackUri, contentValues);
			}
		} catch (SQLiteFullException sqlEx) {
			ErrorLogger.logError(TAG, "SQLiteFullException = " + sqlEx);
		} catch (Exception e) {
			ErrorLogger.logDebug(TAG, "Exception = " + e);
		}
	}

	/**
	 * Deletes the row with the request's cloudShelfId; -1, an exception or any count other than
	 * one gives false.
	 */
	private boolean deleteCloudShelfRecord(DownloadRequest request) {
		if (request.cloudShelfId == -1) {
			ErrorLogger.logInfo(TAG, "deleteDB: parameter is wrong.");
			return false;
		}
		
		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
		// The id is an int, quoted as digits.
		String query = CloudShelfColumns.CLOUD_SHELF_ID_COLUMN + "='" + request.cloudShelfId + "'";

		int deleted = 0;
		try {
			deleted = this.contentResolver.delete(uri, query, null);
		} catch (Exception ex) {
			ErrorLogger.logDebug(TAG, "Exception = " + ex.getMessage());
			return false;
		}

		// Exactly one deleted row counts as success.
		if (deleted != 1) {
			ErrorLogger.logInfo(TAG, "deleteDB: DB delete: result != 1");
			return false;
		}

		return true;
	}
    /**
     * Pause reason 3 kept beside the other constants.
     */
    private static final int PAUSE_REASON_THREE = 3;

    /**
     * 本の詳細.
     */
    private class BookDetail {
        /** シリーズID */
        public String seriesId;
        /** シリーズ名 */
        public String seriesName;
        /** シリーズ名読み仮名 */
        public String seriesKana;
        /**
         * Not filled by parseDownloadEntry. Several other fields hold values from differently
         * named JSON members: title_kana goes to author, publisher_id to expireDate,
         * publisher_name to price, order_date to detailUrl, and the genre ids, names and kanas to
         * fileName2, fileSize2 and fileHash.
         */
        public String permissionNo;
        /** 有効期限 */
        public String expireDate;
        /** 価格 */
        public String price;
        /** 配信開始日 */
        public String startDate;
        /**
         * Not filled by parseDownloadEntry.
         */
        public String fileName;
        /** 本ID */
        public String contentId;
        /** MIMEタイプ */
        public String mimeType;
        /**
         * Set from not_after after conversion to the slash layout.
         */
        public String notAfter;
        /** ファイル容量 */
        public String fileSize;
        /**
         * Not filled by parseDownloadEntry.
         */
        public String volumeLabel;
        /** 本に関する詳細ページのURL */
        public String detailUrl;
        /**
         * Not filled by parseDownloadEntry.
         */
        public String bookKey;
        /**
         * Not filled by parseDownloadEntry.
         */
        public String bookId;
        /** 本名 */
        public String title;
        /** 著者 */
        public String author;
        /**
         * Not filled by parseDownloadEntry.
         */
        public String subtitle;
        /**
         * Not filled by parseDownloadEntry.
         */
        public String sourceType;
        /**
         * Not filled by parseDownloadEntry.
         */
        public String formatId;
        /** ジャンルID */
        public String categoryId;
        /**
         * Not filled by parseDownloadEntry.
         */
        public String format;
        /**
         * Not filled by parseDownloadEntry.
         */
        public String releaseDate;
        /**
         * Not filled by parseDownloadEntry.
         */
        public String publisherId;
        /**
         * Not filled by parseDownloadEntry.
         */
        public int displayOrder;
        /**
         * Not filled by parseDownloadEntry.
         */
        public String publisherName;
        /**
         * Not filled by parseDownloadEntry.
         */
        public String publisherKana;
        /** 著者データID */
        public String authorId;
        /** 著者名 */
        public String authorName;
        /** 著者名(カナ) */
        public String authorNameKana;
        /**
         * Not filled by parseDownloadEntry.
         */
        public String isbn;
        public String copyright;
        public String coverImage;
        public String shortDesc;
        public String fileName2;
        public String fileSize2;
        /**
         * Holds the genre kanas joined by commas, as parsed from "genres".
         */
        public String fileHash;
        public String language;
        public List<HashMap<String, String>> authorList = new ArrayList<HashMap<String, String>>();
        public List<HashMap<String, String>> genreList = new ArrayList<HashMap<String, String>>();
        /**
         * The parsed volume number; a missing or non-numeric volume leaves 0.
         */
        public int itemCount = 0;
        /**
         * Set from long_desc.
         */
        public String longDesc;
        public String price2;
        public String endDate;
        public String edition;
        public String pageCount;
        public String ratingText;
        {
            authorList = new ArrayList<HashMap<String,String>>();
            genreList = new ArrayList<HashMap<String,String>>();
            itemCount = 0;
        }
        /**
         * Starts at 0.
         */
        public int state = 0;
    }

    /**
     * ユーザデータを1コンテンツずつ解析してシンクを行います.
     * @param in サーバから取得したJSON
     * @return result 処理結果(正常終了時は0,エラー時はエラーコード) */
    private int parseUserData(final InputStream in) {
        // Splits the reply into records by lines, so the whole body is never held at once. It
        // expects each record's content_id on its own line at the record's start, and the text
        // from one such line to the next, with "{" in front, must form one JSON object. It returns
        // 6 on a user stop, 51004 for bad JSON, 31014 for stream errors or when no content_id is
        // found, and 0 on success.
        ErrorLogger.logInfo("SCCloudShelfService", "call parseUserDataPartial");

        // A null stream is a stream error.
        if (in == null) {
            return 31014;
        }

        // The reply is read as UTF-8 lines.
        BufferedReader br;
        try {
            br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return 31014;
        }
        // writer collects the lines of the current record.
        StringWriter writer = new StringWriter();
        BufferedWriter bw = new BufferedWriter(writer);

        // Lines before the first content_id are discarded.
        ErrorLogger.logInfo("SCCloudShelfService", "start search 1st content_id");
        // 最初のcontent_idを探す
        while (true) {
            // A read failure closes everything and returns 31014.
            String line;
            try {
                // readLine drops the line break, so the record's lines are joined without
                // separators.
                line = br.readLine();
            } catch (IOException e) {
                try {
                    bw.close();
                    writer.close();
                    br.close();
                    return 31014;
                } catch (IOException e1) {
                    break;
                }
            }
            // End of stream before any content_id: nothing to sync, reported as 31014.
            if (line == null) {
                return 31014;
            }
            // The first record starts here, prefixed with "{" so its text begins an object.
            if (line.contains("content_id")) {
                try {
                    // The "{" stands in for the record's opening brace.
                    bw.write("{");
                    bw.write(line);
                    bw.flush();
                } catch (IOException e) {
                    try {
                        bw.close();
                        writer.close();
                        br.close();
                    } catch (IOException e1) {
                    }
                    return 31014;
                }
                ErrorLogger.logInfo("SCCloudShelfService", "found 1st content_id");
                // content_id発見あるいはファイル完全読み込み(line == null)になるまで
                // 探し続ける
                ErrorLogger.logInfo("SCCloudShelfService",
                        "start search each content_id & parse JSON & updateDB");
                // Everything from here to the end runs inside MW transactions.
                startTransaction();
                // Records completed so far; it also decides when to commit.
                int targetCount = 0;
                // Becomes true once any record syncs with result 0, and is passed back into later
                // syncs.
                boolean isUpdated = false;
                // Each pass reads one line and either extends the current record or closes it.
                while (true) {
                    // A user stop rolls back the open transaction and returns 6.
                    if (cancelledByUser) {
                        endTransaction(false);
                        ErrorLogger.logError("SCCloudShelfService",
                                "\u30e6\u30fc\u30b6\u6307\u793a\u306b\u3088\u308bfor2\u6587\u3092\u629c\u3051\u308b in parseUserData");
                        return 6;
                    }
                    try {
                        // A new content_id line or the end of stream closes the current record.
                        line = br.readLine();
                        // Either event means the collected text is one complete record.
                        if (line == null || line.contains("content_id")) {
                            // 直前のcontent_idからここまでが1コンテンツ分のJSON
                            String jsonStr = writer.toString();
                            // The record's full text is logged with its index.
                            ErrorLogger.logError("SCCloudShelfService",
                                    "JSON [ " + String.valueOf(targetCount) + "] : =" + jsonStr);
                            try {
                                // nextValue reads the first complete value, so text after the
                                // record's object is not parsed.
                                Object jsonBook = new JSONTokener(jsonStr).nextValue();
                                // A record that is not an object fails the parse with 51004.
                                if (!jsonBook.getClass().isAssignableFrom(JSONObject.class)) {
                                    return 51004;
                                }
                                JSONObject dataJson = (JSONObject) jsonBook;
                                BookmarkDownloader bkdl = new BookmarkDownloader(context);
                                // Only objects with content_id are synced, through
                                // BookmarkDownloader.syncFromJson on their "userData" object.
                                if (dataJson.has("content_id")) {
                                    if (targetCount % 500 == 0) {
                                        ErrorLogger.logDebug("SCCloudShelfService", "parse userDataSync: " +
                                                targetCount);
                                    }
                                    // |= keeps isUpdated true once any record returned 0.
                                    isUpdated |= bkdl.syncFromJson(dataJson.getJSONObject("userData"),
                                            isUpdated) == 0;
                                }
                                // End of stream ends the loop after the last record is synced.
                                if (line == null) {
                                    break;
                                }
                            } catch (JSONException e) {
                                // Bad JSON rolls back and returns 51004.
                                endTransaction(false);
                                return 51004;
                            }
                            // writerをクリア
                            writer.getBuffer().setLength(0);
                            // The next record begins with the content_id line just read.
                            targetCount++;
                            // The new record also starts with "{".
                            bw.write("{");
                        }
                        // The line joins the current record.
                        bw.write(line);
                        bw.flush();
                        // The check runs after every line, so it commits on each line while
                        // targetCount is 0, 2000, 4000 and so on, and otherwise leaves the
                        // transaction open.
                        if (targetCount % 2000 == 0) {
                            // 途中でコミットする
                            endTransaction(true);
                            startTransaction();
                        }
                    } catch (IOException e) {
                        // Each close failure returns 31014 at once; otherwise the transaction is
                        // rolled back and 31014 returned.
                        try {
                            bw.close();
                        } catch (IOException e1) {
                            return 31014;
                        }
                        try {
                            writer.close();
                        } catch (IOException e1) {
                            return 31014;
                        }
                        try {
                            br.close();
                        } catch (IOException e1) {
                            return 31014;
                        }
                        // Rolls back the work since the last commit.
                        endTransaction(false);
                        return 31014;
                    }
                }
                // Closing failures at the end are ignored.
                try {
                    bw.close();
                } catch (IOException e) {}
                try {
                    writer.close();
                } catch (IOException e) {}
                try {
                    br.close();
                } catch (IOException e) {}
                // The last open transaction is committed.
                endTransaction(true);
                // Phase 9 adds 19 to the overall percentage, capped at 99.
                reportProgress(buildProgressMessage(
                        9, 0, 0, 0));
                return 0;
            }
        }
        // Reached only when closing after a read failure also fails.
        return 31014;
    }

    /**
     * データベースのトランザクションを開始します.
     */
    private void startTransaction() {
        // Begins an MW provider transaction by inserting into its "transaction" URI;
        // endTransaction commits or rolls it back. Failures are only logged.
        Uri uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "transaction");
        ErrorLogger.logInfo("SCCloudShelfService", "Start Transaction");
        // The shared values object is recreated if it was nulled.
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // Failures, including a full database, are logged and the work goes on without a
        // transaction.
        try  {
            contentResolver.insert(uri, contentValues);
        } catch (SQLiteFullException e) {
            ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e);
        }
    }

    /**
     * ダウンロード要求の状態を設定し、エラー処理を行います.
     * @param request リクエスト
     * @param error エラーの原因
     */
    private void markForRetry(final DownloadRequest request, final ServerResult error) {
        // Marks the request with state 4 (ACTION_DL_INFO) before the failure is handled.
        request.setState(ACTION_DL_INFO);
        // Deletes the row's thumbnail, looked up by the request's category as the row key.
        deleteThumbnail(request.category, request.contentNo, request.sourceType, null);
        // handleError then sets the status and broadcasts.
        handleError(request, error);
    }

    /**
     * 全ユーザデータのシンクを行います.
     * @param in サーバから取得したJSON
     * @return result 処理結果(正常終了時は0,エラー時はエラーコード) */
    private int parseUserDataAll(final InputStream in) {
        // Reads the whole reply into one string, parses it as one object and applies every
        // extBookData entry's userData inside one transaction. It returns 6 on a user stop, 51004
        // for bad JSON, 31014 for stream errors, and 0 otherwise.
        ErrorLogger.logInfo("SCCloudShelfService", "call parseUserDataAll");
        int result = 0;
        if (in == null) {
            return 31014;
        }

        BufferedReader br;

        // 取得したファイルを1つのstringデータとする
        try {
            br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return 31014;
        }
        // The full body is accumulated here.
        StringWriter writer = new StringWriter();
        BufferedWriter bw = new BufferedWriter(writer);

        // Line breaks are dropped as the body is joined.
        String line = null;
        while (true) {
            try {
                line = br.readLine();
                if (line == null) {
                    break;
                } else {
                    bw.write(line);
                    bw.flush();
                }
            } catch (IOException e) {
                try {
                    bw.close();
                    writer.close();
                    br.close();
                } catch (IOException e1) {
                    return 31014;
                }
                return 31014;
            }
        }
        // The whole body as one string.
        final String jsonStr = writer.toString();

        // The whole body is logged.
        ErrorLogger.logError("SCCloudShelfService", "JSON : " + jsonStr);
        // Writer/Readerを閉じる
        try{
            bw.close();
        } catch(IOException e) { }
        try {
            writer.close();
        } catch(IOException e) { }
        try{
            br.close();
        } catch(IOException e) { }

        try {
            // JSON
            final Object jsonBook = new JSONTokener(jsonStr).nextValue();
            // A top-level value that is not an object fails with 51004.
            if (!jsonBook.getClass().isAssignableFrom(JSONObject.class)) {
                return 51004;
            }
            JSONObject dataJson = (JSONObject) jsonBook;

            // One downloader applies every entry.
            BookmarkDownloader bkdl = new BookmarkDownloader(context);
            // A body without extBookData commits an empty transaction and returns 0.
            if (dataJson.has("extBookData")) {
                JSONArray extBookData = dataJson.getJSONArray("extBookData");
                // The transaction opens only once the array is known.
                startTransaction();
                // Entries are applied in array order.
                for (int i = 0; i < extBookData.length(); i++) {
                    // A user stop rolls back everything applied so far.
                    if (cancelledByUser) {
                        endTransaction(false);
                        ErrorLogger.logError("SCCloudShelfService",
                                "\u30e6\u30fc\u30b6\u6307\u793a\u306b\u3088\u308bfor2\u6587\u3092\u629c\u3051\u308b in parseUserData");
                        return 6;
                    }
                    JSONObject extBook = extBookData.getJSONObject(i);
                    // Entries without userData are passed over.
                    if (extBook.has("userData")) {
                        // Each entry is applied with false as the update flag.
                        bkdl.syncFromJson(extBook.getJSONObject("userData"), false);
                    }
                }
                ErrorLogger.logInfo("SCCloudShelfService", "end bkdl.updateBooksDB");
            }
        } catch (JSONException e) {
            endTransaction(false);
            return 51004;
        }
        // A body without extBookData also reaches this commit.
        endTransaction(true);
        reportProgress(buildProgressMessage(
                9, 0, 0, 0));
        return result;
    }

    /**
     * 取得したコンテンツ情報をProviderに書き込みます.
     * @param syncMode 同期モード(1:リストの取得)
     * @return 処理結果のステータス
     */
    private int writeContentsToDb(final int syncMode) {
        // 空き容量確認
        final long freeSize = CloudShelfDownloader.getExternalFreeBytes();
        // 空き容量が取得できなければエラー
        if (freeSize == -1) {
            // An unknown free-space value fails with status 120 before anything is written.
            ServerResult error = new ServerResult(120, 21001);
            return error.status;
        }
        // 空き容量が100000バイト未満ならエラーにする
        if (100000L > freeSize) {
            // Under 100000 free bytes also fails with 120.
            ErrorLogger.logError("SCCloudShelfService", "writeDB: Capacity_Shortage_Error");
            ServerResult error = new  ServerResult(120, 21002);
            return error.status;
        }


        // Rebuilt for each entry from its contents id.
        String where = "";
        Cursor cur = null;

        Uri uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "contents");

        // The clients must be open before the loop, which queries through contentsClient directly.
        openAllClients();

        // 5 when the cover file already exists and is non-empty, 4 otherwise. It is passed as the
        // cloud-shelf row status, so only entries without a cover wait (status 4) for the
        // thumbnail download chain.
        int downloadMethod = 0;
        // 2 for a subscription item, 1 for the two dictionary MIME types, 0 otherwise.
        int contentType = 0;

        String[] columns = {
                ContentsColumns.CONTENT_ID,
                ContentsColumns.COVER_PATH,
                ContentsColumns.COVER_FILE,
                ContentsColumns.DOWNLOAD_STATE
        };

        // Per-step nanosecond totals, logged and reset every 500 entries.
        long subscriptTime = 0;
        long contentsTime = 0;
        long addDownloadTime = 0;

        // Entries written so far, used for the timing log.
        int count = 0;
        // The MW transaction wraps the contents and subscript writes.
        startTransaction();

        // A second transaction on the cloud-shelf provider wraps the row inserts; both are ended
        // together on every exit below.
        recordCloudShelfTransaction();
        ErrorLogger.logInfo("SCCloudShelfService",
                "\u30c7\u30fc\u30bf\u6570=" + entries.size());
        // Entries in parse order; the list is cleared on every exit.
        for (ContentsInfoHolder entry : entries) {
            ErrorLogger.logInfo("SCCloudShelfService",
                    "         title=" + entry.bookInfo.title);
            // A user stop abandons the batch only in mode 1 (the list sync); other modes keep
            // writing.
            if (cancelledByUser) {
                // Mode 1 rolls back both transactions, closes the clients and returns 6.
                if (syncMode == 1) {
                    ErrorLogger.logError("SCCloudShelfService",
                            "\u505c\u6b62\u6307\u793a\u304c\u3042\u3063\u305f\u306e\u3067for\u6587\u3092\u629c\u3051\u308b");
                    entries.clear();
                    endTransaction(false);
                    recordTransaction(false);
                    releaseClients();
                    return 6;
                }
                // Other modes log the stop and continue.
                ErrorLogger.logError("SCCloudShelfService",
                        "\u505c\u6b62\u6307\u793a\u304c\u3042\u3063\u305f\u304c\u300c\u30ea\u30b9\u30c8\u306e\u53d6\u5f97(SYNC_MODE_LIST)\u300d\u3067\u306a\u3044\u306e\u3067\u7d9a\u884c\u3059\u308b");
            }
            // The parsed book details for this entry.
            final BookDetail book = entry.bookInfo;
            // An entry without a content id rolls back the batch with 250 and 51011.
            if (UrlNormalizer.isEmpty(book.contentId)) {
                ErrorLogger.logError("SCCloudShelfService",
                        "KJFContentsTable.CONTENTS_ID : invalid data");
                endTransaction(false);
                recordTransaction(false);
                releaseClients();
                return new ServerResult(250, 51011).status;
            }
            // The escaped and quoted id is reused for the update below.
            String contentsId = "'" + UrlNormalizer.escapeQuotes(book.contentId) + "'";
            where = ContentsColumns.CONTENT_ID + "=" + contentsId;
            // The existing contents row decides between update and insert and supplies the cover
            // path.
            try {
                cur = contentsClient.query(uri, columns, where, null, null);
            } catch (SQLiteFullException e) {
                ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e);
                endTransaction(false);
                recordTransaction(false);
                releaseClients();
                return new ServerResult(120, 21002).status;
            } catch (Exception e) {
                ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e);
                endTransaction(false);
                recordTransaction(false);
                releaseClients();
                return new ServerResult(270, 71037).status;
            }

            // A null cursor rolls back with 220 and 21009.
            if (cur == null) {
                ErrorLogger.logError("SCCloudShelfService", "cur == null.");
                endTransaction(false);
                recordTransaction(false);
                releaseClients();
                return new ServerResult(220, 21009).status;
            }

            // Zero means a new content, one an update; more fails the batch below.
            final int rowCount = cur.getCount();
            // Empty defaults mean no cover is known.
            String coverPath = "";
            String coverFile = "";
            int download_state = 0;
            // Only a single row is read.
            if (rowCount == 1) {
                try {
                    cur.moveToFirst();
                    coverPath = cur.getString(cur.getColumnIndex(ContentsColumns.COVER_PATH));
                    coverFile = cur.getString(cur.getColumnIndex(ContentsColumns.COVER_FILE));
                    download_state = cur.getInt(cur.getColumnIndex(ContentsColumns.DOWNLOAD_STATE));
                } catch (Exception e){
                    cur.close();
                    releaseClients();
                    return new ServerResult(220, 21009).status;
                }
            }
            cur.close();
            // A stored cover path is checked on disk, mapped to the external storage root first.
            if (coverPath != null && coverPath.length() > 0)
            {
                // toExternalStoragePath maps the stored "/sdcard/SND/..." form onto the real
                // storage root.
                File dlFile = new File(CloudShelfSyncService.toExternalStoragePath(coverPath));
                // length() is 0 for a missing file, so both tests fail for it.
                long fileSize = dlFile.length();
                // A present, non-empty cover file means no thumbnail download is needed.
                if (dlFile.exists() && fileSize > 0)
                {
                    downloadMethod = 5;             // ダウンロード済みファイルが存在した場合
                }
                else
                {
                    downloadMethod = 4;              // ダウンロード済みファイルが存在しない場合
                }
            }
            else
            {
                downloadMethod = 4;
            }
            // Server-side download details parsed with this entry.
            DownloadContentInfo info = entry.downloadContentInfo;

            // The cloud-shelf row is written before the contents row, so a later failure is
            // covered by the cloud-shelf rollback.
            try {
                long now = System.nanoTime();

                // Format 0, no font URL, and the chosen status (4 or 5); the subscription id goes
                // in the font id slot.
                addDownloadListWithFlag(0, info.alt, info.category, info.contentId,
                        info.ticketUrl,
                        info.contentUrl, info.checksum,
                        info.thumbnailUrl, info.bookinfoUrl,
                        info.network, info.ackUrl, info.subscriptionId,
                        null, downloadMethod);
                addDownloadTime += System.nanoTime() - now;
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // The shared values are cleared and rebuilt for this entry's contents row.
            contentValues.clear();
            // The contents id is the key column of the row.
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.CONTENT_ID, book.contentId);
            // A subscription item records its parent subscription id.
            if (info.subscriptionId != null && info.subscriptionId.length() > 0) {
                contentType = 2;
                UrlNormalizer.putInt(contentValues, ContentsColumns.CONTENT_TYPE, contentType);
                UrlNormalizer.putQuoted(contentValues, ContentsColumns.PARENT_ID, info.subscriptionId);
            } else if ("application/x-sharp-xmdf-dict".equals(book.mimeType)
                        || "application/x-sharp-neo-xmdf-dict".equals(book.mimeType)) {
                // Dictionary MIME types get content type 1.
                contentType = 1;
                UrlNormalizer.putInt(contentValues, ContentsColumns.CONTENT_TYPE, contentType);
            } else {
                // Ordinary books get content type 0.
                contentType = 0;
            }
            // The content type is written for every branch.
            UrlNormalizer.putInt(contentValues, ContentsColumns.CONTENT_TYPE, contentType);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.TITLE, book.title);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.AUTHOR, book.author);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.AUTHOR_ID, book.authorId);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.AUTHOR_NAME, book.authorName);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.AUTHOR_NAME_KANA, book.authorNameKana);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.EXPIRE_DATE, book.expireDate);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.PRICE, book.price);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.SERIES_ID, book.seriesId);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.SERIES_NAME, book.seriesName);

            UrlNormalizer.putQuoted(contentValues, ContentsColumns.SERIES_KANA, book.seriesKana);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.FILE_NAME2, book.fileName2);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.FILE_SIZE2, book.fileSize2);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.FILE_HASH, book.fileHash);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.DETAIL_URL, book.detailUrl);

            UrlNormalizer.putQuoted(contentValues, ContentsColumns.START_DATE, book.startDate);
            UrlNormalizer.putInt(contentValues, ContentsColumns.VOLUME_NO, book.itemCount);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.FILE_SIZE, book.fileSize);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.CATEGORY_ID, book.categoryId);

            // The MIME type is written only on insert, so an existing row keeps its own.
            if(rowCount == 0)
            {
                UrlNormalizer.putQuoted(contentValues, ContentsColumns.MIME_TYPE, book.mimeType);
            }
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.NOT_AFTER, book.notAfter);

            // A new row gets the default cover path under /sdcard/SND/0001/covers/ with the
            // content id as file name.
            if (rowCount == 0)
            {
                UrlNormalizer.putQuoted(contentValues, ContentsColumns.COVER_PATH, "/sdcard/SND/0001/covers/" + book.contentId + ".jpg");
            }
            else
            {
                // An existing cover path is normalized to the /sdcard form; an empty one is left
                // as stored.
                if(coverPath != null && coverPath.length() != 0)
                {
                    UrlNormalizer.putQuoted(contentValues, ContentsColumns.COVER_PATH,
                            CloudShelfSyncService.toSdcardPath(coverPath));
                }
            }

            //UPDATE_DATE
            final String currentTime = ServerConfig.SLASH_DATE_TIME_FORMAT.format(new Date());
            // Every write stamps the current time in the slash layout.
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.UPDATE_DATE, currentTime);

            // A new row starts with a null display name.
            if (rowCount == 0)
            {
                String displayName = null;
                UrlNormalizer.putQuoted(contentValues, ContentsColumns.DISPLAY_NAME, displayName);
            }
            // The download state is reset to 0 on every write.
            UrlNormalizer.putInt(contentValues, ContentsColumns.DOWNLOAD_STATE, 0);

            // A row in download state 1 that names a cover file has its cover directory and file
            // cleared.
            if (download_state == 1 && coverFile != null)
            {
                UrlNormalizer.putQuoted(contentValues, ContentsColumns.COVER_DIR, null);
                UrlNormalizer.putQuoted(contentValues, ContentsColumns.COVER_FILE, null);
            }

            // The download count is reset to 0.
            UrlNormalizer.putInt(contentValues, ContentsColumns.DOWNLOAD_COUNT, 0);

            // One existing row: update through the contents client.
            if (rowCount == 1) {
                where = ContentsColumns.CONTENT_ID + "=" + contentsId;
                try {
                    long now = System.nanoTime();

                    contentsClient.update(uri, contentValues, where, null);
                    contentsTime += System.nanoTime() - now;
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e);
                    entries.clear();
                    endTransaction(false);
                    recordTransaction(false);
                    releaseClients();
                    return new ServerResult(120, 21002).status;
                } catch (Exception e) {
                    ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e);
                    entries.clear();
                    endTransaction(false);
                    recordTransaction(false);
                    releaseClients();
                    return new ServerResult(270, 70037).status;
                }
            } else if (rowCount == 0) {
                // New row: insert through the resolver rather than the client.
                try {
                    long now = System.nanoTime();

                    contentResolver.insert(uri, contentValues);
                    contentsTime += System.nanoTime() - now;
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e);
                    entries.clear();
                    endTransaction(false);
                    recordTransaction(false);
                    releaseClients();
                    return new ServerResult(120, 21002).status;
                } catch (Exception e) {
                    ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e);
                    entries.clear();
                    endTransaction(false);
                    recordTransaction(false);
                    releaseClients();
                    return new ServerResult(270, 71037).status;
                }

            } else {
                // Several rows for one id fail the batch with 220 and 21009.
                ErrorLogger.logVerbose("SCCloudShelfService",
                        "Error: writeDbForMstInfo: detail = 20009");
                entries.clear();
                endTransaction(false);
                recordTransaction(false);
                releaseClients();
                return new ServerResult(220, 21009).status;
            }

            // Subscription items also update the subscript table.
            if (info.subscriptionId != null && info.subscriptionId.length() > 0) {
                long now = System.nanoTime();

                // The order date (detailUrl) goes in as the purchase date and the start date as
                // the end date.
                updateSubscriptDb(info.subscriptionId, info.contentId, book.detailUrl, book.startDate);
                subscriptTime += System.nanoTime() - now;
            }

            // Timing is logged after every 500th entry and the totals restart.
            if ((count + 1) % 500 == 0) {
                ErrorLogger.logDebug("SCCloudShelfService", "commit " + (count - 499) + " to " +
                        count + ". addDownload: " +
                        addDownloadTime +
                        ", mst_subscription: " + subscriptTime + ", mst_content: " + contentsTime);
                subscriptTime = 0;
                contentsTime = 0;
                addDownloadTime = 0;
            }
            // Counts written entries for the next timing log.
            count++;
        }
        // A clean pass also empties the list, so entries are written once.
        entries.clear();
        // Both transactions are committed in the same order they are ended on failure.
        endTransaction(true);
        recordTransaction(true);
        releaseClients();
        return new ServerResult(0).status;
    }

    /**
     * クラウド書棚からメッセージとおすすめを削除します.
     */
    private void deleteMessageAndRecommend() {
        // Deletes every cloud-shelf row whose action is 5 or 6; a failure is logged with count -1.
        ErrorLogger.logInfo("SCCloudShelfService", "deleteMessageAndRecommend");

        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
        String syncType = CloudShelfColumns.ACTION;
        // The same actions that resetKJFDownloadTable deletes.
        String where = syncType + "='6' OR " + syncType + "='5'";

        int count;
        try {
            count = contentResolver.delete(uri, where, null);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            count = -1;
        }
        ErrorLogger.logInfo("SCCloudShelfService", "deleteMessageAndRecommend: count = " + count);
    }


    /**
     * 処理種別が通知対象であれば、進捗をブロードキャストします.
     * @param finish 処理済み件数
     * @param total 全件数
     * @param action 処理種別
     */
    private void notifyProgress(int finish, int total, int action) {
        // Only action-7 requests report progress.
        if (!isDeleteAction(action))
        {
            return;
        }

        // Sends the processed and total values to the progress broadcast.
        service.broadcastCloudShelfProgressChanged(finish, total);
    }
    
    /**
     * Batch size kept beside the other constants.
     */
    static final int DEFAULT_BATCH_SIZE = 4;
    
    /**
     * Same object as context, set by the constructor.
     */
    private Context appContext;
    /**
     * Same object as service; runThumbnailDownload and reportPauseError broadcast through this
     * name.
     */
    private SCService cloudShelfService;
    /**
     * Same object as downloadClient; runThumbnailDownload downloads through this name.
     */
    private CloudShelfDownloader contentDownloader;
	
    /**
     * Ends the cloud-shelf provider transaction by inserting into its "commit" or "rollback" URI;
     * it pairs with recordCloudShelfTransaction, and failures are only logged.
     */
    private void recordTransaction(boolean commit) {
        Uri contentUri = ProviderContract.CONTENT_URI;
        Uri rollbackUri = Uri.withAppendedPath(contentUri, "rollback");
        Uri commitUri = Uri.withAppendedPath(contentUri, "commit");
		ErrorLogger.logInfo("SCCloudShelfService", "Start Transaction");
		try {
			if (commit) {
				contentResolver.insert(commitUri, contentValues);
			} else {
				contentResolver.insert(rollbackUri, contentValues);
			}
		} catch (SQLiteFullException exception) {
			ErrorLogger.logError("SCCloudShelfService",
					"SQLiteFullException = " + exception);
		} catch (Exception e) {
			ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e);
		}
	}
    
    /**
     * Closes and nulls the contents client.
     */
    private void closeContentsClient() {
        if (contentsClient != null) {
            contentsClient.close();
            contentsClient = null;
        }
    }
    
    /**
     * Closes and nulls the cloud-shelf client.
     */
    private void closeFClient() {
        if (cloudShelfClient != null) {
            cloudShelfClient.close();
            cloudShelfClient = null;
        }
    }
    
    /**
     * Closes and nulls the author client.
     */
    private void closeTransactionClient() {
        if (authorClient != null) {
            authorClient.close();
            authorClient = null;
        }
    }
    
	/**
	 * Removes the listed dropped-out contents from the cloud shelf. For each id it deletes the
	 * single cloud-shelf row if one exists. If a contents row exists it sets CLOUD_SHELF_FLAG to
	 * 1, and NO_PRODUCT_FLAG too when the product is empty, null or "null". It returns the status
	 * part of a failure, or 0.
	 */
	private int writeDatabase() {
		Cursor cur = null;

		// A free-space check comes before any write, as in writeContentsToDb.
		long size = CloudShelfDownloader.getExternalFreeBytes();
		if (size == -1) {
			return new ProgressState(120, 21001).status;
		}
		// Under 100000 free bytes fails with 120.
		if (100000L > size) {
			ErrorLogger.logError("SCCloudShelfService",
					"writeDB: " + "Capacity_Shortage_Error");
			return new ProgressState(120, 21002).status;
		}

		// Contents rows are read for their product value.
		Uri URI_CONTENTS = Uri.withAppendedPath(ContentProviderUtils.MW_URI,
				"contents");
		final String[] Cols_CONTENTS = { ContentsColumns.CONTENTS_ID,
				ContentsColumns.PRODUCT };
		final String whereA_CONTENTS_ID = "=";
		final String whereB = "'";
		final String whereC = "'";

		// Cloud-shelf rows are matched by contents id.
		Uri URI_FCloudShelf = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
		final String[] Cols_FCloudShelf = { CloudShelfTable.COLUMN_ID };
		final String whereA_FCloudShelf = "=";
		final String whereB_FCloudShelf = "'";
		final String whereC_FCloudShelf = "'";

		// Both the MW and the cloud-shelf transactions cover this pass.
		startTransaction();
		// The cloud-shelf transaction is ended together with the MW one on every exit.
		recordCloudShelfTransaction();

		// Ids in the order the dropOut lists gave them.
		for (DownloadContentInfo info : downloadInfos) {
			{
				// An empty id rolls back the whole pass with 250 and 51011.
				if( UrlNormalizer.isEmpty( info.contentId )) {
					ErrorLogger.logError("SCCloudShelfService","KJFContentsTable.CONTENTS_ID : invalid data");
					endTransaction( false );
					recordTransaction( false );
					return new ProgressState( 250, 51011 ).status;
				}

				// The id is escaped and quoted for the cloud-shelf lookup.
				String wSelect = CloudShelfColumns.CONTENTS_ID
						+ whereA_FCloudShelf + whereB_FCloudShelf
						+ UrlNormalizer.escapeQuotes(info.contentId)
						+ whereC_FCloudShelf;
				try {
					cur = contentResolver.query(URI_FCloudShelf,
							Cols_FCloudShelf, wSelect, null, null);
				} catch (SQLiteFullException exception) {
					ErrorLogger.logError("SCCloudShelfService",
							"SQLiteFullException = " + exception);
					endTransaction(false);
					recordTransaction(false);
					return new ProgressState(120, 21002).status;
				} catch (Exception e) {
					ErrorLogger
							.logDebug("SCCloudShelfService", "Exception = " + e);
					endTransaction(false);
					recordTransaction(false);
					return new ProgressState(270, 71037).status;
				}
				if (cur == null) {
					ErrorLogger.logError("SCCloudShelfService", "cur == null.");
					endTransaction(false);
					recordTransaction(false);
					return new ProgressState(220, 21009).status;
				}
				int count = cur.getCount();
				cur.close();
				// Only a single matching cloud-shelf row is deleted; zero or several are left.
				if (count == 1) {
					contentResolver.delete(URI_FCloudShelf, wSelect, null);
				}

				// The same id is then looked up in the contents table.
				String wSelectC = ContentsColumns.CONTENTS_ID
						+ whereA_CONTENTS_ID + whereB
						+ UrlNormalizer.escapeQuotes(info.contentId)
						+ whereC;
				try {
					cur = contentResolver.query(URI_CONTENTS, Cols_CONTENTS,
							wSelectC, null, null);
				} catch (SQLiteFullException exception) {
					ErrorLogger.logError("SCCloudShelfService",
							"SQLiteFullException = " + exception);
					endTransaction(false);
					recordTransaction(false);
					return new ProgressState(120, 21002).status;
				} catch (Exception e) {
					ErrorLogger
							.logDebug("SCCloudShelfService", "Exception = " + e);
					endTransaction(false);
					recordTransaction(false);
					return new ProgressState(270, 71037).status;
				}
				if (cur == null) {
					ErrorLogger.logError("SCCloudShelfService", "cur == null.");
					endTransaction(false);
					recordTransaction(false);
					return new ProgressState(220, 21009).status;
				}
				count = cur.getCount();
				// An empty product means the NO_PRODUCT_FLAG check below is true.
				String product = "";
				if (count == 1) {
					try {
						cur.moveToFirst();
						product = cur.getString(cur
								.getColumnIndex(ContentsColumns.PRODUCT));
					} catch (Exception e) {
						cur.close();
						return new ProgressState(220, 21009).status;
					}
				}
				cur.close();
				// A single contents row is flagged; zero or several rows are left alone.
				if (count == 1) {
					contentValues.clear();
					UrlNormalizer.putInt(contentValues,
							ContentsColumns.CLOUD_SHELF_FLAG, 1);

					// An empty, null or "null" product also sets NO_PRODUCT_FLAG.
					if (product == null || product.length() == 0
							|| product.equals("null")) {
						UrlNormalizer.putInt(contentValues,
								ContentsColumns.NO_PRODUCT_FLAG, 1);
					}
					try {
						contentResolver.update(URI_CONTENTS,
								contentValues, wSelectC, null);
					} catch (SQLiteFullException exception) {
						ErrorLogger.logError("SCCloudShelfService",
								"SQLiteFullException = "
										+ exception);
						endTransaction(false);
						recordTransaction(false);
						return new ProgressState(120, 21002).status;
					} catch (Exception e) {
						ErrorLogger.logDebug("SCCloudShelfService",
								"Exception = " + e);
						endTransaction(false);
						recordTransaction(false);
						return new ProgressState(270, 71037).status;
					}
				}
			}
		}
		// Cleared only after every id succeeded; an early return leaves the ids in the list for
		// the next call.
		this.downloadInfos.clear();
		endTransaction(true);
		recordTransaction(true);
		return new ProgressState(0).status;
	}
    
    
	/**
	 * Reads the header object's count. nextString also accepts a JSON number, so "count":950 and
	 * "count":"950" both give 950, and only a positive value replaces contentTotal.
	 */
	private void parseExpectedCount(JsonReader reader, int kj)
			throws IOException {

		// The header must be an object.
		reader.beginObject();
		String expectedCount = null;
		while (reader.hasNext()) {
			String name = reader.nextName();
			// A null count is skipped like any other member.
			if (name.equals("count") && reader.peek() != JsonToken.NULL) {
				expectedCount = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		// Integer.valueOf(null) throws, so a header without a count fails the page.
		int contentTotal = Integer.valueOf(expectedCount);
		// A zero or negative count leaves contentTotal as it was.
		if (0 < contentTotal){
			this.contentTotal = contentTotal;
		}
	}
    
    /**
     * Begins a cloud-shelf provider transaction by inserting into its "transaction" URI;
     * recordTransaction ends it.
     */
    private void recordCloudShelfTransaction() {
        Uri transactionUri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "transaction");
		ErrorLogger.logInfo("SCCloudShelfService", "Start Transaction cloudshelf");
		try {
			contentResolver.insert(transactionUri, contentValues);
		} catch (SQLiteFullException exception) {
			ErrorLogger.logError("SCCloudShelfService",
					"SQLiteFullException = " + exception);
		} catch (Exception e) {
			ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e);
		}
	}
    
    /**
     * Downloads one request's thumbnail, deletes its content file, and marks the row finished
     * (status 5). It returns 0 on success and -1 when it paused, failed or the action was not 7;
     * each failure has already gone through handleError or resetFilename.
     */
    private int runThumbnailDownload(DownloadRequest r) {
        ErrorLogger.logError("SCCloudShelfService", "doDownloadThumbnail start");
        int pauseReason = 0;

        // Phase 4 means the thumbnail is done.
        r.phase = 0;

        // processedCount 0 and resultCode 100 make onProgress pass counts through unchanged.
        resetProgress(false);

        // Loops until the thumbnail phase is reached.
        while (4 != r.phase) {
            // A pause found here ends the call; reason 4 aimed at another download continues.
            if (checkAbort(r.action)) {
                pauseReason = checkPauseReason(r);
                if (pauseReason != 0) {
                    return -1;
                }
            }
            // A request already in phase 4 is only logged.
            if (r.checkPhase(4)) {
                ErrorLogger.logInfo("SCCloudShelfService",
                        "request = " + r);
            } else {
                ErrorLogger.logInfo("SCCloudShelfService", "DL thumbnail");
                // The downloader reports progress through onProgress while it runs.
                ProgressState progState = contentDownloader.downloadThumbnail(r);
                if (progState.status != 0) {
                    ErrorLogger.logInfo("SCCloudShelfService", "Error: DL thumbnail");
                    // A failed download resets the row's files and reports the failure.
                    resetFilename(r, progState);
                    return -1;
                }
                // Marks the thumbnail phase done.
                r.setPhase(4);
                // Passes the download id and 100 to the progress broadcast.
                notifyProgress(r.downloadId, 100,
                        r.action);
                // getProgress reads 100 for this item from now on.
                completedCount = 100;
                processedCount = 100;
                break;
            }
        }
        // The content file under /SND/0001/contents/ named by the request's file name is removed.
        String filePath = UrlNormalizer.buildExternalPath(
                "/SND/0001/contents/", r.fileName);
        UrlNormalizer.deleteFile(filePath);
        ErrorLogger.logInfo("SCCloudShelfService", "start sync");
        // SCExecSync.sync() runs before the action check.
        SCExecSync.sync();
        ErrorLogger.logInfo("SCCloudShelfService", "sync completed");
        ErrorLogger.logInfo("SCCloudShelfService", "download completed");
		// Only action 7 reaches the success path.
		if (r.action != 7) {
			ErrorLogger.logVerbose("SCCloudShelfService",
					"Not Support action= " + r.action);
			r.errorDetail = 71008;
			ErrorLogger.logVerbose("SCCloudShelfService", "Error: "
					+ "Not_Support_Action_Error = "
					+ r.errorDetail);
            handleError(r, new ProgressState(270, 71008));
			pauseReason = -1;
			return pauseReason;
		}

        // Shelf observers are told only when the request asks for it.
        if (r.needsShelfRefresh()) {
            contentResolver.notifyChange(
                    ContentProviderUtils.ALLSHELF_CHANGED_URI,
                    null);
        }

        // Observers of downloaded books are always told.
        contentResolver.notifyChange(
                ContentProviderUtils.BOOK_DOWNLOADED_URI,
                null);
        // Status 5 is the finished state that getProgress reports as 100 and deleteAll removes.
        r.status = 5;

        // A failed row write fails the request with 270 and 71014.
        if (!updateDb(r)) {
            handleError(r, new ProgressState(270, 71014));
            return -1;
        }

        // The per-row status broadcast comes before the thumbnail change broadcast.
        cloudShelfService.broadcastCloudShelfStatusChanged(
                r.downloadId, r.status);
        cloudShelfService
                .broadcastCloudShelfThumbnailChanged(
                        r.downloadId);
        // The contents row's cover path is pointed at the covers folder using the request's file
        // name.
        updateCoverPath(r.fileName);

        // Success: the row is finished.
        return 0;
    }
    
	/**
	 * Turns the pause reason in syncState into a reset and a failure for this request. It returns
	 * -1 when the request was stopped, and 0 when a per-item cancel targets another download,
	 * which is then ended so this request continues.
	 */
	private int checkPauseReason( DownloadRequest request ) {
		int result = 0;

		// syncState was set by the checkAbort call just before.
		switch (syncState) {
		case PAUSE_REASON_1:
			resetFilename(request,
					new ProgressState(120, 21001));
			result = -1;
			break;
		case STATUS_PAUSED_2:
			resetFilename(request,
					new ProgressState(130, 31001));
			result = -1;
			break;

		case STATUS_PAUSED_3:
			resetFilename(request,
					new ProgressState(180, 81001));
			result = -1;
			break;

		// A per-item cancel stops this request only when the cancel targets its download id.
		case PAUSE_REASON_4:
			// getStatus holds the id set by cancel.
			int currentWideDownloadId = statusMonitor.getStatus();
			if (request.downloadId == currentWideDownloadId) {
				resetFilename(request,
						new ProgressState(280, 81001));
				result = -1;
			} else {
				ErrorLogger.logInfo("SCCloudShelfService",
						"Requested donwloadId is not WORKING.");
				// A cancel for another id is ended here so this request proceeds.
				statusMonitor
						.setSyncing(false);
				result = 0;
				}
			break;

		// Any other value, including -1, fails with 270 and 71008.
		default:
			ErrorLogger.logVerbose("SCCloudShelfService",
					"ERROR: Not Support PAUSE_REASON");
			resetFilename(request,
					new ProgressState(270, 71008));
			result = -1;
			break;
		}
		return result;
	}
	
	/**
	 * Like handleReasonError, but for the single row id: reasons 1 to 3 give status 2, 2 or 3 with
	 * their detail, and other reasons only log.
	 */
	private void reportPauseError(int pauseReason, int id) {
		ProgressState result;
		// Stays -1 only on the default branch, which writes nothing.
		int status = UNSET_VALUE;

		switch (pauseReason) {
		case PAUSE_REASON_1:
			result = new ProgressState(120, 21001);
			status = 2;
			break;

		case PAUSE_REASON_2:
			 result = new ProgressState(130, 31001);
			 status = 2;
			break;

		case PAUSE_REASON_3:
			 result = new ProgressState(180, 81001);
			 status = 3;
			break;

		default:
			ErrorLogger.logInfo("SCCloudShelfService",
					"not support PAUSE_REASON");
			result = null;
			break;
		}

		// Only the three known reasons update and broadcast.
		if (null != result) {
			ErrorLogger.logInfo("SCCloudShelfService",
					"[res] result: " + result.status + " detail: "
						+ result.progress);
			// 81001 (cancel-all) does not raise an error broadcast.
			if (81001 != result.progress) {
				cloudShelfService
						.broadcastReceivedError(result.progress);
			}
            // updateStatus counts zero rows as success too.
            updateStatus(id, status, result.progress);
            cloudShelfService
.broadcastCloudShelfStatusChanged(id, status);
        }
    }
	
	/**
	 * Writes the given values to the single row whose DOWNLOAD_ID equals downloadId; null values,
	 * an exception or any count other than one give false.
	 */
	public boolean updateFieldsById(int downloadId, ContentValues values) {
		if (values == null) {
			ErrorLogger.logVerbose("SCCloudShelfService",
					"setFieldDataFromKJFCloudShelfTable: "
							+ "detail = 71027");
			return false;
		}
		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
		final String whereA = "=";
		final String whereB = "'";
		final String whereC = "'";
		// The id is quoted as digits.
		String selection = CloudShelfColumns.DOWNLOAD_ID + whereA
				+ whereB + String.valueOf(downloadId) + whereC;
		try {
			int updatedRecords = contentResolver.update(uri, values, selection, null);
			// Exactly one row must change.
			if (updatedRecords != 1) {
				ErrorLogger.logVerbose("SCCloudShelfService",
						"setFieldDataFromKJFCloudShelfTable: "
								+ "detail = 71005");
				return false;
			}
		} catch (Exception e) {
			ErrorLogger.logVerbose("SCCloudShelfService",
					"Exception = " + e.getMessage());
			return false;
		}

		return true;
	}
    
    /**
     * Returns one column of the single row whose DOWNLOAD_ID equals id; a null field, a query
     * failure, or zero or several rows give null.
     */
    public String readFieldFromDb(int id, String field) {
        if (field == null) {
            ErrorLogger.logInfo("SCCloudShelfService",
                    "Error: getFieldDataFromDB: detail = 71027");
            return null;
        }
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
		String[] Columns = { field };
		final String whereA = "=";
		final String whereB = "'";
		final String whereC = "'";
		// The id is quoted as digits.
		String selection = CloudShelfColumns.DOWNLOAD_ID + whereA
				+ whereB + String.valueOf(id) + whereC;
        Cursor cur = null;
        try {
            cur = contentResolver.query(uri,Columns, selection, null, null);
        } catch (Exception exception) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = "
                    + exception.getMessage());
            return null;
        }
        if (cur == null) {
            ErrorLogger.logInfo("SCCloudShelfService", "cur == null");
        } else {
            int count = cur.getCount();
            String result = null;
            // Exactly one row is required.
            if (count == 1) {
                if (cur.moveToFirst()) {
                    result = cur.getString(cur
                            .getColumnIndex(field));
                } else {
                    ErrorLogger
                            .logVerbose("SCCloudShelfService",
                                    "getFieldDataFromDB: Cursor is empty.");
                }
                cur.close();
                return result;
            }
            ErrorLogger.logVerbose("SCCloudShelfService",
                    "getFieldDataFromDB: detail = "
                            + 71005);
            cur.close();
        }
        return null;
    }

    /**
     * Starts a sync from the stored state with startDownload and showNotification set to true.
     */
    public void startSyncTypeOne(int downloadId, String url, int unused, boolean ignored) {
        // Content type -1 is passed as the runnable's count.
        startSyncWithDefaults(downloadId, url, -1, true, true, ignored);
    }

    /**
     * Makes onProgress report counts as percentages from 0.
     */
    public void resetProgress(boolean ignored) {
        processedCount = 0;
        resultCode = 100;
    }

    /**
     * A full resync: epoch for all three times, mode 1 and offset -1, so every phase starts from
     * offset 0.
     */
    public void startSyncTypeTwo(int downloadId, String url, int unused, boolean ignored) {
        syncCloudShelfContent(downloadId, url,
                "19700101000000",
				"19700101000000",
				"19700101000000",
				1, -1, -1, true,
                true, ignored);
    }

    /**
     * Status 5 turns the notification flag on; startDownload stays off either way.
     */
    public void startSyncByStatus(int downloadId, String url, int status, boolean useRoaming) {
        if (status == 5) {
            startSyncWithDefaults(downloadId, url, -1, false, true, useRoaming);
        } else {
            startSyncWithDefaults(downloadId, url, -1, false, false, useRoaming);
        }
    }

    /**
     * Reads the stored resume state and starts the sync from it.
     */
    public void startSyncWithDefaults(int downloadId, String url, int contentType,
            boolean startDownload, boolean showNotification, boolean useRoaming) {
        // Defaults to epoch when nothing was stored.
        String syncStartDt = getLastSync(this.appContext,
				"19700101000000");
        String lastSyncDt = getLastSyncWorking(this.appContext,
                "19700101000000");
        String syncEndDt = getBookmarkLastSync(this.appContext,
                "19700101000000");
        // -1 when no page is pending.
        int offset = getLastSyncOffset(this.appContext, -1);
        // Defaults to phase 1 (the available list).
        int syncMode = getLastSyncMode(this.appContext, 1);
        // The last sync becomes the runnable's targetIds, the bookmark time its userData and the
        // working time its contentIds.
        syncCloudShelfContent(downloadId, url, syncStartDt, syncEndDt, lastSyncDt, syncMode,
                offset, contentType, startDownload, showNotification, useRoaming);
    }

    /**
     * Lists bookmark entries of type 3, lets ContentQueries.markUpdated adjust them, and upserts
     * each through BookmarkDao. It returns 2 when the listing fails and 0 otherwise.
     */
    public int countRemoteDb(Context context) {
		// The context argument is not used; appContext is.
		InfoEntry[] infos = BookmarkDao.listByType(appContext,
				3,
				null);
		// A null listing is a failure.
		if (infos == null) {
			return 2;
		} else {
			// A null result from markUpdated means nothing is upserted.
			infos = ContentQueries.markUpdated(appContext, infos);
			int length = (null != infos) ? infos.length : 0;
			for (int i = 0; i < length; i++) {
				BookmarkDao.upsert(appContext,
						infos[i]);
			}
		}
		return 0;
    }

    /**
     * Sets DETAIL to 4 on cloud-shelf rows whose content ContentQueries.repairMissingFiles
     * reports, limited to rows in status 7, inside one cloud-shelf transaction. It returns 2 when
     * the repair list is null and 0 otherwise.
     */
    public int countLocalDb(Context context) {
        // Ids whose files needed repair.
        String[] abnormalContentIds = ContentQueries.repairMissingFiles(this.appContext);
		if (abnormalContentIds == null) {
			return 2;
		}
		// Nothing to mark.
		if (0 == abnormalContentIds.length) {
			return 0;
		}
		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
		final String whereA = " ='";
		final String whereB = "' AND (";
		final String whereC = "='";
		final String whereD = "')";

		// The same values are written for every id.
		ContentValues values = new ContentValues();
		UrlNormalizer.putIntValue(values,
				CloudShelfColumns.DETAIL, 4);
		int length = abnormalContentIds.length;
		String wSelect = null;
		int count = 0;
		boolean success = true;

		// commits only if every update succeeded
		try {
			// The transaction opens before the first update.
			recordCloudShelfTransaction();

			// Ids are handled in array order; null and empty ids are passed over.
			for (; count < length; count++) {
				if (null != abnormalContentIds[count]) {
					// Empty ids are skipped.
					if ( 0 == abnormalContentIds[count].length() ) {
						continue;
					}
					// Builds contents_id = 'id' AND (status = '7') with the id inserted as given.
					wSelect = CloudShelfColumns.CONTENTS_ID +
		                    whereA + abnormalContentIds[count] +
		                    whereB + CloudShelfColumns.STATUS +
		                    whereC + 7 + whereD;
	            	try {
						// A failed update marks the pass for rollback but keeps going.
						contentResolver.update(uri, values, wSelect, null);
					} catch (Exception e) {
						ErrorLogger.logDebug(
								"SCCloudShelfService", "Exception = "
								+ e.getMessage());
						success = false;
					}
				}
			}
		} finally {
			// Commits only when every update succeeded, otherwise rolls back.
			recordTransaction(success);
		}

		// The result does not reflect the rollback.
		return 0;
	}
    /**
     * Base for the not_after cut-off: ACTION_UPDATE - 10 gives -10 days.
     */
    private static final int ACTION_UPDATE = 0;
    static final String LAST_SYNC_OFFSET_KEY = "lastsync_offset";
    static final String LAST_SYNC_MODE_KEY = "lastsync_mode";
    /**
     * Sync mode kept beside the preference keys.
     */
    static final int DEFAULT_LAST_SYNC_MODE = 4;
    /**
     * Nanoseconds spent in upsertSeries across entries.
     */
    long insertTimeNanos = 0;

    /**
     * Parses one downloadInfo entry into a ContentsInfoHolder. An entry whose not_after is more
     * than ten days in the past is skipped and returns 1. Otherwise its authors and series are
     * upserted at once, outside writeContentsToDb's transactions, and the holder is queued in
     * entries with 0 returned.
     */
    public int parseDownloadEntry(JsonReader reader) throws IOException {
        ContentsInfoHolder holder = new ContentsInfoHolder();
        DownloadContentInfo downloadInfo = holder.downloadContentInfo;
        BookDetail bookInfo = holder.bookInfo;
        // The per-entry scratch collections are reused and cleared.
        if (cachedValues == null) cachedValues = new ContentValues();
        else cachedValues.clear();
        // authorList holds only this entry's authors.
        if (authorList == null) authorList = new ArrayList<ContentValues>();
        else authorList.clear();
        // authorMaps holds only this entry's authors.
        if (authorMaps == null) authorMaps = new ArrayList<HashMap<String,String>>();
        else authorMaps.clear();

        // 各エントリはJSONObjectとなる
        reader.beginObject();
        // Once set, every remaining member of the entry is skipped.
        boolean skip = false;
        // Raw not_after text, converted after the loop.
        String publishing = null;
        // The raw volume string is parsed into itemCount after the loop.
        String volume = null;
        // The cut-off time: now minus ten days in GMT.
        Date publishingDate = null;

        // Members are read in any order.
        while (reader.hasNext()) {
            String name;
            name = reader.nextName();
            // After the cut-off decision, the rest of the entry is skipped.
            if (skip) {
                reader.skipValue();
                continue;
            }

            // A JSON null leaves the field unset.
            if (name.equals("alt") && reader.peek() != JsonToken.NULL) {
                downloadInfo.alt = reader.nextString();
            } else if (name.equals("category") && reader.peek() != JsonToken.NULL) {
                downloadInfo.category = reader.nextString();
            } else if (name.equals("content_id") && reader.peek() != JsonToken.NULL) {
                // The content id is kept in both halves of the holder.
                bookInfo.contentId = downloadInfo.contentId = reader.nextString();
            } else if (name.equals("ticket_url") && reader.peek() != JsonToken.NULL) {
                downloadInfo.ticketUrl = reader.nextString();
            } else if (name.equals("content_url") && reader.peek() != JsonToken.NULL) {
                downloadInfo.contentUrl = reader.nextString();
            } else if (name.equals("checksum") && reader.peek() != JsonToken.NULL) {
                downloadInfo.checksum = reader.nextString();
            } else if (name.equals("thumbnail_url") && reader.peek() != JsonToken.NULL) {
                downloadInfo.thumbnailUrl = reader.nextString();
            } else if (name.equals("bookinfo_url") && reader.peek() != JsonToken.NULL) {
                downloadInfo.bookinfoUrl = reader.nextString();
            } else if (name.equals("network") && reader.peek() != JsonToken.NULL) {
                downloadInfo.network = reader.nextString();
            } else if (name.equals("ack_url") && reader.peek() != JsonToken.NULL) {
                downloadInfo.ackUrl = reader.nextString();
            } else if (name.equals("subscription_id") && reader.peek() != JsonToken.NULL) {
                downloadInfo.subscriptionId = reader.nextString();
            } else if (name.equals("contentsInfo") && reader.peek() != JsonToken.NULL) {
                // contentsInfo is a nested object with the book details.
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    // The skip decision also applies inside the nested object.
                    if (skip) {
                        reader.skipValue();
                        continue;
                    }
                    // A not_after parsed in GMT before the cut-off skips the entry: a not_after 11
                    // days ago is skipped, one 9 days ago is kept.
                    if (name.equals("not_after") && reader.peek() != JsonToken.NULL) {
                        // Also kept for the bookInfo.notAfter conversion after the loop.
                        publishing = reader.nextString();
                        // nextString does not return null here.
                        if (null != publishing) {
                            // not_afterが10日以上前のエントリはスキップする
                            DateFormat fmt = ServerConfig.ISO_DATE_TIME_FORMAT;
                            TimeZone tz = ServerConfig.GMT_ZONE;
                            fmt.setTimeZone(tz);
                            // An unparseable not_after yields null and never skips the entry.
                            Date publishingGMTDate = fmt.parse(publishing, new ParsePosition(0));
                            if (publishingGMTDate != null) {
                                Calendar limitCalendar = Calendar.getInstance(tz);
                                // The cut-off is taken from the current time in GMT.
                                limitCalendar.add(Calendar.DATE, ACTION_UPDATE - 10);
                                publishingDate = limitCalendar.getTime();
                            }
                            // after() is strict, so a not_after exactly at the cut-off is kept.
                            if (publishingGMTDate != null && publishingDate != null &&
                                    publishingDate.after(publishingGMTDate)) {
                                skip = true;
                            }
                        }
                    }
                    else if (name.equals("series_id") && reader.peek() != JsonToken.NULL) {
                        bookInfo.seriesId = reader.nextString();
                    } else if (name.equals("title") && reader.peek() != JsonToken.NULL) {
                        bookInfo.title = reader.nextString();
                    } else if (name.equals("title_kana") && reader.peek() != JsonToken.NULL) {
                        // title_kana is stored in the author field.
                        bookInfo.author = reader.nextString();
                    } else if (name.equals("publisher_id") && reader.peek() != JsonToken.NULL) {
                        // publisher_id is stored in the expiry date field.
                        bookInfo.expireDate = reader.nextString();
                    } else if (name.equals("publisher_name") && reader.peek() != JsonToken.NULL) {
                        // publisher_name is stored in the price field.
                        bookInfo.price = reader.nextString();
                    } else if (name.equals("series_name") && reader.peek() != JsonToken.NULL) {
                        bookInfo.seriesName = reader.nextString();
                    } else if (name.equals("series_name_kana") && reader.peek() != JsonToken.NULL) {
                        bookInfo.seriesKana = reader.nextString();
                    } else if (name.equals("order_date") && reader.peek() != JsonToken.NULL) {
                        // order_date is converted to the slash layout and stored in detailUrl,
                        // which writeContentsToDb passes as the subscription purchase date.
                        bookInfo.detailUrl = changeTimeDisplay2(reader.nextString());
                    } else if (name.equals("start_date") && reader.peek() != JsonToken.NULL) {
                        // The start date is converted the same way.
                        bookInfo.startDate = changeTimeDisplay(reader.nextString());
                    } else if (name.equals("volume") && reader.peek() != JsonToken.NULL) {
                        // Kept raw; parsed into itemCount after the loop.
                        volume = reader.nextString();
                    } else if (name.equals("file_size") && reader.peek() != JsonToken.NULL) {
                        bookInfo.fileSize = reader.nextString();
                    } else if (name.equals("long_desc") && reader.peek() != JsonToken.NULL) {
                        bookInfo.longDesc = reader.nextString();
                    } else if (name.equals("mime_type") && reader.peek() != JsonToken.NULL) {
                        bookInfo.mimeType = reader.nextString();
                    }
                    else if (name.equals("authors") && reader.peek() != JsonToken.NULL) {
                        // An authors array resets the joined author strings.
                        reader.beginArray();
                        // Several authors are joined with commas: ids 7 then 9 give "7,9".
                        bookInfo.authorId = "";
                        bookInfo.authorName = "";
                        bookInfo.authorNameKana = "";
                        String delimiter = "";
                        while (reader.hasNext()) {
                            // Each map starts with the four AuthorTable columns set to null and
                            // then holds this author's own id, name and kana under them, so the
                            // second author's map holds "9", not the joined "7,9".
                            HashMap<String,String> cloudShelflistItemMap = new HashMap<String,String>() {{
                                put(AuthorTable.AUTHOR_ID_COLUMN, null);
                                put(AuthorTable.AUTHOR_COLUMN, null);
                                put(AuthorTable.AUTHOR_KANA_COLUMN, null);
                                put(AuthorTable.AUTHOR_SEX_COLUMN, null);
                            }};
                            // Each author is an object whose fields fill its own map.
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String tempName = reader.nextName();
                                if (tempName.equals("author_id") && reader.peek() != JsonToken.NULL) {
                                    cloudShelflistItemMap.put(AuthorTable.AUTHOR_ID_COLUMN, reader.nextString());
                                    // The delimiter is empty for the first author and a comma
                                    // afterwards.
                                    bookInfo.authorId += delimiter + cloudShelflistItemMap.get(AuthorTable.AUTHOR_ID_COLUMN);
                            } else if (tempName.equals("author_name") && reader.peek() != JsonToken.NULL) {
                                    cloudShelflistItemMap.put(AuthorTable.AUTHOR_COLUMN, reader.nextString());
                                    bookInfo.authorName += delimiter + cloudShelflistItemMap.get(AuthorTable.AUTHOR_COLUMN);
                                } else if (tempName.equals("author_name_kana") && reader.peek() != JsonToken.NULL) {
                                    cloudShelflistItemMap.put(AuthorTable.AUTHOR_KANA_COLUMN, reader.nextString());
                                    bookInfo.authorNameKana += delimiter + cloudShelflistItemMap.get(AuthorTable.AUTHOR_KANA_COLUMN);
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                            // Every author object adds a map, even one without an id.
                            authorMaps.add(cloudShelflistItemMap);
                            // Later authors are prefixed with a comma.
                            delimiter = SEPARATOR;
                        }
                        reader.endArray();
                    } else if (name.equals("genres") && reader.peek() != JsonToken.NULL) {
                        // Genres are joined the same way, into fileName2, fileSize2 and fileHash.
                        reader.beginArray();
                        // Cleared so only this entry's genres are joined.
                        bookInfo.fileName2 = "";
                        bookInfo.fileSize2 = "";
                        bookInfo.fileHash = "";
                        String delimiter = "";
                        while (reader.hasNext()) {
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String tempName = reader.nextName();
                                if (tempName.equals("genre_id") && reader.peek() != JsonToken.NULL) {
                                    // genre_id values joined with commas.
                                    bookInfo.fileName2 += delimiter + reader.nextString();
                                } else if (tempName.equals("genre_name") && reader.peek() != JsonToken.NULL) {
                                    bookInfo.fileSize2 += delimiter + reader.nextString();
                                } else if (tempName.equals("genre_name_kana")
                                        && reader.peek() != JsonToken.NULL) {
                                    bookInfo.fileHash += delimiter + reader.nextString();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                            delimiter = SEPARATOR;
                        }
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        // The entry object is closed before any write.
        reader.endObject();

        // A skipped entry writes nothing and is not queued.
        if (skip) {
            return ACTION_REMOVE;
        }

        // Builds the quoted author rows from authorMaps.
        prepareRows();

        // Times the author upserts.
        long startNanos = System.nanoTime();
        // Authors are written as soon as the entry is parsed.
        syncAuthorList();
        // Adds elapsed nanoseconds, not a count.
        authorCount += System.nanoTime() - startNanos;

        // The series values are rebuilt for each entry.
        if (bookValues == null) bookValues = new ContentValues();
        else bookValues.clear();

        // Quotes the three series values into bookValues.
        setSeriesValues(bookInfo.seriesId, bookInfo.seriesName, bookInfo.seriesKana);
        long insertStart = System.nanoTime();
        // Upserts the series keyed by its raw id.
        upsertSeries(bookInfo.seriesId, bookInfo.seriesName, bookInfo.seriesKana);
        insertTimeNanos += System.nanoTime() - insertStart;
        // Integer.parseInt(null) throws NumberFormatException, so a missing volume also leaves
        // itemCount at 0.
        try {
            bookInfo.itemCount = Integer.parseInt(volume);
        } catch(NumberFormatException nfe) {
            ErrorLogger.logInfo("SCCloudShelfService", "invalid volume: " + volume);
        }
        // A missing not_after gives null.
        bookInfo.notAfter = changeTimeDisplay2(publishing);
        // alt falls back to the title, then to the default title string.
        if (downloadInfo.alt == null || downloadInfo.alt.length() == 0) {
            if (bookInfo.title != null && bookInfo.title.length() > 0) {
                downloadInfo.alt = bookInfo.title;
            } else if (downloadInfo.alt == null || downloadInfo.alt.length() == 0) {
                downloadInfo.alt = context.getString(ResourceIds.StringIds.default_title);
            }
        }
        // Queued for writeContentsToDb.
        entries.add(holder);
        return 0;
    }

    /**
     * addDownloadList with func flag 0 and an explicit status; writeContentsToDb passes 4 or 5.
     */
    public boolean addDownloadListWithFlag(int format, String alt, String category, String contentsId,
            String ticketUrl, String contentUrl, String checksum, String thumbUrl,
            String bookInfoUrl, String network, String ack_url, String fontId, String fontUrl, int status)
    throws RemoteException {
        return addDownloadListWithFuncFlag(format, alt, category, contentsId,
                ticketUrl, contentUrl, checksum, thumbUrl, bookInfoUrl, network,
                ack_url, fontId, fontUrl, 0, status);
    }

    /**
     * Collects each content_id of one dropOut object into downloadInfos; other members are
     * skipped.
     */
    public int parseContentIds(JsonReader reader) throws IOException {
        reader.beginObject();
        String name;
        while (reader.hasNext()) {
            name = reader.nextName();

            // A JSON null content_id is skipped.
            if (name.equals("content_id") && reader.peek() != JsonToken.NULL) {
                DownloadContentInfo info = new DownloadContentInfo();
                info.contentId = reader.nextString();
                downloadInfos.add(info);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return 0;
    }

    /**
     * Reports completion without ending the download notifications.
     */
    public void notifyContentsUpdated(boolean zero, boolean downloadError) {
        notifyDownloadFinished(zero, downloadError, false);
    }

    /**
     * Broadcasts the sync result to the companion package, with result, end_dl and the current
     * errorCode. A success first forces a shelf refresh and reloads file info, and allFinished
     * also removes the sync notifications.
     */
    public void notifyDownloadFinished(boolean zero, boolean downloadError, boolean allFinished) {
        ErrorLogger.logError("SCCloudShelfService", "同期終了通知 サムネイルのDLが終了: " + allFinished);
        // The overall percentage restarts at 0 for the next sync.
        percent = 0.0;
        // 完了を通知
        if (zero) {
            // Forces every shelf view to refresh.
            contentResolver.notifyChange(
                    ContentProviderUtils.FORCE_REFRESH_ALL_SHELF_URI, null);
            ContentQueries.refreshFileInfo(context);
        }
        // The intent is limited to one package by setPackage.
        Intent intent = new Intent();
        // Only that package receives the result.
        intent.setPackage("jp.co.welrirel.exapps");
        intent.setAction("android.intent.action.SYNC_COMPLEATED");
        intent.putExtra("result", zero);
        intent.putExtra("end_dl", allFinished);
        intent.putExtra("error_code", errorCode);
        context.sendBroadcast(intent);

        // After a failed sync has reported 10001, the code goes back to 70021 so the next report
        // starts clean.
        if (!zero && errorCode == 10001) {
            // エラーコードをリセットする
            errorCode = 70021;
        }
        // Only a finished download chain removes the notifications.
        if (allFinished) {
            cancelSyncNotifications();
        }
    }

    /**
     * Binder entry: adds a row in waiting status 4 with func flag 0.
     */
    @Override
    public boolean addDownloadList(int format, String alt, String category, String contentsId,
            String ticketUrl, String contentUrl, String checksum, String thumbUrl,
            String bookInfoUrl, String network, String ack_url, String fontId, String fontUrl)
    throws RemoteException {
        // Status 4 puts the row in the thumbnail download queue.
        return addDownloadListWithFuncFlag(format, alt, category, contentsId,
                ticketUrl, contentUrl, checksum, thumbUrl, bookInfoUrl, network,
                ack_url, fontId, fontUrl, 0, 4);
    }

    // func_flag対応
    @Override
    public boolean addDownloadListWithFuncFlag(int format, String alt, String category,
            String contentsId, String ticketUrl, String contentUrl, String checksum,
            String thumbUrl, String bookInfoUrl, String network, String ack_url,
            String fontId, String fontUrl, int funcFlag, int status)
    throws RemoteException {
        // Validates a download description and upserts it as an action-7 cloud-shelf row.
        ErrorLogger.logInfo("SCCloudShelfService", "addDownloadList");
        // The request only carries values; the row is built in values below.
        DownloadRequest dl = new DownloadRequest();
        dl.alt = alt;
        // Category text maps to 1 (book), 2 (mgzn) or 3 (papr); anything else, or null, is -1 and
        // rejected below.
        if (category != null) {
            if ("book".equals(category)) {
                dl.category = 1;
            } else if ("mgzn".equals(category)) {
                dl.category = 2;
            } else if ("papr".equals(category)) {
                dl.category = 3;
            } else {
                dl.category = -1;
            }
        } else {
            dl.category = -1;
        }
        dl.contentsId = contentsId;
        dl.ticketUrl = ticketUrl;
        dl.contentUrl = contentUrl;
        dl.checksum = checksum;
        dl.thumbnailUrl = thumbUrl;
        dl.bookInfoUrl = bookInfoUrl;
        // Network text maps "any" to 0 and "lan" to 1; anything else, or null, is -1 and rejected
        // below.
        if (network != null) {
            if ("any".equals(network)) {
                dl.network = 0;
            } else if ("lan".equals(network)) {
                dl.network = 1;
            } else {
                dl.network = -1;
            }
        } else {
            dl.network = -1;
        }
        dl.ackUrl = ack_url;
        dl.fontId = fontId;
        dl.fontUrl = fontUrl;
        // The font branch sets action 1 or 3 and copies fontId into linkedFontId.
        if (fontId == null) {
            dl.action = 1;
        } else {
            dl.action = 3;
            dl.linkedFontId = fontId;
        }
        // The func flag is stored as given.
        dl.setFuncFlag(funcFlag);
        // Whatever the font branch set, action is 7 when stored.
        dl.action = 7;
        dl.status = status;
        dl.downloadFlag = 0;

        ErrorLogger.logInfo("SCCloudShelfService", "alt = " + nullToDisplay(dl.alt));
        ErrorLogger.logInfo("SCCloudShelfService", "category = " + dl.category);
        ErrorLogger.logInfo("SCCloudShelfService", "contentsid = "
                + nullToDisplay(dl.contentsId));
        ErrorLogger.logInfo("SCCloudShelfService", "ticket_url = "
                + nullToDisplay(dl.ticketUrl));
        ErrorLogger.logInfo("SCCloudShelfService", "contents_url = "
                + nullToDisplay(dl.contentUrl));
        ErrorLogger.logInfo("SCCloudShelfService", "checksum = "
                + nullToDisplay(dl.checksum));
        ErrorLogger.logInfo("SCCloudShelfService", "thumbnail_url = "
                + nullToDisplay(dl.thumbnailUrl));
        ErrorLogger.logInfo("SCCloudShelfService", "bookinfo_url = "
                + nullToDisplay(dl.bookInfoUrl));
        ErrorLogger.logInfo("SCCloudShelfService", "network = " + dl.network);
        ErrorLogger.logInfo("SCCloudShelfService", "ack_url = "
                + nullToDisplay(dl.ackUrl));
        ErrorLogger.logInfo("SCCloudShelfService", "font_id = "
                + nullToDisplay(dl.fontId));
        ErrorLogger.logInfo("SCCloudShelfService", "font_url = "
                + nullToDisplay(dl.fontUrl));
        ErrorLogger.logInfo("SCCloudShelfService", "action = " + dl.action);
        ErrorLogger.logInfo("SCCloudShelfService", "status = " + dl.status);
        ErrorLogger.logInfo("SCCloudShelfService", "download_flag = " + dl.downloadFlag);
        ErrorLogger.logInfo("SCCloudShelfService", "func_flag = " + dl.getFuncFlag());

        // Starts from the values SyncUtils.createNullContentValues provides.
        ContentValues values = SyncUtils.createNullContentValues();
        // altは必須。NOT NULL
        if (dl.alt == null) {
            ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: alt = null.");
            return false;
        }
        // alt is required.
        SyncUtils.putEscapedString(values, CloudShelfColumns.ALT, dl.alt);
        // categoryは必須。NOT NULL
        if (dl.category == -1) {
            ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: category = null.");
            return false;
        }
        SyncUtils.putIntValue(values, CloudShelfColumns.CATEGORY, dl.category);
        // contentsidは必須。NOT NULL
        if (dl.contentsId == null) {
            ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: contents_id = null.");
            return false;
        }
        SyncUtils.putEscapedString(values, CloudShelfColumns.CONTENTS_ID, dl.contentsId);

        // The URL columns start null and are filled as each value passes its check.
        values.putNull(CloudShelfColumns.TICKET_URL);
        values.putNull(CloudShelfColumns.CONTENT_URL);
        values.putNull(CloudShelfColumns.CHECKSUM);
        values.putNull(CloudShelfColumns.BOOKINFO_URL);
        values.putNull(CloudShelfColumns.ACK_URL);

        // ticket_urlはnullチェックの後正しい形式のURLがあるかチェックする
        if (dl.ticketUrl == null) {
            ErrorLogger.logInfo("SCCloudShelfService", "addDownloadList: ticket_url = null.");
            values.putNull(CloudShelfColumns.TICKET_URL);
        } else {
            // A present ticket URL must be valid; a null one is allowed.
            if (!SyncUtils.isValidUrl(dl.ticketUrl)) {
                ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: ticket_url is wrong.");
                return false;
            }
            SyncUtils.putEscapedString(values, CloudShelfColumns.TICKET_URL, dl.ticketUrl);
        }
        // contents_urlはnullチェックの後正しい形式のURLがあるかチェックする
        if (dl.contentUrl == null || !SyncUtils.isValidUrl(dl.contentUrl)) {
            // The content URL is required and must be valid.
            ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: content_url = null.");
            return false;
        }
        SyncUtils.putEscapedString(values, CloudShelfColumns.CONTENT_URL, dl.contentUrl);
        // checksumはnullチェック必須
        if (dl.checksum == null) {
            ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: checksum = null.");
            return false;
        }
        SyncUtils.putEscapedString(values, CloudShelfColumns.CHECKSUM, dl.checksum);
        // thumbnail_urlはnullチェックの後正しい形式のURLがあるかチェックする
        if (dl.thumbnailUrl == null || !SyncUtils.isValidUrl(dl.thumbnailUrl)) {
            ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: thumbnail_url is wrong.");
            return false;
        }
        SyncUtils.putEscapedString(values, CloudShelfColumns.THUMBNAIL_URL, dl.thumbnailUrl);
        // bookinfo_urlはnullチェックの後正しい形式のURLがあるかチェックする
        if (dl.bookInfoUrl == null || !SyncUtils.isValidUrl(dl.bookInfoUrl)) {
            ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: bookinfo_url is wrong.");
            return false;
        }
        SyncUtils.putEscapedString(values, CloudShelfColumns.BOOKINFO_URL, dl.bookInfoUrl);
        // networkは必須。NOT NULL
        if (dl.network == -1) {
            ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: network == -1.");
            return false;
        }
        SyncUtils.putIntValue(values, CloudShelfColumns.NETWORK, dl.network);
        // ack_urlはnullチェックの後正しい形式のURLがあるかチェックする
        if (dl.ackUrl == null || !SyncUtils.isValidUrl(dl.ackUrl)) {
            ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: ack_url is wrong.");
            return false;
        }
        SyncUtils.putEscapedString(values, CloudShelfColumns.ACK_URL, dl.ackUrl);

        // A null font id stores a null FONT_ID; a set one also stores LINKED_FONT_ID.
        if (dl.fontId == null) {
            ErrorLogger.logInfo("SCCloudShelfService", "addDownloadList: font_id = null.");
            values.putNull(CloudShelfColumns.FONT_ID);
        } else {
            SyncUtils.putEscapedString(values, CloudShelfColumns.FONT_ID, dl.fontId);
            SyncUtils.putEscapedString(values, CloudShelfColumns.LINKED_FONT_ID, dl.linkedFontId);
        }
        // The func flag is stored in every case.
        SyncUtils.putIntValue(values, CloudShelfColumns.FUNC_FLAG, dl.getFuncFlag());
        // These putNull calls come after the font branch, so FONT_ID is null in the stored row.
        values.putNull(CloudShelfColumns.FONT_ID);
        values.putNull(CloudShelfColumns.FONT_URL);

        // FONT_URL is written only for a non-null font URL.
        if (dl.fontUrl == null) {
            ErrorLogger.logInfo("SCCloudShelfService", "addDownloadList: font_url = null.");
            values.putNull(CloudShelfColumns.FONT_URL);
        } else {
            // An invalid font URL is logged but still stored.
            if (!SyncUtils.isValidUrl(dl.fontUrl)) {
                ErrorLogger.logInfo("SCCloudShelfService", "font_url: invalid");
            }
            SyncUtils.putEscapedString(values, CloudShelfColumns.FONT_URL, dl.fontUrl);
        }
        SyncUtils.putIntValue(values, CloudShelfColumns.ACTION, dl.action);
        SyncUtils.putIntValue(values, CloudShelfColumns.STATUS, dl.status);
        SyncUtils.putIntValue(values, CloudShelfColumns.DOWNLOAD_FLAG, dl.downloadFlag);
        // Inserts, or updates the existing row when the insert throws; the second argument is the
        // linked font id.
        return insertOrUpdateCloudShelf(dl.contentsId, dl.linkedFontId, values);
    }
    static final int DEFAULT_MODE = 1;
    private static final int STATE_CANCELING = 5;

    /**
     * Receives the downloader's progress. Only type 1 is handled: the count is scaled by
     * resultCode, added to processedCount, broadcast and stored as completedCount.
     */
    @Override
    public void onProgress(int cookie, int progressType, int count) {
        // Other progress types are ignored.
        if (progressType == 1) {
            // With processedCount 0 and resultCode 100, a count of 37 gives 37.
            int curProgress = processedCount + count * resultCode / 100;
            service.broadcastCloudShelfProgressChanged(cookie, curProgress);
            completedCount = curProgress;
        }
    }

    /**
     * Stores and broadcasts the overall percentage and updates notification 106. After a user stop
     * nothing is updated.
     */
    public void reportProgress(int percentage) {
        // A user stop freezes the notification at its last value.
        if (!cancelledByUser) {
            percent = percentage;
            service.broadcastCloudShelfSyncPercentsChanged(percentage);
            // Notification id 106 shows the percentage text, such as "42%".
            jp.co.welrirel.bsfw.serversync.service.ServiceNotification.showSyncNotification(context, 106, percentage + "%");
        } else {
            ErrorLogger.logError("SCCloudShelfService", "ユーザ指示により中断したのでNotificationを更新しない : " + percentage + " %");
        }
    }

    /**
     * Refreshes the shelves after a successful restore, and broadcasts the restore result when the
     * service was running.
     */
    public void finishRestore(boolean success, boolean wasServiceRunning) {
        // Only a success forces the refresh.
        if (success) {
            contentResolver.notifyChange(ContentProviderUtils.FORCE_REFRESH_ALL_SHELF_URI, null);
        }
        // The restore-completed intent is limited to one package.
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
        // Computes the new overall percentage. totalPercent is the larger of the total and the
        // synced count, or 1 when both are at most 0. The sync phases pass (total, offset,
        // synced), and the offset equals the synced count, so the share is synced divided by the
        // larger of total and synced.
        double totalCount = 0;
        double totalPercent = 0;
        double completedCount = 0;
        double currentCount = 0;
        // Guards the division: with no total and nothing synced the divisor is 1.
        if (progress > 0 || sync > 0) {
            if (progress >= sync) {
                totalPercent = progress;
            } else {
                totalPercent = sync;
            }
        } else {
            totalPercent = 1;
        }
        // When the offset is below the synced count, only the difference counts; otherwise the
        // whole synced count does.
        if (percent < sync) {
            currentCount = sync - percent;
        } else {
            currentCount = sync;
        }
        // Each phase adds its weight times currentCount / totalPercent. With progress 10, sync 10
        // and percent 0 the share is 1.0, so phase 1 adds 20 (PROGRESS_WEIGHT_1) to this.percent.
        switch (progressInfo) {
            // Phase 0 sets a flat 1.
            case 0: {
                totalCount = PROGRESS_WEIGHT_0;
                break;
            }
            // The first page has total 0 and synced 0, so the share is 0, the total is the
            // previous percent (0) and the zero rule below turns it into 1.
            case 1: {
                completedCount = currentCount / totalPercent;
                totalCount = ((double) PROGRESS_WEIGHT_1) * completedCount + this.percent;
                // Phase 1 cannot go above 60.
                if (totalCount > ((double) (PROGRESS_WEIGHT_1 + PROGRESS_WEIGHT_2))) {
                    totalCount = (double) (PROGRESS_WEIGHT_1 + PROGRESS_WEIGHT_2);
                }
                break;
            }
            // After a page with total 950 and 400 synced, the share is 400/950, so 40 × 0.421 =
            // 16.8 is added to the previous 1, giving 17.8 and a return of 17.
            case 2: {
                completedCount = currentCount / totalPercent;
                totalCount = ((double) PROGRESS_WEIGHT_2) * completedCount + this.percent;
                if (totalCount > ((double) (PROGRESS_WEIGHT_1 + PROGRESS_WEIGHT_2))) {
                    totalCount = (double) (PROGRESS_WEIGHT_1 + PROGRESS_WEIGHT_2);
                }
                break;
            }
            // The expired phases add shares of 5 each, capped at 70.
            case 3: {
                completedCount = currentCount / totalPercent;
                totalCount = ((double) PROGRESS_WEIGHT_3) * completedCount + this.percent;
                // The cap is W1 + W2 + W3 + W4 = 70.
                if (totalCount > ((double) (PROGRESS_WEIGHT_1 + PROGRESS_WEIGHT_2 + PROGRESS_WEIGHT_3 + PROGRESS_WEIGHT_4))) {
                    totalCount = (double) (PROGRESS_WEIGHT_1 + PROGRESS_WEIGHT_2 + PROGRESS_WEIGHT_3 + PROGRESS_WEIGHT_4);
                }
                break;
            }
            case 4: {
                completedCount = currentCount / totalPercent;
                totalCount = ((double) PROGRESS_WEIGHT_4) * completedCount + this.percent;
                if (totalCount > ((double) (PROGRESS_WEIGHT_1 + PROGRESS_WEIGHT_2 + PROGRESS_WEIGHT_3 + PROGRESS_WEIGHT_4))) {
                    totalCount = (double) (PROGRESS_WEIGHT_1 + PROGRESS_WEIGHT_2 + PROGRESS_WEIGHT_3 + PROGRESS_WEIGHT_4);
                }
                break;
            }

            // The canceled phases add shares of 5 each, capped at 81.
            case 5: {
                completedCount = currentCount / totalPercent;
                totalCount = ((double) PROGRESS_WEIGHT_5) * completedCount + this.percent;
                // The cap is 70 plus 11.
                if (totalCount > (PROGRESS_WEIGHT_1 + PROGRESS_WEIGHT_2 + PROGRESS_WEIGHT_3 + PROGRESS_WEIGHT_4 + 11)) {
                    totalCount = (PROGRESS_WEIGHT_1 + PROGRESS_WEIGHT_2 + PROGRESS_WEIGHT_3 + PROGRESS_WEIGHT_4 + 11);
                }
                break;
            }
            case 6: {
                completedCount = currentCount / totalPercent;
                totalCount = ((double) PROGRESS_WEIGHT_6) * completedCount + this.percent;
                if (totalCount > (PROGRESS_WEIGHT_1 + PROGRESS_WEIGHT_2 + PROGRESS_WEIGHT_3 + PROGRESS_WEIGHT_4 + 11)) {
                    totalCount = (PROGRESS_WEIGHT_1 + PROGRESS_WEIGHT_2 + PROGRESS_WEIGHT_3 + PROGRESS_WEIGHT_4 + 11);
                }
                break;
            }
            // Phase 7 adds 59 divided by the total, with no cap of its own.
            case 7: {
                // Only the divisor is used here, not currentCount.
                double count = 1 / totalPercent;
                totalCount = ((double) PROGRESS_WEIGHT_7) * count + this.percent;
                break;
            }
            // Phase 8 (user data request sent) adds 5, capped at 99.
            case 8: {
                totalCount = this.percent + PROGRESS_WEIGHT_8;
                // The cap keeps 100 for the final phase.
                if (totalCount > 99) {
                    totalCount = 99;
                }
                break;
            }
            // Phase 9 (user data applied) adds 19, capped at 99.
            case 9: {
                totalCount = this.percent + PROGRESS_WEIGHT_9;
                if (totalCount > 99) {
                    totalCount = 99;
                }
                break;
            }
            // Unknown phases give 0, which becomes 1 below.
            default: {
                totalCount = 0;
                break;
            }
        }
        // A computed 0 is reported as 1.
        if (totalCount == 0) {
            totalCount = 1;
        }
        // Anything at or above 100 is held at 99.
        if (totalCount >= 100) {
            totalCount = 99;
        }
        // Phase 10 alone sets 100, after every cap.
        if (progressInfo == 10) {
            totalCount = 100;
        }
        // Saved as the base for the next call.
        this.percent = totalCount;
        return (int) totalCount;
    }

    /**
     * Starts the thumbnail download chain for waiting rows. It returns false during cancel-all. It
     * returns true without posting when a chain is already pending, and otherwise returns whether
     * downloadTask could be posted after currentRetryDelay.
     */
    public boolean startDownload(int callerId, int itemId) {
        ErrorLogger.logInfo("SCCloudShelfService", "startDownload");

        // Cancel-all blocks new downloads.
        if (statusMonitor.isCancelAll()) {
            ErrorLogger.logInfo("SCCloudShelfService", "Now canceling all... returning.");
            return false;
        }

        // The waiting count becomes the denominator for showSyncProgress.
        totalCount = countCloudShelfCanceled();

        // A leftover per-item cancel is cleared before starting.
        if (statusMonitor.isSyncing()) {
            statusMonitor.setSyncing(false);
        }

        // A running chain (pending) picks up new rows on its next pass.
        if (statusMonitor.isPending()) {
            ErrorLogger.logInfo("SCCloudShelfService", "mThreadStatus = true.");
            return true;
        }

        // Shows the toast from server_error_message.
        showServerErrorToast();
        scheduleNextCheck();
        // The first pass waits currentRetryDelay: 100 ms normally, 2000 ms after waitDlThumnaile.
        boolean result = handler.postDelayed(downloadTask, currentRetryDelay);
        if (!result) {
            resetSyncState();
            finishSync();
        } else {
            // paused marks the chain as scheduled, so restartAll returns early.
            paused = true;
        }

        ErrorLogger.logInfo("SCCloudShelfService", "startDownload: post");
        return result;
    }

    /**
     * Cancels one row. A waiting row becomes canceled at once. A working row instead gets a
     * per-item cancel with its id and the downloader is asked to stop, and the worker then fails
     * it with 280. Broadcast 3 means canceled, 7 means the cancel failed.
     */
    @Override
    public void cancel(int cookie, int id) throws RemoteException {
        ErrorLogger.logInfo("SCCloudShelfService", "cancel: id = " + id);

        Uri uri;
        int result;
        Cursor cur;
        // -1 is not a row id.
        if (id == -1) {
            ErrorLogger.logInfo("SCCloudShelfService", "Cancel_Err_003");
            service.broadcastCloudShelfStatusChanged(id, 7);
            return;
        }

        uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");

        // A waiting row becomes canceled (3) with code 80001.
        ContentValues values = new ContentValues();
        SyncUtils.putIntValue(values, CloudShelfColumns.STATUS, 3);
        SyncUtils.putIntValue(values, CloudShelfColumns.ERROR_CODE, 80001);

        // Only a waiting (4) action-7 row with this id is matched.
        String where = "(" + CloudShelfColumns.ACTION + "='7') AND "
                + CloudShelfColumns.STATUS + "='4' AND " + CloudShelfColumns.CLOUD_SHELF_ID + "='" + id + "'";
        try {
            result = contentResolver.update(uri, values, where, null);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            service.broadcastCloudShelfStatusChanged(id, 7);
            return;
        }

        // A waiting row was canceled directly.
        if (result == 1) {
            service.broadcastCloudShelfStatusChanged(id, 3);
            return;
        }

        String[] projection = new String[]{
                CloudShelfColumns.CLOUD_SHELF_ID
        };

        // Otherwise the row must be working (0).
        String cancelled = "(" + CloudShelfColumns.ACTION + "='7') AND "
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

        // No working row with this id: the cancel fails.
        if (cnt != 1) {
            ErrorLogger.logInfo("SCCloudShelfService", "Cancel_Err_001");
            service.broadcastCloudShelfStatusChanged(id, 7);
            return;
        }

        // A cancel already in progress is left alone and nothing is broadcast.
        if (statusMonitor.isSyncing()) {
            ErrorLogger.logVerbose("SCCloudShelfService", "cancel is skipped.");
            return;
        }

        // checkAbort and checkPauseReason pick up this flag and id on the worker.
        statusMonitor.setSyncing(true);
        statusMonitor.setStatus(id);
        // Stops the running download so the worker reaches its error handling.
        downloadClient.cancelDownload();
        return;
    }

    /**
     * The Binder entry; the argument is only logged.
     */
    @Override
    public void cancelAll(int dwlIdx) throws RemoteException {
        ErrorLogger.logInfo("SCCloudShelfService", "cancelAll: cookie=" + dwlIdx);

        cancelAllDownloads();
    }

    /**
     * Marks the queue canceled, then, unless the service was already canceled, sets the cancel-all
     * flag, stops the running download and aborts delivery.
     */
    void cancelAllDownloads() throws RemoteException {
        ErrorLogger.logInfo("SCCloudShelfService", "cancelAll");
        // The rows are updated first, even when the rest is skipped.
        cancelAllInternal();
        // A service already canceled skips setting the flag again.
        if (service.isAlreadyCanceled()) {
            return;
        }
        // checkAbort, checkSyncConditions and handleError all read this flag.
        statusMonitor.setCancelAllStatus(true);
        downloadClient.cancelDownload();
        // A delivery service, when present, is aborted too.
        if (service.getDeliveryService() != null) {
            service.getDeliveryService().abortDelivery();
        }
    }

    /**
     * Deletes one row by id. Id 0 is not deleted but set to status 8 with null thumbnail path and
     * action. Other ids lose their temporary files and are deleted when they are action 7 and not
     * working. Broadcast 6 is success and 7 failure.
     */
    @Override
    public void delete(int id, int idx) throws RemoteException {
        ErrorLogger.logInfo("SCCloudShelfService", "delete: id = " + idx);

        Uri uri;
        int result;
        // -1 is not a row id.
        if (idx == -1) {
            ErrorLogger.logInfo("SCCloudShelfService", "Del_Err_003");
            service.broadcastCloudShelfStatusChanged(idx, 7);
            return;
        }

        uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");

        // Row id 0 is kept and marked status 8.
        if (idx == 0) {
            // Status 8 with null thumbnail path and action.
            ContentValues values = new ContentValues();
            SyncUtils.putIntValue(values, CloudShelfColumns.STATUS, 8);
            values.putNull(CloudShelfColumns.THUMBNAIL_PATH);
            values.putNull(CloudShelfColumns.ACTION);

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

        // Temporary files go first, even if the delete below matches nothing.
        CloudShelfDownloader.deleteTmpFiles(context.getContentResolver(), idx, 7, true, true, true);

        // Statuses 1 to 5 are deletable; a working row (0) is not.
        String del = "(" + CloudShelfColumns.ACTION + "='7') AND ("
                + CloudShelfColumns.STATUS + "='4' OR " + CloudShelfColumns.STATUS + "='5' OR "
                + CloudShelfColumns.STATUS + "='1' OR " + CloudShelfColumns.STATUS + "='2' OR "
                + CloudShelfColumns.STATUS + "='3')" + " AND " + CloudShelfColumns.CLOUD_SHELF_ID + "='" + idx + "'";
        try {
            result = contentResolver.delete(uri, del, null);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            result = -1;
        }
        // Exactly one deleted row is success.
        if (result == 1) {
            service.broadcastCloudShelfStatusChanged(idx, 6);
        } else {
            ErrorLogger.logInfo("SCCloudShelfService", "Del_Err_001");
            service.broadcastCloudShelfStatusChanged(idx, 7);
        }
        return;
    }

    /**
     * Deletes every finished (status 5) action-7 row and marks a finished row with id 0 as status
     * 8. It broadcasts 6 when at least one action-7 row was deleted, and 7 otherwise or on
     * failure.
     */
    @Override
    public void deleteAll(int id) throws RemoteException {
        ErrorLogger.logInfo("SCCloudShelfService", "deleteAll");

        Uri uri;
        int result;
        uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");

        // Only finished action-7 rows are deleted.
        String del = "(" + CloudShelfColumns.ACTION + "='7') AND ("
                + CloudShelfColumns.STATUS + "='5')";
        try {
            result = contentResolver.delete(uri, del, null);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            service.broadcastCloudShelfAllStatusChanged(7);
            return;
        }

        // Row id 0 in status 5 is kept and marked status 8, as in delete.
        String software_del = CloudShelfColumns.STATUS + "='5' AND " + CloudShelfColumns.CLOUD_SHELF_ID + "='0'";
        ContentValues values = new ContentValues();
        SyncUtils.putIntValue(values, CloudShelfColumns.STATUS, 8);
        values.putNull(CloudShelfColumns.THUMBNAIL_PATH);
        values.putNull(CloudShelfColumns.ACTION);
        try {
            contentResolver.update(uri, values, software_del, null);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            service.broadcastCloudShelfAllStatusChanged(7);
            return;
        }
        // Success depends only on the delete count.
        if (result > 0) {
            service.broadcastCloudShelfAllStatusChanged(6);
        } else {
            ErrorLogger.logInfo("SCCloudShelfService", "DelAll_Err_001");
            service.broadcastCloudShelfAllStatusChanged(7);
        }
        return;
    }

    /**
     * Unless a sync condition fails, sets every waiting or working action-7 row to status 9 and
     * broadcasts 9. A failed condition (storage, network, or cancel-all already on) is reported
     * through handleReasonError instead.
     */
    public void cancelAllInternal() throws RemoteException {
        ErrorLogger.logInfo("SCCloudShelfService", "cancelAllAction");

        // Reason 3 (cancel-all already set) marks the waiting rows canceled through
        // handleReasonError.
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
        // Status 9 marks the rows stopped.
        SyncUtils.putIntValue(values, CloudShelfColumns.STATUS, 9);

        // SQLite's IS works like = here, except that it also treats two NULLs as equal.
        String where = "(" + CloudShelfColumns.ACTION + "='7') AND ("
                + CloudShelfColumns.STATUS + " is '4' OR " + CloudShelfColumns.STATUS + " is '0')";

        try {
            contentResolver.update(uri, values, where, null);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            service.broadcastCloudShelfAllStatusChanged(9);
            return;
        }
        service.broadcastCloudShelfAllStatusChanged(9);
        return;
    }

    /**
     * A new id from statusMonitor for each call.
     */
    @Override
    public int getCookie() throws RemoteException {
        return statusMonitor.generateId();
    }

    /**
     * percent truncated to int.
     */
    @Override
    public int getDlProgress(int cookie) throws RemoteException {
        return (int) percent;
    }

    /**
     * Reports one row's progress: its live progress while working (0), 100 when finished (5), and
     * 0 for any other status or failure.
     */
    @Override
    public int getProgress(int cookie, int recitId) throws RemoteException {
        ErrorLogger.logInfo("SCCloudShelfService", "getProgress: id = " + recitId);

        Uri uri;
        uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");

        String[] projection = new String[]{
                CloudShelfColumns.STATUS
        };
        // The row id is quoted as digits.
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

        // Exactly one row is required.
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
        // A working row gives the downloader's latest progress, such as 37.
        if (status == 0) {
            return getSyncStatus();
        } else if (status == 5) {
            return 100;
        }
        return 0;
    }

    /**
     * A full bookmark sync from the epoch.
     */
    public void startAtEpoch(int callerId, String clientId, int flag) {
        syncBookMarkData(callerId, clientId, "19700101000000", flag);
    }

    /**
     * A bookmark sync from the stored bookmark time.
     */
    public void startSyncTypeFour(int callerId, String clientId, int flag) {
        String currentDateTime = getBookmarkLastSync(context, "19700101000000");
        syncBookMarkData(callerId, clientId, currentDateTime, flag);
    }

    /**
     * Reports 0 when restoration_flag_302 is 2 or 3, otherwise 2; failures return the status part
     * (120, 270 or 220) instead of a detail.
     */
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

        // A missing row or a non-numeric value counts as 0, giving 2.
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

        // 2 tells the caller a restoration is still needed.
        if ((restorationFlag != 2) && (restorationFlag != 3)) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Writes 2 to restoration_flag_302, so later checks report 0; a failure gives 2.
     */
    public int markRestored() {
        Uri uri;
        uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "config");

        String updateWhere = ConfigTable.COLUMN_KEY + " = 'restoration_flag_302'";

        ContentValues values = new ContentValues();
        // The value is written as the int 2.
        SyncUtils.putIntValue(values, ConfigTable.COLUMN_VALUE, 2);
        try {
            contentResolver.update(uri, values, updateWhere, null);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            return 2;
        }
        return 0;
    }

    /**
     * Forwards to the callback list under the given index.
     */
    @Override
    public void registerCallback(int dwlIdx, DownloadCallback cb) throws RemoteException {
        callback.registerCallback(dwlIdx, cb);
    }

    /**
     * Requeues one failed (2) or canceled (3) action-7 row as waiting (4) and starts the download
     * chain; broadcast 4 is success and 7 failure.
     */
    @Override
    public void restart(int id, int restartId) throws RemoteException {
        ErrorLogger.logInfo("SCCloudShelfService", "restart: id = " + restartId);

        Uri uri;
        int result;
        uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");

        // Status 4 puts the row back in the queue.
        ContentValues values = new ContentValues();
        SyncUtils.putIntValue(values, CloudShelfColumns.STATUS, 4);
        // Only failed or canceled rows with this id can restart.
        String where = "(" + CloudShelfColumns.ACTION + "='7') AND ("
                + CloudShelfColumns.STATUS + "='2' OR " + CloudShelfColumns.STATUS + "='3')" + " AND "
                + CloudShelfColumns.CLOUD_SHELF_ID + "='" + restartId + "'";
        try {
            result = contentResolver.update(uri, values, where, null);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            service.broadcastCloudShelfStatusChanged(restartId, 7);
            return;
        }

        // The row is waiting again, so the chain is started.
        if (result == 1) {
            service.broadcastCloudShelfStatusChanged(restartId, 4);
            // startDownload returns at once when a chain is already pending.
            startDownload(id, restartId);
        } else {
            ErrorLogger.logInfo("SCCloudShelfService", "Start_Err_001");
            service.broadcastCloudShelfStatusChanged(restartId, 7);
        }
        return;
    }
    /**
     * Sync mode and request counters kept beside the sync-type constants.
     */
    private static final int ALL_SYNC_MODE = 1;
    private int requestCount = 0;
    private int errorCount = 0;

    /**
     * Request kinds kept beside the other constants; startSync decides what each type number
     * starts.
     */
    static final int SYNC_REQUEST_ALL = 1;
    static final int SYNC_REQUEST_CONTENTS = 2;
    static final int SYNC_REQUEST_BOOKMARK = 4;
    private static final int SYNC_REQUEST_EXTENDED = 6;

    /**
     * Phases 9 and 10 of buildProgressMessage; 10 alone gives 100.
     */
    private static final int PROGRESS_PRE_COMPLETE = 9;
    private static final int PROGRESS_COMPLETE = 10;

    private static final int FLAG_OFF = -1;
    private static final int FLAG_ON = 1;

    /**
     * One pass of the thumbnail download chain. It handles the newest pending row and posts itself
     * again, and when no rows wait, or after a user stop, it backs up the database, clears pending
     * and reports completion.
     */
    private class DownloadRunnable implements Runnable
    {
        @Override
        public void run() {
            try{
                int size;
                // Uncaught exceptions on this thread go to DOWNLOAD_LOGGER.
                Thread.currentThread().setUncaughtExceptionHandler(DOWNLOAD_LOGGER);
                // Lowest priority keeps the downloads behind other work.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                ErrorLogger.logInfo(LOG_TAG_SERVICE, "DownloadRun Runnable run()");
                // pending stays set while the chain runs, so startDownload does not post a second
                // chain.
                if (!statusMonitor.isPending()) {
                    statusMonitor.setPending(true);
                }

                ContentResolver cr = context.getContentResolver();
                if (cr != null) {
                    // PowerService.set3GPowerState is called with true before downloading.
                    PowerService.set3GPowerState(cr, true);
                }

                ErrorLogger.logError(LOG_TAG_SERVICE,"size=" + countCloudShelfCanceled() + " / " + totalCount);
                // Rows still waiting; a failed count (-1) ends the chain like an empty queue.
                size = countCloudShelfCanceled();
                // Updates the "done / total" text against totalCount.
                showSyncProgress(size);

                // A user stop ends the chain even with rows left.
                if (size > 0 && !cancelledByUser) {
                    // The next item's progress starts at 0.
                    completedCount = 0;

                    // The newest row whose flag is 4.
                    DownloadRequest result = loadPendingDownloadRecord();
                    if (result != null) {
                        // The type of the item being worked on.
                        statusMonitor.setType(result.type);

                        // Runs every check and the thumbnail download for this row.
                        applyDownloadResult(result);
                    }
                    // A cancel left over from this pass is cleared before the next one.
                    if (statusMonitor.isSyncing()) {
                        if (result != null) {
                            if (statusMonitor.getStatus() != result.downloadId) {
                                ErrorLogger.logInfo(LOG_TAG_SERVICE, "CancelID mismatch... CancelID=" + statusMonitor.getStatus() + " downloadID=" + result.downloadId);
                            }
                        }
                        // statusMonitor.reset clears the per-item cancel state.
                        statusMonitor.reset();
                    }
                    // Each pass starts the service again before posting the next.
                    scheduleNextCheck();
                    // After waitDlThumnaile, startDownload's first post and this repost both wait
                    // 2000 ms; the check below then drops the delay to 100 ms for later passes.
                    boolean postDelayed = handler.postDelayed(downloadTask, currentRetryDelay );
                    // Only the long delay is replaced, and only once.
                    if(currentRetryDelay == longRetryDelay){ // サムネール待機から
                        currentRetryDelay = batchSize;
                    }
                    // A failed post reports failure, stops the service and clears paused.
                    if(postDelayed == false){
                        notifyDownloadFinished(false, true, true);
                        resetSyncState();
                        paused = false;
                        finishSync();
                    }
                } else {
                    //DLする書籍が無ければ以下の処理を行う
                    Uri uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "backup_database");

                    // An empty insert into backup_database asks the MW provider to back up after
                    // the last download.
                    ContentValues values = new ContentValues();

                    // Backup failures are only logged.
                    try{
                        contentResolver.insert(uri, values);
                    }catch(SQLiteFullException e){
                        ErrorLogger.logInfo(LOG_TAG_SERVICE, "SQLiteFullException = " + e.getMessage());

                    }catch(Exception e){
                        ErrorLogger.logDebug(LOG_TAG_SERVICE, "Exception = " + e.getMessage());
                    }

                    // The sync notifications are removed before completion is reported.
                    cancelSyncNotifications();
                    // Clearing pending lets the next startDownload post a new chain.
                    statusMonitor.setPending(false);
                    statusMonitor.setType(-1);
                    paused = false;
                    // The completion notification is skipped after a user stop.
                    if(cancelledByUser != true){
                        ServiceNotification.showNotification(context, ServiceNotification.SYNC_COMPLETE_ID);
                    }

                    // Reports success with the chain finished.
                    notifyDownloadFinished(true, true, true);
                }
                // Stops the service after every pass; the next pass starts it again.
                resetSyncState();

                // The handler is removed only after a normal pass.
                Thread.currentThread().setUncaughtExceptionHandler(null);

            }catch (Exception e) {
                // An exception clears paused and reports failure.
                e.printStackTrace();
                paused = false;
                notifyDownloadFinished(false, true, true);
            }
        }//end of run()
    };//end of DownloadRunnable


    /**
     * Queues every unfinished row again and starts the download chain. It does nothing while a
     * chain is scheduled (paused), and a failed sync condition is reported through
     * handleReasonError instead.
     */
    @Override
    public void restartAll(int cookie) throws RemoteException {
        ErrorLogger.logInfo(LOG_TAG_SERVICE,"restartAll");
        // A scheduled chain will pick up the rows itself.
        if (paused) {
            ErrorLogger.logError(LOG_TAG_SERVICE,"サムネイルDL動作中");
            return ;
        }

        // Storage, network and cancel-all must all pass.
        int reason = checkSyncReason();
        if(reason != 0){
            ErrorLogger.logInfo(LOG_TAG_SERVICE,"reason != 0 : "+reason);
            handleReasonError(reason);
            return;
        }
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
        ContentValues values = new ContentValues();
        // Matches rows whose CONTENT_STATE is 7 and whose DOWNLOAD_STATUS is not 5 (finished).
        String whereCondition = "(" + CloudShelfColumns.CONTENT_STATE + "='7') AND (" +
                CloudShelfColumns.DOWNLOAD_STATUS + " != '5')";

        // DOWNLOAD_STATUS 4 queues them for download.
        SyncUtils.putIntValue(values, CloudShelfColumns.DOWNLOAD_STATUS, 4);

        int count = -1;

        try{
            count = contentResolver.update(uri, values, whereCondition, null);
        }catch(Exception e){
            ErrorLogger.logDebug(LOG_TAG_SERVICE, "Exception = " + e.getMessage());
            service.broadcastCloudShelfAllStatusChanged(7);
            cancelSyncNotifications();
            return;
        }

        // Only a non-empty requeue starts the chain; otherwise the notifications are removed.
        if (count > 0) {
            service.broadcastCloudShelfAllStatusChanged(4);
            // The one-argument overload calls startDownload(cookie, -1).
            startDownload(cookie);
        } else {
            cancelSyncNotifications();
        }
    }

    /**
     * Runs the restore on a new thread and returns 0 at once; the outcome is broadcast by
     * finishRestore.
     */
    @Override
    public int restorationDB() {
        // The remote step runs before the local one, each on this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int remoteResult = countRemoteDb(context);
                int localResult = countLocalDb(context);
                // Both steps must return 0 for the flag to be written and success reported.
                if (remoteResult == 0 && localResult == 0) {
                    markRestored();
                    finishRestore(true, true);
                } else {
                    finishRestore(false, true);
                }
            }
        }).start();
        // 0 means started, not restored.
        return 0;
    }

    /**
     * The Binder entry, with -1 as item id.
     */
    @Override
    public boolean startDownload(int cookie) throws RemoteException {
        return startDownload(cookie, -1);
    }

    /**
     * Type 1 syncs from stored state with notifications off (status 1 is not 5), 2 from stored
     * state with startDownload and notification on, 4 syncs bookmarks from the stored time, and 5
     * and 6 run a full resync. Any other type does nothing.
     */
    @Override
    public void startSync(int type, boolean forced) throws RemoteException {
        // Type 3 falls through every branch and does nothing.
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
            startSyncByStatus(0, "", type, forced);
        }
    }

    /**
     * The unchecked cast to T lets any Throwable be thrown without a throws clause for it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // rethrow is declared such that it always throws ... we can write
        // "throw rethrow(cause)" to help Java's flow control analysis realize
        // that an exception will be thrown.
        throw (T) throwable;
    }

    /**
     * Pairs one entry's download details with its book details. The key constants spell the JSON
     * member names that parseDownloadEntry reads.
     */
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

        /**
         * Filled from the entry's top-level members.
         */
        public DownloadContentInfo downloadContentInfo = new DownloadContentInfo();
        /**
         * Filled from the nested contentsInfo object.
         */
        public BookDetail bookInfo = new BookDetail();
    }

    /**
     * Runs a full cloud-shelf sync: available, expired and canceled orders, then the last-sync
     * stamp, the user data, an optional cache clean and the thumbnail downloads. Each step runs
     * only when the previous one returned 0 or 1. targetIds is the stored last sync, contentIds
     * the stored working time, userData the bookmark time, and mode with offset decides which
     * phases resume.
     */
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

        /**
         * label and count are stored but not read in run.
         */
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

        /**
         * Completion is always reported, and the single-flight guard is freed at the end, even
         * when the account is not active.
         */
        @Override
        public void run() {
            Thread.currentThread().setUncaughtExceptionHandler(LOG);
            ErrorLogger.logDebug(LOG_TAG_SERVICE, "DLCloudShelfRun start");
            // A new run starts without a user stop.
            cancelledByUser = false;
            // The overall percentage restarts at 0.
            percent = 0.0D;
            // Status 0 from BsfwClient.queryStatus is required to sync.
            int status = BsfwClient.queryStatus(context);
            // Any other status skips the sync but still frees the guard below.
            if (status == 0) {
                try {
                    // One client serves every phase of this run.
                    HttpClient client = new HttpClient(context);
                    Date date = new Date();
                    // Sync times are stamped in GMT as yyyyMMddHHmmss, for example 20240101093000
                    // for 09:30:00 GMT; SyncBookMarkTask stamps its time the same way.
                    SimpleDateFormat simpledataformat = new SimpleDateFormat("yyyyMMddHHmmss");
                    simpledataformat.setTimeZone(ServerConfig.GMT_ZONE);
                    // This run's start time, used as the next last sync on success.
                    syncTime = simpledataformat.format(date);
                    // Stored before the first request, so an interrupted run keeps its start time.
                    saveLastSyncWorking(context, syncTime);
                    ErrorLogger.logError(LOG_TAG_SERVICE,"クラウド書庫リスト取得");
                    ErrorLogger.logDebug(LOG_TAG_SERVICE,"available start");
                    int result;
                    // Mode 1 resumes the available phase at the stored offset against the last
                    // sync; other modes restart it from 0 against the working time.
                    if (mode == 1)
                        result = syncAvailableContents(client, targetIds, offset);
                    else
                        result = syncAvailableContents(client, contentIds, -1);
                    ErrorLogger.logDebug(LOG_TAG_SERVICE,"available end");
                    // 0 or 1 moves on; any other code skips every later phase.
                    if (result == 0 || result == 1) {
                        if (result == 0)
                            succeeded = true;
                        ErrorLogger.logError(LOG_TAG_SERVICE,"削除済みコンテンツ");
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"expired start");
                        // Modes 1 and 2 resume the expired phase at the stored offset; a stored
                        // mode 2 with offset 1000 restarts available from 0 and continues expired
                        // at 1000.
                        if (mode == 1 || mode == 2)
                            result = syncExpiredContents(client, targetIds, offset);
                        else
                            result = syncExpiredContents(client, contentIds, -1);
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"expired end");
                    } else {
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"available failed");
                    }
                    // The expired result gates the canceled phase.
                    if (result == 0 || result == 1) {
                        if (result == 0)
                            succeeded = true;
                        ErrorLogger.logError(LOG_TAG_SERVICE,"キャンセルコンテンツ");
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"canceled start");
                        // Modes 1 and 3 resume the canceled phase at the stored offset.
                        if (mode == 1 || mode == 3)
                            result = syncCanceledContents(client, targetIds, offset);
                        else
                            result = syncCanceledContents(client, contentIds, -1);
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"canceled end");
                    } else {
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"expired failed");
                    }
                    // Only after all three phases succeed is the sync time stored and the resume
                    // state reset.
                    if (result == 0 || result == 1) {
                        ErrorLogger.logError(LOG_TAG_SERVICE,"成功したので現在日時を最終同期とする");
                        // The next sync asks for changes since this run's start.
                        saveLastSync(context, syncTime);
                        saveCanceledStatus(context, 1);
                        saveLastSyncOffset(context, -1);
                    }
                    // The user data sync runs only after the order phases succeeded.
                    if (result == 0 || result == 1) {
                        if (result == 0)
                            succeeded = true;
                        ErrorLogger.logError(LOG_TAG_SERVICE,"ユーザ付加情報");
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"userdatasync start");
                        // userData is the bookmark last-sync time, which decides which local
                        // bookmarks are uploaded.
                        result = syncUserData(client, userData);
                        // A successful user data sync stores the bookmark time and reports 100%.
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
                    // The cache clean follows the broadcast flag (startDownload), whatever the
                    // results.
                    if (broadcast) {
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"deleteCache start");
                        deleteCache();
                        ErrorLogger.logDebug(LOG_TAG_SERVICE,"deleteCache end");
                    }
                    // Makes the first download post wait the long delay.
                    if (result == 0 || result == 1) {
                        waitDlThumnaile();
                    }
                    // A user stop skips the thumbnail downloads.
                    if (!cancelledByUser) {
                        if (!skipDownload) {
                            ErrorLogger.logError(LOG_TAG_SERVICE,"サムネイルのDL開始");
                            // Requeues unfinished rows and starts the download chain through the
                            // Binder method.
                            restartAll(getCookie());
                            // The local copy of paused is not read afterwards.
                            boolean thumbnailRunning = paused;
                        } else {
                            ErrorLogger.logError(LOG_TAG_SERVICE,"サムネイルのDLはしない mBroadcast=" + broadcast);
                            ServiceNotification.showNotification(context, ServiceNotification.SYNC_COMPLETE_ID);
                        }
                    } else {
                        ErrorLogger.logError(LOG_TAG_SERVICE,"中断のためサムネイルのDLはしない");
                    }
                    // A failed step is reported as failed, as an exception is in the catch below.
                    notifyDownloadFinished(result == 0 || result == 1, true, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyDownloadFinished(false, true, true);
                } finally {
                    // Clears the stop flag whether the run succeeded or not.
                    cancelledByUser = false;
                    ErrorLogger.logDebug(LOG_TAG_SERVICE,"DLCloudShelfRun end");
                }
            } else {
                ErrorLogger.logInfo(LOG_TAG_SERVICE,"Skip SynkCloudShelf. (Not Activate)");
            }
            // Frees the single-flight guard set by syncCloudShelfContent.
            cancelled = false;
            // Stops the service that syncCloudShelfContent started.
            resetSyncState();
        }
    }


    /**
     * Stops a running sync: the flag makes loops stop at their next check, cancelAllInternal marks
     * the queue stopped, and the stop notification is shown.
     */
    @Override
    public void stopSyncServer() throws RemoteException {

        ErrorLogger.logError(LOG_TAG_SERVICE, "stopSyncServerが呼ばれた");

        // Set before the rows change, so the parse and write loops see it at their next check.
        this.cancelledByUser = true;
        // Marks waiting and working rows stopped (9), or reports a failed condition instead.
        cancelAllInternal();

        //クラウド同期処理を停止したことを通知する
        ServiceNotification.showNotification(context, ServiceNotification.SYNC_STOP_ID);
    }

    /**
     * Removes the callback from the shared callback list.
     */
    @Override
    public void unregisterCallback(DownloadCallback callback) throws RemoteException {
        this.callback.unregisterCallback(callback);
    }

    /**
     * Queues a refresh of one content's order info on handler2; the queue entry lets a failure
     * cancel the later ones.
     */
    @Override
    public void updateContentsInfo(String key) {
        // Always created with forceUpdate true.
        ContentsInfoUpdateRunnable contentRunnable = new ContentsInfoUpdateRunnable(key, true);

        // The queue is shared with the runnables, which remove themselves.
        synchronized (contentsQueue) {
            contentsQueue.add(contentRunnable);
        }

        // Runs after any sync already queued on handler2.
        handler2.post(contentRunnable);

    }

    /**
     * Refreshes one content's order info and broadcasts the outcome with the current errorCode.
     * When the result is anything but 0, including 1 or an inactive account, every still-queued
     * refresh is removed from handler2 and the queue is cleared.
     */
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
            // Status 0 from BsfwClient.queryStatus is required.
            int status = BsfwClient.queryStatus(context);
            // Stays 2 when the account is not active, which also clears the queue.
            int ret = 2;

            if (status == 0) {
                try {
                    HttpClient client = new HttpClient(context);
                    // A fresh client per refresh.
                    ret = fetchSyncContentInfo(client, key);
                    // Only 0 is reported as success; 1 and every other code report failure.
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

            // The queue is changed under its own lock.
            synchronized (contentsQueue) {
                contentsQueue.remove(this);

                // Any non-zero result cancels the refreshes still waiting.
                if (ret != 0) {
                    ErrorLogger.logDebug(LOG_TAG_SERVICE, "書誌情報取得エラーのためキューから削除");
                    // Each pending runnable is removed from handler2 before the list is cleared.
                    for (ContentsInfoUpdateRunnable queueto : contentsQueue) {
                        ErrorLogger.logDebug(LOG_TAG_SERVICE, "    " + queueto.key);
                        handler2.removeCallbacks(queueto);
                    }

                    // The queue is emptied after the handler removals.
                    contentsQueue.clear();
                }
            }
        }
    }

    /**
     * Switches the next download post to the long delay, which DownloadRunnable drops back to
     * batchSize after one use.
     */
    @Override
    public void waitDlThumnaile() throws RemoteException {
        // longRetryDelay (2000 ms) replaces the current delay.
        currentRetryDelay = longRetryDelay;
    }
}
