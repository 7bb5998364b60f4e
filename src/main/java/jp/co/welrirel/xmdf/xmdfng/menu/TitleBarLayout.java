/*
 * Provides a title bar that slides in from the top and out again. It holds a left back button, a
 * center close button, a title and an optional right exchange button, all arranged in
 * TitleBarButtons. The outer layout handles visibility, animation and key input, while the inner
 * bar switches its buttons and title text by mode (title, label, back, close). Clicks and the BACK
 * key go to a TitleBarListener whose return values decide whether the event is consumed; without a
 * listener the bar simply hides. Backgrounds are applied the first time the bar becomes visible.
 */
package jp.co.welrirel.xmdf.xmdfng.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;
import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;

public class TitleBarLayout extends LinearLayout {
	private static final int TITLE_TEXT_SIZE_DP = 32;
	public static final int BAR_HEIGHT_DP = 60;
	/**
	 * These static params are rebuilt by every constructor call, so all instances share the sizes
	 * computed for the most recently created bar.
	 */
	private static LinearLayout.LayoutParams barLayoutParams;
	private static LinearLayout.LayoutParams spacerLayoutParams;
	private static LinearLayout.LayoutParams buttonLayoutParams;

	public static final int MODE_BACK = 1;
	public static final int MODE_CLOSE = 2;
	public static final int MODE_LABEL = 3;
	/**
	 * DEFAULT_MODE is only stored as the button bar's tag; the bar's own mode starts as
	 * MODE_TITLE.
	 */
	private static final int DEFAULT_MODE = MODE_BACK;
	/**
	 * MODE_TITLE shares the value 0 with NO_MODE.
	 */
	public static final int MODE_TITLE = 0;
	private static final int NO_MODE = 0;

	private static final int LEFT_BUTTON_WIDTH_DP = 80;
	private static final int RIGHT_BUTTON_WIDTH_DP = 120;

	private boolean initialized = false;

