/*
 * Lets the user choose a small, medium or large cover size, stored in mKJFBookSetting as 0, 1 or
 * 2, through a radio group. onResume reads the stored size into mPreIndex and checks the matching
 * button. The group listener writes a new size only when it differs from mPreIndex, and moves
 * mPreIndex forward only on success. Every failed write, and a read that hits a full database,
 * shows one shared error dialog. Its message reports either full storage or a general failure, and
 * its OK button checks the button for mPreIndex again.
 */
package jp.co.welrirel.exapps.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.StringIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;

import app.log.Logger;

/**
 * 表紙サイズ設定画面
 */
public class CoverSizeSettings extends BookSettingActivity {

    /**
     * タグ
     */
    private static final String TAG = "CoverSizeSettings";

    /** ラジオボタンのグループ変数 */
    private RadioGroup          mCoverSizeSettingsRadioGroup;

    /** ラジオボタン変数 */
    private RadioButton         mRadioButton;

    /** エラーダイアログ */
    private AlertDialog         mDialogError   = null;

    /**
     * 変更前のラジオボタンの値
     */
    private int                 mPreIndex      = 0;

    /** 容量不足エラーかどうか */
    private boolean             mDialogType;

    /**
     * エラーダイアログの作成.
     * 
     * @return ダイアログ（AlertDialog）
     */
    private AlertDialog createErrorDialog() {
        // Created without a message; each caller sets the message before showing it. OK re-checks
        // the button for mPreIndex, which after a failed write is still the last stored size, so
        // the listener sees no change and writes nothing.
        return new AlertDialog.Builder(CoverSizeSettings.this)
                .setTitle(getString(StringIds.errorTitle))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(StringIds.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                setRadioButtonIndex(mPreIndex);
                            }
                        }).setCancelable(false).create();
    }

    /**
     * ラジオボタンの初期設定.
     */
    private void initCoverSize() {
        int appValue = 0;
        try {
            appValue = mKJFBookSetting.getCoverSize();
        } catch (SQLiteFullException e) {
            if (mDialogError == null) {
                mDialogError = createErrorDialog();
            }
            // Shown before mPreIndex is set below, so when OK is tapped it restores the button for
            // the fallback size 0.
            mDialogError.setMessage(getString(StringIds.storageFullMessage));
            mDialogError.show();
            Logger.logErrorWithThrowable(TAG, e,
                    "KJFBookViewSetting.getCoverSize(),Exception");
            appValue = 0;
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e,
                    "KJFBookViewSetting.getCoverSize(),Exception");
            // Any other read failure falls back to small without a dialog.
            appValue = 0;
        }
        Logger.logInfo(TAG, "Call KJFBookViewSetting.getCoverSize(), Return:",
                String.valueOf(appValue));
        // mPreIndex must be set before the button is checked, because a change of selection fires
        // the listener, which returns early when the index matches. A stored value outside 0 to 2,
        // such as 5, checks small, so setIndex 0 is compared with mPreIndex 5 and 0 is written.
        mPreIndex = appValue;
        setRadioButtonIndex(appValue);
    }

    /**
     * 引数のインデックスに応じたラジオボタンを選択する.
     * 
     * @param index
     *            インデックス
     */
    private void setRadioButtonIndex(int index) {
        // Indices outside 0 to 2 fall back to the small button.
        switch (index) {
            case 0:
                mRadioButton = (RadioButton) getViewById(ViewIds.coverSizeSmall);
                break;
            case 1:
                mRadioButton = (RadioButton) getViewById(ViewIds.coverSizeMedium);
                break;
            case 2:
                mRadioButton = (RadioButton) getViewById(ViewIds.coverSizeLarge);
                break;
            default:
                mRadioButton = (RadioButton) getViewById(ViewIds.coverSizeSmall);
                break;
        }
        mRadioButton.setChecked(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBody(LayoutIds.coverSizeSettings);
        mCoverSizeSettingsRadioGroup = (RadioGroup) getViewById(ViewIds.coverSizeRadioGroup);
        // The listener is attached before onResume, so the first check of a button already runs
        // through it.
        setOnCheckedChangeListener();
    }

    @Override
    protected void onDestroy() {
        // Closes an error dialog that is still showing so it does not outlive the activity.
        if (mDialogError != null && mDialogError.isShowing()) {
            mDialogError.dismiss();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initCoverSize();
    }

    /**
     * ラジオボタン選択リスナーの設定.
     */
    protected void setOnCheckedChangeListener() {
        if (mCoverSizeSettingsRadioGroup != null) {
            mCoverSizeSettingsRadioGroup
                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group,
                                int checkedId) {
                            // Maps the checked button to a size; any other id counts as small.
                            int setIndex = 0;
                            if (checkedId == ViewIds.coverSizeMedium) {
                                setIndex = 1;
                            } else if (checkedId == ViewIds.coverSizeLarge) {
                                setIndex = 2;
                            } else {
                                setIndex = 0;
                            }

                            // Choosing the size already stored writes nothing, and this includes
                            // the re-check done by the dialog's OK.
                            if (mPreIndex == setIndex) {
                                return;
                            }
                            boolean saved = false;
                            try {
                                saved = mKJFBookSetting.setCoverSize(setIndex);
                            } catch (SQLiteFullException e) {
                                // Records full storage so the dialog below shows the storage
                                // message; the flag is reset before the dialog is shown, so a
                                // later failure starts out as a general one.
                                mDialogType = true;
                                Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.setCoverSize(),Exception");
                                saved = false;
                            } catch (Exception e) {
                                Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.setCoverSize(),Exception");
                                saved = false;
                            }
                            Logger.logInfo(TAG, "Call KJFBookViewSetting.setCoverSize(),Param:",
                                    setIndex, ",Return:",
                                    String.valueOf(saved));
                            // A false return is handled the same as an exception: the radio stays
                            // on the new choice until OK is tapped, and mPreIndex keeps the old
                            // size.
                            if (saved == false) {
                                if (mDialogError == null) {
                                    mDialogError = createErrorDialog();
                                }
                                if (mDialogType) {
                                    mDialogError
                                            .setMessage(getString(StringIds.storageFullMessage));
                                } else {
                                    mDialogError
                                            .setMessage(getString(StringIds.settingFailedMessage));
                                }
                                mDialogType = false;
                                mDialogError.show();
                            } else {
                                // Only a successful write moves mPreIndex, which is the value OK
                                // reverts to.
                                mPreIndex = setIndex;
                            }
                        }
                    });
        }
    }
}
