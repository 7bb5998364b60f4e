/*
 * Keeps one integer value per numbered configuration key in book_config and seeds the rows from
 * DEFAULT_VALUES. DEFAULT_VALUES is ordered by key, so key n sits at index n-1, and both onUpgrade
 * and updateValues index it that way. Key 2's default is computed from the device model when the
 * class loads. onCreate inserts only keys not yet stored, onUpgrade adds the rows for keys
 * introduced at each schema version and may rewrite key 2 or key 13, and updateValues restores
 * defaults for all keys or for a comma-separated list of key numbers.
 */
package jp.co.welrirel.bsfw.setting.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import app.log.Logger;

/**
 * 本体の設定値を管理するテーブル。
 */
public class BookConfigTable extends SettingTable {
	/**
	 * テーブル名
	 */
	public static final String TABLE_NAME = "book_config";
	public static final String TABLE_PREFIX = TABLE_NAME + ".";
	/**
	 * プロバイダ名
	 */
	public static final String PROVIDER_NAME = "bookconfig";
	// 該当行なし
	public static final int KEY_ID_0 = 0;
	
	//明るさ
	/**明るさの自動調節のOn/Off*/
	public static final int KEY_ID_1 = 1;
	/**明るさの共通設定値ID*/
	public static final int KEY_ID_2 = 2;
	/**R明るさの共通設定値ID*/
	public static final int KEY_ID_3 = 3;
	/**G明るさの共通設定値ID*/
	public static final int KEY_ID_4 = 4;
	/**B明るさの共通設定値ID*/
	public static final int KEY_ID_5 = 5;
	/**明るさ用チラツキ抑制ID*/
	public static final int KEY_ID_6 = 6;
	
	//タッチ感度
	/**タッチ感度設定モードID*/
	public static final int KEY_ID_7 = 7;
	/**タッチ感度ID*/
	public static final int KEY_ID_8 = 8;
	/**タッチ感度設定グリップ手袋使用時ID*/
	public static final int KEY_ID_9 = 9;
	/**タッチ感度設定グリップ手袋使用時タッチ感度ID*/
	public static final int KEY_ID_10 = 10;
	/**タッチ感度補正共通設定値ID*/
	public static final int KEY_ID_11 = 11;
	public static final int KEY_ID_12 = 12;
	public static final int KEY_ID_13 = 13;
	public static final int KEY_ID_14 = 14;
	public static final int KEY_ID_15 = 15;
	//チラつき主幹
	/**チラつき補正ON/OFF*/
	public static final int KEY_ID_16 = 16;
	/**LCD独自のチラつき検知*/
	public static final int KEY_ID_17 = 17;
	//Kindleライセンス解除
	public static final int KEY_ID_18 = 18;
	//MoonReader設定値
	//AutoRotateCtrl
	public static final int KEY_ID_19 = 19;
	//AutoLight
	public static final int KEY_ID_20 = 20;
	//USB接続時にUSBストレージ表示をせず、充電のみ行う
	public static final int KEY_ID_21 = 21;
	//MoonReader選択機能を無効にする
	public static final int KEY_ID_22 = 22;
	//チラつき補正の有効・無効
	public static final int KEY_ID_23 = 23;
	//R向け明るさ補正参照切り替え
	/**R向け明るさ補正参照切り替えID*/
	public static final int KEY_ID_24 = 24;
	public static final int KEY_ID_25 = 25;
	public static final int KEY_ID_26 = 26;
	
	/**
	 * テーブルの構成（カラム、データ型を順番に記述）
	 */
	public static final String[][] COLUMNS = { { "key", // カラム名
														"INTEGER PRIMARY KEY"
			// データ型
			},
		{ "value", "INTEGER" },
	};
	
	/**
	 * キーカラム名
	 */
	public static final String KEY_COLUMN = COLUMNS[0][0];
	/**
	 * 値データカラム名
	 */
	public static final String VALUE_COLUMN = COLUMNS[1][0];
	
