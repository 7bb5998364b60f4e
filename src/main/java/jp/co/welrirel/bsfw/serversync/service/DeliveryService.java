/*
 * Runs server delivery requests on the service's delivery handler thread and records each outcome
 * in the content provider's "downloads" table. startDelivery keeps the hosting service running and
 * posts a DeliveryTask. The task checks activation, the cancel-all flag and connectivity, starts a
 * server-time check on its own thread, clears the sync flag, runs the delivery through the client
 * and, on success, starts the download service. Each outcome goes to updateDownloadRecord, which
 * inserts, updates or deletes the delivery row, broadcasts status changes and calls handleError
 * for delivery errors. The networkInfo field is written by the task and read later by handleError.
 */
package jp.co.welrirel.bsfw.serversync.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import app.log.Logger;
import bsfw.client.BsfwClient;
import jp.co.welrirel.bsfw.serversync.CrashHandler;
import jp.co.welrirel.bsfw.serversync.DeliveryServiceImpl;
import jp.co.welrirel.bsfw.serversync.DownloadCallbackList;
import jp.co.welrirel.bsfw.serversync.ProgressState;
import jp.co.welrirel.bsfw.serversync.ServerConfig;
import jp.co.welrirel.bsfw.serversync.SyncFlag;
import jp.co.welrirel.bsfw.serversync.SyncUtils;
import jp.co.welrirel.bsfw.serversync.apis.ServerTimeChecker;
import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeliveryService {
	/** ログ識別のためタグ. */
	private static final String LOG_TAG = "SCDeliveryService";

	/**
	 * Absolute path read by checkExSettings; a missing file ends up as true there, not as an
	 * error.
	 */
	private static final String EXSETTINGS_PATH = "/contents/exsettings.xml";

	private static final String XML_TAG_INT = "int";

	private static final String FIRST_APP_VALUE = "FirstApp";
	private static final String ZERO_VALUE = "0";

	/** 配信タイプ 配信用. */
	public static final int TYPE_DELIVERY = 4;

	/** 配信タイプ バックアップデータダウンロード用. */
	public static final int TYPE_DOWNLOAD = 7;

	/** 時刻チェック中を示すフラグ. */
	private static boolean checkTimeRunning = false;

	/** 時刻チェックにて排他ブロックをかけるロック. */
	private static Object lock = new Object();
	
	/** 未取得の例外が発生した場合に使用されるエラーレポートハンドラ */
	private static final CrashHandler exceptionHandler = new CrashHandler(LOG_TAG);

	/**
	 * Owning service; used for every broadcast, for the download service and to stop itself when a
	 * task ends.
	 */
	private SCService service;
	private Context context;
	private DeliveryServiceImpl client;
	private SCStatusMonitor statusMonitor;
	private Handler deliveryHandler;
	private ContentResolver resolver;
	/**
	 * Snapshot of the active network taken by DeliveryTask.run before any record update, so
	 * handleError judges connectivity as it was at the start of the run and is not re-queried;
	 * null before the first run.
	 */
	private NetworkInfo networkInfo;
	private Handler handler;

	/**
	 * The service doubles as the Context; the status monitor, delivery handler and resolver are
	 * fetched once here, so the service must already provide them when this object is built.
	 */
	public DeliveryService(SCService service, DownloadCallbackList callbacks) {
		this.service = service;
		this.context = service;
		this.client = new DeliveryServiceImpl(service, callbacks);
		this.statusMonitor = service.getStatusMonitor();
		this.deliveryHandler = service.getDeliveryHandler();
		this.resolver = service.getContentResolver();
	}

	/**
	 * exsettings.xmlの内容を確認し、同じintタグに"FirstApp"と"0"の両方の値がある場合は
	 * false、それ以外はtrueを返す
	 *
	 * @param path ファイルパス
	 * @return boolean
	 * @throws XmlPullParserException XML解析エラー
	 * @throws IOException ファイル読み込みエラー
	 */
	private static boolean parseExSettings(final String path)
			throws XmlPullParserException, IOException {

		// The whole document is walked with a pull parser; only START_TAG events for "int"
		// elements are inspected, and the first element holding both values ends the scan with
		// false.
		File exsettingsFile = new File(path);
		FileInputStream exsettingsFileInputStream = new FileInputStream(
				exsettingsFile);
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(exsettingsFileInputStream, null);

		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			// START_DOCUMENTの場合は何もしない
			if (eventType == XmlPullParser.START_DOCUMENT) {
				// START_TAGの場合
			} else if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals(XML_TAG_INT)) {
					// Declared inside the tag branch, so a "FirstApp" in one int element and a "0"
					// in another never combine into a false result.
					String nameAttr = null;
					String numAttr = null;
					// 各属性のvalueの値を格納する
					String attrName = null;
					String attrValue = null;
					int count = parser.getAttributeCount();
					// Attribute names are ignored; only values count, in any order. Example: <int
					// name="FirstApp" value="0"/> sets nameAttr at i=0, then at i=1 finds "0" with
					// nameAttr set and returns false; <int name="FirstApp" value="1"/> never
					// matches "0", so parsing continues.
					for (int i = 0; i < count; i++) {
						attrName = parser.getAttributeName(i);
						attrValue = parser.getAttributeValue(i);
						ErrorLogger.logInfo(LOG_TAG, "attrName = " + attrName
								+ ": attrValue = " + attrValue);

						// "FirstApp"の検索
						if (FIRST_APP_VALUE.equals(attrValue)) {
							// 同じタグに"0"が既にある場合はfalseを返す
							if (numAttr != null) {
								return false;
							} else {
								nameAttr = attrValue;
							}
						}
						// "0"の検索
						if (ZERO_VALUE.equals(attrValue)) {
							// 同じタグに"FirstApp"が既にある場合はfalseを返す
							if (nameAttr != null) {
								return false;
							} else {
								numAttr = attrValue;
							}
						}
					}
				}
			}
			// next() also yields TEXT and END_TAG events, which fall through both branches and are
			// skipped.
			eventType = parser.next();
		}
		return true;
	}

	/**
	 * exsettings.xmlを確認する。例外発生時はtrueを返す。
	 */
	private static boolean checkExSettings() {
		try {
			// Any parse or read failure, including FileNotFoundException as an IOException, gives
			// true, the same answer as a file without the pair.
			return parseExSettings(EXSETTINGS_PATH);
		} catch (XmlPullParserException e) {
			ErrorLogger
					.logInfo(LOG_TAG, "XmlPullParserException: " + e.getMessage());
			return true;
		} catch (IOException e) {
			ErrorLogger.logInfo(LOG_TAG, "IOException: " + e.getMessage());
			return true;
		}
	}

	/**
	 * Moves to the first row on every call, so it can follow getStatusValue on the same cursor;
	 * callers treat the -1 for an empty cursor as "no id" through their id > 0 checks.
	 */
	private int getDownloadId(Cursor cur) {
		if (cur.moveToFirst()) {
			return cur.getInt(cur.getColumnIndex(DownloadColumns.COLUMN_ID));
		} else {
			ErrorLogger.logError(LOG_TAG,"false == cur.moveToFirst()");
			return -1;
		}
	}

	private int getStatusValue(Cursor cur) {
		if (cur.moveToFirst()) {
			return cur.getInt(cur.getColumnIndex(DownloadColumns.COLUMN_STATUS));
		} else {
			ErrorLogger.logError(LOG_TAG,"false == cur.moveToFirst()");
			return -1;
		}
	}

	/**
	 * Two phases: when cancel-all is set, the status and progress are first overwritten so the
	 * switch below sees them (airplane mode gives 130 and thus a received-error broadcast;
	 * otherwise 180, which is silent). The caller's ProgressState is mutated in place.
	 */
	private void handleError(ProgressState state) {

		try {
			if (this.statusMonitor != null && this.statusMonitor.isCancelAll()) {
				if (this.statusMonitor.isAirplaneMode()) {
					// 機内モードが原因で通信エラーになった場合
					ErrorLogger.logInfo(LOG_TAG, "getAirPlaneMode: ON: result=" + state.status
							+ " detail=" + state.progress);
					state.status = 130;
					state.progress = 30001;
				} else {
					// 失敗の理由が「CancelAll」 通信制御エラーの場合
					ErrorLogger.logInfo(LOG_TAG, "CancelAll flag is ON result=" + state.status
							+ " detail=" + state.progress);
					state.status = 180;
					state.progress = 80001;
				}
			}

			// Without a connected snapshot the status is ignored and a fixed 30001 error is
			// broadcast instead.
			if (this.networkInfo != null && this.networkInfo.isConnected()) {

				ErrorLogger.logInfo(LOG_TAG, "mNetInfo: getType = " + networkInfo.getType());

				ErrorLogger.logInfo(LOG_TAG, "Result = " + state.status
						+ "ErrorCode= " + state.progress);

				switch (state.status) {
				case 110:
				case 120:
				case 130:
				case 150:
				case 170:
					service.broadcastReceivedError(state.progress);
					break;
				// The login URL is the configured error URL with the server's subStatus appended.
				case 111:
					Logger.appendToLogFile("SCDeliveryService.java:handleError"
							+ ":auth error");
					// ログインURLを作成
					ServerConfig serverConfig = new ServerConfig(context);
					String loginUrlStr = serverConfig.getErrorUrl()
							+ state.subStatus;
					service.broadcastLaunchLoginUrl(loginUrlStr);
					break;
				// These statuses send no per-error broadcast; only the notification in the finally
				// block goes out.
				case 180:
				case 220:
				case 230:
				case 240:
				case 250:
				case 260:
				case 270:
				case 280:
					break;
				default:
					ErrorLogger.logVerbose(LOG_TAG, "Unknown error code code="
							+ state.status + " errCode=" + state.progress);
					break;
				}
			} else {
				// Networkに接続されていない場合は通信ERRORを送信する。
				ErrorLogger.logError(LOG_TAG, "network unavailable.");
				service.broadcastReceivedError(30001);
			}
		} finally {
			/*
			 * エラーコードが認証エラーでない場合は、エラー通知をブロードキャストする
			 */
			if (state.status != 111) {
				// Runs even if a broadcast above throws; status 111 is left out here, matching the
				// delivery task, which shows a re-authentication notification for it instead.
				service.broadcastDeliveryErrorNotification();
			}
		}
	}

	/**
	 * ダウンロードスレッドのトリガーを引く.<br>
	 * 
	 * @return true:ダウンロード開始成功
	 */
	private boolean triggerDownload() {
		// Returns the remote service's own answer to startDownload(0); a missing download service
		// or a RemoteException counts as a failed start.
		if (service.getDownloadService() != null) {
			try {
				return service.getDownloadService().startDownload(0);
			} catch (RemoteException e) {
				ErrorLogger.logWarn(LOG_TAG, "Error: RemoteException: "
						+ e.getMessage());
				return false;
			}
		} else {
			ErrorLogger.logWarn(LOG_TAG, "mService.getDownloadService() == null");
			return false;
		}
	}

	/**
	 * DOWNLOADオブジェクトを更新する.<br>
	 * 
	 * @param type
	 *            配信のタイプ
	 * @param last
	 *            最終更新日
	 * @param state
	 *            更新ステータス
	 * @param ps
	 *            通信結果
	 */
	private void updateDownloadRecord(final int type, String last, int state,
			ProgressState ps) {
		// Rows are looked up and stored under TYPE_DELIVERY whatever the type argument is; type
		// and state only choose which branch below runs. Each branch expects at most one matching
		// row.
		ErrorLogger.logInfo(LOG_TAG, "updateDLM: type = " + type);
		Uri downloadUri = Uri.withAppendedPath(ProviderContract.CONTENT_URI,
				"downloads");
		String[] cols = new String[] { DownloadColumns.COLUMN_ID,
				DownloadColumns.COLUMN_STATUS };
		// Builds the selection "type='4'" by concatenation of the int constant; no selection
		// arguments are used.
		String where = DownloadColumns.COLUMN_TYPE + "='"
				+ TYPE_DELIVERY + "'";

		Cursor cur = null;
		try {
			cur = resolver.query(downloadUri, cols, where, null, null);
		} catch (Exception e) {
			ErrorLogger.logWarn(LOG_TAG, "Exception = " + e);
			return;
		}

		if (cur == null) {
			ErrorLogger.logError(LOG_TAG,"cur == null");
			return;
		}

		/*
		 * 保存データ生成
		 */
		ContentValues userValues = new ContentValues();
		// The same values serve both insert and update: timestamp, new state, fixed delivery type,
		// media state reset to 0 and the error code as progress stood before handleError runs.
		SyncUtils.putEscapedString(userValues, DownloadColumns.COLUMN_LAST_UPDATE, last);
		SyncUtils.putIntValue(userValues, DownloadColumns.COLUMN_STATUS, state);
		SyncUtils.putIntValue(userValues, DownloadColumns.COLUMN_TYPE, TYPE_DELIVERY);
		SyncUtils.putIntValue(
				userValues,
				DownloadColumns.COLUMN_MEDIA_STATE,
				0);
		SyncUtils.putIntValue(userValues, DownloadColumns.COLUMN_ERROR_CODE, ps.progress);

		/*
		 * カーソル移動
		 */
		int count = cur.getCount();

		// With no row, only a download failure (state 2, type 7) creates one; all other outcomes
		// leave the table empty.
		if (count == 0) {
			/*
			 * 初回DL失敗時に登録
			 */
			cur.close();
			if (2 == state && TYPE_DOWNLOAD == type) {
				Uri uri;
				try {
					uri = resolver.insert(downloadUri, userValues);
				} catch (Exception e) {
					ErrorLogger.logWarn(LOG_TAG, "Exception = " + e);
					return;
				}
				// The new row id is taken from the returned URI's last segment; a missing or
				// non-numeric segment skips the item-added broadcast.
				String id = uri.getLastPathSegment();
				if (null == id) {
					ErrorLogger.logVerbose(LOG_TAG,"id == null");
					return;
				}
				try {
					service.broadcastItemAdded(Integer.parseInt(id));
				} catch (NumberFormatException e) {
					ErrorLogger.logVerbose(LOG_TAG, "NumberFormatException: "
							+ e.getMessage());
					return;
				}
			}
		} else if (count == 1) {
			String delivery_type = DownloadColumns.COLUMN_TYPE
					+ "='" + TYPE_DELIVERY + "'";
			// Example: a download completes (5, 7) while the stored row holds error state 2; the
			// error row is deleted and listeners get state 5 for its id. If the stored state is
			// not 2, nothing is written or broadcast.
			if (5 == state && TYPE_DOWNLOAD == type) {
				// ダウンロード時の完了 記録しない
				if (2 == getStatusValue(cur)) {
					// エラー記録を削除
					try {
						this.resolver.delete(downloadUri, delivery_type, null);
					} catch (Exception e) {
						ErrorLogger.logVerbose(LOG_TAG,"Exception = " + e);
					}
					// broadcast実施
					int id = getDownloadId(cur);
					ErrorLogger.logInfo(LOG_TAG,"delete id = " + id);
					if (id > 0) {
						service.broadcastStatusChanged(id, state);
					}
				}
			} else if (2 == state && TYPE_DOWNLOAD == type) {
				// ダウンロード時のERROR 記録のみ実施
				try {
					this.resolver.update(downloadUri, userValues, delivery_type,
							null);
				} catch (Exception e) {
					ErrorLogger.logVerbose(LOG_TAG,"Exception = " + e);
				}
				// broadcast実施
				int id = getDownloadId(cur);
				ErrorLogger.logInfo(LOG_TAG,"update:error id = " + id);
				if (id > 0) {
					service.broadcastStatusChanged(id, state);
				}
			} else if (5 == state && TYPE_DELIVERY == type) {
				// 完了レコードの更新
				try {
					this.resolver.update(downloadUri, userValues, delivery_type,
							null);
				} catch (Exception e) {
					ErrorLogger.logVerbose(LOG_TAG,"Exception = " + e);
				}
				// broadcast実施
				int id = getDownloadId(cur);
				ErrorLogger.logInfo(LOG_TAG,"update:finish id = " + id);
				if (id > 0) {
					service.broadcastStatusChanged(id, state);
				}
			} else if (2 == state && TYPE_DELIVERY == type) {
				// 通信エラーレコードの更新
				try {
					this.resolver.update(downloadUri, userValues, delivery_type,
							null);
				} catch (Exception e) {
					ErrorLogger.logVerbose(LOG_TAG,"Exception = " + e);
				}

				// 通信エラー処理
				handleError(ps);

				// broadcast実施
				int id = getDownloadId(cur);
				ErrorLogger.logInfo(LOG_TAG,"update:error id = " + id);
				if (id > 0) {
					service.broadcastStatusChanged(id, state);
				}
			}
			// Closed only after the getDownloadId and getStatusValue calls above, which need the
			// cursor open.
			cur.close();
		} else {
			ErrorLogger.logVerbose(LOG_TAG,"count != 1, count != 0");
			cur.close();
		}
	}

	/**
	 * 通信処理の中断.<br>
	 * 現在実行しているすべてのタスクを中断します。
	 */
	public void abortDelivery() {
		ErrorLogger.logInfo(LOG_TAG, "current connection is going to abort");
		// Delegates the abort to the client that runs the current delivery.
		this.client.abort();
	}

	/**
	 * ステータス監視機構を生成.<br>
	 * 
	 * @return 監視機構ID
	 */
	public int getMonitorStatus() throws RemoteException {
		// Each call asks the status monitor for a fresh id.
		return this.statusMonitor.generateId();

	}

	/**
	 * 配信処理を開始.<br>
	 * 
	 * @param type
	 *            配信のタイプ
	 * @param url
	 *            配信先URL
	 */
	public void startDelivery(final int type, final String url)
			throws RemoteException {

		// 配信スレッドの生存を保証
		service.startSCServiceSelf();

		// 配信スレッドの生成と実行設定
		DeliveryTask task = new DeliveryTask(url, type);
		// Handler.post returns false when its looper is exiting; the task will then never run and
		// stop the service, so it is stopped here to balance the start above.
		if (false == this.deliveryHandler.post(task)) {
			service.stopSCServiceSelf();
		}
	}

	/**
	 * 配信実行スレッド.
	 */
	private class DeliveryTask implements Runnable {

		/**
		 * 配信先URL
		 */
		private String url;
		/**
		 * 配信のタイプ 4:配信 7:ダウンロード
		 */
		private int type;

		/**
		 * コンストラクタ.
		 * 
		 * @param url
		 *            配信先URL
		 * @param dltype
		 *            ダウンロードのタイプ
		 */
		public DeliveryTask(final String url, final int dltype) {
			this.url = url;
			this.type = dltype;
		}

		@Override
		public void run() {
			// The crash handler covers only this run; it is cleared before every normal exit,
			// because the handler's thread can run other posts later.
			Thread.currentThread().setUncaughtExceptionHandler(exceptionHandler);
			// Only a status of 0 lets the delivery proceed; any other value skips straight to
			// stopping the service.
			int num = BsfwClient.queryStatus(context);
			/*
			 * 有効化判定
			 */
			if (num == 0) {
				Date now = null;
				DateFormat formatter = null;
				String last = null;

				// Cancel-all is checked before connectivity, so a cancelled run records 180/80001
				// even when the network is down.
				if (statusMonitor.isCancelAll()) {
					// 停止(CANCEL)要求
					ProgressState ps = new ProgressState(180,
													     80001);
					
					// 日時取得
					now = new Date();
					// The timestamp is formatted in ServerConfig.GMT_ZONE and is reused as the
					// last-update value for every record written in this run.
					formatter = ServerConfig.MINUTE_DATE_FORMAT;
					formatter.setTimeZone(ServerConfig.GMT_ZONE);
					last = formatter.format(now);

					// DB記録
					updateDownloadRecord(type, last, 2, ps);

					// 通信エラーメッセージの送信
					service.broadcastDeliveryErrorNotification();
					
					ErrorLogger.logInfo(LOG_TAG, "CANCELED : startDelivery");
					
					// サービス終了
					service.stopSCServiceSelf();
					Thread.currentThread().setUncaughtExceptionHandler(null);
					return;
				}

				/*
				 * Networkステータスの確認
				 */
				// Network環境のチェック
				now = new Date();
				formatter = ServerConfig.MINUTE_DATE_FORMAT;
				formatter.setTimeZone(ServerConfig.GMT_ZONE);
				last = formatter.format(now);

				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Stored in the field rather than a local because handleError, reached through
				// updateDownloadRecord, reads it.
				networkInfo = cm.getActiveNetworkInfo();

				if (networkInfo == null || !networkInfo.isConnected()) {
					ErrorLogger.logError(LOG_TAG,
							"network unavailable.  mNetInfo = "
									+ String.valueOf(networkInfo));
					// 通信エラー処理
					ProgressState ps = new ProgressState(
							130,
							30001);

					// DB記録
					updateDownloadRecord(type, last, 2,
							ps);

					// 通信エラーメッセージの送信
					service.broadcastDeliveryErrorNotification();
					
					ErrorLogger.logError(LOG_TAG, "ERROR : startDelivery");
					// サービス終了
					service.stopSCServiceSelf();
					Thread.currentThread().setUncaughtExceptionHandler(null);
					return;
				}
				ErrorLogger.logInfo(LOG_TAG,
						"mNetInfo: getType = " + networkInfo.getType());

				// Networkに接続されている場合は配信処理を開始
				// 時刻チェック開始
				new CheckTimeThread().start();
				// チケットフラグをリセット
				ErrorLogger.logInfo(LOG_TAG, "hasTicket is " + SyncFlag.getEnabled()
						+ "and set false");
				// Cleared before the delivery runs; the time check started just above runs in
				// parallel, and the delivery does not wait for it.
				SyncFlag.setEnabled(false);
				// 配信処理
				ProgressState ps = client.startDelivery(url);

				// Status 0 only succeeds fully if the download service also starts; otherwise the
				// run is recorded as error state 2 with the same ProgressState.
				if (ps.status == 0) {

					// ダウンロード開始
					if (triggerDownload()) {
						// DB記録
						updateDownloadRecord(type, last,
								5, ps);
						// 成功
						ErrorLogger.logInfo(LOG_TAG, "SUCCESS : startDelivery");
					} else {
						// DB記録
						updateDownloadRecord(type, last,
								2, ps);

						// 通信エラーメッセージの送信
						service.broadcastDeliveryErrorNotification();
						ErrorLogger.logInfo(LOG_TAG, "ERROR : startDelivery");
					}
				} else {
					// DB記録
					updateDownloadRecord(type, last,
							2, ps);
					// Status 111 leads to a re-authentication notification (id 601) carrying the
					// error URL plus subStatus under key "URL"; every other failure sends the
					// delivery error notification.
					if (ps.status != 111) {
						Logger.appendToLogFile("SCDeliveryService.java:run"
								+ ":auth error");
						// 通信エラーメッセージの送信
						service.broadcastDeliveryErrorNotification();
					} else {
						// 再認証通知を出す処理
						Bundle bundle = new Bundle();
						ServerConfig serverConfig = new ServerConfig(context);
						bundle.putString("URL", serverConfig.getErrorUrl()
								+ ps.subStatus);
						ServiceNotification.showReauthNotification(context,
								601,
								bundle);
					}
					ErrorLogger.logInfo(LOG_TAG, "ERROR : startDelivery");
				}

			} else {
				// 有効化されていない場合は、配信通信処理を実行せずにスレッドを終了
				ErrorLogger.logInfo(LOG_TAG, "Skip Delivery. (Not Activate)");
			}
			// サービスの終了
			service.stopSCServiceSelf();
			// Reached on the success, failure and not-activated paths; the early-return paths
			// above stop the service themselves.
			Thread.currentThread().setUncaughtExceptionHandler(null);

		}
	}

	/**
	 * サーバー時刻のチェックを実行する.<br>
	 * なお、時刻チェックの実行は厳正に制御し、2つ以上の同時実行を許可しない。
	 */
	private class CheckTimeThread extends Thread {

		/** {@inheritDoc} */
		@Override
		public void run() {
			// Without a context no ServerTimeChecker can be built, so the check is skipped.
			if (context == null) {
				ErrorLogger.logInfo(LOG_TAG, "mContext is null in CheckTimeThread");
				return;
			}
			ErrorLogger.logInfo(LOG_TAG, "checkTimeThread is ready");

			// 排他ブロック開始
			synchronized (lock) {

				// 他のThredが時刻チェックに入っている場合は、キャンセルする
				if (checkTimeRunning) {
					ErrorLogger.logInfo(LOG_TAG,
									"checkTimeThread canceled! (Another thread is running).");
					return;
				}
				// The test and the set happen under one lock, so only one thread passes; a second
				// thread started meanwhile returns without checking.
				checkTimeRunning = true;
			}

			// The flag is reset in finally so that an exception from verifyTime does not block
			// every later check.
			try {
				ErrorLogger.logInfo(LOG_TAG, "checkTimeThread start");
				// 時刻チェックを行う。
				ServerTimeChecker checker_main = new ServerTimeChecker(context);

				// The verification result is only logged; nothing else here depends on it.
				ErrorLogger.logInfo(LOG_TAG,"CheckTime result:"
								+ checker_main.verifyTime());
				ErrorLogger.logInfo(LOG_TAG, "checkTimeThread end");

			} finally {
				// 排他ブロック終了
				checkTimeRunning = false;
			}
		}
	}

	/**
	 * 配信完了通知スレッド.
	 */
	private class FinishTask implements Runnable {

		/**
		 * Stored by the constructor; run and notifyFinish do not read this field.
		 */
		private boolean result;
		private boolean notify;

		public FinishTask(final boolean result, final boolean notify) {
			this.result = result;
			this.notify = notify;
		}

		/**
		 * ブロードキャストメッセージを生成する.<br>
		 * 
		 * @param result
		 *            true:成功 false:失敗
		 */
		void notifyFinish(final boolean result) {
			ErrorLogger.logInfo(LOG_TAG, "broadcastOnFinish: result = " + result);
			// Delegates to the service, which sends the finish broadcast.
			service.broadcastOnFinish(result);
		}

		@Override
		public void run() {
			// airplane mode と Wifi サービス開始を確認する。
			WifiStateWaiter.waitForWifiOutsideAirplane(service, false);
			SCStatusMonitor mMonitor = SCStatusMonitor.attach(context);

			// Both branches broadcast a false finish only when notify is set, then stop the
			// service.
			if (mMonitor.isServiceAvailable()) {
				/*
				 * ダウンロード中だった場合，通知を送出
				 */
				ErrorLogger.logInfo(LOG_TAG, "Now Firmware Image downloading...");
				ErrorLogger.logInfo(LOG_TAG,"mSCStatusMonitor.getFirmwareDLStatus() == true");
				if (notify) {
					notifyFinish(false);
				}
				service.stopSCServiceSelf();
				return;
			}

			if (this.notify) {
				notifyFinish(false);
			}

			service.stopSCServiceSelf();
		}
	}
}
