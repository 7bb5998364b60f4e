/*
 * Combines a grid sprite and a folder sprite into one tab of the desk, built over one shared
 * folder model, one overlay view and one colour animator. Lifecycle, drawing, touch, key and
 * sensor calls are passed to both children, and getState folds their two state numbers into one
 * combined state that most methods switch on. Callbacks from the children are handled by the inner
 * listener classes, which drive the other child's next step or pass a numbered EVENT_ code to
 * notifyListeners. Data changes arrive through onDataLoaded, which queues refreshContent on the GL
 * thread. The request methods set dataDirty or reloadPending, and touch and key input is refused
 * until refreshContent clears those flags.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable;

import android.content.Context;
import android.hardware.SensorEvent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataSet;
import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.folder.FolderEntrySprite;
import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.folder.FolderGrid;
import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.folder.FolderSprite;
import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.grid.DeskGridSprite;
import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.grid.DeskListViewLayout;
import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.grid.GridItemFactory;
import jp.co.welrirel.exapps.deskapp.app.sprite.tab.DeskTabSprite;
import jp.co.welrirel.exapps.deskapp.app.view.OverlayView;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.LayoutItem;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabBookHolder;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabItem;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabState;
import jp.co.welrirel.lib.animation.ArgbColor;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.lib.display.view.ScrollIndicatorView;
import jp.co.welrirel.util.DeskAppUtil;
import app.magazine.MagazineSpriteBase;
import app.log.Logger;

/**
 * マガジンフォルダ スプライト.
 */
public class FolderTableSprite2 extends MagazineSpriteBase {

    /**
     * Shared model that both children are built over; the constructor registers this sprite as its
     * listener and destroy removes it, so the model's data callbacks end up in onDataLoaded.
     */
    private FolderTableSprite folderModel;
    /**
     * Overlay that holds the scroll indicator fed by ViewportListener; applyViewOffset sizes it
     * and update resets its focus and scale on every frame.
     */
    private OverlayView folderView;

    private DeskGridSprite gridSprite;
    private FolderSprite folderSprite;
    /**
     * Label of the tab that last got focus in either child, taken from TabState.label and returned
     * by getTitle.
     */
    private String title;

    /**
     * True only while onSpriteActivated last received this sprite; show, hide and camera
     * notifications are sent only while it is set.
     */
    private boolean active;
    /**
     * Set by lockInput in refreshContent and cleared by unlockInput once a grid item returns;
     * while true, onTouch returns false and onKeyDown consumes every key.
     */
    private boolean inputLocked;
    /**
     * Set by the grid-side request methods and cleared inside refreshContent; like reloadPending,
     * it blocks input until then.
     */
    private boolean dataDirty;
    /**
     * Set by the folder-side request methods and cleared at the end of refreshContent, after a
     * main-thread task turns the folder's loading display on.
     */
    private boolean reloadPending;
    /**
     * True between the folder's onDragStart and onDragEnd; onBack ignores a back press in
     * STATE_SELECTED while it is set.
     */
    private boolean dragging2;
    /**
     * Bound to the main looper so that loading-state changes on the gesture handler and folder
     * controller run on the UI thread, not on the GL thread.
     */
    private Handler mainHandler;
    /**
     * Values 2 to 8 here overlap the combined-state constants below, so a getState() result equal
     * to one of them also equals a STATE_IDLE-family value.
     */
    public static final int STATE_FOLDER_GRID = 2;
    public static final int STATE_GRID_EDIT = 3;
    public static final int STATE_ITEM_DRAG = 4;
    public static final int STATE_FOLDER_DRAG = 5;
    public static final int STATE_IDLE_GRID = 7;
    public static final int STATE_SCROLL = 8;
    private static final String LOG_TAG = "DeskFolderTableSprite";
    /**
     * Event codes handed to notifyListeners; codes 4 and 5 are also sent as bare numbers, for
     * camera offsets and for tab info.
     */
    public static final int EVENT_TAB_CHANGE = 9;
    public static final int EVENT_TAB_OPEN = 10;
    public static final int EVENT_TAB_SELECT = 11;
    public static final int EVENT_TAB_MENU = 12;
    public static final int EVENT_TAB_DETAIL = 13;
    public static final int EVENT_SHOW_LIST = 16;
    public static final int EVENT_PAGE_CHANGE = 17;
    public static final int EVENT_NEW_TAB = 18;
    public static final int EVENT_TAB_EXTRA = 19;
    public static final int EVENT_TAB_LONG = 20;
    public static final int EVENT_TAB_DRAG = 21;
    public static final int EVENT_HIDE_LIST = 22;
    public static final int EVENT_TAB_ACTION = 23;
    public static final int EVENT_RAISE_BEGIN = 24;
    public static final int EVENT_RAISE_END = 25;
    public static final int EVENT_GESTURE_LEFT = 26;
    public static final int EVENT_GESTURE_RIGHT = 27;
    public static final int EVENT_FLICK_UP = 28;
    public static final int EVENT_FLICK_DOWN = 29;
    public static final int MODE_NONE = 0;
    public static final int MODE_TAB_VIEW = 1;
    /**
     * Combined states returned by getState, each derived from one pair of grid and folder states.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_SELECTED = 2;
    public static final int STATE_EDITING = 3;
    public static final int STATE_SORTING = 4;
    public static final int STATE_CLOSING = 5;
    public static final int STATE_OPENING = 6;
    public static final int STATE_CLOSED = 7;
    /**
     * Returned by getName; refreshContent sends tab info on each refresh only when this equals
     * "Tab1".
     */
    private String name;
    /**
     * Id of the folder to select again, looked up in the store by restoreSelection during the
     * first refreshContent.
     */
    private String selectedId = null;
    /**
     * True from construction until the first refreshContent, which uses it to restore selectedId
     * exactly once.
     */
    private boolean selectionPending = false;

    /**
     * コンストラクタ.
     *
     * @param context    Context.
     * @param renderTarget レンダーターゲット.
     * @param parent    親スプライト.
     */
    public FolderTableSprite2(Context context, RenderTarget renderTarget, DisplayFrame parent, FolderTableSprite tabTableSprite, DeskDrawResources resources, OverlayView arrowView, DeskListViewLayout gl, FolderEntrySprite fl) {
        super(context, renderTarget, parent);
        active = true;
        inputLocked = false;
        dataDirty = false;
        reloadPending = false;
        dragging2 = false;
        // Posting through this handler moves work from the GL thread to the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        // Arms the one-time selection restore in the first refreshContent.
        selectionPending = true;
        folderModel = tabTableSprite;
        // The model reports data changes to this sprite, which is why destroy must call
        // removeListener before the children are dropped.
        folderModel.setListener(this);
        folderView = arrowView;
        // One animator is shared by both children and by update, which hides everything while its
        // alpha is zero.
        animator = new ArgbColor();
        // One camera listener and one value listener are shared by both children, so a camera move
        // or scroll change in either reaches the same handler.
        jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite2.SpriteTouchListener spriteTouchListener = new jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite2.SpriteTouchListener();
        jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite2.ViewportListener viewportListener = new jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite2.ViewportListener();
        gridSprite = new DeskGridSprite(context, renderTarget, this, folderModel, resources, gl);
        gridSprite.setCameraListener(spriteTouchListener);
        gridSprite.setValueChangeListener(viewportListener);
        gridSprite.setGridListener(new jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite2.GridEventListener());
        gridSprite.setTabListener(new jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite2.GridCallback());
        gridSprite.setAnimator(animator);
        // -1 starts the grid with no selected item.
        gridSprite.updateSelection(-1);
        // The folder is built over the same model and resources as the grid, with its own folder
        // entry sprite.
        folderSprite = new FolderSprite(context, renderTarget, this, folderModel, resources, fl);
        folderSprite.setCameraListener(spriteTouchListener);
        folderSprite.setValueChangeListener(viewportListener);
        folderSprite.setAnimationListener(new FolderCallback());
        folderSprite.setTabCallback(new jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite2.FolderEventListener());
        folderSprite.setAnimator(animator);
        changeState(STATE_IDLE, null);
    }

