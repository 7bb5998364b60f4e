package jp.co.welrirel.exapps.cloudshelf;

import static jp.co.welrirel.exapps.cloudshelf.CloudShelfActivityTest.addContent;
import static jp.co.welrirel.exapps.cloudshelf.CloudShelfActivityTest.callBridge;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import bsfw.client.BsfwClient;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.BookmarkInfo;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.BookmarkStore;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.exapps.R;
import stubs.server.StoreServer;

/**
 * The cloud shelf's backup and restore from behind the account record, which only an activation
 * stores (the licence stand-in keeps none): its reads answer a made-up account here alone.
 */
@RunWith(CloudShelfActivityTest.HttpClientRunner.class)
@Config(shadows = CloudShelfSignedInTest.AccountRecord.class)
public class CloudShelfSignedInTest {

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

    /** The shelf page backs up two books with their bookmarks; the restore brings back a removed bookmark and a moved book's path. */
    @Test
    public void backupAndRestoreBringBackTheBookmarksAndPaths() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        Context context = RuntimeEnvironment.getApplication();
        StoreServer server = CloudShelfActivityTest.serve();
        server.addUser("user1", "pass1", "user1@example.com");
        BookmarkInfo[] marks = new BookmarkInfo[2];
        for (int i = 0; i < 2; i++) {
            String id = "c" + i;
            server.addContent(new StoreServer.Content(id, "book", new byte[1]));
            addContent(id, "Book " + i);
            marks[i] = new BookmarkInfo("m" + i, id, 4, 0, 0, 0, 0, 120 + i, "12", null, 0,
                    null, null, 0, 0, "pos-120", 2, null, "2026/12/01 10:00:0" + i);
        }
        assertEquals(0, BookmarkStore.add(context, marks));

        CloudShelfActivity activity = CloudShelfActivityTest.launch().get();
        JsObjAppAccessUtil app =
                (JsObjAppAccessUtil) shadowOf(activity.webView).getJavascriptInterface("AppWebAccessUtil");
        String books = "[{\"cid\":\"c0\",\"title\":\"Book 0\"},{\"cid\":\"c1\",\"title\":\"Book 1\"}]";
        assertEquals(activity.getString(R.string.pushSuccessTitle) + ": " + activity.getString(R.string.pushSuccessMessage),
                callBridge(() -> app.pushBookmarkMarker(books)));

        assertEquals(0, BookmarkStore.remove(context, new BookmarkInfo[] {marks[0]}));
        assertEquals("[m1]", read("bookmarkinfo", "_id", null));
        addContent("c1", "Book 1", "/sdcard/moved/c1.book");
        assertEquals(activity.getString(R.string.pullSuccessTitle) + ": " + activity.getString(R.string.pullSuccessMessage),
                callBridge(() -> app.pullBookmarkMarker(books)));

        assertEquals("[m0, m1]", read("bookmarkinfo", "_id", null));
        assertEquals("[/sdcard/books/c1.book]", read("contents", "file_path", "contents_id='c1'"));
        server.stop();
    }

    /** A column of the rows as the app reads them (APP_URI leaves removed rows out). */
    private static String read(String table, String column, String where) {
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
