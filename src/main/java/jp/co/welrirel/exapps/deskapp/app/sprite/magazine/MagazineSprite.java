/*
 * Exposes one data set of a DataLoader, chosen by setId, through the BookEngine interface. The
 * constructor registers this object as that set's listener, and release removes it again. Loader
 * notices are forwarded to the EngineListener given to setListener, if any. User actions such as
 * tap, long press, flick, drop, open and close become startOperation calls on the loader. position
 * is written only by selectPage and is read by getPageIndex, getSize, getCurrent and every
 * operation sender.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.magazine;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataSet;
import jp.co.welrirel.exapps.deskapp.engine.basic.BookEngine;

public class MagazineSprite extends BookEngine implements DataLoader.DataSetListener {

	public static final int SELECT_OPERATION = 3;
	public static final int SET_OPERATION = 4;
	private BookEngine.EngineListener engineListener;
	public int lastIndex = -1;
	/**
	 * Starts at 0 because it has no initializer, so getCurrent returns set 0 before any
	 * selectPage; -1 makes getCurrent return null.
	 */
	private int position;
	/**
	 * Returned by isReady; only setAutoPlay changes it.
	 */
	private boolean autoPlay = false;

	private int setId;

	public MagazineSprite(DataLoader books, int setId) {
		super(books);
		this.setId = setId;
		// The registration lasts until release is called.
		books.addSetListener(setId, this);
	}

	public void sendOp4(int slot) {
		// This form sends the slot as the second argument and this sprite's setId as the fourth;
		// the two-argument form sends setId second and slot fourth.
		this.store.startOperation(DataLoader.OP_MOVE_TO_NEW_UNREAD, slot, this.position, this.setId);
	}

	public void sendOp4(int setId, int slot) {
		this.store.startOperation(DataLoader.OP_MOVE_TO_NEW_UNREAD, setId, this.position, slot);
	}

	public void selectDefault() {
		// 3 is the value of SELECT_OPERATION, and the current position is passed as the selection.
		super.setSelection(3, position);
	}

	public ContentItem getBookItem(int setId, int pageIndex) {
		return store.getBookAt(setId, pageIndex);
	}

	public int getSetPageSize() {
		return getPageSize(setId);
	}

	public int getSetId() {
		return setId;
	}

	public boolean isSetHighlighted() {
		// A set the loader does not have reads as not highlighted.
		DataSet testSet = store.getDataSet(setId);
		if (testSet != null) {
			return testSet.isHighlighted();
		}
		return false;
	}

	public boolean isSelectable() {
		return true;
	}

	/**
	 * Every notify method forwards the current position as the third argument, so selectPage should be
	 * called before sending when the target position matters.
	 */
	public void notifyDrop(int pageIndex, int toIndex) {
		this.store.startOperation(DataLoader.OP_ADD_TO_INVISIBLE, pageIndex, this.position, toIndex);
	}

	public void notifyMove(int setId, int page) {
		this.store.startOperation(DataLoader.OP_REMOVE_FROM_SECRET, setId, this.position, page);
	}

	public void notifyPress(int setId, int page) {
		this.store.startOperation(DataLoader.OP_ADD_TO_SECRET, setId, this.position, page);
	}

	@Override
	public void onSetUpdating() {
		// The loader's updating notice reaches the listener as onReady; without a listener it is
		// dropped.
		if (this.engineListener != null)
			this.engineListener.onReady();
	}

	@Override
	public void onSetChanged(DataLoader dataLoader, boolean showingSet) {
		if (this.engineListener != null)
			this.engineListener.onBookChanged(dataLoader, showingSet);
	}

	@Override
	public void open(int slot) {
		this.store.startOperation(DataLoader.OP_ADD_TO_FAVORITE, slot, this.position, this.setId);
	}

	@Override
	public void close(int slot) {
		this.store.startOperation(DataLoader.OP_REMOVE_FROM_FAVORITE, slot, this.position, this.setId);
	}

	@Override
	public ContentItem getPageHandle(int pageIndex) {
		return this.store.getBookAt(pageIndex, setId);
	}

	@Override
	public int getSize() {
		return this.position;
	}

	@Override
	public DataSet getCurrentBook() {
		return this.getCurrent();
	}

	@Override
	public DataLoader getStore() {
		return this.store;
	}

	@Override
	public DataSet getCurrent() {
		// -1 returns null without asking the loader.
		return this.position == -1 ? null : this.store.getDataSet(position);
	}

	@Override
	public int getPageIndex() {
		return this.position;
	}

	@Override
	public int getPageSize(int set) {
		DataSet subset = this.store.getDataSet(set);
		// Zero for a set the loader does not have.
		return subset != null ? subset.getItemCount() : 0;
	}

	@Override
	public DataSet getBook(int setIndex) {
		// Negative indices return null without asking the loader.
		return setIndex < 0 ? null : this.store.getDataSet(setIndex);
	}

	@Override
	public void nextPage() {

	}

	@Override
	public boolean isReady() {
		return this.autoPlay;
	}

	@Override
	public void setListener(EngineListener listener) {
		this.engineListener = listener;
	}

	@Override
	public void selectPage(int pageIndex) {
		this.position = pageIndex;
	}

	@Override
	public void setAutoPlay(boolean play) {
		this.autoPlay = play;
	}

	@Override
	public void stop() {
		// Shuts down the loader itself rather than only unsubscribing this set; release does the
		// unsubscribing.
		if (this.store != null)
			this.store.shutdown();
	}

	public void notifyTap(int pageIndex, int index) {
		this.store.startOperation(DataLoader.OP_ADD_TO_FAVORITE, pageIndex, this.position, index);
	}

	public void notifyLongPress(int dataIndex, int index) {
		this.store.startOperation(DataLoader.OP_DELETE, dataIndex, this.position, index);
	}

	public void notifyFlick(int dataIndex, int index) {
		this.store.startOperation(DataLoader.OP_REMOVE_FROM_FAVORITE, dataIndex, this.position, index);
	}

	/**
	 * True while the loader refreshes its data sets.
	 */
	public boolean isBusy() {
		return store.refreshing;
	}

	/**
	 * Sends operation 2 (remove favourite) for the given index of this set.
	 */
	public void removeBook(int index) {
		// index is sent as the data index and setId as the fourth argument, the same layout open
		// and close use.
		notifyFlick(index, this.setId);
	}

	/**
	 * Stops listening to the loader's set.
	 */
	public void release() {
		this.store.removeSetListener(this.setId, this);
	}
}
