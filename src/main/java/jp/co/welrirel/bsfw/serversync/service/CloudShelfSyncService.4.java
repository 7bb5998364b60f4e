package jp.co.welrirel.bsfw.serversync.service;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Handler;
import java.io.File;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Date;
import java.util.List;
import jp.co.welrirel.bsfw.cmc.provider.AuthorTable;
import jp.co.welrirel.bsfw.cmc.provider.ConfigTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.serversync.CloudShelfDownloader;
import jp.co.welrirel.bsfw.serversync.CrashHandler;
import jp.co.welrirel.bsfw.serversync.DownloadRequest;
import jp.co.welrirel.bsfw.serversync.ISCCloudShelfService;
import jp.co.welrirel.bsfw.serversync.ProgressListener;
import jp.co.welrirel.bsfw.serversync.ProgressState;
import jp.co.welrirel.bsfw.serversync.ServerConfig;
import jp.co.welrirel.bsfw.serversync.SyncUtils;
import jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.bsfw.utils.ExternalStorage;

public class CloudShelfSyncService extends ISCCloudShelfService.Stub implements ProgressListener{
    private static final int PRIVATE_ACTION_SUBSCRIPTION = 3;

    private static final int ACTION_REMOVE = 1;

    private static final int BOOKMARK_SYNC_TYPE = 6;
    public static final int ACTION_SOFTWARE = 2;
    private static final int ACTION_ADD = 1;

    public static final int ACTION_SUBSCRIPTION = 3;

    public static final int ACTION_DL_INFO      = 4;

    public static final int ACTION_MESSAGE      = 5;

    public static final int ACTION_RECOMMEND      = 6;

    /**
     * String for logging
     */
    static final String LOG_TAG_API = "SCCloudShelfApi";

    static final String KEY_LAST_SYNC = "lastsync";

    static final String KEY_LAST_SYNC_WORKING = "lastsync_working";

    static final String EPOCH_TIMESTAMP = "19700101000000";

    /**
     * ログ出力クラス
     */
    private static final CrashHandler LOG = new CrashHandler("SCCloudShelfService");

    private static int MAX_RETRY_COUNT = 5;

    private static int MAX_DOWNLOAD_RETRY_COUNT = 5;

    private static int MAX_CONNECT_RETRY_COUNT = 5;

    private static int DATE_STRING_LENGTH = 19;

    private static int SYNC_MINUTE = 59;


    ContentProviderClient cloudShelfClient;

    ContentProviderClient contentsClient;

    ContentProviderClient subscriptClient;
    ContentProviderClient authorClient;

    ContentProviderClient seriesClient;

    private Context context;

    private ContentResolver contentResolver;

    private Handler handler2;

    private List<ContentValues> authorList;

    private int contentsSynced = 0;

    public boolean cancelled = false;

    /**
     * Parses an ISO date-time as GMT and reformats it with the slash pattern, also in GMT. Returns
     * null for null, empty or unparsable input.
     */
    public static String changeTimeDisplay2(String inDate) {

        // These formats are shared static instances; the time zone is set on each use because any
        // caller may change it.
        DateFormat dfIso = ServerConfig.ISO_DATE_TIME_FORMAT;
        dfIso.setTimeZone(ServerConfig.GMT_ZONE);
        DateFormat dfSlash = ServerConfig.SLASH_DATE_TIME_FORMAT;
        dfSlash.setTimeZone(ServerConfig.GMT_ZONE);

        // Date情報がnullまたは、空文字の場合は処理終了
        if ((inDate == null) || ("".equals(inDate))) {
            ErrorLogger.logError("SCCloudShelfService", "changeTimeDisplay: Date info is null.");
            return null;
        }
        ParsePosition pp = new ParsePosition(0);
        dfIso.setTimeZone(ServerConfig.GMT_ZONE);
        Date d = dfIso.parse(inDate, pp);
        if (d == null) {
            ErrorLogger.logInfo("SCCloudShelfService", "changeTimeDisplay: Date format is wrong. inDate = " + inDate);
            return null;
        }
        // 日付情報を、SLASH_DATE_TIME_FORMAT に書式変換して取得
        dfSlash.setTimeZone(ServerConfig.GMT_ZONE);
        return dfSlash.format(d);
    }

