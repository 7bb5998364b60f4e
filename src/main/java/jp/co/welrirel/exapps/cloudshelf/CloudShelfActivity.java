/*
 * Hosts a bookshelf web app in a WebView whose pages come from a LocalHttpServer bound to the
 * loopback address, and wires that page to Android dialogs, intents and preferences. onCreate
 * starts the server on its own thread, configures the WebView, registers two JavaScript bridge
 * objects and loads a start URL built from the server port and the launching intent's data. Page
 * code drives spinner and progress dialogs through synchronized methods that post Runnables to a
 * Handler that exists from onCreate until onDestroy. Those posts are gated by shelfVisible and
 * progressActive, which onResume sets and onPause clears. Backup and pull states live in a named
 * SharedPreferences file reached through static helpers. A screen-dim wake lock is acquired when
 * spinner and progress dialogs are prepared and released when they dismiss or the activity pauses.
 */
package jp.co.welrirel.exapps.cloudshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

import config.ApiConfig;
import jp.co.welrirel.appparts.commonbutton.CommonButton;
import jp.co.welrirel.bsfw.utils.SchemeReceiverActivity;
import jp.co.welrirel.exapps.cloudshelf.httpserver.LocalHttpServer;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.util.SdCardStateMonitor;
import jp.co.welrirel.xmdf.xmdfng.util.DialogUtil;
import app.log.Logger;

/**
 * As an SdCardStateMonitor listener, it hides the shelf, drops the spinner and stops loading
 * whenever the monitor reports a card state change.
 */
public class CloudShelfActivity extends BaseActivity implements SdCardStateMonitor.SdCardStateListener {

	/**
	 * ダイアログIDの定義
	 */
	public static final int fatalErrorDialogId = 999;		// ダイアログID

	/**
	 * デバッグ用のフラグ
	 */
	private static final boolean debugFlag = false;

	/**
	 * CloudShelf:バックアップ・しおり同期状況のプリファレンス名.
	 */
	private static final String backupPrefsName = "chfBackupAndBookPullState";

	/**
	 * CloudShelf:バックアップ・しおり同期状況キー.
	 */
	private static final String backupKeyPrefName = "chfBackupAndBookPullKeyState";

	/**
	 *  CloudShelf:バックアップ・しおり同期値:開始待ち.
	 */
	public static final int BACKUP_STATE_IDLE = 0;
	/**
	 * These states are stored under backupKeyPrefName by saveBackupState. BACKUP_STATE_IDLE is the
	 * only one this class writes by name, through resetBackupState. The others are values that
	 * saveBackupState accepts from its callers.
	 */
	public static final int BACKUP_STATE_PUSH_RUNNING = 1;
	public static final int BACKUP_STATE_PULL_RUNNING = 2;
	public static final int BACKUP_STATE_PUSH_CANCELLED = 3;
	public static final int BACKUP_STATE_PULL_CANCELLED = 4;

	/**
	 * ログに出力するクラス/メソッド名
	 */
	private static final String logTag = CloudShelfActivity.class.getSimpleName();

	/**
	 * assets配下の本棚ページのパス
	 */
	private static final String shelfPagePath = "/assets/shelf.html";
    /**
     * ローカルホスト名を表すホスト名のパターン
     */
	private static final String localhostName = "localhost";
    /**
     * ループバックアドレスを表す文字列
     */
	private static final String localhostAddress = "127.0.0.1";
    /**
     * 画像が無い場合に代替する画像のローカルパス
     */
    private static final String noImagePath = "/android_asset/cloudshelf/icon/bookshelf_no_image.png";

//-----------------------------------------------
// 初回起動時に表示するお知らせ
//-----------------------------------------------
	/**
	 * 初回表示時に表示するお知らせのURL
	 */
	private static final String firstTimeNoticeUrl = "file:///android_asset/cloudshelf/app-internal/cloudshelf_firsttime_notice.html";

//-----------------------------------------------
// WebViewの設定のうちの変更可能なもの
//-----------------------------------------------
    /**
	 * JaveScriptを有効化・無効化するフラグ
	 */
	private static final boolean enableJsFlag = true;

	/**
	 * WebStorageを有効化・無効化するフラグ
	 */
	private static final boolean enableDomStorageFlag = true;

//-----------------------------------------------
// ダイアログID
//-----------------------------------------------
	public static final int firstTimeDialogId = 0;
	/**
	 * Each ID is a case in onCreateDialog. Dialogs closed with removeDialog are rebuilt on their
	 * next showDialog, so they read dialogTitle and dialogMessage again. Dialogs closed with
	 * dismissDialog keep the instance built the first time.
	 */
	public static final int alertDialogId = 1;				// WebView JaveScript用ダイアログID
	public static final int loginErrorDialogId = 2;
	public static final int storeJumpDialogId = 3;
	public static final int jsSpinnerDialogId = 4;
	public static final int progressDialogId = 5;			// プログレスダイアログ
	public static final int loadErrorDialogId = 10;
	public static final int noNetworkDialogId = 11;
	public static final int sslErrorDialogId = 12;

	// ProgressDialog : CloudShelf:バックアップ用.
	public static final int backupProgressDialogId = 100;
	// ProgressDialog : CloudShelf:しおり同期用.
	public static final int pullProgressDialogId = 101;

	/**
	 * These three read dialogTitle and dialogMessage when they are built and remove themselves on
	 * their buttons, so each showing picks up the values set just before it.
	 */
	public static final int backupErrorDialogId = 102;
	public static final int backupInfoDialogId = 103;
	public static final int storeLoginDialogId = 104;

	// WebView内で表示を許可するホストのパターン
	private static final String[] trustedHostPatterns = new String[] {
		"(.+\\.)?shelf-service\\.example",
		"192\\.168\\.12\\.200"
	};

	/**
	 * isOnLocalShelfPage compares the current URL's last path segment against these names by
	 * exact, case-sensitive equality. A query string is not part of that segment, so
	 * shelf.html?x=1 still matches shelf.html.
	 */
	private static final String[] localShelfPages = new String[] {
		"shelf.html",
		"folderList.html",
		"searchList.html",
		"bklist"
	};

	/**
	 * Set to this activity in onCreate. Dialog listeners and the static first-time helpers cast it
	 * back to Activity, so it must stay an Activity.
	 */
	private Context context;

    /**
     * Created from the layout in onCreate. onDestroy stops, destroys and nulls it inside a block
     * synchronized on this.
     */
    WebView webView;
    private ProgressBar progressBar;
    /**
     * Started on a new thread in onCreate. onResume rebinds it to serverPort if it has closed, and
     * onDestroy stops it.
     */
    private LocalHttpServer httpServer;

    /** javaScriptSpinnerの表示/非表示状態を保持するフラグ */
    private boolean jsSpinnerShowing = false;
    /** CloudShelfビューの表示状態を保持するフラグ */
    private boolean shelfVisible = false;
    /** {@link #showJsSpinner(String)} から呼び出される{@link #showJsSpinnerDialogImpl(String)}のためのRunnable */
    private Runnable showSpinnerTask = null;
    /** {@link #hideJsSpinnerDialog()} から呼び出される{@link #removeJsSpinnerDialogImpl()}のためのRunnable */
    private Runnable removeSpinnerTask = null;
    /** javaScriptSpinnerに表示するメッセージ文字列 */
    private String spinnerMessage;
    /** javaScriptProgressの表示/非表示状態を保持するフラグ */
    private boolean progressShowing = false;
    /** ProgressDialog操作の有効化フラグ */
    private boolean progressActive = false;
    /** {@link #showProgressDialog(String, int)} から呼び出される{@link #showProgressDialogImpl(String)}のためのRunnable */
    private Runnable showProgressTask = null;
    /**
     * Built lazily and reused. It reads progressValue when it runs, not when it is posted, so
     * several quick updates that queue up all show the latest value.
     */
    private Runnable updateProgressTask = null;
    /** {@link #hideProgressDialog()} から呼び出される{@link #removeProgressDialogImpl()}のためのRunnable */
    private Runnable removeProgressTask = null;

