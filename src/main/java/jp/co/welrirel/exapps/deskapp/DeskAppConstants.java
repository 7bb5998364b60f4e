/*
 * Holds the fixed values the desk app shares: the package and class used to build its launch
 * intent, the launch mode codes that PermissionController.relaunch compares against, a permission
 * request code, empty permission and action arrays, and the string resource ids for the permission
 * dialog titles, messages and buttons. getLaunchIntent is the only method, and it combines the
 * action, component and flags into a new Intent on each call.
 */
package jp.co.welrirel.exapps.deskapp;

import android.content.Intent;

import jp.co.welrirel.exapps.R;

/**
 * 定数クラス。
 */
public class DeskAppConstants {
    //------------------------------------------------------------------
    // public final fields
    //------------------------------------------------------------------

    /** ExApps のパッケージ名。 */
    public static final String PACKAGE_NAME = "jp.co.welrirel.exapps";

    /** DeskApp のクラス名。 */
    public static final String DESK_APP_CLASS_NAME = "jp.co.welrirel.exapps.deskapp.DeskApp";

    /** 空文字列。 */
    public static final String DEFAULT_EXTRA = "";

    /** MAIN アクション名。 */
    public static final String ACTION_MAIN = "android.intent.action.MAIN";

    /** 新しい Task を作成して Activity を起動するフラグ。 */
    public static final int FLAG_NEW_TASK = Intent.FLAG_ACTIVITY_NEW_TASK;

    /** 値 0 のフラグ。 */
    public static final int FLAG_NONE = 0;

    /** デバッグ用フラグ。 */
    public static final boolean DEBUG_ENABLED = false;

    /** 起動モード（Activity として起動）を示す定数。 */
    public static final int LAUNCH_MODE_ACTIVITY = 0;

    /** 起動モード（Service として起動）を示す定数。 */
    public static final int LAUNCH_MODE_SERVICE = 1;

    /** 権限要求時に使用するリクエストコード。 */
    public static final int REQUEST_CODE_PERMISSIONS = 218;
    //------------------------------------------------------------------
    // public static fields
    //------------------------------------------------------------------
    /** 空の権限リスト。 */
    public static final String[] NO_PERMISSIONS = new String[] {};

    /** 空の Action リスト。 */
    public static final String[] NO_ACTIONS = new String[] {};

    //------------------------------------------------------------------
    // public static fields
    //------------------------------------------------------------------
    /** 権限要求ダイアログのタイトル（R.string）。 */
    public static final int TITLE_PERMISSION_REQUEST = R.string.X3;

    /** 権限要求時の説明メッセージ（R.string）。 */
    public static final int MESSAGE_PERMISSION_REQUEST = R.string.S3;

    /** 設定変更が必要な場合のダイアログタイトル（R.string）。 */
    public static final int TITLE_SETTINGS_REQUIRED = R.string.Y3;

    /** アプリ詳細設定画面へ誘導する場合のメッセージ（R.string）。 */
    public static final int MESSAGE_APP_DETAILS = R.string.T3;

    /** ダイアログの否定ボタンのラベル（R.string）。 */
    public static final int BUTTON_CANCEL = R.string.R3;

    /** ダイアログの権限要求ボタンのラベル（R.string）。 */
    public static final int BUTTON_GRANT = R.string.V3;

    /** ダイアログの設定画面遷移ボタンのラベル（R.string）。 */
    public static final int BUTTON_SETTINGS = R.string.W3;

    /** 特殊権限の設定画面へ誘導する場合のメッセージ（R.string）。 */
    public static final int MESSAGE_USAGE_ACCESS = R.string.U3;

    /**
     * DeskApp の起動用 Intent を生成します。
     * @return 起動用 Intent
     */
    public static Intent getLaunchIntent() {
        // A new Intent is built on each call, so a caller can add extras or flags without changing
        // other launches.
        Intent intent = new Intent();
        intent.setAction(DeskAppConstants.ACTION_MAIN);
        // The component is named by package and class strings, so the intent targets DeskApp
        // without needing a Context.
        intent.setClassName(DeskAppConstants.PACKAGE_NAME, DeskAppConstants.DESK_APP_CLASS_NAME);
        // FLAG_NEW_TASK lets the intent be started from a context that is not an Activity, and
        // NO_ANIMATION suppresses the transition, which matches the overridePendingTransition(0,
        // 0) in relaunch.
        intent.addFlags(DeskAppConstants.FLAG_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }
}
