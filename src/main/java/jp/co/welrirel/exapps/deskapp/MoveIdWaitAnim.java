/*
 * Shows a non-cancelable spinner while a worker thread waits, then opens DeskApp with the extra
 * RegistDialog set to "on" and finishes. onResume shows the dialog and, under the static LOCK,
 * starts a worker if this instance has none. The worker's run ends at once when no old ID file
 * exists under /data/local/idstore. Otherwise it polls every 100 ms until mi.xml appears or 60
 * seconds pass. shutdown2 pads the time since run began to at least 3 seconds, clears the worker
 * reference and launches DeskApp. It then sets the static shutdownDone flag, which other code can
 * read through isShutdownDone.
 */
package jp.co.welrirel.exapps.deskapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import jp.co.welrirel.uiparts.commondialog.CommonDialog;
import jp.co.welrirel.util.AppConstants;
import jp.co.welrirel.util.ResourceIds;
import app.log.Logger;

public class MoveIdWaitAnim extends BaseActivity implements Runnable{
    // ログタグ
    private static final String LOG_TAG = "MoveIdWaitAnim";

    /**
     * With TIMEOUT_MILLIS of 60000, the loop in run makes about 600 checks at most before giving
     * up.
     */
    private static final int POLL_INTERVAL_MILLIS = 100;

    // exapps for work/mi.xml
    private static final String MI_XML_PATH = "/data/data/" + AppConstants.getExappsPackage() + "/shared_prefs/mi.xml";
    private static final String ID_STORE_DIR = "/data/local/idstore";

    /**
     * One existing file among these is enough to start the polling wait in run.
     */
    private static final String[] OLD_ID_FILE_NAMES = {
            "tid.dat",
            "vid.dat",
            "pv.dat",
            "uid.dat"
    };

    // exapps for work/PeriodicalPrefSetting.xml
    private static final String  appPeriodicalPrefPath = "/data/data/" + AppConstants.getExappsPackage() +"/shared_prefs/PeriodicalPrefSetting.xml";
    // exapps for work/serversync.db
    private static final String  appServersyncDbPath = "/data/data/" + AppConstants.getExappsPackage() +"/databases/serversync.db";
    // exapps for work/viewsetting.db
    private static final String  appViewSettingDbPath = "/data/data/" + AppConstants.getExappsPackage() +"/databases/viewsetting.db";


    // sp for work/PeriodicalPrefSettingDummy.xml
    private static final String  appPeriodicalPrefDummyPath = "/data/data/" + AppConstants.getExappsPackage() +"/shared_prefs/PeriodicalPrefSettingDummy.xml";
    // sp for work/serversyncDummy.db
    private static final String  appServersyncDummyDbPath = "/data/data/" + AppConstants.getExappsPackage() +"/databases/serversyncDummy.db";

    // プログレスダイアログ
    private ProgressDialog progressDialog = null;
    /**
     * Set by startThread and cleared by shutdown2 under LOCK, so a resume while a worker runs
     * starts no second worker. Because the field belongs to the instance, a newly created activity
     * instance starts with null.
     */
    private Thread workerThread = null;
    /**
     * Static, so every instance synchronizes on the same object when it checks or clears
     * workerThread.
     */
    private static Object LOCK = new Object();
    /**
     * Static, so the value outlives this activity instance; shutdown2 sets it after starting
     * DeskApp.
     */
    private static boolean shutdownDone = false;
    /**
     * Minimum time, in milliseconds, between the start of run and the launch of DeskApp.
     */
    private static final long SHUTDOWN_DELAY_MILLIS = 3000;
    private static final int TIMEOUT_MILLIS = 60000;
    private long startTimeMillis;
    private long nowMillis;
    private long elapsedMillis;
    private long beforeTimeMillis;
    private long afterTimeMillis;

    public MoveIdWaitAnim() {
        super();
    }

    /**
     * Stops at the first file found; the result is false only when none of the four exist.
     */
    private static boolean hasOldIdFiles() {
        boolean res = false;
        for(int i = 0; i < OLD_ID_FILE_NAMES.length; i++){
            if(fileExists(ID_STORE_DIR + "/" + OLD_ID_FILE_NAMES[i])){
                res = true;
                break;
            }
        }
        return res;
    }

