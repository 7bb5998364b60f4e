/*
 * Wraps one DataItem in a public field that callers may reassign.
 */
package jp.co.welrirel.exapps.deskapp.engine.sprite.tab;

import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;

/**
 * Book holder
 * 
 */
public class TabBookHolder {

	public DataItem book;

	public TabBookHolder(DataItem book) {
		this.book = book;
	}

}
