/*
 * Reads item rows from tbl_item. Each row is tied to a plate ID and carries kind, file, flow,
 * link, rectangle, click-map and spread-flag columns. This class never creates its table: the
 * constructor throws SQLException when tbl_item is absent, so the table must already exist in the
 * database passed in. Queries return open cursors, and the count methods close theirs after
 * reading the row count.
 */
package jp.co.welrirel.android.xmdf.app.db.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class BookItemDao extends TableDao {

	/**
	 * 画像ID
	 */
	public static final String COLUMN_PLATE_ID = "plate_ID";
	/**
	 * アイテムNo
	 */
	public static final String COLUMN_ITEM_NO = "item_no";
	/**
	 * アイテム種別
	 */
	public static final String COLUMN_ITEM_KIND = "item_kind";
	/**
	 * 画像ファイル名
	 */
	public static final String COLUMN_ITEM_ROOT = "item_root";
	/**
	 * フローID
	 */
	public static final String COLUMN_FLOW_ID = "flowid";
	/**
	 * 見開きフラグ
	 */
	public static final String COLUMN_SPREAD_FLAG = "spread_flag";
	/**
	 * リンクファイル名
	 */
	public static final String COLUMN_LINK_EVENT = "link_event";
	/**
	 * アイテム座標
	 */
	public static final String COLUMN_ITEM_RECT = "item_rect";
	/**
	 * クリックマップエリア
	 */
	public static final String COLUMN_ITEM_CLICKMAP = "item_clickmap";

	/** "tbl_item" */
	private static final String TABLE_NAME = "tbl_item";

	private static final String SELECT_COLUMNS = SQL_SELECT + COLUMN_PLATE_ID + ", "
			+ COLUMN_ITEM_NO + ", " + COLUMN_ITEM_KIND + ", " + COLUMN_ITEM_ROOT + ", "
			+ COLUMN_FLOW_ID + ", " + COLUMN_LINK_EVENT + ", " + COLUMN_ITEM_RECT + ", "
			+ COLUMN_ITEM_CLICKMAP + ", " + COLUMN_SPREAD_FLAG;

	private static final String SELECT_BY_PLATE_ID = SELECT_COLUMNS + SQL_FROM
			+ TABLE_NAME + SQL_WHERE + COLUMN_PLATE_ID + " = ? ";

	public BookItemDao(SQLiteDatabase database) throws SQLException {
		super(database, TABLE_NAME);

		if (!isTableCreated()) {
			// Failing here stops a caller from getting a DAO whose queries would run against a
			// missing table.
			throw new SQLException();
		}
	}

	public int countItems() {

		// Counts by running the full query and reading getCount, so every row is fetched just to
		// count them.
		Cursor c = queryAll();

		int count = c.getCount();

		c.close();

		return count;
	}

	public int countItemsByPlateId(int plateId) {

		Cursor cursor = queryByPlateId(plateId);

		int count = cursor.getCount();

		cursor.close();

		return count;
	}

	public Cursor queryAll() {
		return database.rawQuery(SELECT_COLUMNS + SQL_FROM + TABLE_NAME, null);
	}

	public Cursor queryByPlateId(int plateId) {
		return queryWithArg(plateId, SELECT_BY_PLATE_ID);
	}

	/**
	 * sql must hold exactly one ?, which receives the int as its decimal text.
	 */
	public Cursor queryWithArg(int arg, String sql) {

		String[] selectionArgs = {String.valueOf(arg)};

		return database.rawQuery(sql, selectionArgs);
	}
}
