/*
 * Stores one server sync on/off flag in its own private SharedPreferences file and defaults to
 * true when nothing is saved or the preferences cannot be opened. Reading and writing go through
 * static synchronized helpers shared by all instances, and setStatus always returns 0.
 */
package jp.co.welrirel.bsfw.serversync.apis;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class ServerSyncApi2 {
	private static final String TAG = "SCServerSyncApi";

	/**
	 * The opposite default to NotificationSwitchApi: sync counts as allowed until it is set to
	 * false.
	 */
	public static final boolean ENABLED = true;

	/**
	 * Package-private, so other classes in this package can open the same file and key.
	 */
	static final String PREFS_NAME = "ServerSyncSetting";
	static final String FLAG_KEY = "server_sync_flag";

	private Context context;

	public ServerSyncApi2(Context context) {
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
		ErrorLogger.logInfo(TAG, "edit ServerSyncFlag = " + isAllowed);
		editor.putBoolean(FLAG_KEY, isAllowed);
		// commit writes synchronously before returning; if no editor could be obtained, the write
		// is skipped and the caller still gets 0.
		editor.commit();
	}

	public boolean getStatus() {
		boolean result = readFlag(context);
		ErrorLogger.logInfo(TAG, "getServerSyncStatus = " + result);
		return result;
	}

	public int setStatus(boolean allowed) {
		int ret = 0;
		writeFlag(context, allowed);

		ErrorLogger.logInfo(TAG, "setServerSyncStatus = " + allowed);
		return ret;
	}

}
