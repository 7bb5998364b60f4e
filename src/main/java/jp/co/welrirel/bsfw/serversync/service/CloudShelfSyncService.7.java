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
import java.io.IOException;
import java.util.ArrayList;
import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.bsfw.cmc.provider.CloudShelfTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.serversync.CloudShelfDownloader;
import jp.co.welrirel.bsfw.serversync.DownloadRequest;
import jp.co.welrirel.bsfw.serversync.ISCCloudShelfService;
import jp.co.welrirel.bsfw.serversync.ProgressListener;
import jp.co.welrirel.bsfw.serversync.ProgressState;
import jp.co.welrirel.bsfw.serversync.UrlNormalizer;
import jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.utils.DownloadContentInfo;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

// CloudShelfSyncService - Cloud shelf synchronization service

public class CloudShelfSyncService extends ISCCloudShelfService.Stub implements ProgressListener {

    public static final String BOOKMARK_ACTION = CloudShelfSyncService.class.getPackage().getName()
            + ".BMARK";
    
    /**
     * These values are powers of two, so they can be combined as bit flags. For example, 1 | 4
     * equals 5 and means store plus DL info.
     */
    private static final int PRIVATE_ACTION_STORE = 1;
    private static final int PRIVATE_ACTION_SOFTWARE = 2;
    private static final int PRIVATE_ACTION_DL_INFO = 4;
    
    private static final int UNSET_VALUE = -1;
    
    static final int DEFAULT_BATCH_SIZE = 4;

	private static final int BOOKMARK_SYNC_TYPE = 6;
	
	static final int STATUS_PAUSED_2 = 2;
	static final int STATUS_PAUSED_3 = 3;
	static final int STATUS_PAUSED_5 = 5;
	static final int PAUSE_REASON_4 = 4;

	public static final int PAUSE_REASON_THREE = 3;
	private int contentTotal = 0;
	private static final int STATE_ERROR = 3;
    
    private static final String NAME_KEY = "name";
    private static final String GENDER_KEY = "gender";
    
	private static int MAX_SYNC_RETRIES = 5;
	private static int RETRY_LIMIT_4 = 5;

	/** Timestamp constants */
	static final String EPOCH_TIMESTAMP = "19700101000000";
	
    private static final int PARSE_INDEX_0 = 0;
	private static final int ACTION_ADD = 1;
	private static final int PARSE_INDEX_2 = 2;
    private static int MAX_RETRY_COUNT = 5;
    
    // Sync state
    private int syncState;
    public int resultCode;
    public int processedCount;
    
    private Context appContext;
    private SCService cloudShelfService;
    private CloudShelfDownloader contentDownloader;
    private SCStatusMonitor statusMonitor;
    
    private ContentResolver contentResolver;
    ContentProviderClient contentsClient;
    ContentProviderClient cloudShelfClient;
    ContentProviderClient authorClient;
    private ArrayList<DownloadContentInfo> downloadInfos = new ArrayList<DownloadContentInfo>();

    /** Content values for database operations */
	public ContentValues contentValues = new ContentValues();
    private int completedCount = 0;
	
