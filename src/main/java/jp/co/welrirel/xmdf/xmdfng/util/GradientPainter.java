/*
 * Paints shadow strips with a linear gradient, clamped to color1 at the edge and color2 at the
 * inner side. EDGE_LEFT draws at x 0, EDGE_RIGHT at x width, and EDGE_CENTER draws both strips
 * outward from the middle; any other edge value draws nothing.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

/** Draws the shadow of a turning page: a gradient strip along one edge, or both for a spread. */
public class GradientPainter {

    /** The left edge. */
    public static final int EDGE_LEFT = 1;
    /** The right edge. */
    public static final int EDGE_RIGHT = 2;
    /** Both sides of the spine of a spread. */
    public static final int EDGE_CENTER = 3;

    private GradientPainter() {
    }

    /** The strip fades from color1 at the edge to color2 inwards, shadowWidth pixels wide. */
    public static void drawGradient(Canvas canvas, int width, int height, float shadowWidth,
            int color1, int color2, int edge) {
        // Nothing is drawn for a missing canvas, a non-positive size or a non-positive shadow
        // width.
        if (canvas == null || width <= 0 || height <= 0 || shadowWidth <= 0) {
            return;
        }
        Paint paint = new Paint();
        if (edge == EDGE_LEFT || edge == EDGE_CENTER) {
            // For a spread the left-side strip starts at the spine and runs right: width 800 and
            // shadowWidth 20 give 400 to 420.
            float x = edge == EDGE_CENTER ? width / 2f : 0f;
            paint.setShader(new LinearGradient(x, 0, x + shadowWidth, 0, color1, color2, Shader.TileMode.CLAMP));
            canvas.drawRect(x, 0, x + shadowWidth, height, paint);
        }
        if (edge == EDGE_RIGHT || edge == EDGE_CENTER) {
            // This strip ends at x and runs left: for the spread 380 to 400, for EDGE_RIGHT with
            // width 800, 780 to 800. The gradient starts at x, so color1 sits at the spine or at
            // the right edge.
            float x = edge == EDGE_CENTER ? width / 2f : width;
            paint.setShader(new LinearGradient(x, 0, x - shadowWidth, 0, color1, color2, Shader.TileMode.CLAMP));
            canvas.drawRect(x - shadowWidth, 0, x, height, paint);
        }
    }
}
