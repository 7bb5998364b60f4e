/*
 * Lets the user enter a new lock password twice and saves it through PasswordLockStore when both
 * entries are 4 to 8 characters long and equal. mLastFocus records which field last gained focus.
 * Moving into one field validates the other, and pressing Enter in either field validates both
 * before calling comparePassword. A touch on the list or the button bar runs setPassword for the
 * field in mLastFocus. comparePassword repeats the checks, saves, and sets ischanged, which makes
 * Back return RESULT_OK; the save-error dialog is created once, reused, and dismissed in
 * onDestroy.
 */
package jp.co.welrirel.exapps.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.exapps.tools.sharp.common.PasswordLockStore;
import jp.co.welrirel.exapps.tools.view.InterceptLayout;
import jp.co.welrirel.util.R;

public class SecretPasswordChangeActivity extends BookSettingActivity {

    /** 1個目の入力エリアにフォーカスが存在します. */
    private static final int FOCUS_FIRST_EDITTEXT = 1;

    /** 2個目の入力エリアにフォーカスが存在します. */
    private static final int FOCUS_SECOND_EDITTEXT = 2;

    /** 入力エリアにフォーカスが存在しません */
    private static final int FOCUS_NON = 0;

    /** デフォルトパスワードの最大文字数 */
    private static final int DEFAULT_PASSWORD_HIGHLENGTH = 8;

    /** デフォルトパスワードの最小文字数 */
    private static final int DEFAULT_PASSWORD_LOWLENGTH = 4;

    /** パスワード保存用のutils */
    private PasswordLockStore mToolUtils;

    /** 1個目のパスワード入力エリア */
    private EditText mInputText = null;

    /** 2個目のパスワード入力エリア */
    private EditText mInputAgain = null;

    /** メッセージが表示されるTextView */
    private TextView mMessageText = null;

    /** 入力エリアを判断するint */
    private int mLastFocus = FOCUS_NON;

    /** ダイアログ. */
    private AlertDialog mDialog;

    /** パスワードを変更したかどうかを示すフラグ */
    private boolean ischanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBody(R.layout.secret_password_change);

