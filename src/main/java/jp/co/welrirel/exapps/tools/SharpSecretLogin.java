/*
 * Gates entry with the lock password: OK is enabled at four or more characters and checks the text
 * with PasswordLockStore.checkPassword. A match clears the stored failure count and finishes with
 * RESULT_OK. Each miss increments mFailedAttempts and saves it in the book preferences under
 * PREF_FAILED_ATTEMPTS. At five or more misses, a non-cancelable dialog offers to close or to open
 * SecretModeResetActivity, which removes the count. initialize looks up views, so it runs after
 * setContentView.
 */
package jp.co.welrirel.exapps.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import jp.co.welrirel.exapps.tools.sharp.common.BookPreferenceActivity;
import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.exapps.tools.sharp.common.PasswordLockStore;
import jp.co.welrirel.util.R;

public class SharpSecretLogin extends BookSettingActivity {
	private static final String TAG = "SharpSecretLogin";

	private Button mOkButton;

	private EditText mInputText = null;

	private TextView mInstructions = null;

	/** パスワードチェック用のutils */
	private PasswordLockStore mToolUtils;

	/** ダイアログ. */
	private AlertDialog dialog;

	/**
	 * Counts wrong entries in a row; kept in the book preferences, so the lock stays when the
	 * screen is closed or recreated, until the right password or a secret mode reset clears it.
	 */
	private int mFailedAttempts = 0;

	/** Key of the failure count in the book preferences. */
	static final String PREF_FAILED_ATTEMPTS = "secret_login_failed_attempts";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// タイトルを無効化
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.secret_login);

		initialize();
	}

	/**
	 * ソフトキーボードを閉じます。
	 */
	private boolean closeSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		return imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	private void showTimeoutDialog() {
		// Same limit as the literal 5 in the click handler; it is passed as the format argument of
		// the lock message.
		int maxAttempts = 5; 
		String message = getString(R.string.login_locked_message, maxAttempts);
		closeSoftKeyboard(mInputText);

		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.login_locked_title)
				.setMessage(message)
				.setPositiveButton(R.string.login_locked_close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish(); // 画面を閉じる
							}
						})
				.setNegativeButton(R.string.login_locked_reset,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startSecretModeResetActivity(); 
					}
				})
						.setCancelable(false)
						.create();
		dialog.show();
	}

	private void startSecretModeResetActivity() {
		Intent intent = new Intent();
		// Opens the reset screen by explicit class name in the package named by
		// PasswordLockStore.SECRET_KEY, then finishes so this locked screen is not left behind.
		intent.setClassName(PasswordLockStore.SECRET_KEY, SecretModeResetActivity.class.getName());
		startActivity(intent);
		finish();
	}

	public void initialize() {
		// パスワードチェック用のUtils取得
		mToolUtils = new PasswordLockStore(this);
		// Read on every start, so a count of 5 saved earlier locks the screen again as soon as the
		// next password is tried.
		mFailedAttempts = getSharedPreferences(BookPreferenceActivity.PREFS_BOOK, MODE_PRIVATE).getInt(PREF_FAILED_ATTEMPTS, 0);

		// 入力エリア、メッセージエリアの取得
		mInputText = (EditText) findViewById(R.id.password);
		mInputText.clearFocus();

		mInstructions = (TextView) findViewById(R.id.instructions);
		mInstructions.setText(R.string.login_instructions);

		mOkButton = (Button) findViewById(R.id.login_ok_button);
		// Stays disabled until the watcher sees four characters.
		mOkButton.setEnabled(false);

		mInstructions.setFocusable(true);
		mInstructions.setFocusableInTouchMode(true);
		mInstructions.requestFocus();
		mInputText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Four is also the shortest password the change screen saves; no upper limit is
				// applied here.
				if (mInputText.getText().length() >= 4) {
					mOkButton.setEnabled(true);
				} else {
					mOkButton.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (v == mOkButton) {
					// The count is tested first, so once it reaches 5, checkPassword is not called
					// and even the right password counts as a failure. Example: with a stored
					// count of 5, a correct entry raises the count to 6 and shows the lock dialog.
					if (mFailedAttempts < 5 && mToolUtils.checkPassword(mInputText.getText().toString())) {
						closeSoftKeyboard(v);
						// commit writes synchronously, so the cleared count is saved before the
						// screen finishes.
						getSharedPreferences(BookPreferenceActivity.PREFS_BOOK, MODE_PRIVATE).edit().remove(PREF_FAILED_ATTEMPTS).commit();
						setResult(RESULT_OK);
						finish();
					} else {

						// 入力回数をカウントして、ステータスを更新する
						mFailedAttempts++;
						// Saved before the dialog appears, so leaving the app at this point still
						// keeps the count.
						getSharedPreferences(BookPreferenceActivity.PREFS_BOOK, MODE_PRIVATE).edit().putInt(PREF_FAILED_ATTEMPTS, mFailedAttempts).commit();
						// From the fifth failure on the lock dialog replaces the usual error text;
						// the field is not cleared in that case.
						if (mFailedAttempts >= 5) {

						    String unlockFailureTimes = "Checking lock number NG " + mFailedAttempts + " times";
						    Logger.logInfo( TAG,unlockFailureTimes);
						    
							showTimeoutDialog();
							return;
						}

						// Below five misses, the field is cleared, which also disables OK through
						// the watcher.
						mInstructions.setText(getString(R.string.login_password_incorrect));
						mInputText.setText("");
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Dismisses a dialog that is still showing before the activity goes away.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no view consumes move focus off the field and hide the keyboard.
		mInstructions.requestFocus();
		((InputMethodManager) (getSystemService(Activity.INPUT_METHOD_SERVICE)))
				.hideSoftInputFromWindow(
						mInputText.getApplicationWindowToken(), 0);
		return super.onTouchEvent(event);
	}
}
