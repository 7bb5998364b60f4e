/*
 * Mounts XmdfFileProvider under its authority and checks that a page under a book path is refused
 * until an archive is handed to the provider. After the hand-over the type is reported, yet the
 * protected entry still yields no descriptor. The handed-over archive is static state, so it is
 * freed after each test.
 */
package jp.co.welrirel.xmdf.xmdfng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;

@RunWith(RobolectricTestRunner.class)
public class XmdfFileProviderTest {

    private static final String BOOK = "/sdcard/SND/0001/contents/w1.book";

    @After
    public void closeArchive() {
        XmdfFileProvider.freeContentManagerConnector();
    }

    @Test
    public void servesOnlyFromAnOpenArchiveAndTheProtectedArchiveYieldsNothing() throws Exception {
        Robolectric.setupContentProvider(XmdfFileProvider.class, "jp.co.welrirel.xmdffileprovider");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The page URI is the provider prefix, then the book path, then the entry inside the book.
        Uri page = Uri.parse(XmdfFileProvider.PROVIDER_CONTENT_STRING + BOOK + "/kjroot.html");

        // no archive handed over yet
        assertNull(resolver.openAssetFileDescriptor(page, "r"));

        // as BaseWebView opens a book's archive and hands it over
        BvaArchive archive = new BvaArchive(resolver);
        archive.open(BOOK, 1);
        // The error callback throws, so any failure the provider reports while serving fails the
        // test.
        XmdfFileProvider.setContentManagerConnector(archive, e -> { throw new AssertionError(e); });
        assertEquals("text/html", resolver.getType(page));
        // the native archive refuses to read the protected entry, so nothing is served
        assertNull(resolver.openAssetFileDescriptor(page, "r"));
    }
}
