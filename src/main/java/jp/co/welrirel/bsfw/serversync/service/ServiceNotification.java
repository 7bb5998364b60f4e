/*
 * Builds and posts the app's status-bar notifications, choosing text, icon and tap target from an
 * integer id that is also the NotificationManager id, so a repost under the same id replaces the
 * earlier one. createNotification and createNotificationWithTitle wrap Notification.Builder,
 * adding the app's channel on Android O and later; the three show methods fill in text from
 * ResourceIds and a PendingIntent from DeskAppUtil. A static syncActive flag links the sync paths:
 * showSyncNotification sets it when it posts the sync notification, and showNotification clears it
 * when given the stop or complete id, cancelling that notification.
 */
package jp.co.welrirel.bsfw.serversync.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;


import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.welrirel.bsfw.serversync.SCStopSyncDialogActivity;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.exapps.R;
import jp.co.welrirel.exapps.reauthenticationapp.ReauthenticationApp;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.ResourceIds;

/**
 * Only static members; callers pass one of the id constants below to choose what is shown.
 */
public class ServiceNotification {
    /**
     * ServiceNotification TAG
     */
    private static final String NOTIFICATION_TAG = "SCServiceNotification";

    /**
     * ダウンロード通知ID
     */
    static final int DOWNLOAD_ID = 101;

    /**
     * おすすめ通知ID
     */
    static final int RECOMMEND_ID = 102;

    /**
     * ダウンロードマネージャ通知ID
     */
    static final int DLM_ID = 103;

    /**
     * 同期通知ID
     */
    public static final int SYNC_ID = 106;

    /**
     * 同期停止通知ID
     */
    static final int SYNC_STOP_ID = 107;

    /**
     * 同期完了通知ID
     */
    static final int SYNC_COMPLETE_ID = 108;

    /**
     * お知らせ通知ID
     */
    static final int NOTIFY_ID = 201;

    /**
     * No show method in this class has a branch for these ids.
     */
    public static final int BOOK_ID = 401;

    static final int SHELF_ID = 402;

    static final int ERROR_ID = 403;

    static final int WARNING_ID = 404;

    public static final int ACCOUNT_ID = 501;

    /**
     * 再認証通知ID
     */
    public static final int REAUTH_ID = 601;

    /**
     * アクティベート用URL
     */
    private static final String ACTIVATE_URL = "galapagosapp://login/activate";

    /**
     * 同期通知表示中フラグ
     */
    private static Boolean syncActive = false;
    /**
     * 最後の同期ステータス
     */
    private static String lastSyncMessage = "";


