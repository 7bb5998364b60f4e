/*
 * Describes the SQLite table all_bookmark_info, which holds bookmark and annotation-marker rows
 * for a content item, as a TableSchema subclass. The twenty-entry COLUMNS array gives each
 * column's name and SQL type, and the COLUMN_ constants are read out of it by position, so the
 * array order and the constants must change together. Besides the name, key and column lookups, it
 * offers an ascending index on contents_id and a condition that hides rows whose delete_flag is 1.
 * It also has three ContentValues hooks: adjustValues stamps a new quoted UUID id and the update
 * time, adjustDefaults stamps only the update time, and getDefaultValues builds a set that marks a
 * row deleted.
 */
package jp.co.welrirel.bsfw.cmc.provider;

import android.content.ContentValues;

import java.util.UUID;

/**
 * ブックマークインターフェース
 */
public class BookmarkInfoTable extends TableSchema {

    /** ゼロ */
    public static final int VALUE_ZERO = 0;
    /** 1 */
    public static final int VALUE_ONE = 1;

    /**
     * 定数BOOKMARK_COLOR_1
     */
    private static final int BOOKMARK_COLOR_1 = 0xFF85A1;
    /**
     * 定数BOOKMARK_COLOR_2
     */
    private static final int BOOKMARK_COLOR_2 = 0xFF8CFF;
    /**
     * 定数BOOKMARK_COLOR_3
     */
    private static final int BOOKMARK_COLOR_3 = 0x89BBFF;
    /**
     * 定数BOOKMARK_COLOR_4
     */
    private static final int BOOKMARK_COLOR_4 = 0x93E1F6;
    /**
     * 定数BOOKMARK_COLOR_5
     */
    private static final int BOOKMARK_COLOR_5 = 0x6CE18B;
    /**
     * 定数BOOKMARK_COLOR_6
     */
    private static final int BOOKMARK_COLOR_6 = 0xC3F121;
    /**
     * 定数BOOKMARK_COLOR_7
     */
    private static final int BOOKMARK_COLOR_7 = 0xFFCE4A;
    /**
     * 定数BOOKMARK_COLOR_8
     */
    private static final int BOOKMARK_COLOR_8 = 0xAFAFAF;
    /**
     * 定数BOOKMARK_COLOR_9
     */
    private static final int BOOKMARK_COLOR_9 = 0xFFDBDB;
    /**
     * 定数BOOKMARK_COLOR_10
     */
    private static final int BOOKMARK_COLOR_10 = 0xB5E4FF;
    /**
     * 定数BOOKMARK_COLOR_11
     */
    private static final int BOOKMARK_COLOR_11 = 0xD4FCB3;
    /**
     * 定数BOOKMARK_COLOR_12
     */
    private static final int BOOKMARK_COLOR_12 = 0xFCFFB5;
    /**
     * 定数BOOKMARK_COLOR_13
     */
    private static final int BOOKMARK_COLOR_13 = 0xFCFCFC;
    /**
     * 定数BOOKMARK_COLOR_14
     */
    private static final int BOOKMARK_COLOR_14 = 0xD6D6D6;

    /** ALIAS名 */
    public final static String ALIAS = "bookmarkinfo";

    /** テーブル名 */
    public final static String TABLE_NAME = "all_bookmark_info";

    /**
     * オプション1
     */
    public final static int OPTION_1 = 1;

    /**
     * オプション3
     */
    public final static int OPTION_3 = 3;
    /**
     * オプション4
     */
    public final static int OPTION_4 = 4;

    /**
     * テーブル名
     */
    public final static String TABLE_PREFIX = TABLE_NAME + ".";

