/*
 * Base screen for settings pages. onCreate builds the shared layout, adds a button bar whose
 * return button calls back(), opens the FontSettings database, and registers the activity and the
 * SD card receiver. Subclasses supply their page through setBody, which wraps the view in a
 * SettingsLayout and shows it as the only row of the ListView, so setBody must follow
 * super.onCreate. Key handling swallows d-pad, menu and search keys, and forbidAllKey can block
 * every key. onResume either shows the SD card dialog or refreshes the single-row adapter, and
 * onDestroy undoes the registrations made in onCreate.
 */
package jp.co.welrirel.exapps.tools.sharp.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.log.Logger;
import jp.co.welrirel.appparts.commonbutton.CommonButton;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.exapps.tools.view.InterceptLayout;
import jp.co.welrirel.exapps.tools.view.SettingsLayout;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.util.SdCardStateMonitor;

public abstract class BookSettingActivity extends BaseActivity {

  private static final String TAG = "BookSettingActivity";

  /**
   * リストレイアウト.
   */
  private ListView frameLayout;

  /**
   * １行目の分の View.
   */
  private View body;

  /**
   * Common Button Resource.
   */
  private CommonButton mButtonBar;

  /**
   * Common Button Layout Resource.
   */
  private LinearLayout mCommonButtonLayout;

  /**
   * インターセプトレイアウト
   */
  private InterceptLayout mInterceptLayout;

  /**
   * 設定データベース.
   */
  protected FontSettings mKJFBookSetting;

  /**
   * 全キー禁止フラグ.
   */
  private boolean isForbidAllKey = false;

  /**
   * 
   * ツールアプリのクラス名を返す.
   * 
   * @return String ツールアプリのクラス名
   */
  public String getMTDPackageName() {
    return "jp.co.welrirel.exapps.tools.ToolApp";
  }

  /**
   * Called from onStart; its body is empty, so onStart adds nothing beyond the superclass.
   */
  private void getParamTarget() {
  }

  /**
   * 戻るキー処理.<br>
   * 親クラスでも使用されています. (変更の際は注意)<br>
   */
  protected void back() {
    // Launches the desk activity with SetDefaultHome false, through the application context. The
    // NEW_TASK flag is required when starting an activity from a non-activity context. This
    // activity is not finished here.
    Intent intent = new Intent("android.intent.action.MAIN");
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    intent.putExtra("SetDefaultHome", false);

    intent.setClassName(getApplicationContext(),
        "jp.co.welrirel.exapps.deskapp.DeskApp");

    getApplicationContext().startActivity(intent);
    // Only the exit animation is set; 0 means the entering screen gets no animation.
    overridePendingTransition(0, ResourceIds.AnimationIds.back_exit);
    Logger.logInfo(TAG, "saveStatusToExStatusManagerModule,back desk");
  }

  /**
   * 全キー有効設定.
   * 
   * @param flag 有効フラグ
   */
  protected void forbidAllKey(boolean flag) {
    // dispatchKeyEvent reads this on every key; while it is true, all key events are consumed
    // before any view, onKeyDown or onKeyUp sees them.
    isForbidAllKey = flag;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (isForbidAllKey) {
      return true;
    }
    // D-pad keys are consumed here, so focus never moves through the list or the button bar. Other
    // keys take the normal dispatch, which reaches onKeyDown and onKeyUp below.
    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
        || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
        || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
        || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
        || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
      return true;
    }

