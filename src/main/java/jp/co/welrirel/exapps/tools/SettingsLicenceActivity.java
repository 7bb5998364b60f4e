/*
 * Shows the licence text in a non-cancelable dialog as soon as the activity is created; its only
 * button finishes the activity, and Back cannot dismiss the dialog.
 */
package jp.co.welrirel.exapps.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.util.R;

public class SettingsLicenceActivity extends BookSettingActivity {

	private AlertDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.licence_title)
				.setMessage(R.string.licence_message)
				.setNeutralButton(R.string.licence_close,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Closing the dialog also ends the activity.
								finish();
							}
						}).setCancelable(false).create();
		dialog.show();
	}
}
