/*
 * Runs the bookshelf screen: a list with five tabs, their second layers, search results, marker
 * lists and a book detail view, all shown in one shared BookshelfListView and adapter. Each tab's
 * position and query state lives in an AbsTabState held by TabStateManager under ids 0 to 4.
 * Moving deeper pushes the current state as a Bundle onto the CommonButton history stack, and
 * back() pops it to restore the earlier layer. The first load runs in ListDataLoadTask and later
 * searches in SearchResultLoadTask, with mIsFirstInitList choosing between them and between the
 * async and the immediate path. Snapshot bitmaps drive the slide and rotate transitions, and flags
 * on the adapter and activity block input while they run. onPause saves the tab history to
 * preferences, onResume restores it, and a content observer flag makes onResume reload when
 * periodical data has changed.
 */
package jp.co.welrirel.exapps.bookshelfapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.util.Stack;
import jp.co.welrirel.appparts.commonbutton.CommonButton;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.exapps.bookshelfapp.tab.AbsTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.BookshelfTabView;
import jp.co.welrirel.exapps.bookshelfapp.tab.TabStateManager;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.uiparts.commondialog.CommonDialog;
import jp.co.welrirel.uiparts.optionmenu.OptionMenu;
import jp.co.welrirel.util.EBookListView;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.util.SdCardStateMonitor;
import app.log.Logger;
import android.database.sqlite.SQLiteFullException;
import java.util.ArrayList;
import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.exapps.bookshelfapp.tab.AuthorTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.MarkerTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.MyclipTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.OtherTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.TitleTabState;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.InflateException;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import jp.co.welrirel.bsfw.cmc.dbaccess.Author;
import android.content.Intent;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.uiparts.optionmenu.OptionMenuItem;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import jp.co.welrirel.exapps.bookshelfapp.animation.RotateXAnimation;
import jp.co.welrirel.uiparts.commondialog.CommonAlertDialog;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.R;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Window;
import java.util.List;
import jp.co.welrirel.util.ResourceIds.DrawableIds;
import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.StringIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;
import android.content.IntentFilter;
import android.os.Build;
import jp.co.welrirel.xmdf.xmdfng.util.DialogUtil;
import jp.co.welrirel.bsfw.cmc.dbaccess.CancelSignal;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.serversync.apis.ServerTimeChecker;


/**
 * Implementing SdCardStateMonitor.SdCardStateListener lets a card state change cancel the running
 * load task through onSdCardStateChanged.
 */
@SuppressWarnings("deprecation")
public class BookShelfApp extends BaseActivity implements SdCardStateMonitor.SdCardStateListener {

    /**
     * One book row in the list. The selected flag stores the favourite state: changeFavorite
     * toggles it for every row with the same content id, and showOptionMenu reads it to pick the
     * favourite menu icon and title.
     */
    public static class BookEntry {
        public boolean selected;
        public ContentItem book;
    }

    /**
     * Registered in onStart on the periodical-downloaded URI and removed in onStop. It only sets a
     * bit in mIsDataChanged; onResume tests that bit, reloads the current list when it is set, and
     * then resets the mask to zero.
     */
    private class PeriodicalDataObserver extends ContentObserver {
        PeriodicalDataObserver() {
            // The Handler binds the notifications to the looper of the thread that builds the
            // observer, which is the main thread in onStart, so onChange and the flag write run
            // there.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // OR-ing keeps any other bits and makes repeated notifications before the next resume
            // collapse into a single reload.
            mIsDataChanged = mIsDataChanged | PERIODICAL_CHANGED;
            Logger.logInfo(TAG, "received periodical data changed!");
        }
    }

    // Inter-Activity communication parameter names and value names
    private static final String MTD_KEY_ID = "ID";
    /**
     * These names match the literal extra keys used elsewhere: getParamTarget reads "ID" and
     * "Mode", and startViewer writes "ContentID", "MarkerID" and "Mode" with the value "back".
     */
    private static final String MTD_KEY_MODE = "Mode";
    private static final String MTD_KEY_CONTENT_ID = "ContentID";
    private static final String MTD_KEY_MARKER_ID = "MarkerID";
    private static final String MTD_KEY_INITIAL = "Initial";
    private static final String MTD_VALUE_BACK = "back";

    // 本アプリを表現する文字列
    private final static String TAG = "BookShelfApp";

    // 呼出しモード
    /** タイトル⼀覧 */
    private static final String MODE_TITLE_LIST = "TitleList";
    /** マーカー⼀覧 */
    private static final String MODE_MARKER_LIST = "MarkerList";
    /** 直前画面 */
    private static final String MODE_BACK = "back";

    // サブレイヤー
    /** 第⼀層 */
    private static final int LAYER_FIRST = 1;
    /** 第⼆層 */
    private static final int LAYER_SECOND = 2;
    /** 検索⼀覧 */
    private static final int LAYER_SEARCH = 3;
    /** マーカー⼀覧 */
    private static final int LAYER_MARKER = 4;
    /** 書籍詳細 */
    private static final int LAYER_BOOK_INFO = 5;

    // レイアウト種別
    /** 基本リスト */
    private static final int LAYOUT_BASIC_LIST = 0;
    /** 書籍詳細 */
    private static final int LAYOUT_BOOK_INFO = 1;
    /** 検索結果⼀覧 */
    private static final int LAYOUT_RESULT_LIST = 2;
    /** マーカー⼀覧 */
    private static final int LAYOUT_MARKER_LIST = 3;

    // アニメーション種別
    /** アニメーション種別 - 無し */
    private static final int ANIMATION_NO = -1;
    /** アニメーション種別 - スライド再生 左⽅向へ */
    private static final int ANIMATION_TRANSLATE_LEFT = 0;
    /** アニメーション種別 - スライド再生 右⽅向へ */
    private static final int ANIMATION_TRANSLATE_RIGHT = 1;
    /** アニメーション種別 - タブ切替時の回転 */
    private static final int ANIMATION_TAB_CHANGE_ROTATE = 2;
    /** アニメーション種別 - 期限切れ削除時の回転 */
    private static final int ANIMATION_EXPIRED_DEL_ROTATE = 3;
    /** アニメーション種別 - スライド再生 下⽅向へ */
    private static final int ANIMATION_TRANSLATE_DOWN = 4;

    // 補完用係数
    private static final float INTERPOLATOR_FACTOR = 4.0f;

    // for shortcutlist
    private static final int SHORTCUT_ID_BOOKINFO = 0;
    /**
     * The option menu's select listener in showOptionMenu uses these same values: 0 book info, 1
     * favourite, 2 secret, 3 delete, 4 share and 5 book store search.
     */
    private static final int SHORTCUT_ID_FAVORITE = 1;
    private static final int SHORTCUT_ID_SECRET = 2;
    private static final int SHORTCUT_ID_DROP = 3;
    private static final int SHORTCUT_ID_SHARE = 4;
    private static final int SHORTCUT_ID_SEARCHSERIES = 5;

    // 起動Activity
    private static final String CLASS_NAME_VIEWER = "jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity";
    /**
     * startToDeskAnimation starts the desk activity by this same class name written as a literal.
     */
    private static final String CLASS_NAME_DESK = "jp.co.welrirel.exapps.deskapp.DeskApp";

    // メニューキーの動作
    private static final int MENU_KEY_BEHAVIOR_NOP = 0;
    /**
     * getMenuKeyBehavior returns these values, and onKeyUp shows a toast for 1, opens a menu for 2
     * and does nothing for 0.
     */
    private static final int MENU_KEY_BEHAVIOR_SHOW_TOAST = 1;
    private static final int MENU_KEY_BEHAVIOR_SHOW_MENU = 2;

    // 定数
    /** リスト間Dividerの高さ */
    private final static int LIST_DIVIDER_HEIGHT = 0;
    /**
     * Row 0 of the basic list is never shown as a book. getPosition returns the array index plus
     * one, setBasicListData defaults to position 1, and the scroll listener snaps the list back to
     * row 1 when a touch scroll reaches the top.
     */
    private final static int POSITION_DISP_START = 1;
    /**
     * The bit PeriodicalDataObserver sets in mIsDataChanged. onResume tests the same bit as 0x100
     * and compares it with 256, which is the same value.
     */
    private final static int PERIODICAL_CHANGED = 0x00000100;
    /**
     * The same count that SearchResultLoadTask.onProgressUpdate compares against, as a literal,
     * before it shows the result-overload dialog.
     */
    private static final int MAX_SEARCH_RESULT_NUM = 200;
    /**
     * ListDataLoadTask compares the ServerTimeChecker result against 0, written as a literal, to
     * decide whether expired contents are cleaned.
     */
    private static final int STATUS_SUCCESS = 0;

    /** 書棚UIグループ */
    private BookshelfScrollView mBookshelfScrollView;

    /** タブグループ:タブ */
    private BookshelfTabView mTabView;

    /**
     * Created lazily by getListViewAdapter and shared by all tabs, each of which is pointed at it
     * through setAdapter. deleteUIComponents clears and drops it so the next getter call builds a
     * fresh one.
     */
    private BookshelfListAdapter mListAdapter;
    /**
     * The last touch event on the list, stored by mOnTouchListener. The long-click handler refuses
     * to act when it is null or has more than one pointer.
     */
    private MotionEvent mMotionEvent;
    /**
     * The load task now running. loadDatas cancels an unfinished one before starting another, and
     * onStop, onSdCardStateChanged and the searching dialog's dismiss listener cancel it too.
     */
    private AsyncTask<Void, Void, Integer> mTask;

    /**
     * Filled in by setListAndBookDetailLayoutHeight from the window's visible display frame. The
     * width sizes the tab view and list items; the height is the base of every list height
     * computed in setCurrentLayout.
     */
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;

    // コモンダイアログ
    /** CommonDialog:データベース操作エラー */
    private AlertDialog mDBOperationErrorDialog;
    /** CommonDialog:PDF 読込エラーダイアログ */
    private AlertDialog mPDfReadErrorDialog;
    /** CommonDialog:SDカードメモリフルダイアログ */
    private AlertDialog mSDCardFullDialog;
    /**
     * Rebuilt on every getDeleteConfirmDialog call because its listeners capture the id, position
     * and entry to delete. The empty-result and expired dialogs are built once and then reused.
     */
    private AlertDialog mDeleteConfirmDialog;
    private AlertDialog mEmptySearchResultDialog;
    private AlertDialog mLimitDateExpiredDialog;

