/*
 * Keeps one PortRowLoader per row of a vertically scrolling grid, in a SparseArray keyed by row
 * index, and draws them with captions. setVisibleRows, and load for a single item, create each
 * row's loader once. Its start queues one ImageLoader load per cell, and each bitmap comes back
 * through setCellBitmap, which stores it in the cell's slot and posts invalidateTask on
 * mainHandler. Rows are never dropped while scrolling: every row stays loaded until release
 * cancels the loads and recycles the bitmaps, after which any late arrival is recycled.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery.port;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.SparseArray;

import jp.co.welrirel.exapps.thumbnailview.gallery.ImageLoader;
import jp.co.welrirel.exapps.thumbnailview.gallery.base.ThumbnailDataSource;
import jp.co.welrirel.exapps.thumbnailview.gallery.base.ThumbnailEntry;

/**
 * Loads the thumbnails of a {@link ThumbnailViewPort}, row by row and the visible rows first,
 * through the {@link ImageLoader}, and draws those in the viewport with their captions.
 */
class PortThumbnailLoader {
    final Handler mainHandler;
    final ThumbnailViewPort host;
    final int rowCount;

    private final Runnable invalidateTask;
    private final ThumbnailDataSource source;
    private final ImageLoader imageLoader;
    private final ThumbnailViewPort.CellLayout cellSize;
    private final int columns;
    private final int itemCount;
    private final SparseArray<PortRowLoader> rows = new SparseArray<PortRowLoader>();
    private final Paint captionPaint = new Paint();
    private boolean released = false;

    PortThumbnailLoader(Handler mainHandler, Runnable invalidateTask, ThumbnailDataSource source,
            ImageLoader imageLoader, ThumbnailViewPort host, ThumbnailViewPort.CellLayout cellSize,
            int columns, int width) {
        this.mainHandler = mainHandler;
        this.invalidateTask = invalidateTask;
        this.source = source;
        this.imageLoader = imageLoader;
        this.host = host;
        this.cellSize = cellSize;
        // At least 1, so index / columns and the row count never divide by zero.
        this.columns = Math.max(columns, 1);
        this.itemCount = source.getCount();
        // Ceiling division: 7 items in rows of 3 give (7 + 2) / 3 = 3 rows, the last holding one
        // item.
        this.rowCount = (itemCount + this.columns - 1) / this.columns;
        captionPaint.setAntiAlias(true);
        captionPaint.setColor(0xffffffff);
        // The caption text size is half of topMargin; with topMargin 40 the text is 20 pixels.
        captionPaint.setTextSize(cellSize.topMargin / 2f);
    }

    /**
     * Queues every row once, the visible rows first (first inclusive, last exclusive). The view
     * stays hidden until the last row has been tried, so no row is skipped.
     */
    void setVisibleRows(int first, int last) {
        // Once every row has a loader there is nothing left to queue, so repeated scroll calls
        // return at once.
        if (released || rows.size() == rowCount) {
            return;
        }
        // load takes an item index, so each row is passed as its first item: with 3 columns, rows
        // 5 to 7 become indices 15, 18 and 21.
        for (int row = first; row < last; row++) {
            load(row * columns);
        }
        // The second pass queues the remaining rows in order from row 0; load skips the rows the
        // first pass already queued.
        for (int row = 0; row < rowCount; row++) {
            load(row * columns);
        }
    }

    /** Loads the row holding the thumbnail at index, unless it is loaded already. */
    void load(int index) {
        int row = index / columns;
        // Out-of-range rows and rows that already have a loader are ignored, so each row is loaded
        // at most once until release.
        if (released || row < 0 || row >= rowCount || rows.get(row) != null) {
            return;
        }
        PortRowLoader loader = new PortRowLoader(this, row);
        rows.put(row, loader);
        loader.start();
    }

    /** Draws the loaded thumbnails of the rows in the viewport. */
    void draw(Canvas canvas, int width, int height, int scrollY) {
        // Rows run top to bottom: with cellHeight 200 and topMargin 40 each row is 240 high and
        // row 4 starts at 960. At scrollY 1000 with height 800 it still draws, because its bottom
        // at 1200 passes 1000.
        int rowHeight = cellSize.cellHeight + cellSize.topMargin;
        for (int i = 0; i < rows.size(); i++) {
            PortRowLoader loader = rows.valueAt(i);
            int top = loader.rowIndex * rowHeight;
            if (top > scrollY + height || top + rowHeight < scrollY) {
                continue;
            }
            // Cells run left to right, each cellWidth + horizontalGap further on; a null entry
            // leaves a gap in its slot.
            int left = cellSize.leftMargin;
            for (int column = 0; column < loader.cells.length; column++) {
                ThumbnailEntry entry = loader.cells[column];
                if (entry != null) {
                    host.drawCell(canvas, entry, loader.bitmaps[column], left, top,
                            cellSize.cellWidth, cellSize.cellHeight);
                    drawCaption(canvas, entry, left, top);
                }
                left += cellSize.cellWidth + cellSize.horizontalGap;
            }
        }
    }

