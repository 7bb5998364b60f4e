/*
 * Declares mst_titleindex, which pairs a required title_index text with a contents_num count that
 * defaults to 0. Neither column is a primary key or UNIQUE, and there is no _id, so the schema
 * allows repeated headings. Only name, key and column lookups are provided.
 */
package jp.co.welrirel.bsfw.cmc.provider;

/**
 * テキストビュータイトルデータ
 */
public class TitleIndexTable extends TableSchema {

    /**
     * ALIAS名
     */
    public final static String ALIAS = "titleindex";

    /**
     * テーブル名
     */
    public final static String TABLE_NAME = "mst_titleindex";

    /**
     * テーブル名
     */
    public final static String TABLE_PREFIX = TABLE_NAME + ".";

    /**
     * カラム情報
     */
    public final static String[][] COLUMNS = {{
            /**
             * 見出し
             */
            "title_index",
            /**
             * 見出し
             */
            "TEXT NOT NULL"}, {
            /**
             * 取得数
             */
            "contents_num",
            /**
             * 0より始まり
             */
            "INTEGER DEFAULT 0"}};

    /**
     * カラム見出し
     */
    public static final String COLUMN_TITLE_INDEX = COLUMNS[0][0];

    /**
     * カラム取得数
     */
    public static final String COLUMN_CONTENTS_NUM = COLUMNS[1][0];

    @Override
    public String[][] getColumns() {
        // Two entries: index 0 is the heading and index 1 is the count.
        return COLUMNS;
    }

    @Override
    public String getKeyName() {
        // Key "titleindex" versus table "mst_titleindex".
        return ALIAS;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

}
