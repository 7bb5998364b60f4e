/*
 * Lays out a table's items on a grid and maps directional keys to item indices. pageCount is the
 * number of items per row, spanCount is the row count subtracted in getMaxScrollRow and halved
 * into centerOffset, and pageIndex holds the last item index; an item's row is index / pageCount
 * and its column is index % pageCount. setGridSize or copyLayoutFrom stores these sizes and then
 * calls updateLayout, which caches totalWidth, itemHeight and centerOffset for getPoint, getRect
 * and the scroll helpers to read. Item centres straddle x = 0, and the scroll helpers count in
 * whole rows of item height plus row gap.
 */
package jp.co.welrirel.exapps.deskapp.engine.sprite.table;

import android.view.KeyEvent;

import jp.co.welrirel.exapps.deskapp.app.sprite.table.GridTableSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.LayoutItem;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.Rect2;
import jp.co.welrirel.lib.display.Vector3;

public class GridLayout extends LayoutItem {
    /**
     * Set by updateLayout to half the height of spanCount rows with their gaps, less
     * AnimatedCamera.dpi. getPoint subtracts it from every y, and getTopOffset and getBottomOffset
     * return it with each sign. Example: height 100, row 20 and spanCount 3 give 170 minus dpi.
     */
    protected float centerOffset;
    protected float itemHeight;
    /**
     * Width of one full row: pageCount item widths plus pageCount - 1 column gaps. Width 100,
     * column 10 and pageCount 3 give 320.
     */
    protected float totalWidth;
    /**
     * Scratch points and the bounds object that getRect fills and returns on every call, so a
     * returned Rect2 changes on the next call and must be copied to be kept.
     */
    private Vector3 firstPoint;
    private Rect2 itemBounds;
    private Vector3 lastPoint;
    
    public GridLayout(final float x, final float y) {
        super(x, y);
        this.firstPoint = new Vector3();
        this.lastPoint = new Vector3();
        this.itemBounds = new Rect2();
    }
    
    @Override
    public boolean isVisible(final int n) {
        // True only in the first column; with pageCount 4 that is indices 0, 4 and 8.
        return n % this.pageCount == 0;
    }
    
    @Override
    public boolean isEnabled(final int n) {
        // True in the last column and for the last item, so a short final row still has a true
        // end.
        return n % this.pageCount == this.pageCount - 1 || n == this.pageIndex;
    }
    
    @Override
    public boolean isSelectable(final int n) {
        // Only first-row items qualify.
        return n < this.pageCount;
    }
    
