package jp.co.welrirel.bsfw.serversync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.regex.Matcher;

import jp.co.welrirel.bsfw.cmc.provider.ContentsAuthorColumns;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.SubscriptColumns;
import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.serversync.service.SCStatusMonitor;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * コンテンツのダウンロード処理
 */
public class ContentDownloader {

    public static final int DEFAULT_KIND = 1;

    /**
     * 戻り値：OK
     */
    public static final int RESULT_OK = 0;

    private static final int    MAX_BUFFER_SIZE                  = 65000;
    /** .tmp, .tmp1.part, .tmp2.part, .tmp1, .tmp2 などの一時ファイルを削除対象とするフラグ */
    private static final int    FLAG_TEMP_FILES                  = 2;
    /** カバー画像ファイルを削除対象とするフラグ */
    private static final int    FLAG_COVERS                      = 4;
    private static final int    FLAG_ONE                         = 8;
    private static final int	STATE_FIVE	                      = 5;
    private static final int	STATE_SIX	                      = 6;
    private static final int    FLAG_CONTENT                     = 1;

    private static final String CONTENTS_KIND_COLUMN;
    private static final String[] AUTHOR_ARGS;
    private static final String AUTHOR_WHERE_TEMPLATE;
    private static final String AUTHOR_ID_WHERE;
    private static final String AUTHOR_ID_COLUMN;
    private static final String[] CONTENTS_SIZE_COLUMN;
    private static final String CONTENTS_URL_COLUMN;
    private static final String CONTENT_ID_NAME_WHERE;
    private static final String DOWNLOAD_WHERE;
    private static final String[] DOWNLOAD_PHASE_NAMES;
    private static final String[] CONTENT_ID_SELECTION_ARGS;
    /**
     * Combines the bits 8 and 1.
     */
    private static final int FLAG_TMP_CLEANUP = 9;
    
    /** 進捗の通知先 */
    private ProgressListener2 progressListener;

    /** バッファ */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private ServerConfig authManager;

    private ServerConnection httpClient;


	private MessageDigest digest;

	private ContentResolver resolver;

	private SCStatusMonitor statusMonitor;

	private ContentRecord bookBuilder = new ContentRecord();

    /**
     * 文字列が値を持つか判定する
     *
     * @param value 判定する文字列
     * @return null、"null"、空文字以外ならtrue
     */
    private boolean hasValue(String value) {
        // The literal string "null" counts as having no value, just like null and the empty
        // string.
        return value != null && !"null".equals(value) && !"".equals(value);
    }

