/*
 * Feeds media intents to SdCardStateMonitor's static handler from a focused activity. It checks
 * that an eject raises a dialog whose positive button starts the desk and clears the changed flag,
 * and that suppression shows nothing. The monitor keeps its state in statics, so tearDown
 * dismisses any dialog and resets it after every test.
 */
package jp.co.welrirel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SdCardStateMonitorTest {

    /**
     * JUnit creates a new instance per test, so each test gets its own activity.
     */
    private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        SdCardStateMonitor.dismissDialog();
        SdCardStateMonitor.reset();
    }

    /**
     * Gives the window focus and drains the main looper before delivering the event, so the
     * handler sees a focused screen with no pending main-thread work.
     */
    private void cardEvent(String action) {
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(
                screen.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        SdCardStateMonitor.handleSdCardEvent(screen, new Intent(action, Uri.parse("file:///sdcard")));
    }

    @Test
    public void ejectedCardAsksToReturnToTheDesk() {
        cardEvent(Intent.ACTION_MEDIA_EJECT);
        assertTrue(SdCardStateMonitor.isSdCardStateChanged());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so anything the click posted has run before the started activity
        // and the flag are read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("jp.co.welrirel.exapps.deskapp.DeskApp", started.getComponent().getClassName());
        assertEquals("on", started.getStringExtra("Sdcard"));
        assertFalse(SdCardStateMonitor.isSdCardStateChanged());
    }

    @Test
    public void suppressedMonitorShowsNoDialog() {
        SdCardStateMonitor.setSuppressDialog(true);
        cardEvent(Intent.ACTION_MEDIA_EJECT);
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