	/**
	 * Width 1 with weight 1 lets the title take all the width left after the buttons. This single
	 * instance is shared, and setMode rewrites its margins.
	 */
	private static final LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
			1, LayoutParams.FILL_PARENT) {
		{
			weight = 1.0f;
		}
	};

	/**
	 * The four-float constructor uses absolute deltas, so the bar slides 60 pixels whatever the
	 * display scale, taking 200 ms each way.
	 */
	private static final TranslateAnimation showAnimation = new TranslateAnimation(
			0, 0, -BAR_HEIGHT_DP, 0) {
		{
			setDuration(200);
		}

	};

	private static final TranslateAnimation hideAnimation = new TranslateAnimation(
			0, 0, 0, -BAR_HEIGHT_DP) {
		{
			setDuration(200);
		}
	};

	private LinearLayout spacer;
	private LinearLayout contentContainer;
	private TitleBarButtons buttonBar;
	private TitleBarListener eventListener;

	public TitleBarLayout(Context context) {
		super(context);

		float scale =  ViewerUtils.getScaleFactor(context);

		// Devices in list A use unscaled pixel sizes throughout this class.
		if (DeviceDisplayUtil.isModelInListA()) {
			scale = 1f;
		}

		// Height in pixels; for example, scale 1.5 gives round(60 × 1.5) = 90, and the outer round
		// only converts the int back.
		barLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, (Math.round(Math.round(BAR_HEIGHT_DP
						* scale))));
		// The spacer is always 0 pixels tall, because 0 times any scale rounds to 0.
		spacerLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, (Math.round(0 * scale)));
		buttonLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				(Math.round(BAR_HEIGHT_DP * scale)));

		contentContainer = new LinearLayout(context);
		contentContainer.setOrientation(LinearLayout.VERTICAL);

		spacer = new LinearLayout(context);
		buttonBar = new TitleBarButtons(context);

		setFocusable(true);
		setFocusableInTouchMode(true);
		setSelected(true);
		setOrientation(LinearLayout.VERTICAL);

		buttonBar.setTag(DEFAULT_MODE);

		buttonBar.setLeftClickListener(backClickListener);
		buttonBar.setCenterClickListener(menuClickListener);
		buttonBar.setRightClickListener(modeClickListener);

		spacer.setBackgroundColor(Color.TRANSPARENT);
		spacer.setVisibility(INVISIBLE);

		contentContainer.addView(spacer, spacerLayoutParams);
		contentContainer.addView(buttonBar, buttonLayoutParams);

		addView(contentContainer, barLayoutParams);

		// The bar starts hidden; calling setVisibility with INVISIBLE here leaves the first-time
		// background setup for the first show.
		setVisibility(INVISIBLE);
	}

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (eventListener != null) {
				eventListener.onBackClick();
			}
			// Hides after notifying the listener, whatever the listener does.
			hide();
		}
	};

	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The center button takes the same path as a close request.
			handleCloseKey();
		}
	};

	private View.OnClickListener modeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Toggles only between MODE_BACK and MODE_CLOSE, and only when a listener allows it;
			// in title or label mode a click changes nothing.
			if (eventListener != null && eventListener.isModeSwitchEnabled()) {
				if (buttonBar.getMode() == MODE_BACK) {
					buttonBar.setMode(MODE_CLOSE);
				} else if (buttonBar.getMode() == MODE_CLOSE) {
					buttonBar.setMode(MODE_BACK);
				}
			}
		}
	};

	/**
	 * With a listener, its answer alone decides whether the key is consumed, and the bar is not
	 * hidden here. Without a listener the bar hides and the key counts as handled.
	 */
	private boolean handleBackKey() {
		if (eventListener != null) {
			return eventListener.onBackKey();
		}

		hide();
		return true;
	}

	/**
	 * Follows the same rule as handleBackKey, applied to the center button.
	 */
	private boolean handleCloseKey() {
		if (eventListener != null) {
			return eventListener.onCloseClick();
		}

		hide();
		return true;
	}

	private void dismiss(boolean animate) {
		// isShown is also false when an ancestor is hidden or the view is detached.
		if (isShown()) {
			// Disables the center button and clears its pressed look so that it cannot fire during
			// the hide.
			buttonBar.setClickable(false);
			buttonBar.setCenterPressed(false);

			// With animation, onDismissed comes later from onAnimationEnd; without it, a shown bar
			// turns invisible here with no onDismissed call from this method.
			if (animate) {
				startAnimation(hideAnimation);
			}
		} else {
			// The bar is already hidden, so no animation will run and the listener is told at
			// once.
			if (eventListener != null) {
				eventListener.onDismissed();
			}
		}

		setVisibility(INVISIBLE);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Reacts only on key release; the down event and all other keys take the normal dispatch.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			int keyCode = event.getKeyCode();
			// If handleBackKey returns false, the BACK event falls through to super.
			if (keyCode == KeyEvent.KEYCODE_BACK && handleBackKey()) {
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	public Rect getDeskBackButtonRect() {
		return buttonBar.getLeftButtonRect();
	}

	public int getMenuMode() {
		return buttonBar.getMode();
	}

	public void hide() {
		dismiss(true);
	}

	public void hideImmediately() {
		dismiss(false);
	}

	public void show() {
		// Animates and re-enables the center button only on a real change from hidden, so repeated
		// show calls don't restart the slide.
		if (!isShown()) {
			buttonBar.setClickable(true);

			startAnimation(showAnimation);
		}

		// Setting VISIBLE also triggers the one-time background setup in setVisibility.
		setVisibility(VISIBLE);

		requestLayout();
		// Taking focus lets dispatchKeyEvent receive the BACK key while the bar is up.
		requestFocus();
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();

		// The show animation also ends here, but isShown is then true, so onDismissed fires only
		// after a hide.
		if (eventListener != null && !isShown()) {
			eventListener.onDismissed();
		}
	}

	@Override
	protected void onAnimationStart() {
		buttonBar.requestLayout();
		super.onAnimationStart();
	}
	
	public void setIsShowExchange(boolean bshow){
		buttonBar.setShowRightButton(bshow);
	}
	
	public void setMenuMode(int mode) {
		buttonBar.setMode(mode);
	}

	public void setOnTitleBarEventListener(TitleBarListener listener) {
		eventListener = listener;
	}

	public void setTitleText(int resId) {
		buttonBar.setTitleResId(resId);
	}

	public void setTitleText(CharSequence text) {
		buttonBar.setTitleText2(text);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		// Runs once: the first VISIBLE applies the button and bar backgrounds and sets the flag so
		// later calls skip this step.
		if (!initialized && visibility == View.VISIBLE) {
			buttonBar.applyDefaultBackgrounds();
			contentContainer
					.setBackgroundResource(ResourceIds.DrawableIds.title_bar_background);

			initialized = true;
		}
	}

	private class TitleBarButtons extends LinearLayout {
		private Button leftButton;
		private Button centerButton;
		private Button rightButton;

		private TextView titleView;

		private boolean showRightButton;
		private CharSequence titleString;
		private int titleResId;
		private int mode;

		private View.OnClickListener leftClickListener;
		private View.OnClickListener centerClickListener;
		private View.OnClickListener rightClickListener;

		/**
		 * Consumes touches that reach the bar itself, so taps between the buttons don't pass to
		 * views beneath it.
		 */
		private View.OnTouchListener touchBlocker = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		};

		/**
		 * A single listener serves all three buttons and routes each click by identity to the
		 * listener set for that position; a position without a listener ignores the click.
		 */
		private View.OnClickListener clickDispatcher = new View.OnClickListener() {
			public void onClick(View v) {
				if (v == leftButton) {
					if (leftClickListener != null) {
						leftClickListener.onClick(v);
					}
				} else if (v == centerButton) {
					if (centerClickListener != null) {
						centerClickListener.onClick(v);
					}
				} else if (v == rightButton) {
					if (rightClickListener != null) {
						rightClickListener.onClick(v);
					}
				}
			}
		};

		public Rect getLeftButtonRect() {
			Rect rc = new Rect();
			// Fills rc with the left button's visible area in screen coordinates.
			leftButton.getGlobalVisibleRect(rc);
			return rc;
		}

		public int getMode() {
			return mode;
		}

		void applyDefaultBackgrounds() {
			leftButton.setBackgroundResource(ResourceIds.DrawableIds.title_bar_back_button);
			centerButton.setBackgroundResource(ResourceIds.DrawableIds.title_bar_center_button);
			// Sets the outer layout's initialized flag, which this inner class shares.
			initialized = true;
		}

		public TitleBarButtons(Context context) {
			super(context);
			float scale = ViewerUtils.getScaleFactor(context);

			leftButton = new Button(context);
			centerButton = new Button(context);
			rightButton = new Button(context);
			titleView = new TextView(context);

			leftButton.setFocusable(false);
			leftButton.setFocusableInTouchMode(false);
			centerButton.setFocusable(false);
			centerButton.setFocusableInTouchMode(false);
			rightButton.setFocusable(false);
			rightButton.setFocusableInTouchMode(false);

			titleView.setGravity(android.view.Gravity.CENTER);
			titleView.setTextColor(Color.WHITE);

			// スケール後のサイズを画面密度で割ってsp値にする
			if (DeviceDisplayUtil.isModelInListA()) {
				titleView.setTextSize(TITLE_TEXT_SIZE_DP);
			} else {
				// For example, scale 2 at density 1.5 gives 32 × 2 / 1.5 ≈ 42.7 sp; list A devices
				// use 32 sp directly.
				titleView.setTextSize(TITLE_TEXT_SIZE_DP * scale
						/ getResources().getDisplayMetrics().density);
			}

			titleView.setSingleLine();
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			titleView.setFocusableInTouchMode(false);
			titleView.setFocusable(false);
			titleView.setSelected(true);

			leftButton.setOnClickListener(clickDispatcher);
			centerButton.setOnClickListener(clickDispatcher);
			rightButton.setOnClickListener(clickDispatcher);

			LinearLayout.LayoutParams leftButtonLayout;
			LinearLayout.LayoutParams centerButtonLayout;
			LinearLayout.LayoutParams rightButtonLayout;
			LinearLayout.LayoutParams titleViewLayout;

			// List A devices get raw pixel widths of 80, 80 and 120 with an 8 pixel left margin.
			// Other devices scale and truncate these, so scale 1.5 gives 120, 120 and 180 pixels
			// with a 12 pixel margin.
			if (DeviceDisplayUtil.isModelInListA()) {
				leftButtonLayout = new LinearLayout.LayoutParams(
						LEFT_BUTTON_WIDTH_DP, LayoutParams.FILL_PARENT) {
					{
						leftMargin = 8;
					}
				};
				centerButtonLayout = new LinearLayout.LayoutParams(
						LEFT_BUTTON_WIDTH_DP, LayoutParams.FILL_PARENT) {
					{
						leftMargin = 8;
					}
				};
				rightButtonLayout = new LinearLayout.LayoutParams(
						RIGHT_BUTTON_WIDTH_DP, LayoutParams.FILL_PARENT) {
					{
						gravity = android.view.Gravity.RIGHT;
					}
				};

			} else {
				leftButtonLayout = new LinearLayout.LayoutParams(
						(int) (LEFT_BUTTON_WIDTH_DP * scale),
						LayoutParams.FILL_PARENT) {
					{
						leftMargin = (int) (8 * scale);
					}
				};
				centerButtonLayout = new LinearLayout.LayoutParams(
						(int) (LEFT_BUTTON_WIDTH_DP * scale),
						LayoutParams.FILL_PARENT) {
					{
						leftMargin = (int) (8 * scale);
					}
				};
				rightButtonLayout = new LinearLayout.LayoutParams(
						(int) (RIGHT_BUTTON_WIDTH_DP * scale),
						LayoutParams.FILL_PARENT) {
					{
						gravity = android.view.Gravity.RIGHT;
					}
				};

			}

			// Every TitleBarButtons instance uses the same static params object for its title.
			titleViewLayout = TitleBarLayout.titleLayoutParams;

			addView(leftButton, leftButtonLayout);
			addView(centerButton, centerButtonLayout);
			addView(titleView, titleViewLayout);
			addView(rightButton, rightButtonLayout);

			setOnTouchListener(touchBlocker);

			// Starts in title mode, which shows only the left button.
			setMode(MODE_TITLE);
		}

		public void setCenterClickListener(View.OnClickListener listener) {
			centerClickListener = listener;
		}

		public void setLeftClickListener(View.OnClickListener listener) {
			leftClickListener = listener;
		}

		public void setRightClickListener(View.OnClickListener listener) {
			rightClickListener = listener;
		}

		public void setShowRightButton(boolean showRightButton) {
			this.showRightButton = showRightButton;

			// Only back and close modes show the right button; in title or label mode the flag is
			// stored and applied on the next setMode.
			if (mode == MODE_CLOSE || mode == MODE_BACK) {
				if (showRightButton) {
					updateRightButtonIcon();
					rightButton.setVisibility(VISIBLE);

				} else {
					// INVISIBLE keeps the button's space, while setMode hides the button with
					// GONE.
					rightButton.setVisibility(INVISIBLE);
				}
			}
		}

		public void setMode(int mode) {
			this.mode = mode;
			switch (mode) {
			case MODE_TITLE:
				// The margins are raw pixels written into the shared title params; requestLayout
				// applies them.
				titleLayoutParams.leftMargin = 16;
				titleLayoutParams.rightMargin = 104;
				requestLayout();

				// Text set with setTitleText2 wins over a resource id; with neither set, the title
				// keeps its current text.
				if (titleString != null) {
					titleView.setText(titleString);
				} else if (titleResId != 0) {
					titleView.setText(titleResId);
				}

				leftButton.setVisibility(VISIBLE);
				centerButton.setVisibility(GONE);
				rightButton.setVisibility(GONE);
				break;
			case MODE_LABEL:
				titleLayoutParams.leftMargin = 16;
				titleLayoutParams.rightMargin = 104;
				requestLayout();

				leftButton.setVisibility(VISIBLE);
				centerButton.setVisibility(GONE);
				titleView.setText(ResourceIds.StringIds.title_bar_label_mode);
				rightButton.setVisibility(GONE);
				break;
			case MODE_BACK:
				titleLayoutParams.leftMargin = 36;
				titleLayoutParams.rightMargin = 4;
				requestLayout();

				leftButton.setVisibility(VISIBLE);
				centerButton.setVisibility(GONE);
				titleView.setText(ResourceIds.StringIds.title_bar_back_mode);

				if (showRightButton) {
					updateRightButtonIcon();
					rightButton.setVisibility(VISIBLE);
				} else {
					rightButton.setVisibility(GONE);
				}

				break;
			case MODE_CLOSE:
				titleLayoutParams.leftMargin = 36;
				titleLayoutParams.rightMargin = 4;
				requestLayout();

				leftButton.setVisibility(VISIBLE);
				centerButton.setVisibility(GONE);
				titleView.setText(ResourceIds.StringIds.title_bar_close_mode);

				if (showRightButton) {
					updateRightButtonIcon();
					rightButton.setVisibility(VISIBLE);
				} else {
					rightButton.setVisibility(GONE);
				}

				break;
			}
		}

		private void updateRightButtonIcon() {
			// Picks the exchange drawable that matches the mode; other modes leave the background
			// unchanged.
			if (mode == MODE_BACK) {
				rightButton.setBackgroundResource(ResourceIds.DrawableIds.title_bar_exchange_back);
			} else if (mode == MODE_CLOSE) {
				rightButton.setBackgroundResource(ResourceIds.DrawableIds.title_bar_exchange_close);
			}
		}

		public void setTitleResId(int titleResId) {
			// titleString is not cleared, so a later setMode(MODE_TITLE) still shows any earlier
			// text instead of this resource.
			this.titleResId = titleResId;
			// Reads the mode through the outer buttonBar reference, which is this same instance
			// once the outer constructor has assigned it.
			if (TitleBarLayout.this.buttonBar.getMode() == MODE_TITLE) {
				titleView.setText(titleResId);
			}
		}

		public void setTitleText2(CharSequence text) {
			titleString = text;
			// Clearing the id means a null text leaves setMode with neither source, so the title
			// then keeps its current text.
			titleResId = 0;
			if (TitleBarLayout.this.buttonBar.getMode() == MODE_TITLE) {
				titleView.setText(text);
			}
		}

		public void setCenterPressed(boolean pressed) {
			centerButton.setPressed(pressed);
		}

		@Override
		public void setClickable(boolean flag) {
			// Changes only the center button's clickability; the bar itself and the other buttons
			// are untouched.
			centerButton.setClickable(flag);
		}
	}

	/**
	 * isModeSwitchEnabled gates the right button's toggle, and onBackKey and onCloseClick return
	 * whether the event is consumed.
	 */
	interface TitleBarListener {
		public boolean isModeSwitchEnabled();

		public boolean onBackKey();

		public void onDismissed();

		public boolean onCloseClick();

		public void onBackClick();
	}
}
