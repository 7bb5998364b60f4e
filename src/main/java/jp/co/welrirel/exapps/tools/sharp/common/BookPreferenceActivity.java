/*
 * Base preference screen for its subclasses. onCreate installs a shared button bar and a restyled
 * list, registers screen-off, user-present and SD card receivers, and adds the instance to a
 * static activity list that finishAll walks to close a run of screens. On the first release of the
 * center key, an enabled BookCheckBoxPreferenceScreen item launches its intent, with optional
 * manual transition animations. Navigation helpers start other activities by class name in a new
 * task, and onStop requests a cloud shelf sync when the front task belongs to another app and
 * login, sync status and network allow it. Boolean flags in the private "prefs_book" preferences
 * are read and written through paired getters and setters.
 */
package jp.co.welrirel.exapps.tools.sharp.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Vector;

import app.log.Logger;
import bsfw.client.BsfwClient;
import jp.co.welrirel.appparts.commonbutton.CommonButton;
import jp.co.welrirel.bsfw.serversync.apis.CloudShelfApi;
import jp.co.welrirel.bsfw.serversync.apis.ServerSyncApi2;
import jp.co.welrirel.exapps.tools.RestrictCommunication;
import jp.co.welrirel.exapps.tools.perference.BookCheckBoxPreferenceScreen;
import jp.co.welrirel.exapps.tools.view.ToolSlistView;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.util.SdCardStateMonitor;

public abstract class BookPreferenceActivity extends PreferenceActivity {

    public static final String DESK_PACKAGENAME = "jp.co.welrirel.exapps.deskapp.DeskApp";
    /**
     * Name of the private SharedPreferences file that holds the flags keyed by the next constants;
     * every read and write in this class opens it with MODE_PRIVATE.
     */
    public static final String PREFS_BOOK = "prefs_book";
    public static final String PREFS_MEDIA_SYNC = "media_sync_prefs";
    public static final String PREFS_RETURN_WELCOME = "return_welcome_prefs";
    public static final String START_FROM_SWITCHAPP = "start_from_switchapp";
    public static final String STORE_PACKAGENAME = "jp.co.welrirel.exapps.storeapp.StoreApp";
    public static final String TOP_TOOLS_PACKAGENAME = "jp.co.welrirel.exapps.tools.ToolApp";

    private static final String TAG = "BookPreferenceActivity";

    /**
     * Shared by all instances in creation order: onCreate appends the instance and onDestroy
     * removes it, and finishAll relies on that order when it finishes screens from the front.
     */
    private static Vector<Activity> activities = new Vector<Activity>();

    // Button Bar
    private CommonButton mButtonBar;

    /**
     * Container from the PREFERENCE_ACTIVITY layout that receives the inflated button bar in
     * onCreate.
     */
    private LinearLayout mCommonButtonLayout;

    /**
     * Listens for ACTION_USER_PRESENT; kept in a field so onDestroy can unregister it.
     */
    private BroadcastReceiver mKeyguardReceiver;
    private final boolean enableDrawOnGestureNavigation = false ;
    /**
     * Cleared by back, returnDesk, onResume and saveStatusToExStatusManagerModule; read only
     * through isMTD().
     */
    private boolean isMTD = false;
    /**
     * Lets isDLM act only once; saveStatusToExStatusManagerModule sets it true again.
     */
    private boolean isFirst = true;
    /**
     * Chooses the exit animation in returnDesk; set through setTop.
     */
    private boolean isTop = false;
    /**
     * Set by any center-key event in dispatchKeyEvent and cleared by setTrackClick; read through
     * isTrackClick.
     */
    private boolean isTrack = false;
    private boolean mIsManualAnimation = false;
    /**
     * Makes the first manual-animation launch use the FIRST_ENTER/FIRST_EXIT pair and every later
     * launch use ENTER/EXIT.
     */
    private boolean isFirstAnimation = true;
    /**
     * Set by ScreenReceiver when the screen turns off, then read and cleared by the next onResume.
     */
    private boolean isScreenOff = false;
    private ScreenReceiver screenReceiver = new ScreenReceiver();

