package jp.co.welrirel.exapps.storeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.bsfw.utils.SchemeReceiverActivity;

/** The app's URL schemes as SchemeReceiverActivity takes them: to the store screen or the browser. */
@RunWith(RobolectricTestRunner.class)
public class SchemeReceiverActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String home;

    @Before
    public void setUp() {
        System.setProperty("exapps.api.host", "127.0.0.1:18443");
        home = "https://127.0.0.1:18443";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @After
    public void tearDown() {
        System.clearProperty("exapps.api.host");
    }

    private Activity open(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return Robolectric.buildActivity(SchemeReceiverActivity.class, intent).create().get();
    }

    @Test
    public void activateLinkOpensTheStoreScreenOnTheActivationPage() {
        Activity receiver = open("galapagosapp://login/activate?url=");
        Intent started = shadowOf(receiver).getNextStartedActivity();
        assertEquals(StoreApp.class.getName(), started.getComponent().getClassName());
        assertEquals(home + "/common/web/static/activate.html", started.getStringExtra("URL"));
        assertTrue(receiver.isFinishing());
    }

    @Test
    public void storeLinkOpensTheStorePageInTheBrowser() {
        // As the desk's store button sends it: no url means the store's home page.
        Activity receiver = open("jump://storeapp?url=");
        Intent started = shadowOf(receiver).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(home + "?cid=desk_button", started.getDataString());
        assertTrue(receiver.isFinishing());

        receiver = open("jump://storeapp?url=" + Uri.encode(home + "/device/book/detail?id=b1"));
        assertEquals(home + "/device/book/detail?id=b1", shadowOf(receiver).getNextStartedActivity().getDataString());
    }

    @Test
    public void linkToAHostOutsideTheAllowedOnesOpensNothing() {
        Activity receiver = open("jump://storeapp?url=" + Uri.encode("https://example.com/"));
        assertNull(shadowOf(receiver).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(receiver.isFinishing());
    }
}
