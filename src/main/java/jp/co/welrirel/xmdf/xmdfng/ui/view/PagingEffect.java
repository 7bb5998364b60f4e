/*
 * Animates page turns for a reader view by drawing captured page bitmaps onto a SurfaceView,
 * either as a sideways slide or as a corner curl, or by finishing the turn at once. A caller first
 * attaches a page view, its CaptureProvider and a surface with attachEffect, then starts a gesture
 * with setEffectDirection or setEffectPosition and feeds touch positions through moveEffect and
 * setEffectPosition. Every gesture passes through dispatchFrame, whose status field moves from 1
 * (idle) to 2 (drawing) to 3 (finishing), while five bitmap fields hold the current, incoming,
 * cached and pending pages. EffectHandler messages retry a start, replay a release, or reset
 * afterwards.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import app.viewer.callback.CaptureProvider;
import app.viewer.callback.EffectView;
import app.viewer.callback.PageViewListener;
import app.viewer.callback.ViewControllerListener;
import app.viewer.error.ViewerException;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.BaseWebView;
import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;
import jp.co.welrirel.xmdf.xmdfng.MediaPlayerManager;
import jp.co.welrirel.xmdf.xmdfng.util.ActivityCallbacks;
import jp.co.welrirel.xmdf.xmdfng.util.GradientPainter;

public class PagingEffect implements EffectView {
    /**
     * Slot codes accepted by recycleSlot; each selects one of the five bitmap fields, which is
     * then recycled and set to null. setEffectMode and resetAll combine them.
     */
    private static final byte SLOT_CURRENT = 0;
    private static final byte SLOT_NEXT = 1;
    private static final byte SLOT_CACHED_NEXT = 2;
    private static final byte SLOT_CACHED_PREV = 3;
    private static final byte SLOT_PENDING = 4;
    /**
     * Distance in pixels from a page edge: a release that lands farther in than this makes
     * animateSlide or animateCurlRelease call MediaPlayerManager.prepareMedia, and a double-page
     * curl released more than this short of the middle counts as ended.
     */
    private static final int EDGE_MARGIN = 30;
    private static final int SWIPE_DISTANCE = 60;
    private static final int NO_POSITION = 0;


    /**
     * Base angle in degrees of the curl geometry: drawUnderPage takes tan(pos * 45 / span + 45) as
     * the fold slope, and the rotation angles of the flap and its gradients grow by multiples of
     * this across the span.
     */
    private static final float CURL_ANGLE_DEG = 45.0f;
    /**
     * Width of the gradient band drawn along the curled flap, and the default shadow width given
     * to each ViewList entry and used by drawEffect when a view has no entry.
     */
    private static final float CURL_SHADOW_WIDTH = 25.0f;
    /**
     * Follows pageSource.isCaptured() as of the last updateDirection call. True sets divisor 1, so
     * the curl spans half of a capture that was widened to cover both halves; false sets divisor
     * 2, the full width. It also selects edge 3 in drawShadowOverlay.
     */
    private boolean doublePage;
    /**
     * Set together with doublePage; drawCurlPage paints the mirrored page image on the back of the
     * flap when true, and a flat fill of shadowColor when false.
     */
    private boolean invertedSide;
    /**
     * Reading direction, taken as pageSource.getState() == 1 whenever a gesture starts or is
     * retargeted; the curl and slide math turns it into sign -1 with origin x 0, or sign 1 with
     * origin x pageWidth.
     */
    private boolean isLeftToRight = true;
    /**
     * Created in init, so it delivers to the looper of the thread that built this object; every
     * retry, release replay and reset is queued here.
     */
    private EffectHandler handler;
    /**
     * Holds the single entry added by attachEffect; entry 0's view supplies the surface size, the
     * half-height split for topHalf and the layout params of the overlay.
     */
    private ViewList viewList;
    /**
     * Page view and capture source are set together by attachSource; pageView is cast to
     * ViewControllerListener for the background colour and to XMDFView for redrawPage.
     */
    private View pageView;
    private CaptureProvider pageSource;
    private ViewGroup container;
    private View hostView;
    /**
     * Surface given to attachEffect; each animation frame is drawn by locking surfaceHolder's
     * canvas and posting it back.
     */
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * bitmapCurrent is the page on screen when the gesture started, drawn at offsetX/offsetY;
     * bitmapNext is the page being revealed. Release code swaps the two when it reverses a turn,
     * and dispatchFrame's finishing phases sort them back out.
     */
    private Bitmap bitmapCurrent;
    private Bitmap bitmapNext;
    /**
     * Pages kept between gestures: dispatchFrame rotates bitmapCachedNext into bitmapNext and
     * bitmapNext into bitmapCachedPrev when turning back, and the setEffect callbacks store
     * incoming pages here.
     */
    private Bitmap bitmapCachedNext;
    private Bitmap bitmapCachedPrev;
    private Bitmap blankBitmap;
    /**
     * Page delivered by setEffectBitmap ahead of need; in finishing phase 0 it moves into
     * bitmapCachedNext or bitmapNext according to turnToNext, or is recycled when waitingBitmap is
     * still true.
     */
    private Bitmap bitmapPending;
    /**
     * Reused to paint an incoming page into an existing bitmap (bitmapPending or bitmapCurrent)
     * without allocating a new one.
     */
    private Canvas offscreenCanvas;
    private Matrix matrix;
    private Paint paint;
    /**
     * Bounds of entry 0's view from updateSizes; curl frames lock the canvas with this dirty rect.
     * resetAll nulls it.
     */
    private Rect surfaceRect;
    /**
     * Snapshot view laid over the container when a turn finishes while animating; non-null makes
     * isEffectAnimating true, and updateEffect recycles and drops it once no other PageImageView
     * child is left.
     */
    private PageImageView overlayView;
    /**
     * The value -9999 marks that updateSizes has not run yet; its first call then sees no movement
     * and posStep stays 0.
     */
    private int lastPos = -9999;
    /**
     * One fifth of how far dragX moved since the last updateSizes call, rounded toward zero by
     * integer division (500 then 450 gives 10); incoming x coordinates have it subtracted.
     */
    private int posStep;
    /**
     * Area of bitmapCurrent on the surface, offset by offsetX/offsetY; bitmapNext is cropped to it
     * and slide frames clip to it.
     */
    private Rect pageRect;
    /**
     * Latest touch x from moveEffect or setEffectPosition, or the view edge for automatic curls;
     * clampPosition rewrites it in place into page coordinates.
     */
    private float dragX;
    /**
     * Swipe direction passed to setEffectDirection; on double pages it chooses which side
     * loadCurrentBitmap widens the capture toward and fixes isLeftToRight in handleVerticalDrag.
     * isEffectEnabled returns it.
     */
    private boolean fromLeft;
    /**
     * Page size read from bitmapCurrent by the first drag frame of a gesture, guarded by
     * matrixReady; all position math is relative to it.
     */
    private float pageWidth;
    private float pageHeight;
    /**
     * Last position drawn by drawFrameAt; setEffectDirection seeds it with the view's left or
     * right edge and resetAll with 0.
     */
    private float lastX;
    /**
     * Set only through setEffectVisible and cleared by resetAll. When true, releases are replayed
     * through handler message 2 and flipTo, incoming pages come from callbacks instead of
     * loadNextBitmap, and a finished turn leaves an overlay view behind.
     */
    private boolean animating = false;
    /**
     * Posted by postUpdate when stopEffect arrives mid-drag; it replays the release at the current
     * clamped position so the turn finishes on a later pass of the looper.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                flipTo((int) clampPosition(0));
            } catch (ViewerException e) {
                ViewerException.notifyCallback(e, errorListener);
            }
        }
    };
    /**
     * True when the touch began above half of entry 0's height; the curl then uses invert -1 and
     * anchors the fold at the top edge (flipTop = pageHeight, bottomY = 0).
     */
    private boolean topHalf = false;
    /**
     * Read from the page view at the start of a gesture; fills the surface outside the page and
     * behind every curl frame. resetAll sets it back to 0.
     */
    private int backColor = 0;
    /**
     * shadowColorNext and shadowColorPrev come from the id and colour arguments of
     * setEffectBitmapWithId and setEffectImage; dispatchFrame copies one into shadowColor, which
     * drawCurlPage paints on the back of a flat flap.
     */
    private int shadowColorNext = 0;
    private int shadowColorPrev = 0;
    private int shadowColor = 0;
    /**
     * Direction of a double-page curl release: handleVerticalDrag sets it false for a backward
     * release, and animateCurlRelease sets it back to true after its last frame.
     */
    private boolean pendingNext = true;
    // 1: idle, 2: effect started, 3: finishing
    private int status = 1;
    /**
     * Gesture code: 4 and 5 touch slides, 6 and 7 automatic slides, 8 and 9 touch curls, 10 and 11
     * automatic curls, 0 none; setEffectOffset turns each touch code into its automatic twin, and
     * dispatchAnim routes on the range.
     */
    private int actionType = 0;
    /**
     * Direction fixed when the gesture starts: isLeftToRight for a rightward swipe, its negation
     * otherwise; it is passed as next to dispatchFrame and picks where setEffectImage and
     * setEffectBitmapWithId store pages.
     */
    private boolean turnLeft;
    /**
     * Direction settled at release; flipTo prefers it over turnLeft while animating, and finishing
     * phase 0 uses it to place bitmapPending.
     */
    private boolean turnToNext;
    /**
     * True from the moment a finished turn shows its overlay until a finishing phase clears it;
     * while true resetState leaves the overlay in place, and resetAll then sets waitingBitmap so
     * the next turn waits for a fresh page.
     */
    private boolean finishPending = false;
    /**
     * Makes animateScroll call prepareMedia on its first frame only; resetAll sets it again for
     * the next gesture.
     */
    private boolean showHint = true;
    /**
     * True until setEffectBitmap supplies a page; handed to pageSource.setCaptureFlags, and when
     * still true in finishing phase 0 the pending slot is recycled instead of used.
     */
    private boolean waitingBitmap = true;
    /**
     * Set when a drag frame arrives while touching; it lets setEffectImage and
     * setEffectBitmapWithId paint straight into bitmapCurrent after a release has swapped the
     * slots. Cleared when finishing completes.
     */
    private boolean pendingRedraw = false;
    /**
     * Shadow styling for drawShadowOverlay, copied from the drawn view's ViewList entry by
     * drawEffect; the literals match ViewList's defaults.
     */
    private float shadowWidth = CURL_SHADOW_WIDTH;
    private int shadowColor1 = 0x10FFFFFF;
    private int shadowColor2 = 0xC0808080;
    /**
     * Vertical reach of the fold line, computed by drawUnderPage for each frame and then read by
     * drawFoldEdge, drawCurlPage and drawCurlShadow, so drawUnderPage must run before them.
     */
    private float foldOffset;
    /**
     * Slide state: scrollOffset is the x shift of bitmapCurrent, scrollDeltaX and scrollDeltaY the
     * shift of bitmapNext; setInitialOffset seeds them and each slide frame recomputes them.
     */
    private float scrollOffset = 0;
    private float scrollOffsetY = 0;
    private float scrollDeltaX = 0;
    private float scrollDeltaY = 0;
    /**
     * Width in pixels of the black strip drawn between the two pages in a slide frame.
     */
    private int foldMargin = 32;
    private float foldX; // Tracks the fold point location
    /**
     * 0 during a normal drag; 1 or 2 once a release has swapped bitmapCurrent and bitmapNext,
     * which makes later drag frames return early and selects how finishing in dispatchFrame sorts
     * the slots back out.
     */
    private byte phase = 0;
    /**
     * False until the first drag frame of a gesture reads the page size; resetAll clears it.
     */
    private boolean matrixReady = false;
    /**
     * Set by moveEffect and finishEffect and cleared only by resetAll; while true the drag
     * handlers take their release branches and finish the turn, and checkSnap does nothing.
     */
    private boolean touching = false;
    /**
     * Frame counter for updateAnimCounter: resetAll sets 0, the first curl frame moves it to 1,
     * the second sends handler message 4 and parks it at 2. The initial 3 keeps it silent until
     * the first reset.
     */
    private int callbackState = 3;
    /**
     * Set by stopEffect; dispatchFrame in status 2 and animateSlide check it to end the turn at
     * once.
     */
    private boolean finishRequested;
    private ViewerException.ErrorCallback errorListener;
    /**
     * Effect kind from the mode passed to setEffectDirection: 1 turns instantly, 2 slides, 3
     * curls; flipTo and clampPosition branch on it and resetAll restores 1.
     */
    private int dragMode = 1;

    /**
     * Top-left of the capture rectangle on the surface, set by loadCurrentBitmap; all page drawing
     * is shifted by it, and clampPosition subtracts offsetX from touch x.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Lifecycle callback from ActivityCallbacks: onStart when a gesture begins, onResume at every
     * reset, unregistered in startEffect.
     */
    private ActivityCallbacks.Callback wakeLock;

    public PagingEffect(View hostView, ViewGroup container) {
        this.hostView = hostView;
        this.container = container;
        // init must run here: it creates the handler, paint, matrix and ViewList that every other
        // method uses.
        init();
    }

    /**
     * Message codes: 1 retries a start that found no capture or canvas, 2 replays a release at
     * position arg1, 3 runs resetState; every sender passes this PagingEffect as obj.
     */
    class EffectHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 1) {
                    ((PagingEffect) msg.obj).continueFlip(msg.arg1);
                } else if (msg.what == 2) {
                    // Automatic types (isEffectReady false) always replay; touch types replay only
                    // while animating is still set when the message is handled, since resetAll
                    // clears it.
                    if (!((PagingEffect) msg.obj).isEffectReady()) {
                        ((PagingEffect) msg.obj).flipTo(msg.arg1);
                    } else if (animating) {
                        ((PagingEffect) msg.obj).flipTo(msg.arg1);
                    }
                } else if (msg.what == 3) {
                    ((PagingEffect) msg.obj).resetState(msg.arg1);
                }
            } catch (Exception ex) {
                // Exceptions from frame drawing are handed to errorListener instead of escaping
                // into the looper.
                ViewerException.notifyCallback(ex, errorListener);
            }
        }
    }

    /**
     * Overlay that paints its own bitmap at the origin in onDraw and consumes no touch or
     * trackball events, so input is not taken by the snapshot covering the page.
     */
    private static class PageImageView extends ImageView {
        private Bitmap bitmap;

        public PageImageView(Context context) {
            super(context);
        }

        /**
         * Calling it again does nothing, because the field is nulled after recycling.
         */
        public void recycle() {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }

        /**
         * Recycles the previous bitmap first, then keeps the result of
         * Bitmap.createBitmap(bitmap); an OutOfMemoryError is rethrown as a ViewerException.
         */
        public void setBitmap(Bitmap bitmap) throws ViewerException {
            try {
                recycle();
                this.bitmap = Bitmap.createBitmap(bitmap);
            } catch (OutOfMemoryError ex) {
                throw new ViewerException(76426, ex);
            }
        }

        @Override
        protected void onDraw(Canvas c) {
            if (bitmap != null) {
                c.drawBitmap(bitmap, 0, 0, null);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean onTrackballEvent(MotionEvent ev) {
            return false;
        }

    }

    /**
     * Five parallel lists where index i across all of them describes one view: its capture source,
     * shadow width and two shadow colours. Every mutator touches all five so the indexes stay
     * aligned.
     */
    private static class ViewList {
        // Defaults
        private static final float DEFAULT_SHADOW_WIDTH = CURL_SHADOW_WIDTH;
        private static final int DEFAULT_COLOR_1 = 0x10FFFFFF;
        private static final int DEFAULT_COLOR_2 = 0xC0808080;
        private static final int INITIAL_CAPACITY = 2;
        public ArrayList<Integer> colors1;
        public ArrayList<View> views;
        public ArrayList<CaptureProvider> sources;
        public ArrayList<Float> shadowWidths;
        public ArrayList<Integer> colors2;

        public ViewList() {
            initLists();
        }

        /**
         * Shrinks the backing arrays after removals so an emptied list does not keep its old
         * capacity.
         */
        private void trimLists() {
            views.trimToSize();
            sources.trimToSize();
            shadowWidths.trimToSize();
            colors1.trimToSize();
            colors2.trimToSize();
        }

        public void add(View view, CaptureProvider source) {
            addEntry(view, source, DEFAULT_SHADOW_WIDTH, DEFAULT_COLOR_1,
                    DEFAULT_COLOR_2);
        }

        /**
         * Source resolution: the given source, else the view itself if it implements
         * CaptureProvider, else a null placeholder that keeps the lists aligned.
         */
        public void addEntry(View view, CaptureProvider source,
                             float shadowWidth, int color1, int color2) {
            views.add(view);
            if (source != null) {
                sources.add(source);
            } else if (view instanceof CaptureProvider) {
                sources.add((CaptureProvider) view);
            } else {
                sources.add(null);
            }
            shadowWidths.add(shadowWidth);
            colors1.add(color1);
            colors2.add(color2);

        }

        /**
         * Clears and then drops all five lists; any later call on this ViewList throws
         * NullPointerException, and startEffect discards its reference right after.
         */
        protected void release() {
            clear();
            views = null;
            sources = null;
            shadowWidths = null;
            colors1 = null;
            colors2 = null;

        }

        /**
         * Each getter copies its list into an array and indexes it, so a pos outside 0 to size() -
         * 1 throws ArrayIndexOutOfBoundsException.
         */
        public int getColor2(int pos) {
            return colors2.toArray(new Integer[colors2.size()])[pos];
        }

        public float getShadowWidth(int pos) {
            return shadowWidths.toArray(new Float[shadowWidths.size()])[pos];
        }

        /**
         * The array is sized by views.size(), which equals sources.size() while the lists stay
         * aligned; the entry may be null when addEntry found no source.
         */
        public CaptureProvider getSource(int pos) {
            return sources.toArray(new CaptureProvider[views.size()])[pos];

        }

        public int getColor1(int pos) {
            return colors1.toArray(new Integer[colors1.size()])[pos];

        }

        public View getView(int pos) {
            return views.toArray(new View[views.size()])[pos];

        }

        /**
         * Gives -1 for a view that was never added; drawEffect uses that to fall back to the
         * defaults.
         */
        public int indexOfView(View v) {
            return views.indexOf(v);
        }

        protected void initLists() {
            views = new ArrayList<View>(INITIAL_CAPACITY);
            sources = new ArrayList<CaptureProvider>(INITIAL_CAPACITY);
            shadowWidths = new ArrayList<Float>(INITIAL_CAPACITY);
            colors1 = new ArrayList<Integer>(INITIAL_CAPACITY);
            colors2 = new ArrayList<Integer>(INITIAL_CAPACITY);
        }

        /**
         * The view must be present: indexOf gives -1 otherwise and remove(-1) throws
         * IndexOutOfBoundsException before any list changes.
         */
        public void removeView(View view) {
            int pos = views.indexOf(view);
            views.remove(pos);
            sources.remove(pos);
            shadowWidths.remove(pos);
            colors1.remove(pos);
            colors2.remove(pos);
            trimLists();
        }

        public void clear() {
            views.clear();
            sources.clear();
            shadowWidths.clear();
            colors1.clear();
            colors2.clear();
            trimLists();
        }

        /**
         * Unlike addEntry, the source is stored as given, so a null source stays null even when
         * the view is a CaptureProvider; pos must already exist.
         */
        public void setEntry(int pos, View view, CaptureProvider source) {
            setAllEntry(pos, view, source, DEFAULT_SHADOW_WIDTH, DEFAULT_COLOR_1,
                    DEFAULT_COLOR_2);

        }

        public void setAllEntry(int pos, View view, CaptureProvider source,
                                float shadowWidth, int color1, int color2) {
            views.set(pos, view);
            sources.set(pos, source);
            shadowWidths.set(pos, shadowWidth);
            colors1.set(pos, color1);
            colors2.set(pos, color2);
        }

        /**
         * The view must be present or set(-1, ...) throws; only the two colour lists change.
         */
        public void setColors(View view, int color1, int color2) {
            int pos = views.indexOf(view);
            colors1.set(pos, color1);
            colors2.set(pos, color2);
        }

        public void setShadowWidth(View view, float width) {
            int pos = views.indexOf(view);
            shadowWidths.set(pos, width);
        }

        public int size() {
            return views.size();
        }


    }

    /**
     * Surface that starts invisible and, once its surface exists, paints the current capture or a
     * white page, so its first frame shows a page when dispatchFrame makes it visible.
     */
    public class EffectableSurfaceView extends SurfaceView implements
            SurfaceHolder.Callback {
        private Bitmap cachedBitmap = null;

        public EffectableSurfaceView(Context context) {
            super(context);
            SurfaceHolder surface = getHolder();
            surface.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
            surface.addCallback(this);
            setVisibility(View.INVISIBLE);
        }

        /**
         * Returns cachedBitmap when set; otherwise a new RGB_565 bitmap the size of area, filled
         * white, which is not stored in cachedBitmap and so belongs to the caller.
         */
        public Bitmap getBitmap(Rect area) {
            Bitmap bitmap = cachedBitmap;
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(area.width(), area.height(),
                        Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                Paint p = new Paint();
                p.setColor(Color.WHITE);
                canvas.drawRect(new Rect(0, 0, area.width(), area.height()), p);
            }
            return bitmap;
        }

        /**
         * Called from startEffect; recycles and forgets cachedBitmap when one is held.
         */
        public void releaseBitmap() {
            if (cachedBitmap != null) {
                cachedBitmap.recycle();
                cachedBitmap = null;
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // lockCanvas returns null when the surface cannot be drawn yet; the finally block
            // posts the canvas even if drawing throws, which releases the lock.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    Bitmap bitmap = getCurrentBitmap();
                    // With no capture taken yet, a white page sized to the source's capture rect
                    // is drawn instead; this casts the outer surfaceView, which attachEffect must
                    // have set to this class.
                    if (bitmap == null) {
                        bitmap = ((EffectableSurfaceView) surfaceView).getBitmap(pageSource
                                .getCaptureRect());
                    }
                    // The background colour fills the frame where the page bitmap drawn at the
                    // origin does not cover it.
                    fillOutside(canvas, holder.getSurfaceFrame(), new Rect(0, 0,
                            bitmap.getWidth(), bitmap.getHeight()));
                    canvas.drawBitmap(bitmap, 0, 0, null);
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }

            }

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    }

    /**
     * Splits at half of entry 0's height using integer division: a height of 801 gives 400, so y
     * 399.9 truncates to 399 and counts as top half while y 400 does not.
     */
    private void updateTopHalf(float touchY) {
        int height = (viewList.getView(0).getHeight() / 2);
        if ((int) touchY < height) {
            topHalf = true;
        } else {
            topHalf = false;
        }

    }

    /**
     * Central state machine for one gesture. Status 1 captures bitmapCurrent, draws it and picks
     * or loads bitmapNext before handing off to dispatchAnim; status 2 forwards drag frames or
     * replays a stop; status 3 sorts the bitmap slots by phase and schedules the reset. Many paths
     * re-enter it after setting status to 3.
     */
    private void dispatchFrame(boolean next, int type) throws ViewerException {
        try {
            // Requires container to be a FrameLayout; the effect surface becomes visible here and
            // resetState hides it again.
            View surface = findSurfaceView((FrameLayout) container);
            if (surface != null) {
                surface.setVisibility(View.VISIBLE);
            }

            if (status == 1) {
                if (surfaceView instanceof EffectableSurfaceView) {
                    loadCurrentBitmap();
                } else {
                    loadCurrentBitmap();
                }
                // No capture yet: status stays 1 and message 1 retries on a later looper pass
                // through continueFlip.
                if (bitmapCurrent == null) {
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(1, type, 0, this));
                    }
                    return;
                }
                // Page area on the surface, offset by where the capture sits; bitmapNext is later
                // cropped to this rectangle.
                pageRect = new Rect(offsetX, offsetY, bitmapCurrent.getWidth() + offsetX,
                        offsetY + bitmapCurrent.getHeight());
                Canvas canvas = surfaceHolder.lockCanvas();
                // Surface not drawable yet: retried the same way as a missing capture.
                if (canvas == null) {
                    handler.sendMessage(handler.obtainMessage(1, type, 0, this));
                    return;
                }
                // Status moves to 2 only after the canvas is held, so a retry re-enters this
                // capture branch.
                status = 2;
                backColor = ((ViewControllerListener) pageView).getBackColor();
                // A forward turn paints the back of the flap with the previous page's colour, a
                // backward turn with the next page's.
                if (next) {
                    shadowColor = shadowColorPrev;
                } else {
                    shadowColor = shadowColorNext;
                }
                // First frame: background, the current page at its offset, and in curl mode the
                // edge shadow overlay.
                canvas.drawColor(backColor);
                canvas.drawBitmap(bitmapCurrent, offsetX, offsetY, paint);
                if (dragMode == 3) {
                    drawShadowOverlay(canvas);
                }
                surfaceHolder.unlockCanvasAndPost(canvas);

                // Turning back rotates the caches: with bitmapNext = A and bitmapCachedNext = B, A
                // becomes bitmapCachedPrev and B becomes bitmapNext, leaving bitmapCachedNext
                // empty.
                if (!next) {
                    try {
                        // The page view is asked to redraw only when no cached page can serve.
                        if (pageView instanceof XMDFView && bitmapCachedNext == null) {
                            ((XMDFView) pageView).redrawPage(next);
                        }
                        if (bitmapNext != null) {
                            bitmapCachedPrev = bitmapNext;
                            bitmapNext = null;
                        }
                        if (bitmapCachedNext != null) {
                            bitmapNext = bitmapCachedNext;
                            bitmapCachedNext = null;
                        }
                    } catch (OutOfMemoryError ex) {
                        throw new ViewerException(76426, ex);
                    }
                } else {
                    if (pageView instanceof XMDFView && bitmapNext == null) {
                        ((XMDFView) pageView).redrawPage(next);
                    }
                }

                // While animating, pages arrive through setEffectBitmap and the setEffect
                // callbacks, so nothing is loaded here, and the animation starts only on an
                // EffectableSurfaceView.
                if (animating) {
                    if (surfaceView instanceof EffectableSurfaceView) {
                        setInitialOffset(type);
                        dispatchAnim(next, type);
                    }
                } else {
                    // Not animating: capture the incoming page now. When none is available a
                    // backward turn restores the page it moved to bitmapCachedPrev, and the
                    // gesture finishes without animating.
                    if (bitmapNext == null) {
                        if (loadNextBitmap(next) == null) {
                            if (!next) {
                                bitmapNext = bitmapCachedPrev;
                                bitmapCachedPrev = null;
                            }
                            status = 3;
                            scheduleReset(type);
                            return;
                        }
                    } else if (bitmapNext.getWidth() != pageRect.width()
                            || bitmapNext.getHeight() != pageRect.height()) {
                        cropBitmapB();
                    }
                    setInitialOffset(type);
                    dispatchAnim(next, type);
                }
                // Any retry still queued is dropped, since the start has now succeeded.
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }
            } else if (status == 2) {
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }
                if (finishRequested) {
                    postUpdate(next);
                    return;
                }
                dispatchAnim(next, type);
            } else if (status == 3) {
                switch (phase) {
                    case 0:
                        // attachShadowView takes its bitmap from bitmapNext before
                        // setEffectMode(3) recycles bitmapNext and bitmapCachedNext; a pending
                        // page, if one arrived, then fills the slot chosen by turnToNext, else the
                        // pending slot is recycled and waitingBitmap set.
                        if (animating) {
                            finishPending = true;
                            attachShadowView(true);
                            setEffectMode((byte) 3);
                            if (!waitingBitmap) {
                                if (bitmapPending != null) {
                                    if (turnToNext) {
                                        bitmapCachedNext = bitmapPending;
                                    } else {
                                        bitmapNext = bitmapPending;
                                    }
                                    bitmapPending = null;
                                } else {
                                    setEffectMode((byte) 2);
                                    waitingBitmap = true;
                                }
                            } else {
                                setEffectMode((byte) 2);
                                waitingBitmap = true;
                            }
                            // Tells the capture source which direction finished and whether a new
                            // page is still awaited.
                            if (pageSource != null) {
                                pageSource.setCaptureFlags(turnToNext, waitingBitmap);
                            }
                            resumeEffect();
                        } else {
                            // Without animation, a forward turn stores a copy of bitmapCurrent in
                            // bitmapCachedNext and carries the previous colour over as the next
                            // colour; a backward turn stores it in bitmapNext with the reverse
                            // colour carry.
                            setEffectMode((byte) 3);
                            if (next) {
                                bitmapCachedNext = Bitmap.createBitmap(bitmapCurrent);
                                shadowColorNext = shadowColorPrev;
                            } else {
                                bitmapNext = Bitmap.createBitmap(bitmapCurrent);
                                shadowColorPrev = shadowColorNext;
                            }
                            if (pageSource != null) {
                                pageSource.setCaptureFlags(next, waitingBitmap);
                            }
                        }
                        break;
                    case 1:
                        // Double-page curl: bitmapNext is dropped when it is the same object as
                        // bitmapCachedNext, and bitmapCachedPrev moves into bitmapNext only when
                        // it is not already held by another slot, keeping one Bitmap from being
                        // held, and later recycled, through two slots.
                        if (doublePage && dragMode == 3) {
                            if (bitmapCachedNext != null && bitmapCachedNext.equals(bitmapNext)) {
                                bitmapNext = null;
                            }
                            if (bitmapCachedPrev != null) {
                                if (!bitmapCachedPrev.equals(bitmapNext)
                                        && !bitmapCachedPrev.equals(bitmapCachedNext)) {
                                    recycleSlot(SLOT_NEXT);
                                    bitmapNext = bitmapCachedPrev;
                                    bitmapCachedPrev = null;
                                } else {
                                    bitmapCachedPrev = null;
                                }
                            }
                        } else {
                            if (bitmapCachedPrev != null) {
                                if (bitmapCachedPrev.equals(bitmapNext)
                                        || bitmapCachedPrev.equals(bitmapCachedNext)) {
                                    bitmapCachedPrev = null;
                                }
                            }
                            // Swap back after the release swap: bitmapNext gets a copy of
                            // bitmapCurrent, made before that bitmap is recycled, and
                            // bitmapCurrent takes the old bitmapNext.
                            Bitmap tmp = bitmapNext;
                            bitmapNext = Bitmap.createBitmap(bitmapCurrent);
                            recycleSlot(SLOT_CURRENT);
                            bitmapCurrent = tmp;
                        }

                        // The overlay now shows bitmapCurrent and covers the page until
                        // updateEffect removes it.
                        if (animating) {
                            finishPending = false;
                            attachShadowView(false);
                        }
                        if (pageSource != null) {
                            pageSource.resetCapture();
                        }
                        break;
                    case 2:
                        // A cached previous page, when present, is copied into bitmapNext and
                        // bitmapCurrent takes the released page; without one, only an animating
                        // turn moves the slots, leaving bitmapNext empty for the next capture.
                        Bitmap tmp = bitmapNext;
                        if (bitmapCachedPrev != null) {
                            bitmapNext = Bitmap.createBitmap(bitmapCachedPrev);
                            if (bitmapCachedPrev.equals(bitmapCachedNext)) {
                                bitmapCachedPrev = null;
                            }
                            if (bitmapCachedNext == null) {
                                bitmapCachedNext = Bitmap.createBitmap(bitmapCurrent);
                            }
                            recycleSlot(SLOT_CURRENT);
                            bitmapCurrent = tmp;
                        } else if (animating) {
                            if (bitmapCachedNext == null) {
                                bitmapCachedNext = Bitmap.createBitmap(bitmapCurrent);

                            }
                            recycleSlot(SLOT_CURRENT);
                            bitmapCurrent = tmp;
                            bitmapNext = null;
                        }
                        if (animating) {
                            finishPending = false;
                            attachShadowView(false);
                        }
                        if (pageSource != null) {
                            pageSource.resetCapture();
                        }
                        break;
                }
                // Every phase ends the same way: redraw permission is withdrawn and the reset runs
                // now or, while animating, through message 3.
                pendingRedraw = false;
                scheduleReset(type);

            }
        } catch (OutOfMemoryError ex) {
            throw new ViewerException(76426, ex);
        }
    }

    /**
     * The runnable calls flipTo, which reads turnToNext while animating, so the direction is
     * stored before posting.
     */
    private void postUpdate(boolean isNext) {
        turnToNext = isNext;
        handler.post(updateRunnable);
    }

    /**
     * Instant turn for drag mode 1: no frame is drawn; status jumps to 3, the capture source is
     * told the direction, and everything resets at once.
     */
    private void finalizeTurn(boolean isNext, int type) {
        status = 3;
        if (animating) {
            finishPending = true;
        }
        if (pageSource != null) {
            pageSource.setCaptureFlags(isNext, waitingBitmap);
        }
        resetState(type);
    }

    /**
     * Replaces bitmapNext with its part inside pageRect. The source is recycled only after the
     * crop succeeds; on OutOfMemoryError bitmapNext still holds the uncropped bitmap.
     */
    private void cropBitmapB() throws ViewerException {
        Bitmap src = bitmapNext;
        try {
            // The crop never starts before the bitmap origin and never reaches past its far
            // edge.
            Rect crop = clampRect(pageRect, src);
            bitmapNext = Bitmap.createBitmap(src, crop.left, crop.top,
                    crop.width(), crop.height());
        } catch (OutOfMemoryError ex) {
            throw new ViewerException(76426, ex);
        }
        src.recycle();
    }

    /**
     * Pulls the left and top edges up to 0 and trims width and height so the rectangle ends inside
     * the bitmap. Example: rect (-10, 5, 790, 605) on an 800x600 bitmap keeps width 800 from left
     * 0 and trims height to 595, giving (0, 5, 800, 600).
     */
    private Rect clampRect(Rect rect, Bitmap bitmap) {
        int left = rect.left;
        int top = rect.top;
        int width = rect.width();
        int height = rect.height();
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        // Width and height are clamped to the bitmap size less left and top, so the rectangle
        // ends within the bitmap.
        if (bitmap.getWidth() - left <= width) {
            width = bitmap.getWidth() - left;
        }
        if (bitmap.getHeight() - top <= height) {
            height = bitmap.getHeight() - top;
        }
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * Lays a PageImageView holding bitmapNext (next true) or bitmapCurrent over the container,
     * with entry 0's layout params. Returns without change when that slot is empty; each call
     * creates a new view and overwrites overlayView.
     */
    private void attachShadowView(boolean next) throws ViewerException {
        if ((next && (bitmapNext == null))
                || (!next && bitmapCurrent == null)) {
            return;
        }
        if (container != null) {
            overlayView = new PageImageView(hostView.getContext());
            if (next) {
                overlayView.setBitmap(bitmapNext);
            } else {
                overlayView.setBitmap(bitmapCurrent);
            }
            overlayView.setLayoutParams(viewList.getView(0).getLayoutParams());
            container.addView(overlayView);
            resumeEffect();
        }

    }

    /**
     * Routes by action type: 4 to 7 slide, 8 to 11 curl; any other code ends the gesture by
     * re-entering dispatchFrame in status 3.
     */
    private void dispatchAnim(boolean next, int type) throws ViewerException {
        if (type >= 4 && type <= 7) {
            handleHorizontalDrag(next, type);
        } else if (type >= 8 && type <= 11) {
            handleVerticalDrag(next, type);
        } else {
            status = 3;
            dispatchFrame(next, type);
        }

    }

    /**
     * Ends a type 8 or 9 curl with no touch active once the fold is within 1% of the width of an
     * end. Left to right, with foldX 0 and width 800: type 8 finishes when pos is at most 8, type
     * 9 on a single page when pos reaches 792. State 1 maps 8 to a backward and 9 to a forward
     * turn; other states swap them.
     */
    private void checkSnap(boolean next, float pos) throws ViewerException {
        int divisor;
        int sign;
        float origin;
        if (doublePage) {
            divisor = 1;
        } else {
            divisor = 2;
        }
        if (isLeftToRight) {
            sign = -1;
            origin = 0;
        } else {
            sign = 1;
            origin = pageWidth;
        }
        int state = pageSource.getState();
        if ((int) (origin - pos) * sign <= (origin - foldX + pageWidth
                / 100.0f) && actionType == 8 && !touching) {
            // The last frame shows the incoming page in full before finishing.
            Canvas canvas = surfaceHolder.lockCanvas(surfaceRect);
            if (canvas != null) {
                canvas.drawColor(backColor);
                canvas.drawBitmap(bitmapNext, offsetX, offsetY, paint);
                drawShadowOverlay(canvas);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
            status = 3;
            if (state == 1) {
                dispatchFrame(false, actionType);
            } else {
                dispatchFrame(true, actionType);
            }

        } else if (((int) (origin - pos)) * sign >= ((divisor * pageWidth / 2) - (pageWidth) / 100.0f)
                && actionType == 9 && !touching) {
            Canvas canvas = surfaceHolder.lockCanvas(surfaceRect);
            if (canvas != null) {
                canvas.drawColor(backColor);
                canvas.drawBitmap(bitmapNext, offsetX, offsetY, paint);

                drawShadowOverlay(canvas);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
            status = 3;
            if (state == 1) {
                dispatchFrame(true, actionType);
            } else {
                dispatchFrame(false, actionType);
            }

        }
    }

    /**
     * Slide drag, run only while phase is 0. Automatic types 6 and 7 just queue message 2 while
     * status is 2 so flipTo animates them; touch types either release, when touching, based on
     * which half of the page pos lies in, or draw one drag frame at pos.
     */
    private void handleHorizontalDrag(boolean next, int type)
            throws ViewerException {
        float pos;

        if (phase != 0) {
            return;
        }
        if (!matrixReady) {
            matrixReady = !matrixReady;
            // Opaque black paint, the colour of the strip between the pages.
            paint.setARGB(0xFF, 0, 0, 0);
            pageWidth = bitmapCurrent.getWidth();
            pageHeight = bitmapCurrent.getHeight();
        }
        pos = clampPosition(0f);
        if (!isEffectReady()) {
            if (animating) {
                turnToNext = next;
            }
            if (status == 2) {
                handler.sendMessage(handler.obtainMessage(2, (int) pos, 0, this));
            }
        } else {
            // Release rules for a touch slide: type 4 left of the middle keeps the requested
            // direction and right of it turns toward isLeftToRight; type 5 right of the middle
            // keeps it and left of it turns the opposite way. A pos exactly at the middle draws a
            // frame instead.
            if (touching && pos < pageWidth * 1f / 2f && type == 4) {
                turnToNext = next;
                if (animating) {
                    handler.sendMessage(handler.obtainMessage(2,
                            (int) pos, 0, this));
                } else {
                    animateSlide(next, type, (int) pos);
                }
            } else if (touching && pos > pageWidth * 1f / 2f && type == 4) {
                turnToNext = isLeftToRight;
                if (animating) {
                    handler.sendMessage(handler.obtainMessage(2, (int) pos, 0, this));
                } else {
                    animateSlide(turnToNext, type, (int) pos);
                }
            } else if (touching && pos > pageWidth * 1f / 2f && type == 5) {
                turnToNext = next;
                if (animating) {
                    handler.sendMessage(handler.obtainMessage(2, (int) pos, 0, this));
                } else {
                    animateSlide(turnToNext, type, (int) pos);
                }
            } else if (touching && pos < pageWidth * 1f / 2f && type == 5) {
                turnToNext = !isLeftToRight;
                if (animating) {
                    handler.sendMessage(handler.obtainMessage(2, (int) pos, 0, this));
                } else {
                    animateSlide(turnToNext, type, (int) pos);
                }
            } else {
                drawSlideFrame(next, type, pos);

            }

        }

    }

    /**
     * Draws one slide frame with the page boundary at position. Type 4, width 800, margin 32,
     * position 300: bitmapCurrent's right edge sits at 300, the black strip covers 300 to 332 and
     * bitmapNext starts at 332. Type 5 puts bitmapCurrent's left edge at position and ends
     * bitmapNext 32 pixels before it. The local pageWidth and pageHeight shadow the fields.
     */
    private void drawSlideFrame(boolean next, int type, float position) {
        int pageWidth = 0;
        int pageHeight = 0;
        int deltaX;
        deltaX = 0;
        if (type == 4) {
            pageWidth = bitmapNext.getWidth();
            pageHeight = bitmapNext.getHeight();
            deltaX = foldMargin;
            scrollOffset = -1 * (pageWidth - (position));
            scrollDeltaX = scrollOffset + pageWidth + deltaX;
            // Clamped so bitmapNext never moves past the left edge of the page.
            if (scrollDeltaX <= 0) {
                scrollDeltaX = 0;
            }
        } else if (type == 5) {
            pageWidth = bitmapCurrent.getWidth();
            pageHeight = bitmapCurrent.getHeight();
            deltaX = -foldMargin;
            scrollOffset = position;
            scrollDeltaX = -pageWidth + scrollOffset + deltaX;
            if (scrollDeltaX >= 0) {
                scrollDeltaX = 0;
            }
        }
        Canvas canvas = surfaceHolder.lockCanvas();
        // No drawable surface: the frame is skipped and the offsets already computed stay.
        if (canvas == null) {
            return;
        }
        try {
            fillOutside(canvas, surfaceHolder.getSurfaceFrame(), pageRect);
            canvas.clipRect(pageRect);

            if (type == 4) {
                canvas.drawBitmap(bitmapCurrent, offsetX + scrollOffset, offsetY
                        + scrollOffsetY, paint);
                fillShadowRect(canvas, offsetX + scrollDeltaX - deltaX, offsetY
                                + scrollOffsetY, offsetX + scrollDeltaX, offsetY
                                + scrollOffsetY + pageHeight
                );
                canvas.drawBitmap(bitmapNext, offsetX + scrollDeltaX, offsetY
                        + scrollDeltaY, paint);

            } else if (type == 5) {
                canvas.drawBitmap(bitmapNext, offsetX + scrollDeltaX, offsetY
                        + scrollDeltaY, paint);
                fillShadowRect(canvas, offsetX + scrollOffset + deltaX, offsetY
                        + scrollOffsetY, offsetX + scrollOffset, offsetY
                        + scrollOffsetY + pageHeight);
                canvas.drawBitmap(bitmapCurrent, offsetX + scrollOffset, offsetY
                        + scrollOffsetY, paint);
            }
        } finally {
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Plays the rest of a slide synchronously, one frame per tenth of the width, then finishes.
     * Width 800 and pos 500 moving up draws 580, 660 and 740; the next step, 820, is clamped to
     * 800 and ends the loop. Moving down from 500 draws 420 down to 20.
     */
    private void animateSlide(boolean next, int type, int pos)
            throws ViewerException {
        int dir = (int) pageWidth / 10;
        int i;
        // Left-to-right backward and right-to-left forward move the boundary toward 0; the other
        // two cases move it toward the width.
        if (isLeftToRight) {
            if (!next) {
                i = pos - dir;
                while (i <= pageWidth && i > 0) {
                    drawSlideFrame(next, type, i);
                    i -= dir;
                    if (i > (int) pageWidth) {
                        i = (int) pageWidth;
                    }
                }
            } else {
                i = pos + dir;
                while (i <= pageWidth && i < (int) pageWidth) {
                    drawSlideFrame(next, type, i);
                    i += dir;
                    if (i > (int) pageWidth) {
                        i = (int) pageWidth;
                    }
                }
            }
        } else {
            if (next) {
                i = pos - dir;
                while (i <= pageWidth && i > 0) {
                    drawSlideFrame(next, type, i);
                    i -= dir;
                    if (i > (int) pageWidth) {
                        i = (int) pageWidth;
                    }
                }
            } else {
                i = pos + dir;
                while (i <= pageWidth && i < (int) pageWidth) {
                    drawSlideFrame(next, type, i);
                    i += dir;
                    if (i > (int) pageWidth) {
                        i = (int) pageWidth;
                    }
                }
            }
        }
        // A stop request shows bitmapNext in full and finishes with turnToNext; prepareMedia runs
        // only when pos was more than 30 pixels in from the left.
        if (finishRequested) {
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                try {
                    fillOutside(canvas, surfaceHolder.getSurfaceFrame(), pageRect);
                    canvas.clipRect(pageRect);
                    canvas.drawBitmap(bitmapNext, offsetX, offsetY, paint);
                } finally {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
            if (pos - EDGE_MARGIN > 0) {
                MediaPlayerManager.prepareMedia(hostView.getContext(), ResourceIds.MessageKey.SLIDE);
            }
            status = 3;
            dispatchFrame(turnToNext, type);
            return;

        }
        // Touch release: page callbacks may now paint into bitmapCurrent, the final page is shown
        // and the gesture finishes. In two of the four cases the slots are swapped first and phase
        // set, so finishing in dispatchFrame undoes the swap.
        if (touching) {
            pendingRedraw = true;
            if (pos < pageWidth * 1f / 2f && type == 4) {
                Canvas canvas = surfaceHolder.lockCanvas();
                if (canvas != null) {
                    try {
                        fillOutside(canvas, surfaceHolder.getSurfaceFrame(),
                                pageRect);
                        canvas.clipRect(pageRect);
                        canvas.drawBitmap(bitmapNext, offsetX, offsetY, paint);
                    } finally {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
                if (pos - EDGE_MARGIN > 0) {
                    MediaPlayerManager.prepareMedia(hostView.getContext(), ResourceIds.MessageKey.SLIDE);
                }
                status = 3;
                dispatchFrame(turnToNext, type);

            } else if (pos > pageWidth * 1f / 2f && type == 4) {
                if (!isLeftToRight) {
                    phase = 1;
                    Bitmap temp = bitmapCurrent;
                    bitmapCurrent = bitmapNext;
                    bitmapNext = temp;
                } else {
                    phase = 2;
                    Bitmap temp = bitmapCurrent;
                    bitmapCurrent = bitmapNext;
                    bitmapNext = temp;
                }

                Canvas canvas = surfaceHolder.lockCanvas();
                if (canvas != null) {
                    try {
                        fillOutside(canvas, surfaceHolder.getSurfaceFrame(),
                                pageRect);
                        canvas.clipRect(pageRect);
                        canvas.drawBitmap(bitmapNext, offsetX, offsetY, paint);
                    } finally {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }

                status = 3;
                dispatchFrame(turnToNext, type);
            } else if (pos > pageWidth * 1f / 2f && type == 5) {
                // Locks only pageRect, so unlike the other cases the area outside the page is not
                // repainted.
                Canvas canvas = surfaceHolder.lockCanvas(pageRect);
                if (canvas != null) {
                    canvas.drawBitmap(bitmapNext, offsetX, offsetY, paint);
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
                if (pos < pageWidth - EDGE_MARGIN) {
                    MediaPlayerManager.prepareMedia(hostView.getContext(), ResourceIds.MessageKey.SLIDE);
                }
                status = 3;
                dispatchFrame(turnToNext, type);

            } else if (pos < pageWidth * 1f / 2f && type == 5) {
                if (!isLeftToRight) {
                    phase = 2;
                    Bitmap temp = bitmapCurrent;
                    bitmapCurrent = bitmapNext;
                    bitmapNext = temp;
                } else {
                    phase = 1;
                    Bitmap temp = bitmapCurrent;
                    bitmapCurrent = bitmapNext;
                    bitmapNext = temp;
                }

                Canvas canvas = surfaceHolder.lockCanvas();
                if (canvas != null) {
                    try {
                        fillOutside(canvas, surfaceHolder.getSurfaceFrame(),
                                pageRect);
                        canvas.clipRect(pageRect);
                        canvas.drawBitmap(bitmapNext, offsetX, offsetY, paint);
                    } finally {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
                status = 3;
                dispatchFrame(turnToNext, type);
            }

        }
    }

    /**
     * Draws the turned-over flap of a curl frame, relying on foldX and foldOffset from
     * drawUnderPage earlier in the frame. The flap rotates about its edge by (-90 - 90 * pos /
     * span) * sign * invert degrees, span being pageWidth * divisor / 2: span 800, pos 400, left
     * to right, bottom half gives 135 degrees. Its back shows the mirrored page when invertedSide,
     * else a shadowColor fill, and its edge is faded with a DST_OUT gradient.
     */
    private void drawCurlPage(Canvas canvas, boolean next, float pos) {
        int divisor;
        if (doublePage) {
            divisor = 1;
        } else {
            divisor = 2;
        }
        int sign = isLeftToRight ? -1 : 1;
        int invert = this.topHalf ? -1 : 1;
        float originX = isLeftToRight ? 0 : pageWidth;
        float flipLeft = topHalf ? pageWidth * divisor / 2f : 0;
        float bottomY = topHalf ? 0 : pageHeight;
        float angle = (-90f - CURL_ANGLE_DEG / (pageWidth * divisor / 2f)
                * pos * 2f) * sign * invert;
        float shift = pos * sign;
        float curlX = foldX - shift;
        float flipTop = topHalf ? pageHeight : 0;

        matrix.setTranslate(offsetX + originX - foldX * sign,
                offsetY + pageHeight * invert);
        float pivotX = (originX - pos) * sign;
        matrix.postRotate(angle, offsetX + pivotX, offsetY + bottomY);
        canvas.setMatrix(matrix);

        canvas.save();
        drawFoldEdge(canvas, next, pos);
        canvas.restore();
        canvas.save();
        drawCurlShadow(canvas, next, pos);
        // Flap clip: a triangle from the fold along the top to curlX and down to foldOffset, or,
        // when foldOffset reaches past the bottom edge, a quadrilateral cut along that edge where
        // the fold line crosses it.
        Path pathMask = new Path();
        pathMask.moveTo(foldX, flipTop);
        pathMask.lineTo(curlX, flipTop);
        if ((!this.topHalf && foldOffset * invert + flipTop <= bottomY)
                || (this.topHalf && foldOffset * invert + flipTop > bottomY)) {
            pathMask.lineTo(foldX, foldOffset * invert + flipTop);
        } else {
            pathMask.lineTo((bottomY - flipTop) / -(foldOffset * invert)
                    * (curlX - foldX) + curlX, bottomY);
            pathMask.lineTo(foldX, bottomY);
        }

        canvas.restore();
        canvas.save();
        canvas.clipPath(pathMask);

        paint.setDither(true);
        float shadowStart = foldX - shift - CURL_SHADOW_WIDTH;
        float maskStart;
        // In each branch maskStart becomes either max(foldX, foldX - shift - 25) or min(foldX,
        // foldX - shift + 25), the edge of the gradient band next to the fold.
        if (invertedSide) {
            if (doublePage) {
                // Double page: rotate 180 degrees about the page centre and, when turning from the
                // right, shift by half the width so the far half of bitmapNext lands on the flap
                // back; the transforms are undone in reverse order.
                canvas.rotate(180, pageWidth / 2f, pageHeight / 2f);
                if (!fromLeft) {
                    canvas.translate(pageWidth / 2f, 0);
                }
                canvas.drawBitmap(bitmapNext, 0, 0, paint);
                if (!fromLeft) {
                    canvas.translate(-pageWidth / 2f, 0);
                    maskStart = foldX;
                    float maskEnd = maskStart - shift + CURL_SHADOW_WIDTH;
                    if (!(maskEnd > maskStart)) {
                        maskStart = maskEnd;
                    }
                } else {
                    maskStart = shadowStart < foldX ? foldX : shadowStart;
                }
                canvas.rotate(-180, pageWidth / 2f, pageHeight / 2f);

            } else {
                // Single page: rotate 180 degrees and mirror horizontally, so the page drawn at
                // -width appears reversed on the flap like the back of a sheet.
                canvas.rotate(180, pageWidth / 2f, pageHeight / 2f);
                canvas.scale(-1, 1);
                if (next) {
                    canvas.drawBitmap(bitmapCurrent, -bitmapCurrent.getWidth(), 0,
                            paint);
                } else {
                    canvas.drawBitmap(bitmapNext, -bitmapNext.getWidth(), 0, paint);
                }

                if (isLeftToRight) {
                    maskStart = shadowStart < foldX ? foldX : shadowStart;
                } else {
                    maskStart = foldX;
                    float maskEnd = maskStart - shift + CURL_SHADOW_WIDTH;
                    if (!(maskEnd > maskStart)) {
                        maskStart = maskEnd;
                    }
                }
                canvas.scale(-1, 1);
                canvas.rotate(-180, pageWidth / 2f, pageHeight / 2f);
            }
        } else {
            // Flat back: fill the flap with shadowColor, then clear the paint and re-enable
            // dither.
            paint.setColor(shadowColor);
            canvas.drawRect(0, 0, pageWidth, pageHeight, paint);
            paint.reset();
            paint.setDither(true);
            if (isLeftToRight) {
                maskStart = shadowStart < foldX ? foldX : shadowStart;
            } else {
                maskStart = foldX;
                float maskEnd = maskStart - shift + CURL_SHADOW_WIDTH;
                if (!(maskEnd > maskStart)) {
                    maskStart = maskEnd;
                }
            }
        }
        Path mask2 = new Path();
        mask2.moveTo(maskStart, flipTop);
        mask2.lineTo(curlX, flipTop);
        mask2.lineTo(foldX, flipTop + foldOffset * invert);

        canvas.restore();
        canvas.save();
        canvas.clipRect(0, 0, pageWidth, pageHeight);
        canvas.clipPath(mask2);
        // The gradient gets its own matrix, rotated by (-225 - 45 * pos / span) * sign * invert
        // degrees about the same pivot as the flap.
        matrix.setTranslate(offsetX + pageWidth - pageHeight * 2.0f - shift,
                offsetY + pageHeight * invert);
        matrix.postRotate((-225.0f - CURL_ANGLE_DEG / (pageWidth * divisor / 2f)
                * pos) * sign * invert, offsetX + pivotX, offsetY + bottomY);
        canvas.setMatrix(matrix);
        LinearGradient gradCurl2;
        // Both branches erase with DST_OUT, where only the ramp's alpha counts: (96, 128, 255)
        // gives 127 stops losing one alpha per stop down to the floor of 1, (96, 0, 255) gives 255
        // stops losing one every 3.
        if (invertedSide) {
            int[] gradientColors2 = makeGradientColors(96, 128, 255);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            gradCurl2 = new LinearGradient(0f, flipTop,
                    0, flipTop + CURL_SHADOW_WIDTH * invert, gradientColors2,
                    null, Shader.TileMode.CLAMP);
        } else {
            int[] gradientColors2 = makeGradientColors(96, 0, 255);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            gradCurl2 = new LinearGradient(0f, flipTop,
                    0, flipTop + CURL_SHADOW_WIDTH * invert, gradientColors2,
                    null, Shader.TileMode.CLAMP);
        }
        paint.setDither(true);
        paint.setShader(gradCurl2);
        // Rectangle sizes are in the rotated space; a page shorter than entry 0's view gets a band
        // that also reaches back past the origin.
        if (isLeftToRight) {
            if (pageHeight < viewList.getView(0).getHeight()) {
                canvas.drawRect(-pageHeight * 2, -flipLeft, 4 * pageHeight, pageWidth * divisor / 2f + flipLeft, paint);
            } else {
                canvas.drawRect(0, flipLeft, pageHeight * 3, pageWidth * divisor / 2f + flipLeft, paint);
            }
        } else if (pageHeight < viewList.getView(0).getHeight()) {
            canvas.drawRect(0, -flipLeft, pageHeight * 2, pageWidth * divisor / 2f + flipLeft, paint);
        } else {
            canvas.drawRect(0, flipLeft, pageHeight * 2, pageWidth * divisor / 2f + flipLeft, paint);
        }
        paint.setShader(null);

        canvas.restore();
        paint.reset();
    }

    /**
     * Fades the flap edge with three DST_OUT gradient shapes: one along the fold, one across the
     * flap toward curlX, and a thin strip beside the top edge whose depth grows with pos. Each is
     * clipped to pageRect in surface coordinates by switching to an identity matrix, then drawn in
     * the curl matrix that drawCurlPage left in the field.
     */
    private void drawCurlShadow(Canvas canvas, boolean next, float pos) {
        int sign = isLeftToRight ? -1 : 1;
        int invert = this.topHalf ? -1 : 1;
        float flipTop = topHalf ? pageHeight : 0;
        float shift = pos * sign;
        float curlX = foldX - shift;
        float shadowStart = 0.1f * pos * sign;
        float insetY = foldOffset * -0.1f;
        paint.setDither(true);
        // (32, 32, 255) gives 223 stops losing one alpha every 7 stops, and (128, 0, 64) gives 64
        // stops going from alpha 128 down by one per stop to 65.
        int[] gradientColors9a = makeGradientColors(32, 32, 255);
        int[] gradientColors9b = makeGradientColors(128, 0, 64);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        Matrix prev = new Matrix();
        prev.setRotate(0);
        canvas.setMatrix(prev);
        canvas.save();
        canvas.clipRect(pageRect);
        canvas.setMatrix(matrix);

        Path backside = new Path();
        backside.moveTo(foldX, flipTop);
        backside.lineTo(foldX, foldOffset * invert + flipTop);
        backside.lineTo(foldX + shadowStart, (foldOffset - insetY) * invert + flipTop);
        float doubleShadow = shadowStart * 2;
        float bottomY = 2 * insetY * invert + flipTop;
        backside.lineTo(foldX + doubleShadow, bottomY);

        LinearGradient gradient1 = new LinearGradient(foldX,
                flipTop + (foldOffset - insetY) * 0.5f * invert,
                foldX + doubleShadow,
                flipTop + (foldOffset - insetY) * 0.5f * invert,
                gradientColors9a, null, Shader.TileMode.CLAMP);
        paint.setShader(gradient1);
        canvas.clipPath(backside, Region.Op.INTERSECT);
        canvas.drawPath(backside, paint);
        paint.setShader(null);
        canvas.restore();

        prev.setRotate(0);
        canvas.setMatrix(prev);
        canvas.save();
        canvas.clipRect(pageRect);
        canvas.setMatrix(matrix);
        backside = new Path();
        backside.moveTo(foldX, flipTop);
        backside.lineTo(curlX, flipTop);
        float curlInner = curlX - shadowStart;
        backside.lineTo(curlInner, insetY * invert + flipTop);
        backside.lineTo(foldX + doubleShadow, bottomY);

        LinearGradient gradient2 = new LinearGradient(curlInner * 0.5f, flipTop,
                curlInner * 0.5f, bottomY,
                gradientColors9a, null, Shader.TileMode.CLAMP);
        paint.setShader(gradient2);
        canvas.clipPath(backside, Region.Op.INTERSECT);
        canvas.drawPath(backside, paint);
        paint.setShader(null);
        canvas.restore();

        prev.setRotate(0);
        canvas.setMatrix(prev);
        canvas.save();
        canvas.clipRect(pageRect);
        canvas.setMatrix(matrix);
        backside = new Path();
        backside.moveTo(foldX - shift / 7, invert * -2 + flipTop);
        backside.lineTo(curlX, invert * -2 + flipTop);
        backside.lineTo(curlX, (-2 - pos / 30f) * invert + flipTop);
        backside.lineTo(foldX - shift / 6, flipTop + (-2 - pos / 10f) * invert);

        LinearGradient gradient3 = new LinearGradient(0, invert * 2,
                CURL_SHADOW_WIDTH, -pos / 10f * invert, gradientColors9b, null,
                Shader.TileMode.CLAMP);

        paint.setShader(gradient3);
        canvas.clipPath(backside, Region.Op.INTERSECT);
        canvas.drawPath(backside, paint);
        paint.setShader(null);
        canvas.restore();

        paint.reset();
    }

    /**
     * Bottom layer of a curl frame: the page that stays put, bitmapCurrent for a forward turn and
     * bitmapNext otherwise, drawn untransformed.
     */
    private void drawBackPage(Canvas canvas, boolean next) {
        if (next) {
            canvas.drawBitmap(bitmapCurrent, offsetX, offsetY, null);
        } else {
            canvas.drawBitmap(bitmapNext, offsetX, offsetY, null);
        }
        paint.reset();
    }

    /**
     * Plays out a released curl synchronously: pos steps by pageWidth * divisor /
     * DeviceDisplayUtil.getModelTier() toward the far end (forward) or 0 (backward), drawing one
     * frame per step, then shows the resulting page and finishes in status 3. end records whether
     * the release was far enough from the edge to call prepareMedia afterwards.
     */
    private void animateCurlRelease(boolean next, int pos)
            throws ViewerException {
        int divisor;
        if (doublePage) {
            divisor = 1;
        } else {
            divisor = 2;
        }
        float originX = isLeftToRight ? 0 : pageWidth;
        // Integer step size: if getModelTier() returned 10, a single 800-pixel page (divisor 2)
        // would advance 160 pixels per frame.
        int offset = ((int) pageWidth) * divisor / DeviceDisplayUtil.getModelTier();

        // Automatic types call prepareMedia up front; touch types do so at the end when end is
        // set.
        if (!isEffectReady()) {
            MediaPlayerManager.prepareMedia(hostView.getContext(), ResourceIds.MessageKey.CURL);
        }
        boolean end = false;
        if (doublePage) {
            if (pendingNext) {
                // Double-page forward: end is set when released more than 30 pixels short of the
                // middle, then frames run from pos plus one step while below half the width.
                if (pos < (pageWidth / 2f) - (EDGE_MARGIN)) {
                    end = true;
                }
                for (pos += offset; pos <= pageWidth * divisor / 2f
                        && pos < (int) pageWidth * divisor / 2;
                     pos += offset) {
                    dragX = pos;
                    drawFrameAt(true, pos);
                }
            } else {
                // Double-page backward: end is set when pos exceeds 30, and frames run down while
                // pos stays above 0.
                end = pos - EDGE_MARGIN > 0;
                pos -= offset;
                while (pos <= pageWidth * divisor / 2f && pos > 0) {
                    dragX = pos;
                    drawFrameAt(false, pos);
                    pos -= offset;
                    if (pos > (int) pageWidth * divisor / 2) {
                        pos = (int) pageWidth * divisor / 2;
                    }
                }
            }
            Canvas canvas = surfaceHolder.lockCanvas(surfaceRect);
            if (canvas != null) {
                canvas.drawColor(backColor);
                if (pendingNext) {
                    canvas.drawBitmap(bitmapNext, offsetX, offsetY, paint);
                } else {
                    canvas.drawBitmap(bitmapCurrent, offsetX, offsetY, paint);
                }
                drawShadowOverlay(canvas);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
            // Reset for the next double-page gesture, which defaults to forward.
            pendingNext = true;
        } else {
            if (next) {
                // Single-page forward: end is set when released more than 30 pixels short of the
                // width, and pos is clamped to the width so the last step ends the loop.
                end = pos < pageWidth - EDGE_MARGIN;
                pos += offset;
                while (pos <= pageWidth * divisor / 2f
                        && pos < (int) pageWidth * divisor / 2) {
                    dragX = pos;
                    drawFrameAt(next, pos);
                    pos += offset;
                    if (pos > (int) pageWidth * divisor / 2) {
                        pos = (int) pageWidth * divisor / 2;
                    }
                }
                Canvas canvas = surfaceHolder.lockCanvas(surfaceRect);
                if (canvas != null) {
                    canvas.drawColor(backColor);
                    canvas.drawBitmap(bitmapNext, offsetX, offsetY, paint);
                    drawShadowOverlay(canvas);
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }

            } else {
                end = pos - 90 > 0;
                pos -= offset;
                while (pos <= pageWidth * divisor / 2f
                        && pos > ((int) originX) - ((int) originX) * divisor / 2) {
                    dragX = pos;
                    drawFrameAt(next, pos);
                    pos -= offset;
                    if (pos > (int) pageWidth * divisor / 2) {
                        pos = (int) pageWidth * divisor / 2;
                    }
                }
                Canvas canvas = surfaceHolder.lockCanvas(surfaceRect);
                if (canvas != null) {
                    canvas.drawColor(backColor);
                    canvas.drawBitmap(bitmapNext, offsetX, offsetY, paint);
                    drawShadowOverlay(canvas);
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }

            }
        }
        // The final prepareMedia fires only for a touch curl with no slot swap and end set.
        if (phase == 0 && end && isEffectReady()) {
            MediaPlayerManager.prepareMedia(hostView.getContext(), ResourceIds.MessageKey.CURL);
        }
        status = 3;
        dispatchFrame(next, actionType);


    }




    /**
     * Paints the light grey edge of the turned page: the flap outline grown by 2 pixels and
     * extended 6 pixels down the fold, or cut at the bottom edge when foldOffset reaches past it.
     * The clip it sets is undone by the restore around it in drawCurlPage.
     */
    private void drawFoldEdge(Canvas canvas, boolean sideRight, float pos) {
        float flipTop;
        int sign = isLeftToRight ? -1 : 1;
        int invert = this.topHalf ? -1 : 1;
        float mCurlRadius = foldX - (pos + 2) * sign;
        if (topHalf) {
            flipTop = pageHeight;
        } else {
            flipTop = 0;
        }
        float topEdge = flipTop - (invert * 2);
        float bottomEdge = ((topHalf ? 0 : pageHeight) + (invert * 2));
        Path sideDraw = new Path();
        sideDraw.moveTo(foldX + (sign * 2), topEdge);
        sideDraw.lineTo(mCurlRadius, topEdge);
        if ((!topHalf && (topHalf ? pageHeight : 0) + (foldOffset * invert) <=
                bottomEdge)
                || (topHalf && (topHalf ? pageHeight : 0) + (foldOffset * invert) >
                bottomEdge)) {
            sideDraw.lineTo(foldX + (sign * 2), topEdge + (foldOffset + 6) * invert);

        } else {
            sideDraw.lineTo(mCurlRadius + (((bottomEdge - topEdge) / -(foldOffset * invert)) *
                            (mCurlRadius - (foldX + (sign * 2)))),
                    bottomEdge);
            sideDraw.lineTo(foldX + (sign * 2), bottomEdge);
        }
        canvas.clipPath(sideDraw);
        paint.setARGB(0xff, 0xe0, 0xe0, 0xe0);
        canvas.drawPath(sideDraw, paint);
        paint.reset();
    }

    /**
     * Draws the revealed page and the shadow the flap casts on it, and computes foldX and
     * foldOffset for the rest of the frame. foldOffset = tan(pos * 45 / span + 45 degrees) * pos:
     * with span 800 and pos 400 the angle is 67.5 degrees, tan is about 2.414, so the fold reaches
     * about 966 pixels; pos 0 gives 0.
     */
    private void drawUnderPage(Canvas canvas, boolean next, float position) {
        int divisor;
        if (doublePage) divisor = 1;
        else divisor = 2;
        int sign = isLeftToRight ? -1 : 1;
        int invert = this.topHalf ? -1 : 1;
        float originX = isLeftToRight ? 0 : pageWidth;
        float bottomY = (topHalf ? 0 : pageHeight);
        float clipTop = (topHalf ? pageHeight / -2f : 0);
        // 0 for left to right; for right to left the page width times divisor / 2, that is the
        // full width on a single page and half of it on a double page.
        foldX = originX * divisor / 2f;

        float invTangentVal = position * CURL_ANGLE_DEG /
                (pageWidth * divisor / 2f) + CURL_ANGLE_DEG;
        foldOffset = (float) Math.tan(invTangentVal * (Math.PI / 180)) * position;
        canvas.save();
        // Rotated clip holding the revealed area; prev keeps that matrix while the page is drawn
        // under an identity matrix clipped to both areas, and it is reinstated for the cast
        // shadow.
        matrix.setTranslate(offsetX + (originX - foldX - position) * sign,
                offsetY + (pageHeight * invert));
        matrix.postRotate((-135f - CURL_ANGLE_DEG / (pageWidth * divisor / 2f) * position)
                        * sign * invert,
                offsetX + (originX - position) * sign,
                offsetY + bottomY);
        canvas.setMatrix(matrix);
        canvas.clipRect(0, clipTop, pageWidth * divisor / 2f, pageHeight * 2);

        Matrix prev = new Matrix(matrix);

        // This leaves the shared matrix field as identity; drawCurlPage sets it again before using
        // it.
        matrix.setRotate(0);
        canvas.setMatrix(matrix);
        Rect clip = pageRect;
        canvas.clipRect(clip, Region.Op.INTERSECT);
        if (next) {
            canvas.drawBitmap(bitmapNext, offsetX, offsetY, null);
        } else {
            canvas.drawBitmap(bitmapCurrent, offsetX, offsetY, null);
        }

        canvas.restore();
        canvas.save();
        drawShadowOverlay(canvas);
        canvas.restore();
        canvas.save();
        canvas.clipRect(pageRect);
        canvas.setMatrix(prev);
        canvas.clipRect(0, clipTop, pageWidth * divisor / 2f, pageHeight * 2, Region.Op.INTERSECT);
        // The cast shadow narrows as the curl travels: 150 pixels at pos 0, 87.5 halfway, 25 at
        // pos equal to the span.
        float gradientWidth = 150f - 125f * position / (pageWidth * divisor / 2f);

        int[] gradientColors = makeGradientColors(48, 64, 255);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        if (isLeftToRight) {
            LinearGradient gradShad = new LinearGradient(0, 0, gradientWidth, 0, gradientColors,
                    null, Shader.TileMode.CLAMP);
            paint.setShader(gradShad);
            paint.setDither(true);
            canvas.drawRect(0, clipTop, gradientWidth, pageHeight * 3 / 2, paint);
        } else {
            LinearGradient gradShad = new LinearGradient(pageWidth * divisor / 2f, 0,
                    pageWidth * divisor / 2f - gradientWidth,
                    0, gradientColors,
                    null, Shader.TileMode.CLAMP);
            paint.setShader(gradShad);
            paint.setDither(true);
            canvas.drawRect(pageWidth * divisor / 2f - gradientWidth,
                    clipTop, pageWidth * divisor / 2f, pageHeight * 2, paint);

        }
        paint.setShader(null);
        canvas.restore();
        paint.reset();
    }

    /**
     * Draws one curl frame in a fixed order: static back page, revealed page with shadow (which
     * sets foldX and foldOffset), then the flap. When not animating it then checks whether the
     * curl has reached an end.
     */
    private void drawFrameAt(boolean next, float pos) throws ViewerException {
        // The skip test compares the raw pos with lastX, which holds the zoom-adjusted value of
        // the previous frame.
        if ((int) lastX == (int) pos) {
            return;
        }
        pos = DeviceDisplayUtil.adjustZoomScale(pos, next, doublePage,
                pageSource.getCaptureScale(), hostView.getContext());

        Canvas canvas = surfaceHolder.lockCanvas(surfaceRect);
        if (canvas != null) {
            canvas.drawColor(backColor);

            // A double page always draws as a forward turn; a single page follows next.
            if (doublePage) {
                drawBackPage(canvas, true);
                drawUnderPage(canvas, true, pos);
                drawCurlPage(canvas, true, pos);
            } else {
                drawBackPage(canvas, next);
                drawUnderPage(canvas, next, pos);
                drawCurlPage(canvas, next, pos);
            }
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
        updateAnimCounter();
        lastX = pos;
        if (!animating) {
            checkSnap(next, pos);
        }
    }

    /**
     * Curl drag, run only in phase 0, reading the page size on its first frame. The touch x is
     * remapped: t = tan(45 - 45 * pos / width degrees) and pos becomes ((t * pos) squared + pos
     * squared) / pos, or divided by 2 * pos on a double page. Width 800, pos 400: t is about
     * 0.414, giving about 468.6. Pos 0 gives NaN, which keeps 0.
     */
    private void handleVerticalDrag(boolean next, int type)
            throws ViewerException {
        int divisor = 1;
        float pos;

        if (phase != 0) {
            return;
        }
        if (!matrixReady) {
            matrix = new Matrix();
            matrixReady = !matrixReady;
            pageWidth = bitmapCurrent.getWidth();
            pageHeight = bitmapCurrent.getHeight();

        }
        // On a double page the swipe side decides the reading direction for the whole curl.
        if (doublePage && !fromLeft) {
            isLeftToRight = false;
        } else if (doublePage && fromLeft) {
            isLeftToRight = true;
        }
        pos = clampPosition(0f);
        double tangent = Math.tan((-45.0f * pos / pageWidth + CURL_ANGLE_DEG) * (Math.PI / 180));
        double divider = pos;
        double rise = tangent * divider;
        double sum;
        if (doublePage) {
            sum = rise * rise + pos * pos;
            divider = 2.0f * pos;
        } else {
            sum = rise * rise + pos * pos;
        }
        float pos2 = (float) (sum / divider);
        if (!Float.isNaN(pos2)) {
            pos = pos2;
        }
        if (doublePage) {
            divisor = 1;
        } else {
            divisor = 2;
        }

        // While touching, later page callbacks may paint straight into bitmapCurrent.
        if (touching) {
            pendingRedraw = true;
        }
        if (!isEffectReady()) {
            if (animating) {
                turnToNext = next;
            }
            if (status == 2) {
                handler.sendMessage(handler.obtainMessage(2, (int) pos, 0, this));
            }
        } else {
            // Release threshold is a quarter of width * divisor (400 on a single 800-pixel page,
            // 200 on a double one). Type 8 above it and type 9 at or above it swap the slots with
            // phase 2 and next true when the reading direction calls for it; the other sides do
            // the mirror with phase 1 and next false, where double pages only clear pendingNext.
            // Each then replays through message 2 while animating or plays at once.
            if (touching && pos > pageWidth * (divisor) / 4f && type == 8) {

                if (isLeftToRight) {
                    phase = 2;
                    Bitmap temp = bitmapCurrent;
                    bitmapCurrent = bitmapNext;
                    bitmapNext = temp;
                    next = true;
                }
                if (animating) {
                    turnToNext = next;
                    handler.sendMessage(handler.obtainMessage(2, (int) pos, 0, this));
                } else {
                    animateCurlRelease(next, (int) pos);
                }

            } else if (touching && pos <= pageWidth * (divisor) / 4f && type == 8) {
                if (!isLeftToRight) {
                    phase = 1;
                    if (doublePage) {
                        pendingNext = false;
                    } else {
                        Bitmap temp = bitmapCurrent;
                        bitmapCurrent = bitmapNext;
                        bitmapNext = temp;
                    }
                    next = false;
                }
                if (animating) {
                    turnToNext = next;
                    handler.sendMessage(handler.obtainMessage(2, (int) pos, 0, this));
                } else {
                    animateCurlRelease(next, (int) pos);
                }
            } else if (touching && pos < pageWidth * (divisor) / 4f && type == 9) {
                if (isLeftToRight) {
                    phase = 1;
                    if (doublePage) {
                        pendingNext = false;
                    } else {
                        Bitmap temp = bitmapCurrent;
                        bitmapCurrent = bitmapNext;
                        bitmapNext = temp;
                    }
                    next = false;
                }
                if (animating) {
                    turnToNext = next;
                    handler.sendMessage(handler.obtainMessage(2, (int) pos, 0, this));
                } else {
                    animateCurlRelease(next, (int) pos);
                }

            } else if (touching && pos >= pageWidth * (divisor) / 4f && type == 9) {
                if (!isLeftToRight) {
                    phase = 2;
                    Bitmap temp = bitmapCurrent;
                    bitmapCurrent = bitmapNext;
                    bitmapNext = temp;
                    next = true;
                }
                if (animating) {
                    turnToNext = next;
                    handler.sendMessage(handler.obtainMessage(2, (int) pos, 0, this));
                } else {
                    animateCurlRelease(next, (int) pos);
                }
            } else {
                drawFrameAt(next, pos);

            }


        }

    }


    /**
     * Automatic slide, one frame per recursive call until the new page is in place. Speed follows
     * the fraction covered, position = |100 * (pos - scrollDeltaX) / pos|: below 40 or from 60 to
     * 95 the step is 8 * width / 50, from 40 to 60 it is 16 times, from 95 on once. Type 7 on
     * width 800 starts at position 0 and moves 128 pixels.
     */
    private void animateScroll(boolean next, int type) throws ViewerException {
        float pos = 0;
        int pageWidth = 0;
        int pageHeight = 0;
        int deltaX;
        boolean end = false;
        deltaX = 0;
        if (type == 7) {
            pageWidth = bitmapNext.getWidth();
            pageHeight = bitmapNext.getHeight();
            deltaX = -foldMargin;
            int dir = (pageWidth) / 50;
            int reference = pageWidth * -1;
            pos = reference;

            float position = Math.abs((100) / (pos / (pos - scrollDeltaX)));
            if (position >= (100 - 5)) {
                scrollOffset += dir;
            } else if ((position >= 0 && position < 40)
                    || (position >= 40 + 20 && position < 100 - 5)) {
                scrollOffset += dir * 8;
            } else if (position >= 40 && position < 40 + 20) {
                scrollOffset += dir * 16;
            }

            scrollDeltaX = reference + scrollOffset + deltaX;
            // Also ends when scrollOffset is still 0, which happens when the width is under 50 and
            // the step is 0.
            if (scrollDeltaX >= 0 || scrollOffset == 0) {
                scrollDeltaX = 0;
                end = true;
            }
        } else if (type == 6) {
            pageWidth = bitmapCurrent.getWidth();
            pageHeight = bitmapCurrent.getHeight();
            deltaX = foldMargin;
            pos = pageWidth;
            int dir = (pageWidth) / 50;
            int reference = 0;
            float position = Math.abs((100) / (pos / (pos - scrollDeltaX)));
            if (position >= (100 - 5)) {
                scrollOffset -= dir;
            } else if ((position >= 0 && position < 40)
                    || (position >= 40 + 20 && position < 100 - 5)) {
                scrollOffset -= dir * 8;
            } else if (position >= 40 && position < 40 + 20) {
                scrollOffset -= dir * 16;
            }

            scrollDeltaX = pos + scrollOffset + reference + deltaX;
            if (scrollDeltaX <= 0 || scrollOffset == 0) {
                scrollDeltaX = 0;
                end = true;
            }
        }
        if (showHint) {
            MediaPlayerManager.prepareMedia(hostView.getContext(), ResourceIds.MessageKey.SLIDE);
            showHint = false;
        }
        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            try {

                fillOutside(canvas, surfaceHolder.getSurfaceFrame(), pageRect);
                canvas.clipRect(pageRect);
                if (type == 7) {
                    canvas.drawBitmap(bitmapNext, offsetX + scrollDeltaX, offsetY
                            + scrollDeltaY, paint);
                    fillShadowRect(canvas, offsetX + scrollOffset + deltaX, offsetY
                            + scrollOffsetY, offsetX + scrollOffset, offsetY
                            + scrollOffsetY + pageHeight);
                    canvas.drawBitmap(bitmapCurrent, offsetX + scrollOffset, offsetY
                            + scrollOffsetY, paint);
                } else if (type == 6) {
                    canvas.drawBitmap(bitmapCurrent, offsetX + scrollOffset, offsetY
                            + scrollOffsetY, paint);
                    fillShadowRect(canvas, offsetX + scrollDeltaX - deltaX, offsetY
                                    + scrollOffsetY, offsetX + scrollDeltaX, offsetY
                                    + scrollOffsetY + pageHeight
                    );
                    canvas.drawBitmap(bitmapNext, offsetX + scrollDeltaX, offsetY
                            + scrollDeltaY, paint);
                }

            } finally {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
        // Each unfinished frame recurses, so a slide adds one stack frame per drawn frame.
        if (end) {
            status = 3;
            dispatchFrame(next, type);
        } else {
            animateScroll(next, type);
        }

    }

    /**
     * Integer.toHexString(0xFF000000) is ff000000, so the strip is opaque black; the paint is set
     * back to opaque black afterwards for the page bitmaps.
     */
    private void fillShadowRect(Canvas canvas, float left,
                                float top, float right,
                                float bottom) {
        String hex = Integer.toHexString(0xFF000000);
        int a = Integer.valueOf(hex.substring(0, 2), 16).intValue();
        int r = Integer.valueOf(hex.substring(2, 4), 16).intValue();
        int g = Integer.valueOf(hex.substring(4, 6), 16).intValue();
        int b = Integer.valueOf(hex.substring(6, 8), 16).intValue();

        paint.setARGB(a, r, g, b);
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setARGB(0xFF, 0, 0, 0);
    }

    /**
     * Counts curl frames after a reset on an EffectableSurfaceView: the first moves callbackState
     * to 1, the second sends handler message 4 and sets 2, after which nothing more is sent until
     * resetAll sets 0.
     */
    private void updateAnimCounter() {
        if (surfaceView instanceof EffectableSurfaceView) {
            if (callbackState == 0) {
                callbackState = 1;
            } else if (callbackState == 1) {
                handler.sendMessage(handler.obtainMessage(4, 0, 0, this));
                callbackState = 2;
            }
        }
    }

    /**
     * Builds a ramp of |maskColor - maskAlpha| greys starting at maskAlpha and rising by one per
     * stop. Example (48, 64, 255): 191 stops, step round(191 / 48) = 4, so alpha is 48 for the
     * first four, 47 for the next four, and grey runs 64 to 254. Equal arguments give an empty
     * array.
     */
    private int[] makeGradientColors(int layers, int maskAlpha, int maskColor) {
        int sign = Math.abs(maskColor - maskAlpha);
        int[] gradientColors = new int[sign];
        int step = Math.round((float) sign / layers);
        // alpha starts at "layers" and drops by one every "step" entries, never below 1
        for (int i = 0, srsAlpha = layers, tA = 0; i < sign; i++, tA++) {
            if (tA == step) {
                srsAlpha--;
                tA = 0;
                if (srsAlpha <= 1) {
                    srsAlpha = 1;
                }
            }
            gradientColors[i] = Color.argb(srsAlpha, maskAlpha + i, maskAlpha + i,
                    maskAlpha + i);
        }
        return gradientColors;
    }

    /**
     * Captures the incoming page for direction next and crops it to pageRect. Returns null,
     * leaving bitmapNext null, when the source has no capture; dispatchFrame then finishes the
     * gesture without animating.
     */
    private Bitmap loadNextBitmap(boolean next) throws ViewerException {
        Bitmap capture = pageSource.getCaptureWithFlag(next);
        if (capture != null) {
            try {
                Rect rect = clampRect(pageRect, capture);
                bitmapNext = Bitmap.createBitmap(capture, rect.left,
                        rect.top, rect.width(), rect.height());
            } catch (OutOfMemoryError ex) {
                throw new ViewerException(76426, ex);
            }
        } else {
            bitmapNext = null;
        }

        return bitmapNext;
    }

    /**
     * Captures the page on screen into bitmapCurrent and records its position in offsetX/offsetY.
     * An HtmlWebView host uses the capture object itself; other hosts get a cropped bitmap,
     * widened on double pages: capture bounds (0, 0, 400, 600) become (0, 0, 800, 600) when
     * fromLeft, a visible rect (400, 0, 800, 600) becomes (0, 0, 800, 600) otherwise. An empty
     * rect or recycled capture leaves bitmapCurrent null.
     */
    private void loadCurrentBitmap() throws ViewerException {
        if (pageSource != null) {
            Bitmap capture = pageSource.getCapture();
            if (capture != null) {
                Rect r = pageSource.getCaptureRect();
                if (hostView instanceof HtmlWebView) {
                    bitmapCurrent = capture;
                } else {
                    if (doublePage) {
                        if (fromLeft) {
                            r = pageSource.getCaptureBounds();
                            r.set(r.left, r.top, r.right + r.width(), r.bottom);
                        } else {
                            r = pageSource.getVisibleRect();
                            r.set(r.left - r.width(), r.top, r.right, r.bottom);
                        }
                    }
                    if (!capture.isRecycled()) {
                        try {
                            r = clampRect(r, capture);
                            if (r.width() > 0 && r.height() > 0) {
                                bitmapCurrent = Bitmap.createBitmap(capture, r.left, r.top,
                                        r.width(), r.height());
                            } else {
                                bitmapCurrent = null;
                            }
                        } catch (OutOfMemoryError ex) {
                            throw new ViewerException(76426, ex);
                        }
                    } else {
                        bitmapCurrent = null;
                    }
                }
                offsetX = r.left;
                offsetY = r.top;
                return;
            }
        }
        bitmapCurrent = null;
    }

    /**
     * Allocates the drawing helpers and the handler, registers the lifecycle callback, and makes
     * the white placeholder that setEffectDirection scales up when an animating turn has no page
     * yet.
     */
    private void init() {
        status = 1;

        matrix = new Matrix();
        offscreenCanvas = new Canvas();
        paint = new Paint();
        handler = new EffectHandler();
        viewList = new ViewList();
        pageSource = null;
        surfaceView = null;

        wakeLock = ActivityCallbacks.createCallback();

        // 1x1 white bitmap, scaled up as a blank page placeholder
        blankBitmap = Bitmap.createBitmap(new int[]{0xFFFFFFFF}, 1, 1,
                Bitmap.Config.RGB_565);
    }

    /**
     * Reads the current rate from a BaseWebView host, 0 for any other host.
     */
    private int getPosition() {
        int val = 0;
        if (hostView instanceof BaseWebView) {
            val = ((BaseWebView) hostView).getCurrentRate();
        }

        return val;
    }

    /**
     * Plays out a release at pos: queued replays are dropped so only this one runs, the direction
     * is turnToNext while animating or turnLeft otherwise, and drag mode 3 plays the curl while
     * mode 2 finishes a touch slide or runs an automatic scroll. Mode 1 does nothing here.
     */
    private void flipTo(int pos) throws ViewerException {
        boolean next;
        if (handler.hasMessages(2)) {
            handler.removeMessages(2);
        }


        if (animating) {
            next = turnToNext;
        } else {
            next = turnLeft;
        }
        if (dragMode == 3) {
            animateCurlRelease(next, pos);
        } else if (dragMode == 2) {
            if (isEffectReady()) {
                animateSlide(next, actionType, pos);
            } else {
                animateScroll(next, actionType);
            }
        }


    }

    /**
     * Ends a gesture: hides the effect surface, signals onResume, and while animating removes the
     * overlay unless a finished turn still depends on it; then drops queued retries and replays
     * and clears all gesture state. The argument is not read.
     */
    private void resetState(int pos) {
        if (findSurfaceView((FrameLayout) container) != null) {
            findSurfaceView((FrameLayout) container).setVisibility(View.INVISIBLE);
        }
        wakeLock.onResume();
        if (animating) {
            ensureContainer();
            if (!finishPending) {
                updateEffect();

            }
        }
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        if (handler.hasMessages(2)) {
            handler.removeMessages(2);
        }
        resetAll();
    }

    /**
     * Retry for message 1: starts again with the stored direction and action type; the message
     * argument is not used.
     */
    private void continueFlip(int pos) throws ViewerException {
        dispatchFrame(turnLeft, actionType);

    }

    /**
     * When excl does not fully contain fill, paints all of fill with backColor, not only the
     * margin; callers draw the page over it afterwards, which leaves only the margin coloured.
     */
    private void fillOutside(Canvas c, Rect fill, Rect excl) {
        if (fill != null && excl != null) {
            if (!excl.contains(fill)) {
                c.save();
                c.clipRect(fill);
                c.drawColor(backColor);
                c.restore();
            }
        }
    }

    /**
     * While animating, the reset is queued once as message 3 and pending retries and replays are
     * dropped; otherwise it runs now.
     */
    private void scheduleReset(int type) throws ViewerException {
        if (animating) {
            if (!handler.hasMessages(3)) {
                handler.sendMessage(handler.obtainMessage(3, type, 0, this));

            }
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
            }
            if (handler.hasMessages(2)) {
                handler.removeMessages(2);
            }
        } else {
            resetState(type);
        }
    }

    /**
     * Refreshes surfaceRect from entry 0's size and recomputes posStep from how far dragX moved;
     * when the capture sits at the surface origin, pageRect becomes that same Rect object.
     */
    private void updateSizes() {
        int width = viewList.getView(0).getWidth();
        int height = viewList.getView(0).getHeight();
        if (lastPos == -9999) {
            lastPos = (int) dragX;
        }
        posStep = (lastPos - ((int) dragX)) / 5;
        lastPos = (int) dragX;

        if (surfaceRect == null) {
            surfaceRect = new Rect(0, 0, width, height);
        } else {
            surfaceRect.left = 0;
            surfaceRect.top = 0;
            surfaceRect.right = width;
            surfaceRect.bottom = height;
        }
        if (offsetX == 0 && offsetY == 0) {
            pageRect = surfaceRect;
        }
    }

    /**
     * Recycles the bitmap in the named slot and nulls the field; an empty slot is left alone.
     */
    private void recycleSlot(byte slot) {
        if (slot == SLOT_CURRENT) {
            if (bitmapCurrent != null) {
                bitmapCurrent.recycle();
                bitmapCurrent = null;
            }
        }
        if (slot == SLOT_NEXT) {
            if (bitmapNext != null) {
                bitmapNext.recycle();
                bitmapNext = null;
            }
        }
        if (slot == SLOT_CACHED_NEXT) {
            if (bitmapCachedNext != null) {
                bitmapCachedNext.recycle();
                bitmapCachedNext = null;
            }
        }
        if (slot == SLOT_CACHED_PREV) {
            if (bitmapCachedPrev != null) {
                bitmapCachedPrev.recycle();
                bitmapCachedPrev = null;
            }
        }
        if (slot == SLOT_PENDING) {
            if (bitmapPending != null) {
                bitmapPending.recycle();
                bitmapPending = null;
            }
        }
    }

    /**
     * Returns every gesture field to idle. Only bitmapCurrent and bitmapCachedPrev are recycled;
     * bitmapNext and bitmapCachedNext survive, and dispatchFrame reuses them on the next gesture
     * when present.
     */
    private void resetAll() {
        recycleSlot(SLOT_CURRENT);
        recycleSlot(SLOT_CACHED_PREV);

        dragMode = 1;
        status = 1;
        actionType = 0;
        offsetX = 0;
        offsetY = 0;
        touching = false;
        matrixReady = false;
        animating = false;
        turnToNext = false;
        topHalf = false;
        if (finishPending) {
            waitingBitmap = true;
        }
        finishPending = false;
        phase = 0;
        showHint = true;
        lastX = 0;
        backColor = 0;
        pageRect = null;
        surfaceRect = null;
        pendingRedraw = false;
        callbackState = 0;
        finishRequested = false;
    }

    /**
     * Turns dragX into page x and returns the drag position for the mode. When entry 0's view is
     * wider than the page, dragX itself is rewritten: right of the page it becomes pageWidth,
     * inside it loses offsetX, left of it becomes p. Right-to-left curls mirror it: page 800 at
     * offsetX 140 and dragX 340 gives 200, mirrored to 600. The result is capped at pageWidth but
     * not floored at 0; mode 1 returns p.
     */
    private float clampPosition(float p) {
        float width = viewList.getView(0).getWidth();
        if (width > pageWidth) {
            if (dragX > offsetX + pageWidth) {
                dragX = pageWidth;
            } else if (dragX >= offsetX && dragX <= offsetX + pageWidth) {
                dragX = dragX - offsetX;
            } else if (dragX < offsetX) {
                dragX = p;
            }
        }
        if (dragMode == 3) {
            if (isLeftToRight) {
                p = dragX;
            } else {
                p = pageWidth - dragX;
            }

        } else if (dragMode == 2) {
            p = dragX;
        }
        p = (p > pageWidth) ? pageWidth : p;
        return p;
    }

    private void attachSource(CaptureProvider source, View view) {
        pageSource = source;
        pageView = view;
    }

    /**
     * Without a container, a BaseWebView host supplies its display view; any other host leaves it
     * null and the overlay methods do nothing.
     */
    private void ensureContainer() {
        if (container == null) {
            if (hostView instanceof BaseWebView) {
                container = (ViewGroup) ((PageViewListener) hostView).getDisplayView();
            }
        }
    }

    /**
     * Both layout flags follow the source's captured state.
     */
    private void updateDirection() {
        if (pageSource.isCaptured()) {
            doublePage = true;
            invertedSide = true;
        } else {
            doublePage = false;
            invertedSide = false;
        }
    }

    /**
     * Starting offsets: type 7 puts bitmapNext one width to the left, type 6 one width to the
     * right, types 2 and 3 do the same vertically; any other type starts at 0.
     */
    private void setInitialOffset(int type) {
        scrollOffset = 0;
        scrollOffsetY = 0;
        scrollDeltaX = 0;
        scrollDeltaY = 0;
        if (type == 7) {
            scrollDeltaX = bitmapNext.getWidth() * -1;
        } else if (type == 6) {
            scrollDeltaX = bitmapCurrent.getWidth();
        } else if (type == 2) {
            scrollDeltaY = bitmapNext.getHeight() * -1;
        } else if (type == 3) {
            scrollDeltaY = bitmapCurrent.getHeight();
        }
    }

    /**
     * Reports whether an overlay snapshot exists, not whether frames are being drawn.
     */
    @Override
    public boolean isEffectAnimating() {
        return overlayView != null;
    }

    /**
     * Reuses the first EffectableSurfaceView already in the container; a new one is not added
     * anywhere, so the caller must attach it and pass it to attachEffect.
     */
    public EffectableSurfaceView getOrCreateSurfaceView(Context context) {

        EffectableSurfaceView surface = findSurfaceView((FrameLayout) container);
        if (surface == null) {
            surface = new EffectableSurfaceView(context);
        }
        return surface;
    }

    /**
     * Draws the page-edge shadow through GradientPainter with pageView's size and the current
     * styling: edge 3 for double pages, 1 or 2 from the source's state, nothing when capture is
     * disabled or the state is anything else. updateDirection runs first so the double-page test
     * is current.
     */
    public void drawShadowOverlay(Canvas canvas) {
        int edge;
        updateDirection();
        int state = pageSource.getState();
        if (!pageSource.isCaptureEnabled()) {
            return;
        }
        if (doublePage) {
            edge = 3;
        } else if (state == 1) {
            edge = 1;
        } else if (state == 2) {
            edge = 2;
        } else {
            return;
        }
        GradientPainter.drawGradient(canvas, pageView.getWidth(), pageView.getHeight(), shadowWidth,
                shadowColor1, shadowColor2, edge);

    }

    /**
     * Tears the effect down: recycles all bitmap slots, the placeholder and the surface's cached
     * bitmap, drops every reference and queued message, and unregisters the lifecycle callback.
     * viewList and handler are null afterwards, so this instance cannot be attached or driven
     * again.
     */
    @Override
    public void startEffect() {
        setEffectMode((byte) 4);
        if (blankBitmap != null) {
            blankBitmap.recycle();
            blankBitmap = null;
        }

        if (surfaceView != null && (surfaceView instanceof EffectableSurfaceView)) {
            ((EffectableSurfaceView) surfaceView).releaseBitmap();
        }
        matrix = null;
        paint = null;
        offscreenCanvas = null;
        if (viewList != null) {
            viewList.release();
        }
        viewList = null;
        container = null;
        surfaceHolder = null;
        surfaceView = null;
        pageSource = null;
        hostView = null;
        if (handler != null) {
            handler.removeCallbacks(updateRunnable);
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
            }
            if (handler.hasMessages(2)) {
                handler.removeMessages(2);
            }
            if (handler.hasMessages(3)) {
                handler.removeMessages(3);
            }
            if (handler.hasMessages(4)) {
                handler.removeMessages(4);
            }

        }
        handler = null;
        overlayView = null;
        resetAll();

        ActivityCallbacks.unregisterCallback(wakeLock);
    }

    /**
     * Always returns true; the position read is discarded.
     */
    @Override
    public boolean isEffectRunning(boolean calcPos) {
        getPosition();
        return true;
    }

    /**
     * The view must be in viewList or setShadowWidth throws.
     */
    @Override
    public void scaleEffect(float shadowWidth, View view) {
        viewList.setShadowWidth(view, shadowWidth);
    }

    /**
     * Starts a gesture only when idle with no retry, replay or reset queued. Mode 1 turns the page
     * at once through finalizeTurn. Other modes pick an automatic action type unless
     * setEffectPosition already chose a touch type, derive the direction, and enter dispatchFrame;
     * any exception goes to errorListener.
     */
    @Override
    public void setEffectDirection(boolean swipeRight, int mode) {

        if (status != 1) {
            return;
        }
        if (handler.hasMessages(1) || handler.hasMessages(2) || handler.hasMessages(3)) {
            return;
        }

        wakeLock.onStart();
        try {
            this.fromLeft = swipeRight;
            dragMode = mode;


            if (dragMode == 1) {

                actionType = 0;
                updateDirection();
                if (pageSource.getState() == 1) {
                    isLeftToRight = true;
                } else {
                    isLeftToRight = false;
                }
                if (swipeRight) {
                    // lastX starts at the view's left or right edge, depending on the swipe.
                    lastX = viewList.getView(0).getLeft();
                    turnLeft = isLeftToRight;
                } else {
                    lastX = viewList.getView(0).getRight();
                    turnLeft = !isLeftToRight;
                }

                finalizeTurn(turnLeft, actionType);

            } else {
                // Set only when no touch type was chosen: mode 2 with a right swipe gives 7,
                // otherwise 6; mode 3 with a right swipe gives 11, otherwise 10.
                if (actionType == 0) {
                    if (mode == 2 && swipeRight) {
                        actionType = 7;
                    } else if (mode == 2 && !swipeRight) {
                        actionType = 6;
                    } else if (mode == 3 && swipeRight) {
                        actionType = 11;
                    } else if (mode == 3 && !swipeRight) {
                        actionType = 10;
                    } else {
                        actionType = 0;
                    }
                }

                updateDirection();
                if (pageSource.getState() == 1) {
                    isLeftToRight = true;
                } else {
                    isLeftToRight = false;
                }
                if (swipeRight) {
                    turnLeft = isLeftToRight;
                    // Automatic curls start from the view's own edge, less posStep.
                    if (actionType == 11) {
                        dragX = ((viewList.getView(0)).getLeft()) + posStep * -1;
                    }

                } else {
                    turnLeft = !isLeftToRight;
                    if (actionType == 10) {
                        dragX = ((viewList.getView(0)).getRight()) + posStep * -1;
                    }
                }

                ensureContainer();
                // An animating turn whose target slot is empty gets a white page the size of entry
                // 0's view, which a page callback later replaces.
                if (animating) {
                    if (turnLeft && bitmapNext == null) {
                        bitmapNext = Bitmap.createScaledBitmap(blankBitmap,
                                (viewList.getView(0)).getWidth(),
                                (viewList.getView(0)).getHeight(), true);
                    } else if (!turnLeft && bitmapCachedNext == null) {
                        bitmapCachedNext = Bitmap.createScaledBitmap(blankBitmap,
                                (viewList.getView(0)).getWidth(),
                                (viewList.getView(0)).getHeight(), true);
                    }
                }
                dispatchFrame(turnLeft, actionType);

            }


        } catch (Exception ex) {
            ViewerException.notifyCallback(ex, errorListener);
        }
    }

    /**
     * Returns the animating flag.
     */
    @Override
    public boolean isEffectDone() {
        return animating;
    }

    /**
     * Replaces the single tracked view and source. When not animating every bitmap is recycled and
     * the state reset first; a null surface keeps the previously attached one.
     */
    @Override
    public void attachEffect(View pageView, CaptureProvider source,
                             SurfaceView surface) {
        viewList.clear();
        if (!animating) {
            setEffectMode((byte) 4);
            resetAll();
        }
        attachSource(source, pageView);
        viewList.add(pageView, source);
        if (surface != null) {
            surfaceView = surface;
            surfaceHolder = surface.getHolder();

        }
    }

    /**
     * Returns fromLeft, the last swipe direction.
     */
    @Override
    public boolean isEffectEnabled() {
        return fromLeft;
    }

    @Override
    public int getStatus() {
        return status;
    }

    /**
     * Uses the view's entry for width and colours, or the defaults when the view was not attached.
     */
    @Override
    public void drawEffect(Canvas canvas, View view) {
        int index = viewList.indexOfView(view);
        if (index > -1) {
            shadowWidth = viewList.getShadowWidth(index);
            shadowColor1 = viewList.getColor1(index);
            shadowColor2 = viewList.getColor2(index);
        } else {
            shadowWidth = CURL_SHADOW_WIDTH;
            shadowColor1 = 0x10FFFFFF;
            shadowColor2 = 0xC0808080;
        }
        drawShadowOverlay(canvas);

    }

    /**
     * Only raises a flag; dispatchFrame in status 2 and animateSlide act on it at the next frame.
     */
    @Override
    public void stopEffect() {
        finishRequested = true;

    }

    public Bitmap getCurrentBitmap() {
        return bitmapCurrent;
    }

    /**
     * Stores an incoming page. During an animating finish it is refused: the pending slot is
     * recycled and waitingBitmap set. Otherwise the first page goes into bitmapPending via
     * createBitmap and later ones are painted over it at the origin, and during an animating drag
     * it also replaces bitmapCurrent.
     */
    @Override
    public void setEffectBitmap(Bitmap source) throws ViewerException {
        if (source == null) {
            return;
        }
        if (animating && status == 3) {
            setEffectMode((byte) 2);
            waitingBitmap = true;
            return;
        }
        try {
            if (bitmapPending == null) {
                bitmapPending = Bitmap.createBitmap(source);
            } else {
                offscreenCanvas.setBitmap(bitmapPending);
                offscreenCanvas.drawBitmap(source, 0, 0, paint);
            }
            if (waitingBitmap) {
                waitingBitmap = false;
            }
            if (animating && status == 2) {
                recycleSlot(SLOT_CURRENT);
                bitmapCurrent = Bitmap.createBitmap(source);
            }
        } catch (OutOfMemoryError ex) {
            throw new ViewerException(76426, ex);
        }
    }

    /**
     * First EffectableSurfaceView child of the layout, or null for a null layout or when none is
     * found.
     */
    public EffectableSurfaceView findSurfaceView(FrameLayout layout) {
        EffectableSurfaceView surface = null;
        if (layout != null) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                if (layout.getChildAt(i) instanceof EffectableSurfaceView) {
                    surface = (EffectableSurfaceView) layout.getChildAt(i);
                    break;
                }
            }
        }
        return surface;
    }

    /**
     * Detaches the overlay from the container but keeps the reference, so resetEffect can add it
     * back.
     */
    @Override
    public void clearEffect() {
        if (overlayView != null) {
            ensureContainer();
            if (container != null) {
                container.removeView(overlayView);
            }

        }
    }

    /**
     * Stores the next page and records id as shadowColorNext. During an animating drag with
     * turnLeft false it becomes bitmapNext; after a phase 2 release with redraw allowed it is
     * painted into bitmapCurrent; otherwise it replaces bitmapCachedNext. Null or recycled bitmaps
     * are ignored.
     */
    @Override
    public void setEffectBitmapWithId(Bitmap bitmap, int id) throws ViewerException {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        try {
            shadowColorNext = id;

            if (animating && !turnLeft && status == 2) {
                recycleSlot(SLOT_NEXT);
                bitmapNext = Bitmap.createBitmap(bitmap);

            } else if (animating && !turnLeft && pendingRedraw && phase == 2) {
                offscreenCanvas.setBitmap(bitmapCurrent);
                offscreenCanvas.drawBitmap(bitmap, 0, 0, paint);
            } else {
                recycleSlot(SLOT_CACHED_NEXT);
                bitmapCachedNext = Bitmap.createBitmap(bitmap);
            }

        } catch (OutOfMemoryError ex) {
            throw new ViewerException(76426, ex);
        }
    }

    /**
     * Records the touch x and marks a touch as active; y is ignored and nothing is drawn until the
     * next dispatch.
     */
    @Override
    public void moveEffect(float x, float y) {
        touching = true;
        dragX = x;
    }

    /**
     * Direction 1 is ignored; 2 sets a touch slide (5 for a right swipe, 4 otherwise), 3 a touch
     * curl (9 or 8), anything else 0. The x is shifted by posStep; an idle effect starts the
     * gesture with y deciding topHalf, a running one draws the next frame.
     */
    @Override
    public void setEffectPosition(boolean swipeRight, int direction, float x, float y) {
        if (direction == 1) {
            return;
        }
        try {
            switch (direction) {

                case 2:

                    if (swipeRight) {
                        actionType = 5;
                    } else {
                        actionType = 4;

                    }
                    break;
                case 3:
                    if (swipeRight) {
                        actionType = 9;
                    } else {
                        actionType = 8;
                    }
                    break;
                default:
                    actionType = 0;

            }
            dragX = x + posStep * -1;
            if (status == 1) {
                updateTopHalf(y);
                setEffectDirection(swipeRight, direction);
            } else {
                dispatchFrame(turnLeft, actionType);
            }
        } catch (Exception ex) {
            ViewerException.notifyCallback(ex, errorListener);
        }
    }

    /**
     * Cancels the gesture: clears the action type, refreshes the direction and goes straight
     * through status 3 to resetState.
     */
    @Override
    public void pauseEffect() {
        try {
            actionType = 0;
            updateDirection();
            if (pageSource.getState() == 1) {
                isLeftToRight = true;
            } else {
                isLeftToRight = false;
            }
            status = 3;
            resetState(actionType);
        } catch (Exception ex) {
            ViewerException.notifyCallback(ex, errorListener);
        }
    }

    /**
     * Raises the overlay above its siblings in the container.
     */
    @Override
    public void resumeEffect() {
        if (overlayView != null) {
            overlayView.bringToFront();

        }

    }

    /**
     * Re-adds the overlay after clearEffect; adding a view that still has a parent throws
     * IllegalStateException.
     */
    @Override
    public void resetEffect() {
        if (overlayView != null) {
            ensureContainer();
            if (container != null) {
                container.addView(overlayView);
            }
        }
    }

    /**
     * Turns a touch gesture into its automatic twin (5 to 7, 4 to 6, 9 to 11, 8 to 10) and
     * recomputes the direction. An automatic curl restarts from the view edge while animating, or
     * from x otherwise, both less posStep.
     */
    @Override
    public void setEffectOffset(boolean swipeRight, float x, float y) {
        if ((actionType) == 5) {
            actionType = 7;

        } else if ((actionType) == 4) {
            actionType = 6;
        } else if ((actionType == 9)) {
            actionType = 11;
        } else if ((actionType) == 8) {
            actionType = 10;
        }
        updateDirection();
        if (pageSource.getState() == 1) {
            isLeftToRight = true;
        } else {
            isLeftToRight = false;
        }
        if (swipeRight) {
            turnLeft = isLeftToRight;
            if (actionType == 11) {
                if (isEffectDone()) {
                    dragX = ((viewList.getView(0)).getLeft()) + posStep * -1;
                } else {
                    dragX = x + posStep * -1;
                }
            }

        } else {
            turnLeft = !isLeftToRight;
            if (actionType == 10) {
                if (isEffectDone()) {
                    dragX = ((viewList.getView(0)).getRight()) + posStep * -1;
                } else {
                    dragX = x + posStep * -1;
                }
            }
        }

    }

    /**
     * True only for the four touch-driven types.
     */
    @Override
    public boolean isEffectReady() {
        if (actionType == 5 || actionType == 4
                || actionType == 8 || actionType == 9) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Marks a touch as active, which makes the next drag frame take a release branch.
     */
    @Override
    public void finishEffect() {
        touching = true;
    }

    /**
     * Recycling presets: 0 cached next, 1 next, 2 pending, 3 next and cached next, 4 every slot;
     * other values do nothing.
     */
    @Override
    public void setEffectMode(byte mode) {
        if (mode == 0) {
            recycleSlot(SLOT_CACHED_NEXT);
        } else if (mode == 1) {
            recycleSlot(SLOT_NEXT);
        } else if (mode == 2) {
            recycleSlot(SLOT_PENDING);
        } else if (mode == 3) {
            recycleSlot(SLOT_NEXT);
            recycleSlot(SLOT_CACHED_NEXT);
        } else if (mode == 4) {
            recycleSlot(SLOT_CURRENT);
            recycleSlot(SLOT_NEXT);
            recycleSlot(SLOT_CACHED_NEXT);
            recycleSlot(SLOT_CACHED_PREV);
            recycleSlot(SLOT_PENDING);
        }

    }

    /**
     * The view must be attached, or ViewList.setColors throws.
     */
    @Override
    public void layoutEffect(int shadowColor1, int shadowColor2, View view) {
        viewList.setColors(view, shadowColor1, shadowColor2);
    }

    @Override
    public void setEffectVisible(boolean animating) {
        this.animating = animating;
    }

    @Override
    public int getEffectType() {
        return dragMode;

    }

    public void setErrorListener(ViewerException.ErrorCallback callback) {
        errorListener = callback;
    }

    /**
     * Removes the first PageImageView in the container; when it was the only one, the overlay's
     * bitmap is recycled and the reference dropped so isEffectAnimating turns false.
     */
    @Override
    public void updateEffect() {
        if (overlayView != null) {
            ensureContainer();
            if (container != null) {
                int count = container.getChildCount();
                int shadowCount = 0;
                int dropPos = -1;
                for (int idx = 0; idx < count; idx++) {
                    if (container.getChildAt(idx) instanceof PageImageView) {
                        if (dropPos == -1) {
                            dropPos = idx;
                        }
                        shadowCount++;
                    }
                }
                if (dropPos != -1) {
                    Thread.yield();
                    container.getChildAt(dropPos).setVisibility(View.GONE);
                    container.removeView(container.getChildAt(dropPos));
                    shadowCount--;
                }
                if (shadowCount == 0) {
                    overlayView.recycle();
                    overlayView = null;
                }
            }
        }

    }

    /**
     * Stores the previous page and records shadowColor2 as shadowColorPrev. During an animating
     * drag with turnLeft false it becomes bitmapCachedPrev; after a phase 1 release with turnLeft
     * and redraw allowed it is painted into bitmapCurrent; otherwise it replaces bitmapNext. Null
     * or recycled bitmaps are ignored.
     */
    @Override
    public void setEffectImage(Bitmap bitmap, int shadowColor2) throws ViewerException {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        try {
            shadowColorPrev = shadowColor2;
            if (animating && !turnLeft && status == 2) {
                recycleSlot(SLOT_CACHED_PREV);
                bitmapCachedPrev = Bitmap.createBitmap(bitmap);

            } else if (animating && turnLeft && pendingRedraw && phase == 1) {
                offscreenCanvas.setBitmap(bitmapCurrent);
                offscreenCanvas.drawBitmap(bitmap, 0, 0, paint);
            } else {
                recycleSlot(SLOT_NEXT);
                bitmapNext = Bitmap.createBitmap(bitmap);
            }
        } catch (OutOfMemoryError ex) {
            throw new ViewerException(76426, ex);

        }

    }

}
