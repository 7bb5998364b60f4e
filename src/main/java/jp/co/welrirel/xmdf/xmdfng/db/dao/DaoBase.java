/*
 * Maps SQLite tables onto subclasses through naming rules read by reflection: each public field
 * COLN_x names a column x, a public getter getCOLV_x gives its Java type, and a setter setCOLV_x
 * of that boxed type receives its value. From these it builds CREATE, DROP, INSERT and SELECT text
 * and turns result rows into new subclass instances. The table name is the simple class name with
 * its first "Dao" removed, while the constructor's tableName argument picks the database through
 * DaoFactory. The connection is fetched in the constructor, so createTable, dropTable and the
 * select methods need an instance built with a non-null Context.
 */
package jp.co.welrirel.xmdf.xmdfng.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;

public abstract class DaoBase {
    // アクセス先のデータベース
    protected SQLiteDatabase _DataBase = null;
    // データベース情報
    private DaoFactory _daoFactory;

    /**
     * Column names, the part after COLN_, that getCreateTableString marks PRIMARY KEY NOT NULL.
     * This initializer runs before the constructor body, so the list already exists when
     * addPrimaryKey fills it.
     */
    private ArrayList<String> _keys = new ArrayList<String>();

    /**
     * コンストラクタ 以下の処理をする <br>
     * ・ プライマリーキーの設定
     *
     * @throws android.database.SQLException
     * @throws java.lang.ClassNotFoundException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.SecurityException
     */
    public DaoBase(Context context, String tableName) throws SQLException,
            SecurityException, ClassNotFoundException, NoSuchMethodException {
        // The subclass override runs during superclass construction, before the subclass's own
        // field initializers, so it may call addPrimaryKeys but sees the subclass's instance
        // fields still at their default values.
        addPrimaryKey();
        // With a null Context no connection is fetched and _DataBase stays null; any later query
        // or table method then throws NullPointerException.
        if (context != null) {
            // The tableName argument serves as the database name, so every DAO built with the same
            // name shares one pooled helper and one cached connection.
            _daoFactory = DaoFactory.getInstance(context, tableName);
            _DataBase = _daoFactory.getReadableDatabase(tableName);
        }
    }

    /**
     * Subclasses register key columns by calling addPrimaryKeys with the name after COLN_;
     * registering none gives a table with no PRIMARY KEY clause.
     */
    public abstract void addPrimaryKey();

    /**
     * テーブルの存在確認<br>
     * DBとのコネクションを作成した後に呼び出すこと<br>
     * ※ＤＢとのコネクションが開かれたない状態で呼び出された場合は<br>
     * データベースが開かれていないというエラーが発生する<br>
     *
     * @return true = 存在する、false = 存在しない
     */
    private final boolean isExistsTable() {
        boolean result = false;
        StringBuffer sb = new StringBuffer();
        // COUNT(*) yields exactly one row even when no table matches, so moveToFirst always lands
        // on a row and ROWCOUNT is 0 or 1.
        sb.append(" SELECT ").append("     COUNT(*) AS ROWCOUNT ")
                .append(" FROM ").append("     sqlite_master ")
                .append(" WHERE ").append("     type = 'table' ")
                .append(" AND name = ? ");
        // The bound name is the class-derived name from getTableName, not the constructor's
        // tableName argument.
        Cursor cursor = _DataBase.rawQuery(sb.toString(),
                new String[]{getTableName()});
        cursor.moveToFirst();
        // Looks the count up by the alias ROWCOUNT given in the query.
        int rowCount = cursor.getInt(cursor.getColumnIndex("ROWCOUNT"));
        if (rowCount >= 1) {
            result = true;
        }
        cursor.close();
        return result;
    }

    /**
     * Duplicates are kept, but getCreateTableString only tests membership, so adding a name twice
     * has no extra effect.
     */
    public void addPrimaryKeys(String key) {
        _keys.add(key);
    }

