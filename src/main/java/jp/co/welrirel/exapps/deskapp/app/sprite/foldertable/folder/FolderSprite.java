/*
 * Scrollable, GL-drawn panel showing the folders of a folder shelf. A FolderEntrySprite supplies
 * size, rows and scroll range, a FolderGrid supplies the items, and an AnimatedCamera sized to the
 * layout is moved vertically to show the scrolled part. State -1 means closed: nothing is drawn
 * and touches are refused, and any other value comes from changeState. Every scroll passes through
 * setScrollPosition, which clamps the position, moves the camera and reports to the change
 * listener. Item changes pass through rebuildItems, so the layout's count always matches the
 * factory's list.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.folder;
import android.hardware.SensorEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import javax.microedition.khronos.opengles.GL11;
import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.grid.GridInputState;
import jp.co.welrirel.exapps.deskapp.engine.basic.LayoutItem;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabBookHolder;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabItem;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabState;
import jp.co.welrirel.lib.display.Vector3;

import android.content.Context;

import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;

/**
 * The folders of a folder shelf, laid out by a FolderEntrySprite. FolderTableSprite2 holds one
 * beside its DeskGridSprite; opening a folder shows its books in the grid.
 */
public class FolderSprite extends BasicSprite {
    /** Open and close events of the folders. */
    public interface FolderEventListener {
        /**
         * openFolderAt calls this right after the state becomes 0. onCloseFinished follows the
         * switch to -1 in closeFolderAt, and it is never called when the folder was already
         * closed.
         */
        void onOpenFinished();
        void onCloseFinished();
    }

    /** Events of the folder's tab panel. */
    public interface TabPanelCallback {
        void onTabOpened(TabState tab);
        void onTabClosed(TabBookHolder holder);
        void onTabChanged(TabState tab);
        void onDragStart();
        void onDragEnd();
        void onTabLoaded(TabItem item);
        void onTabHidden(TabState tab);
        void onRefresh();
        void onReset();
        void onTabRemoved(TabState tab);
        void onTabShown(TabState tab);
        void onTabAdded(TabState tab);
        void onTabFocused(TabState tab);
        void onItemSelected(int index);
        void onInputEnd();
        void onResume();
        void onScrollChanged(boolean enabled);
        void onIdle();
    }

    private final FolderTableSprite model;
    private final DeskDrawResources resources;
    private final FolderEntrySprite layout;
    private final FolderGrid itemSet;

    public FolderSprite(Context context, RenderTarget renderTarget, DisplayFrame parent, FolderTableSprite model,
            DeskDrawResources resources, FolderEntrySprite layout) {
        super(context, renderTarget, parent);
        this.model = model;
        this.resources = resources;
        this.layout = layout;
        // The item set is built here from the model instead of being passed in, so this sprite
        // owns it.
        this.itemSet = new FolderGrid(model);
        // The camera starts at the origin with the layout's size truncated to whole pixels, so a
        // 480.6 by 800.2 layout gives a 480 by 800 view.
        this.view = new AnimatedCamera(0, 0, (int) layout.getWidth(), (int) layout.getHeight());
    }

    public FolderGrid getItemSet() {
        return itemSet;
    }

    public FolderEntrySprite getLayout() {
        return layout;
    }
    private int focusIndex;
    private AnimatedCamera.OffsetListener cameraListener;
    private FolderEventListener animationListener;
    private TabPanelCallback tabCallback;
    private final GridInputState controller = new GridInputState();
    private boolean opening;
    /**
     * Starts at -1, the closed state, so a new panel draws nothing and takes no touch until
     * changeState sets another value.
     */
    private int state = -1;
    private boolean animating;
    private boolean highlighted;
    /**
     * Set by prepareOpen and cleared only by clearInputLock; while it is set, onTouch refuses
     * every event.
     */
    private boolean inputLocked;
    private int distance;
    private int depth;
    /**
     * Pixels from the top, kept between 0 and getScrollRange by setScrollPosition.
     */
    private float scrollPosition;
    private boolean interactive;
    private boolean dragEnabled;
    /**
     * Set by prepareReload, reloadContents and refreshSecretItems; cleared by updateItems and
     * clearNeedsRefresh.
     */
    private boolean needsRefresh;
    /**
     * The Y of the previous touch event, so each move scrolls by the distance since the last event
     * rather than since the down point.
     */
    private float lastTouchY;
    private boolean moving;

    public void setFocusIndex(int index) { this.focusIndex = index; }

    public void setCameraListener(AnimatedCamera.OffsetListener listener) {
        this.cameraListener = listener;
        view.setListener(listener);
    }

    public void setValueChangeListener(ValueChangeListener listener) { setChangeListener(listener); }

    public void setAnimationListener(FolderEventListener listener) { this.animationListener = listener; }

    public void setTabCallback(TabPanelCallback callback) { this.tabCallback = callback; }

    /** The folder opens or closes, at anchor when given, and tells its listener it is done. */
    public void openFolder() { openFolderAt(null); }

