package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.SubscriptTable;

@RunWith(RobolectricTestRunner.class)
public class TbScratchTest {
    @Test
    public void scratch() throws Exception {
        ShadowLog.stream = System.out;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        Context app = RuntimeEnvironment.getApplication();
        ContentValues cv = new ContentValues();
        cv.put(ContentsColumns.CONTENTS_ID, "'per1'");
        cv.put(ContentsColumns.TITLE, "'Weekly'");
        cv.put(ContentsColumns.SORT_TITLE, "'weekly'");
        cv.put(ContentsColumns.FILE_PATH, "'/sdcard/SND/0001/contents/per1.book'");
        cv.put(ContentsColumns.CONTENTS_TYPE, 1);
        cv.put(ContentsColumns.PARENT_ID, "'weekly'");
        cv.put(ContentsColumns.START_DATE, "'2024/05/01 00:00:00'");
        System.out.println("INS " + app.getContentResolver().insert(Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents"), cv));
        cv = new ContentValues();
        cv.put(SubscriptTable.COLUMN_PARENT_ID, "'weekly'");
        cv.put(SubscriptTable.COLUMN_CONTENTS_ID, "'per1'");
        cv.put(SubscriptTable.COLUMN_PURCHASE_DATE, "'2024/05/01 00:00:00'");
        System.out.println("INS " + app.getContentResolver().insert(Uri.withAppendedPath(ContentProviderUtils.APP_URI, SubscriptTable.ALIAS), cv));
        System.out.println("PROJ " + java.util.Arrays.toString(ContentItem.getColumnNames(11)));
        System.out.println("SUBMODE " + new jp.co.welrirel.bsfw.setting.dbaccess.FontSettings(app).isSubscriptMode() + " EN " + new jp.co.welrirel.bsfw.setting.dbaccess.FontSettings(app).isEnabled());
        java.lang.reflect.Method m = ContentQueries.class.getDeclaredMethod("queryLatest", Context.class, int.class, int.class, CancelSignal.class);
        m.setAccessible(true);
        System.out.println("QL " + ((ContentItem[]) m.invoke(null, app, 100, 0, null)).length);
        ContentItem[] items = ContentQueries.getCategoryContents(app, 100, 0, null);
        System.out.println("ITEMS " + (items == null ? "null" : items.length));
        for (ContentItem it : items) System.out.println("IT " + it.getContentId());
        Cursor c = app.getContentResolver().query(Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents,subscript"),
            ContentItem.getColumnNames(11), "mst_subscript.parent_id = mst_contents.parent_id", null, null);
        System.out.println("MANUAL " + (c == null ? "null" : c.getCount()));
        c = app.getContentResolver().query(Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents"),
            new String[]{"contents_id","parent_id","START_DATE","delete_flag"}, null, null, null);
        while (c.moveToNext()) System.out.println("ROW " + c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
    
        String w = "mst_contents.START_DATE=(SELECT MAX(bcontents.START_DATE) FROM mst_contents bcontents   WHERE mst_contents.parent_id = bcontents.parent_id    AND     bcontents.delete_flag=0    AND     NOT EXISTS (       SELECT * FROM tbl_contents      WHERE         bcontents.contents_id = tbl_contents.contents_id        AND tbl_contents.tag_id = -2        AND tbl_contents.delete_flag = 0     )) AND (mst_subscript.parent_id = mst_contents.parent_id) ";
        String[] ws = { w, "mst_subscript.parent_id = mst_contents.parent_id", "mst_contents.START_DATE=(SELECT MAX(bcontents.START_DATE) FROM mst_contents bcontents   WHERE mst_contents.parent_id = bcontents.parent_id)"};
        for (String x : ws) {
        c = app.getContentResolver().query(Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents,subscript"),
            ContentItem.getColumnNames(11), x, null, " GROUP BY mst_contents.parent_id ORDER BY mst_subscript.purchase_date desc, mst_subscript.contents_id desc  LIMIT 100");
        System.out.println("MANUAL2 " + (c == null ? "null" : c.getCount()));
        c = app.getContentResolver().query(Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents,subscript"),
            ContentItem.getColumnNames(11), x, null, null);
        System.out.println("MANUAL3 " + (c == null ? "null" : c.getCount()));
        }
    }
}
