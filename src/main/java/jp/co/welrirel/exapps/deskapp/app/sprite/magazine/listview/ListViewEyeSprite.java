/*
 * Decides which list items fall inside the camera's visible window and moves the camera that views
 * them. computeBounds builds that window from the layout's row count, row sizes, the animated
 * currentOffset and the wrapping flag. layoutItems tests item points against the window and
 * publishes three ranges: a visible position range, a size range widened by page count, and a
 * start range chosen by clampRange. animateScroll and snapToItem drive the camera's vertical
 * target, and animateScroll also sets wrapping, which shifts the window computed next. Each method
 * that needs scratch Vector3s pops them from a shared pool and pushes them back in a finally
 * block.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.magazine.listview;

import android.view.KeyEvent;

import jp.co.welrirel.exapps.deskapp.engine.basic.BasicItem;
import jp.co.welrirel.exapps.deskapp.engine.basic.BookEngine;
import jp.co.welrirel.exapps.deskapp.engine.basic.LayoutItem;
import jp.co.welrirel.exapps.deskapp.engine.common.ObjectStack;
import jp.co.welrirel.exapps.deskapp.engine.common.Pools;
import jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.listview.MagazineListModel;
import jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.listview.MagazineListRenderer;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.Rect2;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.lib.util.IndexRange;

public class ListViewEyeSprite extends MagazineListRenderer {

    public ListViewEyeSprite(AnimatedCamera display,
            MagazineListViewItemFactory listView, MagazineListViewLayout layout) {

        super(display, listView, layout);
        this.display = display;
        this.listView = listView;
        this.layout = layout;
        // Must run before any method here pops from pool; the constructor keeps its own references
        // to the camera, factory and layout besides handing them to the superclass.
        initPool();
    }

    public void layoutItems(LayoutItem items, BookEngine engine) {
        final IndexRange range = listView.getPositionRange();
        final IndexRange referenceRange = listView.getStartRange();
        listView.getFocusRange();

        final ObjectStack<Vector3> pool = this.pool;
        int itemCount = this.listView.getItemCount();
        final Rect2 bounds = computeBounds();
        float minX = bounds.getMinX();
        float minY = bounds.getMinY();
        float maxX = bounds.getMaxX();
        float maxY = bounds.getMaxY();

        Vector3 point = pool.pop();
        // -1 means no focus; otherwise the window is moved by how far the focused item's laid-out
        // point sits from its local position, so the visibility test follows that item's shift.
        if (focusIndex != -1) {

            // focusIndexに対応するアイテムを取得する。無ければ処理をしない。
            BasicItem item;
            if ((item = listView.obtainItem(focusIndex)) != null) {
                items.getPoint(focusIndex, point);
                float dy = point.y - item.getLocalPosition().y;
                // focus状態の場合はアイテムのずれ分だけ領域をずらして計算を行う
                minY += dy;
                maxY += dy;
            }

        }
        try {
            // binary search to find visible range
            int lastIndex = itemCount - 1;
            // Integer division: with 9 items lastIndex is 8 and the first probe is 4; with 0 items
            // -1/2 truncates to 0, the search loop is skipped, the scan below has an empty range,
            // and both ends become -1.
            int minIndex = lastIndex / 2;
            // initial bounds
            int midIndex = minIndex;
            int maxIndex = lastIndex;
            int index = 0;
            int lastVisible = 0;
            boolean found = false;

            int test = midIndex;
            // Bisects [index, maxIndex] assuming y grows with index: a point past maxY discards
            // the upper half, any other miss raises the lower bound, e.g. 9 items with item 4 past
            // maxY gives maxIndex 4 and next probe 2; the loop ends on a hit or when the probe
            // equals index.
            while (test != index) {
                items.getPoint(test, point);

                if (AnimationUtils2.isInsideRect(minX, maxX, minY, maxY,
                        point.x, point.y)) {
                    found = true;
                    lastVisible = test;
                    break;
                } else {
                    if (point.y > maxY) {
                        maxIndex = test;
                    } else {
                        index = test;
                    }
                    test = (index + maxIndex) / 2;
                }
            }

            // The bisection can miss when a probed point lies beside the window horizontally, so
            // each index from the last lower bound through maxIndex is tested in turn.
            if (!found) {
                // try to scan full range of visible
                for (; index <= maxIndex; ++index) {
                    items.getPoint(index, point);
                    if (AnimationUtils2.isInsideRect(minX, maxX, minY,
                            maxY, point.x, point.y)) {
                        found = true;
                        test = index;
                        lastVisible = test;
                        break;
                    }
                }
            }

            // Walks outward from the hit one index at a time in both directions, stepping back
            // once on the first miss, so midIndex and maxIndex end on the first and last points
            // inside the window.
            if (found) {
                // adjust bounds using lastVisible
                // looking for first visible
                for (midIndex = lastVisible; midIndex >= 0
                        && midIndex < itemCount; midIndex--) {
                    items.getPoint(midIndex, point);
                    if (!AnimationUtils2.isInsideRect(minX, maxX, minY,
                            maxY, point.x, point.y)) {
                        midIndex++;
                        break;
                    }
                }
                // last visible
                for (maxIndex = lastVisible; maxIndex >= 0
                        && maxIndex < itemCount; maxIndex++) {
                    items.getPoint(maxIndex, point);
                    if (!AnimationUtils2.isInsideRect(minX, maxX, minY,
                            maxY, point.x, point.y)) {
                        maxIndex--;
                        break;
                    }
                }

                // A walk that runs off either end without a miss leaves -1 or itemCount, pulled
                // back here to the first or last index.
                if (midIndex < 0) {
                    midIndex = 0;
                }
                if (maxIndex >= itemCount) {
                    maxIndex = lastIndex;
                }

            } else if (test > minIndex) {
                // Nothing visible: if the final probe lay past the first probe the window is
                // beyond the items, so both ends pin to lastIndex; otherwise both become -1.
                midIndex = maxIndex = lastIndex;
            } else {
                midIndex = maxIndex = -1;
            }

            // Both writes go through listView; the first holds the lock of the position range
            // object fetched at the top.
            synchronized (range) {
                listView.setPositionRange(midIndex, maxIndex);
            }
            final MagazineListModel pm;
            if ((pm = listView) != null) {
                pm.setPositionRange(midIndex, maxIndex);
            }

            // calculate update regions
            int before = midIndex - items.getPageCount();
            // Pads the visible range by the items' page count on each side and clamps it to [0,
            // lastIndex]; visible 10..14 with page count 4 gives 6..18.
            int after = maxIndex + items.getPageCount();

            if (before < 0) {
                before = 0;
            }
            if (after >= itemCount) {
                after = lastIndex;
            }

            listView.setSizeRange(before, after);

            // The focus range bounds the widened start range; clampRange decides whether the
            // current start range is kept.
            IndexRange newmin = clampRange(listView.getPositionRange(),
                    listView.getStartRange(), listView.getFocusRange());
            int min = newmin.getStart();
            int max = newmin.getEnd();

            synchronized (referenceRange) {
                listView.setStartRange(min, max);
            }

            // The pinned or -1 values above have already shaped the size and start ranges; here
            // the position range itself is set to -1 on both ends.
            if (!found) {
                // not found
                synchronized (range) {
                    listView.setPositionRange(-1, -1);
                }
                // StartRangeは変更しない。
                final MagazineListModel model;
                if ((model = listView) != null) {
                    model.setPositionRange(-1, -1);
                }
            }
        } finally {
            pool.push(point);
        }
    }

    /**
     * 表示範囲の周辺に広げた範囲を求める。activeが十分に含んでいればそのまま返す。
     */
    private IndexRange clampRange(IndexRange visible, IndexRange active,
            IndexRange bounds) {

        // With p the layout page count, the start range is kept while it covers visible ±3p
        // clamped to bounds, else replaced by visible ±5p; p 2, visible 20..25, bounds 0..100
        // checks 14..31, so active 10..35 is kept and active 16..40 becomes 10..35.
        int minStretch = 5 * getLayout().getPageCount();
        int maxStretch = 3 * getLayout().getPageCount();

        int min1 = visible.getStart() - maxStretch;
        int max1 = visible.getEnd() + maxStretch;

        min1 = Math.max(min1, bounds.getStart());
        max1 = Math.min(max1, bounds.getEnd());

        if ((active.getStart() <= min1) && (max1 <= active.getEnd())) {
            return new IndexRange(active.getStart(), active.getEnd());
        } else {

            int lower = Math.max(visible.getStart() - minStretch, bounds.getStart());
            int upper = Math.min(visible.getEnd() + minStretch, bounds.getEnd());
            return new IndexRange(lower, upper);
        }
    }

    private static final String TAG = "DeskListViewEye";

    private final AnimatedCamera display;

    private MagazineListViewItemFactory listView;

    private MagazineListViewLayout layout;

    /** プールのサイズ */
    private static final int POOL_SIZE = 128;

    private ObjectStack<Vector3> pool;
    /**
     * Item whose shift moves the visible window in layoutItems; -1 turns that off.
     */
    private int focusIndex = -1;

    /**
     * Set by animateScroll when a portrait camera is sent to the scale position; computeBounds
     * then lifts the window by the camera's absolute dpi.
     */
    private boolean wrapping = false;
    private float savedScroll = 0;
    /**
     * Animated toward targetOffset by advanceOffset and added as extra item heights to the
     * half-height in computeBounds.
     */
    private float currentOffset = 0;
    private float targetOffset = 0;

    /**
     * ObjectStackのイニシャライザ
     */
    private void initPool() {
        // Pool of 128 vectors shared by layoutItems, animateScroll and snapToItem, with up to five
        // held at once in snapToItem.
        this.pool = Pools.createPool(128);
    }

    public void scrollTo(float y, float zoom, float scrollRate) {

        // Duration 0 is handed to the same animated setter.
        animateScroll(y, zoom, scrollRate, 0);

    }

    public void animateScroll(float y, float zoom, float scrollRate, int duration) {
        AnimatedCamera camera;

        final ObjectStack<Vector3> pool = this.pool;
        synchronized (camera = getDisplay()) {
            camera.zoom = zoom;
            Vector3 vector = pool.pop();
            try {
                // Snapping happens in pixels through the layout, then the result and the three
                // layout limits are converted to camera units so every comparison uses one scale.
                final float snappedY = display
                        .pixelsToUnits(getLayout().snapOffset(display.unitsToPixels(y)));

                final float skew = display.pixelsToUnits(getLayout()
                        .getSkew());
                final float spacing = display
                        .pixelsToUnits(getLayout().getSpacing());
                final float scale = display.pixelsToUnits(getLayout()
                        .getScale());

                vector.y = snappedY;

                // At or below skew the target clamps to skew; at or past spacing a portrait camera
                // (width < height) goes to scale and turns wrapping on while a landscape one stops
                // at spacing; values between are used as snapped, and every branch but the
                // portrait one clears wrapping.
                if (vector.y <= skew) {
                    vector.y = skew;
                    camera.setTargetYAnimated(vector.y, duration,
                            AnimationUtils2.EXPONENTIAL_INTERPOLATOR);
                    wrapping = false;
                } else if (vector.y >= spacing) {
                    if (camera.width < camera.height) {
                        vector.y = scale;
                        wrapping = true;
                    } else {
                        vector.y = spacing;
                        wrapping = false;
                    }
                    camera.setTargetYAnimated(vector.y, duration,
                            AnimationUtils2.EXPONENTIAL_INTERPOLATOR);
                } else {
                    camera.setTargetYAnimated(vector.y, duration,
                            AnimationUtils2.EXPONENTIAL_INTERPOLATOR);
                    wrapping = false;
                }

            } finally {
                pool.push(vector);
            }
        }
    }

    public Rect2 computeBounds() {
        MagazineListViewLayout ml = layout;

        final int numRows = ml.getSpanCount();
        ml.getPageCount();

        float halfHeight = 0;

        // Half the window height around the top padding: 3 rows with row 10, height 100 and offset
        // 0 give 10·1 + 1.5·100 = 160; 4 rows give 10·1.5 + 2·100 = 215.
        if ((numRows % 2) == 1) {
            halfHeight = ml.row * (numRows / 2)
                    + (numRows / 2 + 0.5f + currentOffset) * ml.getHeight();
        } else {
            halfHeight = ml.row * (numRows / 2 - 0.5f)
                    + (numRows / 2.0f + currentOffset) * ml.getHeight();
        }

        float topBound = ml.getTopPadding() - halfHeight;
        float bottomBound = ml.getTopPadding() + halfHeight;

        // Horizontally the window spans the full camera width centered on zero.
        float rightBound = getDisplay().width / 2;
        float leftBound = -getDisplay().width / 2;

        if (wrapping) {
            topBound = topBound - AnimatedCamera.getAbsDpi();
            bottomBound = bottomBound - AnimatedCamera.getAbsDpi();
        }

        // The four edges go to the camera, which builds the Rect2 that layoutItems tests points
        // against.
        return getDisplay().getBounds(leftBound, topBound, rightBound,
                bottomBound);
    }

    public void snapToItem(LayoutItem items, int focusIndex, float width,
                           float height, IndexRange activeRange) {
        final AnimatedCamera display = this.display;
        final ObjectStack<Vector3> pool = this.pool;
        final int widthMaxIndex = activeRange.getEnd();
        // All five vectors are popped before the focusIndex check, so the finally block returns
        // them on every path, including the early return.
        synchronized (display) {
            Vector3 target = pool.pop();
            Vector3 low = pool.pop();
            Vector3 high = pool.pop();
            Vector3 cornerTl = pool.pop();
            Vector3 cornerBr = pool.pop();
            try {
                if (focusIndex < 0) {
                    return;
                }
                final float inHeight2 = height / 2;
                final float widthDesiredWorldWidth = width / 2;
                final float rate = 2.0f;
                float focusY = 0;
                int setIndex = focusIndex;
                // Zoom is set to 2 before the screen corners are mapped, so low and high hold the
                // world-space corners of the screen at that zoom.
                display.zoom = rate;
                display.screenToWorld(0, 0, 0, low);
                display.screenToWorld(display.width, display.height, 0, high);
                // 画面からはみ出す間は隣のスロットへ移動する
                while (true) {
                    // Each pass takes the slot's point, centers it at x 0, converts y to units and
                    // builds a width×height box around it; the first pass is focusIndex, whose y
                    // is kept as focusY.
                    items.getPoint(setIndex, target);
                    target.x = 0;
                    target.y = display.pixelsToUnits(target.y);
                    if (setIndex == focusIndex) {
                        focusY = target.y;
                    }
                    cornerTl.set(target.x - widthDesiredWorldWidth, target.y
                            - inHeight2, 0);
                    cornerBr.set(target.x + widthDesiredWorldWidth, target.y
                            + inHeight2, 0);
                    boolean needShift;
                    // A box whose top is under low.y asks getSlot for the DPAD_DOWN neighbour; one
                    // whose bottom exceeds high.y asks for the DPAD_UP neighbour.
                    if (cornerTl.y < low.y) {
                        setIndex = items.getSlot(setIndex, KeyEvent.KEYCODE_DPAD_DOWN);
                        needShift = true;
                    } else if (cornerBr.y > high.y) {
                        setIndex = items.getSlot(setIndex, KeyEvent.KEYCODE_DPAD_UP);
                        needShift = true;
                    } else {
                        needShift = false;
                    }

                    // Stops when the box fits or the index reaches 0 or the active range's end.
                    if (!needShift || setIndex == 0 || setIndex == widthMaxIndex) {
                        break;
                    }
                }
                // 移動先がフォーカス位置と異なる場合のみスクロールさせる
                if (setIndex != focusIndex) {
                    // Moves the camera by the y gap between the focused slot and the last point
                    // read into target, over 500 ms.
                    display.translateByAnimated(0, focusY - target.y, 0,
                            500, AnimationUtils2.EXPONENTIAL_INTERPOLATOR);
                }
            } finally {
                pool.push(target);
                pool.push(low);
                pool.push(high);
                pool.push(cornerTl);
                pool.push(cornerBr);
            }
        }
    }

    /**
     * @return the display
     */
    protected AnimatedCamera getDisplay() {
        return display;
    }

    /**
     * @return the layout
     */
    protected MagazineListViewLayout getLayout() {
        return layout;
    }

    //スクロール位置を固定
    public void restoreScroll(){
        // Sets the saved target and applies it at once instead of animating.
        display.setTargetY(savedScroll);
        display.applyTarget();
    }

    //スクロール位置を保存
    public void saveScroll(){
        // Pairs with restoreScroll; only the camera's target Y is kept.
        savedScroll = display.getTargetY();
    }

    public void setTargetOffset(float offset) {
        targetOffset = offset;
    }

    public void setFocusIndex(int focusIndex) {
        this.focusIndex = focusIndex;
    }

    // 戻り値 true : オフセットを更新した
    public boolean advanceOffset(float delta) {
        // Called per frame to move currentOffset toward targetOffset by the frame delta; once they
        // are equal it returns false and the offset stops changing computeBounds.
        if (currentOffset == targetOffset) {
            return false;
        }
        currentOffset = AnimationUtils2.interpolateFrame(currentOffset,
                targetOffset, delta);
        return true;
    }
    /** Sets the camera zoom, as animateScroll does. */
    public void setScale(float scale) { getDisplay().zoom = scale; }
}
