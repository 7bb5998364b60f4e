/*
 * Shows a slider that switches bold text for the book screen on or off and saves each change
 * through mKJFBookSetting. onResume loads the stored value into both the slider and mPrevalue.
 * onStateChanged writes a new value; if the save fails, it shows a dialog whose button or
 * dismissal moves the slider back to mPrevalue. Releasing the back key first saves any unsaved
 * slider state and then sets isBackKeyUp, which makes later state changes skip saving until
 * onResume clears the flag.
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

/**
 * 太字機能設定画面.
 *
 */
public class BoldSettings extends BookSettingActivity implements SliderCheckBox.StateChangeListener {
    /**
     * クラス名.
     */
    private static final String TAG = "BoldSettings";

    /**
     * スライダー ボタン.
     */
    private SliderCheckBox mButtonView;

    /**
     * 説明.
     */
    private TextView mSummary;

    /**
     * 現在値.
     */
    private boolean mPrevalue = false;

    /**
     * 情報ダイアログ.
     */
    private AlertDialog mDialog;

    /**
     * データ不足に対するフラグ true.データ不足 false.その他.
     */
    private boolean mDialogType;

    /**
     * 戻るキー押下状態に対するフラグ.
     */
    private boolean isBackKeyUp = false;

    /**
     * createDialog.
     * @return dialog
     */
    private AlertDialog createDialog() {

        // Built lazily on the first failure and then reused; onStateChanged sets its message
        // before each show.
        AlertDialog dialog = new CommonDialogBuilder(this).setTitle(getString(ResourceIds.StringIds.boldErrorTitle))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(ResourceIds.StringIds.boldErrorButtonLabel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // 保持している前回値を設定
                        mButtonView.setChecked(mPrevalue);
                    }
                }).setCancelable(false).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {
                // Dismissal also restores the last saved value, so the slider never keeps a value
                // that was not stored.
                mButtonView.setChecked(mPrevalue);
            }
        });
        return dialog;
    }

    /**
     * onCreate. レイアウト定義、初期化処理
     * @param savedInstanceState Bundle型　セーブインスタンス
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 太字設定スライダー
        setBody(ResourceIds.LayoutIds.boldSettings);
        mButtonView = (SliderCheckBox) getViewById(ResourceIds.ViewIds.sliderButton);
        // Slider changes arrive at onStateChanged, which this class implements.
        mButtonView.setOnSeekBarChangeListener(this);

        // サマリ文言表示部
        mSummary = (TextView) getViewById(ResourceIds.ViewIds.summaryText);
        mSummary.setText(ResourceIds.StringIds.boldSummary);
    }

    /**
     * onDestroy.
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // エラーダイアログの解放
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    /**
     * onKeyUp. 戻るボタン押下状態による挙動
     * @param keyCode キーコード
     * @param event キーイベント
     * @return 実行結果
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean sliderState = this.mButtonView.isChecked();
            // onStateChanged is called only when the slider differs from the stored value;
            // isBackKeyUp is still false at that moment, so the save goes through.
            if (this.mKJFBookSetting.getBold() != sliderState) {
                onStateChanged(sliderState);
            }
            isBackKeyUp = true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * onResume. 現在値の設定
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // mPrevalue and the slider both start from the stored value, which is what a failure rolls
        // back to.
        boolean prevalue = mKJFBookSetting.getBold();
        Logger.logInfo(TAG, "Call KJFBookViewSetting.getBold(), Return:", String.valueOf(prevalue));
        mPrevalue = prevalue;
        mButtonView.setChecked(prevalue);
        isBackKeyUp = false;
    }

    /**
     * onStateChanged. スライダ状態が変化された場合.
     * @param state スライダ状態
     * @see jp.co.welrirel.exapps.tools.view.SliderCheckBox.StateChangeListener#onStateChanged(boolean)
     */
    @Override
    public void onStateChanged(final boolean state) {
        boolean isCheck = false;
        try {
            // An unchanged value returns early with no save and no dialog.
            if (mKJFBookSetting.getBold() == state) {
                // 変化無し
                return;
            }

            // Once the back key is released, further changes are ignored and neither saved nor
            // reported until onResume resets the flag.
            if (isBackKeyUp) {
                //戻るボタン押下状態の場合は太字状態設定処理済
                return;
            }
            // 書籍画面の太字状態の設定をする
            isCheck = mKJFBookSetting.setBold(state);
        } catch (SQLiteFullException e) {
            // DB容量不足を表示
            this.mDialogType = true;
            // mDialogType selects the database-full message; it is reset right after the dialog
            // message is chosen.
            Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.setBold()," + "Exception:");
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.setBold()," + "Exception:");
        }
        Logger.logInfo(TAG, "Call KJFBookViewSetting.setBold()," + "Param:", String.valueOf(state), ",Return:",
                String.valueOf(isCheck));

        // 失敗時ダイアログを設定（作成）して前の値の待ち受けをする。
        if (!isCheck) {
            // mPrevalue changes only after a successful save, so a failure always rolls back to
            // the last value that was stored.
            if (mDialog == null) {
                mDialog = this.createDialog();
            }
            if (mDialogType) {
                mDialog.setMessage(this.getString(ResourceIds.StringIds.boldDatabaseFullMessage));
            } else {
                mDialog.setMessage(this.getString(ResourceIds.StringIds.boldFailedMessage));
            }
            mDialogType = false;
            mDialog.show();
        } else {
            // 変化時に記憶
            mPrevalue = state;
        }
    }
}
