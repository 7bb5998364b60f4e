/*
 * Animates an item by moving its current state toward a target state: localPosition toward
 * position, origin toward anchor, localScale toward scale, and tint toward color. reset builds an
 * AnimationController with four two-keyframe tracks, each over a packed float array whose first
 * array is also the track's output. update(long) advances that controller, unless an outside
 * controller has been set, and unpacks the output arrays back into the current fields. The play
 * methods (playTrack, playAllTracks and the setDelays, placeAt and resetTracks wrappers) stop the
 * controller, repack values, re-key durations and interpolators, and start it again. The
 * constructor calls reset, which must come before any play or reset2 call since it creates the
 * tracks.
 */
package jp.co.welrirel.exapps.deskapp.engine.basic;

import jp.co.welrirel.lib.animation.Animation2;
import jp.co.welrirel.lib.animation.AnimationController;
import jp.co.welrirel.lib.animation.AnimationTrack;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.animation.Interpolator2;
import jp.co.welrirel.lib.animation.VectorKeyFrames;
import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.Scale3;
import jp.co.welrirel.lib.display.Vector3;

public class BasicItem implements Animation2 {
    private static final String TAG = "BasicItem";

    /**
     * Outside controller set through setListener(AnimationController); while non-null,
     * update(long) does not advance the own animator, and removeTrack attaches tracks to it.
     */
    protected AnimationController animationSet;
    /**
     * When false, placeAt snaps localPosition to the target before animating.
     */
    private boolean active = true;
    private ItemListener listener;
    private float baseScale = 1.0f;
    private FloatRect color;
    /**
     * position, anchor, scale and color are the targets; localPosition, origin, localScale and
     * tint are the values the tracks write back into.
     */
    private Vector3 position;
    private Vector3 anchor;
    private Vector3 origin;
    private Vector3 localPosition;
    private Scale3 scale;
    private Scale3 localScale;
    private FloatRect tint;
    private float opacity = 1.0f;
    /**
     * Own controller; reset replaces it with a new one each time it runs.
     */
    protected AnimationController animator;

    private VectorKeyFrames originTrack;
    private VectorKeyFrames positionTrack;
    protected static final float SPEED = 0.2f;
    /**
     * Start and end arrays come in pairs: offset/position, origin/anchor, scale/targetScale and
     * tintBase/tint; the first array of each pair is also where its track writes output.
     */
    private float[] offsetValues = new float[3];
    private float[] positionValues = new float[3];
    private float[] scaleValues = new float[3];
    private float[] targetScaleValues = new float[3];
    private float[] originValues = new float[3];
    private float[] anchorValues = new float[3];
    private VectorKeyFrames scaleTrack;
    private float[] tintBaseValues = new float[4];
    private float[] tintValues = new float[4];
    private VectorKeyFrames colorTrack;
    private boolean started;
    private boolean ready = true;
    private boolean selected;
    private boolean animating = false;
    private boolean initialized = false;

    public interface ItemListener {
        void onEvent(BasicItem basicItem);
    }

    /**
     * Tint starts at (1, 1, 1, 0) and color at (1, 1, 1, 1), so a color track run from these
     * defaults moves the bottom value from 0 to 1.
     */
    public BasicItem() {
        this.color = new FloatRect(1.0f, 1.0f, 1.0f, 1.0f);
        this.position = new Vector3();
        this.anchor = new Vector3();
        this.origin = new Vector3();
        this.localPosition = new Vector3();
        this.scale = new Scale3(1.0f, 1.0f, 1.0f);
        this.localScale = new Scale3(1.0f, 1.0f, 1.0f);
        this.tint = new FloatRect(1.0f, 1.0f, 1.0f, 0.0f);
        // reset packs the fields just created and builds the tracks, so it has to come after them.
        reset();
    }

    public int getAnimationLength() {
        return this.animator.getStateId();
    }

    public FloatRect getColor() {
        return this.color;
    }

    public Vector3 getPosition() {
        return this.position;
    }

    public Vector3 getAnchor() {
        return this.anchor;
    }

