/*
 * Resolves a content item from the starting intent, checks it, and hands it to an XMDF viewer, a
 * dotbook viewer or any app that matches its MIME type, then finishes once that viewer returns.
 * handleIntent loads the content fields and the app type, and prepareContentState derives the
 * limit state and whether a time check is needed. onResume then shows an error dialog or calls
 * retryOpen. retryOpen either calls verifyUsbState and openContents directly, or first runs a
 * server time check on a worker thread whose result is posted back through the handler. After a
 * launch, isDisplayedView and a stored content ID record that a viewer is showing, and an HDMI
 * receiver can close it. Failures are reported through dialogs built in onCreateDialog, whose
 * buttons reset that state and finish.
 */
package jp.co.welrirel.exapps.view.wrapper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import java.io.File;

import bsfw.client.BsfwClient;
import config.ApiConfig;
import jp.co.welrirel.android.xmdf.BookView;
import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.bsfw.cmc.manager.CacheBridge;
import jp.co.welrirel.bsfw.serversync.apis.ServerTimeChecker;
import jp.co.welrirel.bsfw.serversync.service.CloudShelfSyncService;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;
import jp.co.welrirel.xmdf.xmdfng.util.DialogUtil;
import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;
import app.log.Logger;
import app.viewer.error.ViewerException;

/**
 * コンテンツ起動クラス
 *
 */
public class ViewWrapperActivity extends BaseActivity {
    /** Tag */
    private static final String TAG = ViewWrapperActivity.class.getSimpleName();
    /** 連携用のコンテントIDIntentキー */
    private static final String EXTRA_CONTENT_ID = "ContentID";
    /** 連携用のマーカーIDIntentキー */
    private static final String EXTRA_MARKER_ID = "MarkerID";
    /** 閲覧画面閉じるダイアログID */
    private static final int DIALOG_CLOSE_VIEWER = 0x7ffffffe;
    /** システムエラー用ダイアログID */
    private static final int DIALOG_SYSTEM_ERROR = 0x7ffffffc;
    /** 認証エラーダイアログID */
    private static final int DIALOG_VERIFY_ERROR = 0x7ffffffb;
    /** USB数チェックエラーダイアログID */
    private static final int DIALOG_USB_DEBUG_ERROR = 0x7ffffffa;
    /** 制限状態エラーダイアログID */
    private static final int DIALOG_LIMIT_STATE_ERROR = 0x7ffffff9;
    /** サブビューアなどが無い場合に表示されるダイアログ */
    private static final int DIALOG_OPEN_ERROR = 0x7ffffff8;
    /** ActivityNotFoundExceptionが表示されるダイアログ */
    private static final int DIALOG_APP_NOT_FOUND = 0x7ffffff6;
    /** フォント準備前に表示されるダイアログ */
    private static final int DIALOG_SETTING_ERROR = 0x7ffffff5;

    /** スクリーンショット無効化アクション */
    private static final String ACTION_DISABLE_SCREENSHOT = "jp.co.welrirel.android.intent.action.DISABLE_SCREENSHOT";

    /** スクリーンショット無効化対象のパッケージ名キー */
    private static final String EXTRA_DISABLE_PACKAGE_ACTIVITY_NAME = "jp.co.welrirel.android.intent.extra.disable.PACKAGE_ACTIVITY_NAME";

    /** 値未設定の場合を示す */
    private static final int UNSET_VALUE = -1;
    /** AppType:xmdf */
    private static final int APP_TYPE_NORMAL = 0;
    /** AppType:dotbook */
    private static final int APP_TYPE_SPECIAL = 1;
    /** AppType:other */
    private static final int APP_TYPE_OTHER = 2;

    /** view_wrapper SharedPreferences キー **/
    public static final String PREFS_NAME = "view_wrapper";
    /** (view_wrapper) 表示中のコンテンツID */
    public static final String PREF_KEY_CONTENT_ID = "contentsId";
    /**
     * 閲覧画面終了かどうかフラグ（true:閉じる、false:閉じない）のキーを示す。
     */
    public static final String EXTRA_CLOSE_VIEWER = "CloseViewerFlag";
    /**
     * hdmiにより閲覧画面を閉じるか。
     */
    public static final String EXTRA_CLOSE_VIEWER_BY_HDMI = "CloseViewerByHdmiFlag";

