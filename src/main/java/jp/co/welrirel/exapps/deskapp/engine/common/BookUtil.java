/*
 * Matches book entries against lists built earlier and clears scratch arrays. collectMatchingBooks
 * loads old entries into a caller-supplied scratch table indexed by hashCode. It then probes that
 * table for each new entry and, when the probed slot gives no size match, falls back to
 * containsSameFileSize. A new entry is kept only when its slot is occupied and its file size
 * equals the occupant's or any old entry's. A fileSize of -1 means unknown and never counts as a
 * match, and the scratch table is emptied on return so the caller can pass it again.
 */
package jp.co.welrirel.exapps.deskapp.engine.common;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;

/**
 * Some utilities used by the engine class mainly.
 *
 */
public final class BookUtil {
    /**
     * 全要素をnullにします。
     *
     * @param args
     *            任意の配列です。
     *
     */
    public static void clearArray(final Object[] args) {
        // Elements are nulled in place, so the caller's array keeps its length but loses every
        // reference.
        for (int i = 0, length = args.length; i < length; i++) {
            args[i] = null;
        }
    }

    /**
     * 指定された図書リストの中から既存の図書リストに一致する要素を抽出します。
     *
     * @param items
     *            元となる図書リストです。
     * @param oldItems
     *            すでに生成済みの図書リストです。
     * @param maxDepth
     *            抽出する最大件数です。
     * @param outItems
     *            出力先の図書リストです。
     * @param tempArray
     *            一時的な配列です。
     *
     */
    public static final void collectMatchingBooks(
            final ArrayList<DataItem> items,
            final ArrayList<DataItem> oldItems, final int maxDepth,
            final ArrayList<DataItem> outItems,
            final DataItem[] tempArray) {
        // Without a scratch table nothing is collected and outItems is left unchanged.
        if (tempArray == null) {
            return;
        }
        // Counts down once per match; a maxDepth of 0 or less never reaches exactly zero after the
        // decrement, so collection is then unlimited.
        int depthCount = maxDepth;
        final int mask = tempArray.length - 1;// ハッシュサイズ2^nの時に限るとして

        // ハッシュの読み込み
        for (int i = 0, count = Math.min(oldItems.size(),
                tempArray.length * 2); i < count; i++) {
            // Only the first min(size, 2 × table length) old entries are hashed, and a later entry
            // whose slot collides overwrites the earlier one. Example: an 8-slot table (mask 7)
            // loads at most 16 old entries, and hash codes 3 and 11 share slot 3.
            DataItem oldItem = oldItems.get(i);
            if (oldItem != null) {
                tempArray[oldItem.hashCode() & mask] = oldItem;
            }
        }
        // 既存の図書に一致するかチェック
        for (int i = 0, length = items.size(); i < length; i++) {
            DataItem srcItem = items.get(i);
            if (srcItem != null) {
                // The slot only narrows the search: its occupant may be a different item with the
                // same low hash bits, so a match is decided by file size, not identity.
                DataItem oldItem = tempArray[srcItem.hashCode() & mask];
                boolean matches = false;
                if (oldItem != null) {
                    if ((oldItem.fileSize != -1)
                            && (oldItem.fileSize == srcItem.fileSize)) {
                        matches = true;
                    } else {
                        // When the occupant's size is unknown or differs, every old entry is
                        // scanned by size, including those past the hashing limit.
                        matches = containsSameFileSize(oldItems, srcItem);
                    }
                }
                if (matches) {
                    outItems.add(srcItem);
                    // Stops once maxDepth entries have been added; break leaves only the loop, so
                    // the table is still cleared below.
                    if (--depthCount == 0) {
                        break;
                    }
                }
            }
        }
        // Emptying the table releases the old entries and keeps the next call from probing
        // occupants left over from this one.
        Arrays.fill(tempArray, null);
    }

    /**
     * 新規追加対象図書がすでに図書リスト内に含まれているかを判定します。
     *
     * @param oldItems
     *            既存の図書エントリです。
     * @param item
     *            新規の図書エントリです。
     *
     * @return true: oldsに含まれている / false: 含まれていない
     */
    public static final boolean containsSameFileSize(
            final ArrayList<DataItem> oldItems, final DataItem item) {
        int oldscount = oldItems.size();
        // An item with unknown size (-1) is never reported as contained, and null entries in
        // oldItems are skipped.
        if (item.fileSize == -1) {
            return false;
        }
        for (int i = 0; i < oldscount; i++) {
            DataItem oldData = oldItems.get(i);
            if ((oldData != null) && (item.fileSize == oldData.fileSize)) {
                    return true;
            }
        }
        return false;
    }

    /**
     * 任意の要素が既に配列内に含まれているか否かを判定します。
     *
     * @param items
     *            任意の配列です。
     * @param object
     *            含まれているかを調べる要素です。
     * @return true: 含まれている / false: 含まれていない
     */
    public static final boolean containsObject(
            final Object[] items, final Object object) {
        // A null object is never reported as found; because the call is object.equals(item), null
        // elements in items are compared without error.
        if (object == null) {
            return false;
        }
        for (Object item: items) {
            if (object.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
    *
    * 新規追加対象図書がすでに図書リスト内に重複更新されているかを判定します。
    *
    * @param oldItems
    *            既存の図書エントリです。
    * @param item
    *            新規の図書エントリです。
    *
    * @return true: oldsに含まれている / false: 含まれていない
    */
   public static boolean containsSameName(
           final ArrayList<DataItem> oldItems, final DataItem item) {
       int oldscount = oldItems.size();
       // An item with unknown size (-1) returns false before any scan; otherwise the result is
       // true when any old entry has an equal bookKey, and a null bookKey never matches.
       if (item.fileSize == -1) {
           return false;
       }
       for (int i = 0; i < oldscount; i++) {
           DataItem oldData = oldItems.get(i);
           if (item.bookKey != null
                   && item.bookKey.equals(oldData.bookKey)) {
                   return true;
           }
       }
       return false;
   }

}
