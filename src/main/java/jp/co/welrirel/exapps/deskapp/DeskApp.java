/*
 * Runs the main desk screen: an activity that hosts a GL view of shelf tabs and keeps it in step
 * with content changes, SD card state, login state and cloud-shelf sync. Startup is spread over
 * onCreate, onResume and several main-looper handlers, and it runs as a chain of gates: key
 * migration, device check, backup-failure notice, login or database restoration, app-version sync
 * and privacy consent. After the gates, mInitMainViewHandle polls until the GL engine, the SD card
 * receiver and the login gate are ready, and then initData fills the shelf. Content observers OR
 * bits into mIsDataChanged, and updateShelfData picks one refresh from those bits on resume, while
 * onPause saves the open tab to preferences that initData reads back. Most dialogs are held in
 * fields, built lazily and nulled by their dismiss listeners, and while mIsAllDisable is set all
 * touch and key input is swallowed.
 */
package jp.co.welrirel.exapps.deskapp;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import biz.quataren.push.android.sdk.QuataRenPush;

import bsfw.client.BsfwClient;
import config.ApiConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.co.welrirel.appparts.commonbutton.CommonButton;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.provider.ContentManagerConnectorProviderImpl;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.serversync.apis.CloudShelfApi;
import jp.co.welrirel.bsfw.serversync.apis.LoginApi;
import jp.co.welrirel.bsfw.serversync.apis.NotificationSwitchApi;
import jp.co.welrirel.bsfw.serversync.apis.ServerSyncApi2;
import jp.co.welrirel.bsfw.serversync.apis.ServerTimeChecker;
import jp.co.welrirel.bsfw.serversync.apis.ServiceTimerLauncher;
import jp.co.welrirel.bsfw.serversync.service.CloudShelfSyncService;
import jp.co.welrirel.bsfw.serversync.service.DownloadService;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import jp.co.welrirel.exapps.R;
import jp.co.welrirel.exapps.cloudshelf.CloudShelfActivity;
import jp.co.welrirel.exapps.deskapp.app.DeskGLView;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.app.bookdetail.BookDetailView;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskUtil;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.reauthenticationapp.ReauthenticationApp;
import jp.co.welrirel.exapps.tools.RestrictCommunication;
import jp.co.welrirel.exapps.updatedb.UpdateDB;
import jp.co.welrirel.uiparts.commondialog.CommonAlertDialog;
import jp.co.welrirel.uiparts.commondialog.CommonDialog;
import jp.co.welrirel.util.AppConstants;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.util.SdCardStateMonitor;
import jp.co.welrirel.xmdf.xmdfng.util.DialogUtil;
import app.log.Logger;

/**
 * Several fields below are static, so the SD card state dialog, the eject flag, the sync-dialog
 * flag and the last progress percent are shared across instances of this activity. The instance
 * fields hold the dialogs and the flags that gate startup.
 */
public final class DeskApp extends BaseActivity {

    private static final String TAG = "DeskApp";


    /**
     * Values of the RegistDialog and Sdcard extras. "on" marks the relaunch made by the SD card
     * dialog, and checkFirstBoot skips the login dialog only when RegistDialog is "off".
     */
    private static final String REGIST_DIALOG_ON = "on";

    private static final String REGIST_DIALOG_OFF = "off";

    /**
     * Extra keys passed to the settings, info, shelf and viewer activities. createIntent writes
     * each one as a key/value string pair, most of them with an empty value.
     */
    private static final String INITIAL = "Initial";

    
    private static final String GOTO_DESK = "gotoDesk";

    private static final String FROM_SWITCH_APP = "FromSwitchApp";

    private static final String MTD_PARAM_SHELF_NAME = "ShelfName";

    private static final String MTD_PARAM_REGIST_DIALOG = "RegistDialog";
    
    private static final String TARGET_NAME_CONTENT_ID = "ContentID";

    private static final String MARKER_ID = "MarkerID";
    
    /**
     * Preference key in the DeskApp file. It defaults to true, so the consent dialog keeps
     * appearing until one of its consent buttons stores false.
     */
    public static final String PREF_FILE_PROPERTY_SHOW_ATTENTION_DIALOG
            = "showAttentionDialog";
    
    /**
     * Stays true, its default, until checkDeviceSpecification first passes. checkKeyMigration and
     * checkToDefaultSetting both read it as the first-boot marker.
     */
    public static final String PREF_FILE_PROPERTY_FIRST_SHOW_DIALOG
            = "fisrtShowDialog";

    public static final String PREF_FILE_NAME = "DeskApp";

    /**
     * Written in onPause and read back in initData to restore the open tab. targetPosition gets an
     * index suffix for each tab, such as targetPosition0.
     */
    private static final String PREF_FILE_PROPERTY_ITEM_PARENT_ID = "itemParentId";
    
    private static final String PREF_FILE_PROPERTY_OPEN_TAP_ID = "openTapId";
    
    private static final String PREF_FILE_PROPERTY_IS_DESK_TAB_SHOWN = "isDeskTabShown";
    
    private static final String PREF_FILE_PROPERTY_TARGET_POSITION = "targetPosition";
    
    /**
     * A stored version below CURRENT forces the consent dialog again. With CURRENT at 2, a user
     * who accepted version 1 sees the dialog once more.
     */
    public static final String PREF_FILE_PROPERTY_PRIVACY_POLICY_VERSION
            = "PrivacyPolicyVersionNumber";

    public static final int PREF_FILE_PROPERTY_PRIVACY_POLICY_VERSION_INITIAL = 0;

    public static final int PREF_FILE_PROPERTY_PRIVACY_POLICY_VERSION_CURRENT = 2;

    /**
     * Read by isCheckShowAppVerInfo. A missing value counts as 1 and triggers showAppVerInfo1To2,
     * which stores APP_INFO_VERSION (2), so that step runs only once.
     */
    public static final String PREF_FILE_PROPERTY_SHOW_INFO_DIALOG = "showInfoDialog";
    
    /**
     * Holds a PREF_KEY_MIGRATION_* value, which checkKeyMigration compares against the
     * KEY_MIGRATION_STATUS_* numbers. 0 means reactivation is needed, 1 means the migration is
     * done, and any higher value means a version-up notice.
     */
    public static final String PREF_FILE_PROPERTY_KEY_MIGRATION = "key_migration";   

    /**
     * 0, the default, makes isCheckRestorationDB ask the sync service. Once 1 is stored the
     * restoration check is skipped until resetRestorationDBNsetoration writes 0 again.
     */
    public static final String PREF_FILE_PROPERTY_SHOW_RESTORATION_DB_DIALOG
            = "showRestorationDBDialog";

    public static final int PREF_RESTORATION_DB_NECESSARY = 0;
    
    public static final int PREF_RESTORATION_DB_UNNECESSARY = 1;

    /**
     * Compared with the short class name of the top task in isTopActivity.
     */
    private static final String ACTIVITY_OF_THIS = "jp.co.welrirel.exapps.deskapp.DeskApp";

    /**
     * Targets for appStart and createIntent. Each target has its own value, and they are compared
     * with == rather than combined as bits.
     */
    public static final int SETTINGS = 0x01;

    public static final int INFO = 0x02;

    public static final int ANDROID = 0x03;

    public static final int SERVER = 0x04;

    public static final int SERVER_SYNC = 0x08;

    public static final int VIEWER = 0x05;

    public static final int HOME = 0x06;

    public static final int BOOK_SHELF = 0x07;

    public static final int GPSTORE = 0x00;

    /**
     * Bits ORed into mIsDataChanged by the content observers. Each constant has one distinct bit
     * set, so several changes can be pending at once and each is tested with a mask.
     */
    private static final int MY_FAVORITE_CHANGED = 0x01;

    private static final int RECENT_CHANGED = 0x10;

    private static final int PERIODICAL_CHANGED = 0x100;

    private static final int RECOMMEND_CHANGED = 0x1000;

    private static final int BOOK_DOWNLOADED = 0x10000;

    private static final int ALLSHELF_CHANGED = 0x100000;

    /**
     * what codes for mloginHandler. MSG_OK reaches the default branch and does nothing.
     */
    static final int MSG_LOGINFALED = 1;

    static final int MSG_SHOWLOGIN = 2;

    static final int MSG_OK = 0;

    static final int MSG_ACTIVATE = 3;

    /**
     * what codes for mOpenBookHandle. MSG_OPEN_DIALOG is also used by the one-shot handlers in
     * showDialog and showSortDialog.
     */
    private static final int MSG_OPEN_STORE = 1;

    private static final int MSG_OPEN_VIEWER = 2;

    private static final int MSG_OPEN_DIALOG = 3;

    /**
     * Path appended to the server host to form the https URL of the guest-login button.
     */
    private static final String URL_STORE_LOGIN = "/web/guestLogin";

    private static final String URL_HTTP = "http://";
    
    /**
     * In-memory result of checkKeyMigration, which execKeyMigration reads in onResume.
     * onActivateFinished resets it to NONE.
     */
    private static final int KEY_MIGRATION_STATUS_NONE = 0x00;

    private static final int KEY_MIGRATION_STATUS_REACTIVATION = 0x01;

    private static final int KEY_MIGRATION_STATUS_VERSION_UP = 0x02;

    /**
     * Arguments to initializePushSdkAndNotificationSetting. DEFAULT keeps the stored notification
     * switch, while USE and NOTUSE overwrite it.
     */
    private static final int NOTIFICATION_INITIAL_MODE_DEFAULT = 0x00;
    
    private static final int NOTIFICATION_INITIAL_MODE_USE = 0x01;

    private static final int NOTIFICATION_INITIAL_MODE_NOTUSE = 0x02;

    /**
     * Broadcast sent from onCreate and limited to this app's package.
     */
    public static final String ACTION_FOR_WIDGET_OBSERVER =
            "jp.co.welrirel.exapps.action.ACTION_FOR_WIDGET_OBSERVER";

    /**
     * Values stored under key_migration. CURRENT equals ONLY_ANDROIDID, so a stored 1 is the
     * settled state.
     */
    public static final int PREF_KEY_MIGRATION_IMEI_OR_ANDROIDID = 0;

    public static final int PREF_KEY_MIGRATION_ONLY_ANDROIDID = 1;

    public static final int PREF_KEY_MIGRATION_CURRENT = 1;

    public static final String SHELFMODE_PREFERRENCE_NAME = "shelfmode";

    public static final String SHELFMODE_PREFERRENCE_KEY = "bookshelforiginal";

    private static final String ID = "ID";

    private static final String MODE = "Mode";

    private static final String BOOK_SHELF_MODE = "TitleList";

    /**
     * A record text equal to exactly eight spaces is handled as having no password. onCreate then
     * re-verifies and resets content, and onResume opens reauthentication.
     */
    private static final String BLANK_PASSWORD = "        ";

    /**
     * Milliseconds of uptime. isBooted returns true only while SystemClock.uptimeMillis() is below
     * this value.
     */
    private static final long BOOTING_TIME = 60000;

    /**
     * Stored as showInfoDialog by the version-up sync, so isCheckShowAppVerInfo returns false from
     * then on.
     */
    private static final int APP_INFO_VERSION = 0x02;

    /**
     * Ids of the notifications cancelled on each resume. NOTIFY_SYNC is cancelled separately in
     * onDestroy.
     */
    private static final int BOOKS_DOWNLOAD_FINISH_ID = 102;

    private static final int MEDIA_DOWNLOAD_FINISH_ID = 302;

    private static final int DEFAULT_OPENED_TAP_ID = 0;

    /**
     * Maximum of the horizontal sync progress bar. Progress values are percents.
     */
    private static final int MAX_PROCESS_PERCENTS = 100;

    public static final int NOTIFY_SYNC = 106;

    /**
     * Request code of the notification permission request. onRequestPermissionsResult drops
     * results with this code without passing them to the superclass.
     */
    private static final int PERMISSION_REQUEST_CODE = 129;

    /**
     * Shelf name extra that makes initData open tab 0. initData then blanks the extra so it acts
     * only once.
     */
    private static final String SHELF_NAME_NOTREAD_RECOMMEND = "NotRead_Recommend";

    /**
     * Key and values of the version-check extra. The same "true" and "false" strings are also
     * parsed from the OpenVideoTap extra.
     */
    private static final String CHECK_FLAG = "VerCheck";

    private static final String VERCHECK_TRUE = "true";

    private static final String VERCHECK_FALSE = "false";

    /**
     * Sender id and app key handed to the push SDK in initializePushSdkAndNotificationSetting.
     */
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static final String QUATAREN_API_KEY = "YOUR_QUATAREN_APP_KEY";
    
    private AllShelfChangedObserver mAllShelfChangedObserver;

    /**
     * Font copy error dialog returned by FontSettings. Its own dismiss listener sets this field
     * back to null.
     */
    private AlertDialog dialogFontCopyError;

    /**
     * Polling runnable and its handler. Both are recreated by each startCloudShelfSync, and
     * postGetPersent reposts the runnable only while syncLoadingFlag is set.
     */
    private Runnable mCloudShelfPersentGet;

    private Handler mCloudShelfDLHandler;
    
    /**
     * Background wait for the SD card to settle. It is started at most once per instance, by
     * checkToDefaultSetting. onPostExecute runs on the main thread and is where mIsRegSdCard gets
     * set, which mInitMainViewHandle waits for.
     */
    private class SdcardCheckTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(final Object... params) {
            String sdcardState = null;
            // Polls every 100 ms while the card is being checked. It also keeps polling while the
            // card is unmounted during the first minute of uptime, when isBooted is true; after
            // that minute an unmounted card ends the loop at once. Example: at 30 s uptime an
            // unmounted card keeps it waiting, but at 90 s it stops.
            do {
                sdcardState = ExternalStorage.getExternalStorageState();
                Logger.logDebug(TAG, "SdcardChecking sdcardState=" + sdcardState);
                try {
                    // An interrupt is only logged, and the loop goes on with the next state read.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logger.logError(TAG, "SdcardChecking has been interrupted!");
                }
            } while ((Environment.MEDIA_UNMOUNTED.equals(sdcardState) && isBooted())
                    || (Environment.MEDIA_CHECKING.equals(sdcardState)));
            return null;
        }

