package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.folder;
import android.view.MotionEvent;
import javax.microedition.khronos.opengles.GL11;
import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite2;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabBookHolder;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabItem;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabState;
import jp.co.welrirel.lib.display.Vector3;

import android.content.Context;

import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;

/**
 * The folders of a folder shelf, laid out by a FolderEntrySprite. FolderTableSprite2 holds one
 * beside its DeskGridSprite; opening a folder shows its books in the grid.
 */
public class FolderSprite extends BasicSprite {
    /** Open and close events of the folders. */
    public interface FolderEventListener {
    // Members the desk code calls under these names.
    default void onOpenFinished() { }
    default void onCloseFinished() { }
    }

    /** Events of the folder's tab panel. */
    public interface TabPanelCallback {
    // Members the desk code calls under these names.
    default void onTabOpened(TabState a0) { }
    default void onTabClosed(TabBookHolder a0) { }
    default void onTabChanged(TabState a0) { }
    default void onDragStart() { }
    default void onDragEnd() { }
    default void onTabLoaded(TabItem a0) { }
    default void onTabHidden(TabState a0) { }
    default void onRefresh() { }
    default void onReset() { }
    default void onTabRemoved(TabState a0) { }
    default void onTabShown(TabState a0) { }
    default void onTabAdded(TabState a0) { }
    default void onTabFocused(TabState a0) { }
    default void onItemSelected(int a0) { }
    default void onInputEnd() { }
    default void onResume() { }
    default void onScrollChanged(boolean a0) { }
    default void onIdle() { }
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
        this.itemSet = new FolderGrid();
    }

    public FolderGrid getItemSet() {
        return itemSet;
    }

    public FolderEntrySprite getLayout() {
        return layout;
    }
    private int focusIndex;
    private FolderTableSprite2.SpriteTouchListener cameraListener;
    private FolderTableSprite2.ViewportListener valueChangeListener;
    private FolderTableSprite2.FolderCallback animationListener;
    private FolderTableSprite2.FolderEventListener tabCallback;
    private boolean opening;
    private int state;
    private boolean animating;
    private boolean highlighted;
    private Object controller;
    private int focusedIndex;
    private int distance;
    private boolean moving;
    private int controllerIndex;
    private int depth;
    private int scrollPosition;
    private Object scrollRange;
    private boolean interactive;
    private boolean controllerVisible;
    private boolean dragEnabled;
    // Members the desk code calls under these names.
    public void setFocusIndex(int a0) { this.focusIndex = a0; }
    public void setCameraListener(FolderTableSprite2.SpriteTouchListener a0) { this.cameraListener = a0; }
    public void setValueChangeListener(FolderTableSprite2.ViewportListener a0) { this.valueChangeListener = a0; }
    public void setAnimationListener(FolderTableSprite2.FolderCallback a0) { this.animationListener = a0; }
    public void setTabCallback(FolderTableSprite2.FolderEventListener a0) { this.tabCallback = a0; }
    public void closeFolder() { }
    public void closeFolderAt(Vector3 a0) { }
    public void prepareOpen() { }
    public void openFolder() { }
    public void openFolderAt(Vector3 a0) { }
    public void clearInputLock() { }
    public void setOpening(boolean a0) { this.opening = a0; }
    public void changeState(int a0, Object a1) { }
    public void stopFolderAnimation() { }
    public void updateScrollBounds() { }
    public void showFolder() { onShow(); }
    public void resetState() { reset(); }
    public int getState() { return state; }
    public boolean isAnimating() { return animating; }
    public void scrollToItem(int a0) { }
    public void selectItem(int a0) { }
    public void endInput() { }
    public void setHighlighted(boolean a0) { this.highlighted = a0; }
    public void stopTabAnimation() { }
    public void startTabAnimation() { }
    public void tapItem(int a0) { }
    public void updateItems() { update2(); }
    public void collapse() { }
    public void resetLayout() { reset(); }
    public void restoreLayout() { }
    public Object getController() { return controller; }
    public void prepareReload() { }
    public void reloadContents() { }
    public void prepareContents() { }
    public void closeGrid() { }
    public void refreshSecretItems() { }
    public void clearSelection() { }
    public void scroll(float a0) { }
    public void clearFocusSprite() { }
    public void selectShelf(int a0) { }
    public void scrollToCurrent() { }
    public void clearShelf() { }
    public void startFolderOpen() { }
    public void cancelScroll() { }
    public void setFocusedIndex(int a0) { this.focusedIndex = a0; }
    public void setDistance(int a0) { this.distance = a0; }
    public void refreshFocus() { }
    public void syncFocus() { }
    public void clearNeedsRefresh() { }
    public void setFade(float a0, boolean a1) { }
    public boolean onTouch(MotionEvent a0) { return onTouchEvent(a0); }
    public boolean isMoving() { return moving; }
    public boolean canScrollUp() { return false; }
    public boolean canScrollDown() { return false; }
    public int getControllerIndex() { return controllerIndex; }
    public void onActivate() { }
    public void onDeactivate() { }
    public void reloadTextures() { }
    public void pauseRendering() { onPause(); }
    public void setDepth(int a0) { this.depth = a0; }
    public void releaseGl(RenderTarget a0, GL11 a1) { }
    public void destroy() { }
    public int getScrollPosition() { return scrollPosition; }
    public Object getScrollRange() { return scrollRange; }
    public void updateLayout() { update2(); }
    public void setInteractive(boolean a0) { this.interactive = a0; }
    public boolean isControllerVisible() { return controllerVisible; }
    public void setDragEnabled(boolean a0) { this.dragEnabled = a0; }
}
