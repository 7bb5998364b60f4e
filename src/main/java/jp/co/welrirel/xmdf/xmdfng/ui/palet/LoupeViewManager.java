/*
 * Hosts one magnifier child view inside a full-size layout and keeps it next to the user's finger
 * without covering it. A press seen by onTouchEvent shows the loupe when it is enabled and a
 * listener is set, keeps a copy of that event and records the layout's screen origin. handleTouch,
 * which the caller feeds, hides the loupe on release or cancel and moves it while the finger
 * moves. The loupe is moved by rewriting the left and top margins of the child's shared layout
 * params, after screen coordinates are made local by subtracting the stored origin. The controller
 * from getLoupeController lets outside code turn the loupe on or off, push bitmaps into it and
 * free its buffers.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.palet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.viewer.error.ViewerException;

import app.viewer.callback.BitmapListener;
import app.viewer.callback.BrightnessRestorable;
import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;

/**
 * Also implements recycle, which frees the loupe buffers and cuts its links so later calls fall
 * through their null checks.
 */
public class LoupeViewManager extends LinearLayout implements BrightnessRestorable{
    
    /** ルーペ部分のview */
    private LoupeView loupeView;

    /** 外部から設定されたリスナ */
    private LoupeView.LoupeListener listener;
    
    /** ルーペの有効・無効フラグ */
    private boolean loupeEnabled = false;

    /** 外部Viewから親Viewの原点へのオフセット(x) */
    private int originX = 0;

    /** 外部Viewから親Viewの原点へのオフセット(y) */
    private int originY = 0;

    private static final int LOUPE_WIDTH_DP = 133;
    private static final int LOUPE_HEIGHT_DP = 133;
    private static final int LOUPE_GAP_DP = 33;
    
    /**
     * Gap in pixels between the finger and the loupe edge, scaled from the dp constant; density
     * 2.0 gives 66.
     */
    private int gap;

    /** 最後に押下されたときのイベント */
    private MotionEvent lastEvent = null;

    /**
     * Each method checks loupeView first, because recycle sets it to null.
     */
    private LoupeController loupeController = new LoupeController() {
        
        @Override
        public void setEnabled(boolean enabled) {
            setIsEnableLopupe(enabled);
        }
        
        @Override
        public void onBitmap(Bitmap bitmap, boolean isLoadQuery) throws ViewerException {
            if (loupeView != null){
                loupeView.drawLoupe(bitmap, isLoadQuery);
                
            }
        }
        
        @Override
        public void release() {
            if (loupeView != null) {
                loupeView.releaseBuffers();
            }
        }
    };

    /** デフォルトのリスナー(設定が無かった場合に使用) */
    private LoupeView.LoupeListener defaultListener = new LoupeView.LoupeListener() {
        // With no outside listener the error is wrapped and thrown back to whoever triggered it.
        @Override
        public void onError(Exception e) {
            if (listener == null) {
                throw ViewerException.wrap(e);
            } else {
                listener.onError(e);
            }
        }
        
        @Override
        public Bitmap createSourceBitmap() {
            if ( listener != null ) {
                return listener.createSourceBitmap();
            }

            return null;
        }
        
        @Override
        public boolean isLoupeLocked() {
            if ( listener != null ) {
                return listener.isLoupeLocked();
            }
            // Without an outside listener the loupe counts as unlocked, so updatePosition takes
            // the unlocked branch.
            return false;
        }
    };
    /**
     * One instance, built in the constructor, is changed in place and reapplied on every move;
     * recycle sets it to null.
     */
    private LinearLayout.LayoutParams layoutParams;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public LoupeViewManager(final Context context) {
        super(context);
        
        final Display display =
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Sizes use scaledDensity, raised to at least 1.5 on low-density screens; at 1.0 and 160
        // dpi the loupe is round(133*1.5)=200 px square and the gap round(33*1.5)=50 px.
        float density = metrics.scaledDensity;
        // 低密度の端末では最低1.5倍のスケールとする
        if(density < 1.5f && DeviceDisplayUtil.getDensityDpi(context) <= 160) {
            density = 1.5f;
        } 
                
        layoutParams = new LinearLayout.LayoutParams(
                Math.round(LOUPE_WIDTH_DP * density),
                Math.round(LOUPE_HEIGHT_DP * density));


        
        loupeView = new LoupeView(context);
        this.addView(loupeView, layoutParams);
        // Starts hidden; it becomes visible only during a press.
        loupeView.setVisibility(View.INVISIBLE);
        // The view always reports to the fallback listener, so the outside listener can be set or
        // replaced later without touching the view.
        loupeView.setOnLoupeViewListener(defaultListener);
        this.gap = Math.round(density * LOUPE_GAP_DP);
        
    }
    