	/** progressDialogに表示するメッセージ文字列 */
	private String progressMessage;
	/** progressDialog */
	private ProgressDialog progressDialog;

	/**
	 * Created on the main thread in onCreate and set to null in onDestroy, both while holding
	 * this. The synchronized show and hide methods test it for null under the same lock, so
	 * nothing is posted after destruction.
	 */
	private Handler handler;

	/** onRestartが呼ばれた時true */
	private boolean restartedFlag = false;
	/** String形式で保持した最終画面URL */
	private String lastUrl;

	/** ローカルサーバのURL */
	String startUrl;

	/** サーバのポート番号 */
	int serverPort;

	/**
	 * A screen-dim lock with ON_AFTER_RELEASE, built in onCreate. It is only acquired in
	 * onPrepareDialog and is released by the dialogs' dismiss listeners and by onPause.
	 */
	PowerManager.WakeLock wakeLock = null;
	/**
	 * Registered in onResume only while the keyguard is up. onPause unregisters it and sets it to
	 * null, so a second resume registers a fresh one.
	 */
	private BroadcastReceiver keyguardReceiver = null;

	/** onStart()が呼び出されたらtrue */
	private boolean startedFlag = false;

	/** JsObjDbAccessのオブジェクト */
	private JsObjDbAccess dbWebAccessUtil;

	/** JsObjAppAccessUtilのオブジェクト */
	private JsObjAppAccessUtil jsObjAccessUtil;

	/** JavaScriptのアラートの結果を保持する */
	private JsResult pendingJsResult;

	/**
	 * The container from the layout that receives the inflated CommonButton.
	 */
	private LinearLayout contentLayout;
	private CommonButton commonButton;

	// val for AlertDialog
	String dialogTitle = null;
	/**
	 * Also used as the message of the spinner and progress dialogs. The *Impl show methods write
	 * it just before calling showDialog.
	 */
	String dialogMessage = null;

	/**
	 * Captured both in onCreateDialog and in onPrepareDialog. The notice WebView's onPageFinished
	 * uses it to re-enable the two buttons.
	 */
	private Dialog firstTimeDialog = null;
	private WebView firstTimeWebView = null;


    // ProgressDialog : CloudShelf:バックアップ用.
    ProgressDialog backupProgressDialog = null;
    /** ProgressDialogのキャンセル状態 */
	private boolean progressCancelled = false;
    // ProgressDialog : CloudShelf:バックアップ用.最大値.
    int backupMax = 1;
    // ProgressDialog : CloudShelf:しおり同期用.
    ProgressDialog pullProgressDialog = null;
    // ProgressDialog : CloudShelf:しおり同期用.最大値.
    int pullMax = 1;

    /**
     * Written by updateProgressDialog and showProgressDialog. progressMax is applied in
     * onPrepareDialog, and progressValue goes back to 0 whenever the progress dialog is built.
     */
    public int progressValue = 0;
    public int progressMax = 0;

