/*
 * Runs the sync provider under Robolectric and goes through the app's ContentResolver, writing
 * rows with the SyncUtils helpers as the download and sync code do. The tests check four things: a
 * stored value reads back without the quotes the helper adds; the reset update changes one row and
 * leaves its content id alone; a cloud shelf row can be found from its content id and then from
 * its download id; and a row inserted between the transaction and rollback inserts is gone
 * afterwards. Every where clause is built by hand with the value in single quotes.
 */
package jp.co.welrirel.bsfw.serversync.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.bsfw.serversync.SyncUtils;

/** The sync provider's downloads and cloud shelf tables, as the download and sync code write them. */
@RunWith(RobolectricTestRunner.class)
public class SCProviderImplTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private final Uri downloads = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
    private final Uri cloudShelf = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");

    /**
     * Fails the test unless the query returns exactly one row, then returns that row's only column
     * as a string. The finally block closes the cursor even when an assertion throws.
     */
    private String queryOne(Uri table, String column, String where) {
        Cursor cursor = resolver.query(table, new String[] {column}, where, null, null);
        assertNotNull(cursor);
        try {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void downloadRowIsStoredUnquotedAndClearedByTheResetColumns() {
        ContentValues values = new ContentValues();
        SyncUtils.putEscapedString(values, DownloadColumns.CONTENTS_ID, "book-1");
        SyncUtils.putEscapedString(values, DownloadColumns.CONTENTS_URL, "https://127.0.0.1/contents/book-1");
        SyncUtils.putIntValue(values, DownloadColumns.STATUS, 1);
        Uri row = resolver.insert(downloads, values);
        assertNotNull(row);
        // The new row's id is the last path segment of the URI that insert returns, so this clause
        // matches only the row just written.
        String where = DownloadColumns.ID_COLUMN + "='" + row.getLastPathSegment() + "'";

        // the quotes that putEscapedString adds are taken off
        assertEquals("book-1", queryOne(downloads, DownloadColumns.CONTENTS_ID, where));

        // every column the download code resets is a column of the table
        assertEquals(1, resolver.update(downloads, SyncUtils.createNullContentValues(), where, null));
        assertNull(queryOne(downloads, DownloadColumns.CONTENT_URL, where));
        assertEquals("book-1", queryOne(downloads, DownloadColumns.CONTENTS_ID, where));
    }

    @Test
    public void cloudShelfRowIsFoundByItsContentsId() {
        ContentValues values = new ContentValues();
        SyncUtils.putEscapedString(values, CloudShelfColumns.CONTENTS_ID, "shelf-1");
        SyncUtils.putIntValue(values, CloudShelfColumns.ACTION, 7);
        assertNotNull(resolver.insert(cloudShelf, values));

        // The download id comes back as a string and goes into the next clause, so the lookup runs
        // from content id to download id to action; the int 7 is read back as "7" through
        // getString.
        String id = queryOne(cloudShelf, CloudShelfColumns.DOWNLOAD_ID,
                CloudShelfColumns.CONTENTS_ID + "='shelf-1'");
        assertEquals("7", queryOne(cloudShelf, CloudShelfColumns.ACTION, CloudShelfColumns.DOWNLOAD_ID + "='" + id + "'"));
    }

    @Test
    public void rolledBackInsertLeavesNoRow() {
        // Inserting into the transaction path with null values is expected to open a transaction,
        // and the rollback insert to discard the row inserted in between.
        resolver.insert(Uri.withAppendedPath(ProviderContract.CONTENT_URI, ProviderContract.PATH_TRANSACTION), null);
        ContentValues values = new ContentValues();
        SyncUtils.putEscapedString(values, DownloadColumns.CONTENTS_ID, "gone");
        resolver.insert(downloads, values);
        resolver.insert(Uri.withAppendedPath(ProviderContract.CONTENT_URI, ProviderContract.PATH_ROLLBACK), null);

        // A null projection selects every column; only the row count is checked.
        Cursor cursor = resolver.query(downloads, null, DownloadColumns.CONTENTS_ID + "='gone'", null, null);
        assertTrue(cursor != null && cursor.getCount() == 0);
        cursor.close();
    }
}
