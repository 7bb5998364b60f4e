package jp.co.welrirel.exapps.deskapp.engine.sprite.table;

import jp.co.welrirel.exapps.deskapp.app.sprite.table.GridTableSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.LayoutItem;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.Rect2;
import jp.co.welrirel.lib.display.Vector3;

/**
 * Lays items out in rows, where pageCount is the number of columns per row and spanCount the
 * number of visible rows; pageIndex serves as the last valid item index.
 */
public class GridLayout extends LayoutItem {
    protected float centerOffset;
    protected float itemHeight;
    protected float totalWidth;
    private Vector3 firstPoint;
    private Rect2 itemBounds;
    private Vector3 lastPoint;
    
    public GridLayout(final float n, final float n2) {
        super(n, n2);
        this.firstPoint = new Vector3();
        this.lastPoint = new Vector3();
        this.itemBounds = new Rect2();
    }
    
    @Override
    public boolean isVisible(final int n) {
        // True for the first column of each row; a pageCount of 0 throws ArithmeticException here
        // and in every other modulo or division.
        return n % this.pageCount == 0;
    }
    
    @Override
    public boolean isEnabled(final int n) {
        // True for the last column of each row, or for the final item.
        return n % this.pageCount == this.pageCount - 1 || n == this.pageIndex;
    }
    
    @Override
    public boolean isSelectable(final int n) {
        return n < this.pageCount;
    }
    
    /**
     * Moves index n2 by one step for key code n, where 22 and 21 step by one item and 19 and 20
     * step by one row.
     */
    @Override
    public int resolveIndex(final int n, int n2) {
        if (n == 22) {
            ++n2;
        }
        else if (n == 21) {
            --n2;
        }
        else if (n == 19) {
            n2 -= this.pageCount;
        }
        else if (n == 20) {
            final int n3 = n2 + this.pageCount;
            // Moving down past the last item jumps to the final item only when n2 is not already
            // on the last row; otherwise n2 stays put.
            if (n3 > this.pageIndex) {
                if (!this.hasPage(n2)) {n2 = this.pageIndex;}
            }
            else {n2 = n3;}
        }
        return n2;
    }
    
    public float getTopOffset() {
        return this.centerOffset;
    }
    
    public float getBottomOffset() {
        return -this.centerOffset;
    }
    
    public int getMaxScrollRow() {
        // Gives the last row a scroll can start on so that spanCount rows still fit, for example
        // 25 items in 4 columns with 3 visible rows give row 6 minus 3, which is 3.
        final int n = this.getPageFor(this.pageIndex) + 1 - this.spanCount;
        if (n < this.getMinScrollRow()) {return this.getMinScrollRow();}
        return n;
    }
    
    public int getMinScrollRow() {
        return 0;
    }
    
    public int getRowIndex(final float n) {
        // Rounds to the nearest row pitch, where pitch is item height plus row gap.
        return Math.round(n / (super.height + super.row));
    }
    
    /**
     * Snaps y to the nearest row, clamped between 0 and the maximum scroll row.
     */
    public float getSnappedY(final float n) {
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
        this.totalWidth = super.width * this.pageCount + super.column * (this.pageCount - 1);
        this.itemHeight = super.height;
        // Half the height of the visible block, minus the camera dpi, which places the rows around
        // the centre.
        this.centerOffset = (super.height * this.spanCount + super.row * (this.spanCount - 1)) / 2.0f - AnimatedCamera.dpi;
    }
    
    public void setGridSize(final int spanCount, final int pageCount, final int column, final int row) {
        this.spanCount = spanCount;
        this.pageCount = pageCount;
        super.column = column;
        super.row = row;
        this.updateLayout();
    }
    
    public void copyLayoutFrom(final GridTableSprite gridTableSprite) {
        super.copyFrom(gridTableSprite);
        this.spanCount = gridTableSprite.spanCount;
        this.pageCount = gridTableSprite.pageCount;
        super.column = gridTableSprite.column;
        super.row = gridTableSprite.row;
        this.updateLayout();
    }
    
    @Override
    public void getPoint(final int n, final Vector3 vector3) {
        final int n2 = this.getColumnAt(n);
        final int n3 = this.getPageFor(n);
        // Centres the grid on x = 0, for example 3 columns of width 10 with gap 2 give a total of
        // 34, so column 0 sits at -12.
        vector3.x = (super.column + super.width) * n2 - this.totalWidth / 2.0f + super.width / 2.0f;
        vector3.y = (super.row + super.height) * n3 + super.height / 2.0f - this.centerOffset;
        vector3.z = 0.0f;
    }
    
    /**
     * Gives the neighbour of item n for key n2, or -1 at a row edge, then clamps to the range 0 to
     * pageIndex; an edge therefore yields 0 rather than -1.
     */
    @Override
    public int getSlot(final int n, final int n2) {
        int n3 = -1;
        if (n2 == 21) {
            if (n % this.pageCount != 0) {n3 = n - 1;}
        }
        else if (n2 == 22) {
            if (n % this.pageCount != this.pageCount - 1) {n3 = n + 1;}
        }
        else if (n2 == 19) {
            if (n - this.pageCount >= 0) {n3 = n - this.pageCount;}
        }
        else if (n2 == 20) {
            // Down moves forward by one row.
            n3 = n + this.pageCount;
        }
        if (n3 < 0) {n3 = 0;}
        else if (n3 > this.pageIndex) {n3 = this.pageIndex;}
        return n3;
    }
    
    @Override
    public int getRowAt(final int n) {
        // Despite the name, returns the first item index of row n.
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
        return maxScrollRow * (super.height + super.row);
    }
    
    @Override
    public float getPageY() {
        final Vector3 vector3 = new Vector3();
        this.getPoint(this.pageIndex, vector3);
        return vector3.y;
    }
    
    @Override
    public float getPadding() {
        final Vector3 vector3 = new Vector3();
        this.getPoint(0, vector3);
        return vector3.y;
    }
    
    /**
     * Picks the item to land on after a row move: left goes to the row end, capped at n2; up goes
     * to the start of n2's row; an unknown key gives -1.
     */
    @Override
    public int computeIndex(final int n, final int n2, final int n3) {
        int n4 = -1;
        if (n3 == 21) {
            n4 = n + this.pageCount - 1;
            if (n4 > n2) {n4 = n2;}
        }
        else if (n3 == 22) {n4 = n;}
        else if (n3 == 19) {n4 = this.getRowAt(this.getPageFor(n2));}
        else if (n3 == 20) {n4 = n;}
        return n4;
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
    public Rect2 getRect(final int n) {
        final Vector3 firstPoint = this.firstPoint;
        final Vector3 lastPoint = this.lastPoint;
        final int pageCount = this.pageCount;
        this.getPoint(n * pageCount, firstPoint);
        this.getPoint(n * pageCount + pageCount - 1, lastPoint);
        final float n2 = firstPoint.x - super.width / 2.0f;
        final float n3 = lastPoint.x + super.width / 2.0f;
        final float n4 = firstPoint.y - super.height / 2.0f;
        final float n5 = lastPoint.y + super.height / 2.0f;
        this.itemBounds.getMin().set(n2, n4, 0.0f);
        this.itemBounds.getMax().set(n3, n5, 0.0f);
        return this.itemBounds;
    }
    
    @Override
    public float getScale() {
        final int maxScrollRow = this.getMaxScrollRow();
        if (maxScrollRow < 0) {return 0.0f;}
        // Same as getSpacing but with the absolute camera dpi added.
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
