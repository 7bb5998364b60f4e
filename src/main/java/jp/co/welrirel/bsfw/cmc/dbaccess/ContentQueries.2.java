package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteFullException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import app.log.Logger;

public class ContentQueries {
    private static final String LOG_TAG;

    private static final String OTAMESHI_NAME = "OTAMESHI";
    private static final String ORDER_COLUMN;
    private static final String TAG_COLUMN2;
    private static final int TYPE_FOUR = 4;
    public static final int MODE_AUTHOR = 2;
    public static final int MODE_SERIES = 3;
    public static final int MODE_ALL = 4;
    public static final int FLAG_ON = 1;
    public static int TIMEOUT_MS;
    public static final int NO_LIMIT = -1;
    private static int QUERY_LIMIT;
    private static final int CATEGORY_TYPE_CODE = 5;
    public static int limits[];
    private static final String typeList;


    /**
     * Returns two groups of cursors, or null if cancelled. [0] holds one MatrixCursor with the
     * rows of series that have a single member. [1] holds one cursor per source for every series
     * with two or more members. The caller owns every returned cursor and must close them.
     */
    private static Cursor[][] queryLatestContents(Context context, int count, CancelSignal signal) {
        String createColumns[] = ContentItem.getColumnNames(count);
        String queryColumns[] = new String[createColumns.length + 1];
        for (int i = 0; i < createColumns.length; i++) {
            if (createColumns[i].equals("mst_contents." + ContentsColumns.UPDATED_DATE)) {
                // MAX over the update date, aliased pdate, gives each series group the date of its
                // newest member, so "ORDER BY pdate DESC" lists series by their latest change.
                queryColumns[i] = "MAX(" + createColumns[i] + ") AS pdate";
            } else {
                queryColumns[i] = createColumns[i];
            }
        }
        // idc counts members per series. A count of 1 means the grouped row already is that single
        // item; larger counts need a second lookup for the representative row.
        queryColumns[createColumns.length] = "COUNT(" + ContentsColumns.CONTENT_ID + ") AS idc";
        String whereClause = ContentsColumns.DELETED_FLAG + " IS NULL" +
                " AND " +
                ContentsColumns.SERIES_KEY + " IS NOT NULL " +
                buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENT_ID) +
                " AND " +
                buildIdListWhere();
        StringBuffer orderBuilder = new StringBuffer();
        orderBuilder.append(" GROUP BY ");
        orderBuilder.append(ContentsColumns.SERIES_KEY);
        orderBuilder.append(" ORDER BY pdate DESC");
        // A count of 0 caps the grouped query at QUERY_LIMIT series. Any other count leaves the
        // group query unlimited.
        if (count == 0) {
            orderBuilder.append(" LIMIT ");
            orderBuilder.append(QUERY_LIMIT);
        }
        Cursor groupCursors[] = ContentProviderAccess.queryAllPaged(context.getContentResolver(), "contents", queryColumns, whereClause, orderBuilder.toString(), signal);
        if (signal != null && signal.isCancelled()) {
            closeCursors(groupCursors);
            return null;
        }
        MatrixCursor resultCursor = new MatrixCursor(queryColumns);
        List<Cursor> itemCursors        = new ArrayList<>();
        for (int i = 0; i < groupCursors.length; i++) {
            Cursor cursor = groupCursors[i];
            if (cursor != null) {
                int rowCount = cursor.getCount();
                cursor.moveToFirst();
                for (int j = 0; j < rowCount; j++) {
                    int idc = -1;
                    // A null idc stays -1, so no row is produced for that group.
                    if (!cursor.isNull(cursor.getColumnIndex("idc"))) {
                        idc = cursor.getInt(cursor.getColumnIndex("idc"));
                    }
                    if (idc >= 1) {
                        if (idc == 1) {
                            // A one-member series is copied as is into the shared MatrixCursor.
                            copyBasicRow(cursor, resultCursor);
                            cursor.moveToNext();

                        } else {
                            String seriesKey = cursor.getString(cursor.getColumnIndex(ContentItem.GROUP_VALUE_COLUMN));
                            String updatedDate = cursor.getString(cursor.getColumnIndex("pdate"));
                            if (seriesKey != null && seriesKey.length() != 0 && updatedDate != null && updatedDate.length() != 0) {
                                // Single quotes are doubled so the key stays inside the SQL string
                                // literal. For example, O'Neil becomes O''Neil.
                                String escapedKey = seriesKey.replace("'", "''");
                                String seriesWhere = ContentsColumns.DELETED_FLAG + " IS NULL" +
                                        " AND " +
                                        ContentsColumns.SERIES_KEY + " IS NOT NULL AND " +
                                        ContentsColumns.SERIES_KEY + " = '" + escapedKey + "' AND " +
                                        ContentsColumns.UPDATED_DATE + " = '" + updatedDate.replace("'", "''") + "'" +
                                        buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENT_ID) +
                                        " AND " +
                                        buildIdListWhere();
                                String seriesColumns[] = new String[ContentItem.PRIMARY_COLUMNS.length];
                                for (int k = 0; k < ContentItem.PRIMARY_COLUMNS.length; k++) {
                                    if (ContentItem.PRIMARY_COLUMNS[k].equals(ContentsColumns.AUTHOR_NAME)) {
                                        // The author column is replaced by a scalar subquery over
                                        // the whole series. SQLite uses the first row of a scalar
                                        // subquery, so this yields the author name that sorts
                                        // highest in the series, not the representative row's own
                                        // author.
                                        seriesColumns[k] = "( SELECT " + ContentItem.PRIMARY_COLUMNS[k] + " FROM mst_contents WHERE mst_contents." + ContentsColumns.SERIES_KEY + "='" + escapedKey + "' ORDER BY " + ContentItem.PRIMARY_COLUMNS[k] + " DESC) AS " + ContentsColumns.AUTHOR_NAME;
                                    } else {
                                        seriesColumns[k] = ContentItem.PRIMARY_COLUMNS[k];
                                    }
                                }
                                // "LIMIT 1" goes in the order slot, so each returned cursor holds
                                // at most one row per series.
                                Cursor seriesCursors[] = ContentProviderAccess.queryPrimary(context.getContentResolver(), "contents", seriesColumns, seriesWhere, "LIMIT 1");
                                // On cancellation everything gathered so far is closed, because
                                // the caller receives null and cannot release these cursors.
                                if (signal != null && signal.isCancelled()) {
                                    resultCursor.close();
                                    closeAll(itemCursors);
                                    closeCursors(groupCursors);
                                    closeCursors(seriesCursors);
                                    return null;
                                }
                                for (int k = 0; k < seriesCursors.length; k++) {
                                    itemCursors.add(seriesCursors[k]);
                                }
                                cursor.moveToNext();
                            }
                        }
                    }
                }
                // The group cursor is closed once its rows are consumed. Only resultCursor and the
                // series cursors outlive this method.
                cursor.close();

            }
        }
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
     * Merges the rows of all entry cursors into ContentItems, sorts them, then keeps the first
     * count; a count of 0 or less means no limit. Every non-null cursor is closed here, including
     * skipped ones. The estimate is an upper bound, and the array is shrunk to the filled size.
     * For example, cursors of 3 and 5 rows give 8 slots. If 2 items are filtered out, the array
     * shrinks to 6, and a count of 4 returns the first 4 after sorting.
     */
    private static ContentItem[] buildItems(Context context, CursorEntry entries[], int count, Comparator<ContentItem> comparator, CancelSignal signal) {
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
                // After cancellation the remaining cursors are still closed but contribute no
                // items, so a partial result is returned.
                if (signal != null && signal.isCancelled()) {
                    cursor.close();
                    continue;
                }
                // The memory check starts only from the fourth cursor. If memory runs short, that
                // cursor's rows are dropped and the cursor is closed.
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
                        // With font settings enabled, only items whose filter state is 0 are kept;
                        // otherwise every row becomes an item.
                        if (item.getFilterState() == 0) {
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
        if (count > 0 && items.length > count) {
            ContentItem aux[] = new ContentItem[count];
            System.arraycopy(items, 0, aux, 0, count);
            items = aux;
        }
        return items;
    }

    /**
     * Same merge as buildItems, but returns a window of count items starting at offset after
     * sorting. For example, with 10 items, offset 4 and count 3, the result is items 4 to 6. With
     * count 10, only the 6 remaining items come back. A count of 0 or less returns all items and
     * ignores offset.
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
                        if (item.getFilterState() == 0) {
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
        return items;
    }

    /**
     * Same as buildItems without the font-settings filter: every row becomes an item.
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

    public static ContentItem[] getBookmarkedItems(Context context, int count) throws SQLiteFullException {
        return loadBookmarkedItems(context, count, null);
    }

    /**
     * Accepts only count 1 and returns null for any other count or a null context.
     */
    public static ContentItem[] loadBookmarkedItems(Context context, int count, CancelSignal signal) throws SQLiteFullException {
        if (context == null) {
            return null;
        }
        if (count != 1) {
            return null;
        }
        String columns[] = ContentItem.getColumnNames(count);
        // Bookmarks of kind 4 are excluded, and the join ties each bookmark to its content row.
        String whereClause = "all_bookmark_info." + BookmarkInfoTable.COLUMN_KIND + " != " + 4 +
                " AND " +
                "mst_contents." + ContentsColumns.CONTENT_ID + "=" + "all_bookmark_info." + BookmarkInfoTable.COLUMN_CONTENTS_ID +
                " AND " +
                "mst_contents." + ContentsColumns.CATEGORY_TYPE + " IN (" + typeList + ")";

        // Grouping by content ID yields one row per content even when it has several bookmarks.
        String groupOrder = "GROUP BY " + "mst_contents." + ContentsColumns.CONTENT_ID + " ORDER BY " + "mst_contents." + ContentsColumns.TITLE_KEY;
        Cursor cursors[] = ContentProviderAccess.queryAllPaged(context.getContentResolver(), "contents,bookmarkinfo", columns, whereClause, groupOrder, signal);
        CursorEntry entries[] = new CursorEntry[cursors.length];
        fillCursorHolders(entries, 0, cursors, count);
        // A limit of -1 returns every bookmarked item, ordered by the type comparator.
        return buildItems(context, entries, -1, new ContentItem.TypeComparator(), signal);
    }

    /**
     * Rebases a path onto the current external storage directory by keeping everything from "/SND"
     * on. For example, "/mnt/x/SND/a" becomes "<external dir>/SND/a". The check is > 0, so a path
     * that begins with "/SND", or one without it, is returned unchanged.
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
     * Returns one row per content ID. The first row seen wins, so the ORDER BY decides which
     * duplicate is kept. Rows with a null order flag sort last.
     */
    private static Cursor[] queryDistinctContents(Context context, int count, CancelSignal signal) {
        String decodeColumns[] = ContentItem.getColumnNames(15);
        String whereClause = buildAccessCondition(context, false, "mst_contents.", ContentsColumns.CONTENT_ID) + " AND " + buildStatusCondition(true);
        String orderClause = " ORDER BY " + "mst_contents." + ContentsColumns.ORDER_FLAG + " IS NULL" + ", " + "mst_contents." + ContentsColumns.ORDER_FLAG + ", " + "mst_contents." + ContentsColumns.PARENT_ID + ", " + "mst_contents." + ContentsColumns.TITLE_KEY + ", " + "mst_contents." + ContentsColumns.CONTENT_ID;
        Cursor rawCursors[] = ContentProviderAccess.queryAllPaged(context.getContentResolver(), "contents", decodeColumns, whereClause, orderClause, signal);
        if (signal != null && signal.isCancelled()) {
            closeCursors(rawCursors);
            return null;
        }
        Cursor results[] = new Cursor[1];
        HashMap<String, Object[]> seen = new HashMap<>();
        // On any exception the error is logged and results[0] may stay null, so callers must
        // handle a null cursor inside the array.
        try {
            for (int i = 0; i < rawCursors.length; i++) {
                Cursor cursor = rawCursors[i];
                if (cursor != null) {
                    int rows = cursor.getCount();
                    cursor.moveToFirst();
                    for (int j = 0; j < rows; j++) {
                        String contentId = cursor.getString(cursor.getColumnIndex(ContentItem.CONTENT_ID_COLUMN));
                        if (!seen.containsKey(contentId)) {
                            seen.put(contentId, readRowValues(cursor, decodeColumns));
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();

                }
            }
            // The HashMap loses the query order, so the rows in this cursor are in no defined
            // order.
            results[0] = buildMatrixCursor(seen, decodeColumns);

        } catch (Exception e) {
            Logger.logError(LOG_TAG, "" + e);
        }
        return results;
    }

    /**
     * true selects the ORDER_COLUMN category list, false the TAG_COLUMN2 list.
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

    private static String getMimeTypePath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/MIMETYPE";
    }

    private static String getOtameshiPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/OTAMESHI";
    }

    private static String buildOwnershipCondition() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("mst_contents.");
        buffer.append(ContentsColumns.CATEGORY_TYPE);
        buffer.append(" IN (");
        buffer.append(typeList);
        buffer.append(")");
        return buffer.toString();
    }

    private static Cursor[] queryItemsByFolder(Context context, int count, String parentId, CancelSignal signal) {
        String decodeColumns[] = ContentItem.getColumnNames(14);
        StringBuffer whereBuffer = new StringBuffer();
        whereBuffer.append(ContentsColumns.PARENT_ID);
        // A null parentId selects top-level items with no parent.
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
        // "IS NULL" evaluates to 0 for series members, so items that belong to a series sort
        // before standalone ones.
        orderBuffer.append(ContentsColumns.SERIES_KEY + " IS NULL , ");
        orderBuffer.append(ContentsColumns.SORT_INDEX + " ASC , ");
        orderBuffer.append(ContentsColumns.SORT_KEY + " ASC , ");
        orderBuffer.append(ContentsColumns.TITLE_KEY + " ASC ");
        if (count > 0) {
            // limits[4] is used as the row offset and count as the page size.
            orderBuffer.append(" LIMIT " + limits[4] + ", " + count);
        }
        return ContentProviderAccess.queryAllPaged(context.getContentResolver(), "contents", decodeColumns, whereBuffer.toString(), orderBuffer.toString(), signal);
    }

    public static ContentItem[] getItems(Context context, int count) throws SQLiteFullException {
        return loadItems(context, count, null);
    }

    /**
     * Reads the fixed first 25 columns by position, so decodeColumns must match that layout and
     * have at least 25 entries. Columns 7, 17 and 18 stay null when the database value is null;
     * columns 6, 22 and 23 are read as ints.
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
        return values;
    }

    /**
     * Same layout as readRowValues, plus string columns 25 and 26, so it needs at least 27
     * columns.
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
        values[25] = cursor.getString(25);
        values[26] = cursor.getString(26);
        return values;
    }

    /**
     * Rows are added in HashMap iteration order, so the cursor's row order is not defined.
     */
    private static MatrixCursor buildMatrixCursor(HashMap<String, Object[]> rows, String decodeColumns[]) {
        MatrixCursor cursor = new MatrixCursor(decodeColumns);
        for (Map.Entry<String, Object[]> entry : rows.entrySet()) {
            cursor.addRow(entry.getValue());
        }
        return cursor;
    }



    /**
     * Pairs a cursor with the index passed to ContentItem for every row read from it. A null
     * cursor is skipped by the build methods.
     */
    static class CursorEntry {
        int index;
        Cursor cursor;

        CursorEntry(int index, Cursor cursor) {
            this.index = index;
            this.cursor = cursor;
        }
    }

}
