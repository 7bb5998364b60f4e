/*
 * Keeps a bounded browsing history of BookmarkInfo items as a last-in-first-out stack, shared
 * through the one instance created when the class loads. push appends to the end of a Vector and
 * pop removes from that same end, so pop returns the most recent push first; null items are
 * ignored.
 */
package jp.co.welrirel.xmdf.xmdfng;

import java.util.Vector;

import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;

/**
 * 閲覧情報のスタック.
 */
public class RecentItemStack {

    /**
     * 最大エントリ数.
     */

    public final static int MAX_ENTRIES = 10;

    /**
     * RecentItemStack.
     */
    private static RecentItemStack instance = new RecentItemStack();

    /**
     * エントリ.
     */
    private Vector<BookmarkInfo> entries =
            new Vector<BookmarkInfo>();

    /**
     * DefaultConstructor.
     */
    private RecentItemStack() {
    }

    /**
     * RecentItemStackのインスタンスを取得.
     *
     * @return RecentItemStackのインスタンス
     */
    public static RecentItemStack getInstance() {
        return instance;
    }

    /**
     * 末尾に追加。あふれる場合は先頭の要素を破棄します。<br>
     * nullは追加しません。<br>
     * @param item 追加する要素.
     */

    public void push(final BookmarkInfo item) {
        if (item == null) {
            return;
        }
        // With 10 entries held, pushing an eleventh removes index 0, the oldest, so the size stays
        // at 10 and the earliest history is lost.
        if (entries.size() >= MAX_ENTRIES) {
            entries.remove(0);
        }
        entries.add(item);
    }

    /**
     * 末尾の要素を取り出します。<br>
     * dataが0件の時は、nullを返します。
     * @return 取り出した要素.
     */

    public BookmarkInfo pop() {
        int size = entries.size();

        // An empty stack returns null rather than throwing, so callers check hasEntries or the
        // result.
        if (size > 0) {
            BookmarkInfo ret = entries.lastElement();
            entries.remove(size - 1);
            return ret;
        }
        return null;
    }

    /**
     * データが存在するか否か.
     *
     * @return データが存在する場合はtrue.
     */

    public boolean hasEntries() {
        return entries.size() > 0;
    }

    /**
     * データをクリアする.
     * データが存在しない場合は何もしません。
     */
    public void clear() {
        entries.removeAllElements();
    }
}
