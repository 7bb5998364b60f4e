/*
 * Pairs each AnimationTrack with the array it writes into. evaluate fills every array for a given
 * time, and applyTo copies the colour values into an ArgbColor.
 */
package jp.co.welrirel.lib.animation;

import java.util.ArrayList;

/**
 * The tracks an AnimationController plays, each with the array its values are written to.
 */
public class AnimationMixer {

    private final ArrayList<AnimationTrack> tracks = new ArrayList<AnimationTrack>();
    /**
     * Parallel to tracks: the array at index i belongs to track i, so the two lists are always
     * added to and cleared together.
     */
    private final ArrayList<float[]> targets = new ArrayList<float[]>();

    /** Adds the track; evaluate writes the track's values into the given array. */
    public void addTrackWithValues(AnimationTrack track, float[] values) {
        tracks.add(track);
        targets.add(values);
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public AnimationTrack getTrack(int index) {
        return tracks.get(index);
    }

    public void clear() {
        tracks.clear();
        targets.clear();
    }

    /**
     * Writes every track's values at its position for the time (the track's AnimationValue gives
     * the position in milliseconds). Returns whether any track has not yet reached its end.
     */
    public boolean evaluate(long timestamp) {
        boolean running = false;
        for (int i = 0; i < tracks.size(); i++) {
            AnimationTrack track = tracks.get(i);
            AnimationValue value = track.getValue();
            // A track without an AnimationValue stays at position 0, its first key frame.
            float position = value != null ? value.valueAt(timestamp) : 0f;
            VectorKeyFrames sequence = track.getSequence();
            // A track counts as running only if it has key frames and its position is before the
            // last one: with a duration of 300, position 150 is running and 300 is not.
            if (sequence.evaluate(position, targets.get(i)) && position < sequence.getDuration()) {
                running = true;
            }
        }
        return running;
    }

    /** Sets the colour from the values of the colour tracks (alpha, red, green, blue). */
    public void applyTo(ArgbColor color) {
        if (color == null) {
            return;
        }
        for (int i = 0; i < tracks.size(); i++) {
            // When there are several colour tracks, the last one in the list wins.
            if (tracks.get(i).getProperty() == AnimationTrack.TYPE_KIND_0) {
                color.setArgbFromFloats(targets.get(i));
            }
        }
    }
}
