package jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.listview;

import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.listview.MagazineListViewItemFactory;
import jp.co.welrirel.lib.display.AnimatedCamera;

/**
 * Renderer whose constructor accepts a camera, an item factory and a list sprite and keeps none of
 * them.
 */
public class MagazineListRenderer {

	/**
	 * Magazine List View Renderer
	 *
	 * @param camera
	 * @param magazineListViewItemFactory
	 * @param magazinaListSprite
	 */
	public MagazineListRenderer(AnimatedCamera camera,
			MagazineListViewItemFactory magazineListViewItemFactory,
			MagazineListSprite magazinaListSprite) {


	}

}
