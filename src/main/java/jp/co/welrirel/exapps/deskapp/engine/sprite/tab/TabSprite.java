/*
 * Runs a ring of tab sprites that turn about a vertical axis. The angle of the first item stands
 * for the whole ring's rotation, and the quarter turn nearest to it picks the selected tab. Touch
 * events first go through a hand-written drag that rotates the items directly, then through a
 * GestureDetector whose fling callback starts a stepped, timed turn; on release the ring snaps to
 * the nearest quarter. On each frame onUpdate advances a separate animator that writes
 * rotationAngles, rebuilds the shared pivot matrix and alpha, keeps selectedIndex in step with the
 * snap index, and finishes a snap once the first item's listener reports state id 0. Items must
 * also be TabListener instances, because the show, hide, refresh and select helpers cast them.
 */
package jp.co.welrirel.exapps.deskapp.engine.sprite.tab;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorEvent;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.lib.animation.AnimationController;
import jp.co.welrirel.lib.animation.AnimationTrack;
import jp.co.welrirel.lib.animation.ArgbColor;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.animation.Interpolator2;
import jp.co.welrirel.lib.animation.Matrix4;
import jp.co.welrirel.lib.animation.VectorKeyFrames;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.util.AppConstants;

/**
 * Key, sensor, size and GL draw calls go only to the selected item, while pause, resume and stop
 * reach every item. The frame itself draws nothing in onDraw.
 */
public abstract class TabSprite extends DisplayFrame implements GestureDetector.OnGestureListener {
    private static final String TAG = "TabSprite";

    /**
     * These values are the rotateMode argument of startRotation: 0 takes the shorter way, 1 goes
     * to the target angle at or below the current one, and 2 goes to the one at or above it.
     */
    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_NEXT = 1;
    public static final int DIRECTION_PREV = 2;

    public static final float DEPTH_FACTOR = 3.0F;
    public static final float ZERO_OFFSET = 0.0F;
    public static final float MAX_DEPTH_FACTOR = 3.0F;

    /**
     * Only STATE_DRAG and STATE_FLING are set in this class, and code that sets one clears the
     * other. STATE_FLING marks the idle, settled ring; STATE_DRAG marks a drag, or a turn begun by
     * a release, a fling or selectIndex.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_DRAG = 1;
    public static final int STATE_FLING = 2;
    public static final int STATE_LOCKED = 4;

    /**
     * These thresholds are compared with the fling speed after it has been multiplied by
     * flingScale, not with the raw pixels per second.
     */
    private static final int FLING_MIN_VELOCITY = 300;
    private static final int FLING_MID_VELOCITY = 3600;
    private static final int FLING_MAX_VELOCITY = 4000;
    private static final int SLOW_FLING_MIN_VELOCITY = 300;
    private static final int SLOW_FLING_MAX_VELOCITY = 3000;
    private static final int SLOW_FLING_LIMIT = 4000;

    /**
     * Mode 1 turns off this frame's own drag and fling handling; a drag can start only in modes 0
     * and 2.
     */
    private int mode = 0;
    protected List<BasicSprite> items = new ArrayList<>();
    /**
     * Stays -1 until the first onUpdate after arrangeItems; from then on it follows getSnapIndex.
     */
    protected int selectedIndex = -1;
    private boolean paused = false;
    private boolean gestureConsumed = false;
    /**
     * True while applyOrientationSetting has not locked the orientation since the last
     * finishOrientation; canStartDrag requires it.
     */
    private boolean orientationPending = true;
    private boolean multiTouch = false;
    private boolean layoutReady = false;
    /**
     * The drag anchor. It moves to the latest event after each applied drag step, so that rotateBy
     * only receives the increment.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * Pivot of the per-frame rotation matrix. Only the z component is ever set, through
     * setGravityZ.
     */
    private float[] gravity = new float[3];
    /**
     * Written by the animator through the orientationFilter track. Index 1 is the Y rotation read
     * by advanceFrame, getRotation and FadeCalculator, and the array is handed to every item in
     * arrangeItems.
     */
    private float[] rotationAngles = new float[3];
    protected DataLoader bookData;
    private AnimationController animator = new AnimationController();
    private VectorKeyFrames orientationFilter = new VectorKeyFrames(3);
    /**
     * Shared transform handed to every item in arrangeItems; advanceFrame rebuilds its matrix and
     * sets its alpha on each frame.
     */
    private ArgbColor argbColor = new ArgbColor();
    private float flingScale = 1.0F;
    private float depthOffset = 0.0F;
    private GestureDetector gestureDetector;
    private boolean animating = false;
    private boolean pending = false;
    /**
     * True while a snap or a selectIndex turn is under way; onUpdate polls it and calls finishSnap
     * once the turn is done.
     */
    protected boolean settling = false;
    private int stateFlags;


    public abstract void onItemSelected(int index);

