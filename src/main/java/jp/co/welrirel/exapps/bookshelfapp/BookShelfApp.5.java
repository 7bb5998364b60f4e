package jp.co.welrirel.exapps.bookshelfapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.exapps.bookshelfapp.animation.RotateXAnimation;
import jp.co.welrirel.exapps.bookshelfapp.tab.AbsTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.AuthorTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.BookshelfTabView;
import jp.co.welrirel.exapps.bookshelfapp.tab.MarkerTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.MyclipTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.OtherTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.TabStateManager;
import jp.co.welrirel.exapps.bookshelfapp.tab.TitleTabState;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.uiparts.commondialog.CommonAlertDialog;
import jp.co.welrirel.uiparts.commondialog.CommonDialog;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.R;
import jp.co.welrirel.util.SdCardStateMonitor;
import app.log.Logger;

/**
 * 本棚一覧画面を扱うクラス.
 */
public class BookShelfApp extends BaseActivity implements SdCardStateMonitor.SdCardStateListener {

    /** 画面上タブ構成管理. */
    private TabStateManager mTabStateProcess;
    /** 検索文字列入力Text. */
    public EditText mSearchText;
    /** 本棚スクロールView. */
    private BookshelfScrollView mBookshelfScrollView;

    /** Intercept LinearLayout. */
    private InterceptLayout mInterceptLayout;

    /** 背景. copy from screen */
    private Bitmap mDrawingCacheBitmap;
    /** translate drawable. copy from screen */
    private Bitmap mTranslateDrawingCacheBitmap;



    /** 画面一番上CommonButton含むレイアウト. */
    private LinearLayout mCommonButtonLayout;
    /** 画面一番上CommonButton不含むレイアウト. */
    private LinearLayout mCommonButtonExceptLayout;

    /** タブレイアウト. */
    private LinearLayout mTabLayout;
    /** 確認マーク詳細レイアウト. */
    private LinearLayout mDetailMarkLayout;
    /** 書籍詳細画面画面詳細レイアウト. */
    private LinearLayout mDetailBookLayout;


    /** 書籍一覧レイアウト. */
    private LinearLayout mListLayout;
    /** 書籍一覧と検索Bar含む全体レイアウト. */
    private LinearLayout mListSearchLayout;

    /** 検索文字列入力Text含むレイアウト. */
    private LinearLayout mSearchLayout;

    /** 検索用枠レイアウト. */
    private LinearLayout mSearchBar;

    /** アニメーション用レイアウト. */
    private FrameLayout mAnimationLayout;

    /** 画面の幅. */
    private int mScreenWidth = 0;
    /** 画面の高さ. */
    private int mScreenHeight = 0;

    /** 終了アニメーション実行中の場合true. */
    private boolean mIsQuitAnimating;

    /** アニメーション種類. */
    private int mAnimationType;

    /** ListView一項のイメージ. */
    private ImageView mAnimImg;


    /** 検索する場合true. */
    private boolean mIsExecuteSearch;

    /** 戻る、最初から呼び出し本棚かどうかの判断. */
    private String mMode;
    /** コンテンツID. */
    private String mContentsId;

    /** ダイアログ表示中の場合true. */
    private boolean mIsDialogShow;

    /** 検索でのロード. */
    private boolean mIsExecuteSearching;
    /** 検索でのダイアログ. */
    private CommonDialog mSearchingDialog;

    /** Activity作成の時ロード. */
    private boolean mIsFirstInitList = true;

    /** タブView. */
    private BookshelfTabView mTabView;

    /**
     * ソフトキーボードの表示状態.
     */
    public int mSoftKeyBoardState = 0;

    /** SdCard Full Dialog. */
    private AlertDialog mSDCardFullDialog;

    /** AsyncTask. */
    private AsyncTask<Void, Void, Integer> mTask;

    /** InputMethodManager. */
    private InputMethodManager mImm;

