/*
 * Turns a raw MotionEvent stream into single-finger direction events and forwards multi-finger
 * rotate and pinch events. dispatchTouch hands each event first to an Android GestureDetector,
 * whose fling reaches onFling2 with a four-way direction, then to handleTouch, which tracks DOWN,
 * MOVE and UP and calls the GestureListener, and last to MultiTouchDetector. State moves IDLE to
 * PENDING while handleTouch reports a consumed gesture and back when it stops, and IDLE to ACTIVE
 * on multi-touch start; multi-touch callbacks pass through only while ACTIVE. The per-step move
 * threshold is about 3 mm, computed from the display's x dpi in init.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;

/**
 * ジェスチャーを認識し、GestureListener経由でイベントをコールバックする。
 */
public class TouchGestureHandler {

    /**
     * Used to turn 3 mm into pixels from the display's dots per inch.
     */
    public static final float MM_PER_INCH = 25.4f;
    /**
     * Static, so init on any instance overwrites both thresholds for every instance; the value 10
     * applies only before the first construction.
     */
    private static int swipeThresholdY = 10;
    private static int swipeThresholdX = 10;

    private GestureDetector gestureDetector;
    private MultiTouchDetector multiTouchDetector;

    private GestureListener listener;
    /**
     * Receives multi-touch callbacks only while state is STATE_ACTIVE.
     */
    private MultiTouchDetector.OnMultiTouchListener forwarder;

    /**
     * ACTION_DOWN時のMotionEvent.
     */
    private MotionEvent downEvent = null;

    /** 方向なし */
    public static final int DIRECTION_NONE = -2;
    /** 方向に対してペンディング */
    public static final int DIRECTION_PENDING = -1;
    /** 上 */
    public static final int DIRECTION_0 = 0;
    /** 下 */
    public static final int DIRECTION_1 = 1;
    /** 右 */
    public static final int DIRECTION_2 = 2;
    /** 左 */
    public static final int DIRECTION_3 = 3;

    /**
     * Sticky per gesture: set once any listener callback returns true, cleared only when the
     * gesture ends or is reset, and it is what handleTouch returns.
     */
    private boolean consumed = false;

    /**
     * 最後に通知された方向。
     */
    private int direction = DIRECTION_NONE;
    /**
     * スワイプ時の方向。
     */
    private int swipeDirection = DIRECTION_NONE;

    /**
     * 直前に処理したMoveのイベント
     */
    private MotionEvent lastMoveEvent;

    /**
     * DOWN -> MOVE
     */
    private boolean firstMove = true;

    /**
     * フリックなど直線方向の閾値の角度<br>
     * この角度以下の動きは直線とみなす
     */
    private static final int ANGLE_TOLERANCE_0 = 45;

    /**
     * All four sectors span 45° on each side and isAngleWithin uses strict bounds, so exactly
     * diagonal angles (45, 135, 225, 315) match no sector.
     */
    private static final int ANGLE_TOLERANCE_90 = 45;

    private static final int ANGLE_TOLERANCE_180 = 45;

    private static final int ANGLE_TOLERANCE_270 = 45;

    /**
     * スワイプとみなす最小距離
     */
    private static final int SWIPE_MIN_DISTANCE = 150;

    /**
     * タッチ停止状態
     */
    private static final int STATE_IDLE = 0;
    /**
     * 保留状態
     */
    private static final int STATE_PENDING = 1;
    /**
     * 有効状態
     */
    private static final int STATE_ACTIVE = 2;

    public static final int MULTI_TOUCH_MIN_POINTERS = 3;

    public static final int MULTI_TOUCH_MAX_POINTERS = 3;

    /**
     * ACTION_CANCELを受けた場合trueになる。
     */
    private boolean cancelled = false;

    /**
     * 利用されていないプロパティ
     */
    private static final boolean FLAG_UNUSED = false;

    private static final boolean FLING_ENABLED = true;

    private static final boolean SCROLL_ENABLED = true;
    /**
     * 現在の状態
     */
    private int state = STATE_IDLE;

    /**
     * マルチタッチ終了時にジェスチャーを再開するか。
     */
    private boolean longPressEnabled = false;

    /**
     * 有効か無効か
     */
    private boolean enabled = true;

