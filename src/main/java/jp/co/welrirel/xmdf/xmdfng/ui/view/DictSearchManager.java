/*
 * A layout view that builds the list of dictionaries a user can search, remembers the chosen entry
 * in shared preferences, and shows results in a SearchResultView child that it creates on first
 * use. loadLabels finds dictionary content and keeps only the files that exist and pass the
 * search-all check. It fills the parallel labels and dictEntries arrays, with quick search at slot
 * 0, all dictionaries at slot 1 and single dictionaries from slot 2. getPalette builds a
 * DictionaryPalet from those labels, and a click there stores the index and id. requestSearch then
 * searches the selected entry, and the back button or a configuration change returns control to
 * the palette or content.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

import jp.co.welrirel.android.xmdf.SearchListView;
import jp.co.welrirel.android.xmdf.app.XmdfAppManager;
import jp.co.welrirel.android.xmdf.app.XmdfDictBase;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;
import jp.co.welrirel.xmdf.xmdfng.XmdfUIActivity;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.DictionaryPalet;
import jp.co.welrirel.xmdf.xmdfng.util.ActivityCallbacks;
import app.viewer.callback.BrightnessRestorable;
import app.viewer.callback.ContentEventListener;
import app.viewer.callback.DictionaryPaletListener;
import app.viewer.callback.PaletEventListener;
import app.viewer.error.ViewerException;

/**
 * Runs the dictionary search inside this layout and connects the palette, the result view and the
 * outer palette listener.
 */
public class DictSearchManager extends LinearLayout implements BrightnessRestorable {

    /**
     * Saved as the selection when the quick search entry is picked; loadLabels keeps slot 0
     * selected only when the saved id equals this value.
     */
    private static final String QUICK_SEARCH_BOX_KEY = "QuickSearchBox";
    /**
     * Id of the all-dictionaries entry, saved like any other id when that entry is clicked.
     */
    private static final String ALL_DICTIONARY_KEY = "AllDictionary";
    private static final String SELECT_DICTIONARY_KEY = "SelectDictionary";

    /**
     * Shared by all instances; the result view is added with it so that it fills this layout.
     */
    private static LayoutParams MATCH_PARENT_PARAMS = new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    //QuickSearchBox(クイック検索ボックス)
    public static final int INDEX_QUICK_SEARCH = 0;
    //All Dictionary(すべての辞書)
    public static final int INDEX_ALL_DICTIONARY = 1;
    //個別辞書の先頭アイテムのIndex
    private static final int INDEX_FIRST_DICTIONARY = 2;

    public interface DictSearchAware {
        void setDictSearchListener(DictSearchListener listener);
    }
    /**
     * Implemented by dictSearchListener below and handed out through getOnRequestSearchListener.
     */
    public interface DictSearchListener {
        boolean isDictionaryReady();
        boolean isSearchShown();
        boolean dispatchKeyEvent(KeyEvent event);
        void requestSearch(String text);
    }
    /**
     * One row of the dictionary list; titles holds file paths and subtitles holds content titles,
     * one element each for a single dictionary and the full arrays for the quick search and
     * all-dictionaries rows.
     */
    private static class DictionaryEntry {
        private String id;
        private String[] titles = null;
        private String[] subtitles = null;
        private String label;

        /**
         * 選択した辞書項目の情報を格納.
         *
         * @param String id
         * @param String[] titles
         * @param String[] subtitles
         * @param String label         */
        public DictionaryEntry(String id, String[] titles, String[] subtitles, String label) {
            this.id = id;
            this.titles = titles;
            this.subtitles = subtitles;
            this.label = label;
        }

        public String getId() {
            return this.id;
        }

        public String getLabel() {
            return this.label;
        }

        public String[] getSubtitles() {
            return this.subtitles;
        }

        public String[] getTitles() {
            return this.titles;
        }
    }

    private ActivityCallbacks.Callback callbackHandle;

