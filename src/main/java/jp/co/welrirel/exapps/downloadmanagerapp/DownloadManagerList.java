/*
 * List view for download rows that adjusts touch and focus handling of its base list. A disabled
 * list refuses touch events, gaining window focus skips the base handling, and each layout pass
 * forces touch-mode handling when the device is not in touch mode. The two-argument constructor
 * reads the row height from a styled attribute.
 */
package jp.co.welrirel.exapps.downloadmanagerapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import jp.co.welrirel.util.EBookListView;
import jp.co.welrirel.util.ResourceIds;

import app.log.Logger;

public class DownloadManagerList extends EBookListView {
    private static final String TAG = "DownloadManagerList";

    public DownloadManagerList(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Logger.logDebug(TAG, "onLayout");
        super.onLayout(changed, l, t, r, b);
        // When not in touch mode, every layout pass calls onTouchModeChanged(true), so the list
        // gets the same handling as in touch mode.
        if (!isInTouchMode()) {
            onTouchModeChanged(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled list pass the event back to its parent unhandled.
        if (!this.isEnabled()) {
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Logger.logDebug(TAG, "onWindowFocusChanged");
        // Only a loss of focus reaches the base class; a gain returns here without calling it.
        if (hasWindowFocus) {
            return;
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    public DownloadManagerList(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.download_list);
        // itemHeight is a field of the superclass, and it is 0 when the attribute is absent. Only
        // this constructor sets it; the other two constructors leave it unchanged.
        this.itemHeight = typedArray.getDimensionPixelOffset(ResourceIds.StyleableIds.download_list_item_height, 0);
    }

    public DownloadManagerList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
