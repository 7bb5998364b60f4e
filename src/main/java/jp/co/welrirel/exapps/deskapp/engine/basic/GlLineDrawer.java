/*
 * Debug helper that draws opaque red lines with OpenGL ES 1.1 to check where views are placed.
 * Each method copies its vertex positions into a new direct float buffer in native byte order,
 * sets the current color to red, points the vertex array at the buffer and issues one draw call.
 * Per the GL standard, nothing appears unless the caller has already enabled the vertex array
 * client state.
 */
package jp.co.welrirel.exapps.deskapp.engine.basic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.lib.display.Rect2;
import jp.co.welrirel.lib.display.Vector3;

/**
 * 開発用クラス
 * view描画チェック用
 */
public class GlLineDrawer {
    public static void drawLine(GL11 gl, Vector3 start, Vector3 end) {
        FloatBuffer vertices = FloatBuffer.wrap(new float[] {
                start.x, start.y, start.z,
                end.x, end.y, end.z,
        });

        float[] vertices2= {
                start.x, start.y, start.z,
                end.x, end.y, end.z,
        };
        // Four bytes per float. The buffer must be direct and in native order because GL reads its
        // raw memory.
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices2.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(vertices2);
        // Rewinds the buffer after put() so GL reads from the first vertex.
        vertexBuffer.position(0);

        // The red color stays in GL state after this call and tints later draws until it is
        // changed.
        gl.glColor4f(1,0,0,1);

        gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);
        gl.glDrawArrays(GL11.GL_LINES, 0, 2);
    }

    public static void drawRectOutline(GL11 gl, Rect2 rect) {
        Vector3 e = rect.getMin();
        Vector3 g = rect.getMax();

        // Corners at a fixed depth of -0.15, taken in perimeter order from min (e) and max (g):
        // bottom-left, top-left, top-right, bottom-right.
        float[] vertices = {
                e.x,e.y, -.15f,
                e.x,g.y, -.15f,
                g.x,g.y, -.15f,
                g.x,e.y, -.15f,
                0,0,0,
        };
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        gl.glColor4f(1,0,0,1);

        gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);
        // GL_LINE_LOOP joins the fourth corner back to the first, so four vertices make a closed
        // outline.
        gl.glDrawArrays(GL11.GL_LINE_LOOP, 0, 4);
    }
}
