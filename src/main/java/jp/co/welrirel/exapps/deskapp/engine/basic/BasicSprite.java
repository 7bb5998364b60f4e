/*
 * Abstract display frame that animates itself through a single AnimationController timeline. The
 * timeline runs four two-keyframe tracks over public float arrays: base/target, pos/posTarget,
 * origin/originTarget and alpha/alphaTarget. update advances the timeline and rebuilds the
 * animator's matrix: identity, then the optional transform, then a rotation about the Y axis by
 * posValues[1] (less an offset when enabled) around the pivot in originValues. It then sets the
 * animator's alpha from alphaValues[0], or from a callback score when one is set. A level clamped
 * to 0..6 is also kept, pushed to the camera's Z and reported to a state listener, along with a
 * drag flag and gesture and value listeners. reset must run before playTracks, since it creates
 * the tracks.
 */
package jp.co.welrirel.exapps.deskapp.engine.basic;

import android.content.Context;

import jp.co.welrirel.lib.animation.AnimationController;
import jp.co.welrirel.lib.animation.AnimationTrack;
import jp.co.welrirel.lib.animation.ArgbColor;
import jp.co.welrirel.lib.animation.Animation2;
import jp.co.welrirel.lib.animation.Interpolator2;
import jp.co.welrirel.lib.animation.Matrix4;
import jp.co.welrirel.lib.animation.VectorKeyFrames;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;

public abstract class BasicSprite extends DisplayFrame implements Animation2 {
    private static final String TAG = "BasicSprite";

    public static final int DURATION_LONG = 2000;
    public static final int DURATION_MEDIUM = 1000;
    public static final int DURATION_SHORT = 1000;
    /**
     * addLevel clamps to these same bounds, written there as literals.
     */
    private static final float MAX_LEVEL = 6.0f;
    private static final float MIN_LEVEL = 0.0f;
    protected PressListener gestureListener;
    protected ValueChangeListener changeListener;
    protected AnimatedCamera view;

    /**
     * Its matrix and alpha are rewritten on every update, so it must be set through setAnimator,
     * which ignores null, before update runs.
     */
    protected ArgbColor animator;
    /**
     * Optional matrix multiplied in first, before the pivot rotation.
     */
    private ArgbColor transform = null;
    private AnimationController timeline = new AnimationController();
    private VectorKeyFrames originTrack;
    private VectorKeyFrames positionTrack;
    private VectorKeyFrames scaleTrack;
    private VectorKeyFrames alphaTrack;
    private boolean dragging = false;
    private boolean useOffset = false;
    /**
     * Its [1] entry is subtracted from the rotation angle when useOffset is on.
     */
    private float[] offsetValues = null;
    /**
     * The timeline writes into the first array of each pair, so these arrays hold the current
     * animated values; callers set the target arrays before playTracks.
     */
    public float[] baseValues = new float[3];
    public float[] targetValues = new float[3];
    public float[] posValues = new float[3];
    public float[] originValues = new float[3];
    public float[] alphaValues = new float[4];
    public float[] posTargetValues = new float[3];
    public float[] originTargetValues = new float[3];
    public float[] alphaTargetValues = new float[4];
    protected SpriteStateListener levelListener;
    /**
     * addLevel keeps this within 0..6, while setLevel stores whatever it is given.
     */
    private float level;

    public interface PressListener {
        void onPress();

        void onRelease();
    }

    public interface SpriteStateListener {
        void onSelected(boolean selected);

        void onLevelChanged(float f);
    }

    public interface ValueChangeListener {
        void onValues(int mode, int v1, int v2);
    }

    public abstract void onLevelChanged(float level);

    public abstract void onStateChanged(int state);

    public abstract int getValueFor(int key, int mode);

    public abstract float getLevelValue();

    public abstract LayoutItem getItem();

    public abstract void onEvent(int event, Object param);

    public abstract void onClick();

    public abstract void onAttach();

    public abstract void onTouchUp();

    public abstract void onTouchDown();

