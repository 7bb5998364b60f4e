package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Comparator;
import jp.co.welrirel.bsfw.cmc.provider.AuthorTable;
import jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsAuthorTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.ContentsTagTable;
import jp.co.welrirel.bsfw.cmc.provider.SeriesTable;
import jp.co.welrirel.bsfw.cmc.provider.SubscriptTable;
import jp.co.welrirel.bsfw.cmc.provider.TagTable;
import jp.co.welrirel.bsfw.serversync.apis.ServerTimeChecker;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class ContentQueries {

    static class CursorEntry {
        int index;
        Cursor cursor;

        CursorEntry(int index, Cursor cursor) {
            this.index = index;
            this.cursor = cursor;
        }
    }

    public static final int MODE_PLAIN = 0;
    public static final int FLAG_ON = 1;
    public static final int MODE_AUTHOR = 2;
    public static final int MODE_SERIES = 3;
    public static final int MODE_ALL = 4;

    private static final String KEY_OTAMESHI = "OTAMESHI";
    private static final String KEY_MIMETYPE = "MIMETYPE";

    //mime types
    static final String MIME_XMDF_DICT = "application/x-sharp-xmdf-dict";
    static final String MIME_XMDF = "application/x-sharp-xmdf";
    static final String MIME_ZBK = "application/x-zaurus-zbk";
    static final String MIME_TEXT_PLAIN = "text/plain";
    static final String MIME_PDF = "application/pdf";
    static final String MIME_NEO_XMDF_DICT = "application/x-sharp-neo-xmdf-dict";
    static final String MIME_NEO_XMDF = "application/x-sharp-neo-xmdf";

    private static final String LOG_TAG = "g";
    //table name
    private static final String CONTENTS_TABLE = "contents";
    private static final String CONTENT_TAG_COLUMNS = "contents,contentstag,tag";
    private static final String AUTHOR_JOIN_TABLES = "contents,contents_author,author";
    private static final String BOOKMARK_JOIN_TABLES = "contents,bookmarkinfo";

    private static final String SPACE = " ";
    private static final int MAX_ITEMS = 200;

    public static final int NO_LIMIT = -1;

    private static final String FILTER_TYPE_CODES = "4,8";

    private static final int KIND_ALL = 0;
    private static final int KIND_TEXT = 1;
    private static final int TYPE_TWO = 2;
    private static final int KIND_PDF = 3;
    private static final int TYPE_FOUR = 4;
    private static final int CATEGORY_TYPE_CODE = 5;

    //uri
    private static final Uri CONTENT_URI = Uri.withAppendedPath(ContentProviderUtils.APP_URI, CONTENTS_TABLE);
    private static final Uri CONTENT_TAG_URI = Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contentstag");
    private static final Uri SECOND_CONTENT_TAG_URI = Uri.withAppendedPath(ContentProviderUtils.SECOND_APP_URI, "contentstag");

    //code lists
    private static final String TAG_COLUMN = Integer.toString(0) + ",1";
    private static final String CONTENT_TYPE_FILTER = TAG_COLUMN + ",2";
    private static final String BOOKMARK_COLUMN = TAG_COLUMN + ",4";
    private static final String typeList = CONTENT_TYPE_FILTER + ",4";
    /**
     * This expands to "0,1,0,1,2,4", with the first two codes repeated.
     */
    private static final String FLAG_COLUMN = TAG_COLUMN + "," + CONTENT_TYPE_FILTER + ",4";
    private static final String TAG_COLUMN2 = CONTENT_TYPE_FILTER;
    /**
     * Same list as typeList, "0,1,2,4".
     */
    private static final String ORDER_COLUMN = typeList;

    public static int TIMEOUT_MS = 30 * 1000;//30000ms
    public static int MAX_DAYS = 30 * 4;
    public static int RETENTION_LIMIT = MAX_DAYS;
    /**
     * 120 / 2 = 60 rows.
     */
    private static int QUERY_LIMIT = RETENTION_LIMIT / 2;
    public static int PAGE_SIZE = RETENTION_LIMIT;
    /**
     * One more than the 120-row page size, so 121.
     */
    public static int PAGE_SIZE_PLUS = PAGE_SIZE + 1;
    public static int FLAG_ACTIVE = 0;

    public static int[] limits = {0, 0, 0, 0, 0};
    private static final String[] TAG_PROJECTION = {"mst_tag." + TagTable.COLUMN_TAG_ID};
    private static final String CONTENT_TAG_JOIN_WHERE =
            "mst_contents." + ContentsColumns.COLUMN_ID + "=tbl_contents." + ContentsTagTable.COLUMN_CONTENTS_ID +
            " AND mst_contents." + ContentsColumns.COLUMN_ID + "= '?' AND tbl_contents." +
            ContentsTagTable.COLUMN_TAG_ID + "=mst_tag." + TagTable.COLUMN_TAG_ID +
            " AND mst_tag." + TagTable.COLUMN_TAG_ID + " != 0"; //content_tag table n tag table 접근
    private static final String TAG_ID_WHERE = ContentsTagTable.COLUMN_TAG_ID + "='?'";
    private static final String TAG_NAME_WHERE = TagTable.COLUMN_TAG_ID + "='?'";

    private static final String[] AUTHOR_COLUMNS = {"mst_author." + AuthorTable.AUTHOR_ID_COLUMN};
    private static final String CONTENT_AUTHOR_JOIN_WHERE =
            "mst_contents." + ContentsColumns.COLUMN_ID + "=tbl_contents_author." + ContentsAuthorTable.COLUMN_CONTENTS_ID +
            " AND mst_contents." + ContentsColumns.COLUMN_ID + "= '?' AND tbl_contents_author." +
            ContentsAuthorTable.COLUMN_AUTHOR_ID + "=mst_author." + AuthorTable.AUTHOR_ID_COLUMN;
    private static final String AUTHOR_ID_WHERE = ContentsAuthorTable.COLUMN_AUTHOR_ID + "='?'";
    private static final String AUTHOR_NAME_WHERE = AuthorTable.AUTHOR_ID_COLUMN + "='?'";

    private static final String[] SERIES_COLUMNS = {ContentsColumns.COLUMN_SERIES_NAME}; //시리즈 삭제 처리를 위한 projection
    private static final String SERIES_ID_WHERE = ContentsColumns.COLUMN_ID + "= '?'";
    private static final String SERIES_NAME_WHERE = ContentsColumns.COLUMN_SERIES_NAME + "='?'";

    private static final String CONTENTS_TABLE2 = SeriesTable.COLUMN_SERIES_ID + "='?'";

    //parent id 조회 projection
    private static final String[] DEFAULT_PROJECTION = {SubscriptTable.COLUMN_PARENT_ID};

    private static final String[] BOOKMARK_PROJECTION = {ContentsColumns.COLUMN_ID};

    private ContentQueries() { }

    /**
     * Deletes every content row the cursor lists, with its related rows and files, inside one
     * provider-side transaction. Cursor column 0 must be the content id, column 1 the file path
     * and column 2 the file list path. Returns the number of content rows deleted, or 0 if the
     * cursor is empty or a non-full error rolled the work back.
     */
    private static int deleteContentsInTransaction(ContentResolver resolver, Cursor cursor, Uri preUri, int deleteCode) throws SQLiteFullException, SQLiteException {
        ContentValues values = new ContentValues();
        int count = cursor.getCount();
        int result = 0;
        if(count > 0) {
            try {
                // The transaction is opened, committed and rolled back by inserting into the
                // "transaction", "commit" and "rollback" sub-URIs of preUri. If the database is
                // already full, the error is logged and rethrown before any row is touched.
                resolver.insert(Uri.withAppendedPath(preUri, "transaction"), values);
            } catch(SQLiteFullException e) {
                ErrorLogger.logDebug(LOG_TAG, e.getMessage());
                throw e;
            }
            try {
                cursor.moveToFirst();
                result = 0;
                for(int i = 0; i < count; i++) {
                    String id = cursor.getString(0);
                    String filePath = cursor.getString(1);
                    String fileListPath = cursor.getString(2);
                    String idLiteral = quoteLiteral(id);

                    // A deleteCode of 8 skips all tag, bookmark, author, series and subscript
                    // cleanup, so only the files and the content row itself are removed.
                    if(deleteCode != 8) {
                        //tag: content delete시 없는 tag 확인하여 삭제
                        deleteOrphanRows(resolver, preUri, CONTENT_TAG_COLUMNS, TAG_PROJECTION, CONTENT_TAG_JOIN_WHERE.replace("?", idLiteral),
                                         "contentstag", TAG_ID_WHERE, "tag", TAG_NAME_WHERE);
                        //content_tag delete
                        ContentProviderAccess.deleteFrom(resolver, preUri, "contentstag",
                                             ContentsTagTable.COLUMN_CONTENTS_ID + "='" + idLiteral + "'"); //content 단위로 content_tag 삭제
                        ContentProviderAccess.deleteFrom(resolver, preUri, "bookmarkinfo",
                                                         BookmarkInfoTable.COLUMN_CONTENTS_ID + "='" + idLiteral + "'");
                        //author: content delete시 없는 author 확인하여 삭제
                        deleteOrphanRows(resolver, preUri, AUTHOR_JOIN_TABLES, AUTHOR_COLUMNS, CONTENT_AUTHOR_JOIN_WHERE.replace("?", idLiteral),
                                         "contents_author", AUTHOR_ID_WHERE, "author", AUTHOR_NAME_WHERE);
                        //content_author delete
                        ContentProviderAccess.deleteFrom(resolver, preUri, "contents_author",
                                             ContentsAuthorTable.COLUMN_CONTENTS_ID + "='" + idLiteral + "'"); //content 단위로 content_author 삭제
                        //series: content delete시 없는 series check 후 확인하여 삭제
                        deleteOrphanRows(resolver, preUri, CONTENTS_TABLE, SERIES_COLUMNS, SERIES_ID_WHERE.replace("?", idLiteral),
                                         CONTENTS_TABLE, SERIES_NAME_WHERE, "series", CONTENTS_TABLE2);
                        //subscript: point the parent's entry at another content of the same group, or clear it
                        Cursor countCursor = null;
                        Cursor parentCursor = null;
                        String siblingId = null;
                        String parentId = null;

                        //look up the parent id of this content in subscript
                        Cursor[] cursorArray = ContentProviderAccess.queryPrimary(resolver, "subscript", DEFAULT_PROJECTION, SubscriptTable.COLUMN_CONTENTS_ID + "='" + idLiteral + "'", null);
                        final int queryResult_size = 0;
                        for (int index = queryResult_size; index < cursorArray.length; index++) {
                            countCursor = cursorArray[index];
                            if (countCursor != null) {
                                final int size = countCursor.getCount();
                                countCursor.moveToFirst();
                                for (int i_temp = 0; i_temp < size; i_temp++) {
                                    parentId = countCursor.getString(0);
                                    countCursor.moveToNext();
                                }
                                //cursor close
                                countCursor.close();
                            }
                        }
                        if(count != 0) {
                            if(parentId != null) {
                                StringBuffer whereBuffer = new StringBuffer();
                                whereBuffer.append(ContentsColumns.COLUMN_GROUP_KEY);
                                whereBuffer.append("='");
                                whereBuffer.append(quoteLiteral(parentId));
                                whereBuffer.append("' AND ");
                                whereBuffer.append(ContentsColumns.COLUMN_ID);
                                whereBuffer.append(" != '");
                                whereBuffer.append(idLiteral);
                                whereBuffer.append("'");
                                // With the newest sort order first, the first row of each
                                // non-empty cursor is taken. If more than one cursor returns rows,
                                // the last one read wins.
                                StringBuffer orderBuffer = new StringBuffer("ORDER BY ");
                                orderBuffer.append(ContentsColumns.COLUMN_SORT_ORDER);
                                orderBuffer.append(" DESC");

                                //look for other contents with the same group key
                                cursorArray = ContentProviderAccess.queryPrimary(resolver, CONTENTS_TABLE, BOOKMARK_PROJECTION, whereBuffer.toString(), orderBuffer.toString());
                                for (int index = queryResult_size; index < cursorArray.length; index++) {
                                    parentCursor = cursorArray[index];
                                    if (parentCursor != null) {
                                        final int size = parentCursor.getCount();
                                        parentCursor.moveToFirst();

                                        if (size > 0) {
                                            siblingId = parentCursor.getString(0);
                                        }
                                        parentCursor.close();
                                    }
                                }
                                if(siblingId != null) {
                                    // The sibling id is stored wrapped in single quotes, as part
                                    // of the value itself.
                                    values.put(SubscriptTable.COLUMN_CONTENTS_ID, "'" + siblingId + "'");
                                } else {
                                    values.putNull(SubscriptTable.COLUMN_CONTENTS_ID);
                                }
                                // Every subscript row under this parent is pointed at the chosen
                                // sibling, or cleared when no other content shares the group key.
                                ContentProviderAccess.updateUri(resolver, ContentProviderUtils.APP_URI, "subscript", values, SubscriptTable.COLUMN_PARENT_ID + "='" + quoteLiteral(parentId) + "'");
                            }
                        }
                    }

                    if(filePath != null) {
                        //file delete
                        final  String filePathStr = ContentProviderUtils.resolveSdcardPath(filePath);
                        File f = new File(filePathStr);
                        if(f.exists()) {
                            boolean res = f.delete();
                            // A file that exists but cannot be deleted aborts the whole batch,
                            // unless preUri ends in "pre". The FileNotFoundException is caught
                            // below, which rolls back and returns 0.
                            if(!res && !preUri.getLastPathSegment().equals("pre")) {
                                throw new FileNotFoundException(filePathStr + " cannot delete.");
                            }
                        }
                    }

                    if(fileListPath != null) {
                        //filelist file delete
                        final  String fileListPathStr = ContentProviderUtils.resolveSdcardPath(fileListPath);
                        File f = new File(fileListPathStr);
                        if(f.exists()) {
                            boolean res = f.delete();
                            if(!res && !preUri.getLastPathSegment().equals("pre")) {
                                throw new FileNotFoundException(fileListPathStr + " cannot delete.");
                            }
                        }
                    }

                    // The content row is deleted last, after its links and files, and its count is
                    // added to the total.
                    result = result + ContentProviderAccess.deleteFrom(resolver, preUri, CONTENTS_TABLE,
                                            ContentsColumns.COLUMN_ID + "='" + idLiteral + "'");

                    cursor.moveToNext();
                }
            } catch(SQLiteFullException e) {
                // On a full database the transaction is rolled back and the error is rethrown to
                // the caller.
                resolver.insert(Uri.withAppendedPath(preUri, "rollback"), values);
                ErrorLogger.logDebug(LOG_TAG, e.getMessage());
                throw e;
            } catch(Exception e) {
                // Any other failure is rolled back and only logged, and the method reports 0
                // deleted rows.
                resolver.insert(Uri.withAppendedPath(preUri, "rollback"), values);
                ErrorLogger.logDebug(LOG_TAG, e.getMessage());
                return 0;
            }
            resolver.insert(Uri.withAppendedPath(preUri, "commit"), values);
        }
        return result;
    }

    /**
     * Queries undeleted contents that have no series name, newest sort date first. Only MODE_PLAIN
     * appends a LIMIT, of QUERY_LIMIT rows: 120 / 2 = 60.
     */
    private static Cursor[] queryContentCursors(Context context, int mode, CancelSignal signal) {
        String[] projection = ContentItem.getColumnNames(mode);
        StringBuffer where = new StringBuffer();
        where.append(ContentsColumns.COLUMN_DELETE_DATE)
          .append(" IS NULL");
        where.append(" AND ");
        where.append(ContentsColumns.COLUMN_SERIES_NAME)
          .append(" IS NULL");
        where.append(" AND ");
        where.append(buildIdListWhere());
        where.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.COLUMN_ID));
        StringBuffer order = new StringBuffer();

        order.append("ORDER BY ");
        order.append(ContentsColumns.COLUMN_SORT_DATE);
        order.append(" DESC ");
        if(mode == MODE_PLAIN) {
            order.append(" LIMIT ");
            order.append(QUERY_LIMIT);
        }
        return ContentProviderAccess.queryAllPaged(context.getContentResolver(), CONTENTS_TABLE, projection, where.toString(), order.toString(), signal);
    }

    // Doubles single quotes so that the value can be placed inside a quoted SQL string literal
    private static String quoteLiteral(String value) {
        if(value == null) {
            return null;
        }
        return value.replace("'", "''");
    }

    // Converts hiragana characters to katakana
    private static String toKatakana(String key) {
        StringBuffer sb = new StringBuffer(key);
        for(int i = 0; i < sb.length(); i++) {
            // The offset 0x60 maps each hiragana code point in U+3041..U+3093 onto the katakana
            // block. For example, U+3041 becomes U+30A1. All other characters are left unchanged.
            int c = sb.charAt(i);
            if(c >= 0x3041 && c <= 0x3093) {
                sb.setCharAt(i, (char)(c + 0x0060));
            }
        }
        return sb.toString();
    }

    /**
     * Deletes contents whose expire date is more than an hour old and returns how many were
     * deleted. Returns 0 without deleting anything when the context is null or the server time
     * check returns non-zero.
     */
    public static int cleanExpiredContents(Context context) throws SQLiteFullException, SQLiteException {
        if(context == null) {
            return 0;
        }
        int result = new ServerTimeChecker(context).checkTime();
        if(result != 0) {
            return 0;
        }

        // When storage is already full, the marker is checked and deleted so that the deletion can
        // run. The marker is created again afterwards.
        boolean wasFull = false;
        try {
            ContentProviderUtils.checkSpace();
        } catch(SQLiteFullException e) {
            ContentProviderUtils.checkMarkerAndDelete();
            wasFull = true;
        }

        StringBuffer where = new StringBuffer();
        where.append(ContentsColumns.COLUMN_EXPIRE_DATE)
          .append(" IS NOT NULL AND ")
          .append(ContentsColumns.COLUMN_EXPIRE_DATE)
          .append(" < ")
          .append(ContentProviderUtils.getHourAgoDate());
        int retCount = countMatching(context, where, true, NO_LIMIT);

        // Shelf listeners are notified only when at least one row was actually deleted.
        if(retCount > 0) {
            context.getContentResolver().notifyChange(ContentProviderUtils.ALLSHELF_CHANGED_URI, null);
        }
        if(wasFull) {
            ContentProviderUtils.createMarkerFile();
        }
        return retCount;
    }

    /**
     * Only MODE_PLAIN is handled; any other mode, or a null context, returns null. Every
     * cancellation check closes the cursors opened so far before returning null.
     */
    public static ContentItem[] loadContentInfos(Context context, int mode, CancelSignal signal) throws SQLiteFullException {
        if(mode != MODE_PLAIN) {
            return null;
        }
        if(context == null) {
            return null;
        }
        Cursor[] cursors1 = queryContentCursors(context, mode, signal);
        if(signal != null && signal.isCancelled()) {
            closeCursors(cursors1);
            return null;
        }
        Cursor[][] cursors2 = queryLatestContents(context, mode, signal);
        if(signal != null && signal.isCancelled()) {
            closeCursors(cursors1);
            closeAllCursors(cursors2);
            return null;
        }
        //Get the number of cursor count.
        int count1 = 0;
        if (cursors1 != null) { count1 = cursors1.length; }

        //Get the number of cursor count in cursors2(idx = 0).
        int count2 = 0;
        if (cursors2[0] != null) { count2 = cursors2[0].length; }

        //Get the number of cursor count in cursors2(idx = 1).
        int count3 = 0;
        if (cursors2[1] != null) { count3 = cursors2[1].length; }
        // Entries are laid out as cursors1, then cursors2[0], then cursors2[1]. For example,
        // lengths 2, 3 and 1 give start offsets 0, 2 and 5 and an array of 6.
        int offset = count1 + count2;
        CursorEntry[] cursorEntries = new CursorEntry[offset + count3];
        if(count1 > 0 ) {
            fillCursorHolders(cursorEntries, 0, cursors1, mode);
        }
        if(count2 > 0) {
            fillCursorHolders(cursorEntries, count1, cursors2[0], mode);
        }
        if(count3 > 0) {
            // The third group is filled with mode 12 instead of the caller's mode.
            fillCursorHolders(cursorEntries, offset, cursors2[1], 12);
        }
        Comparator<ContentItem> order = new ContentItem.TitleDescOrderComparator();
        // Builds at most PAGE_SIZE items, which is 120, sorted by the title comparator.
        return buildItems(context, cursorEntries, PAGE_SIZE, order, signal);
    }

    /**
     * True only for a kind 2 content with a non-empty group key and id when some other content
     * shares that group key. A null context, a null item or any other kind gives false.
     */
    public static boolean hasOtherVersion(Context context, ContentItem c) {
        if(context == null || c == null) {
            return false;
        }
        final String key = c.getGroupKey();
        if(key == null) {
            return false;
        }
        if(key.length() == 0) {
            return false;
        }
        if(key.equals("")) {
            return false;
        }
        if(c.getContentKind() != 2) {
            return false;
        }
        final String aid = c.getContentId();
        if(aid == null) {
            return false;
        }
        if(aid.length() == 0) {
            return false;
        }
        if(aid.equals("")) {
            return false;
        }

        boolean showAll = new FontSettings(context).isShowAllEnabled();

        final String idColumn = ContentsColumns.COLUMN_ID;
        final String[] columns = {"count(" + idColumn + ")"};
        StringBuffer sb = new StringBuffer();
        sb.append(idColumn).append("!='").append(quoteLiteral(aid));
        sb.append("' AND ").append(ContentsColumns.COLUMN_GROUP_KEY);
        sb.append("='").append(quoteLiteral(key));
        sb.append("'");

        // With show-all enabled, contents linked to tag -1 with delete flag 0 are left out of the
        // count.
        if(showAll) {
            sb.append(" AND ").append(" not exists ( ");
            sb.append(" select * from tbl_contents");
            sb.append(" where ").append("mst_contents." + idColumn + " = tbl_contents." + ContentsTagTable.COLUMN_CONTENTS_ID);
            sb.append(" AND ").append("tbl_contents." + ContentsTagTable.COLUMN_TAG_ID + " = -1");
            sb.append(" AND ").append("tbl_contents." + ContentsTagTable.COLUMN_DELETE_FLAG + " = 0");
            sb.append(" )");
        }

        Cursor[] cursorArray = ContentProviderAccess.queryUri(context.getContentResolver(), ContentProviderUtils.APP_URI, CONTENTS_TABLE, columns, sb.toString(), null);
        int queryResult = 0;
        // The count(...) results of all returned cursors are summed.
        for (int index = 0; index < cursorArray.length; index++) {
            Cursor cursor = cursorArray[index];
            if (cursor != null) {
                cursor.moveToFirst();
                int c_temp = cursor.getInt(0);
                queryResult = queryResult + c_temp;
                cursor.close();
            }
        }
        if(queryResult > 0) {
            return true;
        }
        return false;
    }

    // Deletes rows of deleteTable whose id is referenced fewer than twice in joinTable
    public static void deleteOrphanRows(ContentResolver cr, Uri baseUri, String table, String[] columns, String where, String joinTable, String joinWhere, String deleteTable, String deleteWhere) throws SQLiteFullException {
        Cursor countCursor = null, contentCursor = null;
        final String[] countColumn = {"count(*)"};
        Cursor[] cursorArray1 = ContentProviderAccess.queryUri(cr, baseUri, table, columns, where, null);
        final int queryResult_size = 0;
        for (int index = queryResult_size; index < cursorArray1.length; index++) {
            contentCursor = cursorArray1[index];
            if(contentCursor != null) {
                final int size = contentCursor.getCount();
                contentCursor.moveToFirst();
                for (int i = 0; i < size; i++) {
                    String id = contentCursor.getString(0);
                    if(id != null) {
                        String idLiteral = quoteLiteral(id);
                        Cursor[] cursorArray2 = ContentProviderAccess.queryUri(cr, baseUri, joinTable, countColumn, joinWhere.replace("?", idLiteral), null);
                        for (int ccIndex = queryResult_size; ccIndex < cursorArray2.length; ccIndex++) {
                            countCursor = cursorArray2[ccIndex];

                            if (countCursor != null) {
                                final int ccSize = countCursor.getCount();
                                countCursor.moveToFirst();
                                for (int j = 0; j < ccSize; j++) {
                                    int count = countCursor.getInt(0);
                                    if (count < 2) {
                                        ContentProviderAccess.deleteFrom(cr, baseUri, deleteTable, deleteWhere.replace("?", idLiteral));
                                    }
                                    countCursor.moveToNext();
                                }
                                countCursor.close();
                            }
                        }
                    }
                    contentCursor.moveToNext();
                }
                contentCursor.close();
            }
        }
    }
}
