/*
 * Handles the delivery-timer alarms, system broadcasts (boot, shutdown, time and time-zone change)
 * and the periodic software-update-check alarm. Each delivery action first re-arms its own next
 * alarm through setTimer, using a time from PeriodicalTimerHelper. It then starts the shelf
 * delivery through ServiceTimerLauncher when DeliveryTimerApi.getStatus() allows it. Boot and
 * clock changes go through resetTimers, which rebuilds all five delivery alarms. Boot also resets
 * download and update state, may post the version-up notification and, when the default flag is 3,
 * starts the repeating software check. Alarms are armed only while BsfwClient.queryStatus returns
 * 0, so each firing extends the chain of alarms.
 */
package jp.co.welrirel.bsfw.serversync.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import java.util.Calendar;

import jp.co.welrirel.bsfw.serversync.apis.DeliveryTimerApi;
import jp.co.welrirel.bsfw.serversync.apis.ServiceTimerLauncher;
import jp.co.welrirel.bsfw.serversync.apis.SoftwareUpdateStore;
import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.serversync.service.ServiceNotification;
import jp.co.welrirel.bsfw.serversync.service.DownloadService;
import jp.co.welrirel.exapps.deskapp.DeskAppConstants;
import jp.co.welrirel.exapps.deskapp.PermissionController;
import bsfw.client.BsfwClient;
import jp.co.welrirel.util.AppConstants;
import jp.co.welrirel.util.DeskAppUtil;

/**
 * ユーザ動作による設定・交換可能端末のファームウェア有無の通知タイミングを受け取るブロードキャストレシーバ.
 */
public class PeriodicalTimerExpiredReceiver extends BroadcastReceiver {

    /**
     * ログ出力用TAG.
     */
    private static final String LogTag = "PeriodicalTimerExpiredReciever";

    /** ユーザ指定時間に対するインテントアクション. */
    public static final String DL_LIST_CHECK_USER1 = "jp.co.welrirel.bsfw.DL_LIST_CHECK_USER1";
    /** ユーザ指定2に対するインテントアクション. */
    public static final String DL_LIST_CHECK_USER2 = "jp.co.welrirel.bsfw.DL_LIST_CHECK_USER2";

    /** 自動更新 午前に対するインテントアクション. */
    public static final String DL_LIST_CHECK_AUTO_AM1 = "jp.co.welrirel.bsfw.DL_LIST_CHECK_AUTO_AM1";
    /** 自動更新 午前2に対するインテントアクション. */
    public static final String DL_LIST_CHECK_AUTO_AM2 = "jp.co.welrirel.bsfw.DL_LIST_CHECK_AUTO_AM2";
    /** 自動更新 午後に対するインテントアクション. */
    public static final String DL_LIST_CHECK_AUTO_PM = "jp.co.welrirel.bsfw.DL_LIST_CHECK_AUTO_PM";

    /** ユーザ指定サーバに対するインテントアクション. */
    public static final String DL_LIST_CHECK_SERVER = "jp.co.welrirel.bsfw.DL_LIST_CHECK_SERVER";

    // software update check timer interval (milli sec 25 hours 25*60*60*1000)
    private static final long sofwareCheckInterval = 25 * 60 * 60 * 1000L;

    // start timer after the boot completed (milli sec 2 min (60*2*1000) )
    private static final long softwareCheckFirstTime = 2 * 60 * 1000;

    // intent action for the software update check timer
    public static final String SOFTWARE_UPDATE_CHECK = "jp.co.welrirel.bsfw.SOFTWARE_UPDATE_CHECK";

    private static final String[] DL_BLOCK_APPNAMES = new String[] {
            "jp.co.welrirel.exapps.syncapp.SyncApp",
            "jp.co.welrirel.versionup.UpgradeSystem",
            "jp.co.welrirel.exapps.firstbootapp.FirstBootApp",
            "jp.co.welrirel.exapps.timesyncapp.TimeSyncApp" };

