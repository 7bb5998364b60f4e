/*
 * Owns one MenuManageView and decides when it appears. It also answers the view's callbacks and
 * sets up option-menu item state before the option menu opens. The constructor registers with the
 * MenuManager singleton, wires the view listener, creates an activity key callback and builds its
 * own gesture detector; destroy undoes each of these. The host feeds touches to handleTouch, where
 * each ACTION_DOWN clears the multiTouch flag and the list of pending TapGestureDetectors. An
 * automatic show then comes either from this presenter's own centre-zone single tap, when no
 * detector registered, or from onDetectorDone, when the last pending detector finishes unhandled.
 * requestShow is the gate both paths pass through.
 */
package jp.co.welrirel.xmdf.xmdfng.menu;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.ViewerContext;
import jp.co.welrirel.xmdf.xmdfng.db.SettingsManager;
import jp.co.welrirel.xmdf.xmdfng.util.ActivityCallbacks;
import jp.co.welrirel.xmdf.xmdfng.util.DialogUtil;
import jp.co.welrirel.xmdf.xmdfng.util.TouchController;
import jp.co.welrirel.xmdf.xmdfng.util.TouchFilteringGestureDetector;

public class MenuPresenter implements MenuItemIds {
    /**
     * Only mode 0 is treated specially in this class. Any other mode turns off auto title hide and
     * the option menu, and lets the controller answer the menu and back keys.
     */
    public static final int MODE_ALT = 1;
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_SECOND = 2;
    public static final int MODE_THIRD = 3;
    static final int STATE_ACTIVE = 2;
    static final int STATE_NONE = 0;
    static final int STATE_PENDING = 1;
    /**
     * Comes from the constructor. It gates only automatic requests, those made with
     * requestShow(1).
     */
    private boolean allowAutoShow = true;
    private boolean bookmarkEnabled = true;
    private Context context;
    /**
     * TapGestureDetectors that saw the current gesture's down but have not yet reported a
     * confirmed tap. The list is cleared on each down in handleTouch and in destroy.
     */
    private ArrayList<MenuManager.TapGestureDetector> detectors = new ArrayList<>();
    private boolean enabled = true;
    private MenuEventHandler eventHandler;
    /**
     * The presenter's own detector. handleTouch feeds it only while the menu is hidden and the
     * presenter is enabled.
     */
    GestureDetector gestureDetector = null;
    private boolean extraEnabled = true;
    /**
     * onStart runs when a show proceeds and onFinish runs when the menu hides. The callback is
     * unregistered in destroy.
     */
    private ActivityCallbacks.Callback keyHandle;
    private MenuManageView.MenuEventListener menuEventListener = new MenuManageView.MenuEventListener() {
        @Override
        public boolean onOptionsRequested() {
            if (MenuPresenter.this.optionMenuController != null) {
                return MenuPresenter.this.optionMenuController.allowsBack();
            }
            return true;
        }

        @Override
        public void onHideMenu() {
            if (MenuPresenter.this.keyHandle != null) {
                MenuPresenter.this.keyHandle.onFinish();
            }
            if (MenuPresenter.this.eventHandler != null) {
                MenuPresenter.this.eventHandler.onHideMenu();
            }
        }

        @Override
        public boolean onMenuKeyPressed() {
            // In mode 0 both key handlers return false without asking the controller. In other
            // modes the controller decides, and with no controller the answer is false.
            if (MenuPresenter.this.getMenuMode() == 0) {
                return false;
            }
            if (MenuPresenter.this.optionMenuController != null) {
                return MenuPresenter.this.optionMenuController.allowsHide();
            }
            return false;
        }

        @Override
        public boolean onBackKeyPressed() {
            if (MenuPresenter.this.getMenuMode() == 0) {
                return false;
            }
            if (MenuPresenter.this.optionMenuController != null) {
                return MenuPresenter.this.optionMenuController.allowsShow();
            }
            return false;
        }

        @Override
        public void onMenuDismissed() {
            if (MenuPresenter.this.eventHandler != null) {
                MenuPresenter.this.eventHandler.onMenuDismissed();
            }
        }

        @Override
        public boolean onShowMenu() {
            boolean proceed;
            // With no handler the show proceeds. The keyboard is hidden and keyHandle starts only
            // when it proceeds.
            if (MenuPresenter.this.eventHandler != null) {
                proceed = MenuPresenter.this.eventHandler.onShowMenu();
            } else {
                proceed = true;
            }
            if (proceed) {
                DialogUtil.hideKeyboard(MenuPresenter.this.menuView);
                if (MenuPresenter.this.keyHandle != null) {
                    MenuPresenter.this.keyHandle.onStart();
                }
            }
            return proceed;
        }

        @Override
        public boolean onPrepareOptionMenu(OptionMenuController.MenuItemBuilder builder) {
            boolean success;
            if (MenuPresenter.this.eventHandler != null) {
                success = MenuPresenter.this.eventHandler.onPrepareOptionMenu(builder);
            } else {
                success = true;
            }
            // Later calls override earlier ones for the same id. For example, item 3 is unchecked
            // here when optionItemsEnabled is false, but the bookmark lookup below sets it again,
            // so the lookup decides item 3.
            if (!MenuPresenter.this.optionItemsEnabled) {
                builder.setItemChecked(12, false);
                builder.setItemChecked(3, false);
            }
            if (!MenuPresenter.this.bookmarkEnabled) {
                builder.setItemChecked(14, false);
            } else {
                builder.setItemChecked(14, true);
            }
            // Item 3 follows whether any entries exist for the current path.
            InfoEntry[] infoEntry = BookmarkDao.listByContentsId(MenuPresenter.this.context, ViewerContext.getInstance().getCurrentPath(), 1);
            if (infoEntry == null || infoEntry.length == 0) {
                builder.setItemChecked(3, false);
            } else {
                builder.setItemChecked(3, true);
            }
            // Item 4 is checked on every prepare.
            builder.setItemChecked(4, true);
            if (!MenuPresenter.this.searchEnabled) {
                builder.setItemChecked(13, false);
            } else {
                builder.setItemChecked(13, true);
            }
            // Any non-zero orientation lock value selects the "on" title.
            if (SettingsManager.getInstance().getOrientationLock() != 0) {
                builder.setItemTitleRes(24, ResourceIds.StringIds.menu_item_24_on);
            } else {
                builder.setItemTitleRes(24, ResourceIds.StringIds.menu_item_24_off);
            }
            if (!MenuPresenter.this.extraEnabled) {
                builder.setItemChecked(10, false);
            }
            // The handler builds last, so it can override every state set above. It runs only when
            // its own prepare returned true, and that same result goes back to the caller.
            if (!(MenuPresenter.this.eventHandler == null || !success)) {
                MenuPresenter.this.eventHandler.buildOptionMenu(builder);
            }
            return success;
        }

        @Override
        public boolean onMenuItemSelected(int itemId) {
            if (MenuPresenter.this.eventHandler != null) {
                return MenuPresenter.this.eventHandler.onOptionItemSelected(itemId);
            }
            return false;
        }

        @Override
        public void onDeskItemSelected(OptionMenuController.MenuItemBuilder builder) {
            // The arguments are title, icon, group, id and order. Group 0 holds ids 10, 11 and 13;
            // group 1 holds 0, 1, 2, 3 and 12; group 2 holds 20, 23 and 21. Within a group, order
            // is the last argument.
            builder.addItem(ResourceIds.StringIds.menu_item_10, ResourceIds.DrawableIds.menu_icon_10, 0, 10, 1);
            builder.addItem(ResourceIds.StringIds.menu_item_11, ResourceIds.DrawableIds.menu_icon_11, 0, 11, 2);
            builder.addItem(ResourceIds.StringIds.menu_item_13, ResourceIds.DrawableIds.menu_icon_13, 0, 13, 3);
            builder.addItem(ResourceIds.StringIds.menu_item_0, ResourceIds.DrawableIds.menu_icon_0, 1, 0, 0);
            builder.addItem(ResourceIds.StringIds.menu_item_1, ResourceIds.DrawableIds.menu_icon_1, 1, 1, 1);
            builder.addItem(ResourceIds.StringIds.menu_item_2, ResourceIds.DrawableIds.menu_icon_2, 1, 2, 2);
            builder.addItem(ResourceIds.StringIds.menu_item_3, ResourceIds.DrawableIds.menu_icon_3, 1, 3, 3);
            builder.addItem(ResourceIds.StringIds.menu_item_12, ResourceIds.DrawableIds.menu_icon_12, 1, 12, 4);
            builder.addItem(ResourceIds.StringIds.menu_item_20, ResourceIds.DrawableIds.menu_icon_20, 2, 20, 1);
            builder.addItem(ResourceIds.StringIds.menu_item_23, ResourceIds.DrawableIds.menu_icon_23, 2, 23, 2);
            builder.addItem(ResourceIds.StringIds.menu_item_21, ResourceIds.DrawableIds.menu_icon_21, 2, 21, 3);
        }
    };
    private MenuManageView menuView;
    /**
     * Becomes true on two or more pointers, on a handled click, or on a handled detector tap. It
     * blocks automatic shows until the next ACTION_DOWN resets it.
     */
    private boolean multiTouch = false;
    private MenuStateListener optionMenuController;
    private boolean optionItemsEnabled = true;
    private boolean searchEnabled = true;
    private boolean suspended = false;

