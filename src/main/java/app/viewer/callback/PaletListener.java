/*
 * Base palette interface extended by DictionaryPaletListener and MarkerPalet; setIXELoupe takes a
 * BitmapListener and returns a loupe listener.
 */
package app.viewer.callback;

import jp.co.welrirel.xmdf.xmdfng.ui.palet.LoupeView;

public interface PaletListener {
	public abstract void removeCharSelDecideViewAndChangePoint();
	public abstract LoupeView.LoupeListener setIXELoupe(BitmapListener listener);
	public abstract void setISelectPaletteListener(SelectPaletListener listener);
	public abstract void setPaletShowNowListener(boolean isFinish);
	public abstract boolean clearMode();
}