    public Scale3 getScale() {
        return this.scale;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isAnimating() {
        return this.animating;
    }

    public void onTick(float f) {
    }

    @Override
    public void start() {
    }

    public void onFinish() {
    }

    /**
     * Returns the item to its defaults for reuse, keeping the existing tracks (reset makes new
     * ones) and re-keying each of them at time 0. It needs the tracks that reset created, and it
     * leaves initialized true.
     */
    public void reset2() {
        this.started = false;
        this.selected = false;
        this.listener = null;
        this.active = true;
        this.baseScale = 1.0f;
        this.localPosition.set(0.0f, 0.0f, 0.0f);
        this.position.set(0.0f, 0.0f, 0.0f);
        this.localScale.set(1.0f, 1.0f, 1.0f);
        this.scale.set(1.0f, 1.0f, 1.0f);
        this.origin.set(0.0f, 0.0f, 0.0f);
        this.anchor.set(0.0f, 0.0f, 0.0f);
        this.tint.set(1.0f, 1.0f, 1.0f, 0.0f);
        this.color.set(1.0f, 1.0f, 1.0f, 1.0f);
        this.opacity = 1.0f;
        this.animationSet = null;
        this.ready = true;
        this.animating = false;
        this.initialized = false;
        this.animator.stop();

        AnimationUtils2.packPoint(this.localPosition, this.offsetValues);
        AnimationUtils2.packPoint(this.position, this.positionValues);

        AnimationUtils2.packPoint(this.origin, this.originValues);
        AnimationUtils2.packPoint(this.anchor, this.anchorValues);

        AnimationUtils2.packTriple(this.localScale, this.scaleValues);
        AnimationUtils2.packTriple(this.scale, this.targetScaleValues);

        AnimationUtils2.packRect(this.tint, this.tintBaseValues);
        AnimationUtils2.packRect(this.color, this.tintValues);

        this.positionTrack.setKeyFrame(0, 0, this.offsetValues);
        this.positionTrack.setKeyFrame(1, 0, this.positionValues);

        this.originTrack.setKeyFrame(0, 0, this.originValues);
        this.originTrack.setKeyFrame(1, 0, this.anchorValues);

        this.colorTrack.setKeyFrame(0, 0, this.tintBaseValues);
        this.colorTrack.setKeyFrame(1, 0, this.tintValues);

        this.scaleTrack.setKeyFrame(0, 0, this.scaleValues);
        this.scaleTrack.setKeyFrame(1, 0, this.targetScaleValues);

        // Set again here because it was cleared above, before the tracks were re-keyed.
        this.initialized = true;
    }

    protected void onSelectionChanged() {
    }

    public void onDetach() {
    }

    public void uninitialize() {
        this.initialized = false;
    }

    public void initialize() {
        this.initialized = true;
    }

    protected void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isStarted() {
        return this.started;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTintAlpha(float alpha) {
        this.color.bottom = alpha;
    }

    /**
     * onSelectionChanged runs only on a real change; setting the same value again does nothing.
     */
    public void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            onSelectionChanged();
        }
    }

    protected void setBaseScale(float baseScale) {
        this.baseScale = baseScale;
    }

    protected float getBaseScale() {
        return this.baseScale;
    }

