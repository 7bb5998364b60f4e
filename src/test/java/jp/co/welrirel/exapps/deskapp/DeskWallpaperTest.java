package jp.co.welrirel.exapps.deskapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.exapps.tools.WallpaperSetting;
import jp.co.welrirel.lib.display.BlankGL;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.util.ResourceIds.DrawableIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;

/** The wallpaper chosen in its setting screen is the one the desk's drawing loads. */
@RunWith(RobolectricTestRunner.class)
public class DeskWallpaperTest {

    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Started as Android starts it, through the manifest, and drawn once at its size. */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        return activity;
    }

    @Test
    public void chosenWallpaperIsTheOneTheDeskLoads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // a card whose SND folder UpdateDB has already set up
        File snd = new File(Environment.getExternalStorageDirectory(), "SND");
        snd.mkdirs();
        new File(snd, ".nomedia").createNewFile();

        WallpaperSetting setting = start(WallpaperSetting.class,
                new Intent().setClassName(app, WallpaperSetting.class.getName()));
        ListView list = (ListView) setting.findViewById(ViewIds.setting_list);
        Spinner spinner = (Spinner) list.getAdapter().getView(0, null, list).findViewById(ViewIds.wallpaperSpinner);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 2, 2);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, DeskApp.class.getName());
        DeskApp desk = start(DeskApp.class, launch);
        shadowOf(Looper.getMainLooper()).idle();
        // Stands in for the GL thread, which hands the renderer its surface and size.
        GL11 gl = BlankGL.create();
        RenderTarget engine = (RenderTarget) field(desk.mRenderView, "engine");
        engine.onSurfaceCreated(gl, null);
        engine.onSurfaceChanged(gl, 480, 800);

        DeskDrawResources drawn = (DeskDrawResources) field(field(field(desk.mRenderView, "spriteGroup"),
                "tabSprite"), "commonInfo");
        assertSame(engine.loadTexture(DrawableIds.wallpaper2, false), drawn.wallpaper);
    }
}