    public interface MenuStateListener {
        boolean allowsBack();

        boolean allowsHide();

        boolean allowsShow();

        void onMenuHidden();
    }

    public interface MenuEventHandler {
        void buildOptionMenu(OptionMenuController.MenuItemBuilder menuItemBuilder);

        boolean isShowBlocked();

        void onHideMenu();

        boolean onOptionItemSelected(int i);

        boolean onPrepareOptionMenu(OptionMenuController.MenuItemBuilder menuItemBuilder);

        boolean onShowMenu();

        void onMenuDismissed();
    }

    public void setExtraEnabled(boolean enabled) {
        this.extraEnabled = enabled;
    }

    public void setSearchEnabled(boolean enabled) {
        this.searchEnabled = enabled;
    }

    public void setBookmarkEnabled(boolean enabled) {
        this.bookmarkEnabled = enabled;
    }

    public void setOptionItemsEnabled(boolean enabled) {
        this.optionItemsEnabled = enabled;
    }

    public void setExchangeShown(boolean isShown) {
        if (this.menuView != null) {
            this.menuView.setIsShowExchange(isShown);
        }
    }

    /**
     * Mode 0 enables auto title hide and the option menu; any other value disables both.
     */
    public void setMenuMode(int mode) {
        if (this.menuView != null) {
            this.menuView.setMenuMode(mode);
            if (mode == 0) {
                this.menuView.setIsEnableAutoTitleHide(true);
                this.menuView.setIsShowOptionMenu(true, false);
                return;
            }
            this.menuView.setIsEnableAutoTitleHide(false);
            this.menuView.setIsShowOptionMenu(false, false);
        }
    }

