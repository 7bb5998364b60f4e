package jp.co.welrirel.exapps.thumbnailview.gallery.land;

import android.graphics.Bitmap;

/**
 * Sets the cell bitmap on the main thread, then picks the end row by the host's scrolling flag
 * before notifying.
 */
class LandRangeBitmapPostRunnable implements Runnable {
    final Bitmap bitmap;
    final LandRangeBitmapCallback outer;

    LandRangeBitmapPostRunnable(LandRangeBitmapCallback outerIn, Bitmap bitmapIn) {
        this.outer = outerIn;
        this.bitmap = bitmapIn;
    }

    @Override
    public void run() {
        outer.outer.setCellBitmap(outer.cell, bitmap, outer.index);
        // When not scrolling the range ends at rowEnd, and while scrolling it ends at
        // rowEndScrolling; in either case only the last index notifies.
        if (!outer.outer.outer.host.animating) {
            if (outer.outer.rowIndex == outer.rowEnd && outer.index == outer.count - 1) {
                outer.outer.outer.host.ensureShown();
            }
        } else if (outer.outer.rowIndex == outer.rowEndScrolling && outer.index == outer.count - 1) {
            outer.outer.outer.host.ensureShown();
        }
    }
}
