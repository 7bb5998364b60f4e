/*
 * Places a single SubMenuPanel inside a full-size layout by setting the panel's left and top
 * margins, either at a given point or next to an anchor rectangle. For a rectangle, layoutIcon
 * widens a copy of it by a margin, tries the sides in a fixed order, takes the first where the
 * panel fits outside the rectangle and falls back to its center, setting the background that
 * matches the choice; both modes then clamp the position into this view. If the panel has no size
 * yet, layoutListener redoes the placement when the panel reports one and posts relayoutTask to
 * show it again. Panel events go to a ShortcutIconListener, and each show opens an
 * ActivityCallbacks session that dismiss releases.
 */
package jp.co.welrirel.xmdf.xmdfng.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.util.ActivityCallbacks;

/**
 * ショートカットアイコンを表示する。
 */
public class ShortcutIconView extends LinearLayout {
    /**
     * Default for ShortcutOptions.enabled, which decides whether a touch on this view outside the
     * panel dismisses it.
     */
    private static final boolean ENABLED_BY_DEFAULT = true;
    private static final byte POS_TOP = 0;
    private static final byte POS_BOTTOM = 1;
    private static final byte POS_LEFT = 2;
    private static final byte POS_RIGHT = 3;
    private static final byte POS_CENTER = 4;
    private static final byte MODE_POINT = 0;
    private static final byte MODE_RECT = 1;
    /**
     * Used by default: options that are null, or not set with setUseAltOrder(false), take this
     * order.
     */
    private static final byte[] ALT_ORDER = {
            POS_LEFT, POS_RIGHT, POS_TOP, POS_BOTTOM, POS_CENTER
    };
    private static final byte[] DEFAULT_ORDER = {
            POS_TOP, POS_BOTTOM, POS_LEFT, POS_RIGHT, POS_CENTER
    };
    /**
     * Pixels added on every side of the anchor rectangle before placing the panel.
     */
    private static final int DEFAULT_MARGIN = 40;
    private static final LinearLayout.LayoutParams FILL_PARAMS = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.FILL_PARENT) {
    };
    private static final int BG_CENTER = ResourceIds.DrawableIds.shortcut_bg_center;
    private static final int BG_TOP = ResourceIds.DrawableIds.shortcut_bg_top;
    private static final int BG_BOTTOM = ResourceIds.DrawableIds.shortcut_bg_bottom;
    private static final int BG_LEFT = ResourceIds.DrawableIds.shortcut_bg_left;
    private static final int BG_RIGHT = ResourceIds.DrawableIds.shortcut_bg_right;
    /**
     * Created on the constructing thread; it runs relayoutTask after a deferred placement.
     */
    private Handler handler = new Handler();
    private ShortcutIconListener listener;
    private SubMenuPanel iconView;
    private LinearLayout.LayoutParams layoutParams;
    private byte mode = MODE_POINT;
    /**
     * Top-left corner of the panel in this view's coordinates, applied as its layout margins.
     */
    private Point position = new Point();
    /**
     * The caller's rectangle at first, replaced by a widened and clipped copy when layoutIcon
     * places the panel.
     */
    private Rect anchorRect;
    /**
     * Set while placement waits for the panel to get a non-zero size.
     */
    private boolean pendingLayout = false;
    private ShortcutOptions options;
    private ActivityCallbacks.Callback session;
    /**
     * Stays true once a background has been chosen, so setVisibility stops forcing the center
     * background.
     */
    private boolean iconBackgroundSet = false;

    public static class ShortcutOptions {
        private boolean useAltOrder = true;
        private int margin = DEFAULT_MARGIN;
        private boolean enabled = ENABLED_BY_DEFAULT;

        public ShortcutOptions() {
        }

        /**
         * Margin and enabled keep their defaults; only the order is chosen.
         */
        public ShortcutOptions(boolean useAltOrder) {
            this.useAltOrder = useAltOrder;
        }

        public boolean isEnabled() {
            return enabled;
        }

        @SuppressWarnings("javadoc")
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * ショートカットアイコンの配置を試す順序を設定する
         * <p>
         * 有効の場合は「左→右→上→下→中央」、無効の場合は「上→下→左→右→中央」の順に配置を試します
         * </p>
         * 
         * @param flag
         *            true:「左→右→上→下→中央」 false:「上→下→左→右→中央」
         */
        public final void setUseAltOrder(boolean flag) {
            useAltOrder = flag;
        }

        /**
         * ショートカットアイコンの間隔を設定する
         * <p>
         * 指定された矩形をこの幅だけ広げた位置にアイコンが表示されます
         * </p>
         * 
         * @param margin
         *            矩形の拡張幅(ピクセル)
         */
        public final void setMargin(int margin) {
            this.margin = margin;
        }
    }

    /**
     * Wraps the node reported when the panel closes; the node may be null.
     */
    public static class ShortcutTarget {
        private MenuNode target;

        ShortcutTarget(MenuNode node) {
            this.target = node;
        }

        /**
         * 対象のノードを指定座標へ移動させる
         */
        public void moveTo(int x, int y) {
            final MenuNode selected = target;
            // Does nothing if the panel reported no node.
            if (selected != null) {
                selected.addChild(0, x, 0, y);
            }
        }
    }

    public static interface ShortcutIconListener {
        /**
         * ショートカットアイコンの項目が選択された時のイベント
         * 
         * @param which
         *            選択された項目の位置
         */
        boolean onShortcutSelected(int which);

        /**
         * サブメニューが閉じた時に、対象のノードを通知する
         * 
         * @param target
         *            対象のノード
         */
        void onShortcutMoved(ShortcutTarget target);
    }

    public ShortcutIconView(Context context) {
        super(context);
        iconView = new SubMenuPanel(context);
        // This view fills its parent, while the panel wraps its content and is moved through the
        // margins of layoutParams.
        setLayoutParams(FILL_PARAMS);
        iconView.setSizeListener(layoutListener);
        iconView.setListener(dragListener);
        layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(iconView, layoutParams);
        // Starts hidden; reset makes this view INVISIBLE, which does not trigger the center
        // background in setVisibility.
        reset();
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * True when the panel fits strictly between the view edge and that side of the anchor.
     * Example: anchor top 100 and panel height 80 give 80 < 100, so the top side fits; POS_CENTER
     * gives false.
     */
    private boolean isOutside(byte pos) {
        switch (pos) {
            case POS_TOP:
                return (iconView.getHeight() < anchorRect.top);
            case POS_BOTTOM:
                return (anchorRect.bottom < getHeight() - iconView.getHeight());
            case POS_LEFT:
                return (iconView.getWidth() < anchorRect.left);
            case POS_RIGHT:
                return (anchorRect.right < getWidth() - iconView.getWidth());
        }
        return false;
    }

    private void layoutIcon() {
        // The panel's size is zero until its first layout after a show, so no position can be
        // worked out yet.
        if (iconView.getWidth() == 0 || iconView.getHeight() == 0) {
            // サイズ確定後に layoutListener から改めて配置する
            pendingLayout = true;
            // Margins left from an earlier placement that lie past this view's size are reset to 0
            // with the center background, so the panel is laid out at the top-left corner.
            if (getWidth() < layoutParams.leftMargin
                    || getHeight() < layoutParams.topMargin) {
                layoutParams.leftMargin = 0;
                layoutParams.topMargin = 0;
                iconView.setLayoutParams(layoutParams);
                iconView.setBackgroundResource(BG_CENTER);
            }
        } else {
            if (anchorRect != null && mode == MODE_RECT) {
                // This widens a copy of the caller's Rect, so the caller's rect stays as it was.
                expandAnchorRect();
                // POS_CENTER is last in both orders and placeIcon always accepts it, so the loop
                // always sets a position in rect mode.
                for (final byte pos : (options != null ? options.useAltOrder
                        : true) ? ALT_ORDER : DEFAULT_ORDER) {
                    if (placeIcon(pos))
                        break;
                }
            }
            // Left and top are clamped first, then right and bottom. Example: view width 720,
            // panel width 200 and x 600 give 600 + 200 > 720, so x becomes 520. A panel wider than
            // the view ends with a negative x, since the right clamp runs last.
            if (position.x < 0)
                position.x = 0;
            if (position.y < 0)
                position.y = 0;
            if (getWidth() < position.x + iconView.getWidth()) {
                position.x = getWidth() - iconView.getWidth();
            }
            if (getHeight() < position.y + iconView.getHeight()) {
                position.y = getHeight() - iconView.getHeight();
            }
            layoutParams.leftMargin = position.x;
            layoutParams.topMargin = position.y;
        }
        // Requested in both branches, so margins cleared while waiting are applied too.
        requestLayout();
    }

    private void expandAnchorRect() {
        // Example: rect (10, 100, 210, 150) with margin 40 becomes (-30, 60, 250, 190), then left
        // is clipped to 0 and right and bottom to this view's size.
        final int margin = options != null ? options.margin : DEFAULT_MARGIN;
        anchorRect = new Rect(anchorRect);
        anchorRect.left -= margin;
        anchorRect.right += margin;
        anchorRect.top -= margin;
        anchorRect.bottom += margin;
        if (anchorRect.left < 0) {
            anchorRect.left = 0;
        }
        if (anchorRect.top < 0) {
            anchorRect.top = 0;
        }
        if (getWidth() < anchorRect.right) {
            anchorRect.right = getWidth();
        }
        if (getHeight() < anchorRect.bottom) {
            anchorRect.bottom = getHeight();
        }
    }

    private boolean placeIcon(byte pos) {
        // A side the panel does not fit on is refused; POS_CENTER is accepted without the check.
        if (!isOutside(pos) && pos != POS_CENTER)
            return false;
        switch (pos) {
            case POS_TOP:
            case POS_BOTTOM:
                // Centers the panel horizontally on the rect. Example: left 0, right 250 and panel
                // width 100 give 125 - 50 + 0 = 75.
                position.x = ((anchorRect.right - anchorRect.left) / 2)
                        - (iconView.getWidth() / 2) + anchorRect.left;
                if (pos == POS_TOP) {
                    iconView.setBackgroundResource(BG_TOP);
                    // Above the rect, the panel's bottom edge meets the widened top edge.
                    position.y = anchorRect.top - iconView.getHeight();
                } else {
                    iconView.setBackgroundResource(BG_BOTTOM);
                    position.y = anchorRect.bottom;
                }
                break;
            case POS_LEFT:
            case POS_RIGHT:
                if (pos == POS_LEFT) {
                    iconView.setBackgroundResource(BG_LEFT);
                    position.x = anchorRect.left - iconView.getWidth();
                } else {
                    iconView.setBackgroundResource(BG_RIGHT);
                    position.x = anchorRect.right;
                }
                position.y = ((anchorRect.bottom - anchorRect.top) / 2)
                        - (iconView.getHeight() / 2) + anchorRect.top;
                break;
            case POS_CENTER:
                iconView.setBackgroundResource(BG_CENTER);
                position.x = ((anchorRect.right - anchorRect.left) / 2)
                        - (iconView.getWidth() / 2) + anchorRect.left;
                position.y = ((anchorRect.bottom - anchorRect.top) / 2)
                        - (iconView.getHeight() / 2) + anchorRect.top;
                break;
        }
        iconBackgroundSet = true;
        return true;
    }

    private SubMenuPanel.SizeListener layoutListener = new SubMenuPanel.SizeListener() {
        @Override
        public void onPanelSizeChanged(int w, int h) {
            // Both sizes must be non-zero, and only a pending placement is redone.
            if (w != 0 && h != 0 && pendingLayout) {
                pendingLayout = false;
                // The panel is hidden while it moves and shown again by relayoutTask on a later
                // pass of the handler's queue, after this size callback returns.
                iconView.hide();
                layoutIcon();
                handler.post(relayoutTask);
            }
        }
    };

    private final Runnable relayoutTask = new Runnable() {
        @Override
        public void run() {
            // Shows the panel at the margins layoutIcon set and lays this view out again.
            iconView.show();
            requestLayout();
        }
    };

    private SubMenuPanel.SubMenuPanelListener dragListener = new SubMenuPanel.SubMenuPanelListener() {
        @Override
        public boolean onMenuOpened(MenuNode node) {
            return false;
        }

        @Override
        public boolean onMenuNavigate(int index, MenuNode node) {
            // The listener's boolean answer is ignored, and false is returned in every case.
            if (listener != null) {
                listener.onShortcutSelected(index);
            }
            return false;
        }

        @Override
        public void onMenuClosed(MenuNode node) {
            if (listener != null) {
                // A new ShortcutTarget wraps the node on each close.
                listener.onShortcutMoved(new ShortcutTarget(node));
            }
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back key down is always consumed and dismisses only if this view is shown; back up and
        // every other key go to the superclass.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        if (isShown())
                            dismiss();
                        return true;
                }
        }

        return super.dispatchKeyEvent(event);
    }

    public void dismiss() {
        iconView.hide();
        iconView.setBackgroundResource(BG_CENTER);
        // GONE here, unlike INVISIBLE in reset.
        setVisibility(GONE);
        // Margins go back to 0 so the next show starts from the top-left corner.
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        iconView.setLayoutParams(layoutParams);
        iconView.reset();
        // Ends the session started by the last showAt or showAtRectWith.
        ActivityCallbacks.releaseCallback(session);
    }

    public void reset() {
        iconView.hide();
        setVisibility(INVISIBLE);
    }

    public boolean showAt(int x, int y) {
        // A new session is started before the panel is asked to show, even when the show then
        // returns false.
        session = ActivityCallbacks.createCallback();
        session.onStart();
        mode = MODE_POINT;
        position.x = x;
        position.y = y;
        boolean opened = iconView.show();
        // Only when the panel opens is this view made visible and the panel placed; otherwise
        // visibility is left unchanged and false is returned.
        if (opened) {
            setVisibility(VISIBLE);
            layoutIcon();
        }
        return opened;
    }

    public boolean showAtRect(Rect r) {
        return showAtRectWith(r, null);
    }

    public boolean showAtRectWith(Rect r, ShortcutOptions opts) {
        session = ActivityCallbacks.createCallback();
        session.onStart();
        mode = MODE_RECT;
        // Null options mean defaults: alternate order, a 40-pixel margin, and dismissal by touch
        // turned on.
        this.options = opts;
        // Stored as given and used only for MODE_RECT placement.
        anchorRect = r;
        final boolean opened = iconView.show();
        if (opened) {
            setVisibility(VISIBLE);
            layoutIcon();
        }
        return opened;
    }

    public boolean showAtEvent(MotionEvent event) {
        return showAt((int) event.getX(), (int) event.getY());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Every draw of this view asks the panel to lay out again.
        iconView.requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches the panel does not consume arrive here; a down dismisses the panel unless the
        // options turn that off.
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && (options == null || options.isEnabled())) {
            dismiss();
        }
        // Returning false lets the touch go on to the parent's onTouchEvent.
        return false;
    }

    public final void setOnShortcutIconListener(ShortcutIconListener l) {
        listener = l;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The first time the view becomes VISIBLE before any side was chosen, the center
        // background is used.
        if (!iconBackgroundSet && visibility == VISIBLE) {
            iconView.setBackgroundResource(BG_CENTER);
            iconBackgroundSet = true;
        }
    }
}
