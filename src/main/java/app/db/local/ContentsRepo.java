/*
 * Wraps a book history dao for the contents table, passing deletes, inserts and queries straight
 * through. replaceContents deletes every row and inserts the given name with a timestamp inside
 * one dao transaction. If the insert throws, the transaction ends without being marked successful.
 */
package app.db.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.welrirel.android.xmdf.app.db.dao.BookHistoryDao;

public class ContentsRepo {

    public static final String COLUMN_CONTENTS_NAME = "contentsName";
    public static final String COLUMN_TIMESTAMP = "timestamp";

    private BookHistoryDao dao = null;


    public ContentsRepo(SQLiteDatabase db) {
        dao = new BookHistoryDao(db);
    }


    /**
     * Deletes the matching rows and returns the dao's delete result.
     */
    public long deleteContentsWhere(String where, String[] whereArgs) {
        return dao.deleteWhere(where, whereArgs);
    }


    public long deleteAllContents() {
        return dao.deleteAll();
    }


    public long insertContents(ContentValues values) {
        return dao.insert(values);
    }


    public long replaceContents(String contentsName) {
        long ret = 0;

        dao.beginTransaction();
        try {
            // Deleting before inserting, inside the same transaction, is what makes this a replace
            // rather than an append.
            deleteAllContents();
            ret = dao.insertWithTimestamp(contentsName);
            dao.setTransactionSuccessful();
        } finally {
            dao.endTransaction();
        }

        return ret;
    }


    public Cursor queryContents(String[] columns, String where, String[] whereArgs, String orderBy) {
        return dao.queryWhere(columns, where, whereArgs, orderBy);
    }


    public String getLatestContentsName() {
        return dao.getLatestContentsName();
    }


    public Cursor queryAllContents() {
        return dao.queryContentsNames();
    }

}
