package jp.co.welrirel.exapps.deskapp.engine.sprite.tab;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;

public class TabItem {
	public ContentItem	item;
	public boolean selected;
	public int index;

	/**
	 * Stores the given item, selection flag and index as they are.
	 */
	public TabItem(ContentItem item, boolean selected, int index) {
		this.item = item;
		this.selected = selected;
		this.index = index;
	}

    public ContentItem book;
    public boolean checkPeriodical;
    public int action;
}
