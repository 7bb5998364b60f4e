/*
 * Keeps a stack of 4x4 float matrices in one flat array, with offset pointing at the current top
 * matrix. Every load and transform edits only the top through android.opengl.Matrix. push copies
 * the top one slot up and pop steps back down, each after checkStack confirms the move stays in
 * range. The *Fixed variants convert 16.16 fixed-point ints to floats and call the float versions.
 */
package jp.co.welrirel.lib.display;

import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class MatrixStack {
    private static final int MATRIX_SIZE = 16;
    private static final int DEFAULT_DEPTH = 32;
    private float[] matrices;
    /**
     * Room for two matrices. Floats 0..15 hold a copy of the top or a rotation, and floats 16..31
     * hold the incoming operand.
     */
    private float[] scratch;
    /**
     * Float index of the top matrix; always a multiple of 16.
     */
    private int offset;

    public MatrixStack() {
        allocate(DEFAULT_DEPTH);
    }

    public MatrixStack(int depth) {
        allocate(depth);
    }

    /**
     * Example with depth 32 (512 floats): at offset 496 a push gives 512, and 512 + 16 > 512 is an
     * overflow; at offset 0 a pop gives -16, an underflow.
     */
    private void checkStack(int delta) {
        int newOffset = offset + delta * MATRIX_SIZE;
        if (newOffset < 0) {
            throw new IllegalArgumentException("stack underflow");
        } else if (newOffset + MATRIX_SIZE > matrices.length) {
            throw new IllegalArgumentException("stack overflow");
        }
    }

    private void moveStack(int delta) {
        offset += delta * MATRIX_SIZE;
    }

    private void allocate(int size) {
        matrices = new float[size * MATRIX_SIZE];
        scratch = new float[MATRIX_SIZE * 2];
        // offset is still 0 here, so only the bottom matrix starts as identity.
        loadIdentity();
    }

    private float fixedToFloat(int value) {
        // 16.16 fixed point: 65536 → 1.0, 32768 → 0.5, -65536 → -1.0.
        return 1.0f / 65536.0f * value;
    }

    public void multiplyVector(float[] in, float[] out) {
        // out = top × in for a 4-component column vector, reading the top matrix in place.
        Matrix.multiplyMV(out, 0, matrices, offset, in, 0);
    }

    public void getMatrix(float[] array, int offsetIdx) {
        System.arraycopy(matrices, offset, array, offsetIdx, MATRIX_SIZE);
    }

    public void frustum(float left, float right, float bottom, float top, float near, float far) {
        // frustumM overwrites the top matrix instead of multiplying into it; orthoM below does the
        // same.
        Matrix.frustumM(matrices, offset, left, right, bottom, top, near, far);
    }

    public void frustumFixed(int left, int right, int bottom, int top, int near, int far) {
        frustum(fixedToFloat(left), fixedToFloat(right), fixedToFloat(bottom), fixedToFloat(top),
                fixedToFloat(near), fixedToFloat(far));
    }

    public void loadIdentity() {
        Matrix.setIdentityM(matrices, offset);
    }

    public void loadBuffer(FloatBuffer values) {
        // Reads 16 floats from the buffer's current position and advances it. The IntBuffer reads
        // below behave the same way.
        values.get(matrices, offset, MATRIX_SIZE);
    }

    public void loadArray(float[] values, int start) {
        System.arraycopy(values, start, matrices, offset, MATRIX_SIZE);
    }

    public void loadFixedBuffer(IntBuffer values) {
        for (int i = 0; i < MATRIX_SIZE; i++) {
            matrices[offset + i] = fixedToFloat(values.get());
        }
    }

    public void loadFixedArray(int[] values, int start) {
        for (int i = 0; i < MATRIX_SIZE; i++) {
            matrices[offset + i] = fixedToFloat(values[start + i]);
        }
    }

    public void multiplyBuffer(FloatBuffer values) {
        // The operand goes to scratch[16..31] so that multiply can copy the top into
        // scratch[0..15] without overwriting it.
        values.get(scratch, MATRIX_SIZE, MATRIX_SIZE);
        multiply(scratch, MATRIX_SIZE);
    }

    public void multiply(float[] matrix2, int offset2) {
        // multiplyMM's output must not overlap its inputs, so the top is copied out first. The
        // product top × matrix2 applies the new matrix to vertices before the existing one.
        System.arraycopy(matrices, offset, scratch, 0, MATRIX_SIZE);
        Matrix.multiplyMM(matrices, offset, scratch, 0, matrix2, offset2);
    }

    public void multiplyFixedBuffer(IntBuffer values) {
        for (int i = 0; i < MATRIX_SIZE; i++) {
            scratch[i + MATRIX_SIZE] = fixedToFloat(values.get());
        }
        multiply(scratch, MATRIX_SIZE);
    }

    public void multiplyFixedArray(int[] values, int start) {
        for (int i = 0; i < MATRIX_SIZE; i++) {
            scratch[i + MATRIX_SIZE] = fixedToFloat(values[start + i]);
        }
        multiply(scratch, MATRIX_SIZE);
    }

    public void ortho(float left, float right, float bottom, float top, float z, float zFar) {
        Matrix.orthoM(matrices, offset, left, right, bottom, top, z, zFar);
    }

    public void orthoFixed(int left, int right, int bottom, int top, int z, int zFar) {
        ortho(fixedToFloat(left), fixedToFloat(right), fixedToFloat(bottom), fixedToFloat(top),
                fixedToFloat(z), fixedToFloat(zFar));
    }

    public void pop() {
        checkStack(-1);
        // The old top's floats stay in the array until the next push overwrites them.
        moveStack(-1);
    }

    public void push() {
        checkStack(1);
        // The new top starts as a copy of the current one.
        System.arraycopy(matrices, offset, matrices, offset + MATRIX_SIZE, MATRIX_SIZE);
        moveStack(1);
    }

    public void rotate(float angle, float x, float y, float z) {
        // Angle is in degrees. The result is top × rotation, with the top copied to
        // scratch[16..31] so inputs and output stay apart.
        Matrix.setRotateM(scratch, 0, angle, x, y, z);
        System.arraycopy(matrices, offset, scratch, 16, 16);
        Matrix.multiplyMM(matrices, offset, scratch, 16, scratch, 0);
    }

    public void rotateFixed(int angle, int x, int y, int z) {
        rotate(fixedToFloat(angle), fixedToFloat(x), fixedToFloat(y), fixedToFloat(z));
    }

    public void scale(float x, float y, float z) {
        // scaleM here and translateM below update the top in place, each multiplying it on the
        // right.
        Matrix.scaleM(matrices, offset, x, y, z);
    }

    public void scaleFixed(int x, int y, int z) {
        scale(fixedToFloat(x), fixedToFloat(y), fixedToFloat(z));
    }

    public void translate(float x, float y, float z) {
        Matrix.translateM(matrices, offset, x, y, z);
    }

    public void translateFixed(int x, int y, int z) {
        translate(fixedToFloat(x), fixedToFloat(y), fixedToFloat(z));
    }
}
