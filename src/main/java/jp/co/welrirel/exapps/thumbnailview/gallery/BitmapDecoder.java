/*
 * Wraps BitmapFactory in a process-wide singleton that records, per thread, the Options of the
 * decode in progress. A second thread can then cancel that decode mid-run and block all later
 * decodes on the same thread. Both maps use weak thread keys, so their entries disappear once a
 * thread is collected.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.WeakHashMap;

/**
 * Decodes thumbnail bytes and lets another thread cancel the decode running on a given thread.
 */
public class BitmapDecoder {
    private static BitmapDecoder sInstance;

    /** Options of the decode each thread is running, so that it can be cancelled. */
    private final WeakHashMap<Thread, BitmapFactory.Options> running = new WeakHashMap<Thread, BitmapFactory.Options>();

    /** Threads whose decoding was cancelled; they decode nothing more. */
    private final WeakHashMap<Thread, Boolean> cancelled = new WeakHashMap<Thread, Boolean>();

    private BitmapDecoder() {
    }

    public static synchronized BitmapDecoder getInstance() {
        if (sInstance == null) {
            sInstance = new BitmapDecoder();
        }
        return sInstance;
    }

    /**
     * Decodes data with options on the calling thread. Returns null, with options.mCancel set, when
     * the thread has been cancelled.
     */
    public Bitmap decode(byte[] data, BitmapFactory.Options options) {
        Thread thread = Thread.currentThread();
        synchronized (this) {
            // A cancelled thread is refused before any work starts, and the refusal never lapses.
            if (cancelled.containsKey(thread)) {
                options.mCancel = true;
                return null;
            }
            // Registering under the same lock as cancel means one of two things happens: cancel
            // finds these options and aborts the decode, or this check sees the flag first.
            running.put(thread, options);
        }
        try {
            // The decode runs outside the lock, so cancel can reach it while it is in progress.
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } finally {
            synchronized (this) {
                // The entry is removed in finally, so a decode that throws does not leave stale
                // options behind.
                running.remove(thread);
            }
        }
    }

    /** Cancels the decode running on thread and every later one on it. */
    public synchronized void cancel(Thread thread) {
        // The flag is recorded even when nothing is running, so the thread's next decode is
        // refused.
        cancelled.put(thread, Boolean.TRUE);
        BitmapFactory.Options options = running.get(thread);
        if (options != null) {
            options.requestCancelDecode();
        }
    }
}
