/*
 * Shows a list of book downloads, keeps it in step with a download service, and lets the user
 * delete, restart, cancel and reorder the view of those downloads. onStart creates a
 * DownloadController and binds it to the service. When the connection arrives, the list and
 * buttons are built. Every ServerSyncListener callback is turned into a message on mHandler, so
 * mDataList and the row views only change on the UI thread. Many boolean flags shared by the
 * listeners, the handler and the key hooks block input and defer messages while animations, a
 * cancel-all wait or a version-up are running. Leaving the screen always goes through
 * saveStatusToExStatusManagerModule or the Back key, which tear down the controller before another
 * activity starts.
 */
package jp.co.welrirel.exapps.downloadmanagerapp.book;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import app.log.Logger;
import jp.co.welrirel.appparts.commonbutton.CommonButton;
import jp.co.welrirel.bsfw.serversync.apis.ContentInfo2;
import jp.co.welrirel.bsfw.serversync.apis.ServerSyncListener;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.exapps.downloadmanagerapp.DownloadManagerList;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.uiparts.optionmenu.OptionMenu;
import jp.co.welrirel.uiparts.optionmenu.OptionMenuItem;
import jp.co.welrirel.util.EBookListView;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.util.SdCardStateMonitor;

/**
 * Two rules hold across this class. mDataList is kept sorted ascending by DownloadItem.index,
 * because both lookups are binary searches. List positions are one higher than data indexes,
 * because the adapter puts a header row at position 0 and a footer row after the last item.
 */
public class DownloadManagerBookApp extends BaseActivity{
	
    // ******************************************************************************
    // Static fields
    // ******************************************************************************
	// TAG
	private static final String TAG = "DownloadManagerBookApp";

	// Timeouts
	private static final int UNBIND_SERVICE_TIME_OUT = 276;
	/**
	 * This notification is cancelled as soon as the service connects.
	 */
	private static final int BOOK_DOWNLOAD_ERROR_NOTIFICATION_ID = 103;
	private static final int RESPONSE_TIME_OUT = 274;
	private static final int BIND_SERVICE_TIME_OUT = 275;

	// Key Information
	private static final String LOGIN_URL		= "LOGIN_URL";
	/**
	 * Bundle keys used to carry a content id, a status or an id array inside handler messages.
	 */
	private static final String STATUS_KEY		= "STATUS_KEY";
	private static final String CONTENT_ID_KEY	= "CONTENT_ID_KEY";
	private static final String CONTENT_ID_ARRAY_KEY = "CONTENT_ID_ARRAY_KEY";

	// Handler messages
	private static final int ON_STATUS_CHANGED = 257;
	private static final int ON_MULTIPLE_STATUS_CHANGED = 258;
	private static final int ON_RECEIVED_ERROR = 259;
	private static final int ON_PROGRESS_CHANGED = 261;
	private static final int ON_DELETED = 262;
	private static final int ON_LOGIN = 263;
	private static final int SCROLL_DOWN = 264;
	private static final int SCROLL_UP = 265;
	private static final int START_SCROLL = 272;
	private static final int ON_ITEM_ADDED = 273;
	private static final int ON_DOWNLOAD_SERVICE_CONNECTED = 277;

	// Handler messages
	private static final int CANCEL_ALL = 278;

	// Dialog
	private static final int DELETE_DIALOG_ID			= 0;
	/**
	 * Ids passed to showDialog. They are also stored in mDialogID to defer a dialog while the
	 * activity is stopped, where -1 means none is pending.
	 */
	private static final int LAUNCH_URI_DIALOG_ID		= 1;
	private static final int RESPONSE_TIME_OUT_DIALOG_ID = 2;
	private static final int BIND_TIME_OUT_DIALOG_ID 	= 3;
	private static final int RECEIVE_ERROR_DIALOG_ID 	= 4;
	
	/**
	 * Progress is clamped to this value in the listener and in update, so a running item shows at
	 * most 99 percent there.
	 */
	private static final int MAX_PROGRESS_VALUE = 99;
	/**
	 * Pixels the list moves for each SCROLL_DOWN or SCROLL_UP message.
	 */
	private static final int STEP = 16;
	private static final String DESK_CLASS_NAME = "jp.co.welrirel.exapps.deskapp.DeskApp";
	private static final String STORE_CLASS_NAME = "jp.co.welrirel.exapps.storeapp.StoreApp";
	private static final String TOOL_CLASS_NAME = "jp.co.welrirel.exapps.tools.ToolApp";
	
	/**
	 * The cancel-all reply gets 30000 ms before RESPONSE_TIME_OUT fires. Binding the service gets
	 * 10000 ms before BIND_SERVICE_TIME_OUT fires.
	 */
	private static final int RESPONSE_DURATION 		= 30*1000;
	private static final int CONNECT_SERVICE_DURATION 	= 10*1000;
	/**
	 * An error detail divided by this value gives the range that picks an entry of
	 * messageErrorDetail. For example, 30005 / 10000 gives 3.
	 */
	private static final int ERROR_CODE_DISTANCE 		= 10000;
	
	// Variable for show scroll bar when keyguard finished --start--
	private BroadcastReceiver mKeyguardReceiver;
	/**
	 * Holds the last list height read by getView for the header and footer rows.
	 */
	public int mListLayoutHeight;
	// Variable for show scroll bar when keyguard finished --end--
	
	private DownloadManagerList mListDisplayView = null;
	private LinearLayout mCommonButtonLayout;
	private CommonButton mCommonButton;
	private RelativeLayout mButtonLayout = null;
	private Button mStartAllButton = null;
	private Button mStopAllButton = null;
	private OptionMenu mOptionMenu;
	private DownloadController mDownloadController = null;
	
	/**
	 * Content id of the row chosen for the shortcut menu, or -1. The delete dialog passes it to
	 * the controller and then clears it.
	 */
	private int selectedID = -1;
	/**
	 * Sorted ascending by index. The adapter shows element i at list position i+1.
	 */
	private ArrayList<DownloadItem> mDataList = new ArrayList<DownloadItem>();
	private BookListAdapter listAdapter = null;
	
	/**
	 * While true, all input is consumed, both id lookups return the first item, and leaving
	 * through a dialog goes to the tool screen with VerCheck set.
	 */
	private boolean isVersionUpRunning = false;
	private boolean mIsWaitingResponse 	= false;	// flag: waiting for the response to cancel all
	private boolean mIsWaitingService 	= false;	// flag: preparing bind/unbind to service
	private boolean mNeedUnbindService 	= false;	// flag: indicate downloadcontroller has bound service
	private boolean mIsScrolling   = false;			// flag: is scrolling
	private boolean mIsQuitAnimating = false;		// flag: quit animation is running

	/**
	 * The error code last reported by the listener. The error dialog looks up its text with it
	 * when created and again when prepared.
	 */
	private int mReceivedErrorCode = -1;
	private String launchUri = "";
	
	private String messageFinish = "";
	private String messageWaiting = "";
	private String messageError = "";
	/**
	 * Six detail texts, chosen by error range in the two message builders.
	 */
	private String[] messageErrorDetail = new String[6];
	private String messageFailDetail = "";
	private String messageErrorFinal = "";

	private String messageCancel = "";
	private String messageTimeOver = "";
	private String messageConfirmError = "";
	private String messageConfirmSuccess = "";
	private String messageConfirming = "";
	private String progressValue = "";
	
	/**
	 * Once set, later calls to saveStatusToExStatusManagerModule return at once, so only one
	 * transition runs.
	 */
	private boolean mTransitFlag = false;
	/**
	 * Every dialog acts from both its button and its dismiss listener. This flag makes the action
	 * run only once, and it is reset to false before each showDialog.
	 */
	private boolean mDialogButtonClickFlag = false;
	private boolean mIsDeleteAnimating = false;
	private boolean mIsShortcutMenuShow = false;
	private boolean mStartAllClickFlag = false;
	private boolean mIsTrackBallEvent = false;
	/**
	 * Captured at ACTION_DOWN, so a touch that began during an animation is also swallowed at
	 * ACTION_UP.
	 */
	private boolean mIsItemClickDisable;
	/**
	 * Row height measured by startAllScroll. It is -1 until the first measurement.
	 */
	private int mItemViewHeight = -1;
	private boolean mStartAllAnimationFlag = false;
	private boolean mIsRunStartAllAnimation = false;
	/**
	 * List position (data index + 1) of the start-all target. When the animation on that row ends,
	 * the scroll flags are cleared.
	 */
	private int mWantScrollPotison =0;
	/**
	 * Remaining scroll distance in pixels. It is negative when the list must move content down
	 * (SCROLL_DOWN) and positive for SCROLL_UP. It also serves as the starting offset of the jump
	 * animation in startScrollAnimation.
	 */
	private int mDistance = 0;
	/**
	 * When version-up is running and this is set, it is put back at the head of mDataList after
	 * each bulk rebuild.
	 */
	private DownloadItem mVerUpData = null;
	
	/**
	 * Target of the pending transition. An empty string means no transition was chosen, which
	 * onPause uses to decide whether the next onStart rebuilds.
	 */
	private String mStatus = "";
	/**
	 * Key and value pairs that transferToGP copies into the outgoing intent as extras.
	 */
	private String[][] mTargetValue = null;
	/**
	 * Error dialogs created by onCreateDialog are tracked here so onDestroy can dismiss them.
	 */
	private List<Dialog> mShowingDlg =  new ArrayList<Dialog>();
	private BookItemView mSelectedItem;
	/**
	 * Set when the delete dialog is about to open, so hiding the menu does not clear the row
	 * highlight.
	 */
	private boolean mContinueHighlightItem = false;
	
	/**
	 * The last touch event. A long click is honoured only when one exists and it has a single
	 * pointer.
	 */
	private MotionEvent mMotionEvent;
	/**
	 * Default durations in milliseconds. getMessageFromResource replaces them with values from
	 * resources.
	 */
	private int mDeleteDuration = 500;
	private int mRestartAllDuration = 1000;
	private int mMaxAnimationDuration=1000;
	
	/**
	 * False while a cancel-all is waiting for its reply. During that time, the buttons, the return
	 * button and the row actions ignore clicks.
	 */
	private boolean mListenerResponsible = true;
	/**
	 * Set by onCreate and onNewIntent. onPause clears it when no transition target was set. When
	 * true, onStart rebuilds everything and rebinds. When false, onStart only replays a deferred
	 * dialog.
	 */
	private boolean mIsStartByMTD = false;
	/**
	 * True between onStop and onStart. While it is set, dialog requests are stored in mDialogID
	 * instead of being shown.
	 */
	private boolean mIsDoingStop = false;
	/**
	 * Set by transferToGP, so the next onStop clears queued messages and unbinds.
	 */
	private boolean mIsStopByMTD = false;
	/**
	 * Dialog to show at the next onStart, or -1. Both onStop and onStart reset it.
	 */
	private int mDialogID = -1;
	
    // ******************************************************************************
    // Inner classes
    // ******************************************************************************
	