	/**
	 * Returns true only when the WebView has a non-empty URL whose last path segment equals one of
	 * localShelfPages. For example, a URL ending in /bklist gives the segment "bklist" and returns
	 * true, while one ending in /detail.html returns false. A null view, URL, path or segment also
	 * returns false.
	 */
	private boolean isOnLocalShelfPage() {

		if (webView == null) {
			return false;
		}
		String url = webView.getUrl();
		if (url == null || url.equals("")) {
			return false;
		}
		Uri uri = Uri.parse(webView.getUrl());
		if (uri == null || uri.getPath() == "") {
			return false;
		}

		// getLastPathSegment drops the query and fragment, so only the file-like tail is compared.
		String lastPathSegment = uri.getLastPathSegment();
		if (lastPathSegment == null || lastPathSegment.equals("")) {
			return false;
		}

		if (localShelfPages.length == 0) {
			return false;
		}

		for (int i = 0; i < localShelfPages.length; i++) {
			if (lastPathSegment.equals(localShelfPages[i])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * javaScriptSpinnerを削除する
	 */
	private synchronized void removeJsSpinnerDialogImpl() {
		// Runs on the Handler's thread and shares the lock with showJsSpinnerDialogImpl.
		// jsSpinnerShowing is cleared only here, so a duplicate hide just logs. removeDialog
		// discards the cached dialog, and the next show therefore builds a new one with the
		// current message.
		if(jsSpinnerShowing) {
			Logger.logDebug(logTag, "removeJsSpinnerDialogImpl. remove dialog");
			removeDialog(CloudShelfActivity.jsSpinnerDialogId);
			jsSpinnerShowing = false;
		} else {
			Logger.logDebug(logTag, "removeJsSpinnerDialogImpl. dupplicate remove remove dialog");
		}
	}

	/**
     * {@link #showProgressDialog(String, int)}と{@link #hideProgressDialog()}の関数内部で同時に
     * {@link #progressDialog}にアクセスすべきでないので、アクセス部分をsynchronizedで囲む
     */
    private synchronized void removeProgressDialogImpl() {
        // Shares the lock with showProgressDialogImpl and updateProgressDialogImpl. progressDialog
        // is set to null even when nothing was showing, so later updates stop at their null check
        // until onPrepareDialog captures a new instance.
        if (progressShowing) {
            Logger.logDebug(logTag, "removeProgressDialogImpl. remove dialog");
        	removeDialog(CloudShelfActivity.progressDialogId);
			progressShowing = false;
        } else {
            Logger.logDebug(logTag, "removeProgressDialogImpl. dupplicate remove remove dialog");
        }
        progressDialog = null;
    }

    /**
     * Writes BACKUP_STATE_IDLE, which is also what getBackupState returns when nothing is stored.
     */
    public static void resetBackupState(Context context) {

    	saveBackupState(context, BACKUP_STATE_IDLE);

	}

	/**
	 * Stores the installed APK file's modification time in this activity's preferences under
	 * "lastModified". After that, shouldClearCache returns false until the APK file changes.
	 * onCreate ignores the commit result.
	 */
	private boolean saveApkLastModified() {

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		String sourceDir = getApplicationInfo().publicSourceDir;
		File file = new File(sourceDir);
		long lastModified = file.lastModified();

		Logger.logDebug(logTag, "saveApkLastModified, lastModified=" + lastModified);

		editor.putLong("lastModified", lastModified);
		return editor.commit();
	}

	/**
	 * A null context returns without writing. commit writes synchronously, so a getBackupState
	 * call that follows sees the new value.
	 */
	public static void saveBackupState(Context context, int state) {

		if (context == null) {
			return;
		}

    	SharedPreferences prefs = context.getSharedPreferences(backupPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(backupKeyPrefName, state);
        editor.commit();

	}

	/**
	 * The context must be an Activity, or the cast throws. getPreferences uses a file tied to that
	 * activity's class, so this flag and shouldShowFirstTimeDialog only agree when both are given
	 * the same activity class.
	 */
	public static void setFirstTimeDialogHidden(Context context, boolean hidden) {

		Activity activity = (Activity)context;

		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("hidefirsttimedialog", hidden);
		editor.commit();
	}

	/**
	 * Looks up OVER_SCROLL_NEVER and setOverScrollMode by reflection and invokes the setter on the
	 * given WebView. getInt ignores its argument for a static field. If the field or method is
	 * missing, or a call fails, the exception is printed and the view keeps its default
	 * over-scroll behaviour.
	 */
	private void disableOverScroll(WebView webView) {

		try {
			Class<? extends WebView> webViewClass = webView.getClass();

			Field field = webViewClass.getField("OVER_SCROLL_NEVER");
			int OVER_SCROLL_NEVER = field.getInt(webViewClass);

			Method m = webViewClass.getMethod("setOverScrollMode", new Class[] { int.class });
			m.invoke(webView, new Object[] { OVER_SCROLL_NEVER });

		} catch (SecurityException e) {

			e.printStackTrace();

		} catch (NoSuchMethodException e) {

			e.printStackTrace();

		} catch (IllegalArgumentException e) {

			e.printStackTrace();

		} catch (IllegalAccessException e) {

			e.printStackTrace();

		} catch (InvocationTargetException e) {

			e.printStackTrace();

		} catch (NoSuchFieldException e) {

			e.printStackTrace();

		}

	}

	/**
	 * Synchronized so that the posted show and hide tasks, which hold the same lock, see a
	 * consistent value.
	 */
	private synchronized void setShelfVisible(boolean visible) {
		shelfVisible = visible;
	}
	private synchronized void setProgressActive(boolean active) {
		progressActive = active;
	}

	/**
	 * Compares the stored APK modification time, which defaults to 0 when absent, with the current
	 * one. For example, on first launch the stored 0 differs from a real file time, so it returns
	 * true and onCreate clears the cache once before saving the new time.
	 */
	private boolean shouldClearCache() {

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		long savedLastModified = prefs.getLong("lastModified", 0);

		String sourceDir = getApplicationInfo().publicSourceDir;

		File file = new File(sourceDir);
		long lastModified = file.lastModified();

		Logger.logDebug(logTag, "shouldClearCache, lastModified=" + lastModified + ", savedLastModified=" + savedLastModified);

		return savedLastModified != lastModified;
	}

	/**
	 * javaScriptSpinnerを表示する
	 */
	private synchronized void showJsSpinnerDialogImpl(String message) {

		// This is checked again here, not only in showJsSpinner, because onPause or an SD card
		// change may clear shelfVisible between the post and the run.
		if (!shelfVisible) {
			Logger.logDebug(logTag, "showJsSpinnerDialogImpl. CloudShelf is Gone");
			return;
		}

		final boolean finishing = isFinishing();
        // While the activity is finishing, no dialog is shown. A spinner that is already up is not
        // shown twice.
        if(!jsSpinnerShowing && !finishing) {
            Logger.logDebug(logTag, "showJsSpinnerDialogImpl. show dialog");
            dialogMessage = message;
            showDialog(jsSpinnerDialogId);
            jsSpinnerShowing = true;
        } else {
            Logger.logDebug(logTag,"showJsSpinnerDialog. _showspiner:"+jsSpinnerShowing + " isFinishing:"  + finishing);
        }
	}

    /**
     * {@link #showProgressDialog(String, int)}と{@link #hideProgressDialog()}の関数内部で同時に
     * {@link #progressDialog}にアクセスすべきでないので、アクセス部分をsynchronizedで囲む
     * @param message 表示メッセージ
     */
    private synchronized void showProgressDialogImpl(String message) {

		// Checked again on the Handler thread for the same reason as the spinner: the flag may
		// change after the task is posted.
		if (!shelfVisible) {
			Logger.logDebug(logTag, "showProgressDialogImpl. CloudShelf is Gone");
			return;
		}

        final boolean finishing = isFinishing();
        if (!progressShowing && !finishing) {
            Logger.logDebug(logTag, "showProgressDialogImpl. show dialog");
            // onCreateDialog reads this message. removeProgressDialogImpl uses removeDialog, so
            // each new showing is built with it.
            dialogMessage = message;
            showDialog(progressDialogId);
            progressShowing = true;
        } else {
            Logger.logDebug(logTag, "showProgressDialogImpl. _showprogress:" + progressShowing + " isFinishing:"  + finishing);
        }

    }

	/**
	 * progressDialog is only set in onPrepareDialog. If an update runs after showDialog but before
	 * preparation, or after removal, the value is logged and dropped.
	 */
	private synchronized void updateProgressDialogImpl(int value) {

		if (progressShowing) {
			if (progressDialog == null) {
				Logger.logDebug(logTag, "updateProgressDialogImpl. mProgressDialog is null.");
				return;
			}
			progressDialog.setProgress(value);
		} else {
            Logger.logDebug(logTag, "updateProgressDialogImpl. _showprogress is false.");
        }

	}

	/**
	 * The inflater goes in a one-element array to match the varargs parameter of getCommonButton.
	 * The title comes from the cloudShelfTitle string resource.
	 */
	private void addUIComponents() {

		LayoutInflater[] inflater = {(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)};

		// create a common button for visibility within this class
		contentLayout = (LinearLayout)findViewById(ResourceIds.ViewIds.commonButtonContainer);
		contentLayout.addView(getCommonButton(inflater));

		setTitleBarText(getString(ResourceIds.StringIds.cloudShelfTitle));
	}

	/**
	 * Inflates the button only on the first call that finds commonButton null, hides its focus and
	 * hooks returnClickListener. If inflation fails, the error is logged and null is returned.
	 * Calls that pass no inflater, such as setTitleBarText, rely on a button already existing.
	 */
	private CommonButton getCommonButton(LayoutInflater... inflater) {
		if (null == commonButton) {
			try {
				CommonButton button = (CommonButton)inflater[0].inflate(ResourceIds.LayoutIds.commonButton, null);
				button.setFocusable(false);
				button.setOnReturnClickListener(returnClickListener);
				commonButton = button;
			} catch (InflateException e) {
				Logger.logErrorWithThrowable(logTag, e);
			}
		}

		return commonButton;
	}

	private void initUIComponents() {
		addUIComponents();
	}

	/**
	 * Starts the desk activity by class name in a new task with SetDefaultHome set to false. It
	 * then replaces this activity's exit transition with the exitToDesk animation and no enter
	 * animation.
	 */
	private void startToDeskAnimation() {

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClassName(getApplicationContext(), "jp.co.welrirel.exapps.deskapp.DeskApp");
		intent.putExtra("SetDefaultHome", false);
		getApplicationContext().startActivity(intent);
		overridePendingTransition(0, ResourceIds.AnimationIds.exitToDesk);
	}

	/**
	 * Reads the same per-activity preferences as setFirstTimeDialogHidden. The notice is shown
	 * until hidefirsttimedialog has been stored as true.
	 */
	public static boolean shouldShowFirstTimeDialog(Context context) {
		Activity activity = (Activity)context;
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		boolean hidefirsttimedialog = prefs.getBoolean("hidefirsttimedialog", false);
		return !hidefirsttimedialog;
	}

	/**
	 * SDカードマウント状態変化ダイアログの抑制を解除し、状態が変化していればダイアログを表示する.
	 * 
	 * @return false =SDカードの状態変化を検出。true=SDカードの状態変化無し。
	 */
	private boolean checkLockAndResume() {
		// SD カードマウント状態変化ダイアログの抑制状態解除
		SdCardStateMonitor.setSuppressDialog(false);
		// Suppression is lifted first, so the dialog shown here and any later state dialogs are
		// not swallowed.
		if(SdCardStateMonitor.isSdCardStateChanged()) {
			// SD カードマウント状態変化ダイアログを表示
			SdCardStateMonitor.showSdCardDialog(this);
			return false;
		}
		return true;
	}

	/**
	 * Returns BACKUP_STATE_IDLE both for a null context and for a key that was never written.
	 */
	public static int getBackupState(Context context) {

		if (context == null) {
			return BACKUP_STATE_IDLE;
		}

        SharedPreferences sp = context.getSharedPreferences(backupPrefsName, Context.MODE_PRIVATE);
        int ret = sp.getInt(backupKeyPrefName, BACKUP_STATE_IDLE);
        return ret;

	}

    /**
     * Accepts the intent data only if it is a path starting with a single slash and the joined URL
     * still parses as plain http to the loopback host on serverPort with no user info. For
     * example, "/shelf.html?uud=1" passes, while "//x" or a value without a leading slash returns
     * false, and onCreate falls back to shelfPagePath.
     */
    private boolean isLocalServerUrl(String pathPart, String url) {
		if (pathPart == null || !pathPart.startsWith("/") || pathPart.startsWith("//")) {
			return false;
		}
		Uri parsed = Uri.parse(url);
		return "http".equals(parsed.getScheme())
				&& parsed.getUserInfo() == null
				&& localhostAddress.equals(parsed.getHost())
				&& parsed.getPort() == serverPort;
    }

    /**
     * An absent active network counts as disconnected.
     */
    private boolean isNetworkConnected() {
		ConnectivityManager cmgr =
			(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cmgr.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnected());
    }

	/**
	 * javaScriptSpinnerをremoveする.
	 */
	synchronized void hideJsSpinnerDialog() {
		// Callers may be on JavaScript bridge threads. Posting to the Handler made on the main
		// thread moves the dialog work there. The Runnable is created once and reused, and extra
		// posts just reach the duplicate branch of removeJsSpinnerDialogImpl.
		if(!shelfVisible || handler == null) {
			Logger.logDebug(logTag, "removeJsSpinnerDialog. CloudShelf is Gone");
			return;
		}

		if(removeSpinnerTask == null) {
			removeSpinnerTask = new Runnable() {
    			@Override
    			public void run() {
    				removeJsSpinnerDialogImpl();
				}
			};
		}
		handler.post(removeSpinnerTask);
	}

	/**
	 * Gated by progressActive rather than shelfVisible. onPause clears it, so removal requests
	 * arriving after a pause are logged and dropped.
	 */
	synchronized void hideProgressDialog() {
		if(!progressActive || handler == null) {
			Logger.logDebug(logTag, "removeProgressDialog. CloudShelf is Gone");
			return;
		}

		if(removeProgressTask == null) {
			removeProgressTask = new Runnable() {
    			@Override
    			public void run() {
    				removeProgressDialogImpl();
				}
			};
		}
		handler.post(removeProgressTask);
	}

	/**
	 * The cancel button, the dismiss listener and onPause set this to true. Nothing in this class
	 * sets it back to false, so callers must reset it through setProgressCancelled before a new
	 * run.
	 */
	public synchronized boolean isProgressCancelled() {
		return progressCancelled;
	}

    public synchronized void setProgressCancelled(boolean val) {
    	progressCancelled = val;
    }

	/**
	 * javaScriptSpinnerを表示する.
	 * ハンドラ経由でdialogを出す
	 * @param message javaScriptSpinnerに表示する文字列
	 */
	synchronized void showJsSpinner(String message) {
		// The message is stored before the gate, and the shared Runnable reads spinnerMessage when
		// it runs. The dialog therefore shows the latest message even if several calls are queued.
		spinnerMessage = message;

		if (!shelfVisible || handler == null) {
			Logger.logDebug(logTag, "showJsSpinnerDialog. CloudShelf is Gone");
			return;
		}

		if(showSpinnerTask == null) {
			showSpinnerTask = new Runnable() {
    			@Override
    			public void run() {
    				showJsSpinnerDialogImpl(spinnerMessage);
				}
			};
		}
		handler.post(showSpinnerTask);
	}

	/**
     * ハンドラ経由で{@link #showProgressDialogImpl(String)}を呼びプログレスダイアログを表示する
     * @param message メッセージ文字列
     * @param max プログレスの最大値
     */
    synchronized void showProgressDialog(String message, int max) {

		// Message and max are stored even when the call is gated off. onPrepareDialog applies
		// progressMax to whichever progress dialog is shown next.
		progressMessage = message;
		progressMax = max;

        if (!progressActive || handler == null) {
            Logger.logDebug(logTag, "showProgressDialog. CloudShelf is Gone");
			return;
		}

        if(showProgressTask == null) {
			showProgressTask = new Runnable() {
    			@Override
    			public void run() {
    				showProgressDialogImpl(progressMessage);
				}
			};
		}
		handler.post(showProgressTask);
	}

	/**
	 * The value is stored only when the gate passes. Queued posts all apply the last stored value.
	 */
	synchronized void updateProgressDialog(int value) {

        if (!progressActive || handler == null) {
            Logger.logDebug(logTag, "updateProgressDialog. CloudShelf is Gone");
			return;
        }

		this.progressValue = value;

		if (updateProgressTask == null) {
			updateProgressTask = new Runnable() {
				@Override
				public void run() {
					updateProgressDialogImpl(progressValue);
				}
			};
		}
        handler.post(updateProgressTask);
	}

	/**
	 * With history available, loading and animation are stopped and a synthetic ACTION_CANCEL
	 * touch at 0,0 ends any gesture in progress before going back. Without history, the desk is
	 * launched and the activity finishes through the default back handling.
	 */
	@Override
    public void onBackPressed() {
		WebView webview = webView;
		if (webview.canGoBack()) {
			webview.stopLoading();
			webview.clearAnimation();
			webview.onTouchEvent(
				MotionEvent.obtain(
					0L, 0L, MotionEvent.ACTION_CANCEL, 0, 0, 0));
			webview.goBack();
		} else {
			startToDeskAnimation();
			super.onBackPressed();
		}
	}

	/**
	 * Order matters here: the server must start before serverPort is read for startUrl, and the
	 * Handler must exist before the page loads and the bridges can call back. A server IOException
	 * shows the fatal dialog, finishes the activity and returns before any WebView setup.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(ResourceIds.LayoutIds.cloudShelfActivity);

        initUIComponents();

        // プログレスバーの取得
        progressBar = (ProgressBar)this.findViewById(ResourceIds.ViewIds.progressBar);
        progressBar.setVisibility(View.GONE);
        progressBar.setMax(100);
        // ローカルサーバーの起動
        try {
            httpServer = new LocalHttpServer(this, 2);
            httpServer.setCacheEnabled(true);
            httpServer.setBasePath(noImagePath);
            (new Thread(httpServer)).start();
        } catch (IOException e) {
            e.printStackTrace();
            showDialog(fatalErrorDialogId);
            finish();
            return;
        }
        // The port chosen by the server is kept so that onResume can rebind to the same one and
        // startUrl stays valid.
        serverPort = httpServer.getPort();

    	webView = (WebView)findViewById(ResourceIds.ViewIds.webView);

    	// APKが更新されていれば WebView のキャッシュをクリアする
    	if (shouldClearCache()) {
    		Logger.logDebug(logTag, "APK got updated! Clearing WebView Cache...");
    		webView.clearCache(true);
    		saveApkLastModified();
    	}

    	webView.getSettings().setJavaScriptEnabled(enableJsFlag);
		webView.getSettings().setDomStorageEnabled(enableDomStorageFlag);

		// プレスホールド(長押)ではオプションメニューを表示しない
        webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Logger.logDebug(logTag, "WebView#onLongClick(): ignore.");
				return true;
			}
		});

		// The listener reports double taps as handled. The touch listener below returns the
		// detector's result, so the events it handles are not passed on to the WebView.
		GestureDetector.SimpleOnGestureListener onGestureListener =
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					Logger.logDebug(logTag, "onDoubleTap");
					return true;
				}

				@Override
				public boolean onDoubleTapEvent(MotionEvent e) {
					Logger.logDebug(logTag, "onDoubleTapEvent");
					return true;
				}
			};

		final GestureDetector detector = new GestureDetector(webView.getContext(), onGestureListener);
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});

		disableOverScroll(webView);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		webView.setWebViewClient(new CloudShelfWebViewClient());
		webView.setWebChromeClient(new CloudShelfChromeClient());

		// Set under the same lock that the show and hide methods use to test it for null.
		synchronized(this) {
			handler = new Handler();
		}

		// Both objects are exposed to page JavaScript under these global names. jsObjAccessUtil is
		// also called directly by onPause and by the backup dialogs.
		dbWebAccessUtil = new JsObjDbAccess(this);
		webView.addJavascriptInterface(dbWebAccessUtil, "DbWebAccessUtil");

		jsObjAccessUtil = new JsObjAppAccessUtil(this);
		webView.addJavascriptInterface(jsObjAccessUtil, "AppWebAccessUtil");

		// カスタムUser-Agentの設定
		webView.getSettings().setUserAgentString(UserAgentBuilder.buildUserAgent(this));
		Logger.logDebug(logTag, "CShelf User-Agent: " + UserAgentBuilder.buildUserAgent(this));

		// 端末解像度によってデフォルトのズームを切り替える
		final Display disp = ((Activity) context).getWindowManager().getDefaultDisplay();
		WebSettings settingsHtml = webView.getSettings();
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		Logger.logDebug(logTag, "densityDpi=" + metrics.densityDpi);

		// Screens below 240 dpi use MEDIUM and all others use FAR. For example, 160 dpi gives
		// MEDIUM, while 240 and 320 dpi give FAR.
		WebSettings.ZoomDensity defaultZoomDensity = WebSettings.ZoomDensity.FAR;
		if (metrics.densityDpi < 240) {
			defaultZoomDensity = WebSettings.ZoomDensity.MEDIUM;
		}
		settingsHtml.setDefaultZoom(defaultZoomDensity);

        // URIを取得
        final Intent intent = getIntent();
        final Uri uri = intent.getData();


    	// 紐づける先(本棚)のアドレスを生成	http://127.0.0.1:50919
        startUrl = "http://" + localhostAddress + ":" + serverPort;

    	// Intent data is appended as-is after the port and kept only when isLocalServerUrl
    	// confirms it still points at the local server.
    	if (uri != null) {
    		// URIのParamを含むアドレスを代入	本棚URL(Param付) http://127.0.0.1:50919/shelf.html?uud=1111-2222-3333
    		String uriString = uri.toString();
    		String candidateUrl = startUrl + uriString;
    		if (isLocalServerUrl(uriString, candidateUrl)) {
    			startUrl = candidateUrl;
    		} else {
    			startUrl = startUrl + shelfPagePath;
    		}
    	} else {
    		// パラメータなしの場合、直接展開するHTMLを指定する
    		startUrl = startUrl + shelfPagePath;
    	}

        // WakeLockの生成
        wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE))
		.newWakeLock(
		PowerManager.SCREEN_DIM_WAKE_LOCK |
		PowerManager.ON_AFTER_RELEASE,
		getClass().getName());

    	// At this point the WebView client, chrome client, bridges, user agent, zoom and Handler
    	// are all configured before the first load.
    	webView.loadUrl(startUrl);
    }

	/**
	 * Managed-dialog callback, run once per ID until removeDialog discards that dialog. Text
	 * dialogs fall through to return alertDialog. The progress-style ones return their own
	 * instance directly.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		AlertDialog alertDialog;
		CommonDialogs.CommonDialogBuilder builder = new CommonDialogs.CommonDialogBuilder(this);

		switch (id) {
		case firstTimeDialogId:
			// The notice is shown in its own WebView inside a FrameLayout. Its onPageFinished
			// re-enables both buttons, which onPrepareDialog disables while the page loads.
			firstTimeWebView = new WebView(context);
			firstTimeWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			firstTimeWebView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					Logger.logDebug(logTag, "onPageFinished");

					// HTMLのロードが完了したらボタンを有効にする
					((AlertDialog)firstTimeDialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					((AlertDialog)firstTimeDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
				}

			});

			FrameLayout frameLayout = new FrameLayout(context);
			frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			frameLayout.addView(firstTimeWebView);

			builder.setTitle(ResourceIds.StringIds.firstTimeNoticeTitle)
			.setPositiveButton(getString(ResourceIds.StringIds.firstTimeNoticePositive), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							//次回以降表示しない
							setFirstTimeDialogHidden(context, true);

							//ダイアログを閉じる
							dismissDialog(firstTimeDialogId);

							// lastUrl is the link that shouldOverrideUrlLoading intercepted to
							// show this notice. Now that the flag is stored, reloading it passes
							// the first-time check.
							webView.loadUrl(lastUrl);
						}
					})
			.setNegativeButton(getString(ResourceIds.StringIds.firstTimeNoticeNegative), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							//ダイアログを閉じる
							dismissDialog(firstTimeDialogId);
						}
					})
					.setCancelable(true);

			alertDialog = builder.create();
			this.firstTimeDialog = alertDialog;

			alertDialog.setView(frameLayout, 0, 0, 0, 0);
			break;
		// Confirming the pending JsResult lets the page's alert call return. removeDialog makes
		// the next alert build fresh with new text.
		case alertDialogId:	// javaScriptダイアログ
			builder.setTitle(dialogTitle)
			.setMessage(dialogMessage)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(ResourceIds.StringIds.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							removeDialog(alertDialogId);
							if (pendingJsResult != null) pendingJsResult.confirm();
						}
					})
					.setCancelable(false);
			alertDialog = builder.create();
			break;
		// OK confirms the alert, then opens the login activation URI. That URI uses the scheme
		// from SchemeReceiverActivity and the host from ApiConfig, in a new task. The negative
		// button only confirms.
		case loginErrorDialogId:
			builder.setTitle(dialogTitle)
			.setMessage(dialogMessage)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(ResourceIds.StringIds.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							removeDialog(loginErrorDialogId);
							if (pendingJsResult != null) pendingJsResult.confirm();
							String proto = SchemeReceiverActivity.getGalapagosScheme();
							// 再認証ページへ誘導
							String auhtUrl = proto + "://login/activate?url=https://"+ApiConfig.getServerHost(context)+"/device/error?id=40301";
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse(auhtUrl));
							startActivity(intent);
						}
					})
					.setNegativeButton(ResourceIds.StringIds.loginNegative,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									removeDialog(loginErrorDialogId);
									if (pendingJsResult != null) pendingJsResult.confirm();
								}
							})
							.setCancelable(false);
			alertDialog = builder.create();
			break;
		// When offline, OK confirms the alert and shows the no-network dialog instead of leaving
		// the app. When online, it confirms and launches a jump-scheme intent. The negative button
		// cancels the JsResult rather than confirming it, so the page's JavaScript sees the two
		// buttons differently.
		case storeJumpDialogId:
			builder.setTitle(dialogTitle)
			.setMessage(dialogMessage)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton(ResourceIds.StringIds.storeJumpPositive,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							removeDialog(storeJumpDialogId);
							if (!isNetworkConnected()) {
								if (pendingJsResult != null) pendingJsResult.confirm();
								showDialog(noNetworkDialogId);
								return;
							}
							if (pendingJsResult != null) pendingJsResult.confirm();

							// ストアアプリ起動実装
							String proto = "jump:";
							String authUrl = proto + "//storeapp?url=http://"+ApiConfig.getServerHost(context)+"/common/web/static/activate.html";
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse(authUrl));
							startActivity(intent);
						}
					})
					.setNegativeButton(ResourceIds.StringIds.storeJumpNegative,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									removeDialog(storeJumpDialogId);
									if (pendingJsResult != null) pendingJsResult.cancel();
								}
							})
							.setCancelable(false);
			alertDialog = builder.create();
			break;
		// Not cancelable by back. Its dismiss listener removes it and releases the wake lock that
		// onPrepareDialog acquired for it.
		case jsSpinnerDialogId:	// スピナー
			ProgressDialog progress = new ProgressDialog(this);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setMessage(dialogMessage);
			progress.setCancelable(false);
			progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					removeDialog(CloudShelfActivity.jsSpinnerDialogId);
					if (wakeLock != null && wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
			});
			return progress;
		// Both the cancel button and any dismissal set progressCancelled, so a caller polling
		// isProgressCancelled stops after the dialog goes away for any reason. progressValue is
		// reset to 0 each time the dialog is rebuilt.
		case progressDialogId: // マーカー同期実行中のダイアログ
			ProgressDialog markerProgress = new ProgressDialog(this);
			markerProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			markerProgress.setMessage(dialogMessage);
			markerProgress.setCancelable(true);
            markerProgress.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(ResourceIds.StringIds.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Logger.logDebug(logTag, "progress dialog onClick: cancel");
                    removeDialog(progressDialogId);
					setProgressCancelled(true);
                }
            });
			markerProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
                    Logger.logDebug(logTag, "progress dialog: onDismiss");
					removeDialog(progressDialogId);
					if (wakeLock != null && wakeLock.isHeld()) {
						wakeLock.release();
					}
					setProgressCancelled(true);
				}
			});
			progressValue = 0;
			return markerProgress;
		// Closed with dismissDialog, so the instance is reused. OK reloads startUrl after
		// onReceivedError has replaced the page with about:blank.
		case loadErrorDialogId:
			builder.setTitle(ResourceIds.StringIds.errorTitle)
			.setMessage(ResourceIds.StringIds.loadErrorMessage)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(ResourceIds.StringIds.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dismissDialog(loadErrorDialogId);
							webView.loadUrl(startUrl);
						}
					})
					.setCancelable(false);
			alertDialog = builder.create();
			break;
		case noNetworkDialogId:
			builder.setTitle(ResourceIds.StringIds.errorTitle)
			.setMessage(ResourceIds.StringIds.noNetworkMessage)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(ResourceIds.StringIds.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//ダイアログを閉じる
							dismissDialog(noNetworkDialogId);
						}
					})
					.setCancelable(false);
			alertDialog = builder.create();
			break;
		// OK goes back because onReceivedSslError already cancelled the failed load.
		case sslErrorDialogId:
			builder.setTitle(ResourceIds.StringIds.errorTitle)
			.setMessage(ResourceIds.StringIds.sslErrorMessage)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(ResourceIds.StringIds.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dismissDialog(sslErrorDialogId);
							webView.goBack();
						}
					})
					.setCancelable(false);
			alertDialog = builder.create();
			break;
	    // Back-key cancel resets the stored state to idle and cancels the push through
	    // jsObjAccessUtil. Dismissal only releases the wake lock. The max is read from backupMax
	    // when the dialog is built, so a new value only applies if this ID is built again.
	    case backupProgressDialogId:
	    	backupProgressDialog = new ProgressDialog(this);
	    	backupProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	//マーカー同期実行中のダイアログを制御
	    	backupProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Logger.logDebug(logTag, "#onCancel()");
					CloudShelfActivity.resetBackupState(context);
		    		jsObjAccessUtil.cancelPushBookmarkMarker();
				}
			});
	    	backupProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (wakeLock != null && wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
			});
	    	backupProgressDialog.setTitle(getString(ResourceIds.StringIds.backupProgressTitle));
	    	backupProgressDialog.setMessage(getString(ResourceIds.StringIds.backupProgressMessage));
	    	backupProgressDialog.setCanceledOnTouchOutside(false); // 余白をタッチしてもダイアログが消えないようにする
	    	backupProgressDialog.setCancelable(true);
	    	backupProgressDialog.setMax(backupMax);
	    	backupProgressDialog.setProgress(0);
	    	return backupProgressDialog;
		// Same structure as the backup dialog, but cancel stops the pull and the max comes from
		// pullMax.
		case pullProgressDialogId:
			pullProgressDialog = new ProgressDialog(this);
			pullProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			//マーカー同期実行中のダイアログを制御
			pullProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Logger.logDebug(logTag, "#onCancel()");
					CloudShelfActivity.resetBackupState(context);
					jsObjAccessUtil.cancelPullBookmarkMarker();
				}
			});
			pullProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (wakeLock != null && wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
			});
			pullProgressDialog.setTitle(getString(ResourceIds.StringIds.pullProgressTitle));
			pullProgressDialog.setMessage(getString(ResourceIds.StringIds.pullProgressMessage));
			pullProgressDialog.setCanceledOnTouchOutside(false); // 余白をタッチしてもダイアログが消えないようにする
			pullProgressDialog.setCancelable(true);
			pullProgressDialog.setMax(pullMax);
			pullProgressDialog.setProgress(0);
			return pullProgressDialog;
		// OK calls BMTaskNotify on the bridge object after removing the dialog.
		case backupErrorDialogId:	// Backupエラーダイアログ
			builder.setTitle(dialogTitle)
			.setMessage(dialogMessage)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(ResourceIds.StringIds.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(backupErrorDialogId);
					jsObjAccessUtil.BMTaskNotify();
				}
			})
			.setCancelable(false);
			alertDialog = builder.create();
			break;
		// Besides notifying, OK destroys the backup task and resets the stored state to idle.
		case backupInfoDialogId:	// Back情報ダイアログ
				builder.setTitle(dialogTitle)
				.setMessage(dialogMessage)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(ResourceIds.StringIds.ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						removeDialog(backupInfoDialogId);
						jsObjAccessUtil.BMTaskNotify();
						jsObjAccessUtil.destroyBackupTask();
    			    	CloudShelfActivity.resetBackupState(context);
					}
				})
				.setCancelable(false);
				alertDialog = builder.create();
				break;
		// The later setTitle with the resource replaces dialogTitle. With a null listener, OK only
		// dismisses. Callers call finish right after showing it.
		case fatalErrorDialogId:	// fatal error
			builder.setTitle(dialogTitle)
			.setMessage(ResourceIds.StringIds.fatalErrorMessage)
			.setTitle(ResourceIds.StringIds.fatalErrorTitle)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(ResourceIds.StringIds.ok, null)
			.setCancelable(false);
			alertDialog = builder.create();
			break;
		// OK opens the same login activation URI as loginErrorDialogId, but no JsResult is
		// involved.
		case storeLoginDialogId:	// Login情報ダイアログ
			builder.setTitle(dialogTitle)
			.setMessage(dialogMessage)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(ResourceIds.StringIds.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(storeLoginDialogId);
					// 再認証ページへ誘導
					String proto = SchemeReceiverActivity.getGalapagosScheme();
					String authUrl = proto + "://login/activate?url=https://"+ApiConfig.getServerHost(context)+"/device/error?id=40301";
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(authUrl));
					startActivity(intent);
				}
			})
			.setNegativeButton(ResourceIds.StringIds.loginNegative,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(storeLoginDialogId);
				}
			})
			.setCancelable(false);
			alertDialog = builder.create();
			break;
		// For an unknown ID this returns null, and showDialog then shows nothing.
		default:
			alertDialog = null;
			break;
		}

		return alertDialog;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The WebView is detached and destroyed, and the Handler is cleared under the lock. Bridge
     * calls arriving afterwards find handler null and return without posting.
     */
    @Override
    protected void onDestroy() {
        Logger.logDebug(logTag, "CloudShelfActivity#onDestroy()");

        synchronized (this) {

	    if (webView != null) {
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);

		// WebViewを破棄する
		webView.destroy();
		webView = null;
	    }

        }

        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
        }

        synchronized(this) {
        	handler = null;
        }

        super.onDestroy();
    }

    /**
     * On the first, non-cancelled release of the menu key while a local shelf page is shown, a
     * toast is displayed. The event still reaches the superclass.
     */
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_MENU) {
	        if (!event.isCanceled()) {
	            if (event.getRepeatCount() == 0) {
	            	if (isOnLocalShelfPage()) {
	            		DialogUtil.showToast(this, ResourceIds.StringIds.menuKeyMessage);
	            	}
	            }
	        }
		}

        return super.onKeyUp(keyCode, event);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sync is cancelled and both gating flags are cleared before the dialogs are removed. Tasks
     * that were already posted then find the flags off and do nothing. pauseTimers affects all
     * WebViews in the process, which is why onResume resumes them.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.logDebug(logTag, "CloudShelfActivity#onPause()");
        if (keyguardReceiver != null) {
            unregisterReceiver(keyguardReceiver);
            keyguardReceiver = null;
        }
        // SD カードマウント状態変化ダイアログを抑制する
        SdCardStateMonitor.setSuppressDialog(true);

    	// マーカー同期処理をキャンセルする
    	jsObjAccessUtil.cancelPushBookmarkMarker();
    	jsObjAccessUtil.cancelPullBookmarkMarker();
    	// JsBMTaskへ通知する
    	jsObjAccessUtil.BMTaskNotify();
    	// CloudShelf非表示にする
    	setShelfVisible(false);
		// javaScriptSpinnerを非表示にする
		removeJsSpinnerDialogImpl();
		// ProgressDialogを非表示にする
		setProgressCancelled(true);
		setProgressActive(false);
		removeProgressDialogImpl();
	    // wakeLockを解除する
	    if (wakeLock != null && wakeLock.isHeld()) {
	        wakeLock.release();
	    }

    	if(enableJsFlag) {	// WebViewのタイマーを停止する
    		webView.pauseTimers();
    	}
    }

