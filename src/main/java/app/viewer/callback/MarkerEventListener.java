/*
 * Adds and removes bookmark markers, either of which may throw any checked exception, and counts
 * them.
 */
package app.viewer.callback;

import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;

public interface MarkerEventListener {
	public abstract boolean onMarkerAdd(BookmarkInfo info) throws Exception;
	public abstract void onMarkerRemove(BookmarkInfo info) throws Exception;
	public abstract int getMarkerCount();
}
