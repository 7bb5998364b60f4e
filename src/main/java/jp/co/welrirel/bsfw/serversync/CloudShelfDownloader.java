/*
 * Downloads files from the server over one shared HttpClient into external storage, and records
 * their temporary and final names in the cloud shelf provider row for each download id. For a
 * cover, downloadThumbnail sends the request, writeOrAppendFile streams the body into a ".tmp"
 * file and records it, and commitAllFiles renames that file onto the recorded cover name;
 * rollbackUpdate moves it back. downloadFile makes range requests for content and clears
 * temporaries when the server sends a full body, while computePartialChecksum seeds the shared MD5
 * digest that getDigest reads out. Cancellation is polled once per block read through the
 * SCStatusMonitor singleton, and progress goes to an optional listener. Other methods write
 * information rows, delete content records with their linked rows, and clear temporary files.
 */
package jp.co.welrirel.bsfw.serversync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.StatFs;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentProviderAccess;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.provider.AuthorTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsAuthorTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.ContentsTagTable;
import jp.co.welrirel.bsfw.cmc.provider.InformationTable;
import jp.co.welrirel.bsfw.cmc.provider.SeriesTable;
import jp.co.welrirel.bsfw.cmc.provider.SubscriptTable;
import jp.co.welrirel.bsfw.cmc.provider.TagTable;
import jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.serversync.service.SCStatusMonitor;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import app.log.Logger;

/**
 * Simple class for handling various kinds of file operation for cloudshelf.
 */
public class CloudShelfDownloader {
    /**
     * Kind codes for a downloaded file. getFilename, checkContentType and updateTmpFileState each
     * switch on them to pick the file name, the allowed MIME list and the cloud shelf column that
     * holds the temporary path.
     */
    public static final int FLAG_CONTENT = 0;
    public static final int FLAG_THUMBNAIL = 1;
    public static final int FLAG_OTAMESHI = 2;
    public static final int FLAG_FONT = 3;
    public static final int FLAG_APPENDIX = 4;
    public static final int FLAG_FIRMWARE = 5;
    public static final int FLAG_ICON = 6;
    public static final int FLAG_MOVIE = 7;
    public static final int FLAG_AUDIO = 8;
    public static final int FLAG_TEXT = 9;

    private static final String LIST_SEPARATOR = ",";
    private static final String CONTENTS_TABLE = "contents";
    private static final String CONTENT_TABLES_WITH_TAG = "contents,contentstag,tag";
    private static final String TAG_SELECTION_ARGS[] = {
            "mst_tag." + TagTable.COLUMN_TAG_ID
    };
    private static final String CONTENT_TABLES_WITH_AUTHOR = "contents,contents_author,author";
    private static final String CONTENT_JOIN_SELECTION = "mst_contents." + 
            ContentsColumns.CONTENT_ID_COLUMN+"=tbl_contents." + ContentsTagTable.COLUMN_CONTENTS_ID+" AND "+ 
            "mst_contents." + ContentsColumns.CONTENT_ID_COLUMN + "= '?'" +" AND "+ 
            "tbl_contents." + ContentsTagTable.COLUMN_TAG_ID + "="+ "mst_tag." + TagTable.COLUMN_TAG_ID + " AND "+ 
            "mst_tag." + TagTable.COLUMN_TAG_ID + " != 0";
    private static final String TAG_SELECTION = ContentsTagTable.COLUMN_TAG_ID + "='?'";
    private static final String TAG_ID_SELECTION = TagTable.COLUMN_TAG_ID + "='?'";
    
    /**
     * Join of contents, contents_author and author for one content, used by deleteContentsRecord.
     * The quoted '?' is filled by String.replace with an escaped id rather than bound as an
     * argument, so every '?' in the text is replaced.
     */
    private static final String CONTENT_AUTHOR_JOIN_SELECTION = "mst_contents." + ContentsColumns.CONTENT_ID_COLUMN+
    		"="+ "tbl_contents_author." + ContentsAuthorTable.COLUMN_CONTENTS_ID +" AND "+ 
    		"mst_contents." + ContentsColumns.CONTENT_ID_COLUMN + "= '?'" + " AND "+ 
    		"tbl_contents_author." + ContentsAuthorTable.COLUMN_AUTHOR_ID + "="+ "mst_author." + AuthorTable.AUTHOR_ID_COLUMN;
    private static final String AUTHOR_ID_SELECTION = ContentsAuthorTable.COLUMN_AUTHOR_ID + "='?'";
    private static final String AUTHOR_NAME_SELECTION = AuthorTable.AUTHOR_ID_COLUMN + "='?'";
    private static final String AUTHOR_SELECTION_ARGS[] = {
            "mst_author." + AuthorTable.AUTHOR_ID_COLUMN
    };
    
    /**
     * Projection and selections that deleteContentsRecord passes to deleteOrphanRows for the
     * series link of a content row. Their '?' markers are filled by String.replace in the same
     * way.
     */
    private static final String[] CONTENT_PROJECTION = new String[] {
            ContentsColumns.SERIES_KEY_COLUMN
    };
    private static final String CONTENT_ID_SELECTION = ContentsColumns.CONTENT_ID_COLUMN + "= '?'";
    private static final String SERIES_SELECTION = ContentsColumns.SERIES_KEY_COLUMN + "='?'";
    private static final String SERIES_ID_SELECTION = SeriesTable.COLUMN_SERIES_ID + "='?'";
    /**
     * Column read from the subscript rows of the content being deleted, to learn its parent id.
     */
    private static final String[] SUBSCRIPT_SELECTION_ARGS = new String[] {
            SubscriptTable.COLUMN_PARENT_ID
    };
    
    /**
     * Single-column projection for the newest-sibling lookup in deleteContentsRecord.
     */
    private static final String[] CONTENT_ORDER_ARGS = new String[] {
        ContentsColumns.CONTENT_ID_COLUMN
    };
    
    
    private static final String LOG_TAG = "SCCloudShelf_impl";

    private static final int FLAG_CONTENT_TMP = 1;
    private static final int FLAG_CONTENT_FINAL = 2;
    private static final int FLAG_TMP_PART = 3;
    private static final int FLAG_TMP_PART2 = 4;
    private static final int FLAG_TMP_FILE = 5;
    private static final int FLAG_TMP_FILE2 = 6;
    private static final int FLAG_TMP_ALT = 7;
    private static final int FLAG_TMP_ALT2 = 8;
    private static final int FLAG_TMP_ALT3 = 9;

    private static final int MAX_RETRY_COUNT = 8;
    /**
     * Limit on entries in the target directory, as counted by SCCountFiles.countFiles before a new
     * file is started. At 65000 or more entries the write is refused as a capacity shortage
     * (120/20002).
     */
    private static final int MAX_FILE_COUNT = 65000;

    private Context context;

    /**
     * Used only to decide whether a URL that got a 401 reply may trigger a login and a retry.
     */
    private ServerConfig contentPaths;

    /**
     * One client serves every request this object makes, so each method prepares, executes and
     * reads one response before the next begins. writeOrAppendFile and readResponseToBuffer read
     * whatever response is current.
     */
    private HttpClient connection;
    private LoginHandler loginManager;
    private ContentResolver resolver;

    /**
     * MD5 state created by computePartialChecksum and read by getDigest. writeOrAppendFile updates
     * it only for FLAG_CONTENT, so computePartialChecksum has to run before such a write, or the
     * field is still null.
     */
    private MessageDigest digest;
    
    /**
     * Holds the whole body most recently read by readResponseToBuffer. Each call replaces it with
     * a new stream.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * May be null, which turns progress callbacks off. The read loops throttle callbacks to at
     * most one per 100 ms.
     */
    private ProgressListener progressListener;
    /**
     * Polled by checkStopAndClose. closeAndCheckCancel asks the SCStatusMonitor singleton instead.
     */
    private SCStatusMonitor statusMonitor;

    /**
     * Builds its own ServerConfig, HttpClient and LoginHandler from the given context.
     */
    public CloudShelfDownloader(Context context, SCStatusMonitor monitor) {
        contentPaths = new ServerConfig(context);
        this.context = context;
        connection = new HttpClient(context);
        loginManager = new LoginHandler(context);
        resolver = context.getContentResolver();
        statusMonitor = monitor;
    }

