package jp.co.welrirel.exapps.bookshelfapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.welrirel.appparts.commonbutton.CommonButton;
import jp.co.welrirel.bsfw.cmc.dbaccess.Author;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.exapps.bookshelfapp.tab.AbsTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.BookshelfTabView;
import jp.co.welrirel.exapps.bookshelfapp.tab.TabStateManager;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.uiparts.commondialog.CommonDialog;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.util.SdCardStateMonitor;
import app.log.Logger;

/**
 * 本棚アプリのメインクラス
 */
@SuppressWarnings("deprecation")
public class BookShelfApp extends BaseActivity implements SdCardStateMonitor.SdCardStateListener {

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
     * 書籍情報のエントリ
     */
    public static class BookEntry {
        /**
         * コンテント情報
         */
        public ContentItem book;
        /**
         * 選択されているかどうか
         */
        public boolean selected;
    }

    /**
     * ListView用Adapter
     */
    private BookshelfListAdapter mListAdapter;

    /**
     * 本棚タブView
     */
    private BookshelfTabView mTabView;

    /**
     * 本棚マーカーtextViews
     */
    private LinearLayout mMarkerContentView;

    /**
     * 本棚ListViewEntity
     */
    public BookshelfListView mListView;

    /**
     * 本棚全体のView
     */
    private BookshelfScrollView mBookshelfScrollView;

    /**
     * 本棚書籍詳細情報リスト
     */
    private BookshelfListView mBookInfoListView;

    /**
     * 本棚共通ボタン
     */
    private CommonButton mCommonButton;

    /**
     * 画面遷移アニメーション用画像
     */
    private ImageView mAnimImg;

    /**
     * タブ状態管理
     */
    private TabStateManager mTabStateProcess;

    /**
     * ダイアログ表示の有無
     */
    private boolean mIsDialogShow;

    /**
     * 本棚EditText領域
     */
    private LinearLayout mSearchLayout;

    /**
     * 検索バー
     */
    private LinearLayout mSearchBar;

    /**
     * 本棚検索テキスト領域
     */
    private LinearLayout mListSearchLayout;

    /**
     * 本棚リスト領域
     */
    private LinearLayout mListLayout;

    /**
     * アニメーション領域
     */
    private FrameLayout mAnimationLayout;

    /**
     * 本棚共通ボタン領域
     */
    private LinearLayout mCommonButtonLayout;

    /**
     * 本棚共通ボタン以外領域
     */
    private LinearLayout mCommonButtonExceptLayout;

    /**
     * DBオペレーション中エラーダイアログ
     */
    private AlertDialog mDBOperationErrorDialog;

    /**
     * アニメーション種別
     */
    private int mAnimationType;

    /**
     * 検索テキスト
     */
    public EditText mSearchText;

    /**
     * 本棚登録書籍ListView領域
     */
    private LinearLayout mDetailBookLayout;

    /**
     * 本棚登録マーカー表示領域
     */
    private LinearLayout mDetailMarkLayout;

    /**
     * タブ領域
     */
    private LinearLayout mTabLayout;

    /**
     * 表示画面幅
     */
    private int mScreenWidth = 0;

    /**
     * 操作防止用
     */
    private InterceptLayout mInterceptLayout;

    /**
     * 本棚モード
     */
    private String mMode;

    /**
     * DB再取得フラグ
     */
    private boolean[] mIsQueryDB = new boolean[5];

    /**
     * 移動アニメーション開始済みフラグ
     */
    public boolean mIsStartTranslateAnimation;

    /**
     * DrawingCache画像
     */
    private Bitmap mDrawingCacheBitmap;

    /**
     * Returnボタン設定
     */
    private CommonButton.ReturnClickListener mOnReturnClickListener = new CommonButton.ReturnClickListener() {

            @Override
            public void onReturnClick(Bundle bundle) {
                // The pressed state is cleared before the desk animation starts, so the button
                // does not stay highlighted during it.
                mCommonButton.returnButton.setPressed(false);
                startToDeskAnimation();
            }
        };