    // region StateMachine

    private class GridEventListener implements DeskGridSprite.GridItemListener {
        /**
         * A grid item starts rising: the button bar is hidden, any pressed gesture is released and
         * listeners get EVENT_RAISE_BEGIN.
         */
        @Override
        public void onItemOpened(int id) {
            Logger.logDebug("3D","on raise title magazine begin.");
            sendToggleEvent(false); // ボタンバーを隠す
            if (gestureListener != null) gestureListener.onRelease();
            notifyListeners(EVENT_RAISE_BEGIN, null);
        }

        /**
         * Sets the grid animating until onItemHidden clears it, then chooses the folder step from
         * the grid state. States 3 and 5 use the item's row to place the folder, and 7 and 8 only
         * hide the bar.
         */
        @Override
        public void onItemClosed(int id) {
            gridSprite.setAnimating(true);
            DeskListViewLayout g = gridSprite.getLayout();
            int state = gridSprite.getState();
            switch (state) {
            case 3:
                // With fewer items than pages the folder closes in place; otherwise it closes at
                // the item. For example, an item in row k = 2 with row height 100 and spacing 10
                // has its y lowered by 2*100 + 2*10 = 220.
                if (g.getItemCount() < g.getPageCount())
                    folderSprite.closeFolder();
                else {
                    Vector3 temp = new Vector3();
                    g.getItemPosition(id, temp);
                    int k = g.getRowOf(id);
                    // 行の高さと間隔の分だけ位置を戻す
                    temp.y = temp.y - g.getRowHeight() * k - g.getRowSpacing() * k;
                    folderSprite.closeFolderAt(temp);
                }
                return;
            case 7:
                sendToggleEvent(false); // ボタンバーを隠す
                return;
            case 8:
                sendToggleEvent(false); // ボタンバーを隠す
                return;
            case 5:
                if (gestureListener != null) gestureListener.onRelease();
                sendToggleEvent(false); // ボタンバーを隠す

                // prepareOpen has to run before either open call, in the same order used in
                // onItemSettled and onClose.
                folderSprite.prepareOpen();
                if (g.getItemCount() < g.getPageCount())
                    folderSprite.openFolder();
                else {
                    Vector3 temp = new Vector3();
                    g.getItemPosition(id, temp);
                    int k = g.getRowOf(id);
                    temp.y = temp.y - g.getRowHeight() * k - g.getRowSpacing() * k;
                    folderSprite.openFolderAt(temp);
                }
            }
        }

        /**
         * Grid states 5 and 6 both return the grid to state 0, drop the raised item and unblock
         * input on both children; the steps after the switch run for every state.
         */
        @Override
        public void onItemReturned(int state) {
            switch (gridSprite.getState()) {
            case 5:
                gridSprite.changeState(0, null);
                gridSprite.releaseItem();
                gridSprite.setInputBlocked(false);
                folderSprite.clearInputLock();
                break;
            case 6:
                gridSprite.changeState(0, null);
                gridSprite.releaseItem();
                gridSprite.setInputBlocked(false);
                folderSprite.clearInputLock();
                break;
            }
            // Clearing the model focus, showing the bar and re-enabling the app undo what onBack
            // did when it started the return.
            folderModel.setFocus(folderModel.getPosition(), -1);
            sendToggleEvent(true); // ボタンバー表示
            notifyListeners(EVENT_RAISE_END, null);
            // A store refresh started while the grid was refreshing is finished only once the item
            // is back.
            if (gridSprite.refreshing)
                folderModel.getStore().finishRefresh();
            ((DeskApp) context).setAllDisable(false);
            // Clears the lock that refreshContent set when refreshSelectedFlag returned false.
            unlockInput();
        }

        /**
         * Advances each grid state to its next step: 3 and 5 start the item bounce, 4 moves the
         * item, 6 opens the folder at the item, 7 moves on to 4 and 8 moves on to 6.
         */
        @Override
        public void onItemSettled(int id) {
            DeskListViewLayout g = gridSprite.getLayout();
            switch (gridSprite.getState()) {
            case 3:
                // Pausing and then resuming the animator restarts its timing for the bounce.
                gridSprite.startItemBounce();
                gridSprite.pauseAnimator();
                gridSprite.resumeAnimator();
                break;
            case 4:
                gridSprite.moveItem(id);
                break;
            case 5:
                gridSprite.startItemBounce();
                gridSprite.rewindItemAnimation();
                gridSprite.playItemAnimation();
                break;
            case 6:
                folderSprite.prepareOpen();
                if (g.getItemCount() < g.getPageCount())
                    folderSprite.openFolder();
                else {
                    Vector3 temp = new Vector3();
                    g.getItemPosition(id, temp);
                    int k = g.getRowOf(id);
                    temp.y = temp.y - g.getRowHeight() * k - g.getRowSpacing() * k;
                    folderSprite.openFolderAt(temp);
                }
                break;
            case 7:
                gridSprite.changeState(4, null);
                break;
            case 8:
                gridSprite.changeState(6, null);
                break;
            }
        }

        /**
         * Opens the folder unless the model is locked; in state 3 the grid item is also raised, in
         * state 4 only the folder changes.
         */
        @Override
        public void onItemShown(int id) {
            switch (gridSprite.getState()) {
            case 3:
                if (!folderModel.isLocked()) {
                    folderSprite.setOpening(true);
                    folderSprite.changeState(3, null);
                    gridSprite.raiseItem(id);
                }
                return;
            case 4:
                if (!folderModel.isLocked()) {
                    folderSprite.setOpening(true);
                    folderSprite.changeState(3, null);
                }
                return;
            }
        }

