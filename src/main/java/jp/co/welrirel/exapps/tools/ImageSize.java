/*
 * A settings screen with two radio buttons for the stored picture size, kept as 0 or 1. onResume
 * reads the stored value and checks the matching button. A user change is written through the
 * inherited setting object, and mPreIndex holds the last value known to be stored. When a write
 * fails, a shared error dialog appears, and its OK and dismiss callbacks check the mPreIndex
 * button again, so the group shows the stored value.
 */
package jp.co.welrirel.exapps.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs.CommonDialogBuilder;
import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.StringIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;

import app.log.Logger;

public class ImageSize extends BookSettingActivity implements RadioGroup.OnCheckedChangeListener{
    
    private static final String TAG = "ImageSize";
    private RadioGroup mRadioGroup;
    private RadioButton mRadioButton;
    private int mPreIndex = 0;
    private boolean mDialogType;
    private AlertDialog mDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBody(LayoutIds.image_size);
        mRadioGroup = (RadioGroup) getViewById(ViewIds.radio_group);
        mRadioGroup.setOnCheckedChangeListener(this);
    }
    
    /**
     * Create dialog
     * 
     * @return AlertDialog
     */
    private AlertDialog createDialog(){
        AlertDialog dialog = new CommonDialogBuilder(this)
        .setTitle(getString(StringIds.setting_error_title))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(getString(StringIds.ok),
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checking the old button fires onCheckedChanged again, which returns
                        // early because mPreIndex already equals that value.
                        setRadioButtonIndex(mPreIndex);
                    }
                }).setCancelable(false).create();
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, including the one after OK, so the button is restored
                // on both paths.
                setRadioButtonIndex(mPreIndex);
            }
        });
        return dialog;
    }
    
    /**
     * Reads the stored picture size and checks the matching radio button.
     */
    private void initView() {
        int index = 1; // default
        mPreIndex = 1;
        index = mKJFBookSetting.getPictureSize();
        Logger.logInfo(TAG, "Call KJFBookViewSetting.getPictureSize(), Return:",
                String.valueOf(index));
        // mPreIndex is set before the button is checked, so the listener call caused by checking
        // it sees no change and writes nothing.
        mPreIndex = index;
        setRadioButtonIndex(index);
    }
    
    /**
     * Sets the radio button index
     * @param index
     */
    private void setRadioButtonIndex(int index){
        switch (index) {
        case 0:
            mRadioButton = (RadioButton) getViewById(ViewIds.picture_size_option_first);
            break;
        case 1:
            mRadioButton = (RadioButton) getViewById(ViewIds.picture_size_option_second);
            break;
        // Any stored value other than 0 or 1 checks the first button.
        default:
            mRadioButton = (RadioButton) getViewById(ViewIds.picture_size_option_first);
            break;
        }
        mRadioButton.setChecked(true);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton btn = (RadioButton)group.findViewById(checkedId);
        // Each button's tag holds its index as text; tag 0 maps to 0 and any other tag to 1, so a
        // tag of 2 would also be stored as 1.
        int radioIdx = Integer.valueOf(btn.getTag().toString());
        int param;
        if(radioIdx == 0){
            param = 0;
        }else{
            param = 1;
        }
        if (mPreIndex == param) {
            // The setting is unchanged, do nothing.
            return;
        }

        boolean returnValue = false;
        try {
            returnValue = mKJFBookSetting.setPictureSize(param);

        } catch (SQLiteFullException e) {
            mDialogType = true;
            Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.setPictureSize(),Exception");
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.setPictureSize(),Exception");
        }
        Logger.logInfo(TAG, "Call KJFBookViewSetting.setPictureSize(),Param:",
                param, ",Return:", String.valueOf(returnValue));

        if(!returnValue){
            // The dialog is built once and reused; only its message changes with each failure.
            if (mDialog == null) {
                mDialog = createDialog();
            }

            if(mDialogType){
                mDialog.setMessage(getString(StringIds.storage_full_message));
            }else{
                mDialog.setMessage(getString(StringIds.setting_failed_message));
            }
            // The flag is cleared after each use so a later failure of another kind does not reuse
            // the storage-full message.
            mDialogType = false;
            mDialog.show();
        }else{
            mPreIndex = param;
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A dialog still on screen is closed as the activity goes away, and its dismiss listener
        // then checks the mPreIndex button again.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        mDialog = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        initView();
    }
}
