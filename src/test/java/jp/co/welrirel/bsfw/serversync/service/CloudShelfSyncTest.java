package jp.co.welrirel.bsfw.serversync.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import bsfw.client.BsfwClient;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.BookmarkInfo;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.BookmarkStore;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.TagRecord;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.TagStore;
import jp.co.welrirel.bsfw.cmc.provider.AuthorTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.serversync.CloudShelfDownloader;
import jp.co.welrirel.bsfw.serversync.DownloadRequest;
import jp.co.welrirel.bsfw.serversync.ISCCloudShelfService;
import jp.co.welrirel.bsfw.serversync.apis.CloudShelfApi;
import jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.exapps.view.wrapper.BookOpening;
import stubs.server.StoreServer;

/**
 * The cloud sync of shelf and bookmarks past the activation check, which these tests alone pass
 * (the activation status and the account record's user id); the rest runs as the app runs it,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudShelfSyncTest.Activated.class)
public class CloudShelfSyncTest {

    /** An activated device whose account record holds the user {@link #user}. */
    @Implements(BsfwClient.class)
    public static class Activated {
        static String user;

        @Implementation
        public static int queryStatus(Context context) {
            return 0;
        }

        @Implementation
        public static String readPrimaryText(Context context) {
            return user;
        }
    }

    /** One server for the class: the sync service keeps its URLs in static fields. */
    private static StoreServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new StoreServer();
            server.start();
            server.setProperties();
        }
        ServedCard.mount(server);
        app = BookOpening.device();
    }

    /** The user's books c1 and c2 on the server's cloud shelf. */
    private void own(String user) {
        Activated.user = user;
        for (String id : new String[] {"c1", "c2"}) {
            server.cloudSync().addOwned(user, id, "book", "Book " + id, "0123456789abcdef0123456789abcdef");
        }
    }

    /** The sync as the desk (or the settings screen) starts it, run by SCService to its end. */
    private void sync(boolean desk) throws Exception {
        new CloudShelfApi(app).requestSync(desk, false, !desk);
        ServiceController<? extends Service> service = ManifestBindings.start(app, null);
        long end = System.currentTimeMillis() + 30000;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        service.destroy();
    }

    /** The cloud shelf's rows: content id, action, status. */
    private List<String> shelf() {
        Cursor rows = app.getContentResolver().query(Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf"),
                new String[] {CloudShelfColumns.CONTENTS_ID, CloudShelfColumns.ACTION, CloudShelfColumns.STATUS},
                null, null, CloudShelfColumns.CONTENTS_ID);
        List<String> list = new ArrayList<>();
        while (rows.moveToNext()) {
            list.add(rows.getString(0) + " " + rows.getInt(1) + " " + rows.getInt(2));
        }
        rows.close();
        return list;
    }

    /**
     * The desk's sync writes the two owned books' cloud-shelf rows (action 7, waiting 4) and their
     * catalogue rows, and keeps its time; at the settings screen's sync the book that the server
     * now lists as cancelled leaves the cloud shelf.
     */
    @Test
    public void deskSyncShelvesTheOwnedBooksAndACancelledOneLeaves() throws Exception {
        own("reader1");
        sync(true);
        assertEquals("[c1 7 4, c2 7 4]", shelf().toString());
        assertEquals("Book c2", ContentQueries.getContent(app, "c2").getTitle());
        assertFalse(CloudShelfApi.needsSyncDialog(app));

        server.cloudSync().takeOff("reader1", "c2", "canceled");
        sync(false);
        assertEquals("[c1 7 4]", shelf().toString());
    }

    /** The desk's sync stores the author that the server lists for the owned books. */
    @Test
    public void deskSyncStoresTheBooksAuthor() throws Exception {
        own("reader7");
        sync(true);
        Cursor rows = app.getContentResolver().query(Uri.withAppendedPath(ContentProviderUtils.APP_URI, "author"),
                new String[] {AuthorTable.AUTHOR_ID_COLUMN, AuthorTable.AUTHOR_COLUMN}, null, null, null);
        assertTrue(rows.moveToFirst());
        assertEquals("a1 Author One", rows.getString(0) + " " + rows.getString(1));
        rows.close();
    }

    /**
     * The two local bookmarks reach the server whole (the default tag names are multi-byte), and
     * the bookmark that it holds from another device comes into the bookmark table.
     */
    @Test
    public void bookmarksGoUpAndComeBack() throws Exception {
        own("reader2");
        server.cloudSync().putUserData("reader2", "c1", new JSONObject("{\"contents\":[{\"contents_id\":\"c1\"}],"
                + "\"db_mst_tag\":[],\"db_tbl_contents\":[],\"db_all_bookmark_info\":[{\"_id\":\"m9\","
                + "\"contents_id\":\"c1\",\"kind\":4,\"view_id\":0,\"flow_index\":0,\"start_offset\":0,"
                + "\"end_offset\":0,\"position\":300,\"color\":0,\"text_comment_font_size\":0,"
                + "\"text_comment_font_color\":0,\"bookmark_color\":2,\"updated\":\"2026/12/02 10:00:00\"}]}"));
        for (String id : new String[] {"c1", "c2"}) {
            BookOpening.addBook(app, id, "application/x-sharp-dotbook", 1, "/sdcard/books/" + id + ".book", null);
            assertEquals(0, BookmarkStore.add(app, new BookmarkInfo[] {new BookmarkInfo("m-" + id, id, 4, 0, 0, 0, 0,
                    120, "12", null, 0, null, null, 0, 0, "pos-120", 2, null, "2026/12/01 10:00:00")}));
        }
        sync(true);

        for (String id : new String[] {"c1", "c2"}) {
            // the posted bookmark comes after the one held from the other device
            JSONArray held = server.cloudSync().userData("reader2", id).getJSONArray("db_all_bookmark_info");
            JSONObject mark = held.getJSONObject(held.length() - 1);
            assertEquals("m-" + id + " 120 pos-120", mark.getString("_id") + " " + mark.getInt("position") + " "
                    + mark.getString("currentposition"));
        }
        BookmarkInfo[] marks = BookmarkStore.getBookmarksByIds(app, new String[] {"c1"});
        assertEquals(2, marks.length);
        assertEquals(300, (marks[0].getName().equals("m9") ? marks[0] : marks[1]).getOrder());
    }

    /** A local bookmark whose date is empty still goes up with its book's entry. */
    @Test
    public void bookmarkWithAnEmptyDateGoesUp() throws Exception {
        own("reader7");
        BookOpening.addBook(app, "c1", "application/x-sharp-dotbook", 1, "/sdcard/books/c1.book", null);
        assertEquals(0, BookmarkStore.add(app, new BookmarkInfo[] {new BookmarkInfo("m-c1", "c1", 4, 0, 0, 0, 0,
                120, "12", null, 0, null, null, 0, 0, "pos-120", 2, null, "")}));
        sync(true);
        JSONArray held = server.cloudSync().userData("reader7", "c1").getJSONArray("db_all_bookmark_info");
        assertEquals("m-c1", held.getJSONObject(held.length() - 1).getString("_id"));
    }

    /**
     * Every book's entry of the sync's bookmark upload carries the whole tag table: with 150 tags
     * and 100 bookmarked books the request passes 1 MB, so none of it is sent.
     */
    @Test
    public void bookmarkUploadOverOneMegabyteIsNotSent() throws Exception {
        own("reader6");
        TagRecord[] tags = new TagRecord[150];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = new TagRecord("t" + i, "Tag " + i, 1, "2026/12/01 10:00:00", "2026/12/01 10:00:00");
        }
        assertEquals(0, TagStore.addTags(app, tags));
        for (int i = 0; i < 100; i++) {
            String id = "b" + i;
            BookOpening.addBook(app, id, "application/x-sharp-dotbook", 1, "/sdcard/books/" + id + ".book", null);
            assertEquals(0, BookmarkStore.add(app, new BookmarkInfo[] {new BookmarkInfo("m-" + id, id, 4, 0, 0, 0, 0,
                    120, "12", null, 0, null, null, 0, 0, "pos-120", 2, null, "2026/12/01 10:00:00")}));
        }
        sync(true);
        assertNull(server.cloudSync().userData("reader6", "b0"));
    }

    /** CloudShelfApi bound to the sync service, found through the manifest, as the desk binds it. */
    private CloudShelfApi bound() throws Exception {
        ManifestBindings.bind(app, ISCCloudShelfService.class.getName());
        CloudShelfApi api = new CloudShelfApi(app);
        api.bindToService();
        shadowOf(Looper.getMainLooper()).idle();
        return api;
    }

    /**
     * The cover of a shelved book, fetched again over a longer one that an earlier attempt left in
     * its temporary file, is the new image alone.
     */
    @Test
    public void coverFetchedOverALongerLeftoverIsTheNewImage() throws Exception {
        own("reader8");
        server.addContent(new StoreServer.Content("thumb-c1", "book", new byte[] {1, 2, 3}, "image/jpeg"));
        sync(true);
        File covers = new File(Environment.getExternalStorageDirectory(), "SND/0001/covers");
        covers.mkdirs();
        Files.write(new File(covers, "c1.jpg.tmp").toPath(), new byte[] {9, 9, 9, 9, 9, 9});
        Cursor row = app.getContentResolver().query(Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf"),
                new String[] {CloudShelfColumns.ID_COLUMN}, CloudShelfColumns.CONTENTS_ID + "='c1'", null, null);
        assertTrue(row.moveToFirst());
        DownloadRequest cover = new DownloadRequest();
        cover.downloadId = row.getInt(0);
        row.close();
        cover.contentId = "c1";
        cover.url = "https://" + server.httpsHost() + "/contents/thumb-c1";
        cover.action = 7;
        assertEquals(0, new CloudShelfDownloader(app, SCStatusMonitor.getInstance()).downloadThumbnail(cover).status);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(covers, "c1.jpg").toPath()));
    }

    /**
     * The bookmark sync on a device east of GMT keeps its time in GMT, as the next sync reads it
     * back: the time it keeps is now, not nine hours ahead.
     */
    @Test
    public void bookmarkSyncKeepsItsTimeInGmt() throws Exception {
        own("reader8");
        sync(true);
        SharedPreferences kept = app.getSharedPreferences("SCCloudShelfApi", Context.MODE_PRIVATE);
        kept.edit().remove(CloudShelfSyncService.BOOKMARK_LASTSYNC_KEY).commit();
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            bound().startSync(CloudShelfSyncService.SYNC_REQUEST_BOOKMARK, false);
            long end = System.currentTimeMillis() + 30000;
            while (!kept.contains(CloudShelfSyncService.BOOKMARK_LASTSYNC_KEY) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        } finally {
            TimeZone.setDefault(zone);
        }
        SimpleDateFormat gmt = new SimpleDateFormat(CloudShelfSyncService.DATE_FORMAT_PATTERN);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        long saved = gmt.parse(kept.getString(CloudShelfSyncService.BOOKMARK_LASTSYNC_KEY, null)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - saved) < 10 * 60 * 1000);
    }

    /** The results that the sync's completion broadcasts carry, as the desk's receiver reads them. */
    private List<Boolean> completions() {
        List<Boolean> results = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getBooleanExtra("result", false));
            }
        }, new IntentFilter(SCService.ACTION_SYNC_COMPLEATED), Context.RECEIVER_EXPORTED);
        return results;
    }

    /**
     * Waits (up to 10 s) until the given number of completion broadcasts has come in, moving the
     * clock on so that the service's delayed posts run.
     */
    private void awaitCompletions(List<Boolean> results, int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (results.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * The desk hears how each sync ended: a success for one that went through, and a failure for
     * one whose step fails (the card has too little room left to write the shelf's rows).
     */
    @Test
    public void syncReportsWhetherItsStepsWentThrough() throws Exception {
        own("reader9");
        List<Boolean> results = completions();
        sync(true);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        sync(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[true, false]", results.toString());
    }

    /**
     * A download started while no cloud-shelf row waits finds nothing to fetch and ends as done,
     * and a later start runs again.
     */
    @Test
    public void downloadWithNothingWaitingEndsAndStartsAgain() throws Exception {
        // the monitor is one for the whole process: no earlier test's download holds it here
        SCStatusMonitor.getInstance().setPending(false);
        List<Boolean> results = completions();
        CloudShelfApi api = bound();
        for (int run = 1; run <= 2; run++) {
            assertTrue(api.startDownload());
            awaitCompletions(results, run);
        }
        assertEquals("[true, true]", results.toString());
    }

    /** The desk's stop (cancel all) finds the waiting cloud-shelf rows that the sync queued. */
    @Test
    public void deskStopFindsTheQueuedRows() throws Exception {
        own("reader3");
        sync(true);
        bound().stopServerSync();
        assertEquals("[c1 7 9, c2 7 9]", shelf().toString());
    }

    /**
     * After the desk's sync (the user's shelf is empty), the book-info update fetches a content
     * that the server marks as bought by the user into the catalogue; an unbought one stays out.
     */
    @Test
    public void bookInfoUpdateFetchesABoughtContent() throws Exception {
        Activated.user = "reader4";
        server.cloudSync().markBought("reader4", "c7", "book", "Book c7", "0123456789abcdef0123456789abcdef");
        sync(true);
        CloudShelfApi api = bound();
        CountDownLatch done = new CountDownLatch(2);
        api.setStatusListener((id, result, status) -> done.countDown());
        api.updateContentsInfo("c7");
        api.updateContentsInfo("c8");
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals("Book c7", ContentQueries.getContent(app, "c7").getTitle());
        assertNull(ContentQueries.getContent(app, "c8"));
    }
}
