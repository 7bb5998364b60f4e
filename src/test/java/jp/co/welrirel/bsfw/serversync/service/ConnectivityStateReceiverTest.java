/*
 * Calls ConnectivityStateReceiver's onReceive directly with hand-built data-state intents and
 * checks the connected flag of the ConnectivityLock handed to it through setLockObject. The After
 * method sets the lock back to null, so no test's lock is still set when the next test runs.
 */
package jp.co.welrirel.bsfw.serversync.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data-connection broadcast wakes a download that waits for the connection. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityStateReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityStateReceiver receiver = new ConnectivityStateReceiver();

    @After
    public void dropLock() {
        receiver.setLockObject(null);
    }

    private static Intent dataState(String state) {
        Intent intent = new Intent(ConnectivityStateReceiver.ACTION_ANY_DATA_STATE);
        // The state extra is added only for a non-null argument, so passing null yields an intent
        // with no state at all.
        if (state != null) {
            intent.putExtra(ConnectivityStateReceiver.STATE_KEY, state);
        }
        return intent;
    }

    @Test
    public void connectedStateMarksTheWaitingLockConnected() {
        ConnectivityModel.ConnectivityLock lock = new ConnectivityModel.ConnectivityLock();
        receiver.setLockObject(lock);

        // Only "CONNECTED" is expected to set the flag; a state in between, such as "CONNECTING",
        // leaves it false.
        receiver.onReceive(context, dataState("CONNECTING"));
        assertFalse(lock.isConnected());

        receiver.onReceive(context, dataState("CONNECTED"));
        assertTrue(lock.isConnected());
    }

    @Test
    public void missingStateCountsAsDisconnected() {
        ConnectivityModel.ConnectivityLock lock = new ConnectivityModel.ConnectivityLock();
        receiver.setLockObject(lock);

        receiver.onReceive(context, dataState(null));
        assertFalse(lock.isConnected());
    }

    @Test
    public void cancelReleasesTheWaiter() throws Exception {
        final ConnectivityModel.ConnectivityLock lock = new ConnectivityModel.ConnectivityLock();
        receiver.setLockObject(lock);
        final boolean[] woke = new boolean[1];
        // The waiter holds the lock's monitor and checks the connected flag again after each wait,
        // which lasts at most 5 s. It sets woke only once the flag is true, and returns without
        // setting it if interrupted.
        Thread waiter = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    while (!lock.isConnected()) {
                        try {
                            lock.wait(5000);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    woke[0] = true;
                }
            }
        });
        waiter.start();
        // The 100 ms pause gives the waiter time to start waiting. The static cancel takes no
        // lock, so it has to reach the lock set earlier to mark it connected and wake the waiter.
        Thread.sleep(100);

        ConnectivityStateReceiver.cancel();
        // The join is limited to 5 s, so a waiter that never wakes fails the assertion instead of
        // hanging the test.
        waiter.join(5000);
        assertTrue(woke[0]);
    }
}
