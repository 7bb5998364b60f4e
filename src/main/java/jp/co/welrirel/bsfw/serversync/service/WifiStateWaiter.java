package jp.co.welrirel.bsfw.serversync.service;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import jp.co.welrirel.bsfw.serversync.ServerConfig;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * Blocks a sync thread until the requested network is connected, the timeout passes or another
 * thread cancels. All waiting uses the single shared instance as its monitor, so one waiter's
 * cancel or wake reaches every waiter.
 */
public class WifiStateWaiter {
	private static final int TYPE_WIFI = 0;
	private static final int TYPE_ANY = 1;
	private static final int TYPE_MOBILE = 2;

	private static WifiStateWaiter INSTANCE = new WifiStateWaiter();

	private static String TAG = "WifiStateObservable";

	private boolean cancelled = false;

	private WifiStateWaiter() {
	}

	/**
	 * Picks which network to wait for. It returns false on a null context or a negative status
	 * from getNetworkStatus. It returns true without waiting when neither radio is powered, so
	 * true does not mean connected.
	 */
	static boolean waitUntilReady(Context context, boolean isCancellable) {
		if (context == null) {
			ErrorLogger.logDebug(TAG, "context is null");
			return false;
		}

		if (getNetworkStatus(context, true) < 0) {
			return false;
		}

		if (PowerService.isWifiOrRestricted(context)) {
			ErrorLogger.logInfo(TAG, "Wifi is restricted or on.");
			return WifiStateWaiter.getInstance().waitForNetwork(context, TYPE_WIFI, isCancellable);
		} else if (PowerService.getWifiPowerOn(context.getContentResolver()) > 0) {
			ErrorLogger.logInfo(TAG, "Wifi is off and 3g is on");
			return WifiStateWaiter.getInstance().waitForNetwork(context, TYPE_MOBILE, isCancellable);
		} else {
			ErrorLogger.logInfo(TAG, "Wifi and 3g are off");
			return true;
		}
	}

	/**
	 * Airplane mode counts as off when the setting is missing, so only Wi-Fi power decides in that
	 * case. Like waitUntilReady, it returns true without waiting when Wi-Fi is off.
	 */
	static boolean waitForWifiOutsideAirplane(Context context, boolean isCancellable) {
		if (context == null) {
			ErrorLogger.logDebug(TAG, "context is null");
			return false;
		}

		boolean isAirplaneModeOn = false;
		try {
			isAirplaneModeOn = (
				Settings.System.getInt(
					context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON) != 0);
		} catch( Settings.SettingNotFoundException e ) {
			ErrorLogger.logDebug(TAG, "Setting Not Found Exception!!");
		}
		if (PowerService.isWifiOn(context) && (!isAirplaneModeOn)) {
			ErrorLogger.logInfo(TAG, "Wifi is on.");
			return WifiStateWaiter.getInstance().waitForNetwork(context, TYPE_WIFI, isCancellable);
		} else {
			ErrorLogger.logInfo(TAG, "Wifi is off");
			return true;
		}
	}

	public static WifiStateWaiter getInstance(){
		return INSTANCE;
	}

	/**
	 * A non-null active network counts only when its state is CONNECTED. A connecting or suspended
	 * network gives false.
	 */
	public static boolean isAnyNetworkConnected(Context context) {
		boolean isDataConnectionReady = false;
		ConnectivityManager cmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwi = cmgr.getActiveNetworkInfo();

		if (nwi != null) {
			if (nwi.getType() == ConnectivityManager.TYPE_WIFI) {
				ErrorLogger.logInfo(TAG, "isDataConnectionReady(): active network is WIFI");
			} else if (nwi.getType() == ConnectivityManager.TYPE_MOBILE) {
				ErrorLogger.logInfo(TAG, "isDataConnectionReady(): active network is WIFI");
			} else {
				ErrorLogger.logInfo(TAG, "isDataConnectionReady(): type is unknown : " + nwi.getTypeName());
			}

			isDataConnectionReady = nwi.getState() == NetworkInfo.State.CONNECTED;
			if (isDataConnectionReady) {
				ErrorLogger.logInfo(TAG, "  CONNECTED ");
			}
		}

		if (!isDataConnectionReady) {
			ErrorLogger.logInfo(TAG, "isDataConnectionReady():  NOT CONNECTED ");
		}
		return isDataConnectionReady;

	}

