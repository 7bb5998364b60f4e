/*
 * Downloads files from the server and registers book information from it in the content provider.
 * A download method sends a GET through httpClient; on a 401 for a URL the config allows, it logs
 * in once and retries. The body is then written by writeFileInternal (external storage, with temp
 * names recorded in the downloads row) or by downloadToFile (app files or the update area). Book
 * info takes another path: readResponseBody buffers the XML, parseBookInfo fills a fresh
 * ContentRecord, and executeTransaction renames files, validates and writes rows between provider
 * transaction, rollback and commit inserts. The MD5 in digest is started by updateChecksum, fed by
 * writeFileInternal and read by verifyChecksum(String), so these calls must run in that order.
 */
package jp.co.welrirel.bsfw.serversync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.text.TextUtils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import jp.co.welrirel.bsfw.cmc.provider.AuthorTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentsAuthorTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.ContentsTagTable;
import jp.co.welrirel.bsfw.cmc.provider.SeriesTable;
import jp.co.welrirel.bsfw.cmc.provider.SubscriptTable;
import jp.co.welrirel.bsfw.cmc.provider.TagTable;
import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.serversync.service.SCStatusMonitor;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import app.log.Logger;
import android.content.ContentValues;
import android.database.sqlite.SQLiteFullException;
import java.io.FileInputStream;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.InformationTable;
import jp.co.welrirel.bsfw.serversync.xmlparser.dom.DeliveryListCache;
import jp.co.welrirel.bsfw.serversync.xmlparser.dom.RecommendParser;
import jp.co.welrirel.bsfw.serversync.xmlparser.dom.ScorePriorityException;
import android.database.sqlite.SQLiteException;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.util.regex.Matcher;
import android.util.Xml;
import android.webkit.URLUtil;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import jp.co.welrirel.bsfw.cmc.manager.CacheBridge;
import jp.co.welrirel.util.AppConstants;

/**
 * The download methods share the fields httpClient (the last response), buffer (the book-info
 * body), digest (the running MD5) and bookBuilder (the parsed record). Two downloads interleaved
 * on one instance would mix their response, checksum and record state, so calls on one instance
 * run one after another.
 */
public class ContentDownloader {

    public static final int CODE_BOOK = 3;

    public static final int CODE_MAGAZINE = 4;

    public static final int CODE_DATA = 5;

    public static final int CODE_UPDATE = 6;

    public static final int CODE_PREVIEW = 7;

    public static final int CODE_DETAIL = 8;

    /**
     * readResponseBody passes this as the flag for isAllowedContentType. With 9, any content type
     * containing "text/xml" is accepted instead of a list lookup.
     */
    public static final int CODE_EXTRA = 9;

    private static final String TAG_TABLES = "contents,contentstag,tag";

    private static final String AUTHOR_TABLES = "contents,contents_author,author";

    private static final String CONTENTS_TABLE_NAME = "contents";

    private static final String LOG_TAG = "SCDownload_impl";

    private static final String SEPARATOR = ",";

    private static final int FILE_COLUMN_COUNT = 8;

    private static final int WRITE_BUFFER_SIZE = 65000;

    /**
     * Download kinds as returned by getDownloadKind. Action 1 maps to 1-3, action 3 to 4-6 and
     * action 6 to 7-9, one kind per category 1, 2 or 3. For example, action 6 with category 2
     * gives 8.
     */
    private static final int KIND_ACTION1_CATEGORY1 = 1;

    private static final int KIND_ACTION1_CATEGORY2 = 2;

    private static final int KIND_ACTION1_CATEGORY3 = 3;

    private static final int KIND_ACTION3_CATEGORY1 = 4;

    private static final int KIND_ACTION3_CATEGORY2 = 5;

    private static final int KIND_ACTION3_CATEGORY3 = 6;

    /**
     * Kinds 7 to 9 skip the author, contents-author and series builders. deleteContentsRelatedRow
     * also removes only the contents row for them, and buildContentValues fills their file or
     * reference columns according to request.control.
     */
    private static final int KIND_ACTION6_CATEGORY1 = 7;

    private static final int KIND_ACTION6_CATEGORY2 = 8;

    private static final int KIND_ACTION6_CATEGORY3 = 9;

    public static final int RESULT_OK = 0;

    public static final int DEFAULT_KIND = 1;

    public static final int DEFAULT_MODE = 2;

    private static final String[] TAG_ID_PROJECTION = new String[] {
        "mst_tag." + TagTable.COLUMN_TAG_ID,
    };

    private static final String TAG_JOIN_WHERE =
        "mst_contents." + ContentsColumns.COLUMN_CONTENTS_ID +
        "=tbl_contents." + ContentsTagTable.COLUMN_CONTENTS_ID +
        " AND mst_contents." + ContentsColumns.COLUMN_CONTENTS_ID +
        "= '?' AND tbl_contents." + ContentsTagTable.COLUMN_TAG_ID +
        "=mst_tag." + TagTable.COLUMN_TAG_ID +
        " AND mst_tag." + TagTable.COLUMN_TAG_ID + " != 0";

    private static final String CONTENTS_TAG_ID_WHERE =
        ContentsTagTable.COLUMN_TAG_ID + "='?'";

    private static final String TAG_ID_WHERE =
        TagTable.COLUMN_TAG_ID + "='?'";

    private static final String[] AUTHOR_ID_PROJECTION = new String[] {
        "mst_author." + AuthorTable.AUTHOR_ID_COLUMN,
    };

    /**
     * The '?' here sits inside quotes, so it is not a bind argument. deleteContentsRelatedRow
     * replaces it as text with replaceAll and Matcher.quoteReplacement, after escapeSqlLiteral has
     * doubled any single quotes in the id. For example, id O'K becomes O''K in the finished
     * clause.
     */
    private static final String AUTHOR_WHERE_TEMPLATE =
        "mst_contents." + ContentsColumns.COLUMN_CONTENTS_ID +
        "=tbl_contents_author." + ContentsAuthorTable.COLUMN_CONTENTS_ID +
        " AND mst_contents." + ContentsColumns.COLUMN_CONTENTS_ID +
        "= '?' AND tbl_contents_author." + ContentsAuthorTable.COLUMN_AUTHOR_ID +
        "=mst_author." + AuthorTable.AUTHOR_ID_COLUMN;

    /**
     * This template and the next keep their '?' and are handed as they are to
     * ContentQueries.deleteOrphanRows, which receives the table name with each one.
     */
    private static final String AUTHOR_ID_WHERE =
        ContentsAuthorTable.COLUMN_AUTHOR_ID + "='?'";

    private static final String AUTHOR_WHERE =
        AuthorTable.AUTHOR_ID_COLUMN + "='?'";

    private static final String[] CONTENT_NAME_PROJECTION = new String[] {
        ContentsColumns.COLUMN_CONTENT_NAME,
    };

    /**
     * Filled with the escaped contents id in deleteContentsRelatedRow by the same textual
     * replacement used for the author template.
     */
    private static final String CONTENTS_ID_WHERE =
        ContentsColumns.COLUMN_CONTENTS_ID + "= '?'";

    private static final String CONTENT_NAME_WHERE =
        ContentsColumns.COLUMN_CONTENT_NAME + "='?'";

    private static final String SERIES_ID_WHERE =
        SeriesTable.COLUMN_SERIES_ID + "='?'";

    private static final String[] PARENT_ID_PROJECTION = new String[] {
        SubscriptTable.COLUMN_PARENT_ID,
    };

    private static final String[] CONTENTS_ID_PROJECTION = new String[] {
        ContentsColumns.COLUMN_CONTENTS_ID,
    };

    /**
     * Optional progress sink set by setListener. Every progress call checks it for null first, so
     * progress reporting is skipped while no listener is set.
     */
    private ProgressListener2 progressListener;
    /**
     * Running MD5 of the contents download. updateChecksum recreates it and, on a resumed
     * download, first hashes the bytes already on disk. writeFileInternal adds each flag-0 block,
     * and getDigest finalizes it for verifyChecksum(String).
     */
    private MessageDigest digest;
    /**
     * Holds the whole book-info response. readResponseBody replaces it for each response, and
     * parseBookInfo turns it into a string.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * parseBookInfo replaces this with a fresh record for every document. executeTransaction then
     * prepares, validates and writes that record, so parsing must come first.
     */
    private ContentRecord bookBuilder = new ContentRecord();
    private ServerConfig serverConfig;
    private Context context;
    private HttpClient httpClient;
    private LoginHandler serverLogin;
    private ContentResolver resolver;
    private SCStatusMonitor statusMonitor;

    /**
     * authManager and fileStore are set to the same objects as serverConfig and serverLogin. The
     * 401 retry paths of the public download methods use the aliases and handleResponse uses the
     * originals, so both pairs act on one login state.
     */
    public ContentDownloader(Context context,
            SCStatusMonitor statusMonitor) {
        this.serverConfig = new ServerConfig(context);
        this.context = context;
        this.httpClient = new HttpClient(context);
        this.serverLogin = new LoginHandler(context);
        this.resolver = context.getContentResolver();
        this.statusMonitor = statusMonitor;
        this.authManager = this.serverConfig;
        this.fileStore = this.serverLogin;
    }

    /**
     * Any type containing "text/plain" is reduced to the bare type. For example, "text/plain;
     * charset=UTF-8" becomes "text/plain". Other types, and null, pass through unchanged.
     */
    static String formatContentType(String contentType) {
        if (contentType != null && contentType.contains("text/plain")) {
            ErrorLogger.logInfo(LOG_TAG, "formatContentType : contentType = " + contentType);
            return "text/plain";
        }
        return contentType;
    }

    /**
     * Returns -1 for a null or empty path or a missing file, otherwise the length in bytes.
     * Callers such as buildContentValues treat any value not above 0 as no size and store null.
     */
    private long getFileSize(String path) {
        boolean empty = TextUtils.isEmpty(path);
        long size = -1L;
        if (empty) {
            return -1L;
        }
        ErrorLogger.logError(LOG_TAG, "getfilesize:" + path);
        File file = new File(path);
        return file.exists() ? file.length() : size;
    }

