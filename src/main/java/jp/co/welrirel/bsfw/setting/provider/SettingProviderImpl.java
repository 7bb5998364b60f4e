/*
 * Exposes the settings SQLite database through an Android ContentProvider and sends each request
 * to a SettingTable chosen from the URI. createTableInfo fills a static map from provider name to
 * table object. The nested DatabaseHelper walks that map to create, upgrade or refresh every table
 * when SQLiteOpenHelper opens the file. query, insert, update and delete all use the one helper
 * built in onCreate, so onCreate must run first. Delete, update, ordinary inserts and reset
 * inserts notify observers of SettingProviderContract.CONTENT_URI. insert also accepts control
 * segments that open, commit or roll back a transaction on the shared connection, close the
 * helper, or rerun table creation.
 */
package jp.co.welrirel.bsfw.setting.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.co.welrirel.bsfw.serversync.SyncUtils;
import jp.co.welrirel.bsfw.utils.DatabaseMigrator;

public final class SettingProviderImpl extends ContentProvider {

    private static final String LogTag = "SettingProviderImpl";

    /**
     * Directory handed to DatabaseMigrator.moveDatabase together with DB_NAME in onCreate, before
     * the helper is constructed.
     */
    private static final String OLD_DB_PATH = "/data/data/jp.co.welrirel.bsfw.setting.provider/databases/";

    /**
     * File name given to SQLiteOpenHelper, which resolves a bare name inside the application's own
     * databases directory.
     */
    private static final String DB_NAME = "viewsetting.db";

    private DatabaseHelper dbHelper;

    /**
     * Static map from a table's provider name to its SettingTable, shared by every provider
     * instance and by DatabaseHelper; the name tokens in URIs are looked up here.
     */
    private static Hashtable<String, SettingTable> URI_TABLE = null;

    /**
     * SQLiteOpenHelper compares this with the version stored in the file, so raising it makes
     * onUpgrade run once on existing databases with the stored value as oldVersion.
     */
    public static final int DB_VERSION = 12;

    /**
     * Each keyword carries a trailing space, so query only splits sortOrder where the uppercase
     * keyword is followed by a space.
     */
    private static final String LIMIT = "LIMIT ";

    private static final String ORDERBY = "ORDER BY ";

    private static final String HAVING = "HAVING ";

    private static final String GROUPBY = "GROUP BY ";

    /**
     * 設定データベースのテーブル情報を生成する.
     *
     * @return true：成功、false：失敗
     */
    private static boolean createTableInfo() {
        // URIとテーブルの対応表を作成
        if (null == URI_TABLE) {
            // The map is created only once; a later call puts new table instances under the keys
            // their getProviderName returns, replacing any entries already stored under the same
            // keys.
            URI_TABLE = new Hashtable<String, SettingTable>();
        }
        BookConfigTable bookConfig = new BookConfigTable();
        // Registration order has no effect on DatabaseHelper, because Hashtable.elements
        // enumerates in its own hash order, not insertion order.
        URI_TABLE.put(bookConfig.getProviderName(), bookConfig);
        FontListTable viewSetting = new FontListTable();
        URI_TABLE.put(viewSetting.getProviderName(), viewSetting);
        ImeSettingTable imeSetting = new ImeSettingTable();
        URI_TABLE.put(imeSetting.getProviderName(), imeSetting);
        // Returns true on every path, so the failure branch in onCreate is never taken with this
        // body.
        return true;
    }

    /**
     * 内部クラス
     * DB管理クラス
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String path) {
            // The null factory makes the platform use its default cursor factory, and DB_VERSION
            // drives the onCreate/onUpgrade choice the first time getWritableDatabase opens the
            // file.
            super(context, path, null, DB_VERSION);
        }

        /**
         * Runs when a client inserts to the update_database segment; it hands the open database to
         * each registered table's own onCreate, rebuilding the map first if it is still null.
         */
        public void upgradeTables(SQLiteDatabase db) {
            if (null == URI_TABLE) {
                createTableInfo();
            }
            Enumeration<SettingTable> settingTable = URI_TABLE.elements();
            if (null != settingTable) {
                while (settingTable.hasMoreElements()) {
                    SettingTable table = settingTable.nextElement();
                    table.onCreate(db);
                }
            }
        }

