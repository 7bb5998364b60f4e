/*
 * Load progress, completion with a bitmap, result and state callbacks.
 */
package app.viewer.callback;

import android.graphics.Bitmap;

public interface LoadCompleteListener {
    public final static int STATE_IDLE = 0;
    public final static int PROGRESS_MIN = 1000;
    public final static int PROGRESS_MAX = 2000;
    /**
     * PROGRESS_ERROR is 2001, one above PROGRESS_MAX, so it lies outside the 1000 to 2000 range.
     */
    public final static int PROGRESS_ERROR = PROGRESS_MAX + 1;

    public void onProgress(int progress);
    public void onLoadComplete(boolean success, Bitmap bitmap);
    public void onLoadResult(boolean success);
    public int getLoadState();
}
