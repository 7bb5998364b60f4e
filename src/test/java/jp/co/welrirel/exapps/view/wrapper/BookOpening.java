package jp.co.welrirel.exapps.view.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.util.Screens;

/** A book opened as the shelf opens it, through ViewWrapperActivity, on the device the wrapper checks. */
public final class BookOpening {

    private BookOpening() {
    }

    /** A mounted card with room, and the device id a device has (Robolectric leaves it unset). */
    public static Application device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        return app;
    }

    /**
     * As a finished download registers a book in the catalogue, with its file on the card; a path
     * under /sdcard (a device's link to the card, which this host lacks) is kept as the card's path.
     */
    public static void addBook(Application app, String id, String mimeType, int type, String path,
            String downloadPath) {
        File file = new File(ContentProviderUtils.resolveSdcardPath(path));
        try {
            file.getParentFile().mkdirs();
            assertTrue(file.exists() || file.createNewFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ContentValues cv = new ContentValues();
        cv.put(ContentsColumns.CONTENTS_ID, "'" + id + "'");
        cv.put(ContentsColumns.TITLE, "'Book " + id + "'");
        cv.put(ContentsColumns.FILE_PATH, "'" + file + "'");
        cv.put(ContentsColumns.CONTENTS_TYPE, type);
        cv.put(ContentsColumns.MIME_TYPE, "'" + mimeType + "'");
        if (downloadPath != null) {
            cv.put(ContentsColumns.DOWNLOAD_PATH, "'" + downloadPath + "'");
        }
        assertNotNull(app.getContentResolver().insert(
                Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents"), cv));
    }

    /** Android starts what the intent names, found through the manifest, and draws it at its size. */
    public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(type.getName(), found.activityInfo.name);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        Screens.draw(controller.get().getWindow().getDecorView(), 480, 800);
        return controller;
    }

    /** The shelf opens a book with its ContentID. */
    public static ViewWrapperActivity openFromShelf(String id) {
        return start(ViewWrapperActivity.class, new Intent(Intent.ACTION_MAIN)
                .setClassName(RuntimeEnvironment.getApplication(),
                        "jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity")
                .putExtra("ContentID", id).putExtra("MarkerID", "").putExtra("Mode", "back")).get();
    }
}
