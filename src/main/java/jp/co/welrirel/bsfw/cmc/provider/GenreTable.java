/*
 * Declares the mst_genre table: a TEXT primary key _id, a required genre name and an optional
 * genre_kana reading. The COLUMN_ constants index COLUMNS by position. Only name, key and column
 * lookups are provided.
 */
package jp.co.welrirel.bsfw.cmc.provider;

/**
 * ジャンルインターフェース
 */
public class GenreTable extends TableSchema {

    /**
     * ALIAS名
     */
    public final static String ALIAS = "genre";

    /**
     * テーブル名
     */
    public final static String TABLE_NAME = "mst_genre";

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
             * 1:ジャンル
             */
            "genre", "TEXT NOT NULL"
    }, {
            /**
             * 2:ジャンルフリガナ
             */
            "genre_kana", "TEXT"
    }};

    /**
     * カラムID
     */
    public static final String COLUMN_ID = COLUMNS[0][0];

    /**
     * カラムジャンル
     */
    public static final String COLUMN_GENRE = COLUMNS[1][0];

    /**
     * カラムGenreフリガナ
     */
    public static final String COLUMN_GENRE_KANA = COLUMNS[2][0];

    @Override
    public String[][] getColumns() {
        // Because genre is NOT NULL with no default, an insert that leaves it out fails.
        return COLUMNS;
    }

    @Override
    public String getKeyName() {
        // Key "genre" versus table "mst_genre".
        return ALIAS;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

}
