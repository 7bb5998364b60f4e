/*
 * Describes the key/value configuration table that the provider serves: clients reach it under the
 * URI path "config", while SQL runs against the SQLite table "mst_config". Each row has an
 * autoincrement "_id", a "key" that must be unique and a text "value". The DbTable base class
 * turns these constants into the CREATE TABLE statement.
 */
package jp.co.welrirel.bsfw.serversync.provider;

/**
 * This is configuration table
 *
 */
public class ConfigTable extends DbTable {

    /** Table name */
    public static final String TABLE_NAME       = "config";  // Path
    /**
     * getPath returns TABLE_NAME and getTableName returns this name, so the provider's URI lookup
     * uses "config" and every generated SQL statement uses "mst_config".
     */
    public static final String MST_TABLE_NAME   = "mst_config";
    //Column
    public static final String COLUMN_ID     = "_id";
    public static final String COLUMN_KEY    = "key";
    public static final String COLUMN_VALUE  = "value";

    /**
     * Prefix of table name for creating SQL
     */
    public static final String MST_PREFIX = MST_TABLE_NAME + ".";

    /**
     * Column of table mst_config
     */
    public static final String[][] COLUMNS = {
            {COLUMN_ID,     "INTEGER PRIMARY KEY AUTOINCREMENT"},
            {COLUMN_KEY,    "TEXT UNIQUE"},
            {COLUMN_VALUE,  "TEXT"},
    };

    /**
     * getColumns
     * @return
     * @see jp.co.welrirel.bsfw.serversync.provider.DbTable#getColumns()
     */
    @Override
    public String[][] getColumns() {
        return COLUMNS;
    }

    /**
     * Get path
     * @return
     * @see jp.co.welrirel.bsfw.serversync.provider.DbTable#getPath()
     */
    @Override
    public String getPath() {
        return TABLE_NAME;
    }

    /**
     * Get table name
     * @return
     * @see jp.co.welrirel.bsfw.serversync.provider.DbTable#getTableName()
     */
    @Override
    public String getTableName() {
        return MST_TABLE_NAME;
    }
}