    /**
     * create Notification
     * @param context Context
     * @param drawableId Drawable Id
     * @param text content text
     * @param when time stamp
     * @return Notification Object
     */
    public static Notification createNotification(final Context context,
            final int drawableId, final CharSequence text,
            final long when) {
        // On API 26 and later a channel id from the notification_channel_id string resource is
        // required; older builders take none.
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(context, context.getString(R.string.notification_channel_id))
                    .setContentText(text)
                    .setSmallIcon(drawableId)
                    .setWhen(when)
                    .build();
        } else {
            notification = new Notification.Builder(context)
                    .setContentText(text)
                    .setSmallIcon(drawableId)
                    .setWhen(when)
                    .build();
        }
        return notification;
    }

    /**
     * create Notification With Title
     * @param context Context
     * @param drawableId Drawable Id
     * @param title content title
     * @param text content text
     * @param when time stamp
     * @param contentIntent Intent Object
     * @return Notification Object
     */
    public static Notification createNotificationWithTitle(final Context context,
            final int drawableId, final CharSequence title, final CharSequence text,
            final long when, final PendingIntent contentIntent) {
        // Same as createNotification plus a title and the PendingIntent fired when the
        // notification is tapped.
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(context, context.getString(R.string.notification_channel_id))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(drawableId)
                    .setWhen(when)
                    .setContentIntent(contentIntent)
                    .build();
        } else {
            notification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(drawableId)
                    .setWhen(when)
                    .setContentIntent(contentIntent)
                    .build();
        }
        return notification;
    }

    /**
     * showNotification
     * @param context Context
     * @param id Notification ID
     */
    public static void showNotification(final Context context, final int id) {
        // Handles six ids: NOTIFY_ID, RECOMMEND_ID, DLM_ID and DOWNLOAD_ID post a notification,
        // SYNC_STOP_ID and SYNC_COMPLETE_ID cancel the sync one; any other id posts nothing.
        CharSequence msg;
        CharSequence subTitle = "";
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();
        Notification notification;
        // intent opens DeskApp directly and is used for DOWNLOAD_ID; nextIntent opens DeskApp as a
        // new task and carries returnIntent, the screen to reach next, as its next extra.
        Intent intent = new Intent();
        intent.setPackage("jp.co.welrirel.exapps");
        intent.setClassName(context.getPackageName(), "jp.co.welrirel.exapps.deskapp.DeskApp");
        Intent nextIntent = new Intent(Intent.ACTION_MAIN);
        nextIntent.setClassName(
                context.getPackageName(),
                "jp.co.welrirel.exapps.deskapp.DeskApp"
        );
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent returnIntent = new Intent(Intent.ACTION_MAIN);
        returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Target of returnIntent per id; for the other ids it gets no class.
        if (id == DLM_ID) {
            returnIntent.setClassName(
                    context.getPackageName(),
                    "jp.co.welrirel.exapps.downloadmanagerapp.book.DownloadManagerBookApp"
            );

        } else if (id == RECOMMEND_ID) {
            returnIntent.setClassName(context.getPackageName(), "jp.co.welrirel.exapps.deskapp.DeskApp");
            returnIntent.putExtra("OpenVideoTap", "false");

        } else if (id == NOTIFY_ID) {
            returnIntent.setClassName(context.getPackageName(), "jp.co.welrirel.exapps.notifyapp.NotifyApp");
            returnIntent.putExtra("ContentID", "");
        }
        returnIntent.putExtra("ClearNotification", true);
        // Timestamp appended to titles in parentheses as month/day hour:minute.
        SimpleDateFormat sdf = new SimpleDateFormat("MM'/'dd HH:mm");
        Date date = new Date(when);
        if (id == NOTIFY_ID) {
            returnIntent.putExtra("FirstApp", "NOTIFY");
            // Distinct data on nextIntent, NOTIFY here and DLM below, keeps the two PendingIntents
            // apart: both use request code 0 and the same component, and Intent matching compares
            // data but not extras.
            nextIntent.setData(Uri.parse("NOTIFY"));
            nextIntent.putExtra("next", returnIntent);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the latest returnIntent is delivered.
            PendingIntent contentIntent = DeskAppUtil
                    .getActivityPendingIntent(
                            context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT
                    );
            subTitle = context.getText(ResourceIds.StringIds.NOTIFY_TITLE)
                    + "(" + sdf.format(date) + ")";
            msg = context.getText(ResourceIds.StringIds.NOTIFY_TEXT);
            notification

                    = createNotificationWithTitle(
                    context, ResourceIds.DrawableIds.NOTIFY_ICON,
                    subTitle,
                    msg, when, contentIntent);
            notificationManager.notify(id, notification);
        } else if (id == RECOMMEND_ID) {
            // RECOMMEND_ID skips the DeskApp hop: its PendingIntent launches returnIntent itself.
            returnIntent.setData(Uri.parse("GlapagosAP"));
            returnIntent.putExtra("CloseViewerFlag", true);
            returnIntent.putExtra("RegistDialog", "on");
            returnIntent.putExtra("ShelfName", "NotRead_Recommend");
            PendingIntent contentIntent = DeskAppUtil.getActivityPendingIntent(
                    context,  0, returnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            subTitle = context.getText(ResourceIds.StringIds.RECOMMEND_TITLE)
                    + "(" + sdf.format(date) + ")";
            msg = context.getText(ResourceIds.StringIds.RECOMMEND_TEXT);
            notification =
                    createNotificationWithTitle(context, ResourceIds.DrawableIds.RECOMMEND_ICON, subTitle,
                            msg,
                            when,
                            contentIntent);
            notificationManager.notify(id, notification);

        } else if (id == DLM_ID) {
            returnIntent.putExtra("FirstApp", "DLM");
            nextIntent.putExtra("next", returnIntent);
            nextIntent.setData(Uri.parse("DLM"));
            PendingIntent contentIntent = DeskAppUtil.getActivityPendingIntent(context,
                    0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            subTitle = context.getText(ResourceIds.StringIds.DOWNLOAD_MANAGER_TITLE)
                    + "(" + sdf.format(date) + ")";
            msg = context.getText(ResourceIds.StringIds.DOWNLOAD_MANAGER_TEXT);
            notification = createNotificationWithTitle (
                    context, ResourceIds.DrawableIds.INFO_ICON, subTitle,
                             msg, when, contentIntent);
            notificationManager.notify(id, notification);

        } else if (id == DOWNLOAD_ID) {
            // Flags 0: an existing matching PendingIntent is reused as it is.
            PendingIntent contentIntent = DeskAppUtil.getActivityPendingIntent(
                    context, 0,
                    intent, 0);
            subTitle = context.getText(ResourceIds.StringIds.DOWNLOAD_TITLE);
            msg = context.getText(ResourceIds.StringIds.DOWNLOAD_TEXT);

            notification = createNotificationWithTitle(context,
                    android.R.drawable.stat_sys_download, subTitle, msg,
                    when, contentIntent);
            notificationManager.notify(id, notification);
        } else if (id == SYNC_STOP_ID) {
            // Stop and complete both remove the sync notification and clear syncActive, so the
            // next showSyncNotification with a status posts again.
            notificationManager.cancel(SYNC_ID);
            
            ErrorLogger.logError(NOTIFICATION_TAG, "NOTIFY_SYNC_STOP");
            synchronized (syncActive) {
                syncActive = false;
            }
        } else if (id == SYNC_COMPLETE_ID) {
            notificationManager.cancel(SYNC_ID);
            ErrorLogger.logError(NOTIFICATION_TAG, "NOTIFY_SYNC_COMPLETE");
            synchronized (syncActive) {
                syncActive = false;
            }
        }
    }

    /**
     * 再認証Notificationの作成と通知
     * @param context Context
     * @param id differentiate notification(REAUTH_ID)
     * @param bundle Bundle
     */
    public static void showReauthNotification(final Context context, final int id, Bundle bundle) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();
        Notification notification;

        SimpleDateFormat sdf = new SimpleDateFormat("MM'/'dd HH:mm");
        Date date = new Date(when);

        // Any other id does nothing; the PendingIntent below uses FLAG_CANCEL_CURRENT, so an
        // earlier one for the same intent is replaced rather than reused.
        if (id == REAUTH_ID) {

            //　通知バーに表示するTitle
            CharSequence title = context.getText(ResourceIds.StringIds.REAUTH_TITLE)
                    + "(" + sdf.format(date) + ")";

            //　通知バーに表示する本文
            CharSequence text = context.getText(ResourceIds.StringIds.REAUTH_TEXT);

            // 再認証画面に遷移するためのIntent
            Intent reauthIntent = new Intent(context, ReauthenticationApp.class);

            // 再認証画面を開くPendingIntent
            PendingIntent contentIntent = DeskAppUtil.getActivityPendingIntent(
                    context, 0, reauthIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Titleとtextを設定し、それぞれのIntentをあてはめる
            notification =
                    createNotificationWithTitle(context, ResourceIds.DrawableIds.INFO_ICON, title, text,
                                                when, contentIntent);

            // タップ時に通知を自動的に消すため、フラグ追加
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // LoginTask in LoginService cancels this id after a successful login, removing the
            // notification if it was not tapped.
            notificationManager.notify(id, notification);
        }
    }
    private static final String URL_KEY            = "url";

    /**
     * showSyncNotification
     * @param context Context
     * @param id 通知ID（SYNC_ID）
     * @param bundle 同期ステータス
     */
    public static void showSyncNotification(final Context context, final int id,
            final String bundle) {
        // Only SYNC_ID is handled. A non-null bundle is status text: when a sync notification is
        // already active the call returns without reposting, otherwise the text is kept in
        // lastSyncMessage. A null bundle always reposts, refreshing the timestamp.
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();
        Notification notification;
        SimpleDateFormat sdf = new SimpleDateFormat("MM'/'dd HH:mm");
        Date date = new Date(when);

        Intent intent = new Intent();
        intent.setPackage("jp.co.welrirel.exapps");
        intent.setClassName(context, "jp.co.welrirel.exapps.deskapp.DeskApp");

        if (id == SYNC_ID) {
            synchronized (syncActive) {
                //すでに同期中なら、何もしなくて良い
                if (syncActive) {
                    // Example: active with bundle x returns here; active with null falls through
                    // and reposts.
                    if (bundle != null) {
                        return;
                    }
                }
                syncActive = true;
            }
            ErrorLogger.logError(NOTIFICATION_TAG, "NOTIFY_SYNC: " + bundle);
            if (bundle != null) {
                lastSyncMessage = bundle;
            }
            
            // While the stop-sync dialog is not showing, a tap opens it as a new task; otherwise
            // the intent still targets DeskApp.
            if (!SCStopSyncDialogActivity.isActive()) {
                intent.setClass(context, SCStopSyncDialogActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ErrorLogger.logError(NOTIFICATION_TAG,
                        "     SCStopSyncDialogActivityが起動されていないのでactivity設定");
            }
            PendingIntent contentIntent = DeskAppUtil.getActivityPendingIntent(
                    context, 0, intent, 0);
            // Title and text come from the DOWNLOAD_TITLE and SYNC_TEXT resources, not from
            // bundle.
            notification
                    = createNotificationWithTitle(context, ResourceIds.DrawableIds.SYNC_ICON,
                    context.getText(ResourceIds.StringIds.DOWNLOAD_TITLE),
                    context.getText(ResourceIds.StringIds.SYNC_TEXT), when, contentIntent);
            // Posted under SYNC_ID, the id cancelled by the stop and complete branches of
            // showNotification.
            notificationManager.notify(SYNC_ID, notification);

        }
    }

}
