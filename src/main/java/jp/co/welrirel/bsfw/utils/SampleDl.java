/*
 * Shows a trial-download screen: it reads a content URL and a network value from the launching
 * intent, binds to the download service, starts a sample download and shows a progress dialog with
 * a cancel button. The service reports back through downloadCallback. Completion opens the viewer
 * and finishes the activity, while the error, cancel and login callbacks close the dialog and
 * finish, either directly or after an error dialog. The downloading flag gates all those callbacks
 * and decides whether onDestroy sends a cancel. dialogShowing and the single dialog field allow
 * the progress dialog to open at most once, and every error dialog finishes the activity when it
 * is dismissed.
 */
package jp.co.welrirel.bsfw.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.welrirel.bsfw.serversync.DownloadCallback;
import jp.co.welrirel.bsfw.serversync.ISCDownloadService;
import jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs.CommonDialogBuilder;
import jp.co.welrirel.util.ResourceIds.DrawableIds;
import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.ResourceId;
import jp.co.welrirel.util.ResourceIds.StringIds;
import app.log.Logger;

/** おためしダウンロード画面 */
public class SampleDl extends Activity {
    /** ログ用タグ */
    private static final String TAG = SampleDl.class.getSimpleName();

    /* 定数群 */
    /** 起動Intent:Url Key */
    public static final String KEY_URL = "url";

    /** 起動Intent:Network Key */
    public static final String KEY_NETWORK = "network";

    /** ダウンロードサービスのクッキー */
    private static int cookie = 0;

    /* エラーコード */
    /** サービス接続エラー */
    private static final int ERROR_SERVICE = 70036;

    /** 起動Intent指定不足エラー */
    private static final int ERROR_TIMEOUT = 50011;

    /**
     * サービス接続用オブジェクト。<br/>
     * サービスとの接続状態を取得する。
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs after the bind from onCreate succeeds. The cookie must be obtained first because it
        // is passed to registerCallback, downloadSampleContent and every later
        // cancelSampleDownload call.
        @Override
        public void onServiceConnected(ComponentName compName, IBinder service) {
            // Set before any failure check, so onDestroy still unbinds even when the setup below
            // fails.
            bound.set(true);

            downloadService = ISCDownloadService.ISCDownloadServiceStub.asInterface(service);

            // A null interface ends setup here; the error dialog shown finishes the activity once
            // it is dismissed.
            if (downloadService == null) {
                ErrorLogger.logVerbose(TAG, "mDownloadService == null");
                showTimeoutDialog(ERROR_SERVICE);
                return;
            }

            ErrorLogger.logInfo(TAG, "mDlConnection is created.");

            // クッキー取得
            try {
                // cookie is a static field, so it is shared by every instance of this activity in
                // the process and is read again by the cancel paths and by finishTask's log.
                cookie = downloadService.getCookie();

                ErrorLogger.logError(TAG, "cookie=" + cookie);
            } catch (RemoteException e) {
                e.printStackTrace();
                ErrorLogger.logVerbose(TAG, "RemoteException");
                showTimeoutDialog(ERROR_SERVICE);
                return;
            }
            // コールバック登録
            try {
                // Registration happens before downloadSampleContent, so the callback is already in
                // place when the download starts.
                downloadService.registerCallback(cookie, downloadCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
                ErrorLogger.logVerbose(TAG, "RemoteException");
                showTimeoutDialog(ERROR_SERVICE);
                return;
            }

            // Set before the start call, so callbacks that arrive during or right after
            // downloadSampleContent pass their downloading checks instead of being skipped.
            downloading.set(true);
            // ダウンロード開始
            try {
                downloadService.downloadSampleContent(cookie, contentUrl, networkValue);
            } catch (RemoteException e) {
                e.printStackTrace();
                // Clearing the flag on failure makes later callbacks return early and stops
                // onDestroy from sending a cancel.
                downloading.set(false);
                showTimeoutDialog(ERROR_SERVICE);
            }

            // Reached on both success and start failure. After a failure, showTimeoutDialog has
            // already set dialogShowing, so showStartDialog returns without opening the progress
            // dialog.
            showStartDialog();
        }

        // Clearing bound stops onDestroy from unbinding, and the error dialog finishes the
        // activity once it is dismissed.
        @Override
        public void onServiceDisconnected(ComponentName compName) {
            bound.set(false);

            if (downloadService == null) {
                ErrorLogger.logError(TAG, "mDownloadService == null");
            }
            showTimeoutDialog(ERROR_SERVICE);
        }
    };

    /**
     * ダウンロードサービスへ接続するためのIF
     */
    private ISCDownloadService downloadService = null;

