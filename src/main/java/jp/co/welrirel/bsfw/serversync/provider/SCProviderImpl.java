/*
 * A ContentProvider over one SQLite database. onCreate registers table descriptors in the static
 * URI_TABLE, keyed by URI path, then builds the database helper. Each delete, insert, query or
 * update call gets the helper and a writable database, finds the table by the URI's last path
 * segment, and runs against that table's getTableName. The nested helper creates every registered
 * table with its indexes on first creation, runs version-specific steps on upgrade, and drops and
 * rebuilds everything on downgrade. Its callbacks depend on URI_TABLE already being filled.
 */
package jp.co.welrirel.bsfw.serversync.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import jp.co.welrirel.bsfw.serversync.SyncUtils;
import jp.co.welrirel.bsfw.utils.DatabaseMigrator;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * ContentProvider for ServerSync
 */
public final class SCProviderImpl extends ContentProvider {
    private static final String LogTag = "SCProviderImpl";
    /** Database version */
    private static final int DB_VERSION = 4;

    /** Authority of content provider*/
    public static final String AUTHORITY = ProviderContract.AUTHORITY;

    /** Database name */
    private static final String DB_NAME = "serversync.db";

    /** Table name list */
    private static Hashtable<String, DbTable> URI_TABLE;

    /** Helper class for upgrade/creating database at ContentProvider */
    private static class ProviderDbHelper extends BaseDbHelper {
        /**
         * Constructor
         *
         * @param context
         * @param name
         */
        public ProviderDbHelper(final Context context, final String name) {
            // Passes DB_VERSION so that opening an older file leads into onUpgrade and a newer one
            // into the downgrade branch.
            super(context, name, null, DB_VERSION);
        }

        /**
         * function for migrate data.<br />
         * "mst_downloads" table creates if not exists in database.<br />
         *
         * @param db
         */
        private void migrateDownloads(SQLiteDatabase db) {
            // Requires the "downloads" entry to be a DownloadColumns so its createTable can run. A
            // java.sql.SQLException is printed but not rethrown, so the rest of the upgrade
            // continues.
            if (URI_TABLE == null) {
                ErrorLogger.logDebug(LogTag, "URI_TABLE is null");
                return;
            }

            DbTable table = URI_TABLE.get("downloads");
            if ((table != null) && (table instanceof DownloadColumns)) {
                DownloadColumns download = (DownloadColumns)table;

                try {
                    download.createTable(db);
                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                }
            } else {
                if (table == null) {
                    ErrorLogger.logDebug(LogTag, "mst_downloads is null.");
                } else {
                    ErrorLogger.logDebug(LogTag, "invalid table:" + table.getTableName());
                }
            }
        }

        /**
         * function for migrate data.<br />
         * "mst_cloudshelf" table creates if not exists in database.<br />
         *
         * @param db
         */
        private void createCloudShelf(SQLiteDatabase db) {
            if (URI_TABLE == null) {
                ErrorLogger.logDebug(LogTag, "URI_TABLE is null");
                return;
            }

            // Creates the "cloudShelf" table and its plain indexes, then runs its hook. Unique
            // indexes are left to createCloudShelfIndexes.
            DbTable table = URI_TABLE.get("cloudShelf");
            if ((db == null) || (table == null)) {
                if (table == null) {
                    ErrorLogger.logDebug(LogTag, "mst_cloudshelf is null.");
                } else {
                    ErrorLogger.logDebug(LogTag, "invalid table:" + table.getTableName());
                }
                return;
            }

            String sql = table.getCreateTableSql();
            db.execSQL(sql);

            String[] indexes = table.getCreateIndexSql();
            if (indexes != null) {
                for (int i = 0; i < indexes.length; i++) {
                    db.execSQL(indexes[i]);
                }
            }
            table.onTableCreated(db);
        }

        /**
         * function for migrate data.<br />
         * Unique indexes for "mst_cloudshelf" table are created in database.<br />
         *
         * @param db
         */
        private void createCloudShelfIndexes(SQLiteDatabase db) {
            if (URI_TABLE == null) {
                ErrorLogger.logDebug(LogTag, "URI_TABLE is null");
                return;
            }

            DbTable table = URI_TABLE.get("cloudShelf");
            if ((db == null) || (table == null)) {
                if (table == null) {
                    ErrorLogger.logDebug(LogTag, "mst_cloudshelf is null.");
                } else {
                    ErrorLogger.logDebug(LogTag, "invalid table:" + table.getTableName());
                }

                return;
            }

            // Creates only the unique indexes. onTableCreated runs here too, so on an upgrade from
            // version 1 or 2 to 4 the hook runs twice for this table.
            String[] indexes = table.getCreateUniqueIndexSql();
            if (indexes != null) {
                for (int i = 0; i < indexes.length; i++) {
                    db.execSQL(indexes[i]);
                }
            }
            table.onTableCreated(db);
        }

