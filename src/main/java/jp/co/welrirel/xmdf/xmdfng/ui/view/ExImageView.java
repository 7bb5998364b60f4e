/*
 * An ImageView that never draws a recycled bitmap, since drawing one makes Canvas throw. Recycled
 * or null bitmaps are refused when set. At draw time a bitmap recycled after it was set is cleared
 * before the normal draw runs.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ExImageView extends ImageView {

    /** onDraw中に参照するDrawable */
    private Drawable currentDrawable;

    public ExImageView(Context context) {
        super(context);
    }

    public ExImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Kept in a field only during the check and cleared afterwards, so no reference is held
        // between draws.
        currentDrawable = getDrawable();
        // 指定されたDrawableは、ここに来る時点で解放されている可能性がある
        if (currentDrawable != null && currentDrawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable)currentDrawable).getBitmap();
            // 解放済みのBitmapは描画せずにクリアする
            if (bitmap.isRecycled()) {
                // Goes through the override below, which clears the drawable so that super.onDraw
                // has nothing stale to draw.
                setImageBitmap(null);
            }
        }
        currentDrawable = null;
        super.onDraw(canvas);
    }

    /**
     * 解放されたビットマップが設定されるのを避けるようにオーバーライド
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null or recycled bitmap clears the image instead of being stored.
        if (bm == null || bm.isRecycled()) {
            super.setImageDrawable(null);
        } else {
            super.setImageBitmap(bm);
        }
    }
}