	/**
	 * 値データ1
	 */
	public static final int KEY_VALUE_ONE = 1;
	/**
	 * 初期値
	 */
	public static int[][] DEFAULT_VALUES = { 
		//明るさ
		{1, -1},
		//====機種によって自動明るさ補正値が異なるため処理を分ける=====
		getModelSpecificValue(),
		{3, 0},
		{4, 0},
		{5, 1},
		{6, 0},
		
		//タッチ感度
		{7, 1},
		{8, 1},
		{9, 3},
		{10, 2},
		{11, 1},
		
		{12, 1},
		{13, 0},
		{14, 8},
		{15, 8},
		
		{16, 1},
		{17, 0},
		{18, 0},
		{19, 1},
		{20, 0},

		{21, -1},
		{22, 0},
		{23, 1},
		//R向け明るさ補正参照切り替え
		{24, 0},
		{25, 0},
		{26, 0},
		
	};

	////////////////////////////////////////////////////////////////////////
	//機種によって初期値が異なるカラムindex=1の値調整をおこなう
	///////////////////////////////////////////////////////////////////////
	private static int[] getModelSpecificValue(){
		// The default row for key 2 is built here because DEFAULT_VALUES calls this method from
		// its static initialiser. The value slot is overwritten in both branches below.
		int[] ret = {2, 0};
		// The six listed models get -5 and every other model gets 1000. Build.MODEL is compared
		// exactly, so any difference in case or suffix falls to the else branch.
		if ((Build.MODEL.equals("EB-W51GJ")) 
			||(Build.MODEL.equals("EB-WX1GJ"))
			||(Build.MODEL.equals("SH-07C"))
			||(Build.MODEL.equals("A01SH"))
			||(Build.MODEL.equals("EB-A71GJ"))
			||(Build.MODEL.equals("EB-W700G"))
		){
			ret[1] = -5;
		}else{
			ret[1] = 1000;
		}
		return ret;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {

		// 初期データを登録
		StringBuffer buf = new StringBuffer();
		// One parameterised lookup is reused for every key, with the key bound as a string
		// argument.
		buf.append("SELECT * from " + getTableName() + " WHERE " + KEY_COLUMN
				+ "=?");
		for (int i = 0; i < DEFAULT_VALUES.length; i++) {
			Cursor cursor = db.rawQuery(buf.toString(),
					new String[] { Integer.toString(DEFAULT_VALUES[i][0]) });
			int count = 0;
			// A null cursor counts as zero matches, so the row is inserted.
			if (cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
			// Only missing keys are inserted, so values already stored are left as they are when
			// onCreate runs again.
			if (count == 0) {
				ContentValues values = new ContentValues();
				values.put(KEY_COLUMN, DEFAULT_VALUES[i][0]);
				values.put(VALUE_COLUMN, DEFAULT_VALUES[i][1]);
				db.insert(TABLE_NAME, null, values);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.logDebug("KJFBookConfigTable", "databaseVersionUp: "+oldVersion+"->"+newVersion);
		// Key 13 is reset to 0 only on the exact 3→4 step; an upgrade from 3 straight to 5 does
		// not reset it.
		if((oldVersion == 3) && (newVersion == 4)){
			resetKey13(db);
		}
		
		// The oldVersion thresholds are checked cumulatively, so an upgrade from 4 runs every
		// block from here on. These inserts do not check for existing rows: a key already present
		// violates the primary key, SQLiteDatabase.insert returns -1 instead of throwing, and the
		// stored value stays.
		if (oldVersion < 5) {
			// データのバージョンアップ
			ContentValues values = new ContentValues();
			// Index i holds key i+1, so indices 13 to 15 are keys 14 to 16.
			values.put(KEY_COLUMN, DEFAULT_VALUES[13][0]);
			values.put(VALUE_COLUMN, DEFAULT_VALUES[13][1]);
			db.insert(TABLE_NAME, null, values);

			values.clear();
			values.put(KEY_COLUMN, DEFAULT_VALUES[14][0]);
			values.put(VALUE_COLUMN, DEFAULT_VALUES[14][1]);
			db.insert(TABLE_NAME, null, values);

			values.clear();
			values.put(KEY_COLUMN, DEFAULT_VALUES[15][0]);
			values.put(VALUE_COLUMN, DEFAULT_VALUES[15][1]);
			db.insert(TABLE_NAME, null, values);
		}
		if (oldVersion < 6) {
			// データのバージョンアップ
			ContentValues values = new ContentValues();
			// Indices 16 and 17 are keys 17 and 18. The values object is reused without clear
			// because both puts overwrite the same two columns.
			values.put(KEY_COLUMN, DEFAULT_VALUES[16][0]);
			values.put(VALUE_COLUMN, DEFAULT_VALUES[16][1]);
			db.insert(TABLE_NAME, null, values);

			values.put(KEY_COLUMN, DEFAULT_VALUES[17][0]);
			values.put(VALUE_COLUMN, DEFAULT_VALUES[17][1]);
			db.insert(TABLE_NAME, null, values);
			
		}		
		if (oldVersion < 7) {
			// データのバージョンアップ
			ContentValues values = new ContentValues();
			values.put(KEY_COLUMN, DEFAULT_VALUES[18][0]);
			values.put(VALUE_COLUMN, DEFAULT_VALUES[18][1]);
			db.insert(TABLE_NAME, null, values);
			
		}		
		if (oldVersion < 8) {
			// データのバージョンアップ
			ContentValues values = new ContentValues();
			// Indices 19 to 22 are keys 20 to 23.
			values.put(KEY_COLUMN, DEFAULT_VALUES[19][0]);
			values.put(VALUE_COLUMN, DEFAULT_VALUES[19][1]);
			db.insert(TABLE_NAME, null, values);
			
			values.put(KEY_COLUMN, DEFAULT_VALUES[20][0]);
			values.put(VALUE_COLUMN, DEFAULT_VALUES[20][1]);
			db.insert(TABLE_NAME, null, values);
			
			values.put(KEY_COLUMN, DEFAULT_VALUES[21][0]);
			values.put(VALUE_COLUMN, DEFAULT_VALUES[21][1]);
			db.insert(TABLE_NAME, null, values);
			
			values.put(KEY_COLUMN, DEFAULT_VALUES[22][0]);
			values.put(VALUE_COLUMN, DEFAULT_VALUES[22][1]);
			db.insert(TABLE_NAME, null, values);
			
		}		
		if (oldVersion < 10) {
			// データのバージョンアップ
			ContentValues values = new ContentValues();
			// Index 23 is key 24; the next two blocks add keys 25 and 26.
			values.put(KEY_COLUMN, DEFAULT_VALUES[23][0]);
			values.put(VALUE_COLUMN, DEFAULT_VALUES[23][1]);
			db.insert(TABLE_NAME, null, values);
			
		}		
		if (oldVersion < 11) {
			// データのバージョンアップ
			ContentValues values = new ContentValues();
			values.put(KEY_COLUMN, DEFAULT_VALUES[24][0]);
			values.put(VALUE_COLUMN, DEFAULT_VALUES[24][1]);
			db.insert(TABLE_NAME, null, values);
			
		}		
		if (oldVersion < 12) {
			// データのバージョンアップ
			ContentValues values = new ContentValues();
			values.put(KEY_COLUMN, DEFAULT_VALUES[25][0]);
			values.put(VALUE_COLUMN, DEFAULT_VALUES[25][1]);
			db.insert(TABLE_NAME, null, values);
			
		}		
		// This runs after all the inserts above and only when the upgrade crosses version 9, for
		// example 8→10 but not 9→10.
		if (oldVersion < 9 && newVersion >= 9) {
			//バージョン移行時、値を引き継ぐ
			migrateDeviceValues(db);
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
	public void updateValues(SQLiteDatabase db,String tableIds) {
		// One ContentValues object is refilled for each key; both columns are put every time, so
		// nothing carries over from the previous key.
		ContentValues values = new ContentValues();
		String where = KEY_COLUMN + "=?";
		// A null argument means every key in DEFAULT_VALUES is reset.
		if ( tableIds == null ){
		for (int i = 0; i < DEFAULT_VALUES.length; i++) {
			values.put(KEY_COLUMN, DEFAULT_VALUES[i][0]);
			values.put(VALUE_COLUMN, DEFAULT_VALUES[i][1]);
			String[] whereArgs = new String[] { Integer.toString(DEFAULT_VALUES[i][0]) };	
			// データを更新し、更新行数が「1」では無い場合はデータを登録する
			if (1 != db.update(TABLE_NAME, values, where, whereArgs)) {
				// update returns the number of rows changed. Anything other than 1, normally 0
				// because the key is absent, falls back to insert, which gives an upsert.
				db.insert(BookConfigTable.TABLE_NAME, null, values);
			}
		}
		}else{
			
			// Ids are key numbers such as "2,13", and each one is mapped to index key-1, so "13"
			// reads DEFAULT_VALUES[12] = {13, 0}. A non-numeric or space-padded id throws
			// NumberFormatException. An id outside 1..26 throws ArrayIndexOutOfBoundsException.
			String[] tableId = tableIds.split(",");
			for (int i = 0; i < tableId.length; i++) {
				// The text comparison drops ids that parse correctly but are written differently,
				// such as "013", which parses to 13 but is not equal to "13".
				if ( tableId[i].equals( Integer.toString(DEFAULT_VALUES[(Integer.parseInt( tableId[i])-1)][0]))){
					values.put(KEY_COLUMN, DEFAULT_VALUES[Integer.parseInt( tableId[i])-1][0]);
					values.put(VALUE_COLUMN, DEFAULT_VALUES[Integer.parseInt( tableId[i])-1][1]);
					String[] whereArgs = new String[] { Integer.toString(DEFAULT_VALUES[Integer.parseInt( tableId[i])-1][0]) };	
					// データを更新し、更新行数が「1」では無い場合はデータを登録する
					if (1 != db.update(TABLE_NAME, values, where, whereArgs)) {
						db.insert(BookConfigTable.TABLE_NAME, null, values);
					}
				}
			}
			
			
		}
	}

	/**
	 * バージョン移行時に、値を引き継ぎます。
	 */
	public void migrateDeviceValues(SQLiteDatabase db) {
		// Only the two listed models shift their stored key 2 value; every other model takes the
		// else branch.
		if ( (Build.MODEL.equals("EB-W51GJ"))
			|| (Build.MODEL.equals("EB-WX1GJ"))
			){
			//キー2の値を読み取ります。
			String selection = KEY_COLUMN + "=2";
			// Both columns are requested, so the value is read from column index 1.
			String[] selectionColumn = {KEY_COLUMN, VALUE_COLUMN};
			Cursor cursor = db.query(TABLE_NAME, selectionColumn, selection, null, null, null, null);
			
			int value;
			// The value is the stored one minus 6. If the cursor is null, the value falls back to
			// -5, the same value getModelSpecificValue gives these models.
			if (cursor != null) {
				cursor.moveToFirst();
				//書き込む値を計算
				value = cursor.getInt(1) - 6;
				cursor.close();
			} else {
				value = -5;
			}
			
			// The value is written back by update, or by insert if no row changed. For example, a
			// stored 4 becomes -2.
			ContentValues values = new ContentValues();
			values.put(KEY_COLUMN, 2);
			values.put(VALUE_COLUMN, value);
			
			// データを更新し、更新行数が「1」では無い場合はデータを登録する
			if (1 != db.update(BookConfigTable.TABLE_NAME, values, selection, null)) {
				db.insert(BookConfigTable.TABLE_NAME, null, values);
			}
			
		}else{
			// For other models the method continues only when the model-specific default value is
			// 0; otherwise it returns without touching the table.
			int[] updateValue = getModelSpecificValue();
			//機種固有の引継ぎがなければ終了
			if( updateValue[1] !=0){
				return ;
			}
			String selection = KEY_COLUMN + "=2";
			String[] selectionColumn = {VALUE_COLUMN};
			Cursor cursor = db.query(TABLE_NAME, selectionColumn, selection, null, null, null, null);
			int value = 0;
			
			if (cursor != null) {
				cursor.moveToFirst();
				// Only the value column was requested, so it is column 0. With a null cursor the
				// value stays 0 and no update follows.
				value = cursor.getInt(0);
				cursor.close();
			}
			
			// Only a stored positive value is replaced by the model default; 0 and negative values
			// are kept.
			if((value > 0)){
				ContentValues values = new ContentValues();
				values.put(KEY_COLUMN, updateValue[0]);
				values.put(VALUE_COLUMN, updateValue[1]);
				db.update(BookConfigTable.TABLE_NAME, values, selection, null);

			}			
		}
	}

	
	/**
	 * キー13の値をリセットします。
	 */
	public void resetKey13(SQLiteDatabase db) {
		// Overwrites key 13 with 0, and inserts the row when update changes no row.
		String selection = KEY_COLUMN + "=13";
		
		ContentValues values = new ContentValues();
		values.put(KEY_COLUMN, 13);
		values.put(VALUE_COLUMN, 0);
		
		// データを更新し、更新行数が「1」では無い場合はデータを登録する
		if (1 != db.update(BookConfigTable.TABLE_NAME, values, selection, null)) {
			db.insert(BookConfigTable.TABLE_NAME, null, values);
		}
	}

	
}
