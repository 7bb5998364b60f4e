/*
 * Robolectric tests for the ToolApp and Settings preference lists. Each test builds the activity,
 * finds a row through the list's adapter, clicks it, and checks either the screen that starts or
 * the stored values the row shows. Two helpers carry the flow: tap clicks the row whose Preference
 * has the given key, and started takes the intent that click produced, launches that screen and
 * checks its title. Tests that depend on stored data write it before the activity is built,
 * because the rows show what is stored when the list is created.
 */
package jp.co.welrirel.exapps.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.bsfw.utils.SchemeReceiverActivity;
import jp.co.welrirel.exapps.view.wrapper.BookOpening;

/** Settings and ToolApp list their items, and choosing one starts its screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    /** Taps the row of the preference with this key, as the list does. */
    private static void tap(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        // Walks every adapter position; the instanceof check skips any item that is not a
        // Preference.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Clicking through performItemClick, with a real row view from getView, goes
                // through the list's item-click path as a finger would; only the first row with a
                // matching key is clicked.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // A key with no matching row fails the test here rather than silently doing nothing.
        throw new AssertionError("no item " + key);
    }

    /** The screen the activity started, as Android starts it; its header shows the item's title. */
    private static String started(Activity activity, CharSequence title) throws Exception {
        // Takes the oldest intent not yet read from the shadow; it is null when the click started
        // nothing, which the next assertion catches.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        String name = intent.getComponent().getClassName();
        // Launches the class named by the intent's component, passing that intent, and runs it
        // through create, start and resume before its title is read.
        Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        // The class name is the failure message, so a mismatch names the screen whose title is
        // wrong.
        assertEquals(name, title, screen.getTitle());
        return name;
    }

    @Test
    public void toolAppListsItsItemsAndOpensTheBookSettings() throws Exception {
        ToolApp tools = Robolectric.buildActivity(ToolApp.class).setup().get();
        assertEquals(4, tools.getPreferenceScreen().getPreferenceCount());

        tap(tools, "books_settings");
        // The books_settings row must start Settings, and the started screen's title must be that
        // row's title.
        assertEquals(Settings.class.getName(), started(tools, tools.findPreference("books_settings").getTitle()));
    }

    @Test
    public void toolAppMarksTheServiceNoticesWhileANoticeIsUnread() {
        Application app = BookOpening.device();
        ContentValues notice = new ContentValues();
        notice.put("_id", "N1");
        notice.put("type", 0);
        notice.put("title", "New titles");
        notice.put("release_date", "2026/02/01 10:00:00");
        notice.put("file_path", "/notices/N1.xmdf");
        notice.put("not_after", "2099/12/31 00:00:00");
        notice.put("delete_flag", 0);
        // The notice row is inserted before ToolApp starts, with a not_after far in the future and
        // delete_flag 0, so the list is built while a notice is present.
        app.getContentResolver().insert(Uri.withAppendedPath(ContentProviderUtils.APP_URI, "information"), notice);

        ToolApp tools = BookOpening.start(ToolApp.class, new Intent().setClassName(app, ToolApp.class.getName())).get();
        ListView list = tools.getListView();
        // Only laid-out children are scanned, and child i is paired with adapter item i; this
        // holds while the list is not scrolled.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getAdapter().getItem(i) == tools.findPreference("service_notify")) {
                ImageView mark = (ImageView) list.getChildAt(i)
                        .findViewById(jp.co.welrirel.util.ResourceIds.ViewIds.indicator);
                assertEquals(View.VISIBLE, mark.getVisibility());
                // A positive width shows the mark was actually laid out, not just marked visible.
                assertTrue(mark.getWidth() > 0);
                return;
            }
        }
        throw new AssertionError("no service notices row");
    }

    @Test
    public void accountLoginOpensTheActivationPageWhileNoUserIsLoggedIn() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertTrue(settings.findPreference("tool_new_account_login").isEnabled());

        tap(settings, "tool_new_account_login");
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertTrue(page.getDataString().startsWith("jump://storeapp?url=http://"));
        // The package manager must route that intent to SchemeReceiverActivity.
        assertEquals(SchemeReceiverActivity.class.getName(), settings.getPackageManager()
                .resolveActivity(page, 0).activityInfo.name);
    }

    @Test
    public void eachSettingsItemOpensTheScreenItNames() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ListAdapter adapter = settings.getListView().getAdapter();
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && ((Preference) item).getIntent() != null) {
                keys.add(((Preference) item).getKey());
            }
        }
        // More than 20 keys ensures the loop below checks real rows and cannot pass with an empty
        // list.
        assertTrue(keys.size() > 20);
        for (String key : keys) {
            // The row's intent is read before the tap and serves as the expected target.
            Intent expected = settings.findPreference(key).getIntent();
            tap(settings, key);
            if (key.startsWith("secret_mode")) {
                // the secret items ask for the password first
                ShadowActivity.IntentForResult login = shadowOf(settings).getNextStartedActivityForResult();
                assertEquals(SharpSecretLogin.class.getName(), login.intent.getComponent().getClassName());
                // Returning RESULT_OK for the login intent lets the settings screen go on to start
                // the item's own screen, which started then reads.
                shadowOf(settings).receiveResult(login.intent, Activity.RESULT_OK, null);
            }
            assertEquals(key, expected.getComponent().getClassName(),
                    started(settings, settings.findPreference(key).getTitle()));
        }
    }

    @Test
    public void settingsShowsTheStoredBookSettings() {
        FontSettings stored = new FontSettings(RuntimeEnvironment.getApplication());
        // Values are stored before Settings is built, so the summaries below come from storage.
        stored.setCharctorSize(32);
        stored.setCoverSize(2);
        stored.setRuby(true);

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals("32", settings.findPreference("font_size").getSummary());
        // The stored cover size 2 must show as the large cover size string.
        assertEquals(settings.getString(jp.co.welrirel.util.ResourceIds.StringIds.coverSizeLarge),
                settings.findPreference("coversize_settings").getSummary());
        assertTrue(((jp.co.welrirel.exapps.tools.perference.BookCheckBoxPreferenceScreen)
                settings.findPreference("ruby_display")).isChecked());
    }

    @Test
    public void tapMenuSliderInTheListStoresTheSetting() {
        FontSettings stored = new FontSettings(RuntimeEnvironment.getApplication());
        // The setting starts as false, so a true value read back at the end can only come from the
        // slider.
        stored.setOpenMenuByTap(false);

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == settings.findPreference("tap_menu")) {
                SeekBar bar = (SeekBar) adapter.getView(i, null, list)
                        .findViewById(jp.co.welrirel.util.ResourceIds.ViewIds.preferenceSeekBar);
                bar.setProgress(75);
                // setProgress alone does not finish a drag, so the listener's stop-tracking call
                // is invoked directly, as when a finger lifts.
                shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            }
        }
        // A new FontSettings reads the value back from storage, not from the activity.
        assertTrue(new FontSettings(RuntimeEnvironment.getApplication()).getOpenMenuByTap());
    }
}
