/*
 * Draws one texture, looked up by index in the render target, stretched over the widget's
 * rectangle with blending on and renderMode's color set first.
 */
package jp.co.welrirel.lib.display.view;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.texture.Texture;

public class ImageView2 extends DisplayWidget {

	/**
	 * Stays 0 until setTextureIndex is called; the lookup runs on every draw, so a new index shows
	 * on the next frame.
	 */
	private int textureIndex = 0;

	public ImageView2(Context context, RenderTarget renderTarget,
			DisplayFrame parent) {
		super(context, renderTarget, parent);
	}

	@Override
	public void onDraw(RenderTarget renderTarget, GL11 gl) {
		gl.glEnable(GL10.GL_BLEND);
		Texture texture = renderTarget.getTexture(textureIndex);
		FloatRect mode = renderMode;
		renderTarget.setModeColor(mode.left, mode.top, mode.right, mode.bottom);
		renderTarget.drawTexture(texture, x, y, getWidth(), getHeight());
		gl.glDisable(GL10.GL_BLEND);
	}
	
	/**
	 * Registers for rendering, touch and key events, though the inherited touch and key handlers
	 * return false.
	 */
	@Override
	public void dispatchCommand(RenderTarget target, RenderTarget.DisplayEvent renderQueue) {
		renderQueue.renderTargets.add(this);
		renderQueue.touchTargets.add(this);
		renderQueue.keyTargets.add(this);
	}

	public void setTextureIndex(int textureIndex) {
		this.textureIndex = textureIndex;
	}
	
}