    /** ダウンロード実行状態 */
    private AtomicBoolean downloading = new AtomicBoolean(false);

    /** 接続フラグ */
    private AtomicBoolean bound = new AtomicBoolean(false);

    /**
     * ダウンロードサービスからのコールバック<br/>
     * ダウンロードサービスの処理が完了した際はこのメソッドが呼び出される。
     */
    private DownloadCallback downloadCallback = new DownloadCallback.CloudShelfCallbackStub() {

        // Only the sample-download callbacks below act; this and the other shelf and group
        // notifications are left empty.
        @Override
        public void onStatusChanged(int intParam) {
        }

        @Override
        public void onMaxDisplayCountChanged(int maxDisplayCount) {
        }

        /**
         * サンプルダウンロード完了コールバック<br/>
         * サービスからの通知で呼び出されます
         *
         * @param contentsId
         *            コンテンツID
         */
        @Override
        public void onSampleDownloadFinished(String contentsId) {
            ErrorLogger.logInfo(TAG, "onSampleDownloadFinished check. contentsId = " + contentsId);

            // finishTask and a failed start both clear downloading, so a completion that arrives
            // after either of them is ignored.
            if (!downloading.get()) {
                ErrorLogger.logVerbose(TAG, "skip this callback");
                return;
            }
            // The viewer is launched before finishTask, so it starts while this activity is still
            // alive.
            dismissDialog();
            launchViewer();
            finishTask();
        }

        /**
         * サンプルダウンロードエラーコールバック<br/>
         * サービスからの通知で呼び出されます
         *
         * @param errorCode
         *            エラーコード
         */
        @Override
        public void onSampleDownloadError(int errorCode) {
            ErrorLogger.logInfo(TAG, "onSampleDownloadError check.");

            if (!downloading.get()) {
                ErrorLogger.logVerbose(TAG, "skip this callback");
                return;
            }
            // The error dialog replaces the progress dialog. Because it is not cancelable, it
            // closes only through its OK button, and that dismissal finishes the activity.
            dismissDialog();
            showErrorDialog(errorCode);
        }

        /**
         * サンプルダウンロードキャンセルコールバック<br/>
         * サービスからの通知で呼び出されます
         */
        @Override
        public void onSampleDownloadCanceled() {
            ErrorLogger.logInfo(TAG, "onSampleDownloadCanceled check.");

            if (!downloading.get()) {
                ErrorLogger.logVerbose(TAG, "skip this callback");
                return;
            }
            // A cancel notification closes the dialog and ends the screen with no error message.
            dismissDialog();
            finishTask();
        }

        /**
        * サンプルダウンロード開始コールバック。
        */
       @Override
       public void onSampleDownloadStarted() {
           ErrorLogger.logInfo(TAG, "onSampleDownloadStarted check.");

           if (!downloading.get()) {
               ErrorLogger.logVerbose(TAG, "skip this callback");
           }
       }

       /**
        * ログイン画面表示コールバック。
        */
       @Override
       public void launchLoginUrl(String contentsId) {
           ErrorLogger.logInfo(TAG, "launchLoginUrl check.");

           if (!downloading.get()) {
               ErrorLogger.logVerbose(TAG, "skip this callback");
               return;
           }
           // This notification only closes the dialog and finishes; contentsId is not used.
           dismissDialog();
           finishTask();
       }

       @Override
       public void onShelfSyncFinished(String shelfKey, boolean isSuccess, int syncTime) {
       }

       @Override
       public void onRecordCountChanged(int maxDisplayCount, int clRecodeCount) {
       }

       @Override
       public void onCloudShelfOrderChanged(int isChanged) {
       }

       @Override
       public void onShelvesDeleted(int deletedCount, int currentCount) {
       }

       @Override
       public void onShelvesAdded(int addCount, int currentCount) {
       }

       @Override
       public void onGroupsAdded(int addCount) {
       }

       @Override
       public void onGroupsDeleted(int deletedCount, int currentCount) {
       }

       @Override
       public void onShelfOrderChanged(int seq) {
       }

       @Override
       public void onGroupNameUpdated(int seq) {
       }

       @Override
       public void onGroupCountChanged(int groupCount) {
       }
    };

