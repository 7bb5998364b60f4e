/*
 * Declares a table item that adds only a log tag to BasicItem.
 */
package jp.co.welrirel.exapps.deskapp.engine.sprite.table;

import jp.co.welrirel.exapps.deskapp.engine.basic.BasicItem;

/**
 * Item of a table.
 */
public class TableItemSprite extends BasicItem{

	private static final String TAG = "TableItem";
}
