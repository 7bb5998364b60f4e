package jp.co.welrirel.exapps.deskapp.engine.sprite.tab;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;

public class TabItem {
	public ContentItem	book;
	public boolean checkPeriodical;
	public int action;

	/**
	 * Stores the given item, its periodical check flag and its download action under the names the
	 * desk's tab listeners read them by.
	 */
	public TabItem(ContentItem item, boolean selected, int index) {
		this.book = item;
		this.checkPeriodical = selected;
		this.action = index;
	}

}
