/*
 * Builds a 4x4 grid of vertices with texture coordinates, uploads it into OpenGL ES 1.1 buffer
 * objects and draws it as one triangle strip. create fills positions and coordinates through
 * putVertex into direct native-order buffers. allocateBuffers copies those buffers into four VBOs
 * once. bindBuffers points the vertex array and texture units 0 and 1 at those VBOs before the
 * static draw, and unbindBuffers clears the bindings afterward. release deletes the VBOs and
 * clearIds only forgets their handles; after either, allocateBuffers uploads again.
 */
package jp.co.welrirel.lib.display;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * 4x4の頂点グリッドをVBOで描画するためのヘルパーです。
 */
public final class GLHelper {
    /**
     * Number of indices drawn; it must match the 25 chars written into indexBuffer in the
     * constructor, because draw reads exactly this many.
     */
    public static final int INDEX_COUNT = 25;
    private int columns;
    private int rows;
    /**
     * Grid data in row-major vertex order: three position floats and two texture floats per
     * vertex. texCoordBuffer2 always receives the same values as texCoordBuffer and feeds texture
     * unit 1.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private FloatBuffer texCoordBuffer2;

    private CharBuffer indexBuffer;

    /**
     * GL buffer handles. 0 means not uploaded, since glGenBuffers never returns 0, and vertexVbo
     * alone serves as the upload flag.
     */
    private int vertexVbo;
    private int texVbo;
    private int texVbo2;
    private int indexVbo;

    public GLHelper() {
        columns = 4;
        rows = 4;
        // 16 vertices × 3 floats × 4 bytes = 192 bytes; each texture buffer is 16 × 2 × 4 = 128
        // bytes.
        vertexBuffer = ByteBuffer.allocateDirect(192).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer = ByteBuffer.allocateDirect(128).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer2 = ByteBuffer.allocateDirect(128).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Vertex (i, j) has index 4j+i. Repeated neighbours such as 15,15 and 14,14 give zero-area
        // triangles, so one strip can change direction without a second draw call.
        indexBuffer = ByteBuffer.allocateDirect(25 * 2).order(ByteOrder.nativeOrder()).asCharBuffer();
        indexBuffer.put(0, (char) 0);
        indexBuffer.put(1, (char) 4);
        indexBuffer.put(2, (char) 1);
        indexBuffer.put(3, (char) 5);
        indexBuffer.put(4, (char) 2);
        indexBuffer.put(5, (char) 6);
        indexBuffer.put(6, (char) 3);
        indexBuffer.put(7, (char) 7);
        indexBuffer.put(8, (char) 11);
        indexBuffer.put(9, (char) 6);
        indexBuffer.put(10, (char) 10);
        indexBuffer.put(11, (char) 14);
        indexBuffer.put(12, (char) 11);
        indexBuffer.put(13, (char) 15);
        indexBuffer.put(14, (char) 15);
        indexBuffer.put(15, (char) 14);
        indexBuffer.put(16, (char) 14);
        indexBuffer.put(17, (char) 10);
        indexBuffer.put(18, (char) 13);
        indexBuffer.put(19, (char) 9);
        indexBuffer.put(20, (char) 12);
        indexBuffer.put(21, (char) 8);
        indexBuffer.put(22, (char) 4);
        indexBuffer.put(23, (char) 9);
        indexBuffer.put(24, (char) 5);
        vertexVbo = 0;
    }

