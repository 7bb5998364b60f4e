/*
 * Shows a single slider check box that turns column composing on or off in the book setting held
 * by mKJFBookSetting, where a stored 1 means on and any other value means off. onResume reads the
 * stored value into the box and into mPrevalue. Each state change from the slider goes to
 * onStateChanged, which writes only when the value differs; a failed write shows an error dialog
 * whose OK button puts the box back to mPrevalue. A back key release first writes any pending
 * difference, then sets isBackKeyUp so later state changes write nothing until the next onResume.
 */
package jp.co.welrirel.exapps.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.exapps.tools.view.SliderCheckBox;
import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.StringIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;

import app.log.Logger;

/**
 * 段組み表示設定画面
 */
public class ColumnsDisplay extends BookSettingActivity implements SliderCheckBox.StateChangeListener {

    /**
     * タグ
     */
    private static final String TAG = "ColumnsDisplay";

    private SliderCheckBox      mButtonView;

    private TextView            mSummary;

    /**
     * Last value known to be stored: read in onResume, updated only after a successful write, and
     * used by the error dialog to undo the box.
     */
    private boolean             mPrevalue    = false;

    private AlertDialog         mDialog;

    /**
     * When true, onStateChanged returns without writing; set on back key release and cleared again
     * in onResume.
     */
    private boolean             isBackKeyUp  = false;

    /**
     * ダイアログの作成.
     * 
     * @return ダイアログ（AlertDialog）
     */
    private AlertDialog createDialog() {
        // Built once on the first failed write and reused; it cannot be cancelled, so the only way
        // out is OK, which reverts the box.
        return new AlertDialog.Builder(ColumnsDisplay.this)
                .setTitle(getString(StringIds.errorTitle))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(StringIds.settingFailedMessage)
                .setPositiveButton(getString(StringIds.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                /* 変更前の状態に戻す */
                                mButtonView.setChecked(mPrevalue);
                            }
                        }).setCancelable(false).create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBody(LayoutIds.columnsDisplay);
        mButtonView = (SliderCheckBox) getViewById(ViewIds.columnsSlider);
        mButtonView.setOnSeekBarChangeListener(this);
        mSummary = (TextView) getViewById(ViewIds.columnsSummary);
        mSummary.setText(StringIds.columnsDisplaySummary);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                try {
                    // Compares the stored value with the box and, on a mismatch, calls
                    // onStateChanged now, before isBackKeyUp is set below, because once it is set
                    // that method returns without writing.
                    int appValue = mKJFBookSetting.getColumnComposing();// 取得
    
                    if (intConverBoolean(appValue) != mButtonView.isChecked()) {
                        onStateChanged(mButtonView.isChecked());
                    }
                } catch (Exception e) {
                    Logger.logErrorWithThrowable(TAG, e,
                            "KJFBookViewSetting.getColumnComposing(),Exception:");
                }
                isBackKeyUp = true;
                break;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        int appValue = 0;
        try {
            // 表示方法を取得する(１：段組)
            int intValue = mKJFBookSetting.getColumnComposing();
            appValue = intValue;
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e,
                    "KJFBookViewSetting.getColumnComposing(),Exception:");
            // A failed read falls back to 1, so the box is shown as checked.
            appValue = 1;
        }
        Logger.logInfo(TAG, "Call KJFBookViewSetting.getColumnComposing(), Return:",
                String.valueOf(appValue));
        // mPrevalue is set before the box so that a failed write later restores this value.
        mPrevalue = intConverBoolean(appValue);
        mButtonView.setChecked(mPrevalue);// 設定
        isBackKeyUp = false;
    }

    @Override
    public void onStateChanged(boolean state) {
        int intValue = 0;
        boolean booleanValue = false;
        try {
            // 表示方法を取得する(１：段組)
            intValue = mKJFBookSetting.getColumnComposing();
            int setValue = booleanConverInt(state);
            // No write when the stored value already matches: stored 1 with state true gives
            // setValue 1 and returns here, with no log and no dialog; nothing is written either
            // once the back key has been released.
            if (intValue == setValue || isBackKeyUp) {
                return;
            }
            booleanValue = mKJFBookSetting.setColumnComposing(setValue);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e,
                    "KJFBookViewSetting.setColumnComposing(),Exception:");
            booleanValue = false;
        }
        Logger.logInfo(TAG, "Call KJFBookViewSetting.setColumnComposing(),Param:",
                String.valueOf(state), ",Return:",
                String.valueOf(booleanValue));
        // A false return and an exception both lead to the dialog, and mPrevalue keeps its old
        // value so OK can undo the box.
        if (booleanValue) {
            mPrevalue = state;
        } else {
            if (mDialog == null) {
                mDialog = createDialog();
            }
            mDialog.show();
        }
    }

    /**
     * booleanをintに変換する。
     * 
     * @param b
     *            boolean
     * @return int
     */
    private int booleanConverInt(boolean b) {
        int ret = 0;
        if (b) {
            ret = 1;
        }
        return ret;
    }

    /**
     * intをboolenに変換する。
     * 
     * @param i
     *            int
     * @return boolean
     */
    private boolean intConverBoolean(int i) {
        boolean ret = false;
        // Only exactly 1 maps to true; 0, 2 or -1 all give false.
        if (i == 1) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }
}
