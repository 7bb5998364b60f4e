/*
 * Tests FontSettings, which keeps viewer settings in a database, together with the font list that
 * the FontType screen offers. Two tests write through one FontSettings and read through a fresh
 * one, so a value passes only if it was persisted rather than held in the object; one of them
 * shows an oversized font size is clamped to the maximum. The third serves a font list from
 * StoreServer, waits for the background download that opening FontType starts, and then checks
 * that a list with a mismatched sum does not replace the stored one.
 */
package jp.co.welrirel.bsfw.setting.dbaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.exapps.R;
import jp.co.welrirel.exapps.tools.FontType;
import jp.co.welrirel.util.Screens;
import stubs.server.StoreServer;

/** Viewer and book settings kept in viewsetting.db, as the settings screens and the viewer use them. */
@RunWith(RobolectricTestRunner.class)
public class FontSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void writtenSettingsAreReadBackByANewReader() {
        FontSettings settings = new FontSettings(context);
        assertFalse(settings.getSecretMode());
        assertTrue(settings.setSecretMode(true));
        // Min + 1 lies inside the range, so it is stored as given, unlike the clamped case below.
        assertTrue(settings.setFontSize(settings.getDefaultSizeMin() + 1));
        // Toggling instead of writing a fixed value makes the change visible whatever the default
        // is.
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
        // setFontSize still reports success for an out-of-range value; what is stored is the
        // maximum, not max + 100.
        assertTrue(settings.setFontSize(settings.getDefaultSizeMax() + 100));
        assertEquals(settings.getDefaultSizeMax(), new FontSettings(context).getFontSize());
    }

    @Test
    public void downloadedFontListIsOfferedByFontTypeAndAWrongSumKeepsTheOldOne() throws Exception {
        StoreServer server = new StoreServer();
        server.start();
        server.setProperties();
        // the app's files directory, which Android makes when the app first asks for it (its first run)
        context.getFilesDir();
        try {
            server.setFontList(fontList("Serif One,serif,Sans Two,sans-serif"));
            List<String> listed = Arrays.asList("Serif One", "Sans Two", context.getString(R.string.font_name_default));
            // Before any download the screen cannot show both served names, so containsAll is
            // false; opening the screen here starts the first download.
            assertFalse(fontTypeShows().containsAll(listed));
            // Waits for that first download; opening FontType again below starts a second one,
            // which the wait for 2 lets finish before the served list changes.
            awaitFontListDownload(server, 1);
            // The served fonts come in the list's order, followed by the default font name.
            assertEquals(listed, fontTypeShows());
            awaitFontListDownload(server, 2);

            server.setFontList(fontList("Other Font,serif"));
            // This sum does not match the new list, so downloadFontList has to keep the earlier
            // list.
            server.setFontListMd5sum("0123456789abcdef0123456789abcdef");
            new FontSettings(context).downloadFontList();
            assertEquals(listed, fontTypeShows());
        } finally {
            server.stop();
            // Cleared so later tests in the same JVM do not use the host of this stopped server.
            System.clearProperty("exapps.api.host");
            System.clearProperty("exapps.http.host");
        }
    }

    /** Waits until the download that opening FontType started has asked for its sum and ended. */
    private static void awaitFontListDownload(StoreServer server, int times) throws InterruptedException {
        // Counts sum requests in the server's log against the expected total, polling every 10 ms
        // and failing after 1000 polls, about 10 seconds.
        for (int waited = 0; Collections.frequency(server.requestedPaths(), "/common/fontlist/fontlist.xml.md5sum") < times; waited++) {
            assertTrue("the font list's sum is fetched", waited < 1000);
            Thread.sleep(10);
        }
        // A fetched sum does not mean the download has ended, so any thread still inside
        // downloadFontList is joined before the stored list is read.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getMethodName().equals("downloadFontList")) {
                    thread.join();
                    break;
                }
            }
        }
    }

    /** A font list as the server publishes it: this model's fonts for any SDK version, name and family pairs. */
    private static String fontList(String fonts) {
        return "<resources><string-array name=\"font_model_alias\"><item>" + Build.MODEL + "/*:" + fonts
                + "</item></string-array></resources>";
    }

    /** The fonts FontType offers, started as the settings screen starts it and drawn at its size. */
    private List<String> fontTypeShows() {
        Intent start = new Intent().setClassName(context, FontType.class.getName());
        assertEquals(FontType.class.getName(), context.getPackageManager().resolveActivity(start, 0).activityInfo.name);
        Activity screen = Robolectric.buildActivity(FontType.class, start).setup().get();
        // The decor view is drawn at 480 by 800 before the RadioGroup is looked up, so the group
        // is read as laid out on that screen size.
        RadioGroup group = Screens.find(Screens.draw(screen.getWindow().getDecorView(), 480, 800), RadioGroup.class);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            names.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return names;
    }
}
