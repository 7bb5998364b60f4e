package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.ContentsTagTable;
import jp.co.welrirel.bsfw.serversync.apis.ServerTimeChecker;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import app.log.Logger;

/**
 * コンテンツテーブルの設定内容をまとめて取得する。
 */
public class ContentQueries {
    /** ログタグ */
    private static final String        LOG_TAG;

    private static final String        TRIAL_TAG       = "OTAMESHI";

    static final String                MIME_XMDF_DICT  = "application/x-sharp-xmdf-dict";
    static final String                MIME_TEXT       = "text/plain";
    static final String                MIME_PDF        = "application/pdf";
    static final String                MIME_NEO_XMDF_DICT  = "application/x-sharp-neo-xmdf-dict";
    static final String                MIME_NEO_XMDF  = "application/x-sharp-neo-xmdf";

    public static final int            FLAG_ON         = 1;

    public static int[]                limits;

    public static final int            MODE_ALL        = 4;
    private static final int           TYPE_FOUR       = 4;
    private static final int           TYPE_TWO        = 2;

    private static int                 QUERY_LIMIT;

    public static int                  sortKind;
    public static int                  listType;

    private static final Uri           contentsUri;

    /** コンテンツTBL名+タグTBL名+タグMstTBL名 */
    private static final String        CONTENT_TAG_TABLES = "contents,contentstag,tag";
    private static final String        CONTENT_TAG_JOIN_WHERE;
    private static final String        FOLDER_TYPES;
    private static final String[]      CONTENT_COLUMNS;
    private static final String        CONTENT_FILTER;

    static class CursorEntry {
        int     index;
        Cursor  cursor;
        CursorEntry(int index, Cursor cursor) {
            this.index = index;
            this.cursor = cursor;
        }
    }

    /**
     * コンテンツのファイルを削除し、コンテンツテーブルのファイル情報をクリアする。
     *
     * @param resolver
     *            ContentResolver
     * @param c
     *            コンテンツテーブルのクエリ結果。
     * @param baseUri
     *            コンテンツテーブルのベースURI。
     * @return 更新された件数。エラー時は0。
     * @throws SQLiteFullException
     *             トランザクション開始時、またはテーブル更新時に発生。
     */
    private static int deleteRowsWithFiles(ContentResolver resolver, Cursor c, Uri baseUri) throws SQLiteFullException, SQLiteException {
        int updated = 0;
        ContentValues values = new ContentValues();
        int l = c.getCount();
        if (l > 0) {
            // A non-empty cursor opens a provider-side transaction by inserting into
            // "<base>/transaction". Every path after this point must end in exactly one "commit"
            // or "rollback" insert, or the transaction stays open.
            Uri query = Uri.withAppendedPath(baseUri, "transaction");
            try {
                // If the disk is full here, no transaction was opened. The exception is logged and
                // rethrown without a rollback.
                resolver.insert(query, values);
            } catch (SQLiteFullException sqle) {
                ErrorLogger.write(LOG_TAG, sqle.getMessage());
                throw sqle;
            }
            try {
                // The cursor must list CONTENTS_ID in column 0 and the stored file path in column
                // 1. The loop moves by count, so it expects exactly getCount() rows in that order.
                c.moveToFirst();
                for (int i = 0; i < l; i++) {
                    String path = c.getString(0);
                    String pathfullName = c.getString(1);
                    if(pathfullName != null){
                        pathfullName = ContentProviderUtils.toFullPath(pathfullName);
                        File file = new File(pathfullName);
                        // A file that is already missing does not stop the loop. Only a file that
                        // exists but cannot be deleted fails the whole batch.
                        if(file.exists() && !file.delete()) {
                            // When the base URI's last segment is "pre", an undeletable file is
                            // tolerated and the row is still cleared. For any other base it
                            // becomes a FileNotFoundException, which the generic catch turns into
                            // a rollback and a return of 0.
                            if(!baseUri.getLastPathSegment().equals("pre")) {
                                throw new FileNotFoundException(pathfullName + " cannot delete.");
                            }
                        }
                    }

                    // The ID is quoted with sqlEscapeString, so an ID containing a quote cannot
                    // break the WHERE clause.
                    String where = ContentsColumns.CONTENTS_ID + "=" + DatabaseUtils.sqlEscapeString(path);
                    ContentValues dummy = new ContentValues();
                    // The row itself stays in place. Only the three file columns are set to NULL,
                    // so the contents record survives with no file attached.
                    dummy.putNull(ContentsColumns.FILE_PATH);
                    dummy.putNull(ContentsColumns.FILE_NAME);
                    dummy.putNull(ContentsColumns.FILE_DATA);
                    updated += ContentProviderAccess.updateRows(resolver, baseUri, "contents", dummy, where.toString());

                    c.moveToNext();
                }
            } catch (SQLiteFullException sqle) {
                // On a full disk the whole batch is rolled back and the exception is rethrown.
                // Callers see the failure and get no partial count.
                resolver.insert(Uri.withAppendedPath(baseUri, "rollback"), values);

                ErrorLogger.write(LOG_TAG, sqle.getMessage());
                throw sqle;
            } catch (Exception e) {
                // Any other failure, including an undeletable file, rolls back every row updated
                // so far and returns 0. Files already deleted from disk in earlier iterations are
                // not restored.
                resolver.insert(Uri.withAppendedPath(baseUri, "rollback"), values);
                ErrorLogger.write(LOG_TAG, e.getMessage());
                return 0;
            }
            // Commit is reached only when every row succeeded. With an empty cursor nothing is
            // opened and the method returns 0.
            resolver.insert(Uri.withAppendedPath(baseUri, "commit"), values);
        }

        return updated;
    }