        /** {@inheritDoc} */
        @Override
        public void onCreate(SQLiteDatabase db) {

            // Creating an empty map keeps the enumeration below valid. In that case no tables are
            // created, because tables exist only after the provider's onCreate has registered
            // them.
            if (URI_TABLE == null) {
                URI_TABLE = new Hashtable<String, DbTable>();
            }

            Enumeration<DbTable> en = URI_TABLE.elements();
            if (en != null) {
                while (en.hasMoreElements()) {
                    DbTable table = en.nextElement();
                    if ((db != null) && (table != null)) {
                        // Per table the order is: table, plain indexes, unique indexes, hook. The
                        // index statements need the table to exist first. Hashtable gives no fixed
                        // order across tables.
                        db.execSQL(table.getCreateTableSql());

                        String[] indexes = table.getCreateIndexSql();
                        if (indexes != null) {
                            for (int i = 0; i < indexes.length; i++) {
                                db.execSQL(indexes[i]);
                            }
                        }
                        indexes = table.getCreateUniqueIndexSql();
                        if (indexes != null) {
                            for (int i = 0; i < indexes.length; i++) {
                                db.execSQL(indexes[i]);
                            }
                        }
                        table.onTableCreated(db);
                    }
                }
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

            if (oldVersion == newVersion) {
                return;
            }

            // Downgrade drops every registered table and its plain indexes, then onCreate rebuilds
            // them at the current schema, so stored rows are lost.
            if (oldVersion > newVersion) {
                // Downgrade
                if (URI_TABLE == null) {
                    URI_TABLE = new Hashtable<String, DbTable>();
                }

                Enumeration<DbTable> en = URI_TABLE.elements();
                if (en != null) {
                    while (en.hasMoreElements()) {
                        DbTable table = en.nextElement();
                        if ((db != null) && (table != null)) {
                            db.execSQL(table.getDropTableSql());

                            String[] drops = table.getDropIndexSql();
                            if (drops != null) {
                                for (int i = 0; i < drops.length; i++) {
                                    db.execSQL(drops[i]);
                                }
                            }
                        }
                    }
                }
                onCreate(db);
            } else {
                // Upgrade
                ErrorLogger.logWarn(LogTag, "start upgrading." +
                            " oldVer:" + oldVersion +
                            " newVer:" + newVersion);

                // version up from v.1 to v.2
                if ((oldVersion == 1) && (newVersion == 2)) {
                    // create downloads
                    migrateDownloads(db);

                // version up from v.1 or v.2 to v.3
                } else if ((oldVersion < newVersion) && (newVersion == 3)) {

                    // Upgrading from 1 to 3 creates downloads and then cloud shelf. Upgrading from
                    // 2 to 3 creates only cloud shelf.
                    if (oldVersion == 1) {
                        // create downloads
                        migrateDownloads(db);
                    }

                    createCloudShelf(db);

                // version up to latest version
                } else if ((oldVersion < newVersion) && (newVersion == DB_VERSION)) {

                    // Traced for DB_VERSION 4: from 1 it runs downloads, cloud shelf and unique
                    // indexes; from 2 it runs cloud shelf and unique indexes; from 3 it runs only
                    // the unique indexes. Any other pair of versions only logs.
                    if (oldVersion == 1) {
                        // create downloads
                        migrateDownloads(db);
                    }

                    // version up from v.1 or v.2
                    if ((oldVersion == 1) || (oldVersion == 2)) {
                        createCloudShelf(db);
                    }

                    // unique indexes of cloud shelf
                    createCloudShelfIndexes(db);
                }

                ErrorLogger.logWarn(LogTag, "end upgradging");
            }
        }
    };

    /**
     * The single helper behind every URI. It stays null until onCreate assigns it.
     */
    private ProviderDbHelper sdDBHelper;
    private ProviderDbHelper preDBHelper;

    /** Onject of Helper class of database */
    private ProviderDbHelper getDatabaseHelper(final Uri uri) {
        // The uri is not consulted. Before onCreate this returns null, which every caller turns
        // into an SQLException.
        return sdDBHelper;
   }

