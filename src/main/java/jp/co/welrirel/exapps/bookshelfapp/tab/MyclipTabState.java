/*
 * Holds the my-clip tab's cached entries and shows them in the list under that tab.
 * loadCountForLayer fills clipItems through ContentQueries.getItemsByMode on layer 1, only when
 * nothing is cached yet or forceRefresh is true, and returns the entry count. onPositionChanged
 * reads that cache, so a load has to come first. Until adapter and listView are set, the count
 * stays 0 and nothing is queried.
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
 * マイクリップタブの状態を保持するクラスです。
 */
public class MyclipTabState extends AbsTabState {
    private static final String LOG_TAG = "MyclipTabState";
    /**
     * The id this tab's button is registered under in the tab view.
     */
    public static final int MYCLIP_TAB_ID = 3;
    // [myClip entries]
    public BookShelfApp.BookEntry[] clipItems;

    @Override
    public void addButton(Context context, View.OnClickListener listener) {
        // A call made before tabView is attached adds no button.
        if (tabView == null) {
            return;
        }
        Button btn = new Button(context);
        btn.setOnClickListener(listener);
        btn.setBackgroundResource(ResourceIds.DrawableIds.myclipTabBackground);
        tabView.addTabItem(btn, MyclipTabState.MYCLIP_TAB_ID);
    }

    @Override
    public int loadCount(Context context, int layer, String key, boolean forceRefresh) {
        return loadCountForLayer(context, layer, key, forceRefresh, null);
    }

    /**
     * マイクリップタブの状態を最新の状態にして返します。 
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
        Logger.logInfo(LOG_TAG, "Myclip:layer:", layer, ",condition", key);
        // view が設定されていない場合は
        // データを読み込まない
        if (adapter != null && listView != null) {
            // Layers other than 1 skip the query but still return the length of whatever is
            // cached.
            if (layer == 1) {
                // ブランクの状態か、再表示の場合のみ読み込む
                if (clipItems == null || forceRefresh) {
                    Logger.logInfo(LOG_TAG, "getMyClipList");
                    // Nulled first so a failed query leaves an empty cache, which the next call
                    // fills again.
                    clipItems = null;
                    ContentItem[] items = ContentQueries.getItemsByMode(context, 1, cancelSignal);
                    Logger.logInfo(LOG_TAG, " getMyClipList count:",
                            (items != null) ? items.length : "null");
                    // If the conversion returns null, the check below keeps the count at 0.
                    clipItems = toBookShelfItems(items);
                }
            }

            if (clipItems != null) {
                len = clipItems.length;
            }
        }
        // 0 when the views are unset or nothing was loaded.
        return len;

    }

    @Override
    public void onPositionChanged(int layer, int position) {
        Logger.logInfo(LOG_TAG, "position:", position, ",mTop",
                this.top);
        // Shows the entries from the last load whatever layer is passed.
        adapter.setItems(clipItems);
        adapter.notifyItemsChanged();
        // A busy adapter is only given new items and notified, not set on the list again.
        if (!adapter.busy) {
            listView.setAdapter(adapter);
        }

        // Scrolls so that row position sits this.top pixels below the list's top.
        listView.setSelectionFromTop(position, this.top);
    }
}