    private static final String DL_BLOCK_DLFIRMWARE = "jp.co.welrirel.exapps.downloadmanagerapp.DownloadManagerApp";
    /**
     * Selection string built from the downloads columns UPDATE_STATUS and TARGET_FLAG, matching rows where UPDATE_STATUS is
     * '2' and TARGET_FLAG is '0'.
     */
    private static final String DL_BLOCK_DLFIRMWARE_SELECTION = DownloadColumns.UPDATE_STATUS
            + "= '2' AND "
            + DownloadColumns.TARGET_FLAG + "='0'";

    /**
     * Timeout in milliseconds (10 seconds) passed to WakeLock.acquire at the end of onReceive,
     * after which the system releases the lock by itself.
     */
    private static long WAKE_LOCK_TIMEOUT = 10000;
    private static final String TAG_WAKELOCK = "PeriodicalTimerExpiredReceiverWakeLock";

    /**
     * コンストラクタ.
     */
    public PeriodicalTimerExpiredReceiver() {
    }

    /**
     * 配信処理を開始可能かを判定する.
     *
     * @param context コンテキスト.
     * @return true:可能, false:不可能.
     */
    private boolean canStartDelivery(Context context) {

        return true;
    }

    /**
     * 現在時刻のログ出力とアラーム開始時刻をログに設定する. (デバッグ用)
     * @param triggerAtMillis 次のタイマ終了時時刻(引数で指定する).
     * @param timer_type タイマー種別 (USER1/USER2/AM1/AM2/PM).
     */
    private static void logOutSetTime(String timer_type, long triggerAtMillis) {
        // 現在時刻
        long nowTime = System.currentTimeMillis();
        // One Calendar is reused for both log lines: first set to the current time, then to the
        // trigger time. MONTH is zero-based, so 1 is added; a March date logs as 3.
        Calendar now = Calendar.getInstance(); // インスタンス生成
        now.setTimeInMillis(nowTime);

        jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo(LogTag, "         Now :"
                + now.get(Calendar.YEAR) + "/"
                + (now.get(Calendar.MONTH) + 1) + "/"
                + now.get(Calendar.DAY_OF_MONTH) + " "
                + now.get(Calendar.HOUR_OF_DAY) + ":"
                + now.get(Calendar.MINUTE) + ":"
                + now.get(Calendar.SECOND));

        now.setTimeInMillis(triggerAtMillis);
        jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo(LogTag, "Set Timer at :"
                + now.get(Calendar.YEAR) + "/"
                + (now.get(Calendar.MONTH) + 1) + "/"
                + now.get(Calendar.DAY_OF_MONTH) + " "
                + now.get(Calendar.HOUR_OF_DAY) + ":"
                + now.get(Calendar.MINUTE) + ":"
                + now.get(Calendar.SECOND) + "(" + timer_type + ")");
    }

    /**
     * Called from onBootCompleted right after resetSoftwareUpdateStatus, so the state read here is
     * the one that reset leaves behind.
     */
    private static void notifyFirmware(Context context) {
        SoftwareUpdateStore mAMSBreceiverHelper = new SoftwareUpdateStore(context);
        int firmwareState = mAMSBreceiverHelper.getUpdateState();
        // Only states 0 and 1 raise the version-up notification (401); any other value from getUpdateState()
        // posts nothing.
        if (firmwareState == 0 || firmwareState == 1) {
            jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo(LogTag, "Notification: NOTIFY_VERSION_UP_EXISTS");
            ServiceNotification.showNotification(context, 401);
        }
    }

    public static void notifyUpdateSucceeded(Context context, boolean isSuccess, int result,
            int updateType) {
        // One timestamp is taken per call, so for a successful type-4 update the update time and
        // the success time are the same value; the result code is stored on both success and
        // failure.
        long nowTime = System.currentTimeMillis();
        if (isSuccess) {
            // Update type 4 additionally records the time through setUpdateTime; every success records it
            // through setSuccessTime, and failure through setFailureTime instead.
            if (updateType == 4) {
                PeriodicalTimerHelper.setUpdateTime(context, nowTime);
            }
            PeriodicalTimerHelper.setSuccessTime(context, nowTime);
        } else {
            PeriodicalTimerHelper.setFailureTime(context, nowTime);
        }
        PeriodicalTimerHelper.setUpdateResult(context, result);
    }

