/*
 * Lays out magazine entries as one vertical list, one item per slot, stacked by item height plus
 * the row gap. setSelectedIndex must run first: it picks one of three size modes from LayoutScale,
 * counts how many items fit the screen height into spanCount, and computes centerOffset. getPoint,
 * fillItemPosition and getRect then place slot n at y = n * (height + row) minus centerOffset, so
 * the visible block is centred on zero. Key navigation moves one slot at a time and clamps to the
 * range 0 to pageIndex.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.magazine.listview;

import android.content.Context;
import android.view.KeyEvent;
import android.view.WindowManager;

import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.listview.MagazineListSprite;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.Rect2;
import jp.co.welrirel.lib.display.Vector3;

/**
 * Vertical list layout for the magazine list view.
 */
public class MagazineListViewLayout extends MagazineListSprite {
   
	private static final String TAG = "DeskListViewLayout";
	
	private static final int MAX_VISIBLE_ITEMS = 20;

	private int originX;
	private int originY;
	/**
	 * Used as the x coordinate of every point returned by getPoint.
	 */
	private float height2;
	private float topPadding;
    public float centerOffset;
    private int leftMargin;
    private int rightMargin;
	/**
	 * Horizontal gap between items, used only by fillItemPosition when fitting items across the
	 * screen width.
	 */
	private int itemSpacing;
	
    public MagazineListViewLayout(float width, float height) {
		
		super(width, height);
		
	}

	/**
	 * The count of items that fit vertically goes into spanCount, which the offset, last-index and
	 * visible-count methods read.
	 */
	private void setColumnsAndRows(int cols, int rows) {
		
		this.spanCount = cols;
		this.pageCount = rows;

	}
	
	@Override
	public boolean isVisible(int i) {
		
		return true;
	}

	@Override
	public boolean isEnabled(int i) {
		
		return true;
	}

	/**
	 * Only the first index reports as selectable.
	 */
	@Override
	public boolean isSelectable(int i) {
		
		return i == 0;
	}

	/**
	 * Left and Up both step back one slot, Right and Down step forward; other keys leave pos
	 * unchanged, and the result is always clamped, so 0 with Up gives 0.
	 */
	@Override
	public int resolveIndex(int keyCode, int pos) {
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				--pos;
				break;
		
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				++pos;
				break;
		
			case KeyEvent.KEYCODE_DPAD_UP:
				--pos;
				break;
		
			case KeyEvent.KEYCODE_DPAD_DOWN:
				++pos;
				break;
		}
		
		if (pos < 0) {
			
			pos = 0;
		} else if (pos > pageIndex) {
			
			pos = pageIndex;
		}
		
