/*
 * Hosts an XmdfSurface and an ImageView in one FrameLayout and shows each page through one of
 * them. By default the surface paints each bitmap. ImageView mode detaches the surface, turns its
 * drawing off and shows the bitmap in the ImageView instead. Every draw() call still passes
 * through the surface, which keeps the latest bitmap as the local bitmap that getBitmap, redraw,
 * mode switches and resume read back. One OnXMDFSurfaceListener is shared: the surface reports
 * create, size and post-draw events in surface mode, and this class reports them in ImageView
 * mode, holding onCreate until the view has a nonzero size.
 */
package jp.co.welrirel.android.xmdf.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.welrirel.android.xmdf.app.XmdfUIBase;

public class XmdfDrawView extends FrameLayout {
    /** ImageViewモード有効／無効 */
    private boolean mIsImageViewMode = false;
    /** 描画のON/OFF(pauseの時にfalse:非描画) */
    private boolean mIsEnableDraw = true;
    /** サーフェスビュー */
    private XmdfSurface mSurface;
    /** イメージビュー */
    private ImageView mImageView;
    /** サイズチェンジイベントのリスナ */
    private XmdfSurface.OnXMDFSurfaceListener mOnXmdfSurfaceListener;
    /** ImageViewモードの onCreate保留中 true : サイズ確定待ち false : それ以外 */
    private boolean mIsWaitPostOnCreate = false;
    /** ImageViewモードの onPostDraw保留中 true : 保留中 false : それ以外 */
    private boolean mIsWaitDrawImage = false;
    
    public XmdfDrawView(Context context) {
        super(context);
        initialize();
    }

    public XmdfDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        mSurface = new XmdfSurface(getContext());
        /** ImageViewは初期は非表示 */
        mImageView = new ImageView(getContext()) {

            // Each draw() call in ImageView mode arms mIsWaitDrawImage, and the first onDraw that
            // gets past the guard delivers onPostDraw with this ImageView's canvas. The flag is
            // cleared before the callback, so one draw() yields one onPostDraw, and a draw() made
            // inside the callback arms it again.
            @Override
            protected void onDraw(Canvas canvas) {
                // The guard checks the surface's local bitmap, not this ImageView's drawable.
                // After releaseAll nulls it, nothing is painted and an armed onPostDraw stays
                // pending.
                if (mSurface.getBitmap() == null || mSurface.getBitmap().isRecycled()) {
                    return;
                }
                super.onDraw(canvas);
                // Viewの描画が終わっていて、未だPostDrawが呼び出されていない場合で呼び出し
                if(mIsWaitDrawImage && mOnXmdfSurfaceListener != null) {
                    mIsWaitDrawImage = false;
                    mOnXmdfSurfaceListener.onPostDraw(canvas);
                }
            }
        };
        
