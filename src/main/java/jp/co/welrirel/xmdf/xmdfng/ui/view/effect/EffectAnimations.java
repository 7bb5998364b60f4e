/*
 * Loads the fade-out or fade-in animation resource, starts it on a view, and then sets the view's
 * final visibility. The plain methods delegate to the listener variants with a null listener,
 * which simply leaves no listener attached. No state is kept between calls.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view.effect;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import jp.co.welrirel.util.ResourceIds;

/**
 * クロスフェードのアニメーション用XMLからアニメーションのインスタンスを生成し、<br>
 * 即時適用するためのクラス
 *
 */
public class EffectAnimations {

	/**
	 * フェードアウトアニメーションを実行する<br>
	 * 
	 * @param view アニメーション適用対象の{@link View}
	 */
	public static void fadeOut(View view) {
		EffectAnimations.fadeOutWithListener(view , null );
	}
	
	/**
	 * フェードアウトアニメーションを実行する<br>
	 * 
	 * @param view アニメーション適用対象の{@link View}
	 * @param listener フェードアウトのリスナー
	 */
	public static void fadeOutWithListener(View view, Animation.AnimationListener listener ) {
		Animation animation = AnimationUtils.loadAnimation( view.getContext() , ResourceIds.AnimationIds.FADE_OUT );
		if (listener != null){
			animation.setAnimationListener(listener);
		}
		view.startAnimation( animation );
		// Visibility becomes gone as soon as the animation starts, not when it ends; a listener is
		// the way to act on completion.
		view.setVisibility( View.GONE );
	}

	/**
	 * フェードインアニメーションを実行する<br>
	 * 
	 * @param view アニメーション適用対象の{@link View}
	 */
	public static void fadeIn(View view) {
		fadeInWithListener(view , null );
	}
	
	/**
	 * フェードインアニメーションを実行する<br>
	 * 
	 * @param view アニメーション適用対象の{@link View}
	 * @param listener フェードインのリスナー
	 */
	public static void fadeInWithListener(View view, Animation.AnimationListener listener ) {
		Animation animation = AnimationUtils.loadAnimation( view.getContext() , ResourceIds.AnimationIds.FADE_IN );
		if (listener != null){
			animation.setAnimationListener(listener);
		}
		view.startAnimation( animation );
		// The view is made visible right after its fade-in animation starts.
		view.setVisibility( View.VISIBLE );
	}	
}
