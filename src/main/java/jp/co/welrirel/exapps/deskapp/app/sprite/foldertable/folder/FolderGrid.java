package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.folder;

/**
 * The item set of a FolderSprite: the sprites of the shelf's folders, by index.
 */
public class FolderGrid {
    private Object itemList;
    // Members the desk code calls under these names.
    public Object getItemList() { return itemList; }
    public void rebuild() { }
}
