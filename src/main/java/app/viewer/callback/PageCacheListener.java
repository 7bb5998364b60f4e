/*
 * Each method takes a boolean named current that selects the cache concerned, covering loaded and
 * enabled flags, clearing and updating.
 */
package app.viewer.callback;

public interface PageCacheListener {
	public abstract boolean isCacheLoaded(boolean current);
	public abstract boolean isCacheEnabled(boolean current);
	public abstract void setCacheLoaded(boolean current);
	public abstract void setCacheEnabled(boolean current);
	public abstract void onCacheClear(boolean current);
	public abstract void onCacheUpdate(boolean current);
}
