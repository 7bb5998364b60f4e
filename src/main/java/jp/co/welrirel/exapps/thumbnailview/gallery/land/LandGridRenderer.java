/*
 * Keeps one LandRowLoader per on-screen column of a horizontally scrolling grid, in a SparseArray
 * keyed by column index, and draws from them. setVisibleRange and requestItem create the loaders,
 * and each loader's start queues one ImageLoader load per cell. Each arriving bitmap comes back
 * through setCellBitmap, which stores it in the cell's slot and posts the invalidator on the main
 * handler, so draw can paint the stored bitmaps. Loaders that leave the range, and all of them on
 * release, cancel their loads and recycle their bitmaps; the released and dropped flags make late
 * arrivals recycle their bitmap instead of storing it.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery.land;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.SparseArray;

import jp.co.welrirel.exapps.thumbnailview.gallery.ImageLoader;
import jp.co.welrirel.exapps.thumbnailview.gallery.base.ThumbnailDataSource;
import jp.co.welrirel.exapps.thumbnailview.gallery.base.ThumbnailEntry;

/**
 * Loads the thumbnails of the visible on-screen columns of a {@link ThumbnailViewLand} through the
 * {@link ImageLoader} and draws them. The grid is column-major: a "row" here is one on-screen
 * column holding {@code columns} cells stacked vertically. Columns that leave the visible range
 * drop their bitmaps.
 */
class LandGridRenderer {
    /**
     * Read by LandRowLoader: setCellBitmap posts the invalidator through mainHandler.
     */
    final Handler mainHandler;
    final ThumbnailViewLand host;
    final int rowCount;

    private final Runnable invalidator;
    private final ThumbnailDataSource source;
    private final ImageLoader imageLoader;
    private final ThumbnailViewLand.CellMetrics cellSize;
    private final int columns;
    private final int rowHeight;
    private final int leadingOffset;
    private final int itemCount;
    private final SparseArray<LandRowLoader> rows = new SparseArray<LandRowLoader>();
    private boolean released = false;

    LandGridRenderer(Handler mainHandler, Runnable invalidator, ThumbnailDataSource source,
            ImageLoader imageLoader, ThumbnailViewLand host, ThumbnailViewLand.CellMetrics cellSize,
            int columns, int height, int rowHeight, int leadingOffset) {
        this.mainHandler = mainHandler;
        this.invalidator = invalidator;
        this.source = source;
        this.imageLoader = imageLoader;
        this.host = host;
        this.cellSize = cellSize;
        // At least 1, so the divisions by columns here and in requestItem never divide by zero.
        this.columns = Math.max(columns, 1);
        this.rowHeight = rowHeight;
        this.leadingOffset = leadingOffset;
        this.itemCount = source.getCount();
        // Ceiling division: 10 items in 4-cell columns give (10 + 3) / 4 = 3 columns, the last
        // holding 2 cells; 0 items give 0 columns.
        this.rowCount = (itemCount + this.columns - 1) / this.columns;
    }

    /** Keeps on-screen columns first (inclusive) to last (exclusive) loaded and drops the others. */
    void setVisibleRange(int first, int last) {
        if (released) {
            return;
        }
        // Walks backwards because removeAt shifts the later entries down; a forward walk would
        // skip the entry after each removal.
        for (int i = rows.size() - 1; i >= 0; i--) {
            int row = rows.keyAt(i);
            if (row < first || row >= last) {
                rows.valueAt(i).release();
                rows.removeAt(i);
            }
        }
        // Columns kept from the previous call keep their loader and pending loads; only new
        // columns get one. last - 1, the last visible column, is what start receives.
        for (int row = first; row < last; row++) {
            if (rows.get(row) == null) {
                LandRowLoader loader = new LandRowLoader(this, row);
                rows.put(row, loader);
                loader.start(last - 1);
            }
        }
    }

    /** Loads the on-screen column holding the thumbnail at index. */
    void requestItem(int index) {
        int row = index / columns;
        // Out-of-range columns and columns that already have a loader are ignored, so repeated
        // requests never queue a column twice.
        if (released || row < 0 || row >= rowCount || rows.get(row) != null) {
            return;
        }
        LandRowLoader loader = new LandRowLoader(this, row);
        rows.put(row, loader);
        // -1 makes start use the plain LandBitmapCallback for every cell.
        loader.start(-1);
    }