	// The touch listener for ListView components
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		// Returns true, which consumes the touch, while a delete, start-all or quit animation is
		// running.
		public boolean onTouch(View view, MotionEvent event) {
			Logger.logDebug(TAG, "ListView.OnTouchListener -----> onTouch");
			mMotionEvent = event;
			
			// Reset mIsTrackBallEvent to false when touch is on. 
			mIsTrackBallEvent = false;
			
			// Decides at the start of each gesture whether the matching up event must be
			// swallowed.
			if (mMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				mIsItemClickDisable = (
						mIsDeleteAnimating 
						|| mStartAllAnimationFlag 
						|| mIsQuitAnimating);
			} else if (mMotionEvent.getAction() == MotionEvent.ACTION_UP
					|| mMotionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
				// The up event of a gesture that began during an animation is dropped, unless the
				// list was scrolling. In that case mIsScrolling must still be reset below.
				if (mIsItemClickDisable && !mIsScrolling) {
					return true;
				}
				
				mIsScrolling = false;
				Logger.logDebug(TAG, "***** mIsScrolling => false *****");
			}
			
			// dispatchKeyEvent turns long click off for the center key. Any touch turns it back
			// on.
			mListDisplayView.setLongClickable(true);
			
			return mIsDeleteAnimating 
				|| mStartAllAnimationFlag 
				|| mIsQuitAnimating;
		}
	};


	// The scroll listener for ListView components
	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			Logger.logDebug(TAG, "ListView.OnScrollListener -----> onScroll");
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			Logger.logDebug(TAG, "ListView.OnScrollListener -----> onScrollStateChanged");

			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// checkBounce is called only when an idle state follows a fling. The stored
				// scrollState is updated only for non-idle states, so the previous state stays
				// readable here.
				if (mListDisplayView.overscrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					mListDisplayView.checkBounce();
				}
			} else {
				mListDisplayView.overscrollState = scrollState;
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					
					// Update List item contents when starting Scrolling for the precedent progress to be added	
					listAdapter.notifyDataSetChanged();
					
					// Position 0 is the header row. Keeping selection at position 1 stops a touch
					// scroll from starting above the first data row.
					if(mListDisplayView.getFirstVisiblePosition() <= 1){
						mListDisplayView.setSelection(1);
					}
				}		
			}

			// mIsScrolling goes true on touch-scroll or fling. It is reset by the touch up event
			// or by onScrollStop, not by the idle state.
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					Logger.logDebug(TAG, "ListView.OnScrollListener.SCROLL_STATE_IDLE");
					break;
	
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					Logger.logDebug(TAG, "ListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL");
					mIsScrolling = true;
					Logger.logDebug(TAG, "***** mIsScrolling => true *****");
					break;
	
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					Logger.logDebug(TAG, "ListView.OnScrollListener.SCROLL_STATE_FLING");	
					mIsScrolling = true;
					Logger.logDebug(TAG, "***** mIsScrolling => true *****");
					break;
			}
		}
	};


	// The scrollstop listener for ListView components	
    private EBookListView.ScrollStopListener mOnScrollStopListener = 
    	new EBookListView.ScrollStopListener() {
		// Called by the list when scrolling stops. It clears the flag that blocks long clicks and
		// delays scroll and delete messages.
		public void onScrollStop() {
			Logger.logDebug(TAG, "EBookListView.OnScrollStopListener -----> onScrollStop");
			mIsScrolling = false;
			Logger.logDebug(TAG, "***** mIsScrolling => false *****");
		}
	};

	
    private CommonButton.ReturnClickListener mReturnButtonClickListener =
            new CommonButton.ReturnClickListener() {
        // Leaves for the Desk screen with an Initial extra. This is ignored during a cancel-all
        // wait or a version-up.
        public void onReturnClick(Bundle bundle) {
        	Logger.logDebug(TAG, "CommonButton.OnReturnClickListener -----> onReturnClick");
        	
        	if (mListenerResponsible == false) {
        		return;
        	}

        	if (!isVersionUpRunning && !mIsWaitingResponse) {
	        	saveStatusToExStatusManagerModule(
	        			"Desk",
	        			new String[][] { { "Initial", "" } });
        	}
        }
    };
    
    
	private AdapterView.OnItemLongClickListener mItemLongClickListener = 
		new AdapterView.OnItemLongClickListener() {
		// Always returns true, so the event is consumed even when no menu is shown. The menu opens
		// only for a BookItemView whose status is neither 0 nor 4, and only when the long click
		// did not come from the trackball or center key.
		public boolean onItemLongClick(AdapterView<?> parent, 
				View view, int position, long id) {

			Logger.logDebug(TAG, "ListView.OnItemLongClickListener -----> "
					+ "onItemLongClick");
			
			// All the user operations are disable when mListDisplayView is scrolling.
			if (mIsScrolling || mIsDeleteAnimating  || mStartAllAnimationFlag 
					|| mIsQuitAnimating) {
				return true;
			}

			if (mMotionEvent == null || mMotionEvent.getPointerCount() > 1 
					|| isVersionUpRunning || mIsWaitingResponse) {
				return true;
			}

			if (view instanceof BookItemView) {
				int itemStatus = ((BookItemView)view).status;

				// do nothing while the item is downloading
				if (itemStatus == 0) {
					return true;
				}

				// do nothing while the item is waiting
				if(itemStatus == 4){
					return true;
				}

				// do nothing when trackball pressed
				if (mIsTrackBallEvent == true) {
					mIsTrackBallEvent = false;
					return true;
				}
				
				// Flags read by the list to restore its selection after the menu.
				mListDisplayView.listenerNotified = true;
				mListDisplayView.resetSelection = true;

				showOptionMenu(view, position);
			}


			return true;
		}		
	};

	
	/**
	 * Every listener callback ends up here, on the UI thread. A message that arrives while a
	 * scroll or animation is running is usually re-posted after mMaxAnimationDuration with the
	 * same arguments rather than dropped.
	 */
	private Handler mHandler = new Handler() {	

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {	
				// When stopped, the timeout dialog is recorded for onStart. It does not replace a
				// pending launch-URI or bind-timeout dialog, which take precedence.
				case RESPONSE_TIME_OUT:
					Logger.logDebug(TAG, "handleMessage <----- RESPONSE_TIME_OUT");
					if(mIsDoingStop == true){
						if(mDialogID != LAUNCH_URI_DIALOG_ID 
								&& mDialogID !=BIND_TIME_OUT_DIALOG_ID){
							mDialogID = RESPONSE_TIME_OUT_DIALOG_ID;
						}
					}else{
				    	mDialogButtonClickFlag = false;
						showDialog(RESPONSE_TIME_OUT_DIALOG_ID);
					}
					break;
					
				// A service disconnect is reported as UNBIND_SERVICE_TIME_OUT and shows the same
				// dialog as a bind that never completed.
				case BIND_SERVICE_TIME_OUT:
				case UNBIND_SERVICE_TIME_OUT:	
					Logger.logDebug(TAG, "handleMessage <----- BIND/"
									+ "UNBIND_SERVICE_TIME_OUT");
					if(mIsDoingStop == true){
						mDialogID = BIND_TIME_OUT_DIALOG_ID;
					}else{
						mDialogButtonClickFlag = false;
						showDialog(BIND_TIME_OUT_DIALOG_ID);
					}
					break;
					
				// The menu and the delete dialog are closed because the item they refer to may
				// have changed. dismissDialog throws IllegalArgumentException for a dialog that
				// was never shown, so the exception is ignored.
				case ON_STATUS_CHANGED:		// on one item status changed
					Logger.logDebug(TAG, "handleMessage <----- ON_STATUS_CHANGED");
					if (mIsShortcutMenuShow) {
						mOptionMenu.dismiss();
						mIsShortcutMenuShow = false;
					}
					
					try {
						dismissDialog(DELETE_DIALOG_ID);
						revertSeletedItemBg();
					} catch (IllegalArgumentException e) {						

					}

					Bundle data = msg.getData();
					int contentID = data.getInt(CONTENT_ID_KEY);
					int status = data.getInt(STATUS_KEY);
					
					DownloadItem item = getBookDataSetById(contentID);
					if(item == null) {
						return;
					}

					// Items with downloadId 4 are reloaded from the controller first, so their
					// title and version are current. They then get the scheduled-delivery wording.
					if(item.downloadId == 4){
						getDownloadItem(item);
						item.subtitle = getMessageByIdAndStatusForScheduledDelivery(
								contentID, status);
					}else{
						item.subtitle = getMessageByIdAndStatus(contentID, status);
					}
					item.deliveryStatus = status;

					// For status 0, the stored percent is refreshed from the controller so a later
					// getView shows current progress.
					if(status == 0) { 
						item.percent = mDownloadController.getCurrentProgress(item.index);
					}
					
					update(contentID, status, -1, -1, ON_STATUS_CHANGED, 
						item.version, item.title);

					// Status 7 arriving after the user confirmed a delete ends that delete and
					// redraws the list.
					if (mIsDoingDelete && (status == 7)) {
						mIsDoingDelete = false;
						if (listAdapter != null) {
							listAdapter.refresh();
							Logger.logDebug(TAG, "*****EfficientAdapter.refresh()*****");
						}
					}

					// After a start-all, the first item that reaches status 0 (or 4 for a
					// downloadId 4 item) becomes the scroll target, and the flag is cleared so
					// only one target is chosen. The scroll is delayed while the list is busy.
					if (mStartAllClickFlag == true && (
							(status == 0)
								|| (item.downloadId == 4 
										&& status == 4))) { 
						mStartAllClickFlag = false;

						Message message = new Message();
						message.what = START_SCROLL;
						message.arg1 = contentID;
						
						if(mIsDeleteAnimating || mIsScrolling){
							mHandler.sendMessageDelayed(message, mMaxAnimationDuration);
							return;
						}
						
						mHandler.sendMessage(message);
					}

					break;
					
				case ON_MULTIPLE_STATUS_CHANGED:
					Logger.logDebug(TAG, "handleMessage <----- ON_MULTIPLE_STATUS_CHANGED");
					
					// msg.arg1 carries the bulk action code from onAction.
					int action = msg.arg1;
					// 9 answers the cancel-all request
					if( mIsWaitingResponse 
							&& action == 9) {
						// If the timeout is still queued, the reply came in time and the timeout
						// is cancelled. Otherwise the timeout already fired and its dialog may be
						// showing, so it is dismissed.
						if ( mHandler.hasMessages(RESPONSE_TIME_OUT) == true ) {
							mHandler.removeMessages(RESPONSE_TIME_OUT);
						}else {
							try {
								dismissDialog(RESPONSE_TIME_OUT_DIALOG_ID);
							} catch (IllegalArgumentException e) {						
								
							}
						}
						
						mIsWaitingResponse = false;
						
						// Without a version-up, input is re-enabled. During a version-up, input
						// stays disabled and the version-up item is restarted.
						if (!isVersionUpRunning) {
							setUsabilityForCacelAll(true);
						}else {
							setUsabilityExceptVersionUp(false);
						
							if(mVerUpData != null){
								mDownloadController.restart(mVerUpData.index);
							}
						}
					}
					
					// Other bulk updates are ignored while a cancel-all reply is still awaited.
					if (mIsWaitingResponse) {
						return;
					}
					
					if (mIsShortcutMenuShow ) {
						mOptionMenu.dismiss();
						mIsShortcutMenuShow = false;
					}
					
					try {
						dismissDialog(DELETE_DIALOG_ID);
						revertSeletedItemBg();
					} catch (IllegalArgumentException e) {						
						
					}

					update(-1, msg.arg1, -1 , -1, ON_MULTIPLE_STATUS_CHANGED, -1, "");
					break;

				case ON_RECEIVED_ERROR:
					Logger.logDebug(TAG, "handleMessage <----- ON_RECEIVED_ERROR");
					// Stored so the error dialog can look up the text for this code.
					mReceivedErrorCode = msg.arg1;
					update(-1, -1, mReceivedErrorCode, -1, ON_RECEIVED_ERROR, -1, "");
					break;
					
				case ON_PROGRESS_CHANGED:
					Logger.logDebug(TAG, "handleMessage <----- ON_PROGRESS_CHANGED");
					DownloadItem progressItem = null;

					progressItem = getBookDataSetById(msg.arg1);
					if(progressItem == null){
						return;
					}
					// Only the data item and the visible row are updated. Rows off screen pick up
					// the percent in getView.
					progressItem.percent = msg.arg2;
					progressItem.deliveryStatus = 0;
					update(msg.arg1, 0, 
							-1, msg.arg2, ON_PROGRESS_CHANGED, -1, "");
					break;
		            
				case ON_DELETED:
					Logger.logDebug(TAG, "handleMessage <----- ON_DELETED");
					// Deletion is postponed while a delete or start-all animation runs, because
					// removeItem measures the current row views.
					mIsDoingDelete = false;
					if(mIsDeleteAnimating || mStartAllAnimationFlag){
						Message message = new Message();
						message.what = ON_DELETED;
						message.arg1 = msg.arg1;
						message.arg2 = msg.arg2;
						mHandler.sendMessageDelayed(message, mMaxAnimationDuration);
						return;
					}
					
					update(msg.arg1, msg.arg2, -1, -1, ON_DELETED, -1, "");
					break;
										
				case ON_LOGIN:
					Logger.logDebug(TAG, "handleMessage <----- ON_LOGIN");
					Bundle bundle = msg.getData();
					String uri = bundle.getString(LOGIN_URL);
					// Kept so the dialog buttons can pass it to the store screen.
					launchUri = uri;
					if(mIsDoingStop == true){
						mDialogID = LAUNCH_URI_DIALOG_ID;
					}else{
						mDialogButtonClickFlag = false;
						showDialog(LAUNCH_URI_DIALOG_ID);
					}
					break;

				// Each message moves the list STEP pixels and adds STEP to mDistance, until
				// mDistance is no longer negative. For example, with mDistance -40: after three
				// messages it goes to -24, then -8, then 8, and then stops. A deferred message
				// advances arg2 by STEP without changing mDistance.
				case SCROLL_DOWN:
					Logger.logDebug(TAG, "handleMessage <----- SCROLL_DOWN");
					if(mIsDeleteAnimating || mIsScrolling){
						Message message = new Message();
						message.what = SCROLL_DOWN;
						message.arg1 = msg.arg1;
						message.arg2 = msg.arg2 + STEP;
						mHandler.sendMessageDelayed(message, mMaxAnimationDuration);
						return;
					}else{
						
						mStartAllAnimationFlag = true;
						mListDisplayView.setSelectionFromTop(msg.arg1,(msg.arg2 + STEP));
						mDistance += STEP;
						if(mDistance < 0){
							Message message = new Message();
							message.what = SCROLL_DOWN;
							message.arg1 = msg.arg1;
							message.arg2 = msg.arg2 + STEP;
							mHandler.sendMessage(message);
						}else{
							mStartAllAnimationFlag = false;
						}
					}
					break;

				// The mirror of SCROLL_DOWN. mDistance falls by STEP per message until it is no
				// longer positive, so 40 becomes 24, then 8, then -8. The top offset passed is
				// arg2 minus STEP minus the row height. When arg2 is a row's bottom edge, as sent
				// by startAllScroll, this puts that row's top one step higher.
				case SCROLL_UP:
					Logger.logDebug(TAG, "handleMessage <----- SCROLL_UP");
					if(mIsDeleteAnimating || mIsScrolling){
						
						Message message = new Message();
						message.what = SCROLL_UP;
						message.arg1 = msg.arg1;
						message.arg2 = msg.arg2 - STEP;
						mHandler.sendMessageDelayed(message, mMaxAnimationDuration);
						return;
					}else{
						mStartAllAnimationFlag = true;
						mListDisplayView.setSelectionFromTop(msg.arg1,
							(msg.arg2-STEP - mItemViewHeight));
						mDistance -= STEP;
						if(mDistance > 0){
							Message message = new Message();
							message.what = SCROLL_UP;
							message.arg1 = msg.arg1;
							message.arg2 = msg.arg2 - STEP;
							mHandler.sendMessage(message);
						}else{
							mStartAllAnimationFlag = false;
						}
					}
					break;
					
					// Deferred while busy, so startAllScroll measures settled row views.
					case START_SCROLL:
						Logger.logDebug(TAG, "handleMessage <----- START_SCROLL");
						if(mIsDeleteAnimating || mIsScrolling){
							Message message = new Message();
							message.what = START_SCROLL;
							message.arg1 = msg.arg1;
							mHandler.sendMessageDelayed(message, mMaxAnimationDuration);
							return;
						}
						
						startAllScroll(msg.arg1);
						break;
					
					// The menu and delete dialog are closed because inserting rows shifts
					// positions.
					case ON_ITEM_ADDED:
						Logger.logDebug(TAG, "handleMessage <----- ON_ITEM_ADDED");
						if (mIsShortcutMenuShow ) {
							mOptionMenu.dismiss();
							mIsShortcutMenuShow = false;
						}
						
						try {
							dismissDialog(DELETE_DIALOG_ID);
							revertSeletedItemBg();
						} catch (IllegalArgumentException e) {	
							
						}
						int[] id = msg.getData().getIntArray(CONTENT_ID_ARRAY_KEY);	
						updateForItemAdded(id);
						break;   
					
						// Runs once the service connection arrives. It cancels the error
						// notification, stops the bind timer (or closes its dialog if the timer
						// already fired), and builds the list and buttons only on the full-rebuild
						// path from onStart.
						case ON_DOWNLOAD_SERVICE_CONNECTED:
							Logger.logDebug(TAG,"handleMessage <----- ON_DOWNLOAD_SERVICE_CONNECTED");
							NotificationManager nm = (NotificationManager) getSystemService(
									Context.NOTIFICATION_SERVICE);
							nm.cancel(BOOK_DOWNLOAD_ERROR_NOTIFICATION_ID);
							
							if ( mHandler.hasMessages(BIND_SERVICE_TIME_OUT) == true ) {
								mHandler.removeMessages(BIND_SERVICE_TIME_OUT);
							}else {
								try {
									dismissDialog(BIND_TIME_OUT_DIALOG_ID);
								} catch (IllegalArgumentException e) {						
									
								}
							}
							
							mIsWaitingService = false;
							
							if(mIsStartByMTD == true){
								initListView();
								initButtonPanel();
								mCommonButton.setVisibility(View.VISIBLE);						
								mButtonLayout.setVisibility(View.VISIBLE);
								mListDisplayView.setVisibility(View.VISIBLE);
								
								getParamTarget();
								
								// During a version-up, everything queued is cancelled first, and
								// the same 30 s reply timer as stop-all is started.
								if (isVersionUpRunning && (!mIsWaitingResponse)) {
									mDownloadController.cancelAll();
									mIsWaitingResponse = true;
									
									mHandler.sendEmptyMessageDelayed(RESPONSE_TIME_OUT,  
											RESPONSE_DURATION);
								}
							}
							
							// From here on, unBindDownloadService will actually unbind.
							mNeedUnbindService = true;
							break;
							
					// Waits until no scroll or animation is running. It then disables input and
					// drops all queued messages, including this code and any old timeout, before
					// asking the controller and starting the reply timer.
					case CANCEL_ALL:
						Logger.logDebug(TAG, "handleMessage <----- CANCEL_ALL");
						if (mIsScrolling || mIsDeleteAnimating 
								|| mStartAllAnimationFlag || mIsQuitAnimating) {
							mHandler.sendEmptyMessageDelayed(CANCEL_ALL, 
									mMaxAnimationDuration);
							
							return;
						}
						
						mIsWaitingResponse = true;
						setUsabilityForCacelAll(false);
						
						rmMsgFromHandler();
						mDownloadController.cancelAll();
						mHandler.sendEmptyMessageDelayed(RESPONSE_TIME_OUT, 
								RESPONSE_DURATION);
						break;

				default: 
					break;
			}

			super.handleMessage(msg);
		}
	};

	
	/**
	 * This is a binary search on DownloadItem.index, so mDataList must stay sorted ascending by
	 * index. updateForItemAdded inserts new items in index order to keep it sorted. During a
	 * version-up, the first item is always returned, whatever the id.
	 */
	private DownloadItem getBookDataSetById(int id) {
		// Returns null for an empty or null list.
		if(mDataList == null || mDataList.size() <= 0){
			return null;
		}
		
		if (isVersionUpRunning) {
			return mDataList.get(0);
		}
		
		int low = 0;
		int high = mDataList.size() - 1;
		// Standard binary search on index. For indexes [3, 7, 12] and id 7: low 0, high 2, middle
		// 1, which matches. For id 5: 7 > 5 sets high 0, then 3 < 5 sets low 1, the loop ends and
		// null is returned.
		int middle = (low + high) / 2;

		while (low <= high) {
			int canditate = mDataList.get(middle).index;
			if (id == canditate) {
				return mDataList.get(middle);
			} else if (id > canditate ) {
				low = middle + 1;
			} else {
				high = middle - 1;
			}
			
			middle = (low + high ) / 2;
		}

		return null;
	}
	
	
	
	/**
	 * To clear all handler message
	 */
	private void rmMsgFromHandler() {
		// Clears every code handled by mHandler. Messages on hl are on a separate handler and are
		// not affected.
		mHandler.removeMessages(ON_STATUS_CHANGED);
		mHandler.removeMessages(ON_MULTIPLE_STATUS_CHANGED);
		mHandler.removeMessages(ON_RECEIVED_ERROR);
		mHandler.removeMessages(ON_PROGRESS_CHANGED);
		mHandler.removeMessages(ON_DELETED);
		mHandler.removeMessages(ON_LOGIN);
		mHandler.removeMessages(SCROLL_DOWN);
		mHandler.removeMessages(SCROLL_UP);
		mHandler.removeMessages(START_SCROLL);
		mHandler.removeMessages(ON_ITEM_ADDED);
		mHandler.removeMessages(RESPONSE_TIME_OUT);
		mHandler.removeMessages(BIND_SERVICE_TIME_OUT);
		mHandler.removeMessages(UNBIND_SERVICE_TIME_OUT);
		mHandler.removeMessages(ON_DOWNLOAD_SERVICE_CONNECTED);
		mHandler.removeMessages(CANCEL_ALL);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Logger.logDebug(TAG, "Activity -----> dispatchKeyEvent");

		// While busy, every key is consumed before it reaches any view.
		if (isVersionUpRunning || mIsWaitingResponse || mIsDeleteAnimating 
				|| mStartAllAnimationFlag || mIsQuitAnimating) {

			return true;	// Consume the whole event dispatch chain.
		} else {
			// Mark center-key presses so that the long click they cause
			// is ignored by the long click listener.
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				Logger.logDebug(TAG, "KeyEvent.getKeyCode() == "
						+ "KeyEvent.KEYCODE_DPAD_CENTER");
				mIsTrackBallEvent = true;
				
				if (mListDisplayView != null) {
					mListDisplayView.setLongClickable(false);
				}
			} 

			return super.dispatchKeyEvent(event);
		} 
	}
	

	/**
	 * Down and up trackball events are always consumed here without being dispatched. Only other
	 * actions, such as moves, are passed on, and those only when no animation is running.
	 */
	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		Logger.logDebug(TAG, "Activity -----> dispatchTrackballEvent");
		
		if (isVersionUpRunning || mIsWaitingResponse) {
			return true;
		}
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Logger.logDebug(TAG, "MotionEvent.getAction() == "
					+ "MotionEvent.ACTION_DOWN");
			mIsTrackBallEvent = true;
		}
		
		if (event.getAction() == MotionEvent.ACTION_DOWN 
				|| event.getAction() == MotionEvent.ACTION_UP) {
			Logger.logDebug(TAG, "MotionEvent.getAction() == "
					+ "MotionEvent.ACTION_DOWN || MotionEvent.ACTION_UP");			
		} else {
			if (mIsDeleteAnimating 
					|| mStartAllAnimationFlag 
					|| mIsQuitAnimating) {

				return true;
			} else {
				return super.dispatchTrackballEvent(event);
			} 
		}
		return true;
	}
	

	/**
	 * Builds the layout and the common button, loads texts and durations, and marks the next
	 * onStart for a full rebuild. The SD card receiver registered here is removed in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.logInfo(TAG, "=====onCreate=====");
		super.onCreate(savedInstanceState);
		initialization();	
		getMessageFromResource();
		mIsStartByMTD = true;
		
		SdCardStateMonitor.registerSdCardReceiver(this);
	}
	

	/**
	 * The Activity creates each id once and caches it. onPrepareDialog refreshes only the error
	 * dialog. Each dialog acts from both its button and its dismiss listener, guarded by
	 * mDialogButtonClickFlag.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case BIND_TIME_OUT_DIALOG_ID:
		{
			String[] itemConetent = getMessageForTimeOut();
			Dialog dialog = 
					new CommonDialogs.CommonDialogBuilder(this)
					.setTitle(itemConetent[0])
					.setMessage(itemConetent[1])
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(false)
					.setPositiveButton(
							ResourceIds.StringIds.h4,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
							    	Logger.logDebug(TAG, "BIND_TIME_OUT_DIALOG"
							    			+ " -----> onClick");
							    	if(!mDialogButtonClickFlag){
							    		mDialogButtonClickFlag = true;
							    		// Outside a version-up, the "back" target falls to the
							    		// else branch of transferToGP and so opens the tool
							    		// screen.
							    		if (isVersionUpRunning) {
							    			saveStatusToExStatusManagerModule("tool",
							    					new String[][]{{"VerCheck","true"}});
							    		}else{
							    			saveStatusToExStatusManagerModule("back", null);
							    		}
							    	}
								}
							}).create();

			dialog.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							Logger.logDebug(TAG, "BIND_TIME_OUT_DIALOG"
					    			+ " -----> onDismiss");
					    	if(!mDialogButtonClickFlag){
					    		mDialogButtonClickFlag = true;
					    		if (isVersionUpRunning) {
					    			saveStatusToExStatusManagerModule("tool",
					    					new String[][]{{"VerCheck","true"}});
					    		}else{
					    			saveStatusToExStatusManagerModule("back", null);
					    		}
					    	}
						}
					});
			return dialog;
		}
	
		// The positive button deletes the selected content id. The dismiss listener only restores
		// the highlight and clears the selection when no button action ran first.
		case DELETE_DIALOG_ID:
		{
			Dialog dialog = 
					new CommonDialogs.CommonDialogBuilder(this)
					.setTitle(ResourceIds.StringIds.i4)
					.setMessage(ResourceIds.StringIds.l4)
					.setCancelable(false)
					.setPositiveButton(
							ResourceIds.StringIds.h4,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
							    	Logger.logDebug(TAG, "DELETE_DIALOG -----> "
							    			+ "onClick(PositiveButton)");
							    	
							    	if (!mDialogButtonClickFlag) {
							    		if (mSelectedItem != null) {
							    			mSelectedItem.setSelected(false);
							    		}		    		
							    		revertSeletedItemBg();
							    		mDialogButtonClickFlag = true;
							    		// Marks a user delete so that a status 7 reply in the
							    		// handler ends it and redraws the list.
							    		mIsDoingDelete = true;
							    		mDownloadController.delete(selectedID);
							    		selectedID = -1;
							    	}
								}
							})
							.setNegativeButton(ResourceIds.StringIds.g4,
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
							    	Logger.logDebug(TAG, "DELETE_DIALOG -----> "
							    			+ "onClick(NegativeButton)");
								}
							}).create();

			dialog.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							Logger.logDebug(TAG, "DELETE_DIALOG -----> onDismiss");
							
							if (!mDialogButtonClickFlag) {
								revertSeletedItemBg();
								if (listAdapter != null) {
									listAdapter.refresh();
									Logger.logDebug(TAG, "*****EfficientAdapter."
											+ "refresh()*****");
								}
								selectedID = -1;
							}
						}
					});
			return dialog;
		}
		
		// Leaves for the store screen with the URL extra, but only when a non-empty URI was
		// received.
		case LAUNCH_URI_DIALOG_ID:
		{
			Dialog dialog =
					new CommonDialogs.CommonDialogBuilder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(ResourceIds.StringIds.k4)
					.setMessage(ResourceIds.StringIds.j4)
					.setCancelable(false)
					.setPositiveButton(
							ResourceIds.StringIds.h4,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
							    	Logger.logDebug(TAG, "LAUNCH_URI_DIALOG -----> onClick");
							    	if(!mDialogButtonClickFlag){
							    		if(launchUri != null && !launchUri.equals("")){
								    		mDialogButtonClickFlag = true;
							    			saveStatusToExStatusManagerModule(
						    						"store",
						    						new String [][] {{
						    							"URL", 
						    							launchUri}});
							    		}
							    	}
								}
							}).create();

		    dialog.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							Logger.logDebug(TAG, "LAUNCH_URI_DIALOG -----> onDismiss");
							
							if (!mDialogButtonClickFlag) {
								if(launchUri != null && !launchUri.equals("")){
								    mDialogButtonClickFlag = true;
						    		saveStatusToExStatusManagerModule(
						    				"store",
						    				new String [][] {{"URL", launchUri}});
						    	}
							}
						}
					});
			return dialog;
		}

		case RESPONSE_TIME_OUT_DIALOG_ID:
		{
			String[] itemConetent = getMessageForTimeOut();
			Dialog dialog =	new CommonDialogs.CommonDialogBuilder(this)
					.setTitle(itemConetent[0])
					.setMessage(itemConetent[1])
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(false)
					.setPositiveButton(
							ResourceIds.StringIds.h4,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
							    	Logger.logDebug(TAG, "RESPONSE_TIME_OUT_DIALOG -----> "
							    			+ "onClick");
							    	// Outside a version-up, both the button and the dismiss
							    	// listener re-enable input and end the wait, so this branch
							    	// can run twice for one dialog.
							    	if(!mDialogButtonClickFlag 
							    			&& isVersionUpRunning){
							    		mDialogButtonClickFlag = true;
							    		saveStatusToExStatusManagerModule("tool",
							    				new String[][]{{"VerCheck","true"}});
							    	}else{
							    		
							    		setUsabilityForCacelAll(true);
							    		
							    		mIsWaitingResponse = false;
							    	}
								}
							}).create();

			dialog.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							Logger.logDebug(TAG, "RESPONSE_TIME_OUT_DIALOG -----> onDismiss");
							
							if (!mDialogButtonClickFlag 
										&& isVersionUpRunning) {
						    		mDialogButtonClickFlag = true;
						    		saveStatusToExStatusManagerModule("tool",
					    					new String[][]{{"VerCheck","true"}});
						    	}else {
						    		setUsabilityForCacelAll(true);
						    		mIsWaitingResponse = false;
						    	}
							}
						}
					);
			
			return dialog;
		}
		
		case RECEIVE_ERROR_DIALOG_ID:
		{
			// Returns no dialog when the lookup finds no row for the current code.
			String messageErrorText[] = getMessageFromMW(mReceivedErrorCode);
			
			if (messageErrorText == null) {
				return null;
			}
			
			mDialogButtonClickFlag = false;
			Dialog dialog = new CommonDialogs.CommonDialogBuilder(this)
				.setTitle(messageErrorText[0])
				.setMessage(messageErrorText[1])
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setPositiveButton(ResourceIds.StringIds.h4,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
							int which) {
							Logger.logDebug(TAG, "RECEIVE_ERROR_DIALOG -----> "
									+ "onClick");
							mShowingDlg.remove(dialog);
							if (!mDialogButtonClickFlag 
									&& isVersionUpRunning) {
								mDialogButtonClickFlag = true;
								saveStatusToExStatusManagerModule("tool",
										new String[][] {{"VerCheck", "true"}});
							}
						}
					}).create();

			dialog.setOnDismissListener(
				new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						Logger.logDebug(TAG, "RECEIVE_ERROR_DIALOG -----> onDismiss");
						mShowingDlg.remove(dialog);
	        			
						if (!mDialogButtonClickFlag 
								&& isVersionUpRunning) {
							mDialogButtonClickFlag = true;
							saveStatusToExStatusManagerModule("tool", 
									new String[][] {{"VerCheck","true"}});
						}
					}
				});
			
			// Tracked so onDestroy can dismiss it. Both listeners remove it again.
			mShowingDlg.add(dialog);
			
			return dialog;
		}
		
		}
		
		return null;
	}


	/**
	 * Closes the menu and every dialog, restores the selected row's background, unregisters the SD
	 * and keyguard receivers, and unbinds the service.
	 */
	@Override
	protected void onDestroy() {
		Logger.logInfo(TAG, "=====onDestroy=====");
		super.onDestroy();

		if(mIsShortcutMenuShow == true && mOptionMenu != null){
			mOptionMenu.dismiss();
			mIsShortcutMenuShow = false;
		}
		
		if (mShowingDlg != null) {
			for (int i = 0; i < mShowingDlg.size(); i++) {
				mShowingDlg.get(i).dismiss();
			}
			mShowingDlg.clear();
		}
		
		dismissDlgById(DELETE_DIALOG_ID);
		dismissDlgById(LAUNCH_URI_DIALOG_ID);
		dismissDlgById(RESPONSE_TIME_OUT_DIALOG_ID);
		dismissDlgById(BIND_TIME_OUT_DIALOG_ID);
		
		revertSeletedItemBg();
		SdCardStateMonitor.unregisterSdCardReceiver(this);
		SdCardStateMonitor.dismissDialog();
		unBindDownloadService();
		
		if (mKeyguardReceiver != null) {
			unregisterReceiver(mKeyguardReceiver);
		}
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.logDebug(TAG, "Activity -----> onKeyDown");
		
		// The menu key is consumed on key down so that onKeyUp alone handles it. A long-press
		// search is consumed the same way.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() ==0 
				&& !event.isCanceled()) {
			Logger.logDebug(TAG, "KeyEvent.getAction() == KeyEvent.KEYCODE_MENU");
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_SEARCH 
				&& !event.isCanceled() && event.getRepeatCount() == 1 
				&& event.isLongPress()) {
			Logger.logDebug(TAG, "KeyEvent.getAction() == KeyEvent.KEYCODE_SEARCH");
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		Logger.logDebug(TAG, "Activity -----> onKeyLongPress");
		
		// A long press of the center key never reaches the default handling, so it cannot trigger
		// the list's long click.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			Logger.logDebug(TAG, "KeyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER");
			return true;
		}

		return super.onKeyLongPress(keyCode, event);
	}
	

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Logger.logDebug(TAG, "Activity -----> onKeyUp");

		if (isVersionUpRunning || mIsWaitingResponse) {
			// Consume the whole event dispatch chain.
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			Logger.logDebug(TAG, "KeyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP "
					+ "|| DOWN || LEFT || RIGHT || CENTER");
			// Directional keys are consumed while an animation runs, so the selection cannot move
			// under it.
			if (mIsDeleteAnimating || mStartAllAnimationFlag 
					|| mIsQuitAnimating) {
				return true;
			}
		}
		
		// Back performs the same teardown as saveStatusToExStatusManagerModule: delete all,
		// unbind, clear messages and drop late callbacks. It then lets the default key-up handling
		// process Back instead of starting another activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0 && event.isTracking() 
					&& !event.isCanceled()) {
				mTransitFlag = true;
				mIsQuitAnimating = true;
				mDownloadController.deleteAll();
				unBindDownloadService();
				rmMsgFromHandler();
				mIsWaitingService = true;
				super.onKeyUp(keyCode, event);
				overridePendingTransition(
						ResourceIds.AnimationIds.C, ResourceIds.AnimationIds.E);
				
				return true;
			}			
		}
		
		// The menu key opens the same shortcut menu as a long click, for the selected row, when
		// that row's status is neither 0 nor 4.
		if (keyCode == KeyEvent.KEYCODE_MENU 
				&& event.getRepeatCount() == 0 && !event.isCanceled()) {
			Logger.logDebug(TAG, "KeyEvent.getAction() == KeyEvent.KEYCODE_MENU");
			
			if (mListDisplayView == null  || mListDisplayView.getChildCount() <= 0
					|| mIsScrolling || mIsDeleteAnimating || mStartAllAnimationFlag
					|| mIsQuitAnimating || isVersionUpRunning || mIsWaitingResponse) {			
				return true;
			}
	    	
			int selectedItemPosition = mListDisplayView.getSelectedItemPosition();
			View selectedView = mListDisplayView.getSelectedView();
			if (selectedItemPosition < 0 || selectedView == null 
					||  !(selectedView instanceof BookItemView)) {
				Logger.logDebug(TAG, "No item to be selected!");
				return true;
			}
			
			int itemStatus = ((BookItemView)selectedView).status;
			
			// do nothing while the item is downloading
			if (itemStatus == 0) {
				return true;
			}
			
			// do nothing while the item is waiting
			if(itemStatus == 4){
				return true;
			}
			
			// do nothing when trackball pressed
			if (mIsTrackBallEvent == true) {
				mIsTrackBallEvent = false;				
			}
			
			mListDisplayView.resetSelection = true;
			showOptionMenu(selectedView, selectedItemPosition);
			
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_SEARCH 
				&& event.isTracking() && !event.isCanceled() 
				&& event.getRepeatCount() == 0) {
			Logger.logDebug(TAG, "KeyEvent.getAction() == KeyEvent.KEYCODE_SEARCH");
			
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.logInfo(TAG, "=====onNewIntent=====");
		super.onNewIntent(intent);

		setIntent(intent);
		// The next onStart will reset state and rebind.
		mIsStartByMTD = true;
	}
	

	@Override
	protected void onPause() {
		Logger.logInfo(TAG, "=====onPause=====");
		// With no transition target, the next onStart only replays a deferred dialog instead of
		// rebuilding.
		if ("".equals(mStatus)) {
			mIsStartByMTD = false;
		}
		
		super.onPause();
	}
	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {		
		switch (id) {
		
		case LAUNCH_URI_DIALOG_ID:
			break;
			
		// A cached dialog keeps its old text, so the title and message are looked up again for the
		// current error code.
		case RECEIVE_ERROR_DIALOG_ID:
		{
			String messageErrorText[] = getMessageFromMW(mReceivedErrorCode);
			
			if (messageErrorText != null) {
				dialog.setTitle(messageErrorText[0]);
				((AlertDialog)dialog).setMessage(messageErrorText[1]);
			}
			return;
		}
		}
	}
	

	@Override
	protected void onResume() {
		Logger.logInfo(TAG, "=====onResume=====");
		super.onResume();

		if (SdCardStateMonitor.isSdCardStateChanged()) {
			SdCardStateMonitor.showSdCardDialog(this);
		}
	}

	
	/**
	 * On the rebuild path, state is reset and a new controller is created. The views stay hidden
	 * until the connection message shows them, and a 10 s bind timer is started. Otherwise only a
	 * dialog deferred while stopped is shown.
	 */
	@Override
	protected void onStart() {
		Logger.logInfo(TAG, "=====onStart=====");
		super.onStart();
		mIsDoingStop = false;
		
		if(mIsStartByMTD == true){
			restoreVaules();	
			initDownloadController();
			mCommonButton.setVisibility(View.INVISIBLE);						
			
			if(mListDisplayView != null){
				mListDisplayView.setVisibility(View.INVISIBLE);
			}
			
			// restoreVaules set mButtonLayout to null, so it must be looked up again before it is
			// hidden.
			mButtonLayout = (RelativeLayout) findViewById(
		    		ResourceIds.ViewIds.r0);
			
			mButtonLayout.setVisibility(View.INVISIBLE);
			
			mDownloadController.bindService();
			mIsWaitingService = true;

			mHandler.sendEmptyMessageDelayed(BIND_SERVICE_TIME_OUT, 
			CONNECT_SERVICE_DURATION);
		}else{
			if(mDialogID != -1){
				Logger.logInfo(TAG, "onStart -----> showDialog(mDialogID):", mDialogID);
				mDialogButtonClickFlag = false;
				showDialog(mDialogID);
				mDialogID = -1;
			}
		}
	}

	@Override
	public void onStop() {
		Logger.logInfo(TAG, "=====onStop=====");
		mIsDoingStop = true;
		// Only dialog requests that arrive after this stop are replayed by the next onStart.
		mDialogID = -1;

		// Only a stop caused by transferToGP clears messages and unbinds here.
		if ( mIsStopByMTD == true) {
			mIsStopByMTD = false;

			rmMsgFromHandler();
			mIsWaitingService = true;
			unBindDownloadService();
		}

		
		super.onStop();					
	}


	/**
	 * Dismiss the dialog as an outer function
	 */
	private void dismissDlgById(int Id) {
		// dismissDialog throws IllegalArgumentException for an id that was never shown. That case
		// is ignored.
		try {
			dismissDialog(Id);
		} catch (IllegalArgumentException e) {	
			
		}
	}
	
	
	/**
	 * Applies the usability of the views according to the version-up state
	 */
	private void getParamTarget() {
		getIntent();
		// Enables the buttons and rows unless a version-up is running. It needs the views and
		// adapter made by initListView and initButtonPanel.
		setUsabilityExceptVersionUp(!isVersionUpRunning);
	}
	
	/**
	 * Both buttons do nothing during a cancel-all wait or when the list is empty. Stop-all goes
	 * through the CANCEL_ALL message so it can wait for an idle list.
	 */
	private void initButtonListener() {
		mStartAllButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListenerResponsible == false) {
					return;
				}
				
				if (mDataList == null || mDataList.size() <= 0) {
					return;
				} else {
					mDownloadController.restartAll();
				}	
			}
		});		
		
		mStopAllButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListenerResponsible == false) {
					return;
				}
				
				if (mDataList == null || mDataList.size() <= 0) {
					return;
				} else {
					mHandler.sendEmptyMessage(CANCEL_ALL);
				}
			}
		});		
	}
	
	
	/**
	 * Sets the enabled backgrounds. setUsabilityExceptVersionUp swaps them for the disabled ones.
	 */
	private void initButtonPanel() {
		mStartAllButton = (Button) findViewById(ResourceIds.ViewIds.T3);
		mStopAllButton = (Button) findViewById(ResourceIds.ViewIds.V3);
		
		mStartAllButton.setBackgroundDrawable(getResources().getDrawable(
				ResourceIds.DrawableIds.Q6));
		mStopAllButton.setBackgroundDrawable(getResources().getDrawable(
				ResourceIds.DrawableIds.G6));
		
		initButtonListener();
	}
	
	
	/**
	 * Each callback only builds a message for mHandler. Most of them drop events while
	 * mIsWaitingService or mIsWaitingResponse is set, so nothing stale reaches the list during a
	 * bind, teardown or cancel-all.
	 */
	private void initDownloadController() {
		mDownloadController = new DownloadController(
				new ServerSyncListener() {			
			// To show the progress
			@Override
			public void onPaused(int contentID, int percent) {
				Logger.logInfo("SCDownloadListener.onProgressChanged(contentID,percent):"
						, contentID, ",", percent);
				
				
				if(mIsWaitingService || mIsWaitingResponse){
					return;
				}
				
				// Progress above 99 is clamped before it is posted.
				if (percent > MAX_PROGRESS_VALUE) {
					percent = MAX_PROGRESS_VALUE;
				}
				
				Message message = new Message();
				message.what = ON_PROGRESS_CHANGED;
				message.arg1 = contentID;
				message.arg2 = percent;
				mHandler.sendMessage(message);
			}

			// To update the status of all the items	
			@Override
			public void onAction(int status) {
				Logger.logInfo(TAG, 
						"SCDownloadListener.onStatusChanged(status):"
						, status);
				
				// Only the service wait is checked here. A bulk reply can therefore still arrive
				// during a cancel-all wait, which is how the handler sees action 9 and ends that
				// wait.
				if(mIsWaitingService == true){
					return;
				}
				
				Message message = new Message();
				message.what = ON_MULTIPLE_STATUS_CHANGED;
				message.arg1 = status;
				mHandler.sendMessage(message);
			}

			@Override
			public void onStateChanged(int status) {
				Logger.logInfo(TAG, "SCDownloadListener.onReceivedError(erroNum):"
						, status);
				
				if (mIsWaitingService 
						|| mIsWaitingResponse) {
					return;
				}

				Message message = new Message();
				message.what = ON_RECEIVED_ERROR;
				message.arg1 = status;
				mHandler.sendMessage(message);
			}

			// To update the status of one item
			@Override
			public void onProgress(int contentID, int status) {
				Logger.logInfo(TAG, "SCDownloadListener.onStatusChanged(contentID,status):"
						, contentID, "," , status);

				if(mIsWaitingService || mIsWaitingResponse){
					return;
				}

				// Statuses outside 0 to 7 are dropped.
				if(!isStatusOK(status)){
					return;
				}

				// During a version-up, status 5 leaves at once for the tool screen without
				// updating the list.
				if( isVersionUpRunning && status == 5){
					saveStatusToExStatusManagerModule("verup", null);
					return;
				}

				// Status 6 removes the row. Every other status updates it in place.
				if (status == 6) {
					Message message = new Message();
					message.what = ON_DELETED;
					message.arg1 = contentID;
					message.arg2 = status;
					mHandler.sendMessage(message);
				} else {
					Message message = new Message();
					message.what = ON_STATUS_CHANGED;
					Bundle data = new Bundle();
					data.putInt(CONTENT_ID_KEY, contentID);
					data.putInt(STATUS_KEY, status);
					message.setData(data);
					mHandler.sendMessage(message);
				}
			}

			@Override
			public void onStart2() {
				Logger.logInfo(TAG, "SCDownloadListener.onDownloadServiceDisconnected()");

				if (mIsWaitingService || mIsWaitingResponse) {
					return;
				}

				// A disconnect that was not caused by this screen shows the bind or unbind timeout
				// dialog right away.
				mHandler.sendEmptyMessage(UNBIND_SERVICE_TIME_OUT);
			}

			@Override
			public void onError(int resID) {
			}

			@Override
			public void onItemDone(String uri) {
				Logger.logInfo("SCDownloadListener.launchLoginUrl(url):", uri);
				if (uri == null) {
					Logger.logDebug(TAG, "SCDownloadListener.launchLoginUrl, "
							+ "param url = null");
					return;
				}
				
				if (mIsWaitingService || mIsWaitingResponse) {
					return;
				}
				
				Bundle bundle = new Bundle();
				bundle.putString(LOGIN_URL, uri);
				Message message = new Message();
				message.what = ON_LOGIN;
				message.setData(bundle);
				mHandler.sendMessage(message);
			}

			@Override
			public void onFinish() {
				Logger.logInfo(TAG, "SCDownloadListener.onDownloadServiceConnected()");
				// Not filtered, because this message is what clears mIsWaitingService.
				mHandler.sendEmptyMessage(ON_DOWNLOAD_SERVICE_CONNECTED);		
			}

			@Override
			public void onItemsAdded( int[] contentIDs)
			{
				Logger.logInfo(TAG, "SCDownloadListener.onItemAdded(id):",contentIDs);
				
				if(mIsWaitingService || mIsWaitingResponse){
					return;
				}
				
				if((contentIDs == null)||(contentIDs.length == 0))
				{
				    return;
				}
				Message message = new Message();
				message.what = ON_ITEM_ADDED;
				Bundle data = new Bundle();
				data.putIntArray(CONTENT_ID_ARRAY_KEY, contentIDs);
				message.setData(data);
				mHandler.sendMessage(message);
			}

			@Override
			public void onReset() {
			}

			@Override
			public void onItemsRemoved(int[] arg0) {
			}

			@Override
			public void onItemReady(String arg0) {
			}

			@Override
			public void onItemRemoved(String arg0) {
			}

			@Override
			public void onStop2() {
			}

			@Override
			public void onCancel() {
			}
		}, this, true);
		
		return;
	}
	
	/**
	 * mDataList now holds the controller's list. Position 1 is selected because position 0 is the
	 * header row. The scrollbars are shown 500 ms later through hl, once the rows have been laid
	 * out.
	 */
	private void initListView() {
		mDataList = mDownloadController.getDownloadItemList();
	    	mListDisplayView = (DownloadManagerList)findViewById(ResourceIds.ViewIds.F1);
	    	mListDisplayView.setCacheColorHint(0);
	    	mListDisplayView.setDivider(new ColorDrawable(0));
	    	mListDisplayView.setDividerHeight(0);
	    	mListDisplayView.setSelector(new ColorDrawable(0));
	    	mListDisplayView.setBackgroundColor(0);
	    	mListDisplayView.setHapticFeedbackEnabled(false);
	    	listAdapter = new BookListAdapter(this);
	    	
		listAdapter.itemViewStyle = mListDisplayView
				.itemHeight;
		mListDisplayView.setAdapter(listAdapter);
		mListDisplayView.setLongClickable(true);

		// when to press the trackball to call up the shortcut menu, 
		// ListView will transform the long click event, and will not 
		// dispatch the long click event to OnItemLongClickListener.
		mListDisplayView.setOnItemLongClickListener(mItemLongClickListener);
		mListDisplayView.setOnScrollListener(mOnScrollListener);
		mListDisplayView.setOnTouchListener(mOnTouchListener);
		mListDisplayView.scrollSpeed = getResources().getInteger(
				ResourceIds.IntegerIds.j);
		
		mListDisplayView.setFadingEdgeLength(0);
		mListDisplayView.setOnScrollStopListener(mOnScrollStopListener);
		mListDisplayView.setSelection(1);
		
		mListDisplayView.resetSelection = true;
		Logger.logDebug(TAG,"*****hl.sendEmptyMessageDelayed(0, 500)*****");
		hl.sendEmptyMessageDelayed(0, 500);
		
		// Action for ACTION_USER_PRESENT --start--
		IntentFilter kgFilter = new IntentFilter();
		kgFilter.addAction(Intent.ACTION_USER_PRESENT);
		// Shows the scrollbars again when the user unlocks the screen. onDestroy unregisters the
		// receiver held in this field.
		mKeyguardReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
					showScrollbar();
			}
		};
		registerReceiver(mKeyguardReceiver, kgFilter);
		// Action for ACTION_USER_PRESENT --end-- 
	}
	
	/**
	 * Any message, whatever its code, refreshes the scrollbars.
	 */
	Handler hl = new Handler(){
	    public void handleMessage(Message msg){
	    	Logger.logDebug(TAG,">>>>>hl----->"+"handleMessage<<<<<");
	        showScrollbar();
	    }
	};								    		
	
	private void showScrollbar(){
	    	
		if(mListDisplayView == null){
			Logger.logDebug(TAG,"*****" +"mListDisplayView.trimScrollRange => false" +"*****");
			if(mListDisplayView != null){
		 		mListDisplayView.trimScrollRange = false;
			}
		}else{
			// Sets trimScrollRange to true when the last visible data row reaches past the list's
			// bottom. When that row ends exactly at the bottom, it is also true if the first
			// visible data row is cut off at the top or is not the first item. In all other cases
			// it is false. The check is skipped while scrolling, but the scrollbars are still
			// shown.
			if(!mIsScrolling){
				View lastItem = null;
				View firstItem = null;
				int childChildCount = mListDisplayView.getChildCount();
				
				for(int i = (childChildCount-1); i >= 0; i--){
			        View tempView = mListDisplayView.getChildAt(i);
			        if(tempView != null && (tempView instanceof BookItemView)){
			        	lastItem = tempView;
			        	break;
					}
				}
				
				if(lastItem == null){
					mListDisplayView.trimScrollRange = false;
				}else{
			        int itemBottom = lastItem.getBottom();
					int listLayoutBottom =  mListDisplayView.getBottom();
			    	
					if(itemBottom > listLayoutBottom){
						mListDisplayView.trimScrollRange = true;
					}else if(itemBottom >= listLayoutBottom){
						for(int i = 0; i  < mListDisplayView.getChildCount(); i++){
							View tempView = mListDisplayView.getChildAt(i);
							if(tempView != null && (tempView instanceof BookItemView) 
									&& tempView.getBottom() > 0){
								firstItem = tempView;
								break;
							}
						}
						
						if(firstItem == null){
							mListDisplayView.trimScrollRange = false;
						}else{
							int firstTop = firstItem.getTop();
							if(firstTop >= 0){
								int index =getIndexById(
										((BookItemView)firstItem).contentId);
			        			
								// index + 1 > 1 means the first visible row is not data item 0, so
								// content lies above it.
								if(index + 1 > 1){
									mListDisplayView.trimScrollRange = true;
								}else{
									mListDisplayView.trimScrollRange = false;
								}
							}else{
								mListDisplayView.trimScrollRange = true;
							}
						}
					}else{
						mListDisplayView.trimScrollRange = false;
					}
				}
				Logger.logDebug(TAG, "*****mListDisplayView.trimScrollRange => ", 
						mListDisplayView.trimScrollRange, "*****");
			}
			mListDisplayView.setVerticalScrollBarEnabled(true);
			mListDisplayView.setHorizontalScrollBarEnabled(true);
			mListDisplayView.setScrollbarFadingEnabled(true);
			mListDisplayView.showScrollBars();
		}
	}
	
	/**
	 * Same binary search as getBookDataSetById, but returns the position in mDataList, or -1 if
	 * not found. Adding 1 gives the adapter position.
	 */
	private int getIndexById(int id) {
		int low;
		int high, middle, canditate;

		if(mDataList == null || mDataList.size() <= 0){
			return -1;
		}
		
		if (isVersionUpRunning) {
			return 0;
		}
		
		low = 0;
		high = mDataList.size() - 1;
		middle = (low + high) / 2;

		while (low <= high) {
			DownloadItem tempItem = mDataList.get(middle);
			canditate = tempItem.index;

			if (id == canditate) {
				return middle;
			} else if (id > canditate ) {
				low = middle + 1;
			} else {
				high = middle - 1;
			}
			
			middle = (low + high ) / 2;
		}
		return -1;
	}	
	
	/**
	 * Find the visible item view that shows the given content id
	 */
	private BookItemView getItemViewByContentId(int id) {
		// Only attached child views are searched. A row scrolled off screen gives null, and
		// callers then update mDataList only.
		for (int i = 0; i < mListDisplayView.getChildCount(); i++) {
			View child = mListDisplayView.getChildAt(i);
			if (child instanceof BookItemView) {
				BookItemView itemView = (BookItemView) child;
				if (itemView.contentId == id) {
					return itemView;
				}
			}
		}
		return null;
	}
	
	/**
	 * Scroll the list so that the item with the given content id becomes visible
	 */
	private void startAllScroll(int id) {
		int visibleItemCount = mListDisplayView.getChildCount();
		int dataChildCount = 0;
		
		for (int i = 0; i < visibleItemCount; i++) {
			if (mListDisplayView.getChildAt(i) instanceof BookItemView) {
				dataChildCount++;
			}
		}
		
		if (dataChildCount == 0) {
			return;
		}
		
		View firstDataView = null;
		View lastDataView = null;
		
		for (int i = 0; i < visibleItemCount; i++) {
			View v = mListDisplayView.getChildAt(i);
			if (v != null && (v instanceof BookItemView)) {
				firstDataView = v;
				break;
			}
		}
		
		for (int i = visibleItemCount - 1; i >= 0; i--) {
			View v = mListDisplayView.getChildAt(i);
			if (v != null && (v instanceof BookItemView)) {
				lastDataView = v;
				break;
			}
		}
		
		if (firstDataView == null || lastDataView == null) {
			return;
		}
		
		// All rows are assumed to share this height.
		mItemViewHeight = firstDataView.getHeight();
		int firstDataIndex = getIndexById(((BookItemView) firstDataView).contentId) + 1;
		int lastDataIndex = getIndexById(((BookItemView) lastDataView).contentId) + 1;
		
		if (firstDataIndex == -1 || lastDataIndex == -1) {
			return;
		}
		
		int firstItemTop = firstDataView.getTop();
		int firstItemBottom = firstDataView.getBottom();
		int lastItemBottom = lastDataView.getBottom();
		int listLayoutBottom = mListDisplayView.getBottom();
		int wantPosition = getIndexById(id) + 1;
		int listHeight = mListDisplayView.getMeasuredHeight();
		mWantScrollPotison = wantPosition;
		
		// Rows wholly above the top are discarded from the visible count. For example, with top
		// -130 and height 60, offset is 2, so the first counted row starts at -10.
		if (firstItemBottom <= 0) {
			int offset = (0 - firstItemTop) / mItemViewHeight;
			dataChildCount -= offset;
			firstDataIndex += offset;
			firstItemTop += mItemViewHeight * offset;
		}
		
		// Rows wholly below the list bottom are discarded in the same way.
		if (lastItemBottom >= listLayoutBottom) {
			int offset = (lastItemBottom - listLayoutBottom) / mItemViewHeight;
			dataChildCount -= offset;
			lastDataIndex -= offset;
			lastItemBottom -= mItemViewHeight * offset;
		}
		
		// the wanted item is already fully visible
		if (firstDataIndex < wantPosition && wantPosition < lastDataIndex) {
			return;
		}
		
		// If the target lies more than a screenful away, the list jumps straight to it. The
		// flagged animation then plays from the full distance in getView via
		// startScrollAnimation. Short distances instead step through SCROLL_DOWN or SCROLL_UP
		// messages.
		int upCount = firstDataIndex - wantPosition;
		if (upCount > dataChildCount) {
			mStartAllAnimationFlag = true;
			mIsRunStartAllAnimation = true;
			mDistance = -(mItemViewHeight * upCount);
			mListDisplayView.setSelectionFromTop(wantPosition, 0);
			return;
		}
		
		int downCount = wantPosition - lastDataIndex;
		if (downCount > dataChildCount) {
			mStartAllAnimationFlag = true;
			mIsRunStartAllAnimation = true;
			mDistance = downCount * mItemViewHeight;
			mListDisplayView.setSelectionFromTop(wantPosition, listHeight - mItemViewHeight);
			return;
		}
		
		// Example: height 60, target two rows above, first row top -10. mDistance becomes -(120 +
		// 10) = -130, and SCROLL_DOWN walks it back toward 0.
		if (upCount > 0 && upCount <= dataChildCount) {
			if (firstItemTop < 0) {
				mDistance = -(mItemViewHeight * upCount - firstItemTop);
			} else {
				mDistance = -(mItemViewHeight * upCount);
			}
			mIsRunStartAllAnimation = false;
			Message message = new Message();
			message.what = SCROLL_DOWN;
			message.arg1 = firstDataIndex;
			message.arg2 = firstItemTop;
			mHandler.sendMessage(message);
			return;
		}
		
		// The distance includes the part of the last row already hanging below the bottom edge.
		if (downCount > 0 && downCount <= dataChildCount) {
			mDistance = mItemViewHeight * downCount + (lastItemBottom - listLayoutBottom);
			mIsRunStartAllAnimation = false;
			Message message = new Message();
			message.what = SCROLL_UP;
			message.arg1 = lastDataIndex;
			message.arg2 = lastItemBottom;
			mHandler.sendMessage(message);
			return;
		}
		
		// The target is the first counted row. It is only scrolled into view when its top is cut
		// off, by exactly that many pixels.
		if (firstDataIndex == wantPosition) {
			if (firstItemTop < 0) {
				mDistance = firstItemTop;
				mIsRunStartAllAnimation = false;
				Message message = new Message();
				message.what = SCROLL_DOWN;
				message.arg1 = firstDataIndex;
				message.arg2 = firstItemTop;
				mHandler.sendMessage(message);
			}
			return;
		}
		
		if (wantPosition == lastDataIndex && lastItemBottom > listLayoutBottom) {
			mDistance = lastItemBottom - listLayoutBottom;
			mIsRunStartAllAnimation = false;
			Message message = new Message();
			message.what = SCROLL_UP;
			message.arg1 = lastDataIndex;
			message.arg2 = lastItemBottom;
			mHandler.sendMessage(message);
		}
	}
	
	/**
	 * Resets every piece of state for a full rebuild. The old controller is unbound here, before
	 * onStart replaces it.
	 */
	private void restoreVaules(){		
		mOptionMenu = null;
		mButtonLayout = null;
		mStartAllButton = null;
		mStopAllButton = null;
		selectedID = -1;
		mDataList = new ArrayList<DownloadItem>();
		listAdapter = null;
		isVersionUpRunning = false;
		mIsWaitingResponse = false;
		mIsWaitingService = false;
		unBindDownloadService();
		mReceivedErrorCode = -1;
		launchUri = "";
		mIsScrolling = false;
		Logger.logDebug(TAG,"*****" +  "mIsScrolling => false" +"*****");
		mIsQuitAnimating = false;
		mIsDeleteAnimating = false;
		mTransitFlag = false;
		mDialogButtonClickFlag = false;
		mIsShortcutMenuShow = false;
		mStartAllClickFlag = false;
		mIsTrackBallEvent = false;
		mItemViewHeight = -1;
		mStartAllAnimationFlag = false;
		mIsRunStartAllAnimation = false;
		mWantScrollPotison =0;
		mDistance = 0;
		mVerUpData = null;
		
		mStatus = "";
		mTargetValue = null;
		mMotionEvent = null;
		mShowingDlg =  new ArrayList<Dialog>();
		mSelectedItem = null;
		mContinueHighlightItem = false;
		mListenerResponsible = true;
	}
	
	/**
	 * Inflates the common button into its container. The container's own layout params are used
	 * when it has a fixed positive height.
	 */
	private void initialization() {
		setContentView(ResourceIds.LayoutIds.G);
		mCommonButtonLayout =  (LinearLayout) findViewById(
				ResourceIds.ViewIds.C0);
		
		LayoutInflater layoutInflater =  (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		ViewGroup.LayoutParams layoutParams =  mCommonButtonLayout
				.getLayoutParams();
		
		if (layoutParams.height > 0) {
			mCommonButtonLayout.addView(getCommonButton(layoutInflater), 
					layoutParams);
		} else {
			mCommonButtonLayout.addView(getCommonButton(layoutInflater));
		}
		
		mCommonButton.setTextIndicator(getResources().getString(
				ResourceIds.StringIds.Q4));
		mCommonButton.setOnReturnClickListener(mReturnButtonClickListener);
		mCommonButton.setFocusable(false);
	}

    /**
     * Inflated only once and reused. If inflation fails, the error is logged and null is returned.
     */
    private CommonButton getCommonButton(LayoutInflater... args){
        if (mCommonButton == null) {
            try {
    	        mCommonButton = (CommonButton)args[0].inflate(
    	        		ResourceIds.LayoutIds.r, null);
    	        mCommonButton.setFocusable(false);
            } catch (InflateException e) {
                Logger.logErrorWithThrowable(TAG, e);
            }
        }

        return mCommonButton;
    }

	
	/**
	 * Leaves the item unchanged when the controller has no entry for its index.
	 */
	private void getDownloadItem(DownloadItem item) {
		ContentInfo2 tmp = 
				mDownloadController.getDownloadItem(item.index);
		
		if(tmp == null){
			return;
		}
		
		// The same mapping as DownloadController.getDownloadItemList: downloadId 4 marks
		// scheduled-delivery items, and state holds getVersion.
		item.index = tmp.getId();
		item.state = tmp.getVersion();
		item.deliveryStatus = tmp.getStatus();
		item.version = tmp.getVersion();
		item.downloadId = tmp.getRank();
		
		String itemTitle = tmp.getTitle();
		// Scheduled-delivery titles are dates wrapped in the controller's prefix and suffix.
		if(item.downloadId == 4){
			item.title = mDownloadController.prefix
					+ mDownloadController.formatDate(itemTitle)
					+ mDownloadController.suffix;
		}else{
			item.title = itemTitle;
		}
	}

	/**
	 * To show a shortcut menu when long click event happens in ListView
	 */
	private void showOptionMenu(View view, int position) {
		// The selected id and view are kept so the delete dialog and the highlight code can use
		// them after the menu closes.
		selectedID = ((BookItemView)view).contentId;
		Logger.logDebug(TAG, "******selected item's position = ", position);
		Logger.logDebug(TAG, "******selected item's id       = ", selectedID);
		
		mSelectedItem = (BookItemView)view;
		mOptionMenu = new OptionMenu(DownloadManagerBookApp.this,
				ResourceIds.LayoutIds.R_2,
				ResourceIds.LayoutIds.T,
				ResourceIds.LayoutIds.U,
				ResourceIds.LayoutIds.S,
				ResourceIds.DrawableIds.M9,
				ResourceIds.DrawableIds.N9,
				ResourceIds.StyleIds.M,
				ResourceIds.DrawableIds.W8,
				ResourceIds.DrawableIds.B9);

		mOptionMenu.setVolumeStream(Integer.MIN_VALUE);
		OptionMenuItem delete = mOptionMenu.createItem(
				getResources().getString(
						ResourceIds.StringIds.P4),
				ResourceIds.DrawableIds.X6);
		
		// The menu has a single item, delete, at index 0.
		mOptionMenu.addItem(delete, 0, 0, 0);
		
		mOptionMenu.setItemSelectListener(new OptionMenu.ItemSelectListener() {
			@Override
			public void onItemSelected(int index) {
				Logger.logDebug(TAG, "OnMenuItemSelectedListener -----> onSelected");

				mIsShortcutMenuShow = false;
				
				if (index == 0) {
					// Keeps the row highlighted while the delete dialog replaces the menu.
					mContinueHighlightItem = true;
					mDialogButtonClickFlag = false;
					mIsDoingDelete = false;
					showDialog(DELETE_DIALOG_ID);
					mOptionMenu.dismiss();
				} else {
					selectedID = -1;
				}
			}
		});

		// The row is highlighted while the menu shows. On hide, the normal background is restored
		// and the list redrawn, unless a delete dialog follows.
		mOptionMenu.setVisibilityListener(new OptionMenu.VisibilityListener() {
			@Override
			public void onShow() {
				Logger.logDebug(TAG, "OnMenuVisiableChangedListener -----> onMenuShow");
				if (mSelectedItem != null) {
					mSelectedItem.setBackgroundResource(ResourceIds.DrawableIds.X2);
				}
			}
			
			@Override
			public void onHide() {
				Logger.logDebug(TAG, "OnMenuVisiableChangedListener -----> onMenuHide");
				if (mSelectedItem != null) {

					if(mContinueHighlightItem == false){
						mSelectedItem.setBackgroundResource(
								ResourceIds.DrawableIds.K6);
						mSelectedItem = null;
						if (listAdapter != null) {
							listAdapter.refresh();
							Logger.logDebug(TAG, "*****EfficientAdapter."
									+ "refresh()*****");
						}
					}
				}
			}
		});	
		
		mOptionMenu.restoreSheet();
		mIsShortcutMenuShow = true;
	}
	
	/**
	 * Restore the background of the selected item
	 */
	private void revertSeletedItemBg() {
		// Also clears mContinueHighlightItem, so the next menu hide restores the background
		// normally.
		if (mSelectedItem != null) {
			mSelectedItem.setBackgroundResource(ResourceIds.DrawableIds.K6);
		}
		mContinueHighlightItem = false;
		mSelectedItem = null;
	}
	
	
	/**
	 * refresh item
	 * @param id
	 * @param status
	 * @param errnum
	 * @param percent
	 * @param action
	 */
	private void update(int id, int status, int errnum, int percent, int action, int version, String title) {
		View listItem = null;
		BookItemView itemView;
		
		switch(action) {
			case ON_PROGRESS_CHANGED:
				// Only a visible row is redrawn. Off-screen rows read the updated item in getView.
				listItem = getItemViewByContentId(id);
				if(listItem != null){
					itemView = (BookItemView) listItem;
					itemView.status = 0;
					itemView.progress = percent;
					itemView.progressText = percent + "%" + progressValue;
					
					itemView.configItemView(0);
				}
				
				break;
			
			case ON_MULTIPLE_STATUS_CHANGED:
				if (mIsDeleteAnimating || mStartAllAnimationFlag) {
					Message message = new Message();
					message.what = ON_MULTIPLE_STATUS_CHANGED;
					message.arg1 = status;
					mHandler.sendMessageDelayed(message, mMaxAnimationDuration);
					break;
				}
				
				// A bulk status 4 marks a start-all. The flag is cleared again if any item is
				// already 0 or 4, so in that case no scroll target is chosen later.
				if(status == 4) {
					mStartAllClickFlag = true;
				}
				
				for(int i = 0; i< mDataList.size(); i++) {
					DownloadItem item = mDataList.get(i);
					if(item != null) {			
						if (mStartAllClickFlag == true) {
							int itemStatus = item.deliveryStatus;
							if (itemStatus == 4
									||itemStatus == 0) {
								mStartAllClickFlag = false;
							}
						}
					}
				}
				
				// The list is replaced with a fresh copy from the controller and a new adapter,
				// which also discards any running remove animation state.
				mDataList = mDownloadController.getDownloadItemList();
				if (isVersionUpRunning && mVerUpData != null) {
					mDataList.add(0, mVerUpData);
				}
				listAdapter = new BookListAdapter(this);
		    	listAdapter.itemViewStyle = mListDisplayView.itemHeight;
				mListDisplayView.setAdapter(listAdapter);
				
				mListDisplayView.resetSelection = true;
				Logger.logDebug(TAG,"*****hl.sendEmptyMessageDelayed(0, 500)*****");
				hl.sendEmptyMessageDelayed(0, 500);
				
				if (isVersionUpRunning) {
					setUsabilityExceptVersionUp(false);
				}				
				
				break;
			
			case ON_RECEIVED_ERROR:
				// While stopped, the error dialog is deferred unless a launch-URI or bind-timeout
				// dialog is already pending.
				if (mIsDoingStop) {
					if(mDialogID != LAUNCH_URI_DIALOG_ID 
							&& mDialogID !=BIND_TIME_OUT_DIALOG_ID){
						mDialogID = RECEIVE_ERROR_DIALOG_ID;
					}
				} else {
					showDialog(RECEIVE_ERROR_DIALOG_ID);
				}
				
				break;
			
			case ON_STATUS_CHANGED:
				listItem = getItemViewByContentId(id);
				if(listItem != null) {
					itemView =  (BookItemView) listItem;
					// For downloadId 4 rows, the title and version passed in by the handler are
					// shown.
					if (itemView.itemType == 4) {
						itemView.version = version;
						itemView.title = title;
						itemView.set3GIcon(null);
						itemView.titleView.setText(ResourceIds.ViewIds.L4, title);
						itemView.subTitleView.setText(ResourceIds.ViewIds.M4, title);
					}
					
					itemView.status = status;
					
					if(itemView.itemType == 4){
						itemView.message = getMessageByIdAndStatusForScheduledDelivery(
								id, status);
					}else{
						itemView.message = getMessageByIdAndStatus(id, status);
					}

					if(status == 0) {
						int progress = mDownloadController.getCurrentProgress(id); 

						if(progress > MAX_PROGRESS_VALUE){
							progress = MAX_PROGRESS_VALUE;
						}

						itemView.progress = progress;
						itemView.progressText = progress + "%" + progressValue;
					}
					itemView.configItemView(status);
				}
				break;
			
			case ON_DELETED:
				int position = getIndexById(id);
				if (position == -1) {
					break;
				}
				
				// While scrolling or leaving, or when the row is off screen, the item is removed
				// without animation. Otherwise removeItem animates the remaining rows into the
				// gap.
				if (mIsScrolling || mIsQuitAnimating) {
					mDataList.remove(position);
					listAdapter.refresh();
					Logger.logDebug(TAG, "*****EfficientAdapter.refresh()*****");
					break;
				}
				
				if (getItemViewByContentId(id) == null) {
					mDataList.remove(position);
					listAdapter.refresh();
					Logger.logDebug(TAG, "*****EfficientAdapter.refresh()*****");
					break;
				}
				
				listAdapter.removeItem(position);
				break;
		}
	}
	
	/**
	 * Accepts exactly the statuses 0 to 7. Values such as -1 or 8 are dropped by the listener.
	 */
	private boolean isStatusOK(int status){
		return ( status == 3
				||status == 6
				||status == 2
				||status == 5
				||status == 1
				||status == 4
				||status == 0
				||status == 7);
	}


	/**
	 * Inserts the new ids in index order and rebuilds the adapter. When the list was scrolled to
	 * its end before the insert, it keeps that position and animates upward over the added rows.
	 * Otherwise it jumps near the end.
	 */
	private void updateForItemAdded(int[] id) {
		if (mIsDeleteAnimating || mStartAllAnimationFlag) {
			Message message = new Message();
			message.what = ON_ITEM_ADDED;
			Bundle data = new Bundle();
			data.putIntArray(CONTENT_ID_ARRAY_KEY, id);
			message.setData(data);
			mHandler.sendMessageDelayed(message, 
					mMaxAnimationDuration);
			return;
		}
		
		boolean isMoveDown = false;
		int lastItemTop=0;
		int last=0;
				
		if((mListDisplayView != null) && (mListDisplayView.getChildCount()>2) 
				&& (mListDisplayView.getChildAt(
						mListDisplayView.getChildCount()-1) != null)){
			int lastItemBottom = mListDisplayView.getChildAt(
					mListDisplayView.getChildCount()-1).getBottom();
			
			lastItemTop = mListDisplayView.getChildAt(
					mListDisplayView.getChildCount()-1).getTop();
			
			// With a header row, the last data row has list position size and the footer has
			// size+1. So last == 1 means the footer was visible.
			last =mListDisplayView.getLastVisiblePosition() - mDataList.size();
			
			if (last == 1 || (mListDisplayView.getLastVisiblePosition() == mDataList.size() 
					&& lastItemBottom >= mListDisplayView.getBottom())) {
				isMoveDown = true;
			}
		}
		
		// New items are inserted in index order. Their fields are filled by getDownloadItem from
		// the controller, which also overwrites index with the value it reports.
		for(int i = 0; i < id.length; i++ ) {
			DownloadItem item = new DownloadItem();
			item.index = id[i];
			getDownloadItem(item);
			int pos = 0;
			// A linear scan keeps mDataList sorted for the binary searches.
			while (pos < mDataList.size() && mDataList.get(pos).index < item.index) {
				pos++;
			}
			mDataList.add(pos, item);
		}
		
		listAdapter = new BookListAdapter(this);
		listAdapter.itemViewStyle = mListDisplayView.itemHeight;
		mListDisplayView.setAdapter(listAdapter);
		mListDisplayView.resetSelection = true;
		Logger.logDebug(TAG,"*****hl.sendEmptyMessageDelayed(0, 500)*****");
		hl.sendEmptyMessageDelayed(0, 500);
		
		if (isVersionUpRunning) {
			setUsabilityExceptVersionUp(false);
		}

		// Example: row height 60 and two added ids give mDistance 60 * 3 = 180, which SCROLL_UP
		// consumes in steps of STEP.
		if (isMoveDown) {			
			mListDisplayView.setSelectionFromTop(
					(mDataList.size() - id.length + last),
					lastItemTop);
			mDistance = listAdapter.itemViewStyle *(id.length+1);
			mIsRunStartAllAnimation = false;
			Message message = new Message();
			message.what = SCROLL_UP;
			message.arg1 = (mDataList.size() - id.length + last);
			message.arg2 = lastItemTop;
			mHandler.sendMessage(message);
		} else {
			// Without the move-down case, the list simply selects list position size-1.
			mListDisplayView.setSelection(mDataList.size() - 1);
		}
	}
	
    /**
     * Positions are: 0 is the header, 1 to size are the items, and size+1 is the footer. For
     * example, 3 items give a count of 5, with data at positions 1 to 3.
     */
    private class BookListAdapter extends BaseAdapter {
    	/**
    	 * Row height taken from the list, handed to each new BookItemView and used for the
    	 * added-items scroll distance.
    	 */
    	public int itemViewStyle =0;

    	public BookListAdapter(Context context) {
    	}

    	@Override
    	public int getCount() {
    		if (mDataList == null) {
    			return 0;
    		} else {
    			return mDataList.size() + 2;	
    		}
    	}

    	@Override
    	public Object getItem(int position) {
    		// Null for the header, the footer and out-of-range positions.
    		if (mDataList == null || position >= mDataList.size() + 2 || position < 0 
    				||position ==0 ||position == mDataList.size() + 1) {
    			return null;
    		} else {
    			return mDataList.get(position - 1);
    		}
    	}

    	@Override
    	public long getItemId(int position) {
    		if (mDataList == null) {
    			return -1;
    		} else {
    			return position;
    		}
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		Logger.logDebug(TAG, "EfficientAdapter -----> getView(position:", position, 
    				",view:", convertView, ")");
            BookItemView itemView = null;  
            FrameLayout frame = null;
            int listLayoutHeight=0;
            
    		// Header and footer rows are plain FrameLayouts whose height is the bounce distance.
    		// That height is 0 unless the list is in touch mode, not bounce-locked and already has
    		// a height. Because scrollOffset is set to 0 just above, the height read from it
    		// is also 0 here.
    		if (position == 0 || position == getCount() - 1) {
    			// header and footer rows take the bounce distance as their height
    			if(mListDisplayView.isInTouchMode() && !mListDisplayView.resetSelection ){
    				mListLayoutHeight = mListDisplayView.getHeight();
    				mListDisplayView.scrollOffset = 0;
    				Logger.logDebug(TAG,"*****getView(mListLayoutHeight):",
    						mListLayoutHeight);

    				if(mListLayoutHeight > 0){
    					listLayoutHeight = mListDisplayView.scrollOffset;
    					Logger.logDebug(TAG,"max bounce distance:",
    							listLayoutHeight);
    				}
    			}
				// Header and footer use view type 1, so a recycled convertView here is one of
				// those FrameLayouts. Only its height is reset.
				if (convertView == null) {
    				frame = new FrameLayout(DownloadManagerBookApp.this);
    				frame.setLayoutParams(new AbsListView.LayoutParams(
    						AbsListView.LayoutParams.FILL_PARENT,listLayoutHeight));
    				frame.setBackgroundColor(0);
				} else {
					frame = (FrameLayout) convertView;
					frame.setLayoutParams(new AbsListView.LayoutParams(
    						AbsListView.LayoutParams.FILL_PARENT,listLayoutHeight));
				}
				
				return frame;
			}
    			
    		// Data rows use view type 0, so a recycled convertView is always a BookItemView.
    		if(convertView == null) {
    			itemView = new BookItemView(DownloadManagerBookApp.this, 
    	                new ItemActionListener(), itemViewStyle);
    		} else {
        		itemView = (BookItemView)convertView;	
    		}
        		
    		itemView.contentId = mDataList.get(position - 1).index;
        	itemView.title = mDataList.get(position - 1).title;
        	itemView.titleView.setText(ResourceIds.ViewIds.L4, 
        			mDataList.get(position - 1).title);
        	itemView.subTitleView.setText(ResourceIds.ViewIds.M4, 
        			mDataList.get(position - 1).title);
        	itemView.progress = mDataList.get(position - 1).percent;
        	itemView.progressText = mDataList.get(position - 1).percent + "%" + progressValue;
    		itemView.status = mDataList.get(position - 1).deliveryStatus;
    		itemView.itemEnabled = mDataList.get(position - 1).enabled;
    		itemView.itemType = mDataList.get(position - 1).downloadId;
    		itemView.version = mDataList.get(position - 1).version;

    		if(itemView.itemType == 4){
    			itemView.message = getMessageByIdAndStatusForScheduledDelivery(
    					itemView.contentId, itemView.status);
    		}else{
    			itemView.message = getMessageByIdAndStatus(itemView.contentId, 
    					itemView.status);
    		}
    		itemView.set3GIcon(null);
        	itemView.configItemView(mDataList.get(position - 1).deliveryStatus);    		
        		
            View layoutView = itemView;
            if (layoutView.getVisibility() == View.INVISIBLE) {
				layoutView.setVisibility(View.VISIBLE);
			}

            // The remove and start-all animations are started from here, for each data row bound
            // while their flags are set.
            if (mIsDeleteAnimating && removeAnimation != null) {
            	removeAnimation.startRemoveAnimation(position, layoutView);
			}

            if (mStartAllAnimationFlag && mIsRunStartAllAnimation) {	
            	startScrollAnimation(position, layoutView);
			}
            	
            // These child views get the same touch listener, so touches on them also update the
            // gesture and animation flags.
            layoutView.findViewById(ResourceIds.ViewIds.U3).
            setOnTouchListener(mOnTouchListener);

            layoutView.findViewById(ResourceIds.ViewIds.W3).
            setOnTouchListener(mOnTouchListener);
            	
            layoutView.findViewById(ResourceIds.ViewIds.N2).
            setOnTouchListener(mOnTouchListener);
        	        
    		return itemView;
    	}

    	@Override
    	public int getViewTypeCount() {
    		return 2;
    	}

    	@Override
    	public int getItemViewType(int position) {
    		// Type 1 for header and footer, type 0 for items. This keeps the recycler from passing
    		// a FrameLayout to the item path.
    		if (position == 0 || position == mDataList.size() + 1) {
    			return 1;
    		} else {
    			return 0;
    		}
    	}

    	@Override
    	public boolean areAllItemsEnabled() {
    		return false;
    	}

    	@Override
    	public boolean isEnabled(int position) {
    		// Header and footer cannot be clicked or selected.
    		if (position != 0 && position != mDataList.size() + 1) {
    			return true;
    		} else {
    			return false;
    		}
    	}
    	
    	/**
    	 * Created on the first removal and reused. beforeAnimation resets its state each time.
    	 */
    	private RemoveDataAnimation removeAnimation;
    	
        public void refresh() {
            notifyDataSetChanged();
        }
        
        
        public void removeItem(int position) {
        	// The position here is a data index, not a list position, so the valid range is 0 to
        	// size-1. beforeAnimation receives position+1 because it compares against list
        	// positions in getView.
        	if (position < 0 || position >= getCount() - 2) {
        		return;
        	}

        	if (removeAnimation == null) {
        		removeAnimation = new RemoveDataAnimation();
			}
        	
        	// This must run before the removal, because it measures the current rows and counts
        	// items with the old size.
        	removeAnimation.beforeAnimation(position + 1);
        	mDataList.remove(position);
       
		notifyDataSetChanged();
		
		// The scrollbar range is recomputed after the removal.
		hl.sendEmptyMessage(0);
        }
        
        /**
         * Decides in beforeAnimation how far rows must slide to close the gap, then animates each
         * row as getView binds it. runningAnimations counts live animations, and
         * mIsDeleteAnimating is cleared when it returns to zero.
         */
        private class RemoveDataAnimation {

        	int startPosition = -1;
        	int moveHeight = 0;
        	int runningAnimations = 0;
        	int lastMoveHeight = -1;

        	private void onAnimationsFinished() {
        		mIsDeleteAnimating = false;
        	}
        	
        	private void startRemoveAnimation(int position, View view) {
				Logger.logDebug(TAG, "RemoveDataAnimation -----> startAnimation(p, v):", 
						position, view);
				
				Animation animation = new TranslateAnimation(
						0, 
						0, 
						-moveHeight * 1.0F,
						0.0F);
				
				animation.setFillAfter(false);
				animation.setDuration(mDeleteDuration);
				animation.setAnimationListener(new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) {
						runningAnimations++;
					}
					
					public void onAnimationRepeat(Animation animation) {
						// do nothing
					}
					
					public void onAnimationEnd(Animation animation) {
						if (--runningAnimations == 0) {
							onAnimationsFinished();
						}
					}
				});
				
				// With a positive moveHeight, rows above the removed position slide in from
				// moveHeight pixels higher, and rows after it from lastMoveHeight lower. Otherwise
				// only rows at or after the position move, starting -moveHeight pixels lower. For
				// example, -60 makes them rise 60 pixels into the gap.
				if (moveHeight > 0) {
					if (position < startPosition) {
						view.startAnimation(animation);
					}
					
					if (position >= startPosition 
							&& lastMoveHeight > 0) {
						Animation animationB = new TranslateAnimation(
								0, 
								0, 
								lastMoveHeight * 1.0F,
								0.0F);
						
						animationB.setFillAfter(false);
						animationB.setDuration(mDeleteDuration);
						animationB.setAnimationListener(new Animation.AnimationListener() {
							
							public void onAnimationStart(Animation animation) {
								runningAnimations++;
							}
							
							public void onAnimationRepeat(Animation animation) {
								// do nothing
							}
							
							public void onAnimationEnd(Animation animation) {
								if (--runningAnimations == 0) {
									onAnimationsFinished();
								}
							}
						});
						
						view.startAnimation(animationB);
					}
		        } else {
		        	if (position >= startPosition) {
		        		view.startAnimation(animation);
		        	}
		        }
			}
			
			/**
			 * The position is a list position, and n is the item count before removal. Both early
			 * returns clear mIsDeleteAnimating, so nothing waits for animations that will never
			 * start.
			 */
			public void beforeAnimation(int position) {
        		Logger.logDebug(TAG, "RemoveDataAnimation -----> beforeAnimation(p):",
        				position);
        		
        		startPosition = position;
    			runningAnimations = 0;
    			lastMoveHeight = -1;
        		mIsDeleteAnimating = true;
        		
				int visibleItemCount = mListDisplayView.getChildCount();
				int dataChildCount = 0;
				
				for (int i = 0; i < visibleItemCount; i++) {
					if (mListDisplayView.getChildAt(i) instanceof BookItemView) {
						dataChildCount++;
					}
				}
				
				if (dataChildCount <= 1) {
					mIsDeleteAnimating = false;
					return;
				}
				
				int n = getCount() - 2;
				if (n <= 1) {
					mIsDeleteAnimating = false;
					return;
				}
				
				View firstDataView = null;
				View lastDataView = null;
				
				for (int i = 0; i < visibleItemCount; i++) {
					View v = mListDisplayView.getChildAt(i);
					if (v != null && (v instanceof BookItemView)) {
						firstDataView = v;
						break;
					}
				}
				
				for (int i = visibleItemCount - 1; i >= 0; i--) {
					View v = mListDisplayView.getChildAt(i);
					if (v != null && (v instanceof BookItemView)) {
						lastDataView = v;
						break;
					}
				}
				
				if (firstDataView == null || lastDataView == null) {
					mIsDeleteAnimating = false;
					return;
				}
				
				int itemHeight = firstDataView.getHeight();
				
				// These are data indexes, one lower than list positions.
				int firstDataIndex = getIndexById(
						((BookItemView) firstDataView).contentId);
				
				int lastDataIndex = getIndexById(
						((BookItemView) lastDataView).contentId);
				
				if (firstDataIndex == -1 || lastDataIndex == -1) {
					mIsDeleteAnimating = false;
					return;
				}
				
				int firstItemTop = firstDataView.getTop();
				int firstItemBottom = firstDataView.getBottom();
				int lastItemBottom = lastDataView.getBottom();
				
				int listLayoutBottom =  mListDisplayView
						.getBottom();	
				
				int firstDataIndexNew = firstDataIndex;
				int lastDataIndexNew = lastDataIndex;
				
				int firstItemTopNew = firstItemTop;
				int lastItemBottomNew = lastItemBottom;
				
				// skip the items hidden above the list
				if (firstItemBottom <= 0) {
					int dist = 0 - firstItemTop;
					int offset = dist/itemHeight;
					firstDataIndexNew = firstDataIndex + offset;
					firstItemTopNew = firstItemTop + itemHeight * offset;
				}
				
				// skip the items hidden below the list
				if (lastItemBottom >= listLayoutBottom) {
					int dist = lastItemBottom - listLayoutBottom;
					int offset = dist/itemHeight;
					lastDataIndexNew = lastDataIndex - offset;
					lastItemBottomNew = lastItemBottom - itemHeight * offset;
				}
				
				Logger.logDebug(TAG, "beforeAnimation(            position):",
						startPosition);
				
				Logger.logDebug(TAG, "beforeAnimation(    visibleItemCount):",
						visibleItemCount);
				
				Logger.logDebug(TAG, "beforeAnimation(      dataChildCount):",
						dataChildCount);
				
				Logger.logDebug(TAG, "beforeAnimation(       dataItemCount):",
						n);
				
				Logger.logDebug(TAG, "beforeAnimation(       firstDataView):",
						firstDataView);
				
				Logger.logDebug(TAG, "beforeAnimation(        lastDataView):",
						lastDataView);
				
				Logger.logDebug(TAG, "beforeAnimation(firstDataView.height):",
						itemHeight);
				
				Logger.logDebug(TAG,"--------------------------------------------------");
				
				Logger.logDebug(TAG, "beforeAnimation(     firstDataIndex*):",
						firstDataIndex);
				
				Logger.logDebug(TAG, "beforeAnimation(      lastDataIndex*):",
						lastDataIndex);
				
				Logger.logDebug(TAG, "beforeAnimation(       firstItemTop*):",
						firstItemTop);
				
				Logger.logDebug(TAG, "beforeAnimation(     lastItemBottom*):",
						lastItemBottom);
				
				Logger.logDebug(TAG, "beforeAnimation(     firstItemBottom):",
						firstItemBottom);
				
				Logger.logDebug(TAG, "beforeAnimation(ListView.getBottom()):",
						listLayoutBottom);
				
				Logger.logDebug(TAG, "beforeAnimation(ListView.getHeight()):",
						mListDisplayView.getHeight());
				
				Logger.logDebug(TAG,"--------------------------------------------------");
				
				Logger.logDebug(TAG, "beforeAnimation(  firstDataIndexNew*):",
						firstDataIndexNew);
				
				Logger.logDebug(TAG, "beforeAnimation(   lastDataIndexNew*):",
						lastDataIndexNew);
				
				Logger.logDebug(TAG, "beforeAnimation(    firstItemTopNew*):",
						firstItemTopNew);
				
				Logger.logDebug(TAG, "beforeAnimation(  lastItemBottomNew*):",
						lastItemBottomNew);
				
				Logger.logDebug(TAG,"--------------------------------------------------");
				
				// Space between the first row and the top padding, and between the last row and
				// the bottom padding. A negative value means that row is cut off.
				int firstTop = firstItemTopNew - mListDisplayView.getPaddingTop();
				
				int lastBottom = mListDisplayView.getHeight() - lastItemBottomNew 
						- mListDisplayView.getPaddingBottom();
				
				Logger.logDebug(TAG, "beforeAnimation(            firstTop):",
						firstTop);
				
				Logger.logDebug(TAG, "beforeAnimation(          lastBottom):",
						lastBottom);
				
				Logger.logDebug(TAG,"--------------------------------------------------");
				
				// The last item is fully visible and the list is not at its top, so rows above
				// move down one row.
				if (lastDataIndexNew == n -1 
						&& lastBottom >= 0 
						&& firstDataIndexNew > 0) {
					Logger.logDebug(TAG, "beforeAnimation(     TYPE):", "1");
					// "list is filled up and the last item remains complete"	
					// The last part of list has the items	
					// lastDataIndexNew == n -1,
					moveHeight = itemHeight;
					
				} else if (lastDataIndexNew < n -1 
						&& firstDataIndexNew >= 0) {
					Logger.logDebug(TAG, "beforeAnimation(     TYPE):", "2");
					// "list is 'filled up' but the last item is NOT complete"	
					// maybe the last part of list has the items	
					// lastDataIndexNew < n -1,
					moveHeight = - itemHeight;
			
				} else if (lastDataIndexNew == n -1 
						&& firstDataIndexNew == 0 
						&& firstTop >= 0) {
					Logger.logDebug(TAG, "beforeAnimation(     TYPE):", "3");
					// "list is NOT filled up, do nothing"	
					// lastDataIndexNew == n -1,
					moveHeight = -itemHeight;
					
					if (position == n) {
						mIsDeleteAnimating = false;
					}
					
				} else {
					// Both ends are cut off, so the row height is split between the rows above and
					// below. For example, with height 60, firstTop -20 and lastBottom -50: 70 >
					// 60, so moveHeight is 10 and lastMoveHeight is 50. With firstTop -10 and
					// lastBottom -20: 30 is not above 60, so moveHeight is 10 and lastMoveHeight
					// is 50.
					if (-(firstTop + lastBottom) > itemHeight) {
						Logger.logDebug(TAG, "beforeAnimation(     TYPE):", "4");
						// -(firstTop + lastBottom) > mDataView1Height
						moveHeight = itemHeight + lastBottom;
						
					} else {
						Logger.logDebug(TAG, "beforeAnimation(     TYPE):", "5");
						// -(firstTop + lastBottom) <= mDataView1Height
						moveHeight = - firstTop;
						
					}
					
					lastMoveHeight = itemHeight - moveHeight;
				}
				
				Logger.logDebug(TAG, "beforeAnimation(    moveH):",
						moveHeight);
				
				Logger.logDebug(TAG, "beforeAnimation(moveHLast):",
						lastMoveHeight);
        	}
        }
    }   
    
    /**
     * Every bound row starts offset by mDistance and slides into place. When the animation of the
     * row at mWantScrollPotison ends, the start-all flags and mDistance are cleared.
     */
    private void startScrollAnimation(final int position, final View v) {
    	Logger.logDebug(TAG, "EfficientAdapter -----> startScrollAnimation(p, v):", 
    			position, v);
    	
		Animation anim = new TranslateAnimation(
				0, 
				0, 
				mDistance * 1.0F,
				0.0F);
		
		anim.setFillAfter(false);
		anim.setDuration(mRestartAllDuration);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
			}
			
			public void onAnimationRepeat(Animation animation) {
				// do nothing
			}
			
			public void onAnimationEnd(Animation animation) {
				if ((mWantScrollPotison-position) == 0) {
					mStartAllAnimationFlag = false;
					mIsRunStartAllAnimation = false;
					mDistance = 0;
				} 
			}
		});
		v.startAnimation(anim);		
	}
	
	
	/**
	 * process the button event
	 *
	 */
	private class ItemActionListener implements BookItemView.ItemListener {
		@Override
		public void onDetailClick(int id) {
			if (mListenerResponsible == false) {
				return;
			}
			
			if (!mStartAllAnimationFlag) {
				mDownloadController.cancel(id);
			}		
		}

		@Override
		public void onCancelClick(int id) {
			if (mListenerResponsible == false) {
				return;
			}
			
			if(!mStartAllAnimationFlag){
				mDownloadController.restart(id);
			}
		}

	}


	/**
	 * Get the text text to display response time out dialog
	 * @return The string array of the text text 
	 */
	private String[] getMessageForTimeOut() {
		String[] message = new String[2];

		message[0] = getResources().getString(
				ResourceIds.StringIds.h8);
		message[1] = getResources().getString(
				ResourceIds.StringIds.g8);
		return message;
	}

	/**
	 * Get the display message according to specify id and status
	 * @param id: content id
	 * @param status: download status
	 * @return  display message
	 */
	private String getMessageByIdAndStatus(int id, int status) {
		String message = "";
		switch (status) {
			case 1:
				message = messageTimeOver;
				break;

			// Ranges 1 to 5 use detail entries 0 to 4, and range 7 uses entry 5. Ranges 0, 6 and
			// above 7 add nothing. For example, detail 30005 gives range 3, so the text is
			// messageError + detail[2] + "30005" + messageErrorFinal.
			case 2:
				message = messageError;
				ContentInfo2 ci = mDownloadController.getDownloadItem(id);
				int errorNumber =  ci.detail;
				int errorNumberRange = errorNumber / ERROR_CODE_DISTANCE;

				if (errorNumberRange > 0 && errorNumberRange <= 7
						&& errorNumberRange != 6) {
					if (errorNumberRange > 6){
						message+=messageErrorDetail[errorNumberRange-2];
					}else{
						message+=messageErrorDetail[errorNumberRange-1];
					}

					StringBuffer sBuf = new StringBuffer();
					sBuf.append(message).append(errorNumber).append(messageErrorFinal);
					message = sBuf.toString();
				}

				break;

			case 3:
				message = messageCancel;
				break;

			case 4:
				message = messageWaiting;
				break;

			case 5:
				message = messageFinish;
				break;
			case 7:
				message = messageError + messageFailDetail;
				break;
		}
		return message;
	}

	/**
	 * Get the display message of a scheduled delivery item
	 * @param id: content id
	 * @param status: download status
	 * @return  display message
	 */
	private String getMessageByIdAndStatusForScheduledDelivery(
			int id, int status) {
		// Statuses 0 and 4 share one text. Status 3 uses the same error text as status 2 but
		// without a detail.
		String message = "";
		switch (status) {
			case 0:
			case 4:
				message =  messageConfirming;
				break;

			case 2:
				message = messageConfirmError;
				ContentInfo2 ci = mDownloadController.getDownloadItem(id);
				int errorNumber =  ci.detail;
				int errorNumberRange = errorNumber / ERROR_CODE_DISTANCE;

				if (errorNumberRange > 0 && errorNumberRange <= 7
						&& errorNumberRange != 6) {
					if (errorNumberRange > 6){
						message+=messageErrorDetail[errorNumberRange-2];
					}else{
						message+=messageErrorDetail[errorNumberRange-1];
					}

					StringBuffer sBuf = new StringBuffer();
					sBuf.append(message).append(errorNumber).append(messageErrorFinal);
					message = sBuf.toString();
				}

				break;
			case 3:	
				message = messageConfirmError;

				break;
			case 5:
				message = messageConfirmSuccess;
				break;
			case 7:
				message = messageConfirmError + messageFailDetail;
				break;
		}

		return message;
	}

	/**
	 * Must run before any row is bound, because the message builders and animations read these
	 * fields.
	 */
	private void getMessageFromResource(){
		progressValue = getResources().getString(
				ResourceIds.StringIds.M4);
		messageFinish = getString(ResourceIds.StringIds.I4);
		messageWaiting = getString(ResourceIds.StringIds.L4);
		messageError = getString(ResourceIds.StringIds.z4);

		messageCancel = getString(ResourceIds.StringIds.J4);
		messageTimeOver =  getString(ResourceIds.StringIds.K4);
		messageConfirmError = getString(ResourceIds.StringIds.w4);
		messageConfirmSuccess = getString(ResourceIds.StringIds.x4);
		messageConfirming = getString(ResourceIds.StringIds.y4);

		mDeleteDuration = getResources().getInteger(
				ResourceIds.IntegerIds.b);
		
		mRestartAllDuration = getResources().getInteger(
				ResourceIds.IntegerIds.g);
		
		mMaxAnimationDuration = getResources().getInteger(
				ResourceIds.IntegerIds.e);
		
		messageErrorDetail[0] = getString(ResourceIds.StringIds.B4);
		messageErrorDetail[1] = getString(ResourceIds.StringIds.C4);
		messageErrorDetail[2] = getString(ResourceIds.StringIds.D4);
		messageErrorDetail[3] = getString(ResourceIds.StringIds.F4);
		messageErrorDetail[4] = getString(ResourceIds.StringIds.E4);
		messageErrorDetail[5] = getString(ResourceIds.StringIds.G4);
		
		messageFailDetail = getString(ResourceIds.StringIds.H4);
		messageErrorFinal = getString(ResourceIds.StringIds.A4);
	}

	/**
	 * Get the text to display error dialog
	 * @param errorCode
	 * @return String[] display text
	 */
	private String[] getMessageFromMW(int errorCode) {
		String[] itemConetent = new String[2];
		Uri contentUri=Uri.parse("content://jp.co.welrirel.messagemanager" + 
				".MessageManager/");
		
		itemConetent[0] = "";
		itemConetent[1] = "";
		Cursor cursor = getContentResolver().query(contentUri, 
				null, String.valueOf(errorCode), null, null);
		
		if (cursor == null) {
			return null;
		}
		
		if(cursor.moveToNext()) {
			itemConetent[0] = cursor.getString(0);
			itemConetent[1] = cursor.getString(1);
			cursor.close();
			return itemConetent;
		} else {
			cursor.close();
		}
		return null;
	}


	/**
	 * Make all the item in ListView enabled or disabled
	 * @param flag
	 */
	private void setUsabilityExceptVersionUp(boolean flag) {
		mCommonButton.setReturnEnabled(flag);

		for(int i = 0; i< mDataList.size(); i++) {
			mDataList.get(i).enabled = flag;
		}
		listAdapter.refresh();
		Logger.logDebug(TAG, "*****EfficientAdapter.refresh()*****");

		mListDisplayView.setEnabled(flag);
		mStartAllButton.setEnabled(flag);
		mStopAllButton.setEnabled(flag);
		
		if (flag) {
			mStartAllButton.setBackgroundDrawable(getResources()
					.getDrawable(ResourceIds.DrawableIds.Q6));
			mStopAllButton.setBackgroundDrawable(getResources()
					.getDrawable(ResourceIds.DrawableIds.G6));		
		} else {
			mStartAllButton.setBackgroundDrawable(getResources().
					getDrawable(ResourceIds.DrawableIds.P6));
			
			mStopAllButton.setBackgroundDrawable(getResources().
					getDrawable(ResourceIds.DrawableIds.F6));		
		}
	}

	/**
	 * make cancel all operation respond.
	 * @param flag
	 */
	private void setUsabilityForCacelAll(boolean flag) {
		mListenerResponsible = flag;
		mListDisplayView.setEnabled(flag);
	}

	/**
	 * Store the transition target, release the download service
	 * and move to the target
	 */
	public void saveStatusToExStatusManagerModule(String status, 
		String[][] targetValue) {
		if (status == null) {
			return;
		}
		
		if (mTransitFlag) {
			return;
		}
		
		mTransitFlag = true;
		mIsQuitAnimating = true;
		
		mStatus = status;
		mTargetValue = targetValue;
		
		mDownloadController.deleteAll();
		unBindDownloadService();
		rmMsgFromHandler();
		mIsWaitingService = true;
		transferToGP();
	}

	/**
	 * Start the Desk, Store or Tool activity
	 */
	private void transferToGP() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		if (mTargetValue != null) {
			for (int i = 0; i < mTargetValue.length; i++) {
				intent.putExtra(mTargetValue[i][0], 
						mTargetValue[i][1]);
			}
		}
		
		if (mStatus.equals("Desk")) {
			intent.setClassName(getApplicationContext(), DESK_CLASS_NAME);
			intent.putExtra("SetDefaultHome", false);
		} else if (mStatus.equals("store")) {
			intent.setClassName(getApplicationContext(), STORE_CLASS_NAME);
		} else {
			intent.setClassName(getApplicationContext(), TOOL_CLASS_NAME);
		}
		
		getApplicationContext().startActivity(intent);
			
		if (mStatus.equals("Desk") || mStatus.equals("SD")) {
			overridePendingTransition(0, 
					ResourceIds.AnimationIds.D);
		} else {
			overridePendingTransition(
				ResourceIds.AnimationIds.C, 
				ResourceIds.AnimationIds.E);	
		}
		
		mIsQuitAnimating = false;

		// Makes the coming onStop clear messages and unbind.
		mIsStopByMTD = true;
	}
	
    /**
    * Unbind from DownloadManager service
    */
   	private void unBindDownloadService() {
		if (mDownloadController != null 
				&& mNeedUnbindService) {
			mNeedUnbindService = false;
			mDownloadController.unbindService();
		}
   	}

	/**
	 * Set when the user confirms a delete. It is cleared by ON_DELETED or by a status 7 update.
	 */
	private boolean mIsDoingDelete = false;

	
}
