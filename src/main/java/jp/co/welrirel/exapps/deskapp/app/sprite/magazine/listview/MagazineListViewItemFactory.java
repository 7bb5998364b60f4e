package jp.co.welrirel.exapps.deskapp.app.sprite.magazine.listview;

import java.util.ArrayList;
import java.util.List;

import app.magazine.MagazineItem;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataSet;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineDisplayItem;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineSprite;
import jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.listview.MagazineListModel;
import app.log.Logger;

/**
 * Factory for creating MagazineDisplayItem instances in a MagazineListViewLayout
 */
public class MagazineListViewItemFactory extends MagazineListModel {

    
	private static final String TAG = "DeskListViewItemFactory";
	
	/** The sprite holding this factory */
	private MagazineSprite magazineHolder;
	
	/** Constructor */
	public MagazineListViewItemFactory(MagazineSprite magazineHolder) {
		
		this.magazineHolder = magazineHolder;
	}
	
    /** 
     * Returns a bound instance of MagazineDisplayItem.
     * 
     * Acquires a pooled MagazineDisplayItem instance and binds the data item to it
     * with MagazineDisplayItem.bind(), or creates a new instance if the pool is empty.
     * 
     * @param data
     * @return the MagazineDisplayItem instance.
     */
    private MagazineDisplayItem acquireItem(DataItem data) {
        
        // Pooled items are rebound to the new data, so fields set by an earlier binding carry over
        // unless bind() resets them; a null from the pool means it is empty and a fresh item is
        // built.
        MagazineDisplayItem displayItem = (MagazineDisplayItem) itemPool.take();
        if (displayItem != null) {
            displayItem.rebind(data);
        } else {
            displayItem = new MagazineDisplayItem(data);
        }
        return displayItem;
    }

    /** 
     * Returns the MagazineDisplayItem at the given position.
     * 
     * @param position   position in the model
     * @return the MagazineDisplayItem instance.
     */
    @Override
    public MagazineDisplayItem obtainItem(int position) {
        return (MagazineDisplayItem) super.obtainItem(position);
    }

    /**
     * Returns the number of items in the model.
     * 
     * @return the model size.
     */
    public int getItemCount() {
    	
    	return items.size();
    }
    
    /**
     * Returns the visible MagazineDisplayItem.
     * @param slot index in the visible area
     * @return the MagazineDisplayItem displayed at <code>slot</code> position, or null if no visible item exists at <code>slot</code>.
     */
    public MagazineDisplayItem getVisibleItem(int slot) {
        
        // The returned item is looked up by slot itself; a slot outside the start range yields
        // null.
        int idx = slot - getStartRange().getStart();
        if (idx < 0 || slot > getStartRange().getEnd()) {
            return null;
        }
        
        return obtainItem(slot);
    }
    
    /**
     * Returns whether the current item has a seriesItem flag attached.
     * @param slot index in the visible area
     * @return the item's seriesItem flag, or false if index is invalid.
     */
    public boolean isItemNew(int slot) {
        
        int first = getStartRange().getStart();
        int last = getStartRange().getEnd();
        if (slot < first || slot > last) {
        	
            return false;
        }
        
        // As in getVisibleItem, the slot is passed straight to obtainItem without subtracting the
        // range start.
        MagazineDisplayItem uiItem = obtainItem(slot);
        if (uiItem != null && uiItem.dataItem != null) {
            return uiItem.dataItem.seriesItem;
        }
        return false;
    }
    
    /**
     * Tells whether the first item in the model has not been read yet.
     * @return true if the first item has not been loaded yet.
     */
    public boolean hasUnreadFirst() {
        
        MagazineDisplayItem item;
        
        // For an empty model, or an item without data, the answer falls back to the focus-cleared
        // state rather than false.
        if (this.getItemCount() > 0) {
            item = obtainItem(0);
            // check whether the first item is loaded
            if ((item != null) && (item.dataItem != null)) {
                return (item.dataItem.loaded == false);
            }
        }
        return this.isFocusCleared();
    }

    /**
     * Tells whether the current item is read.
     * @return true if the item has been loaded.
     */
    public boolean isItemRead(int slot) {
        
        int first = getStartRange().getStart();
        int last = getStartRange().getEnd();
        // Checking -1 matters only when the range start is -1, which onClear sets for an empty
        // list.
        if (slot < first || slot > last || slot == -1) {
            return false;
        }
        
        MagazineDisplayItem item = obtainItem(slot);
        // check whether the item is loaded
        if ((item != null) && (item.dataItem != null)) {
            return item.dataItem.loaded;
        }
        return false;
    }    
    