    private static boolean fileExists(String path){
        return new File(path).exists();
    }

    /**
     * The reference is cleared only when the dialog was showing; a dialog that was created but not
     * showing is kept and reused by showProgressDialog.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public static boolean isShutdownDone() {
        return shutdownDone;
    }

    private void moveEclairData(Context context) {
        boolean isSuccess = false;
        Logger.logDebug(LOG_TAG, "Moving eclair data starts.");

        // PeriodicalPrefSetting.xml 処理 START

        // BsfwServersync 側のファイルが存在する場合
        if (fileExists("/data/data/jp.co.welrirel.bsfw.serversync.service/shared_prefs/PeriodicalPrefSetting.xml")) {

            // はじめて移動されるデータの場合
            if (!fileExists(appPeriodicalPrefPath)) {

                // PeriodicalPrefSettingDummy.xmlに空のデータを書き込む
                SharedPreferences prefs = this.getSharedPreferences("PeriodicalPrefSettingDummy", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.commit();
                // 空のデータの削除
                isSuccess = deleteFileByPath(appPeriodicalPrefDummyPath);
                if (isSuccess) {
                    Logger.logDebug(LOG_TAG, "Delete PeriodicalPrefSettingDummy.xml: OK");
                } else {
                    Logger.logError(LOG_TAG, "Delete PeriodicalPrefSettingDummy.xml: NG");
                }

                // exapps for work にコピー
                copyFile("/data/data/jp.co.welrirel.bsfw.serversync.service/shared_prefs/PeriodicalPrefSetting.xml",
                        appPeriodicalPrefPath);
                // コピーが成功したかどうかの判定
                isSuccess = fileExists(appPeriodicalPrefPath);
                if (isSuccess) {
                    Logger.logDebug(LOG_TAG, "Make PeriodicalPrefSetting.xml: OK");
                    // コピー元ファイルの削除
                    isSuccess = this.deleteFileByPath("/data/data/jp.co.welrirel.bsfw.serversync.service/shared_prefs/PeriodicalPrefSetting.xml");
                    if (isSuccess) {
                        Logger.logDebug(LOG_TAG, "Delete PeriodicalPrefSetting.xml: OK");
                    } else {
                        Logger.logError(LOG_TAG, "Delete PeriodicalPrefSetting.xml: NG");
                    }
                } else {
                    Logger.logError(LOG_TAG, "Make PeriodicalPrefSetting.xml: NG");
                }
            }
        }

        // ServerSyncDummy.db の処理 START

        // app for work に、空のデータベースを作成する。
        SQLiteDatabase appServersyncDummyDb = context.openOrCreateDatabase("serversyncDummy.db", Context.MODE_PRIVATE, null);
        appServersyncDummyDb.close();
        // 空のデータベースの削除
        isSuccess = deleteFileByPath(appServersyncDummyDbPath);
        if (isSuccess) {
            Logger.logDebug(LOG_TAG, "serversyncDummy.db: OK");
        } else {
            Logger.logError(LOG_TAG, "serversyncDummy.db: NG");
        }

        // ServerSync.db 処理 START
        if (fileExists("/data/data/jp.co.welrirel.bsfw.serversync.service/databases/serversync.db")) {

            // はじめて移動されるデータの場合
            if (!fileExists(appServersyncDbPath)) {

                // exapps for work にコピー
                copyFile("/data/data/jp.co.welrirel.bsfw.serversync.service/databases/serversync.db",
                        appServersyncDbPath);
                // コピーが成功したかどうかの判定
                isSuccess = fileExists(appServersyncDbPath);
                if (isSuccess) {
                    Logger.logDebug(LOG_TAG, "Make serversync.db: OK");
                    // コピー元ファイルの削除
                    isSuccess = this.deleteFileByPath("/data/data/jp.co.welrirel.bsfw.serversync.service/databases/serversync.db");
                    if (isSuccess) {
                        Logger.logDebug(LOG_TAG, "Delete serversync.db: OK");
                    } else {
                        Logger.logError(LOG_TAG, "Delete serversync.db: NG");
                    }
                } else {
                    Logger.logError(LOG_TAG, "Make serversync.db: NG");
                }
            }
        }

        // viewsetting.db 処理 START
        if (fileExists("/data/data/jp.co.welrirel.bsfw.setting.provider/databases/viewsetting.db")) {

            // はじめて移動されるデータの場合
            if (!fileExists(appViewSettingDbPath)) {

                // exapps for workにコピー
                copyFile("/data/data/jp.co.welrirel.bsfw.setting.provider/databases/viewsetting.db",
                        appViewSettingDbPath);
                // コピーが成功したかどうかの判定
                isSuccess = fileExists(appViewSettingDbPath);
                if (isSuccess) {
                    Logger.logDebug(LOG_TAG, "Make viewsettings.db: OK");
                    // コピー元ファイルの削除
                    isSuccess = this.deleteFileByPath("/data/data/jp.co.welrirel.bsfw.setting.provider/databases/viewsetting.db");
                    if (isSuccess) {
                        Logger.logDebug(LOG_TAG, "Delete viewsettings.db: OK");
                    } else {
                        Logger.logError(LOG_TAG, "Delete viewsettings.db: NG");
                    }
                } else {
                    Logger.logError(LOG_TAG, "Make viewsettings.db: NG");
                }
            }
        }
        Logger.logDebug(LOG_TAG, "Moving eclair data ends.");
    }

    public static void setShutdownDone(boolean shutdownDone) {
        MoveIdWaitAnim.shutdownDone = shutdownDone;
    }

    private void shutdown2() {
        Logger.logDebug(LOG_TAG, "shutdown()");
        // For example, if run started 1200 ms earlier, the thread sleeps 1800 ms so about 3000 ms
        // pass in total; after 4500 ms there is no sleep. An interrupt is logged and the wait is
        // cut short.
        afterTimeMillis = System.currentTimeMillis();
        long processingTimeMillis = afterTimeMillis - beforeTimeMillis;
        if(processingTimeMillis <= SHUTDOWN_DELAY_MILLIS){
            try {
                Thread.sleep(SHUTDOWN_DELAY_MILLIS - processingTimeMillis);
            } catch (InterruptedException e) {
                Logger.logError(LOG_TAG, "Thread.sleep() fails.");
            }
        }
        Logger.logDebug(LOG_TAG, "beforeTimeMillisForShutdown:"+beforeTimeMillis);
        Logger.logDebug(LOG_TAG, "afterTimeMillisForShutdown:"+afterTimeMillis);
        Logger.logDebug(LOG_TAG, "processingTimeMillisForShutdown:"+processingTimeMillis);
        // Clearing under LOCK lets a later onResume start a fresh worker.
        synchronized (LOCK) {
            workerThread = null;
        }
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// NEW_TASK is required because the launch uses the application context rather than an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClassName(getApplicationContext(),
				"jp.co.welrirel.exapps.deskapp.DeskApp");
		intent.putExtra("RegistDialog", "on");
		getApplicationContext().startActivity(intent);
        // The flag is set after startActivity has been called, then this activity finishes.
        setShutdownDone(true);
        finish();
    }

    /**
     * The dialog is built once, with the given text as its message. It is shown only when it is
     * not already showing and the activity is not finishing.
     */
    private void showProgressDialog(String messageId){
        if(progressDialog ==null) {
            progressDialog = new CommonDialog(this);
            progressDialog.setMessage(messageId);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()){
            progressDialog.show();
        }
    }

