/*
 * Checks, under Robolectric, that a wallpaper picked in WallpaperSetting while DeskApp is stopped
 * is the one the desk draws after it resumes. The test drives DeskApp's lifecycle through an
 * ActivityController. It also plays the GL thread itself, calling the renderer's surface, size and
 * frame callbacks with a blank GL11, and it reads the desk's private drawing state through
 * DeskLaunch.field. The order is needed: the desk is set up and drawn once and then stopped, the
 * setting screen is started and changed, and only then is the desk restarted and given a new
 * surface before the new wallpaper is checked.
 */
package jp.co.welrirel.exapps.deskapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.exapps.tools.WallpaperSetting;
import jp.co.welrirel.lib.display.BlankGL;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.util.ResourceIds.DrawableIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;
import jp.co.welrirel.util.Screens;

/** The wallpaper chosen in its setting screen is the one the desk draws. */
@RunWith(RobolectricTestRunner.class)
public class DeskWallpaperTest {

    /** Started as Android starts it, through the manifest, and drawn once at its size. */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Resolving the intent first fails the test if the manifest does not declare the screen,
        // rather than building an activity Android could never start.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // 480 by 800 is also the size given to the desk's renderer, so layouts measured here see
        // the same screen.
        Screens.draw(activity.getWindow().getDecorView(), 480, 800);
        return activity;
    }

    /**
     * The user leaves the running desk for WallpaperSetting, picks a wallpaper on screen and comes
     * back: the resumed desk draws the new wallpaper behind its tabs and loads it for its shelves.
     */
    @Test
    public void wallpaperChosenWhileTheDeskRunsIsDrawnWhenItResumes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a card whose SND folder UpdateDB has already set up
        DeskLaunch.mountCard();
        ActivityController<DeskApp> desk = Robolectric.buildActivity(DeskApp.class, DeskLaunch.launchIntent()).setup();
        // Idling the main looper runs whatever the desk posted during setup before the renderer is
        // driven.
        shadowOf(Looper.getMainLooper()).idle();
        // Stands in for the GL thread, which hands the renderer its surface and size and draws.
        GL11 gl = BlankGL.create();
        // This renderer is kept and driven again after resume, so the asserts there check the same
        // engine the desk drew with before.
        RenderTarget engine = DeskLaunch.surfaceCreated(desk.get(), gl);
        engine.onSurfaceChanged(gl, 480, 800);
        engine.onDrawFrame(gl);
        // The shelves' background is reached through the render view's sprite group. The same
        // object is read again after resume, so the later check relies on the desk keeping this
        // instance.
        Object background = DeskLaunch.field(DeskLaunch.field(desk.get().mRenderView, "spriteGroup"), "listView");
        // Pinning the default first shows that the later value comes from the pick in the setting
        // screen.
        assertEquals(DrawableIds.wallpaper_default, DeskLaunch.field(background, "wallpaper_index"));
        // Stopping the desk mirrors the user leaving it, so the setting screen runs while the desk
        // is stopped, which is the case under test.
        desk.pause().stop();

        WallpaperSetting setting = start(WallpaperSetting.class,
                new Intent().setClassName(app, WallpaperSetting.class.getName()));
        ListView list = (ListView) setting.findViewById(ViewIds.setting_list);
        // Row 0 of the setting list is expected to hold the wallpaper spinner; its view is built
        // straight from the adapter, not found in the drawn list.
        Spinner spinner = (Spinner) list.getAdapter().getView(0, null, list).findViewById(ViewIds.wallpaperSpinner);
        // Calling the listener directly with position and id 2 stands in for the user's pick; the
        // checks after resume expect wallpaper_2 and the wallpaper2 drawable for it.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 2, 2);
        setting.finish();

        // Restart, start and resume is the order Android uses when the user returns to a stopped
        // activity.
        desk.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // A resumed GL view hands the renderer a new surface.
        DeskLaunch.surfaceCreated(desk.get(), gl);
        engine.onSurfaceChanged(gl, 480, 800);
        engine.onDrawFrame(gl);
        // The same background object must now carry the new index.
        assertEquals(DrawableIds.wallpaper_2, DeskLaunch.field(background, "wallpaper_index"));
        DeskDrawResources drawn = (DeskDrawResources) DeskLaunch.field(DeskLaunch.tabSprite(desk.get()), "commonInfo");
        // assertSame requires the tabs' commonInfo to hold the very object the renderer returns
        // for wallpaper2, not merely an equal one.
        assertSame(engine.loadTexture(DrawableIds.wallpaper2, false), drawn.wallpaper);
    }
}
