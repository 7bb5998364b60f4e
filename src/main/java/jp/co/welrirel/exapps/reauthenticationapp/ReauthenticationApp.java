/*
 * Runs a password re-entry screen. onCreate builds the view through setBody and creates a LoginApi
 * whose listener is a ReauthCallback. Pressing the confirm button binds the client, and once it is
 * connected the callback activates with the stored account text and the typed password. Success
 * from either activation or login unbinds and starts DeskApp, while a state error unbinds and
 * shows a non-cancelable dialog whose text depends on the error code. For codes strictly between
 * 30000 and 40000, the dialog's OK button also returns to DeskApp.
 */
package jp.co.welrirel.exapps.reauthenticationapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import bsfw.client.BsfwClient;
import jp.co.welrirel.appparts.commonbutton.CommonButton;
import jp.co.welrirel.bsfw.serversync.apis.LoginApi;
import jp.co.welrirel.bsfw.serversync.apis.LoginListener;
import jp.co.welrirel.exapps.R;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.util.ResourceIds;

/**
 * 再認証アプリクラス
 */
public final class ReauthenticationApp extends BaseActivity {

	/**
	 * Kept on the activity so the dialog's OK listener, which runs later, sees the code from the
	 * most recent error.
	 */
	int errorCode;

	private class ReauthCallback implements LoginListener {
		/**{@inheritDoc}*/
		@Override
		public void onConnected() {
			// Runs after bind connects; the password is read from the field at this moment, not
			// when the button was pressed.
			syncClient.activate(BsfwClient.readPrimaryText(
					ReauthenticationApp.this),
					passwordInput.getText().toString());
		}

		/**{@inheritDoc}*/
		@Override
		public void onDisconnected() {}