    /**
     * UI部品の解放処理
     */
    private void deleteUIComponents() {
        // The adapter items and the pending list messages are cleared before the references are
        // dropped, so no queued work reaches a released view.
        if (mListAdapter != null) {
            mListAdapter.clearItems();
            mListAdapter = null;
        }
        if (mListView != null) {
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
        TabStateManager tab = mTabStateProcess;
        AbsTabState currentTab = tab.getTab(tab.getCurrentTabId());
        BookshelfListAdapter adapter = getListViewAdapter();
        currentTab.setListView(getListView());
        currentTab.setListAdapter(adapter);
        // Layout type 2 keeps its fake list; every other layout hides it before the reload.
        if (currentTab.layoutType != 2) {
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
        setButtonReset();
        mAnimationType = 0;
        String searchCondition = null;
        String folderName = "";
        int order = 0;
        String contentsId = null;
        if (data instanceof BookEntry) {
            ContentItem entityKey = ((BookEntry) data).book;
            contentsId = entityKey.getContentsId();
            folderName = entityKey.getFolderName();
            // Order 1 marks that this history entry was entered from a book entry. The Author and
            // ContentsKeyPair branches keep order 0.
            order = 1;
        } else if (data instanceof Author) {
            // 選択著者取得
            Author entityKey = (Author) data;
            // For an author, the name goes into contentsId and the ID goes into folderName, so the
            // argument order of setState relies on this swap.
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
        // The current state is saved before setState overwrites it, so the return button can
        // restore it.
        getCommonButton().pushHistory(currentTabState);
        // Moves the tab to layer 2 after pushing the old state onto the history. The search
        // condition is kept only when the search box holds more than blank text. Otherwise it
        // falls back to searchCondition, which is always null here.
        currentTab.setState(0, 2, -1, 0, folderName, contentsId, "",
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
        BookshelfListAdapter adapter = getListViewAdapter();
        Object[] items = adapter.items;
        if (items == null) {
            return;
        }
        TabStateManager tab = mTabStateProcess;
        AbsTabState currentTab = tab.getTab(tab.getCurrentTabId());
        // Any delete makes the data cached for all five slots out of date, so each slot is flagged
        // to re-query the database.
        mIsQueryDB[0] = true;
        mIsQueryDB[1] = true;
        mIsQueryDB[2] = true;
        mIsQueryDB[3] = true;
        mIsQueryDB[4] = true;
        // On layer 3 one content can appear as several adjacent entries, so every entry with that
        // content ID is removed at once instead of just the first.
        if (3 == currentTab.layer) {
            // 同じコンテンツIDの連続した要素をまとめて取り除く
            int deleteindex = 0;
            int newerrorSize = 0;
            for (int numList = 0; numList < items.length; numList++) {
                if (contentsId.equals(((BookEntry) items[numList]).book.getContentsId())) {
                    deleteindex = numList;
                    ++newerrorSize;
                }
            }
            // Example with items [A, X, X, B] and contentsId X: the loop leaves deleteindex at 2
            // (the last match) and newerrorSize at 2, so the run starts at 2 - 2 + 1 = 1. This
            // holds only while all matches sit next to each other.
            deleteindex = deleteindex - newerrorSize + 1;
            // ListView用のData更新
            BookEntry[] newDataList = new BookEntry[items.length - newerrorSize];
            // Copies the part before the run, then the part after it. For the example, [A] and
            // then [B] give [A, B], and the new array is two shorter than items.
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
            if (currentTab.layoutType == 3 || "MarkerList".equals(mMode)) {
                InfoEntry[] newDataList = null;
                for (int numList = 0; numList < items.length; numList++) {
                    InfoEntry infoEntry = (InfoEntry) items[numList];
                    // 種別1はマーカー、それ以外は履歴として比較する
                    if (markerType == infoEntry.getVersion()
                            && (1 != markerType ? limit == infoEntry.getLimit()
                                    : status == infoEntry.getStatus() && rank == infoEntry.getRank())) {
                        // Only the first matching entry is dropped. If nothing matches,
                        // newDataList stays null and null is passed to setItems.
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
                // The delete animation starts before the adapter gets the shortened array.
                startDeleteContentsAnimaition(position);
                // ListView用のData更新
                adapter.setItems(newDataList);
                adapter.notifyItemsChanged();
                return;
            }
            // The cached bitmap for the deleted content is dropped first, so a reused row cannot
            // show the old cover.
            adapter.removeCachedBitmap(contentsId);
            BookEntry[] newDataList = null;
            for (int numList = 0; numList < items.length; numList++) {
                if (contentsId.equals(((BookEntry) items[numList]).book.getContentsId())) {
                    newDataList = new BookEntry[items.length - 1];
                    System.arraycopy(items, 0, newDataList, 0, numList);
                    System.arraycopy(items,
                            numList + 1,
                            newDataList,
                            numList,
                            items.length - numList - 1);
                    // Bitmaps are preloaded for the shortened list. The loop does not break, so a
                    // later match would rebuild the array from items and remove only that one.
                    adapter.preloadBitmaps(newDataList);
                }
            }
            startDeleteContentsAnimaition(position);
            // ListView用のData更新
            adapter.setItems(newDataList);
            // If the last book on layer 2 is gone, the screen goes back a level instead of
            // redrawing an empty list.
            if (adapter.items.length == 0 && currentTab.layer == 2) {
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
        int childCount = 0;
        int firstVisiblePosition = 0;
        BookshelfListAdapter adapter = getListViewAdapter();
        BookshelfListView listView = getListView();
        firstVisiblePosition = listView.getFirstVisiblePosition();
        listView.shelfApp = this;
        int newDataCount = 0;
        adapter.rotating = true;
        setAllButtonEnabled(false);
        // The new data is queried before the child rows are counted. The returned count is passed
        // to each row's animation.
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
        // With two or fewer rows the data is swapped in without animating and buttons are
        // re-enabled at once. The rotating flag stays on only when there are exactly two rows.
        if (childCount <= 2) {
            if (childCount < 2) {
                adapter.rotating = false;
            }
            setBasicListData();
            setAllButtonEnabled(true);
            showScrollbar();
            return;
        }
        int i;
        // At the top of the list, the first and last child rows are left out of the rotation and
        // the scroll range is not trimmed. Once the list has scrolled, every visible row animates.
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
            Bitmap bitmap = listView.getDrawingCache();
            recycleBitmap();
            // The drawing cache is copied into a bitmap this class owns. recycleBitmap runs first
            // so the previous copy is released.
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
                // Removes the snapshot view and frees its bitmap once the old list has slid out.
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
                // Clearing the translating flag and re-enabling buttons waits for the new list's
                // slide to finish.
                listAdapter.translating = false;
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
        // Both animations are handed to the list view, then the new data is loaded. The list view
        // starts them, so they run against the refreshed contents.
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
        // Marks the adapter as scrolling during the slide. Both start listeners clear the flag on
        // end.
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
                // The drawing cache and snapshot bitmap are released only after the slide-in
                // finishes. The title changes last, so it switches after the motion.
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
        // The outgoing part speeds up sharply (factor 4) and does not keep its end position.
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
        // The snapshot image is raised above the layout for the downward slide. The upward slide
        // raises the live layout instead.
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
                // The snapshot is hidden as soon as the upward slide starts. Its bitmap is freed
                // when the end animation completes.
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
        // The inflater is fetched on every call but used only on the first, when the list is built
        // and attached to the detail area.
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        if (mBookInfoListView == null) {
            mBookInfoListView = (BookshelfListView) inflater.inflate(ResourceIds.LayoutIds.bookshelfListView, null);
            // -1 is MATCH_PARENT for both width and height. Colour 0 makes the cache hint, divider
            // and background transparent.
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
        if (mCommonButton == null) {
            try {
                // Only the first inflater is used, and only on the first call. Later calls may
                // pass none. If inflation fails, the error is logged and null is returned.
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

}
