/*
 * Books are registered through the content provider, some as volumes that share a parent and
 * series id. NetBookShelfApp is opened in "TitleList" mode through BookOpening. Row titles are
 * read with titles(), which waits until the list's adapter has been replaced. The sort order lives
 * in the ContentsSortManager singleton: it is reset to SORT_ORDER_0 before each test and is read
 * by the shelf when it opens. Edit-mode actions reach the option menu by reflection on
 * menuListener. Reopening the shelf with shelf() checks that a change was stored, not just drawn.
 * A "Manual" row from the app's catalogue asset always appears besides the registered books.
 */
package jp.co.welrirel.exapps.bookshelfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.ContentTagRecord;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.ContentTagSyncDb;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.ContentsMasterTable;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.exapps.deskapp.ContentsSortManager;
import jp.co.welrirel.exapps.deskapp.app.bookdetail.BookDetailView;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.view.wrapper.BookOpening;
import jp.co.welrirel.uiparts.optionmenu.OptionMenu;
import jp.co.welrirel.uiparts.optionmenu.OptionMenuScrollView;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;
import jp.co.welrirel.util.Screens;

/** The net bookshelf list (NetBookShelfApp) and its series list (NetBookShelfApp2). */
@RunWith(RobolectricTestRunner.class)
public class NetBookShelfAppTest {

