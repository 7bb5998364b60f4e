/*
 * Constructed from a camera, a title grid data source and a grid cell, none of which the
 * constructor keeps.
 */
package jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.titlegrid;

import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.titlegrid.TitleGridDataSource;
import jp.co.welrirel.lib.display.AnimatedCamera;

public class TitleGridHelper {

	public TitleGridHelper(final AnimatedCamera camera,
			final TitleGridDataSource dataSource, GridCell cell) {
	}

}