    /** Getting count of changed records in the last statement */
    private int lastChangeCount(final SQLiteDatabase db) {
        // the result count of changed records
        int resultCount = 0;

        Cursor cursor = db.rawQuery("select changes()",null);
        resultCount = cursor != null? cursor.getCount():0;

        if (resultCount != 0) {
            // move cursor to head
            cursor.moveToFirst();
            resultCount = cursor.getInt(0);
            cursor.close();
        }

        return resultCount;
    }


    /** Generating SQL of "delete" */
    private String makeDeleteSQL(final String tableName,
                                 final String where,
                                 final String[] whereArgs) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("DELETE FROM ").append(tableName);

        // add condition to SQL
        if (!TextUtils.isEmpty(where)) {
            buffer.append(" WHERE ").append(where);
        }

        // configure argument
        if (whereArgs != null) {
            for (int i = 0; i < whereArgs.length; i++) {
                int index = buffer.indexOf("?"); // get position of conditional marker
                if (index != -1) {
                    // replace conditional marker with value
                    buffer.replace(index, (index+1), whereArgs[i]);
                }
            }
        }

        return buffer.toString();
    }

    /** Generating SQL of "insert" */
    private String makeInsertSQL(final String tableName,
                                 final ContentValues values) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("INSERT INTO ").append(tableName);

        // value part of SQL
        StringBuilder valString=new StringBuilder(40);

        if (values != null && values.size() > 0) {
            // create SQL column part
            Set<Entry<String, Object>> vSet = values.valueSet();
            Iterator<Entry<String, Object>> iter = vSet.iterator();

            // insert SQL column part
            buffer.append('(');
            boolean needSeparator = false;

            while(iter.hasNext()) {
                if (needSeparator) {
                    buffer.append(", ");
                    valString.append(", ");
                }
                needSeparator = true;

                Entry entry = (Entry)iter.next();
                buffer.append(entry.getKey());

                // if the data type is byte, the double quotation marks
                // if type is of type boolean, add quotation marks.
                if (entry.getValue() instanceof byte[]) {
                    valString.append("\"").append(new String((byte[])entry.getValue())).append("\"");
                } else if (entry.getValue() instanceof Boolean) {
                    valString.append("\"").append(entry.getValue()).append("\"");
                } else {
                    valString.append(entry.getValue());
                }
            }
            buffer.append(')');
        } else {
            // no values: insert NULL
            buffer.append("() ");
            valString.append("NULL");
        }

        buffer.append(" VALUES(").append(valString).append(")");