    public void openFolderAt(Vector3 anchor) {
        // The state is set to 0 before the listener is told, so a listener that reads getState
        // sees the open state.
        opening = false;
        changeState(0, null);
        if (animationListener != null) animationListener.onOpenFinished();
    }

    public void closeFolder() { closeFolderAt(null); }

    public void closeFolderAt(Vector3 anchor) {
        // A closed folder is not closed again, so a close asked from the close callback ends.
        if (state == -1) return;
        changeState(-1, null);
        if (animationListener != null) animationListener.onCloseFinished();
    }

    /** Input is held from here until the open or close has finished. */
    public void prepareOpen() { inputLocked = true; rebuildItems(); }

    /**
     * This is the only place the lock is released. A caller that used prepareOpen must call it
     * when the transition ends, or onTouch keeps returning false.
     */
    public void clearInputLock() { inputLocked = false; }

    public void setOpening(boolean opening) { this.opening = opening; }

    /**
     * Only stores the value, with no checks. -1 closes the panel for onDraw, onTouch and
     * isControllerVisible, and getCount reports the value as it is.
     */
    public void changeState(int state, Object args) { this.state = state; }

    public int getState() { return state; }

    /**
     * Stops the base sprite's listener and clears animating, the flag isAnimating returns;
     * stopTabAnimation does the same.
     */
    public void stopFolderAnimation() { getListener().stop(); animating = false; }

    public void startFolderOpen() { changeState(0, null); }

    public void startTabAnimation() { animating = true; getListener().play(); }

    public void stopTabAnimation() { getListener().stop(); animating = false; }

    public boolean isAnimating() { return animating; }

    /** Tells the change listener the scroll range, position and view size. */
    public void updateScrollBounds() {
        // Nothing is sent until setValueChangeListener has given a listener. The values are
        // truncated to int, so range 1200.7, position 300.4 and height 800 are sent as 1200, 300
        // and 800.
        if (changeListener != null) {
            changeListener.onValues((int) getScrollRange(), (int) scrollPosition, (int) layout.getHeight());
        }
    }

    public void showFolder() { setVisible(true); }

    /**
     * Closes the panel and clears the input state's selection in one call.
     */
    public void resetState() { changeState(-1, null); controller.setSelectedPosition(-1); }

    /** Scrolls to the row of the item; -1 goes back to the top. */
    public void scrollToItem(int index) {
        // getPageFor maps the index to its row and getRowY gives that row's offset, which
        // setScrollPosition then clamps. Any negative index, not only -1, goes to the top.
        setScrollPosition(index < 0 ? 0.0f : layout.getRowY(layout.getPageFor(index)));
    }

    public void selectItem(int index) { controller.setSelectedPosition(index); }

    public void tapItem(int index) { selectItem(index); }

    public void endInput() { moving = false; }

    public void setHighlighted(boolean highlighted) { this.highlighted = highlighted; }

    /** Rebuilds the item set and lays the folder out for its count. */
    public void updateItems() {
        rebuildItems();
        // The flag is cleared after the rebuild, so a reload asked for before this call counts as
        // done.
        needsRefresh = false;
    }

    private void rebuildItems() {
        itemSet.rebuild();
        // The layout's count is set from the list right after the rebuild, so rows and scroll
        // range match the items that are drawn and hit-tested.
        layout.setItemCount(itemSet.getItemList().size());
    }

    public void collapse() { controller.setSelectedPosition(-1); }

    public void resetLayout() { updateLayout(); }

    /**
     * Scrolls back to the input state's focus position; a focus of -1 goes to the top.
     */
    public void restoreLayout() { scrollToItem(controller.getFocusPosition()); }

    public GridInputState getController() { return controller; }

    public void prepareReload() { needsRefresh = true; }

    public void reloadContents() { needsRefresh = true; }

    public void prepareContents() { rebuildItems(); }

    public void closeGrid() { collapse(); }

    public void refreshSecretItems() { needsRefresh = true; }

    public void clearSelection() { controller.setSelectedPosition(-1); }

    public void clearFocusSprite() { focusIndex = -1; }

    /** The scroll is clamped to the layout's scroll range and reported to the change listener. */
    public void scroll(float amount) { setScrollPosition(scrollPosition + amount); }

    private void setScrollPosition(float position) {
        // The position is clamped to the range: with a range of 600, -40 becomes 0 and 750 becomes
        // 600.
        float max = getScrollRange();
        this.scrollPosition = position < 0.0f ? 0.0f : (position > max ? max : position);
        // The pixel position is converted to camera units and applied as the camera's target, and
        // the change listener is then told the new values.
        view.setTargetY(view.pixelsToUnits(scrollPosition));
        view.applyTarget();
        updateScrollBounds();
    }

    /**
     * A new shelf rebuilds the items and returns the view to the top through scrollToItem(-1).
     */
    public void selectShelf(int index) { rebuildItems(); scrollToItem(-1); }

    public void scrollToCurrent() { scrollToItem(controller.getFocusPosition()); }

    public void clearShelf() { changeState(-1, null); collapse(); }

    public void cancelScroll() { moving = false; }

    public void setFocusedIndex(int index) { controller.setSelectedPosition(index); }

    public void setDistance(int distance) { this.distance = distance; }

