/*
 * Reads and resets software-update rows in a content provider's downloads table, and returns two
 * text values that BsfwClient reads through the stored context. hasActiveDownload and
 * hasPendingDownload query the same URI with UPDATE_STATUS '2' and differ only in which
 * DOWNLOAD_STATUS values count. getUpdateState combines the two into 0, 1 or 2. A query that
 * throws or returns a null cursor reads as no match.
 */
package jp.co.welrirel.bsfw.serversync.apis;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import bsfw.client.BsfwClient;
import jp.co.welrirel.bsfw.serversync.ServerConfig;
import jp.co.welrirel.bsfw.serversync.SyncUtils;
import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.serversync.xmlparser.SddlListProcessor;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class SoftwareUpdateStore {
    private static final String LOG_TAG = "SCInfo";
    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;

    private Context context = null;
    private ContentResolver resolver;

    /**
     * The context must not be null: getContentResolver is called on it even when the check above
     * skips storing it.
     */
    public SoftwareUpdateStore(Context context) {
        if (context != null) {
            this.context = context;
        }
        this.resolver = context.getContentResolver();
    }

    /**
     * A null version gives false without comparing; otherwise SddlListProcessor decides against
     * ServerConfig.getSystemVersion().
     */
    private boolean matchesSettings(String softwareVersion) {
        if (softwareVersion == null) {
            return false;
        }
        SddlListProcessor sddlListProcessor = new SddlListProcessor();
        if (sddlListProcessor.isNewerVersion(softwareVersion, ServerConfig.getSystemVersion())) {
            return true;
        }
        return false;
    }

    public String getServerAddress() {
        return BsfwClient.readRecordText(this.context);
    }

    public String getServerPort() {
        return BsfwClient.readPrimaryText(this.context);
    }

    /**
     * Counts rows with UPDATE_STATUS '2' and DOWNLOAD_STATUS '4'; only the count is used, so one
     * column is projected. A thrown query or a null cursor gives false, the same as zero rows.
     */
    public boolean hasActiveDownload() {
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
        String[] projection = {DownloadColumns.UPDATE_STATUS};
        String selection = DownloadColumns.UPDATE_STATUS + "='2' AND(" + DownloadColumns.DOWNLOAD_STATUS + "='4')";
        Cursor cur;
        try {
            cur = this.resolver.query(uri, projection, selection, null, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
            return false;
        }
        if (cur == null) {
            ErrorLogger.logError(LOG_TAG, "cur == null");
            return false;
        }
        int count = cur.getCount();
        // The cursor is closed as soon as the count is read, so it is already closed at every
        // return below.
        cur.close();
        if (count > 0) {
            return true;
        }
        if (count == 0) {
            return false;
        }
        ErrorLogger.logVerbose(LOG_TAG, "Error: count < 0");
        return false;
    }

    public boolean hasPendingDownload() {
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
        String[] projection = {DownloadColumns.UPDATE_STATUS};
        // The parentheses make UPDATE_STATUS '2' apply to all three DOWNLOAD_STATUS values;
        // without them, SQL's AND-before-OR would match '3' or '4' rows of any UPDATE_STATUS.
        // Because '4' is among them, every row hasActiveDownload counts is counted here too.
        String selection = DownloadColumns.UPDATE_STATUS + "='2' AND(" + DownloadColumns.DOWNLOAD_STATUS + "='1' OR " + DownloadColumns.DOWNLOAD_STATUS + "='4' OR " + DownloadColumns.DOWNLOAD_STATUS + "='3')";
        Cursor cur;
        try {
            cur = this.resolver.query(uri, projection, selection, null, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
            return false;
        }
        if (cur == null) {
            ErrorLogger.logError(LOG_TAG, "cur == null");
            return false;
        }
        int count = cur.getCount();
        cur.close();
        if (count > 0) {
            return true;
        }
        if (count == 0) {
            return false;
        }
        ErrorLogger.logVerbose(LOG_TAG, "Error: count < 0");
        return false;
    }

    /**
     * Updates rows whose TARGET_FLAG is '0', giving them UPDATE_STATUS 8 through
     * SyncUtils.putIntValue and setting EXTRA_INFO and DOWNLOAD_STATUS to null. Returns false only
     * if the update throws; zero rows updated is logged and still returns true.
     */
    public boolean resetSoftwareUpdateStatus() {
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
        String selection = DownloadColumns.TARGET_FLAG + "='0'";
        ContentValues values = new ContentValues();
        SyncUtils.putIntValue(values, DownloadColumns.UPDATE_STATUS, 8);
        values.putNull(DownloadColumns.EXTRA_INFO);
        // A null DOWNLOAD_STATUS equals none of '1', '3' or '4' in SQL, so reset rows drop out of
        // both download queries.
        values.putNull(DownloadColumns.DOWNLOAD_STATUS);
        int result;
        try {
            result = this.resolver.update(uri, values, selection, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG, "Exception = " + e.getMessage());
            return false;
        }
        if (result < 1) {
            ErrorLogger.logVerbose(LOG_TAG, "DelAll_Err_001");
        }
        ErrorLogger.logInfo(LOG_TAG, "resetSoftwareUpdateStatus: result = " + result);
        return true;
    }
    /**
     * The state of the software update in the downloads table: 0 when hasActiveDownload, 1 when
     * only hasPendingDownload, 2 when there is none.
     */
    public int getUpdateState() {
        // The active check must come first: its rows are a subset of the pending query's, so
        // asking hasPendingDownload first would report an active download as 1.
        if (hasActiveDownload()) {
            return 0;
        }
        return hasPendingDownload() ? 1 : 2;
    }
}
