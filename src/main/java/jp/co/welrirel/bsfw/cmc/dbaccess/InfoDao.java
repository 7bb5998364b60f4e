/*
 * Reads and maintains rows of the "information" table through ContentProviderAccess and the app
 * content provider. getAllRecords reads rows with delete flag 0, newest release date first, and
 * keeps the first HISTORY_NUM. It passes the full list to deleteRecords, which removes files and
 * rows from index HISTORY_NUM onward, and then does the same with rows flagged 1. Around each
 * write, a SQLiteFullException from ContentProviderUtils.checkSpace makes the code clear the
 * marker with checkMarkerAndDelete first and recreate it afterwards. Changes are announced with
 * notifyChange on the provider URIs.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.InformationTable;

/**
 * Retrieve and update saved data.
 *
 */
public class InfoDao {

	private static final String LOG_TAG = "j";

	/** 履歴の保管数 */
	private static final int HISTORY_NUM = 100;

	/** Constructor to prevent creating instances. */
	private InfoDao() {
		// nop
	}

	/**
	 * Deletes the row whose id matches the entry. Only when exactly one row was deleted does it
	 * notify observers, insert an empty row into the backup_database URI and return true. A null
	 * context, entry or id, or an empty id, returns false without touching the database.
	 */
	public static boolean backupRecord(Context context, InfoRecord entry)
			throws SQLiteFullException {

		if (context == null || entry == null) {
			return false;
		}

		String recordId = entry.getRecordId();
		if (recordId == null) {
			return false;
		}

		if (recordId.length() == 0 || recordId.equals("")) {
			return false;
		}

		// marker records that checkSpace reported a full database, so the marker file removed
		// below is created again once the delete has run.
		boolean marker = false;
		try {
			ContentProviderUtils.checkSpace();
		} catch (SQLiteFullException e) {
			marker = true;
			ContentProviderUtils.checkMarkerAndDelete();
		}

		StringBuffer whereBuf = new StringBuffer();
		// Single quotes in the id are doubled so the value stays one SQL string literal; an id a'b
		// is written as 'a''b'.
		whereBuf.append(InformationTable.COLUMN_ID).append("=")
				.append("'").append(recordId.replace("'", "''")).append("'");
		final String deleteWhere = whereBuf.toString();
		boolean backedUp = false;
		int deleted = ContentProviderAccess.deleteFrom(context.getContentResolver()
				, ContentProviderUtils.APP_URI
				, "information"
				, deleteWhere);
		if (deleted == 1) {
			context.getContentResolver().notifyChange(ContentProviderUtils.INFORMATION_DELETED_URI, null);

			// データベースのバックアップを要求する
			Uri backupInfoUri = Uri.withAppendedPath(ContentProviderUtils.APP_URI, "backup_database");
			context.getContentResolver().insert(backupInfoUri, new ContentValues());
			backedUp = true;
		}

		if (marker) {
			ContentProviderUtils.createMarkerFile();
		}
		return backedUp;
	}

