/*
 * Registers UlProvider under XorFileDescriptor's authority and checks that opening a URI through
 * the resolver fails with FileNotFoundException when the path has the wrong shape, when no key
 * exists yet, or when the id names a descriptor that was never opened.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UlProviderTest {

    /**
     * fail throws an AssertionError, which this catch does not catch, so an open that succeeds
     * fails the test.
     */
    private static void assertRefused(ContentResolver resolver, Uri uri) {
        try {
            resolver.openAssetFileDescriptor(uri, "r");
            fail("opened " + uri);
        } catch (FileNotFoundException expected) {
            // refused as the provider's code says
        }
    }

    @Test
    public void refusesMalformedAndUnopenedIds() {
        // Registers the provider with Robolectric so the resolver sends content URIs of this
        // authority to it.
        Robolectric.setupContentProvider(UlProvider.class, XorFileDescriptor.ULCP_AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri base = XorFileDescriptor.Contract.CONTENT_URI;

        // not two segments under the contract's uri
        assertRefused(resolver, Uri.parse("content://" + XorFileDescriptor.ULCP_AUTHORITY + "/other/1/2"));
        assertRefused(resolver, base);
        // an id while no file was opened yet (no key)
        assertRefused(resolver, Uri.withAppendedPath(base, "7"));
        // with a key, the native library refuses to attach a descriptor that it never opened
        new XorFileDescriptor();
        assertRefused(resolver, Uri.withAppendedPath(base, "7"));
    }
}
