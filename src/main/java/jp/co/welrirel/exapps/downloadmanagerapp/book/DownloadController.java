/*
 * Wraps SCDownloadApi for download queue operations that take a download ID, such as cancel,
 * delete, restart and progress, and builds the display list of queued items. Each call is logged,
 * and any exception is caught and logged instead of propagating. Queries therefore return null, 0
 * or an empty list on failure, and commands simply do nothing. Titles of scheduled-delivery rows
 * are treated as GMT timestamps and rewritten in the device's local time zone, optionally wrapped
 * in prefix and suffix strings read from resources.
 */
package jp.co.welrirel.exapps.downloadmanagerapp.book;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import jp.co.welrirel.bsfw.serversync.apis.ContentInfo2;
import jp.co.welrirel.bsfw.serversync.apis.SCDownloadApi;
import jp.co.welrirel.bsfw.serversync.apis.ServerSyncListener;
import jp.co.welrirel.util.ResourceIds;
import app.log.Logger;

/**
 * ダウンロード管理クラスです．
 */
public class DownloadController {

    private static final String TAG = "DownloadController";
    /**
     * Used for both parsing and formatting, so the converted date has the same shape as the input.
     */
    private static final String DATE_PATTERN = "yyyy/MM/dd HH:mm";
    private static final String TIME_ZONE_ID = "GMT";

    /** SCDownloadApiクラスのインスタンス */
    protected SCDownloadApi downloadApi = null;

    /**
     * Stays empty unless the constructor is called with useAffixes set to true.
     */
    public String suffix = "";
    public String prefix = "";

    /**
     * コンストラクタ
     *
     * @param listener イベントリスナー
     * @param context    コンテキスト
     * @param useAffixes 接頭辞，接尾辞を使う場合はtrue，それ以外はfalse
     */
    public DownloadController(ServerSyncListener listener,
                              Context context,
                              boolean useAffixes) {
        // If the SCDownloadApi constructor throws, downloadApi stays null. Every later call then
        // fails inside its own try block and is only logged.
        try {
            downloadApi = new SCDownloadApi(context);
            downloadApi.setListener(listener);
            if (useAffixes) {
                prefix = context.getResources().getString(ResourceIds.StringIds.date_prefix);
                suffix = context.getResources().getString(ResourceIds.StringIds.date_suffix);
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e,
                    "create SCDownloadApi instance failed.");
        }
    }

    /**
     * サービスのバインドを行います．
     */
    public void bindService() {
        Logger.logDebug(TAG, "-----bindService-----");
        try {
            downloadApi.bindService();
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCDownloadApi.bindService exception");
        }
    }

    /**
     * ダウンロードをキャンセルします.<br/>
     * @param downloadId キャンセルダウンロードID
     */
    public void cancel(int downloadId) {
        Logger.logDebug(TAG, "-----cancel----- contentID=", downloadId);
        try {
            downloadApi.cancel(downloadId);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCDownloadApi.cancel exception:content_id = ", downloadId);
        }
    }

    /** ダウンロードを全てキャンセルします.<br/>  */
    public void cancelAll() {
        Logger.logDebug(TAG, "-----cancelAll-----");
        try {
            downloadApi.cancelAll();
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCDownloadApi.cancelAll exception");
        }
    }

    /**
     * ダウンロードを削除します.<br/>
     * @param downloadId 削除ダウンロードID
     */
    public void delete(int downloadId) {
        Logger.logDebug(TAG, "-----delete----- downloadId=", downloadId);
        try {
            downloadApi.delete(downloadId);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCDownloadApi.delete exception:downloadId = ", downloadId);
        }
    }
    /**
     * ダウンロードを全て削除します.<br/>
     */
    public void deleteAll() {
        Logger.logDebug(TAG, "-----deleteAll-----");
        try {
            downloadApi.deleteAll();
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCDownloadApi.deleteAll exception");
        }
    }

