/*
 * Builds an in-memory thumbnail database of the shape ThumbnailViewPort reads, hands it to the
 * view together with an archive that yields no image, and waits for the listener's onFinished. It
 * then taps the second cell and checks that the click callback reports that page's file and index.
 * The listener only records the calls, and the main looper is idled so that callbacks posted from
 * the loader thread are delivered.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery.port;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;
import jp.co.welrirel.exapps.thumbnailview.ThumbnailView;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailViewPortTest {

    private static SQLiteDatabase thumbnailDatabase() {
        // With a null path, the database lives only in memory and disappears when it is closed.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table tbl_viewID (view_id integer, binding integer)");
        db.execSQL("create table tbl_thumbnail (view_id integer, dsp_order integer, file_name text,"
                + " caption text, page_expression integer, link text, level integer)");
        // The view id 7 here is the one the test later passes to setContentsViewId.
        db.execSQL("insert into tbl_viewID values (7, 0)");
        // Five portrait pages and one landscape page; the portrait view lists level 0 only.
        for (int i = 1; i <= 5; i++) {
            // Rows with dsp_order 1 to 5 give p1.jpg to p5.jpg, captioned "Page 1" to "Page 5".
            db.execSQL("insert into tbl_thumbnail values (7, " + i + ", 'p" + i + ".jpg', 'Page " + i
                    + "', 0, '', 0)");
        }
        // The only row at level 1, so it must not appear among the portrait view's cells.
        db.execSQL("insert into tbl_thumbnail values (7, 9, 'land.jpg', 'Land', 0, '', 1)");
        return db;
    }

    @Test
    public void showsTheContentsPagesAndReportsTheTappedOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ThumbnailViewPort view = new ThumbnailViewPort(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(view);
        final List<String> clicked = new ArrayList<String>();
        final List<Boolean> finished = new ArrayList<Boolean>();
        view.setThumbnailViewListener(new ThumbnailView.ThumbnailViewListener() {
            @Override
            public void onItemClicked(String contentsPath, long id, int thumbnailIndex) {
                clicked.add(contentsPath + "#" + thumbnailIndex);
            }

            @Override
            public void onFinished() {
                finished.add(true);
            }

            @Override
            public void onBackPressed() {
            }
        });

        // The viewer hands over the content's archive (not opened here) and its database.
        view.setDataSource(new BvaArchive(activity.getContentResolver()), thumbnailDatabase());
        view.setContentsViewId(7);
        // Right after this call the view is still invisible; it turns visible only once loading
        // ends.
        view.release();
        assertEquals(View.INVISIBLE, view.getVisibility());

        // The view shows itself once every page has been tried on the loader thread; the archive
        // yields no image, so each page keeps its blank placeholder.
        for (int i = 0; i < 100 && finished.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // onFinished must fire exactly once for one load.
        assertEquals(1, finished.size());
        assertEquals(View.VISIBLE, view.getVisibility());

        // A tap inside the second cell reports that page's file and its index.
        Rect cell = view.getCellRect(1);
        float x = cell.left + 10;
        // The touch point is moved down by labelHeight from the top of the cell, so it lands past
        // the label strip.
        float y = cell.top + view.labelHeight + 10;
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 50 ms apart, make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The listener gets the cell's file_name and the zero-based index 1.
        assertEquals("[p2.jpg#1]", clicked.toString());
    }
}
