/*
 * Hosts a book viewer in a WebView: it opens a content archive, reads a view-id table from a
 * copied database, and shows one child view per view id inside displayFrame. jumpToLink opens the
 * archive and, when there is no HTML root page, calls loadContent, which queues uiHandler message
 * 1; that opens the first view, openViewInternal parks the target in pendingNavigation, and
 * message 2 lets showView build the child and call lvfOpen. Text search is a chain of
 * SearchHandler messages that hop to neighbouring views when the active view finds nothing.
 * getBookMarkInfo2 tears it all down and must come last.
 */
package jp.co.welrirel.xmdf.xmdfng;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import callback.BaseViewer;
import app.viewer.callback.CallButtonListener;
import app.viewer.callback.ContentEventListener;
import app.viewer.callback.EffectableViewFactory;
import app.viewer.callback.FinishedCallback;
import app.viewer.callback.IndexProvider;
import app.viewer.callback.LoadCompleteListener;
import app.viewer.callback.LookaheadListener;
import app.viewer.callback.MediaCallback;
import app.viewer.callback.NaviListener;
import app.viewer.callback.NaviPaletController;
import app.viewer.callback.PageCacheListener;
import app.viewer.callback.PageMoveListener;
import app.viewer.callback.PageViewController;
import app.viewer.callback.PageViewListener;
import app.viewer.callback.RefreshListener;
import app.viewer.callback.SearchController;
import app.viewer.callback.SearchEffectListener;
import callback.SettingChangeListener;
import app.viewer.callback.ViewControllerListener;
import app.viewer.error.ViewerException;

import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;
import jp.co.welrirel.bsfw.cmc.manager.CacheBridge;
import jp.co.welrirel.bsfw.cmc.manager.DataBlock;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.db.DaoListCache;
import jp.co.welrirel.xmdf.xmdfng.db.dao.DaoBase;
import jp.co.welrirel.xmdf.xmdfng.db.dao.DaoFactory;
import jp.co.welrirel.xmdf.xmdfng.db.dao.Daotbl_bigimage;
import jp.co.welrirel.xmdf.xmdfng.db.dao.Daotbl_contentlist;
import jp.co.welrirel.xmdf.xmdfng.db.dao.Daotbl_thumbnail;
import jp.co.welrirel.xmdf.xmdfng.db.dao.Daotbl_viewid;
import jp.co.welrirel.xmdf.xmdfng.menu.OptionMenuController;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.NaviPalet;
import jp.co.welrirel.xmdf.xmdfng.ui.view.HtmlWebView;
import jp.co.welrirel.xmdf.xmdfng.ui.view.PagingEffect;
import jp.co.welrirel.xmdf.xmdfng.ui.view.ThumbnailViewer;
import jp.co.welrirel.xmdf.xmdfng.ui.view.XMDFView;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.EffectListener;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.EffectManager;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.ImageOverlayEffect;
import jp.co.welrirel.xmdf.xmdfng.util.ActivityCallbacks;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;
import jp.co.welrirel.xmdf.xmdfng.util.CompatStubs;
import jp.co.welrirel.xmdf.xmdfng.util.DebugLog;
import jp.co.welrirel.xmdf.xmdfng.util.DialogUtil;
import jp.co.welrirel.xmdf.xmdfng.util.ViewCache;
import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;
import jp.co.welrirel.xmdf.xmdfng.util.datachecks.BigImageDataCheck;
import jp.co.welrirel.xmdf.xmdfng.util.datachecks.ContentListDataCheck;
import jp.co.welrirel.xmdf.xmdfng.util.datachecks.ViewIdDataCheck;

