package jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.titlegrid;

import android.content.Context;
import android.view.GestureDetector;

import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.titlegrid.TitleGridDataSource;
import jp.co.welrirel.lib.display.AnimatedCamera;

/**
 * ジェスチャー処理専用基底クラス
 * 
 */
public abstract class GridGestureHandler 
	implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	/**
	 * コンストラクタ
	 */
	public GridGestureHandler(final Context context,
			final AnimatedCamera camera, final GridCell cell,
			final TitleGridDataSource dataSource) {
	}
	
}
