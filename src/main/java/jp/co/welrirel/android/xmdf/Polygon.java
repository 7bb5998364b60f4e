/*
 * Tests whether a point lies in a closed polygon given as parallel vertex arrays, by counting edge
 * crossings to the left of the point.
 */
package jp.co.welrirel.android.xmdf;

public class Polygon {
    private int[] mXPoints;

    private int[] mYPoints;

    private int mNPoints;

    /**
     * この閉じた多角形が、座標(x,y)を含むかどうかを返します。
     */
    public boolean contains(int x, int y) {
        boolean result = false;// 戻り値用
        // j trails i, so the first pass pairs vertex 0 with the last vertex and closes the shape;
        // with nPoints 0 the result is false.
        for (int i = 0, j = mNPoints - 1; i < mNPoints; j = i++) {
            if ((mYPoints[i] < y) && (mYPoints[j] >= y) || (mYPoints[j] < y)
                    && (mYPoints[i] >= y)) {
                // Gives the edge's x at height y, truncated by integer division; the divisor is
                // never zero, because y lies between the two endpoints. For the square
                // (0,0),(10,0),(10,10),(0,10) and the point (5,5), only the left edge gives 0 < 5,
                // so the point is inside.
                if (mXPoints[i] + (y - mYPoints[i]) * (mXPoints[j] - mXPoints[i])
                        / (mYPoints[j] - mYPoints[i]) < x) {
                    result = !result;// 陰陽反転
                }
            }
        }
        return result;
    }

    /**
     * コンストラクタ
     *
     * @param xPoints
     * @param yPoints
     * @param nPoints
     */
    public Polygon(int[] xPoints, int[] yPoints, int nPoints) {
        mXPoints = xPoints;
        mYPoints = yPoints;
        mNPoints = nPoints;
    }
}