    private Context context;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        context = RuntimeEnvironment.getApplication();
        // The sort key outlives one shelf, so each test starts from order 0; a test that needs
        // another order sets it before calling shelf().
        ContentsSortManager.getInstance(context).setSortKey(ContentsSortManager.SORT_ORDER_0);
    }

    /** As a finished download registers a book (its title's reading too); a series member carries its parent and series. */
    private void addBook(String id, String title, String titleKana, String parent, String series) {
        ContentValues cv = new ContentValues();
        cv.put(ContentsColumns.CONTENTS_ID, "'" + id + "'");
        cv.put(ContentsColumns.TITLE, "'" + title + "'");
        cv.put(ContentsColumns.TITLE_READING, "'" + titleKana + "'");
        cv.put(ContentsColumns.FILE_PATH, "'/sdcard/SND/0001/contents/" + id + ".book'");
        cv.put(ContentsColumns.CONTENTS_TYPE, 1);
        if (parent != null) {
            cv.put(ContentsColumns.PARENT_ID, "'" + parent + "'");
            cv.put(ContentsColumns.SERIES_ID, "'" + series + "'");
            // The series row is titled by this sub title, so both volumes show up on the shelf as
            // one row named "Saga".
            cv.put(ContentsMasterTable.COLUMN_SUB_TITLE, "'Saga'");
        }
        assertNotNull(context.getContentResolver().insert(
                Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents"), cv));
    }

    /** The shelf as the desk starts it, found through the manifest and drawn at its size. */
    private NetBookShelfApp shelf() {
        // Each call starts a new instance, which reads the catalogue, the sort key and the
        // settings afresh.
        return BookOpening.start(NetBookShelfApp.class, new Intent().setClassName(context,
                NetBookShelfApp.class.getName()).putExtra("Mode", "TitleList")).get();
    }

    /** Runs the main looper until the screen's list has (re)loaded and returns its row titles. */
    private static List<String> titles(Activity screen, ListAdapter before) throws InterruptedException {
        ListView list = (ListView) screen.findViewById(ViewIds.book_list);
        // The loop waits while the adapter is still the one passed in, for up to 250 idle rounds
        // with a 20 ms sleep each. When before is null, it ends as soon as any adapter is set.
        for (int i = 0; i < 250 && list.getAdapter() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs whatever the new adapter posted before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<String>();
        // Every position is built through getView, including rows that are not on screen, so the
        // result is the full list in adapter order.
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((TextView) adapter.getView(i, null, list).findViewById(ViewIds.item_title))
                    .getText().toString());
        }
        return titles;
    }

    @Test
    public void listsSortsAndOpensASeries() throws Exception {
        // ids not in title order
        addBook("b1", "Alpha", "alpha", null, null);
        addBook("a1", "Beta", "beta", null, null);
        addBook("s1", "Saga 1", "saga 1", "g1", "ser1");
        addBook("s2", "Saga 2", "saga 2", "g1", "ser1");

        // As Android restores the shelf in a new process: the desk has not set up LayoutScale,
        // whose statics live on in this sandbox after other tests.
        Field instance = LayoutScale.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the singleton makes the shelf build LayoutScale itself, and setting scale to 1
        // drops any factor an earlier test left behind.
        instance.set(null, null);
        LayoutScale.scale = 1f;
        NetBookShelfApp shelf = shelf();
        // with the manual that the app brings in its catalogue asset
        assertEquals(Arrays.asList("Saga", "Beta", "Alpha", "Manual"), titles(shelf, null));
        assertEquals("Bookshelf", ((TextView) shelf.findViewById(ViewIds.title_text)).getText().toString());
        // The series, both its volumes on the card, counts them and shows no "not downloaded" icon.
        ListView list = (ListView) shelf.findViewById(ViewIds.book_list);
        // Row 0 is the series row, and its contentCount of 2 shows that both s1 and s2 were folded
        // into it.
        assertEquals(2, ((NetBookShelfApp.ShelfItem) list.getAdapter().getItem(0)).contentCount);
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list)
                .findViewById(ViewIds.item_net_icon).getVisibility());
        Button back = (Button) shelf.findViewById(ViewIds.back_button);
        // The back button must be at least one text line tall, so its label is not cut off.
        assertTrue(back.getHeight() >= back.getLineHeight());

        // Sorted again by the sort dialog's entry "Title (A to Z)" (order 3, as on the desk).
        ListAdapter before = list.getAdapter();
        shelf.findViewById(ViewIds.sort_button).performClick();
        // The dialog item is found by its label in contents_sort_items, so the test still picks
        // the right entry if the array is reordered.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(context.getResources()
                .getStringArray(ResourceIds.ArrayIds.contents_sort_items)).indexOf("Title (A to Z)"));
        // In title order the series row sorts under its shown title "Saga", which puts it last:
        // Alpha, Beta, Manual, Saga.
        assertEquals(Arrays.asList("Alpha", "Beta", "Manual", "Saga"), titles(shelf, before));
        // The choice is stored, not just applied, so the next shelf opens with order 3.
        assertEquals(3, ContentsSortManager.getInstance(context).getSortKey());
        assertEquals("Title (A to Z)", ((TextView) shelf.findViewById(ViewIds.sort_button)).getText().toString());

        // The series row opens the series list, which shows its volumes.
        int row = 3;
        View seriesRow = list.getAdapter().getView(row, null, list);
        assertNotNull(((ImageView) seriesRow.findViewById(ViewIds.item_series_icon)).getDrawable());
        list.performItemClick(seriesRow, row, row);
        Intent series = shadowOf(shelf).getNextStartedActivity();
        assertEquals(NetBookShelfApp2.class.getName(), series.getComponent().getClassName());
        // The intent the shelf fired is started as Android would start it, so its extras are what
        // the series list receives.
        NetBookShelfApp2 volumes = BookOpening.start(NetBookShelfApp2.class, series).get();
        assertEquals("Saga", ((TextView) volumes.findViewById(ViewIds.title_text)).getText().toString());
        // The volumes are listed Saga 2 before Saga 1.
        assertEquals(Arrays.asList("Saga 2", "Saga 1"), titles(volumes, null));
    }

    /**
     * On a 320x470 screen the Edit toggle's word (drawn with real font metrics) lies above the
     * indicator bar, the last layer of the toggle's background.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editToggleWordLiesAboveItsIndicator() {
        NetBookShelfApp shelf = shelf();
        // Drawing at 320x470 sets the bounds of the background layers that are read below.
        Screens.draw(shelf.getWindow().getDecorView(), 320, 470);
        ToggleButton edit = (ToggleButton) shelf.findViewById(ViewIds.edit_button);
        // The background is expected to be a DrawableWrapper around a LayerDrawable; a change of
        // that structure fails here with a ClassCastException.
        LayerDrawable layers = (LayerDrawable) ((DrawableWrapper) edit.getBackground()).getDrawable();
        Rect bar = layers.getDrawable(layers.getNumberOfLayers() - 1).getBounds();
        // The message shows both numbers when the check fails. A baseline exactly on the bar's top
        // still passes.
        assertTrue(edit.getBaseline() + " > " + bar.top, edit.getBaseline() <= bar.top);
    }

    /** The desk's sort panel stores its last order (5); the shelf opens with it and names it. */
    @Test
    public void opensWithTheDesksLastSortOrder() throws Exception {
        addBook("a1", "Alpha", "alpha", null, null);
        // The order is stored before shelf() because the shelf reads it only when it opens.
        ContentsSortManager.getInstance(context).setSortKey(ContentsSortManager.SORT_ORDER_5);
        NetBookShelfApp shelf = shelf();
        assertEquals(Arrays.asList("Alpha", "Manual"), titles(shelf, null));
        // The sort button's label comes from the stored order, not from a choice made on this
        // screen.
        assertEquals("Bookmarked first", ((TextView) shelf.findViewById(ViewIds.sort_button)).getText().toString());
    }

    /**
     * Edit mode: select all, then Other's menu, whose items fit a narrow screen, and its "Favorite
     * on" marks every row with the favourite icon.
     */
    @Test
    public void editModeMarksSelectedBooksFavorite() throws Exception {
        addBook("a1", "Alpha", "alpha", null, null);
        addBook("b1", "Beta", "beta", null, null);
        NetBookShelfApp shelf = shelf();
        // This waits for the first load so that edit mode and select all act on listed rows.
        titles(shelf, null);
        shelf.findViewById(ViewIds.edit_button).performClick();
        shelf.findViewById(ViewIds.select_all_button).performClick();
        shelf.findViewById(ViewIds.other_button).performClick();
        // on a 320 px wide screen too, the sheet's five items share its width
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(shelf.getWindowManager())).getViews();
        ViewGroup sheet = (ViewGroup) Screens.find(Screens.draw(windows.get(windows.size() - 1), 320, 470),
                OptionMenuScrollView.class).getChildAt(0);
        for (int i = 0; i < 5; i++) {
            // With integer division a 320 px sheet gives 64, so each of the five items must be at
            // least 64 px wide.
            assertTrue(sheet.getChildAt(i).getWidth() >= sheet.getWidth() / 5);
        }
        // This reads the menu that the Other button opened, the same way openMenu() does.
        Field listener = NetBookShelfApp.class.getDeclaredField("menuListener");
        listener.setAccessible(true);
        Object menuListener = listener.get(shelf);
        Field menu = menuListener.getClass().getDeclaredField("menu");
        menu.setAccessible(true);
        ((OptionMenu) menu.get(menuListener)).findItem(3).view.performClick();

        // A fresh shelf reads the catalogue again, which shows that the favourite flag was stored.
        shelf = shelf();
        titles(shelf, null);
        ListView list = (ListView) shelf.findViewById(ViewIds.book_list);
        // Only rows 0 and 1 (Alpha, Beta) are checked; the Manual row after them is not.
        for (int i = 0; i < 2; i++) {
            ImageView favorite = (ImageView) list.getAdapter().getView(i, null, list)
                    .findViewById(ViewIds.item_favorite_icon);
            assertEquals(View.VISIBLE, favorite.getVisibility());
            assertNotNull(favorite.getDrawable());
        }
    }

    /** The option menu the shelf has open (its menu listener holds it). */
    public static OptionMenu openMenu(NetBookShelfApp shelf) throws Exception {
        // The menu field holds the last menu the listener opened. A renamed field fails here with
        // NoSuchFieldException.
        Field listener = NetBookShelfApp.class.getDeclaredField("menuListener");
        listener.setAccessible(true);
        Object menuListener = listener.get(shelf);
        Field menu = menuListener.getClass().getDeclaredField("menu");
        menu.setAccessible(true);
        return (OptionMenu) menu.get(menuListener);
    }

    /** "Mark read" from a new book's long-tap menu clears its unread icon, also when the shelf opens again. */
    @Test
    public void markReadClearsTheUnreadIcon() throws Exception {
        addBook("a1", "Alpha", "alpha", null, null);
        NetBookShelfApp shelf = shelf();
        titles(shelf, null);
        ListView list = (ListView) shelf.findViewById(ViewIds.book_list);
        View row = list.getAdapter().getView(0, null, list);
        // A newly registered book starts with its unread icon shown.
        assertEquals(View.VISIBLE, row.findViewById(ViewIds.item_unread_icon).getVisibility());
        // Calling the listener directly opens the row's long-tap menu without a touch event.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        openMenu(shelf).findItem(12).view.performClick();

        shelf = shelf();
        titles(shelf, null);
        list = (ListView) shelf.findViewById(ViewIds.book_list);
        // The icon is INVISIBLE rather than GONE, so the row keeps its layout.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list)
                .findViewById(ViewIds.item_unread_icon).getVisibility());
    }

    /** Sorted by order 4, a two-volume series row selected in edit mode counts both volumes for Delete. */
    @Test
    public void seriesSelectedUnderOrderFourCountsItsVolumes() throws Exception {
        addBook("s1", "Saga 1", "saga 1", "g1", "ser1");
        addBook("s2", "Saga 2", "saga 2", "g1", "ser1");
        ContentsSortManager.getInstance(context).setSortKey(ContentsSortManager.SORT_ORDER_4);
        NetBookShelfApp shelf = shelf();
        // The series row's position is looked up by title, because order 4 decides where it lands.
        int row = titles(shelf, null).indexOf("Saga");
        shelf.findViewById(ViewIds.edit_button).performClick();
        // Drawing at 480x800 makes the list create child views. getChildAt(row) works only because
        // every row fits on that screen.
        ListView list = (ListView) Screens.find(Screens.draw(shelf.getWindow().getDecorView(), 480, 800),
                ListView.class);
        // In edit mode an item click selects the row.
        list.performItemClick(list.getChildAt(row), row, row);
        shelf.findViewById(ViewIds.other_button).performClick();
        openMenu(shelf).findItem(10).view.performClick();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // One selected series row counts as its two volumes.
        assertTrue(message, message.startsWith("Delete 2 items?"));
    }

    /** Select all counts a two-volume series by its volumes, as Delete then names them. */
    @Test
    public void selectAllCountsASeriesByItsVolumes() throws Exception {
        addBook("s1", "Saga 1", "saga 1", "g1", "ser1");
        addBook("s2", "Saga 2", "saga 2", "g1", "ser1");
        NetBookShelfApp shelf = shelf();
        // The two volumes share one row, next to Manual.
        assertEquals(Arrays.asList("Saga", "Manual"), titles(shelf, null));
        shelf.findViewById(ViewIds.edit_button).performClick();
        shelf.findViewById(ViewIds.select_all_button).performClick();
        shelf.findViewById(ViewIds.other_button).performClick();
        openMenu(shelf).findItem(10).view.performClick();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The count is 3 because the series row counts as its two volumes and Manual counts as 1.
        assertTrue(message, message.startsWith("Delete 3 items?"));
    }

    @Test
    public void secretBookIsListedOnlyInSecretMode() throws Exception {
        addBook("a1", "Alpha", "alpha", null, null);
        addBook("h1", "Hidden", "hidden", null, null);
        // addTags returns 0 on success. The record given to h1 keeps it off the shelf until secret
        // mode is on, as the two checks below show.
        assertEquals(0, ContentTagSyncDb.addTags(context,
                new ContentTagRecord[] { new ContentTagRecord("h1", "-1", 0, null, null) }));

        NetBookShelfApp shelf = shelf();
        assertEquals(Arrays.asList("Alpha", "Manual"), titles(shelf, null));

        // Secret mode is a stored setting read when the shelf opens, so a new shelf is started to
        // see it.
        new FontSettings(context).setSecretMode(true);
        shelf = shelf();
        List<String> all = titles(shelf, null);
        // The three rows are Alpha, Hidden and Manual.
        assertEquals(3, all.size());
        assertTrue(all.contains("Hidden"));
    }

    /** "Book info" from a book's long-tap menu lays the book's detail over the shelf. */
    @Test
    public void bookInfoShowsTheBookDetail() throws Exception {
        addBook("a1", "Alpha", "alpha", null, null);
        NetBookShelfApp shelf = shelf();
        titles(shelf, null);
        ListView list = (ListView) shelf.findViewById(ViewIds.book_list);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        Field listener = NetBookShelfApp.class.getDeclaredField("menuListener");
        listener.setAccessible(true);
        Object menuListener = listener.get(shelf);
        Field menu = menuListener.getClass().getDeclaredField("menu");
        menu.setAccessible(true);
        ((OptionMenu) menu.get(menuListener)).findItem(7).view.performClick();
        // Idling lets the detail view be added as its own window before the window manager is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(shelf.getWindowManager())).getViews();
        View detail = overlays.get(overlays.size() - 1);
        assertTrue(detail instanceof BookDetailView);
        Screens.draw(detail, 480, 800);
        // This walks the detail's own layout: its first child, then that child's second child, is
        // the rows ListView. A change in that layout breaks the casts.
        ListView rows = (ListView) ((ViewGroup) ((ViewGroup) detail).getChildAt(0)).getChildAt(1);
        View contents = rows.getAdapter().getView(0, null, rows);
        assertEquals("Alpha", ((TextView) contents.findViewById(ViewIds.title_value)).getText().toString());
        assertEquals(View.VISIBLE, contents.findViewById(ViewIds.title_label).getVisibility());
    }
}
