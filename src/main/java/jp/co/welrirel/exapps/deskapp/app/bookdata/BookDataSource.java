/*
 * Wraps ContentQueries calls for the bookshelf screens in static methods that add logging, a
 * bounded retry loop and array-to-list conversion. Read methods try up to RETRY_COUNT times and
 * retry after any exception except SQLiteFullException, which every method but hasBackNumber
 * rethrows at once. A null result from a read method means no query attempt completed. Write
 * methods instead retry only when the query returns false, and stop on the first other exception.
 * getDataListSorted maps the ORDER_TYPE constants to queries; given a count array, it stores the
 * total and trims the list to PAGE_SIZE. The class holds no mutable fields.
 */
package jp.co.welrirel.exapps.deskapp.app.bookdata;

import android.content.Context;
import android.database.sqlite.SQLiteFullException;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.bsfw.cmc.dbaccess.CancelSignal;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.exapps.deskapp.ContentsSortManager;
import jp.co.welrirel.util.SdCardStateMonitor;
import app.log.Logger;

/**
 * 書棚の表示に必要なデータを取得する共通クラス
 */
public class BookDataSource{

    /** ログ出力用のタグ */
    private static final String TAG = "DataSource";

    /** 最大リトライ回数 */
    private static final int RETRY_COUNT = 2;

    /**
     * 取得する一覧の種別を指定する定数
     */
    protected static final int ORDER_TYPE_0 = 0;
    /**
     * Each ORDER_TYPE value is matched as the tag argument in getDataListSorted's switch, so
     * renumbering one here changes which query that tag runs.
     */
    protected static final int ORDER_TYPE_1 = 1;
    protected static final int ORDER_TYPE_2 = 2;
    protected static final int ORDER_TYPE_3 = 3;
    protected static final int ORDER_TYPE_4 = 4;
    protected static final int ORDER_TYPE_5 = 5;
    /**
     * ORDER_TYPE_6 has no case in getDataListSorted, so that tag reaches the default branch and
     * runs no query; with a null count array the caller then gets an empty list.
     */
    protected static final int ORDER_TYPE_6 = 6;
    protected static final int ORDER_TYPE_7 = 7;
    protected static final int ORDER_TYPE_8 = 8;
    protected static final int ORDER_TYPE_9 = 9;
    protected static final int ORDER_TYPE_10 = 10;
    protected static final int ORDER_TYPE_11 = 11;
    protected static final int ORDER_TYPE_12 = 12;