    /** カラム情報 */
    public final static String[][] COLUMNS = {
            /**
             * 0:ID
             */
            {
                    /**
                     * 主キー
                     */
                    "_id", "TEXT PRIMARY KEY"},
            /**
             * 1:コンテンツID
             */
            {
                    /**
                     * コンテンツID
                     */
                    "contents_id", "TEXT"},
            /**
             * 2:ブックマーク区分
             */
            {
                    /**
                     * ブックマーク区分
                     */
                    "kind",
                    "INTEGER"},
            /**
             * 3:ビューID
             */
            {
                    /**
                     * ビューID
                     */
                    "view_id", "INTEGER"},
            /**
             * 4:文章フローインデックス
             */
            {
                    /**
                     * 文章フローインデックス
                     */
                    "flow_index", "INTEGER"},
            /**
             * 5:開始オフセット
             */
            {
                    /**
                     * 開始オフセット
                     */
                    "start_offset", "INTEGER"},
            /**
             * 6:終了オフセット
             */
            {
                    /**
                     * 終了オフセット
                     */
                    "end_offset", "INTEGER"},
            /**
             * 7:ブックマーク位置指標(%)
             */
            {
                    /**
                     * ブックマーク位置指標(%)
                     */
                    "position", "INTEGER"},
            /**
             * 8:XHTMLページ番号
             */
            {
                    /**
                     * XHTMLページ番号
                     */
                    "page_number", "TEXT"},
            /**
             * 9:注釈マーカーID
             */
            {
                    /**
                     * 注釈マーカーID
                     */
                    "marker", "TEXT"},
            /**
             * 10:注釈マーカー色
             */
            {
                    /**
                     * 注釈マーカー色
                     */
                    "color", "INTEGER"},
            /**
             * 11:テキスト注釈
             */
            {
                    /**
                     * テキスト注釈
                     */
                    "text_comment_string", "TEXT"},
            /**
             * 12:テキスト注釈付加日付
             */
            {
                    /**
                     * テキスト注釈付加日付
                     */
                    "text_comment_date_added", "TEXT"},
            /**
             * 13:テキスト注釈のフォントサイズ
             */
            {
                    /**
                     * テキスト注釈のフォントサイズ
                     */
                    "text_comment_font_size", "INTEGER"},
            /**
             * 14:テキスト注釈の色
             */
            {
                    /**
                     * テキスト注釈の色
                     */
                    "text_comment_font_color", "INTEGER"},
            /**
             * 15:ビューの表示位置
             */
            {
                    /**
                     * ビューの表示位置
                     */
                    "currentposition", "TEXT"},
            /**
             * 16:ブックマーク画像の色
             */
            {
                    /**
                     * ブックマーク画像の色
                     */
                    "bookmark_color", "INTEGER"},
            /**
             * 17:ブックマーク/マーカー日付
             */
            {
                    /**
                     * ブックマーク/マーカー日付
                     */
                    "marker_date", "TEXT"},
            /**
             * 18:更新日
             */
            {
                    /**
                     * 更新日
                     */
                    "updated", "TEXT"},
            /**
             * 19:削除フラグ
             */
            {
                    /**
                     * 削除フラグ
                     */
                    "delete_flag", "INTEGER DEFAULT 0"}};

    /**
     * カラムID
     */
    public static final String COLUMN_ID = COLUMNS[0][0];

    /**
     * カラムコンテンツID
     */
    public static final String COLUMN_CONTENTS_ID = COLUMNS[1][0];

    /**
     * カラムブックマーク区分
     */
    public static final String COLUMN_KIND = COLUMNS[2][0];

    /**
     * カラムビューID
     */
    public static final String COLUMN_VIEW_ID = COLUMNS[3][0];

    /**
     * カラム文章フローインデックス
     */
    public static final String COLUMN_FLOW_INDEX = COLUMNS[4][0];

    /**
     * カラム開始オフセット
     */
    public static final String COLUMN_START_OFFSET = COLUMNS[5][0];

    /**
     * カラム終了オフセット
     */
    public static final String COLUMN_END_OFFSET = COLUMNS[6][0];

    /**
     * カラムブックマーク位置指標(%)
     */
    public static final String COLUMN_POSITION = COLUMNS[7][0];

    /**
     * カラムXHTMLページ番号
     */
    public static final String COLUMN_PAGE_NUMBER = COLUMNS[8][0];

    /**
     * カラム注釈マーカーID
     */
    public static final String COLUMN_MARKER = COLUMNS[9][0];

    /**
     * カラム注釈マーカー色
     */
    public static final String COLUMN_COLOR = COLUMNS[10][0];

    /**
     * カラムテキスト注釈
     */
    public static final String COLUMN_TEXT_COMMENT = COLUMNS[11][0];

    /**
     * カラムテキスト注釈付加日付
     */
    public static final String COLUMN_TEXT_COMMENT_DATE_ADDED = COLUMNS[12][0];

    /**
     * カラムテキスト注釈のフォントサイズ
     */
    public static final String COLUMN_TEXT_COMMENT_FONT_SIZE = COLUMNS[13][0];

    /**
     * カラムテキスト注釈の色
     */
    public static final String COLUMN_TEXT_COMMENT_FONT_COLOR = COLUMNS[14][0];

    /**
     * カラムビューの表示位置
     */
    public static final String COLUMN_CURRENT_POSITION = COLUMNS[15][0];

