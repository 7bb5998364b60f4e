package jp.co.welrirel.exapps.thumbnailview.gallery.port;

import android.graphics.Bitmap;

/**
 * Variant for single-cell rows: completion is index 0 of the last row.
 */
class PortSingleBitmapPostRunnable implements Runnable {
    final Bitmap bitmap;
    final PortSingleBitmapCallback outer;

    PortSingleBitmapPostRunnable(PortSingleBitmapCallback outerIn, Bitmap bitmapIn) {
        this.outer = outerIn;
        this.bitmap = bitmapIn;
    }

    @Override
    public void run() {
        outer.outer.setCellBitmap(outer.cell, bitmap, outer.index);
        // There is no count here, so index 0 stands for the row's only cell.
        if (outer.outer.rowIndex == outer.outer.outer.rowCount - 1 && outer.index == 0) {
            outer.outer.outer.host.showDeferred();
        }
    }
}
