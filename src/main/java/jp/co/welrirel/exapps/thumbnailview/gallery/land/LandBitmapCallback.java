/*
 * Forwards one grid cell's loaded bitmap to the renderer's handler, keeping the row loader, cell,
 * index and row size that the posted runnable needs.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery.land;

import android.graphics.Bitmap;

import jp.co.welrirel.exapps.thumbnailview.gallery.ImageLoader;
import jp.co.welrirel.exapps.thumbnailview.gallery.base.ThumbnailEntry;

class LandBitmapCallback implements ImageLoader.BitmapCallback {
    final LandGridRenderer.LandRowLoader rowLoader;
    final ThumbnailEntry cell;
    final int index;
    final int count;

    LandBitmapCallback(LandGridRenderer.LandRowLoader rowLoaderIn, ThumbnailEntry cellIn, int indexIn, int countIn) {
        this.rowLoader = rowLoaderIn;
        this.cell = cellIn;
        this.index = indexIn;
        this.count = countIn;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmapIn) {
        // Posting at the front of the queue fills this cell before other work already waiting on
        // that handler.
        rowLoader.renderer.mainHandler.postAtFrontOfQueue(new LandBitmapPostRunnable(this, bitmapIn));
    }
}
