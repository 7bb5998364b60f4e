/*
 * Turns raw touches, pinches and D-pad keys for a scrolling item grid into camera scrolling,
 * press/drag/long-press tracking and key focus moves, and reports each outcome through five
 * listener interfaces. handleTouchEvent is the entry point for touches. Single-pointer events run
 * beginTouch, handleTouchMove and endTouch in that order, then go to a GestureDetector whose tap,
 * long-press and fling callbacks come back to this object. Events with two or more pointers drive
 * pinch zoom through gestureMode. handleKey moves focus only after activateItem has set inControl,
 * and declines keys while a touch is pressed or a zoom is active. The per-touch index fields use
 * -1 for none and are cleared by endTouch; coordinate conversions borrow Vector3 objects from a
 * pool and return them in finally blocks.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.magazine.listview;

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
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicItem;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.deskapp.engine.common.ObjectStack;
import jp.co.welrirel.exapps.deskapp.engine.common.Pools;
import jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.listview.MagazineListGestureHandler;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.Rect2;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.lib.util.IndexRange;
import jp.co.welrirel.lib.util.MathUtil;
import jp.co.welrirel.util.DeskAppUtil;

/**
 * リストビューのタッチ・キー入力を制御する Desk 用の実装クラス。
 *
 */
public class DeskListViewInputController extends MagazineListGestureHandler {

  /**
   * タグ.
   */
  private static final String TAG = "DeskListViewInputController";

  /**
   * Camera whose targetY is moved by drag scrolling and whose zoom is reset on a fling; it also
   * does the screen, world, pixel and unit conversions used for hit testing.
   */
  private AnimatedCamera display;
  private MagazineListViewLayout listLayout;
  /**
   * Index of the read item focused by touch-down or D-pad, or -1. A move of 10 px or more from
   * touch-down clears it, as do a long press, touch-up and the edge moves in handleKey.
   */
  private int focusedIndex;
  /**
   * Which side of the focused item is selected, 0 or 1. Key handling enters side 1 only on items
   * isItemNew accepts. The value is passed to handleItemAction as its action type, so 0 acts as
   * ACTION_FOCUS and 1 as ACTION_OPEN.
   */
  private int focusSide = 0;
  /**
   * Last item reported by a long press or an ACTION_FOCUS action; only the constructor and
   * setLongPressIndex set it back.
   */
  private int longPressIndex;
  /**
   * MODE_NONE or MODE_ACTIVE. MODE_ACTIVE is set when a second pointer goes down. While it is set,
   * touch-down, keys, taps, long presses, flings and drag scrolling are all refused until endZoom
   * restores MODE_NONE.
   */
  private int gestureMode = MODE_NONE;
  /**
   * Item under the finger at touch-down when it is both new and read, else -1. It moves to
   * lastPressedIndex once the finger slides off it; a release while it is still set reports
   * onItemClicked.
   */
  private int hoveredIndex;
  /**
   * The focused item at the moment the finger first moved 10 px; it may start an upward drag-swipe
   * and gets onItemReleased at touch-up.
   */
  private int candidateIndex;
  /**
   * True from an accepted touch-down until touch-up or cancelPress; keys are declined and drag
   * scrolling is allowed only while it is set.
   */
  private boolean pressed;
  /**
   * Touch-down point, the fixed origin for the 10 px slop check and the 50 px swipe check.
   */
  private float touchStartX;
  private float touchStartY;

  /**
   * Set by touch-down and by ACTION_FOCUS actions that have a listener; cleared by touch-up and by
   * any key that passes the key checks.
   */
  private boolean touchActive;

  /**
   * Reference point for drag deltas. It changes only at touch-down, at touch-up and after each
   * drag scroll, so moves that do not scroll keep measuring from the older point, and the first
   * scroll takes in the whole distance moved since then.
   */
  private float lastY;
  private float lastX;
  private float scrollAccumulator = 0;

  /** Last touch position. */
  private int downX;
  private int downY;

  /**
   * Derived in scrollByDrag and zeroed at touch-down: X is always 0, and Y is the applied pixel
   * step times deltaTime, clamped to plus or minus the display height.
   */
  private float scrollOffsetX;
  private float scrollOffsetY;

  /** ズーム開始時の2点間距離. */
  private double zoomStartDistance = 0;

  /**
   * Action types for handleItemAction; the same two values are the focusSide values, which CENTER
   * passes straight through.
   */
  public static final int ACTION_FOCUS = 0;

  public static final int ACTION_OPEN = 1;
  /**
   * Keys are taken only while this is true; activateItem sets it and resetState clears it.
   */
  private boolean inControl = false;
  /**
   * Set when a press starts on a new, read item; while it is set, drag moves do not scroll. Only
   * resumeAutoScroll clears it, so it outlives the touch that set it.
   */
  private boolean scrollHeld;
  /**
   * True from touch-down until the finger moves more than 50 px vertically, or cleared at once
   * when touch-down missed a read item; drag scrolling waits for it to turn false.
   */
  private boolean notMoved = true;
  /**
   * Held item the finger slid off; at touch-up it gets onPressCancel instead of a click.
   */
  private int lastPressedIndex = -1;
  /**
   * Item whose upward drag-swipe has started, or -1. While it is set, drag scrolling and long
   * press are suppressed, and at touch-up it gets onItemPressEnd.
   */
  private int lastSelectedIndex = -1;
  /**
   * Set by endZoom and cleared by the next single-pointer ACTION_DOWN; in between it blocks taps
   * and flings.
   */
  private boolean zooming = false;

  public static final int MODE_NONE = 0;
  public static final int MODE_ACTIVE = 1;

  /** Fling Listener. */
  private DeskListViewInputController.FlingListener flingListener;
  /** Touch Listener. */
  private DeskListViewInputController.TouchListener touchListener;
  /** Item Press Listener. */
  private DeskListViewInputController.ItemPressListener itemPressListener;
  private DeskListViewInputController.KeyNavigationListener keyListener;
  private DeskListViewInputController.ZoomListener zoomListener;
  /** Context. */
  protected Context context;
  /**
   * Time of the previous single-pointer event from SystemClock.elapsedRealtime, used to derive the
   * seconds handed to the move and up handlers.
   */
  private long lastEventTime;
  /** Gesture Detector. */
  private GestureDetector gestureDetector;
  /** Fling factor. */
  private float flingScale = 1.0f;

