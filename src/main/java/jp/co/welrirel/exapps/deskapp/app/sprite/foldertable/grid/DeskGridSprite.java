/*
 * Scrollable, GL-drawn grid of the books of a folder shelf. A DeskListViewLayout supplies size,
 * rows and scroll range, a GridItemFactory on the model supplies the items, and an AnimatedCamera
 * shows the scrolled part. onTouch feeds every event to a GestureDetector, whose taps and long
 * presses reach tapItem and holdItem through the getValueFor hit test; move events scroll the
 * grid. The state is 0 for the plain grid, 1 while a book is held for its menu and 2 while a
 * folder is shown, and taps and long presses act only in state 0. holdItem keeps the held book in
 * heldTab, which the menu methods pass to the tab listener.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.grid;
import android.hardware.SensorEvent;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import javax.microedition.khronos.opengles.GL11;
import jp.co.welrirel.exapps.deskapp.engine.basic.LayoutItem;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabBookHolder;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabItem;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabState;

import android.content.Context;

import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.util.DeskAppUtil;

/**
 * The grid of books on a folder shelf: the books of the shelf's folder model laid out by a
 * DeskListViewLayout. FolderTableSprite2 holds one beside its FolderSprite.
 */
public class DeskGridSprite extends BasicSprite {
    /** Events of the grid's items. */
    public interface GridItemListener {
        void onItemOpened(int id);
        void onItemClosed(int id);
        void onItemReturned(int state);
        void onItemSettled(int id);
        void onItemShown(int id);
        void onItemHidden(int id);
    }

    /** Events of the grid's tab panel. */
    public interface TabListener {
        void onTabFocused(TabState tab);
        void onItemSelected(int index);
        void onTabOpened(TabState tab);
        void onTabClosed(TabBookHolder holder);
        void onTabChanged(TabState tab);
        void onInputEnd();
        void onPause();
        void onResume();
        void onStop();
        void onStart();
        void onAnimationStart();
        void onAnimationEnd();
        void onTabLoaded(TabItem item);
        void onReset();
        void onItemZoom(int id);
        void onItemTap(int id);
        void onLayoutChanged();
        void onRefresh();
        void onDone();
        void onTabShown(TabState tab);
        void onTabHidden(TabState tab);
        void onTabAdded(TabState tab);
        void onClose();
        float[] getTiltAngles();
        void onTabRemoved(TabState tab);
    }

    private final FolderTableSprite model;
    private final DeskDrawResources resources;
    private final DeskListViewLayout layout;
    private final GridItemFactory itemSet;

