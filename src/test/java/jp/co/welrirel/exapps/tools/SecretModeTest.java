/*
 * Robolectric tests drive the secret-mode screens by starting each activity from an explicit
 * intent, typing into its fields and clicking its buttons, then checking texts, dialogs, finishing
 * state and stored settings. Password and lock state carry from one login screen to the next
 * through what the login stores. So the change test first logs in with the default password, then
 * expects only the new one to work. The shelf test inserts two books through the content provider
 * and reopens the shelf after each menu action, so every list it reads reflects the stored secret
 * mark and the secret-mode setting.
 */
package jp.co.welrirel.exapps.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.exapps.bookshelfapp.NetBookShelfApp;
import jp.co.welrirel.exapps.bookshelfapp.NetBookShelfAppTest;
import jp.co.welrirel.exapps.tools.view.SliderCheckBox;
import jp.co.welrirel.exapps.view.wrapper.BookOpening;
import jp.co.welrirel.uiparts.optionmenu.OptionMenu;
import jp.co.welrirel.util.R;
import jp.co.welrirel.util.ResourceIds.ViewIds;
import jp.co.welrirel.util.Screens;

/** Secret mode: the password login, the password change, the on/off switch and the shelf's Secret on/off. */
@RunWith(RobolectricTestRunner.class)
public class SecretModeTest {

    /** The screen as Android starts it from an explicit intent, found through the manifest and drawn. */
    static <T extends Activity> T start(Class<T> type) {
        // type.getName() gives the fully qualified class name that setClassName expects, and get()
        // hands back the started activity itself.
        return BookOpening.start(type, new Intent().setClassName(RuntimeEnvironment.getApplication(), type.getName())).get();
    }

    /**
     * Each call builds a new login activity, so state shared between two calls can only come from
     * what the login screen stores.
     */
    static SharpSecretLogin login() {
        return start(SharpSecretLogin.class);
    }