    return super.dispatchKeyEvent(event);
  }

  /**
   * レイアウトIDからbodyを生成してセットする.
   * 
   * @param layoutId リソースID
   */
  protected void setBody(int layoutId) {
    // Inflating with no parent leaves the root without parent layout params; setBody(View) then
    // gives it FILL_PARENT params. The view is kept in body so getViewById can search it.
    LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    body = factory.inflate(layoutId, null);
    setBody(body);
  }

  /**
   * ListViewのbodyを取得.<br>
   * 
   * @param iResourceId リソースID
   * @return bodyビュー
   */
  protected View getViewById(int iResourceId) {

    // body is assigned only by setBody(int), so this lookup must follow that call; until then body
    // is null.
    return body.findViewById(iResourceId);

  }

  /**
   * Viewの内容ListViewにセット.<br>
   * 
   * @param view ビュー
   */
  protected void setBody(View view) {
    // Each call builds a new SettingsLayout and adapter and replaces whatever the list showed
    // before. frameLayout is assigned in onCreate, so this must run after it.
    ViewGroup layout = new SettingsLayout(this);
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT);
    layout.addView(view, params);

    frameLayout.setAdapter(new SingleViewAdapter(this, layout));

  }

  /**
   * Adapter with exactly one row that shows the wrapped view, letting the ListView scroll a single
   * arbitrary layout.
   */
  static class SingleViewAdapter extends BaseAdapter {
    View view;

    /**
     * コンストラクタ.
     * 
     * @param context Context
     * @param view View
     */
    SingleViewAdapter(Context context, View view) {
      this.view = view;
    }

    /**
     * 表示を更新する.
     */
    public void refresh() {
      notifyDataSetChanged();
    }

    /**
     * ダミーメソッド.
     * 
     * @param pos 位置.
     * @return オブジェクト
     */
    @Override
    public Object getItem(int pos) {
      // Returns the position itself, because the adapter holds no data objects.
      return pos;
    }

    /**
     * ビュー取得.
     * 
     * @param pos 位置.
     * @param convertView View
     * @param parent ViewGroup
     * @return ビュー
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
      // Returns the list's recycled view when one is offered, otherwise the single wrapped view.
      return (convertView == null) ? view : convertView;
    }

    /**
     * 件数取得.
     * 
     * @return 件数
     */
    @Override
    public int getCount() {
      // Fixed at one row, so getView is only asked for position 0.
      return 1;
    }

    /**
     * Item Idを取得.
     * 
     * @param pos 位置.
     * @return Item Id
     */
    @Override
    public long getItemId(int pos) {
      return pos;
    }
  }

  /**
   * フォーカスがないListアダプタを取得する.
   * 
   * @return ビュー
   */
  protected ListView getSListView() {
    return frameLayout;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    // A first menu press is consumed so no options menu opens; repeats fall through to the
    // superclass.
    if (keyCode == KeyEvent.KEYCODE_MENU && !event.isCanceled()
        && event.getRepeatCount() == 0) {

      return true;
    }

    // A search key held into its first long-press repeat is consumed, so the long-press search
    // action does not run.
    if (keyCode == KeyEvent.KEYCODE_SEARCH && !event.isCanceled()
        && event.getRepeatCount() == 1 && event.isLongPress()) {

      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {

    // When the app targets Eclair or later, a tracked, uncancelled back release calls
    // onBackPressed and is consumed here.
    if (getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.ECLAIR) {
      if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
          && !event.isCanceled() && event.getRepeatCount() == 0) {

        onBackPressed();

        return true;
      }
    }

    // A tracked, uncancelled search release is consumed so no search starts.
    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.isTracking()
        && !event.isCanceled() && event.getRepeatCount() == 0) {

      return true;
    }

    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // 共通コンポーネント追加
    setContentView(ResourceIds.LayoutIds.book_setting_activity);

    // ボタンバーViewの取得
    mCommonButtonLayout = (LinearLayout) findViewById(ResourceIds.ViewIds.common_button_layout);

    LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // If the layout gives the button container a fixed positive height, the bar is added with
    // those same params so it fills that height. Otherwise the height is a negative constant, such
    // as wrap_content (-2) or match_parent (-1), and the bar is added with default params.
    ViewGroup.LayoutParams commonParam = mCommonButtonLayout.getLayoutParams();
    if (commonParam.height > 0) {

      mCommonButtonLayout.addView(getCommonButton(factory), commonParam);
    } else {
      // 共通ボタンの生成
      mCommonButtonLayout.addView(getCommonButton(factory));
    }
    // Depends on getCommonButton having set mButtonBar just above.
    mButtonBar.setTextIndicator(getTitle());
    mButtonBar.setFocusable(false);

    // インターセプトレイアウト取得
    mInterceptLayout = (InterceptLayout) findViewById(ResourceIds.ViewIds.intercept_layout);
    // リストの取得
    frameLayout = (ListView) findViewById(ResourceIds.ViewIds.setting_list);
    // A transparent cache hint, no haptics and no dividers make the single row look like a plain
    // page.
    frameLayout.setCacheColorHint(0);
    frameLayout.setHapticFeedbackEnabled(false);
    frameLayout.setDividerHeight(0);

    // アクティビティ保持追加
    BookPreferenceActivity.addActivity(this);

    // The return button goes to back(), which subclasses may override.
    getButtonBar().setOnReturnClickListener(
        new CommonButton.ReturnClickListener() {

          @Override
          public void onReturnClick(Bundle data) {
            back();
          }
        });

    // Paired with the unregister call in onDestroy.
    SdCardStateMonitor.registerSdCardReceiver(this);

    Context ctx = this;
    // The database is opened here and handed to subclasses through mKJFBookSetting; onDestroy only
    // drops the reference.
    mKJFBookSetting = new FontSettings(ctx);
    mKJFBookSetting.open();

  }

  /**
   * 
   * 共通ボタンバーを取得する.
   * 
   * @param mInflateArray 共通ボタンバーのレイアウト情報
   * @return 共通ボタンバー
   */
  private CommonButton getCommonButton(LayoutInflater... mInflateArray) {

    // Inflates the bar once and caches it in mButtonBar. On InflateException the error is logged
    // and null is returned. Only the first vararg inflater is used, so at least one must be
    // passed.
    if (mButtonBar == null) {
      try {
        CommonButton commButton = (CommonButton) mInflateArray[0].inflate(
            ResourceIds.LayoutIds.common_button, null);
        commButton.setFocusable(false);
        mButtonBar = commButton;
      } catch (InflateException e) {
        Logger.logErrorWithThrowable(TAG, e);
      }
    }

    return mButtonBar;

  }

  @Override
  protected void onDestroy() {

    // Reverses the receiver and activity registrations from onCreate. The dialog is dismissed in
    // case onResume showed one.
    SdCardStateMonitor.unregisterSdCardReceiver(this);
    SdCardStateMonitor.dismissDialog();

    // アクティビティ保持解除
    BookPreferenceActivity.removeActivity(this);

    super.onDestroy();

    // Cleared after super.onDestroy, so subclass cleanup that runs before calling super can still
    // use the database.
    mKJFBookSetting = null;
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {

    super.onResume();

    // SDカードの状態をチェック
    if (SdCardStateMonitor.isSdCardStateChanged()) {
      /* SDカード状態を通知されている場合 */
      SdCardStateMonitor.showSdCardDialog(this);
    } else {
      /* SDカード状態を通知されていない場合 */
      if (frameLayout.getAdapter() != null) {
        // The cast assumes the adapter came from setBody. Refreshing re-binds the single row when
        // the screen returns to the foreground.
        SingleViewAdapter adaptar = (SingleViewAdapter) frameLayout
            .getAdapter();
        adaptar.refresh();
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    getParamTarget();

  }

  @Override
  protected void onStop() {

    super.onStop();
  }

  /**
   * 指定された文字列(intentを送る先)から指定されたアクティビティにintentを送る.
   * 
   * @param state String 遷移先
   * @param pamArray パラメータ情報
   */
  public void saveStatusToExStatusManagerModule(String state, String[][] pamArray) {

    // Resolves the target class. An unknown state gives the initial empty value, and the method
    // returns without starting anything. state and pamArray must be non-null.
    String pkg = resolveAppClass(state);

    // 判別できなかったらつらい．。。
    if (null == pkg || pkg.equals("")) {
      return;
    }

    // intent
    Intent intentStatus = new Intent(Intent.ACTION_MAIN);
    intentStatus.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Rows that are null or have a null key are skipped; any other row needs at least two
    // elements. For example, "DLM" with {{"k","v"}, null, {null,"x"}} starts the download manager
    // class with the single extra k=v.
    int arraySize = pamArray.length;
    for (int total = 0; total < arraySize; total++) {
      String[] arrayLine = pamArray[total];
      if (arrayLine != null) {
        String key = arrayLine[0];
        if (key != null) {
          String data = arrayLine[1];
          intentStatus.putExtra(key, data);
        }
      }
    }
    // DesktopAppを起動するときには，PowerOnスタートではない
    if (state.equals("Desk")) {

      // Written after the loop, so for the desk target this overrides any SetDefaultHome passed in
      // pamArray, matching back().
      intentStatus.putExtra("SetDefaultHome", false);
    }

    intentStatus.setClassName(getApplicationContext(), pkg);
    getApplicationContext().startActivity(intentStatus);
    Logger.logInfo(TAG, "saveStatusToExStatusManagerModule,state:", state);
    // Unlike back(), both the enter and exit transitions use the switch animations.
    overridePendingTransition(ResourceIds.AnimationIds.switch_enter,
        ResourceIds.AnimationIds.switch_exit);
  }

  /**
   * 引数の文字列からアクティビティのクラス名を取得する.
   * 
   * @param state 遷移先
   * @return クラス名
   */
  private String resolveAppClass(String state) {
    // Matching is exact and case-sensitive. An unmatched state returns this initial value, which
    // the caller treats as having no target.
    String pkgName = "";
    if (state.equals("NFY")) {
      pkgName = "jp.co.welrirel.exapps.notifyapp.NotifyApp";
    } else if (state.equals("store")) {
      pkgName = "jp.co.welrirel.exapps.storeapp.StoreApp";
    } else if (state.equals("tool")) {
      pkgName = "jp.co.welrirel.exapps.tools.ToolApp";
    } else if (state.equals("DLM")) {
      pkgName = "jp.co.welrirel.exapps.downloadmanagerapp.book.DownloadManagerBookApp";
    } else if (state.equals("Viewer")) {
      pkgName = "jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity";
    } else if (state.equals("bookshelf")) {
      pkgName = "jp.co.welrirel.exapps.bookshelfapp.BookShelfApp";
    } else if (state.equals("Desk")) {
      pkgName = "jp.co.welrirel.exapps.deskapp.DeskApp";
    }
    return pkgName;
  }

  /**
   * BookSettingActvityにリターンボタンがクリックされたかを返す.
   * 
   * @return リターンフラグ
   */
  protected boolean isReturnWelcome() {
    // Reads return_welcome_prefs from the private prefs_book file, defaulting to false when it is
    // unset; this class never writes it.
    SharedPreferences mPref = getSharedPreferences("prefs_book",
        Context.MODE_PRIVATE);
    if (mPref == null) {
      return false;
    }
    return mPref.getBoolean("return_welcome_prefs", false);
  }

  protected CommonButton getButtonBar() {

    return mButtonBar;
  }

  /**
   * Returns the intercept layout found in onCreate, not the button bar itself.
   */
  protected InterceptLayout getButtonBarLayout() {
    return mInterceptLayout;
  }
}