        return buffer.toString();
    }

    /** Generating SQL of "update" */
    private String makeUpdateSQL(final String tableName,
                                 final ContentValues values,
                                 final String where,
                                 final String[] whereArgs) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("UPDATE ").append(tableName);
        buffer.append(" SET ");

        Set<Entry<String, Object>> vSet = values.valueSet();
        Iterator<Entry<String, Object>> iter = vSet.iterator();

        // processing of a data to update
        while (iter.hasNext()) {
            Entry entry = (Entry)iter.next();
            // get key
            buffer.append(entry.getKey());
            buffer.append("=");
            // get value
            buffer.append(entry.getValue());

            if (iter.hasNext()) {
                buffer.append(", ");
            }
        }

        // add condition part
        if (!TextUtils.isEmpty(where)) {
            buffer.append(" WHERE ").append(where);
        }

        // configure argument
        if (whereArgs != null) {
            for (int i = 0; i < whereArgs.length; i++) {
                int index = buffer.indexOf("?"); // get position of conditional marker
                if (index != -1) {
                    // replace conditional marker with value
                    buffer.replace(index, (index+1), whereArgs[i]);
                }
            }
        }

        return buffer.toString();
    }

    /** {@inheritDoc} */
    @Override
    public int delete(final Uri uri, final String where, final String[] whereArgs) {
        if (uri == null) {
            throw new IllegalArgumentException("Unknown URL");
        }

        BaseDbHelper dbHelper = getDatabaseHelper(uri);
        if (dbHelper == null) {
            throw new SQLException("Cannot get Database Helper");
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLException("Cannot get Database");
        }

        if (URI_TABLE == null) {
            throw new SQLException("Table name list not found");
        }
        DbTable table = URI_TABLE.get(uri.getLastPathSegment());

        if(table == null){
            throw new IllegalArgumentException("Table name cannot found :Unknown URL " + uri);
        }

        return db.delete(table.getTableName(), where, whereArgs);
    }

    /** {@inheritDoc} */
    @Override
    public String getType(final Uri uri) {
        return null;
    }

    /** Get "selection" of SQL from array of "DBTable" and"selection" of argument */
    public String getSelections(final ArrayList<DbTable> tables,
                                final String selection) {
        // Joins the caller's selection with each table's extra where clause using AND. For
        // example, "a=1" plus one table returning "b=2" gives "a=1 AND b=2". A null selection with
        // no clauses gives "". tables must not be null.
        StringBuffer buffer = new StringBuffer();

        if (selection != null) {
            buffer.append(selection);
        }
        for (int i = 0; i < tables.size(); i++) {
            // get "selection" of SQL from "DBTable" object
            DbTable table = tables.get(i);
            String where = table.getWhereClause();
            if (where != null) {
                if (buffer.length() != 0) {
                    buffer.append(" AND ");
                }
                buffer.append(where);
            }
        }
        return buffer.toString();
    }

    /** Get table join clause from "DbTable" array */
    public String getTableName(final ArrayList<DbTable> tables) {
        // Builds a comma list, which SQLite treats as a cross join. For example, [ConfigTable]
        // gives "mst_config". An empty list makes deleteCharAt(-1) throw
        // StringIndexOutOfBoundsException.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < tables.size(); i++) {
            DbTable table = tables.get(i);
            //table name combination processing
            buffer.append(table.getTableName()).append(",");
        }

        // delete trailing comma
        buffer.deleteCharAt(buffer.length()-1);

        return buffer.toString();
    }

    /** Get "DBTable" array */
    public ArrayList<DbTable> getTables(String uri) {
        // Splits a path such as "config,downloads" into registered tables in order. One unknown
        // name throws IllegalArgumentException and fails the whole call. A segment of only commas
        // splits to an empty array and yields an empty list.
        String[] names= uri.split(",");
        DbTable t;
        ArrayList<DbTable> tables = new ArrayList<DbTable>();
        if (names != null) {
            for (int i =0; i < names.length; i++) {
                t = URI_TABLE.get(names[i]);

                if (t == null) {
                    throw new IllegalArgumentException("Unknown URL" + ": table uri = " + names[i]);
                }
                tables.add(t);
            }
        }
        return tables;
    }

    /** {@inheritDoc}
     *
     * Processing for insert includes transaction control(transaction start/commit/rollback)<br />
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {

        if (uri == null) {
            throw new IllegalArgumentException("Unknown URL");
        }
        BaseDbHelper dbHelper = getDatabaseHelper(uri);
        if (dbHelper == null) {
            throw new SQLException("Cannot get Database Helper");
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLException("Cannot get Database");
        }

        // processing for database transaction
        if (uri.getLastPathSegment().equals(ProviderContract.PATH_TRANSACTION)) {
            db.beginTransaction();
            return null;
        } else if (uri.getLastPathSegment().equals(ProviderContract.PATH_COMMIT)) {
            db.setTransactionSuccessful();
            db.endTransaction();
            return null;
        } else if(uri.getLastPathSegment().equals(ProviderContract.PATH_ROLLBACK)) {
            // endTransaction without setTransactionSuccessful discards every change made since the
            // begin.
            db.endTransaction();
            return null;
        }

        // Checked only after the transaction paths, so those paths accept null values.
        if (values == null) {
            throw new SQLException("Faild to insert: values is null " + uri);
        }

        // DB insert to table
        if (URI_TABLE == null) {
            throw new SQLException("Table name list not found");
        }
        DbTable table = URI_TABLE.get(uri.getLastPathSegment());
        if (table == null) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // Unescape the SQL strings in values.
        ContentValues newValues = SyncUtils.unquoteValues(values);

        // insert row
        long rowId = -1;
        try {
            // Any exception is logged and swallowed. rowId then stays -1, and the check below
            // reports the failure as SQLException, so the cause appears only in the debug log.
            rowId = db.insertOrThrow(table.getTableName(), null, newValues);
        } catch (Exception e) {
            ErrorLogger.logDebug(LogTag, "Exception = " + e.getMessage());
        }

        if (rowId <= 0) {
            throw new SQLException("Faild to insert: row into " + uri);
        }
        return Uri.withAppendedPath(uri, Long.toString(rowId));
    }

     /** {@inheritDoc} */
    @Override
    public boolean onCreate() {
        // Tables are registered before the helper is built, so the helper's onCreate and onUpgrade
        // find them in URI_TABLE.
        if (URI_TABLE == null) {
            URI_TABLE = new Hashtable<String, DbTable>();
        }

        // Table setting
        DbTable table;
        // The helper's migrations look up these descriptors under the keys "downloads" and
        // "cloudShelf", so those entries must be registered under those paths.
        table = new DownloadColumns();
        URI_TABLE.put(table.getPath(), table);

        table = new CloudShelfColumns();
        URI_TABLE.put(table.getPath(), table);

        table = new ConfigTable();
        URI_TABLE.put(table.getPath(), table);

        // Runs before the helper for DB_NAME is constructed, so the migrator's work on that file
        // happens before this provider's helper exists.
        DatabaseMigrator.moveDatabase(getContext(),
                "/data/data/jp.co.welrirel.bsfw.serversync.service/databases/",
                DB_NAME);
        sdDBHelper = new ProviderDbHelper(getContext(), DB_NAME);

        return true;
    }

        /** Grouped and sorted items */
        private static final String GROUPBY = "GROUP BY ";
        /**
         * The trailing space is part of each marker, and matching is case-sensitive, so "order by"
         * or "ORDER  BY" is not recognised.
         */
        private static final String ORDERBY = "ORDER BY ";
        /** Conditional items */
        private static final String HAVING = "HAVING ";
        /** Maximum number of items */
        private static final String LIMIT = "LIMIT ";

    /** {@inheritDoc} */
    @Override
    public Cursor query(final Uri uri,
                        final String[] projection,
                        final String selection,
                        final String[] selectionArgs,
                        final String sortOrder) {

        if (uri == null) {
            throw new IllegalArgumentException("Unknown URL");
        }
        BaseDbHelper dbHelper = getDatabaseHelper(uri);
        if (dbHelper == null) {
            throw new SQLException("Cannot get Database Helper");
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLException("Cannot get Database");
        }

        if (URI_TABLE == null) {
            throw new SQLException("Table name list not found");
        }

        // get DBTable list
        ArrayList<DbTable> array = getTables(uri.getLastPathSegment());
        // set from domain
        String table;
        // The last path segment may name several tables separated by commas. Their SQL names form
        // the FROM part.
        table = getTableName(array);

        String sortOrderBy = null;
        String groupBy = null;
        String having = null;
        String limt = null;
        // sortOrder carries every tail clause and is cut from the end. For "GROUP BY key HAVING
        // count(*)>1 ORDER BY key LIMIT 10" the steps give limit "10", order "key ", having
        // "count(*)>1 " and group "key ". Text without the "ORDER BY " marker, such as "key ASC",
        // leaves the order null. Text before "GROUP BY " is dropped.
        if (sortOrder != null) {

            String sortOrderWork = sortOrder;

            // get limit
            int limitAndLater = sortOrderWork.indexOf(LIMIT);
            if (limitAndLater != -1) {
                limt = sortOrderWork.substring(limitAndLater + LIMIT.length());
                sortOrderWork = sortOrderWork.substring(0, limitAndLater);
            }

            // get order by
            int orderByAndLater = sortOrderWork.indexOf(ORDERBY);
            if (orderByAndLater != -1) {
                sortOrderBy = sortOrderWork.substring(orderByAndLater + ORDERBY.length());
                sortOrderWork = sortOrderWork.substring(0, orderByAndLater);
            }

            // get having
            int havingAndLater = sortOrderWork.indexOf(HAVING);
            if (havingAndLater != -1) {
                having = sortOrderWork.substring(havingAndLater + HAVING.length());
                sortOrderWork = sortOrderWork.substring(0, havingAndLater);
            }

            // get group by
            int groupbyAndLater = sortOrderWork.indexOf(GROUPBY);
            if (groupbyAndLater != -1) {
                groupBy = sortOrderWork.substring(groupbyAndLater + GROUPBY.length());
            }
        }

        // Clauses whose markers were absent stay null. selectionArgs are bound by
        // SQLiteDatabase.query.
        Cursor c = db.query(table, projection, selection, selectionArgs, groupBy, having, sortOrderBy, limt);

        return c;
    }

    /** {@inheritDoc} */
    @Override
    public int update(final Uri uri,
                      final ContentValues values,
                      final String where,
                      final String[] whereArgs) {
        if (uri == null) {
            throw new IllegalArgumentException("Unknown URL");
        }
        // A null values argument is rejected before any database access.
        if (values == null) {
            throw new SQLException("Faild to update: values is null " + uri);
        }

        BaseDbHelper dbHelper = getDatabaseHelper(uri);
        if (dbHelper == null) {
            throw new SQLException("Cannot get Database Helper");
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLException("Cannot get Database");
        }

        if (URI_TABLE == null) {
            throw new SQLException("Table name list not found");
        }

        // get a table name from ContentUri
        DbTable table;
        table = URI_TABLE.get(uri.getLastPathSegment());
        if(table == null) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        // Unescape the SQL strings in values.
        ContentValues newValues = SyncUtils.unquoteValues(values);

        // update rows
        return db.update(table.getTableName(), newValues, where, whereArgs);
    }
}
