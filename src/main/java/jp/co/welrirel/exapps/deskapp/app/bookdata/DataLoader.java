/*
 * Keeps the desk shelf's five book sets in memory, fills them from BookDataSource queries and
 * merges download-controller status into their items. A background pass in run reloads every set
 * when hasPendingUpdate is set. User actions go through startOperation: performOperation writes to
 * the database on a worker thread, then runAfterAnimation reloads the affected sets and
 * finishRefresh tells the listeners. selectedSetId and selectedSlot name the series opened into
 * SET_SUBSCRIPT_OPEN. Refreshes that go through applyListToSet or refreshSet3With look that series
 * up again by id, so the selection follows it. ServiceCallback pushes download events into the
 * same sets.
 */
package jp.co.welrirel.exapps.deskapp.app.bookdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.log.Logger;
import jp.co.welrirel.bsfw.cmc.dbaccess.CancelSignal;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.serversync.apis.ContentInfo2;
import jp.co.welrirel.bsfw.serversync.apis.DownloadEventHandler;
import jp.co.welrirel.exapps.deskapp.ContentsSortManager;
import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskUtil;
import jp.co.welrirel.exapps.downloadmanagerapp.book.ContentsDownloadController;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.util.SimpleQueue;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.util.SdCardStateMonitor;

/**
 * run is the body of the loader thread. startLoading and restartLoading each wrap this instance in
 * a new Thread, and dataThread holds the current one.
 */
public class DataLoader implements Runnable {


    /**
     * Set ids are also the dataSets keys and each DataSet's position. Many loops visit keys 0 to
     * size-1, so the ids must stay contiguous from 0. SET_SUBSCRIPT_OPEN holds the volumes of one
     * opened series.
     */
    public static final int SET_RECOMMEND 	    = 0;
    public static final int SET_RECENTLY 	    = 1;
    public static final int SET_FAVORITE 	    = 2;
    public static final int SET_SUBSCRIPT 	    = 3;
    public static final int SET_SUBSCRIPT_OPEN  = 4;
    /**
     * NO_SET equals -1, the same value used for an empty selectedSlot, so the two are assigned
     * interchangeably.
     */
    public static final int NO_SET        = -1;

    private static final String TAG = "DataLoader";

    /**
     * Minimum item count of SET_SUBSCRIPT; shorter lists are padded with empty DataItems. It is
     * static, so setMinSlotCount changes it for every instance.
     */
    private static int slotCount = 5;
    /**
     * Package-private so that ServiceCallback can walk it. The map itself is the monitor that
     * keeps runAfterAnimation and the loader pass apart, and shutdown clears it under that lock.
     */
    HashMap<Integer, DataSet> dataSets = new HashMap<Integer, DataSet>();
    /**
     * Holds one listener per set id. shutdown sets it to null, which is why every notifier checks
     * for null first.
     */
    private HashMap<Integer, DataSetListener> listeners = new HashMap<Integer, DataSetListener>();

    /**
     * Holds pending favorite moves as {src, dst} pairs. The queue object is also the monitor for
     * the sort thread's wait and requestSort's notify.
     */
    private SimpleQueue<int[]> sortQueue = new SimpleQueue<int[]>();

    /**
     * Operation codes for startOperation. performOperation treats any other value as a success
     * with no database change, and runAfterAnimation then only notifies the listeners.
     */
    public static final int OP_DELETE = 0;
    public static final int OP_ADD_TO_FAVORITE = 1;
    public static final int OP_REMOVE_FROM_FAVORITE = 2;
    public static final int OP_MOVE = 3;
    public static final int OP_MOVE_TO_NEW_UNREAD = 4;
    public static final int OP_ADD_TO_SECRET = 5;
    public static final int OP_REMOVE_FROM_SECRET = 6;
    public static final int OP_ADD_TO_INVISIBLE = 7;


	/**
	 * Request flag for the loader thread. addDataSet, startLoading and restartLoading set it; run
	 * clears it before a pass and sets it again if a set id is missing from the map.
	 */
	private boolean hasPendingUpdate = false;	
    /**
     * Current loader thread, or null. The SET_RECOMMEND refresh methods treat null as a stopped
     * loader and call restartLoading instead of querying.
     */
    private Thread dataThread = null;
    private Thread sortThread = null;

    /**
     * Sort choice for SET_RECENTLY, also read by ServiceCallback; getSortTypeCode turns it into a
     * query type.
     */
    int sortOrder;


	/**
	 * Slot, in the set named by selectedSetId, whose series is shown in SET_SUBSCRIPT_OPEN; -1
	 * when nothing is open. Delete, secret and invisible operations on SET_SUBSCRIPT also write
	 * it.
	 */
	private int selectedSlot = -1;
	private int selectedSetId = NO_SET;


    /**
     * Last result of query 0. refreshBaseSet and refreshMergedSet put it ahead of the extra list,
     * and refreshMergedSet reloads it first when it is empty.
     */
    private List<ContentItem>  baseList = null;
	/**
	 * True while a forced full refresh thread runs; applyListToSet passes it to
	 * DataSet.updateRecords.
	 */
	public boolean refreshing = false;

    /**
     * Last result of query 1, appended after baseList in SET_RECOMMEND. refreshBaseSet reuses it
     * without querying again.
     */
    private List<ContentItem> extraList = null;
    /**
     * ServiceCallback calls requestRedraw on this without a null check, so setShelfView has to run
     * before download events arrive.
     */
    DisplayFrame shelfView;


    private ContentsDownloadController downloadManager = null;
    /**
     * Created during field initialisation with this loader, so it exists before the constructor
     * hands it to the download controller.
     */
    private DownloadEventHandler downloadCallback = new ServiceCallback(this);


    /**
     * Gives each DataSet and each padding DataItem access to download status. Its methods read the
     * downloadManager field at call time, not at construction.
     */
    private BookDataProvider lookup = null;

    /**
     * Starts cancelled when the SD card is unmounting. While it is cancelled, the loader pass, the
     * download-state updates and ServiceCallback's loops stop early, and the queries receive it as
     * their cancel signal.
     */
    CancelSignal contentFilter = new CancelSignal(SdCardStateMonitor.isUnmounting());

    Context context;



    /**
     * onSetUpdating is sent before a set reloads. onSetChanged is sent after, with added true when
     * the set's item count grew since the last notification.
     */
    public interface DataSetListener {
        void onSetUpdating();
		void onSetChanged(DataLoader loader, boolean added);
	}


    /**
     * Wires the controller and the callback both ways: the controller gets the callback through
     * its constructor, and the callback gets the controller through setService. It then builds the
     * status lookup and creates the five sets. Creating the sets raises hasPendingUpdate, but
     * nothing loads until startLoading starts the loader thread.
     */
    public DataLoader(Context context) {

        this.context = context;

        sortOrder = ContentsSortManager.getInstance(context).getSortKey();

    	// The callback must already be built here, which field initialisation guarantees.
    	downloadManager = new ContentsDownloadController(downloadCallback, context);
    	
    	downloadCallback.setService(downloadManager);
    	
        lookup = new BookDataProvider() {
        	
            @Override
            public int getStatusCode(int index) {
                return downloadManager.getStatusAt(index);
            }

			@Override
			public ContentInfo2 getSyncItem(String id) {
				return downloadManager.getDownloadItemByContentId(id);
			}
        	
        };
        // getDataSet finds nothing on a new instance, so all five sets are created, each tagged
        // with its mode string.
        if (getDataSet(SET_RECOMMEND) == null) {
            addDataSet(SET_RECOMMEND).mode = "NEW_UNREAD_RECOMMEND";
        } 
        if (getDataSet(SET_RECENTLY) == null) {
            addDataSet(SET_RECENTLY).mode = "RECENTLY";
        } 
        if (getDataSet(SET_FAVORITE) == null) {
            addDataSet(SET_FAVORITE).mode = "FAVORITE";
        }
        if (getDataSet(SET_SUBSCRIPT) == null) {
        	addDataSet(SET_SUBSCRIPT).mode = "SUBSCRIPT";
        }
        if (getDataSet(SET_SUBSCRIPT_OPEN) == null) {
        	addDataSet(SET_SUBSCRIPT_OPEN).mode = "SUBSCRIPT_OPEN";
        } 
        
    }

    /**
     * Maps sortOrder 0 to 5 onto query types 7 to 12 (type = order + 7); any other order falls
     * back to 7. Example: order 3 gives type 10. It is used only for SET_RECENTLY queries.
     */
    private int getSortTypeCode() {
        int type;

        switch (sortOrder) {
            case 0:
            type = 7;
            break;

            case 1:
            type = 8;
            break;

            case 2:
            type = 9;
            break;

            case 3:
            type = 10;
            break;

            case 4:
            type = 11;
             break;

            case 5:
            type = 12;
             break;

            default:
            type = 7;
            break;
        }

        return type;

    }

