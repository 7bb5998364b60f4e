/*
 * Binds SCService's login interface under Robolectric and checks that a password login on a device
 * that is not activated ends with an error code and no signed-in user. setUp registers a user on
 * the StoreServer, starts it, points the JVM trust store at the server's keystore and fixes the
 * device ID before the service is created and bound. The test takes a cookie, registers a Result
 * callback under it and waits on the callback's latch for the outcome. tearDown destroys the
 * service before stopping the server.
 */
package jp.co.welrirel.bsfw.serversync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import jp.co.welrirel.bsfw.serversync.ISCLoginCallback;
import jp.co.welrirel.bsfw.serversync.ISCLoginService;
import stubs.server.StoreServer;

/** Login through SCService's ISCLoginService (bound with its action) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SCServiceLoginTest {

    private final StoreServer server = new StoreServer();
    private ServiceController<SCService> controller;
    private ISCLoginService login;

    /** Records what the login service reports: onFinish on success, onCode with the error. */
    private static class Result extends ISCLoginCallback.Stub {
        /**
         * Counted down by onFinish or onCode; with a count of one, only the first report releases
         * the waiting test, and a second report changes nothing here.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * -1 means no outcome yet; onFinish stores 0 and onCode stores the reported code, so the
         * last report wins.
         */
        final AtomicInteger code = new AtomicInteger(-1);

        @Override public void onFinish() { code.set(0); done.countDown(); }
        @Override public void onCode(int c) { code.set(c); done.countDown(); }
        /**
         * These callbacks leave the latch alone, so only a final report ends the wait.
         */
        @Override public void onStart() { }
        @Override public void onProgress(String message, int percent) { }
        @Override public void onMessage(String msg) { }
        @Override public void onFailure(String msg) { }
    }

    @Before
    public void setUp() throws Exception {
        server.addUser("reader1", "secret123", "reader1@example.com");
        server.start();
        server.setProperties();
        // Set before the service opens its first HTTPS connection, because the default SSL context
        // reads these properties when it is first built.
        System.setProperty("javax.net.ssl.trustStore", server.trustStorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Put in place before create() so the service finds a device identifier from its first
        // run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");

        controller = Robolectric.buildService(SCService.class).create();
        // The interface's class name serves as the intent action; a binder not matching it would
        // fail the assertNotNull below.
        IBinder binder = controller.get().onBind(new Intent(ISCLoginService.class.getName()));
        login = ISCLoginService.Stub.asInterface(binder);
        assertNotNull(login);
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop();
    }

    /**
     * The device is not activated (the licence stand-in refuses and keeps no account record), so
     * the account is not stored and the password login is refused before any request is sent.
     */
    @Test
    public void loginStaysBehindTheActivation() throws Exception {
        Result result = new Result();
        // Every later call passes this cookie, so the callback registered under it receives this
        // session's reports.
        int cookie = login.getCookie();
        login.registerCallback(cookie, result);

        assertFalse(login.setUserAccount(cookie, "reader1", "secret123"));
        login.passwordLogin(cookie);

        // await returns false on timeout, so a service that never reports fails here instead of
        // hanging the build.
        assertTrue(result.done.await(30, TimeUnit.SECONDS));
        // 74001 must arrive through onCode; a 0 here would mean onFinish ran instead.
        assertEquals(74001, result.code.get());
        // No signed-in user on the server confirms the login request never reached it.
        assertNull(server.getSignedInUser());
        login.unregisterCallback(result);
    }
}