        /**
         * Stops the folder animation first, then finishes by grid state. States 3 and 4 end in
         * grid 2 with folder 0, which getState reports as STATE_SELECTED.
         */
        @Override
        public void onItemHidden(int id) {
            folderSprite.stopFolderAnimation();
            // The parent is cast to DeskTabSprite, so this sprite must be attached under one.
            DeskTabSprite t = (DeskTabSprite) getParent();
            switch (gridSprite.getState()) {
            case 3:
            case 4:
                gridSprite.changeState(2, null);
                folderSprite.changeState(0, null);
                folderSprite.updateScrollBounds();
                folderSprite.showFolder();
                gridSprite.releaseItem();
                gridSprite.setInputBlocked(false);
                ((DeskApp) context).setAllDisable(false);
                sendToggleEvent(true); // ボタンバー表示
                break;
            case 5:
                folderSprite.resetState();
                gridSprite.finishClose();
                // In state 5 the indicator is refreshed only when the parent's snapped tab is this
                // model's position, while state 6 refreshes it unconditionally.
                if (t.getSnapIndex() == folderModel.getPosition())
                    gridSprite.notifyViewportChanged();
                break;
            case 6:
                folderSprite.stopFolderAnimation();
                folderSprite.resetState();
                gridSprite.finishClose();
                gridSprite.notifyViewportChanged();
                break;
            }
            // Pairs with setAnimating(true) in onItemClosed.
            gridSprite.setAnimating(false);
        }
    }

    /**
     * マガジンスタンド カメラリスナー.
     *
     */
    public class SpriteTouchListener implements AnimatedCamera.OffsetListener {
        /**
         * Counts the tab as closed when grid state is 0 or 2 or folder state is 0. When closed and
         * neither child is busy, the camera state goes out as event 4, but only when the parent's
         * mode flags contain all STATE_FLING bits and this tab is active; otherwise the button bar
         * is hidden.
         */
        @Override
        public void onOffsetChanged(AnimatedCamera source, int state) {
            int gridState = gridSprite.getState();
            boolean gridClosed = (gridState == 0 || gridState == 2);
            boolean folderClosed = (folderSprite.getState() == 0);

            if ((gridClosed || folderClosed) && !isAnyBusy()) {
                if ((((TabSprite) getParent()).getModeFlags() & TabSprite.STATE_FLING) == TabSprite.STATE_FLING && active) {
                    notifyListeners(4, new Integer(state));
                }
            } else {
                notifyListeners(EVENT_HIDE_LIST, null); // ボタンバー隠す
            }
        }
    }

    /**
     * Busy means the grid holds an interaction lock or the folder is still animating; back, resume
     * and camera handling wait on this.
     */
    private boolean isAnyBusy() {
        return (gridSprite.isInteractionLocked() || folderSprite.isAnimating());
    }

    /**
     * マガジンスタンド リスナー.
     */
    public class ViewportListener implements BasicSprite.ValueChangeListener {
        @Override
        public void onValues(int max, int position, int viewSize) {
            ScrollIndicatorView arrows = folderView.getNotifySprite();
            arrows.setViewOffset(position);
            arrows.setContentLength(viewSize);
            arrows.setScrollTargetNegated(max);
            arrows.setViewLength(arrows.getViewLength());
        }
    }

    /**
     * Handles grid callbacks; most forward the payload under the same EVENT_ code the folder's
     * callbacks use, so listeners get the same event from either child.
     */
    private class GridCallback implements DeskGridSprite.TabListener {
        @Override
        public void onTabFocused(TabState item) {
            title = item.label;
            if (gestureListener != null) gestureListener.onRelease();
            // Folder state -1 is the no-folder state that getState pairs with STATE_IDLE and
            // STATE_ACTIVE; otherwise the folder is moved to state 2 and its scroll target cleared
            // with -1.
            if (folderSprite.getState() != -1) {
                folderSprite.changeState(2, null);
                folderSprite.scrollToItem(-1);
            }
            notifyListeners(EVENT_TAB_OPEN, item);
        }

        @Override
        public void onItemSelected(int item) {
            // The grid's selection is mirrored into the folder; FolderEventListener.onItemSelected
            // mirrors the other way.
            folderSprite.selectItem(item);
        }

        @Override
        public void onTabOpened(TabState tab) {
            notifyListeners(EVENT_TAB_DETAIL, tab);
        }

        @Override
        public void onTabClosed(TabBookHolder id) {
            notifyListeners(EVENT_TAB_SELECT, id);
        }

        @Override
        public void onTabChanged(TabState tab) {
            notifyListeners(EVENT_TAB_MENU, tab);
        }

        @Override
        public void onInputEnd() {
            folderSprite.endInput();
        }

        @Override
        public void onPause() {
            folderSprite.setHighlighted(false);
        }

        @Override
        public void onResume() {
            // gestureListener is not null-checked here, unlike in the other callbacks, so it must
            // be set before the grid resumes.
            if (!isAnyBusy()) gestureListener.onPress();
        }

        @Override
        public void onStop() {
            folderSprite.stopTabAnimation();
        }

        @Override
        public void onStart() {
            folderSprite.setHighlighted(true);
        }

        @Override
        public void onAnimationStart() {
            folderSprite.startTabAnimation();
        }

        @Override
        public void onAnimationEnd() {
            folderSprite.clearInputLock();
        }

        @Override
        public void onTabLoaded(TabItem item) {
            notifyListeners(EVENT_TAB_CHANGE, item);
        }

        /**
         * Un-pauses the parent tab sprite; the folder callback does the same.
         */
        @Override
        public void onReset() {
            ((TabSprite) getParent()).setPaused(false);
        }

        @Override
        public void onItemZoom(int id) {
            notifyListeners(EVENT_PAGE_CHANGE, id);
        }

        @Override
        public void onItemTap(int id) {
            folderSprite.tapItem(id);
        }

        /**
         * Rebuilds the folder's items and layout in this order: update, collapse, reset, restore.
         */
        @Override
        public void onLayoutChanged() {
            folderSprite.updateItems();
            folderSprite.collapse();
            folderSprite.resetLayout();
            folderSprite.restoreLayout();
        }

        @Override
        public void onRefresh() {
            notifyListeners(EVENT_SHOW_LIST, null);
        }

        @Override
        public void onDone() {
            notifyListeners(EVENT_NEW_TAB, null);
        }

        @Override
        public void onTabShown(TabState item) {
            notifyListeners(EVENT_TAB_EXTRA, item);
        }

        @Override
        public void onTabHidden(TabState item) {
            notifyListeners(EVENT_TAB_LONG, item);
        }

        @Override
        public void onTabAdded(TabState item) {
            notifyListeners(EVENT_TAB_ACTION, item);
        }

        /**
         * Opens the folder with no item position, unlike the grid-state paths that open at the
         * item.
         */
        @Override
        public void onClose() {
            folderSprite.prepareOpen();
            folderSprite.openFolder();
        }

        @Override
        public float[] getTiltAngles() {
            // Gives the grid the tilt angles held in the inherited posValues array.
            return posValues;
        }

        @Override
        public void onTabRemoved(TabState item) {
            notifyListeners(EVENT_TAB_DRAG, item);
        }

    }

    /**
     * フォルダ用リスナー.
     *
     */
    private class FolderCallback implements FolderSprite.FolderEventListener {
        /**
         * Reacts to folder animations by grid state; an open that finishes in grid state 4 starts
         * the item bounce with the same pause-and-resume restart as onItemSettled.
         */
        @Override
        public void onOpenFinished() {
            if (gridSprite.getState() == 4) {
                gridSprite.startItemBounce();
                gridSprite.pauseAnimator();
                gridSprite.resumeAnimator();
            }
        }