  /**
   * Runs on the main looper and treats msg.what as an item index, reporting it as a long press.
   * MENU posts to it, so this callback arrives after handleKey has returned and cleared focus.
   */
  private Handler messageHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      int index = msg.what;
      if (touchListener != null) {
        touchListener.onItemLongPress(index);
      }
      super.handleMessage(msg);
    }
  };
  /**
   * While true, drag scrolling and flings are refused; each accepted touch-down clears it.
   */
  private boolean blocked = false;
  /**
   * Outside switches, each gating one path: allowTouch for touch-down, allowSelect and allowFling
   * for flings, allowKey for keys, allowGesture for pinches, allowTap for taps and allowLongPress
   * for long presses.
   */
  private boolean allowTouch = true;
  private boolean allowSelect = true;
  /**
   * Set by lockTouch; it blocks only flings, and the next accepted touch-down clears it.
   */
  private boolean restricted = false;
  private boolean allowKey = true;
  public boolean allowFling = true;
  private boolean allowGesture = true;
  private boolean allowTap = true;
  private boolean allowLongPress = true;
  /**
   * Supplies the visible and full index ranges, the items and the read/new flags that gate
   * pressing, focusing and swiping.
   */
  protected MagazineListViewItemFactory itemSource;

  /** Pixel scale cache. */
  private final double pixelScale;

  /** Object pool for Vector3 instances. */
  private ObjectStack<Vector3> pointPool = Pools.createPool(10);

  /**
   * コンストラクタ.
   */
  public DeskListViewInputController(final Context context, final AnimatedCamera display,
      final MagazineListViewLayout listLayout, MagazineListViewItemFactory itemSource) {
    super(context, display, listLayout, itemSource);

    // Set Display.
    this.display = display;
    // Set Layout.
    this.listLayout = listLayout;
    // Reset Index.
    this.focusedIndex = -1;
    // Reset Selected Item Type.
    this.focusSide = 0;
    // Reset Long Press Index.
    this.longPressIndex = -1;
    // Reset Candidate Index.
    this.candidateIndex = -1;

    this.context = context;
    // The detector gets this object as its listener, so the onFling, onLongPress and onSingleTapUp
    // overrides below receive its callbacks; handleTouchEvent feeds it only single-pointer events.
    this.gestureDetector = new GestureDetector(context, this);

    // Fling factor setting
    int maxFling = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
    // Scales fling speeds to a 6000 maximum: a device maximum of 8000 gives 0.75, so a 4000 px/s
    // fling counts as 3000. A non-positive maximum leaves the factor at 1.
    if (maxFling > 0) {
      flingScale = 6000f / (float) maxFling;
    }

    // Enable long press detection
    this.gestureDetector.setIsLongpressEnabled(true);

    // Set Item Source
    this.itemSource = itemSource;

    // Get Pixel Scale
    this.pixelScale = LayoutScale.getInstance().getPixelScale();
  }

  /**
   * Check whether the gesture moved beyond touch slop and cancel push if so.
   *
   * @param x current touch x
   * @param y current touch y
   */
  private void checkTapSlop(final int x, final int y) {
    // X, Y 軸方向への移動量チェック
    float distX = Math.abs(x - this.touchStartX);
    float distY = Math.abs(y - this.touchStartY);
    // A move of 10 px or more on either axis turns the focused item into the drag candidate and
    // drops focus, so later moves go to checkVerticalSwipe instead of this check.
    if (distX >= 10.0f || distY >= 10.0f) {
      this.candidateIndex = this.focusedIndex;
      if (this.touchListener != null) {
        this.touchListener.onItemDragCancel(this.candidateIndex);
      }
      this.focusedIndex = -1;
    }

  }

  /**
   * Handle vertical drag scrolling.
   *
   * @param x current touch x
   * @param y current touch y
   * @param deltaTime elapsed frame time in seconds
   */
  private void scrollByDrag(final int x, final int y, float deltaTime) {
    if (!this.isNotBlocked()) {
      return;
    }
    int subx = x;
    int suby = y;

    // Negated finger movement since the drag reference point; moving the finger up the screen
    // gives a positive value.
    float lastposx = -(subx - this.lastX);
    float lastposy = -(suby - this.lastY);

    ObjectStack<Vector3> pool = this.pointPool;
    // The vector is returned in finally, so a failed conversion does not drain the pool.
    Vector3 lastpoint = pool.pop();
    try {
      this.display.pixelToWorld(lastposx, lastposy, 0f, lastpoint);
      float fx = lastpoint.x;
      float fy = lastpoint.y;

      int pages = this.listLayout.getSelectedIndex();
      int rows = this.listLayout.getPageCount();
      int columns = this.listLayout.getSpanCount();
      float scroll;
      // Chooses the upper limit. While the selected index is at most rows*columns - columns - 1,
      // it comes from getSpacing, otherwise from getScale. For example, 4 pages of 3 give a cutoff
      // of 8: index 8 uses getSpacing and index 9 uses getScale.
      if (pages <= rows * columns - columns - 1) {
        scroll = this.display.pixelsToUnits(this.listLayout.getSpacing());
      } else {
        scroll = this.display.pixelsToUnits(this.listLayout.getScale());
      }
      float skew = this.display.pixelsToUnits(this.listLayout.getSkew());
      // Clamps the step so the target stays between skew and scroll in units. Example: targetY 2,
      // skew 0 and fy -3 give fy -2, which leaves the target at exactly 0.
      if (this.display.targetY + fy <= skew) {
        fy = skew - this.display.targetY;
      } else if (this.display.targetY + fy >= scroll) {
        fy = scroll - this.display.targetY;
      }
      this.display.translateBy(0.0f, fy, 0.0f);

      this.display.unitsToPixels(fx);
      // The clamped step back in pixels, so the offset below reflects only what was actually
      // applied.
      lastposy = this.display.unitsToPixels(fy);
    } finally {
      pool.push(lastpoint);
    }

    // 横方向のスクロールは行わない
    this.scrollOffsetX = 0.0f * deltaTime;
    // Example: 30 applied pixels over a 0.016 s frame give an offset of 0.48.
    this.scrollOffsetY = lastposy * deltaTime;
    this.scrollOffsetX =
        AnimationUtils2.clamp(this.scrollOffsetX, -0.5f * this.display.width,
            0.5f * this.display.width);
    this.scrollOffsetY =
        AnimationUtils2.clamp(this.scrollOffsetY, -display.height, display.height);
    // Only here does a move advance the drag reference point; other moves keep measuring from the
    // older point.
    this.lastX = subx;
    this.lastY = suby;

    this.display.applyTarget();
  }

  /**
   * Check near-vertical swipe (drag start / cancel).
   *
   * @param x current touch x
   * @param y current touch y
   */
  private void checkVerticalSwipe(final int x, final int y) {
    // X, Y 軸方向への移動量チェック
    float distX = Math.abs(x - this.touchStartX);
    float distY = Math.abs(y - this.touchStartY);
    // Nothing happens until the vertical distance from touch-down exceeds 50 px. After that,
    // notMoved is cleared for either direction, which lets scrolling begin; a downward swipe
    // leaves lastSelectedIndex as it was.
    if (distY > 50.0f) {
      // 上スワイプの場合はDRAGスワイプ開始。
      if (y - this.touchStartY < 0) {
        // 縦方向からの角度が30度未満で、新着アイテムのときだけDRAGスワイプを有効にする
        double tangent = Math.atan2(distX, distY);
        // atan2(distX, distY) is the angle from vertical, and 0.5236 rad is 30 degrees. 20 px
        // across and 60 px up gives about 0.32 rad, which starts a drag on a new item; 40 across
        // and 60 up gives about 0.59, which does not.
        if (tangent < 0.5235987755982988 && this.itemSource.isItemNew(this.candidateIndex)) {
          // DRAG のスワイプを有効
          this.lastSelectedIndex = this.candidateIndex;
          if (this.touchListener != null) {
            this.touchListener.onItemDragStart(this.lastSelectedIndex);
          }
        } else {
          this.lastSelectedIndex = -1;
        }
      }
      this.notMoved = false;
    }
  }

  /**
   * Runs at touch-down. Focus goes to the hit item only if it is read, and the listener hears
   * onItemFocused. A miss or an unread item clears focus and notMoved at once, so a drag that
   * starts off a read item scrolls from its first move.
   */
  private void updatePressedItem(final int x, final int y) {
    this.focusedIndex = this.findItemAt(x, y);
    // read book が存在したらアイコンを押せるようにする
    if (this.focusedIndex != -1 && this.itemSource.isItemRead(this.focusedIndex)) {
      if (this.touchListener != null) {
        this.touchListener.onItemFocused(this.focusedIndex);
      }
    } else {
      this.focusedIndex = -1;
      this.notMoved = false;
    }
  }

  /**
   * Scans the visible range in index order and returns the first item whose rectangle from
   * getFocusRect(true), centred on the item's local position, contains the point. It returns -1
   * when nothing matches or the scan reaches index -1.
   */
  private int findVisibleItemAt(Vector3 point, float width, float height) {
    int selectPos = -1;
    IndexRange visibleRange = this.itemSource.getPositionRange();
    int startIndex;
    int endIndex;

    // Start and end are read together while holding the range's monitor.
    synchronized (visibleRange) {
      startIndex = visibleRange.getStart();
      endIndex = visibleRange.getEnd();
    }

    int index = startIndex;
    while (index <= endIndex) {
      if (index == -1) {
        break;
      }
      BasicItem entity = this.itemSource.obtainItem(index);
      if (entity != null) {
        Rect2 screenRect = this.listLayout.getFocusRect(true);
        screenRect.setCenter(entity.getLocalPosition());
        float leftPoint = screenRect.getMinX();
        float rightPoint = screenRect.getMaxX();
        float topPoint = screenRect.getMinY();
        float bottomPoint = screenRect.getMaxY();
        if (AnimationUtils2.isInsideRect(leftPoint, rightPoint, topPoint, bottomPoint, point.x,
            point.y)) {
          selectPos = index;
          break;
        }
      }
      index++;
    }
    return selectPos;
  }

  /**
   * Same scan as findVisibleItemAt, but against a width by height box centred on each item; an
   * item at (100, 200) with width 80 and height 60 spans x 60 to 140 and y 170 to 230. It returns
   * -1 early when the range start is -1.
   */
  private int findItemAtPoint(Vector3 point, float width, float height) {
    IndexRange visibleRange = this.itemSource.getPositionRange();
    int start;
    int end;

    synchronized (visibleRange) {
      start = visibleRange.getStart();
      end = visibleRange.getEnd();
    }
    if (start == -1) {
      return -1;
    }

    int resultIndex = -1;
    float halfWidth = width * 0.5f;
    float halfHeight = height * 0.5f;

    int index = start;
    while (index <= end) {
      if (index == -1) {
        break;
      }
      BasicItem item = this.itemSource.obtainItem(index);
      if (item != null) {
        Vector3 position = item.getLocalPosition();
        float entityX = position.x;
        float entityY = position.y;
        float left = entityX - halfWidth;
        float right = entityX + halfWidth;
        float top = entityY - halfHeight;
        float bottom = entityY + halfHeight;
        if (AnimationUtils2.isInsideRect(left, right, top, bottom, point.x, point.y)) {
          resultIndex = index;
          break;
        }
      }
      index++;
    }
    return resultIndex;
  }

  /**
   * Refused entirely when isTouchAllowed fails; pressed then stays unset, so checkScrollEdge
   * ignores the following moves. Otherwise it resets the per-touch indices, flags and offsets,
   * resolves focus with findItemAt, and then resolves the held press with findItemAtScreen.
   */
  private void beginTouch(final int x, final int y) {
    if (!this.isTouchAllowed()) {
      return;
    }
    this.candidateIndex = -1;
    this.lastSelectedIndex = -1;
    this.lastPressedIndex = -1;
    this.hoveredIndex = -1;
    this.lastX = x;
    this.lastY = y;
    // Underline Check Position Set
    this.touchStartX = this.lastX;
    this.touchStartY = this.lastY;

    // Init Scroll Offset
    this.scrollOffsetX = 0;
    this.scrollOffsetY = 0;

    this.pressed = true;
    // Flag For Touch Move
    // 横または縦方向にタッチムーブがあったかどうかのチェック
    this.notMoved = true;
    // Init Touch Flag
    this.restricted = false;
    // Init Touch Flag
    this.blocked = false;

    this.updatePressedItem(x, y);

    this.pressItemAt(x, y);

    this.touchActive = true;
  }

  /**
   * Always sends flingTo(-1, 500) first, even for a touch that was never accepted; a fling the
   * gesture detector finds afterwards sends its own flingTo.
   */
  private void endTouch(final int x, final int y, float deltaTime) {
    // スクロール状態をリフレッシュ
    if (this.flingListener != null) {
      this.flingListener.flingTo(-1, 500);
    }
    // Release callbacks run in order: the end of a drag-swipe, then a click on a still-held press
    // or a cancel for one the finger left, then the release of the drag candidate.
    if (this.pressed) {
      if (this.lastSelectedIndex != -1) {
        if (this.touchListener != null) {
          this.touchListener.onItemPressEnd(this.lastSelectedIndex);
        }
      }

      if (this.hoveredIndex != -1) {
        if (this.itemPressListener != null) {
          this.itemPressListener.onItemClicked(this.hoveredIndex);
        }
      } else if (this.lastPressedIndex != -1) {
        if (this.itemPressListener != null) {
          this.itemPressListener.onPressCancel(this.lastPressedIndex);
        }
      }
      if (this.candidateIndex != -1) {
        if (this.touchListener != null) {
          this.touchListener.onItemReleased(this.candidateIndex);
        }
      }
    }
    // Every per-touch index returns to -1 whether or not the touch was pressed, so the next key
    // press starts focus again through computeIndex.
    this.candidateIndex = -1;
    this.lastSelectedIndex = -1;
    this.lastPressedIndex = -1;
    this.hoveredIndex = -1;
    this.focusedIndex = -1;
    this.touchActive = false;
    // Save touch last point.
    this.lastX = x;
    this.lastY = y;
    this.pressed = false;
  }

  /**
   * checkScrollEdge can veto the whole move, including the slop and swipe checks. After that, at
   * most one of the slop check (while focused) or the swipe check (for an unmoved candidate) runs,
   * and the move then either tracks the held press or scrolls.
   */
  private void handleTouchMove(final int x, final int y, float dy, float deltaTime) {
    if (!this.checkScrollEdge(dy)) {
      return;
    }
    if (this.focusedIndex != -1) {
      this.checkTapSlop(x, y);
    } else if (this.candidateIndex != -1 && this.notMoved) {
      this.checkVerticalSwipe(x, y);
    }
    // 押下中のアイテムがある場合
    if (this.hoveredIndex != -1) {
      this.releasePressedItem(x, y);
    } else {
      // スクロール保留中またはタッチムーブ未確定の場合はスクロールしない
      if (this.scrollHeld || this.notMoved) {
        return;
      }
      // While a drag-swipe is active the list does not scroll.
      if (this.lastSelectedIndex != -1) {
        return;
      }
      // Call scroll by drag
      this.scrollByDrag(x, y, deltaTime);
    }
  }

  /**
   * Turns the change in finger spacing since the last applied step into whole steps, one per
   * pixelScale pixels; for finite values the result is Math.round(ratio). Example: pixelScale 2,
   * start 100 and current 103 give ratio 1.5 and step 2; current 100.9 gives 0.45 and step 0.
   */
  private int computeZoomStep(double distance) {
    double ratio = (distance - this.zoomStartDistance) / this.pixelScale;

    if (!(-1 < ratio) && !(ratio < 1)) {
      return (int) Math.round(ratio);
    }

    int zoomAmount = (int) Math.round(ratio);
    double d = ratio - zoomAmount;

    if (!(-0.1 < d) && !(d < 0.1)) {
      return 0;
    }
    return zoomAmount;
  }

  /**
   * Side 1 only when focus arrives by DPAD_LEFT on a new item, otherwise side 0.
   */
  private int computeFocusSide(int index, int keyCode) {
    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && this.itemSource.isItemNew(index)) {
      return 1;
    }
    return 0;
  }

  /**
   * Walks back from the visible end to the last read item: range 4 to 7 with 7 and 6 unread
   * returns 5. With no read item it returns start - 1, and it returns -1 when the end is -1.
   */
  private int findLastVisibleItem() {
    int startIndex = this.itemSource.getPositionRange().getStart();
    int lastIndex = this.itemSource.getPositionRange().getEnd();
    int result = lastIndex;
    while (result >= startIndex && result != -1 && !this.itemSource.isItemRead(result)) {
      result = result - 1;
    }
    return result;
  }

  /**
   * Ends a held press once the point is over no visible item or a different one. The listener
   * hears onPressLeft, and the item moves to lastPressedIndex, which turns touch-up into a cancel
   * instead of a click.
   */
  private void releasePressedItem(final int x, final int y) {
    int position = this.findItemAtScreen(x, y);
    if (this.hoveredIndex != -1 && (position == -1 || position != this.hoveredIndex)) {
      if (this.itemPressListener != null) {
        this.itemPressListener.onPressLeft(this.hoveredIndex);
      }
      this.lastPressedIndex = this.hoveredIndex;
      this.hoveredIndex = -1;
    }
  }

  /**
   * Starts a held press only when the hit item is both new and read, reporting onPressStart and
   * holding drag scrolling; otherwise hoveredIndex is set to -1.
   */
  private void pressItemAt(final int x, final int y) {
    this.hoveredIndex = this.findItemAtScreen(x, y);
    if (this.itemSource.isItemNew(this.hoveredIndex) && this.itemSource.isItemRead(this.hoveredIndex)) {
      if (this.itemPressListener != null) {
        this.itemPressListener.onPressStart(this.hoveredIndex);
      }
      this.holdAutoScroll();
    } else {
      this.hoveredIndex = -1;
    }
  }

  public boolean isInControl() {
    return this.inControl;
  }

  public boolean isTouchActive() {
    return this.touchActive;
  }

  /**
   * Blocks flings only, until the next accepted touch-down.
   */
  public void lockTouch() {
    this.restricted = true;
  }

  public void holdAutoScroll() {
    this.scrollHeld = true;
  }

  /**
   * Only D-pad and MENU keys are considered, and only while nothing is pressed, no zoom is active,
   * allowKey is on and activateItem has granted control. Returning false tells the caller the key
   * was not used.
   */
  public boolean handleKey(final int keyCode, final KeyEvent event, final int repeatCount) {
    if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
        && keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_UP
        && keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_MENU) {
      return false;
    }
    if (!this.canHandleKey()) {
      return false;
    }
    if (!this.inControl) {
      return false;
    }

    IndexRange visibleRange = this.itemSource.getPositionRange();
    final int startIndex = visibleRange.getStart();
    final int endIndex = visibleRange.getEnd();

    final int oldIndex = this.focusedIndex;
    final int oldState = this.focusSide;
    MagazineListViewLayout alb = this.listLayout;
    // Any key that gets this far makes isTouchActive report false.
    this.touchActive = false;

    // When hasUnreadFirst is true, LEFT and RIGHT only drop focus and report the edge, and every
    // other key is declined.
    boolean isUnread = this.itemSource.hasUnreadFirst();

    if (isUnread) {
      switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_LEFT:
        this.focusedIndex = -1;
        if (this.keyListener != null) {
          this.keyListener.onEdgeReached(false);
        }
        return true;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        this.focusedIndex = -1;
        if (this.keyListener != null) {
          this.keyListener.onEdgeReached(true);
        }
        return true;
      default:
        return false;
      }
    }
    // Select when first active.
    if (oldIndex == -1) {
      // With no focus, the first key picks a start item between the range start and the last read
      // item; if that pick is unread, the key is declined and focus stays -1.
      int index = alb.computeIndex(startIndex, this.findLastVisibleItem(), keyCode);
      // 未読のアイテムは無視する
      if (this.itemSource.isItemRead(index)) {
        this.focusedIndex = index;
      } else {
        return false;
      }
      if (this.keyListener != null) {
        this.keyListener.onFocusMove(oldIndex, this.focusedIndex, keyCode);
      }
      this.focusSide = this.computeFocusSide(this.focusedIndex, keyCode);
      if (this.keyListener != null) {
        this.keyListener.onFocusSideChanged(oldState, this.focusSide);
      }
      return true;
    }
    switch (keyCode) {
    // CENTER acts on the focused item with focusSide as the action type: side 0 selects it, and
    // side 1 opens it if it is new, reporting onPressStart before onItemClicked.
    case KeyEvent.KEYCODE_DPAD_CENTER:
      this.handleItemAction(oldIndex, oldState, true);
      return true;
    // RIGHT first moves to side 1 of a new item. From side 1, or on an item that is not new, focus
    // leaves through onEdgeReached(true), but only if the layout reports the item enabled.
    case KeyEvent.KEYCODE_DPAD_RIGHT:
      if (oldState == 0 && this.itemSource.isItemNew(oldIndex)) {
        this.focusSide = 1;
        if (this.keyListener != null) {
          this.keyListener.onFocusSideChanged(oldState, this.focusSide);
        }
      } else {
        if (!alb.isEnabled(this.focusedIndex)) {
          return false;
        }
        this.focusedIndex = -1;
        if (this.keyListener != null) {
          this.keyListener.onEdgeReached(true);
        }
      }
      return true;
    // LEFT mirrors RIGHT: side 1 returns to side 0; otherwise focus leaves through
    // onEdgeReached(false) if the layout reports the item visible.
    case KeyEvent.KEYCODE_DPAD_LEFT:
      if (oldState == 1) {
        this.focusSide = 0;
        if (this.keyListener != null) {
          this.keyListener.onFocusSideChanged(oldState, this.focusSide);
        }
        return true;
      } else {
        if (!alb.isVisible(this.focusedIndex)) {
          return false;
        }
        this.focusedIndex = -1;
        if (this.keyListener != null) {
          this.keyListener.onEdgeReached(false);
        }
      }
      return true;
    case KeyEvent.KEYCODE_DPAD_UP:
    case KeyEvent.KEYCODE_DPAD_DOWN:
      // UP and DOWN move to the layout's next index only if that item is read; otherwise the key
      // is declined and focus stays. Landing on an item that is not new while on side 1 drops back
      // to side 0.
      int nextIndex = alb.resolveIndex(keyCode, this.focusedIndex);
      // 未読のアイテムは無視する
      if (this.itemSource.isItemRead(nextIndex)) {
        this.focusedIndex = nextIndex;
        if (this.keyListener != null) {
          this.keyListener.onFocusMove(oldIndex, this.focusedIndex, keyCode);
        }
        if (this.focusSide == 1 && !this.itemSource.isItemNew(this.focusedIndex)) {
          this.focusSide = 0;
          if (this.keyListener != null) {
            this.keyListener.onFocusSideChanged(oldState, this.focusSide);
          }
        }
      } else {
        return false;
      }
      return true;
    case KeyEvent.KEYCODE_MENU:
      // MENU on side 0 posts a read focused item to messageHandler and clears focus even when
      // nothing was posted; on side 1 it changes nothing but still reports the key as used.
      if (oldState != 1) {
        if (this.focusedIndex != -1) {
          if (this.itemSource.isItemRead(this.focusedIndex)) {
            this.messageHandler.sendEmptyMessage(this.focusedIndex);
          }
        }
        this.focusedIndex = -1;
      }
      return true;
    }
    return false;
  }

  /**
   * Returns gestureMode to MODE_NONE so touch and keys work again. It sets zooming so taps and
   * flings stay blocked until the next single-pointer down, and zeroes the start distance.
   */
  public void endZoom() {
    this.setZoomState(DeskListViewInputController.MODE_NONE);
    this.zooming = true;
    if (this.zoomListener != null) {
      this.zoomListener.endZoom();
    }
    this.zoomStartDistance = 0;
  }

  /**
   * Returns true for every event except multi-pointer ones refused by acceptGesture.
   */
  public boolean handleTouchEvent(MotionEvent event) {
    int action = event.getAction();
    int size = event.getPointerCount();
    // Pinch handling reads only the first two pointers, and these events never reach the gesture
    // detector.
    if (size > 1) {
      // タッチ数が2以上の操作はマルチタッチで処理。
      if (!this.acceptGesture(event)) {
        return false;
      }
      float x1 = event.getX(0);
      float y1 = event.getY(0);
      float x2 = event.getX(1);
      float y2 = event.getY(1);
      double distSq = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
      double distance = Math.sqrt(distSq);
      // getAction() is not masked here, so the raw values 0x0106 and 0x0105 are listed beside the
      // plain pointer constants and sent to the same branches.
      switch (action) {
      case MotionEvent.ACTION_POINTER_UP:
        this.endZoom();
        return true;
      case 0x0106:
        this.endZoom();
        return true;
      case MotionEvent.ACTION_POINTER_DOWN:
      case 0x0105:
        // The spacing at pointer-down is the reference for the first step; the held press is
        // released at the midpoint only when a zoom listener is set.
        this.zoomStartDistance = distance;
        this.setZoomState(DeskListViewInputController.MODE_ACTIVE);
        if (this.zoomListener != null) {
          float centerX = (x1 + x2) / 2;
          float centerY = (y1 + y2) / 2;
          // ズーム開始時点で押下中のアイテムを離しておく
          this.releasePressedItem((int) centerX, (int) centerY);
          this.zoomListener.beginZoom(centerX, centerY);
        }
        break;
      case MotionEvent.ACTION_MOVE:
        // After each applied step the reference moves to the current spacing, so each step counts
        // the change since the last step, not since the pinch began.
        int recentStep = this.computeZoomStep(distance);

        if (this.zoomListener != null && this.gestureMode == DeskListViewInputController.MODE_ACTIVE && recentStep != 0) {
          this.zoomListener.scaleBy(recentStep);
          this.zoomStartDistance = distance;
        }
        break;
      }
    } else {
      this.downX = (int) event.getX();
      this.downY = (int) event.getY();
      // Gap since the previous single-pointer event, in seconds: 16 ms gives 0.016.
      long eventTime = SystemClock.elapsedRealtime();
      long time = eventTime - this.lastEventTime;
      this.lastEventTime = eventTime;
      float deltaTime = time * 0.001f;

      switch (action) {
      case MotionEvent.ACTION_DOWN:
        this.lastEventTime = eventTime;
        // A fresh down re-enables taps and flings after a pinch.
        this.zooming = false;
        this.beginTouch(this.downX, this.downY);
        break;
      case MotionEvent.ACTION_MOVE:
        // dy is measured from the drag reference point, not from the previous event.
        this.handleTouchMove(this.downX, this.downY, this.downY - this.lastY, deltaTime);
        break;
      case MotionEvent.ACTION_UP:
        this.endTouch(this.downX, this.downY, deltaTime);
        break;
      }

      // The detector sees the event after the handlers above, so at ACTION_UP its tap and fling
      // callbacks run after endTouch has cleared the per-touch indices.
      this.gestureDetector.onTouchEvent(event);
    }
    return true;
  }

  /**
   * Callbacks for a held press on a new, read item: start at touch-down, left when the finger
   * slides off, then click or cancel at touch-up. onPressStart and onItemClicked also come from
   * ACTION_OPEN actions.
   */
  public interface ItemPressListener {
    public void onPressCancel(final int index);

    public void onPressLeft(final int index);

    public void onItemClicked(final int index);

    public void onPressStart(final int pos);
  }

  /**
   * onEdgeReached is true when focus leaves by RIGHT and false when it leaves by LEFT.
   */
  public interface KeyNavigationListener {
    public void onFocusMove(final int oldIndex, final int newIndex, final int event);

    public void onEdgeReached(final boolean selected);

    public void onFocusSideChanged(final int oldState, final int newState);
  }

  /**
   * Receives -1 and 500 at every touch-up, and a target index with a duration from onFling.
   */
  public interface FlingListener {
    public void flingTo(final int index, final int howlong);
  }

  /**
   * scaleBy gets whole steps from computeZoomStep; beginZoom gets the midpoint of the first two
   * pointers.
   */
  public interface ZoomListener {
    public void scaleBy(final int recentStep);

    public void endZoom();

    public void beginZoom(final float centerX, final float centerY);
  }

  /**
   * Focus at touch-down, drag cancel after 10 px, drag start on an upward swipe, press end and
   * release at touch-up, long press from the detector or MENU, and selection from taps or from
   * CENTER on side 0.
   */
  public interface TouchListener {
    public void onItemSelected(final int index);

    public void onItemFocused(final int index);

    public void onItemLongPress(final int index);

    public void onItemDragCancel(final int index);

    public void onItemDragStart(final int index);

    public void onItemReleased(final int index);

    public void onItemPressEnd(final int index);
  }

  @Override
  public boolean onDoubleTap(MotionEvent event) {
    return this.onSingleTapConfirmed(event);
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent event) {
    return false;
  }

  @Override
  public boolean onDown(MotionEvent event) {
    return false;
  }

  @Override
  public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {

    // Refused during a pinch or right after one, while blocked or restricted, or when allowSelect
    // or allowFling is off.
    if (!this.canFling() || !this.allowFling) {
      return false;
    }
    // ズームを等倍に戻す
    this.display.zoom = 1.0f;
    IndexRange visibleRange = this.itemSource.getPositionRange();
    int startIndex = visibleRange.getStart();
    int endIndex = visibleRange.getEnd();
    int numItems = endIndex - startIndex;
    float flingSpeed = Math.abs(velocityY) * flingScale;
    // Only vertical speed counts. It must exceed 500 after scaling by flingScale, and the visible
    // range must span more than one index.
    if (numItems > 0 && flingSpeed > 500) {
      int rs = DeskAppUtil.scaleForDisplayMode(this.getItemsPerColumn());
      // Velocity times -4.9 over 2000, truncated, clamped to the scaled items per column, then
      // multiplied by items per row. For example, -4000 gives 9.8, truncated to 9; with a clamp of
      // 3 and 2 per row that is +6.
      int s = MathUtil.clamp((int) ((velocityY * -4.9f) / 2000.0f), -rs, rs);
      s *= this.getItemsPerRow();
      // The duration runs from 530 at speed 500 to 760 at 4000 and above; speed 2250 gives ratio
      // 0.5 and 645.
      float ratio = ((flingSpeed - 500) / 3500);
      float t = 530 + 230 * (ratio > 1 ? 1 : ratio);
      int maxPageIndex = this.itemSource.getRangeValue(2);
      // The target is an offset from getRangeValue(2), kept at 0 or above.
      int targetIndex = maxPageIndex + s;
      if (targetIndex < 0) {
        targetIndex = 0;
      }
      // 全体範囲の最後のインデックスを上限とする
      IndexRange fullRange = this.itemSource.getSizeRange();
      int targetEndIdx = fullRange.getEnd();
      if (targetIndex > targetEndIdx) {
        targetIndex = targetEndIdx;
      }
      if (this.flingListener != null) {
        this.flingListener.flingTo(targetIndex, (int) t);
      }
    }
    // A slow fling that issues no flingTo still reports the event as handled.
    return true;
  }

  @Override
  public void onLongPress(MotionEvent event) {
    // Refused during a pinch, when allowLongPress is off, or once a drag-swipe has started in this
    // touch.
    if (!this.canLongPress()) {
      return;
    }

    // Get Index on Event
    int posX = (int) event.getX();
    int posY = (int) event.getY();
    int index = this.findItemAt(posX, posY);
    if (index != -1) {
      // 未読アイテムは無視する.
      if (this.itemSource.isItemRead(index)) {
        this.longPressIndex = index;
        if (this.touchListener != null) {
          this.touchListener.onItemLongPress(index);
        }
      }
    }
    // Focus is dropped even when no read item was hit, so the following moves skip the slop check.
    this.focusedIndex = -1;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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
    // A tap on a read item selects it as ACTION_FOCUS; taps on unread items or empty space are not
    // consumed.
    if (!this.canTap()) {
      return false;
    }
    // Get Index on Event
    int posX = (int) event.getX();
    int posY = (int) event.getY();
    int index = this.findItemAt(posX, posY);

    if (index != -1) {
      // 未読アイテムは無視する.
      if (this.itemSource.isItemRead(index)) {
        this.handleItemAction(index, DeskListViewInputController.ACTION_FOCUS, false);
        return true;
      }
    }
    return false;
  }

  /**
   * ACTION_FOCUS records the index as longPressIndex and reports onItemSelected, marking the touch
   * active only when a listener is present. ACTION_OPEN applies only to new items and reports
   * onPressStart, when select is true, before onItemClicked. Any other focusType does nothing.
   */
  public void handleItemAction(final int index, final int focusType, final boolean select) {
    if (focusType == DeskListViewInputController.ACTION_FOCUS) {
      this.longPressIndex = index;
      if (this.touchListener != null) {
        this.touchListener.onItemSelected(index);
        this.touchActive = true;
      }
    } else if (focusType == DeskListViewInputController.ACTION_OPEN) {
      // 新着アイテムのみ対象とする.
      if (this.itemSource.isItemNew(index)) {
        if (this.itemPressListener != null) {
          if (select) {
            this.itemPressListener.onPressStart(index);
          }
          this.itemPressListener.onItemClicked(index);
        }
      }
    }
  }

  public void setItemPressListener(DeskListViewInputController.ItemPressListener listener) {
    this.itemPressListener = listener;
  }

  public void setAllowTouch(boolean value) {
    this.allowTouch = value;
  }

  public void setFlingListener(DeskListViewInputController.FlingListener listener) {
    this.flingListener = listener;
  }

  /**
   * No range or read check is made; key moves continue from whatever index is set here.
   */
  public void setFocusedIndex(int value) {
    this.focusedIndex = value;
  }

  public void setLongPressIndex(int value) {
    this.longPressIndex = value;
  }

  public void setAllowSelect(boolean value) {
    this.allowSelect = value;
  }

  /**
   * CENTER uses this value as the action type, so any value other than 0 or 1 makes CENTER do
   * nothing.
   */
  public void setFocusSide(int value) {
    this.focusSide = value;
  }

  public void setAllowKey(boolean value) {
    this.allowKey = value;
  }

  public void setKeyListener(DeskListViewInputController.KeyNavigationListener listener) {
    this.keyListener = listener;
  }

  public void setAllowFling(boolean value) {
    this.allowFling = value;
  }

  /**
   * Cleared again by the next accepted touch-down.
   */
  public void setBlocked(boolean value) {
    this.blocked = value;
  }

  /**
   * Any value other than MODE_NONE blocks touch-down, keys, taps, long presses, flings and
   * scrolling.
   */
  public void setZoomState(int value) {
    this.gestureMode = value;
  }

  public void setAllowGesture(boolean value) {
    this.allowGesture = value;
  }

  /**
   * Picks an initial item the same way the first key in handleKey does, but without listener
   * calls. Control is granted even when the pick is unread and focus stays -1.
   */
  public void activateItem(final int keyCode) {
    this.focusedIndex = -1;
    this.focusSide = 0;
    int startIndex = this.itemSource.getPositionRange().getStart();
    int lastIndex = this.itemSource.getPositionRange().getEnd();
    int index = this.listLayout.computeIndex(startIndex, this.findLastVisibleItem(), keyCode);
    if (this.itemSource.isItemRead(index)) {
      this.focusedIndex = index;
      this.focusSide = this.computeFocusSide(this.focusedIndex, keyCode);
    }
    this.inControl = true;
  }

  public void setZoomListener(DeskListViewInputController.ZoomListener listener) {
    this.zoomListener = listener;
  }

  /**
   * The context must be a DeskApp; its getAllDisable switch also turns off taps and long presses.
   */
  protected boolean isTouchAllowed() {
    if (((DeskApp) this.context).getAllDisable()) {
      return false;
    }
    if (this.gestureMode != DeskListViewInputController.MODE_NONE) {
      return false;
    }
    if (!this.allowTouch) {
      return false;
    }
    return true;
  }

  public void setAllowTap(boolean value) {
    this.allowTap = value;
  }

  protected boolean canFling() {
    if (this.gestureMode != DeskListViewInputController.MODE_NONE) {
      return false;
    }
    if (this.blocked) {
      return false;
    }
    if (!this.allowSelect) {
      return false;
    }
    if (this.restricted) {
      return false;
    }
    if (this.zooming) {
      return false;
    }
    return true;
  }

  public void setAllowLongPress(boolean value) {
    this.allowLongPress = value;
  }

  protected boolean canHandleKey() {
    if (this.pressed) {
      return false;
    }
    if (this.gestureMode != DeskListViewInputController.MODE_NONE) {
      return false;
    }
    return this.allowKey;
  }

  public void setTouchListener(DeskListViewInputController.TouchListener listener) {
    this.touchListener = listener;
  }

  protected boolean canLongPress() {
    if (((DeskApp) this.context).getAllDisable()) {
      return false;
    }
    if (this.gestureMode != DeskListViewInputController.MODE_NONE) {
      return false;
    }
    if (!this.allowLongPress) {
      return false;
    }
    if (this.lastSelectedIndex != -1) {
      return false;
    }
    return true;
  }

  public int getFocusedIndex() {
    return this.focusedIndex;
  }

  public int getLongPressIndex() {
    return this.longPressIndex;
  }

  /**
   * Multi-pointer events are taken only when both allowGesture and allowZoom are on.
   */
  protected boolean acceptGesture(MotionEvent event) {
    return this.allowGesture && this.allowZoom;
  }

  protected boolean isNotBlocked() {
    return !this.blocked;
  }

  public int getFocusSide() {
    return this.focusSide;
  }

  protected boolean canTap() {
    if (((DeskApp) this.context).getAllDisable()) {
      return false;
    }
    if (this.gestureMode != DeskListViewInputController.MODE_NONE) {
      return false;
    }
    if (!this.allowTap) {
      return false;
    }
    if (this.zooming) {
      return false;
    }
    return true;
  }

  /**
   * Converts the screen point to world coordinates and then to pixels so it compares with item
   * local positions, then tests it against the layout's item width and height; focus, taps and
   * long presses use this.
   */
  protected int findItemAt(final int x, final int y) {
    ObjectStack<Vector3> pool = this.pointPool;
    Vector3 point = pool.pop();
    try {
      this.display.screenToWorld(x, y, 0f, point);
      point.x = this.display.unitsToPixels(point.x);
      point.y = this.display.unitsToPixels(point.y);

      final float width = this.listLayout.getWidth();
      final float height = this.listLayout.getHeight();

      return this.findItemAtPoint(point, width, height);
    } finally {
      pool.push(point);
    }
  }

  public boolean isPressed() {
    return this.pressed;
  }

  protected boolean canLongPressNav() {
    if (this.gestureMode != DeskListViewInputController.MODE_NONE) {
      return false;
    }
    return this.allowLongPress;
  }

  public int getZoomState() {
    return this.gestureMode;
  }

  public void resumeAutoScroll() {
    this.scrollHeld = false;
  }

  /**
   * Decides whether a move may run at all: it needs pressed and MODE_NONE, and it refuses movement
   * further past either limit. The upper limit here always comes from getSpacing.
   */
  protected boolean checkScrollEdge(float dy) {
    boolean canScroll = false;
    ObjectStack<Vector3> pool = this.pointPool;
    Vector3 point = pool.pop();
    try {
      point.y = this.display.targetY;

      float skew = this.display.pixelsToUnits(this.listLayout.getSkew());
      float maxScroll = this.display.pixelsToUnits(this.listLayout.getSpacing());

      float targetY = point.y;
      boolean inTopEdge;
      boolean inBottomEdge;

      // At or below the skew limit, only dy < 0 passes: with the target at the limit, dy 5 refuses
      // the move and dy -5 allows it. At or above the upper limit, dy <= 0 is refused.
      if (targetY <= skew) {
        inTopEdge = false;
        inBottomEdge = true;
        if (dy < 0) {
          inBottomEdge = true;
          inTopEdge = true;
        }
      } else if (targetY >= maxScroll && dy <= 0) {
        inTopEdge = true;
        inBottomEdge = false;
      } else {
        inTopEdge = true;
        inBottomEdge = true;
      }

      canScroll = this.pressed;
      canScroll = canScroll && this.gestureMode == DeskListViewInputController.MODE_NONE;
      canScroll = canScroll && inTopEdge && inBottomEdge;
    } finally {
      pool.push(point);
    }
    return canScroll;
  }

  public void accumulateScroll(float dy) {
    this.scrollAccumulator += dy;
  }

  /**
   * Stops drag scrolling for the rest of the touch and lets keys through. Touch-up then skips its
   * release callbacks but still clears the indices.
   */
  public void cancelPress() {
    this.pressed = false;
  }

  /**
   * Sends a step straight to the zoom listener, which must already be set, without the MODE_ACTIVE
   * check the pinch path applies.
   */
  public void notifyZoom(int recentStep) {
    this.zoomListener.scaleBy(recentStep);
  }

  /**
   * After this, handleKey declines every key until activateItem runs.
   */
  public void resetState() {
    this.focusedIndex = -1;
    this.focusSide = 0;
    this.inControl = false;
  }

  /**
   * Same conversion as findItemAt, but tests against the layout's focus rectangle; held-press
   * tracking uses this variant.
   */
  public int findItemAtScreen(final int x, final int y) {
    ObjectStack<Vector3> pool = this.pointPool;
    Vector3 point = pool.pop();
    try {
      this.display.screenToWorld(x, y, 0f, point);
      point.x = this.display.unitsToPixels(point.x);
      point.y = this.display.unitsToPixels(point.y);
      float width = this.listLayout.getWidth();
      float height = this.listLayout.getHeight();

      return this.findVisibleItemAt(point, width, height);
    } finally {
      pool.push(point);
    }
  }

  public int getItemsPerRow() {
    return this.listLayout.getSpanCount();
  }

  /**
   * onFling scales this for the display mode and uses it as the clamp on the fling step.
   */
  public int getItemsPerColumn() {
    return this.listLayout.getPageCount();
  }
    /** Pinch zoom is taken only while this is on. */
    private boolean allowZoom = true;
    public void setAllowZoom(boolean allowZoom) { this.allowZoom = allowZoom; }
    /** The item under the press (押下中のアイテム), -1 for none. */
    public int getPressedIndex() { return hoveredIndex; }
}