    /**
     * The flags are masked first, and the thumbnail is then deleted with the original flags. The
     * error handling runs last, after the filename has been reset in the database.
     */
    private void resetFilename(DownloadRequest request, ProgressState state){
        int flags = request.flags;
        request.flags = getMaskedFlags(flags);

        // the thumbnail is deleted with the flags as they were before masking
        deleteThumbnail(request.cloudShelfId, flags, request.thumbnailType, state);

        boolean result = resetFilenameDb(request.cloudShelfId, request.fileName);
        if(!result){
            ErrorLogger.logInfo("SCCloudShelfService", "Error: resetFilenameDB");
        }

        // Runs even when the database reset fails; that failure is only logged.
        handleError2(request, state);
    }

    /**
     *  日付フォーマット文字列の変換処理
     *
     * @param fromDate
     *         String 変換元の日付文字列
     * @param currentDummyDate
     *         String
     */
    public static String convertTimeDisplay(String fromDate, String currentDummyDate) {
        // 日付文字列nullエラーの場合は、処理終了
        if ((fromDate == null) || ("".equals(fromDate))) {
            ErrorLogger.logError("SCCloudShelfService", "changeTimeDisplay: Date info is null.");
            return null;
        }
        ParsePosition pp = new ParsePosition(0);
        DateFormat intToDateFormat = ServerConfig.COMPACT_DATE_FORMAT;
        // GMTとしてパース
        intToDateFormat.setTimeZone(ServerConfig.GMT_ZONE);
        Date d = intToDateFormat.parse(fromDate, pp);
        DateFormat dfSlash = ServerConfig.SLASH_DATE_TIME_FORMAT;

        // GMTとして変換
        dfSlash.setTimeZone(ServerConfig.GMT_ZONE);
        return dfSlash.format(d);
    }
    /**
     * Closes any earlier client first so repeated opens do not hold several provider clients.
     */
    private void openAuthorClient() {
        closeAuthorClient();
        Uri uri = Uri.withAppendedPath(
                ContentProviderUtils.MW_URI,
                "author"
        );
        this.authorClient = context.getContentResolver()
                .acquireContentProviderClient(uri);
    }

    private boolean isDeleteAction(int action) {
        return action == 7;
    }
    private void openCloudShelfClient() {
        releaseCloudShelfClient();
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
        this.cloudShelfClient = context.getContentResolver().acquireContentProviderClient(uri);
    }

    /**
     * Only one sync may run at a time: "cancelled" works as the in-progress guard here, so a
     * second call returns at once while it is true.
     */
    private void startSync2(int action, String contentsID, String contentQuriedType, String contentCode, String platformType, int licenseType, int finishTime, int startTime,
                           boolean isSynced, boolean isRetried, boolean cancelable){
        if(cancelled)
        {
            return;
        }
        // Set before posting so a call arriving while the task is queued is rejected.
        cancelled = true;
        ErrorLogger.logError("SCCloudShelfService", "指定された日時以降のネット書庫の差分と同期を行う syncCloudShelfContent");
        if(!isSynced && isRetried) {
            showServerErrorToast();
        }
        scheduleNextCheck();
        final CloudShelfDownloadRunnable task = new CloudShelfDownloadRunnable(action, contentsID,  contentQuriedType,  contentCode,  platformType,  licenseType,  finishTime,  startTime,  isSynced, cancelable);

        // Handler.post returns false when the handler's looper is exiting; the state and the guard
        // are reset so a later call can start again.
        if(!handler2.post(task)){
            resetSyncState();
            cancelled = false;
            // A synced request reports through the update notice; any other finishes the sync
            // directly.
            if(isSynced){
                notifyContentsUpdated(false, isSynced);
            } else{
                finishSync();
            }
        }
    }

