/*
 * Lays out desk list items in one column over the grid table base: selecting a zoom index copies
 * one of three sets of padding and cell sizes from the shared LayoutScale into fields, then
 * updates the layout. Index arithmetic splits an item index into a page (row) and a column by
 * pageCount, rounding negative indices toward minus infinity. getItemPosition turns that row into
 * a centred x and a stacked y. Up and down keys step the focus index by one and clamp it to
 * 0..pageIndex, while left and right leave it unchanged.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.grid;

import android.content.Context;
import android.view.KeyEvent;
import android.view.WindowManager;

import jp.co.welrirel.exapps.deskapp.app.sprite.table.GridTableSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.Rect2;
import jp.co.welrirel.lib.display.Vector3;

public class DeskListViewLayout extends GridTableSprite {
    private static final String TAG = "DeskListViewLayout";
    private static final int DEFAULT_LIMIT = 20;

    private int originX;
    private int originY;
    private float cellWidth;
    private float cellHeight;
    private int leftPadding;
    private int rightPadding;

    public DeskListViewLayout(final float width, final float height) {
        super(width, height);
    }


    @Override
    public void setSelectedIndex(final int selectedIndex) {
        super.setSelectedIndex(selectedIndex);
        LayoutScale scale = LayoutScale.getInstance();
        scale.getScreenWidth();
        scale.getScreenHeight();
        scale.getScreenWidth();
        scale.getTextMargin();
        final WindowManager wm = (WindowManager) LayoutScale.appContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay();
        // The layout values depend on the current zoom level
        switch (this.selectedIndex) {
            case 0:
                this.setOriginY((int) this.height);
                this.setLeftPadding((int) LayoutScale.getInstance().getLeftPadding0());
                this.setRightPadding((int) LayoutScale.getInstance().getRightPadding0());
                this.setCellWidth(LayoutScale.getInstance().getCellWidth0());
                this.setCellHeight(LayoutScale.getInstance().getCellHeight0());
                break;
            case 1:
                this.setOriginY((int) this.height);
                this.setLeftPadding((int) LayoutScale.getInstance().getLeftPadding1());
                this.setRightPadding((int) LayoutScale.getInstance().getRightPadding1());
                this.setCellWidth(LayoutScale.getInstance().getCellWidth1());
                this.setCellHeight(LayoutScale.getInstance().getCellHeight1());
                break;
            case 2:
                this.setOriginY((int) this.height);
                this.setLeftPadding((int) LayoutScale.getInstance().getLeftPadding2());
                this.setRightPadding((int) LayoutScale.getInstance().getRightPadding2());
                this.setCellWidth(LayoutScale.getInstance().getCellWidth2());
                this.setCellHeight(LayoutScale.getInstance().getCellHeight2());
                break;
            default:
                break;
        }

        this.setOriginX(0);
        AnimatedCamera.dpi = 0;

        this.updateLayout();
        this.dirty = true;
    }

    /**
     * Centres an item-sized rectangle on the origin, and inflated grows it by 10 on each side.
     * With origin (0, 400) and a 100 by 60 item this gives left -50, top 370, right 50, bottom
     * 430, or -60, 360, 60, 440 when inflated.
     */
    public Rect2 getFocusRect(boolean inflated) {
        LayoutScale layoutScale = LayoutScale.getInstance();
        float left = getOriginX() - layoutScale.getItemWidth() / 2.0F;
        float right = layoutScale.getItemWidth() + left;
        float top = getOriginY() - layoutScale.getItemHeight() / 2.0F;
        float bottom = layoutScale.getItemHeight() + top;
        return inflated ? new Rect2(left - 10, top - 10, right + 10, bottom + 10) : new Rect2(left, top, right, bottom);
    }


    public int getOriginX() {
        return this.originX;
    }

    public int getOriginY() {
        return this.originY;
    }

    public float getCellWidth() {
        return this.cellWidth;
    }

    public float getCellHeight() {
        return this.cellHeight;
    }

    /**
     * Total slots over all pages, e.g. spanCount 3 and pageCount 4 give 12.
     */
    public int getCapacity() {
        return this.spanCount * this.pageCount;
    }

    public int getLeftPadding() {
        return this.leftPadding;
    }

    public int getRightPadding() {
        return this.rightPadding;
    }

    @Override
    public int getVerticalDirection(int selectedIndex, int keyCode) {
        int focusIndex = selectedIndex;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                focusIndex = selectedIndex - 1;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                focusIndex = selectedIndex + 1;
                break;
        }
        // Left, right or an unlisted key keep the current index; this clamp keeps it in range.
        if (focusIndex < 0) {
            focusIndex = 0;
        } else if (focusIndex > pageIndex) {
            focusIndex = pageIndex;
        }
        return focusIndex;
    }

    /**
     * This is the cellHeight set by the last setSelectedIndex, and stays 0 until index 0, 1 or 2
     * has been selected.
     */
    public float getVerticalSpacing() {
        return this.cellHeight;
    }

    /**
     * Writes into the caller's vector and sets only x and y. x is (width - totalWidth) / 2 for
     * every index. With height 100, row 20, centerOffset 0, cellHeight 40 and pageCount 1, index 2
     * is row 2, so y = 2 * 120 + 50 + 40 = 330.
     */
    public void getItemPosition(final int index, final Vector3 position) {
        final int row = this.getPageFor(index);
        position.x = -this.totalWidth / 2.0F + this.width / 2.0F;
        position.y = row * (this.row + this.height) + this.height / 2 - this.centerOffset + this.cellHeight;
    }

    @Override
    public int getColumnAt(final int index) {
        // Negative indices are shifted into 0..pageCount-1, so with pageCount 4 index -1 gives (-1
        // + 4) % 4 = 3. pageCount must not be zero or this throws ArithmeticException.
        if (index >= 0) return index % this.pageCount;
        final int pageCount = this.pageCount;
        return (index % pageCount + pageCount) % pageCount;
    }

    @Override
    public int getPageFor(final int index) {
        // Integer division truncates toward zero, hence the shift and extra -1 for negatives. With
        // pageCount 4, index -1 gives page -1 and index -4 gives page -1, matching what
        // getColumnAt returns.
        return index >= 0 ? index / this.pageCount : (index + 1) / this.pageCount - 1;
    }

    /***************************************************************************************/
    /**  Setter                                                                           **/
    /***************************************************************************************/


    public void setOriginX(int originX) {
        this.originX = originX;
    }

    public void setOriginY(int originY) {
        this.originY = originY;
    }

    public void setCellWidth(float cellWidth) {
        this.cellWidth = cellWidth;
    }

    public void setCellHeight(float cellHeight) {
        this.cellHeight = cellHeight;
    }

    public void setLeftPadding(int leftPadding) {
        this.leftPadding = leftPadding;
    }

    public void setRightPadding(int rightPadding) {
        this.rightPadding = rightPadding;
    }
    /** The row of the item at index, as getPageFor. */
    public int getRowOf(int index) { return getPageFor(index); }

    /**
     * getRowHeight and getRowSpacing return the two terms that getItemPosition adds and multiplies
     * by the row index.
     */
    public float getRowHeight() { return this.height; }

    public float getRowSpacing() { return this.row; }
}
