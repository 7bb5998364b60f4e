/*
 * A GridTableSprite of fixed width and height with no behaviour of its own. FolderSprite reads its
 * size, rows, spacing and item count for scrolling, drawing and hit tests.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.folder;

import jp.co.welrirel.exapps.deskapp.app.sprite.table.GridTableSprite;

/**
 * The layout of a FolderSprite's folders on the screen, sized like the grid's DeskListViewLayout.
 */
public class FolderEntrySprite extends GridTableSprite {
    public FolderEntrySprite(final float width, final float height) {
        super(width, height);
    }
}