	/**
	 * Deletes entries from index HISTORY_NUM to the end: each entry's file is removed first, then
	 * all listed ids go into one IN (...) delete. A null or empty id, or a file that exists but
	 * cannot be deleted, ends the method with nothing deleted from the database, including the ids
	 * already listed.
	 */
	private static void deleteRecords(Context context, InfoRecord[] entries) throws SQLiteFullException {

		StringBuffer whereBuf = new StringBuffer();
		whereBuf.append(InformationTable.COLUMN_ID).append(
				" IN ('");
		boolean listed = false;
		for (int i = HISTORY_NUM; i < entries.length; i++) {

			String recordId = entries[i].getRecordId();
			if (recordId == null) {
				return;
			}
			if (recordId.length() == 0) {
				return;
			}

			String path = entries[i].getPath();
			if(path != null && path.length() != 0) {
				File deletedFile = new File(path);
				if(deletedFile.exists()) {
					boolean isSuccess = deletedFile.delete();
					if(!isSuccess) {
						return;
					}
				}
			}
			// Each id is followed by ',' so for ids a and b the buffer ends IN ('a','b',' before
			// trimming.
			whereBuf.append(recordId.replace("'", "''")).append("','");
			listed = true;
		}

		if (!listed) {
			return;
		}

		// 末尾の ,' を削除
		whereBuf.delete(whereBuf.length() - 2, whereBuf.length());
		// Dropping the last two characters leaves IN ('a','b' and the closing parenthesis
		// completes IN ('a','b').
		whereBuf.append(")");

		final String DELETE_WHERE = whereBuf.toString();

		boolean marker = false;
		try {
			ContentProviderUtils.checkSpace();
		} catch (SQLiteFullException e) {
			marker = true;
			ContentProviderUtils.checkMarkerAndDelete();
		}
		// This delete goes through MW_URI, while backupRecord deletes through APP_URI.
		int deleted = ContentProviderAccess.deleteFrom(context.getContentResolver(),
				ContentProviderUtils.MW_URI,
				"information",
				DELETE_WHERE);

		// Observers are notified only when more than one row is reported deleted.
		if (deleted > 1) {
			context.getContentResolver().notifyChange(
					ContentProviderUtils.INFORMATION_DELETED_URI, null);
		}

		if (marker) {
			ContentProviderUtils.createMarkerFile();
		}
	}

	/**
	 * Reads without a cancel signal.
	 */
	public static InfoRecord[] getAllRecords(Context context) throws SQLiteFullException {
		return getAllRecords(context, null);
	}

	/** 一覧取得。 */
	public static InfoRecord[] getAllRecords(Context context, CancelSignal signal) throws SQLiteFullException {

		if (context == null) {
			return null;
		}

		// 削除フラグが0の資料を取得
		StringBuffer whereBuf = new StringBuffer();
		whereBuf.append(InformationTable.COLUMN_DELETE_FLAG).append("=").append(0);

		StringBuffer orderBuf = new StringBuffer();
		orderBuf.append("ORDER BY ").append(InformationTable.COLUMN_RELEASE_DATE).append(" DESC");

		// queryPrimary can return several cursors; toRecords concatenates their rows in array
		// order.
		Cursor[] cursors = ContentProviderAccess.queryPrimary(context
				.getContentResolver(),
				"information",
				InfoRecord.getColumns(),
				whereBuf.toString(), orderBuf.toString());

		InfoRecord[] nonDeleteEntries = toRecords(cursors, signal);

		InfoRecord[] deleteEntries = null;

		// 履歴件数を超える分は削除する
		if (nonDeleteEntries.length > HISTORY_NUM) {
			// With 130 rows, the first 100 are copied into the returned array and the full 130-row
			// array goes to deleteRecords, which handles indices 100 to 129.
			deleteEntries = nonDeleteEntries;
			nonDeleteEntries = new InfoRecord[HISTORY_NUM];
			System.arraycopy(deleteEntries, 0, nonDeleteEntries, 0, HISTORY_NUM);
		}

		// 削除されたアイテムを削除
		if (deleteEntries != null) {
			deleteRecords(context, deleteEntries);
		}

		// The buffer is reused for the second query, which selects rows whose delete flag is 1
		// through queryOne.
		whereBuf.setLength(0);
		whereBuf.append(InformationTable.COLUMN_DELETE_FLAG).append("=").append(1);

		// 削除フラグが1のものを取得
		cursors = ContentProviderAccess.queryOne(context.getContentResolver(),
				"information",
				InfoRecord.getColumns(),
				whereBuf.toString(), orderBuf.toString());

		// deleteRecords again starts at index HISTORY_NUM, so only flagged rows past the first 100
		// are removed here.
		deleteEntries = toRecords(cursors, signal);

		// 削除されたアイテムを削除
		deleteRecords(context, deleteEntries);

		// Only the kept rows with flag 0 are returned; a cancel can leave the array shorter.
		return nonDeleteEntries;
	}