    /**
     * The fling direction treats the velocity vector as a move from the origin: vx=-800, vy=50
     * gives atan2 of 176.4°, truncated to 176, then 184, which falls within 180±45 and yields
     * DIRECTION_3.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Suppressed after ACTION_CANCEL until the next DOWN; because the detector sees each
            // event before handleTouch, the flag still holds this gesture's value when the fling
            // fires.
            if (!cancelled && listener != null) {
                listener.onFling2(e1, e2, velocityX, velocityY,
                        directionOf(0, 0, (int) velocityX, (int) velocityY));
            }
            // The result is ignored by dispatchTouch, which discards the detector's return value.
            return true;
        }
    };

    private MultiTouchDetector.OnMultiTouchListener handler = new MultiTouchDetector.OnMultiTouchListener() {

        @Override
        public boolean onRotate(MotionEvent event, int angle, Point center) {
            // This local shadows the field, so multi-touch results never feed handleTouch's sticky
            // flag.
            boolean consumed = false;
            if (forwarder != null && state == STATE_ACTIVE) {
                consumed = forwarder.onRotate(event, angle, center);
            }
            return consumed;
        }

        @Override
        public boolean onPinchOut(MotionEvent event, int scale, int centerDistance, Point centerPoint) {
            boolean consumed = false;
            if (forwarder != null && state == STATE_ACTIVE) {
                consumed = forwarder.onPinchOut(event, scale, centerDistance, centerPoint);
            }
            return consumed;
        }

        @Override
        public boolean onPinchIn(MotionEvent event, int scale, int centerDistance, Point centerPoint) {
            boolean consumed = false;
            if (forwarder != null && state == STATE_ACTIVE) {
                consumed = forwarder.onPinchIn(event, scale, centerDistance, centerPoint);
            }
            return consumed;
        }

        @Override
        public boolean onMultiTouchStart(MotionEvent event) {
            // Only a start from IDLE activates: while a single-finger gesture holds PENDING, or
            // the handler is disabled, the multi-touch sequence is not forwarded.
            if (enabled) {
                if (state == STATE_IDLE) {
                    state = STATE_ACTIVE;
                }
            }

            boolean consumed = false;
            if (forwarder != null && state == STATE_ACTIVE) {
                consumed = forwarder.onMultiTouchStart(event);
            }

            return consumed;
        }

        @Override
        public boolean onMultiTouchEnd(MotionEvent event) {
            boolean consumed = false;
            // Ends only an active sequence; state returns to IDLE first so events after a restart
            // are tracked by handleTouch.
            if (state == STATE_ACTIVE) {
                if (forwarder != null) {
                    consumed = forwarder.onMultiTouchEnd(event);
                }
                state = STATE_IDLE;

                if (longPressEnabled) {
                    restartGesture(event);
                }

            }
            return consumed;
        }

    };

    /**
     * 強引にジェスチャーの状態をリセットするメソッド。
     * @param motionEvent
     */
    private void restartGesture(MotionEvent motionEvent) {
        // The multi-touch end event becomes both the new DOWN origin and the last MOVE, so later
        // moves are measured from there. handleTouch already reset firstMove while ACTIVE, so
        // onDirectionStart can fire again; cancelled is left as it was.
        lastMoveEvent = MotionEvent.obtain(motionEvent);
        downEvent = MotionEvent.obtain(motionEvent);
        direction = DIRECTION_PENDING;
        if (listener != null) {
            listener.onSwipeRestart(motionEvent, DIRECTION_PENDING);
        }
    }


