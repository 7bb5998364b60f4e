/*
 * Paints bitmaps onto a SurfaceView by locking the holder's canvas, drawing the bitmap unscaled at
 * the top-left and posting the frame. The last bitmap given to draw is kept in mBitmap so it can
 * be repainted when the surface is created, when its size settles or when drawing is turned back
 * on; drawBitamp paints without replacing it. A draw is held back in two cases. The first is while
 * drawing is off (mIsWaitDraw, plus a bitmap kept in mWaitBitmap for drawBitamp). The second is
 * while the holder's frame size differs from the view size (mIsWaitOrientaionChanged);
 * onSizeChanged and surfaceChanged replay it once the sizes match. Exceptions in onSizeChanged,
 * surfaceCreated and surfaceRedraw go to XmdfUIBase.onXmdfException with the exception listener
 * instead of being thrown.
 */
package jp.co.welrirel.android.xmdf.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.co.welrirel.xmdf.xmdfng.util.ActivityCallbacks;

import app.log.Logger;

/**
 * サーフェイスビュー です. <br>
 */
public class XmdfSurface extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * リスナーのインターフェース<br>
     *
     */
    public interface OnXMDFSurfaceListener {

        /**
         * サーフェイス生成時のイベントです. <br>
         */
        void onCreate();
        /**
         * サーフェイスサイズ変更時のイベントです. <br>
         * 
         * @param w
         *            サーフェイスの横幅
         * @param h
         *            サーフェイスの縦幅
         * @param oldw
         *            変更前のサーフェイスの横幅
         * @param oldh
         *            変更前のサーフェイスの縦幅
         * 
         */
        void onSizeChanged(int w, int h, int oldw, int oldh);
        /**
         * 描画後に呼び出されるイベントです. <br>
         * 
         * @param canvas
         *            canvas
         */
        void onPostDraw(Canvas canvas);
    }
    /**
     * サーフェイスホルダー
     */
    private SurfaceHolder mHolder = null;
    /**
     * イメージ
     */
    private Bitmap mBitmap = null;
    /**
     * 描画停止中にdrawBitampされたBitmapの保持用
     */
    private Bitmap mWaitBitmap;
    /**
     * 画面サイズ変更リスナー
     */
    private OnXMDFSurfaceListener mOnSizeChangedListener = null;
    /** サイズチェンジ待ちか */
    private boolean mIsWaitOrientaionChanged = false;
    /** 描画保留中か */
    public boolean mIsWaitDraw = false;
    /** 描画可能(現在のonResume状態) */
    public boolean mIsEnableDraw = true;
    /** 例外発生時の通知先 */
    private XmdfUIBase.OnXmdfExceptionListener mOnXmdfExceptionListener;

    /**
     * コンストラクタ <br>
     * 
     * @param context
     *            Context
     */
    public XmdfSurface(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * コンストラクタ <br>
     * 
     * @param context
     *            Context
     * @param attrs
     *            AttributeSet
     */
    public XmdfSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * 初期化(コンストラクタ) <br>
     */
    private void initialize(Context context) {
        // Both kinds of focus are on by default; XmdfDrawView's setFocusable and
        // setFocusableInTouchMode can turn them off later.
        setFocusable(true);
        setFocusableInTouchMode(true);
        // 自身のオブジェクトとひも付ける
        mHolder = getHolder();
        // Registering this object makes surfaceCreated, surfaceChanged and surfaceDestroyed run
        // here.
        mHolder.addCallback(this);
    }

    /**
     * 描画処理です. <br>
     * 
     * @param bitmap
     *            表示するイメージ
     */
    public void draw(Bitmap bitmap) {
        // Stored before any check, so even a draw that is held or deferred leaves this as the
        // image to replay later; releaseAll later recycles it.
        mBitmap = bitmap;
        
        // サーフェイスを描画させる(lockCanvas & unlockCanvas) ************************
        if (!mIsEnableDraw) {
            // 描画不可の場合は保留
            mIsWaitDraw = true;
            // A newer draw replaces any pending drawBitamp. Recycling the kept bitmap makes
            // setIsEnableDraw replay mBitmap instead.
            if (mWaitBitmap != null) {
                mWaitBitmap.recycle();
                mWaitBitmap = null;
            }
        } else {
            // 現在のサーフェイスと、今回の描画矩形が同じなのを確認
            final Rect holderRect = getHolder().getSurfaceFrame();
            // Example: right after a rotation the view may be 1920x1080 while the holder frame is
            // still 1080x1920. The draw is skipped and flagged, and the size callbacks repaint
            // mBitmap once the two agree.
            if (holderRect.width() != getWidth() || holderRect.height() != getHeight()) {
                // サーフェイスサイズが未確定のため、サイズ変更を待つ
                mIsWaitOrientaionChanged = true;
                return;
            }
            
            final Canvas canvas = mHolder.lockCanvas();
            // This returns with the deferred flag unchanged and without calling onPostDraw.
            if(canvas == null) {
                // キャンバスが取得できない場合は何もしない
                return;
            }
            // キャンバスに描画
            if (mBitmap != null  && !mBitmap.isRecycled()) {
                canvas.drawBitmap(mBitmap, 0, 0, null);
            }
            // 描画後のコールバックを呼ぶ
            if(mOnSizeChangedListener != null) {
                // Runs before unlockCanvasAndPost, so whatever the listener draws lands in the
                // same posted frame.
                mOnSizeChangedListener.onPostDraw(canvas);
            }
            // 描画の終了(描画結果の反映)
            mHolder.unlockCanvasAndPost(canvas);
            // Cleared only after a frame was actually posted.
            mIsWaitOrientaionChanged = false;
        }
    }
    
    /**
     * 描画処理です.
     * サーフェイスサイズによらず、パラメータに渡したBitmap(の論理サイズ)をそのまま表示します
     * 私自身が控えておくローカルBitmapも更新されません.
     * @param bitmap
     *            描画させるBitmap
     */
    public void drawBitamp(Bitmap bitmap){
        // mBitmap is not touched here, so a later replay from the size callbacks paints the draw()
        // bitmap, not this one.
        if (!mIsEnableDraw) {
            // 描画不可の場合は保留
            mIsWaitDraw = true;
            // At most one pending bitmap is kept; an older one is recycled before being replaced.
            if (mWaitBitmap != null) {
                mWaitBitmap.recycle();
                mWaitBitmap = null;
            }
            // 保留用にコピーを保持する
            mWaitBitmap = Bitmap.createBitmap(bitmap);
        } else {

            final Rect holderRect = getHolder().getSurfaceFrame();
            if (holderRect.width() != getWidth() || holderRect.height() != getHeight()) {
                // サーフェイスサイズが未確定のため、サイズ変更を待つ
                mIsWaitOrientaionChanged = true;
                return;
            }
            
            final Canvas canvas = mHolder.lockCanvas();
            if(canvas == null) {
                // キャンバスが取得できない場合は何もしない
                return;
            }
            // キャンバスに描画
            if (bitmap != null && !bitmap.isRecycled()) {
                // With a null or recycled bitmap the canvas is still locked and posted, just
                // without a bitmap drawn.
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
            // 描画の終了(描画結果の反映)
            mHolder.unlockCanvasAndPost(canvas);
            mIsWaitOrientaionChanged = false;
        }
    }

    
    /**
     * 現在描画中のビットマップを返します.
     * 
     * @return 現在描画中のビットマップ
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * サーフェイスサイズ変更時のイベントです. <br>
     * 
     * @param w
     *            サーフェイスの横幅
     * @param h
     *            サーフェイスの縦幅
     * @param oldw
     *            変更前のサーフェイスの横幅
     * @param oldh
     *            変更前のサーフェイスの縦幅
     * 
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.logDebug("XmdfSurface", "onSizeChanged = "+w+", "+h+" <- "+oldw+", "+oldh);
        ActivityCallbacks.Callback callback = null;
        try {
            super.onSizeChanged(w, h, oldw, oldh);
            // 縦横変化した場合にのみ処理
            if(w>h ? h != oldh:w != oldw) {
                // リスナーにサイズ変更を通知
                if(mOnSizeChangedListener != null){
                    // Created and started only when a listener exists; the finally block
                    // unregisters it only in that case, including when the listener throws.
                    callback = ActivityCallbacks.createCallback();
                    callback.onStart();
                    mOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
                }
                
                // 保留中の場合 
                if(mIsWaitOrientaionChanged) {
                    // 自動回転などの対策
                    // サーフェイスサイズが一致した場合のみ再描画する
                    if(w == getHolder().getSurfaceFrame().width()  && h == getHolder().getSurfaceFrame().height()) {
                        // Needs mIsWaitDraw set: enabling replays the held draw through
                        // setIsEnableDraw, and disabling again restores the paused state.
                        if (!mIsEnableDraw) {
                            // 保留中の描画を反映してから描画停止状態に戻す
                            setIsEnableDraw(true);
                            setIsEnableDraw(false);
                        } else {
                            // 普通に描ければOK
                            if(mBitmap != null){
                                // draw re-checks the frame size, which now matches, so this call
                                // paints and clears the deferred flag.
                                draw(mBitmap);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { // NOPMD
            XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
        } finally {
            if(callback != null) {
                ActivityCallbacks.unregisterCallback(callback);
            }
        }
    }
    
    /**
     * このView, 関連オブジェクトをすべて開放する
     */
    public void releaseAll() {
        // Recycles the bitmap that was passed to draw, so the caller must not draw with it
        // afterwards; getBitmap returns null from now on.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        // With the listeners dropped, later create and size events notify no one.
        mOnSizeChangedListener = null;
        mOnXmdfExceptionListener = null;
    }
    
    /**
     * 描画のON/OFF(pauseの時はOFF, resumeの時はON
     * @param isEnableDraw
     */
    public void setIsEnableDraw(boolean isEnableDraw) {
        mIsEnableDraw = isEnableDraw;
        if (mIsEnableDraw) {
            // Only turning drawing on replays anything; turning it off just records the flag.
            if (mIsWaitDraw) {
                if (mWaitBitmap != null) {
                    // 非表示中にdrawBitampが呼ばれた場合
                    drawBitamp(mWaitBitmap);
                    // Recycled as soon as drawBitamp returns, even when drawBitamp deferred on a
                    // size mismatch, in which case a later size-driven replay paints mBitmap
                    // instead.
                    mWaitBitmap.recycle();
                    mWaitBitmap = null;
                } else {
                    draw(mBitmap);
                }
            }
        }
    }

    /**
     * サーフェイスサイズ変更リスナーをセットします. <br>
     * 
     * @param l
     *            リスナー
     * 
     */
    public void setOnSizeChangedListener(OnXMDFSurfaceListener l) {
        // This one listener receives onCreate, onSizeChanged and onPostDraw.
        mOnSizeChangedListener = l;
    }
    
    /**
     * Xmdfの例外ハンドラをセットします
     * @param l
     */
    public void setXmdfExceptionListener(XmdfUIBase.OnXmdfExceptionListener l) {
        mOnXmdfExceptionListener = l;
    }

    /**
     * サーフェイス状態変更時のイベントです. <br>
     * 
     * @param holder
     *            サーフェイスホルダー
     * 
     * @param format
     *            フォーマット
     * 
     * @param w
     *            サーフェイスの横幅
     * 
     * @param h
     *            サーフェイスの縦幅
     * 
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // 保留中の場合 
        if(mIsWaitOrientaionChanged) {
            // 自動回転などの対策
            // Viewサイズと一致した場合のみ再描画する
            if(w == getWidth()  && h == getHeight()) {
                // Mirrors onSizeChanged from the surface side: the holder's new w and h must equal
                // the view size. For example, 1920x1080 in both replays the deferred draw.
                if (!mIsEnableDraw) {
                    // 保留中の描画を反映してから描画停止状態に戻す
                    setIsEnableDraw(true);
                    setIsEnableDraw(false);
                } else {
                    // 普通に描ければOK
                    if(mBitmap != null){
                        draw(mBitmap);
                    }
                }
            }
        }
    }

    /**
     * サーフェイス生成時のイベントです. <br>
     * 
     * @param holder サーフェイスホルダー
     * 
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The first paint into the new surface happens before onCreate, so the listener is
        // notified after that attempt; if the sizes still differ, the draw is only flagged for the
        // size callbacks.
        try {
            if (!mIsEnableDraw) {
                // 保留中の描画を反映してから描画停止状態に戻す
                setIsEnableDraw(true);
                setIsEnableDraw(false);
            } else {
                // 普通の場合 普通に描ければOK
                // local保存の最新bitmapを書き込ませる
                if(mBitmap != null){
                    draw(mBitmap);
                }
            }
            
            // イベントを通知
            if (mOnSizeChangedListener != null) {
                mOnSizeChangedListener.onCreate();
            }
        } catch (Exception e) { // NOPMD
            XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
        }
    }

    /**
     * サーフェイス破棄時のイベントです. <br>
     * 
     * @param holder サーフェイスホルダー
     * 
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Keep No Process
    }

    /**
     * サーフェイス復帰時のイベントです. <br>
     * 
     */
    public void surfaceRedraw() {
        // A public way to repaint the stored bitmap; it does nothing when no bitmap was drawn or
        // after releaseAll.
        try {
            if (mBitmap != null) {
                draw(mBitmap);
            }
        } catch (Exception e) { // NOPMD
            XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
        }
    }
}
