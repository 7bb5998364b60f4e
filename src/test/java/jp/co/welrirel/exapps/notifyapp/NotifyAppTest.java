/*
 * Checks the notices screen, NotifyApp: that it lists rows of the information table newest first
 * and opens the tapped notice, and that it stops observing newly downloaded notices once stopped.
 * Before each test, external storage is marked mounted and given stats, since the notices are
 * stored there. Notices are inserted through the content resolver before the screen starts, so the
 * screen reads them during setup. The list is drawn once at 480 by 800 before its child views are
 * measured or read.
 */
package jp.co.welrirel.exapps.notifyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.exapps.R;
import jp.co.welrirel.exapps.notifyapp.components.NotifyList;
import jp.co.welrirel.util.Screens;

@RunWith(RobolectricTestRunner.class)
public class NotifyAppTest {

    /** The notices (books.db) live on the mounted storage. */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives the storage directory block statistics so that space queries on it return these
        // counts.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    private static void addNotice(String id, String title, String released, String read) {
        ContentValues values = new ContentValues();
        // The string id passed in comes back as the ContentID extra when the notice is opened.
        values.put("_id", id);
        values.put("type", 0);
        values.put("title", title);
        values.put("release_date", released);
        values.put("read_date", read);
        values.put("file_path", "/notices/" + id + ".xmdf");
        values.put("not_after", "2099/12/31 00:00:00");
        values.put("delete_flag", 0);
        values.put("mime_type", "application/x-sharp-xmdf");
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.withAppendedPath(ContentProviderUtils.APP_URI, "information"), values);
    }

    @Test
    public void listsTheNoticesNewestFirstAndOpensTheTappedOne() {
        // N1 is the earlier and already read notice; N2 is later and unread, so newest first puts
        // N2 at position 1.
        addNotice("N1", "Maintenance", "2026/01/05 10:00:00", "2026/01/06 09:00:00");
        addNotice("N2", "New titles", "2026/02/01 10:00:00", null);

        // As the tool screens start it: by class name, found through the manifest.
        Intent start = new Intent().setClassName(RuntimeEnvironment.getApplication(), NotifyApp.class.getName());
        // Fails the test if the manifest does not declare the screen.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(start, 0));
        NotifyApp app = Robolectric.buildActivity(NotifyApp.class, start).setup().get();
        // the screen shows the list's scroll bar half a second after it is up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Drawn once at the screen's size: the list's scroll bar divides by its rows' height.
        Screens.draw(app.getWindow().getDecorView(), 480, 800);

        NotifyList list = (NotifyList) app.findViewById(R.id.notify_list);
        ListAdapter adapter = list.getAdapter();
        // A blank row leads and trails the notices.
        assertEquals(4, adapter.getCount());
        // the row's time stands apart from its date
        View row = list.getChildAt(1);
        // Layout positions are only set after the draw above, so this comparison needs it.
        assertTrue(row.findViewById(R.id.notify_time_view).getLeft() > row.findViewById(R.id.notify_date_view).getRight());

        // Position 1 is the first notice after the leading blank row, which is N2.
        View first = adapter.getView(1, null, list);
        list.performItemClick(first, 1, adapter.getItemId(1));
        // The application's shadow records started activities, so the tap's intent is read back
        // here.
        Intent opened = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals("jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity",
                opened.getComponent().getClassName());
        // The ContentID extra carries the tapped row's _id.
        assertEquals("N2", opened.getStringExtra("ContentID"));
    }

    /** Once the notices leave the screen they stop watching for newly downloaded ones. */
    @Test
    public void leavingTheNoticesStopsWatchingForNewOnes() {
        Intent start = new Intent().setClassName(RuntimeEnvironment.getApplication(), NotifyApp.class.getName());
        // Setup, then pause and stop, leaves the screen stopped; any observer it registered while
        // running must be gone.
        Robolectric.buildActivity(NotifyApp.class, start).setup().pause().stop();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(ContentProviderUtils.NOTIFICATION_DOWNLOADED_URI).isEmpty());
    }
}
