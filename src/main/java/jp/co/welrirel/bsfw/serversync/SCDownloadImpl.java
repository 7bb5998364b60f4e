/*
 * Streams an HTTP response body from a ServerConnection into local files and reports the outcome
 * as a ServerResult, where status 0 means success. downloadToFile covers the app-private temporary
 * file and software update cases and writes through a FileOutputStream. writeFileInternal, reached
 * through writeFileWithDefaults, covers downloads to external storage and writes through a
 * RandomAccessFile that can resume an existing partial file. Both paths check MIME type, declared
 * length and free space before reading, and record file names in the provider's downloads table.
 * After each 2048-byte chunk they poll the cancel and pause checks, and where a separate temporary
 * name is used, it is renamed into place only once the byte count equals the declared length.
 * context, resolver and statusMonitor are used without null checks, so they must be set before a
 * transfer starts.
 */
package jp.co.welrirel.bsfw.serversync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;

import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.serversync.service.SCStatusMonitor;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import jp.co.welrirel.util.AppConstants;

import static jp.co.welrirel.bsfw.serversync.ContentDownloader.closeStreamAndFile;
import static jp.co.welrirel.bsfw.serversync.ContentDownloader.closeStreams;
import static jp.co.welrirel.bsfw.serversync.ContentDownloader.deleteFile;
import static jp.co.welrirel.bsfw.serversync.ContentDownloader.formatContentType;
import static jp.co.welrirel.bsfw.serversync.ContentDownloader.getFilename;
import static jp.co.welrirel.bsfw.serversync.ContentDownloader.getInternalAvailableBytes;
import static jp.co.welrirel.bsfw.serversync.ContentDownloader.getStorageAvailableBytes;
import static jp.co.welrirel.bsfw.serversync.ContentDownloader.isActiveState;
import static jp.co.welrirel.bsfw.serversync.ContentDownloader.updateFileStatus;

/**
 * Holds per-transfer state in instance fields, so one instance serves one transfer at a time.
 */
public class SCDownloadImpl {
    private static final String LOG_TAG = "SCDownload_impl";

    private static final String CONTENTS_TABLE = "contents";

    private static final String LIST_SEPARATOR = ",";

    private static final String CONTENTS_TABLES = CONTENTS_TABLE + LIST_SEPARATOR + "contentstag" + LIST_SEPARATOR
            + "tag";

    private static final String AUTHOR_COLUMNS2 = CONTENTS_TABLE + LIST_SEPARATOR + "contents_author" + LIST_SEPARATOR
            + "author";

    private static final String[] CONTENTS_SIZE_COLUMN = { ContentsColumns.SERIES_ID };

    /**
     * Flag values passed to downloadToFile and isAllowedContentType; isAllowedContentType maps
     * flag 2 to the document MIME list and flag 5 to the binary MIME list.
     */
    private static final int FLAG_CONTENT = 1;

    private static final int FLAG_TEMP_FILES = 2;

    private static final int FLAG_SOFTWARE = 5;

    /**
     * Fed with every written chunk when writeFileInternal runs with flag 0; it is not reset here,
     * so any reset is up to the caller.
     */
    private MessageDigest digest;

    public static enum DownloadState {
        DOWNLOADING, DOWNLOADED, APPENDING, APPENDED
    }

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private ContentRecord bookBuilder;

    private ServerConfig authManager;

    private Context context;

    private ContentResolver resolver;

    /**
     * Source of content type, content length and body bytes for both download paths; when it is
     * null, both paths return 270/70025 before touching any file.
     */
    private ServerConnection httpClient;

    /**
     * Queried by cancelStreams for the pause state during temporary-file downloads. Software and
     * content downloads use the SCStatusMonitor singleton instead, through closeAndCheckCancel.
     */
    private SCStatusMonitor statusMonitor;

    /**
     * Optional; every progress report is skipped while it is null.
     */
    private ProgressListener2 progressListener;

