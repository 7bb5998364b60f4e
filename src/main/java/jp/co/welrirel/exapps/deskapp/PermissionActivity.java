/*
 * Passes the permission flow to a PermissionController built with DeskAppConstants.NO_PERMISSIONS,
 * NO_ACTIONS and 0. Each resume shows the controller's dialog when all permissions are granted.
 * Results for request code 218, from either a started activity or a permission request, take the
 * same branch. If all permissions are granted, the controller's dialog is shown; otherwise the
 * controller relaunches with DeskAppConstants.getLaunchIntent(). onDestroy dismisses the dialog
 * and drops the controller.
 */
package jp.co.welrirel.exapps.deskapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PermissionActivity extends Activity {
	private static final String logTag = "PermissionActivity";
	private static final boolean enabledFlag
			= false;

	private PermissionController permissionHelper = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only request code 218 is handled; other codes fall through with no action.
		switch (requestCode) {
		case 218:

			if (permissionHelper.hasAllPermissionsGranted(getApplicationContext())) {
				permissionHelper.showDialog(PermissionActivity.this);
			} else {
				permissionHelper.relaunch(PermissionActivity.this, DeskAppConstants.getLaunchIntent());
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The controller is created here, so it exists before the first onResume reads it.
		super.onCreate(savedInstanceState);

		// Request Permissions variables.
		permissionHelper = new PermissionController(DeskAppConstants.NO_PERMISSIONS, DeskAppConstants.NO_ACTIONS, 0);


	}

	@Override
	protected void onDestroy() {
		// Dismisses any dialog still open and drops the reference before the activity is
		// destroyed.
		if (permissionHelper != null) {
			permissionHelper.dismissDialog();
			permissionHelper = null;
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 218:

			// Same branch as onActivityResult, so both result paths behave alike.
			if (permissionHelper.hasAllPermissionsGranted(getApplicationContext())) {
				permissionHelper.showDialog(PermissionActivity.this);
			} else {
				permissionHelper.relaunch(PermissionActivity.this, DeskAppConstants.getLaunchIntent());
			}
			break;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When not all permissions are granted, a resume does nothing here.
		if (permissionHelper.hasAllPermissionsGranted(getApplicationContext())) {
			permissionHelper.showDialog(PermissionActivity.this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

}