    public void setOptionMenuController(MenuStateListener controller) {
        this.optionMenuController = controller;
    }

    public void setTitle(String title) {
        if (this.menuView != null) {
            this.menuView.setTitleText(title);
        }
    }

    /**
     * Requires enabled, a view, and no host block. Mode 1 additionally needs allowAutoShow. For
     * example, with allowAutoShow false, requestShow(1) does nothing while showMenu's
     * requestShow(0) still shows.
     */
    void requestShow(int mode) {
        if (this.enabled && this.menuView != null && !isHostBlocking()) {
            if (mode != 1 || this.allowAutoShow) {
                this.menuView.showMenu();
            }
        }
    }

    public void showMenu() {
        requestShow(0);
    }

    public void closeOptionMenu() {
        if (this.menuView != null) {
            this.menuView.showDeskMenu();
        }
    }

    public void showShortcut(int level, int mode, ShortcutIconView.ShortcutIconListener listener) {
        if (this.menuView != null) {
            this.menuView.showShortcutIconAt(level, mode, listener);
        }
    }

    public void showShortcutAt(Rect targetRect, ShortcutIconView.ShortcutIconListener listener) {
        if (this.menuView != null) {
            showShortcutAtTarget(targetRect, null, listener);
        }
    }

    public void showShortcutAtTarget(Rect targetRect, ShortcutIconView.ShortcutOptions options, ShortcutIconView.ShortcutIconListener listener) {
        if (this.menuView != null) {
            this.menuView.showShortcutIconWithOptions(targetRect, options, listener);
        }
    }

    public void dispatchShortcutTouch(MotionEvent event, ShortcutIconView.ShortcutIconListener callback) {
        if (this.menuView != null) {
            this.menuView.showShortcutIconAtEvent(event, callback);
        }
    }

