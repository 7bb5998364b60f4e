/*
 * A GridItemFactory bound to data set 4 of the folder table model. Its only addition, rebuild,
 * runs the factory's onClear step; FolderSprite calls it before it reads the item count.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.folder;

import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite;
import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.grid.GridItemFactory;

/**
 * The item set of a FolderSprite: the books of the open folder (data set 4), drawn as the grid's.
 */
public class FolderGrid extends GridItemFactory {
    private static final int FOLDER_SET = 4;

    public FolderGrid(FolderTableSprite model) {
        super(model, FOLDER_SET);
    }

    /** Rebuilds the range and the items from the books of the open folder. */
    public void rebuild() {
        onClear();
    }
}
