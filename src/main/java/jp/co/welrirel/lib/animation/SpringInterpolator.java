/*
 * Interpolator2 built on a decaying cosine.
 */
package jp.co.welrirel.lib.animation;

/** A damped spring: it overshoots the end a little and settles on it at fraction 1. */
public class SpringInterpolator implements Interpolator2 {
    private static final float DAMPING = 6.0f;
    private static final float FREQUENCY = 12.0f;

    @Override
    public float interpolate(float fraction) {
        if (fraction >= 1.0f) {
            return 1.0f;
        }
        if (fraction <= 0.0f) {
            return 0.0f;
        }
        // At 0.3 this gives 1 - e^-1.8 * cos(3.6) ≈ 1.148, above 1. Near 1 the curve is about
        // 0.998, which the first check snaps to exactly 1.
        return (float) (1.0 - Math.exp(-DAMPING * fraction) * Math.cos(FREQUENCY * fraction));
    }
}
