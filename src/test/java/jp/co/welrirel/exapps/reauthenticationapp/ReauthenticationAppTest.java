package jp.co.welrirel.exapps.reauthenticationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.bsfw.serversync.ISCLoginService;
import jp.co.welrirel.bsfw.serversync.service.ManifestBindings;
import jp.co.welrirel.util.ResourceIds;
import stubs.server.StoreServer;

/**
 * Re-activation from ReauthenticationApp through SCService's login service. The account it
 * re-activates is the one a finished activation stored in the licence record; activation stays
 * refused here, so no account is stored and the screen's activation ends in the login error on the
 * device, whatever the password, before any request reaches the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReauthenticationAppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StoreServer server = new StoreServer();
    private ServiceController<? extends Service> service;
    private ActivityController<ReauthenticationApp> controller;

    @Before
    public void setUp() throws Exception {
        server.addUser("reader1", "secret123", "reader1@example.com");
        server.start();
        // These host properties are cleared in tearDown, so later tests do not inherit this
        // server's address.
        server.setProperties();
        // A fixed Android ID gives code that reads the device id the same value on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        service = ManifestBindings.bind(app, ISCLoginService.class.getName());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        service.destroy();
        server.stop();
        // Cleared here because setProperties set them and system properties outlive the test.
        System.clearProperty("exapps.api.host");
        System.clearProperty("exapps.http.host");
    }

    @Test
    public void activationWithoutAStoredAccountIsRefusedAsALoginError() throws Exception {
        controller = Robolectric.buildActivity(ReauthenticationApp.class,
                new Intent(app, ReauthenticationApp.class)).setup();
        ReauthenticationApp screen = controller.get();
        // the header shows the screen's own title, the one its notification names
        assertEquals(screen.getString(ResourceIds.StringIds.REAUTH_TITLE), screen.getTitle().toString());
        ((EditText) screen.findViewById(ResourceIds.ViewIds.password_input)).setText("secret123");
        screen.findViewById(ResourceIds.ViewIds.confirm_button).performClick();

        // The result comes from another thread, so the loop alternates idling the main looper with
        // short real sleeps until an AlertDialog is showing or 30 seconds pass; idling alone would
        // not wait for that thread.
        AlertDialog shown = null;
        long end = System.currentTimeMillis() + 30000;
        while (shown == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The dialog must be showing, so an earlier dialog that was dismissed does not count.
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
                shown = (AlertDialog) ShadowDialog.getLatestDialog();
            } else {
                Thread.sleep(20);
            }
        }
        assertNotNull("no result dialog", shown);
        assertEquals(screen.getString(ResourceIds.StringIds.login_error_title), shadowOf(shown).getTitle().toString());
        // The message is the login error text followed by a bracketed code.
        assertEquals(screen.getString(ResourceIds.StringIds.login_error_message) + "(110001)",
                shadowOf(shown).getMessage().toString());
        // No signed-in user and no requested paths show that the refusal happened on the device.
        assertNull(server.getSignedInUser());
        assertEquals(Collections.emptyList(), server.requestedPaths());

        // OK on a login error stays on the screen (only service errors go back to the desk).
        // The dialog belongs to the login service's thread, which runs its button and then closes it.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to 300 times 20 ms, about 6 seconds, for the service's thread to close the
        // dialog.
        for (int i = 0; i < 300 && shown.isShowing(); i++) {
            Thread.sleep(20);
        }
        assertFalse(shown.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        // No activity was started, so the screen stayed after OK.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