    @Override
    public void onBookChanged(DataLoader loader, boolean isHead) {
        if (listener != null) 
        	listener.onPageSelected(loader, -1, isHead);
    }

    @Override
    public void onClear() {
        
        // get new data items
        DataSet dataset = magazineHolder.getStore().getDataSet(DataLoader.SET_SUBSCRIPT);
        // A missing data set is treated as an empty list, so the rebuild still runs and clears the
        // ranges.
        List dataItems = (dataset != null)? dataset.getItems(): new ArrayList<DataItem>();

        int count = dataItems.size();
        int itemsSize = items.size();

        // The old list is kept aside so existing display items can be reused by matching book key
        // or detail URL instead of being rebuilt.
        List<MagazineItem> oldItems = items;
        items = new ArrayList<MagazineItem>();
        
        for (int i = 0; i < count; ++i) {
        	
            DataItem newData = (DataItem) dataItems.get(i);
            MagazineDisplayItem item = null;
            
            // find already instantiated item
            for (int j = 0; j < itemsSize; ++j) {
            	
                MagazineItem findItem = oldItems.get(j);
                if (findItem != null) {
                    MagazineDisplayItem findDisp = (MagazineDisplayItem) findItem;
                    String bookKey1 = findDisp.dataItem.bookKey;
                    String bookKey2 = newData.bookKey;
                    String detailUrl1 = findDisp.dataItem.detailUrl;
                    String detailUrl2 = newData.detailUrl;
                    // Only loaded old items are matched by key; a match takes the new data item in
                    // place of the old one.
                    if (findDisp.dataItem.loaded && 
                    		(bookKey1 != null && bookKey1.equals(bookKey2) || detailUrl1 != null && detailUrl1.equals(detailUrl2))) {
                        item = findDisp;
                        item.dataItem = newData;
                        break;
                    }
                }
                // An unloaded new entry stops the search at the first old item that does not
                // match, and can only take over an unloaded item at its own index. For example,
                // new index 2 reuses old index 2 only if that old item is unloaded too.
                if ((newData.loaded == false) && (i < itemsSize)) {
                    // an unloaded item only reuses the unloaded item at the same position
                    MagazineDisplayItem sameSlot = (MagazineDisplayItem) oldItems.get(i);
                    if ((sameSlot != null) && (sameSlot.dataItem.loaded == false)) {
                        item = sameSlot;
                        item.dataItem = newData;
                    }
                    break;
                }
                // A null old entry ends the scan, so later old items are never looked at for this
                // entry.
                if (findItem == null) {
                    break;
                }
            }
            
            if (item == null) {
                item = acquireItem(newData);
            }
            items.add(item);
        }
        
        int last = items.size() - 1;
        
        // An empty list sets both ranges to -1, which the slot checks treat as no valid slot.
        if (last < 0) {
            setFocusRange(-1, -1);
            setPositionRange(-1, -1);
        } else {
            setFocusRange(0, last);
            // Only the end of the position range is clamped; with 3 items (last = 2) a range of
            // 0..5 becomes 0..2.
            if (getPositionRange().getEnd() > last) {
                setPositionRange(getPositionRange().getStart(), last);
            }
        }

    }

    @Override
    public boolean clearItemAt(int position) {
        
        DataSet dataSet = magazineHolder.getStore().getDataSet(DataLoader.SET_SUBSCRIPT);
        // dataSet is not checked here, unlike onClear, so a missing data set with index 3 throws.
        DataItem data = dataSet.getItem(position);
        MagazineDisplayItem item = (MagazineDisplayItem) super.obtainItem(position);
        
        if (data == null || item == null) {
        	
            Logger.logError(TAG, "NO data item. " + position);
            return false;
        }
        
        // The item is rebuilt only when the data set now holds a different object than the one
        // bound; returning true tells the caller the slot changed.
        if (data != item.dataItem) {
        	
            super.clearItemAt(position);
            super.obtainItem(position);    // force item to be created
            return true;
        }
        return false;
    }

    @Override
    protected MagazineDisplayItem createItem(int position) {
        
        // retrieve data
        DataSet dataSet = magazineHolder.getStore().getDataSet(DataLoader.SET_SUBSCRIPT);
        DataItem data = dataSet.getItem(position);
        if (data == null) {
            // Failing loudly keeps the model from holding an item with no data behind it.
            throw new IllegalArgumentException("NO data item. " + position);
        }
        return acquireItem(data);
    }
}
