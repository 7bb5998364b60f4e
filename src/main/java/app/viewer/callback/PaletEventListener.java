/*
 * Palette-side events: search end, palette end for a view, exceptions, the bookmark icon and the
 * end of char-select.
 */
package app.viewer.callback;

import android.view.View;

public interface PaletEventListener {
	public abstract void endSearchBodyEvent();
	public abstract void paletEnd(View view);
	public abstract void onPaletException(Exception e);
	public abstract void showBookMarkIcon();
	public abstract void endAnyCharSelect();
}
