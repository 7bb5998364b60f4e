package jp.co.welrirel.stp.etp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GalapagosAPTest {

    @Test
    public void launcherEntryHandsOnToDeskWithTheRegistrationFlagAndCloses() {
        ActivityController<GalapagosAP> controller = Robolectric.buildActivity(GalapagosAP.class).setup();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("jp.co.welrirel.exapps.deskapp.DeskApp", started.getComponent().getClassName());
        assertEquals("on", started.getStringExtra("RegistDialog"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(controller.get().isFinishing());
    }
}
