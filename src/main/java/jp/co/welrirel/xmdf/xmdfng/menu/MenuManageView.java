/*
 * Lays out a full-size overlay that holds a title bar and a shortcut icon, drives a separate desk
 * option menu, and relays their events to one MenuEventListener. showMenu asks the listener first,
 * waits until the view has a height (onSizeChanged retries through showPending), then shows the
 * title bar, places the desk menu at the title bar's back-button rect, darkens the background and
 * shows a toast; hideMenu undoes this and hides the soft keyboard. The two anonymous callbacks
 * turn title-bar and desk-menu events into listener calls, and suspend and resume make the desk
 * callbacks ignore events. release clears listeners and nulls the parts, so it must be the last
 * call.
 */
package jp.co.welrirel.xmdf.xmdfng.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.util.DialogUtil;

/**
 * メニュー部分のレイアウトです。
 */

public class MenuManageView extends FrameLayout {
    /**
     * Black at alpha 64 of 255, about one quarter opaque, drawn behind the open menu.
     */
    private static final int SCRIM_COLOR = Color.argb(64, 0, 0, 0);
    /**
     * One LayoutParams instance is shared by both children, so each fills this view.
     */
    private static final LayoutParams MATCH_PARENT_PARAMS = new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    /**
     * When true, a touch down that reaches this view while the title bar is shown closes the menu.
     */
    private boolean autoTitleHide = true;
    /**
     * Set when showMenu runs before the view has a height; onSizeChanged then retries once width
     * and height are both non-zero.
     */
    private boolean showPending = false;
    private TitleBarLayout titleBar;
    private OptionMenuController deskMenu;
    /**
     * Whether showing the menu also opens the desk menu; changed by setIsShowOptionMenu.
     */
    private boolean optionMenuEnabled = true;
    private ShortcutIconView shortcutIcon;
    private MenuEventListener menuListener;
    /**
     * While true, every desk-menu callback returns at once without reaching the listener.
     */
    private boolean suspended = false;
    private OptionMenuController.OptionMenuCallback deskListener = new OptionMenuController.OptionMenuCallback() {
        // After a menu item is selected this holds the listener's answer; when the option menu
        // then goes away, the whole menu is hidden only if it is true. onMenuShown resets it.
        private boolean dismissOnShow = true;

        @Override
        public void onMenuHidden() {
            if (suspended)
                return;
            // Hides the whole menu when the option menu goes away, but only while the desk menu
            // is enabled (a mode switch that turns the desk menu off keeps the title bar).
            if (dismissOnShow && optionMenuEnabled)
                hideMenu();
            // The scrim is cleared even when the menu stays open because dismissOnShow or
            // optionMenuEnabled was false.
            setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onMenuShown() {
            if (suspended)
                return;
            // Back to true so that a desk menu closed without any selection also hides the whole
            // menu.
            dismissOnShow = true;
        }

        @Override
        public void onItemSelected(int id) {
            if (suspended)
                return;
            if (menuListener != null) {
                // Without a listener dismissOnShow keeps its previous value.
                dismissOnShow = menuListener.onMenuItemSelected(id);
            }
        }

        @Override
        public boolean onPrepareMenu(OptionMenuController.MenuItemBuilder builder) {
            // Returning true lets the desk menu go ahead as usual while suspended or without a
            // listener.
            if (suspended)
                return true;
            return menuListener == null ? true : menuListener
                    .onPrepareOptionMenu(builder);
        }

        @Override
        public void onBuildMenu(OptionMenuController.MenuItemBuilder builder) {
            if (suspended)
                return;
            // Build requests are passed on as onDeskItemSelected with the builder to fill.
            if (menuListener != null)
                menuListener.onDeskItemSelected(builder);
        }
    };
    private TitleBarLayout.TitleBarListener titleBarListener = new TitleBarLayout.TitleBarListener() {
        @Override
        public void onDismissed() {
            // Only notifies the listener; no view state changes here.
            if (menuListener != null)
                menuListener.onHideMenu();
        }

        @Override
        public void onBackClick() {
            // Unlike the back key, a back click cannot be vetoed: the listener is told, then the
            // menu hides.
            if (menuListener != null)
                menuListener.onMenuDismissed();
            hideMenu();
        }

        @Override
        public boolean onBackKey() {
            // A listener answering true keeps the menu open; either way the key counts as handled.
            if (menuListener != null && menuListener.onBackKeyPressed())
                return true;
            hideMenu();
            return true;
        }

        @Override
        public boolean onCloseClick() {
            // Same rule as onBackKey, using the listener's answer to the menu key.
            if (menuListener != null && menuListener.onMenuKeyPressed())
                return true;
            hideMenu();
            return true;
        }

        @Override
        public boolean isModeSwitchEnabled() {
            // Without a listener the mode switch is reported as disabled.
            return menuListener == null ? false : menuListener
                    .onOptionsRequested();
        }
    };

    /**
     * Calls come from the title bar and desk-menu adapters above, except onShowMenu, which
     * showMenu asks on each attempt to open.
     */
    public static interface MenuEventListener {

        /**
         * メニュー表示前のイベント
         * 
         * @return falseを返すとメニューは表示されない
         */
        boolean onShowMenu();

        /**
         * 項目が選択された際に発生
         * 
         * @param itemId
         *            メニュー項目のID
         * @return trueを返すと、その後メニューが非表示になる
         */
        boolean onMenuItemSelected(int itemId);

        /**
         * オプションメニュー表示前
         * 
         * @param builder
         *            {@link OptionMenuController.MenuItemBuilder} メニューに設定する項目を保持したビルダー
         * @return 表示する場合はtrue、表示しない場合はfalseを返す
         */
        boolean onPrepareOptionMenu(OptionMenuController.MenuItemBuilder builder);

        /**
         * デスクメニュー表示時
         * 
         * @param builder
         *            デスクメニューに設定する項目を保持したビルダー
         */
        void onDeskItemSelected(OptionMenuController.MenuItemBuilder builder);

        /**
         * メニューが非表示になる際のイベント
         */
        void onHideMenu();

        /**
         * タイトルバーの閉じる操作時。この後メニューは非表示になる
         */
        void onMenuDismissed();

        /**
         * タイトルバーのオプション操作時
         */
        boolean onOptionsRequested();

        /**
         * Back押下
         * 
         * @return trueを返すとオプションメニューが表示されたままになる
         */
        boolean onBackKeyPressed();

        /**
         * Menuボタン押下
         * 
         * @return trueを返すとオプションメニューが表示されたままになる
         */
        boolean onMenuKeyPressed();
    }

    public MenuManageView(Context context) {
        super(context);
        init();
    }

    /**
     * The desk menu controller is not added as a child; only the title bar and the shortcut icon
     * are. The view starts invisible and becomes visible in showMenu or when a shortcut icon is
     * shown.
     */
    private void init() {
        titleBar = new TitleBarLayout(getContext());
        shortcutIcon = new ShortcutIconView(getContext());
        deskMenu = new OptionMenuController(getContext());

        titleBar.setOnTitleBarEventListener(titleBarListener);
        deskMenu.setCallback(deskListener);
        addView(titleBar, MATCH_PARENT_PARAMS);
        addView(shortcutIcon, MATCH_PARENT_PARAMS);
        setVisibility(INVISIBLE);
    }

    public void toggleMenu() {
        // The title bar's shown state is the only flag used for whether the menu is open.
        if (titleBar.isShown())
            hideMenu();
        else
            showMenu();
    }

    public void hideShortcutIcon() {
        if (shortcutIcon.isShown())
            shortcutIcon.dismiss();
    }

    /**
     * The desk menu is dismissed even if the title bar was already hidden. This view's own
     * visibility is not changed; only the scrim is cleared.
     */
    public void hideMenu() {
        if (titleBar.isShown()) {
            // Cancels a show still waiting for a size.
            showPending = false;
            titleBar.hide();
            final InputMethodManager inputManager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Closes the soft keyboard for this view's window so it does not stay up after the
            // menu closes.
            inputManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
            setBackgroundColor(Color.TRANSPARENT);
        }
        deskMenu.dismiss();
    }

    public boolean getIsShownMenu() {
        return titleBar.isShown();
    }

    public int getMenuMode() {
        return titleBar.getMenuMode();
    }

    public void rebuildDeskMenu() {
        // showOptionMenu only rebuilds the built menu's views for the current configuration.
        if (deskMenu.isBuilt())
            deskMenu.showOptionMenu();
    }

    /**
     * オプションメニューの制御を停止する
     * <p>
     * {@link #resume()}が呼ばれるまで、デスクメニューからのイベントは無視されます。
     * </p>
     */
    public void suspend() {
        // Repeated calls do nothing; the null check covers a call after release.
        if (!suspended) {
            suspended = true;
            if (deskMenu != null)
                deskMenu.dismiss();
        }
    }

    /**
     * オプションメニューの制御を再開する。
     * <p>
     * メニュー表示中でメニューモードが0の場合は、デスクメニューを再表示します。
     * </p>
     */

    public void resume() {
        if (suspended) {
            suspended = false;
            // The desk menu reappears only if the menu is still open and the title bar is in mode
            // 0; other modes leave it closed.
            if (deskMenu != null && getIsShownMenu()
                    && titleBar.getMenuMode() == 0)
                deskMenu.showAt(titleBar.getDeskBackButtonRect());
        }
    }

    /**
     * メニューの解放
     */
    public void release() {
        // Each part is detached from its listener and emptied before being nulled, so methods that
        // use titleBar or deskMenu directly cannot be called afterwards.
        if (titleBar != null) {
            titleBar.setOnTitleBarEventListener(null);
            titleBar.removeAllViews();
            titleBar = null;
        }
        if (shortcutIcon != null) {
            shortcutIcon.setOnShortcutIconListener(null);
            shortcutIcon.removeAllViews();
            shortcutIcon = null;
        }

        if (deskMenu != null) {
            deskMenu.setCallback(null);
            deskMenu.dismiss();
            deskMenu = null;
        }

        menuListener = null;
        removeAllViews();
    }

    public void showMenu() {
        // Cleared first so that a call returning early, or the retry from onSizeChanged, leaves no
        // stale pending show.
        showPending = false;
        if (titleBar.isShown())
            return;
        // onShowMenu is asked on every attempt, so a show deferred for size asks it a second time
        // on the retry.
        if (menuListener != null && !menuListener.onShowMenu())
            return;
        // サイズ確定前は onSizeChanged で改めて表示する
        if (getHeight() == 0) {
            showPending = true;
            return;
        }
        titleBar.show();
        // The desk menu is anchored at the title bar's back-button rectangle.
        if (optionMenuEnabled) {
            deskMenu.showAt(titleBar.getDeskBackButtonRect());
        }
        setVisibility(VISIBLE);
        setBackgroundColor(SCRIM_COLOR);
        DialogUtil.showToast(getContext(), ResourceIds.StringIds.menu_shown_message);
    }

    public void showDeskMenu() {
        // Nothing happens until the desk menu reports isBuilt.
        if (deskMenu.isBuilt())
            deskMenu.refresh();
    }

    public void showShortcutIconAt(int x, int y, ShortcutIconView.ShortcutIconListener l) {
        // Shortcut icons are shown only while the menu is closed; otherwise the call is ignored.
        if (!titleBar.isShown()) {
            setVisibility(VISIBLE);
            shortcutIcon.setOnShortcutIconListener(l);
            shortcutIcon.showAt(x, y);
        }
    }

    public void showShortcutIconInRect(Rect r, ShortcutIconView.ShortcutIconListener l) {
        // Null options make ShortcutIconView use its defaults.
        if (!titleBar.isShown())
            showShortcutIconWithOptions(r, null, l);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The desk menu is not one of this view's children, so it is closed explicitly when the
        // view leaves its window.
        if (deskMenu != null)
            deskMenu.dismiss();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both sizes must be non-zero; a layout pass that sets only one of them leaves the show
        // pending.
        if (w != 0 && h != 0 && showPending) {
            showPending = false;
            showMenu();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches not consumed by a child arrive here; a down while the menu is open closes
        // it and is consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN && autoTitleHide
                && titleBar.isShown()) {
            hideMenu();
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void showShortcutIconWithOptions(Rect r, ShortcutIconView.ShortcutOptions opts,
            ShortcutIconView.ShortcutIconListener l) {
        if (!titleBar.isShown()) {
            setVisibility(VISIBLE);
            shortcutIcon.setOnShortcutIconListener(l);
            shortcutIcon.showAtRectWith(r, opts);
        }
    }

    public void showShortcutIconAtEvent(MotionEvent event, ShortcutIconView.ShortcutIconListener l) {
        // The event's view-relative coordinates are truncated to int.
        if (!titleBar.isShown())
            showShortcutIconAt((int) event.getX(), (int) event.getY(), l);
    }

    /**
     * メニュー部以外をタッチ時に自動的にメニューを非表示にする
     * 
     * @param flag
     *            true:自動的に隠す false:自動的に隠さない
     */
    public void setIsEnableAutoTitleHide(boolean flag) {
        autoTitleHide = flag;
    }

    public void setIsShowExchange(boolean flag) {
        titleBar.setIsShowExchange(flag);
    }

    /**
     * デスクメニューの表示可否を設定する。
     * 
     * <p>
     * メニュー表示中であれば、すぐにデスクメニューの表示・非表示を切り替えます。
     * </p>
     * 
     * @param isShowDeskMenu
     *            値が true:表示する <br>
     *            値が false:表示しない
     * @param isShowBackMenu
     *            未使用
     */
    public void setIsShowOptionMenu(boolean isShowDeskMenu,
            boolean isShowBackMenu) {
        // Applied at once when the menu is open; otherwise it takes effect at the next showMenu.
        optionMenuEnabled = isShowDeskMenu;
        if (titleBar.isShown()) {
            if (optionMenuEnabled)
                deskMenu.showAt(titleBar.getDeskBackButtonRect());
            else
                deskMenu.dismiss();
        }
    }

    /**
     * メニューモードを設定する。
     */
    public void setMenuMode(int mode) {
        titleBar.setMenuMode(mode);
    }

    /**
     * オプションメニューに各種アクションのイベントリスナを設定する。
     */
    public void setOnMenuEventListener(MenuEventListener l) {
        // Only one listener is kept; null removes it, and every callback checks for null.
        menuListener = l;
    }

    public void setTitleText(int resId) {
        titleBar.setTitleText(resId);
    }

    public void setTitleText(CharSequence text) {
        titleBar.setTitleText(text);
    }
}
