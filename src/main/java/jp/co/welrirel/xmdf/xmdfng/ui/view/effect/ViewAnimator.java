package jp.co.welrirel.xmdf.xmdfng.ui.view.effect;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import jp.co.welrirel.util.ResourceIds;

public class ViewAnimator {

    /**
     * Sentinel meaning to keep the duration defined in the animation resource.
     */
    public static final int NO_DURATION = -1;

    private static final long ZERO_DURATION = 0;

    private static final long FADE_IN_DURATION = 150;

    private static final float SLIDE_FRACTION = .33f;

    private static final float FULL_SCALE = 1f;

    private static final float NO_OFFSET = 0f;

    private static final long FADE_OUT_DURATION = 50;

    /**
     * Shows view by loading default animation.
     * @param view
     */
    public static void showDefault(View view) {
        ViewAnimator.showAnimated(view, null, NO_DURATION);
    }

    /**
     * Shows view by loading default animation &  setting duration.
     * @param view
     * @param duration
     */
    public static void showWithDuration(View view, long duration) {
        ViewAnimator.showAnimated(view, null, duration);
    }

    /**
     * Shows view with animation by setting listener in default animation.
     * @param view
     * @param listener
     */
    public static void showWithListener(View view, AnimationListener listener) {
        ViewAnimator.showAnimated(view, listener, NO_DURATION);
    }

    /**
     * Shows view by loading default animation and
     *   (1) setting animation listener
     *   (2) setting duration of animation.
     * @param view
     * @param listener
     * @param duration
     */
    public static void showAnimated(View view, AnimationListener listener,
            long duration) {

        Animation anim = AnimationUtils.loadAnimation(view.getContext(),
                ResourceIds.AnimationIds.ANIMATOR_SHOW);

        if (listener != null) {
            anim.setAnimationListener(listener);
        }

        // Any value other than -1, including 0, overrides the resource duration.
        if (duration != NO_DURATION) {
            anim.setDuration(duration);
        }

        view.startAnimation(anim);
        view.setVisibility(View.VISIBLE);
    }

    public static void showSlideIn(View view, float yScale) {

        AnimationSet anim = new AnimationSet(false);
        // ZERO_DURATION is used here as the starting alpha 0, which fades the view in from
        // transparent to opaque.
        Animation fadeIn = new AlphaAnimation(ZERO_DURATION, FULL_SCALE);
        fadeIn.setDuration(FADE_IN_DURATION);
        anim.addAnimation(fadeIn);

        // yScale is an absolute pixel offset to start from, ending at the view's resting place.
        Animation slideUp = new TranslateAnimation(NO_OFFSET, NO_OFFSET, yScale,
                NO_OFFSET);
        slideUp.setDuration(FADE_IN_DURATION);
        slideUp.setStartOffset(ZERO_DURATION);
        anim.addAnimation(slideUp);

        view.startAnimation(anim);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Hides view by loading default animation.
     * 
     * @param view
     *            View to hide
     */
    public static void hideDefault(View view) {
        ViewAnimator.hideAnimated(view, null, NO_DURATION);
    }

    /**
     * Hides view by loading default animation &  setting duration.
     * @param view
     *            View to hide
     * @param duration
     *            millisecond duration of the hide animation
     */
    public static void hideWithDuration(View view, long duration) {
        ViewAnimator.hideAnimated(view, null, duration);
    }

    /**
     * Hides view with animation by setting listener in default animation.
     * @param view
     * @param listener
     */
    public static void hideWithListener(View view, AnimationListener listener) {
        ViewAnimator.hideAnimated(view, listener, NO_DURATION);
    }

    /**
     * View to hide with the hide animation
     * 
     * @param view
     *            View to hide
     * @param listener
     *            Animation listener which is added to the hide animation of the
     *            view
     * @param duration
     *            millisecond duration of the hide animation
     */
    public static void hideAnimated(View view, AnimationListener listener,
            long duration) {

        Animation fadeOut = AnimationUtils.loadAnimation(view.getContext(),
                ResourceIds.AnimationIds.ANIMATOR_HIDE);

        // The loaded animation is wrapped so the listener sits on the set; the set shares its
        // interpolator with its children.
        AnimationSet set = new AnimationSet(
                true);
        if (duration != NO_DURATION) {
            fadeOut.setDuration(duration);
        }

        set.addAnimation(fadeOut);

        if (listener != null) {
            set.setAnimationListener(listener);
        }

        view.startAnimation(set);
        // Made GONE as soon as the animation starts; the animation still draws the fade-out.
        view.setVisibility(View.GONE);
    }

    public static void hideFadeSlide(View view, AnimationListener listener) {

        AnimationSet set = new AnimationSet(true);

        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(FADE_OUT_DURATION);
        set.addAnimation(fadeOut);

        // Slides down by a third of the view's own height (0.33) while fading out over 50 ms.
        Animation slidedown =
                new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                        SLIDE_FRACTION);
        slidedown.setDuration(FADE_OUT_DURATION);
        slidedown.setStartOffset(ZERO_DURATION);
        set.addAnimation(slidedown);

        if (listener != null) {
            set.setAnimationListener(listener);
        }

        view.startAnimation(set);
        view.setVisibility(View.GONE);
    }
}
