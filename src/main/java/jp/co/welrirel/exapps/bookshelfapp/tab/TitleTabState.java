/*
 * Drives the title tab's two-layer list. Layer 1 is a cached list of all titles, reloaded only
 * when it is empty or forceRefresh is true. Layer 2 lists the contents matching the key chosen on
 * layer 1 and is queried on every call. Both methods skip their work until adapter and listView
 * are set. onPositionChanged puts the chosen layer's array into the adapter, restores the scroll
 * offset, and drops seriesItems once shown, so each series display needs its own load first.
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
 * タイトルタブの状態を保持するクラスです。
 * 
 */
public class TitleTabState extends AbsTabState {
    private static final String LOG_TAG = "TitleTabState";
    /**
     * タブのID
     */
    public static final int TITLE_TAB_ID = 0;

    public int seriesIndex;

    // [title Books]
    public BookShelfApp.BookEntry[] titleItems;
    // [series Books]
    public BookShelfApp.BookEntry[] seriesItems;

    @Override
    public void addButton(Context context, View.OnClickListener listener) {
        // A call made before tabView is attached adds no button.
        if (tabView == null) {
            return;
        }
        Button btn = new Button(context);
        btn.setOnClickListener(listener);
        btn.setBackgroundResource(ResourceIds.DrawableIds.titleTabBackground);
        tabView.addTabItem(btn, TITLE_TAB_ID);
    }

    @Override
    public int loadCount(Context context, int layer, String key, boolean forceRefresh) {
        return loadCountForLayer(context, layer, key, forceRefresh, null);
    }

    /**
     * タイトルタブの状態を最新の状態にして返します。 レイヤ 1: タイトルタブ(層タブ)
     * レイヤ2: シリーズタブ
     * 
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
        Logger.logInfo(LOG_TAG, "title:layer:", layer, ",condition", key);
        // view が設定されていない場合は
        // データを読み込まない
        if (adapter != null && listView != null) {
            if (layer == 1) {
                // タイトルタブからのリストを選択
                // ブランクの状態か、再表示の場合のみ読み込む
                if (titleItems == null || forceRefresh) {
                    // Cleared before the query so a failed load leaves null, which forces a reload
                    // on the next call.
                    titleItems = null;
                    ContentItem[] items = ContentQueries.getContentsList(context, -1, cancelSignal);
                    Logger.logInfo(LOG_TAG, "getTitleBookList count:",
                            (items != null) ? items.length : "null");
                    titleItems = toBookShelfItems(items);
                }

                // Counts the cached titles even when no reload happened this call.
                if (titleItems != null) {
                    len = titleItems.length;
                }
            } else if (layer == 2) {
                // シリーズタブからのリストを選択
                // シリーズタブはクリアする
                seriesItems = null;
                // シリーズのコンテンツをエントリにセット
                ContentItem[] items = ContentQueries.getContentsByKey(context, key);
                Logger.logInfo(LOG_TAG, " getSeriesBookList count:",
                        (items != null) ? items.length : "null");
                seriesItems = toBookShelfItems(items);
                // A null conversion result keeps the count at 0. Layers other than 1 and 2 also
                // return 0.
                if (seriesItems != null) {
                    len = seriesItems.length;
                }
            }
        }
        return len;

    }



    @Override
    public void onPositionChanged(int layer, int position) {
        Logger.logInfo(LOG_TAG, "position:", position, ",mTop",
                this.top);
        // With no adapter or list view, nothing is shown and the scroll offset is not applied.
        if (adapter != null && listView != null) {
            if (layer == 1) {
                // タイトルタブからのリストを選択
                adapter.setItems(titleItems);
                adapter.notifyItemsChanged();
                // The title layer also waits out a refreshing adapter before re-attaching it; the
                // series layer checks busy only.
                if (!(adapter.busy || adapter.refreshing)) {
                    listView.setAdapter(adapter);
                }
            } else if (layer == 2) {
                adapter.setItems(seriesItems);
                adapter.notifyItemsChanged();
                if (!(adapter.busy)) {
                    listView.setAdapter(adapter);
                }
                // Discarded after display, so seriesItems is null until the next layer-2 load.
                seriesItems = null;
            }
            // Runs for any layer value; for a layer other than 1 or 2 only the scroll offset
            // changes.
            listView.setSelectionFromTop(position, this.top);
        }
    }
}
