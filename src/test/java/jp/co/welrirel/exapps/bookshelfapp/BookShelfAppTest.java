package jp.co.welrirel.exapps.bookshelfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.exapps.R;
import jp.co.welrirel.exapps.view.wrapper.BookOpening;
import jp.co.welrirel.util.Screens;

/** The older bookshelf (BookShelfApp) with its tabs. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfAppTest {

    /** Runs the main looper while the list loads in the background. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Started as the settings screens start it, its My Clip tab lists the clip, which opens in the viewer. */
    @Test
    public void myClipTabListsAndOpensTheClip() throws InterruptedException {
        Application app = BookOpening.device();
        BookOpening.addBook(app, "a1", "application/x-xmdf", 1, "/sdcard/SND/0001/contents/a1.book", null);
        BookOpening.addBook(app, "c1", "application/x-xmdf", 4, "/sdcard/SND/0001/contents/c1.book", null);
        BookShelfApp shelf = BookOpening.start(BookShelfApp.class, new Intent(Intent.ACTION_MAIN)
                .setClassName(app, BookShelfApp.class.getName())).get();
        settle();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) shelf.findViewById(R.id.tab_layout)).getChildAt(0);
        tabs.getChildAt(3).performClick();
        settle();
        Screens.draw(shelf.getWindow().getDecorView(), 320, 470);

        ListView list = Screens.find(shelf.findViewById(R.id.list_layout), ListView.class);
        assertEquals(3, list.getChildCount()); // the clip between the list's top and bottom spacers
        assertEquals("Book c1", ((BookshelfListAdapter.ViewHolder) list.getChildAt(1).getTag()).titleView.getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("c1", shadowOf(shelf).getNextStartedActivity().getStringExtra("ContentID"));
    }

    /** The Other tab's unread entry lists the books not yet read, not the (empty) favorites. */
    @Test
    public void otherTabsUnreadEntryListsUnreadBooks() throws InterruptedException {
        Application app = BookOpening.device();
        BookOpening.addBook(app, "a1", "application/x-xmdf", 1, "/sdcard/SND/0001/contents/a1.book", null);
        BookShelfApp shelf = BookOpening.start(BookShelfApp.class, new Intent(Intent.ACTION_MAIN)
                .setClassName(app, BookShelfApp.class.getName())).get();
        settle();
        ((ViewGroup) ((ViewGroup) shelf.findViewById(R.id.tab_layout)).getChildAt(0)).getChildAt(4).performClick();
        settle();
        Screens.draw(shelf.getWindow().getDecorView(), 320, 470);
        ListView list = Screens.find(shelf.findViewById(R.id.list_layout), ListView.class);
        list.performItemClick(list.getChildAt(2), 2, 2); // favorites, then unread
        settle();
        Screens.draw(shelf.getWindow().getDecorView(), 320, 470);

        list = Screens.find(shelf.findViewById(R.id.list_layout), ListView.class);
        assertEquals(4, list.getChildCount()); // a1 and the preinstalled manual, both unread, between the spacers
        assertEquals("Book a1", ((BookshelfListAdapter.ViewHolder) list.getChildAt(1).getTag()).titleView.getText().toString());
    }

    /** A back-face card (kind 3) binds its kind mark and its cover on the card's back layout. */
    @Test
    public void backFaceCardBindsItsMarkAndCover() {
        Application app = BookOpening.device();
        BookshelfListAdapter2 adapter = new BookshelfListAdapter2(app, LayoutInflater.from(app), null);
        BookShelfApp.BookEntry entry = new BookShelfApp.BookEntry();
        entry.book = new ContentItem() { };
        entry.book.setDataType(3);
        adapter.setData(new Object[] { entry });
        View card = adapter.getView(1, null, new FrameLayout(app));
        BookshelfListAdapter2.ViewHolder holder = (BookshelfListAdapter2.ViewHolder) card.getTag();
        assertNotNull(holder.markImage.getDrawable());
        assertNotNull(holder.selectedCover.getDrawable());
    }
}
