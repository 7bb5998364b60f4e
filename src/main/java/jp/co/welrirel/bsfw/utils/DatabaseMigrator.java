/*
 * Moves a database file found in an older folder into the app's database folder, without
 * overwriting a database that is already there.
 */
package jp.co.welrirel.bsfw.utils;

import android.content.Context;

import java.io.File;

/**
 * Moves a database that an older build kept under another package's data folder to the place
 * where this app's helpers open it (Context.getDatabasePath).
 */
public final class DatabaseMigrator {

    private static final String TAG = "DatabaseMigrator";

    private DatabaseMigrator() {
    }

    /**
     * Moves oldDir/dbName (and its journal) to the app's database folder when the old file is
     * there and no new one exists yet.
     *
     * @return true when a database was moved
     */
    public static boolean moveDatabase(Context context, String oldDir, String dbName) {
        if (context == null || oldDir == null || dbName == null) {
            return false;
        }
        File oldFile = new File(oldDir, dbName);
        File newFile = context.getDatabasePath(dbName);
        // An existing new file always wins: nothing is moved, so that database is kept and the old
        // file stays where it is.
        if (!oldFile.exists() || newFile.exists()) {
            return false;
        }
        File parent = newFile.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked; if the folder is still missing, renameTo below
            // fails and the failure goes to ErrorLogger.
            parent.mkdirs();
        }
        // File.renameTo returns false without copying when the rename fails, for example across
        // file systems, and the old file then stays in place.
        if (!oldFile.renameTo(newFile)) {
            ErrorLogger.logError(TAG, "can't move " + oldFile + " to " + newFile);
            return false;
        }
        File oldJournal = new File(oldDir, dbName + "-journal");
        if (oldJournal.exists()) {
            // The journal moves only after the main file, and its result does not change the true
            // return value.
            oldJournal.renameTo(new File(newFile.getPath() + "-journal"));
        }
        return true;
    }
}