        /**
         * SQLiteOpenHelper calls this only when the file has no stored version; for each table it
         * creates the table, then its indexes, then the initial rows through updateValues with a
         * null owner id.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            if (null == URI_TABLE) {
                createTableInfo();
            }
            Enumeration<SettingTable> settingTable = URI_TABLE.elements();
            if (null != settingTable) {
                while (settingTable.hasMoreElements()) {
                    SettingTable table = settingTable.nextElement();
                    if (null != db && null != table) {
                        // テーブル作成
                        db.execSQL(table.createTableSql());
                        // インデックス作成
                        String[] indexList = table.createIndexSql();
                        // createIndexSql may return null for a table with no indexes, so the loop
                        // is skipped rather than iterating a null array.
                        if (null != indexList) {
                            for (int i = 0; i < indexList.length; i++) {
                                db.execSQL(indexList[i]);
                            }
                        }
                        // データ作成
                        table.updateValues(db, null);
                    }
                }
            }
        }

        /**
         * Called when the stored version is below DB_VERSION. For a newVersion of 5 or more, every
         * table runs its own onUpgrade; below 5, the three table kinds take the different paths
         * below.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (null == URI_TABLE) {
                createTableInfo();
            }
            Enumeration<SettingTable> settingTable = URI_TABLE.elements();
            if (null != settingTable) {
                while (settingTable.hasMoreElements()) {
                    SettingTable table = settingTable.nextElement();
                    if (null != db && null != table) {
                        if (newVersion < 5) {
                            Class<FontListTable> viewSetting = FontListTable.class;
                            Class<BookConfigTable> bookConfig = BookConfigTable.class;
                            // FontListTable is rebuilt from scratch: table dropped, indexes
                            // dropped, table and indexes recreated and refilled, so its stored
                            // rows are replaced by the values updateValues writes.
                            if (viewSetting.isInstance(table)) {
                                // テーブル削除
                                db.execSQL(table.dropTableSql());
                                // インデックス削除
                                String[] dropIndexSqls = table.dropIndexSql();
                                if (null != dropIndexSqls) {
                                    for (int i = 0; i < dropIndexSqls.length; i++) {
                                        db.execSQL(dropIndexSqls[i]);
                                    }
                                }
                                // テーブル作成
                                db.execSQL(table.createTableSql());
                                // インデックス再作成
                                String[] indexList = table.createIndexSql();
                                if (null != indexList) {
                                    for (int i = 0; i < indexList.length; i++) {
                                        db.execSQL(indexList[i]);
                                    }
                                }
                                // データ作成
                                table.updateValues(db, null);
                            } else if (bookConfig.isInstance(table)) {
                                table.onUpgrade(db, oldVersion, newVersion);
                            } else {
                                // Any other table kind goes through onCreate during this
                                // early-version path instead of onUpgrade.
                                table.onCreate(db);
                            }
                        } else {
                            table.onUpgrade(db, oldVersion, newVersion);
                        }
                    }
                }
            }
        }
    }

    /**
     * 選択する列を生成する.
     *
     * @param tables 各テーブルの選択列情報
     * @param selection 選択する列
     * @return 選択する列の条件
     */
    private String getSelections(ArrayList<SettingTable> tables, String selection) {
        // Starts from the caller's selection and appends the non-null getViewName of each table
        // with AND. For example, selection "x=1" and view names "p" and "q" give "x=1 AND p AND
        // q"; a null selection gives "p AND q".
        StringBuffer s = new StringBuffer();
        if (null != selection) {
            s.append(selection);
        }
        for (int i = 0; i < tables.size(); i++) {
            SettingTable table = tables.get(i);
            String append = table.getViewName();
            if (null != append) {
                if (0 != s.length()) {
                    s.append(" AND ");
                }
                s.append(append);
            }
        }
        return s.toString();
    }

