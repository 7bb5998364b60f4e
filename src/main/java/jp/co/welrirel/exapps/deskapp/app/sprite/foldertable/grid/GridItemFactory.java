package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.grid;
import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.folder.FolderSprite;
import jp.co.welrirel.lib.util.IndexRange;

/**
 * The item set of a DeskGridSprite: the sprites of the grid's books, by index.
 */
public class GridItemFactory {
    private Object itemList;
    private boolean firstItemLocked;
    private IndexRange visibleRange;
    private boolean pagingMode;
    private Object itemRange;
    // Members the desk code calls under these names.
    public Object getItemList() { return itemList; }
    public void onClear() { }
    public boolean isFirstItemLocked() { return firstItemLocked; }
    public boolean isItemSelected(int a0) { return false; }
    public boolean isItemLocked(int a0) { return false; }
    public IndexRange getVisibleRange() { return visibleRange; }
    public FolderSprite getSprite(int a0) { return null; }
    public boolean isPagingMode() { return pagingMode; }
    public int getAnchorIndex(int a0) { return 0; }
    public Object getItemRange() { return itemRange; }
}
