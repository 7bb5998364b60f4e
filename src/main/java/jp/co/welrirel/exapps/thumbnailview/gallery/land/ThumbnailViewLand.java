package jp.co.welrirel.exapps.thumbnailview.gallery.land;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;
import jp.co.welrirel.exapps.thumbnailview.ThumbnailView;
import jp.co.welrirel.exapps.thumbnailview.gallery.ImageLoader;
import jp.co.welrirel.exapps.thumbnailview.gallery.GalleryFactory;
import jp.co.welrirel.exapps.thumbnailview.gallery.animate.ScrollAnimator;
import jp.co.welrirel.exapps.thumbnailview.gallery.base.ThumbnailDataSource;
import jp.co.welrirel.exapps.thumbnailview.gallery.base.ThumbnailEntry;

/**
 * Landscape thumbnail grid view. Subclasses draw the cells by overriding
 * drawCell().
 */
public class ThumbnailViewLand extends ThumbnailView {

	/**
	 * The images are deployed this pixels is the interval
	 */
	public static final int THUMBNAIL_MARGIN = 30;

	/**
	 * No scroll
	 */
	private static final int NO_SCROLL = 0;

	/**
	 * Default scroll duration(miliseconds)
	 */
	private static final int SCROLL_DURATION_MS = 200;

	/**
	 * The default number of gallery layout rows.
	 */
	public static final int DEFAULT_ROWS = 2;

	/**
	 * Flick speed limit value
	 */
	private static final float FLING_VELOCITY_LIMIT = 2500;

	/**
	 * Invalid index
	 */
	public static final int INVALID_INDEX = -1;

	/**
	 * The minimum number of columns per page.
	 */
	private static final int MIN_COLUMNS = 1;

	/**
	 * The minimum number of rows per page.
	 */
	private static final int MIN_ROWS = 2;

	/** The default height of a row. */
	private static final int ROW_HEIGHT = 340;

	/** The default width of a cell. */
	private static final int CELL_WIDTH = 300;

	/** The default height of a cell. */
	private static final int CELL_HEIGHT = 300;

	/** The default width of the left margin. */
	private static final int CELL_PADDING = 50;

	/** Number of no-row. */
	public static final int NO_ROW = 0;

	/** Launch mode:Thumbnail view */
	public static final int MODE_SINGLE = 1;

	/** Thumbnail mode */
	private int mode;

	/**
	 * Cell metrics.
	 * 
	 */
	public static class CellMetrics {
		/** The width of the cell */
		public int cellWidth;

		/** The height of the cell */
		public int cellHeight;

		/** The padding of the left of cell */
		public int leftPadding;

		/** The gap between line */
		public int gap;

		/** The padding of the top of cell */
		public int topPadding;

		CellMetrics(int _cellwidth, int _cellheight, int _left, int _gap, int _top) {
			cellWidth = _cellwidth;
			cellHeight = _cellheight;
			leftPadding = _left;
			gap = _gap;
			topPadding = _top;
		}
	}

	/** Data source */
	private ThumbnailDataSource dataSource = GalleryFactory.createEmptySource();

	/** Display mode (true:2 lines / false:Multi-lines) */
	boolean singleMode = true;

	/** UI handler */
	private final Handler uiHandler = new Handler();

	/** Detached flag */
	private boolean detached = true;

	/** Image loader */
	private ImageLoader loader;

	/** Cell metrics */
	public CellMetrics cellSize;

	/** Gesture detector */
	private GestureDetector gestureDetector;

	/** Column number */
	int columns;

	/** Total number of rows */
	int rowCount;

	/** Total number of images */
	int itemCount;

	/** Scroll range */
	private int scrollRange;

	/** Total column width */
	private int columnStride;

	/** Index of the selected cell */
	private int selectedIndex = -1;

	/** Target index */
	private int targetIndex = -1;

	/** Last scroll position as a fraction of the scroll range */
	private float scrollFraction = UNSET_FLOAT;

	/** Maximum number of columns per page */
	int visibleColumns;

	/** Touch flags */
	private int touchFlags = 0;

	/** Drawing flag */
	private boolean viewReady = false;

	/** Load flag */
	private boolean ready;

	/** anim **/
	private ScrollAnimator animator = null;

	/** scroller **/
	private Scroller scroller = null;

	/** All data is disposed in one screen flag */
	boolean allFit = false;

	/** Grid renderer */
	private LandGridRenderer renderer;

