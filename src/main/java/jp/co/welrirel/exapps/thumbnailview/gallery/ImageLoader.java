/*
 * Loads thumbnails on one background thread, which takes requests from a first-in-first-out queue,
 * calls each entry's getThumbnail and passes the bitmap to the request's callback on that same
 * thread. pendingRequests is both the queue and the monitor. load, cancel, cancelAll,
 * updateViewport and shutdown lock it and notify to wake the thread. When the queue is empty, the
 * thread sleeps, or runs IdleTracker tasks when it reports pending work, but only once a second
 * has passed since the last load. shutdown stops and joins the thread and then releases
 * IdleTracker.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.ArrayList;

import jp.co.welrirel.exapps.thumbnailview.gallery.base.ThumbnailDataSource;
import jp.co.welrirel.exapps.thumbnailview.gallery.base.ThumbnailEntry;

import app.log.Logger;

/**
 * サムネイル画像をバックグラウンドスレッドでロードするクラス。
 */

public class ImageLoader {
    private static final String TAG = "ImageLoader";

    /**
     * ロードしたビットマップを受け取るコールバック。
     */
    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * The index travels with the request so cancelAll can report which positions were dropped. The
     * callback may be null.
     */
    private static class LoadRequest {
        ThumbnailEntry image;
        BitmapCallback callback;
        int index;

        LoadRequest(ThumbnailEntry image, BitmapCallback callback, int index) {
            this.image = image;
            this.callback = callback;
            this.index = index;
        }
    }

    private class LoaderRunnable implements Runnable {
        private static final long NANOS_PER_SECOND = 1000L * 1000 * 1000;
        private static final int NANOS_PER_MILLI = 1000 * 1000;

        /**
         * Set when the runnable is built and updated after each completed load. Idle work waits
         * until one second has passed since then.
         */
        private long lastRunNanos = System.nanoTime();

        @Override
        public void run() {
            while (true) {
                LoadRequest request = null;

                // Only queue access happens under the lock. Decoding and the callback run outside
                // it, so load and cancel do not wait on a decode.
                synchronized (pendingRequests) {
                    // shutdown sets this flag and then notifies under the lock, so a waiting
                    // thread wakes, sees it here and leaves the loop.
                    if (stopped) {
                        break;
                    } else if (!pendingRequests.isEmpty()) {
                        // 実行キューからリクエストを取り出す。
                        request = pendingRequests.remove(0);
                    } else if (!idleTracker.hasPendingWork()) {
                        // 実行するリクエストが無いので待機
                        try {
                            // Waits until load, updateViewport or shutdown notifies. After an
                            // interrupt, the loop simply re-checks its state.
                            pendingRequests.wait();
                        } catch (InterruptedException e) {
                            Logger.logThrowable(TAG, e, "ignore the exception");
                        }

                        continue;
                    } else {
                        // アイドル状態について実行する

                        long now = System.nanoTime();
                        // Example: if the last load finished 300 ms ago, waitNano is 1e9 - 3e8 =
                        // 7e8 and the thread waits 700 ms. If less than 1 ms remains, waitMillis
                        // is 0 and control falls through with no request, so the idle task runs.
                        long waitNano = NANOS_PER_SECOND - (now - lastRunNanos);
                        long waitMillis = waitNano / NANOS_PER_MILLI;

                        if (waitMillis > 0) {
                            // 一定の待ち時間が有る場合はまだ実行しない
                            try {
                                pendingRequests.wait(waitMillis);
                            } catch (InterruptedException e) {
                                Logger.logErrorWithThrowable(TAG, e, "ignore the exception");
                            }

                            continue;
                        }
                    }
                }

                // アイドル時の処理を実行
                if (request == null) {
                    // Runs outside the lock. lastRunNanos is not updated here, so idle tasks may
                    // run back to back while hasPendingWork stays true.
                    idleTracker.runIdleTask();
                    continue;
                }

                // This runs on the loader thread, so the callback must hand its result to the UI
                // thread itself if needed.
                Bitmap bitmap = request.image.getThumbnail();

                if (request.callback != null) {
                    request.callback.onBitmapLoaded(bitmap);
                }

                lastRunNanos = System.nanoTime();
            }
        }
    }

