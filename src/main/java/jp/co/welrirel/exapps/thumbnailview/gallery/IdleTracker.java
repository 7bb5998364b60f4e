/*
 * Sends a single onIdle to the current viewport listener after each setViewport. The loader thread
 * polls hasPendingWork and calls runIdleTask when its queue drains, and release cancels any notice
 * still owed.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery;

import jp.co.welrirel.exapps.thumbnailview.gallery.base.ThumbnailDataSource;

/**
 * Idle work of the {@link ImageLoader} thread: after the viewport changes, the listener is told
 * once that the loader has gone idle.
 */
class IdleTracker {
    private ThumbnailDataSource source;
    private ImageLoader.ViewportListener listener;
    private boolean pending;

    synchronized void setViewport(ThumbnailDataSource source, ImageLoader.ViewportListener listener) {
        this.source = source;
        this.listener = listener;
        // A notice is owed only when both a source and a listener are set; passing null for either
        // clears it.
        pending = (source != null && listener != null);
    }

    synchronized boolean hasPendingWork() {
        return pending;
    }

    /** Runs on the loader thread when its queue is empty. */
    void runIdleTask() {
        ImageLoader.ViewportListener target;
        synchronized (this) {
            if (!pending) {
                return;
            }
            // The flag is cleared and the listener captured under the lock, and the callback runs
            // outside it. The listener can therefore call setViewport without deadlock, which
            // queues one more notice for the next idle.
            pending = false;
            target = listener;
        }
        target.onIdle();
    }

    synchronized void release() {
        source = null;
        listener = null;
        pending = false;
    }
}
