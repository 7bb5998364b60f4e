/*
 * Shows a bitmap through an image matrix that the user can pan, pinch and double-tap to zoom, and
 * closes with a fade when tapped outside the image, pinched far out, or released near an edge
 * after a drag. Only zoom mode handles touches itself: dispatchTouchEvent updates the touch state,
 * sends moves to translate or scale, clamps the matrix with applyBounds on the final release and
 * passes events to the gesture detector. Page mode scales only when a caller invokes onPinch or
 * onMultiTouchMove. setMode resets all state, recycling the bitmap and dropping the close
 * listener, so call it before setImageBitmap and setScalableViewListener.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import jp.co.welrirel.xmdf.xmdfng.util.TouchFilteringGestureDetector;

public class ScalableView extends ImageView {
    static final int   MODE_IDLE                = 0;
    static final int   MODE_PAGE                = 1;
    static final int   MODE_ZOOM                = 2;

    static final int   TOUCH_NONE               = 0;
    static final int   TOUCH_DRAG               = 1;
    static final int   TOUCH_ZOOM               = 2;

    /**
     * Double-tap zoom levels, applied relative to fitScale / FIT_RATIO, the scale at which the
     * image exactly fills the view's limiting side.
     */
    static final float DEFAULT_SCALE            = 1.0f;
    static final float DOUBLE_TAP_SCALE_MID     = 1.73f;
    static final float DOUBLE_TAP_SCALE_MAX     = 3.0f;

    static final int   DIRECTION_LEFT           = 0;
    static final int   DIRECTION_RIGHT          = 1;

    /**
     * Fraction of the view's limiting side the fitted image covers; with the centring in
     * layoutImage this leaves a 10% margin on each side of that axis.
     */
    static final float FIT_RATIO                = 0.8f;
    /**
     * Multiplier on the view-to-bitmap size ratio that layoutImage uses to compute maxScaleLimit.
     */
    static final float MAX_ZOOM_FACTOR          = 8.0f;

    /**
     * A final release below this fraction of the filling scale closes the view; see
     * dispatchTouchEvent.
     */
    static final float ZOOM_OUT_THRESHOLD       = 0.3f;

    /**
     * Pixel distance from the parent's borders that isNearEdge treats as the edge zone.
     */
    static final float EDGE_MARGIN              = 30.0f;
    static final float SCALE_EPSILON            = 0.001f;

    static final int   SHORT_DELAY_MS           = 150;
    static final float SCALE_STEP               = 0.1f;
    static final float MIN_SCALE_LIMIT          = 1.0f;
    static final int   ANIMATION_DURATION_MS    = 300;
    static final float ONE_SCALE                = 1.0f;
    static final float ZERO_VALUE               = 0.0f;
    private static final float UNIT_SCALE           = 1.0f;

    static final int SHADOW_COLOR                 = Color.argb(127, 0, 0, 0);
    /**
     * Both flags are static, so every ScalableView instance reads and writes the same two values.
     * closing is set by close and cleared by reset or consumeCloseFlag; moved records a drag that
     * left the edge zone.
     */
    private static boolean   closing             = false;
    private static boolean   moved               = false;

    private GestureDetector    gestureDetector          = null;

    /**
     * Scratch buffer reused by limitScale and getTotalScale to read matrix values without
     * allocating.
     */
    private float[]    matrixValues             = new float[9];
    /**
     * maxScale and minScale are optional bounds set by callers and applied only in limitScale;
     * zero means no bound in that direction.
     */
    private float      maxScale                 = 0.0f;
    private float      minScale                 = 0.0f;
    /**
     * Factor computed by the last scale call; startGesture clears it to zero.
     */
    private float      pinchScale               = 0.0f;
    /**
     * Working matrix that drag, pinch and double-tap edit before applyMatrix pushes it to the
     * view.
     */
    private Matrix     matrix                   = new Matrix();
    private float      currentSpan              = 0.0f;
    /**
     * Pointer distance the next pinch ratio is measured against; scale moves it to the current
     * span after each applied step.
     */
    private float      startSpan                = 0.0f;
    private Bitmap     bitmap                   = null;
    private boolean    rightToLeft              = false;
    private PointF     pivot                    = new PointF(0.0f, 0.0f);

    private int        mode                     = MODE_IDLE;
    private int        touchState               = TOUCH_NONE;

    private PointF     lastTouch                = null;    // 連続タッチイベントの最後のポジション
    private float      fitScale                 = DEFAULT_SCALE;    // デフォルト
    /**
     * Caps zooming in zoom mode; layoutImage recomputes it and reset puts it back to
     * MIN_SCALE_LIMIT.
     */
    private float      maxScaleLimit            = MIN_SCALE_LIMIT;    // デフォルト
    /**
     * Set by layoutImage in zoom mode; applyBounds and isNearEdge measure against its size and
     * return early while it is null.
     */
    private View       parentView               = null;
    private CloseListener   closeListener        = null;


    /**
     * True only for a single-pointer event within EDGE_MARGIN of any border. The event's
     * coordinates are relative to this view but are compared with the parent's width and height;
     * with parent width 1080, x = 1060 lies past 1050 and counts as near the edge.
     */
    private boolean isNearEdge(final MotionEvent ev) {
        if (null == ev || ev.getPointerCount() > 1 || null == parentView) {
            return false;
        }

        return ev.getX() < EDGE_MARGIN || ev.getX() > parentView.getWidth() - EDGE_MARGIN || ev.getY() < EDGE_MARGIN || ev.getY() > parentView.getHeight() - EDGE_MARGIN;
    }


    //--------------------------------
    // レイアウト
    //--------------------------------
    private boolean layoutImage() {
        // Only zoom mode lays out the image; other modes return true without touching the matrix.
        // False means the parent or bitmap was absent.
        View view = null;
        if (mode == MODE_ZOOM) {
            view = (View) getParent();
            parentView = view;
            if (view == null || bitmap == null) {
                Log.e("ScalableView", "setImageBitmap : parent != View");
                return false;
            }
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();

            // フィットに要する倍率を計算
            float scaleWidth;
            // Compares aspect ratios by cross-multiplying: if the bitmap is relatively taller than
            // the view, height limits the fit, otherwise width does. For a 1000x2000 view and a
            // 500x500 bitmap, 500*1000 is not more than 500*2000, so the width ratio 2.0 is used
            // and scale becomes 1.6.
            if (bitmap.getHeight() * viewWidth > bitmap.getWidth() * viewHeight) {
                scaleWidth = (float) viewHeight / (float) bitmap.getHeight();
            } else {
                scaleWidth = (float) viewWidth / (float) bitmap.getWidth();
            }
            float scale = scaleWidth * FIT_RATIO;

            // フィットに要するオフセットを計算
            float tx = (viewWidth - bitmap.getWidth() * scale) / 2 / scale;
            float ty = (viewHeight - bitmap.getHeight() * scale) / 2 / scale;
            // The offsets are divided by scale because the postScale below multiplies the
            // translation too, which leaves the image centred: in the example tx = (1000 - 800) /
            // 2 / 1.6 = 62.5 becomes 100, and ty = 375 becomes 600.
            matrix.setTranslate(tx, ty);

            matrix.postScale(scale, scale);
            setImageMatrix(matrix);

            fitScale = scale;
            // The limit is the view's shorter side over the bitmap's longer side, times
            // MAX_ZOOM_FACTOR; the 1000x2000 view with the square 500x500 bitmap gives 1000 / 500
            // * 8 = 16.
            if (viewHeight > viewWidth) {
                if (bitmap.getHeight() > bitmap.getWidth()) {
                    maxScaleLimit = (float) viewWidth / (float) bitmap.getHeight() * MAX_ZOOM_FACTOR;   
                } else {
                    maxScaleLimit = (float) viewWidth / (float) bitmap.getWidth() * MAX_ZOOM_FACTOR;   
                }
            } else {
                if (bitmap.getHeight() > bitmap.getWidth()) {
                    maxScaleLimit = (float) viewHeight / (float) bitmap.getHeight() * MAX_ZOOM_FACTOR;
                } else {
                    maxScaleLimit = (float) viewHeight / (float) bitmap.getWidth() * MAX_ZOOM_FACTOR;
                }
            }
            
        }
        return true;
    }

    
    /**
     * Computes one axis's translation: a scaled image smaller than the view is centred, and a
     * larger one is pushed so no gap shows at either end. For view 1000 and bitmap 500 at scale 3
     * (1500 wide), offset 100 becomes 0 and offset -600 becomes -500 so the far edge meets 1000;
     * at scale 1.6 (800) any offset becomes 100.
     */
    private float clampAxis(float viewSize, float offset, float scale, float bitmapSize) {
        float scaledSize = scale * bitmapSize;
        if (scaledSize < viewSize) {
            offset = (viewSize - scaledSize) / 2;
        } else if (offset > ZERO_VALUE) {
            offset = ZERO_VALUE;
        } else if (offset + scaledSize < viewSize) {
            offset = viewSize - scaledSize;
        }
        return offset;
    }

    //--------------------------------
    // Pivotの位置更新
    //--------------------------------
    private void updatePivot() {
        // Only page mode sets a pivot: the top-right corner for right-to-left reading, the
        // top-left otherwise, so page scaling keeps that corner fixed.
        if (mode == MODE_PAGE) {
            if (rightToLeft) {
                pivot.set(getWidth(), ZERO_VALUE);
            } else {
                pivot.set(ZERO_VALUE, ZERO_VALUE);
            }
        }
    }

    //--------------------------------
    // タッチイベント
    //--------------------------------
    private void translate(MotionEvent ev) {
        // Drags by the distance moved since lastTouch and then rebases lastTouch, so each move
        // applies only its own delta. In zoom mode it acts only in TOUCH_DRAG, whose entry through
        // startGesture has already set lastTouch.
        if (mode != MODE_ZOOM || touchState == TOUCH_DRAG) {
            PointF drag = new PointF(ev.getX() - lastTouch.x, ev.getY() - lastTouch.y);
            matrix.postTranslate(drag.x, drag.y);
            applyMatrix();
            updateLastTouch(ev);
        }
    }

    private void scale(MotionEvent ev) {
        if (mode == MODE_ZOOM && touchState != TOUCH_ZOOM) {
            return;
        }

        if (ev.getPointerCount() < 2) {
            return;
        }

        currentSpan = getSpan(ev);
        // Zero means no baseline yet, so the first measured span becomes it and this step yields a
        // ratio of 1.
        if (ZERO_VALUE == startSpan) {
            startSpan = currentSpan;
        }
        float scale = currentSpan / startSpan;
        float MIDDLE_VALUE = 2;  // 中点計算用
        // Averaging with 1 halves the change: a span going from 200 to 300 gives 1.5, then 1.25.
        scale = (scale + 1) / MIDDLE_VALUE;

        // limitScale passes MOVE events through unchanged, so maxScale and minScale bound only
        // scaling driven by other actions.
        scale = limitScale(matrix, scale, ev);

        // A factor equal to the previous one is not applied; pinchScale still records it.
        if (scale != pinchScale) {
            if (mode == MODE_ZOOM) {
                pivot = midpoint(ev);
                final float SCALE_MULTIPLIER = 200;
                final float SCALE_DIVISOR = 100;
                // Zoom mode triples the departure from 1, so 1.25 becomes 1.75 and 0.9 becomes
                // 0.7. A step that would reach maxScaleLimit is replaced by 1, leaving the matrix
                // unchanged.
                scale += (scale - ONE_SCALE) / SCALE_DIVISOR * SCALE_MULTIPLIER;

                if (getTotalScale() * scale >= maxScaleLimit) {
                    scale = ONE_SCALE;
                }
            } else {
                updatePivot();
            }
            matrix.postScale(scale, scale, pivot.x, pivot.y);
            // Moving the baseline makes the next ratio relative to this event, so scaling
            // compounds step by step rather than from the gesture's start.
            startSpan = currentSpan;
            applyMatrix();
        }
        pinchScale = scale;
    }

    /**
     * Maps raw actions to TOUCH_NONE, TOUCH_DRAG or TOUCH_ZOOM; each change calls startGesture,
     * which rebases the span and last touch point so the first move in a new state does not jump.
     */
    private void updateTouchState(MotionEvent ev) {
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN || (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
            if (ev.getPointerCount() < 2) {
                if (touchState != TOUCH_DRAG && touchState != TOUCH_ZOOM) {
                    touchState = TOUCH_DRAG;
                    startGesture(ev);
                }
            } else {
                if (touchState != TOUCH_ZOOM) {
                    touchState = TOUCH_ZOOM;
                    startGesture(ev);
                }
            }
        } else if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            if (ev.getPointerCount() < 2) {
                if (touchState != TOUCH_DRAG) {
                    // When a pinch drops to one finger, the first move only returns to TOUCH_NONE;
                    // the next move enters TOUCH_DRAG, so dragging resumes from a fresh point.
                    if (touchState == TOUCH_ZOOM) {
                        touchState = TOUCH_NONE;
                        startGesture(ev);
                    } else {
                        touchState = TOUCH_DRAG;
                        startGesture(ev);
                    }
                }
            } else {
                if (touchState != TOUCH_ZOOM) {
                    touchState = TOUCH_ZOOM;
                    startGesture(ev);
                }
            }
        } else if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP || (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
            // Any finger lifting ends the current state even if others stay down; the next down or
            // move re-enters drag or zoom.
            touchState = TOUCH_NONE;
            startGesture(ev);
        }
    }


    //--------------------------------

    // タップイベントリスナー
    //--------------------------------
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent ev) {
            // A tap during the close fade is consumed without acting.
            if (closing) {
                return true;
            }
            // A confirmed single tap outside the drawn image closes the view; taps on the image do
            // nothing.
            if (!isTouchingImage(ev)) {
                close();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent ev) {

            // Zooms around the tapped point to the next level, then clamps scale and position.
            pivot.x = ev.getX();
            pivot.y = ev.getY();

            float scale = getNextDoubleTapScale();
            matrix.postScale(scale, scale, pivot.x, pivot.y);
            setImageMatrix(matrix);
            applyBounds();
            applyMatrix();

            return true;
        }
    }


    /**
     * The x scale of the view's current image matrix, which equals the zoom as long as the matrix
     * holds no rotation or skew.
     */
    private float getImageScale() {
        Matrix matrix = getImageMatrix();
        float[] value = new float[9];
        matrix.getValues(value);
        return value[0];
    }


    private float getNextDoubleTapScale() {
        // Cycles fit, middle, maximum, then back to fit; a scale below fit goes to fit. With
        // fitScale 1.6 the levels are 1.6, 3.46 and 6.0: current 1.6 gives factor 2.1625, 3.46
        // goes to 6.0, and 6.0 or above returns to 1.6 (factor about 0.267). Each bound is lowered
        // by SCALE_EPSILON so a scale a rounding error short of a level counts as reached. The
        // level is returned as a factor relative to current, for postScale.
        float current = getImageScale();
        float maxImageScale = fitScale / FIT_RATIO * DOUBLE_TAP_SCALE_MAX;
        float midImageScale = fitScale / FIT_RATIO * DOUBLE_TAP_SCALE_MID;
        float fitImageScale = fitScale * UNIT_SCALE;
        float delta = SCALE_EPSILON;
        float result = fitImageScale;

        if (current < fitImageScale * UNIT_SCALE * (UNIT_SCALE - delta)) {
            result = fitImageScale * UNIT_SCALE;
        } else if (fitImageScale * UNIT_SCALE * (UNIT_SCALE - delta) <= current && current < fitImageScale * DOUBLE_TAP_SCALE_MID / FIT_RATIO * (UNIT_SCALE - delta)) {
            result = midImageScale;
        } else if (fitImageScale * DOUBLE_TAP_SCALE_MID / FIT_RATIO * (UNIT_SCALE - delta) <= current && current < fitImageScale * DOUBLE_TAP_SCALE_MAX / FIT_RATIO * (UNIT_SCALE - delta)) {
            result = maxImageScale;
        }

        return result / current;
    }


    /**
     * 拡大率と表示位置を範囲内に制限する
     */
    private void applyBounds() {
        Matrix m = getImageMatrix();

        if (bitmap == null || parentView == null) {
            return;
        }

        float[] values = new float[9];
        m.getValues(values);

        // If fitting needs more than the cap, fitScale wins; otherwise scale is capped at
        // maxScaleLimit and raised to fitScale. Scale is overwritten without moving the
        // translation, and clampAxis then repositions both axes against the parent's size.
        if (fitScale > maxScaleLimit) {
            values[Matrix.MSCALE_X] = fitScale;
            values[Matrix.MSCALE_Y] = fitScale;
        } else if (values[Matrix.MSCALE_X] >= maxScaleLimit) {
            values[Matrix.MSCALE_X] = maxScaleLimit;
            values[Matrix.MSCALE_Y] = maxScaleLimit;
        } else if (values[Matrix.MSCALE_X] < fitScale) {
            values[Matrix.MSCALE_X] = fitScale;
            values[Matrix.MSCALE_Y] = fitScale;
        }

        values[Matrix.MTRANS_X] = clampAxis(parentView.getWidth(), values[Matrix.MTRANS_X], values[Matrix.MSCALE_X], bitmap.getWidth());
        values[Matrix.MTRANS_Y] = clampAxis(parentView.getHeight(), values[Matrix.MTRANS_Y], values[Matrix.MSCALE_Y], bitmap.getHeight());
        
        m.setValues(values);

        setImageMatrix(m);
        // Keeps the working matrix in step with what is shown, so later drags and pinches start
        // from the clamped state.
        matrix = m;
    }


    //--------------------------------
    // アニメーション
    //--------------------------------
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            // Posting defers onHidden until the animation callback has returned.
            handler.post(hideRunnable);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    private Runnable hideRunnable = new Runnable() {
        public void run() {
            onHidden();
        }
    };


    //--------------------------------
    // Viewを非表示
    //--------------------------------
    private void onHidden() {
        // Going idle stops dispatchTouchEvent from handling touches before the state is cleared.
        mode = MODE_IDLE;
        setVisibility(View.GONE);
        reset();
    }


    //--------------------------------
    // 状態リセット
    //--------------------------------
    private void reset() {
        // The close fade uses fill-after, so the finished animation is cleared to keep a reused
        // view from staying transparent.
        if (getAnimation() != null) {
            clearAnimation();
        }
        matrix.reset();
        maxScale = 0.0f;
        minScale = 0.0f;
        pinchScale = 0.0f;
        currentSpan = 0.0f;
        startSpan = 0.0f;
        // Recycling here means the view owns any bitmap given to setImageBitmap.
        recycleBitmap();
        rightToLeft = false;
        pivot.set(ZERO_VALUE, ZERO_VALUE);
        touchState = TOUCH_NONE;
        fitScale = DEFAULT_SCALE;
        lastTouch = null;
        maxScaleLimit = MIN_SCALE_LIMIT;    // デフォルト
        parentView = null;
        closing = false;

        // The listener fires at most once per registration and is then cleared, so it must be set
        // again after each reset, including the one in setMode.
        if(closeListener != null) {
            closeListener.onClosed();
            closeListener = null;
        }
        
        moved = false;
    }


    private float getSpan(MotionEvent ev) {
        // Distance between the first two pointers, or 0 with fewer than two; pointers at (0,0) and
        // (3,4) give 5.
        if (ev.getPointerCount() < 2) {
            return 0.0f;
        }
        float x = ev.getX(1) - ev.getX(0);
        float y = ev.getY(1) - ev.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }


    private float limitScale(Matrix matrix, float scale, MotionEvent e) {
        float[] values = matrixValues;
        matrix.getValues(values);

        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            return scale;
        }

        float max = maxScale;
        float min = minScale;

        // A zero bound is disabled. With current scale 2, maxScale 3 and requested 2, the product
        // 4 exceeds 3, so 1.5 is returned and the scale lands exactly on 3.
        float result = ONE_SCALE;
        if (values[Matrix.MSCALE_X] * scale > max && max != ZERO_VALUE) {
            result = max / values[Matrix.MSCALE_X];
        } else if (values[Matrix.MSCALE_X] * scale < min && min != ZERO_VALUE) {
            result = min / values[Matrix.MSCALE_X];
        } else {
            result = scale;
        }

        return result;
    }


    private void updateLastTouch(MotionEvent ev) {
        if (lastTouch == null) {
            lastTouch = new PointF(ev.getX(), ev.getY());
        } else {
            lastTouch.set(ev.getX(), ev.getY());
        }
    }


    private void startGesture(MotionEvent ev) {
        // Clearing pinchScale lets the next factor apply even if it matches the old one; span and
        // last touch come from this event.
        pinchScale = ZERO_VALUE;
        startSpan = getSpan(ev);
        updateLastTouch(ev);
        applyMatrix();
    }


    private void applyMatrix() {
        setImageMatrix(matrix);
        // The matrix is set even while closing; only the redraw request is skipped during the
        // fade.
        if (closing) {
            return;
        }
        invalidate();
    }


    private boolean isTouchingImage(final MotionEvent ev) {
        Matrix matrix = getImageMatrix();
        if (matrix == null || bitmap == null) {
            return false;
        }

        float[] values = new float[9];
        int pointCount = ev.getPointerCount();

        // The drawn rectangle is built from translation and scale alone, and the result is true if
        // any pointer lies inside it.
        matrix.getValues(values);

        // imageRect をイメージの描画範囲で作成
        Rect imageRect = new Rect((int) (values[Matrix.MTRANS_X]),(int) (values[Matrix.MTRANS_Y]),(int) (values[Matrix.MTRANS_X] + values[Matrix.MSCALE_X] * bitmap.getWidth()), (int) (values[Matrix.MTRANS_Y] + values[Matrix.MSCALE_Y] * bitmap.getHeight()));

        for (int i = 0; i < pointCount; i++) {
            int eventX = (int) ev.getX(i);
            int eventY = (int) ev.getY(i);

            if (imageRect.contains(eventX, eventY)) {
                return true;
            }
        }
        return false;
    }


    public void setMode(MotionEvent ev, int mode) {
        this.mode = mode;
        // reset recycles the bitmap, fires and clears the close listener and clears closing, so
        // switching mode starts from nothing.
        this.reset();

        // Page mode takes its pinch baseline from this event; ev is read only in this case.
        if (mode == MODE_PAGE) {
            startSpan = getSpan(ev);
        }
    }


    //--------------------------------
    // イベント
    //--------------------------------
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;

        // Outside zoom mode events are neither handled nor consumed; super is not called, so
        // View's own touch handling is not run from here.
        if (mode != MODE_ZOOM) {
            ret = false;
        } else {
            updateTouchState(ev);
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() > 1) {
                    onMultiTouchMove(ev);
                } else {
                    translate(ev);
                }
                // A drag confined to the edge zone does not count as moved.
                if (!moved && !isNearEdge(ev)) {
                    moved = true;
                }
                gestureDetector.onTouchEvent(ev);
                ret = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // fitScale / FIT_RATIO is the scale that fills the view's limiting side; with
                // fitScale 1.6 it is 2.0.
                boolean zoomedOut = getTotalScale() <= fitScale / FIT_RATIO;
                // Only the last finger lifting can close or clamp; a lift that leaves fingers down
                // just feeds the detector.
                if (ev.getPointerCount() <= 1) {
                    // Closes when a drag that left the edge zone ends inside it without being
                    // zoomed past filling. Both close paths break before the detector sees this
                    // release.
                    if (moved && !closing && isNearEdge(ev) && zoomedOut) {
                        close();
                        ret = true;
                        break;
                    }

                    // Pinched below 30% of filling also closes: with filling 2.0, below 0.6.
                    if (getTotalScale() < fitScale / FIT_RATIO * ZOOM_OUT_THRESHOLD) {
                        close();
                        ret = true;
                        break;
                    }

                    moved = false;
                    if (mode == MODE_ZOOM) {
                        applyBounds();
                    }
                    applyMatrix();
                }
                gestureDetector.onTouchEvent(ev);
                ret = true;
                break;

            default:
                gestureDetector.onTouchEvent(ev);
                ret = true;
                break;
            }
        }
        return ret;
    }


    public int getMode() {
        return mode;
    }


    public float getTotalScale() {
        // Reads the working matrix, not the view's, through the shared matrixValues buffer.
        matrix.getValues(matrixValues);
        return matrixValues[0];
    }


    public void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Without a live bitmap drawing is skipped, so a recycled bitmap is never drawn.
        if (bitmap != null && !bitmap.isRecycled()) {
            super.onDraw(canvas);
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change recomputes pivot, fit scale, limit and the centred position, discarding
        // any zoom in progress.
        updatePivot();
        layoutImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }


    /**
     * ピンチイン/アウト
     * 
     * @param ev イベント
     */
    public void onPinch(MotionEvent ev) {
        // Lets page-mode callers drive scaling; in zoom mode scale acts only in TOUCH_ZOOM.
        scale(ev);
    }


    /**
     * マルチタッチ移動
     * 
     * @param ev イベント
     */
    public void onMultiTouchMove(MotionEvent ev) {
        scale(ev);
    }


    /**
     * close アニメーションを開始する
     */
    public void close() {
        // The shared closing flag blocks a second close until reset or consumeCloseFlag clears it.
        if (closing) {
            return;
        }
        closing = true;

        // 閉じるアニメーションを追加
        if (mode == MODE_ZOOM) {
            // Fades from opaque to transparent over 300 ms, and the listener hides and resets at
            // the end; other modes skip the fade and hide on the next pass of the message loop.
            Animation animation = new AlphaAnimation(UNIT_SCALE, ZERO_VALUE);
            animation.setDuration(ANIMATION_DURATION_MS);
            animation.setFillAfter(true);
            animation.setAnimationListener(animationListener);
            startAnimation(animation);
        } else {
            handler.post(hideRunnable);
        }
    }


    public void setDirection(boolean rtl) {
        rightToLeft = rtl;
        // Page mode picks up the new corner at once; in other modes the pivot is left as it is.
        updatePivot();
    }


    @Override
    public void setImageBitmap(Bitmap bm) {
        // The previous bitmap is recycled first; a null argument only recycles it, and onDraw then
        // draws nothing.
        recycleBitmap();
        if (bm != null) {
            bitmap = bm;
            super.setImageBitmap(bm);
            // Fitting happens here only in zoom mode and needs the view to have a parent.
            layoutImage();
        }
    }


    public void setMaxScale(float maxScale) {
        // Read only by limitScale; zero disables the bound.
        this.maxScale = maxScale;
    }


    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }


    public interface CloseListener {
        public void onClosed();
    }


    public void setScalableViewListener(CloseListener listener) {
        closeListener = listener;
    }


    public PointF midpoint(MotionEvent event) {
        // Returns null with fewer than two pointers; scale checks the count before calling.
        if (event.getPointerCount() < 2) {
            return null;
        }
        float x = (event.getX(1) + event.getX(0)) / 2;// x軸の中点の座標
        float y = (event.getY(1) + event.getY(0)) / 2;// y軸の中点の座標
        return new PointF(x, y);
    }


    public boolean consumeCloseFlag() {
        // Reports whether a close was under way and clears the shared flag, which also lets close
        // run again.
        boolean result = closing;
        closing = false;
        return result;
    }

    public ScalableView(Context context) {
        this(context, null, 0);
    }

    public ScalableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScalableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The tap listener supplies single-tap close and double-tap zoom; the MATRIX scale type
        // set next is needed for setImageMatrix to take effect.
        gestureDetector = new TouchFilteringGestureDetector(context, new TapGestureListener());

        // 拡大縮小
        setScaleType(ImageView.ScaleType.MATRIX);
    }

}
