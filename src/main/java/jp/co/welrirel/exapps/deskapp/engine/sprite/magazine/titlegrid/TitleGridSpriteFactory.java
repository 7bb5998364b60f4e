/*
 * The constructor takes the context, camera, draw resources, magazine sprite, grid cell, sprite
 * grid and helper but stores none of them. drawSprites and drawGrid have empty bodies here and
 * draw only when overridden.
 */
package jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.titlegrid;
import javax.microedition.khronos.opengles.GL11;
import jp.co.welrirel.lib.display.RenderTarget;

import android.content.Context;

import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.lib.display.AnimatedCamera;

/**
 * Both draw methods accept the GL11 context plus state and progress values, and ignore them at
 * this level.
 */
public class TitleGridSpriteFactory {

	/**
	 * コンストラクタ
	 */
	public TitleGridSpriteFactory(
			final Context context,
			final AnimatedCamera camera,
			final DeskDrawResources resources,
			final MagazineSprite magazineSprite,
			final GridCell cell, final SpriteGrid sprites,
			final TitleGridHelper helper) {
	}
    /** Draw hook; subclasses override it. */
    public void drawSprites(RenderTarget target, GL11 gl, float progress, int type, int state, float st, float ratio, boolean flag) { }
    /** Draw hook; subclasses override it. */
    public void drawGrid(RenderTarget target, GL11 gl, int state, float progress) { }
}
