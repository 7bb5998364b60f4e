/*
 * Base class for the provider's table descriptors. A subclass supplies a table name, a URI path
 * and [name, type] column pairs, and may supply index definitions. This class builds CREATE, DROP
 * and ALTER SQL strings from them, which the provider's database helper executes on create,
 * upgrade and downgrade. The prepareInsert, prepareUpdate, getWhereClause, onTableCreated and
 * getDefaultValues hooks default to pass-through or no-op, so a subclass overrides only what it
 * needs.
 */
package jp.co.welrirel.bsfw.serversync.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * abstract class as a table
 *
 */
public abstract class DbTable {

    private final static String TAG = "e";

    /**
     * The column name index for [String column name, String column type]
     */
    protected static final int COLUMN_NAME_INDEX = 0;

    /**
     * The column-type index for [String column name, String column type]
     * @see COLUMN_NAME_INDEX
     */
    protected static final int COLUMN_TYPE_INDEX = 1;

    /**
     * Adding columns in table.
     * @param db
     * @param columnIndex
     * @param columns
     * @throws SQLException
     */
    protected void addColumn(final SQLiteDatabase db,
            final int columnIndex,
            final String[][] columns)  throws SQLException {
        // Returns quietly, logging only at debug level, on a null db, an empty array, an index
        // past the end, or a first row with fewer than two entries. A negative columnIndex passes
        // this check, so callers must keep it at zero or above.
        if (db == null
                || columns == null
                || columns.length == 0
                || columns.length <= columnIndex
                || columns[0].length <=1) {
            ErrorLogger.logDebug(TAG, "invalid param");
            return;
        }

        String[] column = columns[columnIndex];
        String columnName = column[COLUMN_NAME_INDEX];
        String columnType = column[COLUMN_TYPE_INDEX];
        if (columnName == null
                || columnType == null
                || columnName.length() == 0
                || columnType.length() == 0) {
            ErrorLogger.logDebug(TAG, "invalid column");
            return;
        }

        // With ConfigTable and the row {"value", "TEXT"} this builds "ALTER TABLE mst_config ADD
        // COLUMN value TEXT".
        String tableName = getTableName();
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ").append(tableName)
            .append(" ADD COLUMN ").append(columnName)
            .append(" ").append(columnType);

        db.execSQL(sql.toString());

        // Logged at warn level and only after execSQL returns, so an exception from execSQL skips
        // the log.
        ErrorLogger.logWarn(TAG, String.format(
                "ALTER TABLE %s ADD COLUMN %s %s"
                , tableName
                , columnName
                , columnType));
    }

    /**
     * Call before execute insert SQL.<br>
     * Return values that use by execute.<br>
     *
     * @param values
     * @return
     */
    public ContentValues prepareInsert(final ContentValues values) {
        return values;
    }

    /** Additional where clause of the table */
    public String getWhereClause() {
        return null;
    }

    /**
     * Before executing the SQL update<br>
     * The returns the values we want to use for the execution
     *
     * @param values
     * @return
     */
    public ContentValues prepareUpdate(final ContentValues values) {
        return values;
    }

    /**
     * Generating SQL to create an index
     *
     * @return
     */
    public String[] getCreateIndexSql() {
        // Each definition row is [indexName, column list]. For example {"idx_key", "key"} on
        // ConfigTable gives "CREATE INDEX idx_key ON mst_config (key);". Null means the table has
        // no indexes, and callers check for it.
        String[][] index = getIndexDefinitions();
        if (index == null) {
            return null;
        }

        String[] sql = new String[index.length];
        for (int i = 0; i < index.length; i++) {
            sql[i] = new StringBuffer()
                  .append("CREATE ")
                  .append("INDEX")
                  .append(" ")
                  .append(index[i][0])
                  .append(" ON ")
                  .append(getTableName())
                  .append(" (")
                  .append(index[i][1])
                  .append(");").toString();
        }
        // return sql[]
        return sql;

    }

    /**
     * Generating SQL to create table
     *
     * @return
     */
    public String getCreateTableSql() {
        // Appends "name type," for every column, then cuts the final comma. ConfigTable gives
        // "CREATE TABLE IF NOT EXISTS mst_config (_id INTEGER PRIMARY KEY AUTOINCREMENT,key TEXT
        // UNIQUE,value TEXT);".
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (");
        String[][] columns = getColumns();
        // A null column array yields an empty string rather than a partial statement.
        if (columns == null) {
            // no columns defined
            return "";
        }
        for (int i = 0; i < columns.length; i++) {
            String[] column = columns[i];
            sql.append(column[0]).append(" ").append(column[1]).append(",");
        }
        sql.delete(sql.length() - 1, sql.length());
        sql.append(");");

        return sql.toString();
    }

    /**
     * Generating SQL to create unique index
     *
     * @return
     */
    public String[] getCreateUniqueIndexSql() {
        // Same row layout as getIndexDefinitions, [indexName, column list], but the statements use
        // CREATE UNIQUE INDEX.
        String[][] index = getUniqueIndexDefinitions();
        if (index == null) {
            return null;
        }

        String[] sql = new String[index.length];
        for (int i = 0; i < index.length; i++) {
            sql[i] = new StringBuffer()
                  .append("CREATE UNIQUE ")
                  .append("INDEX")
                  .append(" ")
                  .append(index[i][0])
                  .append(" ON ")
                  .append(getTableName())
                  .append(" (")
                  .append(index[i][1])
                  .append(");").toString();
        }
        // return sql[]
        return sql;
    }

    /**
     * Generating SQL to drop index
     *
     * @return
     */
    public String[] getDropIndexSql() {
        // Only the names from getIndexDefinitions are used, giving statements of the form "DROP
        // INDEX name;".
        String[][] index = getIndexDefinitions();
        if (index == null) {
            return null;
        }

        String[] sql = new String[index.length];
        for (int i = 0; i < index.length; i++) {
            sql[i] = new StringBuffer()
                .append("DROP ")
                .append("INDEX ")
                .append(index[i][0])
                .append(";").toString();
        }
        return sql;
    }

    /**
     * Generating SQL to drop table, if it exists
     *
     * @return
     */
    public String getDropTableSql() {
        // IF EXISTS makes this a no-op when the table is absent.
        return "DROP TABLE if exists " + getTableName();
    }

    /** Values of "index" column from table */
    public String[][] getIndexDefinitions() {
        // A null result makes getCreateIndexSql and getDropIndexSql return null, so no plain-index
        // SQL runs for this table.
        return null;
    }

    /** Values of "unique index" column from table */
    public String[][] getUniqueIndexDefinitions() {
        // A null result makes getCreateUniqueIndexSql return null, so no unique indexes are
        // created.
        return null;
    }

    /**
     * Column name of table
     *
     * @return
     * first item of inner array is column name and second item of it is columnd type
     */
    public abstract String[][] getColumns();

    /** Table name */
    public abstract String getTableName();

    /** Path of the table in the content URI */
    public abstract String getPath();

    /** When creating table, it is called */
    public void onTableCreated(final SQLiteDatabase db) {
        // nothing to do
    }

    /**
     * Values to set default
     *
     * @return
     */
    public ContentValues getDefaultValues() {
        return null;
    }

}
