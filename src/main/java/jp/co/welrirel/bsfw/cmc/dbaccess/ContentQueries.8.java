package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.ContentsTagTable;
import jp.co.welrirel.bsfw.cmc.provider.InformationTable;
import jp.co.welrirel.bsfw.cmc.provider.SubscriptTable;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class ContentQueries {
	
	private static final String LOG_TAG;
	private static final String BOOKMARK_JOIN_TABLES = "contents,bookmarkinfo";
	private static final String FILTER_TYPE_CODES = "4,8";

	private static final int KIND_ALL  = 0;
	private static final int KIND_TEXT = 1;
	private static final int TYPE_TWO = 2;
	private static final int TYPE_FOUR = 4;
	private static final int TYPE_FIVE = 5;

	private static final Uri contentsUri;
	private static final String BOOKMARK_COLUMN;
	private static final String QUERY_SELECTION;
	private static final String typeList;
	private static final String QUERY_ORDER;
	private static final String QUERY_TABLES;

	public static int PAGE_SIZE;
	public static int[] limits;

	/**
	 * A cursor together with the kind of rows it holds
	 */
	static class CursorEntry {
		int kind;
		Cursor cursor;

		CursorEntry(int kind, Cursor cursor) {
			this.kind = kind;
			this.cursor = cursor;
		}
	}

	/**
	 * Add the content into the 'recent' shelf
	 * @param contentId
	 * @param notify whether to notify the change
	 * @return boolean
	 * @throws SQLiteFullException
	 */
	public static boolean addToRecent(Context context, String contentId,
			boolean notify) throws SQLiteFullException {
		// The space check runs before the arguments are checked, so a full store throws even for a
		// null id.
		ContentProviderUtils.checkSpace();
		if (contentId == null) {
			return false;
		}
		// An empty id returns false without touching the database.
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
				
				// The sample content is resolved from files rather than from the databases.
				final File file = new File( getMimeTypeFilePath(context) );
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
				// A missing or empty first line in the file yields null, not an item.
				if (title != null && title.length() != 0) {
					return new ContentItem(10,
							"OTAMESHI", null,
							title,
							getOtamesheiFilePath(context) );
				}
				return null;
			}

			final String[] columns = {
					ContentsColumns.PATH_COLUMN,
					ContentsColumns.TITLE_COLUMN,
					ContentsColumns.TYPE_COLUMN,
					ContentsColumns.SUB_TITLE_COLUMN,
				};
			final String condition =
					ContentsColumns.CONTENT_ID_COLUMN
					+ "=" + DatabaseUtils.sqlEscapeString(contentId);
			// If several paged cursors hold a match, the last one read wins.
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
					// A stored type of 8 maps to item type 9, and every other stored type maps to
					// 7. Rows from the information table further down always get type 8.
					final int type = cursor.getInt(2) == 8 ? 9 : 7;
					final String subTitle = cursor.getString(3);

					cachedContent = new ContentItem(type,
							contentId, subTitle, title, path);
				}
				cursor.close();
			}
			// The information table is only queried when no contents row matched.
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
		// Only KIND_ALL is supported here, and any other kind returns null.
		if (kind != KIND_ALL) {
			return null;
		}

		// query info from db
		final String[] columns = ContentItem.getColumnNames(11);

		// For each parent, this keeps only the contents whose start date equals the latest start
		// date among that parent's non-deleted contents. Contents with an active tag -2 row are
		// left out of that maximum.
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
		final StringBuffer m2 = sub1
			.append("mst_subscript." + parentId + " = mst_contents." + contentsParentId)
			.append(") ");

		final StringBuffer n2 = new StringBuffer()
			.append(" GROUP BY ").append("mst_contents." + contentsParentId)
			.append(" ORDER BY ").append("mst_subscript." + SubscriptTable.COLUMN_PURCHASE_DATE)
			.append(" desc, ").append("mst_subscript." + ContentsColumns.CONTENT_ID_COLUMN)
			.append(" desc ")
			.append(" LIMIT " + range_limit);

		final Cursor[] cursors = ContentProviderAccess.queryPrimary(
				context.getContentResolver(),
				"contents,subscript",
				columns, m2.toString(), n2.toString());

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
			// A content found in neither database gives 0, not -1, so callers treat it as success
			// with show number 0.
			if (uris == null || uris.length != 2) {
				return 0;
			}
			// uris[0] is used for writes and uris[1] for the read. This relies on the pair order
			// returned by buildContentUris.
			final Uri table_updateUri = Uri.withAppendedPath(uris[0], "contentstag");
			final Uri table_queryUri = Uri.withAppendedPath(uris[1], "contentstag");

			final String[] columns = new String[1];
			final String r = columns[0] = ContentsTagTable.COLUMN_DELETE_FLAG;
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
			// These three states come from the delete flag of the existing tag -1 row. A flag
			// other than 0 or 1 is treated the same as having no row.
			final int STATUS_UNKNOWN = 0; // record present and not deleted
			final int STATUS_TRUE    = 1; // record present but deleted
			final int STATUS_FALSE   = 2; // no record
			final int status;
			if (mCursor != null) {
				if (mCursor.getCount() > 0) {
					mCursor.moveToFirst();
					final int deleteFlag = mCursor.getInt(0);
					if (deleteFlag == 0) {
						status = STATUS_UNKNOWN;
					} else if (deleteFlag == 1) {
						status = STATUS_TRUE;
					} else {
						status = STATUS_FALSE;
					}
				} else {
					status = STATUS_FALSE;
				}
				mCursor.close();
			} else {
				status = STATUS_FALSE;
			}
			// The content is already in the shelf and not deleted, so nothing is written. The
			// caller sees -1, the same value it gets on failure.
			if (status == STATUS_UNKNOWN) {
				// ignored this operation
				return -1;
			}

			// insert/update the new record in contentstag
			final String x = ContentsTagTable.COLUMN_SHOW_NUMBER;
			// The new show number is one past the largest show number among tag-0 rows across the
			// queried providers. For example, maxima of 5 and 3 give 6, and no rows at all give 1.
			final int j = nextMaxValue(resolver, x );

			final ContentValues values = new ContentValues();
			values.put(x, Integer.valueOf(j));
			values.put(contentsIdColumn,
					"'" + contentId + "'");
			values.put(tagIdColumn, Integer.valueOf(-1));
			values.put(r, Integer.valueOf(0));
			if (status == STATUS_TRUE) {
				// A deleted row is revived in place, and exactly one row must change, otherwise
				// the result is -1.
				if (resolver.update(table_updateUri,
						values, condition.toString(), null) != 1) {
					return -1;
				}
			} else if (status == STATUS_FALSE) {
				resolver.insert(table_updateUri, values);
			}
			return j;
		} catch (SQLiteFullException e) {
			// A full database propagates to the caller. Any other exception is logged and turns
			// into -1.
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

		final StringBuffer m2 = new StringBuffer();
		final StringBuffer n2 = new StringBuffer();
		final String contentIdColumn = ContentsColumns.CONTENT_ID_COLUMN;
		final String contentsIdColumn = ContentsTagTable.COLUMN_CONTENTS_ID;
		m2.append("tbl_contents.").append(ContentsTagTable.COLUMN_TAG_ID);
		m2.append("=").append("0");
		m2.append(" AND ");
		m2.append("mst_contents.").append(contentIdColumn);
		m2.append("=");
		m2.append("tbl_contents.").append(contentsIdColumn);
		m2.append(" AND ");
		m2.append("mst_contents.").append(ContentsColumns.TYPE_COLUMN);
		m2.append(" IN (").append(typeList).append(")");
		m2.append(buildAccessCondition(context, true,
				"mst_contents.", contentIdColumn));
		n2.append("ORDER BY ");
		n2.append(ContentsTagTable.COLUMN_SHOW_NUMBER);
		n2.append(",");
		n2.append("tbl_contents.");
		n2.append(contentsIdColumn);
		if (kind == KIND_ALL) {
			// offset taken from limits[2]
			n2.append(" LIMIT " + limits[2] + "," + limit);
		}

		final Cursor[] cursors = ContentProviderAccess.queryAllPaged(
				context.getContentResolver(),
				"contents,contentstag",
				columns, m2.toString(), n2.toString(), signal);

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
		final StringBuffer m2 = new StringBuffer();
		final StringBuffer n2 = new StringBuffer("ORDER BY ");
		final String tables;
		// With a null tag, the query lists contents that have no row with a nonzero tag. These are
		// ordered by the sort column and then re-sorted by ItemComparator.
		if (tagId == null) {
			m2.append(ContentsColumns.CONTENT_ID_COLUMN);
			m2.append(" not in (select ");
			m2.append(ContentsTagTable.COLUMN_CONTENTS_ID);
			m2.append(" from ");
			m2.append("tbl_contents");
			m2.append(" where ");
			m2.append(ContentsTagTable.COLUMN_TAG_ID);
			m2.append("!=");
			m2.append("0");
			m2.append(")");
			n2.append(ContentsColumns.SORT_COLUMN);
			tables = "contents";
		} else {
			// An empty tag id returns null, unlike a null one.
			if (tagId.length() == 0 || tagId.equals("")) {
				return null;
			}
			m2.append("tbl_contents.");
			m2.append(ContentsTagTable.COLUMN_TAG_ID);
			m2.append("=");
			m2.append(DatabaseUtils.sqlEscapeString(tagId));
			m2.append(" AND ");
			m2.append("tbl_contents.");
			m2.append(ContentsTagTable.COLUMN_CONTENTS_ID);
			m2.append("=");
			m2.append("mst_contents.");
			m2.append(ContentsColumns.CONTENT_ID_COLUMN);
			n2.append(ContentsTagTable.COLUMN_SHOW_NUMBER);
			n2.append(" ASC");
			tables = "contentstag,contents";
		}
		// Both branches are limited to the content types in typeList.
		m2.append(" AND ").append("mst_contents.")
				.append(ContentsColumns.TYPE_COLUMN).append(" IN (").append(typeList).append(")");
		final Cursor[] cursors = ContentProviderAccess.queryAllPaged(
				context.getContentResolver(), tables, ContentItem.DEFAULT_COLUMNS,
				m2.toString(), n2.toString(), signal);

		// retrieve each content
		final CursorEntry[] mHolders = new CursorEntry[cursors.length];
		fillCursorHolders(mHolders, 0, cursors, 1);
		if (tagId == null) {
			return buildItems(context, mHolders, -1, new ContentItem.ItemComparator(), signal);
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
		final int kindA = a.getShowNumber();
		final int kindB = b.getShowNumber();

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

		// Equal positions are a no-op that still counts as success. The argument checks above
		// still run first.
		if (kindA == kindB) {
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
		// The shift runs in both the app and pre providers, each in its own transaction that is
		// committed separately. A failure in the second provider does not undo the first.
		for (int i= 0; i< 2; i++) {

			// BEGIN: transaction lock
			ContentProviderAccess.beginTransaction(resolver,
					providerUris[i]);
			try {

				// step 1: shift rows between original
				// and target positions
				ContentValues values1 = new ContentValues();
				if (kindA > kindB) {
					// Moving toward a lower position shifts every row from kindB to kindA-1 up by
					// one, highest first, so no row is shifted twice. For example, a=5 and b=2
					// turns rows 4, 3, 2 into 5, 4, 3, and row a then takes 2.
					for (int k= kindA- 1; k>= kindB; k--) {
						final String k2 = ContentsTagTable.COLUMN_SHOW_NUMBER;
						values1.put(k2, Integer.valueOf(k+ 1));
						// Only tag-0 rows are renumbered, because mCondition already ends in " AND
						// ".
						final String condition = mCondition + k2 + " == " + k;
						count += ContentProviderAccess.updateUri(resolver,
								providerUris[i], "contentstag",
								values1, condition);
					}
				} else if (kindA < kindB) {
					// Moving toward a higher position shifts rows kindA+1 through kindB down by
					// one, lowest first. For example, a=2 and b=5 turns rows 3, 4, 5 into 2, 3, 4,
					// and row a then takes 5.
					for (int k= kindA+ 1; k<= kindB; k++) {
						final String k2 = ContentsTagTable.COLUMN_SHOW_NUMBER;
						values1.put(k2, Integer.valueOf(k- 1));
						final String condition = mCondition + k2 + " == " + k;
						count += ContentProviderAccess.updateUri(resolver,
								providerUris[i], "contentstag",
								values1, condition);
					}
				}

			} catch (SQLiteFullException e) {
				// A full database propagates without commit. Other failures roll back this
				// provider and return false.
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
		ContentValues m3 = new ContentValues();
		m3.put(ContentsTagTable.COLUMN_SHOW_NUMBER, Integer.valueOf(kindB));
		// The moved row is matched by content id, not by show number. This is needed because after
		// the shift another row may already hold a's old number.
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
					m3, condition);
			total = count + count2;
			// Exactly one row must take the target position, otherwise the final update is rolled
			// back.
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

		// Listeners are only notified when at least one row actually changed.
		if (total > 0) {

			// notify the event - favorite order changed
			context.getContentResolver().notifyChange(
					ContentProviderUtils.FAVORITE_CHANGED_URI, null);
		}

		return true;
	}

	public static ContentItem[] queryDefault(Context context, int kind,
			CancelSignal signal) throws SQLiteFullException {
		
		// The page length comes from PAGE_SIZE, so it must be set before this is called.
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
			// A tag with a null id yields null, while a null tagInfo lists the untagged contents.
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
		
		// This always returns false and changes nothing.
		return false;
	}

	/*
	 * Returns the next value after the largest one of the given column
	 * among rows with tag 0
	 */
	private static int nextMaxValue(final ContentResolver resolver,
			final String tagId) throws SQLiteFullException {
		
		final String[] columns = { "max(" + tagId + ")" };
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
			// maxValue starts at 0, so negative maxima never lower the result below 1.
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
			final String q = (columns[0] = ContentsColumns.CONTENT_ID_COLUMN)
					+ "=" + DatabaseUtils.sqlEscapeString(contentId);

			final Uri appUri = ContentProviderUtils.APP_URI;
			final Uri builtUri = Uri.withAppendedPath(appUri, "contents");
			final Cursor cursor = context.getContentResolver().query(builtUri,
					columns, q, null, null);
			if (cursor != null) {
				final int count = cursor.getCount();
				cursor.close();
				if (count != 0) {
					// The main database is paired with its companion uri. The main one is checked
					// first, so a content present in both resolves to the app pair.
					return new Uri[] { appUri, ContentProviderUtils.MW_URI };
				}
			}

			final Uri preUri = ContentProviderUtils.PRE_URI;
			final Uri builtUri2 = Uri.withAppendedPath(preUri, "contents");
			final Cursor cursor2 = context.getContentResolver().query(builtUri2,
					columns, q, null, null);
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
		// Both "not found" and a non-full failure end here with null.
		return null;
	}

	/*
	 * Returns the content id shared by all items, or null
	 */
	private static String getCommonContentId(ContentItem[] items) {
		int i = 0;
		// items must hold at least one element, otherwise this throws. Any null, empty or
		// differing id among the items gives null.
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

}