    /**
     * テーブルの作成<br>
     * 作成するテーブル名はDaoが保有しているテーブル名<br>
     * DBとのコネクションを作成した後に呼び出すこと<br>
     * ※ＤＢとのコネクションが開かれたない状態で呼び出された場合は<br>
     * データベースが開かれていないというエラーが発生する<br>
     *
     * @throws android.database.SQLException
     * @throws java.lang.ClassNotFoundException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.SecurityException
     */
    public void createTable() throws SQLException, SecurityException,
            ClassNotFoundException, NoSuchMethodException {
        // Checking first lets createTable run repeatedly: a second call finds the table and issues
        // nothing, where a bare CREATE TABLE would throw SQLException.
        if (isExistsTable() == false) {
            _DataBase.execSQL(getCreateTableString());
        }
    }

    /**
     * テーブルの削除<br>
     * 削除するテーブル名はDaoが保有しているテーブル名<br>
     * DBとのコネクションを作成した後に呼び出すこと<br>
     * ※ＤＢとのコネクションが開かれたない状態で呼び出された場合は<br>
     * データベースが開かれていないというエラーが発生する<br>
     *
     * @throws android.database.SQLException
     * @throws java.lang.ClassNotFoundException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.SecurityException
     */
    public void dropTable() throws SQLException, SecurityException,
            ClassNotFoundException, NoSuchMethodException {
        // The existence check turns dropping an absent table into a no-op instead of an
        // SQLException.
        if (isExistsTable()) {
            _DataBase.execSQL(getDropTableString());
        }
    }

    /**
     * カラム情報(カラム名とクラス情報）
     */

    /**
     * フィールドからカラム名を取得
     *
     * @param field フィールド
     * @return カラム名
     */
    private String getColumnName(Field field) {
        // Drops the five characters of the COLN_ prefix; the column name comes from the field's
        // name, not its value, so COLN_title gives title.
        return field.getName().substring(5, field.getName().length());
    }

    /**
     * カラムフィールド判定<br>
     * カラムフィールドは以下の命名ルールを持つ<br>
     * ・先頭 COLN_、ColumnNameを表す<br>
     * ・上記以外はカラムフィールドと認識しない<br>
     *
     * @param field フィールド
     * @return true = カラムフィールド、false = カラムフィールドでない
     */
    private boolean isColumnName(Field field) {
        // The prefix test is case-sensitive, so coln_title is not a column.
        return field.getName().startsWith("COLN_");
    }

    /**
     * カラム名リストの取得
     *
     * @return カラム名リスト
     * @throws java.lang.SecurityException
     * @throws java.lang.ClassNotFoundException
     */
    protected ArrayList<String> getColumnNames() throws SecurityException,
            ClassNotFoundException {
        ArrayList<String> columnNames = new ArrayList<String>();
        // Reflects on the runtime subclass; getFields returns its public fields, inherited and
        // static ones included, in an order the Java specification leaves open.
        Class<?> myClass = Class.forName(getClass().getName());
        Field[] fields = myClass.getFields();
        for (Field f : fields) {
            if (isColumnName(f)) {
                columnNames.add(getColumnName(f));
            }
        }
        return columnNames;
    }

    // SQL関連メソッド領域
    /**
     * メソッド名からカラム名を取得
     *
     * @param method メソッド
     * @return カラム名
     */
    private String getColumnName(Method method) {
        // Drops the eight characters of getCOLV_, so getCOLV_title gives title, the same key
        // getColumnName(Field) makes from COLN_title.
        return method.getName().substring(8, method.getName().length());
    }

    /**
     * カラムメソッド判定<br>
     * カラムメソッドは以下の命名ルールを持つ<br>
     * ・getCOLV_の後にカラム名をつけたもの<br>
     *
     * @param method メソッド
     * @return true = カラムメソッド、false = カラムメソッドでない
     */
    private boolean isColumnName(Method method) {
        // Only getters count here; the matching setCOLV_ methods are looked up by name later in
        // setDaoDataList.
        return method.getName().startsWith("getCOLV_");
    }

