/*
 * Shows a progress-bar layout inflated from a resource and tracks its life through a callback
 * object. The constructor marks the callback started; dismiss marks it finished and then tells the
 * listener, if one was set, that this view was detached.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.viewer.callback.ViewListener;

import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.util.ActivityCallbacks;

public class ProgressBarView extends FrameLayout {

   
    // ViewListener
    private ViewListener                        listener                = null;

    // Callback
    private ActivityCallbacks.Callback          state                   = ActivityCallbacks.createCallback();

    /**
     * Constructor
     * 
     * @param context
     */
    public ProgressBarView(Context context) {
        super(context);

        this.state.onStart();

        View progressLayout = LayoutInflater.from(getContext()).inflate(
                ResourceIds.LayoutIds.progress_bar_view, null);
        // The cast requires the layout's root to be a FrameLayout; any other root type throws
        // ClassCastException here.
        addView((FrameLayout) progressLayout);
    }

    /**
     * 終了処理を行い、リスナーに通知する
     */
    public void dismiss() {

        this.state.onFinish();

        // With no listener set, dismiss only marks the callback finished.
        if (this.listener == null) {
            return;
        }

        this.listener.onViewDetached(this);
    }

    /**
     * リスナー設定
     * 
     * @param listener
     */
    public void setProgressBarListener(ViewListener listener) {
        this.listener = listener;
    }


}
