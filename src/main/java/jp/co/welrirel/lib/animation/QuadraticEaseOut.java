/*
 * Quadratic ease-out: 1 minus the square of (1 − fraction), so 0.5 gives 0.75.
 */
package jp.co.welrirel.lib.animation;

public class QuadraticEaseOut implements Interpolator2 {
    public QuadraticEaseOut() {
    }

    @Override
    public final float interpolate(float fraction) {
        float inverse = 1.0f - fraction;
        return 1.0f - inverse * inverse;
    }
}
