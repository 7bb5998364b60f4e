/*
 * Base class for the table DAOs. It holds the SQLiteDatabase and table name that each subclass
 * passes in, and supplies SQL keyword fragments that subclasses concatenate into statements. The
 * fragments carry their own surrounding spaces, so joining them needs no extra separators.
 * Subclass constructors call isTableCreated, which checks sqlite_master for the table, before
 * creating it. deleteAll and the transaction methods act on the shared database.
 */
package jp.co.welrirel.android.xmdf.app.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

public abstract class TableDao {

	/** INTEGER型 */
	public static final String SQL_INTEGER = " INTEGER ";
	/** TEXT型 */
	public static final String SQL_TEXT = " TEXT ";
	/** BLOB型 */
	public static final String SQL_BLOB = " BLOG ";

	/** 主キー制約 */
	public static final String SQL_PRIMARY_KEY = " PRIMARY KEY ";
	/** NOT NULL制約 */
	public static final String SQL_NOT_NULL = " NOT NULL ";

	public static final String SQL_AUTOINCREMENT = " AUTOINCREMENT ";

	// クエリーで使うキーワード
	/** "CREATE TABLE " */
	public static final String SQL_CREATE_TABLE = " CREATE TABLE ";
	/** "ORDER BY " */
	public static final String SQL_ORDER_BY = " ORDER BY ";
	/** " DESC " */
	public static final String SQL_DESC = " DESC ";
	/** " CONSTRAINT KEYS " */
	public static final String SQL_CONSTRAINT_KEYS = " CONSTRAINT KEYS ";
	/** "SELECT " */
	public static final String SQL_SELECT = " SELECT ";
	/** " FROM " */
	public static final String SQL_FROM = " FROM ";
	/** " WHERE " */
	public static final String SQL_WHERE = " WHERE ";
	/** " AND " */
	public static final String SQL_AND = " AND ";
	/** " OR " */
	public static final String SQL_OR = " OR ";
	/** " LIMIT " */
	public static final String SQL_LIMIT = " LIMIT ";
	/** " OFFSET " */
	public static final String SQL_OFFSET = " OFFSET ";
	/** " COUNT " */
	public static final String SQL_COUNT = " COUNT ";
	/** " AS " */
	public static final String SQL_AS = " AS ";
	/** " RANDOM() " */
	public static final String SQL_RANDOM = " RANDOM() ";
	/** " DISTINCT " */
	public static final String SQL_DISTINCT = " DISTINCT ";

	/** カウント取得用カラム */
	private static final String COLUMN_COUNT = "count";

	/**
	 * 現在時刻取得メソッド
	 * 
	 * @return 現在時刻(ミリ秒以下切捨て)
	 */
	public static long currentTimeTruncatedToSecond() {
		// Uses a Calendar in the default time zone and clears only the millisecond field, e.g.
		// 1700000005789 becomes 1700000005000.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * テーブルが存在するかを確認する。
	 * 
	 * @param database
	 *            データベース
	 * @param tableName
	 *            チェック対象とするテーブルの名前
	 * @return 真の場合、引数で指定したデータベース内に、tableNameで指定したテーブルが存在する。
	 *         偽の場合、テーブルは存在しない。
	 */
	public static final boolean tableExists(final SQLiteDatabase database,
			final String tableName) {
		boolean result = false;

		// Counts sqlite_master entries of type 'table' with the given name, so views or indexes
		// with that name are not counted.
		final String sql = SQL_SELECT + " COUNT(*)" + SQL_AS + COLUMN_COUNT
				+ SQL_FROM + " sqlite_master " + " WHERE  ( " + " type = 'table' "
				+ SQL_AND + " name = ? " + ") ";
		
		final String[] args = {tableName};
		Cursor cursor = database.rawQuery(sql, args);

		cursor.moveToFirst();

		final int count = cursor.getCount();
		if (count != 0) {
			// One aggregate row always comes back, so result is true exactly when the count is
			// non-zero.
			result = (cursor.getInt(cursor.getColumnIndex(COLUMN_COUNT)) == 0) ?
					false : true;
		}

		cursor.close();

		return result;
	}
	
	/**
	 * Shared with subclasses, which run their own queries on it. This class neither opens nor
	 * closes the database.
	 */
	protected SQLiteDatabase database;

	public TableDao(SQLiteDatabase database, String tableName) {
		this.database = database;
		this.tableName = tableName;
	}

	private String tableName;
	
	/**
	 * Calls follow SQLiteDatabase's pattern. beginTransaction comes first, then
	 * setTransactionSuccessful once the work has succeeded, then endTransaction, which commits
	 * only if the transaction was marked successful and otherwise rolls back.
	 */
	public void beginTransaction() {
		database.beginTransaction();
	}
	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}
	
	/**
	 * Removes every row of this table and returns the number of rows removed.
	 */
	public long deleteAll() { 
		return this.database.delete(this.tableName, null, null); 
	}
	
	public void endTransaction() {
		database.endTransaction();
	}
	
	public boolean isTableCreated() { 
		return TableDao.tableExists(this.database, this.tableName); 
	}
}
