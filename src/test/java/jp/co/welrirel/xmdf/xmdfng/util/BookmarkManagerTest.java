/*
 * Drives a book from the shelf into the viewer and checks where the bookmark set there ends up.
 * Before each test, device() registers book m1 and keeps the application in app. markedViewer()
 * then opens m1 through ViewWrapperActivity into XmdfUIActivity, turns one page, opens the menu,
 * chooses an item and picks the first colour in the dialog that follows. The tests then read the
 * stored bookmark through BookmarkDao, delete it from the page's bookmark icon, or list it in a
 * started MarkerListApp. Every click is followed by idle(), so the work posted to the main looper
 * has run before anything is asserted.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.exapps.bookshelfapp.MarkerListApp;
import jp.co.welrirel.exapps.view.wrapper.BookOpening;
import jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity;
import jp.co.welrirel.uiparts.optionmenu.OptionMenu;
import jp.co.welrirel.util.Screens;
import jp.co.welrirel.xmdf.xmdfng.XmdfUIActivity;

/** A bookmark added in the viewer, which the shelf opened, is listed by MarkerListApp. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {

    /**
     * Set anew before each test by device(). It is the context passed to BookmarkControl and
     * BookmarkDao, and shadowOf(app) catches the activities that are started from the application.
     */
    private Application app;

    /**
     * Runs before every test, so each test starts on a fresh device with book m1 registered at the
     * path given here.
     */
    @Before
    public void device() {
        app = BookOpening.device();
        BookOpening.addBook(app, "m1", "text/plain", 1, "/sdcard/SND/0001/contents/m1.book", null);
    }

    /**
     * getDeclaredField searches only the runtime class of owner, not its superclasses. A field
     * declared higher up, or a renamed field, throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Advances the main looper's clock by 500 ms, running the tasks posted so far and the delayed
     * ones that fall due within that time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Chooses an item of the viewer's menu (MenuPresenter's desk menu, an OptionMenu), as a tap on
     * its view does.
     */
    private static void menuItem(XmdfUIActivity viewer, int id) throws Exception {
        // Walks four private fields from the viewer to the OptionMenu, so a rename anywhere in the
        // chain breaks every test here. If findItem finds no item for the id, the next line throws
        // NullPointerException.
        OptionMenu menu = (OptionMenu) field(field(field(field(viewer, "mXmdfUiMenuManager"), "menuView"),
                "deskMenu"), "optionMenu");
        menu.findItem(id).view.performClick();
        idle();
    }

    /** The book opened from the shelf, its second page marked with the first colour of the menu's bookmark item. */
    private static XmdfUIActivity markedViewer() throws Exception {
        ViewWrapperActivity wrapper = BookOpening.openFromShelf("m1");
        XmdfUIActivity viewer = BookOpening.start(XmdfUIActivity.class,
                shadowOf(wrapper).getNextStartedActivity()).get();
        // One page-down before marking, so the bookmark is set on the page after the first.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        // The menu is shown on the key's ACTION_UP event; no ACTION_DOWN event is sent.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        menuItem(viewer, 12);
        // The colour choice is taken to be the latest dialog shown. Its ListView is found in the
        // decor view, and a click on position 0 chooses the first colour.
        ListView colours = Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        colours.performItemClick(colours.getAdapter().getView(0, null, colours), 0, 0);
        // Lets the bookmark be stored before callers read it from BookmarkDao.
        idle();
        return viewer;
    }

    /** A tap on the page's bookmark icon asks whether to delete the bookmark; OK deletes it. */
    @Test
    public void theBookmarkIconsDialogAsksAndDeletesTheBookmark() throws Exception {
        markedViewer();
        BookmarkControl.getInstance(app).getIconView().getIconview().performClick();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Compares the dialog's message text exactly, so any change to that text makes this
        // assertion fail.
        assertEquals("Delete this bookmark?\n(78017)",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After OK and idle(), book m1 has no bookmarks left in the store.
        assertEquals(0, BookmarkDao.listContents(app, "m1", 0).length);
    }

    @Test
    public void aBookmarkAddedInTheViewerIsListedByMarkerListApp() throws Exception {
        XmdfUIActivity viewer = markedViewer();
        InfoEntry[] marks = BookmarkDao.listContents(app, "m1", 0);
        assertEquals(1, marks.length);
        assertEquals("&1", marks[0].getUrl());

        // the menu, shown again, has its marker list item on now; it opens MarkerListApp for the
        // book, which lists the bookmark
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        menuItem(viewer, 3);
        // The marker list is started from the application context, so the intent is read from the
        // application's shadow and not from the viewer's.
        Intent markers = shadowOf(app).getNextStartedActivity();
        MarkerListApp screen = BookOpening.start(MarkerListApp.class, markers).get();
        // The list is filled asynchronously. Each round runs 100 ms of main-looper time and also
        // sleeps 20 ms of real time, so other threads can make progress. The loop stops after 250
        // rounds, and if the list is still empty the assertions below fail.
        for (int i = 0; i < 250 && (screen.mainListView.getAdapter() == null
                || screen.mainListView.getAdapter().getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        ListAdapter rows = screen.mainListView.getAdapter();
        // one row between the list's spacer rows
        assertEquals(3, rows.getCount());
        // Row 1 is the middle row, the bookmark between the two spacers.
        assertEquals("&1", ((InfoEntry) rows.getItem(1)).getUrl());
    }
}
