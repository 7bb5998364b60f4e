/*
 * Eases a float from its current value to a target along half a cosine wave over a duration in
 * seconds, sampled with millisecond timestamps. A startTime of 0 means idle, and valueAt then
 * returns the target.
 */
package jp.co.welrirel.lib.animation;

public final class CosineTween {
    public static final float UNIT_MILLIS = 0.001f;
    public static final float MILLIS_TO_SECONDS = 0.001f;
    public static final float HALF = 0.5f;
    public static final float PI_F = (float) Math.PI;
    private float distance;
    private long startTime;
    private float target;
    private float duration;

    public CosineTween(float target) {
        this.target = target;
        startTime = 0;
    }

    private float computeValue(long timestamp) {
        // Elapsed milliseconds times 0.001, divided by the duration in seconds. Reaching 1 ends
        // the tween.
        float fraction = (timestamp - startTime) * UNIT_MILLIS / duration;
        if (fraction >= 1.0f) {
            startTime = 0;
            return target;
        }
        fraction = HALF - HALF * (float) Math.cos(fraction * PI_F);
        // Example: easing from 0 to 10 over 2 s, after 1 s the eased fraction is 0.5, so the value
        // is 5.
        return target + (1.0f - fraction) * distance;
    }

    public void start(float newTarget, float duration, long startTime) {
        // Sampled before any field changes, so retargeting in the middle of a run continues from
        // the current value.
        float lastValue = valueAt(startTime);
        distance = lastValue - newTarget;
        target = newTarget;
        this.duration = duration;
        this.startTime = startTime;
    }

    public float remainingTime(long timestamp) {
        float dt = (timestamp - startTime) * MILLIS_TO_SECONDS;
        return (duration > dt) ? duration - dt : 0.0f;
    }

    public float valueAt(long timestamp) {
        float result = target;
        if (startTime != 0) {
            result = computeValue(timestamp);
        }
        return result;
    }

    public boolean isRunning() {
        return startTime != 0;
    }

    public void jumpTo(float target) {
        this.target = target;
        startTime = 0;
    }

    public void stop() {
        startTime = 0;
    }
}
