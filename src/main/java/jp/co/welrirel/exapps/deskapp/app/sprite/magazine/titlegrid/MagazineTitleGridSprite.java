/*
 * Lays out a title grid for one of three size modes read from the LayoutScale singleton, then fits
 * as many cells as the screen allows. setSelectedIndex loads the chosen mode's cell size, gaps,
 * margins, offsets and scroll sizes into its own fields and fields shared with GridCell. It then
 * counts how many cell-plus-gap steps fit in the usable height and in the screen width, stores
 * those counts as spanCount and pageCount, and asks for a fresh layout. getPoint turns an item
 * index into a cell-centre position from those same sizes, gaps and offsets, so its results depend
 * on a mode having been applied first.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.magazine.titlegrid;

import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.titlegrid.GridCell;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.Vector3;

public class MagazineTitleGridSprite extends GridCell {
    protected int cellIndex;
    protected int rowIndex;
    /**
     * cellWidth and cellHeight are separate from the width and height that setWidth and setHeight
     * change; the fit loop and getPoint use only the latter.
     */
    protected float cellWidth;
    protected float cellHeight;
    private int cellSpacing;
    private float offsetX;
    private float offsetY;
    /**
     * scrollWidth and scrollHeight are only stored here and read back through their accessors.
     */
    private float scrollWidth;
    private float scrollHeight;
    protected float marginLeft;
    protected float marginTop;

    public MagazineTitleGridSprite(float width, float height) {
        super(width, height);
    }

    /**
     * The first argument goes to spanCount and the second to pageCount. setSelectedIndex passes
     * the vertical fit count first and the horizontal one second, so spanCount ends up counting
     * cells down the screen and pageCount counting cells across.
     */
    private void setGridSize(int columns, int rows) {
        this.spanCount = columns;
        this.pageCount = rows;
    }

    @Override
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        LayoutScale layoutScaleInstance = LayoutScale.getInstance();
        setPosition(layoutScaleInstance.getScreenWidth(), layoutScaleInstance.getScreenHeight());
        int screenWidth = layoutScaleInstance.getScreenWidth();
        // Vertical space for cells is the screen height minus the two bars (the frame size each)
        // and minus the text margin.
        int availableHeight = layoutScaleInstance.getScreenHeight() - layoutScaleInstance.getFrameSize() * 2 - (int) layoutScaleInstance.getTextMargin();
        // Each case copies one mode's figures; column and row act as the horizontal and vertical
        // gap between cells, both in the fit loop below and in getPoint. A selectedIndex other
        // than 0, 1 or 2 matches no case, so the earlier mode's sizes stay and only the fit count
        // is redone.
        switch (this.selectedIndex) {
            case 0: {
                column = (int) LayoutScale.getInstance().getTextTop();
                row = LayoutScale.getInstance().getTextPadding();
                setWidth(LayoutScale.getInstance().getTextScale());
                setHeight(LayoutScale.getInstance().getTextWidth());
                setMarginLeft(LayoutScale.getInstance().getAnimC());
                setMarginTop(LayoutScale.getInstance().getAnimA());
                setCellWidth(LayoutScale.getInstance().getPaddingB());
                setCellHeight(LayoutScale.getInstance().getFactorI());
                setOffsetY(LayoutScale.getInstance().getPaddingE());
                setScrollWidth(LayoutScale.getInstance().getTextSize());
                setScrollHeight(LayoutScale.getInstance().getScrollHeightMode0());
                setCellIndex(LayoutScale.getInstance().getCellIndexMode0());
                setOffsetX(LayoutScale.getInstance().getOffsetXMode0());
                setRowIndex(LayoutScale.getInstance().getRowIndexMode0());
                setCellSpacing((int) LayoutScale.getInstance().getCellSpacingMode0());
                break;
            }
            case 1: {
                column = LayoutScale.getInstance().getTextRight();
                row = (int) LayoutScale.getInstance().getTextInset();
                setWidth(LayoutScale.getInstance().getGapS());
                setHeight(LayoutScale.getInstance().getTextHeight());
                setMarginLeft(LayoutScale.getInstance().getAnimD());
                setMarginTop(LayoutScale.getInstance().getAnimE());
                setCellWidth(LayoutScale.getInstance().getPaddingC());
                setCellHeight(LayoutScale.getInstance().getFactorJ());
                setOffsetX(LayoutScale.getInstance().getOffsetXMode1());
                setOffsetY(LayoutScale.getInstance().getPaddingF());
                setScrollWidth(LayoutScale.getInstance().getTextGap());
                setScrollHeight(LayoutScale.getInstance().getScrollHeightMode1());
                setCellIndex(LayoutScale.getInstance().getCellIndexMode1());
                setRowIndex(LayoutScale.getInstance().getRowIndexMode1());
                setCellSpacing(LayoutScale.getInstance().getCellSpacingMode1());
                break;
            }
            case 2: {
                column = (int) LayoutScale.getInstance().getTextBottom();
                row = LayoutScale.getInstance().getTextOutset();
                setWidth(LayoutScale.getInstance().getItemWidthMode2());
                setHeight(LayoutScale.getInstance().getTextLeft());
                setMarginLeft(LayoutScale.getInstance().getAnimB());
                setMarginTop(LayoutScale.getInstance().getAnimF());
                setCellWidth(LayoutScale.getInstance().getPaddingD());
                setCellHeight(LayoutScale.getInstance().getFactorK());
                setOffsetX(LayoutScale.getInstance().getOffsetXMode2());
                setOffsetY(LayoutScale.getInstance().getPaddingG());
                setScrollWidth(LayoutScale.getInstance().getTextOffset());
                setScrollHeight(LayoutScale.getInstance().getScrollHeightMode2());
                setCellIndex(LayoutScale.getInstance().getCellIndexMode2());
                setRowIndex(LayoutScale.getInstance().getBaseHeight());
                setCellSpacing((int) LayoutScale.getInstance().getCellSpacingMode2());
                break;
            }
        }
        // These calls replace values the switch just set: whatever the mode, offsetY ends at 0,
        // cellSpacing at 0 and rowIndex at the screen height.
        setOffsetY(0.0f);
        int widthSteps = 0;
        int heightSteps = 0;
        setCellSpacing(0);
        setRowIndex(layoutScaleInstance.getScreenHeight());
        // One step is a cell plus the gap after it, and half a gap is taken off each total before
        // counting.
        int rowStep = (int) getHeight() + row;
        int columnStep = (int) getWidth() + column;
        int remainingHeight = availableHeight - row / 2;
        int remainingWidth = screenWidth - column / 2;
        // count how many cells fit vertically, then horizontally
        while (true) {
            if (remainingHeight <= rowStep) {
                while (true) {
                    if (remainingWidth <= columnStep) {
                        setGridSize(heightSteps == 0 ? 1 : heightSteps, widthSteps == 0 ? 1 : widthSteps);
                        updateLayout();
                        dirty = true;
                        return;
                    }
                    remainingWidth -= columnStep;
                    ++widthSteps;
                }
            }
            remainingHeight -= rowStep;
            ++heightSteps;
        }
    }

    public float getScrollHeight() {
        return this.scrollHeight;
    }

    public float getScrollWidth() {
        return this.scrollWidth;
    }

    public float getCellHeight() { return this.cellHeight; }

    public float getMarginLeft() { return this.marginLeft; }

    public float getMarginTop() { return this.marginTop; }

    public float getCellWidth() { return this.cellWidth; }

    public int getCellSpacing() { return this.cellSpacing; }

    public int getCellIndex() { return this.cellIndex; }

    @Override
    public void getPoint(int index, Vector3 point) {
        // The locals column and row shadow the gap fields of the same names, so the gaps are read
        // as this.column and this.row.
        int column = getColumnAt(index);
        int row = getPageFor(index);
        // When x is less than y, positions start at offsetX from column 0. Otherwise the grid is
        // centred: half of totalWidth is taken off and half a cell width added, so the point sits
        // at the cell's middle. Example: width 100, gap 20, column 2, totalWidth 340 gives 240 -
        // 170 + 50 = 120. The vertical formula is the same in both branches.
        if (x < y) {
            point.x = (this.width + this.column) * column + offsetX;
            point.y = (this.row + this.itemHeight) * row - centerOffset + this.itemHeight / 2.0f + offsetY;
        }
        else {
            point.x = (this.width + this.column) * column - totalWidth / 2.0f + this.width / 2.0f;
            point.y = (this.row + this.itemHeight) * row - centerOffset + this.itemHeight / 2.0f + offsetY;
        }
        point.z = 0.0f;
    }

    public int getRowIndex() {
        return this.rowIndex;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setScrollHeight(float n) {
        this.scrollHeight = n;
    }

    public void setScrollWidth(float n) {
        this.scrollWidth = n;
    }

    public void setCellHeight(float cellHeight) {
        this.cellHeight = cellHeight;
    }

    public void setMarginLeft(float marginLeft) { this.marginLeft = marginLeft; }

    /**
     * The stored value is the given margin plus AnimatedCamera.dpi, so getMarginTop returns that
     * sum and not the figure taken from LayoutScale.
     */
    public void setMarginTop(float marginTop) {
        this.marginTop = marginTop + AnimatedCamera.dpi;
    }

    public void setCellWidth(float cellWidth) {
        this.cellWidth = cellWidth;
    }

    public void setCellSpacing(int cellSpacing) { this.cellSpacing = cellSpacing; }

    public void setCellIndex(int cellIndex) { this.cellIndex = cellIndex; }

    public void setRowIndex(int n) { rowIndex = n; }

    public void setOffsetX(float offsetX) { this.offsetX = offsetX; }

    public void setOffsetY(float offsetY) { this.offsetY = offsetY; }

}