    private PaletEventListener paletEventListener = null;
    private DictionaryPaletListener dictionaryModeListener = null;
    private DictionaryEntry[] dictEntries = null;
    private int selectedIndex = 0;
    private SharedPreferences prefs = null;
    private String[] labels = null;

    private ContentEventListener contentEventListener = null;
    /**
     * The palette calls this when a list item is clicked: it records the index, saves that entry's
     * id and returns the id, so clicking slot 1 saves "AllDictionary".
     */
    private DictionaryPalet.ItemTextProvider itemTextProvider = new DictionaryPalet.ItemTextProvider() {
        @Override
        public String getItemText(final int index) {
            selectedIndex = index;
            String id = dictEntries[selectedIndex].getId();
            saveSelection(id);
            return id;
        }
    };
    private DictSearchListener dictSearchListener = new DictSearchListener() {
        @Override
        public void requestSearch(String searchText) {
            try {
                // Paired with callbackHandle.onFinish in the back button listener.
                callbackHandle.onStart();

                // A search can arrive before any palette was built, so the list is loaded here if
                // needed.
                if (dictEntries == null) {
                    loadLabels();
                }

                // The result view is built once on the first search and reused after that. The
                // context must be an XmdfUIActivity because of the cast.
                if (searchResultView == null) {
                    setContentEventListener((XmdfUIActivity) getContext());
                    searchResultView = new SearchResultView(
                            getContext(), exceptionListener, outOfMemoryListener);
                    searchResultView.setBackClickListener(backClickListener);
                    searchResultView.setContentEventListener(contentEventListener);
                    addView(searchResultView, MATCH_PARENT_PARAMS);
                }

                searchResultView.requestFocusFromTouch();
                // The state is cleared before the new dictionary set is applied and the search
                // runs.
                searchResultView.resetState();
                // Slot 0 or 1 passes the full title arrays, so every listed dictionary is
                // searched; slot 2 and above passes a single dictionary.
                searchResultView.setDictionary(
                        dictEntries[selectedIndex].getTitles(),
                        dictEntries[selectedIndex].getSubtitles(),
                        dictEntries[selectedIndex].getLabel());
                searchResultView.runSearch(searchText);
            } catch (OutOfMemoryError err) {
                // An out-of-memory error during setup or search is reported the same way as one
                // raised later by the result view.
                notifyException(new ViewerException(76426, err));
            }
        }

        @Override
        public boolean isSearchShown() {
            return DictSearchManager.this.isSearchShown();
        }

        @Override
        public boolean isDictionaryReady() {
            if (dictEntries == null) {
                loadLabels();
            }
            // Only slot 0 (quick search) counts as not ready; slot 1 or any single dictionary
            // returns true.
            return 1 <= selectedIndex;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Key events reach the result view only after a first search has created it.
            if (null != searchResultView) {
                return searchResultView.dispatchKeyEvent(event);
            }
            return false;
        }
    };
    /**
     * Handed to the result view so that its errors reach notifyException.
     */
    private XmdfUIBase.OnXmdfExceptionListener exceptionListener = new XmdfUIBase.OnXmdfExceptionListener() {
        // 例外発生時
        @Override
        public void onXmdfException(Exception ex) {
            notifyException(ex);
        }
    };
    private XmdfUIBase.OnOutOfMemoryErrorListener outOfMemoryListener = new XmdfUIBase.OnOutOfMemoryErrorListener() {
        @Override
        public void OnOutOfMemoryError(OutOfMemoryError err) {
            notifyException(new ViewerException(76426, err));
        }
    };
    private SearchResultView searchResultView;
    private DictionaryPalet dictionaryPalet;

    public DictSearchManager(Context context) {
        super(context);
        init();
    }

