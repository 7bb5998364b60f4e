/*
 * Runs one animation as a state machine made of seven State objects. The public calls play, hold,
 * schedule, stop and seekTo each go to currentState, and most of them do no more than switch
 * currentState to another state. The playhead position comes from the shared AnimationValue as
 * start value plus rate times elapsed time. The update method evaluates the AnimationMixer tracks
 * at a timestamp, and advance fires the keyframes that the playhead crossed since the previous
 * call. Keyframes stay sorted by position because addKeyframe inserts them through
 * findInsertIndex. The first and last keyframe lookups depend on that order.
 */
package jp.co.welrirel.lib.animation;

import java.util.ArrayList;

/*
 AnimationController
 <p>
 An AnimationController contains references to the collection of properties
 and keyframes targeted by the current animation, as well as the evaluation
 and playback state of the animation.
 */
public class AnimationController {

    /**
     * A point on the playhead axis. advance calls trigger when the position passes it going
     * forward while it is inactive, or going backward while it is active. advance only reads the
     * active flag and never sets it.
     */
    public static abstract class Keyframe {
        private float position;
        private boolean active;

        public Keyframe(float position) {
            this.position = position;
        }

        public float getPosition() {
            return position;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public abstract void trigger(AnimationController controller);
    }

    /**
     * Each method matches one public controller call. A state changes the controller's state by
     * assigning currentState. An empty body means the call has no effect in that state.
     */
    private abstract class State {
        public abstract boolean update(long timestamp);

        public abstract int getStateId();

        public abstract void schedule();

        public abstract void begin();

        public abstract void hold();

        public abstract void reset();

        public abstract void seek(long timestamp);
    }

    private class RunningState extends State {
        @Override
        public boolean update(long timestamp) {
            boolean updated = properties.evaluate(timestamp);
            updated |= advance(timestamp);
            // If enabled is false, the state stays running past the end, so each update keeps
            // evaluating the tracks and advancing.
            if (!updated && enabled) {
                reset();
            }
            return true;
        }

        @Override
        public int getStateId() {
            return STATE_RUNNING;
        }

        @Override
        public void schedule() {
            currentState = scheduledState;
        }

        @Override
        public void begin() {
        }

        @Override
        public void hold() {
            currentState = delayedState;
        }

        /**
         * Each state's reset moves to stopped, which is the only way currentState becomes
         * stoppedState. Stopped therefore always starts with lastPosition and currentValue at
         * zero.
         */
        @Override
        public void reset() {
            lastPosition = 0;
            currentValue = 0;
            currentState = stoppedState;
        }

        @Override
        public void seek(long timestamp) {
        }
    }

    private class StartingState extends State {
        @Override
        public boolean update(long timestamp) {
            // The first update anchors the value line at this timestamp with currentValue as its
            // start, so the position grows from where the animation last stood.
            values.setStart(currentValue, timestamp);
            properties.evaluate(timestamp);

            // The state switches to running before advance is called. A keyframe trigger that
            // calls back into the controller therefore acts on the running state.
            currentState = runningState;

            advance(timestamp);

            return true;
        }

        @Override
        public int getStateId() {
            return STATE_STARTING;
        }

        @Override
        public void schedule() {

        }


        @Override
        public void begin() {

        }


        @Override
        public void hold() {
            currentState = delayedState;
        }


        @Override
        public void reset() {
            lastPosition = 0;
            currentValue = 0;
            currentState = stoppedState;
        }


        @Override
        public void seek(long timestamp) {

        }
    }

    /**
     * Reached from scheduled after the position has been sampled. update does nothing and returns
     * false until play, hold or stop is called.
     */
    private class PausedState extends State {

        @Override
        public boolean update(long timestamp) {
            /* do nothing */
            return false;
        }

        @Override
        public int getStateId() {
            return STATE_PAUSED;
        }

        @Override
        public void schedule() {

        }


        @Override
        public void begin() {
            currentState = startingState;
        }


        @Override
        public void hold() {
            // currentValue, cast to long, becomes the start time and zero becomes the start value.
            // Stopped and delayed use the same pairing.
            values.setStart(0.f, (long) currentValue);
            currentState = holdingState;
        }


        @Override
        public void reset() {
            lastPosition = 0;
            currentValue = 0;
            currentState = stoppedState;
        }


        @Override
        public void seek(long timestamp) {

        }
    }

    private class ScheduledState extends State {
        @Override
        public boolean update(long timestamp) {
            currentValue = values.valueAt(timestamp);
            values.setStart(currentValue, timestamp);
            currentState = pausedState;

            return false;
        }


