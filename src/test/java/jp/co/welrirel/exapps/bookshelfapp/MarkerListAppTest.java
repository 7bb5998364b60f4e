/*
 * Books are registered through the app's content provider and markers through BookmarkDao, then
 * MarkerListApp is started in "MarkerList" mode for one book. list() waits until the adapter
 * reaches an expected row count. A spacer row at each end makes that count the number of markers
 * plus two, and puts the first marker at position 1. The second test deletes a marker through the
 * option menu and its confirmation dialog, then reads BookmarkDao back to see what was stored.
 */
package jp.co.welrirel.exapps.bookshelfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.exapps.view.wrapper.BookOpening;
import jp.co.welrirel.uiparts.optionmenu.OptionMenu;
import jp.co.welrirel.util.R;
import jp.co.welrirel.util.Screens;

/** The marker list of one book (MarkerListApp in its marker list mode). */
@RunWith(RobolectricTestRunner.class)
public class MarkerListAppTest {

    private Context context;

    @Before
    public void mountStorage() {
        // This runs before every test: external storage is reported as mounted and StatFs has
        // block figures registered for it, so the app's storage checks find a usable card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        context = RuntimeEnvironment.getApplication();
    }

    /** As a finished download registers a book. */
    private void addBook(String id, String title) {
        ContentValues cv = new ContentValues();
        // Each value goes in wrapped in single quotes, so id m1 is put as 'm1'.
        cv.put(ContentsColumns.CONTENTS_ID, "'" + id + "'");
        cv.put(ContentsColumns.TITLE, "'" + title + "'");
        cv.put(ContentsColumns.FILE_PATH, "'/sdcard/SND/0001/contents/" + id + ".book'");
        cv.put(ContentsColumns.CONTENTS_TYPE, 1);
        // ContentResolver.insert returns null when no row was created, so a refused registration
        // fails here rather than as an empty list later.
        assertNotNull(context.getContentResolver().insert(
                Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents"), cv));
    }

    /** As the viewer stores a marker on a page. */
    private static InfoEntry marker(String contentsId, int page, int start, int end) {
        // The page number becomes the entry's order: the markers made with pages 3 and 7 report
        // getOrder() 3 and 7 in the test below.
        return new InfoEntry(contentsId, 1, 0, page, 0, start, end, 1, "pos-" + page, null, String.valueOf(page));
    }

    /** Runs the main looper (and the load task) until the list shows the given number of rows. */
    public static ListView list(MarkerListApp screen, int rows) throws InterruptedException {
        // This stays null if no BookshelfListView is ever found; the method then returns null, and
        // the caller fails on its first use.
        ListView list = null;
        // The loop runs up to 250 rounds of 100 ms looper time plus a 20 ms sleep. It stops early
        // once the adapter holds exactly rows items. Otherwise it returns the last list it found,
        // so the caller's own count assert reports the mismatch.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The view is looked up again on every round because the screen may set its content
            // view only after its load has finished.
            list = Screens.find(screen.getWindow().getDecorView(), BookshelfListView.class);
            ListAdapter adapter = list == null ? null : list.getAdapter();
            if (adapter != null && adapter.getCount() == rows) {
                break;
            }
            Thread.sleep(20);
        }
        return list;
    }

    /** A bookmark the viewer stored (kind 3, its color index 2 as its limit) is named by its number. */
    @Test
    public void aBookmarksRowNamesTheBookmarkByItsColor() throws Exception {
        addBook("m1", "Marked");
        assertTrue(BookmarkDao.upsert(context, new InfoEntry("m1", 3, 0, 0, 0, 0, 0, 2, "&5", null, "5%")));
        MarkerListApp screen = BookOpening.start(MarkerListApp.class, new Intent(context, MarkerListApp.class)
                .putExtra("Mode", "MarkerList").putExtra("ID", "m1").putExtra("MarkerID", "")).get();
        // Three rows are expected: top spacer, the one bookmark, bottom spacer.
        ListView list = list(screen, 3);
        // With a null convertView, getView builds a fresh row, whether or not the list has laid
        // out any children.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Bookmark 3", ((TextView) row.findViewById(R.id.info_line1)).getText().toString());
    }

    @Test
    public void listsTheBooksMarkersAndDeletesOne() throws Exception {
        addBook("m1", "Marked");
        addBook("m2", "Other");
        assertTrue(BookmarkDao.insertNew(context, marker("m1", 3, 10, 20)));
        assertTrue(BookmarkDao.insertNew(context, marker("m1", 7, 30, 40)));
        // This marker belongs to the other book and must survive the delete below.
        assertTrue(BookmarkDao.insertNew(context, marker("m2", 1, 0, 5)));

        Intent intent = new Intent(context, MarkerListApp.class);
        intent.putExtra("Mode", "MarkerList");
        intent.putExtra("ID", "m1");
        intent.putExtra("MarkerID", "");
        intent.putExtra("FromBookShelf", true);
        MarkerListApp screen = BookOpening.start(MarkerListApp.class, intent).get();
        // The list holds the book's two markers between its two spacer rows.
        ListView list = list(screen, 4);
        assertEquals(4, list.getAdapter().getCount());
        // Position 1 holds the lower-ordered of m1's two markers (order 3), so that is the one the
        // menu deletes.
        assertEquals(3, ((InfoEntry) list.getAdapter().getItem(1)).getOrder());

        // The first marker is selected, its menu's delete item is chosen and confirmed.
        View row = list.getAdapter().getView(1, null, list);
        // The listener is called directly, so the screen records this row as selected, and the
        // menu then acts on that row.
        list.getOnItemSelectedListener().onItemSelected(list, row, 1, 1);
        // The MENU key-up opens the screen's option menu, which fills bookmarkOptionMenu; the
        // reflection below reads that field.
        screen.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Field menu = MarkerListApp.class.getDeclaredField("bookmarkOptionMenu");
        menu.setAccessible(true);
        ((OptionMenu) menu.get(screen)).findItem(3).view.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two seconds of looper time let the work posted by the confirmation run before the
        // database is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        InfoEntry[] left = BookmarkDao.listContents(context, "m1", 0);
        assertEquals(1, left.length);
        // Only the order-7 marker is left, which proves that the selected row, not just any one,
        // was removed.
        assertEquals(7, left[0].getOrder());
        // m2's marker is untouched, so the delete was limited to the book on screen.
        assertEquals(1, BookmarkDao.listContents(context, "m2", 0).length);
    }
}
