/*
 * Opens web links through StoreLink and follows the jump link it starts into
 * SchemeReceiverActivity. It checks that the manifest routes each intent to the expected activity
 * and which page the receiver finally opens. A device-page link is rewritten onto the host in the
 * exapps.api.host system property, other store paths go through whole, and other hosts start
 * nothing.
 */
package jp.co.welrirel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.bsfw.utils.SchemeReceiverActivity;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // System properties are JVM-wide, so the host is cleared after each test to keep the
        // rewrite from reaching the next.
        System.clearProperty("exapps.api.host");
    }

    private Intent open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Robolectric.buildActivity(StoreLink.class, view).setup();
        // Returns null when StoreLink starts nothing, which the other-host case relies on.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The activity the manifest picks for the intent, as Android resolves it. */
    private ResolveInfo resolve(Intent intent) {
        return app.getPackageManager().resolveActivity(intent, 0);
    }

    @Test
    public void webLinkOfTheStoreOpensItsDevicePageThroughTheSchemeReceiver() {
        System.setProperty("exapps.api.host", "127.0.0.1:18443");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://bookstore.example/web/i?c=123"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(StoreLink.class.getName(), resolve(link).activityInfo.name);
        Robolectric.buildActivity(StoreLink.class, link).setup();

        // the store's device page on the store host the app is set to
        Intent jump = shadowOf(app).getNextStartedActivity();
        // Worked case: the web segment becomes device on the configured host over https, with the
        // query kept, so web/i?c=123 becomes device/i?c=123.
        assertEquals("jump://storeapp/?url=https://127.0.0.1:18443/device/i?c=123", jump.getDataString());
        assertEquals("https://127.0.0.1:18443/device/i?c=123", receive(jump));
    }

    @Test
    public void otherStorePathsGoWholeAndOtherHostsNowhere() {
        Intent jump = open("http://bookstore.example/top");
        // This path has no web segment, so the whole link, http scheme included, is passed
        // unchanged as the url parameter.
        assertEquals("jump://storeapp/?url=http://bookstore.example/top", jump.getDataString());
        assertEquals("http://bookstore.example/top", receive(jump));
        assertNull(open("http://elsewhere.example/web/i?c=1"));
    }

    /** The scheme receiver the manifest picks for StoreLink's jump link: the page it opens. */
    private String receive(Intent jump) {
        // Adds the browsable category so resolution is checked against the receiver's filter under
        // the same condition a browser link meets.
        jump.addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(SchemeReceiverActivity.class.getName(), resolve(jump).activityInfo.name);
        // Only create runs, so the isFinishing check below shows the receiver decides and hands
        // off within onCreate.
        Activity receiver = Robolectric.buildActivity(SchemeReceiverActivity.class, jump).create().get();
        // accepted: no refusal dialog (70033) is shown
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(receiver.isFinishing());
        return shadowOf(receiver).getNextStartedActivity().getDataString();
    }
}
