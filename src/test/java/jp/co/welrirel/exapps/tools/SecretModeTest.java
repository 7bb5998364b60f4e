package jp.co.welrirel.exapps.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.exapps.tools.view.SliderCheckBox;
import jp.co.welrirel.util.R;
import jp.co.welrirel.util.ResourceIds.ViewIds;

/** Secret mode: the password login, the password change and the on/off switch. */
@RunWith(RobolectricTestRunner.class)
public class SecretModeTest {

    private static SharpSecretLogin login() {
        return Robolectric.buildActivity(SharpSecretLogin.class).setup().get();
    }

    private static void enter(Activity screen, String password) {
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((Button) screen.findViewById(R.id.login_ok_button)).performClick();
    }

    /**
     * One test, as PasswordLockStore keeps the path of its key file for the life of the process.
     */
    @Test
    public void loginAdmitsTheRightPasswordAndAChangedOneReplacesIt() {
        SharpSecretLogin screen = login();
        Button ok = (Button) screen.findViewById(R.id.login_ok_button);
        assertFalse(ok.isEnabled());
        ((EditText) screen.findViewById(R.id.password)).setText("123");
        assertFalse(ok.isEnabled());

        enter(screen, "1234");
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.login_password_incorrect),
                ((TextView) screen.findViewById(R.id.instructions)).getText().toString());

        // the first password is the default one
        enter(screen, "7777");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        SecretPasswordChangeActivity change =
                Robolectric.buildActivity(SecretPasswordChangeActivity.class).setup().get();
        ListView list = (ListView) change.findViewById(ViewIds.setting_list);
        android.view.View body = list.getAdapter().getView(0, null, list);
        EditText first = (EditText) body.findViewById(R.id.txtSetPassword);
        EditText again = (EditText) body.findViewById(R.id.txtPasswordAgain);
        TextView message = (TextView) body.findViewById(R.id.txtPasswordMessage);
        KeyEvent enterKey = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);

        first.setText("123");
        first.dispatchKeyEvent(enterKey);
        assertEquals(change.getString(R.string.password_length_error), message.getText().toString());

        first.setText("2468");
        again.setText("2468");
        again.dispatchKeyEvent(enterKey);
        assertEquals(change.getString(R.string.password_changed), message.getText().toString());

        SharpSecretLogin next = login();
        enter(next, "7777");
        assertFalse(next.isFinishing());
        enter(next, "2468");
        assertTrue(next.isFinishing());
    }

    @Test
    public void secretModeSwitchIsStored() {
        SecretModeOnOffActivity screen = Robolectric.buildActivity(SecretModeOnOffActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(ViewIds.setting_list);
        SliderCheckBox slider = (SliderCheckBox) list.getAdapter().getView(0, null, list)
                .findViewById(ViewIds.slider_check_box);
        assertFalse(slider.isChecked());
        SeekBar bar = (SeekBar) slider.findViewById(ViewIds.seekBar);
        bar.setProgress(70);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(new FontSettings(RuntimeEnvironment.getApplication()).getSecretMode());
    }

    @Test
    public void resetRefusesAPasswordThatIsNotTheAccountOne() {
        SecretModeResetActivity screen = Robolectric.buildActivity(SecretModeResetActivity.class).setup().get();
        EditText password = (EditText) screen.findViewById(R.id.password_main);
        Button ok = (Button) screen.findViewById(R.id.ok_button);
        assertFalse(ok.isEnabled());
        password.setText("account");
        ok.performClick();

        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.secret_mode_reset_error_title), shadowOf(error).getTitle().toString());
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", password.getText().toString());
        assertFalse(screen.isFinishing());
    }
}
