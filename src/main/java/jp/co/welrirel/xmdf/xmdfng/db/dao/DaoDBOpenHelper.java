/*
 * Opens a SQLite file by name at schema version 1 with empty create and upgrade hooks, so it
 * creates no tables itself; DaoBase.createTable builds them. reCreateDB deletes the file and
 * returns a new DbOpenHelper.
 */
package jp.co.welrirel.xmdf.xmdfng.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.db.local.DbOpenHelper;

public class DaoDBOpenHelper extends SQLiteOpenHelper {

    private String _dbName = null;
    private Context mContext = null;
    private static final int DATABASE_VARSION = 1;

    public DaoDBOpenHelper(Context aContext, String dbName) {
        super(aContext, dbName, null, DATABASE_VARSION);
        _dbName = dbName;
        mContext = aContext;
    }

    /**
     * DBを削除してDbOpenHelperを作成
     *
     * @return DbOpenHelper ＤＢ接続
     */
    public DbOpenHelper reCreateDB() {
        deleteDB();
        return (new DbOpenHelper(mContext));
    }

    private void deleteDB() {
        // Opening writable, which creates the file if absent, lets the helper close it before
        // deleteDatabase removes the file.
        SQLiteDatabase db = super.getWritableDatabase();
        if (db != null) {
            super.close();
            mContext.deleteDatabase(_dbName);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase arg0) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {

    }

}
