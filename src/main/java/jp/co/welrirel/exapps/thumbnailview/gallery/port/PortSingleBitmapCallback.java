/*
 * Forwards one cell's loaded bitmap to the front of the thumbnail loader's handler queue. It
 * carries no row size because the posted runnable only tests whether index is 0.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery.port;

import android.graphics.Bitmap;

import jp.co.welrirel.exapps.thumbnailview.gallery.ImageLoader;
import jp.co.welrirel.exapps.thumbnailview.gallery.base.ThumbnailEntry;

class PortSingleBitmapCallback implements ImageLoader.BitmapCallback {
    final PortThumbnailLoader.PortRowLoader rowLoader;
    final ThumbnailEntry cell;
    final int index;

    PortSingleBitmapCallback(PortThumbnailLoader.PortRowLoader rowLoaderIn, ThumbnailEntry cellIn, int indexIn) {
        this.rowLoader = rowLoaderIn;
        this.cell = cellIn;
        this.index = indexIn;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmapIn) {
        rowLoader.thumbnailLoader.mainHandler.postAtFrontOfQueue(new PortSingleBitmapPostRunnable(this, bitmapIn));
    }
}
