/*
 * Hands the move of device ID files out of /data/local/idstore to a native command keyed by the
 * device ID, and hands their restore to another native command. moveId chooses what to do from two
 * existence checks: a .settings file in the app's files directory marks a finished move, and any
 * listed name under the store directory marks old files still present. The native move result is
 * written to the "mi" preferences. A move that returns 0 and a restore that returns 0 both send
 * the activation broadcast through LoginService. Both public entry points are synchronized on the
 * class, so a move and a restore never overlap.
 */
package jp.co.welrirel.bsfw.cmc.provider;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import jp.co.welrirel.bsfw.jni.NativeCalls;
import jp.co.welrirel.bsfw.serversync.DeviceInfo;
import jp.co.welrirel.bsfw.serversync.service.LoginService;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * 旧IDストアのIDファイルの移行と復元を行う
 */
public class IdStoreMigrator {
    private static final String PREFS_NAME = "mi";
    private static final String KEY_RESULT = "mi";
    private static SharedPreferences prefs;

    private static final String SETTINGS_SUFFIX = ".settings";

    private static final String ID_STORE_DIR = "/data/local/idstore";
    /**
     * Names probed by hasOldIdFiles; any one of them existing under ID_STORE_DIR counts as old
     * files still being present.
     */
    private static final String[] NEW_ID_FILES = {
        "tid.dat", "vid.dat", "pv.dat", "uid.dat"
    };

    /**
     * Names whose failed deletion deleteOldIdFiles retries and reports; other entries that fail to
     * delete are left without a log.
     */
    private static final String[] OLD_ID_FILES = {
        "tid.dat", "vid.dat", "uid.dat", "pas.dat"
    };

    static final String TAG = "s";
    static final boolean DEBUG = false;
    public static void log(String str) {
        ErrorLogger.logInfo(TAG, str);
    }

    private static void chmod(String path, String mode) {
        // 権限の変更は行わない
    }

    /**
     * Tries to delete every entry of the store directory, not only the listed names, and returns 0
     * or -1. A failed delete is retried only for a name in OLD_ID_FILES, and only while no earlier
     * retry has failed, so once result is -1 later failures are neither retried nor logged. If the
     * path is not a directory, 0 is returned.
     */
    private static int deleteOldIdFiles(Context context) {
        File path = new File(ID_STORE_DIR);
        if(!path.canRead() || !path.canWrite()) {
            chmod(path.getAbsolutePath(), "777");
        }
        int result = 0;
        if (path.isDirectory()) {
            File[] files = path.listFiles();
            // listFiles() can return null for an unreadable directory, and the loop treats it
            // as empty.
            for (File file : files != null ? files : new File[0]) {
                if(!file.delete()) {
                    if(result >= 0) {
                        for (int i = 0; i < OLD_ID_FILES.length; i++) {
                            if(file.getName().equals(OLD_ID_FILES[i])) {
                                if(!file.canWrite()) {
                                    chmod(file.getAbsolutePath(), "666");
                                }
                                if(!file.delete()) {
                                    log("fail to delete old idstore file:" + file.getAbsolutePath());
                                    result = -1;
                                }
                                break;
                            } 
                        } 
                    }            
                } 
            } 
        } 
        return result;
    }

    /**
     * Three cases: with no .settings marker and old files present, the native move runs; with both
     * present, only the old files are deleted; with no old files nothing happens.
     */
    public synchronized static void moveId(Context context) {
        log("exec moveid :existsnewfile:" + hasNewIdFile(context) + "  existoldfiles:" + hasOldIdFiles(context));
        if(!hasNewIdFile(context) && hasOldIdFiles(context)) {
            // The broadcast needs 0, which runMoveId returns only when the native command returned
            // 0 and any follow-up deletion did not fail.
            int result = runMoveId(context);
            if(result == 0) {
                LoginService.sendActivateBroadcast(context);
            }
        } else if(hasNewIdFile(context) && hasOldIdFiles(context)) {
            deleteOldIdFiles(context);
        }
    }
    
    private static int runMoveId(Context context) {
        File path = new File(ID_STORE_DIR);
        if(!path.canRead() || !path.canWrite()) {
            chmod(ID_STORE_DIR, "777");
        }
        if (path.isDirectory()) {
            if (path.isDirectory()) {
                File[] files = path.listFiles();
                for (File file : files != null ? files : new File[0]) {
                    for (int i = 0; i < OLD_ID_FILES.length; i++) {
                        if(file.getName().equals(OLD_ID_FILES[i])) {
                            if(!file.canWrite()) {
                                chmod(file.getAbsolutePath(), "666");
                            }
                        }
                    }
                }
            }
        }

        // The native command receives only the device ID; a nonzero return is kept unchanged as
        // the stored result.
        int result = NativeCalls.runCommand(DeviceInfo.getDeviceId(context));
        // Old files are deleted only when the native call succeeded and the marker now exists, so
        // a failed deletion turns a 0 into -1 before it is saved.
        if(result == 0 && hasNewIdFile(context)) {
            result = deleteOldIdFiles(context);
        } else if(result == 0) {
            log("missing new file even if success moveid");
        } else if(hasNewIdFile(context)) {
            log("create new file even if fail to moveid");
        }
        // The outcome is stored on every path, success or failure.
        saveMoveResult(context, result);
        return result;
    }
    
    /**
     * Passes the files directory, the device ID and the Android ID to the native command; unlike
     * the move, the result is not saved to preferences, and only 0 sends the activation broadcast.
     */
    public synchronized static void restoreId(Context context) {
        String path = context.getFilesDir().getAbsolutePath();
        String oldImei = DeviceInfo.getDeviceId(context);
        String newImei = DeviceInfo.getAndroidId(context, true);
        log("exec restoreid :path:" + path + ", oldImei:" + oldImei + ", newImei:" + newImei);
        int result = NativeCalls.runCommandWithArgs(path, oldImei, newImei);
        if(result == 0) {
            LoginService.sendActivateBroadcast(context);
        }
    }

    /**
     * Returns true as soon as one listed name exists under the store directory; the context
     * argument is not used.
     */
    private static boolean hasOldIdFiles(Context context) {
        for (int i = 0; i < NEW_ID_FILES.length; i++) {
            File file = new File(ID_STORE_DIR + "/" + NEW_ID_FILES[i]);
            if(file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The .settings file in the app's files directory is the marker that the move has already
     * happened.
     */
    private static boolean hasNewIdFile(Context context) {
        File file = new File(context.getFilesDir().getAbsoluteFile() + "/" + ".settings");
        return file.exists();
    }

    private static String getMiXmlPath(Context context) {
        return "/data/data/" + context.getApplicationInfo().packageName + "/shared_prefs/"+ PREFS_NAME + ".xml";
    }

    /**
     * Stores the result as an int under KEY_RESULT in the private preferences file (mode 0 is
     * Context.MODE_PRIVATE); commit() writes synchronously and its success flag is only logged.
     */
    private static void saveMoveResult(Context context, int result) {
        log("set result:" + result);
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putInt(KEY_RESULT, result);
        boolean isCommited = editor.commit();
        log("commit pref result:" + isCommited);
    }
}