    /**
     * Commit or rollback is requested by inserting into the matching provider path. Failures are
     * only logged, so callers never learn whether it took effect.
     */
    private void recordTransaction(boolean commit) {
        Uri contentUri = ProviderContract.CONTENT_URI;
        Uri rollbackUri = Uri.withAppendedPath(contentUri, "rollback");
        Uri commitUri = Uri.withAppendedPath(contentUri, "commit");
		ErrorLogger.logInfo("SCCloudShelfService", "Start Transaction");
		try {
			if (commit) {
				contentResolver.insert(commitUri, contentValues);
			} else {
				contentResolver.insert(rollbackUri, contentValues);
			}
		} catch (SQLiteFullException exception) {
			ErrorLogger.logError("SCCloudShelfService",
					"SQLiteFullException = " + exception);
		} catch (Exception e) {
			ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e);
		}
	}
    
    private void closeContentsClient() {
        if (contentsClient != null) {
            contentsClient.close();
            contentsClient = null;
        }
    }
    
    private void closeFClient() {
        if (cloudShelfClient != null) {
            cloudShelfClient.close();
            cloudShelfClient = null;
        }
    }
    
    private void closeTransactionClient() {
        if (authorClient != null) {
            authorClient.close();
            authorClient = null;
        }
    }
    
	/**
	 * Marks every queued download as on the cloud shelf inside one transaction. Returns 0 on
	 * success, otherwise the status of a ProgressState error.
	 */
	private int writeDatabase() {
		Cursor cur = null;

		// A free-space reading of -1 means the size could not be read. Anything under 100000 bytes
		// is reported as a capacity shortage before any write is attempted.
		long size = CloudShelfDownloader.getExternalFreeBytes();
		if (size == -1) {
			return new ProgressState(120, 21001).status;
		}
		if (100000L > size) {
			ErrorLogger.logError("SCCloudShelfService",
					"writeDB: " + "Capacity_Shortage_Error");
			return new ProgressState(120, 21002).status;
		}

		Uri URI_CONTENTS = Uri.withAppendedPath(ContentProviderUtils.MW_URI,
				"contents");
		final String[] Cols_CONTENTS = { ContentsColumns.CONTENTS_ID,
				ContentsColumns.PRODUCT };
		final String whereA_CONTENTS_ID = "=";
		final String whereB = "'";
		final String whereC = "'";

		Uri URI_FCloudShelf = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
		final String[] Cols_FCloudShelf = { CloudShelfTable.CLOUD_SHELF_ID };
		final String whereA_FCloudShelf = "=";
		final String whereB_FCloudShelf = "'";
		final String whereC_FCloudShelf = "'";

		// Both transactions are opened before the loop. Every early return below rolls back
		// through endTransaction(false) and recordTransaction(false), except the getString failure
		// path.
		startTransaction();
		recordCloudShelfTransaction();

		// Each entry must carry a non-empty contentsId. One empty id aborts the whole batch, so no
		// entry from this call is committed.
		for (DownloadContentInfo info : downloadInfos) {
			{
				if( UrlNormalizer.isEmpty( info.contentsId )) {
					ErrorLogger.logError("SCCloudShelfService","KJFContentsTable.CONTENTS_ID : invalid data");
					endTransaction( false );
					recordTransaction( false );
					return new ProgressState( 250, 51011 ).status;
				}

				// Deletes any existing cloudShelf row for this contents id before the contents row
				// is flagged. The id is quote-escaped because it is spliced into a single-quoted
				// literal.
				String wSelect = CloudShelfColumns.CONTENTS_ID
						+ whereA_FCloudShelf + whereB_FCloudShelf
						+ UrlNormalizer.escapeQuotes(info.contentsId)
						+ whereC_FCloudShelf;
				try {
					cur = contentResolver.query(URI_FCloudShelf,
							Cols_FCloudShelf, wSelect, null, null);
				} catch (SQLiteFullException exception) {
					ErrorLogger.logError("SCCloudShelfService",
							"SQLiteFullException = " + exception);
					endTransaction(false);
					recordTransaction(false);
					return new ProgressState(120, 21002).status;
				} catch (Exception e) {
					ErrorLogger
							.logDebug("SCCloudShelfService", "Exception = " + e);
					endTransaction(false);
					recordTransaction(false);
					return new ProgressState(270, 71037).status;
				}
				if (cur == null) {
					ErrorLogger.logError("SCCloudShelfService", "cur == null.");
					endTransaction(false);
					recordTransaction(false);
					return new ProgressState(220, 21009).status;
				}
				// The row is deleted only when exactly one match exists. Zero or several matches
				// leave the table untouched.
				int count = cur.getCount();
				cur.close();
				if (count == 1) {
					contentResolver.delete(URI_FCloudShelf, wSelect, null);
				}

				String wSelectC = ContentsColumns.CONTENTS_ID
						+ whereA_CONTENTS_ID + whereB
						+ UrlNormalizer.escapeQuotes(info.contentsId)
						+ whereC;
				try {
					cur = contentResolver.query(URI_CONTENTS, Cols_CONTENTS,
							wSelectC, null, null);
				} catch (SQLiteFullException exception) {
					ErrorLogger.logError("SCCloudShelfService",
							"SQLiteFullException = " + exception);
					endTransaction(false);
					recordTransaction(false);
					return new ProgressState(120, 21002).status;
				} catch (Exception e) {
					ErrorLogger
							.logDebug("SCCloudShelfService", "Exception = " + e);
					endTransaction(false);
					recordTransaction(false);
					return new ProgressState(270, 71037).status;
				}
				if (cur == null) {
					ErrorLogger.logError("SCCloudShelfService", "cur == null.");
					endTransaction(false);
					recordTransaction(false);
					return new ProgressState(220, 21009).status;
				}
				count = cur.getCount();
				String product = "";
				// The product column is read only for a unique match. With zero or several matches
				// the contents row is not updated at all.
				if (count == 1) {
					try {
						cur.moveToFirst();
						product = cur.getString(cur
								.getColumnIndex(ContentsColumns.PRODUCT));
					} catch (Exception e) {
						cur.close();
						return new ProgressState(220, 21009).status;
					}
				}
				cur.close();
				if (count == 1) {
					// contentValues is a shared field and is also passed to the transaction
					// inserts. It is cleared here so earlier keys do not leak into this update.
					contentValues.clear();
					UrlNormalizer.putInt(contentValues,
							ContentsColumns.CLOUD_SHELF_FLAG, 1);

					// Missing product means null, empty, or the literal text "null". Any of these
					// also sets NO_PRODUCT_FLAG alongside CLOUD_SHELF_FLAG.
					if (product == null || product.length() == 0
							|| product.equals("null")) {
						UrlNormalizer.putInt(contentValues,
								ContentsColumns.NO_PRODUCT_FLAG, 1);
					}
					try {
						contentResolver.update(URI_CONTENTS,
								contentValues, wSelectC, null);
					} catch (SQLiteFullException exception) {
						ErrorLogger.logError("SCCloudShelfService",
								"SQLiteFullException = "
										+ exception);
						endTransaction(false);
						recordTransaction(false);
						return new ProgressState(120, 21002).status;
					} catch (Exception e) {
						ErrorLogger.logDebug("SCCloudShelfService",
								"Exception = " + e);
						endTransaction(false);
						recordTransaction(false);
						return new ProgressState(270, 71037).status;
					}
				}
			}
		}
		// The queue is emptied only after every entry succeeded. On any error return it keeps its
		// entries.
		this.downloadInfos.clear();
		endTransaction(true);
		recordTransaction(true);
		return new ProgressState(0).status;
	}
    
    
	/**
	 * Reads the "count" member of the current JSON object and skips every other member. A null
	 * count is skipped like an unknown key.
	 */
	private void parseExpectedCount(JsonReader reader, int kj)
			throws IOException {

		reader.beginObject();
		String expectedCount = null;
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("count") && reader.peek() != JsonToken.NULL) {
				expectedCount = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		// If "count" is absent or null, expectedCount stays null and Integer.valueOf throws
		// NumberFormatException. Non-numeric text throws the same way.
		int contentTotal = Integer.valueOf(expectedCount);
		// Only a positive count replaces the stored total. Zero or a negative value keeps the
		// previous contentTotal.
		if (0 < contentTotal){
			this.contentTotal = contentTotal;
		}
	}
    
    private void recordCloudShelfTransaction() {
        Uri transactionUri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "transaction");
		ErrorLogger.logInfo("SCCloudShelfService", "Start Transaction cloudshelf");
		try {
			contentResolver.insert(transactionUri, contentValues);
		} catch (SQLiteFullException exception) {
			ErrorLogger.logError("SCCloudShelfService",
					"SQLiteFullException = " + exception);
		} catch (Exception e) {
			ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e);
		}
	}
    
    /**
     * Downloads the thumbnail for r and returns 0 on success or -1 on pause or error. The local
     * content file is removed and a sync runs before the action is checked.
     */
    private int runThumbnailDownload(DownloadRequest r) {
        ErrorLogger.logError("SCCloudShelfService", "doDownloadThumbnail start");
        int pauseReason = 0;

        r.phase = 0;

        resetProgress(false);

        // Phase 4 marks the thumbnail as done. An abort with a non-zero pause reason leaves before
        // any download, and the break ends the loop after a single successful download.
        while (4 != r.phase) {
            if (checkAbort(r.action)) {
                pauseReason = checkPauseReason(r);
                if (pauseReason != 0) {
                    return -1;
                }
            }
            if (r.checkPhase(4)) {
                ErrorLogger.logInfo("SCCloudShelfService",
                        "request = " + r.request);
            } else {
                ErrorLogger.logInfo("SCCloudShelfService", "DL thumbnail");
                ProgressState progState = contentDownloader.downloadThumbnail(r);
                if (progState.status != 0) {
                    ErrorLogger.logInfo("SCCloudShelfService", "Error: DL thumbnail");
                    resetFilename(r, progState);
                    return -1;
                }
                r.setPhase(4);
                notifyProgress(r.downloadId, 100,
                        r.action);
                completedCount = 100;
                processedCount = 100;
                break;
            }
        }
        String filePath = UrlNormalizer.buildExternalPath(
                "/SND/0001/contents/", r.fileName);
        UrlNormalizer.deleteFile(filePath);
        ErrorLogger.logInfo("SCCloudShelfService", "start sync");
        SCExecSync.sync();
        ErrorLogger.logInfo("SCCloudShelfService", "sync completed");
        ErrorLogger.logInfo("SCCloudShelfService", "download completed");
		// Only action 7 is accepted after the download. Any other action is reported as not
		// supported (71008) after the file has already been deleted.
		if (r.action != 7) {
			ErrorLogger.logVerbose("SCCloudShelfService",
					"Not Support action= " + r.action);
			r.errorDetail = 71008;
			ErrorLogger.logVerbose("SCCloudShelfService", "Error: "
					+ "Not_Support_Action_Error = "
					+ r.errorDetail);
            handleError2(r, new ProgressState(270, 71008));
			pauseReason = -1;
			return pauseReason;
		}

        if (r.needsShelfRefresh()) {
            contentResolver.notifyChange(
                    ContentProviderUtils.ALLSHELF_CHANGED_URI,
                    null);
        }

        contentResolver.notifyChange(
                ContentProviderUtils.BOOK_DOWNLOADED_URI,
                null);
        // Status 5 is written to the database by updateDb and then broadcast. If the write fails,
        // the status change is not broadcast.
        r.status = 5;

        if (!updateDb(r)) {
            handleError2(r, new ProgressState(270, 71014));
            return -1;
        }

        cloudShelfService.broadcastCloudShelfStatusChanged(
                r.downloadId, r.status);
        cloudShelfService
                .broadcastCloudShelfThumbnailChanged(
                        r.downloadId);
        updateCoverPath(r.fileName);

        return 0;
    }
    
	/**
	 * Maps syncState to a ProgressState recorded through resetFilename. Returns -1 to stop the
	 * download or 0 to let it continue.
	 */
	private int checkPauseReason( DownloadRequest request ) {
		int result = 0;

		switch (syncState) {
		case 1:
			resetFilename(request,
					new ProgressState(120, 21001));
			result = -1;
			break;
		case STATUS_PAUSED_2:
			resetFilename(request,
					new ProgressState(130, 31001));
			result = -1;
			break;

		case STATUS_PAUSED_3:
			resetFilename(request,
					new ProgressState(180, 81001));
			result = -1;
			break;

		// With reason 4, only the download the monitor reports as current is stopped. For any
		// other id, syncing is switched off and the request goes on.
		case PAUSE_REASON_4:
			int currentWideDownloadId = statusMonitor.getStatus();
			if (request.downloadId == currentWideDownloadId) {
				resetFilename(request,
						new ProgressState(280, 81001));
				result = -1;
			} else {
				ErrorLogger.logInfo("SCCloudShelfService",
						"Requested donwloadId is not WORKING.");
				statusMonitor
						.setSyncing(false);
				result = 0;
				}
			break;

		default:
			ErrorLogger.logVerbose("SCCloudShelfService",
					"ERROR: Not Support PAUSE_REASON");
			resetFilename(request,
					new ProgressState(270, 71008));
			result = -1;
			break;
		}
		return result;
	}
	
	/**
	 * Translates a pause reason into a stored and broadcast status. Reasons 1 and 2 give status 2,
	 * reason 3 gives status 3, and other values change nothing.
	 */
	private void reportPauseError(int pauseReason, int id) {
		ProgressState result;
		int status = UNSET_VALUE;

		switch (pauseReason) {
		case 1:
			result = new ProgressState(120, 21001);
			status = 2;
			break;

		case 2:
			 result = new ProgressState(130, 31001);
			 status = 2;
			break;

		case 3:
			 result = new ProgressState(180, 81001);
			 status = 3;
			break;

		default:
			ErrorLogger.logInfo("SCCloudShelfService",
					"not support PAUSE_REASON");
			result = null;
			break;
		}

		if (null != result) {
			ErrorLogger.logInfo("SCCloudShelfService",
					"[res] result: " + result.status + " detail: "
						+ result.progress);
			// Detail 81001 updates the status without broadcasting an error.
			if (81001 != result.progress) {
				cloudShelfService
						.broadcastReceivedError(result.progress);
			}
            updateStatus(id, status, result.progress);
            cloudShelfService
.broadcastCloudShelfStatusChanged(id, status);
        }
    }
	
	/**
	 * Succeeds only when exactly one cloudShelf row matches downloadId. A null values argument
	 * fails with no query being made.
	 */
	public boolean updateFieldsById(int downloadId, ContentValues values) {
		if (values == null) {
			ErrorLogger.logVerbose("SCCloudShelfService",
					"setFieldDataFromKJFCloudShelfTable: "
							+ "detail = 71027");
			return false;
		}
		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
		final String whereA = "=";
		final String whereB = "'";
		final String whereC = "'";
		String selection = CloudShelfColumns.DOWNLOAD_ID + whereA
				+ whereB + String.valueOf(downloadId) + whereC;
		try {
			int updatedRecords = contentResolver.update(uri, values, selection, null);
			// Zero or several updated rows both count as failure. Rows already changed by a
			// multi-row update stay changed.
			if (updatedRecords != 1) {
				ErrorLogger.logVerbose("SCCloudShelfService",
						"setFieldDataFromKJFCloudShelfTable: "
								+ "detail = 71005");
				return false;
			}
		} catch (Exception e) {
			ErrorLogger.logVerbose("SCCloudShelfService",
					"Exception = " + e.getMessage());
			return false;
		}

		return true;
	}
    
    /**
     * Returns the field's text for a single matching row. Null is returned for a null field, a
     * query error, a null cursor, or zero or several rows.
     */
    public String readFieldFromDb(int id, String field) {
        if (field == null) {
            ErrorLogger.logInfo("SCCloudShelfService",
                    "Error: getFieldDataFromDB: detail = 71027");
            return null;
        }
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
		String[] Columns = { field };
		final String whereA = "=";
		final String whereB = "'";
		final String whereC = "'";
		String selection = CloudShelfColumns.DOWNLOAD_ID + whereA
				+ whereB + String.valueOf(id) + whereC;
        Cursor cur = null;
        try {
            cur = contentResolver.query(uri,Columns, selection, null, null);
        } catch (Exception exception) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = "
                    + exception.getMessage());
            return null;
        }
        if (cur == null) {
            ErrorLogger.logInfo("SCCloudShelfService", "cur == null");
        } else {
            int count = cur.getCount();
            String result = null;
            if (count == 1) {
                if (cur.moveToFirst()) {
                    result = cur.getString(cur
                            .getColumnIndex(field));
                } else {
                    ErrorLogger
                            .logVerbose("SCCloudShelfService",
                                    "getFieldDataFromDB: Cursor is empty.");
                }
                cur.close();
                return result;
            }
            ErrorLogger.logVerbose("SCCloudShelfService",
                    "getFieldDataFromDB: detail = "
                            + 71005);
            cur.close();
        }
        return null;
    }

    /**
     * The third argument is ignored and contentType is forced to -1. Download and notification are
     * always requested.
     */
    public void startSyncTypeOne(int downloadId, String url, int unused, boolean ignored) {
        startSyncWithDefaults(downloadId, url, -1, true, true, ignored);
    }

    public void resetProgress(boolean ignored) {
        processedCount = 0;
        resultCode = 100;
    }

    /**
     * Starts from the epoch timestamp for all three dates with mode 1 and offset -1. Stored sync
     * progress is ignored, so the sync runs from the beginning.
     */
    public void startSyncTypeTwo(int downloadId, String url, int unused, boolean ignored) {
        startSync2(downloadId, url,
                "19700101000000",
				"19700101000000",
				"19700101000000",
				1, -1, -1, true,
                true, ignored);
    }

    /**
     * Only status 5 shows a notification. Any other status starts without one, and neither case
     * starts a download.
     */
    public void startSyncByStatus(int downloadId, String url, int status, boolean useRoaming) {
        if (status == 5) {
            startSyncWithDefaults(downloadId, url, -1, false, true, useRoaming);
        } else {
            startSyncWithDefaults(downloadId, url, -1, false, false, useRoaming);
        }
    }

    /**
     * Stored sync dates, offset and mode resume a previous sync. Missing values fall back to the
     * epoch timestamp, offset -1 and mode 1.
     */
    public void startSyncWithDefaults(int downloadId, String url, int contentType,
            boolean startDownload, boolean showNotification, boolean useRoaming) {
        String syncStartDt = getLastSync(this.appContext,
				"19700101000000");
        String lastSyncDt = getLastSyncWorking(this.appContext,
                "19700101000000");
        String syncEndDt = getBookmarkLastSync(this.appContext,
                "19700101000000");
        int offset = getLastSyncOffset(this.appContext, -1);
        int syncMode = getLastSyncMode(this.appContext, 1);
        startSync2(downloadId, url, syncStartDt, syncEndDt, lastSyncDt, syncMode,
                offset, contentType, startDownload, showNotification, useRoaming);
    }

    /**
     * Returns 2 when the entries cannot be read, otherwise 0 after updating each entry. A null
     * result from markUpdated updates nothing but still returns 0.
     */
    public int countRemoteDb(Context context) {
		InfoEntry[] infos = BookmarkDao.getEntries(appContext,
				3,
				null);
		if (infos == null) {
			return 2;
		} else {
			infos = ContentQueries.markUpdated(appContext, infos);
			int length = (null != infos) ? infos.length : 0;
			for (int i = 0; i < length; i++) {
				BookmarkDao.updateEntry(appContext,
						infos[i]);
			}
		}
		return 0;
    }

    /**
     * Sets DETAIL to 4 on cloudShelf rows whose status is 7 for each id repairMissingFiles
     * returns. Returns 2 if that call gives null and 0 otherwise, even when an update fails.
     */
    public int countLocalDb(Context context) {
        String[] abnormalContentIds = ContentQueries.repairMissingFiles(this.appContext);
		if (abnormalContentIds == null) {
			return 2;
		}
		if (0 == abnormalContentIds.length) {
			return 0;
		}
		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
		final String whereA = " ='";
		final String whereB = "' AND (";
		final String whereC = "='";
		final String whereD = "')";

		ContentValues values = new ContentValues();
		UrlNormalizer.putIntValue(values,
				CloudShelfColumns.DETAIL, 4);
		int length = abnormalContentIds.length;
		String wSelect = null;
		int count = 0;
		boolean success = true;

		// commits only if every update succeeded
		try {
			recordCloudShelfTransaction();

			for (; count < length; count++) {
				// Null and empty ids are skipped. The other ids are inserted without quote
				// escaping, so an id containing a quote changes the selection.
				if (null != abnormalContentIds[count]) {
					if ( 0 == abnormalContentIds[count].length() ) {
						continue;
					}
					wSelect = CloudShelfColumns.CONTENTS_ID +
		                    whereA + abnormalContentIds[count] +
		                    whereB + CloudShelfColumns.STATUS +
		                    whereC + 7 + whereD;
	            	try {
						contentResolver.update(uri, values, wSelect, null);
					} catch (Exception e) {
						ErrorLogger.logDebug(
								"SCCloudShelfService", "Exception = "
								+ e.getMessage());
						// A failed update does not stop the loop. The remaining ids are still
						// updated, and the finally block then rolls back rather than commits.
						success = false;
					}
				}
			}
		} finally {
			recordTransaction(success);
		}

		return 0;
	}
}
