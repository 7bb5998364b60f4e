/*
 * Opens and maintains one writable SQLite database on behalf of subclasses. It tracks two separate
 * versions: the schema version in SQLite's user_version, and a content version in the db_version
 * row of mst_config. getWritableDatabase is the entry point. It resolves an internal or
 * external-storage path, prepares or seeds the file and opens it. It then runs onCreate or
 * onUpgrade, backs up the file and calls migrateVersion when the content version differs, records
 * version bookkeeping in mst_config, and finally calls onOpen and PreinLoader.load. The resulting
 * connection is cached and shared until close. Both public methods are synchronized, and the
 * opening flag rejects close or a nested open made during initialization.
 */
package jp.co.welrirel.bsfw.cmc.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import jp.co.welrirel.bsfw.serversync.ConnectionChecker;
import jp.co.welrirel.bsfw.utils.ExternalStorage;

public abstract class VersionedDatabaseHelper {
    private static final String logTag = "u";

    private final Context context;
    private final SQLiteDatabase.CursorFactory cursorFactory;
    /**
     * Target schema version compared with SQLite user_version; the constructor rejects values
     * below 1 so that a stored 0 can mean a brand-new file.
     */
    private final int version;
    /**
     * Target content version compared with the db_version row in mst_config; unlike version it is
     * not range-checked.
     */
    private final int contentVersion;
    /**
     * Connection cached across calls; it is replaced only after a fully successful open and set to
     * null by close.
     */
    private SQLiteDatabase database = null;
    /**
     * Either a path under the external storage directory, opened directly, or a name resolved
     * through ContentProviderUtils.getDatabaseFile; null makes getWritableDatabase return null.
     */
    private final String databasePath;
    private boolean opening = false;

    /**
     * Only stores the arguments; nothing is opened until the first getWritableDatabase call.
     */
    public VersionedDatabaseHelper(Context context,  String path, SQLiteDatabase.CursorFactory factory, int version, int contentVersion) {
        if (version < 1) throw new IllegalArgumentException("Version must be >= 1, was " + version);

        this.context = context;
        this.databasePath = path;
        this.cursorFactory = factory;
        this.version = version;
        this.contentVersion = contentVersion;
    }


    /**
     * Because both methods are synchronized, opening can only be true here when close is
     * re-entered on the same thread from a callback inside getWritableDatabase. A null or
     * already-closed database is left alone.
     */
    public synchronized void close() {

        if (opening) {
            throw new IllegalStateException("Closed during initialization");
        }
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }

    /**
     * Copies the file at path to a sibling named path + ".bak_" + app version code + "_" + version
     * + "_" + a two-digit index. Example: path /d/x.db, app code 120 and version 3 give
     * /d/x.db.bak_120_3_01 if that name is free. Copy errors are printed and swallowed, so a
     * failed backup never stops the caller's migration.
     */
    private void backupDatabase(String path, int version) {
        int appVersionCode;
        appVersionCode = getAppVersionCode();

        File fOld = new File(path);
        fOld.exists();

        String prefix = ".bak_" + appVersionCode + "_" + version + "_";
        File dst = new File(path + prefix + String.format("%1$02d", 0));
        // The loop runs at least once, so index 00 is never used. The first free index from 01 to
        // 98 wins; if all exist, dst stays at 98 and that file is overwritten.
        for (int i = 1; i < 99; i++) {
            dst = new File(path + prefix + String.format("%1$02d", i));
            if (!dst.exists()) {
                break;
            }
        }

        FileChannel fcSrc = null;
        FileChannel fcDst = null;
        try {
            fcSrc = new FileInputStream(fOld).getChannel();
            File file = new File(dst.getParent(), dst.getName());
            fcDst = new FileOutputStream(file).getChannel();
            fcSrc.transferTo(0, fcSrc.size(), fcDst);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fcSrc != null) {
                try {
                    fcSrc.close();
                } catch (IOException e) {
                }
            }
            if (fcDst != null) {
                try {
                    fcDst.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns true only when the asset opened and was copied to its end; an asset that cannot be
     * opened is logged and yields false. copyStreamToFile closes the stream.
     */
    private boolean copyAssetToFile(AssetManager manager, String src, String dest) {
        boolean ret = false;
        InputStream is = null;

        try {
            is = manager.open(src);
            ret = copyStreamToFile(is, dest);
        } catch (IOException e) {
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Creates or truncates dest and copies in 4096-byte chunks until read returns -1. It takes
     * ownership of is and closes it on every path. On an IOException the partly written dest stays
     * on disk and false is returned.
     */
    private boolean copyStreamToFile(InputStream is, String dest) {
        boolean ret = false;
        OutputStream os = null;
        byte[] data = new byte[4096];
        int len;

        try {
            os = new FileOutputStream(dest);

            while ((len = is.read(data)) >= 0) {
                os.write(data, 0, len);
            }

            ret = true;
        } catch (IOException e) {
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }

        return ret;
    }

    /**
     * Same contract as copyAssetToFile but reads from a filesystem path; a missing source is
     * logged and gives false.
     */
    private boolean copyFile(String src, String dest) {
        boolean ret = false;
        InputStream is = null;

        try {
            is = new FileInputStream(src);
            ret = copyStreamToFile(is, dest);
        } catch (FileNotFoundException e) {
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Reads the installed package's versionCode; if the package lookup fails, 100 is returned.
     */
    private int getAppVersionCode() {
        int app_ver = 100;
        PackageManager pm = this.context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES);
            app_ver = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return app_ver;
    }

    /**
     * Returns the integer stored under key in mst_config, using only the first row. It falls back
     * to 1 when the cursor is null, no row matches, or the value does not parse (for example null
     * or "abc").
     */
    private int getConfigInt(SQLiteDatabase db, String key) {
        String query = "SELECT value FROM mst_config WHERE key='" + key + "'";
        Cursor cursor = db.rawQuery(query, null);
        int ret = 1;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String str = cursor.getString(0);
                try {
                    ret = Integer.parseInt(str);
                } catch (Exception e) {
                }
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Same lookup and fallback of 1 as getConfigInt, fixed to the db_version key.
     */
    private int getDbVersion(SQLiteDatabase db) {
        int ret = 1;
        String query = "SELECT value FROM mst_config WHERE key='db_version'";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String str = cursor.getString(0);
                try {
                    ret = Integer.parseInt(str);
                } catch (Exception e) {
                }
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Each counter uses an upsert: update first, and insert with the key added only when no row
     * changed. The restoration_flag_302 row is then set from old_db_version, which the caller
     * fills with migrateVersion's result. Example: no flag row and old_db_version 4 inserts value
     * 1; no row and any other version inserts 3.
     */
    private void updateConfigVersions(SQLiteDatabase db, int db_ver, int max_db_ver, int db_version, int app_ver,
            int max_app_ver, int app_version_code, int old_db_version) {
        int restoration_flag_302 = 0;
        ContentValues cv = new ContentValues();

        // max_db_version only grows: it is raised to db_version (the caller passes contentVersion)
        // when the stored maximum is lower.
        if (max_db_ver < db_version) {
            cv.put("value", db_version);
            if (db.update("mst_config", cv, "key='max_db_version'", null) < 1) {
                cv.put("key", "max_db_version");
                db.insert("mst_config", null, cv);
            }
            // Clearing cv keeps the key and value of one block from leaking into the next update
            // or insert.
            cv.clear();
        }

        // app_ver follows the running app in either direction, while max_app_ver below only
        // increases.
        if (app_ver != app_version_code) {
            cv.put("value", app_version_code);
            if (db.update("mst_config", cv, "key='app_ver'", null) < 1) {
                cv.put("key", "app_ver");
                db.insert("mst_config", null, cv);
            }
            cv.clear();
        }

        if (max_app_ver < app_version_code) {
            cv.put("value", app_version_code);
            if (db.update("mst_config", cv, "key='max_app_ver'", null) < 1) {
                cv.put("key", "max_app_ver");
                db.insert("mst_config", null, cv);
            }
            cv.clear();
        }

        String selection = "SELECT value FROM mst_config WHERE key='restoration_flag_302'";
        Cursor cursor = db.rawQuery(selection, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String str = cursor.getString(0);
                try {
                    restoration_flag_302 = Integer.parseInt(str);
                } catch (Exception e) {
                }
            }
            cursor.close();
        }

        // A missing, unparseable or zero flag all read as 0 here and lead to an insert. An
        // existing non-zero flag is overwritten only when old_db_version is 4.
        if (restoration_flag_302 == 0) {
            if (old_db_version == 4) {
                cv.put("value", 1);
            } else {
                cv.put("value", 3);
            }
            cv.put("key", "restoration_flag_302");
            db.insert("mst_config", null, cv);
            cv.clear();
        } else {
            if (old_db_version == 4) {
                cv.put("value", 1);
                db.update("mst_config", cv, "key='restoration_flag_302'", null);
                cv.clear();
            }

        }

    }

    /**
     * Upserts db_version, the same way updateConfigVersions writes its counters.
     */
    private void setDbVersion(SQLiteDatabase db, int version) {
        ContentValues cv = new ContentValues();
        cv.put("value", version);
        if (db.update("mst_config", cv, "key='db_version'", null) < 1) {
            cv.put("key", "db_version");
            db.insert("mst_config", null, cv);
        }
    }


    /**
     * Returns the cached connection while it is open and writable; otherwise it runs the full open
     * sequence. Several failures return null: a null path, an unwritable internal directory, a
     * failed asset copy, or unmounted external storage. On success the previous cached connection
     * is closed and replaced. On an exception the new connection is closed, the cache is kept and
     * the exception propagates.
     */
    public synchronized SQLiteDatabase getWritableDatabase()
    {
        if (database != null && database.isOpen() && !database.isReadOnly()) {
            return database;
        }
        // opening is true only inside this method, so re-entry from onCreate, onUpgrade,
        // migrateVersion or onOpen on the same thread ends up here instead of opening a second
        // connection.
        if (opening) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }

       // Runs before the try block, so an exception here leaves opening false and nothing opened.
       if (ConnectionChecker.isSpecificType()) {
            IdStoreMigrator.moveId(context);
        }

        boolean success = false;
        SQLiteDatabase db = null;

        try {
            // Set inside try so that the finally block resets it on every early return as well as
            // on exceptions.
            opening = true;

            // Returning inside try still runs finally; db is null there, so nothing is closed and
            // the cache is unchanged.
            if (databasePath == null) {
                return db;
            }
            // Paths outside the external storage directory take the internal branch. The file is
            // resolved through getDatabaseFile and seeded from the bundled read-only asset.
            if (!databasePath.startsWith(ExternalStorage.getExternalStorageDirectory().getPath())) {
                int file_ver;
                File file = ContentProviderUtils.getDatabaseFile(context, databasePath);
                final File dir = file.getParentFile();
                if (dir.exists()) {
                    if (!dir.canWrite()) {
                        return db;
                    }
                } else {
                    if (!dir.mkdirs()) {
                        return db;
                    }
                }
                if (file.exists()) {
                    if (!file.canWrite()) {
                        return db;
                    }

                    // Type 2 is compared between the stored and the bundled PreinLoader versions.
                    // When the stored one is lower, the two tables are emptied before
                    // PreinLoader.load(context, 2, db) runs near the end of this method.
                    file_ver = PreinLoader.getStoredVersion(context, 2);
                    int new_ver = PreinLoader.readVersionFor(context, 2);

                    if(file_ver < new_ver){
                        Log.v(logTag, "update prein manual:oldVer:" + file_ver + "newVer:" + new_ver);
                        // clear the bundled tables; if that fails, replace the database with the asset copy
                        SQLiteDatabase manualDb = null;
                        try {
                            // OPEN_READWRITE is 0, so both branches open read-write; only the
                            // matching model also enables write-ahead logging. The same split
                            // recurs at each open below.
                            if (Build.MODEL.equals("Nexus 9")) {
                                manualDb = SQLiteDatabase.openDatabase(file.getPath(), cursorFactory, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
                            } else {
                                manualDb = SQLiteDatabase.openDatabase(file.getPath(), cursorFactory, SQLiteDatabase.OPEN_READWRITE);
                            }
                            manualDb.execSQL("DELETE FROM all_bookmark_info");
                            manualDb.execSQL("DELETE FROM mst_contents");
                            manualDb.close();
                        } catch (SQLException e) {
                            Log.e(logTag, "MANUAL table cannot delte.try database init");
                            Log.e(logTag, e.getMessage());
                            if (manualDb != null) {
                                manualDb.close();
                            }
                            // When the tables cannot be cleared, every file in the directory whose
                            // name starts with "books.db" is deleted. The asset copy is then
                            // written to the database path, and a failed copy returns null.
                            FilenameFilter filter = new FilenameFilter() {
                                @Override
                                public boolean accept(File f, String name) {
                                    if (name.startsWith("books.db")) {
                                        return true;
                                    }
                                    return false;
                                }
                            };
                            File[] files = new File(dir.getAbsolutePath()).listFiles(filter);
                            for (int i = 0; i < files.length; i++) {
                                files[i].delete();
                            }
                            AssetManager assets = context.getResources().getAssets();
                            String src = ContentManagerConnectorProviderImpl.PRE_READONLY_DB_PATH;
                            String dst = file.getPath();
                            if (!copyAssetToFile(assets, src, dst)) {
                                Log.e(logTag, "cannot copy src=" + src + " dest=" + dst);
                                return db;
                            }
                        }
                    }
                } else {
                    // A missing internal file is always seeded from the asset rather than created
                    // empty; a failed copy returns null.
                    AssetManager assets = context.getResources().getAssets();
                    String src = ContentManagerConnectorProviderImpl.PRE_READONLY_DB_PATH;
                    String dst = file.getPath();
                    if (!copyAssetToFile(assets, src, dst)) {
                        Log.e(logTag, "cannot copy src=" + src + " dest=" + dst);
                        return db;
                    }
                }
                if (Build.MODEL.equals("Nexus 9")) {
                    db = SQLiteDatabase.openDatabase(file.getPath(), cursorFactory, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
                } else {
                    db = SQLiteDatabase.openDatabase(file.getPath(), cursorFactory, SQLiteDatabase.OPEN_READWRITE);
                }
            } else {
                // Unlike the internal branch, failures while preparing external directories throw
                // SQLiteFullException instead of returning null.
                String state = ExternalStorage.getExternalStorageState();
                if (!state.equals(Environment.MEDIA_MOUNTED)) {
                    return db;
                }
                File file = new File(databasePath);
                if (!file.exists()) {
                    // The space check and directory setup run only when the database file does not
                    // exist yet.
                    ContentProviderUtils.checkSpace();
                    File dir = file.getParentFile();
                    if (dir == null) {
                        String errorMessage = "sdcard is full: cannot get parent path";
                        throw new SQLiteFullException(errorMessage);
                    }
                    if (!dir.exists()) {
                        // create directory if needed
                        if (!dir.mkdirs()) {
                            String errorMessage = "sdcard is full: cannot create parent directory";
                            throw new SQLiteFullException(errorMessage);
                        }
                        // The contents directory is attempted only when the parent directory had
                        // to be created; a false return from mkdir throws.
                        File tmp_dir = new File(ContentManagerConnectorProviderImpl.CONTENTS_PATH);
                        if (!tmp_dir.mkdir()) {
                            String errorMessage = "sdcard is full: cannnot create contents directory";
                            throw new SQLiteFullException(errorMessage);
                        }
                    }
                    if (!dir.canWrite()) {
                        String errorMessage = "sdcard is full: cannot get write permission";
                        throw new SQLiteFullException(errorMessage);
                    }
                }

                // creating marker file
                ContentProviderUtils.createMarkerFile();
                // backupDatabaseFile runs only after a successful open. If the open fails and the
                // file is gone, a corrupt-database exception is thrown. If the error message is
                // exactly "file is encrypted or is not a database", the file is deleted first, so
                // the next call creates a fresh one. Any other SQLException is rethrown unchanged.
                if (file.exists()) {
                    try {
                        if (Build.MODEL.equals("Nexus 9")) {
                            db = SQLiteDatabase.openDatabase(databasePath, cursorFactory, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
                        } else {
                            db = SQLiteDatabase.openDatabase(databasePath, cursorFactory, SQLiteDatabase.OPEN_READWRITE);
                        }
                        ContentManagerConnectorProviderImpl.backupDatabaseFile(context);
                    } catch (SQLException e) {
                        File dbFile = new File(databasePath);
                        if (!dbFile.exists()) {
                            throw new SQLiteDatabaseCorruptException("Database file is corrupt on SQLiteDatabase.openDatabase");
                        }
                        if (e.getMessage().equals("file is encrypted or is not a database")) {
                            dbFile.delete();
                            throw new SQLiteDatabaseCorruptException("Database file is corrupt on SQLiteDatabase.openDatabase");
                        }
                        throw e;
                    }
                } else {
                    if (Build.MODEL.equals("Nexus 9")) {
                        db = SQLiteDatabase.openDatabase(databasePath, cursorFactory, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
                    } else {
                        db = SQLiteDatabase.openOrCreateDatabase(databasePath, cursorFactory);
                    }
                    // A newly created database deletes any existing backup file, so a backup only
                    // survives next to a database that was already there.
                    File file_bkup = ContentManagerConnectorProviderImpl.getBackupDatabaseFile(context);
                    if (file_bkup.exists()) {
                        file_bkup.delete();
                    }
                }
            }

            // synchronous=2 is SQLite's FULL mode, which syncs to disk at each critical write
            // step.
            db.execSQL("PRAGMA synchronous=2");
            int version = db.getVersion();
            // Schema step: user_version 0 means a freshly created file and runs onCreate; any
            // other mismatch runs onUpgrade. Both run in one transaction with setVersion, so a
            // thrown SQLiteException leaves user_version unchanged and the step is retried on the
            // next open.
            if (version != this.version) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, this.version);
                    }
                    db.setVersion(this.version);
                    db.setTransactionSuccessful();
                } catch (SQLiteException e) {
                    Log.e(logTag, e.getMessage());
                    e.printStackTrace();
                    throw e;
                } finally {
                    db.endTransaction();
                }
            }

            // Read after the schema step so that mst_config exists; any missing row reads as 1.
            int db_ver = getDbVersion(db);
            int max_db_ver = getConfigInt(db, "max_db_version");
            int app_ver = getConfigInt(db, "app_ver");
            int max_app_ver = getConfigInt(db, "max_app_ver");
            int curr_app_ver = getAppVersionCode();

            // the stored content version differs: back up the file before migrating it
            if (db_ver != contentVersion) {
                // The connection is closed before the file copy and then reopened on the path
                // resolved by getDatabaseFile. An unwritable directory returns null from here.
                db.close();
                backupDatabase(ContentProviderUtils.getDatabaseFile(context, databasePath).getPath(), db_ver);
                File file = ContentProviderUtils.getDatabaseFile(context, databasePath);
                File dir = file.getParentFile();
                if (dir.exists() && !dir.canWrite()) {
                    return null;
                }
                if (Build.MODEL.equals("Nexus 9")) {
                    db = SQLiteDatabase.openDatabase(file.getPath(), cursorFactory, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
                } else {
                    db = SQLiteDatabase.openDatabase(file.getPath(), cursorFactory, SQLiteDatabase.OPEN_READWRITE);
                }
            }

            // Example: db_ver 5 equals contentVersion 5 and max_db_ver is 5, but app_ver is 110
            // against curr_app_ver 120. The block still runs with migratedVersion 5, and
            // updateConfigVersions sets app_ver to 120 and max_app_ver to 120 if it was lower.
            if (db_ver != contentVersion || max_db_ver < db_ver || app_ver != curr_app_ver || max_app_ver < curr_app_ver) {
                db.beginTransaction();
                try {
                    int migratedVersion;
                    if (db_ver != contentVersion) {
                        // migrateVersion and setDbVersion share the transaction, so a thrown
                        // SQLiteException rolls back both. db_version then stays old and the
                        // migration is retried on the next open.
                        migratedVersion = migrateVersion(db, db_ver, contentVersion);
                        setDbVersion(db, contentVersion);
                    } else {
                        migratedVersion = db_ver;
                    }
                    updateConfigVersions(db, db_ver, max_db_ver, contentVersion, app_ver, max_app_ver, curr_app_ver, migratedVersion);
                    db.setTransactionSuccessful();
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    db.endTransaction();
                }
            }

            // onOpen and the preinstalled-data load happen inside try. A failure there closes the
            // new connection and leaves the previous cache in place. The load uses type 1 for
            // external paths and type 2 otherwise.
            onOpen(db);
            if (databasePath.startsWith(ExternalStorage.getExternalStorageDirectory().getPath())) {
                PreinLoader.load(context, 1, db);
            } else {
                PreinLoader.load(context, 2, db);
            }

            success = true;
            return db;
        } catch (SQLiteDatabaseCorruptException e) {
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (SQLiteException e) {
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
            throw e;
        } finally {
            // On success the old cached connection is closed quietly before being replaced, so the
            // helper holds at most one open connection.
            opening = false;
            if (success) {
                if (database != null) {
                    try {
                        database.close();
                    } catch (Exception e) {
                    }
                }
                database = db;
            } else {
                if (db != null) {
                    db.close();
                }
            }
        }
    }


    /**
     * Default no-op hook, called after all schema and content migrations while opening is still
     * true.
     */
    public void onOpen(SQLiteDatabase db) {}

    /**
     * Called inside a transaction when user_version is 0; calling getWritableDatabase or close
     * from here throws IllegalStateException.
     */
    public abstract void onCreate(SQLiteDatabase db);
    /**
     * Called for any user_version that is non-zero and differs from the target, including a stored
     * value above the target.
     */
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    /**
     * The returned value is treated as the old content version when restoration_flag_302 is set;
     * returning 4 stores 1 and any other value stores 3 for a new flag.
     */
    public abstract int migrateVersion(SQLiteDatabase db, int old_db_ver, int new_db_ver);
}
