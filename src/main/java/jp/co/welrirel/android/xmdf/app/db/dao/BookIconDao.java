/*
 * Keeps icon images in T_BookIcon. Each row is keyed by a text _id and carries a kind (KIND_FIRST
 * or KIND_SECOND), a name, the image bytes and a checked flag (CHECKED_FALSE or CHECKED_TRUE).
 * Prebuilt SELECT strings run through rawQuery with the id, kind or flag bound as a string, and
 * queryWithId is the shared single-id path for the three id lookups. Insert, delete and update
 * methods either fill ContentValues from typed arguments or pass caller-built values and clauses
 * through. Cursor-returning methods leave closing to the caller, while countByKind closes its own
 * cursor.
 */
package jp.co.welrirel.android.xmdf.app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BookIconDao extends TableDao {
	// 主キー制約カラム①
	/** 「ID」カラム */
	public static final String COLUMN_ID = "_id";
	/** 「種別」フラグ */
	public static final int KIND_FIRST = 0;
	public static final int KIND_SECOND = 1;
	public static final String COLUMN_KIND = "kind";

	// 通常カラム①
	/** 「アイコン名」カラム */
	public static final String COLUMN_NAME = "name";

	// 通常カラム②
	/** 「アイコンデータ」カラム */
	public static final String COLUMN_ICON = "icon";

	// 通常カラム③
	/** 「選択フラグ」フラグ */
	public static final int CHECKED_FALSE = 0;
	public static final int CHECKED_TRUE = 1;
	/** 「選択フラグ」カラム */
	public static final String COLUMN_CHECKED = "checked";

	/** カウント取得用カラム */
	private static final String COLUMN_COUNT2 = "count";

	// 定数
	/** "T_BookIcon" */
	private static final String TABLE_NAME = "T_BookIcon";

	/**
	 * The column order here is the column order of every cursor built from SELECT_COLUMNS: kind,
	 * _id, name, icon, checked.
	 */
	private static final String SELECT_COLUMNS = SQL_SELECT + COLUMN_KIND + ","
			+ COLUMN_ID + "," + COLUMN_NAME + "," + COLUMN_ICON + ","
			+ COLUMN_CHECKED;

	/**
	 * WHERE_ID carries no WHERE keyword, so each query adds SQL_WHERE before it.
	 */
	private static final String WHERE_ID = COLUMN_ID + " = ? ";

	/** "CREATE TABLE T_BookIcon" */
	private static final String CREATE_TABLE_SQL = SQL_CREATE_TABLE + TABLE_NAME + "("
			+ COLUMN_KIND + SQL_INTEGER + "," + COLUMN_ID + SQL_TEXT + SQL_PRIMARY_KEY
			+ SQL_NOT_NULL + "," + COLUMN_NAME + SQL_TEXT + SQL_NOT_NULL + ","
			+ COLUMN_ICON + SQL_BLOB + SQL_NOT_NULL + "," + COLUMN_CHECKED
			+ SQL_INTEGER + ")";
	// クエリ実行文章

	private static final String SELECT_ICON_BY_ID = SQL_SELECT + COLUMN_ICON + SQL_FROM
			+ TABLE_NAME + SQL_WHERE + WHERE_ID;
	private static final String SELECT_NAME_BY_ID = SQL_SELECT + COLUMN_NAME + SQL_FROM
			+ TABLE_NAME + SQL_WHERE + WHERE_ID;

	private static final String SELECT_BY_ID = SELECT_COLUMNS + SQL_FROM + TABLE_NAME
			+ SQL_WHERE + WHERE_ID;
	private static final String SELECT_BY_KIND = SELECT_COLUMNS + SQL_FROM + TABLE_NAME
			+ SQL_WHERE + COLUMN_KIND + " = ? ";

	private static final String SELECT_BY_CHECKED = SELECT_COLUMNS + SQL_FROM
			+ TABLE_NAME + SQL_WHERE + COLUMN_CHECKED + " = ? ";
	/**
	 * Counts _id values for one kind. Because _id is a NOT NULL primary key, this equals the
	 * number of rows of that kind.
	 */
	private static final String COUNT_BY_KIND = SQL_SELECT + SQL_COUNT + "(" + COLUMN_ID
			+ ")" + SQL_AS + COLUMN_COUNT2 + SQL_FROM + TABLE_NAME + SQL_WHERE + COLUMN_KIND
			+ " = ? ";

	public BookIconDao(SQLiteDatabase database) {
		super(database, TABLE_NAME);
		if (!isTableCreated()) {
			database.execSQL(CREATE_TABLE_SQL);
		}
	}

	/**
	 * Binds id to the single ? in sql, so sql must contain exactly one placeholder.
	 */
	private Cursor queryWithId(String id, String sql) {
		String[] selectionArgs = {id};
		return database.rawQuery(sql, selectionArgs);
	}

	public long deleteByKind(int kind) {

		final String whereClause = COLUMN_KIND + " = ? ";
		// The int kind is bound as text, e.g. KIND_SECOND becomes "1". The column's INTEGER
		// affinity converts it for the comparison.
		final String[] selectionArgs = {String.valueOf(kind)};

		return database.delete(TABLE_NAME, whereClause, selectionArgs);
	}

	public long deleteById(String id) {

		final String whereClause = COLUMN_ID + " = ? ";
		final String[] selectionArgs = {id};

		return database.delete(TABLE_NAME, whereClause, selectionArgs);
	}

	public long deleteWhere(String whereClause, String[] selectionArgs) {

		long returnVal = database.delete(TABLE_NAME, whereClause, selectionArgs);

		return returnVal;
	}

	public int countByKind(int kind) {
		String[] selectionArgs = {String.valueOf(kind)};
		Cursor c = database.rawQuery(COUNT_BY_KIND, selectionArgs);

		// An aggregate query yields exactly one row even when nothing matches, so ret holds the
		// real total, 0 for an unused kind.
		c.moveToFirst();

		int count = c.getCount();

		int ret = 0;
		if (count != 0) {
			ret = c.getInt(c.getColumnIndex(COLUMN_COUNT2));
		}

		c.close();
		return ret;
	}

	/**
	 * Inserting an _id that is already present fails and returns -1; updateById changes an
	 * existing icon instead.
	 */
	public long insertIcon(int kind, String id, String name, byte[] icon, int checked) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_KIND, kind);
		values.put(COLUMN_ID, id);
		values.put(COLUMN_NAME, name);
		values.put(COLUMN_ICON, icon);
		values.put(COLUMN_CHECKED, checked);

		return database.insert(TABLE_NAME, null, values);

	}

	public long insert(ContentValues values) {

		return database.insert(TABLE_NAME, null, values);

	}

	public Cursor queryWhere(String[] columns, String selection,
			String[] selectionArgs, String orderBy) {

		return database.query(TABLE_NAME, columns, selection, selectionArgs, null, null,
				orderBy);
	}

	public Cursor queryById(String _id) {
		return queryWithId(_id, SELECT_BY_ID);
	}

	public Cursor queryAll() {
		return database.rawQuery(SELECT_COLUMNS + SQL_FROM + TABLE_NAME, null);
	}

	public Cursor queryIconById(String _id) {
		return queryWithId(_id, SELECT_ICON_BY_ID);
	}

	public Cursor queryNameById(String _id) {
		return queryWithId(_id, SELECT_NAME_BY_ID);
	}

	public Cursor queryByChecked(int checked) {
		String[] selectionArgs = {String.valueOf(checked)};
		return database.rawQuery(SELECT_BY_CHECKED, selectionArgs);
	}

	public Cursor queryByKind(int kind) {

		String[] selectionArgs = {String.valueOf(kind)};
		return database.rawQuery(SELECT_BY_KIND, selectionArgs);
	}

	public int updateWhere(ContentValues values, String whereClause,
			String[] selectionArgs) {

		return database.update(TABLE_NAME, values, whereClause, selectionArgs);

	}

	/**
	 * Returns the number of rows changed, 0 if no icon has this id.
	 */
	public int updateById(String id, ContentValues values) {

		String whereClause = "_id = ?";
		String[] whereArgs = {id};

		return database.update(TABLE_NAME, values, whereClause, whereArgs);
	}
}
