/*
 * Rotates a view around a horizontal axis with a 3D Camera, as an Android Animation. The
 * constructor fixes the start and end angles and the pivot point. initialize creates the Camera,
 * and applyTransformation then builds the frame's matrix, so initialize must run first or camera
 * is null there. Each frame makes a fresh rotation and shifts it so the pivot stays in place.
 */
package jp.co.welrirel.exapps.bookshelfapp.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * <p>
 * X軸回転アニメーション
 * </p>
 *
 */
public class RotateXAnimation extends Animation{

    private final float fromDegrees;
    private final float toDegrees;
    private final float pivotX;
    private final float pivotY;
    private Camera camera;

    /**
     * X軸回転アニメーション
     * 
     * @param fromDegrees
     *            回転角度（から）
     * @param toDegrees
     *            回転角度（へ）
     * @param pivotX
     *            X軸の基準点
     * @param pivotY
     *            Y軸の基準点
     * @param width
     *            対象の横幅（未使用）
     * @param fromTop
     *            未使用
     */
    public RotateXAnimation(float fromDegrees, float toDegrees, float pivotX,
            float pivotY, float width, boolean fromTop) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
    }

    /*
     * @see android.view.animation.Animation#
     *      applyTransformation(float, android.view.animation.Transformation)
     */
    @Override
    protected void applyTransformation(float interpolatedTime,
            Transformation transformation) {
        final float fromDegrees = this.fromDegrees;
        // Linear interpolation of the angle: from 0 to 90 at interpolatedTime 0.5 gives 45
        // degrees.
        float degrees = fromDegrees + (toDegrees - fromDegrees)
                * interpolatedTime;

        final float pivotX = this.pivotX;
        final float pivotY = this.pivotY;

        final Camera camera = this.camera;
        final Matrix matrix = transformation.getMatrix();

        // Saving and restoring leaves the camera's own state unchanged, so each frame rotates from
        // zero rather than adding to the last frame.
        camera.save();
        matrix.reset();
        // 回転軸をX軸に設定
        camera.rotateX(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the pivot to the origin before the rotation and back after it makes the view turn
        // about the pivot instead of its top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }

    /*
     * @see android.view.animation.Animation#
     *      initialize(int, int, int, int)
     */
    @Override
    public void initialize(int width, int height, int parentWidth,
            int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // カメラクラスの初期化
        this.camera = new Camera();
    }

}
