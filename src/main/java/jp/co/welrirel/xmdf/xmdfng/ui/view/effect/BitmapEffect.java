/*
 * Shows a bitmap in an ImageView attached to a container, then fades that view out and reports
 * completion through the EffectState listener. showBitmap attaches the view and holds the bitmap.
 * startEffect stores the listener, which triggers onEffectStarted through setListener, and starts
 * the fade-out animation resource. clearEffect detaches the view and recycles the held bitmap, so
 * bitmaps handed to showBitmap are owned and recycled here.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view.effect;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import jp.co.welrirel.util.ResourceIds;

/**
 * ビットマップを用いたエフェクトを適用するためのクラス.<br>
 */
public class BitmapEffect extends EffectState {
	/** ベースビュー */
	private ViewGroup container;
	/** ビットマップ用イメージビュー */
	private ImageView imageView;
	/** アニメ用ビットマップ */
	private Bitmap bitmap;
	/** アニメーションのリスナー */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			// The listener is read when the animation ends, so the one set by the latest
			// startEffect is notified, with the value NONE.
			if (getListener() != null) {
				getListener().onEffectFinished(EffectListener.NONE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}

	};

	/**
	 * コンストラクタ<br>
	 * 
	 * @param container ベースビュー
	 */
	public BitmapEffect(ViewGroup container) {
		this.container = container;
		// The image view is made once from the container's context, so container must not be null
		// here even though later methods check it.
		imageView = new ImageView(this.container.getContext());
	}

	/**
	 * エフェクトの削除<br>
	 */
	public void clearEffect() {
		if (container != null && imageView != null) {
			container.removeView(imageView);
			if (bitmap != null) {
				if (!bitmap.isRecycled()) {
					// The view is detached from the bitmap before the bitmap is recycled, so it no
					// longer references a recycled bitmap.
					imageView.setImageBitmap(null);
					bitmap.recycle();
				}
				bitmap = null;
			}
		}
	}

	/**
	 * ビットマップを表示の設定<br>
	 * 
	 * @param bitmap ビットマップ
	 */
	public void showBitmap(Bitmap bitmap ) {
		if (container != null ) {
			// A different bitmap causes the previous one to be recycled; passing the same bitmap
			// again keeps it.
			if (this.bitmap != bitmap) {
				clearEffect();
			}
			container.removeView(imageView);
			this.bitmap = bitmap;
			imageView.setImageBitmap( bitmap );
			// A view that is already shown is removed before it is added again.
			container.addView(imageView);
			imageView .setVisibility(View.VISIBLE );
		}
	}

	/**
	 * エフェクト適用<br>
	 */
	public void startEffect( EffectListener listener ) {
		super.setListener(listener);
		// The animation changes neither the visibility nor the attachment; the view stays in the
		// container until clearEffect.
		Animation animation = AnimationUtils.loadAnimation(imageView.getContext(), ResourceIds.AnimationIds.FADE_OUT );
		animation.setAnimationListener( animationListener );
		imageView.startAnimation( animation );
	}

}
