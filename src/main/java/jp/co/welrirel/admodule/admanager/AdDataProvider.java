/*
 * Serves ad data to other components as a content provider, keeping ad records in a SQLite
 * database through AdDatabaseHelper and ad image files ("creatives") in a directory under the
 * app's data path. insert, delete, update and query route either to that helper or to the creative
 * files, depending on special selection keywords or on which ContentValues keys are present. A
 * query with the "getAdData" keyword picks one ad at random: first a campaign weighted by COL5
 * delivery rates, then an ad weighted by COL10, with a fallback to an ad that has no campaign or
 * period. All database work is serialized on one static lock. The static paths are set in onCreate
 * and read by the static creative-deletion methods, so onCreate has to run before those methods.
 */
package jp.co.welrirel.admodule.admanager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import jp.co.welrirel.admodule.admanager.util.AdUtil;
import jp.co.welrirel.bsfw.serversync.service.SCStatusMonitor;
import jp.co.welrirel.bsfw.utils.EnvironmentUtil;
import jp.co.welrirel.util.AppInfo;

public class AdDataProvider extends ContentProvider
{
    private static final String TAG = "@admanager";

    /**
     * Log state that is passed to AdUtil.appendLog and replaced by its return value on every call,
     * so each log call builds on the previous one.
     */
    private static int sLogOutput = 0x00;

    /**
     * One lock shared by all instances; every database open, read and write in this class happens
     * inside it.
     */
    private static Object sSync = new Object();


    /**
     * Default value only; onCreate replaces it with the package's data directory, and openFile
     * resolves every URI path against it.
     */
    private static String mPathRoot = "/data/data/";

    /**
     * Relative default; onCreate replaces it with an absolute path under mPathRoot before any file
     * is written.
     */
    private static String mPathCreative = "/files/sbaddata";


    private static final Uri CONTENT_URI = AdUtil.contentUri;

    private AdDatabaseHelper mDBManger = null;
    private Context mContext = null;

    /**
     * Assigned in onCreate; deleteAllCreative lists this directory, so it needs onCreate to have
     * run first.
     */
    private static File mDireCreative;


    protected static final String COLUMN_ID =
        BaseColumns._ID;


    /**
     * A selection keyword that query handles itself instead of passing it on as SQL.
     */
    private static final String GET_AD_DATA = "getAdData";


    /**
     * Limit string handed to the helper's query, so those lookups return at most one row.
     */
    private static final String GET_LIMIT = "1";

    /**
     * Prefixes for the getSelection helpers: PIPE_TOP starts a clause list, and PIPE_AND or
     * PIPE_OR joins each later clause to the ones before it.
     */
    private static final String PIPE_TOP = "", PIPE_AND = " AND ",
        PIPE_OR = " OR ";


    /**
     * insert compares the helper's insert result against this; on -1 it still returns a URI ending
     * in -1 but sends no change notification.
     */
    private static final int ERROR_VAL = -1;


    /**
     * Selection keywords that make delete remove creative files instead of database rows.
     */
    public static final String CREATIVE_DELETE_ALL = "CreativeDeleteALL";
    public static final String CREATIVE_DELETE_EXCLUSIVE =
        "CreativeDeleteExclusive";

    /**
     * 1 MiB; appendCreative writes only when more free space than this is available.
     */
    private static final int IMAGE_SIZEBASE =
        1 * 1024 * 1024;

    /**
     * Total rate budget in getCampaignData; campaigns whose rate is zero share whatever the other
     * rates leave of it.
     */
    private static final int MAGNIFICATION = 1000;


    /**
     * deleteExclusive checks for a running sync after every fifth successful file deletion.
     */
    private static final int BATCH_DELETE_MAX = 5;


    /**
     * ContentValues keys that make insert write a creative file rather than a database row.
     */
    private static final String CREATIVE_NAME = "creative_name";
    private static final String CREATIVE_DATA = "creative_data";

    private static final String CONTENT_TYPE_DIR =
        "vnd.android.cursor.dir/jp.co.welrirel.admodule.admanager";
    private static final String CONTENT_TYPE_ITEM =
        "vnd.android.cursor.item/jp.co.welrirel.admodule.admanager";

