package jp.co.welrirel.xmdf.xmdfng.ui.palet;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.util.ResourceIds.DrawableIds;
import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.StringIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;
import jp.co.welrirel.xmdf.xmdfng.util.DialogUtil;
import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;

import app.viewer.error.ViewerException;

import app.viewer.callback.SearchController;
import app.viewer.callback.SearchEffectListener;

/**
 * <p>
 * Class to draw and operate search text UI.<br/>
 * </p>
 *
 */
public class SearchTextPalet extends BasePalet implements SearchEffectListener  {

    /**
     * Passed to both BasePalet constructors as this palette's tag.
     */
    private static final String TAG = "SearchText";

    // EditTextに入力可能な最大文字数
    public static final int MAX_INPUT_LENGTH = 20;

    // 無指定を示す検索処理方向定数.
    public static final int DIRECTION_NONE = -1;
    // 検索開始処理を示す検索処理方向定数.
    public static final int DIRECTION_FIRST = 0;
    // 前検索処理を示す検索処理方向定数.
    public static final int DIRECTION_PREV = 1;
    // 次検索処理を示す検索処理方向定数.
    public static final int DIRECTION_NEXT = 2;

    /** 縦画面のビュー. */
    private ViewGroup portraitLayout;

    /** 横画面のビュー. */
    private ViewGroup landscapeLayout;

    /** 全文検索が可能な状態になっているか. */
    private boolean searchEnabled = true;

    /** 全文検索中か、全文検索の結果描画中. */
    private boolean searching = false;

    /** 次検索なら true が、前検索または新規検索なら false が格納される. */
    private boolean nextSearchPending = false;

    /** 直前に入力された文字列を保存する. */
    private String lastSearchText = null;

    /** 画面サイズ変更時にソフトキーボードを再表示するかどうか */
    private boolean pendingKeyboardShow = false;

    /** 全文検索実行方向指定. */
    private int searchDirection = DIRECTION_NONE;

    /** キーボードが閉じた後に検索を実行するためのResultReceiver. */
    private ResultReceiver resultReceiver = null;

    /** キーボードの呼び出しなど. */
    private InputMethodManager inputMethodManager = null;

    /** 検索ダイアログを表示していたか. */
    private boolean dialogWasShowing = false;

    /** 最小化時に解除したフォーカス設定を復元するか. */
    private boolean focusReset = false;

    /** 検索文字列入力状態か. */
    private boolean searchBarOpen;

    /** 全文検索を行うコントローラクラス. */
    private SearchController searcher = null;

    /** 縦横切り替え時に全文検索文字列自動入力を行うために必要. */
    private int lastOrientation;

    /** 検索処理中表示用ダイアログ. */
    private ProgressDialog progressDialog;

    /**
     * 画面方向変更のメッセージループのためのハンドラ.<br/>
     * 画面回転でレイアウトが崩れる場合、一度のrequestLayout処理では正常な画面に戻らないため
     * 再度処理描画処理を行う.<br/>
     */
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

