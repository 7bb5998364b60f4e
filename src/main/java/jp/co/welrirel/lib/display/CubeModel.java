/*
 * Describes a textured cube spanning -1 to 1 on each axis as fixed vertex, index and
 * texture-coordinate arrays, and draws it from OpenGL ES 1.1 buffer objects. uploadBuffers copies
 * the arrays into native-order direct buffers and creates each VBO whose id is still 0. bindArrays
 * points the texture-coordinate and vertex arrays at those VBOs, creating any that are missing
 * from the client buffers, which therefore must already exist. draw then issues 36 indices as 12
 * triangles from the index VBO. deleteBuffers frees all four buffer names and zeroes the ids, so
 * the next upload or bind recreates them. Private helpers compute face normals and smoothed vertex
 * normals and switch a fixed-function light on or off.
 */
package jp.co.welrirel.lib.display;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL11;

import app.log.Logger;

/**
 * ******** CubeModel ********
 *
 * Has an own version of index/edge buffers.
 *
 */
public class CubeModel {

    /**
     * Half the edge length; each vertex coordinate is plus or minus this value.
     */
    private final float size = 1.0f;
    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;
    private FloatBuffer texCoordBuffer;
    /**
     * An id of 0 means the VBO has not been created yet. uploadBuffers and bindArrays test this
     * before generating a buffer, and deleteBuffers sets it back.
     */
    private int indexBufferId = 0;
    private int edgeIndexBufferId = 0;
    private int vertexBufferId = 0;
    private int texCoordBufferId = 0;

    /**
     * The initial vertex definition
     */
    private final float vertices[] = {
        -size, -size, -size,		// VTX_MMM
        size, -size, -size,		// VTX_PMM
        size, size, -size,		// VTX_PPM
        -size, size, -size,		// VTX_MPM

        -size, -size, size,		// VTX_MMP
        size, -size, size,		// VTX_PMP
        size, size, size,		// VTX_PPP
        -size, size, size,		// VTX_MPP

        size, -size, size,		// VTX_PMP
        -size, -size, size,		// VTX_MMP
        size, -size, size,		// VTX_PMP
        size, -size, -size,		// VTX_PMM
        -size, -size, size,		// VTX_MMP
        -size, -size, -size,		// VTX_MMM
    };

    /**
     * The initial index definition
     */
    private final short[] indices = {
        // Faces definition
        6, 10, 11, 6, 11, 2,
        4, 5, 6, 4, 6, 7,
        3, 12, 7, 3, 13, 12,
        1, 3, 2, 0, 3, 1,
        0, 1, 8, 0, 8, 9,
        2, 7, 6, 2, 3, 7
    };

    /**
     * The texture coordinates, one pair per vertex
     */
    private final float texCoords[] = {
        0.5f, 3f / 4f,		// VTX_MMM
        1f / 4f, 3f / 4f,		// VTX_PMM
        1f / 4f, 0.5f,		// VTX_PPM
        0.5f, 0.5f,		// VTX_MPM

        0.5f, 0.0f,		// VTX_MMP
        1f / 4f, 0.0f,		// VTX_PMP
        1f / 4f, 1f / 4f,	// VTX_PPP
        0.5f, 1f / 4f,	// VTX_MPP

        1f / 4f, 1.0f,
        0.5f, 1.0f,
        0.0f, 1f / 4f,
        0.0f, 0.5f,
        3f / 4f, 1f / 4f,
        3f / 4f, 0.5f,
    };

    /**
     * Log tag used by drawWithLighting.
     */
    private static String tag = "Cube";

