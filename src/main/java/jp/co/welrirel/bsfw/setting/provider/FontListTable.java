/*
 * Stores font entries in font_list, keyed by an autoincrement id, with font_name unique, and seeds
 * them from DEFAULT_FONTS. DEFAULT_FONTS is built once at class load by getDefaultFonts, which
 * returns an empty array, so onCreate and updateValues add no rows. Both methods find rows by font
 * name rather than by id, which matches the UNIQUE constraint on font_name. onUpgrade empties the
 * table when the target version is 9.
 */
package jp.co.welrirel.bsfw.setting.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

/**
 * フォント情報を管理するテーブル。
 */
public class FontListTable extends SettingTable {

	/**
	 * テーブル名
	 */
	public static final String TABLE_NAME = "font_list";
	public static final String TABLE_PREFIX = TABLE_NAME + ".";
	/**
	 * プロバイダ名
	 */
	public static final String PROVIDER_NAME = "fontlist";

	/**
	 * 0値
	 */
	public static final int VALUE_ZERO = 0;
	/**
	 * 1値
	 */
	public static final int VALUE_ONE = 1;

	// フォント格納ディレクトリ
	private static final String FONT_DIRECTORY = "/system/fonts/";

	// テーブル構成(表示順、フォント名、フォントファイルパス、設定画面でのフォント選択許可、フォント名（フォントファイルから読み取った名前）)
	/**
	 * テーブルの構成（カラム、データ型を順番に記述）
	 */
	public static final String[][] COLUMNS = {
			{ "font_id", "INTEGER PRIMARY KEY AUTOINCREMENT" },
			{ "font_name", "TEXT UNIQUE" }, { "font_path", "TEXT" },
			{ "user_selectable", "INTEGER" }, { "font_real_name", "TEXT" } };

	/**
	 * IDカラム名
	 */
	public static final String ID_COLUMN = COLUMNS[0][0];
	/**
	 * フォント名カラム名
	 */
	public static final String NAME_COLUMN = COLUMNS[1][0];
	/**
	 * フォントパスカラム名
	 */
	public static final String PATH_COLUMN = COLUMNS[2][0];
	/**
	 *選択可否値カラム名
	 */
	public static final String SELECTABLE_COLUMN = COLUMNS[3][0];
	/**
	 *フォントの真名カラム名
	 */
	public static final String REAL_NAME_COLUMN = COLUMNS[4][0];

	// デフォルトフォント(フォント名、フォントファイルパス、設定可否、フォントの真名)
	private static final FontEntry[] DEFAULT_FONTS = getDefaultFonts();


	private static final FontEntry[] getDefaultFonts(){
		String model = Build.MODEL;
		model.equals("EB-W51GJ");
		model.equals("EB-WX1GJ");
		// 既定で登録するフォントはなし
		return new FontEntry[0];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// 初期データを登録
		StringBuffer buf = new StringBuffer();
		// Rows are looked up by font_name because it is UNIQUE; inserting a name that already
		// exists would break that constraint.
		buf.append("SELECT * FROM " + getTableName() + " WHERE "+ NAME_COLUMN + "=?");

		// For each font, a row is inserted only when none with that name exists, so an existing
		// row keeps its path, selectable flag and real name.
		for (int i = 0; i < DEFAULT_FONTS.length; i++) {
			Cursor cursor = db.rawQuery(buf.toString(), new String[] { DEFAULT_FONTS[i].getName() });
			int count = 0;
			if (cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
			if (count == 0) {
				ContentValues values = new ContentValues();
				values.put(NAME_COLUMN, DEFAULT_FONTS[i].getName());
				values.put(PATH_COLUMN, DEFAULT_FONTS[i].getPath());
				values.put(SELECTABLE_COLUMN, DEFAULT_FONTS[i].getUserSelectable());
				values.put(REAL_NAME_COLUMN, DEFAULT_FONTS[i].getRealName());
				db.insert(TABLE_NAME, null, values);
			}
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Every row is deleted only when the target version is exactly 9, for example 8→9 but not
		// 8→10; other upgrades leave the rows in place.
		if(newVersion == 9){
			db.execSQL( "delete from "+TABLE_NAME );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[][] getColumns() {
		return COLUMNS;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getProviderName() {
		return PROVIDER_NAME;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateValues(SQLiteDatabase db, String TableId) {
		// Upserts each default font by name: update runs first, and insert follows when update did
		// not change exactly one row. The id column is never set, so an insert gets the next
		// autoincrement id and an update keeps the old one.
		ContentValues values = new ContentValues();
		String where = NAME_COLUMN + "=?";

		for (int i = 0; i < DEFAULT_FONTS.length; i++) {
			values.put(NAME_COLUMN, DEFAULT_FONTS[i].getName());
			values.put(PATH_COLUMN, DEFAULT_FONTS[i].getPath());
			values.put(SELECTABLE_COLUMN, DEFAULT_FONTS[i].getUserSelectable());
			values.put(REAL_NAME_COLUMN, DEFAULT_FONTS[i].getRealName());
			String[] whereArgs = new String[]{ DEFAULT_FONTS[i].getName() };

			// データを更新し、更新行数が「1」では無い場合はデータを登録する
			if (1 != db.update(TABLE_NAME, values, where, whereArgs)) {
				db.insert(TABLE_NAME, null, values);
			}
		}
	}

	/**
	 * フォント情報を格納するためのクラスです。
	 */
	public static class FontEntry{
		/**
		 * 名前
		 */
		String name;
		/**
		 * パス
		 */
		String path;
		/**
		 * 選択可否状態値
		 */
		int userSelectable;
		/**
		 * フォントの真名
		 */
		String realName;

		/**
		 * コンストラクタ
		 */
		public FontEntry(String name, String path, int userSelectable, String realName) {
			// A plain holder. Its fields are package-visible and have no setters, and the four
			// values go straight into the non-id columns.
			this.name = name;
			this.path = path;
			this.userSelectable = userSelectable;
			this.realName = realName;
		}

		/**
		 * 名前を取得します。
		 * @return 名前
		 */
		public String getName(){
			return name;
		}
		/**
		 * パスを取得します。
		 * @return パス
		 */
		public String getPath(){
			return path;
		}
		/**
		 * フォントの真名を取得します。
		 * @return フォントの真名
		 */
		public String getRealName(){
			return realName;
		}
		/**
		 * 選択可否状態値を取得します。
		 * @return 選択可否状態値
		 */
		public int getUserSelectable(){
			return userSelectable;
		}
	}



}
