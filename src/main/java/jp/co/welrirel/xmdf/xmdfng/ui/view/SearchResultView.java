/*
 * Builds a vertical layout: a bar with a back button and a one-line word field, a label naming the
 * dictionaries, and a list filling the rest. setDictionary must run before runSearch for the
 * search to cover any files, since the files array starts empty. runSearch writes the word into
 * the field, asks the runtime's SearchListView for up to MAX_HITS entries across those files, and
 * lists each hit's result string, or a single no-result line. The SearchListView is created on the
 * first search, reused afterwards and freed only by release. Runtime failures go to the two
 * listeners given at construction, not to the caller.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.viewer.callback.ContentEventListener;
import jp.co.welrirel.android.xmdf.SearchAllListInfo;
import jp.co.welrirel.android.xmdf.SearchListView;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.co.welrirel.util.R;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.EffectAnimations;
import jp.co.welrirel.xmdf.xmdfng.util.DialogUtil;

/**
 * The result of a dictionary search: the word (editable), the dictionary's name and the entries
 * that the XMDF runtime's search (SearchListView.searchAll) finds in the chosen dictionaries.
 * The back button hands the word back to the dictionary palette.
 */
public class SearchResultView extends LinearLayout {

    /** Hits asked of the runtime per search. */
    public static final int MAX_HITS = 100;

    private final XmdfUIBase.OnXmdfExceptionListener exceptionListener;
    private final XmdfUIBase.OnOutOfMemoryErrorListener outOfMemoryListener;
    private final Button backButton;
    private final EditText searchEdit;
    private final TextView dictionaryLabel;
    /**
     * Backed by a growable ArrayList so clear and add work, and the ListView refreshes as the
     * adapter changes.
     */
    private final ArrayAdapter<String> results;
    private SearchListView searcher;
    /**
     * Starts empty and is never null: setDictionary always replaces it with an array, possibly an
     * empty one.
     */
    private String[] dictionaries = new String[0];
    private ContentEventListener contentEventListener;

    public SearchResultView(Context context, XmdfUIBase.OnXmdfExceptionListener exceptionListener,
            XmdfUIBase.OnOutOfMemoryErrorListener outOfMemoryListener) {
        super(context);
        this.exceptionListener = exceptionListener;
        this.outOfMemoryListener = outOfMemoryListener;
        setOrientation(VERTICAL);

        LinearLayout bar = new LinearLayout(context);
        backButton = new Button(context);
        backButton.setText(R.string.search_result_back);
        bar.addView(backButton);
        searchEdit = new EditText(context);
        searchEdit.setSingleLine(true);
        // Zero width with weight 1 lets the field take whatever width of the bar the button
        // leaves.
        bar.addView(searchEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(bar);

        dictionaryLabel = new TextView(context);
        addView(dictionaryLabel);

        ListView list = new ListView(context);
        results = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(results);
        // Zero height with weight 1, so the list fills the height left under the bar and the
        // label.
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public void setBackClickListener(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    public void setContentEventListener(ContentEventListener listener) {
        this.contentEventListener = listener;
    }

    /** The dictionaries to search (their files) and the name shown for them. */
    public void setDictionary(String[] titles, String[] subtitles, String label) {
        // Null titles and null entries are skipped. For example, {a, null, b} becomes {a, b}, and
        // a null array becomes an empty one.
        ArrayList<String> files = new ArrayList<String>();
        if (titles != null) {
            for (String title : titles) {
                if (title != null) {
                    files.add(title);
                }
            }
        }
        dictionaries = files.toArray(new String[files.size()]);
        dictionaryLabel.setText(label);
    }

    public void resetState() {
        // Also makes the view visible again after startFadeAnimation set it GONE.
        results.clear();
        searchEdit.setText("");
        setVisibility(View.VISIBLE);
    }

    /** Searches the word in the dictionaries and lists the entries found. */
    public void runSearch(String text) {
        searchEdit.setText(text);
        results.clear();
        try {
            // Made once and reused. release destroys it and sets it to null, so the next search
            // makes a fresh one.
            if (searcher == null) {
                searcher = new SearchListView();
            }
            // The two flags name which settings this call applies from its arguments: the
            // dictionaries array and the MAX_HITS count. The other setting arguments are passed
            // empty.
            searcher.setSearchDisplaySetting(
                    SearchListView.SETTING_SA_CONTENTS_NAMES | SearchListView.SETTING_SA_SEARCH_MAX_COUNT,
                    null, null, null, null, null, 0, MAX_HITS, dictionaries, false);
            SearchAllListInfo info = searcher.searchAll(false, text, 0, 0, 0, 0,
                    SearchListView.XE_SA_OUT_TYPE_DATA, false);
            // A null info counts as no hit, so the no-result line below still shows. Hits are read
            // by index from 0 to hitCount - 1.
            int hits = info == null ? 0 : info.getHitCount();
            for (int i = 0; i < hits; i++) {
                results.add(info.getHitDataResultString(i));
            }
            if (hits == 0) {
                results.add(getContext().getString(R.string.search_result_none));
            }
        } catch (OutOfMemoryError e) {
            if (outOfMemoryListener != null) {
                outOfMemoryListener.OnOutOfMemoryError(e);
            }
        } catch (Exception e) {
            if (exceptionListener != null) {
                exceptionListener.onXmdfException(e);
            }
        }
    }

    public String getSearchText() {
        return searchEdit.getText().toString();
    }

    /** The view goes away with a fade (back to the palette). */
    public void startFadeAnimation() {
        // The keyboard is hidden before the view goes. The view is set GONE right after the fade
        // starts, and resetState makes it visible again.
        DialogUtil.hideKeyboard(searchEdit);
        EffectAnimations.fadeOut(this);
        setVisibility(View.GONE);
    }

    /** Before the view is rebuilt for a new orientation: the keyboard goes, the word stays. */
    public void setSearchEditTextOnConfigurationChanged() {
        DialogUtil.hideKeyboard(searchEdit);
    }

    public void release() {
        if (searcher != null) {
            try {
                searcher.destroy();
            } catch (RuntimeException e) {
                // the runtime's search is gone either way
            }
            // Set to null whether or not destroy threw, so calling release twice is harmless and
            // the next runSearch builds a new searcher.
            searcher = null;
        }
    }
}
