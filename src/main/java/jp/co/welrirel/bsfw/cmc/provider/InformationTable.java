/*
 * Declares mst_information for notices: a TEXT id, a required type and title, release and read
 * dates, a local file path, a required not_after expiry, a MIME type, and a delete_flag defaulting
 * to 0. getDefaultValues marks a row deleted with flag 1, and getTableAlias builds the condition
 * that excludes such rows. No hook stamps ids or dates, so the caller must supply _id and every
 * NOT NULL column (type, title, not_after), or the insert fails.
 */
package jp.co.welrirel.bsfw.cmc.provider;

import android.content.ContentValues;

/**
 * お知らせテーブルインターフェース
 */
public class InformationTable extends TableSchema {

    /** ゼロ */
    public final static int VALUE_ZERO = 0;

    /** 1 */
    public final static int VALUE_ONE = 1;

    /**
     * ALIAS名
     */
    public final static String ALIAS = "information";

    /**
     * テーブル名
     */
    public final static String TABLE_NAME = "mst_information";

    /**
     * テーブル名
     */
    public final static String TABLE_PREFIX = TABLE_NAME + ".";

    /**
     * カラム情報
     */
    public final static String[][] COLUMNS = {
            /**
             * 0:ID
             */
    {"_id", "TEXT PRIMARY KEY"},
            /**
             * 1:種別
             */
    {"type", "INTEGER NOT NULL"},
            /**
             * 2:タイトル
             */
    {"title", "TEXT NOT NULL"},
            /**
             * 3:掲載日
             */
    {"release_date", "TEXT"},
            /**
             * 4:閲覧日
             */
    {"read_date", "TEXT DEFAULT NULL"},
            /**
             * 5:ローカルファイルパス
             */
    {"file_path", "TEXT"},
            /**
             * 6: 有効期限
             */
    {"not_after", "TEXT NOT NULL"},
            /**
             * 7:削除フラグ
             */
    {"delete_flag",
        /**
         * 0:未削除 1:削除
         */
        "INTEGER DEFAULT 0"},
            /**
             * 8:MimeType
             */
    {"mime_type", "TEXT"}};

    /**
     * カラムID
     */
    public static final String COLUMN_ID = COLUMNS[0][0];

    /**
     * カラム種別
     */
    public static final String COLUMN_TYPE = COLUMNS[1][0];

    /**
     * カラムタイトル
     */
    public static final String COLUMN_TITLE = COLUMNS[2][0];

    /**
     * カラム掲載日
     */
    public static final String COLUMN_RELEASE_DATE = COLUMNS[3][0];

    /**
     * カラム閲覧日
     */
    public static final String COLUMN_READ_DATE = COLUMNS[4][0];

    /**
     * カラムローカルパス
     */
    public static final String COLUMN_FILE_PATH = COLUMNS[5][0];

    /**
     * カラム有効期限
     */
    public static final String COLUMN_NOT_AFTER = COLUMNS[6][0];

    /**
     * カラム削除フラグ
     */
    public static final String COLUMN_DELETE_FLAG = COLUMNS[7][0];

    /**
     * カラムMimeType
     */
    public static final String COLUMN_MIME_TYPE = COLUMNS[8][0];

    @Override
    public String getTableName() {

        return TABLE_NAME;
    }

    @Override
    public String getKeyName() {

        return ALIAS;
    }

    @Override
    public String[][] getColumns() {

        // mime_type comes after delete_flag, at index 8, and COLUMN_MIME_TYPE reads index 8. Any
        // new column goes after it so the earlier constants stay valid.
        return COLUMNS;
    }

    @Override
    public ContentValues getDefaultValues() {

        // A new set on each call.
        final ContentValues defaultValues = new ContentValues();
        // Only delete_flag is set here; no timestamp is added, unlike the bookmark and tag tables.
        defaultValues.put(COLUMN_DELETE_FLAG, VALUE_ONE); // 1:削除済み

        return defaultValues;
    }

    @Override
    public String getTableAlias() {
        // Yields "mst_information.delete_flag != 1", leaving out rows whose flag is 1.
        return InformationTable.TABLE_PREFIX + InformationTable.COLUMN_DELETE_FLAG + " != 1";
    }
}
