/*
 * Frame layout that displays one MenuNode's container at a time and lets the user walk a tree of
 * nodes. On first use, show creates an empty root and passes it to the listener's onMenuClosed to
 * be filled. If the root then has children, show calls onMenuOpened, makes the panel visible and
 * displays the root. Clicking a node with a container swaps to it; clicking a leaf reports its
 * item id and hides the panel, and also resets it when closeOnHide is set. goBack moves to the
 * current node's parent. reset discards the root and current node, so the next show builds the
 * root again.
 */
package jp.co.welrirel.xmdf.xmdfng.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

class SubMenuPanel extends FrameLayout {
    public static final int MODE_NONE = 0;

    interface SizeListener {
        void onPanelSizeChanged(int width, int height);
    }

    interface SubMenuPanelListener {
        void onMenuClosed(MenuNode menuNode);

        boolean onMenuNavigate(int itemId, MenuNode menuNode);

        boolean onMenuOpened(MenuNode menuNode);
    }

    /**
     * The node whose container is displayed; null before the first show and after reset.
     */
    private MenuNode currentMenu;
    private boolean closeOnHide = false;
    private SubMenuPanelListener listener;
    // Nodes with a container open as a submenu; any other node is reported to the listener.
    private MenuNode.NodeClickListener menuListener = new MenuNode.NodeClickListener() {
        @Override
        public void onNodeClick(MenuNode item) {
            if (item.getContainer() != null) {
                SubMenuPanel.this.showSubMenu(item);
            } else {
                if (SubMenuPanel.this.listener != null) {
                    SubMenuPanel.this.listener.onMenuNavigate(item.getItemId(), item);
                }
                if (SubMenuPanel.this.closeOnHide) {
                    SubMenuPanel.this.reset();
                }
                SubMenuPanel.this.setVisibility(View.INVISIBLE);
                SubMenuPanel.this.requestLayout();
            }
        }
    };
    /**
     * The root node. It is kept across hides, so show reuses it without asking the listener again,
     * until reset clears it.
     */
    private MenuNode pendingMenu;
    private SizeListener sizeListener;

    public SubMenuPanel(Context context) {
        super(context);
        // Stays invisible until show succeeds.
        setVisibility(View.INVISIBLE);
    }

    /**
     * Null nodes and nodes with a missing or empty container are ignored, leaving the current view
     * in place. Otherwise the container becomes the panel's only child.
     */
    private void showSubMenu(MenuNode submenu) {
        if (submenu == null) {
            return;
        }
        ViewGroup currentView = submenu.getContainer();
        if (currentView == null || currentView.getChildCount() == 0) {
            return;
        }
        this.currentMenu = submenu;
        removeAllViews();
        addView(currentView);
        requestLayout();
    }

    /**
     * Returns false when nothing is shown or the current node has no parent, as at the root.
     */
    public boolean goBack() {
        if (this.currentMenu != null && this.currentMenu.getParent() != null) {
            showSubMenu(this.currentMenu.getParent());
            return true;
        }
        return false;
    }

    /**
     * layout(0, 0, 0, 0) collapses the panel's bounds at once instead of waiting for the next
     * layout pass.
     */
    public void reset() {
        hide();
        removeAllViews();
        this.pendingMenu = null;
        this.currentMenu = null;
        layout(0, 0, 0, 0);
    }

    /**
     * This is the root node's child count. It is 0 until show() has built the root.
     */
    public int getMenuItemCount() {
        if (this.pendingMenu != null) {
            return this.pendingMenu.getChildCount();
        }
        return 0;
    }

    public void hide() {
        if (getVisibility() != View.GONE) {
            setVisibility(View.GONE);
        }
    }

    public void setCloseOnHide(boolean closeOnHide) {
        this.closeOnHide = closeOnHide;
    }

    public void setListener(SubMenuPanelListener listener) {
        this.listener = listener;
    }

    public void setSizeListener(SizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    public boolean show() {
        // The root is created only when a listener is set. Without one it stays null, and show
        // returns false.
        if (this.pendingMenu == null && this.listener != null) {
            this.pendingMenu = new MenuNode(getContext(), null, 0, 0, 0, 0);
            this.pendingMenu.setClickListener(this.menuListener);
            this.listener.onMenuClosed(this.pendingMenu);
        }
        if (this.pendingMenu == null || this.pendingMenu.getChildCount() == 0) {
            return false;
        }
        if (this.listener != null) {
            this.listener.onMenuOpened(this.pendingMenu);
        }
        // The panel is made visible before the root's container is attached.
        setVisibility(View.VISIBLE);
        showSubMenu(this.pendingMenu);
        return true;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (this.sizeListener != null) {
            this.sizeListener.onPanelSizeChanged(width, height);
        }
    }
}
