/*
 * Adds, reads, removes and renames content-to-tag links in the contents tag table through
 * ContentProviderAccess. Write methods go through their arrays in order, one row at a time, stop
 * at the first failure and return 0 or a 94x, 95x or 96x code. Read methods return
 * ContentTagRecord arrays or content IDs, and return null on bad input or a missing cursor. WHERE
 * clauses are string-built with values escaped by quote, and ID lists reuse
 * ContentSyncDb.joinQuoted.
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
import jp.co.welrirel.bsfw.cmc.provider.ContentsTagTable;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * コンテンツとタグの関連づけをコントロールする。
 * 
 */
public class ContentTagSyncDb
{
    private static final String LOG_TAG = "e";
    private static final int    FLAG_OFF = 0;
    private static final int    FLAG_ON = 1;

    /**
     * Escapes the same way as ContentSyncDb.quote: the value is single-quoted, embedded quotes are
     * doubled, and null becomes 'null'.
     */
    private static String quote (String value)
    {
        return DatabaseUtils.sqlEscapeString (String.valueOf (value));
    }

    /**
     * コンテンツとタグの関連づけを追加する。
     * 
     * @param context
     * @param tags コンテンツID・タグIDの一覧
     * @return 0:成功、それ以外:エラーコード
     */
    public static int addTags (final Context context, ContentTagRecord[] tags)
    {
        // Codes are 941 for bad arguments, 942 for a full database, 943 for corruption and 944
        // when the write does not report exactly one row, for example 900 + CODE_40 + STATE_4 =
        // 944.
        if (context == null || tags == null || tags.length == 0) {
            ErrorLogger.logDebug (LOG_TAG, "add:param error. context, items");
            return 941;
        }
        try {
            // Links are written one by one, so when link i fails, the links before it have already
            // been written.
            for (int i = 0; i < tags.length; i++) {
                if (tags[i] == null) {
                    ErrorLogger.logDebug (LOG_TAG, "add:param error. items[" + i
                            + "]");
                    return 941;
                }
                //  値を更新
                final ContentValues values = ContentTagRecord.toContentValues(tags[i]);
                // A link is identified by the pair of content ID and tag ID together.
                final String where = ContentsTagTable.COLUMN_CONTENTS_ID + "="
                        + quote (tags[i].getContentId ()) + " AND "
                        + ContentsTagTable.COLUMN_TAG_ID + "="
                        + quote (tags[i].getTagId ());
                int count = ContentProviderAccess.updateOrInsert (
                        context.getContentResolver (),
                        ContentProviderUtils.MW_URI, "contentstag",
                        values, where, ContentsTagTable.COLUMN_DELETE_FLAG);
                // updateOrInsert must report exactly one affected row for each link, or the loop
                // stops with 944.
                if (count != 1) {
                    ErrorLogger.logDebug (LOG_TAG, "fail to add. id:"
                            + tags[i].getContentId () + " count:" + count);
                    return 944;
                }
            }
        } catch (SQLiteFullException e) {
            e.printStackTrace ();
            return 942;
        } catch (SQLiteDatabaseCorruptException e) {
            e.printStackTrace ();
            return 943;
        }
        return 0;
    }

    /**
     * Sets only the tag ID column, wrapped in literal single quotes, for the replacement done in
     * updateTagIds.
     */
    private static ContentValues buildTagValues (String repId)
    {
        ContentValues cv = new ContentValues ();
        cv.put (ContentsTagTable.COLUMN_TAG_ID, '\'' + repId + '\'');
        return cv;
    }

