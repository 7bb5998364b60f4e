/*
 * Sets up the GL surface each time its size changes. After the base RenderTarget handles the
 * change, the viewport covers the whole surface and a perspective projection is loaded, with its
 * field of view computed from the surface size and the LayoutScale percentages. Modelview is then
 * selected again for drawing. The gl object must implement GL11, or the cast fails.
 */
package jp.co.welrirel.exapps.deskapp.app;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.RenderTarget;

public class DeskGLRenderer extends RenderTarget {
    public DeskGLRenderer(GLSurfaceView target) {
        super(target);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        GL11 gl2 = (GL11) gl;
        gl2.glViewport(0, 0, width, height);
        // The projection is set first and modelview is left active for drawing.
        gl2.glMatrixMode(GL10.GL_PROJECTION);
        gl2.glLoadIdentity();
        // The aspect ratio is width over height, so a 1080 by 1920 surface gives 0.5625; geometry
        // is clipped between depths 0.1 and 100.
        GLU.gluPerspective(gl2, AnimatedCamera.computeFov(width, height,
                LayoutScale.getInstance().getScalePercentX(), LayoutScale.getInstance().getScalePercentY()),
                (float) width / height, 0.1f, 100.0f);
        gl2.glMatrixMode(GL10.GL_MODELVIEW);
    }
}
