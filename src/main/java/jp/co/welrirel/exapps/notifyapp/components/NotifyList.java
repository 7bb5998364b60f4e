/*
 * Adapts the shared list view for the notification list: the XML constructor reads the item height
 * from the list style, each layout pass keeps the list in touch mode, and regaining window focus
 * is not passed on to the parent class.
 */
package jp.co.welrirel.exapps.notifyapp.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import jp.co.welrirel.util.EBookListView;
import jp.co.welrirel.util.ResourceIds;

import app.log.Logger;

/**
 *　通知アプリのリストに対する操作
 */
public class NotifyList extends EBookListView {

    private static final String TAG = "NotifyList";

    public NotifyList(Context context) {
        super(context);
    }

    public NotifyList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NotifyList(Context context, AttributeSet attrs) {

        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleIds.list_view_style);
        // The item height comes from the style attribute in pixels and is 0 when the attribute is
        // absent; only this constructor sets it.
        itemHeight = a.getDimensionPixelOffset(ResourceIds.StyleIds.list_view_style_item_height, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Logger.logDebug(TAG, "onLayout");
        super.onLayout(changed, l, t, r, b);

        // Whenever layout runs outside touch mode, the list is told that touch mode is on.
        if (!isInTouchMode()) {
            onTouchModeChanged(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Logger.logDebug(TAG, "onWindowFocusChanged");

        // Only focus loss reaches the parent handler.
        if (hasWindowFocus) {
            // フォーカスが戻った場合は何もしない
            return ;
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

}
