/*
 * Works out which permissions the app still lacks and drives a single dialog that leads the user
 * to grant them. Runtime permissions are checked with checkSelfPermission. Special ones (overlay,
 * write settings, usage access) are built from action names into PermissionItem objects, whose
 * needsGrant runs the matching system check. showDialog builds the dialog on first use and caches
 * it in the dialog field until it is dismissed. createDialog chooses among a system request
 * prompt, the app details screen and a special settings screen, based on current state and a
 * one-time first-run flag kept in SharedPreferences.
 */
package jp.co.welrirel.exapps.deskapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;

/**
 * 権限の確認と要求ダイアログを管理するクラス。
 */
public class PermissionController {

    /** デバッグログを有効化するかどうかのフラグ。 */
    private static final boolean DEBUG = false;
    /**
     * ログ出力に使用するタグ名。
     */
    private static final String TAG = "PermissionController";
    /**
     * SharedPreferencesの名前。
     */
    private static final String PREFS_NAME = "permission_contorller";
    /**
     * 初回の権限要求かどうかを保持するSharedPreferencesのキー。
     */
    private static final String PREF_REQUEST_PERMISSIONS_AT_FIRST = "request_permissions_at_first";

    /**
     * リクエストコード。
     */
    public static final int REQUEST_CODE = 218;
    /**
     * パーミッション。
     */
    private String[] permissions;
    /**
     * ランチャモード。
     */
    private int launchMode;
    /**
     * 特殊アイテムの管理リスト。
     */
    private ArrayList<PermissionItem> items = null;
    /**
     * ダイアログ。
     */
    private AlertDialog dialog = null;

    /**
     * コンストラクタ。
     *
     * @param permissions 権限配列
     * @param actions アクション配列
     * @param launchMode ランチモード値
     */
    public PermissionController(String[] permissions, String[] actions, int launchMode) {
        // The permissions array is kept as given and checked again on each call. The actions are
        // turned into special items once; unknown names are dropped, and a list with no matches
        // becomes null.
        this.permissions = permissions;
        this.launchMode = launchMode;
        this.items = createSpecialItems(actions);
    }

