/*
 * On/off screen for opening the menu by tap, stored through getOpenMenuByTap and setOpenMenuByTap
 * on mKJFBookSetting. onResume copies the stored value into mFlag, mPreIndex and the slider.
 * onStateChanged saves only when the new state differs from mPreIndex, and a failed save shows an
 * error dialog whose OK button puts the slider back to mPreIndex. A back-key release first saves a
 * slider state that differs from mPreIndex, then sets isBackKeyUp so nothing more is saved until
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

/**
 * タップによるメニュー表示設定
 * 
 */
public class TapMenuActivity extends BookSettingActivity implements SliderCheckBox.StateChangeListener {
	
	/** ログタグ */
	private static final String TAG = "TapMenuActivity";
	
	private SliderCheckBox mSliderCheckBox = null;
	private TextView mSummaryText = null;

	/** DB から取得する値 */
	private boolean mFlag = false;
	
	/** エラー発生ダイアログ */
	private AlertDialog mDialogError = null;
	
	/** 前回値 */
	private boolean mPreIndex = false;

	/** 空き容量不足フラグ */
	private boolean mDialogType;
	
	/** 戻るキー押下フラグ */
	private boolean isBackKeyUp = false;

	/* ****************************************************************** */
	/* 生成 */
	/* ****************************************************************** */

	/**
	 * エラーダイアログを作成します。
	 *
	 * @return エラーダイアログ
	 */
	private AlertDialog createErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// タイトル
		builder.setTitle(getString(ResourceIds.StringIds.errorTitle));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// OKボタン
		builder.setPositiveButton(getString(ResourceIds.StringIds.okButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Puts the slider back to the last value saved without error.
				mSliderCheckBox.setChecked(mPreIndex);
			}
		});

		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * 各コンポーネントを初期化します。
	 */
	private void init() {
		// スライダーチェックボックス
		mSliderCheckBox = (SliderCheckBox)getViewById(ResourceIds.ViewIds.sliderCheckBox);
		mSliderCheckBox.setOnSeekBarChangeListener(this);
		mSummaryText = (TextView)getViewById(ResourceIds.ViewIds.summary);
		// タップ時のメニュー表示設定
		mSummaryText.setText(ResourceIds.StringIds.tapMenuSummary);
	}

	/* ****************************************************************** */
	/* ライフサイクル */
	/* ****************************************************************** */

	/**
	 * 画面生成時に呼び出されます。
	 * <p>
	 * 本メソッドは、タップによるメニュー表示設定画面を表示します。
	 *
	 * @param savedInstanceState 保存された状態
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setBody(ResourceIds.LayoutIds.onOffSetting);

		init();
	}

	/**
	 * アクティビティ終了時に呼び出されます。
	 */
	protected void onDestroy() {
		if (mDialogError != null && mDialogError.isShowing()) {
			mDialogError.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * ボタン押下リスナ。
	 * publicにしないとエラーになります。
	 */
	public boolean onKeyUp(int nKeyCode, KeyEvent event) {

		/** 戻るキーの場合 */
		if (nKeyCode == KeyEvent.KEYCODE_BACK) {
			 // Compares against mPreIndex rather than the stored value. isBackKeyUp is set only
			 // after this call, because onStateChanged ignores changes once that flag is true.
			 if (mPreIndex != mSliderCheckBox.isChecked()) {
				 onStateChanged(mSliderCheckBox.isChecked());
			 }
			 isBackKeyUp = true;
		}

		return super.onKeyUp(nKeyCode, event);
	}


	/**
	 * アクティビティのインスタンスを復帰します。
	 */
	protected void onResume() {
		super.onResume();
		
		try {
			// If the read fails, mFlag keeps its earlier value, which is false on the first
			// resume, and that value is shown.
			mFlag = mKJFBookSetting.getOpenMenuByTap();
		} catch (SQLiteFullException e) {

			if (mDialogError == null) {
				mDialogError = createErrorDialog();
			}

			// 空き容量不足
			mDialogError.setMessage(getString(ResourceIds.StringIds.storageFullMessage));
			mDialogError.show();
			
			Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.getOpenMenuByTap(),Exception");
			
		} catch (Exception e) {
			
			Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.getOpenMenuByTap(),Exception");
		}
		
		mPreIndex = mFlag;
		mSliderCheckBox.setChecked(mFlag);
		
		isBackKeyUp = false;
	}

	/**
	 * 状態が変化された時に呼び出されます。
	 */
	@Override
	public void onStateChanged(boolean state) {
		boolean result = false;
		
		// Example: mPreIndex false, state true, no back press calls setOpenMenuByTap(true). A true
		// result makes mPreIndex true; otherwise the dialog appears and OK puts the slider back to
		// off.
		if (mPreIndex != state && !isBackKeyUp) {
			
			try {
				result = mKJFBookSetting.setOpenMenuByTap(state);
				// This is logged only when the call returns; an exception skips it.
				Logger.logInfo(TAG, "Call KJFBookViewSetting.setOpenMenuByTap(),Param:", state ,
						",Return:", String.valueOf(result));
			} catch (SQLiteFullException e) {
				// Picks the storage-full message below. It is cleared after use, so later failures
				// start from the generic message.
				mDialogType = true;
				Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.setOpenMenuByTap(),Exception");
				
			} catch (Exception e) {
				Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.setOpenMenuByTap(),Exception");
			}
			
			if (!result) {
				if (mDialogError == null) {
					mDialogError = createErrorDialog();
				}

				if (mDialogType) {
					// 空き容量不足時
					mDialogError.setMessage(getString(ResourceIds.StringIds.storageFullMessage));
				} else {
					// その他の失敗時
					mDialogError.setMessage(getString(ResourceIds.StringIds.settingFailedMessage));
				}
				mDialogType = false;
				
				// エラーダイアログ表示
				mDialogError.show();
			} else {
				mPreIndex = state;
			}
			
		}
		
	}
}
// EOF