    /**
     * ルーペのプロットする位置を変更します.
     *
     * @param x 外部Viewからの相対座標(x)
     * @param y 外部Viewからの相対座標(y)
     * @throws ViewerException
     */
    private void updatePosition(final int x, final int y) throws ViewerException {
        // isShown is false while the loupe is hidden, so a hidden loupe is never moved, though its
        // focus is.
        if (loupeView == null || (!loupeView.isShown())) {
            return;
        }

        loupeView.moveFocus(x, y);

        // レイアウトパラメーターが無ければ何もしない
        if (this.layoutParams == null) {
            return;
        }
        
        // Negative coordinates are clamped to 0 so the edge tests below compare against the
        // layout's origin.
        final int X = x < 0 ? 0 : x;
        final int Y = y < 0 ? 0 : y;
        // Locked: the loupe sits beside the finger. With width 200 and gap 50, X=100 is under 250,
        // so leftMargin is 150 (right of the finger); X=400 gives 400-200-50=150 (left of it).
        if (defaultListener.isLoupeLocked()) {
            // ルーペ固定時
            if (X < this.gap + loupeView.getWidth()) {
                // 指の右隣に表示
                this.layoutParams.leftMargin = X + this.gap;
            } else {
                // それ以外は指の左隣に表示
                this.layoutParams.leftMargin = X - loupeView.getWidth() - this.gap;
            }

            // Vertical centring on the finger, clamped to the layout; with loupe height 200 and
            // layout height 1000, Y=950 is over 900, so topMargin is 800.
            if (Y < loupeView.getHeight() / 2) {
                // 上部ギリギリ
                this.layoutParams.topMargin = 0;
            } else if (Y > (this.getHeight() - loupeView.getHeight() / 2)) {
                // 下部ギリギリ
                this.layoutParams.topMargin = this.getHeight() - loupeView.getHeight();
            } else {
                this.layoutParams.topMargin = Y - loupeView.getHeight() / 2;
            }
            
        } else if (!defaultListener.isLoupeLocked()) {
            // ルーペ非固定時
            if (Y < loupeView.getHeight() + this.gap) {
                // 上辺
                if (X < loupeView.getWidth() + this.gap) {
                    // 左辺かつ上辺
                    if (Y < loupeView.getHeight() / 2) {
                        // 上部ギリギリ
                        this.layoutParams.topMargin = 0;
                    } else {
                        // Unlocked and within height+gap of the top there is no room above the
                        // finger, so the loupe goes beside it, centred vertically with its top
                        // clamped to 0.
                        this.layoutParams.topMargin = Y - loupeView.getHeight() / 2;
                    }
                    this.layoutParams.leftMargin = X + this.gap;
                } else {
                    // 左辺以外かつ上辺
                    this.layoutParams.leftMargin = X - (loupeView.getWidth() + this.gap);
                    if (Y < loupeView.getHeight() / 2) {
                        // 上部ギリギリ
                        this.layoutParams.topMargin = 0;
                    } else {
                        this.layoutParams.topMargin = Y - loupeView.getHeight() / 2;
                    }
                }
            } else {
                // 上辺付近でなければ
                if (X < loupeView.getWidth() / 2) {
                    // 左ギリギリ
                    this.layoutParams.leftMargin = 0;
                } else if (X > (this.getWidth() - loupeView.getWidth() / 2)) {
                    // 右ギリギリ
                    this.layoutParams.leftMargin = this.getWidth() - loupeView.getWidth();
                } else {
                    // Otherwise the loupe is centred above the finger and clamped to the left and
                    // right edges.
                    this.layoutParams.leftMargin = X - loupeView.getWidth() / 2;
                }
                // This branch only runs when Y is at least height+gap, so the margin is never
                // negative; Y=600 with height 200 and gap 50 gives 350.
                this.layoutParams.topMargin = Y - (loupeView.getHeight() + this.gap);
            }
        }
        
        // Reapplying the changed params makes the layout place the child at its new margins.
        loupeView.setLayoutParams(layoutParams);
    }

