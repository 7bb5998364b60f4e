/*
 * Connects an app to a remote download service through an Android bound service and reads that
 * service's download and cloud-shelf records from a content provider. bindService starts the
 * binding. onServiceConnected then stores the proxy, fetches a cookie, registers the callback and
 * calls listener.onFinish; if no listener exists yet, setListener calls onFinish later because
 * connected is true. Each request method passes the cookie and reports failures by numeric code
 * through notifyError. The callback forwards service events to the listener, some only when the
 * filter allows them. The query methods read provider rows directly into ContentInfo2 objects,
 * maps or ids.
 */
package jp.co.welrirel.bsfw.serversync.apis;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import jp.co.welrirel.bsfw.serversync.DownloadCallback;
import jp.co.welrirel.bsfw.serversync.ISCDownloadService;
import jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns;
import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.exapps.downloadmanagerapp.book.ContentsDownloadController;

/**
 * サムネ・個品DLでのダウンロード管理用処理を実施する.
 * このクラスでは、サービスに対してリクエストを送信し、またサービスから
 * 結果を受け取って、リスナーを通してアプリケーションに通知する.
 */
public class SCDownloadApi
{
    private static final String TAG = "SCDownloadApi";

    // アプリケーションから指定されたコンテキスト
    private Context context;
    /**
     * Resolver taken once from the constructor's context; every provider query in this class goes
     * through it.
     */
    private ContentResolver contentResolver;
    /**
     * Receives forwarded events and error codes. It stays null until setListener gets a non-null
     * value, and each use checks for null, so events arriving before then are dropped.
     */
    private ServerSyncListener listener;
    /**
     * Proxy set in onServiceConnected. Every request method treats null as not bound and reports
     * 70036. It is not reset to null on disconnect or unbind.
     */
    private ISCDownloadService downloadService;
    /**
     * Value returned by getCookie during connection. It is passed as the first argument of
     * registerCallback and of every request sent to the service.
     */
    private int cookie;
    /**
     * Set true at the start of onServiceConnected and false in onServiceDisconnected. Only
     * setListener reads it, to decide whether to call onFinish at once.
     */
    private boolean connected;

    /**
     * Optional gate for some callback events; null lets every event through (see checkFilter).
     */
    private FilterHolder filter;

    /**
     * コンストラクタ.
     *
     * @param context アプリケーションから指定されたコンテキスト
     */
    public SCDownloadApi(Context context)
    {
        // Only stores state; no binding happens until bindService is called. getContentResolver is
        // called here, so the context must be non-null.
        listener = null;
        downloadService = null;
        connected = false;
        this.context = context;

        contentResolver = context.getContentResolver();
    }

    /**
     * Routes locally detected failures through the same listener method that onReceivedError uses,
     * so the listener tells them apart only by code: 70036 when no service proxy exists, 70006
     * after a RemoteException, 70037 when a query throws and 70005 when a query returns no cursor.
     */
    private void notifyError(int syncReqId) {
        if (listener != null) {
            listener.onStateChanged(syncReqId);
        }
    }

    /**
     * 通知用フィルター
     *
     */
    private boolean checkFilter(int request){
        // With no filter set, every request type is allowed; otherwise the FilterHolder decides.
        // Callers pass 1 for launchLoginUrl and 4 for each sample download event.
        if (filter == null){
            return true;
        }
        return filter.isAllowed(request);
    }

    public void setFilter(FilterHolder filter){
        // Replaces any earlier filter, and passing null turns filtering off. The new filter
        // applies from the next callback delivered.
        this.filter = filter;
    }

    /**
     * ダウンロードサービスに対してリスナーをセットする.<br>
     * ダウンロードサービスが接続済みの場合、コネクトに成功したことが通知される.
     *
     * @param listener セットするサーバーシンクリスナー
     */
    public void setListener(ServerSyncListener listener)
    {
        ErrorLogger.info(TAG, "setListener");
        // A null argument is ignored, so the previous listener stays in place and cannot be
        // cleared through this method.
        if (listener == null) {
            ErrorLogger.warn(TAG, "listener is null");
            return;
        }

        this.listener = listener;
        // Covers a connection that finished before any listener existed, when onServiceConnected
        // had no one to tell. connected is set at the top of onServiceConnected, so this also
        // fires when that method returned early after a null proxy or a RemoteException.
        if (connected) {
            listener.onFinish();
        }
    }

    /**
     * 該当サービスにリクエストを出し、バインドする.
     */
    public void bindService()
    {
        // The action string is the interface's class name, and setPackage makes the intent
        // explicit, which bindService requires on current Android releases. A true result only
        // means the request was accepted. The proxy arrives later in onServiceConnected, so
        // request methods called right after this still see downloadService as null and report
        // 70036.
        Intent intent = new Intent(ISCDownloadService.class.getName());
        //インテントにパッケージ指定
        intent.setPackage("jp.co.welrirel.exapps");

        // ダウンロードサービスにバインドする
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
        {
            ErrorLogger.info(TAG, "bindService OK");
        }
        else
        {
            ErrorLogger.info(TAG, "bindService NG");
        }
    }