    /**
     * Returns the available bytes on external storage, or -1 when the state is null or not
     * "mounted", or the directory is null. Callers report -1 as 120/20001.
     */
    public static long getExternalFreeBytes() {
        long freeSpaces;
        String status = ExternalStorage.getExternalStorageState();
        if (status == null) {
            ErrorLogger.logVerbose(LOG_TAG, "getExternalStorageState == null");
            return -1L;
        }
        if (status.equals("mounted") == false) {
            ErrorLogger.logVerbose(LOG_TAG, "status != Environment.MEDIA_MOUNTED");
            return -1L;
        }
        File pathFile = ExternalStorage.getExternalStorageDirectory();
        if (pathFile == null) {
            ErrorLogger.logVerbose(LOG_TAG, "getExternalStorageDirectory == null");
            return -1L;
        }
        StatFs stat = new StatFs(pathFile.getAbsolutePath());
        // Both factors are widened to long before they are multiplied. For example, 1,000,000 free
        // blocks of 4096 bytes give 4,096,000,000, which is past the int range.
        freeSpaces = ((long) stat.getAvailableBlocks()) * ((long) stat.getBlockSize());
        return freeSpaces;
    }

    /**
     * Deletes a leftover firmware ".tmp" file first, so the space it held counts as free. Free
     * space is read from the update area directory, not from external storage.
     */
    public static long getInternalFreeBytes() {
        long freeSpaces;
        String tmpFileName = ServerConfig.getUpdateRootDir() + ServerConfig.getFirmwareFileName()
                + ".tmp";
        File tmp = new File(tmpFileName);
        if (tmp.exists()) {
            deleteFile(tmp);
        }
        StatFs stat = new StatFs(ServerConfig.getUpdateAreaDir());
        freeSpaces = ((long) stat.getAvailableBlocks()) * ((long) stat.getBlockSize());
        return freeSpaces;
    }

    private String nullIfEmpty(String arg) {
        if (arg == null || "".equals(arg)) {
            return null;
        }
        return arg;
    }

    /**
     * Also rejects the four-letter text "null", which renameCoverFiles likewise treats as no cover
     * name.
     */
    private boolean isValidString(String arg) {
        return arg != null && !"null".equals(arg) && !"".equals(arg);
    }

    /**
     * Joins the runtime external storage root, the prefix and the file with no separator added, so
     * the prefix needs a leading and a trailing slash, as "/SND/0001/covers/" has. Returns null
     * when either part is null.
     */
    private String buildStoragePath(final String prefix, final String file) {
        if (prefix == null || file == null) {
            return null;
        }
        StringBuilder pathBuilder = new StringBuilder(ExternalStorage.getExternalStorageDirectory().getPath());
        pathBuilder.append(prefix);
        pathBuilder.append(file);
        return pathBuilder.toString();

    }

    /**
     * The root is the fixed "/sdcard/", so the prefix takes no leading slash:
     * ("SND/0001/contents/", "book") gives "/sdcard/SND/0001/contents/book". A null part gives
     * null, which writeInformationDb reports as 70024.
     */
    private String buildSdcardPath(final String prefix, final String file) {
        if (prefix == null || file == null) {
            return null;
        }
        StringBuilder pathBuilder = new StringBuilder("/sdcard/");
        pathBuilder.append(prefix);
        pathBuilder.append(file);
        return pathBuilder.toString();

    }

    /**
     * The extension comes from ServerConfig.EXT_BY_MIME, so an unmapped type gives null even for
     * kinds that do not use the extension. Per-content kinds get contentsid plus extension: "C1"
     * with a type mapped to ".x" becomes "C1.x". Firmware and OTAMESHI names are fixed, font is
     * "font" plus the extension, and FLAG_TEXT falls to the default and gives null.
     */
    private String getFilename(int flag, String type, String contentsid) {
        if (flag < 0 || type == null) {
            ErrorLogger.logError(LOG_TAG, "Error: getFilename: parameter == null");
            return null;
        }
        String extension = ServerConfig.EXT_BY_MIME.get(type);
        if (extension == null) {
            ErrorLogger.logError(LOG_TAG, "extension == null");
            return null;
        }
        String filename;
        switch (flag) {
        case FLAG_CONTENT:
        case FLAG_THUMBNAIL:
        case FLAG_APPENDIX:
        case FLAG_ICON:
        case FLAG_MOVIE:
        case FLAG_AUDIO:
            if (contentsid != null) {
                filename = contentsid + extension;
            } else {
                ErrorLogger.logError(LOG_TAG, "getFilename: contentsid == null");
                return null;
            }
            break;
        case FLAG_FIRMWARE:
            filename = ServerConfig.getFirmwareFileName();
            break;
        case FLAG_OTAMESHI:
            filename = "OTAMESHI";
            break;
        case FLAG_FONT:
            filename = "font" + extension;
            break;
        default:
            ErrorLogger.logVerbose(LOG_TAG, "Error: getFilename: Not Support FLAG.");
            return null;
        }
        return filename;
    }

    /**
     * Accepts only action 7 and, under it, categories 1 to 3, returning the category itself.
     * Action 7 with category 2 gives 2, while action 3 with category 2, or action 7 with category
     * 5, logs and gives -1.
     */
    private int getCategoryKind(DownloadRequest request) {
        int category = request.category;
        int action = request.action;
        int result = -1;
        switch (action) {
        case 7:
            switch (category) {
            case 1:
            case 2:
            case 3:
                result = category;
                break;
            default:
                ErrorLogger.logVerbose(LOG_TAG, "Error: Not Support KIND: ACTION = "
                        + action + " CATEGORY = " + category);
                result = -1;
                break;
            }
            break;
            default:
                ErrorLogger.logVerbose(LOG_TAG, "Error: Not Support ACTION: ACTION = "
                        + action + " CATEGORY = " + category);
                result = -1;
                break;
        }
        return result;
    }

    /**
     * The category picks a MIME list from ServerConfig, and the type must equal one entry exactly.
     * FLAG_TEXT alone uses a substring test, so "text/xml; charset=UTF-8" passes.
     * writeOrAppendFile runs the type through formatContentType first so that exact matching can
     * succeed.
     */
    private boolean checkContentType(int category, String contenType) {
        if (contenType == null) {
            ErrorLogger.logError(LOG_TAG, "contentType == null.");
            return false;
        }

        List<String> allowedTypes = null;

        // get a list of available mime-type by category
        switch (category) {
            case FLAG_THUMBNAIL:
                allowedTypes = ServerConfig.IMAGE_MIME_TYPES;
                break;
            case FLAG_FONT:
                allowedTypes = ServerConfig.EMPTY_MIME_TYPES;
                break;
            case FLAG_APPENDIX:
                allowedTypes = ServerConfig.OCTET_MIME_TYPES;
                break;
            case FLAG_FIRMWARE:
                allowedTypes = ServerConfig.BINARY_MIME_TYPES;
                break;
            case FLAG_CONTENT:
            case FLAG_OTAMESHI:
            case FLAG_ICON:
            case FLAG_MOVIE:
            case FLAG_AUDIO:
                allowedTypes = ServerConfig.DOCUMENT_MIME_TYPES;
                break;
            case FLAG_TEXT:
                return contenType.contains("text/xml") ? true : false;
            default:
                ErrorLogger.logVerbose(LOG_TAG, "Error: checkContentType: Not Support FLAG.");
                return false;
        }

        boolean isValid = allowedTypes.contains(contenType);
        return isValid;
    }

