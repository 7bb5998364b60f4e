/*
 * Turns the pages of a host view from touches, flings and volume keys. onTouchEvent hands each
 * event to the multi-touch detector and then, for single-pointer events, to the swipe handler and
 * the filtering gesture detector. The detector's ownListener lets the outside gesture listener act
 * first; otherwise it maps taps to zones and flings to directions. Every route ends in turn(),
 * which asks the host in a fixed order and keeps state at STATE_TURNING only while the host moves
 * the page. The caller sets up the host and views, and release() drops them, after which nothing
 * turns.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.viewer.callback.ContentEventListener;
import app.viewer.callback.EffectView;
import app.viewer.callback.PageViewController;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;

/**
 * Page turning by touch, fling and volume key for a page view (its host).
 * <p>
 * A tap in the outer thirds of the page, a horizontal fling or a volume key turns the page; with
 * binding 1 (right-to-left books) the left side is the next page. The middle third is left to the
 * menu. A turn asks the host whether it may start, prepares and commits it, moves the page and
 * tells the host when it is finished. While a turn runs, getState() is 1.
 */
public class TouchController {

    /** Left, middle and right third of the width. */
    public static final int ZONE_LEFT = 1;
    public static final int ZONE_CENTER = 2;
    public static final int ZONE_RIGHT = 3;
    /** Top, middle and bottom third of the height. */
    public static final int ZONE_TOP = 4;
    public static final int ZONE_MIDDLE = 5;
    public static final int ZONE_BOTTOM = 6;

    /**
     * state is STATE_TURNING only inside turn(), from the commit through moveByStep; turn() puts
     * it back in a finally block.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_TURNING = 1;

    /**
     * Minimum horizontal fling speed for a turn, in the pixels per second that GestureDetector
     * reports.
     */
    private static final int FLING_MIN_VELOCITY = 400;

    /**
     * The page view that the controller turns. Every step has a default, so a host overrides the
     * ones it takes part in.
     */
    public static abstract class ViewerHost {
        /**
         * turn() asks canStartTurn and then prepareTurn, and only after isTurnBlocked and isBusy
         * are false; a false from either stops the turn with state unchanged.
         */
        public boolean canStartTurn(boolean nextPage) {
            return true;
        }

        public boolean prepareTurn(boolean nextPage) {
            return true;
        }

        /**
         * Called as the first step after state becomes STATE_TURNING, before the effect view gets
         * its direction.
         */
        public void commitTurn(boolean nextPage) {
        }

        /** Moves the page; isLeft tells on which side the tap or fling was. */
        public void finishTurn(boolean nextPage, boolean isLeft) {
        }

        /**
         * Called right after finishTurn with the same arguments, while state is still
         * STATE_TURNING.
         */
        public void moveByStep(boolean nextPage, boolean isLeft) {
        }

        /**
         * Called after state is back to STATE_IDLE, and only when no earlier step threw, so a new
         * turn may start from here.
         */
        public void onTurnFinished() {
        }

        public boolean canDrag(boolean nextPage) {
            return false;
        }

        public boolean isTurnBlocked() {
            return false;
        }

        public boolean isBusy() {
            return false;
        }

        public boolean isAnimating() {
            return false;
        }

        public boolean isScrollLocked() {
            return false;
        }

        public boolean isPointerOwned(int touchId) {
            return false;
        }

        public boolean isFlipDisabled() {
            return false;
        }

        public boolean isFixedLayout() {
            return false;
        }

        public boolean isSplitView() {
            return false;
        }

        public boolean needsSplit(boolean nextPage) {
            return false;
        }

        public void clearSelection() {
        }

        /**
         * With 1, isNextSide treats the left side as the next page; any other value makes the
         * right side next. Each getter pair here forwards to its second method, so a host may
         * override either one.
         */
        public int getBinding() {
            return getBindingValue();
        }

        public int getBindingValue() {
            return 0;
        }

        public int getCurrentSide() {
            return -1;
        }

