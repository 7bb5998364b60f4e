/*
 * Declares the mst_downloads table. Each row holds ids, an action code, a revision, URL, file and
 * temporary-file columns for both content and thumbnail, a bibliographic URL, a status, a
 * full-download flag, a date and a reason. _id is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite
 * gives each insert a rising id and does not reuse a deleted row's id. The column list matches
 * CloudShelfTable's in name, type and order, so values built with one class's constants fit the
 * other's table. The final class answers name, key and column lookups only, with no value hooks,
 * index or delete filter.
 */
package jp.co.welrirel.bsfw.cmc.provider;

/**
 * ダウンロードリストテーブルインターフェース
 */
public final class DownloadsTable extends TableSchema {

    /**
     * ALIAS名
     */
    public final static String ALIAS = "downloads";

    /**
     * テーブル名
     */
    public final static String TABLE_NAME = "mst_downloads";

    /**
     * テーブル名
     */
    public final static String TABLE_PREFIX = TABLE_NAME + ".";

    /**
     * カラム情報
     */
    public static final String[][] COLUMNS = {{
            /**
             * 0:ID
             */
            "_id", "INTEGER PRIMARY KEY AUTOINCREMENT"
    }, {
            /**
             * 1:ハンドルID
             */
            "handle_id", "INTEGER"
    }, {
            /**
             * 2:操作
             */
            "action", "INTEGER"
    }, {
            /**
             * 3:アイテムID
             */
            "item_id", "TEXT"
    }, {
            /**
             * 4:コンテントID
             */
            "contents_id", "TEXT"
    }, {
            /**
             * 5:リビジョン
             */
            "revision", "TEXT"
    }, {
            /**
             * 6:コンテントURL
             */
            "content_url", "TEXT"
    }, {
            /**
             * 7:コンテントファイル
             */
            "content_file", "TEXT"
    }, {
            /**
             * 8:コンテントTMPファイル
             */
            "content_tmpfile", "TEXT"
    }, {
            /**
             * 9:サムネイルURL
             */
            "thumb_url", "TEXT"
    }, {
            /**
             * 10:サムネイルファイル
             */
            "thumb_file", "TEXT"
    }, {
            /**
             * 11:サムネイルTMPファイル
             */
            "thumb_tmpfile", "TEXT"
    }, {
            /**
             * 12:書誌URL
             */
            "bookinfo_url", "TEXT"
    }, {
            /**
             * 13:進捗
             */
            "status", "INTEGER"
    }, {
            /**
             * 14:全文DL済み？
             */
            "downloadflag", "INTEGER"
    }, {
            /**
             * 15:ダウンロード日時
             */
            "downloaddate", "TEXT"
    }, {
            /**
             * 16:理由
             */
            "reason", "TEXT"
    }};

    /**
     * カラムID
     */
    public static final String COLUMN_ID = COLUMNS[0][0];
    /**
     * カラムハンドルID
     */
    public static final String COLUMN_HANDLE_ID = COLUMNS[1][0];
    /**
     * カラム操作
     */
    public static final String COLUMN_ACTION = COLUMNS[2][0];
    /**
     * カラムアイテムID
     */
    public static final String COLUMN_ITEM_ID = COLUMNS[3][0];
    /**
     * カラムコンテントID
     */
    public static final String COLUMN_CONTENTS_ID = COLUMNS[4][0];
    /**
     * カラムリビジョン
     */
    public static final String COLUMN_REVISION = COLUMNS[5][0];
    /**
     * カラムコンテントURL
     */
    public static final String COLUMN_CONTENT_URL = COLUMNS[6][0];
    /**
     * カラムコンテントファイル
     */
    public static final String COLUMN_CONTENT_FILE = COLUMNS[7][0];
    /**
     * カラムコンテントTMPファイル
     */
    public static final String COLUMN_CONTENT_TMPFILE = COLUMNS[8][0];
    /**
     * カラムサムネイルURL
     */
    public static final String COLUMN_THUMB_URL = COLUMNS[9][0];
    /**
     * カラムサムネイルファイル
     */
    public static final String COLUMN_THUMB_FILE = COLUMNS[10][0];
    /**
     * カラムサムネイルTMPファイル
     */
    public static final String COLUMN_THUMB_TMPFILE = COLUMNS[11][0];
    /**
     * カラム書誌URL
     */
    public static final String COLUMN_BOOKINFO_URL = COLUMNS[12][0];
    /**
     * カラム進捗
     */
    public static final String COLUMN_STATUS = COLUMNS[13][0];
    /**
     * カラム全文DL済み？
     */
    public static final String COLUMN_DOWNLOAD_FLAG = COLUMNS[14][0];
    /**
     * カラムダウンロード日時
     */
    public static final String COLUMN_DOWNLOAD_DATE = COLUMNS[15][0];
    /**
     * カラム理由
     */
    public static final String COLUMN_REASON = COLUMNS[16][0];

    @Override
    public String[][] getColumns() {
        // The COLUMN_ constants index this array from 0 to 16, so its order is part of the class's
        // contract. To add a column, append it and add a matching constant.
        return COLUMNS;
    }

    @Override
    public String getKeyName() {
        // Key "downloads" differs from table "mst_downloads".
        return ALIAS;
    }

    @Override
    public String getTableName() {
        // The table name, also the base of TABLE_PREFIX.
        return TABLE_NAME;
    }

}