    /** メインActivity保持用 */
    private Activity activity;

    /** ダイアログ */
    private AlertDialog dialog;

    /** コンテンツ取得URL */
    private String contentUrl;

    /** ネットワーク取得状態 */
    private String networkValue;

    /**
     * ダイアログの二重表示判定用フラグ(ダイアログが表示されていたらtrue)。
     */
    private AtomicBoolean dialogShowing = new AtomicBoolean(false);

    /**
     * 起動時に呼ばれる。
     *
     * @param savedInstanceState
     *            インスタンス
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity refers to this same instance and is the context passed to the error and start
        // dialog builders.
        activity = this;
        Intent intent = getIntent();

        // Both values start as null, so a missing extras bundle or a missing key is caught by the
        // check below.
        contentUrl = null;
        networkValue = null;

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            contentUrl = getIntent().getExtras().getString(KEY_URL);
        }

        bundle = intent.getExtras();

        if (bundle != null) {
            networkValue = getIntent().getExtras().getString(KEY_NETWORK);
        }

        // KEY_URLまたはKEY_NETWORK値が取得できなかったときはタイムアウトダイアログ表示
        if (contentUrl == null || networkValue == null) {
            // When either extra is missing, no service is bound; the error dialog finishes the
            // activity once it is dismissed.
            showTimeoutDialog(ERROR_TIMEOUT);
            return;
        }
        // The service is found by an action equal to the interface's class name, limited to one
        // package. BIND_AUTO_CREATE creates the service if needed, and setup continues in
        // onServiceConnected.
        Intent downloadServiceIntent = new Intent(ISCDownloadService.class.getName());
        downloadServiceIntent.setPackage("jp.co.welrirel.exapps");
        this.bindService(downloadServiceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * 終了時に呼ばれる。
     */
    @Override
    protected void onDestroy() {
        // Teardown runs in order: unregister the callback, cancel a download still marked as
        // running, then unbind. A RemoteException in the first two steps is only printed, and
        // unbinding still happens.
        ErrorLogger.logInfo(TAG, "onDestory");

        if (downloadService != null) {
            try {
                downloadService.unregisterCallback(downloadCallback);

                if (downloading.get()) {
                    downloadService.cancelSampleDownload(cookie);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // getAndSet makes unbinding happen at most once. It is skipped after onServiceDisconnected
        // and when onCreate never bound.
        if (bound.getAndSet(false)) {
            unbindService(serviceConnection);
        }

        super.onDestroy();
    }

    /**
     * Intent指定受け。
     *
     * @param intent
     *            Intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // A new launch intent is only logged, so the running download keeps the URL and network
        // value read in onCreate.
        ErrorLogger.logError(TAG, "onNewIntent:");
        ErrorLogger.logError(TAG, "ignore new task...");
    }

    /**
     * 開始時に処理を行う。
     */
    @Override
    protected void onStart() {
        ErrorLogger.logInfo(TAG, "onStart");
        super.onStart();
    }

    /**
     * 停止時に処理を行う。
     */
    @Override
    protected void onStop() {
        ErrorLogger.logInfo(TAG, "onStop");
        super.onStop();
    }

    /**
     * 処理終了を通知する
     */
    private void finishTask() {
        ErrorLogger.logInfo(TAG, "finish task... cookie=" + cookie);

        // Clearing downloading before finish makes every later service callback return early and
        // stops onDestroy from sending a cancel.
        downloading.set(false);
        finish();
    }

    /**
     * エラーダイアログ表示。
     *
     * @param errorNum
     *            エラー番号
     */
    private synchronized void showErrorDialog(final int errorNum) {
        // Replaces whatever dialog is held with an error dialog for errorNum, whose title and
        // message come from loadErrorMessage.
        String title = null;
        String message = null;

        // Setting dialogShowing here stops a later showStartDialog from opening. An earlier dialog
        // is only logged, and this dialog is shown anyway.
        if (dialogShowing.getAndSet(true)) {
            ErrorLogger.logInfo(TAG, "Already showing dialog");
        }

        // 手動生成したダイアログがあれば破棄
        if (dialog != null) {
            // If the held dialog is the progress dialog, its dismiss listener asks the service to
            // cancel the download.
            dialog.dismiss();
        }

        // エラーメッセージ読み込み
        String[] msgs = loadErrorMessage(errorNum);
        title = msgs[0];
        message = msgs[1];

        // 生成
        dialog = new CommonDialogBuilder(this.activity).setMessage(message).setPositiveButton(
                StringIds.dialog_ok, new DialogInterface.OnClickListener() {
                    // The OK handler only logs. Closing the dialog fires the dismiss listener, and
                    // that listener is what finishes the activity.
                    public void onClick(DialogInterface dialog, int id) {
                        Logger.logDebug(TAG, "Alert PositiveButton clicked");
                    }
                }).setTitle(title).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Logger.logDebug(TAG, "SAMPLE_DOWNLOAD_ERROR", "alertDialog.OnDismissListener");
                finishTask();
            }
        });
        dialog.show();
    }