    /**
     * Posts showScrollbar back onto the main message queue. ListDataLoadTask.onPostExecute sends
     * it an empty message when a marker list has been loaded.
     */
    private Handler mShowScrollbarHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showScrollbar();

        }
    };

    /** PeriodicalDataObserver */
    private PeriodicalDataObserver mPeriodicalDataObserver;

    /** 初回起動リスト初期化フォグ */
    private boolean mIsFirstInitList = true;

    /**
     * Bit mask of pending data changes. Only PERIODICAL_CHANGED is set in this class, and onResume
     * clears the whole mask after checking it.
     */
    private int mIsDataChanged = 0;

    // キーボード状態
    /** Softキーボード状態:非表⽰ */
    public static final int SOFT_KEYBOARD_STATE_HIDE = 0;
    /** Softキーボード状態:表⽰ */
    public static final int SOFT_KEYBOARD_STATE_SHOW = 1;
    /**
     * 0x11 is 17, the literal that showFakeList and onKeyUp compare against. showFakeList sets
     * this state, and keyboardShowHideHandler promotes it to SOFT_KEYBOARD_STATE_SHOW once the
     * scroll view reports that the keyboard pushed the layout.
     */
    public static final int SOFT_KEYBOARD_STATE_SHOWING = 0x11;
    // キーボード状態
    public int mSoftKeyBoardState = SOFT_KEYBOARD_STATE_HIDE;

    // キーボードを閉じた後にデスクへ戻る
    private boolean mIsToDesk = false;
    // キーボードを閉じた後に前の画面へ戻る
    private boolean mIsGoback = false;
    /**
     * Set when the search field's context menu has entries. The next touch-up then clears it and
     * re-enables the buttons instead of showing the fake list.
     */
    private boolean mIsSearchTextContMenuShow = false;
    /**
     * One flag per tab id 0 to 4; true means that tab's data must be queried again.
     * initBookShelfByMode, deleteExpiredContents and execDeleteAnimation set every entry, and
     * onTabChanged clears the entry of the tab it has just shown.
     */
    private boolean[] mIsQueryDB = new boolean[5];

    /**
     * While true, mOnTouchListener consumes every touch on the list before anything else runs.
     */
    private boolean mIsScreenChanging = false;
    private boolean mIsOrientationLandscape = false;

    /**
     * The top of the visible display frame, taken as the status bar height in
     * setListAndBookDetailLayoutHeight.
     */
    private int mStatusBarHeight = 0;

    /** サムネイルリストのクリックイベントリスナー */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        // Ignores taps during animations, searches or scrolls. It saves the search text and tapped
        // position in the tab state so a later return can rebuild the same list. It then
        // dispatches on the row's item: a book of type 5 or a non-book item opens the next layer,
        // while other books and marker entries open the viewer.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (isAnimationExecuting() || isSearching() || isScrolling()) {
                return;
            }

            if (view == null) {
                return;
            }

            AbsTabState tab = mTabStateProcess.getTab(mTabStateProcess.getCurrentTabId());

            // A blank or missing search field gives an empty searchId, and that blank value is
            // what initBookShelfByMode later restores into the field.
            String searchId = (mSearchText != null) ? mSearchText.getText().toString().trim() : "";
            if (searchId == null || "".equals(searchId.trim())) {
                searchId = "";
            }
            tab.searchId = searchId;
            tab.position = position;
            // top is reset so a restored list puts the saved position at the very top, with no
            // pixel offset.
            tab.top = 0;

            // Rows without a holder are not item rows and are ignored.
            BookshelfListAdapter.ViewHolder holder = (BookshelfListAdapter.ViewHolder) view.getTag();
            if (holder == null) {
                return;
            }

            Object ei = holder.item;
            if (ei != null) {
                if (ei instanceof BookEntry) {

                    // Type 5 is compared against LAYER_BOOK_INFO, which has the value 5. getId
                    // also marks type 5 rows on tab 0 as series rows, so such a row opens its own
                    // list instead of the viewer.
                    if (((BookEntry) ei).book.getType() == LAYER_BOOK_INFO) {
                        // 該当リストアイテムの詳細情報は表示させず、1つ前の階層で該当リストアイテムからさらにリストアップ表示をさせます
                        BookshelfListView listView = getListView();
                        // The new layer's list starts at row 1, the first real item, because row 0
                        // is not used for items.
                        listView.setSelection(POSITION_DISP_START);
                        enterNextLayer(ei);
                    } else {
                        // Remembered so an expired-date dialog opened by startViewer can reset
                        // this row's background when OK is pressed.
                        mSelectedView = view;

                        startViewer(ei);
                    }
                } else if (ei instanceof InfoEntry) {
                    mSelectedView = view;

                    startViewer(ei);
                } else {
                    BookshelfListView listView = getListView();
                    listView.setSelection(POSITION_DISP_START);
                    enterNextLayer(ei);
                }
            }

        }
    };

    /**
     * Handles D-pad or trackball focus. While an option menu is shown it does nothing, so the
     * highlighted row cannot change under the menu. Otherwise it records the position and the row
     * view, which getMenuKeyBehavior reads when the menu key is pressed.
     */
    AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            if (!mIsMenuShow) {
                if (view == null) {
                    return;
                }

                Logger.logDebug(TAG, "onItemSelected");
                mTabStateProcess.getTab(mTabStateProcess.getCurrentTabId()).position = position;

                BookshelfListAdapter.ViewHolder holder = (BookshelfListAdapter.ViewHolder) view.getTag();
                if (holder != null && holder.item != null) {
                    mSelectedView = view;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // With nothing selected, the menu key falls back to the toast path in
            // getMenuKeyBehavior.
            mSelectedView = null;
        }

    };

    /**
     * Set by the option menus' visibility listeners. While true, selection changes and D-pad or
     * trackball input are ignored.
     */
    private boolean mIsMenuShow;

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        // For lists without a header, it tracks over-scroll: when a fling comes to rest it asks
        // the list to bounce, and a touch scroll forces a redraw and keeps row 0 out of view. Any
        // fling or touch scroll then sets adapter.isRefreshing, which isScrolling() reports, and
        // disables the buttons until mOnScrollStopListener turns them back on.
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            BookshelfListAdapter adapter = getListViewAdapter();
            if (!adapter.hasHeader) {
                BookshelfListView listView = getListView();
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (listView.overscrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        listView.checkBounce();
                    }

                } else {
                    // The last non-idle state is kept so the idle branch can tell whether the
                    // motion that just ended was a fling.
                    listView.overscrollState = scrollState;
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        adapter.notifyDataSetChanged();

                        if (listView.getFirstVisiblePosition() <= 1) {
                            listView.setSelection(1);
                        }
                    }
                }
            }

            // The idle state has no case here; mOnScrollStopListener clears the flag and
            // re-enables the buttons.
            switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
                Logger.logDebug(TAG, "SCROLL_STATE_FLING");

                adapter.isRefreshing = true;
                showScrollbar();
                setAllButtonEnabled(false);
                break;
            }
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
                Logger.logDebug(TAG, "SCROLL_STATE_TOUCH_SCROLL");
                adapter.isRefreshing = true;
                showScrollbar();
                setAllButtonEnabled(false);
                break;
            }
            default:
                break;

            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }

    };

    /** サムネイルリスト上のアイテムに対するロングクリックイベントのリスナー */
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        // Returns true, consuming the press, whenever input is blocked, so a long press during an
        // animation, search, scroll or multi-touch does nothing. It also scrolls a partly hidden
        // row fully into view before opening its menu.
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (isScrolling() || isAnimationExecuting() || isSearching()|| mMotionEvent == null || mMotionEvent.getPointerCount() > 1 || view == null) {
                return true;
            }
            final BookshelfListView listView = getListView();
            listView.listenerNotified = true;
            listView.resetSelection = true;
            final int lastVisiblePosition = listView.getLastVisiblePosition();

            // 押されたアイテムが画面からはみ出している場合は全体が見える位置へ移動する
            final int delta = view.getBottom() - listView.getHeight() + listView.getPaddingBottom();
            int top = view.getTop();
            if (top < 0) {
                listView.setSelectionFromTop(position, 0);
            } else if (delta > 0 && position == lastVisiblePosition) {
                listView.setSelectionFromTop(position, listView.getHeight() - view.getHeight() - listView.getPaddingBottom());
            }

            // The menu actions read this position later: delete and secret use it as is, and
            // favourite subtracts one to get the array index.
            mTabStateProcess.getTab(mTabStateProcess.getCurrentTabId()).position = position;

            BookshelfListAdapter.ViewHolder holder = (BookshelfListAdapter.ViewHolder) view.getTag();
            if (holder != null) {
                Object ei = holder.item;
                if (ei != null) {
                    mSelectedView = null;
                    if (ei instanceof BookEntry) {
                        BookEntry bookEntry = (BookEntry) ei;
                        ContentItem book = bookEntry.book;
                        // Series rows (type 5) get no menu, and the long press is left unconsumed.
                        if (book.getType() == LAYER_BOOK_INFO) {
                            return false;
                        } else {
                            mSelectedView = view;
                            // Expired books get the expiry dialog instead of a menu, and the row
                            // stays in mSelectedView for that dialog's OK handler.
                            if (isLimitDateExpired(book)) {
                                showLimitDateExpiredDialog();
                                return true;
                            }
                            showOptionMenu(bookEntry);
                        }
                    } else if (ei instanceof InfoEntry) {
                        mSelectedView = view;
                        InfoEntry infoEntry = (InfoEntry) ei;
                        showOptionBookmarkMenu(infoEntry);
                    } else {
                        return false;
                    }
                }
            }

            return true;
        }
    };

    /**
     * サムネイルリストのスクロール停止時のリスナー
     */
    private EBookListView.ScrollStopListener mOnScrollStopListener = new EBookListView.ScrollStopListener() {
        @Override
        public void onScrollStop() {
            Logger.logInfo(TAG, "SCROLL_STATE_IDLE");

            BookshelfListAdapter adapter = getListViewAdapter();
            adapter.isRefreshing = false;

            setAllButtonEnabled(true);
        }
    };

    /** オブジェクトに対するタッチイベントリスナー */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mIsScreenChanging) {
                return true;
            }

            mMotionEvent = event;
            // 書棚を触った場合、ListViewのLongClickをTrue設定
            BookshelfListView listView = getListView();
            listView.setLongClickable(true);

            return isAnimationExecuting() || isSearching();
        }
    };

    // RETURNボタンのクリックイベント
    private CommonButton.ReturnClickListener mOnReturnClickListener = new CommonButton.ReturnClickListener() {
        @Override
        public void onReturnClick(Bundle optionInfo) {
            mCommonButton.returnButton.setPressed(false);
            startToDeskAnimation();
        }
    };

    // データロードhandle
    private Handler loadDatasHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // 本棚データ表⽰更新
            initBookShelfByMode();
        }
    };

    private Handler keyboardShowHideHandler = new Handler() {
        // The intercept layout and scroll view send messages here when the keyboard may have
        // appeared or gone. A scroll offset of 0 is read as "keyboard closed": the real list comes
        // back and any action deferred until the keyboard closed runs. Any other offset turns the
        // showing state into shown.
        @Override
        public void handleMessage(Message msg) {
            if (mBookshelfScrollView.getScrollY() == 0) {
                // The search field loses focus only when no hardware keyboard is open, so typing
                // on an open keyboard keeps its focus.
                if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
                    mSearchText.clearFocus();
                }

                hideFakeList();

                mSoftKeyBoardState = SOFT_KEYBOARD_STATE_HIDE;
                // Set only for a request to go to the desk after the keyboard hides; it is
                // consumed here exactly once.
                if (mIsToDesk) {
                    mIsToDesk = false;
                    toDesk();
                }

                // A deferred back wins. The deferred search runs only when no back is pending, so
                // one message performs at most one of the two.
                if (mIsGoback) {
                    mIsGoback = false;
                    back(null);
                } else if (mIsExecuteSearch) {
                    doSearch(mSearchText.getText().toString().trim());
                    mIsExecuteSearch = false;
                }
            } else {

                if (mSoftKeyBoardState == SOFT_KEYBOARD_STATE_SHOWING) {
                    mSoftKeyBoardState = SOFT_KEYBOARD_STATE_SHOW;
                    setAllButtonEnabled(true);
                }
            }
        }

    };

    // 選択された書籍のマーカー一覧を表示する
    public Handler mBookmarkHandler = new Handler() {
        // The adapters send this handler a message with the row position in arg1 when a book's
        // marker button is pressed. Expired books show the expiry dialog. Otherwise, when input is
        // free, the current list is pushed to history with offset 0 and the tab switches to that
        // book's marker list with an upward slide.
        @Override
        public void handleMessage(Message msg) {
            // arg1 is the adapter position, which is also what the tab state stores as position.
            Object item = getListViewAdapter().getItem(msg.arg1);
            if (item instanceof BookEntry) {
                ContentItem book = ((BookEntry) item).book;
                if (isLimitDateExpired(book)) {
                    showLimitDateExpiredDialog();
                    return;
                }
                if (!isAnimationExecuting() && !isSearching() && !isScrolling()) {
                    AbsTabState tab = mTabStateProcess.getTab(mTabStateProcess.getCurrentTabId());
                    tab.position = msg.arg1;
                    String searchText = mSearchText.getText().toString();
                    if (searchText == null || "".equals(searchText.trim())) {
                        searchText = "";
                    }
                    tab.searchCondition = searchText;
                    // The last argument, 0, ends up in the seriesFlag slot when backToPreLayer
                    // restores this bundle.
                    Bundle bundle = tab.createBundle(tab.layoutType, tab.layer, tab.position, 0, tab.titleBarText, tab.dataCondition,
                            tab.markerId, searchText, 0);
                    getCommonButton().pushHistory(bundle);
                    // The group name is kept only when the tab is on the second layer.
                    String groupName = tab.layer == LAYER_SECOND ? book.getGroupName() : "";
                    setTitleBarText(getString(ResourceIds.string.bookmark_list_title));
                    BookshelfListView listView = getListView();
                    execTranslateUpAnimation(listView);
                    // The marker list layout does not read the second argument.
                    setCurrentLayout(LAYOUT_MARKER_LIST, tab.layer);
                    // In setState's argument order, as used in backToPreLayer, the content id
                    // becomes dataCondition, groupName goes into the markerId slot and the search
                    // text into searchId. Position -1 means no saved row, so the list opens at its
                    // start.
                    tab.setState(LAYOUT_MARKER_LIST, LAYER_MARKER, -1, 0, getString(ResourceIds.string.bookmark_list_title), book.getContentId(),
                            groupName, searchText, "", "", 0);
                    // true asks for a refreshed query of the marker header and list for this
                    // content id.
                    setBookMarkDetailAndListData(tab.dataCondition, true);
                }
            }
        }
    };

    /**
     * Starts as the intent's "ID" extra and is replaced by every setBookMarkDetailAndListData
     * call. Marker-list mode queries it, and it becomes the ContentID sent to the viewer from that
     * mode.
     */
    private String mContentsId;

    private ImageView mAnimImg;
    /**
     * Chooses the transition setNewListData runs: 0 slides as the bookshelf, 1 slides as a list, 2
     * and 3 rotate rows, and any other value, such as -1 or 4, just loads the data. The values
     * match the ANIMATION_* constants.
     */
    private int mAnimationType;
    private BookshelfListView mBookInfoListView;
    private LinearLayout mDetailBookLayout;
    private LinearLayout mSearchLayout;
    private LinearLayout mMarkerContentView;
    /**
     * Created in initUIComponents before addUIComponents, because getTabView registers the five
     * tab states into it by id.
     */
    private TabStateManager mTabStateProcess;

    /**
     * Owned copies of drawing caches used as animation snapshots. recycleBitmap frees both, and
     * each snapshot method calls it before making a new copy.
     */
    private Bitmap mDrawingCacheBitmap;
    private Bitmap mTranslateDrawingCacheBitmap;
    /**
     * Set whenever animations are handed to the list view through setParam.
     */
    public boolean mIsStartTranslateAnimation;

    private CommonDialog mSearchingDialog;
    private CommonDialog mLoadingDialog;

    private CommonButton mCommonButton;

    // 本棚リスト
    public BookshelfListView mListView;

    private LinearLayout mSearchBar;

    private LinearLayout mListSearchLayout;

    /** 本棚検索テキスト */
    public EditText mSearchText;
    // 虫眼鏡fl
    private ImageButton mSearchButton;
    // リストビューLinear
    private LinearLayout mListLayout;
    /** コモンボタンレイアウト */
    private LinearLayout mCommonButtonLayout;
    /** タブレイアウト */
    private LinearLayout mTabLayout;
    /** 書籍詳細／マーカー情報レイアウト */
    private LinearLayout mDetailMarkLayout;

    /** コモンボタンを除くレイアウト */
    private LinearLayout mCommonButtonExceptLayout;

    /**
     * The root layout. It receives the touch hit paths, the keyboard handler and the size-change
     * listener. The listener is removed once the search field is touched or the viewer starts.
     */
    private InterceptLayout mInterceptLayout;

    // リストの高さ
    public int mListLayoutHeight = 0;

    /**
     * The launch mode from the intent: "back" to restore the saved state, "MarkerList" when opened
     * from the viewer to show markers, "TitleList" to also clean expired contents on the first
     * load, or anything else to start fresh.
     */
    private String mMode;

    /**
     * True after onCreate or onNewIntent and false after onPause. onStart schedules a reload and
     * registers the observer only when it is true, so an ordinary stop and start keeps the current
     * list.
     */
    private boolean mIsCreated;

    /**
     * onPause saves the tab id and history only when this is true. It is set when going to the
     * viewer and cleared when leaving for the desk.
     */
    private boolean mIsSaveHistoryData;

    /**
     * Tells onResume that the viewer was started, so the list must be rebuilt in "back" mode from
     * the saved preferences.
     */
    private boolean mIsStartViewer;

    private FrameLayout mAnimationLayout;

    /**
     * isAnimationExecuting counts this flag, so all input stays blocked while the activity is
     * leaving. startViewer clears it again when an expired book keeps the viewer from opening, and
     * onResume clears it after the viewer returns.
     */
    private boolean mIsQuitAnimating;

    /**
     * スリープ解除をモニターするためのreceiver
     */
    private BroadcastReceiver mKeyguardReceiver;

    /**
     * Mirrors the search field's focus. With no row selected, a focused field makes the menu key
     * do nothing, and a hardware keyboard closing while it is focused brings up the soft keyboard.
     */
    private boolean   mIsSearchTextGetFocus;

    /**
     * Lets only one dialog show at a time: each show method returns early while it is set, and the
     * dismiss listeners or removal helpers clear it.
     */
    private boolean mIsDialogShow;

    private AlertDialog mResultOverLoadDialog;

    private InputMethodManager mImm;

    /**
     * A search requested while the soft keyboard is shown; keyboardShowHideHandler runs it once
     * the keyboard has closed.
     */
    private boolean mIsExecuteSearch;

    /**
     * Backs isSearching(). processSearch sets it and removeSearchingDialog clears it.
     */
    private boolean mIsExecuteSearching;

    /**
     * Lets only the first item picked in an option menu act; each show resets it.
     */
    private boolean mIsMenuItemClick;

    /**
     * Shared by the delete-confirm and expiry dialogs. It stops a double press on OK, and it tells
     * the dismiss listener that OK has already cleared the selection.
     */
    private boolean mIsOkClick;

    private OptionMenu mOptionMenu;

    private OptionMenu mOptionBookmarkMenu;

    /**
     * The row view the menus and dialogs act on. Rows are FrameLayouts, and their first child gets
     * the selected, normal or search background.
     */
    private View mSelectedView;

    private boolean mIsPaused;

    /**
     * Order matters here. setSearchBar creates mSearchText and mImm, which later code uses without
     * checks. The layout-height pass sets mScreenWidth before the tab view and list are built from
     * it. The common button must exist before setUigroupTouchListener reads its ids.
     */
    private void addUIComponents() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -1);
        setSearchBar();
        setListAndBookDetailLayoutHeight();
        mCommonButtonLayout.addView(getCommonButton(inflater));
        mTabLayout.addView(getTabView(inflater), params);
        setUigroupTouchListener();
        mDetailMarkLayout.addView(getMarkContentInfoView(inflater), params);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, -1);
        mListLayout.addView(getListView(inflater), listParams);
    }

    /**
     * Blocked while the first load, an animation, a scroll or a search is running. With no bundle
     * given, the top of the history stack is popped. Marker-list mode returns to the viewer, a
     * non-empty bundle restores the previous layer, and an empty history leaves for the desk.
     */
    private void back(Bundle bundle) {
        if (mIsFirstInitList || isAnimationExecuting() || isScrolling() || isSearching()) {
            return;
        }
        if (bundle == null) {
            Stack<Bundle> historyStack = mCommonButton.getHistoryStack();
            if (historyStack != null && !historyStack.isEmpty()) {
                bundle = historyStack.pop();
            }
        }
        if (MODE_MARKER_LIST.equals(mMode)) {
            mIsQuitAnimating = true;
            String[][] params = new String[1][2];
            params[0][0] = MTD_KEY_MODE;
            params[0][1] = MTD_VALUE_BACK;
            if (mSearchText != null) {
                mImm.hideSoftInputFromWindow(mSearchText.getApplicationWindowToken(), 0);
            }
            // In marker-list mode the history is not used, and back always returns to the viewer.
            startBackToViewerAnimation();
        } else if (bundle != null && !bundle.isEmpty()) {
            mImm.hideSoftInputFromWindow(mSearchText.getApplicationWindowToken(), 0);
            backToPreLayer(bundle);
        } else {
            mIsQuitAnimating = true;
            startBackToDeskAnimation();
        }
    }
    
    /**
     * 前の状態に戻る動作
     * @param bundle
     */
    private void backToPreLayer(Bundle bundle) {
        TabStateManager tsp = mTabStateProcess;
        AbsTabState tas = tsp.getTab(tsp.getCurrentTabId());
        
        tas.titleBarText = bundle.getString("titleBarText");
        if(tas.layoutType == LAYOUT_BASIC_LIST){
            // 1 is ANIMATION_TRANSLATE_RIGHT, which setNewListData, called through initListData,
            // runs as a list slide.
            mAnimationType = 1;
            setTitleBarText(tas.titleBarText);
        } else if(tas.layoutType == LAYOUT_BOOK_INFO
                || tas.layoutType == LAYOUT_MARKER_LIST
                || tas.layoutType == LAYOUT_RESULT_LIST){
            //アニメーションを開始
            mAnimationType = 4;
            // 4 is ANIMATION_TRANSLATE_DOWN. setNewListData has no case for it, so the down slide
            // is started here, and the title is set when it ends.
            BookshelfListView listView = getListView();
            execTranslateDownAnimation(listView);
        } else {
            mAnimationType = -1;
            setTitleBarText(tas.titleBarText);
        }
        
        //前の階層情報を退避
        String   befDataCondition = tas.dataCondition;
        String       befMarkerId = tas.markerId;
        int        startLayoutType = tas.layoutType;
        //画面情報復帰
        setCurrentLayout(bundle.getInt("layout"),
                tas.layoutType);
        tas.setState(bundle.getInt("layout"),
                bundle.getInt("layer"),
                bundle.getInt("position"),
                bundle.getInt("top"),
                bundle.getString("titleBarText"),
                bundle.getString("dataCondition"),
                bundle.getString("markerId"),
                bundle.getString("searchId"),
                befDataCondition,
                befMarkerId,
                bundle.getInt("seriesFlag"));
        if(tas.layoutType == LAYOUT_BASIC_LIST){
            // Read before initListData so the stale flag of the current tab decides whether its
            // data is queried again.
            boolean isQuery = mIsQueryDB[mTabStateProcess.getCurrentTabId()];
            
            //検索リストをクリア
            if (startLayoutType == LAYOUT_RESULT_LIST) {
                clearSearchResultObj();
            }
            
            //メイン処理へ
            initListData(isQuery);
            BookshelfListAdapter ls = this.getListViewAdapter();
            // A second layer that has become empty, for example after deletions, is skipped by
            // going back once more. The snapshot and drawing cache are released first, because no
            // animation will end to release them.
            if (tas.layer == LAYER_SECOND &&
                ls.items.length == 0) {

                //データがない場合は戻る
                ls.isScrolling = false;
                mCommonButtonExceptLayout.destroyDrawingCache();
                mCommonButtonExceptLayout.setDrawingCacheEnabled(false);
                mAnimImg.setVisibility(View.INVISIBLE);
                mCommonButtonExceptLayout.setBackgroundResource(0);
                mAnimImg.setImageBitmap(null);
                recycleBitmap();
                back(null);
            } else if (tas.layer == LAYER_FIRST) {
                mIsQueryDB[mTabStateProcess.getCurrentTabId()] = false;
            }
        }else{
            // Any restored layout other than a basic list re-runs the saved search condition and
            // rebuilds its list.
            try {
                tas.querySearchList(this,tas.searchCondition);
            }catch(SQLiteFullException e){
                Logger.logError("BookShelfApp", e);
                this.showSDCardFullDialog();
            }catch (Exception e){
                Logger.logError("BookShelfApp", e);
            }
            // getPosition returns 1 when the row that was left is not found or nothing is saved,
            // so the list shows its first item with no offset.
            int infFlag = getPosition(befDataCondition,befMarkerId);
            //位置が1の場合はtopをリセットする
            if(infFlag==1){
                tas.top = 0;
            }
            
            tas.setSearchListData(infFlag);
        }
    }
    
    /**
     * 画像データをキャッシュする
     */
    private void cacheImages(){
        // Preloads thumbnails for first-layer book tabs only: 0 titles, 2 markers and 3 clips.
        // Tabs 1 and 4 hold authors and folder pairs, which have no book images. It is called
        // after each basic query and from ListDataLoadTask.
        TabStateManager tsp = mTabStateProcess;
        AbsTabState tas = tsp.getTab(tsp.getCurrentTabId());
        
        //1階層目以外の場合は何もしない
        if(tas.layer != LAYER_FIRST){
            return;
        }

        BookshelfListAdapter ls = this.getListViewAdapter();
        if(mTabStateProcess.getCurrentTabId() == 0){
            ls.preloadBitmaps(((TitleTabState)tas).titleItems);
        }else if(mTabStateProcess.getCurrentTabId() == 2){
            ls.preloadBitmaps(((MarkerTabState)tas).bookmarkItems);
        }else if(mTabStateProcess.getCurrentTabId() == 3){
            ls.preloadBitmaps(((MyclipTabState)tas).clipItems);
        }
    }
    
    /**
     * お気に入りの状態変更に伴う処理
     * @param contentId
     * @param favorite - お気に入りか否か
     */
    private void changeBuffersFavorite(String contentId, boolean favorite) {
        // Updates the favourite flag in the stored arrays of tabs 0, 2 and 3 for every row with
        // this content id, so those tabs show the new state without another query. Arrays that are
        // still null, meaning not yet loaded, are skipped.
        BookEntry[] books;
        
        books = ((TitleTabState)mTabStateProcess.getTab(0)).titleItems;
        if(books != null) {
            int length = books.length;
            for(int i = 0; i < length; ++i) {
                if(contentId.equals(books[i].book.getContentId())) {
                    books[i].selected = favorite;
                }
            }
        }
        
        books = ((MarkerTabState)mTabStateProcess.getTab(2)).bookmarkItems;
        if(books != null) {
            int length = books.length;
            for(int i = 0; i < length; ++i) {
                if(contentId.equals(books[i].book.getContentId())) {
                    books[i].selected = favorite;
                }
            }
        }
        
        books = ((MyclipTabState)mTabStateProcess.getTab(3)).clipItems;
        if(books != null) {
            int length = books.length;
            for(int i = 0; i < length; ++i) {
                if(contentId.equals(books[i].book.getContentId())) {
                    books[i].selected = favorite;
                }
            }
        }
    }
    
    /**
     * お気に入り状態を切り替える
     */
    private void changeFavorite(final BookEntry be, int rawPosition) {
        // Toggles favourite for the tapped book and for every other row with the same content id.
        // It writes the database first, then updates the flags in the rows, and only then changes
        // the list. Every adapter item is cast to BookEntry, so this works only on book lists.
        final BookshelfListAdapter ls = this.getListViewAdapter();
        Object[] items = ls.items;
        final ArrayList<BookEntry> sameBooks = new ArrayList<BookEntry>();
        final ArrayList<ContentItem> sameBookItems = new ArrayList<ContentItem>();
        boolean wasSucceed;
        
        // 同じIDを持つ本があればそれを取得する
        ContentItem book = be.book;
        final String contentId = book.getContentId();
        for(Object o : items) {
            final BookEntry entry = (BookEntry) o;
            // Rows are collected only when the tapped book's content type is not 5.
            if( !contentId.equals(entry.book.getContentId()) || book.getContentType() == 5 ) {  // 種別5は除外
                continue;
            }
            sameBooks.add(entry);
            sameBookItems.add(entry.book);
        }
        ContentItem[] sameBookItemsArray = sameBookItems.toArray(new ContentItem[sameBookItems.size()]);
        
        // DB更新
        try {
            // An entry not yet marked is added through updateContentTags; an entry already marked
            // is removed through deleteContentsAndNotify. Both receive all rows with the same id.
            if(!be.selected) {
                Logger.logInfo("BookShelfApp", "addToFavorite");
                // お気に入りを追加する
                wasSucceed = ContentQueries.updateContentTags(this, sameBookItemsArray);
            } else {
                Logger.logInfo("BookShelfApp", "removeFromFavorite");
                // お気に入りを削除する
                wasSucceed = ContentQueries.deleteContentsAndNotify(this, sameBookItemsArray);
            }
        }catch(SQLiteFullException e){
            this.showSDCardFullDialog();
            Logger.logError("BookShelfApp", e);
            return;
        }catch(Exception e){
            Logger.logError("BookShelfApp", e);
            wasSucceed = false;
        }
        
        if(!wasSucceed) {
            showDBOperationErrorDialog();
            return;
        }
        
        /*
         * 現在の表示状態を確認し、表示状態に応じて「表示状態の更新」「セカンダリデータの変更」「バッファデータの更新」をする
         */
        TabStateManager tsp = mTabStateProcess;
        final AbsTabState tas = tsp.getTab(tsp.getCurrentTabId());
        // On tab 4, second layer, with an empty condition, removing a favourite also removes the
        // row from the list. rawPosition is the item index, which showOptionMenu gets by
        // subtracting one from the list position.
        if( mTabStateProcess.getCurrentTabId() == 4 && tas.layer == LAYER_SECOND && tas.dataCondition.equals("") ) {
            // タブ4、かつ、階層2、かつ、条件なしの場合は一覧から取り除く
            
            // 配列再生成
            final BookEntry[] newItems = new BookEntry[ls.items.length - 1];
            // The two copies skip index rawPosition. Example: 5 items and rawPosition 2 copy items
            // 0 to 1 and then 3 to 4 into a 4-slot array.
            System.arraycopy(ls.items, 0, newItems, 0, rawPosition);
            System.arraycopy(ls.items, rawPosition + 1, newItems, rawPosition, ls.items.length - rawPosition - 1);
            
            // 選択状態変更 (内部操作のみ更新)
            if( !be.selected ) {
                for( int i = 0; i < sameBooks.size(); ++i ) {
                    sameBooks.get(i).selected = true;
                }
                // プライマリ(バッファ)データ更新
                changeBuffersFavorite(be.book.getContentId(), true);
            } else {
                for( int i = 0; i < sameBooks.size(); ++i ) {
                    sameBooks.get(i).selected = false;
                }
                // プライマリ(バッファ)データ更新
                changeBuffersFavorite(be.book.getContentId(), false);
            }
            
            // The bounce animation takes the list position, so the row index is converted back by
            // adding one.
            startDeleteContentsAnimaition(rawPosition + 1);
            
            // セカンダリデータ変更 (表示に反映させる)
            ls.setItems(newItems);
            // リスト更新
            if(ls.items.length == 0 && tas.layer == LAYER_SECOND) {
                // A second layer left with no rows is closed by going back one level.
                back(null);
            } else {
                ls.notifyItemsChanged();
            }
        } else {
            // 選択状態変更 (内部操作のみ更新)
            if( !be.selected ) {
                for( int i = 0; i < sameBooks.size(); ++i ) {
                    sameBooks.get(i).selected = true;
                }
                // プライマリ(バッファ)データ更新
                changeBuffersFavorite(be.book.getContentId(), true);
            } else {
                for( int i = 0; i < sameBooks.size(); ++i ) {
                    sameBooks.get(i).selected = false;
                }
                // プライマリ(バッファ)データ更新
                changeBuffersFavorite(be.book.getContentId(), false);
            }
            
            // ここはセカンダリデータ 変更不要
            
            // 選択状態を更新
            refreshCurScreenListData();
        }
    }
    
    /**
     * 非表示フラグを変更
     */
    private void changeSecretFlag(ContentItem content, int rawPosition) {
        // Toggles the hidden flag: 0 means visible, so updateContent hides the book and
        // deleteContent shows it again. In restricted mode a newly hidden book is removed from the
        // list right after the update call, before its result is checked.
        boolean wasSucceed = false;
        
        // DB更新
        try{
            if(content.getSecretFlag() == 0) {
                Logger.logInfo("BookShelfApp", "addToSecret");
                // 非表示フラグを付加
                wasSucceed = ContentQueries.updateContent(this, content);
                FontSettings mFs = new FontSettings(this);
                // 設定が有効な場合のみ、削除アニメーションを行う
                if(mFs.isRestrictedMode()){
                    // 非表示になった場合は一覧からコンテンツを削除する
                    execDeleteAnimation(content.getContentId(), rawPosition, 0, 0, 0, 0);
                }
            }else{
                Logger.logInfo("BookShelfApp", "removeFromSecret");
                // 非表示フラグを除去
                wasSucceed = ContentQueries.deleteContent(this, content);
            }
        }catch(SQLiteFullException e){
            this.showSDCardFullDialog();
            Logger.logError("BookShelfApp", e);
            return;
        }catch(Exception e){
            // Any other exception leaves wasSucceed false, so the database error dialog is shown.
            Logger.logError("BookShelfApp", e);
        }
        
        if(!wasSucceed) {
            showDBOperationErrorDialog();
            return;
        }
    }
    
    /**
     * 変数初期化処理
     */
    private void clearBufferData(){
        // 各タブのプライマリデータを消す
        if(this.mTabStateProcess == null){
            return;
        }
        TitleTabState tt = (TitleTabState)mTabStateProcess.getTab(0);
        if(tt != null){
            tt.titleItems = null;
        }
        AuthorTabState at = (AuthorTabState)mTabStateProcess.getTab(1);
        if(at != null){
            at.authors = null;
        }
        MarkerTabState mt = (MarkerTabState)mTabStateProcess.getTab(2);
        if(mt != null){
            mt.bookmarkItems = null;
        }
        MyclipTabState cs = (MyclipTabState)mTabStateProcess.getTab(3);
        if(cs != null){
            cs.clipItems = null;
        }
        OtherTabState os = (OtherTabState)mTabStateProcess.getTab(4);
        if(os != null){
            os.tagItems = null;
        }

    }

    /**
     * 検索結果のリストをクリア
     */
    private void clearSearchResultObj() {
        // Nulls every result entry and then the array itself. After this the adapter's items is
        // null until a new list is set.
        BookshelfListAdapter ls = this.getListViewAdapter();
        if(ls.items != null){
            for(int i = 0 ;i<ls.items.length; i++){
                //検索結果をnullにする
                ls.items[i] = null;
            }
        }
        ls.items = null;
    }

    /**
     * 開いているダイアログを削除する
     */
    private void closeAllDialogs() {
        // メニューとダイアログを破棄
        if (mOptionMenu != null) {
            mOptionMenu.dismiss();
        }
        if (mOptionBookmarkMenu != null) {
            mOptionBookmarkMenu.dismiss();
        }
        removeLoadingDialog();
        removeSearchingDialog();
        if (mDBOperationErrorDialog != null && mDBOperationErrorDialog.isShowing()) {
            mDBOperationErrorDialog.dismiss();
            mDBOperationErrorDialog = null;
        }
        if (mPDfReadErrorDialog != null && mPDfReadErrorDialog.isShowing()) {
            mPDfReadErrorDialog.dismiss();
            mPDfReadErrorDialog = null;
        }
        if (mDeleteConfirmDialog != null && mDeleteConfirmDialog.isShowing()) {
            mDeleteConfirmDialog.dismiss();
            mDeleteConfirmDialog = null;
        }
        if (mSDCardFullDialog != null && mSDCardFullDialog.isShowing()) {
            mSDCardFullDialog.dismiss();
            mSDCardFullDialog = null;
        }
        if (mEmptySearchResultDialog != null && mEmptySearchResultDialog.isShowing()) {
            mEmptySearchResultDialog.dismiss();
            mEmptySearchResultDialog = null;
        }
        if (mResultOverLoadDialog != null && mResultOverLoadDialog.isShowing()) {
            mResultOverLoadDialog.dismiss();
            mResultOverLoadDialog = null;
        }
        if (mLimitDateExpiredDialog != null && mLimitDateExpiredDialog.isShowing()) {
            mLimitDateExpiredDialog.dismiss();
            mLimitDateExpiredDialog = null;
        }
        mIsDialogShow = false;
    }
    
    /**
     * With no entry it deletes a book through backupItem; with an entry it deletes a marker or
     * history record. The entry is rebuilt with deleteId in its first field, and version 1 calls
     * hasEntry while other versions call containsEntry. Only a true result runs the delete
     * animation. The values -1 are only placeholders for the book path.
     */
    private void deleteContents(String deleteId,int posion, InfoEntry info) {
        boolean wasSucceed = false;
        int version = -1;
        int status = -1;
        int rank = -1;
        int limit = -1;
        try {
            if(info == null){
                wasSucceed = ContentQueries.backupItem(this, deleteId);
            }else{
                version = info.getVersion();
                limit = info.getLimit();
                status = info.getStatus();
                rank = info.getRank();
                InfoEntry tmpInfo = new InfoEntry(
                        deleteId, 
                        version, 
                        info.getGroup(), 
                        info.getOrder(), 
                        info.getCategory(), 
                        status, 
                        rank, 
                        limit,
                        info.getUrl(), 
                        info.getAlias(),
                        info.getComment());
                if (1 == version) {
                    wasSucceed = BookmarkDao.hasEntry(this, tmpInfo);
                } else {
                    wasSucceed = BookmarkDao.containsEntry(this, tmpInfo);
                }
            }
        }catch(SQLiteFullException e){
            this.showSDCardFullDialog();
            Logger.logError("BookShelfApp", e);
            return;
        }catch(Exception e){
            Logger.logError("BookShelfApp", e);
        }
        
        if(!wasSucceed) {
            showDBOperationErrorDialog();
        } else {
            // 削除演出
            execDeleteAnimation(deleteId, posion, status, rank, version, limit);
        }
    }
    
    /**
     * 期限切れデータを削除
     */
    private void deleteExpiredContents() {
        // Removes expired contents. When no row was deleted, nothing else happens. Otherwise every
        // tab is marked stale and the current view is reloaded: a result list re-runs its search,
        // and a basic list is queried again and then rotates in.
        int rowsDeleted = 0;
        try{
            rowsDeleted= ContentQueries.cleanExpiredContents(this);
        }catch(SQLiteFullException e){
            showSDCardFullDialog();
            Logger.logError("BookShelfApp", e);
            return;
        }catch (Exception e){
            showDBOperationErrorDialog();
            Logger.logError("BookShelfApp", e);
            return;
        }
        if (rowsDeleted == 0) {
            return;
        }
       
        // データ未取得状態に設定
        mIsQueryDB[0] = true;
        mIsQueryDB[1] = true;
        mIsQueryDB[2] = true;
        mIsQueryDB[3] = true;
        mIsQueryDB[4] = true;
        
        // ここでデータを更新する
        TabStateManager tsp = mTabStateProcess;
        final AbsTabState tas = tsp.getTab(tsp.getCurrentTabId());
        //検索結果の場合
        if(tas.layoutType == LAYOUT_RESULT_LIST){
            tas.position = -1;
            
            BookshelfListAdapter ls = this.getListViewAdapter();
            tas.setListView(getListView());
            tas.setAdapter(ls);

            //見つかった書籍を検索
            try {
                tas.querySearchList(this,tas.searchCondition);
            }catch(SQLiteFullException e){
                Logger.logError("BookShelfApp", e);
                this.showSDCardFullDialog();
            }catch (Exception e){
                Logger.logError("BookShelfApp", e);
            }
            
            tas.setSearchListData(0);
            showScrollbar();
        //検索結果以外の場合
        }else if(tas.layoutType == LAYOUT_BASIC_LIST){
            queryBasicListData(this,true);
            if(tas.layer == LAYER_SECOND){
                // -1 stands for tabs with no second-layer array or one not yet loaded, so only an
                // actually empty list leads back.
                int listLength = -1;
                
                //タブごとにリストを取得
                if(mTabStateProcess.getCurrentTabId() == 0){
                    listLength = ((TitleTabState)tas).seriesItems != null ?
                            ((TitleTabState)tas).seriesItems.length : -1;
                }else if(mTabStateProcess.getCurrentTabId() == 1){
                    listLength = ((AuthorTabState)tas).authorBooks != null ?
                            ((AuthorTabState)tas).authorBooks.length : -1;
                }else if(mTabStateProcess.getCurrentTabId() == 4){
                    listLength = ((OtherTabState)tas).bookItems != null ?
                            ((OtherTabState)tas).bookItems.length : -1;
                }

                //データがない場合、戻る
                if(listLength == 0){
                    // An emptied second layer is closed; otherwise position -1 and animation type
                    // 3 rotate in the new list from its start.
                    back(null);
                }else{
                    tas.position = -1;
                    mAnimationType = 3;
                    setNewListData(true);
                }
            }else{
                tas.position = -1;
                mAnimationType = 3;
                setNewListData(true);
            }
        }
    }

    /**
     * フォルダ名とコンテンツIDの組
     */
    public static class ContentsKeyPair {
        /**
         * フォルダ名
         */
        public String folderName;
        /**
         * コンテントID
         */
        public String contentsId;
    }

    /**
     * UI部品の解放処理
     */
    private void deleteUIComponents() {
        // Called by initUIComponents right after setContentView, so the lazy getters inflate new
        // views for the new layout instead of handing back views from the old one. Each container
        // is emptied before its field is dropped.
        if (mListAdapter != null) {
            mListAdapter.clearItems();
            mListAdapter = null;
        }
        if (mListView != null) {
            // Pending list messages are removed first so none reaches the list after it has been
            // detached.
            mListView.cancelPendingMessages();
            mListView.setAdapter(null);
            mListView = null;
        }
        if (mCommonButton != null) {
            mCommonButton.removeAllViews();
            mCommonButton = null;
        }
        if (mTabView != null) {
            mTabView.removeAllViews();
            mTabView = null;
        }
        if (mMarkerContentView != null) {
            mMarkerContentView.removeAllViews();
            mMarkerContentView = null;
        }
        if (mSearchBar != null) {
            mSearchBar.removeAllViews();
            mSearchBar = null;
        }
        if (mCommonButtonLayout != null) {
            mCommonButtonLayout.removeAllViews();
            mCommonButtonLayout = null;
        }
        if (mCommonButtonExceptLayout != null) {
            mCommonButtonExceptLayout.removeAllViews();
            mCommonButtonExceptLayout = null;
        }
        if (mTabLayout != null) {
            mTabLayout.removeAllViews();
            mTabLayout = null;
        }
        if (mDetailMarkLayout != null) {
            mDetailMarkLayout.removeAllViews();
            mDetailMarkLayout = null;
        }
        if (mDetailBookLayout != null) {
            mDetailBookLayout.removeAllViews();
            mDetailBookLayout = null;
        }
        if (mBookshelfScrollView != null) {
            mBookshelfScrollView.removeAllViews();
            mBookshelfScrollView = null;
        }
        if (mListSearchLayout != null) {
            mListSearchLayout.removeAllViews();
            mListSearchLayout = null;
        }
        if (mListLayout != null) {
            mListLayout.removeAllViews();
            mListLayout = null;
        }
        if (mSearchLayout != null) {
            mSearchLayout.removeAllViews();
            mSearchLayout = null;
        }
        if (mAnimationLayout != null) {
            mAnimationLayout.removeAllViews();
            mAnimationLayout = null;
        }
        if (mAnimImg != null) {
            mAnimImg = null;
        }
        if (mInterceptLayout != null) {
            mInterceptLayout.removeAllViews();
            mInterceptLayout = null;
        }

    }

    /**
     * 検索処理
     * @param searchText 検索文字列
     */
    private void doSearch(String searchText) {
        // Points the current tab at the shared list and adapter, brings back the real list if a
        // fake list is showing over a basic list, and starts the load. After the first load this
        // runs SearchResultLoadTask with the keyword; during the first load ListDataLoadTask runs
        // and the keyword is not used.
        TabStateManager tab = mTabStateProcess;
        AbsTabState currentTab = tab.getTab(tab.getCurrentTabId());
        BookshelfListAdapter adapter = getListViewAdapter();
        currentTab.setListView(getListView());
        currentTab.setAdapter(adapter);
        if (currentTab.layoutType != LAYOUT_RESULT_LIST) {
            hideFakeList();
        }
        loadDatas(searchText);
    }

    /**
     * 次レイヤーへ遷移<br>
     * 選択された項目に応じて、次のレイヤーへ遷移する処理を行います。<br>
     * @param data 選択された項目
     */
    private void enterNextLayer(final Object data) {
        // Opens the second layer for a book, author or folder-pair row. The current state is
        // pushed to history first, so back() can return to the same spot, and animation type 0
        // slides the new list in.
        setButtonReset();
        mAnimationType = 0;
        String searchCondition = null;
        String folderName = "";
        int order = 0;
        String contentsId = null;
        if (data instanceof BookEntry) {
            ContentItem entityKey = ((BookEntry) data).book;
            contentsId = entityKey.getContentId();
            folderName = entityKey.getFolderName();
            // order becomes the last createBundle argument, which backToPreLayer reads back as
            // "seriesFlag". Leaving from a book row therefore saves 1 there and leaving from other
            // rows saves 0.
            order = 1;
        } else if (data instanceof Author) {
            // 選択著者取得
            Author entityKey = (Author) data;
            contentsId = entityKey.getName();
            folderName = entityKey.getId();
        } else if (data instanceof ContentsKeyPair) {
            ContentsKeyPair entityKey = (ContentsKeyPair) data;
            folderName = entityKey.folderName;
            contentsId = entityKey.contentsId;
        }
        TabStateManager tab = mTabStateProcess;
        AbsTabState currentTab = tab.getTab(tab.getCurrentTabId());
        Bundle currentTabState = currentTab
                .createBundle(currentTab.layoutType,
                        currentTab.layer,
                        currentTab.position,
                        currentTab.top,
                        currentTab.titleBarText,
                        currentTab.dataCondition,
                        currentTab.markerId,
                        currentTab.searchCondition,
                        order);
        getCommonButton().pushHistory(currentTabState);
        // A non-blank search text is kept as the new layer's search condition; a blank one leaves
        // it null.
        currentTab.setState(LAYOUT_BASIC_LIST, LAYER_SECOND, -1, 0, folderName, contentsId, "",
                mSearchText.getText().toString().trim().length() > 0 ? mSearchText
                        .getText().toString()
                        : searchCondition, "", "", 0);
        setTitleBarText(currentTab.titleBarText);
        initListData(true);
    }

    /**
     * 削除実行アニメーション<br>
     * 削除された項目をリストから取り除き、アニメーションを開始します。<br>
     * @param contentsId 削除されたコンテンツID
     * @param position 削除アニメーションを行う位置
     * @param status マーカーの状態
     * @param rank マーカーのランク
     * @param markerType マーカー種別
     * @param limit 履歴の値
     */
    private void execDeleteAnimation(String contentsId, int position, int status, int rank, int markerType, int limit) {
        // Removes deleted rows from the adapter and plays the delete bounce, then marks every tab
        // stale. Search results drop a run of rows with the same id, marker lists drop one entry
        // that matches type and either limit or status and rank, and book lists drop a row by
        // content id.
        BookshelfListAdapter adapter = getListViewAdapter();
        Object[] items = adapter.items;
        if (items == null) {
            return;
        }
        TabStateManager tab = mTabStateProcess;
        AbsTabState currentTab = tab.getTab(tab.getCurrentTabId());
        mIsQueryDB[0] = true;
        mIsQueryDB[1] = true;
        mIsQueryDB[2] = true;
        mIsQueryDB[3] = true;
        mIsQueryDB[4] = true;
        if (LAYER_SEARCH == currentTab.layer) {
            // 同じコンテンツIDの連続した要素をまとめて取り除く
            int deleteindex = 0;
            int newerrorSize = 0;
            for (int numList = 0; numList < items.length; numList++) {
                if (contentsId.equals(((BookEntry) items[numList]).book.getContentId())) {
                    deleteindex = numList;
                    ++newerrorSize;
                }
            }
            deleteindex = deleteindex - newerrorSize + 1;
            // ListView用のData更新
            BookEntry[] newDataList = new BookEntry[items.length - newerrorSize];
            System.arraycopy(items, 0, newDataList, 0, deleteindex);
            System.arraycopy(items,
                    deleteindex + newerrorSize,
                    newDataList,
                    deleteindex,
                    items.length - newerrorSize - deleteindex);
            adapter.setItems(newDataList);
            adapter.notifyItemsChanged();
            showScrollbar();
        } else {
            if (currentTab.layoutType == LAYOUT_MARKER_LIST || "MarkerList".equals(mMode)) {
                InfoEntry[] newDataList = null;
                for (int numList = 0; numList < items.length; numList++) {
                    InfoEntry infoEntry = (InfoEntry) items[numList];
                    // 種別1はマーカー、それ以外は履歴として比較する
                    if (markerType == infoEntry.getVersion()
                            && (1 != markerType ? limit == infoEntry.getLimit()
                                    : status == infoEntry.getStatus() && rank == infoEntry.getRank())) {
                        newDataList = new InfoEntry[items.length - 1];
                        System.arraycopy(items, 0, newDataList, 0, numList);
                        System.arraycopy(items,
                                numList + 1,
                                newDataList,
                                numList,
                                items.length - numList - 1);
                        break;
                    }
                }
                startDeleteContentsAnimaition(position);
                // ListView用のData更新
                adapter.setItems(newDataList);
                adapter.notifyItemsChanged();
                return;
            }
            // The deleted book's cached thumbnail is dropped so no stale image is reused.
            adapter.removeCachedBitmap(contentsId);
            BookEntry[] newDataList = null;
            // Each match rebuilds the array from the original items, so if an id appears more than
            // once only its last row is left out. The thumbnails of the new list are preloaded
            // each time.
            for (int numList = 0; numList < items.length; numList++) {
                if (contentsId.equals(((BookEntry) items[numList]).book.getContentId())) {
                    newDataList = new BookEntry[items.length - 1];
                    System.arraycopy(items, 0, newDataList, 0, numList);
                    System.arraycopy(items,
                            numList + 1,
                            newDataList,
                            numList,
                            items.length - numList - 1);
                    adapter.preloadBitmaps(newDataList);
                }
            }
            startDeleteContentsAnimaition(position);
            // ListView用のData更新
            adapter.setItems(newDataList);
            // A second layer left empty is closed with back; otherwise the list redraws without
            // the row.
            if (adapter.items.length == 0 && currentTab.layer == LAYER_SECOND) {
                back(null);
            } else {
                adapter.notifyItemsChanged();
            }
        }
    }

    /**
     * 一覧表示アニメーション処理
     * @param direction 回転方向判別フラグ
     */
    private void execListRotateAnimation(boolean direction) {
        // Queries the new data first and then rotates the visible rows out; the last row's
        // animation applies the new data when it ends. With two or fewer rows nothing animates and
        // the data is applied at once. busy is cleared right away only when there are fewer than
        // two rows.
        int childCount = 0;
        int firstVisiblePosition = 0;
        BookshelfListAdapter adapter = getListViewAdapter();
        BookshelfListView listView = getListView();
        firstVisiblePosition = listView.getFirstVisiblePosition();
        listView.shelfApp = this;
        int newDataCount = 0;
        adapter.busy = true;
        setAllButtonEnabled(false);
        // The new item count is passed on as listRotateBeginAnimation's animType; only a count of
        // 0 makes the last animation clear busy and set buttonsPending.
        Logger.logDebug("BookShelfApp", "newDataCount:", newDataCount = queryBasicListData(this, direction));
        setListScrollBarEnabled(false);
        int delay = getResources().getInteger(
                ResourceIds.IntegerIds.listRotateDelay);
        int duration = getResources().getInteger(
                ResourceIds.IntegerIds.listRotateDuration);
        childCount = listView.getChildCount();
        adapter.animDuration = duration;
        Logger.logDebug("BookShelfApp", "start rotate animation:childCount:", childCount, ",firstVisiblePosition:",
                firstVisiblePosition);
        if (childCount <= 2) {
            if (childCount < 2) {
                adapter.busy = false;
            }
            setBasicListData();
            setAllButtonEnabled(true);
            showScrollbar();
            return;
        }
        int i;
        // When the list is at its top, the first and last child are left still, and the one at
        // childCount - 2 applies the data. Example: 6 children animate rows 1 to 4, and row 4
        // finishes the swap. When scrolled, all children rotate and the last one finishes.
        if (firstVisiblePosition == 0) {
            listView.trimScrollRange = false;
            for (i = 1; i < childCount - 1; i++) {
                listRotateBeginAnimation(i, delay, childCount, newDataCount);
            }
        } else {
            listView.trimScrollRange = true;
            for (i = 0; i < childCount; i++) {
                listRotateBeginAnimation(i, delay, childCount, newDataCount);
            }
        }
    }

    /**
     * 一覧表示移動アニメーション処理
     * @param direction 回転方向判別フラグ
     * @param bookshelf 本棚かどうか判別フラグ
     */
    private void execListTranslateAnimation(boolean direction, boolean bookshelf) {
        // Builds a snapshot of the current list, adds it to mListLayout as a second child, and
        // hands the list view an end animation for the snapshot and a start animation for the new
        // list. The new data is queried and applied after setParam.
        final ImageView cacheImg = new ImageView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mScreenWidth, LinearLayout.LayoutParams.FILL_PARENT);
        // 新しい要素でアニメーション処理を行うためLayoutを追加
        mListLayout.addView(cacheImg, lp);
        final BookshelfListView listView = getListView();
        final BookshelfListAdapter listAdapter = getListViewAdapter();
        listView.setDrawingCacheEnabled(true);
        // キャッシュ処理
        listView.buildDrawingCache();
        try {
            // The drawing cache is copied into a bitmap this class owns and then recycled. Older
            // snapshots are freed before the copy.
            Bitmap bitmap = listView.getDrawingCache();
            recycleBitmap();
            mDrawingCacheBitmap = Bitmap.createBitmap(bitmap);
            bitmap.recycle();

            cacheImg.setImageBitmap(mDrawingCacheBitmap);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("BookShelfApp", e);
        }
        // ListViewアニメーション処理
        final Animation end = bookshelf
                ? AnimationUtils.loadAnimation(this,
                        ResourceIds.AnimationIds.bookshelfTranslateEnd)
                        : AnimationUtils.loadAnimation(this,
                                ResourceIds.AnimationIds.listTranslateEnd);
        end.setFillAfter(true);
        end.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // removeViewAt(1) relies on the list being child 0 and the snapshot child 1 of
                // mListLayout.
                mSearchText.setFocusable(false);
                mListLayout.removeViewAt(1);
                // キャッシュ破棄処理
                listView.destroyDrawingCache();
                listView.setDrawingCacheEnabled(false);
                cacheImg.setImageBitmap(null);
                recycleBitmap();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        final Animation start = bookshelf
                ? AnimationUtils.loadAnimation(getApplicationContext(),
                        ResourceIds.AnimationIds.bookshelfTranslateStart)
                        : AnimationUtils.loadAnimation(getApplicationContext(),
                                ResourceIds.AnimationIds.listTranslateStart);
        start.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing refreshing ends the animation state in isAnimationExecuting, and the
                // buttons and scrollbar come back.
                listAdapter.refreshing = false;
                setAllButtonEnabled(true);
                showScrollbar();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        start.setFillAfter(true);
        mIsStartTranslateAnimation = true;
        listView.setParam(end, start, listView, cacheImg, this);
        queryBasicListData(this, direction);
        setBasicListData();
    }

    /**
     * 本棚へ移動 アニメーション処理
     */
    private void execTranslateDownAnimation(final BookshelfListView listView) {
        // 画面キャッシュ作成
        setCurrentStateCacheImg();
        TabStateManager tab = mTabStateProcess;
        final AbsTabState currentTab = tab.getTab(tab.getCurrentTabId());
        final BookshelfListAdapter listAdapter = getListViewAdapter();
        listAdapter.isScrolling = true;
        mIsStartTranslateAnimation = true;
        Animation start = AnimationUtils.loadAnimation(this,
                ResourceIds.AnimationIds.translateDownStart);
        start.setFillAfter(true);
        start.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                listAdapter.isScrolling = false;
                setAllButtonEnabled(true);
                mCommonButtonExceptLayout.destroyDrawingCache();
                mCommonButtonExceptLayout.setDrawingCacheEnabled(false);
                mAnimImg.setVisibility(View.INVISIBLE);
                mCommonButtonExceptLayout
                        .setBackgroundResource(0);
                mAnimImg
                        .setImageBitmap(null);
                recycleBitmap();
                setTitleBarText(currentTab.titleBarText);
            }

            @Override
            public void onAnimationStart(Animation animation) {
                setAllButtonEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        Animation end = AnimationUtils.loadAnimation(this,
                ResourceIds.AnimationIds.translateDownEnd);
        // The factor 4 is the same value as INTERPOLATOR_FACTOR, which is not used here.
        end.setInterpolator(new AccelerateInterpolator(4F));
        end.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                showScrollbar();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        // The snapshot is brought to the front so it covers the new content while it slides away.
        mAnimationLayout.bringChildToFront(mAnimImg);
        end.setFillAfter(false);
        listView.setParam(start,
                end,
                mCommonButtonExceptLayout,
                mAnimImg,
                this);
    }

    /**
     * 本棚から移動 アニメーション処理
     */
    private void execTranslateUpAnimation(final BookshelfListView listView) {
        // 画面キャッシュ作成
        setCurrentStateCacheImg();
        final BookshelfListAdapter listAdapter = getListViewAdapter();
        listAdapter.isScrolling = true;
        mIsStartTranslateAnimation = true;
        Animation start = AnimationUtils.loadAnimation(this,
                ResourceIds.AnimationIds.translateUpStart);
        start.setFillAfter(true);
        start.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                listAdapter.isScrolling = false;
                setAllButtonEnabled(true);
                showScrollbar();
                mCommonButtonExceptLayout
                .setBackgroundResource(0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                setAllButtonEnabled(false);
                mAnimImg.setVisibility(View.INVISIBLE);
            }
        });
        Animation end = AnimationUtils.loadAnimation(this,
                ResourceIds.AnimationIds.translateUpEnd);
        end.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                mCommonButtonExceptLayout.destroyDrawingCache();
                mCommonButtonExceptLayout.setDrawingCacheEnabled(false);
                mAnimImg
                        .setImageBitmap(null);
                recycleBitmap();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        mAnimationLayout.bringChildToFront(mCommonButtonExceptLayout);
        end.setFillAfter(false);
        listView.setParam(end,
                start,
                mCommonButtonExceptLayout,
                mAnimImg, this);
    }

    /**
     * 本棚書籍詳細情報リストを取得（未生成なら生成して詳細領域に追加）
     */
    private BookshelfListView getBookInfoListView() {
        // Inflated once and added to the detail area with a transparent background, transparent
        // divider and no focus. showOptionMenu and setBookInfo reuse it.
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        if (mBookInfoListView == null) {
            mBookInfoListView = (BookshelfListView) inflater.inflate(ResourceIds.LayoutIds.bookshelfListView, null);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -1);
            mDetailBookLayout.addView(mBookInfoListView, params);
            mBookInfoListView.setCacheColorHint(0);
            ColorDrawable divider = new ColorDrawable(0);
            mBookInfoListView.setDivider(divider);
            mBookInfoListView.setFocusable(false);
            mBookInfoListView.setBackgroundColor(0);
        }
        return mBookInfoListView;
    }

    /**
     * 本棚共通ボタンを取得（未生成なら先頭のInflaterで生成）
     */
    private CommonButton getCommonButton(LayoutInflater... inflaters) {
        // The inflater array is only read on the first call. Calling this without an inflater
        // before addUIComponents has built the button throws ArrayIndexOutOfBoundsException, which
        // is not caught here.
        if (mCommonButton == null) {
            try {
                CommonButton button = (CommonButton) inflaters[0].inflate(ResourceIds.LayoutIds.commonButton, null);
                button.setFocusable(false);
                button.setOnReturnClickListener(mOnReturnClickListener);
                mCommonButton = button;
            } catch (InflateException e) {
                Logger.logErrorWithThrowable("BookShelfApp", e);
            }
        }
        return mCommonButton;
    }

    /**
     * DBオペレーション中エラーダイアログを取得
     */
    private AlertDialog getDBOperationErrorDialog() {
        // Built once and then reused. Dismissing it clears the dialog guard and the row highlight.
        if (mDBOperationErrorDialog == null) {
            AlertDialog dialog = new CommonDialog.Builder(this)
                    .setTitle(getString(ResourceIds.StringIds.dbOperationErrorTitle))
                    .setMessage(getString(ResourceIds.StringIds.dbOperationErrorMessage))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(getString(ResourceIds.StringIds.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                        }
                    }).setCancelable(false).create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mIsDialogShow = false;
                    setListItemSelected(false);
                }
            });
            mDBOperationErrorDialog = dialog;
        }
        return mDBOperationErrorDialog;
    }

	// 削除確認ダイアログ表示
	private AlertDialog getDeleteConfirmDialog(final String contentsId,
			final int position, final InfoEntry item) {

		// mIsOkClick is reset on each build, because the dialog is made anew for every delete. The
		// title and message depend on the target: none for a book, version 1 for one kind of
		// entry, and any other version for the rest.
		mIsOkClick = false;
		String dialogTitle = getString(ResourceIds.StringIds.delete_confirm_title);
		String dialogMessage = getString(ResourceIds.StringIds.delete_confirm_message);

		if (item != null) {
			if (1 != item.getVersion()) {
				dialogTitle = getString(ResourceIds.StringIds.delete_entry_title);
				dialogMessage = getString(ResourceIds.StringIds.delete_entry_message);
			} else {
				dialogTitle = getString(ResourceIds.StringIds.delete_entry_first_version_title);
				dialogMessage = getString(ResourceIds.StringIds.delete_entry_first_version_message);
			}
		}

		AlertDialog deleteConfirmDialog = new CommonDialogs.CommonDialogBuilder(
				this)
				.setTitle(dialogTitle)
				.setMessage(dialogMessage)
				.setPositiveButton(getString(ResourceIds.StringIds.delete_confirm_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 重複防止
								if (mIsOkClick)
									return;
								mIsOkClick = true;
								mIsDialogShow = false;
								// 選択状態の解除
								setListItemSelected(false);

								// 選択した項目を削除
								deleteContents(contentsId, position, item);
							}
						})
				.setNegativeButton(getString(ResourceIds.StringIds.delete_confirm_cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Do nothing
									}
								}).setCancelable(false).create();

		deleteConfirmDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// After OK the listener has already cleared the guard and selection, so
						// the dismiss only does it for cancel.
						if (!mIsOkClick) {
							mIsDialogShow = false;
							// 選択解除処理
							setListItemSelected(false);
						}
					}
				});

		mDeleteConfirmDialog = deleteConfirmDialog;
		return deleteConfirmDialog;
	}

	// 検索結果０ダイアログ
	private AlertDialog getEmptySearchResultDialog() {
		// Built once and reused; dismissing it only clears the dialog guard.
		if (null == mEmptySearchResultDialog) {
			AlertDialog emptySearchResultDialog = new CommonDialogs.CommonDialogBuilder(
					this)
					.setTitle(getString(ResourceIds.StringIds.empty_search_result_title))
					.setMessage(getString(ResourceIds.StringIds.empty_search_result_message))
					.setPositiveButton(
							getString(ResourceIds.StringIds.empty_search_result_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Do nothing
								}
							}).setCancelable(false).create();

			emptySearchResultDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							mIsDialogShow = false;
						}
					});

			mEmptySearchResultDialog = emptySearchResultDialog;
		}

		return mEmptySearchResultDialog;
	}

	// タッチ位置IDを取得
	private String getId(final int position) {
		// コンテンツーリストに何も存在しない場合
		String contentsId = "";

		Object[] items = getListViewAdapter().items;
		if (items == null || items.length == 0) {
			return contentsId;
		}

		AbsTabState tabState = mTabStateProcess.getTab(mTabStateProcess.getCurrentTabId());
		// Deeper layers and results always hold books, so the content id is read directly.
		if (tabState.layer == LAYER_FIRST) {
			if (mTabStateProcess.getCurrentTabId() == 0
					|| mTabStateProcess.getCurrentTabId() == 2
					|| mTabStateProcess.getCurrentTabId() == 3) {
				BookEntry ce = (BookEntry) items[position];
				ContentItem contents = ce.book;
				// 表示データが存在する場合
				if (position < items.length) {
					contentsId = contents.getContentId();
				}
				if (0 == mTabStateProcess.getCurrentTabId()
						&& 5 == contents
								.getType()) {
					tabState.seriesFlag = 1;
				} else {
					tabState.seriesFlag = 0;
				}
			} else if (mTabStateProcess.getCurrentTabId() == 1) {
				// 表示データが存在する場合
				if (position < items.length) {
					Author ai = (Author) items[position];
					contentsId = ai.getName();
				}
			} else if (mTabStateProcess.getCurrentTabId() == 4) {
				// 表示データが存在する場合
				if (position < items.length) {
					ContentsKeyPair ci = (ContentsKeyPair) items[position];
					contentsId = ci.contentsId;
				}
			}
		} else {
			// 表示データが存在する場合
			if (position < items.length) {
				BookEntry ce = (BookEntry) items[position];
				contentsId = ce.book.getContentId();
			}
		}

		return contentsId;
	}

	// 期限切れダイアログ
	private AlertDialog getLimitDateExpiredDialog() {

		// The OK flag is reset for each show while the dialog itself is cached. OK restores the
		// row's normal background and runs deleteExpiredContents, and a dismiss that did not come
		// from OK clears the selection.
		mIsOkClick = false;

		if (null == mLimitDateExpiredDialog) {
			AlertDialog limitDateExpiredDialog = new CommonDialogs.CommonDialogBuilder(
					this)
					.setTitle(getString(ResourceIds.StringIds.limit_date_expired_title))
					.setMessage(ResourceIds.StringIds.limit_date_expired_message)
					.setPositiveButton(getString(ResourceIds.StringIds.limit_date_expired_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 重複防止
									if (mIsOkClick)
										return;
									mIsOkClick = true;
									mIsDialogShow = false;

									if (mSelectedView != null) {
										((FrameLayout) mSelectedView)
												.getChildAt(0)
												.setBackgroundResource(
														ResourceIds.DrawableIds.list_item_background);
									}

									deleteExpiredContents();
								}
							}).setCancelable(false).create();

			limitDateExpiredDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							if (!mIsOkClick) {
								mIsDialogShow = false;
								// 選択解除処理
								setListItemSelected(false);

							}
						}
					});

			mLimitDateExpiredDialog = limitDateExpiredDialog;
		}
		return mLimitDateExpiredDialog;
	}

	/**
	 * Inflates and configures the shared list on first use, so the first call needs an inflater
	 * (getListViewAdapter provides one). Any failure is logged and null is returned, while most
	 * callers use the result without a check.
	 */
	private BookshelfListView getListView(LayoutInflater... inflaters) {
		if (null == mListView) {
			try {
				BookshelfListView view = (BookshelfListView) inflaters[0]
						.inflate(ResourceIds.LayoutIds.bookshelf_list_view, null);

				view.setCacheColorHint(0);

				view.setHapticFeedbackEnabled(false);
				view.setSelector(new ColorDrawable(0));
				view.setDivider(new ColorDrawable(0));
				view.setDividerHeight(0);
				view.setBackgroundColor(0);

				// クリック通知リスナー
				view.setOnItemClickListener(mOnItemClickListener);

				// フォーカス通知リスナー
				view.setOnItemSelectedListener(mOnItemSelectedListener);

				// スクロール変更リスナー
				view.setOnScrollListener(mOnScrollListener);

				view.setOnTouchListener(mOnTouchListener);

				// 長押し用リスナー
				view.setOnItemLongClickListener(mOnItemLongClickListener);

				view.setOnScrollStopListener(mOnScrollStopListener);
				
				// The scroll speed comes from a resource integer so it can be tuned without code
				// changes.
				view.scrollSpeed = getResources().getInteger(
						ResourceIds.IntegerIds.list_scroll_speed);

				// コンテンツ縁の影を非表示
				view.setFadingEdgeLength(0);

				mListView = view;

			} catch (InflateException e) {
				Logger.logErrorWithThrowable("BookShelfApp", e);
			} catch (Exception e) {
				Logger.logErrorWithThrowable("BookShelfApp", e);
			}
		}
		return mListView;
	}

	/**
	 * Builds the shared adapter once, wiring in mBookmarkHandler for the marker buttons on rows.
	 * preloadCount is the list height divided by the item height, in integer division: 800 / 100
	 * gives 8 rows. An item height of 0 would throw ArithmeticException.
	 */
	private BookshelfListAdapter getListViewAdapter() {
		if (null == mListAdapter) {
			LayoutInflater[] inflaters = new LayoutInflater[1];
			inflaters[0] = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			BookshelfListAdapter adapter = new BookshelfListAdapter(this,
					inflaters[0], mBookmarkHandler);
			EBookListView listView = getListView(inflaters);
			if (listView != null) {
				// アイテムサイズ設定
				adapter.itemHeight = listView.itemHeight;
				adapter.itemWidth = mScreenWidth;
				// プリロード数設定
				adapter.preloadCount = mListLayoutHeight
						/ adapter.itemHeight;
			}

			adapter.bookShelf = this;
			mListAdapter = adapter;
		}
		return mListAdapter;
	}

	/**
	 * A new indeterminate dialog on every call; any previous one is dismissed first. Its dismissal
	 * shows the scrollbar again.
	 */
	private AlertDialog getLoadingDialog() {
		CommonDialog loadingDialog = new CommonDialog(this);

		loadingDialog.setMessage(getString(ResourceIds.StringIds.loading_message));
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(false);
		loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// スクロールバー表示
				showScrollbar();
			}
		});

		if (null != mLoadingDialog) {
			removeLoadingDialog();
		}

		mLoadingDialog = loadingDialog;
		return loadingDialog;
	}

	private LinearLayout getMarkContentInfoView(
			LayoutInflater... inflaters) {
		if (null == mMarkerContentView) {
			try {
				mMarkerContentView = (LinearLayout) inflaters[0].inflate(
						ResourceIds.LayoutIds.marker_content_info, null);
				mMarkerContentView.setFocusable(false);

			} catch (InflateException e) {
				Logger.logErrorWithThrowable("BookShelfApp", e);
			}
		}

		return mMarkerContentView;
	}

	/**
	 * Maps the selected row to a menu-key action. With nothing selected: 0 when the search field
	 * has focus, else 1. A series book (type 5), an author or a folder pair gives 0, any other
	 * book or a marker entry gives 2, and an unknown item gives 1.
	 */
	private int getMenuKeyBehavior() {

		if (null == mSelectedView) {
			if (mIsSearchTextGetFocus) {
				return 0;
			} else {
				return 1;
			}
		}

		Object item = ((BookshelfListAdapter.ViewHolder) mSelectedView.getTag()).item;

		if (item instanceof BookEntry) {
			if (5 == ((BookEntry) item).book
					.getType()) {
				return 0;
			} else {
				return 2;
			}
		} else if (item instanceof Author) {
			return 0;
		} else if (item instanceof ContentsKeyPair) {
			return 0;
		} else if (item instanceof InfoEntry) {
			return 2;
		}

		return 1;
	}

	// ブックマークメニュー取得
	private OptionMenu getOptionBookmarkMenu() {
		// メニューが作成されていない場合
		if (mOptionBookmarkMenu == null) {
			// メニューの作成
			OptionMenu optionMenu = new OptionMenu(this,
					ResourceIds.LayoutIds.option_menu, ResourceIds.LayoutIds.option_menu_sub_item,
					ResourceIds.LayoutIds.option_menu_item, ResourceIds.LayoutIds.option_menu_sub,
					ResourceIds.DrawableIds.option_menu_background,
					ResourceIds.DrawableIds.option_menu_sub_background,
					ResourceIds.StyleIds.option_menu_style,
					ResourceIds.DrawableIds.option_menu_divider,
					ResourceIds.DrawableIds.option_menu_item_background);

			// 長押し無効指示
			if (!"MarkerList".equals(mMode)) {
				optionMenu.setVolumeStream(Integer.MIN_VALUE);
			}

			// サブアイテムの作成
			{
				// サブアイテムの作成（削除）
				OptionMenuItem item = optionMenu.createItem(getResources()
						.getString(ResourceIds.StringIds.menu_delete),
						ResourceIds.DrawableIds.menu_icon_delete);
				optionMenu.addItem(item, 0, 3, 0);

			}

			// メニューの表示位置を設定
			optionMenu
					.setPendingSheet(0);
			mOptionBookmarkMenu = optionMenu;
		}
		return mOptionBookmarkMenu;
	}

	// メニュー取得
	private OptionMenu getOptionMenu() {
		// メニューが作成されていない場合
		if (mOptionMenu == null) {
			// メニューの作成
			OptionMenu optionMenu = new OptionMenu(this,
					ResourceIds.LayoutIds.option_menu, ResourceIds.LayoutIds.option_menu_sub_item,
					ResourceIds.LayoutIds.option_menu_item, ResourceIds.LayoutIds.option_menu_sub,
					ResourceIds.DrawableIds.option_menu_background,
					ResourceIds.DrawableIds.option_menu_sub_background,
					ResourceIds.StyleIds.option_menu_style,
					ResourceIds.DrawableIds.option_menu_divider,
					ResourceIds.DrawableIds.option_menu_item_background);

			// 長押し無効指示
			optionMenu.setVolumeStream(Integer.MIN_VALUE);

			// アイテムの作成
			OptionMenuItem search = optionMenu.createItem(getResources()
					.getString(ResourceIds.StringIds.menu_search),
					ResourceIds.DrawableIds.menu_icon_search);
			OptionMenuItem version = optionMenu.createItem(getResources()
					.getString(ResourceIds.StringIds.menu_version),
					ResourceIds.DrawableIds.menu_icon_version);
			OptionMenuItem manual = optionMenu.createItem(getResources()
					.getString(ResourceIds.StringIds.menu_manual),
					ResourceIds.DrawableIds.menu_icon_manual);

			// サブアイテムの作成（削除）
			OptionMenuItem deleteSub = optionMenu.createItem(getResources()
					.getString(ResourceIds.StringIds.menu_delete),
					ResourceIds.DrawableIds.menu_icon_delete);

			OptionMenuItem exirt = optionMenu.createItem(getResources()
					.getString(ResourceIds.StringIds.menu_exit),
					ResourceIds.DrawableIds.menu_icon_exit);
			OptionMenuItem sync = optionMenu.createItem(getResources()
					.getString(ResourceIds.StringIds.menu_sync),
					ResourceIds.DrawableIds.menu_icon_sync);

			// アイテムの設定
			optionMenu
					.addItem(search, 0, 0, 0);
			optionMenu.addItem(sync, 0, 5, 1);
			optionMenu
					.addItem(version, 0, 1, 2);
			optionMenu.addItem(manual, 0, 2, 3);
			optionMenu.addItem(exirt, 0, 4, 4);
			// サブメニューに設定
			optionMenu.addItem(deleteSub, 1, 3, 0);

			// メニューの表示位置を設定
			optionMenu
					.setPendingSheet(0);
			mOptionMenu = optionMenu;
		}
		return mOptionMenu;
	}

	/**
	 * Runs on every onStart. When the intent has no extras, the previous ID and Mode values stay.
	 */
	private void getParamTarget() {
		Intent intent = getIntent();
		if (intent.getExtras() != null) {
			// コンテンツID指定の場合
			mContentsId = intent.getExtras().getString("ID");
			mMode = intent.getExtras().getString("Mode");
		}
		Logger.logInfo("BookShelfApp", "param:ID:", mContentsId, ",Mode:", mMode);
	}

	// 開く位置を取得
	private int getPosition(String contentsId, String parentIdStr) {

		int position = 0;

		if (null == contentsId) {
			contentsId = "";
		}
		if (null == parentIdStr) {
			parentIdStr = "";
		}

		if ("".equals(contentsId) && "".equals(parentIdStr)) {
			return 1;
		}
		AbsTabState tabState = mTabStateProcess.getTab(mTabStateProcess.getCurrentTabId());
		if (tabState.layoutType == LAYOUT_BASIC_LIST) {
			if (tabState.layer == LAYER_FIRST) {
				if (mTabStateProcess.getCurrentTabId() == 0) {

					// On tab 0 the same content id can appear as a series row (type 5) and as a
					// volume row, so seriesFlag decides which kind to look for.
					int level = tabState.seriesFlag;

					// シリーズ
					if (level == 1) {
						BookEntry[] titles = ((TitleTabState)tabState).titleItems;
						// タイトルデータが存在する場合
						if (titles != null) {
							for (int i = 0, length = titles.length; i < length; i++) {
								ContentItem contentsItem = titles[i].book;
								if (contentsId.equals(contentsItem.getContentId())
										&& contentsItem.getType() == 5) {
									position = i;
									break;
								}
							}
						}
					} else {
						// 別冊
						BookEntry[] titles = ((TitleTabState) tabState).titleItems;
						// タイトルデータが存在する場合
						if (titles != null) {
							for (int i = 0, length = titles.length; i < length; i++) {
								ContentItem contentsItem = titles[i].book;

								if (contentsId.equals(contentsItem.getContentId())
										&& contentsItem.getType() != 5) {
									position = i;
									break;
								}
							}
						}
					}
				} else if (mTabStateProcess.getCurrentTabId() == 1) {
					// 著者名データ取得
					Author[] authors = ((AuthorTabState)tabState).authors;

					// データが存在する場合
					if (authors != null) {
						// 著者名数分コンテンツ検索
						for (int i = 0, length = authors.length; i < length; i++) {
							if (contentsId.equals(authors[i].getName())) {
								position = i;
								break;
							}
						}
					}
				} else if (mTabStateProcess.getCurrentTabId() == 2) {

					BookEntry[] items = ((MarkerTabState)tabState).bookmarkItems;

					if (items != null) {
						ContentItem contentsItem = null;
						for (int i = 0, length = items.length; i < length; i++) {
							contentsItem = items[i].book;
							if (contentsId.equals(contentsItem.getContentId())) {
								position = i;
								break;
							}
						}

					}
				} else if (mTabStateProcess.getCurrentTabId() == 3) {
					BookEntry[] items = ((MyclipTabState)tabState).clipItems;

					if (items != null) {
						ContentItem contentsItem = null;
						for (int i = 0, length = items.length; i < length; i++) {
							contentsItem = items[i].book;
							if (contentsId.equals(contentsItem.getContentId())) {
								position = i;
								break;
							}
						}

					}
				} else if (4 == mTabStateProcess.getCurrentTabId()) {
					ArrayList<ContentsKeyPair> tagItems = ((OtherTabState)tabState).tagItems;
						if (tagItems != null) {
							int length = tagItems.size();
							ContentsKeyPair ci = null;
							for (int i = 0; i < length; i++) {
								ci = tagItems.get(i);
								if (contentsId.equals(ci.contentsId)) {
									position = i;
									break;
								}
							}

						}
					}

			} else {
				if (mTabStateProcess.getCurrentTabId() == 0) {

					// シリーズ内別冊データ取得
					BookEntry[] books = ((TitleTabState) tabState).seriesItems;

					// データが存在する場合
					if (books != null) {
						// 別冊データ分コンテンツ検索
						for (int i = 0, length = books.length; i < length; i++) {
							ContentItem contentsItem = books[i].book;
							if (contentsId.equals(contentsItem.getContentId())) {
								position = i;
								break;
							}
						}
					}
				} else if (mTabStateProcess.getCurrentTabId() == 1) {
					// 著者名タイトル内別冊データ取得
					BookEntry[] books = ((AuthorTabState)tabState).authorBooks;
					// データが存在する場合
					if (books != null) {
						// 別冊データ分コンテンツ検索
						for (int i = 0, length = books.length; i < length; i++) {
							ContentItem contentsItem = books[i].book;
							if (contentsId.equals(contentsItem.getContentId())) {
								position = i;
								break;
							}
						}
					}
				} else if (4 == mTabStateProcess.getCurrentTabId()) {
					BookEntry[] books = ((OtherTabState)tabState).bookItems;
					if (null != books) {
						for (int i = 0, length = books.length; i < length; i++) {
							ContentItem contentsItem = books[i].book;
							if (contentsId.equals(contentsItem.getContentId())) {
								position = i;
								break;
							}
						}
					}
				}
			}
		} else if (tabState.layoutType == LAYOUT_RESULT_LIST) {
			// Result rows match on both content id and parent id, and a null parent counts as "".
			BookEntry[] books = tabState.searchResults;
			if (books != null) {
				for (int i = 0, length = books.length; i < length; i++) {
					ContentItem contentsItem = books[i].book;
					String parentString = contentsItem.getParentId();
					if (null == parentString) {
						parentString = "";
					}
					// IDと親IDが一致する場合
					if (contentsId.equals(contentsItem.getContentId())
							&& parentIdStr.equals(parentString)) {
						position = i;
						break;
					}
				}
			}
		} else if (tabState.layoutType == LAYOUT_MARKER_LIST) {
			// Marker rows match the second key against the entry's name; the content id is not
			// compared.
			InfoEntry[] infoEntries = tabState.markers;
			if (null != infoEntries) {
				for (int i = 0, length = infoEntries.length; i < length; i++) {
					InfoEntry infoEntry = infoEntries[i];
					if (parentIdStr.equals(infoEntry.getName())) {
						position = i;
						break;
					}
				}
			}
		}

		position += 1;

		return position;
	}

	/**
	 * Built once and reused; dismissing it only clears the dialog guard.
	 */
	private AlertDialog getResultOverLoadDialog() {
		if (null == mResultOverLoadDialog) {
			AlertDialog resultOverLoadDialog = new CommonDialogs.CommonDialogBuilder(
					this)
					.setTitle(getString(ResourceIds.StringIds.result_overload_title))
					.setMessage(getString(ResourceIds.StringIds.result_overload_message))
					.setPositiveButton(getString(ResourceIds.StringIds.result_overload_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Do nothing
								}
							}).setCancelable(false).create();

			resultOverLoadDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							mIsDialogShow = false;
						}
					});

			mResultOverLoadDialog = resultOverLoadDialog;
		}

		return mResultOverLoadDialog;
	}

    /**
     * SDカードフルダイアログを返す.
     *
     * @return SDカードフルダイアログ
     */
    private AlertDialog getSDCardFullDialog() {
        // Built once. Dismissing it clears the dialog guard and the row highlight.
        if (mSDCardFullDialog == null) {
            CommonAlertDialog.CommonDialogBuilder builder = new CommonAlertDialog.CommonDialogBuilder(this);
            builder.setTitle(getString(R.string.sdcard_full_title)).setMessage(getString(R.string.sdcard_full_message)).setIcon(
                    android.R.drawable.ic_dialog_alert).setPositiveButton(getString(R.string.dialog_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setCancelable(false);
            mSDCardFullDialog = builder.create();
            mSDCardFullDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mIsDialogShow = false;
                    setListItemSelected(false);
                }
            });
        }

        return mSDCardFullDialog;
    }

    /**
     * 検索用枠レイアウトを返す.
     *
     * @param inflaters
     *            LayoutInflater
     *
     * @return 枠レイアウト
     */
    private LinearLayout getSearchBar(final LayoutInflater... inflaters) {

        // Inflated once, so the inflater is only needed on the first call.
        if (mSearchBar == null) {
            try {
                mSearchBar = (LinearLayout) inflaters[0]
                        .inflate(R.layout.search_bar, null);
            } catch (InflateException e) {
                Logger.logErrorWithThrowable("BookShelfApp", e);
            }
        }
        return mSearchBar;
    }

    /**
     * Gets searching dialog.
     *
     * @return Searching Dialog.
     */
    private AlertDialog getSearchingDialog() {
        // A new dialog on every show. Its cancel button does nothing by itself, but any dismissal,
        // including the normal one when a search ends, cancels mTask and shows the scrollbar.
        // Cancelling a task that has already finished has no effect.
        CommonDialog waitDialog = new CommonDialog(this);
        waitDialog.setIcon(R.drawable.searching_icon);
        waitDialog.setTitle(getString(R.string.searching_title));
        waitDialog.setMessage(getString(R.string.searching_message));
        waitDialog.setIndeterminate(true);
        waitDialog.setCancelable(false);
        waitDialog.setButton(getString(R.string.dialog_cancel), new DialogInterface
                .OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        waitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mTask != null) {
                    mTask.cancel(true);
                }
                showScrollbar();
            }
        });
        mSearchingDialog = waitDialog;
        return mSearchingDialog;
    }

    /**
     * 表示TabによってのView.
     *
     * @param inflaters
     *            LayoutInflater
     *
     * @return タブView
     */
    private BookshelfTabView getTabView(final LayoutInflater... inflaters) {

        // Builds the tab strip once and registers Title, Author, Marker, Myclip and Other as tab
        // ids 0 to 4. Many casts in this class rely on that order. A click on the tab already
        // shown does nothing, and tabIndex gets the screen width, so the screen size must be known
        // first.
        if (mTabView == null) {

            // タイトルタブボタンクリック時のイベントhandler
            View.OnClickListener titleClickList = new View.OnClickListener() {
                @Override
                public void onClick(final View target) {
                    if (mTabStateProcess.getCurrentTabId() == 0) {
                        return;
                    }
                    // タブの変更
                    onTabChanged(0);
                }
            };
            // 著者タブボタンクリック時のイベントhandler
            View.OnClickListener authorClickList = new View.OnClickListener() {
                @Override
                public void onClick(final View target) {
                    if (mTabStateProcess.getCurrentTabId() == 1) {
                        return;
                    }
                    // タブの変更
                    onTabChanged(1);
                }
            };
            // マーカータブボタンクリック時のイベントhandler
            View.OnClickListener markerClickList = new View.OnClickListener() {
                @Override
                public void onClick(final View target) {
                    if (mTabStateProcess.getCurrentTabId() == 2) {
                        return;
                    }
                    // タブの変更
                    onTabChanged(2);
                }
            };
            // マイクリップタブボタンクリック時のイベントhandler
            View.OnClickListener myclipClickList = new View.OnClickListener() {
                @Override
                public void onClick(final View target) {
                    if (mTabStateProcess.getCurrentTabId() == 3) {
                        return;
                    }
                    // タブの変更
                    onTabChanged(3);
                }
            };
            // その他タブボタンクリック時のイベントhandler
            View.OnClickListener otherClickList = new View.OnClickListener() {
                @Override
                public void onClick(final View target) {
                    if (mTabStateProcess.getCurrentTabId() == 4) {
                        return;
                    }
                    // タブの変更
                    onTabChanged(4);
                }
            };
            try {
                // タブレイアウトのインフレート処理
                BookshelfTabView tabView = (BookshelfTabView) inflaters[0].inflate(R.layout.tab_view,
                        null);
                tabView.tabIndex = mScreenWidth;
                // タイトルタブ状態管理クラス生成
                TitleTabState titleTab = new TitleTabState();
                // タイトルタブ状態管理クラスのViewセット処理
                titleTab.setTabView(tabView);
                // タイトルタブ状態管理クラスのボタンアディング処理
                titleTab.addButton(this, titleClickList);

                // 著者タブ状態管理クラス生成
                AuthorTabState authorTab = new AuthorTabState();
                // 著者タブ状態管理クラスのViewセット処理
                authorTab.setTabView(tabView);
                // 著者タブ状態管理クラスのボタンアディング処理
                authorTab.addButton(this, authorClickList);

                // マーカータブ状態管理クラス生成
                MarkerTabState markerTab = new MarkerTabState();
                // マーカータブ状態管理クラスのViewセット処理
                markerTab.setTabView(tabView);
                // マーカータブ状態管理クラスのボタンアディング処理
                markerTab.addButton(this, markerClickList);

                // マイクリップタブ状態管理クラス生成
                MyclipTabState myclipTab = new MyclipTabState();
                // マイクリップタブ状態管理クラスのViewセット処理
                myclipTab.setTabView(tabView);
                // マイクリップタブ状態管理クラスのボタンアディング処理
                myclipTab.addButton(this, myclipClickList);

                // その他のタブ状態管理クラス生成
                OtherTabState otherTab = new OtherTabState();
                // その他のタブ状態管理クラスのViewセット処理
                otherTab.setTabView(tabView);
                // その他のタブ状態管理クラスのボタンアディング処理
                otherTab.addButton(this, otherClickList);
                // 各タブ状態管理クラスを保持しておくための追加

                mTabStateProcess.registerTab(0, titleTab);
                mTabStateProcess.registerTab(1, authorTab);
                mTabStateProcess.registerTab(2, markerTab);
                mTabStateProcess
                        .registerTab(3, myclipTab);
                mTabStateProcess.registerTab(4, otherTab);

                tabView.setFocusable(false);
                mTabView = tabView;

            } catch (InflateException e) {
                Logger.logErrorWithThrowable("BookShelfApp", e);
            }
        }
        return mTabView;
    }

    /**
     * 各モードによって初期化.
     */
    private void initBookShelfByMode() {
        // Marks every tab stale, then sets up the screen for the launch mode. "back" restores the
        // tab, layout and search text from preferences and reloads for that layout. "MarkerList"
        // shows the markers of mContentsId. Any other mode clears the saved state and history and
        // opens the title tab's first layer.
        int length = mIsQueryDB.length;

        for (int i = 0; i < length; i++) {
            mIsQueryDB[i] = true;
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // 戻るで実行の場合
        if ("back".equals(mMode)) {

            mTabStateProcess.restoreTabId(settings);
            AbsTabState tabState = mTabStateProcess.getTab(
                    mTabStateProcess.getCurrentTabId());
            tabState.restoreState(settings);
            setCurrentLayout(tabState.layoutType, LAYOUT_BASIC_LIST);
            // 検索文字列の復元
            if (!"".equals(tabState.searchId)) {
                if (null != mSearchText) {
                    mSearchText.setText(tabState.searchId);
                }
            } else {
                if (null != mSearchText) {
                    mSearchText.setText("");
                }
            }
            setTabItemSelected(mTabStateProcess.getCurrentTabId());

            // A restored book-info layout has no branch here, so only its layout and search text
            // are applied.
            if (tabState.layoutType == LAYOUT_BASIC_LIST) {
                onTabChanged(mTabStateProcess.getCurrentTabId());
            } else if (tabState.layoutType == LAYOUT_MARKER_LIST) {
                setTitleBarText(tabState.titleBarText);
                setBookMarkDetailAndListData(tabState.dataCondition, true);
            } else if (tabState.layoutType == LAYOUT_RESULT_LIST) {
                setTitleBarText(tabState.titleBarText);
                loadDatas();
            }

        } else if ("MarkerList".equals(mMode)) {// 確認マークリスト画面からの呼び出しの場合
            setCurrentLayout(LAYOUT_MARKER_LIST, LAYOUT_BASIC_LIST);
            setTitleBarText(this.getString(R.string.marker_list_title));
            setBookMarkDetailAndListData(mContentsId, true);
        } else {// 最初からで実行の場合
            AbsTabState tabState = mTabStateProcess.getTab(0);
            tabState.clearPreferences(settings);

            getCommonButton().getHistoryStack().clear();
            setCurrentLayout(LAYOUT_BASIC_LIST, LAYOUT_BASIC_LIST);
            if (null != mSearchText) {
                mSearchText.setText("");
            }

            String titleBarText = this.getString(R.string.bookshelf_title);
            String gotoCondition = "";

            // A fresh first layer with no saved position (-1), no offset, and empty condition,
            // marker and search values.
            tabState.setState(LAYOUT_BASIC_LIST, LAYER_FIRST, -1, 0,
                    titleBarText, "", "", gotoCondition, "", "",
                    0);
            setTabItemSelected(0);
            mTabStateProcess.setCurrentTabId(0);
            onTabChanged(mTabStateProcess.getCurrentTabId());
        }
    }

    /**
     * List Dataセット.
     *
     * @param isQueryDB
     *            DBセットする場合true.
     */
    private void initListData(final boolean isQueryDB) {
        // The first load always goes through the async task; later calls rebuild the list
        // immediately, with the animation chosen by mAnimationType.
        getListView().resetSelection = true;
        if (mIsFirstInitList) {
            loadDatas();
        } else {
            setNewListData(isQueryDB);
        }
    }

    /**
     * UIComponent初期化.
     */
    private void initUIComponents() {
        // setup UI
        setContentView(R.layout.bookshelf_main);
        // setContentView runs first and deleteUIComponents second: the old fields still point at
        // the previous views, and clearing them makes the lazy getters build views for the new
        // layout. A new TabStateManager then discards the old tab states.
        deleteUIComponents();
        mInterceptLayout = (InterceptLayout) findViewById(R.id.intercept_layout);
        mCommonButtonLayout = (LinearLayout) findViewById(R.id.common_button_layout);
        mCommonButtonExceptLayout = (LinearLayout) findViewById(R.id.common_button_except_layout);
        mTabLayout = (LinearLayout) findViewById(R.id.tab_layout);
        mDetailMarkLayout = (LinearLayout) findViewById(R.id.detail_mark_layout);
        mDetailBookLayout = (LinearLayout) findViewById(R.id.detail_book_layout);
        mBookshelfScrollView = (BookshelfScrollView) findViewById(R.id.bookshelf_scroll_view);
        mListSearchLayout = (LinearLayout) findViewById(R.id.list_search_layout);
        mListLayout = (LinearLayout) findViewById(R.id.list_layout);
        mSearchLayout = (LinearLayout) findViewById(R.id.search_layout);
        mAnimationLayout = (FrameLayout) findViewById(R.id.animation_layout);
        mAnimImg = (ImageView) findViewById(R.id.anim_img);

        mTabStateProcess = new TabStateManager();

        addUIComponents();
        // 画面サイズ変更時の処理
        mInterceptLayout
                .setOnViewSizeChangedListener(
                        new InterceptLayout.OnViewSizeChangedListener() {
                            @Override
                            public void onViewSizeChanged(int w, int h, int oldw,
                                                       int oldh) {
                                Logger.logDebug("BookShelfApp", "onViewSizeChanged(): w="
                                        + w + ", h=" + h + ", oldw=" + oldw
                                        + ", oldh=" + oldh);

                                Rect r = new Rect();
                                getWindow().getDecorView()
                                        .getWindowVisibleDisplayFrame(r);
                                int screenHeight = r.height();
                                Logger.logDebug("BookShelfApp", "screenHeight: old="
                                        + mScreenHeight + ", new="
                                        + screenHeight);

                                // Only a change in visible height triggers a relayout;
                                // setListAndBookDetailLayoutHeight saves the new height, so the
                                // same size does not trigger it twice.
                                if (mScreenHeight != screenHeight) {
                                    setListAndBookDetailLayoutHeight();
                                    AbsTabState tabState = mTabStateProcess.getTab(
                                            mTabStateProcess.getCurrentTabId());
                                    setCurrentLayout(tabState.layoutType, LAYOUT_BASIC_LIST);
                                }

                            }
                        });
    }

    /**
     * Gets isAnimating.
     *
     * @return true:Animating false:not Animating
     */
    private boolean isAnimationExecuting() {
        // True while the adapter is busy, refreshing, scrolling through a slide or bouncing, or
        // while the activity is quitting. Most input handlers return early when this is true.
        boolean ret = false;
        BookshelfListAdapter adapter = getListViewAdapter();
        if (adapter.busy || adapter.refreshing || adapter.isScrolling || mIsQuitAnimating
                || adapter.isBouncing) {
            ret = true;
        }
        return ret;

    }

    /**
     * 期限確認.
     *
     * @param content
     *            アイテム情報
     *
     * @return エキスパイアの場合true
     */
    private boolean isLimitDateExpired(final ContentItem content) {
        // Only items with expiry type 0 and a sale type other than 4 are checked; every other item
        // counts as not expired.
        boolean isExpire = false;
        if (content.getExpiryType() == 0 && content.getSaleType() != 4) {
            if (DeskAppUtil.isDateExpired(this, content.getLimitDate())) {
                isExpire = true;
            }
        }
        return isExpire;
    }

    /**
     * Scrolling Flag値を返す.
     *
     * @return scrolling flag
     */
    private boolean isScrolling() {
        // Reads the flag that the scroll listener sets for flings and touch scrolls, not the slide
        // animations' isScrolling flag.
        BookshelfListAdapter adapter = getListViewAdapter();
        return adapter.isRefreshing;
    }

    /**
     * Searching Flag値を返す.
     *
     * @return Searching Flag
     */
    private boolean isSearching() {
        return mIsExecuteSearching;
    }

    /**
     * リスト項目の回転開始アニメーション.
     *
     * @param position
     *            選択した本のポイント
     * @param duration
     *            アニメーション経過時間
     * @param itemCount
     *            一覧の項数
     * @param animType
     *            アニメーション種類
     */
    private void listRotateBeginAnimation(final int position,
                                          final int duration, final int itemCount, final int animType) {

        // Turns the row at one child index about its horizontal centre line using
        // RotateXAnimation, with angles -30 to -90 and 310 as the last numeric argument. The
        // caller passes the listRotateDelay resource as this duration. The animation cache is off
        // while it runs and back on when it ends.
        final BookshelfListView listView = getListView();
        final BookshelfListAdapter adapter = getListViewAdapter();

        if (listView.getChildAt(position) != null) {

            final View v = listView.getChildAt(position);
            float centerX = v.getWidth() / 2.0f;
            float centerY = v.getHeight() / 2.0f;
            Animation rotation = new RotateXAnimation(-30.0f, -90.0f,
                    centerX, centerY, 310.0f, false);
            ViewGroup vGroup = (ViewGroup) v;
            vGroup.setAnimationCacheEnabled(false);
            rotation.setDuration(duration);
            rotation.setInterpolator(new AccelerateInterpolator());
            rotation.setFillAfter(false);
            v.startAnimation(rotation);

            rotation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(
                        final Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(
                        final Animation arg0) {

                }

                @Override
                public void onAnimationEnd(final Animation arg0) {
                    // Only the last animated row applies the new data: index itemCount - 2 when
                    // the end rows are left still, itemCount - 1 when all rows rotate, or index 1
                    // when there are only two rows.
                    if ((itemCount == 2 && position == 1)
                            || (!listView.trimScrollRange && position == itemCount - 2)
                            || (listView.trimScrollRange && position == itemCount - 1)) {
                        Logger.logDebug("BookShelfApp", "end before rotate animation");
                        // animType carries the new item count, so an empty result ends the busy
                        // state here; for other counts this method leaves busy set.
                        if (animType == 0) {
                            listView.buttonsPending = true;
                        }
                        setBasicListData();

                        if (animType == 0) {
                            adapter.busy = false;
                        }
                    }
                    ViewGroup vGroup = (ViewGroup) v;
                    vGroup.setAnimationCacheEnabled(true);
                }
            });
        }
    }

    /**
     * リストデータをロードする.
     *
     * @param keywords
     *            search keywords
     */
    private void loadDatas(final String... keywords) {
        // Nothing loads while the card is unmounting. Any unfinished task is cancelled before a
        // new one starts, so at most one load updates the list.
        if (!SdCardStateMonitor.isUnmounting()) {
            if (mIsFirstInitList) {
                // リストデータ準備ロード
                if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
                    mTask.cancel(true);
                }
                ListDataLoadTask task = new ListDataLoadTask();
                mTask = task.execute();
            } else {
                if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
                    mTask.cancel(true);
                }
                // 検索ロード
                SearchResultLoadTask task = new SearchResultLoadTask();
                // Without a keyword the search task's searchWord stays null.
                if (keywords.length > 0) {
                    task.searchWord = keywords[0];
                }
                mTask = task.execute();
            }

        }
    }

    /**
     * タブ変更.
     *
     * @param newtabindex
     *            現在のタブのID
     */
    private void onTabChanged(final int newtabindex) {

        // Rotation (type 2) animates the switch. Before the first load finishes, the tab only sets
        // its title and loads. After it, the history is cleared and the tab restarts at its first
        // layer with the current search text.
        mAnimationType = 2;
        mTabStateProcess.setCurrentTabId(newtabindex);
        mSelectedView = null;
        AbsTabState tabState = mTabStateProcess.getTab(mTabStateProcess.getCurrentTabId());

        if (mIsFirstInitList) {
            setTitleBarText(tabState.titleBarText);
            initListData(true);
        } else {
            boolean isQueryDB = mIsQueryDB[mTabStateProcess.getCurrentTabId()];

            getCommonButton().getHistoryStack().clear();

            String editTextString = mSearchText.getText().toString();
            String dataCondition = "";
            if (editTextString != null
                    && !"".equals(editTextString.trim())) {
                dataCondition = editTextString;
            }

            String titleBarText = this.getString(R.string.bookshelf_title);
            String searchId = "";
            String searchWord = "";
            String gotoCondition = "";
            int searchField = 0;
            if (newtabindex == 0) {
                searchField = 1;
            }
            // In setState's argument order, as used in backToPreLayer, the search text fills the
            // searchId slot and searchField fills the seriesFlag slot, which is 1 only for tab 0.
            tabState.setState(LAYOUT_BASIC_LIST, LAYER_FIRST, -1, 0,
                    titleBarText, searchId, searchWord, dataCondition,
                    gotoCondition, "", searchField);

            setTitleBarText(this.getString(R.string.bookshelf_title));
            initListData(isQueryDB);
        }
        // The tab just shown is now current, so it will not query again until something marks it
        // stale.
        mIsQueryDB[mTabStateProcess.getCurrentTabId()] = false;

    }

    /**
     * 検索文字列の設定及び検索実行.
     *
     * @param view
     *            Viewインスタンス
     */
    private void processSearch(final View view) {

        // Only a non-blank keyword searches. The searching flag and disabled buttons take effect
        // at once. When the soft keyboard is shown, the search waits until keyboardShowHideHandler
        // sees the keyboard closed; otherwise it runs now.
        String keyWord = "";
        if (mSearchText != null) {
            keyWord = mSearchText.getText().toString().trim();
        }
        // 検索文字列がある場合だけ検索出来る。
        if (keyWord != null && keyWord.length() > 0) {
            mIsExecuteSearching = true;
            setAllButtonEnabled(false);
            if (mSoftKeyBoardState == 1) {
                mIsExecuteSearch = true;
                mImm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                recycleBitmap();
            } else {
                doSearch(keyWord);
            }
        }
    }

    /**
     * ローカルデータロード.
     *
     * @param context
     *            コンテキスト
     * @param isQueryDB
     *            DBセットする場合true.
     *
     * @return 現在の項数
     */
    private int queryBasicListData(final Context context,
                                   final boolean isQueryDB) {
        // Binds the tab to the shared list and adapter, runs its count query, and preloads
        // thumbnails. It returns the item count, or 0 when the query throws; a full card shows its
        // dialog.
        Logger.logDebug("BookShelfApp", "isQueryDB:", isQueryDB);
        AbsTabState tabState = mTabStateProcess.getTab(mTabStateProcess.getCurrentTabId());
        BookshelfListAdapter adapter = getListViewAdapter();

        tabState.setListView(getListView());
        tabState.setAdapter(adapter);

        int itemCount = 0;

        try {
            itemCount = tabState.loadCount(context, tabState.layer,
                    tabState.dataCondition, isQueryDB);
            cacheImages();

        } catch (SQLiteFullException e) {
            showSDCardFullDialog();
            Logger.logErrorWithThrowable("BookShelfApp", e);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("BookShelfApp", e);
        }

        return itemCount;
    }

    /**
     * Bitmap Recycle.
     */
    private void recycleBitmap() {
        // Both fields keep pointing at their recycled bitmaps; each new snapshot replaces them.
        Logger.logInfo("BookShelfApp", "recycle Bitmap");
        if (mDrawingCacheBitmap != null) {
            mDrawingCacheBitmap.recycle();
        }
        if (mTranslateDrawingCacheBitmap != null) {
            mTranslateDrawingCacheBitmap.recycle();
        }
    }

    /**
     * Adapterに基づいて現在画面にある項の情報を再ロード。.
     */
    private void refreshCurScreenListData() {

        // Reloads thumbnails for the visible rows in order and stops at the first row with no
        // item.
        BookshelfListAdapter adapter = getListViewAdapter();

        ViewGroup listView = getListView();
        for (int i = 0; i < listView.getChildCount(); i++) {
            BookshelfListAdapter.ViewHolder holder = (BookshelfListAdapter.ViewHolder) listView.getChildAt(i).getTag();
            if (holder == null || holder.item == null) {
                break;
            }

            adapter.loadItemImage(holder);
        }
    }

    /**
     * 表示されているListViewの現在データをセットする.
     */
    private void refreshCurrentData() {

        // Reloads whatever layout is shown, after a periodical data change. position -1 means no
        // saved row, so basic, result and marker lists open from their start.
        mImm.hideSoftInputFromWindow(mSearchText.getApplicationWindowToken(), 0);

        BookshelfListAdapter adapter = getListViewAdapter();
        BookshelfListView listView = getListView();
        int tabId = mTabStateProcess.getCurrentTabId();
        AbsTabState tabState = mTabStateProcess.getTab(tabId);
        tabState.setListView(listView);
        tabState.setAdapter(adapter);
        tabState.position = -1;
        if (tabState.layoutType == LAYOUT_BASIC_LIST) {
            queryBasicListData(this, true);
            setBasicListData();
        } else if (tabState.layoutType == LAYOUT_RESULT_LIST) {
            try {
                tabState.querySearchList(this, tabState.searchCondition);
            } catch (SQLiteFullException e) {
                showSDCardFullDialog();
                Logger.logErrorWithThrowable("BookShelfApp", e);
            } catch (Exception e) {
                Logger.logErrorWithThrowable("BookShelfApp", e);
            }
            tabState.setSearchListData(1);
        } else if (tabState.layoutType == LAYOUT_MARKER_LIST) {
            setBookMarkDetailAndListData(tabState.dataCondition, true);
        } else if (tabState.layoutType == LAYOUT_BOOK_INFO) {
            setBookInfo(this, tabState.dataCondition);
        }
    }

    /**
     * Remove Dialog.
     */
    private void removeLoadingDialog() {
        // The field is dropped after dismissing, so only a new getLoadingDialog call shows one
        // again.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
        mIsDialogShow = false;
    }

    /**
     * Remove ProgressDialog.
     */
    private void removeSearchingDialog() {
        // The searching flag is cleared before dismissing, and the dismiss listener then cancels
        // mTask.
        mIsExecuteSearching = false;
        if (mSearchingDialog != null) {
            mSearchingDialog.dismiss();
        }
        mIsDialogShow = false;
    }

	/**
	 * BasicListDataを設定する
	 */
	 private void setBasicListData() {
		// 表示中のTabに対応した結果保持クラス
		int currentTabId = mTabStateProcess.getCurrentTabId();
		// Opens the list at row 1 unless the tab has a saved position. In that case it looks for
		// the row that startViewer recorded in seriesId and seriesName, so returning from the
		// viewer lands on the book just read. A miss also drops the pixel offset.
		AbsTabState currentTabState = mTabStateProcess
				.getTab(currentTabId);

		int position = 1;
		if (currentTabState.position != -1) {
			position = getPosition(currentTabState.seriesId, currentTabState.seriesName);
			if (position == 1) {
				currentTabState.top = 0;
			}
		}

		currentTabState.onPositionChanged(currentTabState.layer,
				position);

	}

	/**
	 * 書籍情報レイアウトを作成し、それをヘッダに持つアダプタを書籍情報リストに設定する。
	 */
	private void setBookInfo(Context context, String contentId) {
		// Inflates the detail header and lets the tab state fill it for contentId. The book-info
		// list then gets a new adapter whose only content is that header. If inflation fails, the
		// list keeps its old adapter.
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(
				LAYOUT_INFLATER_SERVICE);

		LinearLayout bookInfoLayout = null;

		try {
			bookInfoLayout = (LinearLayout) layoutInflater
					.inflate(LayoutIds.BOOK_INFO_LAYOUT, null);

			// 表示中のTabに対応した結果保持クラス
			int currentTabId = mTabStateProcess.getCurrentTabId();
			AbsTabState currentTabState = mTabStateProcess
					.getTab(currentTabId);
			currentTabState.setHeaderLayout(bookInfoLayout);
			currentTabState.showBookInfo(context, contentId);

		} catch (InflateException e) {
			Logger.logErrorWithThrowable("BookShelfApp", e);
		} catch (SQLiteFullException e){
			Logger.logErrorWithThrowable("BookShelfApp", e);
			showSDCardFullDialog();
		} catch (Exception e) {
			Logger.logErrorWithThrowable("BookShelfApp", e);
		}

		// アダプタを生成し、headerLayoutを設定する。
		if (null != mBookInfoListView && null != bookInfoLayout) {
			BookshelfListAdapter listAdapter = new BookshelfListAdapter(this,
					layoutInflater, mBookmarkHandler);
			listAdapter.headerView = bookInfoLayout;
			listAdapter.hasHeader = true;
			mBookInfoListView.setAdapter(listAdapter);
		}
	}

	 /**
	 * <p>
	 * タイトル詳細、しおり一覧データを取得する。
	 * </p>
	 *
	 * <p>
	 * 同時に一覧のレイアウト再設定を行う。
	 * </p>
	 *
	 * @param contentId
	 *            閲覧書籍のコンテンツID
	 */
	private void setBookMarkDetailAndListData(String contentId, boolean isRefreshContentId) {

		// The header is loaded first. If it loads, the marker list is filled through the async
		// task on the first load, or at once otherwise. If it fails, the list is filled with a
		// null content id, the buttons are enabled, and the first-load phase ends.
		mAnimationType = -1;

		mContentsId = contentId;

		if (this.setMarkerInfo(this.getApplicationContext(), contentId)) {

			if (mIsFirstInitList) {
				loadDatas();
			} else {
				this.setMarkerListData(this.getApplicationContext(), contentId, isRefreshContentId);
			}

		} else {
			this.setMarkerListData(this.getApplicationContext(), null, isRefreshContentId);
			this.setAllButtonEnabled(true);
			mIsFirstInitList = false;
		}
	}

	/**
	 * ボタン標準化メソッド<br>
	 * <br>
	 * <p>
	 * 各ボタンの押下状態の標準化を行う。
	 * </p>
	 */
	private void setButtonReset() {
		// Called before opening a layer and on every key up, so no button stays drawn as pressed.
		mCommonButton.returnButton.setPressed(false);
		if (mSearchButton != null) {
			mSearchButton.setPressed(false);
		}
		if (mSearchText != null) {
			mSearchText.setPressed(false);
		}
	}

	/**
	 * setCurrentLayout <br>
	 * <br>
	 * <p>
	 * 活性状態のレイアウト設定を行う。
	 * </p>
	 */
	private void setCurrentLayout(int layout, int previousLayout) {

		// Sets which areas show for a layout and how tall the list is. A basic list gets the
		// screen height minus the button, tab and search heights: 1200 - 100 - 80 - 70 = 950.
		ViewGroup.MarginLayoutParams buttonMLp = (ViewGroup.MarginLayoutParams) mCommonButtonLayout
				.getLayoutParams();

		int buttonHeight = buttonMLp.topMargin + buttonMLp.height
				+ buttonMLp.bottomMargin;

		switch (layout) {

		/**本一覧*/
		case LAYOUT_BASIC_LIST:

			ViewGroup.MarginLayoutParams tabMLp = (ViewGroup.MarginLayoutParams) mTabLayout
					.getLayoutParams();
			ViewGroup.MarginLayoutParams searchMLp = (ViewGroup.MarginLayoutParams) mSearchLayout
					.getLayoutParams();

			ViewGroup.LayoutParams lp = (LinearLayout.LayoutParams) mListLayout.getLayoutParams();

			lp.height = this.mScreenHeight-buttonHeight -
					(tabMLp.topMargin + tabMLp.height + tabMLp.bottomMargin) -
					(searchMLp.topMargin + searchMLp.height + searchMLp.bottomMargin);

			mListLayout.setLayoutParams(lp);
			Logger.logDebug("BookShelfApp", "setCurrentLayout: w=" + lp.width + ", h=" + lp.height);

			this.setSearchBarVisibility(View.VISIBLE);
			mTabLayout.setVisibility(View.VISIBLE);
			mDetailBookLayout.setVisibility(View.GONE);
			mDetailMarkLayout.setVisibility(View.GONE);
			mListLayout.setVisibility(View.VISIBLE);
			break;

		/**書籍詳細*/
		case LAYOUT_BOOK_INFO:
			// 書籍詳細を表示し、Tab とリスト領域は非表示にする
			this.setSearchBarVisibility(View.GONE);
			mTabLayout.setVisibility(View.INVISIBLE);
			mDetailBookLayout.setVisibility(View.VISIBLE);
			mDetailMarkLayout.setVisibility(View.GONE);
			mListLayout.setVisibility(View.GONE);
			break;

		case LAYOUT_RESULT_LIST:

			this.setSearchBarVisibility(View.VISIBLE);
			mTabLayout.setVisibility(View.GONE);
			mDetailBookLayout.setVisibility(View.GONE);
			mDetailMarkLayout.setVisibility(View.GONE);
			mListLayout.setVisibility(View.VISIBLE);

			// 基本リストから切り替えた場合、非表示にしたタブの高さ分リストを広げる
			if ( previousLayout == LAYOUT_BASIC_LIST) {
				ViewGroup.MarginLayoutParams contentMlp = (ViewGroup.MarginLayoutParams) mTabLayout.getLayoutParams();
				lp = mListLayout.getLayoutParams();
				lp.height += contentMlp.topMargin + contentMlp.height + contentMlp.bottomMargin;
				mListLayout.setLayoutParams(lp);
			}
			break;

		/**マーカー詳細*/
		case LAYOUT_MARKER_LIST:
			// Portrait marker lists leave room for the marker header; landscape gives the list
			// everything below the buttons.
			if (!mIsOrientationLandscape) {
				ViewGroup.MarginLayoutParams markMlp = (ViewGroup.MarginLayoutParams) mDetailMarkLayout
						.getLayoutParams();
				lp = mListLayout.getLayoutParams();

				lp.height = this.mScreenHeight-buttonHeight-
						(markMlp.topMargin + markMlp.height
							+ markMlp.bottomMargin);

				mListLayout.setLayoutParams(lp);
			} else {
				lp = mListLayout.getLayoutParams();
				lp.height = this.mScreenHeight-buttonHeight;
				mListLayout.setLayoutParams(lp);
			}

			mDetailBookLayout.setVisibility(View.GONE);
			mDetailMarkLayout.setVisibility(View.VISIBLE);
			mListLayout.setVisibility(View.VISIBLE);
			mTabLayout.setVisibility(View.GONE);
			setSearchBarVisibility(View.GONE);
			break;
		}
	}

	/**
	 * setCurrentStateCacheImg<br>
	 * <br>
	 * <p>
	 * 共通ボタン以外の領域のキャッシュイメージを作成し、アニメーション用イメージに設定する。
	 * </p>
	 */
	private void setCurrentStateCacheImg() {
		// The light grey background makes the snapshot opaque. The drawing cache stays enabled
		// until the slide's end listener destroys it.
		mCommonButtonExceptLayout.setBackgroundColor(Color.LTGRAY);
		mCommonButtonExceptLayout.setDrawingCacheEnabled(true);
		mCommonButtonExceptLayout.buildDrawingCache();

		try {
			// イメージ表示
			Bitmap commonButtonBitmap = mCommonButtonExceptLayout
					.getDrawingCache();

			this.recycleBitmap();

			mTranslateDrawingCacheBitmap = Bitmap
					.createBitmap(commonButtonBitmap);
			commonButtonBitmap.recycle();
			mAnimImg.setVisibility(View.VISIBLE);
			mAnimImg.setImageBitmap(mTranslateDrawingCacheBitmap);

		} catch (Exception e) {

			Logger.logErrorWithThrowable("BookShelfApp", e);
		}
	}

	/**
	 * setListAndBookDetailLayoutHeight<br>
	 * <br>
	 * <p>
	 * リスト表示＆詳細表示のLayout縦幅の設定を行う。
	 * </p>
	 */
	private void setListAndBookDetailLayoutHeight() {

		// ウインドウの表示領域を位置、とサイズを取得する
		Rect rect = new Rect();
		// Reads the visible frame, whose top is the status bar height, and sets the list and
		// detail heights by writing the layout params in place. The new values apply at the next
		// layout pass.
		Window w = getWindow();
		View rootView = w.getDecorView();
		rootView.getWindowVisibleDisplayFrame(rect);
		// ステータスバーの高さ
		mStatusBarHeight = rect.top;
		// 画面のサイズを取得
		this.mScreenWidth = rect.width();
		this.mScreenHeight = rect.height();
		Logger.logDebug("BookShelfApp", "ScreenSize: width=" + mScreenWidth + ", height=" + mScreenHeight);
		Logger.logDebug("BookShelfApp", "StatusBarHeight: " + mStatusBarHeight);

		// 共通ボタンLayoutの高さの取得
		ViewGroup.MarginLayoutParams buttonMLp = (ViewGroup.MarginLayoutParams) mCommonButtonLayout
				.getLayoutParams();

		int buttonHeight = buttonMLp.topMargin + buttonMLp.height
				+ buttonMLp.bottomMargin;

		// 本一覧のタブLayoutの高さの取得
		ViewGroup.MarginLayoutParams tabMLp = (ViewGroup.MarginLayoutParams) mTabLayout
				.getLayoutParams();

		int tabHeight = tabMLp.topMargin + tabMLp.height + tabMLp.bottomMargin;

		// 検索テキストBoxレイアウトの高さの取得
		ViewGroup.MarginLayoutParams searchMLp = (ViewGroup.MarginLayoutParams) mSearchLayout
				.getLayoutParams();

		int searchHeight = searchMLp.topMargin + searchMLp.height + searchMLp.bottomMargin;

		// 本一覧のListLayoutの高さの取得
		ViewGroup.MarginLayoutParams listMLp = (ViewGroup.MarginLayoutParams) mListLayout
				.getLayoutParams();

		int listHeight;

		// In landscape the tab and search heights are not subtracted. Example: a 700 pixel screen
		// with 100 pixels of buttons gives the list 600.
		if (mIsOrientationLandscape) {
			listHeight = this.mScreenHeight - buttonHeight;
		} else {
			listHeight = this.mScreenHeight - buttonHeight - tabHeight - searchHeight;
		}
		listMLp.height = listHeight;

		// 本詳細のListLayoutの高さの取得
		ViewGroup.MarginLayoutParams detailBookMLp = (ViewGroup.MarginLayoutParams) mDetailBookLayout
				.getLayoutParams();

		// 画面サイズ-共通ボタン高さ
		detailBookMLp.height = this.mScreenHeight - buttonHeight;

		// 本一覧の高さを参照用にコピーする(Animation時に使用)
		mListLayoutHeight = mListLayout.getLayoutParams().height;
	}

	/**
	 * setListItemSelected <br>
	 * <br>
	 * <p>
	 * リストアイテムの選択状態を設定する、または解除する。
	 * </p>
	 */
	private void setListItemSelected(boolean isSelected) {
		// Applies or clears the highlight on the row's first child. Clearing is skipped while a
		// dialog is showing, so the row stays marked under it; a clear also refreshes the adapter
		// and forgets the row.
		if (mSelectedView == null) {
			// viewがnullであれば未設定の為、何もせずに返す
			return;
		}

		FrameLayout listItemLayout = (FrameLayout) mSelectedView;
		// 子要素が無いなら未設定の為、何もせずに返す
		if (listItemLayout.getChildCount() <= 0) {
			return;
		}
		if (isSelected) {
			listItemLayout.getChildAt(0).setBackgroundResource(
					DrawableIds.SELECTED_BACKGROUND);
		} else {
			if (!mIsDialogShow) {
				// 未選択状態にする
				listItemLayout.getChildAt(0).setBackgroundResource(
						DrawableIds.NORMAL_BACKGROUND);
				BookshelfListAdapter listViewAdapter = this
						.getListViewAdapter();
				listViewAdapter.notifyItemsChanged();
				mSelectedView = null;
			}
		}

	}

	/**
	 * setMarkerInfo<br>
	 * <br>
	 * <p>
	 * マーク詳細部分の設定を行う。
	 * </p>
	 *
	 *@return
	 *             true 正常、false 異常
	 */
	private boolean setMarkerInfo(Context context, String contentsId) {

		// 表示中のTabに対応した結果保持クラス
		int currentTabId = mTabStateProcess.getCurrentTabId();
		// Returns what showHeaderInfo reports, or false when it throws. A full card also clears
		// the header.
		AbsTabState currentTabState = mTabStateProcess.getTab(currentTabId);

		boolean flag = false;

		// カスタムレイアウトを設定
		currentTabState.setHeaderLayout(getMarkContentInfoView());

		// エントリの設定
		try {
			flag = currentTabState.showHeaderInfo(context, contentsId);
		} catch (SQLiteFullException e) {
			this.showSDCardFullDialog();
			currentTabState.clearHeader();
			Logger.logErrorWithThrowable("BookShelfApp", e);
		} catch (Exception e) {
			Logger.logErrorWithThrowable("BookShelfApp", e);
		}

		return flag;

	}

	/**
	 * setMarkerListData <br>
	 * <br>
	 * <p>
	 * マーク一覧部分の設定を行う。
	 * </p>
	 */
	private void setMarkerListData(Context context, String contentId, boolean isRefreshContentId) {

		// Queries the marker list for the current tab and opens it at row 1 in marker-list mode or
		// when no position was saved; otherwise it finds the saved row through getPosition.
		BookshelfListAdapter adapter = this
				.getListViewAdapter();
		BookshelfListView listView = this.getListView();

		// 表示中のTabに対応した結果保持クラス
		int currentTabId = mTabStateProcess.getCurrentTabId();
		AbsTabState currentTabState = mTabStateProcess.getTab(currentTabId);
		currentTabState.setListView(listView);
		currentTabState.setAdapter(adapter);
		try {
			currentTabState.queryMarkerList(context, contentId, isRefreshContentId);
		} catch (SQLiteFullException e) {
			this.showSDCardFullDialog();
			Logger.logErrorWithThrowable("BookShelfApp", e);
		} catch (Exception e) {
			Logger.logErrorWithThrowable("BookShelfApp", e);
		}

		// MarkerListモード、または位置が保持されていない場合は先頭を設定する。
		int position = 1;

		if (!"MarkerList".equals(mMode)
				&& currentTabState.position != -1) {
			position = getPosition(currentTabState.seriesId, currentTabState.seriesName);
			if (position == 1) {
				currentTabState.top = 0;
			}

		}

		currentTabState.setMarkerListData(position);

	}

	/**
	 * setNewListData<br>
	 * <br>
	 * <p>
	 * リストデータ設定(新)を行う。
	 * </p>
	 */
	private void setNewListData(boolean isRefreshContentId) {
		// Runs the transition chosen in mAnimationType. Types 0 and 1 set refreshing and disable
		// the buttons and scrollbar before sliding, 2 and 3 rotate, and anything else queries and
		// shows the list at once.
		hideFakeList();

		// Adapterの取得
		AbsTabState.TabAdapter mListViewAdapter = getListViewAdapter();

		setTabItemSelected(mTabStateProcess.getCurrentTabId());

		if (mAnimationType == 2) {

			this.execListRotateAnimation(isRefreshContentId);

		} else if (mAnimationType == 0) {

			mListViewAdapter.refreshing = true;
			this.setAllButtonEnabled(false);
			this.setListScrollBarEnabled(false);
			this.execListTranslateAnimation(isRefreshContentId, true);

		} else if (mAnimationType == 1) {

			mListViewAdapter.refreshing = true;
			this.setAllButtonEnabled(false);
			this.setListScrollBarEnabled(false);

			this.execListTranslateAnimation(isRefreshContentId, false);

		} else if (mAnimationType == 3) {
			this.execListRotateAnimation(isRefreshContentId);

		} else {
			this.queryBasicListData(this, isRefreshContentId);

			this.setBasicListData();

			this.setAllButtonEnabled(true);

		}
	}

	/**
	 * setSearchBar
	 */
	private void setSearchBar() {
		// Adds the search bar and wires it up. Touches on the bar area are consumed so they do not
		// reach the list behind it. The field stays unfocusable until touched, Enter runs the
		// search, and losing focus hides the soft keyboard and shows the hint again.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// 検索バー用の LayoutInflater
		LayoutInflater searchLayoutInf = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LayoutInflater[] searchLayoutInflater = {searchLayoutInf};

		mSearchLayout.addView(getSearchBar(searchLayoutInflater),lp);

		mImm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

		// Both views report keyboard-driven layout changes to keyboardShowHideHandler.
		mInterceptLayout.setHandler(keyboardShowHideHandler);
		mBookshelfScrollView.setHandler(keyboardShowHideHandler);

		// 検索バーのViewにTouchをイベントを設定してSearchBox以外のタッチ時に一覧部分を消えないようにする
		mSearchLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		mSearchButton = (ImageButton) findViewById(ViewIds.SEARCH_BUTTON);
		mSearchText = (EditText) findViewById(ViewIds.SEARCH_TEXT);

		mSearchText.setText("");

		mSearchText.setFocusable(false);
		mSearchButton.setFocusable(false);
		mSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processSearch(v);
			}
		});

		mSearchText.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				if (menu.size() > 0) {
					mIsSearchTextContMenuShow = true;
				}

				Logger.logDebug("BookShelfApp", "onCreateContextMenu", mIsSearchTextContMenuShow);

			}});


		mSearchText.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// サイズ変更リスナ解除
				mInterceptLayout.setOnViewSizeChangedListener(null);

				if(isAnimationExecuting() || isScrolling() || mIsFirstInitList){
					return true;
				}
				mSearchText.setFocusableInTouchMode(true);
				/** ハードキーボードが隠れている場合 */
				if(event.getAction() == MotionEvent.ACTION_UP &&
						getResources().getConfiguration().hardKeyboardHidden
						== Configuration.HARDKEYBOARDHIDDEN_YES) {
					// コンテキストメニュー表示フラグを解除する
					if (mIsSearchTextContMenuShow) {
						mIsSearchTextContMenuShow = false;
						setAllButtonEnabled(true);
					} else {
						showFakeList();
					}
				}
				// The touch is forwarded to the field itself, so text editing still gets it.
				return mSearchText.onTouchEvent(event);
		}});

		mSearchText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setListItemSelected(false);
		}});

		mSearchText.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((KeyEvent.KEYCODE_ENTER == keyCode)
						&& (event.getRepeatCount() == 0)
						&& !event.isCanceled()) {
					processSearch(v);
				}
				// Returning false lets the field still handle Enter after the search starts.
				return false;
		}});

		mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				mIsSearchTextGetFocus = hasFocus;
				Logger.logDebug("BookShelfApp", " mSearchText onFocusChange:", hasFocus);

				if (!hasFocus) {
					if (getResources().getConfiguration().hardKeyboardHidden
							== Configuration.HARDKEYBOARDHIDDEN_YES) {
						mImm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						mSearchText.setFocusable(false);
					}
					mSearchText.setHint(getString(StringIds.SEARCH_HINT));

				} else {

					mSearchText.setHint("");
				}
			}
		});
	}


	/**
	 * setSearchBarVisibility
	 * @param visibility setting of the visibility of the Search Bar.
	 */
	private void setSearchBarVisibility(int  visibility){
		// Focus is always dropped here, so the field becomes focusable again only through a touch
		// or showSoftKeyBoard.
		if(mSearchLayout  != null){
			mSearchLayout.setVisibility(visibility);
		}
		if(mSearchText != null){
			mSearchText.setFocusable(false);
		}
	}

	/**
	 * setTabItemSelected <br>
	 * <br>
	 * <p>
	 * Tabの選択状態を設定する。
	 * </p>
	 *
	 */
	private void setTabItemSelected(int tabId) {
		// Tab取得
		BookshelfTabView tab = getTabView();
		// 選択状態設定
		tab.setTabItemSelected(tabId);
	}


	/**
	 * setTitleBarText <br>
	 * <br>
	 * <p>
	 * タイトルBarのテキストを設定。
	 * </p>
	 *
	 * @param title
	 *            設定するテキスト
	 */
	private void setTitleBarText(String title) {
		CommonButton button = getCommonButton();
		button.setTextIndicator(title);
	}

	/**
	 * セットタッチリスナ<br>
	 * <br>
	 * <p>
	 * 各UIイベント発生可否の設定を行う。
	 * </p>
	 */
	private void setUigroupTouchListener() {

		// ページ遷移イベントインターセプト
		List<Integer> filterTouchList = new ArrayList<Integer>();

		// Registers two view id chains with the intercept layout: one for the content and search
		// areas and one for the common button and its return button.
		filterTouchList.add(mAnimationLayout.getId());
		filterTouchList.add(mCommonButtonExceptLayout.getId());

		filterTouchList.add(mBookshelfScrollView.getId());

		filterTouchList.add(mListSearchLayout.getId());

		// 検索バーLayout
		filterTouchList.add(mSearchLayout.getId());

		mInterceptLayout.addHitPath(filterTouchList);

		List<Integer> filterTouchListOfButton = new ArrayList<Integer>();

		filterTouchListOfButton.add(mCommonButtonLayout.getId());
		filterTouchListOfButton.add(mCommonButton.getId());
		filterTouchListOfButton.add(mCommonButton.returnButton.getId());

		mInterceptLayout.addHitPath(filterTouchListOfButton);
	}

	/**
	 * showDBOperationErrorDialogを表示
	 *
	 */
	private void showDBOperationErrorDialog() {
		// The dialog guard is set before show, so a second error arriving before the first is
		// dismissed is dropped.
		if (mIsDialogShow) {
			return;
		}
		Dialog dialog = getDBOperationErrorDialog();
		mIsDialogShow = true;
		dialog.show();
	}

	/**
	 * showDeleteConfirmDialogを表示
	 */
	private void showDeleteConfirmDialog(final String title, int pos,
			InfoEntry info) {
		if (mIsDialogShow) {
			return;
		}
		Dialog dialog = getDeleteConfirmDialog(title, pos, info);
		// From the viewer's marker list, the volume keys control music volume while the dialog is
		// shown.
		if ("MarkerList".equals(mMode)) {
			dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		mIsDialogShow = true;
		if (mSelectedView != null) {
			FrameLayout listItemLayout = (FrameLayout) mSelectedView;
			if (listItemLayout.getChildCount() > 0) {
				listItemLayout.getChildAt(0).setBackgroundResource(
						DrawableIds.SELECTED_BACKGROUND);
			}
		}
		dialog.show();
	}

	/**
	 * showEmptySearchResultDialogを表示
	 */
	private void showEmptySearchResultDialog() {
		if (mIsDialogShow) {
			return;
		}
		Dialog dialog = getEmptySearchResultDialog();
		mIsDialogShow = true;
		if (!this.isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * 擬似リスト表示.
	 */
	private void showFakeList() {
		// Returns when the keyboard is already shown or showing. Otherwise it copies the scroll
		// view's drawing cache into a tiled background and hides the real list, so the list cannot
		// move while the keyboard is up. During an animation it shows the real list instead.
		Logger.logDebug("BookShelfApp", "showFakeList");

		if (mSoftKeyBoardState == 1
				|| mSoftKeyBoardState == 17) {
			return;
		}
		this.recycleBitmap();
		if(this.isAnimationExecuting()) {
			hideFakeList();
			return;
		}
		this.setListScrollBarEnabled(false);
		// 17 is the showing state; keyboardShowHideHandler changes it to shown once the layout
		// shifts.
		mSoftKeyBoardState = 17;
		mBookshelfScrollView.setDrawingCacheEnabled(true);
		mBookshelfScrollView.buildDrawingCache();

		try {
			// イメージ表示
			Bitmap listBitmap = mBookshelfScrollView
					.getDrawingCache();

			mDrawingCacheBitmap = Bitmap.createBitmap(listBitmap);
			listBitmap.recycle();

			mBookshelfScrollView.destroyDrawingCache();
			mBookshelfScrollView.setDrawingCacheEnabled(false);

			BitmapDrawable bmpd = new BitmapDrawable(mDrawingCacheBitmap);
			bmpd.setTileModeXY(Shader.TileMode.REPEAT,
					Shader.TileMode.REPEAT);

			mBookshelfScrollView.setBackgroundDrawable(bmpd);

			mListLayout.setVisibility(View.INVISIBLE);

		} catch (Exception e) {
			Logger.logErrorWithThrowable("BookShelfApp", e);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// D-pad up and down are consumed while a menu, animation, scroll, search, the book detail
		// or the soft keyboard is active, so list focus cannot change then.
		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
				|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (mIsMenuShow || isAnimationExecuting() || isScrolling()
					|| isSearching() || mDetailBookLayout.getVisibility() == View.VISIBLE
					|| mSoftKeyBoardState == 1) {
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		if (mIsMenuShow || isAnimationExecuting() || isScrolling()
				|| isSearching() || mDetailBookLayout.getVisibility() == View.VISIBLE
				|| mSoftKeyBoardState == 1) {
			return true;
		}
		return super.dispatchTrackballEvent(ev);
	}

	/**
	 * Undoes showFakeList: the selected row's background is reset and forgotten, the snapshot
	 * background is removed, and the real list is shown. It returns at once when no keyboard state
	 * is set.
	 */
	public void hideFakeList() {

		if (mSoftKeyBoardState == 0) {
			return;
		}

		if (mSelectedView != null) {
			ViewGroup item = (FrameLayout) mSelectedView;

			if (item.getChildCount() > 0) {
				item.getChildAt(0).setBackgroundResource(ResourceIds.DrawableIds.list_item_background);
			}

			mSelectedView = null;
		}

		if (getResources().getConfiguration().hardKeyboardHidden
				== Configuration.HARDKEYBOARDHIDDEN_YES) {
			mSearchText.setFocusable(false);
		}

		mBookshelfScrollView.setBackgroundDrawable(null);

		mListLayout.setVisibility(View.VISIBLE);

		mSoftKeyBoardState = 0;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A hardware keyboard hiding while the field is focused brings up the soft keyboard. An
		// orientation change rebuilds every view and runs the mode setup again, with the
		// first-load flag cleared so the lists reload at once.
		super.onConfigurationChanged(newConfig);

		Logger.logDebug("BookShelfApp", "onConfigurationChanged:newConfig.hardKeyboardHidden",
			newConfig.hardKeyboardHidden);

		if (Configuration.HARDKEYBOARDHIDDEN_YES == newConfig.hardKeyboardHidden
			&& mIsSearchTextGetFocus
		) {

			showSoftKeyBoard();
		}

		final int orientation = newConfig.orientation;
		boolean isOrientationLandscape;

		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			isOrientationLandscape = true;
		} else {
			isOrientationLandscape = false;
		}

		// The UI is rebuilt whenever the orientation changes, into landscape or out of it.
		if (mIsOrientationLandscape != isOrientationLandscape
		) {

			Logger.logDebug("BookShelfApp",
				"onConfigurationChanged:newConfig.orientation",
				orientation);

			mIsOrientationLandscape = isOrientationLandscape;

			initUIComponents();

			mIsFirstInitList = false;
			initBookShelfByMode();
		}

	}

	@Override
	public void onCreate( Bundle savedInstanceState ){
		Logger.logInfo("BookShelfApp", "onCreate");
		// Registers for card state changes, records the orientation and builds the UI. mIsCreated
		// makes the following onStart schedule the first load.
		super.onCreate(savedInstanceState);

		SdCardStateMonitor.registerSdCardReceiver(this);

		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mIsOrientationLandscape = true;
		} else {
			mIsOrientationLandscape = false;
		}

		initUIComponents();

		mIsCreated = true;

		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_USER_PRESENT);
		mKeyguardReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				showScrollbar();
			}
		};
		registerReceiver(mKeyguardReceiver , f);

		final Runtime runtime = Runtime.getRuntime();
		final long VM_max = runtime.maxMemory();
		Logger.logInfo("BookShelfApp", "Max Memory:", VM_max);

	}

	@Override
	protected void onDestroy() {
		// Unregisters the receivers and closes every dialog. The task is only dropped here,
		// because onStop has already cancelled it.
		Logger.logInfo("BookShelfApp", "onDestroy");

		super.onDestroy();

		SdCardStateMonitor.unregisterSdCardReceiver(this);
		SdCardStateMonitor.dismissDialog();

		closeAllDialogs();

		if (mKeyguardReceiver != null) {
			unregisterReceiver(mKeyguardReceiver);
		}

		mTask = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first menu press and a long search press are consumed on key down so the framework
		// does nothing; the actions run on key up.
		if (keyCode == KeyEvent.KEYCODE_MENU &&
				event.isCanceled() == false&&
				event.getRepeatCount() == 0) {
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_SEARCH &&
				event.isCanceled() == false&&
				event.getRepeatCount() == 1 &&
				event.isLongPress() == true) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key ups are handled only for target SDK Eclair or later, since they rely on isTracking.
		// Back, menu and search are always consumed even when blocked, so the default handling
		// never runs for them.
		setButtonReset();

		if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.ECLAIR) {
			if (keyCode == KeyEvent.KEYCODE_BACK &&
					event.isTracking() == true &&
					event.isCanceled() == false &&
					event.getRepeatCount() == 0) {

				if (mIsFirstInitList
					|| isAnimationExecuting()
					|| isScrolling()
					|| isSearching()
				) {

				} else {
					if (mSearchText != null) {
						// When hiding the soft keyboard succeeds and no hardware keyboard is open,
						// back waits until keyboardShowHideHandler sees the keyboard closed.
						boolean b = mImm.hideSoftInputFromWindow(
								mSearchText.getApplicationWindowToken(), 0);
						if(b && getResources().getConfiguration().hardKeyboardHidden ==
									Configuration.HARDKEYBOARDHIDDEN_YES){
							mIsGoback = true;
							return true;
						}
					}
					back(null);
				}
				return true;

			}else if (keyCode == KeyEvent.KEYCODE_MENU && event.isCanceled() == false  &&
					event.getRepeatCount() == 0) {

				if (mIsFirstInitList
					|| isAnimationExecuting()
					|| isScrolling()
					|| isSearching()
				) {

				} else if (mSoftKeyBoardState == 1
					|| mSoftKeyBoardState == 17
				) {

				} else {

					// 1 shows a "not available" toast outside book-info and marker views, 2 opens
					// the book or marker menu for the selected row, and 0 does nothing.
					switch ( getMenuKeyBehavior() ) {
					case 1: {
						TabStateManager tabStateProcess = mTabStateProcess;
						AbsTabState tab = tabStateProcess.getTab(tabStateProcess.getCurrentTabId());
						setTitleBarText(tab.titleBarText);
						if (tab.layoutType != LAYOUT_BOOK_INFO && tab.layoutType != LAYOUT_MARKER_LIST) {
							DialogUtil.showToast(this, ResourceIds.StringIds.menu_not_available);
						}
						break;
					}
					case 2: {
						final BookshelfListAdapter.ViewHolder holder
							= (BookshelfListAdapter.ViewHolder) mSelectedView.getTag();
						final Object item = holder.item;

						if (item instanceof BookEntry) {
							final BookEntry entry = (BookEntry) item;

							if (isLimitDateExpired(entry.book)) {

								showLimitDateExpiredDialog();

							} else {

								showOptionMenu(entry);

							}

						} else if (item instanceof InfoEntry) {
							showOptionBookmarkMenu((InfoEntry) item);
						}
						break;
					}
					default:
						break;
					}
				}

				return true;
			} else if(keyCode == KeyEvent.KEYCODE_SEARCH &&
					event.isTracking() == true && event.isCanceled() == false &&
					event.getRepeatCount() == 0) {

				int layoutType = mTabStateProcess.getCurrentTabId();
				AbsTabState currentTab = mTabStateProcess.getTab(layoutType);
				if (isAnimationExecuting()
						|| isScrolling()
						|| mIsFirstInitList
				) {

				} else if (currentTab.layoutType == LAYOUT_BOOK_INFO
						|| currentTab.layoutType == LAYOUT_MARKER_LIST
						|| "MarkerList".equals(mMode)) {

				} else {

					// The selected row gets the search background so it stays marked while the
					// keyboard is up.
					if (mSelectedView != null) {
						final ViewGroup item = (FrameLayout) mSelectedView;

						if (item.getChildCount() > 0) {
			    			item.getChildAt(
			    				0).setBackgroundResource(ResourceIds.DrawableIds.list_item_background_search);
						}

					}

					showSoftKeyBoard();
				}
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Focuses the search field and enables the buttons. With a hardware keyboard open it stops
	 * there; otherwise it shows the fake list and asks the input manager for the soft keyboard.
	 */
	private void showSoftKeyBoard() {

		setAllButtonEnabled(true);

		if (mSearchText != null) {
			mSearchText.setFocusableInTouchMode(true);
			mSearchText.requestFocus();
		}

		if (getResources().getConfiguration().hardKeyboardHidden
				== Configuration.HARDKEYBOARDHIDDEN_NO) {
			return;
		}

		Logger.logDebug("BookShelfApp", "showSoftKeyBoard");

		showFakeList();

		mImm.showSoftInput(mSearchText, 0);

	}

	private void showLimitDateExpiredDialog() {
		if (mIsDialogShow) {
			return;
		}
		final Dialog di = getLimitDateExpiredDialog();
		mIsDialogShow = true;
		di.show();
	}

	/**
	 * Marker lists load without a loading dialog.
	 */
	private void showLoadingDialog() {
		int layoutType = mTabStateProcess.getCurrentTabId();
		final AbsTabState currentTab = mTabStateProcess.getTab(layoutType);
		if(!"MarkerList".equals(mMode)
		&& currentTab.layoutType != LAYOUT_MARKER_LIST) {
			getLoadingDialog().show();
		}
	}

	/**
	 * Listeners are set again on every show because they capture the entry. Delete (id 3) asks for
	 * confirmation using mContentsId and the tab's current position, and the menu highlights the
	 * row while it is shown.
	 */
	private void showOptionBookmarkMenu(final InfoEntry entry) {

		mIsMenuItemClick = false;

		TabStateManager lTabStateProcess = mTabStateProcess;

		final AbsTabState tabState = lTabStateProcess.getTab(lTabStateProcess.getCurrentTabId());

		final OptionMenu bookmarkMenu = getOptionBookmarkMenu();

		bookmarkMenu.setItemSelectListener(new OptionMenu.ItemSelectListener() {

			@Override
			public void onItemSelected(final int itemId) {
				if (mIsMenuItemClick) {
					return;
				}
				mIsMenuItemClick = true;
				switch (itemId) {

				case 3 : {
					showDeleteConfirmDialog(mContentsId, tabState.position, entry);
					break;
				}
				default:
					break;
				}
				if (bookmarkMenu != null) {
					bookmarkMenu.dismiss();
				}
			}
		});

		bookmarkMenu.setVisibilityListener(new OptionMenu.VisibilityListener() {

			@Override
			public void onShow() {
				mIsMenuShow = true;

				if (mSoftKeyBoardState == 1) {
					mImm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
				}

				setListItemSelected(true);
			}

			@Override
			public void onHide() {
				mIsMenuShow = false;

				setListItemSelected(false);
			}

		});

		bookmarkMenu.restoreSheet();
	}

	/**
	 * Updates the shared menu for this book: favourite and secret labels follow the current state,
	 * delete is off for protected books, and share and store search need a downloadable book. The
	 * listeners are replaced each time because they capture the entry.
	 */
	private void showOptionMenu(final BookEntry bookEntry) {

		mIsMenuItemClick = false;

		TabStateManager lTabStateProcess = mTabStateProcess;

		final AbsTabState tabState = lTabStateProcess.getTab(lTabStateProcess.getCurrentTabId());

		final ContentItem book = bookEntry.book;

		final OptionMenu oMenu = getOptionMenu();
		OptionMenuItem item = oMenu.findItem(1);

		if(bookEntry.selected) {
			item.setIconRes(ResourceIds.DrawableIds.menu_favorite_on);

			item.setTitle(getApplicationContext().getString(ResourceIds.StringIds.menu_favorite_on));

		} else {
			item.setIconRes(ResourceIds.DrawableIds.menu_favorite_off);
			item.setTitle(getApplicationContext().getString(ResourceIds.StringIds.menu_favorite_off));
		}

		item = oMenu.findItem(2);
		if (book.getSecretFlag() == 0) {
			item.setIconRes(ResourceIds.DrawableIds.menu_secret_off);
			item.setTitle(getApplicationContext().getString(ResourceIds.StringIds.menu_secret_off));
		} else {
			item.setIconRes(ResourceIds.DrawableIds.menu_secret_on);
			item.setTitle(getApplicationContext().getString(ResourceIds.StringIds.menu_secret_on));
		}

		if (book.getProtectFlag() == 0) {
			oMenu.setItemEnabled(3, true);
		} else {
			oMenu.setItemEnabled(3, false);
		}

		if(DeskAppUtil.isBookDownloadable(this, book.getContentId())){
			oMenu.setItemEnabled(4, true);
			oMenu.setItemEnabled(5, true);
		} else {
			oMenu.setItemEnabled(4, false);
			oMenu.setItemEnabled(5, false);
		}

		oMenu.setItemSelectListener(new OptionMenu.ItemSelectListener() {
			@Override
			public void onItemSelected(int itemId) {

				if (mIsMenuItemClick) {
					return;
				}

				mIsMenuItemClick = true;
				switch (itemId) {
				case 0 : {
					AbsTabState temTabState = tabState;
					// Book info pushes the current state and then opens the detail layer. The
					// previous layout type is kept because setState replaces it before
					// setCurrentLayout runs.
					Bundle bundle = temTabState.createBundle(
							temTabState.layoutType,
							temTabState.layer,
							temTabState.position,
							temTabState.top,
							temTabState.titleBarText,
							temTabState.dataCondition,
							temTabState.markerId,
							temTabState.searchCondition,
							0);
					getCommonButton().pushHistory(bundle);

					int currentLayoutData = tabState.layoutType;
					tabState.setState(LAYOUT_BOOK_INFO, LAYER_BOOK_INFO, -1, 0, getString(ResourceIds.StringIds.book_info_title),
						book.getContentId(), book.getMarkerId(), "", "", "", 0);

					setTitleBarText(getString(ResourceIds.StringIds.book_info_title));

					execTranslateUpAnimation(getBookInfoListView());
					setCurrentLayout(LAYOUT_BOOK_INFO, currentLayoutData);

					setBookInfo(getApplicationContext(), tabState.dataCondition);
					break;
				}
				case 1 : {
					// Favourite takes the array index, which is the list position minus one;
					// secret and delete take the list position as is.
					changeFavorite(bookEntry, tabState.position - 1);
					break;
				}

				case 2 : {
					changeSecretFlag(book, tabState.position);
					break;
				}

				case 3 : {
					showDeleteConfirmDialog(book.getContentId(),tabState.position, null);
					break;
				}
				case 4 : {
					DeskAppUtil.shareBookById(BookShelfApp.this, book.getContentId());
					break;
				}

				case 5: {
					DeskAppUtil.searchBookStoreById(BookShelfApp.this, book.getContentId());
					break;
				}
				default:
					break;
				}
				if (oMenu != null) {
					oMenu.dismiss();
				}
			}
		});

		oMenu.setVisibilityListener(new OptionMenu.VisibilityListener() {

			@Override
			public void onShow() {
				mIsMenuShow = true;

				if (mSoftKeyBoardState == 1) {
					mImm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
				}

				setListItemSelected(true);

			}

			@Override
			public void onHide() {
				mIsMenuShow = false;
				setListItemSelected(false);
			}
		});

		oMenu.restoreSheet();
	}

	private void showResultOverLoadDialog() {
		if (mIsDialogShow) {
			return;
		}
		final Dialog finishDialog = getResultOverLoadDialog();
		mIsDialogShow = true;
		if (!isFinishing()) {
			finishDialog.show();
		}
	}

	private void showSDCardFullDialog() {
		if (mIsDialogShow) {
			return;
		}
		final Dialog sdCardFullDialog = getSDCardFullDialog();
		mIsDialogShow = true;
		sdCardFullDialog.show();
	}

	private void showSearchingDialog() {
		final Dialog di = getSearchingDialog();

		di.show();
	}

	/**
	 * Leaves for the desk by finishing without saving history, after freeing the tab arrays, the
	 * thumbnail caches and the snapshots.
	 */
	private void startBackToDeskAnimation() {
		mIsSaveHistoryData = false;
		if (mImm != null) {
			mImm.hideSoftInputFromWindow(mSearchText.getApplicationWindowToken(), 0);
		}
		clearBufferData();

		getListViewAdapter().clearBitmapCache();
		BookshelfUtil.clearBitmapCache();
		recycleBitmap();

		finish();
		overridePendingTransition(0, ResourceIds.AnimationIds.close_exit);
	}

	/**
	 * Marker-list mode's way back to the viewer: it finishes this activity with the viewer
	 * transition and frees the caches.
	 */
	private void startBackToViewerAnimation() {
		mIsSaveHistoryData = true;
		mIsStartViewer = true;
		mIsFirstInitList = true;
		clearBufferData();

		getListViewAdapter().clearBitmapCache();
		BookshelfUtil.clearBitmapCache();
		recycleBitmap();

		finish();
		overridePendingTransition(
			ResourceIds.AnimationIds.viewer_enter, ResourceIds.AnimationIds.viewer_exit);

	}

	@SuppressWarnings("unused")
	private void startDeleteContentsAnimaition(int position) {
		final BookshelfListAdapter adapter = getListViewAdapter();
		adapter.scrollAnimDuration = getResources().getInteger(
				ResourceIds.IntegerIds.delete_animation_duration);
		adapter.bounceToPosition(position);
	}

	/**
	 * Starts the desk activity in a new task with empty "Initial" and false "SetDefaultHome"
	 * extras. This activity is not finished, and mIsQuitAnimating blocks input from here on.
	 */
	private void startToDeskAnimation() {
		mIsSaveHistoryData = false;
		mIsQuitAnimating = true;
		if (mImm != null) {
			mImm.hideSoftInputFromWindow(mSearchText.getApplicationWindowToken(), 0);
		}
		Intent intent = new Intent(Intent.ACTION_MAIN).addFlags(
			Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtra("Initial", "")
			.setClassName(getApplicationContext(), "jp.co.welrirel.exapps.deskapp.DeskApp");
		intent.putExtra("SetDefaultHome", false);
		getApplicationContext().startActivity(intent);
		overridePendingTransition(0, ResourceIds.AnimationIds.close_exit);
		clearBufferData();

		getListViewAdapter().clearBitmapCache();
		BookshelfUtil.clearBitmapCache();
		recycleBitmap();
	}

	/**
	 * Opens the viewer for a marker entry or a book. It records seriesId and seriesName on the tab
	 * so setBasicListData and getPosition can find this row when the user returns. An expired book
	 * shows the dialog instead and unblocks input.
	 */
	private void startViewer(final Object target) {

		if (mInterceptLayout != null) {
			mInterceptLayout.setOnViewSizeChangedListener(null);
		}

		mIsQuitAnimating = true;

		TabStateManager tsp = mTabStateProcess;

		final AbsTabState tabState
			= tsp.getTab(tsp.getCurrentTabId());

		tabState.seriesFlag = 0;
		if (target instanceof InfoEntry) {
			// In marker-list mode the content id comes from mContentsId; otherwise it is the
			// marker list's dataCondition.
			if ("MarkerList".equals(mMode)) {
				final String lmarkerId = ((InfoEntry) target).getName();

				Intent intent = new Intent(Intent.ACTION_MAIN)
					.putExtra("ContentID", mContentsId)
					.putExtra("MarkerID", lmarkerId)
					.putExtra("Mode", "back");

				startViewerAnimation(intent);
			} else {
				final String lmarkerId =
					tabState.seriesName = String.valueOf(((InfoEntry) target).getName());

				tabState.seriesId = tabState.dataCondition;

				Intent intent = new Intent(Intent.ACTION_MAIN)
					.putExtra("ContentID", tabState.dataCondition)
					.putExtra("MarkerID", lmarkerId)
					.putExtra("Mode","back");

				startViewerAnimation(intent);
			}

		} else if (target instanceof BookEntry) {
			ContentItem book = ((BookEntry) target).book;

			if (isLimitDateExpired(book)) {
				showLimitDateExpiredDialog();
				mIsQuitAnimating = false;
				return;
			}

			// From search results the viewer opens at the book's marker; from other lists it opens
			// with an empty marker id.
			if (tabState.layoutType == LAYOUT_RESULT_LIST) {

				final String lmarkerId = tabState.seriesName = book.getMarkerId();

				tabState.seriesId = book.getContentId();

				final Intent intent = new Intent(Intent.ACTION_MAIN)
					.putExtra("ContentID", book.getContentId())
					.putExtra("MarkerID", lmarkerId)
					.putExtra("Mode","back");

				startViewerAnimation(intent);
				return;
			} else {
				tabState.seriesName = "";
				tabState.seriesId = book.getContentId();

				Intent intent = new Intent(Intent.ACTION_MAIN)
					.putExtra("ContentID", book.getContentId())
					.putExtra("MarkerID", "")
					.putExtra("Mode","back");

				startViewerAnimation(intent);
			}

		}

	}

	/**
	 * Marker-list mode finishes itself because it was opened from the viewer. Other modes stay in
	 * the background, and mIsStartViewer makes onResume rebuild them. mIsFirstInitList makes that
	 * rebuild go through ListDataLoadTask.
	 */
	private void startViewerAnimation(final Intent intent) {
		mIsSaveHistoryData = true;
		mIsStartViewer = true;

		if ("MarkerList".equals(mMode)) {
			finish();
		}

		intent.addFlags(
			Intent.FLAG_ACTIVITY_NEW_TASK)
			.setClassName(getApplicationContext(), "jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity");

		startActivity(intent);
		mIsFirstInitList = true;
		overridePendingTransition(
			ResourceIds.AnimationIds.viewer_enter, ResourceIds.AnimationIds.viewer_exit);
		clearBufferData();

		getListViewAdapter().clearBitmapCache();
		BookshelfUtil.clearBitmapCache();
		recycleBitmap();

	}

	/**
	 * Frees the tab arrays and then leaves for the desk.
	 */
	private void toDesk() {
		clearBufferData();

		startToDeskAnimation();
	}

    /**
     * Runs a search query on the background thread and applies the results on the UI thread
     * through publishProgress. The first search from a basic list saves the visible spot to
     * history and switches the layout; a search made while results are shown replaces them. Empty
     * or over-limit results show a dialog.
     */
    private class SearchResultLoadTask extends DbAsyncTask<Void, Void, Integer> {

        private final static String TAG = "SearchResultLoadTask";
        private boolean sdCardFull = false;
        public String searchWord;

		@Override
        protected Integer doInBackground(Void... params) {
            Logger.logDebug(TAG, "doInBackground");
			int currentTabId = mTabStateProcess.getCurrentTabId();
            AbsTabState currentTab = mTabStateProcess.getTab(currentTabId);

            try{
            	// dbAccess lets a cancelled task stop its query.
            	currentTab.querySearchListData(BookShelfApp.this, searchWord, dbAccess);
            }
            catch(SQLiteFullException e)
            {
            	sdCardFull = true;
            	Logger.logErrorWithThrowable(TAG, e);
            }
            catch(Exception e)
            {
            	Logger.logErrorWithThrowable(TAG, e, "AsyncTask is still executing");
            }


            publishProgress();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Logger.logDebug(TAG, "onPostExecute");
            super.onPostExecute(result);
            removeSearchingDialog();
            setAllButtonEnabled(true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Logger.logDebug(TAG, "onProgressUpdate");
            super.onProgressUpdate(values);

            int currentTabId = mTabStateProcess.getCurrentTabId();
            AbsTabState currentTab = mTabStateProcess.getTab(currentTabId);

            BookshelfListAdapter listAdapter = getListViewAdapter();
            // A task cancelled during its query leaves the list unchanged.
            if(isCancelled())
            {
            	return;
            }

            if(sdCardFull)
            {
            	showSDCardFullDialog();
            	sdCardFull = false;
            }

            BookshelfListView listView = getListView();

			if(currentTab.layoutType != LAYOUT_RESULT_LIST)
			{
				setTitleBarText(getString(R.string.SEARCH_RESULT_TITLE));
				execTranslateUpAnimation(listView);

				int itemIndex = 0;
				int top = 0;
				String id = "";
				if (listView.getChildCount() > 0) {
					// When the first child's bottom lies on the top padding, that child is
					// scrolled out, so the next child's position and top are saved. Example: first
					// visible position 3 saves item index 4 with child 1's top.
					boolean itemCompletelyVisible = ((listView.getChildAt(0).getBottom() - listView.getPaddingTop() - 0) == 0);
					int pos = listView.getFirstVisiblePosition();
					if ((itemCompletelyVisible) && (listView.getChildCount() > 0)) {
						itemIndex = pos +1;
						top = listView.getChildAt(1).getTop();
					}
					else {
						itemIndex = pos;
						top = listView.getChildAt(0).getTop();
					}
					// getId takes an array index, one less than the list position.
					id = getId(itemIndex-1);
				}
				else {
					currentTab.seriesFlag = 0;
				}

				Bundle state = currentTab.createBundle(
						currentTab.layoutType, currentTab.layer,
						itemIndex, top,
						currentTab.titleBarText, currentTab.dataCondition,
						currentTab.markerId, currentTab.searchId,
						currentTab.seriesFlag);
				getCommonButton().pushHistory(state);

				int prevLayoutType = currentTab.layoutType;
				currentTab.setState(LAYOUT_RESULT_LIST,
						LAYER_SEARCH,
						-1,
						0,
						getString(R.string.SEARCH_RESULT_TITLE),
						id, "", searchWord,
						"", "", 0);

				// The previous layout type is passed so a basic list grows by the tab height it no
				// longer shows.
				setCurrentLayout(LAYOUT_RESULT_LIST, prevLayoutType);
			}
			else
			{
				clearSearchResultObj();
				currentTab.setState(LAYOUT_RESULT_LIST,
						LAYER_SEARCH,
						-1,
						0,
						getString(R.string.SEARCH_RESULT_TITLE),
						currentTab.dataCondition, "", searchWord,
						"", "", 0);
			}

			currentTab.setListView(listView);
			currentTab.setAdapter(listAdapter);
			currentTab.setSearchListData(1);
        	Object[] items = listAdapter.items;
        	if (items != null) {
        		if (items.length == 0) {
        			showEmptySearchResultDialog();
        		}
        		else if (items.length >= 200) {
        			showResultOverLoadDialog();
        		}
        	}
        }

        @Override
        protected void onCancelled() {
            Logger.logDebug(TAG, "onCancelled");
            super.onCancelled();
            removeSearchingDialog();
            setAllButtonEnabled(true);
        }

        @Override
        protected void onPreExecute() {
            Logger.logDebug(TAG, "onPreExecute");
            super.onPreExecute();
            showSearchingDialog();
            setAllButtonEnabled(false);
            setListScrollBarEnabled(false);

			int currentTabId = mTabStateProcess.getCurrentTabId();
            AbsTabState currentTab = mTabStateProcess.getTab(currentTabId);

            //release search result objects
			if(currentTab.layoutType != LAYOUT_RESULT_LIST)
			{
				if(currentTab.searchResults != null)
				{
					int length = currentTab.searchResults.length;
					for(int i=0;i<length;i++)
					{
						currentTab.searchResults[i] = null;
					}
				}
				currentTab.searchResults = null;
			}
        }
    }

    /**
     * The first load. In the background it queries for the mode and current layout, checking the
     * cancel signal between steps; in marker-list mode the query runs without that check.
     * onProgressUpdate binds the data on the UI thread, and onPostExecute or onCancelled ends the
     * first-load phase.
     */
    private class ListDataLoadTask extends DbAsyncTask<Void, Void, Integer> {

        private final static String TAG = "ListDataLoadTask";
        private boolean sdCardFull = false;
        @Override
        protected Integer doInBackground(Void... params) {
            Logger.logDebug(TAG, "doInBackground");

            BookshelfListView listView = getListView();
            BookshelfListAdapter listAdapter = getListViewAdapter();

			int currentTabId = mTabStateProcess.getCurrentTabId();
            AbsTabState currentTab = mTabStateProcess.getTab(currentTabId);

            currentTab.setListView(listView);
            currentTab.setAdapter(listAdapter);

            listAdapter.clearBitmapCache();

            if ("MarkerList".equals(mMode)) {
                try{
                    currentTab.queryMarkerListData(BookShelfApp.this, mContentsId, true, dbAccess);
                }
                catch(SQLiteFullException e)
                {
                	sdCardFull = true;
                	Logger.logErrorWithThrowable(TAG, e);
                }
                catch(Exception e)
                {
                	Logger.logErrorWithThrowable(TAG, e, "AsyncTask is still executing");
                }
            } else if(currentTab.layoutType == LAYOUT_BASIC_LIST && !dbAccess.isCancelled()) {
            	// In "TitleList" mode, expired contents are cleaned only when the server time
            	// check returns 0.
            	if ("TitleList".equals(mMode))
            	{
            		try{
                		ServerTimeChecker checker = new ServerTimeChecker(BookShelfApp.this);
        				int result = checker.checkTime();
        				if(result==0)
        				{
        					Logger.logInfo(TAG, "deleteExpiredContents");
                            ContentQueries.cleanExpiredContents(BookShelfApp.this);
        				}
            		}
	            	catch(SQLiteFullException e)
	                {
	                	sdCardFull = true;
	                	Logger.logErrorWithThrowable(TAG, e);
	                }
            		catch(Exception e)
                	{
            			Logger.logDebug(TAG, "AsyncTask is still executing");
                	}
            	}

            	if(!dbAccess.isCancelled())
            	{
            		try{
		                currentTab.loadCountForLayer(BookShelfApp.this, currentTab.layer,
		                    currentTab.dataCondition, true, dbAccess);

            		//Preload cached images
            			cacheImages();
            		}
            		catch(SQLiteFullException e)
	                {
	                	sdCardFull = true;
	                	Logger.logErrorWithThrowable(TAG, e);
	                }
	                catch(Exception e)
	            	{
	                	Logger.logErrorWithThrowable(TAG, e, "AsyncTask is still executing");
	            	}
            	}
            } else if (LAYOUT_RESULT_LIST == currentTab.layoutType && !dbAccess.isCancelled()) {
                try{
                	currentTab.querySearchListData(BookShelfApp.this, currentTab.searchCondition, dbAccess);
                }
                catch(SQLiteFullException e)
                {
                	sdCardFull = true;
                	Logger.logErrorWithThrowable(TAG, e);
                }
                catch(Exception e)
                {
                	Logger.logErrorWithThrowable(TAG, e, "AsyncTask is still executing");
                }
            } else if(!dbAccess.isCancelled()) {
                try{
                	currentTab.queryMarkerListData(BookShelfApp.this, currentTab.dataCondition, true, dbAccess);
                }
                catch(SQLiteFullException e)
        	    {
        		    sdCardFull = true;
        		    Logger.logErrorWithThrowable(TAG, e);
        	    }
	            catch(Exception e)
	            {
	                Logger.logErrorWithThrowable(TAG, e, "AsyncTask is still executing");
	            }
            }
            publishProgress();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Logger.logDebug(TAG, "onPostExecute");
            super.onPostExecute(result);
            setAllButtonEnabled(true);
            // From here on, loadDatas runs SearchResultLoadTask and initListData rebuilds lists at
            // once.
            mIsFirstInitList = false;
            removeLoadingDialog();

            int currentTabId = mTabStateProcess.getCurrentTabId();
            AbsTabState currentTab = mTabStateProcess.getTab(currentTabId);

            // The scrollbar is shown through the handler so it runs after this callback returns.
            if (LAYOUT_MARKER_LIST == currentTab.layoutType
            		|| "MarkerList".equals(mMode)) {
                mShowScrollbarHandle.sendEmptyMessage(0);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Logger.logDebug(TAG, "onProgressUpdate");
            super.onProgressUpdate(values);

            BookshelfListAdapter listAdapter = getListViewAdapter();
            if(sdCardFull)
            {
            	showSDCardFullDialog();
            	sdCardFull = false;
            }

            BookshelfListView listView = getListView();

            int currentTabId = mTabStateProcess.getCurrentTabId();
            AbsTabState currentTab = mTabStateProcess.getTab(currentTabId);

            currentTab.setListView(listView);
            currentTab.setAdapter(listAdapter);

            // Marker-list mode always opens at row 1.
            if ("MarkerList".equals(mMode)) {
                currentTab.setMarkerListData(1);
                mIsFirstInitList = false;
                return;
            }

            switch(currentTab.layoutType)
            {
            	case LAYOUT_BASIC_LIST:
            		setBasicListData();
            		break;
            	case LAYOUT_RESULT_LIST:
            	{
            		int posInList = getPosition(currentTab.seriesId, currentTab.seriesName);
            		//Set offset to zero
    				if (posInList == 1) {
    					currentTab.top = 0;
    				}

            		currentTab.setSearchListData(posInList);
            		break;
            	}
            	default:
            	{
            		int posInList = 1;

            		if (currentTab.position != -1) {
	            		posInList = getPosition(currentTab.seriesId, currentTab.seriesName);
	            		//Set offset to zero
        				if (posInList == 1) {
        					currentTab.top = 0;
        				}
            		}

            		currentTab.setMarkerListData(posInList);
            		break;
    			}
            }
        }

        @Override
        protected void onCancelled() {
            Logger.logDebug(TAG, "onCancelled");
            super.onCancelled();
            setAllButtonEnabled(true);
            // A cancelled first load still ends the first-load phase, so later navigation does not
            // stay on the async path.
            mIsFirstInitList = false;
            removeLoadingDialog();
        }

        @Override
        protected void onPreExecute() {
            Logger.logDebug(TAG, "onPreExecute");
            super.onPreExecute();
            setAllButtonEnabled(false);
            setListScrollBarEnabled(false);

            showLoadingDialog();
        }
    }

    public static class SearchResult {
        public boolean checked;
        public ContentItem content;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.logInfo("BookShelfApp", "onNewIntent");
        super.onNewIntent(intent);
        setIntent(intent);
        mIsCreated = true;
    }

    @Override
    protected void onPause() {
        // Marker-list mode saves nothing. Other modes save the current tab id and history to
        // preferences only when going to the viewer.
        Logger.logInfo("BookShelfApp", "onPause");

        super.onPause();
        mIsCreated = false;
        mIsPaused = true;
        if ("MarkerList".equals(mMode)) {
            return;
        }

        //Save history
        if(mIsSaveHistoryData)
        {
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        Stack<Bundle> stack = mCommonButton.getHistoryStack();

	        mTabStateProcess.saveTabId(mTabStateProcess.getCurrentTabId(), prefs);
	        AbsTabState currentTab = mTabStateProcess.getTab(mTabStateProcess.getCurrentTabId());
	        currentTab.saveHistory(prefs, stack);
        }
    }

    @Override
    protected void onResume() {
        // After the viewer, the screen is rebuilt in "back" mode with the saved list height and an
        // empty adapter; after an ordinary pause only the buttons are re-enabled. A card state
        // change shows its dialog and skips the rest. Otherwise history is restored and a
        // periodical change reloads the data.
        Logger.logInfo("BookShelfApp", "onResume");
        setVisible(true);
        super.onResume();
        if(mIsStartViewer)
        {
        	mMode = "back";
        	mListLayout.getLayoutParams().height = mListLayoutHeight;
            BookshelfListAdapter adapter = getListViewAdapter();
            adapter.clearItems();
            initBookShelfByMode();
            mIsStartViewer = false;
            mIsQuitAnimating = false;
        }
        else if(mIsPaused)
        {
        	setAllButtonEnabled(true);
        }
        mIsPaused = false;

        if (SdCardStateMonitor.isSdCardStateChanged()) {
            SdCardStateMonitor.showSdCardDialog(this);
            return;
        }

        if ("MarkerList".equals(mMode)) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        } else {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            AbsTabState currentTab = mTabStateProcess.getTab(mTabStateProcess.getCurrentTabId());
            currentTab.restoreHistory(prefs, getCommonButton().getHistoryStack());

            //Refresh data when periodical data has changed
            if((mIsDataChanged & 0x100) == 256){
            	Logger.logInfo("BookShelfApp", "periodical data is changed");
            	clearBufferData();
            	refreshCurrentData();
            }
            else
            {
            	Logger.logInfo("BookShelfApp", "periodical data is not changed");
            }
        }
        mIsDataChanged = 0;
    }

    @Override
    public void onSdCardStateChanged() {
        if (mTask != null) {
            Logger.logDebug("BookShelfApp", "onSdcardStateChanged canceled!");
            mTask.cancel(true);
        }
    }

    @Override
    protected void onStart() {
        Logger.logInfo("BookShelfApp", "onStart");
        super.onStart();
        if (SdCardStateMonitor.isSdCardStateChanged()) {
            SdCardStateMonitor.showSdCardDialog(this);
            return;
        }

        getParamTarget();
        setAllButtonEnabled(false);
        if(mIsCreated)
        {
            Message msg = new Message();
            loadDatasHandler.sendMessageDelayed(msg, getResources().getInteger(R.integer.DELAY_MS));

            mPeriodicalDataObserver = new PeriodicalDataObserver();
            getContentResolver().registerContentObserver(ContentProviderUtils.PERIODICAL_DOWNLOADED_URI, false, mPeriodicalDataObserver);
        }
    }

    @Override
    protected void onStop() {
        // Unregisters the observer, cancels and drops the load task, and dismisses the search
        // result dialogs.
        Logger.logInfo("BookShelfApp", "onStop");

        super.onStop();
        if(mPeriodicalDataObserver != null){
            getContentResolver().unregisterContentObserver(mPeriodicalDataObserver);
        }
        if(mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
        if(mEmptySearchResultDialog != null)
        {
        	mEmptySearchResultDialog.dismiss();
        }
        if(mResultOverLoadDialog != null)
        {
        	mResultOverLoadDialog.dismiss();
        }

        setVisible(false);
    }

    @Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		Logger.logDebug("BookShelfApp", "onWindowFocusChanged:", hasFocus);
    }

    /**
     * Only the "SD" type does anything: it goes to the desk. A null type is treated as "".
     */
    public void saveStatusToExStatusManagerModule(String type, String[][] appParam) {
        type = type == null ? "" : type;
        if(type.equals("SD"))
        {
        	startToDeskAnimation();
        	return;
        }
    }

    /**
     * The return button is always toggled; the current tab and the search button only outside
     * marker-list mode.
     */
    public void setAllButtonEnabled(boolean enabled)
    {
    	Logger.logInfo("BookShelfApp", "setAllButtonEnabled:", enabled);
    	getCommonButton().setReturnEnabled(enabled);
    	if(!"MarkerList".equals(mMode))
		{
			getTabView().setTabItemEnabled(mTabStateProcess.getCurrentTabId(), enabled);
			if(mSearchButton != null) mSearchButton.setEnabled(enabled);
		}
    }

    /**
     * Acts on the book-info list while that layout is shown, and on the shared list otherwise.
     */
    public void setListScrollBarEnabled(boolean enabled)
    {
    	Logger.logInfo("BookShelfApp", "setListScrollBarEnabled:", enabled);
        BookshelfListView listView = null;
		int currentTabId = mTabStateProcess.getCurrentTabId();
        AbsTabState currentTab = mTabStateProcess.getTab(currentTabId);

		if(currentTab.layoutType == LAYOUT_BOOK_INFO)
		{
			listView = getBookInfoListView();
		}
		else
		{
			listView = getListView();
		}

        listView.setVerticalScrollBarEnabled(enabled);
        listView.setHorizontalScrollBarEnabled(enabled);
        listView.setScrollbarFadingEnabled(enabled);
        listView.showScrollBars();
    }

    /**
     * In list layouts the scroll range is trimmed when the items do not fit: a 950 pixel list with
     * 100 pixel items trims at 10 items (1000 >= 950), but not at 9 (900). This is skipped while
     * the adapter is refreshing. The scroll offset is then reset and the scrollbars are turned on.
     */
    public void showScrollbar() {
        Logger.logInfo("BookShelfApp", "showScrollbar");
        int currentTabId = mTabStateProcess.getCurrentTabId();
        AbsTabState currentTab = mTabStateProcess.getTab(currentTabId);

        if (LAYOUT_BOOK_INFO == currentTab.layoutType) {

            EBookListView listView = getBookInfoListView();
            listView.trimScrollRange = true;
            listView.customScrollBar = false;
        } else {
            EBookListView listView = getListView();
            BookshelfListAdapter listAdapter = getListViewAdapter();
            if (listView != null && !listAdapter.refreshing) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mListLayout.getLayoutParams();

                if (listAdapter.items != null
                        && params.height <= listView.itemHeight * listAdapter.items.length) {
                    listView.trimScrollRange = true;
                } else {
                    listView.trimScrollRange = false;
                }
                listView.customScrollBar = true;
            }

            mListLayout.getLayoutParams();
            if(listView != null)
            {
            	listView.scrollOffset = 0;
        	}
        }

        setListScrollBarEnabled(true);
    }

    static class BookShelfConstants {
        static final boolean ENABLE_TITLE_LIST = true;
        static final boolean ENABLE_SERIES_LIST = true;
        static final boolean ENABLE_MARKER_LIST = true;
        static final boolean ENABLE_SEARCH = true;
        static final boolean ENABLE_DOWNLOAD = true;

        static final float SCROLL_RATIO = 0.5f;

        /**
         * A private constructor keeps this holder of constants from being instantiated.
         */
        private BookShelfConstants() {
        }
    }

    // Base task whose database access is cancelled together with the task
    private abstract class DbAsyncTask<Params, Progress, Result> extends AsyncTask<Void, Void, Integer> {
        protected CancelSignal dbAccess = new CancelSignal(SdCardStateMonitor.isUnmounting());

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dbAccess.setCancelled(true);
        }
    }
}