	/**
	 * Runs before every showing, including for cached dialogs. This is where per-show values are
	 * applied and where the wake lock is taken for the long-running dialogs.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		Logger.logDebug(logTag, "onPrepareDialog, id= " + id);

		switch (id) {
		case firstTimeDialogId:
			firstTimeDialog = dialog;
			if (firstTimeWebView.getUrl() == null) {
				AlertDialog alertDialog = (AlertDialog)dialog;
				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
				firstTimeWebView.loadUrl(firstTimeNoticeUrl);
			}
			break;

		// The instance is captured under the lock for updateProgressDialogImpl, and progressMax is
		// applied on every show.
		case progressDialogId:
			synchronized (this) {
				progressDialog = (ProgressDialog)dialog;
				progressDialog.setMax(progressMax);
			}
			if (wakeLock != null && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}
			break;
		case pullProgressDialogId:
			if (wakeLock != null && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}
			break;
		case jsSpinnerDialogId:
			if (wakeLock != null && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}
			break;
		case backupProgressDialogId:
			if (wakeLock != null && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}
			break;
		case alertDialogId:
			break;
		case loginErrorDialogId:
			break;
		default:
			break;
		}
	}

	// onStop() → onRestart() → onStart()
	// という順に呼ばれる
	@Override
	protected void onRestart() {
		super.onRestart();
		restartedFlag = true;
	}

	// onStart() → onResume() → (UserInteraction)
	// という順に呼ばれる
    @Override
    protected void onResume()
	{
        // Timers resume before anything else, undoing onPause's pauseTimers. If the keyguard is
        // up, the SD card check waits for ACTION_USER_PRESENT. Otherwise it runs now, and a
        // detected change returns early, skipping the server restart and the flags below.
        Logger.logDebug(logTag, String.format("onResume(): keyguard=%b\n", ((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()));
        setVisible(true);

    	if(enableJsFlag) {
    		webView.resumeTimers();
    	}

        super.onResume();

        boolean keyguarded = ((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
        if (keyguarded) {
            keyguardReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.logDebug(logTag, "onReceive(Intent.ACTION_USER_PRESENT): ");
                    checkLockAndResume();
                }
            };

            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            registerReceiver(keyguardReceiver, filter);
        } else if (!checkLockAndResume()) {
            return;
        }


        // サーバが終了している場合には再起動をする。
        if (httpServer.isClosed()) {
            // 必ずもとのポート番号で
            boolean bound = httpServer.bind(serverPort);
            boolean ready = !bound ? httpServer.bind(serverPort) : bound;
            if (ready) {
                new Thread(httpServer).start();
            } else {
                showDialog(fatalErrorDialogId);
                finish();
            }
        }

        // CloudShelf表示にする
        setShelfVisible(true);
        setProgressActive(true);

    	// 再開状態からの再起動時にReloadする
        if (restartedFlag) {
            Logger.logDebug(logTag, "calling javascript reload()");
            webView.loadUrl("javascript:reload();");
        }
        restartedFlag = false;

    }

    /**
     * progressActive is left set, so progress dialogs are still accepted after an SD card change.
     */
    @Override
	public void onSdCardStateChanged() {
    	Logger.logDebug(logTag, "onSdcardStateChanged: stopLoading!");
		// CloudShelfを非表示にする
		setShelfVisible(false);
		// Spinnerを消す
		removeJsSpinnerDialogImpl();
		webView.stopLoading();

        }

