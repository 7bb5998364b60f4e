/*
 * Collects download requests sent to this service and hands them to the download API once the API
 * reports ready. onStart appends each intent's parcelable list to pending and calls
 * flushDownloads. flushDownloads does nothing until SyncListener.onFinish sets ready; then it
 * registers every queued item, empties the list, starts downloading and stops the service.
 * onCreate binds the API and creates pending, and onDestroy unbinds it.
 */
package jp.co.welrirel.bsfw.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.bsfw.serversync.apis.SCDownloadApi;
import jp.co.welrirel.bsfw.serversync.apis.ServerSyncListener;

/**
 * 受け取ったダウンロード要求をダウンロードリストへ登録するService.
 */
public class SchemeHandleService extends Service {

    static final private String TAG = SchemeReceiverActivity.class.getSimpleName();

    private SCDownloadApi syncApi;
    private boolean ready = false;
    private List<DownloadContentInfo> pending = null;

    /** ダウンロードリスト登録時のフラグ指定(trueで1、falseで0) */
    private boolean cancelAll = false;

    /**
     * ダウンロードAPIからの通知を受けるリスナ
     */
    private class SyncListener implements ServerSyncListener {
        @Override
        public void onStart2() {
            // Marks the API as not ready, so requests that arrive meanwhile stay queued.
            ready = false;
        }

        @Override
        public void onFinish() {
            // Sets ready and flushes anything queued before it.
            ready = true;
            flushDownloads();
        }

        @Override
        public void onError(int errorNum) {
        }

        @Override
        public void onItemsAdded(int[] itemsIds) {
        }

        @Override
        public void onItemReady(String contentId) {
        }

        @Override
        public void onStop2() {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onStateChanged(int newState) {
        }

        @Override
        public void onProgress(int progress, int max) {
        }

        @Override
        public void onItemRemoved(String contentId) {
        }

        @Override
        public void onReset() {
        }

        @Override
        public void onPaused(int paused, int max) {
        }

        @Override
        public void onItemsRemoved(int[] itemsIds) {
        }

        @Override
        public void onAction(int action) {
        }

        @Override
        public void onItemDone(String contentId) {
        }
    }

    private void flushDownloads() {
        if (ready == false)
            return;

        // pending is locked so that onStart cannot add items while they are being registered and
        // cleared.
        synchronized (pending) {
            int sz;
            sz = pending.size();

            // One flag value applies to every queued item and comes from the latest start intent.
            // Example: if an intent with true is queued and another with false arrives before
            // ready, both items are added with flag 0.
            int flags = cancelAll ? 1 : 0;
            for (int i = 0; i < sz; ++i) {
                DownloadContentInfo d = pending.get(i);
                syncApi.addDownloadListWithFuncFlag(d.alt, d.category, d.contentId, d.ticketUrl,
                        d.contentUrl, d.checksum, d.thumbnailUrl, d.bookinfoUrl, d.network,
                        d.ackUrl, null, null, flags);
            }
            pending.removeAll(pending);
        }
        // startDownload and stopSelf run even when nothing was queued. Stopping leads to
        // onDestroy, which unbinds the API.
        syncApi.startDownload();
        stopSelf();
    }

    @Override
    public void onCreate() {
        syncApi = new SCDownloadApi(this);
        syncApi.setListener(new SyncListener());
        syncApi.bindService();

        pending = new ArrayList<DownloadContentInfo>();

        try {
            // An IllegalStateException here is caught and ignored, so creation continues.
            CookieManager.getInstance();
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (syncApi != null)
            syncApi.unbindService();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (intent == null)
            return;
        // Each intent overwrites cancelAll; flushDownloads reads it only when it registers items.
        cancelAll = intent.getBooleanExtra(SchemeReceiverActivity.EXTRA_BMARK, false);
        ArrayList<DownloadContentInfo> arr = intent.getParcelableArrayListExtra(
                DownloadContentInfo.EXTRA_DOWNLOAD_LIST);

        synchronized (pending) {
            for (int i = 0; i < arr.size(); ++i) {
                DownloadContentInfo dl = arr.get(i);
                pending.add(dl);
            }
        }
        flushDownloads();
    }
}
