/*
 * FrameLayout whose three constructors pass straight to the framework ones and whose only change
 * is an empty dispatchSetPressed, so children such as buttons keep their own drawable state when
 * this layout is pressed.
 */
package jp.co.welrirel.exapps.downloadmanagerapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DownloadFrameLayout extends FrameLayout {
    public DownloadFrameLayout(Context context) {
        super(context);
    }

    public DownloadFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // The pressed state is not passed on to child views.
    @Override
    protected void dispatchSetPressed(boolean pressed) {
    }
}