    /**
     * Binder callback object registered with the service; each method does nothing when no
     * listener is set. onStatusChanged and onProgressChanged both call onPaused, and onChanged and
     * onSpeedChanged both call onProgress, so the listener cannot tell those pairs apart by
     * method.
     */
    private DownloadCallback callback = new DownloadCallback.CloudShelfCallbackStub()
    {

        // SCService reports an item's progress through onStatusChanged and its status through
        // onChanged.
        @Override
        public void onStatusChanged(int downloadId, int progress) throws RemoteException
        {
            if (listener != null) {
                listener.onPaused(downloadId, progress) ;
            }
        }

        @Override
        public void onChanged(int downloadId, int status) throws RemoteException
        {
            if (listener != null) {
                listener.onProgress(downloadId, status) ;
            }
        }

        @Override
        public void onCloudShelfThumbnailChanged(int downloadId) throws RemoteException
        {
            ErrorLogger.info(TAG, "onCloudShelfThumbnailChanged check.");
            if (listener != null) {
                // The single id is wrapped in a one-element array because the listener method
                // takes a batch; a thumbnail change reaches the listener as onItemsRemoved.
                int[] id_array = new int[]{downloadId} ;
                listener.onItemsRemoved(id_array) ;
            }
        }
        // onItemUpdated, onDetailChanged, onItemRemoved and onMetaDataReceived accept the call and
        // drop it, so the listener never hears of these events.
        @Override
        public void onItemUpdated(int downloadId) throws RemoteException {}
        @Override
        public void onDetailChanged(int downloadId, int detail) throws RemoteException {}
        @Override
        public void onItemRemoved(int downloadId) throws RemoteException {}
        @Override
        public void onCloudShelfProgressChanged(int downloadId) throws RemoteException
        {
            // Only logged; no listener call is made for cloud-shelf progress.
            ErrorLogger.info(TAG, "onCloudShelfProgressChanged check.");
        }

        @Override
        public void onItemAdd(int downloadId) throws RemoteException
        {
            ErrorLogger.info(TAG, "onItemAdd check.");
            if (listener != null) {
                // Wrapped like the thumbnail case: one id in a one-element array for onItemsAdded.
                int[] id_array = new int[]{downloadId} ;
                listener.onItemsAdded(id_array) ;
            }
        }

        @Override
        public void onReceivedError(int errorNum) throws RemoteException
        {
            ErrorLogger.info(TAG, "onReceivedError check. errorNum = " + errorNum) ;
            // The service's error number goes unchanged to onStateChanged, the same listener
            // method notifyError uses for this class's own codes.
            if (listener != null) {
                listener.onStateChanged(errorNum) ;
            }
        }

        @Override
        public void onAllStatusChanged(int status) throws RemoteException
        {
            ErrorLogger.info(TAG, "onAllStatusChanged check.");
            if (listener != null) {
                // The overall status is passed unchanged to onAction, with no id attached.
                listener.onAction(status) ;
            }

        }

        @Override
        public void onMetaDataReceived(String contentsId, boolean isSoftware, int downloadId) throws RemoteException {}

        @Override
        public void launchLoginUrl(String loginUrl) throws RemoteException
        {
            ErrorLogger.info(TAG, "launchLoginUrl check.");
            // Delivered only when the filter allows request type 1; the URL goes to onItemDone
            // unchanged.
            if (listener != null && checkFilter(1)) {
                listener.onItemDone(loginUrl) ;
            }
        }

        @Override
        public void onProgressChanged(int downloadId, int progress) throws RemoteException
        {
            if (listener != null) {
                listener.onPaused(downloadId, progress) ;
            }
        }

        @Override
        public void onSpeedChanged(int downloadId, int speed) throws RemoteException
        {
            if (listener != null) {
                listener.onProgress(downloadId, speed) ;
            }
        }

        // サンプルダウンロード完了
        @Override
        public void onSampleDownloadFinished(String contentsId) throws RemoteException{
            ErrorLogger.info(TAG, "onSampleDownloadFinished check. contentsId = " + contentsId);
            // All four sample-download events check request type 4, so one filter decision enables
            // or silences the whole group. A finished sample passes its contents id to
            // onItemReady.
            if (listener != null && checkFilter(4)) {
                listener.onItemReady(contentsId) ;
            }
        }
        // サンプルダウンロード開始
        @Override
        public void onSampleDownloadStarted() throws RemoteException{
            ErrorLogger.info(TAG, "onSampleDownloadStarted check.");
            if (listener != null && checkFilter(4)) {
                // A sample start reaches the listener as onReset with no arguments.
                listener.onReset() ;
            }
        }

        // サンプルダウンロードキャンセル
        @Override
        public void onSampleDownloadCanceled() throws RemoteException{
            ErrorLogger.info(TAG, "onSampleDownloadCanceled check.");
            if (listener != null && checkFilter(4)) {
                // A sample cancel reaches the listener as onStop2.
                listener.onStop2() ;
            }
        }

        // サンプルダウンロードエラー
        @Override
        public void onSampleDownloadError(int reason) throws RemoteException{
            ErrorLogger.info(TAG, "onSampleDownloadError check.");
            if (listener != null && checkFilter(4)) {
                // The reason code goes unchanged to onError, separate from the onStateChanged path
                // used for other errors.
                listener.onError(reason) ;
            }
        }
    };

