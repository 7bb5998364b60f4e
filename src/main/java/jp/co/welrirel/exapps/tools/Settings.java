/*
 * Preference screen for the reader and app settings. It loads the preference layout, then on every
 * resume reads each stored value into checkbox states and summary texts. Checkbox changes are
 * written back through a FontSettings instance that exists only between onResume and onPause. Each
 * checkbox keeps a last-saved value; when a setter reports failure, an error dialog is shown and
 * its OK and dismiss handlers put the checkbox back to that value. The server sync and
 * notification switches use their own API objects and a similar restore-on-failure pattern, and
 * the two password items pass through a login activity whose result opens the target screen. A
 * lock flag, set in onPause and cleared at the end of onResume, disables the sliders and the
 * system-settings button while the screen is not in front.
 */
package jp.co.welrirel.exapps.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import biz.quataren.push.android.sdk.QuataRenPush;

import java.util.List;

import app.log.Logger;
import bsfw.client.BsfwClient;
import config.ApiConfig;
import jp.co.welrirel.appparts.commonbutton.CommonButton;
import jp.co.welrirel.bsfw.serversync.apis.NotificationSwitchApi;
import jp.co.welrirel.bsfw.serversync.apis.ServerSyncApi2;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.bsfw.setting.dbaccess.SettingRecord;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import jp.co.welrirel.exapps.tools.perference.BookCheckBoxPreferenceScreen;
import jp.co.welrirel.exapps.tools.perference.BookPreferenceCategory;
import jp.co.welrirel.exapps.tools.perference.ButtonPreference;
import jp.co.welrirel.exapps.tools.sharp.common.BookPreferenceActivity;
import jp.co.welrirel.exapps.tools.sharp.common.PasswordLockStore;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.util.AppConstants;
import jp.co.welrirel.util.ResourceIds;

/**
 * [ユーザ説明]
 * 各種設定画面
 * [機能]
 * 画面表示用データを読込み
 * 画面へ表示
 * 画像選択に応じて設定
 */