    private void drawCaption(Canvas canvas, ThumbnailEntry entry, int left, int top) {
        String title = entry.getTitle();
        // A missing or empty title draws no caption.
        if (title == null || title.length() == 0) {
            return;
        }
        title = title.replace(ThumbnailEntry.SEPARATOR_CHAR, " ");
        // Centred over the cell. A title wider than the cell would start left of it, so x is
        // clamped to the cell's left edge and the text runs past the right edge instead.
        float x = left + (cellSize.cellWidth - captionPaint.measureText(title)) / 2f;
        // The baseline sits descent above top + labelHeight, so the descenders end exactly at
        // labelHeight.
        canvas.drawText(title, Math.max(x, left), top + host.labelHeight - captionPaint.descent(),
                captionPaint);
    }

    /** Cancels the pending loads and drops every bitmap. */
    void release() {
        // Set first, so loads that finish later are recycled in setCellBitmap rather than stored.
        released = true;
        for (int i = 0; i < rows.size(); i++) {
            rows.valueAt(i).release();
        }
        rows.clear();
        // Drops an invalidation that has already been posted.
        mainHandler.removeCallbacks(invalidateTask);
    }

    /**
     * One row of cells: its entries, and their bitmaps as they arrive on the main thread.
     */
    static class PortRowLoader {
        final PortThumbnailLoader thumbnailLoader;
        final int rowIndex;
        final ThumbnailEntry[] cells;
        final Bitmap[] bitmaps;
        /**
         * Set by release; bitmaps that arrive afterwards are recycled.
         */
        private boolean dropped = false;

        PortRowLoader(PortThumbnailLoader thumbnailLoader, int rowIndex) {
            this.thumbnailLoader = thumbnailLoader;
            this.rowIndex = rowIndex;
            int start = rowIndex * thumbnailLoader.columns;
            // Row 2 of 3 columns with 7 items starts at 6 and holds min(3, 1) = 1 cell; rows past
            // the end get 0 cells.
            int count = Math.max(0, Math.min(thumbnailLoader.columns, thumbnailLoader.itemCount - start));
            // Only rows that have items are widened, so a row past the end stays empty.
            if (count > 0 && thumbnailLoader.host.isReversed()) {
                // A mirrored partial row keeps its items in the right-hand slots.
                count = thumbnailLoader.columns;
            }
            cells = new ThumbnailEntry[count];
            bitmaps = new Bitmap[count];
            for (int i = 0; i < count; i++) {
                int index = start + i;
                // In a reversed grid, slot i reads the item that mapReversedIndex assigns to grid
                // position start + i.
                if (thumbnailLoader.host.isReversed()) {
                    index = thumbnailLoader.host.mapReversedIndex(index);
                }
                cells[i] = thumbnailLoader.source.getEntry(index);
            }
        }

        void start() {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] == null) {
                    continue;
                }
                // One-cell rows get PortSingleBitmapCallback. A reversed row always has columns
                // slots, so for a reversed grid this happens only with one column.
                ImageLoader.BitmapCallback callback = (cells.length == 1)
                        ? new PortSingleBitmapCallback(this, cells[i], i)
                        : new PortBitmapCallback(this, cells[i], i, cells.length);
                // The last argument is the cell's grid position before any reversal.
                thumbnailLoader.imageLoader.load(cells[i], callback, rowIndex * thumbnailLoader.columns + i);
            }
        }

        /** Runs on the main thread with a loaded bitmap (null if it could not be decoded). */
        void setCellBitmap(ThumbnailEntry cell, Bitmap bitmap, int index) {
            // After release the slot is never written, so draw never reaches a recycled bitmap.
            if (dropped || thumbnailLoader.released) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                return;
            }
            // A null bitmap is stored as it is and handed to drawCell.
            bitmaps[index] = bitmap;
            thumbnailLoader.mainHandler.post(thumbnailLoader.invalidateTask);
        }

        void release() {
            dropped = true;
            // Cancels every cell's load, finished or not, and nulls each recycled slot.
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] != null) {
                    thumbnailLoader.imageLoader.cancel(cells[i]);
                }
                if (bitmaps[i] != null) {
                    bitmaps[i].recycle();
                    bitmaps[i] = null;
                }
            }
        }
    }
}
