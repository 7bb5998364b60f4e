/*
 * Runs the launcher entry activities under Robolectric and checks that each hands off to the desk
 * activity with the registration extra and then finishes. startedBy takes an entry through full
 * setup and returns whatever it started, so both hand-off tests share one way of capturing the
 * start. The label test starts nothing: it reads the manifest through the package manager.
 */
package jp.co.welrirel.stp.etp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GalapagosTrampolinesTest {

    /**
     * The one-element array carries isFinishing out beside the returned intent; it is read right
     * after setup, before anything else can touch the activity.
     */
    private static Intent startedBy(Class<? extends Activity> trampoline, boolean[] finished) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(trampoline).setup();
        finished[0] = controller.get().isFinishing();
        // A start made through the application context is queued on the application's shadow, and
        // one made on the activity is queued on the activity's shadow. Checking both catches
        // either, and null comes back only when neither recorded a start.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started == null) {
            started = shadowOf(controller.get()).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void launcherEntryHandsOnToDeskWithTheRegistrationFlagAndCloses() {
        boolean[] finished = new boolean[1];
        Intent started = startedBy(GalapagosAP.class, finished);
        assertEquals("jp.co.welrirel.exapps.deskapp.DeskApp", started.getComponent().getClassName());
        assertEquals("on", started.getStringExtra("RegistDialog"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(finished[0]);
    }

    @Test
    public void storeEntryHandsOnToDeskWithTheStoreAsItsNextScreen() {
        boolean[] finished = new boolean[1];
        Intent started = startedBy(GalapagosStore.class, finished);
        assertEquals("jp.co.welrirel.exapps.deskapp.DeskApp", started.getComponent().getClassName());
        assertEquals("on", started.getStringExtra("RegistDialog"));
        // The store screen is not started directly: it is carried inside the desk intent as a
        // parcelable extra under "next".
        Intent next = started.getParcelableExtra("next");
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("jump://storeapp?url=", next.getDataString());
        assertTrue(finished[0]);
    }

    /** The launcher lists the store entry under a name of its own, not the desk's. */
    @Test
    public void storeEntryIsNamedApartFromTheDeskOnTheLauncher() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("jp.co.welrirel.exapps");
        String desk = null;
        String store = null;
        // Only the two entry classes are picked out of the package's launcher activities. A label
        // stays null if its entry is not listed.
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(GalapagosAP.class.getName())) {
                desk = info.loadLabel(pm).toString();
            } else if (info.activityInfo.name.equals(GalapagosStore.class.getName())) {
                store = info.loadLabel(pm).toString();
            }
        }
        assertEquals("Book Store", desk);
        assertNotEquals(desk, store);
    }
}
