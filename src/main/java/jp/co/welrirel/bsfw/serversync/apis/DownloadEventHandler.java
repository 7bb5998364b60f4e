/*
 * Turns server-sync listener events that carry numeric ids into subclass callbacks carrying a
 * content id, author and title. It resolves each id through the ContentLookup given to setService,
 * and forwards action states and per-item readiness or completion to an optional ActionCallback
 * from setCallback. Until a service is set, every item event is dropped. A MappingException from a
 * lookup skips that item without notice, and the listener methods not implemented here are left to
 * subclasses.
 */
package jp.co.welrirel.bsfw.serversync.apis;

import android.text.TextUtils;

import jp.co.welrirel.exapps.downloadmanagerapp.book.ContentsDownloadController.DownloadEntry;
import jp.co.welrirel.exapps.downloadmanagerapp.book.ContentsDownloadController.MappingException;

/**
 *	Event Handler of  Download Management
 *
 */
public abstract class DownloadEventHandler implements ServerSyncListener {

	/**
	 * Resolves numeric ids into DownloadEntry objects; it is null until setService is called, and
	 * while it is null the item handlers below do nothing.
	 */
	private ContentLookup mService;
	private ActionCallback mCallback;

	public abstract void onItemAdded(String contentId, String author, String title);
	
	public abstract void onItemUpdated(String contentId, String author, String title);
	
	public abstract void onItemStatusChanged(String contentId, String author, String title, int status);
	
	public abstract void onItemCompleted(String contentId, String author, String title, int status);
	
	public abstract void onItemError(String contentId, int reason);
	
	public interface ActionCallback {

		void onStart();

		void onStop();

		void onFinish();
		
		void onItemDone(String contentId);
		
		void onItemReady(String ContentId);
	}
	
	/**
	 * The subclass sees onItemCompleted only for an entry with a non-empty content id. Status 5
	 * also sends onItemDone, outside that check, with whatever content id the entry holds.
	 */
	@Override
	public final void onProgress(int applicationID, int status) {
		if (null != mService) {
			try {
				DownloadEntry downloadItem = mService.findContent(applicationID);
				if (!TextUtils.isEmpty(downloadItem.contentId)) {
					onItemCompleted(downloadItem.contentId, downloadItem.author, downloadItem.title, status);
				}
    			if (status == 5) {
	    			if (null != mCallback) {
	    				mCallback.onItemDone(downloadItem.contentId);
	    			}
    			}
			} catch (MappingException e) {
				// ignored
			}
		}
	}
	
	@Override
    public final void onPaused(int applicationID, int status) {
		if (null != mService) {
			try {
				DownloadEntry downloadItem = mService.findContent(applicationID);
				if (!TextUtils.isEmpty(downloadItem.contentId)) {
					onItemStatusChanged(downloadItem.contentId, downloadItem.author, downloadItem.title, status);
				}
			} catch (MappingException e) {
				// ignored
			}
		}
	}
	
	/**
	 * Status 2 maps to onStart, 3 to onFinish and 4 to onStop; any other value, or a missing
	 * callback, does nothing.
	 */
	@Override
	public final void onAction(int status) {
		if (null == mCallback) {
			return;
		}
		
		if (status == 3) {
			mCallback.onFinish();
		}

		if (status == 4) {
			mCallback.onStop();
		}

		if (status == 2) {
			mCallback.onStart();
		}
	}
	
	public void setCallback(ActionCallback callback) {
		this.mCallback = callback;
	}
	
	public void setService(ContentLookup service) {
		mService = service;
	}
	
	/**
	 * For each id whose entry has a non-empty content id, the subclass gets onItemUpdated first
	 * and the callback then gets onItemReady; a failed lookup skips only that id and the loop
	 * continues.
	 */
	@Override
	public final void onItemsAdded(int[] cids) {
		if (null != mService) {
			for (int applicationId : cids) {
				try {
					DownloadEntry downloadItem = mService.findContent(applicationId);
					if (!TextUtils.isEmpty(downloadItem.contentId)) {
						onItemUpdated(downloadItem.contentId, downloadItem.author, downloadItem.title);
						if (null != mCallback) {
							mCallback.onItemReady(downloadItem.contentId);
						}
					}
				} catch (MappingException e) {
					// ignored
				}
			}
		}
	}

	/**
	 * Unlike the other item handlers this one is not final. It resolves each value with
	 * findContentByIndex rather than findContent.
	 */
	@Override
	public void onItemsRemoved(int[] cids) {
		if (null != mService) {
			for (int applicationId : cids) {
				try {
					DownloadEntry downloadItem = mService.findContentByIndex(applicationId);
					if (!TextUtils.isEmpty(downloadItem.contentId)) {
						onItemAdded(downloadItem.contentId, downloadItem.author, downloadItem.title);
					}
				} catch (MappingException e) {
					// ignored
				}
			}
		}
	}
	
}
