/*
 * Opens the ad table through SQLiteOpenHelper, which calls onCreate on first open and onUpgrade
 * when DATABASE_VERSION rises above the stored version. The insert, delete, update and query
 * helpers run on the SQLiteDatabase the caller passes in. Getting, sharing and closing that
 * database therefore stays with the caller.
 */
package jp.co.welrirel.admodule.admanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.io.File;

/**
 * The ad database of AdDataProvider: one table of ads, whose columns COL1 to COL18 the provider
 * reads by name (COL2 campaign id, COL3/COL4 and COL8/COL9 valid periods in ms, COL5 campaign
 * rate, COL10 ad weight, COL12 creative path, COL16 media flag).
 */
class AdDatabaseHelper extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "addata.db";

    static final String TABLE_NAME = "ad_data";

    private static final int DATABASE_VERSION = 1;

    /**
     * The AUTOINCREMENT _id keeps row ids from being reused after deletes. The period, rate and
     * weight columns are INTEGER, so they compare as numbers.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " COL1 TEXT, COL2 TEXT, COL3 INTEGER, COL4 INTEGER, COL5 INTEGER, COL6 TEXT,"
            + " COL7 TEXT, COL8 INTEGER, COL9 INTEGER, COL10 INTEGER, COL11 TEXT, COL12 TEXT,"
            + " COL13 TEXT, COL14 TEXT, COL15 TEXT, COL16 TEXT, COL17 TEXT, COL18 TEXT)";

    AdDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops every stored ad before recreating the empty table; while DATABASE_VERSION stays 1,
        // this runs only after that number is raised.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    long insert(ContentValues values, SQLiteDatabase db) {
        return db.insert(TABLE_NAME, null, values);
    }

    int delete(String selection, String[] selectionArgs, SQLiteDatabase db) {
        return db.delete(TABLE_NAME, selection, selectionArgs);
    }

    int update(ContentValues values, String selection, String[] selectionArgs, SQLiteDatabase db) {
        return db.update(TABLE_NAME, values, selection, selectionArgs);
    }

    Cursor query(String[] projection, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy, String limit, SQLiteDatabase db) {
        return db.query(TABLE_NAME, projection, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * Deletes the database file of the given package.
     */
    static boolean deleteDatabase(String packageName) {
        // Builds the path from the package name rather than from a Context; the result is false
        // when nothing was deleted.
        return SQLiteDatabase.deleteDatabase(new File("/data/data/" + packageName + "/databases/" + DATABASE_NAME));
    }
}