    /**
     * タッチイベントをハンドリングします.
     *
     * @param event タッチイベント
     * @return false呼び出しもとで同じイベントをハンドリングする場合
     *
     */
    public boolean handleTouch(final MotionEvent event) {
        // Always returns false, so the caller goes on handling the same event.
        boolean handleTouch = false;
        // The origin is rebuilt from this view's screen location on each call; it is reset first
        // because the lines below add to it.
        this.originX = 0;
        this.originY = 0;
        int[] location = new int[2];
        super.getLocationOnScreen(location);
                
        if (location[0] != 0 || location[1] != 0) {
            this.originX += location[0];
            this.originY += location[1];
        }
        
        
        try {
            if (loupeView != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // 指を離した
                        lastEvent = null;
                        // Clearing lastEvent means enabling the loupe later will not show it for a
                        // press that has ended.
                        loupeView.setVisibility(View.INVISIBLE);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // 指を移動している
                        if (loupeEnabled && (listener != null) && loupeView.isShown()) {
                            // Raw screen coordinates minus the origin give coordinates local to
                            // this layout.
                            this.updatePosition((int) event.getRawX() - this.originX, (int) event.getRawY() - this.originY);
                        }
                        break;
                }
            }
        } catch (ViewerException ex) {
                // 例外処理
                if (this.defaultListener == null) {
                    RuntimeException rtEx = new RuntimeException();
                    rtEx.initCause(ex);
                    rtEx.setStackTrace(ex.getStackTrace());
                    throw rtEx;
                } else {
                    // Errors go to the fallback listener, which forwards them to the outside
                    // listener or rethrows them wrapped.
                    this.defaultListener.onError(ex);
                }
            }

        return handleTouch;
    }

    /**
     * ルーペ操作を提供するインタフェースを取得します.
     *
     * @return ルーペコントローラー
     */
    public LoupeController getLoupeController() {
        // Returns the same instance on every call.
        return this.loupeController;
    }
    
    @Override
    public void recycle() {
        // ルーペのbitmapを明示的に破棄
        if (loupeView != null) {
            // After this, the touch handlers, setIsEnableLopupe and the controller all find
            // loupeView null and do nothing.
            loupeView.releaseBuffers();
            loupeView = null;
            listener = null;
            layoutParams = null;
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (loupeView != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 指を押しているときのみ表示
                        this.lastEvent = MotionEvent.obtain(event);
                        if (loupeEnabled && (listener != null) && (!loupeView.isShown())) {
                            loupeView.setVisibility(View.VISIBLE);
                        }

                        Rect rect = new Rect();
                        // On press the origin comes from the global visible rect, while
                        // handleTouch uses getLocationOnScreen.
                        getGlobalVisibleRect(rect);
                        originX = rect.left;
                        originY = rect.top;
                        // This runs even when the loupe stayed hidden; updatePosition then returns
                        // early.
                        updatePosition((int) event.getRawX() - originX, (int) event.getRawY() - originY);
                        break;
                }
            }
        } catch (ViewerException ex) {
                // 例外処理
                if (this.defaultListener == null) {
                    RuntimeException rtEx = new RuntimeException();
                    rtEx.initCause(ex);
                    rtEx.setStackTrace(ex.getStackTrace());
                    throw rtEx;
                } else {
                    this.defaultListener.onError(ex);
                }
            }
        
        // Returning false on ACTION_DOWN means this view gets no later events of the gesture, so
        // moves and release reach the loupe only through handleTouch.
        return false;
    }

    /**
     * ルーペの有効/無効を設定します.
     *
     * @param enabled true：有効
	 *				  false：無効
     */
    public void setIsEnableLopupe(final boolean enabled) {
        try {
            this.loupeEnabled = enabled;
            if (enabled) {
                // Turning the loupe on during a press shows it at the last press point, using the
                // origin stored then.
                if (loupeView != null && lastEvent != null) {
                    loupeView.setVisibility(View.VISIBLE);
                    this.updatePosition((int) lastEvent.getRawX() - originX,
                                        (int) lastEvent.getRawY() - originY);
                }
            } else {
                if (loupeView != null) {
                    // Turning it off hides the loupe only if it is shown; lastEvent is kept, so
                    // turning it back on mid-press shows it again.
                    if (loupeView.isShown()) {
                        loupeView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } catch (ViewerException ex) {
            if (this.defaultListener == null) {
                RuntimeException rtEx = new RuntimeException();
                rtEx.initCause(ex);
                rtEx.setStackTrace(ex.getStackTrace());
                throw rtEx;
            } else {
                this.defaultListener.onError(ex);
            }
        }
    }

    /**
     * LoupeViewリスナをセットします.
     *
     * @param listener LoupeViewリスナ
     */
    public void setOnLoupeViewListener(final LoupeView.LoupeListener listener) {
        // May be null; then a press does not show the loupe and errors are rethrown.
        this.listener = listener;
    }
    
    /**
     * ルーペ操作を提供するインタフェースです.
     */
    public interface LoupeController extends BitmapListener {
        /**
         * ルーペの有効・無効を設定します.
         * @param enabled 有効の場合はtrue
         */
        public void setEnabled(final boolean enabled);
        /**
         * ルーペのbitmapをクリアします.
         */
		public void release();

    }
}
