/*
 * Runs the background sync service: onCreate starts six worker threads, builds the login,
 * download, cloud-shelf, delivery and power binders that share this service, and registers the
 * status monitor as a receiver for two actions. onBind hands out one of those binders, picked by
 * the interface name in the bind action. A start intent carrying one of three extras starts a
 * cloud sync, starts a shelf delivery, or cancels all downloads. A synchronized reference count,
 * raised by startSCServiceSelf and lowered by stopSCServiceSelf, keeps the wake and Wi-Fi locks
 * held while work is outstanding and lets the service stop itself once the count is back to zero.
 */
package jp.co.welrirel.bsfw.serversync.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.webkit.CookieManager;

import bsfw.client.BsfwClient;
import jp.co.welrirel.bsfw.serversync.DownloadCallbackList;
import jp.co.welrirel.bsfw.serversync.ISCCloudShelfService;
import jp.co.welrirel.bsfw.serversync.ISCDownloadService;
import jp.co.welrirel.bsfw.serversync.ISCLoginService;
import jp.co.welrirel.bsfw.serversync.ISCPowerService;
import jp.co.welrirel.bsfw.serversync.apis.SoftwareUpdateStore;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.bsfw.utils.SyncInitializer;

public class SCService extends Service {

	private final static String TAG = "SCService";

	/**
	 * Action of the intent that startSCServiceSelf sends to restart this service with the internal
	 * extra set.
	 */
	public final static String START_SERVICE = "jp.co.welrirel.bsfw.serversync.SCSERVICE";

	/*
	 * サービスとActivity 間で処理を実行するためのキー
	 */
	public static final String EXTRA_KEY_CLOUDSYNC = "cloudsync";
	public static final String EXTRA_KEY_DELIVERY = "delivery";
	public static final String EXTRA_KEY_CANCELALL = "cancelall";
	public static final String BROADCAST_KEY_ERRORCODE = "error_code";

	public static final String BROADCAST_KEY_END_DL = "end_dl";

	/**
	 * Both URL keys are the same string, so a sync intent and a delivery intent read their URL
	 * from the same extra.
	 */
	public final static String CLOUDSYNC_URL = "url";
	public final static String DELIVERY_URL = "url";

	/**
	 * Marks start intents this service sends to itself; onStartCommand does nothing else for them,
	 * so they only keep the service in the started state while the reference count is above zero.
	 */
	private static final String EXTRA_KEY_INTERNAL = "internal";

	/**
	 * Static, so the locks outlive a single service instance in the process; setServiceCount
	 * creates them lazily on the first count change from zero and releases them when the count
	 * returns to zero.
	 */
	private static PowerManager.WakeLock mWakeLock;
	private static WifiManager.WifiLock mWifiLock;

	static {
		// Runs once when the class is loaded, before any instance exists.
		SyncInitializer.initSync();
	}

	private NotificationManager mNM;

	private ContentResolver mContentResolver;

	public static final String ACTION_SYNC_COMPLEATED = "android.intent.action.SYNC_COMPLEATED";
	public static final String ACTION_RESTORATIONDB_COMPLEATED = "android.intent.action.RESTORATIONDB_COMPLEATED";
	public static final String ACTION_AIRPLANE_MODE = "android.intent.action.AIRPLANE_MODE";
	public static final String ACTION_SYNC_UPLOAD = "android.intent.action.SYNC_UPLOAD";
	private static final String ACTION_MEDIA_SYNC_START = "android.intent.action.MEDIA_SYNC_START";

	public static final String NOT_DL_THUMBNAIL = "not_dl_thumbnail";
	public static final String START_SOFTWARE_CHECK = "jp.co.welrirel.bsfw.serversync.START_SOFTWARE_CHECK";

	/**
	 * Each worker thread is started in onCreate and quit in onDestroy; its Handler is assigned
	 * only after the start, and the getters below return null before onCreate.
	 */
	private HandlerThread mLoginHandlerThread = new HandlerThread("LoginThread");
	private HandlerThread mDeliveryHandlerThread = new HandlerThread("DeliveryThread");
	private HandlerThread mContentsDLHandlerThread = new HandlerThread("ContentsDLThread");
	private HandlerThread mSampleContentsDLHandlerThread = new HandlerThread(
			"SampleContentsDLThread");
	private HandlerThread mCloudShelfDLHandlerThread = new HandlerThread("CloudShelfDLThread");
	private HandlerThread mCheckFirmwareHandlerThread = new HandlerThread("CheckFirmwareThread");

