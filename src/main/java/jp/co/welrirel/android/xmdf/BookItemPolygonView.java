/*
 * Draws one closed outline as an anti-aliased red stroke four pixels wide. drawPolygon replaces
 * the stored path and clear empties it, and each then invalidates the view so that onDraw repaints
 * it.
 */
package jp.co.welrirel.android.xmdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class BookItemPolygonView extends View {

    private Paint mPaint = new Paint();
    private Path mPath = new Path();

    public BookItemPolygonView(Context context) {
        super(context);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(4);
    }

    public void clear() {
        mPath.reset();
        invalidate();
    }

    public void drawPolygon(int[] ary_X, int[] ary_Y) {
        mPath.reset();

        int i;
        // The loop runs over the length of ary_X, so ary_Y needs at least as many entries. An
        // empty array leaves the path empty.
        for (i = 0; i < ary_X.length; i++) {
            if (i == 0) {
                mPath.moveTo(ary_X[i], ary_Y[i]);
            } else {
                mPath.lineTo(ary_X[i], ary_Y[i]);
            }
        }
        mPath.close();

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawPath(mPath, mPaint);
    }
}
