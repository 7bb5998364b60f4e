package jp.co.welrirel.bsfw.serversync.service;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.RemoteException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.serversync.CloudShelfDownloader;
import jp.co.welrirel.bsfw.serversync.DownloadRequest;
import jp.co.welrirel.bsfw.serversync.ISCCloudShelfService;
import jp.co.welrirel.bsfw.serversync.ProgressListener;
import jp.co.welrirel.bsfw.serversync.ServerConfig;
import jp.co.welrirel.bsfw.serversync.ServerResult;
import jp.co.welrirel.bsfw.serversync.UrlNormalizer;
import jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.utils.DownloadContentInfo;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.exapps.cloudshelf.BookmarkDownloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CloudShelfSyncService extends ISCCloudShelfService.Stub implements ProgressListener {

    private static final String SEPARATOR = ",";

    private static final int BOOKMARK_SYNC_TYPE = 6;
    private static final int EXPIRED_SYNC_TYPE = 2;

    private static int MAX_SYNC_RETRIES = 5;
    private static int RETRY_LIMIT_4 = MAX_SYNC_RETRIES;
    static final String EPOCH_TIMESTAMP = "19700101000000";
    private static final int PAUSE_REASON_THREE = 3;
    public static final int ACTION_DL_INFO = 4;

    public static final int STATE_ERROR = 3;
    static final int NO_RESULT = -1;

    private static final int MODE_SUBSCRIPTION_LIST = 5;

    private static final int MAX_COVER_PATH_INDEX = 7;

    static final int RESULT_OK = 1;

    private SCService service;
    private Context context;

    private boolean cancelledByUser;
    private ContentResolver contentResolver;
    ContentProviderClient contentsClient;
    /**
     * コンテンツ情報の書き込みに使用.
     */
    public ContentValues contentValues = new ContentValues();

    private int contentTotal = 0;
    private ArrayList<ContentsInfoHolder> entries = new ArrayList<ContentsInfoHolder>();

    private static int DELAY_SECONDS = 40;

    /**
     * 本の詳細.
     */
    private class BookDetail {
        /** 書棚ID */
        public String cloudShelfId;
        /** 書棚名 */
        public String cloudShelfName;
        /** シリーズ名 */
        public String series;
        public String permissionNo;
        /** 有効期限 */
        public String expireDate;
        /** 価格 */
        public String price;
        /** 本の説明 */
        public String description;
        public String fileName;
        /** 本ID */
        public String contentId;
        /** MIMEタイプ */
        public String mimeType;
        public String notAfter;
        /** ファイル容量 */
        public String fileSize;
        public String volumeLabel;
        /** 本に関する詳細ページのURL */
        public String detailUrl;
        public String bookKey;
        public String bookId;
        /** 本名 */
        public String title;
        /** 著者 */
        public String author;
        public String subtitle;
        public String sourceType;
        public String formatId;
        /** ジャンルID */
        public String categoryId;
        public String format;
        public String releaseDate;
        public String publisherId;
        public int displayOrder;
        public String publisherName;
        public String publisherKana;
        /** 著者データID */
        public String authorId;
        /** 著者名 */
        public String authorName;
        /** 著者名(カナ) */
        public String authorNameKana;
        public String isbn;
        public String copyright;
        public String coverImage;
        public String shortDesc;
        public String fileName2;
        public String fileSize2;
        public String fileHash;
        public String language;
        public List<HashMap<String, String>> authorList = new ArrayList<HashMap<String, String>>();
        public List<HashMap<String, String>> genreList = new ArrayList<HashMap<String, String>>();
        public int itemCount = 0;
    }

    /**
     * ユーザデータを1コンテンツずつ解析してシンクを行います.
     * @param in サーバから取得したJSON
     * @return result 処理結果(正常終了時は0,エラー時はエラーコード) */
    private int parseUserData(final InputStream in) {
        ErrorLogger.logInfo("SCCloudShelfService", "call parseUserDataPartial");

        // Every failure to read or split the input stream returns 31014, while any JSON that
        // cannot be parsed returns 51004. A user cancel returns 6 and success returns 0.
        if (in == null) {
            return 31014;
        }

        BufferedReader br;
        try {
            br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return 31014;
        }
        StringWriter writer = new StringWriter();
        BufferedWriter bw = new BufferedWriter(writer);

        ErrorLogger.logInfo("SCCloudShelfService", "start search 1st content_id");
        // 最初のcontent_idを探す
        while (true) {
            String line;
            try {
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
            if (line == null) {
                return 31014;
            }
            if (line.contains("content_id")) {
                try {
                    // The "{" is added because the opening brace of the object sits on an earlier
                    // line that has been dropped.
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
                // All bookmark writes from here on run inside the provider transaction. Every
                // return path after this point ends it: a rollback on cancel, JSON error or I/O
                // error, and a commit on success.
                startTransaction();
                int targetCount = 0;
                boolean isUpdated = false;
                while (true) {
                    if (cancelledByUser) {
                        endTransaction(false);
                        ErrorLogger.logError("SCCloudShelfService",
                                "\u30e6\u30fc\u30b6\u6307\u793a\u306b\u3088\u308bfor2\u6587\u3092\u629c\u3051\u308b in parseUserData");
                        return 6;
                    }
                    try {
                        line = br.readLine();
                        // A null line means end of stream. The text collected so far must still be
                        // parsed as the last content before the loop exits.
                        if (line == null || line.contains("content_id")) {
                            // 直前のcontent_idからここまでが1コンテンツ分のJSON
                            String jsonStr = writer.toString();
                            ErrorLogger.logError("SCCloudShelfService",
                                    "JSON [ " + String.valueOf(targetCount) + "] : =" + jsonStr);
                            try {
                                Object jsonBook = new JSONTokener(jsonStr).nextValue();
                                // The tokener can yield an array or a plain value. Only a JSON
                                // object is accepted, and anything else aborts with 51004.
                                if (!jsonBook.getClass().isAssignableFrom(JSONObject.class)) {
                                    return 51004;
                                }
                                JSONObject dataJson = (JSONObject) jsonBook;
                                BookmarkDownloader bkdl = new BookmarkDownloader(context);
                                if (dataJson.has("content_id")) {
                                    if (targetCount % 500 == 0) {
                                        ErrorLogger.logDebug("SCCloudShelfService", "parse userDataSync: " +
                                                targetCount);
                                    }
                                    // The flag becomes true once any content syncs with result 0,
                                    // and it never resets. The current flag value is passed to
                                    // each later call.
                                    isUpdated |= bkdl.syncFromJson(dataJson.getJSONObject("userData"),
                                            isUpdated) == 0;
                                }
                                // The break comes after the last chunk is processed, so the final
                                // content is not lost.
                                if (line == null) {
                                    break;
                                }
                            } catch (JSONException e) {
                                endTransaction(false);
                                return 51004;
                            }
                            // writerをクリア
                            writer.getBuffer().setLength(0);
                            targetCount++;
                            bw.write("{");
                        }
                        bw.write(line);
                        bw.flush();
                        // The open transaction is committed and reopened whenever the parsed count
                        // is a multiple of 2000. For example, after the 2000th and 4000th
                        // contents. This keeps each single transaction from growing without limit.
                        if (targetCount % 2000 == 0) {
                            // 途中でコミットする
                            endTransaction(true);
                            startTransaction();
                        }
                    } catch (IOException e) {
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
                        endTransaction(false);
                        return 31014;
                    }
                }
                try {
                    bw.close();
                } catch (IOException e) {}
                try {
                    writer.close();
                } catch (IOException e) {}
                try {
                    br.close();
                } catch (IOException e) {}
                // The remaining writes are committed only after all readers are closed. The finish
                // progress is then reported with code 9.
                endTransaction(true);
                reportProgress(buildProgressMessage(
                        9, 0, 0, 0));
                return 0;
            }
        }
        return 31014;
    }

    /**
     * データベースのトランザクションを開始します.
     */
    private void startTransaction() {
        Uri uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "transaction");
        ErrorLogger.logInfo("SCCloudShelfService", "Start Transaction");
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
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
        request.setState(ACTION_DL_INFO);
        deleteThumbnail(request.category, request.contentNo, request.sourceType, null);
        handleError2(request, error);
    }

    /**
     * 全ユーザデータのシンクを行います.
     * @param in サーバから取得したJSON
     * @return result 処理結果(正常終了時は0,エラー時はエラーコード) */
    private int parseUserDataAll(final InputStream in) {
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
        StringWriter writer = new StringWriter();
        BufferedWriter bw = new BufferedWriter(writer);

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
        final String jsonStr = writer.toString();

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
            if (!jsonBook.getClass().isAssignableFrom(JSONObject.class)) {
                return 51004;
            }
            JSONObject dataJson = (JSONObject) jsonBook;

            BookmarkDownloader bkdl = new BookmarkDownloader(context);
            // Only the "extBookData" array is synced, and entries without "userData" are skipped.
            // If the key is missing, nothing is written but the method still returns 0.
            if (dataJson.has("extBookData")) {
                JSONArray extBookData = dataJson.getJSONArray("extBookData");
                startTransaction();
                for (int i = 0; i < extBookData.length(); i++) {
                    if (cancelledByUser) {
                        endTransaction(false);
                        ErrorLogger.logError("SCCloudShelfService",
                                "\u30e6\u30fc\u30b6\u6307\u793a\u306b\u3088\u308bfor2\u6587\u3092\u629c\u3051\u308b in parseUserData");
                        return 6;
                    }
                    JSONObject extBook = extBookData.getJSONObject(i);
                    if (extBook.has("userData")) {
                        // Each entry is synced on its own with false as the update flag. Result
                        // codes from syncFromJson are ignored here.
                        bkdl.syncFromJson(extBook.getJSONObject("userData"), false);
                    }
                }
                ErrorLogger.logInfo("SCCloudShelfService", "end bkdl.updateBooksDB");
            }
        } catch (JSONException e) {
            endTransaction(false);
            return 51004;
        }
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
            ServerResult error = new ServerResult(120, 21001);
            return error.status;
        }
        // 空き容量が100000バイト未満ならエラーにする
        if (100000L > freeSize) {
            ErrorLogger.logError("SCCloudShelfService", "writeDB: Capacity_Shortage_Error");
            ServerResult error = new  ServerResult(120, 21002);
            return error.status;
        }


        String where = "";
        Cursor cur = null;

        Uri uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "contents");

        openAllClients();

        int downloadMethod = 0;
        int contentType = 0;

        String[] columns = {
                ContentsColumns.CONTENT_ID,
                ContentsColumns.COVER_PATH,
                ContentsColumns.COVER_FILE,
                ContentsColumns.DOWNLOAD_STATE
        };

        long subscriptTime = 0;
        long contentsTime = 0;
        long addDownloadTime = 0;

        int count = 0;
        startTransaction();

        prepareEntries();
        ErrorLogger.logInfo("SCCloudShelfService",
                "\u30c7\u30fc\u30bf\u6570=" + entries.size());
        for (ContentsInfoHolder entry : entries) {
            ErrorLogger.logInfo("SCCloudShelfService",
                    "         title=" + entry.bookInfo.title);
            // A cancel stops the loop only in mode 1, the list fetch. In any other mode the cancel
            // is logged and every entry is still written.
            if (cancelledByUser) {
                if (syncMode == 1) {
                    ErrorLogger.logError("SCCloudShelfService",
                            "\u505c\u6b62\u6307\u793a\u304c\u3042\u3063\u305f\u306e\u3067for\u6587\u3092\u629c\u3051\u308b");
                    entries.clear();
                    endTransaction(false);
                    endEntries(false);
                    releaseClients();
                    return 6;
                }
                ErrorLogger.logError("SCCloudShelfService",
                        "\u505c\u6b62\u6307\u793a\u304c\u3042\u3063\u305f\u304c\u300c\u30ea\u30b9\u30c8\u306e\u53d6\u5f97(SYNC_MODE_LIST)\u300d\u3067\u306a\u3044\u306e\u3067\u7d9a\u884c\u3059\u308b");
            }
            final BookDetail book = entry.bookInfo;
            // An entry with no content id cannot be matched or keyed, so the whole batch is rolled
            // back with 51011.
            if (UrlNormalizer.isEmpty(book.contentId)) {
                ErrorLogger.logError("SCCloudShelfService",
                        "KJFContentsTable.CONTENTS_ID : invalid data");
                endTransaction(false);
                endEntries(false);
                releaseClients();
                return new ServerResult(250, 51011).status;
            }
            // The id is inlined into the WHERE clause with its quotes escaped. For example, an id
            // ab'c becomes 'ab''c' if escapeQuotes doubles quotes.
            String contentsId = "'" + UrlNormalizer.escapeQuotes(book.contentId) + "'";
            where = ContentsColumns.CONTENT_ID + "=" + contentsId;
            try {
                cur = contentsClient.query(uri, columns, where, null, null);
            } catch (SQLiteFullException e) {
                ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e);
                endTransaction(false);
                endEntries(false);
                releaseClients();
                return new ServerResult(120, 21002).status;
            } catch (Exception e) {
                ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e);
                endTransaction(false);
                endEntries(false);
                releaseClients();
                return new ServerResult(270, 71037).status;
            }

            if (cur == null) {
                ErrorLogger.logError("SCCloudShelfService", "cur == null.");
                endTransaction(false);
                endEntries(false);
                releaseClients();
                return new ServerResult(220, 21009).status;
            }

            final int rowCount = cur.getCount();
            String coverPath = "";
            String coverFile = "";
            int download_state = 0;
            // Only an exact single match has its cover and download state read. With no match the
            // defaults stay empty or 0. With more than one match the write step below fails with
            // 21009.
            if (rowCount == 1) {
                try {
                    cur.moveToFirst();
                    coverPath = cur.getString(cur.getColumnIndex(ContentsColumns.COVER_PATH));
                    coverFile = cur.getString(cur.getColumnIndex(ContentsColumns.COVER_FILE));
                    download_state = cur.getInt(cur.getColumnIndex(ContentsColumns.DOWNLOAD_STATE));
                } catch (Exception e){
                    // This path returns without ending the transaction or the entries.
                    cur.close();
                    releaseClients();
                    return new ServerResult(220, 21009).status;
                }
            }
            cur.close();
            // Method 5 is used when a non-empty cover file already exists on external storage.
            // Otherwise method 4 is used, including when no cover path is stored.
            if (coverPath != null && coverPath.length() > 0)
            {
                File dlFile = new File(CloudShelfSyncService.toExternalStoragePath(coverPath));
                long fileSize = dlFile.length();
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
            DownloadContentInfo info = entry.downloadContentInfo;

            try {
                long now = System.nanoTime();

                addDownloadListWithFlag(0, info.url, info.fileName, info.saveDir,
                        info.contentHash,
                        info.contentType, info.thumbnailUrl,
                        info.thumbnailName, info.extension,
                        info.extraUrl, info.extraName, info.auxPath,
                        null, downloadMethod);
                addDownloadTime += System.nanoTime() - now;
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            contentValues.clear();
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.CONTENT_ID, book.contentId);
            // The content type is 2 when an auxiliary path exists, 1 for the two XMDF dictionary
            // MIME types, and 0 otherwise. The auxiliary path takes priority over the MIME type.
            if (info.auxPath != null && info.auxPath.length() > 0) {
                contentType = 2;
                UrlNormalizer.putInt(contentValues, ContentsColumns.CONTENT_TYPE, contentType);
                UrlNormalizer.putQuoted(contentValues, ContentsColumns.SOURCE_PATH, info.auxPath);
            } else if ("application/x-sharp-xmdf-dict".equals(book.mimeType)
                        || "application/x-sharp-neo-xmdf-dict".equals(book.mimeType)) {
                contentType = 1;
                UrlNormalizer.putInt(contentValues, ContentsColumns.CONTENT_TYPE, contentType);
            } else {
                contentType = 0;
            }
            UrlNormalizer.putInt(contentValues, ContentsColumns.CONTENT_TYPE, contentType);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.TITLE, book.title);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.AUTHOR, book.author);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.AUTHOR_ID, book.authorId);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.AUTHOR_NAME, book.authorName);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.AUTHOR_NAME_KANA, book.authorNameKana);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.EXPIRE_DATE, book.expireDate);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.PRICE, book.price);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.CLOUD_SHELF_ID, book.cloudShelfId);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.CLOUD_SHELF_NAME, book.cloudShelfName);

            UrlNormalizer.putQuoted(contentValues, ContentsColumns.SERIES, book.series);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.FILE_NAME2, book.fileName2);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.FILE_SIZE2, book.fileSize2);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.FILE_HASH, book.fileHash);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.DETAIL_URL, book.detailUrl);

            UrlNormalizer.putQuoted(contentValues, ContentsColumns.DESCRIPTION, book.description);
            UrlNormalizer.putInt(contentValues, ContentsColumns.ITEM_COUNT, book.itemCount);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.FILE_SIZE, book.fileSize);
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.CATEGORY_ID, book.categoryId);

            // The MIME type is written only for new rows, so an update keeps the stored value.
            if(rowCount == 0)
            {
                UrlNormalizer.putQuoted(contentValues, ContentsColumns.MIME_TYPE, book.mimeType);
            }
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.NOT_AFTER, book.notAfter);

            // New rows get a cover path built from the content id under the fixed covers folder.
            // Existing rows keep their stored path in sdcard form, and an empty stored path is
            // left unchanged.
            if (rowCount == 0)
            {
                UrlNormalizer.putQuoted(contentValues, ContentsColumns.COVER_PATH, "/sdcard/SND/0001/covers/" + book.contentId + ".jpg");
            }
            else
            {
                if(coverPath != null && coverPath.length() != 0)
                {
                    UrlNormalizer.putQuoted(contentValues, ContentsColumns.COVER_PATH,
                            CloudShelfSyncService.toSdcardPath(coverPath));
                }
            }

            //UPDATE_DATE
            final String currentTime = ServerConfig.SLASH_DATE_TIME_FORMAT.format(new Date());
            UrlNormalizer.putQuoted(contentValues, ContentsColumns.UPDATE_DATE, currentTime);

            // The display name is set to null only on insert, so a name already stored survives an
            // update.
            if (rowCount == 0)
            {
                String displayName = null;
                UrlNormalizer.putQuoted(contentValues, ContentsColumns.DISPLAY_NAME, displayName);
            }
            // Every synced row is reset to download state 0 and download count 0, whatever it held
            // before.
            UrlNormalizer.putInt(contentValues, ContentsColumns.DOWNLOAD_STATE, 0);

            // When the previous state was 1, the cover directory and file are cleared so the old
            // cover is not reused.
            if (download_state == 1 && coverFile != null)
            {
                UrlNormalizer.putQuoted(contentValues, ContentsColumns.COVER_DIR, null);
                UrlNormalizer.putQuoted(contentValues, ContentsColumns.COVER_FILE, null);
            }

            UrlNormalizer.putInt(contentValues, ContentsColumns.DOWNLOAD_COUNT, 0);

            // A row count of 1 means update and 0 means insert. Any other count means duplicate
            // ids, and the batch is aborted with 21009.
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
                    endEntries(false);
                    releaseClients();
                    return new ServerResult(120, 21002).status;
                } catch (Exception e) {
                    ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e);
                    entries.clear();
                    endTransaction(false);
                    endEntries(false);
                    releaseClients();
                    return new ServerResult(270, 70037).status;
                }
            } else if (rowCount == 0) {
                try {
                    long now = System.nanoTime();

                    contentResolver.insert(uri, contentValues);
                    contentsTime += System.nanoTime() - now;
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e);
                    entries.clear();
                    endTransaction(false);
                    endEntries(false);
                    releaseClients();
                    return new ServerResult(120, 21002).status;
                } catch (Exception e) {
                    ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e);
                    entries.clear();
                    endTransaction(false);
                    endEntries(false);
                    releaseClients();
                    return new ServerResult(270, 71037).status;
                }

            } else {
                ErrorLogger.logVerbose("SCCloudShelfService",
                        "Error: writeDbForMstInfo: detail = 20009");
                entries.clear();
                endTransaction(false);
                endEntries(false);
                releaseClients();
                return new ServerResult(220, 21009).status;
            }

            // Subscription data is written only for entries that have an auxiliary path, which are
            // the same entries given content type 2.
            if (info.auxPath != null && info.auxPath.length() > 0) {
                long now = System.nanoTime();

                updateSubscriptDb(info.auxPath, info.saveDir, book.detailUrl, book.description);
                subscriptTime += System.nanoTime() - now;
            }

            // The timings are logged and reset every 500 entries. For example, when count is 499
            // the log reads "commit 0 to 499". Despite the word commit, no transaction is
            // committed here.
            if ((count + 1) % 500 == 0) {
                ErrorLogger.logDebug("SCCloudShelfService", "commit " + (count - 499) + " to " +
                        count + ". addDownload: " +
                        addDownloadTime +
                        ", mst_subscription: " + subscriptTime + ", mst_content: " + contentsTime);
                subscriptTime = 0;
                contentsTime = 0;
                addDownloadTime = 0;
            }
            count++;
        }
        // Success commits both the contents transaction and the entries, then releases the
        // clients.
        entries.clear();
        endTransaction(true);
        endEntries(true);
        releaseClients();
        return new ServerResult(0).status;
    }

    /**
     * クラウド書棚からメッセージとおすすめを削除します.
     */
    private void finishSync2() {
        ErrorLogger.logInfo("SCCloudShelfService", "deleteMessageAndRecommend");

        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
        String syncType = CloudShelfColumns.SYNC_TYPE;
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
        // Progress is broadcast only for delete actions. All other actions return without
        // notifying.
        if (!isDeleteAction(action))
        {
            return;
        }

        service.broadcastCloudShelfProgressChanged(finish, total);
    }
}