    /**
     * コンテンツIDのリストからコンテンツがもつタグ情報を問い合わせる。
     * 
     * @param context
     * @return
     * @throws SQLiteFullException
     * @throws SQLiteDatabaseCorruptException
     */
    public static ContentTagRecord[] queryTagsByIds (final Context context,
            String[] contentIds)
            throws SQLiteFullException, SQLiteDatabaseCorruptException
    {
        // A null array gives null. An empty array returns an empty result without querying, which
        // also keeps joinQuoted from getting zero elements.
        if (context == null || contentIds == null) {
            ErrorLogger.logDebug (LOG_TAG, "invalid param. context, contentIds"
                    + (contentIds == null ? "null" : String.valueOf (contentIds.length)));
            return null;
        } else if (contentIds.length == 0) {
            return new ContentTagRecord[0];
        }
        //  IDの空チェック
        for (int i = 0; i < contentIds.length; i++) {
            // One null or empty ID fails the whole call.
            if (contentIds[i] == null || contentIds[i].length () == 0) {
                ErrorLogger.logDebug (LOG_TAG, "invalid param. item[" + i
                        + "]:" + contentIds[i]);
                return null;
            }
        }
        //  フィルタ構成
        StringBuffer where = new StringBuffer ();
        where.append ("tbl_contents.");
        where.append (ContentsTagTable.COLUMN_CONTENTS_ID);
        where.append (" IN (");
        where.append (ContentSyncDb.joinQuoted (contentIds));
        where.append (")");

        where.append (" ORDER BY ");
        where.append ("tbl_contents.");
        where.append (ContentsTagTable.COLUMN_UPDATE_DATE);
        where.append (" DESC ");

        // ORDER BY is appended to the selection string, so rows come back newest update date
        // first, for example "tbl_contents.<id> IN ('a','b') ORDER BY tbl_contents.<update date>
        // DESC".
        Cursor[] cursor = ContentProviderAccess.queryUri (context
                .getContentResolver (), ContentProviderUtils.MW_URI,
                "contentstag", ContentTagRecord.COLUMNS,
                where.toString (), null);
        if (cursor == null || cursor[0] == null) {
            ErrorLogger.logDebug (LOG_TAG, "fail to get cursor");
            return null;
        }
        final int count = cursor[0].getCount ();
        cursor[0].moveToFirst ();

        ContentTagRecord[] items = new ContentTagRecord[count];
        for (int i = 0; i < count; i++) {
            String id = cursor[0].getString (0);
            String repId = cursor[0].getString (1);
            // A NULL show number becomes 999 and a NULL delete flag becomes 0. The content and tag
            // IDs are read without null checks.
            int priority =
                    cursor[0].isNull (2) ? 999 : cursor[0].getInt (2);
            String registDate = cursor[0].isNull (3) ? null : cursor[0]
                    .getString (3);
            String updateDate = cursor[0].isNull (4) ? null : cursor[0]
                    .getString (4);
            int delFlag = cursor[0].isNull (5) ? 0 : cursor[0].getInt (5);
            items[i] = new ContentTagRecord (id, repId, priority, registDate,
                    updateDate, delFlag);
            cursor[0].moveToNext ();
        }
        cursor[0].close ();

        return items;
    }

    /**
     * 指定した日付以降で更新されたコンテンツを問い合わせる。
     * 
     * @param context
     * @param date
     * @return
     * @throws SQLiteFullException
     * @throws SQLiteDatabaseCorruptException
     */
    public static String[] queryTagIdsSince (final Context context, String date)
            throws SQLiteFullException, SQLiteDatabaseCorruptException
    {
        //  フィルタ構成
        StringBuffer where = new StringBuffer ();
        where.append ("tbl_contents.");
        where.append (ContentsTagTable.COLUMN_UPDATE_DATE);
        where.append (" >= " + quote (date));

        where.append (" GROUP BY tbl_contents." + ContentsTagTable.COLUMN_CONTENTS_ID);

        // The selection is update date >= the quoted date, followed by GROUP BY content ID, so
        // each content appears once. quote turns a null date into the text 'null'.
        Cursor[] cursor = ContentProviderAccess.queryUri (context
                .getContentResolver (), ContentProviderUtils.MW_URI,
                "contentstag", ContentTagRecord.COLUMNS,
                where.toString (), null);
        if (cursor == null || cursor[0] == null) {
            ErrorLogger.logDebug (LOG_TAG, "fail to get cursor");
            return null;
        }
        final int count = cursor[0].getCount ();
        cursor[0].moveToFirst ();

        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            // Only column 0, the content ID, is read, so the result lists content IDs, one per
            // group, not tag IDs.
            String repId = cursor[0].getString (0);
            items[i] = new String (repId);
            cursor[0].moveToNext ();
        }
        cursor[0].close ();