    /**
     * The text is set before the click so the OK handler reads the new password.
     */
    static void enter(Activity screen, String password) {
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
        // The test shows that an empty field and a three-character entry both leave OK disabled.
        assertFalse(ok.isEnabled());
        ((EditText) screen.findViewById(R.id.password)).setText("123");
        assertFalse(ok.isEnabled());

        // A wrong four-digit password keeps the screen open and replaces the instructions with the
        // incorrect-password message.
        enter(screen, "1234");
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.login_password_incorrect),
                ((TextView) screen.findViewById(R.id.instructions)).getText().toString());

        // the first password is the default one
        enter(screen, "7777");
        // The correct password finishes the screen with RESULT_OK as its result.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The change form is the first row of a settings list; getView(0, null, list) builds that
        // row without a recycled view, and its fields are used directly.
        SecretPasswordChangeActivity change = start(SecretPasswordChangeActivity.class);
        ListView list = (ListView) change.findViewById(ViewIds.setting_list);
        android.view.View body = list.getAdapter().getView(0, null, list);
        EditText first = (EditText) body.findViewById(R.id.txtSetPassword);
        EditText again = (EditText) body.findViewById(R.id.txtPasswordAgain);
        TextView message = (TextView) body.findViewById(R.id.txtPasswordMessage);
        // Releasing the enter key is what submits a field here; sent from the first field holding
        // "123", it produces the length error.
        KeyEvent enterKey = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);

        first.setText("123");
        first.dispatchKeyEvent(enterKey);
        assertEquals(change.getString(R.string.password_length_error), message.getText().toString());

        // Both fields hold the same four digits before the key goes to the confirmation field,
        // which yields the changed message.
        first.setText("2468");
        again.setText("2468");
        again.dispatchKeyEvent(enterKey);
        assertEquals(change.getString(R.string.password_changed), message.getText().toString());

        // On a new login screen the old default is now refused and the new password accepted.
        SharpSecretLogin next = login();
        enter(next, "7777");
        assertFalse(next.isFinishing());
        enter(next, "2468");
        assertTrue(next.isFinishing());
    }

    @Test
    public void theLockStaysWhenTheLoginIsOpenedAgain() {
        SharpSecretLogin screen = login();
        // Five wrong entries in a row bring up a dialog whose positive button leads to the screen
        // finishing.
        for (int i = 0; i < 5; i++) {
            enter(screen, "1234");
        }
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the tasks posted to the main thread, so the work started by the click
        // completes before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        // A second login screen shows the locked dialog on its first entry, so the lock outlives
        // the activity that set it.
        SharpSecretLogin again = login();
        enter(again, "1234");
        AlertDialog lock = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(lock.isShowing());
        assertEquals(again.getString(R.string.login_locked_title), shadowOf(lock).getTitle().toString());
    }

    @Test
    public void secretModeSwitchIsStored() {
        // The switch is the SliderCheckBox in the first list row and starts unchecked.
        SecretModeOnOffActivity screen = start(SecretModeOnOffActivity.class);
        ListView list = (ListView) screen.findViewById(ViewIds.setting_list);
        SliderCheckBox slider = (SliderCheckBox) list.getAdapter().getView(0, null, list)
                .findViewById(ViewIds.slider_check_box);
        assertFalse(slider.isChecked());
        SeekBar bar = (SeekBar) slider.findViewById(ViewIds.seekBar);
        // Setting progress to 70 and calling the stop-tracking callback directly stands in for
        // dragging and releasing the thumb; the result is read back through a new FontSettings.
        bar.setProgress(70);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(new FontSettings(RuntimeEnvironment.getApplication()).getSecretMode());
    }

    @Test
    public void resetRefusesAPasswordThatIsNotTheAccountOne() {
        SecretModeResetActivity screen = start(SecretModeResetActivity.class);
        // OK starts disabled while the password field is empty.
        EditText password = (EditText) screen.findViewById(R.id.password_main);
        Button ok = (Button) screen.findViewById(R.id.ok_button);
        assertFalse(ok.isEnabled());
        password.setText("account");
        ok.performClick();

        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.secret_mode_reset_error_title), shadowOf(error).getTitle().toString());
        // The neutral button closes the error; the field is then empty and the reset screen stays
        // open.
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", password.getText().toString());
        assertFalse(screen.isFinishing());
    }

    /**
     * Item ids in the shelf's item menu; findItem returns null for an item the menu does not
     * offer.
     */
    private static final int MENU_SECRET_ON = 1;
    private static final int MENU_SECRET_OFF = 2;

    /** The shelf as Android starts it, drawn once at its size, after its list has loaded. */
    private static NetBookShelfApp shelf() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Intent start = new Intent().setClassName(context, NetBookShelfApp.class.getName());
        // A non-null result confirms the manifest declares the shelf for this explicit intent.
        assertNotNull(context.getPackageManager().resolveActivity(start, 0));
        NetBookShelfApp shelf = Robolectric.buildActivity(NetBookShelfApp.class, start).setup().get();
        ListView list = (ListView) shelf.findViewById(ViewIds.book_list);
        // Polls up to 250 times with 20 ms sleeps, about five seconds, idling the main looper so
        // results posted by the loading work are delivered, and stops as soon as the adapter is
        // set.
        for (int i = 0; i < 250 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle delivers anything posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();
        // Drawing the window at 480 by 800 lays out the rows before tests read them.
        Screens.draw(shelf.getWindow().getDecorView(), 480, 800);
        return shelf;
    }

    private static List<String> titles(NetBookShelfApp shelf) {
        ListView list = (ListView) shelf.findViewById(ViewIds.book_list);
        List<String> titles = new ArrayList<String>();
        // A new row view is built for each position and its title read, so the list keeps adapter
        // order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(ViewIds.item_title))
                    .getText().toString());
        }
        return titles;
    }

    /** Long-taps the book's row and returns the item menu the shelf shows for it. */
    private static OptionMenu longTap(NetBookShelfApp shelf, String title) throws Exception {
        ListView list = (ListView) shelf.findViewById(ViewIds.book_list);
        // The row index serves as both position and id for the long-click callback.
        int row = titles(shelf).indexOf(title);
        AdapterView.OnItemLongClickListener tap = list.getOnItemLongClickListener();
        tap.onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        return NetBookShelfAppTest.openMenu(shelf);
    }

    @Test
    public void secretOnHidesTheBookOutsideSecretModeAndSecretOffTakesTheMarkAway() throws Exception {
        // Storage is reported as mounted, with 100000 blocks of which 50000 are free and 50000
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        Context context = RuntimeEnvironment.getApplication();
        for (String title : new String[] {"Alpha", "Beta"}) {
            ContentValues book = new ContentValues();
            // Each text value is put with single quotes around it, exactly as the test gives it to
            // the provider.
            book.put(ContentsColumns.CONTENTS_ID, "'" + title.toLowerCase() + "'");
            book.put(ContentsColumns.TITLE, "'" + title + "'");
            book.put(ContentsColumns.FILE_PATH, "'/sdcard/SND/0001/contents/" + title + ".book'");
            book.put(ContentsColumns.CONTENTS_TYPE, 1);
            // insert returns a non-null Uri when the row is stored.
            assertNotNull(context.getContentResolver().insert(
                    Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents"), book));
        }

        // Outside secret mode Beta's menu offers only Secret on; after choosing it, a newly
        // started shelf no longer lists Beta.
        OptionMenu menu = longTap(shelf(), "Beta");
        assertNull(menu.findItem(MENU_SECRET_OFF));
        menu.findItem(MENU_SECRET_ON).view.performClick();
        assertFalse(titles(shelf()).contains("Beta"));

        // In secret mode the secret book is listed, with its secret mark (the menu offers "Secret off").
        new FontSettings(context).setSecretMode(true);
        // With secret mode on, the same book's menu offers Secret off instead of Secret on.
        menu = longTap(shelf(), "Beta");
        assertNull(menu.findItem(MENU_SECRET_ON));
        menu.findItem(MENU_SECRET_OFF).view.performClick();

        // After Secret off the mark is gone, so the menu is back to offering Secret on.
        menu = longTap(shelf(), "Beta");
        assertNull(menu.findItem(MENU_SECRET_OFF));
        assertNotNull(menu.findItem(MENU_SECRET_ON));
    }
}
