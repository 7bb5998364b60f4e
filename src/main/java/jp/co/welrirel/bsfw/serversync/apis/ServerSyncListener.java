package jp.co.welrirel.bsfw.serversync.apis;

/**
 *	listener interface of data synchronization
 *
 */
public interface ServerSyncListener {

	/**
	 * synchronizing started
	 */
	public void onStart2();

	/**
	 * synchronizing stopped
	 */
	public void onStop2();

	/**
	 * canceled
	 */
	public void onCancel();

	/**
	 * progress of download.
	 * 
	 */
	public void onProgress(int index, int status);

	/**
	 * synchronizing reset
	 */
	public void onReset();

	/**
	 * download paused
	 */
	public void onPaused(int applicationID, int status);
	
	/**
	 * action state changed
	 *
	 * @param status The status of synchronizing.
	 */
	public void onAction(int status);

	/**
	 * sync content finished
	 */
	public void onFinish();

	/**
	 * changes state of process
	 * 
	 * @param state The status of synchronizing.
	 */
	public void onStateChanged(int state);
	

	/**
	 * Reports a failure with its error code.
	 */
	public void onError(final int errorCode);

	/**
	 * sync item added
	 */
	public void onItemsAdded(int[] applicationID);

	/**
	 * sync item remove
	 */
	public void onItemRemoved(String deviceWorkId);

	/**
	 * sync item removed
	 */
	public void onItemsRemoved(int[] applicationID);

	/**
	 * An item is ready, identified by its device work id.
	 */
	public void onItemReady(String deviceWorkId);

	/**
	 * Processing of the item identified by its device work id has finished.
	 */
	public void onItemDone(String deviceWorkId);

}