	/**
	 * 未読の資料数を取得する。
	 *
	 * @param context
	 *            コンテキスト
	 * @return 未読の資料数
	 */
	public static int countUnassigned(Context context) throws SQLiteFullException {
		if (context == null) {
			return 0;
		}

		int count = 0;
		// count() makes each cursor hold a single row whose first column is the count of rows with
		// a null read date.
		final String[] columns = { "count()" };

		StringBuffer whereBuf = new StringBuffer();
		whereBuf.append(InformationTable.COLUMN_READ_DATE).append(
				" IS NULL");
		Cursor[] cursors = ContentProviderAccess.queryPrimary(context
				.getContentResolver(),
				"information", columns,
				whereBuf.toString(), null);

		Cursor cursor = null;
		// Counts from every non-null cursor are summed and each of those cursors is closed; with
		// no cursors the result is 0.
		for (int i = 0; i < cursors.length; i++) {
			cursor = cursors[i];
			if(cursor != null) {
				cursor.moveToFirst();
				count += cursor.getInt(0);
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * カーソルからレコード配列を返す。
	 *
	 * @param cursors カーソル
	 * @param signal cancel event
	 * @return レコード配列
	 */
	private static InfoRecord[] toRecords(Cursor[] cursors, CancelSignal signal) {
		int num = 0;
		for (int i = 0; i < cursors.length; i++) {
			Cursor cursor = cursors[i];
			if (cursor != null) {
				num += cursor.getCount();
			}
		}

		// The array is sized before reading and trimmed to the records read if a cancel stops it early.
		InfoRecord[] records = new InfoRecord[num];
		int index = 0;
		for (int i = 0; i < cursors.length; i++) {
			Cursor cursor = cursors[i];
			if (cursor == null) {
				continue;
			}

			// Once cancelled, remaining cursors are only closed, so none is left open.
			if (signal != null && signal.isCancelled()) {
				cursor.close();
				continue;
			}

			int ncur = cursor.getCount();
			cursor.moveToFirst();
			// The signal is checked before each row, so a cancel in the middle of a cursor keeps
			// the rows already read.
			for (int j = 0; j < ncur && (signal == null || !signal.isCancelled()); j++) {
				records[index] = new InfoRecord(cursor);
				index++;
				cursor.moveToNext();
			}
			cursor.close();
		}
		if (index < num) {
			InfoRecord[] readRecords = new InfoRecord[index];
			System.arraycopy(records, 0, readRecords, 0, index);
			records = readRecords;
		}
		return records;
	}

	/**
	 * 指定IDのレコードの既読日時を現在日時に更新する。
	 */
	public static boolean setDeletedFlag(Context context, String recordId) throws SQLiteFullException {

		// Writes the current date from getCurrentDate into the read-date column of the row with
		// the given id. It returns true only if exactly one row was updated, after which
		// recent-change observers are notified. checkSpace runs before the null checks, so a full
		// database throws even for a null id.
		ContentProviderUtils.checkSpace();

		if (recordId == null) {
			return false;
		}
		if (context == null) {
			return false;
		}
		try {
			ContentValues values = new ContentValues();
			String date = ContentProviderUtils.getCurrentDate();
			values.put(InformationTable.COLUMN_READ_DATE, date);
			StringBuffer whereBuf = new StringBuffer();
			whereBuf.append(InformationTable.COLUMN_ID).append("=").append(
					"'").append(recordId.replace("'", "''")).append("'");
			Uri uri = Uri.withAppendedPath(ContentProviderUtils.APP_URI, "information");
			int updated = context.getContentResolver().update(uri,
					values, whereBuf.toString(), null);
			if (updated != 1) {
				return false;
			}
			context.getContentResolver().notifyChange(ContentProviderUtils.INFORMATION_RECENT_CHANGED_URI, null);
			return true;
		} catch (SQLiteFullException e) {
			throw e;
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
			return false;
		}
	}

	/**
	 * Forwards the record's id to setDeletedFlag, so checkSpace runs twice on this path.
	 */
	@Deprecated
	public static boolean markRecordDeleted(Context context, InfoRecord record) throws SQLiteFullException {
		ContentProviderUtils.checkSpace();
		if (context == null || record == null) {
			return false;
		}
		return setDeletedFlag(context, record.getRecordId());
	}

}