    public DeskGridSprite(Context context, RenderTarget renderTarget, DisplayFrame parent, FolderTableSprite model,
            DeskDrawResources resources, DeskListViewLayout layout) {
        super(context, renderTarget, parent);
        this.model = model;
        this.resources = resources;
        this.layout = layout;
        // Unlike FolderGrid, this factory is built from the model alone, with no data set number.
        this.itemSet = new GridItemFactory(model);
        this.view = new AnimatedCamera(0, 0, (int) layout.getWidth(), (int) layout.getHeight());
        // Taps and long presses find their book by the grid's hit test, as the book table's do.
        this.gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The tap's result goes back to the detector, so the up branch of onTouch reports
                // whether a book was opened.
                return tapItem(getValueFor((int) e.getX(), (int) e.getY()));
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press with no book under it (index -1), or in any state but 0, does
                // nothing; see holdItem.
                holdItem(getValueFor((int) e.getX(), (int) e.getY()));
            }
        });
    }

    public GridItemFactory getItemSet() {
        return itemSet;
    }

    public DeskListViewLayout getLayout() {
        return layout;
    }
    private int focusIndex;
    private AnimatedCamera.OffsetListener cameraListener;
    private GridItemListener gridListener;
    private TabListener tabListener;
    private final GridInputState gestureHandler = new GridInputState();
    private boolean animating;
    private int state;
    /**
     * Set by setInputBlocked and suspendInput and cleared by resumeInput; while it is set, onTouch
     * refuses every event and isInteractionLocked returns true.
     */
    private boolean inputBlocked;
    /**
     * True from prepareReload until updateItems has rebuilt the items.
     */
    public boolean refreshing;
    /**
     * -1 when no tab has focus; previewSelectedTab and notifyTabActivated set it to the selected
     * position.
     */
    private int focusedTab = -1;
    private boolean tabVisible;
    /**
     * When false, touch moves do not scroll, but scrollToShelf and onLevelChanged still move the
     * view because they call setScrollPosition directly.
     */
    private boolean scrollEnabled = true;
    /**
     * -1 when no shelf item is known; isFolderSelected needs it set as well as state 2.
     */
    private int shelfIndex = -1;
    private int distance;
    private int depth;
    private float scrollPosition;
    private boolean gridEnabled;
    /**
     * 1.0 means unzoomed; resetZoom and zoomOut bring the scale back to it.
     */
    private float zoomScale = 1.0f;
    /**
     * -1 when no item is pressed. isGestureActive tests it, and reapplyTappedItem clears it when
     * the list shrinks below it.
     */
    private int pressedIndex = -1;
    private boolean dragEnabled;
    private float lastTouchY;
    private boolean moving;
    private final GestureDetector gestures;

    public void setFocusIndex(int index) { this.focusIndex = index; }

    public void setCameraListener(AnimatedCamera.OffsetListener listener) {
        this.cameraListener = listener;
        view.setListener(listener);
    }

    public void setValueChangeListener(ValueChangeListener listener) { setChangeListener(listener); }

    public void setGridListener(GridItemListener listener) { this.gridListener = listener; }

    public void setTabListener(TabListener listener) { this.tabListener = listener; }

    /** Selects the item at index, -1 for none. */
    public void updateSelection(int index) { gestureHandler.setSelectedPosition(index); }

    public void setAnimating(boolean animating) { this.animating = animating; }

    public int getState() { return state; }

    public void changeState(int state, Object args) { this.state = state; }

    /** The item under input is let go: no item stays pressed. */
    public void releaseItem() { this.pressedIndex = -1; }

    public void setInputBlocked(boolean blocked) { this.inputBlocked = blocked; }

    /** Interaction is locked while an item animates or input is blocked. */
    public boolean isInteractionLocked() { return animating || inputBlocked; }

    public void suspendInput() { this.inputBlocked = true; }

    public void resumeInput() { this.inputBlocked = false; }

    public void setFocusedTab(int index) { this.focusedTab = index; }

    public void setTabVisible(boolean visible) { this.tabVisible = visible; }

    public void clearTabFocus() { this.focusedTab = -1; }

    public void setScrollEnabled(boolean enabled) { this.scrollEnabled = enabled; }

    public GridInputState getGestureHandler() { return gestureHandler; }

    /** Places the view on the item: its row is scrolled to, at once when animate is false. */
    public void placeItem(int index, boolean animate) { scrollToShelf(index); }

    /** The scroll is clamped to the layout's scroll range and reported to the change listener. */
    public void scroll(float amount) {
        // Touch moves are dropped while scrolling is disabled; positioning done through
        // scrollToShelf does not pass through here.
        if (!scrollEnabled) return;
        setScrollPosition(scrollPosition + amount);
    }

    private void setScrollPosition(float position) {
        float max = getScrollRange();
        // The position is clamped to the range: with a range of 600, -40 becomes 0 and 750 becomes
        // 600, so the view never runs past the rows.
        this.scrollPosition = position < 0.0f ? 0.0f : (position > max ? max : position);
        // The pixel position is converted to camera units and applied as the camera's target
        // before the listener is told.
        view.setTargetY(view.pixelsToUnits(scrollPosition));
        view.applyTarget();
        notifyViewportChanged();
    }

    /** Tells the change listener the scroll range, position and view size. */
    public void notifyViewportChanged() {
        // Nothing is sent until a listener is set. The values are truncated to int, so a position
        // of 300.7 is reported as 300.
        if (changeListener != null) {
            changeListener.onValues((int) getScrollRange(), (int) scrollPosition, (int) layout.getHeight());
        }
    }

    public int getShelfIndex() { return shelfIndex; }

    public void setDistance(int distance) { this.distance = distance; }

    public void setShelfIndex(int index) { this.shelfIndex = index; }

    /**
     * The grid is shown only when it is visible and also enabled by setGridEnabled; either one
     * alone is not enough.
     */
    public boolean isShown() { return isVisible() && gridEnabled; }

    /** Scrolls to the row of the shelf item and makes it the shelf shown. */
    public void scrollToShelf(int index) {
        this.shelfIndex = index;
        // The shelf index is stored even when it is negative, and a negative index then leaves the
        // scroll where it is instead of going to the top.
        if (index >= 0) setScrollPosition(layout.getRowY(layout.getPageFor(index)));
    }

    public void selectShelf(int index) { scrollToShelf(index); }

    /** A folder is selected when the grid shows one (state 2) and knows its shelf item. */
    public boolean isFolderSelected() { return state == 2 && shelfIndex != -1; }

    public void clearPendingFocus() { gestureHandler.setSelectedPosition(-1); }

    public void setFade(float alpha, boolean animate) {
        this.alphaValues[0] = alpha;
        this.alphaTargetValues[0] = alpha;
    }

    /**
     * Touch scrolls the grid by the finger's move; a tap on a book opens it and a long press holds
     * it for the item menu. It is ignored while input is blocked or loading. The ring hands touches
     * to the tab in front only, so the grid does not wait for onShow, which the tab the desk starts
     * on never gets.
     */
    public boolean onTouch(MotionEvent event) {
        // A blocked input or a disabled input state refuses the event before the detector sees it,
        // so no tap or long press fires either.
        if (inputBlocked || !gestureHandler.isTouchEnabled()) return false;
        // The detector sees every event, moves included, so it can tell a tap from a drag; its
        // answer is returned only for actions other than down and move.
        boolean tapped = gestures.onTouchEvent(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastTouchY = event.getY();
            moving = false;
            return true;
        case MotionEvent.ACTION_MOVE:
            // The scroll is the last Y minus the current Y, so a drag upward from 500 to 460
            // scrolls the grid by +40.
            scroll(lastTouchY - event.getY());
            lastTouchY = event.getY();
            moving = true;
            return true;
        default:
            moving = false;
            // On up, the detector's answer is returned, which is true when a tap opened a book.
            return tapped;
        }
    }

    /** A tap on a book of the plain grid selects and opens it. */
    private boolean tapItem(int index) {
        // A tap acts only on a book (index not -1), in the plain grid (state 0) and with a tab
        // listener set to open it; otherwise the tap is not consumed.
        if (index == -1 || state != 0 || tabListener == null) return false;
        ((DeskApp) context).setAllDisable(true);
        // The selection is stored first because openSelectedItem reads the selected position, not
        // the tapped index.
        updateSelection(index);
        openSelectedItem();
        return true;
    }

    /**
     * A long press on a book of the plain grid holds it (grid state 1, the shelf's STATE_ACTIVE)
     * and asks for its item menu, as the magazine's title grid does; an expired book shows the
     * expiry dialog instead.
     */
    private void holdItem(int index) {
        if (index == -1 || state != 0 || tabListener == null) return;
        // The model's current position is the data set that the book index belongs to.
        int set = model.getPosition();
        DataItem book = model.getBook(set).getItem(index);
        // An expired book goes to onTabClosed without being selected, and the state stays 0.
        if (DeskAppUtil.isDateExpired(context, book.getRecord().getExpiryDate())) {
            tabListener.onTabClosed(new TabBookHolder(book));
            return;
        }
        updateSelection(index);
        // State 1 stops further taps and long presses until something such as resetToGrid or
        // finishClose sets the state back to 0.
        changeState(1, null);
        tabListener.onTabFocused(heldTab = new TabState(index, book.highlighted, book.hasContent || book.emptyContent,
                book.purchased, book.hasBookmark, set, book.getRecord().getContentId(), book));
    }

    /** Opens the selected book: its record goes to the tab listener, which opens the viewer. */
    public void openSelectedItem() {
        // The index is the selected position, so updateSelection must run first, as tapItem does;
        // tabListener must already be set.
        int index = gestureHandler.getSelectedPosition();
        int set = model.getPosition();
        DataLoader store = model.getStore();
        tabListener.onTabLoaded(new TabItem(model.getPageHandle(index), store.isBeforeFirstBook(set, index),
                store.getItemValueAt(set, index)));
    }

    public boolean isMoving() { return moving; }

    public boolean canScrollUp() { return scrollPosition > 0.0f; }

    /** True while the view can still move on down. */
    public boolean isFlinging() { return scrollPosition < getScrollRange(); }

    /** The selected item, the index the shelf reads its data item at. */
    public int getInputState() { return gestureHandler.getSelectedPosition(); }

    public void onActivate() { setActive(true); }

    public void onDeactivate() { setActive(false); }

    public void pauseRendering() { onPause(); }

    public void setDepth(int depth) { this.depth = depth; }

    public void destroy() { release2(); }

    public float getScrollPosition() { return scrollPosition; }

    /**
     * The scroll range is the layout's spacing; scroll, isFlinging and the change listener all use
     * it.
     */
    public float getScrollRange() { return layout.getSpacing(); }

    public void updateLayout() { layout.setSelectedIndex(layout.getSelectedIndex()); }

    public void setGridEnabled(boolean enabled) { this.gridEnabled = enabled; }

    public void setZoomScale(float scale) { this.zoomScale = scale; }

    public void setPressedIndex(int index) { this.pressedIndex = index; }

    public boolean isGestureActive() { return pressedIndex != -1; }

    public void resetZoom() { this.zoomScale = 1.0f; }

    public void setDragEnabled(boolean enabled) { this.dragEnabled = enabled; }

    /** Fades the grid in over duration ms after its items are refreshed. */
    public void animateIn(int duration) {
        // The items are rebuilt before the alpha is set to 1, so the grid appears with its current
        // count.
        updateItems();
        setFade(1.0f, true);
    }

    public void cancelScroll() { moving = false; }

    /** The book held for the item menu, whose entries 3, 5, 6 and 7 act on it through the shelf. */
    private TabState heldTab;

    /**
     * The tab panel of the selected item is shown, hidden or previewed; the menu's add favourite
     * (operation 1), make secret (5) and remove secret (6) go with them.
     */
    public void openSelectedTab() { notifyTabActivated(); tabListener.onTabChanged(heldTab); }

    /**
     * heldTab stays null until a long press has held a book, and tabListener must be set before
     * this is called.
     */
    public void closeSelectedTab() { tabVisible = false; tabListener.onTabShown(heldTab); }

    /**
     * Clears both the panel's visibility and the tab focus before handing the held book to
     * onTabRemoved.
     */
    public void dismissSelectedTab() { tabVisible = false; focusedTab = -1; tabListener.onTabRemoved(heldTab); }

    public void previewSelectedTab() { focusedTab = gestureHandler.getSelectedPosition(); }

    /**
     * The focused tab becomes the selected position. openSelectedTab calls this before
     * onTabChanged, so the panel state is already set when the listener runs.
     */
    public void notifyTabActivated() { focusedTab = gestureHandler.getSelectedPosition(); tabVisible = true; }

    /** Grid state 2 shows the open folder; 0 is the plain grid. */
    public void enterSelectMode() { changeState(2, null); }

    public void resetToGrid() { changeState(0, null); }

    /**
     * Unlike resetToGrid, this also forgets the shelf item, so isFolderSelected stays false until
     * a shelf is scrolled to again.
     */
    public void returnToGrid() { changeState(0, null); shelfIndex = -1; }

    public void returnFromFolder() { changeState(0, null); }

    /**
     * Returns to the plain grid and leaves no item pressed.
     */
    public void finishClose() { changeState(0, null); releaseItem(); }

    public void onBack() { clearTabFocus(); tabVisible = false; }

    /** The shelf item is raised: it becomes the pressed item and is moved into view. */
    public void raiseItem(int index) { setPressedIndex(index); placeItem(index, true); }

    public void moveItem(int index) { placeItem(index, true); }

    public void startItemBounce() { getListener().play(); }

    public void pauseAnimator() { getListener().stop(); }

    public void resumeAnimator() { getListener().play(); }

    public void rewindItemAnimation() { reset(); }

    public void playItemAnimation() { getListener().play(); }

    /** Marks the grid as refreshing until its items are rebuilt; the menu's delete (operation 0). */
    public void prepareReload() { refreshing = true; tabListener.onTabHidden(heldTab); }

    /** Rebuilds the item set and lays the grid out for its count. */
    public void updateItems() {
        // onClear is the factory's rebuild step, the same one FolderGrid.rebuild runs; refreshing
        // is cleared only after the layout has the new count.
        itemSet.onClear();
        layout.setItemCount(itemSet.getItemList().size());
        refreshing = false;
    }

    public void updateOrder() { updateItems(); }

    /** The pressed item is only kept while it still exists. */
    public void reapplyTappedItem() {
        // For example, with 5 items left a pressed index of 5 is cleared to -1, while an index of
        // 4 is kept.
        if (pressedIndex >= itemSet.getItemList().size()) pressedIndex = -1;
    }

    public void refreshScrollArrows() { notifyViewportChanged(); }

    public void releaseGl(RenderTarget renderer, GL11 gl) { onDispose(); }

    public void reloadTextures() { requestRedraw(); }

    public void requestRelayout() { updateLayout(); requestRedraw(); }

    public void zoomOut(boolean repaint) {
        // The scale returns to 1.0 either way; repaint only decides whether a redraw is asked for
        // now.
        resetZoom();
        if (repaint) requestRedraw();
    }

    @Override
    public void onLevelChanged(float level) { setScrollPosition(level); }

    @Override
    public void onStateChanged(int mode) { layout.setSelectedIndex(mode); }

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
    public boolean isEnabled() { return gridEnabled; }

    @Override
    public void update2() { updateLayout(); }

    @Override
    public void onDraw(RenderTarget renderer, GL11 gl) { itemSet.draw(renderer, gl, view, animator, layout); }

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
