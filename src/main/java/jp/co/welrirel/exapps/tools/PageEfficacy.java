/*
 * A settings screen with three radio buttons that choose the stored page turning effect, each with
 * a preview image. Three parallel arrays line up by button index: mButtonIds gives the view,
 * mImageIds the preview and mEfficacyIds the value stored. onResume reads the stored value, finds
 * its index and checks that button. A user change writes the mapped value and records the index in
 * mPreIndex. A failed write shows a shared error dialog whose OK and dismiss callbacks check the
 * mPreIndex button again.
 */
package jp.co.welrirel.exapps.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs.CommonDialogBuilder;
import jp.co.welrirel.util.ResourceIds.DrawableIds;
import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.StringIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;

import app.log.Logger;

public class PageEfficacy extends BookSettingActivity {
    
    private static final String TAG = "PageEfficacy";
    /**
     * Through mEfficacyIds this value matches the second button, which is checked when reading the
     * stored effect fails.
     */
    private static final int DEFAULT_EFFICACY_ID = 3;
    private Integer[] mImageIds = {DrawableIds.page_effect_image_first, DrawableIds.page_effect_image_second,
            DrawableIds.page_effect_image_third};
    /**
     * These are the stored values for the first, second and third buttons. They are not in button
     * order: index 1 stores 3 and index 2 stores 2.
     */
    private Integer[] mEfficacyIds = {1, 3, 2};
    private Integer[] mButtonIds = {ViewIds.page_effect_button_first, ViewIds.page_effect_button_second,
            ViewIds.page_effect_button_third};
    private RadioGroup mRadioGroup;
    private int mPreIndex = 0;
    private ImageView mImage;
    private boolean mDialogType;
    private AlertDialog mDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBody(LayoutIds.page_efficacy);

        // First setting
        mRadioGroup = (RadioGroup) getViewById(ViewIds.radio_group);
        mImage = (ImageView) getViewById(ViewIds.page_effect_image);
        mRadioGroup.setOnCheckedChangeListener(mOnChangeListener);
    }

    private RadioGroup.OnCheckedChangeListener mOnChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Index of the checked button; the first one if none matches
            int index = 0;
            for (int i = 0; i < mButtonIds.length; ++i) {
                if (mButtonIds[i] == checkedId) {
                    index = i;
                }
            }
            // Example: checking the third button gives index 2 and stores 2; checking the second
            // gives index 1 and stores 3.
            int param = mEfficacyIds[index];
            // This compares indices, not stored values. initialize sets mPreIndex before calling
            // check, so the listener call that check causes returns here.
            if (mPreIndex == index) {
                // The setting is unchanged, do nothing.
                return;
            }
            boolean returnValue = false;
            try {
                returnValue = mKJFBookSetting.setPageEffect(param);
            } catch (SQLiteFullException e) {
                mDialogType = true;
                Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.setPageEffect(),Exception");
            } catch (Exception e) {
                Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.setPageEffect(),Exception");
            }
            Logger.logInfo(TAG, "call the method \"setPageEffect\". ", "---param:", param,
                    "  return:", returnValue);

            // The preview changes only after a successful write, so on failure it keeps showing
            // the stored effect while the dialog restores the button.
            if (returnValue) {
                mPreIndex = index;
                mImage.setImageResource(mImageIds[index]);
            } else {
                if (mDialog == null) {
                    mDialog = createDialog();
                }

                if(mDialogType){
                    mDialog.setMessage(getString(StringIds.storage_full_message));
                }else{
                    mDialog.setMessage(getString(StringIds.setting_failed_message));
                }
                // The flag is cleared after each use so the next failure chooses its message
                // again.
                mDialogType = false;
                mDialog.show();
            }
        }
    };


    /**
     * create dialog
     * 
     * @return AlertDialog
     */
    private AlertDialog createDialog() {
        AlertDialog dialog = new CommonDialogBuilder(this)
                .setTitle(getString(StringIds.setting_error_title))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(StringIds.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mPreIndex < mButtonIds.length) {
                                    ((RadioButton) getViewById(mButtonIds[mPreIndex])).setChecked(true);
                                }
                            }
                        }).setCancelable(false).create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mPreIndex < mButtonIds.length) {
                    ((RadioButton) getViewById(mButtonIds[mPreIndex])).setChecked(true);
                }
            }
        });
        return dialog;
    }

    /**
     * Reads the stored page effect and checks the matching radio button.
     */
    private void initialize() {
        int param = DEFAULT_EFFICACY_ID;
        // Holds a stored value, not an index; it is replaced below when the stored effect matches
        // a button. Until then the dialog callbacks have no button to check again.
        mPreIndex = DEFAULT_EFFICACY_ID;

        try {
            param = mKJFBookSetting.getPageEffect();
        } catch (SQLiteFullException e) {
            if (mDialog == null) {
                mDialog = createDialog();
            }
            mDialog.setMessage(getString(StringIds.storage_full_message));
            mDialog.show();
            Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.getPageEffect(),Exception");
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.getPageEffect(),Exception");
        }
        Logger.logInfo(TAG, "call the method \"getPageEffect\". ---return:", param);
        int i = 0;
        int id = -1;
        // Stored values are unique, so at most one index matches. A value outside 1, 3 and 2
        // leaves id at -1, so the screen stays as it was and mPreIndex keeps the default.
        for (i = 0; i < mEfficacyIds.length; ++i) {
            if (mEfficacyIds[i] == param) {
                id = i;
            }
        }
        if(id != -1){
            mPreIndex = id;
            mImage.setImageResource(mImageIds[id]);
            mRadioGroup.check(mButtonIds[id]);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A dialog still on screen is closed as the activity goes away, and the reference is
        // dropped.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        mDialog = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        initialize();
    }
}
