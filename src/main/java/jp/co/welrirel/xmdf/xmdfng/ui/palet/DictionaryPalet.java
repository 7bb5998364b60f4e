/*
 * Runs a dictionary search palette. It inflates a portrait and a landscape layout, each with a
 * dictionary spinner, a search field, a search button and minimize and hide buttons, and shows
 * only the layout that matches the current orientation. A search starts from the search button,
 * the IME Done action or Enter. It minimizes the palette and hides the keyboard. If the keyboard
 * was open, the search waits in searchPending until resultReceiver reports it hidden and
 * restoreSearchRunnable runs it. performSearch sends the text to modeViewListener when a spinner
 * index of 1 or more is selected, and to contentEventListener otherwise. Both layouts are kept in
 * step for selection, text, focusability and clickability.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.palet;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.ViewFadeAnimations;
import jp.co.welrirel.xmdf.xmdfng.util.DialogUtil;
import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;

import app.viewer.callback.ContentEventListener;
import app.viewer.callback.DictionaryPaletListener;
import app.viewer.callback.SelectPaletListener;

/**
 * Implements the selection callbacks, but most of them are empty here. Only onSelectStart and
 * setSelectAnimation act, and both minimize the palette.
 */
public class DictionaryPalet extends BasePalet implements SelectPaletListener {

  /**
   * Passed to both base constructors as the palette's name.
   */
  private static final String PALET_NAME = "Dictionary";

  private Spinner portraitSpinner;
  private Spinner landscapeSpinner;
  private EditText portraitSearchEditText;
  private EditText landscapeSearchEditText;
  private ImageButton portraitSearchButton;
  private ImageButton landscapeSearchButton;
  private Button portraitMinButton;
  private Button landscapeMinButton;
  /**
   * Receives search requests and char-select mode changes. The close, attach and search paths
   * check it for null, but paletteTouchListener calls it directly.
   */
  private DictionaryPaletListener modeViewListener = null;
  private InputMethodManager inputMethodManager = null;
  /**
   * Set when a search must wait for the keyboard to close. It is cleared when the keyboard is
   * shown, when the search field is tapped, or after the deferred search runs. While it is true,
   * paletteTouchListener swallows every touch.
   */
  private boolean searchPending = false;
  /**
   * One-shot flag set by setFirstDisplaySoftKeyboard and consumed by the first onSizeChanged.
   */
  private boolean showKeyboardOnFirstDisplay = false;
  private ContentEventListener contentEventListener = null;
  /**
   * Spinner index shared by both orientations. Index 0 routes a search to the search manager, and
   * any index of 1 or more routes it to modeViewListener.
   */
  private int selectedItem;
  private ItemTextProvider itemClickListener;
  private View portraitView;
  private View landscapeView;


  public DictionaryPalet(Context context) {
    super(context, PALET_NAME);
    initViews();
  }

  public DictionaryPalet(Context context, AttributeSet attr) {
    super(context, attr, PALET_NAME);
    initViews();
  }

  /**
   * State codes read by onStateChanged: 0 enables the controls, while 1 and 2 both disable them.
   */
  private static final int MIN_BTN_IS_TOUCHABLE = 0;
  private static final int MIN_BTN_IS_ANIMATION = 1;
  private static final int MIN_BTN_NOT_TOUCHABLE = 2;

  /**
   * 
   * 各種ボタンを判別する
   * 
   * 有効・無効にする.
   * 
   * @param state
   *          ステータス
   * 
   */
  @Override
  protected void onStateChanged(int state) {
    // The base handler runs first. Any state other than the three constants leaves clickability
    // unchanged.
    super.onStateChanged(state);
    switch (state) {
    case MIN_BTN_IS_TOUCHABLE:
      this.setIsEnable(true);
      break;
    case MIN_BTN_IS_ANIMATION:
    case MIN_BTN_NOT_TOUCHABLE:
      this.setIsEnable(false);
      break;
    }

  }

