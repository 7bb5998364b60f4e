/*
 * Launches the desk as Android does, with Robolectric's ActivityController, whose setup runs
 * create, start and resume in order. The first test expects a fresh install to leave a dialog up
 * and prints what it shows. The second checks that a "next" intent no activity handles leaves the
 * desk running instead of finishing it.
 */
package jp.co.welrirel.exapps.deskapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start: DeskApp launched as Android launches it (MAIN / LAUNCHER). On a fresh
 * install the desk shows the first-boot login dialog; the test prints what the desk shows.
 * Run: mvn -q test -Dtest=DeskAppStartTest -Dtest.forks=1
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DeskAppStartTest {
    @Test
    public void launcherStartShowsTheDesk() {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClassName("jp.co.welrirel.exapps", DeskApp.class.getName());
        ActivityController<DeskApp> controller = Robolectric.buildActivity(DeskApp.class, launch);
        DeskApp desk = controller.setup().get();
        assertNotNull(desk.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Prints only to show what is on screen; the assertion below requires a dialog either way.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("DeskApp shows a dialog: " + dialog.getClass().getName());
        } else {
            System.out.println("DeskApp shows the desk: " + desk.getWindow().getDecorView());
        }
        assertNotNull(dialog);
    }

    /** A "next" intent that no installed activity handles leaves the desk up. */
    @Test
    public void nextIntentThatNothingHandlesLeavesTheDeskUp() {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.setClassName("jp.co.welrirel.exapps", DeskApp.class.getName());
        // The nested intent uses a scheme that no installed activity resolves.
        launch.putExtra("next", new Intent(Intent.ACTION_VIEW, Uri.parse("nothandled://open")));
        ActivityController<DeskApp> controller = Robolectric.buildActivity(DeskApp.class, launch).setup();
        // Reports the desk as the resumed top activity before checking that it has not finished.
        controller.topActivityResumed(true);
        assertFalse(controller.get().isFinishing());
    }
}