	private Handler mLoginHandler;
	private Handler mDeliveryHandler;
	private Handler mContentsDLHandler;
	private Handler mSampleContentsDLHandler;
	private Handler mCloudShelfDLHandler;
	private Handler mCheckFirmwareHandler;

	/**
	 * downloadCb is shared by the download and delivery binders and also carries sample and
	 * login-URL events; cloudShelfCb goes only to the cloud-shelf binder.
	 */
	private DownloadCallbackList downloadCb = new DownloadCallbackList();
	private DownloadCallbackList cloudShelfCb = new DownloadCallbackList();

	/* Client Implement */
	private LoginService mLogin;
	private CloudShelfSyncService mCS;
	private DownloadService mDL;
	private DeliveryService mDS;
	public PowerService mPS;

	/* display control */
	private SCStatusMonitor mSM;

	/**
	 * These package-private methods are called by the binders built in onCreate and forward each
	 * event to the callback list of its group.
	 */
	void broadcastAllStatusChanged(int all_status) {
		downloadCb.broadcastDownloadStatus(all_status);
	}

	void broadcastStatusChanged(int content_id, int content_status) {
		downloadCb.broadcastChanged(content_id, content_status);
	}

	void broadcastProgressChanged(int content_id, int percent) {
		downloadCb.broadcastStatusChanged(content_id, percent);
	}

	boolean broadcastReceivedError(int error) {
		return downloadCb.broadcastError(error);
	}

	/**
	 * Shows the download-manager notification only when the update store reports an active
	 * download; broadcastErrorNotification makes the same check against a pending download
	 * instead.
	 */
	void broadcastDeliveryErrorNotification() {

		SoftwareUpdateStore store = new SoftwareUpdateStore(this);

		if (store.hasActiveDownload()) {
			ServiceNotification.showNotification(this, ServiceNotification.DLM_ID);
		}
	}

	boolean broadcastCloudShelfItemAdded(int content_id) {
		return cloudShelfCb.broadcastItemAdded(content_id);
	}

	void broadcastCloudShelfStatusChanged(int content_id, int percent) {
		cloudShelfCb.broadcastDownloadSize(content_id, percent);
	}

	void broadcastCloudShelfProgressChanged(int content_id, int percent) {
		cloudShelfCb.broadcastDownloadProgress(content_id, percent);
	}

	void broadcastCloudShelfAllStatusChanged(int status) {
		cloudShelfCb.broadcastDownloadError(status);
	}

	void broadcastCloudShelfSyncPercentsChanged(int percent) {
		cloudShelfCb.broadcastEmpty(percent);
	}

	/**
	 * The thumbnail event reaches both callback lists, but only the cloud-shelf list's result is
	 * returned.
	 */
	boolean broadcastCloudShelfThumbnailChanged(int content_id) {
		// 両方のコールバックに送信する
		downloadCb.broadcastCloudShelfThumbnailChanged(content_id);
		return cloudShelfCb.broadcastCloudShelfThumbnailChanged(content_id);
	}

	boolean broadcastLaunchLoginUrl(String url) {
		return downloadCb.broadcastLaunchLoginUrl(url);
	}

	boolean broadcastSampleDownloadStarted(int content_id) {
		return downloadCb.broadcastSampleStarted(content_id);
	}

	boolean broadcastSampleDownloadError(int content_id, int error) {
		return downloadCb.broadcastSampleError(content_id, error);
	}

	boolean broadcastSampleDownloadFinished(int content_id, String file_name) {
		return downloadCb.broadcastSampleFinished(content_id, file_name);
	}

	boolean broadcastSampleDownloadCanceled(int content_id) {
		return downloadCb.broadcastSampleCanceled(content_id);
	}

	boolean broadcastItemAdded(int content_id) {
		return downloadCb.broadcastItemStarted(content_id);
	}

	boolean broadcastContentsInfoUpdateCompleted(String mContentsID, boolean result,
			int error_code) {
		return cloudShelfCb
				.broadcastContentsInfoUpdateCompleted(mContentsID, result, error_code);
	}

	/*
	 * 可変項：文字数などによって変わる
	 */
	void broadcastSyncNotification(String message) {
		// The sync notification carries a caller-supplied message, unlike the fixed-text
		// notifications below that pass only an id.
		ServiceNotification.showSyncNotification(this, ServiceNotification.SYNC_ID,
				message);
	}