    /**
     * Reads one column of the downloads row whose id equals downloadId. The result is null when
     * field is null, when the query throws, when no cursor comes back, when the row count is not
     * exactly one, or when the column itself is null. The cursor is closed on every path that
     * opened it.
     */
    private String getDownloadField(int downloadId, String field) {
        if (field == null) {
            ErrorLogger.logError(LOG_TAG, "getFieldDataFromKJFDownloadsTable: field == null ");
            return null;
        }
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
        String[] projection = {field};
        // downloadId is an int, so its text holds only digits and possibly a minus sign; the
        // quoted literal needs no escaping.
        String where = DownloadColumns.ID_COLUMN + "='" + downloadId + "'";
        Cursor cursor;
        try {
            cursor = resolver.query(uri, projection, where, null, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
            return null;
        }
        if (cursor == null) {
            ErrorLogger.logError(LOG_TAG, "cur == null.");
            return null;
        }
        if (cursor.getCount() != 1) {
            ErrorLogger.logError(LOG_TAG, "getFieldDataFromKJFDownloadsTable: count != 1");
            cursor.close();
            return null;
        }
        if (cursor.moveToFirst()) {
            String value = cursor.getString(cursor.getColumnIndex(field));
            cursor.close();
            return value;
        }
        ErrorLogger.logError(LOG_TAG, "false == cur.moveToFirst()");
        cursor.close();
        return null;
    }

    /**
     * Static form of getDownloadField for callers without an instance, such as deleteContentFiles.
     * It does the same lookup with the same null results and closes its cursor the same way.
     */
    private static String queryDownloadField(ContentResolver resolver, int downloadId, String field) {
        if (field == null) {
            ErrorLogger.logError(LOG_TAG, "getFieldDataFromKJFDownloadsTable: field == null ");
            return null;
        }
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
        String[] projection = {field};
        String where = DownloadColumns.ID_COLUMN + "='" + downloadId + "'";
        Cursor cursor;
        try {
            cursor = resolver.query(uri, projection, where, null, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
            return null;
        }
        if (cursor == null) {
            ErrorLogger.logError(LOG_TAG, "cur == null.");
            return null;
        }
        if (cursor.getCount() != 1) {
            ErrorLogger.logError(LOG_TAG, "getFieldDataFromKJFDownloadsTable: count != 1");
            cursor.close();
            return null;
        }
        if (cursor.moveToFirst()) {
            String value = cursor.getString(cursor.getColumnIndex(field));
            cursor.close();
            return value;
        }
        ErrorLogger.logError(LOG_TAG, "false == cur.moveToFirst()");
        cursor.close();
        return null;
    }

    /**
     * Plain concatenation onto the ExternalStorage root. dir must start and end with a slash, for
     * example "/SND/0001/contents/" + "A12.bin" gives "<root>/SND/0001/contents/A12.bin". A null
     * dir or name gives null, which renameFile then refuses.
     */
    private String buildExternalStoragePath(String dir, String filename) {
        if (dir != null && filename != null) {
            return ExternalStorage.getExternalStorageDirectory().getPath() + dir + filename;
        }
        return null;
    }

    /**
     * The extension comes from ServerConfig.EXT_BY_MIME, keyed by the content type already reduced
     * by formatContentType; an unmapped type gives null before the flag is looked at. Flags 0, 1,
     * 4, 6, 7 and 8 name the file after the contents id: with id "A12" and a mapped extension
     * ".bin" the name is "A12.bin". Flag 2 uses a fixed literal name without extension, flag 3
     * "font" plus the extension, and flag 5 the firmware file name. A negative flag or null type
     * gives null.
     */
    static String getFilename(int flag, String contentType, String contentsId) {
        if (flag >= 0 && contentType != null) {
            String extension = ServerConfig.EXT_BY_MIME.get(contentType);
            if (extension == null) {
                ErrorLogger.logError(LOG_TAG, "extension == null");
                return null;
            }
            String filename;
            switch (flag) {
                case 0:
                case 1:
                case 4:
                case 6:
                case 7:
                case 8:
                    if (contentsId != null) {
                        filename = contentsId + extension;
                        break;
                    }
                    ErrorLogger.logError(LOG_TAG, "getFilename: contentsid == null");
                    return null;
                case 2:
                    filename = "OTAMESHI";
                    break;
                case 3:
                    filename = "font" + extension;
                    break;
                case 5:
                    filename = ServerConfig.getFirmwareFileName();
                    break;
                default:
                    ErrorLogger.logWarning(LOG_TAG, "Error: getFilename: Not Support FLAG.");
                    return null;
            }
            return filename;
        }
        ErrorLogger.logError(LOG_TAG, "Error: getFilename: parameter == null");
        return null;
    }

    // Maps the request's action and category to a download kind (1-9), or -1 if unsupported.
    private int getDownloadKind(DownloadRequest request) {
        // Kind is the action's block plus the category: action 1 gives 1-3, action 3 gives 4-6 and
        // action 6 gives 7-9. For example, action 3 with category 2 returns 5
        // (KIND_ACTION3_CATEGORY2).
        int action = request.action;
        if (action != 1) {
            if (action != 3) {
                if (action != 6) {
                    ErrorLogger.logWarning(LOG_TAG,
                            "Error: Not Support ACTION: ACTION = " + request.action + " CATEGORY = " + request.category);
                    return -1;
                }
                int category = request.category;
                if (category == 1) {
                    return KIND_ACTION6_CATEGORY1;
                }
                if (category == 2) {
                    return KIND_ACTION6_CATEGORY2;
                }
                if (category == 3) {
                    return KIND_ACTION6_CATEGORY3;
                }
            } else {
                int category = request.category;
                if (category == 1) {
                    return KIND_ACTION3_CATEGORY1;
                }
                if (category == 2) {
                    return KIND_ACTION3_CATEGORY2;
                }
                if (category == 3) {
                    return KIND_ACTION3_CATEGORY3;
                }
            }
        } else {
            int category = request.category;
            if (category == 1) {
                return KIND_ACTION1_CATEGORY1;
            }
            if (category == 2) {
                return KIND_ACTION1_CATEGORY2;
            }
            if (category == 3) {
                return KIND_ACTION1_CATEGORY3;
            }
        }
        // Reached when the action is supported but the category is not 1, 2 or 3, for example
        // action 1 with category 0. The -1 makes downloadBookInfo reject the request.
        ErrorLogger.logWarning(LOG_TAG,
                "Error: Not Support KIND: ACTION = " + request.action + " CATEGORY = " + request.category);
        return -1;
    }

    /**
     * Length of an interrupted first pass. Only a temp name ending ".tmp1.part" counts, and the
     * file must exist; otherwise the result is -1. downloadContents passes the value to
     * resumeDownload as tmp1Size, so 40,960 bytes on disk lead to a range request from 40,960.
     */
    private long getTempFileLength(DownloadRequest request) {
        String tempName = getDownloadField(request.downloadId, DownloadColumns.TEMP_FILE_NAME_COLUMN);
        long length = -1L;
        if (tempName != null && tempName.endsWith(".tmp1.part")) {
            ErrorLogger.logError(LOG_TAG, "local temporary file in db:" + tempName);
            String path = SyncUtils.buildExternalPath("/SND/0001/contents/", tempName);
            File file = new File(path);
            if (file.exists()) {
                length = file.length();
            }
        }
        return length;
    }

    /**
     * Builds the "/sdcard/" form of a path that is stored in provider rows. Unlike
     * buildExternalStoragePath it does not ask ExternalStorage for the root, and dir is given
     * without a leading slash: "SND/0001/covers/" + "A12.jpg" gives
     * "/sdcard/SND/0001/covers/A12.jpg". Null input gives null.
     */
    private String buildSdcardPath(String dir, String filename) {
        if (dir != null && filename != null) {
            return "/sdcard/" + dir + filename;
        }
        return null;
    }

    /**
     * Free bytes on external storage, or -1 when the state is null or not "mounted", or when the
     * directory is null. Callers map -1 to a storage error before comparing sizes.
     */
    public static long getStorageAvailableBytes() {
        String externalStorageState = ExternalStorage.getExternalStorageState();
        if (externalStorageState == null) {
            ErrorLogger.logWarning(LOG_TAG, "getExternalStorageState == null");
            return -1L;
        }
        if (!externalStorageState.equals("mounted")) {
            ErrorLogger.logWarning(LOG_TAG, "status != Environment.MEDIA_MOUNTED");
            return -1L;
        }
        File externalStorageDirectory = ExternalStorage.getExternalStorageDirectory();
        if (externalStorageDirectory == null) {
            ErrorLogger.logWarning(LOG_TAG, "getExternalStorageDirectory == null");
            return -1L;
        }
        StatFs fs = new StatFs(externalStorageDirectory.getAbsolutePath());
        // The multiplication is done in long, so 3,000,000 free blocks of 4,096 bytes give
        // 12,288,000,000 without int overflow.
        return (long) fs.getAvailableBlocks() * fs.getBlockSize();
    }

    /**
     * Free bytes in the update area. downloadToFile rejects a flag-5 download whose Content-Length
     * is at or above this value, and it stops the read loop once the running byte count reaches
     * it.
     */
    public static long getInternalAvailableBytes() {
        // A leftover temporary data file is removed before measuring the free space.
        String tempPath = ServerConfig.getUpdateAreaDir() + ServerConfig.getFirmwareFileName() + ".tmp";
        File file = new File(tempPath);
        if (file.exists()) {
            deleteFile(file);
        }
        // The space is measured on the update root directory, which is where downloadToFile
        // creates the software temp file and its final file.
        StatFs fs = new StatFs(ServerConfig.getUpdateRootDir());
        return (long) fs.getAvailableBlocks() * fs.getBlockSize();
    }

    /**
     * Turns the empty text of an empty element into null, so fields parsed from something like
     * <title></title> read as absent in later null checks.
     */
    private String emptyToNull(String value) {
        if (value != null && !"".equals(value)) {
            return value;
        }
        return null;
    }

    /**
     * Acts on the response that resumeDownload left in httpClient. A 200 with no error restarts
     * the MD5 empty and writes the whole body; a 206 with no error first hashes the bytes on disk
     * and then appends. A 401 on the first pass logs in and recurses once with times 1, so there
     * is at most one retry. 416 and 412 map to fixed results, and any other code returns result
     * unchanged. The first two arguments reach writeFileInternal as its id and name base, with
     * flag 0.
     */
    private ServerResult handleResponse(int downloadKind, String contentType, int mode, String contentId,
            long startPos, String url, DownloadRequest request, ServerResult result, int times, boolean resume) {
        ServerResult writeResult;
        // Full body: updateChecksum with -1 only creates a new digest, so the MD5 covers just the
        // bytes of this response.
        if (httpClient.getStatusCode() == 200 && result.error == 0) {
            ServerResult checksumResult = updateChecksum(request, -1L);
            if (checksumResult.error != 0) {
                return checksumResult;
            }
            writeResult = writeFileInternal(downloadKind, contentType, "/SND/0001/contents/", 0, mode, false);
        } else {
            if (httpClient.getStatusCode() != 206 || result.error != 0) {
                // times is 0 only on the first pass, so a second 401 after a fresh login falls
                // through to the generic return below instead of looping.
                if (httpClient.getStatusCode() == 401 && times == 0) {
                    ErrorLogger.logInfo(LOG_TAG, "response 401");
                    Logger.appendToLogFile(LOG_TAG + ".java:read:server error");
                    // A login is only tried for URLs the config allows. The retry reconnects
                    // through resumeDownload, with this method's contentId argument in the URL
                    // position (downloadContents passes the URL there), and then handles that new
                    // response.
                    if (serverConfig.isUrlAllowed(url)) {
                        ServerResult loginResult = serverLogin.login();
                        if (loginResult.error == 0) {
                            return handleResponse(downloadKind, contentType, mode, contentId, startPos, url,
                                    request, resumeDownload(request, contentId, startPos, resume), times + 1,
                                    resume);
                        }
                        ErrorLogger.logError(LOG_TAG, "Login Error.");
                        return loginResult;
                    }
                    ErrorLogger.logDebug(LOG_TAG, "invalid url:" + url);
                    return result;
                }
                if (httpClient.getStatusCode() == 416) {
                    ErrorLogger.logError(LOG_TAG, "ResponseCode:" + httpClient.getStatusCode());
                    return new ServerResult(250, 50021);
                }
                if (httpClient.getStatusCode() == 412) {
                    ErrorLogger.logError(LOG_TAG, "Service_Exceeded_Donwload_Limit");
                    return new ServerResult(260, 60001);
                }
                ErrorLogger.logError(LOG_TAG, "server response Code= " + httpClient.getStatusCode());
                return result;
            }
            // Partial body: the digest first takes in the bytes already on disk, so after the
            // append it covers the whole file, old bytes followed by new ones.
            ServerResult checksumResult = updateChecksum(request, startPos);
            if (checksumResult.error != 0) {
                return checksumResult;
            }
            writeResult = writeFileInternal(downloadKind, contentType, "/SND/0001/contents/", 0, mode, true);
        }
        return writeResult;
    }

    /**
     * Buffers the whole book-info body in memory after checking that its type contains "text/xml".
     * Space is checked only after reading: the body plus 100,000 bytes must fit in free external
     * space, so 20,000 bytes read need more than 120,000 free. Read, close and space failures each
     * map to their own result.
     */
    private ServerResult readResponseBody() {
        String contentType = httpClient.getContentType();
        if (!isAllowedContentType(CODE_EXTRA, contentType)) {
            ErrorLogger.logError(LOG_TAG, "ContentType = " + contentType);
            return new ServerResult(250, 50002);
        }
        InputStream in;
        try {
            in = httpClient.getBodyStream();
            if (in == null) {
                return new ServerResult(130, 30013);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new ServerResult(130, 30013);
        }
        byte[] dataByte = new byte[2048];
        // A new stream for each response, so an earlier document does not end up in front of this
        // one. On an early return, buffer keeps the part read so far.
        buffer = new ByteArrayOutputStream();
        int numRead = 0;
        int counter = 0;
        while (numRead != -1) {
            try {
                numRead = in.read(dataByte);
            } catch (IOException e) {
                e.printStackTrace();
                return new ServerResult(130, 30014);
            }
            if (numRead == -1) {
                break;
            }
            counter += numRead;
            buffer.write(dataByte, 0, numRead);
        }
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new ServerResult(130, 30015);
        }
        // A result of -1 means storage is unmounted or missing, which gives its own result rather
        // than a capacity error.
        long available = getStorageAvailableBytes();
        if (available == -1L) {
            return new ServerResult(120, 20001);
        }
        if (counter + 100000 > available) {
            ErrorLogger.logError(LOG_TAG, "writeDB: Capacity_Shortage_Error");
            return new ServerResult(120, 20002);
        }
        return new ServerResult(0);
    }

    // Renames the download's files between their final names and their temporary names.
    private ServerResult renameDownloadFiles(int downloadId, boolean restore) {
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
        String[] projection = new String[8];
        String fileNameColumn = DownloadColumns.FILE_NAME_COLUMN;
        String coverNameColumn = DownloadColumns.COVER_NAME_COLUMN;
        String subFileNameColumn = DownloadColumns.SUB_FILE_NAME_COLUMN;
        String extraFileNameColumn = DownloadColumns.EXTRA_FILE_NAME_COLUMN;
        String tempFileNameColumn = DownloadColumns.TEMP_FILE_NAME_COLUMN;
        String tempCoverNameColumn = DownloadColumns.TEMP_COVER_NAME_COLUMN;
        String tempSubFileNameColumn = DownloadColumns.TEMP_SUB_FILE_NAME_COLUMN;
        String tempExtraFileNameColumn = DownloadColumns.TEMP_EXTRA_FILE_NAME_COLUMN;
        projection[0] = fileNameColumn;
        projection[1] = coverNameColumn;
        projection[2] = subFileNameColumn;
        projection[3] = extraFileNameColumn;
        projection[4] = tempFileNameColumn;
        projection[5] = tempCoverNameColumn;
        projection[6] = tempSubFileNameColumn;
        projection[7] = tempExtraFileNameColumn;
        // The id is an int, so the literal holds only its digits.
        String where = DownloadColumns.ID_COLUMN + "='" + downloadId + "'";
        Cursor cursor;
        try {
            cursor = resolver.query(uri, projection, where, null, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
            return new ServerResult(270, 70037);
        }
        if (cursor == null) {
            return new ServerResult(270, 70037);
        }
        // Anything other than exactly one downloads row gives 70005, and the cursor is closed
        // before returning.
        if (cursor.getCount() == 1) {
            if (cursor.moveToFirst()) {
                String fileName = cursor.getString(cursor.getColumnIndex(fileNameColumn));
                String coverName = cursor.getString(cursor.getColumnIndex(coverNameColumn));
                String subFileName = cursor.getString(cursor.getColumnIndex(subFileNameColumn));
                String extraFileName = cursor.getString(cursor.getColumnIndex(extraFileNameColumn));
                String tempFileName = cursor.getString(cursor.getColumnIndex(tempFileNameColumn));
                String tempCoverName = cursor.getString(cursor.getColumnIndex(tempCoverNameColumn));
                String tempSubFileName = cursor.getString(cursor.getColumnIndex(tempSubFileNameColumn));
                String tempExtraFileName = cursor.getString(cursor.getColumnIndex(tempExtraFileNameColumn));
                cursor.close();
                // Columns that are null or hold the text "null" are skipped. The final and temp
                // lists are built in the same order (file, cover, sub, extra) and are paired by
                // index below, so each final name must have its temp partner set in the same
                // column group.
                List<String> finalPaths = new ArrayList<>();
                if (fileName != null && !"null".equals(fileName)) {
                    finalPaths.add(buildExternalStoragePath("/SND/0001/contents/", fileName));
                }
                if (coverName != null && !"null".equals(coverName)) {
                    finalPaths.add(buildExternalStoragePath("/SND/0001/covers/", coverName));
                }
                if (subFileName != null && !"null".equals(subFileName)) {
                    finalPaths.add(buildExternalStoragePath("/SND/0001/contents/", subFileName));
                }
                if (extraFileName != null && !"null".equals(extraFileName)) {
                    finalPaths.add(buildExternalStoragePath("/SND/0001/contents/", extraFileName));
                }
                List<String> tempPaths = new ArrayList<>();
                if (tempFileName != null && !"null".equals(tempFileName)) {
                    tempPaths.add(buildExternalStoragePath("/SND/0001/contents/", tempFileName));
                }
                if (tempCoverName != null && !"null".equals(tempCoverName)) {
                    tempPaths.add(buildExternalStoragePath("/SND/0001/covers/", tempCoverName));
                }
                if (tempSubFileName != null && !"null".equals(tempSubFileName)) {
                    tempPaths.add(buildExternalStoragePath("/SND/0001/contents/", tempSubFileName));
                }
                if (tempExtraFileName != null && !"null".equals(tempExtraFileName)) {
                    tempPaths.add(buildExternalStoragePath("/SND/0001/contents/", tempExtraFileName));
                }
                // With restore set, temp names become final names; otherwise final names go back
                // to temp names. The first failed rename stops with 70011 and leaves the renames
                // done before it in place.
                for (int index = 0; index < finalPaths.size(); index++) {
                    if (restore) {
                        if (!renameFile(tempPaths.get(index), finalPaths.get(index))) {
                            ErrorLogger.logError(LOG_TAG, "failed rename. ");
                            return new ServerResult(270, 70011);
                        }
                    } else if (!renameFile(finalPaths.get(index), tempPaths.get(index))) {
                        ErrorLogger.logError(LOG_TAG, "failed rename. ");
                        return new ServerResult(270, 70011);
                    }
                }
                return new ServerResult(0);
            }
            ErrorLogger.logError(LOG_TAG, "false == cur.moveToFirst()");
            cursor.close();
            return new ServerResult(270, 70005);
        }
        cursor.close();
        return new ServerResult(270, 70005);
    }

    /**
     * Used on the error paths after a rollback, so the files get their temp names back and a later
     * attempt finds them there.
     */
    private ServerResult renameToTempFiles(int downloadId) {
        return renameDownloadFiles(downloadId, false);
    }

    /**
     * Used by executeTransaction before the DB transaction, so the rows being written point to
     * files that already carry their final names.
     */
    private ServerResult restoreFromTempFiles(int downloadId) {
        return renameDownloadFiles(downloadId, true);
    }

    /**
     * When request.phase has this value, executeTransaction lets applyPriorityDate replace the
     * parsed orderNo with a date built from the delivery-list score.
     */
    private static final int PHASE_RECOMMEND = 0x6;

    private static final String CONTENTS_DIR = "contents";
    private static final String CONTENTS_ID_COLUMN = null;
    private static final String AUTHOR_ID_COLUMN = null;

    /**
     * ダウンロード/追記処理 状態
     */
    public enum DownloadState {
        /**
         * updateFileStatus phase 0 maps these, in order, to the suffixes ".tmp1.part", ".tmp1",
         * ".tmp2.part" and ".tmp2" appended to the stored file name.
         */
        DOWNLOADING, DOWNLOADED, APPENDING, APPENDED
    };

    private LoginHandler fileStore;
    private ServerConfig authManager;

    /**
     * チェックサムを更新する。
     */
    private ServerResult updateChecksum(DownloadRequest request, long downloaded) {
        int bufferSize = 2048;
        byte[] buffer = new byte[bufferSize];

        // The digest is recreated on every call, so any MD5 state from an earlier download is
        // dropped here.
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            ErrorLogger.logDebug("SCDownload_impl", "Error: NoSuchAlgorithmException: " + e.getMessage());
            return new ServerResult(270, 70009);
        }

        // A negative size means a full download follows, and the empty digest is all it needs.
        if (downloaded < 0) {
            return new ServerResult(0);
        }

        // The partial file is the one named in the CONTENTS_TMP_FILENAME column of the downloads
        // row. A missing file ends the call with 20008 before the response length is read.
        String storePath = SyncUtils.buildExternalPath(
                "/SND/0001/" + CONTENTS_DIR + "/",
                getDownloadField(request.downloadId, DownloadColumns.CONTENTS_TMP_FILENAME));

        File file = new File(storePath);
        if (!file.exists()) {
            ErrorLogger.logDebug("SCDownload_impl", storePath + " is not found.");
            return new ServerResult(220, 20008);
        }
        int numread;

        FileInputStream fis = null;
        // contentLength(true) reads the length of a ranged reply. -1, -2 and -3 are its error
        // values, and each maps to its own result below.
        long contentLength = httpClient.contentLength(true);

        if (contentLength == -1L) {
            ErrorLogger.logDebug("SCDownload_impl", "invalid Content-Length Header");
            return new ServerResult(250, 50007);
        }
        if (contentLength == -2L) {
            ErrorLogger.logDebug("SCDownload_impl", "invalid parameter in getBodyLength");
            return new ServerResult(270, 70027);
        }
        if (contentLength == -3L) {
            ErrorLogger.logDebug("SCDownload_impl", "invalid Content-Range Header");
            return new ServerResult(250, 50019);
        }

        // totalSize is the size once the append is done: 40,960 bytes on disk plus 59,040
        // remaining gives 100,000. Progress here covers only the hashing of the local part, so in
        // that case it stops near 40 percent.
        long totalSize = downloaded + contentLength;

        ErrorLogger.logInfo("SCDownload_impl", "total:" + totalSize + " local_file_size:" + downloaded + " download_contents_size:" + contentLength);

        long startTime = new Date().getTime();
        long current1 = 0;

        try {
            fis = new FileInputStream(file);
            do {
                numread = fis.read(buffer, 0, bufferSize);
                if (numread == -1) {
                    break;
                }
                // Cancel and pause are polled for each 2,048-byte block. The null arguments make
                // closeAndCheckCancel only read the monitor, and any stop gives 280/80001 after
                // the HTTP streams are closed.
                ServerResult result = closeAndCheckCancel(null, null, null);
                if (result.status != 0) {
                    ErrorLogger.logInfo("SCDownload_impl", "detect cancel");
                    httpClient.closeStreams();
                    return new ServerResult(280, 80001);
                }
                digest.update(buffer, 0, numread);

                current1 += numread;

                // Progress is reported only in phases 1, 3 and 4, and at most once every 100 ms.
                if (isActiveState(request.phase)) {

                    long currentTime = new Date().getTime();
                    if ((currentTime - startTime) > 100) {

                        if (progressListener != null) {
                            int currentPercent = (int) ((current1 * 100) / totalSize);
                            progressListener.onProgress(request.downloadId, 0, currentPercent);
                        }
                        startTime = currentTime;
                    }
                }
            } while (true);

            ServerResult result = new ServerResult(0);

            return result;

        } catch (IOException e) {
            ServerResult result = new ServerResult(270, 70022);
            ErrorLogger.logDebug("SCDownload_impl", "fail to udpate checksum:" + result.progress);
            return result;
        }

        finally {
            // The file stream is closed on every path, including the early cancel return, through
            // this finally block.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    //---------------------------------------------------------------------

    private ServerResult applyPriorityDate(String contentId, ContentRecord bookInfo) {

        ErrorLogger.logInfo("SCDownload_impl", "tweaking");

        RecommendParser recommend;
        recommend = DeliveryListCache.loadDeliveryList(context);

        // A delivery list that cannot be loaded is an error (70040), while a missing score for
        // this content is not.
        if (recommend == null) {
            ErrorLogger.logDebug("SCDownload_impl", "can't load xml file");
            return new ServerResult(270, 70040);
        }

        Integer score;
        try {
            score = recommend.getScoreByContentId(contentId);
        } catch (ScorePriorityException e) {
            return new ServerResult(250, 50024);
        }

        if (score == null) {
            // score指定してないから代入しない。
            ErrorLogger.logInfo("SCDownload_impl", "can't get priority... content_id=" + contentId + " bookinfo.content_id="
                    + bookInfo.contentId);
            return new ServerResult(0);
        }
        if (score > 999) {
            score = 999;
        }
        if (score < 0) {
            score = 0;
        }
        // The calendar is in GMT and only year, month, day, hour, minute and second are set; the
        // slash format then renders that instant.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.set(Calendar.YEAR, score + 9000);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DATE, 1);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        String beforeDate = bookInfo.orderNo;
        bookInfo.orderNo = ServerConfig.SLASH_DATE_TIME_FORMAT.format(new Date(calendar.getTimeInMillis()));
        ErrorLogger.logInfo("SCDownload_impl", "tweaked date=" + bookInfo.orderNo + " before=" + beforeDate);

        return new ServerResult(0);
    }

    //---------------------------------------------------------------------

    static int updateFileStatus(ContentResolver resolver, String fileName, String targetKey, int phase,
            DownloadState downloadState) {
        final Uri downloadUri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");

        ContentValues values = new ContentValues();
        String where = DownloadColumns.COLUMN_KEY + " = " + "'" + targetKey + "'";
        String newFile;

        switch (phase) {
        case 0:
            if (downloadState == DownloadState.DOWNLOADING) {
                newFile = fileName + ".tmp1.part";
            } else if (downloadState == DownloadState.DOWNLOADED) {
                newFile = fileName + ".tmp1";
            } else if (downloadState == DownloadState.APPENDING) {
                newFile = fileName + ".tmp2.part";
            } else if (downloadState == DownloadState.APPENDED) {
                newFile = fileName + ".tmp2";
            } else {
                ErrorLogger.logDebug("SCDownload_impl", "unreachable code");
                return -1;
            }
            SyncUtils.putEscapedString(values, DownloadColumns.CONTENTS_TMP_FILENAME, newFile);
            break;

        case 8:
        case 5:
            newFile = fileName + ".tmp";
            SyncUtils.putEscapedString(values, DownloadColumns.CONTENTS_TMP_FILENAME, newFile);
            break;

        case 1:
            newFile = fileName + ".tmp";
            SyncUtils.putEscapedString(values, DownloadColumns.THUMBNAIL_TMP_FILENAME, newFile);
            break;

        case 4:
            newFile = fileName + ".tmp";
            SyncUtils.putEscapedString(values, DownloadColumns.TICKET_TMP_FILENAME, newFile);
            break;

        case 3:
            newFile = fileName + ".tmp";
            SyncUtils.putEscapedString(values, DownloadColumns.BOOKINFO_TMP_FILENAME, newFile);
            break;

        default:
            ErrorLogger.logVerbose("SCDownload_impl", "Not_Support_FLAG_Error");
            return -1;
        }

        int count;

        try {
            count = resolver.update(downloadUri, values, where, null);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCDownload_impl", "Exception = " + e);
            return -1;
        }

        // Callers map -2 to 70005 (row not found) and -1 to 70033.
        if (count != 1) {
            return -2;
        }

        return 0;
    }

    //---------------------------------------------------------------------

    private boolean renameFile(String fileName, String targetFileName) {
        if (fileName == null || targetFileName == null) {
            ErrorLogger.logError("SCDownload_impl", "setFilename: parameter == null.");
            return false;
        }

        File file1 = new File(fileName);
        File file2 = new File(targetFileName);

        // 移動先が既に存在する場合は先に削除する
        if (file1.exists() && file2.exists()) {
            file2.delete();
        }

        return file1.renameTo(file2);
    }

    //---------------------------------------------------------------------

    private ServerResult executeTransaction(int kind, DownloadRequest request) {
        bookBuilder.prepare(kind, request);

        ServerResult result;

        if (request.phase == PHASE_RECOMMEND) {
            result = applyPriorityDate(request.contentId, bookBuilder);
            if (result.status != 0) {
                ErrorLogger.logDebug("SCDownload_impl", "fail to tweak code=" + result.progress);
                return result;
            }
        }

        // The files take their final names and temporary leftovers are removed before the DB
        // transaction opens, so a failed validate() returns with the files already moved.
        result = restoreFromTempFiles(request.downloadId);
        if (result.status != 0) {
            ErrorLogger.logError("SCDownload_impl", "Error: renameAllFile");

            return result;
        }
        // All three gated temp kinds (.tmp1.part, .tmp1, .tmp2) are removed, together with
        // .tmp2.part, .tmp and .beforeBindTmp, which deleteContentFiles always removes when the
        // temp bit is set.
        deleteContentFiles(context.getContentResolver(), request.downloadId, FLAG_TEMP_FILES, true, true,
                true);

        result = bookBuilder.validate();
        if (result.status != 0) {
            return result;
        }

        //DB更新

        final Uri transactionUri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "transaction");
        final Uri rollbackUri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "rollback");
        final Uri commitUri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "commit");

        ContentValues values = new ContentValues();
        ErrorLogger.logInfo("SCDownload_impl", "Start Transaction");
        try {
            resolver.insert(transactionUri, values);
        } catch (SQLiteFullException fe) {
            ErrorLogger.logError("SCDownload_impl", "SQLiteFullException = " + fe);
            return new ServerResult(120, 20002);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCDownload_impl", "Exception = " + e);
            return new ServerResult(270, 70037);
        }
        ErrorLogger.logInfo("SCDownload_impl", "Finish Transaction");

        result = bookBuilder.updateDb();
        if (result.status != 0) {
            ErrorLogger.logError("SCDownload_impl", "Error: updateDb");
            try {
                resolver.insert(rollbackUri, values);
            } catch (SQLiteFullException fe) {
                ErrorLogger.logError("SCDownload_impl", "SQLiteFullException = " + fe);
                return new ServerResult(120, 20002);
            } catch (Exception e) {
                ErrorLogger.logDebug("SCDownload_impl", "Exception = " + e);
                return new ServerResult(270, 70037);
            }

            // After updateDb fails and the rollback is issued, the files get their temporary names back. A
            // failed restore is only logged, and the updateDb error is still returned.
            final ServerResult status = renameToTempFiles(request.downloadId);
            if (status.status != 0) {
                ErrorLogger.logError("SCDownload_impl", "renameAllFileForError failed.");
            }

            return result;
        }
        /*
         * 更新チェック。 更新チェックできなかった場合は、rollbackする
         */
        if (request.needsUpdateCheck()) {
            result = request.runUpdateCheck();

            if (result.status != 0) {
                ServerResult rollbackResult = rollbackDb(request);

                if (rollbackResult != null && rollbackResult.status != 0)
                    return rollbackResult;

                return result;
            }
        }

        // A commit failure returns its error without a rollback insert, and the files keep their
        // final names.
        ErrorLogger.logInfo("SCDownload_impl", "Start Commit");
        try {
            resolver.insert(commitUri, values);

        } catch (SQLiteFullException fe) {
            ErrorLogger.logError("SCDownload_impl", "SQLiteFullException = " + fe);
            return new ServerResult(120, 20002);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCDownload_impl", "Exception = " + e);
            return new ServerResult(270, 70037);
        }
        ErrorLogger.logInfo("SCDownload_impl", "Finish Commit");

        return new ServerResult(0);
    }


   //---------------------------------------------------------------------

    public static String changeTimeDisplay(String inDate) {

        DateFormat dtf = ServerConfig.ISO_DATE_TIME_FORMAT;
        dtf.setTimeZone(ServerConfig.GMT_ZONE);

        DateFormat dtfOut = ServerConfig.SLASH_DATE_TIME_FORMAT;
        dtfOut.setTimeZone(ServerConfig.GMT_ZONE);

        String outDate = null;
        if (inDate == null || "".equals(inDate)) {
            ErrorLogger.logError("SCDownload_impl", "changeTimeDisplay: Date info is null.");
            return outDate;
        }
        // Parsing starts at index 0 and stops at the first character the pattern does not match,
        // so text after a valid date is ignored.
        ParsePosition pp = new ParsePosition(0);

        dtf.setTimeZone(ServerConfig.GMT_ZONE);
        Date dateIn = dtf.parse(inDate, pp);

        if (dateIn == null) {
            ErrorLogger.logInfo("SCDownload_impl", "changeTimeDisplay: Date format is wrong. inDate = " + inDate);
            return outDate;
        }

        dtfOut.setTimeZone(ServerConfig.GMT_ZONE);
        outDate = dtfOut.format(dateIn);

        return outDate;
    }

    //---------------------------------------------------------------------

    /**
     * お知らせ情報を管理データベースへ登録または更新する。
     */
    private ServerResult writeDbForMstInfo(DownloadRequest request, String receivedDate) {
        // At least 100,000 free bytes on external storage are needed before the information table
        // is touched; -1 from the space check is a storage error of its own.
        long freeSize = getStorageAvailableBytes();
        if (freeSize == -1) {
            return new ServerResult(120, 20001);
        }
        if (100000 > freeSize) {
            ErrorLogger.logError("SCDownload_impl", "writeDB: Capacity_Shortage_Error");
            return new ServerResult(120, 20002);
        }

        final Uri informationUri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "information");
        String idColumn = InformationTable.COLUMN_ID;
        String[] projection = new String[] { idColumn };

        if (SyncUtils.isNullOrEmpty(request.informationId)) {
            ErrorLogger.logError("SCDownload_impl", "KJFInformationTable.INFORMATION_ID : invalid data");
            return new ServerResult(250, 50011);
        }

        // The id is quote-escaped before it goes into the literal, so an id with a single quote
        // still matches its own row.
        String where = idColumn + "='" + SyncUtils.escapeQuotes(request.informationId) + "'";

        Cursor cur;
        try {
            cur = resolver.query(informationUri, projection, where, null, null);
        } catch (SQLiteFullException fe) {
            ErrorLogger.logError("SCDownload_impl", "SQLiteFullException = " + fe);
            return new ServerResult(120, 20002);
        } catch (Exception e) {
            ErrorLogger.logDebug("SCDownload_impl", "Exception = " + e);
            return new ServerResult(270, 70037);
        }

        if (cur == null) {
            ErrorLogger.logError("SCDownload_impl", "cur == null.");
            return new ServerResult(220, 20009);
        }

        String informationId = request.informationId;
        int informationVersion = request.informationVersion;
        String informationTitle = request.informationTitle;
        String informationBody = request.informationBody;
        // The detail path is the downloaded file's name from the downloads row, in /sdcard form. A
        // missing name gives null here and 70024 below.
        String detailPath = buildSdcardPath("SND/0001/contents/",
                getDownloadField(request.downloadId, DownloadColumns.COLUMN_FILE_NAME));
        String informationDate = request.informationDate;

        // Required are the id, a positive version, the title, the date and receivedDate.
        // downloadMessage passes the reduced content type as receivedDate.
        if (informationId == null || informationVersion <= 0 || informationTitle == null
                || informationDate == null || receivedDate == null) {
            ErrorLogger.logError("SCDownload_impl", "mst_info: must date is null.");
            cur.close();
            return new ServerResult(250, 50011);
        }

        if (detailPath == null) {
            ErrorLogger.logError("SCDownload_impl", "mst_info: must date is null.");
            cur.close();
            return new ServerResult(270, 70024);
        }

        // The request fields do not map to columns of the same name: version goes to COLUMN_TYPE,
        // the body to COLUMN_NOT_AFTER and receivedDate to COLUMN_MIME_TYPE.
        ContentValues values = new ContentValues();
        SyncUtils.putString(values, idColumn, informationId);
        SyncUtils.putInt(values, InformationTable.COLUMN_TYPE, informationVersion);
        SyncUtils.putString(values, InformationTable.COLUMN_TITLE, informationTitle);
        SyncUtils.putString(values, InformationTable.COLUMN_NOT_AFTER, informationBody);
        SyncUtils.putString(values, InformationTable.COLUMN_FILE_PATH, detailPath);
        SyncUtils.putString(values, InformationTable.COLUMN_RELEASE_DATE, informationDate);
        SyncUtils.putString(values, InformationTable.COLUMN_MIME_TYPE, receivedDate);

        // With one existing row it updates, with none it inserts, and with more than one it
        // returns 20009 without writing. The cursor is closed before either write.
        int count = cur.getCount();
        cur.close();

        if (count == 1) {
            String updateWhere = idColumn + "='" + SyncUtils.escapeQuotes(request.informationId) + "'";
            try {
                resolver.update(informationUri, values, updateWhere, null);
            } catch (SQLiteFullException fe) {
                ErrorLogger.logError("SCDownload_impl", "SQLiteFullException = " + fe);
                return new ServerResult(120, 20002);
            } catch (Exception e) {
                ErrorLogger.logDebug("SCDownload_impl", "Exception = " + e);
                return new ServerResult(270, 70037);
            }
            return new ServerResult(0);
        }

        if (count == 0) {
            try {
                resolver.insert(informationUri, values);
            } catch (SQLiteFullException fe) {
                ErrorLogger.logError("SCDownload_impl", "SQLiteFullException = " + fe);
                return new ServerResult(120, 20002);
            } catch (Exception e) {
                ErrorLogger.logDebug("SCDownload_impl", "Exception = " + e);
                return new ServerResult(270, 70037);
            }
            return new ServerResult(0);
        }

        ErrorLogger.logVerbose("SCDownload_impl", "Error: writeDbForMstInfo: detail = 20009");
        return new ServerResult(220, 20009);
    }

    //---------------------------------------------------------------------

    static boolean isActiveState(int phase) {
        switch (phase) {
        case 1:
        case 3:
        case 4:
            return true;
        }

        return false;
    }