        initialize();
    }

    /**
     * レイアウト初期化
     */
    private void initialize() {
        // パスワードチェック・保存用utilsの取得
        mToolUtils = new PasswordLockStore(this);

        // パスワード入力エリア、メッセージエリアの取得
        mInputText = (EditText) getViewById(R.id.txtSetPassword);
        mInputAgain = (EditText) getViewById(R.id.txtPasswordAgain);
        mMessageText = (TextView) getViewById(R.id.txtPasswordMessage);

        // メッセージエリアのフォーカスの有効化
        mMessageText.setFocusable(true);
        mMessageText.setFocusableInTouchMode(true);
        mMessageText.setSelected(true);

        // 入力エリアのキーイベント取得
        // （ソフトキーボードのEnterを押された場合）
        mInputText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {

                // Only the key-up of Enter is acted on, using the event's own key code; the
                // key-down and every other key fall through to return false.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {

                    // １度目の入力チェック
                    if (!checkPassword(mInputText)) {
                        // NG
                        mInputText.setText("");
                        // A first entry outside 4..8 characters is wiped, the keyboard is closed
                        // and focus is parked on the message, with mLastFocus reset so no field is
                        // validated on the next focus change.
                        closeSoftKeyboard(v);
                        mMessageText.requestFocus();
                        mLastFocus = FOCUS_NON;
                        mMessageText.setText(getString(R.string.password_length_error));
                        return true;
                    } else {
                        // OK
                        // ２度目の入力チェック
                        if (!checkPassword(mInputAgain)) {
                            // NG
                            mMessageText.setText("");
                        } else {
                            // OK
                            comparePassword();
                            // Both entries have passed the length check here, so comparePassword
                            // decides between saving and the mismatch message; the key is
                            // consumed.
                            closeSoftKeyboard(v);
                            mMessageText.requestFocus();
                            mLastFocus = FOCUS_NON;
                            return true;
                        }
                    }
                }
                // Also reached when the first entry is valid but the second is not: the message is
                // cleared and Enter is left to default handling.
                return false;
            }
        });

        // １度目の入力エリアのフォーカス取得した時
        mInputText.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    // 前回のフォーカス位置が２度目の場合のみ、判断する
                    if (mLastFocus == FOCUS_SECOND_EDITTEXT) {

                        // チェックOK
                        if (checkPassword(mInputAgain)) {
                            mMessageText.setText("");
                        } else {
                            // チェックNG
                            mInputAgain.setText("");
                            // Example: leaving "abc" in the second field and tapping the first
                            // gives 3 characters, below 4, so the second field is cleared and this
                            // error is shown.
                            mMessageText.setText(getString(R.string.password_length_error));
                        }
                    }

                    // Set after the check so a later touch on the list or button bar makes
                    // setPassword validate this field.
                    mLastFocus = FOCUS_FIRST_EDITTEXT;
                }
            }
        });

        // 入力エリアのキーイベント取得
        // （ソフトキーボードのEnterを押された場合）
        mInputAgain.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {

                // Unlike the first field's handler, this one always closes the keyboard and never
                // consumes Enter, even after a successful save.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    // ２度目の入力チェック
                    if (!checkPassword(mInputAgain)) {
                        // NG
                        mInputAgain.setText("");
                        mMessageText.setText(getString(R.string.password_length_error));

                    } else {
                        // １度目の入力チェック
                        if (!checkPassword(mInputText)) {
                            mMessageText.setText("");
                        } else {
                            // OK
                            comparePassword();
                        }
                    }
                    closeSoftKeyboard(v);
                    // Cleared so the next focus change into the first field does not re-check this
                    // one.
                    mLastFocus = FOCUS_NON;
                }
                return false;
            }
        });

        // 2度目の入力エリアのフォーカス取得した時
        mInputAgain.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    // 前回のフォーカス位置が１度目の場合のみ、判断する
                    if (mLastFocus == FOCUS_FIRST_EDITTEXT) {
                        // Mirrors the first field's listener: leaving the first field for the
                        // second checks the length of the first entry.
                        if (checkPassword(mInputText)) {
                            mMessageText.setText("");
                        } else {
                            mInputText.setText("");
                            mMessageText.setText(getString(R.string.password_length_error));
                        }
                    }

                    mLastFocus = FOCUS_SECOND_EDITTEXT;
                }
            }
        });

        // リストのタッチイベント
        // リストをタッチした時、ソフトキーボードを閉じる
        getSListView().setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (v.getParent() != null) {
                        // Keeps the parent from taking over this touch sequence so the list keeps
                        // receiving it.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    // Commits the entry being typed before the list reacts; with FOCUS_NON,
                    // setPassword does nothing.
                    setPassword(mLastFocus);
                }

                // The touch is passed to the list's own handling and that result is returned, so
                // the touch itself is not swallowed.
                return v.onTouchEvent(event);
            }
        });

        // ボタンバーへのタッチイベント
        // 入力中はパスワードを確定してタッチを消費する
        getButtonBarLayout().setInterceptTouchListener(new InterceptLayout.InterceptTouchListener() {

            @Override
            public boolean intercept() {
                // 入力フィールドにフォーカスが存在する場合のみ処理する
                if (mInputText.isFocused() || mInputAgain.isFocused()) {
                    setPassword(mLastFocus);
                    // While a field has focus, the touch is consumed after the entry is committed,
                    // so button bar controls don't act on it; otherwise it passes through.
                    return true;
                }

                return false;

            }

        });

        // Focus starts on the message, so neither field is focused and mLastFocus stays FOCUS_NON
        // until the user picks one.
        mMessageText.requestFocus();
    }

    /**
     * パスワードをセットします。
     * 
     * @param focus
     *            入力エリアの認識用
     */
    private void setPassword(final int focus) {

        // Runs the same checks as the Enter handlers, chosen by the field that had focus last;
        // FOCUS_NON and any other value do nothing.
        switch (focus) {
        case FOCUS_FIRST_EDITTEXT:
            // １度目の入力チェック
            if (!checkPassword(mInputText)) {
                // NG
                mInputText.setText("");
                closeSoftKeyboard(mInputText);
                mMessageText.requestFocus();
                mLastFocus = FOCUS_NON;
                mMessageText.setText(getString(R.string.password_length_error));
            } else {
                // OK
                // ２度目の入力チェック
                if (!checkPassword(mInputAgain)) {
                    // NG
                    mMessageText.setText("");
                    // Unlike Enter in the first field, a valid first entry with a bad second one
                    // moves focus to the second field so it can be filled.
                    mInputAgain.requestFocus();
                } else {
                    // OK
                    comparePassword();
                    closeSoftKeyboard(mInputText);
                    mMessageText.requestFocus();
                    mLastFocus = FOCUS_NON;
                }
            }
            break;
        case FOCUS_SECOND_EDITTEXT:
            // ２度目の入力チェック
            if (!checkPassword(mInputAgain)) {
                // NG
                mInputAgain.setText("");
                mMessageText.setText(getString(R.string.password_length_error));

            } else {
                // OK
                // １度目の入力チェック
                if (!checkPassword(mInputText)) {
                    // NG
                    mMessageText.setText("");
                } else {
                    // OK
                    comparePassword();
                }
            }
            // The second-field case always ends the same way, closing the keyboard and leaving no
            // field focused.
            closeSoftKeyboard(mInputAgain);
            mMessageText.requestFocus();
            mLastFocus = FOCUS_NON;
            break;
        default:
            break;
        }
    }

    /**
     * ソフトキーボードを閉じます。
     */
    private boolean closeSoftKeyboard(final View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        return imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * 入力された文字列の文字数をチェックします。
     * 
     * @return OK -> true NG -> false
     */
    private boolean checkPassword(final EditText input) {
        int nowLength = 0;
        String str = "";
        // 検査対象テキストを取得
        if (null != input.getText().toString()) {
            str = input.getText().toString();
        }

        // 文字数を取得（全角、半角を区分しない）
        nowLength = str.length();

        // length counts UTF-16 characters, so full-width and half-width count alike. The allowed
        // range is 4 to 8 inclusive: "abc" (3) and "abcdefghi" (9) fail, while "abcd" and
        // "abcdefgh" pass, and an empty field gives 0 and fails.
        if (nowLength > DEFAULT_PASSWORD_HIGHLENGTH || nowLength < DEFAULT_PASSWORD_LOWLENGTH) {
            return false;
        }

        return true;
    }

    /**
     * 入力された文字列を比較します。
     * 
     * @return true : 比較結果が一致、false : 比較結果が不一致
     */
    private boolean comparePassword() {
        // 文字列が同一かチェック
        // 検査対象テキストを取得
        String password = mInputText.getText().toString();

        // 文字数（全角、半角を区分しない）と入力文字列が同一かを判定
        if (null != password && null != mInputAgain.getText()
                && password.length() <= DEFAULT_PASSWORD_HIGHLENGTH && password.length() >= DEFAULT_PASSWORD_LOWLENGTH
                && password.equals(mInputAgain.getText().toString())) {
            // パスワードの保存
            int result =
                    mToolUtils.savePassword(mInputAgain.getText().toString());
            // RESULT_SUCCESS shows the changed message and sets ischanged; RESULT_ERROR shows the
            // error dialog; any other result only clears the message.
            if (result == PasswordLockStore.RESULT_SUCCESS) {
                mMessageText.setText(getResources().getString(R.string.password_changed));
                ischanged = true;
                return true;

            } else {
                // エラー発生
                if (result == PasswordLockStore.RESULT_ERROR) {

                    // ダイアログを作成する
                    if (mDialog == null) {
                        // Built on the first save error and reused afterwards; keeping it in a
                        // field lets onDestroy dismiss it.
                        mDialog = createDialog();
                    }

                    // ダイアログを表示する
                    mDialog.show();
                } else {
                    // 保存に失敗しました。
                    mMessageText.setText("");
                }
            }
        } else {
            // Entries of valid length that differ, such as "abcd" and "abce", land here: the
            // mismatch message is shown and only the second entry is cleared.
            mMessageText.setText(getResources().getString(R.string.password_mismatch));
            // 不一致エラー発生時に、【パスワードもう一度入力】のテキストボックスをクリアする
            mInputAgain.setText("");
        }

        // Every path except a successful save returns false.
        return false;
    }

    /**
     * ダイアログを作成します。
     * 
     * @return ダイアログ
     */
    private AlertDialog createDialog() {
        // メッセージを取得します。
        String message = getString(R.string.password_save_error_message);

        // ダイアログを作成します。
        return new AlertDialog.Builder(this).setTitle(getString(R.string.password_save_error_title)).setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(R.string.password_save_error_ok), new DialogInterface.OnClickListener() {
                    // An AlertDialog button dismisses the dialog by itself, so this listener needs
                    // no code; the dialog is not cancelable, so only this button closes it.
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                    }
                }).setCancelable(false).setMessage(message).create();
    }

    @Override
    public void onBackPressed() {
        // ischanged is never reset, so once any save has succeeded, Back reports RESULT_OK even if
        // a later attempt failed.
        if (ischanged) {
            // パスワードを変更した場合はRESULT_OKを返す
            setResult(RESULT_OK);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still on screen is dismissed before the activity's window is torn down.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }
}
