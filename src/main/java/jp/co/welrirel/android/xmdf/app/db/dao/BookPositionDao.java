/*
 * Saves one reading position per contents _id and kind (sioriKind). Each position holds a flow ID,
 * character and word IDs, a block number, an offset within the block and two section values, plus
 * a timestamp truncated to the second. Each lookup runs a prebuilt SQL string with bound
 * arguments. countByKind and queryLatestIdByKind close their cursors and return plain values,
 * while queryByIdAndKind returns an open cursor. Deletes go by id alone or by id and kind.
 */
package jp.co.welrirel.android.xmdf.app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BookPositionDao extends TableDao {
	// 主キー制約カラム①
	/** 「デジブック(コンテンツ)ID」カラム */
	public static final String COLUMN_ID = "_id";

	// 主キー制約カラム②
	/** 「栞種別」カラム */
	public static final String COLUMN_SIORI_KIND = "sioriKind";

	// 通常カラム①
	/** 「フローID」カラム */
	public static final String COLUMN_FLOW_ID = "flowID";

	// 通常カラム②
	/** 「文字数」カラム */
	public static final String COLUMN_CHAR_ID = "charID";

	// 通常カラム③
	/** 「単語長」カラム */
	public static final String COLUMN_WORD_ID = "wordID";

	// 通常カラム④
	/** 「ブロックNo」カラム */
	public static final String COLUMN_BLOCK_NO = "blockNo";

	// 通常カラム⑤
	/** 「ブロック内のオフセット」カラム */
	public static final String COLUMN_OFFSET = "offset";

	// 通常カラム⑤
	/** 「セクションのデータディレクトリ先頭位置」カラム */
	public static final String COLUMN_SEC_DIR_START_POS = "secDirStartPos";

	// 通常カラム⑥
	/** 「セクションのクリッピングオフセット」カラム */
	public static final String COLUMN_SEC_CLIPPING_OFFSET = "secClippingOffset";

	// 通常カラム⑦
	/** 「TIMESTAMP」カラム */
	private static final String COLUMN_TIMESTAMP = "timestamp";

	/** カウント取得用カラム */
	private static final String COLUMN_COUNT4 = "count";

	// 定数
	/** "T_BookMark" */
	private static final String TABLE_NAME = "T_BookMark";

	private static final String SELECT_COLUMNS = SQL_SELECT + COLUMN_ID + ", "
			+ COLUMN_SIORI_KIND + ", " + COLUMN_FLOW_ID + ", " + COLUMN_CHAR_ID + ", "
			+ COLUMN_WORD_ID + ", " + COLUMN_BLOCK_NO + ", " + COLUMN_OFFSET + ", "
			+ COLUMN_SEC_DIR_START_POS + ", " + COLUMN_SEC_CLIPPING_OFFSET;

	/**
	 * Binds _id first, then sioriKind.
	 */
	private static final String CONDITION_ID_KIND = " ( " + COLUMN_ID + " = ? "
			+ SQL_AND + COLUMN_SIORI_KIND + " = ? " + " ) ";

	private static final String CONDITION_ID = " ( " + COLUMN_ID + " = ? " + " ) ";

	/**
	 * The primary key is (_id, sioriKind), so a second insert for the same pair fails rather than
	 * replacing the first.
	 */
	private static final String CREATE_TABLE_SQL = SQL_CREATE_TABLE + TABLE_NAME + "("
			+ COLUMN_ID + SQL_TEXT + SQL_NOT_NULL + ", " + COLUMN_SIORI_KIND + SQL_INTEGER
			+ ", " + COLUMN_FLOW_ID + SQL_INTEGER + ", " + COLUMN_CHAR_ID + SQL_INTEGER
			+ ", " + COLUMN_WORD_ID + SQL_INTEGER + ", " + COLUMN_BLOCK_NO + SQL_INTEGER
			+ ", " + COLUMN_OFFSET + SQL_INTEGER + ", " + COLUMN_SEC_DIR_START_POS
			+ SQL_INTEGER + ", " + COLUMN_SEC_CLIPPING_OFFSET + SQL_INTEGER + ", "
			+ COLUMN_TIMESTAMP + SQL_INTEGER + ", " + SQL_CONSTRAINT_KEYS
			+ SQL_PRIMARY_KEY + "(" + COLUMN_ID + ", " + COLUMN_SIORI_KIND + ")" + ")";

	private static final String SELECT_IDS_BY_KIND = SQL_SELECT + COLUMN_ID + SQL_FROM
			+ TABLE_NAME + SQL_WHERE + COLUMN_SIORI_KIND + " = ? ";

	/**
	 * Counts over a subquery of the ids with the given kind, giving the number of stored positions
	 * for that kind.
	 */
	private static final String COUNT_BY_KIND = SQL_SELECT + SQL_COUNT + "(" + COLUMN_ID
			+ ")" + SQL_AS + COLUMN_COUNT4 + SQL_FROM + "(" + SELECT_IDS_BY_KIND + ")";

	/**
	 * Ascending timestamp order with LIMIT 1 picks the earliest stored row of that kind.
	 */
	private static final String SELECT_LATEST_ID_BY_KIND = SELECT_IDS_BY_KIND
			+ SQL_ORDER_BY + COLUMN_TIMESTAMP + " LIMIT 1";

	private static final String SELECT_BY_ID_KIND = SELECT_COLUMNS + SQL_FROM
			+ TABLE_NAME + SQL_WHERE + CONDITION_ID_KIND;

	public BookPositionDao(SQLiteDatabase database) {
		super(database, TABLE_NAME);

		if (!isTableCreated()) {
			database.execSQL(CREATE_TABLE_SQL);
		}
	}

	public long deleteByIdAndKind(String id, Integer sioriKind) {

		final String whereClause = CONDITION_ID_KIND;
		// A null sioriKind becomes the text "null" and matches nothing.
		final String[] selectionArgs = {id, String.valueOf(sioriKind)};

		return database.delete(TABLE_NAME, whereClause, selectionArgs);
	}

	public long deleteById(String id) {

		final String whereClause = CONDITION_ID;
		final String[] selectionArgs = {id};

		return database.delete(TABLE_NAME, whereClause, selectionArgs);
	}

	/** カウント数を取得する */
	public int countByKind(Integer sioriKind) {

		final String[] selectionArgs = {String.valueOf(sioriKind)};
		Cursor c = database.rawQuery(COUNT_BY_KIND, selectionArgs);
		c.moveToFirst();

		int count = c.getCount();

		int ret = 0;
		// COUNT returns one row even when nothing matches, so an unused kind yields 0.
		if (count != 0) {
			ret = c.getInt(c.getColumnIndex(COLUMN_COUNT4));
		}

		c.close();
		return ret;
	}

	/** TIMESTAMP順に取得し、先頭一つを返す。 */
	public String queryLatestIdByKind(Integer sioriKind) {
		final String[] selectionArgs = {String.valueOf(sioriKind)};
		Cursor c = database.rawQuery(SELECT_LATEST_ID_BY_KIND, selectionArgs);

		c.moveToFirst();
		int count = c.getCount();
		String beanId = null;
		// null is returned when no position has this kind.
		if (count != 0) {
			beanId = c.getString(c.getColumnIndex(COLUMN_ID));
		}
		c.close();

		return beanId;
	}

	/** 引数でデータ追加する */
	public long insertPosition(String id, int sioriKind, long flowID, int charID,
			int wordID, int blockNo, long offset, int secDirStartPos, int secClippingOffset) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, id);
		values.put(COLUMN_SIORI_KIND, sioriKind);
		values.put(COLUMN_FLOW_ID, flowID);
		values.put(COLUMN_CHAR_ID, charID);
		values.put(COLUMN_WORD_ID, wordID);
		values.put(COLUMN_BLOCK_NO, blockNo);
		values.put(COLUMN_OFFSET, offset);
		values.put(COLUMN_SEC_DIR_START_POS, secDirStartPos);
		values.put(COLUMN_SEC_CLIPPING_OFFSET, secClippingOffset);
		// Example: 1700000005789 ms is stored as 1700000005000.
		long currentTime = currentTimeTruncatedToSecond();
		values.put(COLUMN_TIMESTAMP, Long.valueOf(currentTime));

		// Returns the new row ID, or -1 on failure such as a duplicate (_id, sioriKind).
		// Overwriting a position needs deleteByIdAndKind first.
		long returnVal = database.insert(TABLE_NAME, null, values);

		return returnVal;
	}

	/** 引数のIDに基づいて選択 */
	public Cursor queryByIdAndKind(String beanId, Integer sioriKind) {
		final String[] selectionArgs = {beanId, String.valueOf(sioriKind)};
		final StringBuilder query = new StringBuilder();
		query.append(SELECT_BY_ID_KIND);

		// The cursor has at most one row because (_id, sioriKind) is the key, and the caller must
		// close it.
		Cursor c = database.rawQuery(query.toString(), selectionArgs);

		return c;
	}
}