  /**
   * 
   * @param enabled
   * 
   *          各種ボタンの有効・無効にする.
   */
  private void setIsEnable(boolean enabled) {
    // Both layouts are updated, so the hidden one matches after a rotation. Views are looked up by
    // id each time, even those also held in fields. Only clickability changes; focusability is set
    // elsewhere.
    this.portraitSpinner.setClickable(enabled);
    this.landscapeSpinner.setClickable(enabled);
    this.landscapeView.findViewById(ResourceIds.ViewIds.dictionary_hide_button).setClickable(enabled);
    this.portraitView.findViewById(ResourceIds.ViewIds.dictionary_hide_button).setClickable(enabled);
    this.landscapeView.findViewById(ResourceIds.ViewIds.dictionary_min_button).setClickable(enabled);
    this.portraitView.findViewById(ResourceIds.ViewIds.dictionary_min_button).setClickable(enabled);
    this.landscapeView.findViewById(ResourceIds.ViewIds.dictionary_search_edit).setClickable(enabled);
    this.portraitView.findViewById(ResourceIds.ViewIds.dictionary_search_edit).setClickable(enabled);
    this.landscapeView.findViewById(ResourceIds.ViewIds.dictionary_search_button).setClickable(enabled);
    this.portraitView.findViewById(ResourceIds.ViewIds.dictionary_search_button).setClickable(enabled);
  }

  private void hidePalette() {
    // setSelectVisible is overridden as empty below, so this call does nothing in this class.
    setSelectVisible(true);
  }

  /**
   * エフェクトありで表示する。
   */
  public void showWithEffect() {
    // Fades in and also calls setIsEnableLopupe(true), as show does.
    ViewFadeAnimations.showWithFade(this);
    setIsEnableLopupe(true);
  }

  /**
   * パレットを表示する
   */
  public void show() {
    setVisibility(View.VISIBLE);
    setIsEnableLopupe(true);
  }

  @Override
  public void onPaletClosed(boolean showClosedToast) {
    // The keyboard is hidden before the mode is cleared and the base close runs, so the field
    // still has its window token.
    hideKeyboardIfShown();
    if (modeViewListener != null) {
      hidePalette();
      modeViewListener.clearMode();
      modeViewListener.removeCharSelDecideViewAndChangePoint();
    }
    super.onPaletClosed(showClosedToast);
    // The toast is shown after the base close has run.
    if (showClosedToast) {
      DialogUtil.showToast(this.getContext(), ResourceIds.StringIds.dictionary_palet_closed_message);
    }
  }

  /**
   * パレタイプを取得する
   * 
   * @return
   */
  @Override
  public int getPalleteType() {
    // Returns the fixed palette type value 1.
    return 1;
  }

  /**
   * 辞書を指定して検索を要求する
   * 
   * @param selectString
   *          検索文字列
   */
  private void requestSearch(String selectString) {
    // Does nothing when no mode listener is set.
    if (modeViewListener != null) {
      modeViewListener.requestSearch(selectString);
    }
  }

  /**
   * パレットを最小化にアニメーションありでする
   */
  @Override
  public void closeAnimated() {
    super.closeAnimated();
  }

  /**
   * 横と縦向きで切り替える
   * 
   * @param orientation
   *          向き
   */
  @Override
  public void setView(int orientation) {
    // Shows the given orientation's child and hides the other. For example, ORIENTATION_PORTRAIT
    // hides landscape, while any other value, including undefined, hides portrait.
    showChild(orientation);
    hideChild(orientation == Configuration.ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_LANDSCAPE
        : Configuration.ORIENTATION_PORTRAIT);
    requestLayout();
  }

  @Override
  public void onSelectStart() {
    /** パレット最小化 */
    closeAnimated();
  }

  @Override
  protected void onAttachedToWindow() {
    // On attach, enables the palette and switches the listener to char-select mode before the base
    // attach runs. resetSelect is empty here.
    setIsEnableLopupe(true);
    if (modeViewListener != null) {
      modeViewListener.setCharSelectMode();
      /**
       * パレットが開いたらキャラクタ選択状態にする。(重要！)
       * */
      resetSelect();
    }
    super.onAttachedToWindow();
  }

  @Override
  public void setSelectVisible(boolean enable) {
  }

  @Override
  public void setSelectEnabled(boolean enable) {
  }

  @Override
  public void resetSelect() {
  }

  @Override
  public void setSelectAnimation(Animation.AnimationListener listener) {
    // Stores the listener in the inherited hideAnimationListener, then minimizes through
    // onSelectStart.
    hideAnimationListener = listener;
    onSelectStart();
  }

  @Override
  public void onSelectEnd() {
  }

