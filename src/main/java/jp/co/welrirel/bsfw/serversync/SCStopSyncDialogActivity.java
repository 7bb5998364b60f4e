/*
 * Shows an OK/Cancel dialog that the back key cannot dismiss as soon as the activity is created.
 * OK starts the service action with the cancelall extra and then closes the activity, while Cancel
 * only closes it. A static flag, set in onResume and cleared in onPause, lets other code ask
 * whether the dialog is in front.
 */
package jp.co.welrirel.bsfw.serversync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the sync notification: asks whether to stop the running sync and, on OK, has
 * SCService cancel all downloads.
 */
public class SCStopSyncDialogActivity extends Activity {

    /**
     * Static, so it can be read without an instance. Only the lifecycle callbacks below write it.
     */
    private static boolean sActive;

    /** Whether the dialog is showing now. */
    public static boolean isActive() {
        return sActive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setMessage(getString(jp.co.welrirel.util.ResourceIds.StringIds.DOWNLOAD_TITLE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // SCService's start action and its cancel-all extra
                        Intent intent = new Intent("jp.co.welrirel.bsfw.serversync.SCSERVICE");
                        // Restricts the intent to this app's own package, which Android requires
                        // when a service is started by action alone.
                        intent.setPackage(getPackageName());
                        intent.putExtra("cancelall", true);
                        // The dialog does not wait for the cancel to finish. It only sends the
                        // request and closes.
                        startService(intent);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sActive = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so that the flag already reads false while the activity
        // leaves the foreground.
        sActive = false;
        super.onPause();
    }
}