    private static final int    MAX_BUFFER_SIZE                  = 65000;
    /** .tmp, .tmp1.part, .tmp2.part, .tmp1, .tmp2 などの一時ファイルを削除対象とするフラグ */
    private static final int    FLAG_TEMP_FILES                  = 2;
    /** カバー画像ファイルを削除対象とするフラグ */
    private static final int    FLAG_COVERS                      = 4;
    private static final int    FLAG_ONE                         = 8;
    private static final int	STATE_FIVE	                      = 5;
    /**
     * deleteContentFiles tests this bit with the literal 1 for the contents file and the ticket
     * file.
     */
    private static final int    FLAG_CONTENT                     = 1;

    private static final String CONTENTS_KIND_COLUMN = null;
    private static final String[] AUTHOR_ARGS = null;
    private static final String[] CONTENTS_SIZE_COLUMN = { ContentsColumns.SERIES_ID };
    private static final String CONTENTS_URL_COLUMN = null;
    private static final String CONTENT_ID_NAME_WHERE = ContentsColumns.SERIES_ID + "='?'";
    private static final String DOWNLOAD_WHERE = null;
    private static final String[] DOWNLOAD_PHASE_NAMES = null;
    private static final String[] CONTENT_ID_SELECTION_ARGS = null;
    private static final int FLAG_TMP_CLEANUP = 9;

    /**
     * 文字列が値を持つか判定する
     *
     * @param value 判定する文字列
     * @return null、"null"、空文字以外ならtrue
     */
    private boolean hasValue(String value) {
        return value != null && !"null".equals(value) && !"".equals(value);
    }

