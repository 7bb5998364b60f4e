/*
 * Reads and changes shelf content records through the app's content provider. Most query methods
 * build a SQL selection and an order tail from the ContentsColumns and tag-table names, and the
 * order tail carries its own ORDER BY, GROUP BY or LIMIT words. They pass both to
 * ContentProviderAccess, which returns an array of cursors. fillCursorHolders then pairs each
 * cursor with a column-set number, and buildItems or buildItemsPage turns the rows into a
 * ContentItem array, optionally sorted and trimmed, closing every cursor. Several lists are merged
 * from more than one query, with grouped rows copied into MatrixCursors or fetched one
 * representative row at a time. Tag and read-status writes first call buildContentUris to learn
 * which database holds a content, and row and file deletions run inside provider transactions;
 * paged reads use the public static limits array and PAGE_SIZE, which must be set before the call.
 */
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
import android.database.MatrixCursor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import app.log.Logger;
import android.database.AbstractCursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import jp.co.welrirel.bsfw.cmc.provider.InformationTable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Every member is static, and the private constructor below prevents instances. The shared state
 * is the class's static fields, several of them public and mutable (limits, PAGE_SIZE,
 * PAGE_SIZE_PLUS), so a change made by one caller affects every later query.
 */
public class ContentQueries {

    /**
     * Pairs a cursor with the column-set number that ContentItem's constructor receives alongside
     * it, so rows from queries with different projections can be mixed in one list.
     * fillCursorHolders creates these, and the buildItems family reads them in array order.
     */
    static class CursorEntry {
        /**
         * The column-set number passed as the second argument of new ContentItem(context, index,
         * cursor). It must match the projection the cursor was queried with, which is why
         * per-group cursors built from ContentItem.CONTENTS_COLUMN_NAMES use 12 while most others
         * reuse their getColumnNames argument.
         */
        int index;
        /**
         * May be null, and the builders skip null cursors. They close every non-null cursor after
         * reading it, so an entry's cursor must not be used again once it has been handed to them.
         */
        Cursor cursor;

        CursorEntry(int index, Cursor cursor) {
            this.index = index;
            this.cursor = cursor;
        }
    }

    /**
     * Mode 0 is the only mode loadContentInfos accepts, and queryContentCursors adds LIMIT
     * QUERY_LIMIT only for this mode.
     */
    public static final int MODE_PLAIN = 0;
    /**
     * The value compared against PROTECT_FLAG in clearContentFiles: rows whose flag equals 1 are
     * left out of file clearing.
     */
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
    /**
     * With MIME_XMDF_DICT, one of the two MIME types for which getContentsByMimeTypeWithOrder adds
     * ORDER BY TITLE DESC and re-sorts with TitleDescComparator. Any other type keeps the
     * provider's row order.
     */
    static final String MIME_NEO_XMDF_DICT = "application/x-sharp-neo-xmdf-dict";
    static final String MIME_NEO_XMDF = "application/x-sharp-neo-xmdf";

    /**
     * The tag passed to ErrorLogger and Logger for this class's debug and error lines.
     */
    private static final String LOG_TAG = "g";
    //table name
    private static final String CONTENTS_TABLE = "contents";
    /**
     * The table list handed to deleteOrphanRows when cleaning tags; CONTENT_TAG_JOIN_WHERE
     * supplies the join condition between the three tables.
     */
    private static final String CONTENT_TAG_COLUMNS = "contents,contentstag,tag";
    /**
     * The table list for the author clean-up join, paired with CONTENT_AUTHOR_JOIN_WHERE.
     */
    private static final String AUTHOR_JOIN_TABLES = "contents,contents_author,author";
    private static final String BOOKMARK_JOIN_TABLES = "contents,bookmarkinfo";

    private static final String SPACE = " ";
    private static final int MAX_ITEMS = 200;

    /**
     * As a count for the buildItems family it means no trimming, since they trim only when count
     * is positive. As the type for deleteMatching it is not 8, so deleteContentsInTransaction runs
     * the tag, author, series and subscript clean-up.
     */
    public static final int NO_LIMIT = -1;

    private static final String FILTER_TYPE_CODES = "4,8";

    /**
     * getRecentContents, queryLatest and queryContents return null unless their kind equals this
     * value; queryContents also accepts KIND_TEXT.
     */
    private static final int KIND_ALL = 0;
    private static final int KIND_TEXT = 1;
    /**
     * Used as the expected length of the two-element URI and cursor arrays that buildContentUris
     * and queryBoth return, not as a type code.
     */
    private static final int TYPE_TWO = 2;
    private static final int KIND_PDF = 3;
    /**
     * Written into TYPE=4 selections by queryByFilter, queryGroupedContents and getItemsByMode.
     */
    private static final int TYPE_FOUR = 4;
    private static final int CATEGORY_TYPE_CODE = 5;

    //uri
    private static final Uri CONTENT_URI = Uri.withAppendedPath(ContentProviderUtils.APP_URI, CONTENTS_TABLE);
    private static final Uri CONTENT_TAG_URI = Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contentstag");
    private static final Uri SECOND_CONTENT_TAG_URI = Uri.withAppendedPath(ContentProviderUtils.PRE_URI, "contentstag");

    //code lists
    private static final String TAG_COLUMN = Integer.toString(0) + ",1";
    /**
     * Evaluates to "0,1,2". These code lists are built by string concatenation at class
     * initialisation in declaration order, so TAG_COLUMN ("0,1") must stay declared before them.
     */
    private static final String CONTENT_TYPE_FILTER = TAG_COLUMN + ",2";
    /**
     * Evaluates to "0,1,4". It is reused as TYPE_LIST, which feeds buildIdListWhere,
     * getAllContents, getSeriesAndContents, getLimitedItems and countActive.
     */
    private static final String BOOKMARK_COLUMN = TAG_COLUMN + ",4";
    /**
     * Evaluates to "0,1,2,4", the type list most shelf queries place in their IN (...) clauses.
     */
    private static final String typeList = CONTENT_TYPE_FILTER + ",4";
    private static final String FLAG_COLUMN = TAG_COLUMN + "," + CONTENT_TYPE_FILTER + ",4";
    /**
     * Evaluates to "0,1,2"; buildStatusCondition(false) uses it.
     */
    private static final String TAG_COLUMN2 = CONTENT_TYPE_FILTER;
    /**
     * Evaluates to "0,1,2,4"; buildStatusCondition(true) uses it.
     */
    private static final String ORDER_COLUMN = typeList;

    public static int TIMEOUT_MS = 30 * 1000;//30000ms
    /**
     * These counts are computed once at class initialisation, in declaration order: MAX_DAYS and
     * RETENTION_LIMIT are 120, QUERY_LIMIT is 60, PAGE_SIZE is 120 and PAGE_SIZE_PLUS is 121.
     * Reassigning MAX_DAYS later does not change the others.
     */
    public static int MAX_DAYS = 30 * 4;
    public static int RETENTION_LIMIT = MAX_DAYS;
    /**
     * The row cap (60) appended as LIMIT by queryContentCursors, queryLatestContents,
     * getRecentContents, countUnread and getLimitedItems.
     */
    private static int QUERY_LIMIT = RETENTION_LIMIT / 2;
    /**
     * The public page size (120). getRecentItems, loadContentInfos and loadRecentSeries trim to
     * it, and queryDefault and getRecentContents2 pass it as their limit, so changing it at run
     * time changes all of those lists.
     */
    public static int PAGE_SIZE = RETENTION_LIMIT;
    public static int PAGE_SIZE_PLUS = PAGE_SIZE + 1;
    public static int FLAG_ACTIVE = 0;

    /**
     * Row offsets shared by every caller. Element 1 is the page offset for getRecentItems,
     * queryPlainContents and the buildItemsPage calls; element 2 is the offset for queryContents;
     * element 4 is the offset for queryItemsByFolder and queryByFilter. All start at 0 and must be
     * set before a paged query.
     */
    public static int[] limits = {0, 0, 0, 0, 0};
    /**
     * Column 0, read by deleteOrphanRows as the id of each tag linked to the content.
     */
    private static final String[] TAG_PROJECTION = {"mst_tag." + TagTable.COLUMN_TAG_ID};
    /**
     * A template whose "?" deleteContentsInTransaction replaces with the content id (quotes
     * doubled), so the id ends up between the quotes. Tag id 0 rows are excluded, so those tags
     * are never offered for orphan deletion.
     */
    private static final String CONTENT_TAG_JOIN_WHERE =
            "mst_contents." + ContentsColumns.COLUMN_ID + "=tbl_contents." + ContentsTagTable.COLUMN_CONTENTS_ID +
            " AND mst_contents." + ContentsColumns.COLUMN_ID + "= '?' AND tbl_contents." +
            ContentsTagTable.COLUMN_TAG_ID + "=mst_tag." + TagTable.COLUMN_TAG_ID +
            " AND mst_tag." + TagTable.COLUMN_TAG_ID + " != 0"; //content_tag table n tag table 접근
    /**
     * Counts the contentstag references to one tag; the "?" becomes the tag id.
     */
    private static final String TAG_ID_WHERE = ContentsTagTable.COLUMN_TAG_ID + "='?'";
    /**
     * Deletes the tag row itself once deleteOrphanRows finds fewer than two references to it.
     */
    private static final String TAG_NAME_WHERE = TagTable.COLUMN_TAG_ID + "='?'";

    /**
     * Column 0, read by deleteOrphanRows as the id of each author linked to the content.
     */
    private static final String[] AUTHOR_COLUMNS = {"mst_author." + AuthorTable.AUTHOR_ID_COLUMN};
    /**
     * The join template for authors; its "?" is replaced by the content id, as in the tag
     * template.
     */
    private static final String CONTENT_AUTHOR_JOIN_WHERE =
            "mst_contents." + ContentsColumns.COLUMN_ID + "=tbl_contents_author." + ContentsAuthorTable.COLUMN_CONTENTS_ID +
            " AND mst_contents." + ContentsColumns.COLUMN_ID + "= '?' AND tbl_contents_author." +
            ContentsAuthorTable.COLUMN_AUTHOR_ID + "=mst_author." + AuthorTable.AUTHOR_ID_COLUMN;
    /**
     * Counts the contents_author links to one author id.
     */
    private static final String AUTHOR_ID_WHERE = ContentsAuthorTable.COLUMN_AUTHOR_ID + "='?'";
    /**
     * Deletes the author row when it has fewer than two links.
     */
    private static final String AUTHOR_NAME_WHERE = AuthorTable.AUTHOR_ID_COLUMN + "='?'";

    /**
     * The content's series id, read as column 0 by deleteOrphanRows.
     */
    private static final String[] SERIES_COLUMNS = {ContentsColumns.SERIES_ID}; //시리즈 삭제 처리를 위한 projection
    /**
     * Selects the content row itself in the contents table, so the first query of the series
     * clean-up returns that row's series id.
     */
    private static final String SERIES_ID_WHERE = ContentsColumns.COLUMN_ID + "= '?'";
    /**
     * Counts the contents rows that still carry the series id, including the content being
     * deleted.
     */
    private static final String SERIES_NAME_WHERE = ContentsColumns.SERIES_ID + "='?'";

    /**
     * Deletes the series row with that id when fewer than two contents carry it.
     */
    private static final String CONTENTS_TABLE2 = SeriesTable.COLUMN_SERIES_ID + "='?'";

    //parent id 조회 projection
    private static final String[] DEFAULT_PROJECTION = {SubscriptTable.COLUMN_PARENT_ID};

    /**
     * The content id column read from the sibling query in deleteContentsInTransaction.
     */
    private static final String[] BOOKMARK_PROJECTION = {ContentsColumns.COLUMN_ID};

    /**
     * Prevents instantiation; every member is static.
     */
    private ContentQueries() { }