    /**
     * Builds "prefix(column=='value')"; for example (" AND ", "COL16", "a'b") gives " AND
     * (COL16=='a''b')". A null value is concatenated as the text null inside the quotes.
     */
    private String getSelectionEq(String prefix, String column, String value)
    {
        // quotes are doubled so the value stays inside the SQL literal
        String escaped = (value == null) ? null : value.replace("'", "''");
        return (prefix + "(" + column + "=='" + escaped + "')");
    }

    /**
     * Same clause shape as the String overload but without quotes, e.g. ("", "_id", 7) gives
     * "(_id==7)".
     */
    private String getSelectionEq(String prefix, String column, int value)
    {
        return (prefix + "(" + column + "==" + value + ")");
    }

    /**
     * Matches rows whose column is at or before param, or is unset; ("", "COL3", 1000) gives
     * "(COL3<=1000 OR COL3 IS NULL)". getValidCampign uses it for start times.
     */
    private String getSelectionGteOrNull(String prefix, String column,
        long param)
    {
        return (prefix + "(" + column + "<=" + param + PIPE_OR + column
            + " IS NULL)");
    }

    /**
     * Mirror of the method above: matches rows whose column is at or after param, or is unset, as
     * used for end times.
     */
    private String getSelectionLteOrNull(String prefix, String column,
        long param)
    {
        return (prefix + "(" + column + ">=" + param + PIPE_OR + column
            + " IS NULL)");
    }

    private String getSelectionNull(String prefix, String column)
    {
        return (prefix + "(" + column + " IS NULL)");
    }

    private String getSelectionNotNull(String prefix, String column)
    {
        return (prefix + "(" + column + " IS NOT NULL)");
    }

    /**
     * Writes to logcat at verbose level and also appends to the log state; a null message skips
     * logcat but is still passed to appendLog.
     */
    public static void alwaysLog(String str)
    {
        if (str != null) {
            Log.v(TAG, str);
        }
        sLogOutput = AdUtil.appendLog(sLogOutput, TAG, str);
    }

