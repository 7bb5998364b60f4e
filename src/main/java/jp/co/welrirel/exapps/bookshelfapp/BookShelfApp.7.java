package jp.co.welrirel.exapps.bookshelfapp;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import app.log.Logger;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.exapps.bookshelfapp.tab.AbsTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.TabStateManager;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.uiparts.optionmenu.OptionMenu;
import jp.co.welrirel.uiparts.optionmenu.OptionMenuItem;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.util.SdCardStateMonitor;
import jp.co.welrirel.xmdf.xmdfng.util.DialogUtil;

/**
 * Bookshelf screen. Overrides key, trackball and configuration handling so list navigation, menus
 * and search cannot run while an animation, scroll, search or detail view is active.
 */
public class BookShelfApp extends BaseActivity implements SdCardStateMonitor.SdCardStateListener {

	/**
	 * One row of the book list: the content item plus its favorite state, which picks the favorite
	 * icon and title in the option menu.
	 */
	public static class BookEntry {
		public ContentItem book;
		public boolean selected;
	}

	private TabStateManager mTabStateProcess = null;

	private InputMethodManager mImm;

	private String mMode;

	private String mContentsId;

	private boolean mIsQuitAnimating = false;

	private boolean mIsMenuItemClick = false;

	private boolean mIsStartViewer = false;

	private boolean mIsFirstInitList = true;

	private boolean mIsSaveHistoryData = false;

	private AsyncTask<Void, Void, Integer> mTask = null;

	private boolean mIsSearchTextGetFocus = false;

	private boolean mIsDialogShow = false;

	private boolean mIsMenuShow = false;

	/**
	 * Soft keyboard state. 0 means the keyboard is closed and the fake list is hidden; 1 means it
	 * is open; the MENU key is also ignored when this is 17.
	 */
	public int mSoftKeyBoardState = 0;

	private BroadcastReceiver mKeyguardReceiver = null;

	private boolean mIsGoback = false;

	public EditText mSearchText;

	private boolean mIsOrientationLandscape = false;

	private boolean mIsCreated;

	private BookshelfScrollView mBookshelfScrollView;

	private LinearLayout mDetailBookLayout;

	private LinearLayout mListLayout;

	private View mSelectedView;

	private InterceptLayout mInterceptLayout;

	/**
	 * Up and down are consumed while the list is busy or the keyboard is open, so focus cannot
	 * move under a menu, animation or search. Other keys pass through.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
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

	/**
	 * Trackball input is blocked under the same conditions as the up and down keys in
	 * dispatchKeyEvent, but here every trackball event is consumed.
	 */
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
	 * Undoes the keyboard-open layout. It returns at once when the state is already 0, so repeated
	 * calls are harmless.
	 */
	public void hideFakeList() {

		if (mSoftKeyBoardState == 0) {
			return;
		}

		if (mSelectedView != null) {
			// The selected row must be a FrameLayout, or this cast throws. Its first child holds
			// the highlight background, which is reset to the normal list background.
			ViewGroup item = (FrameLayout) mSelectedView;

			if (item.getChildCount() > 0) {
				item.getChildAt(0).setBackgroundResource(ResourceIds.DrawableIds.list_item_background);
			}

			mSelectedView = null;
		}

		// With no hardware keyboard, focus is taken away from the search field so it does not grab
		// key input once the list is back.
		if (getResources().getConfiguration().hardKeyboardHidden
				== Configuration.HARDKEYBOARDHIDDEN_YES) {
			mSearchText.setFocusable(false);
		}

		mBookshelfScrollView.setBackgroundDrawable(null);

		mListLayout.setVisibility(View.VISIBLE);

		// Resetting to 0 last makes the early return at the top apply to any further call.
		mSoftKeyBoardState = 0;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Logger.logDebug("BookShelfApp", "onConfigurationChanged:newConfig.hardKeyboardHidden",
			newConfig.hardKeyboardHidden);

		// When the hardware keyboard is closed while the search field has focus, the soft keyboard
		// is brought up so input can continue.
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

		// The UI is rebuilt only when leaving landscape. A change into landscape does not enter
		// this block, so the flag stays false and the next rotation back does nothing either.
		if (mIsOrientationLandscape != isOrientationLandscape
			&& mIsOrientationLandscape
		) {

			Logger.logDebug("BookShelfApp",
				"onConfigurationChanged:newConfig.orientation",
				orientation);

			mIsOrientationLandscape = isOrientationLandscape;

			initUIComponents();

			// The flag is cleared before the list is rebuilt, so the rebuild runs as a reload and
			// not as a first load.
			mIsFirstInitList = false;
			initBookShelfByMode();
		}

	}

	@Override
	public void onCreate( Bundle savedInstanceState ){
		Logger.logInfo("BookShelfApp", "onCreate");
		super.onCreate(savedInstanceState);

		// Registered here and removed in onDestroy; the two calls must stay paired.
		SdCardStateMonitor.registerSdCardReceiver(this);

		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mIsOrientationLandscape = true;
		} else {
			mIsOrientationLandscape = false;
		}

		// The orientation flag must be set before the UI is built, and onConfigurationChanged
		// compares against it later.
		initUIComponents();

