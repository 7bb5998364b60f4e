/*
 * Holds a look-at camera whose position is animated over time and converts between screen pixels
 * and world coordinates for the current viewport. currentPos is the animated position that the
 * controller writes to, and targetPos is the destination. Every setTarget* variant rewrites
 * keyframe 0 from currentPos and keyframe 1 at the given duration from targetPos, then restarts
 * the controller. update advances the controller, copies currentPos into the public eye and target
 * fields, and notifies an OffsetListener when the derived pixel offset changes. reset must run
 * before any target setter because it creates the controller; the constructor calls it last.
 */
package jp.co.welrirel.lib.display;

import android.os.Bundle;

import jp.co.welrirel.lib.animation.Animation2;
import jp.co.welrirel.lib.animation.AnimationController;
import jp.co.welrirel.lib.animation.AnimationTrack;
import jp.co.welrirel.lib.animation.Interpolator2;
import jp.co.welrirel.lib.animation.VectorKeyFrames;

/**
 * An animated camera.
 */
public class AnimatedCamera implements Animation2 {

    /**
     * Both origins are zero offsets added in syncFromCurrent and screenToWorld. eyeDistance is how
     * far the eye sits in front of currentPos along z.
     */
    public static final float originX = 0, originY = 0;
    public static final float eyeDistance = 8.0f;
    /**
     * Static and mutable, so one value is shared by every camera. getBounds adds it to both
     * vertical edges.
     */
    public static float dpi = 160.0f;

    /**
     * setViewport picks 3/2 when width exceeds height and 2/3 otherwise, including square
     * viewports.
     */
    private static final float portraitAspect = (float) 2 / 3;
    private static final float landscapeAspect = (float) 3 / 2;

    public float fovDegrees;
    /**
     * unitScale is the fourth setViewport argument and converts world units to pixels;
     * inverseUnitScale is its reciprocal.
     */
    private float unitScale, inverseUnitScale;
    public int width;
    public int height;
    private int scaledHeight;
    private int scaledWidth;
    public float aspectRatio;
    public float orientationFactor;

    private VectorKeyFrames vectorAnimation;
    private AnimationController animationController;

    private OffsetListener offsetListener;

    /**
     * Set with a right shift, so an odd width such as 481 gives 240.
     */
    private int halfWidth, halfHeight;
    /**
     * tan(fovDegrees / 2), cached for pixelToWorld.
     */
    private float halfFovTan;

    public float eyeX;
    public float eyeY;
    public float eyeZ;

    public float targetX;
    public float targetY;
    public float targetZ;

    public float upX;
    public float upY;
    public float upZ;
    /**
     * currentPos is attached to the controller in reset and is what update animates. targetPos is
     * the destination, and it is the only state that saveState keeps.
     */
    private float[] currentPos = new float[3];
    private float[] targetPos = new float[3];

    /**
     * Starts at 0, so a first offset of 0 raises no callback.
     */
    private int lastOffset = 0;

    public float zoom;

    /**
     * reset4 zeroes the positions before reset registers currentPos and targetPos as keyframes.
     */
    public AnimatedCamera(int vW, int vH, int surfaceW, int surfaceH) {
        reset4();
        setViewport(vW, vH, surfaceW, surfaceH);
        zoom = 1;
        reset(); // setting up the animation tracks
    }

    /**
     * The visible half-height is vprotH / surfH / 2 world units at eyeDistance, and the angle to
     * it is doubled. For example, 800 / 100 / 2 = 4, atan2(4, 8) ≈ 26.57°, which gives ≈ 53.13°.
     */
    public static float computeFov(int vprotW, int vprotH, float surfW, float surfH) {
        float visibleHeightMeters = ((float) vprotH / surfH / 2);
        double hfov = Math.atan2(visibleHeightMeters, eyeDistance);
        return (float) Math.toDegrees(hfov) * 2.0f;
    }

    /**
     * The eye sits eyeDistance further along z than the target, so the view looks down -z. The up
     * vector is left untouched.
     */
    private void syncFromCurrent() {
        eyeX = currentPos[0] + originX;
        eyeY = currentPos[1] + originY;
        eyeZ = currentPos[2] + eyeDistance;
        targetX = currentPos[0];
        targetY = currentPos[1];
        targetZ = currentPos[2];
    }

    public static float getAbsDpi() {
        return (dpi < 0) ? -dpi : dpi;
    }

    /**
     * The keys must match saveState, and a missing key reads as 0. setTarget starts a zero-length
     * animation, and applyTarget then stops it and jumps straight there.
     */
    public void restoreState(Bundle bundle) {
        setTarget(
                bundle.getFloat(new String("Camera.mTargetPos[0]")),
                bundle.getFloat(new String("Camera.mTargetPos[1]")),
                bundle.getFloat(new String("Camera.mTargetPos[2]")));
        applyTarget();
    }

