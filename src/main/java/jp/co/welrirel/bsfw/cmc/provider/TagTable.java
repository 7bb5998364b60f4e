/*
 * Declares mst_tag: tags with a TEXT primary key tag_id, a required name, a display order, create
 * and update dates, and a delete_flag defaulting to 0. It also names three system tags with ids
 * "0", "-1" and "-2". adjustValues replaces any tag_id with a new UUID wrapped in single quotes
 * and stamps create_date. onUpgrade writes the three system tags with their fixed ids straight
 * through SQLiteDatabase, so those rows never pass through adjustValues. Unlike the other
 * soft-deleting tables here, it defines no delete filter condition and no default value set.
 */
package jp.co.welrirel.bsfw.cmc.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.UUID;

/**
 * タグインターフェース
 */
public class TagTable extends TableSchema {

    /**
     * ALIAS名
     */
    public final static String ALIAS = "tag";

    /**
     * テーブル名
     */
    public final static String TABLE_NAME = "mst_tag";

    /**
     * システムタグID 0
     */
    public final static String SYSTEM_TAG_ID_0 = "0";

    /**
     * システムタグ名 0
     */
    public final static String SYSTEM_TAG_NAME_0 = "お気に入り";

    /**
     * システムタグID -1
     */
    public final static String SYSTEM_TAG_ID_1 = "-1";

    /**
     * システムタグ名 -1
     */
    public final static String SYSTEM_TAG_NAME_1 = "シークレット";

    /**
     * システムタグID -2
     */
    public final static String SYSTEM_TAG_ID_2 = "-2";

    /**
     * システムタグ名 -2
     */
    public final static String SYSTEM_TAG_NAME_2 = "非表示";

    /**
     * テーブル名
     */
    public final static String TABLE_PREFIX = TABLE_NAME + ".";

    /**
     * カラム情報
     */
    public final static String[][] COLUMNS = {
            {
                    /**
                     * 0:タグID
                     */
                    "tag_id",
                    /**
                     * 主キー
                     */
                    "TEXT PRIMARY KEY"},
            {
                    /**
                     * 1:タグ名
                     */
                    "tag_name",
                    /**
                     * NOT NULL
                     */
                    "TEXT NOT NULL"},
            {
                    /**
                     * 2:表示順番
                     */
                    "show_number",
                    "INTEGER"},
            {
                    /**
                     * 3:作成日
                     */
                    "create_date",
                    "TEXT"},
            {
                    /**
                     * 4:更新日
                     */
                    "update_date",
                    "TEXT"},
            {
                    /**
                     * 5:削除フラグ
                     */
                    "delete_flag",
                    /**
                     * 0:未削除 1:削除
                     */
                    "INTEGER DEFAULT 0"}};

    /**
     * カラムタグID
     */
    public static final String COLUMN_TAG_ID = COLUMNS[0][0];

    /**
     * カラムタグ名
     */
    public static final String COLUMN_TAG_NAME = COLUMNS[1][0];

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

    /**
     * IDは自動採番なので、ここで処理する。
     */
    @Override
    public ContentValues adjustValues(final ContentValues values) {

        // A null argument is returned as null with nothing generated.
        if (values != null) {
            final UUID uuid = UUID.randomUUID();
            // The single quotes are stored as part of the id, giving 38 characters for a
            // 36-character UUID. BookmarkInfoTable uses double quotes instead, so ids from the two
            // tables are not formatted alike.
            final String palternVal = "'" + uuid.toString() + "'";
            // This overwrites any tag_id the caller supplied, including a system id such as "0",
            // so system tags cannot be created through this method.
            values.put(COLUMN_TAG_ID, palternVal);
            // Only create_date is stamped; update_date is not set by this method.
            values.put(COLUMN_CREATE_DATE, ContentProviderUtils.getCurrentDate());
        }

        return values;
    }

    @Override
    public String[][] getColumns() {

        // Six columns, indexed 0 to 5 by the COLUMN_ constants.
        return COLUMNS;
    }

    @Override
    public String getKeyName() {

        // Key "tag" versus table "mst_tag".
        return ALIAS;
    }

    @Override
    public String getTableName() {

        return TABLE_NAME;
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db) {

        // A single ContentValues is reused for all three rows.
        final ContentValues tmpValues = new ContentValues();
        // お気に入り
        tmpValues.put(COLUMN_TAG_ID, "0");
        // All three system tags get show_number 1, so ordering by show_number alone does not
        // separate them.
        tmpValues.put(COLUMN_SHOW_NUMBER, 1);
        // The name is a literal equal to SYSTEM_TAG_NAME_0, so changing the constant does not
        // change the inserted text.
        tmpValues.put(COLUMN_TAG_NAME, "お気に入り");
        // tag_id is the primary key, so if "0" already exists this insert returns -1 instead of
        // throwing, and the later inserts still run. delete_flag takes its default of 0, and both
        // dates stay NULL.
        db.insert(TABLE_NAME, null, tmpValues);

        // Each row sets the same three keys, so they would be overwritten anyway. Clearing keeps
        // any key added to one row from carrying into the next.
        tmpValues.clear();

        // シークレット
        tmpValues.put(COLUMN_TAG_ID, "-1");
        tmpValues.put(COLUMN_SHOW_NUMBER, 1);
        // Literal equal to SYSTEM_TAG_NAME_1, with the id matching SYSTEM_TAG_ID_1.
        tmpValues.put(COLUMN_TAG_NAME, "シークレット");
        db.insert(TABLE_NAME, null, tmpValues);

        tmpValues.clear();

        // 非表示
        tmpValues.put(COLUMN_TAG_ID, "-2");
        tmpValues.put(COLUMN_SHOW_NUMBER, 1);
        // Literal equal to SYSTEM_TAG_NAME_2, with the id matching SYSTEM_TAG_ID_2.
        tmpValues.put(COLUMN_TAG_NAME, "非表示");
        db.insert(TABLE_NAME, null, tmpValues);
    }

}
