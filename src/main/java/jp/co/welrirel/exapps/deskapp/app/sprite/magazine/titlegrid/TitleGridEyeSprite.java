/*
 * Works out which title grid items fall inside a focus region around the camera, and drives the
 * camera's vertical scroll and focus moves. animateScroll snaps and clamps a requested y and sets
 * the flipped flag, which computeFocusBounds later reads to shift the region. updateVisibleItems
 * searches that region for visible items and writes the content, page and scroll ranges back to
 * the model. focusItemAnimated walks from an item to neighbouring items until one overlaps the
 * region, then moves the camera. Shared state is the Vector3 pool, focusIndex, flipped and
 * scrollOffset, which stepScroll moves toward the value given to setTargetOffset, widening the
 * region by whole cell heights.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.magazine.titlegrid;

import jp.co.welrirel.exapps.deskapp.engine.basic.BasicItem;
import jp.co.welrirel.exapps.deskapp.engine.basic.BookEngine;
import jp.co.welrirel.exapps.deskapp.engine.basic.LayoutItem;
import jp.co.welrirel.exapps.deskapp.engine.common.ObjectStack;
import jp.co.welrirel.exapps.deskapp.engine.common.Pools;
import jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.titlegrid.TitleGridHelper;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.GridLayout;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.Rect2;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.lib.util.IndexRange;

/**
 * 雑誌閲覧カタログモード画面の表示物を提供します。
 *
 */
public class TitleGridEyeSprite extends TitleGridHelper {

    /**
     * Starting value of both scrollOffset and targetScrollOffset, so stepScroll returns false
     * until setTargetOffset gives a different target.
     */
    private static final float INITIAL_SCROLL = 0.0f;

    /**
     * 表示物のリテラル"TitleGridEye"。
     */
    private static final String SPRITE_NAME = "TitleGridEye";

    /**
     * スプライトプールサイズ。
     */
    private static final int POOL_SIZE = 128;

    /**
     * スプライトプール。
     */
    private ObjectStack<Vector3> pool;

    /**
     * フォーカスセルのインデックス。
     */
    private int focusIndex = -1;

    /**
     * フリップフラグ。
     */
    private boolean flipped = false;

    /**
     * 現在のスクロールオフセット値。
     */
    private float scrollOffset = INITIAL_SCROLL;

    /**
     * ターゲットオフセット値。
     */
    private float targetScrollOffset = INITIAL_SCROLL;

    /**
     * スクロール範囲をクリップします。
     *
     * @param contentSize コンテンツサイズ
     * @param scrollRange スクロール範囲
     * @param viewRange ビュー可視範囲
     */
    private IndexRange clampRange(IndexRange contentSize, IndexRange scrollRange, IndexRange viewRange) {
        // Margins in items. The outer margin is five pages wide and the inner margin three, so the
        // scroll range is rebuilt only once the content nears its edge.
        final int upper = 5 * getTable().getPageCount();
        final int lower = 3 * getTable().getPageCount();

        int maxFirst = Math.max(contentSize.first() - lower, viewRange.first());
        int minLast = Math.min(contentSize.last() + lower, viewRange.last());
        // If the scroll range already covers the content widened by the inner margin (limited to
        // the view range), it is kept. For example, with page count 4, content 20..30 and view
        // 0..99, maxFirst is 8 and minLast is 42, so 5..45 is kept, while 10..40 becomes 0..50.
        if (scrollRange.first() <= maxFirst && minLast <= scrollRange.last()) {
            return new IndexRange(scrollRange.first(), scrollRange.last());
        }
        return new IndexRange(
                Math.max(contentSize.first() - upper, viewRange.first()),
                Math.min(contentSize.last() + upper, viewRange.last()));
    }

    /** カメラ */
    private final AnimatedCamera scene;
    /** テーブルモデル */
    private TitleGridDataSource model;
    /** テーブルスプライト */
    private MagazineTitleGridSprite table;