    /**
     * カラムの型マップの取得
     *
     * @return カラムの型マップ key = カラム名、value = カラムのクラス
     * @throws java.lang.SecurityException
     * @throws java.lang.ClassNotFoundException
     * @throws java.lang.NoSuchMethodException
     */
    protected HashMap<String, Type> getColumnTypes()
            throws ClassNotFoundException, SecurityException,
            NoSuchMethodException {
        HashMap<String, Type> columnTypes = new HashMap<String, Type>();

        Class<?> myClass = Class.forName(getClass().getName());
        // getMethods includes inherited public methods, so getters declared in a parent DAO also
        // supply column types.
        Method[] methods = myClass.getMethods();
        for (Method m : methods) {
            if (isColumnName(m)) {
                // A getter returning Integer yields Integer.class, which getCreateTableString and
                // setDaoDataList compare against; a primitive int return would be int.class and
                // match neither.
                columnTypes.put(getColumnName(m), m.getGenericReturnType());
            }
        }
        return columnTypes;
    }

    /**
     * SQL用文字列の取得
     *
     */

    /**
     * テーブルの削除をするSQLの生成
     *
     * @return SQLクエリの文字列
     * @throws java.lang.SecurityException
     * @throws java.lang.ClassNotFoundException
     * @throws java.lang.NoSuchMethodException
     */
    protected String getDropTableString() throws SecurityException,
            ClassNotFoundException, NoSuchMethodException {
        StringBuffer sb = new StringBuffer();
        // Plain DROP TABLE with no IF EXISTS; dropTable guards it with isExistsTable.
        sb.append(" DROP TABLE ").append(getTableName());
        return sb.toString();
    }

    /**
     * テーブルの作成をするSQLの生成
     *
     * @return SQLクエリの文字列
     * @throws java.lang.SecurityException
     * @throws java.lang.ClassNotFoundException
     * @throws java.lang.NoSuchMethodException
     */
    protected String getCreateTableString() throws SecurityException,
            ClassNotFoundException, NoSuchMethodException {
        StringBuffer sb = new StringBuffer();
        sb.append(" CREATE TABLE ").append(getTableName());
        // Types come from getters and names from fields, so every COLN_ field needs a public
        // getCOLV_ getter with the same suffix, or get returns null and equals throws
        // NullPointerException.
        HashMap<String, Type> columnTypes = getColumnTypes();

        sb.append(" ( ");
        ArrayList<String> columnNames = getColumnNames();

        ArrayList<String> args = new ArrayList<String>();
        StringBuffer keys = new StringBuffer();
        for (String columnName : columnNames) {
            // One buffer is reused for all columns, so it is cleared before each column definition
            // is built.
            keys.delete(0, keys.length());
            keys.append(columnName);
            // Integer maps to INTEGER and String to TEXT; any other getter type leaves the column
            // with no declared type, which SQLite accepts.
            if (columnTypes.get(columnName).equals(Integer.class)) {
                keys.append(" INTEGER ");
            } else if (columnTypes.get(columnName).equals(String.class)) {
                keys.append(" TEXT ");
            }
            // Example: COLN_id with an Integer getter and id registered as key gives "id INTEGER
            // PRIMARY KEY NOT NULL", while COLN_name with a String getter gives "name TEXT ".
            if (_keys.contains(columnName)) {
                keys.append(" PRIMARY KEY NOT NULL");
            }
            args.add(keys.toString());
        }
        sb.append(ViewerUtils.joinWithSeparator(args, ", "));
        sb.append(" ) ");
        return sb.toString();

    }

    /**
     * INSERT文をすべてのカラムを対象にして生成する<br>
     * 本クラスのカラムフィールドはデータベースのテーブルのカラムと同一であることが<br>
     * 前提
     *
     * @return SQLクエリの文字列
     * @throws java.lang.ClassNotFoundException
     * @throws java.lang.SecurityException
     */
    protected String getInsertInAllCOlumnsString() throws SecurityException,
            ClassNotFoundException {
        StringBuffer sb = new StringBuffer();
        Class<?> myClass = Class.forName(getClass().getName());

        // Walks getFields itself rather than calling getColumnNames, but with the same COLN_
        // filter, so it lists the same columns.
        Field[] fields = myClass.getFields();
        sb.append(" INSERT INTO ").append(getTableName()).append(" ( ");
        ArrayList<String> args = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        for (Field f : fields) {
            if (isColumnName(f)) {
                args.add(getColumnName(f));
                // One ? per column: for COLN_id and COLN_name this yields INSERT INTO <table> (
                // id, name ) VALUES ( ?, ? ), and bind arguments must follow that same field
                // order.
                values.add("?");
            }
        }
        sb.append(ViewerUtils.joinWithSeparator(args, ", ")).append(
                " ) VALUES ( ");
        sb.append(ViewerUtils.joinWithSeparator(values, ", ")).append(" ) ");
        return sb.toString();
    }

