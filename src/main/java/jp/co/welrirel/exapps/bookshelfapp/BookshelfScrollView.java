/*
 * Provides a ScrollView that reports height changes to a Handler as a message, with the old height
 * in arg1 and the new height in arg2. It never intercepts touches, so child views receive every
 * gesture.
 */
package jp.co.welrirel.exapps.bookshelfapp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class BookshelfScrollView extends ScrollView {
	private Handler 	handler;
	private boolean		sizeChangeable = false;

	public BookshelfScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // While the flag is false, a size change only re-arms it and sends nothing. So the first
        // change after construction or after setSizeUnchangeable is skipped.
        if (sizeChangeable) {
            Message msg = new Message();
            msg.arg1 = oldh;
            msg.arg2 = h;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } else {
            setSizeChangeable();
        }
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setSizeChangeable() {
		this.sizeChangeable = true;
	}

	public void setSizeUnchangeable() {
		this.sizeChangeable = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}
}
