/*
 * Draws one textured quad as a four-vertex triangle strip from OpenGL ES 1.1 buffer objects, with
 * a second coordinate set for texture unit 1. Static drawers hold one quad. Dynamic drawers fill
 * 360 quads at the same position, each with texture coordinates rotated and shrunk per slot
 * through a MatrixStack. Sizes are kept as target and current values: fitAspect sets targets,
 * animate or snapToTarget moves the current values, and rebuildGeometry rewrites slot 0 and sets
 * buffersDirty. While oriented is set (markDirty sets it), bindBuffers re-uploads dirty arrays;
 * the calls run allocateBuffers, bindBuffers, draw, unbindBuffers.
 */
package jp.co.welrirel.lib.display;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.lib.animation.AnimationUtils2;

/**
 * テクスチャを使って四角形を描くオブジェクトです。
 * 通常用とDynamic用があります。
 */
public final class QuadDrawer {
    private static final int SEGMENT_COUNT = 360;
    private static final int QUAD_VERTEX_COUNT = 4;
    private int indexVbo;
    private int texVbo;
    /**
     * When true, bindBuffers re-uploads dirty arrays and allocateBuffers picks dynamic usage
     * hints.
     */
    private boolean oriented;
    /**
     * Target values are where create and fitAspect place the quad. Current values are what animate
     * moves toward them.
     */
    private float targetU;
    private float targetV;
    private float currentU;
    private float currentV;
    private float targetWidth;
    private float targetHeight;
    private float currentWidth;
    private float currentHeight;
    /**
     * Width over height from create; fitAspect starts from it as the width at height 1.
     */
    private float aspectRatio;
    /** ダイナミック時に使用、それ以外はnull */
    private MatrixStack transform;
    private int texVbo2;
    /**
     * Homogeneous (u, v, 0, 1) input and its transformed output for the per-slot texture
     * transform.
     */
    private float[] scratchIn = new float[4];
    private float[] scratchOut = new float[4];
    /**
     * Fixed at construction; it decides the slot count and whether transform exists.
     */
    private final boolean dynamic;
    private int columns;
    private int rows;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private FloatBuffer texCoordBuffer2;
    /**
     * Slot-major quad data: four vertices per slot, with three position floats and two coordinate
     * floats each.
     */
    private CharBuffer indexBuffer;
    private int vertexVbo;
    /**
     * Set by rebuildGeometry and markDirty, and cleared by bindBuffers after it re-uploads.
     */
    private boolean buffersDirty;

    public QuadDrawer(boolean dynamic) {
        this.dynamic = dynamic;
        if (dynamic) {
            transform = new MatrixStack();
            transform.loadIdentity();
        }
        columns = 2;
        rows = 2;
        int segments;
        if (!dynamic) {
            segments = 1;
        } else {
            segments = 360;
        }

        // Per slot: 4 vertices × 3 floats × 4 bytes = 48; texture coordinates 4 × 2 × 4 = 32;
        // indices 4 × 2 bytes = 8.
        vertexBuffer = ByteBuffer.allocateDirect(48 * segments).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer = ByteBuffer.allocateDirect(32 * segments).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffer2 = ByteBuffer.allocateDirect(32 * segments).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        indexBuffer = ByteBuffer.allocateDirect(8 * segments).order(ByteOrder.nativeOrder()).asCharBuffer();
        // Identity indices, so index n names vertex n. draw reads only the first four, which is
        // slot 0.
        for (int i = 0; i < segments * 4; i++) {
            indexBuffer.put(i, (char) i);
        }
        vertexVbo = 0;
    }