    /**
     * 再起時の処理.
     *
     * @param context コンテキスト.
     */
    public static void onBootCompleted(Context context) {
        // Alarms are rebuilt first, then download and update state are reset, and only then is the
        // notification check made, so it reads the reset state.
        resetTimers(context);
        DownloadService.resetKjfDownloadTable(context);
        new SoftwareUpdateStore(context).resetSoftwareUpdateStatus();
        notifyFirmware(context);
        // The periodic software check is started only when AppConstants.getDefaultFlag() returns 3; onReceive tests the
        // same condition before it acts on SOFTWARE_UPDATE_CHECK.
        if (AppConstants.getDefaultFlag() == 3) {
            // The repeating check is armed here on every boot, because alarms do not survive a
            // reboot.
            softwareUpdateCheckTimer(context);
        }
    }

    /**
     * シャットダウン時の処理.
     *
     * @param context コンテキスト.
     */
    private void onShutdown(Context context) {
    }

    /**
     * 保持したユーザ設定時間などを全て削除してタイマを有効にする.
     *
     * @param context コンテキスト.
     */
    public static void resetTimers(Context context) {
        // Nothing is cleared or armed unless queryStatus returns 0; otherwise existing alarms stay
        // as they were.
        int result = BsfwClient.queryStatus(context);
        if (result != 0) {
            jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo(LogTag, "Not Activate!");
        } else {
            // Clears the stored auto times for types 3, 4 and 5 (AM1, AM2, PM) before nextAutoTime(context,
            // type) below works out fresh times for them.
            PeriodicalTimerHelper.setAutoTimer(context, 3);
            PeriodicalTimerHelper.setAutoTimer(context, 4);
            PeriodicalTimerHelper.setAutoTimer(context, 5);

            // setUserTimer skips a user slot whose next time comes back as 0, so an unset user
            // time leaves no alarm.
            setUserTimer(context, 1);
            setUserTimer(context, 2);

            // Each auto slot gets its own action string, which lets onReceive tell which slot
            // fired and re-arm only that slot.
            setTimer(context, DL_LIST_CHECK_AUTO_AM1, PeriodicalTimerHelper.nextAutoTime(context, 3));
            setTimer(context, DL_LIST_CHECK_AUTO_AM2, PeriodicalTimerHelper.nextAutoTime(context, 4));
            setTimer(context, DL_LIST_CHECK_AUTO_PM, PeriodicalTimerHelper.nextAutoTime(context, 5));
            jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo(LogTag, "resetTimers() end ");
        }
    }