	void broadcastExistVersionUpNotification() {
		ServiceNotification.showNotification(this, 401);
	}

	void broadcastDownloadingVersionUpNotification() {
		ServiceNotification.showNotification(this, 402);
	}

	void broadcastErrorDownloadVersionUpNotification() {
		ServiceNotification.showNotification(this, 404);
	}

	void broadcastSuccessDownloadVersionUpNotification() {
		ServiceNotification.showNotification(this, 403);
	}

	/*
	 * 固定：一定のstringで動作する
	 */
	void broadcastDownloadingContentNotification() {
		ServiceNotification.showNotification(this, ServiceNotification.DOWNLOAD_ID);
	}

	void broadcastSuccessDownloadNotification() {
		ServiceNotification.showNotification(this, ServiceNotification.RECOMMEND_ID);
	}

	void broadcastErrorNotification() {

		SoftwareUpdateStore store = new SoftwareUpdateStore(this);

		if (store.hasPendingDownload()) {
			ServiceNotification.showNotification(this, ServiceNotification.DLM_ID);
		}
	}

	void broadcastSuccessMessageNotification() {
		ServiceNotification.showNotification(this, ServiceNotification.NOTIFY_ID);
	}

	void cancelDownloadingContentNotification() {
		mNM.cancel(ServiceNotification.DOWNLOAD_ID);
	}

	void cancelSyncNotification() {
		mNM.cancel(ServiceNotification.SYNC_ID);
	}

	/**
	 * Cancels the same literal id that broadcastDownloadingVersionUpNotification shows, so the two
	 * must stay in step.
	 */
	void cancelDownloadingVersionUpNotification() {
		mNM.cancel(402);
	}

	void broadcastOnFinish(boolean finished) {
	}

	/**
	 * Number of outstanding self-starts; it is changed only in setServiceCount and read by canStop
	 * and isAlreadyCanceled, all of which synchronize on this instance.
	 */
	private int refService = 0;

	private synchronized boolean canStop() {

		if (refService == 0) {
			return true;
		}

		return false;
	}

	/**
	 * The count is raised before the start intent is sent, so by the time onStartCommand handles
	 * it canStop is false and the service keeps running.
	 */
	void startSCServiceSelf() {
		ErrorLogger.debug(TAG, "startService refService= " + refService);
		setServiceCount(true);

		Intent intent = new Intent(START_SERVICE);
		intent.setPackage("jp.co.welrirel.exapps");
		intent.putExtra(EXTRA_KEY_INTERNAL, true);
		startService(intent);
	}

	/**
	 * stopSelf is called with no start id, so it stops the started state no matter how many start
	 * intents arrived; a client that is still bound keeps the service alive until it unbinds.
	 */
	void stopSCServiceSelf() {
		ErrorLogger.debug(TAG, "stopService refService= " + refService);
		setServiceCount(false);

		if (canStop()) {
			ErrorLogger.debug(TAG, "call stopSelf()");
			stopSelf();
		}
	}

