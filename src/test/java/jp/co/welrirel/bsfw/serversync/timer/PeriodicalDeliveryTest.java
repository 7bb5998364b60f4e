/*
 * Checks the scheduled-delivery path end to end under Robolectric. A broadcast to
 * PeriodicalTimerExpiredReceiver must start SCService with the shelf delivery extra, and the
 * started service, on a device whose licence check refuses, must queue no download and release its
 * wake lock. setUp publishes one content item on the StoreServer and trusts its keystore; tearDown
 * stops the server. A second test turns the delivery timer off and expects no service to be
 * started at all.
 */
package jp.co.welrirel.bsfw.serversync.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import jp.co.welrirel.bsfw.serversync.apis.DeliveryTimerApi;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.serversync.service.ManifestBindings;
import jp.co.welrirel.bsfw.serversync.service.SCService;
import stubs.server.StoreServer;

/** Scheduled delivery: the timer receiver asks SCService for a delivery, which reads the stand-in's list. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicalDeliveryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StoreServer server = new StoreServer();

    @Before
    public void setUp() throws Exception {
        server.addContent(new StoreServer.Content("mag-0001", "magazine",
                "issue one".getBytes(StandardCharsets.UTF_8)));
        server.start();
        server.setProperties();
        System.setProperty("javax.net.ssl.trustStore", server.trustStorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The server-check alarm's broadcast, as its pending intent sends it, delivered through the manifest. */
    private void fireServerTimer() {
        app.sendBroadcast(new Intent(app, PeriodicalTimerExpiredReceiver.class)
                .setAction(PeriodicalTimerExpiredReceiver.DL_LIST_CHECK_SERVER));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver's onReceive
        // before the assertions look at its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firedTimerStartsTheDeliveryOfSCService() throws Exception {
        fireServerTimer();
        // peekNextStartedService leaves the start intent in the queue, unlike
        // getNextStartedService in the other test.
        assertEquals("TIMER_TYPE_SHELF", shadowOf(app).peekNextStartedService()
                .getStringExtra(SCService.EXTRA_KEY_DELIVERY));

        // SCService, found through the manifest, takes its wake lock for the delivery and runs it on
        // its delivery thread; it stays behind the activation check, which the licence stand-in
        // refuses, so nothing is queued and the refused run gives the lock back.
        ServiceController<? extends Service> service = ManifestBindings.start(app, null);
        assertEquals(SCService.class, service.get().getClass());
        // The delivery runs on the service's own thread, so every looper, not only the main one,
        // is idled to let that work finish and post back.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        Cursor rows = app.getContentResolver().query(
                Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads"), null, null, null, null);
        // Zero rows in the downloads table shows the refused run added nothing to the queue.
        assertEquals(0, rows.getCount());
        rows.close();
        // getLatestWakeLock sees only the most recent lock, so the tag check makes sure it is
        // SCService's lock before isHeld is judged.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(SCService.class.getName(), shadowOf(lock).getTag());
        assertFalse(lock.isHeld());
        service.destroy();
    }

    @Test
    public void noDeliveryWhenTheDeliveryTimerIsOff() {
        // The switch is turned off before the broadcast, so the receiver must return without
        // starting any service; getNextStartedService gives null when nothing was queued.
        new DeliveryTimerApi(app).setStatus(false);
        fireServerTimer();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
