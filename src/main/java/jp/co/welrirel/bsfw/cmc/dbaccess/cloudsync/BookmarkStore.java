/*
 * Static reads and writes of bookmark rows through ContentProviderAccess, each taking a Context
 * for its ContentResolver. add upserts each BookmarkInfo keyed by its name in the id column, and
 * remove deletes by the same key. Both stop at the first failing item and return a numeric code, 0
 * on success, turning SQLite full and corruption errors into codes. The readers build a selection
 * string, query the bookmarkinfo table through MW_URI, read only the first returned cursor by
 * projection index, and close it after the last row.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteFullException;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentProviderAccess;
import jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class BookmarkStore {

	private static final String TAG = "a";

	/**
	 * ブックマーク情報をDBに追加する.
	 * @param context context
	 * @param items ブックマーク情報
	 * @return 結果
	 */
	public static int add(Context context, BookmarkInfo[] items) {

		// Codes are 911 for a bad argument, 912 for a full database, 913 for a corrupt database
		// and 914 for a row count other than 1. Each item is checked just before it is written, so
		// a null at index 2 returns 911 after items 0 and 1 are already stored.
		if (context == null || items == null || items.length == 0) {
			ErrorLogger.logDebug(TAG, "add:param error. context, items");
			return 911;
		}
		try {
			// パラメータチェック
			for (int i = 0; i < items.length; i++) {
				if (items[i] == null) {
					ErrorLogger.logDebug(TAG, "add:param error. items[" + i
							+ "]");
					return 911;
				}

				// 追加処理
				String selectionClause = BookmarkInfoTable.COLUMN_ID
						+ "=" + "'" + String.valueOf(items[i].getName()).replace("'", "''") + "'";

				// The selection matches the id column against the name with each single quote
				// doubled, so it's becomes 'it''s'. A null name becomes the text null through
				// String.valueOf.
				ContentValues values = BookmarkInfo.toContentValues(items[i]);
				int count = 0;
				// updateOrInsert also receives the delete flag column name. The call must report
				// exactly one affected row; any other count, such as 0 or 2, ends the loop with
				// 914.
				count = ContentProviderAccess.updateOrInsert(
						context.getContentResolver(), ContentProviderUtils.MW_URI,
						"bookmarkinfo",
						values, selectionClause, BookmarkInfoTable.COLUMN_DELETE_FLAG);

				if (count != 1) {
					ErrorLogger.logDebug(TAG, "fail to add. id:" + items[i].getName() + " count:" + count);
					return 914;
				}
			}
		} catch (SQLiteFullException ex) {
			ex.printStackTrace();
			return 912;
		} catch (SQLiteDatabaseCorruptException ex) {
			ex.printStackTrace();
			return 913;
		}
		return 0;
	}


	/**
	 * ブックマーク情報をコンテンツIDを元にDBから取得する.
	 * @param context context
	 * @param contentIds コンテンツID
	 * @return ブックマーク取得結果
	 * @throws SQLiteDatabaseCorruptException
	 * @throws SQLiteFullException
	 */
	public static BookmarkInfo[] getBookmarksByIds(Context context, String[] contentIds) throws SQLiteFullException, SQLiteDatabaseCorruptException {

		// A null context or array gives null, and an empty array gives an empty result without a
		// query. Any null or empty id rejects the whole call with null.
		if(context == null ||  contentIds == null) {
			ErrorLogger.logDebug(TAG, "param error. context, contentIds");
			return null;
		}

		if (contentIds.length == 0) {
			return new BookmarkInfo[0];
		}
		for (int i = 0; i < contentIds.length; i++) {
			String contentId = contentIds[i];
			if (contentId == null || contentId.length() == 0) {
				ErrorLogger.logDebug(TAG, "invalid param. item["
						+ i + "]:" + contentIds[i]);
				return null;
			}
		}

		// The ids go through ContentSyncDb.joinQuoted into the IN list. The ORDER BY is appended
		// inside the selection string, so rows come with the newest updated value first.
		StringBuffer sb = new StringBuffer();
		sb.append("all_bookmark_info.")
		.append(BookmarkInfoTable.COLUMN_CONTENTS_ID)
		.append(" IN (")
		.append(ContentSyncDb.joinQuoted(contentIds)).append(")")
		.append(" ORDER BY ")
		.append("all_bookmark_info.")
		.append(BookmarkInfoTable.COLUMN_UPDATED)
		.append(" DESC ");
		Cursor[] cursors = null;
		cursors = ContentProviderAccess.queryUri(context.getContentResolver(),
				ContentProviderUtils.MW_URI, "bookmarkinfo",
				BookmarkInfo.projection, sb.toString(), null);

		// Only the first cursor of the returned array is checked and used.
		if (cursors == null || cursors[0] == null) {
			ErrorLogger.logDebug(TAG, "fail to get cursor");
			return null;
		}

		final int count = cursors[0].getCount();
		cursors[0].moveToFirst();

		final BookmarkInfo[] entries = new BookmarkInfo[count];
		// Nullable numeric columns fall back to -1 and nullable strings to null. Columns 0 and 2
		// are read without a null check.
		for (int i = 0; i < count; i++) {
			final String name = cursors[0].getString(0);
			final String code = (cursors[0].isNull(1)) ? null : cursors[0].getString(1);
			final int version = cursors[0].getInt(2);
			final int group = (cursors[0].isNull(3)) ? -1   : cursors[0].getInt(3);
			final int category = (cursors[0].isNull(4)) ? -1   : cursors[0].getInt(4);
			final int status = (cursors[0].isNull(5)) ? -1   : cursors[0].getInt(5);
			final int rank = (cursors[0].isNull(6)) ? -1   : cursors[0].getInt(6);
			final int order = (cursors[0].isNull(7)) ? -1   : cursors[0].getInt(7);
			final String comment = (cursors[0].isNull(8)) ? null : cursors[0].getString(8);
			final String alias = (cursors[0].isNull(9)) ? null : cursors[0].getString(9);
			final int extra = (cursors[0].isNull(10)) ? -1   : cursors[0].getInt(10);
			final String key = (cursors[0].isNull(11)) ? null : cursors[0].getString(11);
			final String value = (cursors[0].isNull(12)) ? null : cursors[0].getString(12);
			final int pos = (cursors[0].isNull(13)) ? -1   : cursors[0].getInt(13);
			final int index = (cursors[0].isNull(14)) ? -1   : cursors[0].getInt(14);
			final String url = (cursors[0].isNull(15)) ? null : cursors[0].getString(15);
			final int limit = (cursors[0].isNull(16)) ? -1   : cursors[0].getInt(16);
			final String label = (cursors[0].isNull(17)) ? null : cursors[0].getString(17);
			final String title = (cursors[0].isNull(18)) ? null : cursors[0].getString(18);
			// Column 19 goes into the deleteFlag argument, which the entry keeps as revision.
			final int deleteFlag  = (cursors[0].isNull(19)) ? 0   : cursors[0].getInt(19);
			entries[i] = new BookmarkInfo(name, code, version, group,
					category, status, rank, order, comment, alias, extra,
					key, value, pos, index, url, limit, label, title, deleteFlag);
			cursors[0].moveToNext();
		}
		// The cursor is closed once all count rows are read; the returned entries hold plain
		// values and do not refer to it.
		cursors[0].close();
		return entries;
	}

	/**
	 * 指定した日時以降に更新された bookmark に対応する 書籍idを取得する。
	 * @param context context
	 * @param time  この日時以降を取得する
	 * @return 更新された書籍idの配列。該当なし場合は、大きさ0の配列
	 * @throws SQLiteDatabaseCorruptException
	 * @throws SQLiteFullException
	 */
	public static String[] getContentIdsSince(Context context, String time)
			throws SQLiteFullException, SQLiteDatabaseCorruptException {

		// A null time becomes the text null through String.valueOf. Quotes in time are doubled
		// before it is compared with >= against the updated column.
		StringBuffer sb = new StringBuffer();
		sb.append("all_bookmark_info.")
		.append(BookmarkInfoTable.COLUMN_UPDATED)
		.append(" >= '" + String.valueOf(time).replace("'", "''") + "'")
		.append(" GROUP BY all_bookmark_info." + BookmarkInfoTable.COLUMN_CONTENTS_ID);
		// GROUP BY on the contents id yields one row per contents id, so each id appears once
		// however many of its bookmarks matched.
		Cursor[] cursors = null;
		cursors = ContentProviderAccess.queryUri(context.getContentResolver(),
				ContentProviderUtils.MW_URI, "bookmarkinfo",
				BookmarkInfo.projection, sb.toString(), null);

		if (cursors == null || cursors[0] == null) {
			ErrorLogger.logDebug(TAG, "fail to get cursor");
			return null;
		}

		final int count = cursors[0].getCount();
		cursors[0].moveToFirst();

		// With no matching rows, count is 0 and a zero-length array is returned.
		String[] contentIds = new String[count];

		for (int i = 0; i < count; i++) {
			// Only column 1, the contents id, is read from each row.
			final String contentId = (cursors[0].isNull(1)) ? null
					: cursors[0].getString(1);
			contentIds[i] = new String(contentId);

			cursors[0].moveToNext();
		}
		cursors[0].close();
		return contentIds;
	}

	/**
	 * 削除されていないブックマーク情報をDBから取得する.
	 * @param context
	 * @param contentIds コンテンツIDの配列
	 * @return ブックマーク情報の配列、該当なしの場合は、要素数０の配列
	 * @throws SQLiteDatabaseCorruptException
	 * @throws SQLiteFullException
	 */
	public static BookmarkInfo[] getNonDefaultBookmarks(Context context, String[] contentIds) throws SQLiteFullException, SQLiteDatabaseCorruptException {

		// The argument rules are the same as in getBookmarksByIds.
		if(context == null ||  contentIds == null) {
			ErrorLogger.logDebug(TAG, "param error. context, contentIds");
			return null;
		}

		if (contentIds.length == 0) {
			return new BookmarkInfo[0];
		}
		for (int i = 0; i < contentIds.length; i++) {
			String contentId = contentIds[i];
			if (contentId == null || contentId.length() == 0) {
				ErrorLogger.logDebug(TAG, "invalid param. item["
						+ i + "]:" + contentIds[i]);
				return null;
			}
		}

		// Rows whose delete flag is 1 are excluded. In SQL a NULL flag also fails != 1, so those
		// rows are left out too. No ORDER BY is appended, so row order is whatever the provider
		// returns.
		StringBuffer sb = new StringBuffer();
		sb.append("all_bookmark_info.")
		.append(BookmarkInfoTable.COLUMN_CONTENTS_ID)
		.append(" IN (")
		.append(ContentSyncDb.joinQuoted(contentIds)).append(")")
		.append(" AND ")
		.append("all_bookmark_info.")
		.append(BookmarkInfoTable.COLUMN_DELETE_FLAG)
		.append(" != ")
		.append(1);
		Cursor[] cursors = null;
		cursors = ContentProviderAccess.queryUri(context.getContentResolver(),
				ContentProviderUtils.MW_URI, "bookmarkinfo",
				BookmarkInfo.projection, sb.toString(), null);

		if (cursors == null || cursors[0] == null) {
			ErrorLogger.logDebug(TAG, "fail to get cursor");
			return null;
		}
		final int count = cursors[0].getCount();
		cursors[0].moveToFirst();

		final BookmarkInfo[] entries = new BookmarkInfo[count];

		for (int i = 0; i < count; i++) {
			final String name = cursors[0].getString(0);
			final String code = (cursors[0].isNull(1)) ? null : cursors[0].getString(1);
			final int version = cursors[0].getInt(2);
			final int group = (cursors[0].isNull(3)) ? -1   : cursors[0].getInt(3);
			final int category = (cursors[0].isNull(4)) ? -1   : cursors[0].getInt(4);
			final int status = (cursors[0].isNull(5)) ? -1   : cursors[0].getInt(5);
			final int rank = (cursors[0].isNull(6)) ? -1   : cursors[0].getInt(6);
			final int order = (cursors[0].isNull(7)) ? -1   : cursors[0].getInt(7);
			final String comment = (cursors[0].isNull(8)) ? null : cursors[0].getString(8);
			final String alias = (cursors[0].isNull(9)) ? null : cursors[0].getString(9);
			final int extra = (cursors[0].isNull(10)) ? -1   : cursors[0].getInt(10);
			final String key = (cursors[0].isNull(11)) ? null : cursors[0].getString(11);
			final String value = (cursors[0].isNull(12)) ? null : cursors[0].getString(12);
			final int pos = (cursors[0].isNull(13)) ? -1   : cursors[0].getInt(13);
			final int index = (cursors[0].isNull(14)) ? -1   : cursors[0].getInt(14);
			final String url = (cursors[0].isNull(15)) ? null : cursors[0].getString(15);
			final int limit = (cursors[0].isNull(16)) ? -1   : cursors[0].getInt(16);
			final String label = (cursors[0].isNull(17)) ? null : cursors[0].getString(17);
			final String title = (cursors[0].isNull(18)) ? null : cursors[0].getString(18);
			// The nineteen-argument constructor is used, so column 19 is not read. Every returned
			// row has already passed the != 1 filter.
			entries[i] = new BookmarkInfo(name, code, version, group,
					category, status, rank, order, comment, alias, extra,
					key, value, pos, index, url, limit, label, title);
			cursors[0].moveToNext();
		}
		cursors[0].close();
		return entries;
	}

	/**
	 * ブックマーク情報をDBから削除する.
	 * @param context
	 * @param items 削除するブックマーク配列
	 * @return 結果
	 */
	public static int remove(Context context, BookmarkInfo[] items) {
		// Codes follow add: 921 for a bad argument, 922 for a full database, 923 for a corrupt one
		// and 924 for a count other than 1. Earlier items stay deleted when a later one fails.
		if (context == null || items == null || items.length == 0) {
			ErrorLogger.logDebug(TAG, "remove:param error. context, items");
			return 921;
		}

		try {
			for (int i = 0; i < items.length; i++) {
				if (items[i] == null) {
					ErrorLogger.logDebug(TAG, "remove:param error. items[" + i
							+ "]");
					return 921;
				}
				// Uses the same quote-doubled id selection as add, but the delete goes through
				// APP_URI rather than MW_URI.
				String selectionClause = BookmarkInfoTable.COLUMN_ID
						+ "=" + "'" + String.valueOf(items[i].getName()).replace("'", "''") + "'";

				int count = 0;
				count = ContentProviderAccess.deleteFrom(
						context.getContentResolver(),
						ContentProviderUtils.APP_URI,
						"bookmarkinfo",
						selectionClause);

				// An id with no matching row gives count 0 and returns 924.
				if (count != 1) {
					ErrorLogger.logDebug(TAG, "fail to remove. id:" + items[i].getName() + " count:" + count);
					return 924;
				}
			}
		} catch (SQLiteFullException ex) {
			ex.printStackTrace();
			return 922;
		} catch (SQLiteDatabaseCorruptException ex) {
			ex.printStackTrace();
			return 923;
		}

		return 0;
	}
}
