package jp.co.welrirel.xmdf.xmdfng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.xmdf.xmdfng.ui.view.XMDFView;

@RunWith(RobolectricTestRunner.class)
public class XmdfUIActivityTest {

    private Context context;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        context = RuntimeEnvironment.getApplication();
    }

    /** As a finished download registers a book in the catalogue. */
    private void addBook(String id, String mimeType) {
        ContentValues cv = new ContentValues();
        cv.put(ContentsColumns.CONTENTS_ID, "'" + id + "'");
        cv.put(ContentsColumns.TITLE, "'Book " + id + "'");
        cv.put(ContentsColumns.FILE_PATH, "'/sdcard/SND/0001/contents/" + id + ".book'");
        cv.put(ContentsColumns.CONTENTS_TYPE, 1);
        cv.put(ContentsColumns.MIME_TYPE, "'" + mimeType + "'");
        assertNotNull(context.getContentResolver().insert(
                Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents"), cv));
    }

    private static String errorMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private XmdfUIActivity open(String id) {
        Intent intent = new Intent(context, XmdfUIActivity.class).putExtra("ContentID", id);
        XmdfUIActivity activity = Robolectric.buildActivity(XmdfUIActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void anXmdfBookIsBuiltIntoTheViewerLayersButTheRefusedDeviceCheckShowsTheError() {
        addBook("x1", "application/x-sharp-xmdf");
        XmdfUIActivity activity = open("x1");

        // the XMDF view, the zoom effect, the palette layer and the menu layer were set up
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(4, content.getChildCount());
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof XMDFView);

        // setSI refuses: 70003, kept through the wrappers of openContents and onResume
        assertEquals("An error occurred.\n(70003)", errorMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTypeWithoutAViewIsRefusedBeforeTheLayersAndTheChecks() {
        addBook("u1", "application/x-unknown-book");
        XmdfUIActivity activity = open("u1");
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertEquals("An error occurred.\n(71010-90062)", errorMessage());
    }
}