        public int getNoPageIndex() {
            return -1;
        }

        public Bitmap getPageBitmap() {
            return getCurrentPageBitmap();
        }

        public Bitmap getCurrentPageBitmap() {
            return null;
        }

        public Bitmap getPageBitmapFor(boolean nextPage) {
            return getAdjacentPageBitmap(nextPage);
        }

        public Bitmap getAdjacentPageBitmap(boolean nextPage) {
            return null;
        }

        public Rect getFullRect() {
            return getViewRect();
        }

        public Rect getViewRect() {
            return null;
        }

        public Rect getLeftHalfRect() {
            return getLeftRect();
        }

        public Rect getLeftRect() {
            return null;
        }

        public Rect getRightHalfRect() {
            return getRightRect();
        }

        public Rect getRightRect() {
            return null;
        }

        /**
         * viewWidth uses this only while the surface view has no width; 0 or less falls through to
         * the screen width.
         */
        public float getViewWidth() {
            return 0f;
        }
    }

    private final Context context;
    private ViewerHost host;
    private GestureDetector detector;
    /**
     * Sees down, long press, fling, double tap and confirmed single tap before ownListener does; a
     * true answer on fling, double tap or single tap stops the controller's own handling.
     */
    private GestureDetector.OnGestureListener gestureListener;
    /**
     * Gets every event, multi-pointer ones included, before the pointer count decides whether the
     * rest see it.
     */
    private MultiTouchDetector multiTouch;
    /**
     * When set, ownListener does not turn the page on confirmed single taps and leaves them to
     * this handler.
     */
    private TapGestureHandler swipeHandler;
    private ContentEventListener contentListener;
    private PageViewController pageController;
    private EffectView effectView;
    private View shadowView;
    private View surfaceView;
    private int layoutMode;
    private boolean flipEnabled;
    /**
     * True maps taps to the left and right thirds; false maps them to the top and bottom thirds,
     * which ignore the binding.
     */
    private boolean horizontalTapZones = true;
    private int state = STATE_IDLE;

    public TouchController(Context context, ViewerHost host) {
        this.context = context;
        this.host = host;
        // ownListener is a field initializer, and those run before the constructor body, so it is
        // already set when it is passed here.
        this.detector = new TouchFilteringGestureDetector(context, ownListener);
    }

    /** Zone 1, 2 or 3 of the x position in a view of the given width. */
    public static int getHorizontalZone(MotionEvent event, int width) {
        if (width <= 0) {
            return ZONE_CENTER;
        }
        // Float arithmetic on x: with width 900, x 450 gives 1.5, which becomes 1 (center); x 899
        // gives 2.99, which becomes 2 (right); x 950, past the edge, gives 3 and is also right; a
        // negative x lands left.
        int third = (int) (event.getX() * 3 / width);
        return third <= 0 ? ZONE_LEFT : third == 1 ? ZONE_CENTER : ZONE_RIGHT;
    }

    /** Zone 4, 5 or 6 of the y position in a view of the given height. */
    public static int getVerticalZone(MotionEvent event, int height) {
        if (height <= 0) {
            return ZONE_MIDDLE;
        }
        // Same thirds as the horizontal case: with height 1200, y 350 gives 0.875, which becomes 0
        // (top), and y 800 gives 2 (bottom).
        int third = (int) (event.getY() * 3 / height);
        return third <= 0 ? ZONE_TOP : third == 1 ? ZONE_MIDDLE : ZONE_BOTTOM;
    }

