/*
 * A ListView that, after an up or down D-pad key press, swallows touch events until the next
 * touch-down, and that adjusts touch-mode and focus handling for key-driven use. It can also wake
 * its scrollbars on demand and whenever its window becomes visible.
 */
package jp.co.welrirel.exapps.tools.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;

public class ToolSlistView extends ListView {

	// 上下キー操作後は、次のタッチダウンまでタッチイベントを無視する
	public volatile boolean touchAllowed = true;
	/**
	 * While true, each layout pass outside touch mode calls onTouchModeChanged(true).
	 */
	private boolean changeTouchMode = true;

	public ToolSlistView(Context context) {
		super(context);
	}

	public ToolSlistView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showScrollBars() {
		awakenScrollBars();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event
						.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)) {
			touchAllowed = false;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// A new touch-down always reopens touch input, so only the remainder of a gesture that was
		// in progress at the key press is dropped.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touchAllowed = true;
		}

		if (!touchAllowed) {
			return true;
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!isInTouchMode() && changeTouchMode)
			onTouchModeChanged(true);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Regaining focus outside touch mode skips ListView's own focus handling.
		if (hasWindowFocus && !isInTouchMode())
			return;
		super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE) {
			// If no scrollbars were awakened, a redraw is requested instead.
			if (!awakenScrollBars())
				invalidate();
		}
	}

	public void setChangeTouchMode(boolean flag) {
		changeTouchMode = flag;
	}
}
