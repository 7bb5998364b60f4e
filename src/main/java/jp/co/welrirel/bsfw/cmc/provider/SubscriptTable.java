/*
 * Declares the mst_subscript table. An autoincrement _id is followed by a required parent_id text,
 * an optional contents_id and a purchase_date text, so one parent_id can appear on many rows. The
 * COLUMN_ constants index COLUMNS by position. Only name, key and column lookups are provided.
 */
package jp.co.welrirel.bsfw.cmc.provider;

/**
 * サブスクリプトインターフェース
 */
public class SubscriptTable extends TableSchema {

    /**
     * ALIAS名
     */
    public final static String ALIAS = "subscript";

    /**
     * テーブル名
     */
    public final static String TABLE_NAME = "mst_subscript";

    /**
     * テーブル名
     */
    public final static String TABLE_PREFIX = TABLE_NAME + ".";

    /**
     * カラム情報
     */
    public final static String[][] COLUMNS = {{
            /**
             * 0:ID
             */
            "_id", "INTEGER PRIMARY KEY AUTOINCREMENT"}, {
            /**
             * 1:Parent_id
             */
            "parent_id",
            "TEXT NOT NULL"}, {
            /**
             * 2:Contents_id
             */
            "contents_id",
            "TEXT"}, {
            /**
             * 3:purchase_date
             */
            "purchase_date",
            "TEXT"}};

    /**
     * カラムID
     */
    public static final String COLUMN_ID = COLUMNS[0][0];

    /**
     * カラムParentID
     */
    public static final String COLUMN_PARENT_ID = COLUMNS[1][0];

    /**
     * カラムContentsID
     */
    public static final String COLUMN_CONTENTS_ID = COLUMNS[2][0];

    /**
     * カラム購入日
     */
    public static final String COLUMN_PURCHASE_DATE = COLUMNS[3][0];

    @Override
    public String[][] getColumns() {
        // Because parent_id is NOT NULL with no default, every insert must carry it; _id may be
        // omitted and SQLite then assigns it.
        return COLUMNS;
    }

    @Override
    public String getKeyName() {
        // Key "subscript" versus table "mst_subscript".
        return ALIAS;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

}
