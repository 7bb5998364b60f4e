/*
 * Shows a vertically scrolling grid of thumbnails on a black background and turns taps, drags,
 * flings and D-pad keys into selection and scrolling. setDataSource stores the archive and
 * database and creates the image cache. release then builds a data source, counts its items and
 * asks for a layout. onLayout runs only while layoutPending is set: it sizes the cells from the
 * display, derives columns, rows and the scroll limit, and rebuilds the thumbnail loader that
 * onDraw uses. In reversed mode each row is mirrored left to right, so selectedIndex and hit
 * results are display slots, and mapIndex or mapReversedIndex convert them to data-source indices.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery.port;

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
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import app.log.Logger;
import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;
import jp.co.welrirel.exapps.thumbnailview.ThumbnailView;
import jp.co.welrirel.exapps.thumbnailview.gallery.GalleryFactory;
import jp.co.welrirel.exapps.thumbnailview.gallery.ImageLoader;
import jp.co.welrirel.exapps.thumbnailview.gallery.animate.ScrollAnimator2;
import jp.co.welrirel.exapps.thumbnailview.gallery.base.ThumbnailDataSource;
import jp.co.welrirel.exapps.thumbnailview.gallery.base.ThumbnailEntry;

/**
 * サムネイルの一覧表示を行うベースクラス.<br>
 * 表示コンテンツは別コード内で実装するものとする。
 *
 */