		return pos;
	}
	
	@Override
	public void setSelectedIndex(int i) {
    	
    	selectedIndex = i;
    	
    	LayoutScale ls = LayoutScale.getInstance();
    	
    	setPosition(ls.getScreenWidth(), ls.getScreenHeight());

    	
		int viewAreaWidth = ls.getScreenWidth();
		// The usable height is the screen height less the two bars (the frame size each) and the
		// text margin.
		int viewAreaHeight = ls.getScreenHeight() - ls.getFrameSize() * 2 - (int)ls.getTextMargin();
		
		((WindowManager) LayoutScale.appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		// Each of modes 0, 1 and 2 sets the gap, item size, origin, margins and height2; any other
		// index keeps the previous sizes.
		switch (selectedIndex) {
		case 0 : 
			column = (int) ls.getMarginC();
			row = ls.getMarginF();

			itemSpacing = (int) ls.getTextTop();
			setWidth(ls.getRowHeight());
			setHeight(ls.getBarWidth());

			setOriginX((int)ls.getOriginXMode0());
			setOriginY((int) (ls.getBarWidth() / 2));
			setLeftMargin((int)ls.getLeftMarginMode0());
			setRightMargin((int)ls.getRightMarginMode0());
			setHeight2(ls.getHeight2Mode0());
			setTopPadding(ls.getTopPaddingMode0());
			break;
		case 1 : 
			column = ls.getMarginD();
			row = (int) ls.getMarginG();

			itemSpacing = ls.getTextRight();
			setWidth (ls.getColumnWidth());
			setHeight(ls.getHeightA());

			setOriginX ((int)ls.getOriginXMode1());
			setOriginY((int) (ls.getHeightA() / 2));
			setLeftMargin((int)ls.getLeftMarginMode1());
			setRightMargin((int)ls.getRightMarginMode1());
			setHeight2(ls.getHeight2Mode1());
			setTopPadding(ls.getTopPaddingMode1());
			break;
		case 2 : 
			column = ls.getMarginE();
			row = (int) ls.getMarginH();

			itemSpacing = (int) ls.getTextBottom();
			setWidth(ls.getCellWidth());
			setHeight(ls.getMarginB());

			setOriginX((int)ls.getOriginXMode2());
			setOriginY(ls.getMarginB() / 2);
			setLeftMargin((int)ls.getLeftMarginMode2());
			setRightMargin((int)ls.getRightMarginMode2());
			setHeight2(ls.getHeight2Mode2());
			setTopPadding(ls.getTopPaddingMode2());
			break;
		default:
			break;
		} // switch

		// Whatever top padding the mode set, it ends at zero here.
		setTopPadding(0);
		
		// Recentres the origin horizontally, replacing the mode's origin; the difference is cast
		// to int before the halving.
		setOriginX((int)(viewAreaWidth - getWidth()) / 2);
		
		// The list runs vertically, so the item height is the length each cell takes along the
		// view.
		int cellActualWidth = (int) getHeight();
		int cellActualLength = cellActualWidth + row;
		
		// count how many cells fit into the view area height
		int ip = 0;
		// Counts whole cells with a strict comparison, so an exact fit is not counted: with 1000
		// usable height, row 20 and height 200, leftover starts at 990 and drops by 220 four times
		// to 110, giving 4.
		int leftover = viewAreaHeight - row / 2;
		while (leftover > cellActualLength) {
			
			leftover -= cellActualLength;
			++ip;
		}
		
		// At least one item always counts as visible.
		if (ip == 0) ip = 1;
			
		setColumnsAndRows(ip, 1);
		// computeOffset subtracts AnimatedCamera.dpi, so it is reset first to centre the block
		// exactly.
		AnimatedCamera.dpi = 0;
		computeOffset();
		dirty = true;
	}

	/**
	 * Builds a focus-sized box centred on the origin: origin (100, 50) with focus 40 by 20 gives
	 * 80 to 120 and 40 to 60, or 70 to 130 and 30 to 70 when shouldOffset is true.
	 */
	public Rect2 getFocusRect(boolean shouldOffset) {

		LayoutScale ls = LayoutScale.getInstance();
		float extents = getOriginX() - ls.getFocusWidth() / 2.0f;
		float left = extents;
		float right = extents + ls.getFocusWidth();
		extents = getOriginY() - ls.getFocusHeight() / 2.0f;
		float top = extents;
		float bottom = extents + ls.getFocusHeight();
		
		// enlarge the rectangle by 10 on each side when requested
		if (shouldOffset) {
			
			return new Rect2(left - 10, top - 10, right + 10, bottom + 10);
		} else {
			
			return new Rect2(left, top, right, bottom);
		}
	}
	
	public int getOriginX() {
		
		return originX;
	}
	
	public int getOriginY() {
		
		return originY;
	}
	
	public float getHeight2() {
		
		return height2;
	}
	
	/**
	 * Since getPageFor returns the slot unchanged, this is pageIndex + 1 - spanCount, the first
	 * slot of the last full screen: pageIndex 9 with 4 visible gives 6, and a short list gives 0.
	 */
	public int getLastIndex() {
		
		int last = getPageFor(pageIndex) + 1 - spanCount;
		return last < getFirstIndex() ? getFirstIndex() : last;
	}

	public int getFirstIndex() {
		
		return 0;
	}
	
	/**
	 * Rounds a scroll offset to the nearest slot, with one slot every height + row units.
	 */
	public int getIndexAt(float x) {
		
		return Math.round(x / (height + row));
	}
	
	/**
	 * With height 200 and row 20, x = 330 gives 1.5, rounded to 2, then clamped to 0 to
	 * getLastIndex and turned back into 440.
	 */
	public float snapOffset(float x) {
		
		int index = getIndexAt(x);
		int last = getLastIndex();
		if (index < 0) {
			index = 0;
		} else if (index > last) {
			index = last;
		}
		
		return getPositionOf(index);
	}
	
	public float getPositionOf(int index) {
		
		return index * (height + row);
	}
	
	public int getLeftMargin() {
		
		return leftMargin;
	}
	
	public int getRightMargin() {
		
		return rightMargin;
	}
	
	/**
	 * Fits items of width plus itemSpacing across the screen width the same way the height count
	 * does, then centres that row on zero: screen 1000, width 200 and spacing 20 give 4 items, a
	 * row of 860 and x = -330.
	 */
	public void fillItemPosition(int pos, Vector3 position) {
		
		getColumnAt(pos);
		// This local shadows the row-gap field, so the gap is read as this.row below.
		int row = getPageFor(pos);

		LayoutScale ls = LayoutScale.getInstance();	
		int viewAreaWidth = ls.getScreenWidth();
		int cellActualWidth = (int) width + itemSpacing;
		int cellActualLength = cellActualWidth;

		int ip = 0;
		int leftover = viewAreaWidth - itemSpacing / 2;		
		while (leftover > cellActualLength) {
			
			leftover -= cellActualLength;
			++ip;
		}
		if (ip == 0) ip = 1;

		int newSw = (int)(ip * width + itemSpacing * (ip - 1));
		// The row is centred on x whatever its width.
		position.x = -newSw / 2 + (width / 2.0f);
		position.y = (height + this.row) * row - centerOffset + (height / 2.0f) + topPadding;
		position.z = 0;
		
		return;
	}

	public float getTopPadding() {
		
		return topPadding;
	}

	/**
	 * Half the length of the visible block: 4 items of 200 with gaps of 20 span 860, giving 430.
	 */
	protected void computeOffset() {
		
		final int fullcycle = spanCount;
		final float total = fullcycle * height + (fullcycle - 1) * row;
		centerOffset = (total / 2.0f) - (AnimatedCamera.dpi);
	}
	
	public void setOriginX(int i) {
		
		originX = i;
	}

	public void setOriginY(int i) {
		
		originY = i;
	}

	public void setHeight2(float i) {
		
		height2 = i;
	}

	public void setTopPadding(float i) {
		
		topPadding = i;
	}
	
	/**
	 * Sets the column value and the row spacing, then recomputes the center offset.
	 * @param w column value
	 * @param h row spacing
	 */
	public void setGridSpec(int w, int h) {
		
		column = w;
		row = h;
		
		computeOffset();
	}

	/**
	 * Same y as fillItemPosition without top padding: slot 0 with the numbers above gives 100 -
	 * 430 = -330.
	 */
	@Override
	public void getPoint(int slot, Vector3 pos) {

		int j = getPageFor(slot);
		pos.x = height2;
		pos.y = (height + row) * j + (height / 2.0f) - (centerOffset);
		pos.z = 0;
		
		return;
	}
	
	public void setLeftMargin(int margin) {
		
		leftMargin = margin;
	}
	
	public void setRightMargin(int margin) {
		
		rightMargin = margin;
	}

	
	/**
	 * Left, Right and unknown keys start from -1, so the clamp returns 0 for them; Up and Down
	 * move one slot within 0 to pageIndex.
	 */
	@Override
	public int getSlot(int pos, int directionKey) {

		int newPos = -1;
		
		switch (directionKey) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			newPos = pos - 1;
			
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			newPos = pos + 1;
			
			break;
		}
		
		if (newPos < 0) {
			
			newPos = 0;
		} else if (newPos > pageIndex) {
			
			newPos = pageIndex;
		}
		
		return newPos;
	}
	
	/**
	 * The scroll distance to bring the last full screen into view.
	 */
	@Override
	public float getSpacing() {
		
		int last = getLastIndex();
		return last < 0 ? 0 : (last * (height + row));
	}
	
	@Override
	public float getSkew() {
		
		return 0;
	}
	
	@Override
	public float getScale() {
		
		// Same distance as getSpacing plus AnimatedCamera.getAbsDpi().
		int last = getLastIndex();
		return last < 0 ? 0 : (last * (height + row)) + AnimatedCamera.getAbsDpi();
	}
	
	@Override
	public int getColumnAt(int index) {
		
		return 0;
	}

	@Override
	public int getRowAt(int position) {
		
		return position;
	}

	/**
	 * Up takes the target index, Left, Right and Down keep the old one, and any other direction
	 * gives -1.
	 */
	@Override
	public int computeIndex(int old, int target, int direction) {
		
		switch (direction) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				break;
	
			case KeyEvent.KEYCODE_DPAD_UP:
				old = target;
				break;
	
			case KeyEvent.KEYCODE_DPAD_DOWN:
				break;
	
			default:
				old = -1;
				break;
		}
		
		return old;
	}

	/**
	 * The y of the slot at pageIndex; getPadding below gives the y of slot 0.
	 */
	@Override
	public float getPageY() {
		
		Vector3 v = new Vector3();
		getPoint(pageIndex, v);
		
		return v.y;
	}
	
	@Override
	public float getPadding() {
		
		Vector3 v = new Vector3();
		getPoint(0, v);

		return v.y;
	}
	
	/**
	 * A box of item width by item height centred on the slot's point from getPoint.
	 */
	@Override
	public Rect2 getRect(int pos) {
    	
    	final Rect2 rect = new Rect2();
    	final Vector3 bl = rect.getMin();
    	final Vector3 tr = rect.getMax();
		getPoint(pos, bl);
	    tr.x = bl.x + width / 2.0f;
	    tr.y = bl.y + height / 2.0f;
	    bl.x -= width / 2.0f;
	    bl.y -= height / 2.0f;
	    
    	return rect;
	}
	
	@Override
	public int getPageFor(int slot) {
		
		return slot;
	}
	
	/**
	 * Only the slot equal to pageIndex counts as having a page.
	 */
	@Override
	public boolean hasPage(int slot) {
		
		return (slot == pageIndex);
	}
    // The list's sizes under the names the list sprites read them by.
    public float getItemHeight() { return height; }
    public float getItemGap() { return row; }
    public int getSlotCount() { return spanCount; }
    public int getVisibleCount() { return spanCount; }
    public float getOffsetX() { return getLeftMargin(); }
    public float getOffsetY() { return getTopPadding(); }
    public void setLastIndex(int index) { setPageIndex(index); }
    /**
     * The bottom edge of the item at pageIndex, measured from the top of slot 0.
     */
    public float getTotalHeight() { return getPositionOf(pageIndex) + height; }
    public float getViewHeight() { return y; }
    public float getPageSpan() { return height; }
    public float getItemWidth() { return width; }
}
