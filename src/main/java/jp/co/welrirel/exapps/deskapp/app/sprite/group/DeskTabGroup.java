/*
 * Hosts the desk's tab sprite in a circular sprite group, together with a list view for drawing
 * and touch/key input and an overlay tool view. The constructor wires two listeners: tool-view
 * value events are dispatched by type to tab sprite actions, and the tab sprite's callbacks drive
 * the tool view, the list view's visibility and the tab mode kept in tabState. Most public methods
 * forward to the tab sprite or tool view and do nothing when it is null. Movement events act only
 * while item 0 of the group is selected, and mode 3 makes the group swallow the menu key.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.group;

import android.content.Context;
import android.view.KeyEvent;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.app.sprite.table.DeskTableSprite;
import jp.co.welrirel.exapps.deskapp.app.sprite.tab.DeskTabSprite;
import jp.co.welrirel.exapps.deskapp.app.sprite.tab.TabState;
import jp.co.welrirel.exapps.deskapp.app.view.OverlayView;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.exapps.deskapp.engine.sprite.group.CircularSpriteGroup;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.ValueListener;
import jp.co.welrirel.lib.display.view.DisplayView;
import jp.co.welrirel.lib.display.view.ScrollIndicatorView;
import app.log.Logger;

public class DeskTabGroup extends CircularSpriteGroup {
    public static final String TAG = "DeskTabGroup";

    /**
     * This is the starting tab mode. The tab sprite can change the mode through onLevel, and tool
     * event 3 sets mode 3.
     */
    private static final int TAB_MODE_NORMAL = 0;
    private static final int TAB_MODE_EDIT = 1;

    private DeskTabSprite tabSprite;
    private DisplayView listView;
    private OverlayView toolView;
    private TabState tabState;

    /**
     * The tool view is built before the tab sprite because the sprite is constructed with it, and
     * activity is assigned before the DataLoader that receives it.
     */
    public DeskTabGroup(final Context context, RenderTarget renderTarget, DisplayFrame deskGridView) {
        super(context, renderTarget, deskGridView);
        tabSprite = null;

        DeskDrawResources res = new DeskDrawResources(context);
        this.activity = context;
        DataLoader datas = new DataLoader(activity);
        listView = new DisplayView(context, renderTarget, deskGridView);
        toolView = new OverlayView(context, renderTarget, this, this);
        toolView.addListener(createToolListener());

        this.tabState = new TabState(TAB_MODE_NORMAL);
        tabSprite = new DeskTabSprite(context, renderTarget, this, res, datas, toolView);
        tabSprite.setTabListener(createTabListener());

        // The tab sprite is the only item this constructor adds, and items are then laid out from
        // index 0.
        items.add(tabSprite);
        layoutItemsAt(0);
    }

    /**
     * Routes tab sprite events to the views: flags and slot indices go to the tool view, onFlag
     * shows or hides the list view, and onLevel stores the mode. The two getters let the sprite
     * read back the mode and the tool view's state.
     */
    private DeskTabSprite.TabCallback createTabListener() {
        return new DeskTabSprite.TabCallback() {

            @Override
            public void onFlag(boolean enabled) {
                listView.setVisible(enabled);
            }

            @Override
            public void onLoading(boolean enabled) {
                toolView.setNotifyVisible(enabled);
            }

            @Override
            public void onLevel(int mode) {
                tabState.setMode(mode);
            }

            @Override
            public void onBoolean(Boolean online) {
                // onBoolean and onEnabled both set the same tool-view flag 3.
                toolView.setOverlayFlag3(online);
            }

            @Override
            public void onIndexFlag(int index, boolean animated) {
                toolView.selectSlot(index, animated);
            }

            @Override
            public void onEnabled(boolean enabled) {
                toolView.setOverlayFlag3(enabled);
            }

            @Override
            public void onIndex(int slot) {
                toolView.getScrollIndicator().setScrollTargetNegated(slot);
            }

            @Override
            public void onReset() {
                toolView.updateBadges();
            }

            @Override
            public void onCount(int count) {
                // Behaves as onIndexFlag with animation on, using the count as the slot index.
                onIndexFlag(count, true);
            }

            @Override
            public void onInteger(Integer data) {
                toolView.refreshSlot(data);
            }

            @Override
            public void onItemSelected(DeskTableSprite.LayoutInfo event) {
                // Copies the camera values into the scroll indicator and sets the negated target
                // from displayMode. The view length is then set to that target, and notify bounds
                // are passed on, in the order right, bottom, top, left, only when the target
                // differs from event.left.
                ScrollIndicatorView element = toolView.getScrollIndicator();
                element.setViewOffset(event.cameraX);
                element.setContentLength(event.cameraY);
                element.setScrollTargetNegated(event.displayMode);
                element.setViewLength(element.getScrollTarget());
                if (element.getScrollTarget() != event.left) {
                    toolView.setNotifyBounds(event.right, event.bottom, event.top, event.left);
                }
            }

            @Override
            public void onClickable(boolean clickable) {
                toolView.setOverlayFlag2(clickable);
            }

            @Override
            public void onMessage(int code, Object data) {
                toolView.switchState(code, data);
            }

            @Override
            public void onToggle(boolean open) {
                toolView.setOverlayFlag0(open);
            }

            @Override
            public void onVisible(boolean visible) {
            }

            @Override
            public int getMode() {
                return tabState.getMode();
            }

            @Override
            public int getState() {
                return toolView.getState();
            }
        };
    }

    /**
     * Maps tool-view event types to tab sprite actions. Left, right, up and down (1, 5, 10, 11)
     * and the tab update in type 4 act only while item 0 is selected, the other listed types act
     * always, and unlisted types are ignored.
     */
    private ValueListener createToolListener() {
        return new ValueListener() {
            @Override
            public void onValueChanged(int type, Object data) {
                switch (type) {
                    case 0:
                        // For type 0 the data must be an Integer tab index, or the cast throws.
                        tabSprite.selectTabIndex((Integer) data);
                        break;
                    case 1:
                        if (isFrontmost())
                            tabSprite.moveItemLeft();
                        break;
                    case 5:
                        if (isFrontmost())
                            tabSprite.moveItemRight();
                        break;
                    case 10:
                        if (isFrontmost())
                            tabSprite.moveItemUp();
                        break;
                    case 11:
                        if (isFrontmost())
                            tabSprite.moveItemDown();
                        break;
                    case 6:
                        tabSprite.moveItemForward();
                        break;
                    case 7:
                        tabSprite.moveItemBack();
                        break;
                    case 8:
                        tabSprite.openSelectedItem();
                        break;
                    case 3:
                        // Reloading the book data, switching the tool view to state 2 and setting
                        // mode 3 happen together. Mode 3 is what makes onKeyDown consume the menu
                        // key.
                        tabSprite.refreshAllData();
                        toolView.switchState(2, null);
                        tabState.setMode(3);
                        break;
                    case 4:
                        if (isFrontmost())
                            tabSprite.updateCurrentTab();
                        // The tool view returns to state 0 even when the tab update was skipped.
                        toolView.switchState(0, null);
                        break;
                    case 9:
                        tabSprite.requestLoadBooks();
                        break;
                    case 12:
                        tabSprite.requestRefreshPrev();
                        break;
                    case 13:
                        tabSprite.requestRefreshNext();
                        break;
                    case 14:
                        tabSprite.waitForTask();
                        break;
                    case 15:
                        tabSprite.refreshInfo();
                        break;
                }
            }
        };
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * Only cancels the tab sprite's database access.
     */
    public void hideTabMenu() {
        if (tabSprite != null)
            tabSprite.cancelDbAccess();
    }

    /**
     * Only cancels the tab sprite's database process.
     */
    public void hideTabs() {
        if (tabSprite != null)
            tabSprite.cancelDbProcess();
    }

    public void selectTab(final int index) {
        if (tabSprite != null) {
            // The tool view's slot is reset to the same index, so that both agree on the selected
            // tab.
            tabSprite.selectTab(index);
            toolView.resetSlot(index);
        }
    }

    public void cancelTabs() {
        if (tabSprite != null)
            tabSprite.flushBookDataAsync();
    }

    public void dismissTabDialog() {
        if (tabSprite != null) {
            ((DeskApp) getContext()).closeProgressDialog();
            tabSprite.flushBookData();
        }

    }

    /**
     * タブ一覧状態かどうか.
     *
     * @return タブ一覧状態である場合はtrue
     */
    public boolean isTabPanelVisible() {
        // Returns false when there is no tab sprite.
        boolean result = false;
        if (tabSprite != null)
            result = tabSprite.isTabStateSet();

        return result;
    }

    public float[] getTabBounds() {
        // getTabBounds and getTabTitle return null, and getTabIndex returns 0, when there is no
        // tab sprite.
        return tabSprite != null ? tabSprite.getScrollPositions() : null;
    }

    public String getTabTitle() {
        return tabSprite != null ? tabSprite.getMagazineTitle() : null;
    }

    public int getTabIndex() {
        return tabSprite != null ? tabSprite.getCurrentTab() : 0;
    }

    public boolean isToolVisible() {
        if (toolView != null)
            return toolView.isWidgetShown();
        return false;
    }

    public void setTabEnabled(boolean focus) {
        if (tabSprite != null)
            tabSprite.setShelfVisible(focus);
    }

    /** Reloads the shelves' data sets in a thread of their own (DeskGLView's reloads, DeskApp.replaceShelfData). */
    public void setShelfActive(boolean active) {
        if (tabSprite != null)
            tabSprite.replaceShelfDataAsync(active);
    }

    /**
     * set Tab Menu visible or invisible
     * @param visible show tab or no
     */
    public void setTabMenuVisible(boolean visible) {
        // Makes the same call as setShelfActive, passing visible as its flag.
        if (tabSprite != null) {
            tabSprite.replaceShelfDataAsync(visible);
        }
    }

    public void setTabIndex(final int index) {
        if (tabSprite != null)
            tabSprite.onItemSelected(index);
    }

    public void setTabCount(final int count) {
        if (tabSprite != null)
            tabSprite.resetOffset(count);
    }

    public void setTabTitle(final String title) {
        if (tabSprite != null)
            tabSprite.setMagazineTitle(title);
    }

    public void setTabsEnabled(final boolean enabled) {
        if (tabSprite != null)
            tabSprite.applyBookOrderL(enabled);
    }

    public void setTabLabel(final float[] bounds, final String title) {
        if (tabSprite != null)
            tabSprite.restoreScrollPositions(bounds, title);
    }

    /**
     * set visible or invisible of tool icons
     * @param visible
     */
    public void setToolVisible(boolean visible) {
        if (toolView != null)
            toolView.setTransitionFlag(visible);
    }

    public void setToolPosition(final int no, final int count) {
        if (toolView != null)
            toolView.setArrowIcons(no, count);
    }

    public void resetPosition(boolean reset) {
        // Animates back to item 0 only when reset is true; false does nothing.
        if (reset)
            animateToItem(0, 0);
    }

    public void checkTabState() {
        if (tabSprite != null)
            tabSprite.checkTabState();
    }

    public void expandTabs() {
        if (tabSprite != null)
            tabSprite.applyBookOrderD();
    }

    public void collapseTabs() {
        if (tabSprite != null)
            tabSprite.applyBookOrderF();
    }

    public void resetTabs() {
        if (tabSprite != null)
            tabSprite.releaseBookData();
    }

    public void reloadTabs() {
        if (tabSprite != null)
            tabSprite.refreshMagazineSprite();
    }

    public void refreshTabs() {
        if (tabSprite != null)
            tabSprite.updateTabState();
    }

    public void notifyTabs() {
        if (tabSprite != null)
            tabSprite.onRefresh();
    }

    public void syncTabs() {
        if (tabSprite != null)
            tabSprite.syncState();
    }

    public void switchToTools() {
        // Item 0 is the one isFrontmost checks, so this enables the frontmost-only tool events,
        // and switchToTabs (item 1) disables them.
        selectItem(0);
    }

    public void switchToTabs() {
        selectItem(1);
    }

    public void clearTabs() {
        if (tabSprite != null)
            tabSprite.updateCurrentTab();
    }

    public void toggleTabs() {
        if (tabSprite != null)
            tabSprite.applyBookOrderH();

    }

    public void openTabs() {
        // Refreshes the current tab only while item 0 is selected.
        if (isFrontmost())
            tabSprite.refreshCurrentTab();
    }

    public void checkBookDetail() {
        // Acts only in tool-view state 1, and reopens the current tab unless the DeskApp reports
        // its book detail as shown. activity must be a DeskApp.
        if (toolView.getState() == 1) {
            DeskApp mDeskApp = (DeskApp) activity;
            if (mDeskApp.mBookDetailIsShow) {
            } else {
                openTabs();
            }
        }
    }

    public void updateTabs() {
        tabSprite.restartLoading();
    }

    public void redrawTools() {
        if (toolView != null) {
            toolView.refreshAll();
        }
    }

    /**
     * Update State to Notify on ToolView
     */
    public void refreshToolIcons() {
        if (toolView != null) {
            toolView.updateBadges();
        }
    }

    @Override
    protected void resetItems() {
        // After the superclass reset, the tool view is switched to state 4 and a watcher thread is
        // started.
        super.resetItems();
        toolView.switchState(4, null);

        startTabWatcher();
    }

    @Override
    protected void updateItemVisibility() {
        super.updateItemVisibility();
        // The tool view is put back in state 0 after every visibility update.
        toolView.switchState(0, null);
    }

    public boolean isFrontmost() {
        return (getSelectedIndex() == 0);
    }

    public void startTabWatcher() {
        // The check runs on a new thread: when an item other than 0 is selected it calls
        // onTabsLoaded, onStop and onStart, whose bodies are empty in this class. An exception
        // from starting the thread is logged, not rethrown.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isFrontmost()) {
                    onTabsLoaded();
                    onStop();
                    onStart();
                }
            }
        });
        try {
            thread.start();
        } catch (Exception ex) {
            Logger.logError(TAG, "security exception or the thread has been started before : ", ex);
        }
    }

    public void onTabsLoaded() {
    }

    public void onTabsUnloaded() {
    }

    /**
     * リフレッシュ独自処理.
     */
    @Override
    public void onRefresh() {
        // A refresh is handled as a resume.
        onResume();
    }

    /**
     * ToolIconの情報を更新する.
     */
    public void refreshToolIconInfo() {
        // Badge updates run on a named background thread. An uncaught exception there ends that
        // thread and leaves only a debug log.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // アイコンの更新
                toolView.updateBadges();
            }

        },"UpdateToolIconInfoInThread") {};
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Logger.logDebug(TAG, "updateToolIconInfoThread finish with exception.");
            }
        });
        thread.start();
    }

    @Override
    public void onPause() {
        // Pauses the tool view before the tab sprite, skipping whichever is null.
        if (toolView != null)
            toolView.onPause();
        if (tabSprite != null)
            tabSprite.onPause();
    }

    @Override
    public void onResume() {
        // The wallpaper is always refreshed. The tool view and tab sprite are refreshed only when
        // both exist and the tool view is in neither state 1 nor state 2.
        listView.refreshWallpaper();
        if (tabSprite != null) {
            if (toolView != null && toolView.getState() != 1 && toolView.getState() != 2) {
                toolView.refreshAll();
                tabSprite.onResume();
            }
        }
    }

    @Override
    public void onDetach() {
        if (tabSprite != null)
            tabSprite.onDetach();
    }

    @Override
    public void onAttach() {
        if (tabSprite != null)
            tabSprite.onAttach();
    }

    @Override
    public void onDestroy() {
        toolView.onDestroy();
        // After this, the tool-view methods that check for null do nothing.
        toolView = null;
        tabSprite.onDestroy();
    }

    @Override
    public void onStop2() {
        // The tab sprite stops first. checkBookDetail may then reopen the current tab if the tool
        // view is in state 1.
        tabSprite.onStop2();
        checkBookDetail();
    }

    @Override
    public void onLayout() {
        if (tabSprite != null)
            tabSprite.onLayout();
    }

    @Override
    public void onSizeChanged(final RenderTarget renderTarget, final int width, final int height) {
        // Only the list view is resized and laid out here.
        listView.setSize(width, height);
        listView.onLayout(renderTarget, width, height);
    }

    @Override
    public void onViewChanged(final RenderTarget renderTarget, final RenderTarget.DisplayEvent event) {
        // The list view joins the touch and key handler lists before the superclass adds its own.
        // The tool view joins the draw list afterwards and then registers its own handlers.
        event.touchHandlers.add(listView);
        event.keyHandlers.add(listView);
        super.onViewChanged(renderTarget, event);
        event.drawHandlers.add(toolView);
        toolView.onViewChanged(renderTarget, event);
    }

    @Override
    public void onDraw(final RenderTarget renderTarget, final GL11 gl) {
        // Draws only the list view; the tool view is drawn through the draw handler registered in
        // onViewChanged.
        listView.onDraw(renderTarget, gl);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        final boolean result;
        // In mode 3 a first, uncanceled menu key press is consumed without reaching the
        // superclass. Repeats, canceled presses and other keys go to super.onKeyDown.
        if (tabState.getMode() == 3 && keyCode == KeyEvent.KEYCODE_MENU && !event.isCanceled() && event.getRepeatCount() == 0)
            result = true;
        else
            result = super.onKeyDown(keyCode, event);
        return result;
    }

    /**
     * Set in the constructor to the context and cast to DeskApp in checkBookDetail.
     */
    private Context activity;

    /** Resets every tab of the tab sprite (DeskGLView.resetTapGroup). */
    public void reset() {
        if (tabSprite != null)
            tabSprite.resetTabs();
    }

    /** Lets the tab ring be dragged or not; a paused ring starts no drag (DeskGLView.setTapDraggable). */
    public void onVisibilityChange(boolean draggable) {
        if (tabSprite != null)
            tabSprite.setPaused(!draggable);
    }

    /** Returns the tool view to its normal state 0 (DeskGLView.resetGroupState). */
    public void resetState() {
        if (toolView != null)
            toolView.resetState();
    }

    /** Reloads the recommend set from its cached base list and a fresh extra list (DeskApp.replaceRecommend). */
    public void showTabMenu() {
        if (tabSprite != null)
            tabSprite.applyBookOrderJ();
    }

    /** The view's name for onResume. */
    public void resumeTabs() { onResume(); }

    /** Reloads all data sets (DeskApp.allRefreshData). */
    public void showTabs() {
        if (tabSprite != null)
            tabSprite.refreshAllData();
    }

    /** Shows or hides the scroll indicator of the tool view (DeskApp.displayScrollBar). */
    public void setTabsAnimated(boolean visible) {
        if (toolView != null)
            toolView.setNotifyVisible(visible);
    }

    /** No job calls DeskGLView.startGroupAnimation, the only caller; kept so that it compiles. */
    public void showTabList() { }
}
