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

/**
 * Downloads content over HTTP into external storage and keeps the download table's final and
 * temporary file names in step with the files on disk.
 */
public class ContentDownloader {

    public static final int CODE_BOOK = 3;

    public static final int CODE_MAGAZINE = 4;

    public static final int CODE_DATA = 5;

    public static final int CODE_UPDATE = 6;

    public static final int CODE_PREVIEW = 7;

    public static final int CODE_DETAIL = 8;

    public static final int CODE_EXTRA = 9;

    private static final String TAG_TABLES = "contents,contentstag,tag";

    private static final String AUTHOR_TABLES = "contents,contents_author,author";

    private static final String CONTENTS_TABLE_NAME = "contents";

    private static final String LOG_TAG = "SCDownload_impl";

    private static final String SEPARATOR = ",";

    private static final int FILE_COLUMN_COUNT = 8;

    private static final int WRITE_BUFFER_SIZE = 65000;

    private static final int KIND_ACTION1_CATEGORY1 = 1;

    private static final int KIND_ACTION1_CATEGORY2 = 2;

    private static final int KIND_ACTION1_CATEGORY3 = 3;

    private static final int KIND_ACTION3_CATEGORY1 = 4;

    private static final int KIND_ACTION3_CATEGORY2 = 5;

    private static final int KIND_ACTION3_CATEGORY3 = 6;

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

    private static final String AUTHOR_WHERE_TEMPLATE =
        "mst_contents." + ContentsColumns.COLUMN_CONTENTS_ID +
        "=tbl_contents_author." + ContentsAuthorTable.COLUMN_CONTENTS_ID +
        " AND mst_contents." + ContentsColumns.COLUMN_CONTENTS_ID +
        "= '?' AND tbl_contents_author." + ContentsAuthorTable.COLUMN_AUTHOR_ID +
        "=mst_author." + AuthorTable.AUTHOR_ID_COLUMN;

    private static final String AUTHOR_ID_WHERE =
        ContentsAuthorTable.COLUMN_AUTHOR_ID + "='?'";

    private static final String AUTHOR_WHERE =
        AuthorTable.AUTHOR_ID_COLUMN + "='?'";

    private static final String[] CONTENT_NAME_PROJECTION = new String[] {
        ContentsColumns.COLUMN_CONTENT_NAME,
    };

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

    private ProgressListener2 progressListener;
    private MessageDigest digest;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private ContentRecord bookBuilder = new ContentRecord();
    private ServerConfig serverConfig;
    private Context context;
    private HttpClient httpClient;
    private LoginHandler serverLogin;
    private ContentResolver resolver;
    private SCStatusMonitor statusMonitor;

    public ContentDownloader(Context context,
            SCStatusMonitor statusMonitor) {
        this.serverConfig = new ServerConfig(context);
        this.context = context;
        this.httpClient = new HttpClient(context);
        this.serverLogin = new LoginHandler(context);
        this.resolver = context.getContentResolver();
        this.statusMonitor = statusMonitor;
    }

    /**
     * Any type containing "text/plain" is reduced to the bare type. For example, "text/plain;
     * charset=UTF-8" becomes "text/plain". Other types pass through unchanged.
     */
    private String formatContentType(String contentType) {
        if (contentType.contains("text/plain")) {
            ErrorLogger.logInfo(LOG_TAG, "formatContentType : contentType = " + contentType);
            return "text/plain";
        }
        return contentType;
    }