        @Override
        protected void onPostExecute(final Object result) {
            // Registers the eject/checking receiver only now that the card has settled. It then
            // clears any state change seen before and dismisses the static SD card dialog.
            regSdCardStateChangeReceiver(DeskApp.this);
            resetSdCardStateChanged();
            dismissDialog();
            // Releases the SD card condition that mInitMainViewHandle waits on.
            mIsRegSdCard = true;
        }

    }

    /**
     * Runs on mCloudShelfDLHandler every 500 ms while a sync with a dialog is in progress.
     * startCloudShelfSync posts the first run after 2000 ms.
     */
    private class CloudSyncPercentTask implements Runnable {

        @Override
        public void run() {
            if (null != mSyncApi) {
                int percent = mSyncApi.getDownloadProgress();
                // Values of 100 or more are not written here. Closing the dialog is left to the
                // SYNC_COMPLEATED broadcast.
                if (percent < 100) {
                    if (syncLoadingFlag) {
                        uploadCloudSyncDialog(percent);
                    }
                }
            }
            // postGetPersent reposts only while syncLoadingFlag is true, so clearing that flag
            // ends the polling loop.
            postGetPersent(500);
        }

    }

    /**
     * Static, so it reflects the sync dialog across instances. It is set when the dialog shows and
     * in onStart while loading, and cleared on dismiss and in onStop.
     */
    private static boolean isShowingSyncDialog;

    /**
     * Set by the eject broadcast. It is cleared when the card is checking again, or when
     * mInitMainViewHandle sees the card mounted for more than a second. isUnmounting reports true
     * only while it is set.
     */
    private static boolean mIsEjected;

    /**
     * Static. onCreate sets it true, and the first onResume that reaches its final refresh step
     * clears it. While it is true, onResume also runs the extra backup and permission checks.
     */
    private static boolean mIsOnCreate = true;

    /**
     * Static. Every SD broadcast sets it, and while it is true initData takes the full-reload path
     * instead of the incremental update.
     */
    private static boolean mIsSdCardStateChanged;

    /**
     * Static, so at most one SD card state dialog exists for all instances. Its dismiss listener
     * sets it back to null.
     */
    private static AlertDialog mSdCardStateChangeDialog;

    /**
     * Last percent written to the sync dialog, kept so that a repeat of the same value is skipped.
     */
    static int prePersent;

    private QuataRenPush quataRenPush;

    /**
     * Actions for syncReceiver. The receiver is registered in onCreate and unregistered in
     * onDestroy.
     */
    IntentFilter intentSyncFilter;

    /**
     * Set in onCreate when the font files are missing. onResume shows the font error dialog while
     * it stays true.
     */
    private boolean isFontCopyError;

    public DeskGLView mRenderView = null;

    /**
     * True while the book detail view is attached to the window.
     */
    public boolean mBookDetailIsShow = false;

    public Context mContext;

    public boolean mOptionMenuIsShow = false;

    public boolean mIsOpenViewer = false;

    /**
     * Set in onPause, cleared in onResume, and exposed through isPaused.
     */
    private boolean mPause = false;

    private final Handler mHandler = new Handler();

    /**
     * False while the activity is started. onSdCardStateChange shows its dialog right away when it
     * is false.
     */
    private boolean mIsInActivityStack = true;


    private BookDetailView mBookDetalView = null;

    /**
     * Becomes true once initData has first filled the shelf. Later passes then take the update
     * paths instead of the first-show ones.
     */
    private boolean mIsCreateOver = false;

    /**
     * While true, dispatchTouchEvent and dispatchKeyEvent swallow all input. onPause and openBook
     * set it, and the dialog and launch paths clear it when they finish.
     */
    private boolean mIsAllDisable = false;

    /**
     * Gate for mInitMainViewHandle. Data loading waits until the login dialog, checkFirstBoot, a
     * redirect or a returning login sets this to true.
     */
    private boolean mIsTimeToLoadData = false;

    /**
     * Set when the user leaves the login dialog through one of its two extra buttons. The dismiss
     * listener and onResume turn it into mIsTimeToLoadData.
     */
    private boolean mIsLoginNow = false;
    
    private AlertDialog mCheckingDialog = null;

    private AlertDialog mDialog = null;

    private ProgressDialog mProgressDialog = null;

    private AlertDialog mNotSpecifiedTerminationDialog = null;

    private AlertDialog mUnableHandleSdcardDialog = null;
    
    private AlertDialog mPP1AttentionDialog = null;
    
    private AlertDialog mPP2AttentionDialog = null;

    private AlertDialog mRestorationDBDialog = null;

    private CommonDialog mSyncLoadingDialog = null;
    
    private SharedPreferences mPrefs;

    private FavoriteDataObserver mFavoriteDataObserver;

    private RecentDataObserver mRecentDataObserver;

    private PeriodicalObserver mPeriodicalObserver;

    private RecommendObserver mRecommendObserver;

    private BookDownloadObserver mBookDownloadObserver;

    private ForceRefreshAllShelfObserver mForceRefreshAllShelfObserver;

    /**
     * Result of isAllShelfChanged, taken in onPause. Together with BOOK_DOWNLOADED it makes
     * updateShelfData disable the tabs instead of showing them.
     */
    private boolean mIsAllDataChanged = false;

    /**
     * Set once the device check passes, so onResume does not repeat the check for this instance.
     */
    private boolean mIsSpecifiedTermination = false;

    private AlertDialog mLoginNotifyDialog = null;

    private AlertDialog mLoginDialog = null;

    private TelephonyManager mTelephonyManager;

    private AlertDialog mBackUpNgDialog = null;
    
    private boolean mIsSecret = false;
    
    /**
     * Set when onCreate hands off to the UpdateDB screen. Every lifecycle method then returns
     * early.
     */
    private boolean mIsUpdateDB = false;

    /**
     * True while this instance has just launched another activity. It keeps onResume from setting
     * the content view, and it is cleared in onPause and onRestart.
     */
    private boolean jumpToOtherActivity = false;

    /**
     * Tracks whether mRenderView is the content view. onDestroy swaps in another layout and clears
     * it.
     */
    private boolean alreadySetContentView = false;

    /**
     * Shows the activation dialog, building it once; later calls only clear the second input
     * field. Both load gates are reset first, so data loading waits for the outcome of the dialog.
     */
    private void showLoginDialog() {

        mIsTimeToLoadData = false;
        mIsLoginNow = false;
        if(mLoginDialog == null) {
            mLoginDialog = new CommonAlertDialog.Builder(this).setCancelable(false).create();
            
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            
            String p = getResources().getString(ResourceIds.StringIds.E3);
            
           // On screens of 600 dp or more, the line breaks in the title are removed.
           if (LayoutScale.displaySizeDp >= 600.0F) {
               String word = "\n";
                p = p.replace(word, "");
           }
            
            mLoginDialog.setTitle(p);
            View view = inflater.inflate(ResourceIds.LayoutIds.x, null);
            mLoginDialog.setView(view);
            btnImmediateLogin = (EditText) view.findViewById(ResourceIds.ViewIds.m0);
            btnAfterLogin = (EditText) view.findViewById(ResourceIds.ViewIds.n0);
            // Activation goes through the bound login service. bind() leads to
            // LoginListener.onConnected, which calls activate with the text of the two fields.
            mLoginDialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                            this.getResources().getString(ResourceIds.StringIds.E3),
                                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                final int which) {
                            loginListener.loginMode = LoginListener.MODE_LOGIN;
                            loginapi.bind();
                        }
                    });
            // Opens the guest login page in a browser chooser and blocks input on the desk until
            // the user returns.
            Button wf = (Button) view.findViewById(ResourceIds.ViewIds.l0);
            wf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    mIsLoginNow = true;
                    setAllDisable(true);
                    String url = "https://" + ApiConfig.getServerHost(DeskApp.this)
                            + URL_STORE_LOGIN;
                    DeskAppUtil.openWithChooser(mContext, url);
                }
            });
            // Closes the dialog and marks the login step as done, so the dismiss listener releases
            // data loading.
            Button lb = (Button) view.findViewById(ResourceIds.ViewIds.i0);
            lb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    mIsLoginNow = true;
                    if (mLoginDialog != null && mLoginDialog.isShowing()) {
                        mLoginDialog.dismiss();
                    }
                }
            });
            // Runs for every way the dialog closes. If neither extra button was used, for example
            // after the positive button, mIsTimeToLoadData stays false and mInitMainViewHandle
            // keeps polling until a later step such as checkFirstBoot sets it.
            mLoginDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                        if (mIsLoginNow) {
                        mIsTimeToLoadData = true;
                    }
                    // Checks the backup-failure state without running checkFirstBoot again, then
                    // starts the init polling handler.
                    showBackUpNgDialogWithCheckFirstBoot(false);
                    mInitMainViewHandle.sendEmptyMessage(0);
                }
            });
        } else {
            // The dialog is being reused, so only the second field is cleared and the first field
            // keeps its text.
            if (btnAfterLogin != null) {
                btnAfterLogin.getEditableText().clear();
            }
        }
        mLoginDialog.show();
    }

    
    /**
     * Created in onCreate with loginListener attached. It is bound on demand for activation or
     * reauthentication, and unbound in each result callback.
     */
    private LoginApi loginapi = null;
    
    LoginListener loginListener = new LoginListener();
    
    
    /**
     * Input fields from the login layout. LoginListener.onConnected reads both of them when
     * activating.
     */
    EditText btnAfterLogin;
    EditText btnImmediateLogin;
    
    /**
     * Carries out openBook's decision on the main looper. Any other what code just re-enables
     * input.
     */
    private Handler mOpenBookHandle = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_OPEN_STORE:
                openStore((ContentItem) msg.obj);
                break;
            case MSG_OPEN_VIEWER:
                openViewer((ContentItem) msg.obj);
                break;
            default:
                mIsAllDisable = false;
                break;
            }
        }
    };

    /**
     * Makes checkToDefaultSetting start SdcardCheckTask only once per instance.
     */
    private boolean regSdcardFlg = false;
    
    /**
     * True while a sync with a progress dialog runs. It also makes isNetworkActive report false,
     * so no second sync or delivery starts in the meantime.
     */
    private boolean syncLoadingFlag = false;

    /**
     * Matches actions by the end of the action string. On sync completion it closes the progress
     * dialog. It then routes error code 10001 to reauthentication, or refreshes the
     * network-dependent buttons on success. In both cases it then starts server delivery through
     * appStart(SERVER).
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.endsWith("android.intent.action.SYNC_COMPLEATED")) {
                boolean ret = intent.getBooleanExtra("result", false);
                syncLoadingFlag = false;
                uploadCloudSyncDialog(100);
                cancelCloudSyncDialog();

                if (!ret) {
                    int errorCode = intent.getIntExtra("error_code", 0);
                    if (errorCode == 10001) {
                        showReauthernation();
                    }
                } else {
                    changeButtonState(isNetworkActive());
                }
                appStart(DeskApp.SERVER);
            } else if(action.endsWith("android.intent.action.RESTORATIONDB_COMPLEATED")) {
                dismissRestorationProgressDialog();
                Toast.makeText(
                        mContext,
                        getString(ResourceIds.StringIds.J2),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    private int mKeyMigrationStatus = KEY_MIGRATION_STATUS_NONE;

    private AlertDialog mKeyMigrationReactivationDialog = null;

    private AlertDialog mKeyMigrationVersionUpDialog = null;

    /**
     * Set when this instance has just launched another activity from checkToDefaultSetting.
     * onResume then skips the key-migration and device gates, and onStop turns the flag into
     * mIsBackToHome.
     */
    private boolean mIsNextIntent = false;

    private boolean mIsRegSdCard = false;

    /**
     * Polls on the main looper until the shelf can be loaded, then calls initData. isNeedLogin
     * here only keeps the SD check dialog from being shown twice. starttime records when the card
     * was first seen checking or unmounting.
     */
    private Handler mInitMainViewHandle = new Handler(Looper.getMainLooper()) {
        private boolean isNeedLogin = false;
        private long starttime = 0;

        @Override
        public void handleMessage(final Message msg) {
            String s = ExternalStorage.getExternalStorageState();
            // Waits 200 ms at a time while the GL engine is inactive, the SD receiver is not yet
            // registered, or loading is not yet allowed. starttime is reset so that the one-second
            // rule counts from the next wait.
            if (mRenderView != null && (!mRenderView.isEngineActive()
                    || !mIsRegSdCard || !mIsTimeToLoadData)) {
                sendEmptyMessageDelayed(0, 200);
                starttime = 0;
                return;
            }
            // msg.getWhen() is an uptime timestamp. With starttime 0, a mounted card loads at
            // once. After a checking period, the eject flags are reset only when a message arrives
            // more than 1000 ms after the first checking one. Example: checking is first seen at
            // when=5000. A mounted state at 5800 with the eject flag set makes isUnmounting true,
            // so the handler polls again. At 6200 the first branch runs.
            if (s != null && s.equals(Environment.MEDIA_MOUNTED)
                    && msg.getWhen() > starttime + 1000) {
                isNeedLogin = false;
                initData();
                starttime = 0;
                mIsEjected = false;
                SdCardStateMonitor.unmounting = false;
            } else if (s != null && s.equals(Environment.MEDIA_CHECKING)
                    || DeskApp.this.isUnmounting()) {
                if (!isNeedLogin) {
                    isNeedLogin = true;
                    showSdcardCheckDialog();
                }
                Message msg7 = new Message();
                this.sendMessageDelayed(msg7, 200);
                if (starttime == 0) {
                    starttime = msg.getWhen();
                }
            } else {
                // Any other state still goes to initData. initData then takes the unusable-card
                // path for read-only, NOFS and unmountable cards.
                isNeedLogin = false;
                initData();
                starttime = 0;
            }
        }
    };

    /**
     * Connectivity receiver, registered in onResume and unregistered in onPause.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            onNetworkStateChange(intent);
        }
    };
    
    /**
     * Registered through TelephonyManager.listen in onResume and removed in onPause. Service state
     * changes refresh the network-dependent buttons.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(final ServiceState serviceState) {
            changeButtonState(isNetworkActive());
        }
    };

    /**
     * Starts true from onCreate and is set again in onStop and onNewIntent. onResume consumes it
     * to run the full startup gate once per return.
     */
    private boolean mIsBackToHome = false;

    /**
     * Moves LoginListener results onto the main looper before any dialog or activity is shown.
     */
    public Handler mloginHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case MSG_LOGINFALED:
                showReauthernation();
                break;
            case MSG_SHOWLOGIN:
                showLoginDialog();
                break;
            case MSG_ACTIVATE:
                showBackUpNgDialogWithCheckFirstBoot(true);
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Bitmask of pending *_CHANGED bits. Observers OR bits in, the is*Changed getters clear their
     * own bit as they report it, and initData and onResume zero the whole mask after refreshing.
     */
    private int mIsDataChanged = 0;

    /**
     * Starts the home intent when exitApp's delayed message arrives.
     */
    Handler exitAppHandler = new Handler(Looper.getMainLooper()) {
      @Override
        public void handleMessage(final Message msg) {
          startActivity(createIntent(DeskApp.ANDROID, null));
      }
    };

    /**
     * Consumes every touch while input is disabled, so no tap reaches the GL view.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        if (mIsAllDisable) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        if (mIsAllDisable) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    /**
     * Shows the expiry dialog for the DataItem in msg.obj, on the main looper.
     */
    private Handler mOutTimeDialogHandle = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            DataItem item = (DataItem) msg.obj;
            int sTitle = ResourceIds.StringIds.O2;
            DialogInterface.OnClickListener oc = new DialogInterface.OnClickListener() {
                
                // pending makes the listener act only once, even if onClick is delivered twice.
                private boolean pending = true;
                
                @Override
                public void onClick(final DialogInterface dialog,
                        final int which) {
                    if (pending) {
                        pending = false;
                        DeskApp.this.clearOutTimeData();
                        DeskApp.this.closeDialog();
                    }
                }
            };
            
            // Video items only close the dialog. Other items first clear expired data through
            // clearOutTimeData.
            if (item.dataSet.mode.equals("Video")) {
                sTitle = ResourceIds.StringIds.O2;
                oc = new DialogInterface.OnClickListener() {
                    
                    private boolean pending = true;
                    
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (pending) {
                            pending = false;
                            DeskApp.this.closeDialog();
                        }
                    }
                };
            } else {
                // Content type 8 uses its own title
                if (item.getRecord().getContentType() == 8) {
                    sTitle = ResourceIds.StringIds.N2;
                }
            }
            DeskUtil.showMessageDialog(DeskApp.this, sTitle, oc);
        }
    };

    /**
     * Shows the SD-full dialog and returns the GL view to its normal state. mRenderView must be
     * non-null here.
     */
    private Handler mSdcardFullogHandle = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            DeskUtil.showSdcardFullDialog(DeskApp.this);
            DeskApp.this.mRenderView.setNormalAfterDialogClosed();
        }
    };

   private Handler mErrorHandle = new Handler(Looper.getMainLooper()) {
       @Override
       public void handleMessage(final Message msg) {
           super.handleMessage(msg);
           DeskUtil.showErrorDialog(DeskApp.this);
       }
   };

    /**
     * what 0 shows a progress dialog with msg.obj as its message, and any other what dismisses it.
     */
    private Handler mProgressHandle = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                String mgs = (String) msg.obj;
                showProgressDialog(mgs);
            } else {
                dismissProgressDialog();
            }
        }
    };

   /**
    * Turns tab animation on when displayScrollBar() posts to it 100 ms later.
    */
   private Handler mDisplayScrollBarHandle = new Handler(Looper.getMainLooper()) {
       @Override
       public void handleMessage(final Message msg) {
           super.handleMessage(msg);
           if (mRenderView != null) {
                mRenderView.setTapsAnimated(true);
           }
       }
   };

   /**
    * USER_PRESENT receiver, built in onCreate and unregistered in onDestroy.
    */
   private BroadcastReceiver mKeyguardReceiver = null;

   /**
    * Data-changed flag exposed by isDataChanged. It is set when secret mode flips and cleared by
    * afterDataChanged.
    */
   private boolean mIsChanged = false;

   /**
    * Registered only for removable storage. Every matching broadcast first marks the state change
    * and may show the SD dialog. An eject also cancels copying and closes the card database, while
    * a checking broadcast undoes the eject flags.
    */
   private final BroadcastReceiver sdCardStateReceiver = new BroadcastReceiver() {

       @Override
       public void onReceive(final Context context, final Intent intent) {
           Logger.logDebug(TAG, "sdCardStateReceiver:" + intent + "Context: "
                   + context);
           onSdCardStateChange();
           String action = intent.getAction();
           if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
               mIsEjected = true;
               SdCardStateMonitor.unmounting = true;
               ContentManagerConnectorProviderImpl.cancelCopy(true);
               // The database is closed on its own thread, which keeps that work off the main
               // thread that runs onReceive.
               Thread thread = new Thread(new Runnable() {

                   @Override
                   public void run() {
                       DeskAppUtil.closeSdcardDb(context);
                   }
               }, "CloseDBThread");
               thread.start();
           } else if (Intent.ACTION_MEDIA_CHECKING.equals(action)) {
               ContentManagerConnectorProviderImpl.cancelCopy(false);
               mIsEjected = false;
               SdCardStateMonitor.unmounting = false;
            }
       }
   };

   /**
    * Decides the step that follows the backup-failure check. The login dialog comes next when
    * login is needed and no SD or progress dialog is on screen; otherwise the restoration check
    * runs. When login is not needed, it also releases data loading.
    */
   private void checkFirstBoot () {
       Intent intent = getIntent();
       
       String RegistDialog = intent.getStringExtra(MTD_PARAM_REGIST_DIALOG);
       
       // A RegistDialog extra of "off" skips the login dialog even when shouldShowLogin returns
       // true.
       if (  !REGIST_DIALOG_OFF.equals(RegistDialog) && DeskAppUtil.shouldShowLogin(this)) {
           if (!isSdcardDialogShowing()) {
               // A progress dialog on screen, such as a running restoration, defers the login
               // dialog; the restoration check runs instead.
               if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                   showLoginDialog();
               } else {
                   checkShowRestorationDB();
               }
           } else {
               checkShowRestorationDB();
           }
       } else {
           mIsTimeToLoadData = true;
           checkShowRestorationDB();
       }

       // A non-zero status means not logged in. ContentQueries then updates a flag on every
       // content item, and any failure there is only logged.
       int status = BsfwClient.queryStatus(this);
       if(status != 0) {
           try {
               ContentQueries.updateFlagForAll(this);
           } catch (Exception e){
               Logger.logError(TAG, e.getMessage());
           }
       }
   }

   /**
    * Step after login: offers restoration if it is needed, and otherwise moves on to the
    * app-version step.
    */
   public void checkShowRestorationDB(){
       if (isCheckRestorationDB()) {
           showRestorationDB();
       } else {
           checkShowAppVerInfo();
       }
   }

   /**
    * Reads the restoration preference. On its default 0, it binds the cloud-shelf service, starts
    * it and lets the service state decide. 71041 means no offer this time but the question is
    * asked again later; 0 stores UNNECESSARY; any other value asks to restore. Example: a state of
    * 5 returns true, so the dialog is shown.
    */
   private boolean isCheckRestorationDB() {
       mPrefs = this.getSharedPreferences(
               PREF_FILE_NAME, Context.MODE_PRIVATE);
       int showRestorationDB = mPrefs
               .getInt(PREF_FILE_PROPERTY_SHOW_RESTORATION_DB_DIALOG, 0);
       if (showRestorationDB == 0) {
           if (null == mSyncApi) {
               mSyncApi = new CloudShelfApi(mContext);
               mSyncApi.bindToService();
           }

           mSyncApi.startSyncService(this);
           int ret = mSyncApi.getServiceState(this);
           if (ret == 71041) {
               return false;
           } else if (ret == 0) {
               setRestorationDBNsetoration(PREF_RESTORATION_DB_UNNECESSARY);
               return false;
           } else {
               return true;
           }
       }

       return false;

   }

   /**
    * Resets the download table and checks the server time before offering restoration. The dialog
    * is cached until its dismiss listener clears it.
    */
   private void showRestorationDB() {
       DownloadService.resetKjfDownloadTable(this);
       ServerTimeChecker checker = new ServerTimeChecker(this);
       checker.checkTime();

       if (mRestorationDBDialog == null) {
           mRestorationDBDialog = new CommonAlertDialog.Builder(DeskApp.this)
                   .setMessage(ResourceIds.StringIds.G2)
                   .setTitle(ResourceIds.StringIds.F2)
                   .setIcon(android.R.drawable.ic_dialog_alert)
                   .setPositiveButton(ResourceIds.StringIds.r2,
                           new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(final DialogInterface dialog,
                               final int which) {
                               // Starts the restore and its progress dialog. The
                               // RESTORATIONDB_COMPLEATED broadcast later closes the dialog and
                               // continues to the app-version step.
                               doRestorationDB();

                               setRestorationDBNsetoration(DeskApp.PREF_RESTORATION_DB_UNNECESSARY);
                           }
                   })
                   .setNegativeButton(ResourceIds.StringIds.s2,
                           new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(final DialogInterface dialog, final int which) {
                               setRestorationDBNsetoration(
                                       DeskApp.PREF_RESTORATION_DB_UNNECESSARY);

                               checkShowAppVerInfo();
                           }
                   })
                   .setCancelable(false)
                   .create();
       // If the activity is finishing, the field is left set, and onDestroy cancels it and sets it
       // to null.
       mRestorationDBDialog.setOnDismissListener(new OnDismissListener() {
               @Override
               public void onDismiss(final DialogInterface dialog) {
                   if (isFinishing()) {
                      return;
                   }
                   
                   mRestorationDBDialog = null;

               }
           });
       }

       mRestorationDBDialog.show();
   }

   /**
    * Binds the sync API on first use, then asks it to restore the database.
    */
   public void doRestorationDB() {

       if (null == mSyncApi) {
           mSyncApi = new CloudShelfApi(mContext);
           mSyncApi.bindToService();
       }
       mSyncApi.restoreDatabase();
       showRestorationProgressDialog();
   }

   /**
    * Static, so other components can bring the restoration offer back by writing NECESSARY (0). It
    * is synchronized across callers.
    */
   public static synchronized void resetRestorationDBNsetoration(final Context context) {
       SharedPreferences prefs = context.getSharedPreferences(
               PREF_FILE_NAME, Context.MODE_PRIVATE);

       if (prefs == null) {
           Logger.logError(TAG, "setting is null.");
           return;
       }

       SharedPreferences.Editor edt = prefs.edit();
       if (edt == null) {
           Logger.logError(TAG, "editor is null.");
           return;
       }
       edt.putInt(DeskApp.PREF_FILE_PROPERTY_SHOW_RESTORATION_DB_DIALOG, DeskApp.PREF_RESTORATION_DB_NECESSARY);
       edt.commit();
   }

  /**
   * Writes through mPrefs, so isCheckRestorationDB or another loader must have set that field
   * first.
   */
  public void setRestorationDBNsetoration( final int used) {
      SharedPreferences.Editor edt = mPrefs.edit();
      edt.putInt(PREF_FILE_PROPERTY_SHOW_RESTORATION_DB_DIALOG, used);
      edt.commit();
  }

  public void showRestorationProgressDialog() {

     String message = getString(ResourceIds.StringIds.H2);
     String title =  getString(ResourceIds.StringIds.I2);
      showProgressDialog(message, title);
  }

  /**
   * Called when the restore finishes. It continues the startup chain to the app-version step.
   */
  public void dismissRestorationProgressDialog() {
      dismissProgressDialog();
      checkShowAppVerInfo();

  }

  /**
   * Adds up the sizes of books.db and its -shm and -wal files under SND/0001 on storage 1; a
   * missing books.db counts as 0. Example: a lone 30000-byte books.db gives 30000, which is small,
   * so the file is deleted and true is returned. No files at all also returns true, with nothing
   * to delete.
   */
  private boolean checkBooksDbSizeSmall() {
      List<File> files = new ArrayList<File>();
      boolean isSmall = true;
      File dir = ExternalStorage.getStorageDirectory(1).getAbsoluteFile();
      long length;
      File db = new File(dir + "/SND/0001/books.db");
      if (db.exists()) {
          files.add(db);
          length = db.length();
      } else {
          length = 0;
      }
      File shm = new File(dir + "/SND/0001/books.db-shm");
      if (shm.exists()) {
          files.add(shm);
          length += shm.length();
      }
      File wal = new File(dir + "/SND/0001/books.db-wal");
      if (wal.exists()) {
          files.add(wal);
          length += wal.length();
      }
      // A database this small is treated as broken and removed
      if (length <= 45000) {
          for (File file : files) {
              file.delete();
          }
      } else {
          isSmall = false;
      }
      return isSmall;
  }

  /**
   * Checks the device once per instance: by model list when the default flag is 1, and by device
   * spec otherwise. A failing device gets a blocking dialog that finishes the activity on dismiss,
   * and false is returned so onResume stops. A pass stores fisrtShowDialog as false, which ends
   * the first-boot state.
   */
  private boolean checkDeviceSpecification() {
      if (!mIsSpecifiedTermination) {
          boolean specified = AppConstants.getDefaultFlag() == 1
                  ? DeskAppUtil.checkModelInList(this)
                  : DeskAppUtil.checkDeviceSpec(this);
          if (!specified) {
              if (mNotSpecifiedTerminationDialog == null) {
                  // Clears this app's preferred-activity choices before the exit dialog is shown.
                  getPackageManager().clearPackagePreferredActivities(getPackageName());
                  mNotSpecifiedTerminationDialog = new CommonAlertDialog.Builder(this)
                          .setMessage(ResourceIds.StringIds.M2)
                          .setTitle(ResourceIds.StringIds.g3)
                          .setIcon(android.R.drawable.ic_dialog_alert)
                          .setPositiveButton(ResourceIds.StringIds.f,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(final DialogInterface dialog, final int which) {
                                      }
                                  })
                          .setCancelable(false).create();
                  mNotSpecifiedTerminationDialog.setOnDismissListener(new OnDismissListener() {
                      @Override
                      public void onDismiss(final DialogInterface dialog) {
                          if (isFinishing()) {
                              return;
                          }
                          finish();
                          mNotSpecifiedTerminationDialog = null;
                      }
                  });
              }
              mNotSpecifiedTerminationDialog.show();
              return false;
          }
          mIsSpecifiedTermination = true;
      }
      mPrefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
      Editor edit = mPrefs.edit();
      edit.putBoolean(PREF_FILE_PROPERTY_FIRST_SHOW_DIALOG, false);
      edit.commit();
      return true;
  }

  /**
   * Requests POST_NOTIFICATIONS only when the permission is denied, notifications are off and no
   * rationale should be shown. When a rationale applies, only a toast appears. The method returns
   * true in every case except the request, and onResume does not use the result.
   */
  private boolean checkNotificationPermission() {
      NotificationManager notificationManager =
              (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      int permission = checkSelfPermission("android.permission.POST_NOTIFICATIONS");
      boolean enabled = notificationManager.areNotificationsEnabled();
      boolean showRationale = shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
      boolean granted;
      if (permission == PackageManager.PERMISSION_DENIED && !enabled && !showRationale) {
          requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"},
                  PERMISSION_REQUEST_CODE);
          granted = false;
      } else {
          granted = true;
      }
      if (showRationale) {
          DialogUtil.showToast(this, R.string.u9, DialogUtil.Duration.LENGTH_LONG);
      }
      return granted;
  }

  /**
   * Sets up the desk before the first onResume: storage context, migration and database checks,
   * login objects, the GL view, and the observers and receivers. Input stays disabled and loading
   * stays gated here; onResume and mInitMainViewHandle release them later.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Logger.logInfo(TAG, "onCreate");

      mContext = this;

      // From Android P, the window never extends into the display cutout.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          WindowManager.LayoutParams lp = getWindow().getAttributes();
          WindowCutoutHelper
                  .setLayoutInDisplayCutoutMode(lp,
                          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);
          getWindow().setAttributes(lp);
      }
      
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          // Gives this process's WebView its own data directory suffix. The call throws if a
          // WebView was already used in the process, and that is ignored.
          try {
              WebView.setDataDirectorySuffix("SHELF");
          } catch (Exception e) {
          }
      }

      ExternalStorage.setContext(getApplicationContext());
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

      // Runs before the rest, because it sets mKeyMigrationStatus, which onResume reads.
      checkKeyMigration();

      // A books.db set judged too small has just been deleted, so all sync state is reset and the
      // next sync starts from scratch.
      if (checkBooksDbSizeSmall()) {
          CloudShelfSyncService.resetAllSyncState(mContext);

          Logger.appendToLogFile("DeskApp.java:onCreate:books.db is small.");
      }

      createNotificationChannel();

      String pw = BsfwClient.readRecordText(this);
      // Blank-password record: re-verifies, shows the login again, checks the stored contents and
      // resets the sync state.
      if (pw != null && pw.equals(BLANK_PASSWORD)) {
          BsfwClient.verifyPrimary(this);
          DeskAppUtil.setHideLoginFlag(this, false);

          ContentQueries.checkContents(this);
          CloudShelfSyncService.resetAllSyncState(mContext);

          Logger.appendToLogFile("DeskApp.java:onCreate:password is blank.");
      }

      loginListener = new LoginListener();
      loginapi = new LoginApi(this);
      loginapi.setListener(loginListener);

      try {
          ContentQueries.backupItem(this, "39199");
      } catch (Exception e){
          Logger.logError(TAG, e.getMessage());
      }
      

      Intent intent = getIntent();
      // finish() only schedules the end of the activity; the rest of onCreate still runs.
      if (intent != null && intent.getBooleanExtra("BackToBrowser", false)) {
          finish();
      }
      // While the database update has not finished, the update activity takes over and this
      // instance finishes. mIsUpdateDB makes the other lifecycle methods return early.
      if (UpdateDB.needsUpdate() && !UpdateDB.isUpdateFinished()) {
          Logger.logDebug(TAG, "start NoMediaProcess.");
          mIsUpdateDB = true;
          Intent in = new Intent(this, UpdateDB.class);
          in.setPackage("jp.co.welrirel.exapps");
          in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(in);
          finish();
          return;
      } else {
          UpdateDB.setUpdateFinished(true);
      }

      regSdcardFlg = false;

      // Input stays blocked until the first data load or a dialog path clears it.
      setAllDisable(true);
      mIsInActivityStack = false;

      
      mIsCreateOver = false;

      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);

      // Derived once from the density factor: a density of 2.0 gives 320 dpi.
      if (LayoutScale.densityDpi == 0) {
          LayoutScale.densityDpi = (int) (metrics.density * 160);
      }
      // The desk's layouts are fitted to the screen in this orientation.
      LayoutScale.setScreenSize(metrics.widthPixels, metrics.heightPixels);
      LayoutScale.setDisplaySize(metrics.widthPixels, metrics.heightPixels);

      LayoutInflater layoutInflater = LayoutInflater.from(this);
      mRenderView = (DeskGLView) layoutInflater.inflate(
              ResourceIds.LayoutIds.z, null, true);
      
      // jumpToOtherActivity is still false on a fresh instance, so the content view is normally
      // set here.
      if (!jumpToOtherActivity) {
          Logger.logDebug(TAG, "setContentView on onCreate()");
          setContentView(mRenderView);
          alreadySetContentView = true;
      }
      
      this.getWindow().setBackgroundDrawable(null);

      // Each observer registers itself in its constructor, except the force-refresh one, which
      // registers in onResume.
      mFavoriteDataObserver = new FavoriteDataObserver();
      mRecentDataObserver = new RecentDataObserver();
      mPeriodicalObserver = new PeriodicalObserver();
      mRecommendObserver = new RecommendObserver();
      mBookDownloadObserver = new BookDownloadObserver();
      mAllShelfChangedObserver = new AllShelfChangedObserver();
      mForceRefreshAllShelfObserver = new ForceRefreshAllShelfObserver();
      
      mTelephonyManager = (TelephonyManager) getSystemService(
              TELEPHONY_SERVICE);

      mIsTimeToLoadData = false;
      // Makes the first onResume run the full startup gate.
      mIsBackToHome = true;   
      mIsMoveToMyApp = false; 
      mSyncActionFlag = true;

      mSyncBackFlag = true;
      Intent broadcastOpenWidget = new Intent(ACTION_FOR_WIDGET_OBSERVER);
      broadcastOpenWidget.setPackage("jp.co.welrirel.exapps");
      sendBroadcast(broadcastOpenWidget);

      IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
      // On unlock, re-enables tab animation and redraws the GL view.
      BroadcastReceiver receiver = new BroadcastReceiver() {
          @Override
          public void onReceive(final Context _context, final Intent _intent) {
              _intent.getAction();

              displayScrollBar(true);
              mRenderView.invalidate();
          }
      };
      mKeyguardReceiver = receiver;
      
      // From Android O, the receiver is registered with the exported flag passed explicitly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          registerReceiver(mKeyguardReceiver, filter, Context.RECEIVER_EXPORTED);
      } else {
          registerReceiver(mKeyguardReceiver, filter);
      }

      intentSyncFilter = new IntentFilter();
      intentSyncFilter.addAction("android.intent.action.SYNC_COMPLEATED");
      intentSyncFilter.addAction("android.intent.action.RESTORATIONDB_COMPLEATED");
      // syncLoadingFlag is false on a fresh instance, so syncReceiver is registered here, which
      // matches the unregister in onDestroy.
      if(!syncLoadingFlag) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(syncReceiver, intentSyncFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(syncReceiver, intentSyncFilter);
        }
      }

      FontSettings settings = new FontSettings(this);
      // Secret mode at startup. initData and updateShelfData compare against it to detect a
      // change.
      mIsSecret = settings.getSecretMode();
      
      if (!FontSettings.checkFontFiles(getApplicationContext())) {
          isFontCopyError = true;
      }

      mIsOnCreate = true;

  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
  }

  /**
   * Receives login-service callbacks. loginMode chooses between activation (MODE_LOGIN) and
   * re-login (MODE_REAUTH), and the results are forwarded to mloginHandler.
   */
  private class LoginListener implements jp.co.welrirel.bsfw.serversync.apis.LoginListener {

      public static final int MODE_LOGIN = 0;
      public static final int MODE_REAUTH = 1;
      public int loginMode = MODE_LOGIN;

      @Override
      public void onConnected() {
          // Called after bind(). Reauth mode calls reLogin; otherwise activation reads both login
          // fields, so showLoginDialog must have inflated them first.
          if (MODE_REAUTH == loginMode) {
              loginapi.reLogin();
          } else {
              loginapi.activate(btnImmediateLogin.getText().toString(), btnAfterLogin.getText()
                      .toString());
          }
      }

      @Override
      public void onDisconnected() {
      }
        
      @Override
      public void onPasswordLogin(final String hostname) {
      }

      @Override
      public void onLoginUrlLoaded(final String url) {
      }

      @Override
      public void onMailAddress(final String address, final int result) {
      }

      @Override
      public void onCancel() {
      }

      /**
       * Error path: the service is unbound first. In reauth mode, code 10001 opens
       * reauthentication and any other code is dropped. In login mode, the code picks a title and
       * message, and a dialog offers to reopen the login dialog.
       */
      @Override
      public void onStateChanged(final int errorCode) {
          
          Logger.logDebug(TAG, "call onReceivedError:", errorCode);
          loginapi.unbind();
          if (MODE_REAUTH == loginMode) {
                if (errorCode == 10001) {
                  mloginHandler.sendEmptyMessage(MSG_LOGINFALED);
                } else {
                    mloginHandler.sendEmptyMessage(MSG_OK);
                }
            } else {
                String message =null;
                String title = null;
                switch(errorCode) {
                case 10001:
               case 10002:
               case 10003:
               case 10006:
                        title = getResources().getString(ResourceIds.StringIds.F5);
                      message = getResources().getString(
                              ResourceIds.StringIds.D5);
                        break;
               case 10004:
                   getResources().getString(ResourceIds.StringIds.F5);
                   getResources().getString(ResourceIds.StringIds.B5);
                    title = getResources().getString(ResourceIds.StringIds.G5);
                    message = getResources().getString(
                            ResourceIds.StringIds.z5);
                          break;

               case 10005:
                     title = getResources().getString(ResourceIds.StringIds.G5);
                     message = getResources().getString(
                             ResourceIds.StringIds.z5);
                       break;
               case 10009:
                   title = getResources().getString(ResourceIds.StringIds.H5);
                   message = getResources().getString(
                           ResourceIds.StringIds.A5);
                     break;

                default:
                    
                  // Codes strictly between 30000 and 40000 share one message, and all other
                  // unlisted codes use a general one.
                  if (30000 < errorCode && errorCode < 40000) {
                          title = getResources().getString(
                            ResourceIds.StringIds.C6);
                          message = getResources().getString(
                                  ResourceIds.StringIds.B6);
                  } else {
                     title = getResources().getString(
                             ResourceIds.StringIds.G7);
                         message = getResources().getString(
                                 ResourceIds.StringIds.E7);
                      }
                }
                // The code is shown with a leading 1, so code 10004 appears as (110004).
                String msgToShow = message + "(1" + String.valueOf(errorCode) + ")";
                AlertDialog dialog = new CommonAlertDialog.Builder(DeskApp.this)
                        .setCancelable(false).create();
                LayoutInflater inflater = (LayoutInflater) DeskApp.this.getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                
                // On screens of 600 dp or more, line breaks are removed from the title.
                if (LayoutScale.displaySizeDp >= 600.0F) {
                    String word = "\n";
                    title = title.replace(word, "");
                }
               
                dialog.setTitle(title);
                dialog.setMessage(msgToShow);

                // For code 10009, the button also opens the server's top page in a browser
                // chooser.
                if (10009 != errorCode) {
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, DeskApp.this
                        .getString(ResourceIds.StringIds.I6),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog,
									final int which) {
                                    mloginHandler.sendEmptyMessage(MSG_SHOWLOGIN);
                                }
                            });
                } else {
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                DeskApp.this.getString(ResourceIds.StringIds.F3),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        mloginHandler.sendEmptyMessage(MSG_SHOWLOGIN);
                                        String url = "https://" + ApiConfig.getServerHost(DeskApp.this);
                                        DeskAppUtil.openWithChooser(mContext, url);               
                                    }
                                });
                 }

                dialog.show();
            }
      }

      @Override
      public void onLoginFinished() {
          loginapi.unbind();
      }
        
      @Override
      public void onLoginFinishedUrl(final String _url) {
          
      }
        
      /**
       * Activation succeeded. The migration gate is cleared, and the main thread runs the backup
       * check followed by checkFirstBoot.
       */
      @Override
      public void onActivateFinished() {
          mKeyMigrationStatus = KEY_MIGRATION_STATUS_NONE;
          loginapi.unbind();
          mloginHandler.sendEmptyMessage(MSG_ACTIVATE);
      }
  }

    /**
     * Created in onCreate on the main thread, so onChange runs on the same thread that reads
     * mIsDataChanged.
     */
    private class BookDownloadObserver extends ContentObserver {
        BookDownloadObserver() {
            super(new Handler());
            getContentResolver().registerContentObserver(
                    ContentProviderUtils.BOOK_DOWNLOADED_URI, false, this);
        }

        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);
            // Marks a pending download refresh, which updateShelfData and isBookDownloaded
            // consume.
            mIsDataChanged = mIsDataChanged | BOOK_DOWNLOADED;
        }
    }

    private class AllShelfChangedObserver extends ContentObserver {
        AllShelfChangedObserver() {
            super(new Handler());
            getContentResolver().registerContentObserver(
                    ContentProviderUtils.ALLSHELF_CHANGED_URI, false, this);
        }
        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);
            // While this bit is pending, initData takes the full-reload path.
            mIsDataChanged = mIsDataChanged | ALLSHELF_CHANGED;
        }
    }

    /**
     * Unlike the other observers, this one registers in register() from onResume and unregisters in unregister()
     * from onPause, so a force refresh is handled only while the desk is in the foreground.
     */
    private class ForceRefreshAllShelfObserver extends ContentObserver {
        ForceRefreshAllShelfObserver() {
            super(new Handler());
        }

        public void register() {
            getContentResolver().registerContentObserver(
                    ContentProviderUtils.FORCE_REFRESH_ALL_SHELF_URI, false, this);
        }

        public void unregister() {
            getContentResolver().unregisterContentObserver(this);
            
        }

        /**
         * Refreshes at once instead of waiting for resume: it closes any dialog, drops the tabs
         * and stops the group animation.
         */
        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);
            closeDialog();
            
            if (null != mRenderView) {
                mRenderView.dropTaps();
            }
            
            allRefreshData();
            Logger.logInfo(TAG, "i received ForceRefreshAllShelfObserver changed!");
        }
    }

    /**
     * Clears mIsChanged after updateShelfData has handled data without a secret-mode change.
     */
    public void afterDataChanged() {
        mIsChanged = false;      
    }
    

    public void displayScrollBar(final boolean visibleFlag) {
        if (mRenderView != null) {
            mRenderView.setTapsAnimated(visibleFlag);
        }
    }

    /**
     * Posts the animation switch 100 ms later through mDisplayScrollBarHandle.
     */
    public void displayScrollBar() {
        mDisplayScrollBarHandle.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * Enables or disables the network-dependent group controls of the GL view.
     */
    public void changeButtonState(final boolean flg) {
        if (mRenderView != null) {
            mRenderView.setGroupFlag(flg);
        }
    }

 
    /**
     * Fills or refreshes the shelf once mInitMainViewHandle allows it. Card states that cannot be
     * used reset the view and show the unusable-card dialog. Otherwise, a pending whole-shelf
     * change, an SD relaunch or an SD state change forces a full reload, and everything else takes
     * the first-show or incremental path. Every run ends by clearing all pending change bits.
     */
    private void initData() {
        
        // The SD check dialog from the polling handler is no longer needed once loading starts.
        if (mCheckingDialog != null) {
            mCheckingDialog.cancel();
            mCheckingDialog = null;
        }
        String s = ExternalStorage.getExternalStorageState();
        Intent intent = getIntent();

        // Read-only, NOFS and unmountable cards count as unusable.
        boolean sdcardSize = s != null && (s.equals(Environment.MEDIA_MOUNTED_READ_ONLY)
                    || s.equals(Environment.MEDIA_NOFS)
                    || s.equals(Environment.MEDIA_UNMOUNTABLE));
        if (sdcardSize) {
            mIsAllDisable = false;
            if (mIsCreateOver) {
                mRenderView.selectTap(0);
                mRenderView.clearGroupData();
                // Moves all four tabs back to offset 0.
                float[] drapOffX = {0, 0, 0, 0};
                mRenderView.moveTapTo(drapOffX, null);
            }
            if (mBookDetalView != null) {
                removeBookDetalView();
                mRenderView.requestRender();
                mBookDetalView = null;
                mBookDetailIsShow = false;
            }

            showUnableHandleSdcardDialog();
        } else {
            String sdcard = intent.getStringExtra("Sdcard");

            // Incremental path: no whole-shelf change is pending, there is no Sdcard=on relaunch
            // and no SD state change.
            if (((mIsDataChanged & ALLSHELF_CHANGED) != ALLSHELF_CHANGED)
                    && (sdcard == null || !sdcard.equals(REGIST_DIALOG_ON))
                    && !mIsSdCardStateChanged) {
                String showName = intent.getStringExtra(MTD_PARAM_SHELF_NAME);
                String isNotReadRecommendTapOpen = intent.getStringExtra("OpenVideoTap");

                // First fill for this instance.
                if (mIsCreateOver == false) {
                    if (isUnmounting()) {
                        mRenderView.startDeleteExpired();
                    }

                    // The recommend shelf name opens tab 0. The extra is blanked so a later resume
                    // does not repeat it.
                    if ((showName != null) && (SHELF_NAME_NOTREAD_RECOMMEND.equals(showName))) {
                        intent.putExtra(MTD_PARAM_SHELF_NAME, "");
                        mRenderView.startShowingData();
                        mRenderView.selectTap(0);
                        // An OpenVideoTap value of "true" or "false" sets draggability to its
                        // opposite and is then blanked. For example, "true" gives a tab that
                        // cannot be dragged.
                        if (isNotReadRecommendTapOpen != null
                                && (isNotReadRecommendTapOpen.equals(VERCHECK_TRUE)
                                || isNotReadRecommendTapOpen.equals(VERCHECK_FALSE))) {
                            mRenderView.setTapDraggable(!Boolean.valueOf(isNotReadRecommendTapOpen));
                            intent.putExtra("OpenVideoTap", "");
                        } else{
                            mRenderView.setTapDraggable(true);
                        }
                    } else {
                        boolean isOpen;
                        int openTapId;
                        // Restores the tab saved in onPause, reading with the same
                        // MODE_MULTI_PROCESS used when writing. The defaults are tab shown and tab
                        // id 0.
                        mPrefs = getSharedPreferences(
                            PREF_FILE_NAME, Context.MODE_MULTI_PROCESS);
                        isOpen = mPrefs.getBoolean(PREF_FILE_PROPERTY_IS_DESK_TAB_SHOWN, true);
                        openTapId = mPrefs.getInt(PREF_FILE_PROPERTY_OPEN_TAP_ID, 0);
                        if (null != mRenderView) {
                            mRenderView.startShowingData();
                            mRenderView.selectTap(openTapId);
                            if (isNotReadRecommendTapOpen != null
                                    && (isNotReadRecommendTapOpen.equals(VERCHECK_TRUE)
                                    || isNotReadRecommendTapOpen.equals(VERCHECK_FALSE))) {
                                mRenderView.setTapDraggable(!Boolean.valueOf(isNotReadRecommendTapOpen));
                                intent.putExtra("OpenVideoTap", "");
                            } else{
                                mRenderView.setTapDraggable(isOpen);
                            }
                        }
                    }
                    mIsCreateOver = true;
                } else {
                    if ((showName != null) && (SHELF_NAME_NOTREAD_RECOMMEND.equals(showName))) {
                        intent.putExtra(MTD_PARAM_SHELF_NAME, "");
                        mRenderView.clearGroupData();
                        mRenderView.reloadShelfInBackground();
                        mRenderView.selectTap(0);
                        if (isNotReadRecommendTapOpen != null
                                && (isNotReadRecommendTapOpen.equals(VERCHECK_TRUE)
                                || isNotReadRecommendTapOpen.equals(VERCHECK_FALSE))) {
                            mRenderView.setTapDraggable(!Boolean.valueOf(isNotReadRecommendTapOpen));
                            intent.putExtra("OpenVideoTap", "");
                        } else{
                            mRenderView.setTapDraggable(true);
                        }
                    } else {
                        // Later passes refresh only what the pending bits ask for.
                        updateShelfData();
                        mIsAllDisable = false;
                        if (isNotReadRecommendTapOpen != null) {
                            if (isNotReadRecommendTapOpen.equals(VERCHECK_TRUE) ||
                                    (isNotReadRecommendTapOpen.equals(VERCHECK_FALSE))) {
                                // Reads the tab id saved by onPause from mPrefs before reselecting
                                // it.
                                int openTapId = mPrefs.getInt(PREF_FILE_PROPERTY_OPEN_TAP_ID, 0);
                                intent.putExtra("OpenVideoTap", "");
                                mRenderView.selectTap(openTapId);
                                mRenderView.setTapDraggable(!Boolean.valueOf(isNotReadRecommendTapOpen));
                            } 
                        }
                    }
                }

                displayScrollBar(true);
            } else {

                // Full-reload path: the SD change flag is consumed, and a secret-mode flip marks
                // the data as changed.
                resetSdCardStateChanged();
                boolean f = new FontSettings(this).getSecretMode();

                if (mIsSecret != f) {
                    mIsSecret = f;
                    mIsChanged = true;
                }

                // The Sdcard=on extra from the SD dialog's relaunch is consumed here.
                if (sdcard != null && sdcard.equals(REGIST_DIALOG_ON)) {
                    intent.putExtra("Sdcard", "");
                }
                mRenderView.deleteInProgress = true;

                if (isUnmounting()) {
                    mRenderView.startDeleteExpired();
                }

                if (mIsCreateOver == false) {
                    mRenderView.selectTap(0);
                    mRenderView.startShowingData();
                    mIsCreateOver = true;
                } else {
                   mRenderView.reloadShelfInBackground();
                }

                if (mBookDetalView != null) {
                    removeBookDetalView();
                    mRenderView.requestRender();
                    mBookDetalView = null;
                    mBookDetailIsShow = false;
                }
            }
            // Runs after both load paths. It renders tabs only while the card is unmounting.
            updateToolIconInfoInThread();
        }
        // All pending bits are cleared, including ones this pass did not act on.
        mIsAllDataChanged = false;
        mIsDataChanged = 0;
    }

    /**
     * Picks one refresh from the pending bits, in a fixed priority. A secret-mode change reloads
     * everything; otherwise the order is recent, favorite, periodical, download, then recommend.
     * Example: the bits RECENT_CHANGED | BOOK_DOWNLOADED (0x10010) take the recent branch only. A
     * full SD card shows the error state and the SD-full dialog.
     */
    private void updateShelfData() {
        try {
            boolean secret = new FontSettings(this).getSecretMode();
            if (mIsSecret != secret) {
                mIsSecret = secret;
                mIsChanged = true;
                replaceAllData();
            } else {
                afterDataChanged();
                if ((mIsDataChanged & RECENT_CHANGED) == RECENT_CHANGED) {
                    Logger.logInfo(TAG, "i refreshed recent_changed shelf");
                    replaceShelfData(true);
                } else if ((mIsDataChanged & MY_FAVORITE_CHANGED) == MY_FAVORITE_CHANGED) {
                    Logger.logInfo(TAG, "i refreshed favorite shelf");
                    replaceShelfData(true);
                } else if ((mIsDataChanged & PERIODICAL_CHANGED) == PERIODICAL_CHANGED) {
                    Logger.logInfo(TAG, "i refreshed periodical shelf");
                    replaceShelfData(true);
                } else if ((mIsDataChanged & BOOK_DOWNLOADED) == BOOK_DOWNLOADED) {
                    Logger.logInfo(TAG, "i refreshed book_downloaded shelf");
                    // When onPause saw a whole-shelf change, the tabs are disabled instead of
                    // shown.
                    if (mIsAllDataChanged) {
                        mRenderView.setTapsEnabled(false);
                    } else {
                        replaceNewUnreadAndRecommend();
                    }
                } else if ((mIsDataChanged & RECOMMEND_CHANGED) == RECOMMEND_CHANGED) {
                    Logger.logInfo(TAG, "i refreshed recommend_changed shelf");
                    replaceRecommend();
                } else {
                    replaceRecommend();
                }
                mRenderView.cleanupTaps();
            }
            // Tab data is saved after either branch.
            mRenderView.saveTapData();
        } catch (SQLiteFullException e) {
            Logger.logError(TAG, "faile to replaceData when the data has changed", e);
            mRenderView.showErrorState();
            openSdcardFullDialog();
        }
    }


    /**
     * The intent is not read; the current state is checked again through isNetworkActive.
     */
    private void onNetworkStateChange(final Intent r) {
        if (isNetworkActive()) {
            changeButtonState(true);
        } else {
            changeButtonState(false);
        }
    }

    private void allRefreshData() {
        if (mRenderView != null) {
            mRenderView.stopGroupAnimation();
        }
    }

    private void replaceAllData() {
        if (null != mRenderView) {
            mRenderView.reloadShelfInBackground();
        }
    }

    private void replaceShelfData(final boolean refreshShelf) {
        if (null != mRenderView) {
            mRenderView.setTapsEnabled(refreshShelf);
        }
    }

    private void replaceNewUnreadAndRecommend() {
        if (null != mRenderView) {
            mRenderView.showTaps();
        }
    }

    private void replaceNewUnread() {
        if (null != mRenderView) {
            mRenderView.hideTaps();
        }
    }

    private void replaceRecommend() {
        if (null != mRenderView) {
            mRenderView.finishTaps();
        }
    }

    public void replacePeriodical(final boolean refreshFlag) {
        if (null != mRenderView) {
            mRenderView.setTapsVisible(refreshFlag);
        }
    }


    /**
     * Updates the layout params, then removes the view from the window manager. Any failure is
     * logged, and the field then stays set, because the null assignment is inside the try.
     */
    private void removeBookDetalView() {
        if (mBookDetalView == null) {
            return;
        }
        try {
        WindowManager.LayoutParams param = new WindowManager.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 
                0, 0,
                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG, 
                135168, 
                PixelFormat.TRANSPARENT);

        param.gravity = Gravity.BOTTOM;
        param.windowAnimations = ResourceIds.StyleIds.n0;
        getWindowManager().updateViewLayout(mBookDetalView, param);
        getWindowManager().removeView(mBookDetalView);
        mBookDetalView = null;
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "failed to remove the book detail view");
        }
    }

    /**
     * Reapplies the window params on resume. Unlike removal, it sets no gravity or animation.
     */
    private void updateBookDetailView() {
        if (mBookDetalView != null) {
            try {
                WindowManager.LayoutParams param = new WindowManager.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                        0, 0,
                        WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                        135168,
                        PixelFormat.TRANSPARENT);
                getWindowManager().updateViewLayout(mBookDetalView, param);
            } catch (Exception e) {
                Logger.logErrorWithThrowable(TAG, e, "failed to update the book detail view");
            }
        }
    }

    /**
     * Dispatches a target id. SETTINGS, INFO and BOOK_SHELF clear mSyncBackFlag, so the following
     * onStop skips the app-stop sync for these in-app moves. Unknown ids only reset the overlay
     * and re-enable input.
     */
    public void appStart(final int flag) {
        switch (flag) {
        case SETTINGS:
            mSyncBackFlag = false;
            openSettings();
            break;
        case INFO:
            mSyncBackFlag = false;
            openInfo();
            break;
        case ANDROID:
            exitApp();
            break;
        case GPSTORE:
            openStore("");
            break;
        case BOOK_SHELF:
            mSyncBackFlag = false;
            openBookShelf();
            break;
        case SERVER_SYNC:
            // Cloud sync shows the progress dialog when the API asks for one. Otherwise it syncs
            // quietly, and input is re-enabled at once.
            if (CloudShelfApi.needsSyncDialog(this)) {
                startCloudShelfSync(true, true);
            } else {
                startCloudShelfSync(false, true);
                refreshOverlayViewState();
                mIsAllDisable = false;
            }
            break;
        case SERVER:
            startServerDelivery();
            break;
        default:
             refreshOverlayViewState();
            mIsAllDisable = false;
            break;
        }
    }

    /**
     * Starts the shelf timer only when the network is active. Exceptions are logged.
     */
    private void startServerDelivery() {
        if (isNetworkActive()) {
            ServiceTimerLauncher timerLauncher = new ServiceTimerLauncher(getApplicationContext());
            try {
                timerLauncher.startShelfTimer();

            } catch (Exception e) {
                Logger.logErrorWithThrowable(TAG, e
                        , "Call SCDeliveryApi.startDelivery(),Exception");
            }
            refreshOverlayViewState();
        }
    }

    /**
     * Asks for confirmation before starting delivery, and checks the network again on confirm.
     * Every way out of the dialog re-enables input and resets the overlay.
     */
    private void openServerDialog() {
        if (isNetworkActive()) {
            DeskUtil.showConfirmDialog(this, getResources().getString(ResourceIds.StringIds.Zb),
                    getResources().getString(ResourceIds.StringIds.bc),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            DeskUtil.dismissDialog();
                            ServiceTimerLauncher timerLauncher =
                                    new ServiceTimerLauncher(getApplicationContext());
                            if (isNetworkActive()) {
                                try {
                                    timerLauncher.startShelfTimer();
                                } catch (Exception e) {
                                    Logger.logErrorWithThrowable(TAG, e,
                                            "Call SCDeliveryApi.startDelivery(),Exception");
                                }
                            } else {
                                changeButtonState(false);
                                DeskUtil.showNetworkErrorDialog(DeskApp.this,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int which) {
                                                closeDialog();
                                                onNetworkStateChange(getIntent());
                                            }
                                        });
                            }
                            mIsAllDisable = false;
                            refreshOverlayViewState();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            mIsAllDisable = false;
                            refreshOverlayViewState();
                            DeskUtil.dismissDialog();
                        }
                    }, new OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            mIsAllDisable = false;
                            refreshOverlayViewState();
                        }
                    });
        } else {
            refreshOverlayViewState();
            changeButtonState(false);
            DeskUtil.showNetworkErrorDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    closeDialog();
                    onNetworkStateChange(getIntent());
                }
            });
            mIsAllDisable = false;
        }
    }

    /**
     * Posts to exitAppHandler, so the home intent starts 50 ms later.
     */
    public void exitApp() {
        exitAppHandler.sendEmptyMessageDelayed(0, 50);
    }

    private void openSettings() {
        Logger.logInfo(TAG, "open settings!");

        // Each extra is sent with an empty value, except VerCheck, which is "false".
        String[][] extrasString = {{INITIAL, ""}, {GOTO_DESK, ""},
                                   {CHECK_FLAG, VERCHECK_FALSE}, {FROM_SWITCH_APP, ""},
                                   {MTD_PARAM_SHELF_NAME, ""}, {MTD_PARAM_REGIST_DIALOG, ""}};


        startActivity(createIntent(SETTINGS, extrasString));
        overridePendingTransition(ResourceIds.AnimationIds.u,
                ResourceIds.AnimationIds.v);
    }

    private void openInfo() {
        Logger.logInfo(TAG, "open info!");

        String[][] extrasString = {{INITIAL, ""}, {GOTO_DESK, ""},
                                   {CHECK_FLAG, VERCHECK_FALSE}, {FROM_SWITCH_APP, ""},
                                   {MTD_PARAM_SHELF_NAME, ""}, {MTD_PARAM_REGIST_DIALOG, ""}};


        startActivity(createIntent(INFO, extrasString));
        overridePendingTransition(ResourceIds.AnimationIds.u,
                ResourceIds.AnimationIds.v);
    }

    public void openBookShelf() {
        Logger.logInfo(TAG, "open bookshelf!");
        String message = "";
        String[][] extrasString = {{MODE, BOOK_SHELF_MODE},
                                   {ID, message},
                                   {INITIAL, message},
                                   {GOTO_DESK, ""},
                                   {MTD_PARAM_SHELF_NAME, ""},
                                   { MTD_PARAM_REGIST_DIALOG, ""}};
        startActivity(createIntent(BOOK_SHELF, extrasString));
        overridePendingTransition(ResourceIds.AnimationIds.t,
                ResourceIds.AnimationIds.m);
    }

    private void openStore(final String id) {

        Logger.logInfo(TAG, "open store!");

        if (AppConstants.getDefaultFlag() == 2) {
            Logger.logDebug(TAG, "onCreate", "sendBroadcast SetTimeSpecial");
            Intent bootix = new Intent("jp.co.welrirel.ntp.SetTimeSpecial");
            bootix.setPackage("jp.co.welrirel.exapps");
            sendBroadcast(bootix);
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setPackage("jp.co.welrirel.exapps");
        intent.addCategory("android.intent.category.BROWSABLE");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("jump://storeapp" + "?url=" + Uri.encode(id)));
 

        startActivity(intent);
        overridePendingTransition(ResourceIds.AnimationIds.u,
                ResourceIds.AnimationIds.v);
    }

    /**
     * If a book alert is shown, the call ends with input re-enabled. For content type 8 the last
     * sub date is updated first: result 1 shows the SD-full dialog and result 2 the error dialog,
     * and both stop the launch.
     */
    private void openStore(final ContentItem contents) {
        if (!DeskUtil.showBookAlertIfNeeded(this, contents)) {
            ContentItem current = DeskUtil.getBookInfo(this, contents.getContentId());
            if (current != null && current.getContentType() == 8) {
                int result = DeskUtil.updateLastSubDate(this, contents);
                if (result == 1) {
                    mIsAllDisable = false;
                    DeskUtil.showSdcardFullDialog(this);
                    return;
                }
                if (result == 2) {
                    mIsAllDisable = false;
                    DeskUtil.showErrorDialog(this);
                    return;
                }
            }
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setPackage("jp.co.welrirel.exapps");
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("jump://storeapp" + "?url=" + Uri.encode(contents.getStoreUrl())));
            startActivity(intent);
            overridePendingTransition(ResourceIds.AnimationIds.u,
                    ResourceIds.AnimationIds.v);
        } else {
            mIsAllDisable = false;
        }
    }

    /**
     * Launches the viewer wrapper with the content id. When a book alert is shown instead, input
     * is re-enabled.
     */
    private void openViewer(final ContentItem contents) {
        if (DeskUtil.showBookAlertIfNeeded(this, contents)) {
            mIsAllDisable = false;
        } else {
        String message = "";
        String[][] extrasString = {{TARGET_NAME_CONTENT_ID, String
                .valueOf(contents.getContentId())},
                {MARKER_ID, ""},
                {INITIAL, message},
                {GOTO_DESK, ""},
                {MTD_PARAM_SHELF_NAME, ""},
                {MTD_PARAM_REGIST_DIALOG, ""}};


            startActivity(createIntent(VIEWER, extrasString));
        overridePendingTransition(ResourceIds.AnimationIds.X,
                ResourceIds.AnimationIds.v);
        Logger.logInfo(TAG, "Open view wrapper. ");
        }
    }

    /**
     * Builds explicit intents for the other apps; ANDROID's is the device's home intent, named
     * only for the stock launcher. HOME and ANDROID return early without extras; the other cases
     * need a non-null extras array.
     */
    private Intent createIntent(final int flag, final String[][] extras) {
        String className = null;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String packageName = getPackageName();

        switch (flag) {
        case SETTINGS:
            className = "jp.co.welrirel.exapps.tools.Settings";
            break;
        case INFO:
            className = "jp.co.welrirel.exapps.tools.ToolApp";
            break;

        case GPSTORE:
            className = "jp.co.welrirel.exapps.storeapp.StoreApp";
            break;

        case VIEWER:
            Logger.logInfo(TAG, "Create Intent for Viewer: className = "
                    + "jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity");
            className = "jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity";
            break;

        // HOME returns an explicit intent for this DeskApp activity.
        case HOME:
             intent.addCategory(Intent.CATEGORY_HOME);
             intent.setPackage("jp.co.welrirel.exapps");
             intent.setClassName(this, "jp.co.welrirel.exapps.deskapp.DeskApp");
            return intent;

        case BOOK_SHELF:
            className = "jp.co.welrirel.exapps.bookshelfapp.NetBookShelfApp";
            break;

        case ANDROID:
            
            intent.addCategory(Intent.CATEGORY_HOME);

            // When this app is the preferred home and the default flag is not 1, the stock
            // launcher class is named explicitly, so the home intent does not resolve back to this
            // activity.
            if (AppConstants.getDefaultFlag() != 1
                    && checkHomePreActivities() == true) {
                Logger.logDebug(TAG, "goto default home application");
                intent.setClassName("com.android.launcher", "com.android.launcher2.Launcher");
            }


            intent.addCategory(Intent.CATEGORY_HOME);
            
            return intent;
        default:
            break;
        }

        // Explicit component in this package. Every extras pair is written as a string extra.
        intent.setClassName(packageName, className);
        int i = 0;
        while (i < extras.length) {
            intent.putExtra(extras[i][0], extras[i][1]);
            i++;
        }
        return intent;
    }

    /**
     * Built only when no SD state dialog is showing and none exists yet. Its dismiss listener sets
     * the field back to null.
     */
    private void showSdcardCheckDialog() {
        if (!isSdcardDialogShowing() && mCheckingDialog == null) {
            mCheckingDialog = new CommonAlertDialog.Builder(this).setTitle(
                    ResourceIds.StringIds.j3).setMessage(
                    ResourceIds.StringIds.P2).setCancelable(false)
                    .create();
            mCheckingDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            mCheckingDialog = null;
                        }
                    });
            mCheckingDialog.show();
        }
    }


    public static boolean isShowingSyncDialog() {
        return isShowingSyncDialog;
    }


    /**
     * True only while the eject flag is set and the card is in none of the shared, checking,
     * unmounted, removed or bad-removal states, so a mounted card after an eject still counts as
     * unmounting. The state string must be non-null whenever the flag is set.
     */
    public boolean isUnmounting() {
        String s = ExternalStorage.getExternalStorageState();
        if (mIsEjected) {
            Logger.logDebug(TAG, "isUnmounting: "
                    + !(s.equals(Environment.MEDIA_SHARED) || s
                            .equals(Environment.MEDIA_UNMOUNTED)));
            return (!(s.equals(Environment.MEDIA_SHARED)
                    || s.equals(Environment.MEDIA_CHECKING)
                    || s.equals(Environment.MEDIA_UNMOUNTED) || s
                        .equals(Environment.MEDIA_REMOVED) || s
                            .equals(Environment.MEDIA_BAD_REMOVAL)));
        }
        Logger.logDebug(TAG, "isUnmounting: false");
        return false;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public boolean isPaused() {
        return mPause;
    }

    
    /**
     * Sets MY_FAVORITE_CHANGED, which updateShelfData serves after the recent bit and which
     * onPause discards.
     */
    private class FavoriteDataObserver extends ContentObserver {
        FavoriteDataObserver() {
            super(new Handler());
            getContentResolver().registerContentObserver(
                    ContentProviderUtils.FAVORITE_CHANGED_URI, false, this);
        }

        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);
            mIsDataChanged = mIsDataChanged | MY_FAVORITE_CHANGED;
            Logger.logInfo(TAG, "i received favorite changed!");
        }
    }

    private class RecentDataObserver extends ContentObserver {
        RecentDataObserver() {
            super(new Handler());
            getContentResolver().registerContentObserver(
                    ContentProviderUtils.RECENT_CHANGED_URI, false, this);
        }

        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);
            mIsDataChanged = mIsDataChanged | RECENT_CHANGED;
            Logger.logInfo(TAG, "i received recent changed.");
        }
    }

    private class PeriodicalObserver extends ContentObserver {
        PeriodicalObserver() {
            super(new Handler());
            getContentResolver().registerContentObserver(
                    ContentProviderUtils.PERIODICAL_DOWNLOADED_URI, false, this);
        }

        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);
            mIsDataChanged = mIsDataChanged | PERIODICAL_CHANGED;
            Logger.logInfo(TAG, "i received PeriodicalObserver changed!");
        }
    }

    private class RecommendObserver extends ContentObserver {
        RecommendObserver() {
            super(new Handler());
            getContentResolver().registerContentObserver(
                    ContentProviderUtils.RECOMMEND_DOWNLOADED_URI, false, this);
        }

        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);
            mIsDataChanged = mIsDataChanged | RECOMMEND_CHANGED;
            Logger.logInfo(TAG, "i received RecommendObserver changed!");
        }
    }

    /**
     * Called from onPause. It clears the group selection, marks the activity as in the back stack
     * and pauses the GL view.
     */
    private void deskInActivityStack() {
        if (mRenderView != null) {
            mRenderView.clearGroupSelection();
        }
        mIsInActivityStack = true;

        if (mRenderView != null) {
            mRenderView.onPause();
        }


    }


    public void cancelDialog() {
        DeskUtil.dismissDialog();
    }

    /**
     * Posts to the main-looper mProgressHandle, so a caller on any thread can show the dialog.
     */
    public void openProgressDialog(final String message) {
        Message msg = new Message();
        msg.what = 0;
        msg.obj = message;
        mProgressHandle.sendMessage(msg);
    }

    /**
     * Dismissal is delayed by 200 ms.
     */
    public void closeProgressDialog() {
        Message msg = new Message();
        msg.what = 1;
        mProgressHandle.sendMessageDelayed(msg, 200);
    }

     /**
      * Built once, then given the title and message again before each show. It is not shown while
      * the SD dialog is up, while it is already showing, or while the activity is finishing.
      */
     public void showProgressDialog(final String title, final String message) {
         if (mProgressDialog == null) {
             mProgressDialog = new CommonDialog(this);
             mProgressDialog.setTitle(title);
             mProgressDialog.setMessage(message);
             mProgressDialog.setIndeterminate(true);
             mProgressDialog.setCancelable(false);
         }

         if (!this.isSdcardDialogShowing()) {
             if ((mProgressDialog != null) && (!mProgressDialog.isShowing())) {
                 if (!this.isFinishing()) {
                     mProgressDialog.setTitle(title);
                     mProgressDialog.setMessage(message);
                     mProgressDialog.show();
                 }
             }
         }
     }

    public void showProgressDialog(final String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new CommonDialog(this);
            mProgressDialog.setMessage(message);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
        }

        if (!this.isSdcardDialogShowing()) {
            if ((mProgressDialog != null) && (!mProgressDialog.isShowing())) {
                if (!this.isFinishing()) {
                    mProgressDialog.setMessage(message);
                    mProgressDialog.show();
                }
            }
        }
    }


    /**
     * Sets the dialog to null so the next show builds a fresh one, and turns off the GL view's
     * renderEnabled flag.
     */
    public void dismissProgressDialog() {
        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            if(mRenderView != null && mRenderView.renderEnabled){
               mRenderView.renderEnabled = false;
            }
        }
    }

    /**
     * Posted to the main looper, where the handler reads the item's mode and record.
     */
    public void openOutTimeDialog(final DataItem item) {
        Message msg = new Message();
        msg.obj = item;
        mOutTimeDialogHandle.sendMessage(msg);
    }

    /**
     * Closes any progress dialog before posting the error dialog.
     */
    public void openErrorDialog() {
        dismissProgressDialog();
        Message msg = new Message();
        mErrorHandle.sendMessage(msg);
    }

    /**
     * Closes any progress dialog before posting the SD-full dialog.
     */
    public void openSdcardFullDialog() {
        dismissProgressDialog();
        Message msg = new Message();
        mSdcardFullogHandle.sendMessage(msg);
    }

    public void refreshOverlayViewState() {
        if (null != mRenderView) {
            mRenderView.cancelSelectionAndRender();
        }
    }

    public boolean getAllDisable() {
        return mIsAllDisable;
    }

    public boolean isDataChanged() {
        return mIsChanged;
    }

    public static void resetSdCardStateChanged() {
        mIsSdCardStateChanged = false;
    }

    public void setAllDisable(final boolean enable) {
        mIsAllDisable = enable;
    }

    public void setDataChangedFlag(final boolean enable) {
        mIsChanged = enable;
    }

 
    /**
     * Reports the bit and clears it in one step, so a second call returns false until the observer
     * fires again. Example: 0x10010 becomes 0x10 and true is returned.
     */
    public boolean isBookDownloaded() {
        if ((mIsDataChanged & BOOK_DOWNLOADED) == BOOK_DOWNLOADED) {
            mIsDataChanged = mIsDataChanged & ~BOOK_DOWNLOADED;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same read-and-clear as isBookDownloaded, for the whole-shelf bit. onPause uses it to fill
     * mIsAllDataChanged.
     */
    public boolean isAllShelfChanged() {
        if ((mIsDataChanged & ALLSHELF_CHANGED) == ALLSHELF_CHANGED) {
            mIsDataChanged = mIsDataChanged & ~ALLSHELF_CHANGED;
            return true;
        } else {
            return false;
        }
    }

    public boolean isRecommendChanged() {
        if ((mIsDataChanged & RECOMMEND_CHANGED) == RECOMMEND_CHANGED) {
            mIsDataChanged = mIsDataChanged & ~RECOMMEND_CHANGED;
            return true;
        } else {
            return false;
        }
    }

    public boolean isPeriodicalChanged() {
        if ((mIsDataChanged & PERIODICAL_CHANGED) == PERIODICAL_CHANGED) {
            mIsDataChanged = mIsDataChanged & ~PERIODICAL_CHANGED;
            return true;
        } else {
            return false;
        }
    }


    /**
     * Posts a one-shot handler on the main looper, so the confirm dialog is built there whatever
     * thread calls this.
     */
    public void showDialog(final String title, final String message, final OnClickListener listenerPositive, final OnClickListener listenerNegative,
            final OnDismissListener dismissListener) {

        final DeskApp that = this;
        new Handler(this.getMainLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                if (msg.what == MSG_OPEN_DIALOG) {
                    DeskUtil.showConfirmDialog(that, title, message,
                                    listenerPositive, listenerNegative,
                                    dismissListener);
                    that.refreshOverlayViewState();
                }
            }
        }.sendEmptyMessage(MSG_OPEN_DIALOG);

    }

    /**
     * Same one-shot main-looper post, used for the sort choice dialog.
     */
    public void showSortDialog(final int selected, final OnClickListener listener) {
        final Context context = this;
        new Handler(this.getMainLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                if (msg.what == MSG_OPEN_DIALOG) {
                    ContentsSortManager
                            .showSortChoiceDialog(context, selected, listener);
                }
            }
        }.sendEmptyMessage(MSG_OPEN_DIALOG);
    }


    /**
     * Without a GL view, only input is re-enabled.
     */
    public void clearOutTimeData() {
        if (mRenderView != null) {
            mRenderView.clearGroupSelection();
            mRenderView.startDeleteExpired();
            mRenderView.replaceAllTapData(false);
        } else {
            mIsAllDisable = false;
        }
    }

    /**
     * Only removable external storage gets the receiver. The filter needs the file scheme because
     * media broadcasts carry file data URIs.
     */
    public void regSdCardStateChangeReceiver(final Context context) {
        
        if (ExternalStorage.isExternalStorageRemovable()) {
            
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            intentFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
            intentFilter.addDataScheme("file");
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.registerReceiver(sdCardStateReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(sdCardStateReceiver, intentFilter);
            }
        }
    }

    /**
     * Uses the same condition as registration, so it unregisters only when a registration could
     * have happened.
     */
    public void unregSdCardStateChangeReceiver(final Context context) {
        if (ExternalStorage.isExternalStorageRemovable()) {
            context.unregisterReceiver(sdCardStateReceiver);
        }
    }

    /**
     * Shows the dialog when the activity is started, on top of the task, or focused. Otherwise
     * only the flag and the group view change.
     */
    public void onSdCardStateChange() {
        mIsSdCardStateChanged = true;
        
        if (mRenderView != null) {
            mRenderView.resetGroupView();
        }


        if (!mIsInActivityStack
                || isTopActivity()
                || hasWindowFocus()) {
            showSdcardDialog();
        }

    }

    public boolean isSecretModeOn() {
        return (mIsSecret);
    }

    /**
     * getRunningTasks(1) returns at most the top task, and its short class name is checked for the
     * full DeskApp class name. Failures are logged and give false.
     */
    private boolean isTopActivity() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RunningTaskInfo> tasks = am
                    .getRunningTasks(1);
            if (tasks != null && tasks.size() > 0) {
                String top = tasks.get(0).topActivity
                        .getShortClassName();
                if (top != null
                        && top.contains(DeskApp.ACTIVITY_OF_THIS)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.logError(TAG, "failed to handle the desk :", e);
        }
        return false;
    }

    /**
     * True when the short activity name of the top task contains "Launcher". Any failure,
     * including an empty list, gives false.
     */
    private boolean isBackToHome() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        try {
            String top = am.getRunningTasks(1).get(0).topActivity.getShortClassName();
            if (top != null && top.contains("Launcher")) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private boolean isBooted() {
        long uptime = SystemClock.uptimeMillis();
        Logger.logDebug(TAG, "isBooted() uptime = " + uptime);
        return uptime < BOOTING_TIME;
    }

    public boolean isSdcardDialogShowing() {
        if (mSdCardStateChangeDialog != null && mSdCardStateChangeDialog.isShowing()) {
            Logger.logDebug(TAG, "isSdcardDialogShowing!");
            return true;
        }
        return false;
    }

    /**
     * Reuses the static dialog if it exists. closeAllDialog runs first so this is the only dialog
     * on screen. Its button relaunches this activity with Sdcard and RegistDialog set to "on",
     * which onNewIntent and initData treat as a full reload.
     */
    public void showSdcardDialog() {
        if (mSdCardStateChangeDialog == null
                || !mSdCardStateChangeDialog.isShowing()) {
            if (mSdCardStateChangeDialog == null) {
                mSdCardStateChangeDialog = new CommonAlertDialog.Builder(this).
                    setMessage(ResourceIds.StringIds.a2).setPositiveButton(ResourceIds.StringIds.b2,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog,
                                        final int which) {
                                    Intent intent = new Intent();
                                    intent.setClassName(AppConstants
                                            .getExappsPackage(),
                                            "jp.co.welrirel.exapps.deskapp.DeskApp");
                                    intent.putExtra("Initial", "");
                                    intent.putExtra(MTD_PARAM_SHELF_NAME, "");
                                    intent.putExtra(MTD_PARAM_REGIST_DIALOG,
                                            "on");
                                    intent.putExtra("Sdcard", "on");
                                    intent.putExtra("SetDefaultHome", false);
                                    startActivity(intent);
                                    mIsSdCardStateChanged = false;
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false).create();

                mSdCardStateChangeDialog
                        .setOnDismissListener(new OnDismissListener() {

                            @Override
                            public void onDismiss(final DialogInterface dialog) {
                                mSdCardStateChangeDialog = null;
                            }
                        });
            }
            closeAllDialog();
            mSdCardStateChangeDialog.show();
        }
    }



    /**
     * Starts the GL view's update thread only when this activity is on top.
     */
    public void replaceMetaDataByThread() {
        if (isTopActivity()) {
            if (null != mRenderView) {
                mRenderView.startUpdateThread();
            }
        }
    }

    public boolean isLoginNotifyDialogShow() {
        if (mLoginNotifyDialog != null){
            return mLoginNotifyDialog.isShowing(); 
        } else {
            return false;
        }
    }


    /**
     * A full SD card during the reload is only logged.
     */
    public void refreshDataAndReturnNormal() {
        try {
            replaceAllData();
            mRenderView.setNormalAfterDialogClosed();
        } catch (SQLiteFullException e) {
            Logger.logError(TAG, "faile to refresh data and return to normal state", e);
        }
    }

    /**
     * Blocks input and posts to mOpenBookHandle. Content type 8 with a store URL goes to the
     * store, and everything else goes to the viewer; a null item only re-enables input. Example:
     * type 8 with a null store URL still opens the viewer.
     */
    public void openBook(final ContentItem contentItem) {

        if (contentItem == null) {
            Logger.logError(TAG, "the kjf item is null when open book.");
            mIsAllDisable = false;
            return;
        }

        Logger.logInfo(TAG, "opened viewer the mIsAllDisable is true!");
        mIsAllDisable = true;

        String apps = contentItem.getStoreUrl();
        Message msg = new Message();
        msg.obj = contentItem;
        if (apps == null
                || contentItem.getContentType() != 8) {
            msg.what = MSG_OPEN_VIEWER;
        } else {
            msg.what = MSG_OPEN_STORE;
        }
        mOpenBookHandle.sendMessage(msg);
    }


    public void menuHide() {
        if (null != mRenderView) {
            mRenderView.stopTapUpdates();
        }
    }

    /**
     * Dismisses every dialog held here except the SD state dialog itself. Fields are nulled only
     * by the dismiss listeners that do so.
     */
    private void closeAllDialog() {
        if (mLoginNotifyDialog != null && mLoginNotifyDialog.isShowing()) {
            mLoginNotifyDialog.dismiss();
        }

        if (mUnableHandleSdcardDialog != null){
            mUnableHandleSdcardDialog.cancel();
        }
        
        if (mCheckingDialog != null){
            mCheckingDialog.dismiss();
        }
        
        if (mNotSpecifiedTerminationDialog != null){
            mNotSpecifiedTerminationDialog.dismiss();
        }

        if (mRestorationDBDialog != null) {
            mRestorationDBDialog.dismiss();
        }

        if (mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
        }
      
        if (mSyncLoadingDialog != null) {
            mSyncLoadingDialog.dismiss();
        }
        
        if (dialogFontCopyError != null) {
            dialogFontCopyError.dismiss();
        }
        if (mKeyMigrationReactivationDialog != null) {
            mKeyMigrationReactivationDialog.dismiss();
        }
        if (mKeyMigrationVersionUpDialog != null) {
            mKeyMigrationVersionUpDialog.dismiss();
        }
        dismissProgressDialog();

        DeskUtil.dismissDialog();
    }

    private void suspensionBack() {
        if (null != mRenderView) {
            mRenderView.resumeTaps();
        }
    }

    /**
     * mRenderView must be non-null here.
     */
    public void closeDialog() {
        DeskUtil.dismissDialog();
        this.mIsAllDisable = false;
        mRenderView.requestRender();
    }

    /**
     * The view is built once with listeners that remove it.
     */
    public void showBookDetalDialog(final DataItem dataItem) {
        if (mBookDetalView == null) {
            mBookDetalView = new BookDetailView(this);

            // Each close listener removes the view, redraws, and clears both the field and the
            // shown flag.
            mBookDetalView.setOnBackKeyClickListener(new BookDetailView.OnBackKeyListener() {

                @Override
                public void onBackKey() {
                    removeBookDetalView();
                    mRenderView.requestRender();
                    mBookDetalView = null;
                    mBookDetailIsShow = false;
                }
            });

            mBookDetalView.setOnCommonButtonClickListener(new CommonButton.ReturnClickListener() {

                @Override
                public void onReturnClick(final Bundle args) {
                    removeBookDetalView();
                    mRenderView.requestRender();
                    mBookDetalView = null;
                    mBookDetailIsShow =  false;
                }
            });

            mBookDetalView.setOnDeskKeyClickListener(new BookDetailView.OnDeskKeyListener() {

                @Override
                public void onDeskKey() {
                    removeBookDetalView();
                    mRenderView.requestRender();
                    mBookDetalView = null;
                    mBookDetailIsShow = false;
                }
            });
        	mBookDetalView.showBookDetail(dataItem);
        }
        // Attached as a bottom-aligned window above the activity.
        addDialogView(mBookDetalView);
        mRenderView.setNormalAfterDialogClosed();
        mBookDetailIsShow = true;
    }

    /**
     * A failure in addView is logged, and the view stays detached.
     */
    private void addDialogView(final View view) {
        if (view == null) {
            return;
        }
        
        WindowManager.LayoutParams param = new WindowManager.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 
                0, 0,
                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG, 
                135168, 
                PixelFormat.TRANSPARENT);
        param.gravity = Gravity.BOTTOM;
        param.windowAnimations = ResourceIds.StyleIds.n0;
        try {
        getWindowManager().addView(view, param);
        } catch (Exception e) {
            Logger.logError(TAG, "failed to add the book detail view", e);
        }
    }

    /**
     * Two-argument form, which passes no reset.
     */
    private void startCloudShelfSync(final boolean queryCall, final boolean isUiShow) {
        startCloudShelfSync(queryCall, isUiShow, false);
    }

    /**
     * Needs login (status 0) and an active network. isNetworkActive is also false while a dialog
     * sync runs, so a second one cannot start. With queryCall, a progress dialog starts at 1%, the
     * loading flag is set and polling begins after 2000 ms. The request itself is sent in every
     * case that passes the checks.
     */
    @Override
    protected void startCloudShelfSync(final boolean queryCall, final boolean isUiShow, final boolean isReset) {
        if (BsfwClient.queryStatus(this) != 0) {
            Logger.logInfo(TAG, "not login yet");
            return;
        }
        if (!isNetworkActive()) {
            Logger.logInfo(TAG, "network error");
            return;
        }
        
        if (null == mSyncApi) {
            mSyncApi = new CloudShelfApi(this);
            mSyncApi.bindToService();
        }
        
        // A new handler and runnable are created for each sync.
        mCloudShelfDLHandler = new Handler();
        mCloudShelfPersentGet = new CloudSyncPercentTask();
        if (queryCall) {
            try {
                showCloudSyncDialog();
                uploadCloudSyncDialog(1);
                syncLoadingFlag = true;
                postGetPersent(2000);
            } catch (Exception e) {
                Logger.logErrorWithThrowable(TAG, e, "Call CCloudShelfApi.startSync(),Exception");
            }
        }

        mSyncApi.requestSync(queryCall, isUiShow, isReset);

    }


    /**
     * Built once; the OK button does nothing itself, and the dismiss listener does the work.
     */
    private void showUnableHandleSdcardDialog() {

        if (mUnableHandleSdcardDialog == null) {

            mUnableHandleSdcardDialog = new CommonAlertDialog.Builder(this)
                    .setTitle(ResourceIds.StringIds.m3)
                    .setMessage(ResourceIds.StringIds.R2)
                    .setPositiveButton(ResourceIds.StringIds.t2,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int which) {
                                }
                            })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false).create();
            mUnableHandleSdcardDialog
                    .setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            if (isFinishing()) {
                                return;
                            }
                            
                            mUnableHandleSdcardDialog = null;
                            Logger.logInfo(TAG, "sdState:" + mIsSdCardStateChanged);
                            // A state change since the dialog opened is left to the SD flow.
                            // Otherwise loading starts with expired data deleted first, and input
                            // stays blocked until that finishes.
                            if (mIsSdCardStateChanged) {
                                return;
                            } else {
                                DeskApp.this.mIsAllDisable = true;

                                DeskApp.this.mRenderView.deleteInProgress = true;
                                mRenderView.startDeleteExpired();

                                if (mIsCreateOver == false) {
                                    mRenderView.startShowingData();
                                    mRenderView.selectTap(0);
                                    updateToolIconInfoInThread();
                                    mIsCreateOver = true;
                                } else {
                                    mRenderView.clearGroupData();
                                    mRenderView.selectTap(0);
                                    mRenderView.reloadShelfInBackground();
                                }
                            }

                        }
                    });
        }

        mUnableHandleSdcardDialog.show();
    }

    /**
     * False when not logged in or while a dialog sync runs. Otherwise true when an active network
     * is available.
     */
    private boolean isNetworkActive() {
        if (BsfwClient.queryStatus(this) != 0) {
            Logger.logInfo(TAG, "not login yet");
            return false;
        }

        if (syncLoadingFlag) {
            return false;
        }
        ConnectivityManager mManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwi = mManager.getActiveNetworkInfo();
        if (nwi != null && nwi.isAvailable()) {
            return true;
        } else {
            if (isAirPlaneModeOn(this)) {
                return false;
            }
            // With no usable network and airplane mode off, a restricted-communication setting
            // still reports the network as active.
            if (RestrictCommunication.getRestricted(this)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads AIRPLANE_MODE_ON from the system settings table. The context argument is not read.
     */
    private boolean isAirPlaneModeOn(final Context context) {

        return (Settings.System.getInt(this.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
    }

    /**
     * A state of 0 means no backup failure, and checkFirstBoot runs directly when asked. Otherwise
     * the dialog runs it on dismiss.
     */
    private void showBackUpNgDialogWithCheckFirstBoot(final boolean checkFirstBoot) {
       int ngState = CloudShelfActivity.getBackupNgState(this);
       if (ngState != 0) {
           showBackUpNgDialog(ngState, checkFirstBoot);
       } else {
           if (checkFirstBoot) {
               checkFirstBoot();
           }
       }
       
    }
    
    private void showBackUpNgDialog(final int ngState, final boolean checkFirstBoot) {
        final String title;
        String message = "";

        try {
            int messageId = -1;

            // States 1 and 3 share one message and 2 and 4 another. Other states leave messageId
            // at -1, which gives an empty message.
            switch (ngState) {
            case 1:
                messageId = ResourceIds.StringIds.r;
                break;

            case 2:
                messageId = ResourceIds.StringIds.K;
                break;

            case 3:
                messageId = ResourceIds.StringIds.r;
                break;

            case 4:
                messageId = ResourceIds.StringIds.K;
                break;
            default:
            }

            // A cached dialog keeps the message of its first build.
            if (mBackUpNgDialog == null) {
                title = getResources().getString(ResourceIds.StringIds.t);

                if (messageId != -1) {
                    message = getResources().getString(messageId);
                }

                mBackUpNgDialog = new CommonAlertDialog.Builder(DeskApp.this)
                .setMessage(message)
                .setTitle(title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(ResourceIds.StringIds
                        .f,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            final DialogInterface dialog,
                            final int which) {
                    }
                })
                .setCancelable(false).create();

                mBackUpNgDialog
                .setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(
                            final DialogInterface dialog) {
                        // When the activity is finishing, the state is not cleared and
                        // checkFirstBoot does not run.
                        if (isFinishing()) {
                            return;
                        }                        

                        if (checkFirstBoot) {
                            checkFirstBoot();
                        }

                        mBackUpNgDialog = null;

                        CloudShelfActivity.clearBackupNgState(DeskApp.this);
                    }
                });

            }

            mBackUpNgDialog.show();

        } catch (Exception e) {
            // If building or showing fails, the state is cleared and checkFirstBoot still runs, so
            // startup goes on.
            e.printStackTrace();

            mBackUpNgDialog = null;

            CloudShelfActivity.clearBackupNgState(DeskApp.this);

            if (checkFirstBoot) {
                checkFirstBoot();
            }
        }
    }


    /**
     * Last privacy-policy version read by checkShowAttention.
     */
    private int PrivacyPolicyVersion = PREF_FILE_PROPERTY_PRIVACY_POLICY_VERSION_INITIAL;

    /**
     * Cancels any consent dialogs still open. It then returns false and shows the consent dialog
     * when consent for the current version is missing. Otherwise it initializes push with the
     * stored switch and returns true, so onResume goes on.
     */
    private boolean checkShowAttention() {

        if (mPP1AttentionDialog != null) {
            mPP1AttentionDialog.cancel();
            mPP1AttentionDialog = null;
        }
        if (mPP2AttentionDialog != null) {
            mPP2AttentionDialog.cancel();
            mPP2AttentionDialog = null;
        }

        mPrefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        boolean showAttentionDialog =
                mPrefs.getBoolean(PREF_FILE_PROPERTY_SHOW_ATTENTION_DIALOG, true);

        PrivacyPolicyVersion =
                mPrefs.getInt(PREF_FILE_PROPERTY_PRIVACY_POLICY_VERSION, PREF_FILE_PROPERTY_PRIVACY_POLICY_VERSION_INITIAL);


        if (PrivacyPolicyVersion < PREF_FILE_PROPERTY_PRIVACY_POLICY_VERSION_CURRENT) {
            Editor edit = mPrefs.edit();
            edit.putBoolean(PREF_FILE_PROPERTY_SHOW_ATTENTION_DIALOG, true);
            edit.commit();
            showAttentionDialog = true;
        }

        if (showAttentionDialog) {
            checkShowAttentionPP1();
            return false;

        } else {
            initializePushSdkAndNotificationSetting(NOTIFICATION_INITIAL_MODE_DEFAULT);
            return true;
        }

    }

    /**
     * dialogState is a one-element array so the click listeners can record which button closed the
     * dialog: 1 for details, 2 for consent with notifications, 3 for consent without. Both consent
     * buttons store the current policy version and clear the show flag.
     */
    private void checkShowAttentionPP1() {

        final int[] dialogState = {0};

        if (mPP1AttentionDialog == null) {

            mPP1AttentionDialog = new CommonAlertDialog.Builder(this, R.style.v)
                    .setMessage(ResourceIds.StringIds.y2)
                    .setTitle("本アプリについて")
                    .setNegativeButton("詳細表示", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialogState[0] = 1;
                        }
                    }).setNeutralButton("同意する\n(通知なし)", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            Editor edit = mPrefs.edit();
                            edit.putBoolean(PREF_FILE_PROPERTY_SHOW_ATTENTION_DIALOG,
                                    false);
                            edit.putInt(PREF_FILE_PROPERTY_PRIVACY_POLICY_VERSION,
                                    PREF_FILE_PROPERTY_PRIVACY_POLICY_VERSION_CURRENT);
                            edit.commit();

                            dialogState[0] = 3;
                        }
                    }).setPositiveButton("同意する\n(通知あり)", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            Editor edit = mPrefs.edit();
                            edit.putBoolean(PREF_FILE_PROPERTY_SHOW_ATTENTION_DIALOG,
                                    false);
                            edit.putInt(PREF_FILE_PROPERTY_PRIVACY_POLICY_VERSION,
                                    PREF_FILE_PROPERTY_PRIVACY_POLICY_VERSION_CURRENT);
                            edit.commit();

                            dialogState[0] = 2;
                        }
                    }).setCancelable(false).create();

            mPP1AttentionDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    switch (dialogState[0]) {
                        case 1:
                            checkShowAttentionPP2();
                            break;

                        case 2:
                            if (isFinishing()) {
                                return;
                            }
                            initializePushSdkAndNotificationSetting(NOTIFICATION_INITIAL_MODE_USE);
                            // Calls onResume again directly, to continue the startup chain that
                            // checkShowAttention stopped.
                            onResume();
                            break;

                        case 3:
                            if (isFinishing()) {
                                return;
                            }
                            initializePushSdkAndNotificationSetting(NOTIFICATION_INITIAL_MODE_NOTUSE);
                            onResume();
                            break;

                        default:
                            break;
                    }
                    mPP1AttentionDialog = null;
                }
            });
            
            // Sizes can only be changed after show, when getButton returns the views. The buttons
            // are set to 12 dp and the message to 14 sp.
            mPP1AttentionDialog.setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(final DialogInterface d) {
                    if (mPP1AttentionDialog != null) {

                        mPP1AttentionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(
                                TypedValue.COMPLEX_UNIT_DIP, 12.0F);

                        mPP1AttentionDialog.getButton(DialogInterface.BUTTON_NEGATIVE).
                                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);

                        mPP1AttentionDialog.getButton(DialogInterface.BUTTON_NEUTRAL).
                                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);

                        TextView message = (TextView) mPP1AttentionDialog
                                .findViewById(android.R.id.message);
                        message.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                14.0F);
                    }
                }
            });
        }

        mPP1AttentionDialog.show();

    }

    /**
     * Shows the policy text as HTML with clickable links. Closing it returns to the consent
     * dialog, so the user cycles between the two until a consent button is pressed.
     */
    private void checkShowAttentionPP2() {

        if (mPP2AttentionDialog == null) {

            TextView message = new TextView(this);
            message.setTextColor(Color.WHITE);
            message.setMovementMethod(LinkMovementMethod.getInstance());
            message.setText(Html.fromHtml(getString(ResourceIds.StringIds.z2)));

            mPP2AttentionDialog = new CommonAlertDialog.Builder(this)
                    .setView(message)
                    .setTitle("プライバシーポリシー")
                    .setPositiveButton(ResourceIds.StringIds.f, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                        }
                    })
                    .setCancelable(false)
                    .create();

            mPP2AttentionDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    mPP2AttentionDialog = null;
                    checkShowAttentionPP1();
                }
            });
            
            mPP2AttentionDialog.setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(final DialogInterface d) {
                    mPP2AttentionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(
                            TypedValue.COMPLEX_UNIT_DIP, 12.0F);           
                }
            });

        }

        mPP2AttentionDialog.show();

    }


    /**
     * Only a stored value of exactly 1, which is also the default when nothing is stored, returns
     * true. 0, 2 and anything above 2 all return false.
     */
    public boolean isCheckShowAppVerInfo() {
        mPrefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        int showInfoDialog =
                mPrefs.getInt(PREF_FILE_PROPERTY_SHOW_INFO_DIALOG, 1);

        if (showInfoDialog == 2) {
            return false;
        } else if (showInfoDialog > 2) {

            return false;
        } else if (showInfoDialog == 1) {
            return true;
        }


        return false;
    }

    private void checkShowAppVerInfo() {
        if (isCheckShowAppVerInfo()) {
            showAppVerInfo1To2();
        }

    }


    /**
     * Runs once, because it stores 2 before syncing and the next check then returns false. It
     * resets downloads, checks the server time, turns server sync on and starts a sync with its
     * dialog.
     */
    private void showAppVerInfo1To2() {
        DownloadService.resetKjfDownloadTable(this);

        ServerTimeChecker ckr = new ServerTimeChecker(this);
        ckr.checkTime();

        Editor edit = mPrefs.edit();
        edit.putInt(PREF_FILE_PROPERTY_SHOW_INFO_DIALOG, APP_INFO_VERSION);
        edit.commit();

        setSServerSyncSetting(true);
        startCloudShelfSync(true, true);
    }

    private boolean getSServerSyncSetting() {
        ServerSyncApi2 api = new ServerSyncApi2(this);
        return api.getStatus();

    }

    private void setSServerSyncSetting(final boolean data) {

        ServerSyncApi2 api = new ServerSyncApi2(this);
        api.setStatus(data);
    }


    /**
     * Renders tabs only while isUnmounting is true.
     */
    private void updateToolIconInfoInThread() {
        if (isUnmounting()) {
            if (mRenderView != null) {
                mRenderView.renderTaps();
            }
        }
    }


    private void saveStatusToExStatusModule(final String activityID,
            final String[][] expandAttrs) {
    }

    public void saveStatusToExStatusManagerModule(final String activityID,
            final String[][] expandAttrs) {
    }


    /**
     * Static. It dismisses the shared SD state dialog, whose listener then sets the field to null.
     */
    public static void dismissDialog() {
        if (mSdCardStateChangeDialog != null) {
            mSdCardStateChangeDialog.dismiss();
        }
    }

    /**
     * On first boot, it stores the current migration value and does nothing else. After that, a
     * stored 0 triggers reactivation and stores 1, a stored 1 needs nothing, and a stored 2 or
     * above marks a version-up notice. Example: an install that stored 0 shows the reactivation
     * dialog on the next resume.
     */
    private void checkKeyMigration() {
        mKeyMigrationStatus = KEY_MIGRATION_STATUS_NONE;
        mPrefs = this.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        boolean firtstShowDialog = mPrefs.getBoolean(PREF_FILE_PROPERTY_FIRST_SHOW_DIALOG, true);
        if(firtstShowDialog) {
            Editor edit = mPrefs.edit();
            edit.putInt(PREF_FILE_PROPERTY_KEY_MIGRATION, PREF_KEY_MIGRATION_CURRENT);
            edit.commit();
            return;
        }
        int state =
                mPrefs.getInt(PREF_FILE_PROPERTY_KEY_MIGRATION, KEY_MIGRATION_STATUS_NONE);
        switch(state) {
        case KEY_MIGRATION_STATUS_NONE:
            reactivation();
            mKeyMigrationStatus = KEY_MIGRATION_STATUS_REACTIVATION;
            Editor edit = mPrefs.edit();
            edit.putInt(PREF_FILE_PROPERTY_KEY_MIGRATION, PREF_KEY_MIGRATION_CURRENT);
            edit.commit();
            break;
        case KEY_MIGRATION_STATUS_REACTIVATION:
            break;
        default:
            mKeyMigrationStatus = KEY_MIGRATION_STATUS_VERSION_UP;
            break;
        }
    }

    /**
     * Same steps as the blank-password path in onCreate: verify the primary and show the login
     * again.
     */
    private void reactivation() {
        BsfwClient.verifyPrimary(this);
        DeskAppUtil.setHideLoginFlag(this, false);
    }

    /**
     * On low memory, the GL engine is paused.
     */
    @Override
    public void onLowMemory() {
        if (mRenderView != null) {
            mRenderView.pauseEngine();
        }
    }
    
    /**
     * Clears the loading flag first, so a late progress poll stops, then closes the dialog and
     * re-enables input.
     */
    public void cancelCloudSyncDialog() {
        syncLoadingFlag = false;
        if (mSyncLoadingDialog != null) {
            mSyncLoadingDialog.dismiss();
        }
        refreshOverlayViewState();
        mIsAllDisable = false;
    }
    

    /**
     * Builds a new horizontal progress dialog each time, running from 0 to 100. The positive
     * button stops the server sync, shows a toast and refreshes the shelf, while the negative
     * button only shows a toast. Dismissal clears the loading and input flags. mRenderView must
     * exist, because it is switched to tab 0.
     */
    public void showCloudSyncDialog() {

        String title = getString(ResourceIds.StringIds.Wc);
        String message = getString(ResourceIds.StringIds.Xc);
        mSyncLoadingDialog = new CommonDialog(DeskApp.this);

        mSyncLoadingDialog.setTitle(title);
        mSyncLoadingDialog.setMessage(message);
        mSyncLoadingDialog.setIndeterminate(false);
        mSyncLoadingDialog.setCancelable(false);
        DialogInterface.OnClickListener negativeListener =
                new DialogInterface.OnClickListener() {
            @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (mSyncLoadingDialog != null) {
                            Logger.logDebug(TAG, "中断ボタン押下");
                            mSyncApi.stopServerSync();
                            Toast.makeText(
                                    mContext,
                                    ResourceIds.StringIds.Zc,
                                    Toast.LENGTH_SHORT).show();
                            updateShelfData();
                        }
                    }
        };
        
        String positive = getString(ResourceIds.StringIds.Gc);
        String negative = getString(ResourceIds.StringIds.Hc);
        mSyncLoadingDialog.setButton(DialogInterface.BUTTON_POSITIVE, 
                positive, negativeListener);
        mSyncLoadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
                negative, new OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface arg0, final int arg1) {
                        Logger.logDebug(TAG, "キャンセルボタン押下");
                        Toast.makeText(
                                mContext,
                                ResourceIds.StringIds.ad,
                                Toast.LENGTH_SHORT).show();
                    }
        });
        
        mSyncLoadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mSyncLoadingDialog.setMax(MAX_PROCESS_PERCENTS);
        mSyncLoadingDialog.incrementSecondaryProgressBy(0);
        mSyncLoadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                Logger.logDebug(TAG, "プログレスダイアログ終了");
                if (mSyncLoadingDialog != null) {
                    mSyncLoadingDialog = null;

                }
                syncLoadingFlag = false;
                setAllDisable(false);
                isShowingSyncDialog = false;
            }
        });

        mSyncLoadingDialog.setProgress(0);
        mSyncLoadingDialog.show();
        mRenderView.selectTap(0);
        isShowingSyncDialog = true;
    }


    public void showReauthernation() {
        Intent intentReauth = new Intent(getApplication(), ReauthenticationApp.class);
        intentReauth.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentReauth);
    }

    public void postGetPersent(final int postTime){
        if (syncLoadingFlag) {
            mCloudShelfDLHandler.postDelayed(mCloudShelfPersentGet, postTime);
        }
    }

    /**
     * Writes progress only while the dialog exists and loading is on, and skips a repeat of the
     * last percent.
     */
    public void uploadCloudSyncDialog(final int percent) {
        if (mSyncLoadingDialog != null) {
            if(syncLoadingFlag) {
                if (prePersent != percent) {
                    mSyncLoadingDialog.setProgress(percent);
                    prePersent = percent;
                }
            }
        }
    }
        
    /**
     * Returns true when no migration step is due. Reactivation shows a dialog whose button opens
     * the login dialog. Version-up clears this app's preferred activities and, on dismiss,
     * relaunches this activity through the HOME intent. Both steps return false, so onResume stops
     * there.
     */
    private boolean execKeyMigration() {
        if (mKeyMigrationStatus == KEY_MIGRATION_STATUS_REACTIVATION) {
            if (mKeyMigrationReactivationDialog == null) {
                mKeyMigrationReactivationDialog = new CommonAlertDialog.Builder(DeskApp.this)
                        .setCancelable(false).create();
                LayoutInflater inflater = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                String title = getString(ResourceIds.StringIds.G3);
                String message = getString(ResourceIds.StringIds.H3);
                mKeyMigrationReactivationDialog.setTitle(title);
                mKeyMigrationReactivationDialog.setMessage(message);
                mKeyMigrationReactivationDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(ResourceIds.StringIds.I6),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                mloginHandler.sendEmptyMessage(MSG_SHOWLOGIN);
                                mKeyMigrationReactivationDialog = null;
                            }
                        });
            }
            mKeyMigrationReactivationDialog.show();
            
            return false;
        } else if (mKeyMigrationStatus == KEY_MIGRATION_STATUS_VERSION_UP) {
            if (mKeyMigrationVersionUpDialog == null) {

                getPackageManager().clearPackagePreferredActivities(getPackageName());
                
                mKeyMigrationVersionUpDialog = new CommonAlertDialog.Builder(DeskApp.this)
                        .setMessage(ResourceIds.StringIds.J3)
                        .setTitle(ResourceIds.StringIds.I3)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(ResourceIds.StringIds.f,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                    }
                                })
                        .setCancelable(false).create();
                
                
                mKeyMigrationVersionUpDialog
                        .setOnDismissListener(new OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (isFinishing()) {
                                    return;
                                }
                                startActivity(createIntent(HOME, null));
                                mKeyMigrationVersionUpDialog = null;
                                
                            }

                        });
                
            }

            mKeyMigrationVersionUpDialog.show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Removes CloseViewerFlag so that a later checkToDefaultSetting does not treat an old viewer
     * close as a new one.
     */
    private synchronized void clearAllExtraFlagsFromIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        if (intent.getBooleanExtra("CloseViewerFlag", false)) {
            intent.removeExtra("CloseViewerFlag");
        }
        setIntent(intent);
    }
    
    /**
     * Decides whether to jump straight to another activity. A "next" intent that resolves to another
     * activity of this app is started after first boot. Otherwise a remembered "contentsId" in
     * view_wrapper reopens the viewer, unless the viewer was just closed or the launch was a home
     * launch. Intents that grant URI permissions are left alone. The SD card check task starts at
     * most once.
     */
    private void checkToDefaultSetting(Intent planeIntent) {
        SharedPreferences mPrefs =
            getSharedPreferences("view_wrapper", MODE_PRIVATE);
        Intent intent = (Intent) planeIntent.getParcelableExtra("next");

        if (intent != null) {
            ComponentName component = intent.resolveActivity(getPackageManager());
            // Fully qualified name of this activity, used to ignore a next intent that targets
            // this same screen.
            String compName = getPackageName() + "." + getLocalClassName();
            // resolveActivity may return null for an intent nothing handles, so component is
            // checked before this comparison.
            if (component != null
                    && getPackageName().equals(component.getPackageName())
                    && !compName.equals(component.getClassName())) {
                int flag = planeIntent.getFlags();
                if ((flag & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0
                        && (flag & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
                    this.mPrefs =
                            getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
                    boolean isFirstBoot =
                            this.mPrefs.getBoolean(PREF_FILE_PROPERTY_FIRST_SHOW_DIALOG, true);
                    // On first boot, the next intent is ignored.
                    if (!isFirstBoot) {
                        mIsNextIntent = true;
                        jumpToOtherActivity = true;
                        startActivity(intent);
                        Editor editor = mPrefs.edit();
                        // A redirect clears the remembered viewer content.
                        editor.putString("contentsId", "");
                        editor.commit();
                    }
                }
            }
        } else {
            int flag = planeIntent.getFlags();
            if ((flag & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0
                    && (flag & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
                boolean isViewerClosed =
                        planeIntent.getBooleanExtra("CloseViewerFlag", false);
                // A launch from recents keeps the remembered content even after a viewer close.
                int historyFlag = planeIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
                if (isViewerClosed && historyFlag == 0) {
                    Logger.logDebug(TAG, "CLEARED OPENED_CONTENS_ID !!!!!");
                    Editor editor = mPrefs.edit();
                    editor.putString("contentsId", "");
                    editor.commit();
                }
                Set<String> categories = planeIntent.getCategories();
                if (categories != null && categories.contains(Intent.CATEGORY_HOME)) {
                    Logger.logDebug(TAG, "CLEARED OPENED_CONTENS_ID !!!!!");
                    Editor editor = mPrefs.edit();
                    editor.putString("contentsId", "");
                    editor.commit();
                }
                // A non-empty id that is left after those clears reopens the viewer for that
                // content.
                String contentsId = mPrefs.getString("contentsId", "");
                Logger.logDebug(TAG, new StringBuilder().append("isViewerClosed = ")
                    .append(isViewerClosed).append(", historyFlag = ").append(historyFlag)
                    .append(", categories = ").append(categories).append(", contentsid = ")
                    .append(contentsId).toString());
                if (!"".equals(contentsId)) {
                    mIsNextIntent = true;
                    jumpToOtherActivity = true;
                    String message = "";
                    String[][] extrasString = {
                            {TARGET_NAME_CONTENT_ID, String.valueOf(contentsId)},
                            {MARKER_ID, message},
                            {INITIAL, message},
                            {GOTO_DESK, ""},
                            {MTD_PARAM_SHELF_NAME, ""},
                            {MTD_PARAM_REGIST_DIALOG, ""}
                    };
                    startActivity(createIntent(VIEWER, extrasString));
                }
            }
        }
        // The flag limits this to once per instance, and the task is what eventually sets
        // mIsRegSdCard.
        if (!regSdcardFlg) {
            SdcardCheckTask sdTask = new SdcardCheckTask();
            sdTask.execute((Object[])null);
            regSdcardFlg = true;
        }
    }

    /**
     * From Android Q, this callback runs the redirect check when the activity becomes top-resumed.
     * On older versions, onResume calls it instead.
     */
    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        Logger.logDebug(TAG, new StringBuilder()
            .append("onTopResumedActivityChanged: Acitivity Top? = ")
            .append(isTopResumedActivity).toString());
        if (isTopResumedActivity) {
            checkToDefaultSetting(getIntent());
        }
    }

    /**
     * Runs the startup gates in order and stops at the first one that shows a blocking dialog: key
     * migration, device check, backup-failure notice with checkFirstBoot, then privacy consent.
     * Each dialog continues the chain when it closes, and the consent dialog does so by calling
     * onResume again. After the gates, it starts data loading, applies pending changes and
     * rechecks login.
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger.logInfo(TAG, "onResume!");
        setVisible(true);

        // Download-finished notifications are cleared whenever the desk comes back.
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(BOOKS_DOWNLOAD_FINISH_ID);
        notificationManager.cancel(MEDIA_DOWNLOAD_FINISH_ID);

        if(mIsUpdateDB) {
            return;
        }
        
        if (mRenderView != null) {
            // Sets the GL view as the content view if it is not set yet and no redirect is in
            // progress.
            if (!alreadySetContentView &&
                    !jumpToOtherActivity) {
                Logger.logDebug(TAG, "setContentView on onResume()");
                setContentView(mRenderView);
                alreadySetContentView = true;
            }
            mRenderView.paused = true;
        }
        
        IntentFilter connectivity = new IntentFilter();
        connectivity.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        
        // Connectivity receiver, unregistered in onPause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mBroadcastReceiver, connectivity, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, connectivity);
        }

        
        if (mRenderView != null) {
            mRenderView.resumeGroup();
        }
        
        if (mPause) {
            mPause = false;
        }

        // A return from home runs the full gate. A return from an activity this desk just launched
        // only releases data loading.
        if (mIsBackToHome) {
            mIsBackToHome = false;

            if(!mIsNextIntent) {

                if(!execKeyMigration()) {
                    return;
                }
                
                if(!checkDeviceSpecification()) {
                    return;
                }
            } else {
                mIsTimeToLoadData = true;
            }

            showBackUpNgDialogWithCheckFirstBoot(true);

        } else if(!mIsNextIntent) {
            showBackUpNgDialogWithCheckFirstBoot(false);
        } 

        // Stops here while the consent dialog is showing.
        if (!checkShowAttention()) {
            return;
        }


        // On the first resume after onCreate, this runs another backup check with checkFirstBoot
        // and requests the notification permission.
        if(mIsOnCreate) {
            showBackUpNgDialogWithCheckFirstBoot(true);
            checkNotificationPermission();
        }
        
        if(mRenderView != null) {
            mRenderView.onResume();
        }

        // A login started from the dialog's extra buttons completes here.
        if (mIsLoginNow) {
            mIsTimeToLoadData = true;
            mIsLoginNow = false;
        }

        // Starts the load poll, which runs initData once its conditions are met.
        mInitMainViewHandle.sendEmptyMessage(0);

        // On later resumes, pending changes are applied right away and input is re-enabled.
        if (mIsCreateOver == true) {
        
            updateShelfData();

            updateToolIconInfoInThread();

            displayScrollBar(true);
            mIsAllDataChanged = false;
            mIsDataChanged = 0;
            mIsAllDisable = false;
        }
        suspensionBack();

        if (mBookDetalView != null) {
            mBookDetalView.refreshAdapter();
        }
        // Listens for service state changes. The listener is removed in onPause.
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_SERVICE_STATE);
        }
 
        updateBookDetailView();
        
        if (mForceRefreshAllShelfObserver != null) {
            mForceRefreshAllShelfObserver.register();
        }

        
        // Binds the sync API again if one was already created.
        if (mSyncApi != null) {
            mSyncApi.bindToService();

        }

        if (!mSyncBackFlag) {
            mSyncBackFlag = true;
        }

        // Syncs on resume unless the last pause moved within this app or the one-time version-up
        // sync is still due.
        if (!mIsMoveToMyApp && !isCheckShowAppVerInfo()) {
            mSyncActionFlag = false;
            Logger.logDebug(TAG, "onResumeから同期処理開始 !!!");
            doCheckSyncFirstBoot();

        }
        
        // Shows the font error dialog. If FontSettings returns null, no dialog is pending and the
        // flag is cleared.
        if (isFontCopyError) {
            dialogFontCopyError = FontSettings.showFontCopyErrorDialog(this, new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogFontCopyError = null;
                }
            });
            if (dialogFontCopyError == null) {
                isFontCopyError = false;
            }
        }
        
        // The first pass clears mIsOnCreate, and later passes refresh all data while logged in.
        // When not logged in, the else branch runs every time and only keeps the flag false.
        if (!mIsOnCreate && 
                BsfwClient.queryStatus(this) == 0) {
            allRefreshData();
                } else {
            mIsOnCreate = false;
        }

        // When logged in, the stored record decides. No record or a blank one opens
        // reauthentication; anything else rebinds the login service in reauth mode, and
        // onConnected then calls reLogin.
        if(BsfwClient.queryStatus(this) == 0) {
            String pw = BsfwClient.readRecordText(this);
            if (pw == null) {
                showReauthernation();
            } else {
                if(!pw.equals(BLANK_PASSWORD)) {
                    loginListener.loginMode = LoginListener.MODE_REAUTH;
                    loginapi.bind();
                } else {
                    showReauthernation();
                }
            }
        }

        int buildVer = Build.VERSION.SDK_INT;

        // Before Android Q, the redirect check runs here instead of in
        // onTopResumedActivityChanged.
        if (buildVer < Build.VERSION_CODES.Q) {
            checkToDefaultSetting(getIntent());
        }
    }
    
    /**
     * Marks the activity as visible in the stack, and restores the static sync-dialog flag if a
     * dialog sync is still loading.
     */
    @Override
    public void onStart() {
        super.onStart();
        Logger.logInfo(TAG, "onStart!");

        if(mIsUpdateDB) {
            return;
        }

        mIsInActivityStack = false;
        if (syncLoadingFlag) {
            isShowingSyncDialog = true;
        }
    }

    /**
     * Records whether the user went to the launcher, which makes the next onResume run the full
     * gate; a pending redirect also counts as a return home. It runs the app-stop sync unless the
     * move was to another in-app screen through appStart. The consent dialogs are cancelled so
     * they are rebuilt on the next resume.
     */
    @Override
    public void onStop() {
        Logger.logInfo(TAG, "onStop!");
        super.onStop();
        
        if(mIsUpdateDB) {
            return;
        }

        if (mLoginNotifyDialog != null && mLoginNotifyDialog.isShowing()) {
            mLoginNotifyDialog.dismiss();
            mLoginNotifyDialog = null;
        }

        mIsInActivityStack = true;
        mIsBackToHome = isBackToHome();
        

        if(mIsNextIntent) {
            mIsNextIntent = false;
            mIsBackToHome = true;
        }
        
        if (mSyncBackFlag) {
            mSyncBackFlag = false;
            doCheckSyncAppStop();
        }

        // The progress dialog is dismissed 200 ms later through its handler, while the static SD
        // dialog is dismissed now.
        closeProgressDialog();
 
        dismissDialog();
        
        // Hides the window until onResume makes it visible again.
        setVisible(false);

        isShowingSyncDialog = false;

        if (mPP1AttentionDialog != null) {
            mPP1AttentionDialog.cancel();
            mPP1AttentionDialog = null;
        }
        if (mPP2AttentionDialog != null) {
            mPP2AttentionDialog.cancel();
            mPP2AttentionDialog = null;
        }
    }

    /**
     * True only when the first preferred activity for MAIN/HOME is this DeskApp. An empty list or
     * another home activity gives false.
     */
    public boolean checkHomePreActivities() {
        List<ComponentName> prefActs = new ArrayList<ComponentName>();

        List<IntentFilter> intentList = new ArrayList<IntentFilter>();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        intentList.add(filter);

        getPackageManager().getPreferredActivities(intentList, prefActs, null);

        ComponentName defaultAct = null;
        if (prefActs.size() > 0) {
            defaultAct = prefActs.get(0);
        }

        boolean equivalentResult = false;


        equivalentResult = (defaultAct != null) &&
                (defaultAct.equals(new ComponentName(this, DeskApp.class)));

        Logger.logInfo(TAG, "HomePreActivities = " + defaultAct);
        return equivalentResult;
    }

    /**
     * Tears down receivers, the sync binding, handler messages, the SD receiver (if
     * SdcardCheckTask registered it), the GL view, the observers, the detail view and every
     * dialog. After an UpdateDB handoff, only the superclass runs.
     */
    @Override
    public void onDestroy() {
        Logger.logInfo(TAG, "onDestroy!");


        if(mIsUpdateDB) {
            super.onDestroy();
            mIsUpdateDB = false;
            return;
        }

        unregisterReceiver(syncReceiver);
      
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFY_SYNC);

        if(mSyncApi != null) {
            mSyncApi.disconnect();
        }

        
        dismissDialog();
        
        if (mProgressHandle != null) {
            // Drops any pending show and dismiss messages for the progress dialog.
            mProgressHandle.removeMessages(0);
            mProgressHandle.removeMessages(1);
        }
        
        if(mIsRegSdCard) {
            unregSdCardStateChangeReceiver(this);
            mIsRegSdCard = false;
        }

        // Another layout replaces the GL view as the content view before the GL view's resources
        // are released.
        setContentView(ResourceIds.LayoutIds.y);
        alreadySetContentView = false;

        if (mRenderView != null) {
            mRenderView.releaseAll();
        }
        
        if (mFavoriteDataObserver != null) {
            getContentResolver().unregisterContentObserver(mFavoriteDataObserver);
        }
        if (mRecentDataObserver != null) {
            getContentResolver().unregisterContentObserver(mRecentDataObserver);
        }
        if (mPeriodicalObserver != null) {
            getContentResolver().unregisterContentObserver(mPeriodicalObserver);
        }
        if (mRecommendObserver != null) {
            getContentResolver().unregisterContentObserver(mRecommendObserver);
        }
        if (mBookDownloadObserver != null) {
            getContentResolver().unregisterContentObserver(mBookDownloadObserver);
        }
        if (mAllShelfChangedObserver != null) {
            getContentResolver().unregisterContentObserver(mAllShelfChangedObserver);
        }
        
        dismissProgressDialog();
        if (mBookDetalView != null) {
            removeBookDetalView();
            mBookDetalView = null;
            mBookDetailIsShow = false;
        }
        if (mLoginNotifyDialog != null && mLoginNotifyDialog.isShowing()) {
            mLoginNotifyDialog.dismiss();
            mLoginNotifyDialog = null;
        }
        if (mUnableHandleSdcardDialog != null){
            mUnableHandleSdcardDialog.cancel();
            mUnableHandleSdcardDialog = null;
        }
        if (mCheckingDialog != null){
            mCheckingDialog.cancel();
            mCheckingDialog = null;
        }

        if (mNotSpecifiedTerminationDialog != null) {
            mNotSpecifiedTerminationDialog.cancel();
            mNotSpecifiedTerminationDialog = null;
        }
        
        if (mPP1AttentionDialog != null) {
            mPP1AttentionDialog.cancel();
            mPP1AttentionDialog = null;
        }
        if (mPP2AttentionDialog != null) {
            mPP2AttentionDialog.cancel();
            mPP2AttentionDialog = null;
        }
        
        if (mRestorationDBDialog != null) {
            mRestorationDBDialog.cancel();
            mRestorationDBDialog = null;
        }
        if (mSyncLoadingDialog != null) {
            mSyncLoadingDialog.cancel();
            mSyncLoadingDialog = null;
        }
        if (dialogFontCopyError != null) {
            dialogFontCopyError.dismiss();
        }

        if (mKeyMigrationReactivationDialog != null){
            mKeyMigrationReactivationDialog.cancel();
            mKeyMigrationReactivationDialog = null;
        }
        if (mKeyMigrationVersionUpDialog != null){
            mKeyMigrationVersionUpDialog.cancel();
            mKeyMigrationVersionUpDialog = null;
        }

        DeskUtil.dismissDialog();
        
        // Unregisters the unlock receiver registered in onCreate.
        if(mKeyguardReceiver != null)
            unregisterReceiver(mKeyguardReceiver);
        

        super.onDestroy();
    }

    /**
     * Menu (first press only) and search are consumed on key down, so menu is handled only in
     * onKeyUp and search does nothing.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU
                && !event.isCanceled()
                && event.getRepeatCount() == 0) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_SEARCH && !event.isCanceled()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return super.onKeyUp(keyCode, event);
        }

        if (keyCode == KeyEvent.KEYCODE_MENU && !event.isCanceled() && event.getRepeatCount() == 0) {
            // Menu goes to the GL view first. If the view does not handle it, or there is no view,
            // a message is shown.
            if ((mRenderView != null) ? !mRenderView.onKeyUp(keyCode, event) : true) {
                DialogUtil.showMessage(this,
                      ResourceIds.StringIds.A8);
            }
            return true;
        }

        // Back when this app is not the preferred home: the GL view handles it if it can, and
        // otherwise the default action runs. mSyncBackFlag is set so the next onStop runs the
        // app-stop sync.
        if (mRenderView != null && keyCode == KeyEvent.KEYCODE_BACK) {
            if (checkHomePreActivities() == false) {
                boolean result = mRenderView.onKeyUp(keyCode, event);
                mSyncBackFlag = true;
                if(result){
                    return true;
                } else {
                    return super.onKeyUp(keyCode, event);
                }
            }
        }
        // When this app is the preferred home, back and other keys go only to the GL view, never
        // to the default handling.
        if (mRenderView != null) {
            return mRenderView.onKeyUp(keyCode, event);
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Logger.logInfo(TAG, "onKeyUp the mRenderView is null and The keyCode KEYCODE_BACK");
                return true;
            } else {
                return super.onKeyUp(keyCode, event);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        // Results of the notification request are dropped, and other codes reach the superclass.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Clears the redirect flag so the next onResume may set the content view.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        Logger.logDebug(TAG, "onRestart");

        if(mIsUpdateDB) {
            return;
        }

        if(jumpToOtherActivity) {
            Logger.logInfo(TAG, "clear jumpToOtherActivity");
            jumpToOtherActivity = false;
        }
    }

    @Override
    public boolean onTrackballEvent(final MotionEvent e) {
        return super.onTrackballEvent(e);
    }

    /**
     * Launcher or home launches, and the SD dialog's relaunch, count as returns home, which reruns
     * the startup gate on resume. A RegistDialog "on" relaunch also holds back data loading until
     * checkFirstBoot releases it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.logDebug(TAG, "onNewIntent");

        if(mIsUpdateDB) {
            return;
        }

        if (intent != null) {
            if (isFromHome(intent) || REGIST_DIALOG_ON.equals(
                    intent.getStringExtra(MTD_PARAM_REGIST_DIALOG))) {
                mIsBackToHome = true;
                mSyncActionFlag = true;
                mIsMoveToMyApp = false;
            }

            if(REGIST_DIALOG_ON.equals(
                    intent.getStringExtra(MTD_PARAM_REGIST_DIALOG))) {
                mIsTimeToLoadData = false;
            } 
            
            if(intent.getBooleanExtra("BackToBrowser", false)){
                finish();
            }
            
        }

        // Replaces the stored intent so that initData and checkToDefaultSetting read the new
        // extras. It then clears the dialogs, the tabs and the detail view.
        setIntent(intent);
        cancelDialog();
        if (mRenderView != null) {
            mRenderView.dropTaps();
        }

        if (mBookDetalView != null) {
            removeBookDetalView();

            mRenderView.requestRender();
            mBookDetalView = null;
            mBookDetailIsShow =  false;
        }

    }

    /**
     * Disables input, saves the tab state for initData, stops the load poll and folds the
     * whole-shelf bit into mIsAllDataChanged. mIsMoveToMyApp is taken before the UpdateDB check,
     * so it is recorded in every case.
     */
    @Override
    public void onPause() {
        Logger.logInfo(TAG, "onPause!");
        super.onPause();
        deskInActivityStack();
        clearAllExtraFlagsFromIntent();

        if (jumpToOtherActivity) {
            jumpToOtherActivity = false;
        }
        
        mIsMoveToMyApp = isMoveToMyApp();

        if(mIsUpdateDB) {
            return;
        }

        displayScrollBar(false);
        
        mIsAllDisable = true;
        mPause = true;

        // Saves tab state only after the shelf has been filled once. Example: three target
        // positions are written as targetPosition0, targetPosition1 and targetPosition2, and a
        // null parent id is stored as an empty string.
        if (mIsCreateOver && mRenderView != null) {
            mPrefs = this.getSharedPreferences(
                    PREF_FILE_NAME, Context.MODE_MULTI_PROCESS);
            Editor edt = mPrefs.edit();
            int openTapId = mRenderView.getOpenTapId();
            edt.putBoolean(PREF_FILE_PROPERTY_IS_DESK_TAB_SHOWN, mRenderView.hasOpenTap());
            edt.putInt(PREF_FILE_PROPERTY_OPEN_TAP_ID, openTapId);
            float [] allTapPosition = mRenderView.getAllTapTargetPosition();
            if (allTapPosition != null) {
                for (int i = 0; i < allTapPosition.length; i++) {
                    edt.putFloat(PREF_FILE_PROPERTY_TARGET_POSITION + String.valueOf(i)
                            , allTapPosition[i]);
                }
            }
            
            String value = mRenderView.getOpenItemParentId();
            if (value != null) {
                edt.putString(PREF_FILE_PROPERTY_ITEM_PARENT_ID, value);
            } else {
                edt.putString(PREF_FILE_PROPERTY_ITEM_PARENT_ID, "");
            }
            edt.commit();
        }

        // A queued poll must not run initData while the activity is paused.
        if (mInitMainViewHandle != null) {
            mInitMainViewHandle.removeMessages(0);
        }

        // Consumes the whole-shelf bit into mIsAllDataChanged and also drops the favorite bit. The
        // other bits stay for updateShelfData on resume.
        mIsAllDataChanged = isAllShelfChanged();
        mIsDataChanged = mIsDataChanged &
                (~(MY_FAVORITE_CHANGED | ALLSHELF_CHANGED));

        // Stops the service state listener and unregisters the connectivity receiver registered in
        // onResume.
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener, 0);
            unregisterReceiver(mBroadcastReceiver);
        }
          
        // Unless the default flag is 2, the GL engine state is cleared and its sprites are
        // refreshed on every pause.
        if (AppConstants.getDefaultFlag() != 2) {

            if (mRenderView != null) {
                mRenderView.clearEngineState();
                if (mRenderView != null) {
                    mRenderView.refreshSprites();
                    mRenderView.clearGroupSelection();
                }
            }
        }

        if (mForceRefreshAllShelfObserver != null) {
            mForceRefreshAllShelfObserver.unregister();
        }

        if (mPP1AttentionDialog != null) {
            mPP1AttentionDialog.cancel();
            mPP1AttentionDialog = null;
        }
        if (mPP2AttentionDialog != null) {
            mPP2AttentionDialog.cancel();
            mPP2AttentionDialog = null;
        }
    }

    /**
     * Syncs only when the server sync setting is on, showing the progress dialog when the API asks
     * for one.
     */
    public void doCheckSyncFirstBoot() {
        Logger.logDebug(TAG, "doCheckSyncFirstBoot getSServerSyncSetting=" + getSServerSyncSetting());

        if (CloudShelfApi.needsSyncDialog(this) && getSServerSyncSetting()) {
            startCloudShelfSync(true, true);
        } else if (getSServerSyncSetting()) {
            startCloudShelfSync(false, true);
        }
    }
    
    /**
     * Launcher and home categories both count as a launch from home.
     */
    private boolean isFromHome(final Intent intent) {
        return intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                || intent.hasCategory(Intent.CATEGORY_HOME);
    }

   /**
    * USE and NOTUSE overwrite the switch. After that, an accepted policy with no saved switch
    * turns notifications on. Example: DEFAULT mode, a stored version of 2 and no saved status set
    * the switch to true, so push starts.
    */
   private void initializePushSdkAndNotificationSetting(int preferenceMode) {
       if (preferenceMode == NOTIFICATION_INITIAL_MODE_NOTUSE) {
           setSNotificationSwtichSetting(false);
       } else if (preferenceMode == NOTIFICATION_INITIAL_MODE_USE) {
           setSNotificationSwtichSetting(true);
       }
       
       mPrefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
       int ppVersion =
               mPrefs.getInt(PREF_FILE_PROPERTY_PRIVACY_POLICY_VERSION, 
                       PREF_FILE_PROPERTY_PRIVACY_POLICY_VERSION_INITIAL);
       boolean notificationSetttingBool = new NotificationSwitchApi(this).isStatusSaved();
       
       if (ppVersion != PREF_FILE_PROPERTY_PRIVACY_POLICY_VERSION_INITIAL
               && !notificationSetttingBool) {
           setSNotificationSwtichSetting(true);
       }
       
       // Push starts only when the switch ends up on, and its channel uses low importance.
       if (getSNotificationSwtichSetting()) {
           quataRenPush = QuataRenPush.sharedInstance();
           quataRenPush.setAppInfor(getApplicationContext(), QUATAREN_API_KEY);
           
           quataRenPush.setNotificationChannel(getString(R.string.c),
                   getString(R.string.a), NotificationManager.IMPORTANCE_LOW);
           
           quataRenPush.startPush(GCM_SENDER_ID,
                   R.drawable.u9,
                   R.drawable.u9,
                   DeskApp.class,
                   getString(R.string.n));
           quataRenPush.trackPushWithActivity(this);
           quataRenPush.changePushReceiveStatus(getSNotificationSwtichSetting());
       }
   }
   
   private void setSNotificationSwtichSetting(boolean data) {
       NotificationSwitchApi api = new NotificationSwitchApi(this);
       api.setStatus(data);
   }
   
   private boolean getSNotificationSwtichSetting() {
       NotificationSwitchApi api = new NotificationSwitchApi(this);
       return api.getStatus();
   }

   /**
    * From Android O, creates the app's low-importance notification channel.
    */
   private void createNotificationChannel() {
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           NotificationManager notificationManager =
                   (NotificationManager) this.getSystemService(
                           Context.NOTIFICATION_SERVICE);
           notificationManager.createNotificationChannel(new NotificationChannel(
                   getString(R.string.b),
                   getString(R.string.d),
                   NotificationManager.IMPORTANCE_LOW));
       }
   }

}
