/*
 * Stores integer settings as key/value rows in T_BookConfig, one row per integer key. The
 * constructor creates the table the first time it is used. After that, insertValue, getValue and
 * deleteByKey work on single keys, and queryAll returns every row as an open cursor that the
 * caller must close.
 */
package jp.co.welrirel.android.xmdf.app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BookConfigDao extends TableDao {

	// 主キー制約カラム①
	/** 「キー」カラム */
	public static final String COLUMN_KEY = "key";

	// 通常カラム①
	/** 「値」カラム */
	public static final String COLUMN_VALUE = "value";

	/** "T_BookConfig" */
	private static final String TABLE_NAME = "T_BookConfig";

	/**
	 * SELECT_COLUMNS and WHERE_KEY are joined with SQL_FROM and the table name in getValue, giving
	 * a query that takes one bound key argument.
	 */
	private static final String SELECT_COLUMNS = SQL_SELECT + COLUMN_KEY + ", "
			+ COLUMN_VALUE;
	private static final String WHERE_KEY = SQL_WHERE + " ( " + COLUMN_KEY + " = ? "
			+ " ) ";

	/** "CREATE TABLE T_BookConfig" */
	private static final String CREATE_TABLE_SQL = SQL_CREATE_TABLE + TABLE_NAME + "("
			+ COLUMN_KEY + SQL_INTEGER + SQL_PRIMARY_KEY + ", " + COLUMN_VALUE
			+ SQL_INTEGER + ")";

	public BookConfigDao(SQLiteDatabase database) {
		super(database, TABLE_NAME);

		if (!isTableCreated()) {
			database.execSQL(CREATE_TABLE_SQL);
		}
	}

	public long deleteByKey(int key) {

		// The key is an int, so it is concatenated into the clause rather than bound as an
		// argument.
		final String whereClause = COLUMN_KEY + " = " + key;

		return database.delete(TABLE_NAME, whereClause, null);
	}

	public long insertValue(int key, int value) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_KEY, key);
		values.put(COLUMN_VALUE, value);

		// database.insert returns the new row ID, or -1 on failure, such as when the key already
		// exists as primary key.
		long returnVal = database.insert(TABLE_NAME, null, values);

		return returnVal;
	}

	public int getValue(int key) {

		final String[] args = {String.valueOf(key)};
		Cursor c = database.rawQuery(SELECT_COLUMNS + SQL_FROM + TABLE_NAME
				+ WHERE_KEY, args);

		c.moveToFirst();

		int count = c.getCount();

		// -1 is returned when no row has the key, so callers cannot tell a missing key from a
		// stored value of -1.
		int ret = -1;
		if (count != 0) {
			ret = c.getInt(c.getColumnIndex(COLUMN_VALUE));
		}

		c.close();

		return ret;
	}

	public Cursor queryAll() {
		final String sql = SQL_SELECT + "key, value" + SQL_FROM + TABLE_NAME;
		return database.rawQuery(sql, null);
	}

}