    /**
     * Writes the whole buffer into a file named fileName in the creative directory, replacing any
     * existing content, and returns true only after the write completes. It returns false without
     * writing if the name resolves outside the directory, if free space is too low, or if opening
     * or writing throws.
     */
    private boolean appendCreative(byte[] buffer, String fileName)
    {
        boolean ret_val = false;
        FileOutputStream os = null;

        String filePath = mPathCreative + "/" + fileName;

        // A name such as "../x" resolves outside the creative directory and is refused here.
        if (!isInsideDirectory(new File(mPathCreative), new File(filePath))) {
            sysLog("appendCreative : invalid name " + fileName);
            return ret_val;
        }

        if (!isFreeSpace()) {
            return ret_val;
        }

        try {
            os = new FileOutputStream(filePath);

            if (os != null) {
                os.write(buffer);
                ret_val = true;
            }
        } catch (FileNotFoundException e) {
            sysLog("appendCreative :" + e);
        } catch (IOException e) {
            sysLog("appendCreative :" + e);
        } finally {
            try {
                if (os != null) {
                    os.close();
                    os = null;
                }
            } catch (IOException e) {
                printStackTrace(e);
            }
        }
        return ret_val;
    }


    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * keeps a sibling such as ".../sbaddata2/x" from passing as inside ".../sbaddata", and it also
     * means the directory itself does not count as inside. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file)
    {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Multiplies block size by available blocks on the data directory. blockSize is widened to
     * long before the multiply, so the product does not overflow int. For example, 4096 * 300 =
     * 1,228,800 is above 1,048,576, so the result is true. If the data directory is null, both
     * values stay 0 and the result is false.
     */
    private static boolean isFreeSpace()
    {
        long freeBlocks = 0;
        int blockSize = 0;
        File file = EnvironmentUtil.getDataDirectory();
        if (file != null) {
            final StatFs stat = new StatFs(file.getPath());
            blockSize = stat.getBlockSize();
            freeBlocks = stat.getAvailableBlocks();
        }

        if (IMAGE_SIZEBASE < (blockSize * freeBlocks)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes every entry directly inside the creative directory except the six configuration
     * names, and returns how many deletions succeeded. A SecurityException on one entry skips only
     * that entry. A non-empty subdirectory fails File.delete and is not counted.
     */
    public static final int deleteAllCreative()
    {
        int deleteNum = 0;
        int delCount = 0;

        try {
            File[] files = mDireCreative.listFiles();

            if (files != null) {
                for (deleteNum = 0; deleteNum < files.length; deleteNum++) {
                    try {
                        // configuration files are kept
                        if ((files[deleteNum].getName().compareTo(
                             "server.txt") != 0)
                         && (files[deleteNum].getName().compareTo(
                             "uid") != 0)
                         && (files[deleteNum].getName().compareTo(
                             "cid") != 0)
                         && (files[deleteNum].getName().compareTo(
                             "download") != 0)
                         && (files[deleteNum].getName().compareTo(
                             "adcode.xml") != 0)
                         && (files[deleteNum].getName().compareTo(
                             "adcode.txt") != 0)) {
                            if (files[deleteNum].delete() == true) {
                                delCount++;
                            }
                        }
                    } catch (SecurityException e) {
                        printStackTrace(e);
                    }
                }
            }
        } catch (SecurityException e) {
            printStackTrace(e);
        }
        return delCount;
    }

    /**
     * Deletes a single creative file and reports success. It returns false for a null name, for
     * any of the six configuration names, and for a name that resolves outside the directory.
     * Every call is logged with its result.
     */
    public static final boolean deleteCreative(String fileName)
    {
        boolean resultBoolean = false;
        String filePath = mPathCreative + "/" + fileName;
        File dstFile;

        try {
            if (fileName != null) {
                // configuration files are never deleted
                if ((fileName.compareTo(
                    "server.txt") == 0)
                 || (fileName.compareTo("uid") == 0)
                 || (fileName.compareTo("cid") == 0)
                 || (fileName.compareTo(
                     "download") == 0)
                 || (fileName.compareTo(
                     "adcode.xml") == 0)
                 || (fileName.compareTo(
                     "adcode.txt") == 0)) {
                } else {
                    dstFile = new File(filePath);
                    if (isInsideDirectory(new File(mPathCreative), dstFile)) {
                        resultBoolean = dstFile.delete();
                    }
                }
            }
        } catch (SecurityException e) {
            printStackTrace(e);
        }
        sysLog("deleteCreative(" + resultBoolean + ") : " + fileName);
        return resultBoolean;
    }

    /**
     * Walks the given file names, looks up records whose COL12 holds creativeBasePath + "/" +
     * name, and deletes each file that no record references. It returns the number of files
     * deleted. A null cursor ends the walk, and after every fifth deletion (5, 10, ...) it returns
     * early if a server sync is in progress.
     */
    private int deleteExclusive(String[] addSynced)
    {
        int resultInt = 0;
        Cursor dataCur = null;
        String[] selectionCond = new String[1];

        String[] projection = {
            "_id"
        };

        for (int i = 0; i < addSynced.length; i++) {
            selectionCond[0] = AdUtil.creativeBasePath + "/" + addSynced[i];
            // Goes through this provider's own query, so the lookup takes the same lock and path
            // as external queries.
            dataCur = query(CONTENT_URI, projection, "COL12 = ? ",
                selectionCond, null);
            if (dataCur == null) {
                break;
            }
            // only files no longer referenced by any record are removed
            if (dataCur.getCount() <= 0) {

                if (deleteCreative(addSynced[i]) == true) {
                    resultInt++;
                    if ((resultInt % BATCH_DELETE_MAX) == 0) {
                        if (SCStatusMonitor.getInstance().isSyncing()) {
                            return resultInt;
                        }
                    }
                }
            }
            dataCur.close();
        }
        return resultInt;
    }

    /**
     * The two creative keywords are handled first and return the file count without opening the
     * database or notifying observers. Any other selection deletes rows through the helper under
     * the lock, and observers of uri are notified only if the database opened and a context and
     * resolver exist.
     */
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int resultInt = 0;

        if (selection != null) {
            if (selection.compareTo(CREATIVE_DELETE_EXCLUSIVE) == 0) {
                String[] fileList = null;
                File dirCreative = new File(mPathCreative);
                // list() returns bare names, which deleteExclusive rejoins to the creative
                // directory path.
                fileList = dirCreative.list();

                if (fileList != null) {
                    resultInt = deleteExclusive(fileList);
                }

                return resultInt;
            } else if (selection.compareTo(CREATIVE_DELETE_ALL) == 0) {
                resultInt = deleteAllCreative();
                return resultInt;
            }
        }

        if (mDBManger == null) {
            log(this, "delete:mDBManger == null");
            return resultInt;
        }

        // The database is opened, used and closed within the lock, so no other instance can see it
        // half-used.
        synchronized (sSync) {
            SQLiteDatabase db = null;
            try {
                db = mDBManger.getWritableDatabase();
            } catch (SQLiteException e) {
                return resultInt;
            }

            resultInt = mDBManger.delete(selection, selectionArgs, db);

            if (db != null) {
                db.close();
                db = null;
            }
        }

        if (mContext == null) {
            log(this, "delete:mContext == null");
            return resultInt;
        }
        if (mContext.getContentResolver() == null) {
            log(this, "delete:getContentResolver() == null");
            return resultInt;
        }
        mContext.getContentResolver().notifyChange(uri, null);

        return resultInt;
    }

    /**
     * The root path "/" is treated as the whole table; every other path is treated as a single
     * item.
     */
    @Override
    public final String getType(Uri uri)
    {
        if (uri.getPath().equals("/")) {
            return CONTENT_TYPE_DIR;
        } else {
            return CONTENT_TYPE_ITEM;
        }
    }

    /**
     * Chooses between two insert kinds by which keys are present. With both name and blob, it
     * writes a file and returns a URI parsed from the file path, or null on failure. With neither,
     * it inserts a row, so a returned id of 7 gives CONTENT_URI/7 plus a notification. With
     * exactly one of the two keys, it returns null.
     */
    @Override
    public final Uri insert(Uri uri, ContentValues values)
    {
        Uri recUri = null;

        if (uri == null || values == null) {
            return null;
        }

        String creativeName = values.getAsString(CREATIVE_NAME);

        byte[] creativeBlob = values.getAsByteArray(CREATIVE_DATA);

        if (creativeName != null && creativeBlob != null) {

            boolean result = appendCreative(creativeBlob, creativeName);
            if (result == true) {
                recUri = Uri.parse(mPathCreative + "/" + creativeName);
            }
        } else if (creativeName == null && creativeBlob == null) {
            long record = 0;
            synchronized (sSync) {
                SQLiteDatabase db = null;
                try {
                    db = mDBManger.getWritableDatabase();
                } catch (SQLiteException e) {
                    return null;
                }

                record = mDBManger.insert(values, db);
                if (db != null) {
                    db.close();
                    db = null;
                }
            }

            // An id of 0 or a negative value other than -1 falls through and returns null.
            if (0 < record) {
                recUri = ContentUris.withAppendedId(CONTENT_URI, record);

                if (mContext == null) {
                    log(this, "insert:mContext == null");
                    return recUri;
                }
                if (mContext.getContentResolver() == null) {
                    log(this, "insert:getContentResolver() == null");
                    return recUri;
                }
                mContext.getContentResolver().notifyChange(recUri, null);
            } else if (record == ERROR_VAL) {
                recUri = ContentUris.withAppendedId(CONTENT_URI, record);
            }
        }
        return recUri;
    }

    /**
     * Derives the package-specific root and creative paths, builds the database helper, and
     * creates the creative directory if it is absent. It returns true even when mkdirs fails; that
     * result is only logged.
     */
    @Override
    public final boolean onCreate()
    {
        mContext = this.getContext();

        mPathRoot = "/data/data/" + AppInfo.getPackageName();

        mPathCreative = mPathRoot + "/files/sbaddata";

        mDireCreative = new File(mPathCreative);
        sysLog("mPATH_CREATIVE " + mPathCreative);

        mDBManger = new AdDatabaseHelper(mContext);

        boolean bResult;
        if (!mDireCreative.exists()) {
            bResult = mDireCreative.mkdirs();
            sysLog("make dirs " + bResult);
        }

        return true;
    }

    /**
     * Mode "r" opens any file under the package root, read-only. Mode "c" opens adcode.xml
     * read-only after a freshness check. Mode "w" creates or truncates adcode.xml and opens it
     * read-write. Any other mode, or a "w" request for another path, throws SecurityException.
     * When no descriptor results, FileNotFoundException is thrown.
     */
    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException
    {
        ParcelFileDescriptor pfd = null;
        sysLog("openFile : " + uri.getPath() + " @mode:" + mode);

        if (mode.compareTo("r") == 0) {

            // For example, the URI path "/files/sbaddata/a.png" becomes mPathRoot +
            // "/files/sbaddata/a.png".
            String path = AdDataProvider.mPathRoot + uri.getPath();
            File readFile = new File(path);

            // Paths such as "/../other/x" resolve outside the package root and are refused here.
            if (isInsideDirectory(new File(AdDataProvider.mPathRoot), readFile)) {
                try {
                    pfd =
                        ParcelFileDescriptor.open(readFile,
                            ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (FileNotFoundException e) {
                    sysLog("openFile : " + e);
                }
            } else {
                sysLog("openFile : invalid path " + uri.getPath());
            }
        } else if (mode.compareTo("c") == 0) {
            String path = AdDataProvider.mPathRoot + uri.getPath();
            if (uri.getPath().compareTo(
                "/files/sbaddata/adcode.xml") == 0) {

                File checkFile = new File(path);

                // the file is accepted only if modified within the last week and not in the future
                boolean chkResult = true;
                long updateTime = checkFile.lastModified();
                long currentTime = System.currentTimeMillis();
                // lastModified returns 0 for a missing file, which skips the age test; opening
                // then fails, pfd stays null, and the caller gets FileNotFoundException.
                if (updateTime > 0) {
                    if ((updateTime + 604800000L) < currentTime) {
                        chkResult = false;
                        sysLog("Check AdCtrlCode file(Limit Over) failed.");
                    }
                }
                // A timestamp after the current clock fails too, so a clock moved backwards cannot
                // make the file look fresh.
                if (updateTime > currentTime) {
                    chkResult = false;
                    sysLog("Check AdCtrlCode file(future date) failed.");
                }
                if (chkResult == true) {
                    try {
                        pfd =
                            ParcelFileDescriptor.open(checkFile,
                                ParcelFileDescriptor.MODE_READ_ONLY);
                    } catch (FileNotFoundException e) {
                        sysLog("openFile : " + e);
                    }
                }
            }
        } else if (mode.compareTo("w") == 0) {
            if (uri.getPath().compareTo(
                "/files/sbaddata/adcode.xml") != 0) {
                throw new SecurityException();
            }
            String path = AdDataProvider.mPathRoot + uri.getPath();

            File outFile = new File(path);
            try {
                // createNewFile leaves an existing file untouched; MODE_TRUNCATE then empties it
                // when the descriptor opens.
                outFile.createNewFile();
                pfd =
                    ParcelFileDescriptor.open(outFile,
                        ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE);
            } catch (FileNotFoundException e) {
                sysLog("openFile :" + path + ":" + e);
            } catch (IOException e) {
                sysLog("openFile :" + path + ":" + e);
            }

        } else {
            throw new SecurityException();
        }

        if (pfd == null) {
            throw new FileNotFoundException();
        }

        return pfd;
    }

    /**
     * The getAdData keyword takes the media flag from selectionArgs[0] and returns null when
     * selectionArgs is null. Any other selection is run as SQL through the helper. In both cases
     * the database is not closed here, because the returned cursor still reads from it, and the
     * cursor belongs to the caller.
     */
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder)
    {
        Cursor cur = null;
        SQLiteDatabase db = null;

        if (isRequestValid() == false) {
            return cur;
        }

        if (selection != null) {
            if (selection.compareTo(GET_AD_DATA) == 0) {

                if (selectionArgs != null) {
                    cur = getAdData(selectionArgs[0]);

                    if (cur != null) {
                        cur.setNotificationUri(getContext()
                            .getContentResolver(), uri);
                    }
                }
                return cur;
            }
        }

        synchronized (sSync) {
            try {
                db = mDBManger.getReadableDatabase();
            } catch (SQLiteException e) {
                return cur;
            } catch (IllegalStateException e) {
                printStackTrace(e);
            }

            cur =
                mDBManger.query(projection, selection, selectionArgs, null,
                    null, sortOrder, null, db);

            if (cur != null) {
                cur
                    .setNotificationUri(getContext().getContentResolver(), uri);
            }
        }
        return cur;
    }

    /**
     * Updates rows under the lock, closes the database, then notifies observers of uri. If the
     * writable database cannot be opened and both selection and selectionArgs are null, the
     * package's database is deleted, and 0 is returned without notification.
     */
    @Override
    public final int update(Uri uri, ContentValues values, String selection,
        String[] selectionArgs)
    {
        int updRecord = 0;

        synchronized (sSync) {
            SQLiteDatabase db = null;
            try {
                db = mDBManger.getWritableDatabase();
            } catch (SQLiteException e) {
                if (selection == null && selectionArgs == null) {
                    AdDatabaseHelper.deleteDatabase(AppInfo.getPackageName());
                }
                return updRecord;
            }

            updRecord = mDBManger.update(values, selection, selectionArgs, db);

            if (db != null) {
                db.close();
                db = null;
            }
        }

        if (mContext == null) {
            log(this, "update:mContext == null");
            return updRecord;
        }
        if (mContext.getContentResolver() == null) {
            log(this, "update:getContentResolver() == null");
            return updRecord;
        }
        mContext.getContentResolver().notifyChange(uri, null);

        return updRecord;
    }

    /**
     * The whole selection runs under the lock on one readable database. A weighted pick is tried
     * first, with a fallback to a campaign-less ad when no campaign qualifies. An empty result is
     * closed and turned into null, so callers get either null or a cursor with at least one row.
     */
    private Cursor getAdData(String mediaflg)
    {
        Cursor ads = null;

        synchronized (sSync) {
            SQLiteDatabase db = null;
            try {
                db = mDBManger.getReadableDatabase();
            } catch (SQLiteException e) {
                printStackTrace(e);
                return ads;
            }

            try {
                ads = getAdDataForPriority(mediaflg, db);
            } catch (NoCampaignException ex) {
                // no valid campaign: fall back to an ad without campaign and period
                String additionSelection = getSelectionNull(PIPE_TOP, "COL2");
                additionSelection +=  getSelectionNull(PIPE_AND, "COL3");
                additionSelection += getSelectionNull(PIPE_AND, "COL4");
                additionSelection += getSelectionEq(PIPE_AND, "COL16", mediaflg);
                ads =
                    mDBManger.query(ADPROJECTION, additionSelection, null,
                        null, null, null, GET_LIMIT, db);

            } catch (NoCursorException ex) {
                sysLog("getAdData():" + ex);
                ads = null;
            }

            if (ads != null && ads.getCount() == 0) {
                ads.close();
                ads = null;
            }
        }

        return ads;

    }


    /**
     * Builds running totals of COL10 over the candidate ads and picks one with a random number
     * below the total. For weights 3, 0, 5 the totals are [3, 3, 8]: draws 0 to 2 pick row 0,
     * draws 3 to 7 pick row 2, and the weight-0 row is never chosen. The chosen _id is then
     * reloaded with ADPROJECTION, limited to one row. If the candidate cursor is null, commitInx
     * stays 0 and the final query looks up _id 0.
     */
    private Cursor getAdDataForPriority(String mediaflg, SQLiteDatabase db) throws NoCampaignException, NoCursorException
    {
        int count = 0;
        int campId = 0;
        int inx = -1;
        int commitInx = 0;
        int allCount = 0;
        Random adrand = null;
        Cursor ads;

        ads = getValidCampign(mediaflg, db);
        log(null, "cur = " + ads);
        if (ads != null) {
            // pick one ad at random, weighted by COL10
            count = ads.getCount();
            inx = ads.getColumnIndex("COL10");
            int[] resAry = new int[count];
            ads.moveToFirst();
            for (int i = 0; i < resAry.length; i++) {
                allCount += ads.getInt(inx);
                resAry[i] = allCount;
                ads.moveToNext();
            }
            // A total of zero or less leaves nothing to draw from, so it is reported as no
            // campaign and getAdData takes the fallback.
            if (allCount <= 0) {
                ads.close();
                throw new NoCampaignException("getAdDataForPriority()");
            }
            adrand = new Random();
            campId = adrand.nextInt(allCount);
            for (int i = 0; i < resAry.length; i++) {
                if (campId < resAry[i]) {
                    ads.moveToPosition(i);
                    inx = ads.getColumnIndex("_id");
                    commitInx = ads.getInt(inx);
                    break;
                }
            }
            ads.close();
        }

        String additionSelection = getSelectionEq(PIPE_TOP, "_id", commitInx);
        additionSelection += getSelectionEq(PIPE_AND, "COL16", mediaflg);

        ads = mDBManger.query(ADPROJECTION, additionSelection, null,
                                 null, null, null, GET_LIMIT, db);
        return ads;
    }

    /**
     * Selects the rows whose COL3 to COL9 period windows include now, whose media flag matches,
     * and whose COL2 is set, grouped by COL2 so there is one row per campaign with its COL5 rate.
     * No cursor throws NoCursorException, and zero campaigns throw NoCampaignException. With one
     * campaign, every matching ad is returned directly; with several, getCampaignData chooses one.
     */
    private Cursor getValidCampign(String mediaflg, SQLiteDatabase db) throws NoCampaignException, NoCursorException
    {
        Cursor ret = null;

        long now = System.currentTimeMillis();
        String campSelection = "";
        campSelection += getSelectionGteOrNull(PIPE_TOP, "COL3", now);
        campSelection += getSelectionLteOrNull(PIPE_AND, "COL4", now);
        campSelection += getSelectionGteOrNull(PIPE_AND, "COL8", now);
        campSelection += getSelectionLteOrNull(PIPE_AND, "COL9", now);

        campSelection += getSelectionEq(PIPE_AND, "COL16", mediaflg);
        campSelection += getSelectionNotNull(PIPE_AND, "COL2");

        String[] colms = { "COL2" , "COL5" };
        Cursor campCur =
            mDBManger.query(colms, campSelection, null,
                    "COL2", null, null, null, db);

        if (campCur == null) {
            throw new NoCursorException("getValidCampign()");
        }

        int campCount = campCur.getCount();
        log(null, "getValidCampign Count = " + campCount);

        if (campCount == 0) {
            campCur.close();
            throw new NoCampaignException("getValidCampign()");
        }

        if (campCount == 1) {
            ret = mDBManger.query(ADPROJECTION, campSelection, null,
                    null, null, null, null, db);
        } else {
            ret = getCampaignData(mediaflg, campCur, now, db);
        }
        campCur.close();

        return ret;
    }

    /**
     * Loads each campaign's COL5 rate, shares the unused part of MAGNIFICATION among zero-rate
     * campaigns, then draws a random number to choose a campaign and returns its ads for now and
     * the media flag. It returns null when no campaign is chosen.
     */
    private Cursor getCampaignData(String mediaflg, Cursor campCur, long now, SQLiteDatabase db)
    {
        Cursor ret = null;

        int[] nDeliveryRate = null;
        String selectCampID = null;
        int nAllRate = 0;
        int nDivRate;
        int nZered = 0;
        int nColumnDlr = -1;
        campCur.moveToFirst();
        if ((campCur != null) && (campCur.getCount() > 0)) {
            int nCount = campCur.getCount();
            nColumnDlr = campCur.getColumnIndex("COL5");

            nDeliveryRate = new int[nCount];
            campCur.moveToNext();
        }
        if (nDeliveryRate != null) {

            int nCounted = 0;

            campCur.moveToFirst();
            for (int i = 0; i < nDeliveryRate.length; i++) {

                nDeliveryRate[i] = campCur.getInt(nColumnDlr);
                log(null, "nDeliveryRate[" + i + "] = " + nDeliveryRate[i]);
                nAllRate += nDeliveryRate[i];

                if (nDeliveryRate[i] == 0) {
                    nZered++;
                }
                campCur.moveToNext();
            }

            // campaigns without a rate share what is left of MAGNIFICATION
            if (nZered > 0) {
                if (MAGNIFICATION > nAllRate) {
                    nDivRate = (MAGNIFICATION - nAllRate) / nZered;

                    for (int i = 0; i < nDeliveryRate.length; i++) {
                        if (nDeliveryRate[i] == 0) {
                            nDeliveryRate[i] = nDivRate;
                            nAllRate += nDivRate;
                        }
                    }
                    log(null, "nDivRate = " + nDivRate);
                }
            }
            log(null, "nAllRate = " + nAllRate);

            int nLastNum = nDeliveryRate[0];

            log(null, "Fix Rate[0] = " + nDeliveryRate[0]);

            // turn the rates into cumulative upper bounds
            for (int i = 1; i < nDeliveryRate.length; i++) {
                nCounted += nDeliveryRate[i];

                if (nDeliveryRate[i] == 0) {
                    nDeliveryRate[i] = nAllRate + 1;
                } else {
                    nDeliveryRate[i] = nLastNum + nDeliveryRate[i];
                    nLastNum = nDeliveryRate[i];
                }
                log(null, "Fix Rate[" + i + "] = " + nDeliveryRate[i]);
            }

            Random adrand = new Random();
            int nRand = adrand.nextInt(nAllRate);
            log(null, "nRand = " + nRand);

            for (int i = 0; i < nDeliveryRate.length; i++) {
                if (nRand < nDeliveryRate[i]) {
                    // Entries above nAllRate are the zero-rate markers set above; skipping them
                    // means such a campaign is never chosen.
                    if (nDeliveryRate[i] <= nAllRate) {
                        campCur.moveToPosition(i);
                        selectCampID = campCur.getString(campCur
                            .getColumnIndex("COL2"));
                        log(null, "Fix CampaginID: " + selectCampID);
                        break;
                    }
                }
            }
        }

        if (selectCampID != null) {
            // Repeats the period and media-flag conditions so only ads still valid now are
            // returned for the chosen campaign.
            String additionSelection = getSelectionGteOrNull(PIPE_TOP, "COL3", now);
            additionSelection += getSelectionLteOrNull(PIPE_AND, "COL4", now);
            additionSelection += getSelectionGteOrNull(PIPE_AND, "COL8", now);
            additionSelection += getSelectionLteOrNull(PIPE_AND, "COL9", now);
            additionSelection += getSelectionEq(PIPE_AND, "COL2", selectCampID);
            additionSelection += getSelectionEq(PIPE_AND, "COL16", mediaflg);
            ret =
                mDBManger.query(ADPROJECTION, additionSelection, null, null, null, null, null, db);
        }

        return ret;
    }

    private boolean isRequestValid()
    {
        return true;
    }

    /**
     * Columns returned for every ad chosen by getAdData, including the COL10 weight read in
     * getAdDataForPriority and the _id used to reload the chosen row.
     */
    private static final String[] ADPROJECTION = {
        "COL7"
      , "COL12"
      , "COL13"
      , "COL10"
      , "COL18"
      , "COL5"
      , "_id"
      , "COL6"
    };

    /**
     * The body is empty, so the trace messages passed here from the weighting code produce no
     * output.
     */
    public static final void log(Object obj, String msg)
    {
    }

    /**
     * Adds a message to the log state only; unlike alwaysLog it never writes to logcat, and null
     * messages are ignored.
     */
    public static final void sysLog(String str)
    {
        if (str != null) {
            sLogOutput = AdUtil.appendLog(sLogOutput, TAG, str);
        }
    }

    /**
     * Logs the exception text followed by one line per stack frame at warning level; it does not
     * touch the log state.
     */
    public static void printStackTrace(Exception exception)
    {
        StackTraceElement[] arr = exception.getStackTrace();
        StringBuffer sb = new StringBuffer(exception.toString());
        for (int j = 0; j < arr.length; j++) {
            sb.append('\n').append(arr[j].toString());
        }

        Log.w(TAG, sb.toString());
    }
}
