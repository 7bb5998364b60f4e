/*
 * Serves an archive-reading and bookmark protocol to other apps through ContentProvider.query. The
 * URI path carries, in order, a signed integer, a session id or device key, a function name, a
 * content id and the function's arguments. query resolves the content id to a file path, then
 * either starts a session, deriving a 16-byte token from the static key and persisting the
 * response bytes, or checks the caller's id against the stored session token before dispatching.
 * Each handler answers only when the projection length matches its expected label array, returns
 * null otherwise, and reports failures as error cursors rather than exceptions. The file handlers
 * share one BvaArchive session, reopened only when the file path changes, and one 512 KiB buffer.
 */
package jp.co.welrirel.gpapps.external.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.List;

import app.lea.LeaConstants;
import app.lea.ProviderException;
import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;
import jp.co.welrirel.bsfw.cmc.manager.CacheBridge;
import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;

public final class LEAProvider extends ContentProvider {

    public static final boolean DEBUG = false;
    private static final String TAG = "LEAProvider";
    /**
     * Hex form of the last session response. It is static, so every instance shares it until the
     * process ends. It stays null until SESSION_START runs or query reloads it from the files
     * directory.
     */
    private static String sessionToken = null;
    /**
     * Archive currently open for reading. It is replaced whenever a request names a different file
     * path, and set to null after an open failure so the next call reopens it.
     */
    private BvaArchive session = null;
    /**
     * Scratch buffer handed to readBytesCursor for GET_FILE_PARTS; it is sized in onCreate.
     */
    private byte[] buffer = null;
    /**
     * Key material passed to transformBytes during SESSION_START; it stays null until setKey is
     * called.
     */
    private static byte[] key = null;

    private void allocateBuffer(int bufSize) {
        buffer = new byte[bufSize];
    }

    /**
     * Copies exactly the first 16 bytes, so a longer array is truncated and a shorter one makes
     * System.arraycopy throw an IndexOutOfBoundsException.
     */
    public static void setKey(byte[] key) {
        LEAProvider.key = new byte[16];
        System.arraycopy(key, 0, LEAProvider.key, 0, LEAProvider.key.length);
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Drops any open archive, so its entry is released when the provider object is collected.
        closeSession();        
    }

    @Override
    public boolean onCreate() {
        // 512 * 1024 = 524288 bytes, reused by every GET_FILE_PARTS call instead of allocating per
        // read.
        allocateBuffer(512 * 1024);
        return true;
    }

    /**
     * CLOSE_FILE: discards the shared archive session and returns an empty cursor; the next file
     * request reopens it.
     */
    private synchronized Cursor closeFile(Uri uri, String[] projection,
            List<String> pathSegments, String filePath) {
        if (projection != null &&
            projection.length == LeaConstants.ERROR_LABELS_BASIC.length) {
            closeSession();
            return CursorErrors.emptyCursor(projection);
        }
        return null;
    }

    /**
     * GET_FILE_LIST: answers only for the FILE_NAME_ERROR_LABELS projection length and lists the
     * requested indexes from the shared session.
     */
    private synchronized Cursor getFileList(Uri uri, String[] projection,
            List<String> pathSegments, String filePath, int crc) {
        if (projection != null &&
            projection.length == LeaConstants.FILE_NAME_ERROR_LABELS.length) {
            // High bit set: answer with the file length only
            if ((crc & 0x80000000) == (0x80000000)) {
                // Any negative crc parsed by query, such as -5, has this bit set, and the answer
                // skips opening the archive entirely.
                return FileCursors.fileLengthCursor(projection, filePath);
            }
            // Segment 4 lists file indexes separated by colons, so "0:3:7" gives three indexes. A
            // segment made only of colons splits to an empty array, which is replaced by a single
            // empty index.
            String[] fileIndeces = pathSegments.get(4).split(":");
            if (fileIndeces.length == 0) {
                fileIndeces = new String[] {""};
            }
            File file = new File(filePath);
            // Opening may reuse the existing session when filePath is unchanged. On failure the
            // field is cleared so a half-opened archive is not reused.
            try {
                openSession(file);
            } catch (ProviderException e) {
                session = null;
                return CursorErrors.errorCursorOf(projection, e);
            }
            try {
                return FileCursors.queryFileList(projection, fileIndeces, session, getContext());
            } catch (ProviderException e) {
                return CursorErrors.errorCursorOf(projection, e);
            }
        }
        return null;
    }

