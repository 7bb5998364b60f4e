/*
 * Receives download-controller events for one DataLoader and applies them to its sets; most events
 * are only logged. The item added, updated, progress and completed events walk set ids 0 to size-1
 * of the loader's map and pass SET_RECENTLY the sort order. Except for item added, SET_SUBSCRIPT
 * gets its own id; the remaining sets get 0. The walk stops once the loader's filter is cancelled,
 * and then the shelf view is asked to redraw. An item error shows a dialog whose
 * ReauthClickListener reads the stored errorCode.
 */
package jp.co.welrirel.exapps.deskapp.app.bookdata;

import android.database.sqlite.SQLiteFullException;

import java.util.HashMap;
import java.util.List;

import app.log.Logger;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.serversync.apis.DownloadEventHandler;
import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.util.ResourceIds;

class ServiceCallback extends DownloadEventHandler {

    final DataLoader dataLoader;
    /**
     * Last number passed to onItemError. A later error overwrites it even if an earlier dialog has
     * not yet been clicked.
     */
    int errorCode;

    ServiceCallback(DataLoader loader) {
        dataLoader = loader;
    }


    @Override
    public void onError(int erroNum) {
        Logger.logInfo("DataLoader", "-----onSampleDownloadError----- errorNum=", erroNum);
		
    }

    @Override
    public void onItemError(String cid, int num) {
		// Falls back to the content id when the lookup fails or finds nothing; lookup exceptions
		// are ignored.
		String ttle = cid;
		try {
	        ContentItem item = ContentQueries.findContentByKey(dataLoader.context, cid, null);
	    	
	    	if (item != null) {
	    		ttle = item.getTitle();
	    	}
		} catch (Exception exc) {
			// do nothing
		}
		
		// Stored before the dialog opens, so its click listener sees this error's number.
		errorCode = num;
		((DeskApp)dataLoader.context).showDialog(dataLoader.context.getString(ResourceIds.StringIds.downloadErrorTitle),
				dataLoader.context.getString(ResourceIds.StringIds.downloadErrorMessage, ttle, num),
				new ReauthClickListener(this), null, null);
		
		
    }

    @Override
    public void onItemReady(String cid) {
        Logger.logInfo("DataLoader", "-----onSampleDownloadFinished----- contentID=", cid);
    }

    @Override
    public void onStart2() {
        Logger.logInfo("DataLoader", "-----onDownloadServiceDisconnected----- ", null);
    }

	@Override
	public void onStop2() {
        Logger.logInfo("DataLoader", "-----onSampleDownloadCanceled----- ", null);
		
	}

	@Override
	public void onStateChanged(int i) {
        Logger.logInfo("DataLoader", "-----onReceivedError----- erroNum=", i);
		
	}

	@Override
	public void onFinish() {
        Logger.logInfo("DataLoader", "-----onDownloadServiceConnected----- ", null);
	}

	@Override
	public void onReset() {
        Logger.logInfo("DataLoader", "-----onSampleDownloadStarted----- ", null);
	
	}

	@Override
	public void onCancel() {
        Logger.logInfo("DataLoader", "-----closeApp----- ", null);
		
	}

	@Override
	public void onItemDone(String url) {
        Logger.logInfo("DataLoader", "-----launchLoginUrl----- url=", url);
	
	}

	@Override
	public void onItemRemoved(String id) {
        Logger.logInfo("DataLoader", "-----onSampleDownloadStarted----- contentID=", id);		
	}

	/**
	 * Each set applies the new status to its matching items; SET_RECENTLY gets the sort order and
	 * every other set gets 0. A full database ends the walk and skips the redraw.
	 */
	@Override
	public void onItemAdded(String cid, final String sid, final String aid) {
	
        try {
            HashMap<Integer,DataSet> m = dataLoader.dataSets;
            for (int i = 0, l = m.size(); i < l; i++) {
                if (dataLoader.contentFilter != null && dataLoader.contentFilter.isCancelled()) {
                    break;
                }
                final DataSet dset = m.get(i);
                if (dset != null) { 
                        if (i == DataLoader.SET_RECENTLY) {
                        dset.applyStatusToAll(cid, sid, aid, dataLoader.sortOrder);
                    } else {
                            dset.applyStatusToAll(cid, sid, aid, 0);
                    }
                }
            }                    
            dataLoader.shelfView.requestRedraw();
            Logger.logInfo("DataLoader", "-----onCloudShelfThumbnailChanged----- contents_id=" + cid + ", series_id=" + sid + ", author_id=" + aid);	
        } catch (SQLiteFullException sqle) {
            Logger.logError("DataLoader", "failed to load items : ", sqle);  
        }
	}

