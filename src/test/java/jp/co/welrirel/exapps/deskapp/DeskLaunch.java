/*
 * Helpers that bring the desk up under Robolectric, then drive it and read its state. Tests call
 * them in a fixed order: createExternal once per class, then mountStorage before each launch. Then
 * addBook or addPeriodical, so the desk loads those rows. Then launch, or buildActivity with
 * launchIntent, followed by putOffLogin, surfaceCreated and the test's own onSurfaceChanged. After
 * that, frames stands in for the GL thread's loop. touch, tapTabIcon and the hit-test scans
 * firstItem and itemBox reach the sprites through the reflective field lookup, while storage,
 * UpdateDB's finish flag and the catalogue carry over between these steps.
 */
package jp.co.welrirel.exapps.deskapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.IntBinaryOperator;

import javax.microedition.khronos.opengles.GL11;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.SubscriptTable;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.updatedb.UpdateDB;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.util.ResourceIds.ViewIds;

/**
 * The desk as its tests start it: on a mounted card, launched as the launcher launches it, its login
 * put off, its GL surface handed over as the GL thread does, and the objects its own code reaches.
 */
final class DeskLaunch {

    private DeskLaunch() {
    }

    /** One external storage for a whole class: UpdateDB keeps its folders in static fields. */
    static Path createExternal(String prefix) {
        // The IOException is rethrown unchecked so the call can initialise a static field, as
        // DeskTabsTest's storage does.
        try {
            return Files.createTempDirectory(prefix);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A fresh process on the given external storage: UpdateDB has not yet checked its finish
     * file, and the card is mounted as mountCard leaves it.
     */
    static void mountStorage(Path external) throws IOException {
        // The directory is set before mountCard, which builds its SND folder under whatever
        // Environment then reports.
        ShadowEnvironment.setExternalStorageDirectory(external);
        UpdateDB.setUpdateFinished(false);
        mountCard();
    }

    /** A mounted card with room, whose SND folder already carries UpdateDB's finish file. */
    static void mountCard() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Space queries made through StatFs on this directory answer with the registered figures.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        File snd = new File(Environment.getExternalStorageDirectory(), "SND");
        // The return values of mkdirs and createNewFile are ignored, so mounting the same storage
        // again, with the folder and file already there, goes through.
        snd.mkdirs();
        new File(snd, ".nomedia").createNewFile();
    }

    /** What the launcher sends: MAIN / LAUNCHER for DeskApp, found through the manifest. */
    static Intent launchIntent() {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setPackage("jp.co.welrirel.exapps");
        // Resolving through the package manager makes the test fail when the manifest stops
        // listing DeskApp under MAIN / LAUNCHER, instead of starting the activity by class name
        // regardless.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0)) {
            if (info.activityInfo.name.equals(DeskApp.class.getName())) {
                return launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        throw new AssertionError("the manifest has no launcher entry for DeskApp");
    }

    static DeskApp launch() {
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible before the desk is returned.
        return Robolectric.buildActivity(DeskApp.class, launchIntent()).setup().get();
    }

    /** The first-boot login dialog, put off with its "later" button. */
    static AlertDialog putOffLogin() {
        // The login dialog is taken to be the first dialog shown in this test, and Robolectric
        // clears the shown-dialog list between tests.
        AlertDialog login = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        login.findViewById(ViewIds.i0).performClick();
        // Idling runs the work the click posts on the main looper before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /** Stands in for the GL thread, which hands the renderer its surface (GL does not run here). */
    static RenderTarget surfaceCreated(DeskApp desk, GL11 gl) throws Exception {
        // The renderer is the GL view's private engine field, and the EGL config is passed as
        // null.
        RenderTarget engine = (RenderTarget) field(desk.mRenderView, "engine");
        engine.onSurfaceCreated(gl, null);
        return engine;
    }

    /** A book in the catalogue; with a parent, an issue of that periodical (content type 2) as a download leaves it. */
    static void addBook(String id, String title, String parent) {
        ContentValues cv = new ContentValues();
        // Every text value goes in wrapped in single quotes, while the content type goes in as a
        // bare number.
        cv.put(ContentsColumns.CONTENTS_ID, "'" + id + "'");
        cv.put(ContentsColumns.TITLE, "'" + title + "'");
        cv.put(ContentsColumns.TITLE_READING, "'" + title + "'");
        cv.put(ContentsColumns.FILE_PATH, "'/sdcard/SND/0001/contents/" + id + ".book'");
        // A periodical's issues are magazines, the server's content type 2.
        cv.put(ContentsColumns.CONTENTS_TYPE, parent == null ? 1 : 2);
        if (parent != null) {
            cv.put(ContentsColumns.PARENT_ID, "'" + parent + "'");
            cv.put(ContentsColumns.START_DATE, "'2024/05/01 00:00:00'");
            // As a downloaded issue: its detail page, by which the desk matches periodical slots.
            cv.put(ContentsColumns.DETAIL_URL, "'https://127.0.0.1/detail/" + id + "'");
        }
        // A null URI means the provider refused the row, so the test stops here rather than later
        // on a missing book.
        assertNotNull(RuntimeEnvironment.getApplication().getContentResolver().insert(
                Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents"), cv));
    }

    /** The periodical weekly with its issue No.1 (subscribed) and the back number No.0. */
    static void addPeriodical() {
        addBook("per1", "Weekly No.1", "weekly");
        addBook("per0", "Weekly No.0", "weekly");
        ContentValues cv = new ContentValues();
        // The subscription row links per1 to weekly through the same quoted parent id the issues
        // carry, leaving per0 without one.
        cv.put(SubscriptTable.COLUMN_PARENT_ID, "'weekly'");
        cv.put(SubscriptTable.COLUMN_CONTENTS_ID, "'per1'");
        cv.put(SubscriptTable.COLUMN_PURCHASE_DATE, "'2024/05/01 00:00:00'");
        assertNotNull(RuntimeEnvironment.getApplication().getContentResolver().insert(
                Uri.withAppendedPath(ContentProviderUtils.APP_URI, SubscriptTable.ALIAS), cv));
    }

    /** Frames of the GL thread, with the main looper running between them. */
    static void frames(RenderTarget engine, GL11 gl, int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // Each round draws one frame and moves the main looper's clock 40 ms on, so posted and
            // delayed work falls due. It then sleeps 10 ms of real time so the desk's background
            // threads can move on; 30 frames thus cover 1.2 s of looper time.
            engine.onDrawFrame(gl);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(10);
        }
    }

    /** A touch on the desk's screen at a point of its GL view, as Android delivers it. */
    static void touch(DeskApp desk, int action, long down, float x, float y) {
        int[] at = new int[2];
        // dispatchTouchEvent takes window coordinates, so the view's offset is added: with the GL
        // view at (0, 48), the view point (100, 200) is delivered at (100, 248).
        desk.mRenderView.getLocationInWindow(at);
        desk.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                x + at[0], y + at[1], 0));
    }

    /** A tap on the tool bar's icon of a tab. */
    static void tapTabIcon(DeskApp desk, int index) throws Exception {
        // The icons are the tool bar's slot sprites, reached through the tab ring's view
        // controller; going 10 pixels in from the icon's x and y puts the touch inside it.
        DisplayFrame icon = (DisplayFrame) ((Object[]) field(field(tabSprite(desk), "viewController"), "slotSprites"))[index];
        float x = (Float) field(icon, "x") + 10;
        float y = (Float) field(icon, "y") + 10;
        long down = SystemClock.uptimeMillis();
        // Down and up go out with the same down time and with no frames or looper time between
        // them, so the desk sees a tap rather than a hold.
        touch(desk, MotionEvent.ACTION_DOWN, down, x, y);
        touch(desk, MotionEvent.ACTION_UP, down, x, y);
    }

    /** The middle of the screen area where the sprite's own hit test finds its first item. */
    static int[] firstItem(BasicSprite sprite) {
        int[] box = itemBox(sprite::getValueFor, 0);
        // The point is the integer halves of the box: a box (40, 96, 120, 176) gives the point
        // (80, 136).
        return new int[] {(box[0] + box[2]) / 2, (box[1] + box[3]) / 2};
    }

    /** The screen area (left, top, right, bottom) where the hit test finds the item. */
    static int[] itemBox(IntBinaryOperator hitTest, int item) {
        // Left and top start at the largest int and right and bottom at -1, so the first hit
        // replaces all four; a right edge still at -1 means no point matched.
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        // Points are sampled every 8 pixels, so the edges found can lie up to 7 pixels inside the
        // item's real edges, and an item narrower than 8 pixels can be missed.
        for (int y = 0; y < LayoutScale.screenHeight; y += 8) {
            for (int x = 0; x < LayoutScale.screenWidth; x += 8) {
                // The box spans every matching point, so two separate areas with the same item
                // value give one box covering both.
                if (hitTest.applyAsInt(x, y) == item) {
                    box = new int[] {Math.min(box[0], x), Math.min(box[1], y),
                            Math.max(box[2], x), Math.max(box[3], y)};
                }
            }
        }
        assertTrue("the item is shown", box[2] >= 0);
        return box;
    }

    /** The tab ring the desk's GL view draws. */
    static Object tabSprite(DeskApp desk) throws Exception {
        return field(field(desk.mRenderView, "spriteGroup"), "tabSprite");
    }

    /** The object a field of {@code owner} holds, as the desk's own code reaches it. */
    static Object field(Object owner, String name) throws Exception {
        // The lookup walks from the object's own class up to Object, so a field declared in a
        // superclass is found; when names repeat, the nearest declaration wins.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // Field.get boxes primitives, which is why callers cast to Float or Boolean and
                // compare ints against Integer values.
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
