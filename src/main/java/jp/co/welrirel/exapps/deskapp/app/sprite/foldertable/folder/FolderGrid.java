package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.folder;

import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite;
import jp.co.welrirel.lib.util.IndexRange;

/**
 * The item set of a FolderSprite: the range of the books of the open folder (data set 4).
 */
public class FolderGrid {
    private static final int FOLDER_SET = 4;
    private final FolderTableSprite model;
    private final IndexRange itemList = new IndexRange();

    public FolderGrid(FolderTableSprite model) {
        this.model = model;
    }

    public IndexRange getItemList() {
        return itemList;
    }

    /** Rebuilds the range from the books of the open folder. */
    public void rebuild() {
        itemList.set(0, model.getPageSize(FOLDER_SET) - 1);
    }
}