    /**
     * Only action 7 is checked; every other action passes. For action 7, no matching row or
     * exactly one row passes. More than one row, an empty id or a failed query fails.
     */
    private boolean checkContentId(int action, String contentsId, String receivedPrice) throws SQLiteFullException{
        if (action != 7) {
            return true;
        }
        // contentsIDが空かのチェック
        if (SyncUtils.isEmpty(contentsId)) {
            ErrorLogger.logVerbose("SCCloudShelfService", "KJFContentsTable.CONTENTS_ID : invalid data");
            return false;
        }
        // 同期先Contentsテーブルから、contentsID，ステータス取得
        Uri uri_D = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "contents");
        String[] proj_D = new String[]{ContentsColumns.CONTENTS_ID_COLUMN,
                ContentsColumns.CONTENTS_STATUS_COLUMN};
        // contentsIDをWhere句(選択句)に設定してContentsテーブル検索
        String where_D = ContentsColumns.CONTENTS_ID_COLUMN + "=" + "'" + SyncUtils.escapeQuotes(contentsId) + "'";
        Cursor cur;
        try {
            cur = contentResolver.query(uri_D, proj_D, where_D, null, null);
        }
        catch (SQLiteFullException e) {
            ErrorLogger.logInfo("SCCloudShelfService", "SQLiteFullException: " + e.getMessage());
            // A full database is rethrown so the caller can stop the whole sync. Any other query
            // error just fails the check.
            throw e;
        }
        catch(Exception e)
        {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception: " + e.getMessage());
            return false;
        }

        if (cur == null){
            ErrorLogger.logVerbose("SCCloudShelfService", "cur == null.");
            return false;
        }


        // Contentsテーブルから検索したcountを取得
        int count_D = cur.getCount();