    /**
     * Downloads the current response for flag 2 (temporary file in the app's files directory) or
     * flag 5 (software update file). Validation and file setup come first, then a copy loop, then
     * a length check and a per-flag finishing step. Any other flag passes validation only if
     * isAllowedContentType accepts it. Such a flag opens no output, reads and discards the whole
     * body, and then returns 270/70008 from the final branch.
     */
    private ServerResult downloadToFile(int flag) {
        if (httpClient == null) {
            ErrorLogger.logVerbose(LOG_TAG, "Error: writeFile; mCM == null");
            return new ServerResult(270, 70025);
        }

        String mimeType = formatContentType(httpClient.getContentType());
        if (!isAllowedContentType(flag, mimeType)) {
            ErrorLogger.logError(LOG_TAG, "Error: writeFileForLocal: ContentType = " + mimeType);
            return new ServerResult(250, 50002);
        }

        // A negative value is rejected below with 50007. Unlike writeFileInternal, every negative
        // value is treated the same here.
        long contentLength = httpClient.getContentLength();

        ErrorLogger.logInfo(LOG_TAG, "contentLength = " + contentLength);
        if (contentLength < 0) {
            ErrorLogger.logError(LOG_TAG, "Server respond wrong content length");
            return new ServerResult(250, 50007);
        }

        // The 450,000,000-byte cap is checked twice: here against the declared length, and again
        // in the loop against the bytes actually received.
        if (AppConstants.getDefaultFlag() == 2 && flag == FLAG_SOFTWARE) {
            // Software updates must be under 450 MB
            if (contentLength >= 450000000L) {
                // over size
                ErrorLogger.logError(LOG_TAG, "LIMIT_Size_Over: Software");
                return new ServerResult(250, 50014);
            }
        }
        // Stays -1 for flag 2. The in-loop free-space check only runs for flag 5, so the -1 is
        // never compared there.
        long available = -1;
        if (flag == FLAG_SOFTWARE) {
            // For software, the declared length must be strictly less than the free internal
            // bytes. For example, 300,000,000 declared against 300,000,000 free is rejected with
            // 70200.
            available = getInternalAvailableBytes();
            if (contentLength >= available) {
                ErrorLogger.logError(LOG_TAG, "Software size is over Available rom area");
                return new ServerResult(250, 70200);
            }
        }

        File tempFile = null;
        String filename = null;
        String tmpPath = null;
        FileOutputStream fos = null;

        if (flag == FLAG_TEMP_FILES) {
            filename = getFilename(flag, mimeType, null);
            if (filename == null) {
                ErrorLogger.logVerbose(LOG_TAG, "filename == null");
                return new ServerResult(270, 70024);
            }

            // tempFile mirrors the stream opened by openFileOutput, so the error paths can delete
            // the partial file by path.
            tmpPath = context.getFilesDir().getAbsoluteFile() + "/" + filename;
            tempFile = new File(tmpPath);

            try {
                fos = context.openFileOutput(filename, Context.MODE_MULTI_PROCESS);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return new ServerResult(270, 20008);
            } catch (SecurityException e) {
                e.printStackTrace();
                return new ServerResult(270, 70003);
            }
        } else if (flag == FLAG_SOFTWARE) {
            filename = getFilename(flag, mimeType, null);
            if (filename == null) {
                ErrorLogger.logVerbose(LOG_TAG, "filename == null");
                return new ServerResult(270, 70024);
            }

            // The update is written under filename + ".tmp" and renamed to the final name only
            // after the full length has arrived. A half-written file therefore never takes the
            // final name.
            String updateTmpFilename = filename + ".tmp";
            tmpPath = ServerConfig.getUpdateRootDir() + updateTmpFilename;
            tempFile = new File(tmpPath);

            String dstFilePath = ServerConfig.getUpdateRootDir() + filename;
            File dstFile = new File(dstFilePath);

            // If the final update file already exists, the download is skipped and success is
            // returned. The response body is left unread.
            boolean isExist = dstFile.exists();
            if (isExist) {
                ErrorLogger.logInfo(LOG_TAG, "UPDATE FILE EXIST.");
                return new ServerResult(0);
            }

            // getParentFile returns null only for a path with no directory part. The temporary
            // file is then removed and 70024 returned.
            File dir = tempFile.getParentFile();
            if (dir == null) {
                deleteFile(tempFile);
                ErrorLogger.logVerbose(LOG_TAG, "dir == null");
                return new ServerResult(270, 70024);
            }
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    deleteFile(tempFile);
                    ErrorLogger.logError(LOG_TAG, "dir.mkdirs() == false.");
                    return new ServerResult(220, 20006);
                }
            }