    /**
     * コンストラクタ。
     * @param scene カメラ
     * @param model テーブルモデル
     * @param table テーブルスプライト
     */
    public TitleGridEyeSprite(AnimatedCamera scene, TitleGridDataSource model, MagazineTitleGridSprite table) {
        super(scene, model, table);
        this.scene = scene;
        this.model = model;
        this.table = table;

        // The pool must exist before any method pops a scratch vector from it.
        initPool();
    }

    /**
     * インデックスのアイテム座標を取得します。
     * @param index インデックス
     * @param itemSlot アイテムスロット
     * @param item アイテム座標格納先(x,y,z)
     */
    public static final void seekItem(int index, LayoutItem itemSlot, Vector3 item) {
        // Fills item with the slot's coordinates for index. The search loops in updateVisibleItems
        // and focusItemAnimated use it.
        itemSlot.getPoint(index, item);
    }

    /**
     * プールを生成します。
     */
    private void initPool() {
        // 128 vectors. animateScroll and updateVisibleItems each pop one and focusItemAnimated
        // pops five, and each pushes them back in a finally block.
        pool = Pools.createPool(POOL_SIZE);
    }

    /**
     * スクロール
     *
     * @param y Y座標
     * @param zoom 倍率
     * @param z Z座標
     */
    public void scrollTo(float y, float zoom, float z) {
        // Duration zero makes this the immediate form of animateScroll.
        animateScroll(y, zoom, z, 0);
    }

    /**
     * スクロールの変更をアニメーションさせます。
     *
     * @param y Y座標
     * @param zoom 倍率
     * @param z Z座標
     * @param duration ミリ秒
     */
    public void animateScroll(float y, float zoom, float z, int duration) {
        final AnimatedCamera camera = getScene();
        final ObjectStack<Vector3> pool = this.pool;

        // Holding the camera's monitor keeps the zoom and the target y change together for other
        // code that locks the camera.
        synchronized (camera) {
            camera.zoom = zoom;
            Vector3 pt = pool.pop();
            try {
                // The requested y is converted to pixels, snapped by the table, and converted back
                // to units before it is clamped.
                pt.y = scene.pixelsToUnits(getTable().getSnappedY(scene.unitsToPixels(y)));
                // クリップ
                final float min = scene.pixelsToUnits(getTable().getSkew());
                // All three bounds come from the table and are converted to units like the snapped
                // y.
                final float max = scene.pixelsToUnits(getTable().getSpacing());
                final float wrapped = scene.pixelsToUnits(getTable().getScale());
                // At or below the lower bound the camera goes to that bound and the flipped shift
                // is cleared.
                if (pt.y <= min) {
                    pt.y = min;
                    camera.setTargetYAnimated(min, duration, AnimationUtils2.EXPONENTIAL_INTERPOLATOR);
                    flipped = false;
                } else if (pt.y >= max) {
                    // At the upper bound a portrait camera (narrower than tall) goes to the
                    // wrapped position and sets flipped, which lowers the focus region by
                    // getAbsDpi. A landscape camera clamps to max.
                    if (camera.width < camera.height) {
                        pt.y = wrapped;
                        flipped = true;
                    } else {
                        pt.y = max;
                        flipped = false;
                    }
                    camera.setTargetYAnimated(pt.y, duration, AnimationUtils2.EXPONENTIAL_INTERPOLATOR);
                } else {
                    camera.setTargetYAnimated(pt.y, duration, AnimationUtils2.EXPONENTIAL_INTERPOLATOR);
                    flipped = false;
                }
            } finally {
                pool.push(pt);
            }
        }
    }

