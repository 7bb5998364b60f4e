/*
 * Keeps an in-memory copy of IME settings, read through a ContentResolver from the imesetting path
 * of the settings provider. The constructor loads the key/value rows once, and applySetting maps
 * each known key to a field, turning ints into booleans where needed; the getters only return
 * these cached fields. Each setter writes one row through updateSetting and changes its cached
 * field only when exactly one row was updated, so the cache follows the stored value.
 * resetSettings asks the provider to reset some or all settings and then reloads the cache.
 */
package jp.co.welrirel.bsfw.setting.dbaccess;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import jp.co.welrirel.bsfw.setting.provider.ImeSettingTable;
import jp.co.welrirel.bsfw.setting.provider.SettingProviderContract;

/**
 * <p>
 * ＩＭＥ設定に間する設定を読み書きするためのクラス。<br>
 * </p>
 * <ul>
 * <li> Virtual Keyboard Autocaps (autoCapsEnabled) </li>
 * <li> Clear Learn Dictionary (clearLearnDictionary)</li>
 * <li> Virtual Keyboard Learning (learningEnabled) </li>
 * <li> Virtual Keyboard Popup Preview (popupPreviewEnabled) </li>
 * <li> Virtual Keyboard Prediction (predictionEnabled) </li>
 * <li> Virtual Keyboard Spell Correction (spellCorrectionEnabled) </li>
 * <li> Virtual Keyboard Stroke Width (strokeWidth) </li>
 * <li> Virtual Keyboard Time Out (timeOut) </li>
 * <li> Virtual Keyboard WildCard (wildCardEnabled) </li>
 * </ul>
 * 
 * <p>
 * <strong>インスタンスを生成するときに自動的にデータベースから設定を全て読み取る。</strong> <br>
 * </p>
 */
public class ImeSettingsAccess {

	private static final String LOG_TAG = "c";

	private static final Uri SETTINGS_URI = Uri.withAppendedPath(
			SettingProviderContract.CONTENT_URI,
			"imesetting");

	private int strokeWidth;
	private int timeOut;
	private boolean autoCapsEnabled;
	private boolean clearLearnDictionary;
	private boolean learningEnabled;
	private boolean popupPreviewEnabled;
	private boolean predictionEnabled;
	private boolean spellCorrectionEnabled;
	private boolean wildCardEnabled;

	
	/**
	 * Stays null when the constructor receives null; loading is then skipped and each field keeps
	 * its Java default of false or 0.
	 */
	private ContentResolver resolver = null;

	/**
	 * 設定へのアクセスを有効化し、設定を読み込みます。
	 * @param resolver
	 */
	public ImeSettingsAccess(ContentResolver resolver) {
		if (resolver == null)
			return;
		this.resolver = resolver;
		loadSettings();
	}

	/**
	 * Booleans are stored as 1 or 0 in the value column, which toBoolean reads back.
	 */
	private static int toInt(boolean b) {
		return b ? 1 : 0;
	}

	private static boolean toBoolean(int flag) {
		// Any nonzero value counts as true, e.g. 2 becomes true, and only 0 becomes false.
		return flag == 0 ? false : true;
	}

