/*
 * Draws one background drawable stretched over the widget's bounds, tinted by renderMode, with
 * blending on only for that draw. It joins only the frame's draw list and never the touch list. A
 * background of 0 or a widget with zero width or height skips drawing entirely.
 */
package jp.co.welrirel.lib.display.view;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.texture.Texture;

/**
 * A bar that draws one background image over its bounds and takes no touches.
 */
public class LabelView extends DisplayWidget {

    /**
     * Zero means no background is set.
     */
    private int backgroundImage = 0;

    public LabelView(Context context, RenderTarget renderTarget, DisplayFrame parent) {
        super(context, renderTarget, parent);
    }

    public void setBackgroundImage(int drawableId) {
        this.backgroundImage = drawableId;
        requestRedraw();
    }

    public void setEnabled(boolean enabled) {
        setActive(enabled);
    }

    /** Adds this label to the frame's draw list while it is visible. */
    public void registerTo(RenderTarget target, RenderTarget.DisplayEvent event) {
        // An invisible label is left off the draw list, so this path never reaches its onDraw.
        if (isVisible()) {
            event.drawList.add(this);
        }
    }

    @Override
    public void registerEvents(RenderTarget target, RenderTarget.DisplayEvent event) {
        registerTo(target, event);
    }

    @Override
    public void onDraw(RenderTarget renderTarget, GL11 gl) {
        if (backgroundImage == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Texture texture = renderTarget.getTexture(backgroundImage);
        gl.glEnable(GL10.GL_BLEND);
        // The four fields of renderMode are passed in order as the color, the same way ImageView
        // uses them.
        FloatRect color = this.renderMode;
        renderTarget.setColor(color.left, color.top, color.right, color.bottom);
        renderTarget.drawTexture(texture, x, y, getWidth(), getHeight());
        gl.glDisable(GL10.GL_BLEND);
    }
}
