/*
 * Stores IME settings as rows of text key and integer value in ime_setting, seeded from the
 * SETTINGS array. onCreate inserts only keys not yet stored, updateValues restores defaults for
 * all keys or for a comma-separated list of key names, and onUpgrade wipes the table when moving
 * to version 5. Switch settings use FLAG_ON and FLAG_OFF, while StrokeWidth and TimeOut hold plain
 * numbers (20 and 35 by default).
 */
package jp.co.welrirel.bsfw.setting.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * IME設定値を管理するテーブル。
 */
public class ImeSettingTable extends SettingTable {
	/**
	 * テーブル名
	 */
	public static final String TABLE_NAME = "ime_setting";
	public static final String TABLE_PREFIX = TABLE_NAME + ".";
	/**
	 * プロバイダ名
	 */
	public static final String PROVIDER_NAME = "imesetting";

	/**
	 * テーブルの構成（カラム、データ型を順番に記述）
	 */
	public static final String[][] COLUMNS = { 
		{ "key", // カラム名
				"TEXT PRIMARY KEY" // データ型
		},
		{ "value", "INTEGER" }, };

	/**
	 * キーカラム名
	 */
	public static final String KEY_COLUMN = COLUMNS[0][0];
	/**
	 * 値データカラム名
	 */
	public static final String VALUE_COLUMN = COLUMNS[1][0];

	/**
	 * 学習設定(キー名)
	 */
	public static final String LEARNING_KEY = "Learning";
	/**
	 * 予測変換設定(キー名)
	 */
	public static final String PREDICTION_KEY = "Prediction";
	/**
	 * ワイルドカード設定(キー名)
	 */
	public static final String WILD_CARD_KEY = "WildCard";
	/**
	 * ポップアッププレビュー表示設定(キー名)
	 */
	public static final String POPUP_PREVIEW_KEY = "PopupPreview";
	/**
	 * 英字自動大文字変換設定(キー名)
	 */
	public static final String AUTO_CAPS_KEY = "AutoCaps";
	/**
	 * スペルチェック設定(キー名)
	 */
	public static final String SPELL_CORRECTION_KEY = "SpellCorrection";
	/**
	 * 手書き線幅設定(キー名)
	 */
	public static final String STROKE_WIDTH_KEY = "StrokeWidth";
	/**
	 * 入力中検索タイムアウト設定(キー名)
	 */
	public static final String TIME_OUT_KEY = "TimeOut";
	/**
	 * 学習辞書全クリア(キー名)
	 */
	public static final String CLEAR_LEARN_DICTIONARY_KEY = "ClearLearnDictionary";
	
	
	/**
	 * オフ指定のフラグ値
	 */
	public static final int FLAG_OFF = 0;
	/**
	 * オン指定のフラグ値
	 */
	public static final int FLAG_ON = 1;
	
	
	
	/**
	 * デフォルト設定値
	 */
	public static final ImeSetting[] SETTINGS = {
			new ImeSetting(LEARNING_KEY, FLAG_ON),
			new ImeSetting(PREDICTION_KEY, FLAG_ON),
			new ImeSetting(WILD_CARD_KEY, FLAG_ON),
			new ImeSetting(POPUP_PREVIEW_KEY, FLAG_ON),
			new ImeSetting(AUTO_CAPS_KEY, FLAG_ON),
			new ImeSetting(SPELL_CORRECTION_KEY, FLAG_ON),
			new ImeSetting(STROKE_WIDTH_KEY , 20),
			new ImeSetting(TIME_OUT_KEY , 35),
			new ImeSetting(CLEAR_LEARN_DICTIONARY_KEY, FLAG_OFF),
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// One parameterised lookup is reused for every key; the key text is bound as an argument,
		// not concatenated into the SQL.
		String query = "SELECT * FROM " + getTableName() + " WHERE "
				+ KEY_COLUMN + "=?";

		// 初期データを登録
		for (int i = 0; i < SETTINGS.length; i++) {
			Cursor cursor = db.rawQuery(query, new String[] { SETTINGS[i].key });
			int count = 0;
			if (cursor != null) {
				count = cursor.getCount();
				cursor.close();
				cursor = null;
			}

			// Existing rows keep their stored value; only missing keys are seeded.
			if (count == 0) {
				ContentValues values = new ContentValues();
				values.put(KEY_COLUMN, SETTINGS[i].key);
				values.put(VALUE_COLUMN, SETTINGS[i].value);
				db.insert(TABLE_NAME, null, values);
			}
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		// All rows are deleted only when going from below 5 to exactly 5; an upgrade from 4 to 6
		// leaves them.
		if (oldVersion < 5 && newVersion == 5) {
			// ime_settingの内容を削除する
			db.execSQL("delete from " + TABLE_NAME);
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
	public void updateValues(SQLiteDatabase db, String tableId) {
		ContentValues values = new ContentValues();
		String where = KEY_COLUMN + "=?";
		
		// A null tableId means every entry in SETTINGS is reset.
		ImeSetting[] updateSettings = SETTINGS;
		if ( tableId != null ){
			// Names are matched exactly against SETTINGS keys, with case kept and no trimming. For
			// example, "Learning,TimeOut" gives two entries, reset to 1 and 35. A name that
			// matches no key leaves a null slot, and the loop below then throws
			// NullPointerException.
			String[] tableIds = tableId.split(",");
			updateSettings = new ImeSetting[tableIds.length];
			for (int i = 0; i < tableIds.length; i++) {
				for (int j = 0; j < SETTINGS.length; j++) {
					if ( tableIds[i].equals(SETTINGS[j].key) ){
						updateSettings[i] = SETTINGS[j];
					}
				}
			}
		}
		
		for (int i = 0; i < updateSettings.length; i++) {
			values.put(KEY_COLUMN, updateSettings[i].key);
			values.put(VALUE_COLUMN, updateSettings[i].value);
			String[] whereArgs = new String[] { updateSettings[i].key };

			// データを更新し、更新行数が「1」では無い場合はデータを登録する
			if (1 != db.update(TABLE_NAME, values, where, whereArgs)) {
				// Insert runs only when update did not change exactly one row, which makes this an
				// upsert.
				db.insert(TABLE_NAME, null, values);
			}
		}
	}

	/**
	 * IME設定値を格納するためのクラスです。
	 */
	public static class ImeSetting {
		/**
		 * キー
		 */
		private String key;
		/**
		 * 値
		 */
		private int value;

		/**
		 * コンストラクタ
		 */
		private ImeSetting(String key, int value) {
			// The constructor is private, so entries can be created only within ImeSettingTable,
			// as the SETTINGS members.
			this.key = key;
			this.value = value;
		}
		/**
		 * キーを取得します。
		 * @return キー
		 */
		public String getKey(){
			return key;
		}
		/**
		 * 設定値を取得します。
		 * @return 設定値
		 */
		public int getValue(){
			return value;
		}
	}

}
