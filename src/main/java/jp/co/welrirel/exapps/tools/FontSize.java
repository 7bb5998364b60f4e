/*
 * A font size setting screen. The seek bar's progress is the size minus the minimum size, so its
 * range is 0 to the maximum minus the minimum. Dragging resizes only the preview text. The size is
 * stored when tracking stops or when the back key is released. mPreFontSize holds the last size
 * read or stored. After a failed write, the error dialog puts the preview and the bar back to that
 * size. isBackKeyUp blocks any further writes after a back-key release until the next resume.
 */
package jp.co.welrirel.exapps.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.util.ResourceIds;
import app.log.Logger;

/**
 * フォントサイズ 設定クラス.<br>
 * <br>
 * 
 */
public class FontSize extends BookSettingActivity implements
        SeekBar.OnSeekBarChangeListener {

	/**
     * ログ出力用タグ.
     */
    private static final String TAG = "FontSize";
    /**
     * プレビュー用 TextView.
     */
    private TextView mTextView = null;
    /**
     * シークバー.
     */
    private SeekBar mSeekBar;
    /**
     * 戻るキー押下済みフラグ.
     */
    private boolean isBackKeyUp = false;
    /**
     * 前フォントサイズ.
     */
    private int mPreFontSize = 20;
    /**
     * ダイアログ.
     */
    private AlertDialog mDialog = null;
	/**
     * ダイアログ 処理別分岐用フラグ.
     * true  : setCharctorSize error.
     * false ：setCharctorSize 否認.
     */
    private boolean mDialogType = false;
    
    /**
	 * ダイアログ生成.<br>
	 * <br>
	 * 
	 * @return アラートダイアログ
	 */
	private AlertDialog createDialog() {
		// The OK button and the dismiss listener both restore the preview and the bar. Pressing OK
		// dismisses the dialog, so both run.
		AlertDialog alertDialog = new CommonDialogs.CommonDialogBuilder(this)
				.setTitle(getString(ResourceIds.StringIds.error_title))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(getString(ResourceIds.StringIds.ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// 変更を行う前の状態に戻す
						mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mPreFontSize);
						// The size is converted back to a progress. For example, with a minimum of
						// 12 and a previous size of 20, the progress is 8.
						mSeekBar.setProgress(mPreFontSize - mKJFBookSetting.getMinCharctorSize());
					}
				}).setCancelable(false).create();

		// This restores the state however the dialog is dismissed.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface dialog) {
				// 変更を行う前の状態に戻す
				mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mPreFontSize);
				mSeekBar.setProgress(mPreFontSize - mKJFBookSetting.getMinCharctorSize());
			}
		});

		return alertDialog;
	}

    /**
     * OnCreate.<br>
     * <br>
     * 初期化を行う.
     * 
     * @param savedInstanceState savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState) {
        // The maximum progress is the maximum size minus the minimum size. For example, sizes 12
        // to 40 give a bar of 0 to 28.
        super.onCreate(savedInstanceState);

		// レイアウトを設定する
        setBody(ResourceIds.LayoutIds.font_size);

		// プレビューTextViewを取得する
        mTextView = (TextView) getViewById(ResourceIds.ViewIds.font_size_preview);

		// シークバーを取得する
        mSeekBar = (SeekBar) getViewById(ResourceIds.ViewIds.font_size_seekbar);
		// リスナを設定する
        mSeekBar.setOnSeekBarChangeListener(this);

		// 最大値、2次進捗度の設定を行う
        mSeekBar.setMax(mKJFBookSetting.getMaxCharctorSize() - mKJFBookSetting.getMinCharctorSize());
        // The secondary progress is set to the same value, so it always fills the whole bar.
        mSeekBar.setSecondaryProgress(mKJFBookSetting.getMaxCharctorSize() - mKJFBookSetting.getMinCharctorSize());
    }

    /**
     * 本ページ廃棄.<br>
     * <br>
     * 本ダイアログを廃棄する.
     * 
     */
    protected void onDestroy() {
    	// Any dialog still showing is closed and the reference is cleared.
    	super.onDestroy();

		// アラートダイアログを廃棄する
        if (mDialog != null && mDialog.isShowing() == true) {
            mDialog.dismiss();

        }
        mDialog = null;
    }

    /**
     * 本Activity起動中キー押下時のイベントhandle.
     * 
     * @param keyCode KeyEvent
     * @param event KeyEvent
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// On back-key release, the current bar position is saved first. isBackKeyUp is set only
    	// after that call, so this save goes through, while later stop-tracking calls return
    	// before writing.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.onStopTrackingTouch(mSeekBar);

            isBackKeyUp = true;
        }
        return super.onKeyUp(keyCode, event);
    }

	/**
	 * プログレスの変更を処理する.<br>
	 * 
	 * @param seekBar SeekBar
	 * @param progress 変更されたプログレス
	 * @param fromUser true : ユーザの操作に起因する, false : プログラムによる変更に起因する
	 */
    public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Programmatic setProgress calls from onResume and the dialog arrive with fromUser false.
		// Those callers set the preview text size themselves.
		if (fromUser == true) {
			// ユーザーの操作に起因するプログレス変更の場合、プレビューTextViewに文字サイズを設定する
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (mKJFBookSetting.getMinCharctorSize() + progress));
		}
	}

	/**
	 * トラッキング開始を処理する.<br>
	 * 
	 * @param seekBar SeekBar
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * トラッキング終了を処理する.<br>
	 * 
	 * @param seekBar SeekBar
	 */
    public void onStopTrackingTouch(SeekBar seekBar) {

		// 選択されたフォントサイズを取得する
        int nProgress = seekBar.getProgress() + mKJFBookSetting.getMinCharctorSize();
        // An early return leaves ret unused, so nothing is logged and no dialog appears.
        boolean ret = true;

        // The comparison is made with the size read again from settings, not with mPreFontSize. A
        // size equal to the stored one is not written.
        try {
			//前フォントサイズと比較を行い、同じ場合
        	if (mKJFBookSetting.getCharctorSize() == nProgress) {
				// 何も行ず処理抜け
                return;
            }

			//戻るボタン押下した場合、処理抜け
            if (isBackKeyUp == true) {
                return;
            }
			// 新しいフォントサイズを設定
            ret = mKJFBookSetting.setCharctorSize(nProgress);

        } catch (SQLiteFullException error) {
        	// This flag only chooses the database-full message. It is reset once the dialog is
        	// shown.
        	mDialogType = true;
            Logger.logErrorWithThrowable(TAG, error,  "KJFBookViewSetting.setCharctorSize(),Exception");
            ret = false;
        } catch (Exception error) {
            Logger.logErrorWithThrowable(TAG, error, "KJFBookViewSetting.setCharctorSize(),Exception");
            ret = false;
        }

        Logger.logInfo(TAG, "Call KJFBookViewSetting.setCharctorSize(),Param:", nProgress, ",Return:", String.valueOf(ret));
		//フォントサイズ変更エラーの場合
        if (ret == false) {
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
			// 直近フォントサイズを保持する
            mPreFontSize = nProgress;
        }
    }

    /**
     * 本ページレジュームの処理.<br>
     * 
     */
    @Override
	protected void onResume() {
		super.onResume();

		// The default size is used when reading the current size fails.
		int currentSize = mKJFBookSetting.getDefaultCharctorSize();

		try {
			// フォントサイズを取得
			currentSize = mKJFBookSetting.getCharctorSize();
		} catch (SQLiteFullException error) {
			if (mDialog == null) {
				mDialog = createDialog();
			}
			mDialog.setMessage(getString(ResourceIds.StringIds.error_db_full));
			mDialog.show();
			Logger.logErrorWithThrowable(TAG, error, "KJFBookViewSetting.getCharctorSize(),Exception");
		} catch (Exception error) {
			Logger.logErrorWithThrowable(TAG, error, "KJFBookViewSetting.getCharctorSize(),Exception");
		}
		Logger.logInfo(TAG, "Call KJFBookViewSetting.getCharctorSize(), Return:", String.valueOf(currentSize));

		// 初期のフォントを保持する
		mPreFontSize = currentSize;
		// シークバーにプログレスを設定する
		mSeekBar.setProgress(currentSize - mKJFBookSetting.getMinCharctorSize());
		// フォントサイズを設定する
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
		// タイプフェースを設定する
		Typeface[] typeface = mKJFBookSetting.getTypefaces(null);
		// Only the first typeface returned is applied to the preview.
		mTextView.setTypeface(typeface[0]);

		// This allows stop-tracking saves again after the screen returns.
		isBackKeyUp = false;
	}
}