	/** Invalidator */
	private final Runnable invalidator = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};

	/** Placeholder */
	private Bitmap placeholder;

	/** Gallery thumbnail */
	public Bitmap[] thumbnails = new Bitmap[2];

	/** Last X coordinate when ACTION_DOWN */
	private int downX = 0;

	/** Last Y coordinate when ACTION_DOWN */
	private int downY = 0;

	/** Scroll direction flag */
	boolean forwardDirection = false;

	/** Scroll direction flag */
	boolean backwardDirection = false;

	/** Dragged flag */
	boolean dragged = false;

	/** Scroll direction flag */
	boolean snapBack = true;

	/** Scroll Origin */
	int scrollOrigin = -1;

	/** Touch Origin */
	int touchOrigin = -1;

	/** Anchor scroll */
	int anchorScroll = -1;

	/** Indicates whether this view is in reverse layout */
	transient boolean reversed = false;

	/** Long press flag */
	boolean longPressed = false;

	/** animating flag */
	boolean animating = false;

	/** Left padding */
	private int leadingOffset = 0;

	/** Cell Size Type */
	int sizeChoice = 1;

	/** Last x-axis scroll value */
	private int lastScrollX = 0;

	/**
	 * Source rectangle for bitmap drawing.
	 */
	private final Rect sourceRect = new Rect();

	/**
	 * Destination rectangle for bitmap drawing.
	 */
	private final Rect targetRect = new Rect();

	/**
	 * Gallery wake-up Handler
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				// wake-up gallery
				listener.onFinished();
				setVisibility(View.VISIBLE);
				requestFocus();
				break;
			}
		}
	};

	/**
	 * Cell rectangle on the specified position.
	 * 
	 * @param index
	 *            The target position.
	 * @return Rectangle of the specified position.
	 */
	Rect getCellRect(int index) {
		// Index / columns gives the screen column; the remainder gives the vertical slot.
		final int left = index / columns;

		final CellMetrics size = cellSize;
		final int height = size.cellHeight;
		final int gap = size.gap;

		final int top = size.topPadding + (index - left * columns) * (height + gap);
		final int start = left * columnStride + size.leftPadding;

		return new Rect(start, top, start + size.cellWidth, top + height + gap);
	}

	/**
	 * Is the target cell visible.
	 * 
	 * @param index
	 *            The target position.
	 * @return true: Visible / false: Invisible
	 */
	boolean isCellVisible(int index) {
		final Rect cellLocation = getCellRect(index);
		final int scrollX = getScrollX();
		int right = getWidth() + scrollX;

		// A cell counts as visible when it overlaps the viewport by any amount.
		if (cellLocation.right <= scrollX)
			return false;
		else if (cellLocation.left < right)
			return true;
		else
			return false;
	}

	/**
	 * Is the reverse layout.
	 */
	public boolean isReversed() {
		return reversed;
	}

	/**
	 * Map index to and from this view. If this view is in normal order, no
	 * mapping is required. Otherwise, the column order is reversed.
	 */
	public int mapIndex(int index) {

		if (index == -1)
			return -1;
		// Reversed layout mirrors whole screen columns: the column at top becomes line - top while
		// the position inside the column is kept. When everything fits, mirroring is across the
		// visible page width so the grid is right-aligned. Example: columns 2, rowCount 3, index 1
		// maps to (2-0)*2+1 = 5.
		if (reversed) {
			// calculate new position(switch the row)
			int top = index / columns;
			// The same formula appears in resolveIndex; the two must stay in step because each
			// undoes the other.
			int line = (allFit ? visibleColumns - 1 : rowCount - 1);
			index = (line - top) * columns + (index - top * columns);
		}
		int result = -1;

		// drop outside
		if (inRange(index))
			result = index;

		return result;
	}

	/**
	 * Whether the position is within the item range.
	 */
	private boolean inRange(int position) {
		return position >= 0 && position <= itemCount - 1;
	}

	public boolean isOverlayEnabled() {
		// Normal case.
		return false;
	}

	public void selectItem(int index) {
		if (0 <= mapIndex(index) && mapIndex(index) < dataSource.getCount()) {
			targetIndex = index;
			setSelectedIndex(index);

			// Change the context of ancestor view.
			ThumbnailEntry data = dataSource.getEntry(mapIndex(index));
			setContentsPosition(data.getFileName());
			setContentsViewId(data.getFolderId());

			this.index = targetIndex;
			if (isReversed())
				// View required mapped position.
				this.index = mapIndex(index);
			listener.onItemClicked(contentsPath, contentsViewId, this.index);
		}
	}

	public void clickItem(int index) {
		selectItem(index);
	}

	/**
	 * Restores the selected position from preference.
	 */
	public void restoreSelection(boolean ensureVisible) {
		ready = true;
		int index;
		if (0 <= this.index && this.index < itemCount)
			index = this.index;
		else
			index = INVALID_INDEX;
		targetIndex = INVALID_INDEX;
		if (index != INVALID_INDEX) {
			targetIndex = index;
			// changes position for reverse view
			targetIndex = reversed ? resolveIndex(this.index) : targetIndex;
		}
		setSelectedIndexWhenInit(targetIndex);
		if (targetIndex != INVALID_INDEX)
			// get the target scroll position
			scrollToIndex(targetIndex);
		// With no stored selection a reversed grid starts scrolled to its end, where the data
		// begins.
		if (targetIndex == INVALID_INDEX && reversed) {
			if (allFit)
				scrollToIndex(visibleColumns * columns - 1);
			else
				scrollToIndex(itemCount - 1);
		}
	}

	/**
	 * Map index of this view into the current adaptor. For flat view, we simple
	 * bound this.
	 * 
	 * 
	 */
	int clampIndex(int idx) {
		int result = -1;

		// Forward order keeps only indices already in range; the min is then a no-op. Reversed
		// order checks the mapped position but returns the unmapped view index.
		if (!reversed) {
			if (idx >= 0 && idx <= itemCount - 1)
				result = Math.min(itemCount - 1, idx);
		} else {
			int index = mapIndex(idx);

			if (index >= 0 && index <= itemCount - 1)
				result = Math.min(itemCount - 1, idx);
		}

		return result;
	}

	public void ensureShown() {
		if (detached)
			return;

		if (!isShown()) {
			// Shows the view through the handler so the listener call and visibility change run on
			// its message queue.
			handler.sendEmptyMessage(0);

			requestFocus();
		}
	}

	/**
	 * Call this when setting new data for this view. We need to recalculate
	 * everything upon calling this method.
	 */
	public void markLayoutPending() {
		if (loader == null)
			return;

		viewReady = true;

		requestLayout();
	}

	/**
	 * Scrolls to the start of the item at the fraction of its length.
	 * 
	 * @param fraction
	 *            The position of the fraction.
	 */
	public void scrollToFraction(float fraction) {
		scrollTo(Math.round((fraction * scrollRange)), 0);
	}

	/**
	 * Scrolls to the start of the item at the specified position.
	 * 
	 * @param index
	 *            The position of the item.
	 */
	public void scrollToIndex(int index) {
		scrollTo(getItemRect(index).left - cellSize.leftPadding, 0);
	}

	/**
	 * Returns the left padding of a column.
	 */
	int getColumnLeftPadding() {
		return cellSize.leftPadding;
	}

	/**
	 * Initialize member variables.
	 * 
	 * @param context
	 *            The application's environment.
	 */
	private void init(Context context) {
		setHorizontalScrollBarEnabled(true);

		gestureDetector = new GestureDetector(context, new GestureHandler());
		setFocusableInTouchMode(true);
		setBackgroundColor(Color.BLACK);
	}

	/**
	 * Call to initialzie scrolling.
	 * 
	 * @param dx
	 *            X delta scrolling.
	 */
	private void startScroll(int dx) {
		if (dx == NO_SCROLL) {
			animating = false;

		} else {
			scroller = new Scroller(getContext());
			// Duration grows with distance: 200 ms base plus |dx| times smoothScrollStepTime
			// milliseconds.
			final int duration = SCROLL_DURATION_MS + (Math.abs(dx) * (smoothScrollStepTime));
			scroller.startScroll(NO_SCROLL, NO_SCROLL, dx, NO_SCROLL, duration);
			lastScrollX = 0;
		}
	}

	/**
	 * Call to initialzie scrolling.
	 */
	private void stopScroll() {
		scroller = null;
		lastScrollX = NO_SCROLL;
	}

	/**
	 * Notify the data source about the visible scope.
	 */
	private void notifyVisibleRange() {
		int first = (getScrollX() - cellSize.leftPadding) / columnStride;
		int last = (getScrollX() + getWidth() - cellSize.leftPadding - 1) / columnStride + 1;

		first = Math.max(Math.min(first, rowCount - 1), 0);
		last = Math.max(Math.min(last, rowCount), 0);

		renderer.setVisibleRange(first, last);
	}

	/**
	 * Handles touch gestures.
	 * 
	 * @param e
	 *            Tap event.
	 * @return Indicates whether the tap was handled.
	 */
	private boolean handleTap(MotionEvent e) {

		if (!isReady())
			return false;
		if (animating)
			return false;
		int tappedIndex = cellIndexAt(e.getX(), e.getY());

		boolean inVisibleRange = isCellVisible(tappedIndex);

		int tappedSubscript = mapIndex(tappedIndex);
		// out of data range
		if (tappedSubscript < 0 || tappedSubscript >= itemCount
				|| inVisibleRange == false) {
			setSelectedIndex(INVALID_INDEX);
			resetTouchState();
			return false;
		}

		clickItem(tappedIndex);
		return true;
	}

	/** Drawing processing */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isReady())
			return;
		renderer.draw(canvas, getWidth(), getHeight(), getScrollX());
		drawCells(canvas);
		drawSelection(canvas);
		notifyVisibleRange();
	}

	/**
	 * Draws the cells.
	 * 
	 * @param canvas
	 *            Drawing canvas.
	 */
	private void drawCells(Canvas canvas) {
		if (!isOverlayEnabled())
			return;
		int first = (getScrollX() - cellSize.leftPadding) / columnStride;
		int last = (getScrollX() + getWidth() - cellSize.leftPadding - 1) / columnStride + 1;

		first = Math.max(Math.min(first, rowCount - 1), 0);
		last = Math.max(Math.min(last, rowCount), 0);

		int lastCell = Math.min(last * this.columns, itemCount);

		int line = 0;
		int paging = cellSize.topPadding;
		int left = cellSize.leftPadding + first * columnStride;

		for (int index = first * columns; index < lastCell; index++) {
			ThumbnailEntry data = dataSource.getEntry(index);

			drawCell(canvas, data, left, paging, cellSize.cellWidth, cellSize.cellHeight);

			line++;

			if (line == columns) {
				paging = cellSize.topPadding;
				line = 0;
				left += columnStride;
			} else
				paging += (cellSize.cellHeight + cellSize.gap);
		}
	}

	/**
	 * Draws a cell.
	 * 
	 * @param canvas
	 *            Drawing canvas.
	 * @param data
	 *            Data source.
	 * @param left
	 *            The upper left x-coordinate of cell.
	 * @param top
	 *            The upper left y-coordinate of cell.
	 * 
	 */
	public void drawCell(Canvas canvas, ThumbnailEntry data, int left, int top,
			int iconWidth, int iconHeight) {
	}

	/**
	 * Draws a bitmap centered in the given cell area, or the placeholder when
	 * no bitmap is given.
	 */
	public void drawThumbnail(Canvas canvas, ThumbnailEntry data, Bitmap bitmap, int left, int top,
			int areaWidth, int areaHeight) {
		if (bitmap != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int offsetX = (areaWidth - width) / 2;
			int offsetY = (areaHeight - height) / 2;
			sourceRect.set(0, 0, width, height);
			int x = left + offsetX;
			int y = top + offsetY;
			targetRect.set(x, y, width + x, height + y);
			canvas.drawBitmap(bitmap, sourceRect, targetRect, null);
		} else {
			Bitmap placeholderBitmap = getPlaceholder(data);
			if (placeholderBitmap == null)
				return;
			int width = placeholderBitmap.getWidth();
			int height = placeholderBitmap.getHeight();
			sourceRect.set(0, 0, width, height);
			int x = (areaWidth - width) / 2 + left;
			int y = (areaHeight - height) / 2 + top;
			targetRect.set(x, y, width + x, height + y);
			canvas.drawBitmap(placeholderBitmap, sourceRect, targetRect, null);
		}
	}

	/**
	 * Draws the selected area.
	 * 
	 * @param canvas
	 *            Drawing canvas.
	 */
	private void drawSelection(Canvas canvas) {
		if (selectedIndex == INVALID_INDEX)
			return;

		final int top = selectedIndex / columns;
		final int cellTop = selectedIndex - top * columns;
		final int cellLeft = top * columnStride;

		final CellMetrics size = cellSize;
		// Vertical step uses ROW_HEIGHT, not cellHeight, to match cellIndexAt and getItemRect.
		int paging = size.topPadding + cellTop * (size.gap + ROW_HEIGHT);
		int left = leadingOffset + size.leftPadding + cellLeft;

		// Bitmap 0 is the pressed frame and is used while a touch or center key is held; bitmap 1
		// is the focused frame.
		int index = (touchFlags != 0 ? 0 : 1);

		ThumbnailEntry data = dataSource.getEntry(mapIndex(selectedIndex));
		// Both selector bitmaps are rebuilt on every draw, sized to the selected entry.
		createThumbnailBitmaps(data.getWidth(), data.getHeight());
		// An entry as wide as the cell is centred vertically; one as tall as the cell is centred
		// horizontally.
		if (data.getWidth() == this.cellSize.cellWidth)
			paging += (this.cellSize.cellHeight - data.getHeight()) / 2;
		if (data.getHeight() == this.cellSize.cellHeight)
			left += (this.cellSize.cellWidth - data.getWidth()) / 2;

		canvas.drawBitmap(thumbnails[index], left - galleryOutlinePadding, paging - galleryOutlinePadding, null);
	}

	/**
	 * Key down processing.
	 * 
	 * @param keyCode
	 *            The pressed key_code.
	 * @param event
	 *            The event object.
	 * @return Indicates whether the flag was processed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (!isReady()) {
			return false;
		}

		int selectedCell = selectedIndex;

		if (selectedCell == INVALID_INDEX) {
			// With nothing selected, first and last are the visible screen columns; keys choose a
			// starting cell from the visible page instead of moving.
			int first = (getScrollX() - cellSize.leftPadding) / columnStride;
			int last = (getScrollX() + getWidth() - cellSize.leftPadding - 1) / columnStride;

			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:

				if (columns == 1)
					break;

				if (!reversed) {
					int base = last * columns;

					if (!isCellVisible(base)) {
						--last;
						base = Math.max(0, base - columns);
					}
					search:
					for (int i = last; i >= 0 && i >= first; --i) {

						for (int j = columns - 1; j >= 0; j--) {

							int idx = base + j;
							// Skips empty slots and, except in the edge column, the top slot, so
							// the search prefers the bottom cell.
							if (mapIndex(idx) == INVALID_INDEX
									|| (j == 0 && i != first))
								continue;

							selectedCell = idx;
							break search;
						}
						base -= columns;
					}
				} else {
					int base = Math.min(itemCount - 1, first * columns);

					if (!isCellVisible(base)) {
						++first;
						base += columns;
					}
					search:
					for (int i = first; i <= last; ++i) {

						for (int j = columns - 1; j >= 0; j--) {

							int idx = base + j;
							if (mapIndex(idx) == INVALID_INDEX
									|| (j == 0 && i != last))
								continue;

							selectedCell = idx;
							break search;
						}
						base += columns;
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:

				if (columns == 1)
					break;

				if (!reversed) {
					int index = Math.min(itemCount - 1, first * columns);

					if (!isCellVisible(index)) {
						index = Math.min(itemCount - 1, index + columns);
					}
					// Real data?
					if (mapIndex(index) != INVALID_INDEX)
						selectedCell = index;
				} else {
					int index = last * columns;

					if (!isCellVisible(index)) {
						index = Math.max(0, index - columns);
					}
					// Real data?
					if (mapIndex(index) != INVALID_INDEX)
						selectedCell = index;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT: {
				int index;
				if (!reversed) {
					// last can exceed the final column when the page is not full.
					if (rowCount - 1 < last)
						last = rowCount - 1;
					index = Math.min(itemCount - 1, columns * last);
				} else {
					index = Math.max(0, columns * last);
				}

				if (!isCellVisible(index)) {
					index = Math.max(0, index - columns);
				}
				// Real data?
				if (mapIndex(index) != INVALID_INDEX)
					selectedCell = index;
				else {
					index = columns * last;

					for (int i = last; i >= 0 && i >= first; --i) {

						// Real data?
						if (mapIndex(index) != INVALID_INDEX) {
							selectedCell = index;
							break;
						}
						index = index - columns;
					}
				}
				break;
			}
			case KeyEvent.KEYCODE_DPAD_RIGHT: {
				int index = Math.min(itemCount - 1, first * columns);

				if (!isCellVisible(index)) {
					index = Math.min(itemCount - 1, index + columns);
				}
				// Real data?
				if (mapIndex(index) != INVALID_INDEX)
					selectedCell = index;
				else {
					index = first * columns;

					for (int i = first; i <= last; ++i) {

						// Real data?
						if (mapIndex(index) != INVALID_INDEX) {
							selectedCell = index;
							break;
						}
						index = index + columns;
					}
				}
				break;
			}
			default:
				return super.onKeyDown(keyCode, event);
			}
		} else {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP: {
				final int index = selectedIndex - 1;
				// Up and down move inside one screen column; the modulo checks stop at its top and
				// bottom slots.
				if (clampIndex(index) != -1 && selectedCell % columns != 0)
					selectedCell = index;
				break;
			}
			case KeyEvent.KEYCODE_DPAD_DOWN: {
				final int index = selectedIndex + 1;

				if (clampIndex(index) == -1)
					break;

				if ((selectedCell % columns) < (columns - 1)) {
					selectedCell = index;
				}
				break;
			}
			case KeyEvent.KEYCODE_DPAD_LEFT: {
				// Left and right step by a whole column, keeping the vertical slot.
				final int index = selectedIndex - columns;

				if (clampIndex(index) == -1)
					break;
				else
					selectedCell = index;
				break;
			}
			case KeyEvent.KEYCODE_DPAD_RIGHT: {
				final int index = selectedIndex + columns;

				if (clampIndex(index) == -1)
					break;
				else
					selectedCell = index;
				break;
			}
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// Bit 0x2 marks a held center key, bit 0x1 a finger down; either one selects the
				// pressed selector frame.
				touchFlags |= 0x2;
				uiHandler.postDelayed(longPressAction, ViewConfiguration.getLongPressTimeout());
				break;
			default:
				return super.onKeyDown(keyCode, event);
			}
		}
		setSelectedIndex(selectedCell);

		return true;
	}

	/**
	 * Returns the current selected index.
	 */
	public int getCurrentSelection() {
		return selectedIndex;
	}

	/**
	 * Update the selected index.
	 */
	public void setSelectedIndex(int index) {
		if (selectedIndex == index)
			return;
		// Forward order clamps down to the last item. Reversed order rejects slots that have no
		// data.
		if (!reversed)
			selectedIndex = Math.min(index, itemCount - 1);
		else {
			if (mapIndex(index) != -1)
				selectedIndex = index;
			else
				selectedIndex = INVALID_INDEX;
		}
		if (selectedIndex != -1) {
			// Stores the data index, so the caller always gets unmirrored positions.
			this.index = mapIndex(selectedIndex);
			ensureVisible(selectedIndex, false);
		}
		invalidate();
	}

	/**
	 * Update the selected index.
	 */
	public void setSelectedIndexWhenInit(int index) {
		if (index == selectedIndex)
			return;
		if (!reversed)
			selectedIndex = Math.min(index, itemCount - 1);
		else
			selectedIndex = index;
		if (selectedIndex != -1)
			ensureVisible(selectedIndex, true);
		invalidate();
	}

	/**
	 * Reset the touch state.
	 */
	private void resetTouchState() {
		anchorScroll = -1;
		scrollOrigin = -1;
		touchOrigin = -1;
		longPressed = false;
		dragged = false;
	}

	/**
	 * Key up processing.
	 * 
	 * @param keyCode
	 *            The pressed key_code.
	 * @param event
	 *            The event object.
	 * @return Indicates whether the flag was processed.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (!isReady())
			return false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			touchFlags &= ~0x2;
			invalidate();

			// Releasing before the long press timeout cancels the context menu and selects.
			uiHandler.removeCallbacks(longPressAction);
			selectItem(selectedIndex);

			break;
		default:
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	/**
	 * Make an idle alternating images and combine the pressed state.
	 * 
	 * @param default_wight
	 *            cell width
	 * @param default_height
	 *            cell height
	 */
	private void createThumbnailBitmaps(int default_wight, int default_height) {
		int height = default_height;
		int width = default_wight;
		if (width <= 0)
			width = cellSize.cellWidth;
		if (height <= 0)
			height = cellSize.cellHeight;
		for (int i = 0; i < thumbnails.length; i++) {
			thumbnails[i] = Bitmap.createBitmap(width + galleryOutlinePadding * 2, height + galleryOutlinePadding
					* 2, Bitmap.Config.ARGB_8888);
		}
		// Index 0 gets the pressed state and index 1 the plain focused state, which matches the
		// index choice in drawSelection.
		Drawable mSelector = getResources().getDrawable(
				android.R.drawable.gallery_thumb);
		mSelector.setBounds(0, 0, width + galleryOutlinePadding * 2, height + galleryOutlinePadding * 2);
		// picture
		final Canvas canvas = new Canvas();
		canvas.setBitmap(thumbnails[0]);
		mSelector.setState(View.PRESSED_ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET);
		mSelector.draw(canvas);
		canvas.setBitmap(thumbnails[1]);
		mSelector
				.setState(View.ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET);
		mSelector.draw(canvas);
	}

	/**
	 * Handles layout by this change.
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Layout metrics are computed only after markLayoutPending; until then cellSize may be
		// null and every isReady() check fails.
		if (!viewReady)
			return;
		int height = bottom - top;
		cellSize = metricsForHeight(height);

		// Grid is column-major: "columns" holds the number of cells stacked vertically in one
		// on-screen column. With height 700, cellHeight 300 and gap 20, (700-300)/(320)+1 = 2
		// cells per column.
		columns = (height - cellSize.cellHeight)
				/ (cellSize.cellHeight + cellSize.gap) + 1;
		// Ceiling division: 5 items with 2 per column give 3 screen columns. The name rowCount
		// counts columns here.
		rowCount = (itemCount + columns - 1) / columns;

		columnStride = cellSize.cellWidth + cellSize.leftPadding;
		// Negative when all columns fit on screen; scrollTo then clamps every position to 0
		// because max(min(negative, x), 0) is 0.
		scrollRange = rowCount * columnStride + cellSize.leftPadding
				- (right - left);

		// Only a reversed layout that fits on screen is pushed right, so its last column lines up
		// with the right edge instead of leaving space on the right.
		if (scrollRange >= 0) {
			leadingOffset = 0;
		} else if (reversed)
			leadingOffset = ((right - left) - cellSize.leftPadding)
					% columnStride;
		else
			leadingOffset = 0;

		visibleColumns = getMaxVisibleColumns();

		if (rowCount < visibleColumns) {
			allFit = true;
		} else
			allFit = false;
		if (renderer != null)
			renderer.release();
		// The renderer captures cellSize, columns and leadingOffset, so it is rebuilt on every
		// layout; the old one is released first so two renderers never feed the same loader.
		renderer = new LandGridRenderer(uiHandler, invalidator, dataSource,
				loader, this, cellSize, columns, height, ROW_HEIGHT, leadingOffset);
		// restoreSelection sets ready, so isReady() holds from here even before the final
		// assignment below.
		restoreSelection(changed);
		notifyVisibleRange();
		if (itemCount == 0)
			ensureShown();
		ready = true;
	}

	/**
	 * Get the cell size from the specified height.
	 * 
	 * @param height
	 *            The height of container.
	 * @return CellMetrics
	 */
	private CellMetrics metricsForHeight(int height) {
		CellMetrics result;

		// Fits as many ROW_HEIGHT rows as the height allows and spreads the leftover evenly over
		// max+1 gaps. For height 720: max = 2, gap = (720-680)/3 = 13. A height below ROW_HEIGHT
		// gives max 0 and the whole height as one gap.
		final int max = height / (ROW_HEIGHT);
		final int gap = (height - max * ROW_HEIGHT) / (max + 1);

		result = new CellMetrics(CELL_WIDTH, CELL_HEIGHT, CELL_PADDING, gap, gap);

		return result;
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return scrollRange + getWidth();
	}

	/** Get the maximum number of columns per page. */
	int getMaxVisibleColumns() {
		int iconWidth = cellSize.cellWidth;
		int blank = cellSize.leftPadding;
		int element = (getWidth() - iconWidth - blank) / (iconWidth + blank) + 1;
		return element > 0 ? element : 1;
	}

	/**
	 * Translates screen coordinates into a cell index.
	 * 
	 * @param x1
	 *            Screen x-coord.
	 * @param y1
	 *            Screen y-coord.
	 * @return Cell index.
	 */
	int cellIndexAt(float x1, float y1) {

		int x = (int) x1;
		int y = (int) y1;
		int blank = cellSize.leftPadding;
		int gap = cellSize.gap;
		int top = cellSize.topPadding;
		// compute column
		final int column = (getScrollX() + x - leadingOffset - blank)
				/ (cellSize.cellWidth + blank);
		// Taps below the last slot go to the bottom slot instead of past the column.
		int line = Math.min(columns - 1, (y - top) / (ROW_HEIGHT + gap));
		top += line * (ROW_HEIGHT + gap);
		int left = leadingOffset + blank + column * columnStride;

		// getEntry receives -1 for empty or mirrored-out slots; a null entry means no hit.
		final ThumbnailEntry data = dataSource.getEntry(mapIndex(column
				* columns + line));
		if (data == null)
			return INVALID_INDEX;

		if (data.getWidth() == cellSize.cellWidth)
			top += (cellSize.cellHeight - data.getHeight()) / 2;
		if (data.getHeight() == cellSize.cellHeight)
			left += (cellSize.cellWidth - data.getWidth()) / 2;

		// Single click touch area extension
		int width = data.getWidth() <= 0 ? cellSize.cellWidth : data.getWidth(), height = data
				.getHeight() <= 0 ? cellSize.cellHeight : data.getHeight();
		int interval = 5;
		final Rect rect = new Rect(left, top - interval, width + left, top
				+ height + interval);
		final int currentX = getScrollX() + x;
		if (!rect.contains(currentX, y))
			return INVALID_INDEX;

		return column * columns + line;
	}

	/**
	 * Get item rectangle.
	 */
	Rect getItemRect(int index) {
		Rect result;

		final int line = index / columns;
		int paging = cellSize.topPadding + (index - line * columns)
				* (cellSize.gap + ROW_HEIGHT);
		int left;

		if (!reversed) {
			// In forward order the first column scrolls to 0 instead of to its padded left edge.
			if (line == 0)
				left = 0;
			else
				left = leadingOffset + line * columnStride + cellSize.leftPadding;
		} else {
			left = leadingOffset + columnStride * line + cellSize.leftPadding;
			// The last reversed column gets an extra leftPadding.
			if (line == rowCount - 1)
				left += cellSize.leftPadding;
		}
		result = new Rect(left, paging, left + cellSize.cellWidth, paging
				+ ROW_HEIGHT + cellSize.gap);

		return result;
	}

	/**
	 * Handles gesture actions.
	 * 
	 */
	private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {

			if (!isReady()) {
				return false;
			}
			if (reversed) {
				if (allFit) {
					if (animating)
						return false;
				}
			}
			// A tap during a fling only stops it and reports unhandled.
			if (animator == null || animator.isFinished()) {
				int tappedIndex = cellIndexAt(e.getX(), e.getY());
				boolean inVisibleRange = isCellVisible(tappedIndex);
				int tappedSubscript = mapIndex(tappedIndex);
				if (tappedSubscript < 0 || tappedSubscript >= itemCount
						|| inVisibleRange == false) {
					setSelectedIndex(INVALID_INDEX);
					return true;
				}
				setSelectedIndex(tappedIndex);
				return true;
			} else {
				animator.forceFinished(true);
			}

			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (!isReady()) {
				return false;
			}
			final boolean isAction = longPressed;

			if (isAction)
				return false;
			if (!isScrollable())
				return false;

			// Gestures that are more vertical than horizontal are ignored, both here and in
			// onScroll.
			if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX()))
				return false;

			// Fling speed is limited to ±2500 px/s before it reaches the animator.
			if (velocityX > FLING_VELOCITY_LIMIT)
				velocityX = FLING_VELOCITY_LIMIT;
			else if (velocityX < -FLING_VELOCITY_LIMIT)
				velocityX = -FLING_VELOCITY_LIMIT;
			animating = false;
			setSelectedIndex(INVALID_INDEX);

			animator = new ScrollAnimator(getContext());

			animator.setLayout(cellSize, getWidth(), columnStride,
					visibleColumns);

			// Velocity is negated because a rightward finger movement decreases scrollX. The range
			// is bounded to [0, scrollRange].
			animator.fling(getScrollX(), 0, -(int) velocityX,
					0, 0, scrollRange, 0, 0);

			computeScroll();

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (!isReady())
				return;

			if (animating)
				return;

			longPressed = true;

			performLongClick();
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {

			if (!isReady()) {
				return false;
			}
			final boolean isAction = longPressed;

			if (isAction)
				return false;

			if (!isScrollable())
				return false;

			if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX()))
				return false;

			snapBack = true;

			// The first scroll of a gesture records where it started; anchorScroll keeps the
			// earliest origin of either a scroll or a drag.
			if (scrollOrigin == -1) {
				scrollOrigin = getScrollX();
				if (anchorScroll == -1)
					anchorScroll = scrollOrigin;
			}
			setSelectedIndex(INVALID_INDEX);

			scrollBy((int) distanceX, 0);
			invalidate();

			// distanceX > 0 means content moves left (finger moves left), which counts as not
			// forward.
			if (distanceX > 0)
				forwardDirection = false;
			else
				forwardDirection = true;

			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			return handleTap(e);
		}
	}

	/**
	 * Whether there are more columns than fit on one page.
	 */
	public boolean isScrollable() {
		return rowCount > visibleColumns;
	}

	/**
	 * Touch event processing.
	 * 
	 * @param event
	 *            Touch event.
	 * @return Indicates whether this press has been processed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!isReady()) {
			return false;
		}

		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:

			// A long press with no drag acts as a tap on release instead of a scroll settle.
			if (longPressed && !dragged) {
				handleTap(event);
				resetTouchState();
				touchFlags &= ~0x1;
				invalidate();
				return false;
			}
			final boolean scrolling = scrollOrigin != -1;
			final boolean touching = touchOrigin != -1;

			// Normal scrolls settle toward the right edge, drags after a long press settle toward
			// the left edge; snapBack is cleared by a drag, which selects the backward settle.
			if (touching && scrolling) {
				if (snapBack) {
					settleForward();
				} else {
					settleBackward();
				}
			} else if (touching && !scrolling) {
				settleBackward();
			} else if (!touching && scrolling) {
				settleForward();
			}

			resetTouchState();

			touchFlags &= ~0x1;

			invalidate();

			break;
		case MotionEvent.ACTION_DOWN:
			touchFlags |= 0x1;

			invalidate();

			downX = x;
			downY = y;
			break;

		case MotionEvent.ACTION_MOVE:

			if (!isScrollable())
				return false;

			if (longPressed) {

				int offsetX = downX - x;
				int offsetY = downY - y;

				// A 16 px dead zone stops small jitter from starting a drag after a long press;
				// once dragging it no longer applies.
				if ((Math.abs(offsetX) < 16) && (Math.abs(offsetY) < 16)) {
					if (!dragged)
						return false;
				}
				// Only X is re-based, so the next move scrolls by the change since the last move.
				downX = x;

				dragged = true;

				if (offsetX > 0)
					backwardDirection = false;
				else
					backwardDirection = true;

				if (touchOrigin == -1) {
					touchOrigin = getScrollX();
					if (anchorScroll == -1)
						anchorScroll = touchOrigin;
				}
				snapBack = false;
				setSelectedIndex(INVALID_INDEX);

				scrollBy(offsetX, 0);
				invalidate();
			}
			break;
		}

		// The gesture detector still sees every event, including drags handled above.
		gestureDetector.onTouchEvent(event);

		return true;
	}

	/**
	 * pick the visible rectangle .
	 */
	public void settleBackward() {
		if (touchOrigin == -1)
			return;
		int cellEdge = findCellAtEdge(false);
		if (cellEdge != -1)
			scrollToCellEdge(cellEdge, false);

		touchOrigin = -1;
		dragged = false;
	}

	/**
	 * pick the visible rectangle .
	 */
	public void settleForward() {
		if (scrollOrigin == -1)
			return;
		int cellEdge = findCellAtEdge(true);
		if (cellEdge != -1)
			scrollToCellEdge(cellEdge, true);
		scrollOrigin = -1;
	}

	/**
	 * Find the visibility cells.
	 */
	private int findCellAtEdge(boolean forward) {
		boolean direction;
		if (forward)
			direction = forwardDirection;
		else
			direction = backwardDirection;
		final int scrollPosition = getScrollX();
		final int columnStride = this.columnStride;
		final int maxVisible = visibleColumns;
		final int edge = getScrollX() + this.getWidth();
		final int maxColumn = rowCount - 1;

		// Forward: looks for the column crossed by the right screen edge, first at or after the
		// edge column, then backward; a column ending exactly on the edge means already aligned
		// (-1).
		if (direction) {
			final int minPagePosition = (getScrollX() + this.getWidth() - cellSize.leftPadding)
					/ columnStride;
			int position = minPagePosition;

			while (position != maxColumn && position <= minPagePosition + maxVisible) {
				int left = cellSize.leftPadding + columnStride * position;
				int right = left + columnStride;

				if (left < edge && right > edge)
					return position;
				else if (right == edge)
					return -1;
				position += 1;
			}
			position = minPagePosition;

			while (position >= 0 && position >= Math.max(0, minPagePosition - maxVisible)) {

				int left = cellSize.leftPadding + columnStride * position;
				int right = left + columnStride;

				if (left < edge && right > edge)
					break;
				else if (right == edge)
					return -1;

				position -= 1;
			}
			return position;
		}

		// Backward: the same search against the left edge. Here column lefts leave out
		// leftPadding, unlike the forward branch.
		final int minX = getScrollX();
		int position = minX / columnStride;

		while (position != 0) {
			int left = columnStride * position;
			int right = left + columnStride;

			if (left < scrollPosition && right > scrollPosition)
				break;
			else if (left == scrollPosition)
				return -1;
			position -= 1;
		}

		while (position != maxColumn && position <= minX / columnStride + maxVisible) {

			int left = columnStride * position;
			int right = left + columnStride;

			if (left < scrollPosition && right > scrollPosition)
				break;
			else if (left == scrollPosition)
				return -1;

			position += 1;
		}

		return position;
	}

	/**
	 * Initialise scrolling animation, then scroll to specified index.
	 * 
	 * @param index
	 *            The column index to scroll to.
	 */
	public void scrollToCellEdge(int index, boolean forward) {

		boolean direction;
		if (forward)
			direction = forwardDirection;
		else
			direction = backwardDirection;
		int deltaX = 0;
		int blank = getColumnLeftPadding();
		int blank1 = cellSize.leftPadding;
		int left = cellSize.leftPadding + index * columnStride;
		int right = left + columnStride;
		// Midpoint of the cell, rounded up for odd widths; it decides whether to snap so the
		// column is fully hidden or fully shown.
		int mid = left + cellSize.cellWidth / 2 + cellSize.cellWidth % 2;

		if (direction) {
			int width = getScrollX() + getWidth();
			if (mid > width) {
				// blank and blank1 both come from cellSize.leftPadding, so the correction term is
				// currently 0.
				deltaX = left - width - (blank1 - blank);
			} else
				deltaX = right - width - (blank1 - blank);
		} else {
			int width = getScrollX();
			if (mid < width) {
				deltaX = right - width - blank;
			} else
				deltaX = left - width - blank;
		}
		if (deltaX != 0) {
			animating = true;
			startScroll(deltaX);
			setSelectedIndex(INVALID_INDEX);
		}
	}

	/**
	 * Set to reverse order(for passing to adaptor).
	 * 
	 * @param is_reverse
	 *            Indicates whether we reserve the order or not.
	 */
	@Override
	public void setReversedFlag(boolean is_reverse) {
		reversed = is_reverse;
	}

	/**
	 * Pass the data source to this view.
	 */
	@Override
	public void setDataSource(BvaArchive _sql, SQLiteDatabase db) {
		manager = _sql;
		database = db;

		setDefaultMode();

		// Hide while launching
		this.setVisibility(View.INVISIBLE);

		setHorizontalScrollBarEnabled(true);
		setScrollbarFadingEnabled(true);

		// Create image loader
		loader = new ImageLoader(uiHandler);

		getBingding();
	}

	/**
	 * Set the default mode.
	 */
	private void setDefaultMode() {
		mode = MODE_SINGLE;
	}

	private void setContentsPosition(String position) {
		contentsPath = position;
	}

	/**
	 * Creates the data source for the current settings.
	 */
	private ThumbnailDataSource createDataSource() {
		String currentorder;

		// LEFT or RIGHT
		currentorder = (reversed ? "RIGHT" : "LEFT");

		int viewType;

		if (singleMode)
			viewType = 1;
		else
			viewType = 2;

		return GalleryFactory.create(manager, database, "LAND",
				mode, viewType, currentorder, contentsViewId,
				ThumbnailEntry.SEPARATOR_CHAR, getCellSize(), null,
				sizeChoice, 0);
	}

	/**
	 * Start the load.
	 */
	@Override
	public void release() {

		setSizeChoice(deviceType);

		requestFocus();
		detached = false;
		stopLoading();
		resetLayout();

		// The old source is deactivated before the new one is made; the item count and stored
		// selection are checked against the new data.
		if (dataSource != null) {
			dataSource.deactivate();
			dataSource = null;
		}
		dataSource = createDataSource();
		itemCount = dataSource.getCount();

		final int ret = this.index;
		if (ret < 0 || ret >= itemCount) {
			this.index = -1;
		}
		markLayoutPending();
	}

	/**
	 * Changes the cell size type while no layout is active.
	 */
	public void setSizeChoice(int choice) {
		// Size choice is frozen while a layout is active.
		if (viewReady)
			return;
		if (sizeChoice == choice)
			return;
		sizeChoice = choice;
	}

	/**
	 * Stop the loading.
	 */
	private void stopLoading() {
		loader.releaseResources();
	}

	/** Releases resources and detaches the view. */
	@Override
	public void refresh() {
		detached = true;

		if (loader != null)
			loader.shutdown();
		resetLayout();

		if (dataSource != null) {
			dataSource.deactivate();
			dataSource = null;
		}
		listener = null;
		manager = null;
		// The handler is nulled after its pending wake-up message is removed; later ensureShown
		// calls return early because detached is set.
		if (handler != null) {
			handler.removeMessages(0);
			handler = null;
		}
	}

	/** Get the placeholder bitmap for the entry, or null if none applies */
	public Bitmap getPlaceholder(ThumbnailEntry data) {
		if (GalleryFactory.needsPlaceholder(data)) {
			if (placeholder == null) {
				placeholder = Bitmap.createBitmap(cellSize.cellWidth,
						cellSize.cellHeight, Bitmap.Config.RGB_565);

				Canvas canvas = new Canvas(placeholder);

				// Opaque white placeholder, built once at cell size and reused for every entry
				// that needs one.
				canvas.drawARGB(255, 255, 255, 255);
			}

			return placeholder;
		} else
			return null;
	}

	/** Call this to re-set this view to a new layout */
	public void resetLayout() {
		uiHandler.removeCallbacks(longPressAction);
		animator = null;

		if (renderer != null) {

			renderer.release();
			renderer = null;
		}

		viewReady = false;

		selectedIndex = INVALID_INDEX;
	}

	/** Get the cell size */
	private CellMetrics getCellSize() {
		Activity app = (Activity) getContext();
		Rect contentRect = new Rect();

		app.getWindow().getDecorView().getWindowVisibleDisplayFrame(contentRect);

		// Cell metrics for the data source come from the window's visible frame with 60 px taken
		// off.
		int height = contentRect.bottom - 60;
		return metricsForHeight(height);
	}

	/** Get whether finish loading */
	private boolean isReady() {
		return viewReady && ready;
	}

	/** Advances the running scroll animations */
	@Override
	public void computeScroll() {
		// No scrolling animation moves while a long press drag is in progress.
		if (longPressed)
			return;
		// A snap animation (animating) takes priority over a fling; once the fling ends, a pending
		// snap from the animator starts a Scroller run for the remaining distance.
		if (animating) {
			continueScroll();
		} else if (animator != null) {

			boolean flag = animator.computeScrollOffset();
			scrollTo(animator.getCurrX(), 0);

			if (flag)
				invalidate();
			else {
				if (animator.snapPending) {
					animating = true;
					startScroll(animator.snapDistance);
					invalidate();
				}

				animator = null;
			}
		}

		else
			super.computeScroll();
	}

	@Override
	public void scrollBy(int x, int y) {
		scrollTo(getScrollX() + x, getScrollY() + y);
	}

	/** Scrolls within the scroll range and records the previous fraction */
	@Override
	public void scrollTo(int x, int y) {
		// The fraction is taken from the position before the move, and only once layout has
		// produced cellSize. A zero scrollRange gives a division by zero, which in float
		// arithmetic gives NaN or infinity instead of throwing.
		int clamped = Math.max(Math.min(scrollRange, x), 0);
		if (cellSize != null)
			setScrollFraction((float) getScrollX() / scrollRange);
		super.scrollTo(clamped, y);
	}

	/** Calculate the scroll amount */
	private void continueScroll() {
		final boolean flagScrolling;
		final int currentX;

		// Scroller gives absolute offsets starting at 0; only the change since lastScrollX is
		// applied so the scroll adds to the current position.
		flagScrolling = scroller.computeScrollOffset();
		currentX = scroller.getCurrX();
		if (flagScrolling == true) {

			final int amountToScroll;

			amountToScroll = currentX - lastScrollX;
			lastScrollX = currentX;

			scrollBy(amountToScroll, 0);
			invalidate();
		} else {
			animating = false;
			stopScroll();
		}
	}

	/** Ensure that destination is displayed */
	private void ensureVisible(int cell_index, boolean start) {
		Rect view = getItemRect(cell_index);
		int scroll = getScrollX();
		int right = getWidth() + scroll;
		int blank = getColumnLeftPadding();
		int duration = start ? SCROLL_DURATION_MS : 0;

		if (view.right + blank > right) {
			animator = new ScrollAnimator(getContext());
			if (!reversed && start) {

				// Forward initial positioning brings the target to the left of the page instead of
				// only just in view.
				int deltaX = view.right - blank - getWidth() - getScrollX()
						+ (getWidth() - columnStride + cellSize.leftPadding);
				animator.startScroll(getScrollX(), getScrollY(), deltaX, 0, duration);
			} else {

				int deltaX = view.right + blank - getWidth() - getScrollX();
				animator.startScroll(getScrollX(), getScrollY(), deltaX, 0, duration);
			}
			computeScroll();
		} else if (view.left - blank < scroll) {
			animator = new ScrollAnimator(getContext());
			int deltaX = (view.left) - getScrollX() - blank;
			animator.startScroll(getScrollX(), getScrollY(), deltaX, 0, duration);
			computeScroll();
		} else if (start) {

			int displayItem = visibleColumns;

			if (!reversed) {
				int deltaX = view.left - blank;
				int deltaItem = itemCount - cell_index - 1;

				if (deltaX != scroll) {

					// Scrolls so the target leads the page only if enough items follow to fill the
					// page; otherwise smoothScrollTo is used.
					if (deltaItem >= --displayItem) {
						animator = new ScrollAnimator(getContext());

						animator.startScroll(getScrollX(), getScrollY(), deltaX
								- scroll, 0, duration);
						computeScroll();
					} else {

						smoothScrollTo(cell_index, blank);
					}
				}
			} else {
				smoothScrollTo(cell_index, blank);
			}
		}
	}

	/** Perform a smooth scroll. */
	private void smoothScrollTo(int cell_index, int blank) {
		animator = new ScrollAnimator(getContext());

		int deltaX = 0;
		// Only cells 0 and 1 get a delta, and it is 0 because blank also comes from leftPadding,
		// so the animation holds position.
		if (cell_index == 0 || cell_index == 1)

			deltaX = cellSize.leftPadding - blank;

		animator.startScroll(getScrollX(), getScrollY(), deltaX, 0, SCROLL_DURATION_MS);

		computeScroll();
	}

	/** Runnable that set this view into long press */
	private final Runnable longPressAction = new Runnable() {

		@Override
		public void run() {
			touchFlags &= ~0x2;
			showContextMenu();
		}
	};

	public void setScrollFraction(float fraction) {
		scrollFraction = fraction;
	}

	/** Creates the view with the given size choice. */
	public ThumbnailViewLand(Context context, int size_choice) {
		super(context, size_choice);

		init(context);
	}

	public ThumbnailViewLand(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	/**
	 * Maps a data index to a view index.
	 */
	public int resolveIndex(int index) {
		int result = -1;

		if (inRange(index)) {
			result = index;
			if (reversed) {
				// calculate new position(switch the row)
				int top = index / columns;
				int line = (allFit ? visibleColumns - 1 : rowCount - 1);
				result = (line - top) * columns + (index - top * columns);
			}
		}

		return result;
	}

	/**
	 * Image load
	 */
	public void loadItem(int index) {
		if (index != INVALID_INDEX)
			renderer.requestItem(index);
	}

	private static final float UNSET_FLOAT = -1;
}
