/*
 * Drives the bookmark backup against a local StoreServer over TLS from a device with no stored
 * account. Before each test the server is started, its settings are published and the JVM's trust
 * store is pointed at the server's own store. Conscrypt's cached default trust manager is then
 * cleared, so the next handshake rebuilds it from those properties. After each test the server
 * stops and the two host properties are cleared. The single test sends one backup through
 * BMHttpConnection, then asks BookmarkDownloader to register a content, and expects both to fail
 * with the same error code.
 */
package jp.co.welrirel.exapps.cloudshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubs.server.StoreServer;

/** The server leg of the bookmark backup and restore: BMHttpConnection and the restore check. */
@RunWith(CloudShelfBackupTest.HttpClientRunner.class)
public class CloudShelfBackupTest {

    /** Lets org.apache.http come from httpclient 4.5 rather than android-all's legacy copies. */
    public static class HttpClientRunner extends RobolectricTestRunner {
        public HttpClientRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Starts from the default configuration for the method and only keeps the
            // org.apache.http package and the named SSLSocketFactory class out of the sandbox's
            // instrumenting class loader, so those classes load from the test classpath instead.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http")
                    .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                    .build();
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private StoreServer server;

    @Before
    public void startStandIn() throws Exception {
        server = new StoreServer();
        server.start();
        server.setProperties();
        // The sandbox's TLS provider keeps the default trust it built first (the stand-in's own
        // TLS setup builds it): it is dropped so that it is built again from this trust store.
        System.setProperty("javax.net.ssl.trustStore", server.trustStorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // The field is static, so it is set to null with no instance; the three properties above
        // are already in place when the next handshake rebuilds it.
        Field cached = Class.forName("org.conscrypt.SSLParametersImpl").getDeclaredField("defaultX509TrustManager");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    @After
    public void stopStandIn() {
        // Only the two host properties are cleared; the trust-store properties stay set for any
        // later test in the same JVM.
        server.stop();
        System.clearProperty("exapps.api.host");
        System.clearProperty("exapps.http.host");
    }

    /**
     * The cloud shelf's session comes only with activation, which the licence stand-in refuses:
     * the server answers 401, the app then signs in by itself, which needs the account the device
     * stores (none here), and both the backup and the restore check report that code.
     */
    @Test
    public void backupAndRestoreCheckStopAtTheSignIn() throws Exception {
        // A backup body with one content, c1, and one bookmark, m1, that refers to it; the tag and
        // contents tables are empty.
        String backup = "{\"version\":1,\"id\":\"u1\",\"contents\":["
                + "{\"contents_id\":\"c1\",\"path\":\"/books/c1\",\"update_date\":\"2026/12/01 10:00:00\"}],"
                + "\"db_mst_tag\":[],\"db_tbl_contents\":[],"
                + "\"db_all_bookmark_info\":[{\"_id\":\"m1\",\"contents_id\":\"c1\"}]}";
        HttpResult refused = new BMHttpConnection(context).backup(backup);
        assertFalse(refused.isSuccess());
        assertEquals("B0009", refused.getErrorCode());
        // A second client with no stored account goes through the restore check and is expected to
        // stop at the same sign-in.
        BookmarkDownloader signedOut = new BookmarkDownloader(context);
        // registerContents returns ERROR_RESPONSE_FAILED, and getErrorCode then gives back the
        // code the server answered with.
        assertEquals(BookmarkSyncBase.ERROR_RESPONSE_FAILED, signedOut.registerContents(new String[] {"c1"}));
        assertEquals("B0009", signedOut.getErrorCode());
    }
}
