/*
 * Provides a list view for the bookshelf screen that tells a listener after every draw and does
 * two jobs during layout. On a layout where the app's mIsStartTranslateAnimation flag is set, it
 * plays the in and out translate animations once on the arrow image and the overlay. When
 * buttonsPending is set, it enables all of the app's buttons. setParam must supply the views and
 * animations before such a layout, because onLayout uses them without null checks.
 */
package jp.co.welrirel.exapps.bookshelfapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import jp.co.welrirel.util.EBookListView;
import jp.co.welrirel.util.R;
import app.log.Logger;

public class BookshelfListView extends EBookListView {
	private static final String	TAG = "BookshelfListView";
	private OnLayoutUpdatedListener		layoutUpdatedListener;;
	private Animation			translateInAnimation;
	private Animation			translateOutAnimation;
	public BookShelfApp			shelfApp;
	/**
	 * Callers set this flag; the next layout with a non-null shelfApp enables the buttons and
	 * clears it, so each set gives one enable call.
	 */
	public boolean				buttonsPending;
	private View				overlayView;
	private ImageView			arrowImageView;

	public interface OnLayoutUpdatedListener {
		public void onLayoutUpdated();
	}

	public BookshelfListView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	/**
	 * 必須コンストラクタ
	 * @param context
	 */
	public BookshelfListView(Context context) {
		super(context);
	}

	/**
	 * 必須コンストラクタ
	 *
	 * @param context
	 * @param attr
	 */
	public BookshelfListView(Context context, AttributeSet attr) {
		super(context, attr);	// 親クラスのコンストラクタ

		// itemHeight falls back to 0 when the attribute is absent; only this two-argument
		// constructor reads it, so the other constructors leave itemHeight as the parent sets it.
		TypedArray a = context.obtainStyledAttributes(attr, R.styleable.BookshelfListView);
		itemHeight = a.getDimensionPixelOffset(R.styleable.BookshelfListView_itemHeight, 0);
		Logger.logDebug(TAG , "mItemHeight:", itemHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The listener runs on every draw, not only after a layout change, so it is called often
		// and should stay cheap.
		if (layoutUpdatedListener != null) {
			layoutUpdatedListener.onLayoutUpdated();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
			// Pressing D-pad centre turns long-click off for this view, and nothing here turns it
			// back on.
			setLongClickable(false);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The body is empty and super is not called, so the parent's focus-change handling never runs
	 * for this view.
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!isInTouchMode()) {
			// Any layout that happens outside touch mode is handled as if touch mode had just been
			// entered.
			onTouchModeChanged(true);
		}
		if (shelfApp != null) {
			if (shelfApp.mIsStartTranslateAnimation) {
				// The flag is cleared before the animations start, so they play once for each time
				// the flag is set.
				shelfApp.mIsStartTranslateAnimation = false;
				arrowImageView.startAnimation(translateInAnimation);
				overlayView.startAnimation(translateOutAnimation);
			}
		}

		if (shelfApp != null && buttonsPending) {
			Logger.logDebug(TAG, "onlayout");
			shelfApp.setAllButtonEnabled(true);
			buttonsPending = false;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// フォーカス喪失時のみ親クラスへ通知する
		if (hasFocus)
			return;
		super.onWindowFocusChanged(hasFocus);
	}

	public void setOnLayoutUpdatedListener(OnLayoutUpdatedListener listener) {
		layoutUpdatedListener = listener;
	}

	public void setParam(Animation in, Animation out, View overlayView, ImageView arrowImageView, BookShelfApp ctx) {
		this.translateInAnimation = in;
		this.translateOutAnimation = out;
		this.overlayView = overlayView;
		this.arrowImageView = arrowImageView;
		this.shelfApp = ctx;
	}
}
