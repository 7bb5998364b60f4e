package jp.co.welrirel.lib.animation;

/*
 AnimationValue

 This record contains the value and state data needed by an animated
 feature when animation is running.
 */
public class AnimationValue {
    private float startValue = 0.f;
    private long startTime = 0;
    @Deprecated
    private long deprecatedStart = 0;
    @Deprecated
    private long deprecatedEnd = 0;
    private float rate = 1.f;
    private float multiplier = 1.f;

    public float valueAt(long timestamp) {
        // Linear in time: start value 2, rate 0.5 and 10 ms after the start time give 7.
        return startValue + rate * ((float) (timestamp - startTime));
    }

    public long getStartTime() {
        return startTime;
    }

    public float getRate() {
        return rate;
    }

    public float getMultiplier() {
        return multiplier;
    }

    @Deprecated
    public long getDeprecatedEnd() {
        return deprecatedEnd;
    }

    @Deprecated
    public long getDeprecatedStart() {
        return deprecatedStart;
    }

    @Deprecated
    public void setDeprecatedRange(int start, int end) {
        deprecatedStart = start;
        deprecatedEnd = end;
    }

    public void setStart(float value, long timestamp) {
        startValue = value;
        startTime = timestamp;
    }

    /**
     * The value is evaluated at restartTime before startTime moves, so the value does not jump
     * at the restart.
     */
    public void restart(float rate, int restartTime) {
        float startValue = valueAt(restartTime);
        startTime = restartTime;
        this.rate = rate;
        this.startValue = startValue;
    }

    public void setMultiplier(float factor) {
        multiplier = factor;
    }
}