    /**
     * Called from onUpdate before selectedIndex takes newIndex, so the field still holds oldIndex
     * during the call. On the first call after layout, oldIndex is -1.
     */
    protected abstract void onSelectionChanged(int oldIndex, int newIndex);

    public abstract void initialize();

    /**
     * Called by finishSnap after the flags are reset and every item has had onShow, and before a
     * second round of onShow.
     */
    public abstract void onSnapFinished();

    public TabSprite(Context context, RenderTarget renderTarget, DisplayFrame parent) {
        super(context, renderTarget, parent);
        // Starting with STATE_FLING set makes the ring idle, so key events are forwarded and a
        // drag may begin.
        this.stateFlags |= STATE_FLING;
        this.gestureDetector = new GestureDetector(context, this);
        // flingScale maps the device's maximum fling velocity to 6000. For example, a maximum of
        // 8000 px/s gives 0.75, and a maximum that is not positive leaves the scale at 1.
        int maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        if (maxFlingVelocity > 0) {
            this.flingScale = 6000.0F / (float) maxFlingVelocity;
        }

        this.gestureDetector.setIsLongpressEnabled(false);
        this.layoutReady = false;
        this.initAnimators();
    }

    /**
     * Counts (4 - index) % 4 quarter turns: index 0 gives 0, 1 gives 3π/2, 2 gives π and 3 gives
     * π/2. Placing item 0 at this angle makes getSnapIndex report index, for indices 0 to 3.
     */
    private float angleForIndex(int index) {
        int quarters = (4 - index) % 4;
        return (float) ((double) quarters * Math.PI / 2.0);
    }

    /**
     * Without rounding it floors the normalized angle in quarter turns; with rounding it takes the
     * ceiling of 3 minus that value. At 2.0 rad the angle is about 1.27 quarters, so floor gives
     * (4-1)%4 = 3 and ceil(1.73) gives 2, the indices on either side of the ring's position.
     * Callers pass offset 0.
     */
    private int indexAtOffset(int offset, boolean roundUp) {
        float angle = this.currentRotation();
        angle = this.normalizeAngle(angle);
        if (roundUp) {
            return (int) Math.ceil(4.0 - (angle + offset + Math.PI / 2.0) / (Math.PI / 2.0)) % 4;
        } else {
            return (4 - (int) ((angle + offset) / (Math.PI / 2.0))) % 4;
        }
    }

    /**
     * Gives 2π/n, which is π/2 for four items and so matches the quarter turns used elsewhere. The
     * layout loops that use it do not run on an empty list.
     */
    private float anglePerItem() {
        return (float) (2 * Math.PI / this.items.size());
    }

    /**
     * The ring's rotation is read from item 0's Y angle; it is 0 when there are no items or item 0
     * is null.
     */
    private float currentRotation() {
        if (this.items.size() <= 0) {
            return 0.0F;
        } else {
            BasicSprite first = this.items.get(0);
            return first != null ? first.posValues[1] : 0.0F;
        }
    }

    /**
     * Two keyframes at time 0 exist so that drawWithTransform can overwrite indices 0 and 1. The
     * track drives three values in rotationAngles, and alpha starts fully opaque.
     */
    private void initAnimators() {
        this.orientationFilter.addKeyFrame(0L, this.rotationAngles);
        this.orientationFilter.addKeyFrame(0L, this.rotationAngles);
        this.animator.attach(new AnimationTrack(this.orientationFilter, 3), this.rotationAngles);
        this.argbColor.setAlpha(255);
    }

    /**
     * Tests the STATE_DRAG bit.
     */
    private boolean hasStateOne(int flags) {
        return (flags & STATE_DRAG) == STATE_DRAG;
    }

    private boolean hasMultiplePointers(MotionEvent event) {
        return event.getPointerCount() > 1;
    }

    private boolean hasStateTwo(int flags) {
        return (flags & STATE_FLING) == STATE_FLING;
    }

    /**
     * Runs on every ACTION_DOWN and calls the selected item's onAttach. Before any selection
     * exists it does nothing.
     */
    private void releaseSelected() {
        if (this.selectedIndex != -1) {
            BasicSprite selected = this.items.get(this.selectedIndex);
            selected.onAttach();
        }

    }

    /**
     * Settles the ring over 300 ms by the shorter way to whichever quarter getSnapIndex currently
     * reports.
     */
    private void snapToNearest() {
        int index = this.getSnapIndex();
        this.animateToIndex(index, 300, AnimationUtils2.QUADRATIC_OUT_INTERPOLATOR);
    }

    /**
     * The target index wraps at 4, so index 3 with 2 steps gives 1. Mode 1 then turns to that
     * angle at or below the current one.
     */
    private void rotateForward(int index, int steps, int duration) {
        index = (index + steps) % 4;
        this.startRotation(index, duration, AnimationUtils2.QUADRATIC_OUT_INTERPOLATOR, 1);
    }