    /**
     * SQL文字列リテラル内に埋め込む値の引用符をエスケープする
     *
     * @param value 値
     * @return エスケープした値
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Close failures are ignored. This is used on paths that already return an error, so that the
     * first error is the one the caller sees.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Closes the input stream, then the output stream, ignoring failures of either; null arguments
     * are skipped.
     */
    static void closeStreams(InputStream stream, FileOutputStream outputStream) {
        closeQuietly(stream);
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {}
        }
    }

    static void closeStreamAndFile(InputStream stream, RandomAccessFile file) {
        closeQuietly(stream);
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {}
        }
    }

    /**
     * コンテンツに関連する行をDBから削除する
     *
     * @param cr ContentResolver
     * @param contentsID 作品ID
     * @param uri 削除に使うURI
     * @param kind 種別（7, 8, 9 の場合は作品の行のみ削除する）
     * @return 削除した作品の行数、エラー時は0
     */
    private static int deleteContentsRelatedRow(ContentResolver cr, String contentsID,
            Uri uri, int kind) throws SQLiteFullException, SQLiteException {
        try{
            String escapedId = escapeSqlLiteral(contentsID);
            ContentValues val = new ContentValues();
            // For kinds other than 7-9, the author links of this contents and the rows handled by
            // ContentQueries.deleteOrphanRows are cleared first, and a subscript row that points
            // to this contents is repointed. The contents row is deleted last for every kind, and
            // its delete count is returned.
            if ( kind != KIND_ACTION6_CATEGORY1 && kind != KIND_ACTION6_CATEGORY2 && kind != KIND_ACTION6_CATEGORY3 ){
                // 3.作品IDが不要な著者IDを削除する
                jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries.deleteOrphanRows(cr, uri,
                        "contents,contents_author,author", AUTHOR_ID_PROJECTION,
                        AUTHOR_WHERE_TEMPLATE.replaceAll("\\?", Matcher.quoteReplacement(escapedId)),
                        "contents_author", AUTHOR_ID_WHERE, "author",
                        AUTHOR_WHERE);
                // 2.作品ID<->著者IDテーブルから不要な行を削除する
                jp.co.welrirel.bsfw.cmc.dbaccess.ContentProviderAccess.deleteFrom(cr, uri,
                        "contents_author", ContentsAuthorTable.COLUMN_CONTENTS_ID
                                + "='" + escapedId + "'");
                jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries.deleteOrphanRows(cr, uri,
                        "contents", CONTENTS_SIZE_COLUMN,
                        CONTENTS_ID_WHERE.replaceAll("\\?", Matcher.quoteReplacement(escapedId)),
                        "contents", CONTENT_ID_NAME_WHERE, "series",
                        SERIES_ID_WHERE);
                String seriesContentId = null;
                // Reads the subscript rows for this contents id. When several match, the parent id
                // of the last row read wins.
                Cursor[] cursors = jp.co.welrirel.bsfw.cmc.dbaccess.ContentProviderAccess.queryPrimary(cr,
                        "subscript", PARENT_ID_PROJECTION, SubscriptTable.COLUMN_CONTENTS_ID
                                + "='" + escapedId + "'", null);
                String seriesSeriesId = null;
                for (int indexCursors = 0; indexCursors < cursors.length; indexCursors++) {
                    Cursor cursor = cursors[indexCursors];
                    if (cursor != null) {
                        int length = cursor.getCount();
                        cursor.moveToFirst();
                        for (int index = 0; index < length; index++) {
                            seriesSeriesId = cursor.getString(0);
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                }
                // The parent id found is matched against SERIES_ID of the other contents rows. The
                // first match in descending TITLE_READING order becomes the new subscript contents
                // id; with no match, the column is set to null so the row no longer names the
                // deleted contents.
                if (seriesSeriesId != null) {
                    StringBuffer where = new StringBuffer();
                    where.append(ContentsColumns.SERIES_ID).append("='").append(escapeSqlLiteral(seriesSeriesId)).append("' AND ")
                    .append(ContentsColumns.CONTENTS_ID).append(" != '").append(escapedId).append("'");
                    String sortOrder = "ORDER BY " + ContentsColumns.TITLE_READING + " DESC";
                    cursors = jp.co.welrirel.bsfw.cmc.dbaccess.ContentProviderAccess.queryPrimary(cr, "contents", CONTENTS_ID_PROJECTION,
                        where.toString(), sortOrder);
                    for (int indexCursors = 0; indexCursors < cursors.length; indexCursors++) {
                        Cursor cursor = cursors[indexCursors];
                        if (cursor != null) {
                            int length = cursor.getCount();
                            cursor.moveToFirst();
                            if (length > 0){
                                seriesContentId = cursor.getString(0);
                            }
                            cursor.close();
                        }
                    }
                    if (seriesContentId != null){
                        // The id is stored wrapped in single quotes as part of the text.
                        val.put(SubscriptTable.COLUMN_CONTENTS_ID, "'"+seriesContentId+"'");
                    }else{
                        val.putNull(SubscriptTable.COLUMN_CONTENTS_ID);
                    }
                    jp.co.welrirel.bsfw.cmc.dbaccess.ContentProviderAccess.updateUri(cr, ContentProviderUtils.APP_URI, "subscript", val,
                        SubscriptTable.COLUMN_PARENT_ID + "='" +  escapeSqlLiteral(seriesSeriesId) + "'");
                }
            }
            // 1.作品を削除する
            return jp.co.welrirel.bsfw.cmc.dbaccess.ContentProviderAccess.deleteFrom(cr, uri,
                    "contents", ContentsColumns.CONTENTS_ID + "='" + escapedId + "'");
        } catch (SQLiteFullException e) {
            ErrorLogger.logError("SCDownload_impl", e.getMessage());
            throw e;
        } catch (Exception e) {
            ErrorLogger.logError("SCDownload_impl", e.getMessage());
        }

        return 0;
    }

    /**
     * DLしたファイルを削除する
     * 
     * @param file
     *            ファイルパス
     */
    public static void deleteFile(File file) {
        // Never throws: a null, missing or undeletable file is only logged.
        if (file != null) {
            if (file.exists()) {
                if (file.delete()) {
                    ErrorLogger.logDebug("SCDownload_impl", "delete:" + file.getAbsolutePath());
                } else {
                    ErrorLogger.logInfo("SCDownload_impl",
                            "Error: Delete file failed.");
                }
            } else {
                ErrorLogger.logInfo("SCDownload_impl", "file not found.");
            }
        } else {
            ErrorLogger.logInfo("SCDownload_impl", "file == null");
        }
    }
    
    /**
     * ファイルダウンロード各フェーズにて作成された一時ファイルなどを削除する
     *
     * @param cr ファイルパスの情報入手に必要
     * @param insertId ダウンロード情報の行
     * @param type 削除対象を表すフラグ
     * @param needCleanupTmp1Part *.tmp1.part を削除するか
     * @param needCleanupTmp1 *.tmp1 を削除するか
     * @param needCleanupTmp2 *.tmp2 を削除するか
     */
    public static void deleteContentFiles(ContentResolver cr, int insertId, int type,boolean needCleanupTmp1Part,boolean needCleanupTmp1, boolean needCleanupTmp2){
        // Each bit of type acts on its own: 2 removes temp files, 4 the cover, and 1 the contents
        // and ticket files. executeTransaction and resumeDownload pass only 2.
        if ((type & FLAG_TEMP_FILES) > 0) {
            ErrorLogger.logDebug("SCDownload_impl", "delete temporary contents: *.tmp1.part:" + needCleanupTmp1Part + " *.tmp1:" + needCleanupTmp1 + " *.tmp2:" + needCleanupTmp2);
            String contentName = queryDownloadField(cr, insertId,
                    DownloadColumns.DOWNLOAD_FILE_NAME);
            // Without a downloads row or a stored file name, nothing under contents is touched.
            if ( contentName != null ) {
                String basePath= jp.co.welrirel.bsfw.serversync.UrlNormalizer.buildExternalPath("/SND/0001/contents/", contentName);
                // All temp names come from the stored base name: "A12.bin" gives
                // "A12.bin.tmp1.part", ".tmp2.part", ".tmp", ".beforeBindTmp", ".tmp1" and
                // ".tmp2". Only .tmp1.part, .tmp1 and .tmp2 depend on the flags; the other three
                // are removed whenever the bit is set.
                String tmp1PartPath = basePath + ".tmp1.part";
                String tmp2PartPath = basePath + ".tmp2.part";
                String tmpPath = basePath + ".tmp";
                String backupPath = basePath + ".beforeBindTmp";
                String tmp1Path = basePath + ".tmp1";
                String tmp2Path = basePath + ".tmp2";


                    //ファイル削除

                    File tmp1PartFile = new File(tmp1PartPath);
                    if ( needCleanupTmp1Part && tmp1PartFile.exists() && !tmp1PartFile.delete() ) {
                        // 指定ファイルが存在するが削除できない場合は、ログ出力
                        ErrorLogger.logError("SCDownload_impl", "fail to delete:" + tmp1PartFile.getAbsolutePath());
                    }

                    File tmp2PartFile = new File(tmp2PartPath);
                    if ( tmp2PartFile.exists() && !tmp2PartFile.delete() ) {
                        // 指定ファイルが存在するが削除できない場合は、ログ出力
                        ErrorLogger.logError("SCDownload_impl", "fail to delete:" + tmp2PartFile.getAbsolutePath());
                    }

                    File mainPartFile = new File(tmpPath);
                    if ( mainPartFile.exists() && !mainPartFile.delete() ) {
                        // 指定ファイルが存在するが削除できない場合は、ログ出力
                        ErrorLogger.logError("SCDownload_impl", "fail to delete:"
                                + mainPartFile.getAbsolutePath());
                    }

                    File beforeBindPartFile = new File(backupPath);
                    if ( beforeBindPartFile.exists() && !beforeBindPartFile.delete() ) {
                        // 指定ファイルが存在するが削除できない場合は、ログ出力
                        ErrorLogger.logError("SCDownload_impl", "fail to delete:"
                                + beforeBindPartFile.getAbsolutePath());
                    }

                    File mainTmp1PartFile = new File(tmp1Path);
                    if ( needCleanupTmp1 && mainTmp1PartFile.exists() && !mainTmp1PartFile.delete() ) {
                        // 指定ファイルが存在するが削除できない場合は、ログ出力
                        ErrorLogger.logError("SCDownload_impl", "fail to delete:"
                                + mainTmp1PartFile.getAbsolutePath());
                    }

                    File mainTmp2PartFile = new File(tmp2Path);
                    if (needCleanupTmp2 && mainTmp2PartFile.exists() && !mainTmp2PartFile.delete() ) {
                        // 指定ファイルが存在するが削除できない場合は、ログ出力
                        ErrorLogger.logError("SCDownload_impl", "fail to delete:"
                                + mainTmp2PartFile.getAbsolutePath());
                    }
                }
            }

            // カバー画像
            if ((type & FLAG_COVERS) > 0) {
                // The cover path is built before the null check; for a null name only the delete
                // below is skipped.
                String tmpPath = queryDownloadField(cr, insertId, DownloadColumns.COVER_FILE_NAME);
                String baseFile = jp.co.welrirel.bsfw.serversync.UrlNormalizer.buildExternalPath("/SND/0001/covers/", tmpPath);
                if ( tmpPath != null ) {
                    File mainPartFile = new File(baseFile);
                    if ( mainPartFile.exists() && !mainPartFile.delete() ) {
                        // 指定ファイルが存在するが削除できない場合は、ログ出力
                        ErrorLogger.logError("SCDownload_impl", "fail to delete:"
                                + mainPartFile.getAbsolutePath());
                    }
                }
            }
            
            // Both the contents file and the ticket file are looked up by their own columns and
            // deleted only when a name is stored.
            if ((type & 1) > 0) {
                String path = queryDownloadField(cr, insertId, DownloadColumns.CONTENTS_FILE_NAME);
                
                // コンテンツ
                if ( path != null ) {
                    String baseFile = jp.co.welrirel.bsfw.serversync.UrlNormalizer.buildExternalPath("/SND/0001/contents/", path);
                    File file = new File(baseFile);
                    if ( file.exists() && !file.delete() ) {
                        // 指定ファイルが存在するが削除できない場合は、ログ出力
                        ErrorLogger.logError("SCDownload_impl", "fail to delete:"
                                + file.getAbsolutePath());
                    }
                }
                
                // チケット
                path = queryDownloadField(cr, insertId, DownloadColumns.TICKET_FILE_NAME);
                if ( path != null ) {
                    String baseFile = jp.co.welrirel.bsfw.serversync.UrlNormalizer.buildExternalPath("/SND/0001/contents/", path);
                    File file = new File(baseFile);
                    if ( file.exists() && !file.delete() ) {
                        // 指定ファイルが存在するが削除できない場合は、ログ出力
                        ErrorLogger.logError("SCDownload_impl", "fail to delete:"
                                + file.getAbsolutePath());
                    } else {
                        // This warning is logged whenever the delete did not fail, including when
                        // no ticket file was present.
                        ErrorLogger.logWarn("SCDownload_impl", "ticket exists:" + path);
                    }
                }
            }
            
    }

    /**
     * @param request
     *            ダウンロード要求
     * @param path
     *            チェックサムを確認するファイルのパス
     * @return チェックサム 成功：0、キャンセル：1、失敗：-1、
     */
    private int verifyChecksum(DownloadRequest request, String path) {
        long size = 0;
        long totallen = 0;
        int len = 0;
        byte[] byteChecksum = null;

        // A missing file is -1 (failure) at once, before any digest is set up.
        File file = new File(path);
        if (!file.exists()) {
            ErrorLogger.logInfo("SCDownload_impl", "false == file.exists()");
            return -1;
        }

        size = file.length();

        MessageDigest digest;
        try {
            // A local MD5 is used here, so the digest field that the download path builds is left
            // untouched.
            digest = MessageDigest.getInstance("MD5");

        } catch (NoSuchAlgorithmException e) {
            ErrorLogger.logWarn("SCDownload_impl", "doChecksumInit:NoSuchAlgorithmException: "
                    + e.getMessage());
            return -1;
        }

        DigestInputStream dis = null;
        try {
            dis = new DigestInputStream(new FileInputStream(path), digest);
        } catch (FileNotFoundException e) {
            ErrorLogger.logWarn("SCDownload_impl", "doChecksumInit:FileNotFoundException : "
                    + e.getMessage());
            return -1;
        }

        long startTime = new Date().getTime();
        byte[] buff = new byte[2048];
        long currentTime;
        try {
            while (-1 != len) {
                len = dis.read(buff);
                totallen += len;
                
                // Cancel or pause is polled for each block and gives 1, which callers can tell
                // apart from -1 for failure.
                ServerResult state = closeAndCheckCancel(null, null, null);
                if (state.status != 0) {
                    ErrorLogger.logInfo("SCDownload_impl", "detect cancel");
                    dis.close();
                    return 1;
                }

                // 100ミリ秒ごとに進捗を通知する
                if (isActiveState(request.serviceId)) {
                    currentTime = new Date().getTime();
                    if ((currentTime - startTime) > 100) {
                        if (progressListener != null) {
                            progressListener.onProgress(request.requestId, 0,
                                    ((int) (totallen * 100 / size)));
                        }
                        startTime = currentTime;
                    }
                }
            }
        } catch (IOException e) {
            ErrorLogger.logWarn("SCDownload_impl", "doChecksumInit: IOException: "
                    + e.getMessage());
            try {
                dis.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return -1;
        }

        
        try {
            dis.close();
        } catch (IOException e) {
            ErrorLogger.logWarn("SCDownload_impl", "doChecksumInit: IOException : "
                    + e.getMessage());
            return -1;
        }
        // チェックサムを取得
        byteChecksum = digest.digest();

        if (null == byteChecksum) {
            ErrorLogger.logWarn("SCDownload_impl",
                    "doChecksum: byteChecksum is null.");
            return -1;
        }

        ErrorLogger.logInfo("SCDownload_impl", "MD5 checksum(input) = " + request.checksum);
        String ret = jp.co.welrirel.bsfw.serversync.UrlNormalizer.toHexString(byteChecksum);
        ErrorLogger.logInfo("SCDownload_impl","MD5 result = " + ret);
        // Exact string match, so request.checksum must have the same letter case and length as the
        // text UrlNormalizer.toHexString produces.
        return request.checksum.equals(ret) ? 0 : -1;
    }



    /**
     * 書誌情報を解析してDBへ書き込む
     * 
     * @param actID
     *            サービスID
     * @return エラーコード
     */
    private ServerResult importContent(int actID,DownloadRequest request) {
        ServerResult state;
        // parseBookInfo must run first: it replaces bookBuilder, which executeTransaction then
        // prepares and writes.
        state = parseBookInfo(request.contentsId);
        if (state.status != 0) {
            ErrorLogger.logInfo("SCDownload_impl", "Fail: doParseBookinfo");
            return state;
        }
        state = executeTransaction(actID,request);
        if (state.status != 0) {
            ErrorLogger.logInfo("SCDownload_impl", "Fail: writeDB");
            return state;
        }
        return state;
    }

    public static final int PROGRESS_STEP_DOWNLOAD = 3;
    public static final int PROGRESS_STEP_VERIFY = 4;
    public static final int PROGRESS_STEP_EXTRACT = 5;
    public static final int PROGRESS_STEP_COMPLETE = 8;
    /**
     * Step id that downloadBookInfo reports with 50 percent once the storage check has passed.
     */
    public static final int PROGRESS_STEP_BOOK_INFO = 9;
    private static final String JOIN_CONTENTS_TAG = "contents,contentstag,tag";
    private static final String JOIN_CONTENTS_AUTHOR = "contents,contents_author,author";
    private static final int UPDATE_KIND_COUNT = 8;
    private static final int MAX_QUERY_LENGTH = 65000;
    private static final int UPDATE_KIND_CONTENT = 1;
    private static final int UPDATE_KIND_AUTHOR = 2;
    private static final int UPDATE_KIND_TAG = 3;
    private static final int UPDATE_KIND_BRAND = 4;
    private static final int UPDATE_KIND_GENRE = 5;
    private static final int UPDATE_KIND_SERIES = 6;
    private static final int UPDATE_KIND_PUBLISHER = 7;
    public static final int PROGRESS_STEP_NONE = 0;
    public static final int PROGRESS_STEP_START = 1;
    public static final int PROGRESS_STEP_LOGIN = 2;

    /**
     * Fetches the book-info XML for one content and writes it to the database. Any non-zero
     * status in the returned state is an error, and the first failing step's state is returned
     * unchanged. A 401 answer gets exactly one retry after a fresh login, and only for a URL the
     * auth manager allows; any other status than 200 ends the call with the fetch result.
     */
    public ServerResult downloadBookInfo(DownloadRequest request) {
        ErrorLogger.logInfo(TAG, "downloadBookInfo");

        // getDownloadKind is checked here and again before the import, so an unsupported action or
        // category fails early with 70032 before any network traffic.
        if (null == request || request.downloadId < 0 || getDownloadKind(request) < 0 ||
                null == request.bookinfoUrl || null == request.checksum) {
            return new ServerResult(270, 70032);
        }
        // The storage check runs only for requests that ask for it, and its failure is returned as
        // it is.
        if (request.requiresStorageCheck()) {
            ServerResult ret = request.checkStorage(context);
            if (ret.status != 0) {
                return ret;
            }
            if (progressListener != null) {
                progressListener.onProgress(request.downloadId, PROGRESS_STEP_BOOK_INFO, 50);
            }
        }
        String url = request.bookinfoUrl;
        if ((!URLUtil.isHttpUrl(url)) && (!URLUtil.isHttpsUrl(url))) {
            return new ServerResult(250, 50011);
        }
        // The result of sendGet is kept as ret and returned unchanged for non-200 answers; the
        // status code is read separately from httpClient.
        ServerResult ret = httpClient.sendGet(url);
        if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK) {
            ret = readResponseBody();
            if (ret.status != 0) {
                return ret;
            }
            ret = importContent(getDownloadKind(request), request);
            if (ret.status != 0) {
                String errMsg = "doParseAndWriteDB Error: resParse: result=" + ret.progress
                        + " detail=" + ret.subStatus;
                ErrorLogger.logError(TAG, errMsg);
                return ret;
            }
        } else if (httpClient.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            Logger.appendToLogFile("SCDownload_impl.java:downloadBookInfo:server error");
            ErrorLogger.logInfo(TAG, "response 401");
            // ダウンロードURLがサーバー管理ドメインかどうか確認する
            if (authManager.isUrlAllowed(url)) {
                // ログインし直す
                ServerResult loginRet = fileStore.login();
                // After a successful login the same URL is fetched once more; a second 401 or any
                // other non-200 code ends the call with that sendGet result.
                if (loginRet.status == 0) {
                    // ログインができたのでURLへリクエストする
                    ret = httpClient.sendGet(url);
                    if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        ret = readResponseBody();
                        if (ret.status != 0) {
                            return ret;
                        }
                        ret = importContent(getDownloadKind(request), request);
                        if (ret.status != 0) {
                            String errMsg = "doParseAndWriteDB Error: resParse: result="
                                    + ret.progress + " detail=" + ret.subStatus;
                            ErrorLogger.logError(TAG, errMsg);
                            return ret;
                        }
                    } else {
                        ErrorLogger.logError(TAG, "server response Code= " + ret);
                        return ret;
                    }
                } else {
                    ErrorLogger.logError(TAG, "Login Error.");
                    return loginRet;
                }
            } else {
                ErrorLogger.logError(TAG, "server response Code= " + httpClient.getStatusCode());
                return ret;
            }
        } else {
            ErrorLogger.logError(TAG, "server response Code= " + httpClient.getStatusCode());
            return ret;
        }
        return ret;
    }

    private static final String TAG_SELECTION = null;
    private static final String TAG_SORT_ORDER = null;
    private static final String[] TAG_PROJECTION = null;
    private static final String AUTHOR_SELECTION = null;
    private static final String AUTHOR_SORT_ORDER = null;
    private static final String TABLE_CONTENTS = "contents";
    private static final String[] AUTHOR_PROJECTION = null;
    private static final String CONTENTS_SELECTION = null;
    private static final String CONTENTS_SORT_ORDER = null;

    private static final String[] CONTENTS_PROJECTION = null;

    private static final String TAG = "SCDownload_impl";

    /**
     * Reads the bookInfo element of the downloaded XML into a fresh ContentRecord.
     * Repeated values (authors, brands, genres, client kinds) are joined with SEPARATOR.
     */
    private ServerResult parseBookInfo(String contentId) {
        if (buffer == null) {
            ErrorLogger.logError(TAG, "bookinfoStream = " + buffer);
            return new ServerResult(270, 70027);
        }

        // ByteArrayOutputStream.toString() decodes with the platform default charset, not with the
        // encoding named in the XML declaration.
        String result = buffer.toString();

        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(new StringReader(result));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return new ServerResult(250, 50017);
        }

        int eventType;
        try {
            eventType = parser.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return new ServerResult(250, 50017);
        }

        // A new record for each call, so no field from the previous document survives into this
        // one.
        bookBuilder = new ContentRecord();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("bookInfo")) {
                            ErrorLogger.logInfo(TAG, "START BookInfo---------------------");
                            // Reads events until the matching bookInfo end tag. Element names are
                            // compared at any depth inside bookInfo, and elements with other names
                            // are passed over.
                            while (true) {
                                int type = parser.next();
                                if (type == XmlPullParser.END_TAG) {
                                    if (parser.getName().equals("bookInfo")) {
                                        ErrorLogger.logInfo(TAG, "END BookInfo---------------------");
                                        break;
                                    }
                                } else if (type == XmlPullParser.START_TAG) {
                                    String tagName = parser.getName();

                                    if (tagName.equals("contentID")) {
                                        String checkID = emptyToNull(parser.nextText());
                                        // contentID must equal the requested id exactly, or the
                                        // parse aborts with 50005. An empty element gives null,
                                        // and contentId.equals(null) is false, so it aborts too.
                                        if (true == contentId.equals(checkID)) {
                                            bookBuilder.contentId = checkID;
                                            ErrorLogger.logInfo(TAG, "contentID = "
                                                    + bookBuilder.contentId);
                                        } else {
                                            ErrorLogger.logError(TAG, "Error: different contentID");
                                            return new ServerResult(250, 50005);
                                        }
                                    } else if (tagName.equals("bookCode")) {
                                        bookBuilder.bookCode = emptyToNull(parser.nextText());
                                    } else if (tagName.equals("title")) {
                                        bookBuilder.title = emptyToNull(parser.nextText());
                                    } else if (tagName.equals("titleKana")) {
                                        bookBuilder.titleKana = emptyToNull(parser.nextText());
                                    } else if (tagName.equals("subtitle")) {
                                        bookBuilder.subtitle = emptyToNull(parser.nextText());
                                    } else if (tagName.equals("subtitleKana")) {
                                        bookBuilder.subtitleKana = emptyToNull(parser.nextText());
                                    } else if (tagName.equals("shortDesc")) {
                                        bookBuilder.shortDesc = emptyToNull(parser.nextText());
                                    } else if (tagName.equals("longDesc")) {
                                        bookBuilder.longDesc = emptyToNull(parser.nextText());
                                    } else if (tagName.equals("keyword")) {
                                        bookBuilder.keyword = emptyToNull(parser.nextText());
                                    } else if (tagName.equals("target")) {
                                        bookBuilder.target = emptyToNull(parser.nextText());
                                    } else if (tagName.equals("restricted")) {
                                        bookBuilder.restricted = emptyToNull(parser.nextText());
                                    } else if (tagName.equals("authors")) {
                                        // authorCount counts author elements. checkNull compares
                                        // it with the number of comma-separated entries in author
                                        // list columns.
                                        bookBuilder.authorCount = 0;
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("authors")) {
                                                    break;
                                                }
                                            } else if (type2 == XmlPullParser.START_TAG) {
                                                if (parser.getName().equals("author")) {
                                                    bookBuilder.authorCount++;
                                                    // Each author starts with all five keys mapped to
                                                    // null; a child that is absent or empty keeps its
                                                    // key at null.
                                                    HashMap<String, String> authorItem = new HashMap<String, String>() {
                                                        {
                                                            put("id", null);
                                                            put("name", null);
                                                            put("nameKana", null);
                                                            put("role", null);
                                                            put("gender", null);
                                                        }
                                                    };
                                                    while (true) {
                                                        type2 = parser.next();
                                                        if (type2 == XmlPullParser.END_TAG) {
                                                            if (parser.getName().equals("author")) {
                                    // The map is added when the author end tag is reached, after
                                    // all of its children have been read.
                                    bookBuilder.items.add (authorItem);
                                        break;
                                            }
                                            } else if (type2 == XmlPullParser.START_TAG) {
                                                    String name4 = parser.getName();
                                                    if (name4.equals("id")) {
                                                        String value4 = emptyToNull(parser.nextText());
                                                        if (value4 == null) {
                                                            // An empty child is skipped with continue: it
                                                            // neither sets the map nor joins the list. With two
                                                            // authors where the second has no name, authorNames
                                                            // is "A" while authorCount is 2.
                                                            continue;
                                                        }
                                                        authorItem.put("id", value4);
                                                        if (bookBuilder.authorIds == null) {
                                    bookBuilder.authorIds = value4;
                                        } else {
                                    // Joined with SEPARATOR in document order, so ids "10" and
                                    // then "11" give "10,11".
                                    bookBuilder.authorIds += SEPARATOR + value4;
                                        }
                                    } else if (name4.equals("name")) {
                                    String value4 = emptyToNull(parser.nextText());
                                        if (value4 == null) {
                                            continue;
                                        }
                                        authorItem.put("name", value4);
                                        if (bookBuilder.authorNames == null) {
                                    bookBuilder.authorNames = value4;
                                        } else {
                                    bookBuilder.authorNames += SEPARATOR + value4;
                                        }
                                    } else if (name4.equals("nameKana")) {
                                    String value4 = emptyToNull(parser.nextText());
                                        if (value4 == null) {
                                            continue;
                                        }
                                        authorItem.put("nameKana", value4);
                                        if (bookBuilder.authorNameKanas == null) {
                                    bookBuilder.authorNameKanas = value4;
                                        } else {
                                    bookBuilder.authorNameKanas += SEPARATOR + value4;
                                        }
                                    } else if (name4.equals("role")) {
                                    String value4 = emptyToNull(parser.nextText());
                                        if (value4 == null) {
                                            continue;
                                        }
                                        authorItem.put("role", value4);
                                        if (bookBuilder.authorRoles == null) {
                                    bookBuilder.authorRoles = value4;
                                        } else {
                                    bookBuilder.authorRoles += SEPARATOR + value4;
                                        }
                                    } else if (name4.equals("gender")) {
                                    String value4 = emptyToNull(parser.nextText());
                                        if (value4 == null) {
                                            continue;
                                        }
                                        authorItem.put("gender", value4);
                                        if (bookBuilder.authorGenders == null) {
                                    bookBuilder.authorGenders = value4;
                                        } else {
                                    bookBuilder.authorGenders += SEPARATOR + value4;
                                        }
                                    }
                                                    }
                                                }
                                            }
                                        }
                                        }
                                    } else if (tagName.equals("brands")) {
                                        // Unlike the author lists, empty values are not skipped.
                                        // An empty first value leaves the field null, so the next
                                        // value starts the list; an empty later value is appended
                                        // as the text "null", giving for example "B1,null".
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String name4 = parser.getName();
                                                if (name4.equals("id")) {
                                                    String value4 = emptyToNull(parser.nextText());
                                                    if (bookBuilder.brandIds == null) {
                                            bookBuilder.brandIds = value4;
                                                } else {
                                            bookBuilder.brandIds += SEPARATOR + value4;
                                                }
                                            } else if (name4.equals("name")) {
                                                String value4 = emptyToNull(parser.nextText());
                                                    if (bookBuilder.brandNames == null) {
                                            bookBuilder.brandNames = value4;
                                                } else {
                                            bookBuilder.brandNames += SEPARATOR + value4;
                                                }
                                            } else if (name4.equals("nameKana")) {
                                            String value4 = emptyToNull(parser.nextText());
                                                if (bookBuilder.brandNameKanas == null) {
                                            bookBuilder.brandNameKanas = value4;
                                                } else {
                                            bookBuilder.brandNameKanas += SEPARATOR + value4;
                                                }
                                            }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("brands")) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (tagName.equals("genres")) {
                                        // Genres follow the same joining rules as brands.
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String name4 = parser.getName();
                                                if (name4.equals("id")) {
                                                    String value4 = emptyToNull(parser.nextText());
                                                    if (bookBuilder.genreIds == null) {
                                            bookBuilder.genreIds = value4;
                                                } else {
                                            bookBuilder.genreIds += SEPARATOR + value4;
                                                }
                                            } else if (name4.equals("name")) {
                                                String value4 = emptyToNull(parser.nextText());
                                                    if (bookBuilder.genreNames == null) {
                                            bookBuilder.genreNames = value4;
                                                } else {
                                            bookBuilder.genreNames += SEPARATOR + value4;
                                                }
                                            } else if (name4.equals("nameKana")) {
                                            String value4 = emptyToNull(parser.nextText());
                                                if (bookBuilder.genreNameKanas == null) {
                                            bookBuilder.genreNameKanas = value4;
                                                } else {
                                            bookBuilder.genreNameKanas += SEPARATOR + value4;
                                                }
                                            }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("genres")) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (tagName.equals("series")) {
                                        // Series fields are single values; a later element of the
                                        // same name overwrites an earlier one.
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String name4 = parser.getName();
                                                if (name4.equals("id")) {
                                                    bookBuilder.seriesId = emptyToNull(parser.nextText());
                                                } else if (name4.equals("name")) {
                                                    bookBuilder.seriesName = emptyToNull(parser.nextText());
                                                } else if (name4.equals("nameKana")) {
                                                    bookBuilder.seriesNameKana = emptyToNull(parser.nextText());
                                                } else if (name4.equals("volume")) {
                                            // A volume that is not an integer is only logged, and
                                            // seriesVolume keeps its value (0 in a fresh record).
                                            String value4 = emptyToNull(parser.nextText());
                                                    if (value4 != null) {
                                                        try {
                                            bookBuilder.seriesVolume = Integer.parseInt (value4);
                                        } catch (NumberFormatException e) {
                                                            ErrorLogger.logInfo(TAG, "invalid volume: " + value4);
                                                        }
                                                    }
                                                }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("series")) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (tagName.equals("publisher")) {
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String name4 = parser.getName();
                                                if (name4.equals("id")) {
                                                    bookBuilder.publisherId = emptyToNull(parser.nextText());
                                                } else if (name4.equals("name")) {
                                                    bookBuilder.publisherName = emptyToNull(parser.nextText());
                                                } else if (name4.equals("nameKana")) {
                                                    bookBuilder.publisherNameKana = emptyToNull(parser.nextText());
                                                }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("publisher")) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (tagName.equals("category")) {
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String name4 = parser.getName();
                                                if (name4.equals("id")) {
                                                    bookBuilder.categoryId = emptyToNull(parser.nextText());
                                                } else if (name4.equals("name")) {
                                                    bookBuilder.categoryName = emptyToNull(parser.nextText());
                                                } else if (name4.equals("nameKana")) {
                                                    bookBuilder.categoryNameKana = emptyToNull(parser.nextText());
                                                }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("category")) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (tagName.equals("detailUrl")) {
                                        bookBuilder.detailUrl = emptyToNull(parser.nextText());
                                        // An invalid URL is only logged and the value is kept; the
                                        // same holds for the sample and thumbnail URLs below.
                                        if (UrlNormalizer.isValidUrl(bookBuilder.detailUrl) == false) {
                                            ErrorLogger.logError(TAG, "false == SCUtil.isValidUrl(bookinfoFields.detailUrl)");
                                        }
                                    } else if (tagName.equals("sampleFileUrl")) {
                                        bookBuilder.sampleUrl = emptyToNull(parser.nextText());
                                        if (UrlNormalizer.isValidUrl(bookBuilder.sampleUrl) == false) {
                                            ErrorLogger.logError(TAG, "false == SCUtil.isValidUrl(bookinfoFields.sampleUrl)");
                                        }
                                    } else if (tagName.equals("thumbnailUrl")) {
                                        bookBuilder.thumbnailUrl = emptyToNull(parser.nextText());
                                        if (UrlNormalizer.isValidUrl(bookBuilder.thumbnailUrl) == false) {
                                            ErrorLogger.logError(TAG, "false == SCUtil.isValidUrl(bookinfoFields.thumbnailUrl)");
                                        }
                                    } else if (tagName.equals("onSaleDate")) {
                                        bookBuilder.onSaleDate = emptyToNull(parser.nextText());
                                    } else if (tagName.equals("magazineInfo")) {
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String tagName2 = parser.getName();
                                                if (tagName2.equals("productId")) {
                                                    bookBuilder.magazineProductId = emptyToNull(parser.nextText());
                                                } else if (tagName2.equals("scheduleId")) {
                                                    bookBuilder.magazineScheduleId = emptyToNull(parser.nextText());
                                                }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("magazineInfo")) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (tagName.equals("label")) {
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String name4 = parser.getName();
                                                if (name4.equals("new")) {
                                                    bookBuilder.labelNew = emptyToNull(parser.nextText());
                                                } else if (name4.equals("recommend")) {
                                                    bookBuilder.labelRecommend = emptyToNull(parser.nextText());
                                                } else if (name4.equals("limitedTime")) {
                                                    bookBuilder.labelLimitedTime = emptyToNull(parser.nextText());
                                                }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("label")) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (tagName.equals("product")) {
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String name4 = parser.getName();
                                                if (name4.equals("id")) {
                                                    bookBuilder.productId = emptyToNull(parser.nextText());
                                                } else if (name4.equals("startDate")) {
                                                    // Dates go through changeTimeDisplay, so a value
                                                    // that does not parse, or an empty element, becomes
                                                    // null rather than the raw text.
                                                    bookBuilder.productStartDate = changeTimeDisplay(parser.nextText());
                                                } else if (name4.equals("endDate")) {
                                                    bookBuilder.productEndDate = changeTimeDisplay(parser.nextText());
                                                } else if (name4.equals("price")) {
                                                    bookBuilder.price = emptyToNull(parser.nextText());
                                                } else if (name4.equals("salesPrice")) {
                                                    bookBuilder.salesPrice = emptyToNull(parser.nextText());
                                                } else if (name4.equals("pop")) {
                                                    bookBuilder.pop = emptyToNull(parser.nextText());
                                                }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("product")) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (tagName.equals("content")) {
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String name4 = parser.getName();
                                                if (name4.equals("id")) {
                                                    bookBuilder.contentItemId = emptyToNull(parser.nextText());
                                                } else if (name4.equals("mimeType")) {
                                                    bookBuilder.mimeType = emptyToNull(parser.nextText());
                                                } else if (name4.equals("revision")) {
                                                    bookBuilder.contentRevision = emptyToNull(parser.nextText());
                                                } else if (name4.equals("notAfter")) {
                                                    bookBuilder.notAfter = changeTimeDisplay(parser.nextText());
                                                } else if (name4.equals("clientKinds")) {
                                                    // clientKindList receives every value, including
                                                    // nulls from empty elements, while clientKinds joins
                                                    // them with the same rules as brands.
                                                    while (true) {
                                                        int type4 = parser.next();
                                                        if (type4 == XmlPullParser.START_TAG) {
                                                            if (parser.getName().equals("clientKind")) {
                                                                String value5 = emptyToNull(parser.nextText());
                                                                bookBuilder.clientKindList.add(value5);
                                                                if (bookBuilder.clientKinds == null) {
                                                    bookBuilder.clientKinds = value5;
                                                                } else {
                                                    bookBuilder.clientKinds += SEPARATOR + value5;
                                                                }
                                                            }
                                                        } else if (type4 == XmlPullParser.END_TAG) {
                                                            if (parser.getName().equals("clientKinds")) {
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("content")) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (tagName.equals("userData")) {
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String name4 = parser.getName();
                                                if (name4.equals("status")) {
                                                    bookBuilder.userStatus = emptyToNull(parser.nextText());
                                                } else if (name4.equals("updated")) {
                                                    bookBuilder.userUpdated = changeTimeDisplay(parser.nextText());
                                                } else if (name4.equals("openCount")) {
                                                    bookBuilder.openCount = emptyToNull(parser.nextText());
                                                } else if (name4.equals("purchased")) {
                                                    bookBuilder.purchased = changeTimeDisplay(parser.nextText());
                                                } else if (name4.equals("extra")) {
                                                    bookBuilder.userExtra = emptyToNull(parser.nextText());
                                                } else if (name4.equals("revision")) {
                                                    bookBuilder.userRevision = emptyToNull(parser.nextText());
                                                }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("userData")) {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
                // Advances past the element just handled; elements outside bookInfo are read over
                // without effect.
                eventType = parser.next();
            } catch (XmlPullParserException e) {
                String errMsg = "XmlPullParserException : " + e.getMessage();
                ErrorLogger.logError(TAG, errMsg);
                return new ServerResult(250, 50017);
            } catch (IOException e) {
                String errMsg = "IOException : " + e.getMessage();
                ErrorLogger.logVerbose(TAG, errMsg);
                return new ServerResult(270, 70022);
            }
        }
        return new ServerResult(0);
    }

    /**
     * Issues the provider rollback and moves the files back to temp names. It returns the rollback
     * error when the insert throws; otherwise it returns the rename result, which has status 0
     * when every file moved.
     */
    private ServerResult rollbackDb(DownloadRequest request) {
        ErrorLogger.logError(TAG, "Error: updateDb");
        Uri rollbackUri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "rollback");
        ContentValues values = new ContentValues();
        try {
            resolver.insert(rollbackUri, values);
        } catch (SQLiteFullException e) {
            ErrorLogger.logError(TAG, "SQLiteFullException = " + e);
            return new ServerResult(120, 20002);
        } catch (Exception e) {
            ErrorLogger.logDebug(TAG, "Exception = " + e);
            return new ServerResult(270, 70037);
        }
        ServerResult rfer = renameToTempFiles(request.downloadId);
        if (rfer.status != 0) {
            ErrorLogger.logError(TAG, "renameAllFileForError failed.");
        }
        return rfer;
    }
    public static final int KIND_FOUR = 4;
    public static final int KIND_FIVE = 5;
    public static final int KIND_SIX = 6;
    public static final int KIND_SEVEN = 7;
    public static final int KIND_EIGHT = 8;
    public static final int KIND_NINE = 9;
    public static final int KIND_ZERO = 0;
    public static final int KIND_TWO = 2;
    private static final int INFO_KIND_THREE = 3;
    private static final int INFO_KIND_SIX = 6;
    private static final int INFO_KIND_SEVEN = 7;
    private static final int INFO_KIND_EIGHT = 8;
    private static final int INFO_KIND_NINE = 9;
    private static final String CONTENTS_TABLES = "contents,contentstag,tag";
    private static final String CONTENTS_PATH_COLUMN = null;
    private static final String LIST_SEPARATOR = ",";

    /**
     * Downloads the contents file with resume. The temp length on disk decides whether a range is
     * requested; resumeDownload connects and drops temp files unless the server answers 206;
     * handleResponse writes the body while the MD5 runs over old and new bytes; and the digest is
     * then compared with request.checksum. Mode 6 always starts from byte 0, and a null checksum
     * skips verification.
     */
    public ServerResult downloadContents(DownloadRequest request) {
        int downloadId = request.downloadId;
        String fileName = request.contentsId;
        String url = request.contentsUrl;
        int mode = request.mode;

        boolean doContinue = true;
        long tmp1Size = -1;

        ErrorLogger.logInfo("SCDownload_impl", "downloadContents");

        if(downloadId < 0 || url == null) {
            return new ServerResult(270, 70032);
        }

        if (!URLUtil.isHttpsUrl(url) && !URLUtil.isHttpUrl(url)) {
            return new ServerResult(250, 50011);
        }

        // calc the downloaded file size
        tmp1Size = getTempFileLength(request);

        // A negative size means no partial file was found, so no range is requested.
        ErrorLogger.logError("SCDownload_impl", (tmp1Size < 0 ?
                "local file does not exist" : "local file size" + tmp1Size));

        // partial download is disabled for this mode
        if (request.mode == KIND_SIX) {
            tmp1Size = -1;
            doContinue = false;
        }

        // connect and handle server response
        ServerResult serverResult = resumeDownload(request, url, tmp1Size, doContinue);
        
        // Arguments follow handleResponse's parameter order: downloadId and fileName arrive as
        // downloadKind and contentType and then become writeFileInternal's id and name base, and
        // url fills both the contentId and url positions.
        ServerResult result = handleResponse(downloadId, fileName, mode, url, tmp1Size,
                url, request, 
                serverResult, 0, 
                doContinue);
        
        if(result.status != 0){
            return result;
        }

        // do checksum for file
        if (request.checksum != null) {
            ErrorLogger.logInfo("SCDownload_impl", "checksum != null.");
            // verifyChecksum(String) finalizes the shared digest, so it can be called only once
            // per download.
            boolean ret = verifyChecksum(request.checksum);

            if (!ret){
                ErrorLogger.logError("SCDownload_impl", "Error: checksum is not same.");
                return new ServerResult(250, 50006);
            }
        } else {
            ErrorLogger.logInfo("SCDownload_impl", "checksum == null.");
        }
        return new ServerResult(0);
    }

    /**
     * Downloads a message body with flag 8, named after the contents id. The temp name is then
     * renamed to the final name read back from the downloads row, and the message is registered
     * through writeDbForMstInfo. A 401 for an allowed URL retries once after login.
     */
    public ServerResult downloadMessage(DownloadRequest request){
        ErrorLogger.logInfo("SCDownload_impl", "downloadMessage");
        int downloadId = request.downloadId;
        String url = request.contentsUrl;
        String messageFileName = request.contentsId;
        int mode = request.mode;
        ServerResult result;
        ServerResult serverResult = null;

        if(downloadId < 0 || url == null || messageFileName == null) {
            return new ServerResult(270, 70032);
        }

        if (!URLUtil.isHttpsUrl(url) && !URLUtil.isHttpUrl(url)) {
            return new ServerResult(250, 50011);
        }
        // Only the status code decides the branch; the sendGet result is what a non-200 path
        // returns.
        serverResult = httpClient.sendGet(url);


        if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK){

            //// read data and write file
            result = writeFileWithDefaults(downloadId, messageFileName,
                    "/SND/0001/contents/", KIND_EIGHT, mode);
            // error handling
            if (result.status != 0) {
                ErrorLogger.logError("SCDownload_impl", "Error : writeFile");
                return result;
            }
            // rename file
            boolean result_Rename = renameFile(buildExternalStoragePath("/SND/0001/contents/", getDownloadField(downloadId, DownloadColumns.TEMP_FILE_NAME_COLUMN)),
                    buildExternalStoragePath("/SND/0001/contents/", getDownloadField(downloadId, DownloadColumns.FILE_NAME_COLUMN)));
            if (!result_Rename) {
                ErrorLogger.logError("SCDownload_impl", "changeFilename fail.");
                return new ServerResult(270, 70011);
            }

            // write db
            result = writeDbForMstInfo(request, formatContentType(httpClient.getContentType()));
            if (result.status != 0){
                ErrorLogger.logError("SCDownload_impl", "Error : writeDbForMstInfo");
            }
            return result;
        } else {
            // error handling.
            if (httpClient.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
                ErrorLogger.logInfo("SCDownload_impl", "response 401");
                Logger.appendToLogFile("SCDownload_impl.java:downloadMessage:server error");

                // url check.
                if(authManager.isUrlAllowed(url)){  // url check

                    // login process.
                    serverResult = fileStore.login();

                    if (serverResult.status == 0) {

                        // contents download.
                        serverResult = httpClient.sendGet(url);


                        if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK){

                            //// read data and write file
                            result = writeFileWithDefaults(downloadId, messageFileName,
                                    "/SND/0001/contents/", KIND_EIGHT, mode);
                            // error handling
                            if (result.status != 0) {
                                ErrorLogger.logError("SCDownload_impl", "Error : writeFile");
                                return result;
                            }

                            // rename file
                            boolean result_Rename = renameFile(buildExternalStoragePath("/SND/0001/contents/", getDownloadField(downloadId, DownloadColumns.TEMP_FILE_NAME_COLUMN)),
                                    buildExternalStoragePath("/SND/0001/contents/", getDownloadField(downloadId, DownloadColumns.FILE_NAME_COLUMN)));
                            if (!result_Rename) {
                                ErrorLogger.logError("SCDownload_impl", "changeFilename fail.");
                                return new ServerResult(270, 70011);
                            }

                            // write db
                            result = writeDbForMstInfo(request, formatContentType(httpClient.getContentType()));
                            if (result.status != 0) {
                                ErrorLogger.logError("SCDownload_impl", "Error : writeDbForMstInfo");
                            }
                            return result;

                        } else {
                            ErrorLogger.logError("SCDownload_impl", "server response Code= "+serverResult.subStatus);
                            return serverResult;
                        }
                    } else {
                        ErrorLogger.logError("SCDownload_impl", "Login Error.");
                        return serverResult;
                    }

                } else {    // url check NG.
                    ErrorLogger.logError("SCDownload_impl", "server response Code= "+ httpClient.getStatusCode());
                    return serverResult;
                }
            } else {
                ErrorLogger.logError("SCDownload_impl", "server response Code= "+httpClient.getStatusCode());
                return serverResult;
            }
        }

    }

    /**
     * Fetches a sample into app-private storage through downloadToFile with flag 2. A 401 for a
     * URL the config does not allow falls through to the generic log and returns the sendGet
     * result.
     */
    public ServerResult downloadSampleContents(String url){
        ServerResult serverResult = null;

        ErrorLogger.logInfo("SCDownload_impl", "downloadSampleContents");

        if(url == null) {
            return new ServerResult(270, 70032);
        }

        if (!URLUtil.isHttpsUrl(url) && !URLUtil.isHttpUrl(url)) {
            return new ServerResult(250, 50011);
        }

        serverResult = httpClient.sendGet(url);

        if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK) {
            //// read data and write file
            ServerResult result = downloadToFile(KIND_TWO);
            return result;
        }
        else {
            // error handling.
            if (httpClient.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // 401 Unauthorized
                ErrorLogger.logInfo("SCDownload_impl", "response 401");
                Logger.appendToLogFile("SCDownload_impl.java:downloadSampleContents:server error");

                // is basic auth url.
                if (authManager.isUrlAllowed(url)) {  // url check

                    // login process.
                    serverResult = fileStore.login();

                    if (serverResult.status == 0) {
                        // contents download.
                        serverResult = httpClient.sendGet(url);

                        if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK) {
                            //// read data and write file
                            ServerResult result = downloadToFile(KIND_TWO);
                            return result;
                        }
                        else {
                            ErrorLogger.logError("SCDownload_impl", "server response Code= "+serverResult.subStatus); // error handling.
                            return serverResult;
                        }

                    }
                    else {
                        ErrorLogger.logError("SCDownload_impl", "Login Error."); // not login completely.
                        return serverResult;
                    }
                }
            } // check 401

            else if (httpClient.getStatusCode() == 412){
                ErrorLogger.logError("SCDownload_impl","Service_Exceeded_Donwload_Limit"); // error handling.
                return new ServerResult(260, 60001);
            }

            ErrorLogger.logError("SCDownload_impl", "server response Code= "+httpClient.getStatusCode());  // error handling.
            return serverResult;
        }
    }

    /**
     * Downloads a software update through downloadToFile with flag 5. downloadId is only checked
     * for sign and is not used further.
     */
    public ServerResult downloadSoftware(int downloadId, String url){
        ServerResult serverResult; // download result

        int result;

        ErrorLogger.logInfo("SCDownload_impl", "downloadSoftware");

        if(downloadId < 0 || url == null) {
            return new ServerResult(270, 70032);
        }

        if (!URLUtil.isHttpsUrl(url) && !URLUtil.isHttpUrl(url)) {
            return new ServerResult(250, 50011);
        }

        serverResult = httpClient.sendGet(url);

        if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK) {
            //// read data and write file
            ServerResult dlResult = downloadToFile(KIND_FIVE);
            result = dlResult.status;
            // downloadToFile also returns status 0 when the update file already existed, so
            // success here does not mean that bytes were read.
            return result == 0 ? new ServerResult(0) : dlResult;
        }
        else {
            // error handling.
            if (httpClient.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // 401 Unauthorized
                ErrorLogger.logInfo("SCDownload_impl", "response 401");

                //  case basic authentication enabled.
                if (authManager.isUrlAllowed(url)) {  // url check

                    // login process.
                    serverResult = fileStore.login();
                    if (serverResult.status == 0) {
                        // contents download.
                        serverResult = httpClient.sendGet(url);

                        if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK) {
                            //// read data and write file
                            ServerResult dlResult = downloadToFile(KIND_FIVE);
                            result = dlResult.status;
                            return result == 0 ?
                                    new ServerResult(0) : dlResult;
                        }
                        else {
                            ErrorLogger.logError("SCDownload_impl", "server response Code= "+serverResult.subStatus); // error handling
                            return serverResult;
                        }

                    } else {
                        ErrorLogger.logError("SCDownload_impl", "Login Error."); // not login completely.
                        return serverResult;
                    }
                }
            } // check 401

            ErrorLogger.logError("SCDownload_impl", "server response Code= "+httpClient.getStatusCode());  // error handling.
            return serverResult;
        }

    }

    /**
     * Writes the thumbnail under covers with flag 1, so it is named after the contents id and its
     * temp name goes to the flag-1 column of the downloads row.
     */
    public ServerResult downloadThumbnail(DownloadRequest request) {
        int downloadId = request.downloadId;
        String fileName = request.contentsId;
        String thumbnailUrl = request.thumbnailUrl;
        int mode = request.mode;

        ServerResult serverResult; // download result

        ErrorLogger.logInfo("SCDownload_impl", "downloadThumbnail");

        if(downloadId < 0 || thumbnailUrl == null || fileName == null) {
            return new ServerResult(270, 70032);
        }

        // url check
        if (!URLUtil.isHttpsUrl(thumbnailUrl) && !URLUtil.isHttpUrl(thumbnailUrl)) {
            return new ServerResult(250, 50011);
        }

        // Only 200 leads to a write. A 401 retries once when the URL is allowed; any other code
        // returns the sendGet result.
        serverResult = httpClient.sendGet(thumbnailUrl);
        // network connect
        if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK){

            //// read data and write file
            return writeFileWithDefaults(downloadId, fileName,
                    "/SND/0001/covers/", 1, mode);
        } else {
            // error handling.
            if (httpClient.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
                ErrorLogger.logInfo("SCDownload_impl", "response 401");
                Logger.appendToLogFile("SCDownload_impl.java:downloadThumbnail:server error");

                // url check.
                if(authManager.isUrlAllowed(thumbnailUrl)){  // url check

                    // login process.
                    serverResult = fileStore.login();

                    if (serverResult.status == 0) {
                        // contents download.
                        serverResult = httpClient.sendGet(thumbnailUrl);

                        if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK){

                            //// read data and write file
                            return writeFileWithDefaults(downloadId, fileName,
                                    "/SND/0001/covers/", 1, mode);

                        } else {
                            ErrorLogger.logError("SCDownload_impl", "server response Code= "+httpClient.getStatusCode());
                            return serverResult;
                        }
                    } else {
                        ErrorLogger.logError("SCDownload_impl", "Login Error.");
                        return serverResult;
                    }

                } else {    // url check NG.
                    ErrorLogger.logError("SCDownload_impl", "server response Code= "+ httpClient.getStatusCode());
                    return serverResult;
                }
            } else {
                ErrorLogger.logError("SCDownload_impl", "server response Code= "+httpClient.getStatusCode());
                return serverResult;
            }
        }


    }

    /**
     * Writes the ticket under contents with flag 4. Its temp and final names are the same
     * "<id><ext>.tmp", so the file keeps that name after the write.
     */
    public ServerResult downloadTicket(DownloadRequest request) {
        int downloadId = request.downloadId;
        String fileName = request.contentsId;
        String ticketUrl = request.ticketUrl;
        int mode = request.mode;

        ServerResult serverResult; // download result

        ErrorLogger.logInfo("SCDownload_impl", "downloadTicket");

        if (downloadId < 0 || fileName == null || ticketUrl == null) {
            return new ServerResult(270, 70032);
        }

        // url check
        if (!URLUtil.isHttpsUrl(ticketUrl) && !URLUtil.isHttpUrl(ticketUrl)) {
            return new ServerResult(250, 50011);
        }

        serverResult = httpClient.sendGet(ticketUrl);
        // network connect
        if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK) {
            // read data and write file
            return writeFileWithDefaults(downloadId, fileName,
                    "/SND/0001/contents/", KIND_FOUR, mode);
        } else {
            // error handling.
            if (httpClient.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                ErrorLogger.logInfo("SCDownload_impl", "response 401");
                Logger.appendToLogFile("SCDownload_impl.java:downloadTicket:server error");

                // url check.
                if (authManager.isUrlAllowed(ticketUrl)) {  // url check
                    // login process.
                    serverResult = fileStore.login();
                    if (serverResult.status == 0) {
                        // contents download.
                        serverResult = httpClient.sendGet(ticketUrl);

                        if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK) {
                            //// read data and write file
                            return writeFileWithDefaults(downloadId, fileName,
                                    "/SND/0001/contents/", KIND_FOUR, mode);

                        } else {
                            ErrorLogger.logError("SCDownload_impl", "server response Code= "+serverResult.subStatus);
                            return serverResult;
                        }
                    } else {
                        ErrorLogger.logError("SCDownload_impl", "Login Error.");
                        return serverResult;
                    }

                } else {    // url check NG.
                    ErrorLogger.logError("SCDownload_impl", "server response Code= "+ httpClient.getStatusCode());
                    return serverResult;
                }
            }
            else if (httpClient.getStatusCode() == 412) {
                // A 412 answer maps to the download-limit result 60001, as in
                // downloadSampleContents.
                ErrorLogger.logError("SCDownload_impl","Service_Exceeded_Donwload_Limit");
                return new ServerResult(260, 60001);
            }

            // resource ng
            ErrorLogger.logError("SCDownload_impl", "server response Code= " + httpClient.getStatusCode());

            return serverResult;
        }

    }

    /**
     * MessageDigest.digest() finalizes and resets the state, so a second call returns the MD5 of
     * empty input. Before updateChecksum has run, digest is null and so is the result.
     */
    public byte[] getDigest() {
        if(digest == null) {
            return null;
        }
        return digest.digest();
    }

    /**
     * Size of a finished first pass, whose name ends ".tmp1", cast to int, or -1. A file of 2 GiB
     * or more does not fit in the int.
     */
    public int getTmp1Size(DownloadRequest request) {
        String fileName = getDownloadField(request.downloadId, DownloadColumns.TEMP_FILE_NAME_COLUMN);
        int result = -1;
        if( fileName == null || !fileName.endsWith(".tmp1")){
        	return result;
        }
        String path = SyncUtils.buildExternalPath("/SND/0001/contents/", fileName);
        if( new File(path).exists()){
        	result = (int) getFileSize(path);
        }
        return result;
    }

    /**
     * True only when the row names a file ending ".tmp2" and that file exists.
     */
    public boolean hasTmp2File(DownloadRequest request) {
        String fileName = getDownloadField(request.downloadId, DownloadColumns.TEMP_FILE_NAME_COLUMN);
        boolean result = false;

        if( fileName == null || !fileName.endsWith(".tmp2")){
        	return result;
        }

        String path = SyncUtils.buildExternalPath("/SND/0001/contents/", fileName);
        if( new File(path).exists()){
            result = true;
        }
        return result;
    }

    public void setListener(ProgressListener2 listener) {
        progressListener = listener;
    }

    /**
     * Moves the temp file from one stage suffix to the next, for example "A12.bin.tmp1.part" with
     * old ".tmp1.part" and new ".tmp1" gives "A12.bin.tmp1", replacing any existing target.
     * newState is then recorded through updateFileStatus phase 0, which builds the name from the
     * stored file name and newState's suffix, so newExtension and newState must describe the same
     * stage.
     */
    public ServerResult completeDownload(DownloadRequest request, String oldExtension, String newExtension,
                                         DownloadState oldState,
                                         DownloadState newState) {
        String filename = getDownloadField(request.downloadId, DownloadColumns.FILE_NAME_COLUMN); // SD, File name

        if (filename == null) {
            ErrorLogger.logError("SCDownload_impl", "fail to get contents file name. download_id:"+request.downloadId);
            return new ServerResult(270, 70005);
        }

        String tempFileName = getDownloadField(request.downloadId, DownloadColumns.TEMP_FILE_NAME_COLUMN); // SD, Temp file name

        // The suffix check uses substring, so oldExtension must not be longer than the stored temp
        // name.
        if (tempFileName == null || !(tempFileName.substring(tempFileName.length()-oldExtension.length()).equals(oldExtension))) {
            ErrorLogger.logError("SCDownload_impl", "fail to get contents file name. download_id:"+request.downloadId);
            return new ServerResult(270, 70005);
        }

        String tempPath = SyncUtils.buildExternalPath("/SND/0001/contents/", tempFileName);

        // rename the temp file to the new extension
        String path = SyncUtils.changeExtension(tempPath,
                                                     oldExtension,
                                                     newExtension);
        // delete the target file if it already exists
        SyncUtils.deleteFile(path);

        boolean isRenameOk = SyncUtils.renameFile(tempPath, path);

        if (!isRenameOk) {
            ErrorLogger.logVerbose("SCDownload_impl", "Can't rename file from: " + tempPath + " to: " + path);
            return new ServerResult(270, 70011);
        }

        // The row key is the download id as text; -2 (row not found) and -1 map to the same
        // results as in writeFileInternal.
        int updateResult = updateFileStatus(resolver, filename, String.valueOf(request.downloadId), 0, newState);

        if (updateResult == -2) {
            return new ServerResult(270, 70005);
         }
        else if(updateResult == -1) {
            return new ServerResult(270, 70033);
        }
        return new ServerResult(0);
    }

    /**
     * Holds one book-info document. parseBookInfo fills the XML fields; prepare and joinBookInfo
     * copy them into the registration fields; validate builds the ContentValues and checks
     * required columns; and updateDb writes contents, authors, author links, series and, for kinds
     * 4-6, the subscript row. Fields that neither the parser nor joinBookInfo set stay null and
     * are written as such.
     */
    private class ContentRecord {
        private static final String KEY_ID = "id";
        private static final String KEY_NAME = "name";
        private static final String KEY_NAME_KANA = "nameKana";
        private static final String KEY_ROLE = "role";
        private static final String KEY_GENDER = "gender";
        public String id;
        public String titleBase;
        public String catchCopy;
        public String comment;
        public String coverThumbLink;
        public String coverThumb;
        public String bookName;
        public String bookNameKana;
        public String authorValue;
        public String authorKana;
        public String publisherValue;
        public String publisherKana;
        public String copyright;
        public String copyrightUrl;
        public String bookId;
        public String description;
        public String sampleTxtUrl;
        public String linkSer;
        public String nameSer;
        public String ageRating;
        public String zoneText;
        public String period;
        public String priority;
        public String bookInfoUrl;
        public String headline;
        public String headlineKana;
        public String workId;
        public String nodeId;
        public String nodeName;
        public String ver;
        public String formatValue;
        public String formatName;
        public String seriesNameValue;
        private DownloadRequest contentSource;
        public String bookInfoMd5;
        private ContentValues contentValues;
        public String flgDrm;
        private ContentValues authorValues;
        public String seriesIdValue;
        private List<ContentValues> authorList_1;
        public String editionValue;
        private ContentValues lastValues;
        public String extent;
        private List<ContentValues> altValuesList;
        public String mimeTypeValue;
        private ContentValues altValues;
        public String price;
        public String valuta;
        public String downloadUrl;
        public String tel;
        public String isbn;
        public String orderKey;
        public String orderNo;
        public String tags;
        public String genre;
        public String genreName;
        public String keyword;
        public String updDate;
        public String status;
        public String textLink;
        public String textName;
        public String authorRole;
        public String category;
        public String memo;
        public String label;
        public String option;
        public String author;
        public String periodicalHead;
        public String serial;
        public String bookCategory;
        public String fileName;
        public int authorCount;
        public String fileSize;
        public String sampleText;
        public String sampleMusic;
        public String hash;
        public String summary;
        public String section;
        public String region;
        public String language;
        public String density;
        private int kind = -1;
        /**
         * Author maps in document order, each with the keys id, name, nameKana, role and gender,
         * filled by parseBookInfo.
         */
        public List<HashMap<String, String>> items = new ArrayList<>();
        public List<HashMap<String, String>> bookInfoRows = new ArrayList<>();
        public int sortOrder = 0;
        public List<String> stringListValues = new ArrayList<>();

        /**
         * Asks CacheBridge.resolvePath about the file and tests bit 0x08 of the seventh entry,
         * which buildContentValues treats as the dictionary flag. "12" gives 12 & 8 = 8, so true;
         * "4" gives false. A null list or a non-numeric entry gives false.
         */
        private boolean checkDict(String localpath) {
            String[] list = CacheBridge.resolvePath(localpath);
            if (list == null) {
                ErrorLogger.logInfo("SCDownload_impl", "list == null");
                return false;
            }
            int resultNum = 0;
            try{
                resultNum = Integer.parseInt(list[6]);
            }catch(NumberFormatException e) {
                ErrorLogger.logInfo("SCDownload_impl", "ERROR: checkDict: NumberFormatException: "+list[6]);
                return false;
            }
            return ((resultNum & 0x08) > 0);

        }

        /**
         * True only when both dates parse in the slash format and the first is strictly after the
         * second; null or unparsable input gives false.
         */
        private boolean checkDates(String firstDate, String secondDate) {
            boolean ret = true;

            DateFormat formatter = ServerConfig.SLASH_DATE_TIME_FORMAT;
            formatter.setTimeZone(ServerConfig.GMT_ZONE);

            if (firstDate == null || secondDate == null) {
                ErrorLogger.logVerbose("SCDownload_impl", "checkDates: firstDate == null || secondDate == null");
                return false;
            }
            Date first = formatter.parse(firstDate, new ParsePosition(0));
            Date second = formatter.parse(secondDate, new ParsePosition(0));

            if (first == null || second == null ) {
                ErrorLogger.logInfo("SCDownload_impl", "Date format is wrong.");
                return false;
            }
            ret = first.after(second);

            return ret;
        }

        /**
         * Builds one ContentValues per parsed author for kinds 1-6, with id, name, kana and
         * gender; the role is stored in the link rows instead. Kinds 7-9 get an empty list.
         */
        private ServerResult buildAuthorValuesList() {
            authorList_1 = new ArrayList<ContentValues>();
            // authorList and authorList_1 refer to the same list, and syncAuthors reads it through
            // authorList.
            authorList = authorList_1;
            int kind = this.kind;
            if (kind != KIND_ACTION6_CATEGORY1 && kind != KIND_ACTION6_CATEGORY2 && kind != KIND_ACTION6_CATEGORY3) {
                for (int i = 0; i < this.items.size(); ++i) {
                    HashMap<String, String> authorMap = this.items.get(i);
                    authorValues = new ContentValues();
                    SyncUtils.putQuoted(authorValues, AuthorTable.AUTHOR_ID_COLUMN, authorMap.get("id"));
                    SyncUtils.putQuoted(authorValues, AuthorTable.AUTHOR_COLUMN, authorMap.get("name"));
                    SyncUtils.putQuoted(authorValues, AuthorTable.AUTHOR_KANA_COLUMN, authorMap.get("nameKana"));
                    SyncUtils.putQuoted(authorValues, AuthorTable.AUTHOR_SEX_COLUMN, authorMap.get("gender"));
                    authorList_1.add(authorValues);
                }
            }
            return new ServerResult(0);
        }
        public String coverUrl;
        public String extra;
        public String format;
        public String genre2;
        public String jacket;
        public String mediaType;
        public String number;
        public String seriesKanaValue;
        public String subtitle;
        public String updateDate;
        public String version;
        public String writer;
        public String year;
        public String subscriptKey;
        public String publisher;
        public String authorName;
        public String quotaFlag;
        public String contentsIdValue;
        public String jsonField;
        public String keyword2;
        public String keywordList;
        public String authorKana2;
        public String subscription;
        public String pageCount;
        public String clientKindsValue;
        public String rank;
        public String sourceUrl;
        // Values read from the book info XML by parseBookInfo.
        public String authorGenders;
        public String authorIds;
        public String authorNameKanas;
        public String authorNames;
        public String authorRoles;
        public String bookCode;
        public String brandIds;
        public String brandNameKanas;
        public String brandNames;
        public String categoryId;
        public String categoryName;
        public String categoryNameKana;
        public String clientKinds;
        public String contentId;
        public String contentItemId;
        public String contentRevision;
        public String detailUrl;
        public String genreIds;
        public String genreNameKanas;
        public String genreNames;
        public String labelLimitedTime;
        public String labelNew;
        public String labelRecommend;
        public String longDesc;
        public String magazineProductId;
        public String magazineScheduleId;
        public String mimeType;
        public String notAfter;
        public String onSaleDate;
        public String openCount;
        public String pop;
        public String productEndDate;
        public String productId;
        public String productStartDate;
        public String publisherId;
        public String publisherName;
        public String publisherNameKana;
        public String purchased;
        public String restricted;
        public String salesPrice;
        public String sampleUrl;
        public String seriesId;
        public String seriesName;
        public String seriesNameKana;
        public String shortDesc;
        public String subtitleKana;
        public String target;
        public String thumbnailUrl;
        public String title;
        public String titleKana;
        public String userExtra;
        public String userRevision;
        public String userStatus;
        public String userUpdated;
        public int seriesVolume;
        public List<String> clientKindList = new ArrayList<>();

        private List<ContentValues> authorList;

        /**
         * Builds the contents row from the joined fields. Common columns come first, then a
         * kind-specific block: kind 1 for book files, kinds 2-6 with series and detail URL, and
         * kinds 7-9 with either an entity file or a reference, chosen by request.control. The
         * cover path is read from the downloads row at build time, so the cover name must already
         * be stored there. An unknown kind or control returns an error before anything is written.
         */
        private ServerResult buildContentValues() {
            // ContentProviderに登録する情報の生成
            contentValues = new ContentValues();

            // カラム共通項目
            SyncUtils.putQuoted(contentValues, ContentsColumns.COLUMN_CONTENTS_ID,
                    contentsIdValue);
            SyncUtils.putQuoted(contentValues, ContentsColumns.AUTHOR_KANA2, authorKana2);
            SyncUtils.putQuoted(contentValues, ContentsColumns.VERSION,
                    version);
            SyncUtils.putQuoted(contentValues, ContentsColumns.WRITER,
                    writer);
            SyncUtils.putQuoted(contentValues, ContentsColumns.UPDATE_DATE,
                    updateDate);
            SyncUtils.putQuoted(contentValues, ContentsColumns.QUOTA,
                    clientKindsValue);
            SyncUtils.putQuoted(contentValues, ContentsColumns.STATUS,
                    status);
            SyncUtils.putQuoted(contentValues, ContentsColumns.NODE_NAME,
                    nodeName);
            SyncUtils.putQuoted(contentValues, ContentsColumns.ORDER_KEY,
                    orderKey);
            SyncUtils.putQuoted(contentValues, ContentsColumns.VOLUME_NO,
                    priority);
            SyncUtils.putQuoted(contentValues, ContentsColumns.REGION,
                    region);
            SyncUtils.putQuoted(contentValues, ContentsColumns.SOURCE_URL,
                    sourceUrl);
            SyncUtils.putQuoted(contentValues, ContentsColumns.TITLE, title);
            SyncUtils.putQuoted(contentValues, ContentsColumns.TITLE_READING, titleKana);
            SyncUtils.putQuoted(contentValues, ContentsColumns.TITLE_BASE,
                    titleBase);
            SyncUtils.putQuoted(contentValues, ContentsColumns.GENRE,
                    genre);
            SyncUtils.putQuoted(contentValues, ContentsColumns.HEADLINE,
                    headline);
            SyncUtils.putQuoted(contentValues, ContentsColumns.FORMAT,
                    format);
            SyncUtils.putQuoted(contentValues, ContentsColumns.LANGUAGE,
                    language);
            SyncUtils.putQuoted(contentValues, ContentsColumns.MEDIA_TYPE,
                    mediaType);
            SyncUtils.putQuoted(contentValues, ContentsColumns.KEYWORD,
                    keyword);
            SyncUtils.putQuoted(contentValues, ContentsColumns.SUBSCRIPT_KEY,
                    subscriptKey);
            SyncUtils.putQuoted(contentValues, ContentsColumns.CATEGORY,
                    category);
            SyncUtils.putQuoted(contentValues, ContentsColumns.YEAR,
                    year);
            // Null parts become the text "null": jsonField null, keywordList "k" and label null
            // give "null,k,null".
            SyncUtils.putQuoted(contentValues, ContentsColumns.KEYWORD_LIST,
                    jsonField + "," + keywordList + "," + label);
            SyncUtils.putQuoted(contentValues, ContentsColumns.START_DATE,
                    orderNo);
            SyncUtils.putQuoted(contentValues, ContentsColumns.PAGE_COUNT,
                    pageCount);
            SyncUtils.putQuoted(contentValues, ContentsColumns.PRICE,
                    price);
            SyncUtils.putQuoted(contentValues, ContentsColumns.RANK,
                    rank);
            SyncUtils.putQuoted(contentValues, ContentsColumns.SERIAL,
                    serial);
            SyncUtils.putQuoted(contentValues, ContentsColumns.AUTHOR_KANA,
                    authorKana);
            // 表紙画像の格納先
            SyncUtils.putQuoted(contentValues,
                    ContentsColumns.COVER_PATH, buildSdcardPath(
                            "SND/0001/covers/",
                            getDownloadField(contentSource.downloadId,
                                    DownloadColumns.COVER_FILE_NAME)));
            SyncUtils.putQuoted(contentValues, ContentsColumns.MIME_TYPE,
                    this.mimeTypeValue);
            SyncUtils.putQuoted(contentValues,
                    ContentsColumns.NOTE, null);
            // データ位置は0で初期化する
            SyncUtils
                    .putInt(
                            contentValues,
                            ContentsColumns.DATA_LOCATION,
                            0);

            // 生成日
            DateFormat dateFormat = ServerConfig.SLASH_DATE_TIME_FORMAT;
            TimeZone zone = ServerConfig.GMT_ZONE;
            dateFormat.setTimeZone(zone);
            SyncUtils
                    .putQuoted(
                            contentValues,
                            ContentsColumns.CREATED_DATE,
                            dateFormat.format(new Date()));

            switch (kind) {
                case 1: {
                    String contentFileName = getDownloadField(contentSource.downloadId,
                            DownloadColumns.CONTENT_FILE_NAME);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.CONTENT_FILE_NAME,
                            contentFileName);
                    String localPath = buildSdcardPath(
                            "SND/0001/contents/",
                            contentFileName);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.CONTENT_PATH,
                            localPath);

                    // ダウンロードしたファイルの実際のサイズをセット。
                    String fullPath = ExternalStorage.getExternalStorageDirectory().getPath()
                            + "/SND/0001/contents/" + contentFileName;
                    // FILE_SIZE holds the real size of the file on disk; a size of 0 or a missing
                    // file stores null, which buildColumnList does not require.
                    long length = getFileSize(fullPath);
                    if (length > 0L) {
                        SyncUtils.putQuoted(
                                contentValues,
                                ContentsColumns.FILE_SIZE,
                                String.valueOf(length));
                    } else {
                        SyncUtils.putQuoted(
                                contentValues,
                                ContentsColumns.FILE_SIZE, null);
                    }
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.SUBSCRIPTION, subscription);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.SERIES_NAME, seriesNameValue);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.SERIES_KANA, seriesKanaValue);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.SERIES_ID, seriesIdValue);

                    SyncUtils.putInt(contentValues,
                            ContentsColumns.SORT_ORDER, sortOrder);

                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.AUTHOR_ROLE, authorRole);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.AUTHOR, author);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.COVER_URL, coverUrl);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.BOOK_NAME, bookName);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.BOOK_ID, bookId);

                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.FORMAT_NAME, formatName);
                    // A dictionary file gets kind 1 and the dictionary MIME type, which overwrites
                    // the MIME type set above.
                    if (checkDict(fullPath)) {
                        // 辞書コンテンツとして登録する
                        SyncUtils
                                .putInt(contentValues,
                                        ContentsColumns.CONTENT_KIND,
                                        1);
                        SyncUtils.putQuoted(contentValues,
                                ContentsColumns.MIME_TYPE,
                                ServerConfig.getDictMimeType()); // 辞書用MIMEタイプ
                    } else {
                        SyncUtils
                                .putInt(contentValues,
                                        ContentsColumns.CONTENT_KIND,
                                        0);
                    }

                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.GENRE_NAME,
                            genreName);
                    // 初期値(0:書籍)をセットする
                    SyncUtils.putInt(contentValues,
                            ContentsColumns.BOOK_TYPE,
                            0);
                    break;
                }
                case 2:
                case 3:
                case 4:
                case 5:
                case 6: {
                    String contentFileNameDM = getDownloadField(contentSource.downloadId,
                            DownloadColumns.CONTENT_FILE_NAME);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.CONTENT_FILE_NAME,
                            contentFileNameDM);
                    String localPathDM =
                            buildSdcardPath(
                                    "SND/0001/contents/",
                                    contentFileNameDM);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.CONTENT_PATH,
                            localPathDM);

                    // ダウンロードしたファイルの実際のサイズをセット。
                    String fullPathDM = ExternalStorage.getExternalStorageDirectory().getPath()
                            + "/SND/0001/contents/" + contentFileNameDM;
                    long lengthDM = getFileSize(fullPathDM);
                    if (lengthDM > 0L) {
                        SyncUtils.putQuoted(
                                contentValues,
                                ContentsColumns.FILE_SIZE,
                                String.valueOf(lengthDM));
                    } else {
                        SyncUtils.putQuoted(
                                contentValues,
                                ContentsColumns.FILE_SIZE, null);
                    }
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.SERIES_NAME,
                            seriesNameValue);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.SERIES_KANA, seriesKanaValue);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.SERIES_ID, seriesIdValue);
                    SyncUtils.putInt(contentValues,
                            ContentsColumns.SORT_ORDER, sortOrder);

                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.GENRE_NAME, genreName);
                    SyncUtils.putQuoted(
                            contentValues,
                            ContentsColumns.FORMAT_NAME,
                            formatName);
                    // The store's detail page of the issue: the desk matches its periodical slots by it.
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.DETAIL_URL, detailUrl);

                    // In this block, kinds 4-6 get CONTENT_KIND 2 and a PARENT_ID from
                    // request.linkUrl, while kinds 2 and 3 get CONTENT_KIND 0 and no parent.
                    if (kind != KIND_ACTION1_CATEGORY2 && kind != KIND_ACTION1_CATEGORY3) {
                        SyncUtils
                                .putInt(contentValues,
                                        ContentsColumns.CONTENT_KIND,
                                        2);
                        SyncUtils.putQuoted(contentValues,
                                ContentsColumns.PARENT_ID,
                                contentSource.linkUrl);
                    } else {
                        SyncUtils
                                .putInt(
                                        contentValues,
                                        ContentsColumns.CONTENT_KIND,
                                        0);
                    }
                    SyncUtils.putInt(contentValues,
                            ContentsColumns.BOOK_TYPE,
                            0);
                    break;
                }
                case 7:
                case 8:
                case 9:
                    // "entity" stores a downloaded file, and "reference" stores request.reference
                    // with no file; any other control value returns 50011 without building
                    // further.
                    if ("entity".equals(contentSource.control)) {
                        String contentFileNameNB = getDownloadField(contentSource.downloadId,
                                DownloadColumns.CONTENT_FILE_NAME);
                        SyncUtils.putQuoted(contentValues,
                                ContentsColumns.CONTENT_FILE_NAME,
                                contentFileNameNB);
                        String localPathNB =
                                buildSdcardPath(
                                        "SND/0001/contents/",
                                        contentFileNameNB);
                        SyncUtils.putQuoted(contentValues,
                                ContentsColumns.CONTENT_PATH,
                                localPathNB);

                        // ダウンロードしたファイルの実際のサイズをセット。
                        String fullPathNB = ExternalStorage.getExternalStorageDirectory().getPath()
                                + "/SND/0001/contents/" + contentFileNameNB;
                        long lengthNB = getFileSize(fullPathNB);
                        if (lengthNB > 0L) {
                            SyncUtils.putQuoted(contentValues,
                                    ContentsColumns.FILE_SIZE,
                                    String.valueOf(lengthNB));
                        } else {
                            SyncUtils.putQuoted(contentValues,
                                    ContentsColumns.FILE_SIZE, null);
                        }
                    } else {
                        if (!"reference".equals(contentSource.control)) {
                            // Not Support
                            ErrorLogger.logError(LOG_TAG,
                                    "Not Support Control.");
                            return new ServerResult(250, 50011);
                        }
                        SyncUtils.putQuoted(contentValues,
                                ContentsColumns.REFERENCE,
                                contentSource.reference);
                    }
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.SUBSCRIPTION,
                            subscription);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.AUTHOR_ROLE, authorRole);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.AUTHOR, author);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.COVER_URL, coverUrl);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.BOOK_NAME, bookName);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.BOOK_ID, bookId);

                    SyncUtils.putInt(
                            contentValues,
                            ContentsColumns.CONTENT_KIND,
                            8);
                    // For kinds 7-9 GENRE_NAME holds the registration time in the slash format,
                    // and FORMAT_NAME comes from the request instead of the parsed record.
                    dateFormat.setTimeZone(zone);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.GENRE_NAME,
                            dateFormat.format(new Date()));
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.FORMAT_NAME,
                            contentSource.formatName);
                    SyncUtils.putInt(contentValues,
                            ContentsColumns.BOOK_TYPE,
                            1);
                    break;
                default:
                    ErrorLogger.logVerbose(LOG_TAG,
                            "createCV: not support KIND");
                    return new ServerResult(270, 70008);
            }

            return new ServerResult(0);
        }

        /**
         * Builds the series row from seriesIdValue, seriesNameValue and seriesKanaValue. Kinds 7 to 9
         * have no series, so lastValues is left as it was for them.
         */
        private ServerResult buildSeriesValues() {
            if (kind != KIND_ACTION6_CATEGORY1 && kind != KIND_ACTION6_CATEGORY2 && kind != KIND_ACTION6_CATEGORY3) {
                // シリーズ情報のインスタンス作成
                lastValues = new ContentValues();
                SyncUtils.putQuoted(lastValues, SeriesTable.COLUMN_SERIES_ID, seriesIdValue);
                SyncUtils.putQuoted(lastValues, SeriesTable.COLUMN_SERIES, seriesNameValue);
                SyncUtils.putQuoted(lastValues, SeriesTable.COLUMN_SERIES_KANA, seriesKanaValue);
                return new ServerResult(0);
            }
            return new ServerResult(0);
        }

        private ServerResult buildContentsAuthorValues() {
            // altValuesList is always replaced, so kinds 7-9 get an empty list and
            // updateDbForTblContentsAuthor writes nothing for them.
            altValuesList = new ArrayList<>();
            if (kind != KIND_ACTION6_CATEGORY1 && kind != KIND_ACTION6_CATEGORY2 && kind != KIND_ACTION6_CATEGORY3) {
                // コンテンツと著者の紐付け情報を作成する
                for (int i = 0; i < items.size(); i++) {
                    HashMap<String, String> item = items.get(i);
                    altValues = new ContentValues();
                    // The contents ID for every link row is taken from contentsIdValue. Each author's ID
                    // and role come from the "id" and "role" keys of its item.
                    SyncUtils.putQuoted(altValues, ContentsAuthorTable.COLUMN_CONTENTS_ID, contentsIdValue);
                    SyncUtils.putQuoted(altValues, ContentsAuthorTable.COLUMN_AUTHOR_ID, item.get("id"));
                    SyncUtils.putQuoted(altValues, ContentsAuthorTable.COLUMN_AUTHOR_ROLE, item.get("role"));
                    altValuesList.add(altValues);
                }
                return new ServerResult(0);
            }
            return new ServerResult(0);
        }

        /**
         * ContentProviderに登録するカラム名の一覧を作成する
         *
         * @return カラム名の一覧。対応しない種別の場合はnull
         */
        private List<String> buildColumnList() {
            // These columns are required for every kind. The switch adds the kind-specific ones
            // that checkNull must find set and not empty.
            List<String> columns = new ArrayList<>();
            columns.add(ContentsColumns.COLUMN_CONTENTS_ID);
            columns.add(ContentsColumns.AUTHOR_KANA2);
            columns.add(ContentsColumns.VERSION);
            columns.add(ContentsColumns.UPDATE_DATE);
            columns.add(ContentsColumns.QUOTA);
            columns.add(ContentsColumns.START_DATE);
            columns.add(ContentsColumns.MIME_TYPE);
            columns.add(ContentsColumns.CONTENT_KIND);
            columns.add(ContentsColumns.COVER_PATH);
            columns.add(ContentsColumns.GENRE_NAME);

            switch (kind) {
                case 1:
                    columns.add(ContentsColumns.CONTENT_FILE_NAME);
                    columns.add(ContentsColumns.CONTENT_PATH);
                    columns.add(ContentsColumns.SUBSCRIPTION);
                    columns.add(ContentsColumns.AUTHOR_ROLE);
                    columns.add(ContentsColumns.AUTHOR);
                    columns.add(ContentsColumns.COVER_URL);
                    columns.add(ContentsColumns.BOOK_NAME);
                    columns.add(ContentsColumns.BOOK_ID);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    columns.add(ContentsColumns.CONTENT_FILE_NAME);
                    columns.add(ContentsColumns.CONTENT_PATH);
                    columns.add(ContentsColumns.VOLUME_NO);
                    columns.add(ContentsColumns.SERIES_NAME);
                    columns.add(ContentsColumns.SERIES_KANA);
                    columns.add(ContentsColumns.SERIES_ID);
                    // Within kinds 2-6, only kinds 4-6 require PARENT_ID, matching
                    // buildContentValues, which fills it only for them. VOLUME_NO comes from
                    // priority, which is null without a series id, so kinds 2-6 need a series.
                    if (kind != KIND_ACTION3_CATEGORY1 && kind != KIND_ACTION3_CATEGORY2 && kind != KIND_ACTION3_CATEGORY3) {
                        break;
                    }
                    columns.add(ContentsColumns.PARENT_ID);
                    break;
                case 7:
                case 8:
                case 9:
                    // Returns null for the same control values for which buildContentValues fails;
                    // since validate returns that failure first, checkNull does not reach a null
                    // list.
                    if ("entity".equals(contentSource.control)) {
                        columns.add(ContentsColumns.CONTENT_FILE_NAME);
                        columns.add(ContentsColumns.CONTENT_PATH);
                    } else if (!"reference".equals(contentSource.control)) {
                        // パラメータエラー
                        ErrorLogger.logError(LOG_TAG, "Not Support Control.");
                        return null;
                    }
                    columns.add(ContentsColumns.FORMAT_NAME);
                    break;
                default:
                    ErrorLogger.logVerbose(LOG_TAG, "Error: createCV: not support KIND");
                    return null;
            }

            return columns;
        }

        // nullの場合は文字列"NULL"を返す
        private String toNullText(String value) {
            return value == null ? "NULL" : value;
        }

        // textに含まれるtargetの出現回数を返す。どちらかがnullの場合は-1
        private int countOccurrences(String text, String target) {
            if (text != null && target != null) {
                // Counts by removing every match and dividing the lost length by the target
                // length: "a,b,c" with "," gives (5 - 3) / 1 = 2.
                return (text.length() - text.replace(target, "").length()) / target.length();
            }
            return -1;
        }

        /**
         * Inserts or updates each author row by id: with no row it inserts, with one or more it
         * updates every row with that id. Before the lookup, the first and last characters of the
         * stored id are cut off.
         */
        private ServerResult syncAuthors() {

            if (authorList == null) {
                ErrorLogger.logInfo(LOG_TAG, "cv_authorList == null");
                return new ServerResult(0);
            }

            Uri authors = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "author");

            String[] columns = {
                    AuthorTable.AUTHOR_ID_COLUMN
            };

            // 著者情報の登録
            for (int i = 0; i < authorList.size(); i++) {

                // 保持用ContentValuesの取り出し
                ContentValues builder = authorList.get(i);

                String author_id = builder.getAsString(AuthorTable.AUTHOR_ID_COLUMN);
                String author = builder.getAsString(AuthorTable.AUTHOR_COLUMN);
                String author_kana = builder.getAsString(AuthorTable.AUTHOR_KANA_COLUMN);
                String author_sex = builder.getAsString(AuthorTable.AUTHOR_SEX_COLUMN);

                // An author missing any of the four values ends the method with success at once,
                // so later authors in the list are not written.
                if (author_id == null || author == null || author_kana == null || author_sex == null) {
                    ErrorLogger.logVerbose(LOG_TAG,
                            "a_id == null || a == null || a_kana == null || a_sex == null");
                    return new ServerResult(0);
                }
                // 前後の引用符を除いた著者ID
                String aId = ((String) builder.get(AuthorTable.AUTHOR_ID_COLUMN)).substring(1,
                        ((String) builder.get(AuthorTable.AUTHOR_ID_COLUMN)).length() - 1);
                if (SyncUtils.isEmpty(aId)) {
                    ErrorLogger.logError(LOG_TAG, "KJFAuthorTable.AUTHOR_ID: invalid data");
                    return new ServerResult(250, 50011);
                }
                String filter = AuthorTable.AUTHOR_ID_COLUMN + "='" + SyncUtils.escapeQuotes(aId) + "'";
                Cursor cur = null;

                try {
                    cur = resolver.query(authors, columns, filter, null, null);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError(LOG_TAG,
                            "SQLiteFullException = " + e.getMessage());
                    return new ServerResult(120, 20002);
                } catch (Exception e) {
                    ErrorLogger.logDebug(LOG_TAG, "Exception = "
                            + e.getMessage());
                    return new ServerResult(270, 70037);
                }
                // curがNullの時
                if (cur == null) {
                    ErrorLogger.logError(LOG_TAG, "cur == null.");
                    return new ServerResult(220, 20009);
                }

                // The cursor serves only for its count and is closed before the write.
                int idCount = cur.getCount();
                cur.close(); // カーソルクローズ

                if (idCount == 0) {
                    try {
                        resolver.insert(authors, builder);
                    } catch (SQLiteFullException e) {
                        ErrorLogger.logError(LOG_TAG,
                                "SQLiteFullException = " + e.getMessage());
                        return new ServerResult(120, 20002);
                    } catch (Exception e) {
                        ErrorLogger.logDebug(LOG_TAG,
                                "Exception = " + e.getMessage());
                        return new ServerResult(270, 70037);
                    }
                } else if (idCount == 1) {
                    String myFiler = AuthorTable.AUTHOR_ID_COLUMN + "='"
                            + SyncUtils.escapeQuotes(aId) + "'";

                    try {
                        resolver.update(authors, builder, myFiler, null);
                    } catch (SQLiteFullException e) {
                        ErrorLogger.logError(LOG_TAG,
                                "SQLiteFullException = " + e.getMessage());
                        return new ServerResult(120, 20002);
                    } catch (Exception e) {
                        ErrorLogger.logDebug(LOG_TAG,
                                "Exception = " + e.getMessage());
                        return new ServerResult(270, 70037);
                    }
                } else {
                    ErrorLogger.logVerbose(LOG_TAG, "AUTHOR_ID is not one.");
                    // 既存のAUTHOR_IDが複数ある場合もUPDATEする
                    String myFiler = AuthorTable.AUTHOR_ID_COLUMN + "='"
                            + SyncUtils.escapeQuotes(aId) + "'";

                    try {
                        resolver.update(authors, builder, myFiler, null);
                    } catch (SQLiteFullException e) {
                        ErrorLogger.logError(LOG_TAG,
                                "SQLiteFullException = " + e.getMessage());
                        return new ServerResult(120, 20002);
                    } catch (Exception e) {
                        ErrorLogger.logDebug(LOG_TAG,
                                "Exception = " + e.getMessage());
                        return new ServerResult(270, 70037);
                    }
                }
            }

            return new ServerResult(0);
        }
        public String contentsKana;
        public String bookName2;


        /**
         * Writes the contents row by delete and insert. With no row it inserts. With one or more
         * rows it carries over VIRUS_CHECK and COVER_FLG from the first row, deletes the contents
         * and its related rows through deleteContentsRelatedRow, inserts again and notifies the
         * shelf URI. The lookup goes through MW_URI, and the inserts go through APP_URI.
         */
        private ServerResult updateDbForMstContents() {
            Uri appContentsUri = Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents");
            Uri mwUri = ContentProviderUtils.MW_URI;
            Uri uri = Uri.withAppendedPath(mwUri, "contents");

            String[] columns = new String[] {
                    ContentsColumns.CONTENTS_ID,
                    ContentsColumns.VIRUS_CHECK,
                    ContentsColumns.COVER_FLG,
            };

            String path;
            // An empty contents id is rejected with 50011 before any query.
            if (!UrlNormalizer.isEmpty(contentsIdValue)) {
                path = ContentsColumns.CONTENTS_ID + "='" + UrlNormalizer.escapeQuotes(contentsIdValue) + "'";
            } else {
                ErrorLogger.logError(LOG_TAG, "KJFContentsTable.CONTENTS_ID : invalid data");
                return new ServerResult(250, 50011);
            }

            Cursor cur;
            try {
                cur = resolver.query(uri, columns, path, null, null);
            } catch (SQLiteFullException e) {
                ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e.getMessage());
                return new ServerResult(120, 20002);
            } catch (Exception e) {
                ErrorLogger.logDebug(LOG_TAG, "Exception = " + e.getMessage());
                return new ServerResult(270, 70037);
            }
            if (cur == null) {
                ErrorLogger.logError(LOG_TAG, "cur == null");
                return new ServerResult(220, 20009);
            }

            int count = 0;
            String virusCheck = null;
            int coverFlg = 1;
            // virusCheck and coverFlg are read from the first row only; with several rows, the
            // others' values are not kept.
            count = cur.getCount();
            cur.moveToFirst();
            if (count > 0) {
                virusCheck = cur.getString(cur.getColumnIndex(ContentsColumns.VIRUS_CHECK)); 
                coverFlg = cur.getInt(cur.getColumnIndex(ContentsColumns.COVER_FLG));
            }
            cur.close();

            if (count == 0) {
                try {
                    resolver.insert(appContentsUri, contentValues);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e.getMessage());
                    return new ServerResult(120, 20002);
                } catch (Exception e) {
                    ErrorLogger.logDebug(LOG_TAG, "Exception = " + e.getMessage());
                    return new ServerResult(270, 70037);
                }
                return new ServerResult(0);
            } else if (count > 0) {
                if (count != 1) {
                    ErrorLogger.logVerbose(LOG_TAG, "CONTENTS_ID is not one");
                }

                // These carried-over values are added to contentValues, so the reinserted row
                // keeps the scan state and cover flag of the old one.
                UrlNormalizer.putQuoted(contentValues, ContentsColumns.VIRUS_CHECK, virusCheck);
                UrlNormalizer.putInt(contentValues, ContentsColumns.COVER_FLG, coverFlg);

                // Its delete count is not checked. A full database thrown from it leaves this
                // method as an exception, not as a result.
                deleteContentsRelatedRow(resolver, contentsIdValue, mwUri, kind);

                try {
                    resolver.insert(appContentsUri, contentValues);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e.getMessage());
                    return new ServerResult(120, 20002);
                } catch (Exception e) {
                    ErrorLogger.logDebug(LOG_TAG, "Exception = " + e.getMessage());
                    return new ServerResult(270, 70037);
                }
                resolver.notifyChange(ContentProviderUtils.ALLSHELF_CHANGED_URI, null);
                return new ServerResult(0);
            } else {
                ErrorLogger.logVerbose(LOG_TAG, "count < 0");
            }
            return new ServerResult(120, 20009);
        }

        /**
         * Inserts or updates the series row from lastValues. A missing id, name or kana returns
         * success without writing, so a series is stored only when all three are present. For
         * kinds 7-9 lastValues stays null in a fresh record, and the method returns at once.
         */
        private ServerResult updateDbForMstSeries() {
            if (lastValues == null) {
                return new ServerResult(0);
            }

            Uri sUri = null;
            Cursor curS = null;

            String s_id = lastValues.getAsString(SeriesTable.COLUMN_SERIES_ID);
            String s = lastValues.getAsString(SeriesTable.COLUMN_SERIES);
            String s_kana = lastValues.getAsString(SeriesTable.COLUMN_SERIES_KANA);
            
            if (s_id == null || s == null || s_kana == null) {
                ErrorLogger.logError(LOG_TAG, "s_id == null || s == null || s_kana == null");
                return new ServerResult(0);
            }

            // check SERIES_ID state.
            sUri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "series");
            String[] sColumns = new String[] {
                    SeriesTable.COLUMN_SERIES_ID
            };
            String sPath = "";

            // The lookup key is taken from seriesIdValue, not from the SERIES_ID inside lastValues. The
            // two must name the same series, or the update targets another row.
            if (!UrlNormalizer.isEmpty(seriesIdValue)) {
                String sId = UrlNormalizer.escapeQuotes(seriesIdValue);
                sPath = SeriesTable.COLUMN_SERIES_ID + "='" + sId + "'";
            } else {
                ErrorLogger.logError(LOG_TAG, "KJFSeriesTable.COLUMN_SERIES_ID : invalid data");
                return new ServerResult(250, 50011);
            }

            try {
                curS = resolver.query(sUri, sColumns, sPath, null, null);
            } catch (SQLiteFullException e) {
                ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e);
                return new ServerResult(120, 20002);
            } catch (Exception e) {
                ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                return new ServerResult(270, 70037);
            }
            if (curS == null) {
                ErrorLogger.logError(LOG_TAG, "cur == null.");
                return new ServerResult(220, 20009);
            }
            int sCount = curS.getCount();

            curS.close();
            // With no row it inserts; with one or more it updates every row carrying that series
            // id.
            if (sCount == 0) {
                try {
                    resolver.insert(sUri, lastValues);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e);
                    return new ServerResult(120, 20002);
                } catch (Exception e) {
                    ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                    return new ServerResult(270, 70037);
                }
            } else if (sCount == 1) {
                sPath = SeriesTable.COLUMN_SERIES_ID + "='" + UrlNormalizer.escapeQuotes(seriesIdValue) + "'";
                try {
                    resolver.update(sUri, lastValues, sPath, null);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e);
                    return new ServerResult(120, 20002);
                } catch (Exception e) {
                    ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                    return new ServerResult(270, 70037);
                }
            } else {
                ErrorLogger.logVerbose(LOG_TAG, "SERIES_ID is not one.");
                sPath = SeriesTable.COLUMN_SERIES_ID + "='" + UrlNormalizer.escapeQuotes(seriesIdValue) + "'";
                try {
                    resolver.update(sUri, lastValues, sPath, null);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e);
                    return new ServerResult(120, 20002);
                } catch (Exception e) {
                    ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                    return new ServerResult(270, 70037);
                }
            }
            return new ServerResult(0);
        }

        /**
         * For kinds 4-6, keeps one subscript row per parent book id. A new parent gets a row with
         * this contents id and the current time as purchase date. An existing parent is repointed
         * to the contents with that PARENT_ID and the highest SORT_ID, which may be another issue
         * than this one; its purchase date is kept, or set to now when null.
         */
        private ServerResult updateDbForMstSubscript() {
            String b_id = contentSource.bookId;
            String c_id = contentSource.contentsId;
            String f_code = formatName;

            // formatName must be non-empty; joinBookInfo fills it from the parsed purchased date.
            if (UrlNormalizer.isEmpty(b_id) || UrlNormalizer.isEmpty(c_id) || UrlNormalizer.isEmpty(f_code)) {
                ErrorLogger.logError(LOG_TAG, "updateDbForMstSubscript : MUST data == null");
                return new ServerResult(250, 50011);
            }

            Uri uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "subscript");
            String[] columns = new String[] {
                    SubscriptTable.COLUMN_PARENT_ID,
                    SubscriptTable.COLUMN_PURCHASE_DATE
            };
            String path = SubscriptTable.COLUMN_PARENT_ID + "='" + UrlNormalizer.escapeQuotes(b_id) + "'";

            Cursor cur;
            try {
                cur = resolver.query(uri, columns, path, null, null);
            } catch (SQLiteFullException e) {
                ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e);
                return new ServerResult(120, 20002);
            } catch (Exception e) {
                ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                return new ServerResult(270, 70037);
            }
            if (cur == null) {
                ErrorLogger.logError(LOG_TAG, "curSub == null.");
                return new ServerResult(220, 20009);
            }
            int count = cur.getCount();

            if (count == 0) {
                cur.close();

                ContentValues insertSubCv = new ContentValues();
                UrlNormalizer.putQuoted(insertSubCv, SubscriptTable.COLUMN_PARENT_ID, b_id);
                UrlNormalizer.putQuoted(insertSubCv, SubscriptTable.COLUMN_CONTENTS_ID, c_id);
                String purchase_date = ServerConfig.SLASH_DATE_TIME_FORMAT.format(new Date());
                UrlNormalizer.putQuoted(insertSubCv, SubscriptTable.COLUMN_PURCHASE_DATE, purchase_date);

                try {
                    resolver.insert(uri, insertSubCv);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e);
                    return new ServerResult(120, 20002);
                } catch (Exception e) {
                    ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                    return new ServerResult(270, 70037);
                }
            } else if (count > 0) {
                if (count != 1) {
                    ErrorLogger.logVerbose(LOG_TAG, "PARENT_ID is not one.");
                }

                /* searching sort_id from contents.(For getting contents_id) */
                Uri uriCon = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "contents");
                Cursor curCon;
                int countCon = 0;

                String[] columnsCon = new String[] {
                        ContentsColumns.CONTENTS_ID
                };
                // Looks for contents whose PARENT_ID is the book id, newest SORT_ID first; finding
                // none is 70037.
                String pathCon = ContentsColumns.PARENT_ID + "='"
                        + UrlNormalizer.escapeQuotes(b_id) + "'";
                String sortCon = "ORDER BY " + ContentsColumns.SORT_ID + " DESC";
                try {
                    curCon = resolver.query(uriCon, columnsCon, pathCon, null, sortCon);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e.getMessage());
                    return new ServerResult(120, 20002);
                } catch (Exception e) {
                    ErrorLogger.logDebug(LOG_TAG, "Exception = " + e.getMessage());
                    return new ServerResult(270, 70037);
                }
                if (curCon == null) {
                    ErrorLogger.logError(LOG_TAG, "curCon == null.");
                    return new ServerResult(220, 20009);
                }
                countCon = curCon.getCount();

                if (countCon > 0) {
                    curCon.moveToFirst();
                    c_id = curCon.getString(curCon.getColumnIndex(ContentsColumns.CONTENTS_ID));
                    
                } else {
                    ErrorLogger.logVerbose(LOG_TAG, "curCon.getCount(): count < 1");
                    curCon.close();
                    return new ServerResult(270, 70037);
                }
                curCon.close();
                
                /* update Subscript table */
                cur.moveToFirst();

                String purchase_date  = cur.getString(cur.getColumnIndex(SubscriptTable.COLUMN_PURCHASE_DATE));
                cur.close();

                String updatePath = SubscriptTable.COLUMN_PARENT_ID + "='" + UrlNormalizer.escapeQuotes(b_id) + "'";
                ContentValues updateSubCv = new ContentValues();
                // Only a missing purchase date is written, so an existing one survives the update.
                if(purchase_date == null) {
                    ErrorLogger.logError(LOG_TAG, "purchaseDate == null");
                    String purchase_date2 = ServerConfig.SLASH_DATE_TIME_FORMAT.format(new Date());
                    UrlNormalizer.putQuoted(updateSubCv, SubscriptTable.COLUMN_PURCHASE_DATE, purchase_date2);
                }
                UrlNormalizer.putQuoted(updateSubCv, SubscriptTable.COLUMN_CONTENTS_ID, c_id);
                try {
                    resolver.update(uri, updateSubCv, updatePath, null);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e.getMessage());
                    return new ServerResult(120, 20002);
                } catch (Exception e) {
                    ErrorLogger.logDebug(LOG_TAG, "Exception = " + e.getMessage());
                    return new ServerResult(270, 70037);
                }

            } else {
                cur.close();
                
                ErrorLogger.logVerbose(LOG_TAG, "count < 0");
                return new ServerResult(270, 70037);
            }
            return new ServerResult(0);
        }

        /**
         * Inserts each contents-author link that is not there yet, matching on author id, contents
         * id and role together; existing links are left as they are. The first and last characters
         * of each value are cut off before the filter is built, as syncAuthors does for author
         * ids.
         */
        private ServerResult updateDbForTblContentsAuthor() {
            if (altValuesList == null) {
                ErrorLogger.logInfo(LOG_TAG, "cv_contentsAuthorList == null");
                return new ServerResult(0);
            }

            Uri uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "contents_author");
            String[] columns = new String[] {
                    ContentsAuthorTable.COLUMN_AUTHOR_ID,
                    ContentsAuthorTable.COLUMN_CONTENTS_ID,
                    ContentsAuthorTable.COLUMN_AUTHOR_ROLE };
            String path = "";

            Cursor cur;
            for (int ii = 0 ; ii < altValuesList.size() ; ii++) {
                ContentValues cvTemp = altValuesList.get(ii);
                String c_id = cvTemp.getAsString(ContentsAuthorTable.COLUMN_CONTENTS_ID);
                String a_id = cvTemp.getAsString(ContentsAuthorTable.COLUMN_AUTHOR_ID);
                String a_role = cvTemp.getAsString(ContentsAuthorTable.COLUMN_AUTHOR_ROLE);

                // A missing value ends the method with success at once, so later links are not
                // written.
                if (c_id == null || a_id == null || a_role == null) {
                    ErrorLogger.logError(LOG_TAG, "c_id == null || a_id == null || a_role == null");
                    return new ServerResult(0);
                }

                a_id = a_id.substring(1, a_id.length() - 1);
                c_id = c_id.substring(1, c_id.length() - 1);
                a_role = a_role.substring(1, a_role.length() - 1);

                if (UrlNormalizer.isEmpty(a_id) || UrlNormalizer.isEmpty(c_id) || UrlNormalizer.isEmpty(a_role)) {
                    ErrorLogger.logError(LOG_TAG, "KJFContentsAuthorTable: invalid data");
                    return new ServerResult(250, 50011);
                }

                // All three parts are quote-escaped, so an id or role with a single quote still
                // matches its own row.
                path = ContentsAuthorTable.COLUMN_AUTHOR_ID + "='" + UrlNormalizer.escapeQuotes(a_id) + "' AND "
                        + ContentsAuthorTable.COLUMN_CONTENTS_ID + "='" + UrlNormalizer.escapeQuotes(c_id) + "' AND "
                        + ContentsAuthorTable.COLUMN_AUTHOR_ROLE + "='" + UrlNormalizer.escapeQuotes(a_role) + "'";

                int count = 0;
                try {
                    cur = resolver.query(uri, columns, path, null, null);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e);
                    return new ServerResult(120, 20002);
                } catch (Exception e) {
                    ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                    return new ServerResult(270, 70037);
                }
                if (cur == null) {
                    ErrorLogger.logError(LOG_TAG, "cur == null.");
                    return new ServerResult(220, 20009);
                }
                count = cur.getCount();

                cur.close();
                if (count == 0) {
                    try {
                        resolver.insert(uri, cvTemp);
                    } catch (SQLiteFullException e) {
                        ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e);
                        return new ServerResult(120, 20002);
                    } catch (Exception e) {
                        ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                        return new ServerResult(270, 70037);
                    }
                } else if (count == 1) {
                    // Nothing to do
                } else {
                    ErrorLogger.logVerbose(LOG_TAG, "ContentsAuthor is not one.");
                }
            }
            return new ServerResult(0);
        }

        /**
         * Every column from buildColumnList must be present and neither null nor the text "''".
         * For author list columns the number of comma-separated entries must also equal
         * authorCount: "10,11" with two authors passes.
         */
        public boolean checkNull() {
            List<String> col2Check = buildColumnList();
            boolean ret = true;
            for (int i = 0; i < col2Check.size(); i++) {
                String val = contentValues.getAsString(col2Check.get(i));

                // /////////////////////////////////////////////////
                // Check the number of the author
                // /////////////////////////////////////////////////
                if (ContentsColumns.AUTHOR_ID_LIST.equals(col2Check.get(i))
                        || ContentsColumns.AUTHOR_NAME_LIST.equals(col2Check.get(i))
                        || ContentsColumns.AUTHOR_KANA_LIST.equals(col2Check.get(i))
                        || ContentsColumns.AUTHOR_ROLE_LIST.equals(col2Check.get(i))
                        || ContentsColumns.AUTHOR_ORDER_LIST.equals(col2Check.get(i))) {
                    if (authorCount != countOccurrences(val, ",") + 1) {
                        ErrorLogger.logError(LOG_TAG, "author count");
                        ret = false;
                        break;
                    }
                }
                // The text "''" is treated as empty here.
                if ((val == null) || ("''".equals(val))) {
                    ErrorLogger.logError(LOG_TAG, "cv_bookinfo[" + col2Check.get(i) + "] == ( null or '').");
                    ret = false;
                    break;
                }
            }
            return ret;
        }

        /**
         * All four builders run before any result is checked, so later builders still run after an
         * earlier one fails. The first failure in the order contents, authors, links, series is
         * returned, and only then are required columns checked, with 50011 for any gap.
         */
        public ServerResult validate() {
            
            ServerResult ret = null;
            ServerResult ret2 = null;
            ServerResult ret3 = null;
            ServerResult ret4 = null;
            
            ret =  buildContentValues();
            ret2 = buildAuthorValuesList();
            ret3 = buildContentsAuthorValues();
            ret4 = buildSeriesValues();
            if (ret.status != 0) {
                return ret;
            }
            if (ret2.status != 0) {
                return ret2;
            }
            if (ret3.status != 0) {
                return ret3;
            }
            if (ret4.status != 0) {
                return ret4;
            }
            if (false == checkNull()) {
                ErrorLogger.logError(LOG_TAG, "false == checkNull()");
                return new ServerResult(250, 50011);
            }

            return new ServerResult(0);
        }

        /**
         * Must be called before updateDb(), since kind selects the steps that run and contentSource
         * supplies the ids for the subscription step.
         */
        public void prepare(int kind, DownloadRequest contentsRegistInfo) {
            this.kind = kind;
            this.contentSource = contentsRegistInfo;
            joinBookInfo();
        }

        /**
         * Hands the values parseBookInfo read to the fields the registration steps write into the
         * contents, series and author tables.
         */
        private void joinBookInfo() {
            // These assignments run once per prepare call and overwrite the registration fields
            // with what parseBookInfo read.
            contentsIdValue = contentId;
            bookId = bookCode;
            bookName = title;
            author = authorNames;
            authorKana = authorNameKanas;
            authorKana2 = authorNameKanas;
            authorRole = authorRoles;
            genre = genreIds;
            genreName = genreNames;
            category = categoryName;
            seriesIdValue = seriesId;
            seriesNameValue = seriesName;
            seriesKanaValue = seriesNameKana;
            coverUrl = thumbnailUrl;
            subscription = productId;
            mimeTypeValue = mimeType;
            version = contentRevision;
            clientKindsValue = clientKinds;
            updateDate = userUpdated;
            // As the cloud shelf's contents info: its start_date is the start date, its order date
            // the date the subscription step requires, its volume the series volume.
            orderNo = productStartDate;
            formatName = purchased;
            // priority feeds VOLUME_NO: with a series id, volume 3 gives "3"; without one it is
            // null, which makes kinds 2-6 fail checkNull.
            priority = seriesId == null ? null : String.valueOf(seriesVolume);
        }

        /**
         * Runs in this order: contents first (which also clears the related rows of an existing
         * entry), then authors, links and series, then the subscript row for kinds 4-6. Kinds 1-3
         * and 7-9 end after the series step. An unknown kind returns 70008 after the earlier steps
         * have already written.
         */
        public ServerResult updateDb() {
            ServerResult ret = updateDbForMstContents();
            if (ret.status != 0) {
                ErrorLogger.logError(LOG_TAG, "Fail: updateDbForMstContents");
                return ret;
            }
            
            
            ret = syncAuthors();
            if (ret.status != 0) {
                ErrorLogger.logError(LOG_TAG, "Fail: updateDbForMstAuthor");
                return ret;
            }

            ret = updateDbForTblContentsAuthor();
            if (ret.status != 0) {
                ErrorLogger.logError(LOG_TAG, "Fail: updateDbForTblContentsAuthor");
                return ret;
            }

            ret = updateDbForMstSeries();
            if (ret.status != 0) {
                ErrorLogger.logError(LOG_TAG, "Fail: updateDbForMstSeries");
                return ret;
            }

            switch (this.kind) {
                case KIND_ACTION1_CATEGORY1:
                case KIND_ACTION1_CATEGORY2:
                case KIND_ACTION1_CATEGORY3:
                case KIND_ACTION6_CATEGORY1:
                case KIND_ACTION6_CATEGORY2:
                case KIND_ACTION6_CATEGORY3: {
                    return new ServerResult(0);
                }
                case KIND_ACTION3_CATEGORY1:
                case KIND_ACTION3_CATEGORY2:
                case KIND_ACTION3_CATEGORY3: {
                    ret = updateDbForMstSubscript();
                    if (ret.status != 0) {
                        ErrorLogger.logError(LOG_TAG, "Fail: updateDbForMstSubscript");
                        return ret;
                    }
                    return new ServerResult(0);
                }
                default: {
                    ErrorLogger.logVerbose(LOG_TAG, "Error: doNullCheck: not support KIND");
                    return new ServerResult(270, 70008);
                }
            }
        }
    }

    /**
     * Compares the expected MD5 text with the hex of getDigest(). A null argument or a digest that
     * was never started gives false. Because getDigest resets the digest, only the first call sees
     * the download's hash.
     */
    public boolean verifyChecksum(String checkSum) {
        boolean result = false;
        if (checkSum == null) {
            ErrorLogger.logInfo("SCDownload_impl", "Error: doChecksum: Parameter is null.");
            return result;
        }
        byte[] byteChecksum = getDigest();

        if (byteChecksum == null) {
            ErrorLogger.logInfo("SCDownload_impl", "Error: doChecksum: byteChecksum is null.");
            return result;
        }

        ErrorLogger.logInfo("SCDownload_impl", "MD5 checksum(input) = " + checkSum);
        String checksum = SyncUtils.toHexString(byteChecksum);
        ErrorLogger.logInfo("SCDownload_impl", "MD5 result = " + checksum);

        if (checkSum.equals(checksum)) {
            result  = true;
        }

        return result;
    }

    /**
     * Only asks httpClient to cancel. The read loops here stop through their own cancel checks or
     * through the client's read result.
     */
    public void cancelConnection() {
        ErrorLogger.logInfo("SCDownload_impl", "cancel current connection");
        httpClient.cancel();
    }

    /**
     * Connects to the url, asking only for the rest of the file when a partial tmp1 file exists.
     *
     * @param url require file's url in server.
     * @return the connection result
     */
    public ServerResult resumeDownload(DownloadRequest request, String url, long tmp1Size, boolean doContinue) {
        // The request is prepared and gets its optional range header before execute sends it.
        httpClient.prepareGet(url);

        // A range is set only for a positive temp length with doContinue: 40,960 bytes on disk
        // give setRangeHeader(40960, null).
        if((tmp1Size > 0) && (doContinue)){  // continue.
            ErrorLogger.logError("SCDownload_impl", "set range header:"+tmp1Size);
            httpClient.setRangeHeader(tmp1Size, null);
        }

        ServerResult result = httpClient.execute();

        // When execute fails, the temp files are kept, so a later attempt can still resume from
        // them.
        if (result.status == 0){
            // Resume only when the server answered the range request with 206;
            // otherwise drop the temp files and download from the first byte.
            if ((tmp1Size > 0) && doContinue && (httpClient.getStatusCode() == HttpURLConnection.HTTP_PARTIAL)) {
                ErrorLogger.logError("SCDownload_impl", "do parcial download.");
            }
            else {
                ErrorLogger.logError("SCDownload_impl", "delete all tmp file, and start full download.");
                deleteContentFiles(context.getContentResolver(), request.downloadId, FLAG_TEMP_FILES, true, true, true);
            }
        }
        return result;
    }

    /**
     * @param contents_id contents id.
     * @param url url for send ACK process.
     * @return the server result of the ACK request, or an error value.
     **/
    public ServerResult sendAck(String contents_id, String url){
        ErrorLogger.logInfo("SCDownload_impl", "ACK");

        // variable init.
        ServerResult serverResult = null;


        // is contents id exist?
        if (contents_id == null) {
            ErrorLogger.logError("SCDownload_impl", "Error: countents_id == null");
            return new ServerResult(270, 70032);
        }

        serverResult = httpClient.sendGet(url);

        if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK) {
            return serverResult;
        }
        else {
            // error handling.
            if (httpClient.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // 401 Unauthorized
                ErrorLogger.logInfo("SCDownload_impl", "response 401");
                Logger.appendToLogFile("SCDownload_impl.java:doAck:server error");

                //  case basic authentication enabled.
                if (authManager.isUrlAllowed(url)) {  // url check

                    // login process.
                    serverResult = fileStore.login();
                    if (serverResult.status == 0) {
                        // contents download.
                        serverResult = httpClient.sendGet(url);

                        if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK) {
                            // send Ack.
                            return serverResult;
                        }
                        else {
                            ErrorLogger.logError("SCDownload_impl", "server response Code= " + serverResult.subStatus); // error handling
                            return serverResult;
                        }

                    } else {
                        ErrorLogger.logError("SCDownload_impl", "Login Error."); // not login completely.
                        return serverResult;
                    }
                }
            } // check 401

            // Reached for non-401 codes and for a 401 on a URL the config does not allow; both
            // return the first sendGet result.
            ErrorLogger.logError("SCDownload_impl", "server response Code= " + serverResult.subStatus);  // error handling.
            return serverResult;
        }
    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final int KIND_THREE = 3;

    private static final String AUTHOR_COLUMNS2 = "contents,"
            + "contents_author,"
            + "author";
    public static final int CODE_USER = 5;
    public static final int KIND_6 = 6;
    public static final int KIND_7 = 7;
    private static final int FLAG_PARTIAL_UPDATE = 7;

    private static final String TAG_ID_COLUMNS = null;

    private static final String TAG_WHERE_TEMPLATE = null;

    private static final String[] AUTHOR_COLUMNS = null;

    private static final String AUTHOR_ID_COLUMNS = null;

    private static final String[] CONTENTS_SIZE_COLUMN_AND_ID = null;

    private static final int FLAG_MESSAGE_ONLY = 8;
    private static final String DELIMITER = ",";
    private static final int BYTE_BITS = 8;
    private static final int BUFFER_LIMIT = 65000;
    private static final int STEP_INIT = 1;
    private static final int STEP_CONNECT = 2;
    private static final int STEP_RECEIVE = 3;
    private static final int STEP_WRITE = 4;
    private static final int STEP_REGISTER = 7;
    private static final int STEP_FINISH = 8;
    public static final int KIND_DEFAULT = 1;
    private static final String DEFAULT_PATH = null;
    private static final String TEMP_PATH = null;
    private MessageDigest messageDigest;

    private static final int FLAG_SOFTWARE = 5;


    /**
     * Writes a whole response body, with no resume. Flag 2 writes a sample into app files plus a
     * MIMETYPE file holding its type. Flag 5 writes a software update into the update root through
     * a ".tmp" name recorded in downloads row 0 and then renamed. Both check type and length first
     * and compare the byte count with Content-Length at the end. Callers pass only KIND_TWO and
     * KIND_FIVE.
     */
    private ServerResult downloadToFile(int flag) {
        if (httpClient == null) {
            ErrorLogger.logVerbose(LOG_TAG, "Error: writeFile; mCM == null");
            return new ServerResult(270, 70025);
        }

        // The type is reduced first, so "text/plain; charset=UTF-8" is matched as "text/plain".
        String mimeType = formatContentType(httpClient.getContentType());
        if (!isAllowedContentType(flag, mimeType)) {
            ErrorLogger.logError(LOG_TAG, "Error: writeFileForLocal: ContentType = " + mimeType);
            return new ServerResult(250, 50002);
        }

        // A negative length, meaning no usable Content-Length, is rejected, because the final size
        // check depends on it.
        long contentLength = httpClient.getContentLength();

        ErrorLogger.logInfo(LOG_TAG, "contentLength = " + contentLength);
        if (contentLength < 0) {
            ErrorLogger.logError(LOG_TAG, "Server respond wrong content length");
            return new ServerResult(250, 50007);
        }

        // This cap applies only when AppConstants.getDefaultFlag() returns 2 and only to flag 5.
        // It is checked against the header here and against the running total in the loop.
        if (AppConstants.getDefaultFlag() == 2 && flag == FLAG_SOFTWARE) {
            // Software updates must be under 450 MB
            if (contentLength >= 450000000L) {
                // over size
                ErrorLogger.logError(LOG_TAG, "LIMIT_Size_Over: Software");
                return new ServerResult(250, 50014);
            }
        }
        long available = -1;
        // available is measured only for flag 5 and stays -1 otherwise; the loop compares against
        // it only for flag 5.
        if (flag == FLAG_SOFTWARE) {
            available = getInternalAvailableBytes();
            if (contentLength >= available) {
                ErrorLogger.logError(LOG_TAG, "Software size is over Available rom area");
                return new ServerResult(250, 70200);
            }
        }

        File tempFile = null;
        String filename = null;
        String tmpPath = null;
        FileOutputStream fos = null;

        if (flag == FLAG_TEMP_FILES) {
            filename = getFilename(flag, mimeType, null);
            if (filename == null) {
                ErrorLogger.logVerbose(LOG_TAG, "filename == null");
                return new ServerResult(270, 70024);
            }

            // tmpPath names the same file that openFileOutput opens, so deleteFile(tempFile)
            // removes a partial sample on error.
            tmpPath = context.getFilesDir().getAbsoluteFile() + "/" + filename;
            tempFile = new File(tmpPath);

            try {
                fos = context.openFileOutput(filename, Context.MODE_MULTI_PROCESS);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return new ServerResult(270, 20008);
            } catch (SecurityException e) {
                e.printStackTrace();
                return new ServerResult(270, 70003);
            }
        } else if (flag == FLAG_SOFTWARE) {
            filename = getFilename(flag, mimeType, null);
            if (filename == null) {
                ErrorLogger.logVerbose(LOG_TAG, "filename == null");
                return new ServerResult(270, 70024);
            }

            String updateTmpFilename = filename + ".tmp";
            tmpPath = ServerConfig.getUpdateRootDir() + updateTmpFilename;
            tempFile = new File(tmpPath);

            String dstFilePath = ServerConfig.getUpdateRootDir() + filename;
            File dstFile = new File(dstFilePath);

            // An existing final update file ends the call with success before any byte of the body
            // is read.
            boolean isExist = dstFile.exists();
            if (isExist) {
                ErrorLogger.logInfo(LOG_TAG, "UPDATE FILE EXIST.");
                return new ServerResult(0);
            }

            File dir = tempFile.getParentFile();
            if (dir == null) {
                deleteFile(tempFile);
                ErrorLogger.logVerbose(LOG_TAG, "dir == null");
                return new ServerResult(270, 70024);
            }
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    deleteFile(tempFile);
                    ErrorLogger.logError(LOG_TAG, "dir.mkdirs() == false.");
                    return new ServerResult(220, 20006);
                }
            }

            if (!tempFile.exists()) {
                try {
                    if (!tempFile.createNewFile()) {
                        deleteFile(tempFile);
                        ErrorLogger.logVerbose(LOG_TAG, "tmpfile.createNewFile() == false.");
                        return new ServerResult(270, 70035);
                    }
                } catch (IOException e) {
                    deleteFile(tempFile);
                    ErrorLogger.logVerbose(LOG_TAG,
                        "tmpfile.exists() == false. e = " + e.getMessage());
                    return new ServerResult(270, 70035);
                } catch (SecurityException e) {
                    ErrorLogger.logVerbose(LOG_TAG, "SecurityException: " + e.getMessage());
                    deleteFile(tempFile);
                    return new ServerResult(270, 70003);
                }
            }

            Uri list = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
            int count = 0;

            // The software download is tracked in the downloads row whose id is '0', and exactly
            // one such row must be updated.
            String where = DownloadColumns.COL_ID + " = '0'";

            ContentValues values = new ContentValues();
            SyncUtils.putEscapedString(values, DownloadColumns.COL_TMP_PATH, updateTmpFilename);
            try {
                count = resolver.update(list, values, where, null);
            } catch (Exception e) {
                ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                deleteFile(tempFile);
                return new ServerResult(270, 70037);
            }

            if (count != 1) {
                ErrorLogger.logVerbose(LOG_TAG, "update: count != 1");
                deleteFile(tempFile);
                return new ServerResult(270, 70005);
            }

            // The stream truncates any earlier partial ".tmp" file.
            try {
                fos = new FileOutputStream(tempFile);
            } catch (FileNotFoundException e2) {
                e2.printStackTrace();
                deleteFile(tempFile);
                return new ServerResult(270, 20008);
            } catch (SecurityException e) {
                e.printStackTrace();
                deleteFile(tempFile);
                return new ServerResult(270, 70003);
            }
        }
        InputStream is = null;
        try {
            is = httpClient.getBodyStream();
            if (is == null) {
                closeStreams(null, fos);
                deleteFile(tempFile);
                return new ServerResult(130, 30013);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            closeStreams(null, fos);
            deleteFile(tempFile);
            return new ServerResult(130, 30013);
        }

        int ret = 0;
        byte[] buff = new byte[2048];
        long downLoadSize = 0;
        long beforeTime = (new Date()).getTime();
        long afterTime = 0;
        // Reads 2,048-byte blocks until -1. Each failure path closes both streams and deletes the
        // temp file before returning.
        while (ret != -1) {
            try {
                ret = is.read(buff);
            } catch (IOException e) {
                e.printStackTrace();
                closeStreams(is, fos);
                deleteFile(tempFile);
                return new ServerResult(130, 30014);
            }

            if (ret == -1) {
                break;
            }

            downLoadSize = downLoadSize + ret;

            if (AppConstants.getDefaultFlag() == 2 && flag == FLAG_SOFTWARE) {
                // Software updates must be under 450 MB
                if (downLoadSize >= 450000000) {
                    // over size
                    ErrorLogger.logError(LOG_TAG, "LIMIT_Size_Over: Software");
                    closeStreams(is, fos);
                    deleteFile(tempFile);
                    return new ServerResult(250, 50014);
                }
            }
            // Stops as soon as the running total reaches the free space measured at the start,
            // rather than after the disk fills.
            if (flag == FLAG_SOFTWARE && downLoadSize >= available) {
                ErrorLogger.logError(LOG_TAG, "LIMIT_Size_Over: Software");
                closeStreams(is, fos);
                deleteFile(tempFile);
                ErrorLogger.logError(LOG_TAG, "Software size is over Available rom area");
                return new ServerResult(250, 70200);
            }

            try {
                fos.write(buff, 0, ret);
            } catch (IOException e) {
                e.printStackTrace();
                closeStreams(is, fos);
                deleteFile(tempFile);
                if (flag == FLAG_TEMP_FILES) {
                    return new ServerResult(270, 70038);
                }
                return new ServerResult(270, 70001);
            }

            // Flag 2 checks only the instance monitor's pause state through cancelStreams. Flag 5
            // checks cancel-all and syncing through closeAndCheckCancel, which also deletes the
            // temp file.
            if (flag == FLAG_TEMP_FILES) {
                ServerResult processResult = cancelStreams(is, fos);
                if (processResult.status != 0) {
                    closeStreams(is, fos);
                    deleteFile(tempFile);
                    return processResult;
                }
            } else if (flag == FLAG_SOFTWARE) {
                ServerResult processResult = closeAndCheckCancel(tempFile, is, fos);
                if (processResult.status != 0) {
                    ErrorLogger.logVerbose(LOG_TAG, "checkCancel: FLAG_Software");
                    closeStreams(is, fos);
                    deleteFile(tempFile);
                    return processResult;
                }
            }

            // Progress for flag 5 is reported with id 0 and percent of Content-Length: 225,000,000
            // of 450,000,000 gives 50.
            if (flag == FLAG_SOFTWARE) {
                afterTime = (new Date()).getTime();
                if ((afterTime - beforeTime) > 100) {
                    if (progressListener != null) {
                        progressListener.onProgress(0, flag,
                                (int) ((downLoadSize * 100) / contentLength));
                    }
                    beforeTime = afterTime;
                }
            }
        }

        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            closeStreams(null, fos);
            deleteFile(tempFile);
            return new ServerResult(130, 30015);
        }

        try {
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            closeStreams(null, fos);
            deleteFile(tempFile);
            return new ServerResult(270, 70002);
        }

        // A short body ends with 50013 and the temp file deleted; for flag 2 that is the app file
        // itself.
        if (contentLength != downLoadSize) {
            ErrorLogger.logError(LOG_TAG, "file size does not match!!");
            deleteFile(tempFile);
            return new ServerResult(250, 50013);
        }

        // The MIMETYPE file in app storage receives the reduced type and replaces any earlier
        // content.
        if (flag == FLAG_TEMP_FILES) {
            try {
                fos = context.openFileOutput("MIMETYPE", Context.MODE_MULTI_PROCESS);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return new ServerResult(270, 20008);
            } catch (SecurityException e) {
                e.printStackTrace();
                return new ServerResult(270, 70003);
            }

            String contentTypeToSave = formatContentType(mimeType);
            try {
                fos.write(contentTypeToSave.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    fos.close();
                } catch (IOException e2) {
                    // ignore
                }
                if (flag == FLAG_TEMP_FILES) {
                    return new ServerResult(270, 70038);
                }
                return new ServerResult(270, 70001);
            }

            try {
                fos.close();
            } catch (IOException e1) {
                // ignore
            }

            return new ServerResult(0);
        } else if (flag == FLAG_SOFTWARE) {
            // The final name is stored in row 0 before the rename, and a failed rename returns
            // 70011 with the file still under its ".tmp" name.
            Uri list = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
            String where = DownloadColumns.COL_ID + " = '0'";

            ContentValues values = new ContentValues();
            SyncUtils.putEscapedString(values, DownloadColumns.COL_FILE_NAME, filename);
            try {
                resolver.update(list, values, where, null);
            } catch (Exception e) {
                ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                return new ServerResult(270, 70037);
            }

            if (!renameFile(tmpPath, ServerConfig.getUpdateRootDir() + filename)) {
                ErrorLogger.logInfo(LOG_TAG, "changeFilename fail.");
                return new ServerResult(270, 70011);
            }

            return new ServerResult(0);
        } else {
            ErrorLogger.logVerbose(LOG_TAG, "Not_Support_FLAG_Error");
            return new ServerResult(270, 70008);
        }
    }

    /**
     * Returns a cancel or pause result, after closing the given streams and
     * deleting the given file, when the status monitor asks to stop.
     */
    public static ServerResult closeAndCheckCancel(File outfile, InputStream is, FileOutputStream fos) {
        ServerResult processResult;
        // Cancel-all takes precedence and gives status 180; syncing gives 280; both carry 80001.
        if (SCStatusMonitor.getInstance().isCancelAll()) {
            processResult = new ServerResult(180, 80001);
        } else if (SCStatusMonitor.getInstance().isSyncing()) {
            processResult = new ServerResult(280, 80001);
        } else {
            return new ServerResult(0);
        }

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A close failure overwrites the result with the close error, so the caller sees
                // that instead of the cancel. The file is still deleted below.
                processResult.setStatusAndProgress(130, 30015);
            }
        }

        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                processResult.setStatusAndProgress(220, 20005);
            }
        }

        // Passing the output file asks for it to be deleted on stop; writeFileInternal passes null
        // for flag 0 to keep the partial file.
        if (outfile != null) {
            deleteFile(outfile);
        }

        return processResult;
    }

    /**
     * Non-resume write: the temp file is truncated before any byte is written.
     */
    private ServerResult writeFileWithDefaults(int id, String urlStr,
                                               String destDir, int flag, int status) {
        return writeFileInternal(id, urlStr, destDir, flag, status, false);
    }

    /**
     * Each flag has its own list from ServerConfig, matched exactly against the type. Flag 9
     * instead accepts any type containing "text/xml", such as "text/xml; charset=UTF-8". A null
     * type or unknown flag gives false.
     */
    private boolean isAllowedContentType(int flag, String mimeType) {
        boolean result = true;
        if (mimeType == null) {
            ErrorLogger.logError(LOG_TAG, "contentType == null.");
            result = false;
        } else {
            List<String> mimeTypeList;
            switch (flag) {
                case 0:
                case 2:
                case 6:
                case 7:
                case 8:
                    mimeTypeList = ServerConfig.DOCUMENT_MIME_TYPES;
                    break;
                case 1:
                    mimeTypeList = ServerConfig.IMAGE_MIME_TYPES;
                    break;
                case 3:
                    mimeTypeList = ServerConfig.EMPTY_MIME_TYPES;
                    break;
                case 4:
                    mimeTypeList = ServerConfig.OCTET_MIME_TYPES;
                    break;
                case 5:
                    mimeTypeList = ServerConfig.BINARY_MIME_TYPES;
                    break;
                case 9:
                    result = mimeType.contains("text/xml");
                    return result;
                default:
                    ErrorLogger.logVerbose(LOG_TAG, "Error: checkContentType: Not Support FLAG.");
                    return false;
            }
            if (!mimeTypeList.contains(mimeType)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Streams the current response body into a temp file under external storage for flags 0, 1, 3,
     * 4, 5 and 8. The order is: check type and length, derive names, create the file, check space
     * and the directory's file count, record temp and final names in the downloads row, then read
     * and write 2,048-byte blocks with cancel checks, feeding the digest for flag 0. Afterwards it
     * checks the byte count, renames temp to final when they differ, and marks the row DOWNLOADED.
     */
    private ServerResult writeFileInternal(int id, String urlStr,
                                           String destDir, int flag,
                                           int status, boolean appendFilename) {
        if (id < 0 || destDir == null || flag < 0) {
            ErrorLogger.logVerbose(LOG_TAG, "writeFile; parameter == null");
            return new ServerResult(270, 70032);
        }

        if (httpClient == null) {
            ErrorLogger.logVerbose(LOG_TAG, "writeFile; mCM == null");
            return new ServerResult(270, 70025);
        }

        // The type is reduced before the check, so parameters after ";" in a text/plain type do
        // not fail it.
        String mimeType = formatContentType(httpClient.getContentType());
        if (!isAllowedContentType(flag, mimeType)) {
            ErrorLogger.logError(LOG_TAG, "writeFile: ContentType = " + mimeType);
            return new ServerResult(250, 50002);
        }

        // contentLength(appendFilename) is the length this response carries; for a resume, that is
        // the remaining part, not the whole file.
        long contentLength = httpClient.contentLength(appendFilename);
        ErrorLogger.logInfo(LOG_TAG, "contentLength = " + contentLength);
        if (contentLength == -1L) {
            ErrorLogger.logError(LOG_TAG, "Server respond wrong content length");
            return new ServerResult(250, 50007);
        }
        if (contentLength == -2L) {
            return new ServerResult(270, 70027);
        }
        if (contentLength == -3L) {
            return new ServerResult(250, 50019);
        }

        // urlStr serves as the name base for flags that name the file after the contents id.
        String filename = getFilename(flag, mimeType, urlStr);
        if (filename == null) {
            ErrorLogger.logVerbose(LOG_TAG, "filename == null");
            return new ServerResult(270, 70024);
        }

        ContentValues values = new ContentValues();
        String temporaryFileName = null;
        String fileName = null;
        // Flag 0 writes to "<name>.tmp1.part" and later renames it to "<name>.tmp1": "A12.bin"
        // gives "A12.bin.tmp1.part" and then "A12.bin.tmp1". Other flags use "<name>.tmp" for both
        // names, so no rename happens.
        if (flag == 0) {
            fileName = filename + ".tmp1";
            temporaryFileName = fileName + ".part";
            SyncUtils.putEscapedString(values, DownloadColumns.COL_TMP_PATH, temporaryFileName);
        } else if (flag == 8 || flag == 5) {
            fileName = filename + ".tmp";
            SyncUtils.putEscapedString(values, DownloadColumns.COL_TMP_PATH, fileName);
            temporaryFileName = fileName;
        } else if (flag == 1) {
            fileName = filename + ".tmp";
            SyncUtils.putEscapedString(values, DownloadColumns.COL_TMP_NAME1, fileName);
            temporaryFileName = fileName;
        } else if (flag == 4) {
            fileName = filename + ".tmp";
            SyncUtils.putEscapedString(values, DownloadColumns.COL_TMP_NAME4, fileName);
            temporaryFileName = fileName;
        } else if (flag == 3) {
            fileName = filename + ".tmp";
            SyncUtils.putEscapedString(values, DownloadColumns.COL_TMP_NAME3, fileName);
            temporaryFileName = fileName;
        } else {
            ErrorLogger.logVerbose(LOG_TAG, "Not_Support_FLAG_Error");
            return new ServerResult(270, 70008);
        }

        // destDir must start and end with a slash, because it is joined straight onto the storage
        // root.
        String dirName = ExternalStorage.getExternalStorageDirectory().getPath() + destDir;
        String tmpfilePathName = dirName + temporaryFileName;
        String outfilePathName = dirName + fileName;
        RandomAccessFile outfile = null;

        // The parent directory is created when missing, and an empty temp file is created so the
        // RandomAccessFile can open it.
        File tmpfile = new File(tmpfilePathName);
        File dir = tmpfile.getParentFile();
        if (dir == null) {
            return new ServerResult(220, 20006);
        }
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                ErrorLogger.logError(LOG_TAG, "dir.mkdirs() == false.");
                return new ServerResult(220, 20006);
            }
        }

        if (!tmpfile.exists()) {
            try {
                if (!tmpfile.createNewFile()) {
                    ErrorLogger.logError(LOG_TAG, "tmpfile.createNewFile() == false.");
                    return new ServerResult(220, 20007);
                }
            } catch (IOException e) {
                ErrorLogger.logError(LOG_TAG, "tmpfile.exists() == false. :" + e.getMessage());
                return new ServerResult(220, 20007);
            } catch (SecurityException e) {
                ErrorLogger.logVerbose(LOG_TAG, " SecurityException: " + e.getMessage());
                return new ServerResult(270, 70003);
            }
        }

        try {
            outfile = new RandomAccessFile(tmpfile, "rw");
            // Resuming: writing continues after the bytes already on disk. Without this, a resumed
            // download would overwrite the start of the file. Otherwise the file is emptied first,
            // so no bytes of an earlier, longer attempt stay behind.
            if (appendFilename) {
                outfile.seek(outfile.length());
            } else {
                outfile.setLength(0);
            }
        } catch (FileNotFoundException e2) {
            return new ServerResult(220, 20008);
        } catch (SecurityException e) {
            return new ServerResult(270, 70003);
        } catch (IOException e1) {
            return new ServerResult(270, 70022);
        }

        // The space check runs after the file is opened, so a failure here returns with the file
        // left open and existing.
        long availableBytes = getStorageAvailableBytes();
        if (availableBytes == -1L) {
            return new ServerResult(120, 20001);
        }

        // Needs 10,000,000 bytes beyond the body: a 5,000,000-byte body needs more than 15,000,000
        // free.
        if (contentLength + 10000000L > availableBytes) {
            ErrorLogger.logError(LOG_TAG, "writeFile: Capacity_Shortage_Error");
            return new ServerResult(120, 20002);
        }

        // A directory holding 65,000 or more entries counts as full; a negative count is treated
        // as a wrong path.
        int fileExistsFlag = SCCountFiles.countFiles(dirName);
        if (fileExistsFlag >= 65000) {
            ErrorLogger.logError(LOG_TAG, "writeFile: files.length > LIMIT_NUM_OF_FILE");
            return new ServerResult(120, 20002);
        } else if (fileExistsFlag < 0) {
            ErrorLogger.logVerbose(LOG_TAG, "Error: writeFile; wrong path:" + dirName);
            return new ServerResult(270, 70033);
        }

        // DOWNLOADING is recorded before reading, so an interrupted flag-0 download leaves the row
        // naming "<name>.tmp1.part".
        int result = updateFileStatus(resolver, filename, String.valueOf(id), flag, DownloadState.DOWNLOADING);
        if (result == -2) {
            return new ServerResult(270, 70005);
        } else if (result == -1) {
            return new ServerResult(270, 70033);
        }

        int count = 0;
        Uri list = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");

        String where = DownloadColumns.COL_ID + " = '" + id + "'";

        ContentValues fildValues = new ContentValues();
        // The final name goes to a column chosen by flag; flags 0, 8 and 5 share one column.
        if (flag == 0 || flag == 8 || flag == 5) {
            SyncUtils.putEscapedString(fildValues, DownloadColumns.COL_FILE_NAME, filename);
        } else if (flag == 1) {
            SyncUtils.putEscapedString(fildValues, DownloadColumns.COL_FILE_NAME1, filename);
        } else if (flag == 4) {
            SyncUtils.putEscapedString(fildValues, DownloadColumns.COL_FILE_NAME4, filename);
        } else if (flag == 3) {
            SyncUtils.putEscapedString(fildValues, DownloadColumns.COL_FILE_NAME3, filename);
        } else {
            ErrorLogger.logVerbose(LOG_TAG, "Not_Support_FLAG_Error");
            return new ServerResult(270, 70008);
        }
        try {
            count = resolver.update(list, fildValues, where, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
            return new ServerResult(270, 70037);
        }

        if (count != 1) {
            ErrorLogger.logVerbose(LOG_TAG, "update: count != 1");
            return new ServerResult(270, 70005);
        }

        ServerResult processResult;

        // A stream that cannot be opened closes the file and returns 30013 without writing
        // anything.
        if (!httpClient.openStream()) {
            closeStreamAndFile(null, outfile);
            return new ServerResult(130, 30013);
        }

        int ret = 0;
        byte[] buff = new byte[2048];
        long remain = 0;
        // remain is the size already on disk before this response and only scales progress: with
        // 40,960 on disk, 59,040 expected and 29,520 read, (29,520 + 40,960) × 100 / (59,040 +
        // 40,960) = 70.
        if (appendFilename) {
            remain = tmpfile.length();
        }
        long downLoadSize = 0;
        long beforeTime = (new Date()).getTime();
        long afterTime = 0;
        while (ret != -1) {
            try {
                // readBytes returns -1 at the end. A failure arrives as ResultException carrying
                // the result to return, or 70027 when it carries none.
                if ((ret = httpClient.readBytes(buff, 2048, tmpfilePathName)) == -1) {
                    // For flag 0 the partial file is kept on cancel so it can be resumed; for
                    // other flags closeAndCheckCancel deletes the temp file.
                    if (flag == 0) {
                        processResult = closeAndCheckCancel(null, null, null);
                    } else {
                        processResult = closeAndCheckCancel(tmpfile, null, null);
                    }

                    if (processResult.status != 0) {
                        ErrorLogger.logInfo(LOG_TAG, "checkCancel");
                        closeStreamAndFile(null, outfile);
                        httpClient.closeStreams();
                        return processResult;
                    }

                    break;
                }
            } catch (ResultException ex) {
                ServerResult result2 = ex.getResult();
                closeStreamAndFile(null, outfile);
                httpClient.closeStreams();
                if (result2 == null) {
                    result2 = new ServerResult(270, 70027);
                }
                return result2;
            }

            downLoadSize = downLoadSize + ret;
            // More bytes than announced stop at once with 50013; fewer are caught after the loop.
            if (downLoadSize > contentLength) {
                ErrorLogger.logError(LOG_TAG, "file size does not match!!");
                closeStreamAndFile(null, outfile);
                httpClient.closeStreams();
                return new ServerResult(250, 50013);
            }

            try {
                outfile.write(buff, 0, ret);
            } catch (IOException e) {
                e.printStackTrace();
                closeStreamAndFile(null, outfile);
                httpClient.closeStreams();
                return new ServerResult(220, 20004);
            }

            if (flag == 0) {
                // digest must already exist: handleResponse calls updateChecksum before every
                // flag-0 write.
                digest.update(buff, 0, ret);
            }

            if (flag == 0) {
                processResult = closeAndCheckCancel(null, null, null);
            } else {
                processResult = closeAndCheckCancel(tmpfile, null, null);
            }

            if (processResult.status != 0) {
                ErrorLogger.logInfo(LOG_TAG, "checkCancel");
                closeStreamAndFile(null, outfile);
                httpClient.closeStreams();
                return processResult;
            }

            // Progress is reported in phases 1, 3 and 4 for flags 0, 1 and 4 only, at most every
            // 100 ms.
            if (isActiveState(status) && (flag == 0 || flag == 1 || flag == 4)) {
                // Report progress at most every 100 ms
                afterTime = (new Date()).getTime();
                if ((afterTime - beforeTime) > 100) {
                    if (progressListener != null) {
                        progressListener.onProgress(id, flag, (int) (((downLoadSize + remain) * 100) / (contentLength + remain)));
                    }
                    beforeTime = afterTime;
                }
            }
        }

        // The HTTP streams are closed before the file, and a failed close ends with 30015 while
        // the file is still open.
        if (!httpClient.closeStreams()) {
            return new ServerResult(130, 30015);
        }

        try {
            outfile.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new ServerResult(220, 20005);
        }

        // A body shorter than announced ends with 50013 and leaves the temp file in place.
        if (contentLength != downLoadSize) {
            ErrorLogger.logError(LOG_TAG, "file size does not match!!");
            return new ServerResult(250, 50013);
        }

        if (!tmpfilePathName.equals(outfilePathName)) {
            boolean statusA = SyncUtils.renameFile(tmpfilePathName, outfilePathName);
            if (!statusA) {
                ErrorLogger.logVerbose(LOG_TAG, "Can't rename file from: " + tmpfilePathName + " to: " + outfilePathName);
                return new ServerResult(270, 70011);
            }
        }

        // For flag 0, DOWNLOADED moves the recorded name from ".tmp1.part" to ".tmp1"; other flags
        // record the same ".tmp" name again.
        result = updateFileStatus(resolver, filename, String.valueOf(id), flag, DownloadState.DOWNLOADED);
        if (result == -2) {
            return new ServerResult(270, 70005);
        } else if (result == -1) {
            return new ServerResult(270, 70033);
        }

        return new ServerResult(0);
    }

    /**
     * Pause check for the sample download. When the monitor passed to the constructor reports
     * paused, both streams are closed and 280/80001 is returned; the caller deletes the file.
     * Unlike closeAndCheckCancel, it does not read SCStatusMonitor.getInstance().
     */
    private ServerResult cancelStreams(final InputStream is, final FileOutputStream fos) {
        if (statusMonitor.isPaused()) {
            try {
                is.close();
            } catch (IOException e) {
                closeStreams(null, fos);
                e.printStackTrace();
                return new ServerResult(130, 30015);
            }

            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return new ServerResult(270, 70002);
            }

            return new ServerResult(280, 80001);
        }
        return new ServerResult(0);
    }
}