    private boolean handleTouch(MotionEvent event) {
        // Single-finger tracking runs only in IDLE or PENDING; during ACTIVE multi-touch the state
        // is reset instead.
        if (state == STATE_IDLE || state == STATE_PENDING) {
            // getAction is not masked, so pointer events carry the pointer index in bits 8 and up,
            // which the pointer cases below rely on.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Copies are kept because the framework may reuse the passed MotionEvent after
                    // dispatch.
                    downEvent = MotionEvent.obtain(event);
                    lastMoveEvent = MotionEvent.obtain(event);
                    direction = DIRECTION_PENDING;
                    // A new DOWN clears the cancelled flag left by a previous gesture.
                    cancelled = false;
                    if (listener != null) {
                        listener.onDown(event, DIRECTION_PENDING);
                    }
                    break;

                // 2本目・3本目の指のDOWN/UP
                case MotionEvent.ACTION_POINTER_DOWN + 0x100:
                case MotionEvent.ACTION_POINTER_UP + 0x100:
                case MotionEvent.ACTION_POINTER_DOWN + 0x200:
                case MotionEvent.ACTION_POINTER_UP + 0x200:
                    // Events for a second or third finger (pointer index 1 or 2) leave tracking
                    // untouched; pointer events with any other index reach default and end the
                    // gesture.
                    return consumed;
                case MotionEvent.ACTION_CANCEL:
                    // 波線ではないけど、イベントの伝播停止のためキャンセルのためのイベントだと分かるようにしておく。
                    cancelled = true;
                case MotionEvent.ACTION_UP:
                default:
                    // ACTION_CANCEL falls through to here with cancelled set, which silences
                    // onCancel; UP, CANCEL and unlisted actions all clear the tracking state.
                    if (!cancelled) {
                        // onCancel is sent only if a direction was fixed during the gesture.
                        if (listener != null && direction != DIRECTION_PENDING && direction != DIRECTION_NONE) {
                            listener.onCancel(event, direction);
                        }
                    }
                    direction = DIRECTION_NONE;
                    lastMoveEvent = null;
                    downEvent = null;
                    consumed = false;
                    firstMove = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // A MOVE without a preceding DOWN, or after a reset, is ignored.
                    if (downEvent != null) {

                        // Distance is measured from the DOWN point in raw pixels, not
                        // density-scaled; firstMove is cleared even when cancelled, so
                        // onDirectionStart fires at most once per gesture.
                        if (firstMove && SWIPE_MIN_DISTANCE <= distanceBetween(downEvent, event)) {
                            if (!cancelled) {
                                if (listener != null) {
                                    if (listener.onDirectionStart(event, directionBetween(downEvent, event))) {
                                        consumed = true;
                                    }
                                }
                            }


                            firstMove = false;
                        }

                        // 確定済みの方向を通知する
                        if (direction != DIRECTION_PENDING && !cancelled) {
                            // Fires on every MOVE once direction is fixed, but not on the MOVE
                            // that fixes it, since this check comes before that step.
                            if (listener != null) {
                                if (listener.onDirectionEnd(event, direction)) {
                                    consumed = true;
                                }
                            }
                        }

                        // Steps are measured from the last MOVE that crossed the threshold, so
                        // slow drift accumulates. At 160 dpi the threshold is
                        // round(3×160/25.4)=19, so a step must exceed 19 px on either axis.
                        int yy = deltaY(lastMoveEvent, event);
                        int xx = deltaX(lastMoveEvent, event);

                        if (swipeThresholdY < yy || swipeThresholdX < xx) {
                            // swipeDirection follows each step, while direction is fixed by the
                            // first step and kept until the gesture ends.
                            swipeDirection = directionBetween(lastMoveEvent, event);
                            if (direction == DIRECTION_PENDING) {
                                direction = directionBetween(lastMoveEvent, event);

                                if (!cancelled) {
                                    if (listener != null) {
                                        if (listener.onDirectionSet(event, direction)) {
                                            consumed = true;
                                        }
                                    }
                                }
                            }

                            if (!cancelled) {
                                if (listener != null) {
                                    if (listener.onMove(event, swipeDirection, direction)) {
                                        consumed = true;
                                    }
                                }
                            }

                            // The reference point advances only on steps that crossed the
                            // threshold.
                            lastMoveEvent = MotionEvent.obtain(event);
                        }
                    }
                    break;
            }

        } else {
            // While ACTIVE, tracking is cleared so stale DOWN data can't produce direction events
            // after multi-touch.
            direction = DIRECTION_NONE;
            lastMoveEvent = null;
            downEvent = null;
            consumed = false;
            firstMove = true;
        }
        // dispatchTouch turns a true result into STATE_PENDING.
        return consumed;
    }

    /**
     * DOWN～MOVE間の方向を求める。<br>
     * 角度ではなく、上下左右４方向を返す。
     *
     * @param downStartX DOWN X座標
     * @param downStartY DOWN Y座標
     * @param endX MOVE X座標
     * @param endY MOVE Y座標
     * @return 上下左右4方向
     */
    private static int directionOf(int downStartX, int downStartY, int endX, int endY) {
        // Example: (0,0) to (10,2) gives atan2 of 11.3°, truncated to 11, negated to 349;
        // isAngleWithin folds that to 11 for the 0° sector, giving DIRECTION_2.
        int dgree = angleBetween(downStartX, downStartY, endX, endY);

        // The default covers angles no sector matches: (0,0) to (10,-10) gives exactly 45 and
        // returns DIRECTION_0.
        int direction = DIRECTION_0;
        if (isAngleWithin(0, dgree, ANGLE_TOLERANCE_0)) {
            direction = DIRECTION_2;

        } else if (isAngleWithin(90, dgree, ANGLE_TOLERANCE_90)) {
            direction = DIRECTION_0;

        } else if (isAngleWithin(180, dgree, ANGLE_TOLERANCE_180)) {
            direction = DIRECTION_3;

        } else if (isAngleWithin(270, dgree, ANGLE_TOLERANCE_270)) {
            direction = DIRECTION_1;
        }

        return direction;
    }

    /**
     * 指定された度数 と tolerance をカバーするかどうか。
     *
     * @param pinPoint 角度の中心点
     * @param dgree 角度
     * @param tolerance 閾値角度
     * @return 閾値角度の範囲か
     */
    private static boolean isAngleWithin(int pinPoint, int dgree, int tolerance) {

        // Only the 0° sector has a negative lower bound, so only there are angles above 180
        // folded, e.g. 349 becomes 11.
        if ((pinPoint - tolerance) < 0 && 180 < dgree) {
            dgree = 360 - dgree;
        }
        return (pinPoint - tolerance) < dgree && dgree < (pinPoint + tolerance);
    }

    /**
     * ２つの座標の間の方向を返す。角度が必要であれば、#angleBetweenを呼び出すこと
     * @param ePoint 始点
     * @param mPoint 終点
     * @return 上下左右4方向の何れか
     */
    private static int directionBetween(MotionEvent ePoint, MotionEvent mPoint) {
        // Returns DIRECTION_NONE when either event is null.
        int direction = DIRECTION_NONE;
        if (ePoint != null && mPoint != null) {
            direction = directionOf(
                    (int) ePoint.getX(),
                    (int) ePoint.getY(),
                    (int) mPoint.getX(),
                    (int) mPoint.getY());
        }
        return direction;
    }

    /**
     * 水平方向からの移動角度を返す
     *
     * @param downStartX DOWN X座標
     * @param downStartY DOWN Y座標
     * @param endX MOVED X座標
     * @param endY MOVED Y座標
     * @return 水平方向からの角度
     */
    public static int angleBetween(int downStartX, int downStartY, int endX, int endY) {
        double curX = endX - downStartX;
        double curY = endY - downStartY;
        // Negating turns screen coordinates, where y grows downward, into counter-clockwise
        // degrees, and the cast truncates before negation: (0,0) to (0,-10) gives atan2 of -90°,
        // hence 90 (up). Negative results are shifted into 0..359.
        int degree = (int) ((Math.atan2(curY, curX) * 180.0) / Math.PI) * -1;
        if (degree < 0) {
            degree = 360 + degree;
        }
        return degree;
    }

    public static int distanceF(float x1, float y1, float x2, float y2) {
        // The coordinates are truncated to int before the distance is computed.
        return distance((int) x1, (int) y1, (int) x2, (int) y2);
    }

    /**
     * 2点間の距離を返す。
     * @param p1x 始点Ｘ
     * @param p1y 始点Ｙ
     * @param p2x 終点Ｘ
     * @param p2y 終点Ｙ
     * @return 距離
     */
    public static int distance(int p1x, int p1y, int p2x, int p2y) {
        // Euclidean distance truncated to int: (0,0) to (3,4) gives 5, and (0,0) to (1,1) gives 1.
        return (int) Math.sqrt(Math.pow(p2x - p1x, 2)
                + Math.pow(p2y - p1y, 2));
    }

    /**
     * ２つのイベントのX方向の移動量を返す。
     * @param p1 １つ目のイベント
     * @param p2 ２つ目のイベント
     * @return 移動量
     */
    public static int deltaX(MotionEvent p1, MotionEvent p2) {
        // -1 signals a null event; in handleTouch a -1 delta never exceeds the threshold.
        int deltaX = -1;
        if (p1 != null && p2 != null) {
            deltaX = Math.abs((int) p1.getX() - (int) p2.getX());
        }
        return deltaX;
    }

    /**
     * ２つのイベントのＹ方向の移動量を返す。
     * @param p1 １つ目のイベント
     * @param p2 ２つ目のイベント
     * @return 移動量
     */
    public static int deltaY(MotionEvent p1, MotionEvent p2) {
        int deltaY = -1;
        if (p1 != null && p2 != null) {
            deltaY = Math.abs((int) p1.getY() - (int) p2.getY());
        }
        return deltaY;
    }

    /**
     * ２つのイベントの空間的な距離を返す。
     * @param p1 １つ目のイベント
     * @param p2 ２つ目のイベント
     * @return 距離
     */
    public static int distanceBetween(MotionEvent p1, MotionEvent p2) {
        // -1 signals a null event and is below SWIPE_MIN_DISTANCE.
        int distance = -1;
        if (p1 != null && p2 != null) {
            distance = distance((int) p1.getX(), (int) p1.getY(), (int) p2.getX(), (int) p2.getY());
        }
        return distance;
    }

    private void init(Context context, GestureListener listener) {
        this.listener = listener;

        // A listener that also implements OnMultiTouchListener, such as a GestureListenerAdapter
        // subclass, becomes the multi-touch forwarder too.
        if (listener != null && listener instanceof MultiTouchDetector.OnMultiTouchListener) {
            setForwarder((MultiTouchDetector.OnMultiTouchListener) listener);
        }

        gestureDetector = new TouchFilteringGestureDetector(context, gestureListener);

        multiTouchDetector = new MultiTouchDetector(handler);

        // 3 mm in pixels from the horizontal dpi; at 480 dpi round(3×480/25.4)=57. Both axes use
        // the x dpi.
        swipeThresholdY = Math.round(3.0f * DeviceDisplayUtil.getDisplayXdpi(context) / MM_PER_INCH);
        swipeThresholdX = Math.round(3.0f * DeviceDisplayUtil.getDisplayXdpi(context) / MM_PER_INCH);
    }

    public TouchGestureHandler(Context context, GestureListener listener) {
        init(context, listener);
    }

    /**
     * シングルタッチ時の指の移動方向を通知するリスナー。
     */
    public static interface GestureListener {


        /**
         * DOWN位置からの移動距離が閾値以上になった最初のMOVEで呼び出される。<br>
         *     *方向はDIRECTION_0～３の４方向<br>
         *
         * @param direction 指の移動方向
         * @return true:イベントを消費した
         */
        boolean onDirectionStart(MotionEvent event, int direction);

        /**
         * 方向が確定した後のMOVEごとに呼び出される。
         * @param ev MotionEvent
         * @param direction スワイプ方向
         * @return true:イベントを消費した
         */
        boolean onDirectionEnd(MotionEvent ev, int direction);

        /**
         * 指のMOVEの移動量が閾値を超えた場合に呼び出される。
         *
         * @param event
         *            現在のMOVEイベント
         * @param swipeDirection
         *            最新の方向を表す。
         * @param moveDirection
         *            確定した方向。指の動きが直線であれば、２つの方向は一致する。
         * @return true:イベントを消費した
         */
        boolean onMove(MotionEvent event, int swipeDirection, int moveDirection);

        /**
         * 指の移動方向が確定した場合に呼び出される。
         * @param ev MotionEvent
         * @param direction スワイプ方向
         * @return true:イベントを消費した
         */
        boolean onDirectionSet(MotionEvent ev, int direction);

        /**
         * マルチタッチ終了後にジェスチャーを再開した時に呼び出される。
         *
         * @param ev
         *            イベント
         * @param direction
         *            方向。未確定を表すDIRECTION_PENDING
         */
        void onSwipeRestart(MotionEvent ev, int direction);

        /**
         * 指がDOWNされた時に、呼び出される。
         * @param ev
         *            DOWNイベント
         * @param direction
         *            方向。未確定を表すDIRECTION_PENDING
         */
        void onDown(MotionEvent ev, int direction);

        /**
         * 方向確定後にタッチが終了した時に呼び出される。
         * @param event
         *            イベント
         * @param direction
         *            終了前の方向
         */
        void onCancel(MotionEvent event, int direction);

        /**
         * GestureDetector互換の動作を表す。
         *
         * @param e1
         * @param e2
         * @param velocityX
         * @param velocityY
         * @param direction
         *            フリックの方向
         * @return
         */
        boolean onFling2(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, int direction);

    }

    /**
     * マルチタッチ終了時にジェスチャーを再開するかを設定する。
     * @param enabled true:再開する
     */
    public void setLongPressEnabled(boolean enabled) {
        this.longPressEnabled = enabled;
    }

    /**
     *  MultiTouchDetectorのメッセージを転送する。
     *
     * @param forwarder メッセージの転送先を設定する
     */
    public void setForwarder(MultiTouchDetector.OnMultiTouchListener forwarder) {
        this.forwarder = forwarder;
    }

    public void setPinchSensitivity(float threshold) {
        multiTouchDetector.setScaleThreshold(threshold);
    }

    public void setRotateSensitivity(float threshold) {
        multiTouchDetector.setRotateThreshold(threshold);
    }

    public MotionEvent getDownEvent() {
        // A copy of the current gesture's DOWN, or of the multi-touch end after a restart; null
        // between gestures and during ACTIVE.
        return downEvent;
    }

    /**
     * 方向を返す。
     * @return 方向
     */
    public int getDirection() {
        return direction;
    }

    /**
     * 状態を返す。
     * @return 状態
     */
    public int getState() {
        return state;
    }

    public boolean dispatchTouch(MotionEvent event) {
        // Captured before any processing so a gesture that ends on this event still reports it as
        // handled.
        boolean wasActive = state != STATE_IDLE;

        // The detector sees every event, regardless of state.
        gestureDetector.onTouchEvent(event);
        // PENDING holds while the gesture stays consumed; a gesture that stops being consumed
        // drops back to IDLE, and ACTIVE is left unchanged here.
        if (handleTouch(event)) {
            state = STATE_PENDING;
        } else if (state == STATE_PENDING) {
            state = STATE_IDLE;
        }

        // The event that starts multi-touch has already passed through handleTouch in the old
        // state.
        multiTouchDetector.onTouchEvent(event);
        // True if the state was non-idle before or after, e.g. IDLE at entry but ACTIVE after
        // multi-touch start gives true.
        return wasActive | (state != STATE_IDLE);
    }

    /**
     * Handlerの有効／無効を切り替える
     * @param b 有効/無効 true:有効
     */
    public void setEnabled(boolean b) {
        // Read only when multi-touch starts; single-finger tracking ignores it.
        enabled = b;
    }

    /**
     * GestureListenerアダプタ
     */
    public static class GestureListenerAdapter implements GestureListener, MultiTouchDetector.OnMultiTouchListener {

        /**
         * Each callback does nothing or returns false, so a subclass overrides only what it needs;
         * passing one to the constructor also installs it as the multi-touch forwarder.
         */
        @Override
        public void onDown(MotionEvent event, int direction) {

        }

        @Override
        public boolean onDirectionStart(MotionEvent event, int direction) {
            return false;
        }

        @Override
        public boolean onDirectionEnd(MotionEvent event, int direction) {
            return false;
        }

        @Override
        public boolean onMove(MotionEvent event, int swipeDirection, int direction) {
            return false;
        }

        @Override
        public boolean onDirectionSet(MotionEvent event, int direction) {
            return false;
        }

        @Override
        public void onSwipeRestart(MotionEvent event, int direction) {

        }

        @Override
        public void onCancel(MotionEvent event, int direction) {

        }

        @Override
        public boolean onFling2(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, int direction) {
            return false;
        }

        @Override
        public boolean onRotate(MotionEvent event, int angle, Point point) {
            return false;
        }

        @Override
        public boolean onPinchOut(MotionEvent event, int i, int j, Point center) {
            return false;
        }

        @Override
        public boolean onPinchIn(MotionEvent event, int i, int j, Point center) {
            return false;
        }

        @Override
        public boolean onMultiTouchStart(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onMultiTouchEnd(MotionEvent event) {
            return false;
        }
    }
}
