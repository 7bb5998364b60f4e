/*
 * Robolectric tests of the content catalogue, used through its content provider at
 * ContentProviderUtils.APP_URI and through helpers such as ContentQueries, ContentSyncDb,
 * ContentTagSyncDb and AuthorLoader. Each test first makes external storage mounted with free
 * space. It then inserts rows with addBook, addAuthor and makeSecret, and checks what later reads
 * return. The tests cover lookup, path updates, tagging under tag "0", secret books hidden unless
 * secret mode is on, removal, a rolled-back insert, and an expired rental that is kept.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.ContentRecord;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.ContentSyncDb;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.ContentTagRecord;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.ContentTagSyncDb;
import jp.co.welrirel.bsfw.cmc.provider.AuthorTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsAuthorTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.ContentsTagTable;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;

/** The content catalogue (books.db) through its provider, as the shelf and the downloads use it. */
@RunWith(RobolectricTestRunner.class)
public class ContentCatalogueTest {

    private Context context;
    private ContentResolver resolver;
    /**
     * Table Uri used both for inserting books and, through ContentQueries, for reading them.
     */
    private final Uri contents = Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents");

    /**
     * Runs before each test: marks external storage mounted and registers 100000 blocks with 50000
     * free and available, so storage checks in the code under test see a mounted card with space.
     */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /** As a finished download registers a book. */
    private void addBook(String id, String title, String expireDate) {
        // Text values go in wrapped in single quotes, yet getTitle and getFilePath later return
        // them without quotes. expireDate must already be quoted by the caller, as the rental test
        // does.
        ContentValues cv = new ContentValues();
        cv.put(ContentsColumns.CONTENTS_ID, "'" + id + "'");
        cv.put(ContentsColumns.TITLE, "'" + title + "'");
        cv.put(ContentsColumns.FILE_PATH, "'/sdcard/SND/0001/contents/" + id + ".book'");
        cv.put(ContentsColumns.CONTENTS_TYPE, 1);
        if (expireDate != null) {
            cv.put(ContentsColumns.EXPIRE_DATE, expireDate);
        }
        // Insert must return a Uri; null would mean the provider refused the row.
        assertNotNull(resolver.insert(contents, cv));
    }

