package jp.co.welrirel.bsfw.serversync.service;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.util.JsonReader;
import android.util.JsonToken;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.log.Logger;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.provider.AuthorTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.SeriesTable;
import jp.co.welrirel.bsfw.cmc.provider.SubscriptTable;
import jp.co.welrirel.bsfw.serversync.CrashHandler;
import jp.co.welrirel.bsfw.serversync.DownloadRequest;
import jp.co.welrirel.bsfw.serversync.ISCCloudShelfService;
import jp.co.welrirel.bsfw.serversync.ProgressListener;
import jp.co.welrirel.bsfw.serversync.ServerConfig;
import jp.co.welrirel.bsfw.serversync.ServerResult;
import jp.co.welrirel.bsfw.serversync.SyncUtils;
import jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.bsfw.utils.ExternalStorage;

public class CloudShelfSyncService extends ISCCloudShelfService.Stub implements ProgressListener {
	
	static final String LASTSYNC_OFFSET_KEY = "lastsync_offset";
	static final String LASTSYNC_MODE_KEY = "lastsync_mode";
	static final String BOOKMARK_LASTSYNC_KEY = "bookmarklastsync";
	static final String EPOCH_TIMESTAMP = "19700101000000";
	static final String DATE_FORMAT_PATTERN = "yyyyMMddHHmmss";
	public static final String BOOKMARK_ACTION = CloudShelfSyncService.class.getPackage().getName() + ".BMARK";
	public static final int ACTION_STORE = 1;
	public static final int ACTION_SOFTWARE = 2;
	public static final int ACTION_SUBSCRIPTION = 3;
	public static final int ACTION_RECOMMEND = 6;
	
	private static final int BOOKMARK_SYNC_TYPE = 6;
	private static int maxSyncRetries = 5;
	private static int maxDownloadRetries = 5;
	private static int fetchLimit = 19;
	private int syncState;
	private Context context;
	private ContentResolver contentResolver;
	ContentProviderClient contentsClient;
	ContentProviderClient subscriptClient;
	ContentProviderClient seriesClient;
	private SCStatusMonitor statusMonitor;

	private static final String ID_KEY = "id";

	private static final CrashHandler DOWNLOAD_LOGGER = new CrashHandler("DownloadRun");
	private static final String TAG = "SCCloudShelfService";

	private ContentValues bookValues;

	private List<ContentValues> authorList;

	// 著者情報MAP
	public List<HashMap<String, String>> authorMaps = new ArrayList<HashMap<String, String>>();
	private ContentValues cachedValues;

	public ContentValues contentValues = new ContentValues();

	/**
	 * Appends one author row per entry in authorMaps to authorList, which must already be created.
	 * Each entry's values are quoted through SyncUtils.putQuoted. Always returns success.
	 */
	private ServerResult prepareRows() {
		for (int i = 0; i < authorMaps.size(); i++) {
			HashMap<String, String> map = authorMaps.get(i);
			// A new ContentValues is made for every author so the rows added to the list do not
			// share one object.
			this.cachedValues = new ContentValues();
			SyncUtils.putQuoted(this.cachedValues, AuthorTable.AUTHOR_ID_COLUMN, map.get(ID_KEY));
			SyncUtils.putQuoted(this.cachedValues, AuthorTable.AUTHOR_COLUMN, map.get("name"));
			SyncUtils.putQuoted(this.cachedValues, AuthorTable.AUTHOR_KANA_COLUMN, map.get("nameKana"));
			SyncUtils.putQuoted(this.cachedValues, AuthorTable.AUTHOR_SEX_COLUMN, map.get("gender"));
			this.authorList.add(this.cachedValues);
		}

		return new ServerResult(0);
	}