    /**
     * Moves index by one step for keyCode, where right and left step by one item and up and down
     * step by one row.
     */
    @Override
    public int resolveIndex(final int keyCode, int index) {
        // Right, left and up apply no range check; only down looks at pageIndex.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            ++index;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            --index;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            index -= this.pageCount;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // With pageCount 4 and pageIndex 9, down from 5 gives 9. Down from 6 jumps to 9
            // because row 1 is not the last row, and down from 8 stays at 8.
            final int nextIndex = index + this.pageCount;
            // Moving down past the last item jumps to the final item only when index is not
            // already on the last row; otherwise index stays put.
            if (nextIndex > this.pageIndex) {
                if (!this.hasPage(index)) {index = this.pageIndex;}
            }
            else {index = nextIndex;}
        }
        return index;
    }
    
    public float getTopOffset() {
        return this.centerOffset;
    }
    
    public float getBottomOffset() {
        return -this.centerOffset;
    }
    
    public int getMaxScrollRow() {
        // Last row index plus one, less spanCount, floored at getMinScrollRow. With 10 items and
        // pageCount 4 the rows are 0 to 2, so spanCount 2 gives 1 and spanCount 5 gives 0.
        final int n = this.getPageFor(this.pageIndex) + 1 - this.spanCount;
        if (n < this.getMinScrollRow()) {return this.getMinScrollRow();}
        return n;
    }
    
    public int getMinScrollRow() {
        return 0;
    }
    
    public int getRowIndex(final float n) {
        // One row pitch is item height plus row gap.
        return Math.round(n / (super.height + super.row));
    }
    
    public float getSnappedY(final float n) {
        // Height 100, row 20 and a max scroll row of 1 turn 290 into row 2, which is clamped to 1,
        // giving 120.
        int rowIndex = this.getRowIndex(n);
        final int maxScrollRow = this.getMaxScrollRow();
        if (rowIndex < 0) {
            rowIndex = 0;
        }
        else if (rowIndex > maxScrollRow) {
            rowIndex = maxScrollRow;
        }
        return this.getRowY(rowIndex);
    }
    
    public float getRowY(final int n) {
        return n * (super.height + super.row);
    }
    
    protected float getItemHeight() {
        return this.itemHeight;
    }
    
    protected float getTotalWidth() {
        return this.totalWidth;
    }
    
    protected void updateLayout() {
        // Must run again after any change to width, height, column, row, spanCount or pageCount,
        // because the getters return these cached fields as stored.
        this.totalWidth = super.width * this.pageCount + super.column * (this.pageCount - 1);
        this.itemHeight = super.height;
        this.centerOffset = (super.height * this.spanCount + super.row * (this.spanCount - 1)) / 2.0f - AnimatedCamera.dpi;
    }
    
    public void setGridSize(final int spanCount, final int pageCount, final int column, final int row) {
        this.spanCount = spanCount;
        this.pageCount = pageCount;
        super.column = column;
        super.row = row;
        // Sizes are stored first so that updateLayout sees the new values.
        this.updateLayout();
    }
    
    public void copyLayoutFrom(final GridTableSprite gridTableSprite) {
        // copyFrom runs first and the grid sizes follow, so updateLayout works from the copied
        // values.
        super.copyFrom(gridTableSprite);
        this.spanCount = gridTableSprite.spanCount;
        this.pageCount = gridTableSprite.pageCount;
        super.column = gridTableSprite.column;
        super.row = gridTableSprite.row;
        this.updateLayout();
    }
    
    @Override
    public void getPoint(final int index, final Vector3 vector3) {
        // Writes into the caller's vector, so callers can reuse scratch vectors.
        final int columnIndex = this.getColumnAt(index);
        final int rowIndex = this.getPageFor(index);
        // Columns are spaced by width plus gap and shifted by half the row width to centre the
        // grid on x = 0. With width 100, column 10 and pageCount 3, columns 0 and 2 land at -110
        // and 110.
        vector3.x = (super.column + super.width) * columnIndex - this.totalWidth / 2.0f + super.width / 2.0f;
        // y grows by one pitch per row; half an item height reaches the item centre, and
        // centerOffset shifts the whole block.
        vector3.y = (super.row + super.height) * rowIndex + super.height / 2.0f - this.centerOffset;
        vector3.z = 0.0f;
    }
    
    /**
     * Gives the neighbour of item index for keyCode, or -1 at a row edge, then clamps to the range
     * 0 to pageIndex; an edge therefore yields 0 rather than -1.
     */
    @Override
    public int getSlot(final int index, final int keyCode) {
        int target = -1;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (index % this.pageCount != 0) {target = index - 1;}
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (index % this.pageCount != this.pageCount - 1) {target = index + 1;}
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (index - this.pageCount >= 0) {target = index - this.pageCount;}
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Down moves forward by one row.
            target = index + this.pageCount;
        }
        // With pageCount 4 and pageIndex 9, down from 8 gives 12, clamped to 9. Up from 2 gives
        // -1, clamped to 0.
        if (target < 0) {target = 0;}
        else if (target > this.pageIndex) {target = this.pageIndex;}
        return target;
    }
    
    @Override
    public int getRowAt(final int n) {
        return n * this.pageCount;
    }
    
    @Override
    public int getColumnAt(final int n) {
        return n % this.pageCount;
    }
    
    @Override
    public float getSpacing() {
        final int maxScrollRow = this.getMaxScrollRow();
        if (maxScrollRow < 0) {return 0.0f;}
        // The scroll distance to row getMaxScrollRow, the same value as
        // getRowY(getMaxScrollRow()).
        return maxScrollRow * (super.height + super.row);
    }
    
    @Override
    public float getPageY() {
        // Centre y of the last item. This method and getPadding each allocate a new Vector3 per
        // call.
        final Vector3 vector3 = new Vector3();
        this.getPoint(this.pageIndex, vector3);
        return vector3.y;
    }
    
    @Override
    public float getPadding() {
        final Vector3 vector3 = new Vector3();
        this.getPoint(0, vector3);
        // Centre y of item 0, which is height / 2 - centerOffset.
        return vector3.y;
    }
    
    /**
     * Picks the item to land on after a row move: left goes to the row end, capped at lastIndex; up
     * goes to the start of lastIndex's row; an unknown key gives -1.
     */
    @Override
    public int computeIndex(final int startIndex, final int lastIndex, final int keyCode) {
        int result = -1;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Example with pageCount 4, startIndex 8 and lastIndex 9: left gives 11, capped to 9.
            // Up gives the first index of row 2, which is 8.
            result = startIndex + this.pageCount - 1;
            if (result > lastIndex) {result = lastIndex;}
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {result = startIndex;}
        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {result = this.getRowAt(this.getPageFor(lastIndex));}
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {result = startIndex;}
        return result;
    }
    
    @Override
    public int getSpanCount() {
        return this.spanCount;
    }
    
    @Override
    public int getPageCount() {
        return this.pageCount;
    }
    
    @Override
    public Rect2 getRect(final int rowIndex) {
        final Vector3 firstPoint = this.firstPoint;
        final Vector3 lastPoint = this.lastPoint;
        final int pageCount = this.pageCount;
        // The last slot comes from pageCount alone, so a short final row still spans the full row
        // width.
        this.getPoint(rowIndex * pageCount, firstPoint);
        this.getPoint(rowIndex * pageCount + pageCount - 1, lastPoint);
        final float minX = firstPoint.x - super.width / 2.0f;
        final float maxX = lastPoint.x + super.width / 2.0f;
        // Both points lie on one row, so the y bounds are that row's centre plus and minus half an
        // item height.
        final float minY = firstPoint.y - super.height / 2.0f;
        final float maxY = lastPoint.y + super.height / 2.0f;
        this.itemBounds.getMin().set(minX, minY, 0.0f);
        this.itemBounds.getMax().set(maxX, maxY, 0.0f);
        return this.itemBounds;
    }
    
    @Override
    public float getScale() {
        final int maxScrollRow = this.getMaxScrollRow();
        if (maxScrollRow < 0) {return 0.0f;}
        // The same distance as getSpacing, plus AnimatedCamera.getAbsDpi().
        return maxScrollRow * (super.height + super.row) + AnimatedCamera.getAbsDpi();
    }
    
    @Override
    public float getSkew() {
        return 0.0f;
    }
    
    @Override
    public int getPageFor(final int n) {
        return n / this.pageCount;
    }
    
    @Override
    public boolean hasPage(final int n) {
        // True when n is on the same row as the last item.
        return this.getPageFor(n) == this.getPageFor(this.pageIndex);
    }

    /** The last item index, kept in pageIndex. */
    public void setItemCount(int count) {
        setPageIndex(count - 1);
    }

    /** The last item index, as set by setItemCount. */
    public int getCurrentIndex() {
        return this.pageIndex;
    }
}