		mIsCreated = true;

		// The scrollbar is shown again when the user unlocks the screen.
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
		Logger.logInfo("BookShelfApp", "onDestroy");

		super.onDestroy();

		SdCardStateMonitor.unregisterSdCardReceiver(this);
		SdCardStateMonitor.dismissDialog();

		closeAllDialogs();

		// Null check is needed because the receiver is only assigned partway through onCreate.
		if (mKeyguardReceiver != null) {
			unregisterReceiver(mKeyguardReceiver);
		}

		mTask = null;
	}

	/**
	 * MENU is consumed on key-down so the system does nothing with it, and the action runs on
	 * key-up. A long-press SEARCH (repeat count 1) is also consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
		setButtonReset();

		// Key-up handling depends on isTracking and isCanceled, which only apply to apps targeting
		// Eclair or later. Older targets fall through to the default handling.
		if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.ECLAIR) {
			if (keyCode == KeyEvent.KEYCODE_BACK &&
					event.isTracking() == true &&
					event.isCanceled() == false &&
					event.getRepeatCount() == 0) {

				// BACK is swallowed during the first load, animation, scroll or search. It still
				// returns true so the activity is not closed.
				if (mIsFirstInitList
					|| isAnimationExecuting()
					|| isScrolling()
					|| isSearching()
				) {

				} else {
					if (mSearchText != null) {
						boolean b = mImm.hideSoftInputFromWindow(
								mSearchText.getApplicationWindowToken(), 0);
						// When this BACK only closed the soft keyboard and no hardware keyboard is
						// open, it ends here and does not navigate back.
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

					// Behavior 1 shows the tab title and warns when the layout has no menu.
					// Behavior 2 opens a menu for the selected row; mSelectedView must not be null
					// here.
					switch ( getMenuKeyBehavior() ) {
					case 1: {
						TabStateManager tabStateProcess = mTabStateProcess;
						AbsTabState tab = tabStateProcess.getTab(tabStateProcess.getCurrentTabId());
						setTitleBarText(tab.titleBarText);
						if (tab.layoutType != 1 && tab.layoutType != 3) {
							DialogUtil.showToast(this, ResourceIds.StringIds.menu_not_available);
						}
						break;
					}
					case 2: {
						final BookshelfListAdapter.ViewHolder holder
							= (BookshelfListAdapter.ViewHolder) mSelectedView.getTag();
						final Object item = holder.item;

						// An expired book shows the expiry dialog instead of its menu. A bookmark
						// entry gets the bookmark menu.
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

				} else if (currentTab.layoutType == 1
						|| currentTab.layoutType == 3
						|| "MarkerList".equals(mMode)) {

				} else {

					if (mSelectedView != null) {
						final ViewGroup item = (FrameLayout) mSelectedView;

						if (item.getChildCount() > 0) {
			    			// The selected row gets the search highlight background, which
			    			// hideFakeList restores later.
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

	private void showSoftKeyBoard() {

		setAllButtonEnabled(true);

		if (mSearchText != null) {
			mSearchText.setFocusableInTouchMode(true);
			mSearchText.requestFocus();
		}

		// With a hardware keyboard open, focus on the field is enough and the fake list and soft
		// keyboard are skipped.
		if (getResources().getConfiguration().hardKeyboardHidden
				== Configuration.HARDKEYBOARDHIDDEN_NO) {
			return;
		}

		Logger.logDebug("BookShelfApp", "showSoftKeyBoard");

		showFakeList();

		mImm.showSoftInput(mSearchText, 0);

	}

	/**
	 * All of these dialogs share mIsDialogShow, so only one can be open at a time. The flag is set
	 * before show and is cleared elsewhere.
	 */
	private void showLimitDateExpiredDialog() {
		if (mIsDialogShow) {
			return;
		}
		final Dialog di = getLimitDateExpiredDialog();
		mIsDialogShow = true;
		di.show();
	}

	private void showLoadingDialog() {
		int layoutType = mTabStateProcess.getCurrentTabId();
		final AbsTabState currentTab = mTabStateProcess.getTab(layoutType);
		// The loading dialog is skipped in marker-list mode and in layout type 3.
		if(!"MarkerList".equals(mMode)
		&& currentTab.layoutType !=3) {
			getLoadingDialog().show();
		}
	}

	private void showOptionBookmarkMenu(final InfoEntry entry) {

		// Resets the guard so that only the first item selection is handled while this menu is
		// open.
		mIsMenuItemClick = false;

		TabStateManager lTabStateProcess = mTabStateProcess;

		final AbsTabState tabState = lTabStateProcess.getTab(lTabStateProcess.getCurrentTabId());

		final OptionMenu bookmarkMenu = getOptionBookmarkMenu();

		bookmarkMenu.setOnItemSelectListener(new OptionMenu.ItemSelectListener() {

			@Override
			public void onItemSelected(final int itemId) {
				// Ignores repeated taps on the menu until it is shown again.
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

				// The soft keyboard is closed while a menu is visible.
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

		bookmarkMenu.show();
	}

	private void showOptionMenu(final BookEntry bookEntry) {

		mIsMenuItemClick = false;

		TabStateManager lTabStateProcess = mTabStateProcess;

		final AbsTabState tabState = lTabStateProcess.getTab(lTabStateProcess.getCurrentTabId());

		final ContentItem book = bookEntry.book;

		final OptionMenu oMenu = getOptionMenu();
		// Items 1 and 2 show the current favorite and secret state. Item 3 is disabled for
		// protected books. Items 4 and 5 depend on whether the book can be downloaded.
		OptionMenuItem item = oMenu.getItem(1);

		if(bookEntry.selected) {
			item.setIcon(ResourceIds.DrawableIds.menu_favorite_on);

			item.setTitle(getApplicationContext().getString(ResourceIds.StringIds.menu_favorite_on));

		} else {
			item.setIcon(ResourceIds.DrawableIds.menu_favorite_off);
			item.setTitle(getApplicationContext().getString(ResourceIds.StringIds.menu_favorite_off));
		}

		item = oMenu.getItem(2);
		if (book.getSecretFlag() == 0) {
			item.setIcon(ResourceIds.DrawableIds.menu_secret_off);
			item.setTitle(getApplicationContext().getString(ResourceIds.StringIds.menu_secret_off));
		} else {
			item.setIcon(ResourceIds.DrawableIds.menu_secret_on);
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

		oMenu.setOnItemSelectListener(new OptionMenu.ItemSelectListener() {
			@Override
			public void onItemSelected(int itemId) {

				if (mIsMenuItemClick) {
					return;
				}

				mIsMenuItemClick = true;
				switch (itemId) {
				case 0 : {
					AbsTabState temTabState = tabState;
					// Saves the current tab state on the common button stack before switching the
					// tab to book info, so it can be restored later.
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
					getCommonButton().pushState(bundle);

					int currentLayoutData = tabState.layoutType;
					// The previous layout type is captured first because setState overwrites it.
					tabState.setState(1, 5, -1, 0, getString(ResourceIds.StringIds.book_info_title),
						book.getContentId(), book.getMarkerId(), "", "", "", 0);

					setTitleBarText(getString(ResourceIds.StringIds.book_info_title));

					execTranslateUpAnimation(getBookInfoListView());
					setCurrentLayout(1, currentLayoutData);

					setBookInfo(getApplicationContext(), tabState.dataCondition);
					break;
				}
				case 1 : {
					// Favorite uses position minus one while the other actions use position as it
					// is. Keep these offsets as they are.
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

		oMenu.show();
	}

	private void showResultOverLoadDialog() {
		if (mIsDialogShow) {
			return;
		}
		final Dialog finishDialog = getResultOverLoadDialog();
		mIsDialogShow = true;
		// The dialog is marked shown even when the activity is finishing and the dialog is not
		// displayed.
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
	 * The soft keyboard is hidden and caches and bitmaps are freed before finish, so no views or
	 * bitmaps are left behind.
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

	private void startToDeskAnimation() {
		mIsSaveHistoryData = false;
		mIsQuitAnimating = true;
		if (mImm != null) {
			mImm.hideSoftInputFromWindow(mSearchText.getApplicationWindowToken(), 0);
		}
		// Desk is started as a new task because it is launched from the application context. The
		// old bookshelf is not finished here.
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

	private void startViewer(final Object target) {

		// The size-change listener is removed first, so a layout change during the transition does
		// not react while leaving.
		if (mInterceptLayout != null) {
			mInterceptLayout.setOnViewSizeChangedListener(null);
		}

		mIsQuitAnimating = true;

		TabStateManager lTabStateProcess1 = mTabStateProcess;

		final AbsTabState tabState
			= lTabStateProcess1.getTab(lTabStateProcess1.getCurrentTabId());

		// Each branch stores the series id and name in the tab state, and the mode is always
		// "back". Only the InfoEntry branch outside marker-list mode passes the tab's data
		// condition as the ContentID.
		tabState.seriesFlag = 0;
		if (target instanceof InfoEntry) {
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
				// The quit flag is reset because the viewer is not started when the book is
				// expired.
				mIsQuitAnimating = false;
				return;
			}

			if (tabState.layoutType == 2) {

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

	private void startViewerAnimation(final Intent intent) {
		mIsSaveHistoryData = true;
		mIsStartViewer = true;

		// In marker-list mode this activity finishes before the viewer starts. Otherwise it stays
		// on the back stack.
		if ("MarkerList".equals(mMode)) {
			finish();
		}

		intent.addFlags(
			Intent.FLAG_ACTIVITY_NEW_TASK)
			.setClassName(getApplicationContext(), "jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity");

		startActivity(intent);
		// The first-load flag is set again so returning to the bookshelf reloads the list from the
		// start.
		mIsFirstInitList = true;
		overridePendingTransition(
			ResourceIds.AnimationIds.viewer_enter, ResourceIds.AnimationIds.viewer_exit);
		clearBufferData();

		getListViewAdapter().clearBitmapCache();
		BookshelfUtil.clearBitmapCache();
		recycleBitmap();

	}

	private void toDesk() {
		clearBufferData();

		startToDeskAnimation();
	}

}
