/*
 * Forwards one row cell's loaded bitmap to the thumbnail loader's handler, keeping the row loader,
 * cell, index and row size that the posted runnable checks.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery.port;

import android.graphics.Bitmap;

import jp.co.welrirel.exapps.thumbnailview.gallery.ImageLoader;
import jp.co.welrirel.exapps.thumbnailview.gallery.base.ThumbnailEntry;

class PortBitmapCallback implements ImageLoader.BitmapCallback {
    final PortThumbnailLoader.PortRowLoader rowLoader;
    final ThumbnailEntry cell;
    final int index;
    final int count;

    PortBitmapCallback(PortThumbnailLoader.PortRowLoader rowLoaderIn, ThumbnailEntry cellIn, int indexIn, int countIn) {
        this.rowLoader = rowLoaderIn;
        this.cell = cellIn;
        this.index = indexIn;
        this.count = countIn;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmapIn) {
        // Posting at the front fills the cell before other messages already queued on that
        // handler.
        rowLoader.thumbnailLoader.mainHandler.postAtFrontOfQueue(new PortBitmapPostRunnable(this, bitmapIn));
    }
}