    /**
     * Receives the binding result from the system. Both methods run on the app's main thread.
     * Because the binding uses BIND_AUTO_CREATE and is kept, onServiceDisconnected can be followed
     * by a fresh onServiceConnected if the service process restarts.
     */
    private ServiceConnection connection = new ServiceConnection()
    {
        /**
         * 接続した場合のコールバックを設定する.
         * 該当インターフェースを実装しているタイミングで接続通知を実行する.
         *
         * @param className サービス接続中のコンポーネント名
         * @param service サービス接続中のアクティビティ管理用サービス
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Set before the checks below, so it stays true even if a later step returns early.
            connected = true;

            // ダウンロードサービスのインターフェースを取得する
            downloadService =
                    ISCDownloadService.ISCDownloadServiceStub.asInterface(service);
            // A null proxy leaves downloadService null, so every request method keeps reporting
            // 70036 until a later connection succeeds.
            if (downloadService == null) {
                ErrorLogger.warn(TAG, "mDownloadService == null");
                return;
            }
            ErrorLogger.info(TAG, "mDlConnection is created.");

            try
            {
                // The cookie must be fetched first, because registerCallback and all later
                // requests identify this client by it. If this call fails, the method returns
                // without registering. downloadService is already set at that point, so requests
                // still go out carrying the cookie field's earlier value.
                cookie = downloadService.getCookie();
            }
            catch (RemoteException ex)
            {
                ex.printStackTrace();
                ErrorLogger.warn(TAG, "RemoteException");
                return;
            }

            try
            {
                // Registration is what lets the service call back into this object; on failure the
                // listener is not told that the connection finished.
                downloadService.registerCallback(cookie, callback);
            }
            catch (RemoteException ex)
            {
                ex.printStackTrace();
                ErrorLogger.warn(TAG, "RemoteException");
                return;
            }

            // 接続成功をAPに通知する
            if (listener != null) {
                listener.onFinish();
            } else {
                // バインドサービス前にsetListenerがコールされていること
                ErrorLogger.debug(TAG, "call setListener before bindService");
            }
        }

        /**
         * 接続解除した場合のコールバックを設定する.
         * 該当インターフェースを実装しているタイミングで切断通知を実行する.
         *
         * @param name サービス切断中のコンポーネント名
         */
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the service process is lost, not after unbindService. downloadService
            // keeps the old proxy, so request methods still pass their null check, and calls on it
            // fail with RemoteException, reported as 70006.
            connected = false;

            // A disconnect arriving before any proxy was stored is not passed on.
            if (downloadService == null) {
                ErrorLogger.debug(TAG, "mDownloadService == null");
                return;
            }
            if (listener != null) {
                // The lost connection reaches the listener as onStart2.
                listener.onStart2() ;
            }
        }
    } ;

    /**
     * ダウンロードサービスへのバインドを解除する.
     *
     * @see Context#unbindService(android.content.ServiceConnection)
     */
    public void unbindService()
    {
        // Without a proxy this object never finished connecting, so it reports 70036 and does not
        // call Context.unbindService at all.
        if (downloadService == null) {
            ErrorLogger.error(TAG, "mDownloadService == null");
            this.notifyError(70036);
            return;
        }

        ErrorLogger.info(TAG, "unbindService");
        try
        {
            // The callback is removed first so the service stops calling into this object; this
            // call passes no cookie, unlike registerCallback. If it throws, the method returns
            // before unbinding and the binding stays in place.
            downloadService.unregisterCallback(callback);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
            ErrorLogger.debug(TAG, "RemoteException");
            return;
        }

        // connected and downloadService are not changed here, and the system does not call
        // onServiceDisconnected for an explicit unbind, so both keep their values after this
        // returns.
        context.unbindService(connection);
    }

    /**
     * ダウンロードサービスに対してダウンロードリストを追加.<br>
     * @return 常に false
     */
    public boolean addDownloadListLegacy(String downloadId, String title, String format,
                                         String filesize, String contentUrl, String thumbnailUrl, String id, String version,
                                         String thumbnailFilename, String filename, String key)
    {
        // Ignores every argument and never contacts the service. Callers get false as if the
        // request failed, but no error code reaches the listener.
        return false;
    }

    /**
     * ダウンロードサービスに対してダウンロードリストを追加.<br>
     * @return 処理結果 true：成功<br>false：失敗(サービス未接続、ダウンロードサービスで失敗が返された場合)
     */
    public boolean addDownloadList(String downloadId, String title, String format,
            String filesize, String contentUrl, String mimeType, String id, String version,
            String thumbnailFilename, String filename, String key, String hash)
    {

        // Same guard shape as every request method: no proxy gives 70036 and false, and a
        // RemoteException gives 70006 and false. Otherwise the service's own boolean is returned,
        // so false alone does not tell the three cases apart.
        if (downloadService == null) {
            ErrorLogger.error(TAG, "mDownloadService == null");
            this.notifyError(70036);
            return false;
        }

        try
        {
            // Arguments are forwarded after the cookie in declared order. Nothing here checks for
            // null or empty strings; the service receives thumbnailFilename, filename, key and
            // hash exactly as given.
            return downloadService.addDownloadList(cookie,
                    downloadId, title, format, filesize, contentUrl,
                    mimeType, id, version, thumbnailFilename, filename, key,
                    hash);
        }
        catch (RemoteException e)
        {
            ErrorLogger.error(TAG, "RemoteException");
            this.notifyError(70006);
            return false;
        }
    }

    /**
     * ダウンロードサービスに対してダウンロードリストを追加(funcFlag対応版).<br>
     * @param funcFlag          機能フラグ
     * @return 処理結果 true：成功<br>false：失敗(サービス未接続、ダウンロードサービスで失敗が返された場合)
     */
    public boolean addDownloadListWithFuncFlag(String downloadId, String title, String format,
            String filesize, String contentUrl, String mimeType, String id, String version,
            String thumbnailFilename, String filename, String key, String hash,
            int funcFlag)
    {

        // Same as addDownloadList, except that funcFlag is appended as the last argument to the
        // service call.
        if (downloadService == null) {
            ErrorLogger.error(TAG, "mDownloadService == null");
            this.notifyError(70036);
            return false;
        }

        try
        {
            return downloadService.addDownloadListWithFuncFlag(cookie,
                    downloadId, title, format, filesize, contentUrl,
                    mimeType, id, version, thumbnailFilename, filename, key,
                    hash, funcFlag);
        }
        catch (RemoteException e)
        {
            ErrorLogger.error(TAG, "RemoteException");
            this.notifyError(70006);
            return false;
        }
    }


    /**
     * ダウンロードの開始をダウンロードサービスにリクエストする.
     *
     * @return 処理ステータス<br>true：正常（リクエストに成功）、false：
     *         異常（サービス未接続、通信エラー、またはサービスに拒否された場合）
     * @see ISCDownloadService#startDownload(int)
     */
    public boolean startDownload()
    {
        // Takes no item id; only the cookie identifies to the service which client asks for the
        // start.
        if (downloadService == null)
        {
            ErrorLogger.error(TAG, "mDownloadService == null");
            this.notifyError(70036);
            return false;
        }

        try
        {
            return downloadService.startDownload(cookie);
        }
        catch (RemoteException e)
        {
            ErrorLogger.error(TAG, "RemoteException");
            this.notifyError(70006);
            return false;
        }
    }


    /**
     * サンプルダウンロードのキャンセルリクエストを出す.
     */
    public void cancelSampleDownload()
    {
        // The method returns nothing, so failures reach the caller only through the listener codes
        // 70036 and 70006.
        if (downloadService == null)
        {
            ErrorLogger.error(TAG, "mDownloadService == null");
            this.notifyError(70036);
            return;
        }
        try
        {
            downloadService.cancelSampleDownload(cookie);
        }
        catch (RemoteException e)
        {
            ErrorLogger.error(TAG, "RemoteException");
            this.notifyError(70006);
            return;
        }

    }


    /**
     * すべてのダウンロードのキャンセルリクエストを出す.
     */
    public void cancelAll() {
        // Same guard and error codes as cancel, but the request covers every item rather than one
        // id.
        if (downloadService == null)
        {
            ErrorLogger.error(TAG, "mDownloadService == null");
            this.notifyError(70036);
            return;
        }
        try
        {
            downloadService.cancelAll(cookie) ;
        }
        catch (RemoteException e)
        {
            ErrorLogger.error(TAG, "RemoteException");
            this.notifyError(70006);
            return;
        }
    }


    /**
     * サンプルダウンロードをリクエストする.
     *
     * @see ISCDownloadService#downloadSampleContent(int, String, String)
     *
     */
    public void downloadSampleContent(String filename, String successPath)
    {
        // filename and successPath pass through unchanged. Sample events reach the listener only
        // through the onSampleDownload callbacks, which need filter type 4.
        if (downloadService == null)
        {
            ErrorLogger.error(TAG, "mDownloadService == null");
            notifyError(70036);
            return;
        }

        try
        {
            downloadService.downloadSampleContent(cookie, filename, successPath);
        }
        catch (RemoteException e)
        {
            ErrorLogger.error(TAG, "RemoteException");
            notifyError(70006);
            return;
        }
    }


    /**
     * 指定したIDのダウンロードをキャンセルする.
     *
     * @param id 該当アイテムのID
     * @see ISCDownloadService#cancel(int, int)
     */
    public void cancel(int id)
    {
        // The id goes straight to the service with no range check here; any handling of an unknown
        // id is left to the service.
        if (downloadService == null)
        {
            ErrorLogger.error(TAG, "mDownloadService == null");
            this.notifyError(70036);
            return;
        }
        try
        {
            downloadService.cancel(cookie, id);
        }
        catch (RemoteException e)
        {
            ErrorLogger.error(TAG, "RemoteException");
            this.notifyError(70006);
            return;
        }
    }

    /**
     * すべてのデータの削除をリクエストする.
     */
    public void deleteAll()
    {
        // One call with only the cookie; there is no per-item confirmation, and only a missing
        // proxy or a RemoteException produces a listener notice.
        if (downloadService == null) {
            ErrorLogger.error(TAG, "mDownloadService == null");
            this.notifyError(70036);
            return;
        }
        try {
            downloadService.deleteAll(cookie);
        }
        catch (RemoteException e) {
            ErrorLogger.error(TAG, "RemoteException");
            this.notifyError(70006);
            return;
        }
    }

    /**
     * 指定したIDのデータを削除する.
     * @param id 該当アイテムのID
     * @see ISCDownloadService#delete(int, int)
     */
    public void delete(int id) {
        // Like cancel, the id is sent unchecked, and success or rejection by the service is not
        // visible to the caller.
        if (downloadService == null) {
            ErrorLogger.error(TAG, "mDownloadService == null");
            this.notifyError(70036);
            return;
        }
        try {
            downloadService.delete(cookie, id);
        }
        catch (RemoteException e) {
            ErrorLogger.error(TAG, "RemoteException");
            this.notifyError(70006);
            return;
        }
    }

    /**
     * ダウンロードリストに対してリトライ処理をリクエストする(指定ID).
     * @param id 該当アイテムのIDを指定
     * @see ISCDownloadService#restart(int, int)
     */
    public void restart(int id)
    {
        // Void request methods cannot report the service's answer; only a missing proxy or a
        // RemoteException produces a listener notice.
        if (downloadService == null)
        {
            ErrorLogger.error(TAG, "mDownloadService == null");
            this.notifyError(70036);
            return;

        }
        try
        {
            downloadService.restart(cookie, id);
        }
        catch (RemoteException e)
        {
            ErrorLogger.error(TAG, "RemoteException");
            this.notifyError(70006);
            return;
        }
    }


    /**
     * ダウンロードリストに対してリトライ処理をリクエストする(全アイテム対象).
     * @see ISCDownloadService#restartAll(int)
     */
    public void restartAll()
    {
        if (downloadService == null)
        {
            ErrorLogger.error(TAG, "mDownloadService == null");
            this.notifyError(70036);
            return;

        }
        try
        {
            // Covers every item in one call, with the same error codes as restart.
            downloadService.restartAll(cookie);
        }
        catch (RemoteException e)
        {
            ErrorLogger.error(TAG, "RemoteException");
            this.notifyError(70006);
            return;
        }
    }


    /**
     * ダウンロードの進捗情報を要求する.<br>
     * エラー時は 0 を返す.
     *
     * @param id ダウンロードID
     * @return 進捗情報
     * @see ISCDownloadService#getProgress(int, int)
     */
    public int getProgress(int id)
    {
        // Returns 0 both for a missing proxy and for a RemoteException, the same value as a real
        // progress of 0. Callers that must tell them apart have to watch onStateChanged for 70036
        // or 70006.
        if (downloadService == null)
        {
            ErrorLogger.error(TAG, "mDownloadService == null");
            this.notifyError(70036);
            return 0;
        }
        try
        {
            return downloadService.getProgress(cookie, id);
        }
        catch (RemoteException e)
        {
            ErrorLogger.error(TAG, "RemoteException");
            this.notifyError(70006);
        }

        // Reached only after the catch block, since a successful call returns from inside the try.
        return 0;
    }


    /**
     * ソフトウェア更新の情報をプロバイダーから取得する.
     * @return ContentInfo2
     */
    public ContentInfo2 getSoftwareItem() {
        // Reads the downloads row whose download id is '0' straight from the provider, not through
        // the bound service, so it works whether or not bindService has connected.
        ErrorLogger.info(TAG, "getSoftwareItem()") ;
        ContentInfo2 info = null ;

        Uri downloadUri = Uri.withAppendedPath(ProviderContract.CONTENT_URI,
                "downloads");
        String downloadSelection = DownloadColumns.DOWNLOAD_ID + "='0'";
        String[] downloadProjection = new String[]{
                DownloadColumns.DOWNLOAD_ID,
                DownloadColumns.ALT,
                DownloadColumns.STATUS,
                DownloadColumns.DETAIL,
                DownloadColumns.ACTION,
                DownloadColumns.VERSION};
        Cursor cur = null ;

        try {
            // Any exception from the query becomes 70037 and null, while a null cursor gives 70005
            // and null, so the listener can tell the two apart.
            cur =
                    contentResolver.query(downloadUri, downloadProjection,
                            downloadSelection, null, null);

        } catch (Exception e) {
            ErrorLogger.error(TAG, "Exception = " + e);
            this.notifyError(70037) ;
            return null;
        }
        if (cur == null) {
            ErrorLogger.warn(TAG, "cur == null");
            this.notifyError(70005) ;
            return null;
        }

        int count = cur.getCount();
        // Zero rows and duplicate rows both return null with no listener notice, unlike the query
        // failures above. For example, two rows with download id 0 give a count of 2 and a null
        // result.
        if (count != 1) {
            ErrorLogger.debug(TAG, "getDownloadItem: count != 1: count = "
                  + count);
            cur.close();
            return info;
        }
        //カラムインデックス取得
        int titleIndex = cur.getColumnIndex(DownloadColumns.ALT);
        int statusIndex = cur.getColumnIndex(DownloadColumns.STATUS);
        int detailIndex = cur.getColumnIndex(DownloadColumns.DETAIL);
        int rankIndex = cur.getColumnIndex(DownloadColumns.ACTION);
        int versionIndex = cur.getColumnIndex(DownloadColumns.VERSION);

        // id is set to 0 directly because the selection only matches that id; DOWNLOAD_ID is in
        // the projection but is not read.
        if (cur.moveToFirst()) {
            info = new ContentInfo2();
            //データ格納
            info.id = 0;
            info.title = cur.getString(titleIndex);
            info.status = cur.getInt(statusIndex);
            info.detail = cur.getInt(detailIndex);
            // A detail of 8 makes the row count as absent: the cursor is closed and null returned,
            // discarding the title, status and detail already copied.
            if(info.detail == 8) {
                ErrorLogger.info(TAG, "Error: getSoftwareItem: unexist data.");
                cur.close();
                return null;
            }
            info.rank = cur.getInt(rankIndex);
            info.version = cur.getInt(versionIndex);
        }
        cur.close();
        return info;
    }

    /**
     * ダウンロードの情報をマップで取得する.<br>
     *
     * @return 取得したコンテンツ情報のマップ
     */
    public Hashtable<String,Integer> getStatusMap() {
        // Builds a map from contents id to detail for rows whose action is 1, 4 or 3 and whose
        // detail is not 5.
        ErrorLogger.info(TAG, "getStatusMap()");
        Hashtable<String,Integer> hash = null;

        Uri downloadUri = Uri.withAppendedPath(ProviderContract.CONTENT_URI,
                "downloads");
        // The parentheses keep the OR group together, so the detail filter applies to all three
        // action values. Without them, AND would bind only to the last comparison.
        String downloadSelection = "(" + DownloadColumns.ACTION + "='1' OR "
                + DownloadColumns.ACTION + "='4' OR "
                + DownloadColumns.ACTION + "='3') and "
                + DownloadColumns.DETAIL + " != 5";
        String[] downloadProjection = new String[] {
                DownloadColumns.CONTENTS_ID,
                DownloadColumns.DETAIL};
        Cursor cur = null ;

        try {
            cur =
                    contentResolver.query(downloadUri, downloadProjection,
                            downloadSelection, null, null);

        } catch (Exception e) {
            ErrorLogger.error(TAG, "Exception = " + e);
            this.notifyError(70037) ;
            return null;
        }
        if (cur == null) {
            ErrorLogger.warn(TAG, "cur == null");
            this.notifyError(70005) ;
            return null;
        }
        // An empty result gives an empty map rather than null, unlike getDownloadItemList; null is
        // returned here only for a failed query.
        hash =  new Hashtable<String, Integer>();
        if (cur.getCount() == 0) {
            ErrorLogger.debug(TAG, "getStatusMap: data count = 0.");
            cur.close();
            return hash;
        }

        // The finally block closes the cursor even if reading a row throws.
        try {

            int idIndex = cur.getColumnIndex(DownloadColumns.CONTENTS_ID);
            int statusIndex = cur.getColumnIndex(DownloadColumns.DETAIL);

            if (cur.moveToFirst()) {
                do {
                    // Hashtable keeps one value per key, so when two rows share a contents id, the
                    // later row's detail replaces the earlier one. Hashtable also rejects null
                    // keys with NullPointerException, so a row with a null contents id ends the
                    // loop with that exception after the finally block closes the cursor.
                    hash.put(cur.getString(idIndex),
                            cur.getInt(statusIndex));
                } while (cur.moveToNext());
            }
        } finally {
            cur.close();
        }

        return hash;
    }

    /**
     * ダウンロードリストのデータを取得する(最大5000件).<br>
     * @return コンテンツ情報リスト
     */
    public ContentInfo2[] getDownloadItemList() {
        // Returns the matching rows in ascending download id order, capped at 5000 entries. No
        // match gives null rather than an empty array, and a failed query also gives null.
        ErrorLogger.info(TAG, "getDownloadItemList()") ;
        ContentInfo2[] infoList = null ;

        Uri downloadUri = Uri.withAppendedPath(ProviderContract.CONTENT_URI,
                "downloads");
        // These three action values match the ones used in getStatusMap, but here there is no
        // detail filter.
        String downloadSelection = DownloadColumns.ACTION + "='1' OR "
                + DownloadColumns.ACTION + "='4' OR "
                + DownloadColumns.ACTION + "='3'";
        String[] downloadProjection = new String[] {
                DownloadColumns.DOWNLOAD_ID,
                DownloadColumns.ALT,
                DownloadColumns.STATUS,
                DownloadColumns.DETAIL,
                DownloadColumns.ACTION,
                DownloadColumns.VERSION};
        // Sorting by download id means that when the cap cuts the list short, the kept entries are
        // the first ones in this order.
        String downloadSortOrder = DownloadColumns.DOWNLOAD_ID + " ASC" ;
        Cursor cur = null ;

        try {
            cur =
                    contentResolver.query(downloadUri, downloadProjection,
                            downloadSelection, null, downloadSortOrder);

        } catch (Exception e) {
            ErrorLogger.error(TAG, "Exception = " + e);
            this.notifyError(70037) ;
            return null;
        }
        if (cur == null) {
            ErrorLogger.warn(TAG, "cur == null");
            this.notifyError(70005) ;
            return null;
        }

        //取得データが0ならNULL
        if (cur.getCount() == 0) {
            ErrorLogger.debug(TAG, "Error: getDownloadItemList: DB_data_is_null.");
            cur.close();
            return null;
        }
        //カラムインデックス取得
        int idIndex = cur.getColumnIndex(DownloadColumns.DOWNLOAD_ID);
        int titleIndex = cur.getColumnIndex(DownloadColumns.ALT);
        int statusIndex = cur.getColumnIndex(DownloadColumns.STATUS);
        int detailIndex = cur.getColumnIndex(DownloadColumns.DETAIL);
        int rankIndex = cur.getColumnIndex(DownloadColumns.ACTION);
        int versionIndex = cur.getColumnIndex(DownloadColumns.VERSION);

        List<ContentInfo2> list = new ArrayList<ContentInfo2>();
        if (cur.moveToFirst()) {
            do {
                ContentInfo2 info = new ContentInfo2();

                //データ格納
                info.rank = cur.getInt(rankIndex);
                info.id = cur.getInt(idIndex);
                info.title = cur.getString(titleIndex);
                info.status = cur.getInt(statusIndex);
                info.detail = cur.getInt(detailIndex);
                info.version = cur.getInt(versionIndex);

                list.add(info);
                // The check follows the add, so the loop stops right after the 5000th entry. For
                // example, with 6000 matching rows, the result holds the first 5000 and the rest
                // are never read.
                if(list.size() >= 5000) {
                    break;
                }
            } while (cur.moveToNext());

            // toArray with a zero-length array lets the list allocate a ContentInfo2 array of
            // exactly its own size.
            infoList =
                list.toArray(new ContentInfo2[0]);
        }
        cur.close();
        return infoList;

    }

    /**
     * 引数に指定されたダウンロードIDのContentInfo2を取得する.
     *
     *
     * @param downloadId ダウンロードID
     * @return コンテンツ情報
     */
    public ContentInfo2 getDownloadItem(int downloadId) {
        // Looks up one downloads row by download id, and returns null when none or several rows
        // match or when the query fails.
        ErrorLogger.info(TAG, "getDownloadItem: id = " + downloadId) ;
        ContentInfo2 info = null ;

        Uri downloadUri = Uri.withAppendedPath(ProviderContract.CONTENT_URI,
                "downloads");
        // The int is written between quotes as a literal. No escaping is needed because it can
        // only contain digits and a minus sign; for example, id 42 becomes '42'.
        String downloadSelection = DownloadColumns.DOWNLOAD_ID + "='" +
                downloadId + "'";
        String[] downloadProjection = new String[] {
                DownloadColumns.DOWNLOAD_ID,
                DownloadColumns.ALT,
                DownloadColumns.STATUS,
                DownloadColumns.DETAIL,
                DownloadColumns.ACTION,
                DownloadColumns.VERSION};
        Cursor cur = null ;

        try {
            cur =
                    contentResolver.query(downloadUri, downloadProjection,
                            downloadSelection, null, null);

        } catch (Exception e) {
            ErrorLogger.error(TAG, "Exception = " + e);
            this.notifyError(70037) ;
            return null;
        }
        if (cur == null) {
            ErrorLogger.warn(TAG, "cur == null");
            this.notifyError(70005) ;
            return null;
        }

        int count = cur.getCount();
        if (count != 1) {
            ErrorLogger.debug(TAG, "getDownloadItem: count != 1: count = "
                  + count);
            cur.close();
            return info;
        }
        //カラムインデックス取得
        int idIndex = cur.getColumnIndex(DownloadColumns.DOWNLOAD_ID);
        int titleIndex = cur.getColumnIndex(DownloadColumns.ALT);
        int statusIndex = cur.getColumnIndex(DownloadColumns.STATUS);
        int detailIndex = cur.getColumnIndex(DownloadColumns.DETAIL);
        int rankIndex = cur.getColumnIndex(DownloadColumns.ACTION);
        int versionIndex = cur.getColumnIndex(DownloadColumns.VERSION);

        // Unlike getSoftwareItem, no detail value is treated as absent here, and id is read from
        // the row itself.
        if (cur.moveToFirst()) {
            info = new ContentInfo2();
            //データ格納
            info.rank = cur.getInt(rankIndex);
            info.id = cur.getInt(idIndex);
            info.title = cur.getString(titleIndex);
            info.status = cur.getInt(statusIndex);
            info.detail = cur.getInt(detailIndex);
            info.version = cur.getInt(versionIndex);
        }
        cur.close();

        return info;
    }

    /**
     * 指定されたコンテンツIDに対するDLIDを取得する.
     *
     * @param contentsId コンテンツID
     * @return ダウンロードID
     * @throws ContentsDownloadController.MappingException .
     */
    public int getDownloadIdFromContentsId(String contentsId) throws ContentsDownloadController.MappingException {
        // Failures are thrown as MappingException instead of being reported to the listener. An
        // exception, a null cursor, zero rows and several rows all give the same message built
        // from the contents id.
        ErrorLogger.info(TAG, "getDownloadIdFromContentsId: id = " + contentsId) ;
        int idIndex = -1;

        Uri downloadUri = Uri.withAppendedPath(ProviderContract.CONTENT_URI,
                "downloads");
        // Single quotes are doubled so the id stays inside one SQL string literal: ab'c becomes
        // 'ab''c'. String.valueOf turns a null id into the text null, which is then matched
        // literally.
        String downloadSelection = DownloadColumns.CONTENTS_ID + "='" +
                String.valueOf(contentsId).replace("'", "''") + "'";
        String[] downloadProjection = new String[] {
                DownloadColumns.DOWNLOAD_ID};
        Cursor cur = null;

        try {
            cur =
                    contentResolver.query(downloadUri, downloadProjection,
                            downloadSelection, null, null);

        } catch (Exception e) {
            ErrorLogger.error(TAG, "Exception = " + e);
            throw new ContentsDownloadController.MappingException(
                    "contentsID is " + contentsId);
        }
        if (cur == null) {
            ErrorLogger.warn(TAG, "cur == null");
            throw new ContentsDownloadController.MappingException(
                    "contentsID is " + contentsId);
        }

        int count = cur.getCount();
        if (count != 1) {
            ErrorLogger.debug(TAG, "getDownloadIdFromContentsId: count != 1: count = "
                  + count);
            cur.close();
            throw new ContentsDownloadController.MappingException(
                    "contentsID is " + contentsId);
        }
        //カラムインデックス取得
        int columnIndex = cur.getColumnIndex(DownloadColumns.DOWNLOAD_ID);

        // idIndex holds the download id itself. It starts at -1 and keeps that value only if the
        // first row cannot be read.
        if (cur.moveToFirst()) {
            idIndex = cur.getInt(columnIndex);
        }
        cur.close();

        return idIndex;
    }

    /**
     * 指定されたDLIDに対するコンテンツIDを取得する.
     *
     * @param downloadId ダウンロードID
     * @return コンテンツID
     * @throws ContentsDownloadController.MappingException .
     */
    public String getContentsIdFromDownloadId(int downloadId) throws ContentsDownloadController.MappingException {
        // Reverse of getDownloadIdFromContentsId on the same downloads table. A null value in the
        // contents id column is returned as null and is not treated as an error.
        ErrorLogger.info(TAG, "getContentsIdFromDownloadId: id = " + downloadId) ;

        Uri downloadUri = Uri.withAppendedPath(ProviderContract.CONTENT_URI,
                "downloads");
        String downloadSelection = DownloadColumns.DOWNLOAD_ID + "='" +
                downloadId + "'";
        String[] downloadProjection = new String[] {
                DownloadColumns.CONTENTS_ID};
        Cursor cur = null;
        String idIndex = null;

        try {
            cur =
                    contentResolver.query(downloadUri, downloadProjection,
                            downloadSelection, null, null);

        } catch (Exception e) {
            ErrorLogger.error(TAG, "Exception = " + e);
            throw new ContentsDownloadController.MappingException(
                    "downloadID is " + downloadId);
        }
        if (cur == null) {
            ErrorLogger.warn(TAG, "cur == null");
            throw new ContentsDownloadController.MappingException(
                    "downloadID is " + downloadId);
        }

        int count = cur.getCount();
        if (count != 1) {
            ErrorLogger.debug(TAG, "getDownloadItem: count != 1: count = "
                  + count);
            cur.close();
            throw new ContentsDownloadController.MappingException(
                    "downloadID is " + downloadId);
        }
        //カラムインデックス取得
        int columnIndex = cur.getColumnIndex(DownloadColumns.CONTENTS_ID);
        if (cur.moveToFirst()) {
            idIndex = cur.getString(columnIndex);
        }
        cur.close();

        return idIndex;
    }

    /**
     * クラウド本棚から指定されたDLIDに対するコンテンツIDを取得する.
     *
     * @param itemId ダウンロードID
     * @return コンテンツID
     * @throws ContentsDownloadController.MappingException .
     */
    public String getCloudShelfContentsId(int itemId) throws ContentsDownloadController.MappingException {
        // Same lookup as getContentsIdFromDownloadId, but against the cloudShelf table with the
        // CloudShelfColumns names; the log text reuses the downloads method's name.
        ErrorLogger.info(TAG, "getContentsIdFromDownloadId: id = " + itemId) ;
        String idIndex = null;

        Uri downloadUri = Uri.withAppendedPath(ProviderContract.CONTENT_URI,
                "cloudShelf");
        // The item id is quoted as a literal, as in the downloads lookups; for example, 7 becomes
        // '7'.
        String downloadSelection = CloudShelfColumns.DOWNLOAD_ID + "='" +
                itemId + "'";
        String[] downloadProjection = new String[] {
                CloudShelfColumns.CONTENTS_ID};
        Cursor cur = null;

        try {
            cur =
                    contentResolver.query(downloadUri, downloadProjection,
                            downloadSelection, null, null);

        } catch (Exception e) {
            ErrorLogger.error(TAG, "Exception = " + e);
            throw new ContentsDownloadController.MappingException(
                    "downloadID is " + itemId);
        }
        if (cur == null) {
            ErrorLogger.warn(TAG, "cur == null");
            throw new ContentsDownloadController.MappingException(
                    "downloadID is " + itemId);
        }

        int count = cur.getCount();
        if (count != 1) {
            ErrorLogger.debug(TAG, "getDownloadItem: count != 1: count = "
                  + count);
            cur.close();
            throw new ContentsDownloadController.MappingException(
                    "downloadID is " + itemId);
        }
        //カラムインデックス取得
        int columnIndex = cur.getColumnIndex(CloudShelfColumns.CONTENTS_ID);
        if (cur.moveToFirst()) {
            idIndex = cur.getString(columnIndex);
        }
        cur.close();

        return idIndex;
    }

    /**
     * クラウド本棚から指定されたコンテンツIDに対するDLIDを取得する.
     *
     * @param contentsId コンテンツID
     * @return ダウンロードID
     * @throws ContentsDownloadController.MappingException .
     */
    public int getCloudShelfDownloadId(String contentsId) throws ContentsDownloadController.MappingException {
        // Reverse of getCloudShelfContentsId: maps a contents id to its cloud-shelf download id,
        // and throws MappingException unless exactly one row matches.
        ErrorLogger.info(TAG, "getDownloadIdFromContentsId: id = " + contentsId) ;
        int idIndex = -1;

        Uri downloadUri = Uri.withAppendedPath(ProviderContract.CONTENT_URI,
                "cloudShelf");
        // Quotes are doubled as in getDownloadIdFromContentsId, so a contents id containing '
        // still forms one literal.
        String downloadSelection = CloudShelfColumns.CONTENTS_ID + "='" +
                String.valueOf(contentsId).replace("'", "''") + "'";
        String[] downloadProjection = new String[] {
                CloudShelfColumns.DOWNLOAD_ID};
        Cursor cur = null;

        try {
            cur =
                    contentResolver.query(downloadUri, downloadProjection,
                            downloadSelection, null, null);

        } catch (Exception e) {
            ErrorLogger.error(TAG, "Exception = " + e);
            throw new ContentsDownloadController.MappingException(
                    "contentsID is " + contentsId);
        }
        if (cur == null) {
            ErrorLogger.warn(TAG, "cur == null");
            throw new ContentsDownloadController.MappingException(
                    "contentsID is " + contentsId);
        }

        int count = cur.getCount();
        if (count != 1) {
            ErrorLogger.debug(TAG, "getDownloadIdFromContentsId: count != 1: count = "
                  + count);
            cur.close();
            throw new ContentsDownloadController.MappingException(
                    "contentsID is " + contentsId);
        }
        //カラムインデックス取得
        int columnIndex = cur.getColumnIndex(DownloadColumns.DOWNLOAD_ID);

        if (cur.moveToFirst()) {
            idIndex = cur.getInt(columnIndex);
        }
        cur.close();

        return idIndex;
    }
}