        @Override
        public void onCloseFinished() {
            // A close that finishes in grid state 4 closes the folder, and one in state 6 replays
            // the item animation from the start.
            switch (gridSprite.getState()) {
            case 4:
                folderSprite.closeFolder();
                break;
            case 6:
                gridSprite.startItemBounce();
                gridSprite.rewindItemAnimation();
                gridSprite.playItemAnimation();
                break;
            }
        }
    }

    // endregion

    // region FolderListener

    private class FolderEventListener implements FolderSprite.TabPanelCallback {
        @Override
        public void onTabOpened(TabState tab) {
            notifyListeners(EVENT_TAB_DETAIL, tab);
        }

        @Override
        public void onTabClosed(TabBookHolder tab) {
            notifyListeners(EVENT_TAB_SELECT, tab);
        }

        @Override
        public void onTabChanged(TabState tab) {
            notifyListeners(EVENT_TAB_MENU, tab);
        }

        /**
         * Grid input is suspended for the length of a folder drag so the two children do not both
         * react to it; onDragEnd resumes it.
         */
        @Override
        public void onDragStart() {
            dragging2 = true;
            gridSprite.suspendInput();
        }

        @Override
        public void onDragEnd() {
            dragging2 = false;
            gridSprite.resumeInput();
        }

        /**
         * After a tab loads, the grid's selection is cleared with -1.
         */
        @Override
        public void onTabLoaded(TabItem data) {
            notifyListeners(EVENT_TAB_CHANGE, data);
            gridSprite.updateSelection(-1);
        }

        @Override
        public void onTabHidden(TabState tab) {
            notifyListeners(EVENT_TAB_LONG, tab);
        }

        @Override
        public void onRefresh() {
            notifyListeners(EVENT_SHOW_LIST, null);
        }

        @Override
        public void onReset() {
            ((TabSprite) getParent()).setPaused(false);
        }

        @Override
        public void onTabRemoved(TabState tab) {
            notifyListeners(EVENT_TAB_DRAG, tab);
        }

        @Override
        public void onTabShown(TabState tab) {
            notifyListeners(EVENT_TAB_EXTRA, tab);
        }

        @Override
        public void onTabAdded(TabState tab) {
            notifyListeners(EVENT_TAB_ACTION, tab);
        }

        /**
         * Moves the grid to state 9, which getState reports as STATE_SORTING once the folder is in
         * state 1, clears the grid's focused tab and shows its tabs.
         */
        @Override
        public void onTabFocused(TabState tab) {
            title = tab.label;
            if (gestureListener != null) gestureListener.onRelease();
            gridSprite.changeState(9, null);
            gridSprite.setFocusedTab(-1);
            gridSprite.setTabVisible(true);
            notifyListeners(EVENT_TAB_OPEN, tab);
        }

        @Override
        public void onItemSelected(int tab) {
            gridSprite.updateSelection(tab);
        }

        @Override
        public void onInputEnd() {
            gridSprite.clearTabFocus();
        }

        @Override
        public void onResume() {
            // Presses the gesture listener only when neither child is busy; no null check is made
            // here.
            if (!isAnyBusy()) gestureListener.onPress();
        }

        @Override
        public void onScrollChanged(boolean enable) {
            // The folder decides whether the grid may scroll.
            gridSprite.setScrollEnabled(enable);
        }

        @Override
        public void onIdle(){
        }
    }

    // endregion

    // region public_interface

    public void requestSelectedPage() {
        // Pages the model up from the grid's selected position and marks the data dirty, which
        // blocks input until refreshContent runs.
        int position = gridSprite.getGestureHandler().getSelectedPosition();
        folderModel.notifyPageUp(position);
        dataDirty = true;
        postPendingRefresh();
    }

    public void openSelectedFolder() {
        int focus = folderSprite.getController().getFocusPosition();

        // Pages the model down from the folder's focus with a second argument of 4 and marks a
        // folder reload pending.
        folderModel.notifyPageDown(focus, 4);
        reloadPending = true;
        postPendingRefresh();
    }

    public void requestFolderReload() {
        folderSprite.prepareReload();
        reloadPending = true;
        postPendingRefresh();
    }

    public void requestDataRefresh() {
        gridSprite.prepareReload();
        dataDirty = true;
        postPendingRefresh();
    }

    public void reloadFolder() {
        folderSprite.reloadContents();
        reloadPending = true;
        postPendingRefresh();
    }

    /**
     * The selected tab is dismissed in every case, but the data is marked dirty only while secret
     * mode is on.
     */
    public void onSecretRefresh() {
        gridSprite.dismissSelectedTab();
        if (((DeskApp) getContext()).isSecretModeOn()) {
            dataDirty = true;
            postPendingRefresh();
        }
    }

    public void prepareFolder() {
        folderSprite.prepareContents();
    }

    public void closeFolderGrid() {
        folderSprite.closeGrid();
    }

    public void showGridLoading() {
        gridSprite.closeSelectedTab();
    }

    public void onSecretModeChanged() {
        folderSprite.refreshSecretItems();
        if (((DeskApp) getContext()).isSecretModeOn()) {
            reloadPending = true;
            postPendingRefresh();
        }
    }

    public void clearFolderSelection() {
        folderSprite.clearSelection();
    }

    public void unlockInput() {
        inputLocked = false;
    }

