package jp.co.welrirel.gpapps.external.provider;

import static jp.co.welrirel.gpapps.external.provider.LEAProviderTest.ask;
import static jp.co.welrirel.gpapps.external.provider.LEAProviderTest.errorCode;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContextWrapper;
import android.database.Cursor;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import app.lea.LeaConstants;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.manager.CacheBridge;
import jp.co.welrirel.exapps.view.wrapper.BookOpening;

/** Book data for another app, from behind the session-key handshake: the session outlives the provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LEASessionTest.PassedHandshake.class)
public class LEASessionTest {

    /** The handshake (the licence check) passes: it makes the session's response, answered as its token. */
    @Implements(CacheBridge.class)
    public static class PassedHandshake {
        @Implementation
        protected static byte[] transformBytes(int mode, byte[] key, byte[] iv, byte[] data, ContextWrapper ctx) {
            new Random().nextBytes(data);
            return data.clone();
        }
    }

    @Test
    public void aSessionStartedServesItsTokenOnceTheProviderIsMadeAgain() {
        Application app = BookOpening.device();
        BookOpening.addBook(app, "b1", "text/plain", 1, "/sdcard/SND/0001/contents/b1.book", null);
        Cursor start = ask("1234/00112233445566778899aabbccddeeff/SESSION_START/b1/0", LeaConstants.RESPONSE_ERROR_LABELS);
        start.moveToLast();
        String token = LeaConstants.bytesToHex(start.getBlob(0));
        // a new process: the provider is made again without the token it held, which it reads back
        ReflectionHelpers.setStaticField(LEAProvider.class, "sessionToken", null);
        Robolectric.buildContentProvider(LEAProvider.class).create();
        Cursor list = ask("-1/" + token + "/GET_FILE_LIST/b1/0", LeaConstants.FILE_NAME_ERROR_LABELS);
        list.moveToLast();
        assertEquals(ContentQueries.getContent(app, "b1").getFilePath(), list.getString(0));
        // the protected archive itself stays refused
        assertEquals(90101, errorCode(ask("1234/" + token + "/GET_FILE_LIST/b1/0", LeaConstants.FILE_NAME_ERROR_LABELS)));
        ask("1234/" + token + "/ADD_AUTO_BOOKMARK/b1/5", LeaConstants.ERROR_LABELS_SECONDARY);
        Cursor mark = ask("1234/" + token + "/GET_AUTO_BOOKMARK/b1/0", LeaConstants.POSITION_ERROR_LABELS);
        mark.moveToLast();
        assertEquals("5", mark.getString(0));
        assertEquals(92010, errorCode(ask("1234/00112233445566778899aabbccddeeff/GET_AUTO_BOOKMARK/b1/0",
                LeaConstants.POSITION_ERROR_LABELS)));
        // a book deleted on the shelf keeps its row without a file, and is refused as unknown
        ContentQueries.deleteAndBackup(app, "b1", null);
        assertEquals(92009, errorCode(ask("1234/" + token + "/GET_FILE_LIST/b1/0", LeaConstants.FILE_NAME_ERROR_LABELS)));
    }
}