    /**
     * タブごとにDB再検索が必要かどうか.
     */
    private boolean[] mIsQueryDB = new boolean[5];

    private CommonDialog mLoadingDialog;

    /**
     * 選択されたView.
     */
    private View mSelectedView;

    /**
     * SDカードフルダイアログを返す.
     *
     * @return SDカードフルダイアログ
     */
    private AlertDialog getSDCardFullDialog() {
        // Built once and reused. The empty OK handler relies on the dismiss listener to clear
        // mIsDialogShow and the list selection.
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

        // Inflated only once. If inflation throws, null is returned and the next call tries again.
        if (mSearchBar == null) {
            try {
                // Only the first inflater is used. Calling with no argument throws
                // ArrayIndexOutOfBoundsException.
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
        // A new dialog is built on every call and replaces mSearchingDialog. Only the latest one
        // can be dismissed through removeSearchingDialog.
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
                    // The dialog's cancel button does nothing itself. Any dismissal, including
                    // that button, cancels the running task and shows the scrollbar again.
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

        if (mTabView == null) {

            // タイトルタブボタンクリック時のイベントhandler
            View.OnClickListener titleClickList = new View.OnClickListener() {
                @Override
                public void onClick(final View target) {
                    // Clicking the tab that is already current does nothing, so its list is not
                    // reloaded.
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
            // If inflation fails, mTabView stays null, no tabs are registered, and null is
            // returned.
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
        int length = mIsQueryDB.length;

        for (int i = 0; i < length; i++) {
            // Each mode-based init marks all five tabs as needing a fresh DB query. The flag is
            // cleared per tab in onTabChanged.
            mIsQueryDB[i] = true;
        }

        // Preferences private to this activity hold the saved tab id and per-tab state.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // 戻るで実行の場合
        if ("back".equals(mMode)) {

            mTabStateProcess.restoreTabId(settings);
            AbsTabState tabState = mTabStateProcess.getTabState(
                    mTabStateProcess.getCurrentTabId());
            tabState.restoreState(settings);
            setCurrentLayout(tabState.layoutType, 0);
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

            if (tabState.layoutType == 0) {
                onTabChanged(mTabStateProcess.getCurrentTabId());
            } else if (tabState.layoutType == 3) {
                setTitleBarText(tabState.titleBarText);
                setBookMarkDetailAndListData(tabState.dataCondition, true);
            } else if (tabState.layoutType == 2) {
                setTitleBarText(tabState.titleBarText);
                loadDatas();
            }

        } else if ("MarkerList".equals(mMode)) {// 確認マークリスト画面からの呼び出しの場合
            // Opened from the marker list: goes straight to layout 3 for mContentsId, without
            // touching saved tab state.
            setCurrentLayout(3, 0);
            setTitleBarText(this.getString(R.string.marker_list_title));
            setBookMarkDetailAndListData(mContentsId, true);
        } else {// 最初からで実行の場合
            // A fresh start clears the saved preferences and the history stack, then shows tab 0.
            AbsTabState tabState = mTabStateProcess.getTabState(0);
            tabState.clearPreferences(settings);

            getCommonButton().getHistoryStack().clear();
            setCurrentLayout(0, 0);
            if (null != mSearchText) {
                mSearchText.setText("");
            }

            String titleBarText = this.getString(R.string.bookshelf_title);
            String gotoCondition = "";

            tabState.setState(0, 1, -1, 0,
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
        getListView().resetSelection = true;
        // The first list init loads through a background task. Later inits set data directly, and
        // the DB is queried only when isQueryDB is true.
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
                            public void onSizeChanged2(int w, int h, int oldw,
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

                                // Relayout happens only when the visible window height changes,
                                // such as when the soft keyboard opens or closes. Size changes
                                // that keep the visible height cause no relayout.
                                if (mScreenHeight != screenHeight) {
                                    setListAndBookDetailLayoutHeight();
                                    AbsTabState tabState = mTabStateProcess.getTabState(
                                            mTabStateProcess.getCurrentTabId());
                                    setCurrentLayout(tabState.layoutType, 0);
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
        boolean ret = false;
        BookshelfListAdapter adapter = getListViewAdapter();
        // Any one of these flags makes the screen count as busy animating.
        if (adapter.animating || adapter.loading || adapter.isScrolling || mIsQuitAnimating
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
        boolean isExpire = false;
        // Only items with expiry type 0 and a sale type other than 4 are checked. All others never
        // expire here.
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
        BookshelfListAdapter adapter = getListViewAdapter();
        // Returns the adapter's isRefreshing flag.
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

        final BookshelfListView listView = getListView();
        final BookshelfListAdapter adapter = getListViewAdapter();

        // Position is a child index of the list, not an adapter position. If no child has that
        // index, nothing animates and the end handler never runs.
        if (listView.getChildAt(position) != null) {

            final View v = listView.getChildAt(position);
            float centerX = v.getWidth() / 2.0f;
            float centerY = v.getHeight() / 2.0f;
            // Rotates the row from -30 to -90 degrees about its own centre. For a 480x120 row the
            // centre is (240, 60). Fill-after is off, so the row snaps back to its normal pose
            // when the animation ends.
            Animation rotation = new RotateXAnimation(-30.0f, -90.0f,
                    centerX, centerY, 310.0f, false);
            ViewGroup vGroup = (ViewGroup) v;
            // The animation cache is off while the row rotates and is turned back on at the end,
            // on every row, whether or not it was the last.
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
                    // Runs only when the last animated row finishes, so the list data is swapped
                    // in once. With 2 items that is position 1. With 10 items it is position 8, or
                    // position 9 when trimScrollRange is set.
                    if ((itemCount == 2 && position == 1)
                            || (!listView.trimScrollRange && position == itemCount - 2)
                            || (listView.trimScrollRange && position == itemCount - 1)) {
                        Logger.logDebug("BookShelfApp", "end before rotate animation");
                        // For animType 0 only, buttonsPending is set before setBasicListData and
                        // animating is cleared after it. Other types leave both flags alone.
                        if (animType == 0) {
                            listView.buttonsPending = true;
                        }
                        setBasicListData();

                        if (animType == 0) {
                            adapter.animating = false;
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
        // Nothing loads while the SD card is unmounting, and the previous mTask is left as it is.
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
                // Only the first keyword is passed on. With none, searchWord keeps its default.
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

        // Type 2 marks that this animation comes from a tab change.
        mAnimationType = 2;
        mTabStateProcess.setCurrentTabId(newtabindex);
        mSelectedView = null;
        AbsTabState tabState = mTabStateProcess.getTabState(mTabStateProcess.getCurrentTabId());

        if (mIsFirstInitList) {
            setTitleBarText(tabState.titleBarText);
            initListData(true);
        } else {
            // Read before the flag is cleared below, so the first visit to each tab after init
            // queries the DB.
            boolean isQueryDB = mIsQueryDB[mTabStateProcess.getCurrentTabId()];

            getCommonButton().getHistoryStack().clear();

            String editTextString = mSearchText.getText().toString();
            String dataCondition = "";
            // Whitespace-only input gives an empty condition. Other input is kept as typed,
            // untrimmed.
            if (editTextString != null
                    && !"".equals(editTextString.trim())) {
                dataCondition = editTextString;
            }

            String titleBarText = this.getString(R.string.bookshelf_title);
            String searchId = "";
            String searchWord = "";
            String gotoCondition = "";
            int searchField = 0;
            // Only the title tab (id 0) searches with field 1. The others use 0.
            if (newtabindex == 0) {
                searchField = 1;
            }
            tabState.setState(0, 1, -1, 0,
                    titleBarText, searchId, searchWord, dataCondition,
                    gotoCondition, "", searchField);

            setTitleBarText(this.getString(R.string.bookshelf_title));
            initListData(isQueryDB);
        }
        // Cleared after the tab is shown, so going back to this tab reuses its data until the next
        // init.
        mIsQueryDB[mTabStateProcess.getCurrentTabId()] = false;

    }

    /**
     * 検索文字列の設定及び検索実行.
     *
     * @param view
     *            Viewインスタンス
     */
    private void processSearch(final View view) {

        String keyWord = "";
        if (mSearchText != null) {
            keyWord = mSearchText.getText().toString().trim();
        }
        // 検索文字列がある場合だけ検索出来る。
        if (keyWord != null && keyWord.length() > 0) {
            mIsExecuteSearching = true;
            // Buttons are disabled before the search starts, so no other action can begin during
            // it.
            setAllButtonEnabled(false);
            // While the keyboard is shown (state 1), the search is deferred: mIsExecuteSearch is
            // set, the keyboard is hidden, and the bitmaps are recycled instead of calling
            // doSearch here.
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
        Logger.logDebug("BookShelfApp", "isQueryDB:", isQueryDB);
        AbsTabState tabState = mTabStateProcess.getTabState(mTabStateProcess.getCurrentTabId());
        BookshelfListAdapter adapter = getListViewAdapter();

        tabState.setListView(getListView());
        tabState.setAdapter(adapter);

        int itemCount = 0;

        // On any exception itemCount stays 0. A full database also shows the SD card full dialog.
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
        Logger.logInfo("BookShelfApp", "recycle Bitmap");
        // The bitmaps are recycled but the fields keep their references, so they must not be drawn
        // afterwards.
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

        BookshelfListAdapter adapter = getListViewAdapter();

        ViewGroup listView = getListView();
        for (int i = 0; i < listView.getChildCount(); i++) {
            BookshelfListAdapter.ViewHolder holder = (BookshelfListAdapter.ViewHolder) listView.getChildAt(i).getTag();
            // Stops at the first child that has no holder or item. Later children are not
            // reloaded.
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

        // The keyboard is hidden before the data reload.
        mImm.hideSoftInputFromWindow(mSearchText.getApplicationWindowToken(), 0);

        BookshelfListAdapter adapter = getListViewAdapter();
        BookshelfListView listView = getListView();
        int tabId = mTabStateProcess.getCurrentTabId();
        AbsTabState tabState = mTabStateProcess.getTabState(tabId);
        tabState.setListView(listView);
        tabState.setAdapter(adapter);
        // Resets the saved position, so the reload does not restore the old position.
        tabState.position = -1;
        if (tabState.layoutType == 0) {
            queryBasicListData(this, true);
            setBasicListData();
        } else if (tabState.layoutType == 2) {
            try {
                tabState.querySearchList(this, tabState.searchCondition);
            } catch (SQLiteFullException e) {
                showSDCardFullDialog();
                Logger.logErrorWithThrowable("BookShelfApp", e);
            } catch (Exception e) {
                Logger.logErrorWithThrowable("BookShelfApp", e);
            }
            // Applied even if the query threw, so the list shows whatever the tab state holds.
            tabState.applySearchList(1);
        } else if (tabState.layoutType == 3) {
            setBookMarkDetailAndListData(tabState.dataCondition, true);
        } else if (tabState.layoutType == 1) {
            setBookInfo(this, tabState.dataCondition);
        }
    }

    /**
     * Remove Dialog.
     */
    private void removeLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            // Nulled so the next loading dialog is built fresh.
            mLoadingDialog = null;
        }
        mIsDialogShow = false;
    }

    /**
     * Remove ProgressDialog.
     */
    private void removeSearchingDialog() {
        // The searching flag and mIsDialogShow are cleared even when no dialog exists.
        mIsExecuteSearching = false;
        if (mSearchingDialog != null) {
            mSearchingDialog.dismiss();
        }
        mIsDialogShow = false;
    }
}
