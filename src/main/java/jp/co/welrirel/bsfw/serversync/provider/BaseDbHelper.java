/*
 * Abstract SQLiteOpenHelper base that passes the database name, cursor factory and schema version
 * unchanged to the platform helper; subclasses supply onCreate and onUpgrade.
 */
package jp.co.welrirel.bsfw.serversync.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the sync provider's database helpers: an SQLiteOpenHelper of the database file that
 * SCProviderImpl names.
 */
public abstract class BaseDbHelper extends SQLiteOpenHelper {

    public BaseDbHelper(final Context context, final String name,
            final SQLiteDatabase.CursorFactory factory, final int version) {
        super(context, name, factory, version);
    }
}
