/*
 * Stores bookmarks in T_BookMark, where a row is identified by contents _id, bookmark kind
 * (sioriKind), flow ID, block number and word string together. Most reads and deletes filter on
 * _id plus sioriKind using prebuilt SQL with bound arguments; deleteByKey matches the whole key.
 * insertBookmark stamps each row with the current time truncated to the second, and queryLatest
 * and queryOrdered order by that stamp. Cursor-returning methods leave the cursor open for the
 * caller, while countById closes its own.
 */
package jp.co.welrirel.android.xmdf.app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BookMarkDao extends TableDao {

	// 通常カラム①
	/** 「デジブック(コンテンツ)ID」カラム */
	public static final String COLUMN_ID = "_id";

	// 通常カラム②
	/** 「栞種別」カラム */
	public static final String COLUMN_SIORI_KIND = "sioriKind";

	// 通常カラム③
	/** 「フローID」カラム */
	public static final String COLUMN_FLOW_ID = "flowID";

	// 通常カラム④
	/** 「ブロックNo」カラム */
	public static final String COLUMN_BLOCK_NO = "blockNo";

	// 通常カラム⑤
	/** ソート順のための定数 */
	public static final int SORT_BY_WORD = 0;

	/**
	 * queryOrdered compares SORT_BY_WORD and SORT_BY_TIME with the sioriKind argument, so the
	 * bookmark kind also picks the sort order.
	 */
	public static final int SORT_BY_TIME = 1;
	/** 「ワード文字列」カラム */
	public static final String COLUMN_WORD_STRING = "wordString";

	// 通常カラム⑥
	/** 「TIMESTAMP」カラム */
	private static final String COLUMN_TIMESTAMP = "timestamp";

	/** カウント取得用カラム */
	private static final String COLUMN_COUNT3 = "count";

	/** "T_BookMark" */
	private static final String TABLE_NAME = "T_BookMark";

	/**
	 * The composite primary key spans five columns, so the same position can be stored once per
	 * word string. The timestamp is not part of the key.
	 */
	private static final String CREATE_TABLE_SQL = SQL_CREATE_TABLE + TABLE_NAME + "("
			+ COLUMN_ID + SQL_TEXT + SQL_NOT_NULL + ", " + COLUMN_SIORI_KIND + SQL_INTEGER
			+ SQL_NOT_NULL + ", " + COLUMN_FLOW_ID + SQL_INTEGER + ", " + COLUMN_BLOCK_NO
			+ SQL_INTEGER + ", " + COLUMN_WORD_STRING + SQL_TEXT + ", " + COLUMN_TIMESTAMP
			+ SQL_INTEGER + ", " + SQL_CONSTRAINT_KEYS + SQL_PRIMARY_KEY + "("
			+ COLUMN_ID + ", " + COLUMN_SIORI_KIND + ", " + COLUMN_FLOW_ID + ", "
			+ COLUMN_BLOCK_NO + ", " + COLUMN_WORD_STRING + ")" + ")";

	private static final String SELECT_COLUMNS = SQL_SELECT + COLUMN_ID + ", "
			+ COLUMN_SIORI_KIND + ", " + COLUMN_FLOW_ID + ", " + COLUMN_BLOCK_NO + ", "
			+ COLUMN_WORD_STRING;

	/**
	 * Takes five bound arguments in this order: _id, sioriKind, flowID, blockNo, wordString.
	 */
	private static final String CONDITION_FULL_KEY = " ( " + COLUMN_ID + " = ? "
			+ SQL_AND + COLUMN_SIORI_KIND + " = ? " + SQL_AND + COLUMN_FLOW_ID
			+ " = ? " + SQL_AND + COLUMN_BLOCK_NO + " = ?" + " AND " + COLUMN_WORD_STRING
			+ " = ? " + " ) ";
	private static final String CONDITION_ID_KIND = " ( " + COLUMN_ID + " = ? "
			+ SQL_AND + COLUMN_SIORI_KIND + " = ? " + " ) ";
	private static final String WHERE_ID_KIND = SQL_WHERE + CONDITION_ID_KIND;

	private static final String ORDER_BY_WORD = SQL_ORDER_BY + COLUMN_WORD_STRING;

	private static final String ORDER_BY_TIME_DESC = SQL_ORDER_BY + COLUMN_TIMESTAMP
			+ SQL_DESC;

	private static final String SELECT_BY_ID_KIND = SELECT_COLUMNS + SQL_FROM
			+ TABLE_NAME + WHERE_ID_KIND;

	private static final String COUNT_BY_ID_KIND = SQL_SELECT + SQL_COUNT + "(" + COLUMN_ID
			+ ")" + SQL_AS + COLUMN_COUNT3 + SQL_FROM + TABLE_NAME + WHERE_ID_KIND;

	/**
	 * No DESC is appended, so rows sort by ascending timestamp and LIMIT 1 keeps the row with the
	 * smallest timestamp.
	 */
	private static final String SELECT_LATEST_BY_ID_KIND = SELECT_COLUMNS + SQL_FROM
			+ TABLE_NAME + WHERE_ID_KIND + SQL_ORDER_BY + COLUMN_TIMESTAMP + " LIMIT 1";

	/**
	 * The limit is a bound ?, filled from queryRandom's third argument. RANDOM() ordering can
	 * return a different subset on each call.
	 */
	private static final String SELECT_RANDOM_BY_ID_KIND = SELECT_COLUMNS + SQL_FROM
			+ TABLE_NAME + WHERE_ID_KIND + SQL_ORDER_BY + SQL_RANDOM + " LIMIT " + " ? ";

	public BookMarkDao(SQLiteDatabase database) {
		super(database, TABLE_NAME);

		if (!isTableCreated()) {
			database.execSQL(CREATE_TABLE_SQL);
		}
	}

	public long deleteByKey(String id, Integer sioriKind, Integer flowID, Integer blockNo,
			String wordString) {

		final String whereClause = CONDITION_FULL_KEY;
		// String.valueOf on a null Integer yields the text "null", which matches no stored
		// integer, so nothing is deleted.
		final String[] selectionArgs = {id, String.valueOf(sioriKind),
				String.valueOf(flowID), String.valueOf(blockNo), wordString};

		return database.delete(TABLE_NAME, whereClause, selectionArgs);
	}

	public long deleteById(String id, Integer sioriKind) {

		final String whereClause = CONDITION_ID_KIND;
		final String[] selectionArgs = {id, String.valueOf(sioriKind)};

		return database.delete(TABLE_NAME, whereClause, selectionArgs);
	}

	/** カウント数を取得する */
	public int countById(String id, Integer sioriKind) {

		final String[] selectionArgs = {id, String.valueOf(sioriKind)};
		Cursor c = this.database.rawQuery(COUNT_BY_ID_KIND, selectionArgs);

		c.moveToFirst();

		int count = c.getCount();

		int ret = 0;
		if (count != 0) {
			// The COUNT aggregate always returns one row, so ret is the number of bookmarks for
			// this id and kind, 0 when there are none.
			ret = c.getInt(c.getColumnIndex(COLUMN_COUNT3));
		}

		c.close();
		return ret;
	}

	/** TIMESTAMP順に取得し、先頭一つを返す。 */
	public Cursor queryLatest(String id, Integer sioriKind) {
		final String[] selectionArgs = {id, String.valueOf(sioriKind)};
		return database.rawQuery(SELECT_LATEST_BY_ID_KIND, selectionArgs);
	}

	public long insertBookmark(String id, int sioriKind, long flowID, int blockNo,
			String wordString) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, id);
		values.put(COLUMN_SIORI_KIND, sioriKind);
		values.put(COLUMN_FLOW_ID, flowID);
		values.put(COLUMN_BLOCK_NO, blockNo);
		values.put(COLUMN_WORD_STRING, wordString);
		// Example: a call at 1700000005789 ms stores 1700000005000.
		long currentTime = currentTimeTruncatedToSecond();
		values.put(COLUMN_TIMESTAMP, Long.valueOf(currentTime));

		// Inserting a full key that is already present fails and returns -1, and the old timestamp
		// is kept.
		long returnVal = database.insert(TABLE_NAME, null, values);

		return returnVal;
	}

	public Cursor queryOrdered(String id, Integer sioriKind) {
		String[] selectionArgs = {id, String.valueOf(sioriKind)};

		StringBuilder query = new StringBuilder();
		query.append(SELECT_BY_ID_KIND);
		// sioriKind 0 sorts by word string ascending, 1 sorts by timestamp newest first, and any
		// other value leaves the rows unordered. A null sioriKind throws NullPointerException
		// here.
		if (sioriKind.equals(SORT_BY_WORD)) {
			query.append(ORDER_BY_WORD);
		} else if (sioriKind.equals(SORT_BY_TIME)) {
			query.append(ORDER_BY_TIME_DESC);
		}
		Cursor c = this.database.rawQuery(query.toString(), selectionArgs);

		return c;
	}

	public Cursor queryRandom(String id, Integer sioriKind, int pickSize) {
		// pickSize fills the LIMIT placeholder, so e.g. 3 returns at most three rows in random
		// order.
		final String[] selectionArgs = {id, String.valueOf(sioriKind),
				String.valueOf(pickSize)};

		final StringBuilder query = new StringBuilder();
		query.append(SELECT_RANDOM_BY_ID_KIND);
		final Cursor c = this.database.rawQuery(query.toString(), selectionArgs);

		return c;
	}

}