    /**
     * 表示中のダイアログを閉じます。
     */
    void dismissDialog() {
        // Only the cached dialog is closed. Its dismiss listener then clears the field, so the
        // next showDialog builds a new dialog.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * 未許可のパーミッションがあるかどうか
     *
     * @param context コンテキスト
     * @return
     *      ・true=許可されていない<br>
     *      ・false=許可済み
     */
    public boolean hasAllPermissionsGranted(Context context) {
        // Starts as true when any runtime permission is denied, so true means something is still
        // missing. getDeniedPermissions returns null or an empty array when nothing is denied, and
        // isArrayEmpty treats both as empty.
        boolean result = !isArrayEmpty(getDeniedPermissions(context, permissions));

        // items is null when no recognised special action was given, and then only runtime
        // permissions count. Otherwise the first special item that still needs granting sets the
        // result to true.
        ArrayList<PermissionItem> list = items;
        if (list != null) {
            for (PermissionItem item : list) {
                if (item.needsGrant(context)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * アプリケーションの再起動を行う。
     *
     * @param activity アクティビティ
     * @param intent インテント
     */
    void relaunch(Activity activity, Intent intent) {
        // The current activity is finished first, unless it is already finishing, so the new
        // launch replaces it rather than stacking on top of it.
        if (!activity.isFinishing()) {
            activity.finish();
        }

        try {
            // LAUNCH_MODE_SERVICE starts the intent as a service. Any other value, including
            // LAUNCH_MODE_ACTIVITY, starts it as an activity.
            if (launchMode == DeskAppConstants.LAUNCH_MODE_SERVICE) {
                activity.startService(intent);
            } else {
                // Passing zero for both animation resources turns off the exit and enter
                // transition for this switch.
                activity.overridePendingTransition(0, 0);
                activity.startActivity(intent);
            }
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "reboot(): catch NotFoundException");
            e.printStackTrace();
        }
    }

    // -------------------------------------------------------------------------
    // プライベートメソッド群
    // -------------------------------------------------------------------------
    /**
     * ダイアログを表示します。
     *
     * @param activity アクティビティ
     */
    void showDialog(Activity activity) {
        // The dialog is built once and reused while the field holds it. Because the dismiss
        // listener resets the field, the content is worked out again from the current permission
        // state after each dismissal.
        if (dialog == null) {
            dialog = createDialog(activity);
            // A touch outside the dialog does not close it; the user must press a button or the
            // back key.
            dialog.setCanceledOnTouchOutside(false);
        }
        // Avoids calling show again when showDialog runs while the dialog is already visible.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * ダイアログを作成します。
     *
     * @return ダイアログ
     */
    private AlertDialog createDialog(final Activity activity) {
        Builder dialogBuilder = createBaseDialog(activity);
        Context context = activity.getApplicationContext();
        // This local array shadows the field and holds only the runtime permissions that are still
        // denied, which are the ones the grant button requests.
        String[] permissions = getDeniedPermissions(context, this.permissions);
        if (!isArrayEmpty(permissions)) {
            // The flag is read and consumed only when some runtime permission is denied. The first
            // time it returns true and stores false, so every later call returns false.
            boolean firstRun = consumeFirstRunFlag(context);

            // 初回起動か permission rationale が必要かどうかで表示を分ける
            // なければアプリパーミッション設定画面へ
            if (firstRun || shouldShowRationale(activity, permissions)) {
                // For example, on a second attempt with one denied permission whose rationale flag
                // is false, the else branch builds the app details dialog instead.
                buildRequestDialog(activity, dialogBuilder, permissions);
            } else {
                buildAppDetailsDialog(activity, dialogBuilder, permissions);
            }
        } else {
            // Reached when no runtime permission is denied, so the dialog deals with a special
            // permission instead.
            buildSettingsDialog(activity, dialogBuilder);
        }
        return dialogBuilder.create();
    }

    /**
     * ダイアログの共通部分（戻るキー、キャンセルボタン）を作成します。
     *
     * @return 表示条件
     */
    private Builder createBaseDialog(final Activity activity) {
        // Every dialog shares this base: the back key and the cancel button both dismiss it and
        // finish the activity, which ends the permission flow.
        return new Builder(activity).setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    PermissionController.this.dialog.dismiss();
                    activity.finish();
                }
                // Returning true for every key consumes all key events, not only back, so the
                // dialog's default key handling never runs.
                return true;
            }
        }).setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the cached reference lets showDialog create a new dialog next time, so
                // any change in permissions is reflected.
                PermissionController.this.dialog = null;
            }
        }).setNegativeButton(DeskAppConstants.BUTTON_CANCEL, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionController.this.dialog.dismiss();
                activity.finish();
            }
        });
    }

    /**
     * 権限要求を行うダイアログを設定します。
     *
     * @param builder 表示条件
     * @param permissions 未許可パーミッション配列
     * @return 表示条件
     */
    private Builder buildRequestDialog(final Activity activity, final Builder builder, final String[] permissions) {
        return builder.setTitle(DeskAppConstants.TITLE_PERMISSION_REQUEST)
                .setMessage(DeskAppConstants.MESSAGE_PERMISSION_REQUEST)
                .setPositiveButton(DeskAppConstants.BUTTON_GRANT, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionController.this.dialog.dismiss();
                        // The system request prompt is shown for the denied permissions only, and
                        // the result reaches the activity under REQUEST_CODE.
                        activity.requestPermissions(permissions, REQUEST_CODE);
                    }
                });
    }

    /**
     * 未許可の特殊権限の設定画面へ誘導するダイアログを設定します。
     *
     * @param builder 表示条件
     * @return 表示条件
     */
    private Builder buildSettingsDialog(final Activity activity, final Builder builder) {
        // 最初に見つかった未許可の特殊権限の設定画面へ遷移する
        PermissionItem target = null;
        // Picks the first item that still needs granting, in the order the actions were given. For
        // example, with actions {SYSTEM_ALERT_WINDOW, PACKAGE_USAGE_STATS} and neither granted,
        // the overlay settings screen is chosen.
        for (PermissionItem item : items) {
            if (item.needsGrant(activity.getApplicationContext())) {
                target = item;
                break;
            }
        }
        // The action string is captured now, so the button opens the settings screen that was
        // chosen when the dialog was built.
        final String action = target.settingsAction;
        // The same message resource is used for every kind of special item.
        return builder.setTitle(DeskAppConstants.TITLE_SETTINGS_REQUIRED)
                .setMessage(DeskAppConstants.MESSAGE_USAGE_ACCESS)
                .setPositiveButton(DeskAppConstants.BUTTON_SETTINGS, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionController.this.dialog.dismiss();
                        Intent intent = new Intent(action);
                        launchSettingsIntent(activity, intent);
                    }
                });
    }

    /**
     * アプリ詳細設定画面へ誘導するダイアログを設定します。
     *
     * @param builder 表示条件
     * @param permissions 未許可パーミッション配列
     * @return 表示条件
     */
    private Builder buildAppDetailsDialog(final Activity activity, final Builder builder, String[] permissions) {
        return builder.setTitle(DeskAppConstants.TITLE_SETTINGS_REQUIRED)
                .setMessage(DeskAppConstants.MESSAGE_APP_DETAILS)
                .setPositiveButton(DeskAppConstants.BUTTON_SETTINGS, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionController.this.dialog.dismiss();
                        // Opens the app details screen; launchSettingsIntent adds this app's
                        // package URI to it.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        launchSettingsIntent(activity, intent);
                    }
                });
    }

    /**
     * 権限設定インテントの起動。
     *
     * @param intent インテント
     * @return true:成功, false:失敗<br>
     * <ul>
     * <li>インテントの起動に成功した場合はtrue、失敗した場合はfalseを返却します。</li>
     * </ul>
     */
    private boolean launchSettingsIntent(Activity activity, Intent intent) {
        boolean result = false;
        try {
            // 使用状況へのアクセス権限の場合、呼び出し元Activityを終了してから遷移する
            if (intent.getAction().equals(Settings.ACTION_USAGE_ACCESS_SETTINGS)) {
                activity.finish();
                activity.startActivity(intent);
            } else {
                // それ以外は自アプリのパッケージを指定して、結果を受け取る形で遷移する
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Scopes the screen to this app, for example "package:jp.co.welrirel.exapps".
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                // REQUEST_CODE identifies the return from this settings screen in the activity's
                // result callback.
                activity.startActivityForResult(intent, REQUEST_CODE);
            }

            result = true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * 初回の権限要求かどうかを判定し、フラグを更新します。
     *
     * @param context コンテキスト
     * @return true:初回, false:初回以外
     */
    private boolean consumeFirstRunFlag(Context context) {
        boolean firstRun = false;
        // MODE_PRIVATE preferences keep the first-run flag for this app across launches.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // A missing key defaults to true, so the very first call sees true. apply writes to disk
        // in the background but updates the in-memory value at once, so a second call in the same
        // process already sees false.
        if (prefs.getBoolean(PREF_REQUEST_PERMISSIONS_AT_FIRST, true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREF_REQUEST_PERMISSIONS_AT_FIRST, false);
            editor.apply();

            firstRun = true;
        }
        return firstRun;
    }

    /**
     * 使用状況へのアクセスが許可されているかを判定します。
     *
     * @param context コンテキスト
     * @return true:許可された場合, false:許可されていない場合<br>
     */
    private static boolean hasUsageStatsAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode code instead of throwing. Only MODE_ALLOWED counts as
        // granted, so MODE_DEFAULT or MODE_IGNORED both mean access is missing.
        int mode =
                appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
        boolean granted = mode == AppOpsManager.MODE_ALLOWED;

        return granted;
    }

    /**
     * 権限の理由（Rationale）を表示すべきかを判定します。
     *
     * @param activity アクティビティ
     * @param neededPermissions 許可が必要なパーミッション配列
     * @return true:すべてのパーミッションで表示すべき場合 / false:それ以外<br>
     */
    private boolean shouldShowRationale(Activity activity, String[] neededPermissions) {
        // A null array returns false, while an empty array returns true because no element fails;
        // createDialog only passes a non-empty array.
        if (neededPermissions == null) {
            return false;
        }
        for (String permission : neededPermissions) {
            // One permission without a rationale is enough to return false. For example, {CAMERA,
            // ACCESS_FINE_LOCATION} with only CAMERA flagged gives false.
            if (!activity.shouldShowRequestPermissionRationale(permission)) {
                return false;
            }
        }
        return true;
    }

    //---------------------------------------------------------------------
    // inner class
    //---------------------------------------------------------------------
    /**
     * 特殊権限アイテム。
     */
    abstract static class PermissionItem {
        /** 権限(パーミッション)タイプ */
        protected String permission;
        /** 詳細タイプ */
        protected String settingsAction;

        /**
         * コンストラクタ。
         *
         * @param permission 権限タイプ (android.Manifest.permission.*)
         * @param action 権限詳細タイプ (android.settings.action.*)
         */
        public PermissionItem(String permission, String action) {
            this.permission = permission;
            this.settingsAction = action;
        }

        /**
         * 許可が必要な権限かどうかを返します。
         *
         * @param context コンテキスト
         * @return true:未許可 / false:許可済み
         */
        public abstract boolean needsGrant(Context context);

        /**
         * 権限(パーミッション)タイプ (android.Manifest.permission.*)を取得します。
         *
         * @return 権限(パーミッション)タイプ (android.Manifest.permission.*)
         */
        public String getPermission() {
            return permission;
        }

        /**
         * 詳細タイプ (android.settings.action.*)を取得します。
         *
         * @return 詳細タイプ (android.settings.action.*)
         */
        public String getSettingsAction() {
            return settingsAction;
        }
    }

    /**
     * PermissionActivityを起動します。<br>
     *
     * @param context コンテキスト
     * @return true:成功, false:失敗
     */
    public static boolean startPermissionActivity(Context context) {
        boolean result = false;
        try {
            // An explicit intent for PermissionActivity. NEW_TASK is needed when the context is
            // not an Activity, such as a service.
            Intent intent = new Intent(context, PermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 指定された権限が不足しているかを判定します。
     *
     * @param context コンテキスト
     * @param permissions 許可権限配列
     * @param actions アクション配列
     * @return true 未許可あり false 全て許可済み
     */
    public static boolean needsPermission(Context context, String[] permissions, String[] actions) {
        // Both checks always run, and then either an unsatisfied special item or a denied runtime
        // permission gives true; the ternary acts as a logical OR.
        boolean isPermissionsMissing = hasDeniedPermission(context, permissions);
        boolean isActionsMissing = hasUnsatisfiedSpecialItem(context, actions);

        return isActionsMissing ? true : isPermissionsMissing;
    }

    /**
     * 特殊権限アイテムリストを生成します。
     *
     * @param actions アクション配列
     * @return 特殊権限アイテムリスト
     */
    private static ArrayList<PermissionItem> createSpecialItems(String[] actions) {
        if (isArrayEmpty(actions)) {
            return null;
        }
        ArrayList<PermissionItem> list = new ArrayList<PermissionItem>();

        for (String action : actions) {
            // The three checks are separate ifs, so each name adds at most one item. A repeated
            // name adds a duplicate item, and an unrecognised name adds nothing.
            if (action.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                list.add(new OverlayPermissionItem());
            }
            if (action.equals(Manifest.permission.WRITE_SETTINGS)) {
                list.add(new WriteSettingsPermissionItem());
            }
            if (action.equals(Manifest.permission.PACKAGE_USAGE_STATS)) {
                list.add(new UsageStatsPermissionItem());
            }
        }
        // An empty list is returned as null, so callers test for null rather than for emptiness.
        return list.isEmpty() != true ? list : null;
    }

    /**
     * パラメータで指定された特殊権限が未許可かどうかをチェックします。
     *
     * @param context コンテキスト
     * @param actions アクション配列
     * @return 未許可権限配列
     */
    public static String[] getUnsatisfiedSpecialPermissions(Context context, String[] actions) {
        if (isArrayEmpty(actions)) {
            return null;
        }
        // May be null here, because a non-empty actions still yields null when no name matches;
        // nothing is then reported as unsatisfied.
        ArrayList<PermissionItem> list = createSpecialItems(actions);
        if (list == null) {
            return null;
        }
        ArrayList<String> unsatisfiedActions = new ArrayList<String>();

        for (PermissionItem item : list) {
            if (item.needsGrant(context)) {
                // Records the item's permission name rather than its settings action, for example
                // SYSTEM_ALERT_WINDOW for an overlay item.
                unsatisfiedActions.add(item.getPermission());
            }
        }
        // Returns null rather than an empty array when everything is granted, in line with the
        // null returned for empty or unrecognised input.
        String[] result = !unsatisfiedActions.isEmpty() ?
                unsatisfiedActions.toArray(new String[unsatisfiedActions.size()]) : null;

        return result;
    }

    /**
     * 未許可権限配列を取得します。
     *
     * @param context コンテキスト
     * @param permissions 許可権限配列
     * @return 未許可権限配列
     */
    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        // Returns null for null or empty input, but an empty array when every permission is
        // granted; callers use isArrayEmpty to cover both cases.
        if (isArrayEmpty(permissions)) {
            return null;
        }
        ArrayList<String> deniedPermissions = new ArrayList<String>();

        for (String permission : permissions) {
            // checkSelfPermission reports the current grant state, so the result changes after the
            // user grants a permission in the system prompt or in settings.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }

    /**
     * 特殊権限が未許可かどうかを判定します。
     *
     * @param context コンテキスト
     * @param actions アクション配列
     * @return true 未許可あり false 全て許可済み
     */
    public static boolean hasUnsatisfiedSpecialItem(Context context, String[] actions) {
        ArrayList<PermissionItem> list = createSpecialItems(actions);
        if (list != null) {
            for (PermissionItem item : list) {
                if (item.needsGrant(context)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 未許可権限が含まれているかを判定します。
     *
     * @param context コンテキスト
     * @param permissions 許可権限配列
     * @return true 未許可あり false 全て許可済み
     */
    public static boolean hasDeniedPermission(Context context, String[] permissions) {
        boolean result = false;
        // Stops at the first denied permission. Unlike getDeniedPermissions there is no empty
        // check first, so this loop needs a non-null array.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 整数配列が空かどうかを判定します。
     *
     * @param value 判定する整数配列
     * @return 空の場合はtrue、要素を含む場合はfalseを返します。
     */
    public static boolean isIntArrayEmpty(int[] value) {
        return (value == null || value.length == 0);
    }

    /**
     * long配列が空かどうかを判定します。
     *
     * @param value 判定するlong配列
     * @return 空の場合はtrue、要素を含む場合はfalseを返します。
     */
    public static boolean isLongArrayEmpty(long[] value) {
        return (value == null || value.length == 0);
    }

    /**
     * 配列が空かどうかを判定します。
     *
     * @param value 判定するオブジェクト配列
     * @return 空の場合はtrue、要素を含む場合はfalseを返します。
     */
    public static <T> boolean isArrayEmpty(T[] value) {
        // The generic form used throughout for String arrays: null and a length of zero both count
        // as empty.
        return (value == null || value.length == 0);
    }

    //---------------------------------------------------------------------
    // inner class
    //---------------------------------------------------------------------
    /** オーバーレイ表示権限を扱う管理クラス。 */
    static class OverlayPermissionItem extends PermissionItem {
        /**
         * コンストラクタ。
         */
        public OverlayPermissionItem() {
            super(Manifest.permission.SYSTEM_ALERT_WINDOW, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        }

        @Override
        public boolean needsGrant(Context context) {
            // Settings.canDrawOverlays reports whether the app may draw over other apps; false
            // means this item still needs granting.
            return !Settings.canDrawOverlays(context);
        }
    }

    /** システム設定書き込み権限を管理するアイテムクラス。 */
    static class WriteSettingsPermissionItem extends PermissionItem {
        /**
         * コンストラクタ。
         */
        public WriteSettingsPermissionItem() {
            super(Manifest.permission.WRITE_SETTINGS, Settings.ACTION_MANAGE_WRITE_SETTINGS);
        }

        @Override
        public boolean needsGrant(Context context) {
            // Settings.System.canWrite reports whether the app may change system settings; false
            // means this item still needs granting.
            return !Settings.System.canWrite(context);
        }
    }

    /** 使用状況へのアクセスを管理・設定するための PermissionItem 実装クラス。 */
    static class UsageStatsPermissionItem extends PermissionItem {

        /**
         * コンストラクタ。
         */
        public UsageStatsPermissionItem() {
            super(Manifest.permission.PACKAGE_USAGE_STATS, Settings.ACTION_USAGE_ACCESS_SETTINGS);
        }

        @Override
        public boolean needsGrant(Context context) {
            // Usage stats access is granted through app ops rather than checkSelfPermission, so
            // the check goes through hasUsageStatsAccess.
            return !hasUsageStatsAccess(context);
        }
    }
}