    /**
     * 処理対象テーブル名を取得する.
     *
     * @param tables 各テーブルの選択列情報
     * @return テーブル名リスト
     */
    private String getTableName(ArrayList<SettingTable> tables) {
        // Joins table names with commas, then deletes the trailing comma. For example, tables
        // named a and b build "a,b," and return "a,b". The list must hold at least one table,
        // since an empty buffer leaves no comma to delete.
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < tables.size(); i++) {
            SettingTable table = tables.get(i);
            String append = table.getTableName();
            s.append(append);
            s.append(",");
        }
        s.deleteCharAt(s.length() - 1);
        return s.toString();
    }

    /**
     * 選択したURIに対応するテーブル情報を取得する.
     *
     * @param uriString URI
     * @return テーブル情報
     */
    private ArrayList<SettingTable> getTables(String uriString) {
        // The URI segment may name several provider names separated by commas; each must be a key
        // in URI_TABLE or the whole request fails with IllegalArgumentException.
        String[] uriList = uriString.split(",");
        ArrayList<SettingTable> tables = new ArrayList<SettingTable>();
        if (null != uriList) {
            for (int i = 0; i < uriList.length; i++) {
                SettingTable table = URI_TABLE.get(uriList[i]);
                if (null == table) {
                    throw new IllegalArgumentException("Unknown URL: table uri = " + uriList[i]);
                }
                tables.add(table);
            }
        }
        return tables;
    }

    /**
     * 最後に実行した処理の件数を取得する.
     *
     * @param db SQLiteDatabase
     * @return 処理件数
     */
    private int lastChangeCount(SQLiteDatabase db) {
        int count = 0;
        // SQLite's changes() yields the number of rows changed by the most recent INSERT, UPDATE
        // or DELETE on this connection, returned as a one-row cursor.
        Cursor lastChangeC = db.rawQuery(
                "select changes()", null);
        if (null != lastChangeC) {
            count = lastChangeC.getCount();
        }
        lastChangeC.moveToFirst();
        // A cursor with no rows yields 0 instead of reading column 0.
        int result = (0 != count) ? lastChangeC.getInt(0) : count;
        lastChangeC.close();
        return result;
    }

    /**
     * DELETE文を作成する.
     *
     * @param tableName テーブル名
     * @param where 選択する列
     * @param selectionArgs 置換対象文字列
     * @return DELETE文
     */
    private String makeDeleteSQL(String tableName, String where, String[] selectionArgs) {
        // Builds literal SQL text. Each selection argument replaces the first remaining "?" from
        // left to right. For example, table t, where "id=?" and args {"3"} give "DELETE FROM t
        // WHERE id=3". Arguments left over after every "?" is used are ignored.
        StringBuffer sb = new StringBuffer();
        sb.append("DELETE FROM ");
        sb.append(tableName);
        if (!TextUtils.isEmpty(where)) {
            sb.append(" WHERE ");
            sb.append(where);
        }
        if (null != selectionArgs) {
            for (int i = 0; i < selectionArgs.length; ++i) {
                int pos = sb.indexOf("?");
                if (-1 != pos) {
                    sb.replace(pos, pos + "?".length(), selectionArgs[i]);
                }
            }
        }
        return sb.toString();
    }

    /**
     * INSERT文を作成する.
     *
     * @param tableName テーブル名
     * @param values 更新データ
     * @return INSERT文
     */
    private String makeInsertSQL(String tableName, ContentValues values) {
        // Columns and values are emitted in valueSet iteration order. For example, {a=1, b=true}
        // gives "INSERT INTO t(a, b) VALUES(1, "true")", with Boolean and byte[] values wrapped in
        // double quotes. byte[] values are decoded with the platform default charset.
        StringBuffer sb = new StringBuffer();
        sb.append("INSERT INTO ");
        sb.append(tableName);
        int i = 0;
        StringBuilder sbValues = new StringBuilder(40);
        if (null != values && values.size() > 0) {
            Set<Map.Entry<String, Object>> valueSet = values.valueSet();
            Iterator<Map.Entry<String, Object>> itr = valueSet.iterator();
            sb.append('(');
            while (itr.hasNext()) {
                if (0 != i) {
                    sb.append(", ");
                    sbValues.append(", ");
                }
                Map.Entry<String, Object> next = itr.next();
                sb.append(next.getKey());
                if (next.getValue() instanceof byte[]) {
                    sbValues.append("\"");
                    sbValues.append(new String((byte[])next.getValue()));
                    sbValues.append("\"");
                } else if (next.getValue() instanceof Boolean) {
                    sbValues.append("\"");
                    sbValues.append(next.getValue());
                    sbValues.append("\"");
                } else {
                    sbValues.append(next.getValue());
                }
                ++i;
            }
            sb.append(')');
        } else {
            // Empty or null values produce "INSERT INTO t()  VALUES(NULL)".
            sb.append("() ");
            sbValues.append("NULL");
        }
        sb.append(" VALUES(").append(sbValues).append(")");
        return sb.toString();
    }

    /**
     * UPDATE文を作成する.
     *
     * @param tableName テーブル名
     * @param values 更新データ
     * @param where 選択する列
     * @param selectionArgs 置換対象文字列
     * @return UPDATE文
     */
    private String makeUpdateSQL(String tableName, ContentValues values, String where, String[] selectionArgs) {
        // Writes each value's toString unquoted after "=". For example, {a=1}, where "id=?" and
        // args {"3"} give "UPDATE t SET a=1 WHERE id=3", with arguments substituted the same way
        // as in makeDeleteSQL.
        StringBuffer sb = new StringBuffer();
        sb.append("UPDATE ");
        sb.append(tableName);
        sb.append(" SET ");
        Set<Map.Entry<String, Object>> valueSet = values.valueSet();
        Iterator<Map.Entry<String, Object>> itr = valueSet.iterator();
        while (itr.hasNext()) {
            Map.Entry<String, Object> next = itr.next();
            sb.append(next.getKey());
            sb.append("=");
            sb.append(next.getValue());
            if (itr.hasNext()) {
                sb.append(", ");
            }
        }
        if (!TextUtils.isEmpty(where)) {
            sb.append(" WHERE ");
            sb.append(where);
        }
        if (null != selectionArgs) {
            for (int i = 0; i < selectionArgs.length; ++i) {
                int pos = sb.indexOf("?");
                if (-1 != pos) {
                    sb.replace(pos, pos + "?".length(), selectionArgs[i]);
                }
            }
        }
        return sb.toString();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        if (null == uri) {
            throw new IllegalArgumentException("Unknown URL" + uri);
        }
        // Get database
        SQLiteOpenHelper helper = getDatabaseHelper(uri);
        if (null == helper) {
            throw new SQLException("Cannot get Database Helper");
        }
        SQLiteDatabase database = helper.getWritableDatabase();
        if (null == database) {
            throw new SQLException("Cannot get Database");
        }
        if (null == URI_TABLE) {
            throw new SQLException("Table name list not found");
        }
        // テーブル情報取得
        SettingTable table = URI_TABLE.get(uri.getLastPathSegment());
        if (null == table) {
            throw new IllegalArgumentException("Table name cannot found :Unknown URL " + uri);
        }
        // delete実行
        int deleteRow = database.delete(table.getTableName(), selection, selectionArgs);
        // Observers always receive the contract's base URI rather than the request URI, so one
        // registration sees changes to any table.
        getContext().getContentResolver().notifyChange(SettingProviderContract.CONTENT_URI, null);
        return deleteRow;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, so no MIME type is reported.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        if (null == uri) {
            throw new IllegalArgumentException("Unknown URL" + uri);
        }
        // Get database
        DatabaseHelper helper = getDatabaseHelper(uri);
        if (null == helper) {
            throw new SQLException("Cannot get Database Helper");
        }
        SQLiteDatabase database = helper.getWritableDatabase();
        if (null == database) {
            return null;
        }
        // These control segments are checked before the values and table lookups, so they work
        // with null values. Because every call shares one helper connection, a transaction begun
        // here stays open until a later commit or rollback insert.
        if (uri.getLastPathSegment().equals("transaction")) {
            database.execSQL("BEGIN EXCLUSIVE;");
            return uri;
        }
        if (uri.getLastPathSegment().equals("commit")) {
            database.execSQL("COMMIT;");
            return uri;
        }
        if (uri.getLastPathSegment().equals("rollback")) {
            database.execSQL("ROLLBACK;");
            return uri;
        }
        if (uri.getLastPathSegment().equals("release")) {
            // Closes the shared helper; the next request reopens the database through
            // getWritableDatabase.
            helper.close();
            return uri;
        }
        // データベース更新
        if (uri.getLastPathSegment().equals("update_database")) {
            helper.upgradeTables(database);
            return uri;
        }
        if (null == values) {
            throw new SQLException("Faild to insert: values is null " + uri);
        }
        if (null == URI_TABLE) {
            throw new SQLException("Table name list not found");
        }
        // テーブル名を取得
        String tableName = null;
        try {
            // Regular and reset inserts expect the table's provider name as the second path
            // segment. A URI with fewer segments is reported as an unknown URL instead of
            // surfacing the index exception.
            tableName = uri.getPathSegments().get(1);
        } catch (IndexOutOfBoundsException ex) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        if (null == tableName) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        // テーブル情報取得
        SettingTable table = URI_TABLE.get(tableName);
        if (null == table) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        // データ初期化
        if (uri.getPath().startsWith("/reset")) {
            String ownerId = null;
            try {
                ownerId = uri.getPathSegments().get(2);
            } catch (IndexOutOfBoundsException ex) {
                ownerId = null;
            }
            table.updateValues(database, ownerId);
            getContext().getContentResolver().notifyChange(SettingProviderContract.CONTENT_URI, null);
            return uri;
        }

        // Rows are written from the result of SyncUtils.unquoteValues, not from the caller's
        // values directly.
        ContentValues unquotedValues = SyncUtils.unquoteValues(values);
        //レコード追加
        long newRowId = database.insert(table.getTableName(), null, unquotedValues);
        // SQLiteDatabase.insert returns -1 on failure; any id of 0 or below is turned into an
        // SQLException.
        if (newRowId <= 0) {
            throw new SQLException("Faild to insert: row into " + uri);
        }
        getContext().getContentResolver().notifyChange(SettingProviderContract.CONTENT_URI, null);
        // The new row id is appended to the request URI, so an insert on .../x returning id 7
        // yields .../x/7.
        return Uri.withAppendedPath(uri, Long.toString(newRowId));
    }

    @Override
    public boolean onCreate() {
        boolean result = false;

        // The table map must exist before any helper callback or request runs, because
        // DatabaseHelper and every request method read URI_TABLE.
        result = createTableInfo();
        if (!result) {
            return false;
        }

        // 旧DBから新DBに自動移行できるか確認。
        DatabaseMigrator.moveDatabase(getContext(), OLD_DB_PATH, DB_NAME);

        // Constructing the helper does not open the file; creation or upgrade happens on the first
        // getWritableDatabase call from a request.
        dbHelper = new DatabaseHelper(getContext(), DB_NAME);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        if (null == uri) {
            throw new IllegalArgumentException("Unknown URL" + uri);
        }
        // Get database
        SQLiteOpenHelper helper = getDatabaseHelper(uri);
        if (null == helper) {
            throw new SQLException("Cannot get Database Helper");
        }
        SQLiteDatabase database = helper.getWritableDatabase();
        if (null == database) {
            return null;
        }
        if (null == URI_TABLE) {
            throw new SQLException("Table name list not found");
        }
        // The last segment may list several provider names; their table names join into one
        // comma-separated FROM clause.
        String tableName = getTableName(getTables(uri.getLastPathSegment()));
        // sortOrderの文字列を切り出す
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;
        // sortOrder is cut from the right: LIMIT first, then ORDER BY, HAVING and GROUP BY, each
        // keyword ending the text kept for the next search. For example, "GROUP BY k HAVING n>1
        // ORDER BY k LIMIT 5" gives groupBy "k ", having "n>1 ", orderBy "k " and limit "5". Text
        // without any keyword, such as "name ASC", sets none of them, so no ordering is applied.
        if (null != sortOrder) {
            // limit
            int pos = sortOrder.indexOf(LIMIT);
            if (pos != -1) {
                limit = sortOrder.substring(pos + LIMIT.length());
                sortOrder = sortOrder.substring(0, pos);
            }
            // orderby
            pos = sortOrder.indexOf(ORDERBY);
            if (pos != -1) {
                orderBy = sortOrder.substring(pos + ORDERBY.length());
                sortOrder = sortOrder.substring(0, pos);
            }
            // having
            pos = sortOrder.indexOf(HAVING);
            if (pos != -1) {
                having = sortOrder.substring(pos + HAVING.length());
                sortOrder = sortOrder.substring(0, pos);
            }
            // groupby
            pos = sortOrder.indexOf(GROUPBY);
            if (pos != -1) {
                groupBy = sortOrder.substring(pos + GROUPBY.length());
                sortOrder = sortOrder.substring(0, pos);
            }
        }
        // selection and selectionArgs go to SQLiteDatabase.query unchanged, which binds the
        // arguments itself.
        Cursor c = database.query(tableName, projection, selection, selectionArgs, groupBy, having, orderBy, limit);

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        if (null == uri) {
            throw new IllegalArgumentException("Unknown URL" + uri);
        }
        if (null == values) {
            throw new SQLException("Faild to update: values is null " + uri);
        }
        // Get database
        SQLiteOpenHelper helper = getDatabaseHelper(uri);
        if (null == helper) {
            throw new SQLException("Cannot get Database Helper");
        }
        SQLiteDatabase database = helper.getWritableDatabase();
        if (null == database) {
            return 0;
        }
        if (null == URI_TABLE) {
            throw new SQLException("Table name list not found");
        }
        // テーブル情報取得
        SettingTable table = URI_TABLE.get(uri.getLastPathSegment());
        if (null == table) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        // Unlike delete, a null values object is rejected up front with an SQLException, before
        // the database is opened.
        ContentValues unquotedValues = SyncUtils.unquoteValues(values);
        int updateRow = database.update(table.getTableName(), unquotedValues, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(SettingProviderContract.CONTENT_URI, null);
        return updateRow;
    }

    /**
     * 該当DBを取得する.
     * @param uri URI
     * @return DatabaseHelper
     */
    private DatabaseHelper getDatabaseHelper(Uri uri) {
        // Ignores the URI and always returns the single helper built in onCreate, so it is null
        // until onCreate has run.
        return this.dbHelper;
    }
}