    public DictSearchManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Runs once; later calls return the cached labels. It also fills dictEntries and restores
     * selectedIndex. With two searchable dictionaries both arrays get 4 slots: 0 quick search, 1
     * all dictionaries, 2 and 3 the dictionaries.
     */
    private String[] loadLabels() {
        if (null != labels) {
            return labels;
        }
        String id, title, subtitle;
        String[] titles = null;
        String[] subtitles = null;
        ArrayList<ContentItem> tmpContentList;
        SearchListView cachedLv = null;
        ContentItem items[] = ContentQueries.getContentsByMimeType(getContext(),
                "application/x-sharp-xmdf-dict");

        // Read before the scan so that a listed dictionary whose id matches can become the
        // selection.
        String savedId = readSelection();
        if (items.length > 0) {
            try {
                // The XMDF engine is started only for the searchability scan and is torn down in
                // the finally block.
                XmdfAppManager.initializeAll(4194304,
                        DeviceDisplayUtil.getModelLimitIndex(getContext()));

                cachedLv = new SearchListView();

                tmpContentList = filterSearchable(cachedLv, items);

                titles = new String[tmpContentList.size()];
                subtitles = new String[tmpContentList.size()];

                if (0 < tmpContentList.size()) {
                    labels = new String[tmpContentList.size() + 2];//すべての辞書＋クイック検索ボックス分
                    dictEntries = new DictionaryEntry[tmpContentList.size() + 2];//すべての辞書＋クイック検索ボックス分

                    // 辞書一覧情報取得
                    for (int i = 0; i < tmpContentList.size(); i++) {
                        id = tmpContentList.get(i).getContentId();
                        // The "title" stored for each dictionary is its file path, found through a
                        // second content lookup.
                        title = ContentQueries.getContent(getContext(), id).getFilePath();
                        subtitle = tmpContentList.get(i).getTitle();

                        // Items whose content title is null get no label or entry.
                        if (null != subtitle) {
                            titles[i] = title;
                            subtitles[i] = subtitle;

                            dictEntries[INDEX_FIRST_DICTIONARY + i] =
                                    new DictionaryEntry(id, new String[]{title}, new String[]{subtitle}, subtitle);
                            labels[INDEX_FIRST_DICTIONARY + i] = subtitle;

                            if (null != id && id.equals(savedId)) {
                                selectedIndex = INDEX_FIRST_DICTIONARY + i;
                            }
                        } else {
                            // 必須情報がnullの辞書は一覧に出さない
                            continue;
                        }
                    }
                    // If no dictionary matched the saved id, the selection falls back to all
                    // dictionaries, unless the saved id was quick search. For example, the id of a
                    // removed dictionary becomes slot 1.
                    if (INDEX_QUICK_SEARCH == selectedIndex) {
                        if (null == savedId || !savedId.equals(QUICK_SEARCH_BOX_KEY)) {
                            selectedIndex = INDEX_ALL_DICTIONARY;
                        }
                    }
                    String allDicLabel = getResources().getString(ResourceIds.StringIds.all_dictionaries);
                    dictEntries[INDEX_ALL_DICTIONARY] = new DictionaryEntry(
                            ALL_DICTIONARY_KEY, titles, subtitles, allDicLabel);
                    labels[INDEX_ALL_DICTIONARY] = allDicLabel;
                } else {
                    // Dictionary content exists but none passed the filter, so only the quick
                    // search slot is created.
                    labels = new String[1];//クイック検索ボックスのみ
                    dictEntries = new DictionaryEntry[1];//クイック検索ボックスのみ

                }
            } finally {
                // Runs even when the scan throws, so the list view and the engine are always
                // released.
                if (null != cachedLv) {
                    cachedLv.closeBooks();
                    cachedLv.destroy();
                }
                XmdfAppManager.destroyAll();
            }

        } else {
            // No dictionary content at all: empty arrays and the quick search slot alone.
            titles = new String[0];
            subtitles = new String[0];
            labels = new String[1];//クイック検索ボックスのみ
            dictEntries = new DictionaryEntry[1];//クイック検索ボックスのみ

        }
        //クイック検索ボックスの情報格納
        String quickSearchLabel = getResources().getString(ResourceIds.StringIds.quick_search_box);
        // Quick search also carries the full title arrays, which are empty when no dictionary is
        // listed.
        dictEntries[INDEX_QUICK_SEARCH] = new DictionaryEntry(
                QUICK_SEARCH_BOX_KEY, titles, subtitles, quickSearchLabel);
        labels[INDEX_QUICK_SEARCH] = quickSearchLabel;

        return labels;
    }
    /**
     * 辞書選択情報を保存.
     *
     * @param String id     */
    private void saveSelection(String id) {
        // commit writes synchronously; prefs is set in init, so this needs a constructed instance.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SELECT_DICTIONARY_KEY, id);
        editor.commit();
    }