        @Override
        public int getStateId() {
            return STATE_SCHEDULED;
        }


        @Override
        public void schedule() {

        }


        @Override
        public void begin() {
            currentState = startingState;
        }


        @Override
        public void hold() {
            currentState = delayedState;
        }


        @Override
        public void reset() {
            lastPosition = 0;
            currentValue = 0;
            currentState = stoppedState;
        }


        @Override
        public void seek(long timestamp) {

        }
    }

    /**
     * update only reports true here. Only seek moves the playhead, and it does so without changing
     * state.
     */
    private class HoldingState extends State {
        @Override
        public boolean update(long timestamp) {
            return true;
        }


        @Override
        public int getStateId() {
            return STATE_HOLDING;
        }


        @Override
        public void schedule() {
            currentState = scheduledState;
        }


        @Override
        public void begin() {
            currentState = startingState;
        }


        @Override
        public void hold() {

        }


        @Override
        public void reset() {
            lastPosition = 0;
            currentValue = 0;
            currentState = stoppedState;
        }


        @Override
        public void seek(long timestamp) {
            // Evaluates the tracks and fires crossed keyframes exactly as a running update would,
            // but the state stays holding.
            properties.evaluate(timestamp);
            advance(timestamp);
        }
    }

    private class DelayedState extends State {
        @Override
        public boolean update(long timestamp) {
            // Samples the position into currentValue and moves to holding within the same call.
            currentValue = values.valueAt(timestamp);
            values.setStart(0.f, (long) currentValue);
            currentState = holdingState;

            return true;
        }


        @Override
        public int getStateId() {
            return STATE_DELAYED;
        }


        @Override
        public void schedule() {
            currentState = scheduledState;
        }


        @Override
        public void begin() {
            currentState = startingState;
        }


        @Override
        public void hold() {

        }


        @Override
        public void reset() {
            lastPosition = 0;
            currentValue = 0;
            currentState = stoppedState;
        }


        @Override
        public void seek(long timestamp) {

        }
    }

    /**
     * The initial state. reset does nothing because every path into this state comes through a
     * reset that has already cleared the fields.
     */
    private class StoppedState extends State {
        @Override
        public boolean update(long timestamp) {
            return false;
        }


        @Override
        public int getStateId() {
            return STATE_STOPPED;
        }


        @Override
        public void schedule() {

        }


        @Override
        public void begin() {
            currentState = startingState;
        }


        @Override
        public void hold() {
            values.setStart(0.f, (long) currentValue);
            currentState = holdingState;
        }


        @Override
        public void reset() {

        }


        @Override
        public void seek(long timestamp) {

        }
    }

    /**
     * The identifiers returned by getStateId, one for each State subclass.
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_HOLDING = 3;
    public static final int STATE_STARTING = 4;
    public static final int STATE_SCHEDULED = 5;
    public static final int STATE_DELAYED = 6;
    /**
     * The playhead position at the previous advance. Keyframes fire in the window between this
     * value and the new position.
     */
    private float lastPosition = 0f;
    /**
     * Sampled by the scheduled and delayed states. The starting state uses it as the start value
     * of the next run.
     */
    private float currentValue = 0;
    private boolean enabled = true;
    /**
     * Set by addKeyframe and clearKeyframes. advance clears it first and ends its loop once a
     * trigger sets it, because the list indices may have shifted.
     */
    private boolean keyframesChanged = false;
    private AnimationMixer properties = new AnimationMixer();
    private AnimationValue values = new AnimationValue();
    private ArrayList<Keyframe> keyframes = new ArrayList<>();
    private State runningState = new RunningState();
    private State startingState = new StartingState();
    private State pausedState = new PausedState();
    private State scheduledState = new ScheduledState();
    private State holdingState = new HoldingState();
    private State delayedState = new DelayedState();
    private State stoppedState = new StoppedState();
    private State currentState = stoppedState;

    /**
     * Returns Float.MAX_VALUE when there are no keyframes, so a backward advance with an empty
     * list reports no update.
     */
    private float getFirstKeyframePosition() {
        if (keyframes.size() > 0) {
            return keyframes.get(0).getPosition();
        }
        return Float.MAX_VALUE;
    }