    private final GestureDetector.SimpleOnGestureListener ownListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onDown(e);
            }
            // Answering true makes the detector report the down as handled, so the view that
            // forwards it keeps getting the rest of the gesture.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The outside listener gets the tap only if it also implements OnDoubleTapListener; a
            // true answer from it ends handling here.
            if (gestureListener instanceof GestureDetector.OnDoubleTapListener
                    && ((GestureDetector.OnDoubleTapListener) gestureListener).onSingleTapConfirmed(e)) {
                return true;
            }
            if (swipeHandler != null) {
                // The swipe listener hands taps back through handleTapWithMenu.
                return false;
            }
            return handleTapWithMenu(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps are only forwarded; they never turn a page.
            return gestureListener instanceof GestureDetector.OnDoubleTapListener
                    && ((GestureDetector.OnDoubleTapListener) gestureListener).onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onLongPress(e);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (gestureListener != null && gestureListener.onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }
            // A turn needs flipping on, at least 400 px/s sideways, and more horizontal than
            // vertical speed: velocityX -600 with velocityY 200 passes, 300 is too slow, and 500
            // with -700 is mostly vertical.
            if (!flipEnabled || Math.abs(velocityX) < FLING_MIN_VELOCITY || Math.abs(velocityX) < Math.abs(velocityY)) {
                return false;
            }
            if (host != null && host.isScrollLocked()) {
                return false;
            }
            // A fling to the left shows what lies to the right.
            boolean towardsLeft = velocityX < 0;
            // velocityX -600 gives towardsLeft true, so the right side is asked for: with binding
            // 0 that is the next page, with binding 1 the previous one; isLeft is false.
            return turn(isNextSide(!towardsLeft), !towardsLeft);
        }
    };

    /** True when the given side (left or right) holds the next page. */
    private boolean isNextSide(boolean left) {
        // Without a host the binding counts as 0, left-to-right.
        int binding = host != null ? host.getBinding() : 0;
        return binding == 1 ? left : !left;
    }

    /**
     * The surface view's width wins; before it is laid out (width 0), the host's width and then
     * the screen width are used.
     */
    private int viewWidth() {
        if (surfaceView != null && surfaceView.getWidth() > 0) {
            return surfaceView.getWidth();
        }
        if (host != null && host.getViewWidth() > 0) {
            return (int) host.getViewWidth();
        }
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Like viewWidth but with no host step: the surface height, else the screen height.
     */
    private int viewHeight() {
        if (surfaceView != null && surfaceView.getHeight() > 0) {
            return surfaceView.getHeight();
        }
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    private boolean turn(boolean nextPage, boolean isLeft) {
        // Because state stays STATE_TURNING while the host runs its steps, a turn requested from
        // inside one of them returns false here.
        if (host == null || state == STATE_TURNING) {
            return false;
        }
        // Order matters: the blocked and busy checks run first, and prepareTurn runs only when
        // canStartTurn agreed.
        if (host.isTurnBlocked() || host.isBusy() || !host.canStartTurn(nextPage)
                || !host.prepareTurn(nextPage)) {
            return false;
        }
        state = STATE_TURNING;
        try {
            host.commitTurn(nextPage);
            if (effectView != null) {
                effectView.setEffectDirection(false,
                        nextPage ? EffectView.DIRECTION_NEXT : EffectView.DIRECTION_PREV);
            }
            host.finishTurn(nextPage, isLeft);
            host.moveByStep(nextPage, isLeft);
        } finally {
            state = STATE_IDLE;
        }
        host.onTurnFinished();
        return true;
    }

    /** Turns to the next (true) or the previous page. */
    public boolean tryTurnPage(boolean nextPage) {
        if (!flipEnabled && host == null) {
            return false;
        }
        // isLeft is true when the page being reached is on the left: binding 1 going next gives
        // true, binding 0 going next gives false, and binding 0 going back gives true.
        return turn(nextPage, nextPage == (host != null && host.getBinding() == 1));
    }

    public void turnPageByDirection(boolean nextPage) {
        tryTurnPage(nextPage);
    }

    /**
     * A tap on the page: the outer thirds turn the page, the middle is left to the menu (false).
     * Without horizontal zones the top third goes back and the bottom third forward.
     */
    public boolean handleTapWithMenu(MotionEvent event) {
        if (event == null || host == null) {
            return false;
        }
        if (horizontalTapZones) {
            // The zones use viewWidth(), so the thirds follow the surface view once it is laid
            // out.
            int zone = getHorizontalZone(event, viewWidth());
            if (zone == ZONE_CENTER) {
                return false;
            }
            boolean left = zone == ZONE_LEFT;
            // A left tap with binding 0 goes to the previous page and with binding 1 to the next;
            // isLeft tells the host which side was tapped.
            return turn(isNextSide(left), left);
        }
        int zone = getVerticalZone(event, viewHeight());
        if (zone == ZONE_MIDDLE) {
            return false;
        }
        // The bottom third goes forward and the top third back whatever the binding, and isLeft is
        // always false.
        return turn(zone == ZONE_BOTTOM, false);
    }

    /**
     * With the volume key setting on, volume down turns forward and volume up back; both key
     * events are taken. Otherwise the keys keep their volume job.
     */
    public boolean handleVolumeKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            return false;
        }
        // The setting is read on every key event, so a change takes effect without rebuilding the
        // controller.
        if (!FontSettings.isVolumeKeyEnabled(context)) {
            return false;
        }
        // Turning only on ACTION_UP gives one page per press even when a held key repeats
        // ACTION_DOWN; both actions return true, so the caller can consume the whole press.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            tryTurnPage(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        return true;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (multiTouch != null) {
            handled = multiTouch.onTouchEvent(event);
        }
        // Multi-pointer events stop after the multi-touch detector, so a pinch never reaches the
        // swipe handler or the tap and fling detector.
        if (event.getPointerCount() > 1) {
            return handled;
        }
        if (swipeHandler != null) {
            // The |= keeps earlier handled results; the swipe handler and the detector both see
            // each single-pointer event.
            handled |= swipeHandler.handleTouch(event);
        }
        if (detector != null) {
            handled |= detector.onTouchEvent(event);
        }
        return handled;
    }

    public int getState() {
        return state;
    }

    /**
     * Forces the idle state and flushes whatever the swipe handler has buffered.
     */
    public void resetState() {
        state = STATE_IDLE;
        if (swipeHandler != null) {
            swipeHandler.flush();
        }
    }

    public void setFlipEnabled(boolean enabled) {
        this.flipEnabled = enabled;
    }

    public void setLayoutMode(int mode) {
        this.layoutMode = mode;
    }

    public void setHorizontalTapZones(boolean horizontal) {
        this.horizontalTapZones = horizontal;
    }

    public void setGestureFilter(MultiTouchDetector.OnMultiTouchListener listener) {
        // A new detector is built on each call; null removes multi-touch handling.
        this.multiTouch = listener == null ? null : new MultiTouchDetector(listener);
    }

    public void setGestureListener(GestureDetector.OnGestureListener listener) {
        this.gestureListener = listener;
    }

    /** Raw events go to the callback in batches; its taps come back through handleTapWithMenu. */
    public void setSwipeListener(TapGestureHandler.GestureCallback callback) {
        // A new handler is built on each call; null lets confirmed single taps turn pages in
        // ownListener again.
        this.swipeHandler = callback == null ? null : new TapGestureHandler(context, callback);
    }

    public void setContentListener(ContentEventListener listener, boolean replace) {
        // With replace false an existing listener is kept, so the first one set wins; null with
        // replace true clears it.
        if (replace || this.contentListener == null) {
            this.contentListener = listener;
        }
    }

    public void attachContentListener(ContentEventListener listener, boolean replace) {
        setContentListener(listener, replace);
    }

    public void setPageController(PageViewController controller) {
        this.pageController = controller;
    }

    public void attachView(EffectView effect, View shadow, View surface) {
        this.effectView = effect;
        this.shadowView = shadow;
        this.surfaceView = surface;
    }

    public void release() {
        // After release, turn and handleTapWithMenu return false because the host is gone, and
        // onTouchEvent reports nothing handled because the detectors are null.
        host = null;
        detector = null;
        multiTouch = null;
        swipeHandler = null;
        gestureListener = null;
        contentListener = null;
        pageController = null;
        effectView = null;
        shadowView = null;
        surfaceView = null;
    }
}
