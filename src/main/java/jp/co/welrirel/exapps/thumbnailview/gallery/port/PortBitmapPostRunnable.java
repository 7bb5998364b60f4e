/*
 * Runs on the thumbnail loader's handler to store a bitmap in its cell, and calls showDeferred on
 * the host once the last cell of the last row is set.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery.port;

import android.graphics.Bitmap;

class PortBitmapPostRunnable implements Runnable {
    final Bitmap bitmap;
    final PortBitmapCallback callback;

    PortBitmapPostRunnable(PortBitmapCallback callbackIn, Bitmap bitmapIn) {
        this.callback = callbackIn;
        this.bitmap = bitmapIn;
    }

    @Override
    public void run() {
        callback.rowLoader.setCellBitmap(callback.cell, bitmap, callback.index);
        if (callback.rowLoader.rowIndex == callback.rowLoader.thumbnailLoader.rowCount - 1 && callback.index == callback.count - 1) {
            callback.rowLoader.thumbnailLoader.host.showDeferred();
        }
    }
}
