/*
 * Runs on the thumbnail loader's handler to set one cell's bitmap. When that cell is index 0 of
 * the loader's last row, it calls showDeferred on the host.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery.port;

import android.graphics.Bitmap;

class PortSingleBitmapPostRunnable implements Runnable {
    final Bitmap bitmap;
    final PortSingleBitmapCallback callback;

    PortSingleBitmapPostRunnable(PortSingleBitmapCallback callbackIn, Bitmap bitmapIn) {
        this.callback = callbackIn;
        this.bitmap = bitmapIn;
    }

    @Override
    public void run() {
        callback.rowLoader.setCellBitmap(callback.cell, bitmap, callback.index);
        // The check uses index 0 rather than count - 1, because this callback keeps no row size.
        if (callback.rowLoader.rowIndex == callback.rowLoader.thumbnailLoader.rowCount - 1 && callback.index == 0) {
            callback.rowLoader.thumbnailLoader.host.showDeferred();
        }
    }
}
