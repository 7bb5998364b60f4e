/*
 * Keeps the state of the author tab, which has two layers: layer 1 lists authors and layer 2 lists
 * one author's books. loadCountForLayer fetches a layer's data into authors or authorBooks and
 * returns its count, and onPositionChanged then gives that array to the adapter and scrolls the
 * list, so these calls come in that order for each layer. addButton puts the tab's button into the
 * tab view.
 */
package jp.co.welrirel.exapps.bookshelfapp.tab;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import app.log.Logger;
import jp.co.welrirel.bsfw.cmc.dbaccess.Author;
import jp.co.welrirel.bsfw.cmc.dbaccess.AuthorLoader;
import jp.co.welrirel.bsfw.cmc.dbaccess.CancelSignal;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.exapps.bookshelfapp.BookShelfApp;
import jp.co.welrirel.util.ResourceIds;

/**
 * 著者タブの状態を保持する
 */
public class AuthorTabState extends AbsTabState {
    /**
     * ログ用タグ
     */
    private static final String tag = "AuthorTabState";

    /**
     * 1層目
     */
    public static final int layerOne = 1;

    /**
     * 著者一覧
     */
    public Author[] authors;

    /**
     * 著者に紐づく本一覧
     */
    public BookShelfApp.BookEntry[] authorBooks;

    @Override
    public void onPositionChanged(int layer, int position) {
        Logger.logInfo(tag, "position:", position, ",mTop", this.top);
        // Layer 1 attaches the adapter only when it is neither busy nor refreshing; layer 2 checks
        // only busy; other layers just scroll.
        if (layer == layerOne) {
            adapter.setItems(authors);
            adapter.notifyItemsChanged();            
            if ((!adapter.busy) && (!adapter.refreshing)) {
                listView.setAdapter(adapter);
            }
        } else if (layer == 2) {
            adapter.setItems(authorBooks);
            adapter.notifyItemsChanged();            
            if (!adapter.busy) {
                listView.setAdapter(adapter);
            }
            // Cleared after being handed to the adapter, so each layer-2 display needs a fresh
            // loadCountForLayer call.
            authorBooks = null;
        }
        listView.setSelectionFromTop(position, this.top);
    }

    @Override
    public int loadCount(Context ctx, int layerNo, String searchKey,
            boolean refresh) {
        return loadCountForLayer(ctx, layerNo, searchKey, refresh, null);
    }

    @Override
    public int loadCountForLayer(Context ctx, int layerNo, String searchKey,
            boolean refresh, CancelSignal cancel) {
        Logger.logInfo(tag, "Author:layer:", layerNo, ",condition:", searchKey);
        int result = 0;
        // Without adapter and listView nothing loads and 0 is returned. Layer 1 reuses cached
        // authors unless refresh is set, while layer 2 always queries by searchKey.
        if (adapter != null && listView != null) {
            if (layerNo == layerOne) {
                if ((authors == null) || refresh) {
                    authors = null;
                    authors = AuthorLoader.getAuthorsWithCancel(ctx, cancel);
                    Logger.logInfo(tag, " getAuthorList count:", (null != authors ? authors.length : "null"));
                }
                if (authors != null) {
                    result = authors.length;
                }
            } else if (layerNo == 2) {
                authorBooks = null;
                ContentItem[] contentItems = ContentQueries.queryAuthorContents(ctx, searchKey, cancel);
                Logger.logInfo(tag, " getAuthorBookList count:", (null != contentItems ? contentItems.length : "null"));
                authorBooks = toBookShelfItems(contentItems);
                if (authorBooks != null) {
                    result = authorBooks.length;
                }
            }
        }
        return result;
    }

    @Override
    public void addButton(Context ctx, View.OnClickListener listener) {
        if (tabView == null) {
            return;
        }
        // ボタンを配置
        Button bt = new Button(ctx);
        bt.setOnClickListener(listener);
        bt.setBackgroundResource(ResourceIds.DrawableIds.authorTabButton);
        tabView.addTabItem(bt, layerOne);
    }
}
