/*
 * Full-screen reader activity that opens one content item named by the launching intent and
 * coordinates the content view, the overlay palettes, the menu, the managed dialogs and the screen
 * orientation around it. onResume finds the content record and a starting bookmark from the intent
 * and the database, then openContents stacks four layers (content, zoom effect, palettes, menu)
 * and jumps the content view to that position. onPause runs contentClose, which saves an automatic
 * bookmark, and then releaseMemory, which drops every layer. The search, dictionary and marker
 * palettes are tracked in mBasePalette, and each refuses to open while another is held there;
 * every palette calls paletEnd to remove itself and re-enable the menu. Dialogs use the
 * managed-dialog id scheme, with showDialogAdapter moving show requests from other threads onto
 * the main looper. Errors from every path are funneled into onViewerException, which shows the
 * error dialog.
 */
package jp.co.welrirel.xmdf.xmdfng;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Set;

import jp.co.welrirel.android.xmdf.BookView;
import jp.co.welrirel.android.xmdf.app.XmdfAppManager;
import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.bsfw.cmc.manager.CacheBridge;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.exapps.deskapp.WindowCutoutHelper;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.menu.BookmarkMenuDialog;
import jp.co.welrirel.xmdf.xmdfng.menu.MenuPresenter;
import jp.co.welrirel.xmdf.xmdfng.menu.OptionMenuController;
import jp.co.welrirel.xmdf.xmdfng.db.SettingsManager;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.BasePalet;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.DictionaryPalet;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.LoupeView;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.LoupeViewManager;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.MarkPalet;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.NaviPalet;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.SearchTextPalet;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.VolumeAdjustmentPalette;
import jp.co.welrirel.xmdf.xmdfng.ui.view.BrightnessView;
import jp.co.welrirel.xmdf.xmdfng.ui.view.DictSearchManager;
import jp.co.welrirel.xmdf.xmdfng.ui.view.PageMoveIconView;
import jp.co.welrirel.xmdf.xmdfng.ui.view.ProgressBarView;
import jp.co.welrirel.xmdf.xmdfng.ui.view.ThumbnailViewer;
import jp.co.welrirel.xmdf.xmdfng.ui.view.XMDFView;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.EffectController;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.EffectListener;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.EffectManager;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.PageZoomEffect;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkControl;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkManager;
import jp.co.welrirel.xmdf.xmdfng.util.ActivityCallbacks;
import jp.co.welrirel.xmdf.xmdfng.util.CompatStubs;
import jp.co.welrirel.xmdf.xmdfng.util.DebugLog;
import jp.co.welrirel.xmdf.xmdfng.util.DialogButton;
import jp.co.welrirel.xmdf.xmdfng.util.DialogUtil;
import jp.co.welrirel.xmdf.xmdfng.util.MarkerColorManager;
import jp.co.welrirel.xmdf.xmdfng.util.PaletteColors;
import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;

import app.viewer.callback.BrightnessRestorable;
import app.viewer.callback.ViewControllerListener;
import app.viewer.callback.ContentEventListener;
import app.viewer.callback.DictionaryPaletListener;

import app.viewer.callback.MarkerPalet;
import app.viewer.callback.NaviPaletController;
import app.viewer.callback.PageMoveListener;
import app.viewer.callback.PageViewListener;
import app.viewer.callback.PaletEventListener;
import app.viewer.callback.RefreshListener;
import app.viewer.callback.SearchController;
import callback.ViewActionListener;
import app.viewer.callback.ViewListener;
import app.viewer.error.ViewerException;

public class XmdfUIActivity extends BaseActivity implements PaletEventListener, ContentEventListener {
    /**
     * Intent extra that lets an intent carrying the BROWSABLE category pass the startActivity
     * override. startIntent sets it to true, and the override strips it before forwarding the
     * intent.
     */
    private static final String EXTRA_KEY_THROUGH_CATEGORY_BROWSABLE = "jp.co.welrirel.galapagos.ThroughCategoryBrowsable";

    /**
     * Width and height of -1 are MATCH_PARENT, so every layer and palette added with these params
     * fills its parent.
     */
    private static final ViewGroup.LayoutParams FILL_LAYOUT = new ViewGroup.LayoutParams(-1, -1);
    /**
     * Delay in milliseconds before sBarCloser runs. onPause schedules it only when the activity is
     * leaving for the desk.
     */
    private static final long STATUS_BAR_RESET_DELAY = 2000;
    /**
     * Broadcast action sent once in onCreate, with this package name in the extra named below.
     */
    private static final String DISABLE_SNAPSHOT = "jp.co.welrirel.android.intent.action.DISABLE_SCREENSHOT";
    private static final String DISABLE_PACKAGE_NAME = "jp.co.welrirel.android.intent.extra.disable.PACKAGE_ACTIVITY_NAME";
    private static final String MODE_KEY = "Mode";
    /**
     * Extra holding the content id. selectContentAndGetMarkerID and onNewIntent read it for
     * intents that are not ACTION_VIEW.
     */
    private static final String CONTENT_ID_KEY = "ContentID";
    /**
     * When present, the content id in this extra is pushed onto the viewer history in onResume, so
     * the back key can return to that content.
     */
    public static final String OLDCONTENT_ID_KEY = "OldContentID";
    /**
     * Boolean extra set by historyJumpJudge when it relaunches the viewer. It stops onResume from
     * clearing the history.
     */
    private static final String CONTENTJUMPBACK_ID_KEY = "ContentJumpBack";
    /**
     * Marker id extra on incoming intents. Outgoing desk and marker-list intents also carry it,
     * with an empty value.
     */
    private static final String MARKER_ID = "MarkerID";
    private static final String ID_KEY = "ID";
    private static final String INITIAL_KEY = "Initial";
    /**
     * Action codes for the book-end list dialog. BookendMenuID maps each list position to one of
     * these codes.
     */
    private static final int BOOKENDMENU_GOTOTOP = 0;
    private static final int BOOKENDMENU_SHARE = 1;
    private static final int BOOKENDMENU_SERIESSEARCH = 2;
    private static final int BOOKENDMENU_CLOSEBOOK = 3;
    /**
     * Size of BookendMenuID. The longest book-end list uses three positions.
     */
    private static final int BOOKENDMENUNUM = 4;
    /**
     * Filler code for slots that the shorter book-end list leaves unused. The click switch ignores
     * it.
     */
    private static final int BOOKENDMENU_NOP = 99;

    private static final String ID_USER_ID_KEY = "userId";

    /**
     * Class launched, with the close-viewer extras, when the viewer hands control back to the
     * desk.
     */
    private static final String deskClassName = "jp.co.welrirel.exapps.deskapp.DeskApp";
    private static final String bookMarkListClassName = "jp.co.welrirel.exapps.bookshelfapp.MarkerListApp";
    private static final String BOOKMARK_ERROR_MESSAGE = "BookMarkInfo is null.";

    /**
     * Ids for the managed dialogs. onCreateDialog dispatches on them, and closeDialog removes most
     * of them so the next show builds a fresh instance.
     */
    private static final int DIALOG_ID_ERROR = 2147483646;
    private static final int DIALOG_ID_ALERT = 2147483645;
    private static final int DIALOG_ID_RECOMMEND_ALERT = 2147483644;
    private static final int DIALOG_ID_PROGRESS = 2147483643;
    private static final int DIALOG_ID_SPINNER_PROGRESS = 2147483639;

    /**
     * Id of the bookmark list dialog, opened from menu item 12.
     */
    private static final int DIALOG_ID_BOOKMARK = 1;
    private static final int DIALOG_ID_BOOK_END = 2147483638;

    private static final int DIALOG_ID_USB_TIME_CHECK_ERROR = 2147483642;
    private static final int DIALOG_ID_OUTSIDE_START_CHECK = 2147483641;
    private static final int DIALOG_ID_SD_CHECK_ERROR = 2147483640;

    private static final String TAG = "XmdfUIActivity";

    /**
     * Position popped from RecentItemStack by historyJumpJudge. mHistoryJumpEffectListener reads
     * it once the background effect has finished.
     */
    private BookmarkInfo _historyInfo;

    private PageMoveIconView mPageMoveIconView;
    /**
     * Filled by bookEndDialog each time it builds the list. The click handler indexes it with the
     * tapped position.
     */
    private int[] BookendMenuID = new int[BOOKENDMENUNUM];
    /**
     * Path and bookmark saved by checkLockScreen while the keyguard blocks input. The unlock
     * receiver opens them once and then clears both; onPause also clears them.
     */
    private String mDelayed_open_path = null;
    private BookmarkInfo mDelayed_open_markInfo = null;
    /**
     * Set after the first execLoadOpeningViewerOrientation call, so orientation is applied there
     * at most once per opening. releaseMemory clears it.
     */
    private boolean mIsLoadOpeningViewerOrientation = false;
    private boolean mResetOrientationOnScreenHandOff = false;
    private boolean mIsForceOrientationLock = false;
    private int mWaitRequestedOrientation = -1;
    /**
     * True after onResume applied a bookmark's movie orientation.
     * setViewSettingCurrentOrientation, unLockForceOrientation and releaseMemory clear it.
     */
    private boolean mIsOverrideViewerOrientationLock = false;
    /**
     * Registered by checkLockScreen and unregistered in onPause, so one receiver at most exists
     * per resume.
     */
    private BroadcastReceiver mUnlockReceiver = null;
    /**
     * Label, listener and button for the alert dialog and the USB-time dialog. Both
     * onShowAlertDialog and onShowUsbTimeErrDialog overwrite it, and mDismissListener clears it.
     */
    private DialogButton _messageInfo;
    /**
     * Placeholder returned by onCreateDialog while a restore is in progress. onResume dismisses
     * it.
     */
    private Dialog mDummyDialog;

    /**
     * Set by onViewerException when an OutOfMemoryError appears anywhere in the cause chain.
     * finish then marks the process to be killed in onStop.
     */
    private boolean mIsOutOfMemoryError = false;

    private MenuPresenter mXmdfUiMenuManager = null;
    private DictSearchManager mDictSearchManager = null;
    private LoupeViewManager mLoupeViewManager = null;
    BookmarkManager mBookMarkManager = null;
    /**
     * Controller for the open content, created by getContentDisplayView. Most callbacks delegate
     * to it, and releaseMemory sets it back to null.
     */
    PageViewListener mContentView = null;
    private PageZoomEffect mPageZoomEffect = null;
    private boolean mIsLVFOrientationFixPortrait = false;
    private DialogButton mRecommendMessageInfo = null;

    /**
     * Static, so every instance of this activity shares it. initialize resets it for each new
     * opening.
     */
    private static boolean mIsPinchMode = false;

    /**
     * Content type from the content record. Types 8 and 10 skip the auto-bookmark save, types 8 to
     * 10 disable search, and type 10 takes its title from a string resource.
     */
    private int mItemType = -1;
    /**
     * Exception waiting to be shown. excetion_Dialog reads it and then clears it.
     */
    private ViewerException _preException = null;
    /**
     * Dictionary palette state carried across a change of active view.
     * changeDictionaryWindowByOldView saves it and changeDictionaryWindowByNewView restores it.
     */
    private boolean mChangeDictionaryWindow = false;
    private boolean mChangeDictionaryMinMode = false;
    private String mDictSearchText = "";
    private int mDictionaryPaletteGravity = 80;
    /**
     * The one search, dictionary or marker palette now open. Their show methods return early while
     * it is non-null, and paletEnd clears it.
     */
    private BasePalet mBasePalette = null;

    private String _contentPath = null;

    /**
     * Created with the activity instance, so posted runnables run on the main looper.
     */
    private Handler mHandler = new Handler();
    /**
     * Guards contentClose against running twice. While it is true, key, touch and trackball events
     * are consumed and new progress requests are ignored.
     */
    private boolean mIsContentCloseNow = false;
    /**
     * Set by onViewerException. A later restartActivity call then returns early, and the
     * rotate-effect listener relaunches the intent only while it is set.
     */
    private boolean mIsActivityRestartNow = false;
    /**
     * Set when a rotation arrives while the search palette is busy. endSearchBodyEvent consumes it
     * and re-requests the orientation.
     */
    private boolean mWaitRotationFlg = false;
    private ContentItem mContentTableItem = null;
    private NaviPalet _naviPalet;
    /**
     * Set by onBackPressed. It blocks touches, makes onShowProgressBar skip work, and picks the
     * transition used by finish.
     */
    private boolean mIsBackOrDeskKeyPress = false;
    private boolean mIsDeskPressed = false;
    /**
     * Copied from checkGoToDesk just before the activity closes. It selects the zero-length
     * transition in finish and makes onPause schedule sBarCloser.
     */
    private boolean mIsGotoDesk = false;

    /**
     * Mirrors EffectManager's pause state through mEffectStatusListener. While true, key, touch
     * and trackball events are consumed.
     */
    private boolean mIsEffectingNow = false;

    private MarkerColorManager mMarkerManager = null;
    /**
     * Set by onConfigurationChanged and cleared on the next ACTION_DOWN. Until then, moves are
     * turned into UP and views receive no touches.
     */
    private boolean mConfigurationChange = false;

    private ThumbnailViewer mThumbnailViewer = null;
    /**
     * Set when a rotation dismisses the thumbnail viewer. paletEnd then resets the menu and
     * returns early.
     */
    private boolean mThumbnailViewerRotate = false;

    /**
     * True from a touch ACTION_DOWN until the matching UP. While set, keys other than back and all
     * trackball events are held back.
     */
    private boolean mNowActionDown = false;

    private boolean mIsPdfPortrait = false;
    /**
     * Set by onPause and onRestoreInstanceState. onResume then opens at the saved automatic
     * bookmark and ignores the marker id. onNewIntent clears it.
     */
    private boolean mIsBackgroundFlg = false;

    private ProgressBarView mProgressBarView = null;
    private ProgressBar mProgressBar = null;
    private ProgressBar mProgressBarSpinner = null;
    private Button mProgreeCancelButton = null;
    /**
     * Worker thread that runs a ProgressRequest while its dialog is shown. dismissProgressBar
     * interrupts it and then waits for it to finish.
     */
    private Thread mGetUnlinkFDInfoThread;
    /**
     * Divisor used by setProgressRate. setTotalProgressSize sets it.
     */
    private int mTotalSize = 0;
    private boolean mNowDisplayProgressBar = false;
    private BrightnessView mBrightnessView = null;
    private VolumeAdjustmentPalette mVolumeAdjustmentPalette = null;

    /**
     * Reported through isProgressBarClosed and isProgressBarCancel, so a running request can poll
     * them. Creating a progress dialog resets both.
     */
    private boolean mProgressDialogClose = false;
    private boolean mProgressDialogCancel = false;

    /**
     * Root of the content layer. Each openContents call recreates it.
     */
    private ViewGroup mContentViewGroup = null;
    private ViewGroup mPaletLayout;
    private ViewGroup mMenuLayout;

    private Display mDisplay;
    /**
     * Event currently being dispatched. dispatchTouchEvent may rewrite its action from MOVE to UP.
     */
    private MotionEvent mCorrectionMotionEvent;
    /**
     * One-shot flag. openViewInfo shows the page-move icons only while it is set and clears it on
     * every call.
     */
    private boolean mIsShowPageMoveIcon = false;

    /**
     * Every dialog built by onCreateDialog, keyed by id. isShownDialog scans it, and releaseMemory
     * clears it.
     */
    private SparseArray<Dialog> mDialogs = new SparseArray<Dialog>();
    private ShutdownReceiver shutdownReceiver = new ShutdownReceiver();
    private boolean mIsSuspend = false;
    /**
     * True from onRestoreInstanceState until onCreate, onNewIntent or onResume runs. During that
     * time, dialogs the framework restores are replaced by the placeholder and then removed.
     */
    private boolean mIsRestoreNow = false;
    /**
     * Runs delayedStatusBarReset. onPause schedules it when leaving for the desk.
     */
    private StatusBarCloser sBarCloser = new StatusBarCloser();
    private PointF mTmpPoint = new PointF();
    /**
     * Makes unRegisterViewerReceiver safe to call twice. The SD card receiver ignores broadcasts
     * while it is false.
     */
    private boolean mIsRegistReceiver = false;
    /**
     * Query handed to the web search. endQuickSearchBox treats a non-null value as proof that a
     * search was started.
     */
    private String mSearchString = null;

    /**
     * Built lazily and shared by every dialog that uses the default dismiss message.
     */
    private Message mDismissMessForDialog;

    /**
     * Interval in milliseconds at which checkUS reschedules itself.
     */
    private final int CONTENTS_PROTECT_CHECK_UPDATE_TIME = 5000;

    /**
     * Set once the SD card receiver has handled a broadcast. onPause then launches the desk and
     * finishes.
     */
    private boolean mIsReceiveSdcardStateChange = false;

    // 再表示時に表示を再生成するためのパラメータ.
    private Object[] mDialogMsgSetValue = null;

