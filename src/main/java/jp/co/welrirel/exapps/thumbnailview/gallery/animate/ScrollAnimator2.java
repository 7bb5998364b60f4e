/*
 * Extends Scroller so that a finished vertical fling can be nudged onto a row top. setup sets the
 * row pitch and the first row's offset, and fling records the bottom limit. On the first
 * computeScrollOffset that reports the scroll finished, computeSnap runs once and fills
 * snapDistance and snapPending for the view to act on.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery.animate;

import android.content.Context;
import android.widget.Scroller;

import jp.co.welrirel.exapps.thumbnailview.gallery.port.ThumbnailViewPort;

/**
 * Vertical scroller of the portrait thumbnail grid. When a fling set up with {@link #setup} ends
 * between two rows, it reports the distance to the nearest row top in {@link #snapDistance}.
 */
public class ScrollAnimator2 extends Scroller {
    /** True once a finished fling asks the view to scroll on by {@link #snapDistance}. */
    public boolean snapPending = false;
    /** Distance in pixels from the fling's end to the nearest row top. */
    public int snapDistance = 0;

    private int rowHeight = 0;
    private int offset = 0;
    private int maxY = Integer.MAX_VALUE;
    private boolean flinging = false;

    public ScrollAnimator2(Context context) {
        super(context);
    }

    /**
     * Sets the row geometry used for snapping.
     *
     * @param cellSize cell layout of the grid
     * @param viewHeight height of the view
     * @param rowHeight distance between row tops
     * @param offset position of the first row top
     */
    public void setup(ThumbnailViewPort.CellLayout cellSize, int viewHeight, int rowHeight, int offset) {
        this.rowHeight = rowHeight;
        this.offset = offset;
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX,
            int minY, int maxY) {
        super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        // maxY is kept so that the snap never pushes past the bottom of the fling range.
        this.maxY = maxY;
        flinging = true;
        snapPending = false;
        snapDistance = 0;
    }

    @Override
    public boolean computeScrollOffset() {
        boolean more = super.computeScrollOffset();
        if (!more && flinging) {
            flinging = false;
            // The flinging flag means the snap is computed once per fling, on the call where the
            // scroll finishes.
            computeSnap(getCurrY());
        }
        return more;
    }

    private void computeSnap(int y) {
        // No snap happens at or beyond either end, or while rowHeight is not positive.
        if (rowHeight <= 0 || y <= 0 || y >= maxY) {
            return;
        }
        // Rows are measured from offset. With rowHeight 120 and offset 20, y=50 gives rest 30 and
        // distance -30, landing on 20.
        int rest = (y - offset) % rowHeight;
        if (rest < 0) {
            // Java's % keeps the sign of the dividend. For y=10 with offset 20, -10 becomes 110,
            // so the distance is +10 and the scroll lands on the row top at 20.
            rest += rowHeight;
        }
        int distance = (rest * 2 < rowHeight) ? -rest : rowHeight - rest;
        // The snap is capped so that y plus the distance never exceeds maxY.
        if (y + distance > maxY) {
            distance = maxY - y;
        }
        snapDistance = distance;
        snapPending = distance != 0;
    }
}