    /**
     * Saves the destination rather than currentPos, so a camera saved mid-animation restores at
     * its end point.
     */
    public void saveState(Bundle bundle) {
        bundle.putFloat(new String("Camera.mTargetPos[0]"), targetPos[0]);
        bundle.putFloat(new String("Camera.mTargetPos[1]"), targetPos[1]);
        bundle.putFloat(new String("Camera.mTargetPos[2]"), targetPos[2]);
    }

    public void reset4() {
        // eye
        eyeX = 0.0f;
        eyeY = 0.0f;
        eyeZ = eyeDistance;

        // target
        targetX = 0.0f;
        targetY = 0.0f;
        targetZ = 0.0f;

        // y axis
        upX = 0.0f;
        upY = 1.0f;
        upZ = 0.0f;

        currentPos[0] = 0.0f;
        currentPos[1] = 0.0f;
        currentPos[2] = 0.0f;

        targetPos[0] = 0.0f;
        targetPos[1] = 0.0f;
        targetPos[2] = 0.0f;
    }

    // inverse mapping from screen (view-port ortho) origin to world (perspective) coords
    public void screenToWorld(float x, float y, float worldZ, Vector3 dstVec) {
        pixelToWorld(x - this.halfWidth, y - this.halfHeight, worldZ, dstVec);
        // correction to absolute position
        dstVec.x += (0.0f + originX) + targetPos[0];
        dstVec.y += (0.0f + originY) + targetPos[1];
    }

    // screen pixel to world (perspective) size
    public void pixelToWorld(float offsetX, float offsetY, float worldZ, Vector3 dstVec) {
        // wz is the depth from the eye to the plane at worldZ, and worldSizeY is the world height
        // visible at that depth. Both axes divide by height, so a pixel covers the same world size
        // horizontally and vertically. When worldZ equals currentPos z, worldSizeY is height /
        // unitScale, so the result equals pixelsToUnits(offset).
        float wz = this.currentPos[2] + eyeDistance - worldZ;
        float worldSizeY = 2 * this.halfFovTan * wz;
        offsetX = offsetX / this.height * worldSizeY;
        offsetY = offsetY / this.height * worldSizeY;
        dstVec.x = offsetX;
        dstVec.y = offsetY;
    }

    public void setListener(OffsetListener listener) {
        offsetListener = listener;
    }

    public static interface OffsetListener {
        void onOffsetChanged(AnimatedCamera c, int newOffset);
    }

    /**
     * The third and fourth arguments reach computeFov as its surface width and height. The fourth
     * also becomes unitScale, which ties the field of view to the pixel-per-unit scale.
     */
    public void setViewport(int width, int height, float dpi, float unitPerDP) {
        float fovDegrees = AnimatedCamera.computeFov(width, height, dpi, unitPerDP);
        this.width = width;
        this.height = height;
        this.halfWidth = width >> 1;
        this.halfHeight = height >> 1;
        // A zero height gives an aspect ratio of 1 instead of dividing by zero.
        this.aspectRatio = height != 0 ? width / (float) height : 1;
        this.orientationFactor = (width > height) ? landscapeAspect : portraitAspect;
        this.halfFovTan = (float) Math.tan(Math.toRadians(0.5f * fovDegrees));
        this.scaledHeight = (int) unitPerDP;
        this.scaledWidth = (int) dpi;
        this.unitScale = unitPerDP;
        // A unitPerDP of 0 makes this Infinity, because float division does not throw.
        this.inverseUnitScale = (float) 1 / unitPerDP;
        this.fovDegrees = fovDegrees;
    }

    public float unitsToPixels(float v) {
        return v * unitScale;
    }


    /**
     * Stops the animation and jumps directly to the stored target position.
     */
    public void applyTarget() {
        // Halts the running animation, then places currentPos at the destination, and
        // syncFromCurrent pushes it into the eye and target fields.
        animationController.stop();
        System.arraycopy(targetPos, 0, currentPos, 0, 3);
        syncFromCurrent();
    }

    /**
     * Replaces the keyframes and the controller, so any animation on the previous controller is
     * dropped. Both keyframes start at time 0 until a setTarget* call rewrites them.
     */
    @Override
    public void reset() {
        // setting up the animation tracks
        vectorAnimation =
                new VectorKeyFrames(3 /* xyz components */);
        vectorAnimation.addKeyFrame(0 /* timeOffset */, currentPos);
        vectorAnimation.addKeyFrame(0 /* timeOffset */, targetPos);

        AnimationTrack track =
                new AnimationTrack(vectorAnimation, 2);
        animationController = new AnimationController();
        animationController.attach(track, currentPos);
    }

    @Override
    public boolean update(long frameDeltaTimeMs) {
        // The eye and target fields are synced on every frame, even after the animation finishes.
        boolean finished = animationController.update(frameDeltaTimeMs);
        syncFromCurrent();

        if (this.offsetListener != null) {
            // Uses the synced targetY field, so the offset follows the animation. For example, a
            // targetY of -2.5 with unitScale 100 gives 250.
            int newOffset = (int) (-this.targetY * this.unitScale);
            if (this.lastOffset != newOffset) {
                this.offsetListener.onOffsetChanged(this, newOffset);
                this.lastOffset = newOffset;
            }
        }

        return finished;
    }

