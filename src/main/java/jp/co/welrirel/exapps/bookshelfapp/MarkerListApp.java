/*
 * Shows a full-screen list screen made of a header button, a tab bar, a search bar and a marker
 * list. Each tab keeps its list, layer and scroll data in an AbsTabState, found through
 * tabStateManager by the current tab id. onCreate builds the views, and onStart reads the content
 * id from the intent and posts a delayed message whose handler runs initBookShelfByMode. While the
 * loading flag is still true, data is fetched by ListDataLoadTask or SearchResultLoadTask in the
 * background and bound on the UI thread in onProgressUpdate; after that, tab switches, layer
 * changes, deletions and back steps query directly and animate the swap using bitmap snapshots.
 * Moving deeper pushes a Bundle of the current state onto the header button's history stack, which
 * back() pops to restore layout, layer, position and title, and shared flags such as loading,
 * leaving, dialogShowing and fakeListState make most handlers return early while set.
 */
package jp.co.welrirel.exapps.bookshelfapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.DisplayCutout;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import jp.co.welrirel.appparts.commonbutton.CommonButton;
import jp.co.welrirel.bsfw.cmc.dbaccess.Author;
import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.CancelSignal;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.serversync.apis.ServerTimeChecker;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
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
import jp.co.welrirel.uiparts.commondialog.CommonDialog;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.uiparts.optionmenu.OptionMenu;
import jp.co.welrirel.uiparts.optionmenu.OptionMenuItem;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.EBookListView;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.util.SdCardStateMonitor;
import app.log.Logger;

/**
 * Activity behind the list screen; as an SdCardStateListener it cancels the running load task in
 * onSdCardStateChanged when the monitor reports an SD card state change.
 */
