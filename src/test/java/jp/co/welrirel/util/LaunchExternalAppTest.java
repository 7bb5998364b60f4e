/*
 * Sends launch links naming a package through the manifest to LaunchExternalApp and checks what it
 * starts. That is the named app's launcher activity when it is installed, its market page when it
 * is not, and the desk when the link names this app's own package. A link with no package must
 * start nothing and leave the activity finishing.
 */
package jp.co.welrirel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LaunchExternalAppTest {

    /**
     * Asserts the manifest routes the link to LaunchExternalApp before running it, so a broken
     * intent filter fails here rather than as a wrong started intent. Returns the next start
     * queued on the application, or null.
     */
    private Intent launch(String packageName) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("galapagosapp://launch/" + packageName));
        assertEquals(LaunchExternalApp.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(LaunchExternalApp.class, view).setup();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startsTheInstalledAppsLauncherActivity() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName reader = new ComponentName("com.example.reader", "com.example.reader.Main");
        // Registers an activity for the package and gives it a MAIN/LAUNCHER filter, so the
        // package has a launcher activity to be started.
        pm.addActivityIfNotPresent(reader);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(reader, launcher);

        Intent started = launch("com.example.reader");
        assertEquals(reader, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void missingAppOpensItsStorePageAndTheAppItselfOpensTheDesk() {
        // Nothing is registered for this package, so the market fallback is taken; setPackage
        // limits the intent to the market app's package.
        Intent market = launch("com.example.missing");
        assertEquals("https://play.google.com/store/apps/details?id=com.example.missing", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());

        // getNextStartedActivity removes what it returns, so the earlier market start is already
        // gone and this reads only the desk start.
        Intent desk = launch("jp.co.welrirel.exapps");
        assertEquals("jp.co.welrirel.exapps.deskapp.DeskApp", desk.getComponent().getClassName());
        assertTrue(desk.getBooleanExtra("CloseViewerFlag", false));
    }

    /** A launch link naming no app starts nothing and the screen just closes. */
    @Test
    public void aLinkWithoutAnAppStartsNothing() {
        // No path segment after launch, so the link names no package.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("galapagosapp://launch"));
        assertEquals(LaunchExternalApp.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        LaunchExternalApp screen = Robolectric.buildActivity(LaunchExternalApp.class, view).setup().get();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