public class ThumbnailViewPort extends ThumbnailView {
    /**
     * Both constructors end in initView, so the gesture detector exists before onTouchEvent
     * forwards any event to it.
     */
    public ThumbnailViewPort(Context context, int port) {
		super(context, port);
		initView(context);
	}
	public ThumbnailViewPort(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private static final String TAG = "ThumbnailViewPort";

    /** 現在選択しているコンテンツデータソース. */
    private ThumbnailDataSource source = GalleryFactory.createEmptySource();

    /**
     * Application handler thread.
     */
    private final Handler uiHandler = new Handler();
    
    /**
     * Set by restoreSelection and again at the end of onLayout; together with layoutPending it
     * gates drawing, keys and touches through isReady.
     */
    private boolean initialized = false;
    /**
     * Cleared by release and set again by refresh; showDeferred posts its show message only while
     * this is false.
     */
    private boolean active = true;
    
    /**
     * Display slot of the last item chosen by selectItem or restoreSelection; -1 means none.
     */
    private int lastSelected = -1;
    
    /**
     * Rewritten by scrollTo as the scroll position divided by maxScrollOffset; the -1 start value
     * marks that no scroll has happened yet.
     */
    private float scrollFraction = DEFAULT_FRACTION;
    
    private boolean pendingReset = false;
    /**
     * When true, each row is mirrored, so a slot's column c holds the item of column columns - 1 -
     * c in the same row.
     */
    transient boolean reversed = false;

    /**
     * Both rectangles are reused by drawCell for every cell, so drawing allocates no Rect per
     * cell.
     */
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();
    
    /** セル上余白の基準値(dp). */
    private static final int LABEL_HEIGHT_DP = 40;

    /** セルサイズを保持するクラス. */
    public static class CellLayout{
        /**
         * Pixel sizes produced by getCellSize; leftMargin and horizontalGap get the same gap
         * value, and topMargin is the scaled label allowance that rowHeight adds to each cell.
         */
        public int cellWidth;
        public int cellHeight;
        public int leftMargin;
        public int topMargin;
        public int horizontalGap;

        /**
         * The argument order is width, height, gap, top margin, left margin, which differs from
         * the field order above.
         */
        CellLayout(int w, int h, int hg, int tm, int lm) {
            cellWidth = w;
            cellHeight = h;
            horizontalGap = hg;
            leftMargin = lm;
            topMargin = tm;
        }
    }

    /**
     * Null until the first onLayout that runs with layoutPending; scrollTo checks it before
     * updating the fraction.
     */
    public CellLayout cellSize;

	/** {@inheritDoc} */
    @Override
	public void setDataSource(BvaArchive clip, SQLiteDatabase db) {
        // Must run before release: requestRelayout returns without doing anything while cache is
        // null. The view stays invisible until visibilityHandler handles its message.
        manager = clip;
        database = db;
        resetLayoutMode();
        setVisibility(View.INVISIBLE);
		this.setHorizontalScrollBarEnabled(true);
		this.setScrollbarFadingEnabled(true);

        // The cache is created with the UI handler, so the loader built in onLayout can share it.
        cache = new ImageLoader(uiHandler);
        getBingding();
    }
    
    /**
     * Reverse中のインデックス補正用をする.<br>
     * 通常(Reversed=OFF)時はindexのコンテンツデータソースと一致する。
     * @param index コンテンツデータソースのindex
     * @return Reverse処理をした後でのインデックス
     */
    private int mapIndex(final int index){
        // Mirrors a slot within its row, and the same mapping turns an index back, since mirroring
        // twice returns the start. With 4 columns, index 5 is row 1, column 1: difference = 1 - 3
        // = -2, made 2; add = 4; the result is 6. Mapping 6 gives column 2, difference 1, add 4,
        // so 5 again. In normal mode the index is returned as is.
        int newIndex = index;
        if (this.isReversed()) {
            int add = 0;
            int difference = (index % columns) - (columns - 1);
            if (difference < 0) {
                difference = difference * -1;
            }
        	if(this.isReversed()){
            	add = (index / columns) * columns;
                newIndex = add + difference;
            }else {
            	add = (index / columns) * columns * 2;
                newIndex = add + difference * 2;
            }
        }
        return newIndex;
    }

    /**
     * GestureHandler receives the events that onTouchEvent forwards after its own handling.
     */
    private void initView(Context context){
        setVerticalScrollBarEnabled(true);
        gestureDetector = new GestureDetector(context, new GestureHandler());
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * 縦スクロール中状態を変更し,必要なら{@link Scroller}を設定する。
     * @param duration スクロール距離(pixel),0の場合、スクロールは実施されない。
     */
    private void startScroll(int duration){
        // The parameter is a pixel distance; zero just clears scrolling, so a caller that set
        // scrolling to true first ends up with no scroll in progress.
        if (duration == 0) {
            scrolling = false;
            return;
        }
        // The Scroller runs from offset 0, and updateScroll applies the change since
        // lastScrollOffset, so lastScrollOffset must be reset to 0 together with it.
        flingScroller = new Scroller(getContext());
        // The argument is a pixel distance. Time grows with its size: 100 px gives 100 *
        // smoothScrollStepTime + 200 ms.
        int time = Math.abs(duration) * smoothScrollStepTime + SCROLL_DURATION_MS;
        flingScroller.startScroll(0, 0, 0, duration, time);
        lastScrollOffset = 0;
    }

    /**
     * 現在表示している範囲のサムネイルを読み込むようにローダーを設定する。
     */
    private void updateVisibleRange(){
        // Computes the half-open row range that meets the viewport. With scrollY 250, rowHeight
        // 100 and height 400: first = 2, and the bottom pixel 649 lies in row 6, so last = 7. With
        // rowCount 5 the clamps give rows 2 to 5; with no rows both become 0.
        int firstPostition = getScrollY() / rowHeight;
        int lastPositon = (this.getScrollY() + getHeight() - 1) / rowHeight + 1;

        int first = Math.max(Math.min(firstPostition, rowCount - 1), 0);
        int last = Math.max(Math.min(lastPositon, rowCount), 0);
        
        // The loader must exist here; onLayout creates it before calling this, and onDraw reaches
        // this only when isReady holds.
        loader.setVisibleRows(first, last);
    }

    /**
     * サムネイルをタップされたときの処理。
     * タップしたサムネイルをキーとして各種処理を呼び出す。
     * @param event タップしたときに渡された引数
     * @return サムネイル上をタップした場合{@code true}
     */
    private boolean handleTap(MotionEvent event) {
        // Taps are ignored before layout and while a snap scroll from startScroll is running.
        if (!isReady()) {
            return false;
        }

        if (scrolling) {
            return false;
        }
        // hitTest yields a display slot, or -1 when the point misses the thumbnail image.
        int hitPosition = hitTest(event.getX(), event.getY());
        final boolean reversed = this.isReversed();
        // In reversed mode a slot is valid only if its mirror holds an item. With 4 columns and 6
        // items, slot 7 mirrors to 4 and is accepted, while slot 4 mirrors to 7 and clears the
        // selection.
        if(reversed) {
        	int mapped = this.mapReversedIndex(hitPosition);
	        if (mapped < 0 || mapped >= itemCount) {
	            this.setSelectedIndex(INVALID_INDEX);
	            return false;
	        }
        }else {
	        if (hitPosition < 0 || hitPosition >= itemCount) {
	            this.setSelectedIndex(INVALID_INDEX);
	            return false;
	        }
        }
    	
        // A hit on a partly hidden cell returns true without opening the item.
        if (isItemVisible(hitPosition)) {
            activateItem(hitPosition);
        }
        return true; 
    }

    /**
     * 画面に表示されうるセルの背面を描画する。
     * @param canvas 描画するキャンバス
     */
    private void drawCells(Canvas canvas){
        // Uses the same row range as updateVisibleRange, so only rows on screen are visited.
        if(shouldSkipDraw())
            return;
        int firstPostition = getScrollY() / rowHeight;
        int lastPositon = (this.getScrollY() + getHeight() - 1) / rowHeight + 1;

        int first = Math.max(Math.min(firstPostition, rowCount - 1), 0);
        int last = Math.max(Math.min(lastPositon, rowCount), 0);
        // Caps the end at itemCount so a partly filled last row stops after its last item.
        int endLine = Math.min(last * columns, itemCount);
        
        // Cells are walked left to right from the first visible row; cellTop starts below the top
        // margin of that row, and each full row moves down by rowHeight.
        int cellLeft = cellSize.leftMargin;
        int cellTop = cellSize.topMargin + first * rowHeight;
        int column = 0;
        // 描画し始めるセルの設定
        for (int i = first * columns; i < endLine; i++) {
            // The entry is fetched by plain index i; the default drawCellBackground draws nothing,
            // so only subclasses use it.
            ThumbnailEntry entry = source.getEntry(i);
            drawCellBackground(canvas, entry, cellLeft, cellTop, cellSize.cellWidth, cellSize.cellHeight);
            column++;
            if(column == columns) {
                column = 0;
                cellLeft = cellSize.leftMargin;
                cellTop += rowHeight;
            } 
            else {
                cellLeft += cellSize.cellWidth + cellSize.horizontalGap;
            }
        }
    }
    /**
     * 指定されているサムネイルをハイライトする。
     * @param canvas 描画するキャンバス
     */
    private void drawSelection(Canvas canvas){
        // selectedIndex is a display slot, so the position below uses the slot while the entry
        // uses its mapped index.
        if(selectedIndex == -1)
            return;
        int row = selectedIndex / columns;
        int leftQuota = cellSize.horizontalGap;
        // Example with 3 columns, leftMargin 81, cell width 252 and gap 81: slot 4 is row 1,
        // column 1, so outleft = 81 + 333 = 414.
        int outleft = cellSize.leftMargin + (selectedIndex - columns * row) * (cellSize.cellWidth + leftQuota);
        // The highlight starts below the label band of the row, where the thumbnail area begins.
        int outTop = row * rowHeight + labelHeight;
        // タッチ状態か否かによって色変化をさせる
        int id = (touchFlags != 0) ? 0 : 1;
        // 設定したサムネイルの位置にハイライトを描画する
        ThumbnailEntry entry = source.getEntry(mapIndex(selectedIndex));
        // The highlight takes the size of the decoded thumbnail. The selection bitmaps are
        // rebuilt on every draw with that size.
        this.buildSelectionBitmaps(entry.getWidth(), entry.getHeight());
        // A thumbnail as wide as the cell is centered vertically in the area below the label, and
        // one as tall as that area is centered horizontally, the same placement hitTest uses.
        if(entry.getWidth() == ((cellSize.cellWidth)))
            outTop = outTop + (cellSize.cellHeight - labelHeight - entry.getHeight())/2;
        if(entry.getHeight() == ((cellSize.cellHeight - labelHeight)))
            outleft = outleft + ((cellSize.cellWidth) - entry.getWidth())/2;
        // The highlight bitmaps are padded by galleryOutlinePadding on each side, so drawing is
        // shifted up and left by that padding.
        canvas.drawBitmap(cellBitmaps[id], outleft - galleryOutlinePadding, outTop - galleryOutlinePadding, null);    
    }

    /**
     * Dropping the scroller is how updateScroll ends a snap; computeScroll no longer calls
     * updateScroll once scrolling is false.
     */
    private void resetFling(){
        flingScroller = null;
        lastScrollOffset = 0;
    }

    /**
     * Runs at each touch release so the next gesture starts with no drag, long press or scroll
     * start recorded.
     */
    private void resetTouchState(){
        scrollStart = INVALID_INDEX;
        dragged = false;
        longPressed = false;
    }

    /**
     * 指定行の中央がスクロール位置を越えていれば次の行へ、そうでなければ指定行の先頭へスクロールする。
     * @param row 基準となる行
     * @param isTouchUp スクロールジェスチャー後の補正なら{@code true}
     */
    private void scrollToRowEdge(int row, boolean isTouchUp){
        // center is the middle of the thumbnail area below the label, rounded up for odd heights.
        // Example: rowHeight 300, row 2, cellHeight 285, labelHeight 22: target = 600, (263 / 2) +
        // 1 = 132, center = 754; a scroll position of 754 or more snaps to 900, otherwise to 600.
        int target = rowHeight * row;
        int center = target + labelHeight + (cellSize.cellHeight - labelHeight) / 2
                + (cellSize.cellHeight - labelHeight) % 2;
        int scrollY = getScrollY();
        // Whichever direction flag is chosen, the row advances only when center is at or above the
        // scroll position.
        if (isTouchUp ? scrollingDown : scrollingUp) {
            if (center <= scrollY)
                target += rowHeight;
        } else if (center <= scrollY) {
            target += rowHeight;
        }
        int distance = target - scrollY;
        // No scroll starts when the position is already on the edge; otherwise scrolling makes
        // computeScroll drive updateScroll, and the selection is cleared.
        if (distance != 0) {
            scrolling = true;
            startScroll(distance);
            setSelectedIndex(INVALID_INDEX);
        }
    }

    private void resetLayoutMode(){
        // layoutMode is passed on to GalleryFactory.create by createDataSource.
        layoutMode = 1;
    }

    private void stopCache(){
        // Called from release before the old data source is deactivated.
        cache.releaseResources();
    }

    /**
     * スクロール位置を跨いでいる行を返す。
     * @return 行番号。スクロール位置が行の先頭と一致する場合は{@link #INVALID_INDEX}
     */
    private int getAxisVisibleRow(){
        // Returns the row that straddles the scroll position, INVALID_INDEX when the position is
        // exactly on a row top, or the last row when reached. With rowHeight 300, scrollY 750
        // gives row 2; scrollY 600 gives INVALID_INDEX. Because row starts at scrollY / rowHeight,
        // the loop settles on its first pass for non-negative positions.
        int scrollY = getScrollY();
        int row = scrollY / rowHeight;
        while(true){
            if(row == (rowCount - 1))                
                break;
            int point = row * rowHeight;
            if(point < scrollY && point + rowHeight > scrollY)
                break;
            if(point == scrollY){
                row = INVALID_INDEX;
                break;
            }
            row++;
        }
        return row;
    }

    private CellLayout getCellSize() {
        // The context must be an Activity, since the window manager is reached through it.
        Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // 密度は1.5までに制限する
        float concentration = metrics.density;
        // Caps the density at 1.5. Example: width 1080 at density 3 uses 1.5, so the column width
        // is 300 and column = 3, cellWidth = 252, gap = (1080 - 756) / 4 = 81, height 285 and top
        // margin 60.
        if (concentration > 1.5f)
            concentration = 1.5f;
        int width = display.getWidth();
        int column = width / (int)(COLUMN_WIDTH_DP * concentration);
        int cellWidth = (int)(CELL_WIDTH_DP * concentration);
        // The leftover width is split into column + 1 equal gaps, one before each column and one
        // after the last.
        int gap = (width - cellWidth * column) / (column + 1);
        return new CellLayout(cellWidth, 
                (int)(CELL_HEIGHT_DP * concentration), gap,
                (int)(concentration * LABEL_HEIGHT_DP), gap);
    }
    
    /**
     * コンテンツデータソースを作成するメソッド.
     * @return コンテンツデータソース
     */
    private ThumbnailDataSource createDataSource() {
    	// 逆順表示かどうかで並び方向を指定する
		String mark = reversed ? "RIGHT" : "LEFT";
		// Orientation 1 is passed for portrait layout and 2 otherwise; the mark tells the factory
		// the row direction.
		int orientation = !portraitLayout ? 2 : 1;
        return GalleryFactory.create(manager, database, 
                "PORT", layoutMode, orientation, mark,
                contentsViewId, ThumbnailEntry.SEPARATOR_CHAR, null, getCellSize(), sizeChoice, labelHeight);
    }
    
    /**
     * 描画・操作が可能な状態か
     * 
     * @return Ready to draw thumbnails
     */
    private boolean isReady() {
        // Both flags are needed: layoutPending is set by requestRelayout and cleared by
        // resetState, and initialized is set during onLayout.
        return layoutPending && initialized;
    }

    private void updateScroll(){
        // computeScrollOffset advances the Scroller to the current time; when it reports the end,
        // scrolling and the scroller are reset.
        boolean more = flingScroller.computeScrollOffset();

        int currentY =  flingScroller.getCurrY();
        if(!more){
            scrolling = false;
            resetFling();
        }else {
            // Applies only the change since the previous frame, because the Scroller counts from 0
            // while the view may already be scrolled.
            int delta = currentY - lastScrollOffset;
            lastScrollOffset = currentY;
            scrollBy(0, delta);
            invalidate();
        }
    }
    
    /**
     * タップされたコンテンツの位置をキーにして設定する。
     * @param contentsPath コンテンツデータソース上での座標
     */
    private void setContentsPosition(String contentsPath){
    	// The stored path is what selectItem passes to the listener.
    	this.contentsPath = contentsPath;
    }

    /**
     * サムネイルにポイントをスクロールする。
     * @param item ハイライトを表示するサムネイル
     * @param keepTopAligned サムネイルにスクロールする際にトップにスクロールするなら{@code true}を設定
     */
    private void scrollToItem(int item, boolean keepTopAligned) {
        // Scrolls the cell into view only when it sticks out below or above the viewport; an
        // inside cell leaves the scroll unchanged.
        Rect rect = getCellRect(item);

        int scrollY = getScrollY();
        int fullScroll = scrollY + getHeight();
        // Without top alignment the animator gets a zero duration, so the jump is meant to happen
        // at once.
        int duration = keepTopAligned ? SCROLL_DURATION_MS: 0;
        // With top alignment the added height - rowHeight makes the new scroll equal rect.bottom -
        // rowHeight, which is the cell's top, so the row lands at the top of the view.
        if(rect.bottom > fullScroll){
             animation = new ScrollAnimator2(getContext());
             if(keepTopAligned)
            	 animation.startScroll(getScrollX(), getScrollY(), 0, rect.bottom - getHeight() - getScrollY() + (getHeight() - rowHeight), duration);
             else
                 animation.startScroll(getScrollX(), getScrollY(), 0, rect.bottom - getHeight() - getScrollY(), duration);
             // Calling computeScroll at once applies the first animation step instead of waiting
             // for the next frame.
             computeScroll();
        }else if(rect.top < scrollY){
            animation = new ScrollAnimator2(getContext());
            animation.startScroll(getScrollX(), getScrollY(), 0, rect.top - getScrollY(), duration);
            computeScroll();
        }
    }

    private void buildSelectionBitmaps(int w, int h) {
        // A thumbnail size of zero or less, for example before it is decoded, falls back to the
        // full thumbnail area below the label.
        if(w <= 0)
            w = cellSize.cellWidth;
        if(h <= 0)
            h = cellSize.cellHeight - labelHeight;
        // タッチ状態時用/タッチ解除時用の２種類を作る
        for (int i = 0; i < cellBitmaps.length; i++) {
            // Index 0 gets the pressed look and index 1 the focused look; drawSelection picks 0
            // while any touch or key flag is set.
            cellBitmaps[i] = Bitmap.createBitmap(w + galleryOutlinePadding * 2,
                    	h + galleryOutlinePadding * 2, Bitmap.Config.ARGB_8888);
        }
        // The platform gallery frame drawable is drawn once into each bitmap, stretched to the
        // padded size.
        Drawable selectionDrawable = getResources().getDrawable(android.R.drawable.gallery_thumb);
        selectionDrawable.setBounds(0, 0, w + galleryOutlinePadding * 2, 
                		h + galleryOutlinePadding * 2);
        Canvas canvas = new Canvas();
        canvas.setBitmap(cellBitmaps[0]);
        selectionDrawable.setState(View.PRESSED_ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET);
        selectionDrawable.draw(canvas);
        canvas.setBitmap(cellBitmaps[1]);
        selectionDrawable.setState(View.ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET);
        selectionDrawable.draw(canvas);
    }

    Rect getCellRect(int index){
        // The rectangle covers the cell plus the gap to its right and the top margin below.
        // Example with 3 columns, margin and gap 81, cell 252 and rowHeight 345: index 4 gives
        // (414, 345, 747, 690).
        int row = index / columns;
        int left = cellSize.leftMargin  + ((index - (row*columns)) * (cellSize.cellWidth + cellSize.horizontalGap));
        int top = 0;
        if(row != DEFAULT_ROW)
            top  = (row * rowHeight);
        return new Rect(left, top, left + cellSize.cellWidth + cellSize.horizontalGap,
                top + cellSize.cellHeight + cellSize.topMargin);
    }
    
    public void loadAt(int index) {
    	// INVALID_INDEX is ignored, so callers can pass a cleared selection.
    	if(index == INVALID_INDEX)
    		return;
    	loader.load(index);
    }
    /**
     * サムネイルが左右逆順で表示されているかを調べる。
     * 逆順である場合は{@code true}を返却し、通常順である場合は{@code false}を返却する。
     * @return サムネイルが逆順で表示されているか
     */
    public boolean isReversed() {
        return reversed;
    }
    
    boolean isItemVisible(int index){
        // A cell counts as visible when the part from below its label to the bottom of the cell
        // image overlaps the viewport.
        Rect rect = getCellRect(index);
        int scrollY = getScrollY();
        int scrollAdd = scrollY + getHeight();
        if(rect.bottom - cellSize.topMargin < scrollY)
            return false;
        if(rect.top + labelHeight > scrollAdd)
            return false;
        return true;
    }

    /**
     * 描画処理をスキップするかを選択する。<br>
     * {@code true}なら描画処理をスキップする。
     * @return スキップするならば{@code true}
     */
    public boolean shouldSkipDraw(){
        // Hook for subclasses; drawCells returns at once when this returns true.
        return false;
    }

    /**
     * 指定されたサムネイルを選択し、リスナーに通知する。
     * @param index サムネイルのインデックス
     */
    public void selectItem(int index) {
    	// The argument is a display slot; in reversed mode it is checked through its mirror, as
    	// handleTap does.
    	boolean reversed = this.isReversed();
        if(reversed) {
        	int mapped = this.mapReversedIndex(index);
	        if (mapped < 0 || mapped >= source.getCount()){
	        	return;
	        }
        }else{
		    if (index < 0 || index >= source.getCount())
		        return;
        }
        // 今選択しているサムネイルの設定
        lastSelected = index;
       	setSelectedIndex(lastSelected);
        // The entry for the slot supplies the file name and folder id handed to the listener.
        ThumbnailEntry entry = source.getEntry(mapIndex(lastSelected));
        this.setContentsPosition(entry.getFileName());
        this.setContentsViewId(entry.getFolderId());
        index = lastSelected;
        // Turns the slot into the data-source index with the same mirroring as mapIndex; with 4
        // columns, slot 1 becomes index 2.
        if(reversed){
            int add = 0;
            int difference = (index % columns) - (columns - 1);
            if (difference < 0) {
                difference = difference * -1;
            }
            add = (index / columns) * columns;
            index = add + difference;
        }        	
        this.index = index;
        // listener is cleared by refresh, so this needs a listener set by code that runs after it.
        listener.onItemClicked(contentsPath, contentsViewId, this.index);
    }
    
    /**
     * 指定されたサムネイルを開く。
     * @param index サムネイルのインデックス
     */
    public void activateItem(int index) {
        // Opening an item selects it and notifies the listener the same way a confirmed key press
        // does.
        this.selectItem(index);
    }

    /**
     * レイアウト後に以前の選択位置を復元する。
     * @param keepTopAligned レイアウト変更の有無
     */
    public void restoreSelection(boolean keepTopAligned) {
        // this.index holds a data-source index; an index outside the current item count drops the
        // selection.
        initialized = true;
        
        // 指定されているサムネイルの位置をハイライトする
        if(this.index >= 0 && this.index < itemCount)
            lastSelected = index;
        else
            lastSelected = -1;
        
        // In reversed mode the data index is turned into its display slot, since selectedIndex
        // keeps slots.
        if (lastSelected != -1){
	       	boolean reversed = this.isReversed();
	        if(reversed) {
	            int add = 0;
	            int difference = (index % columns) - (columns - 1);
	            if (difference < 0) {
	                difference = difference * -1;
	            }
	            add = (lastSelected / columns) * columns;
	            lastSelected = add + difference;
	        }
        }
        // Restores without the listener call that selectItem makes, and then puts the selected row
        // at the top.
        this.setSelectedIndexWhenInit(lastSelected);
        
        if (lastSelected != -1)
        	this.scrollToItemTop(lastSelected);
    }
    
    /**
     * 非表示のままであれば表示を要求する。
     */
    public void showDeferred(){
        // Sending message 0 makes visibilityHandler notify the listener, show the view and take
        // focus.
        if(!active && !this.isShown()){
            visibilityHandler.sendEmptyMessage(0);
            this.requestFocus();
        }
    }
    
    /**
     * 画面指定の割合をセットする。
     * @param scrollFraction 画面指定の割合
     */
    public void setScrollFraction(float scrollFraction) {
        this.scrollFraction = scrollFraction;
    }

    /**
     * 画面割合でスクロールする。
     * @param fraction 画面割合
     */
    public void scrollToFraction(float fraction) {
        // Example: fraction 0.5 with maxScrollOffset 2000 scrolls to 1000; scrollTo clamps results
        // outside the range.
        int innerY = Math.round(fraction * maxScrollOffset);
        this.scrollTo(0, innerY);
    }
    
    /**
     * 指定したサムネイルの行の先頭へスクロールする。
     * @param position サムネイルのインデックス
     */
    public void scrollToItemTop(int position) {
        // Only the row matters, since scrollTo ignores nothing but keeps x at 0.
        this.scrollTo(0, this.getCellRect(position).top);
    }
    
    /**
     * レイアウトのやり直しを要求する。
     */
    public void requestRelayout() {
    	// Without a cache setDataSource has not run, so a layout could not build a loader.
    	if(cache == null)
    		return;
    	
    	// Setting layoutPending lets the next onLayout rebuild cells, columns and the loader.
    	layoutPending = true;
    	requestLayout();
    }

    /**
     * ローダー、アニメーション、選択状態を破棄する。
     */
    public void resetState() {
        // Cancels a pending D-pad long press and drops the loader; with layoutPending cleared,
        // isReady stays false until requestRelayout.
        uiHandler.removeCallbacks(longPressTask);
        animation = null;
        if(loader != null){
            loader.release();
            loader = null;
        }
        layoutPending = false;
        selectedIndex = -1;
    }
    
    /** {@inheritDoc} */
    @Override
	public void refresh() {
    	// Tears down the cache, loader, data source and listener, and removes queued show messages
    	// before dropping the handler.
    	active = true;
		if(cache != null){
			cache.shutdown();
		}
        this.resetState();
		if(source != null){
			source.deactivate();
			source = null;
		}
		listener = null;
		manager = null;
		if(visibilityHandler != null){
			visibilityHandler.removeMessages(0);
			visibilityHandler = null;
		}
	}
    
    /** {@inheritDoc} */
    @Override
    public void computeScroll() {
        // While a long press is held, scrolling pauses so a drag driven from onTouchEvent controls
        // the position.
        if(longPressed)
            return;
        
        // A snap scroll started by startScroll takes precedence over a fling animation.
        if(scrolling)
            updateScroll();
        // アニメーション中はその位置へスクロールさせる
        else if (animation != null) {
            boolean more = animation.computeScrollOffset();
            this.scrollTo(0, animation.getCurrY());
            if (more) {
                this.invalidate();
            } else {
                // When the animator finishes with a snap still wanted, its snap distance is handed
                // to startScroll to land on a row.
                if (animation.snapPending){
                    scrolling = true;
                    this.startScroll(animation.snapDistance);
                this.invalidate();
                }
                animation = null;
            }
        }
        else{
            super.computeScroll();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected int computeVerticalScrollRange() {
        // maxScrollOffset is the content height minus the view height, so adding the height back
        // gives the full content height for the scrollbar.
        return maxScrollOffset + getHeight();
    }
    
    /** {@inheritDoc} */
    @Override
    public void release(){
    	// Java scoping makes deviceType here a field, not the local declared below; setSizeChoice
    	// runs before resetState clears layoutPending, so it applies only when no layout is
    	// pending.
    	setSizeChoice(deviceType);
        this.requestFocus();
    	active = false;
        this.stopCache();
        this.resetState();
		if(source != null){
			source.deactivate();
			source = null;
		}
		Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        // detectDeviceType must return 0, 1 or 2 to index labelHeights.
        int deviceType = detectDeviceType(display.getWidth(),  display.getHeight());
        labelHeight = labelHeights[deviceType];
        // The new data source reads layoutMode, portraitLayout, reversed and sizeChoice as they
        // are at this point.
        source = createDataSource();
		itemCount = source.getCount();
		// A stored selection beyond the new item count is dropped before the layout restores it.
		if(!(this.index >= 0 && this.index < itemCount))
		    this.index = -1;
        requestRelayout();
    }
    
    /** {@inheritDoc} */
    @Override
    public void onDraw(Canvas canvas) {
        // Thumbnails are drawn by the loader first, then cell backgrounds over them, and the
        // highlight last; updateVisibleRange tells the loader which rows to fetch for later
        // frames.
        super.onDraw(canvas);
        if (!isReady()){
            return;
        }
        loader.draw(canvas, getWidth(), getHeight(), getScrollY());
        drawCells(canvas);
        drawSelection(canvas);
        updateVisibleRange();
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a selection, D-pad keys move it within the grid; without one, the first key picks a
        // cell in view.
        if (!isReady()){
            return false;
        }
        int pos = selectedIndex;
        if(pos != -1){
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            // Moving up stays on the top row when there is no row above.
            if (pos >= this.columns)
                pos -= this.columns;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            // Reversed: when the slot below has no item, the selection jumps to the slot of the
            // last item. With 4 columns and 10 items, mapReversedIndex(9) is 10.
            if (reversed) {
            	int differentNext = mapReversedIndex(pos + columns);
                if (differentNext > itemCount - 1) {
                    if (pos < (rowCount - 1) * columns) {
                        pos = mapReversedIndex(itemCount - 1);
                    }
                } else {
                    pos = pos + columns;
                }
            }else {
                // Example with 4 columns and 10 items: from 6 the slot below is 10, past the end,
                // and 6 is above the last row, so the selection goes to 9.
                if (pos + columns > itemCount - 1) {
                    if (pos < (rowCount - 1) * columns) {
                        pos = itemCount - 1;
                    }
                } else {
                    pos = Math.min(itemCount - 1, pos + columns);
                }
            }
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            if(reversed) {
                // In reversed mode the last item sits leftmost in its row, so moving left from it
                // would reach an empty slot.
                if(pos > 0 && pos % columns != 0 && mapReversedIndex(pos) != itemCount - 1 )
                    pos--;
            }else{
                if(pos > 0 && pos % columns != 0)
                    pos--;
            }
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            if(reversed) {
                // Reversed rows are filled from the right, so any slot may move right until the
                // row end.
                if(pos >= 0 && pos % columns < columns - 1)
                    pos++;
            }else{
                if(pos != itemCount - 1 && (pos % columns) < columns - 1)
                pos++;            	
            }
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
            // The key-down flag shows the pressed highlight; the long-press task opens the context
            // menu unless onKeyUp cancels it first.
            touchFlags |= FLAG_KEY_DOWN;
            uiHandler.postDelayed(longPressTask,
                    ViewConfiguration.getLongPressTimeout());
            break;
        default:
            return super.onKeyDown(keyCode, event);
        }
        }else{
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            {
	    		// Selects the last cell of the lowest row in view, backing up one row when that
	    		// cell is not visible.
	    		int visibleRow = (this.getScrollY() + getHeight() - 1) / rowHeight + 1;
	    		visibleRow = visibleRow * columns;
	    		Rect rect = this.getCellRect(visibleRow - 1);
	    		boolean isVisible = this.isItemVisible(visibleRow - 1);
	    		if(!isVisible)
	    			visibleRow = visibleRow - columns;
	    		if(rect.top < this.getScrollY() && isVisible){
	    			visibleRow = visibleRow + columns;
	    		}
	    		pos = Math.min(itemCount - 1, visibleRow - 1);
	    		if(reversed)
        			pos = mapReversedIndex(pos);
    		}
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            {
	    		// Selects the first cell of the top row in view, or of the next row when the top
	    		// row is partly scrolled off.
	    		int visibleRow = this.getScrollY() / rowHeight;
				visibleRow = visibleRow * columns;
	    		Rect rect = this.getCellRect(visibleRow);
				if(rect.top < this.getScrollY())
					visibleRow = visibleRow + columns;
	    		pos = Math.min(itemCount - 1, visibleRow);
	    		if(reversed)
        			pos = mapReversedIndex(pos);
    		}
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            {
	    		// Selects the rightmost cell of the top row in view; with fewer items than columns
	    		// in reversed mode, the rightmost slot is used because it is filled.
	    		int visibleRow = this.getScrollY() / rowHeight;
				visibleRow = visibleRow * columns + (columns - 1);
	    		Rect rect = this.getCellRect(visibleRow);
				if(rect.top < this.getScrollY())
					visibleRow = visibleRow + columns;
	    		pos = visibleRow;
	        	if(reversed && itemCount < columns){
	        		pos = columns - 1;
	        	}
    		}
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            {
	    		int visibleRow = this.getScrollY() / rowHeight;
				int first = visibleRow * columns;
	    		Rect rect = this.getCellRect(first);
				if(rect.top < this.getScrollY())
					pos = first + columns;
				else
					pos = first;
				if(reversed && itemCount < columns){
					// Shifts into the filled right part of a short reversed row. With 4 columns
					// and 2 items: 0 + (4 - 2) = 2, a slot that mirrors to item 1.
					pos = pos + (columns - (Math.min(columns, itemCount - visibleRow * columns)));
				}	
	    	}
	    	break;
        default:
            return super.onKeyDown(keyCode, event);
        }
        }
        // setSelectedIndex clamps the slot to the items and scrolls it into view.
        this.setSelectedIndex(pos);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!isReady()){
            return false;
        }
      // Releasing the center key cancels the pending long press and selects the highlighted slot;
      // selectItem ignores -1.
      if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
          touchFlags &= ~FLAG_KEY_DOWN;
          this.invalidate();
          uiHandler.removeCallbacks(longPressTask);
          this.selectItem(selectedIndex);
          return true;
      }
      else{
          return super.onKeyUp(keyCode, event);
      }
    }
    
