package jp.co.welrirel.gpapps.external.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import app.lea.LeaConstants;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;

/** Book data for other apps: nothing is handed out without the session that the licence check starts. */
@RunWith(RobolectricTestRunner.class)
public class LEAProviderTest {

    private ContentResolver resolver;

    @Before
    public void addBook() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(ContentsColumns.CONTENTS_ID, "'b1'");
        cv.put(ContentsColumns.TITLE, "'Book'");
        cv.put(ContentsColumns.FILE_PATH, "'/sdcard/SND/0001/contents/b1.book'");
        cv.put(ContentsColumns.CONTENTS_TYPE, 1);
        resolver.insert(Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents"), cv);
    }

    private Cursor ask(String token, String func, String cid, String[] labels) {
        return ask("1234/" + token + "/" + func + "/" + cid + "/0", labels);
    }

    /** A query of another app: /crc/token/func/cid/argument. */
    static Cursor ask(String path, String[] labels) {
        Uri uri = Uri.parse("content://" + LeaConstants.PROVIDER_AUTHORITY + "/" + path);
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, labels, null, null, null);
    }

    /** The single row of an error cursor: a non-zero code and "detail:::message". */
    static int errorCode(Cursor c) {
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertTrue(c.getString(1).contains(":::"));
        return c.getInt(0);
    }

    @Test
    public void everyFunctionIsRefusedWithoutTheSessionToken() {
        String forged = "0123456789abcdef0123456789abcdef";
        assertEquals(92010, errorCode(ask(forged, "GET_FILE_LIST", "b1", LeaConstants.FILE_NAME_ERROR_LABELS)));
        assertEquals(92010, errorCode(ask(forged, "GET_DESK_PACKAGE", "b1", LeaConstants.PACKAGE_ERROR_LABELS)));
        assertEquals(92010, errorCode(ask(forged, "CLOSE_FILE", "b1", LeaConstants.ERROR_LABELS_BASIC)));
    }

    /**
     * The cache-space and USB-debugging checks pass; the session-key handshake (transformBytes)
     * refuses, so no session starts (92010) and nothing is handed out.
     */
    @Test
    public void sessionStartStopsAtTheSessionKeyHandshake() {
        Cursor start = ask("00112233445566778899aabbccddeeff", "SESSION_START", "b1", LeaConstants.RESPONSE_ERROR_LABELS);
        assertEquals(92010, errorCode(start));
        assertNotEquals(0, errorCode(ask("00112233445566778899aabbccddeeff", "GET_DESK_PACKAGE", "b1",
                LeaConstants.PACKAGE_ERROR_LABELS)));
    }

    @Test
    public void unknownBookIsRefused() {
        assertEquals(92009, errorCode(ask("00112233445566778899aabbccddeeff", "SESSION_START", "nobook",
                LeaConstants.RESPONSE_ERROR_LABELS)));
    }
}
