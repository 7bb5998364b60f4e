/*
 * Plain mutable record of one tab's display state: selection index, new, recommended, favorite and
 * marked flags, status, count, position, label and book. Constructors fill different subsets,
 * leaving the rest at Java defaults.
 */
package jp.co.welrirel.exapps.deskapp.engine.sprite.tab;

import java.text.MessageFormat;

import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;

/**
 * State holder
 * 
 */
public class TabState {
	public int status;
	public int selectedIndex;
	public boolean isNew;
	public boolean isRecommended; // おすすめ
	public boolean isFavorite;
	public boolean isMarked;
	public int contentCount;
	public int position;
	public String label;
	public DataItem book;

	public TabState(int selectedIndex, boolean isNew, boolean isRecommended,
			boolean isFavorite, boolean isMarked, int status, String label,
			DataItem book) {
		this.selectedIndex = selectedIndex;
		this.isNew = isNew;
		this.isRecommended = isRecommended;
		this.isFavorite = isFavorite;
		this.isMarked = isMarked;
		this.status = status;
		this.label = label;
		this.book = book;
	}

	/**
	 * Lists only selection, content count and the new, recommended and favorite flags; marked,
	 * status, label and book are omitted.
	 */
	@Override
	public String toString() {
		return MessageFormat
				.format("selected:{0}, content:{1}, new:{2}, recommend:{3}, favorite:{4}.",
						selectedIndex, contentCount, isNew, isRecommended,
						isFavorite);
	}

	/**
	 * Leaves status, position and contentCount at 0 and label and book null.
	 */
	public TabState(int selectedIndex, boolean isNew, boolean isRecommended,
			boolean isFavorite, boolean isMarked) {
		this.selectedIndex = selectedIndex;
		this.isNew = isNew;
		this.isRecommended = isRecommended;
		this.isFavorite = isFavorite;
		this.isMarked = isMarked;
	}

	/**
	 * Explicit false assignments match the defaults; status, position and count stay 0.
	 */
	public TabState(int selectedIndex, boolean isMarked) {
		this.isNew = false;
		this.isRecommended = false;
		this.isFavorite = false;

		this.selectedIndex = selectedIndex;
		this.isMarked = isMarked;
	}

	public TabState(int selectedIndex, boolean isNew, boolean isRecommended,
			boolean isFavorite, boolean isMarked, int position, DataItem book) {
		this.selectedIndex = selectedIndex;
		this.isNew = isNew;
		this.isRecommended = isRecommended;
		this.isFavorite = isFavorite;
		this.isMarked = isMarked;
		this.position = position;
		this.book = book;
	}
    /**
     * No constructor sets tabIndex, selected or name; callers assign them directly.
     */
    public int tabIndex;
    public boolean selected;
    public Object name;
}
