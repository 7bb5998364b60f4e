/*
 * Drives the settings content provider through the ContentResolver, covering book config updates,
 * font list inserts, IME settings through ImeSettingsAccess, and the refusal of an unknown table.
 * Each test reads its writes back with a query, so it passes only if the provider's write and read
 * paths agree.
 */
package jp.co.welrirel.bsfw.setting.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.bsfw.setting.dbaccess.ImeSettingsAccess;

/** viewsetting.db through the settings provider, as the viewer and IME settings use it. */
@RunWith(RobolectricTestRunner.class)
public class SettingProviderImplTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static final Uri BOOK_CONFIG = Uri.withAppendedPath(SettingProviderContract.CONTENT_URI, "bookconfig");

    /**
     * Selects by key in the where clause and fails if no row matches; only the first row's value
     * is returned.
     */
    private int bookConfig(int key) {
        Cursor c = resolver.query(BOOK_CONFIG, new String[] { BookConfigTable.VALUE_COLUMN },
                BookConfigTable.KEY_COLUMN + "=" + key, null, null);
        assertTrue(c.moveToFirst());
        int value = c.getInt(0);
        c.close();
        return value;
    }

    @Test
    public void bookConfigReadsBackAnUpdatedValue() {
        ContentValues cv = new ContentValues();
        cv.put(BookConfigTable.KEY_COLUMN, 7);
        cv.put(BookConfigTable.VALUE_COLUMN, 3);
        // The update names key 7 and must touch exactly one row, so that key has to exist already
        // in the table.
        assertEquals(1, resolver.update(BOOK_CONFIG, cv, BookConfigTable.KEY_COLUMN + "=7", null));
        assertEquals(3, bookConfig(7));
    }

    @Test
    public void fontListReadsBackAnAddedFont() {
        Uri fonts = Uri.withAppendedPath(SettingProviderContract.CONTENT_URI, "fontlist");
        ContentValues cv = new ContentValues();
        // Reading the row back by the bare name below shows the quotes do not end up in the stored
        // name.
        cv.put(FontListTable.NAME_COLUMN, "'added'");
        cv.put(FontListTable.PATH_COLUMN, "/fonts/added.ttf");
        cv.put(FontListTable.SELECTABLE_COLUMN, 1);
        // Inserts go through the app/fontlist path, while reads use fontlist.
        resolver.insert(Uri.withAppendedPath(SettingProviderContract.CONTENT_URI, "app/fontlist"), cv);

        Cursor c = resolver.query(fonts, new String[] { FontListTable.PATH_COLUMN },
                FontListTable.NAME_COLUMN + "=?", new String[] { "added" }, null);
        assertTrue(c.moveToFirst());
        assertEquals("/fonts/added.ttf", c.getString(0));
        c.close();
    }

    @Test
    public void imeSettingsReadBackAndResetToDefaults() {
        ImeSettingsAccess ime = new ImeSettingsAccess(resolver);
        boolean learning = ime.getLearningEnabled();
        int timeOut = ime.getTimeOut();
        assertTrue(ime.setLearningEnabled(!learning));
        assertTrue(ime.setTimeOut(timeOut + 5));

        ImeSettingsAccess again = new ImeSettingsAccess(resolver);
        assertEquals(!learning, again.getLearningEnabled());
        assertEquals(timeOut + 5, again.getTimeOut());

        // The reset must bring back the values read at the start, so those starting values have to
        // be the defaults.
        again.resetAllSettings();
        assertEquals(learning, again.getLearningEnabled());
        assertEquals(timeOut, again.getTimeOut());
    }

    @Test
    public void unknownTableIsRefused() {
        try {
            // An unknown path must throw IllegalArgumentException; any answer, even null, reaches
            // fail.
            resolver.query(Uri.withAppendedPath(SettingProviderContract.CONTENT_URI, "nosuch"), null, null, null, null);
            fail("query of an unknown table answered");
        } catch (IllegalArgumentException expected) {
        }
    }
}