    /**
     * Records the temporary path of a download in its cloud shelf row, choosing the column by
     * category. A content path takes its suffix from the state: DOWNLOADING ".tmp1.part",
     * DOWNLOADED ".tmp1", APPENDING ".tmp2.part", APPENDED ".tmp2". Audio and firmware store
     * ".tmp" in CONTENT_PATH, and thumbnail, appendix and font store ".tmp" in their own columns.
     * Returns 0 when exactly one row changed, -2 for any other count, and -1 for an unsupported
     * category or a provider exception; callers map -2 to 70005 and -1 to 70033.
     */
    private int updateTmpFileState(String filename, String contentsId,
            int category, TmpFileState state) {
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
        ContentValues values = new ContentValues();
        String where = CloudShelfColumns.ID_COLUMN + " = '"
                + contentsId + "'";
        ErrorLogger.logError(LOG_TAG, "updateTmpFileDB:"
                + where);
        if (category == FLAG_CONTENT) {
            String path = null;
            if (state == TmpFileState.DOWNLOADING) {
                path = filename + ".tmp1.part";
            } else if (state == TmpFileState.DOWNLOADED) {
                path = filename + ".tmp1";
            } else if (state == TmpFileState.APPENDING) {
                path = filename + ".tmp2.part";
            } else if (state == TmpFileState.APPENDED) {
                path = filename + ".tmp2";
            } else {
                ErrorLogger.logDebug(LOG_TAG, "unreachable code");
                return -1;
            }
            SyncUtils.putEscapedString(values, CloudShelfColumns.CONTENT_PATH,
                    path);
        } else if (category == FLAG_AUDIO
                || category == FLAG_FIRMWARE) {
            String tmpFileName = filename + ".tmp";
            SyncUtils.putEscapedString(values, CloudShelfColumns.CONTENT_PATH,
                    tmpFileName);
        } else if (category == FLAG_THUMBNAIL) {
            ErrorLogger.logVerbose(LOG_TAG, "FLAG_Thumbnail");
            String tmpFileName = filename + ".tmp";
            SyncUtils.putEscapedString(values, CloudShelfColumns.COVER_TMP_FILE,
                    tmpFileName);
        } else if (category == FLAG_APPENDIX) {
            String tmpFileName = filename + ".tmp";
            SyncUtils.putEscapedString(values, CloudShelfColumns.APPENDIX_PATH,
                    tmpFileName);
        } else if (category == FLAG_FONT) {
            String tmpFileName = filename + ".tmp";
            SyncUtils.putEscapedString(values, CloudShelfColumns.FONT_PATH,
                    tmpFileName);
        } else {
            ErrorLogger.logVerbose(LOG_TAG, "Not_Support_FLAG_Error");
            return -1;
        }
        int update = 0;
        try {
            update = resolver.update(uri, values,
                    where,
                    null);
        } catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
            return -1;
        }
        // Zero rows means the download id has no cloud shelf row.
        if (update != 1) {
            return -2;
        }
        return 0;
    }

    /**
     * Reads COVER_FILE and COVER_TMP_FILE for one download and renames between them under
     * /SND/0001/covers/. Commit moves the temporary file onto the final name; revert moves the
     * final file back to the temporary name. The query failing gives 270/70037, a row count other
     * than one gives 70005, and a failed rename gives 70011.
     */
    private ProgressState renameCoverFiles(int downloadId, boolean commit) {
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
        final String[] selectField = new String[] {
                CloudShelfColumns.COVER_FILE,
                CloudShelfColumns.COVER_TMP_FILE
        };
        String where = CloudShelfColumns.ID_COLUMN + "='" + downloadId + "'";
        Cursor cur = null;
        try {
            cur = resolver.query(uri, selectField, where, null, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
            return new ProgressState(270, 70037);
        }
        if (cur == null) {
            return new ProgressState(270, 70037);
        }
        if (cur.getCount() != 1) {
            cur.close();
            return new ProgressState(270, 70005);
        }
        if (!cur.moveToFirst()) {
            ErrorLogger.logError(LOG_TAG, "false == cur.moveToFirst()");
            cur.close();
            return new ProgressState(270, 70005);
        }
        String cover = cur.getString(cur.getColumnIndex(CloudShelfColumns.COVER_FILE));
        String coverTmp = cur.getString(cur.getColumnIndex(CloudShelfColumns.COVER_TMP_FILE));
        cur.close();
        boolean res = true;
        List<String> covers = new ArrayList<String>();
        // A null column, or the text "null", means no cover is recorded, and that name is left out
        // of the renaming.
        if (cover != null && !"null".equals(cover)) {
            String path = buildStoragePath("/SND/0001/covers/", cover);
            covers.add(path);
        }
        List<String> covers_tmp = new ArrayList<String>();
        if (coverTmp != null && !"null".equals(coverTmp)) {
            String path = buildStoragePath("/SND/0001/covers/", coverTmp);
            covers_tmp.add(path);
        }
        for (int i = 0; i < covers.size(); i++) {
            if (commit) {
                res = renameFileReplacing(covers_tmp.get(i), covers.get(i));
            } else {
                res = renameFileReplacing(covers.get(i), covers_tmp.get(i));
            }
            if (res == false) {
                ErrorLogger.logError(LOG_TAG, "failed rename. ");
                return new ProgressState(270, 70011);
            }
        }
        return new ProgressState(0);
    }

    /**
     * Reverses a cover commit. rollbackUpdate calls it after asking the provider for a rollback.
     */
    private ProgressState revertAllFiles(int downloadId) {
        return renameCoverFiles(downloadId, false);
    }

    /**
     * Called once a thumbnail is fully written, so the finished ".tmp" cover replaces the recorded
     * cover name.
     */
    public ProgressState commitAllFiles(int downloadId) {
        return renameCoverFiles(downloadId, true);
    }

    /**
     * Computes the MD5 digest of the already downloaded part of the contents file.
     * @param localSize size of the local part, negative to only reset the digest
     */
    private ProgressState computePartialChecksum(DownloadRequest request, long localSize) {
        // A new MD5 instance is made on every call, so any earlier digest state is dropped before
        // the local bytes are hashed.
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            ErrorLogger.logDebug(LOG_TAG, "Error: NoSuchAlgorithmException: " + ex.getMessage());
            return new ProgressState(270, 70009);
        }

        if (localSize < 0) {
            return new ProgressState(0);
        }

        // The local part is the file named by CONTENT_PATH under /SND/0001/contents/. Its bytes go
        // into the digest first, so bytes read later from the range response extend the same hash.
        String contentsPath = getCloudShelfField(request.downloadId, CloudShelfColumns.CONTENT_PATH);
        String filePath = SyncUtils.buildExternalPath("/SND/0001/contents/", contentsPath);
        FileInputStream is = null;
        File file = new File(filePath);
        if (file.exists() == false) {
            ErrorLogger.logDebug(LOG_TAG, filePath + " is not found.");
            return new ProgressState(220, 20008);
        }
        byte[] buffer = new byte[2048];

        long totalSize;
        // Gives the remaining body size of the current response. The negative codes -1, -2 and -3
        // map to 50007, 70027 and 50019, the same mapping writeOrAppendFile uses.
        long remoteSize = connection.contentLength(true);
        if (remoteSize == -1) {
            ErrorLogger.logDebug(LOG_TAG, "invalid Content-Length Header");
            return new ProgressState(250, 50007);
        }
        if (remoteSize == -2) {
            ErrorLogger.logDebug(LOG_TAG, "invalid parameter in getBodyLength");
            return new ProgressState(270, 70027);
        }
        if (remoteSize == -3) {
            ErrorLogger.logDebug(LOG_TAG, "invalid Content-Range Header");
            return new ProgressState(250, 50019);
        }
        // Hashing progress is measured against the whole file. With 3000 local and 1000 remote
        // bytes, 1500 local bytes read reports 1500*100/4000 = 37.
        totalSize = localSize + remoteSize;
        ErrorLogger.logInfo(LOG_TAG, "total:" + totalSize + " local_file_size:" + localSize + " download_contents_size:" + remoteSize);
        ProgressState result = null;
        try {
            int length = 0;
            long filesize = 0;
            long updateFreq = 0;

            updateFreq = new Date().getTime();
            is = new FileInputStream(file);
            while (length != -1) {
                length = is.read(buffer, 0, buffer.length);
                if (length == -1) {
                    break;
                }
                // check cancel
                if (closeAndCheckCancel(null, null, null).status != 0) {
                    ErrorLogger.logInfo(LOG_TAG, "detect cancel");
                    connection.cancel();
                    result = new ProgressState(280, 80001);
                    return result;
                }
                digest.update(buffer, 0, length);
                filesize += length;

                if (shouldReportProgress(request.action)) {
                    long currentTime = new Date().getTime();
                    if (currentTime - updateFreq > 100 && progressListener != null) {
                        updateFreq = currentTime;
                        progressListener.onProgress(request.downloadId, FLAG_CONTENT,
                                (int) ((filesize * 100) / totalSize));
                    }
                }
            }
            result = new ProgressState(0);
        } catch (IOException ex) {
            result = new ProgressState(270, 70022);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
            // Only failures are logged; success and a cancel pass silently.
            if (result != null) {
                switch (result.status) {
                    case 0:
                    case 280:
                        // do nothing
                        break;
                    default:
                        ErrorLogger.logDebug(LOG_TAG, "fail to udpate checksum:" + result.progress);
                }
            }
        }
        return result;
    }

    /**
     * Reads the whole body of the current response, which must be an XML type, into the buffer
     * field. The space check runs after the read: it needs 100000 bytes beyond the body size, else
     * 120/20002, and unknown space gives 120/20001. Stream errors map to status 130 with 30013 for
     * no stream, 30014 for a read and 30015 for a close.
     */
    private ProgressState readResponseToBuffer() {
        String contentType = connection.getContentType();
        // check content type
        if (!checkContentType(FLAG_TEXT, contentType)) {
            ErrorLogger.logError(LOG_TAG, "ContentType = " + contentType);
            return new ProgressState(250, 50002);
        }
        InputStream is = null;
        try {
            is = connection.getBodyStream();
            if (is == null) {
                return new ProgressState(130, 30013);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return new ProgressState(130, 30013);
        }
        int readlength = 0;
        int filesize = 0;
        byte[] filedata = new byte[2048];
        buffer = new ByteArrayOutputStream();
        while (readlength != -1) {
            try {
                readlength = is.read(filedata);
            } catch (IOException ex) {
                ex.printStackTrace();
                return new ProgressState(130, 30014);
            }
            if (readlength == -1) {
                break;
            }
            filesize += readlength;
            buffer.write(filedata, 0, readlength);
        }

        try {
            is.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            return new ProgressState(130, 30015);
        }
        long freeBytes = getExternalFreeBytes();
        if (freeBytes == -1) {
            return new ProgressState(120, 20001);
        }
        if (filesize + 100000 > freeBytes) {
            ErrorLogger.logError(LOG_TAG, "writeDB: Capacity_Shortage_Error");
            return new ProgressState(120, 20002);
        }
        return new ProgressState(0);

    }

    /**
     * Writes the information row keyed by request.informationId to the MW provider. With one match
     * the row is updated, with none it is inserted, and more than one match is reported as
     * 220/20009. 100000 free bytes are needed first; a full database gives 120/20002, and any
     * other provider error gives 270/70037.
     */
    private ProgressState writeInformationDb(DownloadRequest request, String type) {
        /**
         * Check Capacity
         */
        long freeBytes = getExternalFreeBytes();
        if (freeBytes == -1) {
            return new ProgressState(120, 20001);
        }
        if (100000L > freeBytes) {
            ErrorLogger.logError(LOG_TAG, "writeDB: Capacity_Shortage_Error");
            return new ProgressState(120, 20002);
        }
        Uri uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "information");

        final String[] selectField = new String[] {
                InformationTable.COLUMN_ID
        };
        String where;
        // An empty id is refused before the query, since it is the key for both the lookup and the
        // update.
        if (SyncUtils.isEmpty(request.informationId)) {
            ErrorLogger.logError(LOG_TAG, "KJFInformationTable.INFORMATION_ID : invalid data");
            return new ProgressState(250, 50011);
        }
        where = InformationTable.COLUMN_ID + "='"
            + SyncUtils.escapeQuotes(request.informationId)
            + "'";
        Cursor cur = null;
        try {
            cur = resolver.query(uri, selectField, where, null, null);
        } catch (SQLiteFullException ex) {
            ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + ex);
            return new ProgressState(120, 20002);
        } catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
            return new ProgressState(270, 70037);
        }
        if (cur == null) {
            ErrorLogger.logError(LOG_TAG, "cur == null.");
            return new ProgressState(220, 20009);
        }

        String informationId = request.informationId;
        int category = request.type;
        String title = request.title;
        String releaseDate = request.releaseDate;
        // The stored path uses the fixed /sdcard/ root and the CONTENT_FILE_NAME of the cloud
        // shelf row, so a missing row gives a null path and 270/70024.
        String filePath = buildSdcardPath("SND/0001/contents/",
                getCloudShelfField(request.downloadId,
                        CloudShelfColumns.CONTENT_FILE_NAME));
        String notAfter = request.notAfter;
        String mimeType = type;
        // The release date is the only field allowed to be null, and the category must be
        // positive.
        if ((informationId == null)
                || (category <= 0)
                || (title == null)
                || (notAfter == null) || mimeType == null) {
            ErrorLogger.logError(LOG_TAG, "mst_info: must date is null.");
            cur.close();
            return new ProgressState(250, 50011);
        }
        if (filePath == null) {
            ErrorLogger.logError(LOG_TAG, "mst_info: must date is null.");
            cur.close();
            return new ProgressState(270, 70024);
        }

        ContentValues values = new ContentValues();
        SyncUtils.putQuoted(values, InformationTable.COLUMN_ID,
                informationId);
        SyncUtils.putInt(values, InformationTable.COLUMN_TYPE, category);
        SyncUtils.putQuoted(values, InformationTable.COLUMN_TITLE, title);
        SyncUtils.putQuoted(values, InformationTable.COLUMN_RELEASE_DATE,
                releaseDate);
        SyncUtils.putQuoted(values, InformationTable.COLUMN_FILE_PATH, filePath);
        SyncUtils.putQuoted(values, InformationTable.COLUMN_NOT_AFTER, notAfter);
        SyncUtils.putQuoted(values, InformationTable.COLUMN_MIME_TYPE, mimeType);


        // The count is read before the cursor is closed. Until this point each early exit has to
        // close the cursor itself.
        int count = cur.getCount();
        cur.close();
        if (count == 1) {
            String whereUpdate = InformationTable.COLUMN_ID + "='"
                + SyncUtils.escapeQuotes(request.informationId)
                + "'";
            try {
                resolver.update(uri, values, whereUpdate, null);
            } catch (SQLiteFullException ex) {
                ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + ex);
                return new ProgressState(120, 20002);
            } catch (Exception e) {
                ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                return new ProgressState(270, 70037);
            }
        } else if (count == 0) {

            try {
                resolver.insert(uri, values);
            } catch (SQLiteFullException ex) {
                ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + ex);
                return new ProgressState(120, 20002);
            } catch (Exception e) {
                ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                return new ProgressState(270, 70037);
            }
        } else {
            // duplicated data
            ErrorLogger.logVerbose(LOG_TAG, "Error: writeDbForMstInfo: detail = 20009");
            return new ProgressState(220, 20009);
        }
        return new ProgressState(0);
    }

    /**
     * Stages passed to updateTmpFileState and finalizeContents. Only FLAG_CONTENT records a
     * different path for each stage; other categories store ".tmp" whatever the stage.
     */
    public enum TmpFileState {
        DOWNLOADING,
        DOWNLOADED,
        APPENDING,
        APPENDED;
    }

    /**
     * Removes temporary files of one download, with flags as a bit mask. Bit 2 covers the content
     * temporaries under /SND/0001/contents/, bit 4 the cover temporary under /SND/0001/covers/,
     * and bit 1 the appendix file and the ticket file. For example, downloadFile passes 6,
     * clearing content and cover temporaries but not the appendix. File names come from the cloud
     * shelf row, so nothing is deleted when the row or the column is missing.
     */
    public static void deleteTmpFiles(ContentResolver resolver, int downloadId, int flags,
            boolean isPart1, boolean isTmp1, boolean isTmp2) {
        if ((flags & 2) > 0) {

            ErrorLogger.logError(LOG_TAG, "delete temporary contents: *.tmp1.part:" +
                    isPart1 + " *.tmp1:" + isTmp1 + " *.tmp2:" + isTmp2);

            String fileName = queryCloudShelfField(resolver, downloadId,
                    CloudShelfColumns.CONTENT_FILE_NAME);
            if (fileName != null) {
                String filePath = SyncUtils.buildExternalPath("/SND/0001/contents/", fileName);

                // The three booleans guard only .tmp1.part, .tmp1 and .tmp2. The .tmp2.part, .tmp
                // and .beforeBindTmp files are removed whenever they exist.
                String tmp1PartPath = filePath + ".tmp1.part";
                String tmp2PartPath = filePath + ".tmp2.part";
                String tmpPath = filePath + ".tmp";
                String repaireTmpPath = filePath + ".beforeBindTmp";
                String tmp1Path = filePath + ".tmp1";
                String tmp2Path = filePath + ".tmp2";

                File tmp1PartFile = new File(tmp1PartPath);
                if (isPart1 && tmp1PartFile.exists()) {
                    if (!tmp1PartFile.delete()) {
                        ErrorLogger.logDebug(LOG_TAG,
                                "fail to delete:" + tmp1PartFile.getAbsolutePath());
                    }
                }

                File tmp2PartFile = new File(tmp2PartPath);
                if (tmp2PartFile.exists()) {
                    if (!tmp2PartFile.delete()) {
                        ErrorLogger.logDebug(LOG_TAG,
                                "fail to delete:" + tmp2PartFile.getAbsolutePath());
                    }
                }

                File tmpFile = new File(tmpPath);
                if (tmpFile.exists()) {
                    if (!tmpFile.delete()) {
                        ErrorLogger.logDebug(LOG_TAG, "fail to delete:" + tmpFile.getAbsolutePath());
                    }
                }

                File repaireTmpFile = new File(repaireTmpPath);
                if (repaireTmpFile.exists()) {
                    if (!repaireTmpFile.delete()) {
                        ErrorLogger.logDebug(LOG_TAG, "fail to delete:"
                                + repaireTmpFile.getAbsolutePath());
                    }
                }
                File tmp1File = new File(tmp1Path);
                if (isTmp1 && tmp1File.exists()) {
                    if (!tmp1File.delete()) {
                        ErrorLogger.logDebug(LOG_TAG, "fail to delete:" + tmp1File.getAbsolutePath());
                    }
                }

                File tmp2File = new File(tmp2Path);
                if (isTmp2 && tmp2File.exists()) {
                    if (!tmp2File.delete()) {
                        ErrorLogger.logDebug(LOG_TAG, "fail to delete:" + tmp2File.getAbsolutePath());
                    }
                }
            }
        }
        if ((flags & 4) > 0) {
            String tmpFileString = queryCloudShelfField(resolver, downloadId,
                    CloudShelfColumns.COVER_TMP_FILE);
            // The path is built before the null check, but it is used only once the file name is
            // known to be non-null.
            String tmpPath = SyncUtils.buildExternalPath("/SND/0001/covers/", tmpFileString);
            if (tmpFileString != null) {
                File tmpFile = new File(tmpPath);
                if (tmpFile.exists()) {
                    if (!tmpFile.delete()) {
                        ErrorLogger.logDebug(LOG_TAG, "fail to delete:" + tmpFile.getAbsolutePath());
                    }
                }
            }
        }
        if ((flags & 1) > 0) {
            String cf = queryCloudShelfField(resolver, downloadId, CloudShelfColumns.APPENDIX_PATH);
            if (cf != null) {
                String tmpPath = SyncUtils.buildExternalPath("/SND/0001/contents/", cf);
                File tmpFile = new File(tmpPath);
                if (tmpFile.exists()) {
                    if (!tmpFile.delete()) {
                        ErrorLogger.logDebug(LOG_TAG, "fail to delete:" + tmpFile.getAbsolutePath());
                    }
                }
            }
            // also delete the ticket file
            String ticket = queryCloudShelfField(resolver, downloadId, CloudShelfColumns.TICKET_PATH);
            if (ticket != null) {
                String ticketPath = SyncUtils.buildExternalPath("/SND/0001/contents/", ticket);
                File ticketFile = new File(ticketPath);
                if (ticketFile.exists() && !ticketFile.delete()) {
                    ErrorLogger.logDebug(LOG_TAG, "fail to delete:" + ticketFile.getAbsolutePath());
                } else {
                    ErrorLogger.logVerbose(LOG_TAG, "ticket exists:" + ticket);
                }
            }
        }
    }

    /**
     * Static form of getCloudShelfField that takes the resolver, so that static deleteTmpFiles can
     * use it. Returns the column text only when exactly one row matches. A null column name, a
     * provider exception, a null cursor or any other count gives null.
     */
    private static String queryCloudShelfField(ContentResolver resolver, int download_id, String field) {
        if (field == null) {
            ErrorLogger.logError(LOG_TAG, "getFieldDataFromKJFCloudShelfTable: field == null ");
            return null;
        }
        String data = null;
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
        final String[] selectField = new String[] {
                field
        };
        String where = CloudShelfColumns.ID_COLUMN + "='" + download_id + "'";
        Cursor cur = null;
        try {
            cur = resolver.query(uri, selectField, where, null, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
            return null;
        }
        if (cur == null) {
            ErrorLogger.logError(LOG_TAG, "cur == null.");
            return null;
        }
        if (cur.getCount() != 1) {
            ErrorLogger.logError(LOG_TAG, "getFieldDataFromKJFCloudShelfTable: count != 1");
            cur.close();
            return null;
        }
        if (!cur.moveToFirst()) {
            ErrorLogger.logError(LOG_TAG, "false == cur.moveToFirst()");
            cur.close();
            return null;
        }
        data = cur.getString(cur.getColumnIndex(field));
        cur.close();
        return data;
    }

    /**
     * Same lookup through this object's resolver. A null result means no unique row, or a null
     * column value, and callers cannot tell the two apart.
     */
    private String getCloudShelfField(int download_id, String field) {
        if (field == null) {
            ErrorLogger.logError(LOG_TAG, "getFieldDataFromKJFCloudShelfTable: field == null ");
            return null;
        }
        String data = null;
        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
        final String[] selectField = new String[] {
                field
        };
        String where = CloudShelfColumns.ID_COLUMN + "='" + download_id + "'";
        Cursor cur = null;
        try {
            cur = resolver.query(uri, selectField, where, null, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
            return null;
        }
        if (cur == null) {
            ErrorLogger.logError(LOG_TAG, "cur == null.");
            return null;
        }
        if (cur.getCount() != 1) {
            ErrorLogger.logError(LOG_TAG, "getFieldDataFromKJFCloudShelfTable: count != 1");
            cur.close();
            return null;
        }
        if (!cur.moveToFirst()) {
            ErrorLogger.logError(LOG_TAG, "false == cur.moveToFirst()");
            cur.close();
            return null;
        }
        data = cur.getString(cur.getColumnIndex(field));
        cur.close();
        return data;
    }

    /**
     * write file received from server to SD Card.
     * @param downloadId
     * @param contentsid
     * @param savePath
     * @param category
     * @param downloadType
     * @return ProgressState with status 0 if operation succesful
     */
    private ProgressState writeNewFile(int downloadId, String contentsid, String savePath, int category, int downloadType) {
        // Always a fresh write: false for useContentRange makes writeOrAppendFile empty the
        // temporary file and check against the full Content-Length.
        return writeOrAppendFile(downloadId, contentsid, savePath, category, downloadType, false);
    }

    /**
     * While the injected monitor reports syncing, closes the input and then the output and returns
     * 280/80001. A close failure returns 130/30015 or 270/70002 instead. When not syncing, nothing
     * is closed and status 0 comes back; in the syncing case both streams must be non-null.
     */
    private ProgressState checkStopAndClose(InputStream is, FileOutputStream fout) {
        if (statusMonitor.isSyncing()) {
            try {
                is.close();
            } catch (IOException ex) {
                closeStreams(null, fout);
                ex.printStackTrace();
                return new ProgressState(130, 30015);
            }
            try {
                fout.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                return new ProgressState(270, 70002);
            }
            return new ProgressState(280, 80001);
        }
        return new ProgressState(0);
    }

    /**
     * Close errors are swallowed, because these helpers run on paths that are already returning a
     * result.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                // do nothing
            }
        }
    }
    private static void closeStreams(InputStream stream, FileOutputStream fout) {
        closeQuietly(stream);
        if (fout != null) {
            try {
                fout.close();
            } catch (IOException ex) {
                // do nothing
            }
        }
    }

    private static void closeFiles(InputStream stream, RandomAccessFile rfile) {
        closeQuietly(stream);
        if (rfile != null) {
            try {
                rfile.close();
            } catch (IOException ex) {
                // do nothing
            }
        }
    }

    /**
     * Deletes one content row. For kinds other than 7, 8 and 9, its author links, the rows given
     * to deleteOrphanRows for authors and series, and its subscript entry are handled first.
     * Returns the count from the final delete. SQLiteFullException is logged and thrown again; any
     * other exception gives 0.
     */
    private static int deleteContentsRecord(ContentResolver resolver, String contentId, Uri uri, int kind)
            throws SQLiteFullException, SQLiteException {
        ContentValues values = new ContentValues();
        try {
            String escapedContentId = SyncUtils.escapeQuotes(contentId);
            if (kind != 7 && kind != 8 && kind != 9) {
                // This must run while the contents_author rows still exist, because its join goes
                // through them; the next call deletes those links.
                ContentQueries.deleteOrphanRows(resolver, uri, "contents,contents_author,author",
                        AUTHOR_SELECTION_ARGS, CONTENT_AUTHOR_JOIN_SELECTION.replace("?", escapedContentId),
                        "contents_author", AUTHOR_ID_SELECTION, "author", AUTHOR_NAME_SELECTION);
                ContentProviderAccess.deleteFrom(resolver, uri, "contents_author",
                        ContentsAuthorTable.COLUMN_CONTENTS_ID + "='" + escapedContentId + "'");
                ContentQueries.deleteOrphanRows(resolver, uri, "contents", CONTENT_PROJECTION,
                        CONTENT_ID_SELECTION.replace("?", escapedContentId), "contents", SERIES_SELECTION, "series",
                        SERIES_ID_SELECTION);
                String subscriptWhere = SubscriptTable.COLUMN_CONTENTS_ID + "='" + escapedContentId + "'";
                String latestContentId = null;
                Cursor[] cursors = ContentProviderAccess.queryPrimary(resolver, "subscript", SUBSCRIPT_SELECTION_ARGS,
                        subscriptWhere, null);
                String parentId = null;
                // When several subscript rows or cursors match, the last parent id read is the one
                // used.
                for (int i = 0; i < cursors.length; i++) {
                    Cursor cursor = cursors[i];
                    if (cursor != null) {
                        int count = cursor.getCount();
                        cursor.moveToFirst();
                        for (int j = 0; j < count; j++) {
                            parentId = cursor.getString(0);
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                }
                if (parentId != null) {
                    String escapedParentId = SyncUtils.escapeQuotes(parentId);
                    // find the newest remaining content of the same parent
                    StringBuffer selection = new StringBuffer().append(ContentsColumns.PARENT_ID_COLUMN)
                            .append("='").append(escapedParentId).append("' AND ")
                            .append(ContentsColumns.CONTENT_ID_COLUMN).append(" != '").append(escapedContentId)
                            .append("'");
                    StringBuffer order = new StringBuffer().append("ORDER BY ")
                            .append(ContentsColumns.SORT_ORDER_COLUMN).append(" DESC");
                    Cursor[] contentCursors = ContentProviderAccess.queryPrimary(resolver, "contents", CONTENT_ORDER_ARGS,
                            selection.toString(), order.toString());
                    for (int i = 0; i < contentCursors.length; i++) {
                        Cursor cursor = contentCursors[i];
                        if (cursor != null) {
                            int count = cursor.getCount();
                            cursor.moveToFirst();
                            if (count > 0) {
                                latestContentId = cursor.getString(0);
                            }
                            cursor.close();
                        }
                    }
                    if (latestContentId != null) {
                        values.put(SubscriptTable.COLUMN_CONTENTS_ID, "'" + latestContentId + "'");
                    } else {
                        values.putNull(SubscriptTable.COLUMN_CONTENTS_ID);
                    }
                    ContentProviderAccess.updateUri(resolver, ContentProviderUtils.APP_URI, "subscript", values,
                            SubscriptTable.COLUMN_PARENT_ID + "='" + escapedParentId + "'");
                }
            }
            // The contents row is deleted last, after the lookups above have used it.
            return ContentProviderAccess.deleteFrom(resolver, uri, "contents",
                    ContentsColumns.CONTENT_ID_COLUMN + "='" + escapedContentId + "'");
        } catch (SQLiteFullException ex) {
            ErrorLogger.logDebug(LOG_TAG, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            ErrorLogger.logDebug(LOG_TAG, ex.getMessage());
            return 0;
        }
    }

    /**
     *
     * @return status 0 if not canceled
     */
    public static ProgressState closeAndCheckCancel(File file, InputStream is, FileOutputStream fout) {
        // Asks the SCStatusMonitor singleton: cancel-all gives 180/80001, syncing gives 280/80001,
        // and otherwise status 0 returns at once with nothing closed or deleted. On cancel, the
        // given streams are closed, a close failure replacing the status with 130/30015 or
        // 220/20005, and then the file is deleted. Any argument may be null.
        ProgressState result;
        if (SCStatusMonitor.getInstance().isCancelAll()) {
            result = new ProgressState(180, 80001);
        } else if (SCStatusMonitor.getInstance().isSyncing()) {
            result = new ProgressState(280, 80001);
        } else {
            return new ProgressState(0);
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                result.setStatusAndProgress(130, 30015);
            }
        }
        if (fout != null) {
            try {
                fout.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                result.setStatusAndProgress(220, 20005);
            }
        }
        if (file != null) {
            deleteFile(file);
        }
        return result;
    }

    /**
     * connect to the server, requesting only the remaining part if possible
     * @param localSize
     * @param useContentRange
     * @return result of the connection
     */
    public ProgressState downloadFile(DownloadRequest request, String path, long localSize, boolean useContentRange) {

        // A range request starts at localSize, the byte count already on disk, with no end given.
        connection.prepareGet(path);
        if (localSize > 0 && useContentRange) {
            ErrorLogger.logError(LOG_TAG, "set range header:" + localSize);
            connection.setRangeHeader(localSize, null);
        }
        ProgressState result = connection.execute();
        if (result.status == 0) {
            // Only a 206 reply to a range request keeps the partial files. A success without 206,
            // or a request sent without a range, deletes the content and cover temporaries (flags
            // 6) so the body is written from the start. A failed request leaves files as they are.
            if (localSize > 0 && useContentRange && connection.getStatusCode() == 206) {
                ErrorLogger.logError(LOG_TAG, "do parcial download.");
            } else {
                ErrorLogger.logError(LOG_TAG, "delete all tmp file, and start full download.");
                // delete all tmp file
                deleteTmpFiles(context.getContentResolver(), request.downloadId, 6, true, true, true);
            }
        }
        return result;
    }

    /**
     * Fetches a cover image into /SND/0001/covers/ and commits it onto the recorded cover name. A
     * 200 reply is written and committed. A 401 reply for a URL that ServerConfig allows leads to
     * one login and one retry. Any other status returns the sendGet result unchanged.
     */
    public ProgressState downloadThumbnail(DownloadRequest request) {
        int downloadId = request.downloadId;
        String contentId = request.contentId;
        String url = request.url;
        int action = request.action;
        if (downloadId < 0 || url == null || contentId == null) {
            return new ProgressState(270, 70032);
        }
        // Only http and https URLs are fetched; other schemes give 250/50011 without a request.
        if (!URLUtil.isHttpsUrl(url) && !URLUtil.isHttpUrl(url)) {
            return new ProgressState(250, 50011);
        }

        ProgressState result = connection.sendGet(url);

        if (connection.getStatusCode() == 200) {
            result = writeNewFile(downloadId, contentId, "/SND/0001/covers/", FLAG_THUMBNAIL, action);
            if (result.status == 0) {
                result = commitAllFiles(request.downloadId);
                if (result.status != 0) {
                    ErrorLogger.logError(LOG_TAG, "Error: renameAllFile");
                }
            }
        } else if (connection.getStatusCode() == 401) {
            Logger.appendToLogFile("SCCloudShelf_impl.java:downloadThumbnail:server error");
            ErrorLogger.logInfo(LOG_TAG, "response 401");
            // A login is attempted only for URLs that ServerConfig accepts; otherwise the 401
            // result is returned as it is.
            if (contentPaths.isUrlAllowed(url)) {
                result = loginManager.login();
                if (result.status == 0) {
                    // retry
                    result = connection.sendGet(url);
                    if (connection.getStatusCode() == 200) {
                        result = writeNewFile(downloadId, contentId, "/SND/0001/covers/", FLAG_THUMBNAIL, action);
                        if (result.status == 0) {
                            result = commitAllFiles(request.downloadId);
                            if (result.status != 0) {
                                ErrorLogger.logError(LOG_TAG, "Error: renameAllFile");
                            }
                        }
                    } else {
                        ErrorLogger.logError(LOG_TAG, "server response Code= " + connection.getStatusCode());
                    }
                    return result;
                } else {
                    ErrorLogger.logError(LOG_TAG, "Login Error.");
                    return result;
                }
            } else {
                ErrorLogger.logError(LOG_TAG, "server response Code= " + connection.getStatusCode());
                return result;
            }
        } else {
            ErrorLogger.logError(LOG_TAG, "server response Code= " + connection.getStatusCode());
            return result;
        }
        return result;
    }

    /**
     * write file received from server to SD Card, appending if there already
     * exist one. Only thumbnails are supported.
     * @param downloadId
     * @param contentsid
     * @param savePath
     * @param category
     * @param downloadType
     * @param useContentRange
     * @return ProgressState with status 0 if operation succesful
     */
    private synchronized ProgressState writeOrAppendFile(int downloadId, String contentsid, String savePath, int category, int downloadType, boolean useContentRange) {
        // Writes the current response body into a temporary cover file, in a fixed order:
        // validate, open the file, check space and file count, record names in the cloud shelf
        // row, then stream the body. The method is synchronized, so two threads sharing this
        // object never write at the same time.
        if ((downloadId < 0) || (savePath == null) || (category < 0)) {
            ErrorLogger.logVerbose(LOG_TAG, "writeFile; parameter == null");
            return new ProgressState(270, 70032);
        }

        if (connection == null) {
            ErrorLogger.logVerbose(LOG_TAG, "writeFile; mCM == null");
            return new ProgressState(270, 70025);
        }

        String contentType = formatContentType(connection.getContentType());
        // check content type
        if (!checkContentType(category, contentType)) {
            ErrorLogger.logError(LOG_TAG, "writeFile: ContentType = "
                    + contentType);
            return new ProgressState(250, 50002);
        }

        // useContentRange chooses between the remaining range size and the full length. The
        // negative codes are errors, mapped as in computePartialChecksum.
        long contentLength = connection.contentLength(useContentRange);
        ErrorLogger.logInfo(LOG_TAG, "contentLength = " + contentLength);
        if (contentLength == -1) {
            ErrorLogger.logError(LOG_TAG, "Server respond wrong content length");
            return new ProgressState(250, 50007);
        }
        if (contentLength == -2) {
            return new ProgressState(270, 70027);
        }
        if (contentLength == -3) {
            return new ProgressState(250, 50019);
        }

        // For a thumbnail, contentsid "C1" with a type mapped to ".x" gives "C1.x", and the
        // temporary file is "C1.x.tmp".
        String filename = getFilename(category, contentType,
                contentsid);
        if (filename == null) {
            ErrorLogger.logVerbose(LOG_TAG, "filename == null");
            return new ProgressState(270, 70024);
        }

        ContentValues values = new ContentValues();
        String tmpFileString = null;
        // Only FLAG_THUMBNAIL gets past this point; every other category returns 270/70008.
        if (category == FLAG_THUMBNAIL) {
            ErrorLogger.logVerbose(LOG_TAG, "FLAG_Thumbnail");
            tmpFileString = filename + ".tmp";
            SyncUtils.putEscapedString(values, CloudShelfColumns.COVER_TMP_FILE,
                    tmpFileString);
        } else {
            ErrorLogger.logVerbose(LOG_TAG, "Not_Support_FLAG_Error");
            return new ProgressState(270, 70008);
        }

        File dir = ExternalStorage.getExternalStorageDirectory();
        String baseDir = dir.getPath() + savePath;
        String tmpPath = baseDir + tmpFileString;
        String finalPath = baseDir + tmpFileString;
        File tmpfile = new File(tmpPath);
        File parentDir = tmpfile.getParentFile();
        if (parentDir == null) {
            return new ProgressState(220, 20006);
        }
        if (!parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                ErrorLogger.logError(LOG_TAG, "dir.mkdirs() == false.");
                return new ProgressState(220, 20006);
            }
        }
        // The file is created ahead of time and an existing one is kept, since a range response
        // appends to it.
        if (tmpfile.exists() == false) {
            try {
                if (tmpfile.createNewFile() == false) {
                    ErrorLogger.logError(LOG_TAG, "tmpfile.createNewFile() == false.");
                    return new ProgressState(220, 20007);
                }
            } catch (IOException e) {
                ErrorLogger.logError(LOG_TAG, "tmpfile.exists() == false. :"
                        + e.getMessage());
                return new ProgressState(220, 20007);
            } catch (SecurityException e) {
                ErrorLogger.logVerbose(LOG_TAG, " SecurityException: "
                        + e.getMessage());
                return new ProgressState(270, 70003);
            }
        }

        byte[] filedata = new byte[2048];
        RandomAccessFile fos = null;

        try {
            fos = new RandomAccessFile(tmpfile, "rw");
            // With a range response, writing resumes at the end of the existing file. Otherwise the
            // file is emptied first, so no bytes of an earlier, longer attempt stay behind.
            if (useContentRange) {
                // append after the existing data
                fos.seek(fos.length());
            } else {
                fos.setLength(0);
            }
        } catch (FileNotFoundException e) {
            return new ProgressState(220, 20008);
        } catch (SecurityException e) {
            return new ProgressState(270, 70003);
        } catch (IOException e) {
            // cannot seek to end of the file, or empty it
            return new ProgressState(270, 70022);
        }

        /**
         * Check Capacity
         */
        long freeBytes = getExternalFreeBytes();
        if (freeBytes == -1) {
            return new ProgressState(120, 20001);
        }
        // 10,000,000 bytes of margin are needed beyond the body: with 3,000,000 bytes to download,
        // at least 13,000,000 bytes must be free.
        if (10000000L + contentLength > freeBytes) {
            ErrorLogger.logError(LOG_TAG, "writeFile: Capacity_Shortage_Error");
            return new ProgressState(120, 20002);
        }

        /**
         * Check File count
         * */

        int fileCount = SCCountFiles.countFiles(baseDir);
        if (fileCount >= MAX_FILE_COUNT) {
            ErrorLogger.logError(LOG_TAG,
                    "writeFile: files.length > LIMIT_NUM_OF_FILE");
            return new ProgressState(120, 20002);
        }
        // A negative count means the directory could not be listed, which is reported as 70033.
        if (fileCount < 0) {
            ErrorLogger.logVerbose(LOG_TAG, "Error: writeFile; wrong path:"
                    + baseDir);
            return new ProgressState(270, 70033);
        }

        /**
         * write database
         */
        int updateTmpstate = updateTmpFileState(filename,
                String.valueOf(downloadId), category,
                TmpFileState.DOWNLOADING);
        // DOWNLOADING stores the ".tmp" name in COVER_TMP_FILE before any byte arrives, so
        // deleteTmpFiles and a revert can find a partly written cover.
        if (updateTmpstate == -2) {
            return new ProgressState(270, 70005);
        } else if (updateTmpstate == -1) {
            return new ProgressState(270, 70033);
        }

        Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
        String where = CloudShelfColumns.ID_COLUMN + " = '"
                + String.valueOf(downloadId) + "'";
        // The values object is reused: after clearing it holds only COVER_FILE, the name that
        // commitAllFiles later renames onto.
        values.clear();

        long storedSize = 0;
        if (category == FLAG_THUMBNAIL) {
            SyncUtils.putEscapedString(values, CloudShelfColumns.COVER_FILE,
                    filename);
            int update = 0;
            try {
                update = resolver.update(uri, values,
                        where,
                        null);
            } catch (Exception e) {
                ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                return new ProgressState(270, 70037);
            }
            if (update != 1) {
                ErrorLogger.logVerbose(LOG_TAG, "update: count != 1");
                return new ProgressState(270, 70005);
            }
        }
        // If the body stream cannot be opened, the file is closed and 130/30013 is returned.
        if (!connection.openStream()) {
            closeFiles(null, fos);
            return new ProgressState(130, 30013);
        }
        int downloadLength = 0;
        long filesize = 0;

        // storedSize is the byte count already in the file before this response, and it only
        // scales progress. With 1500 bytes stored, 500 expected and 250 read, progress is
        // (1750*100)/2000 = 87.
        if (useContentRange) {
            storedSize = tmpfile.length();
        }

        long updateFreq = new Date().getTime();

        // Each pass reads up to 2048 bytes, and -1 ends the body after one last cancel check.
        while (downloadLength != -1) {
            try {
                downloadLength = connection.readBytes(filedata, filedata.length,
                        tmpPath);

                if (downloadLength == -1) {
                    // For thumbnails, the only category that reaches this loop, the temporary file
                    // is passed, so a cancel deletes the partial cover.
                    ProgressState result = closeAndCheckCancel((category == FLAG_CONTENT) ? null : tmpfile, null, null);
                    if (result.status != 0) {
                        ErrorLogger.logInfo(LOG_TAG, "checkCancel");
                        closeFiles(null, fos);
                        connection.closeStreams();
                        return result;
                    }
                    break;
                }
                filesize += downloadLength;
                // More bytes than announced stops the write at once with 250/50013, before the
                // extra data reaches the file.
                if (filesize > contentLength) {
                    ErrorLogger.logError(LOG_TAG, "file size does not match!!");
                    closeFiles(null, fos);
                    connection.closeStreams();
                    return new ProgressState(250, 50013);
                }
                try {
                    // A write failure closes both sides and returns 220/20004.
                    fos.write(filedata, 0, downloadLength);
                } catch (IOException e) {
                    e.printStackTrace();
                    closeFiles(null, fos);
                    connection.closeStreams();
                    return new ProgressState(220, 20004);
                }
                if (category == FLAG_CONTENT) {
                    digest.update(filedata, 0, downloadLength);
                }
                // check cancel
                ProgressState result = closeAndCheckCancel((category == FLAG_CONTENT) ? null : tmpfile, null, null);
                if (result.status != 0) {
                    ErrorLogger.logInfo(LOG_TAG, "checkCancel");
                    closeFiles(null, fos);
                    connection.closeStreams();
                    return result;
                }
                // Progress is reported only for download types that shouldReportProgress accepts,
                // and only for the content, thumbnail and appendix kinds.
                if (shouldReportProgress(downloadType) &&
                        (category == FLAG_CONTENT ||
                        category == FLAG_THUMBNAIL ||
                        category == FLAG_APPENDIX)) {
                    long currentTime = new Date().getTime();
                    if (currentTime - updateFreq > 100 && progressListener != null) {
                        updateFreq = currentTime;
                        progressListener.onProgress(
                                downloadId, category, (int)(((filesize + storedSize) * 100) / (contentLength + storedSize)));
                    }
                }
            } catch (ServerException e) {
                // A ServerException from readBytes carries its own status; when it has none,
                // 270/70027 is returned. Both streams are closed first.
                ProgressState result = e.getResult();
                closeFiles(null, fos);
                connection.closeStreams();
                if (result == null) {
                    return new ProgressState(270, 70027);
                } else {
                    return result;
                }
            }
        }

        // The HTTP streams close before the file, so a failed network close is reported as
        // 130/30015 ahead of any file error.
        if (connection.closeStreams() == false) {
            return new ProgressState(130, 30015);
        }

        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new ProgressState(220, 20005);
        }

        // Only an exact byte count marks the cover DOWNLOADED; a short body returns 250/50013.
        if (contentLength == filesize) {
            if (!tmpPath.equals(finalPath)) {
                if (SyncUtils.renameFile(tmpPath, finalPath) == false) {
                    ErrorLogger.logVerbose(LOG_TAG, "Can't rename file from: "
                            + tmpPath + " to: " + finalPath);
                    return new ProgressState(270, 70011);
                }
            }
            updateTmpstate = updateTmpFileState(filename,
                    String.valueOf(downloadId), category, TmpFileState.DOWNLOADED);
            if (updateTmpstate == -2) {
                return new ProgressState(270, 70005);
            } else if (updateTmpstate == -1) {
                return new ProgressState(270, 70033);
            }
        } else {
            // do not delete this file, delete it only when pause, cancel, or
            // resume succeeds
            ErrorLogger.logError(LOG_TAG, "file size does not match!!");
            return new ProgressState(250, 50013);
        }
        return new ProgressState(0);
    }

    /**
     * Returns silently for a null or missing file. A failed delete is only logged, so callers
     * cannot tell it from success.
     */
    public static void deleteFile(File file) {
        if (file == null) {
            ErrorLogger.logInfo(LOG_TAG, "file == null");
            return;
        }
        if (file.exists() == false) {
            ErrorLogger.logInfo(LOG_TAG, "file not found.");
            return;
        }
        if (file.delete()) {
            ErrorLogger.logError(LOG_TAG, "delete:"+file.getAbsolutePath());
        } else {
            ErrorLogger.logInfo(LOG_TAG, "Error: Delete file failed.");
        }

    }

    /**
     * The target is deleted first only when the source exists, so a missing source never removes
     * the target. The result is that of renameTo, and null paths give false.
     */
    private boolean renameFileReplacing(String oldPath, String newPath) {
        if (oldPath == null || newPath == null) {
            ErrorLogger.logError(LOG_TAG, "setFilename: parameter == null.");
            return false;
        }
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        if (oldFile.exists() && newFile.exists()) {
            newFile.delete();
        }
        return oldFile.renameTo(newFile);
    }

    /**
     * Download types 3, 4 and 7 report progress; all other types download without callbacks.
     */
    private boolean shouldReportProgress(int downloadType) {
        switch (downloadType) {
        case 3:
        case 4:
        case 7:
            return true;
        default:
            return false;
        }
    }

    /**
     * Asks the MW provider for a rollback by inserting empty values at its "rollback" path, then
     * moves committed covers back to their temporary names. A provider failure returns before any
     * file is touched.
     */
    private ProgressState rollbackUpdate(DownloadRequest request) {
        ErrorLogger.logError(LOG_TAG, "Error: updateDb");
        Uri uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "rollback");
        ContentValues values = new ContentValues();
        try {
            resolver.insert(uri, values);
        } catch (SQLiteFullException ex) {
            ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + ex);
            return new ProgressState(120, 20002);
        } catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
            return new ProgressState(270, 70037);
        }
        ProgressState result = revertAllFiles(request.downloadId);
        if (result.status != 0) {
            ErrorLogger.logError(LOG_TAG, "renameAllFileForError failed.");
        }
        return result;
    }

    /**
     * Converts an ISO date-time string to the slash form, both in GMT, through DateFormat objects
     * shared from ServerConfig. Returns null for null, empty or unparseable input. DateFormat
     * instances are mutable, so each call sets their zone to GMT again before use.
     */
    public static String changeTimeDisplay(String target_date) {
        final java.text.DateFormat isoDateTimeFormat = ServerConfig.ISO_DATE_TIME_FORMAT;
        isoDateTimeFormat.setTimeZone(ServerConfig.GMT_ZONE);
        final java.text.DateFormat slashDateTimeFormat = ServerConfig.SLASH_DATE_TIME_FORMAT;
        slashDateTimeFormat.setTimeZone(ServerConfig.GMT_ZONE);
        if (target_date == null || "".equals(target_date)) {
            ErrorLogger.logError(LOG_TAG, "changeTimeDisplay: Date info is null.");
            return null;
        }
        ParsePosition pos = new ParsePosition(0);

        // Change from String to Date type.
        isoDateTimeFormat.setTimeZone(ServerConfig.GMT_ZONE);
        // parse with a ParsePosition returns null rather than throwing when the text does not
        // begin with a valid date.
        java.util.Date date = isoDateTimeFormat.parse(target_date, pos);
        if (date == null) {
            ErrorLogger.logInfo(LOG_TAG, "changeTimeDisplay: Date format is wrong. inDate = "
                    + target_date);
            return null;
        }

        // Change from Date to String type.
        slashDateTimeFormat.setTimeZone(ServerConfig.GMT_ZONE);
        return slashDateTimeFormat.format(date);
    }

    public String getSdcardPath(final String prefix, final String file) {
        return buildSdcardPath(prefix, file);
    }

    public void setProgressListener(ProgressListener li) {
        progressListener = li;
    }

    /**
     * Renames the content file named in CONTENT_PATH from one stage suffix to another and records
     * the new stage. With CONTENT_FILE_NAME "C1.x", CONTENT_PATH "C1.x.tmp1.part", srcExt
     * ".tmp1.part", dstExt ".tmp1" and toState DOWNLOADED, the file becomes "C1.x.tmp1" and that
     * path is stored. A missing name, or a path not ending in srcExt, gives 270/70005; a failed
     * rename gives 70011.
     */
    public ProgressState finalizeContents(DownloadRequest request, String srcExt, String dstExt,
            TmpFileState fromState, TmpFileState toState) {
        String contentsFileName = getCloudShelfField(request.downloadId,
                CloudShelfColumns.CONTENT_FILE_NAME);
        if (contentsFileName == null) {
            ErrorLogger.logError(LOG_TAG, "fail to get contents file name. download_id:"
                    + request.downloadId);
            return new ProgressState(270, 70005);
        }
        String savePath = getCloudShelfField(request.downloadId,
                CloudShelfColumns.CONTENT_PATH);
        if (savePath != null && savePath.substring(savePath.length()
                - srcExt.length()).equals(srcExt)) {
            String fullPath = SyncUtils.buildExternalPath("/SND/0001/contents/", savePath);
            String destPath = SyncUtils.changeExtension(fullPath, srcExt, dstExt);
            changeTimeDisplay(destPath);
            if (SyncUtils.renameFile(fullPath, destPath) == false) {
                ErrorLogger.logVerbose(LOG_TAG, "Can't rename file from: "
                        + fullPath + " to: " + destPath);
                return new ProgressState(270, 70011);
            }
            // The stored path is rebuilt from CONTENT_FILE_NAME and toState, not copied from
            // destPath, so toState must match dstExt.
            int res = updateTmpFileState(contentsFileName, String.valueOf(request.downloadId),
                    FLAG_CONTENT, toState);
            if (res == -2) {
                return new ProgressState(270, 70005);
            } else if (res == -1) {
                return new ProgressState(270, 70033);
            }
        } else {
            ErrorLogger.logError(LOG_TAG, "fail to get contents file name. download_id:"
                    + request.downloadId);
            return new ProgressState(270, 70005);
        }
        return new ProgressState(0);
    }

    /**
     * Cancels the request on the shared connection, the same call computePartialChecksum makes
     * when it sees a cancel.
     */
    public void cancelDownload() {
        ErrorLogger.logInfo(LOG_TAG, "cancel current connection");
        connection.cancel();
    }

    /**
     * Public read of one cloud shelf column for a download id. Returns null when the row is
     * missing or not unique.
     */
    public String getFieldValue(int download_id, String field) {
        return getCloudShelfField(download_id, field);
    }

    private String formatContentType(String contentType) {
        // Any type containing "text/plain" is reduced to exactly "text/plain", so the exact list
        // match in checkContentType can succeed. A null type passes through to its null check.
        if (contentType != null && contentType.contains("text/plain") == true) {
            ErrorLogger.logInfo(LOG_TAG, "formatContentType : contentType = " + contentType);
            return "text/plain";
        }
        
        return contentType;
    }

    /**
     * MessageDigest.digest() resets the instance, so a second call with no new input returns the
     * digest of empty data. Returns null until computePartialChecksum has run.
     */
    public byte[] getDigest() {
        if (digest == null) {
            return null;
        }
        return digest.digest();
    }

}
