/*
 * Turns Android touch, pinch and D-pad key input into item-level events for a grid of folder
 * sprites, and scrolls an AnimatedCamera vertically as the finger drags. handleTouchEvent is the
 * touch entry point. Single-pointer events pass through beginTouch, moveTouch and endTouch, then
 * go to a GestureDetector whose callbacks here handle tap, double tap, long press and fling.
 * Two-pointer events become zoom steps. handleKeyEvent moves a focused index over the layout or
 * asks for page moves, and only works between focusItem and reset. Per-gesture indices use -1 for
 * none and are cleared at every touch start and end.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.grid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.EngineSettings;
import jp.co.welrirel.exapps.deskapp.engine.common.ObjectPool;
import jp.co.welrirel.exapps.deskapp.engine.common.Pools;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.TableLayout;
import jp.co.welrirel.lib.animation.AnimMath;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.BoundingRect;
import jp.co.welrirel.lib.display.Vec3;
import jp.co.welrirel.lib.util.IndexRange;
import jp.co.welrirel.lib.util.IntMath;
import jp.co.welrirel.util.ScrollUtil;

public class FolderGridInputController implements GestureDetector.OnGestureListener,
GestureDetector.OnDoubleTapListener {

	private static final String TAG = "DeskListViewInputController";
	private DeskListViewLayout layout;
	protected Context context;
	private GestureDetector gestureDetector;
	private AnimatedCamera viewport;
	protected GridItemFactory adapter;

	/**
	 * Finger spacing at pinch start or at the last reported zoom step; pinchStepCount measures
	 * from it, and endPinch puts it back to 0.
	 */
	private double pinchBaseDistance = 0f;
	/**
	 * Item reported by onLongPress; endTouch sends onItemLongPressCancelled for it, and a
	 * scrolling move or setLongPressEnabled clears it.
	 */
	private int pendingLongPressIndex;

	// イベント戻り値
	private boolean eventConsumed;

	// フォーカス状態
	private int focusedIndex;
	/**
	 * Cleared at every touch start; it only blocks dragging and flinging while snapEnabled is
	 * false.
	 */
	private boolean inputLocked = false;
	private boolean touchEnabled = true;
	// -- スワイプ、フリック開始フラグ
	private boolean swipeEnabled = true;
	/**
	 * Set by markScrolled and cleared at touch start; while true, isScrollAllowed fails, so flings
	 * are ignored for the rest of that gesture.
	 */
	private boolean hasScrolled = false;
	private boolean keyEnabled = true;
	public boolean longPressEnabled = true;
	
	private boolean multiTouchEnabled = true;
	private boolean singleTapEnabled = true;
	private boolean flingEnabled = true;
	// ボタン選択状態
	private int focusMode = MODE_SINGLE;
	/**
	 * MODE_SINGLE makes activateItem select the item; MODE_MULTI makes it confirm a selection, and
	 * only for items the adapter reports as selected.
	 */
	public static final int MODE_SINGLE = 0;
	public static final int MODE_MULTI = 1;
	// pressed
	private int selectedIndex;
	/**
	 * Focused item that was turned into a drag source once the finger moved 10 px; endTouch
	 * reports it through onItemReleased.
	 */
	private int dragSourceIndex;
	private float accumulatedDelta = 0f;

	// drag
	private int touchedIndex;
	/**
	 * Item being dragged upward; while not -1, moveTouch does not scroll and canLongPress fails.
	 */
	private int dragIndex = -1;
	/**
	 * Touched item the finger slid off; at touch end it is reported through
	 * onPreviousItemReleased, but only when no touched item remains.
	 */
	private int previousIndex = -1;

	private int touchX;
	private int touchY;
	private float lastX;
	private float lastY;
	private float downX;
	private float downY;
	private long lastEventTime;
	/**
	 * Set by endPinch and cleared on the next ACTION_DOWN, so taps and flings stay off until a
	 * fresh single-finger touch.
	 */
	private boolean gestureLocked = false;
	private boolean dragging;



	/**
	 * Set through lockSelection when a press lands on a selected, locked item; while set,
	 * moveTouch never scrolls. Touch start does not clear it, so only unlockSelection does.
	 */
	private boolean selectionLocked;
	/**
	 * When true, moveTouch skips press-to-drag detection, scrolling ignores tapPossible and
	 * inputLocked, and D-pad left/right move within the row.
	 */
	private boolean snapEnabled = true;
	private int interactionState = STATE_IDLE;
	public static final int STATE_IDLE = 0;
	public static final int STATE_SCALING = 1;
	/**
	 * Pixels of finger-spacing change that make one zoom step. It is read once from
	 * EngineSettings.
	 */
	private final double pixelScale;

	/**
	 * Scales fling velocity to a 6000 px/s reference. A device maximum of 12000 gives 0.5, so a
	 * 2000 px/s fling counts as 1000.
	 */
	private float flingScale = 1f;
	private boolean active = false;
	/**
	 * Cleared when the press misses a locked item or the finger travels more than 50 px
	 * vertically; while true and snap is off, moveTouch does not scroll.
	 */
	private boolean tapPossible = true;

	private ItemListener itemListener;
	private SelectionListener selectionListener;
	private FlingListener flingListener;
	private ZoomListener zoomListener;
	private KeyNavListener keyListener;

	/**
	 * Scratch vectors; every obtain is matched by a recycle in a finally block, so pooled vectors
	 * go back even if a camera call throws.
	 */
	private ObjectPool<Vec3> pointPool = Pools.create(10);

	/**
	 * Item callbacks; every index passed is an item index from the adapter and layout, never -1
	 * from the paths in this class.
	 */
	public interface ItemListener {
		public abstract void onItemSelected(int index);

		public abstract void onItemPressed(int index);

		public abstract void onItemPressCancelled(int index);

		public abstract void onItemLongPressed(int index);

		public abstract void onItemLongPressCancelled(int index);

		public abstract void onItemDragStarted(int index);

		public abstract void onItemHovered(int index);

		public abstract void onItemReleased(int index);
		
		public abstract void onItemDragEnded(int index);

	}

	/**
	 * Called with -1 and 500 at every touch end, then again with a real target index when a fling
	 * is accepted.
	 */
	public interface FlingListener {
		public abstract void onScrollToItem(int columnIndex, int durationMs);
	}

	public interface ZoomListener {
		public abstract void onZoomStart(float x, float y);

		public abstract void onZoomStep(int steps);

		public abstract void onZoomEnd();
	}

	/**
	 * Receives focus moves with the key code as direction, page moves, and focus-mode changes as
	 * old and new mode.
	 */
	public interface KeyNavListener {
		public abstract void onKeyFocusMove(int fromIndex, int toIndex,
		    int direction);

		public abstract void onKeyPageMove(boolean forward);

		public abstract void onKeyFocusChanged(int lastMode, int state);

	}

	public interface SelectionListener {
		public abstract void onItemSelectStarted(int index);

		public abstract void onItemConfirmed(int index);

		public abstract void onItemDeselected(int index);

		public abstract void onPreviousItemReleased(int index);
	}

	/**
	 * The constructor derives flingScale from the device's maximum fling velocity. A non-positive
	 * maximum keeps the scale at 1.
	 */
	public FolderGridInputController(Context context, 
			AnimatedCamera cam, DeskListViewLayout layout, GridItemFactory factory) {
		viewport = cam;
		this.layout = layout;
		focusedIndex = -1;
		pendingLongPressIndex = -1;
		focusMode = MODE_SINGLE;
		
		selectedIndex = -1;
		dragSourceIndex = -1;
		
		this.context = context;
		gestureDetector = new GestureDetector(this.context, this);
		int speed = ViewConfiguration.get(this.context).getScaledMaximumFlingVelocity();
		if (speed > 0) {
			flingScale = (6000f / speed);
		}
		gestureDetector.setIsLongpressEnabled(true);
		adapter = factory;
		pixelScale = EngineSettings.getInstance().getPinchStepDistance();
	}

	/**
	 * Runs while pressing, and on pinch start at the finger midpoint. Once the point falls outside
	 * the pressed item, or on no item, the press moves to previousIndex after onItemDeselected. It
	 * does nothing if no item is pressed.
	 */
	private void releaseTouchedIndex(int screenX, int screenY) {
		int itemIndex = findIndexAtScreen(screenX, screenY);
		if (touchedIndex != -1)// press中
		{
			if ((itemIndex == -1) || (itemIndex != touchedIndex)) {
				if (selectionListener != null) {
					selectionListener.onItemDeselected(touchedIndex);
				}
				previousIndex = touchedIndex;
				touchedIndex = -1;
			}
		}
	}

	/**
	 * Keeps touchedIndex only for an item that is both selected and locked. In that case it
	 * notifies the selection listener and locks selection, which stops scrolling for this and
	 * later gestures until unlockSelection. Any other hit leaves -1.
	 */
	private void pressTouchedIndex(int screenX, int screenY) {
		touchedIndex = findIndexAtScreen(screenX, screenY);

		if (adapter.isItemSelected(touchedIndex)) {
			if (adapter.isItemLocked(touchedIndex)) {
				if (selectionListener != null) {
					selectionListener.onItemSelectStarted(touchedIndex);
				}
				lockSelection();
			} else {
				touchedIndex = -1;
			}
		} else {
			touchedIndex = -1;
		}

	}

	/**
	 * Uses a 10 px threshold on either axis from the down point. For example, a down at (100,100)
	 * and a move to (100,112) gives dy 12, so the press is cancelled and the item becomes the drag
	 * source. Because focusedIndex then becomes -1, later moves go to detectVerticalDrag instead.
	 */
	private void beginDragIfMoved(int screenX, int screenY) {
		float dx = Math.abs(screenX - downX);
		float dy = Math.abs(screenY - downY);
		if ((dx >= 10f) || (dy >= 10f)) {
			dragSourceIndex = focusedIndex;
			if (itemListener != null) {
				itemListener.onItemPressCancelled(dragSourceIndex);
			}

			focusedIndex = -1;
		}

	}

	// 継続中のスクロールを開始する
	private void scrollViewport(int screenX, int screenY, float deltaTime) {
		// Does nothing while inputLocked is set and snap is off.
		if (!isDragAllowed()) {
			return;
		}
		// The finger delta is negated so content follows the finger: a 20 px downward move gives
		// dy -20 before conversion to world units.
		float dx = -(screenX - lastX);
		float dy = -(screenY - lastY);
		ObjectPool<Vec3> pointPool = this.pointPool;
		Vec3 lv = pointPool.obtain();
		float vy = 0;
		try {
			viewport.toWorldDelta(dx, dy, 0, lv);

			dx = lv.x;
			dy = lv.y;

			int idx = layout.getCurrentIndex();
			float endLine = 0.0f;
			int columns = layout.getPageCount();
			int rowCount = layout.getSpanCount();
			
			// Picks the lower scroll bound from the current index. With 4 pages and a span of 3,
			// indices above 8 use getScrollEnd and the rest use getScrollLimit.
			if(idx > columns * rowCount - rowCount - 1){
				endLine = viewport.toCameraPosition(layout.getScrollEnd());
			}else{
				endLine = viewport.toCameraPosition(layout.getScrollLimit());
			}
			//top
			float startLine = viewport.toCameraPosition(layout.getScrollStart());
			// Clamps the camera target into [startLine, endLine]. For example, with startLine 0,
			// targetY 5 and dy -10, dist is -5, so dy becomes -5 and the target lands exactly on
			// 0.
			float dist = viewport.targetY + dy;
			if (dist <= startLine) {
				dy = startLine - viewport.targetY;
			} else if (dist >= endLine) {
				dy = endLine - viewport.targetY;
			}

			viewport.translateBy(0, dy, 0);

			viewport.pixelsToUnits(dx);
			vy = viewport.pixelsToUnits(dy);
		} finally {
			pointPool.recycle(lv);
		}

		
		// Horizontal velocity is always 0. Vertical velocity is the step in units times the frame
		// time, limited to half the viewport width and the full viewport height.
		scrollVelocityX = 0f * deltaTime;
		scrollVelocityY = vy * deltaTime;

		float hw = viewport.width * 0.5f;
		float hh = viewport.height;

		scrollVelocityX = AnimMath.clamp(scrollVelocityX, -hw, hw);
		scrollVelocityY = AnimMath.clamp(scrollVelocityY, -hh, hh);

		// Keeping the last point lets the next move compute only the new delta.
		lastX = screenX;
		lastY = screenY;
		
		viewport.applyTarget();

	}

	private float scrollVelocityX;
	private float scrollVelocityY;

	/**
	 * Triggers once the finger is more than 50 px from the down point vertically. An upward move
	 * within 30 degrees of vertical on a selected source starts a drag. For example, dx 20 and dy
	 * 60 give atan2 about 0.32 rad, under 0.52, so the drag starts. Clearing tapPossible stops
	 * moveTouch from calling this again in the same gesture.
	 */
	private void detectVerticalDrag(int screenX, int screenY) {
		float dx = Math.abs(screenX - downX);
		float dy = Math.abs(screenY - downY);

		if (dy > 50f) {
			if (screenY - downY < 0f) {
				double angle = Math.atan2(dx, dy);
				if ((angle < Math.PI / 6f)
				    && (adapter.isItemSelected(dragSourceIndex))) {
					dragIndex = dragSourceIndex;
					if (itemListener != null) {
						itemListener.onItemDragStarted(dragIndex);
					}
				} else {
					dragIndex = -1;
				}
			}
			tapPossible = false;
		}
	}

	/**
	 * Uses the item-size hit test. Only locked items take press focus; a miss also rules out a
	 * tap-driven path by clearing tapPossible.
	 */
	private void pressFocusAt(int screenX, int screenY) {
		focusedIndex = hitTestItemIndex(screenX, screenY);
		if ((focusedIndex == -1) || (!adapter.isItemLocked(focusedIndex))) {
			focusedIndex = -1;
			tapPossible = false;
		} else {
			if (itemListener != null) {
				itemListener.onItemPressed(focusedIndex);
			}
		}
	}

	/**
	 * Reads the visible range bounds under the range's lock, then tests each sprite against the
	 * layout touch rect moved to the sprite position. The first hit decides the result: an
	 * untouchable sprite yields -1 without checking the rest. A start of -1 ends the loop at once.
	 */
	private int hitTestItem(Vec3 screenFocus, float width, float height) {
		IndexRange range = adapter.getVisibleRange();
		int min, max;
		synchronized (range) {
			min = range.getStart();
			max = range.getEnd();
		}
		for (int i = min; (i <= max) && (i != -1); i++) {
			FolderSprite s = adapter.getSprite(i);
			if (s != null) {
				// toucheableArea.
				BoundingRect rect = layout.getTouchRect(true);
				rect.offset(s.getPosition());
				boolean hit = AnimMath.contains(rect.getLeft(), rect.getRight(),
				    rect.getBottom(), rect.getTop(),
				    screenFocus.x, screenFocus.y);
				if (hit) {
					return (s.isTouchable()) ? i : -1;
				}
			}

		}
		return -1;
	}

	/**
	 * Tests a box of item width by height centred on each visible sprite's position, and returns
	 * the first index whose box contains the point. Sprite touchability is not checked here.
	 */
	private int hitTestNearestItem(Vec3 screenFocus, float width, float height) {
		int min, max;
		IndexRange range = adapter.getVisibleRange();
		synchronized (range) {
			min = range.getStart();
			max = range.getEnd();
		}
		if (min == -1) {
			return -1;
		}

		width *= 0.5f;
		height *= 0.5f;
		float centerX, centerY;
		for (int i = min; (i <= max) && (i != -1); i++) {
			BasicSprite s = adapter.getSprite(i);
			if (s != null) {
				// toucheableArea.
				Vec3 lastFocus = s.getPosition();
				centerX = lastFocus.x;
				centerY = lastFocus.y;
				boolean hit = AnimMath.contains(centerX - width, centerX
				    + width, centerY - height, centerY + height,
				    screenFocus.x, screenFocus.y);
				if (hit) {
					return i;
				}
			}

		}
		return -1;
	}

	/**
	 * Ignored while touch is disabled, pinching, or the app reports everything disabled. In that
	 * case dragging stays false, so later moves are ignored too.
	 */
	private void beginTouch(int screenX, int screenY) {
		if (!isTouchAllowed()) {
			return;
		}
		dragIndex = dragSourceIndex = previousIndex = touchedIndex = -1;

		lastX = screenX;
		lastY = screenY;
		downX = lastX;
		downY = lastY;
		scrollVelocityX = scrollVelocityY = 0;
		dragging = true;
		tapPossible = true;
		hasScrolled = false;
		
		inputLocked = false;
		
		// Focus is resolved before the touched index, and both use the down point.
		pressFocusAt(screenX, screenY);
		pressTouchedIndex(screenX, screenY);
		eventConsumed = true;

	}

	/**
	 * The default scroll request with -1 is sent first. handleTouchEvent only feeds the
	 * GestureDetector after this, so a fling request from the same ACTION_UP arrives later.
	 */
	private void endTouch(int screenX, int screenY, float deltaTime) {
		if(flingListener!=null){
			flingListener.onScrollToItem(-1,500);
		}
		if (dragging) {
			if (dragIndex != -1) {// ドラッグ中
				if (itemListener != null) {
					itemListener.onItemDragEnded(dragIndex);
				}
			}

			// A press still on its item is confirmed; otherwise an item the finger slid off is
			// released.
			if (touchedIndex != -1) {
				if (selectionListener != null) {
					selectionListener.onItemConfirmed(touchedIndex);
				}
			} else if (previousIndex != -1) {
				if (selectionListener != null) {
					selectionListener.onPreviousItemReleased(previousIndex);
				}
			}

			if (dragSourceIndex != -1) {
				if (itemListener != null) {
					itemListener.onItemReleased(dragSourceIndex);
				}
			}

			if (pendingLongPressIndex != -1) {
				if (itemListener != null) {
					itemListener.onItemLongPressCancelled(pendingLongPressIndex);
				}
			}

		}

		// Every per-gesture index is reset even if dragging was false, so a new gesture never sees
		// stale indices.
		dragSourceIndex = dragIndex = previousIndex = touchedIndex = -1;
		focusedIndex = -1;
		pendingLongPressIndex = -1;

		eventConsumed = false;
		lastX = screenX;
		lastY = screenY;
		dragging = false;

	}

	/**
	 * isEdgeScrollReady also refreshes the page-pull flags. When the finger pulls past the top or
	 * bottom edge it returns false, so no drag detection or scrolling happens on that move.
	 */
	private void moveTouch(int screenX, int screenY, float dy, float deltaTime) {
		if (!isEdgeScrollReady(dy)) {
			return;
		}
		// 判定
		if (!snapEnabled) {
			if (focusedIndex != -1) {
				beginDragIfMoved(screenX, screenY);
			} else if ((dragSourceIndex != -1) && (tapPossible)) {
				detectVerticalDrag(screenX, screenY);
			}
		}
		// 処理
		if (touchedIndex != -1) {
			releaseTouchedIndex(screenX, screenY);
		} else if (!selectionLocked && (!tapPossible | snapEnabled)
		    && dragIndex == -1) {
			pendingLongPressIndex = -1;
			scrollViewport(screenX, screenY, deltaTime);
		}

	}

	/**
	 * Converts the change in finger spacing into whole zoom steps, rounded. For example, with
	 * pixelScale 40, base 200 and distance 290, the delta is 2.25 and 2 is returned. A result of 0
	 * leaves the base unchanged, so small changes add up.
	 */
	private int pinchStepCount(double distance) {

		double deltaSteps =
			(distance - pinchBaseDistance) / pixelScale;

		if ((-1L < deltaSteps) || (deltaSteps < 1)) {
			int steps = (int) Math.round(deltaSteps);
			deltaSteps -= steps;

			if ((-0.1 < deltaSteps) || (deltaSteps < 0.1)) {
				return steps;
			}
			else {
				return 0;
			}
		}

		return (int) Math.round(deltaSteps);

	}

	/**
	 * The layout chooses the first key focus from the first visible index, the last locked visible
	 * index, and the key code.
	 */
	private int nextIndexForKey(int dida) {
		int min = adapter.getVisibleRange().getStart();
		return layout.getInitialKeyIndex(min, lastVisibleIndex(), dida);
	}

	/**
	 * MODE_MULTI applies only for a D-pad direction key on a selected item while snap is off.
	 * focusItem passes its own argument in the key-code position.
	 */
	private int directionForKey(int resultIndex, int dida) {
		return ((((dida == KeyEvent.KEYCODE_DPAD_LEFT)
		          || (dida == KeyEvent.KEYCODE_DPAD_DOWN)
		          || (dida == KeyEvent.KEYCODE_DPAD_RIGHT)
		          || (dida == KeyEvent.KEYCODE_DPAD_UP) )
		         && (adapter.isItemSelected(resultIndex))
		         && (!snapEnabled) ) ? MODE_MULTI
		               : MODE_SINGLE);
	}

	/**
	 * Scans down from the end of the visible range for the last locked item. For a range of 4 to 9
	 * where only 7 and below are locked, it returns 7. With no locked item it returns start minus
	 * 1, or -1 when the end is -1.
	 */
	private int lastVisibleIndex() {
		int inc = -1;
		int min = adapter.getVisibleRange().getStart();
		for (inc = adapter.getVisibleRange().getEnd(); (inc >= min) && (inc != -1)
		    && (!adapter.isItemLocked(inc)); --inc) {
		}
		return inc;
	}
	public int getColumnCount() {
		return layout.getPageCount();
	}

	public boolean isActive() {
		return active;
	}
	
	public boolean isEventConsumed() {
		return eventConsumed;
	}

	public void markScrolled() {
		hasScrolled = true;
	}

	public void enableSnap() {
		snapEnabled = true;
	}

	public void lockSelection() {
		selectionLocked = true;
	}

	public void unlockSelection() {
		selectionLocked = false;

	}

	/**
	 * Handles only the five D-pad keys and MENU. It returns false while dragging, pinching, with
	 * keys disabled, or when inactive.
	 */
	public boolean handleKeyEvent(int keyCode, KeyEvent event, int repeatCount) {

		boolean result = true;
		if ((keyCode != KeyEvent.KEYCODE_DPAD_CENTER)
		    && (keyCode != KeyEvent.KEYCODE_DPAD_UP)
		    && (keyCode != KeyEvent.KEYCODE_DPAD_DOWN)
		    && (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT)
		    && (keyCode != KeyEvent.KEYCODE_DPAD_LEFT)
		    && (keyCode != KeyEvent.KEYCODE_MENU)) {
			return false;
		}
		if (!isKeyAllowed()) {
			return false;
		}
		if (!active) {
			return false;
		}
		int tmpFocusedIndex = focusedIndex;
		int tmpFocusMode = focusMode;
		TableLayout layout = this.layout;
		eventConsumed = false;
		int nextIndex;
		// In paging mode, left and right only request page moves and drop focus; the other keys
		// are not handled.
		if (adapter.isPagingMode()) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				focusedIndex = -1;
				if (keyListener != null) {
					keyListener.onKeyPageMove(!true);
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				focusedIndex = -1;
				if (keyListener != null) {
					keyListener.onKeyPageMove(true);
				}
			} else {
				result = false;
			}
			return result;
		} else if (focusedIndex == -1) {
			nextIndex = nextIndexForKey(keyCode);
			if (adapter.isItemLocked(nextIndex)) {
				focusedIndex = nextIndex;

				if (keyListener != null) {
					keyListener.onKeyFocusMove(tmpFocusedIndex,nextIndex, keyCode);
				}
				focusMode = directionForKey(focusedIndex, keyCode);
				
				if (keyListener != null) {
					keyListener.onKeyFocusChanged(tmpFocusMode,focusMode);
				}
			} else {
				result = false;
			}
			return result;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			activateItem(tmpFocusedIndex, tmpFocusMode, true);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			// In single mode, on a selected item with snap off, RIGHT switches to multi mode
			// without moving. Otherwise it moves right inside the row, or at the right edge or
			// with snap off it drops focus and pages forward.
			if ((tmpFocusMode == MODE_SINGLE)
			    && (adapter.isItemSelected(tmpFocusedIndex))
			    && (!snapEnabled)) {
				focusMode = MODE_MULTI;

				if (keyListener != null) {
					keyListener.onKeyFocusChanged(tmpFocusMode,MODE_MULTI);
				}
			} else {
				if ((!layout.isRightEdge(tmpFocusedIndex)) && (snapEnabled)) {
					focusedIndex = layout.getNextIndex(keyCode,
					    focusedIndex);

					if (keyListener != null) {
						keyListener.onKeyFocusMove(
					        tmpFocusedIndex, focusedIndex, keyCode);
					}
				} else {
					focusedIndex = -1;
					if (keyListener != null) {
						keyListener.onKeyPageMove(true);
					}
				}
			}

		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			// LEFT in multi mode always pages back, which leaves multi mode through loss of focus.
			if (tmpFocusMode == MODE_MULTI) {
				focusedIndex = -1;
				if (keyListener != null) {
					keyListener.onKeyPageMove(false);
				}
			} else if ((!layout.isLeftEdge(tmpFocusedIndex))
			    && (snapEnabled)) {
				focusedIndex = layout.getNextIndex(keyCode,
				    focusedIndex);

				if (keyListener != null) {
					keyListener.onKeyFocusMove(tmpFocusedIndex,focusedIndex,
					    keyCode);
				}
			} else {
				focusedIndex = -1;
				if (keyListener != null) {
					keyListener.onKeyPageMove(false);
				}
			}

		} else if ((keyCode == KeyEvent.KEYCODE_DPAD_UP)
		    || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
			// UP and DOWN move only onto a locked item. Otherwise focus stays put and the key is
			// unhandled.
			nextIndex = layout.getNextIndex(keyCode, focusedIndex);
			if (adapter.isItemLocked(nextIndex)) {
				focusedIndex = nextIndex;

				if (keyListener != null) {
					keyListener.onKeyFocusMove(tmpFocusedIndex,focusedIndex,keyCode);
				}
			} else {
				result = false;
			}

		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// MENU on a locked focused item posts its index to the main-thread handler, which
			// reports it later as a long press. Focus is dropped in single mode.
			if (tmpFocusMode != MODE_MULTI) {
				if ((focusedIndex != -1)
				    && (adapter.isItemLocked(focusedIndex))) {
					handler.sendEmptyMessage(focusedIndex);
				}
				focusedIndex = -1;
			}
		} else {
			result = false;
		}
		return result;
	}


	
	/**
	 * Returns to idle, then blocks taps and flings until the next ACTION_DOWN so lifting the pinch
	 * fingers does not act as a tap.
	 */
	public void endPinch() {
		setInteractionState(STATE_IDLE);
		gestureLocked = true;
		if (zoomListener != null) {
			zoomListener.onZoomEnd();
		}
		pinchBaseDistance = 0f;
	}

	/**
	 * Synchronized on this, like onLongPress, so gesture state is not changed by both at once. It
	 * returns false only when a multi-pointer event arrives with multi-touch disabled.
	 */
	public boolean handleTouchEvent(MotionEvent event) {
		synchronized (this) {

			int eventAction = event.getAction();
			float x1, y1, x2, y2, dx, dy, dt;
			if (event.getPointerCount() > 1) {
				if (!isMultiTouchAllowed(event)){
					return false;
				}

				x1 = event.getX(0);
				y1 = event.getY(0);
				x2 = event.getX(1);
				y2 = event.getY(1);
				dx = x1 - x2;
				dy = y1 - y2;

				// Spacing between the first two pointers; extra pointers are ignored.
				double distance = Math.sqrt(dx * dx + dy * dy);
				switch (eventAction) {
					//	2つでタッチ時
					case MotionEvent.ACTION_POINTER_2_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:

					// Entering the scaling state blocks touch, keys, long press, taps and flings
					// until endPinch.
					pinchBaseDistance = distance;
					setInteractionState(STATE_SCALING);

					if (zoomListener != null) {
						float x = (x1 + x2) / 2f;
						float y = (y1 + y2) / 2f;
						// The press is released at the pinch midpoint only when a zoom listener is
						// set.
						releaseTouchedIndex((int)x, (int)y);
						zoomListener.onZoomStart(x, y);
					}
					break;

					//	ピンチ時
					case MotionEvent.ACTION_MOVE:

					int steps = pinchStepCount(distance);
					if ((zoomListener != null) && (interactionState == STATE_SCALING))
					{
						if (steps != 0)
						{
							zoomListener.onZoomStep(steps);
							pinchBaseDistance = distance;
						}
					}

					break;

					//	２つでタッチ解除時
					case MotionEvent.ACTION_POINTER_1_UP:
					case MotionEvent.ACTION_POINTER_2_UP:
					case MotionEvent.ACTION_CANCEL:

					// Lifting either pointer, or a cancel, ends the pinch. Single-finger handling
					// resumes on the next event.
					endPinch();
					break;

					default:
					break;
				}

			} else {

				touchX = (int) event.getX();
				touchY = (int) event.getY();

				long currentTimeMillis = SystemClock.elapsedRealtime();
				long elapsedMillis = currentTimeMillis - lastEventTime;
				lastEventTime = currentTimeMillis;
				// Milliseconds since the previous event, in seconds. A gap of 16 ms gives 0.016.
				dt = (float) elapsedMillis * 0.001f;

				switch (eventAction) {
					case MotionEvent.ACTION_MOVE:
					// The vertical step passed in is measured before lastY is updated, and edge
					// detection uses it.
					moveTouch(touchX, touchY, touchY - lastY, dt);
					lastY = touchY;
					break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					endTouch(touchX, touchY, dt);
					break;

					case MotionEvent.ACTION_DOWN:
					// Resetting the clock makes the first move's time step start from the down
					// event.
					lastEventTime = currentTimeMillis;
					gestureLocked = false;

					beginTouch(touchX, touchY);
					break;

					default:
					break;
				}

				// The detector sees the event after begin, move or end, so its tap, long-press and
				// fling callbacks see the updated state.
				gestureDetector.onTouchEvent(event);
			}
		}

		return true;
	}

	/**
	 * Runs on the main looper. The message's what field carries the item index, which is reported
	 * as a long press.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int index = msg.what;

			if (itemListener != null)
			{
				itemListener.onItemLongPressed(index);
			}

			super.handleMessage(msg);
		}
	};
	
	/**
	 * For MODE_MULTI on a selected item, key activation also signals the start of selection before
	 * confirming it.
	 */
	public void activateItem(int index, int mode, boolean byKey) {
		if (mode == MODE_SINGLE) {
			selectedIndex = index;
			if (itemListener != null) {
				itemListener.onItemSelected(selectedIndex);
			}
		} else if ((mode == MODE_MULTI)
		    && (adapter.isItemSelected(index))) {
			if (selectionListener != null) {
				if (byKey)
				{
					selectionListener.onItemSelectStarted(index);
				}
				selectionListener.onItemConfirmed(index);
			}
		}
	}

	public void setItemListener(ItemListener l) {
		itemListener = l;
	}

	public void setSelectionListener(SelectionListener l) {
		selectionListener = l;
	}
	
	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}
	
	public void setFlingListener(FlingListener l) {
		flingListener = l;
	}
	
	public void setFocusedIndex(int index) {
		focusedIndex = index;
	}
	
	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}
	
	public void setSwipeEnabled(boolean enabled) {
		swipeEnabled = enabled;
	}
	public void setFocusMode(int value) {
		focusMode = value;
	}
	
	public void setKeyEnabled(boolean enabled) {
		keyEnabled = enabled;
	}

	private boolean pageNextPending;
	/**
	 * One-shot read of the bottom-edge pull flag set by isEdgeScrollReady. Reading it clears it,
	 * and every move also resets it.
	 */
	public boolean consumePageNext() {
		if (pageNextPending) {
			pageNextPending = false;
			return true;
		}
		return false;
	}

	private boolean pagePrevPending;
	public void setKeyNavListener(KeyNavListener l) {
		keyListener = l;
	}
	public boolean consumePagePrevious() {
		if (pagePrevPending) {
			pagePrevPending = false;
			return true;
		}
		return false;
	}

	/**
	 * Changing the setting also forgets any long press waiting for cancellation at touch end.
	 */
	public void setLongPressEnabled(boolean enabled) {
		pendingLongPressIndex = -1;
		longPressEnabled = enabled;
	}

	public void setInputLocked(boolean locked) {
		inputLocked = locked;
	}
	/**
	 * Turns key handling on and places the first focus the same way as a first key press, starting
	 * from single mode.
	 */
	public void focusItem(int index) {
		focusedIndex = -1;
		focusMode = MODE_SINGLE;
		int nextIndex = nextIndexForKey(index);
		if (adapter.isItemLocked(nextIndex)) {
			focusedIndex = nextIndex;
			focusMode = directionForKey(focusedIndex, index);
		}
		active = true;
	}

	public void setInteractionState(int state) {
		interactionState = state;
	}
	
	/**
	 * Casts context to DeskApp, so a context of another class throws ClassCastException here.
	 */
	protected boolean isTouchAllowed() {
		return !((DeskApp)context).getAllDisable()
			&& (interactionState == STATE_IDLE)
			&& touchEnabled;
	}

	public void setMultiTouchEnabled(boolean enabled) {
		multiTouchEnabled = enabled;
	}


	/**
	 * Used only for flings. Pinching, a locked input with snap off, disabled swipes, a marked
	 * scroll or a post-pinch lock each prevent it.
	 */
	protected boolean isScrollAllowed() {
		return (interactionState == STATE_IDLE)
		    && ((!inputLocked) | snapEnabled) && swipeEnabled
			    && (!hasScrolled) && (!gestureLocked);
	}

	public void setZoomListener(ZoomListener l) {
		zoomListener = l;
	}

	protected boolean isKeyAllowed() {
		return (!dragging) && (interactionState == STATE_IDLE) && keyEnabled;
	}

	public void setSingleTapEnabled(boolean enabled) {
		singleTapEnabled = enabled;
	}
	
	protected boolean canLongPress() {
		return !((DeskApp)context).getAllDisable()
			&& (interactionState == STATE_IDLE) && longPressEnabled && dragIndex == -1;
	}

	public void setFlingEnabled(boolean enabled) {
		flingEnabled = enabled;
	}
	
	protected boolean isMultiTouchAllowed(MotionEvent event) {
		return multiTouchEnabled;
	}
	protected boolean isDragAllowed() {
		return !inputLocked | snapEnabled;
	}

	protected boolean canSingleTap() {
		return !((DeskApp)context).getAllDisable()
			&& (interactionState == STATE_IDLE)
			&& singleTapEnabled && (!gestureLocked);
	}

	protected boolean canFling() {
		return ((interactionState == STATE_IDLE)) && flingEnabled;
	}

	/**
	 * Allows a move only during an idle, single-finger drag that is not pulling past an edge. At
	 * or above the top with the finger moving down, the move is refused, and a step over 75 px
	 * sets the previous-page flag. At or below the bottom with the finger moving up, the same
	 * applies with the next-page flag. For example, at the bottom a step of -80 sets the next-page
	 * flag and returns false.
	 */
	protected boolean isEdgeScrollReady(float dy) {
		boolean edgePresent = true;
		boolean nextPreview = true;

			ObjectPool<Vec3> pointPool = this.pointPool;
			Vec3 lv = pointPool.obtain();

		try {
			lv.y = viewport.targetY;

			pageNextPending = pagePrevPending = false;
			float startLine = viewport.toCameraPosition(layout.getScrollStart());

			float endLine = viewport.toCameraPosition(layout.getScrollEnd());
			if (lv.y <= startLine) {
				if (dy >= 0) {
					if (dy > 75) {
						// 先頭で、大きく引っ張っている
						pagePrevPending = true;
					}
					// 先頭で、さらに引っ張っている
					nextPreview = false;
				}
			} else if (lv.y >= endLine && dy <= 0) {
				if (-dy > 75) {
					// 終端で、大きく引っ張っている
					pageNextPending = true;
				}
				// 終端で、さらに引っ張っている
				edgePresent = false;
			}
		} finally {
			pointPool.recycle(lv);
		}

		return (dragging) && (interactionState == STATE_IDLE)
		    && edgePresent && nextPreview;
	}

	public boolean isDragging() {
		return dragging;
	}

	public void clearDragging() {
		dragging = false;
	}

	public void disableSnap() {
		snapEnabled = false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		int index = hitTestItemIndex((int) event.getX(),
		    (int) event.getY());

		if ((index != -1) && (adapter.isItemLocked(index))) {
			activateItem(index, MODE_SINGLE, false);
			eventConsumed = true;
			return true;
		}
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float velocityX,
	    float velocityY) {
		// Returns true whenever flinging is allowed, even when the speed or visible range is too
		// small to request a scroll.
		if (isScrollAllowed() && canFling()) {

			viewport.flingRate = 1;

			IndexRange range = adapter.getVisibleRange();
			int rangeSize = range.getEnd() - range.getStart();

			float speed = Math.abs(velocityY) * flingScale;

			if ((rangeSize > 0) && (speed > 500f)) {

				// Turns velocity into rows to move. For example, velocityY -3000 with scale 0.5
				// gives speed 1500. Then 7.35 truncates to 7 rows, is limited by ScrollUtil's
				// maximum for the column count, and times a span of 3 moves 21 items past the
				// anchor.
				float velocity = velocityY * -4.9f / 2000.0f;

				int KI_FLING_MAX_VALUE = ScrollUtil
				    .getMaxFlingSteps(getColumnCount());

				int physicsMoveAmount = IntMath.clamp((int) velocity, -KI_FLING_MAX_VALUE,
				    KI_FLING_MAX_VALUE);

				physicsMoveAmount *= getRowCount();

				// Duration grows with speed from 530 ms at 500 to 760 ms at 4000 and above. Speed
				// 1500 gives t about 0.29 and about 596 ms.
				float t = (speed - 500f) / 3500f;

				if (t > 1f) {
					t = 1f;
				}
				float duration = 530f + (t * 230f);
				int itemIndex = physicsMoveAmount + adapter.getAnchorIndex(2);
				// The target is limited to between 0 and the end of the adapter's item range.
				if (itemIndex < 0) {
					itemIndex = 0;
				}
				int rangeMax = adapter.getItemRange().getEnd();

				if (itemIndex > rangeMax) {
					itemIndex = rangeMax;
				}

				if (flingListener != null) {
					flingListener.onScrollToItem(itemIndex, (int) duration);
				}
			}

			return true;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		// Only a locked item hit by the item-size test starts a long press. It is both selected
		// and remembered so touch end can report the cancellation. Focus is cleared whenever long
		// press is allowed, even on a miss.
		synchronized (this) {
			if (canLongPress()) {
				int index = hitTestItemIndex((int) event.getX(),
				    (int) event.getY());
				if ((index != -1) && (adapter.isItemLocked(index))) {
					selectedIndex = index;

					pendingLongPressIndex = index;

					if (itemListener != null)
					{
						itemListener.onItemLongPressed(index);
					}
				}
				
				focusedIndex = -1;
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent event, MotionEvent event1,
	    float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		if (!canSingleTap()) {
			return false;
		}
		int index = hitTestItemIndex((int) event.getX(),
		    (int) event.getY());
		if ((index != -1) && (adapter.isItemLocked(index))) {

			activateItem(index, MODE_SINGLE, false);
			eventConsumed = true;
			return true;
		}

		return false;
	}

	/**
	 * Drops focus and deactivates, so handleKeyEvent ignores keys until focusItem is called again.
	 */
	public void reset() {
		focusedIndex = -1;
		focusMode = MODE_SINGLE;
		active = false;
		return;
	}
	public void accumulateDelta(float value) {
		accumulatedDelta += value;
	}

	/**
	 * Converts the screen point to world units, then hit-tests with the layout touch rect and
	 * sprite touchability. hitTestItemIndex uses item-size boxes instead.
	 */
	public int findIndexAtScreen(int screenX, int screenY)
	{
		ObjectPool<Vec3> pool = pointPool;
		Vec3 screen = pool.obtain();
		try
		{
			viewport.toWorldPoint(screenX, screenY, 0f, screen);
			screen.x = viewport.pixelsToUnits(screen.x);
			screen.y = viewport.pixelsToUnits(screen.y);

			return hitTestItem(screen, layout.getItemWidth(), layout.getItemHeight());

		}
		finally
		{
			pool.recycle(screen);
		}
	}

	public void applyZoomStep(int steps) {
		// Unlike the other listener calls, this one has no null check, so a zoom listener must be
		// set first.
		zoomListener.onZoomStep(steps);
	}

	public int getFocusedIndex() {
		return focusedIndex;
	}
	public int getSelectedIndex() {
		return selectedIndex;
	}
	public int getFocusMode() {
		return focusMode;
	}
	
	protected int hitTestItemIndex(int screenX, int screenY)
	{
		ObjectPool<Vec3> pool = pointPool;
		Vec3  screen = pool.obtain();
		try{
			viewport.toWorldPoint(screenX, screenY, 0f, screen);
			screen.x = viewport.pixelsToUnits(screen.x);
			screen.y = viewport.pixelsToUnits(screen.y);
			
			return hitTestNearestItem(screen, layout.getItemWidth(), layout.getItemHeight());

		}finally{
			pool.recycle(screen);
		}
	}
	public int getInteractionState() {
		return interactionState;
	}

	public int getRowCount() {
		return layout.getSpanCount();
	}
}
