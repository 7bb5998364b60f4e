/*
 * Runs on the renderer's handler to set one cell's bitmap, then calls ensureShown when the last
 * cell of the range's closing row is set. The closing row depends on whether the host is
 * animating.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery.land;

import android.graphics.Bitmap;

class LandRangeBitmapPostRunnable implements Runnable {
    final Bitmap bitmap;
    final LandRangeBitmapCallback callback;

    LandRangeBitmapPostRunnable(LandRangeBitmapCallback callbackIn, Bitmap bitmapIn) {
        this.callback = callbackIn;
        this.bitmap = bitmapIn;
    }

    @Override
    public void run() {
        callback.rowLoader.setCellBitmap(callback.cell, bitmap, callback.index);
        if (!callback.rowLoader.renderer.host.animating) {
            // For example, when not animating with rowEnd 7 and count 3, only row 7 at index 2
            // fires.
            if (callback.rowLoader.rowIndex == callback.rowEnd && callback.index == callback.count - 1) {
                callback.rowLoader.renderer.host.ensureShown();
            }
        } else if (callback.rowLoader.rowIndex == callback.rowEndScrolling && callback.index == callback.count - 1) {
            callback.rowLoader.renderer.host.ensureShown();
        }
    }
}