       mImageView.setVisibility(View.GONE);
       // 自身はフォーカスを持たない
       super.setFocusable(false);
       super.setFocusableInTouchMode(false);
       // SurfaceViewとImageViewをaddViewしとく
       super.addView(mSurface);
       // Added after the surface, so in the FrameLayout it is the later child and is drawn above
       // it.
       super.addView(mImageView);
    }
    
    
    /**
     * A null or recycled bitmap clears the drawable instead, so the ImageView never keeps a
     * recycled bitmap to draw.
     */
    private void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            // 不正ビットマップは描画せず、直接ImageViewをNullにする
            mImageView.setImageDrawable(null);
        } else {
            mImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * 描画処理です.
     * 
     * @param bitmap
     *            描画させるBitmap
     */
    public void draw(Bitmap bitmap) {
        // onPostDraw is armed only when a listener exists, so without one mIsWaitDrawImage stays
        // false.
        if(mIsImageViewMode && mIsEnableDraw) {
            setImageBitmap(bitmap);
            if(mOnXmdfSurfaceListener != null) {
                mIsWaitDrawImage = true;
            }
        }
        // Runs in both modes. In ImageView mode the surface's drawing is off, so it only records
        // the bitmap as its local bitmap and marks a pending draw, which a later return to surface
        // mode replays.
        mSurface.draw(bitmap);
    }
    
    /**
     * 描画処理です.
     * サーフェイスサイズによらず、パラメータに渡したBitmap(の論理サイズ)をそのまま表示します
     * @param bitmap
     *            描画させるBitmap
     */
    public void drawBitamp(Bitmap bitmap){
        // The ImageView path neither updates the surface's local bitmap nor arms onPostDraw. The
        // else branch covers surface mode and also ImageView mode while paused, where the surface
        // (drawing off) keeps the bitmap as a pending drawBitamp.
        if(mIsImageViewMode && mIsEnableDraw) {
            setImageBitmap(bitmap);
        } else {
            mSurface.drawBitamp(bitmap);
        }
    }
    
    /**
     * 現在描画しているビットマップを返します.
     * 
     * @return 現在描画されているビットマップを返します
     */
    public Bitmap getBitmap() {
        // This is the bitmap last passed to draw; drawBitamp never changes it, and it is null
        // after releaseAll.
        return mSurface.getBitmap();
    }
    
    /**
     * サーフェイスビューを返します. <br>
     * 
     * @return Surfaceview
     * 
     */
    public SurfaceView getSurfaceView() {
        return mSurface;
    }
    
    /**
     * 描画が可能であるかを返します. <br>
     * trueの場合は描画が可能です <br>
     * falseの場合は描画されません.
     * 
     * @return trueの場合は描画可<br>
     *         falseの場合は描画不可
     */
    public boolean isEnableDraw() {
        return mIsEnableDraw;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // In surface mode the surface reports its own size changes, so only ImageView mode
        // forwards them from here.
        if(mIsImageViewMode) {
            if(mOnXmdfSurfaceListener != null) {
                // Example: switched to ImageView mode at 0x0, so onCreate was held. A later
                // 1080x1920 layout sends onCreate, then onSizeChanged(1080, 1920, 0, 0), so the
                // listener always sees create before size.
                if(mIsWaitPostOnCreate && w != 0 && h != 0) {
                    mOnXmdfSurfaceListener.onCreate();
                    mIsWaitPostOnCreate = false;
                }
                mOnXmdfSurfaceListener.onSizeChanged(w, h, oldw, oldh);
            }
        }
    }
    
    /**
     * 最後に描かれた内容を再描画させます.<br>
     */
    public void redraw() {
        // Going through draw means that in ImageView mode a redraw also arms another onPostDraw.
        draw(mSurface.getBitmap());
    }
    
    /**
     * ビットマップとリスナを解放します.<br>
     */
    public void releaseAll() {
        // The surface recycles its local bitmap and drops its listeners; the ImageView is then
        // cleared so it holds no recycled bitmap.
        mSurface.releaseAll();
        if(mImageView != null) {
	        setImageBitmap(null);
	        mImageView.setBackgroundDrawable(null);
        }
    }
    
    @Override
    public void setFocusable(boolean focusable) {
        // Only the children change; the container keeps the unfocusable state set in initialize.
        mSurface.setFocusable(focusable);
        mImageView.setFocusable(focusable);
    }
    
    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        mSurface.setFocusableInTouchMode(focusableInTouchMode);
        mImageView.setFocusableInTouchMode(focusableInTouchMode);
    }

    /**
     * XmdfDrawViewをImageViewモードにする
     */
    public void setImageViewMode(boolean isImageViewMode) {
        // Besides skipping work, this keeps addView from running for a surface that is still
        // attached, which Android rejects for a child that already has a parent.
        if (isImageViewMode == mIsImageViewMode) {
            // モード変わらずなので何もしない
            return;
        }
        
        mIsImageViewMode = isImageViewMode;
        
        if (mIsImageViewMode) {
            // ImageViewモードにする
            removeView(mSurface);              // 一端SurfaceViewをremove
            // From here on, surface draw calls only store the local bitmap.
            mSurface.setIsEnableDraw(false);   // SurfaceViewへの描画をとめる
            mImageView.setVisibility(View.VISIBLE);
            setImageBitmap(mSurface.getBitmap()); // ローカルBitmapからImageViewにsetする
            
            // サイズ未確定またはリスナ未設定の場合はonSizeChangedでonCreateを通知する
            mIsWaitPostOnCreate = false;
            // Both a listener and a laid-out size are needed to send onCreate now; otherwise
            // onSizeChanged sends it later.
            if(mOnXmdfSurfaceListener != null && getWidth() != 0 && getHeight() != 0) {
                mOnXmdfSurfaceListener.onCreate();
            } else {
                mIsWaitPostOnCreate = true;
            }
        } else {
            // SurfaceViewモードに戻す
            mIsWaitPostOnCreate = false;
            // addView appends, so after a return to surface mode the surface is the last child.
            // Re-enabling it with this view's flag replays the draw held during ImageView mode
            // when drawing is on.
            addView(mSurface);
            mSurface.setVisibility(View.VISIBLE);
            mSurface.setIsEnableDraw(mIsEnableDraw);
            mImageView.setVisibility(View.GONE);
        }
    }
    
    /**
     * 描画のON/OFF(pauseの時はOFF, resumeの時はON
     * ImageViewモードでONにした際はローカルBitmapをImageViewに反映する
     * @param isEnableDraw
     */
    public void setIsEnableDraw(boolean isEnableDraw) {
        // In ImageView mode the surface flag stays false. Turning drawing off leaves the ImageView
        // showing its current bitmap, and turning it on repaints from the local bitmap without
        // arming onPostDraw.
        mIsEnableDraw = isEnableDraw;
        if (!mIsImageViewMode) {
            // SurfaceViewモードはSurfaceViewにそのまま渡す
            mSurface.setIsEnableDraw(mIsEnableDraw);
        } else {
            if (mIsEnableDraw == true) {
                // ImageViewモードはローカルBitmapをImageViewに反映する
                setImageBitmap(mSurface.getBitmap());
            }
        }
    }
    
    /**
     * 自身とSurfaceView、ImageViewのクリックリスナをセットする
     * @param l
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        // This and the listener setters below register on the container and both children, so the
        // same listener fires whichever child is shown or focused.
        super.setOnClickListener(l);
        mSurface.setOnClickListener(l);
        mImageView.setOnClickListener(l);
    }

    
    /**
     * 自身とSurfaceView、ImageViewのコンテキストメニューリスナをセットする
     * @param l
     */
    @Override
    public void setOnCreateContextMenuListener(
            OnCreateContextMenuListener l) {
        super.setOnCreateContextMenuListener(l);
        mSurface.setOnCreateContextMenuListener(l);
        mImageView.setOnCreateContextMenuListener(l);
    }

    /**
     * 自身とSurfaceView、ImageViewのフォーカス変更リスナをセットする
     * @param l
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        super.setOnFocusChangeListener(l);
        mSurface.setOnFocusChangeListener(l);
        mImageView.setOnFocusChangeListener(l);
    }
    
    /**
     * 自身の階層変更リスナをセットする
     * @param l
     */
    @Override
    public void setOnHierarchyChangeListener(
            OnHierarchyChangeListener l) {
        super.setOnHierarchyChangeListener(l);
    }
    
    /**
     * 自身とSurfaceView、ImageViewのキーリスナをセットする
     * @param l
     */
    @Override
    public void setOnKeyListener(OnKeyListener l) {
        super.setOnKeyListener(l);
        mSurface.setOnKeyListener(l);
        mImageView.setOnKeyListener(l);
    }

    /**
     * 自身とSurfaceView、ImageViewのロングクリックリスナをセットする
     * @param l
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        mSurface.setOnLongClickListener(l);
        mImageView.setOnLongClickListener(l);
    }
    
    /**
     * SurfaceViewのSizeChangedリスナをセットする
     * @param l
     */
    public void setOnSizeChangedListener(
            XmdfSurface.OnXMDFSurfaceListener l) {
        // Kept here for the events this class raises in ImageView mode, and given to the surface
        // for its own events in surface mode.
        mOnXmdfSurfaceListener = l;
        mSurface.setOnSizeChangedListener(l);
    }
    
    /**
     * 自身とSurfaceView、ImageViewのタッチリスナをセットする
     * @param l
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
        mSurface.setOnTouchListener(l);
        mImageView.setOnTouchListener(l);
    }
    
    /**
     * 自身とSurfaceViewの表示状態を変更する
     * @param visibility
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The ImageView's visibility is left to setImageViewMode, so hiding and showing this view
        // does not undo the mode.
        mSurface.setVisibility(visibility);
    }
    
    public void setXmdfExceptionListener(
            XmdfUIBase.OnXmdfExceptionListener onXmdfExceptionListener) {
        mSurface.setXmdfExceptionListener(onXmdfExceptionListener);
    }
    
    public void setZOrderMediaOverlay(boolean by){
        mSurface.setZOrderMediaOverlay(by);
    }
}
