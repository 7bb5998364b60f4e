/*
 * Connects one slot of a DataLoader, chosen by index, to the book engine interface. Reads of the
 * current data set, page handles and download state go to the loader. User actions such as
 * favouriting, deleting, moving or hiding a book become loader operations tagged with the slot
 * index. Index 0, 1 and 2 select the recommended, recently read and favourite sets. The
 * constructor registers the sprite as the loader's listener for that slot, and the two callbacks
 * pass updates on to the EngineListener most recently given to setListener.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.table;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataSet;
import jp.co.welrirel.exapps.deskapp.engine.basic.BookEngine;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabState;

public class BookTableSprite
        extends BookEngine
        implements DataLoader.DataSetListener {
    public static final int CODE_ZERO = 0;
    public static final int CODE_ONE = 1;
    public static final int CODE_TWO = 2;

    /**
     * Set by selectPage and returned by getSize; nothing else here reads it.
     */
    private int priority;
    private EngineListener listener;
    /**
     * Set by setAutoPlay and returned by isReady; it starts as false.
     */
    private boolean selected;
    /**
     * The DataLoader slot shown here, fixed at construction. It picks the data set and is passed
     * along with every operation.
     */
    private int index;

    public BookTableSprite(DataLoader dataLoader, int n) {
        super(dataLoader);
        this.selected = false;
        this.index = n;
        // Registration happens in the constructor, so the loader can call back before setListener
        // has run; the callbacks below skip the relay while listener is null.
        dataLoader.addSetListener(n, this);
    }

    /**
     * Restarts the download of the given content.
     */
    public void restartDownload(String contentId) {
        store.restartDownload(contentId);
    }

    public int getDownloadStatus(String s) {
        return store.getDownloadStatus(s);
    }

    public void applyLayoutMode(int n) {
        // The mode comes only from index: 0, 1 and 2 give the same number, any other index leaves
        // 0, and both selection arguments receive that value.
        int mode = 0;
        switch (index) {
            case 0: {
                mode = 0;
                break;
            }
            case 1: {
                mode = 1;
                break;
            }
            case 2: {
                mode = 2;
                break;
            }
        }
        super.setSelection(mode, mode);
    }

    public int getChapterItem(int n) { return store.getItemValueAt(index, n); }

    public int getIndex() { return index; }

    public TabState createTabSprite() {
        TabState tabSprite = null;
        DataSet dataSet = null;
        // Only the recommended (0) and favourite (2) slots get a tab. For slot 1, or any other
        // index, dataSet stays null and null is returned, so callers must check the result.
        switch (index) {
            case 0: {
                dataSet = store.getDataSet(DataLoader.SET_RECOMMEND);
                break;
            }
            case 2: {
                dataSet = store.getDataSet(DataLoader.SET_FAVORITE);
                break;
            }
        }
        if (dataSet != null) {
            // The tab copies the set's highlighted flag, and contentCount receives the slot index.
            tabSprite = new TabState(-1, dataSet.isHighlighted(), false, false, false);
            tabSprite.contentCount = index;
        }
        return tabSprite;
    }

    public boolean hasContent() { return store.isSortIdle(); }

    public void dispatchEvent7(int buCode) {
        // Every operation sent from here passes -1 as its third argument and the slot index, boxed
        // as an Integer, as its last.
        store.startOperation(DataLoader.OP_ADD_TO_INVISIBLE, buCode, -1, new Integer(index));
    }

    public void dispatchEvent6(int buCode) {
        store.startOperation(DataLoader.OP_REMOVE_FROM_SECRET, buCode, -1, new Integer(index));
    }

    public void dispatchEvent5(int buCode) {
        store.startOperation(DataLoader.OP_ADD_TO_SECRET, buCode, -1, new Integer(index));
    }

    public void setRange(int start, int end) {
        store.requestSort(start, end);
    }

    @Override
    public void onSetUpdating() {
        // Like onSetChanged, this does nothing until setListener has been called.
        if (listener != null) listener.onReady();
    }

    @Override
    public void onSetChanged(DataLoader dataLoader, boolean b) {
        if (listener != null) listener.onBookChanged(dataLoader, b);
    }

    @Override
    public void open(int buCode) {
        // Opening here means queuing an add-to-favourite operation; close queues the matching
        // removal.
        store.startOperation(DataLoader.OP_ADD_TO_FAVORITE, buCode, -1, new Integer(index));
    }

    @Override
    public void close(int buCode) {
        store.startOperation(DataLoader.OP_REMOVE_FROM_FAVORITE, buCode, -1, new Integer(index));
    }

    @Override
    public ContentItem getPageHandle(int code) { return store.getBookAt(code, new Integer(index)); }

    @Override
    public int getSize() { return priority; }

    @Override
    public DataSet getCurrentBook() {
        DataSet dataSet = null;
        switch (index) {
            case 0: {
                dataSet = store.getDataSet(DataLoader.SET_RECOMMEND);
                break;
            }
            case 1: {
                dataSet = store.getDataSet(DataLoader.SET_RECENTLY);
                break;
            }
            case 2: {
                dataSet = store.getDataSet(DataLoader.SET_FAVORITE);
                break;
            }
        }
        return dataSet;
    }

    @Override
    public DataLoader getStore() { return store; }

    @Override
    public DataSet getCurrent() {
        DataSet dataSet = null;
        switch (index) {
            case 0: {
                dataSet = store.getDataSet(DataLoader.SET_RECOMMEND);
                break;
            }
            case 1: {
                dataSet = store.getDataSet(DataLoader.SET_RECENTLY);
                break;
            }
            case 2: {
                dataSet = store.getDataSet(DataLoader.SET_FAVORITE);
                break;
            }
        }
        return dataSet;
    }

    @Override
    public int getPageIndex() {
        int pageIndex = 0;
        switch (index) {
            case 0: {
                pageIndex = 0;
                break;
            }
            case 1: {
                pageIndex = 1;
                break;
            }
            case 2: {
                pageIndex = 2;
                break;
            }
        }
        return pageIndex;
    }

    @Override
    public void nextPage() {}

    @Override
    public boolean isReady() { return selected; }

    @Override
    public void setListener(EngineListener engineListener) {
        listener = engineListener;
    }

    @Override
    public void selectPage(int n) {
        priority = n;
    }

    @Override
    public void setAutoPlay(boolean b) {
        selected = b;
    }

    @Override
    public void stop() {
        if (store != null) {
            store.shutdown();
        }
    }

    public void dispatchEvent0(int code) {
        store.startOperation(DataLoader.OP_DELETE, code, -1, new Integer(index));
    }

    public void dispatchEvent4(int code) {
        store.startOperation(DataLoader.OP_MOVE_TO_NEW_UNREAD, code, -1, new Integer(index));
    }

    public void sendNote(String code) { store.startDownloadFor(code); }
    /** Adds the book to the secret list (operation 5), or takes it off (6) when it is already there. */
    public void toggleSecret(int code) {
        // This needs getCurrent to be non-null, which holds only for slots 0 to 2; the item's
        // hasBookmark flag decides which way the toggle goes.
        if (getCurrent().getItem(code).hasBookmark) {
            dispatchEvent6(code);
        } else {
            dispatchEvent5(code);
        }
    }

    /** Moves the book at slot from to slot to (operation 3). */
    public void moveBook(int from, int to) {
        store.startOperation(DataLoader.OP_MOVE, from, to, new Integer(index));
    }

    /** True while the loader refreshes its data sets. */
    public boolean isLoading() { return store.refreshing; }

    /** The set slot this table shows. */
    public int getDisplayMode() { return index; }

    public int getViewMode() { return index; }

    /**
     * Delegates to open, so it queues an add-to-favourite operation.
     */
    public void openBook(int buCode) { open(buCode); }

    public void applyViewMode(int mode) { applyLayoutMode(mode); }

    /** Read by BookShelfSprite.draw, whose sorted pass does not use it; the table is never flipped. */
    public boolean isFlipped() { return false; }
}