    /**
     * Fires the keyframes crossed between lastPosition and the position at this timestamp, then
     * stores that position. The result says whether the playhead was still inside the keyframe
     * range. Going forward that needs lastPosition at or before the last keyframe. Going backward
     * it needs lastPosition at or after the first keyframe. Example: keyframes at 100 and 200,
     * rate 1, lastPosition 90 and new position 150. Only the keyframe at 100 fires, and only if it
     * is inactive.
     */
    private boolean advance(long timestamp) {
        keyframesChanged = false;
        float position = values.valueAt(timestamp);
        float rate = values.getRate();
        boolean update = (rate >= 0) ? (lastPosition <= getLastKeyframePosition()) :
                (lastPosition >= getFirstKeyframePosition());
        int count = keyframes.size();
        // Null slots are skipped. The loop stops early once a trigger edits the keyframe list.
        for (int index = 0; (index < count) && update && !keyframesChanged; ++index) {
            Keyframe keyframe = keyframes.get(index);
            if (keyframe != null) {
                float keyframePosition = keyframe.getPosition();
                boolean keyframeIsActive = keyframe.isActive();
                // The window includes lastPosition and excludes the new position. A keyframe
                // sitting exactly at the new position waits for the next call.
                if ((keyframePosition >= lastPosition) && (keyframePosition < position) &&
                        !keyframeIsActive) {
                    keyframe.trigger(this);
                } else {
                    // Going backward, the window again includes lastPosition and excludes the new
                    // position. For example, an active keyframe at 100 fires when moving from 150
                    // to 90.
                    if ((keyframePosition <= lastPosition) && (keyframePosition > position) &&
                            keyframeIsActive) {
                        keyframe.trigger(this);
                    }
                }
            }
        }
        // Stored even when the result is false, so the next call measures from here.
        lastPosition = position;

        return update;
    }

    /**
     * Returns the first index whose keyframe lies strictly after position, so a keyframe with an
     * equal position goes after existing ones. For [100, 200], position 150 gives 1 and position
     * 200 gives 2. Null slots never stop the search.
     */
    private int findInsertIndex(float position) {
        int index;
        int count = keyframes.size();
        Keyframe keyframe;
        for (index = 0; index < count; ++index) {
            keyframe = keyframes.get(index);
            if (keyframe != null && position < keyframe.getPosition()) {
                break;
            }
        }

        return index;
    }

    /**
     * Returns -1 when there are no keyframes, so a forward advance from any lastPosition of 0 or
     * more reports no update.
     */
    private float getLastKeyframePosition() {
        int index = keyframes.size() - 1;
        if (index >= 0) {
            Keyframe keyframe = keyframes.get(index);
            return keyframe.getPosition();
        }
        return -1.0f;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void schedule() {
        currentState.schedule();
    }

    public void play() {
        currentState.begin();
    }

    /**
     * A null argument is ignored. Otherwise every attached track is switched to the same
     * AnimationValue instance, so all tracks read the same timing.
     */
    public void setValues(AnimationValue values) {
        if (values != null) {
            this.values = values;

            int count = properties.getTrackCount();
            for (int index = 0; index < count; ++index) {
                AnimationTrack track = properties.getTrack(index);
                track.setValue(values);
            }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void stop() {
        currentState.reset();
    }

    public void seekTo(long timestamp) {
        currentState.seek(timestamp);
    }

    /**
     * The track receives the controller's current AnimationValue. A later setValues call replaces
     * it on every track.
     */
    public void attach(AnimationTrack track, float[] initialValues) {
        properties.addTrackWithValues(track, initialValues);
        track.setValue(values);
    }

    /**
     * Null keyframes and keyframes with negative positions are dropped without notice. The sorted
     * insert keeps the first and last lookups valid.
     */
    public void addKeyframe(Keyframe keyframe) {
        float position;

        if (keyframe != null && (position = keyframe.getPosition()) >= 0) {
            keyframesChanged = true;
            int index = findInsertIndex(position);
            keyframes.add(index, keyframe);
        }
    }

    /**
     * Returns whatever the current state reports, or false when there is no current state.
     */
    public boolean update(long timestamp) {
        return (currentState != null) ? currentState.update(timestamp) : false;
    }

    public void clearProperties() {
        properties.clear();
    }

    public void clearKeyframes() {
        keyframesChanged = true;
        keyframes.clear();
    }

    public void hold() {
        currentState.hold();
    }

    public AnimationValue getValues() {
        return values;
    }

    public int getStateId() {
        return currentState.getStateId();
    }

    /**
     * Applies the mixer's tracks to the given color through applyTo.
     */
    @Deprecated
    public void setColorTarget(ArgbColor color) {
        properties.applyTo(color);
    }
}
