/*
 * Reads and updates content master rows through ContentProviderAccess for cloud sync. It builds
 * WHERE clauses as strings and turns the first returned cursor into ContentRecord arrays. Both
 * queries leave out rows whose delete flag is 1, and literal values pass through quote so embedded
 * quotes are escaped. Queries return null on bad input or a missing cursor, while updateContents
 * reports failures as numeric codes. ContentTagSyncDb also uses joinQuoted to build its IN lists.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteFullException;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentProviderAccess;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class ContentSyncDb
{
    private static final String LOG_TAG = "c";

    private ContentSyncDb ()
    {
    }

    /**
     * Escapes and single-quotes a value for SQL with DatabaseUtils.sqlEscapeString. A null first
     * becomes the text null through String.valueOf, so it is sent as 'null'.
     */
    private static String quote (String value)
    {
        return DatabaseUtils.sqlEscapeString (String.valueOf (value));
    }
    
    /**
     * 各要素をシングルクォートで囲み、カンマ区切りで連結する。
     * 
     * @param items
     * @return 連結した文字列
     */
    static String joinQuoted (String[] items)
    {
        StringBuffer buf = new StringBuffer ();
        for (int i = 0; i < items.length; i++) {
            buf.append (quote (items[i]));
            buf.append (",");
        }
        // Each element is quoted and followed by a comma, and this cut removes the last comma, so
        // {"a","b"} gives 'a','b'. It needs at least one element, and both callers check for that
        // before calling.
        buf.setLength (buf.length () - 1);
        return buf.toString ();
    }

    /**
     * 削除フラグが立っていないコンテンツを取得する。
     * 
     * @param context context
     * @return コンテンツ情報の一覧
     * @throws SQLiteFullException
     * @throws SQLiteDatabaseCorruptException
     */
    public static ContentRecord[] queryContents (final Context context, String selection)
            throws SQLiteFullException, SQLiteDatabaseCorruptException
    {
        // The filter is mst_contents.<delete flag> != 1. Rows whose flag is NULL are left out as
        // well, because NULL != 1 is not true in SQL.
        StringBuffer where = new StringBuffer ();
        where.append ("mst_contents.");
        where.append (ContentsColumns.COLUMN_DELETE_FLAG);
        where.append (" != ");
        where.append (1);
        // Only the first cursor of the returned array is used.
        Cursor[] cursor = ContentProviderAccess.queryUri (context
                .getContentResolver (), ContentProviderUtils.MW_URI,
                "contents", ContentRecord.CONTENT_COLUMNS, where
                        .toString (), null);
        if (cursor == null || cursor[0] == null) {
            ErrorLogger.logDebug (LOG_TAG, "fail to get cursor");
            return null;
        }
        final int count = cursor[0].getCount ();
        // After moveToFirst, count calls to moveToNext visit each row once. With zero rows the
        // loop body never runs and an empty array is returned.
        cursor[0].moveToFirst ();

        ContentRecord[] items = new ContentRecord[count];
        for (int i = 0; i < count; i++) {
            // Indexes follow ContentRecord.CONTENT_COLUMNS. The ID is read without a null check,
            // while a NULL path or date becomes null.
            String id = cursor[0].getString (0);
            String fileName = cursor[0].isNull (1) ? null : cursor[0].getString (1);
            String updateDate = cursor[0].isNull (2) ? null : cursor[0].getString (2);
            items[i] = new ContentRecord (id, fileName, updateDate);
            cursor[0].moveToNext ();
        }
        cursor[0].close ();

        return items;
    }

    /**
     * 指定IDのコンテンツ、または指定日以降に更新されたコンテンツを取得する。
     * 
     * @param context context
     * @return コンテンツ情報の一覧
     * @throws SQLiteFullException
     * @throws SQLiteDatabaseCorruptException
     */
    public static ContentRecord[] queryUpdatedContents (final Context context, String[] idsToAdd,
            String updateDate_since) throws SQLiteFullException, SQLiteDatabaseCorruptException
    {
        // A null ID array is rejected. An empty array is allowed, and with a null date it gives
        // every non-deleted row.
        if (context == null || idsToAdd == null) {
            ErrorLogger.logDebug (LOG_TAG, "invalid param. context, contentIds");
            return null;
        }
        //  IDの空チェック
        for (int i = 0; i < idsToAdd.length; i++) {
            // One null or empty ID rejects the whole call before any query runs.
            if (idsToAdd[i] == null || idsToAdd[i].length () == 0) {
                ErrorLogger.logDebug (LOG_TAG, "invalid param. item[" + i + "]");
                return null;
            }
        }
        //  フィルタ構成
        StringBuffer where = new StringBuffer ();
        where.append ("mst_contents.");
        where.append (ContentsColumns.COLUMN_DELETE_FLAG);
        where.append (" != ");
        where.append (1);

        // The bracketed group is added only when there are IDs or a date. For example, IDs
        // {"a","b"} with date D give "… != 1 AND ( …IN ('a','b') OR … >= 'D' )", so a row matches
        // if it is listed or was updated at or after D.
        if (!(idsToAdd.length == 0 && updateDate_since == null)) {
            where.append (" AND ( ");
            // joinQuoted is reached only with a non-empty array, which its trailing-comma cut
            // relies on.
            if (idsToAdd.length != 0) {
                where.append ("mst_contents.");
                where.append (ContentsColumns.COLUMN_CONTENTS_ID);
                where.append (" IN (");
                where.append (joinQuoted (idsToAdd));
                where.append (")");
            }
            if (idsToAdd.length != 0 && updateDate_since != null) {
                where.append (" OR ");
            }
            if (updateDate_since != null) {
                where.append ("mst_contents.");
                where.append (ContentsColumns.COLUMN_UPDATE_DATE);
                where.append (" >= " + quote (updateDate_since));
            }
            where.append (" ) ");
        }

        Cursor[] cursor = ContentProviderAccess.queryUri (context
                .getContentResolver (), ContentProviderUtils.MW_URI,
                "contents", ContentRecord.CONTENT_COLUMNS, where
                        .toString (), null);
        if (cursor == null || cursor[0] == null) {
            ErrorLogger.logDebug (LOG_TAG, "fail to get cursor");
            return null;
        }
        final int count = cursor[0].getCount ();
        cursor[0].moveToFirst ();

        ContentRecord[] items = new ContentRecord[count];
        for (int i = 0; i < count; i++) {
            String contentId = cursor[0].getString (0);
            String filePath = cursor[0].isNull (1) ? null : cursor[0].getString (1);
            String updateDate = cursor[0].isNull (2) ? null : cursor[0].getString (2);
            ErrorLogger.logWarn (LOG_TAG, "update contentID:" + contentId + " updateDate:"
                    + updateDate);
            items[i] = new ContentRecord (contentId, filePath, updateDate);
            cursor[0].moveToNext ();
        }
        cursor[0].close ();

        return items;
    }

    /**
     * コンテンツ情報を更新する。
     * 
     * @param context context
     * @return 0:成功、それ以外:エラーコード
     */
    public static int updateContents (final Context context, ContentRecord[] items)
    {
        // Codes are 931 for bad arguments, 932 for a full database, 933 for corruption and 934
        // when the row count is not 1. They match BASE_CODE 900 plus CODE_30 plus a SyncCodes
        // state, for example 900 + 30 + 4 = 934.
        if (context == null || items == null || items.length == 0) {
            ErrorLogger
                    .logDebug (LOG_TAG, "update:param error. context, items");
            return 931;
        }
        try {
            // Items are sent to updateUri one at a time, so when item i fails, items 0 to i-1 have
            // already been written.
            for (int i = 0; i < items.length; i++) {
                if (items[i] == null) {
                    ErrorLogger.logDebug (LOG_TAG, "update:param error. items[" + i
                            + "]");
                    return 931;
                }
                final ContentValues values = ContentRecord
                        .toContentValues (items[i]);
                // Rows are matched on content ID alone, and the ID is not among the values
                // written.
                final String where = ContentsColumns.COLUMN_CONTENTS_ID + "="
                        + quote (items[i].getContentId ());
                final int count = ContentProviderAccess.updateUri (
                        context.getContentResolver (),
                        ContentProviderUtils.MW_URI, "contents",
                        values, where);
                // Exactly one row must change. Zero rows (unknown ID) and more than one row
                // (duplicate ID) both return 934.
                if (count != 1) {
                    ErrorLogger.logDebug (LOG_TAG, "fail to update. id:"
                            + items[i].getContentId () + " count:" + count);
                    return 934;
                }
            }
        } catch (SQLiteFullException e) {
            // Provider exceptions are turned into return codes here, whereas the two query methods
            // declare them and let them propagate.
            e.printStackTrace ();
            return 932;
        } catch (SQLiteDatabaseCorruptException e) {
            e.printStackTrace ();
            return 933;
        }
        return 0;
    }

}
