/*
 * Restores bookmarks for a JSON list of contents on a background thread and reports the outcome
 * through dialogs on the hosting CloudShelfActivity. doInBackground parses the request into
 * parallel per-item arrays and checks connectivity. It then handles each item in one of two ways:
 * a restore entry has its id packed into batched order URLs that are opened later, and any other
 * entry is downloaded and synced at once through BookmarkDownloader and BookmarkTableManager.
 * onPreExecute marks the pull as running, and onProgressUpdate creates or advances the progress
 * dialog. onPostExecute or onCancelled then clears that dialog and picks the message from the
 * succeeded array and the result code.
 */
package jp.co.welrirel.exapps.cloudshelf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;

import config.ApiConfig;
import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkTableManager;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.util.ResourceIds;
import app.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BmPullTask extends AsyncTask<String, Integer, HttpResult> {
    private static final String logTag = "BMPullAsyncTask";

    private static final String cidKey = "cid";
    private static final String titleKey = "title";
    private static final String restoreKey = "restore";

    /**
     * Each batch's whole order URL is percent-encoded and appended to this prefix, giving the URI
     * that openDownloadLinks hands to startActivity.
     */
    private static final String bookmarkUrlPrefix = "galapagosapp://background/download?bmark=1&url=";
    /**
     * Comma-separated content ids are appended after this prefix, so one order URL can cover many
     * restore entries.
     */
    private static final String orderUrlPrefix = "https://" + ApiConfig.getServerHost() + "/api/order?subscription=all&contents_id=";
    /**
     * Caps the unencoded order URL, prefix included, before the comma and next id are added; the
     * first id of a new batch is not checked against it.
     */
    private static final int batchUrlLimit = 2000;

    /**
     * Cast to CloudShelfActivity in every UI callback, so the task only works when started from
     * that activity.
     */
    private Activity activity;
    /**
     * ids, titles, restoreFlags and succeeded are parallel arrays indexed by request position,
     * filled in doInBackground and read in onPostExecute and onCancelled; ids stays null if the
     * request is not a JSON array.
     */
    private String[] ids;
    private String[] titles;
    /**
     * Set as soon as any restore entry is seen, and selects the queued success message instead of
     * the plain one.
     */
    private boolean hasQueued;
    private boolean[] restoreFlags;
    private boolean[] succeeded;
    /**
     * Null until a run reaches its end having seen a restore entry; openDownloadLinks clears it,
     * so a second call opens nothing.
     */
    private Uri[] downloadUris;

    public BmPullTask(Activity activity) {
        super();
        this.activity = activity;
        ids = null;
        titles = null;
        hasQueued = false;
        restoreFlags = null;
        succeeded = null;
        downloadUris = null;
    }

    /**
     * Runs checkTableState before reporting the error, swallowing any SQLiteException so the
     * caller's code is still what gets returned; used only once initTables has run for an item.
     */
    private HttpResult fail(String error) {
        try {
            BookmarkTableManager.checkTableState(activity.getContentResolver());
        } catch (SQLiteException e) {
        }
        return new HttpResult(false, error, null);
    }

    @Override
    protected HttpResult doInBackground(String ... requests) {

        int nContents = 0;
        try {
            // Only requests[0] is read; each element needs "cid" and "title" strings, and
            // "restore" is optional and counts as false when absent.
            JSONArray request = new JSONArray(requests[0]);
            nContents = request.length();
            // save request data
            ids = new String[nContents];
            titles = new String[nContents];
            restoreFlags = new boolean[nContents];
            succeeded = new boolean[nContents];
            for (int i = 0; i < nContents; i++) {
                JSONObject item = request.getJSONObject(i);
                ids[i] = item.getString(cidKey);
                titles[i] = item.getString(titleKey);
                restoreFlags[i] = item.has(restoreKey) &&
                        item.getBoolean(restoreKey);
                succeeded[i] = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The arrays may already be allocated here, so onPostExecute still lists every entry
            // as failed under the B0001 message.
            return new HttpResult(false, "B0001", null);
        }
        Logger.logDebug(logTag, "nContents = " + nContents);

        // is network available
        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no connected network the run stops with B0006, for which onPostExecute leaves out
        // the per-title failure list.
        if ((info == null) || !info.isConnected()) {
            return new HttpResult(false, "B0006", null);
        }

        // restore entries are collected into order URLs of limited length
        ArrayList<Uri> downloadLinks = new ArrayList<Uri>();
        StringBuffer buffer = null;
        for (int i = 0; i < nContents; i++) {
            Logger.logDebug(logTag, "doInBackground() " + titles[i] + " (" + ids[i] + ")");

            // Cancellation is checked per item and again before each download and before the table
            // work; after cancel, AsyncTask calls onCancelled instead of onPostExecute, so the
            // B0010 result is not shown.
            if (isCancelled()) {
                return new HttpResult(false, "B0010", null);
            }

            if (restoreFlags[i]) { // ダウンロードリンク取得
                if (buffer == null) {
                    buffer = new StringBuffer(orderUrlPrefix);
                } else {
                    // Example: a batch of 1990 chars plus a 12-char id gives 2002, which is not
                    // under 2000, so the batch is flushed and the id starts a new one; at 1985
                    // chars it would fit, ending at 1998.
                    if (buffer.length() + ids[i].length() < batchUrlLimit) {
                        buffer.append(",");
                    } else {
                        downloadLinks.add(Uri.parse(bookmarkUrlPrefix +
                                Uri.encode(buffer.toString())));
                        buffer = new StringBuffer(orderUrlPrefix);
                    }
                }
                buffer.append(ids[i]);
                // A restore entry counts as succeeded only once its batches are kept at the end of
                // the run, even though nothing has been downloaded yet. The success dialog then
                // shows the queued message instead of the plain success message.
                hasQueued = true;
            } else { // ライブラリへダウンロード
                if (isCancelled()) {
                    return new HttpResult(false, "B0010", null);
                }
                // Only library downloads publish progress, with the item's index before the work
                // is done; restore entries move the dialog nowhere.
                Integer[] progress = {i, nContents};
                publishProgress(progress);
                BookmarkDownloader downloader = new BookmarkDownloader(activity);
                int res = downloader.registerContents(new String[]{ids[i]});
                if (res != 0) {
                    // リストア失敗
                    Logger.appendToLogFile(
                            "BMPullAsyncTask.java:doInBackground:bm download error " + String.valueOf(res));
                    // -1303 aborts the whole run as B2499, which onPostExecute turns into the
                    // store login dialog.
                    if (res == -1303) {
                        return new HttpResult(false, "B2499", null);
                    } else if (downloader.getErrorCode().equals("B2498")) {
                        return new HttpResult(false, "B2498", null);
                    } else if (downloader.getErrorCode().equals("B2500") ||
                               downloader.getErrorCode().equals("B2403") ||
                               BMHttpConnection.isRetryableError(downloader.getErrorCode())
                            )
                    {
                        Logger.logDebug(logTag, "doInBackground() restore failed " +
                                downloader.getErrorCode() + ": " +
                                titles[i] + " (" + ids[i] + ")");
                    } else {
                        return new HttpResult(false, downloader.getErrorCode(), null);
                    }
                } else if (!downloader.hasContent(ids[i])) {
                    Logger.logDebug(logTag, "doInBackground() restore failed (not found): " +
                            titles[i] + " (" + ids[i] + ")");
                } else {
                    if (isCancelled()) {
                        return new HttpResult(false, "B0010", null);
                    }
                    try {
                        // For each downloaded item the tables are initialised, synced and cleared
                        // in that order; an init failure returns B0901 directly, while later
                        // failures go through fail() to check the table state first.
                        if (!BookmarkTableManager.initTables(activity.getContentResolver())) {
                            return new HttpResult(false, "B0901", null);
                        }
                    } catch (SQLiteFullException e) {
                        return new HttpResult(false, "B0901", null);
                    } catch (SQLiteException e) {
                        return new HttpResult(false, "B0901", null);
                    }
                    int r = downloader.syncAll();
                    if (r != 0) {
                        return fail(downloader.getErrorCode());
                    }
                    try {
                        if (!BookmarkTableManager.clearTables(activity.getContentResolver())) {
                            return fail("B0902");
                        }
                    } catch (SQLiteFullException e) {
                        return fail("B0902");
                    } catch (SQLiteException e) {
                        return fail("B0902");
                    }
                    succeeded[i] = true;
                    Logger.logDebug(logTag, "doInBackground() backup success: " +
                            titles[i] + " (" + ids[i] + ")");
                }
            }
        }
        if (buffer != null) {
            downloadLinks.add(Uri.parse(bookmarkUrlPrefix +
                    Uri.encode(buffer.toString())));
            // A run that returns early never reaches this, so no links are kept from a failed or
            // cancelled run.
            downloadUris = downloadLinks.toArray(new Uri[0]);
            for (int i = 0; i < nContents; i++) {
                if (restoreFlags[i]) {
                    succeeded[i] = true;
                }
            }
        }
        // Final nContents/nContents update drives the dialog to full.
        Integer[] progress = {nContents, nContents};
        publishProgress(progress);
        return new HttpResult(true, null, null);
    }

    /**
     * Fires one intent per batch with only data and FLAG_ACTIVITY_NEW_TASK set, so which activity
     * handles it depends on the URI scheme alone.
     */
    public void openDownloadLinks() {
        if ((downloadUris == null) || (downloadUris.length == 0)) {
            return;
        }
        for (int i = 0; i < downloadUris.length; i++) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(downloadUris[i]);
            activity.startActivity(intent);
        }
        downloadUris = null;
    }

    @Override
    protected void onPostExecute(HttpResult result) {
        // 101: pull progress dialog
        activity.removeDialog(CloudShelfActivity.pullProgressDialogId);
        // The running state is reset before any result dialog, whether the run succeeded or
        // failed.
        CloudShelfActivity.resetBackupState(activity);
        int receiptCount = 0;
        ((CloudShelfActivity) activity).pullProgressDialog = null;
        StringBuffer errors = new StringBuffer();
        if (ids != null) {
            boolean changeNotified = false;
            // Collects the titles of unsucceeded entries and counts them in receiptCount, and
            // notifies the shelf URI at most once, at the first succeeded entry.
            for (int i = 0; i < ids.length; i++) {
                if (!succeeded[i]) {
                    errors.append(titles[i]);
                    errors.append("\n");
                    receiptCount++;
                } else if (!changeNotified) {
                    activity.getContentResolver().
                            notifyChange(ContentProviderUtils.ALLSHELF_CHANGED_URI,
                                    null);
                    changeNotified = true;
                }
            }
        }
        if (!result.isSuccess()) {
            String[] messages = CloudShelfErrorCodes.getErrorMessages(activity, result.getErrorCode());
            ((CloudShelfActivity) activity).dialogTitle = messages[0];
            ((CloudShelfActivity) activity).dialogMessage = messages[1];
            if (result.getErrorCode().equals("B2499")) {
                activity.showDialog(CloudShelfActivity.storeLoginDialogId);
            } else {
                // The failed-titles list is added for every error except no network, under the
                // pull failure header.
                if (!result.getErrorCode().equals("B0006")) {
                    if (ids != null) {
                        ((CloudShelfActivity) activity).dialogMessage += "\n"
                                + activity.getResources().getString(ResourceIds.StringIds.pullFailedHeader)
                                + "\n\n" + errors.toString();
                    }
                }
                activity.showDialog(CloudShelfActivity.backupErrorDialogId);
            }
        }
        else {
            // On success with no failed entries the message depends on hasQueued; otherwise the
            // partial-failure message lists the titles.
            if (receiptCount == 0) {
                ((CloudShelfActivity) activity).dialogTitle =
                        activity.getResources().getString(ResourceIds.StringIds.pullSuccessTitle);
                if (hasQueued) {
                    ((CloudShelfActivity) activity).dialogMessage =
                            activity.getResources().getString(ResourceIds.StringIds.pullQueuedMessage);
                } else {
                    ((CloudShelfActivity) activity).dialogMessage=
                            activity.getResources().getString(ResourceIds.StringIds.pullSuccessMessage);
                }
            } else {
                ((CloudShelfActivity) activity).dialogTitle =
                        activity.getResources().getString(ResourceIds.StringIds.partialFailureTitle);
                ((CloudShelfActivity) activity).dialogMessage =
                        activity.getResources().getString(ResourceIds.StringIds.pullPartialFailureMessage) +
                                "\n\n" + errors.toString();
            }
            activity.showDialog(CloudShelfActivity.backupInfoDialogId);
            Logger.logDebug(logTag, "http response content", result.getContent());
        }
    }

    @Override
    protected void onProgressUpdate(Integer ... progress) {
        Logger.logDebug(logTag, "onProgressUpdate() " + progress[0] + "/" + progress[1]);
        ProgressDialog dialog = ((CloudShelfActivity) activity).pullProgressDialog;

        // The dialog is null until the activity sets pullProgressDialog, so the first update only
        // stores the maximum in pullMax and shows the dialog, dropping that update's progress
        // value.
        if (dialog == null) {
            ((CloudShelfActivity) activity).pullMax = progress[1];
            activity.showDialog(CloudShelfActivity.pullProgressDialogId);
        } else {
            dialog.setMax(progress[1]);
            dialog.setProgress(progress[0]);
        }
    }

    @Override
    protected void onCancelled() {
        Logger.logDebug(logTag, "onCancelled()");
        activity.removeDialog(CloudShelfActivity.pullProgressDialogId);
        ((CloudShelfActivity) activity).pullProgressDialog = null;
        // Only a running pull is moved to cancelled; any other saved state is left as it is.
        if (CloudShelfActivity.getBackupState(activity) == CloudShelfActivity.BACKUP_STATE_PULL_RUNNING) {
            // In-progress restore is cancelled.
            CloudShelfActivity.saveBackupState(activity, CloudShelfActivity.BACKUP_STATE_PULL_CANCELLED);
        }
        // Refreshes the shelf once if any entry finished before the cancel.
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                if (succeeded[i]) {
                    activity.getContentResolver().
                            notifyChange(ContentProviderUtils.ALLSHELF_CHANGED_URI,
                                    null);
                    break;
                }
            }
        }
        ((CloudShelfActivity) activity).dialogTitle =
                activity.getResources().getString(ResourceIds.StringIds.cancelTitle);
        ((CloudShelfActivity) activity).dialogMessage =
                activity.getResources().getString(ResourceIds.StringIds.pullCancelMessage);
        activity.showDialog(CloudShelfActivity.backupInfoDialogId);
    }

    @Override
    protected void onPreExecute() {
        // 2: bookmark pull in progress
        CloudShelfActivity.saveBackupState(activity, CloudShelfActivity.BACKUP_STATE_PULL_RUNNING);
    }
}
