/*
 * Follows scheduled magazine delivery from start to end, with the activation check shadowed to
 * pass. A StoreServer is loaded with three subscribed issues and one recommended book. The timer
 * broadcast starts the delivery-list check, and the download rows are polled until none is still
 * waiting or running. The test then checks which issues were acknowledged and catalogued. Next it
 * launches the desk on a blank GL surface and renders frames until its subscription data set holds
 * both issues. Last, it opens the magazine tab and taps the first item, expecting the viewer
 * activity for that issue.
 */
package jp.co.welrirel.exapps.deskapp;

import static jp.co.welrirel.exapps.deskapp.DeskLaunch.field;
import static jp.co.welrirel.exapps.deskapp.DeskLaunch.firstItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import bsfw.client.BsfwClient;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.serversync.service.ManifestBindings;
import jp.co.welrirel.bsfw.serversync.service.ServedCard;
import jp.co.welrirel.bsfw.serversync.timer.PeriodicalTimerExpiredReceiver;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataSet;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineSprite2;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.lib.display.BlankGL;
import jp.co.welrirel.lib.display.RenderTarget;
import stubs.server.StoreServer;

/**
 * Scheduled delivery past the activation check (the one check, BsfwClient.queryStatus, passes
 * here alone): from the timer broadcast the delivery list's subscribed issues are fetched and
 * catalogued under their periodicals, and the desk started after lists them on its magazine tab.
 * Run: mvn -q test -Dtest=DeliveredIssuesTest -Dtest.forks=1
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h984dp-mdpi", shadows = DeliveredIssuesTest.ShadowActivated.class)
public class DeliveredIssuesTest {

    /** The activation check, passed. */
    @Implements(BsfwClient.class)
    public static class ShadowActivated {
        /**
         * Zero is the passing status, so every activation query in this class succeeds.
         */
        @Implementation
        public static int queryStatus(Context context) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** Serves an issue of the periodical (file, thumbnail, book info) and subscribes it, with the file's sum unless another is given. */
    private static void subscribe(StoreServer server, String id, String periodical, String md5sum) throws Exception {
        // The issue's file is its id's UTF-8 bytes, so each issue has its own content and its own
        // MD5.
        byte[] issue = id.getBytes(StandardCharsets.UTF_8);
        server.addContent(new StoreServer.Content(id, "mgzn", issue, "application/x-sharp-dotbook"));
        server.addContent(new StoreServer.Content("thumb-" + id, "mgzn", new byte[] {(byte) 0x89, 'P', 'N', 'G'}, "image/png"));
        server.addContent(new StoreServer.Content("info-" + id, "mgzn", StoreServer.bookInfoXml(id, id, periodical), "text/xml"));
        StringBuilder md5 = new StringBuilder();
        // Each of the 16 digest bytes becomes two lower-case hex digits, giving a 32-character
        // sum; a byte 0x0a, for example, gives 0a.
        for (byte b : MessageDigest.getInstance("MD5").digest(issue)) {
            md5.append(String.format("%02x", b));
        }
        // A given md5sum replaces the computed one, which is how an issue is made not to match its
        // file.
        server.addSubscribed(id, periodical, "mgzn", id, md5sum == null ? md5.toString() : md5sum);
    }

    /** The downloads' contents ids with their status and error detail, once none waits or runs. */
    private List<String> settledDownloads() throws Exception {
        List<String> rows = new ArrayList<>();
        // Polls at most 300 times with a 100 ms sleep, about 30 seconds in all, and idles every
        // looper first so that work queued on them by the services runs.
        for (int i = 0; i < 300 && rows.isEmpty(); i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            Thread.sleep(100);
            Cursor cursor = app.getContentResolver().query(Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads"),
                    new String[] {DownloadColumns.CONTENTS_ID, DownloadColumns.STATUS, DownloadColumns.DETAIL}, null, null, null);
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getInt(1) + " " + cursor.getInt(2));
            }
            cursor.close();
            // The pattern finds a status of 0 or 4 in the joined list, for example [wk-0007 4 0].
            // Only the status is followed by a space, so a detail value never matches. Such a list
            // counts as not settled and is cleared so the next poll starts fresh.
            if (rows.toString().matches(".* [04] .*")) {
                rows.clear();
            }
        }
        // An empty list means the downloads never settled within the polls, and the caller's
        // assertion then shows [].
        return rows;
    }

    /**
     * The delivery list's two subscribed issues of two periodicals are fetched, acknowledged and
     * catalogued under their periodicals (only the last was queued, and it failed with 50011 for
     * want of its periodical), the issue whose sum does not fit its file fails (50006), the
     * recommended book waits (6); the desk lists the two on its magazine tab, and a tap opens one.
     */
    @Test
    public void subscribedIssuesAreDeliveredToTheMagazineTab() throws Exception {
        StoreServer server = new StoreServer();
        subscribe(server, "wk-0007", "kite", null);
        subscribe(server, "mo-0003", "lark", null);
        // Same periodical as wk-0007, but with a sum that fits no file, so its download fails with
        // detail 50006.
        subscribe(server, "wk-0008", "kite", "0123456789abcdef0123456789abcdef");
        server.addRecommend("bk-0001", "book", "Book", "0123456789abcdef0123456789abcdef", 1);
        server.start();
        server.setProperties();
        ServedCard.mount(server);
        DeskLaunch.mountCard();

        // The timer broadcast with DL_LIST_CHECK_SERVER starts the server check; idling the main
        // looper delivers it before the services are started.
        app.sendBroadcast(new Intent(app, PeriodicalTimerExpiredReceiver.class)
                .setAction(PeriodicalTimerExpiredReceiver.DL_LIST_CHECK_SERVER));
        shadowOf(Looper.getMainLooper()).idle();
        ManifestBindings.start(app, null);
        List<String> rows = settledDownloads();
        // Expects status 5 for the two fetched issues, 2 with detail 50006 for the mismatched one,
        // and 6 for the waiting recommended book; on failure, the message lists all rows.
        assertTrue(rows.toString(), rows.contains("wk-0007 5 0") && rows.contains("mo-0003 5 0")
                && rows.contains("wk-0008 2 50006") && rows.contains("bk-0001 6 0"));
        assertTrue(server.requestedPaths().containsAll(List.of("/contents/ack-wk-0007", "/contents/ack-mo-0003")));
        List<String> issues = new ArrayList<>();
        for (ContentItem issue : ContentQueries.getRecentContents2(app, 0, null)) {
            issues.add(issue.getContentId() + " of " + issue.getParentId());
        }
        // the newest download comes first; both may be stamped in one second
        assertEquals(Set.of("wk-0007 of kite", "mo-0003 of lark"), new HashSet<>(issues));
        // The issue that failed its sum is never catalogued.
        assertNull(ContentQueries.getContent(app, "wk-0008"));

        DeskApp desk = DeskLaunch.launch();
        // A new user agrees to the first start's privacy notice (without notifications).
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only alert dialogs that are showing are clicked; their neutral button agrees to the
            // notice without notifications.
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            }
        }
        GL11 gl = BlankGL.create();
        RenderTarget engine = DeskLaunch.surfaceCreated(desk, gl);
        // Sizes the surface by LayoutScale's screen width and height, after the surface has been
        // created on the same GL object.
        engine.onSurfaceChanged(gl, LayoutScale.screenWidth, LayoutScale.screenHeight);
        DataLoader data = (DataLoader) field(DeskLaunch.tabSprite(desk), "bookData");
        // Renders one frame at a time, at most 200, until the subscription set has a record at
        // index 1, which means both issues are loaded.
        for (int i = 0; i < 200 && data.getDataSet(DataLoader.SET_SUBSCRIPT).getRecordAt(1) == null; i++) {
            DeskLaunch.frames(engine, gl, 1);
        }
        DataSet shown = data.getDataSet(DataLoader.SET_SUBSCRIPT);
        List<String> listed = new ArrayList<>();
        // Records are read from index 0 up to the first null.
        for (int i = 0; shown.getRecordAt(i) != null; i++) {
            listed.add(shown.getRecordAt(i).getContentId());
        }
        assertEquals(Set.of("wk-0007", "mo-0003"), new HashSet<>(listed));
        // Tab icon 3 opens the magazine tab, whose sprite is item 3 of the tab sprite's items
        // list; 30 frames let it lay out before the first item's position is read.
        DeskLaunch.tapTabIcon(desk, 3);
        DeskLaunch.frames(engine, gl, 30);
        MagazineSprite2 magazine = (MagazineSprite2) ((List<?>) field(DeskLaunch.tabSprite(desk), "items")).get(3);
        int[] issue = firstItem(magazine.getListView());
        while (shadowOf(desk).getNextStartedActivity() != null) {
            // earlier starts are not the tap's
        }
        // Down and up share one timestamp at the first item's x and y, a tap with no movement; 20
        // frames then let the desk act on it.
        long down = SystemClock.uptimeMillis();
        DeskLaunch.touch(desk, MotionEvent.ACTION_DOWN, down, issue[0], issue[1]);
        DeskLaunch.touch(desk, MotionEvent.ACTION_UP, down, issue[0], issue[1]);
        DeskLaunch.frames(engine, gl, 20);
        Intent viewer = shadowOf(desk).getNextStartedActivity();
        assertEquals("jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity", viewer.getComponent().getClassName());
        // The viewer is expected to receive, as its ContentID, the first record listed in the
        // subscription set.
        assertEquals(listed.get(0), viewer.getStringExtra("ContentID"));
    }
}
