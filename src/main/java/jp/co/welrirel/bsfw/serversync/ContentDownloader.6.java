package jp.co.welrirel.bsfw.serversync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import jp.co.welrirel.bsfw.cmc.provider.AuthorTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsAuthorTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.SeriesTable;
import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.serversync.service.SCStatusMonitor;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.bsfw.utils.StorageUtils;

/**
 * コンテンツ１ファイルのダウンロード・差し替え・追加を行うクラス
 */
public class ContentDownloader {

    private static final String LOG_TAG = "SCDownload_impl";

    private static final int KIND_THREE = 3;

    private static final String CONTENTS_TABLES = "contents,"
            + "contentstag,"
            + "tag";

    private static final String CONTENTS_TABLE_NAME = "contents";

    private static final String AUTHOR_COLUMNS2 = "contents,"
            + "contents_author,"
            + "author";

    private static final String LIST_SEPARATOR = ",";

    public static final int CODE_BOOK = 3;
    public static final int CODE_MAGAZINE = 4;
    public static final int CODE_USER = 5;
    public static final int KIND_6 = 6;
    public static final int KIND_7 = 7;
    public static final int CODE_DETAIL = 8;
    public static final int CODE_EXTRA = 9;

    public static final int RESULT_OK = 0;
    public static final int DEFAULT_KIND = 1;
    public static final int DEFAULT_MODE = 2;

    private static final int FLAG_CONTENT = 1;
    private static final int FLAG_TEMP_FILES = 2;
    private static final int FLAG_COVERS = 4;
    private static final int FLAG_PARTIAL_UPDATE = 7;

    /**
     * ダウンロード状態
     */
    public enum DownloadState {
        DOWNLOADING, DOWNLOADED, APPENDING, APPENDED,

    }

    private static final String[] TAG_PROJECTION;

    private static final String TAG_ID_COLUMNS;

    private static final String TAG_WHERE_TEMPLATE;

    private static final String TAG_ID_WHERE;

    private static final String[] AUTHOR_COLUMNS;

    private static final String AUTHOR_ID_COLUMNS;

    private static final String AUTHOR_WHERE_TEMPLATE;

    private static final String AUTHOR_ID_WHERE;

    private static final String[] CONTENTS_SIZE_COLUMN_AND_ID;

    private static final String CONTENTS_ID_COLUMN;

    private static final String CONTENTS_URL_COLUMN;

    private static final String CONTENTS_PATH_COLUMN;

    private static final int FLAG_MESSAGE_ONLY = 8;

    private static final String[] DOWNLOAD_PHASE_NAMES;

    private static final String[] CONTENT_ID_SELECTION_ARGS;

    // 書籍生成用の一時領域
    private ContentRecord bookBuilder = new ContentRecord();

    // ファイルダイジェスト
    private MessageDigest digest;

    // 設定情報取得用オブジェクト
    private ServerConfig authManager;

    // Contentsに対する操作用オブジェクト
    private ContentResolver resolver;

    private ServerConnection httpClient;

    // ダウンロード処理の状態を管理するオブジェクト
    private SCStatusMonitor statusMonitor;

    private LoginHandler fileStore;

    // 一時バッファ
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private Context context;

    private static final int MAX_BUFFER_SIZE = 65000;

    private static final int STATE_FIVE = 5;

    private static final int STATE_SIX = 6;

    private static final int FLAG_ONE = 8;

    private class ContentRecord {

        // DBに登録する内容
        public String author;
        public String authorKana;
        public String bookName;
        public String coverUrl;
        public String description;
        public String extra;
        public String format;
        public String genreName;
        public String genre;
        public String genre2;
        public String headline;
        public String isbn;
        public String jacket;
        public String keyword;
        public String language;
        public String mediaType;
        public String number;
        public String pages;
        public String quality;
        public String tableName;
        public String subtitle;
        public String updateDate;
        public String version;
        public String writer;
        public String copyright;
        public String year;
        public String subscriptKey;
        public String category;
        public String publisher;
        public String fileName;
        public String fileSize;
        public String hash;
        public String authorName;
        public String quotaFlag;
        public String castList;
        public String jsonField;
        public String keyword2;
        public String keywordList;
        public String authorKana2;
        public String label;
        public String subscription;
        public String nodeName;
        public String orderKey;
        public String orderNo;
        public String priority;
        public String pageCount;
        public String quota;
        public String price;
        public String region;
        public String rank;
        public String sourceUrl;
        public String serial;
        public String titleBase;
        public int authorCount;
        public String zoneText;
        public String size;
        public String status;
        public String formatName;
        public String bookId;
        public String authorRole;

        // ダウンロード元の情報
        private DownloadRequest contentSource;

        // コンテンツ種別（未設定は-1）
        private int kind = -1;

        // 著者の紐付け情報（id, role）
        public List<HashMap<String, String>> items = new ArrayList<>();