	/**
	 * Each flag turns its check on or off. The return value is 1 storage, 2 network, 3 cancel-all
	 * or 0 when all enabled checks pass, and the first failing check in that order is the one
	 * returned.
	 */
	private int checkSyncConditions(boolean mounted, boolean network, boolean cancelAll) {
		if (mounted && !this.statusMonitor.isExternalStorageMounted()) {
			ErrorLogger.logInfo(TAG, "getSdcardStatus FALSE");
			return 1;
		}
		if (network && !SCStatusMonitor.getInstance().isActiveNetworkConnected(this.context)) {
			ErrorLogger.logInfo(TAG, "getNetworkStatus FALSE");
			return 2;
		}
		if (cancelAll && this.statusMonitor.isCancelAll()) {
			ErrorLogger.logInfo(TAG, "mCancelAllStatus TRUE");
			return 3;
		}
		return 0;
	}

	private ServerResult upsertSeries(String seriesId, String series, String seriesKana) {
		int count;

		if (this.bookValues == null) {
			return new ServerResult(0);
		}

		String dbSeriesId = this.bookValues.getAsString(SeriesTable.COLUMN_SERIES_ID);
		String dbSeries = this.bookValues.getAsString(SeriesTable.COLUMN_SERIES);
		String dbSeriesKana = this.bookValues.getAsString(SeriesTable.COLUMN_SERIES_KANA);

		// All three series fields must already be in bookValues. If any is missing, nothing is
		// written and success is still returned.
		if (dbSeriesId == null || dbSeries == null || dbSeriesKana == null) {
			ErrorLogger.logError(TAG, "s_id == null || s == null || s_kana == null");
			return new ServerResult(0);
		}

		Uri uri = android.net.Uri.withAppendedPath(ContentProviderUtils.MW_URI, "series");
		String[] columns = { SeriesTable.COLUMN_SERIES_ID, SeriesTable.COLUMN_SERIES, SeriesTable.COLUMN_SERIES_KANA };

		if (SyncUtils.isEmpty(seriesId)) {
			ErrorLogger.logError(TAG, "KJFSeriesTable.SERIES_ID : invalid data");
			return new ServerResult(250, 51011);
		}

		// The id is escaped before it is put inside the quoted SQL literal; the two queries below
		// rebuild this same string.
		String query = SeriesTable.COLUMN_SERIES_ID + "='" + SyncUtils.escapeQuotes(seriesId) + "'";

		Cursor cur = null;
		try {
			if (this.seriesClient != null) {
				cur = this.seriesClient.query(uri, columns, query, null, null);
			} else {
				cur = this.contentResolver.query(uri, columns, query, null, null);
			}
		} catch (SQLiteFullException sqlEx) {
			ErrorLogger.logError(TAG, "SQLiteFullException = " + sqlEx);
			return new ServerResult(120, 20002);
		} catch (Exception e) {
			ErrorLogger.logDebug(TAG, "Exception = " + e);
			return new ServerResult(270, 71037);
		}

		if (cur == null) {
			ErrorLogger.logError(TAG, "cur == null.");
			return new ServerResult(220, 21009);
		}
		count = cur.getCount();
		if (count == 0) {
			cur.close();
			try {
				if (this.seriesClient != null) {
					this.seriesClient.insert(uri, this.bookValues);
				} else {
					this.contentResolver.insert(uri, this.bookValues);
				}
			} catch (SQLiteFullException sqlEx) {
				ErrorLogger.logError(TAG, "SQLiteFullException = " + sqlEx);
				return new ServerResult(120, 21002);
			} catch (Exception e) {
				ErrorLogger.logDebug(TAG, "Exception = " + e);
				return new ServerResult(270, 71037);
			}
		} else if (count == 1) {
			cur.moveToFirst();
			String dbSer = cur.getString(1);
			String dbSerKana = cur.getString(2);
			// This compares the row against the arguments, but the insert and update write
			// bookValues. Both must be filled from the same series, normally through
			// setSeriesValues first.
			if (series.equals(dbSer) && seriesKana.equals(dbSerKana)) {
				cur.close();
			} else {
				query = SeriesTable.COLUMN_SERIES_ID + "='" + SyncUtils.escapeQuotes(seriesId) + "'";

				try {
					if (this.seriesClient != null) {
						this.seriesClient.update(uri, this.bookValues, query, null);
					} else {
						this.contentResolver.update(uri, this.bookValues, query, null);
					}
				} catch (SQLiteFullException sqlEx) {
					ErrorLogger.logError(TAG, "SQLiteFullException = " + sqlEx);
					return new ServerResult(120, 21002);
				} catch (Exception e) {
					ErrorLogger.logDebug(TAG, "Exception = " + e);
					return new ServerResult(270, 71037);
				} finally {
					cur.close();
				}
			}
		} else {
			cur.close();
			ErrorLogger.logVerbose(TAG, "SERIES_ID is not one.");
			query = SeriesTable.COLUMN_SERIES_ID + "='" + SyncUtils.escapeQuotes(seriesId) + "'";

			try {
				if (this.seriesClient != null) {
					this.seriesClient.update(uri, this.bookValues, query, null);
				} else {
					this.contentResolver.update(uri, this.bookValues, query, null);
				}
			} catch (SQLiteFullException sqlEx) {
				ErrorLogger.logError(TAG, "SQLiteFullException = " + sqlEx);
				return new ServerResult(120, 21002);
			} catch (Exception e) {
				ErrorLogger.logDebug(TAG, "Exception = " + e);
				return new ServerResult(270, 71037);
			}
		}

		return new ServerResult(0);
	}

