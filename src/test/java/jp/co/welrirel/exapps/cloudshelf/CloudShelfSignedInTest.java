/*
 * Runs the cloud shelf page's backup and restore through its JavaScript bridge against one shared
 * StoreServer, with the shadowed BsfwClient supplying the account so the app can sign in. The
 * server is created once for the class and given the matching user. Each test puts contents both
 * on it and on the device, pushes a backup, changes the device and then pulls. The first test
 * checks the bookmarks and the file path restored in the provider. The second follows a restore of
 * books that are not on the device: the order link goes to the scheme receiver and then to the
 * download services, until the bought books are on external storage.
 */
package jp.co.welrirel.exapps.cloudshelf;

import static jp.co.welrirel.exapps.cloudshelf.CloudShelfActivityTest.addContent;
import static jp.co.welrirel.exapps.cloudshelf.CloudShelfActivityTest.callBridge;
import static jp.co.welrirel.exapps.storeapp.SchemeReceiverActivityTest.idleUntil;
import static jp.co.welrirel.exapps.storeapp.SchemeReceiverActivityTest.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import bsfw.client.BsfwClient;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.BookmarkInfo;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.BookmarkStore;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.serversync.ISCDownloadService;
import jp.co.welrirel.bsfw.serversync.service.ManifestBindings;
import jp.co.welrirel.bsfw.serversync.service.ServedCard;
import jp.co.welrirel.bsfw.utils.SchemeReceiverActivity;
import jp.co.welrirel.exapps.R;
import stubs.server.StoreServer;

/**
 * The cloud shelf's backup and restore from behind the account record, which only an activation
 * stores (the licence stand-in keeps none): its reads answer a made-up account here alone.
 */
@RunWith(CloudShelfActivityTest.HttpClientRunner.class)
@Config(shadows = CloudShelfSignedInTest.AccountRecord.class)
public class CloudShelfSignedInTest {

    /**
     * Every read of the account record answers fixed values that match the user the server is
     * given in serve, so the sign-in finds a known account.
     */
    @Implements(BsfwClient.class)
    public static class AccountRecord {
        @Implementation
        protected static String readRecordText(Context context) {
            return "user1";
        }

        @Implementation
        protected static String readSecondaryText(Context context) {
            return "pass1";
        }

        @Implementation
        protected static String readPrimaryText(Context context) {
            return "tid1";
        }
    }

    /** One server for the class: BmPullTask keeps the order list's URL in a static field. */
    private static StoreServer server;

    @Before
    public void serve() throws Exception {
        // JUnit makes a new instance for each test, so the null check on the static field keeps
        // the first test's server and user for the rest of the class; the server is never stopped
        // here.
        if (server == null) {
            server = CloudShelfActivityTest.serve();
            server.addUser("user1", "pass1", "user1@example.com");
        }
    }

    /** The shelf page backs up two books with their bookmarks; the restore brings back a removed bookmark and a moved book's path. */
    @Test
    public void backupAndRestoreBringBackTheBookmarksAndPaths() throws Exception {
        // Mounts external storage and registers 100000 blocks for it, 50000 of them free and
        // available, so space queries on that directory get answers.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        Context context = RuntimeEnvironment.getApplication();
        BookmarkInfo[] marks = new BookmarkInfo[2];
        for (int i = 0; i < 2; i++) {
            String id = "c" + i;
            server.addContent(new StoreServer.Content(id, "book", new byte[1]));
            addContent(id, "Book " + i);
            // Each bookmark mN points at content cN; i also sets the 120 + i value and the last
            // digit of the update time, so m0 and m1 differ.
            marks[i] = new BookmarkInfo("m" + i, id, 4, 0, 0, 0, 0, 120 + i, "12", null, 0,
                    null, null, 0, 0, "pos-120", 2, null, "2026/12/01 10:00:0" + i);
        }
        // Zero from add is the success value here, as it is for remove below.
        assertEquals(0, BookmarkStore.add(context, marks));

        CloudShelfActivity activity = CloudShelfActivityTest.launch().get();
        JsObjAppAccessUtil app =
                (JsObjAppAccessUtil) shadowOf(activity.webView).getJavascriptInterface("AppWebAccessUtil");
        String books = "[{\"cid\":\"c0\",\"title\":\"Book 0\"},{\"cid\":\"c1\",\"title\":\"Book 1\"}]";
        // The expected answer is the push-success title and message joined by ': '.
        assertEquals(activity.getString(R.string.pushSuccessTitle) + ": " + activity.getString(R.string.pushSuccessMessage),
                callBridge(() -> app.pushBookmarkMarker(books)));

        // Removing m0 after the backup leaves only m1 visible through APP_URI, and the restore has
        // to bring m0 back.
        assertEquals(0, BookmarkStore.remove(context, new BookmarkInfo[] {marks[0]}));
        assertEquals("[m1]", read("bookmarkinfo", "_id", null));
        // Adding c1 again with another file path makes it look moved since the backup; the pull is
        // expected to put back the path that was backed up.
        addContent("c1", "Book 1", "/sdcard/moved/c1.book");
        assertEquals(activity.getString(R.string.pullSuccessTitle) + ": " + activity.getString(R.string.pullSuccessMessage),
                callBridge(() -> app.pullBookmarkMarker(books)));

        // The ids come back sorted, because read orders by the column it reads.
        assertEquals("[m0, m1]", read("bookmarkinfo", "_id", null));
        assertEquals("[/sdcard/books/c1.book]", read("contents", "file_path", "contents_id='c1'"));
    }