    /**
     * ファイルをコピーする。
     *
     * @param strFrom コピーしたいファイル(パス+ファイル名)
     * @param strTo コピー先ファイル(パス+ファイル名)
     */

    public void copyFile(String strFrom, String strTo) {
        // Copies in a single transferTo call from position 0 for the source's size.
        // FileOutputStream creates or truncates the destination. Errors are only printed, so
        // callers check the result by testing whether the destination exists.
        FileChannel src = null;
        FileChannel dest = null;
        try {
            // コピーするファイルの設定
            File f1 = new File(strFrom);
            // コピーするファイルのチャンネル準備
            src = new FileInputStream(f1).getChannel();
            // コピー先ファイルの準備
            File f2 = new File(strTo);
            // コピー先ファイルのチャンネル準備
            dest = new FileOutputStream(f2).getChannel();
            // チャンネルからチャンネルへコピー
            src.transferTo(0, src.size(), dest);
        } catch (FileNotFoundException fnfe) {
            // コピーするファイルがなかった場合
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            // 入出力関係のエラーが発生した場合
            ioe.printStackTrace();
        } finally {
            // チャンネルのクローズ
            if (src != null) {
                // Errors while closing are ignored, so one failed close does not stop the other
                // channel from closing.
                try {
                    src.close();
                } catch (IOException ioe2) {
                }
            }
            if (dest != null) {
                try {
                    dest.close();
                } catch (IOException ioe2) {
                }
            }
        }
    }

