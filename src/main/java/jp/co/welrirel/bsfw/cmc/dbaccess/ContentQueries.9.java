package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.ContentsTagTable;
import jp.co.welrirel.bsfw.cmc.provider.SeriesTable;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;

public class ContentQueries {

    public static int RETENTION_LIMIT;
    public static int PAGE_SIZE;
    public static int PAGE_SIZE_PLUS;
    private static int QUERY_LIMIT;
    public static int FLAG_ACTIVE;
    public static int MAX_DAYS;
    public static int TIMEOUT_MS;

    private static final String OTAMESHI_NAME = "OTAMESHI";
    public final static int NO_LIMIT = -1;
    public final static int FLAG_ON = 1;

    private static final String SPACE = " ";
    private static final int KIND_PDF = 3;
    private static final int TYPE_FOUR = 4;
    private static final int CATEGORY_TYPE_CODE = 5;

    private static final Uri BASE_URI;
    /** 一覧対象のコンテンツ種別 (カンマ区切り) */
    private static final String TYPE_LIST;
    private static final String FILTER_CONDITION;
    private static final String JOIN_CONDITION;

    /**
     * Pairs a cursor with the column-set mode used to read its rows when items are built.
     */
    static class CursorEntry {
        int index;
        Cursor cursor;
        CursorEntry(int index, Cursor cursor) {
            this.index = index;
            this.cursor = cursor;
        }
    }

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
        .append(ContentsColumns.SORT_KEY)
        .append(" ASC");
        final String order = sb.toString();
        sb = null;

        final String[] columns = ContentItem.getColumnNames(1);

        // A NULL display flag counts as shown, along with any non-zero value.
        sb = new StringBuffer()
        .append("( ")
        .append(ContentsColumns.DISPLAY_FLAG)
        .append(" != 0 ")
        .append(" OR ")
        .append(ContentsColumns.DISPLAY_FLAG)
        .append(" IS NULL")
        .append(") ");
        
        // Besides the display-flag test, rows must have state flag 0 and a type other than 8.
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

    // The filter setting chooses which sort-name column is read for series rows; the series query
    // itself is always ordered by kana.
    final boolean status = (new FontSettings(context)).isFilterEnabled();

    final String seriesIdCol   = SeriesTable.SERIES_ID;
    final String seriesNameCol = SeriesTable.NAME;
    final String seriesKanaCol = SeriesTable.KANA;
    String seriesSortNameCol;
    if (status) {
        seriesSortNameCol = ContentItem.SERIES_SORT_NAME_FILTERED;
    } else {
        seriesSortNameCol = ContentItem.SERIES_SORT_NAME;
    }
    final String seriesCountCol = ContentItem.SERIES_COUNT;
    final String seriesLimitCol = ContentItem.SERIES_LIMIT;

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

    // Only contents not attached to a series are listed here, so contents inside a series are not
    // shown again next to their series row.
    StringBuffer cond = new StringBuffer()
    .append(ContentsColumns.SERIES_ID).append(" IS NULL ")
    .append("AND ")
    .append(ContentsColumns.TYPE).append(" IN ")
    .append("(")
    .append(TYPE_LIST)
    .append(")");
    final String contentOrder = "ORDER BY " + ContentsColumns.SORT_TITLE;
    final String[] contentColumns = ContentItem.LIST_COLUMNS;
    final Cursor[] contentsCurs = ContentProviderAccess.queryAllPaged(
            context.getContentResolver(),
            "contents",
            contentColumns,
            cond.toString(),
            contentOrder,
            signal);
    cond = null;