    /**
     * Second phase of an operation, run only after performOperation succeeded. It updates the
     * in-memory sets and reloads those the change can affect, holding the dataSets lock so the
     * background loader pass cannot interleave. slot is the slot index and setKey the set id as an
     * Integer, with null meaning NO_SET.
     */
    private void runAfterAnimation(int operation, int slot, Object setKey) {
        // setKey must be an Integer or null; any other object fails the cast.
        int animSetId = setKey != null ? (Integer) setKey : NO_SET;
        // Holding the map's lock keeps this whole reload from running alongside a loader pass. The
        // refresh methods then take each set's own lock as well.
        synchronized (dataSets) {
                try {
                    switch (operation) {
                            case OP_DELETE:
                            // A missing set leaves the switch without any reload. When the deleted
                            // record's type is 8, the item is removed in memory at slot and only
                            // the recommend set is rebuilt. Any other deletion reloads all four
                            // shelf lists.
                            if (dataSets.containsKey(animSetId)) {
                                DataSet subset = dataSets.get(animSetId);
                                ContentItem ci = subset.findRecordAt(slot);
                                if (ci != null && ci.getType() == 8) {
                                    subset.getItems().remove(slot);
                                    refreshMergedSet();
                                } else {
                                    refreshBaseSet();
                                    refreshSet1();
                                    refreshSet2();
                                    refreshSet3();

                                    // updateAllFlags(false) rechecks only the loaded subscription
                                    // items whose seriesItem flag is still false.
                                    if (((DeskApp)context).isSecretModeOn()) {
                                        updateAllFlags(false);
                                    }
                                }

                                if (((DeskApp)context).isSecretModeOn()) {
                                    updateAllFlags(false);
                                }
                            }
                            break;
                            // The item is marked purchased in place, so the slot changes at once,
                            // and then the other shelf sets reload. The set that was acted on is
                            // itself reloaded only in the last branch.
                            case OP_ADD_TO_FAVORITE: {
                                DataSet subset = dataSets.get(animSetId);
                                if (subset.getItem(slot) != null) {
                                    subset.getItem(slot).purchased = true;
                                    if (animSetId == SET_RECOMMEND) {
                                        refreshSet1();
                                        refreshSet2();
                                        refreshSet3();
                                    } else if (animSetId == SET_RECENTLY) {
                                        refreshBaseSet();
                                        refreshSet2();
                                        refreshSet3();
                                    } else {
                                        refreshBaseSet();
                                        refreshSet1();
                                        refreshSet2();
                                        refreshSet3();
                                    }
                                } else {
                                    // An empty slot returns here, inside the lock, so
                                    // finishRefresh is skipped and the listeners hear nothing.
                                    return;
                                }
                            }
                            break;
                            case OP_REMOVE_FROM_FAVORITE: {
                                DataSet subset = dataSets.get(animSetId);
                                if (subset.getItem(slot) != null) {                                    
                                    if (animSetId == SET_RECOMMEND) {
                                        subset.getItem(slot).purchased = false;
                                        refreshSet1();
                                        refreshSet2();
                                        refreshSet3();
                                    } else if (animSetId == SET_RECENTLY) {
                                        subset.getItem(slot).purchased = false;
                                        refreshBaseSet();
                                        refreshSet2();
                                        refreshSet3();
                                    } else if (animSetId == SET_FAVORITE) {
                                        // In the favorite set the item is first removed from
                                        // memory, if slot is in range, and then every list
                                        // reloads.
                                        ArrayList<DataItem> favItems = dataSets.get(animSetId).getItems();
                                        if (favItems != null && slot < favItems.size()) {
                                            dataSets.get(animSetId).getItems().remove(slot);
                                        }
                                        refreshBaseSet();
                                        refreshSet1();
                                        refreshSet2();
                                        refreshSet3();
                                    } else {
                                        subset.getItem(slot).purchased = false;
                                        refreshBaseSet();
                                        refreshSet1();
                                        refreshSet2();
                                        refreshSet3();
                                    }
                                } else {
                                    return;
                                }
                            }
                            break;
                            case OP_MOVE:
                            break;
                            // Type 8 records also rebuild the merged recommend set before all four
                            // lists reload.
                            case OP_MOVE_TO_NEW_UNREAD: {
                                DataSet subset = dataSets.get(animSetId);
                                ContentItem ci = subset.findRecordAt(slot);
                                if (ci != null && ci.getType() == 8) {
                                    refreshMergedSet();
                                }
                                refreshBaseSet();
                                refreshSet1();
                                refreshSet3();
                                refreshSet2();
                            }
                            break;
                            // All three branches reload the same four lists; only the secret-mode
                            // flag pass follows.
                            case OP_ADD_TO_SECRET:
                            case OP_REMOVE_FROM_SECRET:
                            case OP_ADD_TO_INVISIBLE:
                            if (animSetId == SET_RECOMMEND) {
                                refreshBaseSet();
                                refreshSet1();
                                refreshSet2();
                                refreshSet3();
                            } else if (animSetId == SET_RECENTLY) {
                                refreshBaseSet();
                                refreshSet1();
                                refreshSet2();
                                refreshSet3();
                            } else {
                                refreshBaseSet();
                                refreshSet1();
                                refreshSet2();
                                refreshSet3();
                            }
                            if (((DeskApp)context).isSecretModeOn()) {
                                updateAllFlags(false);
                            }
                        }
                    } catch (SQLiteFullException sqle) {
                        Logger.logError(TAG, "failed to perform after animation operation : ", sqle);
                    }

                if (listeners != null) {
                    finishRefresh();
                }
        }

    }

    /**
     * Database phase of an operation; it returns true only when BookDataSource reports success. A
     * missing set, a failed write or a skipped item leaves result false and shows the generic
     * error dialog. A full database shows the SD-card-full dialog instead, because updateSet3 is
     * set true only in that catch. OP_MOVE also reloads the favorite set itself on success.
     */
    private boolean performOperation(int operation, int slot, int targetSlot, Object setKey) {
        boolean result = false;
        boolean updateSet3 = false;
        int setId = setKey != null ? (Integer) setKey : NO_SET;
        try {
            switch (operation) {
                case OP_DELETE:
                    if (dataSets.containsKey(setId)) {
                        DataSet subset = dataSets.get(setId);
                        ContentItem ci = subset.findRecordAt(slot);

                        // The stored record is fetched again by content id to choose the path.
                        // Type 8 removes a recommend entry, type 4 or no stored record calls
                        // deleteContents, and any other type calls removeContents.
                        ContentItem t_ci = DeskUtil.getBookInfo(context, ci.getContentId());
                        
                        if (t_ci != null && t_ci.getType() == 8) {
                            result = BookDataSource.removeRecommendEntry(context, ci);
                            updateSet3 = false;
                        } else {
                            if (setId == SET_SUBSCRIPT) {
                                selectedSlot = slot;
                            }
                            if (t_ci != null && t_ci.getType() != 4 ) {
                                result = BookDataSource.removeContents(context, ci.getContentId());
                            } else {
                                result = BookDataSource.deleteContents(context, ci.getContentId());
                            }
                        }
                    }
                    break;
                case OP_ADD_TO_FAVORITE:
                    if (dataSets.containsKey(setId)) {
                        DataSet subset = dataSets.get(setId);
                        ContentItem ci = subset.findRecordAt(slot);

                        result = BookDataSource.addToFavorite(context, ci);
                        updateSet3 = false;
                    }
                    break;
                case OP_REMOVE_FROM_FAVORITE:
                    if (dataSets.containsKey(setId)) {
                        DataSet subset = dataSets.get(setId);
                        ContentItem from = subset.findRecordAt(slot);

                        result = BookDataSource.removeFromFavorite(context, from);
                        updateSet3 = false;
                    }
                    break;
                case OP_MOVE:
                    // Moves always act on the favorite set and ignore setKey. slot and targetSlot
                    // are the source and destination slots.
                    if (dataSets.containsKey(SET_FAVORITE)) {
                        ContentItem from = dataSets.get(SET_FAVORITE).findRecordAt(slot);
                        ContentItem to = dataSets.get(SET_FAVORITE).findRecordAt(targetSlot);
                        result = BookDataSource.changeFavoriteOrder(context, from, to);
                        updateSet3 = false;
                        if (result) {
                            refreshSet2();
                        }
                    }
                    break;
                case OP_MOVE_TO_NEW_UNREAD:
                    if (dataSets.containsKey(setId)) {
                        DataSet subset = dataSets.get(setId);
                        ContentItem ci = subset.findRecordAt(slot);
                            // Type 4 items are skipped and result stays false, which opens the
                            // error dialog. Items with a subscription get their last subscription
                            // date updated; the others are moved to new-unread.
                            if (ci.getType() != 4) {
                            if (ci.hasSubscript()) {
                                result = BookDataSource.updateLastSubDate(context, ci);
                            } else {
                                result = BookDataSource.moveToNewUnread(context, ci);
                            }
                            updateSet3 = false;
                        }
                    }
                    break;
                case OP_ADD_TO_SECRET:
                    if (dataSets.containsKey(setId)) {
                        if (setId == SET_SUBSCRIPT) {
                            selectedSlot = slot;
                        }
                        DataSet subset = dataSets.get(setId);
                        ContentItem ci = subset.findRecordAt(slot);
                        result = BookDataSource.addToSecret(context, ci);
                        if (result) {
                            // The in-memory flag is set only after the write succeeds, so the slot
                            // shows the change before the reload in runAfterAnimation.
                            dataSets.get(setId).getItem(slot).hasBookmark = true;
                        }
                        updateSet3 = false;                        
                    }
                    break;
                case OP_REMOVE_FROM_SECRET:
                    if (dataSets.containsKey(setId)) {
                        DataSet subset = dataSets.get(setId);
                        ContentItem ci = subset.findRecordAt(slot);
                        result = BookDataSource.removeFromSecret(context, ci);
                        if (result) {
                            // Cleared only after a successful write, the same way the add case
                            // sets it.
                            dataSets.get(setId).getItem(slot).hasBookmark = false;
                        }
                        updateSet3 = false;
                    }
                    break;
                case OP_ADD_TO_INVISIBLE:
                    if (dataSets.containsKey(setId)) {
                        if (setId == SET_SUBSCRIPT) {
                            selectedSlot = slot;
                        }
                        DataSet subset = dataSets.get(setId);
                        ContentItem ci = subset.findRecordAt(slot);
                        result = BookDataSource.addToInvisible(context, ci);
                        updateSet3 = false;
                    }
                    break;
                default:
                    // unknown operations count as done
                    result = true;
                    break;
            }
        } catch (SQLiteFullException sqle) {
            Logger.logError(TAG, "failed to perform operation ", sqle);
            showSdcardFullDialog();
            result = false;
            updateSet3 = true;
        }
        // Example: a failed addToFavorite gives result false and updateSet3 false, so the error
        // dialog opens. A disk-full exception gives updateSet3 true, so only the SD-card dialog
        // shows.
        if (!result && !updateSet3) {
            showErrorDialog();    	 
        }
        return result;
    }