    public abstract void onKey(int key);

    protected void endDrag() {
        dragging = false;
    }

    public abstract int getCount();

    public abstract float getProgress();

    public boolean isOffsetEnabled() {
        return useOffset;
    }

    public abstract void onRecycle();

    public abstract boolean isEnabled();

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Does nothing when no state listener is set.
     */
    public void notifySelected(boolean selected) {
        if (levelListener != null) {
            levelListener.onSelected(selected);
        }
    }

    public void beginDrag() {
        dragging = true;
    }

    @Override
    public void start() {
    }

    public abstract void update2();

    public BasicSprite(Context context, RenderTarget renderTarget, DisplayFrame parent) {
        super(context, renderTarget, parent);
    }

    public void setAnimator(ArgbColor argb) {
        if (argb != null) {
            this.animator = argb;
        }
    }

    public void setOffsetEnabled(boolean enable) {
        useOffset = enable;
    }

    public void setGestureListener(PressListener listener) {
        this.gestureListener = listener;
    }

    public void setChangeListener(ValueChangeListener listener) {
        this.changeListener = listener;
    }

    public void setOffsetValues(float[] values) {
        this.offsetValues = values;
    }

    /**
     * Drops the context and engine references held by the frame.
     */
    public void release2() {
        this.context = null;
        this.engine = null;
    }

    public void setTransform(ArgbColor matrix) {
        this.transform = matrix;
    }

    public void setView(AnimatedCamera camera) {
        this.view = camera;
    }

    public void setListener(SpriteStateListener listener) {
        this.levelListener = listener;
    }

    /**
     * 2 + 1 gives 3; 5.5 + 1 = 6.5 is clamped to 6; 0.5 - 1 is clamped to 0; a sum of exactly 6 or
     * 0 also lands on that bound.
     */
    public void addLevel(float delta) {
        float newLevel = this.level + delta;
        if (newLevel > 0.0f && newLevel < 6.0f) {
            this.level = newLevel;
        } else if (newLevel <= 0.0f) {
            this.level = 0.0f;
        } else {
            this.level = 6.0f;
        }
        setLevel(this.level);
    }

    public void setLevel(float target) {
        setLevel(target, true);
    }

    /**
     * view must be set first. The camera's Z always animates toward the level over 500 ms; animate
     * only decides whether the listener hears of it.
     */
    public void setLevel(float target, boolean animate) {
        this.level = target;
        this.view.setTargetZAnimated(this.level, 500L, null);

        if (animate) {
            if (levelListener != null) {
                levelListener.onLevelChanged(this.level);
            }
        }
    }

    /**
     * Clears the timeline and rebuilds all four tracks with both keyframes at time 0. Both the
     * origin and base tracks use property id 2, the pos track uses 3 and alpha uses 0.
     */
    @Override
    public void reset() {
        this.timeline.clearProperties();
        this.timeline.clearKeyframes();

        this.originTrack = new VectorKeyFrames(3);
        this.originTrack.addKeyFrame(0, this.originValues);
        this.originTrack.addKeyFrame(0, this.originTargetValues);
        this.timeline.attach(new AnimationTrack(this.originTrack, 2), this.originValues);

        this.scaleTrack = new VectorKeyFrames(3);
        this.scaleTrack.addKeyFrame(0, this.posValues);
        this.scaleTrack.addKeyFrame(0, this.posTargetValues);
        this.timeline.attach(new AnimationTrack(this.scaleTrack, 3), this.posValues);

        this.positionTrack = new VectorKeyFrames(3);
        this.positionTrack.addKeyFrame(0, this.baseValues);
        this.positionTrack.addKeyFrame(0, this.targetValues);
        this.timeline.attach(new AnimationTrack(this.positionTrack, 2), this.baseValues);

        this.alphaTrack = new VectorKeyFrames(4);
        this.alphaTrack.addKeyFrame(0, this.alphaValues);
        this.alphaTrack.addKeyFrame(0, this.alphaTargetValues);
        this.timeline.attach(new AnimationTrack(this.alphaTrack, 0), this.alphaValues);
    }

