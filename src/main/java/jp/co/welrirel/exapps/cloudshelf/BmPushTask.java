/*
 * Backs up bookmarks for a JSON list of contents on a background thread, uploading one content id
 * per BookmarkUploader call and reporting the outcome through dialogs on the hosting
 * CloudShelfActivity. doInBackground parses the request into parallel ids, titles and succeeded
 * arrays, checks connectivity, then uploads items in request order, skipping tolerated failures
 * and aborting on others. onPreExecute marks the push as running, onProgressUpdate creates or
 * advances the backup progress dialog, and onPostExecute or onCancelled clears it and sets
 * dialogTitle and dialogMessage before showing a result dialog.
 */
package jp.co.welrirel.exapps.cloudshelf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkTableManager;
import jp.co.welrirel.util.ResourceIds;
import app.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BmPushTask extends AsyncTask<String, Integer, HttpResult> {
    private static final String logTag = "BMPushAsyncTask";

    private static final String cidKey = "cid";
    private static final String titleKey = "title";

    /**
     * Cast to CloudShelfActivity in every UI callback, so the task only works when started from
     * that activity.
     */
    private Activity activity;
    private String[] ids;
    private String[] titles;
    /**
     * Parallel to ids and titles; an entry becomes true only after its upload succeeded and the id
     * is not marked invalid.
     */
    private boolean[] succeeded;

    public BmPushTask(Activity activity) {
        super();
        this.activity = activity;
        ids = null;
        titles = null;
        succeeded = null;
    }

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
            // Only requests[0] is read; each element needs "cid" and "title" strings, and any
            // parse error yields B0001 with all entries left unsucceeded.
            JSONArray request = new JSONArray(requests[0]);
            nContents = request.length();
            // save request data
            ids = new String[nContents];
            titles = new String[nContents];
            succeeded = new boolean[nContents];
            for (int i = 0; i < nContents; i++) {
                JSONObject item = request.getJSONObject(i);
                ids[i] = item.getString(cidKey);
                titles[i] = item.getString(titleKey);
                succeeded[i] = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return new HttpResult(false, "B0001", null);
        }
        Logger.logDebug(logTag, "nContents = " + nContents);

        // is network available
        ConnectivityManager cm = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no connected network the run stops with B0006, for which onPostExecute leaves out
        // the per-title failure list.
        if ((info == null) || !info.isConnected()) {
            return new HttpResult(false, "B0006", null);
        }

        for (int i = 0; i < nContents; i++) {
            Logger.logDebug(logTag, "doInBackground() " +
                    titles[i] + " (" + ids[i] + ")");

            // Cancellation is checked before each upload and again before marking success;
            // AsyncTask then calls onCancelled instead of onPostExecute, so the B0010 result is
            // not shown.
            if (isCancelled()) {
                return new HttpResult(false, "B0010", null);
            }

            // バックアップ
            Integer[] progress = {i, nContents};
            // Publishes the item's index before uploading, so the dialog shows how many items were
            // already handled.
            publishProgress(progress);
            BookmarkUploader uploader = new BookmarkUploader(activity);
            int res = uploader.uploadBookmarks(new String[]{ids[i]});
            if (res != 0) {
                // バックアップ失敗
                if (res == -1303) {
                    return new HttpResult(false, "B2499", null);
                } else if (uploader.getErrorCode().equals("B2498")) {
                    return new HttpResult(false, "B2498", null);
                } else if (uploader.getErrorCode().equals("B2500") ||
                        uploader.getErrorCode().equals("B2403") ||
                        uploader.getErrorCode().equals("B0871") ||
                        BMHttpConnection.isRetryableError(uploader.getErrorCode())
                        ) {
                    Logger.logDebug(logTag, "doInBackground() backup failed " +
                            uploader.getErrorCode() + ": " +
                            titles[i] + " (" + ids[i] + ")");
                } else {
                    return new HttpResult(false, uploader.getErrorCode(), null);
                }
            } else if (!uploader.isNotMarkedInvalid(ids[i])) {
                Logger.logDebug(logTag, "doInBackground() backup failed (not found): " +
                        titles[i] + " (" + ids[i] + ")");
            } else {
                if (isCancelled()) {
                    return new HttpResult(false, "B0010", null);
                }
                // バックアップ成功
                succeeded[i] = true;
                Logger.logDebug(logTag, "doInBackground() backup success: " +
                        titles[i] + " (" + ids[i] + ")");
            }
        }
        // Final nContents/nContents update drives the dialog to full.
        Integer[] progress = {nContents, nContents};
        publishProgress(progress);
        return new HttpResult(true, null, null);
    }

    @Override
    protected void onPostExecute(HttpResult result) {
        Logger.logDebug(logTag, "onPostExecute()");
        // 100: push progress dialog
        activity.removeDialog(CloudShelfActivity.backupProgressDialogId);
        // The running state is reset before any result dialog, whether the run succeeded or
        // failed.
        CloudShelfActivity.resetBackupState(activity);
        int receiptCount = 0;
        ((CloudShelfActivity) activity).backupProgressDialog = null;
        StringBuffer errors = new StringBuffer();
        // Collects the titles of unsucceeded entries and counts them in receiptCount; unlike the
        // pull, no content change is notified here.
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                if (!succeeded[i]) {
                    errors.append(titles[i]);
                    errors.append("\n");
                    receiptCount++;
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
                // push failure header.
                if (!result.getErrorCode().equals("B0006")) { // Not caused by B0006
                    if (ids != null) {
                        ((CloudShelfActivity) activity).dialogMessage += "\n"
                                + activity.getResources().getString(ResourceIds.StringIds.pushFailedHeader)
                                + "\n\n" + errors.toString();
                    }
                }
                activity.showDialog(CloudShelfActivity.backupErrorDialogId);
            }
        }
        else {
            // Full success gives the plain success message; any skipped item gives the
            // partial-failure title with the failed titles listed.
            if (receiptCount == 0) {
                ((CloudShelfActivity) activity).dialogTitle =
                        activity.getResources().getString(ResourceIds.StringIds.pushSuccessTitle);
                ((CloudShelfActivity) activity).dialogMessage =
                        activity.getResources().getString(ResourceIds.StringIds.pushSuccessMessage);
            } else {
                ((CloudShelfActivity) activity).dialogTitle =
                        activity.getResources().getString(ResourceIds.StringIds.partialFailureTitle);
                ((CloudShelfActivity) activity).dialogMessage =
                        activity.getResources().getString(ResourceIds.StringIds.pushPartialFailureMessage) +
                                "\n\n" + errors.toString();
            }
            activity.showDialog(CloudShelfActivity.backupInfoDialogId);
            Logger.logDebug(logTag, "http response content", result.getContent());
        }
    }

    @Override
    protected void onProgressUpdate(Integer ... progress) {
        Logger.logDebug(logTag, "onProgressUpdate() " + progress[0] + "/" + progress[1]);
        ProgressDialog dialog = ((CloudShelfActivity) activity).backupProgressDialog;

        // The dialog is null until the activity sets backupProgressDialog, so the first update
        // only stores the maximum in backupMax and shows the dialog, dropping that update's
        // progress value.
        if (dialog == null) {
            ((CloudShelfActivity) activity).backupMax = progress[1];
            activity.showDialog(CloudShelfActivity.backupProgressDialogId);
        } else {
            dialog.setMax(progress[1]);
            dialog.setProgress(progress[0]);
        }
    }

    @Override
    protected void onCancelled() {
        Logger.logDebug(logTag, "onCancelled()");
        activity.removeDialog(CloudShelfActivity.backupProgressDialogId);
        ((CloudShelfActivity) activity).backupProgressDialog = null;
        // Only a running push is moved to cancelled; any other saved state is left as it is.
        if (CloudShelfActivity.getBackupState(activity) == CloudShelfActivity.BACKUP_STATE_PUSH_RUNNING) {
            // In-progress backup is cancelled.
            CloudShelfActivity.saveBackupState(activity, CloudShelfActivity.BACKUP_STATE_PUSH_CANCELLED);
        }
        ((CloudShelfActivity) activity).dialogTitle =
                activity.getResources().getString(ResourceIds.StringIds.cancelTitle);
        ((CloudShelfActivity) activity).dialogMessage =
                activity.getResources().getString(ResourceIds.StringIds.pushCancelMessage);
        activity.showDialog(CloudShelfActivity.backupInfoDialogId);
    }

    /**
     * Records the running state before doInBackground starts, so onCancelled can tell an
     * in-progress push apart.
     */
    @Override
    protected void onPreExecute() {
        // 1: bookmark push in progress
        CloudShelfActivity.saveBackupState(activity, CloudShelfActivity.BACKUP_STATE_PUSH_RUNNING);
    }

}
