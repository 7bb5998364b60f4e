package jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.listview;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.engine.basic.BookEngine;
import jp.co.welrirel.exapps.deskapp.engine.basic.PageListener;
import jp.co.welrirel.exapps.deskapp.engine.common.RingBuffer;
import jp.co.welrirel.exapps.deskapp.engine.common.Task;
import jp.co.welrirel.lib.util.IndexRange;
import jp.co.welrirel.lib.util.Point2;
import app.log.Logger;
import app.magazine.MagazineItem;

/**
 *
 * Magazine List Model
 */
public class MagazineListModel implements BookEngine.EngineListener {

    /** オブジェクトプールのサイズ */
    private static final int POOL_SIZE = 100;

    /**
     * Each range uses -1, -1 for unset; resetRanges puts all four back to that state.
     */
    private final Point2 positionRange = new Point2();
	private final Point2 sizeRange = new Point2();
	private final Point2 startRange = new Point2();
	private final Point2 focusRange = new Point2();
	/**
	 * Slot list indexed by row; a null slot means no item yet, and obtainItem fills it on demand.
	 */
	protected List<MagazineItem> items;

	protected RingBuffer<MagazineItem> itemPool;
	protected PageListener listener;

    /** 状態保持 */
	private boolean wasActive = false;

	/** アイドルリスナ */
    private Task idleListener;

	/**
     * コンストラクタ
     */
    public MagazineListModel() {
    	// The capacity only reserves space; the list starts empty, so set(i, ...) throws until
    	// slots are added.
    	items = new ArrayList<MagazineItem>(1000);
    	resetRanges();
    	this.itemPool = new RingBuffer<MagazineItem>(POOL_SIZE);
	}

    /**
     * @return アイテムのリストを返す
     */
    private List<MagazineItem> getItems() {
    	return items;
    }

	@Override
	public void onBookChanged(DataLoader loader, boolean pageChanged) {
		if (listener != null) {
			listener.onPageSelected(loader, 0, pageChanged);
		}
	}

	@Override
	public void onReady() {
		if (listener != null) {
			listener.onRefresh2();
		}
	}

    /**
     * Resets all ranges to -1 and empties the item list.
     */
    public void resetRanges() {
    	positionRange.set(-1, -1);
    	sizeRange.set(-1, -1);
    	startRange.set(-1, -1);
    	focusRange.set(-1, -1);
    	// Empties the list, so obtainItem returns null for every row until new slots are added.
    	items.clear();
    }

    /**
     * Releases every held item into the pool and clears its slot.
     */
    public void recycleItems() {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                MagazineItem item = items.get(i);
                if (item != null) {
                    item.reset2();
                    // Released items are kept in the pool; their slots stay in the list as nulls,
                    // so the size does not change.
                    itemPool.put(item);
                }
                items.set(i, null);
            }
        }
    }

    /**
     * Clears all slots, then copies the non-null entries of the given list.
     */
    public void replaceItems(List<MagazineItem> temp) {
    	// Locks on the same list as recycleItems; obtainItem and updateItems take no lock.
    	synchronized (items) {
			int i;
			for (i = 0; i < items.size(); i++) {
				items.set(i, null);
			}
	    	// temp may not be longer than items, since set(i) throws past the current size; null
	    	// entries leave the slot empty.
	    	for (i = 0; i < temp.size(); i++) {
	    		if (temp.get(i) != null) {
					items.set(i, temp.get(i));
				}
			}
    	}
	}

    public void clearItems() {
    	// Passing the list itself nulls every slot first, so the copy loop then finds only nulls
    	// and all slots end up empty.
    	replaceItems(items);
	}

	protected MagazineItem createItem(int position) {
		return new MagazineItem();
	}

	/**
	 * @param row row
	 * @return item, created on first access; null when row is out of range
	 */
	public MagazineItem obtainItem(int row) {
		// Out-of-range rows give null rather than throwing; peekItem has no such check.
		if (row < 0 || row >= items.size()) {
			return null;
		}
		MagazineItem item = items.get(row);
		if (item == null) {
			// createItem ignores position here; subclasses may use it.
			item = createItem(row);
			items.set(row, item);
			Logger.logDebug("3D", "Factory get:" + item.toString());
		}
		return item;
	}

	public MagazineItem peekItem(int row) {
		return items.get(row);
	}

    public IndexRange getSizeRange() {
    	return sizeRange;
    }

    public IndexRange getPositionRange() {
    	return positionRange;
    }

    /**
     * @param index 0: start, 1: end, 2: middle of the position range
     * @return the requested value, 0 for any other index
     */
    public int getRangeValue(int index) {
    	switch (index) {
    	case 0:
    		return getPositionRange().getStart();
    	case 1:
    		return getPositionRange().getEnd();
    	case 2:
    		// Integer average rounds toward zero, e.g. start 3 and end 8 give 5; with both unset
    		// it is -1.
    		return (getPositionRange().getStart() + getPositionRange().getEnd()) / 2;
    	}
    	return 0;
    }

    public IndexRange getStartRange() {
    	return startRange;
    }

    public IndexRange getFocusRange() {
    	return focusRange;
    }

	protected boolean clearItemAt(int position) {
		items.set(position, null);
		return true;
	}

	/**
	 * @param listener idle
	 */
	public void setIdleListener(Task listener) {
		idleListener = listener;
	}

	/**
	 * @param start
	 * @param end
	 */
	public void setSizeRange(int start, int end) {
		sizeRange.set(start, end);
	}

	/**
	 * @param start
	 * @param end
	 */
	public void setFocusRange(int start, int end) {
		focusRange.set(start, end);
	}

	/**
	 * @param start
	 * @param end
	 */
	public void setPositionRange(int start, int end) {
		positionRange.set(start, end);
	}

	/**
	 * @param start
	 * @param end
	 */
	public void setStartRange(int start, int end) {
		startRange.set(start, end);
	}

	/**
	 * @param listener
	 */
	public void setListener(PageListener listener) {
		this.listener = listener;
	}

	/**
	 * Updates all items; notifies the idle listener when activity stops.
	 *
	 * @param dt
	 * @param t
	 * @return whether any item is still active
	 */
	public boolean updateItems(float dt, long t) {
		boolean active = false;
		for (int i = 0; i < items.size(); i++) {
			MagazineItem item = items.get(i);
			if (item != null) {
				item.update(dt);
				active |= item.update(t);
			}
		}
		// Fires only on the change from active to idle, not on every idle frame.
		if (wasActive && !active) {
			if (idleListener != null) {
				idleListener.execute();
			}
		}
		wasActive = active;
		return active;
	}

	public void onClear() {
	}

	/**
	 * @return whether the focus range is unset
	 */
	public boolean isFocusCleared() {
		// Only the exact -1, -1 pair counts as cleared.
		return focusRange.getStart() == -1 && focusRange.getEnd() == -1;
	}
}
