package jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.listview;

import jp.co.welrirel.exapps.deskapp.engine.basic.LayoutItem;

/**
 * Magazine List Sprite
 */
public abstract class MagazineListSprite extends LayoutItem {

	/**
	 * コンストラクタ
	 * @param itemWidth 雑誌リストビューサイズ
	 * @param itemHeight 雑誌リストビューサイズ
	 */
	public MagazineListSprite(float itemWidth, float itemHeight) {
		// Both sizes go straight to LayoutItem; this class adds nothing beyond being abstract.
		super(itemWidth, itemHeight);
	}

}