	public static boolean isMobileConnected(Context context) {
		boolean isConnected = false;

		ConnectivityManager connMan =
			(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMan.getActiveNetworkInfo();
		if (networkInfo != null) {
			if( networkInfo.getType() == ConnectivityManager.TYPE_MOBILE &&
					networkInfo.getState() == NetworkInfo.State.CONNECTED){
				isConnected = true;
			}
		}

		return isConnected;
	}

	public static boolean isWifiConnected(Context context) {
		boolean isConnected = false;

		ConnectivityManager connMan =
			(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMan.getActiveNetworkInfo();
		if (networkInfo != null) {
			if( networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
					networkInfo.getState() == NetworkInfo.State.CONNECTED){
				isConnected = true;
			}
		}

		return isConnected;
	}

	private static boolean isWifiRadioOn(Context context) {
		boolean result = false;
		WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if (wifiMgr != null){
			result = wifiMgr.isWifiEnabled();
		}
		return result;
	}

	static void cancelWaiting() {
		WifiStateWaiter.getInstance().cancelAll();
	}

	static void wakeWaiters() {
		WifiStateWaiter.getInstance().notifyAllWaiters();
	}

	/**
	 * A null content resolver gives 0, which is not negative, so waitUntilReady goes on to wait.
	 */
	private static int getNetworkStatus(Context context, boolean waitFriedly) {
		if(context.getContentResolver() == null) {
			return 0;
		}
		return PowerService.setWirelessPowerRestricted(context, waitFriedly);
	}

	private synchronized void notifyAllWaiters(){
		notifyAll();
	}

	/**
	 * The flag stays set until the next waitForNetwork call clears it. A cancel that arrives
	 * before that call is therefore lost.
	 */
	private synchronized void cancelAll() {
		ErrorLogger.logInfo(TAG, "notifyCancellAll()");
		cancelled = true;
		notifyAll();
	}

	/**
	 * This is synchronized, so wait() releases the monitor while callers of cancelAll and
	 * notifyAllWaiters get in. Only one thread can be inside the checks between waits at a time.
	 * The flag is cleared at entry, so each call starts uncancelled.
	 */
	private synchronized boolean waitForNetwork(Context ctx, int type, boolean isCancellable) {
		cancelled = false;

		if (type != TYPE_ANY && type != TYPE_WIFI && type != TYPE_MOBILE) {
			ErrorLogger.logDebug(TAG, "type is wrong! type:" + type);
			return false;
		}

		long millis;
		if (type == TYPE_WIFI) {
			millis = ServerConfig.getWaitChipReadyTimeout();
		} else if (type == TYPE_MOBILE) {
			millis = ServerConfig.getMobileWaitChipReadyTimeout();
		} else {
			// TYPE_ANY shares the mobile timeout.
			millis = ServerConfig.getMobileWaitChipReadyTimeout();
		}
		long start = System.currentTimeMillis();
		long finish = start + millis;
		long FORCED_WAITTIME = 5000;
		long forcedFinish = start + FORCED_WAITTIME;

		boolean isNetworkReady = false;
		// Non-cancellable mobile waits always pause for a fixed time first
		while ((!isCancellable) && (type == TYPE_MOBILE)) {
			try {
				ErrorLogger.logInfo(TAG, "Forced Waiting " + (forcedFinish - System.currentTimeMillis()) + " millisec");
				WifiStateWaiter.getInstance().wait(forcedFinish - System.currentTimeMillis());
			} catch (InterruptedException ignored) {
				ignored.printStackTrace();
			}
			// This is a non-short-circuit boolean OR, so both sides are always evaluated. The
			// result is the same as with ||.
			if ( cancelled	|
				(forcedFinish <= System.currentTimeMillis())				) {
				break;
			}
		}
		if (cancelled)
		{
			ErrorLogger.logError(TAG, "timedWait() returns for cancelation");
			return false;
		}

		NetworkStateReceiver nwsr = new NetworkStateReceiver();
		WirelessStateReceiver wifiReceiver = new WirelessStateReceiver(WirelessStateReceiver.TYPE_WIFI);
		WirelessStateReceiver mobileReceiver = new WirelessStateReceiver(WirelessStateReceiver.TYPE_MOBILE);

		if (type == TYPE_ANY) {
			IntentFilter intentFilter = new IntentFilter(
				WifiManager.WIFI_STATE_CHANGED_ACTION);
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			intentFilter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.registerReceiver(nwsr, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                ctx.registerReceiver(nwsr, intentFilter);
            }

		} else if (type == TYPE_WIFI) {

			IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.registerReceiver(wifiReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                ctx.registerReceiver(wifiReceiver, intentFilter);
            }

		} else if (type == TYPE_MOBILE) {

			IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.registerReceiver(mobileReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                ctx.registerReceiver(mobileReceiver, intentFilter);
            }

		}

		// The connection is checked before every wait, so a network that is already up returns at
		// once. Each wait can be cut short by a broadcast or wake. Only the absolute deadline
		// "finish" ends the loop on timeout.
		while (true) {
			if (type == TYPE_ANY) {
				if (isAnyNetworkConnected(ctx)) {
					ErrorLogger.logInfo(TAG, "Wifi or/and Mobile is connected");
					isNetworkReady = true;
					break;
				}
			} else if (type == TYPE_WIFI) {
				if (isWifiConnected(ctx)) {
					ErrorLogger.logInfo(TAG, "Wifi is connected");
					isNetworkReady = true;
					break;
				}
			} else if (type == TYPE_MOBILE) {
				if (isMobileConnected(ctx)) {
					ErrorLogger.logInfo(TAG, "Mobile is connected");
					isNetworkReady = true;
					break;
				}
			}


			try {
				ErrorLogger.logInfo(TAG, "now waiting the chip");
				WifiStateWaiter.getInstance().wait(millis);
			} catch (InterruptedException ignored) {
			}

			if (cancelled) {
				ErrorLogger.logInfo(TAG, "timedWait() returns for cancelation");
				isNetworkReady = false;
				break;
			} else if (finish <= System.currentTimeMillis()) {
				ErrorLogger.logInfo(TAG, "CheckAndWaitForWifiReady() time out: " + millis);
				break;
			}
		}

		if (type == TYPE_ANY) {
			ctx.unregisterReceiver(nwsr);
		} else if (type == TYPE_WIFI) {
			ctx.unregisterReceiver(wifiReceiver);
		} else if (type == TYPE_MOBILE) {
			ctx.unregisterReceiver(mobileReceiver);
		}

		ErrorLogger.logInfo(TAG, "returning from timedWait(millis=" + millis + "): " + "from " + start
						+ ": " + (System.currentTimeMillis() - start) + "elapsed.");

		// Wifi did not come up: fall back to waiting for mobile for the remaining time
		if ((!cancelled) && (!isNetworkReady) && type == TYPE_WIFI && (PowerService.getWifiPowerOn(ctx.getContentResolver()) > 0) && (!isMobileConnected(ctx)))
		{
			IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.registerReceiver(mobileReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                ctx.registerReceiver(mobileReceiver, intentFilter);
            }
			long start3 = System.currentTimeMillis();
			long finish3 = start3 + ServerConfig.getMobileWaitChipReadyTimeout() - ServerConfig.getWaitChipReadyTimeout();
			// A negative difference only logs here. finish3 is then already past, so the loop
			// checks once and exits without waiting.
			if (finish3 < start3) {
				ErrorLogger.logDebug(TAG, "Wifi time-out period is longer than Mobile time-out period");
			}

			while (true) {
				if (isMobileConnected(ctx)) {
					ErrorLogger.logInfo(TAG, "Mobile is connected");
					isNetworkReady = true;
					break;
				}

				try {
					ErrorLogger.logError(TAG, "now waiting the chip");
					long wait3 = ServerConfig.getMobileWaitChipReadyTimeout() - ServerConfig.getWaitChipReadyTimeout();
					if (wait3 > 0) {
						WifiStateWaiter.getInstance().wait(wait3);
					}
				} catch (InterruptedException ignored) {
				}

				if (cancelled) {
					ErrorLogger.logError(TAG, "timedWait() returns for cancelation");
					isNetworkReady = false;
					break;
				} else if (finish3 <= System.currentTimeMillis()) {
					ErrorLogger.logError(TAG, "CheckAndWaitForWifiReady() time out: " + millis);
					break;
				}
			}
			// mobileReceiver is registered again just above, so it must be released here before returning.
			ctx.unregisterReceiver(mobileReceiver);

			ErrorLogger.logError(TAG, "returning from timedWait(millis=" + millis + "): " + "from " + start3
						+ ": " + (System.currentTimeMillis() - start3) + "elapsed.");
		}

		return isNetworkReady;

	}

}