            if (!tempFile.exists()) {
                try {
                    if (!tempFile.createNewFile()) {
                        deleteFile(tempFile);
                        ErrorLogger.logVerbose(LOG_TAG, "tmpfile.createNewFile() == false.");
                        return new ServerResult(270, 70035);
                    }
                } catch (IOException e) {
                    deleteFile(tempFile);
                    ErrorLogger.logVerbose(LOG_TAG,
                        "tmpfile.exists() == false. e = " + e.getMessage());
                    return new ServerResult(270, 70035);
                } catch (SecurityException e) {
                    ErrorLogger.logVerbose(LOG_TAG, "SecurityException: " + e.getMessage());
                    deleteFile(tempFile);
                    return new ServerResult(270, 70003);
                }
            }

            // Records the temporary name in the downloads row whose id is '0' before any data is
            // written. Exactly one row must change, or the temp file is deleted and 70005
            // returned.
            Uri list = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
            int count = 0;

            String where = DownloadColumns.COL_ID + " = '0'";

            ContentValues values = new ContentValues();
            SyncUtils.putEscapedString(values, DownloadColumns.COL_TMP_PATH, updateTmpFilename);
            try {
                count = resolver.update(list, values, where, null);
            } catch (Exception e) {
                ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                deleteFile(tempFile);
                return new ServerResult(270, 70037);
            }

            if (count != 1) {
                ErrorLogger.logVerbose(LOG_TAG, "update: count != 1");
                deleteFile(tempFile);
                return new ServerResult(270, 70005);
            }