    private synchronized Cursor getFileParts(Uri uri, String[] projection,
            List<String> pathSegments, String filePath) {
        if (projection != null &&
            projection.length == LeaConstants.DATA_ERROR_LABELS.length) {
            long bytePosition = 0;
            long byteLength = 0;
            // Segment 4 is the start offset and segment 5 the byte count, both parsed as longs; a
            // non-numeric value yields the generic error cursor.
            try {
                bytePosition = Long.parseLong(pathSegments.get(4));
                byteLength = Long.parseLong(pathSegments.get(5));
            } catch (NumberFormatException e) {
                return CursorErrors.createErrorCursor(getContext(), projection);
            }
            // Every segment from 6 to the end forms the file id, so .../100/2048/img/a.png reads
            // 2048 bytes from offset 100 of "img/a.png".
            String fileId = joinPath(pathSegments, 6, pathSegments.size() - 1);
            File file = new File(filePath);
            try {
                openSession(file);
            } catch (ProviderException e) {
                session = null;
                return CursorErrors.errorCursorOf(projection, e);
            }
            try {
                // The shared buffer and session are both used here, so concurrent calls are
                // serialized by the synchronized modifier that the other file handlers also carry.
                return FileCursors.readBytesCursor(projection,
                                                   bytePosition,
                                                   byteLength,
                                                   fileId,
                                                   buffer,
                                                   session,
                                                   getContext());
            } catch (ProviderException e) {
                return CursorErrors.errorCursorOf(projection, e);
            }
        }
        return null;
    }

    private synchronized Cursor getFileSize(Uri uri, String[] projection,
            List<String> pathSegments, String filePath) {
        if (projection != null &&
            projection.length == LeaConstants.FILE_SIZE_ERROR_LABELS.length) {
            // The file id is segment 4 through the last segment, joined with slashes.
            String fileId = joinPath(pathSegments, 4, pathSegments.size() - 1);
            File file = new File(filePath);
            try {
                openSession(file);
            } catch (ProviderException e) {
                session = null;
                return CursorErrors.errorCursorOf(projection, e);
            }
            try {
                return FileCursors.fileIdCursor(projection,
                                                filePath,
                                                fileId,
                                                session,
                                                getContext());
            } catch (ProviderException e) {
                // Unlike the other handlers, a failure while building this cursor also clears the
                // session, forcing a reopen on the next request.
                session = null;
                return CursorErrors.errorCursorOf(projection, e);
            }
        }
        return null;
    }

    /**
     * RESUME: answers an empty cursor when CacheBridge.checkStatus returns 0, otherwise error
     * 71109. With no context, a null resolver and null application info are passed to the check.
     */
    private Cursor resume(Uri uri, String[] projection, List<String> pathSegments) {
        if (projection != null && projection.length == LeaConstants.ERROR_LABELS_QUATERNARY.length) {
            Context context = getContext();
            ContentResolver cr = null;
            ApplicationInfo ai = null;
            if (context != null) {
                cr = context.getContentResolver();
                ai = context.getApplicationContext().getApplicationInfo();
            }
            int result = CacheBridge.checkStatus(cr, ai);
            if (result == 0) {
                return CursorErrors.emptyCursor(projection);
            }
            else {
                return CursorErrors.errorCursorOf(projection,
                                                  CursorErrors.providerError(context, 71109));
            }
        }
        return null;
    }

