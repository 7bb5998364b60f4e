/*
 * Extends PaletListener with marker queries and settings; a MarkerEventListener is attached
 * through setMarkerEventListener, and setMarkColor takes an int color.
 */
package app.viewer.callback;

import jp.co.welrirel.android.xmdf.XmdfMarkInfo;

public interface MarkerPalet extends PaletListener {
	public abstract void setMarkerEventListener(MarkerEventListener listener);
	public abstract boolean isMarkerVisible();
	public abstract boolean isMarkerEnabled();
	public abstract boolean hasMarkers();
	public abstract boolean containsMarker(XmdfMarkInfo markObject);
	public abstract boolean isMarkerMode();
	public abstract void setMarkColor(int color);
}
