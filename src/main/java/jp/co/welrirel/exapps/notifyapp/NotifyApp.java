/*
 * Shows the notice records from InfoDao as a scrolling list padded with one blank row before and
 * one after the data. The user can open a notice in the viewer activity, or long-press it to
 * delete it through an option menu and a confirm dialog, with a slide animation. onStart rebuilds
 * the list and adapter when the activity was started by a new intent or is returning from the
 * viewer, then scrolls back to the notice last opened. A content observer and a screen on/off
 * receiver share mNotifyDataChangedFlag, mContentID and mOffset, so the list reloads and keeps its
 * place across data changes and screen sleep. Boolean guards for scrolling, clicking, transiting
 * and animating are checked by the touch, key and click handlers to drop input while a transition
 * or delete animation runs.
 */
package jp.co.welrirel.exapps.notifyapp;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.log.Logger;
import jp.co.welrirel.appparts.commonbutton.CommonButton;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoRecord;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.exapps.notifyapp.components.NotifyItem;
import jp.co.welrirel.exapps.notifyapp.components.NotifyList;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.uiparts.optionmenu.OptionMenu;
import jp.co.welrirel.uiparts.optionmenu.OptionMenuItem;
import jp.co.welrirel.util.EBookListView;
import jp.co.welrirel.util.R;
import jp.co.welrirel.util.SdCardStateMonitor;

/**
 * お知らせ一覧画面.
 */
