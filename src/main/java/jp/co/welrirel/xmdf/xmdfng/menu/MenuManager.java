/*
 * Process-wide singleton that forwards menu requests to whichever MenuPresenter last registered
 * itself. Every forwarding method does nothing, or returns false, while no presenter is set. Two
 * nested helpers gate input against menu state. ClickGuardListener drops clicks while the menu is
 * shown or the host blocks it. TapGestureDetector sends its double-tap callbacks through a proxy,
 * so it can suppress single taps in the same states. On each ACTION_DOWN a detector hides any
 * shown menu and registers with the presenter. When its single tap resolves, it reports back, so
 * the presenter can decide whether an automatic show is allowed for that gesture.
 */
package jp.co.welrirel.xmdf.xmdfng.menu;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import jp.co.welrirel.xmdf.xmdfng.util.TouchFilteringGestureDetector;

public class MenuManager implements MenuItemIds {
    public static final int UNLIMITED = Integer.MAX_VALUE;
    private static MenuManager instance;
    /**
     * Set by the MenuPresenter constructor and cleared by its destroy. While null, every call
     * through this manager is a no-op.
     */
    private MenuPresenter presenter;

    public static class ClickGuardListener implements View.OnClickListener {
        private View.OnClickListener clickListener;

        public ClickGuardListener(View.OnClickListener listener) {
            this.clickListener = listener;
        }

        @Override
        public void onClick(View v) {
            // A handled click also marks multi-touch. Otherwise a single-tap confirmation for the
            // same gesture that arrives later could still auto-show the menu.
            if (!MenuManager.getInstance().isMenuShown() && !MenuManager.getInstance().isBlocked()) {
                this.clickListener.onClick(v);
                MenuManager.getInstance().markMultiTouch();
            }
        }
    }

    public static class TapGestureDetector extends TouchFilteringGestureDetector {
        /**
         * The caller's listener. The base detector only ever holds the proxy below, and the proxy
         * forwards to this field.
         */
        private OnDoubleTapListener doubleTapDelegate;
        // Single taps are swallowed while the menu is shown or the host blocks it.
        private OnDoubleTapListener doubleTapProxy = new OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                return TapGestureDetector.this.doubleTapDelegate.onDoubleTap(event);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return TapGestureDetector.this.doubleTapDelegate.onDoubleTapEvent(event);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                boolean handled = false;
                if (!(MenuManager.getInstance().isMenuShown() || MenuManager.getInstance().isBlocked())) {
                    handled = TapGestureDetector.this.doubleTapDelegate.onSingleTapConfirmed(e);
                }
                // Reported even when the tap was suppressed. The presenter needs it to drop this
                // detector from its pending list.
                MenuManager.getInstance().notifyDetectorDone(TapGestureDetector.this, handled);
                return handled;
            }
        };

        public TapGestureDetector(Context context, OnGestureListener listener) {
            super(context, listener);
            // This runs after super() returns, when the proxy field has been initialised, so the
            // caller's listener ends up behind the proxy.
            if (listener instanceof OnDoubleTapListener) {
                setOnDoubleTapListener((OnDoubleTapListener) listener);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Action 0 is ACTION_DOWN. The presenter's handleTouch clears its detector list on its
            // own down event, so a registration made before the presenter sees the same down is
            // lost.
            if (ev.getAction() == 0) {
                if (MenuManager.getInstance().isMenuShown()) {
                    MenuManager.getInstance().resetMenu();
                }
                MenuManager.getInstance().registerDetector(this);
            }
            return super.onTouchEvent(ev);
        }

        @Override
        public void setOnDoubleTapListener(OnDoubleTapListener listener) {
            this.doubleTapDelegate = listener;
            super.setOnDoubleTapListener(this.doubleTapProxy);
        }
    }

    /**
     * Instances come only from getInstance.
     */
    private MenuManager() {
    }

    private void registerDetector(TapGestureDetector detector) {
        if (this.presenter != null) {
            this.presenter.registerDetector(detector);
        }
    }

    /**
     * Created lazily on first use; later calls return the same object.
     */
    public static MenuManager getInstance() {
        if (instance == null) {
            instance = new MenuManager();
        }
        return instance;
    }

    private boolean isBlocked() {
        return this.presenter != null ? this.presenter.isHostBlocking() : false;
    }

    private void notifyDetectorDone(TapGestureDetector detector, boolean detected) {
        if (this.presenter != null) {
            this.presenter.onDetectorDone(detector, detected);
        }
    }

    public void collapse() {
        if (this.presenter != null) {
            this.presenter.collapse();
        }
    }

    public void markMultiTouch() {
        if (this.presenter != null) {
            this.presenter.markMultiTouch();
        }
    }

    public boolean isMenuShown() {
        return this.presenter != null ? this.presenter.isMenuShown() : false;
    }

    public boolean isSuspended() {
        return this.presenter != null ? this.presenter.isSuspended() : false;
    }

    public void resetMenu() {
        if (this.presenter != null) {
            this.presenter.resetMenu();
        }
    }

    /**
     * Package-private. MenuPresenter calls it with itself when constructed and with null in
     * destroy; a newer presenter replaces an older one.
     */
    void setPresenter(MenuPresenter presenter) {
        this.presenter = presenter;
    }

    public void setExchangeShown(boolean show) {
        if (this.presenter != null) {
            this.presenter.setExchangeShown(show);
        }
    }

    public void setMode(int mode) {
        if (this.presenter != null) {
            this.presenter.setMenuMode(mode);
        }
    }

    public void setOptionMenuController(MenuPresenter.MenuStateListener optionController) {
        if (this.presenter != null) {
            this.presenter.setOptionMenuController(optionController);
        }
    }

    /**
     * true maps to requestShow(1), which also needs the presenter's allowAutoShow. false maps to
     * requestShow(2), which requestShow treats like any other mode that is not 1.
     */
    public void setMenuVisible(boolean visible) {
        if (this.presenter != null) {
            this.presenter.requestShow(visible ? 1 : 2);
        }
    }

    public void closeOptionMenu() {
        if (this.presenter != null) {
            this.presenter.closeOptionMenu();
        }
    }

    public void showShortcut(int level, int mode, ShortcutIconView.ShortcutIconListener listener) {
        if (this.presenter != null) {
            this.presenter.showShortcut(level, mode, listener);
        }
    }

    public void showShortcutAt(Rect targetRect, ShortcutIconView.ShortcutIconListener listener) {
        // Same as showShortcutAtTarget with null options.
        showShortcutAtTarget(targetRect, null, listener);
    }

    public void showShortcutAtTarget(Rect targetRect, ShortcutIconView.ShortcutOptions options, ShortcutIconView.ShortcutIconListener listener) {
        if (this.presenter != null) {
            this.presenter.showShortcutAtTarget(targetRect, options, listener);
        }
    }

    public void dispatchTouchToShortcut(MotionEvent event, ShortcutIconView.ShortcutIconListener callback) {
        if (this.presenter != null) {
            this.presenter.dispatchShortcutTouch(event, callback);
        }
    }
}