    private ToolSlistView sList;

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Inflates the bar only once and caches it in mButtonBar, so later calls return the same view.
     * Only inflater[0] is read, so callers must pass at least one inflater. When inflation throws,
     * the error is logged and the result is whatever mButtonBar already held, which is null on a
     * first call.
     */
    private CommonButton createButtonBar(LayoutInflater... inflater) {
        if (mButtonBar == null) {
            try {
                CommonButton commonButton = (CommonButton) inflater[0].inflate(ResourceIds.LayoutIds.COMMON_BUTTON_BAR, null, false);
                commonButton.setFocusable(false);
                mButtonBar = commonButton;
            } catch (InflateException e) {
                Logger.logErrorWithThrowable(TAG, e);
            }
        }
        return mButtonBar;
    }

    private void loadIntent() {
        getIntent();
    }

    private boolean isSyncEnabled() {
        return new ServerSyncApi2(this).getStatus();
    }

    /**
     * Maps a state token to a fully qualified activity class name, for example "store" gives the
     * StoreApp class. Matching is exact and case-sensitive, so an unknown token returns the empty
     * string, which saveStatusToExStatusManagerModule treats as "start nothing"; a null token
     * throws.
     */
    private String getPackageNameFor(String state) {
        String packageName = "";

        if (state.equals("NFY")) {
            packageName = "jp.co.welrirel.exapps.notifyapp.NotifyApp";
        } else if (state.equals("store")) {
            packageName = "jp.co.welrirel.exapps.storeapp.StoreApp";
        } else if (state.equals("tool")) {
            packageName = "jp.co.welrirel.exapps.tools.ToolApp";
        } else if (state.equals("DLM")) {
            packageName = "jp.co.welrirel.exapps.downloadmanagerapp.book.DownloadManagerBookApp";
        } else if (state.equals("Viewer")) {
            packageName = "jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity";
        } else if (state.equals("bookshelf")) {
            packageName = "jp.co.welrirel.exapps.bookshelfapp.BookShelfApp";
        } else if (state.equals("Desk")) {
            packageName = "jp.co.welrirel.exapps.deskapp.DeskApp";
        }
        return packageName;
    }

    private boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, which counts as off.
        return Settings.System.getInt(
                getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Always finishes the oldest registered activity, even a ToolApp one. It then keeps finishing
     * from the front until the list is empty or the front class name contains "ToolApp". Example:
     * [A, B, ToolApp, C] finishes A and B and leaves [ToolApp, C]. Each entry is removed before
     * finish(), so its later onDestroy finds nothing left to remove.
     */
    public static void finishAll () {
        if(activities.size() == 0){
            return;
        }
        Activity prev = activities.firstElement();
        String[] values = {"finish ", prev.getClass().getName()};
        Logger.logInfo(TAG, (Object[]) values);
        activities.remove(prev);
        prev.finish();
        while (!activities.isEmpty()
                && !activities.firstElement().getClass().getName().contains("ToolApp")){
            String[] values1 = {"finish ", activities.firstElement().getClass().getName()};
            Logger.logInfo(TAG, (Object[]) values1);
            Activity activity = activities.firstElement();
            activities.remove(activity);
            activity.finish();
        }
    }

    private boolean isGestureNavigation() {
        // True only when the secure setting "navigation_mode" equals 2; a missing setting reads as
        // 0 and gives false.
        return Settings.Secure.getInt(getContentResolver(),
                "navigation_mode", 0) == 2;
    }

    /**
     * Pads the view on each side by the larger of the display cutout inset and the system bar
     * inset, so content clears both. Example: a top cutout of 80 px and a status bar of 63 px give
     * a top padding of 80. The insets are returned unconsumed, so child views still receive them;
     * navigation bar insets are only logged.
     */
    private WindowInsetsCompat applyWindowInsets(View v, @NonNull WindowInsetsCompat insets) {
        logDisplaySize();
        Insets displayCutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Log.v("LAYOUT", "displayCutout  :" + displayCutoutInsets);
        Log.v("LAYOUT", "systemBar      :" + systemBarInsets);
        Log.v("LAYOUT", "navigationBars :" + navigationBars);
        Insets mergedInsets = Insets.max(displayCutoutInsets, systemBarInsets);
        Log.v("LAYOUT", "padding        :" + mergedInsets);
        boolean isGestureNavigation = isGestureNavigation();
        boolean isInMultiWindowMode = isInMultiWindowMode();
            v.setPadding(
                    mergedInsets.left,  // left
                    mergedInsets.top,   // top
                    mergedInsets.right, // right
                    mergedInsets.bottom   // bottom
            );
        return insets;
    }

    /**
     * Diagnostic only: logs the physical display size next to the window size from getViewSize,
     * which can differ in multi-window or behind system bars.
     */
    private void logDisplaySize() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);

