/*
 * Runs on the renderer's handler to store one loaded bitmap in its cell, and asks the host to show
 * itself once the last cell of the last row is set.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery.land;

import android.graphics.Bitmap;

class LandBitmapPostRunnable implements Runnable {
    final Bitmap bitmap;
    final LandBitmapCallback callback;

    LandBitmapPostRunnable(LandBitmapCallback callbackIn, Bitmap bitmapIn) {
        this.callback = callbackIn;
        this.bitmap = bitmapIn;
    }

    @Override
    public void run() {
        callback.rowLoader.setCellBitmap(callback.cell, bitmap, callback.index);
        // For example, with rowCount 5 and count 4, only row 4 at index 3 calls ensureShown.
        if (callback.rowLoader.rowIndex == callback.rowLoader.renderer.rowCount - 1 && callback.index == callback.count - 1) {
            callback.rowLoader.renderer.host.ensureShown();
        }
    }
}