    /**
     * SQL文字列リテラル内に埋め込む値の引用符をエスケープする
     *
     * @param value 値
     * @return エスケープした値
     */
    private static String escapeSqlLiteral(String value) {
        // Doubles single quotes so the value can sit inside a quoted SQL literal; for example,
        // O'Brien becomes O''Brien. Null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Close errors are swallowed so that cleanup never replaces the result or exception of the
     * caller.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {}
        }
    }

    /**
     * The input is closed before the output, and a failure on one does not prevent closing the
     * other.
     */
    private static void closeStreams(InputStream stream, FileOutputStream outputStream) {
        closeQuietly(stream);
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Same as closeStreams, but for downloads written through a RandomAccessFile.
     */
    private static void closeStreamAndFile(InputStream stream, RandomAccessFile file) {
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
            // Kinds 7, 8 and 9 skip all author, series and subscript maintenance and remove only
            // the contents row.
            if ( kind != 7 && kind != 8 && kind != 9 ){
                // 3.作品IDが不要な著者IDを削除する
                jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries.deleteOrphanRows(cr, uri,
                        "contents,contents_author,author", AUTHOR_ARGS,
                        AUTHOR_WHERE_TEMPLATE.replaceAll("\\?", Matcher.quoteReplacement(escapedId)),
                        "contents_author", AUTHOR_ID_WHERE, "author",
                        AUTHOR_ID_COLUMN);
                // 2.作品ID<->著者IDテーブルから不要な行を削除する
                jp.co.welrirel.bsfw.cmc.dbaccess.ContentProviderAccess.deleteFrom(cr, uri,
                        "contents_author", ContentsAuthorColumns.CONTENTS_ID
                                + "='" + escapedId + "'");
                // Deletes orphaned rows in the contents and series tables. Every "?" in the
                // template becomes the escaped ID, and quoteReplacement keeps any "$" or "\" in
                // that ID literal instead of treating it as a group reference.
                jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries.deleteOrphanRows(cr, uri,
                        "contents", CONTENTS_SIZE_COLUMN,
                        CONTENTS_URL_COLUMN.replaceAll("\\?", Matcher.quoteReplacement(escapedId)),
                        "contents", CONTENT_ID_NAME_WHERE, "series",
                        DOWNLOAD_WHERE);
                String seriesContentId = null;
                // Queried before the contents row is deleted, so the deleted ID can still be
                // excluded from the sibling search.
                Cursor[] cursors = jp.co.welrirel.bsfw.cmc.dbaccess.ContentProviderAccess.queryPrimary(cr,
                        "subscript", DOWNLOAD_PHASE_NAMES, SubscriptColumns.CONTENTS_ID
                                + "='" + escapedId + "'", null);
                String seriesSeriesId = null;
                // Walks every row of every cursor but keeps only the first column of the last row
                // seen. If several subscript rows match, the final one decides which series is
                // updated.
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
                if (seriesSeriesId != null) {
                    StringBuffer where = new StringBuffer();
                    where.append(ContentsColumns.SERIES_ID).append("='").append(escapeSqlLiteral(seriesSeriesId)).append("' AND ")
                    .append(ContentsColumns.CONTENTS_ID).append(" != '").append(escapedId).append("'");
                    // Sorting by sort key descending and taking the first row means the subscript
                    // entry is repointed to the sibling with the highest sort key.
                    String sortOrder = "ORDER BY " + ContentsColumns.SORT_KEY + " DESC";
                    cursors = jp.co.welrirel.bsfw.cmc.dbaccess.ContentProviderAccess.queryPrimary(cr, "contents", CONTENT_ID_SELECTION_ARGS,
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
                    // If no other content remains in the series, the subscript's contents ID is
                    // cleared rather than left pointing at the deleted row.
                    if (seriesContentId != null){
                        val.put(SubscriptColumns.CONTENTS_ID, "'"+seriesContentId+"'");
                    }else{
                        val.putNull(SubscriptColumns.CONTENTS_ID);
                    }
                    jp.co.welrirel.bsfw.cmc.dbaccess.ContentProviderAccess.updateUri(cr, jp.co.welrirel.bsfw.cmc.provider.SCProviderUtils.APP_URI, "subscript", val,
                        SubscriptColumns.PARENT_ID + "='" +  escapeSqlLiteral(seriesSeriesId) + "'");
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
        // Never throws. A missing file or a failed delete is only logged.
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
        // type is a bit mask, so several groups can be deleted in one call. For example, 6 removes
        // the temporary files and the cover but leaves the content and ticket.
        if ((type & FLAG_TEMP_FILES) > 0) {
            ErrorLogger.logDebug("SCDownload_impl", "delete temporary contents: *.tmp1.part:" + needCleanupTmp1Part + " *.tmp1:" + needCleanupTmp1 + " *.tmp2:" + needCleanupTmp2);
            String contentName = queryDownloadField(cr, insertId,
                    DownloadColumns.DOWNLOAD_FILE_NAME);
            // When the download row has no file name, no temporary paths can be built and nothing
            // in this group is deleted.
            if ( contentName != null ) {
                String basePath= jp.co.welrirel.bsfw.serversync.UrlNormalizer.buildExternalPath("/SND/0001/contents/", contentName);
                String tmp1PartPath = basePath + ".tmp1.part";
                String tmp2PartPath = basePath + ".tmp2.part";
                String tmpPath = basePath + ".tmp";
                String backupPath = basePath + ".beforeBindTmp";
                String tmp1Path = basePath + ".tmp1";
                String tmp2Path = basePath + ".tmp2";


                    //ファイル削除

                    File tmp1PartFile = new File(tmp1PartPath);
                    // Only .tmp1.part, .tmp1 and .tmp2 depend on the caller's flags. The
                    // .tmp2.part, .tmp and .beforeBindTmp files are always removed whenever the
                    // temporary-file bit is set.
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
                String tmpPath = queryDownloadField(cr, insertId, DownloadColumns.COVER_FILE_NAME);
                // The path is built before the null check, but it is only used when a cover name
                // exists.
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
            
            // Bit 1 removes both the content file and its ticket; each is looked up separately in
            // the download row.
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
                        ErrorLogger.logWarn("SCDownload_impl", "ticket exists:" + path);
                    }
                }
            }
            
    }

    /**
     * @param obj
     *            ダウンロード要求
     * @param path
     *            チェックサムを確認するファイルのパス
     * @return チェックサム 成功：0、キャンセル：1、失敗：-1、
     */
    private int verifyChecksum(DownloadRequest obj, String path) {
        long size = 0;
        long totallen = 0;
        int len = 0;
        byte[] byteChecksum = null;

        File file = new File(path);
        if (!file.exists()) {
            ErrorLogger.logInfo("SCDownload_impl", "false == file.exists()");
            return -1;
        }

        size = file.length();

        MessageDigest digest;
        try {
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

        // Start of the 100 ms progress interval. It is reset each time progress is sent.
        long startTime = new Date().getTime();
        byte[] buff = new byte[2048];
        long currentTime;
        try {
            // Reads until read() returns -1. Cancellation is checked after every 2048-byte block,
            // so a cancel stops hashing within one block.
            while (-1 != len) {
                len = dis.read(buff);
                totallen += len;
                
                // A nonzero status means a cancel was requested. The stream is closed and 1 is
                // returned, which is distinct from the -1 failure code.
                ProgressState state = closeAndCheckCancel(null, null, null);
                if (state.status != 0) {
                    ErrorLogger.logInfo("SCDownload_impl", "detect cancel");
                    dis.close();
                    return 1;
                }

                // 100ミリ秒ごとに進捗を通知する
                if (isActiveState(obj.serviceId)) {
                    currentTime = new Date().getTime();
                    if ((currentTime - startTime) > 100) {
                        if (progressListener != null) {
                            progressListener.onProgress(obj.requestId, 0,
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

        ErrorLogger.logInfo("SCDownload_impl", "MD5 checksum(input) = " + obj.checksum);
        String ret = jp.co.welrirel.bsfw.serversync.UrlNormalizer.toHexString(byteChecksum);
        ErrorLogger.logInfo("SCDownload_impl","MD5 result = " + ret);
        // The expected checksum is compared as a hex string, so it must use the same format that
        // toHexString produces. A mismatch is treated like any other failure and returns -1.
        return obj.checksum.equals(ret) ? 0 : -1;
    }



    /**
     * 書誌情報を解析してDBへ書き込む
     * 
     * @param actID
     *            サービスID
     * @return エラーコード
     */
    private ProgressState importContent(int actID,DownloadRequest obj) {
        // Book info is parsed before anything is written, so a parse failure leaves the database
        // untouched. The first nonzero status is returned as is.
        ProgressState state;
        state = parseBookInfo(obj.bookInfo);
        if (state.status != 0) {
            ErrorLogger.logInfo("SCDownload_impl", "Fail: doParseBookinfo");
            return state;
        }
        state = executeTransaction(actID,obj);
        if (state.status != 0) {
            ErrorLogger.logInfo("SCDownload_impl", "Fail: writeDB");
            return state;
        }
        return state;
    }
}
