/*
 * Single no-argument refresh callback.
 */
package app.viewer.callback;

public interface RefreshListener {
	public abstract void refresh();
}
