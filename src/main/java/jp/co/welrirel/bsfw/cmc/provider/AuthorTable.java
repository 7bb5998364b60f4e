/*
 * Defines the mst_author table for the TableSchema builders: four TEXT columns with author_id as
 * the primary key, and "author" as the key name. Each column-name constant reads its name from
 * COLUMNS by index, so the array order must stay as it is.
 */
package jp.co.welrirel.bsfw.cmc.provider;

/**
 * 著者テーブル。
 * 
 */
public class AuthorTable extends TableSchema {

	/** テーブル名 */
	public static final String TABLE_NAME = "mst_author";

	public static final String AUTHOR_KEY = "author";

	/** テーブルカラム名配列 フォーマットは、カラム名,データ型 です。 データ型はSQLiteに準拠しています。データ型は大文字であることを推奨します。
	 */
	public static final String[][] COLUMNS = { 
		{ "author_id", "TEXT PRIMARY KEY" },	// 著者ID
		{ "author","TEXT" },			// 著者
		{ "author_kana","TEXT" },		// 著者カナ
		{ "author_sex","TEXT" }			// 著者性別
	};

	/**
	 * Qualifies a column with the table name; for example, TABLE_PREFIX + AUTHOR_COLUMN gives
	 * "mst_author.author".
	 */
	public static final String TABLE_PREFIX = TABLE_NAME + ".";
	
	/** 著者ID */
	public static final String AUTHOR_ID_COLUMN = COLUMNS[0][0];
	/** 著者 */
	public static final String AUTHOR_COLUMN = COLUMNS[1][0];
	/** 著者カナ */
	public static final String AUTHOR_KANA_COLUMN = COLUMNS[2][0];
	/** 著者性別 */
	public static final String AUTHOR_SEX_COLUMN = COLUMNS[3][0];

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String[][] getColumns() {
		return COLUMNS;
	}

	@Override
	public String getKeyName() {
		return AUTHOR_KEY;
	}
}