    public static QuadDrawer create(float width, float length, float x, float y, float maxU,
            float maxV, boolean dynamic) {
        QuadDrawer quadDrawer = new QuadDrawer(dynamic);
        quadDrawer.targetWidth = width;
        quadDrawer.targetHeight = length;
        quadDrawer.currentWidth = width;
        quadDrawer.currentHeight = length;
        quadDrawer.aspectRatio = width / length;
        width *= 0.5f;
        length *= 0.5f;

        // Vertex (0,0) is bottom-left. u runs from maxU on the left to 0 on the right, and v from
        // maxV at the bottom to 0 at the top.
        if (!dynamic) {
            final float left = -width + x;
            final float bottom = -length + y;
            quadDrawer.setVertex(0, 0, left, bottom, 0, maxU, maxV);
            final float right = width + x;
            quadDrawer.setVertex(1, 0, right, bottom, 0, 0, maxV);
            final float top = length + y;
            quadDrawer.setVertex(0, 1, left, top, 0, maxU, 0);
            quadDrawer.setVertex(1, 1, right, top, 0, 0, 0);
        } else {
            // 角度ごとに四角形を1つずつ用意します
            for (int i = 0; i < 360; i++) {
                // Every slot gets the same positions; only the per-slot transform in
                // setTextureCoord makes their coordinates differ.
                final float left = -width + x;
                final float bottom = -length + y;
                quadDrawer.setTextureCoord(0, 0, left, bottom, 0, maxU, maxV, true, i);
                final float right = width + x;
                quadDrawer.setTextureCoord(1, 0, right, bottom, 0, 0, maxV, true, i);
                final float top = length + y;
                quadDrawer.setTextureCoord(0, 1, left, top, 0, maxU, 0, true, i);
                quadDrawer.setTextureCoord(1, 1, right, top, 0, 0, 0, true, i);
            }
        }

        // Later rebuildGeometry calls reuse maxU and maxV from here. currentU and currentV stay 0
        // until snapToTarget or animate runs.
        quadDrawer.targetU = maxU;
        quadDrawer.targetV = maxV;
        return quadDrawer;
    }

    public static QuadDrawer createCentered(float width, float length) {
        return createRect(width, length, 0, 0);
    }

    public static QuadDrawer createRect(float width, float length, float x, float y) {
        // These vertices replace the ones create wrote, so the quad always spans -1..1 with 0..1
        // texture coordinates. width and length remain only as target size and aspectRatio.
        QuadDrawer quadDrawer = QuadDrawer.create(width, length, x, y, 1, 1, false);
        quadDrawer.setVertex(0, 0, -1, -1, 0, 1, 1);
        quadDrawer.setVertex(1, 0, 1, -1, 0, 0, 1);
        quadDrawer.setVertex(0, 1, -1, 1, 0, 1, 0);
        quadDrawer.setVertex(1, 1, 1, 1, 0, 0, 0);
        // The drawer is static, so this does not throw. It keeps static hints and no re-upload
        // until markDirty.
        quadDrawer.setOriented(false);
        return quadDrawer;
    }

    public static final void draw(GL11 gl, float L) {
        // Always draws indices 0..3, the slot-0 quad, from the bound element buffer, so
        // bindBuffers must come first.
        gl.glDrawElements(GL11.GL_TRIANGLE_STRIP, 4, GL11.GL_UNSIGNED_SHORT, 0);
    }

