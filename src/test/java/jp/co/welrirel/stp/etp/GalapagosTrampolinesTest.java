package jp.co.welrirel.stp.etp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GalapagosTrampolinesTest {

    private static Intent startedBy(Class<? extends Activity> trampoline, boolean[] finished) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(trampoline).setup();
        finished[0] = controller.get().isFinishing();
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
        Intent next = started.getParcelableExtra("next");
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("jump://storeapp?url=", next.getDataString());
        assertTrue(finished[0]);
    }
}