    /** {@inheritDoc} */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // layoutPending stays set after this runs, so every later layout pass rebuilds the cells
        // and the loader.
        super.onLayout(changed, left, top, right, bottom);
        if (!layoutPending){
            return;
        }
		// 表示サイズに合わせてLabelの高さを決める
        int deviceType = detectDeviceType(getWidth(), getHeight());
        
        // 一列に並ぶサムネイルの列数を設定する
        cellSize = getCellSize();
        labelHeight = labelHeights[deviceType];
        int newWidth = right - left;
        // A zero or negative width is logged and replaced by its absolute value.
        if (newWidth <= 0) {
        	Logger.logInfo(TAG, "right:" + right + " left :" + left);
        	newWidth = Math.abs(newWidth);
        }
        // Counts the first cell plus as many cell-and-gap steps as fit. Example: width 1080, cell
        // 252, gap 81 gives 828 / 333 = 2, so 3 columns.
        columns =  (newWidth - cellSize.cellWidth) 
        			/ (cellSize.cellWidth + cellSize.horizontalGap) + 1;
        // Ceiling division: 10 items in 3 columns give 4 rows.
        rowCount = (itemCount + columns - 1) / columns;
        rowHeight = cellSize.cellHeight + cellSize.topMargin;
        // When the content is shorter than the view this is negative, and scrollTo then keeps the
        // position at 0.
        maxScrollOffset = rowCount * rowHeight + cellSize.topMargin - (bottom - top);