    /**
     * Writes one vertex of a slot. Texture coordinates are transformed only when transform exists,
     * that is, on dynamic drawers. The parameter dynamic, not the field, decides whether
     * texCoordBuffer is written; texCoordBuffer2 always is.
     */
    private void setTextureCoord(int i, int j, float x, float y, float z, float u, float v,
            boolean dynamic, int slot) {
        if (i < 0 || i >= columns) {
            throw new IllegalArgumentException("i");
        }
        if (j < 0 || j >= rows) {
            throw new IllegalArgumentException("j");
        }

        // Slot holds four vertices laid out row by row. With two columns,
        // (0,0),(1,0),(0,1),(1,1) become 0..3, which is the order a four-index triangle strip
        // needs. Example: slot 10, vertex (1,1) gives 43, so x,y,z land at floats 129..131 and
        // u,v at 86..87.
        int offset = (columns * j + i + 4 * slot);

        int vertexOffset = offset * 3;
        vertexBuffer.put(vertexOffset, x);
        vertexBuffer.put(vertexOffset + 1, y);
        vertexBuffer.put(vertexOffset + 2, z);
        int texOffset = offset * 2;
        if (transform != null) {
            // 角度に応じてテクスチャ座標を回転・縮小します
            float degrees = slot * 2;
            transform.loadIdentity();
            float factor = 0.5f;
            transform.translate(factor, factor, 0);
            float rad = (float)Math.toRadians(degrees);
            float sine = (float)Math.sin(rad);
            // Slot 0 gives degrees 0, sine 0 and shrink 1, and the two translations cancel, so
            // coordinates pass through unchanged. Slot 45 gives degrees 90, sine 1 and shrink 1 /
            // (1/3 + 1) = 0.75.
            float shrink = 1.0f / ((sine * sine) * 0.33333334f + 1.0f);
            transform.rotate(-degrees, 0, 0, 1);
            transform.scale(shrink, shrink, 1);
            // Applied first to the point: it shifts u by sine × 0.125 / shrink and v by |sin(rad /
            // 2)| × 0.25 before the scale, rotation and recentring.
            transform.translate(-0.5f + sine * 0.125f / shrink, -0.5f + ((float)Math.abs(Math.sin(rad
                    * 0.5f) * 0.25)), 0);
            scratchIn[0] = u;
            scratchIn[1] = v;
            scratchIn[2] = 0;
            scratchIn[3] = 1.0f;
            transform.multiplyVector(scratchIn, scratchOut);
            // w stays 1 under translate, rotate and scale, so this division leaves u and v as
            // computed.
            factor = scratchOut[3];
            u = scratchOut[0] / factor;
            v = scratchOut[1] / factor;
        }
        texCoordBuffer2.put(texOffset, u);
        texCoordBuffer2.put(texOffset + 1, v);
        // rebuildGeometry passes false, so it updates only texCoordBuffer2, and texCoordBuffer
        // keeps the coordinates written at creation.
        if (dynamic) {
            texCoordBuffer.put(texOffset, u);
            texCoordBuffer.put(texOffset + 1, v);
        }
    }

