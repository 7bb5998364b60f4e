package jp.co.welrirel.bsfw.serversync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.InformationTable;
import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.serversync.service.SCStatusMonitor;
import jp.co.welrirel.bsfw.serversync.xmlparser.dom.DeliveryListCache;
import jp.co.welrirel.bsfw.serversync.xmlparser.dom.RecommendParser;
import jp.co.welrirel.bsfw.serversync.xmlparser.dom.ScorePriorityException;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class ContentDownloader {

    public static final int DEFAULT_MODE = 0x2;

    private static final int STATE_SIX = 0x6;

    private static final String CONTENTS_DIR = "contents";
    private static final String CONTENTS_ID_COLUMN;
    private static final String AUTHOR_ID_COLUMN;

    /**
     * ダウンロード/追記処理 状態
     */
    public enum DownloadState {
        DOWNLOADING, DOWNLOADED, APPENDING, APPENDED
    };

    private ProgressListener2 progressListener;

    // 進捗管理
    private SCStatusMonitor statusMonitor;

    private LoginHandler fileStore;
    private ServerConfig authManager;

    private SyncHttpClient httpClient;

    private Context context;

    private ContentResolver resolver;

    private MessageDigest digest;

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private ContentRecord bookBuilder = new ContentRecord();

    /**
     * チェックサムを更新する。
     */
    private ServerResult updateChecksum(DownloadRequest request, long downloaded) {
        int bufferSize = 2048;
        byte[] buffer = new byte[bufferSize];

        try {
            // A new MD5 instance is made on each call, so hashing always starts fresh and never
            // carries state from an earlier content.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            ErrorLogger.logDebug("SCDownload_impl", "Error: NoSuchAlgorithmException: " + e.getMessage());
            return new ServerResult(270, 70009);
        }

        // A negative count of downloaded bytes means there is nothing local to hash. The digest is
        // still reset before this returns success.
        if (downloaded < 0) {
            return new ServerResult(0);
        }

        String storePath = SyncUtils.buildExternalPath(
                "/SND/0001/" + CONTENTS_DIR + "/",
                getDownloadField(request.contentIndex, DownloadColumns.COLUMN_PATH));

        File file = new File(storePath);
        if (!file.exists()) {
            ErrorLogger.logDebug("SCDownload_impl", storePath + " is not found.");
            return new ServerResult(220, 20008);
        }
        int numread;

        FileInputStream fis = null;
        // The body length is read before the local file is hashed, so a bad Content-Length or
        // Content-Range fails the call before any disk work is done.
        long contentLength = httpClient.getBodyLength(true);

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

        // Adding the bytes already on disk gives the size of the finished file, so the percentage
        // covers the whole content, not just this request. Example: 3000 bytes local plus 7000 in
        // the body gives a total of 10000.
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
                // Cancellation is checked before each 2048-byte block is hashed. On cancel the
                // HTTP connection is dropped and the partly built digest is thrown away.
                ServerResult result = closeAndCheckCancel(null, null, null);
                if (result.status != 0) {
                    ErrorLogger.logInfo("SCDownload_impl", "detect cancel");
                    httpClient.disconnect();
                    return new ServerResult(280, 80001);
                }
                digest.update(buffer, 0, numread);

                current1 += numread;

                if (isActiveState(request.phase)) {

                    long currentTime = new Date().getTime();
                    // Progress is reported at most once per 100 ms, so a fast local read does not
                    // flood the listener.
                    if ((currentTime - startTime) > 100) {

                        if (progressListener != null) {
                            // Multiplying before dividing keeps integer precision. Example: 2500
                            // of 10000 bytes gives 25. When totalSize is zero the loop never
                            // reaches here, because an empty file and an empty body end the read
                            // at once.
                            int currentPercent = (int) ((current1 * 100) / totalSize);
                            progressListener.onProgress(request.contentIndex, 0, currentPercent);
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

        // When the delivery list gives no score, orderNo is left as it is and success is returned.
        if (score == null) {
            // score指定してないから代入しない。
            ErrorLogger.logInfo("SCDownload_impl", "can't get priority... content_id=" + contentId + " bookinfo.content_id="
                    + bookInfo.series);
            return new ServerResult(0);
        }
        if (score > 999) {
            score = 999;
        }
        if (score < 0) {
            score = 0;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The score is clamped to 0..999 and stored as a year from 9000 to 9999, January 1 00:00
        // GMT. Ordering by this date then follows the score. Example: score 42 gives 9042-01-01.
        calendar.set(Calendar.YEAR, score + 9000);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DATE, 1);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        String beforeDate = bookInfo.orderNo;
        bookInfo.orderNo = ServerConfig.DISPLAY_DATE_FORMAT.format(new Date(calendar.getTimeInMillis()));
        ErrorLogger.logInfo("SCDownload_impl", "tweaked date=" + bookInfo.orderNo + " before=" + beforeDate);

        return new ServerResult(0);
    }

    //---------------------------------------------------------------------

    private int updateFileStatus(String fileName, String targetKey, int phase, DownloadState downloadState) {
        final Uri downloadUri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");

        ContentValues values = new ContentValues();
        // The key is put into the where clause without escaping, so a quote in targetKey changes
        // the SQL.
        String where = DownloadColumns.COLUMN_KEY + " = " + "'" + targetKey + "'";
        String newFile;

        // Phase 0 records a path that shows the download stage: .tmp1 or .tmp2, with .part while
        // it is in progress. The other supported phases write a plain .tmp path, each to its own
        // column.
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
            SyncUtils.putEscapedString(values, DownloadColumns.COLUMN_PATH, newFile);
            break;

        case 8:
        case 5:
            newFile = fileName + ".tmp";
            SyncUtils.putEscapedString(values, DownloadColumns.COLUMN_PATH, newFile);
            break;

        case 1:
            newFile = fileName + ".tmp";
            SyncUtils.putEscapedString(values, DownloadColumns.COLUMN_TMP_PATH, newFile);
            break;

        case 4:
            newFile = fileName + ".tmp";
            SyncUtils.putEscapedString(values, DownloadColumns.COLUMN_ALT_PATH, newFile);
            break;

        case 3:
            newFile = fileName + ".tmp";
            SyncUtils.putEscapedString(values, DownloadColumns.COLUMN_PART_PATH, newFile);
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

        // An update that matches zero rows or several rows is reported as -2, apart from -1 for an
        // unsupported phase or a provider error.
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

        // The result depends on File.renameTo, which returns false instead of throwing when the
        // move fails.
        return file1.renameTo(file2);
    }

    //---------------------------------------------------------------------

    private ServerResult executeTransaction(int kind, DownloadRequest request) {
        bookBuilder.setKindAndRecord(kind, request);

        ServerResult result;

        // Only phase 6 rewrites the order date from the delivery-list score before the record is
        // stored.
        if (request.phase == STATE_SIX) {
            result = applyPriorityDate(request.contentId, bookBuilder);
            if (result.status != 0) {
                ErrorLogger.logDebug("SCDownload_impl", "fail to tweak code=" + result.progress);
                return result;
            }
        }

        // Files are stashed and cleaned up before the DB transaction opens, so a failed validate()
        // returns with the files already moved.
        result = stashContentFiles(request.contentIndex);
        if (result.status != 0) {
            ErrorLogger.logError("SCDownload_impl", "Error: renameAllFile");

            return result;
        }
        deleteContentFiles(context.getContentResolver(), request.contentIndex, 7, true, true,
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
        // The transaction is opened by inserting into the provider's transaction URI. Rollback and
        // commit use the same empty ContentValues.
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

            // After updateDb fails and the rollback is issued, the stashed files are restored. A
            // failed restore is only logged, and the updateDb error is still returned.
            final ServerResult status = renameAllFileForError(request.contentIndex);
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
                // A rollback error takes precedence over the update-check error. A null rollback
                // result falls through to the update-check error.
                ServerResult rollbackResult = rollbackDb(request);

                if (rollbackResult != null && rollbackResult.status != 0)
                    return rollbackResult;

                return result;
            }
        }

        ErrorLogger.logInfo("SCDownload_impl", "Start Commit");
        try {
            // A commit is reached only after updateDb and any update check have succeeded.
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

        // These formatters are shared statics. Setting the time zone changes them for every user,
        // and concurrent calls can interfere because DateFormat is not thread-safe.
        DateFormat dtf = ServerConfig.SERVER_DATE_FORMAT;
        dtf.setTimeZone(ServerConfig.DATE_TIME_ZONE);

        DateFormat dtfOut = ServerConfig.DISPLAY_DATE_FORMAT;
        dtfOut.setTimeZone(ServerConfig.DATE_TIME_ZONE);

        String outDate = null;
        // An empty or null input, or one that fails to parse, returns null rather than throwing.
        if (inDate == null || "".equals(inDate)) {
            ErrorLogger.logError("SCDownload_impl", "changeTimeDisplay: Date info is null.");
            return outDate;
        }
        ParsePosition pp = new ParsePosition(0);

        dtf.setTimeZone(ServerConfig.DATE_TIME_ZONE);
        // The parse uses a ParsePosition and does not throw, so a bad format is seen as a null
        // Date. Trailing text after a valid prefix is accepted.
        Date dateIn = dtf.parse(inDate, pp);

        if (dateIn == null) {
            ErrorLogger.logInfo("SCDownload_impl", "changeTimeDisplay: Date format is wrong. inDate = " + inDate);
            return outDate;
        }

        dtfOut.setTimeZone(ServerConfig.DATE_TIME_ZONE);
        outDate = dtfOut.format(dateIn);

        return outDate;
    }

    //---------------------------------------------------------------------

    /**
     * お知らせ情報を管理データベースへ登録または更新する。
     */
    private ServerResult writeDbForMstInfo(DownloadRequest request, String receivedDate) {
        long freeSize = getAvailableStorageSize();
        if (freeSize == -1) {
            return new ServerResult(120, 20001);
        }
        // At least 100000 units of free storage are required before the information DB is touched.
        // A value of -1 means the size could not be read.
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
        String detailPath = resolveContentPath("SND/0001/contents/",
                getDownloadField(request.contentIndex, DownloadColumns.COLUMN_FILE_NAME));
        String informationDate = request.informationDate;

        // The version must be positive. The body is the only field allowed to be null.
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

        ContentValues values = new ContentValues();
        SyncUtils.putString(values, idColumn, informationId);
        SyncUtils.putInt(values, InformationTable.COLUMN_VERSION, informationVersion);
        SyncUtils.putString(values, InformationTable.COLUMN_TITLE, informationTitle);
        SyncUtils.putString(values, InformationTable.COLUMN_BODY, informationBody);
        SyncUtils.putString(values, InformationTable.COLUMN_DETAIL_PATH, detailPath);
        SyncUtils.putString(values, InformationTable.COLUMN_DATE, informationDate);
        SyncUtils.putString(values, InformationTable.COLUMN_RECEIVED_DATE, receivedDate);

        // Exactly one row is updated and zero rows is inserted. Two or more rows with the same id
        // is treated as an inconsistent DB and gets 20009.
        int count = cur.getCount();
        cur.close();

        if (count == 1) {
            // The id is escaped again here the same way the query escaped it, so the update
            // targets the row that was counted.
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

    private boolean isActiveState(int phase) {
        switch (phase) {
        case 1:
        case 3:
        case 4:
            return true;
        }

        return false;
    }

    //---------------------------------------------------------------------
}