    /**
     * 配信日をローカルの時間に変換して文字列で返します.
     *
     * @param gmtDateString GMT配信日
     *
     * @return ローカル時間に変換された配信日
     */
    public String formatDate(String gmtDateString) {
        // Two formatters are created on each call rather than shared, because SimpleDateFormat is
        // not thread-safe. They use the same pattern but different time zones.
        DateFormat sdfLocal = new SimpleDateFormat(DATE_PATTERN);
        DateFormat sdfGmt = new SimpleDateFormat(DATE_PATTERN);
        sdfLocal.setTimeZone(TimeZone.getDefault());
        sdfGmt.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_ID));

        String ret = gmtDateString;
        try {
            // The string is read as GMT and written in the default zone. For example, 00:00 GMT
            // becomes 09:00 on a device whose zone is nine hours ahead, and the date rolls over
            // when needed.
            Date d = sdfGmt.parse(gmtDateString);
            ret = sdfLocal.format(d);
        } catch (ParseException e) {
            // 解析できない場合は元の文字列を返す
        }
        return ret;
    }

    /**
     * ダウンロード進捗率を取得します.
     * @param downloadId ダウンロードID
     * @return 進捗率
     */
    public int getCurrentProgress(int downloadId) {
        Logger.logDebug(TAG, "-----getCurrentProgressById----- downloadID=", downloadId);
        // Stays 0 if getProgress throws.
        int retProgress = 0;
        try {
            retProgress = downloadApi.getProgress(downloadId);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCDownloadApi.getProgress exception:downloadID=", downloadId);
        }
        return retProgress;
    }

    /**
     * ダウンロードアイテムを取得します.<br/>
     *
     * @param downloadId ダウンロードID
     * @return ダウンロードアイテム
     */
    public ContentInfo2 getDownloadItem(int downloadId) {
        Logger.logDebug(TAG, "-----getDownloadItem----- downloadID=", downloadId);
        ContentInfo2 retItem = null;
        try {
            retItem = downloadApi.getDownloadItem(downloadId);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCDownloadApi.getDownloadItem exception:conetent_id = ", downloadId);
        }
        return retItem;
    }

    /**
     * ダウンロードアイテムの一覧を取得します.
     *
     * @return ダウンロードアイテム一覧（取得できない場合は空）
     */
    public ArrayList<DownloadItem> getDownloadItemList() {
        Logger.logDebug(TAG, "-----getDownloadItemList-----");
        ContentInfo2[] items = null;
        // Always returns a list. It is empty when the API throws or returns null.
        ArrayList<DownloadItem> retItem = new ArrayList<DownloadItem>();
        try {
            items = downloadApi.getDownloadItemList();
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCDownloadApi.getDownloadItemList exception");
        }
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                DownloadItem item = new DownloadItem();
                // index is the download ID (rows are looked up and operated on by it),
                // deliveryStatus the download status, and downloadId the row's action
                // (4 = scheduled delivery).
                item.index = items[i].getId();
                // Both state and version are read from getVersion.
                item.state = items[i].getVersion();
                item.deliveryStatus = items[i].getStatus();
                item.version = items[i].getVersion();
                item.downloadId = items[i].getRank();
                String title = items[i].getTitle();
                // Only rows with rank 4 have their title converted as a date. Other titles are
                // used unchanged.
                if(item.downloadId == 4){
                    item.title = prefix+formatDate(title)+suffix;
                } else {
                    item.title = title;
                }
                retItem.add(item);
            }
        }
        return retItem;
    }

    /**
     * バージョンアップアイテムを取得します.
     *
     * 例外が発生した場合は、nullを返します。
     *
     * @return バージョンアップアイテム
     */
    public ContentInfo2 getVersionUpItem() {
        Logger.logDebug(TAG, "-----getVersionUpItem-----");

        ContentInfo2 retItem = null;

        try {
            // Returns null when getSoftwareItem throws.
            retItem = downloadApi.getSoftwareItem();
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCDownloadApi.getSoftwareItem exception");
        }

        return retItem;
    }

    /**
     * ダウンロードの再開を行います.<br/>
     * @param downloadId ダウンロードID
     */
    public void restart(int downloadId) {
        Logger.logDebug(TAG, "-----restart----- contentID=", downloadId);
        try {
            // Like the other wrappers, restart logs a failure and returns normally, so callers
            // cannot tell whether it succeeded.
            downloadApi.restart(downloadId);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCDownloadApi.restart exception:contentID=", downloadId);
        }
    }

    /** ダウンロードを全て再開します.     */
    public void restartAll() {
        Logger.logDebug(TAG, "-----restartAll-----");
        try {
            downloadApi.restartAll();
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCDownloadApi.restartAll exception");
        }
    }

    /** サービスのアンバインドを行います．     */
    public void unbindService() {
        Logger.logDebug(TAG, "-----unbindService-----");
        try {
            // Only the download API is unbound here. ContentsDownloadController also disconnects
            // its cloud shelf API.
            downloadApi.unbindService();
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCDownloadApi.unbindService exception");
        }
    }
}