    /** As the catalogue holds a book's author: the author row and its link to the book. */
    private void addAuthor(String bookId, String id, String name) {
        // Two inserts: the author row, then the contents_author row that links it to the book,
        // both with quoted ids.
        ContentValues author = new ContentValues();
        author.put(AuthorTable.AUTHOR_ID_COLUMN, "'" + id + "'");
        author.put(AuthorTable.AUTHOR_COLUMN, "'" + name + "'");
        author.put(AuthorTable.AUTHOR_KANA_COLUMN, "'" + name + "'");
        assertNotNull(resolver.insert(Uri.withAppendedPath(ContentProviderUtils.APP_URI, "author"), author));
        ContentValues link = new ContentValues();
        link.put(ContentsAuthorTable.COLUMN_CONTENTS_ID, "'" + bookId + "'");
        link.put(ContentsAuthorTable.COLUMN_AUTHOR_ID, "'" + id + "'");
        assertNotNull(resolver.insert(Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents_author"), link));
    }

    /** As the book menu makes a book secret (tag -1). */
    private void makeSecret(String id) {
        // addTags returns 0 here for a successful add of tag "-1" to the book.
        assertEquals(0, ContentTagSyncDb.addTags(context,
                new ContentTagRecord[] { new ContentTagRecord(id, "-1", 0, null, null) }));
    }

    /**
     * Null-tolerant linear search of a listByTag result for one content id.
     */
    private boolean listed(ContentItem[] items, String id) {
        if (items != null) {
            for (ContentItem item : items) {
                if (id.equals(item.getContentId())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void addedBookIsFoundTaggedAndDeleted() {
        addBook("b1", "First", null);
        ContentItem book = ContentQueries.getContent(context, "b1");
        assertEquals("First", book.getTitle());
        assertEquals("/sdcard/SND/0001/contents/b1.book", book.getFilePath());

        // ContentSyncDb reports 0 after pointing b1 at a new file path; the next line reads the
        // new path back.
        assertEquals(0, ContentSyncDb.updateContents(context, new ContentRecord[] {
                new ContentRecord("b1", "/sdcard/SND/0001/contents/b1v2.book", "2024/01/01 00:00:00") }));
        assertEquals("/sdcard/SND/0001/contents/b1v2.book", ContentQueries.getContent(context, "b1").getFilePath());

        // updateContentTag puts the book under tag "0", so listByTag "0" then lists it, and
        // deleteTagOf takes it out again.
        assertTrue(ContentQueries.updateContentTag(context, book));
        assertTrue(listed(ContentQueries.listByTag(context, "0"), "b1"));
        assertTrue(ContentQueries.deleteTagOf(context, book));
        assertFalse(listed(ContentQueries.listByTag(context, "0"), "b1"));

        // After removeContent with a null second argument, getContent still returns an item but
        // with a null file path.
        assertTrue(ContentQueries.removeContent(context, "b1", null));
        assertNull(ContentQueries.getContent(context, "b1").getFilePath());
    }

    /** A favourite taken away stays hidden from an app-side query whose selection is an OR. */
    @Test
    public void removedFavouriteStaysHiddenFromAnOrQuery() {
        addBook("f1", "Kept", null);
        addBook("f2", "Removed", null);
        assertTrue(ContentQueries.updateContentTag(context, ContentQueries.getContent(context, "f1")));
        ContentItem removed = ContentQueries.getContent(context, "f2");
        // f2 is tagged, then its tag deleted, so only f1 keeps a contentstag row.
        assertTrue(ContentQueries.updateContentTag(context, removed));
        assertTrue(ContentQueries.deleteTagOf(context, removed));

        String id = ContentsTagTable.COLUMN_CONTENTS_ID;
        // Raw provider query on contentstag with an OR selection naming both books; exactly one
        // row, f1, must come back.
        Cursor tags = resolver.query(Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contentstag"),
                new String[] {id}, id + "='f2' OR " + id + "='f1'", null, null);
        assertEquals(1, tags.getCount());
        tags.close();
    }

    @Test
    public void secretBookIsHiddenUntilSecretModeIsOn() {
        addBook("s1", "Secret", null);
        ContentItem book = ContentQueries.getContent(context, "s1");
        assertTrue(ContentQueries.updateContentTag(context, book));
        // Tag "-1" is added on top of tag "0"; with secret mode off, listByTag "0" must leave s1
        // out.
        makeSecret("s1");
        assertFalse(listed(ContentQueries.listByTag(context, "0"), "s1"));

        // Turning secret mode on through FontSettings is enough for the same query to list s1.
        new FontSettings(context).setSecretMode(true);
        assertTrue(listed(ContentQueries.listByTag(context, "0"), "s1"));
    }

    @Test
    public void rolledBackInsertLeavesNoBook() {
        // Inserting empty values at the transaction and rollback Uris brackets the book insert, so
        // the rollback discards it and getContent returns null.
        resolver.insert(Uri.withAppendedPath(ContentProviderUtils.APP_URI, "transaction"), new ContentValues());
        addBook("t1", "Rolled back", null);
        resolver.insert(Uri.withAppendedPath(ContentProviderUtils.APP_URI, "rollback"), new ContentValues());
        assertNull(ContentQueries.getContent(context, "t1"));
    }

    @Test
    public void expiredRentalStaysWhileServerTimeIsNotVerified() {
        // Expire date passed already quoted, long in the past.
        addBook("r1", "Rental", "'2000/01/01 00:00:00'");
        // With nothing in this test marking server time as verified, cleanExpiredContents removes
        // nothing (0) and the book is still found.
        assertEquals(0, ContentQueries.cleanExpiredContents(context));
        assertNotNull(ContentQueries.getContent(context, "r1"));
    }

    @Test
    public void theAuthorListNamesEachAuthorOfABookOutsideSecretMode() {
        addBook("b1", "First", null);
        addAuthor("b1", "a1", "Soseki");
        addBook("s1", "Secret", null);
        addAuthor("s1", "a2", "Ogai");
        // s1, and through it its author a2, is secret, and secret mode is never turned on here.
        makeSecret("s1");

        Author[] authors = AuthorLoader.getAuthors(context);
        // Only a1 is listed, since a2's only book is secret.
        assertEquals(1, authors.length);
        assertEquals("a1: Soseki", authors[0].getId() + ": " + authors[0].getName());
    }
}
