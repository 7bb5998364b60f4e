package jp.co.welrirel.exapps.notifyapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.exapps.R;
import jp.co.welrirel.exapps.notifyapp.components.NotifyList;

@RunWith(RobolectricTestRunner.class)
public class NotifyAppTest {

    /** The notices (books.db) live on the mounted storage. */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    private static void addNotice(String id, String title, String released, String read) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("type", 0);
        values.put("title", title);
        values.put("release_date", released);
        values.put("read_date", read);
        values.put("file_path", "/notices/" + id + ".xmdf");
        values.put("not_after", "2099/12/31 00:00:00");
        values.put("delete_flag", 0);
        values.put("mime_type", "application/x-sharp-xmdf");
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.withAppendedPath(ContentProviderUtils.APP_URI, "information"), values);
    }

    @Test
    public void listsTheNoticesNewestFirstAndOpensTheTappedOne() {
        addNotice("N1", "Maintenance", "2026/01/05 10:00:00", "2026/01/06 09:00:00");
        addNotice("N2", "New titles", "2026/02/01 10:00:00", null);

        NotifyApp app = Robolectric.buildActivity(NotifyApp.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        NotifyList list = (NotifyList) app.findViewById(R.id.notify_list);
        ListAdapter adapter = list.getAdapter();
        // A blank row leads and trails the notices.
        assertEquals(4, adapter.getCount());

        View first = adapter.getView(1, null, list);
        list.performItemClick(first, 1, adapter.getItemId(1));
        Intent opened = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals("jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity",
                opened.getComponent().getClassName());
        assertEquals("N2", opened.getStringExtra("ContentID"));
    }
}