	private void loadSettings() {
		final String[] projection = { ImeSettingTable.KEY_COLUMN,
				ImeSettingTable.VALUE_COLUMN };
		final Cursor cursor = resolver.query(SETTINGS_URI, projection,
				null, null, null);
		if (cursor == null) {
			// 取得できない場合は既定値を使う
			for ( int i = 0; i < ImeSettingTable.SETTINGS.length; i++){
				applySetting(ImeSettingTable.SETTINGS[i].getKey(), ImeSettingTable.SETTINGS[i].getValue());
			}
			return;
		}

		// Column 0 is the key and column 1 the value, following the projection order; with zero
		// rows the loop body never runs.
		final int cursorCount = cursor.getCount();
		cursor.moveToFirst();
		for (int i = 0; i < cursorCount; i++) {
			applySetting(cursor.getString(0), cursor.getInt(1));
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * Keys are matched case-sensitively against fixed names and unmatched keys are ignored, so a
	 * row or default with an unknown key changes no field.
	 */
	private void applySetting(String key, int value) {
		if (key.equals("Learning")) {
			learningEnabled = toBoolean(value);
		} else if (key.equals("Prediction")) {
			predictionEnabled = toBoolean(value);
		} else if (key.equals("WildCard")) {
			wildCardEnabled = toBoolean(value);
		} else if (key.equals("PopupPreview")) {
			popupPreviewEnabled = toBoolean(value);
		} else if (key.equals("AutoCaps")) {
			autoCapsEnabled = toBoolean(value);
		} else if (key.equals("SpellCorrection")) {
			spellCorrectionEnabled = toBoolean(value);
		} else if (key.equals("StrokeWidth")) {
			strokeWidth = value;
		} else if (key.equals("TimeOut")) {
			timeOut = value;
		} else if (key.equals("ClearLearnDictionary")) {
			clearLearnDictionary = toBoolean(value);
		}

	}

	/**
	 * ＤＢへアクセスして、設定を書き換えます。
	 * 
	 * @param preCondition
	 *            書き換えたい設定のキーワード(カラム名)
	 * @param valueCondition
	 *            設定内容
	 * @return true...条件にマッチしたレコードが一件存在する際に返ります。(基本はtrue)
	 */

	private static boolean updateSetting(ContentResolver resolver,
			String preCondition, int valueCondition) {		
		int recRow = 0;
		try {
			final ContentValues setValues = new ContentValues();
			// Example: for AutoCaps the where clause becomes the key column followed by
			// ='AutoCaps', which selects the row by its key name.
			final String firstPart = "'" + preCondition + "'";			
			final String condition = ImeSettingTable.KEY_COLUMN + "=" + firstPart;
			
			setValues.put(ImeSettingTable.KEY_COLUMN, firstPart);
			setValues.put(ImeSettingTable.VALUE_COLUMN, Integer.valueOf(valueCondition));
			recRow = resolver.update(SETTINGS_URI,
					setValues, condition, null);
			
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage());
			return false;
		}
		// Zero updated rows and several updated rows both yield false, as does any exception from
		// the provider.
		return recRow == 1;
	}

	/**
	 * 該当する設定を取得します。<br>
	 */
	public boolean getAutoCapsEnabled() {
		return autoCapsEnabled;
	}

	/**
	 * 該当する設定を取得します。<br>
	 */
	public boolean getClearLearnDictionary() {
		return clearLearnDictionary;
	}

	/**
	 * 該当する設定を取得します。<br>
	 */
	public boolean getLearningEnabled() {
		return learningEnabled;
	}

	/**
	 * 該当する設定を取得します。<br>
	 */
	public boolean getPopupPreviewEnabled() {
		return popupPreviewEnabled;
	}

	/**
	 * 該当する設定を取得します。<br>
	 */
	public boolean getPredictionEnabled() {
		return predictionEnabled;
	}

	/**
	 * 該当する設定を取得します。<br>
	 */
	public boolean getSpellCorrectionEnabled() {
		return spellCorrectionEnabled;
	}

	/**
	 * 該当する設定を取得します。<br>
	 */
	public int getStrokeWidth() {
		return strokeWidth;
	}

	/**
	 * 該当する設定を取得します。<br>
	 */
	public int getTimeOut() {
		return timeOut;
	}

	/**
	 * 該当する設定を取得します。<br>
	 */
	public boolean getWildCardEnabled() {
		return wildCardEnabled;
	}

	/**
	 * 該当する設定を変更します。<br>
	 */
	public boolean setAutoCapsEnabled(boolean flg) {
		// The cached field changes only after the database accepted the write, so after a failed
		// call the getter still returns the old value.
		if (updateSetting(resolver,
				"AutoCaps", toInt(flg))) {
			autoCapsEnabled = flg;
			return true;
		}
		return false;
	}

	/**
	 * 該当する設定を変更します。<br>
	 */
	public boolean setClearLearnDictionary(boolean flg) {
		if (updateSetting(resolver,
				"ClearLearnDictionary",
				toInt(flg))) {
			clearLearnDictionary = flg;
			return true;
		}
		return false;
	}

	/**
	 * デフォルトのIME設定にリセットします。<br>
	 */
	public boolean resetAllSettings() {
		return resetSettings(null);
	}

	/**
	 * IME設定をリセットし、設定を読み直します。<br>
	 * 
	 * @param preCondition
	 *            リセット用URIに付加するIME設定名の配列。
	 */
	public boolean resetSettings(String[] preCondition) {
		StringBuffer select_stb = new StringBuffer(
				"imesetting");
		select_stb.append("/");
		// Example: {"Learning","TimeOut"} builds imesetting/Learning,TimeOut, and null leaves the
		// builder holding imesetting/.
		if (preCondition != null) {
			for (int i = 0; i < preCondition.length; i++) {
				select_stb.append(preCondition[i]);
				select_stb.append(",");
			}
		}
		// 末尾の区切り文字を取り除く
		select_stb
				.delete(select_stb.length() - 1, select_stb.length());
		// Dropping the last character turns the examples into imesetting/Learning,TimeOut and, for
		// null or an empty array, plain imesetting, which is the form resetAllSettings sends.
		final Uri uri = Uri.withAppendedPath(SettingProviderContract.RESET_URI,
				select_stb.toString());
		final ContentValues values = new ContentValues();
		// The reset is sent as an insert with empty values on the reset URI, and its result is not
		// checked, so the method returns true whenever no exception is thrown.
		resolver.insert(uri, values);
		// Reloading refreshes each cached field from the provider after the reset.
		loadSettings();
		return true;
	}

	/**
	 * 該当する設定を変更します。<br>
	 */
	public boolean setLearningEnabled(boolean flg) {
		if (updateSetting(resolver,
				"Learning", toInt(flg))) {
			learningEnabled = flg;
			return true;
		}
		return false;
	}

	/**
	 * 該当する設定を変更します。<br>
	 */
	public boolean setPopupPreviewEnabled(boolean flg) {
		if (updateSetting(resolver,
				"PopupPreview", toInt(flg))) {
			popupPreviewEnabled = flg;
			return true;
		}
		return false;
	}

	/**
	 * 該当する設定を変更します。<br>
	 */
	public boolean setPredictionEnabled(boolean flg) {
		if (updateSetting(resolver,
				"Prediction", toInt(flg))) {
			predictionEnabled = flg;
			return true;
		}
		return false;
	}

	/**
	 * 該当する設定を変更します。<br>
	 */
	public boolean setSpellCorrectionEnabled(boolean flg) {
		if (updateSetting(resolver,
				"SpellCorrection", toInt(flg))) {
			spellCorrectionEnabled = flg;
			return true;
		}
		return false;
	}

	/**
	 * 該当する設定を変更します。<br>
	 */
	public boolean setStrokeWidth(int value) {
		// Integer settings are stored as given, with no range check before the write.
		if (updateSetting(resolver,
				"StrokeWidth", value)) {
			strokeWidth = value;
			return true;
		}
		return false;
	}

	/**
	 * 該当する設定を変更します。<br>
	 */
	public boolean setTimeOut(int value) {
		if (updateSetting(resolver, "TimeOut",
				value)) {
			timeOut = value;
			return true;
		}
		return false;
	}

	/**
	 * 該当する設定を変更します。<br>
	 */
	public boolean setWildCardEnabled(boolean flg) {
		if (updateSetting(resolver,
				"WildCard", toInt(flg))) {
			wildCardEnabled = flg;
			return true;
		}
		return false;
	}
}