    /**
     * 予約一覧を取得する。
     *
     *
     * @param context コンテキスト
     * @param cancelSignal クエリキャンセラ
     * @return 予約一覧
     */
    private static List<ContentItem> querySubscriptList(Context context,
            CancelSignal cancelSignal) {
        // Runs at most RETRY_COUNT attempts, and the loop ends as soon as one attempt completes. A
        // general exception is logged and the next attempt starts, so two such failures leave
        // result null.
        Logger.logInfo(TAG, "getSubscriptList1 start!");
        List<ContentItem> result = null;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                // toList turns a null array into an empty list, so once this line completes,
                // result is never null.
                result = toList(ContentQueries.getRecentContents2(context,
                        0, cancelSignal));
                // flg is set only after the query and the conversion have both finished. A throw
                // on the line above skips it, and the loop condition allows another pass.
                flg = true;
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to get SubscriptList : ", e);
                // Rethrowing here leaves the method on the first attempt, skipping any retry and
                // the end log line, so the caller receives the SQLiteFullException itself.
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to get SubscriptList : ", e);
            }
        }
        Logger.logInfo(TAG, "getSubscriptList1 end!");
        return result;
    }
    /**
     * 予約一覧を取得する。
     *
     *
     * @param context コンテキスト
     * @return 予約一覧
     */
    private static List<ContentItem> querySubscriptList(Context context) {
        // The null literal can only match the CancelSignal overload, so this passes a null
        // CancelSignal through to getRecentContents2.
        return querySubscriptList(context,
                null);
    }

    /**
     * 指定アイテムで絞込みした予約一覧を取得する。
     *
     * @param context コンテキスト
     * @param item アイテム
     * @return 予約一覧
     */
    private static List<ContentItem> querySubscriptListOf(Context context,
                ContentItem item) {
        // The null literal selects the three-argument overload, which passes a null CancelSignal
        // to queryChildContents.
        return querySubscriptListOf(context, item, null);
    }

    /**
     * 指定アイテムで絞込みした予約一覧を取得する。
     *
     * @param context コンテキスト
     * @param item アイテム
     * @param cancelSignal クエリキャンセラ
     * @return 予約一覧
     */
    private static List<ContentItem> querySubscriptListOf(Context context,
            ContentItem item, CancelSignal cancelSignal) {
        // Same retry pattern as querySubscriptList, but the rows come from queryChildContents
        // scoped to item. After two general failures the method returns null.
        Logger.logInfo(TAG, "getSubscriptList2 start!");
        List<ContentItem> result = null;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                result = toList(ContentQueries.queryChildContents(
                    context, item, 0, cancelSignal));
                flg = true;
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to get SubscriptList : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to get SubscriptList : ", e);
            }
        }
        Logger.logInfo(TAG, "getSubscriptList2 end!");
        return result;
    }

    /**
     * 予約一覧を取得する。
     *
     * @param context コンテキスト
     * @param item アイテム
     * @param cancelSignal クエリキャンセラ
     * @param isSeries アイテムがシリーズ単位かタイトル単位か
     * @param count 総件数の格納先(nullなら格納しない)
     * @return 予約一覧
     */
    public static List<ContentItem> getSubscriptList(Context context,
            ContentItem item, CancelSignal cancelSignal, boolean isSeries, int[] count) {
        // When isSeries is true, the list comes from queryByKey on the item's series id and count
        // is left untouched. Otherwise the current sort key from the ContentsSortManager instance
        // picks the query in getSubscriptListSorted, which also fills count.
        Logger.logInfo(TAG, "getSubscriptList3 start!");
        List<ContentItem> list = null;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                // With a null item both branches end with null. The series branch throws on
                // getSeriesId and is retried, and the other branch fails inside
                // getSubscriptListSorted, which returns null.
                if (isSeries) {
                    list = toList(ContentQueries.queryByKey(context,
                            item.getSeriesId(), cancelSignal));
                }else {
                    // getSubscriptListSorted catches general exceptions itself and returns null
                    // after its own attempts. So this assignment completes, flg is set and the
                    // outer loop ends even when list is null; only SQLiteFullException escapes it
                    // and is rethrown below.
                    list = getSubscriptListSorted(context, item,
                            ContentsSortManager.getInstance(context).getSortKey(), cancelSignal,count);
                }
                flg = true;
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to get SubscriptList : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to get SubscriptList : ", e);
            }
        }
        Logger.logInfo(TAG, "getSubscriptList3 end!");
        return list;
    }

    /**
     * ソートされた予約一覧を取得する。
     *
     * @param context コンテキスト
     * @param item アイテム
     * @param sortOrder ソートキー
     * @param cancelSignal クエリキャンセラ
     * @param count 総件数の格納先(nullなら格納しない)
     * @return 予約一覧
     */
    public static List<ContentItem> getSubscriptListSorted(Context context,
            ContentItem item, int sortOrder, CancelSignal cancelSignal, int[] count) {
        // Every case passes PAGE_SIZE_PLUS and item's series id. All but case 4 also pass item's
        // sub key, and cases 0 and 5 run the same findContents call.
        Logger.logInfo(TAG, "getSubscriptListSort start!");
        List<ContentItem> resultList = null;
        ContentItem[] results = null;

        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                // 該当しないソートキーの場合は前回の取得結果のまま
                switch(sortOrder) {
                    case 0:
                        results = ContentQueries.findContents(
                            context, ContentQueries.PAGE_SIZE_PLUS, item.getSeriesId(), item.getSubKey() ,cancelSignal);
                        break;
                    case 1:
                        results = ContentQueries.findContentsType1(
                            context, ContentQueries.PAGE_SIZE_PLUS, item.getSeriesId(), item.getSubKey(), cancelSignal);
                        break;
                    case 2:
                        results = ContentQueries.findContentsType4(
                            context, ContentQueries.PAGE_SIZE_PLUS, item.getSeriesId(), item.getSubKey(), cancelSignal);
                        break;
                    case 3:
                        results = ContentQueries.queryContents(context,
                            ContentQueries.PAGE_SIZE_PLUS, item.getSeriesId(),
                            item.getSubKey(), cancelSignal);
                        break;
                    case 4:
                        results = ContentQueries.getContentsByTag(context, ContentQueries.PAGE_SIZE_PLUS,
                                item.getSeriesId(), cancelSignal);
                        break;
                    case 5:
                    results = ContentQueries.findContents(
                            context, ContentQueries.PAGE_SIZE_PLUS, item.getSeriesId(), item.getSubKey() ,cancelSignal);
                        break;
                }

                // With a count array, count[0] receives every row returned, and the list is cut to
                // the first PAGE_SIZE of them. For example, 25 rows against a page size of 20 give
                // count[0] = 25 and a list of 20 items. Without a count array every row is kept.
                if (count != null) {
                    // Only index 0 of count is written, so a caller must pass an array of length
                    // one or more.
                    count[0] = results.length;
                    resultList = toLimitedList(results, ContentQueries.PAGE_SIZE);
                }else {
                    resultList = toList(results);
                }

                flg = true;
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to get getSubscriptListSort : ", e);
                // A full database is reported to the caller at once rather than retried or turned
                // into a null result.
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to get getSubscriptListSort : ", e);
            }
        }
        Logger.logInfo(TAG, "getSubscriptListSort end!");
        return resultList;
    }

    /**
     * 該当アイテムにバックナンバーが存在するかどうかを判定する。
     *
     * @param context コンテキスト
     * @param item アイテム
     * @return 該当アイテムにバックナンバーが存在するならtrue
     */
    public static boolean hasBackNumber(Context context, ContentItem item) {
        // Unlike the other methods, this one catches every exception, SQLiteFullException
        // included, outside its loop, and reports false instead of throwing.
        Logger.logInfo(TAG, "isHasBackNumber start!", item.getContentId());
        boolean result = false;
        boolean flg = false;
        try {
            int i = 0;
            // Repeats only while hasOtherVersion returns false and SdCardStateMonitor reports no
            // unmount in progress. If unmounting has already begun, no query runs and the answer
            // is false. Example: false then true gives true; false twice gives false.
            while(!flg && (i < RETRY_COUNT)
                    && !SdCardStateMonitor.isUnmounting()) {
                // An exception here leaves the loop and skips the assignment below, so result
                // keeps its initial false.
                flg = ContentQueries.hasOtherVersion(context, item);
                i++;
            }
            result = flg;
        }catch(Exception e) {
            Logger.logError(TAG, "failed to check whether has backnumber: ", e);
        }
        Logger.logInfo(TAG, "isHasBackNumber end!");
        return result;
    }

    /**
     * 未読アイテムを新刊に移動する。
     *
     * @param context コンテキスト
     * @param item アイテム
     * @return 処理に成功したならtrue
     */
    protected static boolean moveToNewUnread(Context context, ContentItem item) {
        // Write methods like this one retry only a false return: a first call that returns false
        // triggers one more call. Example: false then true gives true. An exception on the first
        // call gives false with no second call.
        Logger.logInfo(TAG, "moveToNewUnread start!");
        boolean result = false;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                // The boolean from clearReadStatusOf becomes the method's result; with RETRY_COUNT
                // at 2 it is called at most twice.
                flg = ContentQueries.clearReadStatusOf(context, item);
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to move item to NewUnread: ", e);
                // SQLiteFullException propagates to the caller instead of becoming a false result.
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to move item to NewUnread: ", e);
                // break ends the loop here, so a thrown exception is never retried, unlike a false
                // return.
                break;
            }
        }
        result = flg;
        Logger.logInfo(TAG, "moveToNewUnread end!");
        return result;
    }

    /**
     * コンテンツを削除する。
     *
     * @param context コンテキスト
     * @param _id 対象のID
     * @return 処理に成功したならtrue
     */
    protected static boolean removeContents(Context context, String _id) {
        // Same false-retry pattern as moveToNewUnread. deleteAndBackup receives the id string and
        // null as its third argument.
        Logger.logInfo(TAG, "removeContents start!");
        boolean result = false;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                flg = ContentQueries.deleteAndBackup(context, _id, null);
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to remove item : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to remove item : ", e);
                break;
            }
        }
        result = flg;
        Logger.logInfo(TAG, "removeContents end!");
        return result;
    }

    /**
     * アイテムをお気に入りから除外する。
     *
     * @param context コンテキスト
     * @param item アイテム
     * @return 処理に成功したならtrue
     */
    protected static boolean removeFromFavorite(Context context, ContentItem item) {
        // Same false-retry pattern; the boolean from deleteTagOf is the result, and a general
        // exception yields false after one call.
        Logger.logInfo(TAG, "removeFromFavorite start!");
        boolean result = false;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                flg = ContentQueries.deleteTagOf(context, item);
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to remove from favorite : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to remove from favorite : ", e);
                break;
            }
        }
        result = flg;
        Logger.logInfo(TAG, "removeFromFavorite end!");
        return result;
    }

    /**
     * アイテムをシークレットフォルダから除外する。
     *
     * @param context コンテキスト
     * @param item アイテム
     * @return 処理に成功したならtrue
     */
    protected static boolean removeFromSecret(Context context, ContentItem item) {
        // Same false-retry pattern with deleteContent on the item; SQLiteFullException still
        // reaches the caller.
        Logger.logInfo(TAG, "removeFromSecret start!");
        boolean result = false;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                flg = ContentQueries.deleteContent(context, item);
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to remove from Secret : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to remove from Secret : ", e);
                break;
            }
        }
        result = flg;
        Logger.logInfo(TAG, "removeFromSecret end!");
        return result;
    }

    /**
     * おすすめエントリを削除する。
     *
     * @param context コンテキスト
     * @param item アイテム
     * @return 処理に成功したならtrue
     */
    protected static boolean removeRecommendEntry(Context context, ContentItem item) {
        // Same false-retry pattern; the result is whatever backupContent returns for the item, or
        // false after a general exception.
        Logger.logInfo(TAG, "removeRecommendEntry start!");
        boolean result = false;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                flg = ContentQueries.backupContent(context, item);
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to remove RecommendEntry : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to remove RecommendEntry : ", e);
                break;
            }
        }
        result = flg;
        Logger.logInfo(TAG, "removeRecommendEntry end!");
        return result;
    }

    /**
     * 最終購読日を更新する。
     *
     * @param context コンテキスト
     * @param item アイテム
     * @return 処理に成功したならtrue
     */
    protected static boolean updateLastSubDate(Context context, ContentItem item) {
        // Same false-retry pattern, but only item's content id is passed to markContentDeleted. A
        // null item therefore throws NullPointerException here, which the general handler logs
        // before breaking, so the method returns false.
        Logger.logInfo(TAG, "updateLastSubDate start!");
        boolean result = false;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                flg = ContentQueries.markContentDeleted(context, item.getContentId());
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to move item to updateLastSubDate: ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to move item to updateLastSubDate: ", e);
                break;
            }
        }
        result = flg;
        Logger.logInfo(TAG, "updateLastSubDate end!");
        return result;
    }

    /**
     * 指定アイテムをお気に入りに追加する。
     *
     * @param context コンテキスト
     * @param item アイテム
     * @return 処理に成功したならtrue
     */
    protected static boolean addToFavorite(Context context, ContentItem item) {
        // Same false-retry pattern; the result is the boolean from updateContentTag for the item.
        Logger.logInfo(TAG, "addToFavorite start!");
        boolean result = false;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                flg = ContentQueries.updateContentTag(context, item);
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to add item to favorite : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to add item to favorite : ", e);
                break;
            }
        }
        result = flg;
        Logger.logInfo(TAG, "addToFavorite end!");
        return result;
    }

    /**
     * 指定アイテムを非表示に追加する。
     *
     * @param context コンテキスト
     * @param item アイテム
     * @return 処理に成功したならtrue
     */
    protected static boolean addToInvisible(Context context, ContentItem item) {
        // Same false-retry pattern; the result is the boolean from removeContentTag for the item.
        Logger.logInfo(TAG, "addToInvisible start!");
        boolean result = false;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                flg = ContentQueries.removeContentTag(context, item);
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to add item to Invisible : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to add item to Invisible : ", e);
                break;
            }
        }
        result = flg;
        Logger.logInfo(TAG, "addToInvisible end!");
        return result;
    }

    /**
     * 指定アイテムをシークレットに追加する。
     *
     * @param context コンテキスト
     * @param item アイテム
     * @return 処理に成功したならtrue
     */
    protected static boolean addToSecret(Context context, ContentItem item) {
        // Same false-retry pattern; the result is the boolean from updateContent for the item.
        Logger.logInfo(TAG, "addToSecret start!");
        boolean result = false;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                flg = ContentQueries.updateContent(context, item);
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to add item to Secret : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to add item to Secret : ", e);
                break;
            }
        }
        result = flg;
        Logger.logInfo(TAG, "addToSecret end!");
        return result;
    }

    /**
     * アイテムの順序を変更する。
     *
     * @param context コンテキスト
     * @param item アイテム
     * @param beforItem もう一方のアイテム
     * @return 処理に成功したならtrue
     */
    protected static boolean changeFavoriteOrder(Context context, ContentItem item,
            ContentItem beforItem) {
        // Same false-retry pattern. Both items are handed to moveContent unchanged, in the order
        // item then beforItem.
        Logger.logInfo(TAG, "changeFavoriteOrder start!");
        boolean result = false;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                flg = ContentQueries.moveContent(context, item, beforItem);
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to change favorite order: ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to change favorite order: ", e);
                break;
            }
        }
        result = flg;
        Logger.logInfo(TAG, "changeFavoriteOrder end!");
        return result;
    }

    /**
     * 配列型のデータをList型に変換する
     * @param array 変換元の配列
     * @return 変換後のリスト(配列がnullなら空リスト)
     */
    private static List<ContentItem> toList(ContentItem[] array) {
        // Copies each element, nulls included, into a list sized to the array. A null array yields
        // an empty list and never null, which is what lets read methods treat a null result as a
        // failed query.
        List<ContentItem> result;
        if(array == null) {
            result = new ArrayList<ContentItem>();
        } else {
            final int size = array.length;
            result = new ArrayList<ContentItem>(size);
            for(int i = 0; i < size; i++) {
                try {
                    result.add(array[i]);
                }catch(Exception e) {
                    Logger.logError(TAG, "IndexOutOfBoundsException  : ", e);
                }
            }
        }
        return result;
    }

    /**
     * 配列型のデータをList型に変換する。limitが全アイテム数を超える場合は、全アイテムを取得する。
     * @param array 変換元の配列
     * @param limit 取得上限
     * @return 変換後のリスト(配列がnullなら空リスト)
     */
    private static List<ContentItem> toLimitedList(ContentItem[] array, int limit) {
        // Returns at most limit items taken from the front of the array, in array order.
        List<ContentItem> result;

        if(array == null) {
            // 引数の配列がnull -> 空リストを返す。
            result = new ArrayList<ContentItem>();
        }else {
            final int size = array.length;

            // Clamping limit to size keeps the loop inside the array. With 3 items and a limit of
            // 20 the loop copies 3; with 30 items it copies the first 20. limit should be zero or
            // more, since a negative value reaches the ArrayList constructor, which rejects it
            // with IllegalArgumentException.
            if (size <= limit) {
                // 全アイテム数が、取得上限以下の場合。
                limit = size;
            }

            result = new ArrayList<ContentItem>(limit);
            for(int i = 0; i < limit; i++) {
                try {
                    result.add(array[i]);
                }catch(Exception e) {
                    Logger.logError(TAG, "IndexOutOfBoundsException  : ", e);
                }
            }
        }
        return result;
    }

    /**
     * コンテンツの削除
     * @param context コンテキスト
     * @param id 対象のID
     * @return 処理に成功したならtrue
     */
    public static boolean deleteContents(Context context, String id) {
        // Public counterpart of the protected write methods, with the same false-retry pattern.
        // backupItem receives only the id string, and its boolean is the result.
        Logger.logInfo(TAG, "deleteContents start!");
        boolean result = false;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                flg = ContentQueries.backupItem(context, id);
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to delete Contents : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to delete Contents : ", e);
                break;
            }
        }
        result = flg;
        Logger.logInfo(TAG, "deleteContents end!");
        return result;
    }

    /**
     * すべてのアイテムを著者でソートして取得する。
     *
     * @param context コンテキスト
     * @param cancelSignal クエリキャンセラ
     * @return コンテンツリスト
     */
    private static List<ContentItem> getAllListOrderAuthor(Context context,
    		int tag, CancelSignal cancelSignal){
    	// Same read retry as querySubscriptList. The rows come from loadBookmarkedItems called
    	// with the value 1, matching what getDataListSorted passes for ORDER_TYPE_11.
    	Logger.logInfo(TAG, "getAllList start!");
        List<ContentItem> result = null;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
            	result = toList(ContentQueries.loadBookmarkedItems(context, 1, cancelSignal));
                flg = true;
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to get getAllListOrderAuthor : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to get getAllListOrderAuthor : ", e);
            }
        }
        Logger.logInfo(TAG, "getAllListOrderAuthor end!");
        return result;
    }

    /**
     * すべてのアイテムをブックマークでソートして取得する。
     *
     * @param context コンテキスト
     * @param cancelSignal クエリキャンセラ
     * @return コンテンツリスト
     */
    private static List<ContentItem> getAllListOrderBookmark(Context context,
    		int tag, CancelSignal cancelSignal){
    	// Same read retry. tag is passed as the second argument of getAllBookmarks, the position
    	// where getDataListSorted's ORDER_TYPE_12 passes PAGE_SIZE_PLUS.
    	Logger.logInfo(TAG, "getAllList start!");
        List<ContentItem> result = null;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
            	result = toList(ContentQueries.getAllBookmarks(context, tag, cancelSignal));
                flg = true;
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to get getAllListOrderBookmark : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to get getAllListOrderBookmark : ", e);
            }
        }
        Logger.logInfo(TAG, "getAllListOrderBookmark end!");
        return result;
    }

    /**
     * すべてのアイテムを購入日順でソートして取得する。
     *
     * @param context コンテキスト
     * @param cancelSignal クエリキャンセラ
     * @return コンテンツリスト
     */
    private static List<ContentItem> getAllListOrderBuy(Context context,
    		int tag, CancelSignal cancelSignal){
    	// Same read retry. tag goes to getContentsList in the position where ORDER_TYPE_7 in
    	// getDataListSorted passes PAGE_SIZE_PLUS.
    	Logger.logInfo(TAG, "getAllList start!");
        List<ContentItem> result = null;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
            	result = toList(ContentQueries.getContentsList(context, tag, cancelSignal));
                flg = true;
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to get getAllListOrderBuy : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to get getAllListOrderBuy : ", e);
            }
        }
        Logger.logInfo(TAG, "getAllListOrderBuy end!");
        return result;
    }

    /**
     * すべてのアイテムをダウンロード日順でソートして取得する。
     *
     * @param context コンテキスト
     * @param cancelSignal クエリキャンセラ
     * @return コンテンツリスト
     */
    private static List<ContentItem> getAllListOrderDownload(Context context,
    		int tag, CancelSignal cancelSignal){
    	// Same read retry. tag goes to listContentsType4, the query ORDER_TYPE_9 uses in
    	// getDataListSorted.
    	Logger.logInfo(TAG, "getAllList start!");
        List<ContentItem> result = null;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
            	result = toList(ContentQueries.listContentsType4(context, tag, cancelSignal));
                flg = true;
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to get getAllListOrderDownload : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to get getAllListOrderDownload : ", e);
            }
        }
        Logger.logInfo(TAG, "getAllListOrderDownload end!");
        return result;
    }

    /**
     * すべてのアイテムを購読順でソートして取得する。
     *
     * @param context コンテキスト
     * @return コンテンツリスト
     */
    private static List<ContentItem> getAllListOrderRead(Context context,
    		int tag, CancelSignal cancelSignal){
    	// Same read retry. tag goes to listContentsType1, the query ORDER_TYPE_8 uses in
    	// getDataListSorted.
    	Logger.logInfo(TAG, "getAllList start!");
        List<ContentItem> result = null;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
            	result = toList(ContentQueries.listContentsType1(context, tag, cancelSignal));
                flg = true;
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to get getAllListOrderRead : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to get getAllListOrderRead : ", e);
            }
        }
        Logger.logInfo(TAG, "getAllListOrderRead end!");
        return result;
    }
    /**
     * すべてのアイテムをタイトル順でソートして取得する。
     *
     * @param context コンテキスト
     * @param cancelSignal クエリキャンセラ
     * @return コンテンツリスト
     */
    private static List<ContentItem> getAllListOrderTitle(Context context,
    		int tag, CancelSignal cancelSignal){
    	// Same read retry. tag goes to listContentsType2, the query ORDER_TYPE_10 uses in
    	// getDataListSorted; two general failures give null.
    	Logger.logInfo(TAG, "getAllList start!");
        List<ContentItem> result = null;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
            	result = toList(ContentQueries.listContentsType2(context, tag, cancelSignal));
                flg = true;
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to get getAllListOrderTitle : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to get getAllListOrderTitle : ", e);
            }
        }
        Logger.logInfo(TAG, "getAllListOrderTitle end!");
        return result;
    }

    protected static List<ContentItem> getDataList(Context context, int tag,
    		CancelSignal cancelSignal, int[] count){
    	// Passes a null item, so ORDER_TYPE_5 hands null to queryChildContents; no other tag reads
    	// item.
    	return getDataListSorted(context, tag, null, cancelSignal, count);
    }

    /**
     * 種別ごとのアイテム一覧を取得する。
     * countが指定された場合は総件数を格納し、先頭のPAGE_SIZE件を返す。
     */
    protected static List<ContentItem> getDataListSorted(Context context, int tag,
            ContentItem item,
            CancelSignal cancelSignal, int[] count){
        Logger.logInfo(TAG, "getSubscriptListSort start!");
        List<ContentItem> resultList = null;
        ContentItem[] results = null;

        boolean flg = false;
        // Each pass picks one query by tag and converts its array. A general exception retries the
        // same tag, and SQLiteFullException ends the method at once.
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                // ORDER_TYPE_0, 1, 2 and 5 pass 0 as the second query argument. ORDER_TYPE_3 and 4
                // pass PAGE_SIZE_PLUS followed by 0. ORDER_TYPE_7 to 10 and 12 pass
                // PAGE_SIZE_PLUS, and ORDER_TYPE_11 passes 1.
                switch(tag) {
                    case ORDER_TYPE_0:
                        results = ContentQueries.getNewUnreadContents(
                                context, 0, cancelSignal);
                        break;
                    case ORDER_TYPE_1:
                        results = ContentQueries.getRecommendContents(
                                context, 0, cancelSignal);
                        break;
                    case ORDER_TYPE_2:
                        results = ContentQueries.getRecentlyContents(
                                context, 0, cancelSignal);
                        break;
                    case ORDER_TYPE_3:
                        results = ContentQueries.getFavoriteContentsSorted(context,
                                ContentQueries.PAGE_SIZE_PLUS, 0, cancelSignal);
                        break;
                    case ORDER_TYPE_4:
                        results = ContentQueries.getCategoryContents(
                                context, ContentQueries.PAGE_SIZE_PLUS, 0, cancelSignal);
                        break;
                    case ORDER_TYPE_5:
                        results = ContentQueries.queryChildContents(
                            context, item, 0, cancelSignal);
                        break;
                    case ORDER_TYPE_7:
                        results =
                            ContentQueries.getContentsList(
                                    context, ContentQueries.PAGE_SIZE_PLUS, cancelSignal);
                        break;
                    case ORDER_TYPE_8:
                        results =
                            ContentQueries.listContentsType1(
                                    context, ContentQueries.PAGE_SIZE_PLUS, cancelSignal);
                        break;
                    case ORDER_TYPE_9:
                        results =
                            ContentQueries.listContentsType4(
                                    context, ContentQueries.PAGE_SIZE_PLUS, cancelSignal);
                        break;
                    case ORDER_TYPE_10:
                        results =
                            ContentQueries.listContentsType2(
                                    context, ContentQueries.PAGE_SIZE_PLUS, cancelSignal);
                        break;
                    case ORDER_TYPE_11:
                        results =
                            ContentQueries.loadBookmarkedItems(
                                    context, 1, cancelSignal);
                        break;
                    case ORDER_TYPE_12:
                        results =
                            ContentQueries.getAllBookmarks(
                                    context, ContentQueries.PAGE_SIZE_PLUS, cancelSignal);
                        break;
                    default:
                        break;
                }

                // Same trimming as getSubscriptListSorted: count[0] holds the full returned
                // length, while the list keeps at most PAGE_SIZE items from the front.
                if (count != null) {
                    count[0] = results.length;
                    resultList = toLimitedList(results, ContentQueries.PAGE_SIZE);
                }else if (resultList == null) {
                    resultList = toList(results);
                }

                flg = true;
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to get getSubscriptListSort : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to get getSubscriptListSort : ", e);
            }
        }

        // The end log line carries the tag, so each entry can be matched to the ORDER_TYPE
        // requested.
        Logger.logInfo(TAG, "getDataList end (" + tag + ")");
        return resultList;
    }

    protected static List<ContentItem> getDataListCounted(Context context, int tag,
            int[] count) {
        // Runs getDataListSorted with neither an item nor a cancel signal. Pass a non-null count
        // to get the total and a list trimmed to PAGE_SIZE.
        return getDataListSorted(context, tag, null, null, count);
    }

    /**
     * お気に入り一覧を取得する。
     *
     * @param context コンテキスト
     * @return お気に入り一覧
     */
    private static List<ContentItem> getFavoriteList(Context context) {
        // null cannot convert to int, so this resolves to the (Context, CancelSignal) overload and
        // uses the unsorted getFavoriteContents query.
        return getFavoriteList(context, null);
    }

    /**
     * 指定した並び順でお気に入り一覧を取得する。
     *
     * @param context コンテキスト
     * @param tag 並び順
     * @param cancelSignal クエリキャンセラ
     * @return お気に入り一覧
     */
    private static List<ContentItem> getFavoriteList(Context context,
            int tag, CancelSignal cancelSignal) {
        // Same read retry. tag goes to getFavoriteContentsSorted as its second argument with 0 as
        // the third; for ORDER_TYPE_3, getDataListSorted puts PAGE_SIZE_PLUS in that second
        // position.
        Logger.logInfo(TAG, "getFavoriteList start!");
        List<ContentItem> result = null;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                result = toList(ContentQueries.getFavoriteContentsSorted(context, tag, 0, cancelSignal));
                flg = true;
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to getfavoriteList : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to get favoriteList : ", e);
            }
        }
        Logger.logInfo(TAG, "getFavoriteList end!");
        return result;
    }

    /**
     * お気に入り一覧を取得する。
     *
     * @param context コンテキスト
     * @param cancelSignal クエリキャンセラ
     * @return お気に入り一覧
     */
    private static List<ContentItem> getFavoriteList(Context context,
            CancelSignal cancelSignal) {
        // Same read retry around getFavoriteContents with 0. The result is null only after two
        // general failures.
        Logger.logInfo(TAG, "getFavoriteList start!");
        List<ContentItem> result = null;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                result = toList(ContentQueries.getFavoriteContents(context, 0, cancelSignal));
                flg = true;
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to getfavoriteList : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to get favoriteList : ", e);
            }
        }
        Logger.logInfo(TAG, "getFavoriteList end!");
        return result;
    }

    /**
     * 新着未読一覧を取得する。
     *
     * @param context コンテキスト
     * @return 新着未読一覧
     */
    private static List<ContentItem> getNewUnreadList(Context context) {
        // The null literal selects the CancelSignal overload, running the query with a null
        // CancelSignal.
        return getNewUnreadList(context, null);
    }

    /**
     * 新着未読一覧を取得する。
     *
     * @param context コンテキスト
     * @param cancelSignal クエリキャンセラ
     * @return 新着未読一覧
     */
    private static List<ContentItem> getNewUnreadList(Context context,
            CancelSignal cancelSignal) {
        // Same read retry around getNewUnreadContents with 0, the same call getDataListSorted
        // makes for ORDER_TYPE_0, but without a count or any trimming.
        Logger.logInfo(TAG, "getNewUnreadList start!");
        List<ContentItem> result = null;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                result = toList(ContentQueries.getNewUnreadContents(context, 0, cancelSignal));
                flg = true;
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to get new unreadList : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to get new unreadList : ", e);
            }
        }
        Logger.logInfo(TAG, "getNewUnreadList end!");
        return result;
    }

    /**
     * 最近読んだ一覧を取得する。
     *
     * @param context コンテキスト
     * @return 最近読んだ一覧
     */
    private static List<ContentItem> getRecentlyList(Context context) {
        // The null literal selects the CancelSignal overload below.
        return getRecentlyList(context, null);
    }

    /**
     * 最近読んだ一覧を取得する。
     *
     * @param context コンテキスト
     * @param cancelSignal クエリキャンセラ
     * @return 最近読んだ一覧
     */
    private static List<ContentItem> getRecentlyList(Context context,
            CancelSignal cancelSignal) {
        // Same read retry around getRecentlyContents with 0, the call ORDER_TYPE_2 makes in
        // getDataListSorted; every returned row is kept.
        Logger.logInfo(TAG, "getRecentlyList start!");
        List<ContentItem> result = null;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                result = toList(ContentQueries.getRecentlyContents(context, 0, cancelSignal));
                flg = true;
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to get recentlyList : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to get recentlyList : ", e);
            }
        }
        Logger.logInfo(TAG, "getRecentlyList end!");
        return result;
    }

    /**
     * おすすめ一覧を取得する。
     *
     * @param context コンテキスト
     * @return おすすめ一覧
     */
    private static List<ContentItem> getRecommendList(Context context) {
        // The null literal selects the CancelSignal overload below.
        return getRecommendList(context, null);
    }

    /**
     * おすすめ一覧を取得する。
     *
     * @param context コンテキスト
     * @param cancelSignal クエリキャンセラ
     * @return おすすめ一覧
     */
    private static List<ContentItem> getRecommendList(Context context,
            CancelSignal cancelSignal) {
        // Same read retry around getRecommendContents with 0, the call ORDER_TYPE_1 makes in
        // getDataListSorted; two general failures return null, and SQLiteFullException is
        // rethrown.
        Logger.logInfo(TAG, "getRecommendList start!");
        List<ContentItem> result = null;
        boolean flg = false;
        for(int i = 0; !flg && i < RETRY_COUNT; i++) {
            try {
                result = toList(ContentQueries.getRecommendContents(context, 0, cancelSignal));
                flg = true;
            }catch(SQLiteFullException e) {
                Logger.logError(TAG, "failed to get recommendList : ", e);
                throw e;
            }catch(Exception e) {
                Logger.logError(TAG, "failed to get recommendList : ", e);
            }
        }
        Logger.logInfo(TAG, "getRecommendList end!");
        return result;
    }
}