        public List<HashMap<String, String>> bookInfoRows = new ArrayList<>();

        public int sortOrder = 0;

        // 以下はcv用：保持型をContentValuesに
        private ContentValues altValues;

        private List<ContentValues> altValuesList;

        private ContentValues lastValues;

        private List<ContentValues> authorList;

        private ContentValues contentValues;

        /**
         * Fills contentValues from the record's fields for the current kind. Returns 0 on success,
         * 270/70008 for an unknown kind, and 250/50011 for kinds 7 to 9 whose control is neither
         * "entity" nor "reference". On an error return, contentValues is left partly filled.
         */
        private ServerResult buildContentValues() {
            // ContentProviderに登録する情報の生成
            contentValues = new ContentValues();

            // カラム共通項目
            SyncUtils.putQuoted(contentValues, ContentsColumns.CAST_LIST,
                    castList);
            SyncUtils.putQuoted(contentValues, ContentsColumns.AUTHOR_KANA2, authorKana2);
            SyncUtils.putQuoted(contentValues, ContentsColumns.VERSION,
                    version);
            SyncUtils.putQuoted(contentValues, ContentsColumns.WRITER,
                    writer);
            SyncUtils.putQuoted(contentValues, ContentsColumns.UPDATE_DATE,
                    updateDate);
            SyncUtils.putQuoted(contentValues, ContentsColumns.QUOTA,
                    quota);
            SyncUtils.putQuoted(contentValues, ContentsColumns.STATUS,
                    status);
            SyncUtils.putQuoted(contentValues, ContentsColumns.NODE_NAME,
                    nodeName);
            SyncUtils.putQuoted(contentValues, ContentsColumns.ORDER_KEY,
                    orderKey);
            SyncUtils.putQuoted(contentValues, ContentsColumns.PRIORITY,
                    priority);
            SyncUtils.putQuoted(contentValues, ContentsColumns.REGION,
                    region);
            SyncUtils.putQuoted(contentValues, ContentsColumns.SOURCE_URL,
                    sourceUrl);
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
            // Three fields are joined with commas. A null field ends up as the text "null" in the
            // joined value.
            SyncUtils.putQuoted(contentValues, ContentsColumns.KEYWORD_LIST,
                    jsonField + "," + keywordList + "," + label);
            SyncUtils.putQuoted(contentValues, ContentsColumns.ORDER_NO,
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
            // This value is replaced further down when the file is a dictionary entry.
            SyncUtils.putQuoted(contentValues, ContentsColumns.MIME_TYPE,
                    this.size);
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
            TimeZone zone = ServerConfig.TIME_ZONE;
            // This sets the time zone on a shared static format, so the change also applies to
            // every other user of SLASH_DATE_TIME_FORMAT.
            dateFormat.setTimeZone(zone);
            SyncUtils
                    .putQuoted(
                            contentValues,
                            ContentsColumns.CREATED_DATE,
                            dateFormat.format(new Date()));

            // Kind 1, kinds 2 to 6 and kinds 7 to 9 each add their own columns. This grouping must
            // stay in step with buildColumnList.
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
                    String fullPath = StorageUtils.getExternalStorageDirectory().getPath()
                            + "/SND/0001/contents/" + contentFileName;
                    long length = getFileSize(fullPath);
                    // A missing or empty file stores a null size instead of "0".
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
                            ContentsColumns.QUALITY, quality);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.TABLE_NAME, tableName);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.PAGES, pages);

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
                    // Dictionary files get CONTENT_KIND 1 and the dictionary MIME type, which
                    // replaces the MIME_TYPE set above.
                    if (isDictionaryEntry(fullPath)) {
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
                    String fullPathDM = StorageUtils.getExternalStorageDirectory().getPath()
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
                            ContentsColumns.QUALITY,
                            quality);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.TABLE_NAME, tableName);
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.PAGES, pages);
                    SyncUtils.putInt(contentValues,
                            ContentsColumns.SORT_ORDER, sortOrder);

                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.GENRE_NAME, genreName);
                    SyncUtils.putQuoted(
                            contentValues,
                            ContentsColumns.FORMAT_NAME,
                            formatName);

                    // Kinds 4 to 6 get CONTENT_KIND 2 plus the link URL, and kinds 2 and 3 get 0.
                    // This matches the LINK_URL column added only for kinds 4 to 6 in
                    // buildColumnList.
                    if (kind != 2 && kind != 3) {
                        SyncUtils
                                .putInt(contentValues,
                                        ContentsColumns.CONTENT_KIND,
                                        2);
                        SyncUtils.putQuoted(contentValues,
                                ContentsColumns.LINK_URL,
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
                    // For kinds 7 to 9, "entity" means a local file path and size are recorded.
                    // "reference" means only the reference is stored.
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
                        String fullPathNB = StorageUtils.getExternalStorageDirectory().getPath()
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
                        // Any control other than "entity" or "reference" fails before the common
                        // kind 7 to 9 columns are set.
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
                    dateFormat.setTimeZone(zone);
                    // For kinds 7 to 9, GENRE_NAME holds the time of registration, not a genre.
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.GENRE_NAME,
                            dateFormat.format(new Date()));
                    SyncUtils.putQuoted(contentValues,
                            ContentsColumns.FORMAT_NAME,
                            contentSource.formatName);
                    // Kinds 7 to 9 are registered with BOOK_TYPE 1. All other kinds use the
                    // initial value 0.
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
         * Builds the series row from pages, quality and tableName. Kinds 7 to 9 have no series, so
         * lastValues is left as it was for them.
         */
        private ServerResult buildLinkValues() {
            if (kind != 7 && kind != 8 && kind != 9) {
                // シリーズ情報のインスタンス作成
                lastValues = new ContentValues();
                SyncUtils.putQuoted(lastValues, SeriesTable.COLUMN_SERIES_ID, pages);
                SyncUtils.putQuoted(lastValues, SeriesTable.COLUMN_SERIES, quality);
                SyncUtils.putQuoted(lastValues, SeriesTable.COLUMN_SERIES_KANA, tableName);
                return new ServerResult(0);
            }
            return new ServerResult(0);
        }

        private ServerResult buildContentsAuthorValues() {
            // A new list is made on every call, so earlier link rows are not carried over. For
            // kinds 7 to 9 the list stays empty.
            altValuesList = new ArrayList<>();
            if (kind != 7 && kind != 8 && kind != 9) {
                // コンテンツと著者の紐付け情報を作成する
                for (int i = 0; i < items.size(); i++) {
                    HashMap<String, String> item = items.get(i);
                    altValues = new ContentValues();
                    // The contents ID for every link row is taken from castList. Each author's ID
                    // and role come from the "id" and "role" keys of its item.
                    SyncUtils.putQuoted(altValues, ContentsAuthorTable.COLUMN_CONTENTS_ID, castList);
                    SyncUtils.putQuoted(altValues, ContentsAuthorTable.COLUMN_AUTHOR_ID, item.get("id"));
                    SyncUtils.putQuoted(altValues, ContentsAuthorTable.COLUMN_ROLE, item.get("role"));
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
            // These columns are common to all kinds. The switch below adds the columns for each
            // kind, matching what buildContentValues sets.
            List<String> columns = new ArrayList<>();
            columns.add(ContentsColumns.CAST_LIST);
            columns.add(ContentsColumns.AUTHOR_KANA2);
            columns.add(ContentsColumns.VERSION);
            columns.add(ContentsColumns.UPDATE_DATE);
            columns.add(ContentsColumns.QUOTA);
            columns.add(ContentsColumns.ORDER_NO);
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
                    columns.add(ContentsColumns.PRIORITY);
                    columns.add(ContentsColumns.QUALITY);
                    columns.add(ContentsColumns.TABLE_NAME);
                    columns.add(ContentsColumns.PAGES);
                    // Only kinds 4 to 6 carry LINK_URL. Kinds 2 and 3 stop here.
                    if (kind != 4 && kind != 5 && kind != 6) {
                        break;
                    }
                    columns.add(ContentsColumns.LINK_URL);
                    break;
                case 7:
                case 8:
                case 9:
                    if ("entity".equals(contentSource.control)) {
                        columns.add(ContentsColumns.CONTENT_FILE_NAME);
                        columns.add(ContentsColumns.CONTENT_PATH);
                    } else if (!"reference".equals(contentSource.control)) {
                        // パラメータエラー
                        ErrorLogger.logError(LOG_TAG, "Not Support Control.");
                        // A null return means an unsupported control or kind. Callers have to
                        // check for null before using the list.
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
                // Counts non-overlapping matches from how much shorter the text gets once they are
                // removed. For example, "a,b,c" with "," gives (5 - 3) / 1 = 2. The target must
                // not be empty, because its length is the divisor.
                return (text.length() - text.replace(target, "").length()) / target.length();
            }
            return -1;
        }

        /**
         * Inserts each held author row into the author table, or updates it if it already exists.
         * Stops at the first failure and returns that error. A null list counts as success.
         */
        private ServerResult syncAuthors() {

            // Having no authors to register is not an error.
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

                // If any one of the four fields is missing, the loop stops here and reports
                // success, so the authors after it are not registered.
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
                // The ID is escaped before being placed inside the quoted SQL literal.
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

                // Only the row count is needed, so the cursor is closed straight away, before the
                // insert or update.
                int idCount = cur.getCount();
                cur.close(); // カーソルクローズ

                // 0 matching rows means insert, 1 means update. With more than one match, the
                // update rewrites every row with that ID.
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
    }
}