public class Settings
    extends
        BookPreferenceActivity
        implements Preference.OnPreferenceChangeListener, ButtonPreference.OnButtonClickListener {
    
    /**アカウント*/
    private TextOnlyPreference accountSettings;
    
    /**設定カテゴリ*/
    private BookPreferenceCategory settingCategory;
    
    /**本棚設定カテゴリ*/
    private BookPreferenceCategory bookCategory;
    
    /**バージョン情報*/
    private TextOnlyPreference mVersionPreference;
    
    /**ホームの背景画像*/
    private TextPreference mWallpaper;
    /**一覧の背景画像の配列*/
    private String[] mWallpaperNames = null;
    
    /**暗証番号初期設定ON/OFF*/
    private TextPreference mSecretOnOff;
    /**暗証番号変更*/
    private TextOnlyPreference mSecretPswd;
    
    /**カバー画像サイズ*/
    private TextPreference mCoverSize;
    
    /**コンテンツ保存先*/
    private TextPreference mContentsFolder;
    
    /**アカウントログイン*/
    private TextOnlyPreference mAccountLogin;
    
    /**サービス同期ステータス*/
    private BookCheckBoxPreferenceScreen mServerSyncStatus;
    /**ダイアログ*/
    private AlertDialog mDialog = null;
    /**ダイアログ種別*/
    private boolean mDialogType;
    /**表示バージョン*/
    private static final String VERSIONKEY = "version";
    /**コンテンツ保存先*/
    private static final String KEY_CONTENTS_FOLDER = "contents_folder_settings";
    /**サービス同期ステータス*/
    private static final String KEY_SERVERSYNC_STATUS = "serversync_status";
    /**通知機能ステータス*/
    private static final String KEY_NOTIFICATIONSWITCH_STATUS = "notificationswitch_status";
    /** サービス同期時刻  */
    private static final String KEY_SYNC_SERVER_TIME = "text_server_time";
    /**アカウントログイン*/
    private static final String KEY_NEW_ACCOUNT  = "tool_new_account_login";
    /**暗証番号初期設定ON/OFF*/
    private static final String KEY_SECRET_ON_OFF = "secret_mode_on_off";
    /**暗証番号変更*/
    private static final String KEY_SECRET_PASSWORD = "secret_mode_password";
    /**ホームの背景画像の設定*/
    private static final String KEY_WALLPAPER = "wallpaper_settings";
    /**カバー画像サイズ*/
    private static final String KEY_COVERSIZE = "coversize_settings";
    /**同期時刻未設定*/
    private static final String NO_SYNC_TIME = "-";
    /** 本設定項目数*/
    private static final int BOOKSETTING_LENGTH = 15;
    /**暗証番号初期設定ON/OFFのリクエストコード*/
    private static final int REQUEST_CODE_SECRET_ON_OFF = 55;
    /**暗証番号変更のリクエストコード*/
    private static final int REQUEST_CODE_SECRET_PASSWORD = 56;
    /**画像サイズ*/
    private String[] mImageSize;
    /**背景色*/
    private String[] mDisplayColor;
    /**文字方向*/
    private String[] mFontDirection;
    /**ページ効果*/
    private String[] mEfficacyValue;
    /**縦スクロール*/
    private String[] mFlingScroll;
    
    /**メニューキー*/
    private String[] mPreferenceKeys={
        "font_size",
        "font_type",
        "ruby_display",
        "image_size",
        "display_color",
        "bold_type",
        "font_direction",
        "page_efficacy",
        "substance_vibration",
        "fit_horizon",
        "tap_menu",
        "columns_display",
        "screen_orientation",
        "page_volumekey",
        "fling_scroll"};
    
    /**既定の表示設定*/
    private int[] mBookDisplayDefaultValue;

    /**
     * Book display settings store. It is created at the start of onResume and set to null in
     * onPause, so it is non-null only while the screen is resumed. onPreferenceChange saves
     * nothing while it is null, and updateUi assumes it is set.
     */
    private FontSettings mKJFBookSetting;

    
    /** サービス同期API*/
    private ServerSyncApi2 mServerSyncApi;
    
    /**通知機能API*/
    private NotificationSwitchApi mNotificationSwitchApi;
    
    /** ステータス(サービス同期) */
    private boolean mServerSyncPreValue = true;
    /** ステータス(通知機能) */
    private boolean mNotificationSwitchPreValue = true;

    /** 変更に失敗した設定項目 */
    private BookCheckBoxPreferenceScreen mErrorPreference;
    
    //ルビ
    private BookCheckBoxPreferenceScreen mRubyDisplay;
    
    //カラム組み
    private BookCheckBoxPreferenceScreen mColumnMenu;
    
    //ボリュームキー
    private BookCheckBoxPreferenceScreen mVolumeKey;
    
    //タップでメニュー
    private BookCheckBoxPreferenceScreen mTapMenu;
    
    /**
     * These keys must match preference keys in the settings layout for findPreference to return
     * the items. Several of them also appear in mPreferenceKeys, where their position selects a
     * case in updateUi.
     */
    private static final String KEY_RUBY_DISPLAY = "ruby_display";
    
    private static final String KEY_FIT_HORIZON = "fit_horizon";
    
    private static final String KEY_COLUMNS_MENU = "columns_display";
    
    private static final String KEY_VOLUME_KEY = "page_volumekey";
    
    private static final String KEY_ORIENTATION = "screen_orientation";
    
    private static final String KEY_TAP_MENU = "tap_menu";
    
    private BookCheckBoxPreferenceScreen mFitHorizon;
    
    /**
     * Only this checkbox is null-checked after its lookup in initValue, so the layout may leave
     * out the orientation item. Every later use of the field also guards against null.
     */
    private BookCheckBoxPreferenceScreen mOrientation;

    //ステータス（ルビ）
    private boolean mRubyPreValue = true;
    /**
     * Each of these holds the value its checkbox is known to have in storage. updateUi loads them
     * on resume, a successful save in onPreferenceChange updates them, and the error dialog
     * restores the failed checkbox from them.
     */
    private boolean mBoldPreValue = false;
    private boolean mVibPreValue = false;
    private boolean mOrienationPreValue = false;
    private boolean mVolumeKeyPreValue = false;
    private boolean mFitPreValue = false;
    private boolean mTapPreValue = true;
    private boolean mColumnPreValue = true;
    private boolean mRestrictPreValue = false;
   
    //太字
    private BookCheckBoxPreferenceScreen mBoldType;
    
    //バイブレーション
    private BookCheckBoxPreferenceScreen mSubVib;

    private boolean isFirstStart = true;
    
    /**機器バイブレーション*/
    private static final String KEY_SUB_VIB = "substance_vibration";
  
    /**太字*/
    private static final String KEY_BOLD_TYPE = "bold_type";
    /**オープンソースライセンス*/
    private static final String OPENSOFTLICENCEKEY = "tool_open_source_licence";
    private static final String KEY_DELIVERY_STATUS = "delivery_status";
    
    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "Settings";
    
    // ロック状態か否かの判定
    private boolean mIsLocked = true;
    
    /**
     * ダイアログ生成
     * @return ダイアログ
     */
    private AlertDialog createDialog() {
        
        AlertDialog dialog = null;
        // Built once and reused by onPreferenceChange. setCancelable(false) keeps the back key
        // from closing it, so it closes only through OK or a programmatic dismiss, and both paths
        // restore the failed checkbox.
        dialog = new CommonDialogs.CommonDialogBuilder(this)
            .setTitle(getString(ResourceIds.StringIds.settingErrorTitle))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(getString(ResourceIds.StringIds.ok)
                , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No failed preference has been recorded yet, so there is nothing to restore.
                    if (null == mErrorPreference) {
                        return;
                    } 
                    // A failed preference that matches none of the branches below is set to
                    // unchecked.
                    boolean ischecked = false;
                    // Identity comparison picks the saved value for the checkbox that failed. For
                    // example, a failed bold change restores mBoldPreValue.
                    if (null != mRubyDisplay && mErrorPreference == mRubyDisplay) {
                        ischecked = mRubyPreValue;
                        
                    } else if (null != mBoldType && mErrorPreference == mBoldType) {
                        ischecked = mBoldPreValue;
                        
                    } else if (null != mSubVib && mErrorPreference == mSubVib) {
                        ischecked = mVibPreValue;
                        
                    } else if (null != mOrientation && mErrorPreference == mOrientation) {
                        ischecked = mOrienationPreValue;
                    } else if (null != mFitHorizon && mErrorPreference == mFitHorizon) {
                        ischecked = mFitPreValue;
                    } else if (null != mColumnMenu && mErrorPreference == mColumnMenu) {
                        ischecked =  mColumnPreValue;
                    } else if (null != mVolumeKey && mErrorPreference == mVolumeKey) {
                        ischecked =  mVolumeKeyPreValue;
                    } else if (null != mTapMenu && mErrorPreference == mTapMenu) {
                        ischecked =  mTapPreValue;
                    }
                    // Pressing OK also dismisses the dialog, so the dismiss listener below runs
                    // afterwards and sets the same saved value again.
                    mErrorPreference.setChecked(ischecked);
                }
            })
            .setCancelable(false)
            .create();
        
        //ダイアログ消滅リスナをセットする。
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // This covers closings that do not go through OK, such as the dismiss() call in
                // onDestroy. The lookup mirrors the OK handler, so both give the same result.
                if (null == mErrorPreference) {
                    return;
                }
                
                boolean ischecked = false;
                
                if (null != mRubyDisplay && mErrorPreference == mRubyDisplay) {
                    ischecked = mRubyPreValue;
                    
                } else if (null != mBoldType && mErrorPreference == mBoldType) {
                    ischecked = mBoldPreValue;
                    
                } else if (null != mSubVib && mErrorPreference == mSubVib) {
                    ischecked = mVibPreValue;
                    
                } else if (null != mOrientation && mErrorPreference == mOrientation) {
                    ischecked = mOrienationPreValue;
                } else if (null != mFitHorizon && mErrorPreference == mFitHorizon) {
                    ischecked = mFitPreValue;
                } else if (null != mColumnMenu && mErrorPreference == mColumnMenu) {
                    ischecked =  mColumnPreValue;
                }  else if (null != mVolumeKey && mErrorPreference == mVolumeKey) {
                    ischecked =  mVolumeKeyPreValue;
                } else if (null != mTapMenu && mErrorPreference == mTapMenu) {
                    ischecked =  mTapPreValue;
                }
                mErrorPreference.setChecked(ischecked);
            }
        });
        
        return dialog;
        
    }
    
    /**
     * 設定画面を初期化する。
     */
    private void initValue() {
        // These arrays serve as summary tables indexed by the values updateUi reads. Their order
        // has to match the index mappings in the transform methods at the end of the class.
        mImageSize = getResources().getStringArray(ResourceIds.ArrayIds.imageSizes);
        mDisplayColor = getResources().getStringArray(ResourceIds.ArrayIds.displayColors);
        mFontDirection = getResources().getStringArray(ResourceIds.ArrayIds.fontDirections);
        mEfficacyValue = getResources().getStringArray(ResourceIds.ArrayIds.pageEfficacies);
        // Holds one default index per mPreferenceKeys position. updateUi falls back to it when a
        // converted value is past the end of a table, and uses 0 when this array is shorter than
        // the key list.
        mBookDisplayDefaultValue = getResources().getIntArray(ResourceIds.ArrayIds.bookDisplayDefaults);
        //ルビ
        mRubyDisplay = (BookCheckBoxPreferenceScreen)
        findPreference(KEY_RUBY_DISPLAY);
        // This activity is the change listener for every book checkbox, so onPreferenceChange
        // tells them apart by reference. These lookups have no null check, so the layout must
        // contain each key or the listener call throws NullPointerException.
        mRubyDisplay.setOnPreferenceChangeListener(this);
        
        //フィットホリゾン
        mFitHorizon = (BookCheckBoxPreferenceScreen)findPreference(KEY_FIT_HORIZON);
        mFitHorizon.setOnPreferenceChangeListener(this);
        
        //太字
        mBoldType = (BookCheckBoxPreferenceScreen)
            findPreference(KEY_BOLD_TYPE);
        mBoldType.setOnPreferenceChangeListener(this);
        
        //カラム組み
        mColumnMenu = (BookCheckBoxPreferenceScreen)
                    findPreference(KEY_COLUMNS_MENU);
        mColumnMenu.setOnPreferenceChangeListener(this);
        
        //バイブレーション
        mSubVib = (BookCheckBoxPreferenceScreen)
            findPreference(KEY_SUB_VIB);
        // When the default flag is 2, the vibration item is removed from the book category and
        // gets no listener. mSubVib keeps its reference, but findPreference in updateUi then
        // returns null for its key, and that step is skipped.
        if (AppConstants.getDefaultFlag() != 2) {
            mSubVib.setOnPreferenceChangeListener(this);
        } else {
            BookPreferenceCategory category = (BookPreferenceCategory) findPreference("tool_app_book_category_key");
            category.removePreference(mSubVib);
        }
        
        //ボリュームキー
        mVolumeKey = (BookCheckBoxPreferenceScreen)
            findPreference(KEY_VOLUME_KEY);
        mVolumeKey.setOnPreferenceChangeListener(this);
        
        //タップでメニュー
        mTapMenu = (BookCheckBoxPreferenceScreen)
            findPreference(KEY_TAP_MENU);
        mTapMenu.setOnPreferenceChangeListener(this);
        
        //画面の向き
        mOrientation = (BookCheckBoxPreferenceScreen)
            findPreference(KEY_ORIENTATION);
        if (null != mOrientation) {
            mOrientation.setOnPreferenceChangeListener(this);
        }
        
        // updateUi indexes the fling-scroll labels directly by the stored value, with no
        // conversion method in between.
        mFlingScroll = getResources().getStringArray(ResourceIds.ArrayIds.flingScrolls);
    }
    
    /**
     * 保存されている壁紙のIDを取得してサマリに設定する。
     */
    private void initWallpaper() {
        // Mode 0 is MODE_PRIVATE. The wallpaper index lives in its own preferences file, not in
        // the book settings store.
        SharedPreferences prefs = getSharedPreferences("desk_wallpaper", 0);
        if (!prefs.contains("wallpaper_index")) {
            // Seeds index 0 when the key is absent, so the stored value and the shown summary
            // agree from the first run.
            prefs.edit().putInt("wallpaper_index",
                    0).commit();
        }
        int selectId = prefs.getInt(
                "wallpaper_index",
                0);
        if ((mWallpaperNames != null) && (mWallpaper != null)) {
            // An index at or beyond the name count falls back to the first name. For example, a
            // stored 5 with three names shows mWallpaperNames[0].
            int id = (selectId < mWallpaperNames.length) ? selectId : 0;
            mWallpaper.setSummary(mWallpaperNames[id]);
        }
    }
    
    /**
     * ネットワークが接続されているかどうかを判断
     * @return true 接続されている
     * false 接続されていない
     */
    private boolean isNetworkActive( ) {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network, or one reported unavailable, counts as offline.
        if ((ni == null) || (!ni.isAvailable())) {
            Logger.logDebug(TAG, "isNetworkActive", "false");
            return false;
        }
        Logger.logDebug(TAG, "isNetworkActive", "true");
        return true;
    }

    /**
     * 端末情報を解析して、ユーザ情報のステータスを返却する
     * @return  true ユーザログイン済
     * false ユーザ未ログイン
     */
    private boolean isUserLogined() {
        boolean islogined = false;
        try {
            int userId;
            // A status of 0 counts as logged in and any other value as not. An exception leaves
            // the result false, which keeps the account login item enabled in updateUi.
            userId = BsfwClient.queryStatus(this);
            islogined = (userId == 0) ? true : false;
            Logger.logDebug(TAG, "isUserLogined = " + islogined);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCInfo.getUserId() error");
        }
        return islogined;
    }
    
    /**
     * ロック状態の制御。
     */
    private void setScreenLocked(boolean lock) {
        // onButtonClick reads this flag to ignore clicks while locked. It is set true in onPause
        // and false as the last step of onResume.
        mIsLocked = lock;
        boolean flag = !lock;
        
        // Only these five sliders follow the lock; the volume key, tap menu and orientation
        // checkboxes stay enabled. The first four are used without null checks, so initValue must
        // have found them.
        mRubyDisplay.setSliderEnabled(flag);
        mFitHorizon.setSliderEnabled(flag);
        mBoldType.setSliderEnabled(flag);
        mColumnMenu.setSliderEnabled(flag);
        // The null check guards only a key missing from the layout. After the removal in
        // initValue, this field is still set.
        if (null != mSubVib) {
            mSubVib.setSliderEnabled(flag);
        }
    }

    
    /**
     * 通知機能ステータス。
     */
    private BookCheckBoxPreferenceScreen mNotificationSwitchStatus;
    /**
     * On the first call only, looks up the notification switch and attaches its listener. On every
     * call, reads the current status from the API into the checkbox and
     * mNotificationSwitchPreValue.
     */
    private void updateNotificationSwitchStatus() {
        /* 通知機能ステータス PreferenceScreenをFindする。*/
        if (null == mNotificationSwitchStatus) {
            mNotificationSwitchStatus = (BookCheckBoxPreferenceScreen)
                    findPreference(KEY_NOTIFICATIONSWITCH_STATUS);
            // 通知機能ステータス (状態を設定する)
            mNotificationSwitchStatus
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(
                                Preference preference, Object objValue) {
                            // ret starts at 0, the success code. If setStatus throws, ret stays 0
                            // and the change is kept as if it had succeeded.
                            int ret = 0;
                            boolean isChecked = (Boolean) objValue;
                            
                            try {
                                // The push receive status below is changed only when setStatus
                                // returns without throwing, whatever code it returns.
                                ret = mNotificationSwitchApi.setStatus(isChecked);
                                Logger.logInfo(
                                        TAG,
                                        "call the method \"setNotificationSwitchStatus\". ",
                                        "---param:", isChecked, "  return:", ret);
                                //既存の設定に連動
                                QuataRenPush.sharedInstance().changePushReceiveStatus(isChecked);
                            } catch (Exception ep) {
                                Logger.logErrorWithThrowable(
                                        TAG, ep,
                                        "SCNotificationSwtichApi.setNotificationSwtichStatus(), Exception:");
                            }

                            // 設定に失敗の場合、画面の状態を元に戻す
                            if (ret != 0) {
                                // A non-zero code counts as failure. The checkbox goes back to the
                                // last saved value with no dialog, unlike the book settings.
                                Logger.logDebug(
                                        TAG,
                                        "SCNotificationSwtich.setNotificationSwtichStatus() failed, Return:",
                                        String.valueOf(ret));
                                mNotificationSwitchStatus
                                        .setChecked(mNotificationSwitchPreValue);
                            } else {
                                mNotificationSwitchPreValue = isChecked;
                            }

                            // Returns true whether or not the change was saved. On failure, the
                            // setChecked call above shows the old state.
                            return true;
                        }
                    });
        }

        // 通知機能ステータス(状態文字を更新)
        boolean status = false;

        try {
            // If reading throws, the switch shows off, the initial value of status.
            status = mNotificationSwitchApi.getStatus();
        } catch (Exception ep) {
            Logger.logErrorWithThrowable(TAG,
                    ep,
                    "SCNotificationSwitchApi.getNotificationSwitchStatus(), Exception:");
        }
        // Refreshing the pre-value from the read state on each resume means a later failure
        // restores to what was last read or saved.
        mNotificationSwitchStatus.setChecked(status);
        mNotificationSwitchPreValue = status;

        Logger.logInfo(TAG,
                "call the method \"getNotificationSwitchStatus\". ",
                "---return:", status);
    }
    /**
     * サービス同期ステータス。
     */

    private void updateServerSyncStatus() {
        /* サービス同期ステータス PreferenceScreenをFindする。*/
        if (null == mServerSyncStatus) {
            // Same pattern as the notification switch: the listener is attached once, when the
            // field is first found.
            mServerSyncStatus = (BookCheckBoxPreferenceScreen)
                    findPreference(KEY_SERVERSYNC_STATUS);
            // サービス同期ステータス (状態を設定する)
            mServerSyncStatus
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(
                                Preference preference, Object objValue) {
                            // An exception from setStatus leaves ret at 0, which takes the success
                            // branch below.
                            int ret = 0;
                            boolean isChecked = (Boolean) objValue;

                            try {
                                ret = mServerSyncApi.setStatus(isChecked);
                                Logger.logInfo(
                                        TAG,
                                        "call the method \"setServerSyncStatus\". ",
                                        "---param:", isChecked, "  return:",
                                        ret);
                            } catch (Exception ep) {
                                Logger.logErrorWithThrowable(
                                        TAG, ep,
                                        "SCServerSyncApi.setServerSyncStatus(), Exception:");
                            }

                            // 設定に失敗の場合、画面の状態を元に戻す
                            if (ret != 0) {
                                // On a non-zero code the checkbox returns to the last accepted
                                // status, and no dialog is shown.
                                Logger.logDebug(
                                        TAG,
                                        "SCServerSyncApi.setServerSyncStatus() failed, Return:",
                                        String.valueOf(ret));
                                mServerSyncStatus
                                        .setChecked(mServerSyncPreValue);
                            } else {
                                mServerSyncPreValue = isChecked;
                            }

                            return true;
                        }
                    });
        }

        // サービス同期ステータス(状態文字を更新)
        boolean status = true;

        try {
            // Unlike the notification switch, a failed read here defaults to on, because status
            // starts as true.
            status = mServerSyncApi.getStatus();
        } catch (Exception ep) {
            Logger.logErrorWithThrowable(TAG, ep,
                    "SCServerSyncApi.getServerSyncStatus(), Exception:");
        }
        mServerSyncStatus.setChecked(status);
        mServerSyncPreValue = status;

        Logger.logInfo(TAG,
                    "call the method \"getServerSyncStatus\". ",
                    "---return:", status);
    }
    
    /**
     * 設定データを読込を行い、チェック状態を設定
     * 　各ズブメニューのデータを取得して画面表示
     */
    private void updateUi() {

        // Walks the fifteen keys by position. Each case number in the switch is an index into
        // mPreferenceKeys, so reordering that array changes which setting each case reads.
        for (int i=0;i<BOOKSETTING_LENGTH;i++) {
            String key = mPreferenceKeys[i];
            Preference preference = findPreference(key);
            int defValue = 0;
            // Keys absent from the screen are skipped, including the vibration item after its
            // removal in initValue.
            if (preference == null) {
                continue;
            }
            
            // defValue stays 0 when the defaults array has fewer entries than the key list.
            if (i < mBookDisplayDefaultValue.length) {
                defValue = mBookDisplayDefaultValue[i];
            }
            switch(i) {
            case 0:
                int size = mKJFBookSetting.getCharacterSize();
                    Logger.logInfo(TAG,
                            "call the method \"getCharctorSize\". ",
                            "---return:", size);
                    // A stored size of zero or less shows "20" instead of the number.
                    if (size <= 0) {
                        preference.setSummary("20");
                    } else {
                        preference.setSummary(String.valueOf(size));
                    }
                break;
                
            case 1:
                // The summary comes from the font list entry whose flags equal the stored font
                // type. With no match, the last entry is used: in a three-entry list with no
                // match, index stays at 2.
                int typeIndex = mKJFBookSetting.getFontType();
                List<SettingRecord> list = mKJFBookSetting.getFontList();
                    // An empty or missing list disables the item and leaves its summary as it was.
                    if ((list == null) || (list.size() == 0)) {
                        preference.setEnabled(false);
                        Logger.logInfo(TAG, "call the method \"getFontList\". ---return:null");
                    } else {
                        
                        Logger.logInfo(TAG,
                                "call the method \"getFontList\". ---return:", list);
                        //一覧表示のインデックス
                        int index = list.size() - 1;
                        int count = list.size();
                        //表現書体表示のインデックス
                        int fontIndex = 0;
                        for (; fontIndex < count; fontIndex++) {
                            if (list.get(fontIndex).getFlags() == typeIndex) {
                                index = fontIndex;
                                break;
                            }
                        }
                        if (index >= 0
                            && index < count) {
                            preference.setSummary(list.get(index).getKeyName());
                        }
                    }
                
                break;
            case 2:
                boolean isAripByRuby = false;
                    // Each checkbox case also records the value it read as its pre-value, so a
                    // later failed save restores to what storage held at resume.
                    isAripByRuby = mKJFBookSetting.getRuby();
                    ((BookCheckBoxPreferenceScreen) preference).setChecked(isAripByRuby);
                    mRubyPreValue = isAripByRuby;
                    Logger.logInfo(TAG,
                            "call the method \"getRuby\". ",
                            "---return:", isAripByRuby);
               
                break;
            case 3:
                int imageSize = 0;
                    imageSize = mKJFBookSetting.getPictureSize();
                Logger.logInfo(TAG,
                        "call the method \"getPictureSize\". ", "---return:",
                        imageSize);
                // transformPictureSize yields only 0 or 1. The default index is used only if the
                // size table has fewer entries than that.
                int value = transformPictureSize(imageSize);
                if (value < mImageSize.length) {
                    preference.setSummary(mImageSize[value]);
                } else {
                    if (defValue < mImageSize.length
                        && defValue >= 0) {
                        preference.setSummary(mImageSize[defValue]);
                    }
                }
                break;
                
            case 4:
                int colorType = 0;
                colorType = mKJFBookSetting.getViewColor();
                Logger.logInfo(TAG, "call the method \"getViewColor\". ",
                        "---return:", colorType);
                
                // Colors 1 to 7 map to the same index, and every other value maps to 0. An index
                // past the end of the table falls back to defValue.
                int type = transformDisplayColor(colorType);
                if (type < mDisplayColor.length) {
                    preference.setSummary(mDisplayColor[type]);
                } else {
                    if (defValue < mDisplayColor.length
                        && defValue >= 0) {
                        preference.setSummary(mDisplayColor[defValue]);
                    }
                }
                break;
            case 5:
                boolean isCurrentBold = false;
                    
                        isCurrentBold = mKJFBookSetting.getBold();
                        ((BookCheckBoxPreferenceScreen) preference).setChecked(isCurrentBold);
                        mBoldPreValue = isCurrentBold;
                        Logger.logInfo(TAG,
                                "call the method \"getBold\". ",
                                "---return:", isCurrentBold);
                
                break;
            case 6:
                int index = 0;
                    boolean isCurrentVertical;
                    
                        isCurrentVertical  = mKJFBookSetting.getCharacterOrientation();
                        // This first mapping only feeds the log line, which prints whether the
                        // text is vertical. The following assignment sets the index used for
                        // display.
                        index = isCurrentVertical ? 1 : 0;
                        Logger.logInfo(TAG,
                                "call the method \"getCharctorOrientation\". ",
                                "---return:", index == 1);
                        // The stored flag is inverted for display: vertical text selects
                        // mFontDirection[0] and horizontal selects mFontDirection[1].
                        index = isCurrentVertical ? 0 : 1;

                    
                if (index < mFontDirection.length && index >= 0) {
                    preference.setSummary(mFontDirection[index]);
                } else {
                    if (defValue < mFontDirection.length
                        && defValue >= 0) {
                        preference.setSummary(mFontDirection[index]);
                    }
                }
                break;
            case 7:
                int pageEffecType = 0;
                    pageEffecType = mKJFBookSetting.getPageEffect();
                    Logger.logInfo(TAG,
                            "call the method \"getPageEffect\". ---return:",
                            pageEffecType);
                

                // Stored effect 1 shows entry 0, 2 shows entry 2, and any other value, including
                // 0, shows entry 1.
                int effectValue = transformPageEffect(pageEffecType);
                if (effectValue < mEfficacyValue.length) {
                    preference.setSummary(mEfficacyValue[effectValue]);
                } else {
                    if (defValue < mEfficacyValue.length
                        && defValue >= 0) {
                        preference.setSummary(mEfficacyValue[defValue]);
                    }
                }
                break;
            case 8:
                    boolean isSubVib = mKJFBookSetting.getVibration();
                    Logger.logInfo(TAG, "call the method \"getVibration\". ",
                            "---return:", isSubVib);
                    ((BookCheckBoxPreferenceScreen) preference).setChecked(isSubVib);
                    mVibPreValue = isSubVib;
                break;
                
            case 9:
                boolean isFitHorizon;
                    isFitHorizon = mKJFBookSetting.getFitHorizon();
                Logger.logInfo(TAG,
                        "call the method \"getFitHorizon\". ", "---return:",
                        isFitHorizon);
                ((BookCheckBoxPreferenceScreen) preference).setChecked(isFitHorizon);
                mFitPreValue = isFitHorizon;
                break;
            case 10:
                boolean isopenTapMenu;
                    isopenTapMenu = mKJFBookSetting.getOpenMenuByTap();
                Logger.logInfo(TAG,
                        "call the method \"getOpenMenuByTap\". ",
                        "---return:", isopenTapMenu);
                ((BookCheckBoxPreferenceScreen) preference).setChecked(isopenTapMenu);
                mTapPreValue = isopenTapMenu;
                break;
                
            case 11:
                    // Column composing is stored as an int, and only 1 counts as checked.
                    int composing = mKJFBookSetting.getColumnComposing();
                    Logger.logInfo(TAG,
                                "call the method \"getColumnComposing\". ",
                                "---return:",
                                composing);
                    mColumnPreValue = (composing == 1) ? true : false;
                ((BookCheckBoxPreferenceScreen) preference)
                .setChecked(mColumnPreValue);
                break;
                
            case 12:
                boolean isOrientation = false;
                // Reading the orientation needs the current default display. updateOrientation
                // then runs on every resume, as it also does after a successful orientation
                // change.
                isOrientation = mKJFBookSetting.getOrientation(((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay());
                Logger.logInfo(TAG,
                            "call the method \"getOriantation\". ",
                            "---return:",
                            isOrientation);
                ((BookCheckBoxPreferenceScreen) preference).setChecked(isOrientation);
                mOrienationPreValue = isOrientation;
                mKJFBookSetting.updateOrientation();
                break;
                
            case 13:
                boolean isVolumeKey = false;
                // The volume key state comes from the static helper rather than the instance, and
                // is then passed to setVolumeKey on the instance. The flag that setVolumeKey
                // returns is not used here.
                isVolumeKey = FontSettings.isVolumeKeyEnabled(this);
                Logger.logInfo(TAG,
                        "call the method \"getVolumeKey\". ",
                        "---return:",
                        isVolumeKey);
                ((BookCheckBoxPreferenceScreen) preference).setChecked(isVolumeKey);
                mVolumeKeyPreValue = isVolumeKey;
                
                mKJFBookSetting.setVolumeKey(isVolumeKey);
                break;
            case 14:
                // The stored value indexes mFlingScroll directly, with no conversion or default
                // fallback for this item.
                int flingScroll = FontSettings.getFlingScroll(this);
                Logger.logInfo(TAG,
                        "call the method \"getFlingScroll\". ---return:",
                        flingScroll);
                preference
                .setSummary(mFlingScroll[flingScroll]);
                break;
            default:
                break;
            
            }
        }
        
        //アカウントログイン
        if (mAccountLogin != null) {
            // The login item is enabled only while no user is logged in.
            mAccountLogin.setEnabled(!isUserLogined());
        }

        // 暗証番号初期設定ON/OFF
        boolean secret = false;
        // A failed read leaves secret mode off, so the summary shows the off text.
        try {
            secret = mKJFBookSetting.getSecretMode();
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.getSecretMode(),Exception");
        }
        if (secret) {
            mSecretOnOff.setSummary(ResourceIds.StringIds.secretModeOn);
        } else {
            mSecretOnOff.setSummary(ResourceIds.StringIds.secretModeOff);
        }
        
        // カバー画像サイズ
        int coverSize = 0;
        // A failed read leaves coverSize at 0, which shows the small size.
        try {
            coverSize = mKJFBookSetting.getCoverSize();
            Logger.logInfo(TAG,
                    "Call KJFBookViewSetting.getCoverSize(), Return:",
                    String.valueOf(coverSize));
        } catch (Exception ep) {
            Logger.logErrorWithThrowable(TAG, ep,
                    "KJFBookViewSetting.getCoverSize(),Exception");
        }
        
        // 1 is medium and 2 is large. Any other value, including 0, shows small.
        switch (coverSize) {
            case 1:
                mCoverSize.setSummary(ResourceIds.StringIds.coverSizeMiddle);
                break;
            case 2:
                mCoverSize.setSummary(ResourceIds.StringIds.coverSizeLarge);
                break;
            default:
                mCoverSize.setSummary(ResourceIds.StringIds.coverSizeSmall);
                break;
        }
        
        // コンテンツ保存先の表示
        if (mContentsFolder != null) {
            // Any storage type other than SD card, known or not, shows the internal label.
            int storageType = ExternalStorage.getStorageType();
            switch (storageType) {
                case ExternalStorage.STORAGE_INTERNAL:
                    mContentsFolder.setSummary(ResourceIds.StringIds.contentsFolderInternal);
                    break;
                case ExternalStorage.STORAGE_SDCARD:
                    mContentsFolder.setSummary(ResourceIds.StringIds.contentsFolderSd);
                    break;
                default:
                    mContentsFolder.setSummary(ResourceIds.StringIds.contentsFolderInternal);
                    break;
            }
            
        }
    }

    /**
     * 暗証番号認証結果取得
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param data 取得データ
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only RESULT_OK from the login screen continues. The request code tells which item was
        // clicked, because both items start the same login activity.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_SECRET_ON_OFF:
                if (mSecretOnOff != null) {
                    // Once the password check has passed, the item's own intent is started to open
                    // the screen it points to.
                    startActivity(mSecretOnOff.getIntent());
                }
                break;

                
            case REQUEST_CODE_SECRET_PASSWORD:
                if (mSecretPswd != null) {
                    startActivity(mSecretPswd.getIntent());
                }
                break;
                
            default:
                break;
            }
        }
    }
    
    @Override
    public void onButtonClick() {
        // Clicks are ignored while locked, that is, from onPause until the end of the next
        // onResume.
        if (mIsLocked) {
            return;
        }
        // Opens the system settings screen through its intent action.
        Intent intent = new Intent("android.settings.SETTINGS");
        startActivity(intent);
    }

    /**
     * 生成されたときに呼び出され
     * 画面の初期化を行う。
     * 1.表示リソースのセット
     * 2.リスナをセットする
     * @see jp.co.welrirel.exapps.tools.sharp.common.BookPreferenceActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // viewのセットアップ
        addPreferencesFromResource(ResourceIds.LayoutIds.settings);
        
        // findPreference can find items only after the layout is added, so every lookup comes
        // after addPreferencesFromResource.
        accountSettings = (TextOnlyPreference) findPreference("tool_app_account_key");
       
        settingCategory = (BookPreferenceCategory) findPreference("tool_app_category");
        bookCategory = (BookPreferenceCategory) findPreference("tool_app_book_category_key");
        
        mVersionPreference = (TextOnlyPreference) findPreference(VERSIONKEY);
        
        mWallpaper = (TextPreference) findPreference(KEY_WALLPAPER);
        // The names are loaded once here; initWallpaper picks one by the stored index on each
        // resume.
        mWallpaperNames = getResources().getStringArray(ResourceIds.ArrayIds.wallpaperNames);
        
        mSecretOnOff = (TextPreference) findPreference(KEY_SECRET_ON_OFF);
        mSecretPswd = (TextOnlyPreference) findPreference(KEY_SECRET_PASSWORD);
        
        mCoverSize = (TextPreference) findPreference(KEY_COVERSIZE);
        mContentsFolder = (TextPreference) findPreference(KEY_CONTENTS_FOLDER);
        mAccountLogin = (TextOnlyPreference) findPreference(KEY_NEW_ACCOUNT);
        
        
        // 戻るボタンの制御を登録する。
        getButtonBar().setOnReturnClickListener(
            new CommonButton.ReturnClickListener() {
                @Override
                public void onReturnClick(Bundle extras) {
                    back();
                    }
            });
        // Created here, before the first onResume, because updateServerSyncStatus and
        // updateNotificationSwitchStatus use these objects there.
        mServerSyncApi = new ServerSyncApi2(this);
        mNotificationSwitchApi = new NotificationSwitchApi(this);
        
        // initValue attaches the checkbox listeners before onResume fills in their states.
        initValue();
    } 
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing is dismissed so it does not outlive the activity. Its dismiss
        // listener then restores the failed checkbox once more.
        if (null != mDialog && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }
    
   

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The app's targetSdkVersion, not the device's SDK level, decides whether back is handled
        // here.
        int currentVersion = getApplicationInfo().targetSdkVersion;
        // Only a tracked, uncanceled first press of back counts. Repeated or canceled events fall
        // through to the default handling.
        if (currentVersion >= Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.isTracking()
                && !event.isCanceled()
                && event.getRepeatCount() == 0) {
            // After onBackPressed, the closing animation replaces the default transition, and
            // returning true consumes the event.
            onBackPressed();

            // 戻るボタン押下時のアニメーション
            overridePendingTransition(0, ResourceIds.AnimationIds.closeExit);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * ポーズしたときに呼ばれて、ロック状態にして設定を解放する。
     */
    @Override
    protected void onPause() {
        // Locking first disables the sliders while the screen is left. The settings store is then
        // dropped, so a change arriving before the next resume is accepted but not saved.
        setScreenLocked(true);
        super.onPause();
        mKJFBookSetting = null;
    }
    
    /**
     * 設定の変更実施処理
     * @return 常にtrue
     * @see android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange(android.preference.Preference, java.lang.Object)
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // changeFlg stays false when no branch matches the preference, which also leads to the
        // error dialog.
        boolean changeFlg = false;
        // With no settings store, between onPause and onResume, the change is accepted without
        // being saved or checked.
        if (null == mKJFBookSetting) {
            return true;
        }
        // The cast assumes a Boolean value, which the checkbox preferences registered in initValue
        // supply.
        boolean isChecked = (Boolean) newValue;
        
        // The checkbox state becomes 1 or 0 here. setColumnComposing takes this int directly, and
        // every other setter takes checkedValue != 0, which equals isChecked.
        int checkedValue = isChecked ? 1 : 0;
        
        // オリジナルルビ変更
        if (null != mRubyDisplay && mRubyDisplay == preference) {
            // mErrorPreference is set before each setter call, so that if the setter returns false
            // the dialog handlers know which checkbox to restore.
            mErrorPreference = mRubyDisplay;
            changeFlg = mKJFBookSetting.setRuby(checkedValue != 0);
             Logger.logInfo(TAG,
                        "call the method \"setRuby\". ",
                        "---param:", isChecked,
                        "  return:",
                        changeFlg);
        } else {
         
            if (null != mBoldType && mBoldType == preference) {
                mErrorPreference = mBoldType;
                changeFlg = mKJFBookSetting.setBold(checkedValue!= 0);
                 Logger.logInfo(TAG,
                            "call the method \"setBold\". ",
                            "---param:", isChecked,
                            "  return:",
                            changeFlg);
            } else if (null != mSubVib && mSubVib == preference) {
                mErrorPreference = mSubVib;
                changeFlg = mKJFBookSetting.setVibration(checkedValue != 0);
                 Logger.logInfo(TAG,
                        "call the method \"setVibration\". ",
                        "---param:", isChecked,
                        "  return:",
                        changeFlg);
            } else if (null != mOrientation && mOrientation == preference) {
                mErrorPreference = mOrientation;
                changeFlg = mKJFBookSetting.setOrientation(checkedValue != 0);
                 Logger.logInfo(TAG,
                        "call the method \"setOrientation\". ",
                        "---param:", isChecked,
                        "  return:",
                        changeFlg);
            } else if (null != mFitHorizon && mFitHorizon == preference) {
                mErrorPreference = mFitHorizon;
                changeFlg = mKJFBookSetting.setFitHorizon(checkedValue != 0);
                 Logger.logInfo(TAG,
                        "call the method \"setFitHorizon\". ",
                        "---param:", isChecked,
                        "  return:",
                        changeFlg);
            } else if (null != mColumnMenu && mColumnMenu == preference) {
                mErrorPreference = mColumnMenu;
                changeFlg = mKJFBookSetting.setColumnComposing(checkedValue);
                 Logger.logInfo(TAG,
                        "call the method \"setColumnComposing\". ",
                        "---param:", isChecked,
                        "  return:",
                        changeFlg);
            } else if (null != mVolumeKey && mVolumeKey == preference) {
                mErrorPreference = mVolumeKey;
                changeFlg = mKJFBookSetting.setVolumeKey(checkedValue != 0);
                 Logger.logInfo(TAG,
                        "call the method \"setVolumeKey\". ",
                        "---param:", isChecked,
                        "  return:",
                        changeFlg);
            } else if (null != mTapMenu && mTapMenu == preference) {
                mErrorPreference = mTapMenu;
                // Unlike the other branches, the tap-menu result is not logged.
                changeFlg = mKJFBookSetting.setOpenMenuByTap(checkedValue != 0);
            } 
        }
        if (!changeFlg) {
            // Created on the first failure and reused afterwards; onDestroy clears it.
            if (mDialog == null) {
                mDialog = createDialog();
            }
            // mDialogType picks the typed or the plain message and is then reset to false, so the
            // next failure uses the plain one unless it is set again.
            if (mDialogType) {
                mDialog.setMessage(getString(ResourceIds.StringIds.settingErrorMessageTyped));
            } else {
                mDialog.setMessage(getString(ResourceIds.StringIds.settingErrorMessage));
            }
            
            
            //ダイアログ種別セット
            mDialogType = false;
            // The dialog's OK and dismiss handlers put the checkbox back to its pre-value.
            mDialog.show();
            
        } else {
           
            // On success, the new state becomes the pre-value, so a later failure restores to it.
            // For example, a successful uncheck of bold sets mBoldPreValue to false.
            if (null != mRubyDisplay && mRubyDisplay == preference) {
                mRubyPreValue = (checkedValue != 0);
                
            } else if (null != mBoldType && mBoldType == preference) {
                 mBoldPreValue = (checkedValue != 0);
            } else if (null != mSubVib && mSubVib == preference) {
                mVibPreValue = (checkedValue!= 0);
            } else if (null != mOrientation && mOrientation == preference) {
                mOrienationPreValue = (checkedValue != 0);
                // A saved orientation change is applied at once through updateOrientation.
                mKJFBookSetting.updateOrientation();
            } else if (null != mFitHorizon && mFitHorizon == preference) {
                mFitPreValue = (checkedValue!= 0);
            } else if (null != mColumnMenu && mColumnMenu == preference) {
                mColumnPreValue = isChecked;
            }  else if (null != mVolumeKey && mVolumeKey == preference) {
                mVolumeKeyPreValue = (checkedValue!= 0);
            } else if (null != mTapMenu && mTapMenu == preference) {
                mTapPreValue = (checkedValue != 0);
            }
        }
        
        // Always true, so the checkbox first shows the new state. A failure is undone by the
        // dialog, not by rejecting the change.
        return true;
        
    }
    
    /**
     * プリファレンスがクリックとき、対応の画面へ遷移する。
     */
    @Override
    public boolean onPreferenceTreeClick(
        PreferenceScreen preferenceScreen, Preference preference) {
        
        // Both password items start the same login activity and differ only in request code.
        // onActivityResult opens the real target after a successful login.
        if (null != mSecretOnOff && mSecretOnOff.equals(preference)) {
            // 暗証番号設定画面に遷移
            Intent intent = new Intent();
            // The target activity is named by a package string from PasswordLockStore.SECRET_KEY
            // plus this app's login class name.
            intent.setClassName(PasswordLockStore.SECRET_KEY,
                    SharpSecretLogin.class.getName());
            startActivityForResult(intent,
                    REQUEST_CODE_SECRET_ON_OFF);
            return true;
        } else if (null != mSecretPswd && mSecretPswd.equals(preference)) {
            // 暗証番号変更画面に遷移
            Intent intent = new Intent();
            intent.setClassName(PasswordLockStore.SECRET_KEY,
                    SharpSecretLogin.class.getName());
            startActivityForResult(intent,
                    REQUEST_CODE_SECRET_PASSWORD);
            return true;
        } else if (null != mAccountLogin && mAccountLogin.equals(preference)) {
            // アカウントログイン設定画面を起動
            String accountPageUrl = "jump://storeapp?url=http://"
                + ApiConfig.getServerHost(this) + "/common/web/static/activate.html";
            
            // The account page is opened as a URI in a new task. The click then falls through to
            // return false, like any item not handled here.
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(accountPageUrl));
            startActivity(intent);
        
            
        }
        
        // Returning false lets the framework run its default handling for the clicked preference.
        return false;
    }
    
    /**
     * レジューム時に呼ばれる
     * 1.設定データをロード
     * 2.画面に設定状態を反映
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.logInfo(TAG, isMTD(), ":resume");
        // A fresh settings store is made on every resume, before the updates below read it.
        mKJFBookSetting = new FontSettings(this);
        
        // The order matters. updateUi reads mKJFBookSetting, the two status methods refresh the
        // server-backed switches, and unlocking comes last so the sliders are enabled only after
        // every state is loaded.
        initWallpaper();
        updateUi();
        updateServerSyncStatus();
        updateNotificationSwitchStatus();
        setScreenLocked(false);
        
    }
    
    /**
     *  表示開始時に呼ばれ、リストを表示する。
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Makes the settings list visible and shows the activity title in the button bar's
        // indicator.
        super.getSListView().setVisibility(View.VISIBLE);
      //TextIndicator更新
        super.getButtonBar().setTextIndicator(getTitle());
        
    }
    
    /**
     * 色指定を表示用インデックスに変換
     * @param type 変換前
     * @return 変換後
     */
    private int transformDisplayColor(final int type) {
        // Values 1 to 7 pass through unchanged; 0, negatives and anything above 7 give 0. For
        // example, 9 becomes 0.
        int color = 0;
        switch (type) {
            case 1:
                color = 1;
                break;
            case 2:
                color = 2;
                break;
            case 3:
                color = 3;
                break;
            case 4:
                color = 4;
                break;
            case 5:
                color = 5;
                break;
            case 6:
                color = 6;
                break;
            case 7:
                color = 7;
                break;

            default:
                break;
            }
        return color;
    }

    /**
     * ページ効果を表示用インデックスに変換
     * @param effect ページ効果
     * @return 変換後効果
     */
    private int transformPageEffect(final int effect) {
        // 1 is the fallback, so an unknown effect such as 0 or 3 shows the middle table entry.
        int effectId = 1;
        switch (effect) {
            case 1:
                effectId = 0;
                break;
            case 2:
                effectId = 2;
                break;
            default:
                break;
            }
        return effectId;
    }

    
    /**
     * 画像設定を表示用インデックスに変換
     * @param size 画像サイズ
     * @return 変換後サイズ
     */
    private int transformPictureSize(final int size) {
        // Only 1 maps to 1; every other size, including negatives, maps to 0.
        int resetSize = 0;
        switch (size) {
            case 0:
                resetSize = 0;
                break;
            case 1:
                resetSize = 1;
                break;
            default:
                resetSize = 0;
                break;
            }
        return resetSize;
    }

    
}
