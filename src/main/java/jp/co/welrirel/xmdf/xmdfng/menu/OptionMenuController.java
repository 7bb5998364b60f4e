/*
 * Wraps an OptionMenu widget. It builds the items once through a callback and re-prepares their
 * state on every show or refresh. showAt creates the MenuItemBuilder lazily and lets onBuildMenu
 * fill it on first use. Each show then unchecks every recorded item, asks onPrepareMenu to set
 * checks and titles, and stops when that returns false. The builder records each added id so the
 * reset can find it again. Selection and visibility events from the widget go to the callback, and
 * every selection dismisses the menu.
 */
package jp.co.welrirel.xmdf.xmdfng.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;

import java.util.ArrayList;

import jp.co.welrirel.uiparts.optionmenu.OptionMenu;
import jp.co.welrirel.uiparts.optionmenu.OptionMenuItem;
import jp.co.welrirel.util.ResourceIds;

public class OptionMenuController {
    private MenuItemBuilder builder;
    private OptionMenuCallback callback;
    /**
     * Every id passed to addItem or addItemByText, in order, duplicates kept. It is used only to
     * uncheck items before each prepare.
     */
    private ArrayList<Integer> checkedIds = new ArrayList<>();
    private OptionMenu.ItemSelectListener itemListener = new OptionMenu.ItemSelectListener() {
        @Override
        public void onItemSelected(int menuId) {
            if (OptionMenuController.this.callback != null) {
                OptionMenuController.this.callback.onItemSelected(menuId);
            }
            // Runs even when no callback is set.
            OptionMenuController.this.optionMenu.dismiss();
        }
    };
    private OptionMenu optionMenu;
    private Resources resources;
    private OptionMenu.VisibilityListener visibilityListener = new OptionMenu.VisibilityListener() {
        @Override
        public void onHide() {
            if (OptionMenuController.this.callback != null) {
                OptionMenuController.this.callback.onMenuHidden();
            }
        }

        @Override
        public void onShow() {
            if (OptionMenuController.this.callback != null) {
                OptionMenuController.this.callback.onMenuShown();
            }
        }
    };

    interface OptionMenuCallback {
        void onBuildMenu(MenuItemBuilder menuItemBuilder);

        void onItemSelected(int i);

        void onMenuHidden();

        void onMenuShown();

        boolean onPrepareMenu(MenuItemBuilder menuItemBuilder);
    }

    /**
     * An inner class, so it writes straight into the enclosing controller's menu. Its private
     * constructor means only showAt creates one.
     */
    public class MenuItemBuilder {
        private MenuItemBuilder() {
        }

        /**
         * The title resource is resolved to a string at add time; the group, id and order pass
         * straight to OptionMenu.addItem.
         */
        public void addItem(int titleRes, int iconRes, int groupId, int id, int order) {
            OptionMenuItem item = OptionMenuController.this.optionMenu.createItem(OptionMenuController.this.resources.getString(titleRes), iconRes);
            OptionMenuController.this.optionMenu.addItem(item, groupId, id, order);
            OptionMenuController.this.checkedIds.add(Integer.valueOf(id));
        }

        public void addItemByText(String title, int iconRes, int groupId, int id, int order) {
            OptionMenuItem item = OptionMenuController.this.optionMenu.createItem(title, iconRes);
            OptionMenuController.this.optionMenu.addItem(item, groupId, id, order);
            OptionMenuController.this.checkedIds.add(Integer.valueOf(id));
        }

        /**
         * Ids with no matching item are ignored, so preparing an id that was never added is
         * harmless.
         */
        public void setItemChecked(int id, boolean checked) {
            OptionMenuItem item = OptionMenuController.this.optionMenu.findItem(id);
            if (item != null) {
                item.setChecked(checked);
            }
        }

        public void setItemTitleRes(int id, int titleRes) {
            OptionMenuItem item = OptionMenuController.this.optionMenu.findItem(id);
            if (item != null) {
                item.setTitle(OptionMenuController.this.resources.getString(titleRes));
            }
        }

        public void setItemTitle(int id, String title) {
            OptionMenuItem item = OptionMenuController.this.optionMenu.findItem(id);
            if (item != null) {
                item.setTitle(title);
            }
        }
    }

    public OptionMenuController(Context context) {
        this.optionMenu = new OptionMenu(context, ResourceIds.LayoutIds.option_menu, ResourceIds.LayoutIds.option_menu_row, ResourceIds.LayoutIds.option_menu_item, ResourceIds.LayoutIds.option_menu_frame, ResourceIds.DrawableIds.option_menu_background, ResourceIds.DrawableIds.option_menu_item_background, ResourceIds.StyleIds.option_menu);
        this.optionMenu.setItemSelectListener(this.itemListener);
        this.optionMenu.setVisibilityListener(this.visibilityListener);
        this.resources = context.getResources();
    }

    /**
     * Unlike the builder setters this has no null check, so it relies on each recorded id still
     * being found in the menu.
     */
    private void clearCheckedItems() {
        for (int i = 0; i < this.checkedIds.size(); i++) {
            this.optionMenu.findItem(this.checkedIds.get(i).intValue()).setChecked(false);
        }
    }

    public void dismiss() {
        this.optionMenu.dismiss();
    }

    public boolean isBuilt() {
        return this.builder != null;
    }

    public void showOptionMenu() {
        this.optionMenu.rebuild();
    }

    public void setCallback(OptionMenuCallback callback) {
        this.callback = callback;
    }

    public void showMenu() {
        showAt(null);
    }

    /**
     * A null target clears the touch areas; a rect becomes the only touch area. The builder and
     * the onBuildMenu call happen once per controller.
     */
    public void showAt(Rect target) {
        if (this.builder == null) {
            this.builder = new MenuItemBuilder();
            if (this.callback != null) {
                this.callback.onBuildMenu(this.builder);
            }
        }
        if (this.callback != null) {
            clearCheckedItems();
            // When prepare fails nothing is shown, and the touch areas keep their previous value.
            if (!this.callback.onPrepareMenu(this.builder)) {
                return;
            }
        }
        if (target == null) {
            this.optionMenu.setTouchAreas(null);
        } else {
            this.optionMenu.setTouchAreas(new Rect[]{target});
        }
        this.optionMenu.rebuild();
        this.optionMenu.restoreSheet();
    }

    /**
     * Rebuilds only when prepare succeeds. The touch areas and sheet state stay as the last showAt
     * left them.
     */
    public void refresh() {
        if (this.callback != null) {
            clearCheckedItems();
            if (this.callback.onPrepareMenu(this.builder)) {
                this.optionMenu.rebuild();
            }
        }
    }
}
