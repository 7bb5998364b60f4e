/*
 * Shows the account screen. onCreate reads the stored user id and activation status from
 * BsfwClient; it labels the id when the status is 0, and otherwise disables the account button and
 * shows a not-activated title. It also binds a LoginApi whose listener asks for the mail address
 * once connected. The answer reaches showHandler, which sets it (or a failure text) as the title
 * and reveals the id text and account button. The account button opens a login URI built from
 * ApiConfig's host, and every third long press on the shelf selector flips a stored shelf-mode
 * flag.
 */
package jp.co.welrirel.exapps.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import bsfw.client.BsfwClient;
import jp.co.welrirel.bsfw.serversync.apis.LoginApi;
import jp.co.welrirel.bsfw.serversync.apis.LoginListener;
import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.util.ResourceIds;
import app.log.Logger;

import config.ApiConfig;

public class AccountActivity extends BookSettingActivity {
    private final static String TAG = "AccountActivity";

    /**
     * These are message codes for showHandler: MSG_OK shows the received address, while MSG_FALED
     * or any other code shows the failure text.
     */
    static final int MSG_OK = 0;
    static final int MSG_FALED = 1;

    private static final int VERSION_ECLAIR = 7;

    private TextView mAccountIdTextView = null;
    private TextView mAccountIdTitleView = null;

    private Button mShelfSelector = null;
    /**
     * onMailAddress sets this before sending MSG_OK, and showHandler reads it afterwards.
     */
    private String mMailAdress = "";
    private final static int SHELFMODE_CHANGE_TIME = 3;
    /**
     * Counts long presses on the shelf selector. At SHELFMODE_CHANGE_TIME (3) the flag flips and
     * the count returns to 0.
     */
    private int longClickTime = 0;

    private LoginApi loginapi = null;
    AccountLoginListener loginListener = new AccountLoginListener();

