/*
 * Hosts a single alert dialog; any dismissal, by OK or back, runs closeViewer, which sends
 * ViewWrapperActivity the close extra and finishes this activity.
 */
package jp.co.welrirel.exapps.view.wrapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.co.welrirel.exapps.R;

/**
 * Shown when an HDMI cable is plugged in while a content is open: tells the user that the content
 * cannot be shown on an external display, then closes the viewer through ViewWrapperActivity.
 */
public class ViewWrapperHdmiDialogActivity extends Activity {

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The OK button has no listener of its own: pressing it only dismisses the dialog, and the
        // dismiss listener does the rest.
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.hdmi_restriction_title)
                .setMessage(R.string.hdmi_restriction_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                closeViewer();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            // The listener is removed first, so dismissing the dialog here, while the activity is
            // destroyed, does not start ViewWrapperActivity again.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        super.onDestroy();
    }

    private void closeViewer() {
        Intent intent = new Intent(this, ViewWrapperActivity.class);
        intent.putExtra(ViewWrapperActivity.EXTRA_CLOSE_VIEWER_BY_HDMI, true);
        // CLEAR_TOP with SINGLE_TOP reuses a running ViewWrapperActivity, finishes whatever is
        // above it and hands it the extra through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