    /**
     * Both set so finish can request that onStop kill the process.
     */
    private boolean mIsOpenHtmlWebView = false;
    private boolean mIsKillProcess = false;

    /**
     * Calls contentClose on shutdown, so the reading position is saved as an automatic bookmark
     * before power-off.
     */
    private class ShutdownReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                CompatStubs.initializeNative();
                XmdfUIActivity.this.contentClose();
            }
        }
    }

    /**
     * Created on the main thread with the activity. Each message's what field is a dialog id to
     * show.
     */
    private Handler mShowDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int dialogId = msg.what;
            showDialog(dialogId);
        }
    };

    /**
     * showDialog must run on the thread that owns the handler's looper. Calls from other threads,
     * such as a progress worker, are posted with the id as what; calls already on that thread show
     * at once.
     */
    private void showDialogAdapter(int dialogId) {
        if(Thread.currentThread() != mShowDialogHandler.getLooper().getThread()) {
            mShowDialogHandler.sendMessage(
                    mShowDialogHandler.obtainMessage(dialogId) );
        }
        else {
            showDialog(dialogId);
        }
    }

    /**
     * Removes queued show messages first, so a show posted from another thread cannot reopen the
     * dialog after it is removed here.
     */
    private void removeDialogAdapter(int dialogId) {
        mShowDialogHandler.removeMessages(dialogId);
        removeDialog(dialogId);
    }

    public static boolean isPinchMode() {
        return mIsPinchMode;
    }

    public static void setPinchMode(boolean isPinchMode) {
        mIsPinchMode = isPinchMode;
    }

    @Override
    public boolean isOnLvfFixPortrait() {
        return this.mIsLVFOrientationFixPortrait;
    }

    @SuppressWarnings("unused")
    private boolean getSuspend(){
        return false;
    }

    public boolean isOnPDFPortrait() {
        return this.mIsPdfPortrait;
    }

    @Override
    public boolean isProgressBarClosed() {
        return this.mProgressDialogClose;
    }

    @Override
    public boolean isProgressBarCancel() {
        return this.mProgressDialogCancel;
    }

    @Override
    public boolean isProgressBarDisplayed() {
        return this.mNowDisplayProgressBar;
    }

    /**
     * Returns null before openContents has created the loupe manager, or after releaseMemory has
     * dropped it.
     */
    @Override
    public LoupeViewManager.LoupeController connectLoupeManager(LoupeView.LoupeListener loupeEventListener) {
        if (null != this.mLoupeViewManager) {
            this.mLoupeViewManager.setOnLoupeViewListener(loupeEventListener);
            return this.mLoupeViewManager.getLoupeController();
        }
        return null;
    }

    /**
     * Records the dictionary palette's text, minimized state and gravity, then closes it. The flag
     * lets changeDictionaryWindowByNewView rebuild it on the next view.
     */
    @Override
    public void changeDictionaryWindowByOldView() {
        if (null == mBasePalette) {
            return;
        }
        if (mBasePalette instanceof DictionaryPalet) {
            mDictSearchText = ((DictionaryPalet) mBasePalette).getSearchText();
            mChangeDictionaryMinMode = ((DictionaryPalet) mBasePalette).isMinimized();
            mDictionaryPaletteGravity = ((DictionaryPalet) mBasePalette).getPaletteGravity();
            mBasePalette.closeWith(false);
            mChangeDictionaryWindow = true;
        }
    }

    /**
     * Rebuilds the dictionary palette saved by changeDictionaryWindowByOldView, but only when the
     * new active view supports dictionary mode. If that page disables the dictionary, alert 78016
     * is shown instead. The flag stays true while showDictionaryWindow runs, so its guide toasts
     * are suppressed.
     */
    @Override
    public void changeDictionaryWindowByNewView() {
        if (mChangeDictionaryWindow) {
            if ((mContentView.isDispContents()) && (mContentView.getActiveView() instanceof DictionaryPaletListener)) {
                if (((DictionaryPaletListener) mContentView.getActiveView()).isDisableDictionaryPage()) {
                    this.onShowAlertDialog(78016, null, 1);
                } else {
                    this.showDictionaryWindow();
                    if (null != mBasePalette) {
                        if (mBasePalette instanceof DictionaryPalet) {
                            ((DictionaryPalet) mBasePalette).setSelectText(mDictSearchText);
                            ((DictionaryPalet) mBasePalette).setPaletteGravity(mDictionaryPaletteGravity);
                            ((DictionaryPalet) mBasePalette).requestLayout();
                            if (mChangeDictionaryMinMode) {
                                ((DictionaryPalet) mBasePalette).performMinButtonClick();
                            }
                        }
                    }
                }
            }
            // Cleared on every path, so a second call does nothing until the old view is captured
            // again.
            mDictSearchText = "";
            mChangeDictionaryWindow = false;
        }

    }

    @Override
    public void loadOpeningViewerOrientation() {
        execLoadOpeningViewerOrientation();
    }

    /**
     * When hardware acceleration is blocked, onResume skips setScreenOrientation and the
     * orientation is applied here on the first call instead. The flag is set either way, so later
     * calls do nothing.
     */
    private void execLoadOpeningViewerOrientation() {
        if (!mIsLoadOpeningViewerOrientation && DeviceDisplayUtil.isHardwareAccelerationBlocked()) {
            setScreenOrientation();
        }
        mIsLoadOpeningViewerOrientation = true;
    }

    /**
     * True only when no dialog, menu, brightness palette, volume palette or base palette is
     * showing.
     */
    @Override
    public boolean isTop() {
        if(isShownDialog()) {
            return false;
        }
        if(null != mXmdfUiMenuManager && mXmdfUiMenuManager.isMenuShown()) {
            return false;
        }
        if(null != mBrightnessView && mBrightnessView.isShown()) {
            return false;
        }
        if(null != mVolumeAdjustmentPalette && mVolumeAdjustmentPalette.isShown()) {
            return false;
        }
        if(null != mBasePalette && mBasePalette.isShown()) {
            return false;
        }
        return true;
    }

    /**
     * Also counts the password dialog. That dialog is not managed, so it is not in mDialogs and is
     * tracked through mIsShowDialog instead.
     */
    private boolean isShownDialog() {
        int size = mDialogs.size();
        for (int i = 0; i < size; i++) {
            if (mDialogs.valueAt(i).isShowing()) {
                return true;
            }
        }
        if (mIsShowDialog) {
            return true;
        }
        return false;
    }

    private boolean isShownDialog(int dialogId) {
        Dialog dialog = mDialogs.get(dialogId);
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    /**
     * 各種変数の初期化を行う.
     */
    private void initialize() {
        mProgressDialogClose = false;
        mProgressDialogCancel = false;
        mNowDisplayProgressBar = false;
        mIsPdfPortrait = false;

        mNowActionDown = false;
        mThumbnailViewerRotate = false;
        mConfigurationChange = false;
        mIsEffectingNow = false;
        mIsBackOrDeskKeyPress = false;
        mWaitRotationFlg = false;
        mIsActivityRestartNow = false;
        mIsContentCloseNow = false;
        mIsLVFOrientationFixPortrait = false;
        mIsPinchMode = false;
        mIsReceiveSdcardStateChange = false;
        mIsOutOfMemoryError = false;
        mIsOpenHtmlWebView = false;
        mIsKillProcess = false;

        closeDialog();
    }

    /**
     * Tears down the previous opening. The bookmark listener is detached first. contentClose then
     * saves the position while mContentView still exists, and only afterwards does releaseMemory
     * set it to null.
     */
    private void initializeActivity() {
        if(null != mBookMarkManager) {
            mBookMarkManager.setListener(null);
        }
        if(null != mContentView) {
            contentClose();
        }
        RecentItemStack.getInstance().clear();
        if(null != mContentViewGroup) {
            mContentViewGroup.removeAllViews();
        }
        initialize();
        releaseMemory();
    }

    /**
     * The navigation palette is kept in _naviPalet, not mBasePalette, so it can open alongside
     * another palette. The content view must be a NaviPaletController; menu item 0 catches and
     * reports any failure here.
     */
    private void showNabiWindow() throws Exception {
        _naviPalet = new NaviPalet(getApplicationContext());

        _naviPalet.setPaletEventListener(this);

        NaviPaletController controller = (NaviPaletController) mContentView;
        // The palette sends navigation events to the controller, which also gives the binding
        // direction and the page count used for the slider range.
        _naviPalet.setNaviEventListener(controller);
        mContentView.onStartPalet();
        _naviPalet.setDirection(controller.getBindind());
        controller.naviActivated(_naviPalet);
        _naviPalet.setNaviMaxSize(controller.getMaxPage());
        _naviPalet.setNaviCurrentPosition();
        mPaletLayout.addView(_naviPalet, FILL_LAYOUT);
        _naviPalet.requestFocusFromTouch();
    }

    /**
     * Opens the dictionary palette over the active view, which must be a DictionaryPaletListener
     * and a DictSearchAware. The menu stays disabled until paletEnd re-enables it.
     */
    private void showDictionaryWindow() {
        if (mBasePalette != null) {
            return;
        }

        mXmdfUiMenuManager.setEnabled(false);
        DictionaryPaletListener dicListener = (DictionaryPaletListener) mContentView.getActiveView();
        mDictSearchManager.setDictionaryModeViewListener(dicListener);
        mDictSearchManager.setPaletEventListener(this);
        mDictSearchManager.setContentEventListener(this);
        mContentView.onStartPalet();
        final DictionaryPalet curPalet = mDictSearchManager.getPalette();
        curPalet.setContentEventListener(this);

        // The view wraps the loupe controller through setIXELoupe, and that wrapper becomes the
        // manager's listener, so loupe events reach the view first.
        LoupeViewManager.LoupeController loupeEventListener =
                mLoupeViewManager.getLoupeController();
        mLoupeViewManager.setOnLoupeViewListener(
                dicListener.setIXELoupe(loupeEventListener));
        curPalet.setLoupeManagerController(loupeEventListener);
        dicListener.setPaletShowNowListener(true);
        ((DictSearchManager.DictSearchAware) mContentView.getActiveView()).setDictSearchListener(
                mDictSearchManager.getOnRequestSearchListener());

        mPaletLayout.addView(curPalet, FILL_LAYOUT);
        mBasePalette = curPalet;

        // 外部パレットで表示
        curPalet.setVisiblePalette(true);
        dicListener.setISelectPaletteListener(curPalet);

        // Shows a guide toast that depends on whether the view is in character-select or
        // text-input mode. Input mode also raises the soft keyboard. Both are skipped when the
        // palette is being rebuilt after a view change.
        if (((DictionaryPaletListener) mContentView.getActiveView()).isCharSelect()) {
            if (!mChangeDictionaryWindow) {
                DialogUtil.showToast(XmdfUIActivity.this,
                        ResourceIds.StringIds.dictionary_select_guide);
            }
        } else {
            if (!mChangeDictionaryWindow) {
                DialogUtil.showToast(XmdfUIActivity.this,
                        ResourceIds.StringIds.dictionary_input_guide);
                curPalet.setFirstDisplaySoftKeyboard();
            }
        }
    }

    /**
     * Opens the body-text search palette, wired both ways with the content view as
     * SearchController. Any failure is wrapped as error 76501. Menu item 2 passes true, which also
     * asks for the keyboard.
     */
    private void showSearchBodyWindow(boolean setBodySearchText) throws ViewerException {
        if (null != mBasePalette) {
            return;
        }

        try {
            mXmdfUiMenuManager.setEnabled(false);
            SearchTextPalet searchPalet = new SearchTextPalet(getApplicationContext());
            searchPalet.setTextSearchListener((SearchController) mContentView);
            mContentView.setTextSearchEffectListener(searchPalet);
            searchPalet.setPaletEventListener(XmdfUIActivity.this);
            mContentView.onStartPalet();
            mPaletLayout.addView(searchPalet, FILL_LAYOUT);
            mBasePalette = searchPalet;
            searchPalet.setVisiblePalette(true);

            if (setBodySearchText) {
                searchPalet.requestShowKeyboard();
            }

        } catch (Exception e) {
            throw new ViewerException(76501, e);
        }
    }

    /**
     * Stores the content id from the intent as the current path and returns
     * the marker id. A missing marker id becomes "", which onResume treats as "open at the last
     * auto-bookmark".
     */
    protected String selectContentAndGetMarkerID() {
        Intent intent = getIntent();
        String tmpContentsID = intent.getStringExtra(CONTENT_ID_KEY);
        ViewerContext.getInstance().setCurrentPath(tmpContentsID);
        String tmpMarkerID = intent.getStringExtra(MARKER_ID);
        if (tmpMarkerID == null) {
            tmpMarkerID = "";
        }
        return tmpMarkerID;
    }

    /**
     * Null when no content is open.
     */
    protected BookmarkInfo getCurrentPosition() {
        if (this.mContentView != null) {
            return mContentView.getBookMarkInfo();
        }
        return null;
    }

    /**
     * Rewrites the caller's info before storing it: the color becomes its palette index, the
     * position becomes -1, and both the page number and the current position are nulled. The
     * record is then upserted.
     */
    @Override
    public void removeMaker(BookmarkInfo info) {
        info.setColor(PaletteColors.indexOfColor(info.getColor()));
        info.setPosition(-1);
        info.setPageNumber(null);
        info.setCurrentPosition(null);
        InfoEntry entry = BookmarkManager.toDbRecord(info);
        BookmarkDao.upsert(getApplicationContext(), entry);
    }

    @Override
    public void showBookMarkIcon() {
        if (this.mContentView != null) {
            this.mContentView.showBookMarkIcon();
        }
    }

    /**
     * false uses INVISIBLE rather than GONE, so the palette keeps its layout while an effect runs.
     */
    @Override
    public void startMakerOnEffect(boolean onEffect) {
        if (mBasePalette == null) {
            return;
        }
        if (onEffect) {
            mBasePalette.setVisibility(View.VISIBLE);
        } else {
            mBasePalette.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Prepares free character selection when no palette is open. A marker-capable view is bound to
     * the color manager, and a search-aware view to the dictionary search. The loupe is bound to
     * the marker view if there is one, otherwise to the dictionary view, and is enabled in every
     * case.
     */
    @Override
    public void setupAnyCharSelect() {
        if (null != mBasePalette) {
            return;
        }
        if (null != mXmdfUiMenuManager) {
            mXmdfUiMenuManager.setEnabled(false);
        }

        MarkerPalet markerListener = null;
        if (mContentView.getActiveView() instanceof MarkerPalet) {
            markerListener = (MarkerPalet) mContentView.getActiveView();
            markerListener.setMarkerEventListener(this.mMarkerManager);

            if (null != this.mMarkerManager) {
                mMarkerManager.setMarkColorListener(markerListener);
                this.mMarkerManager.applyColor();
            }
        }

        DictionaryPaletListener dicListener = null;
        if (mContentView.getActiveView() instanceof DictionaryPaletListener) {
            dicListener = (DictionaryPaletListener) mContentView.getActiveView();
        }

        if (mContentView.getActiveView() instanceof DictSearchManager.DictSearchAware) {
            if (null != this.mDictSearchManager) {
                this.mDictSearchManager.setPaletEventListener(this);
                ((DictSearchManager.DictSearchAware) mContentView.getActiveView())
                        .setDictSearchListener(mDictSearchManager.getOnRequestSearchListener());
            }
        }

        if (null != this.mLoupeViewManager) {
            LoupeViewManager.LoupeController loupeEventListener =
                    this.mLoupeViewManager.getLoupeController();
            if (null != markerListener) {
                this.mLoupeViewManager.setOnLoupeViewListener(
                        markerListener.setIXELoupe(loupeEventListener));
            } else if (null != dicListener) {
                this.mLoupeViewManager.setOnLoupeViewListener(
                        dicListener.setIXELoupe(loupeEventListener));

            }
            loupeEventListener.setEnabled(true);
        }
    }

    /**
     * Undoes setupAnyCharSelect: the loupe is disabled and released, and the menu is re-enabled.
     */
    @Override
    public void endAnyCharSelect() {
        if (null != this.mLoupeViewManager) {
            LoupeViewManager.LoupeController loupeEventListener = this.mLoupeViewManager.getLoupeController();
            loupeEventListener.setEnabled(false);
            loupeEventListener.release();
        }

        if (null != this.mXmdfUiMenuManager) {
            this.mXmdfUiMenuManager.setEnabled(true);
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#setRequestedOrientation(int)
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Every orientation request made through the public API goes through the private
        // two-argument overload.
        setRequestedOrientation(requestedOrientation, false);
    }

    //画面ロックインタフェース
    @Override
    public void setBookMovieOrientation(boolean isShownIcon) {
        if (mIsBackOrDeskKeyPress) {
            return;
        }

        if (!isShownIcon) {
            if (mIsOverrideViewerOrientationLock) {
                this.setViewSettingCurrentOrientation();
            }
            this.unlockForceOrientation(true);
        }

        SettingsManager.getInstance().getOrientationLock();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * With lock mode 0 the portrait flag is set and the current machine orientation is requested.
     * Any other mode clears the flag.
     */
    @Override
    public void setPdfOrientation() {
        int lockMode = SettingsManager.getInstance().getOrientationLock();
        if (lockMode != 0) {
            mIsPdfPortrait = false;
        } else {
            mIsPdfPortrait = true;
            setMachineOrientation();
        }
    }

    @Override
    public void onPdfReturnOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public void onLvfFixPortrait() {
    }

    /**
     * Reads the current display rotation and maps it through ViewerUtils.getRotationFor before
     * requesting it.
     */
    private void setMachineOrientation()  {
        int rotation = getWindowManager().getDefaultDisplay().getOrientation();
        setMachineOrientation(rotation, false);
    }

    private void setMachineOrientation(int rotation, boolean canBepaused)  {
        int orientation = ViewerUtils.getRotationFor(getApplicationContext(), rotation);

        setRequestedOrientation(orientation, canBepaused);
    }

    /**
     * For a non-zero lock mode, the current display rotation is saved as the orientation setting.
     * The override flag is then cleared and the setting re-applied.
     */
    private void setViewSettingCurrentOrientation() {
        if (SettingsManager.getInstance().getOrientationLock() != 0) {
            setViewSettingOrientation(ViewerUtils.getDefaultDisplay2(this).getOrientation());
        }

        mIsOverrideViewerOrientationLock = false;
        setScreenOrientation();
    }

    private void setViewSettingOrientation(int orientation) {
        // The raw rotation is converted to a target value before it is stored in the settings.
        SettingsManager.getInstance().setOrientationSetting(ViewerUtils.getTargetRotation(getApplicationContext(), orientation));
    }

    private void unlockForceOrientation(boolean force) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * removeDialog discards each cached instance, so the next showDialog runs onCreateDialog again
     * and picks up fresh message info.
     */
    private void closeDialog(){
        removeDialog(DIALOG_ID_ALERT);
        removeDialog(DIALOG_ID_BOOKMARK);
        removeDialog(DIALOG_ID_ERROR);
        removeDialog(DIALOG_ID_RECOMMEND_ALERT);
        removeDialog(DIALOG_ID_PROGRESS);
        removeDialog(DIALOG_ID_SPINNER_PROGRESS);
        removeDialog(DIALOG_ID_USB_TIME_CHECK_ERROR);
        removeDialog(DIALOG_ID_OUTSIDE_START_CHECK);
        removeDialog(DIALOG_ID_SD_CHECK_ERROR);
    }

    /**
     * Closes the open content once per opening. Overlays and dialogs are removed first, then the
     * current position is saved as an automatic bookmark of kind 4.
     */
    private void contentClose() {
        if (mIsContentCloseNow) {
            return;
        }

        // Stops the progress worker thread before anything else is torn down.
        dismissProgressBar();

        mIsContentCloseNow = true;

        // 輝度調整パレットの輝度解除用
        destroySubFunctionView();

        //ブックマークアイコンがあれば、非表示に
        BookmarkControl.getInstance(getApplicationContext()).hideIcon();

        if (this.mPaletLayout != null) {
            this.mPaletLayout.removeAllViews();
        }
        if (this.mMenuLayout != null) {
            this.mMenuLayout.removeAllViews();
        }
        if (null != this.mDictSearchManager) {
            this.mDictSearchManager.dismiss();
        }
        closeDialog();
        mSearchString = null;

        BookmarkInfo info = null;
        if (this.mContentView != null) {
            info = this.mContentView.getBookMarkInfo2();
        }

        if (mIsForceOrientationLock && (mIsOverrideViewerOrientationLock == true)) {

            setViewSettingCurrentOrientation();
        }

        // Types 8 and 10, and both dictionary MIME types, are never auto-saved. A position without
        // a current location is not saved either.
        if (info != null && (mItemType != 8 && mItemType != 10)) {

            if (!"application/x-sharp-xmdf-dict".equals(ViewerContext.getInstance().getMimeType())
                    && !"application/x-sharp-xmdf-litera-dict".equals(ViewerContext.getInstance().getMimeType())) {
                try {
                    if (info.getCurrentPosition() == null) {
                        return;
                    }
                    info.setKind(4);
                    mBookMarkManager.saveBookmark(getApplicationContext(), info, 0);
                } catch (Exception e) {

                    // A failed save is reported only when storage is mounted or shared. With
                    // storage removed, the failure is dropped without a dialog.
                    String externalStatus = ExternalStorage.getExternalStorageState();
                    boolean enter_ok = false;
                    if (externalStatus.equals("mounted")
                            || externalStatus.equals("shared")) {
                        enter_ok = true;
                    }
                    if (enter_ok) {
                        onViewerException(new ViewerException(73020, e,
                                mAutoBookmarkErrorLitener));
                    }
                }
            }
        }
    }

    /**
     * Lets every palette-layer child that changed screen brightness put it back. It runs before
     * removeAllViews in both contentClose and releaseMemory.
     */
    private void destroySubFunctionView() {
        if (this.mPaletLayout != null) {
            int childCount = this.mPaletLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (this.mPaletLayout.getChildAt(i) instanceof BrightnessRestorable) {
                    ((BrightnessRestorable) this.mPaletLayout.getChildAt(i)).restore();
                }
            }
        }
    }

    /**
     * Acts only when onConfigurationChanged deferred a rotation because search was busy. The
     * search palette's state is restored and the pending mark jumped to; the orientation request
     * is posted so it runs after the current callback returns.
     */
    @Override
    public void endSearchBodyEvent() {
        if(mWaitRotationFlg == false) {
            return;
        }
        mWaitRotationFlg = false;
        if (mBasePalette instanceof SearchTextPalet) {
            SearchTextPalet palet = (SearchTextPalet) mBasePalette;
            palet.setPortLandSearchText();
            palet.restoreSearchState(true);
        }

        if (mContentView instanceof XMDFView) {
            ((XMDFView) mContentView.getActiveView()).jumpToPendingMark();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

                } catch (Exception e) {
                    XmdfUIActivity.this.onViewerException(e);
                }
            }
        });
    }

    //status bar制御 インタフェース
    private void delayedStatusBarReset() {
        if(mIsGotoDesk) {
            mHandler.removeCallbacks(sBarCloser);
        }
        mIsGotoDesk = false;
    }

    //status bar制御 インタフェース
    private boolean checkGoToDesk() {

        if (mIsDeskPressed) {
            return true;
        }
        return false;
    }

    /**
     * onViewAttached serves as the cancel handler: the cancel button calls it to mark the progress
     * as closed and cancelled. onViewDetached removes the overlay view and marks it closed. Both
     * end the dialog callback.
     */
    private ViewListener mProgresIDialogListener = new ViewListener() {
        @Override
        public void onViewAttached(View view) {
            // プログレスBoxのキャンセルボタン押下時の動作を行います
            mProgressDialogClose = true;
            mProgressDialogCancel = true;
            if (mPoweroffSwitchForDalog != null) {
                mPoweroffSwitchForDalog.onFinish();
            }
        }

        @Override
        public void onViewDetached(View view) {
            //ダイアログが削除されていない場合は削除実行します
            if (mPaletLayout != null) {
                mPaletLayout.removeView(view);
                mProgressBarView = null;
                mProgressDialogClose = true;

            }
            if (mPoweroffSwitchForDalog != null) {
                mPoweroffSwitchForDalog.onFinish();
            }
        }

    };

    /**
     * Non-cancelable requests are refused and never executed. A shown progress is refused while
     * another exists and skipped during close; otherwise its dialog is shown and execute runs on a
     * worker thread if needsWait is true. A request without a shown progress executes at once on
     * the caller's thread.
     */
    @Override
    public boolean onShowProgressBar(final ProgressRequest request) {
        if(! request.isCancelable()) {
            return false;
        }
        if(request.isProgressShown()) {
            if(null != mProgressBarView) {
                DebugLog.logError("error:exists progress bar");
                return false;
            }
            else if(mIsBackOrDeskKeyPress || mIsContentCloseNow) {
                return true;
            }
            else {
                // Removing both ids first ensures onCreateDialog builds a new dialog of the
                // requested style.
                removeDialogAdapter(DIALOG_ID_PROGRESS);
                removeDialogAdapter(DIALOG_ID_SPINNER_PROGRESS);

                if(request.isMainProgress()) {
                    showDialogAdapter(DIALOG_ID_PROGRESS);
                }
                else {
                    showDialogAdapter(DIALOG_ID_SPINNER_PROGRESS);
                }
                mGetUnlinkFDInfoThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(request.needsWait()) {
                            request.execute();
                        }
                    }
                });

                mGetUnlinkFDInfoThread.start();
            }
        }
        else {
            request.execute();
        }

        return true;
    }

    /**
     * Converts to a percentage in float and truncates. Example: 30 of 120 gives 0.25 × 100 = 25.
     * With mTotalSize still 0, the division gives infinity (or NaN for 0/0), which casts to
     * Integer.MAX_VALUE (or 0).
     */
    @Override
    public void setProgressRate(int currentSize) {
        if (mProgressBar != null) {
            mProgressBar.setProgress((int) (((float) currentSize / mTotalSize) * 100.0F));
        }
    }

    @Override
    public void setTotalProgressSize(int max) {
        this.mTotalSize = max;
    }

    /**
     * Does nothing unless a progress overlay exists. Both dialog ids are removed so the next
     * request rebuilds them, and the worker is interrupted and joined, which blocks the caller
     * until execute returns.
     */
    @Override
    public void dismissProgressBar() {
        if (mProgressBarView != null) {
            if (mProgressBar != null) {
                int tmp = mProgressBar.getProgress();
                mProgressBar.setProgress(tmp - 1);
                mProgressBar.setProgress(tmp);
            }

            mProgressBarView.dismiss();

            removeDialog(DIALOG_ID_PROGRESS);
            removeDialog(DIALOG_ID_SPINNER_PROGRESS);

            mNowDisplayProgressBar = false;
            //スレッド停止
            if(mGetUnlinkFDInfoThread != null){
                try {
                    mGetUnlinkFDInfoThread.interrupt();
                    mGetUnlinkFDInfoThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mGetUnlinkFDInfoThread=null;
            }
        }
    }

    /**
     * Both progress ids share one layout. The determinate id shows the bar and the cancel button,
     * and the spinner id shows only the spinner. The bar fields are replaced on each build, so
     * setProgressRate always drives the newest dialog.
     */
    private Dialog createProgressDialog(int dialogId) {
        View.OnClickListener cancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgresIDialogListener.onViewAttached(mProgressBarView);
                dismissProgressBar();
            }
        };

        AlertDialog.Builder dialogBuilder = new CommonDialogs.CommonDialogBuilder(this);

        dialogBuilder.setTitle(ResourceIds.StringIds.progress_title);
        dialogBuilder.setIcon(ResourceIds.DrawableIds.progress_icon);
        dialogBuilder.setCancelable(false);

        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(
                ResourceIds.LayoutIds.progress_dialog, null);
        dialogBuilder.setView(viewGroup);
        View cancelButton = viewGroup.findViewById(ResourceIds.ViewIds.progress_cancel_button);

        cancelButton.setOnClickListener(cancelClickListener);

        mProgressBar = (ProgressBar) viewGroup.findViewById(ResourceIds.ViewIds.progress_bar);
        mProgreeCancelButton = (Button) viewGroup.findViewById(ResourceIds.ViewIds.progress_cancel_button);
        mProgressBarSpinner = (ProgressBar) viewGroup.findViewById(ResourceIds.ViewIds.progress_spinner);

        if(dialogId == DIALOG_ID_PROGRESS) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgreeCancelButton.setVisibility(View.VISIBLE);
            mProgressBarSpinner.setVisibility(View.GONE);
        }
        else {
            mProgressBar.setVisibility(View.GONE);
            mProgreeCancelButton.setVisibility(View.GONE);
            mProgressBarSpinner.setVisibility(View.VISIBLE);
        }
        return dialogBuilder.create();
    }

    private DialogInterface.OnClickListener mAutoBookmarkErrorLitener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mContentView.getBookMarkInfo2();
        }
    };

    private DialogInterface.OnClickListener mDateErrMsgListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == Dialog.BUTTON_POSITIVE) {
                Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                XmdfUIActivity.this.startActivity(intent);

            } else {
                // キャンセル時の処理
                finishFromAlert(false);
            }
        }
    };

    /**
     * Re-runs checkUS. checkUS posts it again on every call, which keeps the check repeating until
     * onPause removes it.
     */
    private Runnable checkUSC = new Runnable() {
        @Override
        public void run() {
            checkUS();
        }
    };

    /**
     * Runs the native status check and the cache status check. If either returns non-zero, error
     * dialog 79009 is shown and true is returned. openContents uses this result to skip the jump,
     * and the method reschedules itself every 5000 ms whatever the result.
     */
    private synchronized boolean checkUS() {
        boolean result = false;
        int isSec = BookView.JNI_checkUD(getApplicationContext().getContentResolver(),getApplicationContext().getApplicationInfo());
        int isSecCache = CacheBridge.checkStatus(getApplicationContext().getContentResolver(),getApplicationContext().getApplicationInfo());
        if ((isSec != 0) || (isSecCache !=0)) {
            onShowUsbTimeErrDialog(79009, mUSBDebugErrMsgListener, 2);
            result = true;
        }
        mHandler.postDelayed(checkUSC, CONTENTS_PROTECT_CHECK_UPDATE_TIME);
        return result;
    }

    /**
     * ORs the two status codes, so the result is non-zero if either check failed; for example, 0 |
     * 2 gives 2. openContents turns any non-zero value into error 70003.
     */
    private synchronized int setSI() {
        int isSec = BookView.JNI_setSI(getApplicationContext(), getApplicationContext().getContentResolver(), getApplicationContext().getApplicationInfo()) |
                CacheBridge.checkCacheSpace(getApplicationContext(), getApplicationContext().getContentResolver(), getApplicationContext().getApplicationInfo());
        return isSec;
    }

    private void delete_files(File file){
        if (file.isDirectory()){
        String[] strFileList = file.list();
        for(int i = 0 ; i<strFileList.length ; ++i)
            delete_files(new File(file+"/"+strFileList[i]));

        }
        file.delete();
    }

    private class StatusBarCloser implements Runnable {
        @Override
        public void run() {
            delayedStatusBarReset();
        }
    }

    /**
     * Closes open overlays. A search palette cancelled from the menu stays open unless toEndPalet
     * is true; any other base palette always closes. The bookmark and alert dialogs are also
     * removed, and the brightness and volume palettes are ended.
     */
    @Override
    public void functionCancel(boolean fromMenu, boolean toEndPalet) {

        if (null != this._naviPalet && this._naviPalet.getWindowVisibility() == View.VISIBLE) {
            this._naviPalet.hideImmediately();
        }

        if (null != this.mBasePalette) {
            if (mBasePalette instanceof SearchTextPalet) {
                if (!fromMenu) {
                    this.mBasePalette.close();
                } else {
                    if (toEndPalet) {
                        this.mBasePalette.close();
                    }
                }
            } else {
                this.mBasePalette.close();
            }
        }
        removeDialogAdapter(DIALOG_ID_BOOKMARK);

        removeDialogAdapter(DIALOG_ID_ALERT);

        if (this.mBrightnessView != null) {
            int childCount = mPaletLayout.getChildCount();
            BrightnessView brightnessView;
            // endPalette is called on mBrightnessView once for each BrightnessView child found in
            // the layer.
            for (int i = 0; i < childCount; i++) {
                if (mPaletLayout.getChildAt(i) instanceof BrightnessView) {
                    brightnessView = mBrightnessView;
                    brightnessView.endPalette();
                }
            }
        }

        if (null != this.mVolumeAdjustmentPalette) {
            if (this.mVolumeAdjustmentPalette.isShown()) {
                this.mVolumeAdjustmentPalette.close();
            }
        }
    }

    /**
     * Tells the content view whether to keep what the palette chose: a navigation palette passes
     * its sync state, a thumbnail viewer passes canClose, and any other palette passes true. The
     * view is then removed, its reference cleared, and the menu re-enabled.
     */
    @Override
    public void paletEnd(View targetView) {
        View contentView = null;
        if (this.mContentView != null) {
            contentView = this.mContentView.getActiveView();

            if (targetView instanceof NaviPalet) {
                if (!((NaviPalet) targetView).isSelectionSynced()) {
                    this.mContentView.onEndPalet(false);
                }
                else {
                    this.mContentView.onEndPalet(true);
                }
            }  else if (targetView instanceof ThumbnailViewer) {
                boolean isContentMove = ((ThumbnailViewer) targetView).canClose();
                this.mContentView.onEndPalet(isContentMove);
            } else {
                this.mContentView.onEndPalet(true);
            }
        }
        if (null != contentView && contentView instanceof MarkerPalet) {
            ((MarkerPalet) contentView).setPaletShowNowListener(false);
        }

        mBasePalette = null;

        if (this.mPaletLayout != null) {
            this.mPaletLayout.removeView(targetView);
            // A thumbnail viewer closed by rotation resets the menu here and returns, since the
            // brightness and volume checks below cannot match it.
            if(targetView instanceof ThumbnailViewer) {
                if(mThumbnailViewerRotate && null != mXmdfUiMenuManager) {
                    this.mXmdfUiMenuManager.setEnabled(true);
                    this.mXmdfUiMenuManager.setOptionMenuController(null);
                    this.mXmdfUiMenuManager.resetMenu();
                    mThumbnailViewerRotate = false;
                    return;
                }
            }

            if (targetView instanceof BrightnessView) {
                mBrightnessView = null;
            }

            if (targetView instanceof VolumeAdjustmentPalette) {
                mVolumeAdjustmentPalette = null;
            }
        }

        if (null != this.mXmdfUiMenuManager) {
            this.mXmdfUiMenuManager.setEnabled(true);
            this.mXmdfUiMenuManager.setOptionMenuController(null);
            this.mXmdfUiMenuManager.resetMenu();
        }
    }

    private Runnable mContentViewGroupRemoveAllRunnable = new Runnable() {

        @Override
        public void run() {
            contentViewGroupRemoveAllView();
        }

    };

    /**
     * Removes any pending posted run before clearing the content group, so a queued call cannot
     * act a second time.
     */
    private void contentViewGroupRemoveAllView() {
        mHandler.removeCallbacks(mContentViewGroupRemoveAllRunnable);

        if (null != mContentViewGroup) {
            mContentViewGroup.removeAllViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ExternalStorage.setContext(getApplicationContext());
        // setDataDirectorySuffix must be called before the process first uses a WebView and throws
        // if it is too late. The empty catch keeps onCreate going in that case.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WebView.setDataDirectorySuffix("VIEWER");
            }
        } catch (Exception e) {
        }

        // Sent before super.onCreate, with this package name as the extra.
        Intent intent = new Intent(DISABLE_SNAPSHOT);
        intent.putExtra(DISABLE_PACKAGE_NAME, getPackageName());
        sendBroadcast(intent);

        mIsRestoreNow = false;
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        	WindowManager.LayoutParams lp = getWindow().getAttributes();
        	WindowCutoutHelper.setLayoutInDisplayCutoutMode(lp, 2);
        	getWindow().setAttributes(lp);
        }

        try {
            // Deletes viewer_file_ entries left from earlier runs. Any failure is shown as error
            // 72017.
            deleteAllPrivateFiles();
        } catch (Exception e) {
            onViewerException(new ViewerException(72017, e));
        }

    }

    /**
     * Takes the content id from the VIEW data or from the extra. If both a new id and a currently
     * open path exist, the current opening is torn down. The stored intent is replaced, so the
     * onResume that follows reads the new one.
     */
    @Override
    protected void onNewIntent(Intent intent){

        mIsRestoreNow = false;
        super.onNewIntent(intent);

        try {

            String id = null;
            if(Intent.ACTION_VIEW.equals((intent.getAction()))){
                id = ViewerUtils.parseContentId(intent.getData().toString());
            }else{
                id = intent.getStringExtra(CONTENT_ID_KEY);
            }
            String currentId = ViewerContext.getInstance().getCurrentPath();
            if (id != null && currentId != null) {
                initializeActivity();
            }
            // Cleared so onResume honors the new intent's marker id rather than reopening at the
            // automatic bookmark.
            this.mIsBackgroundFlg = false;
            this.setIntent(intent);

        } catch (Exception e) {
            onViewerException(new ViewerException(71006, e));
        } catch (OutOfMemoryError e) {
            onViewerException(new ViewerException(76426, e));
        }
    }


    /**
     * Main opening path. It resolves the content and starting bookmark, sets up the menu, history
     * and orientation, then opens the content, or defers the open while the keyguard is up. Errors
     * become 71006 and out-of-memory becomes 76426.
     */
    @Override
    protected void onResume() {
        overridePendingTransition(ResourceIds.AnimationIds.viewer_enter,
                ResourceIds.AnimationIds.viewer_exit);

        this.mIsRestoreNow = false;
        if (this.mDummyDialog != null) {
            this.mDummyDialog.dismiss();
            this.mDummyDialog = null;
        }
        mHandler.removeCallbacks(mContentViewGroupRemoveAllRunnable);

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.onResume();

        try {
            // Tears down any leftover opening before building a new one.
            initializeActivity();
            // onPause nulls only the dialog callback, so after each pause all three callbacks are
            // created again.
            if (mPoweroffSwitchForDalog == null) {
                ActivityCallbacks.clearCallbacks();
                mPoweroffSwitchForDalog = ActivityCallbacks.createCallback();
                mPoweroffSwitchForTouch = ActivityCallbacks.createCallback();
                mPoweroffSwitchForTB = ActivityCallbacks.createCallback();

            }

            SettingsManager.initSettings(getApplicationContext());


            ViewerUtils.ensureOrientationInitialized(getApplicationContext());

            // On devices that force a software layer, with lock mode 0 and auto-rotate off, the
            // view orientation setting is reset to 0.
            if (DeviceDisplayUtil.isSoftwareLayerForced()
                && SettingsManager.getInstance().getOrientationLock() == 0
                && !ViewerUtils.isAutoRotateEnabled(getContentResolver())) {
                ViewerUtils.setViewOrientation(getApplicationContext(), 0);
            }

            registerViewerReceiver();

            CompatStubs.initializeWithContext(getApplicationContext());

            mIsSuspend = false;

            // Rebuilt on every resume, because releaseMemory destroyed the previous presenter.
            mXmdfUiMenuManager = new MenuPresenter(this,
                    mMenuEventListener, SettingsManager.getInstance().getMenuSetting());
            RecentItemStack.getInstance().clear();

            String id = null;
            BookmarkInfo markerlist_mark = null;
            // A VIEW intent carries a link that parses into a bookmark. Its content id becomes the
            // current path and its current position becomes the id, so an unparsable link leaves
            // id null and the activity finishes.
            if(Intent.ACTION_VIEW.equals((getIntent().getAction()))){
                markerlist_mark = ViewerUtils.parseGpBookLink(getIntent().getData().toString());
                if (markerlist_mark != null) {
                    ViewerContext.getInstance().setCurrentPath(markerlist_mark.getContentId());
                    id = markerlist_mark.getCurrentPosition();
                }
            }else{
                id = selectContentAndGetMarkerID();
            }
            if (id == null) {
                finish();
                return;
            }

            // A content id with no database record also finishes the activity.
            mContentTableItem = ContentQueries.getContent(getApplicationContext(),
                    ViewerContext.getInstance().getCurrentPath());
            if (mContentTableItem == null) {
                finish();
                return;
            }
            _contentPath = mContentTableItem.getFilePath();
            mItemType = mContentTableItem.getType();
            ViewerContext.getInstance().setMimeType(mContentTableItem.getMimeType());

            String oldId = null;
            String userId = null;
            boolean jumpBack = false;
            Intent intent = getIntent();
            oldId = intent.getStringExtra(OLDCONTENT_ID_KEY);
            userId = intent.getStringExtra(ID_USER_ID_KEY);
            jumpBack = intent.getBooleanExtra(CONTENTJUMPBACK_ID_KEY, false);


            // An old content id extends the history, so back can return to it. Without one, the
            // history is cleared unless this launch is itself a jump back.
            if (oldId != null) {
                ViewerContext.getInstance().pushHistory(oldId);
            } else {
                if(!jumpBack){
                    ViewerContext.getInstance().clearHistory();
                }
            }

            if (ViewerUtils.isHighDensity()) {
                ViewerContext.getInstance().updateRemedialDir(_contentPath);
                ViewerContext.getInstance().setRootPath(userId);
            }

            if (mItemType == 8
                    || mItemType == 9
                    || mItemType == 10) {
                mXmdfUiMenuManager.setSearchEnabled(false);
            }

            mXmdfUiMenuManager.setBookmarkEnabled(DeskAppUtil.isBookDownloadable(this, mContentTableItem.getContentId()));
            mXmdfUiMenuManager.setOptionItemsEnabled(DeskAppUtil.isBookDownloadable(this, mContentTableItem.getContentId()));
            ViewerContext.getInstance().setPageIndex(mItemType);
            InfoEntry info = null;


            // An empty marker id, or a resume after backgrounding, opens at the content's first
            // record of kind 1. A non-VIEW intent with a marker id looks that record up. A VIEW
            // intent keeps the bookmark parsed from its link.
            if(id.length() == 0 || mIsBackgroundFlg) {
                info = BookmarkDao.findFirst(
                        getApplicationContext(),
                        ViewerContext.getInstance().getCurrentPath(),
                        1);
                mIsBackgroundFlg = false;
            }else if(!Intent.ACTION_VIEW.equals((getIntent().getAction()))){
                info = BookmarkDao.findSingleById(
                        getApplicationContext(),
                        id, 1);
            }

            if (info != null) {
                try {
                    markerlist_mark = BookmarkManager.toBookmarkInfo(info);
                } catch (final Exception e) {
                    // nonBookmarkListener lets the user open the content from the start after a
                    // record that cannot be converted.
                    throw new ViewerException(71007, e, nonBookmarkListener);
                }
            }

            BookmarkInfo.BookmarkPosition movieInfo = null;

            if( markerlist_mark != null){
                movieInfo = markerlist_mark.getMovieInfo();
            }

            // Index -1 means no saved movie orientation. Any other index is requested and marks
            // the setting as overridden.
            if (movieInfo != null && movieInfo.getIndex() != -1) {
                final int orientation = movieInfo.getIndex();

                setRequestedOrientation(orientation, true);
                mIsOverrideViewerOrientationLock = true;

            }

            // When hardware acceleration is blocked, this step is left to
            // execLoadOpeningViewerOrientation.
            if (!DeviceDisplayUtil.isHardwareAccelerationBlocked()) {

                setScreenOrientation();
            }

            ViewerContext.getInstance().setResourcePath(mContentTableItem.getPath());
            // For item type 10, the title comes from a fixed string resource instead of the
            // content's title.
            if ((mItemType == 10)) {
                // The cache path holds the title that openContents passes to the menu.
                ViewerContext.getInstance().setCachePath(getResources()
                        .getString(ResourceIds.StringIds.special_content_title));
            } else {
                ViewerContext.getInstance().setCachePath(mContentTableItem.getTitle());
            }

            // While the keyguard blocks input, opening is deferred to the unlock receiver.
            if (!checkLockScreen(_contentPath, markerlist_mark)) {
                openContents(_contentPath,markerlist_mark);
            }
            ActivityCallbacks.onAttach(getApplicationContext());
        } catch (Exception e) {
            onViewerException(new ViewerException(71006, "90008", e));
        } catch (OutOfMemoryError e) {

            onViewerException(new ViewerException(76426, e));
        }
    }

    /**
     * Retries the open from the beginning with no bookmark, restoring the resource path and title
     * first.
     */
    private DialogInterface.OnClickListener nonBookmarkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                ViewerContext.getInstance().setResourcePath(mContentTableItem.getPath());
                ViewerContext.getInstance().setCachePath(mContentTableItem.getTitle());
                openContents(_contentPath,null);
            } catch (Exception e) {
                onViewerException(e);
            } catch (OutOfMemoryError e) {
                onViewerException(new ViewerException(76426, e));
            }
        }
    };

    /**
     * Returns whether the keyguard is restricting input. If it is, the path and bookmark are saved
     * and an ACTION_USER_PRESENT receiver is registered; it opens them once and clears them, and
     * stays registered until onPause.
     */
    private boolean checkLockScreen(String path,BookmarkInfo markerlist_mark){
        boolean resulte = false;
        KeyguardManager keyguard = (KeyguardManager )getSystemService(KEYGUARD_SERVICE);
        resulte = keyguard.inKeyguardRestrictedInputMode();
        if(resulte){
            mDelayed_open_path = path;
            mDelayed_open_markInfo = markerlist_mark;
            mUnlockReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    try {
                        if (mDelayed_open_path != null) {
                            openContents(mDelayed_open_path,mDelayed_open_markInfo);
                        }
                        mDelayed_open_path = null;
                        mDelayed_open_markInfo = null;
                    } catch (Exception e) {
                        onViewerException(e);
                    } catch (OutOfMemoryError e) {
                        onViewerException(new ViewerException(76426, e));
                    }
                }
            };
            IntentFilter unlockFilter = new IntentFilter( Intent.ACTION_USER_PRESENT );
            registerReceiver( mUnlockReceiver, unlockFilter );
        }

        return resulte;
    }

    /**
     * Builds the layers in z-order: the content group, then the zoom effect, palettes and menu,
     * each added above the previous one. It then runs the status checks and jumps to the bookmark.
     * setContentView replaces any earlier hierarchy, and every exception in the checks, including
     * 70003, is rewrapped as 71006.
     */
    private void openContents(String contentPath, BookmarkInfo info) throws ViewerException{

        //最上位ViewGroup生成
        mContentViewGroup = new FrameLayout(getApplicationContext());

        //LVF等のView生成
        View view = getContentDisplayView(contentPath);

        //LVF等のViewを追加
        mContentViewGroup.addView(view);

        setContentView(mContentViewGroup, FILL_LAYOUT);

        mPageZoomEffect = new PageZoomEffect(getApplicationContext());
        // Only non-PDF content makes the zoom layer visible here. For PDF it keeps the visibility
        // PageZoomEffect starts with.
        if ( !ViewerContext.getInstance().getMimeType().equals("application/pdf")) {
            mPageZoomEffect.setVisibility(View.VISIBLE);
        }

        addContentView(mPageZoomEffect, FILL_LAYOUT);
        EffectManager.setController(this.mEffectStatusListener);
        mPaletLayout = new FrameLayout(getApplicationContext());
        addContentView(mPaletLayout, FILL_LAYOUT);
        mMenuLayout = new FrameLayout(getApplicationContext());
        mMenuLayout.addView(mXmdfUiMenuManager.getView(), FILL_LAYOUT);

        addContentView(mMenuLayout, FILL_LAYOUT);

        if (ViewerContext.getInstance().getCachePath() != null) {
            mXmdfUiMenuManager.setTitle(ViewerContext.getInstance().getCachePath());
        }

        mLoupeViewManager = new LoupeViewManager(XmdfUIActivity.this);
        // Palette-layer children added here (loupe, bookmark icon, dictionary search, page-move
        // icons) stay beneath any palette added later.
        mPaletLayout.addView(mLoupeViewManager, FILL_LAYOUT);

        mBookMarkManager = new BookmarkManager(this.getApplicationContext());
        mContentView.setBookMarkManagerListener(mBookMarkManager);
        mPaletLayout.addView(
                BookmarkControl.getInstance(this.getApplicationContext()).getIconView(),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mDictSearchManager = new DictSearchManager(this);
        mPaletLayout.addView(mDictSearchManager, FILL_LAYOUT);
        mMarkerManager = new MarkerColorManager(getApplicationContext());

        mPageMoveIconView = new PageMoveIconView(this);

        mPaletLayout.addView(mPageMoveIconView, FILL_LAYOUT);

        try {
            int isError = setSI();
            if (isError != 0) {

                throw new ViewerException(70003);
            } else {
                // When checkUS has just shown its error dialog, the content is left unopened.
                if (false == XmdfUIActivity.this.checkUS()) {

                    // Armed so the first openViewInfo after this jump shows the page-move icons.
                    this.mIsShowPageMoveIcon = true;
                    mChangeDictionaryWindow = false;

                    this.mContentView.jumpToLink(contentPath ,info);

                    execLoadOpeningViewerOrientation();
                    if (mIsForceOrientationLock && mContentView.isEnableForceOrientationLock(0) == false) {

                        this.unlockForceOrientation(true);
                    }

                    View contentView = this.mContentView.getActiveView();
                    if (null != contentView) {
                        // If the view shows nothing after the jump, only the exit transition is
                        // played.
                        if (!this.mContentView.isDispContents()) {
                            this.overridePendingTransition(0, ResourceIds.AnimationIds.viewer_exit);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new ViewerException(71006, "90009", e);
        }
        // Attached last, so bookmark events reach the dialogs only after a successful open.
        mBookMarkManager.setListener(this.mShowDialogListener);
    }

    /**
     * Order matters: receivers go first, then contentClose saves the position while the content
     * view exists, then the check loop stops. The finally block always unregisters the callbacks,
     * marks the activity as backgrounded and drops every layer through releaseMemory.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ActivityCallbacks.onDestroy();
        try {
            CompatStubs.initializeNative();
            try {
                unRegisterViewerReceiver();
                if ( mUnlockReceiver != null ) {
                    unregisterReceiver( mUnlockReceiver );
                    mUnlockReceiver = null;
                }

            } catch (Exception e) {
            }
            mDelayed_open_path = null;
            mDelayed_open_markInfo = null;

            if(null != mBookMarkManager) {
                mBookMarkManager.setListener(null);
            }
            contentClose();

            XmdfAppManager.destroyAllByForce();

            RecentItemStack.getInstance().clear();

            mHandler.removeCallbacks(checkUSC);

            // While finishing, the content group is left in place, so the exit transition can
            // still draw it.
            if(!isFinishing()) {
                contentViewGroupRemoveAllView();
            }

            // After the SD card receiver fired, the viewer hands control to the desk with the
            // close-viewer extras and finishes.
            if (mIsReceiveSdcardStateChange) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(INITIAL_KEY, "");
                intent.putExtra(MARKER_ID,"");
                intent.putExtra("CloseViewerFlag", true);
                intent.setClassName(getApplicationContext(), deskClassName);
                getApplicationContext().startActivity(intent);
                finish();
                mIsReceiveSdcardStateChange = false;
            }
        } catch (final Exception exception) {
            onViewerException(new ViewerException(70006, exception));
        } finally {
            ActivityCallbacks.unregisterCallback(mPoweroffSwitchForTouch);
            ActivityCallbacks.unregisterCallback(mPoweroffSwitchForDalog);
            ActivityCallbacks.unregisterCallback(mPoweroffSwitchForTB);
            mPoweroffSwitchForDalog = null;
            // Reschedules the status-bar reset only when leaving for the desk.
            if(this.mIsGotoDesk) {
                mHandler.removeCallbacks(sBarCloser);
                mHandler.postDelayed(sBarCloser, STATUS_BAR_RESET_DELAY);
            }
            // The next onResume then reopens at the automatic bookmark.
            this.mIsBackgroundFlg = true;
            this.releaseMemory();
            SettingsManager.releaseSettings();
        }
    }

    /**
     * Kills its own process once finish asked for it after an out-of-memory error or an HTML view.
     */
    @Override
    protected void onStop() {
        super.onStop();
        delayedStatusBarReset();
        if (mIsKillProcess) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * onPause always ends with releaseMemory, which nulls mContentView, so after a normal pause
     * only the content group is cleared here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mContentView != null) {
                initializeActivity();
                unRegisterViewerReceiver();
            } else {
                contentViewGroupRemoveAllView();
            }
        } catch (Exception e) {
            onViewerException(new ViewerException(71006, e));
        } catch (OutOfMemoryError e) {
            onViewerException(new ViewerException(76426, e));
        }
    }

    /**
     * Picks the transition: the default when no back or desk press led here, none when going to
     * the desk, and the viewer animation after a back press.
     */
    @Override
    public void finish() {
        super.finish();
        if (!mIsBackOrDeskKeyPress) {
            DebugLog.logInfo("Invalid state finish. exec default transiton");
            overridePendingTransition(ResourceIds.AnimationIds.viewer_enter, ResourceIds.AnimationIds.viewer_exit);
        } else if (mIsGotoDesk) {
            overridePendingTransition(0, 0);
        } else {
            overridePendingTransition(ResourceIds.AnimationIds.viewer_enter, ResourceIds.AnimationIds.viewer_exit);
        }
        // メモリ不足やHTML表示の後はonStopでプロセスを終了する
        if (mIsOutOfMemoryError || mIsOpenHtmlWebView) {
            mIsKillProcess = true;
        }
    }

    /**
     * During a restore, one shared placeholder is returned and not recorded. Otherwise the id
     * picks a builder, and the builders return the base result when their message info is missing.
     * The dialog callback starts for each creation, and every dialog is stored in mDialogs; any
     * exception yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        try {
            if (this.mIsRestoreNow) {
                if (this.mDummyDialog == null) {
                    this.mDummyDialog = new Dialog(this);
                }
                return this.mDummyDialog;
            }

            if (id == DIALOG_ID_BOOKMARK) {
                final BookmarkMenuDialog dialogAdapter = new BookmarkMenuDialog(
                        XmdfUIActivity.this, mBookMarkManager.getBookmarks());
                dialog = dialogAdapter;
                dialogAdapter.setItemCheckListener(mOnBookMarkListener);

                dialog.setOnDismissListener(mBookmarkListOnDismissListener);

                dialogAdapter.setOnKeyListener(mbookMarkListKeyListener);

            } else if (id == DIALOG_ID_ERROR) {
                dialog = excetion_Dialog(dialog);
            } else if (id == DIALOG_ID_ALERT) {
                dialog = alarm_Dialog(dialog);

            } else if (id == DIALOG_ID_RECOMMEND_ALERT) {
                dialog = recommend_alarm_Dialog(dialog);
            } else if (id == DIALOG_ID_PROGRESS || id == DIALOG_ID_SPINNER_PROGRESS) {
                // Creating a progress dialog also adds a ProgressBarView overlay to the palette
                // layer and resets the closed and cancelled flags.
                mNowDisplayProgressBar = true;
                mProgressDialogClose = false;
                mProgressDialogCancel = false;

                mProgressBarView = new ProgressBarView(this.getApplicationContext());
                mProgressBarView.setProgressBarListener(mProgresIDialogListener);
                mPaletLayout.addView(mProgressBarView, FILL_LAYOUT);

                dialog = createProgressDialog(id);
            } else if (id == DIALOG_ID_USB_TIME_CHECK_ERROR) {
                dialog = usc_Dialog(dialog);
            } else if (id == DIALOG_ID_OUTSIDE_START_CHECK) {
                dialog = outSideStartCheckDialog();
            } else if (id == DIALOG_ID_SD_CHECK_ERROR) {
                dialog = sdCardErrorDialog();
            } else if (id == DIALOG_ID_BOOK_END) {
                dialog = bookEndDialog();
            } else {
                dialog.setDismissMessage(this.getDismissMessForDialog());
            }

            if (mPoweroffSwitchForDalog != null) {
                this.mPoweroffSwitchForDalog.onStart();
            }

            mDialogs.put(id, dialog);
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Downloadable books list top, series search and close; others list top and close only.
     * Example: tapping position 1 gives SERIESSEARCH in the long list but CLOSEBOOK in the short
     * one, because BookendMenuID is refilled each time the list is built.
     */
    private Dialog bookEndDialog(){
        String items[] = null;
        if(DeskAppUtil.isBookDownloadable(getApplicationContext(), ViewerContext.getInstance().getCurrentPath())) {
            items = new String[3];
            items[0] = getString(ResourceIds.StringIds.bookend_goto_top);
            BookendMenuID[0] = BOOKENDMENU_GOTOTOP;
            items[1] = getString(ResourceIds.StringIds.bookend_series_search);
            BookendMenuID[1] = BOOKENDMENU_SERIESSEARCH;
            items[2] = getString(ResourceIds.StringIds.bookend_close_book);
            BookendMenuID[2] = BOOKENDMENU_CLOSEBOOK;

        }
        else {
            items = new String[2];
            items[0] = getString(ResourceIds.StringIds.bookend_goto_top);
            BookendMenuID[0] = BOOKENDMENU_GOTOTOP;
            items[1] = getString(ResourceIds.StringIds.bookend_close_book);
            BookendMenuID[1] =BOOKENDMENU_CLOSEBOOK;
            BookendMenuID[2] =BOOKENDMENU_NOP;
            BookendMenuID[3] = BOOKENDMENU_NOP;

        }
        return DialogUtil.createListDialog(XmdfUIActivity.this,
                getString( ResourceIds.StringIds.bookend_title),
                items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,final int which) {
                        final int dialogMessageId = BookendMenuID[which];
                        switch (dialogMessageId) {
                            case BOOKENDMENU_GOTOTOP:
                                try {
                                    // Goes through the navigation palette when it is visible, so
                                    // its slider moves too; otherwise through the controller.
                                    if (_naviPalet != null && _naviPalet.getWindowVisibility() == View.VISIBLE) {
                                        _naviPalet.moveToTop();
                                    } else {
                                        NaviPaletController controller = (NaviPaletController) mContentView;
                                        controller.moveTop();
                                    }
                                } catch (Exception e) {
                                    onViewerException(new ViewerException(76103,e));
                                }
                                break;
                            case BOOKENDMENU_CLOSEBOOK:
                                removeDialog(DIALOG_ID_BOOK_END);
                                finish();
                                break;
                            case BOOKENDMENU_SERIESSEARCH:
                                // Download status is checked again at click time. A book that is
                                // no longer downloadable closes instead of searching.
                                if(DeskAppUtil.isBookDownloadable(getApplicationContext(), ViewerContext.getInstance().getCurrentPath())) {
                                    DeskAppUtil.searchBookStoreById(XmdfUIActivity.this, ViewerContext.getInstance().getCurrentPath());
                                   }
                                else {
                                    removeDialog(DIALOG_ID_BOOK_END);
                                    finish();
                                }
                                break;
                            case BOOKENDMENU_SHARE:
                                DeskAppUtil.shareBookById(XmdfUIActivity.this, ViewerContext.getInstance().getCurrentPath());
                                break;
                            case BOOKENDMENU_NOP:
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        XmdfUIActivity.this.removeDialog(DIALOG_ID_BOOK_END);
                    }
                },
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clears the touch-down flag, so keys and the trackball are not held back
                        // once the dialog closes.
                        mNowActionDown = false;
                    }
                });
    }

    private SearchManager.OnDismissListener mOnDismissListenerBySearchManager = new SearchManager.OnDismissListener() {

        @Override
        public void onDismiss() {
            endQuickSearchBox();
        }

    };

    /**
     * Title and message come from the error code. An exception with its own listener gets a
     * dismiss listener that removes the dialog; without one, OK finishes the activity through
     * _expFinishListener. The pending exception is cleared after use.
     */
    private Dialog excetion_Dialog(Dialog defaultDialog){

        if( _preException != null )
        {
            String[] errorMessage = ViewerUtils.getErrorMessages(XmdfUIActivity.this,
                    _preException.getErrorCode(), _preException.getDetailMessage());

            DialogInterface.OnClickListener clickListener = _preException.getListener();
            DialogInterface.OnClickListener listener = clickListener == null ? _expFinishListener
                    : clickListener;

            DialogInterface.OnDismissListener dismissListener =
                    clickListener == null ? null : mDismissListenerForError;
            Dialog dialog = DialogUtil.createSingleButtonDialog(
                    XmdfUIActivity.this,
                    errorMessage[1],
                    errorMessage[0],
                    listener, dismissListener);
            _preException = null;
            return dialog;
        }
        return defaultDialog;
    }

    /**
     * Picks the builder from the message's error category: category 1 gives an info dialog whose
     * message is formatted with mDialogMsgSetValue, category 2 an alert dialog, and any other
     * value a generic dialog.
     */
    private Dialog alarm_Dialog(Dialog defaultDialog){

        if (this._messageInfo != null) {
            final int dialogMessageId = this._messageInfo.getLabelId();
            String[] errorMessage = ViewerUtils.getErrorMessages(
                    XmdfUIActivity.this, dialogMessageId, null);

            int category = ViewerUtils.getErrorCategory(dialogMessageId);

            Dialog dialog;
            switch (category) {
                case 1:
                dialog = DialogUtil.createInfoDialog(
                        XmdfUIActivity.this,
                        ViewerUtils.formatErrorMessage(dialogMessageId, errorMessage[1],
                                mDialogMsgSetValue),
                        errorMessage[0],
                        this._messageInfo.getListener(),
                        this._messageInfo.getWhich(),
                        mDismissListener);
                break;
                case 2:
                dialog = DialogUtil.createAlertDialog(
                        XmdfUIActivity.this,
                        errorMessage[1],
                        errorMessage[0],
                        this._messageInfo.getListener(), this._messageInfo.getWhich(),
                        mDismissListener);
                break;
                default:
                dialog = DialogUtil.createDialog(
                        XmdfUIActivity.this,
                        errorMessage[1],
                        errorMessage[0],
                        this._messageInfo.getListener(), this._messageInfo.getWhich(),
                        mDismissListener);

                break;
            }
            return dialog;
        }
        return defaultDialog;
    }

    /**
     * Used for labels 78003 and 78004. Its dismiss listener removes the dialog and clears
     * mRecommendMessageInfo.
     */
    private Dialog recommend_alarm_Dialog(Dialog defaultDialog){

        if (this.mRecommendMessageInfo != null) {
            String[] errorMessage = ViewerUtils.getErrorMessages(
                    XmdfUIActivity.this, this.mRecommendMessageInfo.getLabelId(), null);

            Dialog dialog = DialogUtil.createInfoDialog(
                    XmdfUIActivity.this,
                    errorMessage[1],
                    errorMessage[0],
                    this.mRecommendMessageInfo.getListener(),
                    this.mRecommendMessageInfo.getWhich(),
                    mRecommendDismissListener);
            return dialog;
        }

        return defaultDialog;
    }

    /**
     * Reads the _messageInfo set by onShowUsbTimeErrDialog.
     */
    private Dialog usc_Dialog(Dialog defaultDialog){

        if (this._messageInfo != null) {
            String[] errorMessage = ViewerUtils.getErrorMessages(
                    XmdfUIActivity.this, this._messageInfo.getLabelId(), null);

            Dialog dialog = DialogUtil.createInfoDialog(
                    XmdfUIActivity.this,
                    errorMessage[1],
                    errorMessage[0],
                    this._messageInfo.getListener(), this._messageInfo.getWhich(),
                    mDismissListener);
            return dialog;
        }

        return defaultDialog;
    }

    private Dialog outSideStartCheckDialog(){
        return DialogUtil.createInfoDialog(XmdfUIActivity.this,
                getResources()
                        .getString(ResourceIds.StringIds.outside_start_message),
                getResources()
                        .getString(ResourceIds.StringIds.outside_start_title),
                mOutSideErrorLitener, 1,
                mOutSideDismissListener);
    }

    private DialogInterface.OnClickListener mOutSideErrorLitener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // 何もしない
        }
    };

    /**
     * Removes both storage-related dialogs and finishes, unless the activity is already finishing.
     */
    private DialogInterface.OnDismissListener mOutSideDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (isFinishing()) {
                return;
            }

            removeDialog(DIALOG_ID_OUTSIDE_START_CHECK);
            removeDialog(DIALOG_ID_SD_CHECK_ERROR);

            XmdfUIActivity.this.finish();
        }
    };

    /**
     * Picks the message from the external storage state: removed or bad_removal gives the removed
     * message, shared gives the shared message, and any other state gives the generic one.
     */
    private Dialog sdCardErrorDialog(){
        String message = "";

        String externalStorageState = ExternalStorage.getExternalStorageState();
        String title = getResources().getString(ResourceIds.StringIds.sd_error_title);
        if ("removed".equals(externalStorageState)
        		|| "bad_removal".equals(externalStorageState)) {
            message = getResources().getString(ResourceIds.StringIds.sd_removed_message);
        } else {
            message = "shared".equals(externalStorageState) ? getResources().getString(ResourceIds.StringIds.sd_shared_message) : getResources().getString(ResourceIds.StringIds.sd_error_message);
        }
        return DialogUtil.createInfoDialog(XmdfUIActivity.this,
                message,
                title,
                mOutSideErrorLitener,
                1,
                mOutSideDismissListener);
    }

    /**
     * During a restore, each dialog the framework tries to bring back is removed at once.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (this.mIsRestoreNow) {
            removeDialog(id);
        }
    }

    /**
     * The flags are set before super restores the dialogs, so onCreateDialog returns the
     * placeholder for them.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        this.mIsBackgroundFlg = true;
        this.mIsRestoreNow = true;
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The brightness palette has priority. Otherwise a visible navigation palette takes focus.
     */
    @Override
    public void setPaletFocus() {
        if (this.mBrightnessView != null) {
            this.mBrightnessView.requestFocus();
            this.mBrightnessView.requestFocusFromTouch();
        } else if (null != this._naviPalet && this._naviPalet.getWindowVisibility() == View.VISIBLE) {
            this._naviPalet.requestFocus();
            this._naviPalet.requestFocusFromTouch();
        }
    }

    @Override
    public void onPaletException(Exception exception) {
        onViewerException(exception);
    }

    /**
     * Maps the stored lock mode to an orientation key through ViewerUtils, then requests it
     * through the override.
     */
    private void setScreenOrientation() {
        int lockMode = SettingsManager.getInstance().getOrientationLock();
        final int orientation = ViewerUtils.getOrientationKey(getApplicationContext(), lockMode);
        setRequestedOrientation(orientation);
    }

    /**
     * Lets EffectManager report whether an effect is running. Input dispatch reads mIsEffectingNow
     * to hold events back while it is.
     */
    private EffectController mEffectStatusListener = new EffectController() {
        @Override
        public void setEffectPaused(boolean effecting) {
            mIsEffectingNow = effecting;
        }

        @Override
        public boolean isEffectRunning() {
            return mIsEffectingNow;
        }
    };

    private MenuPresenter.MenuEventHandler mMenuEventListener =
            new MenuPresenter.MenuEventHandler() {

        @Override
        public void onHideMenu() {
            try {
                if (mContentView != null) {
                    mContentView.onHideMenu();
                }
            } catch (Exception e) {
                XmdfUIActivity.this.onViewerException(e);
            }
        }

        @Override
        public boolean onPrepareOptionMenu(
                OptionMenuController.MenuItemBuilder menuBuilder) {
            return mContentView.onPrepareOptionMenu(menuBuilder);
        }

        @Override
        public void buildOptionMenu(OptionMenuController.MenuItemBuilder builder) {
            mContentView.onMenuItem(builder);
        }

        // Forgets the thumbnail viewer reference and resets the menu mode before the content view
        // decides whether the menu shows.
        @Override
        public boolean onShowMenu() {
            try {
                if(null != mThumbnailViewer) {
                    mThumbnailViewer = null;
                }
                mXmdfUiMenuManager.setMenuMode(0);
                return mContentView.onShowMenu();
            } catch (Exception e) {
                XmdfUIActivity.this.onViewerException(e);
            }
            return false;
        }

        // Each case returns on success. A caught exception is kept and reported after the switch,
        // which then returns true. Cases 0 and 1 return false so the menu does not reappear over
        // their palette; unknown ids return true.
        @Override
        public boolean onOptionItemSelected(int which) {
            Exception e = null;
            switch (which) {
            case 0:
                try {
                    showNabiWindow();
                    return false;
                } catch (Exception exception) {
                    e = exception;
                }
                break;

            // The thumbnail viewer is added without setting mBasePalette, and paletEnd handles its
            // removal.
            case 1:
                try {
                    mXmdfUiMenuManager.setEnabled(false);
                    mContentView.onThumbnailOpen();
                    mThumbnailViewer = new ThumbnailViewer(XmdfUIActivity.this);
                    mThumbnailViewer.setPaletEventListener(XmdfUIActivity.this);
                    mThumbnailViewer.setThumbnailEventListener(
                            mContentView.getIThumbnailEventListener());
                    mPaletLayout.addView(mThumbnailViewer, FILL_LAYOUT);
                    // メニュー再表示抑止のため false を返す
                    return false;
                } catch (Exception exception) {
                    e = exception;
                }
                break;

            case 2:
                try {
                    showSearchBodyWindow(true);
                    return true;
                } catch (Exception exception) {
                    e = exception;
                }
                break;

            // Opens the marker-list screen in a new task, in MarkerList mode for the current
            // content.
            case 3:
                try {
                          Intent mrkrIntent = new Intent(Intent.ACTION_MAIN);
                          mrkrIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                          mrkrIntent.setClassName( XmdfUIActivity.this.getApplicationContext(), bookMarkListClassName );
                          mrkrIntent.putExtra(MODE_KEY,"MarkerList");
                          mrkrIntent.putExtra(ID_KEY,ViewerContext.getInstance().getCurrentPath());
                          mrkrIntent.putExtra(MARKER_ID,"");
                          XmdfUIActivity.this.effectTransitionActivity(mrkrIntent);
                          return true;
                } catch (Exception exception) {
                  e = exception;
                }
                break;

            case 4:
                try {
                    mXmdfUiMenuManager.setEnabled(false);
                    final VolumeAdjustmentPalette pallet = new VolumeAdjustmentPalette(
                            XmdfUIActivity.this.getApplicationContext());
                    pallet.setEndListener(XmdfUIActivity.this);
                    if (null != mContentView) {
                        mContentView.onStartPalet();
                    }
                    mPaletLayout.addView(pallet, FILL_LAYOUT);
                    mVolumeAdjustmentPalette = pallet;
                    return true;
                } catch (Exception exception) {
                    e = exception;
                }
                break;

            case 10:
                try {
                    showMarkWindow();
                    return true;
                } catch (Exception exception) {
                    e = exception;
                }
                break;

            case 11:
                try {
                    showDictionaryWindow();
                    return true;
                } catch (Exception exception) {
                    e = exception;
                }
                break;

            case 12:
                try {
                    if (null != mContentView) {
                        mContentView.onStartPalet();
                    }
                    (XmdfUIActivity.this).showDialogAdapter(DIALOG_ID_BOOKMARK);
                    return true;
                } catch (Exception exception) {
                    e = exception;
                }
                break;

            case 13:
                try {
                    DeskAppUtil.searchBookStoreById(
                            XmdfUIActivity.this,
                            ViewerContext.getInstance().getCurrentPath());
                    return true;
                } catch (Exception exception) {
                    e = exception;
                }
                break;

            case 14:
                try {
                    DeskAppUtil.shareBookById(
                            XmdfUIActivity.this,
                            ViewerContext.getInstance().getCurrentPath());
                    return true;
                } catch (Exception exception) {
                    e = exception;
                }
                break;

                // The content view switches its reading direction and returns the new mode, which
                // is then saved as the setting.
                case 20:
                    try {
                        boolean sendMode = mContentView.setDirection();

                        SettingsManager.getInstance().setDirectionSetting(sendMode);
                        return true;
                    } catch (Exception exception) {
                        e = exception;
                    }
                    break;

                case 21:
                    try {
                        if (null != mContentView && mContentView instanceof ViewActionListener) {
                            ((ViewActionListener) mContentView).runAction();
                        }
                        return true;
                    } catch (Exception exception) {
                        e = exception;
                    }
                    break;

            case 22:
                try {
                    mXmdfUiMenuManager.setEnabled(false);
                    BrightnessView brightnessView = new BrightnessView(
                            XmdfUIActivity.this.getApplicationContext(), XmdfUIActivity.this.getWindow());

                    brightnessView.setEndListener(XmdfUIActivity.this);
                    if (null != mContentView) {
                        mContentView.onStartPalet();
                    }
                    mPaletLayout.addView(brightnessView, FILL_LAYOUT);
                    mBrightnessView = brightnessView;
                    return true;
                } catch (Exception exception) {
                    e = exception;
                }
                break;

                case 23:
                    try {
                        if (null != mContentView && mContentView instanceof RefreshListener) {
                            ((RefreshListener) mContentView).refresh();
                        }
                        return true;
                    } catch (Exception exception) {
                        e = exception;
                    }
                    break;

                // With a non-zero lock mode, only the user orientation is requested. Otherwise the
                // current rotation is read before setMachineOrientation runs, then saved as the
                // setting, and a locked toast is shown.
                case 24:
                    try {
                        int fixedMode = SettingsManager.getInstance().getOrientationLock();
                        if (fixedMode != 0) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            return true;
                        }

                        final int rotationValue = XmdfUIActivity.this.getWindowManager()
                            .getDefaultDisplay().getOrientation();
                        XmdfUIActivity.this.setMachineOrientation();
                        XmdfUIActivity.this.setViewSettingOrientation(rotationValue);
                        DialogUtil.showToast(
                               XmdfUIActivity.this,
                                ResourceIds.StringIds.orientation_locked);
                        return true;
                    } catch (Exception exception) {
                        e = exception;
                    }
                    break;

            default:
                return true;
            }

            XmdfUIActivity.this.onViewerException(e);
            return true;
        }

        @Override
        public boolean isShowBlocked() {
            return isShownDialog();
        }

        // Dismissing the menu returns to the desk through finishFromAlert(true).
        @Override
        public void onMenuDismissed() {
            try {
                finishFromAlert(true);
            } catch (Exception exception) {
                onViewerException(exception);
            }
        }
    };

    private BookmarkMenuDialog.OnItemCheckListener mOnBookMarkListener = new BookmarkMenuHandler(this);

    /**
     * Created in onResume and unregistered in onPause. Input and dialog paths pair onStart with
     * onFinish on each one.
     */
    private ActivityCallbacks.Callback mPoweroffSwitchForTouch;
    private ActivityCallbacks.Callback mPoweroffSwitchForDalog;
    private ActivityCallbacks.Callback mPoweroffSwitchForTB;

    /**
     * Gates keys in this order: dialog showing, running effect, touch in progress, content
     * closing. The TB callback sees every down and up before the effect check, so its pairs stay
     * balanced. Menu key-up opens the menu, then the content view gets the key; an exception is
     * reported as 70004 and the key still goes to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (this.isShownDialog()) {
            return true;
        }

        try {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                this.mPoweroffSwitchForTB.onStart();
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                this.mPoweroffSwitchForTB.onFinish();
            }

            if (true == this.mIsEffectingNow) {
                return true;
            }

            // During a touch, a non-back key is consumed when no dictionary search manager exists
            // or its search is shown.
            if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                if (this.mNowActionDown) {
                    if (this.mDictSearchManager != null) {
                        boolean hide = !this.mDictSearchManager.isSearchShown();
                        if (!hide) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            }

            if (this.mIsContentCloseNow) {
                return true;
            }

            ActivityCallbacks.onPause();

            if (KeyEvent.KEYCODE_MENU == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_UP) {
                if(this.mContentView instanceof BaseWebView) {
                    ((BaseWebView) this.mContentView).showMenuFromKey();
                }
                mXmdfUiMenuManager.showMenu();
                return true;
            }
            final boolean dispatched =
                    this.mContentView.onKeyEvent(event);
            if (dispatched) {
                return true;
            }
        } catch (final Exception exception) {
            onViewerException(new ViewerException(70004, exception));
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The touch callback sees every down and up before any gate, so its pairs stay balanced. The
     * menu presenter receives every event that passes the gates, even after a rotation, while
     * views and the loupe receive events only once a new ACTION_DOWN has cleared
     * mConfigurationChange.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (this.isShownDialog()) {
            return true;
        }

        try {
            this.mCorrectionMotionEvent = event;

            if (this.mCorrectionMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                this.mPoweroffSwitchForTouch.onStart();
            } else if (this.mCorrectionMotionEvent.getAction() == MotionEvent.ACTION_UP) {
                this.mPoweroffSwitchForTouch.onFinish();
                this.mNowActionDown = false;
            }

            if (true == this.mIsEffectingNow) {
                return true;
            }


            if (MotionEvent.ACTION_MOVE == this.mCorrectionMotionEvent.getAction()) {
                // 画面回転直後のドラッグはUPとして扱う
                if (this.mConfigurationChange) {
                    // Example: a finger still down across a rotation sends MOVE, which the menu
                    // presenter sees as UP while no view receives it.
                    this.mCorrectionMotionEvent.setAction(MotionEvent.ACTION_UP);
                }
            }

            if (this.mCorrectionMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                this.mConfigurationChange = false;
                this.mNowActionDown = true;
            }

            if (this.mBasePalette instanceof SearchTextPalet) {
                if (!((SearchTextPalet) this.mBasePalette).isSearchEnable()) return true;
            }

            if (this.mIsContentCloseNow) {
                return true;
            }

            if (this.mIsBackOrDeskKeyPress) {
                return true;
            }

            boolean returnValue = false;
            mXmdfUiMenuManager.handleTouch(this.mCorrectionMotionEvent);

            if (!this.mConfigurationChange) {
                returnValue = super.dispatchTouchEvent(this.mCorrectionMotionEvent);
                mLoupeViewManager.handleTouch(this.mCorrectionMotionEvent);
            }
            return returnValue;

        } catch (Exception exception) {
            exception.printStackTrace();
            onViewerException(new ViewerException(70006, exception));
            return true;
        }
    }

    private MotionEvent getCorrectionMotionEvent(MotionEvent event) {
        if (event != null) {
            if (mDisplay == null) {
                mDisplay = getWindowManager().getDefaultDisplay();
            }
            // 画面外の座標を画面内に補正する
            if (mDisplay != null && (event.getRawX() < 0.0F || event.getRawY() < 0.0F
                    || mDisplay.getWidth() <= event.getRawX() || mDisplay.getHeight() <= event.getRawY())) {
                this.mTmpPoint.set(event.getRawX(), event.getRawY());
                if (this.mTmpPoint.x < 0.0F) {
                    this.mTmpPoint.x = 0.0F;
                }
                if (this.mTmpPoint.y < 0.0F) {
                    this.mTmpPoint.y = 0.0F;
                }
                if (mDisplay.getWidth() <= this.mTmpPoint.x) {
                    this.mTmpPoint.x = mDisplay.getWidth() - 1;
                }
                if (mDisplay.getHeight() <= this.mTmpPoint.y) {
                    this.mTmpPoint.y = mDisplay.getHeight() - 1;
                }
                return MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(),
                        event.getPointerCount(), this.mTmpPoint.x, this.mTmpPoint.y,
                        event.getPressure(), event.getSize(), event.getMetaState(), event.getXPrecision(),
                        event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags());
            }
        }
        return event;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        if (this.isShownDialog()) {
            return true;
        }

        if (true == this.mIsEffectingNow) {
            return true;
        }

        if (this.mIsContentCloseNow) {
            return true;
        }

        // During a touch, the trackball is blocked when no dictionary search exists or its search
        // is shown.
        if (this.mNowActionDown) {
            if (null == this.mDictSearchManager || this.mDictSearchManager.isSearchShown()) {
                return true;
            }
        }

        ActivityCallbacks.onPause();
        return super.dispatchTrackballEvent(event);
    }

    /**
     * Given to the bookmark manager, so its alerts and errors reuse this activity's dialogs.
     */
    private ShowDialogListener mShowDialogListener = new ShowDialogListener() {

        @Override
        public void showAlertDialog(int labelId,
                DialogInterface.OnClickListener listener, int which) {
            onShowAlertDialog(labelId, listener, which);
        }

        @Override
        public void reportException(Exception e) {
            onViewerException(e);
        }

    };

    @Override
    public void removePageLinkJumpEffectBgImmediately() {
        if( null != this.mPageZoomEffect ){
            mPageZoomEffect.hideNow();
        }
    }

    @Override
    public void setPageLinkJumpEffectBgListener(EffectListener listener) {
        if( null != this.mPageZoomEffect ){
            this.mPageZoomEffect.setEffectRemoveBgListener(listener);
        }

    }

    @Override
    public void removePageLinkJumpEffectBg() {
        if( null != this.mPageZoomEffect ){
            this.mPageZoomEffect.scheduleHide();
        }
    }

    @Override
    public void startPageLinkJumpEffect(final int bgcolor, final EffectListener listener) {
        try {
            if( null != this.mPageZoomEffect ){
               this.mPageZoomEffect.setEffectListener( listener );
               this.mPageZoomEffect.showBackground( bgcolor );
            }
        } catch (final Exception exception) {
            onViewerException(new ViewerException(70006, exception));
        }
    }

    @Override
    public void doOverridePendingTransition(int i, int j) {
        overridePendingTransition(i,j);
    }

    @Override
    public void openViewInfo(boolean first,boolean last, boolean from_bookmark, boolean from_jump) {
        openViewInfo(first,last, from_bookmark,from_jump, false);
    }

    /**
     * A jump from a link forces the icons on. The flag is cleared on every call, so icons appear
     * once per jump.
     */
    @Override
    public void openViewInfo(boolean first, boolean last, boolean from_bookmark, boolean from_jump, boolean from_link) {

        if (from_link) {
            this.mIsShowPageMoveIcon = true;
        }
        if (this.mIsShowPageMoveIcon) {
            this.mPageMoveIconView.showIcons(first, last, from_bookmark, from_jump);
        }
        this.mIsShowPageMoveIcon = false;
    }

    @Override
    public void requestFocusToContentView() {
        if (this.mContentView instanceof BaseWebView) {
            ((BaseWebView) this.mContentView).requestContentFocus();
        } else if (this.mContentView instanceof XMDFView) {
            ((XMDFView) this.mContentView.getActiveView()).requestContentFocus();
        }
    }

    /**
     * Keeps the query for onSearchRequested and registers a dismiss listener, so endQuickSearchBox
     * runs when the search ends.
     */
    @Override
    public void searchBySearchManager(String string) {
        mSearchString = string;
        SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        manager.setOnDismissListener(mOnDismissListenerBySearchManager);
        this.onSearchRequested();

    }

    /**
     * Acts only after a search was started. An open base palette is cast to a DictionaryPalet and
     * shown again; otherwise character selection ends and the bookmark icon returns. The dialog
     * callback always finishes.
     */
    private void endQuickSearchBox() {
        if (mSearchString != null) {
            if (mBasePalette != null) {
                DictionaryPalet palette = (DictionaryPalet) mBasePalette;
                palette.showWithEffect();
                palette.setVisiblePalette(true);
            } else {
                this.endAnyCharSelect();
                showBookMarkIcon();
            }
            mSearchString = null;
        }
        if (mPoweroffSwitchForDalog != null) {
            mPoweroffSwitchForDalog.onFinish();
        }
    }

    /**
     * Replaces the platform search dialog with a WEB_SEARCH activity carrying the stored query.
     * The intent has no BROWSABLE category, so the startActivity override forwards it.
     */
    @Override
    public boolean onSearchRequested() {
        Intent intent = new Intent("android.intent.action.WEB_SEARCH");
        intent.putExtra(SearchManager.QUERY, mSearchString);
        startActivity(intent);
        return true;
    }

    /**
     * No zoom animation runs. The listener is told at once, with -1, that the effect has finished,
     * and the zoom layer is hidden.
     */
    @Override
    public void startPageZoomEffect(boolean isZoomIn, Bitmap zoomedImage, View zoomedView, EffectListener listener) {
        try {
            if( null != mPageZoomEffect ){

                if (null != listener) {
                    listener.onEffectFinished(-1);
                }
                mPageZoomEffect.setVisibility(View.GONE);
            }
        } catch (final Exception exception) {
            onViewerException(exception);
        }
    }

    /**
     * The back key first tries the in-book recent positions. A popped position fades in the
     * background, and the jump follows when the effect finishes. Otherwise the cross-content
     * history relaunches the viewer with the previous content id and the jump-back extra. Returns
     * false only when both are empty, letting back close the viewer.
     */
    private boolean historyJumpJudge() throws ViewerException {

        if ((_historyInfo = RecentItemStack.getInstance().pop()) != null) {
            if( this.mPageZoomEffect != null ){
                BookmarkControl.getInstance(getApplicationContext()).hideIcon();
                this.mPageZoomEffect.setEffectListener(mHistoryJumpEffectListener);
                if (null != mContentView && null != mContentView.getActiveView()) {
                    int bgColor = ((ViewControllerListener) mContentView.getActiveView()).getBackColor();
                    this.mPageZoomEffect.showBackground(bgColor);
                }
            }
            return true;
        } else {

            String history = ViewerContext.getInstance().popHistory();
            if (history != null) {
                Intent intent = new Intent(getApplicationContext(), XmdfUIActivity.class);
                Uri data = Uri.parse("gpbook://open?content_id="+history);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(data);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(CONTENTJUMPBACK_ID_KEY, true);
                getApplicationContext().startActivity(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Pauses effects, jumps to the popped position and fills the background. The background then
     * fades through scheduleHide when the target is bookmarked or the view asks for no immediate
     * removal, and is hidden at once otherwise.
     */
    private EffectListener mHistoryJumpEffectListener = new EffectListener() {

        @Override
        public void onEffectFinished(int comesFrom) {
            if (null != mContentView) {
                EffectManager.pauseEffect();
                try {
                    mContentView.jumpToLink(_contentPath, _historyInfo);
                } catch (Exception e) {
                    XmdfUIActivity.this.onViewerException(e);
                }
                mContentView.drawFillBackColor();
                boolean isBookMarked = mContentView.isBookMarked(_historyInfo);

                if (null != mPageZoomEffect) {
                    if (isBookMarked || !mContentView
                            .isRemoveJumpEffectBgImmediately()) {
                        mPageZoomEffect.scheduleHide();
                    } else {
                        mPageZoomEffect.hideNow();
                    }
                }
            }

        }

        @Override
        public void onEffectStarted() {
            if (null != mContentView) {
                EffectManager.resumeEffect();
            }

        }
    };

    /**
     * Default OK handler for errors that carry no listener of their own: it closes the viewer.
     */
    private DialogInterface.OnClickListener _expFinishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            try {
                XmdfUIActivity.this.effectFinishActivity();
            } catch (final Exception e) {
                XmdfUIActivity.this.onViewerException(e);
            }
        }
    };

    private DialogInterface.OnDismissListener mDismissListenerForError = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            removeDialog(DIALOG_ID_ERROR);
            if (mPoweroffSwitchForDalog != null) {
                mPoweroffSwitchForDalog.onFinish();
            }

        }
    };

    /**
     * Also clears _messageInfo, so a later rebuild cannot show the old message.
     */
    private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {

            removeDialog(DIALOG_ID_ALERT);
            if (mPoweroffSwitchForDalog != null) {
                mPoweroffSwitchForDalog.onFinish();
            }
            _messageInfo = null;

        }
    };

    private DialogInterface.OnDismissListener mRecommendDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {

            removeDialog(DIALOG_ID_RECOMMEND_ALERT);

            if (mPoweroffSwitchForDalog != null) {
                mPoweroffSwitchForDalog.onFinish();
            }

            mRecommendMessageInfo = null;
        }
    };

    /**
     * One shared message whose handler clears mIsShowDialog and ends the dialog callback.
     */
    private Message getDismissMessForDialog() {
        if (mDismissMessForDialog == null) {
            mDismissMessForDialog = new Message();
            mDismissMessForDialog.setTarget(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    mIsShowDialog = false;
                    if (mPoweroffSwitchForDalog != null) {
                        mPoweroffSwitchForDalog.onFinish();
                    }
                }
            });
        }
        return mDismissMessForDialog;
    }

    /**
     * True while the unmanaged password dialog is up. isShownDialog reads it.
     */
    private boolean mIsShowDialog;

    /**
     * Built directly rather than through the managed ids, so the flag and the shared dismiss
     * message track its visibility.
     */
    @Override
    public void onShowPwdDialog(final int errorDialogId,
            final int contentsId,
            final int layoutId,
            final int onOkId,
            final DialogInterface.OnClickListener okListener,
            final int onCancelId,
            final DialogInterface.OnClickListener cancelListener,
            final DialogInterface.OnCancelListener cancelConfListener,
            final DialogInterface.OnKeyListener keyListener) {

        this.mIsShowDialog = true;

        final android.app.AlertDialog.Builder builder
            = new CommonDialogs.CommonDialogBuilder(this);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        builder.setTitle(contentsId);
        builder.setMessage(errorDialogId);
        builder.setView(inflater.inflate(layoutId, null));
        builder.setPositiveButton(onOkId, okListener);
        builder.setNegativeButton(onCancelId, cancelListener);
        builder.setOnCancelListener(cancelConfListener);
        builder.setOnKeyListener(keyListener);
        final Dialog dialog = builder.create();
        dialog.setDismissMessage(XmdfUIActivity.this
                .getDismissMessForDialog());
        dialog.show();
    }

    @Override
    public void onShowAlertDialog(final int labelId,
            final DialogInterface.OnClickListener listener, final int which) {

        // Labels 78003 and 78004 use the recommend dialog and its own message slot. All other
        // labels use the alert dialog.
        if (labelId == 78004
                || labelId == 78003) {
            this.mRecommendMessageInfo = new DialogButton(labelId, listener,
                    which);

            showDialogAdapter(DIALOG_ID_RECOMMEND_ALERT);
        } else {
            this._messageInfo = new DialogButton(labelId, listener, which);
            showDialogAdapter(DIALOG_ID_ALERT);
        }
    }

    /**
     * Always uses the alert dialog. The format values are kept for category-1 messages in
     * alarm_Dialog.
     */
    @Override
    public void onShowAlertDialog(final int labelId,
            final DialogInterface.OnClickListener listener, final int which,
            final Object... errorValues) {
        this._messageInfo = new DialogButton(labelId, listener, which);
        this.mDialogMsgSetValue = errorValues;
        showDialogAdapter(DIALOG_ID_ALERT);
    }

    @Override
    public void onShowAlertToast(final int msgId) {

        String[] errorMessage = ViewerUtils
                .getErrorMessages(XmdfUIActivity.this, msgId, null);
        DialogUtil.showTextToast(XmdfUIActivity.this, errorMessage[1]);

    }

    @Override
    public void unLockForceOrientation(int flag) {

        this.mIsOverrideViewerOrientationLock = false;
        this.unlockForceOrientation(true);
    }

    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                effectFinishActivity();
            } catch (Exception e) {
                onViewerException(e);
            }
        }

    };

    /**
     * Shares _messageInfo with the alert dialog, so whichever was requested last supplies the
     * message.
     */
    private void onShowUsbTimeErrDialog(int labelId, DialogInterface.OnClickListener listener, int which) {
        this._messageInfo = new DialogButton(labelId, listener,
                which);
        showDialogAdapter(DIALOG_ID_USB_TIME_CHECK_ERROR);
    }

    /**
     * Any non-viewer exception is wrapped as 70006. The effect flag is cleared so input is not
     * left blocked, and an OutOfMemoryError found in the cause chain makes finish kill the
     * process. The old error dialog is removed so the new one is rebuilt from this exception.
     */
    @Override
    public void onViewerException(Exception exception) {
        mIsActivityRestartNow = true;
        mIsEffectingNow = false;

        if (!(exception instanceof ViewerException)) {
            exception = new ViewerException(70006, exception);
        }

        final ViewerException vException = (ViewerException) exception;
        this._preException = vException;

        // 原因にメモリ不足が含まれるか確認する
        Throwable t = vException;
        while (null != t) {
            if (t instanceof OutOfMemoryError) {
                mIsOutOfMemoryError = true;
                break;
            }
            t = t.getCause();
        }

        exception.printStackTrace();
        removeDialogAdapter(DIALOG_ID_ERROR);
        showDialogAdapter(DIALOG_ID_ERROR);
    }

    /**
     * true launches the desk with the close-viewer extras, then finishes at once while the launch
     * itself is posted. false closes through effectFinishActivity.
     */
    @Override
    public void finishFromAlert(final boolean isMarketNg) {
        try {
            if (isMarketNg == true) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClassName(getApplicationContext(), deskClassName);
                intent.putExtra(INITIAL_KEY, "");
                intent.putExtra(MARKER_ID,"");
                intent.putExtra("CloseViewerFlag", true);
                effectTransitionActivity(intent);
                this.finish();
            } else {
                effectFinishActivity();
            }
        } catch (Exception e) {
            onViewerException(e);
        }
    }

    @Override
    public void startStoreApp(final String appId) {
        DeskAppUtil.openStoreAppUrl(getApplicationContext(), mHandler, appId);
    }

    /**
     * Dialog resources are released first, and the launch is posted so it runs after the current
     * callback. A plain VIEW intent has no categories, so the override forwards it.
     */
    @Override
    public void startWebBrowser(final String baseurl ) {
        try {
            DialogUtil.release();
            mHandler.post(
					new Runnable() {
							@Override
							public void run() {
                                Uri uri = Uri.parse(baseurl);
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                XmdfUIActivity.this.startActivity(it);
							}
					}
					);
        } catch (final Exception exception) {
            onViewerException(exception);
        }
    }

    @Override
    public void onOpenHtmlWebView() {
        mIsOpenHtmlWebView = true;
    }

    /**
     * An intent in the BROWSABLE category is only logged, unless it carries the pass-through extra
     * set to true. The extra is removed before forwarding, so it never reaches the target.
     */
    @Override
    public void startActivity(Intent intent) {
        Set<String> categories = intent.getCategories();
        if (categories != null
            && categories.contains(Intent.CATEGORY_BROWSABLE)
            && !intent.getBooleanExtra(EXTRA_KEY_THROUGH_CATEGORY_BROWSABLE, false)) {
            DebugLog.logWarn(intent);
        } else {
            intent.removeExtra(EXTRA_KEY_THROUGH_CATEGORY_BROWSABLE);
            super.startActivity(intent);
        }
    }

    /**
     * Marks the intent to pass the browsable check, then launches it from the main loop. A failure
     * shows error 71015, whose OK button only closes the dialog.
     */
    @Override
    public void startIntent(final Intent a_intent) {
        try {
            DialogUtil.release();
            mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            a_intent.putExtra(EXTRA_KEY_THROUGH_CATEGORY_BROWSABLE, true);
                            startActivity(a_intent);
                        }
                        catch(final Exception e) {
                            final ViewerException vException = new ViewerException(
                                    71015,
                                    "90087",
                                    e,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            // ダイアログを閉じる
                                        }
                                    });
                            onViewerException(vException);
                        }
                    }
                });
        } catch (final Exception exception) {
            onViewerException(exception);
        }
    }

    /**
     * ACTION_SENDTO with the given URI. With no handler installed, a toast is shown instead of the
     * error dialog.
     */
    @Override
    public void startMailTo(final String address) {

        try {
            DialogUtil.release();
            mHandler.post(
					new Runnable() {
							@Override
							public void run() {
								try {
									final Uri _tel = Uri.parse( address );
									Intent it = new Intent(
                                            Intent.ACTION_SENDTO, _tel);
                                    startActivity(it);
								} catch (final ActivityNotFoundException e ) {
									DialogUtil.showToast(XmdfUIActivity.this.getApplicationContext(), ResourceIds.StringIds.no_application);
								} catch (final Exception exception) {
            				        onViewerException(exception);
				        }
							}
					}
					);
        } catch (final Exception exception) {
            onViewerException(exception);
        }

    }

    @Override
    public void startMaker()  {
        this.showMarkWindow();
    }

    /**
     * Dismisses the recommend dialog only while it holds label 78003 or 78004.
     */
    @Override
    public void onDismissRecommendDialog(){
        if(null == this.mRecommendMessageInfo) {
            return;
        }
        int id = this.mRecommendMessageInfo.getLabelId();
        if(id == 78003 || id == 78004){
            super.dismissDialog(DIALOG_ID_RECOMMEND_ALERT);
        }
    }

    // 要求された向きに関わらず、常にユーザー設定の向きに従う
    private void setRequestedOrientation(int requestedOrientation, boolean canBePaused) {
    	super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in, without placing the call. With no
     * handler installed, a toast is shown.
     */
    @Override
    public void startTel( final String _tel_url ) {
        try {
            DialogUtil.release();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Uri _tel = Uri.parse(_tel_url);
                        XmdfUIActivity.this.startActivity( new Intent( Intent.ACTION_DIAL,
                                _tel ) );
                    } catch (final ActivityNotFoundException e) {
                        DialogUtil.showToast(XmdfUIActivity.this.getApplicationContext(), ResourceIds.StringIds.no_application);
                    } catch (final Exception exception) {
                        XmdfUIActivity.this.onViewerException(exception);
                    }
                }
            } );
        } catch (final Exception exception) {
            this.onViewerException(exception);
        }
    }

    private DialogInterface.OnDismissListener mBookmarkListOnDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The bookmark dialog removes itself on dismiss, so its list is rebuilt from the
            // current bookmarks next time.
            removeDialogAdapter(DIALOG_ID_BOOKMARK);
            if (mPoweroffSwitchForDalog != null) {
                mPoweroffSwitchForDalog.onFinish();
            }

        }
    };

    /**
     * Back key-up ends the palette that menu item 12 started. It returns false so the dialog still
     * handles back itself.
     */
    private DialogInterface.OnKeyListener mbookMarkListKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                    && mContentView != null) {
                mContentView.onEndPalet(true);
            }
            return false;
        }
    };

    /**
     * Drops every per-opening object and resets the orientation flags. Nulling mContentView makes
     * the null-guarded callbacks do nothing until the next openContents. initializeActivity and
     * onPause call it after contentClose.
     */
    public void releaseMemory() {
        if(null != this.mXmdfUiMenuManager) {
            this.mXmdfUiMenuManager.destroy();
        }
        this.mXmdfUiMenuManager = null;
        this.mDictSearchManager = null;

        if(null != this.mBookMarkManager) {
            this.mBookMarkManager.release();
            this.mBookMarkManager = null;
        }

        this.mMarkerManager = null;
        this._historyInfo = null;
        this.mContentView = null;
        if (null != this.mPaletLayout) {
            destroySubFunctionView();
            this.mPaletLayout.clearAnimation();
            this.mPaletLayout.removeAllViews();
        }
        this.mPaletLayout = null;
        if (null != this.mMenuLayout) {
            this.mMenuLayout.clearAnimation();
            this.mMenuLayout.removeAllViews();
        }
        this.mMenuLayout = null;
        if (null != this.mPageZoomEffect) {
            this.mPageZoomEffect.reset();
        }
        this.mPageZoomEffect = null;
        this._preException = null;
        this.mBasePalette = null;
        this._contentPath = null;
        this._messageInfo = null;
        this._naviPalet = null;
        this.mThumbnailViewer = null;
        this.mBrightnessView = null;
        if(null != mPageMoveIconView) {
            mPageMoveIconView.clearIcons();
            mPageMoveIconView.removeAllViews();
            mPageMoveIconView = null;
        }
        if (null != mProgressBarView) {
            removeDialog(DIALOG_ID_PROGRESS);
            removeDialog(DIALOG_ID_SPINNER_PROGRESS);
            mProgressBarView.removeAllViews();
            mProgressBarView = null;
        }
        if (null != mProgressBar) {
            mProgressBar.setVisibility(View.GONE);
            mProgressBar.clearAnimation();
            mProgressBar.destroyDrawingCache();
            if (null != mProgressBar.getRootView()) {
                mProgressBar.getRootView().destroyDrawingCache();
            }
            mProgressBar = null;
        }
        if (null != this.mLoupeViewManager) {
            this.mLoupeViewManager.removeAllViews();
            this.mLoupeViewManager = null;
        }
        if (mDialogs != null) {
            mDialogs.clear();
        }

        mDisplay = null;
        mCorrectionMotionEvent = null;

        ViewerUtils.clearErrorMessages();

        EffectManager.clearController();
        mDialogMsgSetValue = null;

        this.mIsForceOrientationLock = false;
        this.mWaitRequestedOrientation = -1;
        this.mIsOverrideViewerOrientationLock = false;
        this.mIsLoadOpeningViewerOrientation = false;
    }

    /**
     * Scans the app's private files directory under its data directory.
     */
    private void deleteAllPrivateFiles() throws Exception {
        File dataDir = new File(getApplicationInfo().dataDir + File.separator + "files");
        deleteViewerFiles(dataDir);
    }

    /**
     * Deletes only entries whose name starts with viewer_file_. Children are visited first, so a
     * matching directory is already empty when it is deleted. Example: files/a/viewer_file_1 is
     * deleted, while files/a is kept.
     */
    private void deleteViewerFiles(File dataDir) throws Exception {
        if (dataDir.isDirectory()) {
            String[] children = dataDir.list();
            for (int i = 0; i < children.length; i++) {
                deleteViewerFiles(new File(dataDir, children[i]));
            }
        }
        if (dataDir.getName().startsWith("viewer_file_")) {
            dataDir.delete();
            DebugLog.logInfo("delete fileName = [" + dataDir.toString() + "]");
        }
    }

    private void deleteFiles(File dataDir) throws Exception {
        if (dataDir.isDirectory()) {
            String[] children = dataDir.list();
            for (int i = 0; i < children.length; i++) {
                deleteFiles(new File(dataDir, children[i]));
            }
        }
        DebugLog.logInfo("delete fileName = [" + dataDir.toString() + "]");
        dataDir.delete();
    }


    /**
     * The positive button opens developer settings, first by explicit component and then by action
     * if that activity is missing. Any other button closes the viewer.
     */
    private DialogInterface.OnClickListener mUSBDebugErrMsgListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == Dialog.BUTTON_POSITIVE) {
                if (DeviceDisplayUtil.isLayerTypeAllowed()) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClassName("com.android.settings",
                            "com.android.settings.DevelopmentSettings");
                    try {
                        XmdfUIActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent intent2 = new Intent(
                                "com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        XmdfUIActivity.this.startActivity(intent2);
                    }
                } else {
                    Intent intent = new Intent(
                            "com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    XmdfUIActivity.this.startActivity(intent);
                }
            } else {
                // キャンセル時の処理
                finishFromAlert(false);
            }
        }
    };

    /**
     * Tells the listener the move has ended, then shows the book-end list.
     */
    @Override
    public void showContentEnd(PageMoveListener listener) {
        if ( listener != null ) {
            listener.onMoveEnd();
        }
        showDialogAdapter(DIALOG_ID_BOOK_END);
    }

    /**
     * Opens the marker palette over the active view, which must be a MarkerPalet. The palette, the
     * view and the loupe are wired to each other in the same way as the dictionary palette.
     */
    private void showMarkWindow() {
        if (mBasePalette != null) {
            return;
        }

        this.mXmdfUiMenuManager.setEnabled(false);

        final MarkerPalet markerPalet = (MarkerPalet) mContentView
                .getActiveView();
        this.mMarkerManager.setMarkColorListener(markerPalet);
        mMarkerManager.setPaletEventListener(this);
        mContentView.onStartPalet();

        MarkPalet markerPalet_ = mMarkerManager.createPalet();

        markerPalet.setMarkerEventListener(this.mMarkerManager);
        markerPalet.setISelectPaletteListener(markerPalet_);

        LoupeViewManager.LoupeController loupeEventListener =
                mLoupeViewManager.getLoupeController();
        mLoupeViewManager.setOnLoupeViewListener(
                markerPalet.setIXELoupe(loupeEventListener));
        markerPalet_.setLoupeManagerController(loupeEventListener);
        markerPalet.setPaletShowNowListener(true);

        mPaletLayout.addView(markerPalet_, FILL_LAYOUT);
        mBasePalette = markerPalet_;

        // 外部パレットで表示
        markerPalet_.setVisiblePalette(true);
        DialogUtil.showToast(XmdfUIActivity.this, ResourceIds.StringIds.marker_guide);

    }

    /**
     * On Android 8.0 and later, the overload that takes registration flags is used.
     */
    private void registerViewerReceiver() {
        // shutdown
        IntentFilter shutdownFilter = new IntentFilter();
        shutdownFilter.addAction(Intent.ACTION_SHUTDOWN);
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.O) {
            registerReceiver(shutdownReceiver, shutdownFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(shutdownReceiver, shutdownFilter);
        }

        //SD

        IntentFilter sdCardMountStateChange = new IntentFilter();
        sdCardMountStateChange.addAction(Intent.ACTION_MEDIA_MOUNTED);
        sdCardMountStateChange.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file URI, and a filter without a data scheme would not
        // match them.
        sdCardMountStateChange.addDataScheme("file");
        if (sdkVersion >= Build.VERSION_CODES.O) {
            registerReceiver(sdCardStateReceiver, sdCardMountStateChange, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(sdCardStateReceiver, sdCardMountStateChange);
        }
        // Volume Change
        IntentFilter volumeChange = new IntentFilter();
        volumeChange.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        if (sdkVersion >= Build.VERSION_CODES.O) {
            registerReceiver(volumeChangeReceiver, volumeChange, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(volumeChangeReceiver, volumeChange);
        }

        mIsRegistReceiver = true;
    }

    /**
     * Safe to call more than once, because the flag skips unregistering a second time.
     */
    private void unRegisterViewerReceiver() {
        if (mIsRegistReceiver) {
            unregisterReceiver(shutdownReceiver);
            unregisterReceiver(sdCardStateReceiver);
            unregisterReceiver(volumeChangeReceiver);
            mIsRegistReceiver = false;
        }
    }

    /**
     * When the ringer mode changes, a visible volume palette re-reads the system volume.
     */
    private BroadcastReceiver volumeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                if (null != mVolumeAdjustmentPalette) {
                    if (mVolumeAdjustmentPalette.isShown()) {
                        mVolumeAdjustmentPalette.resetVolumeFromSystem();
                    }
                }
            }
        }
    };

    /**
     * Only the first broadcast after registration acts. It closes the content, clears its views
     * and unregisters, then shows error 79013 with the go-to-desk listener and sets the flag that
     * makes onPause leave for the desk.
     */
    private final BroadcastReceiver sdCardStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (!XmdfUIActivity.this.mIsReceiveSdcardStateChange && XmdfUIActivity.this.mIsRegistReceiver) {
                XmdfUIActivity.this.mIsSuspend = false;
                XmdfUIActivity.this.contentClose();
                XmdfUIActivity.this.contentViewGroupRemoveAllView();
                XmdfUIActivity.this.unRegisterViewerReceiver();
                final ViewerException vException = new ViewerException(79013, XmdfUIActivity.this.mGoDeskClickListener);
                XmdfUIActivity.this.onViewerException(vException);
                XmdfUIActivity.this.mIsReceiveSdcardStateChange = true;
            }
        }
    };

    /**
     * Launches the desk in a new task with the close-viewer extras, then finishes.
     */
    private DialogInterface.OnClickListener mGoDeskClickListener = new DialogInterface.OnClickListener() {
            @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(INITIAL_KEY, "");
                intent.putExtra(MARKER_ID,"");
                intent.putExtra("CloseViewerFlag", true);
                intent.setClassName(getApplicationContext(), deskClassName);
                getApplicationContext().startActivity(intent);
                finish();
            } catch (Exception e) {
                onViewerException(e);
            }
        }
    };

    private EffectListener mActivityRotateEffectListener = new EffectListener() {

        @Override
        public void onEffectStarted() {
        }

        @Override
        public void onEffectFinished(int code) {
            if (null != mContentView) {
                try {
                    if (mIsActivityRestartNow) {
                        contentClose();
                        Intent intent = getIntent();
                        Bundle bundle = intent.getExtras();
                        String[] param_keys = bundle.getStringArray("param_keys");
                        String[] param_vals = bundle.getStringArray("param_vals");
                        for(int i = 0 ; i < param_keys.length ; i++) {
                            if(param_keys[i].equals("MarkerID")){
                                param_vals[i] = "";
                            }
                        }
                        intent.putExtra("param_vals", param_vals);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    XmdfUIActivity.this.onViewerException(new ViewerException(70006, e));
                }
            }
        }
    };

    private void restartActivity() {
        if (mIsActivityRestartNow) {
            return;
        }
        try {
            mIsActivityRestartNow = true;
            if (this.mPageZoomEffect == null) {
                mActivityRotateEffectListener.onEffectFinished(-1);
            } else {
                this.mPageZoomEffect.setEffectListener(mActivityRotateEffectListener);
                this.mPageZoomEffect.showBackground(-16777216);
            }
        } catch (Exception e) {
            onViewerException(new ViewerException(70006, e));
        }
    }


    /**
     * Palettes adapt to the new configuration before super runs. The menu and the context menu are
     * dismissed. With lock mode 0 and a busy search, the rotation is deferred until
     * endSearchBodyEvent; otherwise touches are corrected and the content view is given the new
     * orientation and display size.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {

        ActivityCallbacks.onPause();
        if (this.mBasePalette instanceof SearchTextPalet) {
            ((SearchTextPalet) this.mBasePalette).setPortLandSearchText();
            if (((SearchTextPalet) this.mBasePalette).isSearchPaused()) {
                ((SearchTextPalet) this.mBasePalette).restoreSearchState(true);
            }

            ((SearchTextPalet) this.mBasePalette).handleConfigurationChange(config);
        }

        if( null != this.mDictSearchManager ){
            this.mDictSearchManager.handleConfigurationChanged( config );
        }
        if (this._naviPalet != null && this._naviPalet.getWindowVisibility() == View.VISIBLE) {
            this._naviPalet.showNaviBar();
        }

        // A thumbnail viewer on screen is dismissed, and the flag tells paletEnd to reset the
        // menu.
        if (mThumbnailViewer != null) {
            int childCount = mPaletLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (mPaletLayout.getChildAt(i) instanceof ThumbnailViewer) {
                    mThumbnailViewerRotate = true;
                    mThumbnailViewer.dismiss();
                    break;
                }
            }
            mThumbnailViewer = null;
        }
        if (this.mBasePalette instanceof MarkPalet) {
            ((MarkPalet) this.mBasePalette).handleConfigurationChange(config);
        }
        if (null != mBrightnessView) {
            mBrightnessView.updateWidthForOrientation(config);
        }
        if (null != this.mVolumeAdjustmentPalette) {
            this.mVolumeAdjustmentPalette.updateWidth(config);
        }
        super.onConfigurationChanged(config);
        if (null != mXmdfUiMenuManager) {
            mXmdfUiMenuManager.dismissMenu();
        }

        closeContextMenu(); // OptionMenuが出ていたら消す。

        try {
            // Settings are released in onPause, so a change arriving before onResume initializes
            // them stops here.
            if (!SettingsManager.getInstance().isInitialized()) {
                return;
            }

            int fixedMode = SettingsManager.getInstance().getOrientationLock();
            if (fixedMode == 0) {
                if (mWaitRotationFlg) {
                    return;
                }
                if ( this.mBasePalette instanceof SearchTextPalet
                        && !((SearchTextPalet) this.mBasePalette).isSearchEnable()) {
                    mWaitRotationFlg = true;
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    return;
                }
            }

            final WindowManager  wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
            final Display display =  wm.getDefaultDisplay();

            mConfigurationChange = true;
            if(null != this.mRecommendMessageInfo) {
                int id = this.mRecommendMessageInfo.getLabelId();
                // The recommend dialog is dismissed when the device turns to the orientation its
                // label matches: portrait for 78003, landscape for 78004.
                if (((id == 78003) && (config.orientation == Configuration.ORIENTATION_PORTRAIT))
                        || ((id == 78004) && (config.orientation == Configuration.ORIENTATION_LANDSCAPE))
                ) {
                    super.dismissDialog(DIALOG_ID_RECOMMEND_ALERT);
                }
            }

            if( null != mContentView ){
                mContentView.onPageChanged(config.orientation,display.getWidth(),display.getHeight() );
            }
        } catch (Exception e) {
            onViewerException(new ViewerException(70006, e));
        }
    }

    /**
     * Dialog resources are released first. The posted runnable runs the content's close animation,
     * records whether the desk was requested, and finishes.
     */
    private void effectFinishActivity() throws ViewerException {

        DialogUtil.release();

        this.mHandler.post(new Runnable() {
            @Override
            public void run() {

                if (null != XmdfUIActivity.this.mContentView) {
                    mContentView.beforeCloseAnimation();
                }
                XmdfUIActivity.this.mIsGotoDesk = XmdfUIActivity.this.checkGoToDesk();
                XmdfUIActivity.this.finish();
            }
        });

    }

    /**
     * Same as effectFinishActivity, but starts the given intent instead of finishing. The
     * application context is used, so callers set FLAG_ACTIVITY_NEW_TASK.
     */
    private void effectTransitionActivity(final Intent intent) throws ViewerException {

        DialogUtil.release();

        this.mHandler.post(new Runnable() {
            @Override
            public void run() {

                if (null != XmdfUIActivity.this.mContentView) {
                    mContentView.beforeCloseAnimation();
                }
                XmdfUIActivity.this.mIsGotoDesk = XmdfUIActivity.this.checkGoToDesk();
                XmdfUIActivity.this.getApplicationContext().startActivity(intent);
            }
        });

    }

    /**
     * Picks the controller from the content's MIME type. Two types use BaseWebView and four use
     * XMDFView; any other type fails with 71010 before a view exists.
     */
    private View getContentDisplayView(final String contentPath ) throws ViewerException {

        String typeName = ViewerContext.getInstance().getMimeType();

        if (typeName.equals("application/x-sharp-neo-xmdf")) {

            mContentView = new BaseWebView(this);
        } else if (typeName.equals("application/x-sharp-xmdf-litera-dict")) {

            mContentView = new BaseWebView(this);
        } else if (typeName.equals("application/x-sharp-xmdf")
                || typeName.equals("application/x-zaurus-zbk")
                || typeName.equals("text/plain")
                || typeName.equals("application/x-sharp-xmdf-dict")) {

            mContentView = new XMDFView(XmdfUIActivity.this.getApplicationContext());
            ((XMDFView) mContentView).setViewFocus();
        } else {
            throw new ViewerException(71010, "90062");
        }

        mContentView.setContentEventListener(this);

        return mContentView.getDisplayView();

    }


    @Override
    public void startSearchBody() {
        try {
            showSearchBodyWindow(false);
        } catch (Exception e) {
            onViewerException(e);
        }
    }

    @Override
    public void startSearchDictionary() {
        try {
            showDictionaryWindow();
        } catch (Exception e) {
            onViewerException(new ViewerException(76401,e));
        }
    }

    /**
     * First presses of menu and search are consumed; dispatchKeyEvent handles the menu key on
     * key-up. Volume keys are consumed only while the volume-key setting is on.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && !event.isCanceled() && event.getRepeatCount() == 0) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_SEARCH && !event.isCanceled() && event.getRepeatCount() == 0) {
            return true;
        }
        if ((keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
                || !FontSettings.isVolumeKeyEnabled(getApplicationContext())) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Back first closes an open base palette, then tries a history jump, and only then reaches
     * super, which leads to onBackPressed. Volume key-ups are consumed when the setting is on.
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        try {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (null != this.mBasePalette) {
                    this.mBasePalette.closeAnimated();
                    return true;
                }

                final boolean terminate = this.historyJumpJudge();
                if (terminate) {
                    return true;
                }
            } else if ( keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ){
               boolean archived_key = FontSettings.isVolumeKeyEnabled(getApplicationContext());
               if( archived_key ){
                   return true;
               }
            }
            return super.onKeyUp(keyCode, event);

        } catch (final Exception exception) {
            onViewerException(new ViewerException(70006, exception));
        }
        return true;
    }

    /**
     * Locks the orientation to the current rotation and marks the press before the menu is
     * destroyed and the activity closes.
     */
    @Override
    public void onBackPressed() {

        try {
            orientationLockOnContentsClose();

            mIsBackOrDeskKeyPress = true;
            mIsDeskPressed = false;

            this.mXmdfUiMenuManager.destroy();
            this.effectFinishActivity();
        } catch (final Exception exception) {
            onViewerException(new ViewerException(70006, exception));
        }
    }

    //画面ロックインタフェース
    private void orientationLockOnContentsClose() {

        this.setMachineOrientation();
    }

    public void saveStatusToExStatusManagerModule(final String fileName, final String[][] nameValues) {

    }

    /**
     * Lets helpers ask this activity to show an alert or report an exception.
     */
    public interface ShowDialogListener {
        void showAlertDialog(int labelId, DialogInterface.OnClickListener listener, int which);

        void reportException(Exception e);
    }

    /**
     * Request passed to onShowProgressBar. By default it does nothing, is cancelable, uses the
     * determinate bar and runs on the worker thread; subclasses supply whether a progress is
     * shown.
     */
    public abstract static class ProgressRequest {
        public void execute() {
        }

        public boolean isCancelable() {
            return true;
        }

        public boolean isMainProgress() {
            return true;
        }

        public boolean needsWait() {
            return true;
        }

        public abstract boolean isProgressShown();

        public abstract void setCanceled(boolean canceled);
    }

}
