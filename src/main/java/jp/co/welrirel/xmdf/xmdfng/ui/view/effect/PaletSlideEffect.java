/*
 * Moves a palette's header and content into a clipping frame and animates the frame's height so
 * the content slides open or shut. Each public call first checks isAnimating, sets the EffectState
 * listener, starts an animation set and reports RESULT_HIDDEN or RESULT_SHOWN when the animation
 * ends. The inner animations resize the clip frame on every frame and set the shared animating
 * flag on start and end. The expand path moves the two layouts back into the parent layout
 * afterwards.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view.effect;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.co.welrirel.xmdf.xmdfng.ui.palet.BasePalet;

public class PaletSlideEffect extends EffectState {
    public static final int RESULT_SHOWN = 100;
    public static final int RESULT_HIDDEN = 101;

    /**
     * Screen limits used by hidePaletSection to decide whether the palette must move up so the
     * opened content fits.
     */
    public static class PaletBounds {
        public int limit;
        public int offset;
        public int threshold;
        public int index;
    }

    private Animation showAnimation;
    private Animation hideAnimation;

    private LinearLayout parentLayout;
    private LinearLayout contentLayout;
    private FrameLayout clipLayout;
    private LinearLayout headerLayout;

    private BasePalet palet;
    private PaletBounds bounds;


    public PaletSlideEffect(BasePalet palet, LinearLayout parentLayout, FrameLayout clipLayout,
            LinearLayout headerLayout, LinearLayout contentLayout, PaletBounds bounds) {
        this.palet = palet;
        this.parentLayout = parentLayout;
        this.clipLayout = clipLayout;
        this.headerLayout = headerLayout;
        this.contentLayout = contentLayout;
        this.bounds = bounds;
    }

    /**
     * Runs the collapse set: the clip frame shrinks to header height while the content fades from
     * opaque to clear, and the end reports RESULT_HIDDEN.
     */
    public void showPaletSection(EffectListener listener) {
        if (isAnimating()) {
            return;
        }

        super.setListener(listener);

        contentLayout.setVisibility(View.INVISIBLE);

        // The header and content leave the parent so that only the clip frame's height controls
        // how much of them shows.
        parentLayout.removeView(headerLayout);
        parentLayout.removeView(contentLayout);

        clipLayout.removeAllViews();
        clipLayout.addView(headerLayout);
        clipLayout.addView(contentLayout);

        clipLayout.setVisibility(View.VISIBLE);

        headerLayout.bringToFront();

        // Built once, so the content height used for the translation is the one at the first call;
        // later height changes do not reach it.
        if (showAnimation == null) {
            AnimationSet animSet = new AnimationSet(true);

            Animation collapseAnim =
                new CollapseAnimation(0.0f, 0.0f,
                        contentLayout.getHeight(), 3.0f);
            animSet.addAnimation(collapseAnim);

            Animation alphaAnim =
                new AlphaAnimation(1.0f, 0.0f);
            alphaAnim.setDuration(200L);
            animSet.addAnimation(alphaAnim);

            showAnimation = animSet;
        }

        contentLayout.setVisibility(View.VISIBLE);
        contentLayout.startAnimation(showAnimation);
    }

    public void hidePaletSection(EffectListener listener) {
        if (isAnimating()) {
            return;
        }

        super.setListener(listener);

        // Example: limit 800, index 100 and content height 300 give 400. With threshold 500 the
        // palette is moved to (offset, 400); with threshold 300 it stays put.
        int top = bounds.limit;
        int threshold = bounds.threshold;
        int index = bounds.index;
        int xLocation = top - (index + contentLayout.getHeight());
        if (threshold > xLocation) {
            palet.moveTo(bounds.offset, xLocation);
        }

        headerLayout.bringToFront();

        // Also cached from the first call. It expands the frame and fades the content in, and the
        // end reports RESULT_SHOWN.
        if (hideAnimation == null) {
            AnimationSet animSet = new AnimationSet(true);

            Animation expandAnim =
                new ExpandAnimation(0.0f, 0.0f,
                        3.0f, contentLayout.getHeight());
            animSet.addAnimation(expandAnim);

            Animation alphaAnim =
                new AlphaAnimation(0.0f, 1.0f);
            alphaAnim.setDuration(200L);
            animSet.addAnimation(alphaAnim);

            hideAnimation = animSet;
        }

        contentLayout.setVisibility(View.VISIBLE);
        contentLayout.startAnimation(hideAnimation);
    }

    private class ExpandAnimation extends TranslateAnimation implements AnimationListener {
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Runs after onAnimationEnd has returned. The clip frame is emptied before the
                // layouts are re-added to the parent, because a view can have only one parent at a
                // time.
                clipLayout.removeAllViews();
                clipLayout.setVisibility(View.GONE);

                contentLayout.setVisibility(View.VISIBLE);

                parentLayout.addView(headerLayout);
                parentLayout.addView(contentLayout);

                getListener().onEffectFinished(RESULT_SHOWN);

                setAnimating(false);
            }
        };

        public ExpandAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
            super(fromXDelta, toXDelta, fromYDelta, toYDelta);

            this.setDuration(200L);
            this.setFillAfter(false);

            this.setAnimationListener(this);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The frame height grows from header height to header plus content. Example: header
            // 40, content 200, time 0.5 gives 140, and time 1.0 gives 240.
            LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) clipLayout.getLayoutParams();
            params.height =
                headerLayout.getHeight()
                        + (int) (contentLayout.getHeight() * interpolatedTime);

            clipLayout.setLayoutParams(params);

            super.applyTransformation(interpolatedTime, t);
        }

        @Override
        public void onAnimationStart(Animation animation) {
            setAnimating(true);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The content stays hidden until the handler puts it back into the parent, and the
            // re-parenting is posted instead of done inside this callback.
            contentLayout.setVisibility(View.GONE);

            handler.sendEmptyMessage(1);
        }
    }

    /**
     * fillAfter is true, so the final translation stays applied after the end, and the end
     * callback reports straight away without a handler.
     */
    private class CollapseAnimation extends TranslateAnimation implements AnimationListener {
        public CollapseAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
            super(fromXDelta, toXDelta, fromYDelta, toYDelta);

            this.setDuration(200L);
            this.setFillAfter(true);

            this.setAnimationListener(this);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) clipLayout.getLayoutParams();
            // The frame height shrinks from header plus content to header only. Example: header
            // 40, content 200, time 0.5 gives 140, and time 1.0 gives 40.
            params.height =
                headerLayout.getHeight() + contentLayout.getHeight()
                        + (int) (-contentLayout.getHeight() * interpolatedTime);

            clipLayout.setLayoutParams(params);

            super.applyTransformation(interpolatedTime, t);
        }

        @Override
        public void onAnimationStart(Animation animation) {
            setAnimating(true);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            contentLayout.setVisibility(View.INVISIBLE);

            // The content stays in the clip frame and is not moved back to the parent layout.
            getListener().onEffectFinished(RESULT_HIDDEN);

            setAnimating(false);
        }
    }
}
