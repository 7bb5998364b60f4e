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

public class BookShelfApp extends BaseActivity implements SdCardStateMonitor.SdCardStateListener {

    /**
     * One row of the bookshelf list: the content item plus its check state for multi-select
     * operations.
     */
    public static class BookEntry {
        public boolean selected;
        public ContentItem book;
    }

    private class PeriodicalDataObserver extends ContentObserver {
        PeriodicalDataObserver() {
            // The Handler is created on the thread that builds the observer, so onChange runs on
            // that thread's looper, which is the UI thread when the activity creates it.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // OR-ing in the flag keeps any other change bits already recorded in mIsDataChanged;
            // the flag is only set here, never cleared, so whoever consumes it must clear it.
            mIsDataChanged = mIsDataChanged | PERIODICAL_CHANGED;
            Logger.logInfo(TAG, "received periodical data changed!");
        }
    }

    // Inter-Activity communication parameter names and value names
    private static final String MTD_KEY_ID = "ID";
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
    private static final int SHORTCUT_ID_FAVORITE = 1;
    private static final int SHORTCUT_ID_SECRET = 2;
    private static final int SHORTCUT_ID_DROP = 3;
    private static final int SHORTCUT_ID_SHARE = 4;
    private static final int SHORTCUT_ID_SEARCHSERIES = 5;

    // 起動Activity
    private static final String CLASS_NAME_VIEWER = "jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity";
    private static final String CLASS_NAME_DESK = "jp.co.welrirel.exapps.deskapp.DeskApp";

    // メニューキーの動作
    private static final int MENU_KEY_BEHAVIOR_NOP = 0;
    private static final int MENU_KEY_BEHAVIOR_SHOW_TOAST = 1;
    private static final int MENU_KEY_BEHAVIOR_SHOW_MENU = 2;

    // 定数
    /** リスト間Dividerの高さ */
    private final static int LIST_DIVIDER_HEIGHT = 0;
    /**
     * List row that is scrolled to when a new layer is entered or a touch scroll starts near the
     * top; row 0 is kept above the visible start.
     */
    private final static int POSITION_DISP_START = 1;
    /**
     * Bit flag combined into mIsDataChanged; a distinct bit lets other change sources share the
     * same int.
     */
    private final static int PERIODICAL_CHANGED = 0x00000100;
    private static final int MAX_SEARCH_RESULT_NUM = 200;
    private static final int STATUS_SUCCESS = 0;

    /** 書棚UIグループ */
    private BookshelfScrollView mBookshelfScrollView;

    /** タブグループ:タブ */
    private BookshelfTabView mTabView;

    private BookshelfListAdapter mListAdapter;
    private MotionEvent mMotionEvent;
    private AsyncTask<Void, Void, Integer> mTask;

    private int mScreenWidth = 0;
    private int mScreenHeight = 0;

    // コモンダイアログ
    /** CommonDialog:データベース操作エラー */
    private AlertDialog mDBOperationErrorDialog;
    /** CommonDialog:PDF 読込エラーダイアログ */
    private AlertDialog mPDfReadErrorDialog;
    /** CommonDialog:SDカードメモリフルダイアログ */
    private AlertDialog mSDCardFullDialog;
    private AlertDialog mDeleteConfirmDialog;
    private AlertDialog mEmptySearchResultDialog;
    private AlertDialog mLimitDateExpiredDialog;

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

    private int mIsDataChanged = 0;

    // キーボード状態
    /** Softキーボード状態:非表⽰ */
    public static final int SOFT_KEYBOARD_STATE_HIDE = 0;
    /** Softキーボード状態:表⽰ */
    public static final int SOFT_KEYBOARD_STATE_SHOW = 1;
    /**
     * Distinct from SOFT_KEYBOARD_STATE_SHOW so the keyboard handler can tell a keyboard still
     * opening from one already shown and re-enable buttons only once.
     */
    public static final int SOFT_KEYBOARD_STATE_SHOWING = 0x11;
    // キーボード状態
    public int mSoftKeyBoardState = SOFT_KEYBOARD_STATE_HIDE;

    // キーボードを閉じた後にデスクへ戻る
    private boolean mIsToDesk = false;
    // キーボードを閉じた後に前の画面へ戻る
    private boolean mIsGoback = false;
    private boolean mIsSearchTextContMenuShow = false;
    /**
     * One query flag per slot; the array length is fixed at 5.
     */
    private boolean[] mIsQueryDB = new boolean[5];

    private boolean mIsScreenChanging = false;
    private boolean mIsOrientationLandscape = false;

    private int mStatusBarHeight = 0;

    /** サムネイルリストのクリックイベントリスナー */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Clicks are ignored while an animation, search or scroll is running so that the tab
            // state and layer are not changed mid-transition.
            if (isAnimationExecuting() || isSearching() || isScrolling()) {
                return;
            }

            if (view == null) {
                return;
            }

            AbsTabState tab = mTabStateProcess.getTab(mTabStateProcess.getCurrentTabId());