    /**
     * Removes each content row listed by cursor (column 0 the id, 1 a file path, 2 a second file
     * path) inside one provider transaction on preUri. It returns how many contents rows were
     * deleted. deleteMatching calls it once per database with a cursor from queryBoth, so each
     * database commits or rolls back on its own.
     */
    private static int deleteContentsInTransaction(ContentResolver resolver, Cursor cursor, Uri preUri, int deleteCode) throws SQLiteFullException, SQLiteException {
        // The same empty ContentValues is sent with every transaction, commit and rollback insert.
        ContentValues values = new ContentValues();
        // An empty cursor opens no transaction and returns 0.
        int count = cursor.getCount();
        int result = 0;
        if(count > 0) {
            try {
                // Inserting into preUri/transaction opens the transaction. A full disk at this
                // point is logged and rethrown before any row is touched.
                resolver.insert(Uri.withAppendedPath(preUri, "transaction"), values);
            } catch(SQLiteFullException e) {
                ErrorLogger.logDebug(LOG_TAG, e.getMessage());
                throw e;
            }
            try {
                // The cursor is positioned once here; each iteration ends with moveToNext, so
                // count iterations visit every row.
                cursor.moveToFirst();
                result = 0;
                for(int i = 0; i < count; i++) {
                    // Columns are read by position, in the order deleteMatching lists them: id,
                    // file path, then the URL column.
                    String id = cursor.getString(0);
                    String filePath = cursor.getString(1);
                    String fileListPath = cursor.getString(2);
                    // The id with single quotes doubled. Every selection below wraps it in quotes,
                    // so an id such as A'B becomes 'A''B'.
                    String idLiteral = quoteLiteral(id);

                    // Code 8, passed by getRecentContents and backupContent, skips all relational
                    // clean-up and only removes files and the row. The orphan check must run
                    // before the content's own contentstag rows are deleted. deleteOrphanRows
                    // finds tags through this content's links and deletes a tag whose reference
                    // count, which still includes this content, is below two: a tag used only here
                    // (count 1) is deleted and a shared tag (count 2) stays.
                    if(deleteCode != 8) {
                        //tag: content delete시 없는 tag 확인하여 삭제
                        deleteOrphanRows(resolver, preUri, CONTENT_TAG_COLUMNS, TAG_PROJECTION, CONTENT_TAG_JOIN_WHERE.replace("?", idLiteral),
                                         "contentstag", TAG_ID_WHERE, "tag", TAG_NAME_WHERE);
                        //content_tag delete
                        ContentProviderAccess.deleteFrom(resolver, preUri, "contentstag",
                                             ContentsTagTable.COLUMN_CONTENTS_ID + "='" + idLiteral + "'"); //content 단위로 content_tag 삭제
                        // The content's bookmarks are deleted outright. Authors then follow the
                        // same order as tags (orphan check first, then the link rows), and the
                        // series check runs last, against the contents row that still exists at
                        // that point.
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
                        // Reads the content's parent id from subscript through queryPrimary,
                        // whatever preUri is. The loop keeps only the value from the last row of
                        // the last non-null cursor.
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
                            // Without a parent id there is nothing to repoint. With one, another
                            // content of the same group is looked up: GROUP_KEY equal to the
                            // parent id and a different id, highest COLUMN_SORT_ORDER first.
                            if(parentId != null) {
                                // Example: parent P and content X give COLUMN_GROUP_KEY='P' AND
                                // COLUMN_ID != 'X', with quotes doubled in both values.
                                StringBuffer whereBuffer = new StringBuffer();
                                whereBuffer.append(ContentsColumns.COLUMN_GROUP_KEY);
                                whereBuffer.append("='");
                                whereBuffer.append(quoteLiteral(parentId));
                                whereBuffer.append("' AND ");
                                whereBuffer.append(ContentsColumns.COLUMN_ID);
                                whereBuffer.append(" != '");
                                whereBuffer.append(idLiteral);
                                whereBuffer.append("'");
                                // Order tails in this file carry their own keywords; this one is
                                // ORDER BY sort order DESC.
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

                                        // Takes the first row of each non-null cursor, so with
                                        // several cursors the top row of the last one wins.
                                        if (size > 0) {
                                            siblingId = parentCursor.getString(0);
                                        }
                                        parentCursor.close();
                                    }
                                }
                                // When a sibling is found, the parent's subscript entry now points
                                // at that sibling.
                                if(siblingId != null) {
                                    values.put(SubscriptTable.COLUMN_CONTENTS_ID, "'" + siblingId + "'");
                                } else {
                                    // When no sibling is left, the subscript entry's content id is
                                    // cleared to NULL.
                                    values.putNull(SubscriptTable.COLUMN_CONTENTS_ID);
                                }
                                // Updates every subscript row with this parent id, through
                                // APP_URI.
                                ContentProviderAccess.updateUri(resolver, ContentProviderUtils.APP_URI, "subscript", values, SubscriptTable.COLUMN_PARENT_ID + "='" + quoteLiteral(parentId) + "'");
                            }
                        }
                    }

                    // The stored path goes through ContentProviderUtils.resolveSdcardPath before
                    // the File is built; a file that does not exist is not an error.
                    if(filePath != null) {
                        //file delete
                        final  String filePathStr = ContentProviderUtils.resolveSdcardPath(filePath);
                        File f = new File(filePathStr);
                        if(f.exists()) {
                            boolean res = f.delete();
                            // A delete that fails aborts the whole batch unless preUri's last
                            // segment is "pre". The FileNotFoundException lands in the generic
                            // catch below, which rolls back and returns 0. Files deleted in
                            // earlier iterations stay deleted, because File.delete is outside the
                            // database transaction.
                            if(!res && !preUri.getLastPathSegment().equals("pre")) {
                                throw new FileNotFoundException(filePathStr + " cannot delete.");
                            }
                        }
                    }

                    // The second path column is handled the same way as the first.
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

                    // Only contents rows are counted; the clean-up deletions above do not add to
                    // the result.
                    result = result + ContentProviderAccess.deleteFrom(resolver, preUri, CONTENTS_TABLE,
                                            ContentsColumns.COLUMN_ID + "='" + idLiteral + "'");

                    cursor.moveToNext();
                }
            } catch(SQLiteFullException e) {
                // A full disk rolls the transaction back and is rethrown so callers can react.
                resolver.insert(Uri.withAppendedPath(preUri, "rollback"), values);
                ErrorLogger.logDebug(LOG_TAG, e.getMessage());
                throw e;
            } catch(Exception e) {
                // Any other failure rolls back and reports 0, even though earlier rows were
                // deleted before the rollback.
                resolver.insert(Uri.withAppendedPath(preUri, "rollback"), values);
                ErrorLogger.logDebug(LOG_TAG, e.getMessage());
                return 0;
            }
            // The commit happens only after every row has succeeded.
            resolver.insert(Uri.withAppendedPath(preUri, "commit"), values);
        }
        // For an empty cursor this is still 0.
        return result;
    }

    /**
     * Lists contents that have no delete date and no series id, of types 0, 1 and 4, newest sort
     * date first. Mode 0 adds LIMIT QUERY_LIMIT (60). loadContentInfos uses this as the ungrouped
     * part of the shelf.
     */
    private static Cursor[] queryContentCursors(Context context, int mode, CancelSignal signal) {
        String[] projection = ContentItem.getColumnNames(mode);
        // buildAccessCondition is called with and=true, so its text starts with " AND ", which is
        // why nothing is placed between it and the type list.
        StringBuffer where = new StringBuffer();
        where.append(ContentsColumns.COLUMN_DELETE_DATE)
          .append(" IS NULL");
        where.append(" AND ");
        where.append(ContentsColumns.SERIES_ID)
          .append(" IS NULL");
        where.append(" AND ");
        where.append(buildIdListWhere());
        where.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.COLUMN_ID));
        StringBuffer order = new StringBuffer();

        order.append("ORDER BY ");
        order.append(ContentsColumns.COLUMN_SORT_DATE);
        order.append(" DESC ");
        // Only mode 0 gets a LIMIT; any other mode reads every matching row.
        if(mode == MODE_PLAIN) {
            order.append(" LIMIT ");
            order.append(QUERY_LIMIT);
        }
        return ContentProviderAccess.queryAllPaged(context.getContentResolver(), CONTENTS_TABLE, projection, where.toString(), order.toString(), signal);
    }

    // Doubles single quotes so that the value can be placed inside a quoted SQL string literal
    private static String quoteLiteral(String value) {
        // A null value stays null, so concatenating the result into SQL text produces the word
        // null.
        if(value == null) {
            return null;
        }
        return value.replace("'", "''");
    }

    // Converts hiragana characters to katakana
    private static String toKatakana(String key) {
        StringBuffer sb = new StringBuffer(key);
        for(int i = 0; i < sb.length(); i++) {
            int c = sb.charAt(i);
            // Each character from U+3041 to U+3093 moves up by 0x60; for example U+3042 becomes
            // U+30A2. Other characters and the string length are unchanged. searchContents uses
            // this to build a second keyword form.
            if(c >= 0x3041 && c <= 0x3093) {
                sb.setCharAt(i, (char)(c + 0x0060));
            }
        }
        return sb.toString();
    }

    /**
     * Deletes contents whose EXPIRE_DATE is earlier than ContentProviderUtils.getHourAgoDate(), in
     * both databases and with full relational clean-up, and returns the number deleted. It returns
     * 0 without deleting anything when ServerTimeChecker reports any value other than 0.
     */
    public static int cleanExpiredContents(Context context) throws SQLiteFullException, SQLiteException {
        if(context == null) {
            return 0;
        }
        int result = new ServerTimeChecker(context).checkTime();
        if(result != 0) {
            return 0;
        }

        // On a full disk the marker is checked and removed before the deletion, and wasFull makes
        // the method recreate it afterwards.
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
        // isContents true means APP_URI for the first database and no PROTECT_FLAG filter;
        // NO_LIMIT as the type means the relational clean-up runs.
        int retCount = deleteMatching(context, where, true, NO_LIMIT);

        // Shelf observers are notified only when something was removed.
        if(retCount > 0) {
            context.getContentResolver().notifyChange(ContentProviderUtils.ALLSHELF_CHANGED_URI, null);
        }
        if(wasFull) {
            ContentProviderUtils.createMarkerFile();
        }
        return retCount;
    }

    /**
     * Builds the main shelf for mode 0 from three parts: contents without a series
     * (queryContentCursors), single-member series copied into one MatrixCursor, and one
     * representative row for each larger series. All three are merged, sorted by
     * TitleDescOrderComparator and trimmed to PAGE_SIZE. Any other mode, or a null context, gives
     * null.
     */
    public static ContentItem[] loadContentInfos(Context context, int mode, CancelSignal signal) throws SQLiteFullException {
        if(mode != MODE_PLAIN) {
            return null;
        }
        if(context == null) {
            return null;
        }
        // The ungrouped part comes first and keeps the mode as its column set.
        Cursor[] cursors1 = queryContentCursors(context, mode, signal);
        // Each step checks for cancellation and closes what has been opened so far before
        // returning null.
        if(signal != null && signal.isCancelled()) {
            closeCursors(cursors1);
            return null;
        }
        // The mode is passed on as queryLatestContents' column-set number.
        Cursor[][] cursors2 = queryLatestContents(context, mode, signal);
        if(signal != null && signal.isCancelled()) {
            closeCursors(cursors1);
            closeAllCursors(cursors2);
            return null;
        }
        //Get the number of cursor count.
        int count1 = 0;
        // The three counts lay out one entries array: standalone cursors first, then the
        // MatrixCursor, then the per-series cursors.
        if (cursors1 != null) { count1 = cursors1.length; }

        //Get the number of cursor count in cursors2(idx = 0).
        int count2 = 0;
        if (cursors2[0] != null) { count2 = cursors2[0].length; }

        //Get the number of cursor count in cursors2(idx = 1).
        int count3 = 0;
        if (cursors2[1] != null) { count3 = cursors2[1].length; }
        // Example: 2 standalone cursors, 1 MatrixCursor and 3 series cursors give 6 entries, with
        // the series cursors starting at offset 3.
        int offset = count1 + count2;
        CursorEntry[] cursorEntries = new CursorEntry[offset + count3];
        if(count1 > 0 ) {
            fillCursorHolders(cursorEntries, 0, cursors1, mode);
        }
        if(count2 > 0) {
            fillCursorHolders(cursorEntries, count1, cursors2[0], mode);
        }
        if(count3 > 0) {
            // The per-series cursors were queried with ContentItem.CONTENTS_COLUMN_NAMES, so they
            // are read as column set 12, as in loadRecentSeries.
            fillCursorHolders(cursorEntries, offset, cursors2[1], 12);
        }
        Comparator<ContentItem> order = new ContentItem.TitleDescOrderComparator();
        // PAGE_SIZE caps the result after sorting, so the 120 items kept are the first in
        // comparator order, not in query order.
        return buildItems(context, cursorEntries, PAGE_SIZE, order, signal);
    }

    /**
     * Tells whether another content shares this item's group key. Only items of content kind 2
     * that have a non-empty group key and content id are checked; anything else gives false.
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
        // The item's own id is excluded from the count below.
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

        // With the show-all setting on, contents that carry an active tag -1 row are left out of
        // the count.
        boolean showAll = new FontSettings(context).isShowAllEnabled();

        final String idColumn = ContentsColumns.COLUMN_ID;
        // count(...) returns one row per cursor, so column 0 of the first row is that cursor's
        // count.
        final String[] columns = {"count(" + idColumn + ")"};
        // Example: id X and key K give COLUMN_ID!='X' AND COLUMN_GROUP_KEY='K', with quotes
        // doubled in both values.
        StringBuffer sb = new StringBuffer();
        sb.append(idColumn).append("!='").append(quoteLiteral(aid));
        sb.append("' AND ").append(ContentsColumns.COLUMN_GROUP_KEY);
        sb.append("='").append(quoteLiteral(key));
        sb.append("'");

        if(showAll) {
            sb.append(" AND ").append(" not exists ( ");
            sb.append(" select * from tbl_contents");
            sb.append(" where ").append("mst_contents." + idColumn + " = tbl_contents." + ContentsTagTable.COLUMN_CONTENTS_ID);
            sb.append(" AND ").append("tbl_contents." + ContentsTagTable.COLUMN_TAG_ID + " = -1");
            sb.append(" AND ").append("tbl_contents." + ContentsTagTable.COLUMN_DELETE_FLAG + " = 0");
            sb.append(" )");
        }

        // Queries APP_URI through queryUri; the loop sums whatever cursors come back.
        Cursor[] cursorArray = ContentProviderAccess.queryUri(context.getContentResolver(), ContentProviderUtils.APP_URI, CONTENTS_TABLE, columns, sb.toString(), null);
        int queryResult = 0;
        for (int index = 0; index < cursorArray.length; index++) {
            Cursor cursor = cursorArray[index];
            if (cursor != null) {
                cursor.moveToFirst();
                int c_temp = cursor.getInt(0);
                queryResult = queryResult + c_temp;
                cursor.close();
            }
        }
        // Any positive total means at least one other version exists.
        if(queryResult > 0) {
            return true;
        }
        return false;
    }

    // Deletes rows of deleteTable whose id is referenced fewer than twice in joinTable
    public static void deleteOrphanRows(ContentResolver cr, Uri baseUri, String table, String[] columns, String where, String joinTable, String joinWhere, String deleteTable, String deleteWhere) throws SQLiteFullException {
        Cursor countCursor = null, contentCursor = null;
        final String[] countColumn = {"count(*)"};
        // The candidate query goes through baseUri, so the clean-up stays inside the database
        // being changed.
        Cursor[] cursorArray1 = ContentProviderAccess.queryUri(cr, baseUri, table, columns, where, null);
        final int queryResult_size = 0;
        for (int index = queryResult_size; index < cursorArray1.length; index++) {
            contentCursor = cursorArray1[index];
            if(contentCursor != null) {
                final int size = contentCursor.getCount();
                contentCursor.moveToFirst();
                for (int i = 0; i < size; i++) {
                    String id = contentCursor.getString(0);
                    // Null ids are skipped because there is nothing to substitute into the
                    // templates.
                    if(id != null) {
                        String idLiteral = quoteLiteral(id);
                        // replace swaps every "?" in the template. Each template here holds
                        // exactly one, inside quotes, which is why the id has its quotes doubled
                        // first.
                        Cursor[] cursorArray2 = ContentProviderAccess.queryUri(cr, baseUri, joinTable, countColumn, joinWhere.replace("?", idLiteral), null);
                        for (int ccIndex = queryResult_size; ccIndex < cursorArray2.length; ccIndex++) {
                            countCursor = cursorArray2[ccIndex];

                            if (countCursor != null) {
                                final int ccSize = countCursor.getCount();
                                countCursor.moveToFirst();
                                for (int j = 0; j < ccSize; j++) {
                                    int count = countCursor.getInt(0);
                                    // Example: a tag linked to this content and one other content
                                    // has count 2 and is kept; a tag linked only here has count 1
                                    // and its tag row is deleted.
                                    if (count < 2) {
                                        ContentProviderAccess.deleteFrom(cr, baseUri, deleteTable, deleteWhere.replace("?", idLiteral));
                                    }
                                    countCursor.moveToNext();
                                }
                                countCursor.close();
                            }
                        }
                    }
                    // The candidate cursor advances even for null ids, keeping the row loop in
                    // step with size.
                    contentCursor.moveToNext();
                }
                contentCursor.close();
            }
        }
    }


    private static final String OTAMESHI_NAME = "OTAMESHI";




    /**
     * Builds the series part of the shelf for loadContentInfos with one grouped query per
     * SERIES_KEY. Single-member groups are copied into a MatrixCursor, and each larger group gets
     * a LIMIT 1 query for its newest row. The count parameter is the column-set number, not a row
     * count. Returns [[matrix], series cursors], or null when cancelled.
     */
    private static Cursor[][] queryLatestContents(Context context, int count, CancelSignal signal) {
        String createColumns[] = ContentItem.getColumnNames(count);
        // One extra slot holds the per-group row count, aliased idc.
        String queryColumns[] = new String[createColumns.length + 1];
        for (int i = 0; i < createColumns.length; i++) {
            if (createColumns[i].equals("mst_contents." + ContentsColumns.UPDATED_DATE)) {
                // The updated-date column becomes MAX(...) AS pdate, so each group reports its
                // newest update; in SQLite the other bare columns of such a row come from the row
                // holding that maximum.
                queryColumns[i] = "MAX(" + createColumns[i] + ") AS pdate";
            } else {
                queryColumns[i] = createColumns[i];
            }
        }
        // idc counts the group's members.
        queryColumns[createColumns.length] = "COUNT(" + ContentsColumns.CONTENT_ID + ") AS idc";
        // buildAccessCondition returns text starting with " AND ", so it follows SERIES_KEY IS NOT
        // NULL directly, and the type list is joined after it.
        String whereClause = ContentsColumns.COLUMN_DELETE_DATE + " IS NULL" +
                " AND " +
                ContentsColumns.SERIES_KEY + " IS NOT NULL " +
                buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENT_ID) +
                " AND " +
                buildIdListWhere();
        StringBuffer orderBuilder = new StringBuffer();
        orderBuilder.append(" GROUP BY ");
        orderBuilder.append(ContentsColumns.SERIES_KEY);
        orderBuilder.append(" ORDER BY pdate DESC");
        // Column set 0 also caps the number of groups at QUERY_LIMIT (60).
        if (count == 0) {
            orderBuilder.append(" LIMIT ");
            orderBuilder.append(QUERY_LIMIT);
        }
        // The GROUP BY and ORDER BY go in the order tail, after the selection.
        Cursor groupCursors[] = ContentProviderAccess.queryAllPaged(context.getContentResolver(), "contents", queryColumns, whereClause, orderBuilder.toString(), signal);
        if (signal != null && signal.isCancelled()) {
            closeCursors(groupCursors);
            return null;
        }
        // Uses the same columns as the grouped query, so copyBasicRow can copy rows position by
        // position.
        MatrixCursor resultCursor = new MatrixCursor(queryColumns);
        List<Cursor> itemCursors        = new ArrayList<>();
        for (int i = 0; i < groupCursors.length; i++) {
            Cursor cursor = groupCursors[i];
            if (cursor != null) {
                int rowCount = cursor.getCount();
                cursor.moveToFirst();
                for (int j = 0; j < rowCount; j++) {
                    int idc = -1;
                    // A NULL count leaves idc at -1, and the row is not used.
                    if (!cursor.isNull(cursor.getColumnIndex("idc"))) {
                        idc = cursor.getInt(cursor.getColumnIndex("idc"));
                    }
                    if (idc >= 1) {
                        // A one-member group already holds that member's own row, so the row is
                        // copied as it is.
                        if (idc == 1) {
                            copyBasicRow(cursor, resultCursor);
                            cursor.moveToNext();

                        } else {
                            String seriesKey = cursor.getString(cursor.getColumnIndex(ContentsColumns.SERIES_KEY));
                            String updatedDate = cursor.getString(cursor.getColumnIndex("pdate"));
                            // Groups with an empty key or date cannot be matched by the follow-up
                            // query, so they are skipped.
                            if (seriesKey != null && seriesKey.length() != 0 && updatedDate != null && updatedDate.length() != 0) {
                                String escapedKey = seriesKey.replace("'", "''");
                                // Matches the group's rows whose UPDATED_DATE equals the group
                                // maximum. When several rows share that date, LIMIT 1 keeps one of
                                // them.
                                String seriesWhere = ContentsColumns.COLUMN_DELETE_DATE + " IS NULL" +
                                        " AND " +
                                        ContentsColumns.SERIES_KEY + " IS NOT NULL AND " +
                                        ContentsColumns.SERIES_KEY + " = '" + escapedKey + "' AND " +
                                        ContentsColumns.UPDATED_DATE + " = '" + updatedDate.replace("'", "''") + "'" +
                                        buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENT_ID) +
                                        " AND " +
                                        buildIdListWhere();
                                // The follow-up projection is CONTENTS_COLUMN_NAMES with the
                                // author column swapped for a scalar subquery.
                                String seriesColumns[] = new String[ContentItem.CONTENTS_COLUMN_NAMES.length];
                                for (int k = 0; k < ContentItem.CONTENTS_COLUMN_NAMES.length; k++) {
                                    if (ContentItem.CONTENTS_COLUMN_NAMES[k].equals(ContentsColumns.AUTHOR_NAME)) {
                                        // The scalar subquery yields the first row of its ORDER BY
                                        // ... DESC, which is the greatest author name among all
                                        // rows with this series key.
                                        seriesColumns[k] = "( SELECT " + ContentItem.CONTENTS_COLUMN_NAMES[k] + " FROM mst_contents WHERE mst_contents." + ContentsColumns.SERIES_KEY + "='" + escapedKey + "' ORDER BY " + ContentItem.CONTENTS_COLUMN_NAMES[k] + " DESC) AS " + ContentsColumns.AUTHOR_NAME;
                                    } else {
                                        seriesColumns[k] = ContentItem.CONTENTS_COLUMN_NAMES[k];
                                    }
                                }
                                // "LIMIT 1" is passed as the order tail, so each larger group
                                // contributes at most one row per cursor.
                                Cursor seriesCursors[] = ContentProviderAccess.queryPrimary(context.getContentResolver(), "contents", seriesColumns, seriesWhere, "LIMIT 1");
                                // On cancel, every cursor opened so far is closed before returning
                                // null, including the matrix and the per-series cursors already
                                // collected.
                                if (signal != null && signal.isCancelled()) {
                                    resultCursor.close();
                                    closeAll(itemCursors);
                                    closeCursors(groupCursors);
                                    closeCursors(seriesCursors);
                                    return null;
                                }
                                // All returned cursors are kept, including empty or null ones; the
                                // builders skip null cursors.
                                for (int k = 0; k < seriesCursors.length; k++) {
                                    itemCursors.add(seriesCursors[k]);
                                }
                            }
                            cursor.moveToNext();
                        }
                    }
                }
                // The grouped cursor is closed once all its rows are handled; the per-series
                // cursors stay open for the caller.
                cursor.close();

            }
        }
        // Slot 0 always holds exactly the one MatrixCursor, even when it has no rows; slot 1 holds
        // the per-series cursors in group order.
        Cursor cursors[][] = new Cursor[2][];
        cursors[0] = new Cursor[1];
        cursors[0][0] = resultCursor;
        cursors[1] = new Cursor[itemCursors.size()];
        for (int i = 0; i < itemCursors.size(); i++) {
            cursors[1][i] = itemCursors.get(i);
        }
        return cursors;
    }


    /**
     * Turns every entry's rows into ContentItems and closes each cursor. It then sorts with
     * comparator when one is given and keeps at most count items when count is positive. Every
     * slot of entries must be filled, because entries[i].cursor is read without checking the entry
     * itself.
     */
    private static ContentItem[] buildItems(Context context, CursorEntry entries[], int count, Comparator<ContentItem> comparator, CancelSignal signal) {
        int estimate = 0;
        int i;
        // The array is first sized to the total row count; the filters below can only shrink it.
        for (i = 0; i < entries.length; i++) {
            if (entries[i].cursor != null) {
                estimate += entries[i].cursor.getCount();
            }
        }
        // With this setting on, only items whose getIndexInGroup() is 0 are kept, which is one per
        // group.
        boolean fontsEnabled = (new FontSettings(context)).isEnabled();
        ContentItem items[] = new ContentItem[estimate];
        int total = 0;
        for (i = 0; i < entries.length; i++) {
            Cursor cursor = entries[i].cursor;
            if (cursor != null) {
                // After cancellation the remaining cursors are only closed, so a cancelled call
                // returns whatever was read before it.
                if (signal != null && signal.isCancelled()) {
                    cursor.close();
                    continue;
                }
                // From the fourth entry on, checkMemory runs first; an OutOfMemoryError drops that
                // cursor's rows and the loop moves on.
                if (i > 2) {
                    try {
                        ContentProviderAccess.checkMemory();
                    } catch (OutOfMemoryError e) {
                        cursor.close();
                        continue;
                    }
                }
                int rows = cursor.getCount();
                cursor.moveToFirst();
                // Each row becomes a ContentItem read with the entry's column set before the
                // cursor moves on.
                if (fontsEnabled) {
                    for (int n = 0; n < rows; n++) {
                        ContentItem item = new ContentItem(context, entries[i].index, cursor);
                        if (item.getIndexInGroup() == 0) {
                            items[total++] = item;
                        }
                        cursor.moveToNext();
                    }
                } else {
                    for (int n = 0; n < rows; n++) {
                        items[total++] = new ContentItem(context, entries[i].index, cursor);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        // Example: cursors with 3 and 4 rows of which only 2 items are kept give an estimate of 7
        // and a final array of 2.
        if (total < estimate) {
            ContentItem aux[] = new ContentItem[total];
            System.arraycopy(items, 0, aux, 0, total);
            items = aux;
        }
        if (comparator != null) {
            Arrays.sort(items, comparator);
        }
        // Trimming happens after sorting, so count keeps the first items in comparator order; -1
        // or 0 keeps all of them.
        if (count > 0 && items.length > count) {
            ContentItem aux[] = new ContentItem[count];
            System.arraycopy(items, 0, aux, 0, count);
            items = aux;
        }
        return items;
    }


    /**
     * Reads and filters exactly like buildItems, but returns a window of at most count items
     * starting at offset in the sorted array. A count of 0 or less returns all items and ignores
     * offset.
     */
    private static ContentItem[] buildItemsPage(Context context, CursorEntry entries[], int count, int offset, Comparator<ContentItem> comparator, CancelSignal signal) {
        int estimate = 0;
        int i;
        for (i = 0; i < entries.length; i++) {
            if (entries[i].cursor != null) {
                estimate += entries[i].cursor.getCount();
            }
        }
        boolean fontsEnabled = (new FontSettings(context)).isEnabled();
        ContentItem items[] = new ContentItem[estimate];
        int total = 0;
        for (i = 0; i < entries.length; i++) {
            Cursor cursor = entries[i].cursor;
            if (cursor != null) {
                if (signal != null && signal.isCancelled()) {
                    cursor.close();
                    continue;
                }
                if (i > 2) {
                    try {
                        ContentProviderAccess.checkMemory();
                    } catch (OutOfMemoryError e) {
                        cursor.close();
                        continue;
                    }
                }
                int rows = cursor.getCount();
                cursor.moveToFirst();
                if (fontsEnabled) {
                    for (int n = 0; n < rows; n++) {
                        ContentItem item = new ContentItem(context, entries[i].index, cursor);
                        if (item.getIndexInGroup() == 0) {
                            items[total++] = item;
                        }
                        cursor.moveToNext();
                    }
                } else {
                    for (int n = 0; n < rows; n++) {
                        items[total++] = new ContentItem(context, entries[i].index, cursor);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        if (total < estimate) {
            ContentItem aux[] = new ContentItem[total];
            System.arraycopy(items, 0, aux, 0, total);
            items = aux;
        }
        if (comparator != null) {
            Arrays.sort(items, comparator);
        }
        // Return at most count items starting at offset
        int remaining = items.length - offset;
        // Example with 10 items: offset 4 and count 5 give items 4 to 8; offset 8 and count 5 give
        // items 8 and 9. When count is positive, offset must not exceed the item count, since a
        // negative remaining makes the array allocation throw NegativeArraySizeException.
        if (count > 0 && remaining < count) {
            ContentItem aux[] = new ContentItem[remaining];
            System.arraycopy(items, offset, aux, 0, remaining);
            return aux;
        }
        if (count > 0 && remaining >= count) {
            ContentItem aux[] = new ContentItem[count];
            System.arraycopy(items, offset, aux, 0, count);
            return aux;
        }
        // Reached only when count is 0 or less.
        return items;
    }


    /**
     * Like buildItems, but without the FontSettings group filter: every row becomes an item.
     */
    private static ContentItem[] buildItemsSimple(Context context, CursorEntry entries[], int count, Comparator<ContentItem> comparator, CancelSignal signal) {
        int estimate = 0;
        int i;
        for (i = 0; i < entries.length; i++) {
            if (entries[i].cursor != null) {
                estimate += entries[i].cursor.getCount();
            }
        }
        ContentItem items[] = new ContentItem[estimate];
        int total = 0;
        for (i = 0; i < entries.length; i++) {
            Cursor cursor = entries[i].cursor;
            if (cursor != null) {
                if (signal != null && signal.isCancelled()) {
                    cursor.close();
                    continue;
                }
                if (i > 2) {
                    try {
                        ContentProviderAccess.checkMemory();
                    } catch (OutOfMemoryError e) {
                        cursor.close();
                        continue;
                    }
                }
                int rows = cursor.getCount();
                cursor.moveToFirst();
                for (int n = 0; n < rows; n++) {
                    items[total++] = new ContentItem(context, entries[i].index, cursor);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        if (total < estimate) {
            ContentItem aux[] = new ContentItem[total];
            System.arraycopy(items, 0, aux, 0, total);
            items = aux;
        }
        if (comparator != null) {
            Arrays.sort(items, comparator);
        }
        if (count > 0 && items.length > count) {
            ContentItem aux[] = new ContentItem[count];
            System.arraycopy(items, 0, aux, 0, count);
            items = aux;
        }
        return items;
    }


    /**
     * count is forwarded as the column-set number, so only 1 gives a result.
     */
    public static ContentItem[] getBookmarkedItems(Context context, int count) throws SQLiteFullException {
        return loadBookmarkedItems(context, count, null);
    }


    /**
     * Lists contents that have at least one bookmark of a kind other than 4, among category types
     * 0, 1, 2 and 4, with one item per content. Nothing is trimmed, and TypeComparator sets the
     * final order.
     */
    public static ContentItem[] loadBookmarkedItems(Context context, int count, CancelSignal signal) throws SQLiteFullException {
        if (context == null) {
            return null;
        }
        // count doubles as the column-set number and must be 1.
        if (count != 1) {
            return null;
        }
        String columns[] = ContentItem.getColumnNames(count);
        // The bookmark table is joined on the content id, and the category filter uses typeList
        // ("0,1,2,4").
        String whereClause = "all_bookmark_info." + BookmarkInfoTable.COLUMN_KIND + " != " + 4 +
                " AND " +
                "mst_contents." + ContentsColumns.CONTENT_ID + "=" + "all_bookmark_info." + BookmarkInfoTable.COLUMN_CONTENTS_ID +
                " AND " +
                "mst_contents." + ContentsColumns.CATEGORY_TYPE + " IN (" + typeList + ")";

        // GROUP BY collapses the join's one row per bookmark into one row per content.
        String groupOrder = "GROUP BY " + "mst_contents." + ContentsColumns.CONTENT_ID + " ORDER BY " + "mst_contents." + ContentsColumns.TITLE_KEY;
        Cursor cursors[] = ContentProviderAccess.queryAllPaged(context.getContentResolver(), "contents,bookmarkinfo", columns, whereClause, groupOrder, signal);
        CursorEntry entries[] = new CursorEntry[cursors.length];
        fillCursorHolders(entries, 0, cursors, count);
        // There is no cancellation check between the query and the build; buildItems handles
        // cancellation cursor by cursor.
        return buildItems(context, entries, -1, new ContentItem.TypeComparator(), signal);
    }


    /**
     * Rebuilds a path under the current external storage directory when "/SND" occurs after its
     * first character; for example, /mnt/x/SND/a.bk becomes <external dir>/SND/a.bk. A path that
     * starts with /SND, a path without it, or null is returned as given. repairMissingFiles and
     * refreshFileInfo use this version, while the delete paths use
     * ContentProviderUtils.resolveSdcardPath.
     */
    public static String resolveSdcardPath(String path) {
        if (path == null) {
            return null;
        }
        if (path.indexOf("/SND") > 0) {
            String suffix = path.substring(path.indexOf("/SND"));
            path = ExternalStorage.getExternalStorageDirectory().toString() + suffix;
        }
        return path;
    }


    /**
     * Reads column set 15 for shelf types 0, 1, 2 and 4, keeps the first row seen for each content
     * id, and returns one MatrixCursor built from those rows.
     */
    private static Cursor[] queryDistinctContents(Context context, int count, CancelSignal signal) {
        String decodeColumns[] = ContentItem.getColumnNames(15);
        // The access text is requested without a leading AND because it opens the selection.
        String whereClause = buildAccessCondition(context, false, "mst_contents.", ContentsColumns.CONTENT_ID) + " AND " + buildStatusCondition(true);
        // Rows that have an ORDER_FLAG sort first (IS NULL yields 0 for them), then by flag,
        // parent, title key and id. This order decides which duplicate row is kept.
        String orderClause = " ORDER BY " + "mst_contents." + ContentsColumns.ORDER_FLAG + " IS NULL" + ", " + "mst_contents." + ContentsColumns.ORDER_FLAG + ", " + "mst_contents." + ContentsColumns.PARENT_ID + ", " + "mst_contents." + ContentsColumns.TITLE_KEY + ", " + "mst_contents." + ContentsColumns.CONTENT_ID;
        Cursor rawCursors[] = ContentProviderAccess.queryAllPaged(context.getContentResolver(), "contents", decodeColumns, whereClause, orderClause, signal);
        if (signal != null && signal.isCancelled()) {
            closeCursors(rawCursors);
            return null;
        }
        Cursor results[] = new Cursor[1];
        // Keyed by content id; the containsKey test keeps the first occurrence and drops later
        // duplicates.
        HashMap<String, Object[]> seen = new HashMap<>();
        try {
            for (int i = 0; i < rawCursors.length; i++) {
                Cursor cursor = rawCursors[i];
                if (cursor != null) {
                    int rows = cursor.getCount();
                    cursor.moveToFirst();
                    for (int j = 0; j < rows; j++) {
                        String contentId = cursor.getString(cursor.getColumnIndex(ContentsColumns.CONTENT_ID));
                        // A null content id is a valid HashMap key, so such rows are also
                        // collapsed into one.
                        if (!seen.containsKey(contentId)) {
                            seen.put(contentId, readRowValues(cursor, decodeColumns));
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();

                }
            }
            // HashMap iteration order is unspecified, so the MatrixCursor rows lose the SQL order;
            // getContentsByType re-sorts them with TypeComparator.
            results[0] = buildMatrixCursor(seen, decodeColumns);

        } catch (Exception e) {
            // On any exception the error is logged and results[0] stays null, which the builders
            // skip.
            Logger.logError(LOG_TAG, "" + e);
        }
        // Always one slot, even when nothing was read.
        return results;
    }


    /**
     * Returns mst_contents.CATEGORY_TYPE IN (0,1,2,4) for true and IN (0,1,2) for false.
     */
    private static String buildStatusCondition(boolean useTypeList) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("mst_contents.");
        buffer.append(ContentsColumns.CATEGORY_TYPE);
        buffer.append(" IN (");
        if (useTypeList) {
            buffer.append(ORDER_COLUMN);
        } else {
            buffer.append(TAG_COLUMN2);
        }
        buffer.append(")");
        return buffer.toString();
    }


    /**
     * The title file read by findContent for the OTAMESHI id; its first line becomes the item's
     * title.
     */
    private static String getMimeTypePath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/MIMETYPE";
    }


    /**
     * The path given to the OTAMESHI ContentItem that findContent builds.
     */
    private static String getOtameshiPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/OTAMESHI";
    }


    /**
     * The same text as buildStatusCondition(true): CATEGORY_TYPE IN (0,1,2,4).
     */
    private static String buildOwnershipCondition() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("mst_contents.");
        buffer.append(ContentsColumns.CATEGORY_TYPE);
        buffer.append(" IN (");
        buffer.append(typeList);
        buffer.append(")");
        return buffer.toString();
    }


    /**
     * Lists the contents of one parent, or those with no parent when parentId is null, for types
     * 0, 1, 2 and 4. Series members come first, then the order follows sort index, title reading
     * and title key. A positive count pages with LIMIT limits[4], count.
     */
    private static Cursor[] queryItemsByFolder(Context context, int count, String parentId, CancelSignal signal) {
        String decodeColumns[] = ContentItem.getColumnNames(14);
        StringBuffer whereBuffer = new StringBuffer();
        whereBuffer.append(ContentsColumns.PARENT_ID);
        // A null parent needs IS NULL, because = NULL never matches in SQL.
        if (parentId == null) {
            whereBuffer.append(" is NULL");
        } else {
            whereBuffer.append(" = '" + parentId.replace("'", "''") + "'");
        }
        whereBuffer.append(" AND ");
        whereBuffer.append(buildStatusCondition(true));
        whereBuffer.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENT_ID));
        StringBuffer orderBuffer = new StringBuffer();
        orderBuffer.append("ORDER BY ");
        orderBuffer.append(ContentsColumns.SERIES_KEY + " IS NULL , ");
        orderBuffer.append(ContentsColumns.SORT_INDEX + " ASC , ");
        orderBuffer.append(ContentsColumns.TITLE_READING + " ASC , ");
        orderBuffer.append(ContentsColumns.TITLE_KEY + " ASC ");
        // The SQL LIMIT offset, count form: limits[4] = 20 and count 10 return rows 21 to 30.
        if (count > 0) {
            orderBuffer.append(" LIMIT " + limits[4] + ", " + count);
        }
        return ContentProviderAccess.queryAllPaged(context.getContentResolver(), "contents", decodeColumns, whereBuffer.toString(), orderBuffer.toString(), signal);
    }


    /**
     * count is forwarded as getRecentItems' type, so only 0 returns items.
     */
    public static ContentItem[] getItems(Context context, int count) throws SQLiteFullException {
        return getRecentItems(context, count, null);
    }


    /**
     * Copies one row of column set 15 into an Object array for a MatrixCursor; the positions and
     * types must match that projection, which needs at least 25 columns. Nullable numeric columns
     * are checked with isNull first, so a SQL NULL stays null instead of whatever getInt yields
     * for it.
     */
    private static Object[] readRowValues(Cursor cursor, String decodeColumns[]) {
        Object values[] = new Object[decodeColumns.length];
        values[0] = cursor.getString(0);
        values[1] = cursor.getString(1);
        values[2] = cursor.getString(2);
        values[3] = cursor.getString(3);
        values[4] = cursor.getString(4);
        values[5] = cursor.getString(5);
        values[6] = cursor.getInt(6);
        // The same isNull guard is used for columns 17 and 18.
        if (!cursor.isNull(7)) {
            values[7] = cursor.getInt(7);
        }
        values[8] = cursor.getString(8);
        values[9] = cursor.getString(9);
        values[10] = cursor.getString(10);
        values[11] = cursor.getString(11);
        values[12] = cursor.getString(12);
        values[13] = cursor.getString(13);
        values[14] = cursor.getString(14);
        values[15] = cursor.getString(15);
        values[16] = cursor.getString(16);
        if (!cursor.isNull(17)) {
            values[17] = cursor.getString(17);
        }
        if (!cursor.isNull(18)) {
            values[18] = cursor.getInt(18);
        }
        values[19] = cursor.getString(19);
        values[20] = cursor.getString(20);
        values[21] = cursor.getString(21);
        values[22] = cursor.getInt(22);
        values[23] = cursor.getInt(23);
        values[24] = cursor.getString(24);
        // The columns after these (ContentItem.CATALOGUE_COLUMNS, read by name) are copied as well.
        for (int i = 25; i < decodeColumns.length; i++) {
            values[i] = cursor.getString(i);
        }
        return values;
    }


    /**
     * Same as readRowValues, but for column set 13, whose rows carry two more string columns (25
     * and 26) before the catalogue columns. queryExtraContents uses it.
     */
    private static Object[] readRowValuesExtended(Cursor cursor, String decodeColumns[]) {
        Object values[] = new Object[decodeColumns.length];
        values[0] = cursor.getString(0);
        values[1] = cursor.getString(1);
        values[2] = cursor.getString(2);
        values[3] = cursor.getString(3);
        values[4] = cursor.getString(4);
        values[5] = cursor.getString(5);
        values[6] = cursor.getInt(6);
        if (!cursor.isNull(7)) {
            values[7] = cursor.getInt(7);
        }
        values[8] = cursor.getString(8);
        values[9] = cursor.getString(9);
        values[10] = cursor.getString(10);
        values[11] = cursor.getString(11);
        values[12] = cursor.getString(12);
        values[13] = cursor.getString(13);
        values[14] = cursor.getString(14);
        values[15] = cursor.getString(15);
        values[16] = cursor.getString(16);
        if (!cursor.isNull(17)) {
            values[17] = cursor.getString(17);
        }
        if (!cursor.isNull(18)) {
            values[18] = cursor.getInt(18);
        }
        values[19] = cursor.getString(19);
        values[20] = cursor.getString(20);
        values[21] = cursor.getString(21);
        values[22] = cursor.getInt(22);
        values[23] = cursor.getInt(23);
        values[24] = cursor.getString(24);
        // Columns 25 and 26 are what distinguish this reader from readRowValues.
        values[25] = cursor.getString(25);
        values[26] = cursor.getString(26);
        // The columns after these (ContentItem.CATALOGUE_COLUMNS, read by name) are copied as well.
        for (int i = 27; i < decodeColumns.length; i++) {
            values[i] = cursor.getString(i);
        }
        return values;
    }


    /**
     * Adds one row per map value in the map's iteration order, which HashMap leaves unspecified.
     */
    private static MatrixCursor buildMatrixCursor(HashMap<String, Object[]> rows, String decodeColumns[]) {
        MatrixCursor cursor = new MatrixCursor(decodeColumns);
        for (Map.Entry<String, Object[]> entry : rows.entrySet()) {
            cursor.addRow(entry.getValue());
        }
        return cursor;
    }





	static final String MIME_TEXT = "text/plain";

	private static final String MIME_TYPE_KEY = "MIMETYPE";


	private static final int MAX_LIST_SIZE = 200;


	/**
	 * Selects either the members of one group (GROUP_KEY equal to groupKey, types 0, 1 and 2) or,
	 * when isCategory is true, every TYPE 4 content. Rows are ordered by volume, then newest sort
	 * date, then id. A positive limit pages with LIMIT limits[4], limit.
	 */
	private static Cursor[] queryByFilter(Context context, int type, int limit,
		String groupKey, boolean isCategory, CancelSignal cancelable) {

		String[] projection = ContentItem.getColumnNames(14);

		StringBuffer cond = new StringBuffer();
		if (isCategory == false) {
			cond.append(ContentsColumns.GROUP_KEY);
			// loadByKey has already rejected a null key for this branch; String.valueOf would
			// otherwise turn it into the text null.
			cond.append(" = '" + String.valueOf(groupKey).replace("'", "''") + "'");
			cond.append(" AND ");
			cond.append(buildStatusCondition(false));
		}
		else {
			// The category branch ignores groupKey completely.
			cond.append(ContentsColumns.TYPE);
			cond.append("=");
			cond.append(TYPE_FOUR);
		}
		cond.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));
		// A fresh buffer on each call, so appending the LIMIT does not affect other callers.
		StringBuffer order = buildOrderClause();

		if (limit > 0) {
			order.append(" LIMIT " + limits[4]+ ", " + limit);
		}

		final String selection = cond.toString();
		final String sortOrder = order.toString();
		final ContentResolver resolver = context.getContentResolver();
		final Cursor[] result =
				ContentProviderAccess.queryAllPaged(resolver,
				  "contents",
				  projection,
				  selection,
				  sortOrder, cancelable);

		return result;
	}


	/**
	 * Выборка из БД последних прочитанных элементов.
	 *
	 * @param context контекст
	 *
	 * @return ContentItem[] список собранных элементов
	 */
	public static ContentItem[] getRecentItems(Context context, int type, CancelSignal cancelable) throws SQLiteFullException {

		// Stays null for a null context, so that case also returns null.
		ContentItem[] result = null;
		Cursor[] cursors = null;

		// Only type 0 is supported.
		if(type == 0)
		{
			if(context != null)
			{
				String[] projection = ContentItem.getColumnNames(type);

				StringBuffer cond = new StringBuffer();

				cond.append(ContentsColumns.LAST_READ);
				cond.append(" IS NOT NULL");
				// Only contents that have been read and whose TYPE is 0, 1, 2 or 4.
				cond.append(" AND ").append(ContentsColumns.TYPE).append(" IN (").append(typeList).append(")");
				cond.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));

				StringBuffer order = new StringBuffer("ORDER BY ");
				order.append(ContentsColumns.LAST_READ);
				order.append(" DESC");
				// Example: limits[1] = 120 with PAGE_SIZE 120 fetches rows 121 to 240 in last-read
				// order; buildItems then sorts them with FolderDescComparator and trims to 120.
				order.append(" LIMIT " + limits[1]+ ", " + PAGE_SIZE);

				final String sortOrder = order.toString();
				final String selection = cond.toString();

				final ContentResolver resolver = context.getContentResolver();
				cursors = ContentProviderAccess.queryAllPaged(resolver,
					"contents",
					projection,
					selection,
					sortOrder, cancelable);

				// One holder per cursor, all read as column set 0.
				CursorEntry[] entries = new CursorEntry[cursors.length];
				fillCursorHolders(entries, 0, cursors, type);

				result = buildItems(context, entries, PAGE_SIZE,
					new ContentItem.FolderDescComparator(), cancelable);
			}
		}
		else
		{
			return null;
		}

		return result;
	}


	/**
	 * Сброс даты последнего открытия для элемента.
	 *
	 * @param context контекст
	 * @param contentsId contents_id элемента
	 *
	 * @return true - если статус был удачно сброшен
	 */
	public static boolean clearReadStatus(Context context, String contentsId) throws SQLiteFullException {

		int deleted = 0;
		Uri[] cturis = null;

		if(context == null)
		{
			return false;
		}

		if(contentsId == null)
		{
			return false;
		}

		if(contentsId.length() == 0 || contentsId.equals("") == true)
		{
			return false;
		}

		// Null means the id is in neither database. The update goes through element 0, which is
		// APP_URI or PRE_URI depending on where the content was found.
		cturis = buildContentUris(context, contentsId);

		if(cturis == null)
		{
			return false;
		}

		if(cturis.length != 2)
		{
			return false;
		}

		final ContentValues updateValues = new ContentValues();
		// Clearing LAST_READ removes the content from the read-history queries, which select
		// LAST_READ IS NOT NULL.
		updateValues.putNull(ContentsColumns.LAST_READ);

		StringBuffer cond = new StringBuffer();
		cond.append(ContentsColumns.CONTENTS_ID);
		cond.append("='");
		cond.append(contentsId.replace("'", "''"));
		cond.append("'");

		deleted = ContentProviderAccess.updateUri(context.getContentResolver(), cturis[0], "contents", updateValues, cond.toString());


		// Success means exactly one row changed; only then are the recent-list observers notified.
		if(deleted == 1)
		{
			context.getContentResolver().notifyChange(ContentProviderUtils.RECENT_CHANGED_URI, null);
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Сброс даты последнего открытия для элемента.
	 *
	 * @param context контекст
	 * @param item элемент
	 *
	 * @return true - если статус был удачно сброшен
	 */
	public static boolean clearReadStatusOf(Context context, ContentItem item) throws SQLiteFullException {

		boolean result = false;

		// checkSpace runs before the argument checks, so a full disk throws even when the
		// arguments are null.
		ContentProviderUtils.checkSpace();

		if(context == null)
		{
			return false;
		}

		if(item == null)
		{
			return false;
		}

		result = clearReadStatus(context, item.getContentId());

		return result;
	}


	/**
	 * Выборка из БД элементов группы с указанным ключом
	 * или всех элементов категории.
	 *
	 * @param context контекст
	 * @param key ключ группы (не используется при выборке категории)
	 *
	 * @return ContentItem[] список собранных элементов
	 */
	private static ContentItem[] loadByKey(Context context, int type, int limit,
		String key, boolean isCategory, CancelSignal cancelable) throws SQLiteFullException {

		Cursor[] cursors;

		if(context == null)
		{
			return null;
		}

		// For a category load the key is not used, so null is allowed there.
		if(key == null && isCategory == false)
		{
			return null;
		}

		if(isCategory == false)
		{
			if(key.length() == 0 || key.equals("") == true)
			{
				return null;
			}
		}

		// The type is passed on unchanged, and the limit is the page size.
		cursors = queryByFilter(context, type, limit, key, isCategory, cancelable);
		if (cancelable != null && cancelable.isCancelled()) {
			closeCursors(cursors);
			return null;
		}

		CursorEntry[] entries = new CursorEntry[cursors.length];
		// Column set 14, matching the projection queryByFilter uses.
		fillCursorHolders(entries, 0, cursors, 14);

		// No comparator, so items keep the SQL order, trimmed to a positive limit.
		return buildItems(context, entries, limit, null, cancelable);
	}


	/**
	 * Выборка из БД последних прочитанных элементов и групп.
	 *
	 * @param type указание типа выборки (TYPE_XXX), от которого зависит отбор полей
	 * @param context контекст
	 *
	 * @return ContentItem[] список собранных элементов
	 */
	public static ContentItem[] loadRecentSeries(Context context, int type, CancelSignal cancelable) throws SQLiteFullException {

		if(type != 0) { return null; }

		if(context == null)
		{
			return null;
		}

		// Read-history contents without a group key form the first part of the list.
		Cursor[] cursors = queryDownloadedContents(context, type, cancelable);
		if (cancelable != null && cancelable.isCancelled()) {
			closeCursors(cursors);
			return null;
		}

		// Groups of read contents: slot 0 holds one MatrixCursor of single-member groups, and slot
		// 1 holds the newest member of each larger group.
		Cursor[][] cursorsSeries = queryLatestGroups(context, type, cancelable);
		if (cancelable != null && cancelable.isCancelled()) {
			closeCursors(cursors);
			closeAllCursors(cursorsSeries);
			return null;
		}

		int sizeSeries = 0;
		int sizeFirst = 0;

		if(cursorsSeries[0] != null)
		{
			sizeSeries = cursorsSeries[0].length;
		}

		if(cursorsSeries[1] != null)
		{
			sizeFirst = cursorsSeries[1].length;
		}

		// Layout: ungrouped cursors, then the MatrixCursor, then the per-group cursors.
		CursorEntry[] entries = new CursorEntry[cursors.length + sizeSeries + sizeFirst];
		fillCursorHolders(entries, 0, cursors, type);

		if(sizeSeries > 0)
		{
			// The MatrixCursor has the grouped query's columns, which are read with the same
			// column set as the ungrouped part.
			fillCursorHolders(entries, 0 + cursors.length, cursorsSeries[0], type);
		}

		if(sizeFirst > 0)
		{
			// The per-group cursors are read with column set 12, because they were queried with
			// ContentItem.CONTENTS_COLUMN_NAMES rather than the type projection.
			fillCursorHolders(entries, 0 + cursors.length + sizeSeries, cursorsSeries[1], 12);
		}

		final Comparator<ContentItem> sortParams = new ContentItem.FolderDescComparator();
		// Sorted with FolderDescComparator and cut to PAGE_SIZE.
		ContentItem[] result = buildItems(context, entries, PAGE_SIZE, sortParams, cancelable);

		return result;
	}


	/**
	 * Удаление элемента с указанным contents_id.
	 * При успешном удалении запрашивается резервная копия БД.
	 *
	 * @param context контекст
	 * @param contentsId contents_id элемента
	 * @param cancelable объект для отмены запроса
	 *
	 * @return true - если удалена ровно одна запись
	 */
	public static boolean removeContent(Context context, String contentsId, CancelSignal cancelable)
		throws SQLiteFullException, SQLiteException {

		boolean result = false;

		// A null context, or a null or empty id, returns false without touching anything.
		if(context != null && contentsId != null && contentsId.length() != 0 && !contentsId.equals(""))
		{
			boolean lowSpace;
			// A full disk is noted, and the marker is removed and recreated around the change.
			try {
				ContentProviderUtils.checkSpace();
				lowSpace = false;
			}
			catch (SQLiteFullException e) {
				ContentProviderUtils.checkMarkerAndDelete();
				lowSpace = true;
			}

			// clearContentFiles appends PROTECT_FLAG != 1, deletes the content's files and clears
			// its file columns; the row itself stays. Success requires exactly one updated row
			// across both databases.
			if(clearContentFiles(context, new StringBuffer(ContentsColumns.CONTENTS_ID + "='" + contentsId.replace("'", "''") + "'"), -1) == 1)
			{
				// Inserting into backup_database asks the provider to back up the database after
				// the change.
				Uri uri = Uri.withAppendedPath(ContentProviderUtils.APP_URI, "backup_database");
				context.getContentResolver().insert(uri, new ContentValues());
				context.getContentResolver().notifyChange(ContentProviderUtils.ALLSHELF_CHANGED_URI, null);
				result = true;
			}

			// The marker file removed on a full disk is recreated whatever the outcome.
			if(lowSpace)
			{
				ContentProviderUtils.createMarkerFile();
			}
		}

		return result;
	}


	/**
	 * Получение списка последних прочитанных контентов вне групп.
	 *
	 * @param context контекст
	 * @param type тип запрашиваемых данных
	 * @param cancelable объект для отмены запроса
	 *
	 * @return Cursor[] список курсоров
	 */
	private static Cursor[] queryDownloadedContents(Context context, int type, CancelSignal cancelable) {

		String[] projection = ContentItem.getColumnNames(type);

		// Contents that have been read, have no group key and pass the type and access filters,
		// most recently read first. Type 0 caps the result at PAGE_SIZE.
		StringBuffer cond = new StringBuffer();
		cond.append(ContentsColumns.LAST_READ);
		cond.append(" IS NOT NULL");
		cond.append(" AND ");
		cond.append(ContentsColumns.GROUP_KEY);
		cond.append(" IS NULL");
		cond.append(" AND ");
		cond.append(buildOwnershipCondition());
		cond.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));

		StringBuffer order = new StringBuffer();
		order.append("ORDER BY ");
		order.append(ContentsColumns.LAST_READ);
		order.append(" DESC ");
		// Any other type reads every matching row.
		if (type == 0) {
			order.append(" LIMIT ");
			order.append(PAGE_SIZE);
		}

		final String selection = cond.toString();
		final String sortOrder = order.toString();
		final ContentResolver resolver = context.getContentResolver();
		final Cursor[] result =
				ContentProviderAccess.queryAllPaged(resolver,
				  "contents",
				  projection,
				  selection,
				  sortOrder, cancelable);
		return result;
	}


	/**
	 * Получение списка последних прочитанных контентов, сгруппированных по group_key.
	 *
	 * @param context контекст
	 * @param type тип запрашиваемых данных
	 * @param cancelable объект для отмены запроса
	 *
	 * @return Cursor[][] группированный список курсоров
	 */
	private static Cursor[][] queryLatestGroups(Context context, int type, CancelSignal cancelable) {

		String[] projection = ContentItem.getColumnNames(type);

		// Room for the projection plus GROUP_KEY and the per-group count idc.
		String[] selerc = new String[projection.length + 2];

		for(int cc = 0; cc < projection.length; cc++) {
			// LAST_READ becomes MAX(...) AS ldate, so each group reports its most recent read and
			// the ORDER BY can sort groups by it.
			if(projection[cc].equals("mst_contents." + ContentsColumns.LAST_READ)) {
				selerc[cc] = "MAX(" + projection[cc] + ") AS ldate";
			}
			else {
				selerc[cc] = projection[cc];
			}
		}
		selerc[projection.length] = ContentsColumns.GROUP_KEY;
		// idc counts the group's read members; a value of 1 means the grouped row already is that
		// member's row.
		selerc[projection.length + 1] = "COUNT(" + ContentsColumns.CONTENTS_ID + ") AS idc";

		StringBuffer cond = new StringBuffer();
		cond.append(ContentsColumns.LAST_READ);
		cond.append(" IS NOT NULL");
		cond.append(" AND ");
		cond.append(ContentsColumns.GROUP_KEY);
		cond.append(" IS NOT NULL ");
		cond.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));
		cond.append(" AND ");
		cond.append(buildOwnershipCondition());

		// One row per GROUP_KEY, most recently read group first, with at most PAGE_SIZE groups for
		// type 0.
		StringBuffer group = new StringBuffer();
		group.append(" GROUP BY ");
		group.append(ContentsColumns.GROUP_KEY);
		group.append(" ORDER BY ldate DESC");
		if (type == 0) {
			group.append(" LIMIT ");
			group.append(PAGE_SIZE);
		}
		final String selection = cond.toString();
		final String sortOrder = group.toString();
		final ContentResolver resolver = context.getContentResolver();

		Cursor[] cursors = ContentProviderAccess.queryAllPaged(resolver,
				  "contents",
				  selerc,
				  selection,
				  sortOrder, cancelable);

		if (cancelable != null && cancelable.isCancelled()) {
			closeCursors(cursors);
			return null;
		}

		// Collects single-member groups with the same columns as the grouped query, so
		// copyBasicRow can copy positions directly.
		MatrixCursor mtrxCursor = new MatrixCursor(selerc);
		List<Cursor> serCursorsList = new ArrayList<Cursor>();

		for(int ccur = 0; ccur < cursors.length; ccur++) {
			Cursor prevCursor = cursors[ccur];
			if(prevCursor != null) {
				int rowCount = prevCursor.getCount();
				prevCursor.moveToFirst();
				for(int crow = 0; crow < rowCount; crow++) {
					int ccount = -1;

					// A NULL count leaves ccount at -1, and the row is skipped.
					if(!prevCursor.isNull(prevCursor.getColumnIndex("idc"))) {
						ccount = prevCursor.getInt(prevCursor.getColumnIndex("idc"));
					}

					if(ccount >= 1) {
						if(ccount == 1) {
							copyBasicRow(prevCursor, mtrxCursor);
						}
						else {
							String groupKey = prevCursor.getString(prevCursor.getColumnIndex(ContentsColumns.GROUP_KEY));
							String withCondition = prevCursor.getString(prevCursor.getColumnIndex("ldate"));

							// The follow-up query matches the member whose LAST_READ equals the
							// group's maximum, so both values must be present.
							if(groupKey != null && groupKey.length() != 0 &&
								withCondition != null && withCondition.length() != 0) {
								StringBuffer cond2 = new StringBuffer();
								cond2.append(ContentsColumns.LAST_READ);
								cond2.append(" IS NOT NULL");
								cond2.append(" AND ");
								cond2.append(ContentsColumns.GROUP_KEY);
								cond2.append(" IS NOT NULL AND ");
								cond2.append(ContentsColumns.GROUP_KEY);
								cond2.append(" = '");
								cond2.append(groupKey.replace("'", "''"));
								cond2.append("' AND ");
								cond2.append(ContentsColumns.LAST_READ);
								cond2.append(" = '");
								cond2.append(withCondition.replace("'", "''"));
								cond2.append("'");
								cond2.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));
								cond.append(" AND ");
								cond.append(buildOwnershipCondition());

								final String seriesSelection = cond2.toString();
								final String limitClause = "LIMIT 1";

								// Queried with ContentItem.CONTENTS_COLUMN_NAMES and LIMIT 1,
								// which is why loadRecentSeries reads these cursors as column set
								// 12.
								final Cursor[] cursorsSeries =
									ContentProviderAccess.queryAllPaged(resolver,
									  "contents",
									  ContentItem.CONTENTS_COLUMN_NAMES,
									  seriesSelection,
									  limitClause, cancelable);

								if (cancelable != null && cancelable.isCancelled()) {
									mtrxCursor.close();
									closeAll(serCursorsList);
									closeCursors(cursors);
									closeCursors(cursorsSeries);
									return null;
								}
								// copy data to export container
								for(int k = 0; k < cursorsSeries.length; k++) {
									serCursorsList.add(cursorsSeries[k]);
								}
							}
						}
						prevCursor.moveToNext();
					}
				}
				prevCursor.close();
			}
		}

		// Slot 0 always holds the one MatrixCursor; slot 1 holds the per-group cursors in group
		// order.
		Cursor [][] results = new Cursor[2][];
		results[0] = new Cursor[1];
		results[0][0] = mtrxCursor;

		results[1] = new Cursor[serCursorsList.size()];
		for(int j = 0; j < serCursorsList.size(); j++)
		{
			results[1][j] = serCursorsList.get(j);
		}

		return results;
	}


	/**
	 * Выборка из БД элементов, собранных из нескольких запросов.
	 *
	 * @param type указание типа выборки (TYPE_XXX), от которого зависит порядок сортировки
	 * @param context контекст
	 *
	 * @return ContentItem[] список собранных элементов
	 */
	private static ContentItem[] loadMergedContents(Context context, int type, int limit,
		CancelSignal cancelable)
		throws SQLiteFullException {

		ContentItem[] seriesResult = null;
		ContentItem[] result = null;

		if(context == null) {
			return null;
		}

		// Part 1: contents without a parent (column set 14). They are fetched with limits[1] extra
		// rows so that the page offset can be skipped later.
		Cursor[] cursorsAuthor = queryPlainContents(context, type, limit, cancelable);
		if (cancelable != null && cancelable.isCancelled()) {
			closeCursors(cursorsAuthor);
			return null;
		}

		// Part 2: contents with a parent, split into series seen once (slot 0) and series seen
		// more than once (slot 1).
		Cursor[][] cursorsMetas = queryExtraContents(context, type, limit, cancelable);
		if (cancelable != null && cancelable.isCancelled()) {
			closeCursors(cursorsAuthor);
			closeAllCursors(cursorsMetas);
			return null;
		}

		// Part 3: TYPE 4 contents summarised by queryGroupedContents. These are built separately
		// and appended after the page.
		Cursor[] cursorsSeries = queryGroupedContents(context, type, limit, cancelable);
		if (cancelable != null && cancelable.isCancelled()) {
			closeCursors(cursorsAuthor);
			closeAllCursors(cursorsMetas);
			closeCursors(cursorsSeries);
			return null;
		}

		// The sort key type picks both the SQL order (through buildOrderClause) and this
		// comparator.
		final Comparator<ContentItem> sortParams = comparatorFor(type);

		int sizeMetas = 0;
		int sizeSeries = 0;
		int sizeAuthor = 0;

		if(cursorsMetas[0] != null) {
			sizeMetas = cursorsMetas[0].length;
		}
		if(cursorsMetas[1] != null) {
			sizeSeries = cursorsMetas[1].length;
		}

		// sizeAuthor only records whether part 3 produced a cursor array.
		if(cursorsSeries != null) {
			sizeAuthor = 1;
		}

		// The entries array holds parts 1 and 2 only; part 3 is built on its own.
		CursorEntry[] entries = new CursorEntry[cursorsAuthor.length + sizeMetas + sizeSeries];
		fillCursorHolders(entries, 0, cursorsAuthor, 14);

		if(sizeMetas > 0) {
			fillCursorHolders(entries, 0 + cursorsAuthor.length,
						cursorsMetas[0], 14);
		}

		// Series seen more than once are read as column set 13, the other parts as 14.
		if(sizeSeries > 0) {
			fillCursorHolders(entries, 0 + cursorsAuthor.length + sizeMetas,
						cursorsMetas[1], 13);
		}

		if(sizeAuthor > 0) {
			CursorEntry[] seriesHolders = new CursorEntry[cursorsSeries.length];
			fillCursorHolders(seriesHolders, 0, cursorsSeries, 13);

			// Part 3 is sorted and trimmed to limit on its own, without the page offset.
			seriesResult = buildItems(context, seriesHolders, limit, sortParams, cancelable);
		}

		// The page of parts 1 and 2 starts at limits[1] and holds at most limit items.
		result = buildItemsPage(context, entries, limit, limits[1], sortParams, cancelable);

		// Example: a page of 20 items plus 1 summary item returns 21 items, with the summary last.
		if(seriesResult != null) {
			ContentItem[] doubleResult = new ContentItem[result.length + seriesResult.length];
			System.arraycopy(result, 0, doubleResult, 0, result.length);
			System.arraycopy(seriesResult, 0, doubleResult, result.length, seriesResult.length);
			return doubleResult;
		}
		else {
			return result;
		}
	}


	/**
	 * Получение элементов с последней датой публикации
	 * и количеством непрочитанных элементов.
	 *
	 * @param context контекст
	 * @param type тип запрашиваемых данных
	 * @param limit лимит на количество
	 * @param cancelable объект для отмены запроса
	 *
	 * @return Cursor[] список курсоров
	 */
	private static Cursor[] queryGroupedContents(Context context, int type, int limit, CancelSignal cancelable) {

		String[] projection = ContentItem.getColumnNames(13);

		// One extra slot for the total count idc.
		String[] selerc = new String[projection.length + 1];

		for(int cc = 0; cc < projection.length; cc++) {
			// Without a GROUP BY, these aggregates reduce all TYPE 4 contents to one summary row:
			// the newest publish date (pdate), how many have a LAST_READ (read), and the total
			// count (idc).
			if(projection[cc].equals("mst_contents." + ContentsColumns.PUBLISH_DATE)) {
				selerc[cc] = "MAX(" + projection[cc] + ") AS pdate";
			}
			else if(projection[cc].equals("mst_contents." + ContentsColumns.LAST_READ)) {
				selerc[cc] = "COUNT(" + projection[cc] + ") AS read";
			}
			else {
				selerc[cc] = projection[cc];
			}
		}
		selerc[projection.length] = "COUNT(" + ContentsColumns.CONTENTS_ID + ") AS idc";

		// buildAccessCondition is asked for no leading AND because it opens the selection.
		StringBuffer cond = new StringBuffer();
		cond.append(buildAccessCondition(context, false, "mst_contents.", ContentsColumns.CONTENTS_ID));
		cond.append(" AND ");
		cond.append(ContentsColumns.TYPE);
		cond.append("=");
		cond.append(TYPE_FOUR);

		final String selection = cond.toString();

		final ContentResolver resolver = context.getContentResolver();
		// No order tail, since a single summary row comes back.
		final Cursor[] cursors = ContentProviderAccess.queryAllPaged(resolver,
				  "contents",
				  selerc,
				  selection,
				  null, cancelable);

		if (cancelable != null && cancelable.isCancelled()) {
			closeCursors(cursors);
			return null;
		}

		AbstractCursor mtrxCursor = new MatrixCursor(selerc);
		List<Cursor> serCursorsList = new ArrayList<Cursor>();

		for(int ccur = 0; ccur < cursors.length; ccur++) {
			Cursor prevCursor = cursors[ccur];
			if(prevCursor != null) {
				int rowCount = prevCursor.getCount();
				prevCursor.moveToFirst();
				for(int crow = 0; crow < rowCount; crow++) {
					int ccount = -1;
					int readCount = -1;

					if(!prevCursor.isNull(prevCursor.getColumnIndex("idc"))) {
						ccount = prevCursor.getInt(prevCursor.getColumnIndex("idc"));
					}

					if(!prevCursor.isNull(prevCursor.getColumnIndex("read"))) {
						readCount = prevCursor.getInt(prevCursor.getColumnIndex("read"));
					}

					// When there is at least one TYPE 4 content, a second query fetches the newest
					// one by publish date.
					if(ccount >= 1) {
						StringBuffer order = new StringBuffer();
						order.append("ORDER BY ");
						order.append(ContentsColumns.PUBLISH_DATE + " DESC");
						order.append(" LIMIT 1");

						// select custom projection
						String[] selfu = ContentItem.getColumnNames(13);
						String[] selerc2 = new String[selfu.length + 1];
						for(int cnk = 0; cnk < selfu.length; cnk++) {
							if(selfu[cnk].equals("mst_contents." + ContentsColumns.LAST_READ) == true) {
								// не все элементы прочитаны
								if(readCount < ccount) {
									selerc2[cnk] = "( SELECT " + selfu[cnk] + " FROM mst_contents ORDER BY " +
										selfu[cnk] + " ASC) AS " + ContentsColumns.LAST_READ;
								}
								else {
									selerc2[cnk] = selfu[cnk];
								}
							}
							else {
								selerc2[cnk] = selfu[cnk];
							}
						}

						// The extra column counts unread, visible (VISIBLE_FLAG 0) TYPE 4
						// contents. With the setting on, contents with an active tag -1 or -2 row
						// are excluded; otherwise only tag -2 excludes them.
						if(new FontSettings(context).isEnabled())
						{
							selerc2[selfu.length] =
								"(SELECT COUNT(mst_contents." + ContentsColumns.CONTENTS_ID +
								") FROM mst_contents WHERE mst_contents." + ContentsColumns.LAST_READ +
								" IS NULL AND " + ContentsColumns.TYPE + "=4 AND mst_contents." +
								ContentsColumns.VISIBLE_FLAG +
								"=0 AND NOT EXISTS (  SELECT * FROM tbl_contents WHERE mst_contents." +
								ContentsColumns.CONTENTS_ID + "=tbl_contents." + ContentsTagTable.COLUMN_CONTENTS_ID +
								" AND tbl_contents." + ContentsTagTable.COLUMN_TAG_ID +
								" IN (-1,-2) AND tbl_contents." + ContentsTagTable.COLUMN_DELETE_FLAG + "=0))";
						}
						else {
							selerc2[selfu.length] =
								"(SELECT COUNT(mst_contents." + ContentsColumns.CONTENTS_ID +
								") FROM mst_contents WHERE mst_contents." + ContentsColumns.LAST_READ +
								" IS NULL AND " + ContentsColumns.TYPE + "=4 AND mst_contents." +
								ContentsColumns.VISIBLE_FLAG +
								"=0 AND NOT EXISTS (  SELECT * FROM tbl_contents WHERE mst_contents." +
								ContentsColumns.CONTENTS_ID + "=tbl_contents." + ContentsTagTable.COLUMN_CONTENTS_ID +
								" AND tbl_contents." + ContentsTagTable.COLUMN_TAG_ID +
								"=-2 AND tbl_contents." + ContentsTagTable.COLUMN_DELETE_FLAG + "=0))";
						}

						// query contents with projection
						final String seriesSelection = cond.toString();
						final String sortOrder = order.toString();
						final Cursor[] cursorsSeries =
							ContentProviderAccess.queryAllPaged(context.getContentResolver(),
							  "contents",
							  selerc2,
							  seriesSelection,
							  sortOrder, cancelable);

						if (cancelable != null && cancelable.isCancelled()) {
							mtrxCursor.close();
							closeAll(serCursorsList);
							closeCursors(cursors);
							closeCursors(cursorsSeries);
							return null;
						}

						// copy data to export container
						for(int k = 0; k < cursorsSeries.length; k++) {
							serCursorsList.add(cursorsSeries[k]);
						}
						prevCursor.moveToNext();
					}
				}
				prevCursor.close();
			}
		}

		// Only the newest-row cursors are returned; the caller reads them as column set 13.
		Cursor [] lastCursors = new Cursor[serCursorsList.size()];
		for(int j = 0; j < serCursorsList.size(); j++)
		{
			lastCursors[j] = serCursorsList.get(j);
		}

		return lastCursors;
	}


    private static final String        TRIAL_TAG       = "OTAMESHI";







    /** コンテンツTBL名+タグTBL名+タグMstTBL名 */
    private static final String        CONTENT_TAG_TABLES = "contents,contentstag,tag";

    private static final String        FOLDER_TYPES = typeList;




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
        // Counts rows whose file columns were cleared, summed across the loop.
        int updated = 0;
        ContentValues values = new ContentValues();
        int l = c.getCount();
        // An empty cursor opens no transaction and returns 0.
        if (l > 0) {
            Uri query = Uri.withAppendedPath(baseUri, "transaction");
            try {
                // A full disk while opening the transaction is logged and rethrown before any file
                // is touched.
                resolver.insert(query, values);
            } catch (SQLiteFullException sqle) {
                ErrorLogger.write(LOG_TAG, sqle.getMessage());
                throw sqle;
            }
            try {
                c.moveToFirst();
                for (int i = 0; i < l; i++) {
                    // Column 0 is the content id and column 1 the file path, in the order
                    // clearContentFiles queries them.
                    String path = c.getString(0);
                    String pathfullName = c.getString(1);
                    if(pathfullName != null){
                        pathfullName = ContentProviderUtils.resolveSdcardPath(pathfullName);
                        File file = new File(pathfullName);
                        // A file that exists but cannot be deleted aborts the batch unless baseUri
                        // ends in "pre". The exception is caught below, which rolls back and
                        // returns 0.
                        if(file.exists() && !file.delete()) {
                            if(!baseUri.getLastPathSegment().equals("pre")) {
                                throw new FileNotFoundException(pathfullName + " cannot delete.");
                            }
                        }
                    }

                    // sqlEscapeString returns the id as a quoted SQL literal with inner quotes
                    // doubled.
                    String where = ContentsColumns.CONTENTS_ID + "=" + DatabaseUtils.sqlEscapeString(path);
                    ContentValues dummy = new ContentValues();
                    // The row stays; only its file path, file name and file data columns become
                    // NULL.
                    dummy.putNull(ContentsColumns.FILE_PATH);
                    dummy.putNull(ContentsColumns.FILE_NAME);
                    dummy.putNull(ContentsColumns.FILE_DATA);
                    updated += ContentProviderAccess.updateUri(resolver, baseUri, "contents", dummy, where.toString());

                    c.moveToNext();
                }
            } catch (SQLiteFullException sqle) {
                resolver.insert(Uri.withAppendedPath(baseUri, "rollback"), values);

                ErrorLogger.write(LOG_TAG, sqle.getMessage());
                throw sqle;
            } catch (Exception e) {
                // The rollback undoes the column updates, but files already deleted remain
                // deleted.
                resolver.insert(Uri.withAppendedPath(baseUri, "rollback"), values);
                ErrorLogger.write(LOG_TAG, e.getMessage());
                return 0;
            }
            // The commit happens only after every row has succeeded.
            resolver.insert(Uri.withAppendedPath(baseUri, "commit"), values);
        }

        return updated;
    }


    /**
     * Lists top-level contents (PARENT_ID IS NULL) of types 0, 1 and 2, ordered by
     * buildOrderClause(kind, false).
     */
    private static Cursor[] queryPlainContents(Context context, int kind, int limit, CancelSignal signal) {
        String[] names = ContentItem.getColumnNames(14);

        StringBuffer where = new StringBuffer();
        where.append(ContentsColumns.PARENT_ID);
        where.append(" IS NULL");

        where.append(" AND ");
        where.append(buildStatusCondition(false));

        where.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));

        StringBuffer orderby = buildOrderClause(kind, false);
        // LIMIT is added only for a positive limit. Zero or a negative value means no limit.
        // The rows before the page's offset (limits[1]) are fetched too: loadMergedContents skips them.
        if (limit > 0) {
            // Example: limits[1] = 40 and limit 20 give LIMIT 60.
            orderby.append(" LIMIT " + (limits[1] + limit));
        }
        Cursor[] cursors = ContentProviderAccess.queryAllPaged(context.getContentResolver(), "contents", names, where.toString(), orderby.toString(),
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
        // The kind is forwarded unchanged, and getRecentContents runs its expiry clean-up before
        // it checks the kind.
        return getRecentContents(context, kind, null);
    }


    /**
     * Deletes files and clears file columns for every non-protected
     * row that matches where, and returns how many rows were updated. It also changes the caller's
     * where buffer by appending the PROTECT_FLAG condition.
     */
    private static int clearContentFiles(Context context, StringBuffer where, int kind) throws SQLiteFullException, SQLiteException {
        // The first database's rows are written through MW_URI and the second database's through
        // PRE_URI.
        Uri internal = ContentProviderUtils.MW_URI;

        if (where.length() != 0) {
            where.append(" AND ");
        }
        where.append(ContentsColumns.PROTECT_FLAG);
        where.append(" != ");
        where.append(FLAG_ON);

        // Column order matters: deleteRowsWithFiles reads the id at position 0 and the path at
        // position 1.
        String[] columns = { ContentsColumns.CONTENTS_ID, ContentsColumns.FILE_PATH };

        ContentResolver resolver = context.getContentResolver();
        // queryBoth is expected to return two cursors, one per database; any other length returns
        // 0 with nothing changed.
        Cursor[] cursors = ContentProviderAccess.queryBoth(resolver, "contents", columns, where.toString(), null);

        if (cursors.length != TYPE_TWO) {
            return 0;
        }

        int deleted = 0;

        // Each database gets its own transaction, so a rollback in the second leaves the first
        // committed.
        if (cursors[0] != null) {
            deleted = deleteRowsWithFiles(resolver, cursors[0], internal);
            cursors[0].close();
        }
        if (cursors[1] != null) {
            Uri external = ContentProviderUtils.PRE_URI;
            deleted += deleteRowsWithFiles(resolver, cursors[1], external);
            cursors[1].close();
        }

        return deleted;
    }


    /**
     * Reads contents that have a parent, of types 0, 1 and 2, and sorts each series id into one of
     * two MatrixCursors: series met once go to slot 0, series met twice or more go to slot 1. Each
     * keeps the first row met in SQL order.
     */
    private static Cursor[][] queryExtraContents(Context context, int kind, int limit, CancelSignal signal) {
        String[] columns = ContentItem.getColumnNames(13);

        StringBuffer where = new StringBuffer();
        where.append(ContentsColumns.PARENT_ID);
        where.append(" IS NOT NULL ");
        where.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));
        where.append(" AND ");
        where.append(buildStatusCondition(false));

        // descending=true changes only the title-reading sort key.
        StringBuffer orderby = buildOrderClause(kind, true);

        // queryAll takes no cancel signal, so cancellation is only checked after the query and
        // between rows.
        Cursor[] cursors = ContentProviderAccess.queryAll(context.getContentResolver(), "contents", columns, where.toString(), orderby.toString());
        if (signal != null) {
            if (signal.isCancelled()) {
                closeCursors(cursors);
                return null;
            }
        }

        String link;

        int l;
        Cursor[][] result = new Cursor[2][];

        // oldfav holds series seen twice or more; folders holds those seen once so far.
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
                    // The series id is read through its alias name; rows without one are ignored.
                    link = c.getString(c.getColumnIndex(ContentItem.SERIES_ID_ALIAS));
                    if ((link == null) || (link.length() == 0)) {
                        c.moveToNext();
                        continue;
                    }
                    // Third and later rows of a series are skipped, because its first row is
                    // already stored.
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
                    // A second sighting moves the stored first row from folders to oldfav.
                    // Example: rows A, B, A, C, A leave B and C in folders and A (its first row)
                    // in oldfav.
                    if (folders.containsKey(link)) {
                        Object[] row = (Object[]) folders.remove(link);
                        if (row != null) {
                            oldfav.put(link, row);
                        }
                    } else {
                        // A first sighting stores the row using the extended reader for column set
                        // 13.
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
                c.close();
            }

            // Each map becomes one MatrixCursor, in unspecified map order.
            result[0] = new Cursor[1];
            result[0][0] = buildMatrixCursor(folders, columns);

            result[1] = new Cursor[1];
            result[1][0] = buildMatrixCursor(oldfav, columns);

        } catch (Exception e) {
            // On an exception, any slot still null stays null; loadMergedContents checks both
            // slots before using them.
            Logger.logError(LOG_TAG, e + "");
        }

        return result;
    }


    //////////////////////////////////////////////////////////

    public static ContentItem[] getRecentContents(Context context, int kind, CancelSignal signal) throws SQLiteFullException, SQLiteException {
        if (context == null) {
            return null;
        }

        ContentResolver resolver = context.getContentResolver();

        // The base selection for type 8 contents; iniLen records its length so later additions can
        // be cut off.
        StringBuffer where = new StringBuffer();
        where.append(ContentsColumns.CONTENTS_TYPE);
        where.append("=");
        where.append(8);

        int iniLen = where.length();

        ServerTimeChecker checker = new ServerTimeChecker(context);
        int stateTimeCheck = checker.checkTime();

        boolean isChangedTotal = false;
        // The expiry clean-up runs only when the server time check returns 0, and it runs for
        // every kind, before the kind test.
        if(stateTimeCheck == 0) {
            try {
                ContentProviderUtils.checkSpace();
            } catch (SQLiteFullException e) {
                ContentProviderUtils.checkMarkerAndDelete();
                isChangedTotal = true;
            }
            where.append(" AND ");
            where.append(ContentsColumns.EXPIRE_DATE);
            where.append("< ");
            where.append(ContentProviderUtils.getCurrentDate());
            // Deletes type 8 contents whose EXPIRE_DATE is before now, in both databases; type 8
            // skips the relational clean-up.
            deleteMatching(context, where, true, 8);
            if(isChangedTotal == true) {
                ContentProviderUtils.createMarkerFile();
            }
        }

        // Only kind 0 builds a list.
        if (kind != KIND_ALL) {
            return null;
        }

        String[] columns = ContentItem.getColumnNames(kind);

        where.setLength(iniLen);
        // By this point the selection has been cut back to the type test, so the expiry clause no
        // longer applies and every remaining type 8 content can be listed.
        StringBuffer orderby = new StringBuffer();
        orderby.append("ORDER BY ");
        orderby.append(ContentsColumns.REGIST_DATE);
        orderby.append(" DESC, ");
        orderby.append(ContentsColumns.TITLE);
        orderby.append(" DESC");
        orderby.append(" LIMIT ");
        orderby.append(QUERY_LIMIT);

        // Newest registration first, then title, at most QUERY_LIMIT rows.
        Cursor[] cursors = ContentProviderAccess.queryAllPaged(resolver, "contents", columns, where.toString(), orderby.toString(), signal);
        int l = cursors.length;

        CursorEntry[] holders = new CursorEntry[l];
        fillCursorHolders(holders, 0, cursors, kind);
        // No comparator, so the SQL order is kept; QUERY_LIMIT is passed again as the trim count.
        ContentItem[] contents = buildItems(context, holders, QUERY_LIMIT, null, signal);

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
        // checkSpace runs first, so a full disk throws before the arguments are checked.
        ContentProviderUtils.checkSpace();

        if (contentsId == null) {
            return false;
        }

        //数値でも文字でも可
        if (contentsId.length() == 0 || contentsId.equals("")) {
            return false;
        }

        //存在チェック
        Uri[] contentsBaseUri = buildContentUris(context, contentsId);
        // The content must exist in one of the databases; element 0 is the URI to write through.
        if (contentsBaseUri == null || contentsBaseUri.length != TYPE_TWO) {
            return false;
        }

        Uri internal = Uri.withAppendedPath(contentsBaseUri[0], "contentstag");
        Uri external = Uri.withAppendedPath(contentsBaseUri[1], "contentstag");

        // Example: id X gives COLUMN_CONTENTS_ID='X' AND COLUMN_TAG_ID=0, which is the content's
        // tag 0 row.
        StringBuffer where = new StringBuffer();
        where.append(ContentsTagTable.COLUMN_CONTENTS_ID);
        where.append("=" + DatabaseUtils.sqlEscapeString(contentsId));
        where.append(" AND ");
        where.append(ContentsTagTable.COLUMN_TAG_ID);
        where.append("=");
        where.append("0");

        int deleted = 0;

        try {
            // The delete must remove exactly one row; zero rows or several count as failure, and
            // rows already deleted are not restored.
            deleted = context.getContentResolver().delete(internal, where.toString(), null);
            if(deleted != 1) {
                return false;
            }
            // FAVORITE_CHANGED_URI observers are notified only after a one-row delete.
            context.getContentResolver().notifyChange(ContentProviderUtils.FAVORITE_CHANGED_URI, null);
        } catch (SQLiteFullException sqle) {
            throw sqle;
        } catch(Exception ex) {
            ErrorLogger.write(LOG_TAG, ex.getMessage());
            return false;
        }

        return true;
    }


    //フォルダコンテンツのクエリ用whereを作成します
    private static String buildIdInClause() {
        // Returns mst_contents.CONTENTS_TYPE IN (0,1,2,4).
        StringBuffer normal = new StringBuffer();
        normal.append("mst_contents.");
        normal.append(ContentsColumns.CONTENTS_TYPE);
        normal.append(" IN (");
        normal.append(FOLDER_TYPES);
        normal.append(")");

        return normal.toString();
    }


    /**
     * No cancel signal; the order depends on the MIME type.
     */
    public static ContentItem[] getContentsByMimeType(Context context, String mime) throws SQLiteFullException {
        return getContentsByMimeTypeWithOrder(context, mime, null);
    }


    //////////////////////////////////////////////////////////
    public static boolean deleteTagOf(Context context, ContentItem item) throws SQLiteFullException {
        // Like deleteTagByName, but takes the id from the item and, after a one-row delete, sets
        // the item's favourite value to 0.
        ContentProviderUtils.checkSpace();

        if (item == null) {
            return false;
        }

        String id = item.getContentId();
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

            // Only the passed object is updated; other ContentItem instances for the same content
            // keep their old value.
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

        // kind is used as the page size below.
        Cursor[] cursors = queryDistinctContents(context, kind, signal);
        if (signal != null) {
            if (signal.isCancelled()) {
                closeCursors(cursors);
                return null;
            }
        }
        int l = cursors.length;
        CursorEntry[] holders = new CursorEntry[l];
        // Column set 15, matching queryDistinctContents' projection.
        fillCursorHolders(holders, 0, cursors, 15);
        ContentItem.TypeComparator translator = new ContentItem.TypeComparator();
        // A page of at most kind items starting at limits[1], after sorting with TypeComparator; a
        // kind of 0 or less returns all items.
        ContentItem[] contents = buildItemsPage(context, holders, kind, limits[1], translator, signal);

        return contents;
    }


    public static ContentItem[] getContentsByMimeTypeWithOrder(Context context, String mime, CancelSignal signal) throws SQLiteFullException {
        // Column set 7 is used both for the projection and for reading the rows.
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

        // Only the two dictionary types get a title-descending SQL order and comparator; other
        // types keep the provider's order.
        if (mime.equals(MIME_XMDF_DICT) || mime.equals(MIME_NEO_XMDF_DICT)) {
            orderby = " order by " + ContentsColumns.TITLE + " DESC ";
            comp = new ContentItem.TitleDescComparator();
        }

        Cursor[] cursors = ContentProviderAccess.queryAllPaged(context.getContentResolver(), "contents", columns, where.toString(), orderby, signal);
        CursorEntry[] holders = new CursorEntry[cursors.length];
        fillCursorHolders(holders, 0, cursors, kind);
        // -1 keeps every matching content.
        ContentItem[] contents = buildItems(context, holders, -1, comp, signal);

        return contents;
    }


    //////////////////////////////////////////////////////////
    public static boolean deleteContentsAndNotify(Context context, ContentItem[] contents) throws SQLiteFullException{
        // Removes one shared tag 0 row for a group of items that describe the same content, then
        // marks the other items as not favourite and notifies observers.
        ContentProviderUtils.checkSpace();

        if (context == null || contents == null) {
            return false;
        }

        // contents must not be empty, because element 0 is read without a length check.
        if(contents[0] == null) {
            return false;
        }

        // All items must carry the same non-empty content id; otherwise nothing changes.
        String tag = getCommonContentId(contents);
        if(tag == null) {
            return false;
        }

        // deleteTagOf removes the row, resets element 0 and already sends one notification.
        if(!deleteTagOf(context, contents[0])) {
            return false;
        }


        // The rest of the array only has its in-memory flag cleared.
        for(int i=1; i< contents.length; i++) {
            contents[i].setFavorite(0);
        }
        // A second FAVORITE_CHANGED_URI notification follows the one sent by deleteTagOf.
        context.getContentResolver().notifyChange(ContentProviderUtils.FAVORITE_CHANGED_URI, null);

        return true;
    }


    //////////////////////////////////////////////////////////
    public static ContentItem[] getContentsByTag(Context context, int kind, String tags, CancelSignal signal) throws SQLiteFullException {
        if (context == null) {
            return null;
        }

        // tags is the parent id and kind the row count: queryItemsByFolder pages with LIMIT
        // limits[4], kind.
        Cursor[] cursors = queryItemsByFolder(context, kind, tags, signal);
        if (signal != null) {
            if (signal.isCancelled()) {
                closeCursors(cursors);
                return null;
            }
        }

        CursorEntry[] holders = new CursorEntry[cursors.length];
        fillCursorHolders(holders, 0, cursors, 14);
        // kind trims the result again after building; there is no comparator, so the folder order
        // is kept.
        return buildItems(context, holders, kind, null, signal);
    }


    /**
     * Rewrites a path containing "/SND" after its first character so that it starts at /sdcard;
     * for example, /mnt/x/SND/a.bk becomes /sdcard/SND/a.bk. repairMissingFiles stores FILE_PATH
     * in this form.
     */
    public static String toSdcardPath(String path) {
        if(path == null) {
            return null;
        }
        int pos = path.indexOf("/SND");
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
        ContentProviderUtils.checkSpace();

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

        // Targets the content's tag -1 row.
        StringBuffer where = new StringBuffer();
        where.append(ContentsTagTable.COLUMN_CONTENTS_ID);
        where.append("=" + DatabaseUtils.sqlEscapeString(contentsId));
        where.append(" AND ");
        where.append(ContentsTagTable.COLUMN_TAG_ID);
        where.append("=");
        where.append(-1);

        int deleted = 0;

        try {
            // Exactly one row must be removed; shelf observers are then notified through
            // ALLSHELF_CHANGED_URI.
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
        // Returns a page of shelf contents grouped by marks. Contents with both bookmarks and line
        // marks come first, then line marks only, then bookmarks only, then neither. Each group is
        // ordered by last read date and then id, newest first.
        String[] columns = ContentItem.getColumnNames(16);

        // bookmark_cnt and linemark_cnt are columns of the contents query; the four selections
        // cover the four combinations and do not overlap.
        StringBuffer short_where = new StringBuffer();
        short_where.append(buildStatusCondition(true));
        short_where.append(" AND bookmark_cnt > 0");
        short_where.append(" AND linemark_cnt > 0");
        String idColumn = ContentsColumns.CONTENTS_ID;
        short_where.append(buildAccessCondition(context, true, "mst_contents.", idColumn));

        // One order tail is shared by all four queries.
        StringBuffer short_orderby = new StringBuffer();
        short_orderby.append("ORDER BY ");
        short_orderby.append(ContentsColumns.LAST_READ_DATE + " DESC, ");
        short_orderby.append(idColumn + " DESC");

        Cursor[] shortMarkedDocs = ContentProviderAccess.queryAllPaged(context.getContentResolver(), "contents", columns, short_where.toString(), short_orderby.toString(), signal);

        StringBuffer long_linememo_where = new StringBuffer();
        long_linememo_where.append(buildStatusCondition(true));
        long_linememo_where.append(" AND linemark_cnt > 0");
        long_linememo_where.append(" AND bookmark_cnt = 0");
        long_linememo_where.append(buildAccessCondition(context, true, "mst_contents.", idColumn));

        Cursor[] markedLongLinememoDocs = ContentProviderAccess.queryAllPaged(context.getContentResolver(), "contents", columns, long_linememo_where.toString(),
                short_orderby.toString(), signal);

        StringBuffer long_bookmark_where = new StringBuffer();
        long_bookmark_where.append(buildStatusCondition(true));
        long_bookmark_where.append(" AND bookmark_cnt > 0");
        long_bookmark_where.append(" AND linemark_cnt = 0");
        long_bookmark_where.append(buildAccessCondition(context, true, "mst_contents.", idColumn));

        Cursor[] markedLongBookmarkDocs = ContentProviderAccess.queryAllPaged(context.getContentResolver(), "contents", columns, long_bookmark_where.toString(),
                short_orderby.toString(), signal);

        StringBuffer muted_where = new StringBuffer();
        muted_where.append(buildStatusCondition(true));
        muted_where.append(" AND bookmark_cnt = 0");
        muted_where.append(" AND linemark_cnt = 0");
        muted_where.append(buildAccessCondition(context, true, "mst_contents.", idColumn));

        Cursor[] mutedDocs = ContentProviderAccess.queryAllPaged(context.getContentResolver(), "contents", columns, muted_where.toString(), short_orderby.toString(), signal);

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

        // The groups are laid out in the order of the four queries.
        CursorEntry[] holders = new CursorEntry[len1 + len2 + len3 + len4];
        if (len1 > 0) {
            fillCursorHolders(holders, 0, shortMarkedDocs, 16);
        }
        if (len2 > 0) {
            fillCursorHolders(holders, len1, markedLongLinememoDocs, 16);
        }

        if (len3 > 0) {
            fillCursorHolders(holders, len1 + len2, markedLongBookmarkDocs, 16);
        }
        if (len4 > 0) {
            fillCursorHolders(holders, len1 + len2 + len3, mutedDocs, 16);
        }

        // No comparator, so the group order survives; the page starts at limits[1] and holds at
        // most kind items.
        return buildItemsPage(context, holders, kind, limits[1], null, signal);
    }


    //////////////////////////////////////////////////////////
    public static ContentItem[] getContentsByFileType(Context context, String fileType) throws SQLiteFullException {
        // The file type is used as a search keyword, matched against titles, authors and bookmark
        // text.
        return searchContents(context, fileType, null);
    }


    //////////////////////////////////////////////////////////
    public static boolean deleteTagByKey(Context context, String contentsId, boolean notify) throws SQLiteFullException {
        ContentProviderUtils.checkSpace();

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

        // The same tag -1 row as deleteTagAllNotify, but the notification is optional.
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
        // Sort key 0, with kind as the page size.
        return loadMergedContents(context, 0, kind, signal);
    }






    /**
     * キーワードでコンテンツとブックマークを検索する。
     * <p>
     * @param context
     *            コンテキスト
     * @param query
     *            検索キー
     * @param cancelSignal
     *            キャンセル通知
     * @return 検索条件（検索キー）に一致したコンテンツ情報（最大200件）
     * @throws SQLiteFullException
     */
    public static ContentItem[] searchContents(Context context, String query, CancelSignal cancelSignal)
            throws SQLiteFullException {
        if (context == null) {
            return null;
        }

        if (query == null || query.length() == 0 || query.equals("")) {
            return null;
        }

        // Both searches return rows ordered by title reading; TypeComparator sets the final order.
        String sortOrder = "ORDER BY " + ContentsColumns.TITLE_READING;

        // キーワード検索
        // 空白区切りで複数キーワードに対応する
        String escape = null;
        // Quotes are doubled before the keywords are placed inside LIKE literals.
        query = query.replaceAll("'", "''");

        // LIKEのワイルドカード文字を含む場合はエスケープ文字を指定する
        if (query.contains("%") || query.contains("_")) {
            // A space becomes the LIKE escape character whenever the query contains % or _, so
            // those two characters are matched literally.
            escape = "' '";
        }

        // % や _ の前にエスケープ文字（空白）を付ける
        String[] words = query.split(" ");
        // Splitting happens before escaping, so the spaces inserted here stay inside their word.
        // Example: 50% becomes 50 %, and the pattern '%50 %%' ESCAPE ' ' matches text containing
        // 50%.
        for (int i = 0; i < words.length; i++) {
            words[i] = words[i].replace("%", " %");
            words[i] = words[i].replace("_", " _");
        }

        // 変換後の文字列が元と異なる場合はそれも検索対象にする
        String[][] keyword = new String[words.length][2];
        // Slot 0 holds the word as typed; slot 1 holds its katakana form when that differs, and
        // null otherwise.
        for (int i = 0; i < words.length; i++) {
            keyword[i][0] = words[i];
            String kanaKeyword = toKatakana(words[i]);
            if (!words[i].equals(kanaKeyword)) {
                keyword[i][1] = kanaKeyword;
            }
        }

        // This buffer is rebuilt later for the bookmark search.
        StringBuffer where = new StringBuffer();
        String[] cols = {
                "mst_contents." + ContentsColumns.TITLE,
                "mst_contents." + ContentsColumns.TITLE_READING,
                "mst_contents." + ContentsColumns.AUTHOR,
                "mst_contents." + ContentsColumns.AUTHOR_READING, };
        // Each word produces a parenthesised OR over the four columns (and both forms), and the
        // groups are joined by AND, so every word must match somewhere.
        for (int i = 0; i < keyword.length; i++) {
            where.append("(");
            for (int j = 0; j < cols.length; j++) {
                where.append(cols[j]);
                where.append(" LIKE '%");
                where.append(keyword[i][0]);
                where.append("%' ");
                // The ESCAPE clause follows each LIKE that may contain escaped wildcards.
                if (escape != null) {
                    where.append("ESCAPE ");
                    where.append(escape);
                }
                where.append(" OR ");
                // The katakana form adds one more LIKE per column.
                if (keyword[i][1] != null) {
                    where.append(cols[j]);
                    where.append(" LIKE '%");
                    where.append(keyword[i][1]);
                    where.append("%' ");
                    if (escape != null) {
                        where.append("ESCAPE ");
                        where.append(escape);
                    }
                    where.append(" OR ");
                }
            }

            // "OR"を削除
            where.delete(where.length() - 4, where.length());
            where.append(")");
            where.append(" AND ");
        }

        where.append("mst_contents." + ContentsColumns.CONTENTS_TYPE + " IN ("
                + typeList + ")");
        where.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));

        // コンテンツ検索
        Cursor[] contentsCursors = ContentProviderAccess.queryAllPaged(context.getContentResolver(),
                "contents", ContentItem.PROJECTION_TYPE_3, where.toString(), sortOrder + " LIMIT 200",
                cancelSignal);
        // Cancellation after the content search closes its cursors and returns null.
        if (cancelSignal != null && cancelSignal.isCancelled()) {
            if (contentsCursors != null) {
                for (int i = 0; i < contentsCursors.length; i++) {
                    if (contentsCursors[i] != null) {
                        contentsCursors[i].close();
                    }
                }
            }
            return null;
        }

        where.setLength(0);

        // ブックマーク検索
        for (int i = 0; i < keyword.length; i++) {
            where.append("(");

            where.append("all_bookmark_info.");
            where.append(BookmarkInfoTable.COLUMN_MARKER);
            where.append(" LIKE '%");
            where.append(keyword[i][0]);

            // The katakana form is OR-ed with the typed word inside the same parentheses.
            if (keyword[i][1] != null) {
                where.append("%' ");
                if (escape != null) {
                    where.append("ESCAPE ");
                    where.append(escape);
                }
                where.append(" OR ");
                where.append("all_bookmark_info.");
                where.append(BookmarkInfoTable.COLUMN_MARKER);
                where.append(" LIKE '%");
                where.append(keyword[i][1]);
            }
            where.append("%' ");

            if (escape != null) {
                where.append("ESCAPE ");
                where.append(escape);
            }

            where.append(") AND ");

        }

        where.append("all_bookmark_info.");
        where.append(BookmarkInfoTable.COLUMN_KIND);
        where.append("=");
        where.append(1);

        // Only bookmark kind 1 entries are searched, with the access filter applied to their
        // content id.
        String[] selColunm = { BookmarkInfoTable.COLUMN_CONTENTS_ID };
        where.append(buildAccessCondition(context, true, "all_bookmark_info.",
                selColunm[0]));

        // Bookmark hits are capped at 200.
        Cursor[] bookmarkCursors =
                ContentProviderAccess.queryAllPaged(context.getContentResolver(),
                        "bookmarkinfo", selColunm, where.toString(), " LIMIT 200", cancelSignal);

        // ブックマークのコンテンツIDを列挙する
        StringBuilder sb = new StringBuilder();

        // Each bookmark cursor is closed after its ids are read.
        for (int i = 0; i < bookmarkCursors.length; i++) {
            if (bookmarkCursors[i] != null) {
                int count = bookmarkCursors[i].getCount();
                bookmarkCursors[i].moveToFirst();
                for (int j = 0; j < count; j++) {
                    // Each content id is added as an escaped SQL literal followed by a comma,
                    // building an IN list; ids repeat when several bookmarks of one content match.
                    DatabaseUtils.appendEscapedSQLString(sb,
                            String.valueOf(bookmarkCursors[i].getString(0)));
                    sb.append(",");
                    bookmarkCursors[i].moveToNext();
                }
                bookmarkCursors[i].close();
            }
        }
        // A second cancellation check before the join query.
        if (cancelSignal != null && cancelSignal.isCancelled()) {
            if (contentsCursors != null) {
                for (int i = 0; i < contentsCursors.length; i++) {
                    if (contentsCursors[i] != null) {
                        contentsCursors[i].close();
                    }
                }
            }
            return null;
        }

        Cursor[] bookmarksCursors = null;
        int cursorIndex = contentsCursors.length;
        // The bookmark selection is extended: the matching marker conditions remain and the
        // contents join is added, so only contents with matching bookmarks are returned.
        if (sb.length() != 0) {

            // ブックマーク結果からコンテンツを取得
            sb.setLength(sb.length() - 1); // ','削除
            where.append(" AND ")
                    .append("mst_contents." + ContentsColumns.CONTENTS_ID)
                    .append(" IN (")
                    .append(sb).append(")")
                    .append(" AND ")
                    .append("mst_contents." + ContentsColumns.CONTENTS_ID).append(" = ")
                    .append("all_bookmark_info.").append(BookmarkInfoTable.COLUMN_CONTENTS_ID)
                    .append(" AND ")
                    .append("mst_contents." + ContentsColumns.CONTENTS_TYPE)
                    .append(" IN (").append(typeList).append(")");

            // These rows are read with column set 4, and the plain content hits with column set 3.
            bookmarksCursors = ContentProviderAccess.queryAllPaged(context.getContentResolver(),
                    "contents,bookmarkinfo",
                    ContentItem.PROJECTION_TYPE_4, where.toString(), sortOrder, cancelSignal);
            cursorIndex += bookmarksCursors.length;
        }

        // Plain hits come first and bookmark hits after them; the sort below reorders them.
        CursorEntry[] entries = new CursorEntry[cursorIndex];
        fillCursorHolders(entries, 0, contentsCursors, 3);
        if (bookmarksCursors != null) {
            fillCursorHolders(entries, contentsCursors.length, bookmarksCursors, 4);
        }
        // Both lists are merged without removing contents that both searches found, then capped at
        // 200 below.
        ContentItem[] resultItems = buildItems(context, entries, -1, new ContentItem.TypeComparator(), cancelSignal);

        // 200件を超えた分は切り捨てる
        if (resultItems.length > 200) {
            ContentItem[] limitedItems = new ContentItem[200];
            System.arraycopy(resultItems, 0, limitedItems, 0, 200);
            resultItems = limitedItems;
        }
        return resultItems;
    }


    /**
     * 指定されたコンテンツの非表示タグ(-1)を削除する。
     */
    public static boolean deleteContent(Context context, ContentItem emptyItem) throws SQLiteFullException {
        //
        // 空き容量チェック
        //
        ContentProviderUtils.checkSpace();

        if (emptyItem == null) {
            return false;
        }

        String contentId = emptyItem.getContentId();

        if (contentId == null) {
            return false;
        }

        if (contentId.length() == 0 || contentId.equals("")) {
            return false;
        }

        // Element 0 is the database that holds the content; only that one is written.
        Uri[] contentsUris = buildContentUris(context, contentId);

        if (null == contentsUris || contentsUris.length != 2) {
            return false;
        }

        Uri contentsTagNotifyUri = Uri.withAppendedPath(contentsUris[0],
                "contentstag");
        @SuppressWarnings("unused")
        Uri contentsTagTransactionUri = Uri.withAppendedPath(contentsUris[1],
                "contentstag");

        // Selects the content's tag -1 row.
        StringBuffer whereClause = new StringBuffer();
        whereClause.append(ContentsTagTable.COLUMN_CONTENTS_ID);
        whereClause.append("=");
        whereClause.append(DatabaseUtils.sqlEscapeString(contentId));
        whereClause.append(" AND ");
        whereClause.append(ContentsTagTable.COLUMN_TAG_ID);
        whereClause.append("=");
        whereClause.append(-1);
        try {
            // Exactly one deleted row counts as success.
            int ret = context.getContentResolver().delete(
                    contentsTagNotifyUri, whereClause.toString(), null);
            if (ret != 1) { // １件のみの削除
                return false;
            }

            // The item's data type and index in group are reset to 0 in memory.
            emptyItem.setDataType(0);
            emptyItem.setIndexInGroup(0);

            // 変更を通知する
            context.getContentResolver().notifyChange(
                    ContentProviderUtils.FAVORITE_CHANGED_URI, null);

            return true;
        }
        catch (SQLiteFullException e) {
            throw e;
        }
        catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG, e.getMessage());
            return false;
        }
    }


    /**
     * 種別0でコンテンツを取得する。
     */
    public static ContentItem[] findContents(Context context, int qty, String locationNo,
            boolean asc, CancelSignal cancelSignal) throws SQLiteFullException {
        // asc is passed as isCategory: true lists every TYPE 4 content and ignores locationNo,
        // while false lists the group whose GROUP_KEY equals locationNo.
        return loadByKey(context, 0, qty, locationNo, asc, cancelSignal);
    }


    /**
     * 表示制限の条件句を生成する（制限モードは設定から取得する）。
     */
    private static String buildAccessCondition(Context context, boolean and,
            String tablePrefix, String contentsIdColumn) {
        // Reads the restricted-mode setting on every call and passes it on, so the clause follows
        // the current setting.
        return buildExclusionSql(context, and, tablePrefix, contentsIdColumn,
                new FontSettings(context).isRestrictedMode());
    }


    /**
     * 指定されたコンテンツをバックアップ用データベースへ反映する。
     */
    public static boolean backupContent(Context context, ContentItem emptyItem) throws SQLiteFullException {
        // Despite the name, deleteMatching below deletes the content's row and files from both
        // databases, skipping protected rows, and only then requests a database backup.
        boolean isSuccess = false;
        if (context != null && emptyItem != null) {
            String contentId = emptyItem.getContentId();

            if (contentId == null) {
                return false;
            }

            // An empty id skips everything and returns false.
            if (contentId.length() != 0 && !contentId.equals("")) {
                boolean isSpaceShort;

                //空き容量チェック
                try {
                    ContentProviderUtils.checkSpace();
                    isSpaceShort = false;
                }
                catch (SQLiteFullException e) {
                    ContentProviderUtils.checkMarkerAndDelete();
                    isSpaceShort = true;
                }

                // deleteMatching appends PROTECT_FLAG != 1 to this buffer; type 8 skips the
                // relational clean-up.
                StringBuffer selection = new StringBuffer();
                selection.append(ContentsColumns.CONTENTS_ID).append("=")
                        .append(DatabaseUtils.sqlEscapeString(contentId));

                // The backup is done only when deleteMatching finds at least one row for this
                // content ID. Otherwise the method returns false and nothing is written.
                if (deleteMatching(context, selection, false, 8) > 0) {
                    // バックアップ更新用URI取得
                    Uri backupDatabaseUri = Uri.withAppendedPath(ContentProviderUtils.APP_URI,
                            "backup_database");

                    // 更新
                    context.getContentResolver().insert(backupDatabaseUri, new ContentValues());

                    // 更新通知
                    context.getContentResolver().notifyChange(ContentProviderUtils.ALLSHELF_CHANGED_URI, null);

                    isSuccess = true;
                }

                if (isSpaceShort) {
                    ContentProviderUtils.createMarkerFile();
                }
            }
        }
        return isSuccess;
    }


    public static ContentItem[] listContentsType4(Context context, int qty, CancelSignal cancelSignal)
            throws SQLiteFullException {
        // Sort key 4, with qty as the page size.
        return loadMergedContents(context, 4, qty, cancelSignal);
    }


    public static ContentItem[] listContentsType3(Context context, int qty, CancelSignal cancelSignal)
            throws SQLiteFullException {
        // Sort key 2, the same call as listContentsType2.
        return loadMergedContents(context, 2, qty, cancelSignal);
    }


    public static ContentItem[] listContentsType5(Context context, int qty, CancelSignal cancelSignal)
            throws SQLiteFullException {
        // qty becomes the page size of the mark-grouped list.
        return queryBookmarkGroups(context, qty, cancelSignal);
    }


    /**
     * 表示制限の条件句を生成する。
     * restricted が true の場合は種別-1のタグを持つコンテンツも除外する。
     * 種別-2のタグを持つコンテンツは常に除外する。
     */
    private static String buildExclusionSql(Context context, boolean and,
            String tablePrefix, String contentsIdColumn, boolean restricted) {
        // Example with restricted true, and true, prefix mst_contents. and column C: " AND (not
        // exists ( SELECT ... where mst_contents.C = tbl_contents.<contents id> AND tag = -1 AND
        // delete flag = 0 )) AND (not exists ( ... tag = -2 ... ))". With restricted false and and
        // false, only the tag -2 clause remains, with no leading AND.
        StringBuffer selection = new StringBuffer("");
        if (restricted) {

            if (and) {
                selection.append(" AND ");
            }

            selection.append("(");
            selection.append("not exists ( ");
            selection.append(" SELECT ");
            selection.append("tbl_contents.");
            selection.append(ContentsTagTable.COLUMN_CONTENTS_ID);
            selection.append(" FROM ");
            selection.append("tbl_contents");
            selection.append(" where ");
            selection.append(tablePrefix + contentsIdColumn);
            selection.append(" = ");
            selection.append("tbl_contents.");
            selection.append(ContentsTagTable.COLUMN_CONTENTS_ID);
            selection.append(" AND ");
            selection.append("tbl_contents.");
            selection.append(ContentsTagTable.COLUMN_TAG_ID);
            selection.append(" = ");
            selection.append(-1);
            selection.append(" AND ");
            selection.append("tbl_contents.");
            selection.append(ContentsTagTable.COLUMN_DELETE_FLAG);
            selection.append(" = ");
            selection.append(0);
            selection.append(" )");
            selection.append(")");
        }

        // This reduces to restricted || and: the second clause needs an AND whenever anything
        // precedes it.
        if (restricted || !restricted && and) {
            selection.append(" AND ");
        }

        // The tag -2 exclusion is always present; only tag rows whose delete flag is 0 count.
        selection.append("(");
        selection.append("not exists ( ");
        selection.append(" SELECT ");
        selection.append("tbl_contents.");
        selection.append(ContentsTagTable.COLUMN_CONTENTS_ID);
        selection.append(" FROM ");
        selection.append("tbl_contents");
        selection.append(" where ");
        selection.append(tablePrefix + contentsIdColumn);
        selection.append(" = ");
        selection.append("tbl_contents.");
        selection.append(ContentsTagTable.COLUMN_CONTENTS_ID);
        selection.append(" AND ");
        selection.append("tbl_contents.");
        selection.append(ContentsTagTable.COLUMN_TAG_ID);
        selection.append(" = ");
        selection.append(-2);
        selection.append(" AND ");
        selection.append("tbl_contents.");
        selection.append(ContentsTagTable.COLUMN_DELETE_FLAG);
        selection.append(" = ");
        selection.append(0);
        selection.append(" )");
        selection.append(")");
        return selection.toString();
    }


    /**
     * 種別-2のタグの状態を更新する。
     */
    public static boolean markContentsTagged(Context context) throws SQLiteFullException {
        // checkSpace runs before the null check.
        ContentProviderUtils.checkSpace();

        if (context == null) {
            return false;
        }

        // Marks every tag -2 row as deleted; see tagContentsRows.
        return tagContentsRows(context);
    }


    public static ContentItem[] findContentsType4(Context context, int qty, String locationNo,
            boolean asc, CancelSignal cancelSignal) throws SQLiteFullException {
        // Forwards to loadByKey with type 4; asc is passed as isCategory, as in findContents.
        return loadByKey(context, 4, qty, locationNo, asc, cancelSignal);
    }


    public static ContentItem[] findContentsType3(Context context, int qty, String locationNo,
            boolean asc, CancelSignal cancelSignal) throws SQLiteFullException {
        // Forwards to loadByKey with type 2; asc again acts as isCategory.
        return loadByKey(context, 2, qty, locationNo, asc, cancelSignal);
    }


    /**
     * 条件に一致するコンテンツ数を取得する。
     * typeFourOnly が true の場合は種別4のコンテンツを、それ以外は key に一致するコンテンツを数える。
     * @return コンテンツ数。引数が不正な場合は-1
     */
    public static int countContents(Context context, String key, boolean typeFourOnly,
            CancelSignal cancelSignal) throws SQLiteFullException {
        if (context == null) {
            return -1;
        }

        // With typeFourOnly the key is never read, so it may be null.
        if (!typeFourOnly && key == null) {
            return -1;
        }

        if (!typeFourOnly && (key.length() == 0 || key.equals(""))) {
            return -1;
        }

        // count(...) gives one row per cursor, and the loop sums them.
        String[] projection = { "count(" + ContentsColumns.CONTENTS_ID + ")" };

        StringBuffer selection = new StringBuffer();
        // Example: key K gives mst_contents.CONTENT_KEY='K' AND CONTENTS_TYPE IN (0,1,2,4) plus
        // the access clause.
        if (!typeFourOnly) {
            selection.append("mst_contents.");
            selection.append(ContentsColumns.CONTENT_KEY);
            selection.append("=");
            selection.append(DatabaseUtils.sqlEscapeString(key));
        } else {
            selection.append(ContentsColumns.CONTENTS_TYPE);
            selection.append("=");
            selection.append(4);
        }
        selection.append(" AND ");
        selection.append(buildIdInClause());
        selection.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));

        Cursor[] cursors = ContentProviderAccess.queryAllPaged(context.getContentResolver(),
                "contents",
                projection,
                selection.toString(),
                null,
                cancelSignal);

        int count = 0;
        // Cursors with no rows add nothing.
        for (int i = 0; i < cursors.length; i++) {
            if (cursors[i] != null) {
                if (cursors[i].getCount() > 0) {
                    cursors[i].moveToFirst();
                    count += cursors[i].getInt(0);
                }
                cursors[i].close();
            }
        }
        return count;
    }


    private static boolean tagContentsRows(Context context) throws SQLiteFullException {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            // Sets the delete flag to 1 and stamps the update date on every tag -2 row of APP_URI,
            // inside one transaction.
            values.put(ContentsTagTable.COLUMN_DELETE_FLAG, Integer.valueOf(1));
            values.put(ContentsTagTable.COLUMN_UPDATE_DATE, ContentProviderUtils.getCurrentDate());
            String where = ContentsTagTable.COLUMN_TAG_ID + " = -2";
            Uri databaseUri = ContentProviderUtils.APP_URI;
            // Begin and commit bracket a single update; a failure other than a full disk is logged
            // and returns false.
            ContentProviderAccess.beginTransaction(contentResolver, databaseUri);
            ContentProviderAccess.updateUri(contentResolver, databaseUri, "contentstag", values, where);
            ContentProviderAccess.commitTransaction(contentResolver, databaseUri);
            context.getContentResolver().notifyChange(ContentProviderUtils.FAVORITE_CHANGED_URI, null);
            return true;
        }
        catch (SQLiteFullException e) {
            throw e;
        }
        catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG, e.getMessage());
            return false;
        }
    }


    public static ContentItem[] listContentsType1(Context context, int qty, CancelSignal cancelSignal)
            throws SQLiteFullException {
        // Sort key 1, with qty as the page size.
        return loadMergedContents(context, 1, qty, cancelSignal);
    }


    /**
     * 指定されたキーを持つコンテンツを追加日の降順で取得する（最大400件）。
     */
    public static ContentItem[] findRecentContentsByKey(Context context, String key,
            CancelSignal cancelSignal) throws SQLiteFullException {
        if (context == null) {
            return null;
        }

        if (key == null) {
            return null;
        }

        if (key.length() == 0 || key.equals("")) {
            return null;
        }

        StringBuffer selection = new StringBuffer();
        selection.append("mst_contents." + ContentsColumns.CONTENT_KEY + "="
                + DatabaseUtils.sqlEscapeString(key));
        selection.append(" AND ");
        selection.append(buildIdInClause());
        selection.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));

        // The SQL order decides which 400 rows are read; PathDescComparator then sets the returned
        // order.
        String sortOrder = "ORDER BY " + ContentsColumns.ADDED_DATE + " DESC LIMIT 400";

        Cursor[] contentsCursors = ContentProviderAccess.queryAllPaged(context.getContentResolver(),
                "contents",
                ContentItem.PROJECTION_DEFAULT,
                selection.toString(),
                sortOrder,
                cancelSignal);

        CursorEntry[] cursorInfos = new CursorEntry[contentsCursors.length];
        fillCursorHolders(cursorInfos, 0, contentsCursors, 0);

        return buildItems(context, cursorInfos, -1,
                new ContentItem.PathDescComparator(), cancelSignal);
    }


    /**
     * コンテンツのサムネイルをカバー画像の場所へ移し、DBのカバー画像パスを更新する。
     * @return 失敗した場合は false
     */
    public static boolean moveThumbnailToCover(Context context, String contentId, String contentPath) {
        // Every "/contents/" in the path becomes "/covers/"; for example, /data/contents/b.bk
        // gives /data/covers/b.bk.
        String coverPath = contentPath.replaceAll("/contents/", "/covers/");
        String thumbnailPath = ContentProviderUtils.getThumbnailPath(contentPath);
        ContentValues values = new ContentValues();
        boolean isSuccess;
        try {
            // copyFile throws when the thumbnail cannot be opened, which ends in false. If it
            // returns false, nothing is updated and the method still returns true.
            boolean copied = copyFile(thumbnailPath, coverPath);
            isSuccess = true;
            if (copied) {
                values.put(ContentsColumns.COVER_PATH, "'" + coverPath + "'");
                String where = ContentsColumns.CONTENTS_ID + "="
                        + DatabaseUtils.sqlEscapeString(contentId);
                // The cover path is stored wrapped in single quotes, and exactly one row must
                // change; if this fails, the copied cover file stays in place.
                if (ContentProviderAccess.updateUri(context.getContentResolver(),
                        ContentProviderUtils.APP_URI, "contents", values, where) != 1) {
                    throw new Exception("database update is not success.");
                }
                // The thumbnail is deleted only after the database points at the cover.
                File file = new File(thumbnailPath);
                if (file.exists() && !file.delete()) {
                    throw new Exception("thumbnail src file delete is not success.");
                }
            }
        }
        catch (Exception e) {
            // Every failure is printed and reported as false.
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }


    public static ContentItem[] findContentsType1(Context context, int qty, String locationNo,
            boolean asc, CancelSignal cancelSignal) throws SQLiteFullException {
        return loadByKey(context, 1, qty, locationNo, asc, cancelSignal);
    }


    /**
     * 指定されたキーを持つコンテンツを取得する（キャンセル通知なし）。
     */
    public static ContentItem[] getContentsByKey(Context context, String contentId)
            throws SQLiteFullException {
        return queryContentsByKey(context, contentId, null);
    }


    public static boolean hasContentsUncancellable(Context context) throws SQLiteFullException, SQLiteException {
        // Forwards to the three-argument countContents with a null group id, which counts contents
        // with GROUP_ID IS NULL. The result is true when at least one exists, and false also when
        // context is null (-1).
        return countContents(context, (String) null, null) > 0;
    }


    public static ContentItem[] listContentsType2(Context context, int qty, CancelSignal cancelSignal)
            throws SQLiteFullException {
        // The same call as listContentsType3: sort key 2.
        return loadMergedContents(context, 2, qty, cancelSignal);
    }


    /**
     * 指定されたキーを持つコンテンツを取得する
     */
    public static ContentItem[] queryContentsByKey(Context context, String contentId,
            CancelSignal cancelSignal) throws SQLiteFullException {
        if (context == null) {
            return null;
        }

        if (contentId == null) {
            return null;
        }

        if (contentId.length() == 0 || contentId.equals("")) {
            return null;
        }

        // Selects by CONTENT_KEY, despite the parameter name, for types 0, 1, 2 and 4.
        StringBuffer selection = new StringBuffer();

        selection.append("mst_contents." + ContentsColumns.CONTENT_KEY + "="
                + DatabaseUtils.sqlEscapeString(contentId));

        selection.append(" AND ");
        selection.append("mst_contents." + ContentsColumns.CONTENTS_TYPE + " IN ("
                + typeList + ")");

        // Series order, then volume number; OffsetPathComparator then decides the returned order.
        String sortOrderField = ContentsColumns.SERIES_ORDER + ", " + ContentsColumns.VOLUME_NO;

        String sortOrder = "ORDER BY " + sortOrderField;

        // 表示制限の条件は付けない
        Cursor[] contentsCursors = ContentProviderAccess.queryAllPaged(context.getContentResolver(),
                "contents",
                ContentItem.PROJECTION_TYPE_1,
                selection.toString(),
                sortOrder,
                cancelSignal);

        CursorEntry[] cursorInfos = new CursorEntry[contentsCursors.length];
        fillCursorHolders(cursorInfos, 0, contentsCursors, 1);

        ContentItem[] resultItems = buildItems(context, cursorInfos, -1,
                new ContentItem.OffsetPathComparator(), cancelSignal);
        return resultItems;
    }




	/**
	 * 更新フラグが0のコンテンツを一括更新する
	 * @param context Context
	 * @param cancel キャンセル
	 * @return 対象件数以上を更新できた場合はtrue
	 * @throws SQLiteFullException
	 * @throws SQLiteException
	 */
	public static boolean updateAllPending(Context context, CancelSignal cancel)
			throws SQLiteFullException, SQLiteException {
		boolean result = false;
		if (context == null) {
			return false;
		}
		boolean recovering;
		try {
			ContentProviderUtils.checkSpace();
			recovering = false;
		} catch (SQLiteFullException e) {
			// 容量不足時は退避してから処理を続ける
			ContentProviderUtils.checkMarkerAndDelete();
			recovering = true;
		}
		ContentResolver resolver = context.getContentResolver();
		String[] projection = { "count()" };
		StringBuffer selection = new StringBuffer();
		selection.append(ContentsColumns.UPDATE_FLAG);
		selection.append(" = ");
		selection.append(0);
		Cursor[] cursors = ContentProviderAccess.queryAll(resolver,
				CONTENTS_TABLE, projection, selection.toString(), null);
		int total = 0;
		for (int i = 0; i < cursors.length; i++) {
			Cursor cursor = cursors[i];
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					total += cursor.getInt(0);
				}
				cursor.close();
			}
		}
		if (deleteMatching(context, selection, true, -1) >= total) {
			result = true;
		}
		if (recovering) {
			ContentProviderUtils.createMarkerFile();
		}
		context.getContentResolver().notifyChange(ContentProviderUtils.ALLSHELF_CHANGED_URI, null);
		return result;
	}


	/**
	 * コンテンツ種別指定でコンテンツ情報一覧の取得
	 * @param context Context
	 * @param k コンテンツ種別
	 * @param userid ユーザID
	 * @param userFlag フラグ
	 * @param cancel キャンセル
	 * @return コンテンツ情報一覧
	 * @throws SQLiteFullException
	 */
	public static ContentItem[] queryContents(Context context,
			int k, String userid, boolean userFlag, CancelSignal cancel)
			throws SQLiteFullException {

		return loadByKey(context, 2, k, userid, userFlag, cancel);
	}


	/**
	 * コンテンツ情報一覧を取得(種別5のみ)
	 * @param context Context
	 * @param ci コンテンツ情報
	 * @return コンテンツ情報一覧、エラーはnull
	 */
	@Deprecated
	public static ContentItem[] queryByItem(Context context, ContentItem ci) {

		if (context == null || ci == null) {
			return null;
		}

		int k = ci.getType();
		ContentItem[] items =  null;
		switch (k) {
		case 5:
			items = getContentsByKey(context, ci.getGroupKey());
			break;
		default:
			items = null;
		}

		return items;
	}


	private static void fillCursorHolders(CursorEntry[] holders, int dst,
			Cursor[] cursors, int index) {
		for (int i = 0; i < cursors.length; ++i) {
			holders[dst++] = new CursorEntry(index, cursors[i]);
		}

	}


	/**
	 * 朝刊・夕刊の新聞コンテンツであればそのタイトルを取得する
	 * @param context Context
	 * @param id コンテンツID
	 * @return タイトル、該当しない場合はnull
	 */
	public static String getNewspaperTitle(Context context, String id) {
		String result = null;
		if (context != null && id != null) {
			String[] projection = new String[4];
			String titleColumn = projection[0] = ContentsColumns.TITLE;
			String pathColumn = projection[1] = ContentsColumns.FILE_PATH;
			String issueColumn = projection[2] = ContentsColumns.ISSUE_TYPE;
			String categoryColumn = projection[3] = ContentsColumns.CATEGORY;
			StringBuffer selection = new StringBuffer().append(ContentsColumns.KEY_ID).append(" = '")
					.append("N-1").append("'").append(" AND ").append(ContentsColumns.ID)
					.append(" = '").append(id.replace("'", "''")).append("'");
			Cursor cursor = ContentProviderAccess.queryAll(context.getContentResolver(), CONTENTS_TABLE,
					projection, selection.toString(), null)[0];
			try {
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					String title = cursor.getString(cursor.getColumnIndex(titleColumn));
					String path = cursor.getString(cursor.getColumnIndex(pathColumn));
					String issue = cursor.getString(cursor.getColumnIndex(issueColumn));
					String category = cursor.getString(cursor.getColumnIndex(categoryColumn));
					if (title == null) {
						return null;
					}
					// タイトルに朝刊・夕刊を含み、区分とカテゴリ(新聞)が条件に合うもの
					if ((title.contains("\u671d\u520a") || title.contains("\u5915\u520a")) && !TextUtils.isEmpty(issue)
							&& (path != null
							? ("1".equals(issue) || "N-1".equals(issue)) && "\u65b0\u805e".equals(category)
							: ("1".equals(issue) || "N-1".equals(issue))
							&& (category == null || !TextUtils.isEmpty(category) && "\u65b0\u805e".equals(category)))) {
						result = title;
					}
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}


	/**
	 * グループ内のコンテンツ件数を取得する
	 * @param context Context
	 * @param groupId グループID、nullまたは空の場合は未所属
	 * @param cancel キャンセル
	 * @return 件数、エラーは-1
	 * @throws SQLiteFullException
	 */
	public static int countContents(Context context, String groupId, CancelSignal cancel)
			throws SQLiteFullException {
		if (context == null) {
			return -1;
		}
		String[] projection = new String[1];
		String idColumn = ContentsColumns.ID;
		projection[0] = "count(" + idColumn + ")";
		StringBuffer selection = new StringBuffer();
		selection.append("mst_contents.");
		selection.append(ContentsColumns.GROUP_ID);
		if (groupId != null && groupId.length() > 0) {
			selection.append("='");
			selection.append(groupId.replace("'", "''"));
			selection.append("'");
		} else {
			selection.append(" IS NULL");
		}
		StringBuffer where = selection.append(" AND ").append(buildOwnershipCondition())
				.append(buildAccessCondition(context, true, "mst_contents.", idColumn));
		Cursor[] cursors = ContentProviderAccess.queryAllPaged(context.getContentResolver(),
				CONTENTS_TABLE, projection, where.toString(), null, cancel);
		int count = 0;
		for (int i = 0; i < cursors.length; i++) {
			Cursor cursor = cursors[i];
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					count += cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return count;
	}


	/**
	 * キーでコンテンツ情報一覧を取得
	 * @param context Context
	 * @param key キー
	 * @param cancel キャンセル
	 * @return コンテンツ情報一覧、エラー時はnull
	 * @throws SQLiteFullException
	 */
	public static ContentItem[] queryByKey(Context context, String key,
			CancelSignal cancel)
			throws SQLiteFullException {
		if (context == null) {
			return null;
		}
		if (key == null) {
			return null;
		}
		if (key.length() == 0 || key.equals("")) {
			return null;
		}
		StringBuffer selection = new StringBuffer();

		selection.append("mst_contents.").append(ContentsColumns.KEY_ID)
			.append("='")
			.append(key.replace("'", "''"))
			.append("'")
			.append(" AND ")
			.append("mst_contents.").append(ContentsColumns.UPDATED_AT)
			.append(" IS NULL ")
			.append(" AND ")
			.append(buildIdListWhere())
			.append(buildAccessCondition(context, true,
					"mst_contents.", ContentsColumns.ID));
		String orderBy = "ORDER BY " + ContentsColumns.VOLUME_NO + " ASC , "
				+ ContentsColumns.SORT_DATE + " DESC , "
				+ ContentsColumns.ID + " DESC LIMIT 400";

		ContentResolver resolver = context.getContentResolver();

		Cursor[] cursors = ContentProviderAccess.queryAllPaged(resolver,
				CONTENTS_TABLE, ContentItem.PROJECTION_DEFAULT,
				selection.toString(), orderBy, cancel);

		CursorEntry[] holders = new CursorEntry[cursors.length];
		fillCursorHolders(holders, 0, cursors, 0);

		return buildItems(context, holders, -1, null, cancel);
	}


	/**
	 * ファイルの存在を確認し、パス情報を更新する
	 * @param context Context
	 * @return ファイルが見つからなかったコンテンツのID一覧
	 */
	public static String[] repairMissingFiles(Context context) {
		String[] projection = { ContentsColumns.ID, ContentsColumns.FILE_PATH,
				ContentsColumns.MISSING_FLAG, ContentsColumns.FORMAT_TYPE, ContentsColumns.SD_PATH };

		String selection = ContentsColumns.TYPE + " != "
				+ 8 + " " + " AND " + ContentsColumns.MISSING_FLAG + " = '0'";

		ContentResolver resolver = context.getContentResolver();
		Cursor[] cursors = ContentProviderAccess.queryPrimary(resolver,
				CONTENTS_TABLE, projection, selection, null);
		Cursor cursor = cursors[0];
		if (cursor == null) {
			return null;
		}

		String[] retArray = null;
		String sdcardPath = null;
		try {
			if (cursor.moveToFirst() == true) {
				retArray = new String[cursor.getCount()];
				boolean isUpdate = true;
				int size = 0;

				do {
					isUpdate = false;

					int idColumnIndex = cursor.getColumnIndex(ContentsColumns.ID);
					String id = cursor.getString(idColumnIndex);

					int pathColumnIndex = cursor.getColumnIndex(ContentsColumns.FILE_PATH);
					String hddPath = cursor.getString(pathColumnIndex);

					int columnIndex = cursor.getColumnIndex(ContentsColumns.MISSING_FLAG);
					cursor.getInt(columnIndex);

					int columnIndex2 = cursor.getColumnIndex(ContentsColumns.FORMAT_TYPE);
					int formatType = cursor.getInt(columnIndex2);

					int columnIndex3 = cursor.getColumnIndex(ContentsColumns.SD_PATH);
					sdcardPath = cursor.getString(columnIndex3);

					if (id != null) {
						// 更新用のデータを生成
						ContentValues values = new ContentValues();

						if (sdcardPath != null) {
							File file = new File(resolveSdcardPath(sdcardPath));

							boolean bFileEx = file.exists();

							if (formatType == 0 && !bFileEx) {
								retArray[size] = new String(id);
								size++;
							}

							isUpdate |= true;
							String writePath = resolveSdcardPath(sdcardPath);
							values.put(ContentsColumns.SD_PATH, writePath);
						}

						boolean bHddFileEx = false;
						if (hddPath != null) {
							File hddFile = new File(resolveSdcardPath(hddPath));
							bHddFileEx = hddFile.exists();
						}

						if (formatType == 0 && !bHddFileEx) {
							values.putNull(ContentsColumns.EXTRA_PATH);
							values.putNull(ContentsColumns.FILE_PATH);
							isUpdate |= true;
						} else if (formatType == 1
								&& bHddFileEx == false) {
							values.put(ContentsColumns.MISSING_FLAG, 1);
							isUpdate |= true;
						} else if (bHddFileEx) {
							isUpdate |= true;
							String writePath = null;
							if (hddPath != null) {
								writePath = toSdcardPath(hddPath);
							}
							values.put(ContentsColumns.FILE_PATH, writePath);
						}
						if (isUpdate == true) {
							StringBuffer strBuffer = new StringBuffer();
							strBuffer.append("'");
							strBuffer.append(id.replace("'", "''"));
							strBuffer.append("'");
							StringBuffer where = new StringBuffer();
							where.append(ContentsColumns.ID);
							where.append("=");
							where.append(strBuffer.toString());
							int ret = ContentProviderAccess
									.updateUri(context.getContentResolver(),
											ContentProviderUtils.APP_URI,
											CONTENTS_TABLE, values, where
													.toString());
							if (ret != 1) {
								// DBエラー
								ErrorLogger
										.logDebug("sql",
												" update  error: id="
														+ id);
							}
						}
					}
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return retArray;
	}


	private static void copyBasicRow(Cursor cursor,
			MatrixCursor matrixCursor) {

		Object[] data = new Object[cursor.getColumnCount()];
		data[0] = cursor.getString(0);
		data[1] = cursor.getString(1);
		data[2] = cursor.getString(2);
		data[3] = cursor.getString(3);
		data[4] = cursor.getString(4);

		data[5] = cursor.getString(5);
		data[6] = cursor.getInt(6);

		if (!cursor.isNull(7)) {
			data[7] = cursor.getInt(7);
		}
		data[8] = cursor.getString(8);
		data[9] = cursor.getString(9);
		data[10] = cursor.getString(10);

		data[11] = cursor.getString(11);
		data[12] = cursor.getString(12);
		data[13] = cursor.getString(13);
		data[14] = cursor.getString(14);
		data[15] = cursor.getInt(15);

		data[16] = cursor.getString(16);
		data[17] = cursor.getInt(17);
		if (!cursor.isNull(18)) {
			data[18] = cursor.getString(18);
		}

		if (!cursor.isNull(19)) {
			data[19] = cursor.getInt(19);
		}

		if (!cursor.isNull(20)) {
			data[20] = cursor.getString(20);
		}

		data[24] = cursor.getInt(24);
		matrixCursor.addRow(data);
	}


	/**
	 * 著者をもとにコンテンツリストを取得する
	 * @return コンテンツ一覧
	 */
	public static ContentItem[] queryByAuthor(Context context, String name)
			throws SQLiteFullException {

		return queryAuthorContents(context, name, null);
	}


	private static StringBuffer buildOrderClause() {
		StringBuffer orderBy = new StringBuffer();
		orderBy.append("ORDER BY ")
			.append(ContentsColumns.VOLUME_NO + " ASC , ")
			.append(ContentsColumns.SORT_DATE + " DESC , ")
			.append(ContentsColumns.ID + " DESC ");
		return orderBy;
	}


	/**
	 * ファイルサイズ未設定のコンテンツについて、ファイルの更新日時とサイズをDBに設定する
	 * @param context Context
	 * @return 更新件数
	 */
	public static int refreshFileInfo(Context context) {
		int updateCount = 0;
		String[] columns = {ContentsColumns.ID,
				ContentsColumns.FILE_PATH,
		};

		String filesizecolumn = ContentsColumns.FILE_SIZE;
		String selection = ContentsColumns.FILE_PATH + " is not null"
				+ " and ("
				+ filesizecolumn + " is null"
				+ " or " + filesizecolumn + " = 0"
				+ " )";

		ContentResolver resolver = context.getContentResolver();
		Cursor[] contentCurs = ContentProviderAccess.queryAll(resolver,
				CONTENTS_TABLE, columns, selection,
				null);
		Cursor contentCur = null;

		String formatString = "yyyy/MM/dd HH:mm:ss";
		DateFormat formatter = new SimpleDateFormat(formatString);

		for (Cursor cur  : contentCurs) {
			contentCur = cur;
			if (contentCur == null) {
				continue;
			}

			try {
				if (contentCur.moveToFirst() == false) {
					continue;
				}
				do {
					// ドキュメントID
					String id = contentCur.getString(0);

					// ファイルパス
					String hddpath = contentCur.getString(1);
					if (id == null || hddpath == null) {
						continue;
					}

					// ＤＢ更新する情報
					long fileSize = 0;						// ファイルサイズ
					String modifyDate = "";					// ファイルタイムスタンプ

					// ファイルが存在するか？
					File file = new File(resolveSdcardPath(hddpath));

					if (file.exists()) {
					// ファイルが存在する場合
					// ・ファイルタイムスタンプ、サイズ取得
					// ・DB更新
						 fileSize = file.length();			// ファイルサイズ
						Date modDateWk = new Date(file.lastModified());	// ファイルタイムスタンプ
						modifyDate = formatter.format(modDateWk);	// フォーマットされたタイムスタンプ

						// DB更新
						ContentValues values = new ContentValues();
						String colname = ContentsColumns.FILE_SIZE;
						values.put(colname,
								Long.valueOf(fileSize));
						colname = ContentsColumns.FILE_DATE;
						values.put(colname, "'" + modifyDate + "'");

						StringBuffer strBuffer = new StringBuffer();
						// id
						strBuffer.append("'");
						strBuffer.append(id.replace("'", "''"));
						strBuffer.append("'");

						StringBuffer where = new StringBuffer();
						where.append(ContentsColumns.ID);
						where.append("=");
						where.append(strBuffer.toString());

						int retValue = ContentProviderAccess.updateUri(
								context.getContentResolver(),
								ContentProviderUtils.APP_URI,
								CONTENTS_TABLE,
								values,
								where.toString());

						if (retValue == 1) {
							updateCount++;
						} else {
							// DBエラー
							ErrorLogger.logDebug("sql", "      update  error: id=" + id);
						}
					}

				} while (contentCur.moveToNext());
			} finally {
				contentCur.close();
			}
		}

		return updateCount;
	}



	private static void copyFullRow(Cursor cursor,
			MatrixCursor matrixCursor) {

		Object[] data = new Object[cursor.getColumnCount()];
		data[0] = cursor.getString(0);
		data[1] = cursor.getString(1);
		data[2] = cursor.getString(2);
		data[3] = cursor.getString(3);
		data[4] = cursor.getString(4);
		data[5] = cursor.getString(5);
		data[6] = cursor.getInt(6);

		if (!cursor.isNull(7)) {
			data[7] = cursor.getInt(7);
		}

		data[8] = cursor.getString(8);
		data[9] = cursor.getString(9);
		data[10] = cursor.getString(10);
		data[11] = cursor.getString(11);
		data[12] = cursor.getString(12);
		data[13] = cursor.getString(13);
		data[14] = cursor.getString(14);
		data[15] = cursor.getInt(15);
		data[16] = cursor.getString(16);
		data[17] = cursor.getString(17);
		if (!cursor.isNull(18)) {
			data[18] = cursor.getString(18);
		}

		if (!cursor.isNull(19)) {
			data[19] = cursor.getInt(19);
		}

		data[20] = cursor.getString(20);
		data[21] = cursor.getString(21);
		data[22] = cursor.getInt(22);
		data[23] = cursor.getInt(23);
		data[24] = cursor.getString(24);
		data[25] = cursor.getString(25);
		data[26] = cursor.getString(26);
		matrixCursor.addRow(data);
	}


	/**
	 * 著者キーにより、著者のコンテンツ一覧を取得
	 * @param context Context
	 * @param key キー
	 * @param cancel キャンセル
	 * @return 著者コンテンツ一覧
	 * @throws SQLiteFullException
	 */
	public static ContentItem[] queryAuthorContents(
			Context context, String key, CancelSignal cancel)
			throws SQLiteFullException {

		if (context == null || key == null || key.length() == 0
				|| key.equals("")) {
			return null;
		}
		StringBuffer selection = new StringBuffer();
		selection.append("tbl_contents_author.").append(ContentsAuthorTable.COLUMN_AUTHOR_ID)
			.append("='")
			.append(key.replace("'", "''"))
			.append("' AND ")
			.append("tbl_contents_author.").append(ContentsAuthorTable.COLUMN_CONTENTS_ID)
			.append("=").append("mst_contents.").append(ContentsColumns.ID)
			.append(" AND ")
			.append("mst_contents.").append(ContentsColumns.TYPE)
			.append(" IN (").append(typeList).append(")");

		String orderBy = "ORDER BY " + ContentsColumns.DISPLAY_ORDER;

		ContentResolver resolver = context.getContentResolver();
		Cursor[] cursors = ContentProviderAccess.queryAllPaged(resolver,
				"contents,contents_author", ContentItem.PROJECTION_TYPE_1,
				selection.toString(), orderBy, cancel);

		CursorEntry holders[] = new CursorEntry[cursors.length];
		fillCursorHolders(holders, 0, cursors, 1);

		return buildItems(context, holders, -1,
			new ContentItem.TypeComparator(), cancel);
	}


	/**
	 * キーでコンテンツ一覧を取得(更新日時の降順)
	 * @param context Context
	 * @param key キー
	 * @param cancel キャンセル
	 * @return コンテンツ情報一覧、エラー時はnull
	 * @throws SQLiteFullException
	 */
	public static ContentItem[] queryRecentContents(Context context, String key,
			CancelSignal cancel) throws SQLiteFullException {

		if (context == null) {
			return null;
		}
		if (key == null) {
			return null;
		}
		if (key.length() == 0 || key.equals("")) {
			return null;
		}
		StringBuffer selection = new StringBuffer();
		selection.append("mst_contents.").append(ContentsColumns.KEY_ID)
			.append("='")
			.append(key.replace("'", "''"))
			.append("'")
			.append(" AND ")
			.append("mst_contents.").append(ContentsColumns.UPDATED_AT)
			.append(" IS NOT NULL ")
			.append(" AND ")
			.append(buildOwnershipCondition())
			.append(buildAccessCondition(context, true,
					"mst_contents.", ContentsColumns.ID));

		String orderBy = "ORDER BY " + ContentsColumns.UPDATED_AT + " DESC LIMIT 400";

		ContentResolver resolver = context.getContentResolver();
		Cursor[] cursors = ContentProviderAccess.queryAllPaged(resolver,
				CONTENTS_TABLE, ContentItem.PROJECTION_DEFAULT,
				selection.toString(), orderBy, cancel);

		CursorEntry[] holders = new CursorEntry[cursors.length];
		fillCursorHolders(holders, 0, cursors, 0);

		return buildItems(context, holders, -1,
			new ContentItem.FolderDescComparator(), cancel);
	}


	/**
	 * 更新情報マーク
	 * @param infos 更新情報一覧
	 * @return 更新できた情報の一覧
	 */
	public static InfoEntry[] markUpdated(Context context, InfoEntry[] infos) {
		if (null == infos || infos.length == 0) {
			return null;
		}
		InfoEntry[] updateInfos = new InfoEntry[infos.length];
		int idx = 0;
		for (InfoEntry info : infos) {
			if (info != null) {
				String kickingIdWhere = info.getCode();
				if (kickingIdWhere != null && kickingIdWhere.length() != 0
						&& !kickingIdWhere.equals("null")) {
					String[] projection = new String[] { ContentsColumns.ID };
					String selection = ContentsColumns.ID + " is "
							+ '\'' + String.valueOf(info.code).replace("'", "''") + '\'' + " and "
							+ ContentsColumns.UPDATED_AT
							+ " is null ";

					ContentResolver resolver = context.getContentResolver();
					Cursor[] cursors = ContentProviderAccess.queryAll(resolver,
							CONTENTS_TABLE, projection, selection, null);
					for (Cursor cursor : cursors) {
						if (cursor != null) {
							try {
								if (cursor.moveToFirst() == true) {
									do {
										String ret = cursor.getString(0);
										if (ret != null) {
											ContentValues values = new ContentValues();
											values.put(ContentsColumns.UPDATED_AT, "'"
													+ info.title + '\'');

											StringBuffer strBuffer = new StringBuffer();
											strBuffer.append("'");
											strBuffer.append(ret.replace("'", "''"));
											strBuffer.append("'");
											StringBuffer where = new StringBuffer();
											where.append(ContentsColumns.ID);
											where.append("=");
											where.append(strBuffer.toString());

											int retVal = ContentProviderAccess
													.updateUri(
															context.getContentResolver(),
															ContentProviderUtils.APP_URI,
															CONTENTS_TABLE,
															values,
															where.toString());

											if (retVal == 1) {
												info.title = ContentProviderUtils.getCurrentDate();
												updateInfos[idx++] = info;
											} else {
												// DBエラー
												ErrorLogger
														.logDebug("sql",
																"      update  error: id="
																		+ ret);
											}
										}
									} while (cursor.moveToNext());
								}
							} finally {
								cursor.close();
							}
						}
					}
				}
			}
		}
		return updateInfos;
	}


	/**
	 * コンテンツキーにより削除する
	 * @param context Context
	 * @param key キー
	 * @return 結果 true 成功 false 失敗
	 * @throws SQLiteFullException
	 */
	public static boolean removeByKey(Context context, String key) throws SQLiteFullException {
		ContentProviderUtils.checkSpace();
		if (key == null || key.length() == 0
				|| key.equals("")) {
			return false;
		}
		int result = upsertContentTag(context, key);
		if (result < 0) {
			return false;
		}
		ContentResolver resolver = context.getContentResolver();
		resolver.notifyChange(ContentProviderUtils.FAVORITE_CHANGED_URI, null);
		return true;
	}


    // ========================================================================
    // findContent(Context,String)
    // ========================================================================
    /**
     * Find content.
     * 
     * @param context
     *            the context
     * @param contentsId
     *            the contents id
     * @return the content item
     * @throws SQLiteFullException
     */
    public static ContentItem findContent(final Context context,
            final String contentsId)
                    throws SQLiteFullException {
            return findContentById(context, contentsId, null); 
    }

    //========================================================================
    // getChildContentsById
    //========================================================================
    public static ContentItem[] getChildContentsById(final Context context,
            final String parentId,final int contentType, CancelSignal cancel)
            throws SQLiteFullException {

        if (context == null) {
            return null;
        }

        if (parentId == null) {
            return null;
        }

        if (contentType < 0) {
            return null;
        }

        if (parentId.length() == 0 || parentId.equals("")) {
            return null;
        }

        final StringBuffer wherePhrase = new StringBuffer();

        wherePhrase.append(ContentsColumns.CONTENT_TYPE)
        .append("='")
        .append(contentType).append("'").append(" AND ");
        
        wherePhrase.append(ContentsColumns.SERIES_ID)
                .append("=")
                .append("(SELECT ").append(ContentsColumns.SERIES_ID)
                .append(" FROM ")
                .append("mst_contents")
                .append(" WHERE ").append(ContentsColumns.CONTENTS_ID)
                .append("='").append(parentId.replace("'", "''"))
                .append("')");

        final String orderPhrase = "ORDER BY " + ContentsColumns.DISPLAY_ORDER;

        // Query contents.
        final Cursor[] cursors = ContentProviderAccess.queryAllPaged(
                context.getContentResolver(), "contents",
                ContentItem.PROJECTION_TYPE_7, wherePhrase.toString(),
                orderPhrase, cancel);

        int level = 7;
        final CursorEntry[] cursorEntries = new CursorEntry[cursors.length];
        fillCursorHolders(cursorEntries, 0, cursors, level);

        // Build the items.
        return buildItems(context, cursorEntries, -1,
                new ContentItem.TitleDescComparator(), cancel);
    }

    // ========================================================================
    // markContentDeleted(Context,String)
    // ========================================================================
    /**
     * Stamps the given content with the current date and notifies observers.
     * 
     * @param context
     *            the context
     * @param contentsId
     *            the contents id
     * @return true, if successful
     * @throws SQLiteFullException
     */
    public static boolean markContentDeleted(final Context context,
            final String contentsId)
            throws SQLiteFullException {

        ContentProviderUtils.checkSpace();

        if (context == null) {
            return false;
        }

        if (contentsId == null) {
            return false;
        }

        final Uri[] urls = buildContentUris(context, contentsId);
        if (urls == null || urls.length != 2) {
            return false;
        }

        final ContentValues values = new ContentValues();
        values.put(ContentsColumns.ACCESS_DATE,
                ContentProviderUtils.getCurrentDate());

        final StringBuffer buffer = new StringBuffer();
        buffer.append(ContentsColumns.CONTENTS_ID);
        buffer.append("='");
        buffer.append(contentsId.replace("'", "''"));
        buffer.append("'");
        final int ret;
        { // ContentProvider update
            ret = ContentProviderAccess.updateUri(
                    context.getContentResolver(), urls[0],
                    "contents", values, buffer.toString());
        }
        if (ret == 1) {
            context.getContentResolver().notifyChange(
                    ContentProviderUtils.RECENT_CHANGED_URI, null);
            return true;
        } else {
            return false;
        }
    }


    // ========================================================================
    // updateContentTag(Context,ContentItem)
    // ========================================================================
    /**
     * お気に入りの更新 Update favorite content.
     * 
     * @param context
     *            the context
     * @param content
     *            the content
     * @return true, if successful
     * @throws SQLiteFullException
     */
    public static boolean updateContentTag(final Context context,
            final ContentItem content)
            throws SQLiteFullException {

        ContentProviderUtils.checkSpace();

        if (context == null) {
            return false;
        }

        if (content == null) {
            return false;
        }

        final String contentsId = content.getContentId();
        if (contentsId == null) {
            return false;
        }

        if (contentsId.length() == 0 || contentsId.equals("")) {
            return false;
        }

        final int rowid = upsertContentTag(context, contentsId);
        if (rowid < 0) {
            return false;
        }

        content.setShowNumber(rowid);
        context.getContentResolver().notifyChange(
                ContentProviderUtils.FAVORITE_CHANGED_URI, null);
        return true;
    }


    // ========================================================================
    // findContentById(Context,String,CancelSignal)
    // ========================================================================
    /**
     * Find content id.
     * 
     * @param context
     *            the context
     * @param contentsId
     *            the contents id
     * @param cancel
     *            the cancel
     * @return the content item
     * @throws SQLiteFullException
     */
    public static ContentItem findContentById(final Context context, final String contentsId,
            final CancelSignal cancel) throws SQLiteFullException {

        if (context == null) {
            return null;
        }

        if (contentsId == null) {
            return null;
        }

        if (contentsId.length() == 0 || contentsId.equals("")) {
            return null;
        }

        final StringBuffer wherePhrase = new StringBuffer();

        wherePhrase.append("'").append(contentsId.replace("'", "''")).append("'=")
                .append(ContentsColumns.CONTENTS_ID);

        // Query for contents.
        final Cursor[] cursors = ContentProviderAccess.queryAllPaged(
                context.getContentResolver(), "contents",
                ContentItem.PROJECTION_TYPE_2, wherePhrase.toString(), null,
                cancel);

        final CursorEntry[] cursorEntries = new CursorEntry[cursors.length];
        fillCursorHolders(cursorEntries, 0, cursors, 2);

        // Build the items.
        final ContentItem[] items = buildItems(context, cursorEntries, -1, null,
                cancel);

        if (items.length == 1) {
            return items[0];
        }

        return null;
    }


    private static StringBuffer buildOrderClause(int sortingKey, boolean descending) {
    	final StringBuffer orderbyStore = new StringBuffer();
    	orderbyStore.append("ORDER BY ");
    	if (sortingKey == 0) {
    		orderbyStore.append(ContentsColumns.DISPLAY_ORDER + " DESC, ");
    		orderbyStore.append(ContentsColumns.CONTENT_TYPE + " DESC, ");
    		orderbyStore.append(ContentsColumns.CONTENTS_ID + " DESC");
    	} else if (sortingKey == 1) {
    		orderbyStore.append(ContentsColumns.ACCESS_DATE + " DESC, ");
    		orderbyStore.append(ContentsColumns.REGISTER_DATE + " DESC, ");
    		orderbyStore.append(ContentsColumns.DISPLAY_ORDER + " DESC, ");
    		orderbyStore.append(ContentsColumns.CONTENTS_ID + " DESC");
    	} else if (sortingKey == 2) {
    		if (!descending) {
	    		orderbyStore.append(ContentsColumns.TITLE_READING + ", ");
	    		orderbyStore.append(ContentsColumns.CONTENTS_ID);
    		} else {
	    		orderbyStore.append(ContentsColumns.TITLE_READING_DESC + ", ");
	    		orderbyStore.append(ContentsColumns.CONTENTS_ID);    			
    		}
    	} else if (sortingKey == 4) {
    		orderbyStore.append(ContentsColumns.REGISTER_DATE + " DESC, ");
    		orderbyStore.append(ContentsColumns.DISPLAY_ORDER + " DESC, ");
    		orderbyStore.append(ContentsColumns.CONTENTS_ID + " DESC");
    	} else {
    		orderbyStore.append(ContentsColumns.DISPLAY_ORDER + " DESC");
    	}
    	return orderbyStore;
    }


    // ========================================================================
    // updateContentTags(Context,ContentItem[])
    // ========================================================================
    /**
     * お気に入りの更新 ContentタグIDを同時に設定する場合. Update favorite contents.
     * 
     * @param context
     *            the context
     * @param contents
     *            the contents
     * @return true, if successful
     * @throws SQLiteFullException
     */
    public static boolean updateContentTags(final Context context,
            final ContentItem[] contents)
            throws SQLiteFullException {

        ContentProviderUtils.checkSpace();

        if (context == null) {
            return false;
        }

        if (contents == null) {
            return false;
        }

        // Check
        final String contentsId = getCommonContentId(contents);
        if (contentsId == null) {
            return false;
        }

        // Set
        final int rowid = upsertContentTag(context, contentsId);
        if (rowid < 0) {
            return false;
        }
        for (int i = 0; i < contents.length; i++) {
            contents[i].setShowNumber(rowid);
        }
        context.getContentResolver().notifyChange(
                ContentProviderUtils.FAVORITE_CHANGED_URI, null);

        return true;
    }


    // ========================================================================
    // findContentOf(Context,ContentItem) [DEPRECATED]
    // ========================================================================
    /**
     * Find content of.
     * 
     * @param context
     *            the context
     * @param target
     *            the target
     * @return the content
     */
    @Deprecated
    public static ContentItem findContentOf(final Context context,
            final ContentItem target) {

        if (context == null) {
            return null;
        }

        if (target == null) {
            return null;
        }

        final String contentsId = target.getContentId();
        return findContent(context, contentsId);
    }


    // ========================================================================
    // getTopContents(Context,int)
    // ========================================================================
    /**
     * Gets the top contents.
     * 
     * @param context
     *            the context
     * @param pageIndex
     *            the page index
     * @return the top contents
     * @throws SQLiteFullException
     */
    public static ContentItem[] getTopContents(final Context context,
            final int pageIndex)
            throws SQLiteFullException {
        return getRecentContents2(context, pageIndex, null);
    }


    private static int upsertContentTag(final Context context,
            final String contentsId)
            throws SQLiteFullException {

        try {
            final ContentResolver resolver = context.getContentResolver();
            final Uri[] urls = buildContentUris(context, contentsId);
            if (urls == null || urls.length != 2) {
                return 0;
            }

            final Uri url = Uri.withAppendedPath(urls[0],
                    "contentstag");
            final Uri providerUrl = Uri.withAppendedPath(urls[1],
                    "contentstag");
            final int status = 0;

            // Retrieve current setting.
            int rowState = 0; // 0: flag off, 1: flag on, 2: no row or other value
            { // ContentProvider query
                final String[] columns = new String[] { ContentsTagTable.COLUMN_DELETE_FLAG
                };
                final StringBuffer buffer = new StringBuffer();
                buffer.append(ContentsTagTable.COLUMN_TAG_ID);
                buffer.append("=");
                buffer.append("0"); // TAGID
                buffer.append(" AND ");
                buffer.append(ContentsTagTable.COLUMN_CONTENTS_ID);
                buffer.append("='");
                buffer.append(contentsId.replace("'", "''"));
                buffer.append("'");
                final Cursor cursor = resolver.query(providerUrl, columns,
                        buffer.toString(), null, null);
                if (cursor != null) {
                    if (cursor.getCount() <= 0) {
                        rowState = 2;
                    } else {
                        cursor.moveToFirst();
                        final int result = cursor.getInt(0);
                        if (result == 0) {
                            rowState = 0;
                        } else if (result == 1) {
                            rowState = 1;
                        } else {
                            rowState = 2;
                        }
                    }
                    cursor.close();
                } else {
                    rowState = 2;
                }
            }

            if (rowState == 0) {
                // 存在：設定値がオフ→変更の必要なしなのでエラー扱いとする.
                return -1;
            }

            final String showOrder = ContentsTagTable.COLUMN_SHOW_NUMBER;
            final int nxt = nextMaxValue(resolver, showOrder);

            final ContentValues values = new ContentValues();
            values.put(showOrder, nxt);
            values.put(ContentsTagTable.COLUMN_CONTENTS_ID, "'" + contentsId + "'");
            values.put(ContentsTagTable.COLUMN_TAG_ID, "0"); // TAG ID
            values.put(ContentsTagTable.COLUMN_DELETE_FLAG, status);

            // A row exists.
            if (rowState == 1) {
                // Update the row.
                final int ret;
                { // ContentProvider update
                    final StringBuffer buffer = new StringBuffer();
                    buffer.append(ContentsTagTable.COLUMN_TAG_ID);
                    buffer.append("=");
                    buffer.append("0"); // TAG ID
                    buffer.append(" AND ");
                    buffer.append(ContentsTagTable.COLUMN_CONTENTS_ID);
                    buffer.append("='");
                    buffer.append(contentsId.replace("'", "''"));
                    buffer.append("'");
                    ret = resolver.update(url, values, buffer.toString(), null);
                }
                if (ret != 1) {
                    return -1;
                }
            } else if (rowState == 2) {
                // Insert a new row.
                resolver.insert(url, values);
            }

            return nxt; // 成功したら、現在代表的にShowOrderを返す.

        } catch (final SQLiteFullException e) {
            throw e;
        } catch (final Exception e) {
            ErrorLogger.logDebug(LOG_TAG, e.getMessage());
        }
        return -1;
    }


    // ========================================================================
    // countBookmarkedContents(Context,String)
    // ========================================================================
    /**
     * Count bookmarked contents.
     * 
     * @param context
     *            the context
     * @param seriesId
     *            the series id
     * @return the int
     */
    public static int countBookmarkedContents(final Context context,
            final String seriesId) {
        return countBookmarks(context, seriesId, 3);
    }


    // ========================================================================
    // getContentsList(Context,int,int,CancelSignal)
    // ========================================================================
    /**
     * Gets the content list.
     *
     * @param context the context
     * @param pageSize the page size
     * @param pageIndex the page index
     * @param cancel the cancel
     * @return the contents list
     * @throws SQLiteFullException 
     */
    public static ContentItem[] getContentsList(final Context context,
            final int pageSize, final int pageIndex, final CancelSignal cancel)
            throws SQLiteFullException {
        if (!new FontSettings(context).isSubscriptMode()) {
            return queryLatest(context, pageSize, pageIndex, cancel);
        } else {
            return queryLatestContents(context, pageSize, pageIndex, cancel);
        }
    }


    // ========================================================================
    // clearContentTag(Context,String,boolean)
    // ========================================================================
    /**
     * Removes a content from the favorites.
     * 
     * @param context
     *            the context
     * @param contentsId
     *            the item to remove
     * @param notify
     *            whether to notify observers
     * @return true, if successful
     * @throws SQLiteFullException
     */
    public static boolean clearContentTag(final Context context,
            final String contentsId, final boolean notify)
            throws SQLiteFullException {

        ContentProviderUtils.checkSpace();

        // Set
        if (contentsId == null) {
            return false;
        }

        if (contentsId.length() == 0 || contentsId.equals("")) {
            return false;
        }

        final int rowid = upsertContentStatus(context, contentsId);
        if (rowid < 0) {
            return false;
        }

        // Notify observers
        if (notify) {
            context.getContentResolver().notifyChange(
                    ContentProviderUtils.ALLSHELF_CHANGED_URI, null);
        }

        return true;
    }


    private static int countBookmarks(final Context context, final String seriesId,
            final int bookmarkKind) {
        if (context == null || seriesId == null) {
            // 空の場合は0件を返す.
            return 0;
        }

        if (seriesId.length() == 0 || seriesId.equals("")) {
            return 0;
        }

        int count = 0;
                
        final String[] columns = { "count()" };

        final StringBuffer wherePhrase = new StringBuffer();
        wherePhrase
        .append("all_bookmark_info.")
        .append(BookmarkInfoTable.COLUMN_KIND)
        .append(" = ")
        .append(bookmarkKind)
        .append(" AND ")
        .append("all_bookmark_info.")
        .append(BookmarkInfoTable.COLUMN_DELETE_FLAG)
        .append(" = ")
        .append(0)
        .append(" AND ")
        .append("all_bookmark_info.").append(BookmarkInfoTable.COLUMN_CONTENTS_ID)
        .append(
                " IN ( SELECT mst_contents.")
        .append(ContentsColumns.CONTENTS_ID)
        .append(" FROM mst_contents").append(" WHERE ")
        .append("mst_contents.")
        .append(ContentsColumns.SERIES_ID)
        .append(" = '").append(seriesId.replace("'", "''")).append("'")
        .append(" AND ")
        .append(buildStatusCondition(false))
        .append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID) )
        .append(
                " ) ");


        final Cursor[] cursors = ContentProviderAccess.queryAll(
                context.getContentResolver(),
                "bookmarkinfo", columns,
                wherePhrase.toString(), null);

        // Check each cursor.
        for (int i = 0; i < cursors.length; i++) {
            if (cursors[i] != null) {
                if (cursors[i].getCount() > 0) {
                    cursors[i].moveToFirst();
                    count += cursors[i].getInt(0);
                }
                cursors[i].close();
            }
        }

        return count;
    }

    
    public static ContentItem[] getRecentContents2(final Context context, final int page,
            final CancelSignal cancel)
                    throws SQLiteFullException {

        if (!new FontSettings(context).isSubscriptMode()) {
            return queryLatest(context, PAGE_SIZE, page, cancel);
        } else {
            return queryLatestContents(context, PAGE_SIZE, page, cancel);
        }
    }

    // ========================================================================
    // removeContentTag(Context,ContentItem)
    // ========================================================================
    /**
     * Removes an item from the favorites.
     * 
     * @param context
     *            the context
     * @param content
     *            the item to remove
     * @return true, if successful
     * @throws SQLiteFullException
     */
    public static boolean removeContentTag(final Context context,
            final ContentItem content)
            throws SQLiteFullException {

        ContentProviderUtils.checkSpace();

        if (context == null) {
            return false;
        }

        if (content == null) {
            return false;
        }

        return clearContentTag(context, content.getContentId(), true);
    }


    
    private static Comparator<ContentItem> comparatorFor(final int sortby) {
    	Comparator<ContentItem> comparator  = new ContentItem.TitleDescComparator();
    	if (sortby == 0) {
    		comparator  = new ContentItem.TitleDescComparator();
    	} else if (sortby == 1) {
    		comparator  = new ContentItem.CombinedOrderComparator();
    	} else if (sortby == 2) {
    		comparator  = new ContentItem.TypeComparator();
    	} else if (sortby == 4) {
    		comparator  = new ContentItem.DefaultOrderComparator();
    	}
    	return comparator;    	
    }

    
    public static ContentItem[] getChildContents(final Context context,final ContentItem parent,int columnSet)
    		throws SQLiteFullException {
    	return queryChildContents(context, parent, columnSet, null);
    }

    
    private static int upsertContentStatus(final Context context,
            final String contentsId)
            throws SQLiteFullException {

        try {
            final ContentResolver resolver = context.getContentResolver();
            final Uri[] urls = buildContentUris(context, contentsId);
            if (urls == null || urls.length != 2) {
                return 0;
            }

            final Uri url = Uri.withAppendedPath(urls[0],
                    "contentstag");
            final Uri providerUrl = Uri.withAppendedPath(urls[1],
                    "contentstag");
            final int status = 0;

            // Retrieve current setting.
            int rowState = 0; // 0: flag off, 1: flag on, 2: no row or other value
            { // ContentProvider query
                final String[] columns = new String[] { ContentsTagTable.COLUMN_DELETE_FLAG
                };
                final StringBuffer buffer = new StringBuffer();
                buffer.append(ContentsTagTable.COLUMN_TAG_ID);
                buffer.append("=");
                buffer.append(-2); // TAGID
                buffer.append(" AND ");
                buffer.append(ContentsTagTable.COLUMN_CONTENTS_ID);
                buffer.append("='");
                buffer.append(contentsId.replace("'", "''"));
                buffer.append("'");
                final Cursor cursor = resolver.query(providerUrl, columns,
                        buffer.toString(), null, null);
                if (cursor != null) {
                    if (cursor.getCount() <= 0) {
                        rowState = 2;
                    } else {
                        cursor.moveToFirst();
                        final int result = cursor.getInt(0);
                        if (result == 0) {
                            rowState = 0;
                        } else if (result == 1) {
                            rowState = 1;
                        } else {
                            rowState = 2;
                        }
                    }
                    cursor.close();
                } else {
                    rowState = 2;
                }
            }

            if (rowState == 0) {
                // 存在：設定値がオフ→変更の必要なしなのでエラー扱いとする.
                return -1;
            }

            final ContentValues values = new ContentValues();
            values.put(ContentsTagTable.COLUMN_SHOW_NUMBER, 0);
            values.put(ContentsTagTable.COLUMN_CONTENTS_ID, "'" + contentsId + "'");
            values.put(ContentsTagTable.COLUMN_TAG_ID,
                    -2); // TAG ID
            values.put(ContentsTagTable.COLUMN_DELETE_FLAG, status);

            // A row exists.
            if (rowState == 1) {
                // Update the row.
                final int ret;
                { // ContentProvider update
                    final StringBuffer buffer = new StringBuffer();
                    buffer.append(ContentsTagTable.COLUMN_TAG_ID);
                    buffer.append("=");
                    buffer.append(-2); // TAG ID
                    buffer.append(" AND ");
                    buffer.append(ContentsTagTable.COLUMN_CONTENTS_ID);
                    buffer.append("='");
                    buffer.append(contentsId.replace("'", "''"));
                    buffer.append("'");
                    ret = resolver.update(url, values, buffer.toString(), null);
                }
                if (ret != 1) {
                    return -1;
                }
            } else if (rowState == 2) {
                // Insert a new row.
                resolver.insert(url, values);
            }

            return 0;
        } catch (final SQLiteFullException e) {
            throw e;
        } catch (final Exception e) {
            ErrorLogger.logDebug(LOG_TAG, e.getMessage());
        }
        return -1;
    }


    public static ContentItem findContentByKey(Context context, String key, CancelSignal cancel) 
    		throws SQLiteFullException, SQLiteException {
		String[] projection = ContentItem.getColumnNames(14);
		StringBuffer wherePhrase = new StringBuffer();
        wherePhrase.append(ContentsColumns.CONTENTS_ID)
                .append(" == '")
                .append(key.replace("'", "''"))
                .append("'");
        wherePhrase.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));
		
		// Query for contents.
		Cursor[] cursors = ContentProviderAccess.queryAll(context.getContentResolver(),
				"contents", projection, 
				wherePhrase.toString(), null);
 
		CursorEntry[] cursorEntries = new CursorEntry[cursors.length];
		fillCursorHolders(cursorEntries, 0, cursors, 14);

		// Build the items.
		ContentItem[] items = buildItems(context, cursorEntries, -1, null, cancel);

		if (items.length == 1) {
			return items[0];
		}

		return null;
    }


    public static ContentItem[] queryChildContents(final Context context,
    		final ContentItem parent, int columnset, final CancelSignal cancel)
            throws SQLiteFullException {
		if (context == null) {
			return null;
		}
		if (parent == null) {
			return null;
		}
		if (columnset != 0) {
			return null;
		}
        String seriesId = parent.getGroupKey();
        if (seriesId == null) {
            return null;
        }
        if (seriesId.length() == 0 || seriesId.equals("")) {
            return null;
        }
        final String contentId = parent.getContentId();
        if (contentId == null) {
            return null;
        }
        if (contentId.length() == 0 || contentId.equals("")) {
            return null;
        }

        final String[] projection = ContentItem.getColumnNames(columnset);
        final StringBuffer wherePhrase = new StringBuffer();

        wherePhrase
                .append(ContentsColumns.PARENT_ID)
                .append("='")
                .append(seriesId.replace("'", "''"))
                .append("'")
                .append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));

        final StringBuffer sortPhrase = new StringBuffer();
        sortPhrase
        	.append("ORDER BY ")
        	.append(ContentsColumns.START_DATE + " DESC , " + ContentsColumns.CONTENTS_ID)
                    .append(" DESC LIMIT 400");
        final Cursor[] cursors = ContentProviderAccess.queryPrimary(context.getContentResolver(),
                    "contents", projection,
                    wherePhrase.toString(), sortPhrase.toString());
        
        final CursorEntry[] cursorEntries = new CursorEntry[cursors.length];
        fillCursorHolders(cursorEntries, 0, cursors, columnset);

		return buildItems(context, cursorEntries, -1, null, cancel);
    }

    
    public static boolean deleteContentTag(final Context context, final String contentsId) 
    		throws SQLiteFullException {
    	ContentProviderUtils.checkSpace();

        // Set
        if (contentsId == null) {
            return false;
        }

        if (contentsId.length() == 0 || contentsId.equals("")) {
            return false;
        }

        final int rowid = upsertContent(context, contentsId);
        if (rowid < 0) {
            return false;
        }

        // Notify observers
        context.getContentResolver().notifyChange(
                ContentProviderUtils.ALLSHELF_CHANGED_URI, null);
        return true;
    }


    public static ContentItem getContent(final Context context,
            final String contentsId)
                    throws SQLiteFullException {
        return findContent(context, contentsId, null);		
    }


    
    private static ContentItem[] queryLatestContents(final Context context,
    		final int pageSize, int pageIndex, final CancelSignal cancel)
    				throws SQLiteFullException {
		if (context == null) {
		return null;
		}
		if (pageIndex != 0) {
		return null;
		}
		
	    final String[] projection = ContentItem.PROJECTION_TYPE_11;
	        
	    StringBuffer whereClause = new StringBuffer();
	    whereClause.append("mst_contents." + ContentsColumns.START_DATE)
	    		.append("=")
				.append("(SELECT MAX(bcontents.START_DATE) FROM mst_contents bcontents ")
				.append("  WHERE mst_contents.parent_id = bcontents.parent_id")
				.append("    AND ")
				.append("    bcontents.delete_flag=0")
				.append("    AND ")
				.append("    NOT EXISTS ( ")
				.append("      SELECT * FROM tbl_contents")
				.append("      WHERE ")
				.append("        bcontents.contents_id = tbl_contents." + ContentsTagTable.COLUMN_CONTENTS_ID)
				.append("        AND ")
				.append("tbl_contents." + ContentsTagTable.COLUMN_TAG_ID + " = -1")
				.append("        AND ")
				.append("tbl_contents." + ContentsTagTable.COLUMN_DELETE_FLAG + " = 0")
				.append("     )")
				.append("    AND")
				.append("    NOT EXISTS ( ")
				.append("      SELECT * FROM tbl_contents")
				.append("      WHERE ")
				.append("        bcontents.contents_id = tbl_contents." + ContentsTagTable.COLUMN_CONTENTS_ID)
				.append("        AND ")
				.append("tbl_contents." + ContentsTagTable.COLUMN_TAG_ID + " = -2")
				.append("        AND ")
				.append("tbl_contents." + ContentsTagTable.COLUMN_DELETE_FLAG + " = 0")
				.append("     )")
				.append(")")
				.append(" AND ")
				.append("(");
	    whereClause.append("mst_subscript." + SubscriptTable.COLUMN_PARENT_ID
	    		+ " = mst_contents." + ContentsColumns.PARENT_ID)
	    		.append(") ");
	    
	    StringBuffer sortPhrase = new StringBuffer();
	    
	    // A space separates the GROUP BY column from ORDER BY in the SQL text.
	    sortPhrase.append("GROUP BY ")
	    		.append("mst_contents." + ContentsColumns.PARENT_ID)
				.append(" ORDER BY ")
				.append("mst_subscript." + SubscriptTable.COLUMN_PURCHASE_DATE)
				.append(" desc, ")
				.append("mst_subscript." + ContentsColumns.CONTENTS_ID)
				.append(" desc ")
				.append(" LIMIT " + pageSize);
    
	    final Cursor[] cursors = ContentProviderAccess.queryPrimary(
	            context.getContentResolver(),
	            "contents,subscript",
	            projection,
	            whereClause.toString(),
	            sortPhrase.toString());

		final CursorEntry[] cursorEntries = new CursorEntry[cursors.length];
		fillCursorHolders(cursorEntries, 0, cursors, 11);

	    return buildItems(context, cursorEntries,
                        -1,
                        null,
                        cancel);
		
    }

	private static final int TYPE_FIVE = 5;





	/**
	 * Add the content into the 'recent' shelf
	 * @param contentId
	 * @param notify whether to notify the change
	 * @return boolean
	 * @throws SQLiteFullException
	 */
	public static boolean addToRecent(Context context, String contentId,
			boolean notify) throws SQLiteFullException {
		ContentProviderUtils.checkSpace();
		if (contentId == null) {
			return false;
		}
		if (contentId.length() != 0 && !contentId.equals("")) {
			if (upsertContent(context, contentId) < 0) {
				return false;
			}
			if (notify) {
				// notify the event - content updated
				context.getContentResolver().notifyChange(
						ContentProviderUtils.ALLSHELF_CHANGED_URI, null);
			}
			return true;
		}
		return false;
	}


	/**
	 * Get Content by content id
	 * @param contentId
	 * @return metadata
	 * @throws SQLiteFullException
	 */
	public static ContentItem findContent(Context context, String contentId,
			CancelSignal signal) throws SQLiteFullException {
		
		ContentItem cachedContent = null;

		// check arguments
		if (context != null && contentId != null) {

			// sample content: its title is read from a file
			if (contentId.equals("OTAMESHI")) {
				
				final File file = new File( getMimeTypePath(context) );
				if (!file.exists()) {
					return null;
				}
				
				String title;
				try {
					final BufferedReader reader = new BufferedReader(
							new FileReader(file) );
					title = reader.readLine();
					reader.close();
				} catch (FileNotFoundException e) {
					ErrorLogger.logDebug(LOG_TAG, e.getMessage() );
					return null;
				} catch (IOException e) {
					ErrorLogger.logDebug(LOG_TAG, e.getMessage() );
					return null;
				}
				if (title != null && title.length() != 0) {
					return new ContentItem(10,
							"OTAMESHI", null,
							title,
							getOtameshiPath(context) );
				}
				return null;
			}

			final String[] columns = {
					ContentsColumns.PATH_COLUMN,
					ContentsColumns.MIME_TYPE,
					ContentsColumns.TYPE_COLUMN,
					ContentsColumns.TITLE,
				};
			final String condition =
					ContentsColumns.CONTENT_ID_COLUMN
					+ "=" + DatabaseUtils.sqlEscapeString(contentId);
			final Cursor[] cursors = ContentProviderAccess.queryAllPaged(
					context.getContentResolver(),
					"contents", columns, condition, null, null);
			for (int i= 0; i< cursors.length; i++) {
				Cursor cursor = cursors[i];
				if (cursor == null) {
					continue;
				}
				cursor.moveToFirst();
				if (cursor.getCount() != 0) {
					// retrieve content info
					final String path = cursor.getString(0);
					final String title = cursor.getString(1);
					final int type = cursor.getInt(2) == 8 ? 9 : 7;
					final String subTitle = cursor.getString(3);

					cachedContent = new ContentItem(type,
							contentId, subTitle, title, path);
				}
				cursor.close();
			}
			if (cachedContent != null) {
				// return this content
				return cachedContent;
			}

			final String[] columns2 = {
					InformationTable.COLUMN_FILE_PATH,
					InformationTable.COLUMN_MIME_TYPE,
					InformationTable.COLUMN_TITLE,
				};
			final String condition2 =
					InformationTable.COLUMN_ID
					+ "=" + DatabaseUtils.sqlEscapeString(contentId);
			final Cursor[] cursors2 = ContentProviderAccess.queryAllPaged(
					context.getContentResolver(),
					"information", columns2, condition2, null, null);
			for (int i= 0; i< cursors2.length; i++) {
				Cursor cursor = cursors2[i];
				if (cursor == null) {
					continue;
				}
				cursor.moveToFirst();
				if (cursor.getCount() != 0) {
					// retrieve content info
					final String path = cursor.getString(0);
					final String title = cursor.getString(1);
					final String subTitle = cursor.getString(2);

					cachedContent = new ContentItem(8,
							contentId, subTitle, title, path);
				}
				cursor.close();
			}
		}
		return cachedContent;
	}


	/*
	 * Query latest contents of each parent, ordered by the
	 * subscript's purchase date (newest first)
	 */
	private static ContentItem[] queryLatest(final Context context,
			final int range_limit,
			final int kind,
			CancelSignal signal) throws SQLiteFullException {
		
		// check arguments
		if (context == null) {
			return null;
		}
		if (kind != KIND_ALL) {
			return null;
		}

		// query info from db
		final String[] columns = ContentItem.getColumnNames(11);

		final StringBuffer sub1 = new StringBuffer()
			.append("mst_contents." + ContentsColumns.START_DATE_COLUMN)
			.append("=")
			.append("(SELECT MAX(bcontents.START_DATE) FROM mst_contents bcontents ")
			.append("  WHERE mst_contents.parent_id = bcontents.parent_id")
			.append("    AND ")
			.append("    bcontents.delete_flag=0")
			.append("    AND ")
			.append("    NOT EXISTS ( ")
			.append("      SELECT * FROM tbl_contents")
			.append("      WHERE ")
			.append("        bcontents.contents_id = tbl_contents."
					+ ContentsTagTable.COLUMN_CONTENTS_ID)
			.append("        AND ")
			.append("tbl_contents." + ContentsTagTable.COLUMN_TAG_ID + " = -2")
			.append("        AND ")
			.append("tbl_contents." + ContentsTagTable.COLUMN_DELETE_FLAG + " = 0")
			.append("     )")
			.append(")")
			.append(" AND ")
			.append("(");
		final String parentId = SubscriptTable.COLUMN_PARENT_ID;
		final String contentsParentId = ContentsColumns.PARENT_ID_COLUMN;
		final StringBuffer selection = sub1
			.append("mst_subscript." + parentId + " = mst_contents." + contentsParentId)
			.append(") ");

		final StringBuffer orderBy = new StringBuffer()
			.append(" GROUP BY ").append("mst_contents." + contentsParentId)
			.append(" ORDER BY ").append("mst_subscript." + SubscriptTable.COLUMN_PURCHASE_DATE)
			.append(" desc, ").append("mst_subscript." + ContentsColumns.CONTENT_ID_COLUMN)
			.append(" desc ")
			.append(" LIMIT " + range_limit);

		final Cursor[] cursors = ContentProviderAccess.queryPrimary(
				context.getContentResolver(),
				"contents,subscript",
				columns, selection.toString(), orderBy.toString());

		// retrieve each content
		final CursorEntry[] mHolders = new CursorEntry[cursors.length];
		fillCursorHolders(mHolders, 0, cursors, 11);
		return buildItems(context, mHolders, -1, null, signal);
	}


	/**
	 * Update Content by content id -
	 *    Add Item into 'recent' Shelf and notify change
	 * @param item
	 * @return boolean
	 * @throws SQLiteFullException
	 */
	public static boolean updateContent(Context context,
			final ContentItem item) throws SQLiteFullException {
		ContentProviderUtils.checkSpace();
		boolean result = false;
		// check arguments
		if (context != null && item != null) {
			final String contentId = item.getContentId();
			if (contentId == null) {
				return false;
			}
			if (contentId.length() != 0 && !contentId.equals("")) {

				// update "Recent" shelf:
				final int showNumber = upsertContent( context, contentId );
				if (showNumber < 0) {
					return false;
				}
				result = true;

				// notify the event - content updated
				item.setShelfType(1);
				item.setShowNumber(showNumber);
				context.getContentResolver().notifyChange(
						ContentProviderUtils.ALLSHELF_CHANGED_URI, null);
			}
		}
		return result;
	}


	public static ContentItem[] listRecent(Context context, int kind)
			throws SQLiteFullException {
		
		return queryDefault(context, kind, null);
	}


	public static ContentItem[] listByTag(Context context, String tagId)
			throws SQLiteFullException {
		
		return queryByTag(context, tagId, null);
	}


	/**
	 * Update contentstag table with new records
	 * @param contentId
	 * @return the inserted record's 'show_number' value,
	 *         0 when the content is in no db, -1 on failure or when already present
	 * @throws SQLiteFullException
	 */
	private static int upsertContent(final Context context,
			final String contentId) throws SQLiteFullException {

		try {
			final ContentResolver resolver =
					context.getContentResolver();
			// query content on each db
			final Uri[] uris = buildContentUris(context, contentId);
			if (uris == null || uris.length != 2) {
				return 0;
			}
			final Uri table_updateUri = Uri.withAppendedPath(uris[0], "contentstag");
			final Uri table_queryUri = Uri.withAppendedPath(uris[1], "contentstag");

			final String[] columns = new String[1];
			final String deleteFlagColumn = columns[0] = ContentsTagTable.COLUMN_DELETE_FLAG;
			final StringBuffer condition = new StringBuffer();
			final String tagIdColumn = ContentsTagTable.COLUMN_TAG_ID;
			condition.append(tagIdColumn);
			condition.append("=");
			condition.append(-1);
			condition.append(" AND ");
			final String contentsIdColumn = ContentsTagTable.COLUMN_CONTENTS_ID;
			condition.append(contentsIdColumn);
			condition.append("=");
			condition.append(DatabaseUtils.sqlEscapeString(contentId));
			final Cursor mCursor = resolver.query(table_queryUri,
					columns, condition.toString(),
					null, null);
			final int STATUS_PRESENT = 0; // record present and not deleted
			final int STATUS_DELETED = 1; // record present but deleted
			final int STATUS_ABSENT  = 2; // no record
			final int status;
			if (mCursor != null) {
				if (mCursor.getCount() > 0) {
					mCursor.moveToFirst();
					final int deleteFlag = mCursor.getInt(0);
					if (deleteFlag == 0) {
						status = STATUS_PRESENT;
					} else if (deleteFlag == 1) {
						status = STATUS_DELETED;
					} else {
						status = STATUS_ABSENT;
					}
				} else {
					status = STATUS_ABSENT;
				}
				mCursor.close();
			} else {
				status = STATUS_ABSENT;
			}
			if (status == STATUS_PRESENT) {
				// ignored this operation
				return -1;
			}

			// insert/update the new record in contentstag
			final String showNumberColumn = ContentsTagTable.COLUMN_SHOW_NUMBER;
			final int showNumber = nextMaxValue(resolver, showNumberColumn );

			final ContentValues values = new ContentValues();
			values.put(showNumberColumn, Integer.valueOf(showNumber));
			values.put(contentsIdColumn,
					"'" + contentId + "'");
			values.put(tagIdColumn, Integer.valueOf(-1));
			values.put(deleteFlagColumn, Integer.valueOf(0));
			if (status == STATUS_DELETED) {
				if (resolver.update(table_updateUri,
						values, condition.toString(), null) != 1) {
					return -1;
				}
			} else if (status == STATUS_ABSENT) {
				resolver.insert(table_updateUri, values);
			}
			return showNumber;
		} catch (SQLiteFullException e) {
			throw e;
		} catch (Exception e) {
			ErrorLogger.logDebug(LOG_TAG, e.getMessage() );
			return -1;
		}
	}


	public static ContentItem[] queryContents(Context context,
			int limit, int kind, CancelSignal signal) throws SQLiteFullException {
		
		// check arguments
		if (context == null) {
			return null;
		}
		if (kind != KIND_ALL && kind != KIND_TEXT) {
			return null;
		}

		// query info from db
		final String[] columns = ContentItem.getColumnNames(kind);

		final StringBuffer selection = new StringBuffer();
		final StringBuffer orderBy = new StringBuffer();
		final String contentIdColumn = ContentsColumns.CONTENT_ID_COLUMN;
		final String contentsIdColumn = ContentsTagTable.COLUMN_CONTENTS_ID;
		selection.append("tbl_contents.").append(ContentsTagTable.COLUMN_TAG_ID);
		selection.append("=").append("0");
		selection.append(" AND ");
		selection.append("mst_contents.").append(contentIdColumn);
		selection.append("=");
		selection.append("tbl_contents.").append(contentsIdColumn);
		selection.append(" AND ");
		selection.append("mst_contents.").append(ContentsColumns.TYPE_COLUMN);
		selection.append(" IN (").append(typeList).append(")");
		selection.append(buildAccessCondition(context, true,
				"mst_contents.", contentIdColumn));
		orderBy.append("ORDER BY ");
		orderBy.append(ContentsTagTable.COLUMN_SHOW_NUMBER);
		orderBy.append(",");
		orderBy.append("tbl_contents.");
		orderBy.append(contentsIdColumn);
		if (kind == KIND_ALL) {
			// offset taken from limits[2]
			orderBy.append(" LIMIT " + limits[2] + "," + limit);
		}

		final Cursor[] cursors = ContentProviderAccess.queryAllPaged(
				context.getContentResolver(),
				"contents,contentstag",
				columns, selection.toString(), orderBy.toString(), signal);

		// retrieve each content
		final CursorEntry[] mHolders = new CursorEntry[cursors.length];
		fillCursorHolders(mHolders, 0, cursors, kind);
		return buildItems(context, mHolders, limit, null, signal);
	}


	/*
	 * Query contents of the given tag,
	 * or all contents without any tag when tagId is null
	 */
	public static ContentItem[] queryByTag(Context context, String tagId,
			CancelSignal signal) throws SQLiteFullException {
		
		if (context == null) {
			return null;
		}
		final StringBuffer selection = new StringBuffer();
		final StringBuffer orderBy = new StringBuffer("ORDER BY ");
		final String tables;
		if (tagId == null) {
			selection.append(ContentsColumns.CONTENT_ID_COLUMN);
			selection.append(" not in (select ");
			selection.append(ContentsTagTable.COLUMN_CONTENTS_ID);
			selection.append(" from ");
			selection.append("tbl_contents");
			selection.append(" where ");
			selection.append(ContentsTagTable.COLUMN_TAG_ID);
			selection.append("!=");
			selection.append("0");
			selection.append(")");
			orderBy.append(ContentsColumns.SORT_COLUMN);
			tables = "contents";
		} else {
			if (tagId.length() == 0 || tagId.equals("")) {
				return null;
			}
			selection.append("tbl_contents.");
			selection.append(ContentsTagTable.COLUMN_TAG_ID);
			selection.append("=");
			selection.append(DatabaseUtils.sqlEscapeString(tagId));
			selection.append(" AND ");
			selection.append("tbl_contents.");
			selection.append(ContentsTagTable.COLUMN_CONTENTS_ID);
			selection.append("=");
			selection.append("mst_contents.");
			selection.append(ContentsColumns.CONTENT_ID_COLUMN);
			orderBy.append(ContentsTagTable.COLUMN_SHOW_NUMBER);
			orderBy.append(" ASC");
			tables = "contentstag,contents";
		}
		selection.append(" AND ").append("mst_contents.")
				.append(ContentsColumns.TYPE_COLUMN).append(" IN (").append(typeList).append(")");
		final Cursor[] cursors = ContentProviderAccess.queryAllPaged(
				context.getContentResolver(), tables, ContentItem.PROJECTION_TYPE_1,
				selection.toString(), orderBy.toString(), signal);

		// retrieve each content
		final CursorEntry[] mHolders = new CursorEntry[cursors.length];
		fillCursorHolders(mHolders, 0, cursors, 1);
		if (tagId == null) {
			return buildItems(context, mHolders, -1, new ContentItem.OffsetTitleComparator(), signal);
		}
		return buildItems(context, mHolders, -1, null, signal);
	}


	public static boolean moveContent(Context context, ContentItem a,
			ContentItem b) throws SQLiteFullException, SQLiteException {
		ContentProviderUtils.checkSpace();

		// Check arguments
		if (context == null || a == null || b == null) {
			return false;
		}

		// current and target show numbers
		final int showNumberA = a.getShowNumber();
		final int showNumberB = b.getShowNumber();

		// check content ID
		final String contentId = a.getContentId();
		if (contentId == null) {
			return false;
		}
		if (contentId.length() == 0 || contentId.equals("")) {
			return false;
		}
		final Uri[] uris = buildContentUris(context, contentId);
		if (uris == null || uris.length != 2) {
			return false;
		}
		final ContentResolver resolver = context.getContentResolver();

		if (showNumberA == showNumberB) {
			// no updated this case
			return true;
		}

		final Uri[] providerUris = {
				ContentProviderUtils.APP_URI,
				ContentProviderUtils.PRE_URI
				};

		final String mCondition = new StringBuffer()
				.append(ContentsTagTable.COLUMN_TAG_ID).append("=").append("0")
				.append(" AND ").toString();
		int count = 0;
		for (int i= 0; i< 2; i++) {

			// BEGIN: transaction lock
			ContentProviderAccess.beginTransaction(resolver,
					providerUris[i]);
			try {

				// step 1: shift rows between original
				// and target positions
				ContentValues values1 = new ContentValues();
				if (showNumberA > showNumberB) {
					// Moving toward a lower position shifts every row from showNumberB to showNumberA-1 up by
					// one, highest first, so no row is shifted twice. For example, a=5 and b=2
					// turns rows 4, 3, 2 into 5, 4, 3, and row a then takes 2.
					for (int k= showNumberA- 1; k>= showNumberB; k--) {
						final String showNumberColumn = ContentsTagTable.COLUMN_SHOW_NUMBER;
						values1.put(showNumberColumn, Integer.valueOf(k+ 1));
						final String condition = mCondition + showNumberColumn + " == " + k;
						count += ContentProviderAccess.updateUri(resolver,
								providerUris[i], "contentstag",
								values1, condition);
					}
				} else if (showNumberA < showNumberB) {
					// Moving toward a higher position shifts rows showNumberA+1 through showNumberB down by
					// one, lowest first. For example, a=2 and b=5 turns rows 3, 4, 5 into 2, 3, 4,
					// and row a then takes 5.
					for (int k= showNumberA+ 1; k<= showNumberB; k++) {
						final String showNumberColumn = ContentsTagTable.COLUMN_SHOW_NUMBER;
						values1.put(showNumberColumn, Integer.valueOf(k- 1));
						final String condition = mCondition + showNumberColumn + " == " + k;
						count += ContentProviderAccess.updateUri(resolver,
								providerUris[i], "contentstag",
								values1, condition);
					}
				}

			} catch (SQLiteFullException e) {
				throw e;
			} catch (Exception e) {
				ContentProviderAccess.rollbackTransaction(resolver,
						providerUris[i]);
				return false;
			}
			// END: transaction lock
			ContentProviderAccess.commitTransaction(resolver, providerUris[i]);
		}

		// finally, move the original row at the target position
		ContentValues values = new ContentValues();
		values.put(ContentsTagTable.COLUMN_SHOW_NUMBER, Integer.valueOf(showNumberB));
		final String condition = mCondition
				+ ContentsTagTable.COLUMN_CONTENTS_ID + " = "
				+ DatabaseUtils.sqlEscapeString(contentId);
		final int total;
		try {
			// BEGIN: transaction lock
			ContentProviderAccess.beginTransaction(resolver,
					uris[0]);
			final int count2 = ContentProviderAccess.updateUri(resolver,
					uris[0], "contentstag",
					values, condition);
			total = count + count2;
			if (count2 != 1) { // record must be one
				ContentProviderAccess.rollbackTransaction(resolver,
						uris[0]);
				return false;
			}
		} catch (SQLiteFullException e) {
			throw e;
		} catch (Exception e) {
			ContentProviderAccess.rollbackTransaction(resolver,
					uris[0]);
			return false;
		}
		// END: transaction lock
		ContentProviderAccess.commitTransaction(resolver,
				uris[0]);

		if (total > 0) {

			// notify the event - favorite order changed
			context.getContentResolver().notifyChange(
					ContentProviderUtils.FAVORITE_CHANGED_URI, null);
		}

		return true;
	}


	public static ContentItem[] queryDefault(Context context, int kind,
			CancelSignal signal) throws SQLiteFullException {
		
		return queryContents(context, PAGE_SIZE, kind, signal);
	}


	@Deprecated
	public static ContentItem[] listByKey(Context context, TagInfo tagInfo) {
		
		String tagId;
		if (context == null) {
			return null;
		}
		if (tagInfo != null) {
			tagId = tagInfo.getTagId();
			if (tagId == null) {
				return null;
			}
			return listByTag(context, tagId);
		}
		return listByTag(context, null);
	}

	
	@Deprecated
	public static boolean moveContentLegacy(Context context,
			ContentItem content, ContentItem target) {
		
		return false;
	}


	/*
	 * Returns the next value after the largest one of the given column
	 * among rows with tag 0
	 */
	private static int nextMaxValue(final ContentResolver resolver,
			final String column) throws SQLiteFullException {
		
		final String[] columns = { "max(" + column + ")" };
		final Cursor[] cursors = ContentProviderAccess.queryBoth(resolver,
				"contentstag", columns,
				ContentsTagTable.COLUMN_TAG_ID + "=0",
				null);

		int maxValue = 0;
		for (int i= 0; i< cursors.length; i++) {
			Cursor cursor = cursors[i];
			if (cursor == null) {
				continue;
			}
			cursor.moveToFirst();
			final int v = cursor.getInt(0);
			if (v > maxValue) {
				maxValue = v;
			}
			cursor.close();
		}
		return maxValue+ 1;
	}


	/*
	 * Returns the db uris holding the content
	 * (main one first), or null when it is in none
	 */
	static Uri[] buildContentUris(Context context, String contentId)
			throws SQLiteFullException {
		
		if (context == null || contentId == null) {
			return null;
		}

		try {
			// check destination db
			final String[] columns = new String[1];
			final String selection = (columns[0] = ContentsColumns.CONTENT_ID_COLUMN)
					+ "=" + DatabaseUtils.sqlEscapeString(contentId);

			final Uri appUri = ContentProviderUtils.APP_URI;
			final Uri builtUri = Uri.withAppendedPath(appUri, "contents");
			final Cursor cursor = context.getContentResolver().query(builtUri,
					columns, selection, null, null);
			if (cursor != null) {
				final int count = cursor.getCount();
				cursor.close();
				if (count != 0) {
					return new Uri[] { appUri, ContentProviderUtils.MW_URI };
				}
			}

			final Uri preUri = ContentProviderUtils.PRE_URI;
			final Uri builtUri2 = Uri.withAppendedPath(preUri, "contents");
			final Cursor cursor2 = context.getContentResolver().query(builtUri2,
					columns, selection, null, null);
			if (cursor2 != null) {
				final int count = cursor2.getCount();
				cursor2.close();
				if (count != 0) {
					return new Uri[] { preUri, ContentProviderUtils.PREMW_URI };
				}
			}
		} catch (SQLiteFullException e) {
			throw e;
		} catch (Exception e) {
			ErrorLogger.logDebug(LOG_TAG, e.getMessage() );
		}
		return null;
	}


	/*
	 * Returns the content id shared by all items, or null
	 */
	private static String getCommonContentId(ContentItem[] items) {
		int i = 0;
		final ContentItem first = items[0];
		if (first == null) {
			return null;
		}
		final String contentId = first.getContentId();
		if (contentId == null) {
			return null;
		}
		if (contentId.length() != 0 && !contentId.equals("")) {
			for (; i < items.length; i++) {
				final ContentItem item = items[i];
				if (item == null) {
					return null;
				}
				final String id = item.getContentId();
				if (id == null) {
					return null;
				}
				if (id.length() == 0 || id.equals("")) {
					return null;
				}
				if (!contentId.equals(id)) {
					return null;
				}
			}
			return contentId;
		}
		return null;
	}


	/**
	 * Gather all Shelf list.
	 *
	 * @return ContentItem list
	 * @throws SQLiteFullException
	 * @throws SQLiteException
	 */
	public static ContentItem[] listAll(Context context)
			throws SQLiteFullException, SQLiteException {
		
		return getOrderedItems(context, null);
	}


	public static ContentItem[] listAllContents(Context context)
			throws SQLiteFullException {
		
		return getSeriesAndContents(context, null);
	}



    /** 一覧対象のコンテンツ種別 (カンマ区切り) */
    private static final String TYPE_LIST = BOOKMARK_COLUMN;




    public static int setAllDisplayFlags(final Context context)
            throws SQLiteFullException, SQLiteException {
        return updateAllDisplayFlags(context, null);
    }


    public static ContentItem[] getOrderedItems(
            final Context context, final CancelSignal signal)
                    throws SQLiteFullException, SQLiteException {
        if(null == context) {
            return null;
        }

        StringBuffer sb;

        sb = new StringBuffer()
        .append("ORDER BY ")
        .append(ContentsColumns.TYPE)
        .append(" ASC, ")
        .append(ContentsColumns.TITLE_READING)
        .append(" ASC");
        final String order = sb.toString();
        sb = null;

        final String[] columns = ContentItem.getColumnNames(1);

        sb = new StringBuffer()
        .append("( ")
        .append(ContentsColumns.DISPLAY_FLAG)
        .append(" != 0 ")
        .append(" OR ")
        .append(ContentsColumns.DISPLAY_FLAG)
        .append(" IS NULL")
        .append(") ");
        
        sb
        .append("AND ")
        .append(ContentsColumns.STATE_FLAG)
        .append(" = ")
        .append(0)
        .append(" AND ")
        .append(ContentsColumns.TYPE)
        .append(" != ")
        .append(8);

        final Cursor[] curs = 
                ContentProviderAccess.queryAllPaged(
                        context.getContentResolver(),
                        "contents",
                        columns,
                        sb.toString(),
                        order,
                        signal);
        sb = null;

        final CursorEntry[] entries = new CursorEntry[curs.length];
        fillCursorHolders(entries, 0, curs, 1);

        return buildItems(context, entries, NO_LIMIT, null, signal);
    }