    public void bindBuffers(GL10 gl) {
        GL11 gl2 = (GL11)gl;
        gl2.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexVbo);
        gl2.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
        gl2.glBindBuffer(GL11.GL_ARRAY_BUFFER, texVbo);
        // glBufferData while texVbo is bound replaces that buffer's whole contents.
        if (oriented && buffersDirty) {
            gl2.glBufferData(GL11.GL_ARRAY_BUFFER, texCoordBuffer.capacity() * 4,
                    texCoordBuffer.position(0), GL11.GL_DYNAMIC_DRAW);
        }
        gl2.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);

        gl2.glClientActiveTexture(GL10.GL_TEXTURE1);
        gl2.glBindBuffer(GL11.GL_ARRAY_BUFFER, texVbo2);
        if (oriented && buffersDirty) {
            gl2.glBufferData(GL11.GL_ARRAY_BUFFER, texCoordBuffer2.capacity() * 4,
                    texCoordBuffer2.position(0), GL11.GL_DYNAMIC_DRAW);
        }
        gl2.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);

        gl2.glClientActiveTexture(GL10.GL_TEXTURE0);
        // buffersDirty must stay true through the two texture uploads above, so it is cleared only
        // at this last check.
        if (oriented && buffersDirty) {
            buffersDirty = false;
            // texVbo2 is still bound at this point, so vertexVbo must be rebound before positions
            // are uploaded.
            gl2.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexVbo);
            gl2.glBufferData(GL11.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4,
                    vertexBuffer.position(0), GL11.GL_DYNAMIC_DRAW);
        }
        gl2.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
    }

    /**
     * Moves the current values to the targets without interpolation.
     */
    public void snapToTarget() {
        currentWidth = targetWidth;
        currentHeight = targetHeight;
        currentU = targetU;
        currentV = targetV;
    }

    /**
     * Resets handles without any GL call, so isUploaded turns false and the next allocateBuffers
     * generates new buffers.
     */
    public void clearIds() {
        vertexVbo = 0;
        indexVbo = 0;
        texVbo = 0;
    }

    public void release(GL10 gl) {
        // Nothing has been uploaded, so there is nothing to delete. Without GL11 the handles are
        // still reset below.
        if (vertexVbo == 0) {
            return;
        }
        if (gl instanceof GL11) {
            GL11 gl2 = (GL11)gl;
            int[] arrayDeleteHack = new int[1];
            arrayDeleteHack[0] = vertexVbo;
            gl2.glDeleteBuffers(1, arrayDeleteHack, 0);
            arrayDeleteHack[0] = texVbo;
            gl2.glDeleteBuffers(1, arrayDeleteHack, 0);
            arrayDeleteHack[0] = indexVbo;
            gl2.glDeleteBuffers(1, arrayDeleteHack, 0);
        }

        clearIds();
    }

    public void allocateBuffers(GL10 gl) {
        // Runs once per set of handles. Later geometry reaches the GPU only through the dirty
        // re-upload in bindBuffers or after a reset.
        if (vertexVbo != 0) {
            return;
        }

        if (gl instanceof GL11) {
            GL11 gl11 = (GL11)gl;
            int[] bufferIds = new int[1];

            gl11.glGenBuffers(1, bufferIds, 0);
            vertexVbo = bufferIds[0];
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexVbo);
            // The usage hint follows oriented at the time of this call; a later setOriented or
            // markDirty does not change it.
            gl11.glBufferData(GL11.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4,
                    vertexBuffer.position(0), oriented ? GL11.GL_DYNAMIC_DRAW : GL11.GL_STATIC_DRAW);

            gl11.glGenBuffers(1, bufferIds, 0);
            texVbo = bufferIds[0];
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texVbo);
            gl11.glBufferData(GL11.GL_ARRAY_BUFFER, texCoordBuffer.capacity() * 4,
                    texCoordBuffer.position(0), oriented ? GL11.GL_DYNAMIC_DRAW
                            : GL11.GL_STATIC_DRAW);

            gl11.glGenBuffers(1, bufferIds, 0);
            texVbo2 = bufferIds[0];
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texVbo2);
            gl11.glBufferData(GL11.GL_ARRAY_BUFFER, texCoordBuffer2.capacity() * 4,
                    texCoordBuffer2.position(0), oriented ? GL11.GL_DYNAMIC_DRAW
                            : GL11.GL_STATIC_DRAW);

            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

            gl11.glGenBuffers(1, bufferIds, 0);
            indexVbo = bufferIds[0];
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
            gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2,
                    indexBuffer.position(0), GL11.GL_STATIC_DRAW);

            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);

        }
    }

    public float getTargetHeight() {
        return targetHeight;
    }

    public float getTargetWidth() {
        return targetWidth;
    }

    /**
     * Rebuilds only slot 0, centred on the origin, from currentWidth and currentHeight, with
     * texture extent from targetU and targetV. Example: currentWidth 2 and currentHeight 1 give
     * corners (-1, -0.5), (1, -0.5), (-1, 0.5) and (1, 0.5).
     */
    public void rebuildGeometry() {
        // clear only resets position and limit; the absolute puts below overwrite the old slot-0
        // values.
        vertexBuffer.clear();
        texCoordBuffer2.clear();
        float width = currentWidth * 0.5f;
        float centerX = 0;
        float halfHeight = currentHeight * 0.5f + 0;
        float maxU = targetU;
        float maxV = targetV;
        float left = -width + centerX;
        float bottom = -halfHeight + 0;
        setTextureCoord(0, 0, left, bottom, 0, maxU, maxV, false, 0);
        float right = width + centerX;
        setTextureCoord(1, 0, right, bottom, 0, 0, maxV, false, 0);
        float top = 0 + halfHeight;
        setTextureCoord(0, 1, left, top, 0, maxU, 0, false, 0);
        setTextureCoord(1, 1, right, top, 0, 0, 0, false, 0);
        // The new data reaches the GPU at the next bindBuffers only if oriented is set.
        buffersDirty = true;
    }

    /**
     * Sizes the quad in units where height starts at 1 and width at aspectRatio, clamps it by
     * targetAspectRatio, and applies the result at once. Landscape: aspectRatio 2, an 800x480 view
     * (1.667) and target 1.5 give width2 1.667 over limit 1.5, shrink 1.111, so the size is 1.5 by
     * 0.9. Portrait: aspectRatio 1, view 0.4 and target 0.5 give height2 2.5 over limit 2, shrink
     * 1.25, so the size is 0.8 by 2.
     */
    public void fitAspect(float targetAspectRatio, float targetU, float targetV, float width,
            float height) {
        this.targetU = targetU;
        this.targetV = targetV;
        float viewAspect = width / height;
        float width2 = aspectRatio;
        float height2 = 1.0f;
        if (targetAspectRatio < 1.0f) {
            height2 = width2 / viewAspect * 1.0f;
            float limit = width2 / targetAspectRatio;
            if (height2 > limit) {
                float shrink = height2 / limit;
                height2 /= shrink;
                width2 /= shrink;
            }
        } else {
            // This reduces to width2 = viewAspect, so the quad first fills the view's width at
            // height 1.
            width2 *= viewAspect / width2;
            float limit = targetAspectRatio * 1.0f;
            if (width2 > limit) {
                float shrink = width2 / limit;
                width2 /= shrink;
                height2 = 1.0f / shrink;
            }
        }
        targetWidth = width2;
        targetHeight = height2;
        // No animation: current values jump to the new targets and slot 0 is rewritten
        // immediately.
        snapToTarget();
        rebuildGeometry();
    }

    /**
     * 頂点座標とテクスチャ座標を設定します。i, jでどの頂点をセットするか指定します。
     * @param i 頂点の列番号
     * @param j 頂点の行番号
     * @param x 頂点の座標x
     * @param y 頂点の座標y
     * @param z 頂点の座標z
     * @param textureX 頂点に対応したテクスチャの位置x
     * @param textureY 頂点に対応したテクスチャの位置y
     */
    public void setVertex(int i, int j, float x, float y, float z, float textureX, float textureY) {
        // Always targets slot 0 and writes both texture buffers. On a dynamic drawer the slot-0
        // transform is the identity, so the values are stored as given.
        setTextureCoord(i, j, x, y, z, textureX, textureY, true, 0);
    }

    public void setOriented(boolean oriented) {
        // The field is assigned before the check, so a dynamic drawer throws with oriented already
        // changed.
        this.oriented = oriented;
        if (dynamic) {
            throw new UnsupportedOperationException("Dynamic Quads can't have orientations");
        }
    }

    public void markDirty() {
        // Also sets oriented, so the next bindBuffers re-uploads all three arrays, even for a
        // drawer that was static.
        buffersDirty = true;
        oriented = true;
    }

    public void unbindBuffers(GL10 gl) {
        GL11 gl2 = (GL11)gl;
        // Binding 0 to both targets returns later pointer calls to client memory.
        gl2.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        gl2.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public void animate(float ratio) {
        // Moves each current value toward its target through AnimationUtils2.interpolateFrame with
        // ratio, then rewrites slot 0. currentU and currentV change here, but rebuildGeometry
        // reads targetU and targetV.
        currentWidth = AnimationUtils2.interpolateFrame(currentWidth, targetWidth, ratio);
        currentHeight = AnimationUtils2.interpolateFrame(currentHeight, targetHeight, ratio);
        currentU = AnimationUtils2.interpolateFrame(currentU, targetU, ratio);
        currentV = AnimationUtils2.interpolateFrame(currentV, targetV, ratio);
        rebuildGeometry();
    }

    public boolean isUploaded() {
        return vertexVbo != 0;
    }
}