            // A null search box and a blank entry both store "" as the tab's searchId, so the
            // value saved in the tab is never null.
            String searchId = (mSearchText != null) ? mSearchText.getText().toString().trim() : "";
            if (searchId == null || "".equals(searchId.trim())) {
                searchId = "";
            }
            tab.searchId = searchId;
            tab.position = position;
            // Top offset is reset so that returning to this tab restores the clicked position at
            // the top of the list.
            tab.top = 0;

            BookshelfListAdapter.ViewHolder holder = (BookshelfListAdapter.ViewHolder) view.getTag();
            if (holder == null) {
                return;
            }

            Object ei = holder.item;
            if (ei != null) {
                if (ei instanceof BookEntry) {

                    // A book whose type equals LAYER_BOOK_INFO opens a further list layer instead
                    // of the viewer.
                    if (((BookEntry) ei).book.getType() == LAYER_BOOK_INFO) {
                        // 該当リストアイテムの詳細情報は表示させず、1つ前の階層で該当リストアイテムからさらにリストアップ表示をさせます
                        BookshelfListView listView = getListView();
                        listView.setSelection(POSITION_DISP_START);
                        enterNextLayer(ei);
                    } else {
                        // The clicked view is remembered before the viewer starts, for use when
                        // returning to the list.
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

    AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Selection changes are ignored while the option menu is open so the menu target and
            // saved position stay fixed.
            if (!mIsMenuShow) {
                if (view == null) {
                    return;
                }

                Logger.logDebug(TAG, "onItemSelected");
                // The position is stored even when the holder is missing, but the selected view is
                // updated only for rows that carry an item.
                mTabStateProcess.getTab(mTabStateProcess.getCurrentTabId()).position = position;

                BookshelfListAdapter.ViewHolder holder = (BookshelfListAdapter.ViewHolder) view.getTag();
                if (holder != null && holder.item != null) {
                    mSelectedView = view;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            mSelectedView = null;
        }

    };

    private boolean mIsMenuShow;

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            BookshelfListAdapter adapter = getListViewAdapter();
            // Overscroll bounce handling applies only when the adapter has no header row.
            if (!adapter.hasHeader) {
                BookshelfListView listView = getListView();
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // When scrolling stops, a bounce check runs only if the last recorded state
                    // was a fling.
                    if (listView.overscrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        listView.checkBounce();
                    }

                } else {
                    listView.overscrollState = scrollState;
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        adapter.notifyDataSetChanged();

                        // On a touch scroll near the top, the list is moved to row 1 so that row 0
                        // stays hidden.
                        if (listView.getFirstVisiblePosition() <= 1) {
                            listView.setSelection(1);
                        }
                    }
                }
            }

            switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
                Logger.logDebug(TAG, "SCROLL_STATE_FLING");

                // While scrolling, the adapter is marked as refreshing and every button is
                // disabled; both are reversed in mOnScrollStopListener.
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
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning true consumes the long press, so nothing happens during a scroll,
            // animation or search, for multi-touch, or when no touch was recorded by
            // mOnTouchListener.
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
            // A row cut off at the top is aligned to the top; a partly hidden last visible row is
            // moved up just enough to show all of it.
            if (top < 0) {
                listView.setSelectionFromTop(position, 0);
            } else if (delta > 0 && position == lastVisiblePosition) {
                listView.setSelectionFromTop(position, listView.getHeight() - view.getHeight() - listView.getPaddingBottom());
            }

            mTabStateProcess.getTab(mTabStateProcess.getCurrentTabId()).position = position;

            BookshelfListAdapter.ViewHolder holder = (BookshelfListAdapter.ViewHolder) view.getTag();
            if (holder != null) {
                Object ei = holder.item;
                if (ei != null) {
                    // Cleared first so that rows which return false leave no stale selection.
                    mSelectedView = null;
                    if (ei instanceof BookEntry) {
                        BookEntry bookEntry = (BookEntry) ei;
                        ContentItem book = bookEntry.book;
                        // Group-like book rows return false, so the long press is not consumed and
                        // the list's default handling runs.
                        if (book.getType() == LAYER_BOOK_INFO) {
                            return false;
                        } else {
                            mSelectedView = view;
                            // An expired book shows the expiry dialog instead of the option menu.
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
            // All touches are consumed while the screen is changing.
            if (mIsScreenChanging) {
                return true;
            }

            // The latest event is kept so the long-click listener can check its pointer count.
            mMotionEvent = event;
            // 書棚を触った場合、ListViewのLongClickをTrue設定
            BookshelfListView listView = getListView();
            listView.setLongClickable(true);

            // Touches are consumed, blocking the list, while an animation or search is running.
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
        @Override
        public void handleMessage(Message msg) {
            // A scroll offset of 0 is taken to mean the soft keyboard has closed; otherwise it is
            // still open.
            if (mBookshelfScrollView.getScrollY() == 0) {
                if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
                    mSearchText.clearFocus();
                }

                hideFakeList();

                mSoftKeyBoardState = SOFT_KEYBOARD_STATE_HIDE;
                // Actions deferred until the keyboard closed run now; going back takes priority
                // over a pending search.
                if (mIsToDesk) {
                    mIsToDesk = false;
                    toDesk();
                }

                if (mIsGoback) {
                    mIsGoback = false;
                    back(null);
                } else if (mIsExecuteSearch) {
                    // The search text is trimmed before searching, the same as in the click
                    // listener.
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
        @Override
        public void handleMessage(Message msg) {
            // msg.arg1 carries the adapter position of the book whose markers are requested.
            Object item = getListViewAdapter().getItem(msg.arg1);
            if (item instanceof BookEntry) {
                ContentItem book = ((BookEntry) item).book;
                // The expiry check runs before the busy check, so an expired book shows its dialog
                // even during an animation or scroll.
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
                    tab.searchText = searchText;
                    // The current screen is pushed to history before the switch, so back() can pop
                    // it and return here.
                    Bundle bundle = tab.createBundle(tab.layer, tab.layout, tab.position, 0, tab.groupId, tab.contentsId,
                            tab.markerId, searchText, 0);
                    getCommonButton().addHistory(bundle);
                    // The group name is kept only when the tab is on layer 2, which matches
                    // LAYER_SECOND.
                    String groupName = tab.layer == 2 ? book.getGroupName() : "";
                    setTitleBarText(getString(ResourceIds.string.bookmark_list_title));
                    BookshelfListView listView = getListView();
                    execTranslateUpAnimation(listView);
                    // Layout 3 matches LAYOUT_MARKER_LIST; in setState, 3 and 4 appear to match
                    // LAYOUT_MARKER_LIST and LAYER_MARKER.
                    setCurrentLayout(3, tab.layer);
                    tab.setState(3, 4, -1, 0, getString(ResourceIds.string.bookmark_list_title), book.getContentsId(),
                            groupName, searchText, "", "", 0);
                    setBookMarkDetailAndListData(tab.contentsId, true);
                }
            }
        }
    };

    private String mContentsId;

    private ImageView mAnimImg;
    private int mAnimationType;
    private BookshelfListView mBookInfoListView;
    private LinearLayout mDetailBookLayout;
    private LinearLayout mSearchLayout;
    private LinearLayout mMarkerContentView;
    private TabStateManager mTabStateProcess;

    private Bitmap mDrawingCacheBitmap;
    private Bitmap mTranslateDrawingCacheBitmap;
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

    private InterceptLayout mInterceptLayout;

    // リストの高さ
    public int mListLayoutHeight = 0;

    private String mMode;

    private boolean mIsCreated;

    private boolean mIsSaveHistoryData;

    private boolean mIsStartViewer;

    private FrameLayout mAnimationLayout;

    private boolean mIsQuitAnimating;

    /**
     * スリープ解除をモニターするためのreceiver
     */
    private BroadcastReceiver mKeyguardReceiver;

    private boolean   mIsSearchTextGetFocus;

    private boolean mIsDialogShow;

    private AlertDialog mResultOverLoadDialog;

    private InputMethodManager mImm;

    private boolean mIsExecuteSearch;

    private boolean mIsExecuteSearching;

    private boolean mIsMenuItemClick;

    private boolean mIsOkClick;

    private OptionMenu mOptionMenu;

    private OptionMenu mOptionBookmarkMenu;

    private View mSelectedView;

    private boolean mIsPaused;

    private void addUIComponents() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT for both width and height.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -1);
        // The search bar and layout heights are set up before child views are added to the
        // containers.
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
     * When bundle is null, the top history entry is popped; with no history left, the activity
     * animates back to the desk.
     */
    private void back(Bundle bundle) {
        // Back is ignored until the first list load is done and while any transition is running.
        if (mIsFirstInitList || isAnimationExecuting() || isScrolling() || isSearching()) {
            return;
        }
        if (bundle == null) {
            Stack<Bundle> historyStack = mCommonButton.getHistoryStack();
            if (historyStack != null && !historyStack.isEmpty()) {
                bundle = historyStack.pop();
            }
        }
        // In marker-list mode, back always returns to the viewer, whatever the history holds.
        if (MODE_MARKER_LIST.equals(mMode)) {
            mIsQuitAnimating = true;
            // These parameters are built but not passed on in this method.
            String[][] params = new String[1][2];
            params[0][0] = MTD_KEY_MODE;
            params[0][1] = MTD_VALUE_BACK;
            // The keyboard is hidden before the transition; this branch checks for a null
            // mSearchText, while the history branch uses it unchecked.
            if (mSearchText != null) {
                mImm.hideSoftInputFromWindow(mSearchText.getApplicationWindowToken(), 0);
            }
            startBackToViewerAnimation();
        } else if (bundle != null && !bundle.isEmpty()) {
            mImm.hideSoftInputFromWindow(mSearchText.getApplicationWindowToken(), 0);
            backToPreLayer(bundle);
        } else {
            mIsQuitAnimating = true;
            startBackToDeskAnimation();
        }
    }
}