    private static Cursor[] queryPlainContents(Context context, int kind, int limit, CancelSignal signal) {
        // Column set 14 is used here. The layout of each set comes from
        // ContentItem.getColumnNames.
        String[] names = ContentItem.getColumnNames(14);

        // Only top-level contents (PARENT_ID IS NULL) that pass the status filter are selected.
        // The access condition is appended with no " AND ", so buildAccessCondition is expected to
        // supply its own connector.
        StringBuffer where = new StringBuffer();
        where.append(ContentsColumns.PARENT_ID);
        where.append(" IS NULL");

        where.append(" AND ");
        where.append(buildStatusCondition(false));

        where.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));

        StringBuffer orderby = buildOrderClause(kind, false);
        // LIMIT is added only for a positive limit. Zero or a negative value means no limit.
        if (limit > 0) {
            orderby.append(" LIMIT " + limit);
        }
        Cursor[] cursors = ContentProviderAccess.query(context.getContentResolver(), "contents", names, where.toString(), orderby.toString(),
                signal);

        return cursors;
    }

    /**
     * 最近取り込まれたコンテンツアイテムを取得します。
     *
     * @param context
     *            コンテンツエリアのurlを取得するためのコンテキスト
     * @param kind
     *            コンテンツの並び替え順
     * @return コンテンツリスト
     */
    public static ContentItem[] getContents(Context context, int kind) throws SQLiteFullException, SQLiteException {
        // This is the same as getRecentContents without cancellation. It returns null for any kind
        // other than 0.
        return getRecentContents(context, kind, null);
    }

    /**
     * Despite its name, this method deletes files and clears file columns for every non-protected
     * row that matches where, and returns how many rows were updated. It also changes the caller's
     * where buffer by appending the PROTECT_FLAG condition.
     */
    private static int countContents(Context context, StringBuffer where, int kind) throws SQLiteFullException, SQLiteException {
        Uri internal = ContentProviderUtils.INTERNAL_URI;

        // " AND " is added only when a condition already exists, so an empty buffer becomes just
        // "PROTECT_FLAG != 1".
        if (where.length() != 0) {
            where.append(" AND ");
        }
        where.append(ContentsColumns.PROTECT_FLAG);
        where.append(" != ");
        where.append(FLAG_ON);

        String[] columns = { ContentsColumns.CONTENTS_ID, ContentsColumns.FILE_PATH };

        ContentResolver resolver = context.getContentResolver();
        Cursor[] cursors = ContentProviderAccess.selectRows(resolver, "contents", columns, where.toString(), null);

        // The result is expected as [internal, external]. Any other length is treated as nothing
        // to do and returns 0 before anything is deleted.
        if (cursors.length != TYPE_TWO) {
            return 0;
        }

        int deleted = 0;

        if (cursors[0] != null) {
            // Each storage area goes through its own transaction against its own base URI. If the
            // external pass fails, the internal pass has already been committed.
            deleted = deleteRowsWithFiles(resolver, cursors[0], internal);
            cursors[0].close();
        }
        if (cursors[1] != null) {
            Uri external = ContentProviderUtils.EXTERNAL_URI;
            deleted += deleteRowsWithFiles(resolver, cursors[1], external);
            cursors[1].close();
        }

        return deleted;
    }

    private static Cursor[][] queryExtraContents(Context context, int kind, int limit, CancelSignal signal) {
        // Column set 13 is used. Only child rows (PARENT_ID IS NOT NULL) are scanned here.
        String[] columns = ContentItem.getColumnNames(13);

        StringBuffer where = new StringBuffer();
        where.append(ContentsColumns.PARENT_ID);
        where.append(" IS NOT NULL ");
        where.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));
        where.append(" AND ");
        where.append(buildStatusCondition(false));

        StringBuffer orderby = buildOrderClause(kind, true);

        Cursor[] cursors = ContentProviderAccess.selectSorted(context.getContentResolver(), "contents", columns, where.toString(), orderby.toString());
        // Cancellation is checked after the query and again for each row. When it fires, every
        // cursor is closed and null is returned instead of a partial result.
        if (signal != null) {
            if (signal.isCancelled()) {
                closeCursors(cursors);
                return null;
            }
        }

        String link;

        int l;
        Cursor[][] result = new Cursor[2][];

        // The rows are grouped by the COLUMN_LINK value. The first row seen for a link goes into
        // folders. A second row for the same link moves that first row into oldfav. Any further
        // rows for a link already in oldfav are skipped. So folders ends up with links seen once
        // and oldfav with links seen two or more times, each keeping the first row's values.
        HashMap oldfav = new HashMap();
        HashMap folders = new HashMap();

        try {
            for (int k = 0; k < cursors.length; k++) {
                Cursor c = cursors[k];
                if (c == null) {
                    continue;
                }
                l = c.getCount();
                c.moveToFirst();
                for (int i = 0; i < l; i++) {
                    link = c.getString(c.getColumnIndex(ContentItem.COLUMN_LINK));
                    // Rows with a null or empty link are never grouped.
                    if ((link == null) || (link.length() == 0)) {
                        c.moveToNext();
                        continue;
                    }
                    if (oldfav.containsKey(link)) {
                        if (signal != null) {
                            if (signal.isCancelled()) {
                                closeCursors(cursors);
                                return null;
                            }
                        }

                        c.moveToNext();
                        continue;
                    }
                    if (folders.containsKey(link)) {
                        Object[] row = (Object[]) folders.remove(link);
                        if (row != null) {
                            oldfav.put(link, row);
                        }
                    } else {
                        Object[] extra = readRowValuesExtended(c, columns);
                        folders.put(link, extra);
                    }
                    if (signal != null) {
                        if (signal.isCancelled()) {
                            closeCursors(cursors);
                            return null;
                        }
                    }

                    c.moveToNext();
                }
                // Each input cursor is closed once it has been read. The returned MatrixCursors
                // hold copies of the row values.
                c.close();
            }

            result[0] = new Cursor[1];
            result[0][0] = buildMatrixCursor(folders, columns);

            result[1] = new Cursor[1];
            result[1][0] = buildMatrixCursor(oldfav, columns);

        } catch (Exception e) {
            Logger.e(LOG_TAG, e + "");
        }

        return result;
    }

    //////////////////////////////////////////////////////////

    public static ContentItem[] getRecentContents(Context context, int kind, CancelSignal signal) throws SQLiteFullException, SQLiteException {
        if (context == null) {
            return null;
        }

        ContentResolver resolver = context.getContentResolver();

        // This condition (CONTENTS_TYPE=8) is shared by the expiry delete and the later select.
        // iniLen records its length so the expiry part can be cut off afterwards.
        StringBuffer where = new StringBuffer();
        where.append(ContentsColumns.CONTENTS_TYPE);
        where.append("=");
        where.append(8);

        int iniLen = where.length();

        ServerTimeChecker checker = new ServerTimeChecker(context);
        int stateTimeCheck = checker.checkTime();

        boolean isChangedTotal = false;
        // Expired items are removed only when the server time check returns 0, so a clock that
        // cannot be verified never deletes anything.
        if(stateTimeCheck == 0) {
            try {
                // When the disk is full, reserved space is released temporarily so the delete can
                // run, and it is restored afterwards. isChangedTotal records whether that
                // happened.
                ContentProviderUtils.checkDiskSpace();
            } catch (SQLiteFullException e) {
                ContentProviderUtils.reserveSpace();
                isChangedTotal = true;
            }
            where.append(" AND ");
            where.append(ContentsColumns.EXPIRE_DATE);
            where.append("< ");
            where.append(ContentProviderUtils.currentTime());
            removeContents(context, where, true, 8);
            if(isChangedTotal == true) {
                ContentProviderUtils.releaseSpace();
            }
        }

        // Only kind 0 is supported. Any other kind returns null, but only after the expiry cleanup
        // above has already run.
        if (kind != 0) {
            return null;
        }

        String[] columns = ContentItem.getColumnNames(kind);

        where.setLength(iniLen);
        StringBuffer orderby = new StringBuffer();
        orderby.append("ORDER BY ");
        orderby.append(ContentsColumns.REGIST_DATE);
        orderby.append(" DESC, ");
        orderby.append(ContentsColumns.TITLE);
        orderby.append(" DESC");
        // QUERY_LIMIT is used both in the SQL and as the item cap in buildItems, so the two counts
        // stay the same.
        orderby.append(" LIMIT ");
        orderby.append(QUERY_LIMIT);

        Cursor[] cursors = ContentProviderAccess.query(resolver, "contents", columns, where.toString(), orderby.toString(), signal);
        int l = cursors.length;

        CursorEntry[] b = new CursorEntry[l];
        fillCursorHolders(b, 0, cursors, kind);
        ContentItem[] contents = buildItems(context, b, QUERY_LIMIT, null, signal);

        return contents;
    }

    //////////////////////////////////////////////////////////
    /**
     * コンテンツ IDでタグの設定を削除します。
     * @param context コンテキスト
     * @param contentsId コンテンツIDです。
     * @return 削除に成功した場合に true が、それ以外は false が返ります。
     * @throws SQLiteFullException ContentProviderUtilsで例外が発生場合、もしくはContentProviderでSQLiteFullExceptionが発生場合
     */
    public static boolean deleteTagByName(Context context, String contentsId) throws SQLiteFullException {
        // The free-space check comes before argument validation, so a full disk throws even for a
        // null ID.
        ContentProviderUtils.checkDiskSpace();

        if (contentsId == null) {
            return false;
        }

        //数値でも文字でも可
        if (contentsId.length() == 0 || contentsId.equals("")) {
            return false;
        }

        //存在チェック
        Uri[] contentsBaseUri = buildContentUris(context, contentsId);
        // Both base URIs must exist. Only the internal contentstag table is changed, and external
        // is computed but not used.
        if (contentsBaseUri == null || contentsBaseUri.length != TYPE_TWO) {
            return false;
        }

        Uri internal = Uri.withAppendedPath(contentsBaseUri[0], "contentstag");
        Uri external = Uri.withAppendedPath(contentsBaseUri[1], "contentstag");

        StringBuffer where = new StringBuffer();
        where.append(ContentsTagTable.COLUMN_CONTENTS_ID);
        where.append("=" + DatabaseUtils.sqlEscapeString(contentsId));
        where.append(" AND ");
        where.append(ContentsTagTable.COLUMN_TAG_ID);
        where.append("=");
        where.append("0");

        int deleted = 0;

        try {
            deleted = context.getContentResolver().delete(internal, where.toString(), null);
            // Success requires exactly one row. No match, or more than one, returns false and
            // sends no notification.
            if(deleted != 1) {
                return false;
            }
            context.getContentResolver().notifyChange(ContentProviderUtils.FAVORITE_CHANGED_URI, null);
        } catch (SQLiteFullException sqle) {
            // A full disk is passed to the caller. Every other error is logged and reported as
            // false.
            throw sqle;
        } catch(Exception ex) {
            ErrorLogger.write(LOG_TAG, ex.getMessage());
            return false;
        }

        return true;
    }

    //フォルダコンテンツのクエリ用whereを作成します
    private static String buildIdInClause() {
        StringBuffer normal = new StringBuffer();
        normal.append("mst_contents.");
        normal.append(ContentsColumns.CONTENTS_TYPE);
        normal.append(" IN (");
        normal.append(FOLDER_TYPES);
        normal.append(")");

        return normal.toString();
    }

    public static ContentItem[] getContentsByMimeType(Context context, String mime) throws SQLiteFullException {
        return getContentsByMimeTypeWithOrder(context, mime, null);
    }

    //////////////////////////////////////////////////////////
    public static boolean deleteTagOf(Context context, ContentItem item) throws SQLiteFullException {
        ContentProviderUtils.checkDiskSpace();

        if (item == null) {
            return false;
        }

        String id = item.getContentsId();
        if (id == null) {
            return false;
        }

        //数値でも文字でも可
        if (id.length() == 0 || id.equals("")) {
            return false;
        }

        //存在チェック
        Uri[] contentsBaseUri = buildContentUris(context, id);
        if (contentsBaseUri == null || contentsBaseUri.length != TYPE_TWO) {
            return false;
        }

        Uri internal = Uri.withAppendedPath(contentsBaseUri[0], "contentstag");
        Uri external = Uri.withAppendedPath(contentsBaseUri[1], "contentstag");

        StringBuffer where = new StringBuffer();
        where.append(ContentsTagTable.COLUMN_CONTENTS_ID);
        where.append("=" + DatabaseUtils.sqlEscapeString(id));
        where.append(" AND ");
        where.append(ContentsTagTable.COLUMN_TAG_ID);
        where.append("=");
        where.append("0");

        int deleted = 0;

        try {
            deleted = context.getContentResolver().delete(internal, where.toString(), null);
            if(deleted != 1) {
                return false;
            }

            // The in-memory item is updated only after the row is confirmed deleted, so the object
            // and the table stay in agreement.
            item.setFavorite(0);

            context.getContentResolver().notifyChange(ContentProviderUtils.FAVORITE_CHANGED_URI, null);
        } catch (SQLiteFullException sqle) {
            throw sqle;
        } catch(Exception ex) {
            ErrorLogger.write(LOG_TAG, ex.getMessage());
            return false;
        }

        return true;
    }

    //////////////////////////////////////////////////////////
    /**
     * コンテンツリストをタイプ別に取得します。<br>
     * 取得数を制限します。
     * @param context コンテキスト
     * @param kind ソート条件です。
     * @param signal キャンセル通知です。
     * @return ContentItemの配列を返します。エラー時や一件もない場合はnullが返ります。
     * @throws SQLiteFullException ContentProviderAccessで例外が発生場合
     */
    public static ContentItem[] getContentsByType(Context context, int kind, CancelSignal signal) throws SQLiteFullException {
        if (context == null) {
            return null;
        }

        Cursor[] cursors = queryDistinctContents(context, kind, signal);
        if (signal != null) {
            if (signal.isCancelled()) {
                closeCursors(cursors);
                return null;
            }
        }
        int l = cursors.length;
        CursorEntry[] b = new CursorEntry[l];
        // Column set 15 is passed to fillCursorHolders here even though the query comes from
        // queryDistinctContents. The result is capped at limits[1], and limits must already be set
        // before this is called.
        fillCursorHolders(b, 0, cursors, 15);
        ContentItem.TypeComparator translator = new ContentItem.TypeComparator();
        ContentItem[] contents = buildItemsFromHolders(context, b, kind, limits[1], translator, signal);

        return contents;
    }

    public static ContentItem[] getContentsByMimeTypeWithOrder(Context context, String mime, CancelSignal signal) throws SQLiteFullException {
        int kind = 7;
        if (context == null || mime == null) {
            return null;
        }

        String[] columns = ContentItem.getColumnNames(kind);
        StringBuffer where = new StringBuffer();
        where.append(ContentsColumns.MIME_TYPE);
        where.append("=");
        where.append(DatabaseUtils.sqlEscapeString(mime));

        String orderby = null;
        ContentItem.TitleDescComparator comp = null;

        // Only the two dictionary MIME types get an explicit descending title order and the
        // matching comparator. For other types both are null and the provider order is kept.
        if (mime.equals(MIME_XMDF_DICT) || mime.equals(MIME_NEO_XMDF_DICT)) {
            orderby = " order by " + ContentsColumns.TITLE + " DESC ";
            comp = new ContentItem.TitleDescComparator();
        }

        Cursor[] cursors = ContentProviderAccess.query(context.getContentResolver(), "contents", columns, where.toString(), orderby, signal);
        CursorEntry[] b = new CursorEntry[cursors.length];
        fillCursorHolders(b, 0, cursors, kind);
        // A limit of -1 is passed, so the result has no cap.
        ContentItem[] contents = buildItems(context, b, -1, comp, signal);

        return contents;
    }

    //////////////////////////////////////////////////////////
    public static boolean deleteContentsAndNotify(Context context, ContentItem[] contents) throws SQLiteFullException{
        ContentProviderUtils.checkDiskSpace();

        if (context == null || contents == null) {
            return false;
        }

        // Only contents[0] is checked for null. The later setFavorite loop would fail on a null
        // element at index 1 or above.
        if(contents[0] == null) {
            return false;
        }

        String tag = commonTag(contents);
        if(tag == null) {
            return false;
        }

        // Only the first item's favorite tag row is deleted from the table. The other items are
        // changed in memory only, which assumes they share that row through commonTag.
        if(!deleteTagOf(context, contents[0])) {
            return false;
        }


        for(int i=1; i< contents.length; i++) {
            contents[i].setFavorite(0);
        }
        // FAVORITE_CHANGED_URI is notified again here, after deleteTagOf has already notified it
        // once.
        context.getContentResolver().notifyChange(ContentProviderUtils.FAVORITE_CHANGED_URI, null);

        return true;
    }

    //////////////////////////////////////////////////////////
    public static ContentItem[] getContentsByTag(Context context, int kind, String tags, CancelSignal signal) throws SQLiteFullException {
        if (context == null) {
            return null;
        }

        Cursor[] cursors = queryItemsByFolder(context, kind, tags, signal);
        if (signal != null) {
            if (signal.isCancelled()) {
                closeCursors(cursors);
                return null;
            }
        }

        CursorEntry[] b = new CursorEntry[cursors.length];
        fillCursorHolders(b, 0, cursors, 14);
        // The sort kind is passed in the slot that other callers use for an item limit.
        ContentItem[] contents = buildItems(context, b, kind, null, signal);
        return contents;
    }

    public static String toSdcardPath(String path) {
        if(path == null) {
            return null;
        }
        int pos = path.indexOf("/SND");
        // The path is rebased only when "/SND" appears after index 0. For example,
        // "/mnt/x/SND/a.bin" becomes "/sdcard/SND/a.bin". A path that starts with "/SND" is
        // returned unchanged.
        if(pos > 0) {
            return "/sdcard"+path.substring(pos);
        }
        return path;
    }

    //////////////////////////////////////////////////////////
    /**
     * コンテンツ IDでタグの設定を削除します。
     * @param context コンテキスト
     * @param contentsId コンテンツIDです。
     * @return 削除に成功した場合に true が、それ以外は false が返ります。
     * @throws SQLiteFullException ContentProviderUtilsで例外が発生場合、もしくはContentProviderでSQLiteFullExceptionが発生場合
     */
    public static boolean deleteTagAllNotify(Context context, String contentsId) throws SQLiteFullException {
        ContentProviderUtils.checkDiskSpace();

        if (contentsId == null) {
            return false;
        }

        //数値でも文字でも可
        if (contentsId.length() == 0 || contentsId.equals("")) {
            return false;
        }

        //存在チェック
        Uri[] contentsBaseUri = buildContentUris(context, contentsId);
        if (contentsBaseUri == null || contentsBaseUri.length != TYPE_TWO) {
            return false;
        }

        Uri internal = Uri.withAppendedPath(contentsBaseUri[0], "contentstag");
        Uri external = Uri.withAppendedPath(contentsBaseUri[1], "contentstag");

        StringBuffer where = new StringBuffer();
        where.append(ContentsTagTable.COLUMN_CONTENTS_ID);
        where.append("=" + DatabaseUtils.sqlEscapeString(contentsId));
        where.append(" AND ");
        where.append(ContentsTagTable.COLUMN_TAG_ID);
        where.append("=");
        where.append(-1);

        int deleted = 0;

        try {
            deleted = context.getContentResolver().delete(internal, where.toString(), null);
            if(deleted != 1) {
                return false;
            }
            context.getContentResolver().notifyChange(ContentProviderUtils.ALLSHELF_CHANGED_URI, null);
        } catch (SQLiteFullException sqle) {
            throw sqle;
        } catch(Exception ex) {
            ErrorLogger.write(LOG_TAG, ex.getMessage());
            return false;
        }

        return true;
    }

    //////////////////////////////////////////////////////////
    /**
     * 本棚のコンテンツを、ブックマークとラインマークの有無でグループ分けして取得します。
     * @param context コンテキスト
     * @param kind ソート条件です。
     * @return ContentItemの配列を返します。 エラー時や一件もない場合はnullが返ります。
     * @throws SQLiteFullException ContentProviderAccessで例外が発生場合
     */
    public static ContentItem[] queryBookmarkGroups(Context context, int kind, CancelSignal signal) throws SQLiteFullException {
        String[] columns = ContentItem.getColumnNames(16);

        // There are four disjoint groups: both mark counts above zero, line marks only, bookmarks
        // only, and neither. Appending them in this order gives the final list order, and each
        // group is sorted by last-read date and then ID, both descending.
        StringBuffer short_where = new StringBuffer();
        short_where.append(buildStatusCondition(true));
        short_where.append(" AND bookmark_cnt > 0");
        short_where.append(" AND linemark_cnt > 0");
        String idColumn = ContentsColumns.CONTENTS_ID;
        short_where.append(buildAccessCondition(context, true, "mst_contents.", idColumn));

        StringBuffer short_orderby = new StringBuffer();
        short_orderby.append("ORDER BY ");
        short_orderby.append(ContentsColumns.LAST_READ_DATE + " DESC, ");
        short_orderby.append(idColumn + " DESC");

        Cursor[] shortMarkedDocs = ContentProviderAccess.query(context.getContentResolver(), "contents", columns, short_where.toString(), short_orderby.toString(), signal);

        StringBuffer long_linememo_where = new StringBuffer();
        long_linememo_where.append(buildStatusCondition(true));
        long_linememo_where.append(" AND linemark_cnt > 0");
        long_linememo_where.append(" AND bookmark_cnt = 0");
        long_linememo_where.append(buildAccessCondition(context, true, "mst_contents.", idColumn));

        Cursor[] markedLongLinememoDocs = ContentProviderAccess.query(context.getContentResolver(), "contents", columns, long_linememo_where.toString(),
                short_orderby.toString(), signal);

        StringBuffer long_bookmark_where = new StringBuffer();
        long_bookmark_where.append(buildStatusCondition(true));
        long_bookmark_where.append(" AND bookmark_cnt > 0");
        long_bookmark_where.append(" AND linemark_cnt = 0");
        long_bookmark_where.append(buildAccessCondition(context, true, "mst_contents.", idColumn));

        Cursor[] markedLongBookmarkDocs = ContentProviderAccess.query(context.getContentResolver(), "contents", columns, long_bookmark_where.toString(),
                short_orderby.toString(), signal);

        StringBuffer muted_where = new StringBuffer();
        muted_where.append(buildStatusCondition(true));
        muted_where.append(" AND bookmark_cnt = 0");
        muted_where.append(" AND linemark_cnt = 0");
        muted_where.append(buildAccessCondition(context, true, "mst_contents.", idColumn));

        Cursor[] mutedDocs = ContentProviderAccess.query(context.getContentResolver(), "contents", columns, muted_where.toString(), short_orderby.toString(), signal);

        int len1 = 0;
        int len2 = 0;
        int len3 = 0;
        int len4 = 0;

        if (shortMarkedDocs != null) {
            len1 = shortMarkedDocs.length;
        }
        if (markedLongLinememoDocs != null) {
            len2 = markedLongLinememoDocs.length;
        }
        if (markedLongBookmarkDocs != null) {
            len3 = markedLongBookmarkDocs.length;
        }
        if (mutedDocs != null) {
            len4 = mutedDocs.length;
        }

        // Each group lands at an offset equal to the sum of the earlier group lengths, so the
        // slots never overlap. A group that is null or empty takes up no slots.
        CursorEntry[] b = new CursorEntry[len1 + len2 + len3 + len4];
        if (len1 > 0) {
            fillCursorHolders(b, 0, shortMarkedDocs, 16);
        }
        if (len2 > 0) {
            fillCursorHolders(b, len1, markedLongLinememoDocs, 16);
        }

        if (len3 > 0) {
            fillCursorHolders(b, len1 + len2, markedLongBookmarkDocs, 16);
        }
        if (len4 > 0) {
            fillCursorHolders(b, len1 + len2 + len3, mutedDocs, 16);
        }

        // The combined list is capped at limits[1], so the later groups are the first to be cut
        // off.
        ContentItem[] documents = buildItemsFromHolders(context, b, kind, limits[1], null, signal);
        return documents;
    }

    //////////////////////////////////////////////////////////
    public static ContentItem[] getContentsByFileType(Context context, String fileType) throws SQLiteFullException {
        return searchContents(context, fileType, null);
    }

    //////////////////////////////////////////////////////////
    public static boolean deleteTagByKey(Context context, String contentsId, boolean notify) throws SQLiteFullException {
        ContentProviderUtils.checkDiskSpace();

        if (contentsId == null) {
            return false;
        }
        //数値でも文字でも可
        if (contentsId.length() == 0 || contentsId.equals("")) {
            return false;
        }

        //存在チェック
        Uri[] contentsBaseUri = buildContentUris(context, contentsId);
        if (contentsBaseUri == null || contentsBaseUri.length != TYPE_TWO) {
            return false;
        }

        Uri internal = Uri.withAppendedPath(contentsBaseUri[0], "contentstag");

        StringBuffer where = new StringBuffer();
        where.append(ContentsTagTable.COLUMN_CONTENTS_ID);
        where.append("=" + DatabaseUtils.sqlEscapeString(contentsId));
        where.append(" AND ");
        where.append(ContentsTagTable.COLUMN_TAG_ID);
        where.append("=");
        where.append(-1);

        int deleted = 0;

        try {
            deleted = context.getContentResolver().delete(internal, where.toString(), null);
            if(deleted != 1) {
                return false;
            }
            // With notify set to false the row is still deleted, but observers are left for the
            // caller to inform.
            if(notify) {
                context.getContentResolver().notifyChange(ContentProviderUtils.ALLSHELF_CHANGED_URI, null);
            }
        } catch (SQLiteFullException sqle) {
            throw sqle;
        } catch(Exception ex) {
            ErrorLogger.write(LOG_TAG, ex.getMessage());
            return false;
        }

        return true;
    }

    //////////////////////////////////////////////////////////
    /**
     * コンテンツテーブルの内容を取得します。
     * 
     */
    public static ContentItem[] getContentsList(Context context, int kind, CancelSignal signal) throws SQLiteFullException {
        return loadMergedContents(context, 0, kind, signal);
    }
}
