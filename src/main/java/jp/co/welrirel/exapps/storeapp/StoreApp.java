/*
 * Runs the store screen, which is a main WebView with an optional footer WebView below it, a
 * custom option menu, bindings to a login service and a sample-download service, and ways out to
 * the desk, the viewer or the browser. getParamTarget reads the intent extras, and they decide
 * which URL onResume loads and whether the WebView history is cleared, kept or restored.
 * LoginCallback and DownloadCallback only store values in fields and post message codes to
 * mHandler, and the handler builds the dialogs and changes screens. A dialog raised between onStop
 * and onStart is parked in mHasDialogToShow and mDialogType and shown by onStart. The shared
 * dialogOpened flag lets only one of a dialog's button and dismiss listeners act.
 */
package jp.co.welrirel.exapps.storeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;

import config.ApiConfig;
import jp.co.welrirel.bsfw.serversync.apis.FilterHolder;
import jp.co.welrirel.bsfw.serversync.apis.LoginApi;
import jp.co.welrirel.bsfw.serversync.apis.LoginListener;
import jp.co.welrirel.bsfw.serversync.apis.SCDownloadApi;
import jp.co.welrirel.bsfw.serversync.apis.SCJsApi;
import jp.co.welrirel.bsfw.serversync.apis.ServerSyncListener;
import jp.co.welrirel.bsfw.serversync.apis.ServiceTimerLauncher;
import jp.co.welrirel.bsfw.utils.UrlChecker;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs.CommonDialogBuilder;
import jp.co.welrirel.uiparts.optionmenu.OptionMenu;
import jp.co.welrirel.uiparts.optionmenu.OptionMenuItem;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.AppConstants;
import jp.co.welrirel.util.R;
import jp.co.welrirel.util.SdCardStateMonitor;
import app.log.Logger;

/**
 * App Store アプリ
 */
public class StoreApp extends BaseActivity {
    // タグ
    private static final String TAG = "StoreApp";
    // Honeycomb の API レベル
    private static final int VERSION_HONEYCOMB = 11;

    // 定数群
    private static final String STORE_PICTURE_NAME = "storeapp_pic.save";
    /**
     * Name of the private app directory that onSaveInstanceState resolves with getDir.
     */
    private static final String THUMBNAILS = "thumbnails";

    // エラーメッセージ取得先
    private static final String CONTENT_AUTHORITY = "jp.co.welrirel.messagemanager.MessageManager";

    // キー群
    private static final String URL_KEY = "url=";
    /**
     * shouldOverrideUrlLoading needs a URL that starts with this prefix and has BROWSER_KEY right
     * after it, at index 7, which is the length of this prefix.
     */
    private static final String JUMP_KEY = "jump://";
    private static final String BROWSER_KEY = "browser";
    /**
     * Departure keys for effectDepartureActivity: DESK starts DeskApp, BACK finishes this activity
     * (after starting DeskApp when mFromBrowser is set), and VIEWER starts ViewWrapperActivity.
     */
    private static final String DESK = "desk";
    private static final String BACK = "back";
    private static final String VIEWER = "viewer";
    private static final String KEY_ERROR = "KEY_ERROR";
    // メニュー設定のプリファレンスファイル名
    private static final String STR_MENU_PREF_FILE_NAME = "menuPreFile";
    // 次回メニュー通知ダイアログ非表示フラグ
    private static final String NEXT_HIDE_MENU_NOTE_FLAG = "nextHideMenuNoteFlag";

    // MTD遷移先パラメータ指定ダイアログ
    private static final String MTD_PARAM_REGIST_DIALOG = "RegistDialog";
    // REGIST_DIALOG値
    private static final String REGIST_DIALOG_DESK = "desk";

    // OPTION_MENUボタンID
    private static final int OPTION_MENU_DESK_BUTTON_ID = 0;
    /**
     * Each ID is also the order value given to OptionMenu.addItem. The stop/reload item keeps one
     * ID, and showReloadOrStopButton swaps its icon, title and action in place.
     */
    private static final int OPTION_MENU_BACK_BUTTON_ID = 1;
    private static final int OPTION_MENU_STOP_RELOAD_BUTTON_ID = 2;
    private static final int OPTION_MENU_HOME_BUTTON_ID = 3;

    // API通信エラー
    private static final int BIND_UNBIND_TIMEOUT_ERRORCODE = 70001;

    // カレントページ
    private static final String CURRPICTURE = "currentPicture";

    // 各種状態
    private static final int SAMPLE_DOWNLOAD_STARTED = -999;
    /**
     * Message codes for the switch in mHandler. They are distinct negative values, so a new code
     * must not reuse any of them.
     */
    private static final int SAMPLE_DOWNLOAD_FINISHED = -996;
    private static final int SAMPLE_DOWNLOAD_ERROR = -998;
    private static final int SAMPLE_DOWNLOAD_CANCELED = -997;
    private static final int LAUNCH_LOGIN_URL = -994;
    private static final int LOGIN_FINISHED = -993;
    private static final int DOWNLOAD_UNBIND_TIMEOUT_MSG = -987;
    private static final int DOWNLOAD_BIND_TIMEOUT_MSG = -990;
    private static final int LOGIN_BIND_TIMEOUT_MSG = -991;
    private static final int LOGIN_UNBIND_TIMEOUT_MSG = -988;
    private static final int DOWNLOAD_ERROR = -992;
    private static final int CLOSE_APP = -995;
    private static final int ACTIVATE_FINISHED = -986;
    private static final int LOAD_URL = -985;
    private static final int LOAD_LOGIN_URL = -989;

    // ダイアログのタイプ
    private static final String DIALOG_TYPE_DL_ST = "SAMPLE_DOWNLOAD_STARTED_DIALOG";
    /**
     * Values stored in mDialogType when a dialog is raised while stopped. onStart compares them to
     * pick the saved dialog to show.
     */
    private static final String DIALOG_TYPE_DL_ERR = "SAMPLE_DOWNLOAD_ERROR_DIALOG";
    private static final String DIALOG_TYPE_LOGIN = "LOGIN_ERROR_DIALOG";
    private static final String DIALOG_TYPE_SSL = "SSL_ERROR_DIALOG";
    private static final String DIALOG_TYPE_BIND = "BIND_UNBIND_TIMEOUT_DIALOG";
    private static final String DIALOG_TYPE_MENU_NOTE = "DIALOG_TYPE_MENU_NOTE";

    /**
     * Compared with the StoreCache extra. Only this exact value makes onResume skip reloading and
     * makes onRestoreInstanceState restore the WebView history.
     */
    private static final String ON = "on";

    // メインページを表示するためのWebView
    private StoreWebView mStoreWebView = null;
    // フッターページを表示するためのWebView
    private FooterWebView mFooterWebView = null;
    // contextの指定
    private Context context = this;
    /**
     * Shared by the sample-download progress dialog and the sample-download error dialog. Each new
     * one dismisses the one before it, and onStop and onStart act on whichever is stored at the
     * time.
     */
    private AlertDialog alertDialog = null;
    // 遷移先のURLを入れる変数
    private String mUrl = "";
    // サーバーと通信するためのAPI(download)
    private SCDownloadApi downloadapi = null;
    // サーバーと通信するためのAPI(login)
    private LoginApi loginapi = null;
    // ストア設定を保持
    private StoreUrlConfig storeConfig = null;
    // ストアキャッシュ指定
    private String mStoreCache = "";
    // 登録ダイアログ指定
    private String mRegistdialog = "";
    // ダイアログが既に開いている状態かどうか
    private boolean dialogOpened = false;
    // StoreAppがもう生存しているかどうか
    private boolean mStoreAppLive = false;
    // Clear フラグ
    private boolean mClearHistory = false;
    // trueの時はWebpageはロード中
    private boolean mInLoad = false;
    // trueの時はMainWebpageはロード中
    private boolean mMainInLoad = false;
    // ロード進捗バー
    private ProgressBar mHorizontalProgress;
    // OptionmenuOBJECT
    private OptionMenu mOptionMenu;
    // OnNewIntentで最新のIntentを記録するように
    private boolean mNewIntent = false;
    // サンプルダウンロード開始時のURL
    private String mCurrentUrl = "";
    // エラー番号
    private int mErrorNum;
    // ビューアへの遷移パラメータ
    private String[][] mMTDTargetValue;
    // onStop中かどうか
    private boolean mIsDoingStop = false;
    // 表示予定のダイアログが存在するかどうか
    private boolean mHasDialogToShow = false;
    // 表示予定のダイアログのタイプ
    private String mDialogType = "";
    // 要求されたURLのドメインが不正である場合に表示するページ
    private static final String URL_NODOMAIN = "file:///android_asset/storeapp/error.html";
    // ログインサービス接続状態
    private boolean mIsLoginServiceConnected = false;
    // ダウンロードサービス接続状態
    private boolean mIsDownloadServiceConnected = false;
    // SCJsApiに渡すポリシー保持
    private FilterHolder mPolicyHolder = null;
    // 初回ロード中フラグ
    private boolean mFirstExecuteFlag = false;
    // ログイン案内ダイアログ
    private AlertDialog mLoginNotifyDialog = null;
    /**
     * Static, so all instances share it. onCreate resets it to false, and a BACK departure while
     * it is true first starts DeskApp with BackToBrowser and then clears it.
     */
    private static boolean mFromBrowser = false;

