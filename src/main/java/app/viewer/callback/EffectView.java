/*
 * Interface that a page-effect view implements: attaching to a view, capture provider and surface;
 * setting mode, type, position, offset and direction; running the start, pause, resume, stop,
 * finish and reset cycle; drawing onto a canvas; and receiving bitmaps. Numeric code sets for
 * types, modes, statuses, actions, directions and layers sit alongside.
 */
package app.viewer.callback;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.View;

import app.viewer.error.ViewerException;

public interface EffectView {
    /**
     * Constants in an interface are implicitly public static final, so implementing classes see
     * these unqualified.
     */
    public final static int SHADOW_WIDTH               = 8;
    public final static int MAX_ALPHA                  = 15;
    public final static int DURATION_MS                = 50;
    public final static int FRAME_COUNT                = 4;
    public final static int STEP_COUNT                 = 10;
    /**
     * Effect type codes 0 to 4 are bytes, though getEffectType returns int; a byte widens to int,
     * so comparing the two needs no cast.
     */
    public final static byte TYPE_NONE = 0;
        public final static byte TYPE_CURL = 1;
        public final static byte TYPE_SLIDE = 2;
    public final static byte TYPE_FADE = 3;
    public final static byte TYPE_CUSTOM = 4;
    /**
     * Mode bytes 0 to 2 match the byte parameter of setEffectMode.
     */
    public final static byte MODE_IDLE     = 0;
        public final static byte MODE_RUNNING  = 1;
        public final static byte MODE_FINISHED = 2;
    /**
     * 0xFF000000 is opaque black in Android's ARGB int color format.
     */
    public final static int COLOR_OPAQUE_BLACK         = 0xFF000000;
        /**
         * Status ints 0 to 4 match the int that getStatus returns. They differ from the MODE set,
         * where 2 means finished while STATUS 2 is paused, so the two sets are not
         * interchangeable.
         */
        public final static int STATUS_IDLE     = 0;
        public final static int STATUS_RUNNING  = 1;
        public final static int STATUS_PAUSED   = 2;
        public final static int STATUS_DONE     = 3;
        public final static int STATUS_ERROR    = 4;
        /**
         * Action codes run from 0 to 13 without gaps.
         */
        public final static int ACTION_NONE     = 0;
        public final static int ACTION_START    = 1;
        public final static int ACTION_STOP     = 2;
        public final static int ACTION_PAUSE    = 3;
        public final static int ACTION_RESUME   = 4;
        public final static int ACTION_RESET    = 5;
        public final static int ACTION_FINISH   = 6;
        public final static int ACTION_MOVE     = 7;
        public final static int ACTION_SCALE    = 8;
        public final static int ACTION_DRAW     = 9;
        public final static int ACTION_LAYOUT   = 10;
        public final static int ACTION_UPDATE   = 11;
        public final static int ACTION_IMAGE    = 12;
        public final static int ACTION_CLEAR   = 13;
        /**
         * Direction codes start at 1, so 0 is not one of them; setEffectDirection pairs a
         * direction with a vertical flag.
         */
        public final static int DIRECTION_NEXT = 1;
        public final static int DIRECTION_PREV = 2;
        public final static int DIRECTION_UP   = 3;
        public final static int DIRECTION_DOWN = 4;
        public final static int LAYER_BASE    = 0;
        public final static int LAYER_OVERLAY = 1;
            public final static int LAYER_SHADOW  = 2;

    public void attachEffect(View effectView, CaptureProvider captureProvider, SurfaceView surfaceView);
    public void setEffectMode(byte mode);
    public boolean isEffectEnabled();
    public boolean isEffectReady();
    public void startEffect();
    public void finishEffect();
    public void stopEffect();
    public void pauseEffect();
    public void resetEffect();
    public void moveEffect(float distanceX, float distanceY);
    public void scaleEffect(float scale, View view);
    public void layoutEffect(int effectX, int effectY, View view);
    public void drawEffect(Canvas canvas, View view);
    public boolean isEffectDone();
    public void clearEffect();
    public int getStatus();
    public boolean isEffectAnimating();
    public void setEffectPosition(boolean fromSurface, int layoutType, float positionX, float positionY);
    public void setEffectOffset(boolean fromSurface, float offsetX, float offsetY);
    public void setEffectDirection(boolean vertical, int direction);
    public boolean isEffectRunning(boolean full);
    public void updateEffect();
    public void resumeEffect();
    public int getEffectType();
    public void setEffectVisible(boolean visible);
    /**
     * The three bitmap setters throw the checked ViewerException, so callers must catch or declare
     * it.
     */
    public void setEffectBitmap(Bitmap bitmap) throws ViewerException;
    public void setEffectBitmapWithId(Bitmap bitmap, int id) throws ViewerException;
    public void setEffectImage(Bitmap bitmap, int id) throws ViewerException;
}
