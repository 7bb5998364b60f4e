/*
 * Stores one notification on/off switch as a boolean in a private SharedPreferences file and reads
 * it back. getStatus and setStatus go through static synchronized helpers, so reads and writes
 * from every instance are serialized on the class. A missing Context makes reads return the
 * default false and makes writes do nothing.
 */
package jp.co.welrirel.bsfw.serversync.apis;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class NotificationSwitchApi {
	private static final String TAG = "SCNotificationSwitchApi";

	/**
	 * Default used when the flag was never saved or the preferences cannot be opened;
	 * isStatusSaved tells these cases apart from a saved false.
	 */
	public static final boolean ENABLED = false;

	public static final String PREFS_NAME = "NotificationSwitchSetting";
	public static final String FLAG_KEY = "NotificationSwitch_flag";

	private Context context;

	public NotificationSwitchApi(Context context) {
		this.context = context;
	}

	/***************utility methods***********/
	private static SharedPreferences.Editor getEditor(Context context) {
		SharedPreferences settings = getPreferences(context);
		if (settings == null) {
			ErrorLogger.logDebug(TAG, "setting is null.");
			return null;
		}

		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			ErrorLogger.logDebug(TAG, "editor is null.");
			return null;
		}

		ErrorLogger.logInfo(TAG, "edit data.");
		return editor;
	}

	/**
	 * A null Context gives null, which makes readers fall back to the default and writers skip the
	 * write.
	 */
	private static SharedPreferences getPreferences(Context c) {
		if (c == null) {
			ErrorLogger.logDebug(TAG, "editor is null.");
			return null;
		}
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs == null)
			ErrorLogger.logDebug(TAG, "settings is null.");

		return prefs;
	}

	private synchronized static boolean readFlag(Context c) {
		SharedPreferences settings = getPreferences(c);
		if (settings == null) {
			return ENABLED;
		}
		return settings.getBoolean(FLAG_KEY, ENABLED);
	}

	private synchronized static void writeFlag(Context c, boolean isAllowed) {
		SharedPreferences.Editor editor = getEditor(c);
		if (editor == null) {
			ErrorLogger.logDebug(TAG, "editor is null.");
			return;
		}
		ErrorLogger.logInfo(TAG, "edit NotificationSwitchFlag = " + isAllowed);
		editor.putBoolean(FLAG_KEY, isAllowed);
		// commit writes synchronously, so the new value is stored before setStatus returns.
		editor.commit();
	}

	/**
	 * True only once a value has been written under FLAG_KEY, whichever value it is.
	 */
	public boolean isStatusSaved() {

		SharedPreferences settings = getPreferences(context);
		if (settings == null) {
			ErrorLogger.logDebug(TAG, "setting is null.");
			return false;
		}
		return settings.contains(FLAG_KEY);

	}

	public boolean getStatus() {
		boolean result = readFlag(context);
		ErrorLogger.logInfo(TAG, "getNotificationSwitchStatus = " + result);
		return result;
	}

	/**
	 * Always returns 0, including when the write was skipped because no editor could be obtained.
	 */
	public int setStatus(boolean allowed) {
		int ret = 0;
		writeFlag(context, allowed);

		ErrorLogger.logInfo(TAG, "setNotificationSwitchStatus = " + allowed);
		return ret;
	}

}
