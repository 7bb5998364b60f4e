package jp.co.welrirel.bsfw.serversync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import jp.co.welrirel.bsfw.serversync.apis.CloudShelfApi;
import stubs.server.StoreServer;

/** The cloud shelf and bookmark sync that SCService starts for its cloudsync extra. */
@RunWith(RobolectricTestRunner.class)
public class SCServiceCloudSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StoreServer server = new StoreServer();

    @Before
    public void setUp() throws Exception {
        server.addUser("reader1", "secret123", "reader1@example.com");
        server.start();
        server.setProperties();
        System.setProperty("javax.net.ssl.trustStore", server.trustStorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The desk's sync request reaches SCService, whose sync takes the service's wake lock and runs
     * on the sync thread up to the activation check (the licence stand-in refuses): no request is
     * sent, no sync time is kept, and the refused run gives the lock back and stops the service.
     */
    @Test
    public void deskSyncStaysBehindTheActivation() throws Exception {
        new CloudShelfApi(app).requestSync(true, false, false);
        assertEquals("SYNC_TYPE_DESK", shadowOf(app).peekNextStartedService()
                .getStringExtra(SCService.EXTRA_KEY_CLOUDSYNC));
        ServiceController<? extends Service> controller = ManifestBindings.start(app, null);
        long end = System.currentTimeMillis() + 30000;
        while (!shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }

        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull("the sync took SCService's wake lock", lock);
        assertEquals(SCService.class.getName(), shadowOf(lock).getTag());
        assertFalse(lock.isHeld());
        assertTrue(server.requestedPaths().isEmpty());
        assertTrue(CloudShelfApi.needsSyncDialog(app));
        controller.destroy();
    }
}