    /**
     * The task runs later on the UI thread and reads the flags at that time, not when posted: a
     * pending reload turns the folder's loading state off, otherwise a dirty flag turns the grid's
     * off, and if refreshContent has already cleared both, nothing changes.
     */
    private void postPendingRefresh() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (reloadPending) folderSprite.getController().setLoading(false);
                else if (dataDirty) gridSprite.getGestureHandler().setLoading(false);
            }
        });
    }

    /**
     * Carries the loader's flag into refreshContent, run on the GL thread through runOnGlThread.
     */
    private class DataChangedTask implements Runnable {
        private boolean changed;
        public DataChangedTask(boolean flag) { changed = flag; }
        @Override
        public void run() { refreshContent(changed); }
    }

    /**
     * Carries a scroll amount to scrollBy on the GL thread.
     */
    private class OffsetTask implements Runnable {
        private float offset;
        public OffsetTask(float value) { offset = value; }
        @Override
        public void run() { scrollBy(offset); }
    }

    private void resetSprites() {
        gridSprite.requestRelayout();
        folderSprite.resetLayout();
        requestRedraw();
    }

    /**
     * Advances the model one page on each call, then scrolls the grid in grid states 0 and 1 or
     * the folder in state 2; other states only redraw.
     */
    private void scrollBy(float amount) {
        if (folderModel != null) {
            folderModel.nextPage();
        }
        int state = gridSprite.getState();
        switch (state) {
            case 0:
            case 1:
                gridSprite.scroll(amount);
                break;
            case 2:
                folderSprite.scroll(amount);
                break;
        }
        requestRedraw();
    }

    public void refreshOrder() {
        gridSprite.updateOrder();
    }

    public void refreshSprites() {
        gridSprite.reapplyTappedItem();
        folderSprite.clearFocusSprite();
    }

    public void lockInput() {
        inputLocked = true;
    }

    public boolean isInputLocked() {
        return inputLocked;
    }

    /**
     * True for any combined state but STATE_IDLE, including STATE_ACTIVE, where no folder is open.
     */
    public boolean isInFolderMode() {
        return getState() != STATE_IDLE;
    }

    public void updateGridLayout() {
        gridSprite.notifyTabActivated();
    }

    public void layoutGrid() {
        gridSprite.previewSelectedTab();
    }

    public void syncCurrentFolder() {
        // With no selected index (-1) nothing is selected, but the app is still re-enabled.
        int store = folderModel.getStore().getSelectedIndex();
        if (store != -1) {
            gridSprite.selectShelf(store);
            folderSprite.selectShelf(store);
        }
        ((DeskApp) context).setAllDisable(false);
    }

    public void selectFolder(int pos) {
        // Selects the page in the model and refreshes its tab before moving both children to the
        // same shelf.
        folderModel.selectPage(pos);
        folderModel.refreshTab();
        gridSprite.selectShelf(pos);
        folderSprite.selectShelf(pos);
        ((DeskApp) context).setAllDisable(false);
    }

    public void setSelectedId(String id) {
        selectedId = id;
    }

    public void sendEvent(int type, Object args) {
        notifyListeners(type, args);
    }

    private void restoreSelection() {
        if (folderModel != null) {
            // An id not found in the store gives -1 and leaves the selection as it is.
            int pos = folderModel.getStore().findSlotIndex(selectedId);
            if (pos != -1) {
                selectFolder(pos);
            }
        }
    }

    public String getCurrentPageName() {
        // Only grid state 2 has a page name. The model size is the index into the subscript set,
        // so with a size of 3 and a set of 3 items the bounds check fails and null is returned.
        if (gridSprite.getState() == 2) {
            DataSet rack = folderModel.getStore().getDataSet(DataLoader.SET_SUBSCRIPT);
            int index = folderModel.getSize();
            if (rack != null && index >= 0 && index < rack.getItemCount()) return rack.getRecordAt(index).getTitle();
        }
        return null;
    }

    public void handleBack() {
        // Called through updateMode; STATE_IDLE refreshes the grid's scroll arrows, STATE_SELECTED
        // scrolls the folder to its current item, and other states do nothing.
        switch (getState()) {
            case STATE_IDLE:
                gridSprite.refreshScrollArrows();
                break;
            case STATE_SELECTED:
                folderSprite.scrollToCurrent();
                break;
        }
    }

    public void resetFolderState() {
        // Clears the model focus, returns the grid, empties the folder's shelf and re-enables the
        // app.
        folderModel.setFocus(folderModel.getPosition(), -1);
        gridSprite.returnToGrid();
        folderSprite.clearShelf();
        ((DeskApp) context).setAllDisable(false);
    }

    public DeskGridSprite getGridSprite() {
        return gridSprite;
    }

    public FolderSprite getFolderSprite() {
        return folderSprite;
    }

    public OverlayView getFolderView() {
        return folderView;
    }

    public void handleFolderCommit() {
        // Folder states 1 and 2 put the grid into select mode and open the folder, -1 resets the
        // grid, and any other state presses the gesture listener. Input is unblocked on both
        // children in every case.
        int state = folderSprite.getState();
        if (state == 1) {
            gridSprite.enterSelectMode();
            folderSprite.startFolderOpen();
        } else if (state == -1) {
            gridSprite.resetToGrid();
        } else if (state == 2) {
            gridSprite.enterSelectMode();
            folderSprite.startFolderOpen();
        } else {
            if (gestureListener != null) gestureListener.onPress();
        }
        folderSprite.clearInputLock();
        gridSprite.setInputBlocked(false);
    }

    public void finishFolderEdit() {
        // Only in grid state 2 are the folder items rebuilt and the grid brought back from the
        // folder.
        if (gridSprite.getState() == 2) {
            folderSprite.updateItems();
            folderSprite.collapse();
            gridSprite.returnFromFolder();
        }
    }

    public void stopScroll() {
        gridSprite.cancelScroll();
        // The folder's scroll is cancelled only when it owns scrolling, in STATE_SELECTED.
        if (getState() == STATE_SELECTED) folderSprite.cancelScroll();
    }

    public void requestGridReload() {
        gridSprite.openSelectedTab();
        dataDirty = true;
        postPendingRefresh();
    }

    private void updateMode(int mode) {
        // Parent selected index 1 or 2 refreshes the arrows through handleBack; any other index
        // clears both arrow icons.
        if (mode != 1 && mode != 2) {
            folderView.setArrowIcons(0, 0);
        } else {
            handleBack();
        }
    }

    @Override
    public boolean onBack() {
        // STATE_ACTIVE, STATE_EDITING and STATE_SORTING commit through handleFolderCommit.
        // STATE_SELECTED returns true even when busy, so the back press is consumed and ignored.
        // Other states return false and leave the press to the caller.
        switch (getState()) {
        case STATE_ACTIVE:
            handleFolderCommit();
            return true;
        case STATE_SELECTED:
            // Disables the app, collapses the folder and drives the grid into state 5 with its
            // shelf item raised; onItemSettled and onItemHidden continue from there, and
            // onItemReturned re-enables the app.
            if (!gridSprite.isInteractionLocked() && !folderSprite.isAnimating() && !dragging2) {
                ((DeskApp) context).setAllDisable(true);
                folderSprite.updateItems();
                folderSprite.collapse();
                folderSprite.setFocusedIndex(-1);
                gridSprite.onBack();
                gridSprite.changeState(5, null);
                gridSprite.raiseItem(gridSprite.getShelfIndex());
                notifyListeners(EVENT_RAISE_END, null);
            }
            return true;
        case STATE_EDITING:
            handleFolderCommit();
            return true;
        case STATE_SORTING:
            handleFolderCommit();
            return true;
        default:
            return false;
        }
    }

    // endregion

    // region Sprite

    @Override
    public void onSurfaceChanged(RenderTarget renderObj, int width, int height) {
        // The surface width and height reach applyViewOffset as its offset and scale arguments;
        // the overlay is sized before the children, and the layout is updated last.
        applyViewOffset(width, height);
        gridSprite.onSurfaceChanged(renderObj, width, height);
        folderSprite.onSurfaceChanged(renderObj, width, height);
        updateLayout();
    }

    public final void applyViewOffset(float offset, float scale) {
        // The overlay's own scale is put back to 1 whenever it is resized.
        folderView.setViewSize(offset, scale);
        folderView.setScale(1.0F);
        requestRedraw();
    }

    @Override
    public void changeState(int state, Object args) {
    }

    /**
     * Both children get the same distance.
     */
    @Override
    public void setDistance(int distance) {
        gridSprite.setDistance(distance);
        folderSprite.setDistance(distance);
    }

    /**
     * Rebuilds both children after a data load and reconciles the selected shelf. The work depends
     * on the combined state taken before the rebuild. It then refreshes the indicator, closes the
     * progress dialog, turns on loading displays for pending work and clears the pending flags.
     * gotoFirst becomes true when the idle path resets a changed data set.
     */
    protected void refreshContent(Boolean gotoFirst) {
        if ("Tab1".equals(getName())) {
            sendEvent(5, folderModel.createTabInfo());
        }
        GridItemFactory gridItemSet = gridSprite.getItemSet();
        gridItemSet.getItemList();
        // The grid's item set is cleared before its layout count is taken from the list size.
        gridItemSet.onClear();
        gridSprite.getLayout().setItemCount(gridItemSet.getItemList().size());
        FolderGrid itemSetFav = folderSprite.getItemSet();
        itemSetFav.getItemList();

        // Captured before the rebuild changes child states; later checks use both this value and
        // fresh getState() calls.
        int state = this.getState();
        // The app's changed flag is read and then cleared with afterDataChanged, so only this
        // refresh sees it.
        boolean invalidate = ((DeskApp) getContext()).isDataChanged();
        ((DeskApp) getContext()).afterDataChanged();

        if (dataDirty) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    gridSprite.getGestureHandler().setLoading(true);
                }
            });
        }
        // Shelf index the store holds for this model's position, compared with the grid's shelf
        // when both are set (not -1).
        int shelf = folderModel.getStore().getSelectedIndexFor(folderModel.getPosition());
        boolean invalidate2 = false;
        if (shelf != -1 && gridSprite.getShelfIndex() != -1) {
            if (shelf != gridSprite.getShelfIndex()) {
                // 表示棚と選択位置が食い違った場合
                gridSprite.setShelfIndex(shelf);
                invalidate2 = true;
            }
        }

        switch (state) {
            case STATE_IDLE:
                // 500 is passed as the grid's animate-in argument while it is shown; hidden grids
                // update their items directly.
                if (gridSprite.isShown()) {
                    gridSprite.animateIn(500);
                } else {
                    gridSprite.updateItems();
                }
                // On changed data the store's flags are refreshed and the tab reset to the grid.
                // dataDirty is cleared here, and gotoFirst is forced so the button bar is shown
                // later.
                if (dataDirty || invalidate) {
                    folderModel.getStore().refreshSelectedFlag();
                    resetFolderState();
                    dataDirty = false;
                    gotoFirst = true;
                }
                break;

            case STATE_ACTIVE:
                if (gridSprite.isShown()) {
                    gridSprite.animateIn(500);
                } else {
                    gridSprite.updateItems();
                }
                break;

            case STATE_SELECTED:
            case STATE_CLOSING:
                // The folder items are rebuilt and counted before the shelf is reconciled, so the
                // layout matches the new data.
                itemSetFav.rebuild();
                folderSprite.getLayout().setItemCount(itemSetFav.getItemList().size());

                if (invalidate2) {
                    gridSprite.scrollToShelf(shelf);
                }
                if (dataDirty || invalidate) {
                    folderModel.getStore().refreshSelectedFlag();
                    syncCurrentFolder();
                }

                // With nothing pending, a store with no selection (-1) returns to the grid, and a
                // grid that lost its folder selection is synced back.
                if (!reloadPending && !dataDirty) {
                    if (folderModel.getStore().getSelectedIndex() == -1) {
                        resetFolderState();
                    } else if (!gridSprite.isFolderSelected()) {
                        syncCurrentFolder();
                    }
                    folderSprite.updateItems();
                } else {
                    syncCurrentFolder();
                    // When refreshSelectedFlag returns false, input is locked and the grid is
                    // driven into state 5 with its shelf item placed, false being the second
                    // argument; inputLocked stays set until onItemReturned.
                    if (folderModel.getStore().refreshSelectedFlag() == false) {
                        lockInput();
                        gridSprite.onBack();
                        gridSprite.changeState(5, null);
                        gridSprite.placeItem(gridSprite.getShelfIndex(), false);
                        gridSprite.resumeInput();
                        folderSprite.clearInputLock();
                    }
                    folderSprite.updateItems();
                    dataDirty = false;
                }
                // A changed data set ends in the grid even after the steps above.
                if (invalidate) resetFolderState();
                break;

            case STATE_EDITING:
                itemSetFav.rebuild();
                folderSprite.refreshFocus();
                folderSprite.getLayout().setItemCount(itemSetFav.getItemList().size());
                if (gridSprite.isShown()) {
                    gridSprite.animateIn(500);
                } else {
                    gridSprite.updateItems();
                }
                break;

            case STATE_SORTING:
                itemSetFav.rebuild();
                folderSprite.refreshFocus();
                folderSprite.getLayout().setItemCount(itemSetFav.getItemList().size());
                break;

            // An opening tab follows the corrected shelf and then resets to the grid.
            case STATE_OPENING:
                if (invalidate2) {
                    gridSprite.scrollToShelf(shelf);
                }
                resetFolderState();
                break;
        }

        // Runs for every state: relayout, redraw, clear the grid's pending focus and sync the
        // folder's focus.
        resetSprites();
        gridSprite.clearPendingFocus();
        folderSprite.syncFocus();

        GridItemFactory itemSet = gridSprite.getItemSet();
        // A locked first grid item sends any non-idle tab back to the grid.
        if (itemSet.isFirstItemLocked() && getState() != STATE_IDLE) {
            resetFolderState();
        }

        if (selectionPending) {
            if (selectedId != null) restoreSelection();
            selectionPending = false;
        }

        // Only the tab the active parent is snapped on refreshes its indicator and may send the
        // show event.
        if ((((DeskTabSprite) getParent()).isActive())
                && ((((DeskTabSprite) getParent()).getSnapIndex() == folderModel.getPosition()))) {
            switch (getState()) {
            case STATE_IDLE:
            case STATE_ACTIVE:
                gridSprite.notifyViewportChanged();
                break;

            case STATE_SELECTED:
            case STATE_SORTING:
            case STATE_EDITING:
                folderSprite.updateScrollBounds();
                break;

            default:
                break;
            }
            if (gotoFirst) sendToggleEvent(gotoFirst);
        }

        // Editing and active use the current state, but idle is taken from the state captured
        // before the refresh.
        if (getState() == STATE_EDITING || getState() == STATE_ACTIVE
                || state == STATE_IDLE) {
            ((DeskApp) context).closeProgressDialog();
        }

        // The folder's loading display is turned on from the UI thread, and reloadPending is
        // cleared at once so input is accepted again.
        if (reloadPending) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    folderSprite.getController().setLoading(true);
                }
            });
            reloadPending = false;
        }

        refreshSprites();
        folderSprite.clearNeedsRefresh();
        // The arrows follow the parent's selected index, as in updateLayout.
        updateMode(((TabSprite) getParent()).getSelectedIndex());
    }

    @Override
    public void setFade(float value, boolean flag) {
        gridSprite.setFade(value, flag);
        folderSprite.setFade(value, flag);
    }

    @Override
    public void onSensorChanged(RenderTarget renderObj, SensorEvent event) {
        gridSprite.onSensorChanged(renderObj, event);
        folderSprite.onSensorChanged(renderObj, event);
    }

    @Override
    public void onSurfaceCreated(RenderTarget renderObj, GL11 gl) {
        gridSprite.onSurfaceCreated(renderObj, gl);
        folderSprite.onSurfaceCreated(renderObj, gl);
    }

    /** The grid is drawn first and the open folder over it. */
    @Override
    public void onDraw(RenderTarget renderObj, GL11 gl) {
        gridSprite.onDraw(renderObj, gl);
        folderSprite.onDraw(renderObj, gl);
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        // Returning false while locked or pending leaves the event unhandled by this tab.
        if (inputLocked || reloadPending || dataDirty)
            return false;
        // The display mode is set from the forced font on every touch: id 1 gives mode 1, any
        // other id mode 0.
        int font = FontSettings.getForcedFontId(getContext());
        if(font == 1){
            DeskAppUtil.setDisplayMode(1);
        } else {
            DeskAppUtil.setDisplayMode(0);
        }

        // Both children see every event, and |= is used so the folder gets it even when the grid
        // consumed it.
        boolean result = gridSprite.onTouch(event);
        result |= folderSprite.onTouch(event);

        // In STATE_IDLE and STATE_ACTIVE a moving grid reports EVENT_GESTURE_LEFT when it can
        // scroll up, else EVENT_GESTURE_RIGHT when flinging; in other states a moving folder
        // reports EVENT_FLICK_UP or EVENT_FLICK_DOWN.
        if (getState() == STATE_IDLE || getState() == STATE_ACTIVE) {
            if (gridSprite.isMoving()) {
                if (gridSprite.canScrollUp()) {
                    notifyListeners(EVENT_GESTURE_LEFT, null);
                } else if (gridSprite.isFlinging()) {
                    notifyListeners(EVENT_GESTURE_RIGHT, null);
                }
            }
        } else {
            if (folderSprite.isMoving()) {
                if (folderSprite.canScrollUp())
                    notifyListeners(EVENT_FLICK_UP, null);
                else if (folderSprite.canScrollDown())
                    notifyListeners(EVENT_FLICK_DOWN, null);
            }
        }

        return result;
    }

    @Override
    public Object getSelectedItem() {
        DataItem item = null;
        // STATE_ACTIVE and STATE_EDITING index the model's current data set with the grid's input
        // state; STATE_SORTING indexes the open subscript set with the folder's controller index;
        // other states return null.
        switch (getState()) {
        case STATE_ACTIVE:
        case STATE_EDITING:
            int index = gridSprite.getInputState();
            DataSet dataSet = folderModel.getStore().getDataSet(folderModel.getPosition());
            item = dataSet.getItem(index);
            break;

        case STATE_SORTING:
            int index2 = folderSprite.getControllerIndex();
            DataSet is2 = folderModel.getStore().getDataSet(DataLoader.SET_SUBSCRIPT_OPEN);
            item = is2.getItem(index2);
            break;
        }
        return item;
    }

    @Override
    public LayoutItem getLayout() {
        return null;
    }

    @Override
    public void onActivate() {
        gridSprite.onActivate();
        folderSprite.onActivate();
    }

    @Override
    public void onDeactivate() {
        gridSprite.onDeactivate();
        folderSprite.onDeactivate();
    }

    @Override
    public void reloadTextures() {
        gridSprite.reloadTextures();
        folderSprite.reloadTextures();
    }

    @Override
    public void pauseRendering() {
        gridSprite.pauseRendering();
        folderSprite.pauseRendering();
    }

    @Override
    public void setDepth(int depth) {
        gridSprite.setDepth(depth);
        folderSprite.setDepth(depth);
    }

    @Override
    public void cancelScroll() {
    }

    @Override
    public void scroll(float amount) {
        // Scrolling is queued to the GL thread, where scrollBy also advances the model page.
        runOnGlThread(new OffsetTask(amount));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void releaseGl(RenderTarget renderObj, GL11 gl) {
        // The folder's GL resources are released before the grid's.
        folderSprite.releaseGl(renderObj, gl);
        gridSprite.releaseGl(renderObj, gl);
    }

    @Override
    public void reset() {
        // The shelf's own tracks are rebuilt too: the tab ring plays them right after a reset.
        super.reset();
        gridSprite.reset();
        folderSprite.reset();
    }

    @Override
    public void setGestureListener(BasicSprite.PressListener listener) {
        // Stored by the base class as gestureListener, which the callbacks press and release, and
        // passed on to both children.
        super.setGestureListener(listener);
        gridSprite.setGestureListener(listener);
        folderSprite.setGestureListener(listener);
    }

    @Override
    public void setListener(BasicSprite.SpriteStateListener callback) {
        // The state listener goes to the children only, not to the base class.
        gridSprite.setListener(callback);
        folderSprite.setListener(callback);
    }

    @Override
    public void destroy() {
        // The model listener goes first so no data callback arrives after the children are gone.
        // getState then reports STATE_CLOSED, while the other methods still dereference the
        // children directly.
        folderModel.removeListener();
        gridSprite.destroy();
        folderSprite.destroy();
        gridSprite = null;
        folderSprite = null;
        super.destroy();
    }

    @Override
    public float getScrollPosition() {
        float out = gridSprite.getScrollPosition();
        // The folder's position replaces the grid's only in STATE_SELECTED.
        if (getState() == STATE_SELECTED) {
            out = folderSprite.getScrollPosition();
        }
        return out;
    }

    @Override
    public float getScrollRange() {
        // Chosen by grid state as in scrollBy: 0 and 1 give the grid's range, 2 the folder's, and
        // other states 0.
        int s = gridSprite.getState();
        float ret = 0;
        switch(s) {
            case 0:
            case 1:
                ret = gridSprite.getScrollRange();
                break;
            case 2:
                ret = folderSprite.getScrollRange();
                break;
        }
        return ret;
    }

    @Override
    public int hitTest(int x, int y) {
        return 0;
    }

    @Override
    public void onPaused() {
    }

    @Override
    public void onResumed() {
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void prepareReload() {
    }

    @Override
    public void updateLayout() {
        // In STATE_IDLE the grid order is refreshed before both layouts update.
        if (getState() == STATE_IDLE) refreshOrder();
        gridSprite.updateLayout();
        folderSprite.updateLayout();
        refreshSprites();
        updateMode(((TabSprite) getParent()).getSelectedIndex());
    }

    @Override
    public void onHide() {
        // Hiding disables both children and sets the grid zoom to 1 with no pressed index; onShow
        // restores them with zoom 0.
        gridSprite.setGridEnabled(false);
        folderSprite.setInteractive(false);
        gridSprite.setZoomScale(1.0f);
        gridSprite.setPressedIndex(-1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true while locked or pending consumes the key. Otherwise an active grid
        // gesture gets it first, then a visible folder controller.
        if (inputLocked || reloadPending || dataDirty) return true;
        if (gridSprite.isGestureActive()) {
            return gridSprite.onKeyDown(keyCode, event);
        }
        if (folderSprite.isControllerVisible()) {
            return folderSprite.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    public boolean update(RenderTarget surface, float height) {
        // The base update runs with the frame time, then visibility follows the shared animator:
        // alpha 0 hides this sprite and both children through setVisible.
        boolean result = update(surface.getFrameTime());
        if (animator.getAlpha() == 0) {
            setVisible(false);
        } else {
            setVisible(true);
        }
        result |= gridSprite.onUpdate(surface, height);
        result |= folderSprite.onUpdate(surface, height);
        // The overlay's focus and scale are reset every frame after the children update.
        folderView.setFocused(false);
        folderView.setScale(1.0f);
        return result;
    }

    @Override
    public void onDestroyed() {
    }

    @Override
    public void resetZoom() {
        gridSprite.resetZoom();
        notifyListeners(EVENT_HIDE_LIST, null);
    }

    @Override
    public void onShow() {
        gridSprite.setZoomScale(0.0F);
        gridSprite.setGridEnabled(true);
        folderSprite.setInteractive(true);
        if (isShown()) {
            gridSprite.clearPendingFocus();
            gridSprite.updateSelection(-1);
        }
    }

    @Override
    public void notifyPage() {
        // Sends the model's tab info as event 5, as refreshContent does for "Tab1".
        sendEvent(5, folderModel.createTabInfo());
    }

    @Override
    public void onDisplayEvent(RenderTarget renderObj, RenderTarget.DisplayEvent displayEvent) {
    }

    @Override
    public int getState() {
        // After destroy the children are null and the tab reports STATE_CLOSED.
        if (gridSprite == null || folderSprite == null) return STATE_CLOSED;

        int grid = gridSprite.getState();
        int favorite = folderSprite.getState();

        // The pair checks come first; grid states 3, 4 and 7 then give STATE_CLOSING and 5, 6 and
        // 8 STATE_OPENING whatever the folder is in. Any other pair, such as grid 1 with folder 0,
        // falls through to STATE_CLOSED.
        if (grid == 0 && favorite == -1) return STATE_IDLE;
        if (grid == 1 && favorite == -1) return STATE_ACTIVE;
        if (grid == 2 && favorite == 0) return STATE_SELECTED;
        if (grid == 1 && favorite == 2) return STATE_EDITING;
        if (grid == 9 && favorite == 1) return STATE_SORTING;
        if (grid == 3 || grid == 4 || grid == 7) return STATE_CLOSING;
        if (grid == 5 || grid == 6 || grid == 8) return STATE_OPENING;

        return STATE_CLOSED;
    }

    public void setDragEnabled(boolean flag) {
        gridSprite.setDragEnabled(flag);
        folderSprite.setDragEnabled(flag);
    }

    @Override
    public void setVisible(boolean flag) {
        super.setVisible(flag);
        gridSprite.setVisible(flag);
        folderSprite.setVisible(flag);
    }

    @Override
    public void setName(String n) {
        this.name = n;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void onAttach() {
    }

    public void sendToggleEvent(boolean flag) {
        // Nothing is sent unless the parent's mode flags contain every STATE_FLING bit and this
        // tab is active; then true shows the list and false hides it.
        int state = ((TabSprite) getParent()).getModeFlags();
        if ((state & TabSprite.STATE_FLING) != TabSprite.STATE_FLING) return;
        if (active) {
            if (flag) {
                notifyListeners(EVENT_SHOW_LIST, null);
            } else {
                notifyListeners(EVENT_HIDE_LIST, null);
            }
        }
    }

    @Override
    public synchronized void onDataLoaded(final DataLoader data, final boolean flag) {
        runOnGlThread(new DataChangedTask(flag));
    }

    @Override
    public boolean isExclusive() {
        return false;
    }

    @Override
    public void onSpriteActivated(BasicSprite v) {
        // Each tab is told which sprite is in front; the one that matches refreshes the indicator
        // from the folder, or from the grid in STATE_IDLE and STATE_ACTIVE.
        active = this.equals(v);
        if (active) {
            if (getState() != STATE_IDLE && getState() != STATE_ACTIVE) {
                folderSprite.updateScrollBounds();
            } else {
                gridSprite.notifyViewportChanged();
            }
        }
    }

    @Override
    public void zoomOut(boolean repaint) {
        gridSprite.zoomOut(repaint);
        // The indicator is refreshed and the list shown only when repainting the active tab.
        if (active && repaint) {
            gridSprite.notifyViewportChanged();
            notifyActivated();
        }
    }

    public void notifyActivated() {
        if (active) {
            notifyListeners(EVENT_SHOW_LIST, null);
        }
    }

// endregion

    @Override
    public void update2() {
        gridSprite.update2();
        folderSprite.update2();
    }

    /** The tab's scroll level is restored through the render queue, as scroll does. */
    @Override
    public void onLevelChanged(float level) {
        scroll(level);
    }

    /** The size mode of the desk is passed to both layouts. */
    @Override
    public void onStateChanged(int mode) {
        gridSprite.onStateChanged(mode);
        folderSprite.onStateChanged(mode);
    }

    @Override
    public int getValueFor(int key, int mode) {
        return 0;
    }

    @Override
    public float getLevelValue() {
        return getScrollPosition();
    }

    @Override
    public LayoutItem getItem() {
        return gridSprite.getItem();
    }

    @Override
    public void onEvent(int event, Object param) {
        // Events from the parent are passed to changeState with their parameter.
        changeState(event, param);
    }

    @Override
    public void onTouchUp() {
        gridSprite.onTouchUp();
        folderSprite.onTouchUp();
    }

    @Override
    public void onTouchDown() {
        // A new touch stops any running scroll in the grid and, in STATE_SELECTED, in the folder.
        stopScroll();
    }

    @Override
    public void onKey(int key) {
        gridSprite.onKey(key);
        folderSprite.onKey(key);
    }

    /** The desk reads the shelf's combined state under this name. */
    @Override
    public int getCount() {
        return getState();
    }

    @Override
    public float getProgress() {
        return getScrollPosition();
    }

    @Override
    public void onRecycle() {
    }

    /** The desk's back handling for this tab. */
    @Override
    public boolean isEnabled() {
        // Calling this runs onBack with its effects, such as committing or closing the folder.
        return onBack();
    }

    @Override
    public void onDispose() {
    }

        /**
         * Marks the ready flag once the parent reports readiness.
         */
        @Override public void onReady() { ready = true; }
        /**
         * Book changes take the same path as model data loads, through onDataLoaded.
         */
        @Override public void onBookChanged(DataLoader loader, boolean flag) { onDataLoaded(loader, flag); }
        @Override public String getTabTitle() { return getTitle(); }
        /** The ring tells every tab which tab is now in front. */
        @Override public void attach(BasicSprite selected) { onSpriteActivated(selected); }
        /** The shelf's menu entries act in DeskTabSprite's shelf branch. */
        @Override public void update() {}
        /** The menu's open entry opens the book the grid holds. */
        @Override public void openSelectedItem() { gridSprite.openSelectedItem(); }
        /** The tab ring hands the shown tab its touches here. */
        @Override public boolean onTouchEvent(MotionEvent event) { return onTouch(event); }
        /** Told with every tab, the shelf shows its books again as refreshCurrentTab does. */
        @Override public void onTouch() { refreshSprites(); }
        @Override public boolean isSelected() { return false; }
        @Override public void resetTab() {}
        @Override public void hide() {}
        /**
         * Returns the item that getSelectedItem picks for the current combined state, or null.
         */
        @Override public Object getData() { return getSelectedItem(); }
        @Override public void setSelected(boolean selected) {}
        @Override public void onRefresh() {}
        @Override public void setTitle(String title) {}
    /**
     * Delegates to requestFolderReload, so it prepares a folder reload and sets reloadPending.
     */
    public void requestGridClose() { requestFolderReload(); }
    /**
     * Follows visibility, which update sets from the shared animator's alpha.
     */
    public boolean isShown() { return isVisible(); }
}
