/*
 * Switches secret mode on or off with a slider check box, reading and writing it through
 * mKJFBookSetting getSecretMode and setSecretMode. onResume loads the stored value into
 * mSecretModeFlag, mPreIndex and the slider. Later changes are compared against mPreIndex instead
 * of rereading storage. A failed write shows an error dialog whose OK button returns the slider to
 * mPreIndex. A back key release saves any pending difference and then blocks further writes until
 * the next onResume.
 */
package jp.co.welrirel.exapps.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.exapps.tools.view.SliderCheckBox;
import jp.co.welrirel.util.ResourceIds;

import app.log.Logger;

public class SecretModeOnOffActivity extends BookSettingActivity implements
        SliderCheckBox.StateChangeListener {

    /** ログ出力用のタグ */
    private static final String TAG = "SecretModeOnOffActivity";

    private SliderCheckBox mSecretModeButton;
    private TextView mSecretModeText;
    /**
     * The value last read in onResume. If that read throws, it keeps its earlier value, which is
     * false the first time, and that value is shown on the slider.
     */
    private boolean mSecretModeFlag = false;

    /** エラーダイアログ */
    private AlertDialog mDialogError = null;

    /**
     * The last value known to be stored; updated only on a successful write and used to undo the
     * slider after a failure.
     */
    private boolean mPreIndex = false;
    
    /**
     * True after setSecretMode throws SQLiteFullException; picks the storage-full message and is
     * reset once the message is set.
     */
    private boolean mDialogType;
    
    /**
     * Set on back key release; while true, onStateChanged does not write.
     */
    private boolean isBackKeyUp = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBody(ResourceIds.LayoutIds.slider_setting);
        init();
    }

    /**
     * エラーダイアログ生成
     */
    private AlertDialog createErrorDialog() {
        // Built with the plain AlertDialog.Builder, with its message set by the caller. Being
        // non-cancelable with no dismiss listener, the slider goes back to mPreIndex only through
        // the OK button.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(ResourceIds.StringIds.error_dialog_title))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(
                        getString(ResourceIds.StringIds.error_dialog_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mSecretModeButton.setChecked(mPreIndex);
                            }
                        }).setCancelable(false).create();

        return dialog;
    }

    /**
     * Must run after setBody, because the views are looked up in the body layout.
     */
    private void init() {
        mSecretModeButton = (SliderCheckBox) getViewById(ResourceIds.ViewIds.slider_check_box);
        mSecretModeButton.setOnSeekBarChangeListener(this);
        mSecretModeText = (TextView) getViewById(ResourceIds.ViewIds.summary);
        mSecretModeText.setText(ResourceIds.StringIds.secret_mode_summary);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so no showing dialog outlives the window.
        if ((mDialogError != null) && mDialogError.isShowing()) {
            mDialogError.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Compares with mPreIndex rather than reading storage again, and writes the pending
            // difference before isBackKeyUp is set.
            if (mPreIndex != mSecretModeButton.isChecked()) {
                onStateChanged(mSecretModeButton.isChecked());
            }
            isBackKeyUp = true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // When storage is full, the error dialog is shown at once; other exceptions are only
            // logged. In both cases the code below still runs with the old flag value.
            mSecretModeFlag = mKJFBookSetting.getSecretMode();
        } catch (SQLiteFullException e) {
            if (mDialogError == null) {
                mDialogError = createErrorDialog();
            }
            mDialogError.setMessage(getString(ResourceIds.StringIds.storage_full_message));
            mDialogError.show();
            Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.getSecretMode(),Exception");
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.getSecretMode(),Exception");
        }
        // The stored value becomes the new baseline for comparisons and for undoing a failed
        // write.
        mPreIndex = mSecretModeFlag;
        mSecretModeButton.setChecked(mSecretModeFlag);
        isBackKeyUp = false;

    }

    @Override
    public void onStateChanged(boolean enabled) {
        // Writes only on a real change from the last stored value and only before the back key has
        // been released.
        if (mPreIndex != enabled && !isBackKeyUp) {
            boolean result = false;
            try {
                result = mKJFBookSetting.setSecretMode(enabled);
                Logger.logInfo(TAG, "Call KJFBookViewSetting.setSecretMode(),Param:",
                            enabled, ",Return:", String.valueOf(result));
            } catch (SQLiteFullException e) {
                mDialogType = true;
                Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.setSecretMode(),Exception");
            } catch (Exception e) {
                Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.setSecretMode(),Exception");
            }
            // Failure path: a storage-full exception selects storage_full_message, while a false
            // return or any other exception selects setting_failed_message.
            if (!result) {
                if (mDialogError == null) {
                    mDialogError = createErrorDialog();
                }
                if (mDialogType) {
                    mDialogError.setMessage(getString(ResourceIds.StringIds.storage_full_message));
                } else {
                    mDialogError.setMessage(getString(ResourceIds.StringIds.setting_failed_message));
                }
                mDialogType = false;
                mDialogError.show();
            } else {
                // Success moves the baseline, so later failures restore the slider to this new
                // value.
                mPreIndex = enabled;
            }
        }
    }
}
