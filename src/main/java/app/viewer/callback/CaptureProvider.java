/*
 * Access to a captured bitmap, its readiness and state, enable and reset flags, mode, and the
 * rectangles and scale around it.
 */
package app.viewer.callback;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface CaptureProvider {
    /**
     * Capture mode codes 0 to 4 are bytes while getCaptureMode returns int, so a code widens
     * without a cast when the two are compared.
     */
    public final static byte MODE_NONE = 0;
    public final static byte MODE_PARTIAL = 1;
    public final static byte MODE_FULL = 2;
    public final static byte MODE_CROP = 3;
    public final static byte MODE_CUSTOM = 4;

    public Bitmap getCapture();
    public Bitmap getCaptureWithFlag(boolean recycle);
    public void resetCapture();
    public boolean isCaptured();
    public boolean isCaptureReady();
    public boolean isCaptureEnabled();
    public int getState();
    public void setCaptureFlags(boolean enabled, boolean reset);
    public int getCaptureMode();
    public Rect getCaptureRect();
    public Rect getCaptureBounds();
    public Rect getVisibleRect();
    public float getCaptureScale();
}