    /**
     * Computes the face normal.
     *
     * @param i0 Index of corner i0.
     * @param i1 Index of corner i1.
     * @param i2 Index of corner i2.
     *
     * @return The face normal.
     */
    private static float[] computeFaceNormal(short i0, short i1, short i2, FloatBuffer vertices) {
        float v0[] = new float[3];
        float v1[] = new float[3];
        float v2[] = new float[3];

        // Moves the shared buffer's position to vertex i * 3 before each read, so the caller's
        // position is changed.
        vertices.position(3 * i0);
        vertices.get(v0);
        vertices.position(3 * i1);
        vertices.get(v1);
        vertices.position(3 * i2);
        vertices.get(v2);

        // computing face normal by cross product
        float v10[] = new float[] {
            v1[0] - v0[0], v1[1] - v0[1], v1[2] - v0[2]
        };

        float v20[] = new float[] {
            v2[0] - v0[0], v2[1] - v0[1], v2[2] - v0[2]
        };

        // The cross product (v1 - v0) × (v2 - v0), not normalized, so its length grows with
        // triangle area. For the first triangle (6, 10, 11), the edges (0, -2, 0) and (0, -2, -2)
        // give (4, 0, 0), which points along +x.
        float faceNormalX = v10[1] * v20[2] - v10[2] * v20[1];
        float faceNormalY = v10[2] * v20[0] - v10[0] * v20[2];
        float faceNormalZ = v10[0] * v20[1] - v10[1] * v20[0];

        return new float[] {
            faceNormalX, faceNormalY, faceNormalZ
        };
    }

    /**
     * Disables the default lighting.
     *
     * @param gl The GL context.
     */
    private void disableLighting(GL11 gl) {
        int glLight0 = GL11.GL_LIGHT0;
        gl.glDisable(glLight0);
        gl.glDisable(GL11.GL_LIGHTING);
    }

    /**
     * Enables the default lighting.
     *
     * @param gl The GL context.
     */
    private void enableLighting(GL11 gl) {
        float specularObjectColor[] = {
            1.0f, 1.0f, 1.0f, 1.0f
        };
        float diffuseObjectColor[] = {
            1.0f, 1.0f, 1.0f, 1.0f
        };
        float ambientObjectColor[] = {
            0.0f, 0.0f, 0.0f, 1.0f
        };
        gl.glEnable(GL11.GL_LIGHTING);
        gl.glLightfv(GL11.GL_LIGHT0, GL11.GL_SPECULAR,
                     specularObjectColor, 0);
        gl.glLightfv(GL11.GL_LIGHT0, GL11.GL_DIFFUSE,
                     diffuseObjectColor, 0);
        gl.glLightfv(GL11.GL_LIGHT0, GL11.GL_AMBIENT,
                     ambientObjectColor, 0);
        // A w of 1 makes this a positional light. Fixed-function GL transforms the position by the
        // modelview matrix in effect when this call is made.
        gl.glLightfv(GL11.GL_LIGHT0, GL11.GL_POSITION, new float[] {
                         500.0f, 500.0f, -500.0f, 1.0f
                     }, 0);
        // With the default constant factor of 1, light from the origin's distance of √750000 ≈ 866
        // is divided by 1 + 0.0025 × 750000 = 1876.
        gl.glLightf(GL11.GL_LIGHT0, GL11.GL_QUADRATIC_ATTENUATION,
                    0.0025f);

        gl.glShadeModel(GL11.GL_SMOOTH);
        // Two-sided lighting also lights back faces, using reversed normals.
        gl.glLightModelf(GL11.GL_LIGHT_MODEL_TWO_SIDE, 1f);

        int glLight0 = GL11.GL_LIGHT0;
        gl.glEnable(glLight0);
        // Lets the current glColor drive the material colours.
        gl.glEnable(GL11.GL_COLOR_MATERIAL);
    }

    /**
     * Builds the vertex normals.
     *
     * @param vertexBuffer
     * @param indexBuffer
     *
     * @return The normals.
     */
    private static FloatBuffer buildVertexNormals(FloatBuffer vertexBuffer, ShortBuffer indexBuffer) {
        indexBuffer.position(0);

        // Three floats per vertex, so the 42-float vertex array gives 14 normals.
        int vertexCount = vertexBuffer.limit() / 3;
        float normals[][] = new float[vertexCount][3];
        float v0[];

        // Walks the indices three at a time, one triangle per pass.
        for (int i = 0; i < indexBuffer.limit(); i += 3) {
            short i0 = indexBuffer.get();
            short i1 = indexBuffer.get();
            short i2 = indexBuffer.get();

            v0 = computeFaceNormal(i0, i1, i2, vertexBuffer);
            // Adds each face normal to all three of its corners, so a vertex shared by several
            // triangles ends up with their area-weighted sum.
            accumulate(normals[i0], v0);
            accumulate(normals[i1], v0);
            accumulate(normals[i2], v0);
        }

        // 32 / 8 = 4 bytes per float, one float for each vertex component.
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertexBuffer.limit() * 32 / 8);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer vertexNormalBuffer = vbb.asFloatBuffer();

