/*
 * Exposes app functions to JavaScript in a WebView through @JavascriptInterface methods, most of
 * which return JSON strings with a result flag. Bookmark-and-marker sync is the part with shared
 * state. pushBookmarkMarker and pullBookmarkMarker start a BmPushTask or BmPullTask and keep it in
 * a field for the cancel methods and destroyBackupTask. They then block the calling thread on this
 * object's monitor until BMTaskNotify calls notifyAll or five minutes pass. The other methods
 * report settings and display metrics, delete expired content, wrap BMHttpConnection.login, and
 * forward logging, toasts and spinner control; several of them cast mContext to Activity or
 * CloudShelfActivity.
 */
package jp.co.welrirel.exapps.cloudshelf;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.webkit.JavascriptInterface;

import java.io.IOException;

import app.log.Logger;
import bsfw.client.BsfwClient;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.xmdf.xmdfng.util.DialogUtil;
import config.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class JsObjAppAccessUtil {

	private static final String TAG = "JsObjAppAccessUtil";
	private static final String APPSETTING = "AppSetting";
	private static final String DEVICEINFO = "DeviceInfo";
	/**
	 * 5 × 60 × 1000 = 300,000 ms, the longest a push or pull call waits for BMTaskNotify.
	 */
	private static final int WAIT_TIMEOUT = (5 * 60 * 1000);
	private Context mContext;
	/**
	 * Set by pullBookmarkMarker and pushBookmarkMarker, and cleared by the cancel methods and
	 * destroyBackupTask.
	 */
	private BmPullTask mBMPullTask;
	private BmPushTask mBMPushTask;

	public JsObjAppAccessUtil(Context context) {

		mContext = context;
		mBMPushTask = null;
		mBMPullTask = null;
	}

	/** ブックマーク＆マーカーの一時停止.*/
	private synchronized void BMTaskWait() {

		try {
			Logger.logDebug(TAG, "BMTask wait");
			// Returns on notifyAll or after the timeout without checking any condition; an
			// InterruptedException is only logged.
			wait(WAIT_TIMEOUT);
		} catch(Exception e) {
			Logger.logError(TAG, "Exception", e);
		}
	}

	/** ブックマーク＆マーカーのノーティファイ.*/
	@JavascriptInterface
	public synchronized void BMTaskNotify() {

		try {
			Logger.logDebug(TAG, "BMTask notifyAll");
			// notifyAll needs this object's monitor, which synchronized provides; it wakes every
			// push or pull call waiting in BMTaskWait.
			notifyAll();
		} catch(Exception e) {
			Logger.logError(TAG, "Exception", e);
		}
	}

	/** ブックマーク＆マーカー取得をキャンセルします. */
	@JavascriptInterface
	public void cancelPullBookmarkMarker() {

		Logger.logDebug(TAG, "cancelPullBookmarkMarker()");
		if (mBMPullTask != null) {
			// With no task stored, the call does nothing; otherwise cancel(true) is requested and
			// the reference is dropped.
			mBMPullTask.cancel(true);
			mBMPullTask = null;
		}
	}

	/** ブックマーク＆マーカー保存をキャンセルします. */
	@JavascriptInterface
	public void cancelPushBookmarkMarker() {

		Logger.logDebug(TAG, "cancelPushBookmarkMarker()");
		if (mBMPushTask != null) {
			mBMPushTask.cancel(true);
			mBMPushTask = null;
		}
	}

	/** 本アプリの初回起動をチェックします.
	 *
	 * @return 推奨状態のjsonオブジェクト.
	 */
	@JavascriptInterface
	public String checkFirstTimeAccess() {

		Logger.logDebug(TAG, "checkFirstTimeAccess()");
		boolean recommend =
			CloudShelfActivity.shouldShowFirstTimeDialog(mContext);

		JSONObject json = new JSONObject();
		try {
			json.put("result", recommend);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/** 期限切れコンテンツを削除します.
	 * @return 処理結果のjsonオブジェクト.
	 * 成功時、削除したアイテム数も返します.
	 * {"result":true, "numItems":1} or {"result":false}
	 * 失敗時
	 * {"result":false, "errorCode":"B0001"}
	 */
	@JavascriptInterface
	public String deleteExpiredContents() {

		long start = System.currentTimeMillis();
		JSONObject json = new JSONObject();
		int num = 0;
		String str;
		try {
			num = ContentQueries.cleanExpiredContents(mContext);
			Logger.logDebug(TAG, "deleteExpiredContents num: " + num);

			// Deleting nothing gives {"result":false} with no errorCode. For example, three
			// deleted items give {"result":true,"numItems":3}.
			if (num > 0) {
				json.put("result", true);
				json.put("numItems", num);
			} else {
				json.put("result", false);
			}
			str = json.toString();
		} catch (SQLiteFullException e) {
			e.printStackTrace();
			str = "{\"result\":false,\"errorCode\":\"B0002\"}";
		} catch (SQLiteException e) {
			e.printStackTrace();
			str = "{\"result\":false,\"errorCode\":\"B0005\"}";
		} catch (JSONException e) {
			e.printStackTrace();
			str = "{\"result\":false,\"errorCode\":\"B0001\"}";
		}

		Logger.logDebug(TAG, "deleteExpiredContents(), deleted: " + num
				+ ", time: " + (System.currentTimeMillis() - start)
				+ " msec.");
		return str;
	}

	/** 取得タスクの後処理を行い、タスクを破棄します.
	 */
	@JavascriptInterface
	public void destroyBackupTask() {
		Logger.logDebug(TAG, "executeDownloadManager()");
		// Only the pull task gets openDownloadLinks; neither task is cancelled here before both
		// references are dropped.
		if (mBMPullTask != null) {
			mBMPullTask.openDownloadLinks();
		}
		mBMPullTask = null;
		mBMPushTask = null;
	}

	/** デバッグモードを確認します.
	 *
	 * @return true:デバッグモード、false:デバッグモードでない
	 */
	@JavascriptInterface
	public boolean existDebugJs() {
		boolean exists = false;

		AssetManager am = mContext.getResources().getAssets();
		try {
			// Looks for cshelf_s.js in the assets folder cloudshelf/js; an IOException from
			// listing leaves the answer false.
			for(String file : am.list("cloudshelf/js")) {
				if(file.equals("cshelf_s.js")) {
					exists = true;
					break;
				}
			}
		} catch (IOException e) {
		}

		return exists;
	}

	/** JavaScript側へアプリから取得した情報を返します.
	 * @param infoName 情報種別名
	 * @return 処理結果のjsonオブジェクト,
	 * {
	 *   "result":true,
	 *   "InfoName":"DeviceInfo",
	 *   "densityDpi":"",
	 *   "widthPixels":"",
	 *   "heightPixels":""
	 * } or {"result":false}
	 */
	@JavascriptInterface
	public String getHostInfo(String infoName) {
		JSONObject ret = new JSONObject();

		Logger.logDebug(TAG, "getHostInfo, infoName: " + infoName);
		try {
			// 未定義infoNameはエラーを返す
			if (!infoName.equals(APPSETTING) && !infoName.equals(DEVICEINFO)) {
				ret.put("result", false);
				ret.put("InfoName", infoName);
				Logger.logDebug(TAG, "infoName(" + infoName + ") doesn't exist.");
				return ret.toString();
			}

			ret.put("InfoName", infoName);
			if(infoName.equals(APPSETTING)) {	//設定値の取得
				FontSettings fs = new FontSettings(mContext);
				ret.put("SecretMode", fs.getSecretMode());
				String print_account = BsfwClient.readRecordText(mContext.getApplicationContext());
				if (null == print_account) {
					// null の場合は、文字列 guest に置き換えます
					print_account = "guest";
				}
				ret.put("userId", print_account);
				// AppSetting requires mContext to be a CloudShelfActivity, and DeviceInfo requires
				// an Activity, because of these casts.
				ret.put("localServerPort",((CloudShelfActivity)mContext).serverPort);
				ret.put("shelfHostName", ApiConfig.getShelfHostName());
			}else{	//Device情報の取得
				Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);
				ret.put("densityDpi",dm.densityDpi);
				ret.put("widthPixels",dm.widthPixels);
				ret.put("heightPixels",dm.heightPixels);
			}
			// result is added last, so a JSONException partway through leaves it out and the
			// partial object is returned.
			ret.put("result", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret.toString();
	}

	/**
	 * logcatへのログ出力.
	 * @param tag ログのタグ
	 * @param msg ログのメッセージ
	 * @param level ログレベル
	 */
	@JavascriptInterface
	public void logcat(String tag, String msg, int level) {
		// tag must be non-null, and an empty tag falls back to the class name. Levels map 0 to
		// verbose, 1 to debug, 2 to info and 3 to warn; any other value logs as error.
		if (msg == null || msg.equals("")) {
			return;
		}
		String tagString = "JsObjAppAccessUtil";
		if (!tag.equals("")) {
			tagString = tag;
		}
		switch(level) {
		case 1:
			Log.d(tagString, msg);
			break;
		case 2:
			Log.i(tagString, msg);
			break;
		case 3:
			Log.w(tagString, msg);
			break;
		case 0:
			Log.v(tagString, msg);
			break;
		default:
			Log.e(tagString, msg);
			break;
		}
	}

	/** ログインします. */
	@JavascriptInterface
	public String login() {

		Logger.logDebug(TAG, "login()");
		BMHttpConnection con = new BMHttpConnection(mContext);

		HttpResult ret = con.login();

		JSONObject json = new JSONObject();
		try {
			// On success getErrorCode is null, and org.json's put with a null value removes the
			// key, so the output is just {"result":true}.
			json.put("result", ret.isSuccess());
			json.put("errorCode", ret.getErrorCode());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/** ブックマーク＆マーカーをサーバーから取得します. */
	@JavascriptInterface
	public String pullBookmarkMarker(String contentIds) {

		Logger.logDebug(TAG, "restoreBookmarkMarker, contentIds: " + contentIds);

		// Casts mContext to Activity, starts the task with the id string and blocks until notified
		// or timed out; the fixed reply says nothing about how the sync went.
		mBMPullTask = new BmPullTask((Activity) mContext);
		mBMPullTask.execute(contentIds);
		// サーバーへの処理が終わり、コールバック処理が行われるまで待機します。
		BMTaskWait();

		return "{\"result\":true}";
	}

	/** ブックマーク＆マーカーをサーバーに保存します. */
	@JavascriptInterface
	public String pushBookmarkMarker(String contentIds) {

		Logger.logDebug(TAG, "backupBookmarkMarker, contentIds: " + contentIds);

		mBMPushTask = new BmPushTask((Activity) mContext);
		mBMPushTask.execute(contentIds);
		// サーバーへの処理が終わり、コールバック処理が行われるまで待機します。
		BMTaskWait();

		return "{\"result\":true}";
	}

	/**
	 * スピナーダイアログの非表示.
	 */
	@JavascriptInterface
	public synchronized void removeSpinnerDialog() {
		// Spinner calls only log and return when the context is not a CloudShelfActivity.
		if (! (mContext instanceof CloudShelfActivity)) {
			Logger.logError(TAG, "showSpinnerDialog. context is not ShelfActivity");
			return;
		}

		((CloudShelfActivity)mContext).hideJsSpinnerDialog();
	}

	/**
	 * スピナーダイアログの表示.
	 * @param message 表示文字列
	 */
	@JavascriptInterface
	public synchronized void showSpinnerDialog(String message) {
		if (! (mContext instanceof CloudShelfActivity)) {
			Logger.logError(TAG, "showSpinnerDialog. context is not ShelfActivity");
			return;
		}

		((CloudShelfActivity)mContext).showJsSpinner(message);
	}

	/**
	 * Toast表示
	 * @param msg 表示文字列.
	 */
	@JavascriptInterface
	public void showToast(String msg) {
		DialogUtil.showToast(mContext, msg);
	}

}
