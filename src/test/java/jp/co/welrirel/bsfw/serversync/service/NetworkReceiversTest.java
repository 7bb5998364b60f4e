package jp.co.welrirel.bsfw.serversync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the network broadcasts make the sync service do (NetworkStateReceiver, WirelessStateReceiver, SCStatusMonitor). */
@RunWith(RobolectricTestRunner.class)
public class NetworkReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearAirplaneMode() {
        SCStatusMonitor.getInstance().setAirplaneMode(false);
    }

    private static Intent connectivity(int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }

    /** True when a thread waiting for the network (WifiStateWaiter) is woken by the broadcast. */
    private static boolean wakesWaiter(Runnable broadcast) throws Exception {
        final Object monitor = WifiStateWaiter.getInstance();
        final CountDownLatch waiting = new CountDownLatch(1);
        final boolean[] woke = new boolean[1];
        Thread waiter = new Thread(() -> {
            synchronized (monitor) {
                waiting.countDown();
                long start = System.nanoTime();
                try {
                    monitor.wait(3000);
                } catch (InterruptedException e) {
                    return;
                }
                woke[0] = System.nanoTime() - start < 2_000_000_000L;
            }
        });
        waiter.start();
        waiting.await();
        synchronized (monitor) {
            // the waiter has released the monitor: it is waiting now
        }
        broadcast.run();
        waiter.join();
        return woke[0];
    }

    @Test
    public void airplaneModeChangeCancelsAllDownloads() {
        new NetworkStateReceiver().onReceive(app, new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SCService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        assertTrue(started.getBooleanExtra(SCService.EXTRA_KEY_CANCELALL, false));

        // The status monitor does the same for a PC media sync, and keeps the airplane state.
        SCStatusMonitor monitor = SCStatusMonitor.getInstance();
        monitor.onReceive(app, new Intent("android.intent.action.MEDIA_SYNC_START"));
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(SCService.EXTRA_KEY_CANCELALL, false));
        monitor.onReceive(app, new Intent(SCService.ACTION_AIRPLANE_MODE).putExtra("state", true));
        assertTrue(monitor.isAirplaneMode());
        monitor.onReceive(app, new Intent(SCService.ACTION_AIRPLANE_MODE));
        assertFalse(monitor.isAirplaneMode());
    }

    @Test
    public void onlyTheAwaitedNetworkWakesTheWaiter() throws Exception {
        final WirelessStateReceiver wifi = new WirelessStateReceiver(WirelessStateReceiver.TYPE_WIFI);
        assertFalse(wakesWaiter(() -> wifi.onReceive(app, connectivity(ConnectivityManager.TYPE_MOBILE))));
        assertTrue(wakesWaiter(() -> wifi.onReceive(app, connectivity(ConnectivityManager.TYPE_WIFI))));

        // NetworkStateReceiver (waiting for any network) wakes on whichever network connects.
        assertTrue(wakesWaiter(() -> new NetworkStateReceiver().onReceive(app,
                connectivity(ConnectivityManager.TYPE_MOBILE))));
    }
}