    /**
     * すべてのカラムの取得を行うSQL<br>
     * 本クラスのカラムフィールドはデータベースのテーブルのカラムと同一であることが<br>
     * 前提
     *
     * @param order オーダー句
     * @return SQLクエリの文字列
     * @throws java.lang.ClassNotFoundException
     * @throws java.lang.SecurityException
     */
    protected String getSelectAllString(String order)
            throws SecurityException, ClassNotFoundException {
        StringBuffer sb = new StringBuffer();
        sb.append(" SELECT ");
        ArrayList<String> columnNames = getColumnNames();
        ArrayList<String> args = new ArrayList<String>();
        StringBuffer akey = new StringBuffer();
        for (String columnName : columnNames) {
            akey.delete(0, akey.length());
            akey.append(columnName);
            args.add(akey.toString());
        }
        sb.append(ViewerUtils.joinWithSeparator(args, ", "));
        sb.append(" FROM ");
        sb.append(getTableName());
        // An empty order omits ORDER BY; order must not be null, since equals is called on it.
        if (order.equals("") == false) {
            sb.append(" ORDER BY ");
            sb.append(order);
        }
        return sb.toString();
    }


    /**
     * Selects the declared columns that also appear in columnNames, in the declared field order
     * rather than the caller's; requested names with no COLN_ field are dropped.
     */
    protected String getSelectString(ArrayList<String> columnNames, String where, String order)
            throws SecurityException, ClassNotFoundException {
        StringBuffer sb = new StringBuffer();
        sb.append(" SELECT ");
        ArrayList<String> selectColumns = getColumnNames();
        ArrayList<String> args = new ArrayList<String>();
        StringBuffer key = new StringBuffer();
        for (String columnName : selectColumns) {
            if(columnNames.indexOf(columnName) != -1){
                key.delete(0, key.length());
                key.append(columnName);
                args.add(key.toString());
            }
        }
        sb.append(ViewerUtils.joinWithSeparator(args, ", "));
        sb.append(" FROM ");
        sb.append(getTableName());
        // where and order are appended verbatim, with no bound arguments; empty strings omit their
        // clauses and null ones throw NullPointerException.
        if (where.equals("") == false) {
            sb.append(" WHERE ");
            sb.append(where);
        }
        if (order.equals("") == false) {
            sb.append(" ORDER BY ");
            sb.append(order);
        }
        return sb.toString();
    }

    /**
     * カラムの値に関するメソッド群<br>
     * <br>
     * 本クラスでのカラムに値をセットするメソッドは以下の命名ルールを持つ<br>
     * setCOLV_<カラム名> [INTEGER型]<br>
     * setCOLV_<カラム名> [TEXT型]<br>
     * <br>
     * 本クラスでのカラムから値を取得するメソッドは以下の命名ルールを持つ<br>
     * getCOLV_<カラム名> [INTEGER型]<br>
     * getCOLV_<カラム名> [TEXT型]<br>
     * <br>
     */

    public String getStrData(Cursor cursor, int cIndex) {
        return cursor.getString(cIndex);
    }

    /**
     * For SQLite cursors getInt reads NULL as 0, so isNull is checked only when the value is 0 and
     * isInError is true; then NULL gives null, while with isInError false both NULL and 0 come
     * back as 0.
     */
    public Integer getIntData(Cursor cursor, int cIndex, boolean isInError) {
        int val = cursor.getInt(cIndex);
        if(isInError && val == 0){
            if(cursor.isNull(cIndex)){
                return null;
            }
        }
        return val;
    }

    /**
     * DAOの操作
     *
     */

    /**
     * テーブル名の取得
     *
     * @return テーブル名
     */
    public String getTableName() {
        // Example: DaoBookmark gives Bookmark and BookDao gives Book; only the first occurrence of
        // Dao is removed.
        return getClass().getSimpleName().replaceFirst("Dao", "");
    }

