/*
 * Keeps GestureDetector from acting on partial gestures: ActionStateTracker follows down, up and
 * cancel, and onTouchEvent drops the events it calls STRAY before they reach the base detector.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A GestureDetector that only sees events of a gesture whose ACTION_DOWN it saw: stray moves and
 * ups (after a cancel, or begun on another view) are dropped.
 */
public class TouchFilteringGestureDetector extends GestureDetector {

    /**
     * Follows the action sequence. classifyAction answers 2 for an event of a gesture that began
     * with ACTION_DOWN, 1 for the ACTION_CANCEL that ends one, 0 for an event with no such gesture.
     */
    public static class ActionStateTracker {
        public static final int STRAY = 0;
        public static final int CANCELLED = 1;
        public static final int IN_GESTURE = 2;

        /**
         * True from ACTION_DOWN until the matching ACTION_UP or ACTION_CANCEL.
         */
        private boolean inGesture;

        public int classifyAction(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    inGesture = true;
                    return IN_GESTURE;
                case MotionEvent.ACTION_UP:
                    if (!inGesture) {
                        return STRAY;
                    }
                    inGesture = false;
                    return IN_GESTURE;
                case MotionEvent.ACTION_CANCEL:
                    boolean was = inGesture;
                    inGesture = false;
                    // A cancel inside a gesture answers CANCELLED rather than STRAY, so it still
                    // reaches the base detector, which clears its own gesture state.
                    return was ? CANCELLED : STRAY;
                default:
                    // Moves and extra pointer downs or ups follow the flag, so an ACTION_MOVE
                    // after a cancel is STRAY.
                    return inGesture ? IN_GESTURE : STRAY;
            }
        }
    }

    private final ActionStateTracker tracker = new ActionStateTracker();

    public TouchFilteringGestureDetector(Context context, OnGestureListener listener) {
        super(context, listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Dropped events return false and are reported as unhandled.
        if (tracker.classifyAction(ev) == ActionStateTracker.STRAY) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
