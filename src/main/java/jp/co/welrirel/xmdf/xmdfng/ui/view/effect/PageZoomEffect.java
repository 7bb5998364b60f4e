/*
 * A FrameLayout that overlays a 700 ms alpha fade. showEffect picks what to animate: a copy of a
 * bitmap in the internal ImageView, a passed view, a target view with a new background color, or
 * this layout in a solid color. crossFade, showBackground and changeBackgroundColor are the entry
 * points. When the animation ends, the effect listener is told once, the copy is recycled and the
 * overlay is hidden unless a background is showing. hideTask, posted by scheduleHide or run by
 * hideNow, clears background colors, hides the layout and tells removeBgListener. reset releases
 * everything, after which the hide calls do nothing.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableRow;

import app.viewer.error.ViewerException;

/**
 * クロスフェードの処理を行う<br>
 */
public class PageZoomEffect extends FrameLayout {

	/** 現在の表示 */
	private View currentView = null;
	/** 前ページ表示用のイメージ */
	private ImageView imageView = null;
	/** 前ページのビットマップコピー */
	private Bitmap bitmapCopy = null;
	/** 現在表示しているView */
	private View animatedView = null;
	/** フェードインアニメーション */
	private Animation fadeInAnim = null;
	/** フェードアウトアニメーション */
	private Animation fadeOutAnimAlt = null;
	/** フェードアウトアニメーション */
	private Animation fadeOutAnim = null;
	/** フェードインアニメーション */
	private Animation fadeInAnimAlt = null;
	/** 背景表示中判定 */
	private boolean showingBackground = false;
	/** 非表示を行なわないフラグ */
	private boolean skipHide = false;
	/** ビットマップを持ってるかフラグ */
	private boolean hasBitmap = false;
	/** 背景色を変更する方法か否か */
	private boolean useBackgroundColor = false;
	/** ハンドラー */
	private Handler handler = new Handler();
	/** 背景カラー変更時のターゲットビュー */
	private View targetView = null;
	/** クロスフェードリスナー */
	private EffectListener effectListener;
	/** リムーブ背景リスナー */
	private EffectListener removeBgListener;

