package jp.co.welrirel.exapps.view.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.exapps.tools.ToolApp;
import jp.co.welrirel.xmdf.xmdfng.XmdfUIActivity;
import jp.co.welrirel.xmdf.xmdfng.ui.view.XMDFView;

/**
 * Opening a book from the shelf: ViewWrapperActivity checks the device and the book's licence and
 * starts the viewer, XmdfUIActivity, which shows the book's page in its XMDFView.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewWrapperActivityTest {

    private Application app;

    @Before
    public void device() {
        app = BookOpening.device();
    }

    /** As a finished download registers a book in the catalogue. */
    private void addBook(String id, String mimeType, int type, String downloadPath) {
        BookOpening.addBook(app, id, mimeType, type, "/sdcard/SND/0001/contents/" + id + ".book", downloadPath);
    }

    /** The viewer that the wrapper started shows its page. */
    private XMDFView viewerPage(Intent started) {
        assertNotNull(started);
        XmdfUIActivity viewer = BookOpening.start(XmdfUIActivity.class, started).get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ViewGroup content = viewer.findViewById(android.R.id.content);
        return (XMDFView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static String errorShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aTextBookOpensToTheViewersPage() {
        addBook("t1", "text/plain", 1, null);
        ViewWrapperActivity wrapper = BookOpening.openFromShelf("t1");
        assertTrue(viewerPage(shadowOf(wrapper).getNextStartedActivity()).isDispContents());
    }

    /** A book whose file is not on the card: the renderer can't open it, the viewer says so. */
    @Test
    public void aBookWhoseFileIsMissingShowsTheOpenError() {
        addBook("t1", "text/plain", 1, null);
        assertTrue(new File(ContentQueries.getContent(app, "t1").getFilePath()).delete());
        BookOpening.start(XmdfUIActivity.class, shadowOf(BookOpening.openFromShelf("t1")).getNextStartedActivity());
        assertTrue(errorShown().endsWith("(71006-90006)"));
    }

    @Test
    public void usbDebuggingOnShowsItsErrorAndNoViewer() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        addBook("t1", "text/plain", 1, null);
        ViewWrapperActivity wrapper = BookOpening.openFromShelf("t1");
        assertTrue(errorShown().endsWith("(79009)"));
        assertNull(shadowOf(wrapper).getNextStartedActivity());
    }

    /** The content licence limit of an XMDF book (initFile) stays refused: the device-limit dialog. */
    @Test
    public void anXmdfBookStopsAtItsLicenceLimit() {
        addBook("x1", "application/x-sharp-xmdf", 1, null);
        ViewWrapperActivity wrapper = BookOpening.openFromShelf("x1");
        assertTrue(errorShown().endsWith("(71004-90101)"));
        assertNull(shadowOf(wrapper).getNextStartedActivity());
    }

    /**
     * A time-limited book (type 7, downloaded) first has its time checked against the server; the
     * check needs the activation record, which the licence stand-in refuses (79018-72001).
     */
    @Test
    public void aTimeLimitedBookStopsAtTheServerTimeCheck() throws Exception {
        addBook("r1", "text/plain", 7, "/sdcard/SND/0001/contents/r1.book");
        ViewWrapperActivity wrapper = BookOpening.openFromShelf("r1");
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(errorShown().endsWith("(79018-72001)"));
        assertNull(shadowOf(wrapper).getNextStartedActivity());
    }

    /** ToolApp's "Manual" opens the manual that the catalogue's asset brings, in the viewer. */
    @Test
    public void theManualOpensInTheViewer() {
        ToolApp tools = BookOpening.start(ToolApp.class,
                new Intent(Intent.ACTION_MAIN).setClassName(app, ToolApp.class.getName())).get();
        ListView list = tools.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("manual".equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        Intent manual = shadowOf(app).getNextStartedActivity();
        assertEquals("MANUAL", manual.getStringExtra("ContentID"));
        ViewWrapperActivity wrapper = BookOpening.start(ViewWrapperActivity.class, manual).get();
        assertTrue(viewerPage(shadowOf(wrapper).getNextStartedActivity()).isDispContents());
        String path = ContentQueries.getContent(app, "MANUAL").getFilePath();
        assertEquals(new File(app.getFilesDir(), "prein/manual.txt").getPath(), path);
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void aContentIdTheCatalogueDoesNotHoldClosesTheWrapperWithoutOpeningAViewer() {
        ViewWrapperActivity activity = BookOpening.openFromShelf("no-such-content");
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
