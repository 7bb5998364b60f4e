package jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.listview;

import android.content.Context;

import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.lib.display.AnimatedCamera;

/**
 * The constructor takes all its arguments and does nothing with any of them.
 */
public class MagazineListViewHost {

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param camera カメラ
	 * @param res 描画リソース
	 * @param magazineSprite 管理雑誌スプライト
	 * @param magazineListSprite 管理雑誌リストスプライト
	 * @param model モデル
	 * @param renderer レンダラ
	 */
	public MagazineListViewHost(Context context, AnimatedCamera camera,
			DeskDrawResources res, MagazineSprite magazineSprite,
			MagazineListSprite magazineListSprite, MagazineListModel model,
			MagazineListRenderer renderer) {

	}

}
