package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import java.util.Comparator;

import jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.ContentsTagTable;
import jp.co.welrirel.bsfw.cmc.provider.SubscriptTable;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class ContentQueries {

    /** Single space. */
    private static final String SPACE = " ";
    /** Bookmark joined tables string. */
    private static final String BOOKMARK_JOIN_TABLES = "contents,bookmarkinfo";
    /** The flag on. */
    public static final int FLAG_ON = 1;
    /** Size of a page. */
    public static int PAGE_SIZE;

    private static final int MAX_LIST_SIZE = 200;

    private static final String LOG_TAG;

    private static final String CONTENT_TYPE_FILTER = "4,8";

    private static final String SERIES_NAME_WHERE;

    private static final String BOOKMARK_COLUMN;

    private static final String TAG_COLUMN;

    private static final String FLAG_COLUMN;

    private static final String[] DEFAULT_PROJECTION;
    private static final String[] BOOKMARK_PROJECTION;

    private static final String CONTENTS_TABLE2;

    private static final int TYPE_TWO = 2;
    private static final int TYPE_FOUR = 4;

    private static final Uri contentsUri;
    private static final String FILTER_TYPE_CODES;

    private static final String typeList;
    /**
     * Utility class to hold the id for internal queries.
     */
    static class CursorEntry {

        /**
         * Instantiates a new cursor entry.
         * 
         * @param id
         *            the id
         * @param _cursor
         *            the _cursor
         */
        CursorEntry(final int id, final Cursor _cursor) {
            this.index = id;
            this.cursor = _cursor;
        }

        /** The index. */
        int index;

        /** The cursor. */
        Cursor cursor;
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

        // A null id, an empty id and a negative type all return null without running a query.
        if (parentId.length() == 0 || parentId.equals("")) {
            return null;
        }

        final StringBuffer wherePhrase = new StringBuffer();

        wherePhrase.append(ContentsColumns.CONTENT_TYPE)
        .append("='")
        .append(contentType).append("'").append(" AND ");
        
        // The series is looked up from the parent's row, so every content of the given type in the
        // same series is matched. Quotes in the id are doubled to keep the SQL literal intact.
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
                ContentItem.CONTENT_PROJECTION, wherePhrase.toString(),
                orderPhrase, cancel);

        // Level 7 is the column set passed to fillCursorHolders for these cursors.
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

        // Free space is checked before the argument checks, so a full disk raises an exception
        // even when the arguments are invalid.
        ContentProviderUtils.checkSpace();

        if (context == null) {
            return false;
        }

        if (contentsId == null) {
            return false;
        }

        final Uri[] urls = buildContentUris(context, contentsId);
        // Both the update URI and the provider URI must be present. With any other result the
        // method returns false without writing.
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
        // Observers are notified only when exactly one row was stamped.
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

        final String contentsId = content.getContentsId();
        if (contentsId == null) {
            return false;
        }

        if (contentsId.length() == 0 || contentsId.equals("")) {
            return false;
        }

        // The returned value becomes the item's show order, so any negative result must be
        // rejected before it is stored.
        final int rowid = upsertContentTag(context, contentsId);
        if (rowid < 0) {
            return false;
        }

        content.setShowOrder(rowid);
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

        // The literal is placed on the left side of the comparison. Doubling the quotes keeps an
        // id that contains a quote from ending the literal early.
        wherePhrase.append("'").append(contentsId.replace("'", "''")).append("'=")
                .append(ContentsColumns.CONTENTS_ID);

        // Query for contents.
        final Cursor[] cursors = ContentProviderAccess.queryAllPaged(
                context.getContentResolver(), "contents",
                ContentItem.CONTENT_PROJECTION, wherePhrase.toString(), null,
                cancel);

        final CursorEntry[] cursorEntries = new CursorEntry[cursors.length];
        fillCursorHolders(cursorEntries, 0, cursors, 2);

        // Build the items.
        final ContentItem[] items = buildItems(context, cursorEntries, -1, null,
                cancel);

        // No match returns null, and so do several matches across the paged cursors.
        if (items.length == 1) {
            return items[0];
        }

        return null;
    }

    /**
     * The sort keys are 0, 1, 2 and 4, and any other value falls back to display order descending.
     * Only key 2 uses the descending flag. Each branch ends on the contents id so the order stays
     * stable when the earlier columns tie.
     */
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
	    		orderbyStore.append(ContentsColumns.SORT_KEY + ", ");
	    		orderbyStore.append(ContentsColumns.CONTENTS_ID);
    		} else {
	    		orderbyStore.append(ContentsColumns.SORT_KEY_DESC + ", ");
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
        final String contentsId = commonTag(contents);
        if (contentsId == null) {
            return false;
        }

        // Set
        final int rowid = upsertContentTag(context, contentsId);
        if (rowid < 0) {
            return false;
        }
        // Every item gets the same show order, because only one tag row is written for the shared
        // id.
        for (int i = 0; i < contents.length; i++) {
            contents[i].setShowOrder(rowid);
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

        final String contentsId = target.getContentsId();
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

    /**
     * This upserts the tag 0 row for the content and returns the new show order, or -1 when no
     * write was needed or an error occurred. A SQLiteFullException is rethrown, and any other
     * exception is logged and mapped to -1. When the URIs cannot be built, the method returns 0,
     * and callers treat that value as success.
     */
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
            int checkCount = 0; // 0: flag off, 1: flag on, 2: no row or other value
            { // ContentProvider query
                final String[] columns = new String[] { ContentsTagTable.DELETE_FLAG
                };
                final StringBuffer buffer = new StringBuffer();
                buffer.append(ContentsTagTable.TAG_ID);
                buffer.append("=");
                buffer.append("0"); // TAGID
                buffer.append(" AND ");
                buffer.append(ContentsTagTable.CONTENTS_ID);
                buffer.append("='");
                buffer.append(contentsId.replace("'", "''"));
                buffer.append("'");
                final Cursor tmp9Mkbm = resolver.query(providerUrl, columns,
                        buffer.toString(), null, null);
                if (tmp9Mkbm != null) {
                    if (tmp9Mkbm.getCount() <= 0) {
                        checkCount = 2;
                    } else {
                        tmp9Mkbm.moveToFirst();
                        final int result = tmp9Mkbm.getInt(0);
                        if (result == 0) {
                            checkCount = 0;
                        } else if (result == 1) {
                            checkCount = 1;
                        } else {
                            checkCount = 2;
                        }
                    }
                    tmp9Mkbm.close();
                } else {
                    checkCount = 2;
                }
            }

            // A row whose delete flag is already 0 counts as "no change needed" and is reported as
            // a failure, so callers return false for it.
            if (checkCount == 0) {
                // 存在：設定値がオフ→変更の必要なしなのでエラー扱いとする.
                return -1;
            }

            final String showOrder = ContentsTagTable.SHOW_ORDER;
            // The next maximum show order is read before the write, so the updated or inserted row
            // sorts after every existing tag row.
            final int nxt = nextMaxValue(resolver, showOrder);

            final ContentValues values = new ContentValues();
            values.put(showOrder, nxt);
            // The value stored here is the id wrapped in literal quotes, unlike the escaped id
            // used in the WHERE clauses.
            values.put(ContentsTagTable.CONTENTS_ID, "'" + contentsId + "'");
            values.put(ContentsTagTable.TAG_ID, "0"); // TAG ID
            values.put(ContentsTagTable.DELETE_FLAG, status);

            // A row exists.
            if (checkCount == 1) {
                // Update the row.
                final int ret;
                { // ContentProvider update
                    final StringBuffer buffer = new StringBuffer();
                    buffer.append(ContentsTagTable.TAG_ID);
                    buffer.append("=");
                    buffer.append("0"); // TAG ID
                    buffer.append(" AND ");
                    buffer.append(ContentsTagTable.CONTENTS_ID);
                    buffer.append("='");
                    buffer.append(contentsId.replace("'", "''"));
                    buffer.append("'");
                    ret = resolver.update(url, values, buffer.toString(), null);
                }
                // An update that touches zero rows or several rows is treated as failure, even
                // though the row was seen in the query above.
                if (ret != 1) {
                    return -1;
                }
            } else if (checkCount == 2) {
                // Insert a new row.
                resolver.insert(url, values);
            }

            // Both the update path and the insert path return the same show order value.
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
        // The subscript-mode setting decides which query runs. queryLatestContents accepts only
        // page 0.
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

        // A negative result means the -2 tag row already had delete flag 0 or the write failed.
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
        // A null or empty series id counts zero bookmarks without running a query.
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
        .append(BookmarkInfoTable.BOOKMARK_KIND)
        .append(" = ")
        .append(bookmarkKind)
        .append(" AND ")
        .append("all_bookmark_info.")
        .append(BookmarkInfoTable.DELETE_FLAG)
        .append(" = ")
        .append(0)
        .append(" AND ")
        .append("all_bookmark_info.").append(BookmarkInfoTable.CONTENTS_ID)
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

        return clearContentTag(context, content.getContentsId(), true);
    }

    
    /**
     * The key numbers match buildOrderClause. Key 3 and unknown keys keep the default title
     * comparator.
     */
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
    
    /**
     * This works like upsertContentTag but uses tag -2 and a fixed show order of 0. It returns 0
     * on success and -1 when the flag is already 0 or an error occurred. A SQLiteFullException is
     * rethrown.
     */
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
            int checkCount = 0; // 0: flag off, 1: flag on, 2: no row or other value
            { // ContentProvider query
                final String[] columns = new String[] { ContentsTagTable.DELETE_FLAG
                };
                final StringBuffer buffer = new StringBuffer();
                buffer.append(ContentsTagTable.TAG_ID);
                buffer.append("=");
                buffer.append(-2); // TAGID
                buffer.append(" AND ");
                buffer.append(ContentsTagTable.CONTENTS_ID);
                buffer.append("='");
                buffer.append(contentsId.replace("'", "''"));
                buffer.append("'");
                final Cursor tmp9Mkbm = resolver.query(providerUrl, columns,
                        buffer.toString(), null, null);
                if (tmp9Mkbm != null) {
                    if (tmp9Mkbm.getCount() <= 0) {
                        checkCount = 2;
                    } else {
                        tmp9Mkbm.moveToFirst();
                        final int result = tmp9Mkbm.getInt(0);
                        if (result == 0) {
                            checkCount = 0;
                        } else if (result == 1) {
                            checkCount = 1;
                        } else {
                            checkCount = 2;
                        }
                    }
                    tmp9Mkbm.close();
                } else {
                    checkCount = 2;
                }
            }

            // An existing row with delete flag 0 means nothing has to change, and that case is
            // reported as failure.
            if (checkCount == 0) {
                // 存在：設定値がオフ→変更の必要なしなのでエラー扱いとする.
                return -1;
            }

            final ContentValues values = new ContentValues();
            values.put(ContentsTagTable.SHOW_ORDER, 0);
            values.put(ContentsTagTable.CONTENTS_ID, "'" + contentsId + "'");
            values.put(ContentsTagTable.TAG_ID,
                    -2); // TAG ID
            values.put(ContentsTagTable.DELETE_FLAG, status);

            // A row exists.
            if (checkCount == 1) {
                // Update the row.
                final int ret;
                { // ContentProvider update
                    final StringBuffer buffer = new StringBuffer();
                    buffer.append(ContentsTagTable.TAG_ID);
                    buffer.append("=");
                    buffer.append(-2); // TAG ID
                    buffer.append(" AND ");
                    buffer.append(ContentsTagTable.CONTENTS_ID);
                    buffer.append("='");
                    buffer.append(contentsId.replace("'", "''"));
                    buffer.append("'");
                    ret = resolver.update(url, values, buffer.toString(), null);
                }
                if (ret != 1) {
                    return -1;
                }
            } else if (checkCount == 2) {
                // Insert a new row.
                resolver.insert(url, values);
            }

            // Success returns 0, and the missing-URI path also returns 0, so callers cannot tell
            // the two apart.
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
        // The access condition adds its own leading connector, so it is appended straight after
        // the id test.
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
		// Only column set 0 is supported, and any other value returns null.
		if (columnset != 0) {
			return null;
		}
        String seriesId = parent.getSubscriptId();
        if (seriesId == null) {
            return null;
        }
        if (seriesId.length() == 0 || seriesId.equals("")) {
            return null;
        }
        final String contentId = parent.getContentsId();
        if (contentId == null) {
            return null;
        }
        if (contentId.length() == 0 || contentId.equals("")) {
            return null;
        }

        final String[] projection = ContentItem.getColumnNames(columnset);
        final StringBuffer wherePhrase = new StringBuffer();

        wherePhrase
                .append(ContentsColumns.SUBSCRIPT_ID)
                .append("='")
                .append(seriesId.replace("'", "''"))
                .append("'")
                .append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));

        final StringBuffer sortPhrase = new StringBuffer();
        // At most 400 children are returned, newest start date first, with ties broken by contents
        // id.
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

        final int rowid = removeShelfTag(context, contentsId);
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
        return loadContent(context, contentsId, null);		
    }

    
    private static ContentItem[] queryLatestContents(final Context context,
    		final int pageSize, int pageIndex, final CancelSignal cancel)
    				throws SQLiteFullException {
		if (context == null) {
		return null;
		}
		// Only the first page is supported, and any other index returns null.
		if (pageIndex != 0) {
		return null;
		}
		
	    final String[] projection = ContentItem.SUBSCRIPT_PROJECTION;
	        
	    StringBuffer whereClause = new StringBuffer();
	    // For each parent, this keeps the newest content that is not deleted and has no active -1
	    // or -2 tag row.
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
				.append("        bcontents.contents_id = tbl_contents." + ContentsTagTable.CONTENTS_ID)
				.append("        AND ")
				.append("tbl_contents." + ContentsTagTable.TAG_ID + " = -1")
				.append("        AND ")
				.append("tbl_contents." + ContentsTagTable.DELETE_FLAG + " = 0")
				.append("     )")
				.append("    AND")
				.append("    NOT EXISTS ( ")
				.append("      SELECT * FROM tbl_contents")
				.append("      WHERE ")
				.append("        bcontents.contents_id = tbl_contents." + ContentsTagTable.CONTENTS_ID)
				.append("        AND ")
				.append("tbl_contents." + ContentsTagTable.TAG_ID + " = -2")
				.append("        AND ")
				.append("tbl_contents." + ContentsTagTable.DELETE_FLAG + " = 0")
				.append("     )")
				.append(")")
				.append(" AND ")
				.append("(");
	    whereClause.append("mst_subscript." + SubscriptTable.SUBSCRIPT_ID
	    		+ " = mst_contents." + ContentsColumns.SUBSCRIPT_ID)
	    		.append(") ");
	    
	    StringBuffer sortPhrase = new StringBuffer();
	    
	    // No space is appended between the GROUP BY column and ORDER BY, so the two are joined
	    // directly in the SQL text.
	    sortPhrase.append("GROUP BY ")
	    		.append("mst_contents." + ContentsColumns.SUBSCRIPT_ID)
				.append("ORDER BY ")
				.append("mst_subscript." + SubscriptTable.UPDATE_DATE)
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
		// Column set 11 is used here while the projection is SUBSCRIPT_PROJECTION, so the two must
		// be changed together.
		fillCursorHolders(cursorEntries, 0, cursors, 11);

	    return buildItems(context, cursorEntries,
                        -1,
                        null,
                        cancel);
		
    }
}