    // 次回非表示チェックボックス
    private CheckBox mIsNextHideLoginCheckBox = null;
    // サポート対象機種ではない場合ダイアログ
    private boolean mIsSpecifiedTermination = false;
    /**
     * Built by onResume for an unsupported device and set to null by its own dismiss listener, so
     * a later onResume builds a fresh one.
     */
    private AlertDialog mNotSpecifiedTerminationDialog = null;
    /**
     * While true, an SSL error on the main WebView loads the error page instead of showing the SSL
     * dialog. onStop resets it to false.
     */
    private boolean mIsFromData = false;
    // コールバックURL
    private String mCallBackUrl = "";
    // エラーダイアログのタイトル
    private String mDialogTitle = "";

    // エラーダイアログのメッセージ
    private String mDialogMessage = "";

    // ログインURL
    private String mLoginUrl = "";

    // タイムアウトダイアログ
    private AlertDialog mTimeOutDialog = null;

    // 画面ロック解除の受信
    private BroadcastReceiver mKeyguardReceiver;

    // サービスからの通知をUIスレッドで処理
    public Handler mHandler = new Handler() {
        // The Handler is created while the activity is constructed, so it uses the looper of that
        // thread, and all dialogs and navigation posted by the service callbacks run there. Each
        // case reads fields that the callback set just before posting, such as mErrorNum,
        // mCallBackUrl, mLoginUrl or mMTDTargetValue.
        @Override
        public void handleMessage(final Message msg) {

            final LayoutInflater inflater = LayoutInflater.from(StoreApp.this);

            switch (msg.what) {
            // mErrorNum was stored by DownloadCallback.onError before posting. The previous shared
            // dialog is dismissed before alertDialog is replaced.
            case SAMPLE_DOWNLOAD_ERROR:
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                // サンプルDL失敗時
                getTitleAndMessageByErrorNum();
                alertDialog = new CommonDialogBuilder(context).setMessage(mDialogMessage)
                        .setPositiveButton(R.string.dialog_ok, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                // Pressing OK clears dialogOpened before the dialog closes itself,
                                // so the dismiss listener below then sees false and returns.
                                // Either path clears the flag exactly once.
                                if (!dialogOpened) {
                                    return;
                                }
                                dialogOpened = false;
                            }
                        }).setTitle(mDialogTitle).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        Logger.logDebug(TAG, "SAMPLE_DOWNLOAD_ERROR", "alertDialog.OnDismissListener");
                        if (!dialogOpened) {
                            return;
                        }
                        dialogOpened = false;
                        // 閉じる
                    }
                });
                // Between onStop and onStart the built dialog is only recorded. onStart later sets
                // dialogOpened and shows it.
                if (mIsDoingStop) {
                    mHasDialogToShow = true;
                    mDialogType = DIALOG_TYPE_DL_ERR;
                    Logger.logInfo(TAG, "SAMPLE_DOWNLOAD_ERROR Dialog is waiting for onStart()...");
                } else {
                    dialogOpened = true;
                    alertDialog.show();
                }

                break;

            // dialogOpened is not touched here. If the progress dialog is still marked open,
            // dismissing it runs its dismiss listener, and that listener calls
            // cancelSampleDownload.
            case SAMPLE_DOWNLOAD_CANCELED:
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                break;

            // Clearing dialogOpened before the dismiss makes the progress dialog's dismiss
            // listener return early, so a finished download is not cancelled. mMTDTargetValue was
            // filled by onItemReady just before this message.
            case SAMPLE_DOWNLOAD_FINISHED:
                // サンプルDLが終わったら通信中ダイアログを消して、ビューアを開く
                dialogOpened = false;
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                effectDepartureActivity(VIEWER, mMTDTargetValue);
                break;
            // The progress dialog has a Cancel button from R.layout.download_dialog and is not
            // cancelable. The button and any other dismissal both cancel the download, and the
            // dialogOpened guard makes cancelSampleDownload run only once.
            case SAMPLE_DOWNLOAD_STARTED:

                // サンプルDLが始まったら通信中ダイアログを表示

                final View layout = (LinearLayout)inflater.inflate(R.layout.download_dialog, null);
                final Button btnCancel = (Button)layout.findViewById(R.id.btnCancel);

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            if (!dialogOpened) {
                                return;
                            }
                            dialogOpened = false;
                            // キャンセル
                            downloadapi.cancelSampleDownload();
                        } catch (final Exception e) {
                            // If cancelling throws, the dialog is closed here. dialogOpened is
                            // already false, so its dismiss listener does not try to cancel again.
                            Logger.logErrorWithThrowable(TAG, e, "cancelSampleDownload method failed.");
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                        }
                    }
                });
                alertDialog = new CommonDialogBuilder(context).setView(layout).setTitle(R.string.sample_download_title)
                        .setIcon(R.drawable.ic_dialog_download).setCancelable(false).create();

                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        try {
                            Logger.logDebug(TAG, "SAMPLE_DOWNLOAD_STARTED", "alertDialog.OnDismissListener");
                            if (!dialogOpened) {
                                return;
                            }
                            dialogOpened = false;
                            // キャンセル
                            downloadapi.cancelSampleDownload();
                        } catch (final Exception e) {
                            Logger.logErrorWithThrowable(TAG, e, "cancelSampleDownload method failed.");
                        }
                    }
                });

                if (mIsDoingStop) {
                    mHasDialogToShow = true;
                    mDialogType = DIALOG_TYPE_DL_ST;
                    Logger.logInfo(TAG, "SAMPLE_DOWNLOAD_STARTED Dialog is waiting for onStart()...");
                } else {
                    dialogOpened = true;
                    alertDialog.show();
                }
                break;
            // ログインエラー時
            case DOWNLOAD_ERROR:
                // Title、メッセージ計算
                getTitleAndMessageByErrorNum();
                // Loginエラーダイアログを作成
                mLoginErrorDialog = new CommonDialogBuilder(context).setMessage(mDialogMessage)
                        .setPositiveButton(R.string.dialog_ok, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                if (!dialogOpened) {
                                    return;
                                }
                                dialogOpened = false;
                                // Only for error number 10008 does OK also open DeskApp with
                                // Initial, StoreCache=on and an empty RegistDialog. Any other code
                                // just closes the dialog.
                                if (mErrorNum == 10008) {
                                    String[][] targetValue = null;
                                    targetValue = new String[3][2];
                                    targetValue[0][0] = "Initial";
                                    targetValue[0][1] = "";
                                    targetValue[1][0] = "StoreCache";
                                    targetValue[1][1] = "on";
                                    targetValue[2][0] = "RegistDialog";
                                    targetValue[2][1] = "";
                                    effectDepartureActivity(DESK, targetValue);
                                }
                            }
                        }).setTitle(mDialogTitle).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                // Closing the dialog some other way only clears dialogOpened and never opens
                // DeskApp, even for 10008.
                mLoginErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        Logger.logDebug(TAG, "DOWNLOAD_ERROR", "mLoginErrorDialog.OnDismissListener");
                        if (!dialogOpened) {
                            return;
                        }
                        dialogOpened = false;
                        // 閉じる
                    }
                });
                // Uses the same stop-time deferral as the other dialogs, recorded as
                // DIALOG_TYPE_LOGIN. LoginCallback.onStateChanged is what posts this code.
                if (mIsDoingStop) {
                    mHasDialogToShow = true;
                    mDialogType = DIALOG_TYPE_LOGIN;
                    Logger.logInfo(TAG, "LoginErrorDialog is waiting for onStart()...");
                } else {
                    dialogOpened = true;
                    mLoginErrorDialog.show();
                }

                break;
            // Posted by onLoginFinishedUrl after it stored mCallBackUrl. LAUNCH_LOGIN_URL below
            // loads the same field, which DownloadCallback.onItemDone sets.
            case LOAD_URL:
                loadMainUrl(mCallBackUrl);
                break;

            // ACTIVATE_FINISHED, CLOSE_APP and LOGIN_FINISHED all leave through BACK, which
            // finishes this activity.
            case ACTIVATE_FINISHED:
                effectDepartureActivity(BACK, null);
                break;

            // サービスのバインド/アンバインドタイムアウト
            case DOWNLOAD_UNBIND_TIMEOUT_MSG:
                // All four bind and unbind timeout codes show the same dialog with code 70001. Its
                // OK button or its dismissal leaves through BACK.
                displayTimeOutDialog(BIND_UNBIND_TIMEOUT_ERRORCODE);
                break;
            case DOWNLOAD_BIND_TIMEOUT_MSG:
                displayTimeOutDialog(BIND_UNBIND_TIMEOUT_ERRORCODE);
                break;
            case LOGIN_BIND_TIMEOUT_MSG:
                displayTimeOutDialog(BIND_UNBIND_TIMEOUT_ERRORCODE);
                break;
            case LOGIN_UNBIND_TIMEOUT_MSG:
                displayTimeOutDialog(BIND_UNBIND_TIMEOUT_ERRORCODE);
                break;

            // ログインページを表示
            case LOAD_LOGIN_URL:
                // mLoginUrl was stored by onLoginUrlLoaded just before it posted this code.
                loadMainUrl(mLoginUrl);
                break;

            // アプリを閉じる
            case CLOSE_APP:
                effectDepartureActivity(BACK, null);
                break;
            // ログイン完了時
            case LOGIN_FINISHED:
                effectDepartureActivity(BACK, null);
                break;
            // コールバックURLを表示
            case LAUNCH_LOGIN_URL:
                loadMainUrl(mCallBackUrl);
                break;

            default:
                break;
            }

            // Every message, handled or not, is passed on to the base Handler after the switch.
            super.handleMessage(msg);
        }

    };

    // ログインエラーダイアログ
    private AlertDialog mLoginErrorDialog = null;
    // SSLエラーダイアログ
    private AlertDialog mSSLErrorDialog = null;
    private static final int BIND_TIMEOUT_TIME = 10000;
    // メニュー説明ダイアログ
    private AlertDialog mMenuNoteDialog = null;
    /** HW Accelerate有効設定値 */
    private static final int HARDWARE_ACCELERATED_FOR_HC = 0x1000000;

    /**
     * ログインサービスのコールバック
     */
    private class LoginCallback implements LoginListener {
        @Override
        public void onStateChanged(final int errorCode) {
            // Every state code from the login service is handled as an error. It is stored as
            // mErrorNum, and DOWNLOAD_ERROR then looks up the text and shows mLoginErrorDialog.
            Logger.logDebug(TAG, "call onReceivedError:", errorCode);
            mErrorNum = errorCode;
            mHandler.sendEmptyMessage(DOWNLOAD_ERROR);
        }

        @Override
        public void onCancel() {
            // cancel
            mHandler.sendEmptyMessage(CLOSE_APP);
        }

        @Override
        public void onLoginFinished() {
            mHandler.sendEmptyMessage(LOGIN_FINISHED);
        }

        /**
         * サービス切断時
         */
        @Override
        public void onDisconnected() {
            // Losing the login service is reported through the same timeout dialog as a bind
            // timeout, and that dialog ends in BACK.
            mHandler.sendEmptyMessage(LOGIN_UNBIND_TIMEOUT_MSG);
        }

        /**
         * サービス接続時
         */
        @Override
        public void onConnected() {
            // Marks the service as bound, so onStart does not bind again and onStop knows to
            // unbind. It also removes the 10-second timeout message that onStart queued.
            mIsLoginServiceConnected = true;
            // Handle remove
            mHandler.removeMessages(LOGIN_BIND_TIMEOUT_MSG);
        }

        @Override
        public void onActivateFinished() {
            mHandler.sendEmptyMessage(ACTIVATE_FINISHED);
        }

        @Override
        public void onLoginFinishedUrl(final String url) {
            // The field is assigned before the message is sent, so the handler reads the new URL
            // when it runs LOAD_URL.
            mCallBackUrl = url;
            mHandler.sendEmptyMessage(LOAD_URL);

        }

        @Override
        public void onLoginUrlLoaded(final String url) {
            mLoginUrl = url;
            mHandler.sendEmptyMessage(LOAD_LOGIN_URL);
        }

        /**
         * This screen ignores the mail address and password callbacks.
         */
        @Override
        public void onMailAddress(final String mailAddress, final int result) {
        }

        @Override
        public void onPasswordLogin(final String termsUrl) {
        }
    }

    /**
     * サンプルダウンロードサービスのコールバック
     */
    private class DownloadCallback implements ServerSyncListener {
        @Override
        public void onItemReady(final String itemId) {
            // Builds the five key/value rows that effectDepartureActivity turns into extras for
            // ViewWrapperActivity: the item as ContentID, an empty MarkerID, the page open when
            // the download started as URL, StoreCache=on, and an empty RegistDialog.
            mMTDTargetValue = new String[5][2];
            mMTDTargetValue[0][0] = "ContentID";
            mMTDTargetValue[0][1] = itemId;
            mMTDTargetValue[1][0] = "MarkerID";
            mMTDTargetValue[1][1] = "";
            mMTDTargetValue[2][0] = "URL";

            mMTDTargetValue[2][1] = mCurrentUrl;
            // Cleared after use, so a later ready item does not pick up this page URL.
            mCurrentUrl = "";
            mMTDTargetValue[3][0] = "StoreCache";
            mMTDTargetValue[3][1] = ON;
            mMTDTargetValue[4][0] = "RegistDialog";
            mMTDTargetValue[4][1] = "";
            mHandler.sendEmptyMessage(SAMPLE_DOWNLOAD_FINISHED);
        }

        @Override
        public void onItemsAdded(final int[] index) {
        }

        @Override
        public void onItemDone(final String resultUrl) {
            // Stores the result URL, and the LAUNCH_LOGIN_URL case loads it in the main WebView.
            mCallBackUrl = resultUrl;
            mHandler.sendEmptyMessage(LAUNCH_LOGIN_URL);
        }

        @Override
        public void onItemRemoved(final String itemId) {
            // onItemRemoved and onReset both record the current page before they post
            // SAMPLE_DOWNLOAD_STARTED. onItemReady later passes that page to the viewer as URL.
            mCurrentUrl = mStoreWebView.getUrl();
            mHandler.sendEmptyMessage(SAMPLE_DOWNLOAD_STARTED);
        }

        @Override
        public void onItemsRemoved(final int[] index) {
        }

        @Override
        public void onStop2() {
            // ダイアログ閉じる
            mHandler.sendEmptyMessage(SAMPLE_DOWNLOAD_CANCELED);
        }

        @Override
        public void onCancel() {
            // cancel
            mHandler.sendEmptyMessage(CLOSE_APP);
        }

        @Override
        public void onReset() {
            mCurrentUrl = mStoreWebView.getUrl();
            mHandler.sendEmptyMessage(SAMPLE_DOWNLOAD_STARTED);
        }

        @Override
        public void onStateChanged(final int status) {
        }

        @Override
        public void onStart2() {
            // Posts DOWNLOAD_UNBIND_TIMEOUT_MSG, which shows the timeout dialog and then leaves
            // through BACK.
            mHandler.sendEmptyMessage(DOWNLOAD_UNBIND_TIMEOUT_MSG);
        }

        @Override
        public void onError(final int errorCode) {
            Logger.logDebug(TAG, "call onSampleDownloadError:", errorCode);
            // The code is stored before posting, and getTitleAndMessageByErrorNum uses it in the
            // handler to find the dialog title and message.
            mErrorNum = errorCode;
            mHandler.sendEmptyMessage(SAMPLE_DOWNLOAD_ERROR);
        }

        /**
         * サービス接続時
         */
        @Override
        public void onFinish() {
            // Marks the download service as bound and removes DOWNLOAD_BIND_TIMEOUT_MSG. If this
            // call never comes, the timeout dialog appears 10 seconds after onStart.
            mIsDownloadServiceConnected = true;
            // Handle remove
            mHandler.removeMessages(DOWNLOAD_BIND_TIMEOUT_MSG);

        }

        @Override
        public void onPaused(final int processState, final int sampleState) {

        }

        @Override
        public void onProgress(final int processState, final int sampleState) {

        }

        @Override
        public void onAction(final int actionId) {

        }
    }

    /**
     * メインWebViewの読込進捗をプログレスバーに表示する。100以上で非表示にする。
     */
    private void setMainWebViewProgress(final int progress) {
        // A value of 100 or more sets the bar to INVISIBLE rather than GONE. The bar keeps its
        // space, so the WebViews do not move when a load starts or ends.
        mHorizontalProgress.setProgress(progress);
        mHorizontalProgress.setVisibility(progress >= 100 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Logger.logInfo(TAG, "onCreate");
        // The views must be found before createOptionMenu, because it calls updateBackButtonState
        // on mStoreWebView. initScJsApi must create loginapi and downloadapi before onStart binds
        // them.
        super.onCreate(savedInstanceState);
        // ContentView
        setContentView(R.layout.storeapp);
        mHorizontalProgress = (ProgressBar)findViewById(R.id.HorizontalProgress);
        // The bar starts hidden until the first progress callback.
        setMainWebViewProgress(100);
        mStoreWebView = (StoreWebView)findViewById(R.id.StoreWebView);
        mFooterWebView = (FooterWebView)findViewById(R.id.FooterWebView);
        // オプションメニュー作成
        createOptionMenu(true);
        // User-Agent設定 (START)
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final String name = ApiConfig.getAppName(context);
        // Height comes first. For example, a portrait 720-wide by 1280-high display gives
        // "1280x720".
        final String size = dm.heightPixels + "x" + dm.widthPixels;
        // Name and model go through escapeUserAgentString, so every character listed in
        // R.array.escapekey gets a backslash in front. If ';' is listed, "a;b" becomes "a\;b".
        final String userAgentAppVerString = escapeUserAgentString(context, name);
        final String userAgentModelString = escapeUserAgentString(context, Build.MODEL);
        final int osVer = Build.VERSION.SDK_INT;
        // The fields are app name, model, SDK level, screen size and density, separated by
        // semicolons. The guest string below has the same fields plus a guest token before the
        // last field.
        final String normalUserAgentString = "AccountApp/" + userAgentAppVerString + " (" + userAgentModelString + ";" + osVer + ";" + size + ";"
                + dm.densityDpi + ";iCLUB)";
        Logger.logDebug(TAG, "Normal UserAgentString :", normalUserAgentString);
        mStoreWebView.setNormalUserAgentString(normalUserAgentString);
        // Both WebViews receive both the normal and the guest strings.
        mFooterWebView.setNormalUserAgentString(normalUserAgentString);

        final String guestUserAgentString = "AccountApp/" + escapeUserAgentString(context, name) + " (" + escapeUserAgentString(context, Build.MODEL)
                + ";" + osVer + ";" + size + ";" + dm.densityDpi + ";galapagos-user=guest;iCLUB)";
        Logger.logDebug(TAG, "Guest UserAgentString :", guestUserAgentString);
        mStoreWebView.setGuestUserAgentString(guestUserAgentString);
        mFooterWebView.setGuestUserAgentString(guestUserAgentString);

        // Reset for each new instance. The flag is static, so a value left by an earlier instance
        // would otherwise carry over.
        mFromBrowser = false;
        // ScJsApi
        initScJsApi();
        // JavaScriptでメインWebViewとフッターWebViewを結ぶ
        initJsFooterManager();

        // Page events of the main WebView drive the progress bar, the stop/reload item, the back
        // item, footer layout, URL interception and SSL error handling.
        mStoreWebView.addPageStateListener(new StoreWebView.PageStateListener() {
            @Override
            public void onProgressChanged(final int newProgress) {
                // プログレスバーを表示
                setMainWebViewProgress(newProgress);
                // mFirstExecuteFlag stays true until the first page finishes, and until then the
                // back item is not updated here. onPageFinished clears the flag and updates it.
                if (!mFirstExecuteFlag) {
                    updateBackButtonState();
                }
                // mInLoad makes the switch to the stop item happen once per load, not on every
                // tick below 100. Reaching 100 switches back to reload and clears mInLoad for the
                // next load.
                if (newProgress >= 100) {
                    showReloadOrStopButton(true);
                    mInLoad = false;
                } else if (!mInLoad) {
                    showReloadOrStopButton(false);
                    mInLoad = true;
                }
            }

            @Override
            public void onPageStarted(final String url) {
                Logger.logInfo(TAG, "onPageStarted", url);
                // The footer layout comes from the query of each main page URL as it starts, so a
                // page with neither footerrate nor footersize hides the footer.
                setFooterLayout(url);
                // 一度、Stop、リロードボタンを無効化にします。
                showReloadOrStopButton(false);

            }

            @Override
            public void onPageFinished(final String url) {
                Logger.logInfo(TAG, "onPageFinished", url);
                mFirstExecuteFlag = false;
                mInLoad = false;
                // mClearHistory was set by clearHistory. Clearing again once this page has
                // finished leaves the new page as the start of the back list.
                if (mClearHistory) {
                    mStoreWebView.clearHistory();
                    mClearHistory = false;
                }
                updateBackButtonState();
                showReloadOrStopButton(true);
                // The scroll bars flash only when the finished URL differs from getPrevUrl.
                // onReloadClick sets that to the current URL, so a reload does not flash them.
                if (!url.equals(mStoreWebView.getPrevUrl())) {
                    mStoreWebView.flashScrollBars();
                }
            }

            @Override
            public void onPageViewSizeChanged(final int w, final int h, final int ow, final int oh) {
                // ignore
            }

            /**
             * jump://browser で始まるURLは "url=" 以降をブラウザで開く
             */
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Logger.logDebug(TAG, "shouldOverrideUrlLoading", url);
                boolean ret = false;
                if (url != null && url.indexOf(JUMP_KEY) == 0) {
                    if (url.indexOf(BROWSER_KEY) == 7) {
                        Logger.logInfo(TAG, "shouldOverrideUrlLoading JumpUrl=", url);
                        // If the URL has no "url=", indexOf returns -1 and the substring starts at
                        // index 3.
                        final Uri uri = Uri.parse(url.substring(url.indexOf(URL_KEY) + 4));
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // NEW_TASK starts the browser in its own task. Returning true keeps the
                        // WebView from loading the jump URL itself.
                        startActivity(intent);
                        ret = true;
                    }
                }
                return ret;
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                if (mIsFromData) {
                    // The SSL handler is neither cancelled nor allowed here. The WebView is simply
                    // sent to the local error page.
                    mStoreWebView.loadUrl(URL_NODOMAIN);
                    return;
                }

                // OK and any other dismissal take the same path. The SSL handler is cancelled,
                // loading stops, and DeskApp opens with StoreCache=on. The dialogOpened guard lets
                // only one of the two listeners run it.
                mSSLErrorDialog = new CommonDialogBuilder(context).setTitle(R.string.ssl_error_title).setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.ssl_error_message)
                        .setCancelable(false).setPositiveButton(R.string.dialog_ok, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                if (!dialogOpened) {
                                    return;
                                }
                                dialogOpened = false;

                                handler.cancel();
                                mStoreWebView.stopLoading();
                                String[][] targetValue = null;
                                targetValue = new String[3][2];
                                targetValue[0][0] = "Initial";
                                targetValue[0][1] = "";
                                targetValue[1][0] = "StoreCache";
                                targetValue[1][1] = "on";
                                targetValue[2][0] = "RegistDialog";
                                targetValue[2][1] = "";
                                effectDepartureActivity(DESK, targetValue);
                            }
                        }).create();

                mSSLErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        Logger.logDebug(TAG, "onReceivedSslError", "mSSLErrorDialog.OnDismissListener");
                        if (!dialogOpened) {
                            return;
                        }
                        dialogOpened = false;
                        handler.cancel();
                        mStoreWebView.stopLoading();
                        String[][] targetValue = null;
                        targetValue = new String[3][2];
                        targetValue[0][0] = "Initial";
                        targetValue[0][1] = "";
                        targetValue[1][0] = "StoreCache";
                        targetValue[1][1] = "on";
                        targetValue[2][0] = "RegistDialog";
                        targetValue[2][1] = "";
                        effectDepartureActivity(DESK, targetValue);
                    }
                });

                // An SSL error while stopped is parked as DIALOG_TYPE_SSL. The handler stays
                // captured by the listeners until onStart shows the dialog.
                if (mIsDoingStop) {
                    mHasDialogToShow = true;
                    mDialogType = DIALOG_TYPE_SSL;
                    Logger.logInfo(TAG, "SSLErrorDialog is waiting for onStart()...");
                } else {
                    dialogOpened = true;
                    mSSLErrorDialog.show();
                }
            }
        });

        // MTD遷移パラメータを取得
        getParamTarget();
        // MTD遷移で戻る時ストアのCacheがOFFの場合表示内容を復元しない
        if (mStoreCache == null || "".equals(mStoreCache)) {
            // Without a StoreCache extra, the WebView starts with cleared history, cache and form
            // data.
            Logger.logDebug(TAG, "onCreate", "clearHistory");
            clearHistory();
        }
        // Set after the intent is read, so the back key and the progress callbacks ignore history
        // until the first page finishes.
        mFirstExecuteFlag = true;

        // SDカード状態監視を登録
        SdCardStateMonitor.registerSdCardReceiver(this);

        // 画面ロック解除時の通知を登録
        final IntentFilter filter = new IntentFilter();
        // USER_PRESENT is broadcast when the device is unlocked. The receiver only flashes the
        // main WebView's scroll bars, and onDestroy unregisters it.
        filter.addAction("android.intent.action.USER_PRESENT");
        mKeyguardReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                mStoreWebView.flashScrollBars();
            }
        };
        this.registerReceiver(mKeyguardReceiver, filter);

        // ハードウェアアクセラレーションを有効化
        getWindow().setFlags(HARDWARE_ACCELERATED_FOR_HC, HARDWARE_ACCELERATED_FOR_HC);

        // When AppConstants.getDefaultFlag() returns 2, a broadcast with the SetTimeSpecial action
        // is sent. Nothing here waits for an answer.
        if (AppConstants.getDefaultFlag() == 2) {
            Logger.logDebug(TAG, "onCreate", "sendBroadcast SetTimeSpecial");
            final Intent intentNtp = new Intent("jp.co.welrirel.ntp.SetTimeSpecial");
            context.sendBroadcast(intentNtp);
        }
    }

    /**
     * オプションメニュー作成
     */
    private void createOptionMenu(final boolean isShowReloadMenu) {
        // Items are added as desk, stop-or-reload and back. isShowReloadMenu picks the middle
        // item's text and icon and is also captured by the select listener, so both must change
        // together, as showReloadOrStopButton does.
        final Resources rs = getResources();
        // create O_Menu
        mOptionMenu = new OptionMenu(this, R.layout.menu_listitem, R.layout.option_menularge_listitempost, R.layout.option_menu_listitem,
                R.layout.menu_list, R.drawable.option_menu_bg, R.drawable.option_menu_bg_large, R.style.box_opminimenu,
                R.drawable.option_menu_item_bg, R.drawable.option_menu_divider);

        mOptionMenu.setVolumeStream(Integer.MIN_VALUE);
        OptionMenuItem item = mOptionMenu.createItem(rs.getString(R.string.menu_desk), R.drawable.ic_menu_desk);
        mOptionMenu.addItem(item, 0, OPTION_MENU_DESK_BUTTON_ID, OPTION_MENU_DESK_BUTTON_ID);
        if (isShowReloadMenu) {
            // リロードボタン
            item = mOptionMenu.createItem(rs.getString(R.string.menu_reload), R.drawable.ic_menu_reload);
        } else {
            // ストップボタン
            item = mOptionMenu.createItem(rs.getString(R.string.menu_stop), R.drawable.ic_menu_stop);
        }
        mOptionMenu.addItem(item, 0, OPTION_MENU_STOP_RELOAD_BUTTON_ID, OPTION_MENU_STOP_RELOAD_BUTTON_ID);
        // WebPageバック処理
        item = mOptionMenu.createItem(rs.getString(R.string.menu_back), R.drawable.ic_menu_back);
        mOptionMenu.addItem(item, 0, OPTION_MENU_BACK_BUTTON_ID, OPTION_MENU_BACK_BUTTON_ID);
        // Back is enabled only when mStoreWebView has history. In onCreate no page has loaded yet,
        // so it starts disabled.
        updateBackButtonState();
        mOptionMenu.setPendingSheet(0);
        setOnMenuItemSelectedListener(isShowReloadMenu);

        // OptionMenu表示判定、ログで参考
        mOptionMenu.setVisibilityListener(new OptionMenu.VisibilityListener() {
            @Override
            public void onShow() {
                Logger.logDebug(TAG, "OnMenuVisiableChangedListener -----> onMenuShow");

            }

            @Override
            public void onHide() {
                Logger.logDebug(TAG, "OnMenuVisiableChangedListener -----> onMenuHide");

            }

        });
    }

    /**
     * タイムアウトダイアログ表示
     */
    private void displayTimeOutDialog(final int errorNum) {
        // mErrorNum is overwritten with the given code before the lookup, so the provider row for
        // that code supplies the text. An older timeout dialog still marked open leaves through
        // BACK when it is dismissed here.
        mErrorNum = errorNum;
        getTitleAndMessageByErrorNum();
        if (mTimeOutDialog != null) {
            mTimeOutDialog.dismiss();
        }
        mTimeOutDialog = new CommonDialogBuilder(this).setTitle(mDialogTitle).setIcon(android.R.drawable.ic_dialog_alert).setMessage(mDialogMessage)
                .setCancelable(false).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (!dialogOpened) {
                            return;
                        }
                        dialogOpened = false;
                        effectDepartureActivity(BACK, null);
                    }
                }).create();

        mTimeOutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                Logger.logDebug(TAG, "displayTimeOutDialog", "mTimeOutDialog.OnDismissListener");
                if (!dialogOpened) {
                    return;
                }
                dialogOpened = false;
                effectDepartureActivity(BACK, null);
            }
        });
        if (mIsDoingStop) {
            mHasDialogToShow = true;
            mDialogType = DIALOG_TYPE_BIND;
            Logger.logInfo(TAG, "BIND_UNBIND_TIMEOUT Dialog is waiting for onStart()...");
        } else {
            dialogOpened = true;
            mTimeOutDialog.show();
        }
    }

    /**
     * エラー番号に対応するタイトルとメッセージを取得
     */
    private void getTitleAndMessageByErrorNum() {
        // Queries the message provider with the error number as the selection string and no
        // projection. Column 0 of the first row is the title and column 1 the message. With a null
        // cursor or no row, both fields keep the values from the last lookup, which are empty
        // before any lookup.
        final Uri uri = Uri.parse("content://" + CONTENT_AUTHORITY + "/");
        final Cursor cursor = context.getContentResolver().query(uri, null, Integer.toString(mErrorNum), null, null);
        if (cursor != null && cursor.moveToNext()) {
            mDialogTitle = cursor.getString(0);
            mDialogMessage = cursor.getString(1);
            return;
        }
        Logger.logDebug(TAG, "not title and message when the errorNum is ", mErrorNum);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        Logger.logInfo(TAG, "onNewIntent");
        // While mNewIntent is true, onStart skips its own getParamTarget call and onResume reloads
        // even for an instance that has already been shown. onPause clears it.
        mNewIntent = true;
        // setIntent must come before getParamTarget, because getParamTarget reads getIntent().
        setIntent(intent);
        // MTD遷移パラメータを取得
        getParamTarget();
        // MTD遷移で戻る時ストアのCacheがOFFの場合表示内容を復元しない
        if (mStoreCache == null || "".equals(mStoreCache)) {
            // History is cleared only on an instance that has already been paused or stopped. A
            // fresh instance did its own clearing in onCreate.
            if (mStoreAppLive) {
                clearHistory();
                mFirstExecuteFlag = true;
            }
        }
        super.onNewIntent(intent);
    }

    @Override
    // OnKeyUP
    // Menuボタン押下（MENUキー）で、OptionMenuを表示(APIレベル5以上)
    // 戻るボタン押下で、ヒストリが存在すれば前の画面に戻る
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Menu, back and search are handled only when targetSdkVersion is at least 5 (ECLAIR).
        // Otherwise every key goes to the base class.
        if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.ECLAIR) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                showOptionMenu();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled() && event.getRepeatCount() == 0) {
                // During the first load, back leaves the screen even if the WebView has history.
                // After that, back walks the history until none is left and then leaves through
                // BACK.
                if (!mFirstExecuteFlag && mStoreWebView.canGoBack()) {
                    mStoreWebView.goBack();
                    return true;
                } else {
                    mStoreWebView.stopLoading();
                    effectDepartureActivity(BACK, null);
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_SEARCH && event.isTracking() && !event.isCanceled() && event.getRepeatCount() == 0) {
                Logger.logDebug(TAG, "KeyEvent.KEYCODE_SEARCH");
                mStoreWebView.stopLoading();

                // 一度、Stop、リロードボタンを無効化にします。
                showReloadOrStopButton(false);

                // Search stops the current page and loads the search URL from storeConfig, which
                // onResume builds.
                loadMainUrl(storeConfig.searchUrl);
                return true;

            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * オプションメニューを表示します
     */
    private void showOptionMenu() {
        updateBackButtonState();
        mOptionMenu.restoreSheet();
    }

    @Override
    // OnKeyDown
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // Consuming the first down event of the menu key leaves its handling to onKeyUp, which
        // opens the custom OptionMenu. A search key down that is a long press with repeat count 1
        // is swallowed.
        if (keyCode == KeyEvent.KEYCODE_MENU && !event.isCanceled() && event.getRepeatCount() == 0) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH && !event.isCanceled() && event.getRepeatCount() == 1 && event.isLongPress()) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Clearキャッシュ処理
     */
    public void clearHistory() {

        Logger.logInfo(TAG, "clearHistory");
        // clearCache(false) clears only the in-memory cache and leaves the disk cache files.
        mStoreWebView.clearView();
        mStoreWebView.clearHistory();
        updateBackButtonState();

        final boolean disableX = false;
        mStoreWebView.clearCache(disableX);
        mStoreWebView.clearFormData();
        mStoreWebView.clearAnimation();
        // Read by onPageFinished, which clears the history once more after the next page loads and
        // then resets this flag.
        mClearHistory = true;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {

        // Saved history is restored only when StoreCache is "on". Otherwise the screen starts from
        // whatever onResume loads.
        if (mStoreCache != null && ON.equals(mStoreCache)) {
            restoreHistory(state);
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * デスククリックイベント
     */
    public void onDeskClick() {
        // Stop
        mStoreWebView.stopLoading();
        // The fourth row repeats the RegistDialog key. effectDepartureActivity adds rows in order,
        // so DeskApp receives RegistDialog=off.
        String[][] targetValue = null;
        targetValue = new String[4][2];
        targetValue[0][0] = "Initial";
        targetValue[0][1] = "";
        targetValue[1][0] = "StoreCache";
        targetValue[1][1] = "on";
        targetValue[2][0] = MTD_PARAM_REGIST_DIALOG;
        targetValue[2][1] = "";
        targetValue[3][0] = MTD_PARAM_REGIST_DIALOG;
        targetValue[3][1] = "off";
        effectDepartureActivity(DESK, targetValue);
    }

    /**
     * ストップボタンクリック
     */
    public void onStopClick() {
        // Stops both the main and the footer WebView and shows a short toast.
        Toast.makeText(this, R.string.stop_loading, Toast.LENGTH_SHORT).show();
        mStoreWebView.stopLoading();
        mFooterWebView.stopLoading();
    }

    /**
     * 前に戻ります
     */
    public void onBackClick() {
        // Switches the menu to stop before going back, because goBack starts a load. The item
        // returns to reload when that page reaches 100 or finishes.
        showReloadOrStopButton(false);
        mStoreWebView.goBack();
    }

    /**
     * リロードボタン
     */
    public void onReloadClick() {
        // Recording the current URL as the previous one lets onPageFinished see the same URL and
        // skip the scroll-bar flash.
        mStoreWebView.setPrevUrl(mStoreWebView.getUrl());
        mStoreWebView.reload();
    }

    @Override
    protected void onStart() {

        Logger.logInfo(TAG, "onStart", "mStoreCache =", mStoreCache);
        // Cleared first, so dialogs raised from here on show at once instead of being parked.
        mIsDoingStop = false;

        // Each service that is not bound is bound, and a 10-second timeout message is queued.
        // onConnected or onFinish removes it. Otherwise the handler shows the timeout dialog,
        // which leaves through BACK.
        if (!mIsLoginServiceConnected) {
            loginapi.bind();
            // ask loginapi timeout operation
            mHandler.sendEmptyMessageDelayed(LOGIN_BIND_TIMEOUT_MSG, BIND_TIMEOUT_TIME);
        } else {
            Logger.logDebug(TAG, "loginapi service is already connected");
        }
        if (!mIsDownloadServiceConnected) {
            downloadapi.bindService();
            // ask downloadapi timeout operation
            mHandler.sendEmptyMessageDelayed(DOWNLOAD_BIND_TIMEOUT_MSG, BIND_TIMEOUT_TIME);
        } else {
            Logger.logDebug(TAG, "download service is already connected");
        }

        // Shows the dialog parked while stopped. dialogOpened is set before show so that its
        // listeners act. A type whose dialog is null shows nothing.
        if (mHasDialogToShow) {
            Logger.logInfo(TAG, "onStart -----> showDialog :", mDialogType);
            dialogOpened = true;
            if ((DIALOG_TYPE_DL_ST.equals(mDialogType) || DIALOG_TYPE_DL_ERR.equals(mDialogType)) && (alertDialog != null)) {
                alertDialog.show();
            } else if (DIALOG_TYPE_SSL.equals(mDialogType) && (mSSLErrorDialog != null)) {
                mSSLErrorDialog.show();
            } else if (DIALOG_TYPE_LOGIN.equals(mDialogType) && (mLoginErrorDialog != null)) {
                mLoginErrorDialog.show();
            } else if (DIALOG_TYPE_BIND.equals(mDialogType) && (mTimeOutDialog != null)) {
                mTimeOutDialog.show();
            } else if (DIALOG_TYPE_MENU_NOTE.equals(mDialogType)) {
                if (mMenuNoteDialog != null) {
                    mMenuNoteDialog.show();
                }
            }

        }

        // Reset whether or not a dialog was shown, so a parked dialog is shown at most once.
        mDialogType = "";
        mHasDialogToShow = false;
        // MTD遷移パラメータを取得
        if (!mNewIntent) {
            // Re-reads the intent on a normal start. After onNewIntent, onNewIntent has already
            // done this.
            getParamTarget();
        }
        super.onStart();
    }

    /**
     * サービスのアンバインド処理
     */
    @Override
    protected void onStop() {
        Logger.logInfo(TAG, "onStop");
        super.onStop();
        // Marks the instance as shown before. onResume then skips reloading unless a new intent
        // arrives, and onNewIntent clears history only for such an instance.
        mIsFromData = false;
        mStoreAppLive = true;
        try {
            // From here until onStart, dialog requests are parked. Any parked request not yet
            // shown is dropped.
            mIsDoingStop = true;
            mHasDialogToShow = false;

            if ((downloadapi != null) && mIsDownloadServiceConnected) {
                // Dismissing the shared dialog while it is marked open runs its dismiss listener.
                // For the progress dialog, that cancels the sample download before the service is
                // unbound.
                if (dialogOpened) {
                    alertDialog.dismiss();
                }
                downloadapi.unbindService();
                mIsDownloadServiceConnected = false;
            }
            if ((loginapi != null) && mIsLoginServiceConnected) {
                loginapi.unbind();
                mIsLoginServiceConnected = false;
            }
        } catch (final Exception e) {
            // An unbind failure is only logged, and a connected flag not yet reset stays true for
            // onDestroy to retry.
            Logger.logErrorWithThrowable(TAG, e, "unbindService method failed.");
        }

    }

    @Override
    protected void onDestroy() {
        Logger.logInfo(TAG, "onDestroy");
        super.onDestroy();
        // Only dialogs that are still showing are dismissed and set to null. dialogOpened is
        // cleared after those dismissals, so their dismiss listeners still run their actions.
        mStoreAppLive = false;
        SdCardStateMonitor.unregisterSdCardReceiver(this);
        SdCardStateMonitor.dismissDialog();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        if (mLoginErrorDialog != null && mLoginErrorDialog.isShowing()) {
            mLoginErrorDialog.dismiss();
            mLoginErrorDialog = null;
        }
        if (mTimeOutDialog != null && mTimeOutDialog.isShowing()) {
            mTimeOutDialog.dismiss();
            mTimeOutDialog = null;
        }
        if (mSSLErrorDialog != null && mSSLErrorDialog.isShowing()) {
            mSSLErrorDialog.dismiss();
            mSSLErrorDialog = null;
        }
        if (mLoginNotifyDialog != null && mLoginNotifyDialog.isShowing()) {
            mLoginNotifyDialog.dismiss();
            mLoginNotifyDialog = null;
        }
        if (mMenuNoteDialog != null && mMenuNoteDialog.isShowing()) {
            mMenuNoteDialog.dismiss();
            mMenuNoteDialog = null;
        }
        if (mNotSpecifiedTerminationDialog != null && mNotSpecifiedTerminationDialog.isShowing()) {
            mNotSpecifiedTerminationDialog.dismiss();
            mNotSpecifiedTerminationDialog = null;
        }
        dialogOpened = false;
        // Unbinds whatever onStop left bound, so the service connections do not outlive the
        // activity.
        if (mIsDownloadServiceConnected || mIsLoginServiceConnected) {
            Logger.logInfo(TAG, "onDestroy", "when not MTD transition, deal with ServiceConnectionLeakedException");
            if (downloadapi != null && mIsDownloadServiceConnected) {
                downloadapi.unbindService();
                mIsDownloadServiceConnected = false;
            }
            if (loginapi != null && mIsLoginServiceConnected) {
                loginapi.unbind();
                mIsLoginServiceConnected = false;
            }
        }
        if (mKeyguardReceiver != null) {
            // Pairs with registerReceiver in onCreate.
            unregisterReceiver(mKeyguardReceiver);
        }
    }

    @Override
    protected void onPause() {
        Logger.logInfo(TAG, "onPause");

        // Clearing mNewIntent here means only the resume right after onNewIntent counts as new.
        mStoreAppLive = true;
        // 再度開始する、デフォルトでFalse
        mNewIntent = false;
        // WebView.pauseTimers pauses timers for every WebView in the process. onResume resumes
        // them.
        mStoreWebView.pauseTimers();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Saves the main WebView's back/forward list into the bundle, and restoreHistory reads it
        // back.
        final WebBackForwardList list = mStoreWebView.saveState(outState);
        final File path = this.getDir(THUMBNAILS, MODE_PRIVATE);
        if (list != null) {
            try {
                final File file = new File(path, STORE_PICTURE_NAME);
            } catch (final NullPointerException e) {
                Logger.logErrorWithThrowable(TAG, e, "file name is null.");
                return;
            }
        }
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onResume() {
        Logger.logInfo(TAG, "onResume", "mStoreCache =", mStoreCache);

        super.onResume();
        // Timers resume before any early return, so they run even when a dialog stops the rest of
        // this method.
        mStoreWebView.resumeTimers();

        // After a change in SD card state, only that dialog is shown and no page loads on this
        // resume.
        if (SdCardStateMonitor.isSdCardStateChanged()) {
            SdCardStateMonitor.showSdCardDialog(this);
            return;
        }

        // 指定端末ではない場合はダイアログを表示
        if (!mIsSpecifiedTermination) {
            boolean isSupportModel = false;
            // A flag value of 1 selects the device-spec check, and any other value the model-list
            // check. A pass sets mIsSpecifiedTermination, so later resumes skip the check.
            if (AppConstants.getDefaultFlag() == 1) {
                isSupportModel = DeskAppUtil.checkDeviceSpec(this);
            } else {
                isSupportModel = DeskAppUtil.checkModelInList(this);
            }

            // An unsupported device gets a dialog that cannot be cancelled. OK only closes it, and
            // the dismiss listener then leaves through BACK, so no store page is loaded.
            if (!isSupportModel) {
                if (mNotSpecifiedTerminationDialog == null) {
                    mNotSpecifiedTerminationDialog = new CommonDialogBuilder(context).setMessage(R.string.unsupported_device_message)
                            .setTitle(R.string.unsupported_device_title)
                            .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    return;
                                }
                            }).setCancelable(false).create();
                    mNotSpecifiedTerminationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            Logger.logDebug(TAG, "mNotSpecifiedTerminationDialog", "onDismiss");
                            dialogOpened = false;
                            effectDepartureActivity(BACK, null);
                            mNotSpecifiedTerminationDialog = null;
                        }
                    });
                }
                mNotSpecifiedTerminationDialog.show();
                dialogOpened = true;
                return;
            }

            mIsSpecifiedTermination = true;
        }

        // Rebuilt on every resume that passes the checks. The search key and the login guide read
        // their URLs from it.
        storeConfig = new StoreUrlConfig(this);

        // ストアキャッシュ指定がなく、初回表示または新しいIntentの場合はページを読み込む
        if (!ON.equals(mStoreCache) && (!mStoreAppLive || mNewIntent)) {
            // Reached only when StoreCache is not "on" and this is either the first resume or the
            // one after onNewIntent. getParamTarget turns a missing or disallowed URL into the
            // error page, so baseUrl is used only when the URL extra is an empty string.
            if (mUrl != null && !"".equals(mUrl)) {
                showMenuNoteDialog();
                Logger.logDebug(TAG, "onResume", "mUrl =", mUrl);
                loadMainUrl(mUrl);
            } else {
                showMenuNoteDialog();
                Logger.logDebug(TAG, "onResume", "", storeConfig.baseUrl);
                loadMainUrl(storeConfig.baseUrl);
            }
        }
    }

    /**
     * 指定された遷移先へ画面遷移する
     *
     * @param departureKey 遷移種別のキー
     * @param targetValue  遷移先に渡すパラメータ
     */
    private void effectDepartureActivity(final String departureKey, final String[][] targetValue) {
        // Each row of targetValue is a key/value pair added in order, so a repeated key keeps its
        // last value. A null array adds no extras.
        final Intent intent = new Intent();
        if (targetValue != null) {
            for (int i = 0; i < targetValue.length; i++) {
                intent.putExtra(targetValue[i][0], targetValue[i][1]);
            }
        }
        if (DESK.equals(departureKey)) {
            // DESK starts DeskApp with SetDefaultHome=false and CloseViewerFlag=true on top of the
            // given rows, and this activity stays alive.
            intent.putExtra("SetDefaultHome", false);

            intent.setClass(this, DeskApp.class);
            intent.putExtra("CloseViewerFlag", true);
            startActivity(intent);
        } else if (BACK.equals(departureKey)) {
            // BACK always finishes this activity. DeskApp with BackToBrowser is started first only
            // when mFromBrowser is set.
            if (mFromBrowser) {
                intent.putExtra("BackToBrowser", true);
                intent.setClass(this, DeskApp.class);
                startActivity(intent);
                // カスタムブラウザから戻ってくるかどうかのFlagをclear
                mFromBrowser = false;
            }
            finish();
        } else if (VIEWER.equals(departureKey)) {
            intent.setClass(this, ViewWrapperActivity.class);
            startActivity(intent);
        }

        // && binds tighter than ||, so DESK always, or BACK with an empty mUrl, gets no enter
        // animation and desbackin as the exit. Every other case, including VIEWER, uses exnextin
        // and exnextout. For example, BACK with mUrl set to the error page takes the second
        // branch.
        if (BACK.equals(departureKey) && "".equals(mUrl) || DESK.equals(departureKey)) {
            overridePendingTransition(0, R.anim.desbackin);
        } else {
            overridePendingTransition(R.anim.exnextin, R.anim.exnextout);
        }
    }

    /**
     * MTD遷移のパラメータを取得
     */
    private void getParamTarget() {
        final Intent intent = getIntent();

        // There are three outcomes. A missing URL extra becomes the error page, and so does a
        // non-empty URL that UrlChecker rejects. Otherwise, including an empty URL, StoreCache and
        // RegistDialog are read. In the first two cases mStoreCache and mRegistdialog keep their
        // previous values.
        mUrl = intent.getStringExtra("URL");
        if (mUrl == null) {
            mUrl = URL_NODOMAIN;
        } else if (!"".equals(mUrl) && !UrlChecker.isUrlAllowed(context, mUrl)) {
            mUrl = URL_NODOMAIN;
        } else {
            mStoreCache = intent.getStringExtra("StoreCache");
            mRegistdialog = intent.getStringExtra("RegistDialog");
        }
    }

    /**
     * WebpageUrlをアサインする
     *
     * @param url WebpageUrl
     */
    private void loadMainUrl(final String url) {
        // Shows the stop item before loading. The progress and finish callbacks switch it back to
        // reload.
        showReloadOrStopButton(false);
        mStoreWebView.loadUrl(url);
    }

    /**
     * Footer WebpageUrlをアサインする
     *
     * @param url FooterWebpageUrl
     */
    private void loadFooterUrl(final String url) {
        // The footer goes through the same stop-item switch, but only the main WebView's page
        // events switch it back.
        showReloadOrStopButton(false);
        mFooterWebView.loadUrl(url);
    }

    /**
     * URLのfooterrate/footersizeパラメータからMain/Footerレイアウトを計算、設定
     *
     * @param url
     */

    private void setFooterLayout(final String url) {

        // 解析
        final Uri uri = Uri.parse(url);
        String footerRate = uri.getQueryParameter("footerrate");
        String footerSize = uri.getQueryParameter("footersize");

        // With neither parameter, the footer is set to GONE. The change is posted to mHandler, so
        // it runs on the handler's thread.
        if (footerRate == null && footerSize == null) {
            // フッター指定がないページではフッターを非表示
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFooterWebView.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();

            return;
        }
        float rate;
        int size;
        LinearLayout.LayoutParams mainLayout = null;
        LinearLayout.LayoutParams footerLayout = null;

        // 1.サイズ指定があるなら、フッターを指定の高さにする
        if (footerSize != null) {
            // Example: footersize=120px becomes 120. The main view gets weight 1 to fill the
            // remaining space, and the footer a fixed height of 120 pixels with weight 0. A value
            // that is not an integer once "px" is removed throws NumberFormatException.
            footerSize = footerSize.replaceAll("px", "");
            size = Integer.parseInt(footerSize);
            mainLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            footerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size, 0);
        }
        // 2.レート指定があるなら、Main、Footerをその比率で分ける
        if (footerRate != null) {
            // Checked after the size, so the rate wins when both are given. Example: footerrate=20
            // gives weights 80 and 20 with zero heights, so the main view takes 80% of the space
            // and the footer 20%.
            rate = Float.parseFloat(footerRate);
            mainLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 100 - rate);
            footerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, rate);
        }

        // Main/Footerレイアウト設定
        if (mainLayout != null && footerLayout != null) {
            final LinearLayout.LayoutParams finalMainParams = mainLayout;
            final LinearLayout.LayoutParams finalFooterParams = footerLayout;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mStoreWebView.setLayoutParams(finalMainParams);
                            mFooterWebView.setLayoutParams(finalFooterParams);
                        }
                    });
                }
            }).start();
        }

    }

    /**
     * ストップリロードボタンを表示
     * リロード:true ストップ:false
     *
     * @param isReload
     */
    private void showReloadOrStopButton(final boolean isReload) {
        if (isReload) {
            // リロードボタンを表示
            mOptionMenu.findItem(OPTION_MENU_STOP_RELOAD_BUTTON_ID).setIconRes(R.drawable.ic_menu_reload);
            mOptionMenu.setItemTitle(OPTION_MENU_STOP_RELOAD_BUTTON_ID, getString(R.string.menu_reload));
        } else {
            // ストップボタンを表示
            mOptionMenu.findItem(OPTION_MENU_STOP_RELOAD_BUTTON_ID).setIconRes(R.drawable.ic_menu_stop);
            mOptionMenu.setItemTitle(OPTION_MENU_STOP_RELOAD_BUTTON_ID, getString(R.string.menu_stop));
        }
        setOnMenuItemSelectedListener(isReload);
    }

    /**
     * メニュー選択リスナーを設定
     */
    private void setOnMenuItemSelectedListener(final boolean isShowReloadMenu) {
        // isShowReloadMenu is captured when the listener is created, so the listener must be
        // replaced whenever the middle item changes. HOME has no item and does nothing. The menu
        // closes after every selection.
        mOptionMenu.setItemSelectListener(new OptionMenu.ItemSelectListener() {
            @Override
            public void onItemSelected(final int id) {
                Logger.logDebug(TAG, "OnMenuItemSelectedListener: onSelected");
                switch (id) {
                case OPTION_MENU_DESK_BUTTON_ID:
                    onDeskClick();
                    break;
                case OPTION_MENU_BACK_BUTTON_ID:
                    onBackClick();
                    break;
                case OPTION_MENU_STOP_RELOAD_BUTTON_ID:
                    if (isShowReloadMenu) {
                        // リロードボタン
                        onReloadClick();
                    } else {
                        // ストップボタン
                        onStopClick();
                    }
                    break;
                case OPTION_MENU_HOME_BUTTON_ID:
                    break;
                default:
                    break;
                }
                mOptionMenu.dismiss();
            }
        });
    }

    /**
     * Backボタン状態を更新
     */
    private void updateBackButtonState() {
        // Called at creation, on every page finish, before the menu opens and after clearing
        // history, so the back item tracks canGoBack.
        if (mStoreWebView.canGoBack()) {
            mOptionMenu.setItemEnabled(OPTION_MENU_BACK_BUTTON_ID, true);
        } else {
            mOptionMenu.setItemEnabled(OPTION_MENU_BACK_BUTTON_ID, false);
        }
    }

    /**
     * JavaScriptと接続Object設定処理
     */
    private void initScJsApi() {
        // Creates the login and download APIs with the two callback classes as listeners, then
        // exposes an SCJsApi over them to the main page's script as "scapi". A failure is only
        // logged, and any API not yet created stays null for onStart.
        try {
            final ServerSyncListener mDownloadListener = new DownloadCallback();
            final LoginListener mLoginListener = new LoginCallback();

            loginapi = new LoginApi(this);
            loginapi.setListener(mLoginListener);
            downloadapi = new SCDownloadApi(this);
            downloadapi.setListener(mDownloadListener);

            ServiceTimerLauncher timerLauncher = null;
            timerLauncher = new ServiceTimerLauncher(this);
            mPolicyHolder = new FilterHolder();
            final Object mScApi = new SCJsApi(mPolicyHolder, loginapi, downloadapi, timerLauncher);
            // Only the main WebView gets scapi. The footer WebView gets only footerManager.
            mStoreWebView.addJavascriptInterface(mScApi, "scapi");
        }
        catch (final Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "initScJsApi method failed.");
        }
    }

    /**
     * JavaScriptでMain/FooterのWebviewを繋ぐ
     */
    private void initJsFooterManager() {
        // The same FooterManager instance is exposed under one name in both WebViews, so script in
        // either page can load the main or the footer page.
        final FooterManager footerManager = new FooterManager(this);
        mStoreWebView.addJavascriptInterface(footerManager, "footerManager");
        mFooterWebView.addJavascriptInterface(footerManager, "footerManager");
    }

    // Login 初回ダイアログロジック
    private boolean checkFirstBoot() {
        // Shows the login guide only when RegistDialog is not "desk" and
        // DeskAppUtil.shouldShowLogin returns true. It returns whether the guide was shown.
        Logger.logInfo(TAG, "checkFirstBoot");
        // 初回起動時
        if (!"desk".equals(mRegistdialog) && DeskAppUtil.shouldShowLogin(this)) {
            Logger.logDebug(TAG, "checkFirstBoot", "showLoginNotifyDialog");
            showLoginNotifyDialog();
            return true;
        }
        return false;
    }

    /**
     * ログイン案内ダイアログ表示
     */
    private void showLoginNotifyDialog() {
        // Built once and reused until its dismiss listener clears it. Each of the three buttons
        // saves the hide flag when the checkbox is ticked, closes the dialog, and then loads the
        // activate URL, opens the desk, or loads the base URL.
        if (mLoginNotifyDialog == null) {
            mLoginNotifyDialog = new CommonDialogBuilder(this).setTitle(R.string.login_notify_title).setCancelable(false).create();
            final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.first_boot_login_layout, null, false);

            mLoginNotifyDialog.setView(layout);

            final Button btnLogin = (Button)layout.findViewById(R.id.btnLogin);
            final Button btnReserve = (Button)layout.findViewById(R.id.btnReserve);
            mIsNextHideLoginCheckBox = (CheckBox)layout.findViewById(R.id.nextHideCheckBox);
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Clearing dialogOpened before the dismiss makes the dismiss listener take its
                    // first branch. That branch only calls showMenuNoteDialog, so the page this
                    // button picked is not overwritten.
                    if (!dialogOpened) {
                        return;
                    }
                    dialogOpened = false;
                    // チェックボタンが選択された場合、次回非表示を設定する
                    if (mIsNextHideLoginCheckBox.isChecked()) {
                        DeskAppUtil.setHideLoginFlag(context, true);
                    }

                    if ((null != mLoginNotifyDialog) && (mLoginNotifyDialog.isShowing())) {
                        mLoginNotifyDialog.dismiss();
                    }
                    Logger.logDebug(TAG, "showLoginNotifyDialog", "registerPage =", storeConfig.activateUrl);
                    loadMainUrl(storeConfig.activateUrl);
                }
            });
            btnReserve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (!dialogOpened) {
                        return;
                    }
                    dialogOpened = false;
                    // チェックボタンが選択された場合、次回非表示を設定する
                    if (mIsNextHideLoginCheckBox.isChecked()) {
                        DeskAppUtil.setHideLoginFlag(context, true);
                    }

                    if ((null != mLoginNotifyDialog) && (mLoginNotifyDialog.isShowing())) {
                        mLoginNotifyDialog.dismiss();
                    }
                    onDeskClick();
                }
            });

            final Button gotoStore = (Button)layout.findViewById(R.id.btnGotoStore);
            gotoStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (!dialogOpened) {
                        return;
                    }
                    dialogOpened = false;
                    // チェックボタンが選択された場合、次回非表示を設定する
                    if (mIsNextHideLoginCheckBox.isChecked()) {
                        DeskAppUtil.setHideLoginFlag(context, true);
                    }

                    if ((null != mLoginNotifyDialog) && (mLoginNotifyDialog.isShowing())) {
                        mLoginNotifyDialog.dismiss();
                    }
                    Logger.logDebug(TAG, "showLoginNotifyDialog", "btnGotoStore =", storeConfig.baseUrl);
                    loadMainUrl(storeConfig.baseUrl);
                }
            });

            mLoginNotifyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    // Reached with dialogOpened still true only when the dialog closes some other
                    // way. The instance is then dropped, and mUrl is loaded, or baseUrl if mUrl is
                    // null or empty.
                    if (!dialogOpened) {
                        showMenuNoteDialog();
                        return;
                    }
                    dialogOpened = false;
                    mLoginNotifyDialog = null;
                    showMenuNoteDialog();
                    Logger.logDebug(TAG, "showLoginNotifyDialog", "OnDismissListener", "homePage =", storeConfig.baseUrl);
                    if ((null == mUrl) || "".equals(mUrl)) {
                        loadMainUrl(storeConfig.baseUrl);
                    } else {
                        loadMainUrl(mUrl);
                    }
                }
            });
        }
        mLoginNotifyDialog.show();
        dialogOpened = true;
    }

    /**
     * Menuメモダイアログ表示
     */
    private void showMenuNoteDialog() {
        // When the check does not skip it, a new dialog is built each time and follows the same
        // stop-time deferral as the other dialogs, parked as DIALOG_TYPE_MENU_NOTE.
        if (checkNextHideMenuNoteFlag()) {
            return;
        }
        mMenuNoteDialog = new CommonDialogBuilder(this).setTitle(R.string.menu_note_title).setCancelable(false).create();
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.menu_note_layout, null, false);

        mMenuNoteDialog.setView(layout);

        final Button btnOk = (Button)layout.findViewById(R.id.btnOk);
        final CheckBox noteCheckBox = (CheckBox)layout.findViewById(R.id.nextHideCheckBox);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!dialogOpened) {
                    return;
                }
                dialogOpened = false;
                // チェックボタンが選択された場合、次回非表示を設定する
                if (noteCheckBox.isChecked()) {
                    // Saved only when the box is ticked, so unticking never writes false.
                    setNextHideMenuNoteFlag(true);
                }
                if ((null != mMenuNoteDialog) && (mMenuNoteDialog.isShowing())) {
                    mMenuNoteDialog.dismiss();
                }
            }
        });
        if (mIsDoingStop) {
            mHasDialogToShow = true;
            mDialogType = DIALOG_TYPE_MENU_NOTE;
        } else {
            dialogOpened = true;
            mMenuNoteDialog.show();
        }
    }

    /**
     * Menuメモ次回表示フラグの判定
     */
    private boolean checkNextHideMenuNoteFlag() {
        // 常に非表示
        return true;
    }

    /**
     * Menuメモ次回表示フラグの設定
     */
    private void setNextHideMenuNoteFlag(final boolean isHide) {
        // Writes to the private menuPreFile preferences. commit writes synchronously on the
        // calling thread.
        final SharedPreferences menuSharedPreference = getSharedPreferences(STR_MENU_PREF_FILE_NAME, MODE_PRIVATE);
        final SharedPreferences.Editor editor = menuSharedPreference.edit();
        editor.putBoolean(NEXT_HIDE_MENU_NOTE_FLAG, isHide);
        editor.commit();
    }

    /**
     * Methods marked JavascriptInterface are called by page script on a thread other than the UI
     * thread, so each one posts its WebView work to mHandler.
     */
    class FooterManager {
        private Context con;

        public FooterManager(final Context value) {
            con = value;
        }

        @JavascriptInterface
        public void loadMain(final String url) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadMainUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void execScript(final String url) {
            // Does the same as loadMain: the string goes to loadMainUrl, so a javascript: URL
            // passed here runs in the main WebView.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadMainUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void loadFooter(final String url) {
            // Loads the footer URL and, separately, makes the footer visible. The visibility
            // change is posted from a new thread, so it may reach the handler before or after the
            // load.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadFooterUrl(url);
                }
            });

            // フッターを表示
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFooterWebView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }).start();

        }
    }

    /**
     * エスケープ対象文字の前にバックスラッシュを付ける
     *
     * @param context
     * @param userAgentString
     * @return
     */
    private String escapeUserAgentString(final Context context, final String userAgentString) {
        // Null or empty input is returned unchanged. Each character is compared with the first
        // character of every R.array.escapekey entry, and a match gets a backslash before it.
        // Example with '(' and ';' listed: "A(B;C" becomes "A\(B\;C".
        final Resources rs = context.getResources();
        final String[] escapeKey = rs.getStringArray(R.array.escapekey);
        String retString = null;
        if (userAgentString == null || "".equals(userAgentString)) {
            return userAgentString;
        }
        final StringBuffer sb = new StringBuffer();
        // Six times the length is only an initial capacity. The result is at most twice as long as
        // the input.
        sb.ensureCapacity(userAgentString.length() * 6);
        for (int i = 0; i < userAgentString.length(); i++) {
            final char searchChar = userAgentString.charAt(i);
            boolean escaped = false;
            for (int j = 0; j < escapeKey.length; j++) {
                if (searchChar == escapeKey[j].charAt(0)) {
                    sb.append("\\");
                    sb.append(searchChar);
                    escaped = true;
                    break;
                }
            }
            if (!escaped) {
                sb.append(searchChar);
            }
        }
        retString = sb.toString();
        return retString;
    }

    /**
     * WebViewの履歴を復元
     *
     * @param state
     */
    public void restoreHistory(final Bundle state) {
        // Restores the back/forward list from the bundle. A null result means nothing was
        // restored, and the method stops there.
        final WebBackForwardList list = mStoreWebView.restoreState(state);
        if (list == null) {
            return;
        }

        // If the bundle holds a currentPicture path, that file is deleted. A SecurityException
        // during the delete is only logged.
        if (state.containsKey(CURRPICTURE)) {
            final File pic = new File(state.getString(CURRPICTURE));
            try {
                pic.delete();
            } catch (final SecurityException e) {
                Logger.logErrorWithThrowable(TAG, e, "Security Exception.");
            }
        }
    }
}