    // Series cursors fill the first slots with mode 5 and content cursors follow with mode 1; the
    // offset for the content cursors must equal seriesCurs.length or entries would overlap.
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
        // Every contents row is set to display flag 1; the null selection applies the update to
        // all rows.
        values.put(ContentsColumns.DISPLAY_FLAG, Integer.valueOf(1));
        return ContentProviderAccess.update(
                context.getContentResolver(),
                ContentProviderUtils.CONTENTS_URI,
                "contents",
                values,
                null);
    }

    public static int countEntries(final Context context, final String name) {
        return countEntriesOfMode(context, name, 1);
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
        final String[] columns = ContentItem.LIST_COLUMNS;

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
            // Null arrays and null slots are skipped, so partly filled results from the paged
            // queries can be passed in.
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
        // Null or empty names count zero without querying; the two emptiness checks test the same
        // thing.
        if (null == name || 0 == name.length() || name.equals("")) {
            return 0;
        }

        int count = 0;

        StringBuffer sb = new StringBuffer();
        // Counts entries with this name that have no file path, meet the status condition and meet
        // the access condition.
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
                // Each cursor may hold one count() row; the counts from every cursor returned by
                // queryAll are added together.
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
                ContentsColumns.CONTENT_URL,
        };
        String selection = ContentsColumns.CONTENT_URL;
        selection += " like '%/contents/%'";
        final ContentResolver resolver = context.getContentResolver();
        final Cursor[] curs = ContentProviderAccess.queryUri(
                resolver, ContentProviderUtils.CONTENTS_URI,
                "contents", columns, selection, null);
        for (int i = 0; i < curs.length; i++) {
            final Cursor cur = curs[i];
            if (null == cur) {
                continue;
            }
            int dataCount = cur.getCount();
            // Rows are walked by getCount rather than by the moveToNext result; a duplicate
            // content id keeps the last URL read.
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

        // The escaped name sits on the left of the comparison, so the query matches rows whose
        // CONTENT_ID equals the given name.
        StringBuffer sb = new StringBuffer()
                .append(DatabaseUtils.sqlEscapeString(name))
                .append("=")
                .append(ContentsColumns.CONTENT_ID);
        final String selection = sb.toString();
        sb = null;

        final String[] columns = ContentItem.DETAIL_COLUMNS;

        final ContentResolver resolver = context.getContentResolver();

        final Cursor[] curs = ContentProviderAccess.queryAllPaged(
                resolver, "contents",
                columns, selection, null, signal);

        final CursorEntry[] entries = new CursorEntry[curs.length];
        // Detail lookups are built with mode 17, which pairs with DETAIL_COLUMNS selected above.
        fillCursorHolders(entries, 0, curs, 17);

        final ContentItem[] items = buildItems(context, entries,
                NO_LIMIT, null, signal);
        // Null is returned unless exactly one item was built, so a missing id and a duplicated id
        // are treated the same.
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
        // Same as countByName, except that the filter is an unread date instead of a missing file
        // path.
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
        // Both streams open before the null check, so an open failure throws IOException and the
        // check cannot catch it.
        final FileChannel in = new FileInputStream(srcPath).getChannel();
        final String dest = ContentProviderUtils.getDestinationPath(destName);
        final FileChannel out = new FileOutputStream(dest).getChannel();

        if (null == in || null == out) {
            return false;
        }
        try {
            // The whole source, from offset 0 to its size, is transferred in one call; both
            // channels are closed in the finally block even if the transfer fails.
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
        
        // With the filter enabled, contents that carry tag -1 with status 0 in tbl_contents are
        // left out of the count.
        if (isKanaSort) {
            sb.append(" AND ");
            sb.append(" not exists ");
            sb.append("( ");
            sb.append("select * from tbl_contents");
            sb.append(" where ");
            sb.append("mst_contents." + ContentsColumns.CONTENT_ID
                      + " = ");
            sb.append("tbl_contents."
                      + ContentsTagTable.CONTENT_ID);
            sb.append(" AND ");
            sb.append("tbl_contents."
                      + ContentsTagTable.TAG_ID
                      + " = -1");
            sb.append(" AND ");
            sb.append("tbl_contents."
                      + ContentsTagTable.STATUS
                      + " = 0");
            sb.append(" )");
        }
        
        final String selection = sb.toString();

        sb = null;
            
        sb = new StringBuffer();
        // typeList is a String, and equals(8) compares it with a boxed Integer, so this branch
        // never runs and the count query gets an empty order/limit string.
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

        // When checkSpace throws SQLiteFullException, the marker file is checked and deleted so
        // the backup can proceed, and it is recreated after the backup whether or not one was
        // made.
        boolean markerMissing = false;
        try {
            ContentProviderUtils.checkSpace();
        } catch (SQLiteFullException se) {
            ContentProviderUtils.checkMarkerAndDelete();
            markerMissing = true;
        }

        // The content name is quoted with sqlEscapeString before it goes into the SQL text, so
        // quotes in the name cannot end the literal.
        StringBuffer sb = new StringBuffer();
        sb.append(ContentsColumns.CONTENT_ID)
        .append("=")
        .append(DatabaseUtils.sqlEscapeString(contentName));

        final int count = countMatching(context, sb, false, NO_LIMIT);
        sb = null;
        // The backup insert and change notification run only when exactly one row matched the
        // content id; zero or several matches return false.
        if (1 == count) {
            Uri uri = Uri.withAppendedPath(
                    ContentProviderUtils.DB_URI, "backup_database");
            ContentValues cv = new ContentValues();
            context.getContentResolver().insert(uri, cv);
            context.getContentResolver()
            .notifyChange(ContentProviderUtils.NOTIFY_URI, null);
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
        // Truncates the buffer back to the length taken just after the type condition; nothing was
        // appended since, so the selection stays "TYPE=8".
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
                // Cursors after the third are read only while checkMemory passes; on
                // OutOfMemoryError that cursor is closed and skipped, so the count covers only the
                // cursors that passed the check.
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
                // A row counts as unread when its second requested column, the read date, is NULL.
                if (cur.isNull(1)) {
                    count++;
                }
                cur.moveToNext();
            }
            cur.close();
        }

        return count;
    }

    private static int countMatching(
            final Context context,
            final StringBuffer sb,
            final boolean isContents,
            final int type)
                    throws SQLiteFullException, SQLiteException {
        Uri uri = ContentProviderUtils.CONTENTS_URI;
        // For the DB URI the caller's condition is extended in place with "PROTECT_FLAG != 1", so
        // the caller's StringBuffer is changed by this call.
        if (!isContents) {
            uri = ContentProviderUtils.DB_URI;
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
        // queryBoth is expected to return exactly two cursors, the main one first and the
        // sub-contents one second; any other length counts zero rows and no cursor is closed here.
        if (2 != curs.length) {
            return count;
        }
        if (null != curs[0]) {
            // Rows from the first cursor are deleted against the main URI chosen above and rows
            // from the second against SUB_CONTENTS_URI; the result is the sum of both.
            count = deleteContentsInTransaction(
                    resolver, curs[0], uri, type);
            curs[0].close();
        }
        if (null != curs[1]) {
            count += deleteContentsInTransaction(
                    resolver, curs[1], ContentProviderUtils.SUB_CONTENTS_URI, type);
            curs[1].close();
        }
        return count;
    }

    public static ContentItem[] getLimitedItems(
            final Context context,
            final int type,
            final CancelSignal signal)
                    throws SQLiteFullException {
        // Only types 0 and 1 are accepted; any other value returns null before the context is
        // checked.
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

        // Type 0 caps the query with LIMIT QUERY_LIMIT and passes the same cap to buildItems; type
        // 1 fetches every matching row.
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

        // The access condition is appended directly after the closing parenthesis of the IN list,
        // so its returned text must begin with its own joining keyword.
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
                resolver, ContentProviderUtils.DB_URI,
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
        // True only when a non-empty download path was found; when several cursors return rows,
        // the last one read decides.
        if (null == path || 0 == path.length()) {
            return false;
        } else {
            return true;
        }
    }
}