    @Override
    public void addTrack(AnimationTrack track) {
    }

    @Override
    public void setListener(AnimationController timeline) {
    }

    @Override
    public AnimationController getListener() {
        return this.timeline;
    }

    @Override
    public boolean update(long currentTimeMillis) {
        // The timeline is advanced first, so the matrix below uses this frame's values.
        boolean timeLineRet = this.timeline.update(currentTimeMillis);

        Matrix4 matrix = this.animator.getAnimator();

        // With posValues[1] = 30 and offset [1] = 10, the rotation is 20.
        float angle = this.posValues[1];
        if (this.useOffset && this.offsetValues != null) {
            angle -= this.offsetValues[1];
        }

        matrix.setIdentity();

        if (this.transform != null) {
            ArgbColor color = this.transform;
            matrix.multiplyBy(color.getAnimator());
        }

        // Translating to the pivot, rotating and translating back turns the sprite about
        // originValues rather than about its own origin.
        matrix.translate(this.originValues[0], this.originValues[1], this.originValues[2]);
        matrix.rotate(angle, 0.0f, 1.0f, 0.0f);
        matrix.translate(-this.originValues[0], -this.originValues[1], -this.originValues[2]);
        float alpha = this.alphaValues[0];

        // A callback score replaces the alpha and is written into both alpha arrays.
        if (this.callback != null) {
            alpha = this.callback.score(this);

            this.alphaValues[0] = alpha;
            this.alphaTargetValues[0] = alpha;
        }

        // Scales alpha to 0..255 by truncation: 0.5 gives 127.
        this.animator.setAlpha((int) (alpha * 255.0f));

        return timeLineRet;
    }

    public void addKeyframe(AnimationController.Keyframe keyframe) {
        this.timeline.addKeyframe(keyframe);
    }

    @Override
    public int getTrackCount() {
        return 0;
    }

    /**
     * Parameter names do not follow the tracks: originDuration drives the pos track, and
     * scaleDuration drives the origin track. Nothing is repacked here; the timeline runs from
     * whatever the public arrays hold.
     */
    public void playTracks(int positionDuration, Interpolator2 positionInterpolator, int originDuration,
            Interpolator2 originInterpolator, int scaleDuration, Interpolator2 scaleInterpolator, int alphaDuration,
            Interpolator2 alphaInterpolator) {
        this.timeline.stop();

        this.positionTrack.setKeyFrame(0, 0, this.baseValues);
        this.positionTrack.setKeyFrame(1, positionDuration, this.targetValues);
        this.positionTrack.setInterpolator(positionInterpolator);

        this.scaleTrack.setKeyFrame(0, 0, this.posValues);
        this.scaleTrack.setKeyFrame(1, originDuration, this.posTargetValues);
        this.scaleTrack.setInterpolator(originInterpolator);

        this.originTrack.setKeyFrame(0, 0, this.originValues);
        this.originTrack.setKeyFrame(1, scaleDuration, this.originTargetValues);
        this.originTrack.setInterpolator(scaleInterpolator);

        this.alphaTrack.setKeyFrame(0, 0, this.alphaValues);
        this.alphaTrack.setKeyFrame(1, alphaDuration, this.alphaTargetValues);
        this.alphaTrack.setInterpolator(alphaInterpolator);

        this.timeline.play();
    }

    @Override
    public AnimationTrack getTrack(int index) {
        return null;
    }

    @Override
    public void removeTrack(AnimationTrack track) {
    }

    public ArgbColor getAnimator() {
        return this.animator;
    }

    /** Turns input to this sprite on or off; the desk starts every tab disabled. */
    public void setEnabled(boolean enabled) { setInputEnabled(enabled); }

    /** Set by a subclass once its data engine reports ready (EngineListener.onReady). */
    protected boolean ready;

    /** True once the sprite's data engine has reported ready. */
    public boolean isReady() { return ready; }
}
