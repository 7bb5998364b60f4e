/*
 * Declares the mst_pubcom table: a TEXT primary key _id, a pubcom name and a pubcom_kana reading.
 * Unlike genre and category, the name column here has no NOT NULL constraint, so rows without a
 * name are accepted. Only name, key and column lookups are provided.
 */
package jp.co.welrirel.bsfw.cmc.provider;

/**
 * 出版社インターフェース
 */
public class PubcomTable extends TableSchema {

    /**
     * ALIAS名
     */
    public final static String ALIAS = "pubcom";

    /**
     * テーブル名
     */
    public final static String TABLE_NAME = "mst_pubcom";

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
            "_id", "TEXT PRIMARY KEY"
    }, {
            /**
             * 1:出版社
             */
            "pubcom", "TEXT"
    }, {
            /**
             * 2:出版社フリガナ
             */
            "pubcom_kana", "TEXT"
    }};

    /**
     * カラムID
     */
    public static final String COLUMN_ID = COLUMNS[0][0];

    /**
     * カラム出版社
     */
    public static final String COLUMN_PUBCOM = COLUMNS[1][0];

    /**
     * カラム出版社フリガナ
     */
    public static final String COLUMN_PUBCOM_KANA = COLUMNS[2][0];

    @Override
    public String[][] getColumns() {
        // Three columns, indexed 0 to 2 by the COLUMN_ constants.
        return COLUMNS;
    }

    @Override
    public String getKeyName() {
        // Key "pubcom" versus table "mst_pubcom".
        return ALIAS;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

}
