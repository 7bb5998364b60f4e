/*
 * Drives the "other" tab, whose list has two layers. Layer 1 is a cached list of choices: a
 * favorites entry keyed by the empty string, an unread entry keyed by a single space, then one
 * entry per stored tag keyed by its tag id. Picking a choice makes the caller load layer 2 with
 * that key, and the key decides which query fills bookItems. onPositionChanged shows the list for
 * the given layer and then drops bookItems, so every layer-2 display needs a fresh load first.
 */
package jp.co.welrirel.exapps.bookshelfapp.tab;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import app.log.Logger;
import jp.co.welrirel.bsfw.cmc.dbaccess.CancelSignal;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.dbaccess.TagDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.TagInfo;
import jp.co.welrirel.exapps.bookshelfapp.BookShelfApp;
import jp.co.welrirel.util.ResourceIds;

/**
 * その他タブの状態を保持するクラスです。
 * 
 */
public class OtherTabState extends AbsTabState {
    private static final String LOG_TAG = "OtherTabState";
    /**
     * Key of the favorites entry; layer 2 compares the incoming key against it first.
     */
    public static final String EMPTY_CONDITION = "";
    /** Key of the unread entry, set apart from the favorites entry's empty key */
    private static final String BLANK = " ";
    /**
     * タブのID
     */
    public static final int OTHER_TAB_ID = 4;

    // [tag entries]
    public ArrayList<BookShelfApp.ContentsKeyPair> tagItems;
    // [other books]
    public BookShelfApp.BookEntry[] bookItems;

    @Override
    public void addButton(Context context, View.OnClickListener listener) {
        // A call made before the tab view exists does nothing.
        if (tabView == null) {
            return;
        }
        Button btn = new Button(context);
        btn.setOnClickListener(listener);
        btn.setBackgroundResource(ResourceIds.DrawableIds.otherTabBackground);
        tabView.addTabItem(btn, OTHER_TAB_ID);
    }

    @Override
    public int loadCount(Context context, int layer, String key, boolean forceRefresh) {
        return loadCountForLayer(context, layer, key, forceRefresh, null);
    }

    /**
     * その他タブの状態を最新の状態にして返します。 
     * レイヤ 1: タグ一覧のレイヤ 
     * レイヤ 2: 選択された条件の書籍一覧のレイヤ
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

        int markerCount = 0;
        Logger.logInfo(LOG_TAG, "Other:layer:", layer, ",condition", key);
        // view が設定されていない場合は
        // データを読み込まない
        if (adapter != null && listView != null) {
            if (layer == 1) {
                // ブランクの状態か、再表示の場合のみ読み込む
                if (tagItems == null || forceRefresh) {
                    // A new list is built on each refresh, so a forced reload does not stack a
                    // second copy of the fixed entries and tags.
                    tagItems = new ArrayList<BookShelfApp.ContentsKeyPair>();

                    // 追加項目をListに格納する
                    // お気に入りボタン
                    BookShelfApp.ContentsKeyPair item = new BookShelfApp.ContentsKeyPair();
                    // The two fixed entries always come first, ahead of any tag.
                    item.contentsId = EMPTY_CONDITION;
                    item.folderName = context.getString(ResourceIds.StringIds.favoriteListLabel);
                    tagItems.add(item);
                    // 未読ボタン
                    item = new BookShelfApp.ContentsKeyPair();
                    // A single space keeps the unread key distinct from the favorites key, so
                    // layer 2 can route them apart.
                    item.contentsId = BLANK;
                    item.folderName = context.getString(ResourceIds.StringIds.unreadListLabel);
                    tagItems.add(item);

                    Logger.logInfo(LOG_TAG, "getTagList");
                    TagInfo[] items = TagDao.getAllTags(context, cancelSignal);
                    Logger.logInfo(LOG_TAG, " getTagList count:",
                            (items != null) ? items.length : "null");
                    // タグ一覧を格納
                    if (items != null) {
                        int len = items.length;
                        for (int i = 0; i < len; i++) {
                            item = new BookShelfApp.ContentsKeyPair();
                            item.folderName = items[i].getTagName();
                            // The tag id becomes the key passed to layer 2. An id equal to "" or "
                            // " would be routed to favorites or unread before the tag branch is
                            // reached.
                            item.contentsId = items[i].getTagId();
                            tagItems.add(item);
                        }
                    }
                }
                if (tagItems != null) {
                    markerCount = tagItems.size();
                }

            } else if (layer == 2) {
                // Layer 2 ignores forceRefresh and always queries again, since the key may differ
                // on every call.
                bookItems = null;
                ContentItem[] items;
                // Keys are tested in order: "" gives favorites, " " gives unread, and anything
                // else is taken as a tag id. For example, key " " runs getLimitedItems.
                if (EMPTY_CONDITION.equals(key)) {
                    // collect favorite items
                    Logger.logInfo(LOG_TAG, "getFavoriteList");
                    items = ContentQueries.queryDefault(context, 1, cancelSignal);
                    Logger.logInfo(LOG_TAG, " getFavoriteList count:",
                            (items != null) ? items.length : "null");
                } else if (BLANK.equals(key)) {
                    // collect unread items
                    Logger.logInfo(LOG_TAG, "getNewUnreadList");
                    items = ContentQueries.getLimitedItems(context, 1, cancelSignal);
                    Logger.logInfo(LOG_TAG, " getNewUnreadList count:",
                            (items != null) ? items.length : "null");
                } else {
                    Logger.logInfo(LOG_TAG, "getTagBookList");
                    // Any key not matching the two fixed keys is treated as a tag id here.
                    items = ContentQueries.listByTag(context, key);
                }
                bookItems = toBookShelfItems(items);
                // A null conversion result leaves the count at 0.
                if (bookItems != null) {
                    markerCount = bookItems.length;
                }
            }
        }
        return markerCount;
    }

    @Override
    public void onPositionChanged(int layer, int position) {
        Logger.logInfo(LOG_TAG, "position:", position, ",mTop",
                this.top);
        if (layer == 1) {
            // Relies on layer 1 having been loaded, because tagItems is read without a null check.
            adapter.setItems(tagItems.toArray());
            adapter.notifyItemsChanged();
            // The tag layer also holds off re-attaching while the adapter is refreshing; layer 2
            // below checks busy only.
            if (!(adapter.busy || adapter.refreshing)) {
                listView.setAdapter(adapter);
            }
            listView.setSelectionFromTop(position, this.top);
        } else if (layer == 2) {
            adapter.setItems(bookItems);
            adapter.notifyItemsChanged();
            if (!adapter.busy) {
                listView.setAdapter(adapter);
            }
            listView.setSelectionFromTop(position, this.top);
            // Dropped after display, so showing layer 2 again needs another loadCountForLayer
            // first.
            bookItems = null;
        }
    }
}