        int realWidth = realSize.x;
        int realHeight = realSize.y;

        Point currentSize = getViewSize(this);

        Log.d("LAYOUT", "showRealDisplaySize: Real size = (" + realWidth + ", " + realHeight + "), Current size = (" + currentSize.x + ", " + currentSize.y + ")");
    }

    /**
     * Not logged in (BsfwClient.queryStatus non-zero) gives false. An available active network
     * gives true. Otherwise airplane mode gives false, and a restricted-communication state gives
     * true. Example: no active network, airplane mode off and restriction on returns true.
     */
    private boolean isNetworkActive() {
        if (BsfwClient.queryStatus(this) != 0) {
            Logger.logInfo(TAG, "not login yet");
            return false;
        }

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo    = connMgr.getActiveNetworkInfo();
        /* ネットワーク有効(ActiveNetworkInfoがある)の場合 */
        if (netInfo != null && netInfo.isAvailable()) {
            return true;
        }
        /* ネットワーク無効の場合 */
        // Airplanモードの場合
        if (isAirplaneModeOn(this)) {
            return false;
        }
        // 通信制限状態の場合
        if (RestrictCommunication.getRestricted(this)) {
            return true;
        }
        return false;
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Starts DeskApp from the application context, which needs FLAG_ACTIVITY_NEW_TASK because that
     * context is not an activity. This activity is not finished here.
     */
    protected void back() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("SetDefaultHome", false);
        intent.setClassName(getApplicationContext(),
                "jp.co.welrirel.exapps.deskapp.DeskApp");
        getApplicationContext().startActivity(intent);
        // Must follow startActivity to apply to that transition; 0 means no enter animation.
        overridePendingTransition(0,ResourceIds.AnimationIds.BACK_EXIT);
        isMTD = false;
        Logger.logInfo(TAG, "saveStatusToExStatusManagerModule,back desk");
    }

    public void clearPreferenceFocus() {
        // A position of -1 clears the list selection.
        setSelection(-1);
    }

    /**
     * Any center-key event sets isTrack. Only the first, non-repeat ACTION_UP is acted on. A
     * selected BookCheckBoxPreferenceScreen consumes the event even when disabled, so a disabled
     * item does nothing. Other item types and other keys go to default handling.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // キーイベントの統括処理
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            isTrack = true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            //キーを離したことのイベント
            int action = event.getAction();
            if(action == KeyEvent.ACTION_UP){
                int repeatCount = event.getRepeatCount();
                //リピートではない1回目のイベント
                if(repeatCount == 0){
                    //非活性の項目を選択時にクラッシュするのを回避
                    if(sList.getSelectedItemPosition() < 0) {
                        return super.dispatchKeyEvent(event);
                    }
                    Object selectObject = sList.getSelectedItem();
                    /* 選択アイテムがAppPartsかで処理分岐 */
                    if (selectObject instanceof BookCheckBoxPreferenceScreen) {
                        if (((BookCheckBoxPreferenceScreen) selectObject).isItemEnabled()) {
                            startActivity(((BookCheckBoxPreferenceScreen) sList.getSelectedItem()).getIntent());
                            // Transitions are overridden only after setManualAnimation(true);
                            // otherwise the system default animation applies.
                            if (mIsManualAnimation) {
                                if (isFirstAnimation) {
                                    overridePendingTransition(ResourceIds.AnimationIds.FIRST_ENTER, ResourceIds.AnimationIds.FIRST_EXIT);
                                    isFirstAnimation = false;
                                } else {
                                    overridePendingTransition(ResourceIds.AnimationIds.ENTER, ResourceIds.AnimationIds.EXIT);
                                }
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Each guard returns silently, in order: sync service already running, sync status off, not
     * logged in, no usable network. A sync request is sent only when all four checks pass.
     */
    public void doCheckSyncAppStop() {
        if (CloudShelfApi.isSyncServiceRunning(BookPreferenceActivity.this)) {
            return;
        }
        if (!isSyncEnabled()) {
            return;
        }
        if (BsfwClient.queryStatus(this) != 0) {
            Logger.logInfo(TAG, "not login yet");
            return;
        }
        if (!isNetworkActive()) {
            Logger.logInfo(TAG, "network error");
            return;
        }
        new CloudShelfApi(this).requestSync(false, false, true);
    }

    protected CommonButton getButtonBar() {
        return mButtonBar;
    }

    public String getMTDPackageName() {
        return TOP_TOOLS_PACKAGENAME;
    }

    protected ToolSlistView getSListView() {
        return sList;
    }

    /**
     * A null context gives (0, 0). Up to API 30, Display.getSize supplies the size; from API 31,
     * the bounds of the current window metrics supply it.
     */
    public Point getViewSize(Context context) {
        WindowManager wm;
        Display display;
        Point size = new Point();
        if (null == context) {
            return size;
        }
        wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        if(Build.VERSION.SDK_INT<=30){
            display.getSize(size);
        }else{
            Rect currentWindowRect = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getCurrentWindowMetrics().getBounds();
            size.x =  currentWindowRect.width();
            size.y =  currentWindowRect.height();
        }
        return size;
    }

    /**
     * True only on the first call after creation or after saveStatusToExStatusManagerModule, and
     * only when the "VerCheck" extra is exactly "true". The first call uses up the flag even when
     * the extra differs, so every later call returns false until the flag is set again. Example:
     * extra "true" gives true, then false.
     */
    protected boolean isDLM() {
        String[] values;

        final String check = getIntent().getStringExtra("VerCheck");
        values = new String[] {"VerCheck=", check};
        Logger.logInfo(TAG, (Object[]) values);

        if (isFirst) {
            isFirst = false;
            return "true".equals(check);
        }

        return false;
    }

    protected boolean isGetMediaSync() {
        SharedPreferences bookPref = getSharedPreferences(PREFS_BOOK, MODE_PRIVATE);
        if (bookPref == null) {
            return false;
        }
        // An unset key defaults to true, unlike the other two flags, which default to false.
        return bookPref.getBoolean(PREFS_MEDIA_SYNC, true);
    }

    protected boolean isFromSwitchApp() {
        // Always false here; subclasses can override it.
        return false;
    }

    protected boolean isMTD() {
        return isMTD;
    }

    /**
     * 最前面のタスクが自アプリのものかを判定する
     *
     * @return true：自アプリのタスク
     */
    protected boolean isMoveToMyApp() {
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

        String packageName = null;
        // Reads the package of the base activity in the top task. Any exception, such as an empty
        // task list, leaves packageName null and the method returns false.
        try {
            packageName = activityManager.getRunningTasks(1).get(0).baseActivity.getPackageName();
        } catch (Exception e) {
        }

        // Matching is by suffix of this app's package name, not by exact equality.
        if (packageName != null && packageName.endsWith(this.getApplicationInfo().packageName)) {
            return true;
        }
        return false;
    }

    protected boolean isReturnWelcome() {
        SharedPreferences bookPref = getSharedPreferences(PREFS_BOOK, MODE_PRIVATE);
        if (bookPref == null) {
            return false;
        }
        return bookPref.getBoolean(PREFS_RETURN_WELCOME, false);
    }

    protected boolean isStartFromSwitchApp() {
        SharedPreferences bookPref = getSharedPreferences(PREFS_BOOK, MODE_PRIVATE);
        if (bookPref == null) {
            return false;
        }
        return bookPref.getBoolean(START_FROM_SWITCHAPP, false);
    }

    public boolean isTrackClick() {
        return isTrack;
    }

    /**
     * setContentView must come first so findViewById and getListView can find the layout views.
     * The button bar must inflate, because mButtonBar is used directly afterwards. The list view
     * must be a ToolSlistView, or the cast throws.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルバーの設定
        setContentView(ResourceIds.LayoutIds.PREFERENCE_ACTIVITY);
        mCommonButtonLayout = (LinearLayout) findViewById(ResourceIds.ViewIds.COMMON_BUTTON_LAYOUT);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup.LayoutParams params = mCommonButtonLayout.getLayoutParams();
        // A fixed height in the layout keeps its LayoutParams for the bar; otherwise the bar is
        // added with default parameters.
        if (params.height > 0) {
            mCommonButtonLayout.addView(createButtonBar(inflater), params);
        } else {
            mCommonButtonLayout.addView(createButtonBar(inflater));
        }
        mButtonBar.setTextIndicator(getTitle());
        mButtonBar.setFocusable(false);
        sList = (ToolSlistView)getListView();
        // Transparent cache hint, selector and background, plus zero-height dividers, leave row
        // styling to the items themselves.
        sList.setCacheColorHint(0);
        sList.setSelector(new ColorDrawable(0));
        sList.setBackgroundColor(0);
        sList.setDividerHeight(0);
        addActivity(this);
        registerReceiver();
        SdCardStateMonitor.registerSdCardReceiver(this);

        // スリープ解除時のscrollBar更新
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        mKeyguardReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(sList != null) {
                    sList.showScrollBars();
                }
            }
        };
        registerReceiver(mKeyguardReceiver, mIntentFilter);
    }

    /**
     * Undoes each registration from onCreate and removes this instance from the static list before
     * the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        unRegisterReceiver();
        SdCardStateMonitor.unregisterSdCardReceiver(this);
        SdCardStateMonitor.dismissDialog();
        removeActivity(this);
        if(mKeyguardReceiver != null) {
            unregisterReceiver(mKeyguardReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //イベントを吸収
        // Short Pressでは何もしない
        if(keyCode ==KeyEvent.KEYCODE_MENU && !event.isCanceled() && (event.getRepeatCount() == 0)){
            return true;
        }
        // A Long Press handled in the next ACTION_UP if still tracking and isLongPress.
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && !event.isCanceled()
                && event.getRepeatCount() == 1 && event.isLongPress()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.ECLAIR) {
            // Back is handled only on an up event that was tracked since its down, not canceled
            // and not a repeat, so stray up events do not close the screen.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.isTracking()
                    && !event.isCanceled()
                    && event.getRepeatCount() == 0
            ) {
                onBackPressed();
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.isTracking()
                && !event.isCanceled() && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        Logger.logInfo(TAG, "onNewIntent");
        // Replaces the stored intent so later getIntent calls, such as in isDLM, see the newest
        // extras.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From API 35 the decor view gets the inset listener, so applyWindowInsets pads the
        // content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ) {
            // APIレベルが35以上の場合
            setWindowInsetsListener((ViewGroup) getWindow().getDecorView());
        }
        // Returning after a screen-off keeps the current focus and turns touch mode off in the
        // list. Any other resume turns touch mode on and clears the selection.
        if(isScreenOff) {
            isScreenOff = false;
            sList.setChangeTouchMode(false);
        } else {
            sList.setChangeTouchMode(true);
            clearPreferenceFocus();
        }
        isMTD = false;
        // SDカード表示
        if (SdCardStateMonitor.isSdCardStateChanged()) {
            SdCardStateMonitor.showSdCardDialog(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadIntent();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A sync is checked only when the front task belongs to another app, not when moving
        // between this app's screens.
        if(!isMoveToMyApp()) {
            doCheckSyncAppStop();
        }
    }

    protected void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // From Android 8.0 the three-argument overload is used with RECEIVER_EXPORTED; earlier
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Android 8.0以降の場合
            registerReceiver(screenReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            //Android 8.0より前の場合
            registerReceiver(screenReceiver, intentFilter);
        }
    }

    /**
     * Starts DeskApp with an empty "Initial" extra and SetDefaultHome false. The exit animation is
     * BACK_EXIT after setTop(true) and RETURN_EXIT otherwise.
     */
    protected void returnDesk() {
        String[][] args = new String[1][2];
        args[0][0] = "Initial";

        args[0][1] = "";

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(args[0][0], args[0][1]);
        intent.putExtra("SetDefaultHome", false);

        intent.setClassName(getApplicationContext(),
                "jp.co.welrirel.exapps.deskapp.DeskApp");
        getApplicationContext().startActivity(intent);
        if(isTop){
            overridePendingTransition(0,ResourceIds.AnimationIds.BACK_EXIT);
        }else{
            overridePendingTransition(0,ResourceIds.AnimationIds.RETURN_EXIT);
        }
        isMTD = false;
        Logger.logInfo(TAG, "saveStatusToExStatusManagerModule,returnDesk:");
    }

    /**
     * Starts the activity mapped from the state token and adds each args row as a string extra of
     * key args[i][0] and value args[i][1]. Null rows and null keys are skipped, and each remaining
     * row needs at least two elements. Example: ("store", {{"k","v"}}) starts StoreApp with extra
     * k=v. isFirst is set again so isDLM re-reads VerCheck.
     */
    public void saveStatusToExStatusManagerModule(String s, String[][] args){
        String packageName = getPackageNameFor(s);
        if (packageName == null || packageName.equals("")) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null) {
                if (args[i][0] != null) {
                    intent.putExtra(args[i][0], args[i][1]);
                }
            }
        }
        // Only the Desk target receives SetDefaultHome false.
        if (s.equals("Desk")) {
            intent.putExtra("SetDefaultHome", false);
        }
        intent.setClassName(getApplicationContext(), packageName);
        getApplicationContext().startActivity(intent);
        isMTD = false;
        isFirst = true;
        Logger.logInfo(TAG, "saveStatusToExStatusManagerModule,state:", s);
        //アニメーション
        overridePendingTransition(ResourceIds.AnimationIds.SAVE_ENTER, ResourceIds.AnimationIds.SAVE_EXIT);
    }

    public void setManualAnimation(boolean isAnimation) {
        mIsManualAnimation = isAnimation;
    }
    /**
     * commit() writes synchronously, so a following getter on the same file reads the new value.
     */
    public void setMediaSync(boolean is) {
        SharedPreferences.Editor bookPef = getSharedPreferences(PREFS_BOOK, MODE_PRIVATE).edit();
        bookPef.putBoolean(PREFS_MEDIA_SYNC, is);
        bookPef.commit();
    }

    public void setReturnWelcome(boolean isReturn) {
        SharedPreferences.Editor bookPef = getSharedPreferences(PREFS_BOOK, MODE_PRIVATE).edit();
        bookPef.putBoolean(PREFS_RETURN_WELCOME, isReturn);
        bookPef.commit();
    }

    public void setStartFromSwitchApp(boolean isReturn) {
        SharedPreferences.Editor bookPef = getSharedPreferences(PREFS_BOOK, MODE_PRIVATE).edit();
        bookPef.putBoolean(START_FROM_SWITCHAPP, isReturn);
        bookPef.commit();
    }

    /**
     * Read only by returnDesk to pick its exit animation.
     */
    protected void setTop(boolean is) {
        isTop = is;
    }

    /**
     * Clears the flag that dispatchKeyEvent sets, despite the name.
     */
    public void setTrackClick() {
        isTrack = false;
    }

    /**
     * A null view is ignored; each call replaces any earlier insets listener on the view.
     */
    public void setWindowInsetsListener(ViewGroup contentView) {
        if (contentView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> BookPreferenceActivity.this.applyWindowInsets(v, insets));
        }
    }
    /**
     * Unregisters the screen-off receiver from registerReceiver; onDestroy calls it.
     */
    protected void unRegisterReceiver() {
        unregisterReceiver(screenReceiver);
    }

    /**
     * Inner class so it can write the outer isScreenOff flag, which onResume consumes.
     */
    class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isScreenOff = true;
        }
    }
}
