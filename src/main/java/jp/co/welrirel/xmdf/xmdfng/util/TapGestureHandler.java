/*
 * Sits between raw touch events and a GestureCallback. An ACTION_DOWN starts a timer lasting the
 * platform double-tap timeout, and while that timer is pending, copies of every incoming event are
 * queued. The queue is handed to onGestureBatch and cleared when the detector reports a double
 * tap, long press, scroll or confirmed single tap, when the timer fires while a finger is still
 * down, or when flush() is called. Events that arrive while no timer is pending go straight to
 * onEventPassThrough. The timeout Handler uses the constructing thread's Looper, so touches and
 * timeouts are handled on that thread.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;

/**
 * TapGestureHandler
 *
 */
public class TapGestureHandler {
    /**
     * GestureCallback
     *
     */
    public interface GestureCallback {

        /**
         * バッチ処理
         *
         * @param single
         * @param batch
         * @param extra
         */
        void onGestureBatch(boolean single, ArrayList<MotionEvent> batch, MotionEvent extra);

        /**
         * パススルー
         *
         * @param motionEvent
         */
        void onEventPassThrough(MotionEvent motionEvent);
    }

    /**
     * TapTimeoutHandler<br>
     * タイムアウト処理ハンドラー
     *
     */
    private class TapTimeoutHandler extends Handler {
        /**
         * ハンドラー
         *
         * @param message
         */
        @Override
        public void handleMessage(Message message) {
            // The timer only dispatches while a finger is still down. If the finger has already
            // lifted, the queue waits for a gesture callback or for flush().
            if (MSG_TAP_TIMEOUT == message.what && touchActive) {
                dispatch(null, false);
            }
        }
    }

    /**
     * Read once when the class is loaded.
     */
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();

    private static final int MSG_TAP_TIMEOUT = 1;

    // イベント処理のSimpleOnGestureListener
    private android.view.GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        /**
         * ダブルタップ
         *
         * @param motionEvent
         * @return result
         */
        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            // Every recognized gesture ends the pending batch. This event is passed as the extra
            // argument, with single set to false.
            dispatch(motionEvent, false);
            return true;
        }

        /**
         * 長押し
         *
         * @param motionEvent
         */
        @Override
        public void onLongPress(MotionEvent motionEvent) {
            dispatch(motionEvent, false);
        }

        /**
         * スクロール
         *
         * @param motionEvent1
         * @param motionEvent2
         * @param distanceX
         * @param distanceY
         * @return result
         */
        @Override
        public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2,
                float distanceX, float distanceY) {
            // Dispatches with the first event of the scroll and returns false.
            dispatch(motionEvent1, false);
            return false;
        }

        /**
         * シングルタップ
         *
         * @param motionEvent
         * @return result
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            // The only path that reports single as true.
            dispatch(motionEvent, true);
            return true;
        }
    };

    // タッチイベント処理クラス
    private TouchFilteringGestureDetector gestureDetector;
    // リスナー
    private GestureCallback listener;
    // タイムアウト処理ハンドラ
    private TapTimeoutHandler handler = new TapTimeoutHandler();
    // 処理イベントの一括処理配列
    private ArrayList<MotionEvent> events = new ArrayList<MotionEvent>();
    // タッチアクティブフラグ (タッチ状態のトラッキング)
    private boolean touchActive = false;

    /**
     * TapGestureHandler
     *
     * @param context
     * @param listener
     */
    public TapGestureHandler(Context context, GestureCallback listener) {
        gestureDetector = new TouchFilteringGestureDetector(context, gestureListener);
        // リスナーの設定
        this.listener = listener;
    }

    /**
     * dispatch
     * (内部処理)<br>
     * Gestureイベントのリスナー呼び出し
     *
     * @param motionEvent
     * @param single
     */
    private void dispatch(MotionEvent motionEvent, boolean single) {
        // Removing the timer first makes hasPendingTap() false afterwards, so handleTouch passes
        // later events straight through. The listener receives the live list, which is cleared
        // right after it returns, so it must copy anything it wants to keep.
        handler.removeMessages(MSG_TAP_TIMEOUT);
        if (events.size() > 0) {
            listener.onGestureBatch(single, events, motionEvent);
        }
        events.clear();
    }

    /**
     * flush
     * (外部公開処理)<br>
     * 処理中のタッチイベントの処理ルーチン呼び出し
     */
    public void flush() {
        dispatch(null, false);
    }

    /**
     * hasPendingTap
     *
     * @return result
     */
    public boolean hasPendingTap() {
        return handler.hasMessages(MSG_TAP_TIMEOUT);
    }

    /**
     * handleTouch
     *
     * @param motionEvent
     * @return result
     */
    public boolean handleTouch(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // touchActive is true between DOWN/MOVE and UP/CANCEL, and it decides whether a
                // timeout dispatches.
                touchActive = true;
                break;
            case MotionEvent.ACTION_MOVE:
                touchActive = true;
                break;
            case MotionEvent.ACTION_UP:
                touchActive = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                touchActive = false;
                break;
            default:
                break;
        }

        // タッチ後、一定時間内（シングルtap判断時間）に動けばキャンセルする
        boolean shouldStartTimer = MotionEvent.ACTION_DOWN == motionEvent.getAction() && !handler.hasMessages(MSG_TAP_TIMEOUT);
        // A second DOWN inside the timeout, such as the start of a double tap, does not restart
        // the timer, so both taps end up in the same batch.
        if (shouldStartTimer) {
            // タップのタイマーを起動
            handler.sendEmptyMessageDelayed(MSG_TAP_TIMEOUT, DOUBLE_TAP_TIMEOUT);
        } else if (MotionEvent.ACTION_CANCEL == motionEvent.getAction()) {
            // タイムアウトを消す
            handler.removeMessages(MSG_TAP_TIMEOUT);
        }
        // Queue events while deciding what to do
        if (hasPendingTap()) {
            // Copied with obtain so the queued event stays valid after the caller's event is
            // reused. The DOWN that just started the timer is queued too.
            events.add(MotionEvent.obtain(motionEvent));
        }
        // If the detector recognizes a gesture on this event, dispatch runs inside this call and
        // removes the timer, so the same event is then also passed through below.
        boolean isTouched = gestureDetector.onTouchEvent(motionEvent);
        // すぐにリスナーに送られた場合
        if (!hasPendingTap()) {
            // Pass this motion event through to the application's listener
            if (null != listener) {
                listener.onEventPassThrough(motionEvent);
            }
        }
        // Returns the detector's own result, regardless of queueing or pass-through.
        return isTouched;
    }
}