    /**
     * Returns only the items whose file path is non-null, whose file exists and whose search-all
     * flag is set. An exception from the existence or flag check drops that item and leaves the
     * rest. A null list view or null items yields an empty list.
     */
    private ArrayList<ContentItem> filterSearchable(SearchListView lv, ContentItem[] items) {
        ArrayList<ContentItem> items2 = new ArrayList<ContentItem>();
        if ((null == lv) || (null == items)) {
            return items2;
        }
        for (int i = 0; i < items.length; i++) {
            String id = items[i].getContentId();
            String path = ContentQueries.getContent(getContext(), id).getFilePath();
            try {
                if (null == path) {
                    continue;
                }

                File dictionary = new File(path);
                if (dictionary.exists() && XmdfDictBase.getSearchAllFlag(lv, path)) {
                    items2.add(items[i]);
                }
            } catch (Exception e) {
            }
        }
        return items2;
    }

    /**
     * Called from both constructors; the preference file opens with MODE_MULTI_PROCESS, so other
     * processes using the same name share the saved selection.
     */
    private void init() {
        callbackHandle = ActivityCallbacks.createCallback();
        prefs = getContext().getSharedPreferences(
                "PaletteCofig", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Builds a new palette on each call. The labels come from the cache, and selectedIndex marks
     * the item shown as chosen. The forwarder is registered so that paletEnd can drop the
     * reference.
     */
    private void setupPalet() {
        dictionaryPalet = new DictionaryPalet(getContext());
        dictionaryPalet.setOnListItemClickListener(itemTextProvider);
        String[] labels = loadLabels();
        dictionaryPalet.setListItem(labels, selectedIndex);
        dictionaryPalet.setPaletEventListener(paletEventForwarder);
        dictionaryPalet.setDictionaryModeViewListener(dictionaryModeListener);
    }

    /**
     * 辞書選択情報を取得.
     *
     * @return String id
     */
    private String readSelection() {
        String id = null;
        id = prefs.getString(SELECT_DICTIONARY_KEY, null);
        return id;
    }

    /**
     * With no palette listener the exception is rethrown unchecked, keeping its cause and stack
     * trace. Otherwise it is wrapped with code 0 and passed on.
     */
    private void notifyException(Exception ex) {
        if (null == paletEventListener) {
            RuntimeException re = new RuntimeException();
            re.initCause(ex);
            re.setStackTrace(ex.getStackTrace());
            throw re;
        }
        ViewerException vx = new ViewerException(
                0, ex);
        paletEventListener.onPaletException(vx);
    }

    /**
     * Fades the results out. If the palette is still open it gets the current search text and is
     * shown again; if not, control goes back to the content view.
     */
    private View.OnClickListener backClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchResultView.startFadeAnimation();
                    if (dictionaryPalet != null) {
                        String searchText = searchResultView.getSearchText();
                        dictionaryPalet.setSelectText(searchText);
                        dictionaryPalet.showWithEffect();
                        dictionaryPalet.setVisiblePalette(true);
                    } else if (paletEventListener != null) {
                        paletEventListener.endAnyCharSelect();
                        paletEventListener.showBookMarkIcon();
                        contentEventListener.requestFocusToContentView();
                    }
                    // Balances the onStart call made when the search began.
                    callbackHandle.onFinish();
                }
            };

