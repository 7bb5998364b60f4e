/*
 * Opens the app's link schemes the way a browser would and checks what SchemeReceiverActivity
 * starts from each one. A link can lead to the store screen, a browser view, SchemeHandleService
 * feeding SCService's download queue, or SampleDl followed by the viewer. setUp fixes the API host
 * property and the Android ID. Tests that download call serve() first, which starts a StoreServer
 * and binds SCService; tearDown destroys that service and stops the server before it clears both
 * host properties. Download work finishes on other threads, so those tests poll with idleUntil
 * while draining the main looper.
 */
package jp.co.welrirel.exapps.storeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.serversync.ISCDownloadService;
import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.serversync.service.ManifestBindings;
import jp.co.welrirel.bsfw.serversync.service.ServedCard;
import jp.co.welrirel.bsfw.utils.SampleDl;
import jp.co.welrirel.bsfw.utils.SchemeHandleService;
import jp.co.welrirel.bsfw.utils.SchemeReceiverActivity;
import jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity;
import stubs.server.StoreServer;

/**
 * The app's URL schemes as SchemeReceiverActivity takes them: to the store screen or the browser,
 * a download of bought books, a sample download.
 */
@RunWith(RobolectricTestRunner.class)
public class SchemeReceiverActivityTest {

    /**
     * The one Robolectric application used for every resolution, provider query and
     * started-activity check in this class.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Matches the exapps.api.host value set in setUp; tests that never call serve() build their
     * expected URLs from it.
     */
    private String home;
    /**
     * Stays null unless serve() ran, which is why tearDown checks it, and the service field below,
     * before use.
     */
    private StoreServer server;
    private ServiceController<? extends Service> service;

    @Before
    public void setUp() {
        // Set before any link is opened, since the expected activation and store URLs in these
        // tests are built on this host.
        System.setProperty("exapps.api.host", "127.0.0.1:18443");
        home = "https://127.0.0.1:18443";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        if (server != null) {
            server.stop();
        }
        // Both host properties are cleared whether or not this test set them, so each test starts
        // without a host override.
        System.clearProperty("exapps.api.host");
        System.clearProperty("exapps.http.host");
    }

    /** The stand-in serving what the links name, on a mounted card; SCService bound as the manifest finds it. */
    private String serve() throws Exception {
        server = new StoreServer();
        server.start();
        server.setProperties();
        // The server is started and its properties set before the card is mounted and SCService is
        // bound, so later downloads can reach it.
        ServedCard.mount(server);
        // Kept so that tearDown destroys it; the two-book test later passes it to
        // ManifestBindings.start and replaces it with the unbound controller.
        service = ManifestBindings.bind(app, ISCDownloadService.class.getName());
        // Contents are then fetched as this prefix plus their id: for example base + "list" is the
        // download list, and ack-0002 is requested as "/contents/ack-0002".
        return "https://" + server.httpsHost() + "/contents/";
    }