        return items;
    }

    /**
     * 指定したコンテンツのタグ情報（削除フラグがたっていないタグのみ）を返す。
     * 
     * @param context
     * @param contentIds
     * @return
     * @throws SQLiteFullException
     * @throws SQLiteDatabaseCorruptException
     */
    public static ContentTagRecord[] queryActiveTags (final Context context,
            String[] contentIds) throws SQLiteFullException,
            SQLiteDatabaseCorruptException
    {
        // Same checks as queryTagsByIds: a null array gives null, an empty array returns an empty
        // result, and one empty ID fails the call.
        if (context == null || contentIds == null) {
            ErrorLogger.logDebug (LOG_TAG, "invalid param. context, contentIds"
                    + (contentIds == null ? "null" : String.valueOf (contentIds.length)));
            return null;
        } else if (contentIds.length == 0) {
            return new ContentTagRecord[0];
        }
        //  IDの空チェック
        for (int i = 0; i < contentIds.length; i++) {
            if (contentIds[i] == null || contentIds[i].length () == 0) {
                ErrorLogger.logDebug (LOG_TAG, "invalid param. item[" + i
                        + "]:" + contentIds[i]);
                return null;
            }
        }
        //  フィルタ構成
        StringBuffer where = new StringBuffer ();
        where.append ("tbl_contents.");
        where.append (ContentsTagTable.COLUMN_CONTENTS_ID);
        where.append (" IN (");
        where.append (ContentSyncDb.joinQuoted (contentIds));
        where.append (")");
        //  削除フラグが立っていないことを指定
        where.append (" AND ");
        where.append ("tbl_contents.");
        where.append (ContentsTagTable.COLUMN_DELETE_FLAG);
        where.append (" != ");
        where.append (1);

        // Unlike queryTagsByIds, this filter drops links whose delete flag is 1 or NULL and adds
        // no ordering.
        Cursor[] cursor = ContentProviderAccess.queryUri (context
                .getContentResolver (), ContentProviderUtils.MW_URI,
                "contentstag", ContentTagRecord.COLUMNS,
                where.toString (), null);
        if (cursor == null || cursor[0] == null) {
            ErrorLogger.logDebug (LOG_TAG, "fail to get cursor");
            return null;
        }
        final int count = cursor[0].getCount ();
        cursor[0].moveToFirst ();

        ContentTagRecord[] items = new ContentTagRecord[count];
        for (int i = 0; i < count; i++) {
            String id = cursor[0].getString (0);
            String repId = cursor[0].getString (1);
            int priority =
                    cursor[0].isNull (2) ? 999 : cursor[0].getInt (2);
            String registDate = cursor[0].isNull (3) ? null : cursor[0]
                    .getString (3);
            String updateDate = cursor[0].isNull (4) ? null : cursor[0]
                    .getString (4);

            // The five-argument constructor is used, so flags is 0 in every returned record even
            // though column 5 is fetched.
            items[i] = new ContentTagRecord (id, repId, priority, registDate,
                    updateDate);
            cursor[0].moveToNext ();
        }
        cursor[0].close ();

        return items;
    }

    /**
     * コンテンツとタグの関連づけを削除する。
     * 
     * @param tags コンテンツID・タグIDの一覧
     * @return 0:成功、それ以外:エラーコード
     */
    public static int removeTags (final Context context, ContentTagRecord[] tags)
    {
        // Codes are 951 for bad arguments and 954 when not exactly one row is deleted. Both a full
        // and a corrupt database return 952.
        if (context == null || tags == null || tags.length == 0) {
            ErrorLogger
                    .logDebug (LOG_TAG, "remove:param error. context, items");
            return 951;
        }
        try {
            for (int i = 0; i < tags.length; i++) {
                if (tags[i] == null) {
                    ErrorLogger.logDebug (LOG_TAG, "remove:param error. items["
                            + i + "]");
                    return 951;
                }
                //  削除処理
                String where = ContentsTagTable.COLUMN_CONTENTS_ID + "="
                        + quote (tags[i].getContentId ()) + " AND "
                        + ContentsTagTable.COLUMN_TAG_ID + "="
                        + quote (tags[i].getTagId ());
                // Deletes go to APP_URI, while the other calls in this class use MW_URI.
                final int count = ContentProviderAccess.deleteFrom (
                        context.getContentResolver (),
                        ContentProviderUtils.APP_URI, "contentstag",
                        where);
                // A missing pair (0 rows) and a duplicated pair (more than 1 row) both stop the
                // loop with 954, after earlier links are already deleted.
                if (count != 1) {
                    ErrorLogger.logDebug (LOG_TAG, "fail to remove. id:"
                            + tags[i].getContentId () + " count:" + count);
                    return 954;
                }
            }
        } catch (SQLiteFullException e) {
            e.printStackTrace ();
            return 952;
        } catch (SQLiteDatabaseCorruptException e) {
            e.printStackTrace ();
            return 952;
        }
        return 0;
    }

    /**
     * コンテンツに関連づいたタグIDを置き換える。
     * 
     * @param context
     * @param tagIds 変更前タグID・変更後タグIDの組の一覧
     * @return 0:成功、それ以外:エラーコード
     */
    public static int updateTagIds (final Context context, final String[][] tagIds)
    {
        // tagIds holds {before, after} pairs, so {{"t1","t9"}} moves every link with tag t1 to tag
        // t9. Codes are 961 for bad arguments, 962 for a full database, 963 for corruption and 964
        // when no row changed.
        if (context == null || tagIds == null || tagIds.length == 0) {
            ErrorLogger.logDebug (LOG_TAG, "updateTagIds: invalid params: context, tagIds");
            return 961;
        }
        try {
            for (int i = 0; i < tagIds.length; i++) {
                String[] tags = tagIds[i];
                // Each pair needs exactly two non-empty IDs. It is checked just before it is
                // applied, so the pairs before it are already written.
                if (tags == null || tags.length != 2) {
                    ErrorLogger.logDebug (LOG_TAG, "invalid param: idx:"
                            + i);
                    return 961;
                }
                String before_id = tags[0];
                String after_id = tags[1];
                if (before_id == null || after_id == null
                        || before_id.length () == 0 || after_id.length () == 0) {
                    ErrorLogger.logDebug (LOG_TAG,
                            "updateTagIds:invalid param: idx:" + i
                                    + " before:" + before_id + " after:"
                                    + after_id);
                    return 961;
                }
                //  変換
                final ContentValues values = buildTagValues (after_id);
                final String where = ContentsTagTable.COLUMN_TAG_ID + "="
                        + quote (before_id);

                // One call updates every link carrying before_id, so more than one affected row is
                // expected.
                int count = ContentProviderAccess.updateUri (
                        context.getContentResolver (),
                        ContentProviderUtils.MW_URI,
                        "contentstag",
                        values,
                        where);
                // Only zero rows counts as failure, so a before_id that no link uses stops the
                // remaining pairs with 964.
                if (count <= 0) {
                    ErrorLogger.logDebug (LOG_TAG, "updateTagIds:fail to update. before_id:"
                            + before_id + " after_id:" + after_id);
                    return 964;
                }
            }
        } catch (SQLiteFullException e) {
            e.printStackTrace ();
            return 962;
        } catch (SQLiteDatabaseCorruptException e) {
            e.printStackTrace ();
            return 963;
        }
        return 0;
    }

}