    private final ArrayList<LoadRequest> pendingRequests = new ArrayList<LoadRequest>();
    private boolean stopped; // stop the loading thread
    private Thread loaderThread;
    private IdleTracker idleTracker = new IdleTracker();

    public ImageLoader(Handler handler) {
        startThread();
    }

    /**
     * Matches by identity, not equals, and returns only the first match. The caller must hold the
     * pendingRequests lock.
     */
    private int indexOf(ThumbnailEntry image) {
        for (int i = 0; i < pendingRequests.size(); ++i) {
            if (pendingRequests.get(i).image == image) {
                return i;
            }
        }

        return -1;
    }

    /**
     * A no-op while a thread exists. shutdown clears loaderThread so a later load can start a
     * fresh one.
     */
    private void startThread() {
        if (loaderThread != null) {
            return;
        }

        this.stopped = false;
        Thread t = new Thread(new LoaderRunnable());

        t.setName("image-loader");
        loaderThread = t;
        t.start();
    }

    /**
     * 指定されたリクエストをキャンセルします。
     * 
     * @param image
     *            画像
     * @return リクエストが存在してキャンセルに成功した場合はtrue、存在しない場合はfalse
     */
    public boolean cancel(ThumbnailEntry image) {
        // Only the first queued request for the entry is removed. A request the thread has already
        // taken cannot be cancelled and gives false.
        synchronized (pendingRequests) {
            int i = indexOf(image);

            if (i < 0) {
                return false;
            }

            pendingRequests.remove(i);
        }

        return true;
    }

    /**
     * Cancel all the loading requests.
     * 
     * @return キャンセルしたリクエストのindex
     */
    public int[] cancelAll() {
        // The indices come back in queue order, and the array is empty when nothing is queued.
        synchronized (pendingRequests) {
            int[] indices = new int[pendingRequests.size()];

            for (int i = 0; i < indices.length; ++i) {
                indices[i] = pendingRequests.get(i).index;
            }

            pendingRequests.clear();
            return indices;
        }
    }

    /**
     * Requests are not merged, so loading the same entry twice queues it twice.
     */
    public void load(ThumbnailEntry image, BitmapCallback callback, int index) {
        if (loaderThread == null) {
            startThread();
        }

        synchronized (pendingRequests) {
            // リクエストを追加してロードスレッドを起こす
            pendingRequests.add(new LoadRequest(image, callback, index));

            pendingRequests.notifyAll();
        }
    }

    /**
     * The notify makes a waiting thread re-check hasPendingWork against the new viewport.
     */
    public void updateViewport(ThumbnailDataSource source, ViewportListener listener) {
        idleTracker.setViewport(source, listener);

        synchronized (pendingRequests) {
            pendingRequests.notifyAll();
        }
    }

    /**
     * The sequence is: set stop, wake the thread, cancel its current decode, join it, then release
     * idle resources. If join is interrupted, loaderThread stays set, and releaseResources still
     * runs.
     */
    public void shutdown() {
        this.stopped = true;

        synchronized (pendingRequests) {
            pendingRequests.notifyAll();
        }

        Thread thread = this.loaderThread;

        if (null != thread) {
            try {
                // スレッドのデコード処理を中断します。
                BitmapDecoder.getInstance().cancel(thread);

                // スレッドの終了を待機します。
                thread.join();
                loaderThread = null;
            } catch (InterruptedException ex) {
                Logger.logErrorWithThrowable(TAG, ex, "ignore the exception");
            }
        }

        releaseResources();
    }

    public void releaseResources() {
        idleTracker.release();
    }

    /**
     * 表示範囲の問い合わせとアイドル状態の通知を受け取るリスナー。
     */
    public interface ViewportListener {
        /**
         * 指定されたインデックスの画像が見えるかを尋ねる。
         * 
         * @param kind
         *            リクエストの種類
         * @param index
         *            画像のインデックス
         * @return 見える場合はtrue
         */
        boolean isVisible(int kind, int index);

        /**
         * ロードスレッドがアイドル状態になったことを通知します。
         */
        void onIdle();
    }
}
