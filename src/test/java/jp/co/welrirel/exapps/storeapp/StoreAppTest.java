/*
 * Starts StoreApp with the intent extras the app itself uses and checks which page its
 * StoreWebView loads, the JavaScript bridges it registers, and its option menu. Before each test a
 * StoreServer runs with its host properties set, the Android ID is fixed, and SCService is bound
 * with both its download and login interfaces; tearDown takes the activity down through its
 * lifecycle, then destroys the service and stops the server. The two tests differ only in the
 * screen qualifier, which decides whether a page loads or the unsupported-device dialog shows.
 */
package jp.co.welrirel.exapps.storeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.co.welrirel.bsfw.serversync.ISCDownloadService;
import jp.co.welrirel.bsfw.serversync.ISCLoginService;
import jp.co.welrirel.bsfw.serversync.apis.SCJsApi;
import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.serversync.service.ManifestBindings;
import jp.co.welrirel.util.R;
import jp.co.welrirel.util.Screens;
import stubs.server.StoreServer;

/**
 * The store screen: started as the app starts it (the URL of the page to show in its intent), it
 * shows the page of the store host that config.ApiConfig names, and the page's JavaScript object
 * "scapi" queues a bought content in SCService's download queue.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreAppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for every test, so each test gets its own server.
     */
    private final StoreServer server = new StoreServer();
    private ServiceController<? extends Service> service;
    /**
     * Stays null until start() runs; tearDown checks it before taking the activity down.
     */
    private ActivityController<StoreApp> controller;

    @Before
    public void setUp() throws Exception {
        // The server must be started before setProperties, which publishes its host for the store
        // to use.
        server.start();
        server.setProperties();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Bound in every setUp, so tearDown destroys it unconditionally.
        service = ManifestBindings.bind(app, ISCDownloadService.class.getName(), ISCLoginService.class.getName());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs the lifecycle in the order Android uses when taking an activity down.
            controller.pause().stop().destroy();
        }
        service.destroy();
        server.stop();
        System.clearProperty("exapps.api.host");
        System.clearProperty("exapps.http.host");
    }

    /** The intent SchemeReceiverActivity and the download manager start the store with. */
    private StoreApp start(String url) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(app, StoreApp.class.getName());
        intent.putExtra("URL", url);
        // Both extras are sent empty, as the starters put them.
        intent.putExtra("StoreCache", "");
        intent.putExtra("RegistDialog", "");
        // setup() runs create, start, resume and the first layout; the idle call below then runs
        // the work the activity posted before the store is returned.
        controller = Robolectric.buildActivity(StoreApp.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** A new intent for the running store, delivered between onPause and onResume as Android does. */
    private void again(Intent intent) {
        // Runs the full pause, new intent and resume cycle, so the activity handles the new intent
        // in the same way as a relaunch.
        controller.pause().newIntent(intent).resume();
    }

    private String lastLoaded(StoreApp store) {
        // The last URL the StoreWebView was asked to load; this is null when nothing has been
        // loaded.
        return shadowOf((StoreWebView) store.findViewById(R.id.StoreWebView)).getLastLoadedUrl();
    }

    /** The words of the shown text views that take room on the screen. */
    private static void shownWords(View view, List<String> words) {
        // A text view counts only when it is shown and laid out with a width above zero, so hidden
        // or collapsed labels add nothing.
        if (view instanceof TextView && view.isShown() && view.getWidth() > 0) {
            words.add(((TextView) view).getText().toString());
        }
        // The walk is depth-first in child order, so the list of words follows the on-screen order
        // of the menu rows.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shownWords(((ViewGroup) view).getChildAt(i), words);
        }
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void storePageOfTheConfiguredHostAndItsBridgeQueuesADownload() throws Exception {
        String home = "https://" + server.httpsHost();
        StoreApp store = start("");
        // An empty URL extra loads the home of the configured host, with no trailing slash.
        assertEquals(home, lastLoaded(store));
        assertEquals(home, new StoreUrlConfig(app).baseUrl);

        // A page of the store host given in the intent is shown; any other host is not.
        again(new Intent(Intent.ACTION_MAIN).putExtra("URL", home + "/device/book/detail?id=b1"));
        assertEquals(home + "/device/book/detail?id=b1", lastLoaded(store));
        again(new Intent(Intent.ACTION_MAIN).putExtra("URL", "https://example.com/"));
        // A host other than the store's is replaced by the error page from the assets, not loaded.
        assertEquals("file:///android_asset/storeapp/error.html", lastLoaded(store));
        // the store's own error page, shown instead, is in the app's assets
        store.getAssets().open("storeapp/error.html").close();

        // The page's "Download" calls scapi.addDownloadList with the bought content.
        SCJsApi scapi = (SCJsApi) shadowOf((StoreWebView) store.findViewById(R.id.StoreWebView))
                .getJavascriptInterface("scapi");
        assertNotNull(scapi);
        // The WebView of API 17 and later lets the page call only the methods marked for it.
        for (String name : new String[] {"scapi", "footerManager"}) {
            for (Method method : shadowOf((StoreWebView) store.findViewById(R.id.StoreWebView))
                    .getJavascriptInterface(name).getClass().getDeclaredMethods()) {
                if (Modifier.isPublic(method.getModifiers())) {
                    assertTrue(name + "." + method.getName(), method.isAnnotationPresent(JavascriptInterface.class));
                }
            }
        }
        // The call must return true and leave exactly one queued row for contents id b1.
        assertTrue(scapi.addDownloadList("Store book", "book", "b1", null, home + "/contents/b1",
                "0123456789abcdef0123456789abcdef", home + "/thumb/b1", home + "/bookinfo/b1", "any",
                home + "/ack/b1", null, null));
        Cursor cursor = app.getContentResolver().query(Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads"),
                new String[] {DownloadColumns.STATUS}, DownloadColumns.CONTENTS_ID + "=?", new String[] {"b1"}, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The row must have status 4 right after queueing.
        assertEquals(4, cursor.getInt(0));
        cursor.close();

        // MENU opens the option menu: its items' words, and no blank row.
        store.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        store.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // The menu is the most recent view added to the window manager.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(store.getWindowManager())).getViews();
        List<String> words = new ArrayList<String>();
        // The menu window is drawn at 480 by 800 so its rows get widths, which shownWords
        // requires.
        shownWords(Screens.draw(windows.get(windows.size() - 1), 480, 800), words);
        // The exact list: three words in this order, with no blank row.
        assertEquals(Arrays.asList(store.getString(R.string.menu_desk), store.getString(R.string.menu_back),
                store.getString(R.string.menu_stop)), words);
    }

    @Test
    public void aDeviceBelowTheSpecGetsTheUnsupportedDeviceDialogAndNoPage() {
        // Without the w480dp-h800dp qualifier, the same empty-URL start shows the dialog instead
        // of loading the home page.
        StoreApp store = start("");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(store.getString(R.string.unsupported_device_title), shadowOf(dialog).getTitle().toString());
        // No URL was ever loaded, so no page showed behind the dialog.
        assertNull(lastLoaded(store));
    }
}
