/*
 * GridLayout subtype whose constructor passes radius and Z roll to the parent unchanged.
 */
package jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.titlegrid;

import jp.co.welrirel.exapps.deskapp.engine.sprite.table.GridLayout;

/**
 * グリッド保持クラス
 * 
 */
public class GridCell extends GridLayout {

	public GridCell(float radius, float rollZ) {
		super(radius, rollZ);
	}

}
