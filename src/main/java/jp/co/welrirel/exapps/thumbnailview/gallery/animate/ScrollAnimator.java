/*
 * Extends Scroller so that, when a fling runs out, the strip can be nudged to a column boundary.
 * fling records the right limit and arms the check. The view keeps polling computeScrollOffset as
 * usual, and on the first call that reports the scroll finished, the snap distance is computed
 * once. The view then reads snapPending and snapDistance to scroll on.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery.animate;

import android.content.Context;
import android.widget.Scroller;

import jp.co.welrirel.exapps.thumbnailview.gallery.land.ThumbnailViewLand;

/**
 * Horizontal scroller of the landscape thumbnail strip. When a fling set up with
 * {@link #setLayout} ends between two columns, it reports the distance to the nearest column edge
 * in {@link #snapDistance}.
 */
public class ScrollAnimator extends Scroller {
    /** True once a finished fling asks the view to scroll on by {@link #snapDistance}. */
    public boolean snapPending = false;
    /** Distance in pixels from the fling's end to the nearest column edge. */
    public int snapDistance = 0;

    private int columnStride = 0;
    private int maxX = Integer.MAX_VALUE;
    private boolean flinging = false;

    public ScrollAnimator(Context context) {
        super(context);
    }

    /**
     * Sets the column geometry used for snapping.
     *
     * @param cellSize cell metrics of the strip
     * @param viewWidth width of the view
     * @param columnStride distance between column edges
     * @param visibleColumns columns that fit in the view
     */
    public void setLayout(ThumbnailViewLand.CellMetrics cellSize, int viewWidth, int columnStride,
            int visibleColumns) {
        this.columnStride = columnStride;
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX,
            int minY, int maxY) {
        super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        // maxX is kept so that the snap never pushes past the right end of the fling range.
        this.maxX = maxX;
        flinging = true;
        snapPending = false;
        snapDistance = 0;
    }

    @Override
    public boolean computeScrollOffset() {
        boolean more = super.computeScrollOffset();
        // The flinging flag makes the snap run only once per fling.
        if (!more && flinging) {
            flinging = false;
            int x = getCurrX();
            // No snap happens at or beyond either end of the range, or before setLayout has given
            // a positive stride.
            if (columnStride > 0 && x > 0 && x < maxX) {
                int rest = x % columnStride;
                // With stride 100, x=230 gives rest 30 and distance -30 (to 200), and x=270 gives
                // rest 70 and distance +30 (to 300). At exactly half, x=250, it rounds up by 50.
                int distance = (rest * 2 < columnStride) ? -rest : columnStride - rest;
                if (x + distance > maxX) {
                    // For example, with maxX 290, x=270 would snap to 300, so the distance is
                    // capped at 20.
                    distance = maxX - x;
                }
                snapDistance = distance;
                snapPending = distance != 0;
            }
        }
        return more;
    }
}