	/** 非表示タスク */
	private Runnable hideTask = new Runnable() {

		@Override
		public void run() {
			// The target's background is reset only when the target is the view being animated, as
			// after changeBackgroundColor.
			if (targetView == currentView) {
				if (currentView != null) {
					currentView.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			setBackgroundColor(Color.TRANSPARENT);
			setVisibility(View.GONE);
			clearImage();
			if (removeBgListener != null) {
				removeBgListener.onEffectFinished(EffectListener.NONE);
			}
		}
	};

	/** アニメーションリスナー */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			// handler is null only after reset, so an end callback that arrives after reset does
			// nothing.
			if (handler != null) {
				// アニメーション完了を通知
				if (effectListener != null) {
					// The listener is told once and then dropped, so a later crossFade without a
					// listener argument notifies nobody unless setEffectListener is called again.
					effectListener.onEffectFinished(EffectListener.NONE);
					effectListener = null;
				}

				// 画像のクリア
				clearImage();
				// A background fade or showBackgroundNoFade keeps the overlay visible once and
				// clears its flags; otherwise an image being animated is hidden and the layout is
				// gone.
				if (skipHide || showingBackground) {
					skipHide = false;
					if (showingBackground) {
						showingBackground = false;
					}
				} else {
					if (currentView != null && currentView instanceof ImageView) {
						currentView.setVisibility(View.INVISIBLE);
					}
					setVisibility(View.GONE);
				}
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
	 * イメージを返す<br>
	 * @return ImageView
	 */
	private ImageView getEffectImageView() {
		//イメージがないときに新規作成
		if (imageView == null) {
			// Created once with the application context and reused; only reset discards it.
			imageView = new ImageView(this.getContext().getApplicationContext());
		}
		//レイアウトを設定
		TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		imageView.setLayoutParams(lp);
		//スケールタイプを設定
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		//表示を設定
		imageView.setVisibility(View.INVISIBLE);
		
		return imageView;
	}

	/**
	 * コンストラクター<br>
	 */
	public PageZoomEffect(Context context) {
		super(context);
		// 初期化
		resetVisuals();

		// This image view becomes the layout's only child; reset removes it.
		ImageView imageView = getEffectImageView();

		// 表示イメージをセット
		addView(imageView);
	}

	/**
	 * 画像のクリア<br>
	 */
	private void clearImage() {
		// Only the private copy is recycled, never the caller's bitmap. hasBitmap is reset so the
		// next showEffect copies again.
		if (imageView != null) {
			imageView.setImageBitmap(null);
		}
		if (bitmapCopy != null) {
			bitmapCopy.recycle();
		}
		bitmapCopy = null;
		hasBitmap = false;
	}

	/**
	 * フェードイン・アウトのアニメーションを取得する<br>
	 * 
	 * @param isOut true...フェードアウト/false...フェードイン
	 * @return フェードイン・アウトのアニメーション
	 */
	private Animation getFadeInOutAnimation(boolean isOut) {

		// Both animations are created together, so testing one is enough; they are reused across
		// effects until reset.
		if (fadeInAnim == null) {
			fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
			fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
		}

		// Fill-before applies the starting alpha before the animation begins.
		fadeInAnim.setFillBefore(true);
		fadeOutAnim.setFillBefore(true);

		configureAnimation(fadeInAnim, true);
		configureAnimation(fadeOutAnim, true);
		// startEffectAnimation passes its single-layer flag here: true gives the fade out, false
		// gives the fade in.
		return isOut ? fadeOutAnim : fadeInAnim;
	}

	/**
	 * フェードイン・アウトのアニメーションを取得する<br>
	 * 
	 * @param isIn フェードイン？
	 * @return フェードイン・アウトのアニメーション
	 */
	private Animation getFadeInOutAnimationAlt(boolean isIn) {
		
		// The alternate pair is made together as well, but without fill-before.
		if (fadeOutAnimAlt == null) {
			fadeOutAnimAlt = new AlphaAnimation(1.0f, 0.0f);
			fadeInAnimAlt = new AlphaAnimation(0.0f, 1.0f);
		}
		
		configureAnimation(fadeOutAnimAlt, false);
		configureAnimation(fadeInAnimAlt, false);
		return isIn ? fadeInAnimAlt : fadeOutAnimAlt;
	}

	/**
	 * 再初期化を行う<br>
	 */
	private void resetVisuals() {
		// INVISIBLE keeps the layout's space; every effect starts from a black background.
		setVisibility(INVISIBLE);
		setBackgroundColor(Color.BLACK);
	}

	/** フェードイン・アウトのアニメーションを開始する */
	private void startEffectAnimation(boolean isIn, boolean isSingle) {

		// isIn picks the pair and isSingle picks within it. With a bitmap copy, isIn true and
		// isSingle false give fadeInAnim (0 to 1). showBackground passes isIn false and isSingle
		// true, which gives fadeInAnimAlt (0 to 1). currentView is always set by showEffect first.
		if (isIn) {
			currentView.startAnimation(getFadeInOutAnimation(isSingle));
		} else {
			currentView.startAnimation(getFadeInOutAnimationAlt(isSingle));
		}
	}

	/**
	 * フェードインアウトのアニメーション設定を行う<br>
	 * 
	 * @param animation 設定対象のアニメーション
	 * @param isSingleLayer 単一の背景か否か
	 */
	private void configureAnimation(Animation animation, boolean isSingleLayer) {
		if (animation != null) {
			// 700 ms with no delay. Fill-after keeps the final alpha once the animation ends, and
			// every animation reports to the one shared listener.
			animation.setDuration(700L);
			animation.setStartOffset(0L);
			animation.setFillAfter(true);
			animation.setAnimationListener(animationListener);
		}
	}

	/**
	 * クロスフェードを表示する<br>
	 * 
	 * @param isIn フェードイン？
	 * @param bitmap ビットマップ
	 * @param view フェードアウト、またはフェードイン対象のView
	 * @param listener クロスフェードリスナー
	 * @param color 背景色
	 * @param target 背景色を変更する対象のView
	 * @throws ViewerException ビットマップのコピーに失敗した場合
	 * @see EffectListener
	 */
	private void showEffect(boolean isIn, Bitmap bitmap, View view, EffectListener listener, int color, View target) throws ViewerException {
		// 初期化
		resetVisuals();

		// クロスフェードリスナーの設定
		effectListener = listener;
		// The start is reported before any view is set up.
		if (effectListener != null) {
			effectListener.onEffectStarted();
		}

		// A copy made earlier by setBitmapCopy takes priority over the argument. A null bitmap
		// makes no copy.
		if (!hasBitmap) {
			// 前ページのコピーを行なう
			// 前ページ保持用Bitmapの生成
			setBitmapCopy(bitmap);
		}

		useBackgroundColor = false;
		targetView = target;
		// Priority order: held bitmap copy, then the passed view, then the target view, then this
		// layout itself.
		if (bitmapCopy != null) {
			// 前ページ保持用Bitmapがある場合
			
			imageView.setImageBitmap(bitmapCopy);
			// 更新を行う
			imageView.setVisibility(VISIBLE);
			// Brought to the front so the copy draws above the layout's other children.
			imageView.bringToFront();
			currentView = imageView;
			setVisibility(VISIBLE);
		} else if (view != null) {
			// NowLoadViewが渡された場合
			animatedView = view;
			currentView = view;
			// The passed view is animated directly and the overlay layout is hidden.
			setVisibility(GONE);
		} else if (target != null){
			// 今のViewの背景色を変更する
			imageView.setVisibility(INVISIBLE);
			currentView = target;
			// useBackgroundColor selects the alternate pair of animations in startEffectAnimation.
			target.setBackgroundColor(color);
			currentView.setVisibility(VISIBLE);
			useBackgroundColor = true;
		} else {
			imageView.setVisibility(INVISIBLE);
			// With nothing else to show, the layout itself fades in the given color.
			setBackgroundColor(color);
			currentView = this;
			setVisibility(VISIBLE);
			useBackgroundColor = true;
		}
		// フェードIN/OUTアニメーションを開始する
		startEffectAnimation(isIn, useBackgroundColor);
	}

	/**
	 * 背景表示中か否かを返す<br>
	 * 
	 * @return true...背景表示中/false...背景表示中ではない
	 */
	public boolean isShowingBackground() {
		return showingBackground;
	}

	/**
	 * クロスフェード表示中の状態をリセットする<br> 
	 * 
	 * また、リソースの開放なども行う
	 */
	public void reset() {

		// 画像のクリア
		clearImage();

		// 初期化
		resetVisuals();

		// レイアウトからビューを削除する
		removeAllViews();
		// アニメーションの停止処理を行う
		clearAnimation();

		// Animations are stopped on every view that may still run one, before the references are
		// dropped.
		if (animatedView != null) {
			animatedView.clearAnimation();
		}
		animatedView = null;
		if (imageView != null) {
			imageView.clearAnimation();
		}
		imageView = null;
		if (currentView != null) {
			currentView.clearAnimation();
		}
		currentView = null;

		fadeInAnim = null;
		fadeOutAnimAlt = null;
		fadeOutAnim = null;
		fadeInAnimAlt = null;
		if (handler != null) {
			// A pending hide task is removed before the handler is dropped, so it cannot run after
			// reset.
			handler.removeCallbacks(hideTask);
		}
		// With handler and hideTask null, scheduleHide and hideNow do nothing afterwards.
		handler = null;
		effectListener = null;
		animationListener = null;
		hideTask = null;
		targetView = null;
	}

	/**
	 * 隠すタスクの登録をポスト経由で行うメソッド.<br>
	 */
	public void scheduleHide() {
		if (handler != null) {
			// Runs the hide later on the looper of the thread that created this view, since the
			// handler was made with no arguments.
			handler.post(hideTask);
		}
	}

	/** 
	 * 即座に隠す。
	 */
	public void hideNow() {
		if(hideTask != null){
			// Runs the hide at once on the caller's thread.
			hideTask.run();
		}		
	}

	/**
	 * 前ページのコピーを行なうためのBitmapをセット<br>
	 * 
	 * @param bitmap ビットマップ
	 * @throws ViewerException 前ページのコピーを行なうためのBitmapをセットの処理でのエラー
	 */
	public void setBitmapCopy(Bitmap bitmap) throws ViewerException {

		// 既にある表示用Bitmapを削除する
		clearImage();

		// 渡されたBitmapがnullでないことを確認する
		if (bitmap != null) {
			// A null bitmap leaves no copy, and hasBitmap stays false after clearImage.
			hasBitmap = true;
			try {
				bitmapCopy = Bitmap.createBitmap(bitmap);
			} catch (OutOfMemoryError ex) {
				// An out-of-memory error during the copy is rethrown as ViewerException with a
				// fixed code.
				throw new ViewerException(76426, ex);
			}
		}
	}

	/**
	 * クロスフェードリスナーを設定する<br>
	 * 
	 * @param listener クロスフェードリスナー
	 * @see EffectListener
	 */
	public void setEffectListener(EffectListener listener) {
		// Used by showBackground, changeBackgroundColor and a crossFade given no listener; it is
		// cleared after the next animation end.
		effectListener = listener;
	}

	/**
	 * リムーブ背景リスナーを設定する<br>
	 * 
	 * @param listener クロスフェードリスナー
	 * @see EffectListener
	 */
	public void setEffectRemoveBgListener(EffectListener listener) {
		// Told each time hideTask runs.
		removeBgListener = listener;
	}

	/**
	 * クロスフェードを行なう<br>
	 * 
	 * @param isIn フェードIN＞true/フェードOUT＞false
	 * @param bitmap ビットマップ
	 * @param view フェードアウト、またはフェードイン対象のView
	 * @param listener クロスフェードリスナー
	 * @throws ViewerException ビットマップのコピーに失敗した場合
	 */
	public void crossFade(boolean isIn, Bitmap bitmap, View view, EffectListener listener) throws ViewerException {
		
		// The listener argument is notified; when it is null, the listener set earlier through
		// setEffectListener is the one notified.
		showEffect(isIn, bitmap, view, listener != null ? listener : effectListener, Color.BLACK, null);
	}

	/**
	 * 背景を表示 フェードを行わない
	 * 
	 * @param bitmap ビットマップ
	 */
	public void showBackgroundNoFade(Bitmap bitmap) throws ViewerException {
		// Only sets skipHide, so the next animation end keeps the overlay visible.
		skipHide = true;
	}

	/** 
	 * 背景を表示 
	 * 
	 * @param color ブックビューの背景色
	 */
	public void showBackground(int color) throws ViewerException {
		// Without a held bitmap copy, this layout fades in the given color and stays visible when
		// the fade ends.
		showingBackground = true;
		showEffect(false, null, null, effectListener, color, null);
	}

	/** 
	 * テキストビューの背景色を変える 
	 * 
	 * @param color ブックビューの背景色
	 * @param target 背景色を変えたいView
	 */
	public void changeBackgroundColor(int color, View target) throws ViewerException {
		// The target is recolored and fades in with the alternate animation; hideTask later sets
		// its background back to transparent.
		showingBackground = true;
		// フェードOUTのみ
		showEffect(false, null, null, effectListener, color, target);
	}

}