    /** Draws the loaded thumbnails of the columns in the viewport. */
    void draw(Canvas canvas, int width, int height, int scrollX) {
        // Columns sit side by side: with leadingOffset 0, leftPadding 8 and cellWidth 100 the
        // stride is 108, so column 3 starts at 8 + 3 * 108 = 332. In a viewport at scrollX 400
        // with width 300 it still draws, because its right edge at 440 passes 400.
        int columnStride = cellSize.cellWidth + cellSize.leftPadding;
        for (int i = 0; i < rows.size(); i++) {
            LandRowLoader loader = rows.valueAt(i);
            int left = leadingOffset + cellSize.leftPadding + loader.rowIndex * columnStride;
            if (left > scrollX + width || left + columnStride < scrollX) {
                continue;
            }
            int top = cellSize.topPadding;
            // Cells stack down the column, each gap + rowHeight below the one before; a null entry
            // leaves its slot empty but still advances top.
            for (int slot = 0; slot < loader.cells.length; slot++) {
                if (loader.cells[slot] != null) {
                    host.drawThumbnail(canvas, loader.cells[slot], loader.bitmaps[slot], left, top,
                            cellSize.cellWidth, cellSize.cellHeight);
                }
                top += cellSize.gap + rowHeight;
            }
        }
    }

    /** Cancels the pending loads and drops every bitmap. */
    void release() {
        // Set first, so loads that finish after this see it in setCellBitmap and recycle their
        // bitmaps.
        released = true;
        for (int i = 0; i < rows.size(); i++) {
            rows.valueAt(i).release();
        }
        rows.clear();
        // Drops an invalidation that setCellBitmap has already posted.
        mainHandler.removeCallbacks(invalidator);
    }

    /**
     * One on-screen column of cells: its entries, and their bitmaps as they arrive on the main
     * thread.
     */
    static class LandRowLoader {
        final LandGridRenderer renderer;
        final int rowIndex;
        final ThumbnailEntry[] cells;
        final Bitmap[] bitmaps;
        /**
         * Set by release; bitmaps that arrive afterwards are recycled rather than stored.
         */
        private boolean dropped = false;

        LandRowLoader(LandGridRenderer renderer, int rowIndex) {
            this.renderer = renderer;
            this.rowIndex = rowIndex;
            // Column 2 of 4-cell columns with 10 items starts at 8 and holds min(4, 10 - 8) = 2
            // cells; a column past the end gets 0 cells and loads nothing.
            int start = rowIndex * renderer.columns;
            int count = Math.max(0, Math.min(renderer.columns, renderer.itemCount - start));
            cells = new ThumbnailEntry[count];
            bitmaps = new Bitmap[count];
            for (int i = 0; i < count; i++) {
                // Each slot reads the entry that host.mapIndex gives for its grid position, so the
                // drawn order follows that mapping.
                cells[i] = renderer.source.getEntry(renderer.host.mapIndex(start + i));
            }
        }

        /**
         * Queues the loads of the cells. With lastVisible at or above 0, loading the last cell of
         * that column shows the view; otherwise only the grid's last column does.
         */
        void start(int lastVisible) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] == null) {
                    continue;
                }
                ImageLoader.BitmapCallback callback = (lastVisible >= 0)
                        ? new LandRangeBitmapCallback(this, cells[i], i, lastVisible, cells.length, lastVisible)
                        : new LandBitmapCallback(this, cells[i], i, cells.length);
                // The last argument is the cell's grid position before mapIndex.
                renderer.imageLoader.load(cells[i], callback, rowIndex * renderer.columns + i);
            }
        }

        /** Runs on the main thread with a loaded bitmap (null if it could not be decoded). */
        void setCellBitmap(ThumbnailEntry cell, Bitmap bitmap, int index) {
            // After release the slot is never written, so draw never sees a bitmap that has been
            // recycled.
            if (dropped || renderer.released) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                return;
            }
            // A null bitmap is stored as it is, and draw still passes it to drawThumbnail.
            bitmaps[index] = bitmap;
            renderer.mainHandler.post(renderer.invalidator);
        }

        void release() {
            dropped = true;
            // Cancels every cell, whether it has loaded or not; the nulled slots keep draw away
            // from recycled bitmaps.
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] != null) {
                    renderer.imageLoader.cancel(cells[i]);
                }
                if (bitmaps[i] != null) {
                    bitmaps[i].recycle();
                    bitmaps[i] = null;
                }
            }
        }
    }
}