    /**
     * When the list shrinks, a focus past its end clears the selection; for example, a focus of 7
     * with only 5 items becomes -1.
     */
    public void refreshFocus() { if (controller.getFocusPosition() >= itemSet.getItemList().size()) collapse(); }

    public void syncFocus() { refreshFocus(); }

    public void clearNeedsRefresh() { needsRefresh = false; }

    public void setFade(float alpha, boolean animate) {
        // The current and target alpha are written together, so the new alpha takes effect at
        // once.
        this.alphaValues[0] = alpha;
        this.alphaTargetValues[0] = alpha;
    }

    /** Touch scrolls the folder by the finger's move; it is ignored while locked or loading. */
    public boolean onTouch(MotionEvent event) {
        // An event is refused when the panel is not interactive (setInteractive), is locked by
        // prepareOpen, is closed (state -1), or has touch disabled in its input state.
        if (!interactive || inputLocked || state == -1 || !controller.isTouchEnabled()) return false;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // A down event only records the Y and claims the gesture; scrolling starts with the
            // first move.
            lastTouchY = event.getY();
            moving = false;
            return true;
        case MotionEvent.ACTION_MOVE:
            // The scroll is the last Y minus the current Y, so a drag upward from 500 to 460
            // scrolls by +40, further down the list.
            scroll(lastTouchY - event.getY());
            lastTouchY = event.getY();
            moving = true;
            return true;
        default:
            // Up, cancel and every other action end the move and are not consumed.
            moving = false;
            return false;
        }
    }

    public boolean isMoving() { return moving; }

    public boolean canScrollUp() { return scrollPosition > 0.0f; }

    public boolean canScrollDown() { return scrollPosition < getScrollRange(); }

    public int getControllerIndex() { return controller.getFocusPosition(); }

    public void onActivate() { setActive(true); }

    public void onDeactivate() { setActive(false); }

    public void reloadTextures() { requestRedraw(); }

    public void pauseRendering() { onPause(); }

    public void setDepth(int depth) { this.depth = depth; }

    public void releaseGl(RenderTarget renderer, GL11 gl) { onDispose(); }

    public void destroy() { release2(); }

    public float getScrollPosition() { return scrollPosition; }

    /**
     * The scroll range is the layout's spacing value; scroll, canScrollDown and the change
     * listener all use it.
     */
    public float getScrollRange() { return layout.getSpacing(); }

    public void updateLayout() { layout.setSelectedIndex(layout.getSelectedIndex()); }

    public void setInteractive(boolean interactive) { this.interactive = interactive; }

    /**
     * The controller counts as visible only while the folder is open and something has focus.
     */
    public boolean isControllerVisible() { return state != -1 && controller.getFocusPosition() != -1; }

    public void setDragEnabled(boolean enabled) { this.dragEnabled = enabled; }

    @Override
    public void onLevelChanged(float level) { setScrollPosition(level); }

    @Override
    public void onStateChanged(int mode) { layout.setSelectedIndex(mode); }

    /**
     * The factory maps the screen point through the camera and the layout to an item index.
     */
    @Override
    public int getValueFor(int x, int y) { return itemSet.findItemAt(view, layout, x, y); }

    @Override
    public float getLevelValue() { return scrollPosition; }

    @Override
    public LayoutItem getItem() { return layout; }

    @Override
    public void onEvent(int event, Object param) { changeState(event, param); }

    @Override
    public void onClick() { }

    @Override
    public void onAttach() { }

    @Override
    public void onTouchUp() { moving = false; }

    @Override
    public void onTouchDown() { moving = false; }

    @Override
    public void onKey(int key) { }

    @Override
    public int getCount() { return state; }

    @Override
    public float getProgress() { return scrollPosition; }

    @Override
    public void onRecycle() { }

    @Override
    public boolean isEnabled() { return interactive; }

    @Override
    public void update2() { updateLayout(); }

    @Override
    public void onDraw(RenderTarget renderer, GL11 gl) {
        // A closed folder (state -1) shows nothing.
        if (state != -1) itemSet.draw(renderer, gl, view, animator, layout);
    }

    /** Moves the camera and the items' animations; true while something still moves. */
    @Override
    public boolean onUpdate(RenderTarget renderer, float elapsed) {
        // The non-short-circuit | makes both updates run on every frame; with ||, the items'
        // animations would not advance while the camera is still moving.
        boolean moved = view.update(renderer.getTime());
        return itemSet.update(renderer.getTime()) | moved;
    }

    /** The camera takes the new surface size and the projection follows, as the book table does. */
    @Override
    public void onSizeChanged(RenderTarget renderer, int width, int height) {
        // The camera is resized first, and the renderer's projection then takes the camera's
        // fovDegrees, so both use the same angle.
        view.setViewport(width, height, LayoutScale.getInstance().getFieldOfView(), LayoutScale.getInstance().getFarPlane());
        renderer.setProjection(view.fovDegrees);
    }

    @Override
    public void onDispose() { }

    @Override
    public void onSensorChanged(RenderTarget renderer, SensorEvent event) { }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { return false; }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) { return false; }
}