	private ServerResult setSeriesValues(String seriesId, String seriesName, String seriesNameKana) {
		SyncUtils.putQuoted(this.bookValues, SeriesTable.COLUMN_SERIES_ID, seriesId);
		SyncUtils.putQuoted(this.bookValues, SeriesTable.COLUMN_SERIES, seriesName);
		SyncUtils.putQuoted(this.bookValues, SeriesTable.COLUMN_SERIES_KANA, seriesNameKana);

		return new ServerResult(0);
	}

	/**
	 * The result is returned as a boolean, and syncState records the reason: 1 storage not mounted
	 * (not checked when syncType is 4), 2 no network, 3 cancel-all, 4 already syncing. It stays -1
	 * when nothing aborts. The order of the checks decides which reason wins when several apply.
	 */
	private boolean checkAbort(int syncType) {
		syncState = -1;
		if (syncType != 4 && !this.statusMonitor.isExternalStorageMounted()) {
			ErrorLogger.logInfo(TAG, "getSdcardStatus FALSE");
			syncState = 1;
			return true;
		} else if (!SCStatusMonitor.getInstance().isActiveNetworkConnected(this.context)) {
			ErrorLogger.logInfo(TAG, "getNetworkStatus FALSE");
			syncState = 2;
			return true;
		} else if (this.statusMonitor.isCancelAll()) {
			ErrorLogger.logInfo(TAG, "mCancelAllStatus TRUE");
			syncState = 3;
			return true;
		} else if (this.statusMonitor.isSyncing()) {
			ErrorLogger.logInfo(TAG, "mCancelStatus TRUE");
			syncState = 4;
			return true;
		}
		return false;
	}

	private ServerResult updateSubscriptDb(String bookId, String contentsId, String purchaseDate, String endDate) {

		String query;
		ContentValues values;

		if (SyncUtils.isEmpty(bookId) || SyncUtils.isEmpty(contentsId) || SyncUtils.isEmpty(purchaseDate)) {
			ErrorLogger.logError(TAG, "updateDbForMstSubscript : MUST data == null");
			return new ServerResult(250, 51011);
		}

		Uri uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "subscript");
		String[] columns = { SubscriptTable.COLUMN_PARENT_ID, SubscriptTable.COLUMN_CONTENTS_ID, SubscriptTable.COLUMN_PURCHASE_DATE };
		query = SubscriptTable.COLUMN_PARENT_ID + "='" + SyncUtils.escapeQuotes(bookId) + "'";