    /**
     * Edges are given in pixels, shifted by the current target converted to pixels, with the
     * static dpi added to top and bottom.
     */
    public Rect2 getBounds(float leftPx, float topPx, float rightPx, float bottomPx) {
        return new Rect2(
                originX + leftPx + (targetX * unitScale),
                originY + topPx + (targetY * unitScale) + AnimatedCamera.dpi,
                originX + rightPx + (targetX * unitScale),
                originY + bottomPx + (targetY * unitScale) + AnimatedCamera.dpi);
    }

    public float pixelsToUnits(float pixels) {
        return pixels * inverseUnitScale;
    }

    /**
     * Returns the destination, not the animated targetY field.
     */
    public float getTargetY() {
        return targetPos[1];
    }


    /**
     * Relative translation. Delegates to translateByAnimated().
     */
    public void translateBy(float x, float y, float z) {
        // The move is relative to targetPos, so repeated calls add up from the destination even
        // while an animation is still running.
        translateByAnimated(x, y, z, 0, null);
    }


    /**
     * Relative animated translation.
     */
    public void translateByAnimated(float x, float y, float z,
                                    int duration, Interpolator2 interp) {
        setTargetAnimated(targetPos[0] + x, targetPos[1] + y,
                targetPos[2] + z, duration, interp);
    }

    /**
     * Setting the target coordinate.
     */
    public void setTarget(float x, float y, float z) {
        // Duration 0 puts both keyframes at time 0.
        setTargetAnimated(x, y, z, 0L, null);
    }

    /**
     * Animating the target coordinate.
     */
    public void setTargetAnimated(float targetX, float targetY, float targetZ,
                                  long millis, Interpolator2 interp) {
        // updating stored target position.
        this.targetPos[0] = targetX;
        this.targetPos[1] = targetY;
        this.targetPos[2] = targetZ;

        // Keyframe 0 is rewritten from currentPos, so an interrupted animation continues from
        // where the camera is now instead of from the old start.
        animationController.stop();
        vectorAnimation.setKeyFrame(0, 0L, currentPos);
        vectorAnimation.setKeyFrame(1, millis, targetPos);
        vectorAnimation.setInterpolator(interp);
        animationController.play(); // (re)starting animation
    }

    public boolean isRunning() {
        return animationController.getStateId() == AnimationController.STATE_RUNNING;
    }

    /**
     * This and the members below satisfy Animation2 but do nothing. The camera's single track
     * lives only in animationController.
     */
    @Override
    @Deprecated
    public AnimationTrack getTrack(int index) {
        return null;
    }

    @Override
    @Deprecated
    public void removeTrack(AnimationTrack track) {
    }

    @Override
    @Deprecated
    public void addTrack(AnimationTrack track) {
    }

    @Override
    @Deprecated
    public void setListener(AnimationController listener) {
    }

    @Override
    @Deprecated
    public AnimationController getListener() {
        return null;
    }

    @Override
    @Deprecated
    public int getTrackCount() {
        return 0;
    }

    /**
     * Does nothing; animations start from the setTarget* methods.
     */
    @Override
    @Deprecated
    public void start() {
    }

    public void setTargetX(float targetX) {
        setTargetXAnimated(targetX, 0L, null);
    }

    /**
     * Changes only x; y and z of targetPos keep their values. The same holds for the Y and Z
     * variants below.
     */
    public void setTargetXAnimated(float targetX,
                                   long millis, Interpolator2 interp) {
        // updating stored target position.
        targetPos[0] = targetX;

        animationController.stop();
        vectorAnimation.setKeyFrame(0, 0L, currentPos);
        vectorAnimation.setKeyFrame(1, millis, targetPos);
        vectorAnimation.setInterpolator(interp);
        animationController.play(); // (re)starting animation
    }

    public void setTargetY(float targetY) {
        setTargetYAnimated(targetY, 0L, null);
    }

    public void setTargetYAnimated(float targetY,
                                   long millis, Interpolator2 interp) {
        // updating stored target position.
        targetPos[1] = targetY;

        animationController.stop();
        vectorAnimation.setKeyFrame(0, 0L, currentPos);
        vectorAnimation.setKeyFrame(1, millis, targetPos);
        vectorAnimation.setInterpolator(interp);
        animationController.play(); // (re)starting animation
    }

    public void setTargetZ(float targetZ) {
        setTargetZAnimated(targetZ, 0L, null);
    }

    public void setTargetZAnimated(float targetZ,
                                   long millis, Interpolator2 interp) {
        // updating stored target position.
        targetPos[2] = targetZ;

        animationController.stop();
        vectorAnimation.setKeyFrame(0, 0L, currentPos);
        vectorAnimation.setKeyFrame(1, millis, targetPos);
        vectorAnimation.setInterpolator(interp);
        animationController.play(); // (re)starting animation
    }
}