    /**
     * Lays out the grid so corner cells are finalScale = 32/partialVboAn on a side, and the middle
     * row and column stretch to fill the requested size. Inner vertices all carry 0.5, so
     * stretching repeats only the texture's centre, while u runs from 1 at the left to 0 at the
     * right. Example: partialVboAn 32 and length 4 give one 1/32, finalScale 1, halfScale 0.5 and
     * offsetX 2 + 0.5 - 0.1875 = 2.3125.
     */
    public static GLHelper create(float length, float width, int m1Mode, int partialVboAn) {
        GLHelper dest = new GLHelper();
        float one = 1.0f / partialVboAn;
        float finalScale = one * 32;
        float halfScale = finalScale * 0.5f;
        // The grid spans x from -offsetX (column 0) to offsetX (column 3).
        float offsetX = length * 0.5f + halfScale - 6 * one;
        float halfWidth = width * 0.5f;
        float offsetY = halfScale + halfWidth + 5 * one;
        // Every row is raised by shiftY, so rows 0 and 3 are not symmetric about y = 0: row 3 sits
        // at halfWidth + shiftY.
        float shiftY = one * 7;
        float negOffsetX = -offsetX;
        float x0 = negOffsetX + 0;
        float y0 = -offsetY + shiftY;
        dest.putVertex(0, 0, x0, y0, 0, 1, 1);
        dest.putVertex(1, 0, x0 + finalScale, y0, 0, 0.5f, 1);
        float x2 = offsetX - finalScale + 0;
        dest.putVertex(2, 0, x2, y0, 0, 0.5f, 1);
        float x3 = offsetX + 0;
        dest.putVertex(3, 0, x3, y0, 0, 0, 1);

        // Rows 0 and 1, and likewise rows 2 and 3, are finalScale apart, leaving the band between
        // rows 1 and 2 to take up the width.
        float y1 = -(offsetY - finalScale) + shiftY;
        dest.putVertex(0, 1, x0, y1, 0, 1, 0.5f);
        float x1 = negOffsetX + finalScale + 0;
        dest.putVertex(1, 1, x1, y1, 0, 0.5f, 0.5f);
        dest.putVertex(2, 1, x2, y1, 0, 0.5f, 0.5f);
        dest.putVertex(3, 1, x3, y1, 0, 0, 0.5f);

        float upperBase = halfWidth - finalScale;
        float y2 = upperBase + shiftY;
        dest.putVertex(0, 2, x0, y2, 0, 1, 0.5f);
        dest.putVertex(1, 2, x1, y2, 0, 0.5f, 0.5f);
        dest.putVertex(2, 2, x2, y2, 0, 0.5f, 0.5f);
        dest.putVertex(3, 2, x3, y2, 0, 0, 0.5f);

        float y3 = upperBase + finalScale + shiftY;
        dest.putVertex(0, 3, x0, y3, 0, 1, 0);
        dest.putVertex(1, 3, x1, y3, 0, 0.5f, 0);
        dest.putVertex(2, 3, x2, y3, 0, 0.5f, 0);
        dest.putVertex(3, 3, x3, y3, 0, 0, 0);
        return dest;
    }

    /**
     * Only issues the draw. bindBuffers must have run, because offset 0 is a byte offset into the
     * bound element VBO, not a client pointer.
     */
    public static final void draw(GL11 gl) {
        gl.glDrawElements(GL11.GL_TRIANGLE_STRIP, INDEX_COUNT, GL11.GL_UNSIGNED_SHORT, 0);
    }

