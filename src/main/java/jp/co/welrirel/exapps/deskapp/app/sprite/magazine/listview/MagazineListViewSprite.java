/*
 * Draws a vertically scrolling list of display items with OpenGL and turns input into state
 * changes and item animations. The constructor builds its helpers around one shared
 * AnimatedCamera, item factory and layout, and hands five listener objects to a
 * DeskListViewInputController. Each listener branches on currentState, which onEvent sets and
 * which most callbacks read. On each frame onUpdate advances the camera, the ItemAnimator's two
 * AnimationControllers and the items; updateItems then re-lays out the focus range when dirty and
 * queues thumbnail uploads, and drawScene renders. ItemAnimator snapshots the shown items with
 * collectItems before it animates them, and its keyframe actions report to the PageListener and
 * ViewerListener.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.magazine.listview;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabBookHolder;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabState;

import android.content.Context;
import android.opengl.GLU;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineDisplayItem;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineSprite;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineSprite2;
import jp.co.welrirel.exapps.deskapp.engine.basic.LayoutItem;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicItem;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.deskapp.engine.common.ObjectStack;
import jp.co.welrirel.exapps.deskapp.engine.common.Pools;
import jp.co.welrirel.exapps.deskapp.engine.common.Task;
import jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.listview.BacknumberSprite;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabItem;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite;
import jp.co.welrirel.lib.animation.AnimationController;
import jp.co.welrirel.lib.animation.AnimationTrack;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.animation.Interpolator2;
import jp.co.welrirel.lib.animation.VectorKeyFrames;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.FloatTriple;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.lib.display.texture.Texture2;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.lib.util.IndexRange;
import app.log.Logger;

/**
 * The STATE_ constants are the values kept in currentState. onEvent stores any int it gets without
 * checking it, and getCount returns the stored value.
 */
public class MagazineListViewSprite extends BacknumberSprite {
    public static final String TAG = "DeskListViewSprite";
    /**
     * Transitions seen in this class: a click in DEFAULT goes to OPENING and a long press goes to
     * PREVIEW. A drag start goes from DEFAULT to FLING, or from EXPANDED to RECOVER, and
     * onItemPressEnd then moves FLING to CLOSING and RECOVER to SCROLLING. A click in EXPANDED
     * goes to SELECTED. recoverToExpended and enterExpanded set EXPANDED, while returnToDefault
     * and resetToNormal set DEFAULT. LOCKED is only read here, by resetState and isOpenState.
     */
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_PREVIEW = 1;
    public static final int STATE_EXPANDED = 2;
    public static final int STATE_OPENING = 3;
    public static final int STATE_CLOSING = 4;
    public static final int STATE_SELECTED = 5;
    public static final int STATE_SCROLLING = 6;
    public static final int STATE_FLING = 7;
    public static final int STATE_RECOVER = 8;
    public static final int STATE_LOCKED = 9;
    /**
     * Start index of the last block of 1000 seen by updateItems. When the focus start moves into
     * another block, the item set is cleared; for example start 1999 gives block 1000 and start
     * 2000 gives block 2000. It starts at 0, so starts below 1000 never clear the set.
     */
    private int lastPageGroup;
    /**
     * Gets the open, select, unselect and restore callbacks that the ItemAnimator keyframe actions
     * fire.
     */
    private PageListener pageListener;
    private ViewerListener viewerListener;
    /**
     * Copy of the long-pressed item, made by createZoomedItemCopy or createZoomedItemAt. drawScene
     * draws it over the list and onUpdate advances it until ZoomEndAction sets it back to null.
     */
    private MagazineDisplayItem zoomedItem;
    /**
     * Pixel distance between the focus item's y and the camera target, taken once when a pinch
     * starts. updateScrollOffset keeps this distance on every frame.
     */
    private float scrollOffset;
    /**
     * isPaused, isAnimating and isSuspended together decide, in updateTouchEnabled, whether the
     * controller accepts gestures.
     */
    private boolean isPaused;
    private boolean isAnimating;
    /**
     * Holds -1 only until the constructor calls onEvent(STATE_DEFAULT).
     */
    private int currentState = -1;
    /**
     * TabState built by the last long press. notifyTabOpened, notifyTabRemoved,
     * notifyTabDeactivated and notifyTabUpdated pass it on as it is; notifyTabAdded and
     * notifyTabActivated skip the call when it is null.
     */
    private TabState pendingItem = null;
    /**
     * Set by disableInput and cleared by enterInput. While it is set, onKeyDown consumes every key
     * and onTouchEvent returns false.
     */
    private boolean inputBlocked = false;
    /**
     * Item index that a pinch is anchored to, or -1 for none. While it is not -1, onUpdate calls
     * updateScrollOffset on every frame to keep that item still.
     */
    private int focusIndex = -1;
    /**
     * Item that onItemFocused gave the pressed tint. scaleBy and cancelTouchedItemAnim use it to
     * fade that item back to normal.
     */
    private MagazineDisplayItem touchedItem = null;
    /**
     * Page index the model held before a click or drag start selected a new page. getPreviousIndex
     * returns it.
     */
    private int previousIndex = -1;
    private boolean isSuspended = false;
    /**
     * Set by resetState. The next endZoom in DEFAULT then finishes the zoom without updateViewport
     * and clears the flag.
     */
    private boolean pendingMultiTouchEnd = false;
    /**
     * Item that applyHighlight and animateHighlight keep at the normal color while the other items
     * dim.
     */
    private int highlightIndex = -1;
    /**
     * True from a zoom level change until the end callback of the zoom animation. While it is set,
     * isMultiTouchActive stays true and finishZoom returns early.
     */
    private boolean isZoomAnimating = false;
    /**
     * Set by onViewportChanged and cleared by drawOverlay.
     */
    private boolean isFrameRendered = false;
    /**
     * Starts true, so the first updateItems that finds a non-empty focus range lays the items out.
     */
    private boolean isLayoutDirty = true;
    /**
     * Index that applyPendingScroll scrolls to; -1 means it takes the start of the position range.
     */
    private int scrollTarget = -1;
    /**
     * Set by finishZoom: true when the zoom ended in any state other than DEFAULT.
     */
    public boolean isZoomed = false;
    private MagazineSprite bookModel;
    /**
     * Source of scratch Vector3s. Every pop in this class is paired with a push after use, mostly
     * inside finally.
     */
    private Pools pointPool;
    private DeskDrawResources gestureDetector;
    private MagazineListViewItemFactory itemSet;
    private MagazineListViewLayout listLayout;
    private ListViewEyeSprite scroller;
    private PageListSprite cellRenderer;
    private DeskListViewInputController listController;
    private ItemAnimator animationController;

    /**
     * The camera is created first because scroller, cellRenderer and listController all take it in
     * their constructors. All helpers share the same itemSet and layout, so a change made through
     * one of them is seen by the others.
     */
    public MagazineListViewSprite(Context context, RenderTarget renderTarget,
            MagazineSprite2 parent, MagazineSprite model, DeskDrawResources detector, MagazineListViewLayout layout) {
        super(context, renderTarget, parent);
        this.bookModel = model;
        this.pointPool = new Pools();
        // The camera viewport takes the layout's width and height, truncated to int.
        this.view = new AnimatedCamera(0, 0, (int) layout.getWidth(), (int) layout.getHeight());
        this.gestureDetector = detector;
        this.itemSet = new MagazineListViewItemFactory(model);
        this.listLayout = layout;
        this.scroller = new ListViewEyeSprite(view, itemSet, layout);
        this.cellRenderer = new PageListSprite(context, view, gestureDetector, bookModel, layout, itemSet, scroller);
        // The renderer starts unhighlighted; only the long press path turns highlighting on.
        this.cellRenderer.setHighlighted(false);

        this.listController = new DeskListViewInputController(context, view, listLayout, itemSet);
        // Each listener reads currentState when it is called, not when it is created, so it
        // follows every later onEvent.
        this.listController.setItemPressListener(createScrollListener());
        this.listController.setTouchListener(createItemListener());
        this.listController.setKeyListener(createKeyListener());
        this.listController.setFlingListener(createGestureListener());
        this.listController.setZoomListener(createZoomListener());

        this.animationController = new ItemAnimator();
        // Sets the state before any input can reach the listeners.
        onEvent(STATE_DEFAULT, null);
        reset();
    }

    // Keeps the camera locked on the item that was under the fingers when the zoom began.
    private void updateScrollOffset() {
        // The vector is only a temporary; the item's local y is also written into it.
        Vector3 point = new Vector3();
        MagazineDisplayItem item = itemSet.obtainItem(focusIndex);
        if (item == null) {
            return;
        }
        // Target = item y minus the captured offset, so the item keeps its screen distance from
        // the camera. For example, an item at y 900 px with scrollOffset 300 gives a target of 600
        // px, which is then converted to camera units.
        float newScrollOffset = (point.y = item.getLocalPosition().y) - scrollOffset;
        newScrollOffset = this.view.pixelsToUnits(newScrollOffset);
        // The target is only reset when it has changed, so a still frame does not apply the target
        // again.
        if (this.view.getTargetY() != newScrollOffset) {
            this.view.setTargetY(newScrollOffset);
            this.view.applyTarget();
        }
    }

    /**
     * Flings are ignored outside STATE_DEFAULT.
     */
    private DeskListViewInputController.FlingListener createGestureListener() {
        return new DeskListViewInputController.FlingListener() {

            @Override
            public void flingTo(int index, int duration) {
                if (currentState != STATE_DEFAULT) {
                    return;
                }
                // -1 means there is no item to snap to. The scroll is then animated to the current
                // camera target over the fling duration, so any scroll in progress settles there.
                if (index != -1) {
                    // The borrowed point goes back to the pool right after the layout position has
                    // been read from it.
                    ObjectStack<Vector3> stack = pointPool.getPrimaryPool();
                    Vector3 point = stack.pop();
                    listLayout.getPoint(index, point);
                    scrollTo(view.pixelsToUnits(point.y), 1.0F, duration);
                    stack.push(point);
                } else {
                    scrollTo(view.targetY, 1.0F, duration);
                }
            }
        };
    }

