/*
 * What a navigation palette asks of the page view: page count, current rate, table labels and
 * list, binding and weight values, step, edge and table jumps, rate jumps, link text, and
 * completion signalled through FinishedCallback.
 */
package app.viewer.callback;

import java.util.ArrayList;

import app.viewer.error.ViewerException;
import callback.SettingChangeListener;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.NaviPalet;

public interface NaviPaletController {
    public abstract void setSettingChangeListener(SettingChangeListener listener);
    public abstract void naviActivated(NaviPalet palet);
    public abstract void setNaviListener(NaviListener listener);
    public abstract int getMaxPage();
    public abstract int getCurrentRate();
    public abstract String getLabel(int table);
    /**
     * Throws the checked ViewerException, so callers must catch or declare it.
     */
    public abstract ArrayList<String> getTableList() throws ViewerException;
    public abstract int getBindind();
    public abstract int getWeight();
    /**
     * movePrev and moveNext report success as booleans and declare no checked exceptions, while
     * moveTop and moveEnd return nothing and may throw ViewerException.
     */
    public abstract boolean movePrev();
    public abstract boolean moveNext();
    public abstract void moveTop() throws ViewerException;
    public abstract void moveEnd() throws ViewerException;
    public abstract boolean jumpTable(int index) throws ViewerException;
	public abstract boolean jumpToNextTopPage() throws ViewerException;
	public abstract boolean jumpToPrevEndPage() throws ViewerException;
	public abstract void setNaviMoveCompleteListener(PageMoveListener listener);
	public abstract void jumpByRate(int rate) throws ViewerException;
	public abstract String getLinkString(int position) throws ViewerException;
	public abstract void naviFinished(FinishedCallback listener)
			throws ViewerException;
}
