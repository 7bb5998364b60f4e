/*
 * Search panel state queries, dialog and text display, and ending the search.
 */
package app.viewer.callback;

import android.content.Context;
import android.content.DialogInterface;

public interface SearchEffectListener {
    /**
     * State codes run from -1 to 2 and, as interface fields, are implicitly public static final.
     */
    int STATE_NONE = -1;
    int STATE_IDLE = 0;
    int STATE_ACTIVE = 1;
    int STATE_DONE = 2;

    boolean isSearchRunning();

    boolean isSearchVisible();

    boolean isSearchPaused();

    void showSearchDialog(Context context, DialogInterface.OnKeyListener listener);

    void hideSearchPanel();

    void showSearchText(String text);

    void endSearch();

    void setOptionPanelChange();
}
