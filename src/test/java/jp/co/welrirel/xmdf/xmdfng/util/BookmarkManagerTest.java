package jp.co.welrirel.xmdf.xmdfng.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.exapps.bookshelfapp.MarkerListApp;
import jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity;
import jp.co.welrirel.uiparts.optionmenu.OptionMenu;
import jp.co.welrirel.xmdf.xmdfng.XmdfUIActivity;

/** A bookmark added in the viewer, which the shelf opened, is listed by MarkerListApp. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {

    private Application app;

    @Before
    public void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ContentValues cv = new ContentValues();
        cv.put(ContentsColumns.CONTENTS_ID, "'m1'");
        cv.put(ContentsColumns.TITLE, "'Marked'");
        cv.put(ContentsColumns.FILE_PATH, "'/sdcard/SND/0001/contents/m1.book'");
        cv.put(ContentsColumns.CONTENTS_TYPE, 1);
        cv.put(ContentsColumns.MIME_TYPE, "'text/plain'");
        assertNotNull(app.getContentResolver().insert(
                Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents"), cv));
    }

    /** Android starts what the intent names, found through the manifest, and draws it at its size. */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(type.getName(), found.activityInfo.name);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        return activity;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Chooses an item of the viewer's menu (MenuPresenter's desk menu, an OptionMenu), as a tap on
     * its view does.
     */
    private static void menuItem(XmdfUIActivity viewer, int id) throws Exception {
        OptionMenu menu = (OptionMenu) field(field(field(field(viewer, "mXmdfUiMenuManager"), "menuView"),
                "deskMenu"), "optionMenu");
        menu.findItem(id).view.performClick();
        idle();
    }

    @Test
    public void aBookmarkAddedInTheViewerIsListedByMarkerListApp() throws Exception {
        ViewWrapperActivity wrapper = start(ViewWrapperActivity.class, new Intent(Intent.ACTION_MAIN)
                .setClassName(app, "jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity")
                .putExtra("ContentID", "m1").putExtra("MarkerID", "").putExtra("Mode", "back"));
        XmdfUIActivity viewer = start(XmdfUIActivity.class, shadowOf(wrapper).getNextStartedActivity());
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));

        // the menu's bookmark item opens the colour list; the first colour marks the page shown
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        menuItem(viewer, 12);
        ListView colours = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        colours.performItemClick(colours.getAdapter().getView(0, null, colours), 0, 0);
        idle();
        InfoEntry[] marks = BookmarkDao.listContents(app, "m1", 0);
        assertEquals(1, marks.length);
        assertEquals("&1", marks[0].getUrl());

        // the menu's marker list item opens MarkerListApp for the book, which lists the bookmark
        menuItem(viewer, 3);
        Intent markers = shadowOf(app).getNextStartedActivity();
        MarkerListApp screen = start(MarkerListApp.class, markers);
        for (int i = 0; i < 250 && (screen.mainListView.getAdapter() == null
                || screen.mainListView.getAdapter().getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        ListAdapter rows = screen.mainListView.getAdapter();
        // one row between the list's spacer rows
        assertEquals(3, rows.getCount());
        assertEquals("&1", ((InfoEntry) rows.getItem(1)).getUrl());
    }

    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
