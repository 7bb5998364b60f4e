/*
 * Lays out a grid whose cell size is one of three presets from LayoutScale, fitting as many rows
 * and columns as the screen leaves room for. setSelectedIndex picks the preset, counts how many
 * whole cells plus gaps fit vertically and horizontally, stores the grid width and its ratio to a
 * four-column reference width, writes the row and column counts into the base layout and relays it
 * out. getPoint then places each cell centred on the origin using the base class's totalWidth and
 * centerOffset. The remaining methods pass row, slot and item-count queries through to the base
 * layout under other names.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.table;

import android.content.Context;
import android.view.WindowManager;

import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.GridLayout;
import jp.co.welrirel.lib.display.Vector3;

public class GridTableSprite extends GridLayout {
    /**
     * First holds the four-column reference width, then the ratio of the fitted grid width to it;
     * returned by getScale3.
     */
    private float scale = 0.0f;
    /**
     * Width spanned by the fitted columns and the gaps between them, set in setSelectedIndex.
     */
    private float totalHeight = 0.0f;
    /**
     * getItemPosition returns this same instance every time, so each call overwrites the vector an
     * earlier caller received.
     */
    private Vector3 tempPosition = new Vector3();

    public GridTableSprite(float width, float height) {
        super(width, height);
    }

    /**
     * Rows go into spanCount and columns into pageCount.
     */
    private void setGridSize(int rows, int columns) {
        this.spanCount = rows;
        this.pageCount = columns;
    }

    @Override
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        LayoutScale scale2 = LayoutScale.getInstance();

        Context context = LayoutScale.appContext;
        ((WindowManager) context.getSystemService("window")).getDefaultDisplay();

        // Reference width is four default cells plus three gaps; it becomes the divisor when scale
        // is turned into a ratio.
        scale = (scale2.getHorizontalGap() * 3) + (scale2.getDefaultWidth() * 4);

        setPosition(scale2.getScreenWidth(), scale2.getScreenHeight());

        int scrWidthPx = scale2.getScreenWidth();
        // Vertical space left after subtracting the two bars (the frame size each) and the text
        // margin.
        int vertPaddingPx = scale2.getScreenHeight() - (scale2.getFrameSize() * 2) - (int) scale2.getTextMargin();

        // An index outside 0..2 leaves the previous cell size and gaps in place.
        switch (this.selectedIndex) {
            case 0:
                column = scale2.getHorizontalGap();
                row = scale2.getVerticalGap();
                setWidth(scale2.getDefaultWidth());
                setHeight(scale2.getDefaultHeight());
                break;

            case 1:
                column = scale2.getHorizontalGap();
                row = scale2.getVerticalGap();
                setWidth(scale2.getAltWidth());
                setHeight(scale2.getAltHeight());
                break;

            case 2:
                column = scale2.getHorizontalGap();
                row = scale2.getVerticalGap();
                setWidth(scale2.getThirdWidth());
                setHeight(scale2.getThirdHeight());
                break;
        }

        // Pitch of one row or column: cell size plus its gap.
        int nRow = (int) getHeight() + row;
        int nCol = (int) getWidth() + column;

        int nVertical = (vertPaddingPx - (row / 2));
        int nHorizontal = (scrWidthPx - (column / 2));

        // Counts pitches while the remaining space is strictly larger; for 990 px left and a 300
        // px pitch it gives k = 3 (990, 690, 390, leaving 90), while exactly 600 px gives k = 1.
        int k = 0;
        while (nVertical > nRow) {
            nVertical -= nRow;
            ++k;
        }

        int m = 0;
        while (nHorizontal > nCol) {
            nHorizontal -= nCol;
            ++m;
        }

        // At least one row and one column are kept even when no whole cell fits.
        int M = k != 0 ? k : 1;
        int l = m != 0 ? m : 1;

        // For a 200 px cell, 20 px gap and 3 columns this is 600 + 40 = 640; against a reference
        // of 4 * 200 + 3 * 20 = 860, scale becomes about 0.744.
        totalHeight = (getWidth() * l) + (scale2.getHorizontalGap() * (l - 1)) + 0.0f;

        scale = totalHeight / scale;

        setGridSize(M, l);
        updateLayout();

        this.dirty = true;
    }

    public Vector3 getItemPosition(int index) {
        // Item anchor sits 5 units past the top of its cell rect, with x and z fixed at 0.
        float y = getRect(index).getMinY() + 5.0f;
        tempPosition.set(0.0f, y, 0.0f);
        return tempPosition;
    }

    public float getSpacingX() {
        return 10.0f;
    }

    public float getSpacingY() {
        return 50.0f;
    }

    public float getTotalHeight() {
        return totalHeight;
    }

    public float getScale3() {
        return scale;
    }

    @Override
    public void getPoint(int index, Vector3 outPosition) {
        int col = getColumnAt(index);
        int row = getPageFor(index);

        // All three presets use the same formula and differ only in the sizes set earlier; for
        // width 200, gap 20, column 1 and totalWidth 640, x = 220 - 320 + 100 = 0. Any other
        // selectedIndex leaves x and y as they were passed in.
        switch (this.selectedIndex) {
            case 0:
                outPosition.x = ((width + column) * col) - (totalWidth / 2.0f) + (width / 2.0f);
                outPosition.y = ((height + this.row) * row) - centerOffset + (height / 2.0f);
                break;

            case 1:
                outPosition.x = ((width + column) * col) - (totalWidth / 2.0f) + (width / 2.0f);
                outPosition.y = ((height + this.row) * row) - centerOffset + (height / 2.0f);
                break;

            case 2:
                outPosition.x = ((width + column) * col) - (totalWidth / 2.0f) + (width / 2.0f);
                outPosition.y = ((height + this.row) * row) - centerOffset + (height / 2.0f);
                break;
        }

        outPosition.z = 0.0f;
    }
    public float margin;
    /**
     * Copy of the last count given to setItemCount, read back by getItemCount.
     */
    private int itemCount;

    /** Row of the item at index. */
    public int getRowFor(int index) { return getPageFor(index); }

    /** Keeps the count the table sets from its visible range for getItemCount. */
    @Override
    public void setItemCount(int count) {
        super.setItemCount(count);
        this.itemCount = count;
    }

    public int getItemCount() { return itemCount; }

    /** First item index of the row. */
    public int getItemIndex(int row) { return getRowAt(row); }

    /** The item a key moves the selection to, as getSlot. */
    public int getVerticalDirection(int selectedIndex, int keyCode) { return getSlot(selectedIndex, keyCode); }
}