	/**
	 * position records the set id, which the loader pass switches on. Adding a set also requests a
	 * loader pass.
	 */
	private DataSet addDataSet(int sType) {
        Logger.logInfo(TAG, "addDataSet setId: ", sType);
		DataSet ds = new DataSet(context, lookup);
		ds.position = sType;
		dataSets.put(sType, ds);
		hasPendingUpdate = true;
		return ds;
	}    	

    private void showErrorDialog() {
         ((DeskApp)context).openErrorDialog();
    }

    private void showSdcardFullDialog() {
        ((DeskApp)context).openSdcardFullDialog();
   }

    /**
     * Replaces a set's records while keeping the open series selected. The selected slot's series
     * id is read before updateRecords and then looked up in newData. The first match with group
     * type 12 or 13 becomes the new selectedSlot, and SET_SUBSCRIPT_OPEN is rebuilt from it with
     * the query that matches position. With no match, the selection and the open set are cleared.
     * Example: series S at slot 2 that reloads to index 5 leaves selectedSlot at 5.
     */
    private void applyListToSet(DataSet dset, List<ContentItem> newData, int position) {
        if (dset == null || newData == null) return;
        synchronized (dset) {
            String curSelectedSeriesId = null;
            // Only a selection owned by this set and still inside its old item count is followed.
            if (selectedSetId == position && selectedSlot != -1 && selectedSlot < dset.getItemCount()) {
                curSelectedSeriesId = dset.getRecordAt(selectedSlot).getSeriesId();
            }

            dset.updateRecords(newData, refreshing);

            // A null or empty series id cannot be matched, so the new records stand and the
            // selection is left untouched.
            if (curSelectedSeriesId == null || curSelectedSeriesId.equals("")) {
                    return;
            }            
            // Without an open set there is nothing to rebuild, so the selection is dropped.
            if (!dataSets.containsKey(SET_SUBSCRIPT_OPEN)) {
                selectedSetId = NO_SET;
                selectedSlot = NO_SET;
                return;
            }
                     
            ContentItem series = null;
            for (int i = 0; i < newData.size(); i++) {
                String seriesId = newData.get(i).getSeriesId();
                if (seriesId != null && curSelectedSeriesId.equals(seriesId)) {
                    if (newData.get(i).getGroupType() == 12 || newData.get(i).getGroupType() == 13) {
                        series = newData.get(i);
                        selectedSlot = i;
                        break;
                    }
                }
            }
                    
            DataSet ds = dataSets.get(DataLoader.SET_SUBSCRIPT_OPEN);
            DataSet recent = dataSets.get(DataLoader.SET_RECENTLY);           
            synchronized (ds) {
                if (series != null) {
                    // Only the SET_RECENTLY query fills position2. For other sets it stays 0, so
                    // SET_RECENTLY's current position is set to 0.
                    int[] position2 = new int[1];
                    List<ContentItem> list = null;
                    if (position == SET_SUBSCRIPT) {
                        list = BookDataSource.getDataListSorted(context, 5, series, contentFilter, null);
                    } else if (position == SET_RECOMMEND) {
                        list = BookDataSource.getSubscriptList(context, series, contentFilter, true, null);
                    } else if (position == SET_RECENTLY) {
                        list = BookDataSource.getSubscriptListSorted(context, series, sortOrder, contentFilter, position2);
                    } else {
                        list = BookDataSource.getSubscriptList(context, series, contentFilter, false, null);
                    }
                    ds.setHeaderRecord(series);
                    ds.setRecords(list);
                    recent.setCurrentPosition(position2[0]);
                    updateDownloadStatesOf(DataLoader.SET_SUBSCRIPT_OPEN);
                } else {
                    selectedSetId = NO_SET;
                    selectedSlot = NO_SET;
                    ds.clearItems();
                }
            }
        }
    }

    /**
     * Returns the status of the item at index. It returns -1 when the index is out of range, the
     * item is null or either subscription set is missing.
     */
    public int getItemValueAt(int setId, int index) {
		if (dataSets.containsKey(SET_SUBSCRIPT) && dataSets.containsKey(SET_SUBSCRIPT_OPEN)) {
			DataSet ds = dataSets.get(setId);
			int max = ds.getItemCount();
			if (index >= 0 && index < max) {
				DataItem di = ds.getItem(index);
				if (di != null) {
					return di.status;
				}
			}
		}
		return -1;
	}

	/**
	 * Reports the slot only to the set that owns the selection; other sets get -1.
	 */
	public int getSelectedIndexFor(int setId) {
		return setId == selectedSetId ? selectedSlot : -1;
	}

    public int getSelectedIndex() {
		return selectedSlot;
	}

	/**
	 * Returns null for NO_SET or an unknown id. notifySetChanged and clearAllSets use the result
	 * without a null check.
	 */
	public DataSet getDataSet(int setId) {
        DataSet result = null;
        try {
            if (setId != NO_SET && dataSets.containsKey(setId)) {
                result = dataSets.get(setId);
            }
        } catch (Exception exc) {
            Logger.logError(TAG, "index out of bounds: ", exc);
        }
		return result;
	}

	public int getDataSetCount() {
		return dataSets.size();
	}

    /**
     * Loads the volumes of one series record with the query that matches the set's position;
     * ServiceCallback uses it after a download completes. SET_FAVORITE and SET_SUBSCRIPT_OPEN get
     * null.
     */
    public List<ContentItem> loadListFor(DataSet dset, ContentItem rec) {
        int[] pos = new int[1];
        List<ContentItem> list = null;
        int position = dset.position;
        if (position == SET_SUBSCRIPT) {
            list = BookDataSource.getDataListSorted(context, 5, rec, contentFilter, pos);
        } else if (position == SET_RECOMMEND) {
            list = BookDataSource.getSubscriptList(context, rec, contentFilter, true, null);
        } else if (position == SET_RECENTLY) {
            list = BookDataSource.getSubscriptListSorted(context, rec, sortOrder, contentFilter, null);
        }
        return list;
    }

	/**
	 * Returns the index of the first SET_SUBSCRIPT record whose subscription id equals id, found
	 * by a linear scan. It returns -1 for a null id, a missing set or no match.
	 */
	public int findSlotIndex(String id) {
        if (id == null || !dataSets.containsKey(SET_SUBSCRIPT)) {
            return -1;
        }
        DataSet subscript = dataSets.get(SET_SUBSCRIPT);
		int max = subscript.getItemCount();
		for (int i = 0; i < max; i++) {
			ContentItem rec = subscript.getRecordAt(i);
			if (rec != null && id.equals(rec.getSubscriptionId())) {
				return i;
			}
		}
		return -1;
	}

    protected void notifySetListener(int position) {
        if (listeners != null && listeners.containsKey(position)) {
            listeners.get(position).onSetUpdating();
        }
    }

