package jp.co.welrirel.xmdf.xmdfng.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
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

import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.exapps.bookshelfapp.MarkerListApp;
import jp.co.welrirel.xmdf.xmdfng.ViewerContext;

/** Bookmarks the viewer adds (the viewer itself stays refused by its device checks). */
@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {

    private Context context;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        context = RuntimeEnvironment.getApplication();
        ContentValues cv = new ContentValues();
        cv.put(ContentsColumns.CONTENTS_ID, "'m1'");
        cv.put(ContentsColumns.TITLE, "'Marked'");
        cv.put(ContentsColumns.FILE_PATH, "'/sdcard/SND/0001/contents/m1.book'");
        cv.put(ContentsColumns.CONTENTS_TYPE, 1);
        assertNotNull(context.getContentResolver().insert(
                Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents"), cv));
    }

    private static BookmarkInfo position(int kind, String position) {
        BookmarkInfo info = new BookmarkInfo();
        info.setKind(kind);
        info.setCurrentPosition(position);
        return info;
    }

    @Test
    public void aBookmarkAddedInTheViewerIsStoredAndListedByMarkerListApp() throws Exception {
        // as openContents sets the book and the bookmark menu saves the picked colour (kind 3)
        ViewerContext.getInstance().setCurrentPath("m1");
        BookmarkManager manager = new BookmarkManager(context);
        assertTrue(manager.saveBookmark(context, position(3, "p:120"), BookmarkControl.ICON_KEY_2));
        assertTrue(manager.hasBookmark(BookmarkControl.ICON_KEY_2));
        // the last-read position the viewer saves on close (kind 4)
        manager.saveBookmark(context, position(4, "p:300"), 0);

        // reopening the book loads the stored colour bookmark again
        assertTrue(new BookmarkManager(context).hasBookmark(BookmarkControl.ICON_KEY_2));

        // the viewer's "marker list" menu opens MarkerListApp for the book
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(context, MarkerListApp.class.getName())
                .putExtra("Mode", "MarkerList").putExtra("ID", "m1").putExtra("MarkerID", "");
        MarkerListApp list = Robolectric.buildActivity(MarkerListApp.class, intent).setup().get();
        for (int i = 0; i < 250 && (list.mainListView.getAdapter() == null
                || list.mainListView.getAdapter().getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        ListAdapter adapter = list.mainListView.getAdapter();
        // one row between the list's spacer rows: the last-read position is not listed
        assertEquals(3, adapter.getCount());
        InfoEntry listed = (InfoEntry) adapter.getItem(1);
        assertEquals("p:120", listed.getUrl());
    }
}