    /**
     * Requires a GL11 instance, since the cast throws otherwise, and allocateBuffers must have run
     * so that the handles are nonzero.
     */
    public void bindBuffers(GL10 gl) {
        final GL11 gl2 = (GL11)gl;
        gl2.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexVbo);
        gl2.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
        gl2.glBindBuffer(GL11.GL_ARRAY_BUFFER, texVbo);
        gl2.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);

        // Pointer calls act on the client-active unit. Unit 1 is selected for the second
        // coordinate set, then unit 0 is restored for later client-state calls.
        gl2.glClientActiveTexture(GL10.GL_TEXTURE1);
        gl2.glBindBuffer(GL11.GL_ARRAY_BUFFER, texVbo2);
        gl2.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);

        gl2.glClientActiveTexture(GL10.GL_TEXTURE0);
        // The element buffer stays bound for draw. The array binding is left on texVbo2, but each
        // pointer has already captured its own buffer.
        gl2.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
    }

    /**
     * Forgets the handles without any GL call, so isUploaded turns false and the next
     * allocateBuffers generates new buffers. Existing GL buffers are not deleted here.
     */
    public void clearIds() {
        vertexVbo = 0;
        indexVbo = 0;
        texVbo = 0;
        texVbo2 = 0;
    }

    public void release(GL10 gl) {
        if (vertexVbo == 0) {
            return;
        }

        // Without GL11 nothing is deleted, yet clearIds below still resets the handles.
        if (gl instanceof GL11) {
            GL11 gl2 = (GL11)gl;
            int[] arrayDeleteHack = new int[1];
            arrayDeleteHack[0] = vertexVbo;
            gl2.glDeleteBuffers(1, arrayDeleteHack, 0);
            arrayDeleteHack[0] = texVbo;
            gl2.glDeleteBuffers(1, arrayDeleteHack, 0);
            arrayDeleteHack[0] = texVbo2;
            gl2.glDeleteBuffers(1, arrayDeleteHack, 0);
            arrayDeleteHack[0] = indexVbo;
            gl2.glDeleteBuffers(1, arrayDeleteHack, 0);
        }

        clearIds();
    }

    public void allocateBuffers(GL10 gl) {
        // Uploads once. Later putVertex changes reach the GPU only after release or clearIds
        // resets vertexVbo.
        if (vertexVbo != 0) {
            return;
        }

        if (gl instanceof GL11) {
            GL11 gl11 = (GL11)gl;
            int[] bufferIds = new int[1];

            gl11.glGenBuffers(1, bufferIds, 0);
            vertexVbo = bufferIds[0];
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexVbo);
            // Size is in bytes, four per float. position(0) makes the copy start at element 0.
            gl11.glBufferData(GL11.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4,
                    vertexBuffer.position(0), GL11.GL_STATIC_DRAW);

            gl11.glGenBuffers(1, bufferIds, 0);
            texVbo = bufferIds[0];
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texVbo);
            gl11.glBufferData(GL11.GL_ARRAY_BUFFER, texCoordBuffer.capacity() * 4,
                    texCoordBuffer.position(0), GL11.GL_STATIC_DRAW);

            gl11.glGenBuffers(1, bufferIds, 0);
            texVbo2 = bufferIds[0];
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texVbo2);
            gl11.glBufferData(GL11.GL_ARRAY_BUFFER, texCoordBuffer2.capacity() * 4,
                    texCoordBuffer2.position(0), GL11.GL_STATIC_DRAW);

            // Unbinding keeps later client-side array calls from reading these buffers.
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

            gl11.glGenBuffers(1, bufferIds, 0);
            indexVbo = bufferIds[0];
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
            // Two bytes per char index, matching GL_UNSIGNED_SHORT in draw.
            gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2,
                    indexBuffer.position(0), GL11.GL_STATIC_DRAW);

            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Stores vertex (i, j) at row-major slot 4j+i. Example: (2, 3) is slot 14, so the position
     * goes to floats 42..44 and the coordinates to floats 28..29 of both texture buffers.
     */
    void putVertex(int i, int j, float x, float y, float z, float texU, float texV) {
        if (i < 0 || i >= columns) {
            throw new IllegalArgumentException("i");
        }
        if (j < 0 || j >= rows) {
            throw new IllegalArgumentException("j");
        }

        int offset = (columns * j + i);

        int vertexOffset = offset * 3;
        vertexBuffer.put(vertexOffset, x);
        vertexBuffer.put(vertexOffset + 1, y);
        vertexBuffer.put(vertexOffset + 2, z);
        int texOffset = offset * 2;
        texCoordBuffer.put(texOffset, texU);
        texCoordBuffer.put(texOffset + 1, texV);
        texCoordBuffer2.put(texOffset, texU);
        texCoordBuffer2.put(texOffset + 1, texV);
    }

    /**
     * Binding 0 to both targets returns later vertex and index pointers to client memory.
     */
    public void unbindBuffers(GL10 gl) {
        GL11 gl2 = (GL11)gl;
        gl2.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        gl2.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public boolean isUploaded() {
        return vertexVbo != 0;
    }
}
