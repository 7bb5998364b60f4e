/*
 * Mirrors a book table's current page as a list of desk sprites, reusing the sprite already
 * showing a book whenever that book is still on the page. The constructor registers this list with
 * the table. onPrepare reads the table's current item list and hands it to mergeItems, which
 * builds a new sprite list in the item order, swaps it in and resets the focus range. Each frame,
 * updateSprites first advances the selected sprite and calls that sprite's listener when its
 * animation reports finished or its tint's bottom value falls below 0.01, then runs the base list
 * update.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.log.Logger;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicItem;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.SpriteList;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.TableItemSprite;

public class BookTableSprite2 extends SpriteList {
    /**
     * The table whose page lookups (createSprite by index) and current item list (onPrepare) feed
     * this list; set once in the constructor.
     */
    private BookTableSprite dataSource;
    /**
     * Advanced separately in updateSprites, ahead of the base update; null means no sprite gets
     * that extra handling.
     */
    private DeskTableItem selectedSprite = null;
    private final List<TableItemSprite> mergedItems = new ArrayList<TableItemSprite>();

    public BookTableSprite2(BookTableSprite tableSprite) {
        dataSource = tableSprite;
        tableSprite.setListener(this);
    }

    /**
     * Takes a sprite from the pool and rebinds it to dataItem, or builds a new one when the pool
     * returns null.
     */
    private DeskTableItem createSprite(DataItem dataItem) {
        DeskTableItem sprite = (DeskTableItem) this.spritePool.take();
        if (sprite != null) {
            sprite.setDataItem(dataItem);
        } else {
            sprite = new DeskTableItem(dataItem);
        }
        return sprite;
    }

    /**
     * Nothing here clears selectedSprite, so its listener is called on every frame the finish
     * condition holds, not just once.
     */
    @Override
    public boolean updateSprites(float deltaTime, long deltaTimeMs) {
        if (this.selectedSprite != null) {
            this.selectedSprite.update(deltaTime);
            // The long overload returns the animation controller's update result; false, or a tint
            // bottom below 0.01 (for example 0.005), both count as finished.
            if (!this.selectedSprite.update(deltaTimeMs)
                    || this.selectedSprite.getTint().bottom < 0.01f) {
                BasicItem.ItemListener listener = this.selectedSprite.getListener2();
                if (listener != null) {
                    listener.onEvent(this.selectedSprite);
                }
            }
        }
        return super.updateSprites(deltaTime, deltaTimeMs);
    }

    @Override
    protected DeskTableItem createSprite(int index) {
        // Looks the slot up on the table's current page; a null result throws instead of producing
        // a sprite with no data.
        DataItem item = dataSource.getPageInfo(index, dataSource.getPageIndex());
        if (item == null) {
            throw new IllegalArgumentException("NO data item. " + index);
        }
        return createSprite(item);
    }

    /**
     * Builds the new list in the order of mergedDataItems, so sprites for books that left the page
     * are dropped from the list; they are not handed back to the pool here.
     */
    protected void mergeItems(List<DataItem> mergedDataItems) {
        Logger.logDebug("DeskApp", "merge start!");
        List<TableItemSprite> newSprites = new ArrayList<TableItemSprite>();
        mergedItems.clear();
        // Holds the item list's lock for the whole loop, so other code that locks the same list
        // cannot change it mid-merge.
        synchronized (mergedDataItems) {
            for (DataItem dataItem : mergedDataItems) {
                // Reuse the existing sprite for the same book, stopping at the first null slot
                DeskTableItem match = null;
                Iterator<TableItemSprite> iterator = sprites.iterator();
                while (iterator.hasNext()) {
                    TableItemSprite sprite = iterator.next();
                    // A null entry ends the search for this item, while an EMPTY_SPRITE
                    // placeholder is skipped and the search goes on.
                    if (sprite == null || sprite == SpriteList.EMPTY_SPRITE) {
                        if (sprite == null) {
                            break;
                        }
                        continue;
                    }
                    DeskTableItem current = (DeskTableItem) sprite;
                    if (current.dataItem.bookKey.equals(dataItem.bookKey)) {
                        match = current;
                        // The matched sprite keeps its current state and is only pointed at the
                        // newer data item object.
                        match.dataItem = dataItem;
                        break;
                    }
                }
                if (match == null) {
                    match = createSprite(dataItem);
                }
                newSprites.add(match);
            }
        }
        // The whole list is replaced under the old list's lock rather than edited in place.
        synchronized (sprites) {
            sprites = newSprites;
        }
        // With 5 items the focus range becomes 0..4; with none, both focus and primary ranges are
        // set to -1..-1.
        int lastIndex = newSprites.size() - 1;
        if (lastIndex < 0) {
            setFocusRange(-1, -1);
            setPrimaryRange(-1, -1);
        } else {
            setFocusRange(0, lastIndex);
        }
        Logger.logDebug("DeskApp", "merge end!");
    }

    public void setSelectedSprite(DeskTableItem selectedSprite) {
        this.selectedSprite = selectedSprite;
    }

    @Override
    public void onPrepare() {
        // Locks the table while it reads the current page and merges, so the page cannot change in
        // between.
        synchronized (this.dataSource) {
            if (dataSource != null && dataSource.getCurrent() != null) {
                mergeItems(dataSource.getCurrent().getItems());
            }
        }
    }

    @Override
    public void releaseSprites() {
        mergedItems.clear();
        super.releaseSprites();
    }
}