    /** コンテンツID */
    private String contentId;
    /** ファイルアクセス用のPath */
    private String filePath;
    /** コンテンツType */
    private int contentType;
    /** MarkerID */
    private String markerId;
    /** MIME Type */
    private String mimeType;
    /** リミットチェックなどが必要いるかどうか */
    private boolean hasLimitContents = false;
    /** SparseArray<Dialog>. */
    private SparseArray<Dialog> shownDialogs = new SparseArray<Dialog>();
    /** ビューワエクセプション */
    private ViewerException viewerException = null;
    /** 時間チェッククラス */
    ServerTimeChecker serverTimeChecker = null;
    /** 時間チェック用スレッド **/
    private Thread timeCheckThread = null;
    /** 時間チェックエラーコード */
    private int timeCheckError = 0;
    /**
     * コンテンツ制限を判断中に表示するプログレスダイアログ
     */
    private ProgressDialog limitProgressDialog = null;
    /**
     * AppType: 0:xmdf, 1:dotbook, 2:other
     */
    private int appType = UNSET_VALUE;
    /** 閲覧画面を表示したか **/
    boolean isDisplayedView = false;
    /** 表示中のコンテンツ種別を保持する */
    SharedPreferences prefs = null;
    /** 制限状態 **/
    private int contentLimitState = 0;
    /** HDMI受信board */
    private ViewWrapperHdmiReceiver hdmiReceiver = null;
    /** HDMI受信board登録済みフラグ */
    private boolean hdmiReceiverRegistered = false;

