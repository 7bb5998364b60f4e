/*
 * Reads, writes, renames and deletes tag rows through ContentProviderAccess, using the
 * ContentResolver of the given Context. loadTags returns TagRecord objects for rows not flagged as
 * deleted. addTags, renameTags and removeTags handle their arrays one element at a time and return
 * 0 on success or an error code. In each code family the last digit 1 means bad input, 2 a full
 * database, 3 a corrupt database and 4 an unexpected row count. A failing element stops the loop,
 * and these methods do not undo the elements already handled.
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
import jp.co.welrirel.bsfw.cmc.provider.TagTable;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class TagStore {
    private static final String TAG = "h";

    /**
     * タグリストを取得する
     *
     * @param context
     * @return タグリスト
     */
    public static TagRecord[] loadTags(Context context)
            throws SQLiteFullException, SQLiteDatabaseCorruptException {
        // A null context gives null rather than an empty array, so callers must handle both
        // results.
        if(context == null)  {
            ErrorLogger.logDebug(TAG, "invalid param. context");
            return null;
        }
        //select
        StringBuffer where = new StringBuffer();
        where.append("mst_tag.").append(TagTable.COLUMN_DELETE_FLAG)
            .append(" != ").append(1);

        //SELECT実施
        Cursor[] cursors = ContentProviderAccess.queryUri(context.getContentResolver(),
                ContentProviderUtils.MW_URI,
                "tag", TagRecord.PROJECTION, where.toString(), null);
        // The query keeps rows whose delete flag is anything other than 1. Only the first cursor
        // of the returned array is read, and a null array or null first cursor gives null.
        if(cursors == null || cursors[0] == null) {
            ErrorLogger.logDebug(TAG, "fail to get cursor");
            return null;
        }
        //データを取得
        int len = cursors[0].getCount();
        // With zero rows, len is 0 and an empty array is returned.
        cursors[0].moveToFirst();
        TagRecord[] rets = new TagRecord[len];
        for (int idx = 0; idx < len; idx++) {
            // Columns are read by index, so they must stay in the order of TagRecord.PROJECTION.
            String id = cursors[0].getString(0);
            String name = (cursors[0].isNull(1))?null:cursors[0].getString(1);
            // A NULL content count is replaced by 999, which callers cannot tell apart from a
            // stored 999.
            int cnt = (cursors[0].isNull(2))? 999:cursors[0].getInt(2);
            String create_date = (cursors[0].isNull(3))?null:cursors[0].getString(3);
            String update_date = (cursors[0].isNull(4))?null:cursors[0].getString(4);
            rets[idx] = new TagRecord(id, name, cnt, create_date, update_date);
            cursors[0].moveToNext();
        }
        //終了処理
        cursors[0].close();
        return rets;
    }

    /**
     * タグ情報を保存する
     *
     * @param context
     * @param tags タグ情報
     * @return エラーコード
     */
    public static int addTags(Context context, TagRecord[] tags) {
        // A null or empty array is rejected with 971 before anything is written. A null element
        // found later also returns 971, but only after the earlier elements were saved.
        if(context == null || tags == null || tags.length == 0)  {
            ErrorLogger.logDebug(TAG, "add:param error. context, items");
            return 971;
        }
        try{
            for(int idx = 0; idx < tags.length; idx++) {
                if(tags[idx] == null)  {
                    ErrorLogger.logDebug(TAG, "add:param error. items["+ idx + "]");
                    return 971;
                }
                //replace条件を編集(主キー)
                StringBuilder builder = new StringBuilder();
                // sqlEscapeString wraps the ID in single quotes and doubles any embedded quote, so
                // O'k becomes 'O''k'. String.valueOf turns a null ID into the text null.
                builder.append(TagTable.COLUMN_TAG_ID).append("=")
                        .append(DatabaseUtils.sqlEscapeString(String.valueOf(tags[idx].getTagId())));

                //insert値の編集
                ContentValues values = TagRecord.toContentValues(tags[idx]);

                //更新実行
                int cnt;
                // Exactly one affected row is required; any other count returns 974 and is logged.
                cnt = ContentProviderAccess.
                        updateOrInsert(context.getContentResolver(), ContentProviderUtils.MW_URI,
                                "tag", values,
                                builder.toString(), TagTable.COLUMN_DELETE_FLAG);
                if (cnt != 1) {
                    ErrorLogger.logDebug(TAG, "fail to add. id:" + tags[idx].getTagId() + " count:" + cnt);
                    return 974;
                }
            }
        }catch (SQLiteFullException e) {
            // Either SQLite exception ends the whole loop, so the elements after the failing one
            // are not attempted.
            e.printStackTrace();
            return 972;
        } catch (SQLiteDatabaseCorruptException e) {
            e.printStackTrace();
            return 973;
        }
        return 0;
    }
    /**
     * Builds the single-column update used by renameTags, quoting the new ID the same way
     * TagRecord.toContentValues quotes IDs.
     */
    private static ContentValues tagValues(String tagId) {
        ContentValues values = new ContentValues();
        values.put(TagTable.COLUMN_TAG_ID, "'"+ tagId +"'");
        return values;
    }
    /**
     * タグ情報を更新する
     *
     * @param context
     * @param tagIds 変更前と変更後のタグIDの組
     * @return エラーコード
     */
    public static int renameTags(Context context, String[][] tagIds) {
        // Each pair must be a two-element array of non-empty before and after IDs. Any violation
        // returns 991, possibly after earlier pairs were already renamed.
        if (context == null || tagIds == null || tagIds.length == 0) {
            ErrorLogger.logDebug(TAG, "update tags: invalid param: context, tagIds");
            return 991;
        }
        try {
            for (int idx = 0; idx < tagIds.length; idx++) {
                //パラメータ取り出し
                if(tagIds[idx] == null || tagIds[idx].length != 2) {
                    ErrorLogger.logDebug(TAG, "update tags: invalid param: idx:" + idx);
                    return 991;
                }
                String before_id =  tagIds[idx][0];
                String after_id =  tagIds[idx][1];
                //パラメータチェック
                if(before_id == null || after_id == null
                        || before_id.length() == 0 || after_id.length() == 0) {
                    ErrorLogger.logDebug(TAG, "invalid param: idx:"+idx+" before:"+before_id+" after:"+after_id);
                    return 991;
                }
                //update値の編集
                ContentValues values = tagValues(after_id);
                //update条件を編集(主キー)
                StringBuilder where = new StringBuilder();
                where.append(TagTable.COLUMN_TAG_ID).append("=").append(DatabaseUtils.sqlEscapeString(before_id));

                //更新実行
                int cnt = 0;
                // Rows whose ID equals before_id get after_id. Any positive count succeeds, so
                // unlike addTags several matched rows are accepted, while zero returns 994.
                cnt = ContentProviderAccess.updateUri(context.getContentResolver(), ContentProviderUtils.MW_URI,
                        "tag", values, where.toString());
                if (cnt <= 0) {
                    ErrorLogger.logDebug(TAG, "fail to update. before_id:" + before_id+ " after_id:" + after_id);
                    return 994;
                }
            }
        } catch (SQLiteFullException e) {
            e.printStackTrace();
            return 992;
        } catch (SQLiteDatabaseCorruptException e) {
            e.printStackTrace();
            return 993;
        }
        return 0;
    }


    /**
     * タグ情報を削除する
     *
     * @param context
     * @param tags タグ情報
     * @return エラーコード
     */
    public static int removeTags(Context context, TagRecord[] tags) {
        if(context == null || tags == null || tags.length == 0)  {
            ErrorLogger.logDebug(TAG, "remove:param error. context, items");
            return 981;
        }
        try{
            for(int idx = 0; idx < tags.length; idx++) {
                if(tags[idx] == null)  {
                    ErrorLogger.logDebug(TAG, "remove:param error. items["+ idx + "]");
                    return 981;
                }
                //where条件を編集(主キー)
                StringBuilder builder = new StringBuilder();
                builder.append(TagTable.COLUMN_TAG_ID).append("=")
                        .append(DatabaseUtils.sqlEscapeString(String.valueOf(tags[idx].getTagId())));
                //delete実行
                int cnt;
                // Deletion goes through APP_URI, whereas loading, adding and renaming use MW_URI.
                // A count of zero or less returns 984.
                cnt = ContentProviderAccess.deleteFrom(context.getContentResolver(), ContentProviderUtils.APP_URI,
                        "tag", builder.toString());
                if (cnt <= 0) {
                    ErrorLogger.logDebug(TAG, "fail to remove. id:" + tags[idx].getTagId() + "count:" + cnt);
                    return 984;
                }
            }
        }catch (SQLiteFullException e) {
            e.printStackTrace();
            return 982;
        } catch (SQLiteDatabaseCorruptException e) {
            e.printStackTrace();
            return 983;
        }
        return 0;
    }


}