        // The old loader is released before its replacement is built with the new sizes.
        if(loader != null)
            loader.release();
        loader = new PortThumbnailLoader(uiHandler, invalidateTask, source, cache, this, 
                	cellSize, columns, newWidth);
        
        // The layout's changed flag decides whether the restored selection is scrolled to the top.
        this.restoreSelection(changed);
        this.updateVisibleRange();
        
        // With no items nothing else would reveal the view, so the show message is sent here.
        if (itemCount == 0)
            this.showDeferred();
        
        initialized = true;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are ignored until layout is done, so the gesture detector never sees a half-built
        // grid.
        if (!isReady()){
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	// The touch flag switches the highlight to its pressed bitmap until release.
        	touchFlags |= FLAG_TOUCH_DOWN;
            this.invalidate();
            // 移動量計算用にタッチ位置を保持する
            lastTouchX = x;
            lastTouchY = y;
            break;
        case MotionEvent.ACTION_UP:
            // Releasing after a long press without a drag counts as a tap and skips snapping.
            if(longPressed && !this.dragged){
                this.handleTap(event);
                this.resetTouchState();
                touchFlags &= ~FLAG_TOUCH_DOWN;
                this.invalidate();
                return false;
            }
            // scrollStart is set by onScroll and dragged by a long-press drag; together they
            // choose which snap runs.
            boolean scroll = (scrollStart != INVALID_INDEX);
            boolean wasDragged = this.dragged;
            if(wasDragged && scroll){
                if(dragScrolling)
                    snapToRowUp();
                else
                    snapToRowDown();
            }
            else if (wasDragged && !scroll) {
                this.snapToRowDown();
            }
            else if(!wasDragged && scroll){
                this.snapToRowUp();
            }
            this.resetTouchState();
            touchFlags &= ~FLAG_TOUCH_DOWN;
            this.invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            if(longPressed){
                // Deltas are measured from the last applied point; a positive deltaY means the
                // finger moved up.
                int deltaX = lastTouchX - x;
                int deltaY = lastTouchY - y;
                // A drag begins only after 16 pixels of movement in either axis; once dragged,
                // every move scrolls.
                if (Math.abs(deltaX) >= 16
                        || Math.abs(deltaY) >= 16 || dragged) {
                    lastTouchY = y;
                    if (deltaY > 0)
                        this.scrollingUp = true;
                    else
                        this.scrollingUp = false;
                    this.dragged = true;
                    this.dragScrolling = false;
                    this.setSelectedIndex(INVALID_INDEX);
                    this.scrollBy(0, deltaY);
                    this.invalidate();
                }else
                    return false;
            }
        	break;
        }
        // ジェスチャー検出に渡す
        gestureDetector.onTouchEvent(event);
        return true;
    }
    
    /**
     * Same mirroring as mapIndex regardless of mode; negative indices give INVALID_INDEX. Example
     * with 4 columns: 9 is row 2, column 1, so 8 + 2 = 10.
     */
    public int mapReversedIndex(int index){
    	if(index < 0)
    		return INVALID_INDEX;
        int difference = (index % columns) - (columns - 1);
        if (difference < 0) {
            difference = difference * -1;
        }
        return ((index / columns) * columns) + difference;
    }
    
    /**
     * タッチしたサムネイルが何番目か調べる。
     * 調べる順番は左上から右方向に向かって、一番右まで調べてから一列下にいって調べていく。
     * @param x クリックされたX座標
     * @param y クリックされたY座標
     * @return クリックしたサムネイルのインデックス
     */
    int hitTest(float x, float y) {

        // Coordinates are view coordinates; adding the scroll position turns the y into content
        // space.
        int clickX = (int) x;
        int clickY = (int) y;
        int paddingX = cellSize.horizontalGap;
        int paddingY = cellSize.topMargin;
        int left = cellSize.leftMargin;
        int top = getScrollY() + clickY;

        // Example with scroll 0, cell 252 by 285, gaps 81 and top margin 60: a click at (500, 400)
        // gives row 400 / 345 = 1 and column 419 / 333 = 1.
        int row = top / (cellSize.cellHeight + paddingY);
        // Integer division truncates toward zero, so a click just left of the margin still maps to
        // column 0, and the rectangle test below rejects it.
        int column = Math.min(columns - 1, (clickX - left)
                / (cellSize.cellWidth + paddingX));
        int posLeft = cellSize.leftMargin
                + (cellSize.cellWidth + cellSize.horizontalGap) * column;
        int posTop = row * rowHeight + labelHeight;
        
        // The mapped entry supplies the thumbnail size used to build the hit area; a null entry
        // yields INVALID_INDEX.
        ThumbnailEntry entry = source.getEntry(mapIndex(row * columns + column));
        if(entry == null)
        	return INVALID_INDEX;
        else{
            if(entry.getWidth() == ((cellSize.cellWidth)))
                posTop = posTop + (cellSize.cellHeight - labelHeight - entry.getHeight())/2;
            if(entry.getHeight() == ((cellSize.cellHeight - labelHeight)))
            {
            	posLeft = posLeft + ((cellSize.cellWidth) - entry.getWidth())/2;
            }
        }
        int bitmapWidth = entry.getWidth();
        int bitmapHeight = entry.getHeight();
        if(bitmapWidth <= 0){
        	bitmapWidth = cellSize.cellWidth;
        }
        if(bitmapHeight <= 0){
        	bitmapHeight = cellSize.cellHeight - labelHeight;
        }
        // The hit area is the thumbnail image with 5 pixels of slack above and below; the result
        // is the display slot, not the data index.
        Rect rect = new Rect(posLeft, posTop - 5, posLeft + bitmapWidth, posTop + bitmapHeight + 5);
		if(rect.contains(clickX, getScrollY() + clickY))
			return row * columns + column;
		else
			return -1;
    }

    /** {@inheritDoc} */
    @Override
    public void scrollBy(int x, int y) {
        // Routed through scrollTo so every relative scroll is clamped too.
        scrollTo(getScrollX() + x, getScrollY() + y);
    }

    /** {@inheritDoc} */
    @Override
    public void scrollTo(int x, int y) {
        // Clamps to [0, maxScrollOffset]; before the first layout maxScrollOffset is 0, so the
        // view stays at the top.
        y = Math.max(0, Math.min(maxScrollOffset, y));
        if(cellSize != null)
            setScrollFraction((float)getScrollY()/maxScrollOffset);
        super.scrollTo(x, y);
    }

    /**
     * サムネイルを左右逆順で表示するか。
     * {@code true}なら左右逆順のサムネイルになり、{@code false}なら通常順のサムネイルになる
     * @param reversed 左右逆順に表示するなら{@code true}
     */
    @Override
    public void setReversedFlag(boolean reversed){
        // Mapping and key handling read the flag at once, while the data-source order changes only
        // on the next release.
        this.reversed = reversed;
    }
    
    public void setSelectedIndex(int selectedIndex) {
    	// Setting the same value again does nothing, so no scroll or redraw happens.
    	if(this.selectedIndex == selectedIndex)
    		return;
        if(reversed){
            int mappingIndex =  mapReversedIndex(selectedIndex);
            // In reversed mode, a slot whose mirror has no item is clamped to the slot of the last item.
            if(mappingIndex > itemCount - 1)
                this.selectedIndex = mapReversedIndex(itemCount - 1);
            else
                this.selectedIndex = selectedIndex;
        }else{
            // With no items, itemCount - 1 is -1, so any request clears the selection.
            this.selectedIndex = Math.min(selectedIndex, itemCount - 1);
        }
        if(this.selectedIndex != -1){
        	// index keeps the data-source index matching the slot, which restoreSelection reads
        	// later.
        	this.index = mapIndex(this.selectedIndex);
            this.scrollToItem(this.selectedIndex, false);
        }
        this.invalidate();
    }
    
    public void setSelectedIndexWhenInit(int selectedIndex) {
    	// Unlike setSelectedIndex, this leaves index untouched and scrolls with the row placed at
    	// the top.
    	if(this.selectedIndex == selectedIndex)
    		return;
        if(reversed){
            int mappingIndex =  mapReversedIndex(selectedIndex);
            if(mappingIndex > itemCount - 1 )
                this.selectedIndex = itemCount - 1;
            else
                this.selectedIndex = selectedIndex;
        }else{
            this.selectedIndex = Math.min(selectedIndex, itemCount - 1);
        }
        if(this.selectedIndex != -1)
            this.scrollToItem(this.selectedIndex, true);
        this.invalidate();
    }
    
    /**
     * サムネイルの表示サイズ種別を設定する。
     * レイアウト中は変更しない。
     * @param size 表示サイズ種別
     */
    public void setSizeChoice(int size) {
        // The size choice cannot change while a layout is pending, since the layout would use
        // mixed values.
        if (layoutPending) {
            return;
        }
        if(sizeChoice == size)
            return;
        sizeChoice = size;
    }
    
    /**
     * ドラッグ後に行の境目へスクロール位置を補正する。
     */
    public void snapToRowDown() {
        // Only a long-press drag sets dragged; the snap target is worked out from the row
        // straddling the scroll position.
        if(!dragged)
            return;
        int row = getAxisVisibleRow();
        if(row != INVALID_INDEX)
            scrollToRowEdge(row, false);
        dragged = false;
    }

    /**
     * スクロールジェスチャー後に行の境目へスクロール位置を補正する。
     */
    public void snapToRowUp() {
        // scrollStart marks a scroll gesture from onScroll and is reset here so the next gesture
        // records a fresh start.
        if(scrollStart == INVALID_INDEX)
            return;
        int row = getAxisVisibleRow();
        if(row != INVALID_INDEX)
            scrollToRowEdge(row, true);
        scrollStart = INVALID_INDEX;
    }
    
    /**
     * サムネイルの背面を描画するメソッド。<br>
     * 背景描画が必要なアプリはこのメソッドの実装を行うこと<br>
     * @param canvas 背面描画を行うCanvas
     * @param entry 描画に必要なデータ
     * @param left セルが描画される左
     * @param top セルが描画される上
     * @param w セルの幅
     * @param h セルの高さ
     */
    public void drawCellBackground(Canvas canvas, ThumbnailEntry entry, int left, int top, int w, int h) {
    	// デフォルトは背面なし
    }

    /**
     * サムネイル前面を描画するメソッド。<br>
     * 特別な設定を行わなければ、サムネイルはラベル部分を除いたセル領域の中央に配置されます。<br>
     * 特殊な設定がある場合のみ、本クラスを継承しメソッドの実装を行うこと<br>
     * 
     * @param canvas 描画を行うキャンバス
     * @param entry サムネイルデータ
     * @param bitmap 描画するサムネイル画像。nullの場合は未登録用のビットマップを描画する
     * @param left セルが描画される左
     * @param top セルが描画される上
     * @param width セルの幅
     * @param height セルの高さ
     */
    public void drawCell(Canvas canvas, ThumbnailEntry entry, Bitmap bitmap, int left, int top, int width, int height) {
        // Centers the image across the cell width and within the area below the label. Example:
        // cell 252 by 285, label 22, image 200 by 150: it starts 26 pixels in and 22 + 56 = 78
        // pixels down.
        if(bitmap != null){
            int gw = bitmap.getWidth();
            int gh = bitmap.getHeight();
            int topLeft = left + (width - gw) / 2;
            int topTop = top + labelHeight + (height - labelHeight - gh) / 2;
            srcRect.set(0, 0, gw, gh);
            dstRect.set(topLeft, topTop, topLeft + gw, topTop + gh);
        	canvas.drawBitmap(bitmap, srcRect, dstRect, null);
        } else {
        	// The placeholder is centered the same way; a null placeholder leaves the cell empty.
        	Bitmap empty = this.getPlaceholderBitmap(entry);
        	if(empty == null)
        		return;
            int gw = empty.getWidth();
            int gh = empty.getHeight();
            srcRect.set(0, 0, gw, gh);
            int topLeft = left + (width - gw) / 2;
            int topTop = top + labelHeight + (height - labelHeight - gh) / 2;
            dstRect.set(topLeft, topTop, topLeft + gw, topTop + gh);
            canvas.drawBitmap(empty, srcRect, dstRect, null);
        }
    }
    
    /**
     * 未登録用のビットマップを取得するメソッド。<br>
	 * 無地のビットマップを返却しているが、サムネイルを表示したくない場合やアイコンを
	 * 表示したい場合は、本クラスを継承したクラスでメソッド実装をすること。<br>
     * 
     * @param entry サムネイルデータ
     * @return nullで無い場合、描画を行う
     */
    public Bitmap getPlaceholderBitmap(ThumbnailEntry entry) {
        // The white placeholder is built once, sized to the thumbnail area at that moment, and
        // shared by every entry that needs one.
        if(GalleryFactory.needsPlaceholder(entry)){
        	if (emptyBitmap == null) {
        		emptyBitmap = Bitmap.createBitmap(cellSize.cellWidth, cellSize.cellHeight - labelHeight,  Bitmap.Config.RGB_565);
        		Canvas can = new Canvas(emptyBitmap);
        		can.drawARGB(255, 255, 255, 255);
        	}
        	return emptyBitmap;
        }
        else
    		return null;
    }

    /**
     * Returns a display slot, or -1 when nothing is selected.
     */
    public int getCurrentSelection() {
        return selectedIndex;
    }
    
    /** スクロール段階幅. */
    public static final int MAX_SCROLL_STEP = 4;
    /** スクロール割合の初期値. */
    private static final float DEFAULT_FRACTION = -1;
    /** サムネイルの距離. */
    public static final int SPACING_DP = 20;

    private static final int ZERO_OFFSET = 0;
    /** サムネイル幅の初期値. */
    private static final int CELL_WIDTH_DP = 168;
    /** サムネイルの高さの初期値. */
    private static final int CELL_HEIGHT_DP = 190;
    /** 列数算出に用いる列幅の基準値(dp). */
    private static final int COLUMN_WIDTH_DP = 200;
    public static final int FLAG_SCROLL = 2;
    /** フリックするときのスクロール速度の上限. */
    private static final float FLING_VELOCITY = 2500;
    /**
     * getCellRect compares rows against this; row 0 gets a top of 0.
     */
    static final int DEFAULT_ROW = 0;
    /** サムネイルの位置が無効値であることを示す値. */
    public static final int INVALID_INDEX = -1;
    /**
     * Touch and key presses are separate bits, so releasing one leaves the other's pressed
     * highlight in place.
     */
    private static final int FLAG_TOUCH_DOWN = 1;
    private static final int FLAG_KEY_DOWN = 1 << 1;
    /**
     * Fixed part of each snap scroll's time and the duration of a top-aligned scrollToItem.
     */
    private static final int SCROLL_DURATION_MS = 200;

    private int layoutMode;
    /**
     * Set from the data source in release; bounds every selection and hit result.
     */
    private int itemCount;
    int rowCount;
    int columns;
    /**
     * Upper limit for scrollTo; content height minus view height, computed in onLayout.
     */
    private int maxScrollOffset;
    /**
     * Cell height plus top margin; the divisor for row math, zero until the first layout.
     */
    private int rowHeight;
    
    private ImageLoader cache;
    private Bitmap emptyBitmap;
    private GestureDetector gestureDetector;
    /**
     * Rebuilt on every onLayout and released by resetState.
     */
    private PortThumbnailLoader loader;

    /**
     * Rebuilt by drawSelection on each draw at the selected thumbnail's size.
     */
    public Bitmap[] cellBitmaps = new Bitmap[2];

    /**
     * Set on ACTION_DOWN; the y value advances during a long-press drag so each move scrolls by
     * its own delta.
     */
    int lastTouchX = 0;
    int lastTouchY = 0;
    int labelHeight;
    
    /**
     * True after onScroll and false during a long-press drag; picks the snap method at ACTION_UP.
     */
    boolean dragScrolling = true;
    boolean dragged = false;
    boolean longPressed = false;
    /**
     * Scroll position when the current scroll gesture began, or -1 when none is under way.
     */
    int scrollStart = -1;
	private final int[] labelHeights = {22, 22, 22};
    boolean portraitLayout = true;
    int sizeChoice = SIZE_LARGE;
    /**
     * True while a snap scroll runs; blocks taps, long presses and gesture downs.
     */
    boolean scrolling = false;
    /**
     * Set by onScroll and read by snapToRowUp through scrollToRowEdge.
     */
    boolean scrollingDown = false;
    /**
     * Set by long-press drags and read by snapToRowDown through scrollToRowEdge.
     */
    boolean scrollingUp = false;
    
    /**
     * A display slot; in reversed mode it differs from the data-source index.
     */
    private int selectedIndex = -1;
    private int touchFlags = 0;
    private boolean layoutPending = false;
    private ScrollAnimator2 animation = null;
    private Scroller flingScroller = null;
    private int lastScrollOffset = 0;
    
    /**
     * 表示要求を処理するハンドラ
     */
    Handler visibilityHandler = new Handler(){
    	/** {@inheritDoc} */
        @Override
        public void handleMessage(Message msg){
            // Message 0 is the only one handled; it is sent by showDeferred and removed by
            // refresh.
            if(msg.what == 0){
            	listener.onFinished();
            	ThumbnailViewPort.this.setVisibility(View.VISIBLE);
                ThumbnailViewPort.this.requestFocus();
            }
        }
    };
    
    /** サムネイルの表示サイズ種別(小). */
    public static final int SIZE_SMALL = 0;
    /** サムネイルの表示サイズ種別(大). 初期値. */
    public static final int SIZE_LARGE = 1;

    /**
     * Runs after the long-press timeout unless onKeyUp removes it; clearing the key flag drops the
     * pressed highlight first.
     */
    private final Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            touchFlags &= ~FLAG_KEY_DOWN;
            showContextMenu();
        }
    };

    /**
     * Handed to the loader so it can ask for a redraw on the UI thread.
     */
    private final Runnable invalidateTask = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    /**
     * Receives the events onTouchEvent forwards and turns them into selection, scroll and fling
     * actions.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A down during a fling animation stops it and selects nothing; otherwise the hit cell
            // is highlighted if visible.
            if (!isReady()) {
                return false;
            }
            
        	if(scrolling)
        		return false;
            
            if (animation != null && !animation.isFinished()) {
                animation.forceFinished(true);
                return false;
            }
            final boolean reversed = ThumbnailViewPort.this.isReversed();
            int hitPosition = hitTest(e.getX(), e.getY());
            if(reversed) {
            	int mapped = mapReversedIndex(hitPosition);
            	if (mapped < 0 || mapped >= itemCount)
                    setSelectedIndex(INVALID_INDEX);
            	else if(isItemVisible(hitPosition))
            		setSelectedIndex(hitPosition);
            	return true;
            }else{
            	if(hitPosition < 0 || hitPosition >= itemCount)
                    setSelectedIndex(INVALID_INDEX);
            	else if(isItemVisible(hitPosition))
            		setSelectedIndex(hitPosition);
            	return true;
            	
            }
        }

        // Scroll and fling is allowed only if vertical scroll.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            if (!isReady()){
            	return false;    
            }
            
            if(longPressed)
                return false;
            if(Math.abs(e1.getX()-e2.getX()) > Math.abs(e1.getY()-e2.getY()))
                return false;
            // Vertical speed is clamped to 2500 either way and negated, since the scroll position
            // moves against the finger.
            if(velocityY > FLING_VELOCITY)
                velocityY = FLING_VELOCITY;
            else if(velocityY < -FLING_VELOCITY)
                velocityY = -FLING_VELOCITY;
            scrolling = false;
            setSelectedIndex(INVALID_INDEX);
            animation = new ScrollAnimator2(getContext());
            // The animator gets the cell sizes, view height and row height, and computeScroll
            // reads snapPending and snapDistance from it when the fling ends.
            animation.setup(cellSize, getHeight(), rowHeight, 0);
            animation.fling(0, getScrollY(), 0, -(int) velocityY, 0, 0, 0, maxScrollOffset);
            computeScroll();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
              if (!isReady()){
                  return;
              }
              if(scrolling)
                  return;
              // longPressed pauses computeScroll and turns later moves into a drag in
              // onTouchEvent.
              longPressed = true;
              performLongClick();
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            if (!isReady()){
                return false;    
            }
            
            if(longPressed)
                return false;
            // Horizontal-dominant gestures are left alone, since the grid only scrolls vertically.
            if(Math.abs(e1.getX()-e2.getX()) > Math.abs(e1.getY()-e2.getY()))
                return false;
            dragScrolling = true;
            // Only the first scroll event of a gesture records its start, which marks the gesture
            // for snapToRowUp.
            if(scrollStart == INVALID_INDEX)
            	scrollStart = getScrollY();
            setSelectedIndex(INVALID_INDEX);
            scrollBy(0, (int) distanceY);
            invalidate();
            // A positive distance means the content scrolls down, which scrollToRowEdge reads
            // through scrollingDown.
            if(distanceY > 0){
                scrollingDown = true;
            }else{
                scrollingDown = false;
            }
            return true;
        }
        
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
        	// Taps are resolved through handleTap, which checks readiness, bounds and visibility.
        	return handleTap(e);
        }
    }

}
