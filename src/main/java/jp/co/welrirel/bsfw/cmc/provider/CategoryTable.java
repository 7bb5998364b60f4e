/*
 * Declares the mst_category table: a TEXT primary key _id, a required category text and an
 * optional category_kana text. The COLUMN_ constants are read from COLUMNS by position. It adds no
 * ContentValues hook, index or delete filter of its own.
 */
package jp.co.welrirel.bsfw.cmc.provider;

/**
 * カテゴリテーブルインターフェース
 */
public class CategoryTable extends TableSchema {

    /**
     * ALIAS名
     */
    public final static String ALIAS = "category";

    /**
     * テーブル名
     */
    public final static String TABLE_NAME = "mst_category";

    /**
     * テーブル名
     */
    public final static String TABLE_PREFIX = TABLE_NAME + ".";

    /**
     * カラム情報
     */
    public final static String[][] COLUMNS = {{
            /**
             * ID
             */
            "_id",
            /**
             * 主キー
             */
            "TEXT PRIMARY KEY"
    }, {
            /**
             * category
             */
            "category",
            /**
             * 内容
             */
            "TEXT NOT NULL"
    }, {
            /**
             * category_kana
             */
            "category_kana",
            /**
             * フリガナ
             */
            "TEXT"
    }};

    /**
     * カラムID
     */
    public static final String COLUMN_ID = COLUMNS[0][0];

    /**
     * カラムカテゴリー
     */
    public static final String COLUMN_CATEGORY = COLUMNS[1][0];

    /**
     * カラムカテゴリーフリガナ
     */
    public static final String COLUMN_CATEGORY_KANA = COLUMNS[2][0];

    @Override
    public String getTableName() {
        // The table name; TABLE_PREFIX is this plus a dot.
        return TABLE_NAME;
    }

    @Override
    public String[][] getColumns() {
        // Returns the shared static array, so any edit to it reaches every user of this schema.
        return COLUMNS;
    }

    @Override
    public String getKeyName() {
        // The key "category" differs from the table name "mst_category".
        return ALIAS;
    }

}
