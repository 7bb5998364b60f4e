/*
 * An abstract gesture and double-tap listener whose constructor accepts a context, a camera, a
 * layout and an item factory but stores none of them. Every gesture callback is left for
 * subclasses to implement.
 */
package jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.listview;

import android.content.Context;
import android.view.GestureDetector;

import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.listview.MagazineListViewItemFactory;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.listview.MagazineListViewLayout;
import jp.co.welrirel.lib.display.AnimatedCamera;

public abstract class MagazineListGestureHandler implements
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	/**
	 * Magazine List Gesture Handler
	 *
	 * @param context
	 * @param camera
	 * @param layout
	 * @param magazineListViewItemFactory
	 */
	public MagazineListGestureHandler(Context context, AnimatedCamera camera,
			MagazineListViewLayout layout,
			MagazineListViewItemFactory magazineListViewItemFactory) {



	}

}
