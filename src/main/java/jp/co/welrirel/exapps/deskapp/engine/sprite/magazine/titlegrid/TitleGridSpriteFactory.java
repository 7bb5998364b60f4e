package jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.titlegrid;
import javax.microedition.khronos.opengles.GL11;
import jp.co.welrirel.lib.display.RenderTarget;

import android.content.Context;

import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.lib.display.AnimatedCamera;

/**
 * Holds no state; every constructor argument is accepted and ignored.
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
    // Members the desk code calls under these names.
    public void drawSprites(RenderTarget a0, GL11 a1, float a2, int a3, int a4, float a5, float a6, boolean a7) { }
    public void drawGrid(RenderTarget a0, GL11 a1, int a2, float a3) { }
}