            try {
                fos = new FileOutputStream(tempFile);
            } catch (FileNotFoundException e2) {
                e2.printStackTrace();
                deleteFile(tempFile);
                return new ServerResult(270, 20008);
            } catch (SecurityException e) {
                e.printStackTrace();
                deleteFile(tempFile);
                return new ServerResult(270, 70003);
            }
        }
        // A null stream and an IOException both end with 130/30013, after closing the output and
        // deleting the partial file.
        InputStream is = null;
        try {
            is = httpClient.getInputStream();
            if (is == null) {
                closeStreams(null, fos);
                deleteFile(tempFile);
                return new ServerResult(130, 30013);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            closeStreams(null, fos);
            deleteFile(tempFile);
            return new ServerResult(130, 30013);
        }

        // ret holds the byte count of the last read; -1 marks end of stream and leaves the loop
        // without being added to the total.
        int ret = 0;
        byte[] buff = new byte[2048];
        long downLoadSize = 0;
        long beforeTime = (new Date()).getTime();
        long afterTime = 0;
        while (ret != -1) {
            try {
                ret = is.read(buff);
            } catch (IOException e) {
                e.printStackTrace();
                closeStreams(is, fos);
                deleteFile(tempFile);
                return new ServerResult(130, 30014);
            }

            if (ret == -1) {
                break;
            }

            downLoadSize = downLoadSize + ret;

            // Same 450,000,000-byte cap as before the loop, checked on the running total so a body
            // longer than its declared length is still stopped.
            if (AppConstants.getDefaultFlag() == 2 && flag == FLAG_SOFTWARE) {
                // Software updates must be under 450 MB
                if (downLoadSize >= 450000000) {
                    // over size
                    ErrorLogger.logError(LOG_TAG, "LIMIT_Size_Over: Software");
                    closeStreams(is, fos);
                    deleteFile(tempFile);
                    return new ServerResult(250, 50014);
                }
            }
            // Stops once received bytes reach the free space measured before the download. Free
            // space is not re-read during the transfer.
            if (flag == FLAG_SOFTWARE && downLoadSize >= available) {
                ErrorLogger.logError(LOG_TAG, "LIMIT_Size_Over: Software");
                closeStreams(is, fos);
                deleteFile(tempFile);
                ErrorLogger.logError(LOG_TAG, "Software size is over Available rom area");
                return new ServerResult(250, 70200);
            }

            try {
                // fos is null only for flags other than 2 and 5; their bytes are read and dropped.
                if (fos != null) {
                    fos.write(buff, 0, ret);
                }
            } catch (IOException e) {
                e.printStackTrace();
                closeStreams(is, fos);
                deleteFile(tempFile);
                if (flag == FLAG_TEMP_FILES) {
                    return new ServerResult(270, 70038);
                }
                return new ServerResult(270, 70001);
            }

            // Flag 2 stops only on pause, through cancelStreams. Flag 5 stops on cancel-all or
            // syncing, through closeAndCheckCancel. Either check returns a nonzero status, which
            // is passed back after the streams are closed and the temp file deleted.
            if (flag == FLAG_TEMP_FILES) {
                ServerResult processResult = cancelStreams(is, fos);
                if (processResult.status != 0) {
                    closeStreams(is, fos);
                    deleteFile(tempFile);
                    return processResult;
                }
            } else if (flag == FLAG_SOFTWARE) {
                ServerResult processResult = closeAndCheckCancel(tempFile, is, fos);
                if (processResult.status != 0) {
                    ErrorLogger.logVerbose(LOG_TAG, "checkCancel: FLAG_Software");
                    closeStreams(is, fos);
                    deleteFile(tempFile);
                    return processResult;
                }
            }

            // Reports software progress at most once per 100 ms as a percentage of the declared
            // length. For example, 50,000,000 of 200,000,000 bytes reports 25. Id 0 matches the
            // downloads row used for software.
            if (flag == FLAG_SOFTWARE) {
                afterTime = (new Date()).getTime();
                if ((afterTime - beforeTime) > 100) {
                    if (progressListener != null) {
                        progressListener.onProgress(0, flag,
                                (int) ((downLoadSize * 100) / contentLength));
                    }
                    beforeTime = afterTime;
                }
            }
        }

        // The input is closed before the output is flushed, and each failure has its own code
        // (30015, 70002) so the caller can tell a network close error from a write flush error.
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            closeStreams(null, fos);
            deleteFile(tempFile);
            return new ServerResult(130, 30015);
        }

        try {
            if (fos != null) {
                fos.flush();
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            closeStreams(null, fos);
            deleteFile(tempFile);
            return new ServerResult(270, 70002);
        }

        // The declared and received lengths must match exactly; a short or long body deletes the
        // temp file and returns 50013.
        if (contentLength != downLoadSize) {
            ErrorLogger.logError(LOG_TAG, "file size does not match!!");
            deleteFile(tempFile);
            return new ServerResult(250, 50013);
        }

        // For flag 2, the body file is followed by a separate private file named MIMETYPE holding
        // the content type. A later reader can find the type there without the response.
        if (flag == FLAG_TEMP_FILES) {
            try {
                fos = context.openFileOutput("MIMETYPE", Context.MODE_MULTI_PROCESS);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return new ServerResult(270, 20008);
            } catch (SecurityException e) {
                e.printStackTrace();
                return new ServerResult(270, 70003);
            }

            String contentTypeToSave = formatContentType(mimeType);
            try {
                fos.write(contentTypeToSave.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    fos.close();
                } catch (IOException e2) {
                    // ignore
                }
                // flag is always 2 inside this branch, so only 70038 can be returned here.
                if (flag == FLAG_TEMP_FILES) {
                    return new ServerResult(270, 70038);
                }
                return new ServerResult(270, 70001);
            }

            try {
                fos.close();
            } catch (IOException e1) {
                // ignore
            }

            return new ServerResult(0);
        } else if (flag == FLAG_SOFTWARE) {
            // The final name is stored in row '0' before the rename. If the rename fails, the row
            // already names a file that does not yet exist, and 70011 is returned.
            Uri list = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
            String where = DownloadColumns.COL_ID + " = '0'";

            ContentValues values = new ContentValues();
            SyncUtils.putEscapedString(values, DownloadColumns.COL_FILE_NAME, filename);
            try {
                resolver.update(list, values, where, null);
            } catch (Exception e) {
                ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                return new ServerResult(270, 70037);
            }

            if (!SyncUtils.renameFile(tmpPath, ServerConfig.getUpdateRootDir() + filename)) {
                ErrorLogger.logInfo(LOG_TAG, "changeFilename fail.");
                return new ServerResult(270, 70011);
            }

            return new ServerResult(0);
        } else {
            ErrorLogger.logVerbose(LOG_TAG, "Not_Support_FLAG_Error");
            return new ServerResult(270, 70008);
        }
    }

    /**
     * Returns a cancel or pause result, after closing the given streams and
     * deleting the given file, when the status monitor asks to stop.
     */
    public static ServerResult closeAndCheckCancel(File outfile, InputStream is, FileOutputStream fos) {
        // Cancel-all takes priority over syncing. Both use progress code 80001 but different
        // statuses, 180 and 280.
        ServerResult processResult;
        if (SCStatusMonitor.getInstance().isCancelAll()) {
            processResult = new ServerResult(180, 80001);
        } else if (SCStatusMonitor.getInstance().isSyncing()) {
            processResult = new ServerResult(280, 80001);
        } else {
            // Nothing is closed or deleted when no stop is requested, so callers can poll this
            // after every chunk.
            return new ServerResult(0);
        }

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A close failure replaces the stop status with an I/O status. An output-stream
                // failure, checked second, wins over an input-stream failure.
                processResult.setStatusAndProgress(130, 30015);
            }
        }

        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                processResult.setStatusAndProgress(220, 20005);
            }
        }

        // Passing a null file keeps a partial download on disk, which writeFileInternal relies on
        // for flag 0 so it can resume later.
        if (outfile != null) {
            deleteFile(outfile);
        }

        return processResult;
    }

    /**
     * Starts a fresh download: the temporary file is truncated instead of appended to.
     */
    private ServerResult writeFileWithDefaults(int id, String urlStr,
                                               String destDir, int flag, int status) {
        return writeFileInternal(id, urlStr, destDir, flag, status, false);
    }

    /**
     * Returns false for a null type and for any flag without a case here. Flag 9 accepts any type
     * containing "text/xml", for example "text/xml; charset=UTF-8". All other listed flags need an
     * exact match in their ServerConfig list.
     */
    private boolean isAllowedContentType(int flag, String mimeType) {
        boolean result = true;
        if (mimeType == null) {
            ErrorLogger.logError(LOG_TAG, "contentType == null.");
            result = false;
        } else {
            List<String> mimeTypeList;
            switch (flag) {
                case 0:
                case 2:
                case 6:
                case 7:
                case 8:
                    mimeTypeList = ServerConfig.DOCUMENT_MIME_TYPES;
                    break;
                case 1:
                    mimeTypeList = ServerConfig.IMAGE_MIME_TYPES;
                    break;
                case 3:
                    mimeTypeList = ServerConfig.EMPTY_MIME_TYPES;
                    break;
                case 4:
                    mimeTypeList = ServerConfig.OCTET_MIME_TYPES;
                    break;
                case 5:
                    mimeTypeList = ServerConfig.BINARY_MIME_TYPES;
                    break;
                case 9:
                    result = mimeType.contains("text/xml");
                    return result;
                default:
                    ErrorLogger.logVerbose(LOG_TAG, "Error: checkContentType: Not Support FLAG.");
                    return false;
            }
            if (!mimeTypeList.contains(mimeType)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Downloads the current response into destDir on external storage for flags 0, 1, 3, 4, 5 and
     * 8. When appendFilename is true, it resumes by appending to an existing temporary file. The
     * download row for id is marked DOWNLOADING before the transfer and DOWNLOADED after the
     * length check and any rename succeed.
     */
    private ServerResult writeFileInternal(int id, String urlStr,
                                           String destDir, int flag,
                                           int status, boolean appendFilename) {
        // id 0 is allowed; urlStr may be null and is passed on to getFilename as is.
        if (id < 0 || destDir == null || flag < 0) {
            ErrorLogger.logVerbose(LOG_TAG, "writeFile; parameter == null");
            return new ServerResult(270, 70032);
        }

        if (httpClient == null) {
            ErrorLogger.logVerbose(LOG_TAG, "writeFile; mCM == null");
            return new ServerResult(270, 70025);
        }

        String mimeType = formatContentType(httpClient.getContentType());
        if (!isAllowedContentType(flag, mimeType)) {
            ErrorLogger.logError(LOG_TAG, "writeFile: ContentType = " + mimeType);
            return new ServerResult(250, 50002);
        }

        long contentLength = httpClient.getContentLength();
        ErrorLogger.logInfo(LOG_TAG, "contentLength = " + contentLength);
        // The connection signals three failures through negative lengths, mapped to 50007, 70027
        // and 50019. Any other value goes on to the checks below.
        if (contentLength == -1L) {
            ErrorLogger.logError(LOG_TAG, "Server respond wrong content length");
            return new ServerResult(250, 50007);
        }
        if (contentLength == -2L) {
            return new ServerResult(270, 70027);
        }
        if (contentLength == -3L) {
            return new ServerResult(250, 50019);
        }

        String filename = getFilename(flag, mimeType, urlStr);
        if (filename == null) {
            ErrorLogger.logVerbose(LOG_TAG, "filename == null");
            return new ServerResult(270, 70024);
        }

        ContentValues values = new ContentValues();
        String temporaryFileName = null;
        String fileName = null;
        // Flag 0 downloads into name.tmp1.part and is renamed to name.tmp1 at the end. Every other
        // supported flag writes directly to name.tmp, so its temp and final paths are equal and no
        // rename happens.
        if (flag == 0) {
            fileName = filename + ".tmp1";
            temporaryFileName = fileName + ".part";
            SyncUtils.putEscapedString(values, DownloadColumns.COL_TMP_PATH, temporaryFileName);
        } else if (flag == 8 || flag == 5) {
            fileName = filename + ".tmp";
            SyncUtils.putEscapedString(values, DownloadColumns.COL_TMP_PATH, fileName);
            temporaryFileName = fileName;
        } else if (flag == 1) {
            fileName = filename + ".tmp";
            SyncUtils.putEscapedString(values, DownloadColumns.COL_TMP_NAME1, fileName);
            temporaryFileName = fileName;
        } else if (flag == 4) {
            fileName = filename + ".tmp";
            SyncUtils.putEscapedString(values, DownloadColumns.COL_TMP_NAME4, fileName);
            temporaryFileName = fileName;
        } else if (flag == 3) {
            fileName = filename + ".tmp";
            SyncUtils.putEscapedString(values, DownloadColumns.COL_TMP_NAME3, fileName);
            temporaryFileName = fileName;
        } else {
            ErrorLogger.logVerbose(LOG_TAG, "Not_Support_FLAG_Error");
            return new ServerResult(270, 70008);
        }

        // destDir is joined to the storage root and then to the file name with no separator added,
        // so it must carry its own leading and trailing separators.
        String dirName = ExternalStorage.getExternalStorageDirectory().getPath() + destDir;
        String tmpfilePathName = dirName + temporaryFileName;
        String outfilePathName = dirName + fileName;
        RandomAccessFile outfile = null;

        File tmpfile = new File(tmpfilePathName);
        File dir = tmpfile.getParentFile();
        if (dir == null) {
            return new ServerResult(220, 20006);
        }
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                ErrorLogger.logError(LOG_TAG, "dir.mkdirs() == false.");
                return new ServerResult(220, 20006);
            }
        }

        if (!tmpfile.exists()) {
            try {
                if (!tmpfile.createNewFile()) {
                    ErrorLogger.logError(LOG_TAG, "tmpfile.createNewFile() == false.");
                    return new ServerResult(220, 20007);
                }
            } catch (IOException e) {
                ErrorLogger.logError(LOG_TAG, "tmpfile.exists() == false. :" + e.getMessage());
                return new ServerResult(220, 20007);
            } catch (SecurityException e) {
                ErrorLogger.logVerbose(LOG_TAG, " SecurityException: " + e.getMessage());
                return new ServerResult(270, 70003);
            }
        }

        try {
            outfile = new RandomAccessFile(tmpfile, "rw");
            // Appending seeks to the current end so new bytes follow the bytes already on disk.
            // Otherwise the file is truncated to zero, so stale data from an earlier attempt
            // cannot remain.
            if (appendFilename) {
                outfile.seek(outfile.length());
            } else {
                outfile.setLength(0);
            }
        } catch (FileNotFoundException e2) {
            return new ServerResult(220, 20008);
        } catch (SecurityException e) {
            return new ServerResult(270, 70003);
        } catch (IOException e1) {
            return new ServerResult(270, 70022);
        }

        // Requires the declared length plus a 10,000,000-byte margin to fit. For example,
        // 5,000,000 bytes declared with 14,000,000 free needs 15,000,000 and fails with 20002.
        long availableBytes = getStorageAvailableBytes();
        if (availableBytes == -1L) {
            return new ServerResult(120, 20001);
        }

        if (contentLength + 10000000L > availableBytes) {
            ErrorLogger.logError(LOG_TAG, "writeFile: Capacity_Shortage_Error");
            return new ServerResult(120, 20002);
        }

        // A negative count means the directory could not be listed and gives 70033. 65,000 or more
        // files is treated as a capacity shortage, like low free space.
        int fileExistsFlag = SCCountFiles.countFiles(dirName);
        if (fileExistsFlag >= 65000) {
            ErrorLogger.logError(LOG_TAG, "writeFile: files.length > LIMIT_NUM_OF_FILE");
            return new ServerResult(120, 20002);
        } else if (fileExistsFlag < 0) {
            ErrorLogger.logVerbose(LOG_TAG, "Error: writeFile; wrong path:" + dirName);
            return new ServerResult(270, 70033);
        }

        // Marks the row DOWNLOADING before any bytes are fetched. The -2 and -1 results map to
        // 70005 and 70033.
        int result = updateFileStatus(resolver, filename, String.valueOf(id), flag,
                ContentDownloader.DownloadState.DOWNLOADING);
        if (result == -2) {
            return new ServerResult(270, 70005);
        } else if (result == -1) {
            return new ServerResult(270, 70033);
        }

        int count = 0;
        Uri list = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");

        // id comes in as an int and is quoted as a string literal to match the id column. The
        // update must touch exactly one row.
        String where = DownloadColumns.COL_ID + " = '" + id + "'";

        ContentValues fildValues = new ContentValues();
        if (flag == 0 || flag == 8 || flag == 5) {
            SyncUtils.putEscapedString(fildValues, DownloadColumns.COL_FILE_NAME, filename);
        } else if (flag == 1) {
            SyncUtils.putEscapedString(fildValues, DownloadColumns.COL_FILE_NAME1, filename);
        } else if (flag == 4) {
            SyncUtils.putEscapedString(fildValues, DownloadColumns.COL_FILE_NAME4, filename);
        } else if (flag == 3) {
            SyncUtils.putEscapedString(fildValues, DownloadColumns.COL_FILE_NAME3, filename);
        } else {
            ErrorLogger.logVerbose(LOG_TAG, "Not_Support_FLAG_Error");
            return new ServerResult(270, 70008);
        }
        try {
            count = resolver.update(list, fildValues, where, null);
        } catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
            return new ServerResult(270, 70037);
        }

        if (count != 1) {
            ErrorLogger.logVerbose(LOG_TAG, "update: count != 1");
            return new ServerResult(270, 70005);
        }

        ServerResult processResult;

        // On an open failure, outfile is closed here, since it was opened above and the transfer
        // never starts.
        if (!httpClient.open()) {
            closeStreamAndFile(null, outfile);
            return new ServerResult(130, 30013);
        }

        int ret = 0;
        byte[] buff = new byte[2048];
        // remain is the length already on disk when resuming, so progress counts earlier bytes.
        // When not appending, it stays 0.
        long remain = 0;
        if (appendFilename) {
            remain = tmpfile.length();
        }
        long downLoadSize = 0;
        long beforeTime = (new Date()).getTime();
        long afterTime = 0;
        while (ret != -1) {
            try {
                // readChunk also receives the temp path. At end of stream, one more cancel check
                // runs before leaving the loop, so a stop requested during the last read is still
                // honoured.
                if ((ret = httpClient.readChunk(buff, 2048, tmpfilePathName)) == -1) {
                    if (flag == 0) {
                        processResult = closeAndCheckCancel(null, null, null);
                    } else {
                        processResult = closeAndCheckCancel(tmpfile, null, null);
                    }

                    if (processResult.status != 0) {
                        ErrorLogger.logInfo(LOG_TAG, "checkCancel");
                        closeStreamAndFile(null, outfile);
                        httpClient.finish();
                        return processResult;
                    }

                    break;
                }
            } catch (ResultException ex) {
                ServerResult result2 = ex.getResult();
                closeStreamAndFile(null, outfile);
                httpClient.finish();
                if (result2 == null) {
                    result2 = new ServerResult(270, 70027);
                }
                return result2;
            }

            downLoadSize = downLoadSize + ret;
            // Stops as soon as more bytes arrive than declared, without waiting for the end of the
            // stream.
            if (downLoadSize > contentLength) {
                ErrorLogger.logError(LOG_TAG, "file size does not match!!");
                closeStreamAndFile(null, outfile);
                httpClient.finish();
                return new ServerResult(250, 50013);
            }

            try {
                outfile.write(buff, 0, ret);
            } catch (IOException e) {
                e.printStackTrace();
                closeStreamAndFile(null, outfile);
                httpClient.finish();
                return new ServerResult(220, 20004);
            }

            // Only flag 0 bytes are hashed, and only after they were written, so the digest covers
            // exactly the bytes in the file.
            if (flag == 0) {
                digest.update(buff, 0, ret);
            }

            // Flag 0 keeps its .part file on cancel so it can be resumed. Other flags have their
            // temp file deleted by closeAndCheckCancel.
            if (flag == 0) {
                processResult = closeAndCheckCancel(null, null, null);
            } else {
                processResult = closeAndCheckCancel(tmpfile, null, null);
            }

            if (processResult.status != 0) {
                ErrorLogger.logInfo(LOG_TAG, "checkCancel");
                closeStreamAndFile(null, outfile);
                httpClient.finish();
                return processResult;
            }

            // Progress is reported only for flags 0, 1 and 4 while isActiveState(status) holds.
            // The percentage includes earlier bytes: with remain 40, contentLength 60 and 10
            // received, it is 50*100/100 = 50.
            if (isActiveState(status) && (flag == 0 || flag == 1 || flag == 4)) {
                // Report progress at most every 100 ms
                afterTime = (new Date()).getTime();
                if ((afterTime - beforeTime) > 100) {
                    if (progressListener != null) {
                        progressListener.onProgress(id, flag, (int) (((downLoadSize + remain) * 100) / (contentLength + remain)));
                    }
                    beforeTime = afterTime;
                }
            }
        }

        // finish ends the connection before the file is closed; a false result gives 130/30015.
        if (!httpClient.finish()) {
            return new ServerResult(130, 30015);
        }

        try {
            outfile.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new ServerResult(220, 20005);
        }

        // Only a match with the declared length leads to the rename and the DOWNLOADED update; a
        // short body returns 50013.
        if (contentLength != downLoadSize) {
            ErrorLogger.logError(LOG_TAG, "file size does not match!!");
            return new ServerResult(250, 50013);
        }

        // True only for flag 0, where the .part file becomes the .tmp1 file.
        if (!tmpfilePathName.equals(outfilePathName)) {
            boolean statusA = SyncUtils.renameFile(tmpfilePathName, outfilePathName);
            if (!statusA) {
                ErrorLogger.logVerbose(LOG_TAG, "Can't rename file from: " + tmpfilePathName + " to: " + outfilePathName);
                return new ServerResult(270, 70011);
            }
        }

        // The row is marked DOWNLOADED only after the file is complete under its final name.
        result = updateFileStatus(resolver, filename, String.valueOf(id), flag,
                ContentDownloader.DownloadState.DOWNLOADED);
        if (result == -2) {
            return new ServerResult(270, 70005);
        } else if (result == -1) {
            return new ServerResult(270, 70033);
        }

        return new ServerResult(0);
    }

    /**
     * Handles pause for temporary-file downloads. When statusMonitor reports a pause, it closes
     * both streams and returns 280/80001; otherwise it returns status 0 and leaves the streams
     * open. If closing the input fails, it still closes the output and returns 30015. If only the
     * output close fails, it returns 70002.
     */
    private ServerResult cancelStreams(final InputStream is, final FileOutputStream fos) {
        if (statusMonitor.isPaused()) {
            try {
                is.close();
            } catch (IOException e) {
                closeStreams(null, fos);
                e.printStackTrace();
                return new ServerResult(130, 30015);
            }

            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return new ServerResult(270, 70002);
            }

            return new ServerResult(280, 80001);
        }
        return new ServerResult(0);
    }
}