    /**
     * エラーダイアログ管理。
     *
     * @param errorNum
     *            エラー番号
     */
    private synchronized void showTimeoutDialog(final int errorNum) {
        // Follows the same steps as showErrorDialog and is used for setup and connection failures
        // (ERROR_SERVICE, ERROR_TIMEOUT). It builds with this instead of the activity field, but
        // both refer to the same object.
        String title = null;
        String message = null;

        if (dialogShowing.getAndSet(true)) {
            ErrorLogger.logInfo(TAG, "Already showing dialog...");
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        // エラーメッセージ読み込み
        String[] msgs = loadErrorMessage(errorNum);
        title = msgs[0];
        message = msgs[1];

        // 生成
        dialog = new CommonDialogBuilder(this).setTitle(title).setIcon(
                android.R.drawable.ic_dialog_alert).setMessage(message)
                .setCancelable(false).setPositiveButton(StringIds.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Logger.logDebug(TAG, "PositiveButton clicked");
                            }
                        }).create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                Logger.logDebug(TAG, "displayTimeOutDialog", "mTimeOutDialog.OnDismissListener");
                // Because dismissal finishes the activity, a setup failure always ends the screen
                // once the user presses OK.
                finishTask();
            }
        });
        dialog.show();
    }

    /**
     * ダイアログ表示。
     */
    private synchronized void showStartDialog() {
        // Only the first call gets past this check, and the flag is never cleared. An earlier
        // error dialog therefore blocks the progress dialog, and the progress dialog opens at most
        // once per activity.
        if (dialogShowing.getAndSet(true)) {
            ErrorLogger.logInfo(TAG, "Already showing dialog");
            return;
        }

        // A second guard: if any dialog has already been built, no progress dialog is added.
        if (dialog != null) {
            ErrorLogger.logInfo(TAG, "dialog already opened");
            return;
        }

        // コンテンツのキャンセル
        LinearLayout contentsLayout = (LinearLayout) LayoutInflater.from(this).inflate(
                LayoutIds.sample_download_dialog, null);
        Button cancelButton = (Button) contentsLayout.findViewById(ResourceId.cancel_button);

        // The dialog is not cancelable, so this button is its way to stop the download. It only
        // asks the service to cancel; the dialog closes later when a callback calls dismissDialog,
        // or right away if the call throws.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    downloadService.cancelSampleDownload(cookie);
                } catch (Exception e) {
                    Logger.logErrorWithThrowable(TAG, e, "cancelSampleDownload method failed.");
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        });

        // 生成
        dialog = new CommonDialogBuilder(activity).setView(
                contentsLayout).setTitle(StringIds.sample_download_title).setIcon(
                DrawableIds.sample_download_icon).setCancelable(false).create();

        // Any dismissal, including dismissDialog from the finished, error, cancel and login
        // callbacks, sends cancelSampleDownload. Failures are only logged.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    Logger.logDebug(TAG, "SAMPLE_DOWNLOAD_STARTED",
                            "alertDialog.OnDismissListener");
                    downloadService.cancelSampleDownload(cookie);
                } catch (Exception e) {
                    Logger.logErrorWithThrowable(TAG, e, "cancelSampleDownload method failed.");
                }
            }
        });
        dialog.show();
    }

    /**
     * ダイアログ破棄
     */
    private synchronized void dismissDialog() {
        // dialog stays null until one of the show methods builds it. Dismissing the progress
        // dialog here fires its listener, which sends cancelSampleDownload.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * エラーメッセージ読み込み
     *
     * @param errorNum
     *            エラー番号
     * @return 0番目要素がtitle 1番目要素がmessage
     */
    private String[] loadErrorMessage(final int errorNum) {
        // Looks up error text through a content provider. The error number is passed as the
        // selection string, and columns 0 and 1 of the first row are read as title and message.
        String[] returnArray = new String[2];
        String title = null;
        String message = null;

        Uri uri = Uri.parse("content://jp.co.welrirel.messagemanager.MessageManager/");
        Cursor cur = getBaseContext().getContentResolver().query(uri, null, Integer.toString(
                errorNum), null,
                null);
        if (cur != null && cur.moveToNext()) {
            // タイトルとメッセージを変更
            title = cur.getString(0);
            message = cur.getString(1);
        } else {
            // Used when the cursor is null or empty. For errorNum 70036 this gives the title
            // "unkown error" and the message "error code=70036".
            ErrorLogger.logError(TAG, "not title and message when the errorNum is " + errorNum);
            title = "unkown error";
            message = "error code=" + errorNum;
        }

        // The cursor is closed in both branches, after its values have been read.
        if (cur != null) {
            cur.close();
        }
        returnArray[0] = title;
        returnArray[1] = message;

        return returnArray;
    }

    /**
     * ビューア起動<br/>
     */
    private void launchViewer() {
        // 引数情報の作成
        final String KEY_CONTENT_ID = "ContentID";
        // The viewer gets three string extras: ContentID is OTAMESHI, while MarkerID and URL are
        // empty. The local KEY_URL shadows the class constant, so the key sent is "URL", not
        // "url".
        final String KEY_MARKER_ID = "MarkerID";
        final String KEY_URL = "URL";
        final String VALUE_CONTENT_ID = "OTAMESHI";
        final String VALUE_MARKER_ID = "";
        final String VALUE_URL = "";

        // キーと値の組
        String[][] arrayTag = new String[3][2];

        arrayTag[0][0] = KEY_CONTENT_ID;
        arrayTag[0][1] = VALUE_CONTENT_ID;
        arrayTag[1][0] = KEY_MARKER_ID;
        arrayTag[1][1] = VALUE_MARKER_ID;
        arrayTag[2][0] = KEY_URL;
        arrayTag[2][1] = VALUE_URL;

        // Each key/value row becomes one extra on an explicit intent to ViewWrapperActivity.
        Intent intent = new Intent();
        for (String[] element : arrayTag) {
            intent.putExtra(element[0], element[1]);
        }
        intent.setClass(this, ViewWrapperActivity.class);

        // ビューアを起動する
        startActivity(intent);

        ErrorLogger.logInfo(TAG, "activity started");
    }
}
