/*
 * A settings screen that picks the character orientation as a boolean. Each radio button's tag
 * carries its value: "0" means true, "1" means false. mPrevalue holds the last value read or
 * stored, and onCheckedChanged writes a new value only when it differs. A read or write failure
 * shows a shared error dialog. Its OK button and its dismiss listener both re-check the button
 * that matches mPrevalue, which undoes a selection that could not be saved.
 */
package jp.co.welrirel.exapps.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.util.ResourceIds;
import app.log.Logger;

/**
 * 文字方向選択画面クラス.<br>
 * <br>
 *
 */
public class FontDirection extends BookSettingActivity implements RadioGroup.OnCheckedChangeListener {

	/**
	 * ログクラス用タグ.
	 */
    private static final String TAG = "FontDirection";
    /**
     * 選択中のラジオボタン.
     */
    private RadioButton mRadioButton = null;
    /**
     * ラジオグループ.
     */
    private RadioGroup mRadioGroup = null;
    /**
     * 文字方向の直前の設定値を保持する.
     */
    private boolean mPrevalue = true;

    /**
     * The error dialog, created lazily and shared by read and write failures. onDestroy sets it
     * back to null.
     */
    private AlertDialog mDialog = null;
    /**
     * ダイアログ 処理別分岐用フラグ true : setCharctorOrientation error，
     * false：setCharctorOrientation 否認
     */
    private boolean mDialogType = false;

