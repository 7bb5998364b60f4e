/*
 * Declares the mst_config key/value table, whose key column is UNIQUE TEXT and whose values are
 * TEXT. It also names the keys expected in it, such as db_version, max_db_version, app_ver and
 * restoration_flag_302. onUpgrade seeds a single row straight through SQLiteDatabase, setting
 * db_version to 5. FLAG_1 to FLAG_3 are plain integer constants that the table code does not read.
 */
package jp.co.welrirel.bsfw.cmc.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * コンフィグインターフェース
 */
public class ConfigTable extends TableSchema {

    /**
     * データベースバージョンキー
     */
    public final static String KEY_DB_VERSION = "db_version";

    /**
     * データベース最大バージョンキー
     */
    public final static String KEY_MAX_DB_VERSION = "max_db_version";

    /**
     * アプリケーションバージョンキー
     */
    public final static String KEY_APP_VER = "app_ver";

    /**
     * アプリケーション最大バージョンキー
     */
    public final static String KEY_MAX_APP_VER = "max_app_ver";

    /**
     * リストアフラグキー
     */
    public final static String KEY_RESTORATION_FLAG = "restoration_flag_302";

    /**
     * フラグ 1
     */
    public final static int FLAG_1 = 1;

    /**
     * フラグ 2
     */
    public final static int FLAG_2 = 2;

    /**
     * フラグ 3
     */
    public final static int FLAG_3 = 3;

    /**
     * ALIAS名
     */
    public final static String ALIAS = "config";

    /**
     * テーブル名
     */
    public final static String TABLE_NAME = "mst_config";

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
            "_id", "INTEGER PRIMARY KEY AUTOINCREMENT"
    }, {
            /**
             * 1:KEY
             */
            "key",
            /**
             * 一意
             */
            "TEXT UNIQUE"
    }, {
            /**
             * 2:VALUE
             */
            "value", "TEXT"
    }};

    /**
     * カラムID
     */
    public static final String COLUMN_ID = COLUMNS[0][0];

    /**
     * カラムキー
     */
    public static final String COLUMN_KEY = COLUMNS[1][0];

    /**
     * Valueカラム
     */
    public static final String COLUMN_VALUE = COLUMNS[2][0];

    @Override
    public String[][] getColumns() {
        // Three columns: an autoincrement _id, the unique key and the value.
        return COLUMNS;
    }

    @Override
    public String getKeyName() {
        // Key name "config", distinct from the table name "mst_config".
        return ALIAS;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db) {
        // _id is left out, so AUTOINCREMENT assigns it when the row is inserted.
        final ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_KEY, KEY_DB_VERSION);
        // The integer 5 goes into a column with TEXT affinity, so SQLite converts it and stores
        // the text "5"; readers get the string form back.
        initialValues.put(COLUMN_VALUE, 5);
        // Because key is UNIQUE, this insert fails if a db_version row already exists.
        // SQLiteDatabase.insert reports that by returning -1 instead of throwing, and the existing
        // value stays as it was, so calling this again does not reset db_version to 5.
        db.insert(TABLE_NAME, null, initialValues);
    }

}