public class NotifyApp extends BaseActivity {
    /**
     * ログ情報出力判断用タグ.
     */
    private static final String TAG = "NotifyApp";
    /**
     * ボタン.
     */
    private CommonButton mCommonButton;
    /**
     * ループで表示させるリスト.
     */
    private ArrayList<InfoRecord> mDataList = null;
    /**
     * リスト表示ビュー.
     */
    private NotifyList mListDisplayView;
    /**
     * Bitmaps decoded once in onCreate by getIconFromResource and read by the NotifyListAdapter
     * rows; the first two are the read/unread mark, and the rest are chosen by a record's type
     * through getIconForKind.
     */
    public Bitmap mIconNotifyNew;
    public Bitmap mIconNotifyEmpty;
    public Bitmap mIconKindGeneral;
    public Bitmap mIconKindApologize;
    public Bitmap mIconKindUrgent;
    public Bitmap mIconKindSpecial;
    public Bitmap mIconKindEmpty;
    /**
     * Adapterのインスタンス変数.
     */
    private NotifyListAdapter mListAdapter;
    /**
     * リストをクリックできるように、アイテムがクリックされるときにTrueにする.
     */
    private boolean mIsItemClicked = false;
    /**
     * アイテムがクリックされることも、戻るボタンを押されることもできないように、 移動し始める時 Trueとする
     */
    private boolean mTransitFlag = false;
    /**
     * ダイアログがダブルクリックされることを回避する.
     */
    private boolean mDialogButtonClickFlag = false;
    /**
     * DB操作に失敗する時の、Dialog.
     */
    private static final int DB_OPERATION_FAILED_DIALOG_ID = 1;
    /**
     * SQLiteFullExceptionが発生した時の、Dialog.
     */
    private static final int SQLITE_EXCEPTION_DIALOG_ID = 2;
    /**
     * ID of the notification cancelled on start.
     */
    private static final int NOTIFY_SUCCESS_NOTIFICATION_ID = 201;
    /**
     * 表示中のcontentID.
     */
    private String mContentID = "";
    /**
     * リストのscolベース.
     */
    private int mOffset = 0;
    /**
     * Fully qualified activity class names that saveStatusToExStatusManagerModule sets on its
     * intent; the tag passed to that method picks which one.
     */
    private static final String DESK_CLASS_NAME = "jp.co.welrirel.exapps.deskapp.DeskApp";
    private static final String TOOL_CLASS_NAME = "jp.co.welrirel.exapps.tools.ToolApp";
    private static final String VIEWER_CLASS_NAME =
            "jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity";
    /**
     * The long-press menu from the latest showOptionMenu call, kept so the delete choice can close
     * it and onDestroy can dismiss it.
     */
    private OptionMenu mOptionMenu;
    /**
     * True while the current input comes from the trackball or the D-pad center key.
     */
    private boolean mIsTrackBallEvent;
    /**
     * True from the first touch-scroll or fling state until a touch up/cancel or the list's
     * scroll-stop callback. Click, long-click and the menu key do nothing while it is set, and
     * showScrollbar skips its range check.
     */
    private boolean mIsScrolling;
    /**
     * 画面遷移中かどうか.
     */
    private boolean mIsQuitAnimating;
    /**
     * 削除アニメーション中かどうか.
     */
    public boolean mIsDeleteAnimating;
    /**
     * フラグリストnotifyするためにある.
     */
    private boolean mNotifyDataChangedFlag = true;
    /**
     * 最後のタッチイベント.
     */
    private MotionEvent mMotionEvent;
    /**
     * データ変更の監視.
     */
    private PeriodicalObserver mPeriodicalObserver;
    /**
     * 選択するアイテム.
     */
    private NotifyItem mSelectedItem;
    /**
     * 表示中のダイアログ.
     */
    private List<Dialog> mShowingDlg = new ArrayList<Dialog>();
    /**
     * true - highlight the selected item, and false - cancel the selected
     * item.
     */
    private boolean mContinueHighlightItem = false;
    /**
     * Set by onCreate and onNewIntent and cleared in onPause. onStart rebuilds the list only when
     * this is set or a viewer return left mSelectedId, so a plain return from the background keeps
     * the current list.
     */
    private boolean mIsStartByMTD = false;
    /**
     * リストの高さ.
     */
    public int mListLayoutHeight;
    /**
     * 選択するパラメータのID.
     */
    private String mSelectedId = null;
    /**
     * 管理ボタンのリスナー.
     */
    private CommonButton.ReturnClickListener mReturnButtonClickListener =
            new CommonButton.ReturnClickListener() {
        // Return button handler: asks saveStatusToExStatusManagerModule to open the desk activity
        // with one extra, key Initial with an empty value.
        @Override
        public void onReturnClick(final Bundle args) {
            Logger.logDebug(TAG, "CommonButton.OnReturnClickListener -----> onReturnClick");

            String[][] saveParams = new String[1][2];
            saveParams[0][0] = "Initial";
            saveParams[0][1] = "";
            saveStatusToExStatusManagerModule("Desk", saveParams);
        }
    };
    /**
     * アイテムのListenerのオブジェクト.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener =
            new AdapterView.OnItemClickListener() {

        // Opens the viewer for the tapped row. A tap during scrolling, during either animation, or
        // after a click already started a transition is dropped, but long-click is re-enabled.
        // mIsItemClicked stays true until onResume or restoreValues clears it, so a second tap
        // cannot start a second viewer.
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view,
                final int position, final long id) {
            Logger.logDebug(TAG, "ListView.OnItemClickListener -----> onItemClick");

            if (mIsScrolling || mIsQuitAnimating || mIsDeleteAnimating || mIsItemClicked) {
                mListDisplayView.setLongClickable(true);
                return;
            }

            mIsItemClicked = true;
            transitToViewer(position);
        }

    };
    /**
     * Captured on ACTION_DOWN: true when a delete or quit animation was running as the finger went
     * down. The matching up or cancel event is then consumed, even if the animation has finished
     * by that time.
     */
    private boolean mIsItemClickDisable;
    /**
     * タッチイベントなどを担当するListener.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        // Records the latest event for the long-click listener's pointer-count check and marks
        // input as touch rather than trackball. Up and cancel end the scrolling state, unless the
        // gesture began during an animation and no scroll is running; then the event is consumed
        // and long-click is left unchanged. Otherwise long-click is re-enabled, and the event is
        // consumed only while an animation runs.
        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            Logger.logDebug(TAG, "ListView.OnTouchListener -----> onTouch");

            mMotionEvent = event;
            mIsTrackBallEvent = false;
            if (mMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mIsItemClickDisable = mIsDeleteAnimating || mIsQuitAnimating;

            } else if (mMotionEvent.getAction() == MotionEvent.ACTION_UP
                    || mMotionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                if (mIsItemClickDisable && !mIsScrolling) {
                    return true;
                }

                mIsScrolling = false;
                Logger.logDebug(TAG, "***** mIsScrolling => false *****");
            }
            mListDisplayView.setLongClickable(true);

            return mIsDeleteAnimating || mIsQuitAnimating;
        }
    };
    private AbsListView.OnScrollListener mOnScrollListener =
            new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem,
                final int visibleItemCount, final int totalItemCount) {
            Logger.logDebug(TAG, "ListView.OnScrollListener -----> onScroll");
        }

        // Feeds the scroll state to NotifyList. Non-idle states are copied into overscrollState,
        // so by the standard constants it holds 1 (touch scroll) or 2 (fling), and an idle state
        // after a fling calls checkBounce. A new touch scroll redraws the rows; when the first
        // visible position is 0 or 1 it selects position 1, the first data row, instead of the
        // leading blank row.
        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            Logger.logDebug(TAG, "ListView.OnScrollListener -----> onScrollStateChanged");

            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (mListDisplayView.overscrollState == 2) {
                    mListDisplayView.checkBounce();
                }
                // not 1 & not 2 - state is 0 now
            } else {
                mListDisplayView.overscrollState = scrollState;

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    mListAdapter.notifyDataSetChanged();
                    if (mListDisplayView.getFirstVisiblePosition() <= 1) {
                        mListDisplayView.setSelection(1);
                    }
                }
            }

            // Both active states mark scrolling; the idle state leaves the flag to onTouch and the
            // scroll-stop listener.
            switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                Logger.logDebug(TAG,
                        "ListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL");
                mIsScrolling = true;
                Logger.logDebug(TAG, "***** mIsScrolling => true *****");
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                Logger.logDebug(TAG,
                        "ListView.OnScrollListener.SCROLL_STATE_FLING");
                mIsScrolling = true;
                Logger.logDebug(TAG, "***** mIsScrolling => true *****");
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                Logger.logDebug(TAG,
                        "ListView.OnScrollListener.SCROLL_STATE_IDLE");
                break;
            default:
                break;
            }
        }
    };
    /**
     * 管理ボタン.
     */
    private LinearLayout mCommonButtonLayout;
    /**
     * Called by EBookListView when scrolling ends; clears mIsScrolling so clicks and long-clicks
     * are accepted again.
     */
    private EBookListView.ScrollStopListener mOnScrollStopListener = new EBookListView.ScrollStopListener() {

        @Override
        public void onScrollStop() {
            Logger.logDebug(TAG,
                    "EBookListView.OnScrollStopListener -----> onScrollStop");

            mIsScrolling = false;
            Logger.logDebug(TAG, "***** mIsScrolling => false *****");
        }
    };
    /**
     * Decides what a long press on a row does. It is swallowed during scrolling or animations,
     * with no recorded touch or more than one pointer, after a click, or on the blank padding
     * rows. Trackball or center-key input opens the row in the viewer instead. Otherwise
     * NotifyList's selection flags are set and the delete menu is shown. Every path returns true,
     * so the long press is consumed.
     */
    private AdapterView.OnItemLongClickListener mItemLongClickListener =
            new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent,
                final View view, final int position, final long id) {
            Logger.logDebug(TAG,
                    "ListView.OnItemLongClickListener -----> onItemLongClick");

            if (mIsScrolling || mIsDeleteAnimating || mIsQuitAnimating) {
                return true;
            }

            if (mMotionEvent == null
                    || mMotionEvent.getPointerCount() > 1) {
                return true;
            }

            if (mIsItemClicked) {
                return true;
            }

            if (!(view instanceof NotifyItem)) {
                return true;
            }

            if (mIsTrackBallEvent) {
                transitToViewer(position);
                mIsTrackBallEvent = false;
                return true;
            }

            mListDisplayView.listenerNotified = true;
            mListDisplayView.resetSelection = true;
            showOptionMenu(view, position);
            return true;
        }
    };

    /**
     * Registered in onStart for the user-present broadcast to redraw the scrollbar; onStop
     * unregisters it and sets it to null.
     */
    private BroadcastReceiver mKeyguardReceiver;

    /**
     * 初期化関数.
     *
     * @param savedInstanceState
     *            saved instance state
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Builds the screen once: layout, return button, list height and icons. It sets
        // mIsStartByMTD so the following onStart loads the list, and it registers the SD card
        // receiver that onDestroy removes.
        Logger.logInfo(TAG, "=====onCreate=====");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notify_app);

        // Init common button
        initCommonButton();

        // Reset the size of each part layout.
        setDetailContainerHeight();

        // Get status icons.
        getIconFromResource();

        mIsStartByMTD = true;

        SdCardStateMonitor.registerSdCardReceiver(this);

        // The runnable is posted through a new LinearLayout that is never added to the layout; its
        // only work is to repeat setDetailContainerHeight later.
        LinearLayout dummyLayout = new LinearLayout(this);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger.logDebug(TAG, "dummyLayout:run()");
                setDetailContainerHeight();
            }
        };
        dummyLayout.post(runnable);
    }

    /**
     * Override Activity.onNewIntent(Intent).
     *
     * @param intent
     *            The new intent that was started for the activity.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        // Stores the new intent as the current one and sets mIsStartByMTD so the next onStart
        // rebuilds the list.
        Logger.logInfo(TAG, "=====onNewIntent=====");

        super.onNewIntent(intent);

        // Save param contained in intent into variable.
        setIntent(intent);

        // Indicate this activity was launched by MTD in onStart().
        mIsStartByMTD = true;
    }

    /**
     * リサイズのためにある関数.
     *
     * @param newConfig
     *            new config
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Recomputes the list height for the new window size. It then runs onStart directly, which
        // registers the observer and receivers again and, when mIsStartByMTD or mSelectedId is
        // set, rebuilds the list.
        super.onConfigurationChanged(newConfig);

        Logger.logDebug(TAG, "=====onConfigurationChanged=====");
        // Reset the size of each part layout.
        setDetailContainerHeight();

        onStart();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Gaining focus is one more point where the list height is recomputed from the current
        // visible frame; losing focus changes nothing.
        if (hasFocus) {
            Logger.logDebug(TAG, "=====onWindowFocusChanged=====");
            // Reset the size of each part layout.
            setDetailContainerHeight();
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Drops every key event while a delete or quit animation runs. A D-pad center event sets
        // mIsTrackBallEvent, which the long-click and menu-key handlers check, and turns off list
        // long-click; the event then goes on to normal dispatch.
        Logger.logDebug(TAG, "Activity -----> dispatchKeyEvent");

        if (mIsDeleteAnimating || mIsQuitAnimating) {
            return true;
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            Logger.logDebug(TAG,
                    "KeyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || KeyEvent.KEYCODE_DPAD_DOWN");

            if (mIsDeleteAnimating || mIsQuitAnimating) {
                return true;
            }
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            Logger.logDebug(TAG,
                    "KeyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER");
            mIsTrackBallEvent = true;

            // To prevent OnListLongClick()
            if (mListDisplayView != null) {
                mListDisplayView.setLongClickable(false);
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(final MotionEvent event) {
        // The trackball flag is set on each press before the animation test, so it is set even for
        // presses that are then dropped. All trackball events are swallowed while an animation
        // runs.
        Logger.logDebug(TAG, "Activity -----> dispatchTrackballEvent");

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Logger.logDebug(TAG,
                    "MotionEvent.getAction() == MotionEvent.ACTION_DOWN");
            // To prevent OnListClick(), when the trackball is clicked, at
            // the same time this method is called prior to OnListClick().
            mIsTrackBallEvent = true;
        }

        if (mIsDeleteAnimating || mIsQuitAnimating) {
            return true;
        }

        return super.dispatchTrackballEvent(event);
    }

    /**
     * Override Activity.onCreateDialog(int).
     *
     * @param id
     *            Dialog dialog ID to be created.
     * @return Dialog a dialog object
     */
    @Override
    public Dialog onCreateDialog(final int id) {

        // Builds the two managed error dialogs shown with showDialog: storage full and failed
        // delete. Both are non-cancelable with one close button. Pressing it clears the row
        // highlight, and dismissal clears it again and redraws the rows. Any other ID yields null.
        Dialog dialog = null;
        switch (id) {
        case SQLITE_EXCEPTION_DIALOG_ID:
            dialog = new CommonDialogs.CommonDialogBuilder(this).setTitle(
                    R.string.notify_app_error_title)
                    .setIcon(android.R.drawable.ic_dialog_alert).setMessage(
                            R.string.notify_app_storage_full_message).setCancelable(
                            false).setPositiveButton(R.string.notify_app_btn_close,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    Logger.logDebug(TAG, "SQLITE_EXCEPTION_DIALOG -----> onClick");
                                    revertSeletedItemBg();
                                }
                            }).create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(final DialogInterface dialog) {
                    Logger.logDebug(TAG, "SQLITE_EXCEPTION_DIALOG -----> onDismiss");
                    revertSeletedItemBg();
                    if (mListAdapter != null) {
                        mListAdapter.refreshData();
                        Logger.logDebug(TAG,
                                "*****EfficientAdapter.refreshData()*****");
                    }
                }
            });
            break;
        case DB_OPERATION_FAILED_DIALOG_ID:
            dialog = new CommonDialogs.CommonDialogBuilder(this).setTitle(
                    R.string.notify_app_error_title)
                    .setIcon(android.R.drawable.ic_dialog_alert).setMessage(
                            R.string.notify_app_delete_failed_message).setCancelable(
                            false).setPositiveButton(R.string.notify_app_btn_close,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    Logger.logDebug(TAG, "DB_OPERATION_FAILED_DIALOG -----> onClick");
                                    revertSeletedItemBg();
                                }
                            }).create();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(final DialogInterface dialog) {
                    Logger.logDebug(TAG,
                            "DB_OPERATION_FAILED_DIALOG -----> onDismiss");
                    revertSeletedItemBg();
                    if (mListAdapter != null) {
                        mListAdapter.refreshData();
                        Logger.logDebug(TAG,
                                "*****EfficientAdapter.refreshData()*****");
                    }
                }
            });
            break;
        default:
            dialog = null;
            break;
        }
        return dialog;
    }

    /**
     * キーボードが使われた場合.
     *
     * @param keyCode
     *            the key code
     * @param event
     *            the key event
     * @return true if the event was handled
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The first press of the menu key is consumed here and acted on in onKeyUp. A long-pressed
        // search key (repeat count 1) is also consumed; everything else goes to the base class.
        Logger.logDebug(TAG, "Activity -----> onKeyDown");

        if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0
                && !event.isCanceled()) {
            Logger.logDebug(TAG,
                    "KeyEvent.getAction() == KeyEvent.KEYCODE_MENU");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH && !event.isCanceled()
                && event.getRepeatCount() == 1 && event.isLongPress()) {
            Logger.logDebug(TAG,
                    "KeyEvent.getAction() == KeyEvent.KEYCODE_SEARCH");
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * キーボードが使われる場合.
     *
     * @param keyCode
     *            the key code
     * @param event
     *            the key event
     * @return true if the event was handled
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Back is passed to the base class first, and then overridePendingTransition swaps in the
        // transit animations. The menu key opens the delete menu for the row selected by trackball
        // or D-pad, but only when the list has children and nothing is scrolling, animating or
        // already clicked; the key is consumed either way. A search key release is consumed.
        Logger.logDebug(TAG, "Activity -----> onKeyUp");

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && event.isTracking() && !event.isCanceled()) {
            super.onKeyUp(keyCode, event);
            overridePendingTransition(R.anim.transit_in, R.anim.transit_out);

            return true;

        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0
                && !event.isCanceled()) {
            Logger.logDebug(TAG, "KeyEvent.getAction() == KeyEvent.KEYCODE_MENU");

            if (mListDisplayView != null
                    && mListDisplayView.getChildCount() > 0 && !mIsScrolling
                    && !mIsDeleteAnimating && !mIsQuitAnimating
                    && !mIsItemClicked) {

                // In touch mode a ListView has no selection, so the position is -1 and the view
                // null, and the menu key does nothing after touch input. Blank rows are excluded
                // by the NotifyItem check.
                int selectedItemPosition = mListDisplayView.getSelectedItemPosition();
                View selectedView = mListDisplayView.getSelectedView();
                if (selectedItemPosition >= 0 && selectedView != null
                        && selectedView instanceof NotifyItem) {

                    if (mIsTrackBallEvent) {
                        mIsTrackBallEvent = false;
                    }

                    mListDisplayView.resetSelection = true;
                    showOptionMenu(selectedView, selectedItemPosition);
                    return true;
                }
                Logger.logDebug(TAG, "No item to be selected!");
            }
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_SEARCH
                && event.isTracking()
                && !event.isCanceled()
                && event.getRepeatCount() == 0) {
            Logger.logDebug(TAG,
                    "KeyEvent.getAction() == KeyEvent.KEYCODE_SEARCH");
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Handle the operation when activity returns from background.
     */
    @Override
    protected void onResume() {
        // Clears the click and transit guards so the list accepts taps again after returning from
        // another activity. Shows the SD card dialog when the card state changed while the
        // activity was away.
        Logger.logInfo(TAG, "=====onResume=====");
        super.onResume();

        mIsItemClicked = false;
        mTransitFlag = false;

        if (SdCardStateMonitor.isSdCardStateChanged()) {
            SdCardStateMonitor.showSdCardDialog(this);
        }
    }

    /**
     * Handle the operation after PAUSE when activity goes background.
     */
    @Override
    protected void onPause() {
        Logger.logInfo(TAG, "=====onPause=====");
        // Un-indicate starting by MTD.
        mIsStartByMTD = false;
        super.onPause();
    }

    /**
     * Handle the operation when this activity becomes visible.
     */
    @Override
    protected void onStart() {
        // Registers a fresh content observer and the screen on/off receiver. It returns early if
        // the SD card state changed, leaving the list as is and the keyguard receiver
        // unregistered. Otherwise it cancels the notification with ID 201, rebuilds the list when
        // needed and registers the user-present receiver.
        Logger.logInfo(TAG, "=====onStart=====");
        super.onStart();

        mPeriodicalObserver = new PeriodicalObserver();
        getContentResolver().registerContentObserver(ContentProviderUtils.NOTIFICATION_DOWNLOADED_URI, false,
                mPeriodicalObserver);
        register();

        // To confirm existence of SD card
        if (SdCardStateMonitor.isSdCardStateChanged()) {
            return;
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(NOTIFY_SUCCESS_NOTIFICATION_ID);

        // Rebuild path. restoreValues clears every guard and sets the data-changed flag, so
        // initListView always reloads from the database here. When mSelectedId names the notice
        // just viewed, the list scrolls to it; mSelectedId is then cleared, and the scrollbar
        // check runs 500 ms later, after the rows have been laid out.
        if (mIsStartByMTD || mSelectedId != null) {
            restoreValues();
            initListView();

            // get Param & Init
            String getParam = mSelectedId;
            if (getParam != null && !getParam.equals("")) {
                Logger.logInfo(TAG, "getParamFromMtdParam, param contentID = ", mSelectedId);

                setFirstVisibleItem(mSelectedId);
            }

            // Left true until onPause, so a direct onStart call from onConfigurationChanged also
            // rebuilds the list.
            mIsStartByMTD = true;
            mSelectedId = null;

            Logger.logDebug(TAG,
            "*****hl.sendEmptyMessageDelayed(0, 500)*****");
            hl.sendEmptyMessageDelayed(0, 500);

        }

        IntentFilter keyguardReceiver = new IntentFilter();
        keyguardReceiver.addAction(Intent.ACTION_USER_PRESENT);

        mKeyguardReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                showScrollbar();
            }
        };
        Logger.logInfo(TAG, "registerReceiver(mKeyguardReceiver,keyguardReceiver)");
        registerReceiver(mKeyguardReceiver, keyguardReceiver);
    }

    /**
     * Handle the operation when this activity is not visible.
     */
    @Override
    protected void onStop() {
        // Undoes the registrations made in onStart and sets the data-changed flag, so the next
        // list rebuild or screen-on reload reads the database again.
        Logger.logInfo(TAG, "=====onStop=====");

        if (mScreenLockReceiver != null) {
            unregisterReceiver(mScreenLockReceiver);
        }

        if (mKeyguardReceiver != null) {
            unregisterReceiver(mKeyguardReceiver);
            mKeyguardReceiver = null;
        }
        if (mPeriodicalObserver != null) {
            getContentResolver().unregisterContentObserver(mPeriodicalObserver);
        }
        mNotifyDataChangedFlag = true;
        super.onStop();
    }

    /**
     * Handle the operation when this activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Closes everything still on screen: the option menu, the delete dialogs tracked in
        // mShowingDlg, and the two managed error dialogs. It then clears the row highlight and
        // removes the SD card receiver and its dialog.
        Logger.logInfo(TAG, "=====onDestroy=====");
        super.onDestroy();
        if (mOptionMenu != null) {
            mOptionMenu.dismiss();
        }

        if (mShowingDlg != null) {
            for (int idx = 0; idx < mShowingDlg.size(); idx++) {
                mShowingDlg.get(idx).dismiss();
            }
            mShowingDlg.clear();
        }

        dismissDlgById(DB_OPERATION_FAILED_DIALOG_ID);
        dismissDlgById(SQLITE_EXCEPTION_DIALOG_ID);

        // Cancel highlight of a selected item if any
        revertSeletedItemBg();

        SdCardStateMonitor.unregisterSdCardReceiver(this);
        SdCardStateMonitor.dismissDialog();
    }

    /**
     * Registers mScreenLockReceiver for screen on and screen off; on SDK O and later the overload
     * taking the exported flag is used.
     */
    private void register() {
        IntentFilter screenLockReceiver = new IntentFilter();
        screenLockReceiver.addAction(Intent.ACTION_SCREEN_ON);
        screenLockReceiver.addAction(Intent.ACTION_SCREEN_OFF);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mScreenLockReceiver, screenLockReceiver, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mScreenLockReceiver, screenLockReceiver);
        }
    }

    /**
     * On screen off it saves the record ID and top offset of the first visible row. On screen on
     * it reloads the data and replaces the adapter only if the observer flagged a change, posts
     * the scrollbar check and restores the saved row. For example, a saved row with offset -30
     * found at data index 4 is put back with setSelectionFromTop(5, -30); the 1 is added for the
     * leading blank row.
     */
    private BroadcastReceiver mScreenLockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.logInfo(TAG, "BroadcastReceiver -----> onReceive");

            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Logger.logDebug(TAG,
                        "Intent.getAction() == Intent.ACTION_SCREEN_ON");

                if (mNotifyDataChangedFlag && mListDisplayView != null) {
                    mDataList = getListData();

                    // create a adapter with listitem
                    mListAdapter = new NotifyListAdapter(NotifyApp.this,
                            mDataList);

                    // Same adapter setup as initListView; selecting position 1 keeps the top blank
                    // row out of the first slot.
                    mListAdapter.mItemStyle = mListDisplayView.itemHeight;
                    mListDisplayView.setAdapter(mListAdapter);

                    mListDisplayView.setSelection(1);
                    mListDisplayView.resetSelection = true;
                    mNotifyDataChangedFlag = false;
                }

                Logger.logDebug(TAG,
                        "*****hl.sendEmptyMessageDelayed(0, 500)*****");
                hl.sendEmptyMessageDelayed(0, 500);

                // If the saved ID is not in the current data, the list falls back to the first
                // data row at offset 0; with no data at all, nothing is restored.
                if (mContentID != null && mContentID.length() > 0) {
                    int firstVisibleItem = -1;
                    for (int i = 0; i < mDataList.size(); i++) {
                        if (mDataList.get(i).getRecordId()
                                .equals(mContentID)) {
                            firstVisibleItem = i;
                            break;
                        }
                    }
                    if (firstVisibleItem == -1) {
                        if (mDataList.size() <= 0) {
                            return;
                        }
                        mOffset = 0;
                        firstVisibleItem = 0;
                    }

                    mListDisplayView.resetSelection = true;
                    mListDisplayView.setSelectionFromTop(firstVisibleItem + 1,
                            mOffset);

                    mListDisplayView.showScrollBars();
                }

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Logger.logDebug(TAG,
                        "Intent.getAction() == Intent.ACTION_SCREEN_OFF");
                getFirstPositionContentID();
            }

        }
    };

    /**
     * お知らせのデータを取得.
     *
     * @return リスト
     */
    private ArrayList<InfoRecord> getListData() {
        // Make up a list for Adapter

        InfoRecord[] dbInfoArray = null;
        // Reads all records through InfoDao. A full database shows the storage-full dialog, and
        // any other failure is only logged. In both cases an empty list is returned, so callers
        // never get null and the adapter shows no data rows.
        try {
            dbInfoArray = InfoDao.getAllRecords(this);
        } catch (SQLiteFullException e) {
            Logger.logErrorWithThrowable(TAG, e, "KJFInformationTableAccess.getInformationList SQLiteFullException:", e);
            showDialog(SQLITE_EXCEPTION_DIALOG_ID);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "KJFInformationTableAccess.getInformationList Exception:", e);
        }

        ArrayList<InfoRecord> dataList = new ArrayList<InfoRecord>();
        if (dbInfoArray != null){
            for (int nIndex = 0; nIndex < dbInfoArray.length; nIndex++) {
                dataList.add(dbInfoArray[nIndex]);
            }
        }
        return dataList;
    }

    /**
     * get Icon from Res.
     */
    private void getIconFromResource() {
        // Decoded once per activity instance; the adapter shares these bitmaps across all rows
        // instead of decoding per row.
        mIconNotifyNew = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.notify_icon_new);
        mIconNotifyEmpty = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.notify_icon_empty);
        mIconKindGeneral = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.notify_kind_general);
        mIconKindApologize = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.notify_kind_apologize);
        mIconKindUrgent = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.notify_kind_urgent);
        mIconKindSpecial = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.notify_kind_special);
        mIconKindEmpty = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.notify_kind_empty);
    }

    /**
     * Update whether the list fills the screen and show the scroll bar.
     */
    private void showScrollbar() {
        // Sets NotifyList.trimScrollRange from the positions of the visible rows and then shows
        // the scrollbars. The range check is skipped while mIsScrolling is set.
        if (mListDisplayView != null) {
            if (!mIsScrolling) {
                View lastView = null;
                int latestDataViewIndex = -1;
                // Finds the lowest visible data row, skipping the trailing blank row. No data row
                // gives false. A last row ending below the list's bottom gives true, and one
                // ending above it gives false.
                for (int idx = mListDisplayView.getChildCount() - 1; idx >= 0; idx--) {
                    lastView = mListDisplayView.getChildAt(idx);
                    if (lastView != null && lastView instanceof NotifyItem) {
                        latestDataViewIndex = idx;
                        break;
                    }
                }

                if (latestDataViewIndex < 0) {
                    mListDisplayView.trimScrollRange = false;

                } else {
                    int lastBottom = lastView.getBottom();
                    int listBottom = mListDisplayView.getBottom();
                    if (lastBottom > listBottom) {
                        mListDisplayView.trimScrollRange = true;

                    } else if (lastBottom < listBottom) {
                        mListDisplayView.trimScrollRange = false;

                    } else {
                        // The last row ends exactly at the list bottom, so the result depends on
                        // the top. A first data row starting above 0 gives true; otherwise its
                        // record is looked up, and true is given only if it is not the first
                        // record. Example: the first visible row is record index 2, so firstIndex
                        // is 3 and the result is true; record index 0 gives 1 and false.
                        View firstView = null;
                        int firstDataViewIndex = -1;
                        for (int idx = 0; idx < mListDisplayView
                                .getChildCount(); idx++) {
                            firstView = mListDisplayView.getChildAt(idx);
                            if (firstView != null
                                    && firstView instanceof NotifyItem
                                    && firstView.getBottom() > 0) {
                                firstDataViewIndex = idx;
                                break;
                            }
                        }

                        if (firstDataViewIndex < 0) {
                            mListDisplayView.trimScrollRange = false;
                        } else if (firstView.getTop() < 0) {
                            mListDisplayView.trimScrollRange = true;
                        } else {
                            int firstIndex = -1;
                            if (mDataList != null && mDataList.size() > 0) {
                                for (int i = 0; i < mDataList.size(); i++) {
                                    if (mDataList.get(i).getRecordId()
                                            .equals(((NotifyItem) firstView)
                                                    .date)) {
                                        firstIndex = i + 1;
                                        break;
                                    }

                                    if (i == mDataList.size() - 1) {
                                        firstIndex = -1;
                                    }

                                }
                            }

                            if (firstIndex > 1) {
                                mListDisplayView.trimScrollRange = true;
                            } else {
                                mListDisplayView.trimScrollRange = false;
                            }
                        }
                    }
                }

                Logger.logDebug(TAG,
                        "*****mListDisplayView.mIsFullScreen => ",
                        mListDisplayView.trimScrollRange,
                        "*****");
            }

            // Runs even while scrolling, so the scrollbars are shown, with fading on, whenever the
            // list exists.
            mListDisplayView.setVerticalScrollBarEnabled(true);
            mListDisplayView.setHorizontalScrollBarEnabled(true);
            mListDisplayView.setScrollbarFadingEnabled(true);
            mListDisplayView.showScrollBars();

        } else {
            Logger.logDebug(TAG, "*****mListDisplayView.mIsFullScreen => false*****");
            if (mListDisplayView != null) {
                mListDisplayView.trimScrollRange = false;
            }
        }
    }

    /**
     * Handler of this activity.
     */
    Handler hl = new Handler() {
        // Every message, whatever its what value, runs showScrollbar. onStart and the screen-on
        // receiver send one 500 ms late, and removeItem sends one at once.
        @Override
        public void handleMessage(final Message msg) {
            Logger.logDebug(TAG, ">>>>>handleMessage<<<<<");

            showScrollbar();
        }
    };

    /**
     * Construct the common button.
     *
     * @param inflater
     *            : a layout inflater
     * @return a common button
     */
    private CommonButton getCommonButton(final LayoutInflater... inflater) {
        // Inflates the common button once and caches it in mCommonButton; only the first inflater
        // argument is used. If inflation throws, the error is logged and null is returned, and a
        // later call tries again.
        if (mCommonButton == null) {
            try {
                CommonButton btn = (CommonButton) inflater[0]
                        .inflate(R.layout.common_button, null);
                btn.setFocusable(false);
                mCommonButton = btn;
            } catch (InflateException ie) {
                Logger.logErrorWithThrowable(TAG, ie);
            }
        }
        return mCommonButton;
    }

    /**
     * Get first position content ID.
     */
    private void getFirstPositionContentID() {
        // Saves where the list is before the screen goes off. It takes the record ID, held in
        // NotifyItem.date, of the first data row whose bottom edge is past the list top, and that
        // row's top, which is negative when the row is cut off. Both values are reset first, so an
        // empty list or no data row leaves mContentID empty and the screen-on restore does
        // nothing.
        mContentID = "";
        mOffset = 0;
        if (mDataList == null || mDataList.size() == 0) {
            return;
        }

        for (int i = 0; i < mListDisplayView.getChildCount(); i++) {
            View v = mListDisplayView.getChildAt(i);
            if (v != null && v instanceof NotifyItem) {
                if (v.getBottom() > 0) {
                    mContentID = ((NotifyItem) v).date;
                    mOffset = v.getTop();
                    break;
                }
            }
        }
    }

    /**
     * Dismiss a managed dialog by its ID.
     *
     * @param dialogId the dialog ID.
     */
    private void dismissDlgById(final int dialogId) {
        // Lets onDestroy call this for both error dialog IDs without knowing which were shown.
        try {
            dismissDialog(dialogId);
        } catch (IllegalArgumentException e) {
            // thrown if the dialog was never shown
        }
    }

    /**
     * Start the activity that matches the given destination tag.
     *
     * @param   tag     "Desk", "Viewer" or another destination.
     * @param   values  An array of String data. Each internal array has a key and a value.
     */
    public void saveStatusToExStatusManagerModule(final String tag, final String[][] values) {
        // Avoid same-time moving caused by clicking, etc. and Illegal tag.
        if (tag == null) {
            return;
        } else if (mTransitFlag) {
            return;
        }
        // mTransitFlag stays true after this call until onResume or restoreValues, so repeated
        // return-button presses or item clicks start only one activity. mIsQuitAnimating is set
        // only for the duration of this call.
        mTransitFlag = true;
        mIsQuitAnimating = true;
        // Each inner array is a key/value pair put as a string extra. The activity is started
        // through the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        Intent saveIntent = new Intent(Intent.ACTION_MAIN);
        saveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Put the key/value pairs as extras.
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                saveIntent.putExtra(values[i][0], values[i][1]);
            }
        }

        // Desk gets an extra flag set to false. Viewer stores the first pair's value, the content
        // ID from transitToViewer, in mSelectedId, so onStart scrolls back to that notice on
        // return; that branch needs values with at least one pair. Any other tag, SD included,
        // opens the tool activity.
        if (tag.equals("Desk")) {
            saveIntent.setClassName(getApplicationContext(), DESK_CLASS_NAME);
            saveIntent.putExtra("SetDefaultHome", false);
        } else if (tag.equals("Viewer")) {
            mSelectedId = values[0][1];
            saveIntent.setClassName(getApplicationContext(), VIEWER_CLASS_NAME);
        } else {
            saveIntent.setClassName(getApplicationContext(), TOOL_CLASS_NAME);
        }
        getApplicationContext().startActivity(saveIntent);
        // Desk and SD use the exit-to-desk animation with no enter animation; other destinations
        // use the same transit pair as back.
        if (tag.equals("Desk") || tag.equals("SD")) {
            overridePendingTransition(0, R.anim.transit_out_to_desk);
        } else {
            overridePendingTransition(R.anim.transit_in, R.anim.transit_out);
        }
        mIsQuitAnimating = false;
    }

    /**
     * Open the viewer for the item at the given list position.
     *
     * @param position selected item position.
     */
    private void transitToViewer(final int position) {
        // Positions are list positions, so the data index is position - 1 because of the leading
        // blank row; position 3 reads record index 2. The content ID and an empty marker ID are
        // passed as extras. A null record releases the click guard and re-enables long-click, so
        // the list keeps responding.
        InfoRecord record = mListAdapter.mDataList.get(position - 1);
        if (record != null) {
            String[][] saveParams = new String[2][2];
            saveParams[0][0] = "ContentID";
            saveParams[0][1] = record.getRecordId();
            saveParams[1][0] = "MarkerID";
            saveParams[1][1] = "";
            saveStatusToExStatusManagerModule("Viewer", saveParams);
        } else {
            mIsItemClicked = false;
            mListDisplayView.setLongClickable(true);
        }
    }

    /**
     * Init Common Button.
     */
    private void initCommonButton() {
        // Add the ReturnButton to the button button_layout.
        mCommonButtonLayout = (LinearLayout) this.findViewById(R.id.common_button_layout);
        // Adds the cached common button to the button layout, reusing the layout's params when
        // they set a positive height, then sets its title and return listener. Needs
        // common_button_layout in the content view, so it must run after setContentView.
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup.LayoutParams params = mCommonButtonLayout.getLayoutParams();
        if (params.height > 0) {
            mCommonButtonLayout.addView(getCommonButton(inflater), params);
        } else {
            mCommonButtonLayout.addView(getCommonButton(inflater));
        }
        // Set to listen for return event.
        mCommonButton.setTextIndicator(this.getResources().getString(R.string.notify_app_title));
        mCommonButton.setOnReturnClickListener(mReturnButtonClickListener);
        mCommonButton.setFocusable(false);
    }

    /**
     * Init ListView.
     */
    private void initListView() {
        // Initialize the list view.
        mListDisplayView = (NotifyList) this.findViewById(R.id.notify_list);

        // Reloads the database only when the data-changed flag is set, and clears the flag;
        // otherwise it starts with an empty list. onStart calls restoreValues first, which sets
        // the flag, so the reload always happens there.
        if (mNotifyDataChangedFlag) {
            mDataList = getListData();
            mNotifyDataChangedFlag = false;
        } else {
            mDataList = new ArrayList<InfoRecord>();
        }

        // The adapter takes the list's item height as its row style. Divider, selector, cache hint
        // and background are all transparent, so rows draw their own backgrounds.
        mListAdapter = new NotifyListAdapter(this, mDataList);
        mListAdapter.mItemStyle = mListDisplayView.itemHeight;
        mListDisplayView.setCacheColorHint(0);
        // Don't display divider
        ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
        mListDisplayView.setDivider(transparentDrawable);
        mListDisplayView.setDividerHeight(0);
        mListDisplayView.setAdapter(mListAdapter);
        mListDisplayView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mListDisplayView.setBackgroundColor(0x00000000);

        mListDisplayView.setHapticFeedbackEnabled(false);
        mListDisplayView.setOnItemClickListener(mOnItemClickListener);
        mListDisplayView.setLongClickable(true);
        mListDisplayView.setOnItemLongClickListener(mItemLongClickListener);
        mListDisplayView.setOnScrollListener(mOnScrollListener);
        mListDisplayView.setOnTouchListener(mOnTouchListener);
        mListDisplayView.scrollSpeed = getResources().getInteger(R.integer.notify_list_scroll_speed);

        mListDisplayView.setFadingEdgeLength(0);

        mListDisplayView.setOnScrollStopListener(mOnScrollStopListener);
        // Position 1 is the first data row. resetSelection, which getView checks before measuring
        // the blank rows, is set here as well.
        mListDisplayView.setSelection(1);
        mListDisplayView.resetSelection = true;
    }

    /**
     * Show option menu.
     * @param v : selected item.
     * @param position : selected item position.
     */
    private void showOptionMenu(final View v, final int position) {
        // Builds a new option menu on each call, with one item, delete, at index 0. Showing it
        // highlights the row. Hiding it restores the row and redraws the list, unless delete was
        // chosen, in which case the row stays highlighted while the confirm dialog is up.
        mSelectedItem = (NotifyItem) v;

        Logger.logDebug(TAG, "******selected item's position = ", position);
        Logger.logDebug(TAG, "******selected item's id       = ",
                mSelectedItem.date);

        mOptionMenu = new OptionMenu(NotifyApp.this, R.layout.option_menu, R.layout.option_menu_list,
                R.layout.option_menu_item, R.layout.option_menu_separator, R.drawable.option_menu_bg_top,
                R.drawable.option_menu_bg_bottom, R.color.option_menu_text,
                R.drawable.option_menu_item_bg, R.drawable.option_menu_divider);
        mOptionMenu.setVolumeStream(Integer.MIN_VALUE);

        OptionMenuItem menuItem = mOptionMenu.createItem(this
                .getResources().getString(R.string.notify_app_menu_delete),
                R.drawable.notify_menu_delete);
        mOptionMenu.addItem(menuItem, 0, 0, 0);

        // set item select listener
        mOptionMenu.setItemSelectListener(new OptionMenu.ItemSelectListener() {

            @Override
            public void onItemSelected(final int index) {
                Logger.logDebug(TAG, "OnMenuItemSelectedListener -----> onSelected");

                // Delete resets the double-click guard before opening the confirm dialog. It sets
                // the keep-highlight flag before dismissing the menu, so onHide sees the flag and
                // leaves the row selected.
                if (index == 0) {
                    // Delete data
                    mDialogButtonClickFlag = false;
                    mContinueHighlightItem = true;
                    showDeleteDialog(position);
                    mOptionMenu.dismiss();
                }
            }
        });

        // set menu show/hide listener
        mOptionMenu.setVisibilityListener(new OptionMenu.VisibilityListener() {

            @Override
            public void onShow() {
                Logger.logDebug(TAG, "OnMenuVisiableChangedListener -----> onMenuShow");

                if (mSelectedItem != null) {
                    mSelectedItem.setBackgroundResource(R.drawable.item_bg_selected);
                }
            }

            @Override
            public void onHide() {
                Logger.logDebug(TAG, "OnMenuVisiableChangedListener -----> onMenuHide");

                if (mSelectedItem != null && !mContinueHighlightItem) {
                    mSelectedItem.setBackgroundResource(R.drawable.notify_item_bg);
                    mSelectedItem = null;
                    if (mListAdapter != null) {
                        mListAdapter.refreshData();
                        Logger.logDebug(TAG,
                                "*****EfficientAdapter.refreshData()*****");
                    }
                }
            }
        });

        mOptionMenu.restoreSheet();
    }

    /**
     * Show delete dialog.
     * @param position selected item's position before show delete dialog.
     */
    private void showDeleteDialog(final int position) {
        // Shows the delete confirmation and tracks it in mShowingDlg for onDestroy. OK deletes
        // once: mDialogButtonClickFlag blocks repeats, the position is checked against the current
        // data, and InfoDao.backupRecord decides success. On success the highlight is cleared and
        // removeItem animates the row out. A false result or a non-full exception shows the failed
        // dialog; a full database shows the storage-full dialog instead.
        Dialog dialog = new CommonDialogs.CommonDialogBuilder(this)
                .setTitle(R.string.notify_app_delete_title)
                .setMessage(
                        R.string.notify_app_delete_message)
                .setCancelable(false)
                .setPositiveButton(
                        R.string.notify_app_btn_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                Logger.logDebug(TAG, "showDeleteDialog -----> notify_app_btn_ok.onClick");
                                // remove the dialog record from list
                                mShowingDlg.remove(dialog);
                                if (mDialogButtonClickFlag) {
                                    return;
                                }
                                mDialogButtonClickFlag = true;

                                // position is a list position, so valid data positions are 1
                                // through size; with 3 records, position 0 or 4 returns before the
                                // database is touched.
                                if (position - 1 < 0
                                        || position - 1 > mListAdapter.mDataList.size() - 1) {
                                    return;
                                }
                                InfoRecord record =
                                        mListAdapter.mDataList.get(position - 1);
                                boolean isSuccess = false;
                                try {
                                    isSuccess = InfoDao.backupRecord(NotifyApp.this, record);
                                } catch (SQLiteFullException e) {
                                    Logger.logErrorWithThrowable(TAG, e, "KJFInformationTableAccess.deleteInformation SQLiteFullException:", e);
                                    showDialog(SQLITE_EXCEPTION_DIALOG_ID);
                                    return;
                                } catch (Exception e)  {
                                    Logger.logErrorWithThrowable(TAG, e, "KJFInformationTableAccess.deleteInformation Exception:", e);
                                }
                                if (null != record) {
                                    Logger.logInfo(TAG,
                                            "KJFInformationTableAccess.deleteInformation item = ",
                                            record.getRecordId(),
                                            "return value = ",
                                            isSuccess);
                                }

                                if (isSuccess) {
                                    revertSeletedItemBg();
                                    mListAdapter.removeItem(position);
                                } else {
                                    showDialog(DB_OPERATION_FAILED_DIALOG_ID);
                                }
                            }
                        })
                .setNegativeButton(
                        R.string.notify_app_btn_cancel,
                        new DialogInterface.OnClickListener() {
                            // Call revertSeletedItemBg() in onDismiss()
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                Logger.logDebug(TAG, "showDeleteDialog -----> notify_app_btn_cancel.onClick");
                            }
                        }).show();
        // After OK the guard flag is set, so this does nothing; OK has already cleaned up or shown
        // an error dialog. Cancel leaves the flag false, so this removes the dialog from the list,
        // clears the highlight and redraws the rows.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {
                Logger.logDebug(TAG, "showDeleteDialog -----> onDismiss");
                if (!mDialogButtonClickFlag) {
                    mShowingDlg.remove(dialog);
                    revertSeletedItemBg();
                    if (mListAdapter != null) {
                        mListAdapter.refreshData();
                        Logger.logDebug(TAG,
                                "*****EfficientAdapter.refreshData()*****");
                    }
                }
            }
        });
        mShowingDlg.add(dialog);
    }

    /**
     * Make item background resumed from selected one.
     */
    private void revertSeletedItemBg() {
        // Restores the normal row background and forgets the selected row and the keep-highlight
        // flag; a second call with no selected row only clears the flag.
        if (mSelectedItem != null) {
            mSelectedItem.setBackgroundResource(R.drawable.notify_item_bg);
        }
        mContinueHighlightItem = false;
        mSelectedItem = null;
    }

    /**
     * Set first visible item.
     * @param firstVisibleItem first item.
     */
    private void setFirstVisibleItem(final String firstVisibleItem) {
        // Scrolls to the row whose record ID matches, adding 1 for the leading blank row; a match
        // at data index 4 selects position 5. With no match the list stays where initListView put
        // it, at position 1.
        if (mDataList != null && mDataList.size() > 0) {
            for (int i = 0; i < mDataList.size(); i++) {
                if (mDataList.get(i).getRecordId()
                        .equals(firstVisibleItem)) {
                    mListDisplayView.setSelection(i + 1);
                    break;
                }
            }
        }
    }

    /**
     * Set detail container height.
     */
    private void setDetailContainerHeight() {
        // Sizes the list area to the window's visible height minus the button area, margins
        // included. Example: a visible frame 1200 px tall and a button layout with an 8 px top
        // margin, 96 px height and 8 px bottom margin give 1200 - 112 = 1088. The result goes both
        // into the list layout's params and into mListLayoutHeight. params.height is used as a
        // pixel count, so the button layout needs a fixed height.
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int screenWidth = frame.width();
        int screenHeight = frame.height();
        Logger.logDebug(TAG, "ScreenSize: width=" + screenWidth + ", height=" + screenHeight);

        int commonButtonLayoutHeight;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mCommonButtonLayout.getLayoutParams();
        commonButtonLayoutHeight = params.topMargin + params.height + params.bottomMargin;

        Logger.logDebug(TAG, "*****setDetailContainerHeight(mListLayoutHeight):",
                mListLayoutHeight = ((LinearLayout) this.findViewById(R.id.notify_list_layout)).getLayoutParams().height = screenHeight - commonButtonLayoutHeight);
    }

    /**
     * Initialize the list value.
     */
    private void restoreValues() {
        // Returns every field to its start state before initListView builds a new list. The view,
        // adapter and menu references are dropped, all guards are cleared, the saved screen-off
        // position is erased and the data-changed flag is set, so the data is read again.
        mDataList = null;
        mListDisplayView = null;
        mOptionMenu = null;
        mListAdapter = null;

        mIsItemClicked = false;

        mIsTrackBallEvent = false;

        mIsScrolling = false;
        Logger.logDebug(TAG, "***** mIsScrolling => false *****");

        mIsQuitAnimating = false;

        mIsDeleteAnimating = false;

        mTransitFlag = false;

        mDialogButtonClickFlag = false;

        mContentID = "";
        mOffset = 0;
        mNotifyDataChangedFlag = true;

        mMotionEvent = null;

        mSelectedItem = null;
        mContinueHighlightItem = false;
    }

    /**
     * A Adapter of list.
     *
     */
    public class NotifyListAdapter extends BaseAdapter {
        /**
         * リスト.
         */
        public ArrayList<InfoRecord> mDataList = null;

        /**
         * コンテキスト.
         */
        private Context mContext = null;

        /**
         * Kind codes read from InfoRecord.getType; each selects one kind icon, and any other value
         * selects the empty kind icon.
         */
        private static final int KIND_GENERAL = 1;
        private static final int KIND_APOLOGIZE = 2;
        private static final int KIND_URGENT = 3;
        private static final int KIND_SPECIAL = 4;
        /**
         * Remove animation.
         */
        private RemoveAnimator mRemoveAnimator;
        /**
         * Default duration, replaced in the constructor by the notify_delete_anim_duration
         * resource.
         */
        private int mAnimDuration = 500;
        /**
         * Passed to each new NotifyItem. Callers assign it from NotifyList.itemHeight right after
         * construction and before setAdapter, so rows are created with it.
         */
        public int mItemStyle = 0;

        /**
         * コンストラクタ.
         *
         * @param context
         *            context instance
         * @param data
         *            list data
         */
        public NotifyListAdapter(final Context context,
                final ArrayList<InfoRecord> data) {
            // Keeps the given list by reference, so removeItem edits the same list object the
            // activity holds in its own mDataList.
            super();

            mContext = context;
            mDataList = data;
            Resources res = mContext.getResources();
            mAnimDuration = res.getInteger(R.integer.notify_delete_anim_duration);
        }

        /**
         * @param kind : value that defines which icon to use.
         * @return bitmap of defined kind
         */
        private Bitmap getIconForKind(final int kind) {
            // Maps a kind code to one of the activity's shared bitmaps; for example 3 gives the
            // urgent icon, and 0 or 5 the empty one.
            Bitmap icon;
            switch (kind) {
            case KIND_GENERAL:
                icon = mIconKindGeneral;
                break;
            case KIND_APOLOGIZE:
                icon = mIconKindApologize;
                break;
            case KIND_URGENT:
                icon = mIconKindUrgent;
                break;
            case KIND_SPECIAL:
                icon = mIconKindSpecial;
                break;
            default:
                icon = mIconKindEmpty;
                break;
            }
            return icon;
        }

        /**
         * For refreshing list view.
         */
        public void refreshData() {
            // Only redraws rows from the current list; it does not read the database.
            notifyDataSetChanged();
        }

        /**
         * Remove notification item.
         *
         * @param position
         *                  selected item position
         */
        public void removeItem(final int position) {
            // Accepts only data positions, 1 through getCount() - 2; with 3 records getCount is 5
            // and positions 1 to 3 pass. beforeAnimation must run before the record is removed,
            // because it measures rows and looks up record IDs in the current list. The redraw
            // then lets getView start the slide animations, and the message sent afterwards
            // rechecks the scrollbar.
            if (position > 0 && position < getCount() - 1) {
                if (mRemoveAnimator == null) {
                    mRemoveAnimator = new RemoveAnimator();
                }
                mRemoveAnimator.beforeAnimation(position);

                mDataList.remove(position - 1);
                notifyDataSetChanged();
            } else {
                return;
            }

            hl.sendEmptyMessage(0);

        }

        /**
         * 数を取得（先頭と末尾の空白のビューの二つ分を加えて）.
         *
         * @return count
         *
         */
        @Override
        public int getCount() {
            // A null list gives 0 rows, not even the blank ones. Otherwise the count is the data
            // plus one leading and one trailing blank row, so 3 records give 5.
            int res = 0;
            if (mDataList == null) {
                res = 0;
            } else {
                res = mDataList.size() + 2;
            }

            return res;
        }

        /**
         * @param position
         *            item position
         * @return item object
         */
        @Override
        public Object getItem(final int position) {

            // Blank rows and out-of-range positions give null; data rows map to index position -
            // 1.
            if (mDataList == null || position >= mDataList.size() + 2
                    || position < 0 || position == 0
                    || position == mDataList.size() + 1) {
                return null;
            }

            return mDataList.get(position - 1);
        }

        @Override
        public long getItemId(final int position) {

            // Uses the list position itself as the ID, so a row's ID shifts after a deletion; -1
            // when there is no list.
            if (mDataList == null) {
                return -1;
            }

            return position;
        }

        /**
         * Override BaseAdapter.getItemViewType(int).
         *
         * @param   position
         *              An entry position in the list.
         */
        @Override
        public int getItemViewType(final int position) {
            // Type 1 is a blank row at either end and type 0 a data row. With getViewTypeCount
            // returning 2, the list recycles each kind only into the same kind, which the
            // FrameLayout and NotifyItem casts in getView rely on.
            int result = 0;
            if (position == 0 || position == mDataList.size() + 1) {
                result = 1;
            }

            return result;
        }

        @Override
        public View getView(final int position, View view,
                final ViewGroup parent) {
            // Blank rows are bare FrameLayouts whose height is computed first. Data rows are
            // NotifyItems filled from the record at position - 1 with the read mark, kind icon,
            // title, release date and record ID.
            Logger.logDebug(TAG, "EfficientAdapter -----> getView(position:", position, ",view:", view, ")");

            int emptyItemHeight = 0;

            // Add to display blanks at first view
            if (position == 0 || position == getCount() - 1) {
                // In touch mode with no selection reset pending, the list height is stored in
                // mListLayoutHeight and scrollOffset is reset to 0. The blank row height is then
                // read back from scrollOffset when that list height is positive, and stays 0
                // otherwise.
                if (mListDisplayView.isInTouchMode()
                        && !mListDisplayView.resetSelection) {
                    mListLayoutHeight = mListDisplayView.getHeight();
                    mListDisplayView.scrollOffset = 0;
                    Logger.logDebug(TAG, "*****getView(mListLayoutHeight):",
                            mListLayoutHeight);
                    if (mListLayoutHeight > 0) {
                        emptyItemHeight = mListDisplayView.scrollOffset;
                        Logger.logDebug(TAG, "max bounce distance:",
                                mListDisplayView.scrollOffset);
                    }
                }

                // A recycled blank view only gets new layout params; a new one is also made
                // transparent.
                if (view == null) {
                    view = new FrameLayout(mContext);
                    view.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.FILL_PARENT,
                            emptyItemHeight));
                    // Set background transparent.
                    view.setBackgroundColor(0x00000000);
                } else {
                    ((FrameLayout) view).setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.FILL_PARENT,
                            emptyItemHeight));
                }
                return view;
            }

            if (view == null) {
                view = new NotifyItem(this.mContext, mItemStyle);
            }

            NotifyItem itemView = (NotifyItem) view;

            // A notice with a read date selects the empty notify icon; an unread one selects the
            // "new" icon.
            if (mDataList.get(position - 1).getReadDate() != null
                    && !"".equals(mDataList.get(position - 1).getReadDate())) {
                itemView.setIcon(mIconNotifyEmpty, true);
            } else {
                itemView.setIcon(mIconNotifyNew, true);
            }
            // The record's type field holds the kind code, which getIconForKind maps to an icon;
            // unknown values fall back to the empty kind icon.
            int kind = mDataList.get(position - 1).getType();
            itemView.setIcon(getIconForKind(kind), false);
            itemView.setTitle(mDataList.get(position - 1)
                    .getTitle());
            itemView.setSendDate(mDataList.get(position - 1).getReleaseDate());
            // NotifyItem.date carries the record ID; getFirstPositionContentID, showScrollbar and
            // beforeAnimation all match rows to records through it.
            if (mDataList.get(position - 1).getRecordId() == null) {
                // IDがNULLの場合は空文字とする
                itemView.date = "";
            } else {
                itemView.date = mDataList.get(position - 1).getRecordId();
            }

            // Make a hidden recycled view visible again.
            if (view.getVisibility() == View.INVISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
            // Run the remove animation while deleting.
            if (NotifyApp.this.mIsDeleteAnimating && mRemoveAnimator != null) {
                // After removeItem's notifyDataSetChanged, getView runs again for the visible
                // rows, so each visible data row passes through here while the flag is set.
                mRemoveAnimator.startRemoveAnimation(position, view);
            }

            return itemView;
        }

        @Override
        public boolean isEnabled(final int position) {
            // Blank rows are disabled, so they cannot be clicked or selected; areAllItemsEnabled
            // returning false makes the list check this for each row.
            return !(position == 0 || position == mDataList.size() + 1);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Defines each item's animation rule when removing data animation.
         */
        private class RemoveAnimator {

            /**
             * アニメーション回数.
             */
            int mPendingAnimations;

            /**
             * start position.
             */
            int mStartPosition = -1;

            /**
             * 移動距離.
             */
            int mMoveHeight = 0;

            /**
             * 移動距離の最後.
             */
            int mMoveHeightLast = -1;

            /**
             * Ends the delete-animation lock once the last started animation has ended; until
             * then, touch, key and trackball input are blocked.
             */
            private void onAnimationsFinished() {
                NotifyApp.this.mIsDeleteAnimating = false;

            }

            /**
             * Gives one row its slide for the current deletion, using the offsets from
             * beforeAnimation. Each animation starts displaced by an offset and returns to 0. A
             * positive mMoveHeight slides rows before the deleted position down from mMoveHeight
             * above, and, when mMoveHeightLast is positive, rows from that position on slide up
             * from mMoveHeightLast below. A zero or negative mMoveHeight slides only rows from
             * that position on, starting -mMoveHeight below.
             */
            private void startRemoveAnimation(final int position, final View v) {
                Logger.logDebug(TAG, "RemoveDataAnimation -----> startAnimation(p, v):",
                        position, v);
                Animation animation = new TranslateAnimation(0, 0,
                        (float) (mMoveHeight * -1.0), 0);
                animation.setFillAfter(false);
                animation.setDuration(mAnimDuration);
                animation
                        .setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationEnd(final Animation animation) {
                                // Each started animation raises the counter in onAnimationStart
                                // and lowers it in onAnimationEnd, so the lock clears only when
                                // the last of them ends.
                                if (--mPendingAnimations == 0) {
                                    onAnimationsFinished();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(final Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(final Animation animation) {
                                mPendingAnimations++;
                            }
                        });
                if (mMoveHeight > 0) {
                    if (position < mStartPosition) {
                        v.startAnimation(animation);
                    }
                    if (position >= mStartPosition && mMoveHeightLast > 0) {
                        Animation animationLast = new TranslateAnimation(0, 0,
                                (float) (mMoveHeightLast * 1.0), 0);
                        animationLast.setFillAfter(false);
                        animationLast.setDuration(mAnimDuration);
                        animationLast
                                .setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationEnd(
                                            final Animation animation) {
                                        if (--mPendingAnimations == 0) {
                                            onAnimationsFinished();
                                        }
                                    }

                                    @Override
                                    public void onAnimationRepeat(
                                            final Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationStart(
                                            final Animation animation) {
                                        mPendingAnimations++;
                                    }
                                });
                        v.startAnimation(animationLast);
                    }
                } else {
                    if (position >= mStartPosition) {
                        v.startAnimation(animation);
                    }
                }
            }

            /**
             * Measures the visible rows before a record is removed and chooses the slide offsets
             * for startRemoveAnimation. It sets the delete-animation flag, then clears it and
             * returns early when fewer than two data rows are visible, the list holds at most one
             * record, or the first or last visible row's record ID is not found. In those cases
             * the rows move to their new places without animation.
             */
            public void beforeAnimation(final int position) {
                Logger.logDebug(TAG, "RemoveDataAnimation -----> beforeAnimation(p):", position);
                mStartPosition = position;
                mPendingAnimations = 0;
                mMoveHeightLast = -1;
                NotifyApp.this.mIsDeleteAnimating = true;

                int dataChildCount = 0;
                int visibleItemCount = mListDisplayView.getChildCount();
                for (int i = 0; i < visibleItemCount; i++) {
                    View visibleView = mListDisplayView.getChildAt(i);
                    if (visibleView instanceof NotifyItem) {
                        dataChildCount++;
                    }
                }
                if (dataChildCount <= 1) {
                    NotifyApp.this.mIsDeleteAnimating = false;
                    return;
                }

                int dataItemCount = getCount() - 2;
                if (dataItemCount <= 1) {
                    NotifyApp.this.mIsDeleteAnimating = false;
                    return;
                }

                View firstDataView = null;
                View lastDataView = null;

                for (int i = 0; i < visibleItemCount; i++) {
                    View visibleView = mListDisplayView.getChildAt(i);
                    if (visibleView != null
                            && visibleView instanceof NotifyItem) {
                        firstDataView = visibleView;
                        break;
                    }
                }

                for (int j = visibleItemCount - 1; j >= 0; j--) {
                    View visibleView = mListDisplayView.getChildAt(j);
                    if (visibleView != null
                            && visibleView instanceof NotifyItem) {
                        lastDataView = visibleView;
                        break;
                    }
                }

                if (firstDataView == null || lastDataView == null) {
                    NotifyApp.this.mIsDeleteAnimating = false;
                    return;
                }

                // All rows are taken to have the first visible row's height, which serves as the
                // unit for every offset below.
                int firstDataViewHeight = firstDataView.getHeight();

                int firstDataIndex = -1;
                int lastDataIndex = -1;
                for (int index = 0; index < mDataList.size(); index++) {
                    if (firstDataIndex == -1
                            && mDataList
                                    .get(index)
                                    .getRecordId()
                                    .equals(((NotifyItem) firstDataView).date)) {
                        firstDataIndex = index;
                    }

                    if (lastDataIndex == -1
                            && mDataList
                                    .get(index)
                                    .getRecordId()
                                    .equals(
                                            ((NotifyItem) lastDataView).date)) {
                        lastDataIndex = index;
                    }

                    if (firstDataIndex != -1 && lastDataIndex != -1) {
                        break;
                    }
                }

                if (firstDataIndex == -1 || lastDataIndex == -1) {
                    NotifyApp.this.mIsDeleteAnimating = false;
                    return;
                }

                int firstItemTop = firstDataView.getTop();
                int firstItemBottom = firstDataView.getBottom();
                int lastItemBottom = lastDataView.getBottom();
                int listBottom = mListDisplayView.getBottom();

                int firstDataIndexNew = firstDataIndex;
                int lastDataIndexNew = lastDataIndex;
                int firstItemTopNew = firstItemTop;
                int lastItemBottomNew = lastItemBottom;

                // If the first visible row lies wholly above the top, whole rows are skipped. For
                // example, top -250 and height 100 give 2, so the first index advances by 2 and
                // its top becomes -50.
                if (firstItemBottom <= 0) {
                    int invisiblePixel =
                            (0 - firstItemTop) / firstDataViewHeight;
                    firstDataIndexNew = firstDataIndex + invisiblePixel;
                    firstItemTopNew =
                            firstItemTop + invisiblePixel
                                    * firstDataViewHeight;
                }

                // The same applies to rows cut off below: bottom 1150 against a list bottom of
                // 1000, with height 100, gives 1, so the last index drops by 1 and its bottom
                // becomes 1050.
                if (lastItemBottom >= listBottom) {
                    int invisiblePixel =
                            (lastItemBottom - listBottom) / firstDataViewHeight;
                    lastDataIndexNew = lastDataIndex - invisiblePixel;
                    lastItemBottomNew =
                            lastItemBottom
                                    - invisiblePixel * firstDataViewHeight;
                }

                // firstTop is how far the first row's top sits below the top padding, negative
                // when the row is cut off. lastBottom is the gap left below the last row before
                // the bottom padding, negative when that row is cut off.
                int firstTop = firstItemTopNew
                        - mListDisplayView.getPaddingTop();
                int lastBottom = mListDisplayView.getHeight()
                        - lastItemBottomNew
                        - mListDisplayView.getPaddingBottom();

                Logger.logDebug(TAG,
                        "beforeAnimation(            position):",
                        mStartPosition);
                Logger.logDebug(TAG,
                        "beforeAnimation(    visibleItemCount):",
                        visibleItemCount);
                Logger.logDebug(TAG,
                        "beforeAnimation(      dataChildCount):",
                        dataChildCount);
                Logger.logDebug(TAG,
                        "beforeAnimation(       dataItemCount):",
                        dataItemCount);
                Logger.logDebug(TAG,
                        "beforeAnimation(       firstDataView):",
                        firstDataView);
                Logger.logDebug(TAG,
                        "beforeAnimation(        lastDataView):",
                        lastDataView);
                Logger.logDebug(TAG,
                        "beforeAnimation(firstDataView.height):",
                        firstDataViewHeight);
                Logger.logDebug(TAG,
                 "--------------------------------------------------");
                Logger.logDebug(TAG,
                        "beforeAnimation(     firstDataIndex*):",
                        firstDataIndex);
                Logger.logDebug(TAG,
                        "beforeAnimation(      lastDataIndex*):",
                        lastDataIndex);
                Logger.logDebug(TAG,
                        "beforeAnimation(       firstItemTop*):", firstItemTop);
                Logger.logDebug(TAG,
                        "beforeAnimation(     lastItemBottom*):", lastItemBottom);
                Logger.logDebug(TAG,
                        "beforeAnimation(     firstItemBottom):", firstItemBottom);
                Logger.logDebug(TAG,
                        "beforeAnimation(ListView.getBottom()):", listBottom);
                Logger.logDebug(TAG,
                        "beforeAnimation(ListView.getHeight()):", mListDisplayView.getHeight());
                Logger.logDebug(TAG,
                 "--------------------------------------------------");
                Logger.logDebug(TAG,
                        "beforeAnimation(  firstDataIndexNew*):",
                        firstDataIndexNew);
                Logger.logDebug(TAG,
                        "beforeAnimation(   lastDataIndexNew*):",
                        lastDataIndexNew);
                Logger.logDebug(TAG,
                        "beforeAnimation(    firstItemTopNew*):", firstItemTopNew);
                Logger.logDebug(TAG,
                        "beforeAnimation(  lastItemBottomNew*):", lastItemBottomNew);
                Logger.logDebug(TAG,
                 "--------------------------------------------------");
                Logger.logDebug(TAG, "beforeAnimation(            firstTop):", firstTop);
                Logger.logDebug(TAG, "beforeAnimation(          lastBottom):", lastBottom);
                Logger.logDebug(TAG,
                 "--------------------------------------------------");

                // Type 1: the last record is fully shown and earlier records lie above the view,
                // so the rows before the deleted position slide down one row height.
                if (lastDataIndexNew == dataItemCount - 1
                        && lastBottom >= 0 && firstDataIndexNew > 0) {
                    Logger.logDebug(TAG, "beforeAnimation(     TYPE):", "1");
                    mMoveHeight = 1 * firstDataViewHeight;
                } else if (lastDataIndexNew < dataItemCount - 1
                        && firstDataIndexNew >= 0) {
                    // Type 2: more records follow below the view, so rows from the deleted
                    // position on slide up one row height.
                    Logger.logDebug(TAG, "beforeAnimation(     TYPE):", "2");
                    mMoveHeight = -1 * firstDataViewHeight;
                } else if (lastDataIndexNew == dataItemCount - 1
                        && firstDataIndexNew == 0
                        && firstTop >= 0) {
                    // Type 3: all records fit, with the first one unclipped, and rows below slide
                    // up. Deleting the last record (position equals the record count) leaves no
                    // data row at or after that position to animate, so the lock is dropped at
                    // once.
                    Logger.logDebug(TAG, "beforeAnimation(     TYPE):", "3");
                    mMoveHeight = -1 * firstDataViewHeight;
                    // 下方ｱｲﾃﾑ：ﾘｽﾄの最後の項目まで表示されるとﾘｽﾄの更新動作を終了する
                    if (position == dataItemCount) {
                        NotifyApp.this.mIsDeleteAnimating = false;
                    }
                } else if (-(firstTop + lastBottom) > firstDataViewHeight) {
                    // Type 4: the last record is shown, but the clipping at both ends adds up to
                    // more than a row height. Example: height 100, firstTop -80 and lastBottom -40
                    // give mMoveHeight 60 and mMoveHeightLast 40, so the rows above slide down 60
                    // and the rows below slide up 40.
                    Logger.logDebug(TAG, "beforeAnimation(     TYPE):", "4");
                    mMoveHeight = lastBottom + firstDataViewHeight;
                    mMoveHeightLast = firstDataViewHeight - mMoveHeight;
                } else {
                    // Type 5 covers the rest. Example: height 100, firstTop -30 and lastBottom -50
                    // add up to 80 of clipping, not above 100, so mMoveHeight is 30 and
                    // mMoveHeightLast is 70.
                    Logger.logDebug(TAG, "beforeAnimation(     TYPE):", "5");
                    mMoveHeight = -firstTop;
                    mMoveHeightLast = firstDataViewHeight - mMoveHeight;
                }
                Logger.logDebug(TAG, "beforeAnimation(    moveH):", mMoveHeight);
                Logger.logDebug(TAG, "beforeAnimation(moveHLast):", mMoveHeightLast);
            }
        }
    }

    /**
     * Marks the list data as changed when the notification data changes.
     */
    private class PeriodicalObserver extends ContentObserver {

        /**
         * コンストラクタ.
         */
        PeriodicalObserver() {
            // The Handler is created on the thread that constructs the observer, which is
            // onStart's UI thread, so onChange runs on the same thread that reads the flag.
            super(new Handler());
        }

        /**
         * データが変わる時だけ（リストをnotifyするために）.
         *
         * @param selfChange
         *            selfchange or not
         */
        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);

            // Only marks the data stale; the reload happens on the next screen-on or list rebuild,
            // not here.
            mNotifyDataChangedFlag = true;
        }
    }
}
