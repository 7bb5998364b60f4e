/*
 * Single setter through which a component is told whether to show the call button.
 */
package app.viewer.callback;

public interface CallButtonListener {
	public abstract void setShowCallButton(boolean isShows);
}