    /** 「閉じる」ボタン押下イベント */
    private DialogInterface.OnDismissListener retryDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Removing rather than only dismissing makes the next showDialog(DIALOG_CLOSE_VIEWER)
            // call onCreateDialog again, so the dialog is rebuilt from whatever viewerException
            // holds at that time.
            removeDialog(DIALOG_CLOSE_VIEWER);
        }
    };
    /** 何もしないイベント */
    private DialogInterface.OnDismissListener emptyDismissListener = new DialogInterface.OnDismissListener() {

        // Passed where the dialog helpers take a dismiss listener but dismissal needs no
        // follow-up; the click listeners handing each button do the actual work.
        @Override
        public void onDismiss(DialogInterface dialog) {
            // 何もしない。
        }
    };
    /**
     * プログレスダイアログ表示メッセージ
     */
    private final int MSG_SHOW_PROGRESS = 1;
    /**
     * Handleクラス
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the thread that created the activity, so the dialog is built there;
            // startTimeCheck posts this message with a 1000 ms delay, and dismissProgressDialog
            // removes it, so the dialog appears only when a check is still running after one
            // second.
            if (msg.what == MSG_SHOW_PROGRESS) {
                // コンテンツ制限確認中のプログレスダイアログ表示
                limitProgressDialog = DialogUtil.createProgressDialog(ViewWrapperActivity.this,
                        getString(ResourceIds.StringIds.limit_check_progress), null);
                limitProgressDialog.show();
            }
            super.handleMessage(msg);
        }
    };
    /**
     * タイムチェックを行うスレッド
     */
    private Runnable timeCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on timeCheckThread; the checker is created lazily and kept in the field so
            // onPause can call checkTime on the same instance.
            if (serverTimeChecker == null) {
                serverTimeChecker = new ServerTimeChecker(getApplicationContext());
            }
            // verifyTime blocks this worker thread; the raw code is kept in timeCheckError because
            // onCreateDialog also formats it into the system and verify error messages.
            timeCheckError = serverTimeChecker.verifyTime();
            Logger.logDebug(TAG, "mCheckTime.CheckTimeMW() checkerr = " + timeCheckError);
            // No UI work happens here; the result is handed to the handler so
            // afterTimeCheckRunnable runs on the activity's thread.
            handler.post(afterTimeCheckRunnable);
        }
    };
    /**
     * タイムチェック完了後動作スレッド
     */
    private Runnable afterTimeCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Also cancels the delayed progress message, so a check that finishes within one
            // second never shows the dialog.
            dismissProgressDialog();
            // サーバー接続確認結果の分岐
            int errorCategory = ServerTimeChecker.truncateToSecond(timeCheckError);
            // The switch uses the category returned by truncateToSecond, while the dialogs and
            // exceptions below keep the raw timeCheckError.
            switch (errorCategory) {
            case 0:
                // Category 0 continues the normal path: a true result from verifyUsbState means
                // the USB dialog is already showing, so openContents runs only on false.
                try {
                    if (!verifyUsbState()) {
                        openContents();
                    }
                } catch (Exception e) {
                    onViewerException(e);
                }
                break;
            case 10000:
            case 72000:
                Logger.logDebug(TAG, "SCCheckTime.ERROR_CATEGORY_SYSTEM || " + "SCCheckTime.ERROR_CATEGORY_LOGIN");
                // Only the exact raw code 10001 gets the system error dialog with its activation
                // button; any other code in these two categories becomes ViewerException 79018
                // carrying the raw code as detail.
                if (10001 == timeCheckError) {
                    showDialog(DIALOG_SYSTEM_ERROR);
                } else {
                    onViewerException(new ViewerException(79018, String.valueOf(timeCheckError)));
                }
                break;
            case 40000:
            case 62000:
                Logger.logDebug(TAG, "SCCheckTime.ERROR_CATEGORY_VERIFY or " + "SCCheckTime.ERROR_CATEGORY_SSL");
                // Both categories share one dialog whose positive button opens the system date
                // settings screen.
                showDialog(DIALOG_VERIFY_ERROR);
                break;
            case 52000:
                Logger.logDebug(TAG, "SCCheckTime.ERROR_CATEGORY_SERVER");
                // Unlike the default branch, the raw code is not attached to this exception.
                onViewerException(new ViewerException(79011));
                break;
            default:
                Logger.logDebug(TAG, "SCCheckTime.ERROR error_code=" + errorCategory);
                onViewerException(new ViewerException(79011, String.valueOf(timeCheckError)));
                break;
            }
        }
    };

    /**
     * プログレスダイアログ停止
     */
    private void dismissProgressDialog() {
        // Removing the pending message first matters: without it the delayed message could still
        // create and show a progress dialog after this call.
        handler.removeMessages(MSG_SHOW_PROGRESS);
        if (limitProgressDialog != null) {
            Logger.logDebug(TAG, "mCheckLimitProgressDialog.dismiss();");
            limitProgressDialog.dismiss();
            // Cleared so a repeated call does nothing.
            limitProgressDialog = null;
        }
    }

    /**
     * インテントの処理
     */
    private void handleIntent(Intent intent) {
        // ViewerからmarkerIDを取得する。
        String contentsId = null;
        String markerId = null;
        // VIEW intents carry the content in their data URI and supply no marker; any other intent
        // supplies the content ID and marker ID as extras.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // gpApi連携 markerID指定なし
            contentsId = ViewerUtils.parseContentId(intent.getData().toString());
            if (contentsId == null) {
                contentsId = null;
            }
        } else {
            contentsId = intent.getStringExtra(EXTRA_CONTENT_ID);
            markerId = intent.getStringExtra(EXTRA_MARKER_ID);
        }
        Logger.logDebug(TAG, "contentsID=" + contentsId);
        if (markerId != null && markerId.length() > 0) {
            Logger.logDebug(TAG, "MarkID=" + markerId);
        }

        final ContentItem content = ContentQueries.getContent(getApplicationContext(), contentsId);
        // When no content is found for the ID, state is reset and the activity finishes before any
        // check or dialog runs.
        if (content == null) {
            appType = UNSET_VALUE;
            resetDisplayState();
            finish();
            return;
        }
        this.contentId = content.getContentId();
        // ViewerからmarkerIDを取得する。
        if (markerId != null && markerId.length() > 0) {
            // The field is only overwritten by a non-empty marker, so a marker from an earlier
            // intent stays in place when a later intent has none.
            this.markerId = markerId;
        }
        this.filePath = content.getFilePath();
        this.mimeType = content.getMimeType();
        this.contentType = content.getType();
        // Defaults to the other type; when both helpers match, the XMDF check wins because it is
        // tested first.
        appType = APP_TYPE_OTHER;
        if (XmdfIntentHelper.isXmdfMimeType(mimeType)) {
            appType = APP_TYPE_NORMAL;
        } else if (DotbookIntentFactory.isDotbookMimeType(mimeType)) {
            appType = APP_TYPE_SPECIAL;
        }
        Logger.logDebug(TAG, "mimetype=" + mimeType + ", apptype=" + appType);

        // gpApis連携のブックマーク
        if (appType != APP_TYPE_NORMAL && Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Only non-XMDF content opened through a VIEW intent takes its start position from the
            // link; createBookmarkIntent prefers this field over stored bookmarks.
            BookmarkInfo bookmarkinfo = ViewerUtils.parseGpBookLink(intent.getData().toString());
            Logger.logDebug(TAG, "bookmark = " + bookmarkinfo.getCurrentPosition());
            bookmark = bookmarkinfo.getCurrentPosition();
        }
        // コンテント状態更新
        prepareContentState();
    }

    /**
     * HDMIにより閲覧画面を閉じ、HDMI制限ダイアログを表示する。
     */
    private void launchHdmiDialog() {
        Intent activityIntent = new Intent();
        // An explicit component in this app's package, so only the HDMI dialog activity receives
        // this intent.
        activityIntent.setClassName(getPackageName(), ViewWrapperHdmiDialogActivity.class.getName());
        startActivity(activityIntent);
    }

    /** stateキー */
    private final String stateKey = "state";
    /** ブックマークID(gpApisからのカレントポジション) */
    private String bookmark = null;
    /** onPause()呼び出し済みフラグ */
    private boolean isPaused = false;

    /**
     * 時間チェックスレッド開始
     */
    private void startTimeCheck() {
        handler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, 1000L);
        // Each call starts a new thread and replaces the field; onStop interrupts only the thread
        // the field holds at that time.
        timeCheckThread = new Thread(timeCheckRunnable);
        Logger.logDebug(TAG, "mTimeCheckThread start");
        timeCheckThread.start();
    }

    /**
     * コンテンツID初期化
     */
    private void resetDisplayState() {
        isDisplayedView = false;
        // Stores an empty content ID under the same key that registerHdmiReceiver fills for
        // content type 7; commit writes synchronously before the receiver is removed.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_CONTENT_ID, "");
        editor.commit();
        // HDMI受信board解除
        unregisterHdmiReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug(TAG, "onCreate().");
        isPaused = false;
        // スクリーンショットを無効化する。
        Intent intent = new Intent(ACTION_DISABLE_SCREENSHOT);
        // The broadcast names this package so a receiver of that action can disable screenshots
        // for it; it is sent before any intent handling, including on the HDMI close path.
        intent.putExtra(EXTRA_DISABLE_PACKAGE_ACTIVITY_NAME, getPackageName());
        sendBroadcast(intent);

        // prefs must be assigned before finishViewer or handleIntent, since both can reach
        // resetDisplayState, which edits it.
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final Intent startIntent = getIntent();
        // An intent flagged for HDMI closing finishes at once without loading any content.
        if (getIntent().getBooleanExtra(EXTRA_CLOSE_VIEWER_BY_HDMI, false)) {
            // HDMIによりビューアを閉じる。
            finishViewer();
            return;
        }
        handleIntent(startIntent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Starts from the base result, so an unhandled ID, or DIALOG_CLOSE_VIEWER with no pending
        // exception, returns what the base class gives.
        Dialog dialog = super.onCreateDialog(id);
        try {
            if (id == DIALOG_CLOSE_VIEWER) {
                if (viewerException != null) {
                    String[] msgs = ViewerUtils.getErrorMessages(this, viewerException.getErrorCode(),
                            viewerException.getDetailMessage());
                    dialog = DialogUtil.createSingleButtonDialog(this, msgs[1], msgs[0], finishClickListener,
                            retryDismissListener);
                    // The exception is consumed once the dialog is built; onViewerException
                    // removes the old dialog before showing, so each new exception yields a fresh
                    // dialog.
                    viewerException = null;
                }
            } else if (id == DIALOG_SYSTEM_ERROR) {
                // The raw time-check code is passed as the detail of the message text.
                String[] msgs = ViewerUtils.getErrorMessages(this, 79019, Integer.toString(timeCheckError));
                dialog = DialogUtil.createDialog(this, msgs[1], msgs[0], activateClickListener,
                        2, emptyDismissListener);
            } else if (id == DIALOG_VERIFY_ERROR) {
                String[] msgs = ViewerUtils.getErrorMessages(this, 79010, Integer.toString(timeCheckError));
                dialog = DialogUtil.createInfoDialog(this, msgs[1], msgs[0], dateSettingsClickListener,
                        2, emptyDismissListener);
            } else if (id == DIALOG_USB_DEBUG_ERROR) {
                String[] msgs = ViewerUtils.getErrorMessages(this, 79009, null);
                dialog = DialogUtil.createInfoDialog(this, msgs[1], msgs[0], usbDebugClickListener,
                        2, emptyDismissListener);
            } else if (id == DIALOG_OPEN_ERROR) {
                String[] msgs = ViewerUtils.getErrorMessages(this, 79998, null);
                dialog = DialogUtil.createInfoDialog(this, msgs[1], msgs[0], limitClickListener,
                        2, emptyDismissListener);
            } else if (id == DIALOG_APP_NOT_FOUND) {
                String[] msgs = ViewerUtils.getErrorMessages(this, 79997, null);
                String filePath = this.filePath;
                String title = msgs[1];
                // ピリオド区切りから後ろの文字だけ切り取り
                if (filePath.indexOf(".") != -1) {
                    title = filePath.substring(filePath.indexOf(".") + 1) + title;
                }
                // finishClickListener makes any button reset state and finish.
                dialog = DialogUtil.createInfoDialog(this, title, msgs[0], finishClickListener, 1,
                        emptyDismissListener);
            } else if (id == DIALOG_LIMIT_STATE_ERROR) {
                String[] msgs;
                // onResume opens this dialog only when contentLimitState, set from
                // CacheBridge.initFile, is below zero; each listed state picks a message ID and
                // detail code, and any other negative value falls back to 71004 with 90001.
                switch (contentLimitState) {
                case -1:// -1：Device上限エラー
                    msgs = ViewerUtils.getErrorMessages(this, 71004, "90101");
                    break;
                case -19:// -19：ハードウエアの上限エラー
                    msgs = ViewerUtils.getErrorMessages(this, 71004, "90102");
                    break;
                case -20:// -20：時間制限エラー
                    msgs = ViewerUtils.getErrorMessages(this, 71004, "90103");
                    break;
                case -21:// -21：多重起動エラー
                    msgs = ViewerUtils.getErrorMessages(this, 79012, "90104");
                    break;
                case -22:// -22：CheckInStatus が異常
                    msgs = ViewerUtils.getErrorMessages(this, 79016, "92008");
                    break;
                default:
                    msgs = ViewerUtils.getErrorMessages(this, 71004, "90001");
                    break;
                }
                dialog = DialogUtil.createSingleButtonDialog(this, msgs[1], msgs[0], finishClickListener,
                        retryDismissListener);
            } else if (id == DIALOG_SETTING_ERROR) {
                // Opening resumes when the font dialog is dismissed; when the helper returns no
                // dialog, retryOpen runs at once and this method returns null.
                dialog = FontSettings.showFontCopyErrorDialog(this, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        retryOpen();
                    }
                });
                if (dialog == null) {
                    // ダイアログが無いため、オープン処理を行う。
                    retryOpen();
                }
            }

            if (dialog != null) {
                // Only tracked dialogs are scanned by isShownDialog.
                shownDialogs.put(id, dialog);
            }

            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        isPaused = false;

        Logger.logDebug(TAG, "onDestroy().");

        // Drops the tracked dialogs, removes the managed error dialog and detaches the HDMI
        // receiver so it is not left registered after destruction.
        if (shownDialogs != null) {
            shownDialogs.clear();
        }
        closeDialog();
        // HDMI受信board解除
        unregisterHdmiReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent arriving while paused sets the shown flag, so the following onResume resets
        // state and finishes; when not paused, a set flag is cleared so onResume goes on to open
        // the content.
        Logger.logDebug(TAG, "onNewIntent().");

        // ビューア終了処理
        if (isPaused) {
            isDisplayedView = true;
            Logger.logDebug(TAG, "onNewIntent(): set isDisplayedView = true");
        } else {
            if (isDisplayedView) {
                isDisplayedView = false;
                Logger.logDebug(TAG, "onNewIntent(): set isDisplayedView = false");
            }
        }

        isPaused = false;
        if (intent.getBooleanExtra(EXTRA_CLOSE_VIEWER_BY_HDMI, false)) {
            // HDMIによりビューアを閉じる。
            finishViewer();
            return;
        }
        // Content fields are loaded from the new intent first; setIntent then makes getIntent,
        // used by createDefaultIntent and createBookmarkIntent, return it too.
        handleIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onNewIntent reads this flag; onStart, onResume, onStop and onDestroy clear it.
        isPaused = true;
        // 制限チェック中の場合はタイムチェックを実行する。
        if (hasLimitContents && serverTimeChecker != null) {
            serverTimeChecker.checkTime();
        }

        Logger.logDebug(TAG, "onPause().");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the flag written by onSaveInstanceState under the same key, so a recreated
        // activity that had launched a viewer finishes on resume instead of opening the content
        // again.
        isDisplayedView = savedInstanceState.getBoolean("IS_DISPLAYED_VIEW");
        Logger.logDebug(TAG,
                "onRestoreInstanceState() isDisplayedView = " + (isDisplayedView ? "true" : "false"));
    }

    @Override
    public void onResume() {
        super.onResume();

        isPaused = false;

        Logger.logDebug(TAG, "onResume().");

        Logger.logDebug(TAG, "onResume() begin. isDisplayedView=" + isDisplayedView);
        // すでに閲覧画面を表示済みの場合は、何もせずに閉じる。
        if (isDisplayedView) {
            // The flag is set once a viewer was launched, so coming back to this activity from the
            // viewer ends it.
            resetDisplayState();
            finish();
            Logger.logDebug(TAG, "onResume() end. isDisplayedView=" + isDisplayedView);
            return;
        }

        // ubチェックで失敗の場合、エラーダイアログ表示
        if (contentLimitState < 0) {
            // A negative limit state blocks opening entirely; the dialog's buttons reset state and
            // finish.
            showDialog(DIALOG_LIMIT_STATE_ERROR);
            return;
        }

        // Opening proceeds only when the font files check passes; otherwise the font dialog defers
        // retryOpen until it is dismissed.
        if (FontSettings.checkFontFiles(getApplicationContext())) {
            // フォント準備完了済みが確認できる場合
            retryOpen();
        } else {
            showDialog(DIALOG_SETTING_ERROR);
        }
        Logger.logDebug(TAG, "onResume() end. isDisplayedView=" + isDisplayedView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onRestoreInstanceState.
        outState.putBoolean("IS_DISPLAYED_VIEW", isDisplayedView);
        Logger.logDebug(TAG,
                "onSaveInstanceState() isDisplayedView = " + (isDisplayedView ? "true" : "false"));
    }

    @Override
    public void onStart() {
        super.onStart();
        isPaused = false;
        Logger.logDebug(TAG, "onStart().");
    }

    @Override
    public void onStop() {
        super.onStop();

        isPaused = false;

        Logger.logDebug(TAG, "onStop().");

        // スレッド停止
        if (timeCheckThread != null) {
            // Interrupting asks the worker to stop, and removing afterTimeCheckRunnable drops a
            // result already posted but not yet run, so no open or error dialog follows once the
            // activity is stopped.
            timeCheckThread.interrupt();
            timeCheckThread = null;
        }
        // ランナブル停止
        handler.removeCallbacks(afterTimeCheckRunnable);

        dismissProgressDialog();
    }

    // viewerException 発生時
    public void onViewerException(Exception e) {
        // Other exceptions are wrapped as ViewerException 70006 with the original as cause, so
        // viewerException always holds a ViewerException with an error code for onCreateDialog.
        if (!(e instanceof ViewerException)) {
            e = new ViewerException(70006, e);
        }
        viewerException = (ViewerException) e;

        Logger.logDebug(TAG, "onViewerException");
        e.printStackTrace();
        // Removing first forces onCreateDialog to build a new dialog from this exception instead
        // of reusing a cached one.
        removeDialog(DIALOG_CLOSE_VIEWER);
        showDialog(DIALOG_CLOSE_VIEWER);
    }

    /** USBデバッグダイアログのボタン押下イベント */
    private DialogInterface.OnClickListener usbDebugClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // OKボタンが押下された場合はUSBデバッグ設定画面へ遷移する
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // With isLayerTypeAllowed the development settings activity is named directly,
                // falling back to the action-based intent when that component is missing;
                // otherwise the action intent is used straight away.
                if (DeviceDisplayUtil.isLayerTypeAllowed()) {
                    Logger.logDebug(TAG, "USBDebug dialog push OK");
                    intent.setClassName("com.android.settings", "com.android.settings.DevelopmentSettings");
                    try {
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        intent = new Intent(
                                "com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                    }
                } else {
                    intent = new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
                // Any button other than positive, including a dismiss code, ends the activity.
                Logger.logDebug(TAG, "USBDebug dialog push Cancel");
                // Cancelボタンが押下された場合は、本Activityを終了
                resetDisplayState();
                finish();
                break;
            }
        }
    };

    /** 日付システム設定ダイアログのボタン押下イベント */
    private DialogInterface.OnClickListener dateSettingsClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // State is reset before the switch because both branches finish the activity.
            resetDisplayState();
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
                finish();
                break;
            }
        }
    };

    /** アクティベートダイアログのイベント */
    private DialogInterface.OnClickListener activateClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            resetDisplayState();
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The activation link embeds the host from ApiConfig, and the intent is started in
                // a new task before this activity finishes.
                String activationUrl = "galapagosapp://login/activate?url=https://" + ApiConfig.getHost()
                        + "/device/error?id=40301";
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(activationUrl));
                startActivity(intent);
                finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
                finish();
                break;
            }
        }
    };

    /**
     * サブビューアなし、アプリなし場合、ダイアログ。
     */
    private DialogInterface.OnClickListener limitClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            resetDisplayState();
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // context is a field declared after this listener; it is read only when a button
                // is clicked, by which time field initialization has assigned it.
                DeskAppUtil.openWithChooser(context, CloudShelfSyncService.FAQ_URL);
                finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
                finish();
                break;
            }
        }
    };

    /**
     * コンテキスト
     */
    private Context context = this;

    /** 閉めるボタンのイベント */
    private DialogInterface.OnClickListener finishClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            resetDisplayState();
            finish();
        }
    };

    /**
     * エラーダイアログを破棄する
     */
    private void closeDialog() {
        removeDialog(DIALOG_CLOSE_VIEWER);
    }

    /**
     * Returns true as soon as any tracked dialog is showing; entries stay in the array after
     * dismissal, and a dismissed one simply counts as not showing.
     */
    private boolean isShownDialog() {
        int size = shownDialogs.size();
        for (int i = 0; i < size; i++) {
            Dialog d = shownDialogs.valueAt(i);
            if (d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private void prepareContentState() {
        // フォント暗号化用ライブラリへの設定処理
        setSI();

        Context ctx = getApplicationContext();
        // Reset first so content that skips the CacheBridge check never inherits a state from a
        // previous intent.
        contentLimitState = 0;

        // ub制限チェック
        if ((appType == APP_TYPE_NORMAL && XmdfIntentHelper.isNotPlainOrZbk(mimeType))
                || appType == APP_TYPE_SPECIAL) {
            // XMDF content accepted by isNotPlainOrZbk and all dotbook content get a state from
            // CacheBridge.initFile; a negative result later blocks opening in onResume.
            contentLimitState = CacheBridge.initFile(filePath, DeviceDisplayUtil.getModelLimitIndex(ctx));
        }
        // コンテンツ種別が7または9の場合、コンテント制限チェックの要否を判定
        if (contentType == 7 || contentType == 9) {
            // For types 7 and 9 the time check is required when hasName reports it or when the
            // CacheBridge state is positive; for example, hasName false with a state of 3 still
            // sets the flag true.
            hasLimitContents = ContentQueries.hasName(ctx, contentId);
            Logger.logDebug(TAG, "mIsHasLimitContnts=" + hasLimitContents);
            // ubの制限状態が正の値の場合はコンテント制限チェックを実施
            if (!hasLimitContents && contentLimitState > 0) {
                hasLimitContents = true;
            }
        } else {
            // Other types never take the time-check path in retryOpen and skip checkTime in
            // onPause.
            hasLimitContents = false;
        }
    }

    /**
     * USB数チェック
     * 
     * @throws ViewerException
     */
    private boolean verifyUsbState() throws ViewerException {
        try {
            // The 70003 thrown here is also caught below, so any failure reaches callers as
            // ViewerException 71006 with detail 90009 and the earlier exception as cause; a true
            // return means checkUS already showed the USB dialog.
            if (setSI() != 0) {
                throw new ViewerException(70003);
            }

            return checkUS();
        } catch (Exception e) {
            throw new ViewerException(71006, "90009", e);
        }
    }

    /**
     * HDMI受信board登録
     */
    private void registerHdmiReceiver() {
        // 閲覧画面を表示したフラグをセット
        isDisplayedView = true;
        // 表示対象コンテンツを保持
        if (contentType == 7) {
            // Only content type 7 records its ID in preferences and may register the receiver;
            // other types only get the shown flag set above.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_KEY_CONTENT_ID, contentId);
            editor.commit();

            // HDCPに対応済みの機種は以降処理を行わないため抜ける
            if (HdmiHdcpHelper.isHdcpModel()) {
                // HDCP models keep the stored ID but never register a receiver, which
                // unregisterHdmiReceiver relies on when it returns early for them.
                return;
            }
            try {
                // The registered flag keeps a second launch from registering the receiver again.
                if (!hdmiReceiverRegistered) {
                    IntentFilter intent = new IntentFilter();
                    intent.addAction("android.intent.action.HDMI_AUDIO_PLUG");
                    if (hdmiReceiver == null) {
                        hdmiReceiver = new ViewWrapperHdmiReceiver();
                    }
                    // On API level O and later the overload taking flags is used with
                    // RECEIVER_EXPORTED, so broadcasts sent from outside the app are delivered.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        registerReceiver(hdmiReceiver, intent, Context.RECEIVER_EXPORTED);
                    } else {
                        registerReceiver(hdmiReceiver, intent);
                    }
                    hdmiReceiverRegistered = true;
                }
            } catch (Exception e) {
                // A registration failure opens the close-viewer dialog even though the viewer has
                // already been started.
                onViewerException(e);
            }
        }
    }

    /**
     * 暗号化解除処理を開始
     */
    private synchronized int setSI() {
        // Both calls always run, and the bitwise OR is zero only when both return zero; for
        // example 0 | 2 gives 2, which verifyUsbState treats as failure. synchronized serializes
        // it with checkUS on this activity.
        return BookView.JNI_setSI(getApplicationContext(), getApplicationContext().getContentResolver(),
                getApplicationContext().getApplicationInfo())
                | CacheBridge.checkCacheSpace(getApplicationContext(),
                        getApplicationContext().getContentResolver(), getApplicationContext().getApplicationInfo());
    }

    /**
     * USB数チェック処理
     */
    private synchronized boolean checkUS() {
        int xmdfUSBCheck = BookView.JNI_checkUD(getApplicationContext().getContentResolver(),
                getApplicationContext().getApplicationInfo());
        int bvaUSBCheck = CacheBridge.checkStatus(getApplicationContext().getContentResolver(),
                getApplicationContext().getApplicationInfo());

        Logger.logDebug(TAG, "xmdfUSBCheck=" + xmdfUSBCheck + " ," + "bvaUSBCheck=" + bvaUSBCheck);

        boolean hasError = false;
        // Either nonzero status counts as an error: the USB dialog is shown here and true is
        // returned, so callers skip openContents.
        if (xmdfUSBCheck != 0 || bvaUSBCheck != 0) {
            hasError = true;
            Logger.logDebug(TAG, "call showDialog(DIALOG_ID_USB_CHECK_ERROR)");
            showDialog(DIALOG_USB_DEBUG_ERROR);
        }

        Logger.logDebug(TAG, "checkUS return " + hasError);
        return hasError;
    }

    private void finishViewer() {
        Logger.logDebug(TAG, "finishing ViewWrapperActivity");
        // ビューワを閉じる。
        appType = UNSET_VALUE;
        resetDisplayState();
        finish();
    }

    private Intent createBookmarkIntent(String mimeType) {
        final Intent intent = getIntent();
        String bookmark = ViewWrapperActivity.this.bookmark;
        // A start position from a VIEW link wins; otherwise a marker extra on the current intent
        // selects that marker's bookmark, and without one the first bookmark stored for the
        // content is used. No match gives an empty string, and the field itself is never changed
        // here.
        if (bookmark == null || bookmark.length() == 0) {
            // intentから取得
            String markId = intent.getStringExtra(EXTRA_MARKER_ID);
            InfoEntry info = null;
            if (markId != null && markId.length() != 0) {
                // 連携時のマーカーに対応するブックマークを取得
                info = BookmarkDao.findSingleById(getApplicationContext(), markId, 1);
            } else {
                // 選択時のブックマークを取得
                info = BookmarkDao.findFirst(getApplicationContext(), contentId, 1);
            }
            if (info != null) {
                bookmark = info.getUrl();
            } else {
                bookmark = "";
            }
        }
        Logger.logDebug(TAG, "bookmark = " + bookmark);
        return DotbookIntentFactory.newViewerIntent(mimeType, contentId, bookmark);
    }

    private Intent createFileViewIntent(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The file is passed as a file URI with the stored MIME type, so any installed app
        // handling that type can be chosen to open it.
        intent.setDataAndType(Uri.fromFile(new File(filePath)), mimeType);
        return intent;
    }

    private Intent createDefaultIntent() {
        // Builds on getIntent(), which onNewIntent updates, rather than on a new intent.
        return XmdfIntentHelper.setXmdfComponent(getIntent(), getPackageName());
    }

    /**
     * コンテンツ種別に応じて最終閲覧日時を更新する
     */
    private boolean updateLastSubDate() {
        boolean updated = false;
        try {
            // Types 7 and 9 call ContentQueries.markContentDeleted, type 8 calls
            // InfoDao.setDeletedFlag, and any other type counts as updated without a database
            // call.
            switch (contentType) {
            case 7:
                updated = ContentQueries.markContentDeleted(this, contentId);
                break;
            case 8:
                updated = InfoDao.setDeletedFlag(this, contentId);
                break;
            case 9:
                updated = ContentQueries.markContentDeleted(this, contentId);
                break;
            default:
                updated = true;
                break;
            }
        } catch (SQLiteFullException e) {
            Logger.logError(TAG, "updateLastSubDate() SQLiteFullException");
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "updateLastSubDate() Exception:", e);
        }
        return updated;
    }

    /**
     * コンテンツを開く
     */
    private void openContents() {
        try {
            // HDMI接続中はHDMI制限ダイアログを表示する
            if (!HdmiHdcpHelper.isHdcpModel() && HdmiHdcpHelper.readHdcpFlag()) {
                launchHdmiDialog();
                return;
            }
        } catch (ViewerException e2) {
            // The ViewerException from readHdcpFlag becomes the close-viewer dialog, and nothing
            // is opened.
            onViewerException(e2);
            return;
        }

        switch (appType) {
        // XMDFViewer
        case APP_TYPE_NORMAL:
            Intent intent = createDefaultIntent();
            if (ViewerUtils.isUserIdRequired()) {
                intent.putExtra("userId", BsfwClient.readPrimaryText(this));
            }
            // A marker is forwarded to the XMDF viewer only for content that needed the limit
            // check.
            if (hasLimitContents && markerId != null && markerId.length() > 0) {
                Logger.logDebug(TAG, "openContents() : set MarkID = " + markerId);
                intent.putExtra(EXTRA_MARKER_ID, markerId);
            }
            startActivity(intent);
            // After the start, the content record is updated and registerHdmiReceiver sets
            // isDisplayedView, so the next onResume finishes this activity.
            updateLastSubDate();

            registerHdmiReceiver();
            break;

        // DotbookViewer
        case APP_TYPE_SPECIAL:
            Intent bookmarkIntent = createBookmarkIntent(mimeType);
            try {
                startActivity(bookmarkIntent);
                updateLastSubDate();

                registerHdmiReceiver();
            } catch (ActivityNotFoundException e) {
                // A missing dotbook viewer shows the open error dialog, whose positive button
                // opens the FAQ page.
                showDialog(DIALOG_OPEN_ERROR);
            }
            break;

        // その他アプリ
        case APP_TYPE_OTHER:
            Intent fileViewIntent = createFileViewIntent(mimeType);
            try {
                startActivity(fileViewIntent);
                updateLastSubDate();
                registerHdmiReceiver();

                // registerHdmiReceiver sets the shown flag and may store the ID; this call drops
                // any receiver it registered, so for other apps only the flag and the stored ID
                // remain.
                unregisterHdmiReceiver();
            } catch (android.content.ActivityNotFoundException e) {
                // This dialog puts the part of the file path after its first period in front of
                // its title.
                showDialog(DIALOG_APP_NOT_FOUND);
            }
            break;

        default:
            break;
        }
    }

    private void retryOpen() {
        // Limited content goes through the asynchronous time check, whose category 0 result runs
        // the same USB check and open; other content does both at once on this thread.
        if (hasLimitContents) {
            // 時計チェックを実行する。
            startTimeCheck();
        } else {
            try {
                final boolean usbDebugOn = verifyUsbState();
                Logger.logDebug(TAG, "usbDebugOn = " + usbDebugOn);
                if (!usbDebugOn) {
                    openContents();
                }
            } catch (Exception e) {
                e.printStackTrace();
                onViewerException(e);
            }
        }
    }

    /**
     * HDMI受信board解除
     */
    private void unregisterHdmiReceiver() {
        // HDCP models never register the receiver, so they return here, as do calls where no
        // registration happened.
        if (HdmiHdcpHelper.isHdcpModel() || !hdmiReceiverRegistered) {
            return;
        }
        if (hdmiReceiver != null) {
            unregisterReceiver(hdmiReceiver);
            hdmiReceiver = null;
        }
        hdmiReceiverRegistered = false;
    }

    /**
     * HDMI受信board
     */
    private class ViewWrapperHdmiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only a state extra of 1 counts; a missing extra reads as 0 and is ignored.
                if (intent.getIntExtra(stateKey, 0) == 1) {
                    launchHdmiDialog();
                    // Clearing appType means that a later openContents call hits the default
                    // branch and opens nothing.
                    appType = UNSET_VALUE;
                }
            } catch (Exception e) {
                Logger.logError(TAG + e.toString(), "その他エラー");
                // Any failure here is shown through the close-viewer dialog.
                onViewerException(e);
            }
        }
    }
}