    /**
     * Handles key focus moves, edge reached and focus side changes.
     */
    private DeskListViewInputController.KeyNavigationListener createKeyListener() {
        return new DeskListViewInputController.KeyNavigationListener() {

            @Override
            public void onFocusMove(int focusedIndex, int focusSide, int key) {
                switch (currentState) {
                case STATE_DEFAULT:
                    // In DEFAULT the scroller snaps using the focusSide argument.
                    scrollToItem(focusSide);
                    break;
                case STATE_EXPANDED:
                    // In EXPANDED the focus is pinned to the model's current page. DPAD_DOWN with
                    // a focused item, or DPAD_UP with none, reports a page change carrying the key
                    // code; other combinations only re-pin the focus.
                    int currentIndex = bookModel.getPageIndex();
                    listController.setFocusedIndex(currentIndex);
                    if (key == KeyEvent.KEYCODE_DPAD_DOWN && focusedIndex != -1) {
                        notifyItemChosen(key);
                    } else if (key == KeyEvent.KEYCODE_DPAD_UP && focusedIndex == -1) {
                        notifyItemChosen(key);
                    }
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onEdgeReached(boolean top) {
                // Input is disabled exactly when the top edge has been reached.
                setInputEnabled(!top);
            }

            // Focus side changes need no action here.
            @Override
            public void onFocusSideChanged(int focusedIndex, int focusSide) {
            }
        };
    }

    /**
     * Pinch handling: beginZoom picks the anchor item, scaleBy steps the zoom level within 0 to 2,
     * and endZoom or the animation end callbacks call finishZoom.
     */
    private DeskListViewInputController.ZoomListener createZoomListener() {
        return new DeskListViewInputController.ZoomListener() {

            // Returns early while a zoom animation runs or while the controller's zoom state is
            // not 0, so the cleanup runs only after both the gesture and the animation have ended.
            private void finishZoom(boolean updateScroll) {
                if (isZoomAnimating)
                    return;
                if (listController.getZoomState() != 0)
                    return;
                Logger.logDebug("3D", "clear zoom item");
                isZoomed = currentState != STATE_DEFAULT;
                // The minimum slot count follows the layout's visible count for the new zoom
                // level; the second argument is true only when the zoom ended in DEFAULT.
                bookModel.getStore().setMinSlotCount(((MagazineListViewLayout) getItem()).getVisibleCount(), !isZoomed);
                switch (currentState) {
                case STATE_DEFAULT:
                    // In DEFAULT the scroll settles on the current target over 500 ms.
                    scrollTo(view.targetY, 1.0F, 500);
                    break;
                case STATE_EXPANDED:
                    cellRenderer.setHighlightIndex(-1);
                    break;
                }

                // Clearing the focus stops onUpdate from pinning the camera to the anchor item.
                focusIndex = -1;
                scroller.setFocusIndex(focusIndex);
                // Removes the idle task, so a later idle of the item set does not call finishZoom
                // again.
                itemSet.setIdleListener(null);
                if (gestureListener != null) {
                    gestureListener.onRelease();
                }
                if (viewerListener != null) {
                    viewerListener.onStop();
                }
                listController.setBlocked(false);
                // Only the DEFAULT idle path passes true; endZoom passes true only when no
                // resetState came before it.
                if (updateScroll) {
                    updateViewport();
                }
            }

            // Pixel distance from the camera target to the item's local y. Throws
            // IllegalArgumentException when the factory gives no item for the index.
            private float getItemOffset(int index) {
                Vector3 point = new Vector3();
                MagazineDisplayItem item = itemSet.obtainItem(index);
                if (item == null) {
                    throw new IllegalArgumentException(
                            "This item must be NOT null." + index);
                }
                return (point.y = item.getLocalPosition().y) - view.unitsToPixels(view.targetY);
            }

            // New level = selected index + step, clamped to 0 to 2. For example, selected 2 with
            // step +1 stays 2 and nothing happens, while selected 1 with step -1 becomes 0 and
            // starts a zoom animation.
            private void applyZoomStep(int step) {
                int zoomLevel = AnimationUtils2.clampInt(
                        listLayout.getSelectedIndex() + step, 0, 2);
                if (zoomLevel != listLayout.getSelectedIndex()) {
                    isZoomAnimating = true;
                    // Flings stay off until the end callback in scaleBy turns them back on.
                    listController.allowFling = false;
                    listLayout.setSelectedIndex(zoomLevel);
                    if (viewerListener != null) {
                        // The viewer gets onSeekFinish and then onSeek, both with the new level.
                        viewerListener.onSeekFinish(zoomLevel);
                        viewerListener.onSeek(zoomLevel);
                    }
                }
            }

            // Returns the visible item closest to the touch point.
            private int findNearestIndex(float x, float y) {
                ObjectStack<Vector3> stack = pointPool.getPrimaryPool();
                Vector3 touchPoint = stack.pop();
                Vector3 itemPoint = stack.pop();
                int bestIndex;
                try {
                    AnimatedCamera camera = MagazineListViewSprite.this.view;
                    // The touch is turned into world units and then into pixels, the same space
                    // that listLayout.getPoint fills.
                    camera.screenToWorld(x, y, 0.0f, touchPoint);
                    touchPoint.x = camera.unitsToPixels(touchPoint.x);
                    touchPoint.y = camera.unitsToPixels(touchPoint.y);
                    IndexRange scopeRange = itemSet.getPositionRange();
                    int low;
                    int high;
                    double minDist;
                    // Only the range bounds are read under the range's lock; the scan after it
                    // runs unlocked.
                    synchronized (scopeRange) {
                        low = scopeRange.getStart();
                        high = scopeRange.getEnd();
                        bestIndex = -1;
                        minDist = Double.MAX_VALUE;
                    }
                    // Checks every index in the inclusive range by Euclidean distance. Because of
                    // the strict <, a tie keeps the lower index, and a range whose start is above
                    // its end returns -1.
                    for (; low <= high; low++) {
                        listLayout.getPoint(low, itemPoint);
                        double dist = Math.sqrt((touchPoint.x - itemPoint.x)
                                                * (touchPoint.x - itemPoint.x)
                                                + (touchPoint.y - itemPoint.y)
                                                * (touchPoint.y - itemPoint.y));
                        if (dist < minDist) {
                            bestIndex = low;
                            minDist = dist;
                        }
                    }
                } finally {
                    // Both points go back to the pool even if the layout throws.
                    stack.push(touchPoint);
                    stack.push(itemPoint);
                }
                return bestIndex;
            }

            // With no anchor item, scrollOffset keeps its old value.
            private void updateFocusOffset() {
                if (focusIndex == -1) {
                    return;
                }
                scrollOffset = getItemOffset(focusIndex);
            }

            // The delta is one zoom step, positive or negative, passed to applyZoomStep.
            @Override
            public void scaleBy(int zoomDelta) {
                // Fades any pressed item back to the normal color before the zoom starts.
                if (touchedItem != null) {
                    touchedItem.getAnimationController().clearKeyframes();
                    animationController.animateColor(touchedItem, touchedItem.getTint(), LayoutScale.COLOR_NORMAL);
                }

                switch (currentState) {
                case STATE_DEFAULT: {
                    // In DEFAULT the animator snapshot is dropped. The zoom then ends when the
                    // item set goes idle, through a task that re-enables flings and calls
                    // finishZoom(true).
                    animationController.reset();
                    applyZoomStep(zoomDelta);
                    itemSet.setIdleListener(new Task() {
                        @Override
                        public void execute() {
                            isZoomAnimating = false;
                            listController.allowFling = true;
                            finishZoom(true);
                            Logger.logDebug("3D", "On animation end.");
                        }
                    });
                    break;
                }
                case STATE_EXPANDED: {
                    // In EXPANDED a follow layout runs over 500 ms. Its keyframe at 500 ms ends
                    // the zoom without a viewport update, and scrollToFocus keeps the current item
                    // visible.
                    applyZoomStep(zoomDelta);
                    animationController.animateFollow(500, new AnimationController.Keyframe(500.0F) {

                        @Override
                        public void trigger(AnimationController controller) {
                            MagazineListViewSprite.this.isZoomAnimating = false;
                            MagazineListViewSprite.this.listController.allowFling = true;
                            finishZoom(false);
                            Logger.logDebug("3D", "On animation end.");
                        }
                    });
                    animationController.scrollToFocus();
                    break;
                }
                default:
                    break;
                }
                Logger.logDebug("3D", "Multi touch zoom! step:"
                        + zoomDelta);
            }

            // Ends the zoom without a viewport update in every state except DEFAULT. In DEFAULT
            // the update is also skipped, once, after resetState.
            @Override
            public void endZoom() {
                if (currentState != STATE_DEFAULT) {
                    finishZoom(false);
                } else {
                    if (pendingMultiTouchEnd) {
                        finishZoom(false);
                        // The flag is cleared even when finishZoom returned early.
                        pendingMultiTouchEnd = false;
                    } else {
                        finishZoom(true);
                    }
                }
                Logger.logDebug("3D", "Multi touch end!");
            }

            // Cancels any pending press and scroll before the pinch takes over.
            @Override
            public void beginZoom(float x, float y) {
                listController.cancelPress();
                if (gestureListener != null) {
                    gestureListener.onPress();
                }
                if (viewerListener != null) {
                    viewerListener.onScrollCancel();
                }
                switch (currentState) {
                case STATE_DEFAULT:
                    // The anchor is picked only when none is set, so a second beginZoom in the
                    // same pinch keeps the first item.
                    if (focusIndex == -1) {
                        focusIndex = findNearestIndex(x, y);
                        scroller.setFocusIndex(focusIndex);
                        updateFocusOffset();
                    }
                    break;
                case STATE_EXPANDED:
                    // In EXPANDED the model's lastIndex is highlighted instead of being anchored.
                    cellRenderer.setHighlightIndex(bookModel.lastIndex);
                    break;
                }
                Logger.logDebug("3D",
                        "Multi touch begin! focus index:" + focusIndex);
            }
        };
    }

    /**
     * Item touch callbacks: tap, focus, long press, drag and release.
     */
    private DeskListViewInputController.TouchListener createItemListener() {
        return new DeskListViewInputController.TouchListener() {

            @Override
            public void onItemSelected(int index) {
                // A tap disables the app's input, tints the item pressed and queues FocusEndAction
                // 100 ms later, which calls selectState. Taps are ignored in EXPANDED.
                if (currentState == STATE_EXPANDED) {
                    return;
                }
                ((DeskApp) context).setAllDisable(true);
                startItemZoomAnim(index);
                scrollToCurrent();
                view.applyTarget();
            }

            @Override
            public void onItemFocused(int index) {
                if (currentState == STATE_EXPANDED) {
                    return;
                }
                MagazineDisplayItem sprite = itemSet.obtainItem(index);
                // The list stays blocked until a release, drag cancel or FocusEndAction unblocks
                // it.
                listController.setBlocked(true);
                if (viewerListener != null) {
                    viewerListener.onBegin();
                    viewerListener.onReset();
                    viewerListener.onResume();
                }

                MagazineSprite2 window = (MagazineSprite2) getParent();
                TabSprite rootSprite = (TabSprite) window.getParent();
                // The pressed tint is applied only when the root TabSprite's state has every
                // STATE_FLING bit set.
                if ((rootSprite.getState() & TabSprite.STATE_FLING) == TabSprite.STATE_FLING) {
                    animationController.animatePress(sprite,
                            sprite.getTint(), LayoutScale.COLOR_PRESSED);
                    touchedItem = sprite;
                }
            }

            @Override
            public void onItemLongPress(int index) {
                if (currentState == STATE_EXPANDED) {
                    return;
                }
                MagazineSprite2 window = (MagazineSprite2) getParent();
                TabSprite rootSprite = (TabSprite) window.getParent();
                // Long presses count only when the root TabSprite has every STATE_FLING bit set.
                if ((rootSprite.getState() & TabSprite.STATE_FLING) != TabSprite.STATE_FLING) {
                    return;
                }
                // Reads the item from book 3 of the model, the same book number that selectState
                // and the TabState use.
                DataItem data = bookModel.getBook(3).getItem(index);
                ContentItem record = data.getRecord();
                // An expired item only opens the out-of-time dialog; no state or animation
                // changes.
                if (DeskAppUtil.isDateExpired(context, record.getLimitDate())) {
                    ((DeskApp) context).openOutTimeDialog(data);
                } else {
                    if (viewerListener != null) {
                        MagazineDisplayItem current = itemSet.obtainItem(index);
                        if (current != null) {
                            DataItem bookData = current.dataItem;
                            // pendingItem is replaced only when a viewer listener is set and the
                            // factory has the item. hasContent and emptyContent are merged into
                            // one flag.
                            pendingItem = new TabState(
                                    index,
                                    bookData.highlighted,
                                    bookData.hasContent || bookData.emptyContent,
                                    bookData.purchased,
                                    bookData.hasBookmark,
                                    3,
                                    record.getContentId(), bookData);
                            viewerListener.onTabFocused(pendingItem);
                        }
                    }
                    // Only DEFAULT takes a new snapshot; other states keep the items from an
                    // earlier collectItems, which startOpenAnim then uses.
                    if (currentState == STATE_DEFAULT) {
                        animationController.collectItems();
                    }
                    startOpenAnim(index);
                    // Hides the renderer and highlights it, then switches to PREVIEW, where
                    // onTouchEvent no longer passes touches to the controller.
                    cellRenderer.setVisible(false);
                    cellRenderer.setHighlighted(true);
                    onEvent(STATE_PREVIEW, null);
                    requestRedraw();
                }
            }

            @Override
            public void onItemDragCancel(int index) {
                if (viewerListener != null) {
                    viewerListener.onScrollCancel();
                }
                listController.setBlocked(false);
            }

            @Override
            public void onItemDragStart(int index) {
                // During a pinch a drag start is treated like a drag cancel, only cancelling scroll and
                // unblocking.
                if (isMultiTouchActive()) {
                    onItemDragCancel(index);
                    return;
                }
                switch (currentState) {
                // Starts a drag only when the store has no selected index. A null store counts as
                // 0, which goes to onItemDragCancel.
                case STATE_DEFAULT: {
                    DataLoader loader = bookModel.getStore();
                    if ((loader != null ? loader.getSelectedIndex() : 0) == -1) {
                        // Remembers the old page, selects the new one and closes the item while
                        // the state is still DEFAULT, because closeItem branches on the state.
                        previousIndex = bookModel.getPageIndex();
                        bookModel.selectPage(index);
                        bookModel.selectDefault();
                        closeItem(index);
                        if (gestureListener != null) {
                            gestureListener.onPress();
                        }
                        // FLING is the first step; onItemPressEnd then moves it to CLOSING.
                        onEvent(STATE_FLING, null);
                        animationController.collectItems();
                        animationController.animateSelect(index, false);
                    } else {
                        onItemDragCancel(index);
                    }
                    break;
                }
                case STATE_EXPANDED: {
                    if (viewerListener != null) {
                        viewerListener.onCancel();
                    }
                    if (viewerListener != null) {
                        viewerListener.onSelect();
                    }
                    if (gestureListener != null) {
                        gestureListener.onPress();
                    }
                    // closeItem runs before the switch to RECOVER because it only acts in DEFAULT
                    // or EXPANDED; its result is passed as the immediate flag of the select
                    // animation.
                    boolean hasItem = closeItem(index);
                    onEvent(STATE_RECOVER, null);
                    animationController.animateSelect(index, hasItem);
                    break;
                }
                }
            }

            @Override
            public void onItemReleased(int index) {
                if (viewerListener != null) {
                    viewerListener.onScrollCancel();
                }
                listController.setBlocked(false);
            }

            // Second step of the press transitions. CLOSING opens the item, FLING goes on to
            // CLOSING, RECOVER goes on to SCROLLING, and SCROLLING ends the viewer. The app's
            // input is disabled in every state, including ones the switch ignores.
            @Override
            public void onItemPressEnd(int index) {
                ((DeskApp) context).setAllDisable(true);
                switch (currentState) {
                case STATE_CLOSING:
                    cellRenderer.selectPage(index);
                    cellRenderer.onDeselected();
                    animationController.animateOpen(index);
                    break;
                case STATE_SCROLLING:
                    cellRenderer.clearSelection();
                    if (viewerListener != null) {
                        viewerListener.onRestore();
                    }
                    if (viewerListener != null) {
                        viewerListener.onEnd();
                    }
                    break;
                case STATE_FLING:
                    cellRenderer.selectPage(index);
                    cellRenderer.onDeselected();
                    onEvent(STATE_CLOSING, null);
                    break;
                case STATE_RECOVER:
                    cellRenderer.clearSelection();
                    onEvent(STATE_SCROLLING, null);
                    if (viewerListener != null) {
                        viewerListener.onEnd();
                    }
                    break;
                }
            }
        };
    }

    /**
     * Sends the viewer a TabItem built from the page handle, the before-first flag and the value
     * for book 3. It then closes the item and clears the active item.
     */
    private void selectState(int index) {
        ContentItem record = bookModel.getPageHandle(index);
        boolean beforeFirst = bookModel.getStore().isBeforeFirstBook(3, index);
        int value = bookModel.getStore().getItemValueAt(3, index);
        TabItem contentItem = new TabItem(record, beforeFirst, value);
        ViewerListener listener = this.viewerListener;
        if (listener != null) {
            listener.onTabInfoChanged(contentItem);
        }
        closeItem(index);
        updateSelection(-1);
    }

    /**
     * Returns true only when the state is DEFAULT or EXPANDED and the factory reports the item
     * cleared; an index of -1 returns false.
     */
    private boolean closeItem(int index) {
        if (index == -1) {
            return false;
        }
        boolean processed = false;
        switch (currentState) {
        case STATE_DEFAULT:
            if (itemSet.clearItemAt(index)) {
                requestLayout();
                updateItems();
                processed = true;
            }
            break;
        case STATE_EXPANDED:
            if (itemSet.clearItemAt(index)) {
                requestLayout();
                updateItems();
                // In EXPANDED the snapshot is taken again and laid out around the item with
                // duration 0 and no keyframes.
                animationController.collectItems();
                animationController.animateLayout(index, 0, 0, null, null, null, false);
                processed = true;
            }
            break;
        }
        return processed;
    }

    private void setSuspended(boolean suspended) {
        isSuspended = suspended;
        updateTouchEnabled();
    }

    /**
     * Uses scrollTarget, or the start of the position range when it is -1, and writes the choice
     * back so later calls reuse it. Nothing moves when both are -1.
     */
    private void applyPendingScroll() {
        int index = scrollTarget;
        if (index == -1) {
            index = itemSet.getPositionRange().getStart();
        }
        scrollTarget = index;
        if (index != -1) {
            // Duration 0, and applyTarget right after it, move the camera at once.
            view.setTargetYAnimated(computeScrollForItem(index), 0L, null);
            view.applyTarget();
        }
    }

    /**
     * Offset = (visibleCount / 2 - 0.5) * (itemHeight + gap) - AnimatedCamera.dpi. For example, 3
     * visible items of height 200 with gap 20 give 1.0 * 220 = 220 px minus dpi. Then y + offset -
     * topPadding is converted to camera units.
     */
    private float computeScrollForItem(int index) {
        Vector3 point = new Vector3();
        float scrollPos = (listLayout.getVisibleCount() / 2.0f - 0.5f)
            * (listLayout.getHeight() + listLayout.getItemGap()) - AnimatedCamera.dpi;
        listLayout.getPoint(index, point);
        return view.pixelsToUnits(point.y + scrollPos - listLayout.getTopPadding());
    }

    /**
     * animatePress queues its own keyframe. The keyframes are then cleared and FocusEndAction is
     * queued at 100 ms, so it is the keyframe left on this item's animator.
     */
    private void startItemZoomAnim(int index) {
        MagazineDisplayItem sprite = itemSet.obtainItem(index);
        AnimationController animator = sprite.getAnimationController();
        animationController.animatePress(sprite, sprite.getTint(),
                LayoutScale.COLOR_PRESSED);
        animator.clearKeyframes();
        animator.addKeyframe(new FocusEndAction(100.0F, index));
    }

    /**
     * Returns early while the model is busy or the focus range is empty (start -1). The scroller
     * is laid out on every call before those checks on the range.
     */
    private void updateItems() {
        if (bookModel.isBusy()) {
            return;
        }
        updateGestureState();
        int itemNumber = itemSet.getStartRange().getStart();
        int activeIndex = itemSet.getFocusRange().getStart();
        int lastIndex = itemSet.getFocusRange().getEnd();
        if (activeIndex == -1) {
            return;
        }
        // Item positions are rewritten only when the layout or isLayoutDirty asks for it.
        if (listLayout.isDirty() || isLayoutDirty) {
            ObjectStack<Vector3> stack = pointPool.getPrimaryPool();
            Vector3 layoutPoint = stack.pop();
            try {
                MagazineListViewLayout layout = listLayout;
                int i;
                for (i = activeIndex; i <= lastIndex; i++) {
                    layout.getPoint(i, layoutPoint);
                    MagazineDisplayItem item = itemSet.obtainItem(i);
                    item.getPosition().copyFrom(layoutPoint);
                    item.getLocalScale().setWidth(layout.getWidth());
                    item.getLocalScale().setHeight(layout.getHeight());
                    item.getMoveEnd().set(listLayout.getOffsetX(),
                            listLayout.getOffsetY(), 0.0f);
                    item.getScaleEnd().set(listLayout.getOriginX(),
                            listLayout.getOriginY(), 0.0f);
                    // The first time an item is ready, its current values are snapped to the
                    // targets so it does not animate in from stale values; disableReady makes this
                    // happen once per item.
                    if (item.isReady()) {
                        item.disableReady();
                        item.getTint().copyFrom(item.getColor());
                        item.getLocalPosition().copyFrom(layoutPoint);
                        item.getScale().copyFrom(item.getLocalScale());
                        item.getMoveStart().copyFrom(item.getMoveEnd());
                        item.getScaleStart().copyFrom(item.getScaleEnd());
                    }
                    // Each item then plays move and scale animations of 500 ms after delays of 500
                    // ms.
                    item.setDelays(500, 500, 500, 500);
                    item.playMoveFrom(500);
                    item.playScaleFrom(500);
                }
            } finally {
                stack.push(layoutPoint);
            }
            // Integer division rounds down to a multiple of 1000, e.g. 2345 becomes 2000.
            int currentPage = itemNumber / 1000 * 1000;
            if (lastPageGroup != currentPage) {
                lastPageGroup = currentPage;
                itemSet.clearItems();
            }
            // Both dirty flags are cleared only after every focus item has been placed.
            listLayout.clearDirty();
            isLayoutDirty = false;
        }
        // Until every thumbnail in the size range has loaded, each existing thumbnail is given
        // level 3 and queued for upload again on every call.
        if (!checkAllLoaded()) {
            IndexRange range = itemSet.getSizeRange();
            int start = range.getStart();
            int end = range.getEnd();
            for (int i = start; i <= end; i++) {
                Texture2 texture = itemSet.obtainItem(i).getThumbnail(null, null);
                if (texture != null) {
                    engine.setTextureLevel(texture, 3);
                    engine.requestUpload(texture);
                }
            }
        }
    }

    private void updateGestureState() {
        scroller.layoutItems(listLayout, bookModel);
    }

    /**
     * Gestures are allowed only when the sprite is not paused, not animating and not suspended.
     */
    private void updateTouchEnabled() {
        listController.setAllowGesture(!isPaused && !isAnimating && !isSuspended);
    }

    /**
     * Takes the itemSet lock, the same lock onViewportChanged uses for onClear.
     */
    @Override
    public void onRecycle() {
        synchronized (itemSet) {
            super.onRecycle();
            itemSet.recycleItems();
        }
    }

    public boolean isListScrolling() {
        return listController.isInControl();
    }

    /**
     * Stays true after the fingers lift until the zoom animation ends, so taps and drags in that
     * window are cancelled as part of the pinch.
     */
    public boolean isMultiTouchActive() {
        return listController.getZoomState() == 1 || isZoomAnimating;
    }

    /**
     * Auto scroll is held here; update2 resumes it while the state is DEFAULT.
     */
    @Override
    public void onAttach() {
        listController.holdAutoScroll();
    }

    /**
     * Sets the camera target to (0, value, 0) and applies it at once; getLevelValue reads the y
     * back.
     */
    @Override
    public void onLevelChanged(float value) {
        AnimatedCamera camera = this.view;
        if (camera != null) {
            camera.setTarget(0.0f, value, 0.0f);
            this.view.applyTarget();
        }
        requestRedraw();
    }

    /**
     * Also tells the press listener a press began. enterInput undoes both.
     */
    public void disableInput() {
        inputBlocked = true;
        BasicSprite.PressListener listener = gestureListener;
        if (listener != null) {
            listener.onPress();
        }
    }

    /**
     * Passes the focus end index to the layout before drawing anything.
     */
    public void drawScene(RenderTarget renderTarget, GL11 gl) {
        AnimatedCamera camera = this.view;
        int lastIndex = itemSet.getFocusRange().getEnd();
        listLayout.setLastIndex(lastIndex);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Eye and target are both negated before gluLookAt; the up vector is not.
        GLU.gluLookAt(gl, -camera.eyeX, -camera.eyeY, -camera.eyeZ,
                -camera.targetX, -camera.targetY, -camera.targetZ, camera.upX,
                camera.upY, camera.upZ);
        // Multiplies in the inherited animator's matrix. Its alpha, 0 to 255, becomes 0 to 1, e.g.
        // 255 gives 1.0 and 0 gives 0.
        gl.glMultMatrixf(animator.getAnimator().getValues(), 0);
        float alpha = animator.getAlpha() / 255.0F;
        cellRenderer.setState(listController.getFocusedIndex(), listController.getFocusSide(),
                listController.isTouchActive(), listController.isInControl());
        renderTarget.setAlpha(alpha);
        // Draw order is pages, then the zoomed copy on top, then the layer; blending is on only
        // around the layer call.
        cellRenderer.drawAllPages(renderTarget, gl, currentState, alpha);
        MagazineDisplayItem zoomedItem = this.zoomedItem;
        if (zoomedItem != null) {
            cellRenderer.drawHighlightedPage(renderTarget, gl, zoomedItem);
        }

        gl.glEnable(GL10.GL_BLEND);
        cellRenderer.drawLayer(renderTarget, gl, alpha, currentState, -1, 1.0f, 1.0f,
                bookModel.isBusy());
        gl.glDisable(GL10.GL_BLEND);
    }

    /**
     * Press callbacks: start, leave, cancel and click.
     */
    public DeskListViewInputController.ItemPressListener createScrollListener() {
        return new DeskListViewInputController.ItemPressListener() {

            @Override
            public void onPressCancel(int index) {
                if (gestureListener != null) {
                    gestureListener.onRelease();
                }
            }

            @Override
            public void onPressLeft(int index) {
                switch (currentState) {
                case STATE_DEFAULT:
                    cellRenderer.clearSelection();
                    break;
                case STATE_EXPANDED:
                    cellRenderer.onDeselected();
                    break;
                }
            }

            @Override
            public void onItemClicked(int index) {
                // A click during a pinch is turned into a press leave and a press cancel.
                if (isMultiTouchActive()) {
                    onPressLeft(index);
                    onPressCancel(index);
                    return;
                }
                switch (currentState) {
                case STATE_DEFAULT: {
                    DataLoader loader = bookModel.getStore();
                    // Opens the item only when the store has no selected index; a null store
                    // counts as 0 and only ends the press.
                    if ((loader != null ? loader.getSelectedIndex() : 0) == -1) {
                        ((DeskApp) context).setAllDisable(true);
                        previousIndex = bookModel.getPageIndex();
                        bookModel.selectPage(index);
                        bookModel.selectDefault();
                        // closeItem runs before the switch to OPENING because it acts only in
                        // DEFAULT or EXPANDED.
                        closeItem(index);
                        cellRenderer.onDeselected();
                        onEvent(STATE_OPENING, null);
                        animationController.collectItems();
                        animationController.animateOpen(index);
                    } else {
                        onPressLeft(index);
                        onPressCancel(index);
                    }
                    break;
                }
                case STATE_EXPANDED: {
                    ((DeskApp) context).setAllDisable(true);
                    if (viewerListener != null) {
                        viewerListener.onSelect();
                    }
                    // Here too closeItem runs while the state is still EXPANDED, and its result is
                    // the immediate flag for animateSelect.
                    boolean hasSelection = closeItem(index);
                    viewerListener.onAllLoaded();
                    cellRenderer.clearSelection();
                    onEvent(STATE_SELECTED, null);
                    animationController.animateSelect(index, hasSelection);
                    break;
                }
                }
                // Every click, in any state, ends by clearing the active item.
                updateSelection(-1);
            }

            // Marks the item in the renderer, tells the press listener, resets the controller and
            // resumes the viewer, in that order.
            @Override
            public void onPressStart(int index) {
                switch (currentState) {
                case STATE_DEFAULT:
                    cellRenderer.selectPage(index);
                    break;
                case STATE_EXPANDED:
                    cellRenderer.onSelected();
                    break;
                }
                if (gestureListener != null) {
                    gestureListener.onPress();
                }
                listController.resetState();
                if (viewerListener != null) {
                    viewerListener.onResume();
                }
            }
        };
    }

    public void notifyTabOpened() {
        viewerListener.onTabOpened(pendingItem);
    }

    /** Opens the item of the last long press, as a tap on it does. */
    public void openPendingItem() {
        if (pendingItem != null) {
            selectState(pendingItem.selectedIndex);
        }
    }

    public void notifyTabRemoved() {
        viewerListener.onTabRemoved(pendingItem);
    }

    public void notifyTabDeactivated() {
        viewerListener.onTabDeactivated(pendingItem);
    }

    /**
     * Animates the colors over 500 ms: normal for the index and dim for every other item. It walks
     * the current snapshot, so collectItems must have filled it first.
     */
    public void startOpenAnim(int index) {
        animationController.animateHighlight(500, index);
    }

    /**
     * The copy is placed at the zoom position plus the camera target in pixels, so it lands at the
     * same screen spot at any scroll. Its local x is scaled by (eyeZ - 0.7) / eyeZ; for example
     * eyeZ 3.5 and x 100 give 100 * 2.8 / 3.5 = 80. The root tab sprite is paused, then the copy
     * animates from its local position to that position.
     */
    public void createZoomedItemCopy() {
        TabState selection = pendingItem;
        if (selection == null) {
            return;
        }
        MagazineDisplayItem item = itemSet.obtainItem(selection.selectedIndex);
        AnimatedCamera camera = this.view;
        float offsetY = camera.unitsToPixels(camera.getTargetY());
        MagazineDisplayItem copy = new MagazineDisplayItem(item);
        copy.getPosition().x = LayoutScale.getInstance().getZoomPositionX();
        copy.getPosition().y = LayoutScale.getInstance().getZoomPositionY() + offsetY;
        copy.getColor().alpha = 1.0F;
        float localX = copy.getLocalPosition().x;
        Vector3 localPos = copy.getLocalPosition();
        float eyeZ = this.view.eyeZ;
        localPos.x = localX * (eyeZ - 0.7F) / eyeZ;
        MagazineSprite2 window = (MagazineSprite2) getParent();
        TabSprite tabSprite = (TabSprite) window.getParent();
        tabSprite.setPaused(true);
        zoomedItem = copy;
        animationController.applyZoomInit(copy);
    }

    @Override
    public void release() {
        // References are dropped only after the superclass release has run.
        super.release();
        cellRenderer = null;
        touchedItem = null;
        zoomedItem = null;
    }

    /**
     * Same as createZoomedItemCopy, but position 0 uses the first zoom position and 1 the second.
     * Any other value leaves the position copied from the item.
     */
    public void createZoomedItemAt(int position) {
        TabState current = pendingItem;
        if (current == null) {
            return;
        }
        MagazineDisplayItem item = itemSet.obtainItem(current.selectedIndex);
        AnimatedCamera camera = this.view;
        float offsetY = camera.unitsToPixels(camera.getTargetY());
        MagazineDisplayItem copy = new MagazineDisplayItem(item);
        switch (position) {
        case 0:
            copy.getPosition().x = LayoutScale.getInstance().getZoomPositionX();
            copy.getPosition().y = LayoutScale.getInstance().getZoomPositionY() + offsetY;
            break;
        case 1:
            copy.getPosition().x = LayoutScale.getInstance().getSecondZoomPositionX();
            copy.getPosition().y = LayoutScale.getInstance().getSecondZoomPositionY() + offsetY;
            break;
        }
        copy.getColor().alpha = 1.0F;
        float localX = copy.getLocalPosition().x;
        Vector3 localPos = copy.getLocalPosition();
        float eyeZ = this.view.eyeZ;
        localPos.x = localX * (eyeZ - 0.7F) / eyeZ;
        MagazineSprite2 window = (MagazineSprite2) getParent();
        TabSprite tabSprite = (TabSprite) window.getParent();
        tabSprite.setPaused(true);
        zoomedItem = copy;
        animationController.applyZoomInit(copy);
    }

    /**
     * Applies a zoom level from outside and always passes true as the second argument of
     * setMinSlotCount.
     */
    @Override
    public void onStateChanged(int zoomLevel) {
        listLayout.setSelectedIndex(zoomLevel);
        bookModel.getStore().setMinSlotCount(((MagazineListViewLayout) getItem()).getVisibleCount(), true);
    }

    /**
     * Only DEFAULT and EXPANDED pass keys to the controller; in other states, or while input is
     * blocked, the key is reported as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!inputBlocked) {
            int state = currentState;
            if (state == STATE_EXPANDED || state == STATE_DEFAULT) {
                return listController.handleKey(keyCode, event, state);
            }
        }
        return true;
    }

    /**
     * data is not used; the event type becomes the state.
     */
    @Override
    public void onEvent(int eventType, Object data) {
        currentState = eventType;
    }

    /**
     * With no current page but a known last index, the scroller is laid out and the layout's last
     * index restored. Otherwise the scroll is set to the camera target and applied.
     */
    public synchronized void refreshLayout(int width, int height, LayoutItem layout) {
        if (bookModel.getPageIndex() == -1 && bookModel.lastIndex != -1) {
            int targetList = itemSet.getFocusRange().getEnd();
            scroller.layoutItems(listLayout, bookModel);
            listLayout.setLastIndex(targetList);
        } else {
            scrollTo(view.targetY, 1.0f);
            view.applyTarget();
        }
    }

    @Override
    public void onPause() {
        itemSet.clearItems();
    }

    @Override
    public void update2() {
        if (currentState == STATE_DEFAULT) {
            listController.resumeAutoScroll();
        }
    }

    public void openItem(int index) {
        animationController.animateOpen(index);
    }

    /**
     * Puts the list back into EXPANDED around the index. requestLayout comes before updateItems so
     * the positions are rewritten. The layout runs with duration 0, and the offset animation
     * passes immediate=true so the layout tracks are kept. Colors are restored without clearing
     * those tracks.
     */
    public void recoverToExpended(int index) {
        Logger.logDebug("3D", "recoverToExpended");
        previousIndex = index;
        cellRenderer.selectPage(index);
        cellRenderer.onDeselected();
        onEvent(STATE_EXPANDED, null);
        stopAllAnims();
        setListBlocked(false);
        // Current and start index are both set to the index, so computeEndIndex works from this
        // item.
        animationController.setCurrentIndex(index);
        requestLayout();
        animationController.setStartIndex(index);
        animationController.scrollToFocus();
        updateItems();
        animationController.collectItems();
        animationController.animateLayout(index, 0, 0, null, null, null, false);
        animationController.animateOffset(index, 0, null, null, true);
        animationController.animateRestoreColors(true);
    }

    /**
     * Sets the state directly, without onEvent, then drops the snapshot and scrolls back to the
     * focus window.
     */
    public void resetToNormal() {
        currentState = STATE_DEFAULT;
        cellRenderer.clearSelection();
        animationController.reset();
        animationController.scrollToFocus();
        scrollTo(view.targetY, 1.0f);
        requestLayout();
    }

    public void scrollToCurrent() {
        scrollTo(view.targetY, 1.0f);
    }

    /**
     * The start index is captured before the pending index is cleared, so applyPendingScroll falls
     * back to the start of the range.
     */
    public void resetLayout() {
        animationController.captureStartIndex();
        clearPendingIndex();
        applyPendingScroll();
    }

    /**
     * No duration: the scroller's scrollTo is used. The int overload below animates over the given
     * milliseconds instead.
     */
    public void scrollTo(float position, float scaleFactor) {
        scroller.scrollTo(position, scaleFactor, 1.0f);
        requestRedraw();
    }

    @Override
    public void onDispose() {
        release2();
    }

    public void scrollTo(float position, float scaleFactor, int duration) {
        scroller.animateScroll(position, scaleFactor, 1.0f, duration);
        requestRedraw();
    }

    public boolean closeCurrentItem() {
        return closeItem(bookModel.getPageIndex());
    }

    /**
     * While dragging, the items are recycled and the factory is cleared under its lock before
     * every item is released.
     */
    @Override
    public void onViewportChanged(RenderTarget renderTarget, int width, int height) {
        if (isDragging()) {
            onRecycle();
            synchronized (itemSet) {
                itemSet.onClear();
            }
        }
        checkAllLoaded();
        int count = itemSet.getItemCount();
        for (int i = 0; i < count; i++) {
            itemSet.obtainItem(i).onRelease();
        }

        AnimatedCamera camera = this.view;
        // The old camera width is read before either setViewport, so the focus side test compares
        // against the previous viewport.
        int viewportWidth = camera.width;
        // Portrait and landscape each set the viewport; a square size leaves the camera as it was.
        if (width < height) {
            camera.setViewport(width, height, LayoutScale.getInstance().getBaseWidth(),
                    LayoutScale.getInstance().getBaseHeight());
            renderTarget.setFov(this.view.fovDegrees);
        }

        // For example, a camera 800 wide turned to 1280x800 takes the landscape branch, and since
        // 1280 != 800 the focus side goes back to 0.
        if (width != viewportWidth) {
            listController.setFocusSide(0);
        }

        if (width > height) {
            this.view.setViewport(width, height, LayoutScale.getInstance().getBaseWidth(),
                    LayoutScale.getInstance().getBaseHeight());
            renderTarget.setFov(this.view.fovDegrees);
        }

        if (isFrameRendered) {
            return;
        }
        isFrameRendered = true;
    }

    public void scrollToCurrent(int duration) {
        scrollTo(view.targetY, 1.0F, duration);
    }

    public void animateUnselect() {
        animationController.animateUnselect();
    }

    /**
     * Only clears the flag set by onViewportChanged; nothing is drawn.
     */
    public void drawOverlay(RenderTarget renderTarget, GL11 gl) {
        isFrameRendered = false;
    }

    /**
     * Restores a resting list. It reads the animator's index before anything else and marks the
     * next DEFAULT endZoom to skip its viewport update. PREVIEW with no index re-highlights
     * highlightIndex at once, while PREVIEW with an index and LOCKED swap to it with duration 0
     * and re-highlight. It then cancels the press, unblocks, resumes auto scroll, unpauses and
     * clears the key focus.
     */
    public void resetState() {
        pendingMultiTouchEnd = true;
        int selectedIndex = animationController.getCurrentIndex();
        requestLayout();
        switch (currentState) {
        case STATE_DEFAULT:
            cellRenderer.clearSelection();
            break;
        case STATE_PREVIEW:
            updateItems();
            animationController.collectItems();
            if (selectedIndex == -1) {
                animationController.animateHighlight(0, highlightIndex);
            } else {
                animationController.animateSwap(selectedIndex, 0);
                animationController.applyHighlight();
            }
            break;
        case STATE_LOCKED:
            updateItems();
            animationController.collectItems();
            animationController.animateSwap(selectedIndex, 0);
            animationController.applyHighlight();
            break;
        }

        listController.cancelPress();
        stopAllAnims();
        ViewerListener listener = viewerListener;
        if (listener != null) {
            listener.onScrollCancel();
        }
        listController.setBlocked(false);
        listController.resumeAutoScroll();
        setPaused(false);
        listController.setFocusedIndex(-1);
        requestRedraw();
    }

    public void setPaused(boolean paused) {
        isPaused = paused;
        updateTouchEnabled();
    }

    /**
     * Returning false in PREVIEW or while input is blocked leaves the event unconsumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentState != STATE_PREVIEW && !inputBlocked) {
            return listController.handleTouchEvent(event);
        }
        return false;
    }

    public void closeItemAnim(int index) {
        animationController.animateSelect(index, false);
    }

    public void closeItemWithFlag(int index, boolean flag) {
        animationController.animateSelect(index, flag);
    }

    /**
     * The non-short-circuit | makes every update run on every frame even after one reports a
     * change. The return value is true when the camera, animations, items, renderer, scroller or
     * zoomed copy changed. The result of accumulateScroll is not part of it.
     */
    @Override
    public boolean onUpdate(RenderTarget renderTarget, float delta) {
        boolean result = view.update(renderTarget.getTime())
                | animationController.updateAnimations(renderTarget.getTime())
                | itemSet.updateItems(1.0f, renderTarget.getTime());
        listController.accumulateScroll(delta);
        boolean changed = result | cellRenderer.animateRect(delta) | cellRenderer.isAnimationDone(delta);
        boolean updated = scroller.advanceOffset(delta) | changed;
        MagazineDisplayItem zoomedItem = this.zoomedItem;
        if (zoomedItem != null) {
            updated |= zoomedItem.update(renderTarget.getTime());
        }
        // The anchor item is pinned after all movement for this frame.
        if (focusIndex != -1) {
            updateScrollOffset();
        }
        updateItems();
        return updated;
    }

    /**
     * Turns every controller permission on or off and suspends touch when disabled.
     */
    public void setEnabledState(boolean enabled) {
        listController.setAllowTap(enabled);
        listController.setAllowSelect(enabled);
        listController.setAllowKey(enabled);
        listController.setAllowFling(enabled);
        setSuspended(!enabled);
        listController.setAllowLongPress(enabled);
        listController.setAllowZoom(enabled);
    }

    /**
     * In EXPANDED with a real index, the key focus is pinned to the model's current page instead
     * of the given index.
     */
    public void updateSelection(int selectedIndex) {
        listController.activateItem(selectedIndex);
        if (currentState == STATE_EXPANDED && selectedIndex != -1) {
            int currentIndex = bookModel.getPageIndex();
            listController.setFocusedIndex(currentIndex);
        }
    }

    public void setPageListener(PageListener listener) {
        pageListener = listener;
    }

    public void notifyTabAdded() {
        TabState item = pendingItem;
        if (item != null) {
            viewerListener.onTabAdded(item);
        }
    }

    /**
     * Changes only taps; other gestures keep their permissions.
     */
    public void setTouchEnabled(boolean enabled) {
        listController.setAllowTap(enabled);
    }

    public void setHighlighted(boolean highlighted) {
        cellRenderer.setHighlighted(highlighted);
    }

    public void setAnimating(boolean animating) {
        isAnimating = animating;
        updateTouchEnabled();
    }

    public void setViewerListener(ViewerListener listener) {
        this.viewerListener = listener;
    }

    public void setScale(float scale) {
        scroller.setScale(scale);
    }

    public void cancelTouchedItemAnim() {
        MagazineDisplayItem item = touchedItem;
        if (item != null) {
            item.getAnimationController().clearKeyframes();
            animationController.animateColor(touchedItem,
                    touchedItem.getTint(), LayoutScale.COLOR_NORMAL);
        }
    }

    /**
     * The pending scroll is applied to the camera, then the scroller is set to that target with
     * duration 0 and the target applied.
     */
    public void setPendingIndex(int index) {
        scrollTarget = index;
        applyPendingScroll();
        scrollTo(view.targetY, 1.0F, 0);
        view.applyTarget();
    }

    public void setListBlocked(boolean blocked) {
        listController.setBlocked(blocked);
    }

    public void clearPendingIndex() {
        scrollTarget = -1;
    }

    public void setCameraListener(AnimatedCamera.OffsetListener listener) {
        view.setListener(listener);
    }

    public void updateViewport() {
        // Margins and scroll metrics are reported only when a change listener is set.
        if (changeListener != null) {
            int right = (int) LayoutScale.getInstance().getPageViewRight();
            int bottom = (int) LayoutScale.getInstance().getPageViewBottom();
            int left = (int) LayoutScale.getInstance().getPageViewLeft();
            int top = (int) LayoutScale.getInstance().getPageViewTop();
            ((MagazineSprite2) getParent()).getPageView().setMargins(left, top, right, bottom);
            AnimatedCamera camera = this.view;
            // The scroll is reported as the negated camera target in pixels; skew and spacing are
            // rounded to ints.
            int scroll = (int) camera.unitsToPixels(-camera.targetY);
            int skew = Math.round(listLayout.getSkew());
            int spacing = Math.round(listLayout.getSpacing());
            changeListener.onValues(scroll, skew, spacing);
        }
    }

    public void resetScale() {
        scroller.setScale(1.0f);
        view.applyTarget();
    }

    /**
     * Clears inputBlocked and tells the press listener the press ended, undoing disableInput.
     */
    public void enterInput() {
        inputBlocked = false;
        BasicSprite.PressListener listener = gestureListener;
        if (listener != null) {
            listener.onRelease();
        }
    }

    /**
     * Only tells the press listener the press ended; no AnimationController is touched.
     */
    public void stopAllAnims() {
        gestureListener.onRelease();
    }

    /**
     * The pending scroll target is applied, then the scroller jumps to it with duration 0.
     */
    @Override
    public void onEnter() {
        applyPendingScroll();
        scrollTo(view.targetY, 1.0F, 0);
    }

    public void notifyTabActivated() {
        TabState item = pendingItem;
        if (item != null) {
            viewerListener.onTabActivated(item);
        }
    }

    /**
     * Sets the scroller scale to 0 whatever the flag is.
     */
    public void clearScale(boolean immediate) {
        scroller.setScale(0.0F);
    }

    /**
     * Resets the controller before the viewer gets the key code as the page change.
     */
    public void notifyItemChosen(int key) {
        listController.resetState();
        ViewerListener listener = viewerListener;
        if (listener != null) {
            listener.onPageChanged(key);
        }
    }

    public void onClear() {
        itemSet.recycleItems();
    }

    public void restoreLayout() {
        animationController.restoreLayout();
    }

    /**
     * The snap is bounded by the current focus range.
     */
    public void scrollToItem(int index) {
        scroller.snapToItem(listLayout, index, 1.0F, 1.0F, itemSet.getFocusRange());
    }

    /**
     * Plays the 800 ms select animation on the animator's current index and reports the start and
     * end through the PageListener.
     */
    public void selectCurrentItem() {
        cellRenderer.clearSelection();
        onEvent(STATE_SELECTED, null);
        animationController.animateSelectCurrent();
    }

    public void notifyTabUpdated() {
        viewerListener.onTabUpdated(pendingItem);
    }

    /**
     * Same steps as enterExpanded except that input is re-enabled, the state is DEFAULT and a
     * redraw is asked for.
     */
    public void returnToDefault() {
        listController.cancelPress();
        listController.activateItem(-1);
        cellRenderer.setVisible(true);
        cellRenderer.setHighlighted(false);
        animationController.animateRestoreColors(false);
        enterInput();
        currentState = STATE_DEFAULT;
        requestRedraw();
    }

    /**
     * Unlike returnToDefault, this blocks input and does not ask for a redraw.
     */
    public void enterExpanded() {
        listController.cancelPress();
        listController.activateItem(-1);
        cellRenderer.setVisible(true);
        cellRenderer.setHighlighted(false);
        animationController.animateRestoreColors(false);
        disableInput();
        currentState = STATE_EXPANDED;
    }

    @Override
    public int getValueFor(int x, int y) {
        return listController.findItemAt(x, y);
    }

    /**
     * Only marks the layout dirty; the next updateItems rewrites the positions.
     */
    public void requestLayout() {
        isLayoutDirty = true;
        requestRedraw();
    }

    @Override
    public float getProgress() {
        return 0.0F;
    }

    public int getPressedIndex() {
        return listController.getPressedIndex();
    }

    @Override
    public LayoutItem getItem() {
        return listLayout;
    }

    public DeskListViewInputController getListController() {
        return listController;
    }

    /**
     * Returns the current state, not an item count.
     */
    @Override
    public int getCount() {
        return currentState;
    }

    public MagazineListViewItemFactory getItemSet() {
        return itemSet;
    }

    @Override
    public float getLevelValue() {
        AnimatedCamera camera = this.view;
        if (camera != null) {
            return camera.getTargetY();
        }
        return 0.0f;
    }

    public int getPreviousIndex() {
        return previousIndex;
    }

    /**
     * Has side effects: PREVIEW is switched back to DEFAULT and EXPANDED clears the selection,
     * both returning true. Every other state except DEFAULT returns false.
     */
    @Override
    public boolean isEnabled() {
        switch (currentState) {
        case STATE_DEFAULT:
            return true;
        case STATE_PREVIEW:
            onEvent(STATE_DEFAULT, null);
            return true;
        case STATE_EXPANDED:
            cellRenderer.clearSelection();
            return true;
        default:
            return false;
        }
    }

    public int getAnimatorIndex() {
        return animationController.getCurrentIndex();
    }

    /**
     * Fired by the ItemAnimator keyframes: onOpenStart at 0 ms and onOpenEnd at 500 ms of
     * animateOpen, onSelectStart at 0 ms and onSelectEnd at 800 ms of animateSelect, onUnselectEnd
     * at 800 ms and onRestoreEnd at 500 ms. animateSwap also fires onOpenEnd.
     */
    public interface PageListener {
        void onOpenStart(int index);

        void onSelectStart(int index);

        void onRestoreEnd(int index);

        void onSelectEnd(int index);

        void onOpenEnd(int index);

        void onUnselectEnd(int index);
    }

    /**
     * Receives the list's tab, scroll, zoom and selection events. Most calls here check it for
     * null first, but the notifyTab methods and some keyframe actions call it directly.
     */
    public interface ViewerListener {
        void onTabActivated(TabState item);

        void onTabLoaded(TabBookHolder tab);

        void onTabAdded(TabState item);

        void onBegin();

        void onScrollCancel();

        void onTabInfoChanged(TabItem contentData);

        void onTabDeactivated(TabState item);

        void onStop();

        void onDetach();

        void onTabRemoved(TabState item);

        void onTabUpdated(TabState item);

        void onTabOpened(TabState item);

        void onTabFocused(TabState item);

        void onPageChanged(int index);

        void onReset();

        void onEnd();

        void onResume();

        void onCancel();

        void onSelect();

        void onSeek(int position);

        void onSeekFinish(int position);

        void onAllLoaded();

        void onRestore();
    }

    /**
     * Animates the items snapshotted by collectItems. items[i] is the item at index firstIndex +
     * i, so every offset is index - firstIndex. primaryController drives list items and
     * secondaryController the zoomed copy, and updateAnimations advances both.
     */
    private class ItemAnimator {
        private static final float ZOOM_OFFSET = 100.0f;
        private static final int CLOSE_DURATION = 800;
        private static final int ZERO = 0;
        private static final int ANIM_DURATION = 500;
        private static final int OPEN_DURATION = 500;

        /**
         * Item the last layout or select targeted; the open, unselect and restore actions report
         * this value when they fire.
         */
        private int currentIndex;

        /**
         * First visible index taken before an open; computeEndIndex shifts it to keep currentIndex
         * inside the window.
         */
        private int startIndex;

        private AnimationController primaryController = new AnimationController();

        private AnimationController secondaryController = new AnimationController();

        private ArrayList<MagazineDisplayItem> items = new ArrayList<>();

        private int firstIndex = -1;

        private int lastIndex = -1;

        public ItemAnimator() {
        }

        // Moves the visible items so that the target item is opened between its neighbours.
        private void animateLayout(int targetIndex, int duration,
                int extraOffset, AnimationController.Keyframe start,
                AnimationController.Keyframe end, Interpolator2 interpolator, boolean immediate) {
            // Nothing happens without a snapshot.
            if ((firstIndex == -1) || (lastIndex == -1)) {
                return;
            }
            primaryController.stop();
            // With immediate=true the existing tracks and keyframes stay and the new ones are
            // added on top.
            if (!immediate) {
                clearProperties();
                clearKeyframes();
            }
            currentIndex = targetIndex;
            Vector3 point = new Vector3();
            // When the content is taller than the view, the scale origin is reset to (0, item
            // height).
            if (listLayout.getTotalHeight() > listLayout.getViewHeight()) {
                listLayout.setOriginX(0);
                listLayout.setOriginY((int) listLayout.getHeight());
            }

            Vector3 origin = new Vector3();
            origin.set(listLayout.getOriginX(), listLayout.getOriginY(), 0f);
            Vector3 localOffset = new Vector3();
            localOffset.set(listLayout.getOffsetX(), listLayout.getOffsetY(), 0f);
            FloatTriple size = new FloatTriple();
            size.setWidth(listLayout.getWidth());
            size.setHeight(listLayout.getHeight());
            // Items up to the target move by delta and later ones by visibleCount + delta, which
            // pushes them past the window. For example, end index 4, target 5 and 3 visible give
            // delta -1 and skew 2, so item 3 takes slot 2, item 5 slot 4 and item 6 slot 8.
            int delta = computeEndIndex() - targetIndex;
            int skew = listLayout.getVisibleCount() + delta;
            for (int current = firstIndex; current <= lastIndex; current++) {
                int value = (current <= currentIndex) ? (current + delta)
                        : (current + skew);
                listLayout.getPoint(value, point);
                int selected = currentIndex;
                // Earlier items then rise two item heights, later items drop half the view height,
                // and the target takes its filled item position.
                if (current < selected) {
                    point.y -= listLayout.getHeight() * 2.0f;
                } else if (current > selected) {
                    LayoutScale.getInstance();
                    int itemOffset = (int) listLayout.getViewHeight() / 2;
                    point.y += (float) itemOffset;
                } else {
                    listLayout.fillItemPosition(value, point);
                }
                MagazineDisplayItem item = items.get(current - firstIndex);
                // Each item gets tracks for position, size, scale start and move start, all toward
                // the computed targets.
                item.addTrack(createPointTrack(item.getLocalPosition(), point, duration, interpolator));
                item.addTrack(createLayerTrack(item.getScale(), size, duration, interpolator));
                item.attachScaleTrack(createPointTrack(item.getScaleStart(), origin, duration, interpolator));
                item.attachMoveTrack(createPointTrack(item.getMoveStart(), localOffset, duration, interpolator));
            }
            primaryController.addKeyframe(start);
            primaryController.addKeyframe(end);
            primaryController.play();
            // The camera follows so the new focus window stays in view.
            scrollToFocus();
        }

        /**
         * Always clears the old tracks (immediate=false).
         */
        private void animateLayoutDefault(int targetIndex, int duration,
                AnimationController.Keyframe start, AnimationController.Keyframe end,
                Interpolator2 interpolator) {
            animateLayout(targetIndex, duration, 500, start, end, interpolator,
                    false);
        }

        // First visible index that keeps the current item inside the visible window.
        private int computeEndIndex() {
            // -1 when no start index has been captured, which makes scrollToFocus do nothing.
            if (startIndex == -1) {
                return -1;
            }
            // gap > 0 moves the start up, e.g. start 10, current 14, 3 visible gives 14 - 10 + 1 -
            // 3 = 2, so the end index is 12 and the window 12 to 14 holds the current item.
            int gap = currentIndex - startIndex + 1
                    - listLayout.getVisibleCount();
            int endIndex = startIndex;
            if (gap > 0) {
                endIndex += gap;
            } else if (gap < 0) {
                // With gap < 0 the start moves back when the window would pass the focus end. For
                // example start 10, 3 visible and focus end 11 give remaining = 11 - 12 = -1 and a
                // start of 9, but only if the shifted value is not negative.
                int remaining = itemSet.getFocusRange().getEnd()
                        - (listLayout.getVisibleCount() + endIndex - 1);
                int shifted = endIndex + remaining;
                if (remaining < 0 && shifted >= 0) {
                    endIndex = shifted;
                }
            }
            return endIndex;
        }

        /**
         * Detaches every snapshot item from this controller and clears the indexes. collectItems
         * and RestoreEndAction both call it.
         */
        private void reset() {
            firstIndex = -1;
            lastIndex = -1;
            currentIndex = -1;
            clearKeyframes();
            clearProperties();
            int size = items.size();
            for (int index = 0; index < size; index++) {
                MagazineDisplayItem item = items.get(index);
                item.reset();
                item.clearAnimationController();
                item.uninitialize();
                item.setListener((BasicItem.ItemListener) null);
            }
            items.clear();
        }

        /**
         * Two keyframes, the start at 0 ms and the end at duration; a null interpolator is passed
         * through as it is.
         */
        private AnimationTrack createPointTrack(Vector3 start,
                Vector3 end, int duration, Interpolator2 interpolator) {
            VectorKeyFrames frames = new VectorKeyFrames(3);
            float[] startValue = new float[3];
            AnimationUtils2.packPoint(start, startValue);
            float[] endValue = new float[3];
            AnimationUtils2.packPoint(end, endValue);
            frames.addKeyFrame(0L, startValue);
            frames.addKeyFrame(duration, endValue);
            frames.setInterpolator(interpolator);
            return new AnimationTrack(frames, 2);
        }

        /**
         * Only the first component of the end value is given; the other two end at 0.
         */
        private AnimationTrack createScaleTrack(Vector3 start, float end,
                int duration, Interpolator2 interpolator) {
            VectorKeyFrames frames = new VectorKeyFrames(3);
            float[] startValue = new float[3];
            AnimationUtils2.packPoint(start, startValue);
            float[] endValue = {end, 0.0F, 0.0F};
            frames.addKeyFrame(0L, startValue);
            frames.addKeyFrame(duration, endValue);
            frames.setInterpolator(interpolator);
            return new AnimationTrack(frames, 3);
        }

        private AnimationTrack createLayerTrack(FloatTriple start,
                FloatTriple end, int duration, Interpolator2 interpolator) {
            VectorKeyFrames frames = new VectorKeyFrames(3);
            float[] startValue = new float[3];
            AnimationUtils2.packTriple(start, startValue);
            float[] endValue = new float[3];
            AnimationUtils2.packTriple(end, endValue);
            frames.addKeyFrame(0L, startValue);
            frames.addKeyFrame(duration, endValue);
            frames.setInterpolator(interpolator);
            return new AnimationTrack(frames, 4);
        }

        /**
         * No interpolator is set on these frames.
         */
        private AnimationTrack createColorTrack(FloatRect start, FloatRect end, int duration) {
            VectorKeyFrames frames = new VectorKeyFrames(4);
            float[] startValue = new float[4];
            AnimationUtils2.packRect(start, startValue);
            float[] endValue = new float[4];
            AnimationUtils2.packRect(end, endValue);
            frames.addKeyFrame(0L, startValue);
            frames.addKeyFrame(duration, endValue);
            return new AnimationTrack(frames, 0);
        }

        private AnimationTrack createTripleTrack(FloatTriple start,
                FloatTriple end, int duration) {
            VectorKeyFrames frames = new VectorKeyFrames(3);
            float[] startValue = new float[3];
            AnimationUtils2.packTriple(start, startValue);
            float[] endValue = new float[3];
            AnimationUtils2.packTriple(end, endValue);
            frames.addKeyFrame(0L, startValue);
            frames.addKeyFrame(duration, endValue);
            return new AnimationTrack(frames, 4);
        }

        /**
         * The end keyframe is an OpenEndAction at duration ms; there is no start keyframe.
         */
        public void animateSwap(int index, int duration) {
            animateLayoutDefault(index, duration, null, new OpenEndAction(duration), null);
        }

        /**
         * Takes the first index of the position range as the start of the next window.
         */
        public void captureStartIndex() {
            startIndex = itemSet.getPositionRange().getStart();
        }

        public void setStartIndex(int index) {
            startIndex = index;
        }

        /**
         * Moves the camera over 500 ms to the window that computeEndIndex picks.
         */
        public void scrollToFocus() {
            int index = computeEndIndex();
            if (index != -1) {
                view.setTargetYAnimated(computeScrollForItem(index), 500L, null);
            }
        }

        /**
         * Sets colors with duration 0 and without clearing earlier tracks, so it can be layered on
         * a swap layout.
         */
        public void applyHighlight() {
            primaryController.stop();
            int current = firstIndex;
            int activeOffset = highlightIndex - current;
            for (; current <= lastIndex; current++) {
                int offset = current - firstIndex;
                if (activeOffset == offset) {
                    animateItemColor(offset, 0, LayoutScale.COLOR_NORMAL);
                } else {
                    animateItemColor(offset, 0, LayoutScale.COLOR_DIM);
                }
            }
            primaryController.play();
        }

        /**
         * Lays the list out again around the current index with the given end keyframe.
         */
        public void animateFollow(int duration, AnimationController.Keyframe followAction) {
            animateLayoutDefault(currentIndex, duration, null, followAction, null);
        }

        /**
         * Shrinks the current item's scale to 0 over 800 ms and reports the end through
         * onUnselectEnd.
         */
        public void animateUnselect() {
            int index = currentIndex;
            animateOffset(index, 800, AnimationUtils2.EXPONENTIAL_INTERPOLATOR,
                    new UnselectEndAction(800.0F, index), false);
        }

        public void animateOffset(int targetIndex, int duration, Interpolator2 interpolator,
                AnimationController.Keyframe keyframe, boolean immediate) {
            if (targetIndex == -1) {
                return;
            }
            primaryController.stop();
            if (!immediate) {
                clearProperties();
                clearKeyframes();
            }
            // The offset is checked only against the size of the snapshot.
            int itemIndex = targetIndex - firstIndex;
            if (itemIndex < items.size()) {
                MagazineDisplayItem item = items.get(itemIndex);
                item.addTrack(createScaleTrack(item.getOrigin(), 0.0F, duration, interpolator));
            }
            primaryController.addKeyframe(keyframe);
            primaryController.play();
        }

        /**
         * Grows the item's scale to 100 over 800 ms. SelectStartAction is queued at 0 ms and
         * SelectEndAction at 800 ms.
         */
        public void animateSelect(int targetIndex, boolean immediate) {
            if (targetIndex == -1) {
                return;
            }
            primaryController.stop();
            if (!immediate) {
                clearProperties();
                clearKeyframes();
            }
            int itemIndex = targetIndex - firstIndex;
            if (itemIndex < items.size()) {
                MagazineDisplayItem item = items.get(itemIndex);
                item.addTrack(createScaleTrack(item.getOrigin(), 100.0F, 800,
                        AnimationUtils2.EXPONENTIAL_INTERPOLATOR));
            }
            primaryController.addKeyframe(new SelectEndAction(800.0F, targetIndex));
            primaryController.addKeyframe(new SelectStartAction(0.0F, targetIndex));
            primaryController.play();
        }

        public void animateSelectCurrent() {
            animateSelect(currentIndex, false);
        }

        public void setCurrentIndex(int index) {
            currentIndex = index;
        }

        /**
         * Both controllers are updated on every call; the result is true if either changed.
         */
        public boolean updateAnimations(long timeMillis) {
            boolean result = primaryController.update(timeMillis);
            return secondaryController.update(timeMillis) | result;
        }

        public void clearKeyframes() {
            primaryController.clearKeyframes();
        }

        public void clearProperties() {
            primaryController.clearProperties();
        }

        /**
         * Returns every snapshot item to its own layout slot over 500 ms, also resetting scale
         * origins when the content overflows. RestoreEndAction then reports and drops the
         * snapshot.
         */
        public void restoreLayout() {
            if ((firstIndex == -1) || (lastIndex == -1)) {
                return;
            }
            primaryController.stop();
            clearProperties();
            clearKeyframes();
            Vector3 point = new Vector3();
            if (listLayout.getTotalHeight() > listLayout.getViewHeight()) {
                // Sets the layout's selected index again to its current value.
                listLayout.setSelectedIndex(listLayout.getSelectedIndex());
            }
            for (int current = firstIndex; current <= lastIndex; current++) {
                listLayout.getPoint(current, point);
                MagazineDisplayItem item = items.get(current - firstIndex);
                item.addTrack(createPointTrack(item.getLocalPosition(), point, 500, null));
                if (listLayout.getTotalHeight() > listLayout.getViewHeight()) {
                    Vector3 origin = new Vector3();
                    origin.set(listLayout.getOriginX(), listLayout.getOriginY(), 0.0F);
                    item.attachScaleTrack(createPointTrack(item.getScaleStart(), origin, 500, null));
                }
            }
            primaryController.addKeyframe(new RestoreEndAction(500.0F));
            primaryController.play();
            scrollToCurrent();
        }

        /**
         * Returns the primary controller's state id.
         */
        public int getAnimCount() {
            return primaryController.getStateId();
        }

        public int getCurrentIndex() {
            return currentIndex;
        }

        /**
         * True in PREVIEW and LOCKED.
         */
        public boolean isOpenState() {
            return currentState == STATE_PREVIEW || currentState == STATE_LOCKED;
        }

        // Moves the zoomed copy to its target position while fading it out and resizing it.
        public void applyZoomInit(MagazineDisplayItem sprite) {
            // The copy listens to the secondary controller, so list animations on the primary one
            // neither stop nor reset it.
            sprite.setListener(secondaryController);
            secondaryController.stop();
            VectorKeyFrames moveFrames = new VectorKeyFrames(3);
            float[] start = new float[3];
            AnimationUtils2.packPoint(sprite.getLocalPosition(), start);
            float[] end = new float[3];
            AnimationUtils2.packPoint(sprite.getPosition(), end);
            moveFrames.addKeyFrame(0L, start);
            moveFrames.addKeyFrame(500L, end);
            sprite.addTrack(new AnimationTrack(moveFrames, 2));
            FloatRect color = sprite.getColor();
            VectorKeyFrames colorFrames = new VectorKeyFrames(4);
            float[] colorStart = new float[4];
            AnimationUtils2.packRect(color, colorStart);
            float[] colorEnd = new float[4];
            // The end color copies left, top and right and sets bottom to 0.
            FloatRect endColor = new FloatRect();
            endColor.left = color.left;
            endColor.top = color.top;
            endColor.right = color.right;
            endColor.bottom = 0.0F;
            AnimationUtils2.packRect(endColor, colorEnd);
            colorFrames.addKeyFrame(0L, colorStart);
            colorFrames.addKeyFrame(500L, colorEnd);
            sprite.addTrack(new AnimationTrack(colorFrames, 0));
            FloatTriple zoomSize = new FloatTriple(LayoutScale.getInstance().getZoomWidth(),
                    LayoutScale.getInstance().getZoomHeight(), 0.0F);
            sprite.addTrack(createTripleTrack(sprite.getScale(), zoomSize, 500));
            // At 500 ms ZoomEndAction drops the copy and tells the viewer onDetach.
            secondaryController.addKeyframe(new ZoomEndAction(500.0F));
            secondaryController.play();
        }

        /**
         * Restarts the item's own animator with a 100 ms color track and no keyframe.
         */
        public void animateColor(MagazineDisplayItem sprite, FloatRect startColor, FloatRect endColor) {
            AnimationController animator = sprite.getAnimationController();
            animator.stop();
            animator.clearKeyframes();
            animator.clearProperties();
            sprite.attachClipTrack(createColorTrack(startColor, endColor, 100));
            animator.play();
        }

        /**
         * highlightIndex is stored so a later applyHighlight uses the same item.
         */
        public void animateHighlight(int duration, int index) {
            highlightIndex = index;
            primaryController.stop();
            clearProperties();
            clearKeyframes();
            int current = firstIndex;
            int activeOffset = index - current;
            for (; current <= lastIndex; current++) {
                int offset = current - firstIndex;
                if (activeOffset == offset) {
                    animateItemColor(offset, duration, LayoutScale.COLOR_NORMAL);
                } else {
                    animateItemColor(offset, duration, LayoutScale.COLOR_DIM);
                }
            }
            primaryController.play();
        }

        /**
         * The offset is into the snapshot, not a list index.
         */
        public void animateItemColor(int offset, int duration, FloatRect endColor) {
            MagazineDisplayItem item = items.get(offset);
            FloatRect startColor = item.getColor();
            VectorKeyFrames frames = new VectorKeyFrames(4);
            float[] startValue = new float[4];
            AnimationUtils2.packRect(startColor, startValue);
            float[] endValue = new float[4];
            AnimationUtils2.packRect(endColor, endValue);
            frames.addKeyFrame(0L, startValue);
            frames.addKeyFrame(duration, endValue);
            item.addTrack(new AnimationTrack(frames, 0));
        }

        /**
         * Fades every snapshot item to normal over 500 ms. FadeInEndAction then clears the
         * long-press index and re-enables input.
         */
        public void animateRestoreColors(boolean immediate) {
            if ((firstIndex == -1) || (lastIndex == -1)) {
                return;
            }
            primaryController.stop();
            if (!immediate) {
                clearProperties();
                clearKeyframes();
            }
            for (int current = firstIndex; current <= lastIndex; current++) {
                animateItemColor(current - firstIndex, 500, LayoutScale.COLOR_NORMAL);
            }
            primaryController.addKeyframe(new FadeInEndAction(500.0F));
            primaryController.play();
        }

        /**
         * Like animateColor, but also queues ItemHighlightAction at 100 ms, which fades the item
         * from pressed back to normal.
         */
        public void animatePress(MagazineDisplayItem sprite, FloatRect startColor, FloatRect endColor) {
            AnimationController animator = sprite.getAnimationController();
            animator.stop();
            animator.clearKeyframes();
            animator.clearProperties();
            sprite.attachClipTrack(createColorTrack(startColor, endColor, 100));
            animator.addKeyframe(new ItemHighlightAction(100.0F, sprite));
            animator.play();
        }

        /**
         * reset runs first, so earlier tracks and listeners are dropped. An empty focus range
         * leaves the snapshot empty with both bounds at -1.
         */
        public void collectItems() {
            reset();
            firstIndex = itemSet.getFocusRange().getStart();
            int last = lastIndex = itemSet.getFocusRange().getEnd();
            int current = firstIndex;
            if (current != -1 && last != -1) {
                for (; current <= lastIndex; current++) {
                    MagazineDisplayItem item = itemSet.obtainItem(current);
                    item.setListener(primaryController);
                    items.add(item);
                }
            }
        }

        /**
         * The start index is captured before the layout so computeEndIndex has a base; the layout
         * runs 500 ms with keyframes at 0 and 500 ms.
         */
        public void animateOpen(int index) {
            captureStartIndex();
            animateLayout(index, 500, 500, new OpenStartAction(0.0F),
                    new OpenEndAction(500.0F), null, false);
        }

        /**
         * Reports the index it was built with, not the animator's current index.
         */
        private class SelectEndAction extends AnimationController.Keyframe {
            private int index;

            public SelectEndAction(float timeMillis, int index) {
                super(timeMillis);
                this.index = index;
            }

            @Override
            public void trigger(AnimationController controller) {
                if (MagazineListViewSprite.this.pageListener != null) {
                    MagazineListViewSprite.this.pageListener.onSelectEnd(index);
                }
            }
        }

        private class SelectStartAction extends AnimationController.Keyframe {
            private int index;

            public SelectStartAction(float timeMillis, int index) {
                super(timeMillis);
                this.index = index;
            }

            @Override
            public void trigger(AnimationController controller) {
                if (MagazineListViewSprite.this.pageListener != null) {
                    MagazineListViewSprite.this.pageListener.onSelectStart(index);
                }
            }
        }

        /**
         * Reports the animator's currentIndex when it fires, not the stored index.
         */
        private class UnselectEndAction extends AnimationController.Keyframe {
            private int index;

            public UnselectEndAction(float timeMillis, int index) {
                super(timeMillis);
                this.index = index;
            }

            @Override
            public void trigger(AnimationController controller) {
                if (MagazineListViewSprite.this.pageListener != null) {
                    MagazineListViewSprite.this.pageListener.onUnselectEnd(ItemAnimator.this.currentIndex);
                }
            }
        }

        /**
         * Drops the zoomed copy if present and always tells the viewer onDetach.
         */
        private class ZoomEndAction extends AnimationController.Keyframe {
            public ZoomEndAction(float timeMillis) {
                super(timeMillis);
            }

            @Override
            public void trigger(AnimationController controller) {
                if (MagazineListViewSprite.this.zoomedItem != null) {
                    MagazineListViewSprite.this.zoomedItem.reset2();
                    MagazineListViewSprite.this.zoomedItem = null;
                }
                MagazineListViewSprite.this.viewerListener.onDetach();
            }
        }

        /**
         * Restarts the controller with a 100 ms pressed-to-normal color track, undoing the press
         * tint.
         */
        private class ItemHighlightAction extends AnimationController.Keyframe {
            private MagazineDisplayItem sprite;

            public ItemHighlightAction(float timeMillis, MagazineDisplayItem sprite) {
                super(timeMillis);
                this.sprite = sprite;
            }

            @Override
            public void trigger(AnimationController controller) {
                controller.stop();
                controller.clearProperties();
                controller.clearKeyframes();
                sprite.attachClipTrack(ItemAnimator.this.createColorTrack(LayoutScale.COLOR_PRESSED,
                        LayoutScale.COLOR_NORMAL, 100));
                controller.play();
            }
        }

        /**
         * Clears the long-press index and calls enterInput, so input returns once the colors are
         * restored.
         */
        private class FadeInEndAction extends AnimationController.Keyframe {
            public FadeInEndAction(float timeMillis) {
                super(timeMillis);
            }

            @Override
            public void trigger(AnimationController controller) {
                MagazineListViewSprite.this.listController.setLongPressIndex(-1);
                MagazineListViewSprite.this.enterInput();
            }
        }

        private class OpenStartAction extends AnimationController.Keyframe {
            public OpenStartAction(float timeMillis) {
                super(timeMillis);
            }

            @Override
            public void trigger(AnimationController controller) {
                if (MagazineListViewSprite.this.pageListener != null) {
                    MagazineListViewSprite.this.pageListener.onOpenStart(ItemAnimator.this.currentIndex);
                }
            }
        }

        private class OpenEndAction extends AnimationController.Keyframe {
            public OpenEndAction(float timeMillis) {
                super(timeMillis);
            }

            @Override
            public void trigger(AnimationController controller) {
                if (MagazineListViewSprite.this.pageListener != null) {
                    MagazineListViewSprite.this.pageListener.onOpenEnd(ItemAnimator.this.currentIndex);
                }
            }
        }

        /**
         * Reports onRestoreEnd, then resets the animator, so later snapshot animations need a new
         * collectItems.
         */
        private class RestoreEndAction extends AnimationController.Keyframe {
            public RestoreEndAction(float timeMillis) {
                super(timeMillis);
            }

            @Override
            public void trigger(AnimationController controller) {
                if (MagazineListViewSprite.this.pageListener != null) {
                    MagazineListViewSprite.this.pageListener.onRestoreEnd(ItemAnimator.this.currentIndex);
                }
                ItemAnimator.this.reset();
            }
        }
    }

    /**
     * Fires 100 ms after a tap's press tint: it unblocks the list, cancels the viewer's scroll and
     * calls selectState for the tapped index.
     */
    private class FocusEndAction extends AnimationController.Keyframe {
        private int index;

        public FocusEndAction(float startTime, int index) {
            super(startTime);
            this.index = index;
        }

        @Override
        public void trigger(AnimationController controller) {
            MagazineListViewSprite.this.listController.setBlocked(false);
            if (MagazineListViewSprite.this.viewerListener != null) {
                MagazineListViewSprite.this.viewerListener.onScrollCancel();
            }
            MagazineListViewSprite.this.selectState(index);
        }
    }
    /** The item a pinch zooms about, as the pinch start picks it. */
    public void setFocusIndex(int index) { this.focusIndex = index; }

    /** The item applyHighlight lights; -1 dims every item. */
    public void setExpandedIndex(int index) { this.highlightIndex = index; }

    /**
     * Called when the title grid takes the selection; onEvent(9) before it has already locked
     * the list, and the list draws no title mode of its own.
     */
    public void setTitleMode(boolean titleMode) { }

    /** Stops the item animations by collecting the shown items afresh. */
    public void cancelAnims() { animationController.collectItems(); }

    /** True while an item is open (preview or locked). */
    public boolean isOpen() { return animationController.isOpenState(); }

    /** Only MagazineSprite2.onLeave calls this, and no job calls that. */
    public void onLeave() { }

    /** Hands the pinch focus to the scroller again. */
    public void refreshFocus() { scroller.setFocusIndex(focusIndex); }

    /** Lays out and loads the shown items again. */
    public void updateVisibleItems() { updateItems(); }

    /** Tells the listener the held item's menu was opened, as notifyTabOpened does. */
    public void notifyTabFocused() { notifyTabOpened(); }

    /**
     * updateItems calls this each frame to decide whether to queue uploads again;
     * onViewportChanged calls it and ignores the result.
     */
    public boolean checkAllLoaded() {
        // Loading is complete once every thumbnail in the size range exists and is loaded.
        IndexRange range = itemSet.getSizeRange();
        // The i != -1 test skips an empty range whose start is -1, which counts as all loaded. Any
        // missing or unloaded thumbnail returns false at once.
        for (int i = range.getStart(); i != -1 && i <= range.getEnd(); i++) {
            Texture2 texture = itemSet.obtainItem(i).getThumbnail(null, null);
            if (texture == null || !texture.isLoaded()) {
                return false;
            }
        }
        return true;
    }
}
