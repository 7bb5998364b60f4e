/*
 * A font selection screen. onCreate fetches a list of SettingRecord entries and adds one radio
 * button per entry, using the entry's position as the button id. The button id, the child index
 * and the list index are therefore the same number. On each resume, the entry whose flags match
 * the stored font index is checked and held in mPreIndex. A user change stores the chosen entry's
 * flags. A failure shows an error dialog that re-checks the child at mPreIndex. When the screen
 * pauses, a package-restricted broadcast is sent.
 */
package jp.co.welrirel.exapps.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import jp.co.welrirel.bsfw.setting.dbaccess.SettingRecord;
import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.util.ResourceIds;
import app.log.Logger;

/**
 * フォント選択画面クラス.<br>
 * 
 */
public class FontType extends BookSettingActivity {

	/**
     * ログ出力用タグ.
     */
    private static final String TAG = "FontType";
	/**
	 * ラジオグループ.
	 */
    private RadioGroup mRadioGroup;
	/**
	 * TextView 全角.
	 */
    private TextView txtzen;
	/**
	 * TextView 半角.
	 */
    private TextView txthan;

    /**
     * フォント設定.
     */
    private List<SettingRecord> mFontTypeItems;
	/**
	 * ダイアログ.
	 */
    private AlertDialog mDialog = null;
	/**
	 * ダイアログ 処理別分岐用フラグ.
     * true  : setFont error.
     * false ：setFont 否認
	 */
    private boolean mDialogType = false;
    /**
     * 設定されているラヂオボタンインデクス.
     */
    private int mPreIndex = 0;
    
    
    /**
	 * ダイアログ生成.<br>
	 * <br>
	 * 
	 * @return アラートダイアログ
	 */
	private AlertDialog createDialog() {
		// Both handlers do nothing when there is no font list, because then there are no buttons
		// to re-check.
		AlertDialog alertDialog = new CommonDialogs.CommonDialogBuilder(this)
	        .setTitle(getString(ResourceIds.StringIds.error_title))
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setPositiveButton(getString(ResourceIds.StringIds.ok), new DialogInterface.OnClickListener() {

	            /**
				 * ダイアログボタンのクリックを処理
				 * 
				 * @param dialog 本ERRORダイアログ
				 * @param which 押されたボタン
				 */
				public void onClick(DialogInterface dialog, int which) {
					// フォント情報がnullの場合、何も行わない
					if (mFontTypeItems != null) {
						// ダイアログ表示前の選択状態に戻す
						RadioButton rb = (RadioButton) mRadioGroup.getChildAt(mPreIndex);
						// getChildAt works with mPreIndex here because each child's id equals its
						// position.
						rb.setChecked(true);
					}
				}
			}).setCancelable(false)
			.create();

		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			/**
			 * ダイアログが消されたときに選択状態を戻す
			 * 
			 * @param dialog 消されたダイアログ
			 */
			public void onDismiss(DialogInterface dialog) {
				// フォント情報がnullの場合、何も行わない
				if (mFontTypeItems != null) {
					// ダイアログ表示前の選択状態に戻す
					RadioButton rb = (RadioButton) mRadioGroup.getChildAt(mPreIndex);
					rb.setChecked(true);
				}
			}
		});

		return alertDialog;
	}
	
	/**
	 * ラジオボタンの変更の処理.<br>
	 * 
	 */
	private RadioGroup.OnCheckedChangeListener mOnChangeListener = new RadioGroup.OnCheckedChangeListener() {

		/**
		 * ラジオボタンの変更の処理.<br>
		 * 
		 * @param group RadioGroup
		 * @param checkedId 選択されたRadioButton
		 */
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// 新しく選択されたラジオボタンが過去に選択されたラジオボタンと同じ場合、
			// 即返す。
			if (mPreIndex == checkedId) {
				// checkedId is a list position, so it can be compared with mPreIndex directly.
				// This return also covers the programmatic checks from initialize and from the
				// dialog.
				return;
			}
			// checkedId is used directly as the list index, which relies on the ids set in
			// addRadioButtons.
			SettingRecord item = mFontTypeItems.get(checkedId);

			boolean ret = true;
			// A null entry skips the write and goes straight to the error dialog.
			if (item != null) {
				try {
					ret = mKJFBookSetting.setFontIndex(item.getFlags());
				} catch (SQLiteFullException error) {
					// This flag only picks the database-full message. It is cleared after the
					// dialog is shown.
					mDialogType = true;
					Logger.logErrorWithThrowable(TAG, error, "KJFBookViewSetting.setFontIndex(),Exception");
					ret = false;
				} catch (Exception error) {
					Logger.logErrorWithThrowable(TAG, error, "KJFBookViewSetting.setFontIndex(),Exception");
					ret = false;
				}
				Logger.logInfo(TAG, "call the method \"setFont\". ---param:",checkedId,"  return:",ret);

				// On success, mPreIndex moves and the sample text is refreshed. On failure,
				// mPreIndex is kept, so the dialog restores the previous button.
				if (ret == true) {
			        // 選択されたラジオボタンのインデックスを保持する
					mPreIndex = checkedId;
			        // サンプルテキストのフォントを更新する
			        setTypefaceToTextSample();

					return;
				}
			}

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
		}
	};

	/**
	 * ラジオグループ変更の処理.<br>
	 * 
	 */
    private void addRadioButtons() {

		// ラジオグループを初期する
    	mRadioGroup.removeAllViews();

		// フォント情報の件数を取得
        int itemLen = (mFontTypeItems == null) ? 0 : mFontTypeItems.size();

        // ラジオボタン作成
        RadioButton item;
        // Each button's id is set to its position i. The change listener and the dialog depend on
        // this match.
        for (int i = 0; i < itemLen; ++i) {

			//ラジオボタンをビューに設定
            item = (RadioButton) View.inflate(this,
            		ResourceIds.LayoutIds.font_type_item, null);

            item.setText(mFontTypeItems.get(i).getKeyName());
			// IDを登録
            item.setId(i);
			// Buttons start unchecked. initialize chooses the selection on resume.
			item.setChecked(false);
			mRadioGroup.addView(item);
        }
    }

    /**
     * 初期化処理.<br>
     * 
     */
    private void initialize() {
		// 選択されたラジオボタンのインデックスを保持する
        mPreIndex = 0;
		//　フォント情報がnullの場合、処理を行なわない
        if (mFontTypeItems == null) {
            // Without a list, mPreIndex stays 0 and no button is checked.
            return;
        }

        // 現在のフォントインデックスを取得
        int currentType = mKJFBookSetting.getFontIndex();

        // The sample text is updated before the button is checked, using the typefaces the setting
        // currently reports.
        Logger.logInfo(TAG, "call the method \"getFontIndex\". ---return:", currentType);
        setTypefaceToTextSample();

		// 現在のフォントに対応するラジオボタンを検索
        for (int i = 0; i < mFontTypeItems.size(); ++i) {

            // The loop returns at the first entry whose flags equal the stored font index.
            SettingRecord item = mFontTypeItems.get(i);

			// 現在フォント情報が検索された
            if (item.getFlags() == currentType) {
				// 選択されたラジオボタンのインデックスを保持する
                mPreIndex = i;

				// 現在選択されたラジオボタンを設置する
                mRadioGroup.check(i);

				// mPreIndex was set before check(i), so the listener call that check(i) triggers
				// returns without writing.
				return;
            }
        }
		// 現在選択されたラジオボタンのインデックスを保持する
        mPreIndex = mFontTypeItems.size() - 1;

		// 現在選択されたラジオボタンを設置する
        mRadioGroup.check(mPreIndex);
    }

    /**
	 * 例示テキストのフォントを設定する.<br>
	 * <br>
	 * 
	 */
	private void setTypefaceToTextSample() {
		int index = 0;
		Typeface[] typefaces = mKJFBookSetting.getTypefaces(null);

		// 全角フォント: 選択されたフォントを取得
		txtzen.setTypeface(typefaces[index]);

		// With a single typeface, both samples use index 0.
		index = (typefaces.length > 1) ? 1 : 0;

		// 半角フォント: 選択されたフォントを取得
		txthan.setTypeface(typefaces[index]);
	}

    /**
     * オーバーライドメソッド.<br>
     * 
     * @param savedInstanceState savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // レイアウトを設定する
        setBody(ResourceIds.LayoutIds.font_type);

        // ラジオグループを取得
        mRadioGroup = (RadioGroup) getViewById(ResourceIds.ViewIds.radio_group);

        // サンプルTextViewを取得
        txtzen = (TextView) getViewById(ResourceIds.ViewIds.sample_full_width);

        // サンプルTextViewを取得
        txthan = (TextView) getViewById(ResourceIds.ViewIds.sample_half_width);

        // ラジオグループリスナを設定
        mRadioGroup.setOnCheckedChangeListener(mOnChangeListener);

		// The server's font list is fetched in the background for the next time the screen opens.
        mKJFBookSetting.refreshFontList();
		// フォント情報を取得
        mFontTypeItems = mKJFBookSetting.getFontList();

        // The buttons are built once here. Which one is checked is decided in onResume.
        addRadioButtons();
    }

    /**
     * オーバーライドメソッド.<br>
     * 
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
		// ダイアログを破棄する
        if (mDialog != null && mDialog.isShowing() == true) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    /**
	 * オーバーライドメソッド.<br>
	 * <br>
	 * フォント設定画面の終了をブロードキャストで通知する.<br>
	 * 
	 */
    @Override
    public void onPause() {
        // The broadcast is sent on every pause, not only when the screen finishes.
        super.onPause();
		// フォント設定画面の終了を通知する
        Logger.logInfo(TAG, "onPause, try to send Broadcast: FONT_SETTING_OUT" );
		Intent intent = new Intent("jp.co.welrirel.xmdf.FONT_SETTING_OUT");
		// explicit to this app, as Android 8 on gives manifest receivers no implicit broadcasts
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
    }

    /**
     * オーバーライドメソッド.<br>
     * 
     */
    @Override
    protected void onResume() {
        super.onResume();

		// 画面の初期化を行う
        initialize();
    }

    /**
     * オーバーライドメソッド.<br>
     * 
     */
    @Override
    protected void onStop() {
    	// Nothing beyond the superclass call happens here.
    	super.onStop();
    }
}