	/**
	 * Suppression stays on until onResume's checkLockAndResume lifts it and shows any pending
	 * state change.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		//SD カードマウント状態の変化を検知する
		SdCardStateMonitor.registerSdCardReceiver(this);
		startedFlag = true;
		// SD カードマウント状態変化ダイアログの抑制
		SdCardStateMonitor.setSuppressDialog(true);
	}

	/**
	 * The SD card receiver is unregistered only if onStart registered it. A JsResult still waiting
	 * is confirmed so the page's JavaScript does not stay blocked.
	 */
	@Override
	protected void onStop() {
		super.onStop();
        Logger.logDebug(logTag, "CloudShelfActivity#onStop()");

        //もし表示されていたらメッセージを削除する
        SdCardStateMonitor.dismissDialog();

        if (startedFlag) {
			startedFlag = false;
			SdCardStateMonitor.unregisterSdCardReceiver(this);
        }

		if (pendingJsResult != null) {
			pendingJsResult.confirm();
			pendingJsResult = null;
		}
		setVisible(false);
	}


	/**
	 * Uses the no-argument getCommonButton, which relies on addUIComponents having inflated the
	 * button.
	 */
	public void setTitleBarText (String str) {
    	getCommonButton().setTextIndicator(str);
	}

	/**
	 * Clears the pressed look, then leaves for the desk and finishes.
	 */
	private CommonButton.ReturnClickListener returnClickListener = new CommonButton.ReturnClickListener() {
		@Override
		public void onReturnClick(Bundle stateInfo) {
			CloudShelfActivity.this.commonButton.returnButton.setPressed(false);
			startToDeskAnimation();
    		finish();
		}
	};

