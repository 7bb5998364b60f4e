package jp.co.welrirel.exapps.thumbnailview.gallery.land;

import android.graphics.Bitmap;

/**
 * Runs on the main thread after a cell's bitmap loads; fires notifyLoaded only for the last cell
 * of the last row.
 */
class LandBitmapPostRunnable implements Runnable {
    final Bitmap bitmap;
    final LandBitmapCallback outer;

    LandBitmapPostRunnable(LandBitmapCallback outerIn, Bitmap bitmapIn) {
        this.outer = outerIn;
        this.bitmap = bitmapIn;
    }

    @Override
    public void run() {
        outer.outer.setCellBitmap(outer.cell, bitmap, outer.index);
        // Only the final index of row rowCount - 1 signals completion, so earlier rows never
        // notify.
        if (outer.outer.rowIndex == outer.outer.outer.rowCount - 1 && outer.index == outer.count - 1) {
            outer.outer.outer.host.ensureShown();
        }
    }
}
