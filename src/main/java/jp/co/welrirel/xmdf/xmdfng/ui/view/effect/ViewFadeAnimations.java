package jp.co.welrirel.xmdf.xmdfng.ui.view.effect;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import jp.co.welrirel.util.ResourceIds;

/**
 * Utility class for view animations with fading, can be used to hide and show
 * the view with a fading animation, optionally provide a listener to run after
 * the animation is completed.
 */
public class ViewFadeAnimations {
    /**
     * Visibility is set right after starting, so the view is GONE at once, but the animation still
     * plays because it was started first.
     */
    public static void hideWithFadeListener(View view, AnimationListener listener) {
        Animation fadeOut =
            AnimationUtils.loadAnimation(view.getContext(), ResourceIds.AnimationIds.VIEW_FADE_OUT);

        if (listener != null) {
            fadeOut.setAnimationListener(listener);
        }

        view.startAnimation(fadeOut);
        // The listener, if any, is the only hook for code that must run after the fade ends.
        view.setVisibility(View.GONE);
    }

    public static void hideWithFade(View view) {
        hideWithFadeListener(view, null);
    }

    /**
     * The view becomes visible at once; the fade-in runs on top of that state.
     */
    public static void showWithFadeListener(View view, AnimationListener listener) {
        Animation fadeIn =
            AnimationUtils.loadAnimation(view.getContext(), ResourceIds.AnimationIds.VIEW_FADE_IN);

        if (listener != null) {
            fadeIn.setAnimationListener(listener);
        }

        view.startAnimation(fadeIn);
        view.setVisibility(View.VISIBLE);
    }

    public static void showWithFade(View view) {
        showWithFadeListener(view, null);
    }
}