    /**
     * For an inactive item, localPosition first jumps to the target with z = -2.8, so the position
     * track only moves z from -2.8 to the target's z; an active item animates from where it is.
     * All four tracks then run for 500 ms from their current values.
     */
    public final void placeAt(Vector3 position) {
        setBaseScale(1.0f);

        Vector3 localPos = getLocalPosition();
        Vector3 pos = getPosition();

        if (!isActive()) {
            localPos.copyFrom(position);
            localPos.z = -2.8f;
        }

        pos.copyFrom(position);

        setDelays(500, 500, 500, 500);
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public float getOpacityValue() {
        return this.opacity;
    }

    public void setOpacity(float f) {
        this.opacity = f;
    }

    @Override
    public void addTrack(AnimationTrack track) {
    }

    @Override
    public int getTrackCount() {
        return 0;
    }

    public float getTintAlpha() {
        return this.color.bottom;
    }

    public FloatRect getTint() {
        return this.tint;
    }

    public Vector3 getLocalPosition() {
        return this.localPosition;
    }

    @Override
    public AnimationTrack getTrack(int index) {
        return null;
    }

    public Vector3 getOrigin() {
        return this.origin;
    }

    public Scale3 getLocalScale() {
        return this.localScale;
    }

    public ItemListener getListener2() {
        return this.listener;
    }

    /**
     * Uses the same property ids as reset: 0 color, 2 position, 3 origin, 4 scale. Any other id is
     * ignored, and with no outside controller set the call does nothing.
     */
    @Override
    public void removeTrack(AnimationTrack track) {
        if (this.animationSet == null) {
            return;
        }

        switch (track.getProperty()) {
            case 0:
                this.animationSet.attach(track, this.tintBaseValues);
                break;
            case 2:
                this.animationSet.attach(track, this.offsetValues);
                break;
            case 3:
                this.animationSet.attach(track, this.originValues);
                break;
            case 4:
                this.animationSet.attach(track, this.scaleValues);
                break;
        }
    }

    /**
     * Copies all eight current and target values, then re-keys every track with zero durations.
     */
    public void copyFrom(BasicItem other) {
        getLocalPosition().copyFrom(other.getLocalPosition());
        getPosition().copyFrom(other.getPosition());
        getOrigin().copyFrom(other.getOrigin());
        getAnchor().copyFrom(other.getAnchor());
        getLocalScale().copyFrom(other.getLocalScale());
        getScale().copyFrom(other.getScale());
        getTint().copyFrom(other.getTint());
        getColor().copyFrom(other.getColor());
        resetTracks();
    }

    public void resetTracks() {
        // Calls playAllTracks with zero durations and no interpolators.
        setDelays(0, 0, 0, 0);
    }

    public void update(float f) {
        isActive();
    }

    public void playAfter(int duration) {
        // Mode 0 is the color track, so playAfter re-keys only color with the given duration.
        playAfterWithMode(0, duration);
    }

    public void playAfterWithMode(int mode, int duration) {
        playTrack(mode, duration, null);
    }

    /**
     * Each track gets two keyframes at time 0 and writes into its start array. The property ids (2
     * position, 3 origin, 0 color, 4 scale) are the ones playTrack and removeTrack switch on.
     */
    @Override
    public void reset() {
        this.animator = new AnimationController();

        AnimationUtils2.packPoint(this.localPosition, this.offsetValues);
        AnimationUtils2.packPoint(this.position, this.positionValues);

        AnimationUtils2.packPoint(this.origin, this.originValues);
        AnimationUtils2.packPoint(this.anchor, this.anchorValues);

        AnimationUtils2.packTriple(this.localScale, this.scaleValues);
        AnimationUtils2.packTriple(this.scale, this.targetScaleValues);

        AnimationUtils2.packRect(this.tint, this.tintBaseValues);
        AnimationUtils2.packRect(this.color, this.tintValues);

        this.positionTrack = new VectorKeyFrames(3);
        this.positionTrack.addKeyFrame(0, this.offsetValues);
        this.positionTrack.addKeyFrame(0, this.positionValues);
        this.animator.attach(new AnimationTrack(this.positionTrack, 2), this.offsetValues);

        this.originTrack = new VectorKeyFrames(3);
        this.originTrack.addKeyFrame(0, this.originValues);
        this.originTrack.addKeyFrame(0, this.anchorValues);
        this.animator.attach(new AnimationTrack(this.originTrack,  3), this.originValues);

        this.colorTrack = new VectorKeyFrames(4);
        this.colorTrack.addKeyFrame(0, this.tintBaseValues);
        this.colorTrack.addKeyFrame(0, this.tintValues);
        this.animator.attach(new AnimationTrack(this.colorTrack, 0), this.tintBaseValues);

        this.scaleTrack = new VectorKeyFrames(3);
        this.scaleTrack.addKeyFrame(0, this.scaleValues);
        this.scaleTrack.addKeyFrame(0, this.targetScaleValues);
        this.animator.attach(new AnimationTrack(this.scaleTrack, 4), this.scaleValues);
    }

    @Override
    public void setListener(AnimationController timeline) {
        this.animationSet = timeline;
    }

    @Override
    public AnimationController getListener() {
        return this.animationSet;
    }

    /**
     * Parameters are in track order: position, origin, scale, color; interpolators are passed as
     * null.
     */
    public void setDelays(int positionDuration, int originDuration, int scaleDuration, int colorDuration) {
        playAllTracks(positionDuration, null, originDuration, null, scaleDuration, null, colorDuration, null);
    }

    /**
     * With an outside controller set, this returns false without advancing, but still unpacks the
     * arrays, so values that controller writes through attach reach the fields. Only the current
     * fields are unpacked; the targets are never written here.
     */
    @Override
    public boolean update(long currentTimeMillis) {
        boolean updated = animationSet != null ? false : animator.update(currentTimeMillis);

        AnimationUtils2.unpackPoint(this.offsetValues, this.localPosition);
        AnimationUtils2.unpackTriple(this.scaleValues, this.localScale);

        AnimationUtils2.unpackPoint(this.originValues, this.origin);
        AnimationUtils2.unpackRect(this.tintBaseValues, this.tint);

        return updated;
    }

    /**
     * trackIndex takes the property ids (0 color, 2 position, 3 origin, 4 scale), and param is the
     * duration for that track. Only the chosen track is repacked and given interp. The other three
     * keep their arrays and get an end time from AnimationUtils2.scaleDuration applied to their
     * first value, current array, end array and old end time. An id such as 1 repacks nothing and
     * uses only the computed times.
     */
    public void playTrack(int trackIndex, int param, Interpolator2 interp) {
        animator.stop();

        // All four times are computed before the switch, so the chosen track's value is then
        // overwritten by param.
        long originTime = AnimationUtils2.scaleDuration(
                this.positionTrack.getValue(0), this.offsetValues,
                this.positionValues, this.positionTrack.getTime(1));

        long localTime = AnimationUtils2.scaleDuration(
                this.originTrack.getValue(0), this.originValues,
                this.anchorValues, this.originTrack.getTime(1));

        long scaleTime = AnimationUtils2.scaleDuration(
                this.scaleTrack.getValue(0), this.scaleValues,
                this.targetScaleValues, this.scaleTrack.getTime(1));

        long colorTime = AnimationUtils2.scaleDuration(
                this.colorTrack.getValue(0), this.tintBaseValues,
                this.tintValues, this.colorTrack.getTime(1));

        switch (trackIndex) {
            case 0:
                AnimationUtils2.packRect(this.tint, this.tintBaseValues);
                AnimationUtils2.packRect(this.color, this.tintValues);
                colorTime = param;
                this.colorTrack.setInterpolator(interp);
                break;
            case 2:
                AnimationUtils2.packPoint(this.localPosition, this.offsetValues);
                AnimationUtils2.packPoint(this.position, this.positionValues);
                originTime = param;
                this.positionTrack.setInterpolator(interp);
                break;
            case 3:
                AnimationUtils2.packPoint(this.origin, this.originValues);
                AnimationUtils2.packPoint(this.anchor, this.anchorValues);
                localTime = param;
                this.originTrack.setInterpolator(interp);
                break;
            case 4:
                AnimationUtils2.packTriple(this.localScale, this.scaleValues);
                AnimationUtils2.packTriple(this.scale, this.targetScaleValues);
                scaleTime = param;
                this.scaleTrack.setInterpolator(interp);
                break;
        }

        this.positionTrack.setKeyFrame(0, 0, this.offsetValues);
        this.positionTrack.setKeyFrame(1, originTime, this.positionValues);

        this.originTrack.setKeyFrame(0, 0, this.originValues);
        this.originTrack.setKeyFrame(1, localTime, this.anchorValues);

        this.scaleTrack.setKeyFrame(0, 0, this.scaleValues);
        this.scaleTrack.setKeyFrame(1, scaleTime, this.targetScaleValues);

        this.colorTrack.setKeyFrame(0, 0, this.tintBaseValues);
        this.colorTrack.setKeyFrame(1, colorTime, this.tintValues);

        this.animator.play();
    }

    /**
     * Repacks all four pairs from the current and target fields, then keys each track from time 0
     * to its own duration; placeAt, for example, passes 500 for each.
     */
    public void playAllTracks(
            int positionDuration, Interpolator2 positionInterp,
            int originDuration, Interpolator2 originInterp,
            int scaleDuration, Interpolator2 scaleInterp,
            int colorDuration, Interpolator2 colorInterp) {

        this.animator.stop();

        AnimationUtils2.packPoint(this.localPosition, this.offsetValues);
        AnimationUtils2.packPoint(this.position, this.positionValues);
        this.positionTrack.setKeyFrame(0, 0, this.offsetValues);
        this.positionTrack.setKeyFrame(1, positionDuration, this.positionValues);
        this.positionTrack.setInterpolator(positionInterp);

        AnimationUtils2.packPoint(this.origin, this.originValues);
        AnimationUtils2.packPoint(this.anchor, this.anchorValues);
        this.originTrack.setKeyFrame(0, 0, this.originValues);
        this.originTrack.setKeyFrame(1, originDuration, this.anchorValues);
        this.originTrack.setInterpolator(originInterp);

        AnimationUtils2.packTriple(this.localScale, this.scaleValues);
        AnimationUtils2.packTriple(this.scale, this.targetScaleValues);

        this.scaleTrack.setKeyFrame(0, 0, this.scaleValues);
        this.scaleTrack.setKeyFrame(1, scaleDuration, this.targetScaleValues);
        this.scaleTrack.setInterpolator(scaleInterp);

        AnimationUtils2.packRect(this.tint, this.tintBaseValues);
        AnimationUtils2.packRect(this.color, this.tintValues);

        this.colorTrack.setKeyFrame(0, 0, this.tintBaseValues);
        this.colorTrack.setKeyFrame(1, colorDuration, this.tintValues);
        this.colorTrack.setInterpolator(colorInterp);
        this.animator.play();
    }

    /**
     * Only reset2 sets ready back to true.
     */
    public void disableReady() {
        ready = false;
    }

    public void endAnimating() {
        this.animating = false;
    }

    public void beginAnimating() {
        this.animating = true;
    }
}