    /**
     * SELECT文を発行してDaoのリストを返す
     * <br>
     * WHERE句は引数whereで指定したものが対象となる<br>
     * ORDER BYは引数orderで指定したものが対象となる<br>
     *
     * @param columnNames カラム名の配列
     * @param where       WHERE句条件
     * @param order       ORDER句条件
     * @return DaoのArrayList
     * @throws java.lang.SecurityException
     * @throws java.lang.ClassNotFoundException
     * @throws java.lang.IllegalArgumentException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.InstantiationException
     * @throws java.lang.reflect.InvocationTargetException
     */
    public ArrayList<DaoBase> select(
        ArrayList<String> columnNames, String where, String order)
        throws SecurityException, ClassNotFoundException,
        IllegalArgumentException, NoSuchMethodException,
        IllegalAccessException, InstantiationException,
        InvocationTargetException {
        // Uses the two-argument getSelectString, which reads every declared column, and hands the
        // cursor to setDaoDataList, which closes it.
        ArrayList<DaoBase> aResult = setDaoDataList(_DataBase.rawQuery(
            getSelectString(where, order), null));
        return aResult;
    }

    /**
     * SELECT文（すべてのカラム）を発行してDaoのリストを返す<br>
     * WHER句・ORDERBY句は指定しない<br>
     * 本クラスのカラムフィールドはデータベースのテーブルのカラムと同一であることが<br>
     * 前提
     *
     * @return DaoのArrayList
     * @throws java.lang.SecurityException
     * @throws java.lang.ClassNotFoundException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.InstantiationException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.IllegalArgumentException
     * @throws java.lang.reflect.InvocationTargetException
     */
    public ArrayList<DaoBase> selectAll() throws SecurityException,
            ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException,
            IllegalArgumentException, InvocationTargetException {
        // The empty order leaves out the ORDER BY clause.
        return selectAll("");
    }

    /**
     * SELECT文（すべてのカラム）を発行してDaoのリストを返す<br>
     * WHER句は指定しない<br>
     * ORDER BY句は引数orderで指定したものが対象となる<br>
     * 本クラスのカラムフィールドはデータベースのテーブルのカラムと同一であることが<br>
     * 前提
     *
     * @param order ORDER句の条件
     * @return DaoのArrayList
     * @throws java.lang.ClassNotFoundException
     * @throws java.lang.SecurityException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.InstantiationException
     * @throws java.lang.IllegalArgumentException
     * @throws java.lang.reflect.InvocationTargetException
     */
    public ArrayList<DaoBase> selectAll(String order)
            throws ClassNotFoundException, SecurityException,
            NoSuchMethodException, IllegalAccessException,
            InstantiationException, IllegalArgumentException,
            InvocationTargetException {
        // Goes through the protected setDaoDataListAllColumn, which a subclass may override; in
        // this class it delegates to setDaoDataList.
        return setDaoDataListAllColumn(_DataBase.rawQuery(
                getSelectAllString(order), null));
    }


    /**
     * Like the three-argument builder, but selects every column declared by a COLN_ field.
     */
    protected String getSelectString(String where, String order)
            throws SecurityException, ClassNotFoundException {
        StringBuffer sb = new StringBuffer();
        sb.append(" SELECT ");
        ArrayList<String> selectColumns = getColumnNames();
        ArrayList<String> args = new ArrayList<String>();
        StringBuffer key = new StringBuffer();
        for (String columnName : selectColumns) {
            key.delete(0, key.length());
            key.append(columnName);
            args.add(key.toString());
        }
        sb.append(ViewerUtils.joinWithSeparator(args, ", "));
        sb.append(" FROM ");
        sb.append(getTableName());
        if (where.equals("") == false) {
            sb.append(" WHERE ");
            sb.append(where);
        }
        if (order.equals("") == false) {
            sb.append(" ORDER BY ");
            sb.append(order);
        }
        return sb.toString();
    }