/**
 * シリーズ/コンテンツ結合一覧を取得する。
 * @param context
 * @param signal
 * @return シリーズ/コンテンツ結合一覧
 * @throws SQLiteFullException
 */
public static ContentItem[] getSeriesAndContents(
        final Context context, final CancelSignal signal)
                throws SQLiteFullException {
    if(null == context) {
        return null;
    }

    final boolean status = (new FontSettings(context)).isFilterEnabled();

    final String seriesIdCol   = SeriesTable.COLUMN_SERIES_ID;
    final String seriesNameCol = SeriesTable.COLUMN_SERIES;
    final String seriesKanaCol = SeriesTable.COLUMN_SERIES_KANA;
    String seriesSortNameCol;
    if (status) {
        seriesSortNameCol = ContentItem.SQL_SERIES_COUNT_NO_FOLDER_EXCLUDED;
    } else {
        seriesSortNameCol = ContentItem.SQL_SERIES_COUNT_NO_FOLDER;
    }
    final String seriesCountCol = ContentItem.SQL_SERIES_COUNT;
    final String seriesLimitCol = ContentItem.SQL_SERIES_STATUS_COUNT;

    final String[] seriesColumns = {
        seriesIdCol,
        seriesNameCol,
        seriesKanaCol,
        seriesSortNameCol,
        seriesCountCol,
        seriesLimitCol,
    };
    String seriesOrder = "ORDER BY "+ seriesKanaCol;

    final Cursor[] seriesCurs = ContentProviderAccess.queryAllPaged(
            context.getContentResolver(),
            "series",
            seriesColumns,
            null,
            seriesOrder,
            signal);

    StringBuffer cond = new StringBuffer()
    .append(ContentsColumns.SERIES_ID).append(" IS NULL ")
    .append("AND ")
    .append(ContentsColumns.TYPE).append(" IN ")
    .append("(")
    .append(TYPE_LIST)
    .append(")");
    final String contentOrder = "ORDER BY " + ContentsColumns.TITLE_READING;
    final String[] contentColumns = ContentItem.PROJECTION_TYPE_1;
    final Cursor[] contentsCurs = ContentProviderAccess.queryAllPaged(
            context.getContentResolver(),
            "contents",
            contentColumns,
            cond.toString(),
            contentOrder,
            signal);
    cond = null;

    CursorEntry[] entries = new CursorEntry[
        seriesCurs.length
        + contentsCurs.length];
    fillCursorHolders(entries, 0, seriesCurs, 5);
    fillCursorHolders(entries, seriesCurs.length, contentsCurs, 1);
    return buildItems(context, entries, NO_LIMIT,
            new ContentItem.TypeComparator(), signal);
}


    public static int updateAllDisplayFlags(
            final Context context, final CancelSignal signal)
                    throws SQLiteFullException, SQLiteException {
        if (null == context) {
            return 0;
        }
        final ContentValues values = new ContentValues();
        values.put(ContentsColumns.DISPLAY_FLAG, Integer.valueOf(1));
        return ContentProviderAccess.updateUri(
                context.getContentResolver(),
                ContentProviderUtils.APP_URI,
                "contents",
                values,
                null);
    }


    public static int countEntries(final Context context, final String name) {
        return countBookmarks(context, name, 1);
    }


    /**
     * ＤＢに登録されているすべてのコンテンツアイテムを取得する。
     * @param context
     * @return 全登録コンテンツアイテム
     */
    public static ContentItem[] getAllItems(final Context context) throws SQLiteFullException {
        return getAllContents(context, null);
    }


    private static void closeAll(final List<Cursor> cursors) {
        for (final Cursor cursor : cursors) {
            if (null != cursor) {
                cursor.close();
            }
        }
    }


    public static ContentItem[] getItemsByType(
            final Context context, final int type)
                    throws SQLiteFullException {
        return getItemsByMode(context, type, null);
    }


    public static ContentItem[] getAllContents(
            final Context context, final CancelSignal signal)
                    throws SQLiteFullException {
        if(null == context) {
            return null;
        }

        StringBuffer sb;

        sb = new StringBuffer();
        
        sb.append(ContentsColumns.TYPE);
        sb.append(" IN ");
        sb.append("(");
        sb.append(TYPE_LIST);
        sb.append(")");
        String selection = sb.toString();
        sb = null;
        String order = "ORDER BY " + ContentsColumns.DISPLAY_ORDER;
        final String[] columns = ContentItem.PROJECTION_TYPE_1;

        final Cursor[] curs = 
                ContentProviderAccess.queryAllPaged(
                        context.getContentResolver(),
                        "contents",
                        columns,
                        selection,
                        order,
                        signal);

        final CursorEntry[] entries = new CursorEntry[curs.length];
        fillCursorHolders(entries, 0, curs, 1);

        return buildItems(context, entries, NO_LIMIT,
                new ContentItem.TitleDescComparator(), signal);
    }


    private static void closeCursors(final Cursor[] cursors) {
        if (null != cursors) {
            for (int i = 0; i < cursors.length; i++) {
                final Cursor cursor = cursors[i];
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
    }


    public static ContentItem[] getItemsByMode(
            final Context context, final int mode, final CancelSignal signal)
                    throws SQLiteFullException {
        if (null == context) {
            return null;
        }

        String[] columns = null;
        switch (mode) {
        case 1:
            columns = ContentItem.getColumnNames(mode);
            break;
        default:
            return null;
        }

        StringBuffer sb = null;
        sb = new StringBuffer();
        sb.append(ContentsColumns.TYPE)
        .append("=").append(TYPE_FOUR);
        String selection = sb.toString();
        sb = null;

        sb = new StringBuffer();
        sb.append("ORDER BY ")
        .append(ContentsColumns.DISPLAY_ORDER)
        .append(" ASC");
        String order = sb.toString();
        sb = null;

        final Cursor[] curs = 
                ContentProviderAccess.queryAllPaged(
                        context.getContentResolver(),
                        "contents",
                        columns,
                        selection,
                        order,
                        signal);

        final CursorEntry[] entries = new CursorEntry[curs.length];
        fillCursorHolders(entries, 0, curs, mode);

        return buildItems(context, entries, NO_LIMIT,
                new ContentItem.TitleAscComparator(), signal);
    }


    /**
     * 指定されたコンテンツ名の登録アイテム数を返す。
     * @param context
     * @param name
     * @return 指定されたコンテンツ名の登録アイテム数
     */
    public static int countByName(
            final Context context, final String name) {
        if (null == context) {
            return 0;
        }
        if (null == name || 0 == name.length() || name.equals("")) {
            return 0;
        }

        int count = 0;

        StringBuffer sb = new StringBuffer();
        sb.append(ContentsColumns.CONTENT_NAME)
        .append(" = " + DatabaseUtils.sqlEscapeString(name))
        .append(" AND ")
        .append(ContentsColumns.FILE_PATH)
        .append(" IS NULL").append(" AND ")
        .append(buildStatusCondition(false))
        .append(buildAccessCondition(
                context, true, "mst_contents.", ContentsColumns.CONTENT_ID));
        final String selection = sb.toString();
        sb = null;

        final String[] columns = {
                "count()",
        };

        final Cursor[] curs = ContentProviderAccess.queryAll(
                context.getContentResolver(),
                "contents",
                columns,
                selection,
                null);

        int i = 0;
        for (; i < curs.length; i++) {
            final Cursor cur = curs[i];
            if (null != cur) {
                if (0 < cur.getCount()) {
                    cur.moveToFirst();
                    count += cur.getInt(0);
                }
                cur.close();
            }
        }

        return count;
    }


    private static void closeAllCursors(final Cursor[][] cursorss) {
        if (null != cursorss) {
            for (int i = 0; i < cursorss.length; i++) {
                final Cursor[] cursors = cursorss[i];
                if (null != cursors) {
                    closeCursors(cursors);
                }
            }
        }
    }


    public static ContentItem getItemByName(
            final Context context, final String name)
                    throws SQLiteFullException {
        return queryItemByName(context, name, null);
    }


    public static int countActive(final Context context) {
        return countWithLimit(context, TYPE_LIST);
    }


    public static HashMap<String, String> getUrlMap(final Context context) {
        HashMap<String, String> map = new HashMap<String, String>();
        final String[] columns = {
                ContentsColumns.CONTENT_ID,
                ContentsColumns.FILE_PATH,
        };
        String selection = ContentsColumns.FILE_PATH;
        selection += " like '%/contents/%'";
        final ContentResolver resolver = context.getContentResolver();
        final Cursor[] curs = ContentProviderAccess.queryUri(
                resolver, ContentProviderUtils.APP_URI,
                "contents", columns, selection, null);
        for (int i = 0; i < curs.length; i++) {
            final Cursor cur = curs[i];
            if (null == cur) {
                continue;
            }
            int dataCount = cur.getCount();
            cur.moveToFirst();
            for(int j = 0; j < dataCount; j++) {
                map.put(cur.getString(0), cur.getString(1));
                cur.moveToNext();
            }
            cur.close();
        }

        return map;
    }


    public static ContentItem queryItemByName(
            final Context context,
            final String name,
            final CancelSignal signal)
                    throws SQLiteFullException {
        if (null == context) {
            return null;
        }
        if (null == name || 0 == name.length() || name.equals("")) {
            return null;
        }

        ContentItem item = null;

        StringBuffer sb = new StringBuffer()
                .append(DatabaseUtils.sqlEscapeString(name))
                .append("=")
                .append(ContentsColumns.CONTENT_ID);
        final String selection = sb.toString();
        sb = null;

        final String[] columns = ContentItem.PROJECTION_TYPE_17;

        final ContentResolver resolver = context.getContentResolver();

        final Cursor[] curs = ContentProviderAccess.queryAllPaged(
                resolver, "contents",
                columns, selection, null, signal);

        final CursorEntry[] entries = new CursorEntry[curs.length];
        fillCursorHolders(entries, 0, curs, 17);

        final ContentItem[] items = buildItems(context, entries,
                NO_LIMIT, null, signal);
        if(items.length != 1) {
            return null;
        }

        item = items[0];

        return item;
    }


    public static int countVisible(
            final Context context, final String name) {
        if (null == context) {
            return 0;
        }
        if (null == name || 0 == name.length() || name.equals("")) {
            return 0;
        }

        int count = 0;

        StringBuffer sb = new StringBuffer();
        sb.append(ContentsColumns.CONTENT_NAME)
        .append(" = " + DatabaseUtils.sqlEscapeString(name))
        .append(" AND ")
        .append(ContentsColumns.READ_DATE)
        .append(" IS NULL").append(" AND ")
        .append(buildStatusCondition(false))
        .append(buildAccessCondition(
                context, true, "mst_contents.", ContentsColumns.CONTENT_ID));
        final String selection = sb.toString();
        sb = null;

        final String[] columns = {
                "count()",
        };

        final Cursor[] curs = ContentProviderAccess.queryAll(
                context.getContentResolver(),
                "contents",
                columns,
                selection,
                null);

        int i = 0;
        for (; i < curs.length; i++) {
            final Cursor cur = curs[i];
            if (null != cur) {
                if (0 < cur.getCount()) {
                    cur.moveToFirst();
                    count += cur.getInt(0);
                }
                cur.close();
            }
        }

        return count;
    }


    private static boolean copyFile(final String srcPath, final String destName) throws IOException {
        final FileChannel in = new FileInputStream(srcPath).getChannel();
        final String dest = ContentProviderUtils.resolveSdcardPath(destName);
        final FileChannel out = new FileOutputStream(dest).getChannel();

        if (null == in || null == out) {
            return false;
        }
        try {
            in.transferTo(0, in.size(), out);
        } finally {
            in.close();
            out.close();
        }
        return true;
    }


    private static String buildIdListWhere() {
        StringBuffer sb = new StringBuffer();
        sb.append("mst_contents.")
        .append(ContentsColumns.TYPE)
        .append(" IN ")
        .append("(")
        .append(TYPE_LIST)
        .append(")");

        return sb.toString();
    }


    private static int countWithLimit(
            final Context context, final String typeList) {
        if (null == context) {
            return 0;
        }

        final boolean isKanaSort =
                (new FontSettings(context)).isFilterEnabled();

        int count = 0;
        
        /** ＤＢからカテゴリ別のコンテンツアイテム数を取得する */
        final String[] columns = {
                "count()",
        };

        StringBuffer sb = new StringBuffer();
        
        sb.append(ContentsColumns.READ_DATE);
        sb.append(" IS NULL AND ");
        sb.append(ContentsColumns.TYPE);
        sb.append(" IN ");
        sb.append("(");
        sb.append(typeList);
        sb.append(")");
        
        if (isKanaSort) {
            sb.append(" AND ");
            sb.append(" not exists ");
            sb.append("( ");
            sb.append("select * from tbl_contents");
            sb.append(" where ");
            sb.append("mst_contents." + ContentsColumns.CONTENT_ID
                      + " = ");
            sb.append("tbl_contents."
                      + ContentsTagTable.COLUMN_CONTENTS_ID);
            sb.append(" AND ");
            sb.append("tbl_contents."
                      + ContentsTagTable.COLUMN_TAG_ID
                      + " = -1");
            sb.append(" AND ");
            sb.append("tbl_contents."
                      + ContentsTagTable.COLUMN_DELETE_FLAG
                      + " = 0");
            sb.append(" )");
        }
        
        final String selection = sb.toString();

        sb = null;
            
        sb = new StringBuffer();
        if (typeList.equals(8)) {
            sb.append(" LIMIT ");
            sb.append(QUERY_LIMIT);
        }
        final String orderLimit = sb.toString();
        sb = null;
            
        final ContentResolver resolver = context.getContentResolver();
        final Cursor[] curs = ContentProviderAccess.queryAll(
                resolver, "contents",
                columns, selection, orderLimit);

        int i = 0;
        for (; i < curs.length; i++) {
            final Cursor cur = curs[i];
            if (null != cur) {
                if (0 < cur.getCount()) {
                    cur.moveToFirst();
                    count += cur.getInt(0);
                }
                cur.close();
            }
        }
        
        return count;
    }


    public static boolean backupItem(
            final Context context, final String contentName)
                    throws SQLiteFullException, SQLiteException {
        boolean result = false;
        if (null == context) {
            return result;
        }
        if (null == contentName
                || 0 == contentName.length() || contentName.equals("")) {
            return result;
        }

        boolean markerMissing = false;
        try {
            ContentProviderUtils.checkSpace();
        } catch (SQLiteFullException se) {
            ContentProviderUtils.checkMarkerAndDelete();
            markerMissing = true;
        }

        StringBuffer sb = new StringBuffer();
        sb.append(ContentsColumns.CONTENT_ID)
        .append("=")
        .append(DatabaseUtils.sqlEscapeString(contentName));

        final int count = deleteMatching(context, sb, false, NO_LIMIT);
        sb = null;
        if (1 == count) {
            Uri uri = Uri.withAppendedPath(
                    ContentProviderUtils.MW_URI, "backup_database");
            ContentValues cv = new ContentValues();
            context.getContentResolver().insert(uri, cv);
            context.getContentResolver()
            .notifyChange(ContentProviderUtils.ALLSHELF_CHANGED_URI, null);
            result = true;
        }
        if (markerMissing) {
            ContentProviderUtils.createMarkerFile();
        }
        return result;
    }


    /**
     * 指定のステータスのコンテンツアイテムを取得する。
     * @param context
     * @param status
     * @return 指定されたステータスのコンテンツアイテム
     */
    public static ContentItem[] getItemsByStatus(
            final Context context, final int status)
                    throws SQLiteFullException {
        return getLimitedItems(context, status, null);
    }


    public static int countUnread(final Context context) {
        final ContentResolver resolver = context.getContentResolver();

        StringBuffer sb = new StringBuffer();
        sb.append(ContentsColumns.TYPE)
        .append("=").append(8);
        int where = sb.length();

        String[] columns = {
                "mst_contents." + ContentsColumns.CONTENT_ID,
                "mst_contents." + ContentsColumns.READ_DATE,
        };
        sb.setLength(where);
        final String selection = sb.toString();
        sb = null;

        sb = new StringBuffer();
        sb.append("ORDER BY ")
        .append(ContentsColumns.ACCESS_DATE)
        .append(" DESC")
        .append(" LIMIT ")
        .append(QUERY_LIMIT);
        final String order = sb.toString();
        sb = null;

        final Cursor[] curs = ContentProviderAccess.queryAll(resolver,
                "contents",
                columns,
                selection,
                order);

        final CursorEntry[] entries = new CursorEntry[curs.length];
        fillCursorHolders(entries, 0, curs, 0);

        int count = 0;

        for (int i = 0; i < entries.length;i++) {
            final Cursor cur = entries[i].cursor;
            if (null == cur) {
                continue;
            }
            int dataCount = 0;
            if (2 < i) {
                try {
                    ContentProviderAccess.checkMemory();
                } catch (OutOfMemoryError oe) {
                    cur.close();
                    continue;
                }
            }
            dataCount = cur.getCount();
            cur.moveToFirst();
            for (int j = 0; j < dataCount; j++) {
                if (cur.isNull(1)) {
                    count++;
                }
                cur.moveToNext();
            }
            cur.close();
        }

        return count;
    }


    private static int deleteMatching(
            final Context context,
            final StringBuffer sb,
            final boolean isContents,
            final int type)
                    throws SQLiteFullException, SQLiteException {
        Uri uri = ContentProviderUtils.APP_URI;
        if (!isContents) {
            uri = ContentProviderUtils.MW_URI;
            if (0 != sb.length()) {
                sb.append(" AND ");
            }
            sb.append(ContentsColumns.PROTECT_FLAG)
            .append(" != ")
            .append(1);
        }
        final String selection = sb.toString();
        final String[] columns = {
                ContentsColumns.CONTENT_ID,
                ContentsColumns.FILE_PATH,
                ContentsColumns.CONTENT_URL
        };

        final ContentResolver resolver = context.getContentResolver();

        final Cursor[] curs = ContentProviderAccess.queryBoth(
                resolver, "contents",
                columns, selection, null);

        int count = 0;
        if (2 != curs.length) {
            return count;
        }
        if (null != curs[0]) {
            count = deleteContentsInTransaction(
                    resolver, curs[0], uri, type);
            curs[0].close();
        }
        if (null != curs[1]) {
            count += deleteContentsInTransaction(
                    resolver, curs[1], ContentProviderUtils.PRE_URI, type);
            curs[1].close();
        }
        return count;
    }


    public static ContentItem[] getLimitedItems(
            final Context context,
            final int type,
            final CancelSignal signal)
                    throws SQLiteFullException {
        switch(type) {
        case 0:
        case 1:
            break;
        default:
            return null;
        }

        if (null == context) {
            return null;
        }

        final StringBuffer order = new StringBuffer();
        order.append("ORDER BY ");
        order.append(ContentsColumns.DISPLAY_ORDER);
        order.append(" DESC ");

        StringBuffer sb = new StringBuffer();
        sb.append(ContentsColumns.READ_DATE);
        sb.append(" IS NULL");
        sb.append(" AND ");
        sb.append(ContentsColumns.TYPE);
        sb.append(" IN ");

        final String[] columns = ContentItem.getColumnNames(type);
        int limit;

        if (0 == type) { 
            sb.append("(");
            sb.append(TYPE_LIST);
            sb.append(")");
            order.append(" LIMIT ");
            order.append(QUERY_LIMIT);
            limit = QUERY_LIMIT;
        } else {
            sb.append("(");
            sb.append(TYPE_LIST);
            sb.append(")");
            limit = NO_LIMIT;
        }

        sb.append(buildAccessCondition(
                context, true, "mst_contents.", ContentsColumns.CONTENT_ID));

        final String selection = sb.toString();

        final ContentResolver resolver = context.getContentResolver();

        final Cursor[] curs = ContentProviderAccess.queryAllPaged(
                resolver, "contents",
                columns, selection, order.toString(), signal);
        sb = null;

        final CursorEntry[] entries = new CursorEntry[curs.length];
        fillCursorHolders(entries, 0, curs, type);
        
        return buildItems(context, entries, limit,
                new ContentItem.TitleDescOrderComparator(), signal);
    }


    public static boolean hasName(
            final Context context, final String name) {
        if (null == context) {
            return false;
        }
        if (null == name || 0 == name.length() || name.equals("")) {
            return false;
        }

        final String[] columns = { ContentsColumns.DOWNLOAD_PATH };

        StringBuffer sb = new StringBuffer();
        sb.append(ContentsColumns.CONTENT_ID)
        .append("=")
        .append(DatabaseUtils.sqlEscapeString(name));
        final String selection = sb.toString();
        sb = null;

        final ContentResolver resolver = context.getContentResolver();

        final Cursor[] curs = ContentProviderAccess.queryUri(
                resolver, ContentProviderUtils.MW_URI,
                "contents", columns, selection, null);

        String path = null;

        int i = 0;
        for (; i < curs.length; i++) {
            final Cursor cur = curs[i];
            if (null != cur) {
                if (0 < cur.getCount()) {
                    cur.moveToFirst();
                    path = cur.getString(0);
                }
                cur.close();
            }
        }
        if (null == path || 0 == path.length()) {
            return false;
        } else {
            return true;
        }
    }
    // The desk and the settings call these under the names below; each runs the query above that
    // serves it.
    public static int updateFlagForAll(Context context) throws SQLiteFullException, SQLiteException {
        return setAllDisplayFlags(context);
    }

    public static boolean checkContents(Context context) throws SQLiteFullException, SQLiteException {
        return updateAllPending(context, null);
    }

    public static String findNewsTitle(Context context, String id) {
        return getNewspaperTitle(context, id);
    }

    public static boolean deleteAndBackup(Context context, String contentsId, CancelSignal signal)
            throws SQLiteFullException, SQLiteException {
        return removeContent(context, contentsId, signal);
    }

    public static ContentItem[] getAllBookmarks(Context context, int kind, CancelSignal signal) throws SQLiteFullException {
        return queryBookmarkGroups(context, kind, signal);
    }

    public static ContentItem[] getNewUnreadContents(Context context, int mode, CancelSignal signal) throws SQLiteFullException {
        return getLimitedItems(context, mode, signal);
    }

    public static ContentItem[] getRecommendContents(Context context, int kind, CancelSignal signal) throws SQLiteFullException {
        return getRecentContents(context, kind, signal);
    }

    public static ContentItem[] getRecentlyContents(Context context, int type, CancelSignal signal) throws SQLiteFullException {
        return getRecentItems(context, type, signal);
    }

    public static ContentItem[] getFavoriteContentsSorted(Context context, int pageSize, int kind, CancelSignal signal)
            throws SQLiteFullException {
        return queryContents(context, pageSize, kind, signal);
    }

    public static ContentItem[] getCategoryContents(Context context, int pageSize, int pageIndex, CancelSignal signal)
            throws SQLiteFullException {
        return getContentsList(context, pageSize, pageIndex, signal);
    }

    public static ContentItem[] getFavoriteContents(Context context, int kind, CancelSignal signal) throws SQLiteFullException {
        return queryByTag(context, TagTable.SYSTEM_TAG_ID_0, signal);
    }

    public static boolean delete(Context context, String contentsId) throws SQLiteFullException, SQLiteException {
        return backupItem(context, contentsId);
    }

    public static int countSeriesContents(Context context, String key, boolean typeFourOnly, CancelSignal signal)
            throws SQLiteFullException {
        return countContents(context, key, typeFourOnly, signal);
    }

    /**
     * 著者IDに属するコンテンツ数を取得する (キーは findContentsType4 と同じ GROUP_KEY)。
     * @return コンテンツ数。引数が不正な場合は-1
     */
    public static int countAuthorContents(Context context, String authorId, CancelSignal signal)
            throws SQLiteFullException {
        if (context == null || authorId == null || authorId.length() == 0) {
            return -1;
        }
        String[] projection = { "count(mst_contents." + ContentsColumns.ID + ")" };
        String selection = "mst_contents." + ContentsColumns.GROUP_KEY + "=?"
                + " AND mst_contents." + ContentsColumns.TYPE + " IN (" + typeList + ")"
                + buildAccessCondition(context, true, "mst_contents.", ContentsColumns.ID);
        Uri[] uris = { ContentProviderUtils.APP_URI, ContentProviderUtils.PRE_URI };
        int count = 0;
        for (int i = 0; i < uris.length; i++) {
            if (signal != null && signal.isCancelled()) {
                break;
            }
            Cursor cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(uris[i], "contents"), projection, selection,
                    new String[] { authorId }, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    count += cursor.getInt(0);
                }
                cursor.close();
            }
        }
        return count;
    }
}