		Cursor curSub = null;
		try {
			if (this.subscriptClient != null) {
				curSub = this.subscriptClient.query(uri, columns, query, null, null);
			} else {
				curSub = this.contentResolver.query(uri, columns, query, null, null);
			}
		} catch (SQLiteFullException sqlEx) {
			ErrorLogger.logError(TAG, "SQLiteFullException = " + sqlEx);
			return new ServerResult(120, 21002);
		} catch (Exception e) {
			ErrorLogger.logDebug(TAG, "Exception = " + e);
			return new ServerResult(270, 71037);
		}

		if (curSub == null) {
			ErrorLogger.logError(TAG, "curSub == null.");
			return new ServerResult(220, 21009);
		}

		int count = curSub.getCount();
		if (count == 0) {
			// SubscritptDataが存在しない場合は新規に追加
			curSub.close();

			values = new ContentValues();
			SyncUtils.putQuoted(values, SubscriptTable.COLUMN_PARENT_ID, bookId);
			SyncUtils.putQuoted(values, SubscriptTable.COLUMN_CONTENTS_ID, contentsId);
			// The stored purchase date is the current time, not the purchaseDate argument; that
			// argument is only checked for emptiness above.
			SyncUtils.putQuoted(values, SubscriptTable.COLUMN_PURCHASE_DATE, ServerConfig.SLASH_DATE_TIME_FORMAT.format(new Date()));
			try {
				if (this.subscriptClient != null) {
					this.subscriptClient.insert(uri, values);
				} else {
					this.contentResolver.insert(uri, values);
				}
			} catch (SQLiteFullException sqlEx) {
				ErrorLogger.logError(TAG, "SQLiteFullException = " + sqlEx);
				return new ServerResult(120, 21002);
			} catch (Exception e) {
				ErrorLogger.logDebug(TAG, "Exception = " + e);
				return new ServerResult(270, 71037);
			}
		} else if (count > 0) {
			// When several rows share this parent id, only the first row's contents id and
			// purchase date are used; the others are not touched here.
			if (count != 1) {
				ErrorLogger.logVerbose(TAG, "PARENT_ID is not one.");
			}
			curSub.moveToFirst();
			String contentId = curSub.getString(curSub.getColumnIndex(SubscriptTable.COLUMN_CONTENTS_ID));
			String purDate = curSub.getString(curSub.getColumnIndex(SubscriptTable.COLUMN_PURCHASE_DATE));
			curSub.close();

			// さらにContentsDBも参照して最新のEndDateを取ってくる
			uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "contents");
			columns = new String[] { ContentsColumns.END_DATE_COLUMN };
			query = ContentsColumns.CONTENTS_ID_COLUMN + "='" + SyncUtils.escapeQuotes(contentId) + "'";

			Cursor curCon = null;
			try {
				if (this.contentsClient != null) {
					curCon = this.contentsClient.query(uri, columns, query, null, null);
				} else {
					curCon = this.contentResolver.query(uri, columns, query, null, null);
				}
			} catch (SQLiteFullException sqlEx) {
				ErrorLogger.logError(TAG, "SQLiteFullException = " + sqlEx.getMessage());
				return new ServerResult(120, 21002);
			} catch (Exception e) {
				ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
				return new ServerResult(270, 71037);
			}

			if (curCon == null) {
				ErrorLogger.logError(TAG, "curCon == null.");
				return new ServerResult(220, 21009);
			}

