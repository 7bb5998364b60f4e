/*
 * Mutable 4x4 matrix built on android.opengl.Matrix; every operation changes it in place.
 */
package jp.co.welrirel.lib.animation;

import android.opengl.Matrix;

/** A 4x4 transform in OpenGL's column-major order. */
public class Matrix4 {
    private final float[] values = new float[16];
    private final float[] temp = new float[16];

    public Matrix4() {
        setIdentity();
    }

    public float[] getValues() {
        // Returns the live array, so writes to it change this matrix.
        return values;
    }

    public void setIdentity() {
        Matrix.setIdentityM(values, 0);
    }

    /** This = this * other. */
    public void multiplyBy(Matrix4 other) {
        // Multiplies into temp first, because multiplyMM gives undefined results when its result
        // overlaps an input.
        Matrix.multiplyMM(temp, 0, values, 0, other.values, 0);
        System.arraycopy(temp, 0, values, 0, 16);
    }

    public void translate(float x, float y, float z) {
        Matrix.translateM(values, 0, x, y, z);
    }

    /** Rotates by the angle in degrees about the axis (x, y, z). */
    public void rotate(float angle, float x, float y, float z) {
        Matrix.rotateM(values, 0, angle, x, y, z);
    }
}
