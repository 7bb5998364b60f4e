/*
 * Drives the reset, storage-move, delete-all and restore screens the way a user would. Each test
 * seeds settings through FontSettings or catalogue rows through the content resolver. It then
 * starts the screen from an explicit intent, clicks the button in the first row of the screen's
 * setting list and presses the positive button of the confirmation dialog. The confirm helper
 * idles the main looper so the posted work completes, then returns whichever dialog is now newest,
 * which is the result dialog the tests check. The @Before method must run before any screen
 * starts, because background work and the storage checks rely on the shadows it installs.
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
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;

import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import jp.co.welrirel.exapps.view.wrapper.BookOpening;
import jp.co.welrirel.util.ResourceIds.StringIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;

/** The screens that reset or move data behind a confirmation dialog. */
@RunWith(RobolectricTestRunner.class)
public class ResetScreensTest {

    /**
     * The application context is shared by the helpers that insert into and query the catalogue
     * through its content resolver.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The screen as Android starts it from an explicit intent, found through the manifest and drawn. */
    private static <T extends Activity> T start(Class<T> type) {
        return BookOpening.start(type, new Intent().setClassName(RuntimeEnvironment.getApplication(), type.getName())).get();
    }

    @Before
    public void runTasksInPlace() {
        // Every AsyncTask now runs synchronously on the calling thread, so the work a confirmation
        // starts has finished by the time confirm() returns. Without this the result dialog would
        // not exist yet.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The storage is reported as mounted with 100000 blocks, 50000 free and 50000 available,
        // so screens that check storage before acting find it present and not full.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    /** As a finished download registers a book in the catalogue. */
    private ContentItem addBook(String id, String title) {
        ContentValues cv = new ContentValues();
        // Text values are stored wrapped in single quotes, while the lookup below uses the bare
        // id. The assertNotNull checks that the two line up.
        cv.put(ContentsColumns.CONTENTS_ID, "'" + id + "'");
        cv.put(ContentsColumns.TITLE, "'" + title + "'");
        cv.put(ContentsColumns.FILE_PATH, "'/sdcard/SND/0001/contents/" + id + ".book'");
        // Contents type 1 is the type the shelf query lists, so these books appear on the shelf in
        // the restore test.
        cv.put(ContentsColumns.CONTENTS_TYPE, 1);
        context.getContentResolver().insert(Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents"), cv);
        // Reading the row back yields the ContentItem the hide step needs, and fails early if the
        // insert did not land.
        ContentItem book = ContentQueries.getContent(context, id);
        assertNotNull(book);
        return book;
    }

    /** The books the shelf shows. */
    private ContentItem[] shelf() {
        // NO_LIMIT with a null third argument asks for every type-1 book. Hidden books are left
        // out, as the restore test relies on.
        return ContentQueries.listContentsType1(context, ContentQueries.NO_LIMIT, null);
    }

    private static boolean listed(ContentItem[] items, String id) {
        // A null result counts as an empty shelf, so listed returns false instead of throwing.
        if (items != null) {
            for (ContentItem item : items) {
                if (id.equals(item.getContentId())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static View body(Activity activity) {
        ListView list = (ListView) activity.findViewById(ViewIds.setting_list);
        // Each screen keeps its controls in the row at position 0 of its setting list. The row is
        // built fresh from the adapter with no recycled view, and its buttons respond to
        // performClick.
        return list.getAdapter().getView(0, null, list);
    }

    /** Presses the positive button of the dialog on screen and lets its work finish. */
    private static AlertDialog confirm() {
        // The newest dialog at this point is the confirmation, and it must be showing before its
        // button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted to the main looper, including showing the result
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // After the idle, the newest dialog is the one the finished work showed, not the
        // confirmation.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void resetPutsTheBookSettingsBackToTheirDefaults() {
        // The defaults are read first, then each display setting is moved by a known step (size +
        // 10, bold flipped, color + 1), so a restored value can only come from the reset.
        FontSettings defaults = new FontSettings(context);
        int size = defaults.getCharctorSize();
        boolean bold = defaults.getBold();
        int color = defaults.getViewColor();
        defaults.setCharctorSize(size + 10);
        defaults.setBold(!bold);
        defaults.setViewColor(color + 1);
        // Cover size is set to 2 so the test can check that it survives the reset.
        defaults.setCoverSize(2);

        ResetActivity screen = start(ResetActivity.class);
        ((Button) body(screen).findViewById(ViewIds.reset_button)).performClick();
        AlertDialog done = confirm();
        assertTrue(done.isShowing());
        assertEquals(screen.getString(StringIds.reset_success_message),
                shadowOf(done).getMessage().toString());

        // A second FontSettings instance reads back what the reset stored.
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
        // Starting on the SD card leaves the external radio checked and apply disabled until a
        // different choice is made.
        ExternalStorage.setStorageType(ExternalStorage.STORAGE_SDCARD);

        ContentsFolderSetting screen = start(ContentsFolderSetting.class);
        RadioGroup folders = (RadioGroup) body(screen).findViewById(ViewIds.folderRadioGroup);
        Button apply = (Button) body(screen).findViewById(ViewIds.folderApplyButton);
        assertEquals(ViewIds.externalStorageRadio, folders.getCheckedRadioButtonId());
        assertFalse(apply.isEnabled());

        // Choosing another storage enables apply. After confirmation the stored type changes and
        // the screen kills its own process so the app starts again with the new folder.
        folders.check(ViewIds.internalStorageRadio);
        assertTrue(apply.isEnabled());
        apply.performClick();
        confirm();
        assertEquals(ExternalStorage.STORAGE_INTERNAL, ExternalStorage.getStorageType());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void allContentsDeleteEmptiesTheCatalogueAfterConfirmation() {
        // Two books make sure the delete clears every row, not just one.
        addBook("a1", "First");
        addBook("a2", "Second");

        AllContentsDeleteActivity screen = start(AllContentsDeleteActivity.class);
        ((Button) body(screen).findViewById(ViewIds.deleteButton)).performClick();
        AlertDialog done = confirm();
        assertEquals(screen.getString(StringIds.deleteSuccessMessage), shadowOf(done).getMessage().toString());

        assertNull(ContentQueries.getContent(context, "a1"));
        assertNull(ContentQueries.getContent(context, "a2"));
    }

    @Test
    public void deletedContentsRestoreShowsHiddenBooksAgain() {
        ContentItem book = addBook("h1", "Hidden");
        addBook("v1", "Visible");
        // the shelf hides a book by putting it into the invisible tag
        assertTrue(ContentQueries.removeContentTag(context, book));
        // These checks prove hiding worked and left the other book listed, so the later checks
        // really show the restore undoing it.
        assertFalse(listed(shelf(), "h1"));
        assertTrue(listed(shelf(), "v1"));

        DeleteContentsRestoreActivity screen = start(DeleteContentsRestoreActivity.class);
        ((Button) body(screen).findViewById(ViewIds.restore_button)).performClick();
        AlertDialog done = confirm();
        assertEquals(screen.getString(StringIds.restore_success_message), shadowOf(done).getMessage().toString());

        // After the restore both books are listed, so nothing else was hidden or dropped.
        assertTrue(listed(shelf(), "h1"));
        assertTrue(listed(shelf(), "v1"));
    }
}
