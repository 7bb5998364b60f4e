/*
 * Easing used by VectorKeyFrames between two key frames.
 */
package jp.co.welrirel.lib.animation;

/** Maps the elapsed fraction of an animation (0 to 1) to the fraction of the change shown. */
public interface Interpolator2 {
    float interpolate(float fraction);
}
