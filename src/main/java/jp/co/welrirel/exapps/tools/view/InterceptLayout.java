/*
 * A LinearLayout whose choice to take touch events away from its children can be handed to a
 * callback. When a listener is set, its return value replaces the default interception result.
 * When no listener is set, the layout behaves as a plain LinearLayout.
 */
package jp.co.welrirel.exapps.tools.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * @class InterceptLayout
 * @brief LinearLayoutのタッチイベント通知インタフェースInterceptTouchListenerを追加
 * @detail リスナー設定時、onInterceptTouchEvent呼び出し時にintercept()が呼び出される。
 * 
 */

public class InterceptLayout extends LinearLayout {

	public interface InterceptTouchListener {
		boolean intercept();
	}

	public InterceptLayout(Context context) {
		super(context);
	}

	public InterceptLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Null by default, which selects the default interception. The listener receives no
	 * MotionEvent, so its answer cannot depend on the kind of event. Returning true takes the
	 * gesture from the children.
	 */
	InterceptTouchListener interceptTouchListener = null;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return (interceptTouchListener == null) ? super
				.onInterceptTouchEvent(event) : interceptTouchListener
				.intercept();
	}

	public void setInterceptTouchListener(InterceptTouchListener l) {
		interceptTouchListener = l;
	}

}