  /**
   * One adapter is shared by both spinners, so their item lists stay identical. The given index is
   * then stored and applied to both.
   */
  public void setListItem(String[] items, int selectItem) {
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(),
        ResourceIds.LayoutIds.dictionary_spinner_item, items);
    adapter.setDropDownViewResource(ResourceIds.LayoutIds.dictionary_spinner_dropdown_item);
    portraitSpinner.setAdapter(adapter);
    landscapeSpinner.setAdapter(adapter);

    selectedItem = selectItem;
    setSelectItem(selectedItem);
  }

  @Override
  public void setSelectText(String text) {
    // Writes the text to both orientation fields, so a rotation shows the same text.
    portraitSearchEditText.setText(text);
    landscapeSearchEditText.setText(text);
  }

  private EditText getSearchEditText() {
    // Any orientation other than portrait selects the landscape field.
    if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      return portraitSearchEditText;
    }
    return landscapeSearchEditText;
  }

  public EditText getSearchEditTextOnConfigurationChanged() {
    // Returns the opposite field. Because the configuration already holds the new orientation,
    // this is the field that was visible before the rotation. For example, after turning to
    // portrait it returns the landscape field as the source.
    if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      return landscapeSearchEditText;
    }
    return portraitSearchEditText;
  }

  public void setSelectionSearchEditTextOnConfigurationChanged() {
    // フォーカスを持っている場合だけカーソル位置を同期させる
    EditText sourceEdit = getSearchEditTextOnConfigurationChanged();
    EditText targetEdit = getSearchEditText();
    // The cursor range is copied only when the old field had focus; otherwise the new field keeps
    // its own selection.
    if (sourceEdit != null && targetEdit != null && sourceEdit.isFocused()) {
      targetEdit.setSelection(sourceEdit.getSelectionStart(), sourceEdit.getSelectionEnd());
    }
  }

  public void setTextSearchEditTextOnConfigurationChanged() {
    // テキストを同期させる
    EditText sourceEdit = getSearchEditTextOnConfigurationChanged();
    EditText targetEdit = getSearchEditText();
    if (sourceEdit != null && targetEdit != null) {
      // Copies the text whatever the focus state, and before any selection sync.
      targetEdit.setText(sourceEdit.getText().toString());
    }
  }

  public String getSearchText() {
    // Returns "" rather than null when no field is found.
    String ret = "";
    EditText edit = getSearchEditText();
    if (edit != null) {
      ret = edit.getText().toString();
    }
    return ret;
  }

  public void syncSearchText() {
    // フォーカスを持っている場合だけ移動させる
    EditText sourceEdit = getSearchEditTextOnConfigurationChanged();
    EditText targetEdit = getSearchEditText();
    // Moves focus to the new field only if the old one held it.
    if (sourceEdit != null && targetEdit != null && sourceEdit.isFocused()) {
      targetEdit.requestFocus();
    }
  }

  /**
   * @return
   */
  private Button getMinButton() {
    // Returns the minimize button of the current orientation's layout.
    if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      return portraitMinButton;
    }
    return landscapeMinButton;
  }

  private boolean showOrHideKeyboardForSearch(boolean isShow) {
    boolean ret;

    // Acts on the field of the current orientation, because the keyboard belongs to whichever
    // field is visible.
    if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      ret = this.showOrHideKeyboard(portraitSearchEditText, isShow);
    } else {
      ret = this.showOrHideKeyboard(landscapeSearchEditText, isShow);
    }
    return ret;
  }

  private boolean showOrHideKeyboard(EditText edit, boolean isShow) {
    // Returns false until initViews has fetched the input method service.
    if (inputMethodManager == null) {
      return false;
    }
    if (isShow) {
      // Showing the keyboard cancels any deferred search.
      searchPending = false;

      return inputMethodManager.showSoftInput(edit, 0);
    } else {
      // Passes resultReceiver so a deferred search can run once the keyboard is actually gone. The
      // boolean result decides whether hideKeyboardIfShown reports the keyboard as closed.
      return inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), 0, resultReceiver);
    }
  }

  private ResultReceiver resultReceiver = new ResultReceiver(getHandler()) {
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      super.onReceiveResult(resultCode, resultData);
      // Both hidden results, including "was already hidden", continue a pending search. Shown
      // results do nothing.
      if (resultCode == InputMethodManager.RESULT_HIDDEN
          || resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN) {
        getHandler().post(restoreSearchRunnable);
      }
    }
  };

  private Runnable restoreSearchRunnable = new Runnable() {
    public void run() {
      try {
        // Makes both fields unfocusable first, then runs a pending search once and clears the
        // flag. An exception goes to onException instead of escaping the handler.
        setFocusableSearchEditText(false);
        if (searchPending) {
          performSearch();
          searchPending = false;
        }
      } catch (Exception e) {
        onException(e);
      }
    }
  };

  /**
   * 初回表示時にソフトキーボードを表示するよう設定する
   */
  public void setFirstDisplaySoftKeyboard() {
    showKeyboardOnFirstDisplay = true;
  }

  /**
   * @param selectItem
   */
  public void setSelectItem(int selectItem) {
    // Applies the same index to both spinners so rotation keeps the choice.
    selectedItem = selectItem;
    portraitSpinner.setSelection(selectedItem);
    landscapeSpinner.setSelection(selectedItem);
  }

  public void setOnListItemClickListener(ItemTextProvider selectItemTextProvider) {
    itemClickListener = selectItemTextProvider;
  }

  public void setContentEventListener(ContentEventListener listener) {
    contentEventListener = listener;
  }

  public void setDictionaryModeViewListener(DictionaryPaletListener listener) {
    modeViewListener = listener;
  }

  /**
   * Switches layouts first, then hides the keyboard for the new orientation's field.
   */
  public void applyConfiguration(Configuration newConfig) {
    setView(newConfig.orientation);
    this.showOrHideKeyboardForSearch(false);
  }

  private void onSearchAction() {
    /** パレットを最小化 */
    minimizePalet();
    /** キーボードを閉じなかった場合はすぐ検索し、閉じた場合は閉じた後に検索する */
    if (!this.hideKeyboardIfShown()) {
      // When the keyboard was not open, the search runs now. Otherwise searchPending hands it to
      // restoreSearchRunnable.
      performSearch();
    } else {
      searchPending = true;
    }
  }

  private void performSearch() {
    // The palette becomes invisible before the empty check, so an empty text still hides it
    // without searching.
    setVisibility(View.INVISIBLE);
    String searchText = getSearchText();

    if (isEmptyText(searchText)) {
      return;
    }
    // For example, selectedItem 0 goes to the search manager, and selectedItem 2 goes to
    // modeViewListener.
    if (hasSelectedItem()) {
      requestSearch(searchText);
    } else {
      searchWithSearchManager(searchText);
    }
  }

  private boolean hasSelectedItem() {
    return selectedItem >= 1;
  }

  private boolean isEmptyText(String text) {
    return text == null || text.length() <= 0;
  }

  private void searchWithSearchManager(String searchText) {
    /** リスト選択無しで検索した場合はSearchManagerを使用して検索を実行 */
    if (contentEventListener != null) {
      contentEventListener.searchBySearchManager(searchText);
    }
  }

  /**
   * キーボードが開いていれば閉じる.
   * 
   * @return true:キーボードを閉じた false:すでにキーボードは閉じていた
   */
  public boolean hideKeyboardIfShown() {
    // True means a hide request was handled, so callers such as onSearchAction defer work until
    // resultReceiver fires.
    boolean ret = showOrHideKeyboardForSearch(false);
    /** キーボードを閉じてないときも、フォーカスをはずす */
    if (ret == false) {
      setFocusableSearchEditText(false);
    }
    return ret;
  }

  private boolean isSearchTextEmpty() {
    return isEmptyText(getSearchText());
  }

  /** 検索パレットの入力可能文字数 */
  public static final int MAX_SEARCH_LENGTH = 20;

  /**
   * 最小化ボタンがクリックされたときの処理
   */
  private OnClickListener minButtonTouchListener2 = new OnClickListener() {

    // Attached to both minimize buttons. It drops focus and hides the keyboard before delegating
    // to the base class's minimize click listener.
    public void onClick(View v) {
      try {
        setFocusableSearchEditText(false);
        hideKeyboardIfShown();
        getMinButtonClickListener().onClick(v);
      } catch (Exception e) {
        onException(e);
      }
    }
  };

  /**
   * Attached to both hide buttons. It hides the keyboard, then closes with animation.
   */
  private OnClickListener minButtonClickListener = new OnClickListener() {
    public void onClick(View v) {
      try {
        hideKeyboardIfShown();
        closeAnimated();
      } catch (Exception e) {
        onException(e);
      }
    }
  };

  private View.OnTouchListener hideTouchListener = new OnTouchListener() {
    // Returns false, so the touched button layout still gets its normal touch handling after the
    // keyboard is dismissed.
    public boolean onTouch(View v, MotionEvent event) {
      try {
        hideKeyboardIfShown();
      } catch (Exception e) {
        onException(e);
      }
      return false;
    }
  };

  /**
   * 
   * 選択モードでなければ、パレットのタッチ操作を透過させる
   */
  private OnTouchListener paletteTouchListener = new OnTouchListener() {
    // Set on the palette itself. Returning true skips the palette's own onTouchEvent. That happens
    // while a search is pending, and otherwise only when the listener is not in char-select mode.
    public boolean onTouch(View v, MotionEvent event) {
      if (searchPending) {
        return true; 
      }
      try {
        hideKeyboardIfShown();
      } catch (Exception e) {
        onException(e);
      }
      return !modeViewListener.isCharSelect();
    }
  };

  /**
   * リスト選択されたときの処理
   */
  private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
    // Records the picked index on both spinners and asks the provider for that item's text, but
    // discards the returned string.
    public void onItemSelected(AdapterView<?> adapter, View view, int selected, long arg3) {

      try {
        setSelectItem(selected);

        if (itemClickListener != null) {
          itemClickListener.getItemText(selected);
        }
      } catch (Exception e) {
        onException(e);
      }
    }

    public void onNothingSelected(AdapterView<?> arg0) {
    }
  };

  private OnTouchListener spinnerTouchListener = new OnTouchListener() {
    // Returns false so the spinner still opens its dropdown after the keyboard is hidden.
    public boolean onTouch(View v, MotionEvent event) {
      try {
        hideKeyboardIfShown();
      } catch (Exception e) {
        onException(e);
      }
      return false;
    }
  };

  private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      // IME Done runs the same path as the search button. Returning false leaves the IME's default
      // Done handling in place.
      if (EditorInfo.IME_ACTION_DONE == actionId) {
        searchClickListener.onClick(v);
      }
      return false;
    }
  };

  private OnClickListener searchClickListener = new OnClickListener() {
    // Empty text is ignored entirely, with no minimize and no keyboard change.
    public void onClick(View v) {
      try {
        if (isSearchTextEmpty()) {
          return;
        }
        onSearchAction();
      } catch (Exception e) {
        onException(e);
      }
    }
  };

  private OnTouchListener searchTouchListener = new OnTouchListener() {

    public boolean onTouch(View v, MotionEvent event) {
      try {
        // On finger-up, the first tap on an unfocused field moves the palette to the top. It also
        // cancels any pending search and makes the fields focusable, so the tap can focus the
        // field. Returning false lets the EditText handle the touch normally.
        if (event.getAction() == MotionEvent.ACTION_UP) {
          EditText edit = getSearchEditText();
          if (edit != null && !edit.isFocused()) {
            setPaletteGravity(Gravity.TOP);
            requestLayout();
          }
          searchPending = false;
          setFocusableSearchEditText(true);
        }
      } catch (Exception e) {
        onException(e);
      }

      return false;
    }
  };

  private OnKeyListener searchKeyListener = new OnKeyListener() {
    // Up, down and center are always swallowed. Left at position 0 and right at the text end are
    // swallowed, so focus cannot leave the field sideways. For example, with "abc" and the cursor
    // at 3, Right is consumed, but at 2 it moves the cursor.
    public boolean onKey(View v, int keyCode, KeyEvent event) {
      try {
        EditText edit = (EditText) v;
        int selectionStart = edit.getSelectionStart();
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
          return true;
        case KeyEvent.KEYCODE_DPAD_CENTER:
          return true;
        case KeyEvent.KEYCODE_DPAD_LEFT:
          if (selectionStart == 0) {
            return true;
          }
          break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
          if (selectionStart == edit.getText().length()) {
            return true;
          }
          break;
        case KeyEvent.KEYCODE_ENTER:
          // Only the key-up of Enter searches. Enter key-down falls through to false and default
          // handling.
          if (event.getAction() == KeyEvent.ACTION_UP) {
            if (isSearchTextEmpty()) {
              return true;
            }
            onSearchAction();
            return true;
          }
          break;
        }
      } catch (Exception e) {
        onException(e);
      }
      return false;
    }
  };

  private void setMinButtonListener(Button btn) {
    // Each attach helper ignores a view missing from the layout.
    if (btn == null) {
      return;
    }
    btn.setOnClickListener(minButtonTouchListener2);
  }

  private void setHideButtonListener(Button btn) {
    if (btn == null) {
      return;
    }
    btn.setOnClickListener(minButtonClickListener);
  }

  private void setHideTouchListener(View view) {
    if (view == null) {
      return;
    }
    view.setOnTouchListener(hideTouchListener);
  }

  private void setSearchButtonListener(ImageButton btn) {
    if (btn == null) {
      return;
    }
    btn.setOnClickListener(searchClickListener);
  }

  private void setEditTextFocusable(EditText editText, boolean isFocusable) {
    if (editText == null)
      return;

    // Both flags are needed: without the touch-mode flag, a tap could still focus the field.
    editText.setFocusable(isFocusable);
    editText.setFocusableInTouchMode(isFocusable);
  }

  private void setupSearchEditText(EditText edit) {
    if (edit == null)
      return;

    // Fields start unfocusable and gain focus only through a tap, showKeyboard or restore paths.
    // The length filter caps input at MAX_SEARCH_LENGTH characters.
    edit.setOnKeyListener(searchKeyListener);
    edit.setOnTouchListener(searchTouchListener);
    edit.setOnEditorActionListener(editorActionListener);
    setEditTextFocusable(edit, false);
    edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
        MAX_SEARCH_LENGTH) });
    edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
  }

  private void setFocusableSearchEditText(boolean isFocusable) {
    // Applied to both orientations together so they never disagree after rotation.
    setEditTextFocusable(portraitSearchEditText, isFocusable);
    setEditTextFocusable(landscapeSearchEditText, isFocusable);
  }

  private void setupSpinner(Spinner spinner) {
    if (spinner == null) {
      return;
    }
    // Both spinners share the same listeners, so either orientation updates selectedItem.
    spinner.setOnItemSelectedListener(itemSelectedListener);
    spinner.setOnTouchListener(spinnerTouchListener);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      // When ViewerUtils.allowRotate rejects the down time, the ACTION_DOWN is consumed here and
      // no child sees the gesture.
      if (!ViewerUtils.allowRotate(ev.getDownTime())) {
        return true;
      }
    }
    return super.dispatchTouchEvent(ev);
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    try {
      super.onSizeChanged(w, h, oldw, oldh);
      // Runs once, at the first size change after setFirstDisplaySoftKeyboard, so layout has
      // happened before the keyboard is requested.
      if (showKeyboardOnFirstDisplay) {
        setPaletteGravity(Gravity.TOP);
        requestLayout();
        showKeyboard();
        showKeyboardOnFirstDisplay = false;
      }
    } catch (Exception e) {
      onException(e);
    }

  }

  private void showKeyboard() {
    if (inputMethodManager == null) {
      return;
    }
    // Focuses the current field first, so the soft input has a target.
    this.focusSearchEditText();

    if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      // Both branches pass the portrait field's token. Views in one window share a window token.
      inputMethodManager.hideSoftInputFromWindow(portraitSearchEditText.getWindowToken(),
          InputMethodManager.HIDE_IMPLICIT_ONLY);
    } else {
      inputMethodManager.hideSoftInputFromWindow(portraitSearchEditText.getWindowToken(),
          InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    inputMethodManager.toggleSoftInput(0, 2);
  }

  private void focusSearchEditText() {
    setFocusableSearchEditText(true);
    View view = getSearchEditText();
    if (view != null) {
      view.requestFocus();
    }
  }

  @Override
  protected void onCreateContextMenu(ContextMenu menu) {
    // Hides every context-menu item except the input method switcher.
    for (int index = 0; index < menu.size(); index++) {
      MenuItem item = menu.getItem(index);
      if (item.getItemId() != android.R.id.switchInputMethod) {
        item.setVisible(false);
      }
    }
  }

  @Override
  protected void initViews() {
    // Base setup runs first. Each layout is then inflated, added to the palette, and its children
    // found and wired before the other orientation.
    super.initViews();
    setBackGroundMinButton(ResourceIds.DrawableIds.dictionary_min_button_background);
    setIsEnableLopupe(true);
    setOnTouchListener(paletteTouchListener);

    LayoutInflater inflater = LayoutInflater.from(getContext());

    portraitView = inflater.inflate(ResourceIds.LayoutIds.dictionary_palet_portrait, null);
    addPaletView(portraitView);
    portraitSpinner = (Spinner)portraitView.findViewById(ResourceIds.ViewIds.dictionary_spinner);
    setupSpinner(portraitSpinner);
    portraitMinButton = (Button)portraitView.findViewById(ResourceIds.ViewIds.dictionary_min_button);
    setMinButtonListener(portraitMinButton);
    portraitSearchEditText =(EditText) portraitView.findViewById(ResourceIds.ViewIds.dictionary_search_edit);
    setupSearchEditText(portraitSearchEditText);
    portraitSearchButton = (ImageButton)portraitView.findViewById(ResourceIds.ViewIds.dictionary_search_button);
    setSearchButtonListener(portraitSearchButton);
    Button portraitHideButton = (Button)portraitView.findViewById(ResourceIds.ViewIds.dictionary_hide_button);
    setHideButtonListener(portraitHideButton);
    View portraitButtonLayout = portraitView.findViewById(ResourceIds.ViewIds.dictionary_button_layout_portrait);
    setHideTouchListener(portraitButtonLayout);

    landscapeView = inflater.inflate(ResourceIds.LayoutIds.dictionary_palet_landscape, null);
    addPaletView(landscapeView);
    landscapeSpinner = (Spinner)landscapeView.findViewById(ResourceIds.ViewIds.dictionary_spinner);
    setupSpinner(landscapeSpinner);
    landscapeMinButton = (Button)landscapeView.findViewById(ResourceIds.ViewIds.dictionary_min_button);
    setMinButtonListener(landscapeMinButton);
    landscapeSearchEditText =(EditText) landscapeView.findViewById(ResourceIds.ViewIds.dictionary_search_edit);
    setupSearchEditText(landscapeSearchEditText);
    landscapeSearchButton = (ImageButton)landscapeView.findViewById(ResourceIds.ViewIds.dictionary_search_button);
    setSearchButtonListener(landscapeSearchButton);
    Button landscapeHideButton = (Button)landscapeView.findViewById(ResourceIds.ViewIds.dictionary_hide_button);
    setHideButtonListener(landscapeHideButton);
    View landscapeButtonLayout = landscapeView.findViewById(ResourceIds.ViewIds.dictionary_button_layout_landscape);
    setHideTouchListener(landscapeButtonLayout);


    // Until this line runs, the keyboard helpers return false or do nothing.
    inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

    float scale = ViewerUtils.getScaleFactor(getContext());
    // Caps scaling at 1.5. For example, a factor of 2.0 becomes 1.5, while 1.2 is used as is.
    if (scale > 1.5) {
      scale = 1.5f;
    }
    ViewerUtils.scaleViewLayout(portraitSpinner, scale);
    ViewerUtils.scaleViewLayout(portraitSearchButton, scale);
    ViewerUtils.scaleViewLayout(portraitMinButton, scale);
    ViewerUtils.scaleViewLayout(landscapeSpinner, scale);
    ViewerUtils.scaleViewLayout(landscapeSearchButton, scale);
    ViewerUtils.scaleViewLayout(landscapeMinButton, scale);

    // Shows the layout for the orientation at construction time, and the palette is then fixed in
    // place.
    setView(getContext().getResources().getConfiguration().orientation);

    super.setCanMove(false);
  }

  @Override
  public void setVisiblePalette(boolean isVisible) {
    // Clickability follows visibility before the base show or hide runs.
    setIsEnable(isVisible);
    if (isVisible) {
      showActive();
    } else {
      hideActive();
    }
  }

  @Override
  public void clearHideAnimationListener() {
    try {
      // Here this only hides the search keyboard, with exceptions sent to onException.
      showOrHideKeyboardForSearch(false);
    } catch (Exception e) {
      onException(e);
    }
  }
  /**
   * リスト操作
   * コンポーネントアイテムリスナークラス.
   * 
   */
  public interface ItemTextProvider {
    /**
     * アイテムをリストとして操作する。
     * 
     * @param position
     *          選択された番号
     */
    String getItemText(int position);
  }

  public void performMinButtonClick() {
    // Clicks the current orientation's minimize button, which runs minButtonTouchListener2.
    View view = this.getMinButton();
    if (view != null) {
      view.performClick();
    }
  }
}
