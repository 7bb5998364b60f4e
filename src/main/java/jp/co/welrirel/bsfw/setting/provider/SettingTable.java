package jp.co.welrirel.bsfw.setting.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * 設定値管理テーブルのベース。
 */
public abstract class SettingTable {

	/**
	 * テーブル名取得。
	 * 
	 * @return テーブル名
	 */
	public abstract String getTableName();

	/**
	 * テーブルのカラム情報取得。<br>
	 * NOTICE 先頭のカラムがプライマリーキーになる
	 * 
	 * @return カラム情報（カラム名、カラム定義）
	 */
	public abstract String[][] getColumns();

	/**
	 * ContentProviderの名前取得。
	 * 
	 * @return プロバイダー名
	 */
	public abstract String getProviderName();

	/**
	 * インデックスのカラム情報定義取得。<br>
	 * インデックス名とインデックスを構成するカラムの組で表します。<br>
	 * 例）{"idx_name","id"} は id カラムに idx_name という名前のインデックスを作成する場合に指定します。<br>
	 * NULLを返す場合は、インデックスは作成されません。<br>
	 * ※カラムと同じくインデックスを複数設定する場合は 二次元配列の要素を増やしてください。
	 * 
	 * @return インデックス名と構成カラムの配列
	 */
	public String[][] getIndexColumns() {
		return null;
	}

	/**
	 * デフォルト値を取得します。
	 * 
	 * @return デフォルト値
	 */
	public ContentValues getDefaultValues() {
		return null;
	}

	/**
	 * 初期データを登録します。(なければ)
	 * 
	 * @param db
	 *            データベース
	 */
	public abstract void onCreate(final SQLiteDatabase db);

	/**
	 * データベースをアップグレードします。
	 * @param db データベース
	 * @param oldVersion 前の版
	 * @param newVersion 更新後
	 */
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

	}
	
	/**
	 * 更新する前にインサート処理に渡す値の準備をします。
	 * ※テーブル名など値以外のデータを追加したい場合はオーバライドしてください。
	 * 
	 * @param values 値
	 * @return 更新用の値
	 */
	public ContentValues prepareInsert(ContentValues values) {
		return values;
	}

	/**
	 * 更新する前にアップデート処理に渡す値の準備をします。
	 * ※where属性など値以外のデータを追加したい場合はオーバライドしてください。
	 * 
	 * @param values 値
	 * @return 更新用の値
	 */
	public ContentValues prepareUpdate(ContentValues values) {
		return values;
	}

	/**
	 * テーブル情報に対応するviewの名前を取得します。<br>
	 * デフォルトでは、null を返します。(対応するviewなし)
	 * 
	 * @return view 名前
	 */
	public String getViewName() {
		return null;
	}

	/**
	 * インデックス作成SQLを生成します。<br>
	 * 
	 * @return インデックス作成SQL
	 */
	public String[] createIndexSql() {
		String[][] indexSettings = getIndexColumns();
		// A null from getIndexColumns means no index. Callers get null, not an empty array, and
		// must check for it.
		if (indexSettings == null) {
			return null;
		}

		String[] indexSql = new String[indexSettings.length];
		for (int i = 0; i < indexSettings.length; i++) {
			StringBuffer statement = new StringBuffer();
			statement.append("CREATE INDEX ");
			// Each entry is {index name, column list}. The column part is pasted in verbatim, so
			// "a, b" yields a composite index.
			statement.append(indexSettings[i][0]);
			statement.append(" ON ");
			statement.append(getTableName());
			statement.append(" (");
			statement.append(indexSettings[i][1]);
			statement.append(");");
			indexSql[i] = statement.toString();
		}
		return indexSql;
	}
	
	/**
	 * テーブル作成のSQL文を生成します。<br>
	 * CREATE TABLE IF NOT EXISTS  テーブル名   (カラム名   カラム定義 , カラム名   カラム定義 , ～～～ );
	 * 
	 * @return テーブル作成SQL
	 */
	public String createTableSql(){
		StringBuffer statement = new StringBuffer();
		statement.append("CREATE TABLE IF NOT EXISTS ");
		statement.append(getTableName());
		statement.append(" ");
		statement.append("(");
		String[][] tableColumns = getColumns();
		// Without columns this returns an empty string rather than a partial statement.
		if(tableColumns == null){
			return "";
		}
		for (int i = 0; i < tableColumns.length; i++) {
			String[] column = tableColumns[i];
			statement.append(column[0]);
			statement.append(" ");
			statement.append(column[1]);
			statement.append(",");
		}
		// Removes the trailing comma. For book_config the result is "CREATE TABLE IF NOT EXISTS
		// book_config (key INTEGER PRIMARY KEY,value INTEGER);".
		statement.delete(statement.length()-1, statement.length());
		statement.append(");");
		
		return statement.toString();
		
	}
	
	/**
	 * 指定したテーブルのインデックスを削除するSQL文を取得します。
	 * 
	 * @return インデックス削除SQL
	 */
	public String[] dropIndexSql(){
		String[][] indexSettings = getIndexColumns();
		if (indexSettings == null) {
			return null;
		}

		String[] indexSql = new String[indexSettings.length];
		for (int i = 0; i < indexSettings.length; i++) {
			StringBuffer statement = new StringBuffer();
			statement.append("DROP INDEX ");
			statement.append(indexSettings[i][0]);
			// Index names must match those from getIndexColumns, or DROP INDEX fails on a missing
			// index.
			statement.append(";");
			indexSql[i] = statement.toString();
		}
		return indexSql;
	}
	
	/**
	 * 指定テーブルを破棄する場合のSQL文を取得します。
	 * @return テーブルを破棄するSQL文を返却します。
	 */
	public String dropTableSql(){
		StringBuffer ret = new StringBuffer();
		// "if exists" makes dropping a table that is not there a no-op.
		ret.append("DROP TABLE");
		ret.append(" ");
		ret.append("if exists");
		ret.append(" ");
		ret.append(getTableName());
		return ret.toString();
	}

	/**
	 * テーブルを更新します。(なければ)
	 * @param db データベース
	 * @param tableId TableId
	 */
	public abstract void updateValues(SQLiteDatabase db, String tableId);
}