	/**
	 * Like onItemAdded, but asks each set for status 4, and SET_SUBSCRIPT gets its own id as the
	 * last argument.
	 */
	@Override
	public void onItemUpdated(String cid, final String sid, final String aid) {

        try {
            HashMap<Integer,DataSet> m = dataLoader.dataSets;
            for (int i = 0, l = m.size(); i < l; i++) {
                if (dataLoader.contentFilter != null && dataLoader.contentFilter.isCancelled()) {
                    break;
                }
                final DataSet dset = m.get(i);
                if (dset != null) { 
                    int index = i;
                    if (index == DataLoader.SET_RECENTLY) {
                        dset.applyStatusByRequest(cid, sid, aid, 4, dataLoader.sortOrder);
                    } else if (index == DataLoader.SET_SUBSCRIPT) {
                        dset.applyStatusByRequest(cid, sid, aid, 4, index);
                    } else {
                            dset.applyStatusByRequest(cid, sid, aid, 4, 0);
                    }
                }
            }                    
            dataLoader.shelfView.requestRedraw();
            Logger.logInfo("DataLoader", "-----onItemAdded----- contents_id=" + cid + ", series_id=" + sid + ", author_id=" + aid);	
        } catch (SQLiteFullException sqle) {
            Logger.logError("DataLoader", "failed to load items : ", sqle);  
        }

	}

	/**
	 * Spreads download progress to the matching items in every set, then redraws the shelf.
	 */
	@Override
	public void onItemStatusChanged(String cid, String sid, String aid, int progress) {
        try {
            HashMap<Integer,DataSet> m = dataLoader.dataSets;
            for (int i = 0, l = m.size(); i < l; i++) {
                if (dataLoader.contentFilter != null && dataLoader.contentFilter.isCancelled()) {
                     break;
                }
                final DataSet dset = m.get(i);
                if (dset != null) {
                    if (i == DataLoader.SET_RECENTLY) {
                        dset.applyPlayStateToAll(cid, sid, aid, progress, dataLoader.sortOrder);
                      } else if (i == DataLoader.SET_SUBSCRIPT) {
                          dset.applyPlayStateToAll(cid, sid, aid, progress, i);
                      } else {
                          dset.applyPlayStateToAll(cid, sid, aid, progress, 0);
					}
				}
            }
            dataLoader.shelfView.requestRedraw();
            Logger.logInfo("DataLoader", "-----onProgressChanged----- progress=", progress);
        } catch (SQLiteFullException sqle) {
            Logger.logError("DataLoader", "failed to load items : ", sqle);  
        }
	}

	/**
	 * Applies the final status. When a set returns a series item outside SET_SUBSCRIPT, the item's
	 * volumes are loaded and each download target's controller status is merged onto that one
	 * item.
	 */
	@Override
	public void onItemCompleted(String cid, String sid, String aid, int status) {
		try {
            HashMap<Integer,DataSet> m = dataLoader.dataSets;
            for (int i = 0, l = m.size(); i < l; i++) {
                if (dataLoader.contentFilter != null && dataLoader.contentFilter.isCancelled()) {
                    break;
                }
                final DataSet dset = m.get(i);
                if (dset != null) {
                    DataItem item;
                    if (i == DataLoader.SET_RECENTLY) {
                        item = dset.applyStatusByRequest(cid, sid, aid, status, dataLoader.sortOrder);
                    } else if (i == DataLoader.SET_SUBSCRIPT) {
                        item = dset.applyStatusByRequest(cid, sid, aid, status, i);
                      } else {
                        item = dset.applyStatusByRequest(cid, sid, aid, status, 0);
                    }

                    if (item != null) {
                        ContentItem ci = item.getRecord();
                        if (item.seriesItem && i != DataLoader.SET_SUBSCRIPT) {
                                // With sortOrder 4 in SET_RECENTLY, the item's seriesId is matched
                                // against the author id; otherwise it is matched against the
                                // series id.
                                if (dataLoader.sortOrder == 4 && i == DataLoader.SET_RECENTLY) {
                                if (aid != null && item.seriesId != null && item.seriesId.equals(aid)) {
                                    List<ContentItem> list = dataLoader.loadListFor(dset, ci);
                                    // applyDownloadStatus leaves STATE_ON items alone, so once any
                                    // volume sets STATE_ON, the later volumes cannot change it.
                                    for (ContentItem record : list) {
                                        if (record.isDownloadTarget()) {
                                            dataLoader.applyDownloadStatus(record, item);
                                        }
                                    }
                                }
                            } else {
                                if (sid != null && item.seriesId != null && item.seriesId.equals(sid)) {
                                    List<ContentItem> list = dataLoader.loadListFor(dset, ci);
                                    for (ContentItem record : list) {
                                        if (record.isDownloadTarget()) {
                                            dataLoader.applyDownloadStatus(record, item);
                                        }                                    
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Requires setShelfView to have been called on the loader.
            dataLoader.shelfView.requestRedraw();
            Logger.logInfo("DataLoader", "-----onStatusChanged----- Status=", status);	
        } catch (SQLiteFullException sqle) {
            Logger.logError("DataLoader", "failed to load items : ", sqle);

        }
	}

	
}