public class BaseWebView extends WebView 
implements  PageViewListener,
        SearchController,
        NaviPaletController,
        BaseViewer,
        RefreshListener {

    public static final int NO_MODE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_FOUR = 4;

    /**
     * These three values are both searchDirection states and the SearchHandler message codes that
     * hop to a neighbouring view; sendSearchMessage(searchDirection) reuses the direction as the
     * message code, so they must stay equal to the matching cases in SearchHandler.handleMessage.
     */
    private static final int FIRST_SEARCH = 1;
    private static final int NEXT_SEARCH = 2;
    private static final int PREV_SEARCH = 3;
    /**
     * The mode values share the numbers 1 to 3 and do two jobs: they are searchMode values, and
     * the same numbers are uiHandler message codes, so removeMessages(NEXT_MODE) and
     * sendEmptyMessage(NEXT_MODE) target message 2, the one that shows the pending view.
     */
    private static final int FIRST_MODE = 1;
    private static final int NEXT_MODE = 2;
    private static final int PREV_MODE = 3;

    /**
     * Further SearchHandler message codes, kept distinct from 1 to 3 so one handler can dispatch
     * all of them; CODE_FOUR carries the search kind as an Integer in obj after a neighbouring
     * view was opened, and MSG_END_SEARCH_WITH_STATUS carries a SearchStatus.
     */
    private static final int CODE_FOUR = 4;
    private static final int MSG_END_SEARCH_WITH_STATUS = 5;
    private static final int MSG_START_FIRST_SEARCH = 6;
    private static final int MSG_START_NEXT_SEARCH = 7;
    private static final int MSG_START_PREV_SEARCH = 8;
    private static final int MSG_END_SEARCH_AT_START = 9;
    private static final int MSG_PREV_SEARCH_SPECIAL = 10;
    private static final int MSG_END_SEARCH_AT_LAST_HIT = 11;
    private static final int CODE_ZERO = 0;
    /**
     * moveType values stored under the moveType key of the jump params map; applyJumpParams
     * switches on them, and ViewJumpEffect makes MOVE_END open another view at a page-top
     * bookmark.
     */
    private static final int MOVE_TOP = 100;
    private static final int MOVE_RATE = 200;
    private static final int MOVE_END = 300;

    /**
     * Archive entry name read by loadSettings; like the HTML settings entry it is removed from the
     * archive right after being read, so a second read finds nothing.
     */
    private static final String GPVIEWER_SETTINGS = "gpviewer.settings";
    private static final String PERCENT = "%";

    public static final String HTML_SETTINGS = "html2.settings";

    private static final String KEY_ROTATE = "rotate";
    private static final String KEY_ZOOM = "zoom";
    public static final String KEY_VIEWPORT = "viewport";
    private static final String KEY_TOUCH_EVENT = "touch_event";
    private static final String KEY_GESTURE_EVENT = "gesture_event";
    private static final String KEY_TURN_PAGE = "turn_page";
    private static final String KEY_RELOAD_ON_ROTATE = "reload_on_rotate";
    private static final String KEY_OMF = "omf";

    /**
     * Base view types 0 to 2 extended with the types ViewRegistry knows; initViewRates fills a
     * viewRateMap entry for every type listed here.
     */
    private static final int[] baseViewModes = {0, 1, 2};
    private static final int[] viewModes = ViewRegistry.appendTypeIds(baseViewModes);

    /**
     * Background colour taken from the active view before a jump; it is passed to
     * startPageLinkJumpEffect so the effect uses the colour of the page being left.
     */
    private int backColor;
    /**
     * Cache of every view id in viewIdRecords, built on first use by getViewIdList and read by
     * containsViewId and the data checks.
     */
    private ArrayList<Object> viewIdList;
    private Context appContext;
    private ContentListDataCheck contentListChecker;
    private BigImageDataCheck bigImageChecker;
    BvaArchive cmcManager;
    PagingEffect pagingEffect;
    private BookmarkInfo pendingBookMark;
    private Vector<Integer> viewIdVector;
    /**
     * Number of hits found in the current search; onSearchFound increments it, and while it is
     * zero the alert code 78015 replaces the direction-specific one.
     */
    private int searchCount;
    private BookmarkInfo jumpBookMark;
    private String bookId;
    FrameLayout displayFrame;
    private ArrayList<DaoBase> viewIdRecords;
    private ArrayList<DaoBase> contentListRecords;
    private ArrayList<String> tableCaptions;
    private ArrayList<DaoBase> thumbnailRecords;
    private ActivityCallbacks.Callback resourceHandle;
    private final int unsetId = -1;
    /**
     * Key into viewStore for the active view; it is -1 (the same value as unsetId) until the first
     * showView runs.
     */
    int currentViewId = -1;
    /**
     * View to be removed by removeCurrentView. Same-view jumps set it equal to currentViewId, and
     * JumpEffectListener reads that equality as a jump inside the active view.
     */
    private int previousViewId = -1;
    private ViewIdDataCheck viewIdChecker;
    /**
     * Holds the child views by view id; getActiveView returns null once releaseResources has
     * nulled it.
     */
    ViewCache viewStore;
    /**
     * Arguments of the latest openViewInternal call, read by uiHandler message 2; only the newest
     * target is kept.
     */
    private PendingViewChange pendingNavigation;
    /** {@link #countTotalPages} 参照。0 の場合再計算を行う */
    private int cachedPageCount;
    /**
     * Maps a view type to the divisor that turns a record's volume_num into pages; filled by
     * initViewRates and overwritten by settingChangeListener with a view's weight.
     */
    private HashMap<Integer, Integer> viewRateMap;
    ContentEventListener viewerListener;
    private ImageOverlayEffect effectController;
    /**
     * True until the first showView; it is passed into ViewerContext2 and cleared after the first
     * lvfOpen.
     */
    private boolean firstViewPending;
    private String searchText;
    private BookmarkInfo startBookMark;
    /**
     * Position of the most recent hit (view id and bookmark text); searches that run out of
     * results reopen this view, and MSG_END_SEARCH_AT_START resets it to startBookMark.
     */
    private BookmarkInfo latestSearchBookMark;
    private SearchEffectListener textSearchEffect;
    private NaviListener naviListener;
    private FinishedCallback naviCallback;
    /**
     * Cached count of records whose view type is 0 or 1, computed on the first
     * daoListener.getIndex call; -1 means not yet counted.
     */
    private int viewCount;
    /**
     * firstSearchPending makes the next nextSearch start over with a first search and is set by
     * returnStartPos; nextSearchPending makes an exhausted search mark noNextResult whatever the
     * mode code.
     */
    private boolean firstSearchPending;
    private boolean nextSearchPending;
    /**
     * When true, the neighbour-hop steps in SearchHandler stop, and the cleanup posted by
     * returnToStartPosInternal finishes the viewer through finishFromAlert(true).
     */
    private boolean closing;
    private SearchHandler searchHandler;
    private MediaCallback bookMarkListener;
    private boolean callButtonVisible;
    /**
     * snapshotView shows snapshotBitmap over the content while views are swapped; overlayView is a
     * plain coloured cover toggled by viewMoveListener.showPage. Both are created in
     * createOverlayViews.
     */
    private ImageView snapshotView;
    private ImageView overlayView;
    private Bitmap snapshotBitmap;
    /**
     * View id whose view the paging effect draws over the snapshot; set by showSnapshot.
     */
    private int snapshotViewId;
    /**
     * Latch for menu item 23: once viewMoveListener.setVisible(true) sets it, later calls cannot
     * clear it.
     */
    private boolean itemChecked;
    /**
     * Set when a search in that direction runs out of views; the next request in that direction
     * then only shows an alert. resetSearchFlags clears the opposite flag after a hit.
     */
    private boolean noNextResult;
    private boolean noPrevResult;
    /**
     * searchDirection holds FIRST/NEXT/PREV_SEARCH for the running search; searchMode holds the
     * kind recorded when a hop reaches a view, and it drives cancel handling.
     */
    private int searchDirection;
    private int searchMode;
    /**
     * searchCancelled suppresses dialogs, toasts and mode updates while a cancel unwinds;
     * searchRestart makes the next search step keep searchDirection instead of resetting it, once.
     */
    private boolean searchCancelled;
    private boolean searchRestart;
    Runnable pendingRunnable;
    private ViewJumpEffect pageJumpEffect;
    private PageMoveListener naviMoveListener;
    private int viewMode;
    boolean settingsLoaded;
    /**
     * Set when a hit arrives before the active view has finished its page;
     * viewMoveListener.setLocked replays the result through onPaletteClosed.
     */
    private boolean retryPending;
    /**
     * Options parsed from the HTML settings entry; loadHtmlSettings enables turn_page and
     * reload_on_rotate before parsing.
     */
    EnumSet<ViewerOption> viewerOptions;
    /**
     * Orientation lock asked for while no view was active; showView checks it against the new view
     * and then resets it to -1.
     */
    private int forcedOrientation;

    private PageViewController viewMoveListener;

    private ThumbnailViewer.ThumbnailEventListener thumbnailListener;

    private SettingChangeListener settingChangeListener;

    private LookaheadListener lookaheadListener;

    private DialogInterface.OnClickListener alertClickListener;

    private ViewerException.ErrorCallback contentManagerListener;

    private IndexProvider daoListener;

    /**
     * Page cache shared with every child view; the pair setCacheLoaded(true) then
     * setCacheLoaded(false) is used to reset its loaded state when views change.
     */
    private PageCacheListener pageCache;
    public LoadCompleteListener mPageCacheListener;
    private HtmlWebView.SearchResultListener htmlMoveListener;
    private ViewerException.ErrorCallback errorHandler;
    /**
     * Handler for view-opening messages 1 to 3; see its handleMessage.
     */
    Handler uiHandler;

    /**
     * The WebView is built on the application context while init keeps the passed context in
     * appContext. The no-argument Handler constructors bind uiHandler and searchHandler to the
     * calling thread's Looper, so construction must run on a thread that has one, and both
     * handlers then share that message queue.
     */
    public BaseWebView(Context context) {
        super(context.getApplicationContext());
        // Every collaborator the listeners and handlers below touch is assigned before init runs,
        // since init calls initViewRates, which needs viewRateMap.
        this.viewIdChecker = new ViewIdDataCheck();
        this.viewStore = new ViewCache();
        this.pendingNavigation = new PendingViewChange();
        this.cachedPageCount = 0;
        this.viewRateMap = new HashMap<Integer, Integer>();
        this.viewerListener = null;
        this.effectController = null;
        this.firstViewPending = true;
        this.searchText = null;
        this.startBookMark = null;
        this.latestSearchBookMark = null;
        this.textSearchEffect = null;
        this.naviListener = null;
        this.naviCallback = null;
        this.viewCount = -1;
        this.firstSearchPending = false;
        this.nextSearchPending = false;
        this.closing = false;
        this.searchHandler = new SearchHandler();
        this.bookMarkListener = null;
        this.callButtonVisible = true;
        this.snapshotView = null;
        this.overlayView = null;
        this.snapshotBitmap = null;
        this.snapshotViewId = -1;
        this.itemChecked = false;
        this.noNextResult = false;
        this.noPrevResult = false;
        this.searchDirection = NEXT_SEARCH;
        this.searchMode = FIRST_MODE;
        this.searchCancelled = false;
        this.searchRestart = false;
        this.pendingRunnable = null;
        this.pageJumpEffect = null;
        this.naviMoveListener = null;
        this.viewMode = 0;
        this.settingsLoaded = false;
        this.retryPending = false;
        this.viewerOptions =  EnumSet.noneOf(ViewerOption.class);
        this.forcedOrientation = -1;
        // Controller handed to each child view through setViewMoveListener; child views call it to
        // move between views, show or hide the overlay, and drive multi-view search.
        this.viewMoveListener = new PageViewController() {

            @Override
            public void setLocked(boolean locked) {
                // Replays a search result deferred by onSearchFound: true replays it as a hit,
                // false continues or cancels according to the search flags.
                BaseWebView.this.onPaletteClosed(locked);                
            }

            @Override
            public void addView(View view) {
                BaseWebView.this.displayFrame.removeView(view);
            }

            @Override
            public void moveToPosition(int action, BookmarkInfo bookmark, int current) {
                BaseWebView.this.openViewById(action, bookmark, current);
            }

            @Override
            public boolean isAtStart() {
                // True when the current record has a next view id, whether or not that view can be
                // jumped to.
                final Daotbl_viewid viewData = BaseWebView.this.getCurrentViewIDData();
                return viewData != null && viewData.getCOLV_next_id() != null;
            }

            @Override
            public void setPage(int current) {
                // Adds the child's hit count to searchCount; a positive count also records the hit
                // position and refreshes the option panel.
                BaseWebView.this.searchCount += current;
                if (current > 0) {
                    BaseWebView.this.getTheLatestBookMarkforSearch();
                    BaseWebView.this.textSearchEffect.setOptionPanelChange();
                }
            }

            @Override
            public boolean isPageValid(int current) {
                return BaseWebView.this.getViewData(current) != null;
            }

            @Override
            public void showPage(int action) {
                if (action == View.VISIBLE) {
                    // Before showing, the overlay takes the active view's background colour, or
                    // white when no view is active, and is raised above its siblings.
                    final View activeView = BaseWebView.this.viewStore.getView(BaseWebView.this.currentViewId);
                    final int color = (activeView != null) ? ((ViewControllerListener)activeView).getBackColor() : Color.WHITE;
                    BaseWebView.this.overlayView.setBackgroundColor(color);
                    BaseWebView.this.overlayView.bringToFront();
                }
                BaseWebView.this.overlayView.setVisibility(action);
            }

            @Override
            public void onBack() {

                // viewMode 4 means the view was opened by a jump carrying params, so the navi move
                // listener is told the move ended.
                if(BaseWebView.this.viewMode == 4 && BaseWebView.this.naviMoveListener != null) {
                    BaseWebView.this.naviMoveListener.onMoveEnd();
                }

                BaseWebView.this.pagingEffect.stopEffect();
                // Message 2 still queued means another view is about to be shown, so the snapshot
                // stays up to cover that swap.
                if( !BaseWebView.this.uiHandler.hasMessages( 2 ) ) {
                    BaseWebView.this.setOverlayVisibility( View.GONE, false );
                }

                // Pairs with resourceHandle.onStart in openViewInternal.
                BaseWebView.this.resourceHandle.onFinish();
            }

            @Override
            public void hideUi() {
                BaseWebView.this.jumpToCurrentView();
            }

            @Override
            public void refreshView() {
                // Queues a NEXT_SEARCH hop so the search continues in the next jumpable view.
                BaseWebView.this.sendSearchMessage(NEXT_SEARCH);
            }

            @Override
            public SearchEffectListener getSearchEffect() {
                return BaseWebView.this.textSearchEffect;
            }

            @Override
            public boolean isSearchActive() {
                final SearchEffectListener effect = BaseWebView.this.textSearchEffect;
                return (effect != null) ? effect.isSearchRunning() : false;
            }

            @Override
            public boolean isPaused() {
                // Reports firstSearchPending, which returnStartPos sets.
                return BaseWebView.this.firstSearchPending;
            }

            @Override
            public void setBackground(Bitmap background) {

                // Recycles the previous snapshot first so only one is held; a null or recycled
                // background leaves snapshotBitmap null, and showSnapshot then shows nothing.
                BaseWebView.this.recycleSnapshot();

                if (background != null && !background.isRecycled()) {
                    BaseWebView.this.snapshotBitmap = Bitmap.createBitmap(background);
                }

            }

            @Override
            public boolean isReady() {
                final Daotbl_viewid viewData = BaseWebView.this.getCurrentViewIDData();
                // True only when a previous view exists and isViewIdJumpable accepts it.
                return viewData != null && viewData.getCOLV_prev_id() != null
                        && BaseWebView.this.isViewIdJumpable(viewData.getCOLV_prev_id());
            }

            @Override
            public void attachView(View view, ViewGroup.LayoutParams params) {
                BaseWebView.this.displayFrame.addView(view, params);
            }

            @Override
            public void onResumeView() {
                BaseWebView.this.jumpToNextView();
            }

            @Override
            public String getPageText() {
                return BaseWebView.this.getPageCaption();
            }

            @Override
            public boolean isFlipping() {
                return BaseWebView.this.findPrevEndView() != null;
            }

            @Override
            public void onPageEnd() {
                BaseWebView.this.jumpToPrevView();
            }

            @Override
            public boolean setFlag(boolean flag) {
                // Compares the view type of the current record with that of its next (flag true)
                // or previous (flag false) record; any missing record or type gives false.
                // mPageCacheListener passes false to check the previous record.
                final Integer value;

                final Daotbl_viewid viewData = BaseWebView.this.getCurrentViewIDData();

                if (viewData != null) {

                    if (flag) {
                        value = viewData.getCOLV_next_id();
                    } else {
                        value = viewData.getCOLV_prev_id();
                    }

                    final Daotbl_viewid result;
                    if (value != null) {
                        result = BaseWebView.this.getViewData(value);
                    } else {
                        result = null;
                    }

                    if (result != null) {
                        final Integer action = result.getCOLV_view();
                        if (action != null) {
                            return action.equals(viewData.getCOLV_view());
                        }
                    }
                }
                return false;
            }
            @Override
            public boolean isVisibleNow() {
                final Daotbl_viewid viewData = BaseWebView.this.getCurrentViewIDData();
                return viewData != null && viewData.getCOLV_next_id() != null
                        && BaseWebView.this.isViewIdJumpable(viewData.getCOLV_next_id());
            }

            @Override
            public void setVisible(boolean flag) {

                // Only sets, never clears: once true, itemChecked stays true.
                if (!BaseWebView.this.itemChecked) {
                    BaseWebView.this.itemChecked = flag;
                }

            }

            @Override
            public void resetView() {
                // Queues a PREV_SEARCH hop to continue backwards in the previous jumpable view.
                BaseWebView.this.sendSearchMessage(PREV_SEARCH);
            }

            @Override
            public boolean isEnabledNow() {
                final Daotbl_viewid viewData = BaseWebView.this.getCurrentViewIDData();
                return viewData != null && viewData.getCOLV_prev_id() != null;
            }

            @Override
            public void clearView() {
                // Ends the search and clears visual state and flags so the next search starts
                // fresh.
                BaseWebView.this.textSearchEffect.endSearch();
                BaseWebView.this.resetSearchView();
                BaseWebView.this.resetSearchFlags();
                BaseWebView.this.searchRestart = false;                
            }

            @Override
            public boolean hasPages() {
                // True when some record starts after the current absolute page.
                return BaseWebView.this.findNextTopPageView() != null;
            }
        };
        // Listener for the thumbnail viewer: it gives access to the archive, compares positions,
        // and jumps after the navi effect.
        this.thumbnailListener = new ThumbnailViewer.ThumbnailEventListener() {
            @Override
            public BvaArchive getCmcManager() {
                return BaseWebView.this.cmcManager;
            }
            @Override
            public boolean matchesBookMark(BookmarkInfo bookmark) {
                // && binds tighter than ||, so this is true when there is no current bookmark, the
                // given one is null or has no position, or both share the view id and either the
                // positions match or the current one is empty. Example: view 3 at "%10" against
                // current view 3 at "" gives true.
                final BookmarkInfo current = BaseWebView.this.getBookMarkInfo();
                return current == null
                        || bookmark == null || null == bookmark.getCurrentPosition()
                        || bookmark.getViewId() == current.getViewId()
                        && (bookmark.getCurrentPosition().equals(current.getCurrentPosition()) || current.getCurrentPosition().equals(""));
            }
            @Override
            public int getFirstViewId() {
                // Returns 0 when there are no records, unlike getFirstViewID, which falls back to
                // 1.
                return !BaseWebView.this.viewIdRecords.isEmpty()
                        && BaseWebView.this.viewIdRecords.get(0) instanceof Daotbl_viewid
                        ? ((Daotbl_viewid)BaseWebView.this.viewIdRecords.get(0)).getCOLV_view_id() : 0;
            }
            @Override
            public void jumpToBookMarkAfterNavi(final BookmarkInfo bookMark) {
                try {
                    // The bookmark jump runs inside the FinishedCallback that
                    // JumpEffectListener.onEffectFinished calls, so it happens after the navi
                    // effect ends.
                    BaseWebView.this.naviFinished(new FinishedCallback() {
                        @Override
                        public void onFinished() {
                            BaseWebView.this.jumpToBookMark(bookMark);
                        }
                    });
                } catch (Exception e) {
                    BaseWebView.this.viewerListener.onViewerException(e);
                }
            }
        };

        // View ごとの settings 変更通知が来たら cachedPageCount を無効化する
        this.settingChangeListener = new SettingChangeListener() {
            @Override
            public void onSettingChanged(final View view) {
                // The key is 1 whenever the active view is an HtmlWebView, whichever view sent the
                // change; otherwise it is the sender's registry index. The sender's weight becomes
                // the page divisor for that type.
                int viewType;
                if (BaseWebView.this.getActiveView() instanceof HtmlWebView) {
                    viewType = 1;
                } else {
                    viewType = ViewRegistry.indexOfViewType(view);
                    if (viewType == -1) {
                        // 種別が見つからないときは 0 のレートを設定する
                        viewType = 0;
                    }
                }
                BaseWebView.this.viewRateMap.put(viewType, ((NaviPaletController) view).getWeight());
                BaseWebView.this.cachedPageCount = 0;
            }
        };


        this.lookaheadListener = new LookaheadListener() {

            // Params of a pending cross-view jump, held from onLookahead until the new view
            // reports its lookahead done.
            HashMap<String, Object> lookaheadParams = null;

            @Override
            public void onLookahead(HashMap<String, Object> params) {
                lookaheadParams = params;
            }

            @Override
            public void onLookaheadDone() {

                // With params, the pending move (top, rate or end) is applied and onBack hides the
                // overlay; without params nothing moves, but the listener is still detached below.
                final HashMap<String, Object> params = lookaheadParams;

                if (params != null) {
                    BaseWebView.this.applyJumpParams(params);

                    if (BaseWebView.this.viewMoveListener != null) {
                        BaseWebView.this.viewMoveListener.onBack();
                    }
                }

                final View activeView = BaseWebView.this.getActiveView();

                // Detaches itself from the active view, which showView registered it on for mode 4
                // opens.
                if (activeView != null && activeView instanceof ViewControllerListener) {
                    ((ViewControllerListener) activeView).setLookaheadCompleteListener(null);
                }
            }
        };
        this.alertClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing the alert finishes the viewer through the content listener with
                // false.
                BaseWebView.this.viewerListener.finishFromAlert(false);

            }
        };

        // Handed to XmdfFileProvider together with the archive; errors are reported, then the page
        // cache's loaded flag is reset on the UI thread with the same true-then-false pair
        // showView uses.
        this.contentManagerListener = new ViewerException.ErrorCallback() {
            @Override
            public void onError(Exception e) {

                if (BaseWebView.this.viewerListener != null) {
                    BaseWebView.this.viewerListener.onViewerException(e);
                }

                BaseWebView.this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (BaseWebView.this.pageCache != null) {
                            BaseWebView.this.pageCache.setCacheLoaded(true);
                            BaseWebView.this.pageCache.setCacheLoaded(false);
                        }
                    }
                });
            }
        };

        this.daoListener = new IndexProvider() {

            @Override
            public int getIndex() {
                // No records yet gives 0, so isIndexReady reports false before loadContent.
                if(BaseWebView.this.viewIdRecords == null) {
                    return 0;
                }
                // Counted once, types 0 and 1 only: records of types 0, 2, 1, 4 give 2. The count
                // is not refreshed if viewIdRecords is replaced.
                if (BaseWebView.this.viewCount == -1) {
                    BaseWebView.this.viewCount = 0;
                    Iterator<DaoBase> iter = BaseWebView.this.viewIdRecords.iterator();
                    while (iter.hasNext()) {
                        Daotbl_viewid data = (Daotbl_viewid) iter.next();
                        if (data.getCOLV_view().intValue() == 1 || data.getCOLV_view().intValue() == 0) {
                            BaseWebView.this.viewCount++;
                        }
                    }
                }
                return BaseWebView.this.viewCount;
            }

            @Override
            public boolean isIndexReady() {
                return getIndex() > 0;
            }
        };

        // Page navigator built on this instance; every shown view receives it through
        // setPageCacheListener.
        this.pageCache = new PageNavigator(this);

        this.mPageCacheListener = new LoadCompleteListener() {

            // Starts at 1000 until the first load result or progress call; afterwards it holds 0
            // or the last page reported by onProgress.
            private int loadState = 1000;

            @Override
            public void onLoadComplete(boolean result, Bitmap bitmap) {

                try {
                    // A successful load sets the effect bitmap with an id, a failed one sets it as
                    // a plain image; both read the active view's background colour, so an active
                    // view must exist here.
                    if (result) {
                        if (BaseWebView.this.pagingEffect != null) {
                            BaseWebView.this.pagingEffect.setEffectBitmapWithId(bitmap,((ViewControllerListener) BaseWebView.this.getActiveView()).getBackColor());
                        }
                    } else {
                        if (BaseWebView.this.pagingEffect != null) {
                            BaseWebView.this.pagingEffect.setEffectImage(bitmap,((ViewControllerListener) BaseWebView.this.getActiveView()).getBackColor());
                        }
                    }
                    if (BaseWebView.this.pageCache != null) {
                        BaseWebView.this.pageCache.setCacheLoaded(result);
                    }

                    // After a successful load, caching is turned off when the previous record has
                    // the same view type as the current one; otherwise loadState returns to 0.
                    if (result) {
                        if (handleFlag(false)) {
                            if (BaseWebView.this.pageCache != null) {
                                BaseWebView.this.pageCache.setCacheEnabled(false);
                            }
                        } else {
                            loadState = 0;
                        }
                    } else {
                        loadState = 0;
                    }

                } catch (Exception e) {
                    BaseWebView.this.viewerListener.onViewerException(e);
                }

            }

            private boolean handleFlag(boolean flag) {
                return BaseWebView.this.viewMoveListener != null ? BaseWebView.this.viewMoveListener.setFlag(flag) : false;
            }

            @Override
            public void onLoadResult(boolean res) {
                if (BaseWebView.this.pageCache != null) {
                    BaseWebView.this.pageCache.setCacheLoaded(res);
                    loadState = 0;
                }

            }

            @Override
            public int getLoadState() {
                return loadState;
            }

            @Override
            public void onProgress(int page) {

                loadState = page;

                // Page 0 clears and updates the cache with false.
                if (page == 0) {
                    BaseWebView.this.pageCache.onCacheClear(false);
                    BaseWebView.this.pageCache.onCacheUpdate(false);
                }

            }

        };

        // Receives asynchronous results from HtmlWebView searches. Code 4 is a backward search: a
        // hit ends as found, a miss queues PREV_SEARCH. Code 1 is a first search: a hit also
        // refreshes the option panel, a miss queues message 1, which SearchHandler treats as
        // FIRST_SEARCH. Other codes are ignored.
        this.htmlMoveListener = new HtmlWebView.SearchResultListener() {

            @Override
            public void onSearchResult(int code, boolean found) {

                final boolean result;
                final int index;
                switch (code) {
                    case CODE_FOUR:
                        BaseWebView.this.searchDirection = PREV_SEARCH;
                        result = false;
                        index = PREV_SEARCH;
                        break;
                    case 1:
                        result = true;
                        index = FIRST_MODE;
                        break;
                    default: return;
                }

                if (found) {
                    BaseWebView.this.onSearchFound(result);
                } else {
                    BaseWebView.this.sendSearchMessage(index);
                }

            }
        };

        // Given to pagingEffect as its error listener and used by ViewJumpEffect through
        // notifyCallback, so effect errors reach viewerListener.
        this.errorHandler = new ViewerException.ErrorCallback() {

            @Override
            public void onError(Exception e) {

                if (BaseWebView.this.viewerListener == null) {
                    // 通知先がないときは実行時例外として呼び出し元へ投げる
                    final RuntimeException exception = new RuntimeException();
                    exception.initCause(e);
                    // The stack trace is copied so the rethrown exception points at the original
                    // failure.
                    exception.setStackTrace(e.getStackTrace());
                    throw exception;
                }
                BaseWebView.this.viewerListener.onViewerException(e);
            }
        };

        // Handles three messages: 1 opens the first view (queued by loadContent), 2 shows the view
        // parked in pendingNavigation (queued by openViewInternal), 3 checks that a view exists.
        // Message 1 queues 2 inside openView and then 3, so the show always runs before the check.
        this.uiHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                try {
                    final int action = msg.what;

                    switch (action) {
                        case 1: {

                            try {
                                int viewId = 0;

                                // pendingBookMark comes from jumpToLink. An id not among the
                                // records falls back to the first view and drops the bookmark;
                                // with no bookmark viewId stays 0, and openViewInternal falls back
                                // to the first view unless some record has id 0.
                                if (BaseWebView.this.pendingBookMark != null) {

                                    if (BaseWebView.this.containsViewId(BaseWebView.this.pendingBookMark)) {
                                        viewId = BaseWebView.this.pendingBookMark.getViewId();
                                    } else {
                                        viewId = BaseWebView.this.getFirstViewID();
                                        BaseWebView.this.pendingBookMark = null;
                                    }

                                }

                                BaseWebView.this.openView(viewId, BaseWebView.this.pendingBookMark, 0);
                                BaseWebView.this.uiHandler.sendEmptyMessage(3);
                            } catch (Exception e) {
                                BaseWebView.this.viewerListener.onViewerException(e);
                            } catch (OutOfMemoryError oom) {
                                // Out-of-memory while opening is reported as a ViewerException
                                // instead of propagating.
                                BaseWebView.this.viewerListener.onViewerException(new ViewerException(76426, oom));
                            }

                            return;
                        }
                        case 2: {

                            try {
                                // Reading pendingNavigation here instead of from the message means
                                // only the newest open request is shown when several were queued.
                                if (BaseWebView.this.pendingNavigation != null) {
                                    BaseWebView.this.showView(BaseWebView.this.pendingNavigation.viewId,
                                            BaseWebView.this.pendingNavigation.pendingBookMark,
                                            BaseWebView.this.pendingNavigation.mode,
                                            BaseWebView.this.pendingNavigation.pendingViewData,
                                            BaseWebView.this.pendingNavigation.pendingParams);
                                }
                            } catch (Exception e) {
                                try {
                                    // On failure a finished paging effect is hidden so it does not
                                    // stay over the broken view.
                                    if (BaseWebView.this.pagingEffect.isEffectDone()) {
                                        BaseWebView.this.pagingEffect.setEffectVisible(false);
                                    }
                                    BaseWebView.this.viewerListener.onViewerException(new ViewerException(71009, "90017", e));
                                } catch (Exception inner) {
                                    BaseWebView.this.viewerListener.onViewerException(inner);
                                }
                            } catch (OutOfMemoryError oom) {
                                try {
                                    BaseWebView.this.viewerListener.onViewerException(new ViewerException(76426, oom));
                                } catch (Exception inner) {
                                    BaseWebView.this.viewerListener.onViewerException(inner);
                                }
                            }
                            return;
                        }
                        case 3: {
                            // No view stored for currentViewId after the first open is reported as
                            // an error.
                            if (BaseWebView.this.viewStore.getView(BaseWebView.this.currentViewId) == null) {
                                BaseWebView.this.viewerListener.onViewerException(new ViewerException(71009, "90017"));
                            }
                            return;
                        }
                        default: return;
                    }

                } catch (Exception e) {
                    BaseWebView.this.viewerListener.onViewerException(e);
                }
            }
        };
        init(context);
    }

    /**
     * Entry for MSG_START_NEXT_SEARCH; runs without the special-bookmark flag.
     */
    private boolean startNextSearch(String msg) {
        return nextSearch(msg, false);
    }

    /**
     * One forward search step in the active view. A hit goes through onSearchFound; a miss queues
     * NEXT_SEARCH so SearchHandler hops to the next view. Exceptions are wrapped with 76506 and
     * reported rather than thrown, and the result is always true.
     */
    private boolean nextSearch(String msg, boolean result) {

        this.searchText = msg;

        try {

            // A forward search that already ran out only shows an alert, 78015 when nothing was
            // found at all and 78009 otherwise.
            if (this.noNextResult) {

                final int code =  (this.searchCount == 0) ? 78015 : 78009;

                this.viewerListener.onShowAlertToast(code);
                this.textSearchEffect.endSearch();

                return true;
            }

            // searchRestart suppresses the direction reset for exactly one step.
            if (this.searchRestart) {
                this.searchRestart = false;
            } else {
                this.searchDirection = NEXT_SEARCH;
            }

            // After returnStartPos the next forward request restarts as a first search; this path
            // returns before firstSearchPending is cleared below.
            if (this.firstSearchPending) {
                firstTextSearch(msg, result);
                return true;
            }

            prepareSearch();

            // The active view must implement SearchController, otherwise the cast throws and the
            // error is reported.
            final boolean code = ((SearchController) getActiveView()).nextTextSearch(this.searchText, result);

            if (code) {
                this.searchDirection = NEXT_SEARCH;

                onSearchFound(false);
            } else {
                sendSearchMessage(2);
            }

        } catch (Exception e) {
            this.viewerListener.onViewerException(new ViewerException(76506, e));
        }

        // Reached after the search step whether it hit, missed or threw.
        this.firstSearchPending = false;

        return true;
    }



    /**
     * Finishes a page-link jump. Same-view jumps move inside the active view by moveType and hide
     * the snapshot; cross-view jumps were already opened at a bookmark, so only naviListener is
     * told. The jump background is removed at once for XMDFView and normally otherwise.
     */
    private void applyJumpParams(final HashMap<String, Object> params) {

        if (this.cmcManager == null) {
            return;
        }

        if (params == null) {
            return;
        }

        try {
            final View activeView = getActiveView();

            if (activeView == null) {
                return;
            }

            // The map must hold isAnotherViewJump, moveType and rate, which ViewJumpEffect always
            // puts; a missing key unboxes null and the exception is reported below.
            final boolean isAnotherViewJump = (Boolean) params.get("isAnotherViewJump");

            // 外部からの移動以外
            if (activeView instanceof NaviPaletController && !isAnotherViewJump) {

                final int moveType = (Integer) params.get("moveType");

                switch (moveType) {
                    case MOVE_TOP:
                        ((NaviPaletController) activeView).moveTop();
                        break;
                    case MOVE_RATE:
                        int rate = (Integer) params.get("rate");
                        ((NaviPaletController) activeView).jumpByRate(rate);
                        break;

                    case MOVE_END:
                        ((NaviPaletController) activeView).moveEnd();
                        break;

                    default:
                        break;
                }
            }

            // Cross-view jumps reach here from lookaheadListener after the new view finished its
            // lookahead.
            if (isAnotherViewJump) {
                if (this.naviListener != null) {
                    this.naviListener.onJumpDone();
                }
            } else {
                setOverlayVisibility(View.GONE, false);
            }

            if (activeView instanceof XMDFView) {
                this.viewerListener.removePageLinkJumpEffectBgImmediately();
            } else {
                this.viewerListener.removePageLinkJumpEffectBg();
            }

        } catch (Exception e) {
            this.viewerListener.onViewerException(e);
        }
    }

    /**
     * Used by ViewJumpEffect for mode 4 opens that carry jump params.
     */
    private void openViewWithParams(int viewId, final BookmarkInfo bookMark, final int mode, final HashMap<String, Object> params) {
        openViewSafe(viewId, bookMark, mode, params);
    }


    private void openView(int viewId, final BookmarkInfo bookMark, final int mode) throws Exception {
        openViewInternal(viewId, bookMark, mode, null);
    }

    private void openViewWithMap(int viewId, final BookmarkInfo bookMark, final int mode, final HashMap<String, Object> params)
            throws Exception {
        openViewInternal(viewId, bookMark, mode, params);
    }

    /**
     * Validates and repairs the target record, prepares the snapshot and parks the request for
     * uiHandler message 2; the view itself is built later in showView. resourceHandle.onStart here
     * is paired with onFinish in viewMoveListener.onBack.
     */
    private void openViewInternal(int viewId, final BookmarkInfo bookMark, final int mode, final HashMap<String, Object> params)
            throws Exception {

        this.resourceHandle.onStart();

        // An unknown id, or a record that fails validation against the id list, is replaced by the
        // first view.
        Daotbl_viewid viewData = getViewData(viewId);

        if (viewData == null) {
            viewId = getFirstViewID();
            viewData = getViewData(viewId);
        }

        if (!this.viewIdChecker.validate(getViewIdList(), viewData)) {
            viewId = getFirstViewID();
            viewData = getViewData(viewId);
        }

        // Invalid fields are repaired in the record itself: effect becomes 1 and binding becomes
        // 0, and the repaired values stay in viewIdRecords.
        if (!this.viewIdChecker.isValidEffectRecord(viewData)) {
            viewData.setCOLV_effect(1);
        }

        if (!this.viewIdChecker.isValidEffectCode(viewData.getCOLV_binding())) {
            viewData.setCOLV_binding(0);
        }

        // While the paging effect is not done, the page cache is cleared and updated with true
        // before switching.
        if (!this.pagingEffect.isEffectDone()) {
            this.pageCache.onCacheClear(true);
            this.pageCache.onCacheUpdate(true);
        }

        // Modes seen at the call sites: 0 first open, 1 neighbour page turn, 3 bookmark jump, 4
        // jump with params, 5 search, 6 bookmark from isBookMarked.
        this.viewMode = mode;

        final View currentView = this.viewStore.getView(this.currentViewId);

        // updateBackground also hides overlayView; with no current view only mode 0 recolours the
        // snapshot, to black.
        if (currentView != null) {
            updateBackground(currentView);
        } else if (mode == 0) {
            updateBackground(null);
        }

        // While the paging effect animates the snapshot is hidden; otherwise it is shown and
        // raised to cover the swap.
        if (this.pagingEffect.isEffectAnimating()) {
            setOverlayVisibility(View.GONE, false);
        } else {
            setOverlayVisibility(View.VISIBLE, true);
        }

        if (this.effectController.isShowing()) {
            this.effectController.bringOverlayToFront();
        }

        this.pendingNavigation.set(viewId, bookMark, mode, viewData, params);

        // Removing before sending collapses repeated opens into a single show of the last target.
        this.uiHandler.removeMessages(NEXT_MODE);
        this.uiHandler.sendEmptyMessage(NEXT_MODE);

        this.viewerListener.changeDictionaryWindowByOldView();
    }

    /**
     * Error-catching wrapper used by openViewById and the jump effects; exceptions and
     * out-of-memory errors are reported, never thrown.
     */
    private void openViewSafe(final int viewId, final BookmarkInfo bookMark, final int mode, final HashMap<String, Object> params) {

        try {

            switch (mode) {
                // Mode 1 is a neighbour page turn: the snapshot is shown unless the effect already
                // animates, and leaving a type 1 view for a different type stops the paging
                // effect. A missing target record is judged by the first view's type.
                case 1:
                    if (!this.pagingEffect.isEffectAnimating()) {
                        showSnapshot();
                    }
                    final int currentType = getViewData(this.currentViewId).getCOLV_view();
                    final Daotbl_viewid dat = getViewData(viewId);
                    final int nextType =
                        (dat != null ? dat : getViewData(getFirstViewID()))
                            .getCOLV_view();
                    if (currentType != nextType && currentType == 1) {
                        this.pagingEffect.stopEffect();
                    }
                    break;
                default:
                    // Other modes paint the snapshot bitmap white and clear the snapshot view's
                    // image.
                    if (this.snapshotBitmap != null && !this.snapshotBitmap.isRecycled()) {
                        new Canvas(this.snapshotBitmap).drawColor(0xffffffff);
                    }
                    this.snapshotView.setImageBitmap(null);
            }

            // A current view must exist: its background colour is saved for later jumps, and with
            // no view the call throws, which is reported with 71009 and 90014.
            final View currentView = this.viewStore.getView(this.currentViewId);
            final ViewControllerListener listener = ((ViewControllerListener) currentView);
            this.backColor = listener.getBackColor();

            if (mode == 4) {
                openViewWithMap(viewId, bookMark, mode, params);
            } else {
                openView(viewId, bookMark, mode);
            }

        } catch (Exception e) {
            if (this.pagingEffect.isEffectDone()) {
                this.pagingEffect.setEffectVisible(false);
            }
            this.viewerListener.onViewerException(new ViewerException(71009, "90014", e));
        } catch (OutOfMemoryError oom) {
            this.viewerListener.onViewerException(new ViewerException(76426, oom));
        }
    }

    private boolean startPrevSearch(String msg) {
        return prevSearch(msg, false);
    }

    /**
     * Backward counterpart of nextSearch, without the firstSearchPending restart. An HtmlWebView
     * with asynchronous search returns early because its result arrives through htmlMoveListener;
     * otherwise a miss queues PREV_SEARCH to hop backwards.
     */
    private boolean prevSearch(String msg, boolean result) {

        this.searchText = msg;

        try {

            if (this.noPrevResult) {

                // 78015 when nothing was found at all, else 78010.
                final int code = (this.searchCount == 0) ? 78015 : 78010;

                this.viewerListener.onShowAlertToast(code);

                this.textSearchEffect.endSearch();

                return true;
            }

            if (this.searchRestart) {
                this.searchRestart = false;
            } else {
                this.searchDirection = PREV_SEARCH;
            }

            prepareSearch();

            final boolean code = ((SearchController) getActiveView()).prevTextSearch(this.searchText, result);

            if(getActiveView() instanceof HtmlWebView && HtmlWebView.isAsyncSearchSupport()) {
                // 検索結果はHtmlWebView側で処理するので
                return true;
            } else if (code) {
                this.searchDirection = PREV_SEARCH;

                onSearchFound(false);
            } else {
                sendSearchMessage(PREV_SEARCH);
            }

        } catch (Exception e) {
            this.viewerListener.onViewerException(new ViewerException(76506, e));
        }

        return true;
    }

    /**
     * settingsLoaded is true only when the device is not in the special list and the settings
     * entry exists; the entry's contents are not parsed, and it is removed after reading. The flag
     * reaches each view through ViewerContext2.
     */
    private void loadSettings() {

        if (!DeviceDisplayUtil.isNotInSpecialList()) {
            this.settingsLoaded = false;
            return;
        }

        final DataBlock block = this.cmcManager.readEntry(GPVIEWER_SETTINGS);

        if (block != null) {
            this.settingsLoaded = true;
            this.cmcManager.removeEntry(GPVIEWER_SETTINGS);
        }
    }

    /**
     * Teardown order matters: the effect surface and snapshot go while displayFrame still exists,
     * search messages are removed before searchHandler is nulled, and uiHandler messages plus
     * pendingRunnable are dropped so nothing later runs against nulled fields. Most methods fail
     * afterwards.
     */
    private void releaseResources() {

        removeEffectSurface();
        setNaviMoveCompleteListener(null);

        if (this.displayFrame != null) {

            if (this.snapshotView != null) {
                this.snapshotView.setVisibility(View.GONE);
            }

            this.displayFrame.clearAnimation();
        }

        recycleSnapshot();

        this.snapshotView = null;
        this.displayFrame = null;

        if (this.viewIdRecords != null) {
            this.viewIdRecords.clear();
        }

        this.viewIdRecords = null;

        if (this.contentListRecords != null) {
            this.contentListRecords.clear();
        }

        this.contentListRecords = null;

        if (this.tableCaptions != null) {
            this.tableCaptions.clear();
        }

        this.tableCaptions = null;

        if (this.thumbnailRecords != null) {
            this.thumbnailRecords.clear();
        }

        this.thumbnailRecords = null;

        if (this.viewRateMap != null) {
            this.viewRateMap.clear();
        }

        this.viewRateMap = null;

        if (this.viewIdVector != null) {
            this.viewIdVector.clear();
        }

        this.viewIdVector = null;

        this.viewStore = null;

        // A search message already being dispatched returns early, because
        // SearchHandler.handleMessage checks this field for null.
        if (this.searchHandler != null) {
            removeSearchMessages();
        }

        this.searchHandler = null;
        this.cmcManager = null;
        this.pendingBookMark = null;
        this.startBookMark = null;

        if (this.pagingEffect != null) {
            this.pagingEffect.startEffect();
        }

        this.pagingEffect = null;

        if (this.effectController != null) {
            this.effectController.release();
        }

        this.effectController = null;

        this.bookId = null;

        this.searchText = null;
        this.viewerListener = null;

        if (this.uiHandler != null) {

            if (this.pendingRunnable != null) {
                this.uiHandler.removeCallbacks(this.pendingRunnable);
            }

            // NEXT_MODE, FIRST_MODE and PREV_MODE are uiHandler messages 2, 1 and 3.
            this.uiHandler.removeMessages(NEXT_MODE);
            this.uiHandler.removeMessages(FIRST_MODE);
            this.uiHandler.removeMessages(PREV_MODE);
            this.uiHandler = null;
        }

        if (this.pendingNavigation != null) {
            this.pendingNavigation.clear();
            this.pendingNavigation = null;
        }

        this.pendingRunnable = null;
        this.pageCache = null;

        if (this.textSearchEffect != null) {
            this.textSearchEffect.hideSearchPanel();
            this.textSearchEffect = null;
        }

        this.daoListener = null;
        this.pageJumpEffect = null;
        this.forcedOrientation = -1;
        this.appContext = null;
        // Releases the shared media player and unregisters the callback created in init.
        MediaPlayerManager.releaseMediaPlayer();
        ActivityCallbacks.unregisterCallback(this.resourceHandle);
    }

    /**
     * Any record of type 1 without the rotation option fixes the viewer to portrait and stops;
     * otherwise the opening orientation is loaded.
     */
    private void checkFixPortrait() {

        Iterator<DaoBase> iter = this.viewIdRecords.iterator();
        while (iter.hasNext()) {
            Daotbl_viewid data = (Daotbl_viewid) iter.next();

            if (data.getCOLV_view().intValue() == 1) {

                if (!this.viewerOptions.contains(ViewerOption.rotation)) {

                    this.viewerListener.onLvfFixPortrait();
                    return;
                }
            }
        }

        if (this.viewerListener != null) {
            this.viewerListener.loadOpeningViewerOrientation();
        }
    }

    /**
     * Removes every SearchHandler code from 1 to 11, ending any chain of hops.
     */
    private void removeSearchMessages() {

        if (this.searchHandler != null) {
            this.searchHandler.removeMessages(FIRST_SEARCH);
            this.searchHandler.removeMessages(NEXT_SEARCH);
            this.searchHandler.removeMessages(PREV_SEARCH);
            this.searchHandler.removeMessages(MSG_END_SEARCH_WITH_STATUS);
            this.searchHandler.removeMessages(CODE_FOUR);
            this.searchHandler.removeMessages(MSG_START_FIRST_SEARCH);
            this.searchHandler.removeMessages(MSG_START_NEXT_SEARCH);
            this.searchHandler.removeMessages(MSG_START_PREV_SEARCH);
            this.searchHandler.removeMessages(MSG_END_SEARCH_AT_START);
            this.searchHandler.removeMessages(MSG_PREV_SEARCH_SPECIAL);
            this.searchHandler.removeMessages(MSG_END_SEARCH_AT_LAST_HIT);
        }

    }

    /**
     * Parses the HTML settings entry as key=value lines. turn_page and reload_on_rotate are
     * enabled first, so a missing entry leaves both on.
     */
    private void loadHtmlSettings() {

        final DataBlock block = this.cmcManager.readEntry(HTML_SETTINGS);

        this.viewerOptions.add(ViewerOption.turn_page);
        this.viewerOptions.add(ViewerOption.reload_on_rotate);

        if (block != null) {

            final BufferedReader reader = new BufferedReader(new StringReader(block.toString()));

            try {

                String line;

                for ( ;( ( line = reader.readLine() ) != null ); ) {

                    // Spaces are removed before splitting, so "rotate = true" reads as key rotate
                    // and value true. Only an exact "true" or "false" changes an option; any other
                    // value leaves it as it was.
                    final String[] values = line.replace(" ", "").split("=");

                    if (values[0].equals(KEY_ROTATE)) {

                        if (values[1].equals("true")) {
                            this.viewerOptions.add(ViewerOption.rotation);
                        } else if (values[1].equals("false")) {
                            this.viewerOptions.remove(ViewerOption.rotation);
                        }
                    } else if (values[0].equals(KEY_ZOOM)) {

                        if (values[1].equals("true")) {
                            this.viewerOptions.add(ViewerOption.zoom);
                        } else if (values[1].equals("false")) {
                            this.viewerOptions.remove(ViewerOption.zoom);
                        }

                    } else if (values[0].equals(KEY_VIEWPORT)) {

                        if (values[1].equals("true")) {
                            this.viewerOptions.add(ViewerOption.viewport);
                        } else if (values[1].equals("false")) {
                            this.viewerOptions.remove(ViewerOption.viewport);
                        }

                    } else if (values[0].equals(KEY_TOUCH_EVENT)) {

                        if (values[1].equals("true")) {
                            this.viewerOptions.add(ViewerOption.touch_event);
                        } else if (values[1].equals("false")) {
                            this.viewerOptions.remove(ViewerOption.touch_event);
                        }

                    } else if (values[0].equals(KEY_GESTURE_EVENT)) {

                        if (values[1].equals("true")) {
                            this.viewerOptions.add(ViewerOption.gesture_event);
                        } else if (values[1].equals("false")) {
                            this.viewerOptions.remove(ViewerOption.gesture_event);
                        }

                    } else if (values[0].equals(KEY_TURN_PAGE)) {

                        if (values[1].equals("true")) {
                            this.viewerOptions.add(ViewerOption.turn_page);
                        } else if (values[1].equals("false")) {
                            this.viewerOptions.remove(ViewerOption.turn_page);
                        }

                    } else if (values[0].equals(KEY_RELOAD_ON_ROTATE)) {

                        if (values[1].equals("true")) {
                            this.viewerOptions.add(ViewerOption.reload_on_rotate);
                        } else if (values[1].equals("false")) {
                            this.viewerOptions.remove(ViewerOption.reload_on_rotate);
                        }

                    } else if (values[0].equals(KEY_OMF)) {

                        if (values[1].equals("true")) {
                            this.viewerOptions.add(ViewerOption.omf);
                        } else if (values[1].equals("false")) {
                            this.viewerOptions.remove(ViewerOption.omf);
                        }

                    }

                }

                // reload_on_rotate is dropped whenever rotation ended up off, but only when the
                // entry existed.
                if (!this.viewerOptions.contains(ViewerOption.rotation)) {
                    this.viewerOptions.remove(ViewerOption.reload_on_rotate);
                }

                reader.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

            // The entry is removed from the archive after parsing, also when reading failed with
            // an IOException.
            this.cmcManager.removeEntry(HTML_SETTINGS);
        }
    }

    /**
     * The image view is detached before recycling so it never draws a recycled bitmap.
     */
    private void recycleSnapshot() {

        if (this.snapshotBitmap != null) {

            if (this.snapshotView != null) {
                this.snapshotView.setImageBitmap(null);
            }

            this.snapshotBitmap.recycle();
            this.snapshotBitmap = null;
        }

    }

    /**
     * Removes and closes the view stored under previousViewId; showView calls it after moving
     * currentViewId into previousViewId. When the same id is reopened both ids match, so the old
     * instance goes before the new one is stored under that key.
     */
    private void removeCurrentView() {
        this.displayFrame.removeView(this.viewStore.getView(this.previousViewId));
        this.viewStore.closeView(this.previousViewId);
    }

    private void removeEffectSurface() {

        if (this.displayFrame != null) {
            final PagingEffect.EffectableSurfaceView view = this.pagingEffect.findSurfaceView(this.displayFrame);
            if (view != null) {
                this.displayFrame.removeView(view);
            }
        }

    }

    private void stopTextSearchEffect() {
        if (this.textSearchEffect != null) {
            this.textSearchEffect.hideSearchPanel();
        }
    }

    /**
     * Converts an absolute page into a page within the record that contains it. Records with
     * volume below 1 are skipped, and 0 is returned when no record contains the page.
     */
    private int getPageInView(int rate) {

        int prev = 0;
        int result = 0;
        Iterator<DaoBase> iter = this.viewIdRecords.iterator();

        while (iter.hasNext()) {

            final Daotbl_viewid data = (Daotbl_viewid) iter.next();

            if (data.getCOLV_volume_num().intValue() < 1) {
                continue;
            }

            // The rate is looked up through getViewRate, which folds types 0 and 4.
            // An unregistered type gives null, and unboxing then throws.
            final int mode = getViewRate(data);
            // Each record covers pages prev to limit - 1. Example: volumes 20 and 30 with divisors
            // 2 and 1 give ranges 0-9 and 10-39, so page 15 falls in the second record and yields
            // 5.
            final int limit = prev + (data.getCOLV_volume_num().intValue() / mode);
            if (prev <= rate && rate <= limit - 1) {
                result = rate - prev;
                break;
            }

            prev = limit;

        }

        return result;
    }

    /**
     * viewMode 0 gives black, 1 white, and other modes the given view's colour, or white without
     * one; overlayView is then hidden.
     */
    private void updateBackground(View view) {

        if (this.viewMode == 0) {
            this.snapshotView.setBackgroundColor(0xFF000000);
        } else if (this.viewMode != 1) {

            if (view != null) {
                this.snapshotView.setBackgroundColor(((ViewControllerListener) view).getBackColor());
            } else {
                this.snapshotView.setBackgroundColor(0xFFFFFFFF);
            }
        } else {
            this.snapshotView.setBackgroundColor(Color.WHITE);
        }

        this.snapshotView.requestLayout();

        if (this.viewMoveListener != null) {
            this.viewMoveListener.showPage(View.GONE);
        }
    }

    /**
     * Builds a bookmark for a view, or null if the id is unknown. clip true gives position 0 and
     * page top with no position text; clip false stores rate and a text position, the 1-based page
     * for type 2 (rate 4 gives "5") and "%" plus rate otherwise (rate 4 gives "%4").
     */
    final BookmarkInfo createBookMark(final int viewId, final int rate, boolean clip) {

        final BookmarkInfo bookMark = new BookmarkInfo();

        final Daotbl_viewid viewData = getViewData(viewId);

        if (viewData == null) {
            return null;
        }

        bookMark.setViewId(viewId);
        bookMark.setKind(4);
        bookMark.setStartOffset(0);
        bookMark.setEndOffset(0);
        bookMark.setCharOffset(0);

        if (clip) {
            bookMark.setPosition(0);
        } else {
            bookMark.setPosition(rate);
        }

        bookMark.setPageNumber(null);

        bookMark.setPageTop(clip);

        if (!clip) {
            if (viewData.getCOLV_view().intValue() == 2) {
                bookMark.setCurrentPosition(Integer.toString(rate + 1));
            } else {
                bookMark.setCurrentPosition(PERCENT + rate);
            }
        }

        bookMark.setPosX(0);
        bookMark.setPosY(0);

        return bookMark;
    }

    /**
     * Turns a PageLabel from the active view into a bookmark on currentViewId, with the caption as
     * position text and the rate's label as page number; a null label gives null.
     */
    private BookmarkInfo toBookMark(PageLabel label) {

        if (label == null) {
            return null;
        }

        final BookmarkInfo bookMark = new BookmarkInfo();

        bookMark.setViewId(this.currentViewId);
        bookMark.setStartOffset(0);
        bookMark.setEndOffset(0);
        bookMark.setCharOffset(0);
        bookMark.setPosition(label.getRate());

        bookMark.setPageNumber(getPageCaption(label.getRate()));

        // Label テキスト設定を bookMark に設定します
        bookMark.setCurrentPosition(label.getCaption());

        bookMark.setPosX(0);
        bookMark.setPosY(0);

        return bookMark;
    }

    /**
     * Replays a search result held by retryPending, once. m true replays it as a hit, passing true
     * for a first search so the option panel changes; a cancelled search takes the same path as
     * cancelSearch by searchMode; otherwise the hop for searchDirection is queued again.
     */
    private void onPaletteClosed(boolean m) {

        if (this.retryPending) {

            this.retryPending = false;

            if (m) {
                onSearchFound(this.searchDirection == FIRST_SEARCH);
            } else if (this.searchCancelled) {

                switch (this.searchMode) {
                    case FIRST_MODE:
                        returnToStartPosInternal();
                        break;
                    case NEXT_MODE:
                    case PREV_MODE:

                        boolean code = false;

                        try {
                            code = continueSearchInNextView();
                        } catch (ViewerException e) {
                            this.viewerListener.onViewerException(new ViewerException(76506, e));
                        }

                        if (code) {
                            this.searchHandler.sendMessage(this.searchHandler.obtainMessage(MSG_END_SEARCH_AT_LAST_HIT));
                        }
                        break;
                }
            } else if (this.searchDirection == FIRST_SEARCH || this.searchDirection == NEXT_SEARCH
                    || this.searchDirection == PREV_SEARCH) {
                sendSearchMessage(this.searchDirection);
            }
        }
    }

    /**
     * Creates the archive handle from the content resolver, the paging effect with errorHandler as
     * its error listener, the overlay effect and the per-type page divisors, and registers an
     * activity callback that releaseResources unregisters.
     */
    private void init(Context context) {
        this.cmcManager = new BvaArchive(getContext().getContentResolver());

        final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();

        display.getMetrics(metrics);

        this.pagingEffect = new PagingEffect(this, this.displayFrame);
        this.pagingEffect.setErrorListener(this.errorHandler);

        this.effectController = new ImageOverlayEffect(this);

        this.appContext = context;

        initViewRates();

        this.resourceHandle = ActivityCallbacks.createCallback();
    }

    /**
     * snapshotView draws only while its bitmap is live, and then lets the paging effect draw over
     * it from the view under snapshotViewId. overlayView is added after snapshotView, so it sits
     * above it; both are added only when getDisplayView already created displayFrame.
     */
    private void createOverlayViews() {

        this.snapshotView = new ImageView(getContext()) {

            @Override
            public void onDraw(Canvas canvas) {

                if (BaseWebView.this.snapshotBitmap != null
                    && !BaseWebView.this.snapshotBitmap.isRecycled()) {
                    super.onDraw(canvas);
                    final View view = BaseWebView.this.viewStore.getView(BaseWebView.this.snapshotViewId);
                    if (view != null) {
                        BaseWebView.this.pagingEffect.drawEffect(canvas, view);
                    }
                }
            }
        };

        this.snapshotView.setBackgroundColor(-1); // white

        this.snapshotView.setVisibility(View.GONE);
        this.snapshotView.setScaleType(ImageView.ScaleType.CENTER);

        this.overlayView = new ImageView(getContext()) {

            @Override
            public void onDraw(Canvas canvas) {
                super.onDraw(canvas);
            }
        };

        this.overlayView.setBackgroundColor(Color.WHITE);
        this.overlayView.setVisibility(View.GONE);

        if (this.displayFrame != null) {
            this.displayFrame.addView(this.snapshotView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            this.displayFrame.addView(this.overlayView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

    }

    /**
     * Within the current view nothing is reopened: previousViewId is set equal to currentViewId,
     * so JumpEffectListener later jumps inside the view to jumpBookMark. Other views open in mode
     * 3, where showView sets jumpBookMark.
     */
    private void jumpToBookMark(final BookmarkInfo bookMark) {

        final BookmarkInfo current = getBookMarkInfo();

        if (this.currentViewId == bookMark.getViewId()) {

            this.previousViewId = this.currentViewId;
            this.currentViewId = bookMark.getViewId();

            final View activeView = getActiveView();

            if (activeView != null && activeView instanceof ViewControllerListener) {
                this.backColor = ((ViewControllerListener) activeView).getBackColor();
            } else if (activeView == null) {
                final View view = this.viewStore.getView(this.currentViewId);
                if (view instanceof ViewControllerListener) {
                    this.backColor = ((ViewControllerListener) view).getBackColor();
                }
            }

            this.jumpBookMark = bookMark;
        } else {
            openViewById(bookMark.getViewId(), bookMark, 3);
        }

        // Pushes the position captured at the start, that is the one being left.
        RecentItemStack.getInstance().push(current);
    }

    /**
     * c-type:kvf で1.1以下であるかを判定する
     */
    private boolean checkCType(final String ctype) {

        // Examples: "kvf:1.0" splits into "kvf:" and "1.0" and passes; "kvf:1.2" fails; a string
        // without a colon gives an empty name part and fails. A version that is not a number makes
        // parseFloat throw, which jumpToLink wraps.
        if (ctype.equals("")) {
            DebugLog.logInfo("c-type:null");
            return false;
        }

        final String ctypeName = ctype.substring(0, ctype.indexOf(":") + 1);
        final String ctypeVersion = ctype.substring(ctype.indexOf(":") + 1, ctype.length());

        if (ctypeName.equals("") || ctypeVersion.equals("")) {
            DebugLog.logInfo("c-ctypestring:" + ctypeName + "ctypeversion:" + ctypeVersion);
            return false;
        }

        if (ctypeName.equals("kvf:")) {

            if (Float.parseFloat(ctypeVersion) <= 1.1f) {
                return true;
            }

            DebugLog.logInfo("c-type:" + ctype);
            return false;
        } else {

            DebugLog.logInfo("c-type:" + ctype);
            return false;
        }
    }

    /**
     * Builds and attaches the child view for a record, run from uiHandler message 2. The old view
     * is detached and removed first; failures while creating the new view restore currentViewId,
     * and every failure is thrown as a ViewerException that message 2 reports.
     */
    private void showView(int viewId,final BookmarkInfo bookMark,final int index,final Daotbl_viewid viewData,final HashMap<String, Object> params) throws Exception {

        // On the first show currentViewId is -1, so previousViewId keeps its value.
        if (this.currentViewId != unsetId) {
            this.previousViewId = this.currentViewId;
        }

        this.currentViewId = viewId;

        this.jumpBookMark = bookMark;
        final View previousView = this.viewStore.getView(this.previousViewId);

        if (previousView != null) {

            if (previousView instanceof NaviPaletController) {
                ((NaviPaletController) previousView).setNaviMoveCompleteListener(null);
            }

            ((ViewControllerListener) previousView).beforeChangeView();
        }

        removeCurrentView();

        // Resets the page cache's loaded flag for the new view.
        this.pageCache.setCacheLoaded(true);
        this.pageCache.setCacheLoaded(false);

        this.viewerListener.onDismissRecommendDialog();

        try {

            // The throw for a missing file sits inside the try, so it is caught and rethrown with
            // 90007 like any other check failure.
            final boolean exists = checkViewFileExists(viewData);

            if (!exists) {
                throw new ViewerException(71006, "90006");
            }

        } catch (Exception e) {
            throw new ViewerException(71006, "90007", e);
        }

        final View viewInstance;
        final DaoListCache cache;

        // Types 0, 4, 2 and 1 all use XMDFView wired to daoListener, with the cache from
        // getXmdfDataSet; other types come from ViewRegistry, and a null view from it is thrown as
        // 71010.
        if (viewData.getCOLV_view().intValue() == 0
                || viewData.getCOLV_view().intValue() == 4
                || viewData.getCOLV_view().intValue() == 2
                || viewData.getCOLV_view().intValue() == 1) {

            try {
                final XMDFView xmdfView = new XMDFView(getContext());

                cache = getXmdfDataSet();

                xmdfView.setDaoListener(this.daoListener);

                viewInstance = xmdfView;
            } catch (Exception e) {
                this.currentViewId = this.previousViewId;
                throw new ViewerException(71009, "90013", e);
            }
        } else {

            try {

                viewInstance = ViewRegistry.createViewForId(viewData.getCOLV_view(), getContext());

            } catch (Exception e) {
                this.currentViewId = this.previousViewId;
                throw new ViewerException(90000, e);
            }

            if (viewInstance == null) {
                this.currentViewId = this.previousViewId;
                throw new ViewerException(71010);
            }

            cache = null;
        }

        // Hidden while the overlay effect shows; resetSearchView makes the active view visible
        // again.
        if (this.effectController.isShowing()) {
            viewInstance.setVisibility(View.INVISIBLE);
        }

        this.viewStore.putView(this.currentViewId, viewInstance);
        this.viewStore.addFile(this.currentViewId, null);

        // Mode 4 (jump with params) registers lookaheadListener with the params, so the move runs
        // when the view reports lookahead done, and passes on the navi move listener.
        if (index == 4) {

            this.lookaheadListener.onLookahead(params);

            ((ViewControllerListener) viewInstance).setLookaheadCompleteListener(this.lookaheadListener);

            if (viewInstance instanceof NaviPaletController && this.naviMoveListener != null) {
                ((NaviPaletController) viewInstance).setNaviMoveCompleteListener(this.naviMoveListener);
            }

        }

        if (viewInstance instanceof ViewControllerListener) {
            ((ViewControllerListener) viewInstance).setPageCacheListener(this.pageCache);
        }

        if (this.viewerListener != null) {
            ((ViewControllerListener) viewInstance).setContentEventListener(this.viewerListener);
        }

        if (this.bookMarkListener != null) {
            ((ViewControllerListener) viewInstance).setBookMarkManagerListener(this.bookMarkListener);
        }

        // Listeners are attached before lvfOpen, so callbacks raised while the view opens reach
        // this class.
        final ViewerContext2 details = new ViewerContext2(this.cmcManager, viewData, cache, index, bookMark, this.firstViewPending,
                this.settingsLoaded);

        ((ViewControllerListener) viewInstance).setViewMoveListener(this.viewMoveListener);
        ((NaviPaletController) viewInstance).setSettingChangeListener(this.settingChangeListener);

        ((ViewControllerListener) viewInstance).lvfOpen(details);

        // An orientation lock requested while no view was active is checked against the new view
        // and unlocked if the view refuses it; the request is then cleared.
        if (this.forcedOrientation != -1 && !((ViewControllerListener) viewInstance).isEnableForceOrientationLock(this.forcedOrientation)) {
            this.viewerListener.unLockForceOrientation(this.forcedOrientation);
        }

        this.forcedOrientation = -1;
        this.firstViewPending = false;

        ((ViewControllerListener) viewInstance).setEffectView(this.pagingEffect);
        ((ViewControllerListener) viewInstance).setViewFocus();

        // Mode 5 is a search hop: when the view shows content, the search palette and search are
        // started in it.
        if (((ViewControllerListener) viewInstance).isDispContents() && index == 5) {
            ((SearchController) viewInstance).startSearchPalette();
            ((SearchController) viewInstance).startSearch();
        }

        updateCallButton();

        // During the paging animation the effect is cleared and reset around the add; otherwise
        // the snapshot is raised above the new view unless the overlay effect is showing.
        if (this.pagingEffect.isEffectAnimating()) {

            this.pagingEffect.clearEffect();

            this.displayFrame.addView(viewInstance);

            this.pagingEffect.resetEffect();

        } else {

            this.displayFrame.addView(viewInstance);

            if (this.snapshotView != null && !this.effectController.isShowing()) {
                this.snapshotView.bringToFront();
            }
        }

        // Views that support the effect surface reuse an existing one or get a new one inserted at
        // index 0, behind the others; other views have it removed.
        if (viewInstance instanceof EffectableViewFactory) {
            PagingEffect.EffectableSurfaceView surface = this.pagingEffect.findSurfaceView(this.displayFrame);
            if (surface == null) {
                surface = ((EffectableViewFactory) viewInstance).createEffectableSurfaceView(this.pagingEffect,getContext());
                this.displayFrame.addView(surface,0);
            }
            ((EffectableViewFactory) viewInstance).setINonExtendSurfaceView(this.pagingEffect, viewInstance, surface);
        } else {
            removeEffectSurface();
        }

        // A first open (mode 0) of a view that shows no content uses the exit transition.
        if (index == 0 && getActiveView() instanceof ViewControllerListener && !((ViewControllerListener)getActiveView()).isDispContents()) {
            this.viewerListener.doOverridePendingTransition(0, ResourceIds.AnimationIds.viewer_exit);
        }

        this.viewerListener.changeDictionaryWindowByNewView();

    }

    /**
     * Used when a search is cancelled mid-hop: if the last hit lies in another view, that view is
     * reopened in mode 5 and true tells the caller to post MSG_END_SEARCH_AT_LAST_HIT; otherwise
     * the search just ends and false is returned.
     */
    private boolean continueSearchInNextView() throws ViewerException {

        if (this.currentViewId != this.latestSearchBookMark.getViewId()) {

            openViewById(this.latestSearchBookMark.getViewId(), this.latestSearchBookMark, 5);

            return true;
        }

        resetSearchView();
        this.textSearchEffect.endSearch();

        return false;
    }

    /**
     * Writes an archive database entry to the app's database path and returns that path. Type 2
     * records use their root folder's BigImage.db saved as "BigImage" plus view id plus ".db", the
     * name getBigImageDataSet opens; anything else, including null, uses kjroot.db. The file is
     * written when missing or when updated is true, then the entry is removed.
     */
    private String copyDatabase(final Daotbl_viewid viewData, boolean updated) throws Exception {

        final String entryName;
        final String name;

        // データベースファイル名取得（ビューID単位のDBを操作するとき）
        if (viewData != null && viewData.getCOLV_view().intValue() != 0 && viewData.getCOLV_view().intValue() == 2) {
            entryName = viewData.getCOLV_root_folder() + "/BigImage.db";
            name = "BigImage" + viewData.getCOLV_view_id() + ".db";
        } else {
            entryName = "kjroot.db";
            name = "kjroot.db";
        }

        final DataBlock block = this.cmcManager.readEntry(entryName);
        final File db = getContext().getDatabasePath(name);

        if (!db.exists() || updated) {
            final FileOutputStream stream = new FileOutputStream(db);
            stream.write(block.getData());
            stream.close();
        }

        this.cmcManager.removeEntry(entryName);

        return db.getPath();
    }

    /**
     * Returns the record after the one holding the current absolute page. Example: ranges 0-9,
     * 10-39 and a third record, current page 15: each record is tested against its start, and the
     * third record (start 40) is the first with 15 below its start. Null when the page is in the
     * last record.
     */
    private Daotbl_viewid findNextTopPageView() {

        int value = 0;
        int prev = 0;
        final int offset = getCurrentRate();
        final Iterator<DaoBase> iter = this.viewIdRecords.iterator();

        while (iter.hasNext()) {

            final Daotbl_viewid viewData = (Daotbl_viewid) iter.next();

            if (viewData.getCOLV_volume_num().intValue() >= 1) {

                value = prev + (viewData.getCOLV_volume_num().intValue() / getViewRate(viewData));

                if (offset < prev) {
                    return viewData;
                }

                prev = value;
            }
        }

        return null;
    }

    /**
     * 該当レコードのコンテントファイルの存在チェックを行う.
     *
     * @param viewData Daotbl_viewid
     * @return ファイルが存在する場合 true, ファイルが存在しない場合 false.
     */
    private boolean checkViewFileExists(final Daotbl_viewid viewData) throws Exception {

        if (viewData == null) {
            return false;
        }

        final String entryName;

        final String separator = File.separator;
        final String rootFolder = viewData.getCOLV_root_folder() + separator;

        // Each type has its own entry name under the root folder; type 1 takes the file name from
        // a string resource with any directory part stripped.
        switch (viewData.getCOLV_view().intValue()) {

            case 0:
                entryName = rootFolder + "bvmrf.bvf";
                break;
            case 1:

                String str = getResources().getString(ResourceIds.StringIds.text_view_file_name);
                str = str.substring(str.lastIndexOf(separator) + 1);
                entryName = rootFolder + str;
                break;
            case 2:
                entryName = rootFolder + "BigImage.db";
                break;
            default:

                final String fileName = ViewRegistry.getTypeName(viewData.getCOLV_view());

                // A registry type without a file name is treated as present.
                if (TextUtils.isEmpty(fileName)) {
                    return true;
                }

                entryName = rootFolder + fileName;
                break;
        }

        long result = 0;

        result = this.cmcManager.getEntrySize(entryName);

        // Zero or negative size counts as missing.
        if (result <= 0) {
            return false;
        }

        return true;
    }

    /**
     * Returns the record before the one holding the current absolute page, or the first record
     * when the page is in the first one; page 0 gives null. Example with ranges 0-9 and 10-39:
     * page 15 gives the first record, and page 5 gives it as well.
     */
    private Daotbl_viewid findPrevEndView() {

        final int fix = getCurrentRate();

        if (fix == 0) {
            return null;
        }

        int prev = 0;
        Daotbl_viewid previous = null;
        final Iterator<DaoBase> iter = this.viewIdRecords.iterator();

        while (iter.hasNext()) {

            final Daotbl_viewid data = (Daotbl_viewid) iter.next();

            if (previous == null) {
                previous = data;
            }

            if (data.getCOLV_volume_num().intValue() >= 1) {

                final int rate = getViewRate(data);

                final int loose = data.getCOLV_volume_num().intValue() / rate;

                prev += loose;

                if (fix < prev) {
                    return previous;
                }

                previous = data;

            }
        }

        return null;
    }

    /**
     * Completes a hit. If the active view has not finished its page the result is parked in
     * retryPending and false returned, for viewMoveListener.setLocked to replay. Otherwise the
     * search UI closes, searchCount grows, pending flags clear, the hit position is stored and the
     * opposite no-result flag is reset.
     */
    private boolean onSearchFound(boolean s) {

        this.retryPending = false;

        if (!isPageFinished((SearchController) getActiveView())) {
            this.retryPending = true;
            return false;
        }

        if (s) {
            this.textSearchEffect.setOptionPanelChange();
        }

        resetSearchView();

        this.textSearchEffect.endSearch();

        this.searchCount++;

        this.nextSearchPending = false;

        this.firstSearchPending = false;

        getTheLatestBookMarkforSearch();

        resetSearchFlags();

        return true;
    }


    /**
     * Neighbour hops are removed first so no queued hop runs after the return. The cleanup is
     * posted to uiHandler, so it runs after the view show that returnStartPos queued.
     */
    private boolean returnToStartPosInternal() {

        this.searchHandler.removeMessages(FIRST_SEARCH);
        this.searchHandler.removeMessages(NEXT_SEARCH);
        this.searchHandler.removeMessages(PREV_SEARCH);

        try {
            returnStartPos();
        } catch (Exception e) {
            this.viewerListener.onViewerException(new ViewerException(76506, e));
        }

        this.uiHandler.post(new Runnable() {

            @Override
            public void run() {

                BaseWebView.this.resetSearchView();

                BaseWebView.this.searchCancelled = false;

                if (BaseWebView.this.closing) {
                    BaseWebView.this.viewerListener.finishFromAlert(true);
                }

            }

        });

        return true;
    }

    /**
     * Hides the search panel and overlay effect, makes the active view visible again after
     * showView hid it, and raises the snapshot.
     */
    private void resetSearchView() {

        this.retryPending = false;

        stopTextSearchEffect();

        this.effectController.hideImmediately();

        if (getActiveView() != null) {
            getActiveView().setVisibility(View.VISIBLE);
        }

        if (this.snapshotView != null) {
            if (getActiveView() != this.snapshotView) {
                this.snapshotView.bringToFront();
            }
        }

    }

    /**
     * Records which view the snapshot belongs to; snapshotView.onDraw uses it for the paging
     * effect.
     */
    private void showSnapshot() {

        if (this.snapshotBitmap != null && !this.snapshotBitmap.isRecycled()) {

            this.snapshotViewId = this.currentViewId;
            this.snapshotView.setImageBitmap(this.snapshotBitmap);
        }
    }

    /**
     * Opens the per-view database that copyDatabase wrote for the current record and loads all
     * rows ordered by dsp_order then level, keyed by table name.
     */
    private DaoListCache getBigImageDataSet() throws Exception {

        final DaoListCache set = new DaoListCache();
        final Daotbl_bigimage data = new Daotbl_bigimage(getContext(), "BigImage" + getCurrentViewIDData().getCOLV_view_id() + ".db");
        final ArrayList<DaoBase> records = data.selectAll("dsp_order,level");
        set.putDaoList(data.getTableName(), records);

        return set;
    }

    final Daotbl_viewid getCurrentViewIDData() {
        return getViewData(this.currentViewId);
    }

    /**
     * Checkers are created on first use and reused.
     */
    private BigImageDataCheck getDataCheBigImage() {

        if (this.bigImageChecker == null) {
            this.bigImageChecker = new BigImageDataCheck();
        }

        return this.bigImageChecker;
    }

    private ContentListDataCheck getDataCheContentList() {

        if (this.contentListChecker == null) {
            this.contentListChecker = new ContentListDataCheck();
        }

        return this.contentListChecker;
    }

    /**
     * Defaults to 1 when there are no records or the first id is null.
     */
    private int getFirstViewID() {

        int viewId = 1;

        if (this.viewIdRecords == null || this.viewIdRecords.size() < 1) {
            return viewId;
        }

        final Integer num = ((Daotbl_viewid) this.viewIdRecords.get(0)).getCOLV_view_id();

        if (num != null) {
            viewId = num;
        }

        return viewId;
    }

    private String getPageCaption() {
        return getPageCaption(((NaviPaletController) getActiveView()).getCurrentRate());
    }

    /**
     * Loaded and validated once, then cached until releaseResources; any failure is wrapped as
     * 70003.
     */
    private ArrayList<DaoBase> getTblContentListInfo() throws ViewerException {

        if (this.contentListRecords == null) {

            try {

                this.contentListRecords = new Daotbl_contentlist(getContext())
                        .selectAll("CAST(content_list_id AS INTERGER)");

                getDataCheContentList().validateAll(this.contentListRecords);

            } catch (Exception e) {
                throw new ViewerException(70003, e);
            }

        }

        return this.contentListRecords;
    }

    /**
     * Cached after the first load; an empty list makes hasThumbnailInfo false.
     */
    private ArrayList<DaoBase> getTblThumbnailInfo() throws ViewerException {

        if (this.thumbnailRecords == null) {

            try {
                this.thumbnailRecords = new Daotbl_thumbnail(getContext()).selectAll("");
            } catch (Exception e) {
                throw new ViewerException(70003, e);
            }
        }

        return this.thumbnailRecords;
    }

    /**
     * Updates the shared latestSearchBookMark in place with the active view's bookmark text and
     * currentViewId.
     */
    private void getTheLatestBookMarkforSearch() {

        if (this.latestSearchBookMark == null) {
            this.latestSearchBookMark = new BookmarkInfo();
        }

        this.latestSearchBookMark.setCurrentPosition(((ViewControllerListener) getActiveView()).getBookMarkText());
        this.latestSearchBookMark.setViewId(this.currentViewId);
    }

    /**
     * Built once from viewIdRecords and not rebuilt later; the records must be loaded first.
     */
    private ArrayList<Object> getViewIdList() {

        if (this.viewIdList == null) {

            this.viewIdList = new ArrayList<Object>();

            final Iterator<DaoBase> iterator = this.viewIdRecords.iterator();

            while (iterator.hasNext()) {

                final Daotbl_viewid data = (Daotbl_viewid) iterator.next();
                this.viewIdList.add(data.getCOLV_view_id());
            }
        }

        return this.viewIdList;
    }

    private boolean startFirstSearch(String msg) {
        return firstSearch(msg, false);
    }

    /**
     * timeout is a View visibility value and valid asks to raise the snapshot. The background
     * colour is only refreshed when the snapshot changes to VISIBLE.
     */
    private void setOverlayVisibility(final int timeout, final boolean valid) {

        if (this.snapshotView.getVisibility() != timeout) {

            // 表示対象の view が存在すれば、その背景色を snapshotView に設定する.
            final View view = this.viewStore.getView(this.currentViewId);
            if (view != null && timeout == View.VISIBLE) {
                final int backColor = ((ViewControllerListener)view).getBackColor();
                this.snapshotView.setBackgroundColor(backColor);
            }
            this.snapshotView.setVisibility(timeout);
        }

        if (valid) {
            this.snapshotView.bringToFront();
        }

        if (timeout != View.VISIBLE) {
            CompatStubs.pauseNative();
        }

    }

    /**
     * Runs a first search in the active view. Unless searchRestart is set, the no-result flags are
     * cleared and the direction becomes FIRST_SEARCH. Asynchronous HtmlWebView searches return
     * early; otherwise a hit goes to onSearchFound(true) and a miss queues a FIRST_SEARCH hop.
     */
    private boolean firstSearch(String msg, boolean result) {

        this.firstSearchPending = false;

        this.nextSearchPending = false;

        if (this.searchRestart) {
            this.searchRestart = false;
        } else {
            this.noNextResult = false;
            this.noPrevResult = false;
            this.searchDirection = FIRST_SEARCH;
        }

        this.searchText = msg;

        try {
            prepareSearch();

            final boolean code = ((SearchController) getActiveView()).firstTextSearch(this.searchText, result);

            if(getActiveView() instanceof HtmlWebView && HtmlWebView.isAsyncSearchSupport()) {
                // 検索結果はHtmlWebView側で処理するので
                return true;
            } else if (code) {
                onSearchFound(true);
            } else {
                sendSearchMessage(FIRST_SEARCH);
            }
        } catch (Exception e) {
            this.viewerListener.onViewerException(new ViewerException(76506, e));
        }

        return true;
    }

    /**
     * After a first or forward hit the backward direction has results again, so noPrevResult is
     * cleared; after a backward hit noNextResult is cleared.
     */
    private void resetSearchFlags() {

        switch (this.searchDirection) {

            case FIRST_SEARCH:
            case NEXT_SEARCH:
                this.noPrevResult = false;
                break;
            case PREV_SEARCH:
                this.noNextResult = false;
                break;
            default:
                this.noPrevResult = false;
                break;
        }

    }

    /**
     * Sum of volume_num divided by the divisor over all records, unless cachedPageCount is set;
     * zero means recount. Example: volumes 20 and 30 with divisors 2 and 1 give 10 + 30 = 40
     * pages, so getMaxPage returns 39.
     */
    private int countTotalPages(final ArrayList<DaoBase> records) {

        int value = this.cachedPageCount;

        if (value == 0) {

            final Iterator<DaoBase> iter = records.iterator();

            while (iter.hasNext()) {

                final Daotbl_viewid viewData = (Daotbl_viewid) iter.next();

                value += (viewData.getCOLV_volume_num().intValue() / getViewRate(viewData));
            }
        }

        return value;
    }

    private void updateCallButton() {

        final View v = getActiveView();

        if (v != null && v instanceof CallButtonListener) {
            ((CallButtonListener) v).setShowCallButton(this.callButtonVisible);
        }

    }

    private int convertRateToPage(int rate) {
        return getAbsoluteRate(rate);
    }

    /**
     * Only types missing from the map get a default from the display, so weights written by
     * settingChangeListener survive later calls.
     */
    private void initViewRates() {

        final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        for (int i = 0; i < viewModes.length; i++) {
            final int viewType = viewModes[i];
            if (!this.viewRateMap.containsKey(viewType)) {
                this.viewRateMap.put(viewType, ViewerUtils.getDisplayType(display, viewType));
            }
        }
    }

    /**
     * One ViewJumpEffect is reused; setTarget also sets its state to 4.
     */
    private ViewJumpEffect getPageJumpEffect(final Daotbl_viewid data, boolean anotherView, int action) {

        if (this.pageJumpEffect == null) {
            this.pageJumpEffect = new ViewJumpEffect(data, anotherView, action);
        } else {
            this.pageJumpEffect.setTarget(data, anotherView, action);
        }

        return this.pageJumpEffect;
    }

    private void startNaviEffect(final JumpEffectListener listener) {
        this.viewerListener.startPageLinkJumpEffect(this.backColor, listener);
    }

    /**
     * Absolute page equals the pages of every record before the current view plus rate divided by
     * the current divisor. Example: a first record of 10 pages and a current divisor of 1 turn
     * rate 5 into 15. If currentViewId is not found the result is 0.
     */
    private int getAbsoluteRate(final int rate) {

        int res = 0;
        int prev = 0;
        final Iterator<DaoBase> iter = this.viewIdRecords.iterator();

        while (iter.hasNext()) {

            final Daotbl_viewid data = (Daotbl_viewid) iter.next();

            // 現在の閲覧ViewID
            int viewId = data.getCOLV_view_id();

            if (viewId == this.currentViewId) {
                final int value = getViewRate(data);
                res = prev + rate / value;
                break;
            }

            int value = data.getCOLV_volume_num().intValue();
            prev += value / getViewRate(data);
        }

        return res;
    }

    /**
     * Shows the search dialog unless the search is being cancelled, and covers displayFrame with
     * white at once.
     */
    private void prepareSearch() throws Exception {

        if (this.textSearchEffect != null && !this.searchCancelled) {
            this.textSearchEffect.showSearchDialog(this.viewerListener.getWindow().getContext(), null);
        }

        this.effectController.showColorInContainerInstant(this.displayFrame, Color.WHITE);
    }

    /**
     * Walks neighbours in one direction from currentViewId, skipping records isViewJumpable
     * rejects, until one is accepted or the end is reached.
     */
    private Daotbl_viewid findNeighborView(final boolean nt_next) {

        int backup = this.currentViewId;

        while (true) {

            final Daotbl_viewid viewData = findAdjacentView(backup, nt_next);

            if (viewData == null) {
                return null;
            }

            if (isViewJumpable(viewData)) {
                return viewData;
            }

            backup = viewData.getCOLV_view_id();
        }
    }

    /**
     * cmcManager を必要に応じて再オープンし、状態に応じた例外を送出する
     */
    private void handleCmcOpenError() throws ViewerException {

        // Always throws: the archive is recreated or reopened if needed, then its flags pick the
        // exception; -1 and each of -19 to -22 have their own, and any other value, success
        // included, gives the generic one.
        if (null == this.cmcManager) {
            this.cmcManager = new BvaArchive(getContext().getContentResolver());
        }

        if (-1 == this.cmcManager.getState()) {
            this.cmcManager.open(this.bookId, DeviceDisplayUtil.getModelLimitIndex(getContext()));
        }

        final int status = this.cmcManager.getFlags();
        if (status == -1) {
            throw new ViewerException(71004, "90101");
        }

        switch (status) {
            case -22:
                throw new ViewerException(79016);
            case -21:
                throw new ViewerException(79012, "90104");
            case -20:
                throw new ViewerException(71004, "90103");
            case -19:
                throw new ViewerException(71004, "90102");
            default:
                DebugLog.logWarn("cmc open error:");
                throw new ViewerException(71004, "90001");
        }
    }

    /**
     * Converts a rate within the current view to an absolute page and returns its label, or ""
     * when there is none.
     */
    private String getPageCaption(final int rate) {

        final String label = getLabel(convertRateToPage(rate));

        return label == null ? "" : label;
    }

    /**
     * Returns the record after (next) or before the one with this id in list order; null at either
     * end or for an unknown id. Example with ids 1, 2, 3: next of 2 is 3, previous of 1 is null.
     */
    private Daotbl_viewid findAdjacentView(final int viewId, final boolean next) {
        if (this.viewIdRecords == null) {
            return null;
        }

        boolean success = false;
        Daotbl_viewid viewData = null;
        Daotbl_viewid previous = null;
        final Iterator<DaoBase> iter = this.viewIdRecords.iterator();

        while (iter.hasNext()) {

            if (success) {
                viewData = (Daotbl_viewid) iter.next();
                break;
            }

            final Daotbl_viewid data = (Daotbl_viewid) iter.next();

            if (data.getCOLV_view_id().intValue() != viewId) {
                previous = data;
                continue;
            }

            if (!next) {
                viewData = previous;
                break;
            }

            success = true;
        }

        return viewData;
    }

    /**
     * Linear scan by id; null when not found or records are not loaded.
     */
    final Daotbl_viewid getViewData(int viewId) {

        if (this.viewIdRecords != null) {

            Iterator<DaoBase> iter = this.viewIdRecords.iterator();

            while (iter.hasNext()) {

                Daotbl_viewid data = (Daotbl_viewid)iter.next();
                if (data.getCOLV_view_id().intValue() == viewId) {

                    return data;
                }
            }
        }

        return null;
    }

    /**
     * Finds the record whose range prev to prev + pages, inclusive at both ends, contains rate;
     * records without pages are skipped. Because of the inclusive ends callers pass page + 1: with
     * records of 10 and 30 pages, 10 gives the first record and 11 the second.
     */
    private Daotbl_viewid getViewByRate(int rate) {

        int prev = 0;

        Iterator<DaoBase> iter = this.viewIdRecords.iterator();

        while (iter.hasNext()) {

            Daotbl_viewid viewData = (Daotbl_viewid) iter.next();
            int value = viewData.getCOLV_volume_num().intValue() / getViewRate(viewData);

            if (value >= 1 && prev <= rate && rate <= value + prev) {
                return viewData;
            }

            prev += value;
        }

        return null;
    }

    private int getViewRate(Daotbl_viewid data) {

        switch (data.getCOLV_view()) {
            case 0:
            case 4:
                return this.viewRateMap.get(0);
            case 1:
                return this.viewRateMap.get(1);
            case 2:
                return this.viewRateMap.get(2);
            default:
                return this.viewRateMap.get(data.getCOLV_view());
        }
    }

    /**
     * Unchecks menu item 24 when any type 1 record exists and rotation is off.
     */
    private void setForceEnable(OptionMenuController.MenuItemBuilder builder) {
        final Iterator<DaoBase> iter = this.viewIdRecords.iterator();
        while (iter.hasNext()) {
            final Daotbl_viewid data = (Daotbl_viewid) iter.next();

            if (data.getCOLV_view().intValue() == 1) {
                if (!this.viewerOptions.contains(ViewerOption.rotation)) {
                    builder.setItemChecked(24, false);
                }
            }
        }
    }

    /**
     * Compares against the cached id list; non-Integer entries are skipped.
     */
    private boolean containsViewId(final BookmarkInfo bookmark) {

        final Iterator<Object> list = getViewIdList().iterator();

        while (list.hasNext()) {
            Object obj = list.next();

            if (obj != null && obj instanceof Integer) {
                if (((Integer) obj).intValue() == bookmark.getViewId()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A missing search view counts as unfinished, so the result waits in retryPending.
     */
    private boolean isPageFinished(SearchController hook) {
        if (hook == null) {
            return false;
        }
        return hook.isOnPageFinished();
    }

    /**
     * Types 0 and 1 can be search-hop targets, 2 and 4 cannot, and other types ask ViewRegistry.
     */
    private boolean isViewJumpable(final Daotbl_viewid viewData) {
        if (viewData == null) {
            return false;
        }
        final int mode = viewData.getCOLV_view();

        switch (mode) {
            case 0:
            case 1:
                return true;
            case 2:
            case 4:
                return false;
            default:
                break;
        }

        return ViewRegistry.isTypeAllowed(mode);
    }

    /**
     * Stricter check used by isReady and isVisibleNow: among the fixed types only 0 passes; other
     * types ask ViewRegistry.isTypeLocked with the view id. Unknown ids give false.
     */
    private boolean isViewIdJumpable(final int viewId) {
        if (this.viewIdRecords == null) {
            return false;
        }

        Daotbl_viewid viewData = null;
        final Iterator<DaoBase> iter = this.viewIdRecords.iterator();

        while (iter.hasNext()) {

            final Daotbl_viewid data = (Daotbl_viewid) iter.next();

            if (data.getCOLV_view_id().intValue() != viewId) {
                continue;
            }

            viewData = data;
            break;
        }

        if (viewData == null) {
            return false;
        }

        final int mode = viewData.getCOLV_view();

        switch (mode) {
            case 0:
                return true;
            case 1:
            case 2:
            case 4:
                return false;
            default:
                break;
        }

        return ViewRegistry.isTypeLocked(viewId);
    }

    /**
     * Codes 1 to 3 make SearchHandler hop to a neighbouring view.
     */
    private void sendSearchMessage(int mode) {
        this.searchHandler.sendEmptyMessage(mode);
    }

    public boolean moveToNextView() {
        return jumpToNeighborView(true);
    }

    /**
     * Opens the next record in mode 1 with no bookmark; without a next record a finished paging
     * effect is hidden.
     */
    public void jumpToNextView() {

        final Daotbl_viewid viewData = getCurrentViewIDData();

        if (viewData != null && viewData.getCOLV_next_id() != null) {

            openViewById(viewData.getCOLV_next_id(), null, 1);

        } else {

            if (this.pagingEffect.isEffectDone()) {
                this.pagingEffect.setEffectVisible(false);
            }
        }

    }

    /**
     * Reopens the current record in mode 1, which replaces its view instance.
     */
    public void jumpToCurrentView() {

        final Daotbl_viewid viewData = getCurrentViewIDData();

        if (viewData != null) {
            openViewById(viewData.getCOLV_view_id(), null, 1);
        } else if (this.pagingEffect.isEffectDone()) {
            this.pagingEffect.setEffectVisible(false);
        }
    }

    public boolean moveToPrevView() {

        return jumpToNeighborView(false);
    }

    /**
     * The previous record opens at page top through a clip bookmark.
     */
    public void jumpToPrevView() {

        final Daotbl_viewid viewData = getCurrentViewIDData();

        if (viewData != null && viewData.getCOLV_prev_id() != null) {

            final BookmarkInfo bookMark = createBookMark(viewData.getCOLV_prev_id(), 0, true);

            openViewById(viewData.getCOLV_prev_id(), bookMark, 1);

        } else {

            if (this.pagingEffect.isEffectDone()) {
                this.pagingEffect.setEffectVisible(false);
            }
        }

    }

    /**
     * Walks neighbours, skipping records isViewJumpable rejects, and opens the first accepted one
     * in mode 5; false when none is left.
     */
    public boolean jumpToNeighborView(boolean next) {

        int viewId = this.currentViewId;

        while (true) {

            Daotbl_viewid viewData = findAdjacentView(viewId, next);

            if (viewData == null) {
                return false;
            }

            if (isViewJumpable(viewData)) {

                viewId = viewData.getCOLV_view_id();
                int res = openViewById(viewId, null, 5) == null ? -1 : 1;

                if (res != -1) {
                    return true;
                }

                return false;
            }

            viewId = viewData.getCOLV_view_id();
        }
    }

    /**
     * Errors are reported through viewerListener rather than thrown, and the result is always
     * null; the view is built later by uiHandler message 2.
     */
    public View openViewById(int viewId, final BookmarkInfo bookMark, final int action) {
        openViewSafe(viewId, bookMark, action, null);
        return null;
    }

    /**
     * Order matters: the root database is copied with overwrite, records are loaded and validated,
     * settings and orientation applied, then message 1 is queued and the overlay views created.
     * Called on the handler's thread, the message runs after this method returns, so the overlays
     * exist when the first view opens.
     */
    public void loadContent() throws Exception {

        copyDatabase(null, true);

        this.viewIdRecords = new Daotbl_viewid(getContext()).selectAll("view_id");

        this.viewIdChecker.validateAll(this.viewIdRecords);

        loadSettings();
        loadHtmlSettings();
        checkFixPortrait();

        this.uiHandler.sendEmptyMessage(1);

        createOverlayViews();
    }

    /**
     * Makes the effect surface visible again if it was left INVISIBLE.
     */
    public void restoreEffectView() {
        final View view = this.pagingEffect.findSurfaceView(this.displayFrame);
        if (view != null) {
            if (view.getVisibility() == View.INVISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Ends a running or paused search and returns true, so callers can tell whether a search was
     * interrupted.
     */
    public boolean endSearchIfActive() {

        final SearchEffectListener effect = this.textSearchEffect;
        if (effect != null) {

            if (effect.isSearchRunning() || effect.isSearchPaused()) {
                removeSearchMessages();
                resetSearchView();
                return true;
            }
        }
        return false;
    }

    public void requestContentFocus() {
        final View activeView = getActiveView();
        if (activeView instanceof HtmlWebView) {
            ((HtmlWebView) activeView).requestFocusToContentView();
        } else if (activeView instanceof XMDFView) {
            ((XMDFView) activeView).focusView();
        }
    }

    @Override
    public void toggleCallButton() {

        // Flips the flag, shows a toast naming the new state and applies it to the active view.
        this.callButtonVisible = !this.callButtonVisible;

        if (this.callButtonVisible) {
            DialogUtil.showToast(getContext(), ResourceIds.StringIds.call_button_shown);
        } else {
            DialogUtil.showToast(getContext(), ResourceIds.StringIds.call_button_hidden);
        }
        updateCallButton();
    }

    @Override
    public void beforeCloseAnimation() {

        removeEffectSurface();

        if (getActiveView() != null && getActiveView() instanceof ViewControllerListener) {

            ((ViewControllerListener) getActiveView()).beforeCloseAnimation();
        }
    }

    @Override
    public boolean cancelSearch(int type) {

        // Repeated cancels return at once. Otherwise pending hops are removed, and if the active
        // view cannot cancel by itself, a first search returns to its start while a next or
        // previous search returns to the last hit's view.
        if (this.searchCancelled) {
            return true;
        }

        this.searchCancelled = true;

        removeSearchMessages();

        if (!((SearchController) getActiveView()).cancelSearch(type)) {

            switch (this.searchMode) {
                case FIRST_MODE:
                    returnToStartPosInternal();
                    break;
                case NEXT_MODE:
                case PREV_MODE:

                    boolean found = false;

                    try {
                        found = continueSearchInNextView();
                    } catch (ViewerException e) {
                        this.viewerListener.onViewerException(new ViewerException(76506, e));
                    }

                    if (found) {
                        this.searchHandler.sendMessage(this.searchHandler.obtainMessage(MSG_END_SEARCH_AT_LAST_HIT));
                    }
                    break;
            }
        }
        return true;
    }

    @Override
    public void onMenuItem(OptionMenuController.MenuItemBuilder builder) {

    }

    @Override
    public void drawFillBackColor() {

        if (getActiveView() instanceof ViewControllerListener) {
            ((ViewControllerListener) getActiveView()).drawFillBackColor();
        }
    }

    @Override
    public void endSearch() throws ViewerException {

        // Clears every search flag and queued step before the active view ends its search.
        this.firstSearchPending = false;

        this.nextSearchPending = false;

        this.searchRestart = false;

        this.noNextResult = false;

        this.noPrevResult = false;

        removeSearchMessages();
        ((SearchController) getActiveView()).endSearch();
    }

    @Override
    public void endSearchPalette() throws ViewerException {
        ((SearchController) getActiveView()).endSearchPalette();
    }

    @Override
    public boolean firstTextSearch(String s) throws ViewerException {
        // A new request clears a previous cancel.
        this.searchCancelled = false;
        return firstTextSearch(s, false);
    }

    @Override
    public View getActiveView() {

        if (this.viewStore == null) {
            return null;
        }

        return this.viewStore.getView(this.currentViewId);
    }

    @Override
    public int getBindind() {
        return ((NaviPaletController) getActiveView()).getBindind();
    }

    @Override
    public BookmarkInfo getBookMarkInfo() {
        return toBookMark(((ViewControllerListener) getActiveView()).getViewBookMarkData());
    }

    public int getCurViewMode() {
        return getCurrentViewIDData().getCOLV_view();
    }

    @Override
    public int getCurrentRate() {
        // Absolute page of the active view, or 0 with no active view.
        final NaviPaletController pagerProvider = ((NaviPaletController) getActiveView());
        if (pagerProvider != null) {
            return getAbsoluteRate(pagerProvider.getCurrentRate());
        }
        return 0;
    }

    @Override
    public int getWeight() {
        // Weight of this class as a NaviPaletController is fixed at 1.
        return 1;
    }

    @Override
    public boolean isOnPageFinished() {
        return true;
    }

    @Override
    public View getDisplayView() {
        // Created on first call; it must exist before loadContent so createOverlayViews can attach
        // the overlays.
        if (null == this.displayFrame) {
            this.displayFrame = new FrameLayout(getContext());
        }
        return this.displayFrame;
    }

    @Override
    public Bitmap getEffectBitmap() {

        if (getActiveView() == null) {
            return null;
        }

        return ((ViewControllerListener) getActiveView()).getEffectBitmap();
    }

    @Override
    public ThumbnailViewer.ThumbnailEventListener getIThumbnailEventListener() {
        return this.thumbnailListener;
    }

    @Override
    public String getLabel(int pos) {

        // pos is an absolute page; pos + 1 is matched against inclusive ranges as in
        // getViewByRate, and "%d" in the caption becomes the page within the record. Example:
        // records of 10 and 30 pages, caption "Page %d" on the second, pos 14 gives 15 and "Page
        // 5". A null caption returns null.
        final int rate = pos + 1;

        int prev = 0;

        String caption = null;

        Iterator<DaoBase> iter = this.viewIdRecords.iterator();
        while (iter.hasNext()) {

            final Daotbl_viewid viewData = (Daotbl_viewid) iter.next();

            final int value = viewData.getCOLV_volume_num().intValue() / getViewRate(viewData);

            if (prev <= rate && rate <= value + prev) {

                caption = viewData.getCOLV_caption();

                if (caption == null) {
                    break;
                }

                int index = caption.indexOf("%d");

                if (index >= 0) {
                    caption = caption.replace("%d", Integer.toString(rate - prev));
                }

                break;
            }

            prev += value;

        }

        return caption;
    }

    @Override
    public String getLinkString(int pos) throws ViewerException {
        // An entry failing validation is replaced by the first entry; an index out of range throws
        // from the list.
        Daotbl_contentlist target = (Daotbl_contentlist) getTblContentListInfo().get(pos);
        boolean found = getDataCheContentList().validate(getViewIdList(), target);
        return (!found ? (Daotbl_contentlist) getTblContentListInfo().get(0) : target).getCOLV_link();
    }

    @Override
    public int getMaxPage() {
        return countTotalPages(this.viewIdRecords) - 1;
    }

    @Override
    public ArrayList<String> getTableList() throws ViewerException {

        // Built once; null captions become "" so indices stay aligned with the content list.
        if (this.tableCaptions == null) {
            this.tableCaptions = new ArrayList<String>();

            Iterator<DaoBase> iter = getTblContentListInfo().iterator();
            while (iter.hasNext()) {

                final Daotbl_contentlist contentData = (Daotbl_contentlist) iter.next();

                final String caption = contentData.getCOLV_caption();
                if (caption == null) {
                    this.tableCaptions.add("");
                    continue;
                }

                this.tableCaptions.add(contentData.getCOLV_caption());
            }
        }

        return this.tableCaptions;
    }

    @Override
    public boolean isDispContents() {
        if (getActiveView() instanceof ViewControllerListener) {
            return ((ViewControllerListener) getActiveView()).isDispContents();
        }
        return false;
    }

    @Override
    public boolean isEnableForceOrientationLock(int rotateType) {

        // With an active view the view decides; without one the request is remembered for showView
        // and accepted.
        if (getActiveView() != null) {

            this.forcedOrientation = -1;

            return ((ViewControllerListener) getActiveView()).isEnableForceOrientationLock(rotateType);
        }

        this.forcedOrientation = rotateType;

        return true;
    }

    @Override
    public boolean isNowEffecting() {
        return this.effectController == null ? false : this.effectController.isShowing();
    }

    @Override
    public boolean isRemoveJumpEffectBgImmediately() {

        final View activeView = getActiveView();

        if (activeView != null && activeView instanceof ViewControllerListener) {
            return ((ViewControllerListener) activeView).isRemoveJumpEffectBgImmediately();
        }

        return true;
    }


    @Override
    public void jumpByRate(int rate) throws ViewerException {

        // rate is an absolute page; rate + 1 finds the record because getViewByRate uses inclusive
        // ranges, and getPageInView gives the page inside it. Another view gets a cross-view jump
        // effect, the same view an in-view one, and the move runs when the effect finishes.
        // Failures are wrapped as 76101.
        if (this.cmcManager == null) {
            return;
        }

        final int value = rate + 1;

        try {

            final Daotbl_viewid viewData = getViewByRate(value);

            final int viewId = viewData.getCOLV_view_id();

            if (this.currentViewId != viewId) {

                this.pageJumpEffect = getPageJumpEffect(viewData, true, MOVE_RATE);
                this.pageJumpEffect.setRate(getPageInView(rate));

                final ViewControllerListener activeView = (ViewControllerListener) getActiveView();

                if (activeView != null) {
                    this.viewerListener.startPageLinkJumpEffect(activeView.getBackColor(), this.pageJumpEffect);
                } else {
                    this.viewerListener.startPageLinkJumpEffect(Color.WHITE, this.pageJumpEffect);
                }

            } else {

                final ViewControllerListener activeView = (ViewControllerListener) getActiveView();
                this.backColor = activeView != null ? activeView.getBackColor() : -1;

                this.pageJumpEffect = getPageJumpEffect(viewData, false, MOVE_RATE);
                this.pageJumpEffect.setRate(getPageInView(rate));
                this.viewerListener.startPageLinkJumpEffect(this.backColor, this.pageJumpEffect);
            }
        } catch (Exception e) {
            throw new ViewerException(76101, e);
        }
    }

    @Override
    public boolean jumpTable(int pos) throws ViewerException {

        // An invalid entry falls back to the first entry; an empty link returns false without
        // jumping.
        Daotbl_contentlist tableData = (Daotbl_contentlist) getTblContentListInfo().get(pos);
        boolean result = getDataCheContentList().validate(getViewIdList(), tableData);

        if (!result) {
            tableData = (Daotbl_contentlist) getTblContentListInfo().get(0);
        }

        if (tableData.getCOLV_link() != null && !tableData.getCOLV_link().equals("")) {

            final BookmarkInfo bookMark = new BookmarkInfo();
            bookMark.setViewId(tableData.getCOLV_view_id().intValue());
            bookMark.setCurrentPosition(tableData.getCOLV_link());
            jumpToBookMark(bookMark);

            return true;
        }

        return false;
    }

    @Override
    public boolean jumpToNextTopPage() throws ViewerException {

        // Jumps to the start of the record after the current one; at the last record the
        // content-end notice is shown and false returned.
        if (this.cmcManager == null) {
            return false;
        }

        Daotbl_viewid viewData = findNextTopPageView();

        if (viewData == null) {

            if (this.viewerListener != null) {
                this.viewerListener.showContentEnd(this.naviMoveListener);
            }
            return false;
        }

        this.pageJumpEffect = getPageJumpEffect(viewData, true, MOVE_TOP);
        this.pageJumpEffect.setRate(0);

        final ViewControllerListener activeView = (ViewControllerListener) getActiveView();

        if (activeView != null) {
            this.viewerListener.startPageLinkJumpEffect(activeView.getBackColor(), this.pageJumpEffect);
        } else {
            this.viewerListener.startPageLinkJumpEffect(Color.WHITE, this.pageJumpEffect);
        }

        return true;
    }

    @Override
    public boolean jumpToPrevEndPage() throws ViewerException {

        // Jumps to the record before the one holding the current page; with none a toast is shown
        // and false returned.
        if (this.cmcManager == null) {
            return false;
        }

        final Daotbl_viewid viewData = findPrevEndView();

        if (viewData == null) {
            DialogUtil.showToast(getContext(), ResourceIds.StringIds.no_prev_page);
            return false;
        }

        this.pageJumpEffect = getPageJumpEffect(viewData, true, MOVE_END);
        this.pageJumpEffect.setRate(0);

        final ViewControllerListener activeView = (ViewControllerListener) getActiveView();

        if (activeView != null) {
            this.viewerListener.startPageLinkJumpEffect(activeView.getBackColor(), this.pageJumpEffect);
        } else {
            this.viewerListener.startPageLinkJumpEffect(Color.WHITE, this.pageJumpEffect);
        }

        return true;
    }


    @Override
    public boolean isBookMarked(final BookmarkInfo bookMark) {

        // A bookmark in another view opens that view in mode 6 and returns true; in the current
        // view the active view jumps directly and false is returned.
        if (bookMark == null) {
            return false;
        }

        if (bookMark.getViewId() != this.currentViewId) {
            openViewById(bookMark.getViewId(), bookMark, 6);
            return true;
        }

        final View activeView = getActiveView();

        if (activeView != null && activeView instanceof ViewControllerListener) {
            ((ViewControllerListener) activeView).jump(bookMark);
        }

        return false;
    }

    @Override
    public void moveEnd() {

        if (this.cmcManager == null) {
            return;
        }

        // The total page count passed to getViewByRate selects the last record with pages, since
        // its range ends at that total. A same-view jump captures the background colour and lets
        // ViewJumpEffect call moveEnd on the active view.
        final int total = countTotalPages(this.viewIdRecords);

        final Daotbl_viewid viewData = getViewByRate(total);

        if (this.currentViewId != viewData.getCOLV_view_id().intValue()) {

            this.pageJumpEffect = getPageJumpEffect(viewData, true, MOVE_END);
            this.pageJumpEffect.setRate(0);

            final ViewControllerListener activeView = (ViewControllerListener) getActiveView();

            if (activeView != null) {
                this.viewerListener.startPageLinkJumpEffect(activeView.getBackColor(), this.pageJumpEffect);
            } else {
                this.viewerListener.startPageLinkJumpEffect(Color.WHITE, this.pageJumpEffect);
            }

        } else {

            this.previousViewId = this.currentViewId;
            this.currentViewId = viewData.getCOLV_view_id();

            final View activeView = getActiveView();

            if (activeView != null && activeView instanceof ViewControllerListener) {
                this.backColor = ((ViewControllerListener) activeView).getBackColor();
            } else if (activeView == null) {
                final View view = this.viewStore.getView(this.currentViewId);
                if (view instanceof ViewControllerListener) {
                    this.backColor = ((ViewControllerListener) view).getBackColor();
                }
            }

            this.pageJumpEffect = getPageJumpEffect(viewData, false, MOVE_END);
            this.pageJumpEffect.setRate(0);
            this.viewerListener.startPageLinkJumpEffect(this.backColor, this.pageJumpEffect);
        }

    }

    @Override
    public boolean moveNext() {
        final View view = getActiveView();
        if (null != view && view instanceof NaviPaletController) {
            return ((NaviPaletController)view).moveNext();
        }
        return false;
    }

    @Override
    public boolean movePrev() {
        final View view = getActiveView();
        if (null != view && view instanceof NaviPaletController) {
            return ((NaviPaletController)view).movePrev();
        }
        return false;
    }

    @Override
    public void moveTop() {

        if (this.cmcManager == null) {
            return;
        }

        // getViewByRate(1) selects the first record with pages; as in moveEnd the jump is
        // cross-view or in-view depending on whether that record is the current one.
        final Daotbl_viewid viewData = getViewByRate(1);

        if (this.currentViewId != viewData.getCOLV_view_id().intValue()) {

            this.pageJumpEffect = getPageJumpEffect(viewData, true, MOVE_TOP);
            this.pageJumpEffect.setRate(0);

            final ViewControllerListener activeView = (ViewControllerListener) getActiveView();

            if (activeView != null) {
                this.viewerListener.startPageLinkJumpEffect(activeView.getBackColor(), this.pageJumpEffect);
            } else {
                this.viewerListener.startPageLinkJumpEffect(Color.WHITE, this.pageJumpEffect);
            }

        } else {

            this.previousViewId = this.currentViewId;
            this.currentViewId = viewData.getCOLV_view_id();

            final View activeView = getActiveView();

            if (activeView != null && activeView instanceof ViewControllerListener) {
                this.backColor = ((ViewControllerListener) activeView).getBackColor();
            } else if (activeView == null) {
                final View view = this.viewStore.getView(this.currentViewId);
                if (view instanceof ViewControllerListener) {
                    this.backColor = ((ViewControllerListener) view).getBackColor();
                }
            }

            this.pageJumpEffect = getPageJumpEffect(viewData, false, MOVE_TOP);
            this.pageJumpEffect.setRate(0);
            this.viewerListener.startPageLinkJumpEffect(this.backColor, this.pageJumpEffect);
        }

    }

    @Override
    public void naviActivated(NaviPalet palet) {
        // Fills missing divisors and caches the total page count; a non-zero cache is kept until a
        // setting change zeroes it.
        initViewRates();
        this.cachedPageCount = countTotalPages(this.viewIdRecords);
    }

    @Override
    public void naviFinished(FinishedCallback m) throws ViewerException {
        // Resumes effects and stores the callback that JumpEffectListener runs and clears when the
        // effect ends, where pauseEffect pairs with this resume. An active view is required for
        // its background colour.
        EffectManager.resumeEffect();
        this.naviCallback = m;
        this.backColor = ((ViewControllerListener) getActiveView()).getBackColor();
        startNaviEffect(new JumpEffectListener());
    }

    @Override
    public boolean nextTextSearch(String msg) throws ViewerException {
        this.searchCancelled = false;
        return nextTextSearch(msg, false);
    }

    @Override
    public void onEndPalet(boolean isHtml) {
        // The HtmlWebView branch runs only for a view that is not a ViewControllerListener.
        View view = getActiveView();
        if (view != null && view instanceof ViewControllerListener) {
            ((ViewControllerListener) view).onEndPalet(isHtml);
        } else if (view instanceof HtmlWebView) {
            ((HtmlWebView) view).setPaleteStarted(false);
        }
    }

    @Override
    public void onHideMenu() throws ViewerException {

        View v = getActiveView();
        if (v != null && v instanceof ViewControllerListener) {
            ((ViewControllerListener) v).onHideMenu();
        }
    }

    @Override
    public void onPause() {

        final View v = getActiveView();

        if (v != null && v instanceof ViewControllerListener) {
            ((ViewControllerListener) v).onPause();
        }
    }

    @Override
    public boolean onPrepareOptionMenu(OptionMenuController.MenuItemBuilder builder) {

        // Item 1 shows thumbnail availability and item 23 the call-button toggle; the active view
        // may then change the menu, and setForceEnable runs last so its unchecking of item 24
        // wins.
        boolean result = true;

        try {
            builder.setItemChecked(1, hasThumbnailInfo());

            builder.setItemChecked(23, this.itemChecked);

            if (this.callButtonVisible) {
                builder.setItemTitleRes(23, ResourceIds.StringIds.menu_hide_call_button);
            } else {
                builder.setItemTitleRes(23, ResourceIds.StringIds.menu_show_call_button);
            }

            final View activeView = getActiveView();

            if (activeView != null && activeView instanceof ViewControllerListener) {
                result = ((ViewControllerListener) activeView).onPrepareOptionMenu(builder);
            }

            setForceEnable(builder);

        } catch (ViewerException e) {
            this.viewerListener.onViewerException(e);
        }
        return result;
    }

    @Override
    public void onResume() {

        final View v = getActiveView();
        if(v != null && v instanceof ViewControllerListener) {
            ((ViewControllerListener) v).onResume();
        }
    }

    @Override
    public boolean onShowMenu() throws ViewerException {

        View v = getActiveView();
        if(v!=null && v instanceof ViewControllerListener) {
            return ((ViewControllerListener) v).onShowMenu();
        }
        return true;
    }

    @Override
    public void onStartPalet() {

        View view = getActiveView();
        if (view != null && view instanceof ViewControllerListener) {
            ((ViewControllerListener) view).onStartPalet();
        } else if (view instanceof HtmlWebView) {
            ((HtmlWebView) view).setPaleteStarted(true);
        }
    }

    @Override
    public void onThumbnailOpen() {

        final View v = getActiveView();
        if (v != null && v instanceof ViewControllerListener) {
            ((ViewControllerListener) v).onThumbnailOpen();
        }
    }

    @Override
    public boolean prevTextSearch(String msg) throws ViewerException {
        this.searchCancelled = false;
        return prevTextSearch(msg, false);
    }

    @Override
    public void onPageChanged(final int pos, final int len, final int index) {

        final View v = getActiveView();

        if (v != null && v instanceof ViewControllerListener) {
            ((ViewControllerListener) v).configOrientationChanged(pos, len, index);
        }
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {

        // Keys go to HtmlWebView or XMDFView children only; other views get nothing and false is
        // returned.
        View v = getActiveView();
        if (v instanceof HtmlWebView) {
            return ((HtmlWebView)v).dispatchKeyEventToBookMovieView(event);
        }
        if (v instanceof XMDFView) {
            return ((XMDFView)v).dispatchKeyEventToContent(event);
        }
        return false;
    }

    @Override
    public void returnStartPos() throws ViewerException {

        // A cancelled search reopens the last hit; otherwise the start position is reopened and
        // firstSearchPending is set so the next forward request restarts as a first search. Either
        // way MSG_END_SEARCH_AT_START then closes the search UI.
        if (this.searchCancelled) {
            try {
                openViewById(this.latestSearchBookMark.getViewId(), this.latestSearchBookMark, 5);
                this.searchHandler.sendEmptyMessage(MSG_END_SEARCH_AT_START);
            } catch (Exception e) {
                this.viewerListener.onViewerException(new ViewerException(76506, e));
            }
        } else {
            this.firstSearchPending = true;
            this.nextSearchPending = true;
            this.noNextResult = false;
            this.noPrevResult = false;

            try {
                openViewById(this.startBookMark.getViewId(), this.startBookMark, 5);
                this.searchHandler.sendEmptyMessage(MSG_END_SEARCH_AT_START);
            } catch (Exception e) {
                this.viewerListener.onViewerException(new ViewerException(76506, e));
            }

        }

    }

    @Override
    public void refresh() {

        final View view = getActiveView();
        if (view != null && view instanceof RefreshListener) {
            ((RefreshListener) view).refresh();
        }
    }

    @Override
    public void setBookMarkManagerListener(MediaCallback listener) {
        this.bookMarkListener = listener;
    }

    @Override
    public void setContentEventListener(ContentEventListener listener) {
        this.viewerListener = listener;
    }

    @Override
    public boolean setDirection() {
        return ((ViewControllerListener) getActiveView()).setDirection();
    }

    @Override
    public void setNaviListener(NaviListener listener) {
        this.naviListener = listener;
    }

    @Override
    public void setNaviMoveCompleteListener(PageMoveListener listener) {

        // Stored for views opened later in mode 4 and passed to the active view now.
        this.naviMoveListener = listener;

        final View activeView = getActiveView();

        if (activeView != null && activeView instanceof NaviPaletController) {
            ((NaviPaletController) activeView).setNaviMoveCompleteListener(listener);
        }
    }

    /**
     * Ignored: child views always get this class's own settingChangeListener.
     */
    @Override
    public void setSettingChangeListener(SettingChangeListener listener) {
    }

    @Override
    public void setTextSearchEffectListener(SearchEffectListener effectListener) {
        this.textSearchEffect = effectListener;
    }

    @Override
    public void showBookMarkIcon() {
        if (getActiveView() instanceof ViewControllerListener) {
            ((ViewControllerListener) getActiveView()).showBookMarkIcon();
        }
    }

    @Override
    public void startSearch() throws ViewerException {
        // Records where the search started, which returnStartPos and getBookMarkInfo2 fall back
        // to, and seeds the last-hit position before the active view starts.
        this.startBookMark = toBookMark(((ViewControllerListener) getActiveView()).getViewBookMarkData());
        getTheLatestBookMarkforSearch();
        ((SearchController) getActiveView()).startSearch();
    }

    @Override
    public void startSearchPalette() throws ViewerException {
        ((SearchController) getActiveView()).startSearchPalette();

    }

    @Override
    public BookmarkInfo getBookMarkInfo2() {

        // Teardown that also returns the reading position: the current view's closing data becomes
        // a bookmark, all views and files go, the WebView is destroyed, databases closed and the
        // root database copy deleted. While a search is active the search start is returned
        // instead. releaseResources runs last, so the instance is unusable afterwards.
        final BookmarkInfo bookMark = toBookMark(this.viewStore.closeView(this.currentViewId));

        this.viewStore.closeAll();
        this.viewStore.deleteAllFiles();

        destroy();

        DaoFactory.closeDBAll();

        XmdfFileProvider.freeContentManagerConnector();

        final File database = getContext().getDatabasePath("kjroot.db");
        if (database.exists()) {
            database.delete();
        }

        if (this.cmcManager != null) {
            this.cmcManager.getMode();
        }

        // 検索中であれば検索開始位置を返す
        final BookmarkInfo result = endSearchIfActive() ? this.startBookMark : bookMark;

        releaseResources();

        this.cmcManager = null;

        return result;
    }

    public boolean hasThumbnailInfo() throws ViewerException {
        return getTblThumbnailInfo().size() > 0;
    }

    @Override
    public void jumpToLink(String url,final BookmarkInfo bookMark) throws ViewerException {

        // Entry point for opening content: stores the book id and pending bookmark, enables
        // JavaScript, DOM storage and databases, and exposes this object to page scripts under
        // "kjViewerComp". Every exception inside the try, including the specific ViewerExceptions
        // thrown there, is rethrown as 71006 with 90002.
        this.bookId = url;
        this.pendingBookMark = bookMark;

        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        addJavascriptInterface(this, "kjViewerComp");
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);


        try {

            final String[] result = CacheBridge.resolvePath(this.bookId);

            // A null result makes handleCmcOpenError throw, so result is never indexed when null.
            if (result == null) {
                handleCmcOpenError();
            }

            if (!checkCType(result[7])) {
                DebugLog.logWarn("c-type  error!!");
                throw new ViewerException(79007);
            }

            if (!ViewerUtils.checkCharset(result[9])) {
                DebugLog.logWarn("CCS  error!!");
                throw new ViewerException(71006, "90075");
            }

            final int mode = this.cmcManager.open(this.bookId, DeviceDisplayUtil.getModelLimitIndex(getContext()));
            XmdfFileProvider.setContentManagerConnector(this.cmcManager, this.contentManagerListener);

            // A non-negative open result is success: an HTML root entry is loaded through the file
            // provider, otherwise the view-id content is loaded.
            if (mode >= 0) {

                if (this.cmcManager.readEntry("kjroot.html") != null) {
                    this.cmcManager.removeEntry("kjroot.html");
                    loadUrl("content://jp.co.welrirel.xmdffileprovider/" + url + "/kjroot.html");
                } else {
                    loadContent();
                }

            } else {
                DebugLog.logWarn("cmc open error:" + mode);
                handleCmcOpenError();
            }

        } catch (Exception e) {
            throw new ViewerException(71006, "90002", e);
        }

    }

    public void showMenuFromKey() {
        final View activeView = getActiveView();

        if (activeView instanceof HtmlWebView) {
            ((HtmlWebView)activeView).menuFromKey();
        }
    }

    /**
     * Supplies the cache for XMDFView opens; it returns null, so the cache passed to
     * ViewerContext2 is null for those types.
     */
    private DaoListCache getXmdfDataSet() {
        return null;
    }

    @Override
    public boolean firstTextSearch(String string, boolean isSpecialBookmark) throws ViewerException {
        // Queues a first search instead of running it. searchCount restarts at 0 unless
        // firstSearchPending carries a restarted search. The no-result flags clear when the new
        // text is not a suffix of the old: old "abc" with new "bc" keeps them, new "abd" clears
        // them.
        this.searchCancelled = false;

        if (!this.firstSearchPending) {
            this.searchCount = 0;
        }

        if (this.searchText != null && !this.searchText.endsWith(string)) {
            this.noNextResult = false;
            this.noPrevResult = false;
        }

        this.searchText = string;
        this.searchHandler.sendEmptyMessage(MSG_START_FIRST_SEARCH);

        return true;
    }

    @Override
    public boolean nextTextSearch(String string, boolean isSpecialBookmark) throws ViewerException {
        this.searchText = string;
        this.nextSearchPending = false;
        this.searchHandler.sendEmptyMessage(MSG_START_NEXT_SEARCH);
        return true;
    }

    @Override
    public boolean prevTextSearch(String string, boolean isSpecialBookmark) throws ViewerException {
        this.searchText = string;
        // Clearing nextSearchPending lets an exhausted backward step mark noPrevResult instead of
        // noNextResult.
        this.nextSearchPending = false;
        // The special flag runs prevSearch with true; otherwise the plain backward step runs.
        if (isSpecialBookmark) {
            this.searchHandler.sendEmptyMessage(MSG_PREV_SEARCH_SPECIAL);
        } else {
            this.searchHandler.sendEmptyMessage(MSG_START_PREV_SEARCH);
        }
        return true;
    }

    /**
     * Holds the arguments of the latest open for uiHandler message 2. clear empties the params map
     * in place, so any other holder of that map sees it empty; set calls clear first, so the
     * previous request's map is emptied.
     */
    private class PendingViewChange {

        public int viewId;
        public int mode;
        public BookmarkInfo pendingBookMark = null;
        public Daotbl_viewid pendingViewData = null;
        public HashMap<String, Object> pendingParams = null;

        public void clear() {

            this.pendingBookMark = null;
            this.pendingViewData = null;

            if (this.pendingParams != null) {
                this.pendingParams.clear();
                this.pendingParams = null;
            }
        }

        public void set(int viewId, BookmarkInfo bookmark,int type, Daotbl_viewid dao,HashMap<String, Object> params) {

            clear();

            this.viewId = viewId;
            this.pendingBookMark = bookmark;
            this.mode = type;
            this.pendingViewData = dao;
            this.pendingParams = params;
        }
    }

    /**
     * Runs search as a message chain: requests (6 to 8 and 10) run a step in the active view, hops
     * (1 to 3) open a neighbour and post CODE_FOUR, CODE_FOUR searches the newly shown view, and
     * 5, 9 and 11 close the search at the last hit or the start.
     */
    public final class SearchHandler extends Handler {

        // 次の検索結果が見つからなかったときの処理
        private void startSearchWithMode(final int code) throws Exception {

            // Called when no further view exists or the target view is missing. The direction's
            // no-result flag is set and the alert chosen: first or forward gives 78009, backward
            // 78010, no hits at all 78015. If the last hit is elsewhere, its view is reopened and
            // the end posted as MSG_END_SEARCH_WITH_STATUS; otherwise the search ends here.
            boolean cancelled;

            // cancelled stays true when the search was cancelled or its effect is no longer
            // running, which silences the alert and panel change below.
            if (!BaseWebView.this.searchCancelled && BaseWebView.this.textSearchEffect.isSearchRunning()) {
                BaseWebView.this.stopTextSearchEffect();
                cancelled = false;
            } else {
                cancelled = true;
            }

            try {

                int alertCode = 78009;

                if (code == FIRST_MODE || BaseWebView.this.nextSearchPending) {

                    BaseWebView.this.noNextResult = true;

                } else if (code == NEXT_MODE) {

                    BaseWebView.this.noNextResult = true;
                } else {

                    BaseWebView.this.noPrevResult = true;

                    alertCode = 78010;
                }

                if (BaseWebView.this.searchCount == 0) {
                    alertCode = 78015;
                }

                if (BaseWebView.this.currentViewId != BaseWebView.this.latestSearchBookMark.getViewId()) {

                    // The active view first returns to its own start position; an HtmlWebView with
                    // asynchronous search uses its variant with argument 0.
                    if(BaseWebView.this.getActiveView() instanceof HtmlWebView && HtmlWebView.isAsyncSearchSupport()) {
                        ((HtmlWebView)BaseWebView.this.getActiveView()).returnStartPos(0);
                    }
                    else {
                        ((SearchController) BaseWebView.this.getActiveView()).returnStartPos();
                    }

                    BaseWebView.this.openViewById(BaseWebView.this.latestSearchBookMark.getViewId(),
                            BaseWebView.this.latestSearchBookMark, 5);

                    final SearchStatus status = new SearchStatus(code, alertCode);
                    Message message = BaseWebView.this.searchHandler.obtainMessage(MSG_END_SEARCH_WITH_STATUS, status);
                    BaseWebView.this.searchHandler.sendMessage(message);

                } else {

                    if (!cancelled) {
                        BaseWebView.this.viewerListener.onShowAlertToast(alertCode);
                    }

                    BaseWebView.this.resetSearchView();

                    if (!cancelled) {
                        BaseWebView.this.textSearchEffect.setOptionPanelChange();
                    }

                    BaseWebView.this.textSearchEffect.endSearch();
                }

            } catch (Exception e) {
                throw new ViewerException(76506, e);
            }
        }

        @Override
        public void handleMessage(Message msg) {

            // Messages dispatched after releaseResources return here.
            if (BaseWebView.this.searchHandler == null) {
                return;
            }

            final int what = msg.what;

            switch (what) {
                case FIRST_SEARCH:
                case NEXT_SEARCH:
                case PREV_SEARCH:
                    try {

                        if (BaseWebView.this.closing) {
                            return;
                        }

                        // what 1 or 2 hops forward, 3 backward.
                        final boolean isNext = what == FIRST_SEARCH || msg.what == NEXT_SEARCH;

                        Daotbl_viewid viewData = BaseWebView.this.findNeighborView(isNext);

                        if (viewData == null) {

                            // No view left: searchRestart keeps the direction for the next step,
                            // then the search ends.
                            BaseWebView.this.searchRestart = true;

                            startSearchWithMode(what);

                            return;

                        }

                        int viewId = viewData.getCOLV_view_id();
                        BookmarkInfo bookMark = null;

                        // Backward hops open the neighbour at a page-top bookmark; forward hops
                        // use no bookmark.
                        if (what != FIRST_SEARCH && what != NEXT_SEARCH) {
                            bookMark = BaseWebView.this.createBookMark(viewId, 0, true);
                        }

                        BaseWebView.this.openViewById(viewId, bookMark, 5);

                        // CODE_FOUR is posted after openViewById queued uiHandler message 2; both
                        // handlers share one queue, so the new view is shown before CODE_FOUR
                        // searches it.
                        final Message message = BaseWebView.this.searchHandler.obtainMessage(CODE_FOUR, Integer.valueOf(what));

                        BaseWebView.this.searchHandler.sendMessage(message);

                    } catch (Exception e) {
                        BaseWebView.this.viewerListener.onViewerException(new ViewerException(76506, e));
                    }

                    break;
                case CODE_FOUR: {

                    final Object obj = msg.obj;

                    if (obj != null && obj instanceof Integer) {
                        try {

                            if (BaseWebView.this.closing) {
                                return;
                            }

                            final int code = (Integer) msg.obj;

                            final View currentView = BaseWebView.this.viewStore.getView(BaseWebView.this.currentViewId);

                            // No view for currentViewId means the open failed, so the search ends
                            // as exhausted.
                            if (currentView == null) {
                                startSearchWithMode(code);
                                return;
                            }

                            // A view without content ends the search without an alert.
                            if (!((ViewControllerListener) BaseWebView.this.getActiveView()).isDispContents()) {

                                BaseWebView.this.resetSearchView();
                                BaseWebView.this.textSearchEffect.setOptionPanelChange();
                                BaseWebView.this.textSearchEffect.endSearch();
                                return;
                            }

                            // searchMode records the kind unless a cancel is in progress, so
                            // cancel handling uses the kind that was running.
                            if (!BaseWebView.this.searchCancelled) {
                                BaseWebView.this.searchMode = code;
                            }

                            // First and forward hops run a first search in the new view; backward
                            // hops run prevSearch.
                            switch (code) {
                                case FIRST_MODE:
                                case NEXT_MODE:
                                    BaseWebView.this.startFirstSearch(BaseWebView.this.searchText);
                                    break;
                                case PREV_MODE:
                                    BaseWebView.this.nextSearchPending = false;
                                    BaseWebView.this.prevSearch(BaseWebView.this.searchText, false);
                                    break;
                                default:
                                    break;
                            }

                        } catch (Exception e) {
                            BaseWebView.this.viewerListener.onViewerException(new ViewerException(76506, e));
                        }
                    }

                    break;
                }
                case MSG_END_SEARCH_WITH_STATUS: {

                    final Object obj = msg.obj;

                    if (obj != null && obj instanceof SearchStatus) {
                        try {

                            final SearchStatus status = (SearchStatus) obj;

                            // With earlier hits, the reopened last-hit view is searched again with
                            // the special flag, backward after a forward run and first after a
                            // backward run, and the count restarts at 0.
                            if (BaseWebView.this.searchCount > 0) {

                                switch (status.getResultType()) {
                                    case FIRST_MODE:
                                    case NEXT_MODE:
                                        BaseWebView.this.searchCount = 0;

                                        BaseWebView.this.nextSearchPending = false;

                                        BaseWebView.this.prevSearch(BaseWebView.this.searchText, true);
                                        break;
                                    case PREV_MODE:
                                        BaseWebView.this.searchCount = 0;

                                        BaseWebView.this.firstSearch(BaseWebView.this.searchText, true);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            if (!BaseWebView.this.searchCancelled) {
                                BaseWebView.this.viewerListener.onShowAlertToast(status.getAlertCode());
                            }

                            BaseWebView.this.resetSearchView();

                            if (!BaseWebView.this.searchCancelled) {
                                BaseWebView.this.textSearchEffect.setOptionPanelChange();
                            }

                            BaseWebView.this.textSearchEffect.endSearch();

                            BaseWebView.this.searchCancelled = false;
                        } catch (Exception e) {
                            BaseWebView.this.viewerListener.onViewerException(new ViewerException(76506, e));
                        }
                    }

                    break;
                }
                case MSG_START_FIRST_SEARCH:
                    BaseWebView.this.startFirstSearch(BaseWebView.this.searchText);
                    break;
                case MSG_START_NEXT_SEARCH:
                    BaseWebView.this.startNextSearch(BaseWebView.this.searchText);
                    break;
                case MSG_START_PREV_SEARCH:
                    BaseWebView.this.startPrevSearch(BaseWebView.this.searchText);
                    break;
                case MSG_END_SEARCH_AT_START:

                    // Closes a search that returned to its start; unless cancelled, the last-hit
                    // position is reset to the start.
                    BaseWebView.this.effectController.postHide();
                    BaseWebView.this.textSearchEffect.endSearch();

                    if (!BaseWebView.this.searchCancelled) {
                        BaseWebView.this.latestSearchBookMark.setCurrentPosition(BaseWebView.this.startBookMark.getCurrentPosition());
                        BaseWebView.this.latestSearchBookMark.setViewId(BaseWebView.this.startBookMark.getViewId());
                    }

                    BaseWebView.this.searchCount = 0;

                    break;
                case MSG_PREV_SEARCH_SPECIAL:
                    BaseWebView.this.prevSearch(BaseWebView.this.searchText, true);
                    break;
                case MSG_END_SEARCH_AT_LAST_HIT:

                    // Like MSG_END_SEARCH_WITH_STATUS but keyed by searchMode and without an
                    // alert; posted after a cancel reopened the last hit.
                    try {

                        if (BaseWebView.this.searchCount > 0) {

                            switch (BaseWebView.this.searchMode) {
                                case FIRST_MODE:
                                case NEXT_MODE:
                                    BaseWebView.this.searchCount = 0;

                                    BaseWebView.this.nextSearchPending = false;

                                    BaseWebView.this.prevSearch(BaseWebView.this.searchText, true);
                                    break;
                                case PREV_MODE:
                                    BaseWebView.this.searchCount = 0;
                                    BaseWebView.this.firstSearch(BaseWebView.this.searchText, true);
                                    break;
                            }
                        }

                        BaseWebView.this.resetSearchView();

                        BaseWebView.this.textSearchEffect.endSearch();

                        BaseWebView.this.searchCancelled = false;
                    } catch (Exception e) {
                        BaseWebView.this.viewerListener.onViewerException(new ViewerException(76506, e));
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Jump effect that moves when it finishes: cross-view jumps open the target in mode 4 with a
     * bookmark and hand the params to lookaheadListener, same-view jumps apply them at once.
     * onEffectFinished is overridden fully, so naviCallback is not used on this path.
     */
    private class ViewJumpEffect extends JumpEffectListener {

        private int rate;
        private Daotbl_viewid targetViewData;
        private boolean isAnotherViewJump;
        private int moveType = 0;

        private void setTarget(Daotbl_viewid viewData, boolean anotherView, int action) {

            super.setState(4);
            this.targetViewData = viewData;
            this.isAnotherViewJump = anotherView;
            this.moveType = action;
        }

        private void setRate(int rate) {
            this.rate = rate;
        }

        /**
         * ページリンクエフェクトが終了した際に呼び出されます。<br>
         * ページ移動を行います
         */
        @Override
        public void onEffectFinished(int arg0) {

            // Skipped after teardown, when cmcManager is null.
            if (BaseWebView.this.cmcManager != null) {

                try {
                    final HashMap<String, Object> params = new HashMap<String, Object>();
                    // All three keys are always put, as applyJumpParams requires.
                    params.put("rate", new Integer(this.rate));
                    params.put("moveType", new Integer(this.moveType));
                    params.put("isAnotherViewJump", new Boolean(this.isAnotherViewJump));

                    if (this.isAnotherViewJump) {

                        // MOVE_END opens the other view at a page-top bookmark; other moves
                        // bookmark the page given by setRate.
                        BookmarkInfo bookmark = BaseWebView.this.createBookMark(
                                this.targetViewData.getCOLV_view_id().intValue(),
                                this.rate, this.moveType != 300 ? false : true);

                        BaseWebView.this.lookaheadListener.onLookahead(params);
                        BaseWebView.this.openViewWithParams(this.targetViewData.getCOLV_view_id(), bookmark, 4, params);

                    } else {

                        // Clearing the lookahead params means a later lookahead completion moves
                        // nothing.
                        BaseWebView.this.lookaheadListener.onLookahead(null);
                        BaseWebView.this.applyJumpParams(params);
                    }

                    // moveType is reset after each run, on success and on failure.
                    this.moveType = 0;

                } catch (Exception e) {
                    this.moveType = 0;
                    ViewerException.notifyCallback(e, BaseWebView.this.errorHandler);
                }
            }
        }

        private ViewJumpEffect(final Daotbl_viewid targetViewData, boolean anotherView, int action) {

            super();
            setTarget(targetViewData, anotherView, action);
        }

    }

    /**
     * Each constant matches a key of the HTML settings entry and is toggled by loadHtmlSettings.
     */
    public enum ViewerOption {
        viewport,
        rotation,
        zoom,
        touch_event,
        gesture_event,
        turn_page,
        reload_on_rotate,
        omf
    }

    /**
     * Caption and absolute page rate of a position, as returned by child views and turned into
     * bookmarks by toBookMark.
     */
    public static class PageLabel {

        private String caption;
        private int rate;

        public PageLabel(String caption,int rate) {
            this.caption = caption;
            this.rate = rate;
        }

        /**
         * ページのキャプションを取得します。
         * @return キャプション
         */
        public String getCaption() {
            return this.caption;
        }

        /**
         * ページの全体ページ番号を取得します。
         * @return ページ番号
         */
        public int getRate() {
            return this.rate;
        }

    }

    /**
     * Effect listener for the navi jump; state starts at 3, and ViewJumpEffect sets 4 through
     * setTarget.
     */
    private class JumpEffectListener implements EffectListener {

        private int state;

        private JumpEffectListener() {
            super();
            state = 3;
        }

        private void setState(int value) {
            this.state = value;
        }

        /**
         * エフェクト終了後の処理となります。このメソッドでは終了通知を行います。
         */
        @Override
        public void onEffectFinished(int arg0) {

            // Runs the naviCallback set by naviFinished and clears it. A same-view jump, where
            // previousViewId equals currentViewId, fills the background and jumps the active view
            // to jumpBookMark; the jump background is removed at once only for such jumps when the
            // view allows it.
            if (BaseWebView.this.cmcManager != null) {

                BaseWebView.this.naviCallback.onFinished();
                BaseWebView.this.naviCallback = null;

                if (BaseWebView.this.currentViewId == BaseWebView.this.previousViewId) {

                    BaseWebView.this.drawFillBackColor();
                    ((ViewControllerListener) BaseWebView.this.getActiveView()).jump(BaseWebView.this.jumpBookMark);
                }

                if (BaseWebView.this.currentViewId != BaseWebView.this.previousViewId || !BaseWebView.this.isRemoveJumpEffectBgImmediately()) {
                    BaseWebView.this.viewerListener.removePageLinkJumpEffectBg();
                } else {
                    BaseWebView.this.viewerListener.removePageLinkJumpEffectBgImmediately();
                }

                // Pairs with EffectManager.resumeEffect in naviFinished.
                EffectManager.pauseEffect();
            }
        }

        @Override
        public void onEffectStarted() {
        }
    }

    /**
     * Direction code and alert code carried by MSG_END_SEARCH_WITH_STATUS.
     */
    private static class SearchStatus {

        private int resultType;
        private int alertCode;

        public SearchStatus(int type, int alertCode) {
            this.resultType = type;
            this.alertCode = alertCode;
        }

        public int getAlertCode() {
            return this.alertCode;
        }

        public int getResultType() {
            return this.resultType;
        }
    }

}