    /**
     * SESSION_START: deviceKey is the id segment of the URI, parsed from hex.
     */
    private Cursor startSession(String[] projection, int crc, String deviceKey) {
        if (projection != null && projection.length == LeaConstants.RESPONSE_ERROR_LABELS.length) {
            try {
                Context context = getContext();
                ContentResolver cr = null;
                ApplicationInfo ai = null;
                if (context != null) {
                    cr = context.getContentResolver();
                    ai = context.getApplicationContext().getApplicationInfo();
                }
                // Runs the same cache-space and status checks as query; any ProviderException they
                // raise becomes the error cursor.
                try {
                    int result;
                    result = CacheBridge.checkCacheSpace(context, cr, ai);
                    if (result != 0) {
                        CursorErrors.throwForCode(context, -127);
                    }
                    result = CacheBridge.checkStatus(cr, ai);
                    if (result != 0) {
                        throw CursorErrors.providerError(context, 71109);
                    }
                } catch (ProviderException e) {
                    return CursorErrors.errorCursorOf(projection, e);
                }
                ContextWrapper cw = new ContextWrapper(context);
                byte[] deviceKeyBin = LeaConstants.hexToBytes(deviceKey);
                byte[] response = new byte[16];
                // The sign bit of crc is cleared first, so -1 becomes 2147483647. transformBytes
                // fills response and returns the token sent back to the caller.
                byte[] token = CacheBridge.transformBytes(crc & 0x7FFFFFFF, key, deviceKeyBin, response, cw);
                // Only a 16-byte token is accepted; anything else, including null, reports
                // 71108/92010.
                if (token != null && token.length == 16) { 
                    // Persisting response lets query rebuild sessionToken after a process restart,
                    // when the static field is null again.
                    int result = CacheBridge.writeBytes(getContext().getFilesDir().getAbsolutePath(), response, cw);
                    if (result != 0) {
                        return CursorErrors.errorCursorOf(projection, CursorErrors.providerErrorWithCode(context, 71108, 92010));
                    }
                    // The stored token is the hex of response, not of the token returned to the
                    // caller; query compares later ids against this value.
                    sessionToken = LeaConstants.bytesToHex(response);
                    // Two rows are returned: first 0 and an empty string, then the token with 0L.
                    // addRow copies the values, so reusing the array does not alter the first row.
                    MatrixCursor result2 = new MatrixCursor(projection);
                    Object[] values = {0, ""};
                    result2.addRow(values);
                    values[0] = token;
                    values[1] = 0L;
                    result2.addRow(values);
                    return result2;
                }
                return CursorErrors.errorCursorOf(projection, CursorErrors.providerErrorWithCode(context, 71108, 92010));
            } catch (NumberFormatException e) {
                return CursorErrors.createErrorCursor(getContext(), projection);
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Every function needs at least two columns; a shorter or null projection gets null.
        if (projection != null && projection.length >= 2) {
            List<String> pathSegments = uri.getPathSegments();
            int crc;
            try {
                // Segment 0 must parse as a signed int, so "abc" gives the generic error cursor.
                // Negative values change how GET_FILE_LIST answers.
                crc = Integer.parseInt(pathSegments.get(0));
            } catch (NumberFormatException e) {
                return CursorErrors.createErrorCursor(getContext(), projection);
            }
            String id = pathSegments.get(1);
            String func = pathSegments.get(2);
            String cid = pathSegments.get(3);
            String filePath = "";
            try {
                // The content id is resolved for every function, including SESSION_START, RESUME
                // and GET_DESK_PACKAGE, so each call must name content with a file, even one that
                // never reads it.
                filePath = ContentIdResolver.getFilePath(getContext(), cid);
            } catch (ProviderException e) {
                return CursorErrors.errorCursorOf(projection, e);
            }
            if (func.equals("SESSION_START")) {
                return startSession(projection, crc, id);
            } else {
                Context context = getContext();
                // After a process restart the static token is lost. It is rebuilt from the
                // response bytes SESSION_START wrote to the files directory, after the same cache
                // checks.
                if (sessionToken == null) {
                    ContentResolver cr = null;
                    ApplicationInfo ai = null;
                    if (context != null) {
                        cr = context.getContentResolver();
                        ai = context.getApplicationContext().getApplicationInfo();
                    }
                    try {
                        int result;
                        result = CacheBridge.checkCacheSpace(context, cr, ai);
                        if (result != 0) {
                            CursorErrors.throwForCode(context, -127);
                        }
                        result = CacheBridge.checkStatus(cr, ai);
                        if (result != 0) {
                            throw CursorErrors.providerError(context, 71109);
                        }
                    } catch (ProviderException e) {
                        return CursorErrors.errorCursorOf(projection, e);
                    }
                    ContextWrapper cw = new ContextWrapper(context);
                    byte[] response = CacheBridge.readBytes(context.getFilesDir().getAbsolutePath(), cw);
                    sessionToken = LeaConstants.bytesToHex(response);
                }
                // The id must be exactly the 32-character stored token; a null, shorter or
                // different id returns 71108/92010 before any function runs.
                if (id == null || id.length() != 32 || !id.equals(sessionToken)) {
                    return CursorErrors.errorCursorOf(projection, CursorErrors.providerErrorWithCode(context, 71108, 92010));
                }
                // Unknown function names fall through to null.
                if (func.equals("GET_FILE_LIST")) {
                    return getFileList(uri, projection, pathSegments,
                                       filePath, crc);
                } else if (func.equals("GET_FILE_PARTS")) {
                    return getFileParts(uri, projection, pathSegments, filePath);
                } else if (func.equals("GET_FILE_SIZE")) {
                    return getFileSize(uri, projection, pathSegments, filePath);
                } else if (func.equals("CLOSE_FILE")) {
                    return closeFile(uri, projection, pathSegments, filePath);
                } else if (func.equals("ADD_AUTO_BOOKMARK")) {
                    return addAutoBookmark(uri, projection, pathSegments,
                                           filePath, cid);
                } else if (func.equals("GET_AUTO_BOOKMARK")) {
                    return getAutoBookmark(uri, projection, pathSegments,
                                           filePath, cid);
                } else if (func.equals("ADD_BOOKMARK")) {
                    return addBookmark(uri, projection, pathSegments,
                                       filePath, cid);
                } else if (func.equals("GET_BOOKMARK")) {
                    return getBookmark(uri, projection, pathSegments,
                                       filePath, cid);
                } else if (func.equals("GET_DESK_PACKAGE")) {
                    return getDeskPackage(uri, projection, pathSegments);
                } else if (func.equals("RESUME")) {
                    return resume(uri, projection, pathSegments);
                }
            }
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Only query is served; getType, insert, delete and update do nothing.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    /**
     * Joins list items from index from to index to, both inclusive, with slashes; segments "a" and
     * "b" at 4 and 5 give "a/b" once the trailing slash is removed.
     */
    private String joinPath(List<String> list, int from, int to) {
        StringBuffer strBuf = new StringBuffer();
        for (int ii = from; ii <= to; ii++) {
            strBuf.append(list.get(ii));
            strBuf.append("/");
        }
        strBuf.deleteCharAt(strBuf.length() - 1);
        return strBuf.toString();
    }

    private void openSession(File file) throws ProviderException {
        Context context = getContext();
        ContentResolver cr = null;
        ApplicationInfo ai = null;
        if (context != null) {
            cr = context.getContentResolver();
            ai = context.getApplicationContext().getApplicationInfo();
        }
        // The cache and status checks run on every open, even when the session is reused.
        CacheBridge.checkCacheSpace(context, cr, ai);
        CacheBridge.checkStatus(cr, ai);
        // Reopens only when no session exists or the absolute path differs; a request for the same
        // file keeps its archive.
        if (session == null || !file.getAbsolutePath().equals(session.getPath())) {
            closeSession();
            // The field is assigned before opening, so a failed open leaves it set until callers
            // null it in their catch blocks.
            session = new BvaArchive(context.getContentResolver());
            int ret = session.openWithContext(file.getAbsolutePath(),
                                              DeviceDisplayUtil.getModelLimitIndex(getContext()),
                                              new ContextWrapper(context));
            // A negative return is handed to CursorErrors.checkResult, along with the session, to
            // report the failure.
            if (ret < 0) {
                CursorErrors.checkResult(context, session);
            }
        }
    }

    private void closeSession() {
        if (session != null) {
            // Removes the archive's entry by path before dropping the reference.
            session.removeEntry(session.getPath());
            session = null;
        }
    }

    /**
     * GET_DESK_PACKAGE: first a row of 0 and an empty string, then this app's package name and a
     * fixed desk app class name.
     */
    private Cursor getDeskPackage(Uri uri, String[] projection,
        List<String> pathSegments) {
        if (projection != null &&
            projection.length == LeaConstants.PACKAGE_ERROR_LABELS.length) {
            Context context = getContext();
            String packageName = context.getPackageName();
            MatrixCursor result = new MatrixCursor(projection);
            Object[] data = {0, ""};
            result.addRow(data);
            data[0] = packageName;
            data[1] = "jp.co.welrirel.exapps.deskapp.DeskApp";
            result.addRow(data);
            return result;
        }
        return null;
    }

    /**
     * ADD_AUTO_BOOKMARK: segment 4 is the location. Success returns an empty cursor, and a store
     * failure returns its error cursor.
     */
    private Cursor addAutoBookmark(Uri uri, String[] projection,
                                   List<String> pathSegments, String filePath, String cid) {
        if (projection != null &&
            projection.length == LeaConstants.ERROR_LABELS_SECONDARY.length) {
            String location = pathSegments.get(4);
            try {
                BookmarkStore.addAutoBookmark(getContext(), location, filePath, cid);
            } catch (ProviderException e) {
                return CursorErrors.errorCursorOf(projection, e);
            }
            return CursorErrors.emptyCursor(projection);
        }
        return null;
    }

    /**
     * GET_AUTO_BOOKMARK: the second row holds the stored location, which is null when no auto
     * bookmark exists.
     */
    private Cursor getAutoBookmark(Uri uri, String[] projection,
                                   List<String> pathSegments, String filePath, String cid) {
        if (projection != null &&
            projection.length == LeaConstants.POSITION_ERROR_LABELS.length) {
            String location = null;
            try {
                location = BookmarkStore.getAutoBookmark(getContext(), cid);
            } catch (ProviderException e) {
                return CursorErrors.errorCursorOf(projection, e);
            }
            MatrixCursor result = new MatrixCursor(projection);
            Object[] data = {0, ""};
            result.addRow(data);
            data[0] = location;
            data[1] = "";
            result.addRow(data);
            return result;
        }
        return null;
    }

    /**
     * ADD_BOOKMARK: segments 4, 5 and 6 are the page number, memo and location; a non-numeric page
     * gives the generic error cursor.
     */
    private Cursor addBookmark(Uri uri, String[] projection,
                               List<String> pathSegments, String filePath, String cid) {
        if (projection != null &&
            projection.length == LeaConstants.ERROR_LABELS_TERTIARY.length) {
            int pageNo = -1;
            try {
                pageNo = Integer.parseInt(pathSegments.get(4));
            } catch (NumberFormatException e) {
                return CursorErrors.createErrorCursor(getContext(), projection);
            }
            String memo = pathSegments.get(5);
            String location = pathSegments.get(6);
            try {
                BookmarkStore.addBookmark(getContext(), location, pageNo, memo,
                                          filePath, cid);
            } catch (ProviderException e) {
                return CursorErrors.errorCursorOf(projection, e);
            }
            return CursorErrors.emptyCursor(projection);
        }
        return null;
    }

    /**
     * GET_BOOKMARK: segment 4 is the page number; the second row holds the matching location or
     * null.
     */
    private Cursor getBookmark(Uri uri, String[] projection,
                               List<String> pathSegments, String filePath, String cid) {
        if (projection != null &&
            projection.length == LeaConstants.POSITION_ERROR_LABELS_ALT.length) {
            int pageNo = -1;
            try {
                pageNo = Integer.parseInt(pathSegments.get(4));
            } catch (NumberFormatException e) {
                return CursorErrors.createErrorCursor(getContext(), projection);
            }
            String location = null;
            try {
                location = BookmarkStore.getBookmark(getContext(), pageNo, filePath, cid);
            } catch (ProviderException e) {
                return CursorErrors.errorCursorOf(projection, e);
            }
            MatrixCursor result = new MatrixCursor(projection);
            Object[] data = {0, ""};
            result.addRow(data);
            data[0] = location;
            data[1] = "";
            result.addRow(data);
            return result;
        }
        return null;
    }
}
