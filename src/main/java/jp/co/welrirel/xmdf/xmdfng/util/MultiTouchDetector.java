/*
 * Tracks one two-finger touch from the second finger's down to the next finger's up, recording the
 * finger distance and angle at the start. Each move compares the present distance and angle with
 * those start values, not with the last report, so once a threshold is passed every further move
 * is reported. A rotation and a pinch can both be reported by the same move.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.graphics.Point;
import android.view.MotionEvent;

/**
 * Two-finger gestures: pinch in and out, and rotation. The listener hears the start and the end
 * of a two-finger touch and, in between, each change beyond the thresholds.
 */
public class MultiTouchDetector {

    public interface OnMultiTouchListener {
        /** scale: the distance in percent of the start distance; distance: the present one. */
        boolean onPinchIn(MotionEvent event, int scale, int distance, Point center);

        boolean onPinchOut(MotionEvent event, int scale, int distance, Point center);

        /** angle: degrees turned since the start, clockwise positive. */
        boolean onRotate(MotionEvent event, int angle, Point center);

        boolean onMultiTouchStart(MotionEvent event);

        boolean onMultiTouchEnd(MotionEvent event);
    }

    private final OnMultiTouchListener listener;
    /** Pixels the finger distance must change before a pinch is reported. */
    private float scaleThreshold = 20f;
    /** Degrees the fingers must turn before a rotation is reported. */
    private float rotateThreshold = 15f;
    /**
     * True between the second finger's down and the next pointer up, up or cancel.
     */
    private boolean active;
    private float startDistance;
    private double startAngle;

    public MultiTouchDetector(OnMultiTouchListener listener) {
        this.listener = listener;
    }

    public void setScaleThreshold(float threshold) {
        this.scaleThreshold = threshold;
    }

    public void setRotateThreshold(float threshold) {
        this.rotateThreshold = threshold;
    }

    /**
     * Straight-line distance in pixels between pointer 0 and pointer 1.
     */
    private static float distance(MotionEvent event) {
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static double angle(MotionEvent event) {
        // Angle of the line from pointer 0 to pointer 1; with y growing downward, a positive
        // change is a clockwise turn.
        return Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    private static Point center(MotionEvent event) {
        return new Point((int) ((event.getX(0) + event.getX(1)) / 2), (int) ((event.getY(0) + event.getY(1)) / 2));
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger keeps the touch active without restarting it, and the event is
                // reported as handled.
                if (!active && event.getPointerCount() == 2) {
                    active = true;
                    startDistance = distance(event);
                    startAngle = angle(event);
                    // The start values are taken before the listener is told, so the first move
                    // compares against this position.
                    return listener.onMultiTouchStart(event);
                }
                return active;
            case MotionEvent.ACTION_MOVE:
                if (!active || event.getPointerCount() < 2) {
                    return false;
                }
                float distance = distance(event);
                double turned = angle(event) - startAngle;
                // Brings the difference into -180..180. Starting at 170 and now at -170 gives
                // -340, which becomes +20, a small clockwise turn rather than a large
                // counterclockwise one.
                if (turned > 180) {
                    turned -= 360;
                } else if (turned < -180) {
                    turned += 360;
                }
                boolean handled = false;
                if (Math.abs(turned) >= rotateThreshold) {
                    handled = listener.onRotate(event, (int) Math.round(turned), center(event));
                }
                // The startDistance check avoids dividing by zero when both fingers began at the
                // same point.
                if (Math.abs(distance - startDistance) >= scaleThreshold && startDistance > 0) {
                    // Percent of the start distance: 200 px at the start and 260 now gives 130, a
                    // pinch out; 150 now gives 75, a pinch in.
                    int scale = Math.round(distance * 100f / startDistance);
                    // The compound or still calls the pinch listener when the rotation was already
                    // handled.
                    handled |= distance > startDistance
                            ? listener.onPinchOut(event, scale, (int) distance, center(event))
                            : listener.onPinchIn(event, scale, (int) distance, center(event));
                }
                return handled;
            case MotionEvent.ACTION_POINTER_UP:
            // Lifting any one finger ends the gesture, even if two others remain; moves are
            // ignored until a new second finger goes down.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (active) {
                    active = false;
                    return listener.onMultiTouchEnd(event);
                }
                return false;
            default:
                return false;
        }
    }
}