        if (count_D == 0)
        {
            cur.close();
            return true;
        }
        else if (count_D == 1)
        {
            // Always true on this path, since other actions returned at the top, so the log below
            // is never reached.
            if (action == 7) {

                cur.close();
                return true;
            }


            ErrorLogger.logVerbose("SCCloudShelfService", "checkContentID : NOT SUPPORT ACTION : Same contentsID exist. contentsID = "
                    + contentsId);
            cur.close();
            return false;
        }
        else
        {
            ErrorLogger.logVerbose("SCCloudShelfService", "count != 1, count != 0");
            cur.close();
            return false;
        }
    }

    private void openContentsClient() {
        closeContentsClient();
        Uri uri = Uri.withAppendedPath(
                ContentProviderUtils.MW_URI,
                "contents"
        );
        this.contentsClient = context.getContentResolver()
                .acquireContentProviderClient(uri);
    }

    /**
     * Points the contents row at the cover file on external storage, for example
     * "<storage>/SND/0001/covers/P1.jpg" for package "P1". Returns 0 on success or the status of a
     * ProgressState error.
     */
    private int updateCoverPath(String packageId) {

                Uri uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "contents");


                String[] proj = {
                        ContentsColumns.CONTENTS_ID_COLUMN
                };

                String where = ContentsColumns.CONTENTS_ID_COLUMN + "=" + "'" + SyncUtils.escapeQuotes(packageId) + "'";


                Cursor cur_dl = null;


                try {
                    cur_dl = contentResolver.query(uri, proj, where, null, null);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e);
                    notifyError(0);
                    return new ProgressState(120, 21002).status;
                }catch(Exception e) {
                    ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e);
                    return new ProgressState(270, 71037).status;
                }


                if (cur_dl == null) {
                    ErrorLogger.logError("SCCloudShelfService", "cur == null.");
                    return new ProgressState(220, 21009).status;
                }

                // Contentsテーブルから検索したcountを取得
                int count_dl = cur_dl.getCount();
                cur_dl.close();

            ContentValues cvDb = new ContentValues();
            {
                File externalStorageDir = ExternalStorage.getExternalStorageDirectory();
                SyncUtils.putQuoted(cvDb, ContentsColumns.COVER_PATH_COLUMN, externalStorageDir.getPath()+"/SND/0001/covers/"+packageId+".jpg");
            }

                // The update is done only when exactly one contents row matches. With no row or
                // with duplicates nothing is written and 0 is still returned.
                if (count_dl == 1) {

                    try {
                        contentResolver.update(uri, cvDb, where, null);
                    } catch (SQLiteFullException e) {
                        ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e);
                        notifyError(0);
                        return new ProgressState(120, 21002).status;
                    }catch(Exception e) {
                        ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e);
                        return new ProgressState(270, 71037).status;
                    }
                }
        return 0;
    }



    /**
     * Tries an insert first. Any insert failure, such as an existing row, falls through to an
     * update keyed by contents id. An empty packageId is rejected.
     */
    private boolean insertOrUpdateCloudShelf(String packageId, String checkSumServer, ContentValues cv){

        if (SyncUtils.isEmpty(packageId)) {
            ErrorLogger.logVerbose("SCCloudShelfService", "KJFContentsTable.CONTENTS_ID : invalid data");
            return false;
        }

        Uri uri = Uri.withAppendedPath(
                ProviderContract.CONTENT_URI,
                "cloudShelf"
        );

        try {
            if(null != cloudShelfClient){
                cloudShelfClient.insert(uri, cv);
            }else{
                contentResolver.insert(uri, cv);
            }
            return true;
        } catch(Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
        }

        // insert failed: update the existing row instead
        String[] proj_dl = new String[]{
                CloudShelfColumns.CONTENTS_ID_COLUMN,
                CloudShelfColumns.DOWNLOAD_PATH_COLUMN,
                CloudShelfColumns.STATUS_COLUMN,
                CloudShelfColumns.ROW_ID_COLUMN,
                CloudShelfColumns.CHECKSUM_COLUMN
        };

        // packageId(パッケージID)をWhere句(選択句)に設定してcloudShelfテーブル検索
        String where_dl = CloudShelfColumns.CONTENTS_ID_COLUMN
                + "=" + "'" + SyncUtils.escapeQuotes(packageId) + "'";

        Cursor cur_dl = null;

        try
        {
            if(null != cloudShelfClient){
                cur_dl = cloudShelfClient.query(uri, proj_dl, where_dl, null, null);
            }else{
                cur_dl = contentResolver.query(uri, proj_dl, where_dl, null, null);
            }
        }catch(Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            return false;
        }
        if (cur_dl == null) {
            ErrorLogger.logInfo("SCCloudShelfService", "cur_dl == null");
            return false;
        }


        // cloudShelfテーブルから検索したcountを取得
        int count_dl = cur_dl.getCount();

        if (count_dl == 1) {
            // ステータス，ID，チェックサムを取得
            cur_dl.moveToFirst();
            int idxStatus = cur_dl.getColumnIndex(CloudShelfColumns.STATUS_COLUMN);
            int status = cur_dl.getInt(idxStatus);
            int idxId = cur_dl.getColumnIndex(CloudShelfColumns.ROW_ID_COLUMN);
            int id = cur_dl.getInt(idxId);
            int idxChecksum = cur_dl.getColumnIndex(CloudShelfColumns.CHECKSUM_COLUMN);
            String checksumFromDB = cur_dl.getString(idxChecksum);
            cur_dl.close();
            // A row with status 0 is being written by a download and is left untouched.
            if(status == 0){ // if is writing, don't update CS
                ErrorLogger.logInfo("SCCloudShelfService", "status == SCRequest.STATUS_WORKING");
                return false;
            } else if (!isChecksumUnchanged(cv, checksumFromDB)) {

                CloudShelfDownloader.deleteTmpFiles(context.getContentResolver(), id, 7, true, true, true);
            } else {
                // An unchanged checksum keeps the existing local paths by dropping them from the
                // update.
                cv.remove(CloudShelfColumns.CONTENT_PATH_COLUMN);
                cv.remove(CloudShelfColumns.THUMBNAIL_PATH_COLUMN);
            }



        } else {
            cur_dl.close();
            ErrorLogger.logVerbose("SCCloudShelfService", "count_dl != 1");
            return false;
        }


        // cloudShelfテーブルを更新(UPDATE)
        where_dl = CloudShelfColumns.CONTENTS_ID_COLUMN + "=" + "'" + SyncUtils.escapeQuotes(packageId) + "'";
        try {
            if(null != cloudShelfClient){
                cloudShelfClient.update(uri, cv, where_dl, null);
            }else{
                contentResolver.update(uri, cv, where_dl, null);
            }
        } catch(Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            return false;
        }

        return true;

    }



    /**
     * Opens the clients used by a sync run, each replacing any client already held.
     */
    private void openAllClients(){
        openCloudShelfClient();
        openContentsClient();
        openSubscriptClient();
    }

    /**
     * A cloudShelfId of -1 marks a request with no row. Success requires exactly one row to be
     * updated.
     */
    private boolean updateDb(DownloadRequest request){
        if(request.cloudShelfId == -1){
            ErrorLogger.logVerbose("SCCloudShelfService", "Error: updateDB: parameter is wrong.");
            return false;
        }

        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
        ContentValues contentValues = toContentValues(request);
        String where = CloudShelfColumns.ROW_ID_COLUMN + "=" + "'" + request.cloudShelfId + "'";

        int result;
        try{
            result = contentResolver.update(uri, contentValues, where, null);
        }catch(Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            return false;
        }

        if(result != 1){
            ErrorLogger.logVerbose("SCCloudShelfService", "updateDB: DB update: result= " + result);
            return false;
        }

        return true;
    }

    /**
     * Only a positive AND result counts. A flag in the sign bit therefore reads as unset.
     */
    private boolean hasFlag(int flags, int flagToCheck){
        int flagResult = flags & flagToCheck;
        return flagResult  > 0;
    }
    /**
     * Acquires a fresh series client.
     */
    private void openSeriesClient() {
        closeCloudShelfClient();
        Uri uri = Uri.withAppendedPath(
                ContentProviderUtils.MW_URI,
                "series"
        );
        this.seriesClient = context.getContentResolver()
                .acquireContentProviderClient(uri);
    }


    /**
     * 取得状態・サブ状態を更新
     * @param status
     *            int 取得状態
     * @param sub_status
     *            int サブ状態
     */
    private boolean updateAllWaitingToInput(int status, int sub_status){
        ErrorLogger.logVerbose("SCCloudShelfService", "updateDBAllFromWaitingToInputStatus!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Uri uri = Uri.withAppendedPath(
                ProviderContract.CONTENT_URI,
                "cloudShelf"
        );
        ContentValues cv = new ContentValues();
        SyncUtils.putIntValue(cv, CloudShelfColumns.STATUS_COLUMN, status);
        SyncUtils.putIntValue(cv, CloudShelfColumns.SUB_STATUS_COLUMN, sub_status);

        String where = CloudShelfColumns.STATUS_COLUMN + "='4'";
        int count = 0;
        try {
            count = contentResolver.update(uri, cv, where, null);
        }catch(Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            return false;
        }
        if(count < 0)
        {
            ErrorLogger.logVerbose("SCCloudShelfService", "updateDBAllFromWaitingToInputStatus: DB update: count < 0");
            return false;
        }
        ErrorLogger.logInfo("SCCloudShelfService", "updateDBAllFromWaitingToInputStatus: update count = "+ count);

        return true;

    }

    /**
     * Reads the last sync with the epoch stamp as default, so a missing value and a stored epoch
     * both count as unset.
     */
    public static boolean isLastSyncUnset(Context context){
        return getLastSync(context, EPOCH_TIMESTAMP).equals(EPOCH_TIMESTAMP);
    }

    private void openSubscriptClient() {
        closeOrderDiffClient();
        Uri uri = Uri.withAppendedPath(
                ContentProviderUtils.MW_URI,
                "subscript"
        );
        this.subscriptClient = context.getContentResolver()
                .acquireContentProviderClient(uri);
    }

    /**
     * Succeeds even when no row matched, because only a negative count fails.
     */
    private boolean updateStatus(int cloudShelfId, int status, int subStatus){
        Uri uri = Uri.withAppendedPath(
                ProviderContract.CONTENT_URI,
                "cloudShelf"
        );
        ContentValues contentValues = new ContentValues();
        SyncUtils.putIntValue(contentValues, CloudShelfColumns.STATUS_COLUMN, status);
        SyncUtils.putIntValue(contentValues, CloudShelfColumns.SUB_STATUS_COLUMN, subStatus);

        String where = CloudShelfColumns.ROW_ID_COLUMN + "='" + cloudShelfId + "'";

        int result;
        try{
            result = contentResolver.update(uri, contentValues, where, null);
        }catch(Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
            return false;
        }
        if(result < 0)
        {
            ErrorLogger.logVerbose("SCCloudShelfService", "updateDBForStatus: DB update: count < 0");
            return false;
        }
        return true;
    }

    /**
     * Returns 71041 when the config query or the parse fails. Returns 0 when restoration_flag_302
     * is 2 or 3. Returns 2 otherwise, including when the key is absent, since the flag then stays
     * 0.
     */
    public static int getRestorationFlag(Context context){
        Uri uriDb = Uri.withAppendedPath(
                ContentProviderUtils.MW_URI,
                "config"
        );

        String[] proj = new String[] {
                ConfigTable.COLUMN_KEY,
                ConfigTable.COLUMN_VALUE
        };

        String where = ConfigTable.COLUMN_KEY
                + " = 'restoration_flag_302'";

        Cursor curDb = null;
        try {
            curDb = context.getContentResolver().query(
                    uriDb,
                    proj,
                    where,
                    null,
                    null
            );
        } catch (SQLiteFullException e) {
            ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e);

            return 71041;
        } catch(Exception e) {
            ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e);
            return 71041;
        }

        if (curDb == null) {
            ErrorLogger.logError("SCCloudShelfService", "cur == null.");
            return 71041;
        }

        int settingRestoreFlag = 0;
        int countDb = curDb.getCount();
        if (countDb == 1) {
            // Configテーブルから取得
            curDb.moveToFirst();
            int idxKbsFlag = curDb.getColumnIndex(ConfigTable.COLUMN_VALUE);
            String settingRestoreFlagString =  curDb.getString(idxKbsFlag);
            try {
                settingRestoreFlag = Integer.parseInt(settingRestoreFlagString);
            } catch (Exception e) {
                return 71041;
            }
        }
        curDb.close();
        if ((settingRestoreFlag != 2) && (settingRestoreFlag != 3)) {
            return 2;
        }

        return 0;
    }

    private int checkSyncReason() {

        return checkSyncConditions(true, true, true);
    }

    /**
     * Upserts each author by author id. A null list succeeds with nothing written. Processing
     * stops at the first entry with a missing field, and still reports success.
     */
    private ProgressState syncAuthorList() {

        if(null == authorList) {
            ErrorLogger.logInfo("SCCloudShelfService", "cv_authorList == null");
            return new ProgressState(0);
        }

        Uri uri = Uri.withAppendedPath(
                ContentProviderUtils.MW_URI,
                "author"
        );

        String[] proj = new String[] {
                AuthorTable.AUTHOR_ID_COLUMN
        };

        Cursor cur = null;
        for (int i = 0; i < authorList.size(); i++)
        {
            ContentValues cv = authorList.get(i);


            // ContentValuesから取得
            String authorId       = cv.getAsString(AuthorTable.AUTHOR_ID_COLUMN);
            String author         = cv.getAsString(AuthorTable.AUTHOR_COLUMN);
            String authorKana     = cv.getAsString(AuthorTable.AUTHOR_KANA_COLUMN);
            String authorSex      = cv.getAsString(AuthorTable.AUTHOR_SEX_COLUMN);

            // 何れかがnullの場合、処理終了
            if ((authorId == null)
                    || (author == null) || (authorKana == null) || (authorSex == null))
            {
                return new ProgressState(0);
            }

            // strip the surrounding quotes from the stored author id
            String contents_id = ((String) cv.get(AuthorTable.AUTHOR_ID_COLUMN)).substring(1, ((String) cv.get(AuthorTable.AUTHOR_ID_COLUMN)).length() - 1);

            // author_idが空かのチェック
            if (SyncUtils.isEmpty(contents_id))
            {
                ErrorLogger.logError("SCCloudShelfService", "KJFAuthorTable.AUTHOR_ID: invalid data");
                return new ProgressState(250, 51011);
            }

            // 作家IDをWhere句(選択句)に設定してAuthorListテーブル検索
            String where_dl = AuthorTable.AUTHOR_ID_COLUMN + "=" + "'" + SyncUtils.escapeQuotes(contents_id) + "'";

            try
            {
                if(null != this.authorClient){

                    cur = contentResolver.query(uri, proj, where_dl, null, null);
                }
                else{
                    cur = contentResolver.query(uri, proj, where_dl, null, null);
                }
            }
            catch (SQLiteFullException e) {
                ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e.getMessage());
                return new ProgressState(120, 21002);
            } catch(Exception e) {
                ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
                return new ProgressState(270, 71037);
            }



            if (cur == null)
            {
                ErrorLogger.logError("SCCloudShelfService", "cur == null.");
                return new ProgressState(220, 21009);
            }

            int count_al = cur.getCount(); // AuthorListテーブルの存在数
            cur.close();
            if (count_al == 0)
            {
                // Insert
                try {
                    if(null != this.authorClient){

                        this.authorClient.insert(uri, cv);
                    }else{
                        contentResolver.insert(uri, cv);
                    }

                } catch (SQLiteFullException e) {
                    ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e.getMessage());
                    return new ProgressState(120, 21002);
                }catch(Exception e) {
                    ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
                    return new ProgressState(270, 70037);
                }

            }
            else if (count_al == 1)
            {
                // Update
                where_dl = AuthorTable.AUTHOR_ID_COLUMN + "=" + "'" + SyncUtils.escapeQuotes(contents_id) + "'";
                try {
                    if(null != authorClient){

                        this.authorClient.update(uri, cv, where_dl, null);
                    }else{
                        contentResolver.update(uri, cv, where_dl, null);
                    }
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e.getMessage());
                    return new ProgressState(120, 21002);
                }catch(Exception e) {
                    ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
                    return new ProgressState(270, 71037);
                }
            }
            else
            {
                ErrorLogger.logVerbose("SCCloudShelfService", "AUTHOR_ID is not one.");
                // Update
                where_dl = AuthorTable.AUTHOR_ID_COLUMN + "=" + "'" + SyncUtils.escapeQuotes(contents_id) + "'";
                try {
                    if(null != authorClient){

                        this.authorClient.update(uri, cv, where_dl, null);
                    }else{
                        contentResolver.update(uri, cv, where_dl, null);
                    }
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError("SCCloudShelfService", "SQLiteFullException = " + e.getMessage());
                    return new ProgressState(120, 21002);
                }catch(Exception e) {
                    ErrorLogger.logDebug("SCCloudShelfService", "Exception = " + e.getMessage());
                    return new ProgressState(270, 71037);
                }
            }
        }
        return new ProgressState(0);
    }
}
