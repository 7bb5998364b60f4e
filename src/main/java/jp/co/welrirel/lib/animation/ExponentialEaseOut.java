/*
 * An exponential ease-out curve that rises quickly and then levels off toward 1/amplitude.
 */
package jp.co.welrirel.lib.animation;

public class ExponentialEaseOut implements Interpolator2 {
    public static final float DEFAULT_AMPLITUDE = 1.0f;
    public static final float DEFAULT_TIME_CONSTANT = 0.16f;
    private float amplitude = DEFAULT_AMPLITUDE;
    private float timeConstant = DEFAULT_TIME_CONSTANT;

    public ExponentialEaseOut() {
    }

    public ExponentialEaseOut(float amplitude, float timeConstant) {
        this.amplitude = amplitude;
        this.timeConstant = timeConstant;
    }


    @Override
    public float interpolate(float fraction) {
        // With the defaults, fraction 1 gives 1 − e^(−6.25), about 0.998.
        return (float) (1.0 / amplitude * (1.0 - Math.exp(-amplitude * fraction / timeConstant)));
    }

}