			// A subscript row whose contents row is missing is reported as a 270/71037 failure
			// rather than being ignored.
			if (curCon.getCount() > 0) {
				curCon.moveToFirst();
				String conEndDate = curCon.getString(curCon.getColumnIndex(ContentsColumns.END_DATE_COLUMN));
				curCon.close();

				// This is the shared ServerConfig formatter, so setting GMT here changes its zone
				// for every later user of it, including the purchase-date insert above.
				DateFormat df = ServerConfig.SLASH_DATE_TIME_FORMAT;
				df.setTimeZone(ServerConfig.GMT_ZONE);

				// A null end date in the contents row leaves dateCon null; the check below tests
				// conEndDate == null first, so compareTo is never called with a null argument.
				Date dateCon = conEndDate == null ? null : df.parse(conEndDate, new ParsePosition(0));
				Date dateSub = df.parse(endDate, new ParsePosition(0));

				// The subscript row is rewritten only when there is no stored end date or the
				// given endDate is strictly later; equal or earlier dates leave it unchanged. Only
				// CONTENTS_ID is written, plus PURCHASE_DATE when that was null.
				if (conEndDate == null || dateSub.compareTo(dateCon) > 0) {

					query = SubscriptTable.COLUMN_PARENT_ID + "='" + SyncUtils.escapeQuotes(bookId) + "'";
					uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "subscript");
					values = new ContentValues();

					if (purDate == null) {
						ErrorLogger.logError(TAG, "purchaseDate == null");
						SyncUtils.putQuoted(values, SubscriptTable.COLUMN_PURCHASE_DATE, df.format(new Date()));
					}

					SyncUtils.putQuoted(values, SubscriptTable.COLUMN_CONTENTS_ID, contentId);
					try {
						if (this.subscriptClient != null) {
							this.subscriptClient.update(uri, values, query, null);
						} else {
							this.contentResolver.update(uri, values, query, null);
						}
					} catch (SQLiteFullException sqlEx) {
						ErrorLogger.logError(TAG, "SQLiteFullException = " + sqlEx.getMessage());
						return new ServerResult(120, 21002);
					} catch (Exception e) {
						ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
						return new ServerResult(270, 71037);
					}
				}
			} else {
				ErrorLogger.logVerbose(TAG, "curCon.getCount(): count < 1");
				curCon.close();
				return new ServerResult(270, 71037);
			}
		} else {
			curSub.close();
			ErrorLogger.logVerbose(TAG, "count < 0");
			return new ServerResult(270, 71037);
		}

		return new ServerResult(0);
	}

	/*
	 * カバー格納用ホルダー存在チェック
	 */
	private static boolean createCoversFolder() {
		String strDir = ExternalStorage.getExternalStorageDirectory().getPath() + "/SND/0001/covers";
		ErrorLogger.logError(TAG, "crateing directory: " + strDir);
		File destDir = new File(strDir);

		// Only a single directory level is made here, so this fails if the parent directories
		// under external storage do not exist.
		if (!destDir.exists()) {
			try {
				/*
				 * 例外が発行される場合あり
				 */
				if (!destDir.mkdir()) {
					ErrorLogger.logError(TAG, "createCoversFolder: case 1");
					return false;
				}
			} catch (SecurityException se) {
				ErrorLogger.logError(TAG, "createCoversFolder: case 2");
				return false;
			}
		}

		// The .nomedia marker is created even when the folder already existed, so older folders
		// get it too. A marker that already exists counts as success.
		String noMediaFile = strDir + "/.nomedia";
		ErrorLogger.logError(TAG, "crateing file: " + noMediaFile);
		destDir = new File(noMediaFile);

		if (!destDir.exists()) {
			try {

				if (!destDir.createNewFile()) {
					ErrorLogger.logError(TAG, "createCoversFolder: case 3");
					return false;
				}

			} catch (IOException e) {
				ErrorLogger.logError(TAG, "createCoversFolder: case 4");
				return false;
			}
		}

		ErrorLogger.logError(TAG, "createCoversFolder: case 5");
		return true;
	}

	private String nullToDisplay(String target) {
		return target == null ? "NULL" : target;
	}

	/**
	 * Any failure during cleanup, including a full database, is logged and returned as false
	 * rather than being thrown.
	 */
	private boolean deleteCache() {
		Logger.logInfo(TAG, "deleteExpiredContents");
		try {
			ContentQueries.cleanExpiredContents(this.context);
		} catch (SQLiteFullException sqlEx) {
			Logger.logError(TAG, "delete expired contents SQLiteFullException", sqlEx);
			return false;
		} catch (Exception e) {
			Logger.logError(TAG, "delete expired contents exception", e);
			return false;
		}

		return true;
	}

	/**
	 * Returns 31014 for a missing stream or a broken top-level object, 51004 for an I/O error
	 * inside a section, and otherwise the result of the last list section parsed. An earlier
	 * section's error code is overwritten by a later one.
	 */
	private int parseDownloadJson(InputStream inputStream, long ifModifiedSince, int syncType) {
		if (inputStream == null) {
			return 31014;
		}
		
		InputStreamReader inputStreamReader;
		try {
			inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return 31014;
		}
		
		JsonReader reader = new JsonReader(inputStreamReader);
		try {
			int result = 0;
			// errors on the top-level object structure count as a stream error
			try {
				reader.beginObject();
			} catch (IOException ex) {
				return 31014;
			}
			while (true) {
				try {
					if (!reader.hasNext()) {
						reader.endObject();
						break;
					}
				} catch (IOException ex) {
					return 31014;
				}
				String name = reader.nextName();
				if (name.equals("header")) {
					this.parseHeader(reader, syncType);
				} else if (name.equals("downloadInfo") && reader.peek() != JsonToken.NULL) {
					result = this.parseContentsList(reader);
				} else if (name.equals("dropOutInfoExpired") && reader.peek() != JsonToken.NULL) {
					// Expired and canceled entries go through the same parser.
					result = this.parseBookmarkList(reader);
				} else if (name.equals("dropOutInfoCanceled") && reader.peek() != JsonToken.NULL) {
					result = this.parseBookmarkList(reader);
				} else {
					reader.skipValue();
				}
			}
			return result;
		} catch (IOException ex) {
			return 51004;
		} finally {
			// The reader is closed on every return path, which also closes the given stream.
			try {
				reader.close();
			} catch (IOException ignore1) {
			}
		}
	}

	/**
	 * Commit or rollback is requested by inserting into a special URI. Failures are only logged,
	 * so the caller never learns whether the transaction ended.
	 */
	private void endTransaction(boolean notRollback) {
		Uri rollbackUri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "rollback");
		Uri commitUri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "commit");

		// Logs "Start Transaction" even though this method ends one.
		ErrorLogger.logInfo(TAG, "Start Transaction");
		try {
			if (notRollback) {
				this.contentResolver.insert(commitUri, contentValues);
			} else {
				this.contentResolver.insert(rollbackUri, contentValues);
			}
		} catch (SQLiteFullException sqlEx) {
			ErrorLogger.logError(TAG, "SQLiteFullException = " + sqlEx);
		} catch (Exception e) {
			ErrorLogger.logDebug(TAG, "Exception = " + e);
		}
	}

	/**
	 * A cloudShelfId of -1 means no record. Success requires exactly one deleted row, so zero
	 * matches or duplicate matches both return false.
	 */
	private boolean deleteCloudShelfRecord(DownloadRequest request) {
		if (request.cloudShelfId == -1) {
			ErrorLogger.logInfo(TAG, "deleteDB: parameter is wrong.");
			return false;
		}
		
		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
		String query = CloudShelfColumns.CLOUD_SHELF_ID_COLUMN + "='" + request.cloudShelfId + "'";

		int deleted = 0;
		try {
			deleted = this.contentResolver.delete(uri, query, null);
		} catch (Exception ex) {
			ErrorLogger.logDebug(TAG, "Exception = " + ex.getMessage());
			return false;
		}

		if (deleted != 1) {
			ErrorLogger.logInfo(TAG, "deleteDB: DB delete: result != 1");
			return false;
		}

		return true;
	}

}
