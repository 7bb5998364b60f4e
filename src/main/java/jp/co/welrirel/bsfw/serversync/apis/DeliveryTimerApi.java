/*
 * Stores one on/off setting in a private SharedPreferences file and reads it back, treating any
 * failure to read it as on. Both methods are synchronized on the instance.
 */
package jp.co.welrirel.bsfw.serversync.apis;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * The delivery timer switch, kept in private SharedPreferences like ServerSyncApi2: timed delivery
 * counts as on until it is written false.
 */
public class DeliveryTimerApi {
	private static final String TAG = "SCDeliveryTimerApi";

	public static final boolean ENABLED = true;

	public static final String PREFS_NAME = "DeliveryTimerSetting";
	public static final String FLAG_KEY = "delivery_timer_flag";

	private Context context;

	public DeliveryTimerApi(Context context) {
		this.context = context;
	}

	private static SharedPreferences getPreferences(Context c) {
		if (c == null) {
			ErrorLogger.logDebug(TAG, "context is null.");
			return null;
		}
		return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public synchronized boolean getStatus() {
		SharedPreferences settings = getPreferences(context);
		// A null context and a missing key both give ENABLED, so the setting reads true until
		// false has been written.
		boolean result = (settings == null) ? ENABLED : settings.getBoolean(FLAG_KEY, ENABLED);
		ErrorLogger.logInfo(TAG, "getDeliveryTimerStatus = " + result);
		return result;
	}

	/**
	 * @return 0 when stored, -1 when the preferences cannot be opened or written
	 */
	public synchronized int setStatus(boolean enabled) {
		SharedPreferences settings = getPreferences(context);
		// commit writes synchronously and reports whether it succeeded, and a failure is returned
		// as -1 instead of being lost.
		if (settings == null || !settings.edit().putBoolean(FLAG_KEY, enabled).commit()) {
			return -1;
		}
		ErrorLogger.logInfo(TAG, "setDeliveryTimerStatus = " + enabled);
		return 0;
	}
}