    /**
	 * ダイアログ生成.<br>
	 * <br>
	 *
	 * @return ダイアログ
	 *
	 */
	private AlertDialog createDialog() {
		// Only one ok button is given and the dialog is not cancelable, so the restore logic runs
		// when that button is pressed.
		AlertDialog alertDialog = new CommonDialogs.CommonDialogBuilder(this)
        .setTitle(getString(ResourceIds.StringIds.error_title))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(getString(ResourceIds.StringIds.ok), new DialogInterface.OnClickListener() {

            /**
			 * ダイアログボタンのクリックを処理.<br>
			 * 
			 * @param dialog 本ERRORダイアログ
			 * @param which 押されたボタン
			 */
			public void onClick(DialogInterface dialog, int which) {
				// ダイアログ表示前の選択状態に戻す
				if (mPrevalue == true) {
					// Re-checking the previous button fires onCheckedChanged, which returns at
					// once because the value equals mPrevalue.
					mRadioButton = (RadioButton) getViewById(ResourceIds.ViewIds.direction_default);
				} else {
					mRadioButton = (RadioButton) getViewById(ResourceIds.ViewIds.direction_alternate);
				}
				mRadioButton.setChecked(true);
			}
		}).setCancelable(false)
		.create();

		// Pressing OK also dismisses the dialog, so this runs after onClick as well. By then the
		// button is already checked again.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			/**
			 * ダイアログが消されたときに選択状態を戻す.<br>
			 * 
			 * @param dialog 消されたダイアログ
			 */
			public void onDismiss(DialogInterface dialog) {
				if (mPrevalue == true) {
					mRadioButton = (RadioButton) getViewById(ResourceIds.ViewIds.direction_default);
				} else {
					mRadioButton = (RadioButton) getViewById(ResourceIds.ViewIds.direction_alternate);
				}
				mRadioButton.setChecked(true);
			}
		});

		return alertDialog;
	}

    /**
	 * viewを表示.<br>
	 * <br>
	 *
	 */
	private void initView() {
		// True, the default direction, is kept if the read fails.
		boolean ret = true;
		mPrevalue = true;
		try {
			ret = mKJFBookSetting.getCharctorOrientation();
		} catch (SQLiteFullException error) {
			if (mDialog == null) {
				mDialog = createDialog();
			}
			mDialog.setMessage(getString(ResourceIds.StringIds.error_db_full));
			mDialog.show();
			Logger.logErrorWithThrowable(TAG, error,  "KJFBookViewSetting.getCharctorOrientation(),Exception");
		} catch (Exception error) {
			Logger.logErrorWithThrowable(TAG, error, "KJFBookViewSetting.getCharctorOrientation(),Exception");
		}
		Logger.logInfo(TAG, "Call KJFBookViewSetting.getCharctorOrientation(),Return:", ret);

		if (ret == true) {
			mRadioButton = (RadioButton) getViewById(ResourceIds.ViewIds.direction_default);
		} else {
			mRadioButton = (RadioButton) getViewById(ResourceIds.ViewIds.direction_alternate);
		}
		// This is set before setChecked so the change listener finds no difference and does not
		// write the value back.
		mPrevalue = ret;
		mRadioButton.setChecked(true);
	}

	/**
	 * ラジオボタンの変更を処理する.<br>
	 * <br>
	 *
	 * @param group 本RadioGroup
	 * @param checkedId 選択されたRadioButton
	 *
	 */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    	
    	// The direction is taken from the checked button's tag, not from its id. A tag other than
    	// 0 or 1 leaves ret at true.
    	RadioButton rb =  (RadioButton) getViewById(checkedId);
    	
		int index = Integer.valueOf(rb.getTag().toString());
		boolean ret = true;

		if (index == 0) {
			ret = true;
		} else if (index == 1) {
			ret = false;
		}

		// This returns for programmatic checks from initView and from the dialog handlers, as well
		// as for a reselected value.
		if (mPrevalue == ret) {
			return;
		}
		
		boolean result;
		try {
			result = mKJFBookSetting.setCharctorOrientation(ret);
		} catch (SQLiteFullException error) {
			// This flag only chooses the database-full message. It is cleared after the dialog is
			// shown.
			mDialogType = true;
			Logger.logErrorWithThrowable(TAG, error, "KJFBookViewSetting.setCharctorOrientation(),Exception");
			result = false;
		} catch (Exception error) {
			Logger.logErrorWithThrowable(TAG, error, "KJFBookViewSetting.setCharctorOrientation(),Exception");
			result = false;
		}
		Logger.logInfo(TAG, "Call KJFBookViewSetting.setCharctorOrientation()," ,"Param:", ret,",Return:",result);

		// On failure, mPrevalue stays at the old value so the dialog handlers can restore the old
		// button.
		if (result != true) {
			if (mDialog == null) {
				mDialog = createDialog();
			}
			if (mDialogType == true) {
				mDialog.setMessage(getString(ResourceIds.StringIds.error_db_full));
			} else {
				mDialog.setMessage(getString(ResourceIds.StringIds.error_setting_failed));
			}
			mDialogType = false;
			mDialog.show();
		} else {
			// 設定値を保持する
			mPrevalue = ret;
		}
	}

    /**
     * 初期化.<br>
     * <br>
     *
     * @param savedInstanceState savedInstanceState
     *
     */
    public void onCreate(Bundle savedInstanceState) {
        // The listener is attached here, before onResume first checks a button.
        super.onCreate(savedInstanceState);
		// レイアウトを設定する
        setBody(ResourceIds.LayoutIds.font_direction);
        // UI部品であるラジオボタングループを取得する
        mRadioGroup = (RadioGroup) getViewById(ResourceIds.ViewIds.radio_group);
		// チェンジリスナを設定する
        mRadioGroup.setOnCheckedChangeListener(this);
    }

	/**
	 * ダイアログ破棄.<br>
	 * <br>
	 *
	 */
	protected void onDestroy() {
		// The dialog is dismissed if it is showing and then dropped, so it is rebuilt if it is
		// needed again.
		super.onDestroy();
		// ダイアログを破棄する
		if (mDialog != null && mDialog.isShowing() == true) {
			mDialog.dismiss();
		}
		mDialog = null;
	}

	/**
	 * オーバーライドメソッド.<br>
	 *
	 */
	protected void onResume() {
		// The stored value is read again on every resume, so the screen follows changes made
		// elsewhere.
		super.onResume();

		// 画面初期化設定を行う
		initView();
	}
}
