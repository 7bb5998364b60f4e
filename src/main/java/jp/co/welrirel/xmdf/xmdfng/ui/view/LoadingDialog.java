/*
 * Full-screen loading indicator dialog whose theme, layout and progress bar come from ResourceIds.
 * It eats every touch and trackball event sent to its window, so none of them reach its views, and
 * it hides the progress bar before it dismisses.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import jp.co.welrirel.util.ResourceIds;

public class LoadingDialog extends Dialog {

    private ProgressBar progressBar = null;

    public LoadingDialog(Context context) {
        super(context, ResourceIds.StyleIds.LOADING_DIALOG_THEME);
        setContentView(ResourceIds.LayoutIds.LOADING_DIALOG_LAYOUT);
        progressBar = (ProgressBar) findViewById(ResourceIds.ViewIds.PROGRESS_BAR);
        // The cast requires the context to be an Activity, or construction fails with
        // ClassCastException.
        this.setOwnerActivity((Activity) context);
    }

    public void setProgressVisibility(final int visibility) {
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    @Override
    public void dismiss() {
        setProgressVisibility(View.INVISIBLE);
        super.dismiss();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true marks the event as handled without passing it to the dialog's views.
        return true;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        return true;
    }

}
