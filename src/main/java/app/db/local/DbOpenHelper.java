/*
 * Opens a database file named by DB_NAME at version 1; the create and upgrade callbacks do
 * nothing.
 */
package app.db.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "xmdf.db";
    private static final int DB_VERSION = 1;

    private Context context;


    public DbOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    private void deleteDatabase() {
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            context.deleteDatabase(DB_NAME);
        }
    }


    /**
     * Deletes the database file and returns a fresh helper. Callers must switch to the returned
     * helper, since this method leaves the current one unchanged.
     */
    public DbOpenHelper reset() {
        deleteDatabase();
        return new DbOpenHelper(context);
    }
}
