/*
 * Declares the tbl_contents table, which pairs a contents_id with a tag_id, a display order,
 * create and update dates, and a delete_flag that defaults to 0. adjustValues stamps both dates,
 * adjustDefaults stamps only the update date, and getDefaultValues yields a set with delete_flag
 * 1, the value that getTableAlias's condition excludes. getIndexes offers an ascending index on
 * contents_id. Unlike most tables here, COLUMNS is private, so outside code reaches the column
 * names only through the COLUMN_ constants or getColumns.
 */
package jp.co.welrirel.bsfw.cmc.provider;

import android.content.ContentValues;

/**
 * タグ付けインターフェース
 */
public class ContentsTagTable extends TableSchema {

    /** ゼロ */
    public final static int VALUE_ZERO = 0;

    /** 1 */
    public final static int VALUE_ONE = 1;

    /** -1 */
    public final static int VALUE_MINUS_ONE = -1;

    /** -2 */
    public final static int VALUE_MINUS_TWO = -2;

    /**
     * ALIAS名
     */
    public final static String ALIAS = "contentstag";

    /**
     * テーブル名
     */
    public final static String TABLE_NAME = "tbl_contents";

    /**
     * テーブル名
     */
    public final static String TABLE_PREFIX = TABLE_NAME + ".";

    /**
     * カラム情報
     */
    private final static String[][] COLUMNS = {{
            /**
             * 0:コンテンツID
             */
            "contents_id", "TEXT"
    }, {
            /**
             * 1:タグID
             */
            "tag_id", "TEXT"
    }, {
            /**
             * 2:表示順番
             */
            "show_number", "INTEGER"
    }, {
            /**
             * 3:作成日
             */
            "create_date", "TEXT"
    }, {
            /**
             * 4:更新日
             */
            "update_date", "TEXT"
    }, {
            /**
             * 5:削除フラグ
             */
            "delete_flag",
            /**
             * 0:未削除 1:削除
             */
            "INTEGER DEFAULT 0"
    }};

    /**
     * カラムコンテンツID
     */
    public static final String COLUMN_CONTENTS_ID = COLUMNS[0][0];

    /**
     * カラムタグID
     */
    public static final String COLUMN_TAG_ID = COLUMNS[1][0];

    /**
     * カラム表示順番
     */
    public static final String COLUMN_SHOW_NUMBER = COLUMNS[2][0];

    /**
     * カラム作成日
     */
    public static final String COLUMN_CREATE_DATE = COLUMNS[3][0];

    /**
     * カラム更新日
     */
    public static final String COLUMN_UPDATE_DATE = COLUMNS[4][0];

    /**
     * カラム削除フラグ
     */
    public static final String COLUMN_DELETE_FLAG = COLUMNS[5][0];

    /** Indexes */
    private static final String[][] INDEXES = {{
            // interface index
            "tc_idx_contentsid",
            /*
             * contentsid
             */
            COLUMN_CONTENTS_ID + " ASC"
    }};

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

        // This is the only public route to the private COLUMNS array, and it returns the array
        // itself, so writes through it change the schema.
        return COLUMNS;
    }

    /**
     * INSERT,REPLACE,UPDATE時の共通処理
     */
    @Override
    public ContentValues adjustValues(final ContentValues values) {

        // A null argument is returned unchanged with nothing stamped.
        if (values != null) {
            // The two dates come from separate getCurrentDate calls, so create_date and
            // update_date can differ if the clock moves between them. Both overwrite any dates the
            // caller put in values.
            values.put(COLUMN_CREATE_DATE, ContentProviderUtils.getCurrentDate());
            values.put(COLUMN_UPDATE_DATE, ContentProviderUtils.getCurrentDate());
        }

        return values;
    }

    @Override
    public String getTableAlias() {

        // Yields "tbl_contents.delete_flag != 1", so rows flagged 1 are left out wherever this
        // condition is applied.
        return ContentsTagTable.TABLE_PREFIX + ContentsTagTable.COLUMN_DELETE_FLAG
                + " != 1";
    }

    /**
     * INSERT,REPLACE,UPDATE時の共通処理
     */
    @Override
    public ContentValues adjustDefaults(final ContentValues values) {

        if (values != null) {
            // create_date is not touched, so an update through this path keeps the original
            // creation stamp unless values itself carries a new one.
            values.put(COLUMN_UPDATE_DATE, ContentProviderUtils.getCurrentDate());
        }

        return values;
    }

    /**
     * {@inheritDoc}
     *
     * @return Indexes
     */
    @Override
    public String[][] getIndexes() {

        // One index, "tc_idx_contentsid", on contents_id ascending, returned as the shared array.
        return INDEXES;
    }

    /**
     * デフォルト値
     */
    @Override
    public ContentValues getDefaultValues() {

        // A new set on each call, so callers may modify it freely.
        final ContentValues defaultValues = new ContentValues();

        defaultValues.put(COLUMN_UPDATE_DATE, ContentProviderUtils.getCurrentDate());
        // Written as the literal 1 rather than VALUE_ONE. Both equal 1, which is the value the
        // getTableAlias filter excludes.
        defaultValues.put(COLUMN_DELETE_FLAG, 1); // 1:削除済み

        return defaultValues;
    }

    /**
     * DBバージョンを取得します.
     */
    public int getVersion() {
        // Constant 1, independent of the column or index arrays.
        return 1;
    }
}