	/**
	 * Shows and hides the progress bar around page loads. It also turns load and SSL failures into
	 * dialogs and decides which links stay in the WebView.
	 */
	private final class CloudShelfWebViewClient extends WebViewClient {

        private long lastLoadTime;

        /**
         * When the loaded URL equals startUrl, ignoring case, history is cleared. Back from the
         * start page then leads to the desk instead of earlier pages.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
        	Logger.logDebug(logTag, "onPageFinished()");
        	progressBar.setVisibility(View.GONE);
			if (webView.getUrl().equalsIgnoreCase(startUrl)) {
				webView.clearHistory();
			}
        	super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	Logger.logDebug(logTag, "onPageStarted()");
        	progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * The failing page is replaced with about:blank and the title is reset. The error dialog's
         * OK reloads startUrl.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	Logger.logDebug(logTag, String.format("onReceivedError: %d: %s: %s", errorCode, description, failingUrl));
            webView.loadUrl("about:blank");

            setTitleBarText(getString(ResourceIds.StringIds.cloudShelfTitle));
            // エラーダイアログを表示
            showDialog(loadErrorDialogId);
		}

    	/**
    	 * Each pattern must match the whole host. The optional "(.+\.)?" prefix admits the bare
    	 * domain and any subdomain. For example, "a.shelf-service.example" matches, but
    	 * "shelf-service.example.net" does not.
    	 */
    	private boolean matchesTrustedHost(String host)
    	{
    		for (String hostPattern : trustedHostPatterns) {
    			Pattern pattern = Pattern.compile(hostPattern);
    			if (pattern.matcher(host).matches()) {
    				return true;
    			}
    		}
    		return false;
    	}

