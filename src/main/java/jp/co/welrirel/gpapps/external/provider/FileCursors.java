package jp.co.welrirel.gpapps.external.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import app.lea.ProviderException;
import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds cursors over archive entries and files. Each cursor starts with a status row.
 */
public class FileCursors {

    /**
     * Lists the entries under the given paths together with their sizes.
     *
     * @param projection
     *            the column names.
     * @param paths
     *            the directories.
     * @param archive
     *            used to query the files in the directories.
     * @param context
     *            used to throw exceptions, if needed.
     */
    public static Cursor queryFileList(String[] projection, String[] paths, BvaArchive archive,
            Context context) throws ProviderException {

        // The first row is always the status row, and entry rows follow it.
        final MatrixCursor cursor = new MatrixCursor(projection);
        // One buffer is reused for every row, so addRow must copy its values before the buffer is
        // overwritten.
        final Object[] buffer = new Object[] { 0, "" };
        cursor.addRow(buffer);

        for (int offset = 0; offset < paths.length; ++offset) {

            final ArrayList<String> files = archive.listEntries(paths[offset]);

            if (files != null) {

                for (String file : files) {
                    buffer[0] = file;
                    int fileLength = archive.getEntrySize(file);
                    // Negative sizes are stored as 0, so an unreadable entry still appears in the
                    // list.
                    buffer[1] = (long) (fileLength < 0 ? 0 : fileLength);

                    cursor.addRow(buffer);
                }
            }
        }

        // only the status row was added and the archive reports an error
        if (cursor.getCount() == 1 && archive.getFlags() != 0) {
            // The cursor is closed before checkResult throws, since it is never returned on that
            // path.
            cursor.close();
            CursorErrors.checkResult(context, archive);
        }

        return cursor;
    }

    /**
     * Builds a cursor for reading a file length.
     *
     * @param projection
     *            the column names.
     * @param bvaPath
     *            the path of the file.
     */
    public static Cursor fileLengthCursor(String[] projection, String bvaPath) {

        final MatrixCursor cursor = new MatrixCursor(projection);
        final Object[] buffer = new Object[] { 0, "" };
        cursor.addRow(buffer);

        final File file = new File(bvaPath);

        buffer[0] = bvaPath;
        // File.length() returns 0 for a missing file, so no error is raised here.
        buffer[1] = file.length();
        cursor.addRow(buffer);

        return cursor;
    }

    /**
     * Builds a cursor for reading bytes of a file.
     *
     * @param projection
     *            the column names.
     * @param simPos
     *            the position to read from.
     * @param simSize
     *            the number of bytes to read.
     * @param bvaPath
     *            the entry in the archive.
     * @param data
     *            to hold the bytes read.
     * @param api
     *            to delegate the read operation.
     * @param context
     *            of the operation.
     */
    public static Cursor readBytesCursor(String[] projection, long simPos, long simSize,
            String bvaPath, byte[] data, BvaArchive api, Context context)
            throws ProviderException {
        final Object[] buffer = new Object[] { 0, "" };

        if (bvaPath == null) {
            return CursorErrors.createErrorCursor(context, projection);
        }

        // Position and size are narrowed to int, so values above Integer.MAX_VALUE wrap.
        final int length = api.readBytes(bvaPath, (int) simPos, (int) simSize, data);

        // checkResult only throws when the flags are nonzero; with zero flags a negative length is
        // still returned in the row.
        if (length < 0) {
            CursorErrors.checkResult(context, api);
        }

        final MatrixCursor cursor = new MatrixCursor(projection);
        buffer[0] = 0;
        buffer[1] = "";
        cursor.addRow(buffer);

        buffer[0] = (long) length;
        // The second column holds a copy of the caller's array, so a later read into that array
        // does not change a row already returned.
        buffer[1] = data.clone();
        cursor.addRow(buffer);

        return cursor;
    }

    /**
     * Builds a cursor holding the size of an archive entry.
     *
     * @param projection
     *            the column names.
     * @param bvaArchivePath
     *            not used.
     * @param bvaEntryPath
     *            the entry in the archive.
     * @param archive
     *            used for querying the size.
     * @param context
     *            where the cursor will be processed.
     */
    public static Cursor fileIdCursor(String[] projection, String bvaArchivePath, String bvaEntryPath,
            BvaArchive archive, Context context) throws ProviderException {

        if (bvaEntryPath == null) {
            return CursorErrors.createErrorCursor(context, projection);
        }

        final int fileLength = archive.getEntrySize(bvaEntryPath);
        if (fileLength < 0) {
            // Any negative size is mapped through the default case of throwForCode.
            CursorErrors.throwForCode(context, -127);
        }

        final Object[] buffer = new Object[] { 0, "" };
        final MatrixCursor cursor = new MatrixCursor(projection);
        buffer[0] = 0;
        buffer[1] = "";
        cursor.addRow(buffer);

        buffer[0] = (long) fileLength;
        // The second column is fixed at 0 for this cursor.
        buffer[1] = (long) 0;
        cursor.addRow(buffer);

        return cursor;
    }
}