public class MarkerListApp extends BaseActivity
        implements SdCardStateMonitor.SdCardStateListener {

    /**
     * Compile-time switches and one alpha value grouped as static constants; the private
     * constructor keeps the holder from being instantiated.
     */
    static class FeatureFlags {
        static final boolean ROTATE_ANIMATION_ENABLED = true;
        static final boolean TRANSLATE_ANIMATION_ENABLED = true;
        static final boolean DELETE_ANIMATION_ENABLED = true;
        static final boolean FAKE_LIST_ENABLED = true;
        static final boolean SCROLLBAR_ENABLED = true;
        static final float ALPHA = 0.5f;

        private FeatureFlags() {
        }
    }


    /**
     * Watches the periodical-download URI registered in onStart and records a change by setting
     * CONTENT_CHANGED_FLAG in changeFlags; onResume tests that bit to decide whether to drop
     * buffers and refresh, then resets changeFlags to 0.
     */
    private class PeriodicDataObserver extends ContentObserver {
        PeriodicDataObserver() {
            // The Handler is bound to the looper of the thread that builds the observer; it is
            // built in onStart, so onChange is delivered on the main thread, the same thread that
            // reads changeFlags in onResume.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // OR-ing sets only this bit and leaves any other bits in changeFlags as they are;
            // repeated notifications before onResume collapse into the one flag.
            changeFlags |= CONTENT_CHANGED_FLAG;
            Logger.logInfo(TAG, "received periodical data changed!");
        }

    }

    /**
     * Common base of both load tasks, holding a CancelSignal that the background queries receive
     * so they can check for cancellation between steps.
     */
    private abstract class BaseLoadTask extends AsyncTask<Void, Void, Integer> {

        /**
         * The signal is created together with the task object and seeded with whether the SD card
         * was unmounting at that moment.
         */
        protected CancelSignal cancelSignal = new CancelSignal(SdCardStateMonitor.isUnmounting());

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Marks the shared signal cancelled once the framework reports the task as cancelled,
            // so isCancelled() checks on the signal report it from then on.
            cancelSignal.setCancelled(true);
        }
    }

    /**
     * Loads the list for the current tab and mode in the background, hands the result to the UI
     * thread with one publishProgress call, and restores buttons, the loading flag and the loading
     * dialog when it finishes or is cancelled.
     */
    private class ListDataLoadTask extends BaseLoadTask {
        private static final String TAG = "ListDataLoadTask";

        /**
         * Set on the worker thread when a query throws SQLiteFullException and read on the UI
         * thread in onProgressUpdate, which shows the SD-card-full dialog once and clears the
         * flag.
         */
        private boolean sdCardFull = false;

        @Override
        protected Integer doInBackground(Void... params) {
            Logger.logDebug(TAG, "doInBackground");

            // The returned value stays 0 on every path; callers act on the state objects, not on
            // this number.
            Integer result = 0;
            BookshelfListView list = getListView();

            BookshelfListAdapter adapter = getListViewAdapter();
            int tabId = tabStateManager.getCurrentTabId();
            AbsTabState state = tabStateManager.getTab(tabId);
            state.setListView(list);
            state.setAdapter(adapter);
            // Drops previously cached bitmaps before the new query so images from the previous
            // list are not shown for new rows.
            adapter.clearBitmapCache();
            if (MARKER_LIST_MODE.equals(mode)) {
                try {
                    state.queryMarkerListData(MarkerListApp.this, contentId, true, cancelSignal);
                    // The marker array is kept in markerCache so onConfigurationChanged can rebind
                    // it after rebuilding the views without querying again.
                    markerCache = state.markers;

                } catch (SQLiteFullException ex) {
                    sdCardFull = true;
                    Logger.logErrorWithThrowable(TAG, ex);
                } catch (Exception ex) {
                    // Failures other than a full disk are only logged; the method still reaches
                    // publishProgress, so the UI binds whatever the state object holds.
                    Logger.logErrorWithThrowable(TAG, ex, "AsyncTask is still executing");
                }
                // Published even when the query failed, so onProgressUpdate runs in every case and
                // can show the SD-card-full dialog.
                publishProgress();
                return result;
            } else {
                // Each branch re-checks the cancel signal, so a task cancelled before its query
                // starts skips the database work and only publishes.
                if (state.layoutType == LAYOUT_BASIC
                        && !cancelSignal.isCancelled()) {
                    if (TITLE_LIST_MODE.equals(mode)) {
                        try {
                            ServerTimeChecker checker = new ServerTimeChecker(MarkerListApp.this);
                            // Expired contents are cleaned only in title-list mode and only when
                            // checkTime() returns 0; any other result goes straight to the count
                            // query.
                            if (checker.checkTime() == 0) {
                                Logger.logInfo(TAG, "deleteExpiredContents");
                                ContentQueries.cleanExpiredContents(MarkerListApp.this);
                            }
                        } catch (SQLiteFullException ex) {
                            sdCardFull = true;
                            Logger.logErrorWithThrowable(TAG, ex);
                        } catch (Exception ex) {
                            Logger.logDebug(TAG, "AsyncTask is still executing");
                        }
                    }

                    // Checked again because the expiry cleanup above may take long enough for the
                    // task to be cancelled in between.
                    if (!cancelSignal.isCancelled()) {
                        try {
                            state.loadCountForLayer(
                                    MarkerListApp.this, state.layer,
                                    state.dataCondition, true,
                                    cancelSignal);

                            // Bitmap preloading runs right after counting, and cacheImages does
                            // nothing unless the current layer is the title layer.
                            cacheImages();
                        } catch (SQLiteFullException ex) {
                            sdCardFull = true;
                            Logger.logErrorWithThrowable(TAG, ex);
                        } catch (Exception ex) {
                            Logger.logErrorWithThrowable(TAG, ex, "AsyncTask is still executing");
                        }
                    }
                } else if (LAYOUT_SEARCH == state.layoutType
                        && !cancelSignal.isCancelled()) {

                    try {
                        state.querySearchListData(
                                MarkerListApp.this,
                                state.searchCondition, cancelSignal);

                    } catch (SQLiteFullException ex) {
                        sdCardFull = true;
                        Logger.logErrorWithThrowable(TAG, ex);
                    } catch (Exception ex) {
                        Logger.logErrorWithThrowable(TAG, ex, "AsyncTask is still executing");
                    }
                } else {

                    // Layouts other than basic and search (the marker layout) query markers for
                    // the tab's data condition.
                    if (!cancelSignal.isCancelled()) {
                        try {
                            state.queryMarkerListData(
                                    MarkerListApp.this,
                                    state.dataCondition, true, cancelSignal);

                        } catch (SQLiteFullException ex) {
                            sdCardFull = true;
                            Logger.logErrorWithThrowable(TAG, ex);
                        } catch (Exception ex) {
                            Logger.logErrorWithThrowable(TAG, ex, "AsyncTask is still executing");
                        }
                    }
                }

                publishProgress();

                return result;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            Logger.logDebug(TAG, "onPostExecute");

            super.onPostExecute(result);
            setAllButtonEnabled(true);
            loading = false;
            removeLoadingDialog();

            int tabId = tabStateManager.getCurrentTabId();
            AbsTabState state = tabStateManager.getTab(tabId);

            if (LAYOUT_MARKER == state.layoutType
                    || MARKER_LIST_MODE.equals(mode)) {
                // For marker lists the scrollbar is shown through a queued handler message instead
                // of inline, so showScrollbar runs after the current UI-thread work.
                scrollbarHandler.sendEmptyMessage(0);

            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Logger.logDebug(TAG, "onProgressUpdate");
            super.onProgressUpdate(values);
            BookshelfListAdapter adapter = getListViewAdapter();
            if (sdCardFull) {
                showSDCardFullDialog();
                sdCardFull = false;
            }
            BookshelfListView list = getListView();
            int tabId = tabStateManager.getCurrentTabId();
            AbsTabState state = tabStateManager.getTab(tabId);
            // List view and adapter are attached to the state again because a configuration change
            // may have rebuilt them since the task started.
            state.setListView(list);
            state.setAdapter(adapter);

            if (MARKER_LIST_MODE.equals(mode)) {
                int position = 1;
                state.setMarkerListData(position);
                // Marker-list mode clears loading here already, before onPostExecute, so input is
                // accepted as soon as the markers are bound.
                loading = false;
            } else if (state.layoutType == LAYOUT_BASIC) {
                setBasicListData();
            } else if (LAYOUT_SEARCH == state.layoutType) {
                // getPosition returns FIRST_ITEM when neither a series id nor a name is stored;
                // the stored top offset is then reset so the list starts at the top.
                int position = getPosition(state.seriesId, state.seriesName);
                if (position == 1) {
                    state.top = 0;
                }

                state.setSearchListData(position);
            } else {
                int position = 1;

                // A stored position of -1 means nothing to restore, so the list opens at position
                // 1; otherwise the remembered entry is looked up and the top offset kept unless it
                // resolved to the first item.
                if (state.position != -1) {
                    position = getPosition(state.seriesId, state.seriesName);
                    if (position == 1) {
                        state.top = 0;
                    }
                }
                state.setMarkerListData(position);
            }
        }

        @Override
        protected void onCancelled() {
            Logger.logDebug(TAG, "onCancelled");
            super.onCancelled();
            setAllButtonEnabled(true);
            loading = false;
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

    /**
     * Runs a keyword search for the current tab; the first search from a non-search layout also
     * records history and switches the screen to the search layout.
     */
    private class SearchResultLoadTask extends BaseLoadTask {
        private static final String TAG = "SearchResultLoadTask";

        /**
         * Set by loadDatas from its first argument before execute; it stays null when loadDatas
         * was called without keywords.
         */
        public String keyword;

        private boolean sdCardFull = false;

        @Override
        protected Integer doInBackground(Void... params) {
            Logger.logDebug(TAG, "doInBackground");

            int tabId = tabStateManager.getCurrentTabId();
            AbsTabState state = tabStateManager.getTab(tabId);

            try {
                state.querySearchListData(
                        MarkerListApp.this, keyword, cancelSignal);
            } catch (SQLiteFullException ex) {
                sdCardFull = true;
                Logger.logErrorWithThrowable(TAG, ex);
            } catch (Exception ex) {
                Logger.logErrorWithThrowable(TAG, ex, "AsyncTask is still executing");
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
            int tabId = tabStateManager.getCurrentTabId();
            AbsTabState state = tabStateManager.getTab(tabId);

            BookshelfListAdapter adapter = getListViewAdapter();
            if (isCancelled()) {
                return;
            }

            if (sdCardFull) {
                showSDCardFullDialog();
                sdCardFull = false;
            }
            BookshelfListView list = getListView();
            // Coming from a non-search layout, the current scroll point is captured into a history
            // bundle so back() can return to the same row.
            if (state.layoutType != LAYOUT_SEARCH) {
                setTitleBarText(getString(ResourceIds.StringIds.ML_MSG14));

                execTranslateUpAnimation(list);
                int top;
                int position;
                String id;

                // When the first child's bottom equals the list's top padding it is fully scrolled
                // off, so the next row counts as first. Example: first visible position 4 with
                // child 0 ending at the padding gives position 5 and the top of child 1.
                if (list.getChildCount() > 0) {
                    int bottom = list.getChildAt(0).getBottom()
                            - list.getPaddingTop();

                    position = list.getFirstVisiblePosition();

                    if (bottom == 0 && list.getChildCount() > 0) {
                        position++;
                        top = list.getChildAt(1).getTop();
                    } else {
                        top = list.getChildAt(0).getTop();
                    }
                    // List positions run one ahead of item indexes (FIRST_ITEM is 1), so the id is
                    // read at position - 1.
                    id = getId(position - 1);

                } else {
                    // An empty list has no row to return to, so history records position 0 with no
                    // id or offset.
                    state.seriesFlag = 0;
                    id = "";
                    position = 0;
                    top = 0;
                }

                Bundle historyData = state.createBundle(state.layoutType,
                        state.layer, position, top, state.titleBarText,
                        state.dataCondition, state.markerId,
                        state.searchId, state.seriesFlag);
                getCommonButton().pushHistory(historyData);

                // The old layout type is saved before setState overwrites it, because
                // setCurrentLayout needs it to resize the list when leaving the basic layout.
                int layoutType = state.layoutType;
                // The row id captured above goes into the data-condition slot and the keyword into
                // the search slot; position -1 means no entry is to be restored.
                state.setState(LAYOUT_SEARCH, LAYER_SEARCH,
                        -1, 0,
                        getString(ResourceIds.StringIds.ML_MSG14),
                        id, "", keyword,
                        "", "", 0);
                setCurrentLayout(LAYOUT_SEARCH, layoutType);

            } else {

                // Already in the search layout: the previous result array is nulled out before the
                // new search replaces it, and the data condition is kept.
                clearSearchResultObj();

                state.setState(LAYOUT_SEARCH, LAYER_SEARCH,
                        -1, 0,
                        getString(ResourceIds.StringIds.ML_MSG14),
                        state.dataCondition, "", keyword,
                        "", "", 0);
            }
            state.setListView(list);
            state.setAdapter(adapter);
            // Results are bound starting from the first item.
            state.setSearchListData(1);

            // Zero results show the empty-result dialog; 200 or more (SEARCH_RESULT_LIMIT) show
            // the overload dialog, so a search returning exactly 200 already triggers it.
            Object[] items = adapter.items;
            if (items != null) {
                if (items.length == 0) {
                    showEmptySearchResultDialog();
                } else if (items.length >= SEARCH_RESULT_LIMIT) {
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
            int tabId = tabStateManager.getCurrentTabId();
            AbsTabState state = tabStateManager.getTab(tabId);

            // Old search results are discarded only when starting a new search from another
            // layout; inside the search layout they stay until onProgressUpdate clears the
            // adapter's items.
            if (state.layoutType != LAYOUT_SEARCH) {
                if (state.searchResults != null) {
                    int searchCount = state.searchResults.length;
                    for (int i = 0; i < searchCount; ++i) {
                        state.searchResults[i] = null;
                    }
                }
                state.searchResults = null;
            }
        }
    }

    private static final int ROTATE_MIN_CHILDREN = 2;
    private static final int MENU_ITEM_DELETE = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_STORE = 5;
    /**
     * Bit in changeFlags set by PeriodicDataObserver and tested in onResume.
     */
    private static final int CONTENT_CHANGED_FLAG = 0x00000100;
    /**
     * Strength of the accelerate interpolator used by the show animation in
     * execTranslateDownAnimation.
     */
    private static final float ACCELERATE_FACTOR = 4.0f;

    /**
     * Fake-list states as fakeListState uses them: 0 none, 17 while a snapshot has been taken and
     * the scroll view has not moved yet, 1 once scrollCheckHandler sees a non-zero scroll; the
     * code compares against the literals 0, 1 and 17.
     */
    public static final int FAKE_LIST_NONE = 0;
    public static final int FAKE_LIST_SHOWN = 1;
    public static final int FAKE_LIST_SHOWING = 17;

    /**
     * Result counts at or above this limit trigger the overload dialog after a search.
     */
    private static final int SEARCH_RESULT_LIMIT = 200;

    /**
     * Intent extra keys; ID_EXTRA is read in getParamTarget, and the mode, content id and marker
     * id keys are written when the viewer is started.
     */
    public static final String MODE_EXTRA = "Mode";
    public static final String ID_EXTRA = "ID";
    private static final String INITIAL_EXTRA_KEY = "Initial";
    public static final String CONTENT_ID_EXTRA = "ContentID";
    public static final String MARKER_ID_EXTRA = "MarkerID";
    public static final String MODE_BACK = "back";

    private static final int MENU_HIDDEN = 0;
    private static final int MENU_SHOWN = 1;
    public static final String FROM_BOOKSHELF_EXTRA = "FromBookShelf";

    private static final String TAG = "MarkerListApp";

    /**
     * Target activities are launched by class name through Intent.setClassName.
     */
    private static final String DESK_APP_CLASS = "jp.co.welrirel.exapps.deskapp.DeskApp";
    private static final String VIEWER_CLASS = "jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity";

    /**
     * Layout types choose which sections setCurrentLayout shows and how it resizes the list; layer
     * values say which level of a layout the tab state is on.
     */
    private final static int LAYOUT_BASIC = 0;
    private final static int LAYOUT_BOOK_INFO = 1;
    private final static int LAYOUT_SEARCH = 2;
    private final static int LAYOUT_MARKER = 3;
    private final static int LAYER_TITLE = 1;
    private final static int LAYER_SERIES = 2;
    private final static int LAYER_SEARCH = 3;
    private final static int LAYER_MARKER = 4;
    private final static int LAYER_BOOK_INFO = 5;

    private static final String MARKER_LIST_MODE = "MarkerList";
    private static final String TITLE_LIST_MODE = "TitleList";
    private static final String BACK_MODE = "back";

    /**
     * Value of a tab state's position meaning no row is selected; the code compares against the
     * literal -1.
     */
    private static final int NO_POSITION = -1;

    /**
     * Animation kinds matching the literal values of animationType: setNewListData slides forward
     * for 0 and back for 1, rotates rows for 2 and 3, and backToPreLayer uses 4 with a downward
     * translate; -1 means no animation.
     */
    private static final int ANIM_SLIDE_FORWARD = 0;
    private static final int ANIM_SLIDE_BACK = 1;
    private static final int ANIM_TAB_ROTATE = 2;
    private static final int ANIM_DELETE_ROTATE = 3;
    private static final int ANIM_TRANSLATE_DOWN = 4;

    private static final int DEFAULT_INDEX = 0;
    private static final int DEFAULT_OFFSET = 0;
    /**
     * List position of the first entry; getPosition returns it when nothing can be located.
     */
    private static final int FIRST_ITEM = 1;

    private AlertDialog resultOverLoadDialog;
    private AlertDialog emptySearchResultDialog;
    private AlertDialog limitDateExpiredDialog;
    /**
     * Set when the search field held focus while the window lost it; scrollCheckHandler reopens
     * the soft keyboard and clears it.
     */
    private boolean showKeyboardPending;
    private boolean optionMenuShowing;
    public EditText searchEditText;
    /**
     * Name of the marker last resolved by getItemPosition; restoreSelectedItem compares rows
     * against it after a rebuild.
     */
    private String selectedMarkerName;
    private InputMethodManager inputMethodManager;
    /**
     * Marker array from the last marker query, reused by onConfigurationChanged to rebind without
     * querying; onStop drops it.
     */
    private InfoEntry[] markerCache;
    private BroadcastReceiver userPresentReceiver;
    /**
     * True once the screen starts leaving for the desk or the viewer; it is part of
     * isAnimationExecuting, so it blocks input until onStart or onResume clears it.
     */
    private boolean leaving;
    /**
     * Read from the intent in onCreate; when true, startViewerAnimation keeps this activity alive
     * and onPause saves tab and history to preferences.
     */
    private boolean fromBookShelf;
    private OptionMenu optionMenu;
    private OptionMenu bookmarkOptionMenu;
    /**
     * Latest event seen by touchListener; the long-click handler ignores long presses when it is
     * missing or has more than one pointer.
     */
    private MotionEvent lastTouchEvent;
    public int listHeight;
    private boolean searchHasFocus;
    private boolean needInit;
    /**
     * One-shot request to restore the list to the entry the user left; set before leaving for the
     * viewer and consumed in setMarkerListData.
     */
    private boolean restorePosition;
    private TabStateManager tabStateManager;
    public boolean animationPrepared;
    /**
     * Row view that is highlighted or targeted by the option menu; null when nothing is selected.
     */
    private View selectedView;
    private PeriodicDataObserver periodicDataObserver;
    /**
     * Snapshot bitmaps for the list and the whole content area; recycleBitmap recycles both before
     * new snapshots and when leaving.
     */
    private Bitmap listCacheBitmap;
    private Bitmap layoutCacheBitmap;
    /**
     * Blocks a second tap on a dialog's positive button and tells the dismiss listener that the
     * button handler has already done the cleanup.
     */
    private boolean dialogButtonPressed;
    /**
     * Guards option-menu selection so only the first item chosen before the menu closes is
     * handled.
     */
    private boolean menuItemSelected;
    /**
     * True while one of the gated alert dialogs is up; the show methods return early while it is
     * set, so only one of them is visible at a time.
     */
    private boolean dialogShowing;
    /**
     * Chooses the list transition in setNewListData and backToPreLayer; see the ANIM_ constants
     * for the values.
     */
    private int animationType;
    /**
     * Set to MARKER_LIST_MODE by getParamTarget on each onStart; many methods branch on it.
     */
    private String mode;
    /**
     * Set when a search is submitted while the fake list is shown; scrollCheckHandler runs the
     * search once the scroll view returns to zero.
     */
    private boolean searchPending;
    /**
     * Content whose markers are listed; read from the intent and updated by
     * setBookMarkDetailAndListData.
     */
    private String contentId;
    /**
     * True from processSearch until removeSearchingDialog; isSearching reports it to block input.
     */
    private boolean searching;
    /**
     * The single load task in flight; loadDatas cancels an unfinished one before starting the
     * next.
     */
    private AsyncTask<Void, Void, Integer> loadTask;
    private CommonDialog loadingDialog;
    private CommonDialog searchingDialog;
    private AlertDialog dbOperationErrorDialog;
    private AlertDialog deleteConfirmDialog;
    private AlertDialog sdCardFullDialog;

    private InterceptLayout rootLayout = null;
    private LinearLayout contentLayout = null;
    private LinearLayout headerLayout = null;
    private LinearLayout bookInfoLayout = null;
    private LinearLayout markerInfoLayout = null;
    private LinearLayout listLayout = null;
    private ImageView cacheImageView = null;
    private FrameLayout frameLayout = null;
    private BookshelfScrollView scrollView = null;
    private LinearLayout scrollContentLayout = null;
    private LinearLayout tabLayout = null;
    private LinearLayout searchBarLayout = null;
    public BookshelfListView mainListView = null;
    private LinearLayout markerInfoView = null;
    private BookshelfTabView bookshelfTabView = null;
    private CommonButton commonButton = null;
    private LinearLayout searchBar = null;
    private ImageButton searchButton = null;
    private BookshelfListAdapter listAdapter = null;

    private int windowWidth = 0;
    private int windowHeight = 0;
    /**
     * Created at field initialization on the main thread; any message makes it call showScrollbar.
     */
    private Handler scrollbarHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            showScrollbar();
        }

    };
    /**
     * Starts true so the first data load goes through ListDataLoadTask; the tasks clear it when
     * they finish.
     */
    private boolean loading = true;
    private BookshelfListView bookInfoListView = null;
    /**
     * Bit set of pending changes, currently only CONTENT_CHANGED_FLAG; reset at the end of
     * onResume.
     */
    private int changeFlags = 0;
    /**
     * Fake-list state (0, 17 or 1); see FAKE_LIST_NONE and its neighbours.
     */
    public int fakeListState = 0;
    /**
     * Deferred navigations run by scrollCheckHandler after the fake list is hidden.
     */
    private boolean toDeskPending = false;
    private boolean backPending = false;
    /**
     * Set when the search field built a non-empty context menu, so the next touch-up re-enables
     * buttons instead of showing the fake list.
     */
    private boolean contextMenuShown = false;
    // Per-tab flags telling whether the list data has to be reloaded.
    private boolean[] reloadRequired = new boolean[5];
    /**
     * Tracks window focus so the search field's focus listener can tell focus loss from its own
     * blur.
     */
    private boolean windowHasFocus = true;
    private boolean searchFocused = false;
    private boolean markerListMode = false;
    /**
     * True while onConfigurationChanged rebuilds the views; touchListener consumes all list
     * touches during that time.
     */
    private boolean reinitializing = false;
    /**
     * Scroll data recorded in onConfigurationChanged and applied by setMarkerListData after the
     * rebuild.
     */
    private int selectedTop = 0;
    private int selectedPosition = 0;
    private int selectedItemHeight = 0;
    private boolean restoreSelection = false;
    /**
     * Top of the visible display frame, measured in setListAndBookDetailLayoutHeight.
     */
    private int statusBarHeight = 0;

    /**
     * Finds the 1-based position of the marker shown by a row by comparing names with the adapter
     * items; the first equal name wins. Example: names [a, b, c] with the row holding b give 2. A
     * row without a tag, or a name not found, gives FIRST_ITEM.
     */
    private int getItemPosition(View view) {

        int position = FIRST_ITEM;

        BookshelfListAdapter.ViewHolder vh =
                (BookshelfListAdapter.ViewHolder) view.getTag();
        if (vh == null) {
            return position;
        }

        InfoEntry selectEntry = (InfoEntry) vh.item;
        BookshelfListAdapter adapter = getListViewAdapter();
        // Stored as a side effect; restoreSelectedItem uses it to find the row again after the
        // views are rebuilt.
        selectedMarkerName = selectEntry.getName();

        if (adapter.items != null) {
            int length = adapter.items.length;
            for (int i = 0; i < length; i++) {
                if (selectedMarkerName.equals(((InfoEntry) adapter.items[i]).getName())) {
                    position = i + 1;
                    break;
                }
            }
        }
        return position;
    }

    /**
     * With a non-zero display mode from FontSettings the answer is true for modes 2 and 3 only;
     * with mode 0 it is true when the device reports landscape orientation. setCurrentLayout skips
     * resizing the marker layout when this returns true.
     */
    private boolean isPortraitMode() {
        int displayMode = (new FontSettings(this)).getDisplayMode();

        if (displayMode != 0) {
            return displayMode == 2 || displayMode == 3;
        } else {
            int orientation = getResources().getConfiguration().orientation;
            return Configuration.ORIENTATION_LANDSCAPE == orientation;
        }
    }

    /**
     * True when the selected row holds an InfoEntry or a book whose content type is not 5; false
     * with no selection or any other item, so the menu key then shows nothing.
     */
    private boolean hasOptionMenuTarget() {

        if (selectedView == null) {
            return false;

        } else {
            Object object = ((BookshelfListAdapter.ViewHolder) selectedView.getTag()).item;

            if (object instanceof BookShelfApp.BookEntry) {
                return ((BookShelfApp.BookEntry) object).book.getContentType() != 5;

            } else if (object instanceof InfoEntry) {
                return true;

            } else {

                return false;
            }
        }
    }

    /**
     * Outside marker-list mode only the markerListMode flag is cleared; in marker-list mode the
     * flag is set and the screen follows the user's orientation setting.
     */
    private void applyMarkerListOrientation() {

        if (!MARKER_LIST_MODE.equals(mode)) {
            markerListMode = false;
            return;
        }

        markerListMode = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Order matters: setSearchBar assigns searchEditText, inputMethodManager and the scroll
     * handlers; heights are measured before views are added; getTabView registers the tab states,
     * so it must run after the new TabStateManager exists; and the hit paths need commonButton
     * already created.
     */
    private void addUIComponents() {
        LayoutInflater li;
        ViewGroup.LayoutParams params;
        li = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        setSearchBar();
        setListAndBookDetailLayoutHeight();

        ViewGroup.LayoutParams headerParams = headerLayout.getLayoutParams();
        // A positive header height from the layout is passed on to the button; otherwise the
        // button's own layout parameters apply.
        if (headerParams.height > 0) {
            headerLayout.addView(getCommonButton(li), headerParams);

        } else {
            headerLayout.addView(getCommonButton(li));
        }

        tabLayout.addView(getTabView(li), params);
        setUigroupTouchListener();

        markerInfoLayout.addView(getMarkContentInfoView(li), params);

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        listLayout.addView(getListView(li), listParams);
    }

    /**
     * Runs after layout updates in marker-list mode; when onConfigurationChanged asked for it,
     * highlights the visible row whose marker name equals selectedMarkerName, and in every case
     * gives focus to the list.
     */
    private void restoreSelectedItem() {
        BookshelfListView listView = getListView();
        int firstPos = 0;
        int lastPos = 0;
        if (restoreSelection) {
            // Cleared first so later layout passes do not repeat the search.
            restoreSelection = false;

            firstPos = 0;
            lastPos = listView.getChildCount();
            for (int i = firstPos, j = lastPos; i < j; i++) {
                View view = listView.getChildAt(i);
                if (view.getTag() != null) {
                    InfoEntry selectEntry = (InfoEntry)
                            ((BookshelfListAdapter.ViewHolder) view.getTag()).item;

                    if (selectedMarkerName.equals(selectEntry.getName())) {
                        selectedView = view;
                        setListItemSelected(true);
                        break;
                    }
                }
            }
        }

        listView.requestFocus();
    }

    /**
     * Steps back one level: ignored while loading, animating, scrolling or searching; with no
     * bundle given, the top of the history stack is popped. Marker-list mode finishes toward the
     * viewer; otherwise an empty history leaves for the desk and anything else restores the
     * previous layer.
     */
    private void back(Bundle historyData) {
        if (loading
                || isAnimationExecuting()
                || isScrolling()
                || isSearching()) {
            return;
        }
        if (historyData == null) {
            Stack<Bundle> stack = commonButton.getHistoryStack();
            if (stack != null && !stack.isEmpty()) {
                historyData = stack.pop();
            }

        }

        if (MARKER_LIST_MODE.equals(mode)) {

            // Setting leaving blocks input through isAnimationExecuting while the activity
            // finishes.
            leaving = true;
            final String[][] parameters
                    = new String[][]{
                    {MODE_EXTRA, MODE_BACK},
            };

            if (searchEditText != null) {
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
            }

            startBackToViewerAnimation();

        } else {
            // An empty bundle counts like no history at all, so the screen leaves for the desk.
            if (historyData == null
                    || historyData.isEmpty()) {
                startBackToDeskAnimation();
                return;

            } else {
                inputMethodManager.hideSoftInputFromWindow(
                        searchEditText.getApplicationWindowToken(),
                        0);

                backToPreLayer(historyData);
            }
        }
    }

    /**
     * Restores the state saved in a history bundle. The transition is chosen from the layout being
     * left, the layout is switched with that layout as "previous" so setCurrentLayout can undo its
     * height change, and the current series id and name are kept so getPosition can find the row
     * the user came from.
     */
    private void backToPreLayer(Bundle historyData) {
        int retLayout;

        int tabId = tabStateManager.getCurrentTabId();
        AbsTabState state = tabStateManager.getTab(tabId);

        String titleBarText = historyData.getString("titleBarText");
        state.titleBarText = titleBarText;
        retLayout = state.layoutType;

        // Going back within the basic layout slides back (1); leaving book info, marker or search
        // snapshots the screen and translates it down (4); other layouts use no animation.
        if (retLayout == LAYOUT_BASIC) {
            animationType = 1;
            setTitleBarText(titleBarText);

        } else if (retLayout == LAYOUT_BOOK_INFO
                || retLayout == LAYOUT_MARKER
                || retLayout == LAYOUT_SEARCH) {
            animationType = 4;
            BookshelfListView list = getListView();
            execTranslateDownAnimation(list);

        } else {
            animationType = -1;
            setTitleBarText(titleBarText);
        }

        // Captured before setState overwrites them: the series values are passed into the restored
        // state and the old layout type decides whether search results must be cleared.
        String seriesId = state.seriesId;
        String seriesName = state.seriesName;
        int layoutType = state.layoutType;
        setCurrentLayout(historyData.getInt("layout"), state.layoutType);

        state.setState(historyData.getInt("layout"),
                historyData.getInt("layer"),
                historyData.getInt("position"),
                historyData.getInt("top"),
                historyData.getString("titleBarText"),
                historyData.getString("dataCondition"),
                historyData.getString("markerId"),
                historyData.getString("searchId"),
                seriesId, seriesName,
                historyData.getInt("seriesFlag"));

        if (state.layoutType == LAYOUT_BASIC) {
            boolean reloadItem = reloadRequired[tabStateManager.getCurrentTabId()];

            // Leaving the search layout clears the search result array before the basic list is
            // loaded again.
            if (layoutType == LAYOUT_SEARCH) {
                clearSearchResultObj();
            }

            initListData(reloadItem);

            BookshelfListAdapter adapter = getListViewAdapter();

            int retLayer = state.layer;
            // A series layer that is empty after reloading has nothing to show, so the snapshot is
            // removed by hand and back(null) pops the next history entry as well.
            if (retLayer == LAYER_SERIES
                    && adapter.items.length == 0) {
                adapter.isScrolling = false;
                contentLayout.destroyDrawingCache();
                contentLayout.setDrawingCacheEnabled(false);
                cacheImageView.setVisibility(View.INVISIBLE);
                contentLayout.setBackgroundResource(0);
                cacheImageView.setImageBitmap(null);

                recycleBitmap();
                back(null);
                return;
            }
            // Returning to the title layer uses the reload request for this tab, so it is cleared.
            if (retLayer == LAYER_TITLE) {
                reloadRequired[tabStateManager.getCurrentTabId()] = false;
            }

        } else {
            // Non-basic layouts rerun the stored search and scroll to the entry recorded in the
            // series fields, or to the top when it is not found.
            try {
                state.querySearchList(this, state.searchCondition);

            } catch (SQLiteFullException ex) {
                Logger.logErrorWithThrowable(TAG, ex);
                showSDCardFullDialog();
            } catch (Exception ex) {
                Logger.logErrorWithThrowable(TAG, ex);
            }

            int position = getPosition(seriesId, seriesName);
            if (position == FIRST_ITEM) {
                state.top = 0;
            }

            state.setSearchListData(position);
        }
    }

    /**
     * Preloads bitmaps for the title layer only: the title tab (id 0) uses its title items and the
     * tab with id 2 its bookmark items. The casts depend on getTabView registering TitleTabState
     * at 0 and MarkerTabState at 2.
     */
    private void cacheImages() {
        int tabId = tabStateManager.getCurrentTabId();
        AbsTabState state = tabStateManager.getTab(tabId);
        int layer = state.layer;
        if (layer != LAYER_TITLE) {
            return;
        }

        BookshelfListAdapter adapter = getListViewAdapter();

        if (tabStateManager.getCurrentTabId() == 0) {
            TitleTabState titleState = (TitleTabState) state;
            adapter.preloadBitmaps(titleState.titleItems);

        } else if (tabStateManager.getCurrentTabId() == 2) {
            MarkerTabState markerState = (MarkerTabState) state;
            adapter.preloadBitmaps(markerState.bookmarkItems);
        }
    }

    /**
     * Copies a favorite change into the cached arrays of tabs 0, 2 and 3, setting the selected
     * flag on every entry whose content id matches, so those tabs show the change without a
     * reload.
     */
    private void changeBuffersFavorite(String id, boolean favorite) {
        BookShelfApp.BookEntry[] titleItems = ((TitleTabState) tabStateManager.getTab(0)).titleItems;
        if (titleItems != null) {
            for (int i = 0; i < titleItems.length; i++) {
                if (id.equals(titleItems[i].book.getContentId())) {
                    titleItems[i].selected = favorite;
                }
            }
        }
        BookShelfApp.BookEntry[] bookmarkItems = ((MarkerTabState) tabStateManager.getTab(2)).bookmarkItems;
        if (bookmarkItems != null) {
            for (int i = 0; i < bookmarkItems.length; i++) {
                if (id.equals(bookmarkItems[i].book.getContentId())) {
                    bookmarkItems[i].selected = favorite;
                }
            }
        }
        BookShelfApp.BookEntry[] clipItems = ((MyclipTabState) tabStateManager.getTab(3)).clipItems;
        if (clipItems != null) {
            for (int i = 0; i < clipItems.length; i++) {
                if (id.equals(clipItems[i].book.getContentId())) {
                    clipItems[i].selected = favorite;
                }
            }
        }
    }

    /**
     * Toggles the favorite state of every adapter entry sharing the content id: unselected entries
     * go through updateContentTags, selected ones through deleteContentsAndNotify. The index is
     * the item index (caller passes list position - 1). A full disk returns after its dialog, and
     * any other failure shows the database error dialog and changes nothing on screen.
     */
    private void changeFavorite(BookShelfApp.BookEntry entry, int index) {
        BookshelfListAdapter adapter = getListViewAdapter();
        Object[] items = adapter.items;
        ContentItem book = entry.book;
        String id = book.getContentId();
        ArrayList<ContentItem> books = new ArrayList<>();
        ArrayList<BookShelfApp.BookEntry> sameEntries = new ArrayList<>();
        int length = items.length;
        for (int i = 0; i < length; i++) {
            BookShelfApp.BookEntry item = (BookShelfApp.BookEntry) items[i];
            // The type test reads the tapped book, not the loop item, so for content type 5 no
            // entry is collected and the targets array is empty.
            if (id.equals(item.book.getContentId()) && book.getContentType() != 5) {
                books.add(item.book);
                sameEntries.add(item);
            }
        }
        ContentItem[] targets = books.toArray(new ContentItem[books.size()]);
        boolean result;
        try {
            if (!entry.selected) {
                Logger.logInfo(TAG, "addToFavorite");
                result = ContentQueries.updateContentTags(this, targets);
            } else {
                Logger.logInfo(TAG, "removeFromFavorite");
                result = ContentQueries.deleteContentsAndNotify(this, targets);
            }
        } catch (SQLiteFullException ex) {
            showSDCardFullDialog();
            Logger.logErrorWithThrowable(TAG, ex);
            return;
        } catch (Exception ex) {
            Logger.logErrorWithThrowable(TAG, ex);
            result = false;
        }
        if (!result) {
            showDBOperationErrorDialog();
            return;
        }
        int tabId = tabStateManager.getCurrentTabId();
        AbsTabState state = tabStateManager.getTab(tabId);
        // On tab 4's series layer the row is removed from the list. Example: 5 items with index 2
        // copy items 0–1 and 3–4 into a 4-element array, and the delete animation bounces to list
        // position 3.
        if (tabStateManager.getCurrentTabId() == 4 && state.layer == LAYER_SERIES) {
            Object[] current = adapter.items;
            BookShelfApp.BookEntry[] remaining = new BookShelfApp.BookEntry[current.length - 1];
            System.arraycopy(current, 0, remaining, 0, index);
            Object[] source = adapter.items;
            int next = index + 1;
            System.arraycopy(source, next, remaining, index, source.length - index - 1);
            // selected still holds the value from before the change, so an entry that was not a
            // favorite is now marked as one.
            if (!entry.selected) {
                for (int i = 0; i < sameEntries.size(); i++) {
                    sameEntries.get(i).selected = true;
                }
                changeBuffersFavorite(entry.book.getContentId(), true);
            } else {
                for (int i = 0; i < sameEntries.size(); i++) {
                    sameEntries.get(i).selected = false;
                }
                changeBuffersFavorite(entry.book.getContentId(), false);
            }
            startDeleteContentsAnimaition(next);
            adapter.setItems(remaining);
            adapter.notifyItemsChanged();
        } else {
            if (!entry.selected) {
                for (int i = 0; i < sameEntries.size(); i++) {
                    sameEntries.get(i).selected = true;
                }
                changeBuffersFavorite(entry.book.getContentId(), true);
            } else {
                for (int i = 0; i < sameEntries.size(); i++) {
                    sameEntries.get(i).selected = false;
                }
                changeBuffersFavorite(entry.book.getContentId(), false);
            }
            // Elsewhere the rows stay and only the images of visible rows are reloaded to show the
            // new state.
            refreshCurScreenListData();
        }
    }

    private void changeSecretFlag(ContentItem item, int position) {
        // Only shows the database-operation error dialog; neither argument is read.
        showDBOperationErrorDialog();
    }

    /**
     * Drops the cached arrays of tabs 0 to 2 so their next load queries again; does nothing before
     * the UI has created tabStateManager.
     */
    private void clearBufferData() {
        if (tabStateManager == null) {
            return;
        }

        TitleTabState titleState = (TitleTabState) tabStateManager.getTab(0);
        if (titleState != null) {
            titleState.titleItems = null;
        }

        AuthorTabState authorState = (AuthorTabState) tabStateManager.getTab(1);
        if (authorState != null) {
            authorState.authors = null;
        }

        MarkerTabState markerState = (MarkerTabState) tabStateManager.getTab(2);
        if (markerState != null) {
            markerState.bookmarkItems = null;
        }
    }

    /**
     * Nulls every slot of the adapter's array in place before dropping the reference, so any other
     * holder of the same array also sees empty slots.
     */
    private void clearSearchResultObj() {
        BookshelfListAdapter adapter = getListViewAdapter();
        Object[] items = adapter.items;
        if (items != null) {
            int length = items.length;
            for (int i = 0; i < length; i++) {
                adapter.items[i] = null;
            }
        }
        adapter.items = null;
    }

    /**
     * Leaves for the desk: hides the soft keyboard, frees cached data and bitmaps, finishes and
     * sets the fade-out transition, which has to follow finish() to apply to it.
     */
    private void startBackToDeskAnimation() {
        leaving = true;

        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    searchEditText.getApplicationWindowToken(),
                    0);
        }

        clearBufferData();
        getListViewAdapter().clearBitmapCache();

        BookshelfUtil.clearBitmapCache();
        recycleBitmap();

        finish();

        overridePendingTransition(
                0, ResourceIds.AnimationIds.fade_out_to_desk);
    }

    private void startBackToViewerAnimation() {
        // restorePosition lets the next marker list open at the same entry, and loading is set so
        // the next initialization loads through the background task.
        restorePosition = true;
        loading = true;

        clearBufferData();
        getListViewAdapter().clearBitmapCache();

        BookshelfUtil.clearBitmapCache();
        recycleBitmap();

        finish();

        overridePendingTransition(
                ResourceIds.AnimationIds.viewer_enter,
                ResourceIds.AnimationIds.viewer_exit);

    }

    /**
     * Closes everything that may be showing before the activity goes away. Removing the searching
     * dialog fires its dismiss listener, which cancels loadTask. Each alert dialog is dismissed
     * only when showing and then forgotten, so its getter builds a fresh one next time.
     */
    private void closeAllDialogs() {
        if (optionMenu != null) {
            optionMenu.dismiss();
        }

        if (bookmarkOptionMenu != null) {
            bookmarkOptionMenu.dismiss();
        }

        removeLoadingDialog();
        removeSearchingDialog();

        if (dbOperationErrorDialog != null && dbOperationErrorDialog.isShowing()) {
            dbOperationErrorDialog.dismiss();
            dbOperationErrorDialog = null;
        }

        if (deleteConfirmDialog != null && deleteConfirmDialog.isShowing()) {
            deleteConfirmDialog.dismiss();
            deleteConfirmDialog = null;
        }

        if (sdCardFullDialog != null && sdCardFullDialog.isShowing()) {
            sdCardFullDialog.dismiss();
            sdCardFullDialog = null;
        }

        if (emptySearchResultDialog != null && emptySearchResultDialog.isShowing()) {
            emptySearchResultDialog.dismiss();
            emptySearchResultDialog = null;
        }

        if (resultOverLoadDialog != null && resultOverLoadDialog.isShowing()) {
            resultOverLoadDialog.dismiss();
            resultOverLoadDialog = null;
        }

        if (limitDateExpiredDialog != null && limitDateExpiredDialog.isShowing()) {
            limitDateExpiredDialog.dismiss();
            limitDateExpiredDialog = null;
        }

        dialogShowing = false;
    }

    /**
     * Deletes a row's data. Without an InfoEntry the content id is passed to backupItem; with one,
     * a copy is built using markerId as first field and checked through containsEntry when version
     * is not 1, or hasEntry when it is 1. The boolean returned decides between the error dialog
     * and the delete animation, which gets the entry's fields to find the row.
     */
    private void deleteContents(String markerId, int position,
                                InfoEntry object) {

        boolean isDeleted = false;
        int version = -1;
        int limit = -1;
        int status = -1;
        int rank = -1;
        try {
            if (object == null) {
                String contentsId = markerId;
                isDeleted = ContentQueries.backupItem(MarkerListApp.this, contentsId);

            } else {
                version = object.getVersion();
                limit = object.getLimit();
                status = object.getStatus();
                rank = object.getRank();
                InfoEntry target = new InfoEntry(markerId,
                        version,
                        object.getGroup(),
                        object.getOrder(),
                        object.getCategory(),
                        status,
                        rank,
                        limit,
                        object.getUrl(),
                        object.getAlias(),
                        object.getComment());
                if (1 != version) {
                    isDeleted = BookmarkDao.containsEntry(MarkerListApp.this, target);

                } else {
                    isDeleted = BookmarkDao.hasEntry(MarkerListApp.this, target);
                }
            }

        } catch (SQLiteFullException ex) {
            showSDCardFullDialog();
            Logger.logErrorWithThrowable(TAG, ex);
            // A full disk shows its own dialog and returns, so the generic error dialog is not
            // shown as well.
            return;
        } catch (Exception ex) {
            // Any other failure leaves isDeleted false, which leads to the error dialog below.
            Logger.logErrorWithThrowable(TAG, ex);
        }

        if (!isDeleted) {
            showDBOperationErrorDialog();
        } else {
            execDeleteAnimation(markerId, position,
                    status, rank, version, limit);
        }
    }

    /**
     * Runs after the expiry dialog is confirmed. When nothing was removed the screen stays as is;
     * otherwise tabs 0 to 2 are flagged for reload and the current list is requeried, with a
     * series list that became empty stepping back a level.
     */
    private void deleteExpiredContents() {
        int count;

        try {
            count = ContentQueries.cleanExpiredContents(MarkerListApp.this);
        } catch (SQLiteFullException ex) {
            showSDCardFullDialog();
            Logger.logErrorWithThrowable(TAG, ex);
            count = 0;
        } catch (Exception ex) {
            showDBOperationErrorDialog();
            Logger.logErrorWithThrowable(TAG, ex);
            count = 0;
        }

        if (count == 0) {
            return;
        }

        // Only the first three tabs are flagged here, unlike execDeleteAnimation, which flags all
        // five.
        reloadRequired[0] = true;
        reloadRequired[1] = true;
        reloadRequired[2] = true;
        int tabId = tabStateManager.getCurrentTabId();
        AbsTabState state = tabStateManager.getTab(tabId);
        if (state.layoutType == LAYOUT_SEARCH) {
            state.position = -1;

            BookshelfListAdapter adapter = getListViewAdapter();
            BookshelfListView list = getListView();
            state.setListView(list);
            state.setAdapter(adapter);
            try {
                state.querySearchList(this, state.searchCondition);
            } catch (SQLiteFullException ex) {
                Logger.logErrorWithThrowable(TAG, ex);
                showSDCardFullDialog();
            } catch (Exception ex) {
                Logger.logErrorWithThrowable(TAG, ex);
            }

            // Search results are bound from position 0 here, while other search bindings start at
            // FIRST_ITEM.
            state.setSearchListData(0);

            showScrollbar();

        } else if (state.layoutType == LAYOUT_BASIC) {
            queryBasicListData(this, true);

            if (state.layer == LAYER_SERIES) {
                int length;

                if (tabStateManager.getCurrentTabId() == 0) {
                    TitleTabState titleState = (TitleTabState) state;
                    if (titleState.seriesItems != null) {
                        length = titleState.seriesItems.length;
                    } else {
                        // -1 marks "unknown" so that only a known empty list (length 0) triggers
                        // back(null).
                        length = -1;
                    }

                } else if (tabStateManager.getCurrentTabId() == 1) {
                    AuthorTabState authorState = (AuthorTabState) state;
                    if (authorState.authorBooks != null) {
                        length = authorState.authorBooks.length;
                    } else {
                        length = -1;
                    }
                } else {
                    length = -1;
                }

                if (length == 0) {
                    back(null);
                } else {
                    state.position = -1;

                    // Value 3 makes setNewListData rotate the rows out and bind the refreshed
                    // data.
                    animationType = 3;
                    setNewListData(true);
                }
            } else {
                state.position = -1;
                animationType = 3;
                setNewListData(true);
            }
        }
    }

    /**
     * Releases the previous view tree after setContentView has replaced it: pending list messages
     * are cancelled, the adapter is detached and emptied, and each container is emptied and
     * forgotten. Because the getters build lazily, the next getListView, getListViewAdapter or
     * getCommonButton call creates fresh instances.
     */
    private void deleteUIComponents() {

        if (mainListView != null) {
            mainListView.cancelPendingMessages();
            mainListView.setAdapter(null);
            mainListView = null;
        }

        if (listAdapter != null) {
            listAdapter.clearItems();
            listAdapter = null;
        }

        if (commonButton != null) {
            commonButton.removeAllViews();
            commonButton = null;
        }

        if (bookshelfTabView != null) {
            bookshelfTabView.removeAllViews();
            bookshelfTabView = null;
        }

        if (markerInfoView != null) {
            markerInfoView.removeAllViews();
            markerInfoView = null;
        }

        if (searchBar != null) {
            searchBar.removeAllViews();
            searchBar = null;
        }

        if (headerLayout != null) {
            headerLayout.removeAllViews();
            headerLayout = null;
        }

        if (contentLayout != null) {
            contentLayout.removeAllViews();
            contentLayout = null;
        }

        if (tabLayout != null) {
            tabLayout.removeAllViews();
            tabLayout = null;
        }

        if (markerInfoLayout != null) {
            markerInfoLayout.removeAllViews();
            markerInfoLayout = null;
        }

        if (bookInfoLayout != null) {
            bookInfoLayout.removeAllViews();
            bookInfoLayout = null;
        }

        if (scrollView != null) {
            scrollView.removeAllViews();
            scrollView = null;
        }

        if (scrollContentLayout != null) {
            scrollContentLayout.removeAllViews();
            scrollContentLayout = null;
        }

        if (listLayout != null) {
            listLayout.removeAllViews();
            listLayout = null;
        }

        if (searchBarLayout != null) {
            searchBarLayout.removeAllViews();
            searchBarLayout = null;
        }

        if (frameLayout != null) {
            frameLayout.removeAllViews();
            frameLayout = null;
        }

        if (cacheImageView != null) {
            cacheImageView = null;
        }

        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }

    }

    /**
     * Attaches list and adapter to the current tab state and starts the background search; the
     * fake list is hidden first unless the search layout is already showing.
     */
    private void doSearch(String keyword) {
        int tabId = tabStateManager.getCurrentTabId();
        AbsTabState state = tabStateManager.getTab(tabId);
        BookshelfListAdapter adapter = getListViewAdapter();
        BookshelfListView list = getListView();
        state.setListView(list);
        state.setAdapter(adapter);
        if (state.layoutType != LAYOUT_SEARCH) {
            hideFakeList();
        }

        loadDatas(keyword);
    }

    /**
     * Opens the next layer for a tapped row: the current state is pushed as history and the tab
     * moves to the series layer of the basic layout with a forward slide (0). A book supplies its
     * content id and title with series flag 1; an Author supplies getName() as id and getId() as
     * title with flag 0.
     */
    private void enterNextLayer(Object entry) {
        setButtonReset();

        animationType = 0;

        String markerId;
        String titleBarText;
        int seriesFlg;

        if (entry instanceof BookShelfApp.BookEntry) {

            ContentItem contentItem = ((BookShelfApp.BookEntry) entry).book;
            markerId = contentItem.getContentId();
            titleBarText = contentItem.getTitle();
            seriesFlg = 1;

        } else if (entry instanceof Author) {
            Author author = (Author) entry;
            markerId = author.getName();
            titleBarText = author.getId();
            seriesFlg = 0;
        } else {
            titleBarText = "";
            seriesFlg = 0;
            markerId = null;
        }
        int tabId = tabStateManager.getCurrentTabId();
        AbsTabState state = tabStateManager.getTab(tabId);
        Bundle historyData = state.createBundle(state.layoutType, state.layer, state.position, state.top, state.titleBarText, state.dataCondition,
                state.markerId, state.searchCondition, seriesFlg);
        getCommonButton().pushHistory(historyData);

        String searchId = null;
        // A blank search field stores null as the search id; any other text is kept as typed,
        // untrimmed.
        if (searchEditText.getText().toString().trim().length() > 0) {
            searchId = searchEditText.getText().toString();
        }
        state.setState(LAYOUT_BASIC,
                LAYER_SERIES,
                -1, 0,
                titleBarText, markerId, "",
                searchId, "", "", 0);

        setTitleBarText(state.titleBarText);
        initListData(true);
    }

    /**
     * Removes a deleted row from the adapter and animates the gap. All five tabs are flagged for
     * reload because the deletion can affect any of them. Search lists drop every entry of the
     * content, marker lists the first entry matching the stored fields, and other lists the book
     * with the content id.
     */
    private void execDeleteAnimation(String markerId, int position,
                                     int status, int rank, int version, int limit) {

        BookshelfListAdapter adapter = getListViewAdapter();
        Object[] entries = adapter.items;
        if (entries == null) {
            return;
        }

        int tabId = tabStateManager.getCurrentTabId();
        AbsTabState state = tabStateManager.getTab(tabId);
        reloadRequired[0] = true;
        reloadRequired[1] = true;
        reloadRequired[2] = true;
        reloadRequired[3] = true;
        reloadRequired[4] = true;

        if (LAYER_SEARCH == state.layer) {

            int count = 0;
            int length = entries.length;
            int i = 0;

            // Entries of the same content are contiguous; remove the whole run.
            for (int j = 0; j < length; j++) {
                if (markerId.equals(((BookShelfApp.BookEntry) entries[j]
                ).book.getContentId())) {
                    count += 1;
                    i = j;
                }
            }

            // i held the last matching index; subtracting count - 1 gives the first. Example: [A,
            // B, B, C] with B gives count 2 and last index 2, so i = 1 and the copy keeps A and C.
            i = i - count + 1;
            BookShelfApp.BookEntry[] cloneEntries
                    = new BookShelfApp.BookEntry[entries.length - count];
            System.arraycopy(entries, 0, cloneEntries, 0, i);
            System.arraycopy(entries, i + count, cloneEntries, i,
                    entries.length - count - i);
            adapter.setItems(cloneEntries);
            adapter.notifyItemsChanged();
            showScrollbar();

        } else if (state.layoutType == LAYOUT_MARKER
                || MARKER_LIST_MODE.equals(mode)) {

            InfoEntry[] result = null;
            int length = entries.length;
            boolean compareFlg = false;

            for (int j = 0; j < length; j++) {
                InfoEntry entry = (InfoEntry) entries[j];
                // A marker matches on version plus limit when version is not 1, or on version plus
                // status and rank when version is 1; the first match is removed and markerCache
                // updated.
                if (version == entry.getVersion()) {
                    if (1 != version) {
                        if (limit == entry.getLimit()) {
                            compareFlg = true;
                        }

                    } else {
                        if (status == entry.getStatus()
                                && rank == entry.getRank()) {
                            compareFlg = true;
                        }
                    }
                }
                if (compareFlg) {
                    result = new InfoEntry[entries.length - 1];

                    System.arraycopy(entries,
                            0, result, 0, j);
                    System.arraycopy(entries, j + 1,
                            result, j, entries.length - j - 1);

                    markerCache = result;
                    break;
                }
            }

            startDeleteContentsAnimaition(position);
            adapter.setItems(result);
            adapter.notifyItemsChanged();

        } else {
            // The deleted content's cached bitmap is dropped, and the shortened array is preloaded
            // again.
            adapter.removeCachedBitmap(markerId);

            BookShelfApp.BookEntry[] result = null;
            int length = entries.length;
            for (int j = 0; j < length; j++) {
                if (markerId.equals(((BookShelfApp.BookEntry) entries[j]
                ).book.getContentId())) {
                    result = new BookShelfApp.BookEntry[entries.length - 1];
                    System.arraycopy(entries, 0, result, 0, j);
                    System.arraycopy(entries, j + 1, result, j,
                            entries.length - j - 1);

                    adapter.preloadBitmaps(result);
                }
            }
            startDeleteContentsAnimaition(position);
            adapter.setItems(result);

            // An empty series list steps back a level instead of showing an empty list.
            if ((adapter.items.length == 0)
                    && (state.layer == LAYER_SERIES)) {
                back(null);
            } else {
                adapter.notifyItemsChanged();
            }
        }
    }

    /**
     * Swaps the list to fresh data with a per-row rotation: the new data is queried first, then
     * visible rows are rotated away, and the row listRotateBeginAnimation treats as last binds the
     * new data when its animation ends. adapter.busy holds input off meanwhile.
     */
    private void execListRotateAnimation(boolean reload) {
        BookshelfListAdapter adapter = getListViewAdapter();
        BookshelfListView listView = getListView();
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        adapter.busy = true;

        setAllButtonEnabled(false);

        int newDataCount = queryBasicListData(this, reload);
        Logger.logDebug(TAG, "newDataCount:", newDataCount);

        setListScrollBarEnabled(false);

        final int rotateDuration = getResources().getInteger(ResourceIds.IntegerIds.rotate_duration);
        int ANIMAIION_DUR = getResources().getInteger(ResourceIds.IntegerIds.list_animation_duration);

        int childCount = listView.getChildCount();

        adapter.animDuration = ANIMAIION_DUR;

        Logger.logDebug(TAG, "start rotate animation:childCount:", childCount
                , ",firstVisiblePosition:", firstVisiblePosition);

        // At the top of the list with more than two children, the first and last children are not
        // animated. Example: 6 children animate rows 1 to 4, and row 4 (childCount - 2) binds the
        // data. Scrolled lists animate every child and the last child binds.
        if (firstVisiblePosition == 0) {

            listView.trimScrollRange = false;
            if (childCount == 2) {

                for (int i = 0; i < childCount; i++) {
                    listRotateBeginAnimation(i, rotateDuration, childCount, newDataCount);
                }

            } else {

                for (int i = 1; i < childCount - 1; i++) {
                    listRotateBeginAnimation(i, rotateDuration, childCount, newDataCount);
                }
            }
        } else {

            listView.trimScrollRange = true;
            for (int i = 0; i < childCount; i++) {
                listRotateBeginAnimation(i, rotateDuration, childCount, newDataCount);
            }
        }
    }

    /**
     * Slides from the old list to the new one: the current list is captured into a bitmap shown by
     * an anchor ImageView next to the list, both animations go to the list's setParam, and the new
     * data is queried and bound after the capture so the snapshot keeps the old content.
     */
    private void execListTranslateAnimation(boolean triggerContentsLoad,
                                            final boolean slide) {

        final ImageView anchorView = new ImageView(this);
        final LinearLayout.LayoutParams params
                = new LinearLayout.LayoutParams(windowWidth,
                ViewGroup.LayoutParams.MATCH_PARENT);
        listLayout.addView(anchorView, params);
        final BookshelfListView listView = getListView();
        final BookshelfListAdapter adapter = getListViewAdapter();
        listView.setDrawingCacheEnabled(true);
        listView.buildDrawingCache();
        try {
            Bitmap cache = listView.getDrawingCache();

            // Earlier snapshots are recycled before the new copy is made; the drawing-cache bitmap
            // is recycled once copied.
            recycleBitmap();
            listCacheBitmap = Bitmap.createBitmap(cache);
            cache.recycle();
            anchorView.setImageBitmap(listCacheBitmap);

        } catch (Exception ex) {
            Logger.logErrorWithThrowable(TAG, ex);
        }

        Animation inAnimation;
        if (slide) {
            // The animation stored as inAnimation comes from the list_out resources and
            // outAnimation from list_in; both are handed to setParam in that order.
            inAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimationIds.list_out_forward);
        } else {
            inAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimationIds.list_out_backward);
        }
        inAnimation.setFillAfter(true);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (listView.getFirstVisiblePosition() == 0) {
                    listView.trimScrollRange = false;
                } else {
                    listView.trimScrollRange = true;
                }
                searchEditText.setFocusable(false);
                // Removes the anchor added above; this relies on listLayout holding only the list
                // at index 0 before the anchor was added.
                listLayout.removeViewAt(1);

                listView.destroyDrawingCache();
                listView.setDrawingCacheEnabled(false);
                anchorView.setImageBitmap(null);
                recycleBitmap();
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        final Animation outAnimation;
        if (slide) {
            outAnimation = AnimationUtils.loadAnimation(getApplicationContext(), ResourceIds.AnimationIds.list_in_forward);

        } else {
            outAnimation = AnimationUtils.loadAnimation(getApplicationContext(), ResourceIds.AnimationIds.list_in_backward);

        }
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing refreshing ends the isAnimationExecuting block set by setNewListData.
                adapter.refreshing = false;
                setAllButtonEnabled(true);
                showScrollbar();
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        outAnimation.setFillAfter(true);
        // Marks that a transition has been set up for the list to run.
        animationPrepared = true;
        listView.setParam(inAnimation, outAnimation, listView,
                anchorView, null);

        queryBasicListData(this, triggerContentsLoad);
        setBasicListData();

    }

    /**
     * Snapshots the whole content area into cacheImageView, brings the snapshot to the front and
     * hands a hide and an accelerated show animation to the list. When the hide animation ends,
     * the snapshot and its bitmap are released and the title is read from the tab state, which
     * backToPreLayer has set to the restored title by then.
     */
    private void execTranslateDownAnimation(
            final BookshelfListView list) {
        setCurrentStateCacheImg();
        int tabId = tabStateManager.getCurrentTabId();
        final AbsTabState state = tabStateManager.getTab(tabId);
        final BookshelfListAdapter adapter = getListViewAdapter();
        adapter.isScrolling = true;
        animationPrepared = true;

        final Animation hideAnimation
                = AnimationUtils.loadAnimation(this, ResourceIds.AnimationIds.translate_down_hide);

        hideAnimation.setFillAfter(true);
        hideAnimation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        adapter.isScrolling = false;
                        setAllButtonEnabled(true);
                        contentLayout.destroyDrawingCache();
                        contentLayout.setDrawingCacheEnabled(false);
                        cacheImageView.setVisibility(View.INVISIBLE);
                        contentLayout.setBackgroundResource(0);
                        cacheImageView.setImageBitmap(null);
                        recycleBitmap();
                        setTitleBarText(state.titleBarText);
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        setAllButtonEnabled(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

        final Animation showAnimation
                = AnimationUtils.loadAnimation(this, ResourceIds.AnimationIds.translate_down_show);
        showAnimation.setInterpolator(new AccelerateInterpolator(ACCELERATE_FACTOR));

        showAnimation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        showScrollbar();
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

        frameLayout.bringChildToFront(cacheImageView);
        showAnimation.setFillAfter(false);
        list.setParam(hideAnimation, showAnimation, contentLayout, cacheImageView, null);
    }

    /**
     * Counterpart of the downward translate: the live content is brought in front of the snapshot;
     * the hide animation's end re-enables input and shows the scrollbar, and the show animation's
     * end frees the snapshot bitmap.
     */
    private void execTranslateUpAnimation(final BookshelfListView list) {
        setCurrentStateCacheImg();
        final BookshelfListAdapter adapter = getListViewAdapter();
        adapter.isScrolling = true;
        animationPrepared = true;

        final Animation hideAnimation
                = AnimationUtils.loadAnimation(this, ResourceIds.AnimationIds.translate_up_hide);

        hideAnimation.setFillAfter(true);
        hideAnimation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {

                        adapter.isScrolling = false;
                        setAllButtonEnabled(true);
                        showScrollbar();
                        contentLayout.setBackgroundResource(0);
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        setAllButtonEnabled(false);
                        cacheImageView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

        final Animation showAnimation
                = AnimationUtils.loadAnimation(this, ResourceIds.AnimationIds.translate_up_show);

        showAnimation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        contentLayout.destroyDrawingCache();
                        contentLayout.setDrawingCacheEnabled(false);
                        cacheImageView.setImageBitmap(null);
                        recycleBitmap();
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

        frameLayout.bringChildToFront(contentLayout);

        showAnimation.setFillAfter(false);
        list.setParam(showAnimation, hideAnimation, contentLayout, cacheImageView, null);
    }

    /**
     * Creates the book-info list on first use and adds it to bookInfoLayout once; later calls
     * return the same view.
     */
    private BookshelfListView getBookInfoListView() {
        LayoutInflater
                li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (bookInfoListView == null) {
            bookInfoListView
                    = (BookshelfListView) li.inflate(ResourceIds.LayoutIds.bookshelf_list, null);
            ViewGroup.LayoutParams params =
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            bookInfoLayout.addView(bookInfoListView, params);
            bookInfoListView.setCacheColorHint(0);
            ColorDrawable background = new ColorDrawable(0x00000000);
            bookInfoListView.setDivider(background);
            bookInfoListView.setFocusable(false);
            bookInfoListView.setBackgroundColor(0x00000000);
        }
        return bookInfoListView;
    }

    /**
     * The first call must pass an inflater, since args[0] is read only while the button does not
     * exist yet; later calls with no arguments return the cached button.
     */
    private CommonButton getCommonButton(
            LayoutInflater... args) {
        if (commonButton == null) {

            try {
                CommonButton l =
                        (CommonButton) args[0].inflate(
                                ResourceIds.LayoutIds.common_button, null);
                l.setFocusable(false);
                l.setOnReturnClickListener(
                        returnClickListener);
                commonButton = l;
            } catch (InflateException ex) {
                Logger.logErrorWithThrowable(TAG, ex);
            }
        }
        return commonButton;
    }

    /**
     * Built once and reused; the button handler is empty and the dismiss listener does the
     * cleanup, clearing dialogShowing and removing the row highlight.
     */
    private AlertDialog getDBOperationErrorDialog() {
        if (dbOperationErrorDialog == null) {

            CommonDialogs.CommonDialogBuilder builder =
                    new CommonDialogs.CommonDialogBuilder(this);

            builder.setTitle(getString(ResourceIds.StringIds.ML_MSG32));

            builder.setMessage(getString(ResourceIds.StringIds.APP_MSG4));

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(
                    getString(ResourceIds.StringIds.ML_MSG17),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogShowing = false;
                    setListItemSelected(false);
                }
            });
            dbOperationErrorDialog = dialog;
        }

        return dbOperationErrorDialog;
    }

    /**
     * Built anew for every call so the buttons capture the row to delete. Without an InfoEntry the
     * general delete texts are used; with one, version 1 and other versions each get their own
     * texts.
     */
    private AlertDialog getDeleteConfirmDialog(final String markerId,
                                               final int position, final InfoEntry object) {

        dialogButtonPressed = false;
        String title = getString(ResourceIds.StringIds.ML_MSG37);
        String text = getString(ResourceIds.StringIds.ML_MSG38);

        if (object != null) {
            if (1 != object.getVersion()) {
                title = getString(ResourceIds.StringIds.ML_MSG39);
                text = getString(ResourceIds.StringIds.ML_MSG40);
            } else {
                title = getString(ResourceIds.StringIds.ML_MSG43);
                text = getString(ResourceIds.StringIds.ML_MSG44);
            }
        }

        CommonDialogs.CommonDialogBuilder builder =
                new CommonDialogs.CommonDialogBuilder(this);
        builder.setTitle(title);

        builder.setMessage(text);
        builder.setPositiveButton(
                getString(ResourceIds.StringIds.ML_MSG33),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ignores a second tap arriving before the dialog has closed.
                        if (dialogButtonPressed) {
                            return;
                        }
                        dialogButtonPressed = true;
                        dialogShowing = false;
                        setListItemSelected(false);

                        deleteContents(markerId, position, object);
                    }
                });
        builder.setNegativeButton(
                getString(ResourceIds.StringIds.ML_MSG34),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // When the positive button already cleaned up, the dismiss listener leaves the
                // state alone.
                if (!dialogButtonPressed) {
                    dialogShowing = false;
                    setListItemSelected(false);
                }
            }
        });
        deleteConfirmDialog = dialog;
        return dialog;
    }

    private AlertDialog getEmptySearchResultDialog() {
        if (emptySearchResultDialog == null) {
            CommonDialogs.CommonDialogBuilder builder =
                    new CommonDialogs.CommonDialogBuilder(this);
            builder.setTitle(getString(ResourceIds.StringIds.ML_MSG55));
            builder.setMessage(getString(ResourceIds.StringIds.ML_MSG53));
            builder.setPositiveButton(
                    getString(ResourceIds.StringIds.ML_MSG54),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogShowing = false;
                }
            });
            emptySearchResultDialog = dialog;
        }

        return emptySearchResultDialog;
    }

    /**
     * Returns the id at an item index: content id outside the title layer, content id on tabs 0
     * and 2, author name on tab 1, and an empty string for no items. On the title tab it also sets
     * seriesFlag to 1 for content type 5 and 0 otherwise.
     */
    private String getId(int position) {
        String id = "";
        BookshelfListAdapter adapter = getListViewAdapter();
        Object[] entries = adapter.items;

        if (entries == null || entries.length == 0) {
            return id;
        }

        int tabId = tabStateManager.getCurrentTabId();
        AbsTabState state = tabStateManager.getTab(tabId);
        if (state.layer != LAYER_TITLE) {
            if (position < entries.length) {
                id = ((BookShelfApp.BookEntry) entries[position]
                ).book.getContentId();
            }
        } else {
            if (tabStateManager.getCurrentTabId() == 0
                    || tabStateManager.getCurrentTabId() == 2) {
                ContentItem contentItem
                        = ((BookShelfApp.BookEntry) entries[position
                        ]).book;
                if (position < entries.length) {
                    id = contentItem.getContentId();
                }
                if (tabStateManager.getCurrentTabId() == 0
                        && contentItem.getContentType() == 5) {
                    state.seriesFlag = 1;
                } else {
                    state.seriesFlag = 0;
                }

            } else if (tabStateManager.getCurrentTabId() == 1) {
                if (position < entries.length) {
                    id = ((Author) entries[position]).getName();
                }
            }
        }
        return id;
    }

    private AlertDialog getLimitDateExpiredDialog() {

        // Reset on every call because the dialog is cached and its positive handler uses the flag
        // to ignore repeated taps.
        dialogButtonPressed = false;
        if (limitDateExpiredDialog == null) {
            CommonDialogs.CommonDialogBuilder builder =
                    new CommonDialogs.CommonDialogBuilder(this);
            builder.setTitle(getString(ResourceIds.StringIds.ML_MSG45));

            builder.setMessage(ResourceIds.StringIds.LIMIT_EXPIRED_MESSAGE);
            builder.setPositiveButton(
                    getString(ResourceIds.StringIds.ML_MSG46),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialogButtonPressed) {
                                return;
                            }
                            dialogButtonPressed = true;
                            dialogShowing = false;
                            // The row highlight is reset directly on the selected view before
                            // expired contents are deleted.
                            if (selectedView != null) {
                                ((FrameLayout) selectedView).getChildAt(0).setBackgroundResource(ResourceIds.DrawableIds.list_item_normal);
                            }

                            deleteExpiredContents();
                        }
                    });

            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!dialogButtonPressed) {
                        dialogShowing = false;
                        setListItemSelected(false);
                    }
                }
            });
            limitDateExpiredDialog = dialog;
        }

        return limitDateExpiredDialog;
    }

    /**
     * Creates the main list on first use with transparent background, divider and selector, and
     * wires every list listener; the first call must pass an inflater because args[0] is read only
     * then.
     */
    private BookshelfListView getListView(
            LayoutInflater... args) {
        if (mainListView == null) {
            try {
                BookshelfListView l =
                        (BookshelfListView) args[0].inflate(
                                ResourceIds.LayoutIds.bookshelf_list, null);


                l.setCacheColorHint(0x00000000);
                l.setHapticFeedbackEnabled(false);
                l.setSelector(new ColorDrawable(0x00000000));

                l.setDivider(new ColorDrawable(0x00000000));
                l.setDividerHeight(0);
                l.setBackgroundColor(0x00000000);
                l.setOnItemClickListener(itemClickListener);
                l.setOnItemSelectedListener(onItemSelectedListener);
                l.setOnScrollListener(onScrollListener);

                l.setOnTouchListener(touchListener);
                l.setOnItemLongClickListener(onItemLongClickListener);
                l.setOnScrollStopListener(scrollStopListener);
                l.setOnLayoutUpdatedListener(onLayoutUpdatedListener);

                l.scrollSpeed = getResources().getInteger(ResourceIds.IntegerIds.list_scroll_speed);
                l.setFadingEdgeLength(0);

                mainListView = l;
            } catch (InflateException ex) {
                Logger.logErrorWithThrowable(TAG, ex);
            } catch (Exception ex) {
                Logger.logErrorWithThrowable(TAG, ex);
            }
        }
        return mainListView;
    }

    /**
     * Creates the adapter on first use, passing an inflater to getListView so the list exists
     * before its item height is read. The preload count is the number of whole items fitting in
     * the list height, e.g. 1200 / 120 = 10.
     */
    private BookshelfListAdapter getListViewAdapter() {
        if (listAdapter == null) {
            LayoutInflater[] inflaterArray = new LayoutInflater[1];
            LayoutInflater inflater =

                    (LayoutInflater) getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            inflaterArray[0] = inflater;

            BookshelfListAdapter adapter =
                    new BookshelfListAdapter(this,
                            inflater, listItemHandler);

            EBookListView listView = getListView(inflaterArray);
            if (listView != null) {
                int h = listView.itemHeight;
                int w = windowWidth;
                adapter.itemHeight = h;
                adapter.itemWidth = w;

                adapter.preloadCount = listHeight / h;
            }
            adapter.markerList = this;

            listAdapter = adapter;
        }
        return listAdapter;
    }

    /**
     * A new dialog is made and stored on each call so removeLoadingDialog dismisses the latest
     * one; dismissing it shows the scrollbar.
     */
    private AlertDialog getLoadingDialog() {

        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(ResourceIds.StringIds.MR_MSG11));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showScrollbar();
            }
        });

        return (loadingDialog = dialog);
    }

    /**
     * Inflates the marker header on first use; the first call must pass an inflater.
     */
    private LinearLayout getMarkContentInfoView(
            LayoutInflater... args) {
        if (markerInfoView == null) {
            try {
                LinearLayout r =
                        (LinearLayout) args[0].inflate(
                                ResourceIds.LayoutIds.mark_content_info, null);
                r.setFocusable(false);

                markerInfoView = r;
            } catch (InflateException ex) {
                Logger.logErrorWithThrowable(TAG, ex);
            }
        }

        return markerInfoView;
    }

    /**
     * Built once with a single delete entry whose id 3 is the one showOptionBookmarkMenu checks.
     * Outside marker-list mode the menu is given Integer.MIN_VALUE as volume stream, the value
     * getOptionMenu always uses.
     */
    private OptionMenu getOptionBookmarkMenu() {
        if (bookmarkOptionMenu == null) {
            OptionMenu menu = new OptionMenu(this,
                    ResourceIds.LayoutIds.option_menu,
                    ResourceIds.LayoutIds.option_menu_row,
                    ResourceIds.LayoutIds.option_menu_item,
                    ResourceIds.LayoutIds.option_menu_separator,
                    ResourceIds.DrawableIds.option_menu_top,
                    ResourceIds.DrawableIds.option_menu_bottom,
                    ResourceIds.MenuIds.option_menu_style,
                    ResourceIds.DrawableIds.option_menu_item_background,
                    ResourceIds.DrawableIds.option_menu_divider);

            if (!MARKER_LIST_MODE.equals(mode)) {
                menu.setVolumeStream(Integer.MIN_VALUE);
            }

            OptionMenuItem item =
                    menu.createItem(
                            getResources().getString(ResourceIds.StringIds.ML_MSG21),
                            ResourceIds.DrawableIds.ic_menu_delete);
            menu.addItem(item, 0, 3, 0);

            menu.setPendingSheet(0);

            bookmarkOptionMenu = menu;
        }
        return bookmarkOptionMenu;
    }

    /**
     * Built once; the third argument of addItem is the id later passed to onItemSelected and used
     * by findItem and setItemVisible: 0 book info, 1 favorite, 2 secret, 3 delete, 4 share, 5
     * store.
     */
    private OptionMenu getOptionMenu() {
        if (optionMenu == null) {
            OptionMenu menu = new OptionMenu(this,
                    ResourceIds.LayoutIds.option_menu,
                    ResourceIds.LayoutIds.option_menu_row,
                    ResourceIds.LayoutIds.option_menu_item,
                    ResourceIds.LayoutIds.option_menu_separator,
                    ResourceIds.DrawableIds.option_menu_top,
                    ResourceIds.DrawableIds.option_menu_bottom,
                    ResourceIds.MenuIds.option_menu_style,
                    ResourceIds.DrawableIds.option_menu_item_background,
                    ResourceIds.DrawableIds.option_menu_divider);
            menu.setVolumeStream(Integer.MIN_VALUE);

            OptionMenuItem bookInfoItem = menu.createItem(
                    getResources().getString(ResourceIds.StringIds.MENU_BOOK_INFO),
                    ResourceIds.DrawableIds.ic_menu_book_info);
            OptionMenuItem favoriteItem = menu.createItem(
                    getResources().getString(ResourceIds.StringIds.ML_MSG11),
                    ResourceIds.DrawableIds.ic_menu_favorite);
            OptionMenuItem secretItem = menu.createItem(
                    getResources().getString(ResourceIds.StringIds.MENU_SECRET),
                    ResourceIds.DrawableIds.ic_menu_unfavorite);
            OptionMenuItem deleteItem = menu.createItem(
                    getResources().getString(ResourceIds.StringIds.ML_MSG21),
                    ResourceIds.DrawableIds.ic_menu_delete);
            OptionMenuItem shareItem = menu.createItem(
                    getResources().getString(ResourceIds.StringIds.MENU_SHARE),
                    ResourceIds.DrawableIds.ic_menu_share);
            OptionMenuItem storeItem = menu.createItem(
                    getResources().getString(ResourceIds.StringIds.MENU_STORE_SEARCH),
                    ResourceIds.DrawableIds.ic_menu_store);

            menu.addItem(bookInfoItem, 0, 0, 0);
            menu.addItem(storeItem, 0, 5, 1);
            menu.addItem(favoriteItem, 0, 1, 2);
            menu.addItem(secretItem, 0, 2, 3);
            menu.addItem(shareItem, 0, 4, 4);
            menu.addItem(deleteItem, 1, 3, 0);
            menu.setPendingSheet(0);

            optionMenu = menu;
        }
        return optionMenu;
    }

    /**
     * Reads the content id from the intent extras, leaving contentId unchanged when there are
     * none, and sets the mode to marker-list mode whatever the intent carries.
     */
    private void getParamTarget() {
        if (getIntent().getExtras() != null) {
            contentId = getIntent().getExtras().getString(ID_EXTRA);
        }

        mode = MARKER_LIST_MODE;
        Logger.logInfo(TAG, "param:ID:", contentId, ",Mode:", MARKER_LIST_MODE);

    }

    /**
     * Returns the 1-based list position of a remembered entry: index + 1 when found, FIRST_ITEM
     * when not found or when both id and name are blank. Example: id matching titleItems[3] gives
     * 4. Null arguments count as empty strings.
     */
    private int getPosition(String seriesId, String seriesName) {
        int position = 0;
        if (seriesId == null) {
            seriesId = "";
        }
        if (seriesName == null) {
            seriesName = "";
        }

        if (seriesId.equals("") && seriesName.equals("")) {
            return FIRST_ITEM;
        }
        int tabId = tabStateManager.getCurrentTabId();
        AbsTabState state = tabStateManager.getTab(tabId);
        if (state.layoutType == LAYOUT_BASIC) {

            if (state.layer == LAYER_TITLE) {
                if (tabStateManager.getCurrentTabId() == 0) {

                    // On the title tab, series flag 1 matches only entries of content type 5 and
                    // any other flag only entries of other types, so an entry and its series with
                    // the same id are told apart.
                    int seriesFlg = state.seriesFlag;

                    TitleTabState titleState = (TitleTabState) state;
                    BookShelfApp.BookEntry[] entries = titleState.titleItems;
                    if (entries != null) {
                        int length = entries.length;
                        if (seriesFlg == 1) {
                            for (int i = 0; i < length; i++) {
                                ContentItem contentItem
                                        = entries[i].book;
                                if (seriesId.equals(contentItem.getContentId()) &&

                                        contentItem.getContentType() == 5) {
                                    position = i;
                                    break;
                                }
                            }
                        } else {
                            for (int i = 0; i < length; i++) {
                                ContentItem contentItem
                                        = entries[i].book;
                                if (seriesId.equals(contentItem.getContentId()) &&

                                        contentItem.getContentType() != 5) {
                                    position = i;
                                    break;
                                }
                            }
                        }
                    }
                } else if (tabStateManager.getCurrentTabId() == 1) {
                    AuthorTabState authorState = (AuthorTabState) state;
                    Author[] authors = authorState.authors;
                    if (authors != null) {
                        int length = authors.length;
                        for (int i = 0; i < length; i++) {
                            if (seriesId.equals(authors[i].getName())) {
                                position = i;
                                break;
                            }
                        }
                    }
                } else if (tabStateManager.getCurrentTabId() == 2) {
                    MarkerTabState markerState = (MarkerTabState) state;
                    BookShelfApp.BookEntry[] entries = markerState.bookmarkItems;
                    if (entries != null) {
                        int length = entries.length;
                        for (int i = 0; i < length; i++) {
                            if (seriesId.equals(entries[i].book.getContentId())) {
                                position = i;
                                break;
                            }
                        }
                    }
                } else if (tabStateManager.getCurrentTabId() == 3) {
                    MyclipTabState myclipState = (MyclipTabState) state;
                    BookShelfApp.BookEntry[] entries = myclipState.clipItems;
                    if (entries != null) {
                        int length = entries.length;
                        for (int i = 0; i < length; i++) {
                            if (seriesId.equals(entries[i].book.getContentId())) {
                                position = i;
                                break;
                            }
                        }
                    }
                } else if (tabStateManager.getCurrentTabId() == 4) {
                    OtherTabState otherState = (OtherTabState) state;
                    ArrayList<BookShelfApp.ContentsKeyPair> entries = otherState.tagItems;
                    if (entries != null) {
                        int length = entries.size();
                        for (int i = 0; i < length; i++) {
                            if (seriesId.equals(entries.get(i).contentsId)) {
                                position = i;
                                break;
                            }
                        }
                    }
                }

            } else {
                if (tabStateManager.getCurrentTabId() == 0) {
                    TitleTabState titleState = (TitleTabState) state;
                    BookShelfApp.BookEntry[] entries = titleState.seriesItems;
                    if (entries != null) {
                        int length = entries.length;
                        for (int i = 0; i < length; i++) {
                            if (seriesId.equals(entries[i].book.getContentId())) {
                                position = i;
                                break;
                            }
                        }
                    }
                } else if (tabStateManager.getCurrentTabId() == 1) {
                    AuthorTabState authorState = (AuthorTabState) state;
                    BookShelfApp.BookEntry[] entries = authorState.authorBooks;
                    if (entries != null) {
                        int length = entries.length;
                        for (int i = 0; i < length; i++) {
                            if (seriesId.equals(entries[i].book.getContentId())) {
                                position = i;
                                break;
                            }
                        }
                    }
                } else if (tabStateManager.getCurrentTabId() == 4) {
                    OtherTabState otherState = (OtherTabState) state;
                    BookShelfApp.BookEntry[] entries = otherState.bookItems;
                    if (entries != null) {
                        int length = entries.length;
                        for (int i = 0; i < length; i++) {
                            if (seriesId.equals(entries[i].book.getContentId())) {
                                position = i;
                                break;
                            }
                        }
                    }
                }
            }
        } else if (state.layoutType == LAYOUT_SEARCH) {
            // Search results match on content id and author together; a null author compares as
            // "".
            BookShelfApp.BookEntry[] entries = state.searchResults;
            if (entries != null) {
                int length = entries.length;
                for (int i = 0; i < length; i++) {
                    ContentItem contentItem = entries[i].book;
                    String author = contentItem.getAuthor();
                    if (author == null) {
                        author = "";
                    }

                    if (seriesId.equals(contentItem.getContentId())
                            && seriesName.equals(author)) {
                        position = i;
                        break;
                    }
                }
            }

        } else if (state.layoutType == LAYOUT_MARKER) {
            // Marker lists are matched by marker name alone, held in seriesName.
            InfoEntry[] entries = state.markers;
            if (entries != null) {
                int length = entries.length;
                for (int i = 0; i < length; i++) {
                    if (seriesName.equals(entries[i].getName())) {
                        position = i;
                        break;
                    }
                }
            }
        }
        return position + 1;
    }

    /**
     * Built once and reused; dismissing it only clears dialogShowing.
     */
    private AlertDialog getResultOverLoadDialog() {
        if (resultOverLoadDialog == null) {
            CommonDialogs.CommonDialogBuilder builder =
                    new CommonDialogs.CommonDialogBuilder(this);
            builder.setTitle(getString(ResourceIds.StringIds.ML_MSG51));
            builder.setMessage(getString(ResourceIds.StringIds.ML_MSG49));

            builder.setPositiveButton(
                    getString(ResourceIds.StringIds.ML_MSG50),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogShowing = false;
                }
            });
            resultOverLoadDialog = dialog;
        }

        return resultOverLoadDialog;

    }

    /**
     * Built once and reused; dismissing it clears dialogShowing and the row highlight.
     */
    private AlertDialog getSDCardFullDialog() {

        if (sdCardFullDialog == null) {
            CommonDialogs.CommonDialogBuilder builder =
                    new CommonDialogs.CommonDialogBuilder(this);
            builder.setTitle(getString(ResourceIds.StringIds.ML_MSG61));
            builder.setMessage(getString(ResourceIds.StringIds.ML_MSG60));
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(
                    getString(ResourceIds.StringIds.ML_MSG28),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogShowing = false;
                    setListItemSelected(false);
                }
            });
            sdCardFullDialog = dialog;
        }

        return sdCardFullDialog;
    }

    /**
     * Inflates the search bar on first use; the first call must pass an inflater.
     */
    private LinearLayout getSearchBar(
            LayoutInflater... args) {
        if (searchBar == null) {
            try {
                LinearLayout r =
                        (LinearLayout) args[0].inflate(
                                ResourceIds.LayoutIds.search_linear_layout, null);

                searchBar = r;
            } catch (InflateException ex) {
                Logger.logErrorWithThrowable(TAG, ex);
            }
        }
        return searchBar;
    }

    /**
     * A new dialog each call, kept in searchingDialog; any dismissal cancels loadTask, so
     * SearchResultLoadTask sees itself cancelled and skips binding.
     */
    private AlertDialog getSearchingDialog() {

        CommonDialog dialog = new CommonDialog(this);
        dialog.setIcon(ResourceIds.DrawableIds.appli_small_icon);
        dialog.setTitle(getString(ResourceIds.StringIds.ML_MSG47));
        dialog.setMessage(
                getString(ResourceIds.StringIds.ML_MSG23));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setButton(
                getString(ResourceIds.StringIds.ML_MSG48),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (null != loadTask) {

                    loadTask.cancel(true);
                }
                showScrollbar();
            }
        });

        return (searchingDialog = dialog);
    }

    /**
     * Builds the tab bar and registers title, author and marker tab states under ids 0, 1 and 2;
     * each click listener ignores a tap on the tab already current. Needs tabStateManager created
     * and an inflater on the first call.
     */
    private BookshelfTabView getTabView(
            LayoutInflater... args) {
        if (bookshelfTabView == null) {
            View.OnClickListener onTab1ClickListener =
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (tabStateManager.getCurrentTabId() == 0) {
                                return;
                            }

                            onTabChanged(0);
                        }
                    };

            View.OnClickListener onTab2ClickListener =
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (tabStateManager.getCurrentTabId() == 1) {
                                return;
                            }
                            onTabChanged(1);
                        }
                    };

            View.OnClickListener onTab3ClickListener =
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (tabStateManager.getCurrentTabId() == 2) {
                                return;
                            }
                            onTabChanged(2);
                        }
                    };

            try {
                BookshelfTabView tabView =
                        (BookshelfTabView) args[0].inflate(
                                ResourceIds.LayoutIds.bookshelf_tab, null);
                tabView.tabIndex = windowWidth;

                TitleTabState titleState = new TitleTabState();
                titleState.setTabView(tabView);
                titleState.addButton(this,
                        onTab1ClickListener);

                AuthorTabState authorState = new AuthorTabState();
                authorState.setTabView(tabView);
                authorState.addButton(this,
                        onTab2ClickListener);

                MarkerTabState markerState = new MarkerTabState();
                markerState.setTabView(tabView);
                markerState.addButton(this,
                        onTab3ClickListener);

                tabStateManager.registerTab(0,
                        titleState);
                tabStateManager.registerTab(1,
                        authorState);
                tabStateManager.registerTab(2,
                        markerState);

                tabView.setFocusable(false);
                bookshelfTabView = tabView;

            } catch (InflateException ex) {
                Logger.logErrorWithThrowable(TAG, ex);
            }
        }
        return bookshelfTabView;
    }

    /**
     * Runs from initHandler after the init delay. All tabs are flagged for reload, then the mode
     * decides: back mode restores tab and state from preferences, marker-list mode opens the
     * marker layout for contentId, and any other mode starts fresh on tab 0's title layer.
     */
    private void initBookShelfByMode() {

        int length = reloadRequired.length;
        for (int i = 0; i < length; i++) {
            reloadRequired[i] = true;
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (BACK_MODE.equals(mode)) {

            tabStateManager.restoreTabId(pref);

            int tabId = tabStateManager.getCurrentTabId();
            AbsTabState state = tabStateManager.getTab(tabId);
            state.restoreState(pref);
            setCurrentLayout(state.layoutType, LAYOUT_BASIC);

            // Back mode puts the saved search text back into the search field, or clears it when
            // none was saved.
            if (!"".equals(state.searchId)) {
                if (searchEditText != null) {
                    searchEditText.setText(state.searchId);
                }
            } else {
                if (searchEditText != null) {
                    searchEditText.setText("");
                }
            }

            setTabItemSelected(tabStateManager.getCurrentTabId());
            if (state.layoutType == LAYOUT_BASIC) {
                onTabChanged(tabStateManager.getCurrentTabId());

            } else if (state.layoutType == LAYOUT_MARKER) {
                setTitleBarText(state.titleBarText);

                setBookMarkDetailAndListData(state.dataCondition, true);

            } else if (state.layoutType == LAYOUT_SEARCH) {
                setTitleBarText(state.titleBarText);

                loadDatas();
            }

        } else if (MARKER_LIST_MODE.equals(mode)) {

            int tabId = tabStateManager.getCurrentTabId();
            AbsTabState state = tabStateManager.getTab(tabId);
            // The layout type is set directly because setBookMarkDetailAndListData and the load
            // task read it from the state.
            state.layoutType = LAYOUT_MARKER;
            setCurrentLayout(LAYOUT_MARKER, LAYOUT_BASIC);

            setTitleBarText(getString(ResourceIds.StringIds.ML_MSG42));

            setBookMarkDetailAndListData(contentId, true);

        } else {

            AbsTabState state = tabStateManager.getTab(0);
            state.clearPreferences(pref);

            getCommonButton().getHistoryStack().clear();
            setCurrentLayout(LAYOUT_BASIC, LAYOUT_BASIC);

            if (searchEditText != null) {
                searchEditText.setText("");
            }

            state.setState(LAYOUT_BASIC,
                    LAYER_TITLE,
                    -1, 0,
                    getString(ResourceIds.StringIds.ML_MSG2),
                    "", "", "", "", "", 0);
            setTabItemSelected(0);

            tabStateManager.setCurrentTabId(0);

            onTabChanged(tabStateManager.getCurrentTabId());
        }
    }

    /**
     * Asks the list to reset its selection, then loads through a background task while loading is
     * still true, or directly with an animation after the first load.
     */
    private void initListData(boolean triggerContentsLoad) {
        BookshelfListView list = getListView();
        list.resetSelection = true;
        if (loading) {
            loadDatas();
        } else {
            setNewListData(triggerContentsLoad);
        }
    }

    /**
     * Builds the screen from scratch: the previous views are released after setContentView, the
     * containers are looked up, a new TabStateManager is made and filled by addUIComponents, and
     * sections are hidden until setCurrentLayout shows them. Because the tab states are recreated,
     * onConfigurationChanged keeps markerCache to rebind without querying.
     */
    private void initUIComponents() {
        setContentView(ResourceIds.LayoutIds.bookshelf);

        deleteUIComponents();

        rootLayout
                = (InterceptLayout)
                findViewById(ResourceIds.ViewIds.root_layout);

        headerLayout = (LinearLayout)
                findViewById(ResourceIds.ViewIds.header_layout);

        contentLayout = (LinearLayout)
                findViewById(ResourceIds.ViewIds.content_layout);

        tabLayout
                = (LinearLayout)
                findViewById(ResourceIds.ViewIds.tab_layout);

        markerInfoLayout = (LinearLayout)
                findViewById(ResourceIds.ViewIds.marker_info_layout);

        bookInfoLayout = (LinearLayout)
                findViewById(ResourceIds.ViewIds.book_info_layout);

        scrollView
                = (BookshelfScrollView)
                findViewById(ResourceIds.ViewIds.scroll_view);

        scrollContentLayout = (LinearLayout)
                findViewById(ResourceIds.ViewIds.scroll_content_layout);

        listLayout = (LinearLayout)
                findViewById(ResourceIds.ViewIds.list_layout);

        searchBarLayout
                = (LinearLayout)
                findViewById(ResourceIds.ViewIds.search_bar_layout);

        frameLayout = (FrameLayout)
                findViewById(ResourceIds.ViewIds.frame_layout);

        cacheImageView = (ImageView)
                findViewById(ResourceIds.ViewIds.cache_image);



        tabStateManager = new TabStateManager();
        addUIComponents();

        bookInfoLayout.setVisibility(View.GONE);

        tabLayout.setVisibility(View.GONE);


        setSearchBarVisibility(View.GONE);

        View decorView = getWindow().getDecorView();
        // OR sets the fullscreen flag, so the result is the same whether it is already set or not.
        decorView.setSystemUiVisibility(decorView.getWindowSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // On a root size change the visible display height is measured again, less the top
        // cutout's bottom on API 35 and later (e.g. 2400 - 100 = 2300), and the list is resized
        // and the marker layout reapplied only when that height differs from windowHeight.
        rootLayout.setOnViewSizeChangedListener(new InterceptLayout.OnViewSizeChangedListener() {
            @Override
            public void onViewSizeChanged(int w, int h, int oldw, int oldh) {
                int screenHeight;
                Logger.logDebug(TAG, "onViewSizeChanged(): w=" + w + ", h=" + h
                        + ", oldw=" + oldw + ", oldh=" + oldh);
                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                screenHeight = rect.height();
                if (Build.VERSION.SDK_INT >= 35) {
                    DisplayCutout cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                    if (cutout != null && cutout.getBoundingRectTop() != null) {
                        screenHeight = screenHeight - cutout.getBoundingRectTop().bottom;
                    }
                }
                Logger.logDebug(TAG, "screenHeight: old=" + windowHeight + ", new=" + screenHeight);
                if (windowHeight != screenHeight) {
                    setListAndBookDetailLayoutHeight();
                    setCurrentLayout(LAYOUT_MARKER, LAYOUT_BASIC);
                }
                scrollView.invalidate();
                scrollView.requestLayout();
            }
        });

    }

    /**
     * True while any adapter animation flag is set or the screen is leaving; most input handlers
     * return early on it.
     */
    private boolean isAnimationExecuting() {
        BookshelfListAdapter adapter = getListViewAdapter();
        return (adapter.busy
                || adapter.refreshing
                || adapter.isScrolling
                || leaving
                || adapter.isBouncing);
    }

    /**
     * Only entries whose limit status is 0 can count as expired, and then only when the limit date
     * has passed.
     */
    private boolean isLimitDateExpired(ContentItem item) {
        return (item.getLimitStatus() == 0 &&

                DeskAppUtil.isDateExpired(this, item.getLimitDate()));
    }

    /**
     * Reports the adapter's isRefreshing flag, set by the scroll listener on touch scroll and
     * fling and cleared by scrollStopListener.
     */
    private boolean isScrolling() {
        return getListViewAdapter().isRefreshing;
    }

    private boolean isSearching() {
        return searching;
    }

    /**
     * Tilts one visible row from -30 to -90 degrees around its horizontal centre line; rows
     * missing at that index are skipped. Row animation caching is turned off during the rotation
     * and back on at its end.
     */
    private void listRotateBeginAnimation(final int i, int rotateDuration,
                                          final int childCount, final int newDataCount) {
        final BookshelfListView listView = getListView();
        final BookshelfListAdapter adapter = getListViewAdapter();

        if (listView.getChildAt(i) != null) {
            final View actionTarget = listView.getChildAt(i);
            final float fromDegrees = -30.0f;
            final float toDegrees = -90f;

            float centerX = actionTarget.getWidth() / 2.0f;
            float centerY = actionTarget.getHeight() / 2.0f;
            final RotateXAnimation
                    animation = new RotateXAnimation(
                    fromDegrees, toDegrees,
                    centerX, centerY, 310.0f, false);
            ((ViewGroup) actionTarget).setAnimationCacheEnabled(false);

            animation.setDuration(rotateDuration);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setFillAfter(false);

            actionTarget.startAnimation(animation);

            animation.setAnimationListener(
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // Only the last animated row switches the list to the new data.
                            if (childCount == 2 && i == 1
                                    || (!listView.trimScrollRange && i == childCount - 2)
                                    || (listView.trimScrollRange && i == childCount - 1)) {
                                // With an empty result the list's buttonsPending flag is set
                                // before binding and busy is cleared afterwards; with rows, busy
                                // stays set here.
                                Logger.logDebug(TAG, "end before rotate animation");
                                if (newDataCount == 0) {
                                    listView.buttonsPending = true;
                                }
                                setBasicListData();

                                if (newDataCount == 0) {
                                    adapter.busy = false;
                                }
                            }
                            ((ViewGroup) actionTarget).setAnimationCacheEnabled(true);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                    });
        }
    }

    /**
     * Starts the one background load: nothing happens while the SD card is unmounting, an
     * unfinished task is cancelled first, and the loading flag decides between the list load and a
     * keyword search using the first keyword.
     */
    private void loadDatas(String... keywords) {
        if (SdCardStateMonitor.isUnmounting()) {
            return;
        }

        if (loading) {
            if (null != loadTask
                    && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
            }

            loadTask = new ListDataLoadTask().execute();
        } else {
            if (null != loadTask
                    && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
            }

            SearchResultLoadTask task = new SearchResultLoadTask();
            if (keywords.length > 0) {
                task.keyword = keywords[0];
            }
            loadTask = task.execute();
        }
    }

    /**
     * Switches tabs with a row rotation (2). During the first load only the title is set and data
     * is fetched in the background; afterwards history is cleared, the tab returns to its title
     * layer keeping the search text, and data reloads only when the tab was flagged. The tab's
     * reload flag is cleared afterwards.
     */
    private void onTabChanged(int tabId) {
        animationType = 2;
        tabStateManager.setCurrentTabId(tabId);
        selectedView = null;
        int currentTabId = tabStateManager.getCurrentTabId();
        AbsTabState state = tabStateManager.getTab(currentTabId);

        if (loading) {
            setTitleBarText(state.titleBarText);
            initListData(true);
        } else {
            boolean reloadItem = reloadRequired[tabStateManager.getCurrentTabId()];
            getCommonButton().getHistoryStack().clear();

            String searchId = "";
            String text = searchEditText.getText().toString();
            if (text != null
                    && !"".equals(text.trim())) {
                searchId = text;
            }

            int seriesFlg = 0;
            // Tab 0 starts with series flag 1, which getPosition uses to match series entries on
            // that tab.
            if (tabId == 0) {
                seriesFlg = 1;
            }

            state.setState(LAYOUT_BASIC, LAYER_TITLE,
                    -1, 0,
                    getString(ResourceIds.StringIds.ML_MSG2),
                    "", "", searchId, "", "", seriesFlg);

            setTitleBarText(getString(ResourceIds.StringIds.ML_MSG2));
            initListData(reloadItem);
        }
        reloadRequired[tabStateManager.getCurrentTabId()] = false;
    }

    /**
     * Submits the trimmed search text; blank text is ignored. Setting searching blocks input until
     * the searching dialog is removed. While the fake list is shown (1) the search is deferred:
     * the keyboard is hidden and scrollCheckHandler runs it once the scroll view is back at zero.
     */
    private void processSearch(View v) {
        String text = "";
        if (searchEditText != null) {
            text = searchEditText.getText().toString().trim();
        }

        if (text == null
                || text.length() <= 0) {
            return;
        }

        searching = true;

        setAllButtonEnabled(false);

        if (fakeListState == 1) {
            searchPending = true;

            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            recycleBitmap();
        } else {
            doSearch(text);
        }
    }

    /**
     * Loads the current layer's data into the tab state and returns the count from loadCount, or 0
     * when the query failed.
     */
    private int queryBasicListData(Context context,
                                   boolean triggerContentsLoad) {
        int tabId = tabStateManager.getCurrentTabId();
        AbsTabState state = tabStateManager.getTab(tabId);
        BookshelfListAdapter adapter = getListViewAdapter();
        BookshelfListView list = getListView();

        state.setListView(list);
        state.setAdapter(adapter);

        int count = 0;

        try {
            count = state.loadCount(context, state.layer, state.dataCondition, triggerContentsLoad);

            cacheImages();
        } catch (SQLiteFullException ex) {
            showSDCardFullDialog();
            Logger.logErrorWithThrowable(TAG, ex);
        } catch (Exception ex) {
            Logger.logErrorWithThrowable(TAG, ex);
        }

        return count;
    }

    /**
     * Recycles both snapshot bitmaps; the fields keep their references, so later calls find the
     * same, already recycled, objects.
     */
    private void recycleBitmap() {
        Logger.logInfo(TAG, "recycle Bitmap");

        if (listCacheBitmap != null) {
            listCacheBitmap.recycle();
        }

        if (layoutCacheBitmap != null) {
            layoutCacheBitmap.recycle();
        }
    }

    /**
     * Reloads images for visible rows, stopping at the first row without a holder or item.
     */
    private void refreshCurScreenListData() {
        BookshelfListAdapter adapter = getListViewAdapter();
        ViewGroup list = getListView();

        for (int i = 0; i < list.getChildCount(); i++) {
            BookshelfListAdapter.ViewHolder holder = (BookshelfListAdapter.ViewHolder) list.getChildAt(i).getTag();
            if (holder == null || holder.item == null) {
                break;
            }

            adapter.loadItemImage(holder);
        }
    }

    /**
     * Requeries whatever the current layout shows after periodical data changed; position -1 drops
     * any remembered row, so the list opens at the top.
     */
    private void refreshCurrentData() {
        inputMethodManager.hideSoftInputFromWindow(
                searchEditText.getApplicationWindowToken(),
                0);

        BookshelfListAdapter adapter = getListViewAdapter();
        BookshelfListView list = getListView();
        int tabId = tabStateManager.getCurrentTabId();
        AbsTabState state = tabStateManager.getTab(tabId);

        state.setListView(list);
        state.setAdapter(adapter);

        state.position = -1;
        int layoutType = state.layoutType;
        if (layoutType == LAYOUT_BASIC) {
            queryBasicListData(this, true);
            setBasicListData();

        } else if (layoutType == LAYOUT_SEARCH) {
            try {
                state.querySearchList(this, state.searchCondition);

            } catch (SQLiteFullException ex) {
                showSDCardFullDialog();
                Logger.logErrorWithThrowable(TAG, ex);
            } catch (Exception ex) {
                Logger.logErrorWithThrowable(TAG, ex);
            }
            state.setSearchListData(1);

        } else if (layoutType == LAYOUT_MARKER) {
            setBookMarkDetailAndListData(state.dataCondition, true);

        } else if (layoutType == LAYOUT_BOOK_INFO) {
            setBookInfo(this, state.dataCondition);
        }
    }

    /**
     * Dismisses the latest loading dialog, if one was made, and clears dialogShowing.
     */
    private void removeLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        dialogShowing = false;
    }

    private void removeSearchingDialog() {
        // Clearing searching here ends the isSearching block; dismissing the dialog also cancels
        // loadTask through its listener.
        searching = false;
        if (searchingDialog != null) {
            searchingDialog.dismiss();
        }
        dialogShowing = false;
    }

    /**
     * Binds the current layer starting from the remembered entry, or from position 1 when the
     * state's position is -1; the top offset is dropped when the entry resolves to the first item.
     */
    private void setBasicListData() {
        int position = 1;

        int tabId = tabStateManager.getCurrentTabId();
        AbsTabState state = tabStateManager.getTab(tabId);

        if (state.position != -1) {
            position = getPosition(state.seriesId, state.seriesName);

            if (position == FIRST_ITEM) {
                state.top = 0;
            }
        }

        state.onPositionChanged(state.layer, position);
    }

    /**
     * Fills a freshly inflated book-info header through the tab state and shows it as the header
     * of a new adapter on the book-info list; the adapter is set only when both that list and the
     * header exist.
     */
    private void setBookInfo(Context context, String markerId) {
        LayoutInflater
                li = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout markContentInfoView = null;

        try {
            markContentInfoView = (LinearLayout) li.inflate(
                    ResourceIds.LayoutIds.book_info, null);

            int tabId = tabStateManager.getCurrentTabId();
            AbsTabState state = tabStateManager.getTab(tabId);

            state.setHeaderLayout(markContentInfoView);

            state.showBookInfo(context, markerId);

        } catch (InflateException ex) {
            Logger.logErrorWithThrowable(TAG, ex);
        } catch (SQLiteFullException ex) {
            Logger.logErrorWithThrowable(TAG, ex);
            showSDCardFullDialog();
        } catch (Exception ex) {
            Logger.logErrorWithThrowable(TAG, ex);
        }

        if (bookInfoListView != null
                && markContentInfoView != null) {
            BookshelfListAdapter adapter = new BookshelfListAdapter(this, li, listItemHandler);

            adapter.headerView = markContentInfoView;
            adapter.hasHeader = true;

            bookInfoListView.setAdapter(adapter);
        }
    }

    /**
     * Opens the marker list for a content: no animation, contentId updated, header filled first.
     * When setMarkerInfo returns true the list loads in the background during the first load or
     * directly afterwards; otherwise the list is queried with a null id and input is re-enabled at
     * once.
     */
    private void setBookMarkDetailAndListData(String markerId,
                                              boolean reload) {
        animationType = -1;

        contentId = markerId;

        if (setMarkerInfo(getApplicationContext(), markerId)) {
            if (loading) {
                loadDatas();

            } else {
                setMarkerListData(getApplicationContext(), markerId, reload);
            }

        } else {
            setMarkerListData(getApplicationContext(), null, reload);
            setAllButtonEnabled(true);
            loading = false;
        }
    }

    /**
     * Clears pressed visuals of the return button, search button and search field; commonButton
     * must exist.
     */
    private void setButtonReset() {
        commonButton.returnButton.setPressed(false);
        if (searchButton != null) {
            searchButton.setPressed(false);
        }

        if (searchEditText != null) {
            searchEditText.setPressed(false);
        }
    }

    /**
     * Shows the sections for a layout and resizes the list from the layout being left. Example: a
     * tab bar of 4 + 80 + 4 = 88 pixels adds 88 to the list when entering search from the basic
     * layout, and leaving search takes the same 88 off.
     */
    private void setCurrentLayout(int layout, int previousLayout) {
        ViewGroup.MarginLayoutParams clp;
        ViewGroup.LayoutParams p;

        switch (layout) {
            case LAYOUT_BASIC:

                if (previousLayout == LAYOUT_SEARCH) {
                    clp = (ViewGroup.MarginLayoutParams) tabLayout.getLayoutParams();

                    p = listLayout.getLayoutParams();
                    // Leaving layout 2 takes the tab bar's height, margins included, off the list,
                    // because the list grows into that space elsewhere.
                    p.height -= clp.topMargin + clp.height + clp.bottomMargin;
                    listLayout.setLayoutParams(p);

                } else if (previousLayout == LAYOUT_MARKER) {
                    clp = (ViewGroup.MarginLayoutParams) tabLayout.getLayoutParams();
                    ViewGroup.MarginLayoutParams searchBarParams = (ViewGroup.MarginLayoutParams) searchBarLayout.getLayoutParams();
                    ViewGroup.MarginLayoutParams markerInfoParams = (ViewGroup.MarginLayoutParams) markerInfoLayout.getLayoutParams();

                    p = listLayout.getLayoutParams();
                    // Leaving layout 3 grows the list by the marker info area and shrinks it by the search
                    // bar and tab bar, each measured with its margins.
                    p.height += (markerInfoParams.topMargin + markerInfoParams.height + markerInfoParams.bottomMargin)
                            - (searchBarParams.topMargin + searchBarParams.height + searchBarParams.bottomMargin)
                            - (clp.topMargin + clp.height + clp.bottomMargin);
                    listLayout.setLayoutParams(p);
                }
                tabLayout.setVisibility(View.VISIBLE);
                bookInfoLayout.setVisibility(View.GONE);
                markerInfoLayout.setVisibility(View.GONE);
                listLayout.setVisibility(View.VISIBLE);
                setSearchBarVisibility(View.VISIBLE);
                break;

            case LAYOUT_BOOK_INFO:
                tabLayout.setVisibility(View.INVISIBLE);
                bookInfoLayout.setVisibility(View.VISIBLE);
                markerInfoLayout.setVisibility(View.GONE);
                listLayout.setVisibility(View.GONE);
                setSearchBarVisibility(View.GONE);
                break;

            case LAYOUT_SEARCH:

                if (previousLayout == LAYOUT_BASIC) {
                    clp = (ViewGroup.MarginLayoutParams) tabLayout.getLayoutParams();
                    p = listLayout.getLayoutParams();
                    p.height += clp.topMargin + clp.height + clp.bottomMargin;
                    listLayout.setLayoutParams(p);
                }
                listLayout.setVisibility(View.VISIBLE);
                bookInfoLayout.setVisibility(View.GONE);
                markerInfoLayout.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                setSearchBarVisibility(View.VISIBLE);
                break;

            case LAYOUT_MARKER:
                // Entering the marker layout from the basic layout sets the list height outright,
                // e.g. 1800 - 120 - 200 = 1480, skipped when isPortraitMode returns true.
                if (previousLayout == LAYOUT_BASIC && !isPortraitMode()) {
                    clp = (ViewGroup.MarginLayoutParams) headerLayout.getLayoutParams();
                    int headerHeight = clp.topMargin + clp.height + clp.bottomMargin;
                    ViewGroup.MarginLayoutParams markerInfoParams = (ViewGroup.MarginLayoutParams) markerInfoLayout.getLayoutParams();
                    p = listLayout.getLayoutParams();

                    p.height = windowHeight - headerHeight
                            - (markerInfoParams.topMargin + markerInfoParams.height + markerInfoParams.bottomMargin);
                    listLayout.setLayoutParams(p);
                }
                bookInfoLayout.setVisibility(View.GONE);
                markerInfoLayout.setVisibility(View.VISIBLE);
                listLayout.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.GONE);
                setSearchBarVisibility(View.GONE);
                break;
        }
    }

    /**
     * Paints the content area grey, copies its drawing cache into layoutCacheBitmap and shows the
     * copy in cacheImageView so translate animations can move a still image of the old screen.
     */
    private void setCurrentStateCacheImg() {
        contentLayout.setBackgroundColor(0xFFCCCCCC);

        contentLayout.setDrawingCacheEnabled(true);
        contentLayout.buildDrawingCache();

        try {
            Bitmap cache = contentLayout.getDrawingCache();

            recycleBitmap();

            layoutCacheBitmap = Bitmap.createBitmap(cache);
            cache.recycle();

            cacheImageView.setVisibility(View.VISIBLE);
            cacheImageView.setImageBitmap(layoutCacheBitmap);

        } catch (Exception ex) {
            Logger.logErrorWithThrowable(TAG, ex);
        }
    }

    /**
     * Measures the visible display frame into statusBarHeight, windowWidth and windowHeight, takes
     * the top cutout off on API 35 and later, and sets the list height to the window height minus
     * the header. Example: 2340 visible with a 140-pixel header gives a list of 2200, which is
     * also stored in listHeight.
     */
    private void setListAndBookDetailLayoutHeight() {
        if (getWindow() == null || getWindow().getDecorView() == null) {
            Logger.logDebug(TAG, "getWindow() or getDecorView() is NULL.");
            return;
        }

        Rect rect = new Rect();

        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        statusBarHeight = rect.top;
        windowWidth = rect.width();
        windowHeight = rect.height();
        if (Build.VERSION.SDK_INT >= 35) {
            if (getWindow().getDecorView().getRootWindowInsets() == null
                    || getWindow().getDecorView().getRootWindowInsets().getDisplayCutout() == null) {
                Logger.logDebug(TAG, "getRootWindowInsets() or getDisplayCutout() is NULL.");
            } else {
                DisplayCutout cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (cutout != null && cutout.getBoundingRectTop() != null) {
                    int cutoutHeight = cutout.getBoundingRectTop().bottom;
                    windowHeight -= cutoutHeight;
                }
            }
        }
        Logger.logDebug(TAG, "ScreenSize: width=" + windowWidth + ", height=" + windowHeight);
        Logger.logDebug(TAG, "StatusBarHeight: " + statusBarHeight);

        ViewGroup.MarginLayoutParams clp = (ViewGroup.MarginLayoutParams)
                headerLayout.getLayoutParams();
        int headerHeight = clp.topMargin + clp.height + clp.bottomMargin;
        clp = (ViewGroup.MarginLayoutParams) listLayout.getLayoutParams();
        clp.height = windowHeight - headerHeight;
        listHeight = listLayout.getLayoutParams().height;
    }

    /**
     * Highlights the selected row's first child, or restores its normal look; un-highlighting
     * waits while a gated dialog is showing, and then also refreshes the adapter and clears
     * selectedView.
     */
    private void setListItemSelected(boolean isSelect) {
        if (selectedView != null) {
            FrameLayout layout = (FrameLayout) selectedView;
            if (layout.getChildCount() > 0) {
                if (isSelect) {
                    layout.getChildAt(0).setBackgroundResource(ResourceIds.DrawableIds.list_item_selected);

                } else {
                    if (!dialogShowing) {
                        layout.getChildAt(0).setBackgroundResource(ResourceIds.DrawableIds.list_item_normal);
                        getListViewAdapter().notifyItemsChanged();
                        selectedView = null;
                    }
                }
            }
        }
    }

    /**
     * Binds the marker header view to the tab state and fills it; returns whether showHeaderInfo
     * reported success, and false when it threw.
     */
    private boolean setMarkerInfo(Context context, String markerId) {
        int tabId = tabStateManager.getCurrentTabId();
        AbsTabState state = tabStateManager.getTab(tabId);
        boolean isDataFull = false;

        state.setHeaderLayout(getMarkContentInfoView());

        try {

            isDataFull = state.showHeaderInfo(context, markerId);

        } catch (SQLiteFullException ex) {
            showSDCardFullDialog();
            state.clearHeader();
            Logger.logErrorWithThrowable(TAG, ex);

        } catch (Exception ex) {
            Logger.logErrorWithThrowable(TAG, ex);

        }

        return isDataFull;
    }

    /**
     * Queries and binds the marker list. The position starts at the first item, becomes the
     * remembered entry once after returning from the viewer, and after a rotation is taken from
     * the values recorded in onConfigurationChanged.
     */
    private void setMarkerListData(Context context,
                                   String markerId, boolean reload) {

        BookshelfListAdapter adapter = getListViewAdapter();
        BookshelfListView list = getListView();

        int tabId = tabStateManager.getCurrentTabId();
        AbsTabState state = tabStateManager.getTab(tabId);
        state.setListView(list);
        state.setAdapter(adapter);

        try {
            state.queryMarkerList(context, markerId, reload);

        } catch (SQLiteFullException ex) {
            showSDCardFullDialog();
            Logger.logErrorWithThrowable(TAG, ex);
        } catch (Exception ex) {
            Logger.logErrorWithThrowable(TAG, ex);
        }

        int position = FIRST_ITEM;
        if (restorePosition) {
            restorePosition = false;

            position = getPosition(state.seriesId, state.seriesName);

            if (position == FIRST_ITEM) {
                state.top = 0;
            }
        }

        // After a rotation, restore the scroll position saved in onConfigurationChanged.
        if (markerListMode && selectedItemHeight > 0) {
            position = selectedPosition;
            // The old offset is rounded down to a whole number of rows, e.g. selectedTop 250 with
            // rows of 100 gives 200.
            state.top = (selectedTop / selectedItemHeight) * selectedItemHeight;

            ViewGroup.LayoutParams p = listLayout.getLayoutParams();

            int paddingBottom = list.getPaddingBottom();
            // A row that would end below the list is pulled up to sit on its bottom edge, e.g.
            // height 1000, padding 20 and rows of 100 cap the top at 880.
            if (((p.height - paddingBottom) - selectedItemHeight + 1) < selectedTop) {
                state.top = p.height - selectedItemHeight - paddingBottom;
            }

            if (position == FIRST_ITEM) {
                state.top = 0;
            }
        }

        state.setMarkerListData(position);
        if (markerListMode) {
            setAllButtonEnabled(true);
        }

    }

    /**
     * Hides the fake list, marks the current tab and binds new data with the transition set in
     * animationType; unknown values such as -1 bind directly and re-enable input.
     */
    private void setNewListData(boolean reloadItem) {
        hideFakeList();

        BookshelfListAdapter adapter = getListViewAdapter();
        int tabId = tabStateManager.getCurrentTabId();
        setTabItemSelected(tabId);
        if (animationType == 2) {
            execListRotateAnimation(reloadItem);
        } else if (animationType == 0) {
            adapter.refreshing = true;
            setAllButtonEnabled(false);
            setListScrollBarEnabled(false);
            execListTranslateAnimation(reloadItem, true);

        } else if (animationType == 1) {
            adapter.refreshing = true;
            setAllButtonEnabled(false);
            setListScrollBarEnabled(false);
            execListTranslateAnimation(reloadItem, false);

        } else if (animationType == 3) {
            execListRotateAnimation(reloadItem);

        } else {
            queryBasicListData(this, reloadItem);
            setBasicListData();
            setAllButtonEnabled(true);
        }
    }

    /**
     * Adds the search bar and wires the search field. The bar's touch listener consumes every
     * touch on it, and touches on the field are ignored while loading or animating. The field
     * stays non-focusable until touched, so it does not take focus from the list on its own.
     */
    private void setSearchBar() {
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        LayoutInflater[] inflaterCase = new LayoutInflater[1];
        LayoutInflater li =
                (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        inflaterCase[0] = li;

        searchBarLayout.addView(getSearchBar(inflaterCase), p);

        inputMethodManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        rootLayout.setHandler(scrollCheckHandler);
        scrollView.setHandler(scrollCheckHandler);
        searchBarLayout.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
        searchButton = (ImageButton)
                findViewById(ResourceIds.ViewIds.search_button);

        searchEditText = (EditText)
                findViewById(ResourceIds.ViewIds.search_text);

        searchEditText.setText("");
        searchEditText.setFocusable(false);

        searchButton.setFocusable(false);

        searchButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        processSearch(v);
                    }
                });

        searchEditText.setOnCreateContextMenuListener(
                new View.OnCreateContextMenuListener() {

                    @Override
                    public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                                    ContextMenu.ContextMenuInfo contextMenuInfo) {
                        if (contextMenu.size() > 0) {
                            contextMenuShown = true;
                        }
                        Logger.logDebug(TAG, "onCreateContextMenu", contextMenuShown);
                    }
                });

        searchEditText.setOnTouchListener(
                new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // From the first touch on the field, size changes of the root no longer
                        // run the resize handler set in initUIComponents.
                        rootLayout.setOnViewSizeChangedListener(null);
                        if (isAnimationExecuting()
                                || isScrolling()
                                || loading) {
                            return true;
                        }
                        searchEditText.setFocusableInTouchMode(true);

                        if (event.getAction()
                                == MotionEvent.ACTION_UP) {

                            if (getResources().getConfiguration().hardKeyboardHidden
                                    == Configuration.HARDKEYBOARDHIDDEN_YES) {
                                // A touch-up after a context menu was built only clears that flag
                                // and re-enables buttons; otherwise, with the hardware keyboard
                                // hidden, the fake list is shown before the soft keyboard opens.
                                if (contextMenuShown) {
                                    contextMenuShown = false;
                                    setAllButtonEnabled(true);

                                } else {
                                    showFakeList();
                                }
                            }
                        }

                        return searchEditText.onTouchEvent(event);
                    }
                });

        searchEditText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setListItemSelected(false);
                    }
                });

        searchEditText.setOnKeyListener(
                new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (KeyEvent.KEYCODE_ENTER == keyCode
                                && event.getRepeatCount() == 0
                                && !event.isCanceled()) {
                            processSearch(v);
                        }
                        // Returning false lets the field still handle the key itself after Enter
                        // has started the search.
                        return false;
                    }
                });

        searchEditText.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        searchHasFocus = hasFocus;
                        Logger.logDebug(TAG, " mSearchText onFocusChange:", hasFocus);

                        if (hasFocus) {
                            searchEditText.setHint("");

                        } else {
                            if (getResources().getConfiguration().hardKeyboardHidden
                                    == Configuration.HARDKEYBOARDHIDDEN_YES) {
                                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                searchEditText.setFocusable(false);
                            }
                            searchEditText.setHint(getString(ResourceIds.StringIds.ML_MSG89));
                        }

                        // Focus changes are recorded only while the window has focus; if focus
                        // leaves while the window lacks it (and the book info is hidden and
                        // nothing is leaving), the keyboard is reopened later through
                        // showKeyboardPending.
                        if (windowHasFocus) {
                            searchFocused = hasFocus;
                        } else if (searchFocused && !leaving
                                && bookInfoLayout != null
                                && bookInfoLayout.getVisibility() != View.VISIBLE) {
                            showKeyboardPending = true;
                        }
                    }
                });
    }

    /**
     * Sets search bar visibility and also makes the field non-focusable, so a hidden or newly
     * shown bar never keeps keyboard focus.
     */
    private void setSearchBarVisibility(int isSearchBarVisibility) {
        if (searchBarLayout != null) {
            searchBarLayout.setVisibility(isSearchBarVisibility);
        }

        if (searchEditText != null) {
            searchEditText.setFocusable(false);
        }
    }

    private void setTabItemSelected(int tabId) {
        getTabView().setTabItemSelected(tabId);
    }

    private void setTitleBarText(String titleText) {
        getCommonButton().setTextIndicator(titleText);
    }

    /**
     * Registers two chains of view ids with the root layout, one for the content area and one
     * leading to the return button; commonButton must already exist.
     */
    private void setUigroupTouchListener() {

        List<Integer> uigroupList = new ArrayList<Integer>();
        uigroupList.add(frameLayout.getId());
        uigroupList.add(contentLayout.getId());
        uigroupList.add(scrollView.getId());
        uigroupList.add(scrollContentLayout.getId());
        uigroupList.add(searchBarLayout.getId());
        rootLayout.addHitPath(uigroupList);

        List<Integer> returnbtgroupList = new ArrayList<Integer>();
        returnbtgroupList.add(headerLayout.getId());
        returnbtgroupList.add(commonButton.getId());
        returnbtgroupList.add(commonButton.returnButton.getId());

        rootLayout.addHitPath(returnbtgroupList);
    }

    /**
     * Shows the database error dialog unless another gated dialog is up.
     */
    private void showDBOperationErrorDialog() {
        if (dialogShowing) {
            return;
        }

        Dialog dialog = getDBOperationErrorDialog();
        dialogShowing = true;
        dialog.show();
    }

    /**
     * Shows the delete confirmation unless another gated dialog is up; in marker-list mode the
     * volume keys then control the music stream, and the selected row is highlighted while the
     * dialog is open.
     */
    private void showDeleteConfirmDialog(final String markerId,
                                         final int position, final InfoEntry object) {
        if (dialogShowing) {
            return;
        }

        Dialog dialog = getDeleteConfirmDialog(markerId, position, object);
        if (MARKER_LIST_MODE.equals(mode)) {
            dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        dialogShowing = true;
        if (selectedView != null) {
            FrameLayout layout = (FrameLayout) selectedView;
            if (layout.getChildCount() > 0) {
                layout.getChildAt(0).setBackgroundResource(ResourceIds.DrawableIds.list_item_selected);
            }
        }
        dialog.show();
    }

    private void showEmptySearchResultDialog() {
        if (dialogShowing) {
            return;
        }

        Dialog dialog = getEmptySearchResultDialog();
        dialogShowing = true;

        // The dialog is not shown when the activity is finishing, but dialogShowing stays set
        // until a dismissal clears it.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Replaces the live list with a still image while the soft keyboard opens: the scroll view is
     * captured, the copy is set as its tiled background and the list hidden. State 17 lasts until
     * scrollCheckHandler sees the scroll view move and switches to 1; while animating, the fake
     * list is hidden instead.
     */
    private void showFakeList() {
        Logger.logDebug(TAG, "showFakeList");
        if ((fakeListState == 1)
                || (fakeListState == 17)) {
            return;
        }
        recycleBitmap();

        if (isAnimationExecuting()) {
            hideFakeList();
            return;
        }
        setListScrollBarEnabled(false);

        fakeListState = 17;
        searchButton.setEnabled(false);

        scrollView.setDrawingCacheEnabled(true);
        scrollView.buildDrawingCache();

        try {
            Bitmap cache = scrollView.getDrawingCache();
            listCacheBitmap = Bitmap.createBitmap(cache);
            cache.recycle();

            scrollView.destroyDrawingCache();
            scrollView.setDrawingCacheEnabled(false);

            BitmapDrawable drawable = new BitmapDrawable(getApplicationContext().getResources(), listCacheBitmap);
            drawable.setTileModeXY(
                    Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);

            scrollView.setBackground(drawable);
            listLayout.setVisibility(View.INVISIBLE);

        } catch (Exception ex) {
            Logger.logErrorWithThrowable(TAG, ex);
        }
    }

    private void showLimitDateExpiredDialog() {
        if (dialogShowing) {
            return;
        }

        Dialog dialog = getLimitDateExpiredDialog();
        dialogShowing = true;

        dialog.show();
    }

    /**
     * No loading dialog is shown in marker-list mode or the marker layout.
     */
    private void showLoadingDialog() {
        int currentTabId = tabStateManager.getCurrentTabId();
        AbsTabState currentState = tabStateManager.getTab(currentTabId);

        if (MARKER_LIST_MODE.equals(mode)
                || currentState.layoutType == LAYOUT_MARKER) {
            return;
        }

        getLoadingDialog().show();
    }

    /**
     * Opens the marker option menu; deleting passes the activity's contentId and the tab state's
     * position with the chosen entry to the confirmation dialog. menuItemSelected lets only the
     * first selection through.
     */
    private void showOptionBookmarkMenu(final InfoEntry object) {

        menuItemSelected = false;
        int tabId = tabStateManager.getCurrentTabId();
        final AbsTabState lastState = tabStateManager.getTab(tabId);
        final OptionMenu menu = getOptionBookmarkMenu();
        menu.setItemSelectListener(
                new OptionMenu.ItemSelectListener() {

                    @Override
                    public void onItemSelected(int itemId) {
                        if (menuItemSelected) {
                            return;
                        }
                        menuItemSelected = true;

                        if (itemId == 3) {
                            showDeleteConfirmDialog(contentId,
                                    lastState.position, object);
                        }
                        if (menu != null) {
                            menu.dismiss();
                        }
                    }
                });

        menu.setVisibilityListener(
                new OptionMenu.VisibilityListener() {
                    @Override
                    public void onShow() {
                        optionMenuShowing = true;

                        if (fakeListState == 1) {
                            inputMethodManager.hideSoftInputFromWindow(
                                    searchEditText.getWindowToken(),
                                    0);
                        }
                        setListItemSelected(true);

                    }

                    @Override
                    public void onHide() {
                        optionMenuShowing = false;
                        setListItemSelected(false);
                    }
                });
        menu.restoreSheet();
    }

    /**
     * Opens the book option menu: item 1's icon and title follow the favorite state, share and
     * store appear only for downloadable books, and delete only when the limit status is 0.
     * Selections are handled once and then close the menu.
     */
    private void showOptionMenu(final BookShelfApp.BookEntry entry) {

        menuItemSelected = false;
        int tabId = tabStateManager.getCurrentTabId();
        final AbsTabState lastState = tabStateManager.getTab(tabId);
        final ContentItem contentItem = entry.book;
        final OptionMenu menu = getOptionMenu();

        OptionMenuItem shortcutCancelMenuItem = menu.findItem(1);
        if (entry.selected) {
            shortcutCancelMenuItem.setIconRes(
                    ResourceIds.DrawableIds.ic_menu_unfavorite);
            shortcutCancelMenuItem.setTitle(
                    getApplicationContext().getString(
                            ResourceIds.StringIds.ML_MSG5));
        } else {
            shortcutCancelMenuItem.setIconRes(
                    ResourceIds.DrawableIds.ic_menu_favorite);
            shortcutCancelMenuItem.setTitle(
                    getApplicationContext().getString(
                            ResourceIds.StringIds.ML_MSG11));
        }

        if (DeskAppUtil.isBookDownloadable(this,
                contentItem.getContentId())) {
            menu.setItemVisible(4, true);
            menu.setItemVisible(5, true);
        } else {
            menu.setItemVisible(4, false);
            menu.setItemVisible(5, false);
        }
        if (contentItem.getLimitStatus() == 0) {
            menu.setItemVisible(3, true);
        } else {
            menu.setItemVisible(3, false);
        }
        menu.setItemSelectListener(
                new OptionMenu.ItemSelectListener() {

                    @Override
                    public void onItemSelected(int itemId) {
                        if (menuItemSelected) {
                            return;
                        }
                        menuItemSelected = true;

                        switch (itemId) {
                            case 0:
                                // Book info: the current state is pushed as history, the tab state
                                // moves to the book-info layer with the content id as data
                                // condition, and the screen slides up to the book-info list.
                                Bundle historyData =
                                        lastState.createBundle(
                                                lastState.layoutType,
                                                lastState.layer,
                                                lastState.position,
                                                lastState.top,
                                                lastState.titleBarText,
                                                lastState.dataCondition,
                                                lastState.markerId,
                                                lastState.searchCondition,
                                                0);
                                getCommonButton().pushHistory(historyData);
                                final int previousLayout = lastState.layoutType;

                                lastState.setState(LAYOUT_BOOK_INFO,
                                        LAYER_BOOK_INFO,
                                        -1, 0,
                                        getString(ResourceIds.StringIds.ML_MSG22),
                                        contentItem.getContentId(), contentItem.getAuthor(), "",
                                        "", "", 0);

                                setTitleBarText(getString(ResourceIds.StringIds.ML_MSG22));
                                execTranslateUpAnimation(getBookInfoListView());
                                setCurrentLayout(
                                        LAYOUT_BOOK_INFO,
                                        previousLayout);

                                setBookInfo(getApplicationContext(), lastState.dataCondition);
                                break;
                            case 1:
                                // Favorite toggling works on item indexes, so the 1-based list
                                // position is reduced by one.
                                changeFavorite(entry,
                                        lastState.position - 1);
                                break;
                            case 2:
                                changeSecretFlag(contentItem,
                                        lastState.position);
                                break;
                            case 3:

                                showDeleteConfirmDialog(contentItem.getContentId(),
                                        lastState.position, null);
                                break;
                            case 4:
                                DeskAppUtil.shareBookById(MarkerListApp.this, contentItem.getContentId());
                                break;
                            case 5:
                                DeskAppUtil.searchBookStoreById(MarkerListApp.this, contentItem.getContentId());
                                break;
                            default:
                                break;
                        }
                        if (menu != null) {
                            menu.dismiss();
                        }
                    }
                });

        menu.setVisibilityListener(
                new OptionMenu.VisibilityListener() {
                    @Override
                    public void onShow() {
                        optionMenuShowing = true;

                        if (fakeListState == 1) {
                            inputMethodManager.hideSoftInputFromWindow(
                                    searchEditText.getWindowToken(),
                                    0);
                        }
                        setListItemSelected(true);

                    }

                    @Override
                    public void onHide() {
                        optionMenuShowing = false;
                        setListItemSelected(false);
                    }
                });
        menu.restoreSheet();
    }

    private void showResultOverLoadDialog() {
        if (dialogShowing) {
            return;
        }

        Dialog dialog = getResultOverLoadDialog();
        dialogShowing = true;

        if (!isFinishing()) {
            dialog.show();
        }
    }

    private void showSDCardFullDialog() {
        if (dialogShowing) {
            return;
        }

        Dialog dialog = getSDCardFullDialog();
        dialogShowing = true;
        dialog.show();
    }

    private void showSearchingDialog() {
        Dialog dialog = getSearchingDialog();
        dialog.show();
    }

    /**
     * Re-enables input and focuses the search field; when a hardware keyboard is available
     * (HARDKEYBOARDHIDDEN_NO) it stops there, otherwise the fake list is shown and the soft
     * keyboard requested.
     */
    private void showSoftKeyBoard() {
        setAllButtonEnabled(true);

        if (searchEditText != null) {
            searchEditText.setFocusableInTouchMode(true);
            searchEditText.requestFocus();
        }

        if (getResources().getConfiguration().hardKeyboardHidden
                == Configuration.HARDKEYBOARDHIDDEN_NO) {
            return;
        }

        Logger.logDebug(TAG, "showSoftKeyBoard");
        showFakeList();
        inputMethodManager.showSoftInput(searchEditText, 0);
    }

    /**
     * Bounces the list to the deleted row's position using the configured delete duration.
     */
    private void startDeleteContentsAnimaition(int position) {
        BookshelfListAdapter adapter = getListViewAdapter();
        adapter.scrollAnimDuration = getResources().getInteger(ResourceIds.IntegerIds.delete_animation_duration);
        adapter.bounceToPosition(position);
    }

    /**
     * Finishes, then starts the desk activity in a new task with flags for its initial state, and
     * frees caches after the transition is set.
     */
    private void startToDeskAnimation() {
        leaving = true;
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
        }

        finish();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INITIAL_EXTRA_KEY, "");
        intent.putExtra("CloseViewerFlag", true);
        intent.setClassName(getApplicationContext(), DESK_APP_CLASS);
        intent.putExtra("SetDefaultHome", false);
        startActivity(intent);
        overridePendingTransition(0, ResourceIds.AnimationIds.fade_out_to_desk);

        clearBufferData();
        getListViewAdapter().clearBitmapCache();

        BookshelfUtil.clearBitmapCache();
        recycleBitmap();
    }

    /**
     * Opens the viewer for a marker entry in marker-list mode, storing the marker name and content
     * id as series values so getPosition can find the same marker on return. The size listener is
     * removed and leaving set before anything else.
     */
    private void startViewer(Object selectEntry) {

        if (rootLayout != null) {
            rootLayout.setOnViewSizeChangedListener(null);
        }
        leaving = true;
        Intent intent = null;

        int tabId = tabStateManager.getCurrentTabId();
        AbsTabState state = tabStateManager.getTab(tabId);

        state.seriesFlag = 0;

        if (selectEntry instanceof InfoEntry
                && MARKER_LIST_MODE.equals(mode)) {
            String markerId = ((InfoEntry) selectEntry).getName();
            state.seriesName = markerId;
            state.seriesId = contentId;
            intent = new Intent(Intent.ACTION_MAIN);
            intent.putExtra(CONTENT_ID_EXTRA, contentId);
            intent.putExtra(MARKER_ID_EXTRA, markerId);
            intent.putExtra(MODE_EXTRA, MODE_BACK);
            startViewerAnimation(intent);
        }
    }

    /**
     * The activity finishes unless it was opened from the bookshelf; restorePosition makes the
     * next marker list return to the chosen entry.
     */
    private void startViewerAnimation(Intent intent) {
        restorePosition = true;
        if (!fromBookShelf) {
            finish();
        }


        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(getApplicationContext(), VIEWER_CLASS);

        startActivity(intent);
        overridePendingTransition(
                ResourceIds.AnimationIds.viewer_enter,
                ResourceIds.AnimationIds.viewer_exit);

        clearBufferData();
        getListViewAdapter().clearBitmapCache();
        BookshelfUtil.clearBitmapCache();
        recycleBitmap();
    }

    /**
     * Clears tab buffers and leaves for the desk; startToDeskAnimation clears them again after
     * finishing.
     */
    private void toDesk() {
        clearBufferData();
        startToDeskAnimation();
    }

    /**
     * D-pad up and down are swallowed while a menu, animation, scroll, search, book info or shown
     * fake list is active; other keys go through as usual.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
                || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN))
                && (optionMenuShowing || isAnimationExecuting() || isScrolling()
                || isSearching() || bookInfoLayout.getVisibility() == View.VISIBLE
                || fakeListState == 1)) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Trackball events are swallowed under the same conditions as D-pad keys.
     */
    @Override
    public boolean dispatchTrackballEvent(
            MotionEvent ev) {
        if (optionMenuShowing || isAnimationExecuting() || isScrolling()
                || isSearching() || bookInfoLayout.getVisibility() == View.VISIBLE
                || fakeListState == 1) {
            return true;
        } else {
            return super.dispatchTrackballEvent(ev);
        }
    }

    /**
     * Restores the live list after a fake list: the row highlight and selection are reset, the
     * search field loses focusability when the hardware keyboard is hidden, and the scroll view's
     * snapshot background is removed.
     */
    public void hideFakeList() {
        if (fakeListState == 0) {
            return;
        }

        if (selectedView != null) {
            FrameLayout layout = (FrameLayout) selectedView;

            if (layout.getChildCount() > 0) {
                layout.getChildAt(0).setBackgroundResource(ResourceIds.DrawableIds.list_item_normal);
            }
            selectedView = null;
        }

        if (getResources().getConfiguration().hardKeyboardHidden
                == Configuration.HARDKEYBOARDHIDDEN_YES) {
            searchEditText.setFocusable(false);
        }

        scrollView.setBackground(null);
        listLayout.setVisibility(View.VISIBLE);
        fakeListState = 0;
    }

    /**
     * Runs on configuration changes. The soft keyboard is reopened when the hardware keyboard
     * became hidden with the search field focused. In marker-list mode the selection or top row is
     * recorded, all views are rebuilt, and the markers are bound again from markerCache, or
     * queried when the cache is empty.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.logDebug(TAG, "onConfigurationChanged:newConfig.hardKeyboardHidden",
                newConfig.hardKeyboardHidden);

        if (Configuration.HARDKEYBOARDHIDDEN_YES == newConfig.hardKeyboardHidden && searchHasFocus) {
            showSoftKeyBoard();
        }
        if (markerListMode) {

            // With a dialog or menu open for a row, that row's offset, height and position are
            // kept and restoreSelection set, so it is highlighted again after the rebuild.
            if ((dialogShowing || optionMenuShowing) && selectedView != null) {
                restoreSelection = true;
                selectedTop = selectedView.getTop();
                selectedItemHeight = selectedView.getHeight();
                selectedPosition = getItemPosition(selectedView);

                Logger.logDebug(TAG, "mSelectedPositon:", selectedPosition);

            } else {
                BookshelfListView listView = getListView();

                if (listView.getChildCount() > 1) {

                    View childAt = listView.getChildAt(0);
                    // A first child cut off above the padding is partly hidden, so the second
                    // child gives the row to return to, with offset 0.
                    if (childAt.getTop() < listView.getPaddingTop()) {
                        childAt = listView.getChildAt(1);
                    }

                    selectedTop = 0;
                    selectedItemHeight = childAt.getHeight();

                    selectedPosition = getItemPosition(childAt);
                }
                restoreSelection = false;
            }


            reinitializing = true;

            initUIComponents();

            setAllButtonEnabled(false);

            loading = false;
            setCurrentLayout(LAYOUT_MARKER, LAYOUT_BASIC);

            setTitleBarText(getString(ResourceIds.StringIds.ML_MSG42));

            int tabId = tabStateManager.getCurrentTabId();
            AbsTabState st = tabStateManager.getTab(tabId);
            // An empty cache queries again and refills the cache; otherwise the cached markers are
            // put into the new tab state and bound without reloading.
            if (markerCache == null || markerCache.length == 0) {
                setBookMarkDetailAndListData(contentId, true);
                markerCache = st.markers;

            } else {
                st.markers = markerCache;
                setBookMarkDetailAndListData(contentId, false);
            }

            reinitializing = false;

            showScrollbar();

            if (bookmarkOptionMenu != null) {
                bookmarkOptionMenu.rebuild();
            }
        }
    }

    /**
     * fromBookShelf is read before super.onCreate; the SD card receiver and a USER_PRESENT
     * receiver, which shows the scrollbar after unlock, are registered for the activity's
     * lifetime.
     */
    @Override
    public void onCreate(Bundle bundle) {

        Logger.logInfo(TAG, "onCreate");
        fromBookShelf = getIntent().getBooleanExtra(
                FROM_BOOKSHELF_EXTRA, false);

        super.onCreate(bundle);

        SdCardStateMonitor.registerSdCardReceiver(this);

        initUIComponents();

        needInit = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.USER_PRESENT");
        userPresentReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                showScrollbar();
            }
        };
        registerReceiver(userPresentReceiver, filter);
        Logger.logInfo(TAG, "Max Memory:", Runtime.getRuntime().maxMemory());
    }

    /**
     * Unregisters what onCreate registered and closes every dialog and menu.
     */
    @Override
    protected void onDestroy() {

        Logger.logInfo(TAG, "onDestroy");

        super.onDestroy();

        SdCardStateMonitor.unregisterSdCardReceiver(this);
        SdCardStateMonitor.dismissDialog();

        closeAllDialogs();

        if (userPresentReceiver != null) {
            unregisterReceiver(userPresentReceiver);
        }
        loadTask = null;
    }

    /**
     * The first press of the menu key is consumed here and handled in onKeyUp; a long press of the
     * search key is consumed without action.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_MENU
                && !event.isCanceled()) {
            if (event.getRepeatCount() == 0) {
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH
                && !event.isCanceled()) {
            if (event.getRepeatCount() == 1
                    && event.isLongPress()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears pressed visuals on every key release. Apps targeting below ECLAIR get default
     * handling; otherwise back, menu and search are handled on release, each ignored while the
     * screen is busy.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        setButtonReset();

        int sdk = getApplicationInfo().targetSdkVersion;
        if (sdk < Build.VERSION_CODES.ECLAIR) {
            return super.onKeyUp(keyCode, event);
        }

        if (KeyEvent.KEYCODE_BACK == keyCode
                && event.isTracking()
                && !event.isCanceled()
                && event.getRepeatCount() == 0) {

            if (loading || isAnimationExecuting() || isScrolling()
                    || isSearching()) {
                return true;
            }

            // When only the soft keyboard was closed, go back after the fake list is hidden.
            if (searchEditText != null
                    && inputMethodManager.hideSoftInputFromWindow(
                    searchEditText.getApplicationWindowToken(),
                    0)
                    && getResources().getConfiguration().hardKeyboardHidden
                    == Configuration.HARDKEYBOARDHIDDEN_YES) {
                backPending = true;
                return true;
            }

            back(null);
            return true;

        } else if (KeyEvent.KEYCODE_MENU == keyCode
                && !event.isCanceled()
                && event.getRepeatCount() == 0) {

            if (loading || isAnimationExecuting()
                    || isScrolling() || isSearching()) {
                return true;
            }

            // No option menu opens while the fake list is shown or being shown.
            if (fakeListState == 1
                    || fakeListState == 17) {
                return true;
            }
            if (hasOptionMenuTarget()) {
                Object object = ((BookshelfListAdapter.ViewHolder) selectedView.getTag()).item;

                if (object instanceof BookShelfApp.BookEntry) {

                    BookShelfApp.BookEntry
                            bookEntry = (BookShelfApp.BookEntry) object;
                    // An expired book opens the expiry dialog instead of the option menu.
                    if (isLimitDateExpired(bookEntry.book)) {
                        showLimitDateExpiredDialog();
                        return true;
                    }
                    showOptionMenu(bookEntry);

                } else if (object instanceof InfoEntry) {
                    showOptionBookmarkMenu((InfoEntry) object);
                }
            }
            return true;

        } else if (KeyEvent.KEYCODE_SEARCH == keyCode
                && event.isTracking()
                && !event.isCanceled()
                && event.getRepeatCount() == 0) {
            int currentTabId = tabStateManager.getCurrentTabId();
            AbsTabState currentState = tabStateManager.getTab(currentTabId);

            if (isAnimationExecuting() || isScrolling()
                    || loading) {
                return true;
            }
            int layoutType = currentState.layoutType;
            // The search key opens the keyboard only outside the book-info and marker layouts and
            // outside marker-list mode, with the selected row shown as focused.
            if (layoutType != LAYOUT_BOOK_INFO && layoutType != LAYOUT_MARKER
                    && !MARKER_LIST_MODE.equals(mode)) {
                if (selectedView != null) {
                    FrameLayout layout = (FrameLayout) selectedView;
                    if (layout.getChildCount()
                            > 0) {
                        layout.getChildAt(0)
                                .setBackgroundResource(ResourceIds.DrawableIds.list_item_focused);
                    }
                }
                showSoftKeyBoard();
            }
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Stores the new intent so getParamTarget reads its extras in onStart, and requests full
     * initialization.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        Logger.logInfo(TAG, "onNewIntent");

        super.onNewIntent(intent);
        setIntent(intent);
        needInit = true;
    }

    /**
     * Clearing needInit makes the next onStart take the lighter path; tab id and history are saved
     * only when the screen was opened from the bookshelf.
     */
    @Override
    protected void onPause() {

        Logger.logInfo(TAG, "onPause");

        super.onPause();

        needInit = false;

        if (fromBookShelf) {
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            Stack<Bundle> historyStack = commonButton.getHistoryStack();

            int tabId = tabStateManager.getCurrentTabId();
            tabStateManager.saveTabId(tabId, pref);

            int currentTabId = tabStateManager.getCurrentTabId();
            AbsTabState currentState = tabStateManager.getTab(currentTabId);
            currentState.saveHistory(pref, historyStack);
        }
    }

    /**
     * Returning from the viewer clears leaving. A changed SD card state shows its dialog and stops
     * here. Outside marker-list mode history is restored and the list refreshed when periodical
     * data changed; changeFlags is then reset.
     */
    @Override
    protected void onResume() {

        Logger.logInfo(TAG, "onResume");

        setVisible(true);

        if (restorePosition) {
            leaving = false;
        }

        super.onResume();

        if (SdCardStateMonitor.isSdCardStateChanged()) {
            SdCardStateMonitor.showSdCardDialog(this);
            return;
        }

        if (!MARKER_LIST_MODE.equals(mode)) {
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            int tabId = tabStateManager.getCurrentTabId();
            AbsTabState state = tabStateManager.getTab(tabId);
            state.restoreHistory(pref, getCommonButton().getHistoryStack());

            if ((changeFlags & CONTENT_CHANGED_FLAG) == CONTENT_CHANGED_FLAG) {
                Logger.logInfo(TAG, "periodical data is changed");
                clearBufferData();
                refreshCurrentData();
            } else {
                Logger.logInfo(TAG, "periodical data is not changed");
            }

        } else {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        changeFlags = 0;
    }

    @Override
    public void onSdCardStateChanged() {

        // Cancels whatever load is running so it does not keep reading storage after the card
        // state changed.
        if (loadTask != null) {
            Logger.logDebug(TAG, "onSdcardStateChanged canceled!");
            loadTask.cancel(true);
        }
    }

    /**
     * Reads the intent, applies orientation and disables input, then schedules initBookShelfByMode
     * after the init delay. Full initialization also registers the periodical data observer; the
     * lighter path puts the saved list height back and empties the adapter before scheduling.
     */
    @Override
    protected void onStart() {

        Logger.logInfo(TAG, "onStart");

        super.onStart();

        if (SdCardStateMonitor.isSdCardStateChanged()) {
            SdCardStateMonitor.showSdCardDialog(this);
            return;
        }

        getParamTarget();
        applyMarkerListOrientation();

        setAllButtonEnabled(false);

        leaving = false;
        if (needInit) {
            Message msg = new Message();
            initHandler.sendMessageDelayed(
                    msg, getResources().getInteger(ResourceIds.IntegerIds.init_delay));
            periodicDataObserver = new PeriodicDataObserver();
            getContentResolver().registerContentObserver(
                    ContentProviderUtils.PERIODICAL_DOWNLOADED_URI, false, periodicDataObserver);
        } else {

            ViewGroup.LayoutParams p = listLayout.getLayoutParams();

            p.height = listHeight;

            BookshelfListAdapter adapter = getListViewAdapter();
            adapter.clearItems();

            Message msg = new Message();
            initHandler.sendMessageDelayed(
                    msg, getResources().getInteger(ResourceIds.IntegerIds.init_delay));
        }
    }

    /**
     * Unregisters the observer, drops the marker cache, cancels the load task and closes the
     * search result dialogs.
     */
    @Override
    protected void onStop() {

        Logger.logInfo(TAG, "onStop");

        super.onStop();

        if (periodicDataObserver != null) {
            getContentResolver().unregisterContentObserver(periodicDataObserver);
        }

        if (markerCache != null) {
            markerCache = null;
        }

        if (null != loadTask) {
            loadTask.cancel(true);
        }
        loadTask = null;

        if (emptySearchResultDialog != null) {
            emptySearchResultDialog.dismiss();
        }

        if (resultOverLoadDialog != null) {
            resultOverLoadDialog.dismiss();
        }

        setVisible(false);
    }

    /**
     * Records window focus for the search field's focus listener.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowHasFocus = hasFocus;
        Logger.logDebug(TAG, "onWindowFocusChanged:", hasFocus);
    }

    /**
     * Leaves for the desk when the id is "SD"; a null id is treated as empty and the name array is
     * not read.
     */
    public void saveStatusToExStatusManagerModule(String appID, String[][] name) {

        appID = (appID == null) ? "" : appID;

        if (appID.equals("SD")) {
            startToDeskAnimation();
        }
    }

    /**
     * The return button follows the flag in every mode; tabs, search button and search field
     * follow it only outside marker-list mode. Disabling drops the field's focusability, while
     * enabling only allows focus by touch again.
     */
    public void setAllButtonEnabled(boolean enabled) {
        Logger.logInfo(TAG, "setAllButtonEnabled:", enabled);
        getCommonButton().setReturnEnabled(enabled);

        if (!MARKER_LIST_MODE.equals(mode)) {
            getTabView().setTabItemEnabled(
                    tabStateManager.getCurrentTabId(), enabled);

            if (searchButton != null) {
                searchButton.setEnabled(enabled);
            }

            if (searchEditText != null) {
                if (enabled) {
                    searchEditText.setFocusableInTouchMode(true);
                } else {
                    searchEditText.setFocusable(false);
                }
            }
        }
    }

    /**
     * Acts on the book-info list in the book-info layout and on the main list otherwise, and shows
     * the scrollbars right away.
     */
    public void setListScrollBarEnabled(boolean enabled) {
        Logger.logInfo(TAG, "setListScrollBarEnabled:", enabled);

        BookshelfListView listView = null;

        int currentTabId = tabStateManager.getCurrentTabId();
        AbsTabState currentState = tabStateManager.getTab(currentTabId);
        if (currentState.layoutType == LAYOUT_BOOK_INFO) {
            listView = getBookInfoListView();
        } else {
            listView = getListView();
        }

        listView.setVerticalScrollBarEnabled(enabled);
        listView.setHorizontalScrollBarEnabled(enabled);

        listView.setScrollbarFadingEnabled(enabled);

        listView.showScrollBars();
    }

    /**
     * Recomputes the scroll range: trimScrollRange is true when the items are at least as tall as
     * the list, e.g. 9 rows of 120 = 1080 against a 1000-pixel list. Nothing is recomputed while
     * the adapter is refreshing, and the scrollbars are enabled at the end.
     */
    public void showScrollbar() {
        Logger.logInfo(TAG, "showScrollbar");
        int currentTabId = tabStateManager.getCurrentTabId();
        AbsTabState currentState = tabStateManager.getTab(currentTabId);

        EBookListView listView = null;
        if (currentState.layoutType == LAYOUT_BOOK_INFO) {
            listView = getBookInfoListView();
            listView.trimScrollRange = true;
            listView.customScrollBar = false;

        } else {
            EBookListView list = getListView();
            BookshelfListAdapter adapter = getListViewAdapter();

            if (list != null
                    && !adapter.isRefreshing) {
                ViewGroup.MarginLayoutParams clp
                        = (ViewGroup.MarginLayoutParams) listLayout.getLayoutParams();

                if (adapter.items != null
                        && (clp.height)
                        <= (list.itemHeight
                        * adapter.items.length)) {
                    list.trimScrollRange = true;

                } else {
                    list.trimScrollRange = false;
                }
                list.customScrollBar = true;
            }

            listLayout.getLayoutParams();

            if (list != null) {
                list.scrollOffset = 0;
            }
        }
        setListScrollBarEnabled(true);
    }

    /**
     * Ignored while busy. Stores the trimmed search text and the tapped position, then opens the
     * next layer for books of content type 5 and for items that are neither books nor markers, or
     * the viewer for other books and markers.
     */
    private AdapterView.OnItemClickListener itemClickListener =

            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick
                        (
                                AdapterView<?> parent, View view, int position, long id) {

                    if (isAnimationExecuting() || isSearching()
                            || isScrolling() || view == null) {
                        return;
                    }
                    AbsTabState state = tabStateManager.getTab(tabStateManager.getCurrentTabId());
                    String searchText = searchEditText != null ? searchEditText.getText().toString().trim() : "";
                    state.searchId = (null == searchText || "".equals(searchText.trim()))
                            ? "" : searchText;
                    state.position = position;
                    state.top = 0;
                    BookshelfListAdapter.ViewHolder vh = (BookshelfListAdapter.ViewHolder) view.getTag();
                    if (vh != null) {
                        Object object = vh.item;
                        if (object != null) {
                            if (object instanceof BookShelfApp.BookEntry) {
                                if (((BookShelfApp.BookEntry) object).book.getContentType() == 5) {
                                    getListView().setSelection(1);
                                    enterNextLayer(object);
                                } else {
                                    selectedView = view;
                                    startViewer(object);
                                }
                            } else if (object instanceof InfoEntry) {
                                selectedView = view;
                                startViewer(object);
                            } else {
                                getListView().setSelection(1);
                                enterNextLayer(object);
                            }
                        }
                    }
                }
            };
    /**
     * Keeps the tab state's position and selectedView in step with key or trackball selection;
     * ignored while an option menu is open.
     */
    AdapterView.OnItemSelectedListener onItemSelectedListener =
            new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (optionMenuShowing) {
                        return;
                    }
                    if (view == null) {
                        return;
                    }
                    Logger.logDebug(TAG, "onItemSelected");

                    AbsTabState state = tabStateManager.getTab(tabStateManager.getCurrentTabId());
                    state.position = position;

                    BookshelfListAdapter.ViewHolder vh = (BookshelfListAdapter.ViewHolder) view.getTag();
                    if (vh != null) {
                        Object object = vh.item;
                        if (object != null) {
                            selectedView = view;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            };
    /**
     * For lists without a header, a fling that comes to rest checks for an overscroll bounce, and
     * a touch scroll refreshes the rows and keeps the selection at position 1 near the top. Any
     * fling or touch scroll sets isRefreshing and disables input until scrollStopListener clears
     * it.
     */
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            BookshelfListAdapter adapter = getListViewAdapter();

            if (!adapter.hasHeader) {
                BookshelfListView listView = getListView();
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                        if (listView.overscrollState == AbsListView.OnScrollListener
                                .SCROLL_STATE_FLING) {
                            listView.checkBounce();
                        }
                        break;
                    default:
                        listView.overscrollState = scrollState;
                        if (scrollState
                                == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                            adapter.notifyDataSetChanged();

                            if (listView.getFirstVisiblePosition() <= 1) {
                                listView.setSelection(1);
                            }
                        }
                        break;
                }
            }
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    Logger.logDebug(TAG, "SCROLL_STATE_FLING");

                    adapter.isRefreshing = true;

                    showScrollbar();

                    setAllButtonEnabled(false);
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    Logger.logDebug(TAG, "SCROLL_STATE_TOUCH_SCROLL");
                    adapter.isRefreshing = true;

                    showScrollbar();

                    setAllButtonEnabled(false);
                    break;
            }
        }

        @Override
        public void onScroll
        (
                AbsListView view, int firstVisibleItem,

                int visibleItemCount, int totalItemCount) {
        }

    };
    /**
     * Opens the row's option menu. Multi-touch and missing touch events are ignored, and the row
     * is first scrolled fully into view. Returns false for books of content type 5 and for unknown
     * items, leaving the long press unconsumed.
     */
    private AdapterView.OnItemLongClickListener
            onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent,
                                       View view, int position, long id) {

            if (isScrolling() || isAnimationExecuting()
                    || isSearching()) {
                return true;
            }

            if (lastTouchEvent == null
                    || lastTouchEvent.getPointerCount() > 1) {
                return true;
            }

            if (view == null) {
                return true;
            }

            BookshelfListView listView = getListView();

            listView.listenerNotified = true;
            listView.resetSelection = true;

            int lastPosition = listView.getLastVisiblePosition();
            int lastCurrentChildHeightOut =
                    view.getBottom() - listView.getHeight() + listView.getPaddingBottom();
            int firstCurrentChildHeightOut = view.getTop();
            // Scroll the pressed row fully into view before showing the menu.
            if (firstCurrentChildHeightOut < 0) {

                // A row cut off at the top is moved to offset 0; a last row cut off at the bottom
                // is lined up with the bottom edge, e.g. list 1000, padding 20 and row 100 give
                // offset 880.
                listView.setSelectionFromTop(position, 0);
            } else {
                if (lastCurrentChildHeightOut > 0
                        && position == lastPosition) {
                    listView.setSelectionFromTop(position, listView.getHeight()
                            - view.getHeight() - listView.getPaddingBottom());

                }
            }


            AbsTabState state = tabStateManager.getTab(tabStateManager.getCurrentTabId());
            state.position = position;

            BookshelfListAdapter.ViewHolder vh = (BookshelfListAdapter.ViewHolder) view.getTag();
            if (vh != null) {
                Object object = vh.item;
                if (object != null) {
                    selectedView = null;

                    if (object instanceof BookShelfApp.BookEntry) {

                        BookShelfApp.BookEntry
                                bookEntry = (BookShelfApp.BookEntry) object;
                        ContentItem contentItem = bookEntry.book;
                        if (contentItem.getContentType() == 5) {
                            return false;
                        }
                        selectedView = view;
                        if (isLimitDateExpired(contentItem)) {
                            showLimitDateExpiredDialog();
                            return true;
                        }
                        showOptionMenu(bookEntry);

                    } else if (object instanceof InfoEntry) {
                        InfoEntry selectEntry = (InfoEntry) object;
                        selectedView = view;
                        showOptionBookmarkMenu(selectEntry);
                    } else {
                        return false;
                    }
                }
            }
            return true;
        }

    };
    /**
     * Called when scrolling stops; clears isRefreshing and re-enables input.
     */
    private EBookListView.ScrollStopListener
            scrollStopListener = new EBookListView.ScrollStopListener() {

        @Override
        public void onScrollStop() {
            Logger.logInfo(TAG, "SCROLL_STATE_IDLE");

            getListViewAdapter().isRefreshing = false;
            setAllButtonEnabled(true);
        }
    };
    /**
     * Receives the delayed message posted from onStart and runs the mode-dependent initialization.
     */
    private Handler initHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            initBookShelfByMode();
        }
    };
    /**
     * Stores the latest event for the long-click check and consumes touches while rebuilding,
     * animating or searching, so the list ignores them.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (reinitializing) {
                return true;
            }

            lastTouchEvent = event;

            getListView().setLongClickable(true);

            if (isAnimationExecuting() || isSearching()) {
                return true;
            }
            return false;
        }
    };
    /**
     * Ignores the history bundle and leaves for the desk on every press of the return button.
     */
    private CommonButton.ReturnClickListener returnClickListener = new CommonButton.ReturnClickListener() {
        @Override
        public void onReturnClick(Bundle historyData) {


            commonButton.returnButton.setPressed(false);

            startToDeskAnimation();

        }
    };
    /**
     * Receives messages from the root layout and scroll view. Scroll back at zero hides the fake
     * list, then runs a pending desk exit, back step or search; a back step returns before the
     * search and keyboard checks. A scroll view that moved while state 17 was set moves the fake
     * list to state 1 and re-enables input.
     */
    private Handler scrollCheckHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int position = scrollView.getScrollY();

            if (position == 0) {
                if (getResources().getConfiguration().hardKeyboardHidden
                        == Configuration.HARDKEYBOARDHIDDEN_YES) {
                    searchEditText.clearFocus();
                }
                hideFakeList();
                fakeListState = 0;

                if (toDeskPending) {
                    toDeskPending = false;
                    toDesk();
                }

                if (backPending) {
                    backPending = false;
                    back(null);
                    return;
                }

                if (searchPending) {
                    doSearch(searchEditText.getText().toString().trim());
                    searchPending = false;
                }

            } else {
                if (fakeListState == 17) {
                    fakeListState = 1;
                    setAllButtonEnabled(true);
                }
            }

            if (showKeyboardPending) {
                showSoftKeyBoard();
                showKeyboardPending = false;
            }
        }
    };
    /**
     * Handler passed to the list adapter. msg.arg1 is an adapter position; for a book entry it
     * opens the marker layout for that content, pushing history first. Expired books show the
     * expiry dialog even while busy; other messages are ignored while busy.
     */
    public Handler listItemHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            BookshelfListAdapter adapter = getListViewAdapter();
            Object object = adapter.getItem(msg.arg1);

            if (object instanceof BookShelfApp.BookEntry) {

                BookShelfApp.BookEntry bookEntry = (BookShelfApp.BookEntry) object;
                ContentItem contentItem = bookEntry.book;

                if (isLimitDateExpired(contentItem)) {
                    showLimitDateExpiredDialog();
                    return;
                }

                if (isAnimationExecuting() || isSearching()
                        || isScrolling()) {
                    return;
                }

                AbsTabState state = tabStateManager.getTab(
                        tabStateManager.getCurrentTabId());
                state.position = msg.arg1;

                String searchText = searchEditText.getText().toString();
                if (searchText == null
                        || "".equals(searchText.trim())) {
                    searchText = "";
                }
                state.searchCondition = searchText;
                Bundle historyData =
                        state.createBundle(state.layoutType,
                                state.layer,
                                state.position,
                                0, state.titleBarText,
                                state.dataCondition, state.markerId,
                                searchText, 0);

                getCommonButton().pushHistory(historyData);

                String markerId = "";
                // In the search layout the book's author is stored as marker id; other layouts
                // store an empty string.
                if (state.layoutType == LAYOUT_SEARCH) {
                    markerId = contentItem.getAuthor();
                }

                setTitleBarText(getString(ResourceIds.StringIds.ML_MSG42));

                BookshelfListView list = getListView();
                execTranslateUpAnimation(list);

                final int previousLayout = state.layoutType;

                setCurrentLayout(
                        LAYOUT_MARKER,
                        previousLayout);

                state.setState(LAYOUT_MARKER,
                        LAYER_MARKER,
                        -1, 0,
                        getString(ResourceIds.StringIds.ML_MSG42),
                        contentItem.getContentId(), markerId,
                        searchText, "", "", 0);

                setBookMarkDetailAndListData(state.dataCondition, true);
            }
        }
    };
    /**
     * After each list layout pass in marker-list mode, tries to highlight the row recorded before
     * a rebuild.
     */
    BookshelfListView.OnLayoutUpdatedListener onLayoutUpdatedListener =
            new BookshelfListView.OnLayoutUpdatedListener() {
                @Override
                public void onLayoutUpdated() {

                    if (!markerListMode) {
                        return;
                    }
                    restoreSelectedItem();

                }
            };
}
