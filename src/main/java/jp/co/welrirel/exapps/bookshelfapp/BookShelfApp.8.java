package jp.co.welrirel.exapps.bookshelfapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteFullException;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import java.util.Stack;

import app.log.Logger;
import jp.co.welrirel.appparts.commonbutton.CommonButton;
import jp.co.welrirel.bsfw.cmc.dbaccess.CancelSignal;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.serversync.apis.ServerTimeChecker;
import jp.co.welrirel.exapps.bookshelfapp.tab.AbsTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.TabStateManager;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.util.EBookListView;
import jp.co.welrirel.util.R;
import jp.co.welrirel.util.SdCardStateMonitor;

/**
 * Bookshelf screen that loads title, series, marker and search lists per tab on background tasks;
 * cancels those tasks when the SD card state changes or the activity stops.
 */
public class BookShelfApp extends BaseActivity implements SdCardStateMonitor.SdCardStateListener {
    public int mListLayoutHeight;
    private boolean mIsQuitAnimating;
    private LinearLayout mListLayout;
    private CommonButton mCommonButton;
    private ImageButton mSearchButton;
    private AlertDialog mEmptySearchResultDialog;
    private AlertDialog mResultOverLoadDialog;
    private String mMode;
    private String mContentsId;
    private TabStateManager mTabStateProcess;
    private AsyncTask<Void, Void, Integer> mTask;
    private PeriodicalDataObserver mPeriodicalDataObserver;
    private boolean mIsCreated;
	private boolean mIsStartViewer;
    private boolean mIsPaused;
    private boolean mIsSaveHistoryData;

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
            	currentTab.querySearchListData(BookShelfApp.this, searchWord, dbAccess);
            }
            catch(SQLiteFullException e)
            {
            	// Storage-full errors are only flagged here; the dialog must be shown from the UI
            	// thread in onProgressUpdate.
            	sdCardFull = true;
            	Logger.logErrorWithThrowable(TAG, e);
            }
            catch(Exception e)
            {
            	Logger.logErrorWithThrowable(TAG, e, "AsyncTask is still executing");
            }


            // Results are applied to the views in onProgressUpdate on the UI thread;
            // doInBackground only fills the tab's data, and still publishes after a caught
            // exception so the list is refreshed and the full-storage dialog can appear.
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
            // A cancelled search leaves the list untouched; the dialog and buttons are restored by
            // onCancelled.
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

			// Layout type 2 is the search result list. Coming from another list, the current
			// position is pushed to history so Return can go back to it; searching again from a
			// result list pushes nothing.
			if(currentTab.layoutType != 2)
			{
				setTitleBarText(getString(R.string.SEARCH_RESULT_TITLE));
				execTranslateUpAnimation(listView);

				int itemIndex = 0;
				int top = 0;
				String id = "";
				if (listView.getChildCount() > 0) {
					// The first child counts as scrolled out when its bottom sits exactly on the
					// top padding, so the anchor becomes the next row and its top offset.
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
					// The id comes from the row before the anchor index; with no children it stays
					// empty and the series flag is reset to 0.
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
				currentTab.setState(2,
						3,
						-1,
						0,
						getString(R.string.SEARCH_RESULT_TITLE),
						id, "", searchWord,
						"", "", 0);

				// The previous layout type is passed so the layout switch can animate from the old
				// list.
				setCurrentLayout(2, prevLayoutType);
			}
			else
			{
				// Re-searching within results drops the old result objects before the new state is
				// set, keeping the previous data condition.
				clearSearchResultObj();
				currentTab.setState(2,
						3,
						-1,
						0,
						getString(R.string.SEARCH_RESULT_TITLE),
						currentTab.dataCondition, "", searchWord,
						"", "", 0);
			}

			currentTab.setListView(listView);
			currentTab.setListAdapter(listAdapter);
			currentTab.applySearchList(1);
        	Object[] items = listAdapter.items;
        	// 0 hits shows the empty result dialog; 200 or more shows the overload dialog. A null
        	// item array shows neither.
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
			if(currentTab.layoutType != 2)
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
            currentTab.setListAdapter(listAdapter);

            // Cached bitmaps are dropped before every reload so stale covers are not shown for the
            // new list.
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
            } else if(currentTab.layoutType == 0 && !dbAccess.isCancelled()) {
            	if ("TitleList".equals(mMode))
            	{
            		try{
                		// In title list mode, expired contents are removed only when the server
                		// time check returns 0.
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

            	// Checked again because the time check and cleanup may run long enough for the
            	// task to be cancelled meanwhile.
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
            } else if (2 == currentTab.layoutType && !dbAccess.isCancelled()) {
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
            // Cleared on both finish and cancel so the first-load state never outlives one load
            // attempt.
            mIsFirstInitList = false;
            removeLoadingDialog();

            int currentTabId = mTabStateProcess.getCurrentTabId();
            AbsTabState currentTab = mTabStateProcess.getTab(currentTabId);

            // Scrollbars are set up after loading only for layout 3 and marker mode; they run
            // through the handler so the list is laid out first.
            if (3 == currentTab.layoutType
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
            currentTab.setListAdapter(listAdapter);

            if ("MarkerList".equals(mMode)) {
                currentTab.applyMarkerList(1);
                mIsFirstInitList = false;
                return;
            }

            switch(currentTab.layoutType)
            {
            	case 0:
            		setBasicListData();
            		break;
            	case 2:
            	{
            		// A computed position of 1 means the first row, so any saved pixel offset is
            		// reset to 0.
            		int posInList = getPosition(currentTab.seriesId, currentTab.seriesName);
            		//Set offset to zero
    				if (posInList == 1) {
    					currentTab.top = 0;
    				}

            		currentTab.applySearchList(posInList);
            		break;
            	}
            	default:
            	{
            		int posInList = 1;

            		// Position -1 means no saved position; the list then starts at row 1 with the
            		// stored offset kept.
            		if (currentTab.position != -1) {
	            		posInList = getPosition(currentTab.seriesId, currentTab.seriesName);
	            		//Set offset to zero
        				if (posInList == 1) {
        					currentTab.top = 0;
        				}
            		}

            		currentTab.applyMarkerList(posInList);
            		break;
    			}
            }
        }

        @Override
        protected void onCancelled() {
            Logger.logDebug(TAG, "onCancelled");
            super.onCancelled();
            setAllButtonEnabled(true);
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

    private Handler mShowScrollbarHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showScrollbar();
        }
    };


    public static class ContentsKeyPair {
        public String contentsId;
        public String folderName;
    }

    public static class SearchResult {
        public boolean checked;
        public ContentItem content;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.logInfo("BookShelfApp", "onNewIntent");
        super.onNewIntent(intent);
        // The new intent replaces the stored one so getParamTarget in onStart reads the latest
        // parameters; mIsCreated makes onStart load data again.
        setIntent(intent);
        mIsCreated = true;
    }

    @Override
    protected void onPause() {
        Logger.logInfo("BookShelfApp", "onPause");

        super.onPause();
        mIsCreated = false;
        mIsPaused = true;
        // Marker mode keeps no history, so nothing is saved.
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
        Logger.logInfo("BookShelfApp", "onResume");
        setVisible(true);
        super.onResume();
        // Returning from the viewer restores the list height, clears items and reloads in "back"
        // mode.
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

        // A changed SD card state shows the card dialog and skips history restore and refresh.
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
        // Cancelling also marks the task's CancelSignal so database access stops.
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
        // Buttons stay disabled until the delayed load task finishes and re-enables them.
        setAllButtonEnabled(false);
        if(mIsCreated)
        {
            Message msg = new Message();
            // Loading is posted with a delay from resources instead of run inline in onStart.
            loadDatasHandler.sendMessageDelayed(msg, getResources().getInteger(R.integer.DELAY_MS));

            // The observer is registered only on a fresh create or new intent, and unregistered in
            // onStop.
            mPeriodicalDataObserver = new PeriodicalDataObserver();
            getContentResolver().registerContentObserver(ContentProviderUtils.PERIODICAL_DOWNLOADED_URI, false, mPeriodicalDataObserver);
        }
    }

    @Override
    protected void onStop() {
        Logger.logInfo("BookShelfApp", "onStop");

        super.onStop();
        if(mPeriodicalDataObserver != null){
            getContentResolver().unregisterContentObserver(mPeriodicalDataObserver);
        }
        // The task is dropped here so a later SD card change does not cancel a finished task.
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

    public void saveStatusToExStatusManagerModule(String type, String[][] appParam) {
        type = type == null ? "" : type;
        // Only the "SD" type is handled; it leaves for the desk screen. Null is treated as empty.
        if(type.equals("SD"))
        {
        	startToDeskAnimation();
        	return;
        }
    }

    public void setAllButtonEnabled(boolean enabled)
    {
    	Logger.logInfo("BookShelfApp", "setAllButtonEnabled:", enabled);
    	getCommonButton().setReturnEnabled(enabled);
    	// Tabs and the search button are only touched outside marker mode; the Return button is
    	// always set.
    	if(!"MarkerList".equals(mMode))
		{
			getTabView().setTabItemEnabled(mTabStateProcess.getCurrentTabId(), enabled);
			if(mSearchButton != null) mSearchButton.setEnabled(enabled);
		}
    }

    public void setListScrollBarEnabled(boolean enabled)
    {
    	Logger.logInfo("BookShelfApp", "setListScrollBarEnabled:", enabled);
        BookshelfListView listView = null;
		int currentTabId = mTabStateProcess.getCurrentTabId();
        AbsTabState currentTab = mTabStateProcess.getTab(currentTabId);

		// Layout type 1 uses the book info list; every other layout uses the main list.
		if(currentTab.layoutType == 1)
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

    public void showScrollbar() {
        Logger.logInfo("BookShelfApp", "showScrollbar");
        int currentTabId = mTabStateProcess.getCurrentTabId();
        AbsTabState currentTab = mTabStateProcess.getTab(currentTabId);

        if (1 == currentTab.layoutType) {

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

        private BookShelfConstants() {
        }
    }

    private Handler loadDatasHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
                initBookShelfByMode();
        }
    };

    private boolean mIsFirstInitList = true;

	private int mIsDataChanged = 0;

    private class PeriodicalDataObserver extends ContentObserver{
        PeriodicalDataObserver(){
            super(new Handler());
        }
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Only records the change; the reload happens on the next onResume.
            mIsDataChanged |= 256;
            Logger.logInfo("BookShelfApp", "received periodical data changed!");
        }
    }

    // Base task whose database access is cancelled together with the task
    private abstract class DbAsyncTask<Params, Progress, Result> extends AsyncTask<Void, Void, Integer> {
        /**
         * The signal carries the SD card state id at creation time, so a task started before a
         * card change can be told apart from one started after.
         */
        protected CancelSignal dbAccess = new CancelSignal(SdCardStateMonitor.getStateId());

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dbAccess.setCancelled(true);
        }
    }

}
