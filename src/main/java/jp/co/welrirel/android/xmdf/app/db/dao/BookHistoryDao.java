/*
 * Records which contents were opened and when, in T_BookHistory keyed by contents name, with a
 * millisecond timestamp rounded down to the second. insertWithTimestamp adds a row stamped with
 * the current time, and getLatestContentsName reads it back by sorting timestamps newest first.
 * The generic deleteWhere, insert and queryWhere pass caller clauses straight to SQLiteDatabase.
 * Cursors returned by queryWhere and queryContentsNames stay open for the caller to close.
 */
package jp.co.welrirel.android.xmdf.app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BookHistoryDao extends TableDao {

	// 主キー制約カラム①
	/** 「コンテンツ名」カラム */
	public static final String COLUMN_CONTENTS_NAME = "contentsName";

	// 通常カラム①
	/** 「TIMESTAMP」カラム */
	public static final String COLUMN_TIMESTAMP = "timestamp";

	private static final String SELECT_CONTENTS_NAME = SQL_SELECT
			+ COLUMN_CONTENTS_NAME;

	/** "T_BookHistory" */
	private static final String TABLE_NAME = "T_BookHistory";

	/** "CREATE TABLE T_BookHistory" */
	private static final String CREATE_TABLE_SQL = SQL_CREATE_TABLE + TABLE_NAME + "("
			+ COLUMN_CONTENTS_NAME + SQL_TEXT + SQL_PRIMARY_KEY + SQL_NOT_NULL + ", "
			+ COLUMN_TIMESTAMP + SQL_INTEGER + ")";

	public BookHistoryDao(SQLiteDatabase database) {
		super(database, TABLE_NAME);

		if (!isTableCreated()) {

			database.execSQL(CREATE_TABLE_SQL);
		}
	}

	public long deleteByContentsName(String contentsName) {

		// The name is bound as an argument, so quotes inside it need no escaping.
		final String whereClause = COLUMN_CONTENTS_NAME + " = ? ";

		return database.delete(TABLE_NAME, whereClause, new String[]{contentsName});
	}

	/**
	 * A null whereClause deletes every row, as SQLiteDatabase.delete does.
	 */
	public long deleteWhere(String whereClause, String[] selectionArgs) {

		long returnVal = database.delete(TABLE_NAME, whereClause, selectionArgs);

		return returnVal;
	}

	public long insert(ContentValues values) {

		long returnVal = database.insert(TABLE_NAME, null, values);

		return returnVal;
	}

	public long insertWithTimestamp(String contentName) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_CONTENTS_NAME, contentName);
		// Milliseconds are zeroed, e.g. 1700000005789 becomes 1700000005000.
		long currentTime = currentTimeTruncatedToSecond();
		values.put(COLUMN_TIMESTAMP, Long.valueOf(currentTime));

		// contentsName is the primary key, so inserting a name that is already present fails and
		// returns -1 instead of updating its timestamp. Refreshing an existing entry needs
		// deleteByContentsName first.
		long returnVal = database.insert(TABLE_NAME, null, values);

		return returnVal;
	}

	public Cursor queryWhere(String[] columns, String selection,
			String[] selectionArgs, String orderBy) {

		Cursor c = database.query(TABLE_NAME, columns, selection, selectionArgs, null,
				null, orderBy);
		return c;
	}

	/**
	 * Takes the first row when ordered by the timestamp column, newest first.
	 */
	public String getLatestContentsName() {

		// Only the name column is fetched, and the ordering happens in SQL, so the first row is
		// the newest entry.
		Cursor c = queryWhere(new String[]{COLUMN_CONTENTS_NAME}, null, null,
				COLUMN_TIMESTAMP + " DESC");

		String contentsName = null;
		// An empty history returns null.
		if (c.getCount() != 0) {
			c.moveToFirst();
			contentsName = c.getString(c.getColumnIndex(COLUMN_CONTENTS_NAME));
		}

		c.close();

		return contentsName;
	}

	public Cursor queryContentsNames() {
		final Cursor result = database.rawQuery(SELECT_CONTENTS_NAME + SQL_FROM
				+ TABLE_NAME, null);
		return result;
	}

}