    /**
     * Adding 4 before the modulo keeps the result non-negative for up to 4 steps, so index 0 with
     * 1 step gives 3. Mode 2 then turns to that angle at or above the current one.
     */
    private void rotateBackward(int index, int steps, int duration) {
        index = (index + 4 - steps) % 4;
        this.startRotation(index, duration, AnimationUtils2.QUADRATIC_OUT_INTERPOLATOR, 2);
    }

    private void enterDragState() {
        this.stateFlags |= STATE_DRAG;
        this.stateFlags &= ~STATE_FLING;

    }

    /**
     * The animator update writes rotationAngles. Translate, rotate, translate back turns the
     * shared matrix about the gravity point rather than about the origin. Returns whether the
     * animator is still running.
     */
    private boolean advanceFrame(long time) {
        boolean running = this.animator.update(time);
        Matrix4 matrix = this.argbColor.getAnimator();
        matrix.setIdentity();
        // rotate around the pivot point
        matrix.translate(this.gravity[0], this.gravity[1], this.gravity[2]);
        matrix.rotate(this.rotationAngles[1], 0.0F, 1.0F, 0.0F);
        matrix.translate(-this.gravity[0], -this.gravity[1], -this.gravity[2]);
        float alpha = (float) this.argbColor.getAlpha();
        // When a parent factor provider is set, its factor, scaled to 0..255, replaces the stored
        // alpha on every frame.
        if (this.callback != null) {
            alpha = 255.0F * this.callback.score(this);
        }

        this.argbColor.setAlpha((int) alpha);
        return running;
    }

    private void enterFlingState() {
        this.stateFlags |= STATE_FLING;
        this.stateFlags &= ~STATE_DRAG;
    }

    /**
     * For any input above -2π the result lies in [0, 2π). For example, -0.5 gives 5.783 and 7.0
     * gives 0.717.
     */
    private float normalizeAngle(float angle) {
        angle += (float) (Math.PI * 2);
        return Math.abs(angle) % (float) (Math.PI * 2);
    }

    /**
     * With both inputs in [0, 2π), the decreasing case returns target or target - 2π, always at or
     * below current; the other case returns target or target + 2π, at or above current. For
     * example, with current 1.0 and target 3π/2, it gives -1.571 when decreasing and 4.712
     * otherwise.
     */
    private float adjustAngle(float current, float target, boolean decreasing) {
        if (decreasing) {
            if (current >= target) {
                return target;
            }

            target -= (float) (Math.PI * 2);
        } else {
            if (current <= target) {
                return target;
            }

            target += (float) (Math.PI * 2);
        }

        return target;
    }

    /**
     * Calls the selected item's onClick. This happens on every ACTION_UP, and when a move is
     * judged to be vertical.
     */
    private void stopSelectedDrag() {
        if (this.selectedIndex != -1) {
            BasicSprite selected = this.items.get(this.selectedIndex);
            selected.onClick();
        }

    }

    /**
     * Item i starts at startAngle + i·step and heads for endAngle + i·step, keeping the items
     * evenly spaced. With duration 0 and equal angles the items are placed at once.
     */
    private void layoutItems(float startAngle, float endAngle, int duration, Interpolator2 interpolator) {
        float step = this.anglePerItem();
        int count = this.items.size();

        for (int i = 0; i < count; ++i) {
            BasicSprite item = this.items.get(i);
            item.posValues[1] = startAngle + (float) i * step;
            item.posTargetValues[1] = endAngle + (float) i * step;
            item.playTracks(0, null, duration, interpolator, 0, null, 0, null);
        }

    }

    /**
     * Jumps without animation. Normalizing first keeps item 0 within [0, 2π) plus angle. An angle
     * of 0 freezes the ring where it is, which is how a touch down takes over a running turn.
     */
    private void rotateBy(float angle) {
        float rotation = this.currentRotation();
        float normalized = this.normalizeAngle(rotation);
        float target = normalized + angle;
        this.layoutItems(target, target, 0, null);
    }

    /**
     * Returns null for -1 or any index outside the list.
     */
    protected BasicSprite getSelectedItem() {
        return this.selectedIndex >= 0 && this.selectedIndex < this.items.size() ? this.items.get(this.selectedIndex) : null;
    }

    // index of the tab nearest to the front at the current rotation
    public int getSnapIndex() {
        float angle = this.currentRotation();
        angle = this.normalizeAngle(angle);


        // Adding an eighth turn before flooring centers each index's range on its angleForIndex.
        // For example, 5.0 rad gives (5.0 + 0.785) / 1.571 = 3.68, floored to 3, and (4-3)%4 = 1.
        // An angle of 6.2 gives 4.45, floored to 4, which wraps to index 0.
        float quarter = 1.5707964F;
        float halfQuarter = quarter / 2.0F;
        angle = angle + halfQuarter;
        angle /= 1.5707964F;
        int index = (int) angle;
        index = (4 - index) % 4;
        return index;
    }

    @Override
    public boolean isTouchable(float x, float y) {
        return true;
    }

    @Override
    public void onDraw(RenderTarget target, GL11 gl) {
    }

