/*
 * Serves the BookEngine queries for one tab from a DataLoader's data sets and turns each gesture
 * into a startOperation call that carries the selected index. The constructor registers this
 * sprite as the loader's set listener for its tab, and the set events go on to whichever
 * EngineListener is currently set. selectPage stores the index that getCurrent, getSize,
 * getPageIndex and the operations read; it is 0 until set.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataSet;
import jp.co.welrirel.exapps.deskapp.engine.basic.BookEngine;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabState;

public class FolderTableSprite extends BookEngine implements DataLoader.DataSetListener
{
	public static final int OPERATION_PAGE = 4;
	private EngineListener listener;
	/**
	 * Set by setAutoPlay and reported by isReady; nothing else here reads it.
	 */
	private boolean highlighted;
	/**
	 * Defaults to 0; getCurrent treats -1 as no selection.
	 */
	private int selectedIndex;
	private int tabIndex;

	public int pendingIndex;

	/**
	 * pos is both the tab index and the key under which this sprite listens to the loader.
	 */
	public FolderTableSprite(DataLoader loader, int pos)
	{
		super(loader);
		this.pendingIndex = -1;
		this.highlighted = false;
		this.tabIndex = pos;
		loader.addSetListener(pos, this);
	}

	/**
	 * Returns the store's book at cursor and page; nothing is created.
	 */
	public ContentItem createTexture(int cursor, int page)
	{
		return this.store.getBookAt(cursor, page);
	}

	/**
	 * Counts the items in the set keyed by this tab's index, or returns 0 if that set is missing.
	 */
	public int getCount2()
	{
		return this.getPageSize(this.tabIndex);
	}

	public int getPosition()
	{
		return this.tabIndex;
	}

	public void reloadCurrent()
	{
		super.setSelection(this.tabIndex, this.selectedIndex);
	}

	/**
	 * Returns null for every tab but 0, and for tab 0 when the recommend set is absent. Tab 0 with
	 * that set gets the set's highlight flag and a contentCount equal to its tab index, which is
	 * 0.
	 */
	public TabState createTabInfo()
	{
		int count = -1;
		boolean highlighted = false;
		DataSet dataSet = null;
		// Only the first tab provides tab information
		if (this.tabIndex == 0)
		{
			dataSet = this.store.getDataSet(DataLoader.SET_RECOMMEND);
		}
		if (dataSet != null)
		{
			highlighted = dataSet.isHighlighted();
			count = this.tabIndex;
		}
		TabState tabState;
		if (dataSet != null)
		{
			tabState = new TabState(-1, highlighted, false, false, false);
			tabState.contentCount = count;
		}
		else
		{
			tabState = null;
		}
		return tabState;
	}

	public boolean isAvailable()
	{
		return true;
	}

	/**
	 * Each gesture maps to one loader operation: x goes first and y last, around the selected
	 * index.
	 */
	public void notifyDrop(int x, int y)
	{
		this.store.startOperation(DataLoader.OP_ADD_TO_INVISIBLE, x, this.selectedIndex, y);
	}

	public void notifyFlick(int x, int y)
	{
		this.store.startOperation(DataLoader.OP_REMOVE_FROM_FAVORITE, x, this.selectedIndex, y);
	}

	public void notifyLongPress(int x, int y)
	{
		this.store.startOperation(DataLoader.OP_DELETE, x, this.selectedIndex, y);
	}

	public void notifyMove(int x, int y)
	{
		this.store.startOperation(DataLoader.OP_REMOVE_FROM_SECRET, x, this.selectedIndex, y);
	}

	public void notifyPageDown(int idx, int page)
	{
		this.store.startOperation(DataLoader.OP_MOVE_TO_NEW_UNREAD, idx, this.selectedIndex, page);
	}

	/**
	 * Uses the same operation as notifyPageDown but passes this tab's index as the last argument.
	 */
	public void notifyPageUp(int idx)
	{
		this.store.startOperation(DataLoader.OP_MOVE_TO_NEW_UNREAD, idx, this.selectedIndex, this.tabIndex);
	}

	public void notifyPress(int x, int y)
	{
		this.store.startOperation(DataLoader.OP_ADD_TO_SECRET, x, this.selectedIndex, y);
	}

	public void notifyTap(int x, int y)
	{
		this.store.startOperation(DataLoader.OP_ADD_TO_FAVORITE, x, this.selectedIndex, y);
	}

	@Override
	public void onSetChanged(DataLoader loader, boolean status)
	{
		if (this.listener != null)
		{
			this.listener.onBookChanged(loader, status);
		}
	}

	/**
	 * Does nothing when no listener is set, so an update may arrive before setListener is called
	 * or after removeListener.
	 */
	@Override
	public void onSetUpdating()
	{
		if (this.listener != null)
		{
			this.listener.onReady();
		}
	}

	/**
	 * open and close pass the tab index as the last argument, where the gesture methods pass their
	 * y value.
	 */
	@Override
	public void open(int itemIndex)
	{
		this.store.startOperation(DataLoader.OP_ADD_TO_FAVORITE, itemIndex, this.selectedIndex, this.tabIndex);
	}

	@Override
	public void close(int itemIndex)
	{
		this.store.startOperation(DataLoader.OP_REMOVE_FROM_FAVORITE, itemIndex, this.selectedIndex, this.tabIndex);
	}

	@Override
	public ContentItem getPageHandle(int itemIndex)
	{
		return this.store.getBookAt(itemIndex, this.tabIndex);
	}

	/**
	 * Returns the selected index, the same value as getPageIndex, not an item count.
	 */
	@Override
	public int getSize()
	{
		return this.selectedIndex;
	}

	@Override
	public DataSet getCurrentBook()
	{
		return this.getCurrent();
	}

	@Override
	public DataLoader getStore()
	{
		return this.store;
	}

	@Override
	public DataSet getCurrent()
	{
		if (this.selectedIndex == -1)
		{
			return null;
		}
		return this.store.getDataSet(this.selectedIndex);
	}

	@Override
	public int getPageIndex()
	{
		return this.selectedIndex;
	}

	@Override
	public int getPageSize(int pageIndex)
	{
		DataSet dataSet = this.store.getDataSet(pageIndex);
		if (dataSet != null)
		{
			return dataSet.getItemCount();
		}
		return 0;
	}

	@Override
	public DataSet getBook(int index)
	{
		// Negative indexes return null before the store is asked.
		if (index < 0)
		{
			return null;
		}
		return this.store.getDataSet(index);
	}

	@Override
	public void nextPage()
	{
	}

	@Override
	public boolean isReady()
	{
		return this.highlighted;
	}

	@Override
	public void setListener(EngineListener cb)
	{
		this.listener = cb;
	}

	@Override
	public void selectPage(int p)
	{
		this.selectedIndex = p;
	}

	@Override
	public void setAutoPlay(boolean enable)
	{
		this.highlighted = enable;
	}

	@Override
	public void stop()
	{
		if (this.store != null)
		{
			this.store.shutdown();
		}
	}
    /** Opens the item at index of the data set, or closes it when index is -1. */
    public void setFocus(int setId, int index) { setSelection(setId, index); }
    /** The store is busy refreshing its data sets. */
    public boolean isLocked() { return this.store.refreshing; }
    /**
     * Re-applies the selection through setSelection with the tab index and the selected index.
     */
    public void refreshTab() { reloadCurrent(); }
    /**
     * After this, onSetChanged and onSetUpdating do nothing until a new listener is set.
     */
    public void removeListener() { this.listener = null; }
}
