/*
 * Declares the mst_series table. Its primary key column is series_id rather than _id, and it has a
 * required series name and an optional series_kana reading. The COLUMN_ constants index COLUMNS by
 * position. Only name, key and column lookups are provided.
 */
package jp.co.welrirel.bsfw.cmc.provider;

/**
 * マスターシリーズインターフェース
 */
public class SeriesTable extends TableSchema {

    /**
     * ALIAS名
     */
    public final static String ALIAS = "series";

    /**
     * テーブル名
     */
    public final static String TABLE_NAME = "mst_series";

    /**
     * テーブル名
     */
    public final static String TABLE_PREFIX = TABLE_NAME + ".";

    /**
     * カラム情報
     */
    public final static String[][] COLUMNS = {{
            /**
             * 0:SERIES_ID
             */
            "series_id", "TEXT PRIMARY KEY"}, {
            /**
             * 1:シリーズ名
             */
            "series",
            "TEXT NOT NULL"}, {
            /**
             * 2:シリーズ名フリガナ
             */
            "series_kana",
            /**
             * フリガナ
             */
            "TEXT"}};

    /**
     * カラムSERIES_ID
     */
    public static final String COLUMN_SERIES_ID = COLUMNS[0][0];

    /**
     * カラムシリーズ名
     */
    public static final String COLUMN_SERIES = COLUMNS[1][0];

    /**
     * カラムシリーズ名フリガナ
     */
    public static final String COLUMN_SERIES_KANA = COLUMNS[2][0];

    @Override
    public String[][] getColumns() {
        // Entry 0 is series_id, so code that expects an _id column will not find one in this
        // table.
        return COLUMNS;
    }

    @Override
    public String getKeyName() {
        // Key "series" versus table "mst_series".
        return ALIAS;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
