package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.grid;
import android.view.MotionEvent;
import javax.microedition.khronos.opengles.GL11;
import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite2;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabBookHolder;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabItem;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabState;

import android.content.Context;

import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;

/**
 * The grid of books on a folder shelf: the books of the shelf's folder model laid out by a
 * DeskListViewLayout. FolderTableSprite2 holds one beside its FolderSprite.
 */
public class DeskGridSprite extends BasicSprite {
    /** Events of the grid's items. */
    public interface GridItemListener {
    // Members the desk code calls under these names.
    default void onItemOpened(int a0) { }
    default void onItemClosed(int a0) { }
    default void onItemReturned(int a0) { }
    default void onItemSettled(int a0) { }
    default void onItemShown(int a0) { }
    default void onItemHidden(int a0) { }
    }

    /** Events of the grid's tab panel. */
    public interface TabListener {
    // Members the desk code calls under these names.
    default void onTabFocused(TabState a0) { }
    default void onItemSelected(int a0) { }
    default void onTabOpened(TabState a0) { }
    default void onTabClosed(TabBookHolder a0) { }
    default void onTabChanged(TabState a0) { }
    default void onInputEnd() { }
    default void onPause() { }
    default void onResume() { }
    default void onStop() { }
    default void onStart() { }
    default void onAnimationStart() { }
    default void onAnimationEnd() { }
    default void onTabLoaded(TabItem a0) { }
    default void onReset() { }
    default void onItemZoom(int a0) { }
    default void onItemTap(int a0) { }
    default void onLayoutChanged() { }
    default void onRefresh() { }
    default void onDone() { }
    default void onTabShown(TabState a0) { }
    default void onTabHidden(TabState a0) { }
    default void onTabAdded(TabState a0) { }
    default void onClose() { }
    default float[] getTiltAngles() { return null; }
    default void onTabRemoved(TabState a0) { }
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
        this.itemSet = new GridItemFactory();
    }

    public GridItemFactory getItemSet() {
        return itemSet;
    }

    public DeskListViewLayout getLayout() {
        return layout;
    }
    private int focusIndex;
    private FolderTableSprite2.SpriteTouchListener cameraListener;
    private FolderTableSprite2.ViewportListener valueChangeListener;
    private FolderTableSprite2.GridEventListener gridListener;
    private FolderTableSprite2.GridCallback tabListener;
    private boolean animating;
    private int state;
    private boolean inputBlocked;
    public boolean refreshing;
    private boolean interactionLocked;
    private int focusedTab;
    private boolean tabVisible;
    private boolean scrollEnabled;
    private Object gestureHandler;
    private int shelfIndex;
    private int distance;
    private boolean shown;
    private boolean folderSelected;
    private boolean moving;
    private boolean flinging;
    private int inputState;
    private int depth;
    private float scrollPosition;
    private Object scrollRange;
    private boolean gridEnabled;
    private float zoomScale;
    private int pressedIndex;
    private boolean gestureActive;
    private boolean dragEnabled;
    // Members the desk code calls under these names.
    public void setFocusIndex(int a0) { this.focusIndex = a0; }
    public void setCameraListener(FolderTableSprite2.SpriteTouchListener a0) { this.cameraListener = a0; }
    public void setValueChangeListener(FolderTableSprite2.ViewportListener a0) { this.valueChangeListener = a0; }
    public void setGridListener(FolderTableSprite2.GridEventListener a0) { this.gridListener = a0; }
    public void setTabListener(FolderTableSprite2.GridCallback a0) { this.tabListener = a0; }
    public void updateSelection(int a0) { update(a0); }
    public void setAnimating(boolean a0) { this.animating = a0; }
    public int getState() { return state; }
    public void changeState(int a0, Object a1) { }
    public void releaseItem() { release2(); }
    public void setInputBlocked(boolean a0) { this.inputBlocked = a0; }
    public void startItemBounce() { }
    public void pauseAnimator() { onPause(); }
    public void resumeAnimator() { onResume(); }
    public void moveItem(int a0) { }
    public void rewindItemAnimation() { }
    public void playItemAnimation() { }
    public void raiseItem(int a0) { }
    public void finishClose() { }
    public void notifyViewportChanged() { }
    public boolean isInteractionLocked() { return interactionLocked; }
    public void suspendInput() { }
    public void resumeInput() { onResume(); }
    public void setFocusedTab(int a0) { this.focusedTab = a0; }
    public void setTabVisible(boolean a0) { this.tabVisible = a0; }
    public void clearTabFocus() { }
    public void setScrollEnabled(boolean a0) { this.scrollEnabled = a0; }
    public Object getGestureHandler() { return gestureHandler; }
    public void prepareReload() { }
    public void dismissSelectedTab() { }
    public void closeSelectedTab() { }
    public void requestRelayout() { }
    public void scroll(float a0) { }
    public void updateOrder() { update2(); }
    public void reapplyTappedItem() { }
    public void notifyTabActivated() { }
    public void previewSelectedTab() { }
    public void selectShelf(int a0) { }
    public void refreshScrollArrows() { }
    public void returnToGrid() { }
    public void enterSelectMode() { }
    public void resetToGrid() { }
    public void returnFromFolder() { }
    public void cancelScroll() { }
    public void openSelectedTab() { }
    public void onBack() { }
    public int getShelfIndex() { return shelfIndex; }
    public void setDistance(int a0) { this.distance = a0; }
    public void setShelfIndex(int a0) { this.shelfIndex = a0; }
    public boolean isShown() { return shown; }
    public void animateIn(int a0) { }
    public void updateItems() { update2(); }
    public void scrollToShelf(int a0) { }
    public boolean isFolderSelected() { return folderSelected; }
    public void clearPendingFocus() { }
    public void setFade(float a0, boolean a1) { }
    public boolean onTouch(MotionEvent a0) { return onTouchEvent(a0); }
    public boolean isMoving() { return moving; }
    public boolean canScrollUp() { return false; }
    public boolean isFlinging() { return flinging; }
    public int getInputState() { return inputState; }
    public void onActivate() { }
    public void onDeactivate() { }
    public void reloadTextures() { }
    public void pauseRendering() { onPause(); }
    public void setDepth(int a0) { this.depth = a0; }
    public void releaseGl(RenderTarget a0, GL11 a1) { }
    public void destroy() { }
    public float getScrollPosition() { return scrollPosition; }
    public Object getScrollRange() { return scrollRange; }
    public void updateLayout() { update2(); }
    public void setGridEnabled(boolean a0) { this.gridEnabled = a0; }
    public void setZoomScale(float a0) { this.zoomScale = a0; }
    public void setPressedIndex(int a0) { this.pressedIndex = a0; }
    public boolean isGestureActive() { return gestureActive; }
    public void resetZoom() { reset(); }
    public void setDragEnabled(boolean a0) { this.dragEnabled = a0; }
    public void zoomOut(boolean a0) { }
}
