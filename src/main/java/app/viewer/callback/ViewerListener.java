/*
 * Adds mode clearing, dismissal, messages, palette visibility, the end of char-select and mark
 * selection to the exception and status pair, without extending ViewerEventListener.
 */
package app.viewer.callback;

import jp.co.welrirel.android.xmdf.XmdfMarkInfo;

public interface ViewerListener {
	public abstract void onException(Exception e);
	public abstract void onStatusChanged(int status);
	public abstract boolean clearMode();
	public abstract void onDismiss();
	public abstract void showMessage(String message);
	public abstract void setVisiblePalette(boolean isPaletViewer);
	public abstract void endAnyCharSelect();
	/**
	 * The mark kind is passed as a byte.
	 */
	public abstract void onMarkSelected(XmdfMarkInfo info,byte kind);

}
