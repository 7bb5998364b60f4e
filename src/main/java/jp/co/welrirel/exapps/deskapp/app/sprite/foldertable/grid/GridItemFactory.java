package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.grid;

import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite;
import jp.co.welrirel.lib.util.IndexRange;

/**
 * The item set of a DeskGridSprite: the range of the books of the shelf's folder model.
 */
public class GridItemFactory {
    private final FolderTableSprite model;
    private final IndexRange itemList = new IndexRange();
    private boolean firstItemLocked;

    public GridItemFactory(FolderTableSprite model) {
        this.model = model;
    }

    public IndexRange getItemList() {
        return itemList;
    }

    /** Rebuilds the range from the books the model holds for its shelf. */
    public void onClear() {
        itemList.set(0, model.getCount2() - 1);
    }

    public boolean isFirstItemLocked() {
        return firstItemLocked;
    }
}