    /**
     * Finds the contiguous run of items whose points lie in the focus region, stores it as the
     * content size, widens it by a page for the page size, and derives the scroll range through
     * clampRange.
     */
    public void updateVisibleItems(LayoutItem itemSlot, BookEngine pager) {
        final IndexRange contentRange = this.model.getContentSize();
        final IndexRange scrollRange = this.model.getScrollRange();
        final IndexRange viewRange = this.model.getViewRange();
        final ObjectStack<Vector3> pool = this.pool;
        final int count = this.model.getItemCount();
        BasicItem spr;

        // The view range is reset to every item, or to -1..-1 when there are none, and clampRange
        // later limits the scroll range to it.
        synchronized (viewRange) {
            if (count > 0) {
                this.model.setViewRange(0, count - 1);
            } else {
                this.model.setViewRange(-1, -1);
            }
        }

        Rect2 region = computeFocusBounds();
        // Named in isInsideRect's order (x1, x2, y1, y2): top..left spans x, bottom..right spans y.
        float top = region.getMinX();
        float left = region.getMaxX();
        float bottom = region.getMinY();
        float right = region.getMaxY();

        // One pooled vector serves as scratch for every point lookup below and goes back to the
        // pool in the finally block.
        Vector3 pt = pool.pop();
        // With a focused sprite, the region's y bounds (bottom, right) shift by the gap between
        // the slot's y and the sprite's own y.
        if (focusIndex != -1 && (spr = this.model.obtainSprite(focusIndex)) != null) {
            itemSlot.getPoint(focusIndex, pt);
            // Positive when the slot places the focused item lower than the sprite currently sits.
            final float oy = pt.y - spr.getLocalPosition().y;
            bottom += oy;
            right += oy;
        }
        try {
            int first = 0;
            int last = count - 1;
            int end = first;
            boolean found = false;
            // Binary search for any item inside the region. Items whose y is past bottom pull max
            // down, and the others push min up. The loop stops once the pivot equals min, and the
            // remaining window min..max is then scanned linearly. For example, with count 0, last
            // is -1 and center is 0, so neither loop runs and both ends become -1.
            final int center = last / 2;
            int pivotFrom = center;
            int max = last;
            int min = 0;
            while (pivotFrom != min) {
                seekItem(pivotFrom, itemSlot, pt);
                if (AnimationUtils2.isInsideRect(top, left, bottom, right, pt.x, pt.y)) {
                    found = true;
                    end = pivotFrom;
                    break;
                }
                if (pt.y > bottom) {
                    max = pivotFrom;
                } else {
                    min = pivotFrom;
                }
                pivotFrom = (min + max) / 2;
            }

            if (!found) {
                for (int index = min; index <= max; index++) {
                    itemSlot.getPoint(index, pt);
                    if (AnimationUtils2.isInsideRect(top, left, bottom, right, pt.x, pt.y)) {
                        found = true;
                        end = index;
                        break;
                    }
                }
            }

            // From the item found, each loop walks outward one item at a time. On the first item
            // outside, it steps back so the bound names the last item inside.
            if (found) {
                // できる限り両端へ
                for (first = end; first >= 0 && first < count; --first) {
                    seekItem(first, itemSlot, pt);
                    if (!AnimationUtils2.isInsideRect(top, left, bottom, right, pt.x, pt.y)) {
                        first++;
                        break;
                    }
                }
                for (; end >= 0 && end < count; ++end) {
                    seekItem(end, itemSlot, pt);
                    if (!AnimationUtils2.isInsideRect(top, left, bottom, right, pt.x, pt.y)) {
                        end--;
                        break;
                    }
                }
                // A walk that ran off the start leaves first at -1, and one that ran off the end
                // leaves end at count, so both are pulled back into 0..last.
                if (first < 0) {
                    first = 0;
                }
                if (end >= count) {
                    end = last;
                }
            } else if (pivotFrom > center) {
                first = last;
                end = last;
            } else {
                first = -1;
                end = -1;
            }

            synchronized (contentRange) {
                this.model.setContentSize(first, end);
            }
            if (this.model != null) {
                this.model.setContentSize(first, end);
            }

            // The page size adds one page count of items on each side, limited to 0..last. For
            // example, 10..13 with page count 4 gives 6..17.
            int l = first - itemSlot.getPageCount();
            int e = end + itemSlot.getPageCount();
            first = l < 0 ? 0 : l;
            end = e >= count ? last : e;
            this.model.setPageSize(first, end);

            // clampRange reads back the unwidened content size together with the current scroll
            // and view ranges.
            final IndexRange clamped = clampRange(this.model.getContentSize(), this.model.getScrollRange(),
                    this.model.getViewRange());
            first = clamped.first();
            end = clamped.last();
            synchronized (scrollRange) {
                this.model.setScrollRange(first, end);
            }

            // With no hit the scroll range has already been computed from the fallback bounds, and
            // only then is the content size reset to -1..-1.
            if (!found) {
                synchronized (contentRange) {
                    this.model.setContentSize(-1, -1);
                }
                if (this.model != null) {
                    this.model.setContentSize(-1, -1);
                }
            }
        } finally {
            pool.push(pt);
        }
    }