    /**
     * カラムブックマーク画像の色
     */
    public static final String COLUMN_BOOKMARK_COLOR = COLUMNS[16][0];

    /**
     * カラムブックマーク/マーカー日付
     */
    public static final String COLUMN_MARKER_DATE = COLUMNS[17][0];

    /**
     * カラム更新日
     */
    public static final String COLUMN_UPDATED = COLUMNS[18][0];

    /**
     * カラム削除フラグ
     */
    public static final String COLUMN_DELETE_FLAG = COLUMNS[19][0];

    /**
     * Indexes.
     */
    private static final String[][] INDEXES = {
            {
                    // interface index
                    "abi_idx_contentsid",
                    /*
                     * contentsid
                     */
                    COLUMN_CONTENTS_ID + " ASC"}};

    /**
     * Returns the table name "all_bookmark_info". TABLE_PREFIX is built from this same value plus
     * a dot, so column names qualified with TABLE_PREFIX refer to this table.
     */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Returns the alias "bookmarkinfo" as the key name. It is not equal to the table name
     * "all_bookmark_info", so code keyed on this value will not match TABLE_NAME.
     */
    @Override
    public String getKeyName() {
        return ALIAS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[][] getColumns() {
        // Returns the shared static array itself, not a copy, so writing into the returned rows
        // changes the schema every later caller sees.
        return COLUMNS;
    }

    /**
     * IDは自動採番なので、ここで処理する。
     */
    @Override
    public ContentValues adjustValues(final ContentValues values) {

        // A null argument is passed straight back as null, and no id or date is generated.
        if (values != null) {
            // randomUUID gives a new random id on each call, so every call that reaches here
            // assigns a different key, even for identical input values.
            final UUID uuid = UUID.randomUUID();
            // The quote characters become part of the stored text: the 36-character UUID string is
            // saved as 38 characters, a double quote, the UUID and another double quote.
            final String palternVal = "\"" + uuid.toString() + "\"";
            // put replaces any _id the caller already placed in values, so a caller-supplied id
            // never survives this method.
            values.put(COLUMN_ID, palternVal);
            // The update time is stamped here as well, so a row passed through adjustValues gets
            // it even if adjustDefaults is not also applied.
            values.put(COLUMN_UPDATED, ContentProviderUtils.getCurrentDate());
        }

        // Returns the same instance it was given, changed in place, so the caller's ContentValues
        // already holds the new id and date.
        return values;
    }

    @Override
    public String getTableAlias() {
        // Builds the condition text "all_bookmark_info.delete_flag != 1". Under SQL comparison
        // rules, a row whose delete_flag is NULL also fails this test. New rows get the column
        // default 0 unless NULL is written explicitly.
        return BookmarkInfoTable.TABLE_PREFIX + BookmarkInfoTable.COLUMN_DELETE_FLAG
                + " != 1";
    }

    /**
     * INSERT,REPLACE,UPDATE時の共通処理
     */
    @Override
    public ContentValues adjustDefaults(final ContentValues values) {

        if (values != null) {
            // Only the update time is touched here. _id and every other column in values are left
            // as given, unlike adjustValues, which also replaces the id.
            values.put(COLUMN_UPDATED, ContentProviderUtils.getCurrentDate());
        }

        return values;
    }

    /**
     * Indexesを取得.
     *
     * @return Indexes
     */
    @Override
    public String[][] getIndexes() {

        // Each inner array is {index name, column expression}; here that is one index,
        // "abi_idx_contentsid", over contents_id ascending. The shared array is returned, not a
        // copy.
        return INDEXES;
    }

    /**
     * デフォルト値
     */
    @Override
    public ContentValues getDefaultValues() {

        // A new ContentValues is made on each call, so a caller may change the returned set
        // without affecting later calls.
        final ContentValues defaultValues = new ContentValues();

        // The time is taken when this method runs, so two calls made apart give different stamps.
        defaultValues.put(COLUMN_UPDATED, ContentProviderUtils.getCurrentDate());
        // VALUE_ONE is 1, the exact value the getTableAlias condition excludes, so a row written
        // with these defaults drops out of reads filtered by that condition.
        defaultValues.put(COLUMN_DELETE_FLAG, VALUE_ONE); // 1:削除済み

        return defaultValues;
    }

    /**
     * 現行バージョン番号を取得します
     *
     * @return 現行バージョン番号
     */
    public int getVersion() {
        // Fixed at 1. It is not derived from COLUMNS or INDEXES, so changing the schema does not
        // change it unless this line is edited.
        return 1;
    }

}
