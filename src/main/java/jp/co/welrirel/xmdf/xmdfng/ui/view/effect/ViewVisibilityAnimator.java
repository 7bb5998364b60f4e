package jp.co.welrirel.xmdf.xmdfng.ui.view.effect;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import jp.co.welrirel.util.ResourceIds;

/**
 * Class contained methods for showing view with fading in animation & hiding
 * view with fading out animation.
 */
public class ViewVisibilityAnimator {

    /**
     * Method will be used to hide the view with a fade out animation. Provide
     * animation listener to be invoked when animation will end.
     * 
     * @param view
     * @param listener
     */
    public static void hideFadeListener(View view, AnimationListener listener) {
        // The listener replaces any listener set on the loaded animation; with null the resource
        // animation is left as it is.
        Animation fadeOut = AnimationUtils.loadAnimation(view.getContext(),
                ResourceIds.AnimationIds.VISIBILITY_FADE_OUT);

        if (listener != null) {
            fadeOut.setAnimationListener(listener);
        }

        view.startAnimation(fadeOut);
        // Visibility changes at once; a view set VISIBLE again before the fade ends keeps the
        // running animation.
        view.setVisibility(View.GONE);
    }

    /**
     * Method will be used to hide the view which will call other method to
     * provide view with a fade out animation.
     *
     * @param view
     */
    public static void hideFade(View view) {
        hideFadeListener(view, null);
    }

    /**
     * Method will be used to hide the view with a given animation. Provide
     * animation listener to be invoked when animation will end.
     * 
     * @param view
     * @param listener
     * @param animId
     */
    public static void hideWithResource(View view, AnimationListener listener, int animId) {
        // animId must be a valid animation resource, or loadAnimation throws.
        Animation fadeOut = AnimationUtils.loadAnimation(view.getContext(), animId);

        if (listener != null) {
            fadeOut.setAnimationListener(listener);
        }
        view.startAnimation(fadeOut);
        view.setVisibility(View.GONE);
    }

    /**
     * Method will be used to show the view with a fade in animation. Provide
     * animation listener to be invoked when animation will end.
     * 
     * @param view
     * @param listener
     */
    public static void showFadeListener(View view, AnimationListener listener) {
        Animation fadeIn = AnimationUtils.loadAnimation(view.getContext(),
                ResourceIds.AnimationIds.VISIBILITY_FADE_IN);

        if (listener != null) {
            fadeIn.setAnimationListener(listener);
        }
        view.startAnimation(fadeIn);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Method will be used to show the view which will call other method to
     * provide view with a fade in animation.
     * 
     * @param view
     */
    public static void showFade(View view) {
        showFadeListener(view, null);
    }

    /**
     * Method will be used to show the view with a given animation. Provide
     * animation listener to be invoked when animation will end.
     * 
     * @param view
     * @param listener
     * @param animId
     */
    public static void showWithResource(View view, AnimationListener listener, int animId) {
        // Any animation resource may be used; the view is still made visible right after the
        // animation starts.
        Animation fadeIn = AnimationUtils.loadAnimation(view.getContext(), animId);

        if (listener != null) {
            fadeIn.setAnimationListener(listener);
        }

        view.startAnimation(fadeIn);
        view.setVisibility(View.VISIBLE);
    }
}
