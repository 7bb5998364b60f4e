/*
 * Declares tbl_contents_author, which links a contents_id to an author_id with an author_role, all
 * as TEXT. No column is a primary key or UNIQUE, so the schema itself lets the same content,
 * author and role triple be stored more than once. Only name, key and column lookups are provided.
 */
package jp.co.welrirel.bsfw.cmc.provider;

/**
 * マスター作家インターフェース
 */
public class ContentsAuthorTable extends TableSchema {

    /**
     * ALIAS名
     */
    public final static String ALIAS = "contents_author";

    /**
     * テーブル名
     */
    public final static String TABLE_NAME = "tbl_contents_author";

    /**
     * テーブル名
     */
    public final static String TABLE_PREFIX = TABLE_NAME + ".";

    /**
     * カラム情報
     */
    public final static String[][] COLUMNS = {{
            // コンテンツID
            "contents_id",
            "TEXT"
    }, {
            // 作家ID
            "author_id",
            "TEXT"
    }, {
            // 作家ロール
            "author_role",
            "TEXT"
    }};

    /**
     * カラムコンテンツID
     */
    public static final String COLUMN_CONTENTS_ID = COLUMNS[0][0];

    /**
     * カラム作家ID
     */
    public static final String COLUMN_AUTHOR_ID = COLUMNS[1][0];

    /**
     * カラム作家ロール
     */
    public static final String COLUMN_AUTHOR_ROLE = COLUMNS[2][0];

    @Override
    public String[][] getColumns() {
        // Three columns, indexed 0 to 2 by the COLUMN_ constants.
        return COLUMNS;
    }

    @Override
    public String getKeyName() {
        // Key "contents_author" versus table "tbl_contents_author".
        return ALIAS;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
