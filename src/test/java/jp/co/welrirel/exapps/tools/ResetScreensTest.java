package jp.co.welrirel.exapps.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import jp.co.welrirel.util.ResourceIds.StringIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;

/** The screens that reset or move data behind a confirmation dialog. */
@RunWith(RobolectricTestRunner.class)
public class ResetScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static View body(Activity activity) {
        ListView list = (ListView) activity.findViewById(ViewIds.setting_list);
        return list.getAdapter().getView(0, null, list);
    }

    /** Presses the positive button of the dialog on screen and lets its work finish. */
    private static AlertDialog confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void resetPutsTheBookSettingsBackToTheirDefaults() {
        FontSettings defaults = new FontSettings(context);
        int size = defaults.getCharctorSize();
        boolean bold = defaults.getBold();
        int color = defaults.getViewColor();
        defaults.setCharctorSize(size + 10);
        defaults.setBold(!bold);
        defaults.setViewColor(color + 1);
        defaults.setCoverSize(2);

        ResetActivity screen = Robolectric.buildActivity(ResetActivity.class).setup().get();
        ((Button) body(screen).findViewById(ViewIds.reset_button)).performClick();
        AlertDialog done = confirm();
        assertTrue(done.isShowing());
        assertEquals(screen.getString(StringIds.reset_success_message),
                shadowOf(done).getMessage().toString());

        FontSettings after = new FontSettings(context);
        assertEquals(size, after.getCharctorSize());
        assertEquals(bold, after.getBold());
        assertEquals(color, after.getViewColor());
        // the cover size is no book display setting
        assertEquals(2, after.getCoverSize());
    }

    @Test
    public void contentsFolderMovesTheStorageAfterConfirmationAndRestarts() {
        // DeskApp hands the context to ExternalStorage when the program starts
        ExternalStorage.setContext(context);
        ExternalStorage.setStorageType(ExternalStorage.STORAGE_SDCARD);

        ContentsFolderSetting screen = Robolectric.buildActivity(ContentsFolderSetting.class).setup().get();
        RadioGroup folders = (RadioGroup) body(screen).findViewById(ViewIds.folderRadioGroup);
        Button apply = (Button) body(screen).findViewById(ViewIds.folderApplyButton);
        assertEquals(ViewIds.externalStorageRadio, folders.getCheckedRadioButtonId());
        assertFalse(apply.isEnabled());

        folders.check(ViewIds.internalStorageRadio);
        assertTrue(apply.isEnabled());
        apply.performClick();
        confirm();
        assertEquals(ExternalStorage.STORAGE_INTERNAL, ExternalStorage.getStorageType());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
