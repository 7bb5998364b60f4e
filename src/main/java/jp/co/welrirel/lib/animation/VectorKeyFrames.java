/*
 * Stores key frames in insertion order and answers evaluate by finding the pair of key frames
 * around a time. AnimationMixer calls evaluate with each track's position and output array.
 */
package jp.co.welrirel.lib.animation;

import java.util.ArrayList;

/**
 * Key frames of a vector of a fixed dimension: each holds a time in milliseconds and a copy of
 * the values. Between two key frames the values move by the interpolator (linear without one).
 */
public class VectorKeyFrames {

    private static final class KeyFrame {
        /**
         * Not final, so setKeyFrame can move a key frame in time.
         */
        long time;
        final float[] values;

        KeyFrame(long time, float[] values) {
            this.time = time;
            this.values = values;
        }
    }

    private final int dimension;
    private final ArrayList<KeyFrame> keyFrames = new ArrayList<KeyFrame>();
    private Interpolator2 interpolator = null;

    public VectorKeyFrames(int dimension) {
        this.dimension = dimension;
    }

    public int getDimension() {
        return dimension;
    }

    public void setInterpolator(Interpolator2 interpolator) {
        this.interpolator = interpolator;
    }

    /** Appends a key frame; the values are copied. */
    public void addKeyFrame(long time, float[] values) {
        // Only the first dimension values are read, so a shorter array throws. Later edits to the
        // caller's array do not reach the key frame.
        float[] copy = new float[dimension];
        System.arraycopy(values, 0, copy, 0, dimension);
        keyFrames.add(new KeyFrame(time, copy));
    }

    /** Replaces the time and values of the key frame at the index. */
    public void setKeyFrame(int index, long time, float[] values) {
        KeyFrame keyFrame = keyFrames.get(index);
        keyFrame.time = time;
        // Writes into the stored array, so arrays already returned by getValue see the change.
        System.arraycopy(values, 0, keyFrame.values, 0, dimension);
    }

    public long getTime(int index) {
        return keyFrames.get(index).time;
    }

    public float[] getValue(int index) {
        // Returns the stored array itself, not a copy.
        return keyFrames.get(index).values;
    }

    /** Time of the last key frame, 0 without key frames. */
    public long getDuration() {
        return keyFrames.isEmpty() ? 0L : keyFrames.get(keyFrames.size() - 1).time;
    }

    /**
     * Writes the values at the time into out; before the first and from the last key frame on the
     * values of those key frames hold. Returns false without key frames.
     */
    public boolean evaluate(float time, float[] out) {
        int count = keyFrames.size();
        if (count == 0) {
            return false;
        }
        KeyFrame last = keyFrames.get(count - 1);
        if (time >= last.time) {
            // At or past the end (a move of no duration ends at once).
            System.arraycopy(last.values, 0, out, 0, dimension);
            return true;
        }
        KeyFrame first = keyFrames.get(0);
        if (time <= first.time) {
            System.arraycopy(first.values, 0, out, 0, dimension);
            return true;
        }
        // The first key frame later than time ends the pair, so from.time <= time < to.time and
        // the divisor is always positive. With key frames 0 → 0 and 200 → 10, time 50 gives
        // fraction 0.25 and the value 2.5.
        for (int i = 1; i < count; i++) {
            KeyFrame to = keyFrames.get(i);
            if (time < to.time) {
                KeyFrame from = keyFrames.get(i - 1);
                float fraction = (time - from.time) / (float) (to.time - from.time);
                if (interpolator != null) {
                    // Only the fraction is reshaped, so a spring can push the values past those of
                    // to, as at fraction 1.148.
                    fraction = interpolator.interpolate(fraction);
                }
                for (int d = 0; d < dimension; d++) {
                    out[d] = from.values[d] + (to.values[d] - from.values[d]) * fraction;
                }
                return true;
            }
        }
        return true;
    }
}