    /**
     * Arms a one-shot wake-up alarm that broadcasts time_type back to this receiver. onReceive
     * then computes and arms the next occurrence, so a slot keeps repeating only while each firing
     * yields a nonzero next time.
     */
    static void setTimer(Context context, String time_type, long wakeAtMillis) {
        // アクティベート状態をチェック
        int result = BsfwClient.queryStatus(context);
        // The activation check is repeated here because onReceive re-arms alarms through this
        // method without going through resetTimers.
        if (result != 0) {
            jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo(LogTag, "Not Activate!");
            return;
        }

        // A time of 0 means nothing to schedule, so no alarm is armed and no log is written.
        if (wakeAtMillis == 0) {
            return;
        }
        logOutSetTime(time_type, wakeAtMillis); // 現在時刻のログ出力とアラーム開始時刻をログに設定する。
        // PendingIntentを生成。
        Intent i = new Intent(context, PeriodicalTimerExpiredReceiver.class);
        i.setAction(time_type);
        PendingIntent pi = DeskAppUtil.getBroadcastPendingIntent(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // ****** Alerm set ******
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // アラームをセット
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, wakeAtMillis, pi);
        } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, wakeAtMillis, pi);
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeAtMillis, pi);
        }
    }

    /**
     * ユーザ設定時間をタイマに設定する.
     *
     * @param context コンテキスト.
     * @param timer_type 設定種別.
     */
    static void setUserTimer(Context context, int timer_type) {
        // タイマの種別を検索
        String action;
        // Only types 1 and 2 map to an action; any other value logs an error and arms nothing.
        switch (timer_type) {
            case 1:
                action = DL_LIST_CHECK_USER1;
                break;
            case 2:
                action = DL_LIST_CHECK_USER2;
                break;
            default:
                jp.co.welrirel.bsfw.utils.ErrorLogger.logError(LogTag, "setUserTimer: invalid type specified: " + timer_type);
                return;
        }
        // 時刻をｍｓ単位で取得
        long time_mills = PeriodicalTimerHelper.nextUserTime(context, timer_type);
        // nextUserTime returns 0 when no valid user time is stored for this slot.
        if (time_mills == 0) {
            jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo(LogTag, "setUserTimer: no valid value set for type=" + timer_type);
            return;
        }
        setTimer(context, action, time_mills);
    }

    private static void softwareUpdateCheckTimer(Context context) {
        Intent i = new Intent(context, PeriodicalTimerExpiredReceiver.class);
        i.setAction(SOFTWARE_UPDATE_CHECK);
        PendingIntent pi = DeskAppUtil.getBroadcastPendingIntent(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The first run is 2 minutes (120000 ms) after this call, then every 25 hours (90000000
        // ms). RTC does not wake the device, so a run due during sleep waits until the device is
        // next awake.
        alarmMgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + softwareCheckFirstTime,
                sofwareCheckInterval, pi); // リピート
        jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo(LogTag, "Software update check timer start.");
    }

    /**
     * 配信タイマのイベントを受け取る.
     *
     * @param context コンテキスト.
     * @param intent インテント.
     *
     * @see BroadcastReceiver#onReceive(Context, Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // When permissions are still needed, the broadcast is ignored completely and
        // nothing is rescheduled.
        if (PermissionController.needsPermission(context,
                DeskAppConstants.NO_PERMISSIONS, DeskAppConstants.NO_ACTIONS)) {
            return;
        }

        // Alarmで実行された処理を取得
        String action = intent.getAction();

        // The receive time is recorded for every broadcast that passes the permission check,
        // including boot and clock changes.
        long timers = System.currentTimeMillis();
        // setReceivedTime runs before the null-action check, so it also runs for intents that carry
        // no action.
        PeriodicalTimerHelper.setReceivedTime(context, timers);

        // Created for every broadcast, but getStatus() is consulted only for the delivery actions
        // further down.
        DeliveryTimerApi checker = new DeliveryTimerApi(context);

        if (action == null) {
            jp.co.welrirel.bsfw.utils.ErrorLogger.logError(LogTag, "action is null ");
            return;
        }

        jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo(LogTag, "received intent: action=" + action + ".");

        long time_mills;
        String key;

        // Each timer action re-arms itself before anything else. When the next time is 0, the
        // early return also skips the delivery start and the wake lock below.
        if (action.equals(DL_LIST_CHECK_AUTO_AM1)) {
            time_mills = PeriodicalTimerHelper.nextAutoTime(context, 3);
            if (time_mills == 0) {
                return;
            }
            key = PeriodicalTimerExpiredReceiver.DL_LIST_CHECK_AUTO_AM1;
            setTimer(context, key, time_mills);
        } else if (action.equals(DL_LIST_CHECK_AUTO_AM2)) {
            time_mills = PeriodicalTimerHelper.nextAutoTime(context, 4);
            if (time_mills == 0) {
                return;
            }
            key = PeriodicalTimerExpiredReceiver.DL_LIST_CHECK_AUTO_AM2;
            setTimer(context, key, time_mills);
        } else if (action.equals(DL_LIST_CHECK_AUTO_PM)) {
            time_mills = PeriodicalTimerHelper.nextAutoTime(context, 5);
            if (time_mills == 0) {
                return;
            }
            key = PeriodicalTimerExpiredReceiver.DL_LIST_CHECK_AUTO_PM;
            setTimer(context, key, time_mills);
        } else if (action.equals(DL_LIST_CHECK_SERVER)) {
            // NONE
        } else if (action.equals(DL_LIST_CHECK_USER1)) {
            // User slots use nextUserTime with the same slot number (1 or 2) that setUserTimer
            // used to arm them.
            time_mills = PeriodicalTimerHelper.nextUserTime(context, 1);
            if (time_mills == 0) {
                return;
            }
            key = PeriodicalTimerExpiredReceiver.DL_LIST_CHECK_USER1;
            setTimer(context, key, time_mills);
        } else if (action.equals(DL_LIST_CHECK_USER2)) {
            time_mills = PeriodicalTimerHelper.nextUserTime(context, 2);
            if (time_mills == 0) {
                return;
            }
            key = PeriodicalTimerExpiredReceiver.DL_LIST_CHECK_USER2;
            setTimer(context, key, time_mills);
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // 再起時に発生
            jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo(LogTag, "BOOT COMPLETED!!!!");
            // onBootCompleted rebuilds every alarm, because alarms armed before the reboot are
            // gone.
            onBootCompleted(context);
        } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
            // シャットダウン時に発生
            jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo(LogTag, "SHUTDOWN!!!!");
            onShutdown(context);
        } else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
            jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo(LogTag, "reset timer for the action " + action.toString());
            // RTC_WAKEUP alarms are held as absolute milliseconds, so after a clock or zone change
            // their local time of day no longer matches the stored settings, and all timers are
            // recomputed.
            resetTimers(context);
        } else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo(LogTag, "reset timer for the action " + action.toString());
            // A time-zone change keeps the absolute time but shifts local time, so the same full
            // rebuild is needed.
            resetTimers(context);
        }

        SharedPreferences pref = PeriodicalTimerHelper.getPreferences(context);
        if (pref != null) {
            pref.getInt("min_interval", 3600);
        }

        // DL_LIST_CHECK_SERVER is included here even though it re-arms nothing above, so a server
        // broadcast can still start delivery.
        if (DL_LIST_CHECK_USER1.equals(action) || DL_LIST_CHECK_USER2.equals(action)
                || DL_LIST_CHECK_AUTO_AM1.equals(action) || DL_LIST_CHECK_AUTO_AM2.equals(action)
                || DL_LIST_CHECK_AUTO_PM.equals(action) || DL_LIST_CHECK_SERVER.equals(action)) {

            // Delivery starts only when getStatus() allows it; the timer was already re-armed above
            // either way.
            if (checker.getStatus()) {
                jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo(LogTag, "Start Download. action(" + action + ")");
                startDeliveryService(context, action);
            } else {
                jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo(LogTag, "received intent action. But Skip timer (Delivery Timer is false)");
            }
        } else if (AppConstants.getDefaultFlag() == 3
                && action.equals(SOFTWARE_UPDATE_CHECK)) {
            // Service Start
            Intent it = new Intent("jp.co.welrirel.bsfw.serversync.SCSERVICE");
            // Explicit package so the implicit service intent resolves only within
            // jp.co.welrirel.exapps.
            it.setPackage("jp.co.welrirel.exapps");
            // The triggering action string is passed to the service as the START_SOFTWARE_CHECK
            // extra.
            it.putExtra("jp.co.welrirel.bsfw.serversync.START_SOFTWARE_CHECK", action);
            // This branch is reached only for SOFTWARE_UPDATE_CHECK while the default flag is 3,
            // the same condition onBootCompleted uses to arm the repeating alarm.
            context.startService(it);
            jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo(LogTag, "Software update check start by timer intent : action = " + action);
        }

        // A new wake lock object is created on each call and acquired with WAKE_LOCK_TIMEOUT, so
        // it is released automatically after 10 seconds.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                TAG_WAKELOCK);

        if (!wl.isHeld()) {
            wl.acquire(WAKE_LOCK_TIMEOUT);
        }
    }

    /**
     * 配信サービスを開始する.
     *
     * @param context コンテキスト.
     * @param action 開始アクション.
     */
    private void startDeliveryService(Context context, String action) {

        // 配信可否をチェックする
        if (!canStartDelivery(context)) {
            // When delivery is not allowed, no service is started; the timer for this action was
            // already re-armed in onReceive.
            return;
        }

        // The triggering action is not passed on; the same shelf delivery starts for every timer.
        new ServiceTimerLauncher(context).startShelfTimer();
    }
}
