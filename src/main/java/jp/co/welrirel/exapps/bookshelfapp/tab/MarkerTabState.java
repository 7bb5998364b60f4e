/*
 * Holds the marker tab's cached bookmark entries and feeds them to the list shown under that tab.
 * loadCountForLayer fills bookmarkItems from ContentQueries on layer 1, but only when the cache is
 * empty or a refresh is forced, and returns its length. onPositionChanged then hands that same
 * array to the shared adapter and restores the scroll offset, so it has to follow a load. adapter,
 * listView, tabView and top are inherited, and until adapter and listView are set no data is read.
 */
package jp.co.welrirel.exapps.bookshelfapp.tab;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import app.log.Logger;
import jp.co.welrirel.bsfw.cmc.dbaccess.CancelSignal;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.exapps.bookshelfapp.BookShelfApp;
import jp.co.welrirel.util.ResourceIds;

/**
 * マーカータブの状態を保持するクラスです。
 */
public class MarkerTabState extends AbsTabState {
    private static final String LOG_TAG = "MarkerTabState";
    /**
     * Passed to addTabItem so the tab view can tell this tab's button apart from the others.
     */
    public static final int MARKER_TAB_ID = 2;
    // [bookmark entries]
    public BookShelfApp.BookEntry[] bookmarkItems;

    @Override
    public void addButton(Context context, View.OnClickListener listener) {

        // Without a tab view there is nowhere to put the button, so a call made before the view is
        // attached adds nothing.
        if (tabView == null) {
            return;
        }
        Button btn = new Button(context);
        btn.setOnClickListener(listener);
        btn.setBackgroundResource(ResourceIds.DrawableIds.markerTabBackground);
        tabView.addTabItem(btn, MARKER_TAB_ID);
    }

    @Override
    public int loadCount(Context context, int layer, String key, boolean forceRefresh) {
        return loadCountForLayer(context, layer, key, forceRefresh, null);
    }

    /**
     * マーカータブの状態を最新の状態にしてリスト項目数を返します。
     * 
     * @param context コンテキスト
     * @param layer タブリストのレイヤ
     * @param key キーワード条件
     * @param forceRefresh リフレッシュするかどうか
     * @param cancelSignal キャンセルオブジェクト
     * @return リスト項目数
     */
    @Override
    public int loadCountForLayer(Context context, int layer, String key,
            boolean forceRefresh, CancelSignal cancelSignal) {

        int len = 0;
        Logger.logInfo(LOG_TAG, "Marker:layer:", layer, ",condition", key);
        // view が設定されていない場合は
        // データを読み込まない
        if (adapter != null && listView != null) {
            // Only layer 1 queries. Any other layer keeps the current cache and still reports its
            // length, e.g. layer 2 with 5 cached entries returns 5.
            if (layer == 1) {
                // ブランクの状態か、再表示の場合のみ読み込む
                if (bookmarkItems == null || forceRefresh) {
                    Logger.logInfo(LOG_TAG, "getAllBookmarkMarkerList");
                    // Cleared before the query, so if the query fails the cache stays null and the
                    // next call loads again rather than keeping stale entries.
                    bookmarkItems = null;
                    ContentItem[] items = ContentQueries.loadBookmarkedItems(context, 1, cancelSignal);
                    Logger.logInfo(LOG_TAG, "getAllBookmarkMarkerList count:",
                            (items != null) ? items.length : "null");
                    bookmarkItems = toBookShelfItems(items);
                }
            }

            if (bookmarkItems != null) {
                len = bookmarkItems.length;
            }
        }

        // Stays 0 when adapter or listView is unset, even if bookmarkItems is already filled.
        return len;

    }

    @Override
    public void onPositionChanged(int layer, int position) {
        Logger.logInfo(LOG_TAG, "position:", position, ",mTop",
                this.top);
        // Uses whatever the last load left in bookmarkItems; layer is not checked here.
        adapter.setItems(bookmarkItems);
        adapter.notifyItemsChanged();
        // While the adapter is busy it is not re-attached; only its items are replaced and
        // notified.
        if (!adapter.busy) {
            listView.setAdapter(adapter);
        }
        // Puts the row at position this.top pixels below the list's top edge.
        listView.setSelectionFromTop(position, this.top);
    }

}
