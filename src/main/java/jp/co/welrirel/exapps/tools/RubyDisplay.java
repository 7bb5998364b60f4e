/*
 * Switches ruby display on or off with a slider check box, reading and writing the value through
 * mKJFBookSetting getRuby and setRuby. onResume loads the stored value into both the slider and
 * mPreValue, and each slider change tries to store the new value. When a write fails, an error
 * dialog appears, and closing it moves the slider back to mPreValue. A back key release saves any
 * pending difference, then blocks further writes until the next onResume.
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
import jp.co.welrirel.uiparts.commondialog.CommonDialogs.CommonDialogBuilder;
import jp.co.welrirel.util.ResourceIds;

import app.log.Logger;

public class RubyDisplay extends BookSettingActivity implements 
SliderCheckBox.StateChangeListener {
    
    /** ログ出力用のタグ */
    private static final String TAG = "RubyDisplay";
    private SliderCheckBox mButtonView;
    private TextView mSummary;
    
    /**
     * The last value known to be stored; updated on each successful write and used to restore the
     * slider after a failure.
     */
    private boolean mPreValue = true;
    
    private AlertDialog mDialog;
    
    /**
     * True after setRuby throws SQLiteFullException; selects the storage-full message and is reset
     * once the message is set.
     */
    private boolean mDialogType;
    
    /**
     * Set on back key release; while true, onStateChanged skips its write.
     */
    private boolean isBackKeyUp = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBody(ResourceIds.LayoutIds.slider_setting);
        
        mButtonView = (SliderCheckBox) getViewById(ResourceIds.ViewIds.slider_check_box);
        mButtonView.setOnSeekBarChangeListener(this);
        mSummary = (TextView) getViewById(ResourceIds.ViewIds.summary);
        mSummary.setText(ResourceIds.StringIds.ruby_display_summary);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed before the window goes away so no showing dialog outlives the activity.
        if (null != mDialog) {
            if (mDialog.isShowing()) {
                mDialog.dismiss(); 
            }
        }
        mDialog = null;
    }
    
    private AlertDialog createDialog() {
        // The message is left for onStateChanged to set on each failure. The OK click and the
        // dismiss listener both return the slider to mPreValue.
        AlertDialog dialog = new CommonDialogBuilder(this)
            .setTitle(getString(ResourceIds.StringIds.error_dialog_title))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(getString(ResourceIds.StringIds.error_dialog_button),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mButtonView.setChecked(mPreValue);
                }
            })
            .setCancelable(false)
            .create();
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mButtonView.setChecked(mPreValue);
            }
        });
        
        return dialog;

    }
    
    @Override
    public void onStateChanged(boolean enabled) {
        boolean result = false;
        try {
            // Compares with the stored value. An equal value returns early, as does a change after
            // back release, so neither logs nor shows a dialog.
            if (mKJFBookSetting.getRuby() != enabled) {
                if (isBackKeyUp) {
                    return;
                }
                // A false return or any exception leaves result false and leads to the error
                // dialog.
                result = mKJFBookSetting.setRuby(enabled);
            } else {
                return;
            }
        } catch (SQLiteFullException e) {
            // Storage full: flag it so the dialog shows storage_full_message instead of
            // setting_failed_message.
            mDialogType = true;
            Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.setRuby(),Exception");
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.setRuby(),Exception");
        }
        Logger.logInfo(TAG, "Call KJFBookViewSetting.setRuby(),Param:",
                enabled, ",Return:", result);
        
        // For example, turning the slider on while storage is full throws SQLiteFullException.
        // result stays false and mDialogType is true, so the storage-full message is shown and
        // closing it returns the slider to its previous value.
        if (!result) {
            if (null == mDialog) {
                mDialog = createDialog();
            }
            if (mDialogType) {
                mDialog.setMessage(getString(ResourceIds.StringIds.storage_full_message));
            } else {
                mDialog.setMessage(getString(ResourceIds.StringIds.setting_failed_message));
            }
            // Reset so the next failure, if caused otherwise, shows the generic message.
            mDialogType = false;
            mDialog.show();
        } else {
            // 成功した場合、設定値を保持する
            mPreValue = enabled;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Reloads the stored value on each resume so mPreValue and the slider start out equal to
        // it.
        boolean result = mKJFBookSetting.getRuby();
        Logger.logInfo(TAG, "Call KJFBookViewSetting.getRuby(), Return:" , result);
        mPreValue = result;
        mButtonView.setChecked(result);
        isBackKeyUp = false;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A pending difference is written before isBackKeyUp blocks writes.
            if (mKJFBookSetting.getRuby() != mButtonView.isChecked()) {
                onStateChanged(mButtonView.isChecked());
            }
            isBackKeyUp = true;
        }
        
        return super.onKeyUp(keyCode, event);
    }
}