    /**
     * The list may hold the same detector twice. Each onDetectorDone call removes only one
     * occurrence.
     */
    void registerDetector(MenuManager.TapGestureDetector detector) {
        this.detectors.add(detector);
    }

    public void collapse() {
        if (this.menuView != null) {
            this.menuView.hideShortcutIcon();
        }
    }

    /**
     * Clearing the singleton's presenter makes later MenuManager calls no-ops. It does not reset
     * multiTouch.
     */
    public void destroy() {
        ActivityCallbacks.unregisterCallback(this.keyHandle);
        this.keyHandle = null;
        if (this.menuView != null) {
            this.menuView.release();
        }
        this.menuView = null;
        MenuManager.getInstance().setPresenter(null);
        this.gestureDetector = null;
        if (this.detectors != null) {
            this.detectors.clear();
        }
    }

    public void markMultiTouch() {
        this.multiTouch = true;
    }

    /**
     * Always returns false, so the host keeps dispatching the event. Action 0 is ACTION_DOWN.
     */
    public boolean handleTouch(MotionEvent event) {
        if (event.getAction() == 0) {
            this.multiTouch = false;
            this.detectors.clear();
        }
        // Once any event in the gesture carries a second pointer, automatic show stays off until
        // the next down.
        if (2 <= event.getPointerCount()) {
            this.multiTouch = true;
        }
        if (this.menuView != null && !this.menuView.getIsShownMenu() && this.enabled && this.gestureDetector != null) {
            this.gestureDetector.onTouchEvent(event);
        }
        return false;
    }

    public boolean isMenuShown() {
        return this.menuView != null ? this.menuView.getIsShownMenu() : false;
    }

    public boolean isSuspended() {
        return this.suspended;
    }

    public View getView() {
        return this.menuView;
    }

    /**
     * Read from the view. The key handlers above call it.
     */
    public int getMenuMode() {
        return this.menuView.getMenuMode();
    }

    public void resetMenu() {
        if (this.menuView != null) {
            this.menuView.hideMenu();
        }
    }

    boolean isHostBlocking() {
        return this.eventHandler != null ? this.eventHandler.isShowBlocked() : false;
    }

    /**
     * Rebuilds the view's desk menu and always returns false.
     */
    public boolean dismissMenu() {
        if (this.menuView != null) {
            this.menuView.rebuildDeskMenu();
        }
        return false;
    }

    public void pauseMenu() {
        if (this.menuView != null) {
            this.menuView.suspend();
        }
    }

    public void resumeMenu() {
        if (this.menuView != null) {
            this.menuView.resume();
        }
    }

    /**
     * Example: two detectors registered on the down. The first reports unhandled, leaving one
     * pending, so nothing happens. The second reports unhandled, the list is empty and multiTouch
     * is false, so requestShow(1) runs. A handled report from either sets multiTouch and prevents
     * the show. This path has no zone check.
     */
    void onDetectorDone(MenuManager.TapGestureDetector detector, boolean detected) {
        if (detected) {
            this.multiTouch = true;
        }
        this.detectors.remove(detector);
        if (this.detectors.size() == 0 && !this.multiTouch) {
            requestShow(1);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public MenuPresenter(Context context, MenuEventHandler onEventListener, boolean allowAutoShow) {
        this.context = context;
        // Done first, so MenuManager routes to this presenter from now on and replaces any earlier
        // one.
        MenuManager.getInstance().setPresenter(this);
        this.eventHandler = onEventListener;
        this.menuView = new MenuManageView(context);
        this.menuView.setOnMenuEventListener(this.menuEventListener);
        this.keyHandle = ActivityCallbacks.createCallback();
        this.allowAutoShow = allowAutoShow;
        this.gestureDetector = new TouchFilteringGestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // A single tap in horizontal zone 2 opens the menu when no other detector took it.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (MenuPresenter.this.multiTouch || MenuPresenter.this.detectors.size() != 0 || MenuPresenter.this.menuView == null) {
                    return false;
                }
                // Only the centre zone of the view width triggers the show; the tap is reported as
                // consumed in any zone.
                if (TouchController.getHorizontalZone(e, MenuPresenter.this.menuView.getWidth()) == TouchController.ZONE_CENTER) {
                    MenuPresenter.this.requestShow(1);
                }
                return true;
            }
        });
    }
}
