/*
 * A settings screen with two radio buttons that choose a fling-scroll value of 0 or 1. On each
 * resume, the stored value is read through FontSettings and its button is checked. A change the
 * user makes is written through mKJFBookSetting.setFlingScroll, and currentIndex holds the last
 * value known to be stored. A write failure, or a full database on read, shows one shared
 * non-cancelable error dialog, whose OK button puts the selection back to currentIndex.
 */
package jp.co.welrirel.exapps.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.util.ResourceIds;
import app.log.Logger;

/**
 * フリックによるスクロール設定画面クラス.<br>
 * <br>
 *
 */
public class FlingScrollActivity extends BookSettingActivity {

	/**
	 * ログ出力タグ.
	 */
	private static final String logTag = "FlingScrollSettings";

	/**
	 * RadioGroup.
	 */
	private RadioGroup radioGroup;

	/**
	 * 選択されたRadioButton.
	 */
	private RadioButton selectedButton;

	/**
	 * エラーダイアログ.
	 */
	private AlertDialog errorDialog = null;

	/**
	 * DBフル時エラー表示.
	 */
	private boolean dbFullError;

	/**
	 * 選択されているラヂオボタンのインデックス
	 */
	private int currentIndex = 0;

	/**
	 * エラーダイアログを生成する
	 * @return				AlertDialog
	 */
	private AlertDialog createErrorDialog() {
		// Created lazily by the first caller and then reused. Each caller sets its own message
		// before calling show. Because the dialog is not cancelable, only the OK button closes it.
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(getString(ResourceIds.StringIds.error_title))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(getString(ResourceIds.StringIds.ok), new DialogInterface.OnClickListener() {
			// Checking the button for currentIndex fires the group listener, which returns early
			// because the index equals currentIndex, so no value is written again.
			public void onClick(DialogInterface dialog, int which) {

				// ダイアログ表示前の選択状態に戻す
				setRadioButtonIndex(currentIndex);
			}
		})
		.setCancelable(false)
		.create();
		return dialog;
	}

	/**
	 * フリックによるスクロール値の初期化処理
	 */
	private void initCoverSize() {
		int setIndex;

		// If the read fails, index 0 is shown. A full database also shows the error dialog, while
		// other exceptions are only logged.
		try {
			setIndex = FontSettings.getFlingScroll(this);
		} catch (SQLiteFullException e) {
			if (errorDialog == null) {
				errorDialog = createErrorDialog();
			}
			errorDialog.setMessage(getString(ResourceIds.StringIds.error_db_full));
			errorDialog.show();
			Logger.logErrorWithThrowable(logTag, e, "KJFBookViewSetting.getFlingScroll(),Exception");
			setIndex = 0;
		} catch (Exception e) {
			Logger.logErrorWithThrowable(logTag, e, "KJFBookViewSetting.getFlingScroll(),Exception");
			setIndex = 0;
		}
		Logger.logInfo(logTag, "Call KJFBookViewSetting.getFlingScroll(), Return:", String.valueOf(setIndex));
		// This is set before the button is checked because setChecked fires the change listener,
		// which then sees an equal index and does not write the value back.
		currentIndex = setIndex;
		// 選択しているラヂオボタンを設定する。
		setRadioButtonIndex(setIndex);
	}

	/**
	 * 選択しているラヂオボタンを設定.<br>
	 *
	 * @param index		現在選択されているインデックス.
	 */
	private void setRadioButtonIndex(int index) {
		// Any value other than 0 or 1, for example 5, selects the first button, the same as 0.
		switch(index) {
		case 0:
			selectedButton = (RadioButton)getViewById(ResourceIds.ViewIds.fling_scroll_value0);
			break;
		case 1:
			selectedButton = (RadioButton)getViewById(ResourceIds.ViewIds.fling_scroll_value1);
			break;
		default:
			selectedButton = (RadioButton)getViewById(ResourceIds.ViewIds.fling_scroll_value0);
			break;
		}
		// Checking a button inside the group triggers the listener attached in onCreate.
		selectedButton.setChecked(true);
	}

	/**
	 * オーバーライドメソッド.<br>
	 *
	 * @param savedInstanceState
	 */
	public void onCreate(Bundle savedInstanceState) {
		// The listener is attached here, before onResume checks a button for the first time, so
		// even that programmatic check goes through the equal-index test.
		super.onCreate(savedInstanceState);
		// レイアウトを設定
		setBody(ResourceIds.LayoutIds.fling_scroll_setting);

		// UI部品であるラヂオボタングループを取得
		radioGroup = (RadioGroup)getViewById(ResourceIds.ViewIds.fling_scroll_group);

		//リスナを設定
		setOnCheckedChangeListener();
	}

	/**
	 * オーバーライドメソッド.<br>
	 *
	 */
	protected void onDestroy() {
		// A dialog that is still showing is dismissed before the activity is destroyed.
		if (errorDialog != null && errorDialog.isShowing() == true) {
			errorDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * オーバーライドメソッド.<br>
	 *
	 */
	protected void onResume() {
		super.onResume();
		// フリックによるスクロールの初期化
		initCoverSize();
	}

	/**
	 * フリックによるスクロールラヂオボタン変更リスナの設定
	 */
	protected void setOnCheckedChangeListener() {
		// If the layout has no group view, no listener is attached and changes are never saved.
		if (radioGroup == null) {
			return;
		}
		radioGroup.setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// 選択されたラジオボタンから設定値を決定
						int index;
						// Only the second button maps to 1. Any other id, including -1 when the
						// group is cleared, maps to 0.
						if (checkedId == ResourceIds.ViewIds.fling_scroll_value1) {
							index = 1;
						} else {
							index = 0;
						}

						// 現在の設定値と同じ場合は何もしない
						if (currentIndex == index) {
							return;
						}

						boolean result;
						try {
							result = mKJFBookSetting.setFlingScroll(index);
						} catch (SQLiteFullException e) {
							// This flag only picks the dialog message and is reset after use.
							dbFullError = true;
							Logger.logErrorWithThrowable(logTag, e,	"KJFBookViewSetting.getFlingScroll(),Exception");
							result = false;
						} catch (Exception e) {
							Logger.logErrorWithThrowable(logTag, e,	"KJFBookViewSetting.getFlingScroll(),Exception");
							result = false;
						}
						Logger.logInfo(logTag, "Call KJFBookViewSetting.getFlingScroll(),Param:",index, ",Return:",String.valueOf(result));

						// On failure, currentIndex keeps the old value so the dialog's OK button
						// can restore it. Only a successful write moves it.
						if (result == false) {
							if (errorDialog == null) {
								errorDialog = createErrorDialog();
							}
							if (dbFullError == true) {
								errorDialog.setMessage(getString(ResourceIds.StringIds.error_db_full));
							} else {
								errorDialog.setMessage(getString(ResourceIds.StringIds.error_setting_failed));
							}
							// Reset so that a later ordinary failure shows the generic message and
							// not the database-full one.
							dbFullError = false;
							errorDialog.show();
						} else {
							// 現在の設定値を保持
							currentIndex = index;
						}
					}
				}
		);
	}
}
