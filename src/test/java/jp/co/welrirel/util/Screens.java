/*
 * Shared test helpers. draw puts a view tree through one visibility, measure, layout and draw pass
 * at a fixed size, and find walks the tree depth first for the first view of a type.
 */
package jp.co.welrirel.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/** A screen drawn as its window shows it, and the views looked up in it. */
public final class Screens {

    private Screens() {
    }

    /**
     * Shows the view (the window wakes its lists' scroll bars, which the draw then sizes), and
     * measures, lays out and draws it once at the given size.
     */
    public static View draw(View root, int width, int height) {
        root.dispatchWindowVisibilityChanged(View.VISIBLE);
        // EXACTLY specs force the root to the given size, whatever its layout params ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        // A fresh ARGB_8888 bitmap of the same size backs the canvas and is dropped after the
        // draw.
        root.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        return root;
    }

    /** The first view of the type in the tree under {@code view}, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // A leaf view fails the instanceof check and runs no iterations. Children are searched in
        // index order, and a hit anywhere below one child returns before later siblings are
        // searched.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