    	/**
    	 * Every SSL error cancels the load, whatever the error, and the dialog's OK then goes
    	 * back.
    	 */
    	@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        	Logger.logDebug(logTag, "onReceivedSslError: " + error.toString());
        	handler.cancel();
            showDialog(sslErrorDialogId);
		}

		/**
		 * lastUrl is saved first so the first-time notice can resume the link. Links with a host
		 * that is neither localhost nor the loopback address are sent to another app when they use
		 * the app scheme or an untrusted host. They are blocked by dialogs when offline or before
		 * the notice has been accepted. Otherwise they load here.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        lastUrl = url;
		        Uri uri = Uri.parse(url);

		       String host = uri.getHost();
		        if (uri.getScheme() != null && uri.getScheme().equals("browser")) {
		        	String repUrl = uri.toString().replaceFirst("^browser://", "http://");
		    		Intent intent = new Intent(Intent.ACTION_VIEW);
		        	intent.setData(Uri.parse(repUrl));
		        	try {
		        		startActivity(intent);
		        	}catch (ActivityNotFoundException e) {
		        		Logger.logError(logTag, "ActivityNotFoundException");
		        	}
		        	return true;
		        }
		       	if(host != null
		       			&& !host.equals(CloudShelfActivity.localhostName)
		       			&& !host.equals(CloudShelfActivity.localhostAddress)) {
		        	String scheme = uri.getScheme();
		        	if (SchemeReceiverActivity.getGalapagosScheme().equals(scheme)) {
		    			Intent intent = new Intent(Intent.ACTION_VIEW);
		    			intent.setData(uri);
		    			try {
		    				startActivity(intent);
		    			}catch (ActivityNotFoundException e) {
		    				Logger.logError(logTag, "ActivityNotFoundException");
		    			}
	    				return true;
		        	} else if (!matchesTrustedHost(host)) {
			        	// 許可されていないホストは外部アプリで表示
			    		Intent intent = new Intent(Intent.ACTION_VIEW);
			        	intent.setData(uri);
			        	try {
			        		startActivity(intent);
			        	}catch (ActivityNotFoundException e) {
			        		Logger.logError(logTag, "ActivityNotFoundException");
			        	}
			        	return true;
		        	}
		        	// インターネ接続可能かチェックをする
		        	if(!isNetworkConnected()) {
		        		showDialog(noNetworkDialogId);
		        		return true;
		        	}
		        	// 初回のみお知らせを表示
		        	if(shouldShowFirstTimeDialog(context)) {
		        		showDialog(firstTimeDialogId);
		        		return true;
		        	}
		        }
		        return false;

		}
    }

    /**
     * Maps JavaScript alerts onto native dialogs and feeds load progress and page titles to the
     * progress bar and title bar.
     */
    private final class CloudShelfChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            String code;
            // Returning true after confirm releases the page without showing anything while the
            // activity is finishing.
            if (isFinishing()) {
                result.confirm();
                return true;
            }

