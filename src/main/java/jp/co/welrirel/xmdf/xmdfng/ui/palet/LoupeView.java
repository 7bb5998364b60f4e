/*
 * Draws a magnifier: drawLoupe crops a rectangle centered on the focus point from a source bitmap,
 * scales it to the view size in an offscreen buffer, draws a frame image over it and shows the
 * result in an ImageView. moveFocus clamps the focus point inside the source and redraws. The
 * buffers are created on size change or on the first draw and freed by releaseBuffers. Making the
 * view visible asks the listener for a source bitmap if none is held or it was recycled.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.palet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.viewer.error.ViewerException;
import jp.co.welrirel.util.ResourceIds;

public class LoupeView extends LinearLayout {

    private Bitmap sourceBitmap; //!< 元のソースとなるBitmap
    private Bitmap offscreenBitmap; //!< 内部Bitmap（スクリーン外側）
    private Bitmap frameBitmap; //!< 表示フレーム画像

    private ImageView imageView = null; //!< イメージ描画を行うView

    /**
     * A third of the view size, so the crop is two thirds wide and is enlarged 1.5 times. Example:
     * a 300 px wide view gives halfWidth 100, and a 200 px crop drawn at 300 px.
     */
    private int halfWidth; //!< ルーペ画像を作るための包含矩形の横幅の半分
    private int halfHeight; //!< ルーペ画像を作るための包含矩形の縦幅の半分

    private LoupeListener loupeListener; //!< メッセージを提供するListener

    private Matrix drawMatrix = new Matrix();
    private Canvas canvas = new Canvas();
    private int focusX = 0;
    private int focusY = 0;

    /**
     * ルーペを示す浮きだしレイヤーの背景の余白。
     */
    private Rect padding = new Rect();

    /**
     * Stored by drawLoupe and reused when moveFocus redraws.
     */
    private boolean isSourceLocked = false;
    private static final float ZOOM_FACTOR = 1.5f;

    /**
     * @constructor
     */
    public LoupeView(Context context) {
        super(context);
        init();
    }

    /**
     * @constructor
     * XMLレイアウトから生成する場合のコンストラクタ
     */
    public LoupeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        imageView = new ImageView(getContext());
        setBackgroundResource(ResourceIds.DrawableIds.loupe_background);
        getResources().getDrawable(ResourceIds.DrawableIds.loupe_background).getPadding(padding);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(drawMatrix);
        // The image view keeps its own copy of drawMatrix, so the matrix is applied again
        // whenever it changes.
        addView(imageView, WRAP_PARAMS);
    }

    public boolean isSourceLocked() {
        return isSourceLocked;
    }

    /**
     * 内部バッファを解放します。（再描画時に自動的に再生成されます）
     */
    public void releaseBuffers() {
        // The ImageView is detached before recycling so it does not draw a recycled bitmap. The
        // source reference is dropped without recycling, while the offscreen and frame bitmaps are
        // recycled.
        if (offscreenBitmap != null) {
            imageView.setImageBitmap(null);
            offscreenBitmap.recycle();
            offscreenBitmap = null;
            sourceBitmap = null;
            frameBitmap.recycle();
            frameBitmap = null;
        }
    }

    /**
     * ルーペ画像の描画用バッファを生成します。
     */
    private void createBuffers() throws ViewerException {
        // Returns without buffers before layout; drawLoupe checks offscreenBitmap afterwards and
        // skips drawing.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        releaseBuffers();

        try {
            offscreenBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.RGB_565);
            frameBitmap = BitmapFactory.decodeResource(getResources(),
                    ResourceIds.DrawableIds.loupe_frame);
        } catch (OutOfMemoryError e) {
            // An out-of-memory error is turned into a ViewerException for callers that handle
            // checked errors.
            throw new ViewerException(76426, e);
        }
        canvas.setBitmap(offscreenBitmap);
        halfWidth = (int) (getWidth() / 3.0);
        halfHeight = (int) (getHeight() / 3.0);
        // 枠の余白の分だけずらす
        drawMatrix.reset();
        // Shifts the displayed image up and left by the background drawable's left and top
        // padding.
        drawMatrix.postTranslate(-padding.left, -padding.top);
        imageView.setImageMatrix(drawMatrix);
    }

    /**
     * ルーペの描画画像を生成します。 引数の Bitmap （基準となる原本画像）から視点座標を中心に矩形のルーペ画像を切り出し、
     * 枠画像を重ね合わせます。
     * @param bmp
     * @param isLock
     * @throws ViewerException
     */
    public void drawLoupe(Bitmap bmp, boolean isLock) throws ViewerException {

        sourceBitmap = bmp; // 包含矩形画像

        isSourceLocked = isLock;

        // The source and lock flag are still stored while hidden, so a later moveFocus can redraw.
        if (getVisibility() != VISIBLE) { // 非表示の場合は描画しない。
            return;
        }

        if (offscreenBitmap == null) { // バッファが未生成の場合に生成する
            createBuffers();
            if (offscreenBitmap == null) {
                return;
            }
        }

        // 視点座標を中心とした包含矩形画像をルーペの外形のサイズに拡大してバッファに張り込む。
        canvas.drawBitmap(bmp, new Rect(focusX - halfWidth, focusY - halfHeight, focusX
            + halfWidth, focusY + halfHeight), new Rect(0, 0, getWidth(), getHeight()), null);
        // さらに表示の枠画像をバッファに重ね描きする。
        canvas.drawBitmap(frameBitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        // バッファをルーペ画像をView自身に転送
        imageView.setImageBitmap(offscreenBitmap);
    }

    /**
     * ルーペの視点移動を行い、再描画します。
     * @param x
     * @param y
     * @throws ViewerException
     */
    public void moveFocus(int x, int y) throws ViewerException {
        // Clamps the low bound first, then the high bound. Example: source 800 wide with halfWidth
        // 100 makes x=750 become 700 and x=30 become 100. A redraw happens only when a source
        // exists and is not recycled.
        focusX = x;
        if (focusX - halfWidth < 0) {
            focusX = halfWidth;
        }
        focusY = y;
        if (focusY - halfHeight < 0) {
            focusY = halfHeight;
        }
        if (sourceBitmap != null) {
            if (sourceBitmap.getWidth() < focusX + halfWidth) {
                focusX = sourceBitmap.getWidth() - halfWidth;
            }

            if (sourceBitmap.getHeight() < focusY + halfHeight) {
                focusY = sourceBitmap.getHeight() - halfHeight;
            }
            if (!sourceBitmap.isRecycled()) {
                drawLoupe(sourceBitmap, isSourceLocked);
            }
        }
    }

    /**
     * Viewのサイズが変更された際に呼び出されます。
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rebuilds the buffers for the new size, reports a failure to the listener and rethrows it
        // unchecked.
        try {
            createBuffers();
        } catch (ViewerException e) {
            if (loupeListener != null) {
                loupeListener.onError(e);
            }
            throw e.toRuntimeException();
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private static final LayoutParams WRAP_PARAMS = new LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    public static interface LoupeListener {
        public boolean isLoupeLocked();

        public Bitmap createSourceBitmap();

        public void onError(Exception e);
    }

    public void setOnLoupeViewListener(LoupeListener loupeListener) {
        this.loupeListener = loupeListener;
    }

    /**
     * 表示・非表示切り替え通知
     */
    public void setVisibility(int visibility) {
        // Clears the shown image on every change; when becoming visible, fetches a source from the
        // listener if none is held or the held one is recycled.
        imageView.setImageBitmap(null);
        if (visibility == VISIBLE) {
            if (sourceBitmap == null && loupeListener != null) {
                sourceBitmap = loupeListener.createSourceBitmap();
            }

            if (sourceBitmap != null && sourceBitmap.isRecycled()) {
                sourceBitmap = loupeListener.createSourceBitmap();
            }
        }
        super.setVisibility(visibility);
    }
}