	/**
	 * Treats a listener count n as set ids 0 to n-1. added compares the current item count with
	 * maxSize from the previous notification, and then maxSize catches up. Example: maxSize 3 with
	 * 5 items gives added true and maxSize 5; a second call with 5 items gives false.
	 */
	public void notifyChanges() {
		if (listeners == null) {
			return;
		}
        for (int i = 0; i < listeners.size(); i++) {
			DataSet dset = dataSets.get(i);
			boolean added = dset.getItemCount() - dset.maxSize > 0;
			dset.maxSize = dset.getItemCount();
			listeners.get(i).onSetChanged(this, added);
		}
	}	
    /**
     * Closes the progress dialog only when sets 0 to 3 all report loaded, with a missing set
     * counting as loaded; SET_SUBSCRIPT_OPEN is not checked. The listeners are then notified as in
     * notifyChanges, skipping ids that have no set.
     */
    public void finishRefresh() {
        boolean all_loaded = true;
        for (int i = 0; i <= 3; i++ ) {
            DataSet dataset = getDataSet(i);
            if (dataset != null && !dataset.isLoaded()) {
                all_loaded = false;
                break;
            }
        }
        if (all_loaded) {
            ((DeskApp)context).closeProgressDialog();
        }
        if (listeners == null) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            DataSet dset = dataSets.get(i);
            if (dset != null) {
                boolean added = dset.getItemCount() - dset.maxSize > 0;
                dset.maxSize = dset.getItemCount();
                listeners.get(i).onSetChanged(this, added);
            }
        }
    }

	/**
	 * Notifies one set's listener. The dialog check dereferences the set, so pos must name an
	 * existing set.
	 */
	public void notifySetChanged(int pos) {
        if (getDataSet(pos).isLoaded()) {
            ((DeskApp)context).closeProgressDialog();
        }
		if (listeners != null && listeners.containsKey(pos)) {
			DataSet dset = dataSets.get(pos);
			boolean added = dset.getItemCount() - dset.maxSize > 0;
			dset.maxSize = dset.getItemCount();
			listeners.get(pos).onSetChanged(this, added);
		}
	}

	/**
	 * Like notifyChanges, it takes listener indexes 0 to n-1 as set ids.
	 */
	protected void notifyAllSetsReset() {
		if (listeners == null) {
			return;
		}
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onSetUpdating();
		}
	}

	/**
	 * True when a selection exists and its item has a record and is flagged as a series item.
	 */
	public boolean isSelectedFlagged() {
		if (selectedSetId == NO_SET || selectedSlot == -1) {
			return false;
		}
		DataSet ds = getDataSet(selectedSetId);
		DataItem item = ds.getItem(selectedSlot);
		if (item == null || item.getRecord() == null) {
			return false;
		}
		return item.seriesItem;
	}

    /**
     * softUpdate true rechecks every loaded item. false rechecks only items not yet flagged, so a
     * true flag survives until the next soft update. Items that are not loaded are skipped, and
     * each check is a hasBackNumber database query.
     */
    public void updateAllFlags(boolean softUpdate) {
        DataSet set = getDataSet(SET_SUBSCRIPT);
        if (set == null) {
            return;
        }       
        for (int i = 0; i < set.getItemCount(); i++) {
            DataItem item = set.getItem(i);
            if (item.loaded && (softUpdate || !item.seriesItem)) {
                item.seriesItem = BookDataSource.hasBackNumber(context, item.getRecord());
            }
        }
    }

	/**
	 * True when the record's publish date sorts before the date of the first entry in its query-5
	 * list, with the dates compared as strings. Both subscription sets must exist and index must
	 * be in range.
	 */
	public boolean isBeforeFirstBook(int setId, int index) {
		if (dataSets.containsKey(SET_SUBSCRIPT) && dataSets.containsKey(SET_SUBSCRIPT_OPEN)) {
			DataSet ds = dataSets.get(setId);
			int max = ds.getItemCount();
			if (index >= 0 && index < max) {
				ContentItem ci = ds.findRecordAt(index);
                String sortBy = ci.getPublishDate();
                List<ContentItem> list = BookDataSource.getDataListSorted(context, 5, ci, contentFilter, null);
                if (list.size() > 0 && sortBy != null) {
                    if (DeskUtil.compareStringsNullSafe(sortBy, list.get(0).getPublishDate()) < 0) {
                        return true;
                    }
                }
			}
		}
		return false;
	}

    /**
     * Returns true while sort requests are still queued, and false once the sort thread has taken
     * them all.
     */
    public boolean isSortIdle() {
        synchronized (sortQueue) {
            return !sortQueue.isEmpty();
        }
    }

    public void pauseDownloads() {
        if (downloadManager != null) {
            downloadManager.pause();
        }
    }     
    public void resumeDownloads() {
        if (downloadManager != null) {
            downloadManager.resume();
        }
    }


    /**
     * Clears the open set first, so an out-of-range slot leaves it empty. The series' volumes are
     * loaded with the query that matches the source set and stored with the series as header. For
     * SET_RECENTLY the current position is saved for closeSubscript and replaced by the query's
     * position. A subscription series whose publish date sorts before its first volume's starts
     * deleteExpiredAndReplaceSubscript. A recommend series whose first volume has a different
     * content id reloads SET_RECOMMEND.
     */
    public void openSubscript(int slotSetId, int slot) {
        Logger.logInfo(TAG, "openSubscript", slot);
        if (!dataSets.containsKey(slotSetId) || !dataSets.containsKey(SET_SUBSCRIPT_OPEN)) {
            return;
        }
        dataSets.get(SET_SUBSCRIPT_OPEN).clearItems();
        DataSet srcSet = dataSets.get(slotSetId);
        int max = srcSet.getItemCount();
        if (slot < 0 || slot >= max) {
            return;
        }
        // Only the SET_RECENTLY query fills position.
        int[] position = new int[1];
        ContentItem series = srcSet.findRecordAt(slot);
        List<ContentItem> list = null;
        if (slotSetId == SET_SUBSCRIPT) {
            list = BookDataSource.getDataListSorted(context, 5, series, contentFilter, null);
        } else if (slotSetId == SET_RECOMMEND) {
            list = BookDataSource.getSubscriptList(context, series, contentFilter, true, null);
        } else if (slotSetId == SET_RECENTLY) {
            list = BookDataSource.getSubscriptListSorted(context, series, sortOrder, contentFilter, position);
        }
        
        String sortBy = series.getPublishDate();

        DataSet subscript = dataSets.get(SET_SUBSCRIPT_OPEN);
        DataSet recent = dataSets.get(SET_RECENTLY);

        synchronized (subscript) {
            subscript.setHeaderRecord(series);
            subscript.setRecords(list);            
            if (slotSetId == SET_RECENTLY) {
                recent.savePosition();
                recent.setCurrentPosition(position[0]);
            }
        }
        // The selection is recorded here so that later refreshes can follow the series.
        selectedSlot = slot;
        selectedSetId = slotSetId;

        
        if (slotSetId == SET_RECOMMEND && list.size() > 0) {
            String cid = series.getContentId();
            String headerCid = list.get(0).getContentId();
        }

        if (slotSetId == SET_SUBSCRIPT && list.size() > 0 && sortBy != null) {
            if (DeskUtil.compareStringsNullSafe(sortBy, list.get(0).getPublishDate()) < 0) {
                deleteExpiredAndReplaceSubscript();
            }
        } else if (slotSetId == SET_RECOMMEND && list.size() > 0 && !series.getContentId().equals(list.get(0).getContentId())) {
            refreshFullSet();
       }

        // Download state is applied to the new volumes last, after any reload thread has been
        // started.
        updateDownloadStates(SET_SUBSCRIPT_OPEN);

    }

    /**
     * Runs both phases on a new thread: first the database write, then, only on success, the
     * in-memory update and reload. On failure the listeners are still notified through
     * finishRefresh. Operations started close together run on separate threads with no ordering
     * between them.
     */
    public void startOperation(final int operation, final int slot, final int targetSlot, final Object setKey) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Logger.logInfo(TAG, "start operation : ", operation);
                boolean result = performOperation(operation, slot, targetSlot, setKey);
                Logger.logInfo(TAG, "end DB operation : ", operation);
                if (result) {
                    runAfterAnimation(operation, slot, setKey);
                } else {
                    finishRefresh();
                }
                Logger.logInfo(TAG, "end AfterAnim operation : ", operation);
        }
        });
        try {
            thread.setName("Operation " + operation);
            thread.start();
        } catch (Exception exc) {
            Logger.logError(TAG, "security exception or the thread has been started before : ", exc);
        }

    }

    /**
     * Queues a favorite move and wakes the sort thread; src equal to dst is ignored. One sort
     * thread is created on first use and serves every later request in queue order until it is
     * interrupted. Moves skip runAfterAnimation: performOperation reloads the favorite set itself
     * on success and shows the error dialog on failure.
     */
    public void requestSort(int src, int dst) {
        if (src == dst) {
            return;
        }
        synchronized (sortQueue) {
            sortQueue.add(new int[] {
                src, dst
            });
            sortQueue.notify();
        }
        if (sortThread != null) {
            return;
        }
        sortThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    try {
                        int[] data;
                        synchronized (sortQueue) {
                            // Waits in a loop, so a wake-up with an empty queue goes back to
                            // waiting.
                            while ((data = sortQueue.poll()) == null) {
                                sortQueue.wait();
                            }
                        }
                        performOperation(OP_MOVE, data[0], data[1], null);
                    } catch (InterruptedException exc) {
                        Logger.logError(TAG, "thread had been interrupted3 : ", exc);
                        return;
                    }
                }
            }
        });
        try {
            sortThread.setName("Operation Sort");
            sortThread.start();
        } catch (Exception exc) {
            Logger.logError(TAG, "security exception or the thread has been started before : ", exc);
        }

    }

    /**
     * Rechecks hasBackNumber for the item at selectedSlot in SET_SUBSCRIPT, whichever set owns the
     * selection, and returns the new flag. It returns false when the item or its record is
     * missing.
     */
    public boolean refreshSelectedFlag() {
        DataSet ds = getDataSet(SET_SUBSCRIPT);
        DataItem item = ds.getItem(selectedSlot);
        if (item != null && item.getRecord() != null) {
            item.seriesItem = BookDataSource.hasBackNumber(context, item.getRecord());
            return item.seriesItem;
        }
        return false;
    }
    /**
     * Reloads after outside changes, on a new thread. Mode 0 reloads what DeskApp reports as
     * changed, and mode 3 runs the expired-content replacement when periodicals changed; other
     * modes do nothing. A full database is logged and ends the run.
     */
    public void startReplaceData(final int mode) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Logger.logInfo(TAG, "start replaceData : ", mode);
                try {
                    boolean changed = false;
                    DeskApp act_pt = (DeskApp)context;
                    switch (mode) {
                        case 0:
                        boolean periodical = act_pt.isPeriodicalChanged();
                        boolean books = act_pt.isBookDownloaded();
                        boolean recommend = act_pt.isRecommendChanged();
                        // Example: books true, periodical false and the all-shelf flag true reload
                        // SET_RECOMMEND, SET_RECENTLY and SET_FAVORITE, then notify. A recommend
                        // change alone only rebuilds the merged recommend set.
                        changed = periodical || books;
                        if (changed) {
                            refreshFullSet();
                            if (books && act_pt.isAllShelfChanged()) {
                                refreshSet1();
                                refreshSet2();
                            }
                            if (periodical) {
                                refreshSet3();
                                updateAllFlags(false);
                            }
                        }
                        if (recommend) {
                            changed = true;
                            refreshMergedSet();
                        }
                        if (changed) {
                            finishRefresh();
                        }
                        break;
                        case 3:
                        if (act_pt.isPeriodicalChanged()) {
                            deleteExpiredAndReplaceSubscript();
                            // deleteExpiredAndReplaceSubscript only starts its thread, so this
                            // notification runs before that reload finishes.
                            notifySetChanged(SET_RECOMMEND);
                        }
					}
				} catch (SQLiteFullException sqle) {
					Logger.logError(TAG, "failed to perform operation : ", sqle);
				}
				Logger.logInfo(TAG, "end replaceData : ", mode);
			}
		});
		try {
			thread.setName("Operation " + mode);
			thread.start();
		} catch (Exception exc) {
			Logger.logError(TAG, "security exception or the thread has been started before : ", exc);
		}

	}

    public void setShelfView(DisplayFrame view) {
        shelfView = view;
    }

    /**
     * SET_SUBSCRIPT_OPEN and unknown ids are ignored.
     */
    public void refreshSetByIndex(int pos) {
        switch (pos) {
            case SET_RECOMMEND:
                refreshFullSet();
                break;
            case SET_RECENTLY:
                refreshSet1();
                break;
            case SET_FAVORITE:
                refreshSet2();
                break;
            case SET_SUBSCRIPT:
                refreshSet3();
                break;
        }
    }

    public void refreshSet2() {
        refreshSet2With(null);
    }

	/**
	 * Query 3 fills the favorite set and writes its current position into position[0]. The method
	 * returns early if the set is missing.
	 */
	public void refreshSet2With(CancelSignal sig) {
		int[] position = new int[1];
		List<ContentItem> list = null;
		if (!dataSets.containsKey(SET_FAVORITE))
			return;
		list = BookDataSource.getDataList(context, 3, sig, position);
		DataSet set2 = dataSets.get(SET_FAVORITE);
		synchronized (set2) {
            set2.setRecords(list);
			set2.setCurrentPosition(position[0]);
            updateDownloadStates(SET_FAVORITE);
		}
	}	
	
	public void refreshBaseSet() {
		refreshBaseSetWith(null);
	}
	
	/**
	 * If the loader thread is gone, restartLoading's pass reloads everything and nothing is
	 * queried here. Otherwise query 0 runs again and the cached extraList is appended unless sig
	 * is cancelled.
	 */
	public void refreshBaseSetWith(CancelSignal sig) {
        if (dataThread == null) {
            restartLoading();
            return;
        }

		if (dataSets.containsKey(SET_RECOMMEND)) {
			List<ContentItem> set0 = new ArrayList<ContentItem>();
			baseList = BookDataSource.getDataList(context, 0, sig, null);
            if (baseList != null) {
			    set0.addAll(baseList);
            }
			if (extraList != null && (sig == null || !sig.isCancelled())) {
    			set0.addAll(extraList);
            }
            applyListToSet(dataSets.get(SET_RECOMMEND), set0, SET_RECOMMEND);
            updateDownloadStates(SET_RECOMMEND);
		}
	}
	
	public void refreshFullSet() {
		refreshFullSetWith(null);
	}
	
	/**
	 * Like refreshBaseSetWith, but query 1 also runs again, replacing extraList.
	 */
	public void refreshFullSetWith(CancelSignal sig) {
        if (dataThread == null) {
            restartLoading();
            return;
        }

		if (dataSets.containsKey(SET_RECOMMEND)) {
			List<ContentItem> set0 = new ArrayList<ContentItem>();
			baseList = BookDataSource.getDataList(context, 0, sig, null);
            if (baseList != null) {
			    set0.addAll(baseList);
            }
			extraList = BookDataSource.getDataList(context, 1, sig, null);
			if (extraList != null && (sig == null || !sig.isCancelled())) {
    			set0.addAll(extraList);
            }
            applyListToSet(dataSets.get(SET_RECOMMEND), set0, SET_RECOMMEND);
            updateDownloadStates(SET_RECOMMEND);
		}
	}
	
	public void refreshSet1() {
		refreshSet1With(null);
	}
    /**
     * The query type comes from the sort order, and the list position is stored before the records
     * are applied. Download states are updated only when the query returned a list.
     */
    public void refreshSet1With(CancelSignal sig) {
		if (dataSets.containsKey(SET_RECENTLY)) {
			int[] list_position = new int[1];
			List<ContentItem> set1 = BookDataSource.getDataList(context, getSortTypeCode(), sig, list_position);
			DataSet dset1 = dataSets.get(SET_RECENTLY);
            if (set1 != null) {
			    if (dset1 != null) {
    				dset1.setCurrentPosition(list_position[0]);
                    applyListToSet(dset1, set1, SET_RECENTLY);
    			} 
                set1.clear();
                updateDownloadStates(SET_RECENTLY);
            }
		}
	}

    public void refreshMergedSet() {
        refreshMergedSetWith(null);
    }    

    public void addSetListener(int position, DataSetListener listener) {
        if (listeners != null) {
            listeners.put(position, listener);
        }    	
    }

    /** Removes the listener of the set at position, if it is still the one given. */
    public void removeSetListener(int position, DataSetListener listener) {
        if (listeners != null) {
            listeners.remove(position, listener);
        }
    }
	
	/**
	 * Uses the cached baseList, reloading it first only when it is empty (not when it is null),
	 * and runs query 1 again. setRecords is used instead of applyListToSet, so the open series
	 * selection is not followed here.
	 */
	public void refreshMergedSetWith(CancelSignal sig) {
        if (dataThread == null) {
            restartLoading();
            return;
        }
        if (baseList != null && baseList.isEmpty()) {
            refreshBaseSet();
        }	
		if (dataSets.containsKey(SET_RECOMMEND)) {
			List<ContentItem> set0 = new ArrayList<ContentItem>();
            if (baseList != null)
			    set0.addAll(baseList);
			extraList = BookDataSource.getDataList(context, 1, sig, null);
			if (extraList != null && (sig == null || !sig.isCancelled())) {
				set0.addAll(extraList);
            }
			DataSet recommend = dataSets.get(SET_RECOMMEND);
			synchronized (recommend) {
				recommend.setRecords(set0);
				updateDownloadStates(SET_RECOMMEND);
			}
		}
    }

    /**
     * On a new thread it marks refreshing, shows the progress dialog and deletes expired contents.
     * It then sends an empty insert to the provider's release URI, reloads all four shelf lists,
     * rechecks flags, notifies the listeners and closes the dialog. If the cleanup or the insert
     * fails, the failure is logged and the reload still runs.
     */
    public void forceRefreshAll() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                refreshing = true;
                String message = context.getResources().getString(ResourceIds.StringIds.progressMessage);
                ((DeskApp)context).openProgressDialog(message);
                try {
                    ContentQueries.cleanExpiredContents(context);
                } catch (SQLiteFullException sqle) {
                    Logger.logError(TAG, "delete expired contents SQLiteFullException", sqle);
                } catch (Exception exc) {
                    Logger.logError(TAG, "delete expired contents exception", exc);
                }
                try {
                    // An insert with empty values on the provider's release path; any exception
                    // from it is only logged.
                    Uri uri = Uri.withAppendedPath(ContentProviderUtils.APP_URI, "release");
                    ContentValues values = new ContentValues();
                    ((DeskApp)context).getContentResolver().insert(uri, values);
                } catch (Exception exc) {
                    Logger.logError(TAG, "uri is null ", exc);
                }
                refreshFullSet();
                refreshSet1();
                refreshSet2();
                refreshSet3();				
                updateAllFlags(false);
                finishRefresh();
                ((DeskApp)context).closeProgressDialog();
                refreshing = false;
            }
        });
        try {
            thread.setName("allForceRefreshData");
            thread.start();
        } catch (Exception exc) {
            Logger.logError(TAG, "security exception or the thread has been started before : ", exc);
        }
    }

    public void refreshSet3() {
        refreshSet3With(null);
    }

    /**
     * Follows the same steps as forceRefreshAll but reloads only the set at position;
     * SET_SUBSCRIPT_OPEN reloads SET_RECENTLY. slot then runs on this worker thread after the
     * dialog closes, and refreshing is cleared only after slot returns.
     */
    public void forceRefreshSetThen(final Runnable slot, final int position) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                refreshing = true;
                String message = context.getResources().getString(ResourceIds.StringIds.progressMessage);
                ((DeskApp)context).openProgressDialog(message);
                try {
                    ContentQueries.cleanExpiredContents(context);
                } catch (SQLiteFullException sqle) {
                    Logger.logError(TAG, "delete expired contents SQLiteFullException", sqle);
                } catch (Exception exc) {
                    Logger.logError(TAG, "delete expired contents exception", exc);
                }
                try {
                    Uri uri = Uri.withAppendedPath(ContentProviderUtils.APP_URI, "release");
                    ContentValues values = new ContentValues();
                    ((DeskApp)context).getContentResolver().insert(uri, values);
                } catch (Exception ue) {
                    Logger.logError(TAG, "uri is null ", ue);
                }
                switch (position) {
                    case DataLoader.SET_RECOMMEND: 
                    refreshFullSet();
                    break;
                    case DataLoader.SET_RECENTLY:
                    refreshSet1();
                    break;

                    case DataLoader.SET_FAVORITE:
                    refreshSet2();
                    break;

                    case DataLoader.SET_SUBSCRIPT:
                    refreshSet3();
                    break;

                    case DataLoader.SET_SUBSCRIPT_OPEN:
                    refreshSet1();
                    break;
                }
                updateAllFlags(false);
                finishRefresh();
                ((DeskApp)context).closeProgressDialog();
                slot.run();
                refreshing = false;
            }
        });
        try {
            thread.setName("allForceRefreshData");
            thread.start();
        } catch (Exception exc) {
            Logger.logError(TAG, "security exception or the thread has been started before : ", exc);
        }
    }
	/**
	 * Reloads SET_SUBSCRIPT with query 4 and follows the selection by subscription id, where
	 * applyListToSet uses the series id. When the selected entry is found again, its volumes come
	 * from query 5 and SET_SUBSCRIPT_OPEN is rebuilt. If the entry is gone, the selection and the
	 * open set are cleared. The set is then padded up to slotCount with empty items.
	 */
	public void refreshSet3With(CancelSignal sig) {
		if (dataSets.containsKey(SET_SUBSCRIPT)) {
			List<ContentItem> list = BookDataSource.getDataList(context, 4, sig, null);
			DataSet subscript = dataSets.get(SET_SUBSCRIPT);
            String curSelectedSeriesId = null;
			synchronized (subscript) {
                // The selection is followed only when it belongs to SET_SUBSCRIPT and its slot was
                // inside the old list.
                if (selectedSetId == SET_SUBSCRIPT && 
                selectedSlot != -1 && 
                selectedSlot < subscript.getItemCount()) {
                	curSelectedSeriesId = subscript.getRecordAt(selectedSlot).getSubscriptionId();
                }	
				subscript.setRecords(list);
                if (list == null || curSelectedSeriesId == null) {
                    // do nothing
                } else {
                    if (!dataSets.containsKey(SET_SUBSCRIPT_OPEN)) {
                        selectedSetId = NO_SET;
                        selectedSlot = NO_SET;
                        // Returning here also skips the padding and the download-state update
                        // below.
                        return;
                    } else {
                        ContentItem series = null;
                        for (int i = 0; i < list.size(); i++) {
                            String volumeId = list.get(i).getSubscriptionId();
                            if (curSelectedSeriesId.equals(volumeId)) {
                                series = list.get(i);
                                selectedSlot = i;
                                break;
                            }
                        }
                        
                        DataSet ds = dataSets.get(DataLoader.SET_SUBSCRIPT_OPEN);
                        synchronized (ds) {
                            if (series != null) {                
                                List<ContentItem> sublist = BookDataSource.getDataListSorted(context, 5, series, sig, null);                        
                                String seriesPubDate = series.getPublishDate();
                                // position ends as the last index, counting from the start, whose
                                // volume date sorts after the series date. Example: series C with
                                // volume dates D, E, A gives 0, then 1, then stops at A, so
                                // position is 1.
                                int position = -1;
                                for (int i = 0; i < sublist.size(); i++) {
                                    if (seriesPubDate != null) {
                                        String oldestPubDate = sublist.get(i).getPublishDate();
                                        if (DeskUtil.compareStringsNullSafe(seriesPubDate, oldestPubDate) < 0) {
                                            position = i;
                                        } else {
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                // In that example volume D is removed and placed in the series'
                                // shelf slot, and the series goes to index 1 of what is left,
                                // giving E, C, A.
                                if (position != -1) {
                                    ContentItem replace = sublist.get(0);
                                    sublist.remove(0);
                                    sublist.add(position, series);
                                    subscript.replaceItem(selectedSlot, replace);
                                }
                                ds.setHeaderRecord(series);
                                ds.setRecords(sublist);
                            } else {
                                selectedSetId = NO_SET;
                                selectedSlot = NO_SET;
                                ds.clearItems();
                            }
            			} 
                    }
                }
                // Padding keeps at least slotCount slots in the subscription set.
                int max = subscript.getItemCount();
                if (max < slotCount) {
                    int lastItem = subscript.getItemCount();
                    for (int i = lastItem; i<slotCount; i++) {
                        subscript.addItem(new DataItem(lookup));
                    }
                }                
			}
            updateDownloadStates(SET_SUBSCRIPT);
		}
	}

    /**
     * Follows the same steps as forceRefreshAll, then runs slot on the worker thread after the
     * dialog closes. refreshing stays true until slot returns.
     */
    public void forceRefreshThen(final Runnable slot) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                refreshing = true;
                String message = context.getResources().getString(ResourceIds.StringIds.progressMessage);
                ((DeskApp)context).openProgressDialog(message);
                try {
                    ContentQueries.cleanExpiredContents(context);
                } catch (SQLiteFullException sqle) {
                    Logger.logError(TAG, "delete expired contents SQLiteFullException", sqle);
                } catch (Exception exc) {
                    Logger.logError(TAG, "delete expired contents exception", exc);
                }
                try {
                    Uri uri = Uri.withAppendedPath(ContentProviderUtils.APP_URI, "release");
                    ContentValues values = new ContentValues();
                    ((DeskApp)context).getContentResolver().insert(uri, values);
                } catch (Exception ue) {
                    Logger.logError(TAG, "uri is null ", ue);
                }
                refreshFullSet();
                refreshSet1();
                refreshSet2();
                refreshSet3();
                updateAllFlags(false);
                finishRefresh();
                ((DeskApp)context).closeProgressDialog();
                slot.run();
                refreshing = false;
            }
        });
        try {
            thread.setName("allForceRefreshData");
            thread.start();
        } catch (Exception exc) {
            Logger.logError(TAG, "security exception or the thread has been started before : ", exc);
        }


    }

	/**
	 * Grows SET_SUBSCRIPT with empty items up to count, or shrinks it by dropping trailing items
	 * that are not loaded. Once the last item is loaded, nothing more is removed. Example: 7
	 * items, count 5 and the last two unloaded removes both. slotCount is updated even when the
	 * set is missing.
	 */
	public void setMinSlotCount(int count, boolean update) {
		if (dataSets.containsKey(SET_SUBSCRIPT)) {
			DataSet ds = dataSets.get(SET_SUBSCRIPT);
			int max = ds.getItemCount();
			boolean changed = false;
			if (max < count) {
				for (int i = max; i<count; i++) {
					ds.addItem(new DataItem(lookup));
				}
				changed = true;
			}
			else {
				for (int i = max; i>count; i--) {
					DataItem item = ds.getItem(ds.getItemCount()-1);
					if (item != null && !item.loaded) {
						ds.getItems().remove(item);
						changed = true;
					}
				}
			}
			if (changed && update) {
				notifySetChanged(SET_SUBSCRIPT);
			}
		}
		slotCount = count;
	}

	/**
	 * forceRefreshAll only starts its own thread, so this finishRefresh runs without waiting for
	 * that reload. forceRefreshAll notifies the listeners again when it ends.
	 */
	public void refreshAllData() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Logger.logInfo(TAG, "start allRefreshData");
                try {

                    forceRefreshAll();
                    finishRefresh();
                } catch (SQLiteFullException sqle) {
                    Logger.logError(TAG, "failed to perform operation : ", sqle);
                }
                Logger.logInfo(TAG, "end allRefreshData");
            }
        });
        try {
            thread.setName("Operation");
            thread.start();
        } catch (Exception exc) {
            Logger.logError(TAG, "security exception or the thread has been started before : ", exc);
        }
    }

    /**
     * Clearing the cancel flag lets the loads and status updates run.
     */
    public void disableFilter() {
        contentFilter.setCancelled(false);
    }

    /**
     * Setting the cancel flag makes the loader pass, the download-state updates and
     * ServiceCallback's loops stop early.
     */
    public void enableFilter() {
        contentFilter.setCancelled(true);
    }

    /**
     * position -1 updates every set id from 0 to size-1. Any exception is logged and the remaining
     * sets are skipped.
     */
    public void updateDownloadStates(int position) {
        try {
            if (position != -1) {
                updateDownloadStatesOf(position);
            } 
            else {
                int max = dataSets.size();
                for (int i = 0; i < max; i++) {
                    updateDownloadStatesOf(i);
                }
            }
        } catch (Exception exc) {
            Logger.logError(TAG, "setDownload error");
        }
    }

    /**
     * Clears the slot only when no set owns the selection; an open selection is kept.
     */
    public void resetSelection() {
        if (selectedSetId == NO_SET) {
            selectedSlot = -1;
        }
    }

    /**
     * Skipped entirely while the filter is cancelled. Each item that has a record and is a
     * download target takes its status from the controller. In SET_RECENTLY the highlight is set
     * when the item is not a series item and has no local path, and cleared otherwise. In the
     * other sets it is only ever set, for items with no local path.
     */
    public void updateDownloadStatesOf(int position) {
        try {
            if (contentFilter == null || !contentFilter.isCancelled()) {
                 DataSet dset = dataSets.get(position);
                 if (dset == null) return;
                 ArrayList<DataItem> list = dset.getItems();
                 if (position == SET_RECENTLY) {
                     for (DataItem item : list) {
                         ContentItem ci = item.getRecord();
                         if (ci == null) continue;
                         if (ci.isDownloadTarget()) {
                             applyDownloadStatus(ci, item);
                         }
                         if (!item.seriesItem && ci.getLocalPath() == null) {
                             item.setHighlighted(true);
                         } else {
                             item.setHighlighted(false);
                         }
                         
                     }
                } else {
                    for (DataItem item : list) {
                        ContentItem ci = item.getRecord();
                        if (ci == null) continue;
                        if (ci.isDownloadTarget()) {
                            applyDownloadStatus(ci, item);
                        }
                        if (ci.getLocalPath() == null){
                            item.setHighlighted(true);
                        } 
                    }
                } 
            }
         } catch (Exception e) {
             Logger.logError(TAG, "setDownload error : " + e.toString());
         }
    }

    /**
     * Resets the loaded flag of sets 0 to 3; SET_SUBSCRIPT_OPEN keeps its state. Each of these
     * sets must exist.
     */
    public void clearAllSets() {
        for (int i = 0; i <= SET_SUBSCRIPT; i++) {
            DataSet ds = getDataSet(i);
            ds.resetLoaded();
        }    
    }


    /**
     * Copies the controller's status for the content id onto the item. Codes 4 and 0 become
     * STATE_ON and codes 9, 2 and 3 become STATE_PENDING, each with the current progress. An item
     * already at STATE_ON is never changed, and other codes or a missing controller entry leave
     * the item as it is.
     */
    public void applyDownloadStatus(ContentItem ci, DataItem item) {
    	final String contid = ci.getContentId();
        int stats = -1;

        ContentInfo2 itm = downloadManager.getDownloadItemByContentId(contid);

        if (itm != null) {
            stats = itm.status;
            switch (stats) {
                case 9:
					Logger.logInfo(TAG, "    DL中断中: ");
					if (item.status != DataItem.STATE_ON) {
						item.setStatus(DataItem.STATE_PENDING);
						item.setPlayState(downloadManager.getProgress(contid));
					}
					break;
                
                case 2:
                    Logger.logInfo(TAG, "    DLエラー終了: ");
                    if (item.status != DataItem.STATE_ON) {
                        item.setStatus(DataItem.STATE_PENDING);
                        item.setPlayState(downloadManager.getProgress(contid));
                    }
                    break;		
                    
                case 4:
					Logger.logInfo(TAG, "    DLの途中: ");
					if (item.status != DataItem.STATE_ON) {
						item.setStatus(DataItem.STATE_ON);
						item.setPlayState(downloadManager.getProgress(contid));
					}
					break;
				
                case 3:
					Logger.logInfo(TAG, "    DL中断中: ");
					if (item.status != DataItem.STATE_ON) {
						item.setStatus(DataItem.STATE_PENDING);
						item.setPlayState(downloadManager.getProgress(contid));
					}
					break;
				
                case 0:
					if (item.status != DataItem.STATE_ON) {
						item.setStatus(DataItem.STATE_ON);
						item.setPlayState(downloadManager.getProgress(contid));
					}
					break;
			}
		}

    }

    /**
     * Loader loop. It polls once a second until a pass is requested and DeskApp is not paused. The
     * flag is cleared before the pass, so a request made during it starts another. Under the map's
     * lock each set id from 0 to size-1 is reloaded with its query, the subscription set is padded
     * and soft-flagged, and download states are applied. The loop ends on interrupt, or returns
     * after a pass whenever listeners is non-null.
     */
    @Override
    public void run() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        } catch (Exception e) {
            Logger.logError(TAG, "failed to set thread priority : ", e);
        }

        while (!Thread.interrupted()) {
            try {
                if (!hasPendingUpdate) {
                    Thread.sleep(1000);
                    continue;
                }
                if (((DeskApp)context).isPaused()) { 
                    Thread.sleep(1000);
                    continue;
                }
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                // Other exceptions retry the checks at once, without sleeping.
                continue;
            }
            hasPendingUpdate = false;
            synchronized (dataSets) {
                List<ContentItem> list = null;
                int[] list_position = new int[1];
                try {
                    for (int i = 0, l = dataSets.size(); i < l; i++) {
                        // Cancelling stops the pass midway; later sets keep their old records, and
                        // the download-state update and notification still run.
                        if (contentFilter != null && contentFilter.isCancelled()) {
                            break;
                        }
                        DataSet dset = dataSets.get(i);
                        if (dset == null) {
                            hasPendingUpdate = true;
                            continue;
                        }
                        list = new ArrayList<ContentItem>();
                        switch (dset.position) {
                            case SET_RECOMMEND:
                            List<ContentItem> set0 = BookDataSource.getDataList(context, 0, contentFilter, null);
                            // Cached so that refreshBaseSet and refreshMergedSet can reuse it.
                            baseList = set0;
                            if (set0 != null)
                                list.addAll(set0);

                            if (contentFilter == null || !contentFilter.isCancelled()) {
                                extraList = BookDataSource.getDataList(context, 1, contentFilter, null);
                            }
                            if (extraList != null) {
                                list.addAll(extraList);
                            }     
                            break;
                            case SET_RECENTLY:                            
                            list = BookDataSource.getDataList(context, getSortTypeCode(), contentFilter, list_position);			
                            dset.setCurrentPosition(list_position[0]);
                            break;
                            case SET_FAVORITE:                            
                            list = BookDataSource.getDataList(context, 3, contentFilter, list_position);
                            dset.setCurrentPosition(list_position[0]);
                            break;
                            case SET_SUBSCRIPT:
                            list = BookDataSource.getDataList(context, 4, contentFilter, list_position);	
                            dset.setCurrentPosition(list_position[0]);
                        }
                        // SET_SUBSCRIPT_OPEN keeps the volumes from openSubscript and is never
                        // reloaded here.
                        if (SET_SUBSCRIPT_OPEN == dset.position) {
                            continue;
                        }
                        // setRecords replaces the items directly and, unlike applyListToSet, does
                        // not follow the selection.
                        dset.setRecords(list);
                        if (dset.position == SET_SUBSCRIPT) {
                            // Padding and the soft flag pass apply only to the subscription set.
                            if (dset.getItemCount() < slotCount) {
                                int lastItem = dset.getItemCount();
                                for (int j = lastItem; j<slotCount; j++) {
                                    dset.addItem(new DataItem(lookup));
                                }
                            }				

                            if (contentFilter == null || !contentFilter.isCancelled()) {
                                updateAllFlags(true);
                            }
                        }
                    }
                } catch (SQLiteFullException sqle) {
                    Logger.logError(TAG, "failed to load items : ", sqle);
                }
                updateDownloadStates(-1);
                if (listeners != null) {
                    // the loader thread ends after one pass once listeners are attached
                    finishRefresh();
                    return;
                }
            }
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                // interrupted: the loader stops
                break;
            }
        }
    }  

    
    /**
     * Restores the SET_RECENTLY position saved by openSubscript and clears the selection. The open
     * set's items are left in place.
     */
    public void closeSubscript() {
        Logger.logInfo(TAG, "closeSubscript");
        if (!dataSets.containsKey(SET_SUBSCRIPT_OPEN)) {
            return;
        }
        DataSet recent = dataSets.get(SET_RECENTLY);
        recent.restorePosition();
        selectedSlot = NO_SET;
        selectedSetId = NO_SET;
    }

    /**
     * Only SET_RECENTLY depends on the sort order, so only it reloads, on refreshAfterSort's
     * thread.
     */
    public void setSortOrder(int order) {
        sortOrder = order;
        refreshAfterSort();
    }

    /**
     * Does nothing while a loader thread exists. The flag is set after start; the thread's first
     * check either sees it or sleeps one second and checks again.
     */
    public void startLoading() {
        if (dataThread == null) {
            dataThread = new Thread(this);
            try {
                dataThread.setName("DataLoader");
                dataThread.start();
             
            } catch (Exception exc) {
                Logger.logError(TAG, "security exception or the thread has been started before : ", exc);
            }
            hasPendingUpdate = true;
        }
    }	
	/**
	 * Interrupts and forgets the loader, then empties every set. The sets stay in the map, so
	 * startLoading or restoreData can fill them again.
	 */
	public void stopDataSourceThread() {
		Logger.logDebug(TAG, "Thread: " + Thread.currentThread() + " dataSourceThreadStop");

        if (dataThread != null) {
			try {  
				dataThread.interrupt();
			} catch (SecurityException e) { 
                Logger.logError(TAG, "SecurityException found : ", e);

			}

            dataThread = null;
        }
		int max = dataSets.size();
		for (int i = 0; i < max; i++)  {
			DataSet ds = dataSets.get(i);
			ds.clearItems();
		}

    }

    /**
     * Runs on a new thread behind the progress dialog. Before server sync completes, only
     * SET_RECOMMEND and SET_SUBSCRIPT reload, with no cleanup. After sync, expired contents are
     * deleted, the release URI gets its insert and all four shelf lists reload. The listeners are
     * notified in both cases.
     */
    public void deleteExpiredAndReplaceSubscript() {
		Thread thread = new Thread(new Runnable()  {
			
			@Override
			public void run() {
                String message = context.getResources().getString(ResourceIds.StringIds.progressMessage);
                ((DeskApp)context).openProgressDialog(message);
                if (!DeskAppUtil.isServerSyncDone(context)) {
                    refreshFullSet();
                    refreshSet3();
                    updateAllFlags(false);
                } else {
                    try {
                        ContentQueries.cleanExpiredContents(context);
                    } catch (SQLiteFullException sqle) {
                        Logger.logError(TAG, "delete expired contents SQLiteFullException", sqle);
                    }catch (Exception e) {
                        Logger.logError(TAG, "delete expired contents exception", e);
                    }
                    try {
                        Uri uri = Uri.withAppendedPath(ContentProviderUtils.APP_URI, "release");
                        ContentValues values = new ContentValues();
                        ((DeskApp)context).getContentResolver().insert(uri, values);
                    } catch (Exception ue) {
                        Logger.logError(TAG, "uri is null ", ue);
                    }

                    refreshFullSet();
                    refreshSet1();
                    refreshSet2();
                    refreshSet3();
                    updateAllFlags(false);
                }
                finishRefresh();
                ((DeskApp)context).closeProgressDialog();
			}
			
			
		});
		
		try {
			thread.setName("deleteExpiredAndReplaceSubscript");
			thread.start();
		} catch (Exception exc) {
			Logger.logError(TAG, "security exception or the thread has been started before : ", exc);
				
		}
	}      
	/**
	 * Stops the loader, empties and removes every set, drops the listeners and releases the
	 * download controller. The callback's link to the controller is cleared last.
	 */
	public void shutdown() {
		if (dataThread != null) {
			try {
                Logger.logDebug(TAG, "Thread: " + Thread.currentThread() + " shutdown dataloader.");
                dataThread.interrupt();
			} catch (SecurityException e) { 
                Logger.logError(TAG, "SecurityException found : ", e);

			}
            dataThread = null;
        }
		int max = dataSets.size();
		for (int i = 0; i < max; i++)  {
			DataSet ds = dataSets.get(i);
			ds.clearItems();		
		}

		synchronized (dataSets) {
			dataSets.clear();
		}
		
		listeners = null;


		downloadManager.unbindService();
				
    	downloadManager = null;
    	
    	if (downloadCallback != null) {
    		downloadCallback.setService(null);
   		}


    }

    /**
     * Passes contid to the controller's cancelDownload.
     */
    public void startDownloadFor(String contid) {
        downloadManager.cancelDownload(contid);
    }

    /**
     * Reloads only SET_RECENTLY on a new thread behind the progress dialog, after sending the
     * empty insert to the release URI.
     */
    public void refreshAfterSort() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                String message = context.getResources().getString(ResourceIds.StringIds.progressMessage);
				((DeskApp)context).openProgressDialog(message);
                try {
                 
                    Uri uri = Uri.withAppendedPath(ContentProviderUtils.APP_URI, "release");
                    ContentValues values = new ContentValues();
                    ((DeskApp)context).getContentResolver().insert(uri, values);
                } catch (Exception ue) {
                    Logger.logError(TAG, "uri is null ", ue);
                }
                refreshSet1();
                finishRefresh();
				((DeskApp)context).closeProgressDialog();
            }
        });
        try {
            thread.setName("sortRefresh");
            thread.start();
        } catch (Exception exc) {
            Logger.logError(TAG, "security exception or the thread has been started before : ", exc);
        }

    }


    public void restartDownload(String contid) {
        downloadManager.restartDownload(contid);
    }

    /**
     * Starts a fresh loader thread and rebinds the download service. hasPendingUpdate is set, so
     * the thread reloads every set, which also serves the refresh that called this.
     */
    public void restartLoading() {
        hasPendingUpdate = true;
        dataThread = new Thread(this);
        try {
            dataThread.setName("DataLoader");
            dataThread.start();
            // Rebinds the controller and links the callback back to it, as the constructor does.
            downloadManager.bindService();
			if (downloadCallback != null) {
				downloadCallback.setService(downloadManager);
		   	}
        }
        catch (SecurityException e) {
            Logger.logError(TAG, "SecurityException found : ", e);
        }
    }

    /**
     * Returns whatever the controller's requestDownload gives for cid.
     */
    public int getDownloadStatus(String cid) {
        return downloadManager.requestDownload(cid);
    }

    /**
     * In SET_SUBSCRIPT_OPEN a negative slot returns the header, which is the series record set by
     * openSubscript; other slots and sets look the slot up directly. Returns null for an unknown
     * set.
     */
    public ContentItem getBookAt(int slotIndex, Object setKey) {
        ContentItem result = null;
        int setId = setKey != null ? (Integer) setKey : NO_SET;
        Logger.logInfo(TAG, "setId: ", setId, "  slotIndex: ", slotIndex);
        if (dataSets.containsKey(setId)) {	 
            if (setId != SET_SUBSCRIPT_OPEN) {
                result = dataSets.get(setId).findRecordAt(slotIndex);
            } else {
                if (slotIndex < 0) {
                    result = dataSets.get(setId).getHeaderRecord();
                } else {
                    result = dataSets.get(SET_SUBSCRIPT_OPEN).findRecordAt(slotIndex);
                }
            }
        }
        return result;
    }

    /**
     * Restarts the loader after stopDataSourceThread; the new thread reloads every set.
     */
    public void restoreData() {
        startLoading();
    }

    /**
     * Reloads the subscription (periodical) set and notifies the listeners.
     */
    public void refreshView() {
        refreshSet3();
        finishRefresh();
    }
    }