        // Receives the orientation constant that bindListeners sends and asks the matching
        // layout's base view to lay out again on a later message pass. A single requestLayout
        // during rotation does not restore the layout, so this second pass is needed.
        @Override
        public void handleMessage(Message msg) {
            // The two orientation constants differ, so at most one of these two branches runs for
            // a given message.
            if ( msg.what == Configuration.ORIENTATION_PORTRAIT ) {
                if (portraitLayout != null) {
                    portraitLayout.findViewById(ViewIds.PALET_BASE).requestLayout();
                }
            }

            if ( msg.what == Configuration.ORIENTATION_LANDSCAPE ) {
                if (landscapeLayout != null) {
                    landscapeLayout.findViewById(ViewIds.PALET_BASE).requestLayout();
                }
            }
        }
    };

    // 入力後に検索実行ボタンを押した時の処理.
    private View.OnClickListener searchClickListener = new View.OnClickListener() {

        // The search button is ignored while searchEnabled is false, which is the case from
        // disableSearch until endSearch, so a tap during a running search has no effect.
        @Override
        public void onClick(View v) {
            if (searchEnabled == true) {
                try {

                    // 全文検索文字列が未入力の場合は検索できないようする.
                    if (isInputEmpty() == true) { return; }

                    // startSearch must run before searchFirst. searchFirst reaches beginSearch,
                    // which calls disableSearch and clears searchEnabled, and startSearch returns
                    // early when that flag is false.
                    startSearch();
                    searchFirst();
                } catch (Exception e) {
                    // Any failure is wrapped with a fixed code and handed to the base class's
                    // onException instead of being thrown out of the click handler.
                    onException(new ViewerException(76506, e));
                }

            }
        }
    };

    // 全文検索文字列入力EditTextにタッチした時の処理.
    private View.OnTouchListener editTouchListener = new View.OnTouchListener() {

        // On the finger-up of a touch in either field, the palette returns to input mode for the
        // current orientation, unless it is minimized. The listener returns false so the EditText
        // still handles the touch itself, for example to place the caret and take focus.
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                // ミニモード時のタッチは無視する
                if (!isMinimized()) {
                    setSearchMode(true ,getContext().getResources().getConfiguration().orientation);
                }
            }
            return false;
        }
    };

    // 全文検索文字列入力EditTextでキーイベントを受けた時の処理.
    private View.OnKeyListener editKeyListener = new View.OnKeyListener() {

        // Keeps D-pad focus inside the search field and turns Enter into a search. Returning true
        // consumes a key; returning false leaves it to the field's default handling.
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // v is expected to be one of the two search fields. If the cast or the caret read
            // fails, the error is reported and position stays 0.
            EditText editText = null;
            int position = 0;
            try {
                editText = (EditText)v;
                position = editText.getSelectionStart();
            } catch (Exception e) {
                onException(new ViewerException(76506, e));
            }

            // Up and down are consumed so they never reach the default focus navigation and move
            // focus out of the field.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                return true;
            }

            // Left is consumed only at the start of the text. For example, with the caret at 0 in
            // "abc" the key is swallowed, while with the caret at 2 it passes through and moves
            // the caret.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (position == 0) {
                    return true;
                }
            }

            // Right is consumed only at the end of the text. For example, with the caret at 3 in
            // "abc" it is swallowed.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ) {
                if (position == editText.getText().length()) {
                    return true;
                }
            }

            // Only the key-up of Enter searches, and it is then always consumed. The key-down
            // falls through to the final return false.
            if (keyCode == KeyEvent.KEYCODE_ENTER ) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (searchEnabled == true) {
                        try {
                            // 全文検索文字列が未入力の場合は検索できないようする.
                            if (isInputEmpty() == true) { return true; }

                            // 全文検索文字列が直前の検索文字列と一致するかを調べる.
                            if (lastSearchText != null) {
                                // The current text of the field for the active orientation, used
                                // for comparison with the last first-search string.
                                String checkSearchText = null;
                                // 現在の画面方向に対応したEditTextを確認する.
                                if (getContext().getResources().getConfiguration().orientation ==
                                        Configuration.ORIENTATION_PORTRAIT) {
                                    EditText editTxt = (EditText) portraitLayout.findViewById(ViewIds.PALET_X_EDIT_TEXT_SEARCH);
                                    checkSearchText = editTxt.getText().toString();
                                } else {
                                    EditText editTxt = (EditText) landscapeLayout.findViewById(ViewIds.PALET_Y_EDIT_TEXT_SEARCH);
                                    checkSearchText = editTxt.getText().toString();
                                }

                                // 直前の入力文字列と現在の入力文字列が一致しない場合は次検索できないようにする.
                                if (!lastSearchText.equals(checkSearchText)) {
                                  // If the text differs from what the last first search used, the
                                  // next-search flag is cleared, so Enter starts a new first
                                  // search instead of continuing the old one.
                                  nextSearchPending = false;
                                }
                            }

                            // Runs before the first/next choice for the same reason as in the
                            // search button: beginSearch disables searching, and startSearch would
                            // then return early.
                            startSearch();

                            // nextSearchPending picks between continuing the current search and
                            // starting over from the first match.
                            if (nextSearchPending) {
                                // 次検索を行う.
                                searchNext();
                            } else {
                              searchFirst();
                            }
                        } catch (Exception e) {
                            onException(new ViewerException(76506, e));
                        }
                    }
                    return true;
                }
            }

            return false;
        }
    };

    /**
     * 次検索ボタン押下時の処理.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        // Unlike the search button, this handler does not call startSearch. It only requests the
        // next match for the current text, and it does nothing while searching is disabled or the
        // field is empty.
        @Override
        public void onClick(View v) {

            if (searchEnabled == true) {
                try {
                    // 全文検索文字列が未入力の場合は検索できないようする.
                    if (isInputEmpty() == true) { return; }

                    // searchNext itself returns without action when there is no controller or the
                    // controller is still drawing an effect.
                    searchNext();
                } catch (Exception e) {
                    onException(new ViewerException(76519, e));
                }
            }
        }
    };

    /**
     * 前検索ボタン押下時の処理.
     */
    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        // Needs a controller, a non-empty field and an idle controller, mirroring the checks in
        // searchNext before beginSearch is called with the previous direction.
        @Override
        public void onClick(View v) {

            if (searchEnabled == true && searcher != null) {
                try {
                    // 全文検索文字列が未入力の場合は検索できないようする.
                    if (isInputEmpty() == true) { return; }

                    // While the controller is still drawing an effect, the press is dropped
                    // instead of being queued.
                    if (searcher.isNowEffecting()) {
                        return;
                    }

                    // beginSearch stores DIRECTION_PREV so that runSearch, whether called directly
                    // or from the keyboard-hidden callback, calls prevTextSearch.
                    beginSearch(DIRECTION_PREV);
                } catch (Exception e) {
                    onException(new ViewerException(76520, e));

                }
            }
        }
    };

    /**
     * キャンセルボタン押下時の処理.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        // Leaves the results view. It hides the keyboard, calls disableSearch (which clears
        // searchEnabled, hides the palette and moves it to the bottom), then asks the controller
        // to return to the starting position. searchEnabled stays false until endSearch runs.
        @Override
        public void onClick(View v) {

            if (searcher != null) {
                try {
                    // Cancel is ignored while the controller is drawing an effect, so the return
                    // to the start position never overlaps an effect in progress.
                    if (searcher.isNowEffecting()) {
                        return;
                    }

                    // 検索モードの解除.
                    setSoftInputVisible(false);
                    disableSearch();
                    // フレームワーク処理実行.
                    searcher.returnStartPos();

                } catch (Exception e) {
                    onException(new ViewerException(76517, e));

                }
            }
        }
    };

    /** パレット解除ボタン押下時の処理. */
    private View.OnClickListener dismissClickListener = new View.OnClickListener() {

        // Closes the keyboard before the base class's close animation starts.
        @Override
        public void onClick(View view) {
            try {
                setSoftInputVisible(false);
                // クローズアニメーション実行.
                closeAnimated();
            } catch (Exception e) {
                onException(new ViewerException(76516, e));
            }

        }
    };

     /**
     * 最小化ボタン押下時の処理.
     */
    private View.OnClickListener minimizeClickListener = new View.OnClickListener() {
        // Before the base class minimizes the palette, both fields are made unfocusable so neither
        // can take focus or raise the keyboard while minimized. focusReset tells restoreFocus to
        // restore focusability from searchBarOpen later.
        @Override
        public void onClick(View v) {
            try {
                // ビューの入力状態をなしにする.
                focusReset = true;
                // Both orientation fields are changed, not only the visible one, because the
                // palette may be restored in either orientation.
                EditText editTextPort = (EditText) portraitLayout.findViewById(ViewIds.PALET_X_EDIT_TEXT_SEARCH);
                EditText editTextLand = (EditText) landscapeLayout.findViewById(ViewIds.PALET_Y_EDIT_TEXT_SEARCH);
                editTextPort.setFocusable(false);
                editTextPort.setFocusableInTouchMode(false);
                editTextLand.setFocusable(false);
                editTextLand.setFocusableInTouchMode(false);

                // Focusability is removed first, then the keyboard is hidden, so the field cannot
                // immediately request the keyboard again.
                setSoftInputVisible(false);
                // パレットを閉じるアニメーション処理を実行する.
                getMinButtonClickListener().onClick(v);
            } catch (Exception e) {
                onException(new ViewerException(76512, e));
            }
        }
    };

    /** キーボードを閉じる処理を行う OnTouchListener.  */
    private View.OnTouchListener hideKeyboardTouchListener = new View.OnTouchListener() {

        // Attached to the content area of the active layout. Any touch there closes the keyboard,
        // and returning false lets the touched child still handle the event.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                setSoftInputVisible(false);
            } catch (Exception e) {
                onException(e);
            }
            return false;
        }
    };

    /**
     * Rootレイアウトをタッチ時にキーボードを収納させるためのTouchListener.
     */
    private View.OnTouchListener rootTouchListener = new View.OnTouchListener() {

        // Set on the palette root in initViews. Touches that reach the root close the keyboard and
        // are consumed, because this listener returns true.
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                setSoftInputVisible(false);
            } catch (Exception e) {
                onException(e);
            }
            return true;
        }
    };

    // キーボードの完了アクションで検索を実行する.
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        // Only the Done action, which bindListeners sets as the IME option, runs the search-button
        // logic. Returning false keeps the TextView's own default Done handling.
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if(EditorInfo.IME_ACTION_DONE == actionId) {
              searchClickListener.onClick(v);
          }
          return false;
        }
    };

    /**
     * 処理中ダイアログ内で、キャンセルボタンが押されたときのイベント.
     */
    private DialogInterface.OnClickListener progressOkListener = new DialogInterface.OnClickListener() {

        // The negative button cancels the dialog, and cancel() then invokes
        // progressCancelListener, which does the actual stop.
        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (which == DialogInterface.BUTTON_NEGATIVE && progressDialog != null) {
                // ダイアログを隠す
                progressDialog.cancel();
            }
        }
    };

    /**
     * 処理中ダイアログが閉じられた時のイベント.
     */
    private DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
        // Hides the dialog and asks the controller to cancel the search for the direction that is
        // in progress. progressDialog is then cleared so that showSearchDialog builds a fresh
        // dialog next time. The clearing happens only when a controller is set.
        @Override
        public void onCancel(DialogInterface dialog) {
            if (searcher != null) {
                // 現在の描画処理のみを停止するように指示する
                if (progressDialog != null) {
                    progressDialog.hide();
                    searcher.cancelSearch(searchDirection);
                }
                progressDialog = null;
            }
        }
    };

    /**
     * コンストラクタ.<br/>
     *
     * @param context コンテキスト.
     */
    public SearchTextPalet(Context context) {
        // initViews inflates and wires both layouts, so the palette is complete as soon as
        // construction returns.
        super(context, TAG);
        initViews();
    }

    /**
     * コンストラクタ.<br/>
     *
     * Viewをxmlで定義した場合に使用する<br/>
     *
     * @param context コンテキスト.
     * @param attrs アトリビュート.
     */
    public SearchTextPalet(Context context, AttributeSet attrs) {
        // XML-inflation variant, with the same initialization path as the one-argument
        // constructor.
        super(context, attrs, TAG);
        initViews();
    }

    /**
     *  縦と横持ちのレイアウトを切り替える.
     */
    private void showLayout(int orientation) {
        // Child 1 is shown for portrait and child 2 for landscape, and the other one is hidden.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            showChild(1);
            hideChildInvisible(2);

        } else {
            showChild(2);
            hideChildInvisible(1);
        }


        // Always returns to input mode after switching layouts, so a rotation shows the search
        // button and hides previous, next and cancel.
        setSearchMode(true, orientation);
    }

    /**
     * リスナーのセット.
     * @param orientation
     */
    @SuppressWarnings("boxing")
    private void bindListeners(final int orientation) throws ViewerException {
        // 縦横画面のリスナー
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Wires every portrait control and strips the landscape controls below, so only the
            // visible layout reacts to input.
            portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_TEXT_SEARCH).setOnClickListener(searchClickListener);
            portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_NEXT).setOnClickListener(nextClickListener);
            portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_FRONT).setOnClickListener(prevClickListener);
            portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_CLOSE).setOnClickListener(dismissClickListener);
            portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_CANCEL).setOnClickListener(cancelClickListener);
            portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_MINI).setOnClickListener(minimizeClickListener);

            EditText editTextPort = (EditText) portraitLayout.findViewById(ViewIds.PALET_X_EDIT_TEXT_SEARCH);
            editTextPort.setOnTouchListener(editTouchListener);
            editTextPort.setOnKeyListener(editKeyListener);
            editTextPort.setFocusable(true);
            editTextPort.setFocusableInTouchMode(true);
            // Focus is placed in the active field so that typing goes straight into it after a
            // rotation.
            editTextPort.requestFocus();
            editTextPort.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

            editTextPort.setOnEditorActionListener(editorActionListener);

            // キーボードでのイベント処理を行う
            editTextPort.setImeOptions(EditorInfo.IME_ACTION_DONE);

            // The input is capped at MAX_INPUT_LENGTH characters (20). LengthFilter truncates
            // longer typed or pasted text. setFilters replaces any filters the field had.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(MAX_INPUT_LENGTH);
            editTextPort.setFilters(filterArray);

            // Touching the content area outside the field closes the keyboard.
            portraitLayout.findViewById(ViewIds.PALET_X_CONTENT).setOnTouchListener(hideKeyboardTouchListener);

            // 反対側のリスナーを初期化
            landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_TEXT_SEARCH).setOnClickListener(null);
            // The hidden layout's buttons and field lose their handlers so they cannot trigger
            // searches while not shown.
            landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_NEXT).setOnClickListener(null);
            landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_FRONT).setOnClickListener(null);
            landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_CLOSE).setOnClickListener(null);
            landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_CANCEL).setOnClickListener(null);
            landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_MINI).setOnClickListener(null);

            EditText editTextLand = (EditText) landscapeLayout.findViewById(ViewIds.PALET_Y_EDIT_TEXT_SEARCH);
            editTextLand.setOnClickListener(null);
            editTextLand.setOnKeyListener(null);
            editTextLand.setOnEditorActionListener(null);

            landscapeLayout.findViewById(ViewIds.PALET_Y_CONTENT).setOnTouchListener(null);
        } else {

            // Mirror of the portrait branch for the landscape controls.
            landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_TEXT_SEARCH).setOnClickListener(searchClickListener);
            landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_NEXT).setOnClickListener(nextClickListener);
            landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_FRONT).setOnClickListener(prevClickListener);
            landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_CLOSE).setOnClickListener(dismissClickListener);
            landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_CANCEL).setOnClickListener(cancelClickListener);
            landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_MINI).setOnClickListener(minimizeClickListener);

            EditText editTextLand = (EditText) landscapeLayout.findViewById(ViewIds.PALET_Y_EDIT_TEXT_SEARCH);
            editTextLand.setOnTouchListener(editTouchListener);
            editTextLand.setOnKeyListener(editKeyListener);
            editTextLand.setFocusable(true);
            editTextLand.setFocusableInTouchMode(true);
            editTextLand.requestFocus();

            editTextLand.setOnEditorActionListener(editorActionListener);

            // キーボードでのイベント処理を行う
            editTextLand.setImeOptions(EditorInfo.IME_ACTION_DONE);

            // The same 20-character cap for the landscape field.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(MAX_INPUT_LENGTH);
            editTextLand.setFilters(filterArray);

            // Touching the landscape content area closes the keyboard.
            landscapeLayout.findViewById(ViewIds.PALET_Y_CONTENT).setOnTouchListener(hideKeyboardTouchListener);

            // The portrait controls are detached while landscape is active.
            portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_TEXT_SEARCH).setOnClickListener(null);
            portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_NEXT).setOnClickListener(null);
            portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_FRONT).setOnClickListener(null);
            portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_CLOSE).setOnClickListener(null);
            portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_CANCEL).setOnClickListener(null);
            portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_MINI).setOnClickListener(null);

            EditText editTextPort = (EditText) portraitLayout.findViewById(ViewIds.PALET_X_EDIT_TEXT_SEARCH);
            editTextPort.setOnClickListener(null);
            editTextPort.setOnKeyListener(null);
            editTextPort.setOnEditorActionListener(null);
            portraitLayout.findViewById(ViewIds.PALET_X_CONTENT).setOnTouchListener(null);
        }

        // Closes the keyboard for the field that matches the current configuration, which is not
        // necessarily the orientation argument.
        setSoftInputVisible(false);

        // 再描画処理(方向変更)のためhandlerを呼び出す
        handler.removeMessages(Configuration.ORIENTATION_PORTRAIT);
        handler.removeMessages(Configuration.ORIENTATION_LANDSCAPE);
        // Any queued re-layout request for either orientation is dropped first, so only the newest
        // orientation is laid out again.
        handler.sendEmptyMessage(orientation);

    }

    /**
     * 全文検索用文字列が入力されているかを返す.
     * @return 入力が無ければ true .
     */
    private boolean isInputEmpty() {
        // Reads the field for the current orientation. Only a zero-length string counts as empty,
        // so " " is treated as input.
        String inputText = null;
        // 現在の画面方向に対応したEditTextを確認する.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            EditText editTxt = (EditText) portraitLayout.findViewById(ViewIds.PALET_X_EDIT_TEXT_SEARCH);
            inputText = editTxt.getText().toString();
        } else {
            EditText editTxt = (EditText) landscapeLayout.findViewById(ViewIds.PALET_Y_EDIT_TEXT_SEARCH);
            inputText = editTxt.getText().toString();
        }

        // getText().toString() is guarded against null as well as against zero length.
        if (inputText == null || inputText.length() <= 0) {
            return true;
        }
        return false;
    }

    /**
     * 全文検索の実行処理.
     */
    private void runSearch() {
        // Without a controller there is nothing to search, so the recorded direction is left as it
        // is.
        if (searcher == null) {return;}

        try {
            // The text comes from the field for the current orientation at the moment the search
            // actually runs. That can be after the keyboard has closed, not when the button was
            // pressed.
            String searchText = null;
            // 現在の画面方向に対応したEditTextを確認する.
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                EditText editTxt = (EditText) portraitLayout.findViewById(ViewIds.PALET_X_EDIT_TEXT_SEARCH);
                searchText = editTxt.getText().toString();
            } else {
                EditText editTxt = (EditText) landscapeLayout.findViewById(ViewIds.PALET_Y_EDIT_TEXT_SEARCH);
                searchText = editTxt.getText().toString();
            }

            // 検索方向が指定済みで文字列が空の場合は検索を終了する
            if (searchDirection != DIRECTION_NONE && searchText.length() <= 0) {
                // With a direction set but an empty field, endSearch re-enables and reshows the
                // palette that beginSearch hid, instead of searching an empty string.
                endSearch();
                return;
            }

            // Decides whether the not-found toast is shown. A first search is always treated as
            // found, and previous and next searches use the controller's result.
            boolean getNextDoc = false;

            switch (searchDirection) {
            // lastSearchText is recorded only on a first search. The Enter handler compares
            // against it to decide whether a next search still applies.
            case DIRECTION_FIRST:
                // 前検索文字列を保持する.
                lastSearchText = searchText;
                getNextDoc = true;
                searcher.firstTextSearch(searchText);
                break;
            case DIRECTION_PREV: // 前検索
                getNextDoc = searcher.prevTextSearch(searchText);
                break;
            case DIRECTION_NEXT: // 次検索
                getNextDoc = searcher.nextTextSearch(searchText);
                break;
            // DIRECTION_NONE lands here. Every keyboard hide passes resultReceiver, and that
            // callback calls this method, so a hide with no pending search must do nothing;
            // endSearch and a keyboard show reset the direction to NONE.
            default:
                return;
            }

       	   // A false result from a previous or next search shows the not-found message.
       	   if (!getNextDoc) {
       		   // 見つからない場合はメッセージを表示する
       		   Toast.makeText(getContext(), StringIds.SEARCH_NOT_FOUND, 2000).show();
       	   }
       } catch (Exception e) {

            // The error code depends on the direction being searched, with a separate default for
            // any other value.
            int logId = 76505; // 初期値.
            switch (searchDirection) {
            case DIRECTION_FIRST:
                logId = 76506;
                break;
            case DIRECTION_PREV:
                logId = 76520;
                break;
            case DIRECTION_NEXT:
                logId = 76519;
                break;
            default:
                break;
            }
            onException(new ViewerException(logId, e));
        }
    }

    /**
     * 次検索処理.
     * @throws ViewerException .
     */
    private void searchNext() throws ViewerException {
        // Skipped entirely without a controller or while the controller is drawing an effect.
        if (searcher != null ) {

            if (searcher.isNowEffecting()) {
                return;
            }

            beginSearch(DIRECTION_NEXT);
        }
    }

    /**
     * 検索文字列入力状態(search mode)で入力状態を切り替える.
     *
     * @param mode
     * @param orientation
     */
    private void setSearchMode(boolean mode, int orientation) {

        // The close button is always taken from the landscape layout, whatever the orientation,
        // and it is laid out again at the end.
        Button paletDismiss = (Button)landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_CLOSE);

        // 状態の変更
        if (mode == true) {
            // Input mode: the search button is visible, cancel, previous and next are hidden, the
            // field gets a cursor and can take focus, and the palette moves to the top of the
            // screen.
            setIsEnableEventAndFocusDownLock(false);

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 各アイコンの有効無効.
                (portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_TEXT_SEARCH)).setVisibility(View.VISIBLE);
                (portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_CANCEL)).setVisibility(View.GONE);
                (portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_FRONT)).setVisibility(View.GONE);
                (portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_NEXT)).setVisibility(View.GONE);

                EditText editTextPort = (EditText) portraitLayout.findViewById(ViewIds.PALET_X_EDIT_TEXT_SEARCH);
                editTextPort.setCursorVisible(true);
                editTextPort.setFocusable(true);
                editTextPort.setFocusableInTouchMode(true);
            } else {
                // ImageButtonのインスタンス取得
                ImageButton paletFront = (ImageButton)landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_FRONT);
                ImageButton paletNext = (ImageButton)landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_NEXT);

                // 各アイコンの有効無効.
                landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_TEXT_SEARCH).setVisibility(View.VISIBLE);
                landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_CANCEL).setVisibility(View.GONE);
                paletFront.setVisibility(View.INVISIBLE);
                paletNext.setVisibility(View.INVISIBLE);

                EditText editTextLand = (EditText) landscapeLayout.findViewById(ViewIds.PALET_Y_EDIT_TEXT_SEARCH);
                editTextLand.setCursorVisible(true);
                editTextLand.setFocusable(true);
                editTextLand.setFocusableInTouchMode(true);
            }
            // 画面の上部に表示する
            setPaletteGravity(Gravity.TOP);

        } else {
            // Results mode: the search button is gone, cancel, previous and next are visible, the
            // field cannot take focus and shows no cursor, the palette moves to the bottom and the
            // keyboard is closed.
            setIsEnableEventAndFocusDownLock(true);

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 各アイコンの有効無効.
                (portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_TEXT_SEARCH)).setVisibility(View.GONE);
                (portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_CANCEL)).setVisibility(View.VISIBLE);
                (portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_FRONT)).setVisibility(View.VISIBLE);
                (portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_NEXT)).setVisibility(View.VISIBLE);
                EditText editTextPort = (EditText) portraitLayout.findViewById(ViewIds.PALET_X_EDIT_TEXT_SEARCH);
                editTextPort.setCursorVisible(false);
                editTextPort.setFocusable(false);
                editTextPort.setFocusableInTouchMode(false);

            } else {
                // ImageButtonのインスタンス取得
                ImageButton paletFront = (ImageButton)landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_FRONT);
                ImageButton paletNext = (ImageButton)landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_NEXT);

                // 各アイコンの有効無効.
                landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_TEXT_SEARCH).setVisibility(View.GONE);
                landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_CANCEL).setVisibility(View.VISIBLE);
                paletFront.setVisibility(View.VISIBLE);
                paletNext.setVisibility(View.VISIBLE);

                EditText editTextLand = (EditText) landscapeLayout.findViewById(ViewIds.PALET_Y_EDIT_TEXT_SEARCH);
                editTextLand.setCursorVisible(false);
                editTextLand.setFocusable(false);
                editTextLand.setFocusableInTouchMode(false);
            }

            setPaletteGravity(Gravity.BOTTOM);
            // This method declares no exception, so a keyboard failure is reported through
            // onException instead of being thrown.
            try {
                // キーボードを非表示にする
                setSoftInputVisible(false);
            } catch (ViewerException e) {
                onException(e);
            }

        }

        // 入力可能である状態を保持.
        searchBarOpen = mode;

        // レイアウトのリクエスト.
        paletDismiss.requestLayout();
        // Lays out the palette again after the visibility and gravity changes. The searchBarOpen
        // value stored just above is what dispatchKeyEventPreIme and restoreFocus read.
        requestLayout();
    }

    /**
     * 検索文字列入力EditTextのフォーカスを回復する.
     */
    private void restoreFocus() {
        // Does nothing without a controller. Otherwise it focuses the active field, makes its
        // controls clickable and closes the keyboard.
        try {
            if (searcher != null) {
                View focusView = null;

                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    focusView = (EditText) portraitLayout.findViewById(ViewIds.PALET_X_EDIT_TEXT_SEARCH);
                } else {
                    focusView = (EditText) landscapeLayout.findViewById(ViewIds.PALET_Y_EDIT_TEXT_SEARCH);
                }

                // 最小化から戻った場合は入力状態に合わせてフォーカス設定を戻す.
                if (getMinLayoutVisibility() == View.GONE && focusReset == true) {
                    // Only after coming back from minimize is focusability restored, and it is
                    // taken from searchBarOpen. For example, a palette minimized while showing
                    // results (searchBarOpen false) keeps its field unfocusable.
                    focusView.setFocusable(searchBarOpen);
                    focusView.setFocusableInTouchMode(searchBarOpen);
                    focusReset = false;
                }

                // フォーカスの回復.
                focusView.requestFocus();
                setIsEnable(true);
                setSoftInputVisible(false);
            }
        } catch (Exception e) {
            onException(new ViewerException(76504, e));

        }
    }

    /**
     * Set status of search enable on the UI.<br/>
     *
     * @param isEnable true: enable, false: disable
     */
    private void setIsEnable(boolean isEnable) {
        // Clickability is changed on the field and the six buttons of the current orientation's
        // layout only.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitLayout.findViewById(ViewIds.PALET_X_EDIT_TEXT_SEARCH).setClickable(isEnable);
            portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_TEXT_SEARCH).setClickable(isEnable);
            portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_NEXT).setClickable(isEnable);
            portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_FRONT).setClickable(isEnable);
            portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_CANCEL).setClickable(isEnable);
            portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_CLOSE).setClickable(isEnable);
            portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_MINI).setClickable(isEnable);
        } else {
            landscapeLayout.findViewById(ViewIds.PALET_Y_EDIT_TEXT_SEARCH).setClickable(isEnable);
            landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_TEXT_SEARCH).setClickable(isEnable);
            landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_NEXT).setClickable(isEnable);
            landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_FRONT).setClickable(isEnable);
            landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_CANCEL).setClickable(isEnable);
            landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_CLOSE).setClickable(isEnable);
            landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_MINI).setClickable(isEnable);
        }
    }

    /**
     * ソフトキーボードの表示・非表示を制御する.
     *
     * @param visible 表示するなら true
     * @throws ViewerException 例外処理.
     */
    private boolean setSoftInputVisible(boolean visible) throws ViewerException {
        // Without an InputMethodManager, nothing happens and false is returned. beginSearch reads
        // false as meaning that no keyboard callback will arrive.
        try {
            if (inputMethodManager == null) {
                return false;
            }

            boolean result = false;

            // 現在の画面方向に対応したEditTextを入手する.
            View editText = null;
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                editText = (EditText) portraitLayout.findViewById(ViewIds.PALET_X_EDIT_TEXT_SEARCH);
            } else {
                editText = (EditText) landscapeLayout.findViewById(ViewIds.PALET_Y_EDIT_TEXT_SEARCH);
            }

            // Showing the keyboard means the user is editing again, so any pending search
            // direction is dropped.
            if (visible) {
                // ソフトキーボードを表示し、検索方向をリセットする.
                result = inputMethodManager.showSoftInput(editText, 0);
                searchDirection = DIRECTION_NONE;
            } else {
                // IME（ソフトキーボード）を閉じる.
                result = inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0, resultReceiver);
            }

            return result;
        } catch (Exception e) {
            // キーボードの表示制御に失敗したことを通知する.
            if (!visible) {
                // The error code tells a failed hide apart from a failed show.
                throw new ViewerException(76507, e);
            } else {
                throw new ViewerException(76505, e);
            }
        }
    }

    /**
     * 検索処理を開始します.
     * @param searchOption 検索指示.
     * @throws ViewerException 例外処理.
     */
    private void beginSearch(int searchOption) throws ViewerException {
        // Without an InputMethodManager, neither the direction nor the palette state is touched.
        if (inputMethodManager == null) {
            return;
        }

        // The direction must be stored before the keyboard is hidden, because the hidden
        // callback's runSearch reads it.
        searchDirection = searchOption;

        // 検索中はボタンイベントを無効にする.
        disableSearch();

        // ソフトキーボードを閉じる. 閉じた場合は resultReceiver から検索を実行する.
        if (!setSoftInputVisible(false)) {
            // キーボードが閉じられなかった場合は、そのまま検索を実行する.
            runSearch();
        }
    }

    /**
     * IMEをリセットする.
     */
    private void resetSoftInput() {
        // Hides an implicitly shown keyboard for the active field, then toggles the keyboard and
        // returns to input mode. onSizeChanged calls it only after requestShowKeyboard, so the
        // keyboard change happens after the resize.
        try {
            if (inputMethodManager == null) {
                return;
            }

            // ソフトキーボードを一時的に非表示にします.
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                inputMethodManager.hideSoftInputFromWindow(
                        portraitLayout.findViewById(ViewIds.PALET_X_EDIT_TEXT_SEARCH).getWindowToken(),
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else {
                inputMethodManager.hideSoftInputFromWindow(
                        landscapeLayout.findViewById(ViewIds.PALET_Y_EDIT_TEXT_SEARCH).getWindowToken(),
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
            }

            // ソフトキーボードの表示を切り替えます.
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

            // 文字列入力状態(search mode)で入力状態を変化させる.
            setSearchMode(true, getContext().getResources().getConfiguration().orientation);

        } catch (Exception e) {
            onException(new ViewerException(76512, e));
        }

    }

    /**
     * Searches text of the drawn document in the UI.<br/>
     */
    private void searchFirst() throws ViewerException {

        // Like searchNext, it does nothing without a controller or while an effect is being drawn.
        if (searcher != null) {

            if (searcher.isNowEffecting()) {
                return;
            }

            beginSearch(DIRECTION_FIRST);
        }

    }

    /**
     * 全文検索が可能な状態かを返す.<br/>
     *
     * @return True if it is possible to search. If not possible to search, returns false.
     */
    public boolean isSearchEnable() {
        // Reports the flag that disableSearch clears and endSearch sets.
        return searchEnabled;
    }

    /**
     *  画面向き変更時のレイアウト処理.
     */
    public void handleConfigurationChange(Configuration configuration) {
        // showLayout switches the visible child and enters input mode before bindListeners wires
        // that orientation's controls. A minimized palette then has its minimized layout
        // corrected.
        try {
            showLayout(configuration.orientation);
            bindListeners(configuration.orientation);

            if (isMinimized()) {
                adjustMinLayout();
            }

        } catch (Exception e) {
             onException(new ViewerException(76511, e));
        }
    }

    /**
     * View の初期化<br/>
     */
    @Override
    public void initViews() {
        // パレット自体の移動をしない
        setIsDisableMinPaletteTBEvent(true);
        // Base initialization runs after the minimized-palette flag is set and before this class
        // adds its own views.
        super.initViews();

        // 最小化時のアイコンの設定.
        setBackGroundMinButton(DrawableIds.MIN_BUTTON_SEARCH);

        // 縦画面のレイアウトを読み込む
        addPaletView(portraitLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(LayoutIds.SEARCH_TEXT_PALET_PORT, null));

        // 横画面のレイアウトを読み込む
        addPaletView(landscapeLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(LayoutIds.SEARCH_TEXT_PALET_LAND, null));

        // rootTouchListenerの設定.
        setOnTouchListener(rootTouchListener);

        float fontScaleFactor = 1.0f;

        // Button sizes follow the display scale factor from ViewerUtils.
        fontScaleFactor = ViewerUtils.getScaleFactor(getContext());

        // 表示面積の都合でボタンの拡大率を1.5までとする.
        if (fontScaleFactor > 1.5) {
            // The factor is capped at 1.5 so the buttons fit. For example, 2.0 becomes 1.5, while
            // 1.3 is kept.
            fontScaleFactor = 1.5f;
        }

        // 縦画面のボタン
        ViewerUtils.scaleViewLayout(portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_MINI), fontScaleFactor);
        // The same factor is applied to the portrait buttons and the landscape buttons.
        ViewerUtils.scaleViewLayout(portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_TEXT_SEARCH), fontScaleFactor);
        ViewerUtils.scaleViewLayout(portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_CANCEL), fontScaleFactor);
        ViewerUtils.scaleViewLayout(portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_NEXT), fontScaleFactor);
        ViewerUtils.scaleViewLayout(portraitLayout.findViewById(ViewIds.PALET_X_BUTTON_FRONT), fontScaleFactor);
        // 横画面のボタン
        ViewerUtils.scaleViewLayout(landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_MINI), fontScaleFactor);
        ViewerUtils.scaleViewLayout(landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_TEXT_SEARCH), fontScaleFactor);
        ViewerUtils.scaleViewLayout(landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_CANCEL), fontScaleFactor);
        ViewerUtils.scaleViewLayout(landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_NEXT), fontScaleFactor);
        ViewerUtils.scaleViewLayout(landscapeLayout.findViewById(ViewIds.PALET_Y_BUTTON_FRONT), fontScaleFactor);

        // 入力管理.
        inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // キーボードが閉じた後に検索を実行するResultReceiverを作成.
        resultReceiver = new ResultReceiver(getHandler()) {
            // When the keyboard reports that it is hidden, or was already hidden, runSearch is
            // posted to the view's handler and runs on a later message. Other results start no
            // search.
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN || resultCode == InputMethodManager.RESULT_HIDDEN) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // 検索を実行します.
                            runSearch();
                        }
                    });
                }
            }
        };

        // パレットの表示反映.
        showLayout(lastOrientation = getContext().getResources().getConfiguration().orientation);

        // パレットを移動不可にする.
        super.setCanMove(false);

    }

    /**
     * 全文検索の開始処理が行えない状態にする.
     */
    public void disableSearch() {
        // Clears the flag that gates the buttons, Enter, Done and startSearch, hides the palette
        // and moves it to the bottom. endSearch reverses all three.
        searchEnabled = false;
        setPaletteVisibility(View.INVISIBLE);

        // 下方向に表示.
        setPaletteGravity(Gravity.BOTTOM);
    }

    /**
     * 全文検索処理を開始します.
     */
    public void startSearch() {
        // Acts once per search: searching is set only after the controller accepts the start, and
        // only stopSearch clears it.
        if (searcher == null || searching == true || searchEnabled == false) {return;}

        try {
            searcher.startSearch();
            searching = true;
        } catch (ViewerException e) {
            onException(new ViewerException(76506, e));
        }
    }

    /**
     * Notifies the state of the palette.<br/>
     *
     * @param state palette state
     */
    @Override
    protected void onStateChanged(int state) {
        // Palette state 0 restores focus and clickability. States 1 and 2 make the controls
        // unclickable. Other values change nothing.
        super.onStateChanged(state);
        switch (state) {
            case 0:
                try {
                    restoreFocus();
                    // restoreFocus skips everything, including re-enabling, when no controller is
                    // set, so the controls are enabled again explicitly here.
                    setIsEnable(true);
                } catch (Exception e) {
                    onException(new ViewerException(76504, e));
                }
                break;
            case 2:
            case 1:
                try {
                    setIsEnable(false);
                } catch (Exception e) {
                    onException(new ViewerException(76503, e));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Notifies that the palette have closed.<br/>
     */
    @Override
    protected void onPaletClosed(boolean is_show_toast) {
        // The order is: close the keyboard, stop any running search, start the close animation,
        // end the controller's palette mode before showing its bookmark icon, then notify the base
        // class and optionally show the closed message.
        try {
            setSoftInputVisible(false);

            // stopSearch does nothing unless a search was started and searching is still enabled.
            stopSearch(false);
            closeAnimated();
            if (searcher != null) {
                // しおりモードを解除してから.
                searcher.endSearchPalette();
            }

            if (searcher != null) {
                // しおりアイコンを表示する.
                searcher.showBookMarkIcon();
            }

            // パレットを閉じたことを通知する.
            super.onPaletClosed(is_show_toast);

            if (is_show_toast) {
                DialogUtil.showToast(getContext(), StringIds.SEARCH_PALET_CLOSED);
            }
        	}
        catch (Exception e) {
        	onException(new ViewerException(76502, e));
        }
    }

    /**
     * Processes KeyEvents before they reach the IME.<br/>
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Filters keys before the keyboard sees them. When searching is enabled in the settings,
        // the volume keys are consumed in both modes.
        int key = event.getKeyCode();

        // In results mode, only Home, Enter, Back, Menu, Power and the volume keys reach the base
        // class, and every other key is swallowed. For example, with the volume setting off,
        // volume up falls into the listed cases and passes through.
        if ( !searchBarOpen ) {

            if ((key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN) && FontSettings.isVolumeKeyEnabled(getContext()) ) {
                return true;
            }

            switch (key) {
            case KeyEvent.KEYCODE_HOME:
                /* fall through */
            case KeyEvent.KEYCODE_ENTER:
                /* fall through */
            case KeyEvent.KEYCODE_BACK:
                /* fall through */
            case KeyEvent.KEYCODE_MENU:
                /* fall through */
            case KeyEvent.KEYCODE_VOLUME_UP:
                /* fall through */
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                /* fall through */
            case KeyEvent.KEYCODE_POWER:
                break;
            default:
                // 問答無用で消費
                return true;
            }
        } else {

            if ((key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN) && FontSettings.isVolumeKeyEnabled(getContext()) ) {
                return true;
            }
        }

        // In input mode, every key other than a consumed volume key goes to normal dispatch and so
        // reaches the field.
        return super.dispatchKeyEventPreIme(event);
    }


    /**
     * Displays the keyword to be searched and executes search.<br/>
     *
     * @param keyword To be searched.
     */
    @Override
    public void showSearchText(String keyword) {
        // The keyword is written into both fields so that it is present whichever layout is
        // active, and then a new first search starts. Without a controller nothing changes.
        try {
            if (searcher != null) {
                EditText editTextPort = (EditText) portraitLayout.findViewById(ViewIds.PALET_X_EDIT_TEXT_SEARCH);
                EditText editTextLand = (EditText) landscapeLayout.findViewById(ViewIds.PALET_Y_EDIT_TEXT_SEARCH);

                editTextPort.setText(keyword);
                editTextLand.setText(keyword);

                startSearch();

                searchFirst();
            }
        } catch (Exception e) {
            onException(new ViewerException(76506, e));
        }
    }

    /**
     * Notifies that the search have completed, restores position, focus and window.<br/>
     */
    @Override
    public void endSearch() {

        // Re-enables searching, shows the palette and resets the direction to NONE. Because of
        // that reset, the keyboard hide below triggers no new search through resultReceiver.
        try {
            searchEnabled = true;

            setPaletteVisibility(View.VISIBLE);

            searchDirection = DIRECTION_NONE;

            EditText editTextPort = (EditText) portraitLayout.findViewById(ViewIds.PALET_X_EDIT_TEXT_SEARCH);
            EditText editTextLand = (EditText) landscapeLayout.findViewById(ViewIds.PALET_Y_EDIT_TEXT_SEARCH);
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // If the active field cannot take focus normally, for example while it is set
                // unfocusable, a touch-mode focus request is tried.
                if (!editTextPort.requestFocus()) {
                    editTextPort.requestFocusFromTouch();
                }
            } else {
                if (!editTextLand.requestFocus()) {
                    editTextLand.requestFocusFromTouch();
                }
            }

            setSoftInputVisible(false);
            // The palette event listener is told the search has ended, but only if one is
            // registered.
            if (getPaletEventListener() != null) {
                getPaletEventListener().endSearchBodyEvent();
            }
        } catch (Exception e) {
            onException(new ViewerException(76502, e));
        }
    }

    /**
     * Hides the dialog shown while searching.<br/>
     */
    @Override
    public void hideSearchPanel() {
        // Dismisses the dialog only when it is showing, then forgets it and the saved visibility.
        if (isSearchVisible()) {
            progressDialog.dismiss();
        }
        dialogWasShowing = false;
        progressDialog = null;
    }

    /**
     * Checks whether the search dialog was displayed when it was last cleared.<br/>
     *
     * @return true if it was displayed, false if not.
     */
    @Override
    public boolean isSearchRunning() {
        // True only after clearHideAnimationListener has found the dialog showing.
        // showSearchDialog and hideSearchPanel reset it to false.
        return dialogWasShowing;
    }

    /**
     * 検索ダイアログを閉じ、その表示状態を保持してコントローラを解放する.<br/>
     */
    @Override
    public void clearHideAnimationListener() {
        // Dialog visibility is read before hideSearchPanel, which clears dialogWasShowing, and
        // then stored again. The controller is released, so most actions do nothing until
        // setTextSearchListener supplies one.
        super.clearHideAnimationListener();

        boolean isSearchVisible = isSearchVisible();

        hideSearchPanel();
        dialogWasShowing = isSearchVisible;
        searcher = null;
        try {
            setSoftInputVisible(false);
        } catch (ViewerException e) {
            onException(e);
        }
    }

    /**
     * Checks whether the search dialog is displayed.<br/>
     *
     * @return true if displayed, false if not.
     */
    @Override
    public boolean isSearchVisible() {
        // Without a dialog, it reports not visible.
        if (progressDialog != null) {
            return progressDialog.isShowing();
        } else {
            return false;
        }
    }

    /**
     * 全文検索中かを返す.<br/>
     *
     * @return true if searching.
     */
    @Override
    public boolean isSearchPaused() {
        // Returns the searching flag that startSearch sets and stopSearch clears.
        return searching;
    }

    /**
     * Shows the search dialog again after the screen was rebuilt (a rotation) while a search runs.
     */
    public void restoreSearchState(boolean visible) {
        // Shows the existing dialog again only when asked, when a dialog still exists and when it
        // is not already showing.
        if (visible && progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Displays a dialog during search processing.<br/>
     */
    @Override
    public void showSearchDialog(Context context, DialogInterface.OnKeyListener keyListener) {
        // An existing dialog is reused. A new one gets progressCancelListener and
        // progressOkListener, so its cancel path stops the search in the controller.
        if (progressDialog == null) {
            progressDialog = DialogUtil.createProgressDialogWithCancel(context, getContext().getString(StringIds.SEARCH_PROGRESS),
                    keyListener, progressCancelListener, progressOkListener);
        }
        dialogWasShowing = false;
        progressDialog.show();
    }

    @Override
    protected void onAttachedToWindow() {
        // Once attached, the palette asks the controller to begin its palette mode, if a
        // controller is already set.
        super.onAttachedToWindow();
        try {
            // 全文検索パネルを開始するにあたって、しおりモードを開始する.
            if (searcher != null) {
                searcher.startSearchPalette();
            }
        } catch (Exception e) {
            onException(new ViewerException(76506, e));
        }
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        // Every context-menu item is hidden except the input-method switcher.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() != android.R.id.switchInputMethod) {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // When the view is wider than it is tall, a change counts only if the height differs;
        // otherwise it counts only if the width differs. For example, 480x800 becoming 800x480
        // gives w > h with height 480 versus 800, so the listeners are rebound for landscape.
        try {
            super.onSizeChanged(w, h, oldw, oldh);

            // 画面サイズが変わった場合はリスナーを付け直す.
            boolean isSizeChange = false;

            if (w > h) {
                // 横に切り替える
                if (h != oldh) { isSizeChange = true; }
            } else {
                // 縦に切り替える
                if ( w != oldw ) { isSizeChange = true; }
            }

            if (isSizeChange) {
                // Only a strictly taller view counts as portrait. A square view, such as 600x600,
                // is bound as landscape.
                int orientation = w < h ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
                bindListeners(orientation);
            }

            // ミニモード中のレイアウトを補正する
            if (isMinimized()) {
                // The minimized layout is corrected after every size change while minimized.
                adjustMinLayout();
            }

            // サイズ変更後にソフトキーボードを再表示する
            if (pendingKeyboardShow) {
                // A keyboard requested through requestShowKeyboard is handled here, after the
                // resize, and the request is then cleared.
                resetSoftInput();
                pendingKeyboardShow = false;
            }
        } catch (Exception e) {
            onException(new ViewerException(76501, e));
        }
    }

    /**
     * オプションパレット表示時に全文検索パレットを非表示にするために通知する.
     *
     */
    @Override
    public void setOptionPanelChange() {
        // Switches the current orientation's layout to results mode, which also closes the
        // keyboard.
        setSearchMode(false, getContext().getResources().getConfiguration().orientation);
    }

    /**
     * 画面方向を変更したとき、検索文字列をコピーする.
     *
     */
    public void setPortLandSearchText() {
        try {
            // 全文検索パレットが表示されている状態なら文字列のコピーを行う.
            if (searchEnabled) {
                // Copies the text and selection from the previous orientation's field into the
                // current one, only while searching is enabled and only once per orientation
                // change. lastOrientation is set first in initViews.
                int orientation = getContext().getResources().getConfiguration().orientation;

                // 既に文字列のコピーが行われているなら何もしない.
                if (orientation == lastOrientation) {
                    return;
                }

                EditText copyEditText = null;
                EditText inputEditText = null;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    copyEditText = (EditText) portraitLayout.findViewById(ViewIds.PALET_X_EDIT_TEXT_SEARCH);
                    inputEditText = (EditText) landscapeLayout.findViewById(ViewIds.PALET_Y_EDIT_TEXT_SEARCH);
                } else {
                    copyEditText = (EditText) landscapeLayout.findViewById(ViewIds.PALET_Y_EDIT_TEXT_SEARCH);
                    inputEditText = (EditText) portraitLayout.findViewById(ViewIds.PALET_X_EDIT_TEXT_SEARCH);
                }

                // For example, "abc" with the caret at 2 in portrait becomes "abc" with selection
                // 2..2 in the landscape field.
                String editString = inputEditText.getText().toString();

                int selectionStart = inputEditText.getSelectionStart();
                int selectionEnd = inputEditText.getSelectionEnd();

                // コピーを行う.
                if (editString.length() > 0) {
                    copyEditText.setText(editString);
                    // The selection indices come from a field holding the same text, so they fit
                    // the copied string.
                    copyEditText.setSelection(selectionStart, selectionEnd);
                } else {
                    // An empty source field clears the target.
                    copyEditText.setText(null);
                }

                // 画面方向を更新する.
                lastOrientation = orientation;
            }
        } catch (Exception e) {
            onException(new ViewerException(76511, e));
        }
    }

    /**
     * 全文検索コントローラをセットする.
     * @param searcher .
     */
    public void setTextSearchListener(SearchController searcher) {
        // null is accepted here, as clearHideAnimationListener also sets it, and most actions then
        // do nothing.
        this.searcher = searcher;
    }

    /**
     * 全文検索パレットの表示状態を設定する.
     * @param visible .
     */
    public void setVisiblePalette(boolean visible) {
        // Forwards to the base class's showActive or hideActive.
        if (visible) {
            showActive();
        } else {
            hideActive();
        }
    }

    /**
     * 全文検索文字列を消去する.
     */
    public void clearSearchText() {
        // Only while searching is enabled, both fields are emptied. lastSearchText is dropped, so
        // the Enter handler skips its comparison.
        try {
            // 全文検索パレットが表示されている状態なら文字列をクリアする.
            if (searchEnabled) {
                lastSearchText = null;

                EditText editTextPort = (EditText) portraitLayout.findViewById(ViewIds.PALET_X_EDIT_TEXT_SEARCH);
                EditText editTextLand = (EditText) landscapeLayout.findViewById(ViewIds.PALET_Y_EDIT_TEXT_SEARCH);
                editTextPort.setText(null);
                editTextLand.setText(null);
            }
        } catch (Exception e) {
            onException(new ViewerException(76506, e));
        }
    }

    /**
     * 画面サイズ変更後にキーボードを表示させる準備を行う.
     * 画面サイズが変更された後で IME の状態を切り替えないと表示した後の画面サイズがおかしくなる.
     */
    public void requestShowKeyboard() {
        // Only sets a flag. onSizeChanged acts on it after the next size change.
        pendingKeyboardShow = true;
    }

    /**
     * 全文検索を停止する.
     * @param restoreFocus 使用しない.
     */
    public void stopSearch(boolean restoreFocus) {
        // Acts only with a controller, a started search and searching enabled. Between
        // disableSearch and endSearch, therefore, it does nothing.
        if (searcher == null || searching == false || searchEnabled == false) {return;}

        try {
            // 入力状態に戻す.
            setSearchMode(true, getContext().getResources().getConfiguration().orientation);

            // 全文検索を停止する.
            searcher.endSearch();

            // searching is cleared last, after the controller has ended the search, so startSearch
            // can start a new one.
            searching = false;
        } catch (ViewerException e) {
            onException(new ViewerException(76502, e));
        }
    }
}