	/**
	 * Locks are taken only when the count moves up from zero, so nested starts do not acquire them
	 * again. Example: two starts take the count 0 to 1, acquiring both locks, then to 2; two stops
	 * take it to 1 and then 0, and only that last step releases the locks, clears the cancel-all
	 * flag and broadcasts 9.
	 */
	private synchronized void setServiceCount(boolean up) {

		int add = 0;

		if (up) {
			if (refService == 0) {
				// Acquire Partial WakeLock
				if (mWakeLock == null) {
					// A partial wake lock keeps the CPU running while the screen is off; the Wi-Fi
					// lock keeps the radio in full mode during the same period.
					PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
					mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
							"jp.co.welrirel.bsfw.serversync.service.SCService");
				}
				if (!mWakeLock.isHeld()) {
					mWakeLock.acquire();
				}

				// Acquire Wi-Fi WakeLock
				if (mWifiLock == null) {
					WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
					mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
							"jp.co.welrirel.bsfw.serversync.service.SCService");
				}
				if (!mWifiLock.isHeld()) {
					mWifiLock.acquire();
				}
			}
			add++;
		} else {
			add--;
		}
		refService += add;

		ErrorLogger.debug(TAG, "ref= " + add + " refService= " + refService);

		// Reached whenever a change leaves the count at zero, which also clears the cancel-all
		// flag and lifts the wireless power restriction.
		if (refService == 0) {

			mSM.setCancelAllStatus(false);

			// 全てキャンセルされた場合に通知する
			downloadCb.broadcastDownloadStatus(9);

			// WakeLockをリリースする
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			if (mWifiLock != null && mWifiLock.isHeld()) {
				mWifiLock.release();
			}

			PowerService.setWirelessPowerRestricted(this, false);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {

		// The bind action is compared with the fully qualified name of each interface class; an
		// action that matches none returns null, so that bind gets no binder.
		if (ISCLoginService.class.getName().equals(intent.getAction())) {
			ErrorLogger.debug(TAG, "ISCLoginService bind ok");
			return mLogin;
		}

		if (ISCDownloadService.class.getName().equals(intent.getAction())) {
			ErrorLogger.debug(TAG, "ISCDownloadService bind ok");
			return mDL;
		}

		if (ISCCloudShelfService.class.getName().equals(intent.getAction())) {
			ErrorLogger.debug(TAG, "ISCCloudShelfService bind ok");
			return mCS;
		}

		if (ISCPowerService.class.getName().equals(intent.getAction())) {
			ErrorLogger.debug(TAG, "ISCPowerService bind ok");
			return mPS;
		}

		ErrorLogger.debug(TAG, "onBind Error intent = " + intent.getAction());
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		if (ISCLoginService.class.getName().equals(intent.getAction())) {
			ErrorLogger.debug(TAG, "ISCLoginService unbind ok");
		}

		if (ISCDownloadService.class.getName().equals(intent.getAction())) {
			ErrorLogger.debug(TAG, "ISCDownloadCallback unbind ok");
		}

		if (ISCCloudShelfService.class.getName().equals(intent.getAction())) {
			ErrorLogger.debug(TAG, "ISCCloudShelfService unbind ok");
		}

		if (ISCPowerService.class.getName().equals(intent.getAction())) {
			ErrorLogger.debug(TAG, "ISCPowerService unbind ok");
		}

		ErrorLogger.debug(TAG, "xxxx unbind ok");
		// Unbinding only logs, and the inherited result asks for no onRebind call on later binds.
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		ErrorLogger.debug(TAG, "service is created");
		// refService is an instance field that starts at zero, so a fresh instance always passes
		// this check; it only logs a warning.
		if (refService != 0) {
			ErrorLogger.warn(TAG, "refService is not 0 !");
		}

		// The threads must be started before getLooper is called, since getLooper returns null for
		// a thread that is not alive.
		mLoginHandlerThread.start();
		mDeliveryHandlerThread.start();
		mContentsDLHandlerThread.start();
		mSampleContentsDLHandlerThread.start();
		mCloudShelfDLHandlerThread.start();
		mCheckFirmwareHandlerThread.start();

		mLoginHandler = new Handler(mLoginHandlerThread.getLooper());
		mDeliveryHandler = new Handler(mDeliveryHandlerThread.getLooper());
		mContentsDLHandler = new Handler(mContentsDLHandlerThread.getLooper());
		mSampleContentsDLHandler = new Handler(mSampleContentsDLHandlerThread.getLooper());
		mCloudShelfDLHandler = new Handler(mCloudShelfDLHandlerThread.getLooper());
		mCheckFirmwareHandler = new Handler(mCheckFirmwareHandlerThread.getLooper());

		// Only obtains the cookie manager instance; the returned object is not kept.
		CookieManager.getInstance();
		int androidVersion = Build.VERSION.SDK_INT;

		// The monitor is a process-wide singleton, so its flags are reset in onCreateProcess
		// rather than assumed fresh.
		mSM = SCStatusMonitor.getInstance();

		mLogin = new LoginService(this);
		mDL = new DownloadService(this, downloadCb);
		mCS = new CloudShelfSyncService(this, cloudShelfCb);
		// Delivery shares downloadCb with the download binder, so delivery events reach the same
		// registered clients as download events.
		mDS = new DeliveryService(this, downloadCb);
		mPS = new PowerService(this);

		mContentResolver = getContentResolver();

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Must come after mSM and mNM are assigned, because it resets the monitor and cancels
		// notifications through mNM.
		onCreateProcess();

		/*
		 * Register broadcast receive reactive on start service
		 */
		if (androidVersion >= Build.VERSION_CODES.O) {
			// On API 26 and later the overload with flags is used and the receiver is registered
			// as exported; older versions use the three-argument form.
			registerReceiver(mSM, new IntentFilter(ACTION_MEDIA_SYNC_START),
					null, null, RECEIVER_EXPORTED);
			registerReceiver(mSM, new IntentFilter(ACTION_AIRPLANE_MODE),
					null, null, RECEIVER_EXPORTED);
		} else {
			registerReceiver(mSM, new IntentFilter(ACTION_MEDIA_SYNC_START),
					null, null);
			registerReceiver(mSM, new IntentFilter(ACTION_AIRPLANE_MODE),
					null, null);
		}

		BsfwClient.setContext(this);
	}

	/**
	 * Initialize of cloudshelf/Download table, status monitor and notifications.
	 */
	private void onCreateProcess() {

		// Shared by create and destroy so each instance begins and ends with the same table,
		// monitor and notification state.
		resetDownloadTable();

		resetStatusMonitor();

		// 関連する通知をクリアする
		cancelDownloadingContentNotification();
		cancelSyncNotification();
		cancelDownloadingVersionUpNotification();
	}

	private void resetDownloadTable() {
		ErrorLogger.debug(TAG, "resetDownloadTable");
		DownloadService.resetKjfDownloadTable(this);
	}

	private void resetStatusMonitor() {
		// Clears every flag of the shared monitor so a new instance does not inherit state left by
		// an earlier one.
		mSM.setCancelAllStatus(false);
		mSM.setPaused(false);
		mSM.setSyncing(false);
		mSM.setOnline(false);
		mSM.setActive(false);
		mSM.setQueued(false);
		mSM.setSuspended(false);
		mSM.setStopped(false);
		mSM.setAirplaneMode(false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ErrorLogger.debug(TAG, "onStartCommand() startId= " + startId);

		if (intent == null) {
			return Service.START_NOT_STICKY; // kill後に再起動しない
		}

		/*
		 * Activity とのやり取り
		 */
		if (intent.hasExtra(EXTRA_KEY_INTERNAL)) {
			// nop
		} else if (intent.hasExtra(EXTRA_KEY_CLOUDSYNC)) {

			// The sync-type codes are DESK=1, ALL=2, AUTO=5,
			// BACK=6. AUTO and BACK both go to startSyncByStatus and differ only in this code. An
			// unknown or missing type leaves -1 and nothing starts.
			int syncTypeCode = -1;
			// getExtras is not null here because hasExtra has just returned true for this intent.
			String sync_type = intent.getExtras().getString(EXTRA_KEY_CLOUDSYNC);
			String contents_url = intent.getExtras().getString(CLOUDSYNC_URL);
			intent.getBooleanExtra(NOT_DL_THUMBNAIL, false);

			if ("SYNC_TYPE_DESK".equals(sync_type)) {
				syncTypeCode = 1;
			}
			if ("SYNC_TYPE_ALL".equals(sync_type)) {
				syncTypeCode = 2;
			}
			if ("SYNC_TYPE_AUTO".equals(sync_type)) {
				syncTypeCode = 5;
			}
			if ("SYNC_TYPE_BACK".equals(sync_type)) {
				syncTypeCode = 6;
			}

			// Example: SYNC_TYPE_DESK gives 1 and calls startSyncTypeOne with code 1; every call
			// here passes 0 as the first argument and true as the last.
			if (mCS != null && syncTypeCode != -1) {
				if (syncTypeCode == 1) {
					mCS.startSyncTypeOne(0, contents_url, syncTypeCode, true);
				} else if (syncTypeCode == 2) {
					mCS.startSyncTypeTwo(0, contents_url, syncTypeCode, true);
				} else if (syncTypeCode == 5) {
					mCS.startSyncByStatus(0, contents_url, syncTypeCode, true);
				} else if (syncTypeCode == 6) {
					mCS.startSyncByStatus(0, contents_url, syncTypeCode, true);
				} else {
					ErrorLogger.warn(TAG, "Can't run startDelivery type=" + syncTypeCode);
				}
			}
		} else if (intent.hasExtra(EXTRA_KEY_DELIVERY)) {

			// Only TIMER_TYPE_SHELF maps to type 7; any other value keeps -1, logs, and then falls
			// through to the warning below.
			int deliveryType = -1;
			String timer_type = intent.getExtras().getString(EXTRA_KEY_DELIVERY);
			intent.getExtras().getString(DELIVERY_URL);

			if ("TIMER_TYPE_SHELF".equals(timer_type)) {
				deliveryType = 7;
			} else {
				// その他のインテントは処理しない
				ErrorLogger.debug(TAG, "Invalid timer action");
			}

			ErrorLogger.debug(TAG, "delivery is about to start");

			if (mDS != null && deliveryType != -1) {
				try {
					mDS.startDelivery(deliveryType, null);
				} catch (RemoteException e) {
					ErrorLogger.error(TAG,
							"remote exception???: " + e.getMessage());
				}
			} else {
				ErrorLogger.warn(TAG, "Can't run startDelivery type=" + deliveryType);
			}

		} else if (intent.hasExtra(EXTRA_KEY_CANCELALL)) {
			ErrorLogger.debug(TAG, "Download canceled by PC-sync");
			// The Wi-Fi and connectivity waits are cancelled before the download binder cancels
			// every download.
			WifiStateWaiter.cancelWaiting();
			ConnectivityStateReceiver.cancel();
			try {
				mDL.cancelAllInternal();
			} catch (RemoteException e) {
				ErrorLogger.error(TAG, "Cancel all failed.");
			}
		} else {
			ErrorLogger.debug(TAG, "Receive unknown start intent");
		}

		// External start intents do not raise the count, so after handling one the service stops
		// unless work started through startSCServiceSelf is still outstanding.
		if (canStop()) {
			stopSelf();
		}
		return Service.START_NOT_STICKY; // kill後に再起動しない
	}

	@Override
	public void onRebind(Intent intent) {
		ErrorLogger.debug(TAG, "onRebind()");
		super.onRebind(intent);
	}

	@Override
	public void onDestroy() {
		ErrorLogger.debug(TAG, "onDestory()");

		// Lifts the wireless power restriction even if the count never returned to zero.
		PowerService.setWirelessPowerRestricted(this, false);

		onDestroyProcess();
		// One call removes both registrations made in onCreate, since both used mSM.
		unregisterReceiver(mSM);

		BsfwClient.clearContext();

		// quit drops any messages still queued on each thread, so pending work posted to the
		// handlers does not run.
		mLoginHandlerThread.quit();
		mDeliveryHandlerThread.quit();
		mContentsDLHandlerThread.quit();
		mSampleContentsDLHandlerThread.quit();
		mCloudShelfDLHandlerThread.quit();
		mCheckFirmwareHandlerThread.quit();

		ErrorLogger.debug(TAG, "All HandlerThread quit");

		super.onDestroy();
	}

	private void onDestroyProcess() {

		// Applies the same reset as onCreateProcess, so the singleton monitor and the
		// notifications do not outlive this instance.
		resetDownloadTable();

		resetStatusMonitor();

		// 関連する通知をクリアする
		cancelDownloadingContentNotification();
		cancelSyncNotification();
		cancelDownloadingVersionUpNotification();
	}

	@Override
	public void onLowMemory() {
		ErrorLogger.debug(TAG, "onLowMemory()");
		super.onLowMemory();
	}

	/**
	 * Worker code is expected to post through these handlers rather than run network or database
	 * work on the main thread.
	 */
	public Handler getLoginHandler() {
		return mLoginHandler;
	}

	public Handler getDeliveryHandler() {
		return mDeliveryHandler;
	}

	public DownloadService getDownloadService() {
		return mDL;
	}

	public CloudShelfSyncService getCloudShelfService() {
		return mCS;
	}

	public DeliveryService getDeliveryService() {
		return mDS;
	}

	public Handler getContentsDLHandler() {
		return mContentsDLHandler;
	}

	public Handler getSampleContentsDLHandler() {
		return mSampleContentsDLHandler;
	}

	public Handler getCloudShelfDLHandler() {
		return mCloudShelfDLHandler;
	}

	public Handler getCheckFirmwareHandler() {
		return mCheckFirmwareHandler;
	}

	public SCStatusMonitor getStatusMonitor() {
		return mSM;
	}

	/**
	 * True only when no reference is held; in that case it also clears the cancel-all flag and
	 * broadcasts 9, the same steps setServiceCount takes when the count reaches zero.
	 */
	public synchronized boolean isAlreadyCanceled() {
		boolean ret = false;

		if (refService == 0) {
			mSM.setCancelAllStatus(false);
			downloadCb.broadcastDownloadStatus(9);
			ret = true;
		}

		return ret;
	}
};
