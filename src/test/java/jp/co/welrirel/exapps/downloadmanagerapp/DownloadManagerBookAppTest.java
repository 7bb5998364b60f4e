/*
 * Exercises the download manager screen end to end under Robolectric. It queues two books through
 * the bound ISCDownloadService, opens DownloadManagerBookApp, and checks the list rows against the
 * downloads table read through the content resolver. The service is bound before each test and
 * destroyed after it; the screen, when a test built one, is torn down first, so it never outlives
 * the service. Helpers queue a book, read one integer column of its row, find its list row by
 * download id, draw the window at display size and read a row's title. The test then cancels one
 * waiting item and deletes it through the row's long-press menu.
 */
package jp.co.welrirel.exapps.downloadmanagerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.bsfw.serversync.ISCDownloadService;
import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.serversync.service.ManifestBindings;
import jp.co.welrirel.exapps.downloadmanagerapp.book.BookItemView;
import jp.co.welrirel.exapps.downloadmanagerapp.book.DownloadManagerBookApp;
import jp.co.welrirel.uiparts.optionmenu.OptionMenu;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.util.Screens;

/**
 * The download manager screen: it lists the queue that SCService keeps in SCProviderImpl's
 * downloads table, cancels a waiting item through the service and deletes a cancelled one.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerBookAppTest {

    /**
     * Prefix for the content, thumbnail, book info and ack URLs that each queued item carries.
     */
    private static final String HOST = "https://127.0.0.1/";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<? extends Service> service;
    private ActivityController<DownloadManagerBookApp> controller;

    @Before
    public void setUp() throws Exception {
        // Starts the service that answers this action; queue later reaches it directly through
        // onBind.
        service = ManifestBindings.bind(app, ISCDownloadService.class.getName());
    }

    @After
    public void tearDown() {
        // Null when a test failed before building the screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        service.destroy();
    }

    private void queue(String contentsId) throws Exception {
        // Calling onBind on the service object and wrapping the binder with asInterface runs
        // addDownloadList in process, with no ServiceConnection.
        ISCDownloadService downloads = ISCDownloadService.Stub.asInterface(
                service.get().onBind(new Intent(ISCDownloadService.class.getName())));
        // The cookie comes from the same service, and assertTrue fails the test if the service
        // refuses the item. The contents id is reused in the title and every URL, so each queued
        // book is distinct and its title is always "Title " plus the id.
        assertTrue(downloads.addDownloadList(downloads.getCookie(), "Title " + contentsId, "book", contentsId, null,
                HOST + "contents/" + contentsId, "0123456789abcdef0123456789abcdef", HOST + "thumb/" + contentsId,
                HOST + "bookinfo/" + contentsId, "any", HOST + "ack/" + contentsId, null, null));
    }

    /** The downloads table's column for the content's row. */
    private int column(String contentsId, String column) {
        // Filtered on CONTENTS_ID with exactly one row expected, so queueing the same id twice
        // would fail here.
        Cursor cursor = app.getContentResolver().query(
                Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads"),
                new String[] {column}, DownloadColumns.CONTENTS_ID + "=?",
                new String[] {contentsId}, null);
        assertNotNull(cursor);
        try {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // Read with getInt, so only integer columns fit; this serves both the row's ID and its
            // STATUS.
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    private BookItemView row(ListView list, String contentsId) {
        // Rows are matched on the table's ID column, which BookItemView keeps in contentId, not on
        // the contents id string.
        int downloadId = column(contentsId, DownloadColumns.ID);
        // Only children already laid out are searched, so the list must have been drawn first; a
        // row not laid out gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof BookItemView && ((BookItemView) child).contentId == downloadId) {
                return (BookItemView) child;
            }
        }
        return null;
    }

    /** The screen drawn once at its size, as the window does. */
    private void draw() {
        // Display metrics give the list the same space it gets on the device, so it lays out the
        // same rows.
        Screens.draw(controller.get().getWindow().getDecorView(), app.getResources().getDisplayMetrics().widthPixels,
                app.getResources().getDisplayMetrics().heightPixels);
    }

    private static String shownTitle(BookItemView row) {
        return ((TextView) row.subTitleView.findViewById(ResourceIds.ViewIds.M4)).getText().toString();
    }

    @Test
    public void queueIsListedAWaitingItemIsCancelledAndDeleted() throws Exception {
        queue("book-0001");
        queue("book-0002");

        controller = Robolectric.buildActivity(DownloadManagerBookApp.class,
                new Intent(app, DownloadManagerBookApp.class)).setup();
        // Idling lets the screen finish loading the queue before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = controller.get().findViewById(ResourceIds.ViewIds.F1);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Without a draw the ListView has no children, and row would return null.
        draw();

        // Two rows, each showing the name of its book.
        BookItemView second = row(list, "book-0002");
        assertNotNull("queued item not listed", second);
        assertEquals("Title book-0001", shownTitle(row(list, "book-0001")));
        assertEquals("Title book-0002", shownTitle(second));
        // The freshly queued item shows status 4, the waiting state, with its secondary button
        // visible for cancelling.
        assertEquals(4, second.status);
        assertEquals(View.VISIBLE, second.secondaryButton.getVisibility());

        // The waiting item's button cancels it: the service marks it cancelled (3), the other stays waiting.
        second.secondaryButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reading the status from the table, not the row, confirms that the service itself changed
        // it.
        assertEquals(3, column("book-0002", DownloadColumns.STATUS));
        assertEquals(4, column("book-0001", DownloadColumns.STATUS));
        // Drawing again rebinds the rows so the cancelled one shows its new status.
        draw();
        BookItemView cancelled = row(list, "book-0002");
        assertEquals(3, cancelled.status);

        // Held by touch, the cancelled row opens its menu (its buttons kept the list's long press
        // from the row); the menu's delete, confirmed, takes it off the queue and the list.
        float x = cancelled.getLeft() + cancelled.getWidth() / 2f;
        float y = cancelled.getTop() + cancelled.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A second of main-looper time between down and up lets the list's long-press timeout
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, y, 0));
        // The menu is private to the screen, so it is read by reflection; its item 0 is the delete
        // entry.
        OptionMenu menu = ReflectionHelpers.getField(controller.get(), "mOptionMenu");
        menu.findItem(0).view.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Cursor left = app.getContentResolver().query(Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads"),
                null, null, null, null);
        // Only book-0001 is left in the downloads table.
        assertEquals(1, left.getCount());
        left.close();
        // With one book left the adapter still counts 3 entries, so it holds more rows than the
        // queue; the test pins that count.
        assertEquals(3, list.getAdapter().getCount());
    }
}