            // The first five characters are taken as the code only when an underscore follows
            // them. For example, "B0011_x" gives "B0011", "B2499" is its own code, and "Hello"
            // stays "Hello".
            if (message.indexOf('_') == 5) {
                code = message.substring(0, 5);
            } else {
                code = message;
            }

            // Five-character codes beginning with B take their title and text from
            // CloudShelfErrorCodes, which is passed the full message. Any other alert uses the
            // title "Alert" and the raw message.
            if(code.length() == 5 && code.indexOf("B") == 0) {
                String[] messages = null;
                messages = CloudShelfErrorCodes.getErrorMessages(context, message);
                // Backupエラーダイアログ
                dialogTitle = messages[0];
                dialogMessage = messages[1];
            } else {
                dialogTitle = "Alert";
	            dialogMessage = message;
            }

			pendingJsResult = result;

			// This routing compares the full message, not the code. For example, "B2499_x" shows
			// the plain alert dialog with the error-code text.
			if(message.equals("B2499")) {
                showDialog(loginErrorDialogId);
            } else if(message.equals("B0011")) {
                showDialog(storeJumpDialogId);
            } else {
                showDialog(alertDialogId);
            }

			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar is hidden at 0 and 100. onPageStarted makes it visible again for the next
			// load.
			if (newProgress == 0 || newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			}

			progressBar.setProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			Logger.logDebug(logTag, "onReceivedTitle: " + title);
			// The page's title becomes the title bar text. onReceivedError later restores the
			// default title.
			setTitleBarText(title);
			super.onReceivedTitle(view, title);
		}

    }

    // The desk reads and clears the backup state under these names.
    public static int getBackupNgState(Context context) { return getBackupState(context); }
    /**
     * Resetting writes BACKUP_STATE_IDLE through resetBackupState. getBackupNgState returns
     * getBackupState unchanged, so both names share one preference key.
     */
    public static void clearBackupNgState(Context context) { resetBackupState(context); }
}
