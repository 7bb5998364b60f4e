package jp.co.welrirel.bsfw.setting.dbaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Viewer and book settings kept in viewsetting.db, as the settings screens and the viewer use them. */
@RunWith(RobolectricTestRunner.class)
public class FontSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void writtenSettingsAreReadBackByANewReader() {
        FontSettings settings = new FontSettings(context);
        assertFalse(settings.getSecretMode());
        assertTrue(settings.setSecretMode(true));
        assertTrue(settings.setFontSize(settings.getDefaultSizeMin() + 1));
        assertTrue(settings.setRuby(!settings.getRuby()));
        boolean ruby = settings.getRuby();

        FontSettings again = new FontSettings(context);
        assertTrue(again.getSecretMode());
        assertEquals(settings.getDefaultSizeMin() + 1, again.getFontSize());
        assertEquals(ruby, again.getRuby());
    }

    @Test
    public void fontSizeIsKeptInsideItsRange() {
        FontSettings settings = new FontSettings(context);
        assertTrue(settings.setFontSize(settings.getDefaultSizeMax() + 100));
        assertEquals(settings.getDefaultSizeMax(), new FontSettings(context).getFontSize());
    }
}
