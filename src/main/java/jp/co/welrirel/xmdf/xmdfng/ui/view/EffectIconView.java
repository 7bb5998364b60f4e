/*
 * A transparent overlay that draws an effect icon centred on a given point and fades it out with a
 * short animation. It hides itself when the fade ends. showAt can be called again at any time to
 * restart the effect elsewhere.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import jp.co.welrirel.util.ResourceIds;

/**
 * @brief     エフェクトアイコンを指定位置に表示するView。
 *
 */
public class EffectIconView extends LinearLayout {
    private LinearLayout container;
    private Drawable drawable;
    private LinearLayout.LayoutParams layoutParams;
    private Animation fadeAnimation;
    /**
     * Hiding the view at the end keeps the faded icon from staying in the layout as visible.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener(){
        @Override
        public void onAnimationEnd(Animation a) {
            EffectIconView.this.setVisibility(INVISIBLE);
        }
        @Override
        public void onAnimationRepeat(Animation a) {
        }
        @Override
        public void onAnimationStart(Animation a) {
        }
    };

    public EffectIconView(Context context) {
        super(context);
        init();
    }

    private void init(){
        container = new LinearLayout(getContext());
        drawable =getContext().getResources().getDrawable(ResourceIds.DrawableIds.effect_icon);
        // Sized to the icon; showAt reuses these params and only changes the margins.
        layoutParams = new LayoutParams(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());

        container.setBackgroundDrawable(drawable);

        fadeAnimation = AnimationUtils.loadAnimation(container.getContext(), ResourceIds.AnimationIds.effect_fade);
        // The 100 ms duration overrides the one loaded from the resource, and fill-after keeps the
        // end state until the view is hidden.
        fadeAnimation.setDuration(100);
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setAnimationListener(animationListener);

        addView(container, layoutParams);
        this.setVisibility(View.INVISIBLE);
    }

    public void showAt(int x, int y){
        // The margins centre the icon on the point: a 40×40 icon with showAt(100, 60) gets left 80
        // and top 40.
        layoutParams.leftMargin = x-drawable.getIntrinsicWidth()/2;
        layoutParams.topMargin = y-drawable.getIntrinsicHeight()/2;
        container.setLayoutParams(layoutParams);
        requestLayout();

        // Resetting lets a repeated call restart a fade that is still running.
        fadeAnimation.reset();
        container.startAnimation(fadeAnimation);
        this.setVisibility(View.VISIBLE);
    }

}