    /**
     * DBデータからDaoにセット・リストで返す<br>
     * ・カラム名はメソッド（setCOLV_ + カラム名）の命名ルールを使って対応<br>
     *
     * @param dbCursor DBカーソル
     * @return DbDAOリスト
     * @throws java.lang.ClassNotFoundException
     * @throws java.lang.SecurityException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.InstantiationException
     * @throws java.lang.IllegalArgumentException
     * @throws java.lang.reflect.InvocationTargetException
     */
    protected ArrayList<DaoBase> setDaoDataList(Cursor dbCursor)
            throws ClassNotFoundException, SecurityException,
            NoSuchMethodException, IllegalAccessException,
            InstantiationException, IllegalArgumentException,
            InvocationTargetException {
        ArrayList<DaoBase> daoDataList = new ArrayList<DaoBase>();

        try {
            DaoBase daoBase;
            String columnName;

            // Each row becomes a fresh instance from newInstance, so the subclass needs an
            // accessible no-argument constructor, and that constructor runs once per row.
            Class<?> myClass = Class.forName(getClass().getName());
            // Column types and names are read once before the row loop, not per row.
            HashMap<String, Type> columnTypes = getColumnTypes();

            ArrayList<String> columnNames = getColumnNames();
            while (dbCursor.moveToNext()) {
                daoBase = (DaoBase) myClass.newInstance();

                Iterator<String> nameItr = columnNames.iterator();

                while (nameItr.hasNext()) {
                    columnName = nameItr.next();
                    // The setter must take Integer exactly: getMethod matches parameter types
                    // exactly and would throw NoSuchMethodException for setCOLV_x(int).
                    if (columnTypes.get(columnName).equals(Integer.class)) {
                        // getColumnIndex gives -1 when the cursor lacks the column, so the query
                        // must return every declared column.
                        if (dbCursor.isNull(dbCursor.getColumnIndex(columnName))) {
                            // The null is wrapped in an Object array so invoke receives one null
                            // argument rather than a null argument array.
                            myClass.getMethod("setCOLV_" + columnName,
                                    Integer.class).invoke(daoBase, new Object[]{null});
                        } else {
                            myClass.getMethod("setCOLV_" + columnName,
                                    Integer.class).invoke(daoBase,
                                    dbCursor.getInt(dbCursor.getColumnIndex(columnName)));
                        }
                    } else if (columnTypes.get(columnName).equals(String.class)) {
                        // getString gives null for SQL NULL, so it is passed on directly; columns
                        // whose getter type is neither Integer nor String are left unset.
                        myClass.getMethod("setCOLV_" + columnName,
                                String.class).invoke(daoBase,
                                dbCursor.getString(dbCursor.getColumnIndex(columnName)));
                    }
                }
                daoDataList.add(daoBase);

            }
        } finally {
            // The cursor is closed even when reflection throws, so callers must not use it after
            // this call.
            dbCursor.close();
        }

        return daoDataList;
    }

    /**
     * DBデータからDaoにセットする<br>
     * ・カラム名はメソッド（setCOLV_ + カラム名）の命名ルールを使って対応<br>
     * ・すべてのカラムに対しての実装　・・ 実装はバーチャルで処理は特に書かない<br>
     * 個々のカラムに関する処理はセットで行う
     *
     * @param dbCursor DBカーソル
     * @return DbDAOのArrayList
     * @throws java.lang.ClassNotFoundException
     * @throws java.lang.IllegalArgumentException
     * @throws java.lang.SecurityException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.InstantiationException
     * @throws java.lang.reflect.InvocationTargetException
     */
    protected ArrayList<DaoBase> setDaoDataListAllColumn(Cursor dbCursor)
            throws SecurityException, IllegalArgumentException,
            ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InstantiationException,
            InvocationTargetException {

        return setDaoDataList(dbCursor);

    }

    /**
     * Daoのデータをdelete<br>
     * 本クラスでは何もせずtrueを返す
     *
     * @param deleteDaoList 削除対象のDaoリスト
     */
    public boolean deleteData(ArrayList<DaoBase> deleteDaoList) {
        // The base version reports success without touching the database; a subclass that deletes
        // rows overrides it.
        return true;
    }

    /**
     * Daoのデータをupdate<br>
     * 本クラスでは何もせず0を返す
     *
     * @param updateDaoList upDate用Dao
     * @return int
     */
    public int updateData(ArrayList<DaoBase> updateDaoList)
            throws ClassNotFoundException, IllegalArgumentException,
            SecurityException, IllegalAccessException,
            InvocationTargetException, NoSuchMethodException {
        // The base version writes nothing and reports 0; a subclass that updates rows overrides
        // it.
        return 0;
    }
}
