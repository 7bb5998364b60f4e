/*
 * BsfwClient.readRecordText is shadowed to return a fixed text, so the reset screen has an account
 * password to compare the entry against. The test stores a new secret password, enters that text
 * on the reset screen and dismisses the done dialog. It then uses SecretModeTest's login helpers
 * to check that the stored password went back to the default.
 */
package jp.co.welrirel.exapps.tools;

import static jp.co.welrirel.exapps.tools.SecretModeTest.enter;
import static jp.co.welrirel.exapps.tools.SecretModeTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import bsfw.client.BsfwClient;
import jp.co.welrirel.exapps.tools.sharp.common.PasswordLockStore;
import jp.co.welrirel.util.R;

/**
 * The secret password's reset from behind the account record, which only an activation stores
 * (the licence stand-in keeps none): its read answers a made-up account password here alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SecretModeResetTest.AccountRecord.class)
public class SecretModeResetTest {

    /**
     * The Config annotation on this class applies the shadow only to this class's test.
     */
    @Implements(BsfwClient.class)
    public static class AccountRecord {
        @Implementation
        protected static String readRecordText(Context context) {
            // The shadow returns the same text the test types, so the entry matches the record.
            return "account";
        }
    }

    @Test
    public void theAccountPasswordSetsTheSecretPasswordBackToTheDefault() {
        SecretModeResetActivity screen = SecretModeTest.start(SecretModeResetActivity.class);
        // Saving 2468 gives the reset something to undo, and RESULT_SUCCESS confirms the save
        // took.
        assertEquals(PasswordLockStore.RESULT_SUCCESS, new PasswordLockStore(screen).savePassword("2468"));
        ((EditText) screen.findViewById(R.id.password_main)).setText("account");
        screen.findViewById(R.id.ok_button).performClick();

        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.secret_mode_reset_done_title), shadowOf(done).getTitle().toString());
        // The neutral button closes the done dialog. Idling runs its handler, which finishes the
        // reset screen.
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        SharpSecretLogin next = login();
        // Afterwards 2468 is refused and the screen stays open, while 7777, the default password,
        // is accepted and finishes it.
        enter(next, "2468");
        assertFalse(next.isFinishing());
        enter(next, "7777");
        assertTrue(next.isFinishing());
    }
}