        for (int i = 0; i < normals.length; i++) {
            // normalize normal
            normalize(normals[i]);
            vertexNormalBuffer.put(normals[i]);
        }

        return vertexNormalBuffer;
    }

    private static float[] normalize(float[] v) {
        float d = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);

        v[0] /= d;
        v[1] /= d;
        v[2] /= d;
        return v;
    }

    private static void accumulate(float[] v0, float[] v) {
        v0[0] += v[0];
        v0[1] += v[1];
        v0[2] += v[2];
    }

    /**
     * Creates the VBOs on first use and binds the texture coordinate and vertex arrays.
     *
     * @param gl The GL context
     */
    public void bindArrays(GL11 gl) {
        // checking whether the VBOs already exist or not
        int[] buffIds = new int[1];

        {
            FloatBuffer buffer = this.texCoordBuffer;
            // Uploads only when no VBO exists yet. This relies on texCoordBuffer having been
            // filled by uploadBuffers.
            if (this.texCoordBufferId == 0) {
                gl.glGenBuffers(1, buffIds, 0);
                this.texCoordBufferId = buffIds[0];
                gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, this.texCoordBufferId);
                {
                    buffer.position(0);
                    // 28 floats at 4 bytes each is 112 bytes.
                    int bufferSize = buffer.limit() * 4;
                    gl.glBufferData(GL11.GL_ARRAY_BUFFER, bufferSize, buffer, GL11.GL_STATIC_DRAW);
                }
            }

            {
                // The pointer call uses whichever VBO is bound at that moment, so each array's
                // buffer is bound immediately before its pointer is set.
                gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, this.texCoordBufferId);
                gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
                // Two floats per vertex, tightly packed (stride 0), starting at offset 0 in the
                // bound VBO.
                gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
            }
        }

        {
            FloatBuffer buffer = null;
            buffer = this.vertexBuffer;
            if (this.vertexBufferId == 0) {
                gl.glGenBuffers(1, buffIds, 0);
                this.vertexBufferId = buffIds[0];
                gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, this.vertexBufferId);
                {
                    buffer.position(0);
                    // 42 floats at 4 bytes each is 168 bytes.
                    int bufferSize = buffer.limit() * 4;
                    gl.glBufferData(GL11.GL_ARRAY_BUFFER, bufferSize, buffer, GL11.GL_STATIC_DRAW);
                }
            }

            {
                gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, this.vertexBufferId);
                gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
                // Three floats per vertex, tightly packed, starting at offset 0.
                gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
            }
        }

        {
            ShortBuffer buffer = null;
            {
                buffer = this.indexBuffer;
                if (this.indexBufferId == 0) {
                    gl.glGenBuffers(1, buffIds, 0);
                    {
                        {
                            this.indexBufferId = buffIds[0];
                            gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, this.indexBufferId);
                            buffer.position(0);
                            // 36 shorts at 2 bytes each is 72 bytes.
                            int bufferSize = buffer.limit() * 2;
                            gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, bufferSize, buffer, GL11.GL_STATIC_DRAW);
                        }
                    }
                }
            }

            {
                if (this.edgeIndexBufferId == 0) {
                    gl.glGenBuffers(1, buffIds, 0);
                    {
                        {
                            this.edgeIndexBufferId = buffIds[0];
                            gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, this.edgeIndexBufferId);
                            // The buffer's position sets where the copy begins: index 24, the
                            // fifth group of six. Twelve bytes is six shorts.
                            buffer.position(12 * 2);
                            int bufferSize = 12;
                            gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, bufferSize, buffer, GL11.GL_STATIC_DRAW);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draw with drawElements() using the default index buffer.
     *
     * @param gl
     */
    public void draw(GL11 gl) {
        drawWithLighting(gl, false);
    }

    /**
     * Draw with drawElements() using the default index buffer.
     * Lighting is not supported and is always turned off.
     *
     * @param gl
     */
    public void drawWithLighting(GL11 gl, boolean lighting) {
        if (lighting) {
            Logger.logError(tag, "Light is no longer supported! Force disable lighting.");
            lighting = false;
        }

        if (lighting) {
            enableLighting(gl);
        }

        {
            {
                int triCount = 12;
                int idxCount = 3 * triCount;
                // Rebinding is needed because bindArrays can leave the edge buffer bound to the
                // element-array target.
                gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, this.indexBufferId);
                // The final 0 is a byte offset into the bound index VBO, not a client pointer.
                gl.glDrawElements(GL11.GL_TRIANGLES, idxCount, GL11.GL_UNSIGNED_SHORT, 0);
            }
        }

        if (lighting) {
            disableLighting(gl);
        }
    }

    /**
     * Deleting the buffers.
     *
     * @param gl
     */
    public void deleteBuffers(GL11 gl) {
        // GL ignores zero names here, so buffers that were never created cause no error.
        gl.glDeleteBuffers(4, new int[] {
            this.indexBufferId, this.edgeIndexBufferId, this.vertexBufferId, this.texCoordBufferId
        }, 0);

        // Zeroed ids make the next uploadBuffers or bindArrays call create fresh VBOs.
        this.indexBufferId = 0;
        this.edgeIndexBufferId = 0;
        this.vertexBufferId = 0;
        this.texCoordBufferId = 0;
    }

    /**
     * Fills the client-side buffers and uploads them into VBOs that do not exist yet.
     *
     * @param gl
     *
     */
    public void uploadBuffers(GL11 gl) {
        ByteBuffer vbb;

        // 14 vertices of three floats, 42 in total. The last six repeat corners so those corners
        // can carry different texture coordinates. Direct buffers in native byte order are what GL
        // reads from.
        vbb = ByteBuffer.allocateDirect(this.vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        this.vertexBuffer = vbb.asFloatBuffer();
        this.vertexBuffer.put(this.vertices);
        // Rewinding to 0 lets later readers, such as the upload below, start from the first
        // element.
        this.vertexBuffer.position(0);

        // 36 indices make 12 triangles, two for each face.
        vbb = ByteBuffer.allocateDirect(this.indices.length * 2);
        vbb.order(ByteOrder.nativeOrder());
        this.indexBuffer = vbb.asShortBuffer();
        this.indexBuffer.put(this.indices);
        this.indexBuffer.position(0);

        // One coordinate pair per vertex, in quarters of the texture.
        vbb = ByteBuffer.allocateDirect(this.texCoords.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        this.texCoordBuffer = vbb.asFloatBuffer();
        this.texCoordBuffer.put(this.texCoords);
        this.texCoordBuffer.position(0);

        // The client buffers are rebuilt on every call, but only VBOs whose id is still 0 are
        // uploaded.
        FloatBuffer texBuffer = this.texCoordBuffer;
        int[] buffIds = new int[1];

        if (this.texCoordBufferId == 0) {
            gl.glGenBuffers(1, buffIds, 0);
            this.texCoordBufferId = buffIds[0];
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, this.texCoordBufferId);
            texBuffer.position(0);
            gl.glBufferData(GL11.GL_ARRAY_BUFFER, texBuffer.limit() * 4, texBuffer, GL11.GL_STATIC_DRAW);
        }

        if (this.vertexBufferId == 0) {
            gl.glGenBuffers(1, buffIds, 0);
            this.vertexBufferId = buffIds[0];
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, this.vertexBufferId);
            this.vertexBuffer.position(0);
            gl.glBufferData(GL11.GL_ARRAY_BUFFER, this.vertexBuffer.limit() * 4, this.vertexBuffer, GL11.GL_STATIC_DRAW);
        }

        if (this.indexBufferId == 0) {
            gl.glGenBuffers(1, buffIds, 0);
            this.indexBufferId = buffIds[0];
            gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, this.indexBufferId);
            this.indexBuffer.position(0);
            gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, this.indexBuffer.limit() * 2, this.indexBuffer, GL11.GL_STATIC_DRAW);
        }

        if (this.edgeIndexBufferId == 0) {
            gl.glGenBuffers(1, buffIds, 0);
            this.edgeIndexBufferId = buffIds[0];
            gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, this.edgeIndexBufferId);
            // The same six-index range from index 24 that bindArrays uses.
            this.indexBuffer.position(12 * 2);
            gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, 12, this.indexBuffer, GL11.GL_STATIC_DRAW);
        }
    }

    public void unbindBuffers(GL11 gl) {
        // Binding 0 leaves both targets with no buffer object, so later pointer calls use client
        // memory again.
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
    }
}
