package jp.co.welrirel.exapps.thumbnailview.gallery.port;

import android.graphics.Bitmap;

/**
 * Main-thread step for portrait cells; notifyLoaded fires only for the last index of the last row.
 */
class PortBitmapPostRunnable implements Runnable {
    final Bitmap bitmap;
    final PortBitmapCallback outer;

    PortBitmapPostRunnable(PortBitmapCallback outerIn, Bitmap bitmapIn) {
        this.outer = outerIn;
        this.bitmap = bitmapIn;
    }

    @Override
    public void run() {
        outer.outer.setCellBitmap(outer.cell, bitmap, outer.index);
        // A row with count cells completes at index count - 1, and only in row rowCount - 1.
        if (outer.outer.rowIndex == outer.outer.outer.rowCount - 1 && outer.index == outer.count - 1) {
            outer.outer.outer.host.showDeferred();
        }
    }
}