    /**
     * -1 for an empty path or a missing file, which keeps "absent" distinct from an existing
     * zero-length file.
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
     * Reads one column of the download row with this id. Returns null on a null field, a query
     * failure, no cursor, a row count other than one, or a failed move. The id is an int, so the
     * where clause holds only digits.
     */
    private String getDownloadField(int downloadId, String field) {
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
     * Static form of getDownloadField for callers that have a resolver but no instance. It follows
     * the same null rules.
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
     * dir is placed directly between the storage root and the filename, so it needs leading and
     * trailing slashes, as "/SND/0001/contents/" has. A null dir or filename gives null.
     */
    private String buildExternalStoragePath(String dir, String filename) {
        if (dir != null && filename != null) {
            return ExternalStorage.getExternalStorageDirectory().getPath() + dir + filename;
        }
        return null;
    }

    /**
     * Returns null for a negative flag, a null content type, a MIME type with no known extension,
     * or an unsupported flag. The extension lookup runs first, so flags 2 and 5, which do not use
     * it, still need a known type.
     */
    private String getFilename(int flag, String contentType, String contentsId) {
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
                    // These flags name the file after the contents id, for example id "A1" with
                    // extension ".x" gives "A1.x". A null id yields null.
                    if (contentsId != null) {
                        filename = contentsId + extension;
                        break;
                    }
                    ErrorLogger.logError(LOG_TAG, "getFilename: contentsid == null");
                    return null;
                case 2:
                    // A fixed name with no extension appended.
                    filename = "OTAMESHI";
                    break;
                case 3:
                    filename = "font" + extension;
                    break;
                case 5:
                    filename = ServerConfig.getDataFileName();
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
                    return 7;
                }
                if (category == 2) {
                    return 8;
                }
                if (category == 3) {
                    return 9;
                }
            } else {
                int category = request.category;
                if (category == 1) {
                    return 4;
                }
                if (category == 2) {
                    return 5;
                }
                if (category == 3) {
                    return 6;
                }
            }
        } else {
            int category = request.category;
            if (category == 1) {
                return 1;
            }
            if (category == 2) {
                return 2;
            }
            if (category == 3) {
                return 3;
            }
        }
        // Reached when the action is supported but the category is outside 1-3.
        ErrorLogger.logWarning(LOG_TAG,
                "Error: Not Support KIND: ACTION = " + request.action + " CATEGORY = " + request.category);
        return -1;
    }

    /**
     * Only a temporary name ending in ".tmp1.part" counts. Returns -1 when the name is absent, has
     * another suffix, or its file does not exist.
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
     * dir follows "/sdcard/" directly, so it should not start with a slash but should end with
     * one.
     */
    private String buildSdcardPath(String dir, String filename) {
        if (dir != null && filename != null) {
            return "/sdcard/" + dir + filename;
        }
        return null;
    }

    /**
     * Returns -1 when the state is null, not "mounted", or the directory is null. Callers must
     * treat -1 as "unknown", not as zero bytes.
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
        // The cast to long must come before the multiply. For example, 1,000,000 blocks of 4096
        // bytes is 4,096,000,000, which overflows int.
        return (long) fs.getAvailableBlocks() * fs.getBlockSize();
    }

    public static long getInternalAvailableBytes() {
        // A leftover temporary data file is removed before measuring the free space.
        String tempPath = ServerConfig.getDataDirectory() + ServerConfig.getDataFileName() + ".tmp";
        File file = new File(tempPath);
        if (file.exists()) {
            deleteFile(file);
        }
        StatFs fs = new StatFs(ServerConfig.getDataRootPath());
        // The same long multiplication as above keeps large partitions from overflowing.
        return (long) fs.getAvailableBlocks() * fs.getBlockSize();
    }

    /**
     * Both null and "" become null, so callers need only one check.
     */
    private String emptyToNull(String value) {
        if (value != null && !"".equals(value)) {
            return value;
        }
        return null;
    }

    /**
     * Turns the HTTP status into a result. A 200 or 206 response writes the body to a file. A 401
     * allows one re-login and retry. 416 and 412 map to their own fixed results, and anything else
     * passes the incoming result through.
     */
    private ServerResult handleResponse(int downloadKind, String contentType, int mode, String contentId,
            long startPos, String url, DownloadRequest request, ServerResult result, int times, boolean resume) {
        ServerResult writeResult;
        // A 200 response carries the whole file, so the checksum restarts (-1) and the file is
        // written without appending. A 206 response below resumes at startPos and appends.
        if (httpClient.getResponseCode() == 200 && result.error == 0) {
            ServerResult checksumResult = updateChecksum(request, -1L);
            if (checksumResult.error != 0) {
                return checksumResult;
            }
            writeResult = writeFileInternal(downloadKind, contentType, "/SND/0001/contents/", 0, mode, false);
        } else {
            if (httpClient.getResponseCode() != 206 || result.error != 0) {
                // The retry only happens when times is 0. The recursive call passes times + 1, so
                // a second 401 falls through to the plain error path instead of looping.
                if (httpClient.getResponseCode() == 401 && times == 0) {
                    ErrorLogger.logInfo(LOG_TAG, "response 401");
                    Logger.appendToLogFile(LOG_TAG + ".java:read:server error");
                    // Login is attempted only for URLs the server config accepts. Any other URL
                    // returns the original result unchanged.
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
                if (httpClient.getResponseCode() == 416) {
                    ErrorLogger.logError(LOG_TAG, "ResponseCode:" + httpClient.getResponseCode());
                    return new ServerResult(250, 50021);
                }
                if (httpClient.getResponseCode() == 412) {
                    ErrorLogger.logError(LOG_TAG, "Service_Exceeded_Donwload_Limit");
                    return new ServerResult(260, 60001);
                }
                ErrorLogger.logError(LOG_TAG, "server response Code= " + httpClient.getResponseCode());
                return result;
            }
            // Partial content continues the checksum from startPos so that it covers the bytes
            // already on disk.
            ServerResult checksumResult = updateChecksum(request, startPos);
            if (checksumResult.error != 0) {
                return checksumResult;
            }
            writeResult = writeFileInternal(downloadKind, contentType, "/SND/0001/contents/", 0, mode, true);
        }
        return writeResult;
    }

    private ServerResult readResponseBody() {
        String contentType = httpClient.getContentType();
        // The body is read only when the content type passes the check for CODE_EXTRA. Otherwise
        // nothing is consumed from the stream.
        if (!isAllowedContentType(CODE_EXTRA, contentType)) {
            ErrorLogger.logError(LOG_TAG, "ContentType = " + contentType);
            return new ServerResult(250, 50002);
        }
        InputStream in;
        try {
            in = httpClient.getInputStream();
            if (in == null) {
                return new ServerResult(130, 30013);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new ServerResult(130, 30013);
        }
        byte[] dataByte = new byte[2048];
        // A fresh buffer per call, so the body of an earlier response is never mixed into this
        // one.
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
        // -1 means storage is unmounted or unavailable, which is reported separately from a
        // shortage.
        long available = getStorageAvailableBytes();
        if (available == -1L) {
            return new ServerResult(120, 20001);
        }
        // The body must fit with a margin of 100000 bytes. For example, a 50000-byte body needs
        // more than 150000 bytes free.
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
        // Exactly one row must match the id. Zero rows or duplicate rows both give the same
        // result.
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
                // Both lists are filled in the same order (contents, cover, sub, extra), and the
                // renames pair entries by position.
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
                // Renaming stops at the first failure. Files renamed before it keep their new
                // names.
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
     * Moves the download's files to their temporary names.
     */
    private ServerResult renameToTempFiles(int downloadId) {
        return renameDownloadFiles(downloadId, false);
    }

    /**
     * Moves the download's files back to their final names.
     */
    private ServerResult restoreFromTempFiles(int downloadId) {
        return renameDownloadFiles(downloadId, true);
    }
}