    /**
     * Right after the page's sign-in (its backup), a restore of three books not on the device: the
     * dialog's OK sends the order link, which the manifest gives the receiver; the two books that
     * the user bought are fetched from the server and catalogued, the third, not bought, is not.
     */
    @Test
    public void restoreDownloadsTheBoughtBooksNotOnTheDevice() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ServedCard.mount(server);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The download service is bound through its manifest entry before the page runs; it is
        // only started and unbound at the end, after the receiver and handler have run.
        ServiceController<? extends Service> service = ManifestBindings.bind(context, ISCDownloadService.class.getName());
        // c5 is on both sides and is what the sign-in backup pushes; c6 to c8 exist only on the
        // server, each with its file, a PNG header as thumbnail, and its book info.
        server.addContent(new StoreServer.Content("c5", "book", new byte[1]));
        addContent("c5", "Book 5");
        byte[] book = "a small book".getBytes(StandardCharsets.UTF_8);
        StringBuilder books = new StringBuilder();
        for (String id : new String[] {"c6", "c7", "c8"}) {
            server.addContent(new StoreServer.Content(id, "book", book, "application/x-sharp-dotbook"));
            server.addContent(new StoreServer.Content("thumb-" + id, "book", new byte[] {(byte) 0x89, 'P', 'N', 'G'},
                    "image/png"));
            server.addContent(new StoreServer.Content("info-" + id, "book", StoreServer.bookInfoXml(id, "Book " + id),
                    "text/xml"));
            // Builds the page's list with restore set on each entry; the closing bracket is added
            // at the pull call, giving [{c6…},{c7…},{c8…}].
            books.append(books.length() == 0 ? "[" : ",").append("{\"cid\":\"" + id + "\",\"title\":\"Book " + id
                    + "\",\"restore\":true}");
        }
        // Only c6 and c7 are bought, with the MD5 of the served bytes, so c8 must never be
        // fetched.
        server.cloudSync().markBought("user1", "c6", "book", "Book c6", md5(book));
        server.cloudSync().markBought("user1", "c7", "book", "Book c7", md5(book));

        CloudShelfActivity activity = CloudShelfActivityTest.launch().get();
        JsObjAppAccessUtil app =
                (JsObjAppAccessUtil) shadowOf(activity.webView).getJavascriptInterface("AppWebAccessUtil");
        callBridge(() -> app.pushBookmarkMarker("[{\"cid\":\"c5\",\"title\":\"Book 5\"}]"));
        // With books still to download, the pull answers with the queued message instead of the
        // plain success message.
        assertEquals(activity.getString(R.string.pullSuccessTitle) + ": " + activity.getString(R.string.pullQueuedMessage),
                callBridge(() -> app.pullBookmarkMarker(books + "]")));

        // Android's part: the link, found through the manifest, starts the receiver; the service
        // that it starts queues the books in SCService, which keeps running once it is unbound.
        Intent link = shadowOf(activity).getNextStartedActivity();
        // Resolving the link through the package manager checks that the manifest routes it to
        // SchemeReceiverActivity, which is then built with that same intent.
        String receiverName = context.getPackageManager().resolveActivity(link, 0).activityInfo.name;
        assertEquals(SchemeReceiverActivity.class.getName(), receiverName);
        Activity receiver = Robolectric.buildActivity(Class.forName(receiverName).asSubclass(Activity.class), link)
                .create().get();
        idleUntil(receiver::isFinishing);
        // The service started from the link is waited on until it stops itself; only then is the
        // bound download service started, the handler destroyed and the binding released, in that
        // order.
        ServiceController<? extends Service> handler = ManifestBindings.start(context, null);
        idleUntil(() -> shadowOf(handler.get()).isStoppedBySelf());
        ManifestBindings.start(context, service);
        handler.destroy();
        ManifestBindings.unbound(context, service);
        // The acknowledgements for c6 and c7 end the wait; the files and catalogue rows are
        // checked after them.
        idleUntil(() -> server.requestedPaths().contains("/contents/ack-c6")
                && server.requestedPaths().contains("/contents/ack-c7"));

        for (String id : new String[] {"c6", "c7"}) {
            // Each book is stored as its id plus .gvf under SND/0001/contents on external storage,
            // for example SND/0001/contents/c6.gvf.
            assertTrue(new File(Environment.getExternalStorageDirectory(), "SND/0001/contents/" + id + ".gvf").isFile());
            assertEquals("Book " + id, ContentQueries.getContent(context, id).getTitle());
        }
        // c8 was listed for restore but not bought, so its file path is never requested.
        assertFalse(server.requestedPaths().contains("/contents/c8"));
    }

    /** A column of the rows as the app reads them (APP_URI leaves removed rows out). */
    private static String read(String table, String column, String where) {
        // A null where selects every row; the sort order is the column itself, so ids come back
        // as, for example, [m0, m1], and an empty result reads [].
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.withAppendedPath(ContentProviderUtils.APP_URI, table), new String[] {column}, where, null, column)) {
            List<String> values = new ArrayList<>();
            while (rows.moveToNext()) {
                values.add(rows.getString(0));
            }
            return values.toString();
        }
    }
}