    /**
     * ヒットテストの範囲を返します。
     * @return 範囲
     */
    public Rect2 computeFocusBounds() {
        GridLayout tile = getTable();
        int span = tile.getSpanCount();
        int page = tile.getPageCount();

        float top = 0;
        float bottom = 0;
        float left = 0;
        float right = 0;

        // The span (rows) sets the y extent from the cell height and row gap, the page count
        // (columns) the x extent from the cell width and column gap, as the items are laid out.
        // With an odd span the region is centred on the middle cell; with an even span it is
        // centred on the gap between the two middle cells. scrollOffset widens it by whole cell
        // heights. For example, span=3, cell height 100 and row gap 10 give ±160 before the offset.
        if (span % 2 == 1) {
            top = -((0.5f + (span / 2)) * tile.getHeight() + ((span / 2)) * tile.row + scrollOffset * tile.getHeight());
            bottom = (0.5f + (span / 2)) * tile.getHeight() + ((span / 2)) * tile.row + scrollOffset * tile.getHeight();
            // For cells wider than high, the lower y bound is pulled in by half a cell height
            // here, and by one row gap in the even case.
            if (tile.getWidth() > tile.getHeight()) {
                bottom -= 0.5f * tile.getHeight();
            }
        } else {
            top = -((span / 2) * tile.getHeight() + ((span / 2) - 0.5f) * tile.row + scrollOffset * tile.getHeight());
            bottom = (span / 2) * tile.getHeight() + ((span / 2) - 0.5f) * tile.row + scrollOffset * tile.getHeight();
            if (tile.getWidth() > tile.getHeight()) {
                bottom -= tile.row;
            }
        }
        // Both y bounds follow the table's vertical offset.
        top += table.getOffsetY();
        bottom += table.getOffsetY();
        // The x extent follows the same odd/even rule. For example, page 2, width 200 and column
        // gap 20 give ±210.
        if (page % 2 == 1) {
            left = -((0.5f + (page / 2)) * tile.getWidth() + ((page / 2)) * tile.column);
            right = (0.5f + (page / 2)) * tile.getWidth() + ((page / 2)) * tile.column;
        } else {
            left = -((page / 2) * tile.getWidth() + ((page / 2) - 0.5f) * tile.column);
            right = (page / 2) * tile.getWidth() + (((page / 2) - 0.5f)) * tile.column;
        }
        // For wide cells the right edge is replaced by half the scene width.
        if (tile.getWidth() > tile.getHeight()) {
            right = getScene().width / 2.0f;
        }
        // Set by animateScroll when a portrait camera wraps past the upper bound.
        if (flipped) {
            top -= AnimatedCamera.getAbsDpi();
            bottom -= AnimatedCamera.getAbsDpi();
        }

        // The scene turns the four extents into a rectangle. Callers read its y range as
        // min.y..max.y.
        return getScene().getBounds(left, top, right, bottom);
    }

    /**
     * Range changes are ignored here.
     */
    public void onRangeChanged(int curVisibleRange, IndexRange outVisibleRange) {
    }