    /** Runs the main looper until the condition holds (background work ends on other threads). */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        // Sets a 60-second deadline. Each pass runs the tasks queued on the main looper, then
        // sleeps 50 ms so background threads can post more work.
        long end = System.currentTimeMillis() + 60000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so a timeout fails here with the
        // condition still false instead of hanging the run.
        assertTrue(done.call());
    }

    private int status(String contentsId) {
        // Reads the STATUS column of the downloads table in SCService's provider for the one row
        // with this contents id.
        Cursor cursor = app.getContentResolver().query(Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads"),
                new String[] {DownloadColumns.STATUS}, DownloadColumns.CONTENTS_ID + "=?", new String[] {contentsId}, null);
        // Gives -1 when there is no row yet, so a poll on a particular status keeps waiting until
        // the row exists and reaches that value.
        int status = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        return status;
    }

    /**
     * A download link of two bought books: the receiver fetches the list from the server, hands it
     * to SchemeHandleService, which queues both in SCService and starts the queue; both files end on
     * the card and both books in the catalogue under the titles of their book info.
     */
    @Test
    public void downloadLinkWithTwoItemsStoresBothBooksAndCatalogsThem() throws Exception {
        String base = serve();
        byte[] book = "a small book".getBytes(StandardCharsets.UTF_8);
        JSONArray items = new JSONArray();
        // Each id gets three served contents: the book bytes, a thumbnail and a book-info XML
        // titled "Book <id>". It also gets one list item that points at all three, plus an ack
        // URL.
        for (String id : new String[] {"0002", "0003"}) {
            server.addContent(new StoreServer.Content("book-" + id, "book", book, "application/x-sharp-dotbook"));
            // The first four bytes of the PNG signature, served with the image/png type.
            server.addContent(new StoreServer.Content("thumb-" + id, "book", new byte[] {(byte) 0x89, 'P', 'N', 'G'},
                    "image/png"));
            server.addContent(new StoreServer.Content("info-" + id, "book",
                    StoreServer.bookInfoXml("book-" + id, "Book " + id), "text/xml"));
            // The checksum is the lowercase hex MD5 of the exact bytes served as book-<id>, so it
            // matches what the server returns for content_url.
            items.put(new JSONObject().put("alt", "Book " + id).put("category", "book").put("content_id", "book-" + id)
                    .put("content_url", base + "book-" + id).put("checksum", md5(book))
                    .put("thumbnail_url", base + "thumb-" + id).put("bookinfo_url", base + "info-" + id)
                    .put("network", "any").put("ack_url", base + "ack-" + id));
        }
        // The list the link names: the items wrapped under "downloadInfo" and served as JSON under
        // the id "list".
        server.addContent(new StoreServer.Content("list", "book", new JSONObject().put("downloadInfo", items)
                .toString().getBytes(StandardCharsets.UTF_8), "application/json"));

        // The list URL is encoded so that its own "://" and "/" stay inside the url parameter of
        // the link.
        final Activity receiver = open("galapagosapp://background/download?url=" + Uri.encode(base + "list"));
        // A dialog is already showing right after onCreate, before the list has been fetched.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The receiver finishes only after the background fetch and hand-over end, hence the poll.
        idleUntil(() -> receiver.isFinishing());

        // Android's part: the started service, found through the manifest, is created and started.
        final ServiceController<? extends Service> handler = ManifestBindings.start(app, null);
        // The started service found through the manifest must be SchemeHandleService itself.
        assertEquals(SchemeHandleService.class, handler.get().getClass());
        // It queues both books and stops itself; SCService's start of itself, found through the
        // manifest, keeps it running when the handler is destroyed and unbinds.
        idleUntil(() -> shadowOf(handler.get()).isStoppedBySelf());
        ManifestBindings.start(app, service);
        handler.destroy();
        // The field now holds the unbound controller, so tearDown destroys the controller that is
        // current.
        service = ManifestBindings.unbound(app, service);
        // Both rows must reach the same status value; each one appears only after the handler has
        // queued it.
        idleUntil(() -> status("book-0002") == 5 && status("book-0003") == 5);

        for (String id : new String[] {"0002", "0003"}) {
            // A book id maps to a fixed path under external storage; for example book-0002 ends as
            // SND/0001/contents/book-0002.gvf.
            assertTrue(new File(Environment.getExternalStorageDirectory(), "SND/0001/contents/book-" + id + ".gvf").isFile());
            // The catalogue title must be the one written into that book's info XML by
            // bookInfoXml.
            assertEquals("Book " + id, ContentQueries.getContent(app, "book-" + id).getTitle());
        }
        // The service's last step, the ACK of each book, goes out before the server stops.
        idleUntil(() -> server.requestedPaths().contains("/contents/ack-0003")
                && server.requestedPaths().contains("/contents/ack-0002"));
    }

    /**
     * After its process died, Android restarts the sticky handler, found through the manifest,
     * with no intent: it keeps running instead of crashing.
     */
    @Test
    public void handlerRestartedWithNoIntentKeepsRunning() throws Exception {
        // The class name comes from the manifest's own entry, not from the class literal, so the
        // test fails if the manifest does not declare the service.
        String name = app.getPackageManager().resolveService(new Intent(app, SchemeHandleService.class), 0)
                .serviceInfo.name;
        ServiceController<? extends Service> handler = Robolectric.buildService(
                Class.forName(name).asSubclass(Service.class)).create();
        // A null intent with flags 0 and start id 1 must return START_STICKY without throwing.
        assertEquals(Service.START_STICKY, handler.get().onStartCommand(null, 0, 1));
        handler.destroy();
    }

    /**
     * The sample link: SampleDl downloads the sample through SCService and starts the viewer on
     * it (the viewer's own checks are not this job's).
     */
    @Test
    public void sampleLinkDownloadsTheSampleAndOpensTheViewerWithIt() throws Exception {
        String base = serve();
        byte[] sample = "a sample".getBytes(StandardCharsets.UTF_8);
        server.addContent(new StoreServer.Content("sample-1", "book", sample, "application/x-sharp-dotbook"));

        // The sample URL is encoded into the url parameter; network=any is passed along with it.
        Activity receiver = open("galapagosapp://sampledownload?url=" + Uri.encode(base + "sample-1") + "&network=any");
        Intent toSample = shadowOf(receiver).getNextStartedActivity();
        // The intent the receiver started must resolve, through the manifest, to SampleDl.
        assertEquals(SampleDl.class.getName(), app.getPackageManager().resolveActivity(toSample, 0).activityInfo.name);
        // SampleDl is built from the receiver's own intent, so it sees the same extras.
        final Activity sampleDl = Robolectric.buildActivity(SampleDl.class, toSample).setup().get();
        idleUntil(() -> sampleDl.isFinishing());

        Intent viewer = shadowOf(sampleDl).getNextStartedActivity();
        assertEquals(ViewWrapperActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer is pointed at the downloaded sample by the id "OTAMESHI", and that id is also
        // the file's name.
        assertEquals("OTAMESHI", viewer.getStringExtra("ContentID"));
        // The file of that name in the app's files directory must hold exactly the bytes the
        // server served.
        assertArrayEquals(sample, Files.readAllBytes(new File(app.getFilesDir(), "OTAMESHI").toPath()));
    }

    /**
     * Produces lowercase hex, two digits per digest byte, so a 16-byte MD5 gives 32 characters.
     * Formatter prints a negative Byte under %x as unsigned, so -1 gives "ff".
     */
    public static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The link opened as a browser opens it: the manifest's filter finds the receiver. */
    private Activity open(String uri) throws ClassNotFoundException {
        // ACTION_VIEW together with CATEGORY_BROWSABLE, as a browser sends it, so only activities
        // whose filter accepts browsable links can match.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals(SchemeReceiverActivity.class.getName(), info.name);
        // The activity is loaded by the resolved name and only created, so each test sees what
        // onCreate alone starts or shows.
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).create().get();
    }

    @Test
    public void activateLinkOpensTheStoreScreenOnTheActivationPage() throws Exception {
        // An empty url parameter still leads to the activation page on the configured host.
        Activity receiver = open("galapagosapp://login/activate?url=");
        Intent started = shadowOf(receiver).getNextStartedActivity();
        // The store screen is started with the page to show in its "URL" extra, and the receiver
        // finishes once it has handed over.
        assertEquals(StoreApp.class.getName(), started.getComponent().getClassName());
        assertEquals(home + "/common/web/static/activate.html", started.getStringExtra("URL"));
        assertTrue(receiver.isFinishing());
    }

    @Test
    public void storeLinkOpensTheStorePageInTheBrowser() throws Exception {
        // As the desk's store button sends it: no url means the store's home page.
        Activity receiver = open("jump://storeapp?url=");
        Intent started = shadowOf(receiver).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // With no url, the data is the store home with "?cid=desk_button" appended.
        assertEquals(home + "?cid=desk_button", started.getDataString());
        assertTrue(receiver.isFinishing());

        // A url on the allowed host is passed to the browser unchanged as the intent's data.
        receiver = open("jump://storeapp?url=" + Uri.encode(home + "/device/book/detail?id=b1"));
        assertEquals(home + "/device/book/detail?id=b1", shadowOf(receiver).getNextStartedActivity().getDataString());
    }

    /**
     * A download link for an account while none is signed in here (activation stays refused): the
     * notice asks to sign in, and its OK opens the sign-in (activation) page in the browser.
     */
    @Test
    public void downloadLinkForAnAccountAsksToSignInFirst() throws Exception {
        Activity receiver = open("galapagosapp://background/download?url=" + Uri.encode(home + "/list") + "&uid=reader1");
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sign in on this device to download these books. Open the sign-in page?",
                shadowOf(notice).getMessage().toString());
        // Clicking OK posts work to the main looper; the idle call runs it before the started
        // intent is checked.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The browser intent is recorded on the application, not on the receiver, and it opens the
        // same activation page the activate link uses.
        assertEquals(home + "/common/web/static/activate.html", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(receiver.isFinishing());
    }

    @Test
    public void linkToAHostOutsideTheAllowedOnesOpensNothing() throws Exception {
        Activity receiver = open("jump://storeapp?url=" + Uri.encode("https://example.com/"));
        // For a host outside the allowed ones, no activity is started; a dialog shows instead and
        // the receiver stays open behind it.
        assertNull(shadowOf(receiver).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(receiver.isFinishing());
    }
}