    /**
     * ファイルを削除する。
     *
     * @param strDeleteFile 削除ファイル名
     * @return true : 削除成功、false : 削除失敗
     */

    public boolean deleteFileByPath(String strDeleteFile) {
        // Returns false when the file is missing or cannot be deleted.
        File f = new File(strDeleteFile);
        return f.delete();
    }

    /**
     * The thread is named after LOG_TAG. If start throws SecurityException, shutdown2 runs on the
     * calling thread, including its minimum-delay sleep, and still opens DeskApp.
     */
    public void startThread() {
        this.workerThread = new Thread(this);
        try {
            workerThread.setName(LOG_TAG);
            workerThread.start();
        }catch (SecurityException e) {
            Logger.logError(LOG_TAG, "SecurityException found : "  , e);
            shutdown2();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug(LOG_TAG, "onCreate().");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logDebug(LOG_TAG, "onDestroy().");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logDebug(LOG_TAG, "onPause().");
        // The dialog is hidden whenever the activity pauses; onResume shows it again.
        dismissProgressDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebug(LOG_TAG, "onResume().");

        Logger.logDebug(LOG_TAG, "start process.");

        // Called on every resume, whether or not a worker is already running.
        showProgressDialog(getString(ResourceIds.StringIds.move_id_wait_message));

        // Pairs with the clearing in shutdown2, so the check and the start of the worker happen
        // under the same lock.
        synchronized(LOCK){
            if(this.workerThread == null){
                Logger.logDebug(LOG_TAG, "start thread.");
                startThread();
            } else {
                Logger.logDebug(LOG_TAG, "not start thread.");
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        Logger.logDebug(LOG_TAG, "onStart().");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logDebug(LOG_TAG, "onStop().");
    }

    @Override
    public void run() {
        // The start point that shutdown2 uses to pad to SHUTDOWN_DELAY_MILLIS, including on this
        // early-exit path.
        beforeTimeMillis = System.currentTimeMillis();
        // With no old ID files there is nothing to wait for, so shutdown2 runs at once, still
        // waiting out the 3-second minimum.
        if(!hasOldIdFiles()){
            Logger.logDebug(LOG_TAG, "Thread shutdown() : Old files are not exist.");
            shutdown2();
            return;
        }
        startTimeMillis = System.currentTimeMillis();
        Logger.logDebug(LOG_TAG, "Timeout = "+ TIMEOUT_MILLIS);

        while(true){
            // The file check comes before the timeout check, so a file found on the last poll
            // still counts as found.
            if(fileExists(MI_XML_PATH)){
                Logger.logDebug(LOG_TAG, "Thread shutdown() : mi.xml is found.");
                shutdown2();
                break;
            }
            nowMillis = System.currentTimeMillis();
            elapsedMillis = nowMillis - startTimeMillis;
            // For example, a start at 10000 and a poll at 70000 give 60000, which reaches the
            // limit and ends the wait.
            if(elapsedMillis >= TIMEOUT_MILLIS){
                Logger.logDebug(LOG_TAG, "Thread shutdown() : timeout");
                shutdown2();
                break;
            }
            try {
                // An interrupt is logged and the loop keeps polling.
                Thread.sleep(POLL_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                Logger.logError(LOG_TAG, "Thread.sleep() fails.");
            }
        }
    }

}
