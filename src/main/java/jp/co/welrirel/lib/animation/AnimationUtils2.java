/*
 * Static helpers for frame-based animation. They step values and vectors toward a target with
 * overshoot clamping, scale a duration by the share of distance already covered, clamp numbers,
 * pack rectangles and points into float arrays and back, and compute easing curves. Shared
 * interpolator instances are kept here as constants.
 */
package jp.co.welrirel.lib.animation;

import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.Tuple3;
import jp.co.welrirel.lib.display.Vector3;

public class AnimationUtils2 {
    /**
     * Multiplies the frame units to give the fraction of the remaining gap covered in one step.
     */
    private static final float TIME_SCALE = 4.0f;
    public static final int DURATION_LONG = 2000;
    public static final int DURATION_SHORT = 530;
    public static final int DURATION_MEDIUM = 760;
    public static final int DURATION_NORMAL = 500;
    public static final int DURATION_QUICK = 100;
    private static final float EPSILON = 0.0001f;
    public static final SpringInterpolator DEFAULT_INTERPOLATOR = new SpringInterpolator();
    public static final ExponentialEaseOut EXPONENTIAL_INTERPOLATOR = new
            ExponentialEaseOut();
    public static final QuadraticEaseOut QUADRATIC_OUT_INTERPOLATOR = new
            QuadraticEaseOut();

    /**
     * Example: start 0, target 10 and frameUnits 0.1 give time 0.4, so the result is 4. frameUnits
     * 0.5 would give 20, which is clamped to 10.
     */
    public static final float interpolateFrame(float start, float target, float
            frameUnits) {
        return interpolateClamped(start, target, TIME_SCALE * frameUnits);
    }

    /**
     * Changes start in place, moving each axis on its own by the same step fraction.
     */
    public static final void interpolateVector(Vector3 start, Vector3 target, float
            frameUnits) {
        float time = TIME_SCALE * frameUnits;
        start.x = interpolateClamped(start.x, target.x, time);
        start.y = interpolateClamped(start.y, target.y, time);
        start.z = interpolateClamped(start.z, target.z, time);
    }

    /**
     * Moves start toward target by time times the gap. Because of the snapping and clamping below,
     * repeated calls settle exactly on target instead of approaching it forever.
     */
    private static float interpolateClamped(float start, float target, float time) {
        float newValue;

        if (start == target) {
            newValue = target;
        } else {
            newValue = start + (target - start) * time;
            // Snap to the target when the step is negligible or overshoots it.
            if (Math.abs(newValue - start) < EPSILON) {
                newValue = target;
            } else if (start > target) {
                if (newValue < target) newValue = target;
            } else if (start < target) {
                if (newValue > target) newValue = target;
            }
        }
        return newValue;
    }

    /**
     * The bounds are inclusive, and x1 and y1 act as the minimums.
     */
    public static final boolean isInsideRect(float x1, float x2, float y1,
                                             float y2, float x, float y) {
        return !((x < x1) || (x > x2) || (y < y1) || (y > y2));
    }

    /**
     * Scales duration by the distance from start to current divided by the distance from start to
     * target, each summed over the axes of target. Example: start 0, current 25, target 100 and
     * duration 400 give 100. A zero journey gives 0. current and start need at least target.length
     * entries.
     */
    public static long scaleDuration(float[] target, float[] current, float[] start, long
            duration) {
        float delta = 0;
        float journey = 0;
        int count = target.length;
        for (int index = 0; index < count; ++index) {
            delta += Math.abs(start[index] - current[index]);
            journey += Math.abs(start[index] - target[index]);
        }
        long result;
        if (journey != 0) {
            float fraction = delta / journey;
            result = (long) (duration * fraction);
        } else {
            result = 0;
        }
        return result;
    }


    /*
     clamp: Return a value in the range [min, max]

     <param name="value">the desired value</param>
     <param name="min">the value clamped to if value is less than min</param>
     <param name="max">the value clamped to if value is greater than max</param>
     <returns>value clamped to be within the range [min, max]</returns>
     <see_also>minFloat</see_also>
     <see_also>maxFloat</see_also>
     */
    public static final float clamp(float value, float min, float max) {
        return (value < min) ? min : (value > max) ? max : value;
    }

    public static final int clampInt(int value, int min, int max) {
        return (value < min) ? min : (value > max) ? max : value;
    }

    public static final float minFloat(float value1, float value2) {
        return (value1 > value2) ? value2 : value1;
    }

    public static final float maxFloat(float a, float b) {
        return (a < b) ? b : a;
    }

    /**
     * Writes bottom, left, top, right in that order, which unpackRect reads back in the same
     * order. destination needs four slots.
     */
    public static void packRect(FloatRect rect, float[] destination) {
        destination[0] = rect.bottom;
        destination[1] = rect.left;
        destination[2] = rect.top;
        destination[3] = rect.right;
    }

    /**
     * destination needs three slots. The x, y, z order matches unpackTriple.
     */
    public static void packTriple(Tuple3 point, float[] destination) {
        destination[0] = point.getX();
        destination[1] = point.getY();
        destination[2] = point.getZ();
    }

    public static void packPoint(Vector3 point, float[] destination) {
        destination[0] = point.x;
        destination[1] = point.y;
        destination[2] = point.z;
    }

    public static void unpackRect(float[] src, FloatRect rect) {
        rect.bottom = src[0];
        rect.left = src[1];
        rect.top = src[2];
        rect.right = src[3];
    }

    public static void unpackTriple(float[] src, Tuple3 point) {
        point.setX(src[0]);
        point.setY(src[1]);
        point.setZ(src[2]);
    }

    public static void unpackPoint(float[] src, Vector3 point) {
        point.x = src[0];
        point.y = src[1];
        point.z = src[2];
    }

    /**
     * Fractions below 0.01 give exactly 0. Otherwise the result is 1 minus the cube of what
     * remains, so 0.5 gives 0.875.
     */
    public static final float easeOutCubic(float fraction) {
        return fraction < 0.01f ? 0.0f : (float) (1.0 - Math.pow(1.0f - fraction, 3.0));
    }

    /**
     * fraction is not clamped, so values outside 0 to 1 extrapolate past a and b.
     */
    public static final float lerp(float a, float b, float fraction) {
        return a + (b - a) * fraction;
    }

    public static final float maxValue(float a, float b) {
        return (a > b) ? a : b;
    }
}
