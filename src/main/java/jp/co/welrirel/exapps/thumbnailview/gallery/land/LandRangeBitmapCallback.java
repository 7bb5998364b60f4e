/*
 * Hands one cell's loaded bitmap, with its row loader, index and row size, to the renderer's
 * handler when a range of rows is being loaded.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery.land;

import android.graphics.Bitmap;

import jp.co.welrirel.exapps.thumbnailview.gallery.ImageLoader;
import jp.co.welrirel.exapps.thumbnailview.gallery.base.ThumbnailEntry;

class LandRangeBitmapCallback implements ImageLoader.BitmapCallback {
    final LandGridRenderer.LandRowLoader rowLoader;
    final ThumbnailEntry cell;
    final int index;
    /**
     * rowEnd is the closing row checked when the host is not animating. rowEndScrolling, declared
     * below, is checked while it is animating.
     */
    final int rowEnd;
    final int count;
    final int rowEndScrolling;

    LandRangeBitmapCallback(LandGridRenderer.LandRowLoader rowLoaderIn, ThumbnailEntry cellIn, int indexIn, int rowEndIn, int countIn, int rowEndScrollingIn) {
        this.rowLoader = rowLoaderIn;
        this.cell = cellIn;
        this.index = indexIn;
        this.rowEnd = rowEndIn;
        this.count = countIn;
        this.rowEndScrolling = rowEndScrollingIn;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmapIn) {
        // The runnable is queued ahead of other handler work.
        rowLoader.renderer.mainHandler.postAtFrontOfQueue(new LandRangeBitmapPostRunnable(this, bitmapIn));
    }
}
