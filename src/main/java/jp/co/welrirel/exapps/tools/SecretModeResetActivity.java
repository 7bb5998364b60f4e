/*
 * Asks for a password, compares it with the text read through BsfwClient.readRecordText, and on a
 * match clears the lock password and the failure count that the login screen keeps. onCreate
 * registers this activity as the text watcher for the field and as the click listener for both
 * buttons. onTextChanged keeps OK enabled only while the field holds text, and onClick sends OK to
 * checkAccountAndPassword, which shows one of two non-cancelable dialogs. The latest dialog is
 * held in a field so onDestroy can dismiss it.
 */
package jp.co.welrirel.exapps.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.log.Logger;
import bsfw.client.BsfwClient;
import jp.co.welrirel.exapps.tools.sharp.common.BookPreferenceActivity;
import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.exapps.tools.sharp.common.PasswordLockStore;
import jp.co.welrirel.util.R;

public class SecretModeResetActivity extends BookSettingActivity implements
		TextWatcher, View.OnClickListener {

	private static final String TAG = "SecretModeResetActivity";

	private EditText mPassword;
	
	private TextView mNoteTextView;
	private Button mOkButton;
	private Button mBackButton;

	private Context mContext;

	private AlertDialog dialog;

	private void checkAccountAndPassword() {
		String password = mPassword.getText().toString();
		// The stored text is read again on every press; the comparison is String.equals on the
		// typed text, so a null stored value counts as a mismatch.
		String storedPassword = BsfwClient.readRecordText(SecretModeResetActivity.this);
		Logger.logInfo(TAG, "Call IdInfo.readPassword()");
		
		if (password.equals(storedPassword)) {
			checkAccountAndPasswordResult(true);
		} else {
			checkAccountAndPasswordResult(false);
		}
}

	private void checkAccountAndPasswordResult(boolean success) {
		if (success) {
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.secret_mode_reset_done_title)
			.setMessage(R.string.secret_mode_reset_done_message)
			.setNeutralButton(R.string.secret_mode_reset_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Runs only from the success dialog's button: the lock password is
							// reset, then the PREF_FAILED_ATTEMPTS count kept by SharpSecretLogin
							// is removed, so its lock ends and counting starts again at 0.
							PasswordLockStore mToolUtils = new PasswordLockStore(mContext);
							mToolUtils.resetPassword();
							mContext.getSharedPreferences(BookPreferenceActivity.PREFS_BOOK, MODE_PRIVATE).edit().remove(SharpSecretLogin.PREF_FAILED_ATTEMPTS).commit();
							finish();
						}
					}).setCancelable(false).create();
			dialog.show();	
			
		} else {
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.secret_mode_reset_error_title)
					.setMessage(R.string.secret_mode_reset_error_message)
					.setNeutralButton(R.string.secret_mode_reset_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Clearing the field fires onTextChanged, which disables OK
									// again; focus then moves to the note so the field is no
									// longer focused.
									mPassword.setText("");
									mNoteTextView.requestFocus();
								}
							}).setCancelable(false).create();
			dialog.show();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// nothing
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// nothing
	}

	@Override
	public void onClick(View v) {

		if (v == mOkButton) {
			checkAccountAndPassword();
		}

		// A click can match only one of the two buttons; any other view does nothing.
		if (v == mBackButton) {
			setResult(RESULT_CANCELED);
			finish();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		 // タイトルを無効化
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Kept so the dialog listener, an inner class whose own this is the listener, can reach
        // the activity.
        mContext = this;
        setContentView(R.layout.secret_mode_reset);	

		mNoteTextView = (TextView) findViewById(R.id.note_text);
		mNoteTextView.setText(R.string.secret_mode_reset_note);
		// フォーカスの有効化
		mNoteTextView.setFocusable(true);
		mNoteTextView.setFocusableInTouchMode(true);

		mPassword = (EditText) findViewById(R.id.password_main);
		mPassword.addTextChangedListener(this);

		mOkButton = (Button) findViewById(R.id.ok_button);
		mOkButton.setOnClickListener(this);
		// OK starts disabled; onTextChanged turns it on once the field holds at least one
		// character.
		mOkButton.setEnabled(false);

		mBackButton = (Button) findViewById(R.id.back_button);
		mBackButton.setOnClickListener(this);
		mNoteTextView.requestFocus();
	}

	@Override
	protected void onDestroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (0 != mPassword.length()) {
			mOkButton.setEnabled(true);
		} else {
			mOkButton.setEnabled(false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no view consumes land here: focus goes to the note and the keyboard is
		// hidden before the default handling runs.
		mNoteTextView.requestFocus();
		((InputMethodManager) (getSystemService(Activity.INPUT_METHOD_SERVICE)))
				.hideSoftInputFromWindow(mPassword.getApplicationWindowToken(),
						0);
		return super.onTouchEvent(event);
	}

}
