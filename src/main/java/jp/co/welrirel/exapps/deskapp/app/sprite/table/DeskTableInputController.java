/*
 * Filters touch, key and gesture events for a table of book items and passes only the allowed ones
 * to TableTouchHandler. Events are refused while the app is locked by setAllDisable, while the
 * parent TabSprite lacks its STATE_FLING bit, while several pointers are down, or while the table
 * reports a blocking touch state. A press dims the item through a color animation, and a tap or
 * press then queues an ItemClickDelay keyframe that calls onItemClicked 100 ms later. That call
 * opens a news intent, handles a download state or opens the book. Pinches and zoom-level changes
 * move the camera and rely on animationEndCallback or a camera keyframe to clear disabled and
 * reset the view, while pressedIndex, focusedIndex and pendingItem carry state between these
 * callbacks.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.table;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicItem;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.deskapp.engine.common.Task;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabState;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.SpriteList;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.TableTouchHandler;
import jp.co.welrirel.lib.animation.AnimationController;
import jp.co.welrirel.lib.animation.AnimationController.Keyframe;
import jp.co.welrirel.lib.animation.AnimationTrack;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.animation.VectorKeyFrames;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.ResourceIds.StringIds;
import app.log.Logger;

public class DeskTableInputController extends TableTouchHandler {
	private static final String TAG = "DeskTableInputController";

	/**
	 * Pixel distance between the focused item's y and the camera target, captured at pinch start;
	 * updateScrollPosition keeps that distance fixed while the table zooms.
	 */
	private float baseOffset;
	/**
	 * Item last dimmed by pressItem; clearPendingItem animates whatever it holds back to white.
	 */
	private DeskTableItem pendingItem = null;

	/**
	 * pressedIndex is the item under the last down or MENU action and returns to -1 once a tap or
	 * long press consumes it; focusedIndex is the item a pinch centres on, -1 for none.
	 */
	@SuppressWarnings("unused")
	private int pressedIndex = -1,
			focusedIndex = -1;
	/**
	 * Gate checked only by onItemLongPress, set through setClickEnabled.
	 */
	@SuppressWarnings("unused")
	private boolean clickEnabled = true;
	/**
	 * Installed as the cursor's idle listener so input is re-enabled and the view reset once the
	 * animation settles; disabled must be cleared first because clearSelection and updateZoomState
	 * return early while it is set.
	 */
	protected Task animationEndCallback = null;
	private BookTableSprite tableManager;

	/**
	 * Keyframe that turns the press animation into a click: at its time mark it calls
	 * onItemClicked with the stored index.
	 */
	private class ItemClickDelay extends Keyframe {
		private int index = -1;

		public ItemClickDelay(float timeMark, int index) {
			super(timeMark);
			this.index = index;
		}

		@Override
		public void trigger(AnimationController group) {
			onItemClicked(index);
		}
	}

	/**
	 * Keyframe that animateItemWithCallback places at 100 ms, the end of the dimming track; it
	 * swaps in a gray-to-white track so a press that is not turned into a click dims and then
	 * recovers.
	 */
	private class ItemZoomBack extends Keyframe {
		private DeskTableItem item;

		public ItemZoomBack(float timeMark, DeskTableItem item) {
			super(timeMark);
			this.item = item;
		}

		@Override
		public void trigger(AnimationController group) {
			// Stop and clear first, otherwise the finished gray track and this keyframe would stay
			// attached alongside the new track.
			group.stop();
			group.clearProperties();
			group.clearKeyframes();
			item.applyAnimation(createMoveAnimation(LayoutScale.colorGray, LayoutScale.colorWhite, 100));
			group.play();
		}
	}

	public DeskTableInputController(Context context, AnimatedCamera display, DeskTableSprite table,BookTableSprite tableManager, SpriteList sprites) {
		super(context, display, table, sprites);
		this.tableManager = tableManager;
		animationEndCallback = new Task() {
			@Override
			public void execute() {
				disabled = false;
				resetAfterMove();
			}
		};
	}

	// Menu key: treats the selected item as long-pressed
	private Handler delayedClickHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// When handleKeyDown runs on the main thread this runs after it has returned, so its
			// result check saw selectedIndex before it is cleared here; the index is moved into
			// pressedIndex because onItemLongPress reads pressedIndex, not its argument.
			pressedIndex = selectedIndex;
			selectedIndex = -1;
			onItemLongPress(pressedIndex);
		}
	};

	public boolean isEngineActive() {
		return super.isScrollable();
	}

	@Override
	public boolean handleTouch(MotionEvent event) {
		if(table.getTouchState() == 2) {
			enable();
		}

		return super.handleTouch(event);
	}

	@Override
	public boolean handleKeyDown(int keyCode, KeyEvent event) {

		// Touch states 1, 2 and 3 refuse all keys. MENU reports handled only when an item is
		// selected at that moment: selectedIndex 4 gives true and a later long press on item 4,
		// while -1 gives false and the long press is skipped because pressedIndex becomes -1.
		if(table.getTouchState() == 1
				|| table.getTouchState() == 2
				|| table.getTouchState() == 3) {
			return false;
		} else {
			boolean result = false;
			if(keyCode == KeyEvent.KEYCODE_MENU) {
				delayedClickHandler.sendEmptyMessage(0);
				if(selectedIndex != -1) {
					result = true;
				}
			} else {
				result = super.handleKeyDown(keyCode, event);
			}
			return result;
		}
	}

	@Override
	protected void onKeyProcessed(int newLevel) {
		// Forwards the new zoom level to the table sprite; onZoom calls this before starting
		// either transition.
		DeskTableSprite bookTableSpt = (DeskTableSprite)table;
		bookTableSpt.sendStatus(newLevel);
	}


	@Override
	public boolean consumeFlingStart() {

		return super.consumeFlingStart();
	}

	@Override
	public boolean consumeFlingEnd() {

		return super.consumeFlingEnd();
	}

	@Override
	public boolean onTouch(MotionEvent event) {

		// In touch states 1 and 3 an active press is ended at the event position so the base
		// handler does not stay pressed, and the event is refused.
		if(table.getTouchState() == 1
				|| table.getTouchState() == 3) {
			if(pressed) {
				onPressEnd((int) event.getX(), (int) event.getY(), 0f);
			}
			return false;
		} else {
			return super.onTouch(event);
		}
	}

	@Override
	protected void onZoomStart(MotionEvent event) {

		// Only the first pinch picks a focus item; while focusedIndex is set, the earlier anchor
		// and baseOffset stay. Message 3 with TRUE here is undone by message 3 with FALSE in
		// clearSelection.
		super.onZoomStart(event);
		if(focusedIndex == -1) {
			handlePinchStart(event);
		}

		cursor.setIdleListener(animationEndCallback);
		clearPendingItem();

		((DeskTableSprite) table).postMessage(3, Boolean.TRUE);
		((DeskTableSprite) table).notifyEditMode(false);
	}

	/**
	 * Needs at least two pointers. The focus is the item nearest the midpoint of pointers 0 and 1,
	 * e.g. (100,200) and (300,400) give (200,300); with no item found the display mode is still
	 * set to -1 and baseOffset keeps its old value.
	 */
	private void handlePinchStart(MotionEvent event) {

		float x0, y0, x1, y1;
		x0 = event.getX(0);
		y0 = event.getY(0);
		x1 = event.getX(1);
		y1 = event.getY(1);

		focusedIndex = table.findNearestItem((x0 + x1) / 2, (y0 + y1) / 2);
		((DeskTableSprite)table).setDisplayMode(focusedIndex);

		if(focusedIndex == -1) {
			return;
		}
		baseOffset = getItemScrollOffset(focusedIndex);
	}

	@Override
	protected void onPinchEnd() {

		selectedIndex = -1;
		touching = false;
		pressed = false;

		clearSelection();
		updateZoomState();
		((DeskTableSprite)table).setZoomEnabled(true);
		((DeskTableSprite)table).notifyEditMode(true);
	}

	@Override
	protected void onDragMove(int x, int y, float dx, float dy) {

		// Drags scroll the table only in the tab's fling state with a single pointer; any other
		// move is dropped.
		TabSprite tabSpt = (TabSprite) table.getParent();
		if((tabSpt.getState() & TabSprite.STATE_FLING) != TabSprite.STATE_FLING) {
			return;
		}

		if(tabSpt.isMultiTouch()) {
			return;
		}

		super.onDragMove(x, y, dx, dy);
	}

	/**
	 * Uses the same guards as pressItem. Clearing keyframes drops a queued ItemClickDelay, and the
	 * restore starts from the current clipRect, which DeskTableItem.update keeps equal to the live
	 * color, so a half-finished dim reverses from where it is.
	 */
	protected void clearPendingItem() {
		TabSprite tabSpt = (TabSprite) table.getParent();

		if((tabSpt.getState() & TabSprite.STATE_FLING) != TabSprite.STATE_FLING) {
			return;
		}
		if(table.getTouchState() == 2) {
			return;
		}
		
		if(pendingItem != null) {
			pendingItem.getAnimationSet().clearKeyframes();
			animateItemBack(pendingItem, pendingItem.getClipRect(), LayoutScale.colorWhite);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {

		// While the app is locked no gesture starts; otherwise the hit item is recorded (a
		// negative index, which pressItem ignores, when nothing is hit) and the down is consumed.
		if(((DeskApp)context).getAllDisable()) {
			return false;
		}

		int x, y;
		x = (int) e.getX();
		y = (int) e.getY();

		pressedIndex = table.findItemAt(x, y);
		pressItem(pressedIndex);
		return true;
	}


	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// fling成否に関わらず
		((DeskTableSprite) table).notifyEditMode(true);
		if (table.getTouchState() == 1) {
			return false;
		}

		TabSprite tabSpt = (TabSprite) table.getParent();

		//通常モードではない場合
		if((tabSpt.getState() & TabSprite.STATE_FLING) != TabSprite.STATE_FLING) {
			return false;
		}

		//マルチタッチされいる場合
		if(tabSpt.isMultiTouch()) {
			return false;
		}
		return super.onFling(e1, e2, velocityX, velocityY);

	}

	@Override
	public void onLongPress(MotionEvent e) {
		if(((DeskApp)context).getAllDisable()) {
			return;
		}
		TabSprite tabSpt = (TabSprite) table.getParent();

		//マルチタッチされている場合
		if(tabSpt.isMultiTouch()) {
			return;
		}

		//通常モードではない場合
		if((tabSpt.getState() & TabSprite.STATE_FLING) != TabSprite.STATE_FLING) {
			return;
		}

		super.onLongPress(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		((DeskTableSprite) table).notifyEditMode(true);

		return super.onScroll(e1, e2, distanceX, distanceY);

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		// ユーザ操作無効の場合
		if(((DeskApp)context).getAllDisable()) {
			return false;
		}

		TabSprite tabSpt = (TabSprite) table.getParent();

		// Touch state 1 refuses taps before the multi-touch and fling-state checks.
		if (table.getTouchState() == 1) {
			return false;
		}

		//マルチタッチされている場合
		if(tabSpt.isMultiTouch()) {
			return false;
		}

		//通常モードではない場合
		if((tabSpt.getState() & TabSprite.STATE_FLING) != TabSprite.STATE_FLING) {
			return false;
		}

		return super.onSingleTapUp(e);
	}

	@Override
	public void onZoom(int delta) {

		// The level is the table item's selected index clamped to 0..2: level 2 with delta +1
		// stays 2 and returns unchanged, level 1 with delta -1 becomes 0. disabled stays set until
		// the transition ends, through animationEndCallback on cursor idle when focus is held, or
		// through a camera keyframe at 500 when it is not.
		int level = this.table.getItem().getSelectedIndex();
		int newLevel = AnimationUtils2.clampInt(level + delta, 0, 2);

		if (newLevel == level) {
			return;
		}

		disabled = true;

		if (!cursor.isFocusCleared()) {
			onKeyProcessed(newLevel);

			cursor.setIdleListener(animationEndCallback);
			endTransition();

		} else {
			onKeyProcessed(newLevel);

			((DeskTableSprite) table).setScrollEnabled(false);
			((DeskTableSprite) table).animateCameraTo(new Keyframe(500) {
				@Override
				public void trigger(AnimationController animator) {
					disabled = false;
					resetAfterMove();
				}
			});
		}
	}

	/**
	 * Locks zoom and scroll while the camera resets; resetAfterMove re-enables scrolling and
	 * onPinchEnd re-enables zoom.
	 */
	protected void endTransition() {
		DeskTableSprite tableSpt = (DeskTableSprite) table;
		tableSpt.setZoomEnabled(false);
		tableSpt.setScrollEnabled(false);
		((DeskTableSprite) table).animateCameraReset();
		tableSpt.onResumeSprite();
	}

	/**
	 * Callers clear disabled first; otherwise clearSelection and updateZoomState return early and
	 * only resetTableView takes effect.
	 */
	protected void resetAfterMove() {
		clearSelection();
		resetTableView();
		updateZoomState();
	}

	private void resetTableView() {
		DeskTableSprite tableSpt = (DeskTableSprite) table;
		tableSpt.setScrollEnabled(true);
		tableSpt.onPauseSprite();
		tableSpt.notifyStateChanged();
	}

	/**
	 * Unlike resetAfterMove, it clears focusedIndex even while disabled, since clearFocusedItem is
	 * called directly as well as through clearSelection.
	 */
	public void resetInputState() {

		// 操作状態を初期化する
		selectedIndex = -1;
		touching = false;
		pressed = false;
		clearFocusedItem();
		clearSelection();
		resetTableView();
		updateZoomState();
	}

	private void updateZoomState() {
		// 複数タッチ中の場合は何もしない
		if(!disabled && state2 != TouchState.ZOOM) {
			((DeskTableSprite) table).fadeIn();
		}
	}

	/**
	 * Drops the focus item and idle listener, recentres, and posts message 3 with FALSE, undoing
	 * what onZoomStart set.
	 */
	private void clearSelection() {

	    // ユーザ操作無効（ロック）時は処理しない
		// 複数タッチ中の場合は何もしない
	    if(disabled || state2 == TouchState.ZOOM) {
	    	return;
	    }

		clearFocusedItem();
		cursor.setIdleListener(null);
		table.scrollToCenter();

		((DeskTableSprite) table).postMessage(3, Boolean.FALSE);
	}

	/**
	 * Runs from ItemClickDelay after the press or tap locked the app; the lock is kept only when
	 * touch state is 0 and an item exists to hand to openSelectedItem, and is released in every
	 * other case.
	 */
	protected void onItemClicked(int index) {
		DeskTableSprite dtSpr2 = (DeskTableSprite) table;

		if ((dtSpr2.getTouchState() == 0)) {
			DeskTableItem item = dtSpr2.getItemAt(index);
			if (item != null) {
				((DeskApp)context).setAllDisable(true);
				setFocus(index);
				openSelectedItem();
			}
			else {
				((DeskApp)context).setAllDisable(false);
			}
		}
		else {
			((DeskApp)context).setAllDisable(false);
		}
	}
	
	void openSelectedItem() {
		// The chapter value decides between a download action and opening the book.
		int index = getFocusIndex();
        ContentItem bookData = tableManager.getPageHandle(index);
		int chaps = tableManager.getChapterItem(index);
		// This value becomes the end of the error code and changes once the intent is built, so
		// the code shows whether failure came before or after startActivity was reached, e.g.
		// message + prefix + "1" + "75002" + suffix.
		String basePosition = String.valueOf(75001);
		String titleName = ContentQueries.findNewsTitle(context, bookData.getContentId());
		// A news title sends the item to an external app instead of the reader; the content is
		// marked deleted only after startActivity returns.
		if(titleName != null) {
			try {
				Intent intent = DeskAppUtil.createNikkeiIntent(titleName);
				basePosition = String.valueOf(75002);
				context.startActivity(intent);
				ContentQueries.markContentDeleted(context, bookData.getContentId());
			} catch (ActivityNotFoundException e) {
				try {
					String browserUrl = DeskAppUtil.getNikkeiUrl(titleName);
					DeskAppUtil.openWithChooser(context, browserUrl);
				} catch (Exception e11) {
					((DeskApp) context).setAllDisable(false);
					clearPendingItem();
					String Title = context.getString(StringIds.openErrorTitle);
					String startRun = context.getString(StringIds.errorCodePrefix);
					String endRun = context.getString(StringIds.errorCodeSuffix);
					String errorMsg = context.getString(StringIds.openErrorMessage) + startRun+ "1"+ basePosition + endRun;
					((DeskApp) context).showDialog(Title, errorMsg, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}, null, null);
				}
			} catch (Exception e) {
				((DeskApp) context).setAllDisable(false);
				clearPendingItem();
				String Title = context.getString(StringIds.openErrorTitle);
				String startRun = context.getString(StringIds.errorCodePrefix);
				String endRun = context.getString(StringIds.errorCodeSuffix);
				String errorMsg = context.getString(StringIds.openErrorMessage) + startRun+ "1"+ basePosition + endRun;
				((DeskApp) context).showDialog(Title, errorMsg, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}, null, null);
			}
			return;
		}
		// Chapter value -1 reports a download error when getDownloadStatus is not 0 (-1 is the limit,
		// -2 is no space); 2 restarts the download and 1 sends a note.
		if((bookData.isDownloadable()) &&  chaps  != 0){
			((DeskApp) context).setAllDisable(false);
			clearPendingItem();
			if(chaps == -1) {
				int homeDlPosition = tableManager.getDownloadStatus(bookData.getContentId());
				if(homeDlPosition != 0) {
					String Title = context.getString(StringIds.downloadErrorTitle);
					String errorMsg = context.getString(StringIds.downloadErrorMessage);
					if(homeDlPosition == -1) {
						errorMsg = context.getString(StringIds.downloadLimitMessage);
					} else if(homeDlPosition == -2) {
						errorMsg = context.getString(StringIds.noSpaceMessage);
					} else {
						Title = context.getString(StringIds.downloadErrorTitle);
					}
					((DeskApp) context).showDialog(Title, errorMsg, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}, null, null);
				}
			}   else if(chaps == 2) {
				tableManager.restartDownload(bookData.getContentId());
			} else if(chaps == 1) {
				tableManager.sendNote(bookData.getContentId());
			}
			return;
		}
		// disable() keeps table input out while the book opens.
		disable();
		((DeskApp)context).openBook(bookData);
		Logger.logInfo(TAG, "One item ", getFocusIndex(), " is clicked.");

	}

	@Override
	protected void onItemPress(int index) {
		((DeskApp)context).setAllDisable(true);
		// Locks the app, clears the selection, dims the item and queues the click, which then
		// fires 100 ms later from the animation.
		setSelected(-1);
		pressItem(index);
		scheduleItemClick(index);
	}

	/**
	 * Dims only in the tab's fling state, outside touch state 2, and for an index with a sprite;
	 * pendingItem is set only when the dim starts.
	 */
	protected void pressItem(int index) {
		TabSprite tabSpt = (TabSprite) table.getParent();
		if((tabSpt.getState() & TabSprite.STATE_FLING) != TabSprite.STATE_FLING) {
			return;
		}
		if(table.getTouchState() == 2) {
			return;
		}

		if (index < 0) {
			return;
		}

		DeskTableItem item;
		item = (DeskTableItem) cursor.findSprite(index);

		if(item == null){
			return ;
		}
		animateItemWithCallback(item, item.getClipRect(), LayoutScale.colorGray);
		pendingItem = item;

	}

	public void cancelPendingItem() {
		clearPendingItem();
	}

	/**
	 * ロングタッチ時の選択動作をする。
	 */
	@Override
	protected void onItemLongPress(int index) {
		// Reads pressedIndex, which onDown or the MENU handler set, rather than index. Expired
		// content opens a dialog instead of the book tab.
		if (!(pressedIndex == -1) && clickEnabled) {

			DataItem item = null;
			item = tableManager.getCurrentBook().getItem(pressedIndex);
			ContentItem contentItem = item.getRecord();
			if (contentItem == null) {
				return;
			}
			boolean outdated = DeskAppUtil.isDateExpired(context,
					contentItem.getExpiryDate());
			if (outdated == true) {
				((DeskApp) context).openOutTimeDialog(item);
			} else {
				showBookTab(pressedIndex);
			}
			pressedIndex = -1;
		}

	}

	/**
	 * Focuses the item and posts message 0 with a TabState from its DataItem; the flag named empty
	 * is true when hasContent or emptyContent is set.
	 */
	private void showBookTab(int item) {

		DeskTableSprite table2 = (DeskTableSprite) table;
		setFocus(item);

		DataItem dataItem2 = table2.getItemAt(item).dataItem;

		boolean empty;
		empty = dataItem2.hasContent || dataItem2.emptyContent;
		TabState status = new TabState(item, dataItem2.highlighted, empty, dataItem2.purchased,
						 dataItem2.hasBookmark, dataItem2.contentType, dataItem2);

		table2.postMessage(0, status);
	}

	public void setClickEnabled(boolean enabled) {
		this.clickEnabled = enabled;
	}

	@Override
	protected void onItemTap(int index) {

		// A tap needs the index stored by onDown; it is consumed here so a later tap without a new
		// down does nothing.
		if (pressedIndex == -1) {
			return;
		}

		((DeskApp)context).setAllDisable(true);

		scheduleItemClick(pressedIndex);
		pressedIndex = -1;
	}

	/**
	 * animateItemWithCallback adds ItemZoomBack, and clearing keyframes right after swaps it for
	 * ItemClickDelay at the same 100 ms, so the item stays gray and the click fires instead of the
	 * restore.
	 */
	private void scheduleItemClick(int index) {
		DeskTableItem item;
		item = (DeskTableItem) cursor.findSprite(index);

		animateItemWithCallback(item, item.getClipRect(), LayoutScale.colorGray);

		item.getAnimationSet().clearKeyframes();
		item.getAnimationSet().addKeyframe(new ItemClickDelay(100, index));
	}


	/**
	 * Stops and clears the controller so no earlier track or keyframe runs alongside; the 100 ms
	 * track moves the color from from to to, and ItemZoomBack then turns it from gray back to
	 * white.
	 */
	public void animateItemWithCallback(DeskTableItem item, FloatRect from, FloatRect to) {

		AnimationController animator;
		animator = item.getAnimationSet();

		animator.stop();
		animator.clearKeyframes();
		animator.clearProperties();

		item.applyAnimation(createMoveAnimation(from, to, 100));
		animator.addKeyframe(new ItemZoomBack(100, item));
		animator.play();
	}

	/**
	 * Same reset as animateItemWithCallback but with no keyframe, so the track simply ends on to.
	 */
	public void animateItemBack(DeskTableItem item, FloatRect from, FloatRect to) {
		AnimationController animator;
		animator = item.getAnimationSet();
		animator.stop();
		animator.clearKeyframes();
		animator.clearProperties();
		item.applyAnimation(createMoveAnimation(from, to, 100));

		animator.play();
	}

	/**
	 * Packs each FloatRect into four floats and builds a two-keyframe track at 0 and duration on
	 * property 0, which DeskTableItem.applyAnimation attaches to its color multiplier, so the
	 * track animates a color.
	 */
	private AnimationTrack createMoveAnimation(FloatRect from, FloatRect to, int duration) {
		VectorKeyFrames motion;
		motion = new VectorKeyFrames(4);

		float[] entry;
		entry = new float[4];
		AnimationUtils2.packRect(from, entry);
		float[] last = new float[4];
		AnimationUtils2.packRect(to, last);

		motion.addKeyFrame(0L, entry);
		motion.addKeyFrame(duration, last);

		return new AnimationTrack(motion, 0);
	}

	/**
	 * Reads focusedIndex, not its argument; handlePinchStart sets both to the same value. The
	 * result is item y minus camera target in pixels, e.g. 500 - 100 = 400; throws when the
	 * focused item has no sprite.
	 */
	private float getItemScrollOffset(int index) {
		Vector3 position;
		BasicItem item;

		position = new Vector3();
		item = cursor.findSprite(focusedIndex);

		if (item == null) {
			throw new IllegalArgumentException("This item must be NOT null." + focusedIndex);
		}

		position.y = item.getLocalPosition().y;
		return position.y - display.unitsToPixels(display.targetY);
	}

	public boolean isZoomed() {
		return (state2 == TouchState.ZOOM);
	}

	/**
	 * Keeps the focused item at the distance from the camera target it had at pinch start: with
	 * baseOffset 400 and the item now at y 650, the target becomes 250 pixels converted to units.
	 * Without focus the target returns to 0, and the camera is re-applied only when the target
	 * changes.
	 */
	public void updateScrollPosition() {
		AnimatedCamera display = this.display;

		if (focusedIndex == -1) {
			display.setTargetY(0);
			display.applyTarget();
		} else {
			Vector3 position;
			BasicItem i;

			position = new Vector3();
			i = cursor.findSprite(focusedIndex);
			if (i == null) {
				return;
			}

			position.y = i.getLocalPosition().y;
			float offset;
			offset = position.y - baseOffset;
			offset = display.pixelsToUnits(offset);

			if (display.getTargetY() != offset) {
				display.setTargetY(offset);
				display.applyTarget();
			}
		}
	}

	public int getFocusedIndex() {
		return focusedIndex;
	}

	public boolean hasFocusedItem() {
		return (focusedIndex != -1);
	}

	/**
	 * Also resets the table display mode to -1, the value handlePinchStart passes when no item is
	 * near.
	 */
	public void clearFocusedItem() {
		focusedIndex = -1;
		((DeskTableSprite) table).setDisplayMode(-1);
	}

    /** Turns drag scrolling on or off; the table turns it off while its data reloads. */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            enable();
        } else {
            disable();
        }
    }

    public void setPressedIndex(int index) { this.pressedIndex = index; }
}