    /**
     * Zooms the camera to 2, then walks from index to neighbouring items until one item's box of
     * the given height overlaps the focus region's y range. If the walk moved away from index, the
     * camera slides by the y gap between the two items over 500 ms.
     */
    public void focusItemAnimated(LayoutItem itemSlot, int index, float width, float height, IndexRange range) {
        final AnimatedCamera camera = scene;
        final ObjectStack<Vector3> pool = this.pool;
        final int maxIndex = range.last();

        synchronized (camera) {
            Vector3 pt = pool.pop();
            Vector3 topLeft = pool.pop();
            Vector3 bottomRight = pool.pop();
            Vector3 widthHeight = pool.pop();
            Vector3 halfSize = pool.pop();
            float target = 0;
            try {
                // An early return still reaches the finally block, so all five vectors go back to
                // the pool.
                if (index < 0) {
                    return;
                }

                float halfX = width / 2;
                float halfY = height / 2;

                camera.zoom = 2.0f;

                /*
                 * カメラを1行分でフォーカスセルへ移動す る。
                 */
                table.getScrollWidth();
                table.getScrollHeight();

                Rect2 bounds = computeFocusBounds();
                topLeft.copyFrom(bounds.getMin());
                bottomRight.copyFrom(bounds.getMax());
                // Only the y bounds are converted to units, because the walk compares y alone.
                topLeft.y = camera.pixelsToUnits(topLeft.y);
                bottomRight.y = camera.pixelsToUnits(bottomRight.y);

                int recentIndex = index;

                for (;;) {
                    seekItem(recentIndex, itemSlot, pt);
                    // x is zeroed so the test is purely vertical.
                    pt.x = 0.0f;
                    pt.y = camera.pixelsToUnits(pt.y);

                    if (recentIndex == index) {
                        target = pt.y;
                    }

                    // widthHeight holds the item's lower corner and halfSize its upper one.
                    widthHeight.set(pt.x - halfX, pt.y - halfY, 0);
                    halfSize.set(pt.x + halfX, pt.y + halfY, 0);

                    // バウンディングボックスが外側なら隣のアイテムへ進める
                    if (halfSize.y < topLeft.y) {
                        recentIndex = itemSlot.resolveIndex(recentIndex, 20);
                    } else if (widthHeight.y > bottomRight.y) {
                        recentIndex = itemSlot.resolveIndex(recentIndex, 19);
                    } else {
                        break;
                    }

                    // 端に達したら終了
                    if (recentIndex == 0 || recentIndex == maxIndex) {
                        break;
                    }
                }

                // フォーカスセルが表示されるようにカメラを移動
                if (recentIndex != index) {
                    // For example, a focused item at y 300 and a reached item at y 500 move the
                    // camera by -200.
                    float translateY = target - pt.y;

                    camera.translateByAnimated(0, translateY, 0, 500, AnimationUtils2.EXPONENTIAL_INTERPOLATOR);

                }

            } finally {
                pool.push(pt);
                pool.push(topLeft);
                pool.push(bottomRight);
                pool.push(widthHeight);
                pool.push(halfSize);
            }
        }
    }

    /**
     * カメラを取得します。
     *
     * @return カメラ
     */
    protected AnimatedCamera getScene() {
        return scene;
    }

    /**
     * テーブルを取得します。
     *
     * @return テーブルスプライト
     */
    protected GridLayout getTable() {
        return table;
    }

    /**
     * スクロールオフセット値を指定します。
     * @param value スクロールオフセット値
     */
    public void setTargetOffset(float value) {
        // Only records the target. scrollOffset reaches it through later stepScroll calls.
        targetScrollOffset = value;
    }

    /**
     * フォーカスアイテムのインデックスを指定します。
     * @param index インデックス
     */
    public void setFocusIndex(int index) {
        // -1 means no focus, and updateVisibleItems then skips the sprite y adjustment.
        focusIndex = index;
    }

    /**
     * スクロールオフセット値をステップ更新します。
     * @param unit バイアス値
     * @return ステップ更新できたならtrue
     */
    public boolean stepScroll(float unit) {
        // Each call moves scrollOffset one interpolation step toward the target by unit and
        // returns true. Once the two offsets are equal it returns false.
        if (scrollOffset != targetScrollOffset) {
            scrollOffset = AnimationUtils2.interpolateFrame(scrollOffset, targetScrollOffset, unit);
            return true;
        }
        return false;
    }

}
