/*
 * Requests a refresh of a title's cloud shelf record and, once the refresh succeeds, adds the
 * title to the download queue. It keeps content IDs and download IDs paired in two static maps
 * that are shared by every instance. requestDownload records the content ID in requestQueue and
 * asks CloudShelfApi for an update. The status listener then accepts only IDs found in
 * requestQueue. On success it reads the title's row from the content provider, deletes any stale
 * download in status 5, 3 or 2, adds the download, restarts it and starts the queue. The ID then
 * stays queued until onItemReady removes it, and any failure clears the whole queue. While paused,
 * both callbacks return without doing anything.
 */
package jp.co.welrirel.exapps.downloadmanagerapp.book;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Enumeration;
import java.util.Hashtable;

import bsfw.client.BsfwClient;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.serversync.apis.CloudShelfApi;
import jp.co.welrirel.bsfw.serversync.apis.ContentInfo2;
import jp.co.welrirel.bsfw.serversync.apis.ContentLookup;
import jp.co.welrirel.bsfw.serversync.apis.DownloadEventHandler;
import jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import app.log.Logger;

/**
 * 書籍データのダウンロードを制御する管理クラスです．
 */
public class ContentsDownloadController extends DownloadController
    implements ContentLookup {

    private static final String TAG = "ContentsDownloadController";
 
    /** 操作結果ステータスコード(成功) */
    public static final int RESULT_OK = 0;
    /** 操作結果ステータスコード(エラー：利用不可) */
    public static final int RESULT_ERROR_UNAVAILABLE = -1;
    /** 操作結果ステータスコード(エラー：パラメータ不正) */
    public static final int RESULT_ERROR_INVALID = -2;
    /** 操作結果ステータスコード(Exception発生) */
    public static final int RESULT_ERROR_EXCEPTION = -3;

    /** 追加時のエラーコード(個別商品情報取得失敗) */
    public static final int ERROR_CODE_INFO_FETCH = 100000;
    /** 追加時のエラーコード(ダウンロード追加失敗) */
    public static final int ERROR_CODE_ADD_DOWNLOAD = 200000;
    /** 追加時のエラーコード(例外発生) */
    public static final int ERROR_CODE_RESTART_EXCEPTION = 300000;

    /**
     * Maps a download ID to its entry. findContent and getDownloadId fill it on demand, and
     * onItemDone removes entries. Because the field is static, every controller instance sees the
     * same pairs.
     */
    private static Hashtable<Integer, DownloadEntry> downloadIdMap = new Hashtable<Integer, DownloadEntry>();

    /**
     * Reverse index of downloadIdMap. Each entry is put into both maps together and removed from
     * both together, so an entry can be found by either key.
     */
    private static Hashtable<String, DownloadEntry> contentIdMap = new Hashtable<String, DownloadEntry>();

    // 書誌情報を要求中のコンテンツID（値は常にTRUE）
    private static Hashtable<String, Boolean> requestQueue = new Hashtable<String, Boolean>();

    /** onPause()が実行されたか否かを示す */
    private boolean paused;

    /** CloudShelfApiクラスのインスタンス */
    protected CloudShelfApi cloudShelfApi = null;

    /** コンテキスト */
    private Context context;
    /** コンテントリゾルバ */
    private ContentResolver contentResolver;

    /**
     * コンストラクタ
     *
     * @param handler イベントハンドラ
     * @param context コンテキスト
     */
    public ContentsDownloadController(DownloadEventHandler handler, Context context) {
        // Passing false leaves prefix and suffix empty, so scheduled-delivery titles in
        // getDownloadItemList show only the converted date.
        super(handler, context, false);

        this.context = context;
        this.contentResolver = context.getContentResolver();
        cloudShelfApi = new CloudShelfApi(context);
        // Runs when CloudShelfApi reports the result of an updateContentsInfo call made by
        // requestDownload. Either the title is queued or onItemError gets one of the ERROR_CODE_*
        // values.
        cloudShelfApi.setStatusListener(new CloudShelfApi.CloudShelfStatusListener() {
            @Override
            public void onDownloadStatus(
                String contentId, boolean isSuccess, int statusCode) {

                // Returns before requestQueue is read or changed, so a result that arrives while
                // paused leaves the content ID in the queue.
                if (paused) {
                    Logger.logInfo(TAG,
                      "onPause中なので処理しない" +
                      ": onContentsInfoUpdateCompleted " +
                      contentId + ", success=" + isSuccess + ", ret-code=" + statusCode);
                    return;
                }

                // 自分が要求したコンテンツIDでなければ処理しない
                synchronized (requestQueue) {
                    // An ID that requestDownload did not record is ignored entirely: no download
                    // is added and no error is reported.
                    if (!requestQueue.containsKey(contentId)) {

                        Logger.logError(TAG,
                          "指定されたコンテンツIDはrequestQにないのでDLキューにいれない "
                                    + contentId + ", success=" + isSuccess + ", ret-code=" + statusCode);
                        return;
                    }
                    Logger.logDebug(TAG,
                        "これからDLキューに追加 "
                        + contentId + ", success=" + isSuccess + ", ret-code=" + statusCode);
                }

                // Every path that reaches the clean-up below sets ret. Only a successful add
                // returns earlier.
                int ret;
                try {
                    if (isSuccess) {
                        /* 個別商品に対する情報を取得 */
                        ContentInfo2 info = queryCloudItem(contentId);
                        // Null here means queryCloudItem did not find exactly one readable row.
                        // Control then falls through to ERROR_CODE_ADD_DOWNLOAD.
                        if (info!= null) {
                            /* ダウンロード情報を登録 */
                            ContentInfo2 dlitem = getDownloadItemByContentId(contentId);
                            // 既存のダウンロード情報が状態5,3,2なら削除
                            if (dlitem != null
                                    && (dlitem.getStatus() == 5 || dlitem.getStatus() == 3 || dlitem.getStatus() == 2)) {
                                // An existing download in one of these statuses is removed so that
                                // the add below creates a fresh one. A download in any other
                                // status is left in place. The ID lookup here is served from the
                                // maps filled by the getDownloadItemByContentId call just above.
                                delete(getDownloadId(contentId));
                            }

                            // Every argument comes from the cloud shelf row read by
                            // queryCloudItem. The file size and status read there are not passed
                            // on.
                            boolean result = downloadApi.addDownloadListWithFuncFlag(
                                info.getTitle(),
                                info.getTypeName(),
                                info.getAuthor(),
                                info.getThumbnailUrl(),
                                info.getFileName(),
                                info.getUrl(),
                                info.getPublisher(),
                                info.getLabel(),
                                info.getScope(),
                                info.getName(),
                                info.getDescription(),
                                info.getSubtitle(),
                                info.getCount());
                            // On success the new item is looked up by content ID, restarted and
                            // the queue started. The method returns early, so requestQueue is left
                            // for onItemReady to clear.
                            if (result) {
                                int downloadId = downloadApi.getDownloadIdFromContentsId(contentId);
                                downloadApi.restart(downloadId);
                                downloadApi.startDownload();
                                return; // 追加成功時はエラー通知しない
                            } else {
                            // 追加失敗
                                Logger.logError(TAG,
                                        "mSCDownloadApi.addDownloadListエラー: " + contentId);
                            }
                        }
                        // Reached when the row could not be read or addDownloadListWithFuncFlag
                        // returned false.
                        ret = ERROR_CODE_ADD_DOWNLOAD;
                    } else {
                    // 失敗
                        ret = ERROR_CODE_INFO_FETCH + statusCode;
                        Logger.logError(TAG, "書誌情報取得エラー: "
                                + contentId + ", ret-code=" + ret);
                    }
                } catch (Exception e) {
                    Logger.logErrorWithThrowable(TAG, e,
                        "SCDownloadApi.restart exception:contentID=", contentId);
                    // Any exception in the steps above, including a MappingException from
                    // getDownloadId, ends here.
                    ret = ERROR_CODE_RESTART_EXCEPTION;
                }
                // Every pending ID is removed, not just this one. Callbacks that arrive later for
                // other IDs are then ignored, and those IDs can be requested again.
                synchronized (requestQueue) {
                    // This loop only logs each key. The clear call below does the removal.
                    Enumeration<String> needtorevoke = requestQueue.keys();
                    while (needtorevoke.hasMoreElements()) {
                        Logger.logDebug(TAG,
                            "    requestQから削除: " + needtorevoke.nextElement());
                    }
                    requestQueue.clear();
                }
                // The error is reported only after the queue has been cleared.
                handler.onItemError(contentId, ret);
            }
        });
        handler.setCallback(new DownloadEventHandler.ActionCallback() {
            @Override
            public void onStart() {
                // Reports every listed item whose download ID is already in downloadIdMap. Items
                // that were never mapped are skipped rather than looked up. onStop and onFinish
                // report in the same way.
                for (DownloadItem item : getDownloadItemList()) {
                    DownloadEntry entry = downloadIdMap.get(Integer.valueOf(item.index));
                    if (entry != null) {
                        handler.onItemCompleted(entry.contentId,
                            entry.author, entry.title, item.deliveryStatus);
                    }
                }
            }
            @Override
            public void onStop() {
                for (DownloadItem item : getDownloadItemList()) {
                    DownloadEntry entry = downloadIdMap.get(Integer.valueOf(item.index));
                    if (entry != null) {
                        handler.onItemCompleted(entry.contentId,
                            entry.author, entry.title, item.deliveryStatus);
                    }
                }
            }
            @Override
            public void onFinish() {
                for (DownloadItem item : getDownloadItemList()) {
                    DownloadEntry entry = downloadIdMap.get(Integer.valueOf(item.index));
                    if (entry != null) {
                        handler.onItemCompleted(entry.contentId,
                            entry.author, entry.title, item.deliveryStatus);
                    }
                }
            }
            // ダウンロード終了時にマップから対応を削除する
            @Override
            public void onItemDone(String contentId) {
                // Removes the pair from both maps so that a later download of the same title is
                // looked up again. An ID with no entry is only logged.
                DownloadEntry entry = contentIdMap.get(contentId);
                if (entry != null) {
                    Logger.logInfo(TAG,
                      "DL終了時にMAPからcontentsIDを消す: " + contentId
                      + ", downloadID=" + entry.downloadId);
                    contentIdMap.remove(contentId);
                    downloadIdMap.remove(Integer.valueOf(entry.downloadId));
                } else {
                    Logger.logDebug(TAG,
                      "DL終了時にMAPからcontentsIDを消そうとしたがMAPにない: " + contentId);
                }
            }
            @Override
            public void onItemReady(String contentId) {
                // While paused, the ID stays in requestQueue, so requestDownload keeps treating it
                // as in progress.
                if (paused) {
                    Logger.logInfo(TAG,
                      "onPause中なので処理しない" +
                      ": onItemAdd " + contentId);
                    return;
                }

                synchronized (requestQueue) {
                    Logger.logInfo(TAG,
                      "DLキューに入ったので、requestQからコンテンツIDを削除: " + contentId);
                    // Once the ID is removed, a later requestDownload for the same title sends a
                    // new request.
                    requestQueue.remove(contentId);
                }
            }
        });
    }

    /**
     * クラウドシェルフ情報から引数contentsIdに該当するレコードを返します。<br>
     *
     * @param contentsId コンテンツ判定ID
     * @return ContentInfo2
     */
    private ContentInfo2 queryCloudItem(String contentsId) {

        // Stays null unless the query returns exactly one row and moveToFirst succeeds.
        ContentInfo2 info = null;
        ErrorLogger.logInfo(TAG, "getCloudItem()");

        // Queries the cloudShelf path under the provider's content URI.
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");

        String[] projection = {
            CloudShelfColumns.FILE_SIZE,
            CloudShelfColumns.TITLE,
            CloudShelfColumns.TYPE,
            CloudShelfColumns.AUTHOR,
            CloudShelfColumns.THUMBNAIL_URL,
            CloudShelfColumns.FILE_NAME,
            CloudShelfColumns.URL,
            CloudShelfColumns.PUBLISHER,
            CloudShelfColumns.LABEL,
            CloudShelfColumns.STATUS,
            CloudShelfColumns.NAME,
            CloudShelfColumns.DESCRIPTION,
            CloudShelfColumns.SUBTITLE,
            CloudShelfColumns.COUNT,
        };

        // The lookup matches the CONTENTS_ID column against the content ID.
        String selection = CloudShelfColumns.CONTENTS_ID + "=?";
        // The ID is passed as a bound argument to the ? placeholder, not concatenated into the
        // SQL.
        String[] selectionArgs = { contentsId };

        Cursor cur;

        try {
            // A provider exception is logged and treated like a missing row.
            cur = contentResolver.query(uri, projection, selection, selectionArgs, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(TAG, "Exception = " + e);
            return null;
        }

        if (cur == null) {
            ErrorLogger.logVerbose(TAG, "cur == null");
            return null;
        } else {
            int count = cur.getCount();
            // A result with no rows or with several rows is rejected. The cursor is closed before
            // returning.
            if (count != 1) {
                ErrorLogger.logError(TAG, "getDownloadItem: count != 1: count = " + count);
                cur.close();
                return null;
            }

            // Each column is looked up by name. All of them are listed in the projection above.
            int fileSizeIndex = cur.getColumnIndex(CloudShelfColumns.FILE_SIZE);
            int titleIndex = cur.getColumnIndex(CloudShelfColumns.TITLE);
            int typeIndex = cur.getColumnIndex(CloudShelfColumns.TYPE);
            int authorIndex = cur.getColumnIndex(CloudShelfColumns.AUTHOR);
            int thumbnailUrlIndex = cur.getColumnIndex(CloudShelfColumns.THUMBNAIL_URL);
            int fileNameIndex = cur.getColumnIndex(CloudShelfColumns.FILE_NAME);
            int urlIndex = cur.getColumnIndex(CloudShelfColumns.URL);
            int publisherIndex = cur.getColumnIndex(CloudShelfColumns.PUBLISHER);
            int labelIndex = cur.getColumnIndex(CloudShelfColumns.LABEL);
            int statusIndex = cur.getColumnIndex(CloudShelfColumns.STATUS);
            int nameIndex = cur.getColumnIndex(CloudShelfColumns.NAME);
            int descriptionIndex = cur.getColumnIndex(CloudShelfColumns.DESCRIPTION);
            int subtitleIndex = cur.getColumnIndex(CloudShelfColumns.SUBTITLE);
            int countIndex = cur.getColumnIndex(CloudShelfColumns.COUNT);

            if (cur.moveToFirst()) {
                info = new ContentInfo2();
                // The file size, type, status and count columns are read as int. The other columns
                // are read as String.
                info.fileSize = cur.getInt(fileSizeIndex);
                info.title = cur.getString(titleIndex);
                info.type = cur.getInt(typeIndex);
                info.author = cur.getString(authorIndex);
                info.thumbnailUrl = cur.getString(thumbnailUrlIndex);
                info.fileName = cur.getString(fileNameIndex);
                info.url = cur.getString(urlIndex);
                info.publisher = cur.getString(publisherIndex);
                info.label = cur.getString(labelIndex);
                info.status = cur.getInt(statusIndex);
                info.name = cur.getString(nameIndex);
                info.description = cur.getString(descriptionIndex);
                info.subtitle = cur.getString(subtitleIndex);
                info.count = cur.getInt(countIndex);
            }
            // The cursor is closed on both the found and not-found paths after the null check.
            cur.close();
        }
        return info;
    }

    /**
     * コンテンツIDからダウンロードアイテムを取得します.
     * @param contentId コンテンツID
     * @return ダウンロードアイテム
     */
    public ContentInfo2 getDownloadItemByContentId(String contentId) {
        ContentInfo2 retItem = null;
        try {
            // A MappingException means no download ID is known for this content. It is silently
            // turned into a null result, while other exceptions are also logged.
            retItem = getDownloadItem(getDownloadId(contentId));
        } catch(MappingException e) {
            // 何もしない．
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e,
                    "SCDownloadApi.getDownloadItem exception:conetent_id = ", contentId);
        }
        return retItem;
    }

    /**
     * ダウンロード情報マップを取得します．
     *
     * @return あるならダウンロード情報マップ，無いならnull
     */
    public Hashtable<String,Integer> getStatusMap() {
        Logger.logDebug(TAG, "-----getStatusMap-----");
        Hashtable<String, Integer> retItem = null;
        try {
            // Returns null when the API call throws.
            retItem = downloadApi.getStatusMap();
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCDownloadApi.getStatusMap exception");
        }
        return retItem;
    }

    /** onPause()相当処理を本クラスで実装します．*/
    public void pause() {
        // Read by both listener callbacks to drop events. There is no other synchronization.
        paused = true;
    }

    /** onResume()相当処理を本クラスで実装します．*/
    public void resume() {
        paused = false;
    }

    /**
     * ダウンロードリクエストを行います．書誌情報の更新を要求し，
     * 完了通知を受けてダウンロードキューへ追加します．
     * @param contentId コンテンツID
     * @return 操作結果（RESULT_*）
     */
    public int requestDownload(String contentId) {
        Logger.logDebug(TAG, "-----request----- contentID=", contentId);
        // 0 is the value of RESULT_OK, which is what every successful path returns.
        int ret = 0;
        try {

          // The request goes ahead only when queryStatus returns 0. Any other value gives
          // RESULT_ERROR_UNAVAILABLE without touching requestQueue.
          if (BsfwClient.queryStatus(context) == 0) {
              synchronized (requestQueue) {
                  // A second request for an ID that is still pending returns RESULT_OK without
                  // asking again.
                  if (requestQueue.containsKey(contentId)) {// リクエスト中なら何もしない
                      Logger.logDebug(TAG, "現在リクエスト中: " + contentId);
                      return 0;
                  }
                  // The ID is recorded before the update call, so the status listener can find it
                  // even if the result arrives immediately.
                  requestQueue.put(contentId, Boolean.TRUE);
              }
            // This call runs outside the lock. If it throws, the ID has already been recorded in
            // requestQueue.
            cloudShelfApi.updateContentsInfo(contentId);
            return 0;
          }
          ret = RESULT_ERROR_UNAVAILABLE;
        } catch (Exception e) {
          Logger.logErrorWithThrowable(TAG, e, "SCDownloadApi.restart exception:contentID=", contentId);
            ret = RESULT_ERROR_EXCEPTION;
        }
        return ret;
    }

    /**
     * ダウンロードの再開を行います.
     * @param contentId コンテンツID
     */
    public void restartDownload(String contentId) {
        Logger.logDebug(TAG, "-----restart----- contentID=", contentId);
        try {
            // A MappingException from getDownloadId is caught and logged like any other failure,
            // and nothing is restarted.
            restart(getDownloadId(contentId));
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCDownloadApi.restart exception:contentID=", contentId);
        }
    }

    /**
     * ダウンロードIDに対応するエントリを取得します．未登録ならマップに登録します．
     * @param downloadId ダウンロードID
     * @return ダウンロードエントリ
     */
    @Override
    public DownloadEntry findContent(Integer downloadId) throws MappingException {
        // Fills both maps on first use. Later calls for the same download ID return the cached
        // entry.
        DownloadEntry entry = downloadIdMap.get(downloadId);
        if (entry == null) {
            try {
                // Any failure is rethrown as a MappingException without its cause. This covers the
                // API lookup and the DownloadEntry constructor's local content query.
                entry = new DownloadEntry(downloadApi.getContentsIdFromDownloadId(downloadId), downloadId);
                downloadIdMap.put(downloadId, entry);
                contentIdMap.put(entry.contentId, entry);
                Logger.logInfo(TAG, "MAPに新規登録1: contentID=" +
                    entry.contentId + ", downloadID=" + downloadId);
            } catch (Exception e) {
                throw new MappingException();
            }
        }
        return entry;
    }

    /**
     * ダウンロードIDに対応するエントリを新たに生成します．マップには登録しません．
     *
     * @param downloadId ダウンロードID
     * @return ダウンロードエントリ
     */
    @Override
    public DownloadEntry findContentByIndex(Integer downloadId) throws MappingException {
        // Uses a different ID lookup from findContent and never touches the maps, so each call
        // creates a new entry.
        try {
            return new DownloadEntry(downloadApi.getCloudShelfContentsId(downloadId), downloadId);
        } catch (Exception e) {
            throw new MappingException();
        }
    }

    /**
     * サービスとの接続を行います．
     */
    @Override
    public void bindService() {
        // The download API is bound first, then the cloud shelf API. Each failure is caught
        // separately, so one bind can succeed while the other fails.
        super.bindService();
        try {
            // APIを利用する為に、ライブラリとのサービス接続を行います。
            cloudShelfApi.bindToService();
      } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "mSCCloudShelfApi.bindService exception");
        }
    }

    /**
     * サービスとの接続を解除します.
     */
    @Override
    public void unbindService() {
        // Mirrors bindService: the superclass unbinds first, then the cloud shelf API is
        // disconnected.
        super.unbindService();
        try {
            // 接続を解除します。
            cloudShelfApi.disconnect();
      } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "mSCCloudShelfApi.unbindService exception");
        }
    }

    /**
     * ダウンロードをキャンセルします．
     * @param contentId コンテンツID
     */
    public void cancelDownload(String contentId) {
        Logger.logDebug(TAG, "-----cancel----- contentID=", contentId);
        try {
            // The content ID is converted to a download ID first. If that mapping fails, nothing
            // is cancelled and the failure is only logged.
            cancel(getDownloadId(contentId));
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCDownloadApi.cancel exception:content_id = ", contentId);
        }
    }

    /**
     * ダウンロードを削除します.
     * @param contentId コンテンツID
     */
    public void deleteDownload(String contentId) {
        Logger.logDebug(TAG, "-----delete----- contentID=", contentId);
        try {
            // Deletes through the superclass by download ID. Both map entries for the title remain
            // until onItemDone removes them.
            delete(getDownloadId(contentId));
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCDownloadApi.delete exception:content_id = ", contentId);
        }
    }

    /**
     * ダウンロード進捗率を取得します.
     * @param contentId コンテンツID
     * @return 進捗率
     */
    public int getProgress(String contentId) {
        int retProgress = 0;
        try {
            // Returns 0 when the mapping fails, so a failure cannot be told apart from zero
            // progress.
            retProgress = getCurrentProgress(getDownloadId(contentId));
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCDownloadApi.getProgress exception:downloadID=", contentId);
        }
        return retProgress;
    }

    /**
     * コンテンツIDからダウンロードIDを取得します.
     *
     * @param contentId コンテンツID
     * @return ダウンロードID
     */
    public int getDownloadId(String contentId) throws MappingException {
        // The content-ID counterpart of findContent: on a miss it asks the API for the download ID
        // and stores the pair in both maps.
        DownloadEntry entry = contentIdMap.get(contentId);
        if (entry == null) {
            try {
                entry = new DownloadEntry(contentId, downloadApi.getDownloadIdFromContentsId(contentId));
                downloadIdMap.put(entry.downloadId, entry);
                contentIdMap.put(contentId, entry);
                Logger.logInfo(TAG, "MAPに新規登録2: contentID=" +
                    contentId + ", downloadID=" + entry.downloadId);
            } catch (Exception e) {
                throw new MappingException();
            }
        }
        return entry.downloadId;
    }

    /** マッピングエラー例外クラス */
    public static class MappingException extends Exception {
        private static final long serialVersionUID = 4615507348947076254L;

        /**
         * Thrown by the lookups in this class whenever no mapping can be made. The underlying
         * exception is not attached.
         */
        public MappingException() {
            super();
        }
        public MappingException(String msg) {
            super(msg);
        }
    }

    /**
     * ダウンロードエントリクラス.
     */
    public class DownloadEntry {
        /** コンテンツID */
        public String contentId;
        /** タイトル */
        public String title;
        /** 著者 */
        public String author;
        /** ダウンロードID */
        public int downloadId;

        /**
         * The title and author are copied once from the local content database. If
         * findContentByKey returns null, the NullPointerException reaches the callers, which wrap
         * it in a MappingException.
         */
        public DownloadEntry(String contentId, int downloadId) {
            this.contentId = contentId;
            ContentItem contentItem = ContentQueries.findContentByKey(
                ContentsDownloadController.this.context, contentId, null);
            this.title = contentItem.getTitle();
            this.author = contentItem.getAuthor();
            this.downloadId = downloadId;
        }
    }

    /**
     * ダウンロードの状態を取得します.
     *
     * @param downloadId ダウンロードID
     * @return 状態、キューに無い場合は-1
     */
    public int getStatusAt(int downloadId) {
        // Returns -1 when getDownloadItem returns null, including when it swallowed an exception.
        ContentInfo2 item = getDownloadItem(downloadId);
        return (item == null) ? -1 : item.getStatus();
    }
}