    /**
     * Appends ApiConfig's host and the authenticate path to a custom-scheme login URI and starts
     * an activity for it in a new task. No component is named, so the system picks the handler.
     */
    private void moveToStoreAccountTop() {
        String tokenURL = new StringBuilder().append("galapagosapp://login/activate?url=https://")
                .append(ApiConfig.getHost(this)).append("/device/user/authenticate/").toString();

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(tokenURL));
        this.startActivity(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBody(ResourceIds.LayoutIds.account);
        loginapi = new LoginApi(this);
        // The listener is attached before bind. Its onConnected requests the mail address, and
        // onMailAddress or onActivateFinished unbinds.
        loginapi.setListener(loginListener);
        loginapi.bind();

        mAccountIdTextView = (TextView) getViewById(ResourceIds.ViewIds.account_id_text);
        mAccountIdTitleView = (TextView) getViewById(ResourceIds.ViewIds.account_id_title);
        // The id text and account button start hidden, and showTitle reveals them once the
        // mail-address reply arrives.
        mAccountIdTextView.setVisibility(View.INVISIBLE);
        mShelfSelector = (Button) getViewById(ResourceIds.ViewIds.shelf_selector);
        final Button accountBtn = (Button) getViewById(ResourceIds.ViewIds.account_button);
        accountBtn.setVisibility(View.INVISIBLE);
        accountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                moveToStoreAccountTop();
            }
        });

        // userId falls back to empty when the read throws or returns null, so the label never
        // contains null.
        String userId = "";
        {
            try {
                userId = BsfwClient.readPrimaryText(this);
            } catch (Exception ex) {
                Logger.logErrorWithThrowable(TAG, ex, "Call readUserName(),Exception.");
            }
            if (userId == null) {
                Logger.logInfo(TAG, "Call IdStore.readUserName(),Return: null");
                userId = "";
            } else {
                Logger.logInfo(TAG, "Call IdStore.readUserName(),Return:", userId);
            }
        }
        // -1 remains if queryStatus throws, which sends the screen down the not-activated branch.
        int stat = -1;
        try {
            stat = BsfwClient.queryStatus(this);
            Logger.logInfo(TAG, "Call IdStore.checkActivation(),Return:", stat);
        } catch (Exception ex) {
            Logger.logErrorWithThrowable(TAG, ex, "Call IdStore.readUserName(),Exception.");
        }

        // Only status 0 counts as activated; for example, id abc becomes "(" + label + ":abc)".
        if (stat == 0) { // OK
            mAccountIdTextView.setText("("+getString(ResourceIds.StringIds.account_id_label)+":" + userId + ")");
        } else { // NG
            accountBtn.setEnabled(false);
            mAccountIdTextView.setVisibility(View.GONE);
            if (mAccountIdTitleView != null) {
                mAccountIdTitleView.setText(getString(ResourceIds.StringIds.account_not_activated));
            }
        }
        // 選択表示部分ロングクリックリスナー
        mShelfSelector.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Presses 1 and 2 only count; press 3 toggles the flag and resets the count, so
                // every third press toggles it.
                longClickTime++;
                if (longClickTime == SHELFMODE_CHANGE_TIME) {
                    SharedPreferences pref = getSharedPreferences("shelfmode",
                            Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = pref.edit();
                    longClickTime = 0;
                    // Reads the current flag (false when absent), commits its opposite
                    // synchronously, then toasts the new state.
                    boolean shelfOrignal = pref.getBoolean("bookshelforiginal", false);
                    if (!shelfOrignal) {
                        editor.putBoolean("bookshelforiginal", true);
                        editor.commit();

                        Toast.makeText(AccountActivity.this,
                                getResources().getString(ResourceIds.StringIds.shelf_mode_original_on),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        editor.putBoolean("bookshelforiginal", false);
                        editor.commit();

                        Toast.makeText(AccountActivity.this,
                                getResources().getString(ResourceIds.StringIds.shelf_mode_original_off),
                                Toast.LENGTH_SHORT).show();
                    }

                }
                // Returning false leaves the long press unconsumed, so normal long-click handling
                // still follows.
                return false;
            }
        });
    }

    /**
     * Puts text in the title and makes the account button and id text visible, whatever the
     * activation status was.
     */
    public void showTitle(String text){
        mAccountIdTitleView.setText(text);
        Button accountBtn = (Button) getViewById(ResourceIds.ViewIds.account_button);
        accountBtn.setVisibility(View.VISIBLE);
        mAccountIdTextView.setVisibility(View.VISIBLE);
    }

    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, so
     * listener callbacks update the views on that thread.
     */
    public Handler showHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_OK:
                    showTitle(mMailAdress);
                    break;
                case MSG_FALED:
                default:
                    showTitle(getString(ResourceIds.StringIds.mail_address_failed));
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Only onActivateFinished, onMailAddress and onConnected act; the other callbacks do nothing.
     */
    private class AccountLoginListener implements LoginListener {
        public static final int CODE_OK = 0;
        public static final int CODE_FAILED = 1;
        public int errorCode = 0;

        @Override
        public void onCancel() {
        }

        @Override
        public void onLoginFinished() {
        }

        @Override
        public void onActivateFinished() {
            loginapi.unbind();
        }

        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onPasswordLogin(String loginUrl) {
        }

        @Override
        public void onLoginFinishedUrl(String url) {
        }

        @Override
        public void onLoginUrlLoaded(String url) {
        }

        @Override
        public void onMailAddress(String address, int errorCode) {
            // Unbinds first. Any non-zero code is a failure, and the address is stored before
            // MSG_OK so the handler reads the new value.
            loginapi.unbind();
            if (errorCode != CODE_OK) {
                showHandler.sendEmptyMessage(MSG_FALED);
            } else {
                mMailAdress = address;
                showHandler.sendEmptyMessage(MSG_OK);
            }
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onConnected() {
            // Requests the mail address as soon as the service connects; the reply arrives in
            // onMailAddress.
            loginapi.getMailAddress();
        }
    }
}