    public int getState() {
        return this.stateFlags;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Returns -1 for an empty list; with selectedIndex -1 and four items it gives 0.
     */
    public int getNextIndex() {
        int count = this.items.size();
        int next = -1;
        if (count != 0) {
            next = (this.selectedIndex + 1) % count;
        }

        return next;
    }

    public float getDepthOffset() {
        return this.depthOffset;
    }

    /**
     * Adding count keeps the value non-negative: selectedIndex 0 with four items gives 3, and -1
     * gives 2.
     */
    public int getPreviousIndex() {
        int count = this.items.size();
        int previous = -1;
        if (count != 0) {
            previous = (this.selectedIndex + count - 1) % count;
        }

        return previous;
    }

    /**
     * This is the animator-driven angle, separate from the items' own posValues.
     */
    public float getRotation() {
        return this.rotationAngles[1];
    }

    @Override
    public void release() {
        if (this.selectedIndex != -1) {
            BasicSprite selected = this.items.get(this.selectedIndex);
            selected.release();
        }

        // Setting engine to null makes a second release skip it.
        if (this.engine != null) {
            this.engine.release();
            this.engine = null;
        }

    }

    public int getMode() {
        return this.mode;
    }

    public void arrangeFromStart() {
        this.arrangeItems(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are forwarded only while visible and idle (STATE_FLING set), so not during a drag
        // or turn. onKeyUp forwards without these checks.
        if (this.visible && this.selectedIndex != -1 && (this.stateFlags & STATE_FLING) == STATE_FLING) {
            BasicSprite selected = this.items.get(this.selectedIndex);
            return selected.onKeyDown(keyCode, event);
        } else {
            return false;
        }
    }

    /**
     * Places item 0 at angleForIndex(index), so the item at index faces the front and getSnapIndex
     * reports index. Each item's current and target values are set equal, then zero-duration
     * tracks apply them at once.
     */
    public void arrangeItems(int index) {

        // A single scorer serves every item; it keeps no state of its own.
        FadeCalculator fadeCalculator = new TabSprite.FadeCalculator();
        float startAngle = this.angleForIndex(index);
        float step = this.anglePerItem();
        int count = this.items.size();

        for (int i = 0; i < count; ++i) {
            BasicSprite item = this.items.get(i);
            item.reset();
            item.posValues[1] = startAngle + (float) i * step;
            item.posTargetValues[1] = startAngle + (float) i * step;



            // The depth origin is depthOffset × 3, the same rule setDepthOffset applies later.
            item.originValues[2] = this.depthOffset * 3.0F;
            item.originTargetValues[2] = this.depthOffset * 3.0F;
            // Only the item at index % 4 gets alpha component 0 set to 1; the others get 0 there,
            // and components 1 to 3 are always 1. For example, index 2 leaves only item 2 opaque.
            if (i == index % 4) {


                float[] values = item.alphaValues;
                values[0] = 1.0F;
                values[1] = 1.0F;
                values[2] = 1.0F;
                values[3] = 1.0F;
                values = item.alphaTargetValues;
                values[0] = 1.0F;
                values[1] = 1.0F;
                values[2] = 1.0F;
                values[3] = 1.0F;
            } else {
                float[] values = item.alphaValues;
                values[0] = 0.0F;
                values[1] = 1.0F;
                values[2] = 1.0F;
                values[3] = 1.0F;
                values = item.alphaTargetValues;
                values[0] = 0.0F;
                values[1] = 1.0F;
                values[2] = 1.0F;
                values[3] = 1.0F;
            }

            item.playTracks(0, null, 0, null, 0, null, 0, null);
            item.setInputEnabled(true);
            item.setCallback(fadeCalculator);
            // Every item receives the same argbColor and rotationAngles objects, so the values
            // advanceFrame writes each frame are the ones all items are given.
            item.setTransform(this.argbColor);
            item.setOffsetValues(this.rotationAngles);
        }

        // From now on onUpdate tracks the selection.
        this.layoutReady = true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.selectedIndex != -1) {
            BasicSprite selected = this.items.get(this.selectedIndex);
            return selected.onKeyUp(keyCode, event);
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        Iterator iterator = this.items.iterator();

        while (iterator.hasNext()) {
            BasicSprite item = (BasicSprite) iterator.next();
            item.onPause();
        }

    }

    public boolean isMultiTouch() {
        return this.multiTouch;
    }

    @Override
    public void onSensorChanged(RenderTarget target, SensorEvent event) {
        if (this.selectedIndex != -1) {
            BasicSprite selected = this.items.get(this.selectedIndex);
            selected.onSensorChanged(target, event);
        }

    }

    @Override
    public void onResume() {
        for (int i = 0; i < this.items.size(); ++i) {
            BasicSprite item = this.items.get(i);
            item.onResume();
        }
    }

    /**
     * Runs once until finishOrientation resets the flag. It asks FontSettings for the rotation
     * matching the current configuration orientation. On -1 it falls back to 0 for
     * Configuration.ORIENTATION_LANDSCAPE (2) and 1 otherwise. While the lock holds, canStartDrag
     * returns false.
     */
    public void applyOrientationSetting() {
        if (this.orientationPending) {
            this.orientationPending = false;
            Configuration configuration = this.context.getResources().getConfiguration();
            FontSettings settings = new FontSettings(this.context);
            int orientation = configuration.orientation;
            orientation = settings.getDisplayRotation(orientation);
            if (orientation == -1) {
                if (configuration.orientation == 2) {
                    orientation = 0;
                } else {
                    orientation = 1;
                }
            }

            settings.lockOrientation(orientation);
        }

    }

    @Override
    public void onSizeChanged(RenderTarget target, int width, int height) {
        if (this.selectedIndex != -1) {
            BasicSprite selected = this.items.get(this.selectedIndex);
            selected.onSizeChanged(target, width, height);
        }

    }

    public void drawWithTransform(float[] angles, int duration, Interpolator2 interpolator) {
        // Stopping first lets the two preset keyframes be rewritten, from the current
        // rotationAngles at time 0 to angles at duration, before playback restarts with the new
        // interpolator.
        this.animator.stop();
        this.orientationFilter.setKeyFrame(0, 0L, this.rotationAngles);
        this.orientationFilter.setKeyFrame(1, (long) duration, angles);
        this.orientationFilter.setInterpolator(interpolator);
        this.animator.play();
    }

    @Override
    public void onDrawGL(RenderTarget target, GL11 gl) {
        if (this.selectedIndex != -1) {
            BasicSprite selected = this.items.get(this.selectedIndex);
            selected.onDrawGL(target, gl);
        }

    }

    @Override
    public void onStop() {
        for (int i = 0; i < this.items.size(); ++i) {
            BasicSprite item = this.items.get(i);
            item.onStop();
        }

    }

    protected void prepareDrag() {
        this.beginDrag();
        this.resetItems();
    }

    /**
     * Events go through three stages: this frame's own drag handling, then the gesture detector,
     * then the selected item. Their results are OR'ed. Mode 1 skips only the first stage.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.visible) {
            return false;
        }

        boolean handled = false;
        if (this.getMode() != 1) {
            // When a second pointer appears during a drag, the method returns false at once,
            // without feeding the detector or the selected item. Otherwise the gesture is marked
            // consumed, so no drag can start until the next ACTION_DOWN.
            this.multiTouch = this.hasMultiplePointers(event);
            if (this.multiTouch) {
                if (this.hasStateOne(this.stateFlags)) {
                    return false;
                }

                this.gestureConsumed = true;
            } else {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        this.touchDownX = event.getX();
                        this.touchDownY = event.getY();
                        // A touch during a running turn clears settling and freezes the ring at
                        // its current angle. The flags stay in the drag state, so following moves
                        // rotate it directly.
                        if (this.hasStateOne(this.stateFlags) && !this.animating) {
                            this.settling = false;
                            this.rotateBy(0.0F);
                        }

                        this.releaseSelected();
                        // Resets orientationPending, so canStartDrag can pass again for this
                        // gesture.
                        this.finishOrientation();
                        this.gestureConsumed = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Releasing a drag starts a 300 ms snap. The gesture detector sees the
                        // same ACTION_UP only after this switch, so a fling's turn replaces the
                        // snap's targets.
                        if (this.hasStateOne(this.stateFlags) && !this.animating) {
                            this.settling = true;
                            this.snapToNearest();
                        }

                        this.stopSelectedDrag();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float deltaX = event.getX() - this.touchDownX;
                        float deltaY = event.getY() - this.touchDownY;
                        float absX = Math.abs(deltaX);
                        float absY = Math.abs(deltaY);
                        // A drag can only begin once the finger is more than 30 px from the
                        // anchor.
                        float distance = (float) Math.sqrt((double) (deltaX * deltaX + deltaY * deltaY));
                        if (!this.hasStateOne(this.stateFlags) && distance > 30.0F && this.canStartDrag() && !this.gestureConsumed && !this.paused) {
                            // a mostly horizontal move starts rotating the tabs
                            if (Math.atan2((double) absX, (double) absY) > 1.0471975511965976) {
                                // atan2(|dx|, |dy|) > π/3 means the move is within 30° of
                                // horizontal. For example, dx 40 and dy 20 gives 63° and starts a
                                // drag, while dx 20 and dy 40 gives 27° and goes to the vertical
                                // branch. Resetting the anchor makes rotation count from here
                                // rather than from the touch down.
                                this.stateFlags |= STATE_DRAG;
                                this.stateFlags &= ~STATE_FLING;
                                this.touchDownX = event.getX();
                                this.touchDownY = event.getY();
                                this.prepareDrag();
                            } else {
                                // A vertical move ends the selected item's drag and blocks
                                // rotation for the rest of the gesture.
                                this.stopSelectedDrag();
                                this.gestureConsumed = true;
                            }
                        } else if (this.hasStateOne(this.stateFlags) && !this.animating) {
                            // a drag across the full screen width turns by a quarter
                            this.rotateBy((float) (deltaX / LayoutScale.getInstance().getScreenWidth() * Math.PI / 2.0));
                            // For example, on a 1080 px wide screen a 54 px move turns 54 / 1080 ·
                            // π/2 ≈ 0.0785 rad. Moving the anchor afterwards makes each MOVE add
                            // only its own increment.
                            this.touchDownX = event.getX();
                            this.touchDownY = event.getY();
                        }
                        break;
                }

                // Every single-pointer event counts as handled in modes other than 1.
                handled = true;
            }
        }

        // The non-short-circuit | makes sure the detector always sees the event, even when it is
        // already handled.
        boolean result = this.gestureDetector.onTouchEvent(event) | handled;
        if (this.selectedIndex != -1) {
            BasicSprite selected = this.items.get(this.selectedIndex);
            result |= selected.onTouchEvent(event);
        }



        return result;
    }

    /**
     * Restores the idle flags and calls onShow on every item, then onSnapFinished, then onShow on
     * every item again through reloadItems.
     */
    protected void finishSnap() {
        this.stateFlags |= STATE_FLING;
        this.stateFlags &= ~STATE_DRAG;
        this.animating = false;
        this.pending = false;
        this.reloadAllItems();
        this.onSnapFinished();
        this.reloadItems(this.selectedIndex);
    }

    @Override
    public boolean onUpdate(RenderTarget target, float elapsed) {
        long time = target.getTime();
        boolean running = this.advanceFrame(time);
        // Uses the rotation just read from item 0, so during a drag or turn the selection moves as
        // soon as the ring passes an eighth turn toward the next quarter.
        int snapIndex = this.getSnapIndex();
        if (this.layoutReady) {
            int previous = this.selectedIndex;
            if (previous != snapIndex) {
                // Check.
                this.onSelectionChanged(this.selectedIndex, snapIndex);
                this.selectedIndex = snapIndex;
            }
        }

        if (this.settling && this.items.size() > 0) {
            BasicSprite first = this.items.get(0);
            // Item 0's listener must be non-null while settling. Returning true meanwhile keeps
            // frames coming until state id 0 lets finishSnap run.
            int stateId = first.getListener().getStateId();
            if (stateId == 0) {
                this.finishSnap();
                this.settling = false;
            } else {
                running = true;
            }
        }

        return running;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setMultiTouch(boolean multiTouch) {
        this.multiTouch = multiTouch;
    }

    /**
     * Moves every item's depth origin at once, both current and target, without animation.
     */
    public void setDepthOffset(float depthOffset) {
        this.depthOffset = depthOffset;
        int count = this.items.size();

        for (int i = 0; i < count; ++i) {
            BasicSprite item = this.items.get(i);
            item.originValues[2] = this.depthOffset * 3.0F;
            item.originTargetValues[2] = this.depthOffset * 3.0F;
        }

    }

    public void setGravityZ(float z) {
        this.gravity[2] = z;
    }

    public void setMode(int mode, Object data) {
        this.mode = mode;
    }

    /**
     * Calls onHide on every item; an item that is not a TabListener raises ClassCastException.
     */
    public void releaseItems() {
        for (int i = 0; i < this.items.size(); ++i) {
            TabListener listener = (TabListener) this.items.get(i);
            listener.onHide();
        }

    }

    @Override
    public void registerEvents(RenderTarget target, RenderTarget.DisplayEvent displayEvent) {
        // The frame goes into both lists ahead of its items, and the items follow in list order.
        displayEvent.updates.add(this);
        displayEvent.draws.add(this);
        Iterator iterator = this.items.iterator();

        BasicSprite item;
        while (iterator.hasNext()) {
            item = (BasicSprite) iterator.next();
            displayEvent.updates.add(item);
        }

        iterator = this.items.iterator();

        while (iterator.hasNext()) {
            item = (BasicSprite) iterator.next();
            displayEvent.draws.add(item);
        }

    }

    /**
     * Calls onRefresh on every item. It runs from prepareDrag right after beginDrag.
     */
    protected void resetItems() {
        for (int i = 0; i < this.items.size(); ++i) {
            TabListener listener = (TabListener) this.items.get(i);
            listener.onRefresh();
        }

    }

    public void selectNext() {
        int index = this.selectedIndex + 1;
        // Wraps from the last item to 0.
        if (index >= this.items.size()) {
            index = 0;
        }

        this.selectIndex(index);
    }

    public void selectPrevious() {
        int index = this.selectedIndex - 1;
        // Wraps to the last item from 0, and also from -1.
        if (index < 0) {
            index = this.items.size() - 1;
        }

        this.selectIndex(index);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        // A fling is ignored in mode 1, and also unless a drag is in progress.
        if (this.getMode() == 1) {
            return false;
        } else if (this.animating) {
            return false;
        } else if (!this.hasStateOne(this.stateFlags)) {
            return false;
        } else {
            int steps = 2;
            int duration = 500;
            // For example, with flingScale 0.75 a 2000 px/s fling gives speed 1500.
            float speed = Math.abs(velocityX) * this.flingScale;
            // faster flings turn by fewer steps in less time
            if (AppConstants.getDefaultFlag() == 2 || AppConstants.getDefaultFlag() == 3) {
                // With default flag 2 or 3: a speed in [300, 3600) turns 1 step over 800 - (speed
                // - 300) · 0.1515 ms, so 1500 gives 618 ms, falling to 300 ms near 3600. From 3600
                // it turns 2 steps, over 800 - (speed - 3600) · 0.75 ms below 4000 (3800 gives 650
                // ms) and over 500 ms from 4000.
                float midVelocity = (float) FLING_MID_VELOCITY;
                if (speed >= FLING_MIN_VELOCITY && speed < FLING_MID_VELOCITY && !this.multiTouch) {
                    duration = (int) (800.0F - (speed - (float) FLING_MIN_VELOCITY) * 0.15151516F);
                    steps = 1;
                } else if (speed >= FLING_MID_VELOCITY && !this.multiTouch) {
                    if (speed < FLING_MAX_VELOCITY) {
                        duration = (int) (800.0F - (speed - midVelocity) * 0.75F);
                    }
                } else {
                    steps = 0;
                    duration = -1;
                }
            } else {
                // With other flags: a speed in [300, 3000) turns 1 step over 800 - (speed - 300) ·
                // 0.1852 ms, so 1650 gives 550 ms. From 3000 it turns 2 steps, over 800 - (speed -
                // 3000) · 0.3 ms below 4000 (3500 gives 650 ms) and over 500 ms from 4000.
                float maxVelocity = (float) SLOW_FLING_MAX_VELOCITY;
                float limit = (float) SLOW_FLING_LIMIT;
                if (speed >= SLOW_FLING_MIN_VELOCITY && speed < SLOW_FLING_MAX_VELOCITY && !this.multiTouch) {
                    duration = (int) (800.0F - (speed - (float) SLOW_FLING_MIN_VELOCITY) * 0.18518518F);
                    steps = 1;
                } else if (speed >= maxVelocity && !this.multiTouch) {
                    if (speed < limit) {
                        duration = (int) (800.0F - (speed - maxVelocity) * 0.3F);
                    }
                } else {
                    // Below 300, or with several pointers, there is no turn, yet the fling still
                    // reports handled; the snap begun on ACTION_UP then stands.
                    steps = 0;
                    duration = -1;
                }
            }

            if (duration != -1) {
                // A rightward fling turns up (mode 2) from the floored index, and a leftward one
                // turns down (mode 1) from the rounded-up index. A zero velocityX starts nothing.
                if (velocityX > 0.0F) {
                    int index = this.indexAtOffset(0, false);
                    this.rotateBackward(index, steps, duration);
                } else if (velocityX < 0.0F) {
                    int index = this.indexAtOffset(0, true);
                    this.rotateForward(index, steps, duration);
                }
            }

            return true;
        }
    }

    public void setItemsActive(boolean active) {
        for (int i = 0; i < this.items.size(); ++i) {
            TabListener listener = (TabListener) this.items.get(i);
            // Calls setSelected on every item with the same flag.
            listener.setSelected(active);
        }

    }

    public void selectIndex(int index) {
        int count = this.items.size();
        int snapIndex = this.getSnapIndex();
        // Does nothing when index is already the snap index or the list is empty. Otherwise it
        // enters the drag state as a touch drag would, then turns by the shorter way over 1000 ms.
        // Because settling is set, onUpdate calls finishSnap when the turn ends.
        if (snapIndex != index && count != 0) {
            this.stateFlags |= STATE_DRAG;
            this.stateFlags &= ~STATE_FLING;
            this.prepareDrag();
            this.settling = true;
            this.animateToIndex(index, 1000, AnimationUtils2.QUADRATIC_OUT_INTERPOLATOR);
        }

    }

    public void addAnimationListener(AnimationController.Keyframe keyframe) {
        // Null is ignored; stopAnimation removes every keyframe added here.
        if (keyframe != null) {
            this.animator.addKeyframe(keyframe);
        }

    }

    public void animateToIndex(int index, int duration, Interpolator2 interpolator) {
        this.startRotation(index, duration, interpolator, 0);
    }

    public void startRotation(int direction, int duration, Interpolator2 interpolator, int rotateMode) {
        // The direction argument is the target index. Both candidate angles are worked out from
        // the normalized current rotation.
        int snapIndex = this.getSnapIndex();
        float current = this.currentRotation();
        current = this.normalizeAngle(current);
        float forward = this.angleForIndex(direction);
        float positiveRotate = this.adjustAngle(current, forward, true);
        float backward = this.adjustAngle(current, forward, false);
        switch (rotateMode) {
            case DIRECTION_NONE:
                // take the shorter way round, on a tie decide by the target index
                float rot = positiveRotate - current + backward - current;

                // rot sums the downward distance (≤ 0) and the upward one (≥ 0). For example, with
                // current 1.0 and target 3π/2, positiveRotate is -1.571 (distance -2.571) and
                // backward is 4.712 (distance +3.712); rot is 1.141 > 0, so the downward turn of
                // 2.571 rad is taken. A sum within 1e-4 of zero counts as a tie.
                if (Math.abs(rot) < 1.0E-4D) {
                    rot = 0.0F;
                }

                // On a tie, the upward angle is taken when the target index is at or below the
                // snap index, and the downward one otherwise.
                if (rot < 0.0F || !(rot > 0.0F) && direction <= snapIndex) {
                    forward = backward;
                } else {
                    forward = positiveRotate;
                }
                break;
            case DIRECTION_NEXT:
                forward = positiveRotate;
                break;
            case DIRECTION_PREV:
                forward = backward;
                break;
            default:
                // Any other mode turns to angle 0.
                forward = 0.0F;

        }

        // Duration 0 jumps straight to the target. Otherwise the items restart from the normalized
        // current angle before animating, so item 0 may first be rebased into [0, 2π).
        this.layoutItems(duration == 0 ? forward : current, forward, duration, interpolator);
        this.requestRedraw();
    }

    protected boolean canStartDrag() {
        // A drag may start only in modes 0 and 2, and only while the orientation is not locked.
        if (this.mode != 0 && this.mode != 2) {
            return false;
        } else {
            return this.orientationPending;
        }
    }

    public void stopItems() {
        Iterator iterator = this.items.iterator();

        // Calls onTouchUp on every item.
        while (iterator.hasNext()) {
            BasicSprite item = (BasicSprite) iterator.next();
            item.onTouchUp();
        }

    }

    public void finishOrientation() {
        // Acts only while a lock is in place: it applies the orientation through FontSettings and
        // lets drags start again.
        if (!this.orientationPending) {
            this.orientationPending = true;
            FontSettings settings = new FontSettings(this.context);
            settings.applyOrientation();
        }

    }

    public void stopAnimation() {
        this.animator.clearKeyframes();
    }

    /**
     * Calls onShow on every item.
     */
    protected void reloadItems(int index) {
        for (int i = 0; i < this.items.size(); ++i) {
            TabListener listener = (TabListener) this.items.get(i);
            listener.onShow();
        }

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Calls onShow on every item; finishSnap runs this before onSnapFinished.
     */
    protected void reloadAllItems() {
        for (int i = 0; i < this.items.size(); ++i) {
            TabListener listener = (TabListener) this.items.get(i);
            listener.onShow();
        }

    }

    // fades a sprite out as it turns away from the front; hidden beyond a quarter turn
    private class FadeCalculator implements DisplayFrame.Scorer {

        /**
         * Items with offset enabled keep factor 1. Otherwise the angle is wrapped into [0, 2π)
         * even when negative, and fades linearly within a quarter turn of the front: π/4 gives
         * 0.5, 7π/4 gives 1 - (π/4)/(π/2) = 0.5, and π gives 0. The parent callback's factor is
         * multiplied in last.
         */
        @Override
        public float score(DisplayFrame frame) {
            BasicSprite sprite = (BasicSprite) frame;
            float factor = 1.0F;
            if (!sprite.isOffsetEnabled()) {
                float angle = ((sprite.posValues[1] + TabSprite.this.rotationAngles[1]) % 6.2831855F + 6.2831855F) % 6.2831855F;
                if (angle < 1.5707964F) {
                    factor = 1.0F - angle / 1.5707964F;
                } else if (angle > 4.712389F) {
                    factor = 1.0F - (6.2831855F - angle) / 1.5707964F;
                } else {
                    factor = 0.0F;
                }
            }

            if (TabSprite.this.callback != null) {
                factor *= TabSprite.this.callback.score(TabSprite.this);
            }

            return factor;
        }
    }
    /** DeskTableSprite's name for getState: the drag and fling flags. */
    public int getFlags() { return stateFlags; }

    /** FolderTableSprite2's name for getState: the drag and fling flags. */
    public int getModeFlags() { return stateFlags; }

    /** Releases what the tabs hold; subclasses override it. */
    public void onDestroy() { }

    /** Restores the tabs' saved data; subclasses override it. */
    public void restoreData() { }

    /** Draws the frame; subclasses override it and call this first. */
    public void onDrawFrame(RenderTarget renderTarget, GL11 gl) { onDraw(renderTarget, gl); }

    /** Lays the tabs out again; subclasses override it. */
    public void onLayout() { }

    /** Runs as a drag between tabs begins, before the items are reset; subclasses override it. */
    protected void beginDrag() { }

    /** Runs once a reload is complete; subclasses override it. */
    protected void finishReload() { }

    /** Clears the overlay; subclasses override it. */
    public void clearOverlay() { }
}