    /**
     * Looks up paletEventListener on every call, so a listener set later still receives events.
     * paletEnd also clears dictionaryPalet, which sends the back button down the content path.
     */
    public PaletEventListener paletEventForwarder = new PaletEventListener() {
        @Override
        public void endAnyCharSelect() {
            if (null != paletEventListener) {
                paletEventListener.endAnyCharSelect();
            }
        }

        @Override
        public void endSearchBodyEvent() {
            if (null != paletEventListener) {
                paletEventListener.endSearchBodyEvent();
            }
        }

        @Override
        public void onPaletException(Exception ex) {
            if (null != paletEventListener) {
                paletEventListener.onPaletException(ex);
            }
        }

        @Override
        public void paletEnd(View palet) {
            if (null != paletEventListener) {
                paletEventListener.paletEnd(palet);
            }
            dictionaryPalet = null;
        }

        @Override
        public void showBookMarkIcon() {
            if (null != paletEventListener) {
                paletEventListener.showBookMarkIcon();
            }
        }
    };

    public DictSearchListener getOnRequestSearchListener() {
        return dictSearchListener;
    }

    /**
     * Each call replaces the previous palette reference with a newly built one.
     */
    public DictionaryPalet getPalette() {
        setupPalet();

        return dictionaryPalet;
    }

    @Override
    public void restoreBrightness() {

    }

    /**
     * Unregisters the activity callbacks and clears the handle; the result view is released but
     * kept as a child.
     */
    public void release() {
        if (null != searchResultView) {
            searchResultView.release();
        }
        ActivityCallbacks.unregisterCallback(callbackHandle);
        callbackHandle = null;
    }

    /**
     * Also passed to an existing result view, so a late call still takes effect.
     */
    public void setContentEventListener(ContentEventListener contentEventListener) {
        this.contentEventListener = contentEventListener;
        if (null != searchResultView) {
            searchResultView.setContentEventListener(contentEventListener);
        }
    }

    public void setDictionaryModeViewListener(DictionaryPaletListener dictionaryPaletListener) {
        this.dictionaryModeListener = dictionaryPaletListener;
        if (dictionaryPalet != null) {
            dictionaryPalet.setDictionaryModeViewListener(dictionaryPaletListener);
        }
    }

    /**
     * Stored for the forwarder and notifyException; an existing palette receives this listener
     * directly.
     */
    public void setPaletEventListener(PaletEventListener paletEventListener) {
        this.paletEventListener = paletEventListener;
        if (dictionaryPalet != null) {
            dictionaryPalet.setPaletEventListener(paletEventListener);
        }
    }

    public boolean isSearchShown() {
        return searchResultView != null && searchResultView.isShown();
    }

    /**
     * An open palette gets its search text and selection synced and the new configuration applied,
     * then it is shown again. The result view is always discarded, and its text goes into the
     * palette if it was visible. The next search rebuilds it.
     */
    public void handleConfigurationChanged(Configuration newConfig) {
        if (dictionaryPalet != null) {
            dictionaryPalet.setTextSearchEditTextOnConfigurationChanged();
            dictionaryPalet.syncSearchText();
            dictionaryPalet.setSelectionSearchEditTextOnConfigurationChanged();
            dictionaryPalet.applyConfiguration(newConfig);
            dictionaryPalet.show();
            dictionaryPalet.setVisiblePalette(true);
        }
        if (dictionaryPalet == null && searchResultView != null) {
            // Needs paletEventListener to be set whenever a result view exists without a palette.
            paletEventListener.endAnyCharSelect();
        }
        if (searchResultView != null) {
            if (searchResultView.isShown()) {
                searchResultView.setSearchEditTextOnConfigurationChanged();
                if (dictionaryPalet != null) {
                    dictionaryPalet.setSelectText(searchResultView.getSearchText());
                }
            }
            searchResultView.setVisibility(GONE);
            searchResultView.release();
            removeView(searchResultView);
            searchResultView = null;
        }

    }
}
