package jp.co.welrirel.android.xmdf.app.db.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * 
 * tbl_plateテーブルに対するDaoクラス
 *
 */
public class PlateDao extends TableDao {
	
	/** IDカラム */
	public static final String COLUMN_ID = "ID";
	/** ページNo */
	public static final String COLUMN_PLATE_PAGE_NO = "plate_page_no";
	/** 縦横向き */
	public static final String COLUMN_ORIENTATION = "orientation";
	/** 板ファイルパス */
	public static final String COLUMN_PLATE_ROOT = "plate_root";
	/** アイテム数 */
	public static final String COLUMN_ITEM_NUM = "item_num";
	/** アイテム重畳有無 */
	public static final String COLUMN_ITEM_EFFECT_FLAG = "item_effect_flag";
	/** 見開きフラグ */
	public static final String COLUMN_SPREAD_FLAG = "spread_flag";
	/** 背景色 */
	public static final String COLUMN_BACK_COLOR = "back_color";
	
	/** Select文(全カラム) */
	private static final String SELECT_ALL_COLUMNS = " SELECT"
		+" " + COLUMN_ID
		+", " + COLUMN_PLATE_PAGE_NO
		+", " + COLUMN_ORIENTATION
		+", " + COLUMN_PLATE_ROOT
		+", " + COLUMN_ITEM_NUM
		+", " + COLUMN_ITEM_EFFECT_FLAG
		+", " + COLUMN_SPREAD_FLAG
		+", " + COLUMN_BACK_COLOR;
	
	/** Select文(ページNoのみ。重複カラムはないものとする) */
	private static final String SELECT_DISTINCT_PAGE_NO = " SELECT "
		+" DISTINCT " + COLUMN_PLATE_PAGE_NO;
	
	/** Where文(ページNo & 縦横向き) */
	private static final String WHERE_PAGE_AND_ORIENTATION = " WHERE "
		+" ( " + COLUMN_PLATE_PAGE_NO + " = ?  AND "
		+" ( " + COLUMN_ORIENTATION + " = 0 "
		+" OR " + COLUMN_ORIENTATION + " = ? "
		+" ) "
		+") ";
	
	/** テーブル名 */
	private static final String TABLE_NAME = "tbl_plate";
	
	/** Select文(全カラム from tbl_plate where ページNo & 縦横向き) */
	private static final String SELECT_BY_PAGE_AND_ORIENTATION = SELECT_ALL_COLUMNS
		+" FROM "+ TABLE_NAME
		+ WHERE_PAGE_AND_ORIENTATION;
	
	/**
	 * コンストラクタ
	 * 内部処理で指定されるデータベースインスタンスを扱う。
	 * 指定されたテーブルがデータベースに無い場合はSQLExceptionが発生する。
	 * @param database データベース
	 * @throws SQLException 指定されたテーブルがデータベースに無い場合
	 */
	public PlateDao(SQLiteDatabase database) throws SQLException {
		super(database, TABLE_NAME);
		
		// Fail fast when tbl_plate is absent, so no query method ever runs against a missing
		// table.
		if (!isTableCreated()) {
			throw new SQLException();
		}
	}
	
	/**
	 * 全レコード数取得
	 * @return 全レコード数
	 */
	public int countPlates() {
		// Counts by fetching every row; the cursor is closed here, so callers get only the number.
		Cursor cursor = queryAll();
		int count = cursor.getCount();
		cursor.close();

		return count;
	}
	
	/**
	 * 重複を除いたページNoの数
	 * @return ページNoの数
	 */
	public int countDistinctPages() {
		// Counts distinct plate_page_no values, so several plates sharing one page count once.
		Cursor cursor = queryDistinctPageNos();
		int count = cursor.getCount();
		cursor.close();
		
		return count;
	}

	/**
	 * 全ての板データの取得
	 * @return 検索結果
	 */
	public Cursor queryAll() {
		// The caller owns the returned cursor and must close it.
		return database.rawQuery(SELECT_ALL_COLUMNS
				+" FROM " + TABLE_NAME,
				null);
	}
	
	/**
	 * 指定ページNO、縦横向きパラメータから板データを取得
	 * @param pageNo ページNO
	 * @param viewMode 縦横向きパラメータ
	 * @return 検索結果
	 */
	public Cursor queryByPageAndOrientation(int pageNo, int viewMode) {
		// Matches rows whose orientation is the given viewMode or 0, so orientation-0 plates
		// appear in both modes.
		return rawQueryWithArgs(pageNo, viewMode, SELECT_BY_PAGE_AND_ORIENTATION);
	}
	
	/**
	 * 外部指定のSQL文とページNO、縦横向きで検索を行う。
	 * SQL文には SELECT_ALL_COLUMNS、WHERE_PAGE_AND_ORIENTATION
	 * による文を利用する。
	 * @param pageNo ページ番号
	 * @param orientation 縦横向き
	 * @param sql SQL文
	 * @return 検索結果
	 */
	public Cursor rawQueryWithArgs(int pageNo, int orientation, String sql) {
		// Order must follow the placeholders in WHERE_PAGE_AND_ORIENTATION: page number first,
		// orientation second. Any sql passed here must take exactly these two arguments.
		String args[] = new String[] {
			String.valueOf(pageNo)
			, String.valueOf(orientation) };
		
		return database.rawQuery(sql, args);
	}
	
	/**
	 * ページNoの一覧データの取得
	 * @return 検索結果
	 */
	public Cursor queryDistinctPageNos(){
		return database.rawQuery(SELECT_DISTINCT_PAGE_NO
				+" FROM " + TABLE_NAME,
				null);
	}
}