		/**{@inheritDoc}*/
		@Override
		public void onActivateFinished() {
			// Unbinds before leaving; NEW_TASK with CLEAR_TOP brings DeskApp forward and closes
			// any activities above an existing DeskApp instance in its task.
			syncClient.unbind();

			Intent intent = new Intent(getApplication(),
			                           DeskApp.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		/**{@inheritDoc}*/
		@Override
		public void onLoginFinished() {
			// Same exit path as a successful activation.
			syncClient.unbind();

			Intent intent = new Intent(getApplication(),
			                           DeskApp.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		/**{@inheritDoc}*/
		@Override
		public void onLoginFinishedUrl(String url) {}

		/**{@inheritDoc}*/
		@Override
		public void onPasswordLogin(String error) {}

		/**{@inheritDoc}*/
		@Override
		public void onStateChanged(int error) {
			syncClient.unbind();

			String title = "";
			String detail = "";

			errorCode = error;

			// Codes 10001 to 10003 and 10006 give the login error, 10004 and 10005 the server
			// error, 10009 the password error, 30001 to 39999 the service error, and anything else
			// the general error.
			switch (error) {	// エラーメッセージ
			case 10001:
			case 10002:
			case 10003:
			case 10006:
				title = getResources().getString(
				        ResourceIds.StringIds.login_error_title);
				detail = getResources().getString(
				        ResourceIds.StringIds.login_error_message);
				break;
			case 10004:
				getResources().getString(ResourceIds.StringIds.login_error_title);
				getResources().getString(ResourceIds.StringIds.login_error_detail);
				title = getResources().getString(ResourceIds.StringIds.server_error_title);
				detail = getResources().getString(ResourceIds.StringIds.server_error_message);
				break;
			case 10009:
				title = getResources().getString(ResourceIds.StringIds.password_error_title);
				detail = getResources().getString(ResourceIds.StringIds.password_error_message);
				break;
			case 10005:
				title = getResources().getString(ResourceIds.StringIds.server_error_title);
				detail = getResources().getString(ResourceIds.StringIds.server_error_message);
				break;
			default:
				if (30000 < error && error < 40000) {
					title = getResources().getString(ResourceIds.StringIds.service_error_title);
					detail = getResources().getString(ResourceIds.StringIds.service_error_message);
				} else {
					title = getResources().getString(ResourceIds.StringIds.general_error_title);
					detail = getResources().getString(ResourceIds.StringIds.general_error_message);
				}
				break;
			}
			// The literal 1 is joined as text before the code, so error 10005 gives a message
			// ending in "(110005)".
			String message = detail + "(" + 1 + String.valueOf(error) + ")";
			// Not cancelable, so the OK button is the only way to dismiss this dialog.
			AlertDialog dialog = new CommonDialogs.CommonDialogBuilder(
					ReauthenticationApp.this)
			.setCancelable(false)
			.create();

			// On screens whose height is at least 600, newlines are stripped from the title.
			if(LayoutScale.screenHeight >= 600)
			{
				title = title.replace("\n","");
			}
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(ResourceIds.StringIds.dialog_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Other codes only close the dialog and leave the user on this screen
							// to try again.
							if (30000 < errorCode && errorCode < 40000) {
								Intent intent = new Intent(getApplication(),
										DeskApp.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						}
					});
			dialog.show();
		}

		/**{@inheritDoc}*/
		@Override
		public void onMailAddress(String options, int state) {}

		@Override
		public void onCancel() {
		}

		@Override
		public void onLoginUrlLoaded(String params) {
		}
	}

	private LoginApi syncClient = null;

	private View contentView;
	private LinearLayout container;
	private EditText passwordInput;
	private TextView messageView;
	private Button confirmButton;

	/**{@inheritDoc}*/
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setBody(R.layout.reauthentication);

		syncClient = new LoginApi(this);
		syncClient.setListener(new ReauthCallback());
	}

	private CommonButton commonButton;

	/**
	 * Inflates the header button from the first inflater on the first call and caches it, so later
	 * calls return the same instance; if inflation throws InflateException, the field stays null
	 * and null is returned.
	 */
	private CommonButton getCommonButton(LayoutInflater... inflaters) {
		if (null == commonButton) {
			try {
				commonButton = (CommonButton) inflaters[0].inflate(ResourceIds.LayoutIds.common_button, null);
				commonButton.setFocusable(false);
			} catch (InflateException e) { /** error **/
			}
		}
		return commonButton;
	}

	/**
	 * コンテンツのタグを設定する
	 * @param resId 設定するコンテンツタグ(コンテンツXML)のID
	 */
	protected void setBody(int resId) {
		// onCreate calls this before it creates syncClient, which the confirm click handler reads
		// only when the button is clicked.
		contentView = ((LayoutInflater) getSystemService
				(Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, null);
		container = (LinearLayout) contentView.findViewById
				(ResourceIds.ViewIds.body_container);

		LayoutInflater inflater = (LayoutInflater) getSystemService
				(LAYOUT_INFLATER_SERVICE);
		container.addView(getCommonButton(inflater));
		commonButton.setTextIndicator(getTitle());
		commonButton.setFocusable(false);
		// INVISIBLE hides the header's return button but keeps its space in the layout.
		commonButton.returnButton.setVisibility(View.INVISIBLE);
		passwordInput = (EditText)
				contentView.findViewById(ResourceIds.ViewIds.password_input);
		messageView = (TextView)
				contentView.findViewById(ResourceIds.ViewIds.message_text);
		confirmButton = (Button)
				contentView.findViewById
					(ResourceIds.ViewIds.confirm_button);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				syncClient.bind();
			}
		});
		String message = "";
		// Any exception while building the prompt leaves the message empty instead of stopping the
		// screen.
		try {
			message = getString(ResourceIds.StringIds.reauth_message)
					+ getString(ResourceIds.StringIds.reauth_account_label)
					+ BsfwClient.readPrimaryText(ReauthenticationApp.this);
		} catch (Exception e) {}
		messageView.setText(message);

		this.setContentView(contentView);
	}
}
