/*
 * Shows one on/off slider for the vibration setting and keeps it in step with the value stored
 * through mKJFBookSetting. onResume loads the stored value into both the slider and mPreValue.
 * Slider changes reach onStateChanged, which saves them; when a save fails it shows an error
 * dialog whose OK and dismiss handlers put the slider back to mPreValue. A back-key release first
 * saves any slider state that differs from the stored value, then sets isBackKeyUp, which blocks
 * further saves until the next onResume.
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
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.util.ResourceIds;

import app.log.Logger;

/***********************************************************************
 * サブクラス：振動設定 <BR>
 * 本クラスは、ツールアプリの振動設定クラス
 * です。
 *
 */
public class SubVibration
			extends	BookSettingActivity
			implements SliderCheckBox.StateChangeListener {

	/** 前回設定値 */
	private boolean 			mPreValue = true;

	/** 振動設定用ボタン */
	private SliderCheckBox mButtonView;

	/** 設定概要 */
	private TextView mSummary;

	/** エラーダイアログ */
	private AlertDialog mDialog;

	/** 空き容量不足フラグ */
	private boolean mDialogType;

	/**ログタグ*/
	private static final String TAG = "SubVibration";
	
	/**BackKeyUpのトラッキングをする為の変数*/
	private boolean isBackKeyUp = false;
	
	/**
	 * コンストラクタ
	 */
	public SubVibration() {}

	/**
	 * エラーダイアログ作成
	 *
	 * @return エラーダイアログ
	 */
	private AlertDialog createDialog() {
		CommonDialogs.CommonDialogBuilder builder = new CommonDialogs.CommonDialogBuilder(this);

		// タイトル
		builder.setTitle(getString(ResourceIds.StringIds.errorTitle));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// OKボタン
		builder.setPositiveButton(getString(ResourceIds.StringIds.okButton), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Puts the slider back to the last value known to be stored, so a failed save does
				// not leave it showing an unsaved state.
				mButtonView.setChecked(mPreValue);
			}
		});

		// Back and outside touches cannot close the dialog, so it closes through OK or the dismiss
		// in onDestroy.
		builder.setCancelable(false);

		AlertDialog dialog = builder.create();
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				// ダイアログ終了時は前回値に戻す
				mButtonView.setChecked( mPreValue );
			}
		});

		return dialog;

	}

	/**
	 * 画面生成時に呼び出されます。
	 * <p>
	 * 本メソッドは、振動設定画面を表示します。
	 *
	 * @param savedInstanceState 保存された状態
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBody(ResourceIds.LayoutIds.onOffSetting);

		// 振動設定有効/無効ボタン
		mButtonView = (SliderCheckBox)getViewById(ResourceIds.ViewIds.sliderCheckBox);
		mButtonView.setOnSeekBarChangeListener( this );
		
		// 振動設定ステータステキスト
		mSummary = (TextView)getViewById(ResourceIds.ViewIds.summary);
		mSummary.setText(ResourceIds.StringIds.vibrationSummary);
	}

	/* ****************************************************************** */
	/* ライフサイクル */
	/* ****************************************************************** */

	/**
	 * アクティビティ終了時に呼び出されます。
	 */
	protected void onDestroy(){
		super.onDestroy();

		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}

		mDialog = null;
	}

	/* ****************************************************************** */
	/* イベント */
	/* ****************************************************************** */

	/*
	 * (非 Javadoc)
	 * ボタン押下リスナ。
	 * publicにしないとエラーになります。
	 * @see android.app.Activity#onKeyUp(int,
	 *		android.view.KeyEvent)
	 */
	public boolean onKeyUp(int nKeyCode, KeyEvent event) {
		// 戻るキーの場合
		if (nKeyCode == KeyEvent.KEYCODE_BACK) {
			 boolean isSaved = false;
			 try{
				 // If this read throws, isSaved stays false and the slider value is saved anyway.
				 isSaved = (mKJFBookSetting.getVibration() == mButtonView.isChecked());
			 }catch(Exception e){
				 Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.getVibration(),Exception");
			 }
			 if(!isSaved){
				 // This runs before isBackKeyUp is set, because onStateChanged returns without
				 // saving once that flag is true. Example: stored off, slider on gives isSaved
				 // false, then onStateChanged(true), then setVibration(true).
				 onStateChanged(mButtonView.isChecked());
			 }
			 isBackKeyUp = true;
		}

		return super.onKeyUp(nKeyCode, event);
	}


	/**
	 * @see android.app.Activity#onResume()
	 */
	protected void onResume() {
		super.onResume();
		
		// Defaults to on, so if the read fails the slider is shown checked and mPreValue becomes
		// true.
		boolean result = true;
		try{
			result = mKJFBookSetting.getVibration();
		}catch(SQLiteFullException e){
			if(null == mDialog){
				mDialog = createDialog();
			}

			mDialog.setMessage(getString(ResourceIds.StringIds.storageFullMessage));
			mDialog.show();
			
			Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.getVibration(),Exception");
		}catch(Exception e){
			Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.getVibration(),Exception");
		}
		
		Logger.logInfo(TAG, "Call KJFBookViewSetting.getVibration(), Return:", result);

		mPreValue = result;
		mButtonView.setChecked( result );
		
		// Turns saving back on after an earlier back-key press.
		isBackKeyUp = false;
	}

	/**
	 * 状態が変更されたときに呼び出されます。
	 */
	@Override
	public void onStateChanged( boolean state ) {
		boolean result = false;
		try{
			// 設定値に変化がない場合、または戻るキー押下後は何もしない
			if(mKJFBookSetting.getVibration() == state || isBackKeyUp){
				return;
			}
			result = mKJFBookSetting.setVibration(state);
		}catch(SQLiteFullException e){
			// Picks the storage-full message below. The flag is reset after use, so a later
			// failure of another kind gets the generic message.
			mDialogType = true;
			
			Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.setVibration(),Exception");
		}catch(Exception e){
			Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.setVibration(),Exception");
		}
		
		Logger.logInfo(TAG, "Call KJFBookViewSetting.setVibration(),Param:", state, ",Return:" , result);

		if (!result) {
			// 設定失敗時
			if(null == mDialog){
				mDialog = createDialog();
			}

			if(true == mDialogType){
				// 空き容量不足時
				mDialog.setMessage(getString(ResourceIds.StringIds.storageFullMessage));
			}else{
				// その他の失敗時
				mDialog.setMessage(getString(ResourceIds.StringIds.settingFailedMessage));
			}
			mDialogType = false;
			mDialog.show();
		} else {
			// 設定成功時
			mPreValue = state;
		}
	}
}
// EOF
