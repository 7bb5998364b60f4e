package jp.co.welrirel.exapps.deskapp;

import static jp.co.welrirel.exapps.deskapp.DeskLaunch.field;
import static jp.co.welrirel.exapps.deskapp.DeskLaunch.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.SubscriptTable;
import jp.co.welrirel.bsfw.serversync.ISCLoginService;
import jp.co.welrirel.bsfw.serversync.service.ManifestBindings;
import jp.co.welrirel.exapps.R;
import jp.co.welrirel.exapps.bookshelfapp.NetBookShelfApp;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataSet;
import jp.co.welrirel.exapps.deskapp.app.sprite.tab.DeskTabSprite;
import jp.co.welrirel.exapps.updatedb.UpdateDB;
import jp.co.welrirel.lib.display.BlankGL;
import jp.co.welrirel.stp.etp.GalapagosStore;
import jp.co.welrirel.util.ResourceIds.StringIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;
import jp.co.welrirel.util.Screens;
import stubs.server.StoreServer;

/**
 * The desk's jobs, each through DeskApp as Robolectric launches it (MAIN / LAUNCHER).
 * Run: mvn -q test -Dtest=DeskAppJobsTest -Dtest.forks=1
 */
@RunWith(RobolectricTestRunner.class)
public class DeskAppJobsTest {

    private Application app;

    /** One external storage for the whole class: UpdateDB keeps its folders in static fields. */
    private static final Path EXTERNAL = DeskLaunch.createExternal("deskapp-external");

    @Before
    public void mountStorage() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // A fresh process on a card whose SND folder already carries UpdateDB's finish file.
        DeskLaunch.mountStorage(EXTERNAL);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until a dialog other than {@code shown} is the latest one and is up
     * (the login service's thread may still be showing it).
     */
    private static Dialog awaitDialogAfter(Dialog shown) throws InterruptedException {
        for (int i = 0; i < 300 && (ShadowDialog.getLatestDialog() == shown
                || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            idle();
            Thread.sleep(100);
        }
        return ShadowDialog.getLatestDialog();
    }

    /**
     * First boot shows the login dialog with its two buttons' words. A wrong password is refused
     * by the sign-in (/api/verify) as a login error; its OK brings the dialog back. The right
     * password passes the sign-in and goes on to the activation (/device/slogin), which the server
     * refuses, and the desk shows that refusal with its code.
     */
    @Test
    public void firstBootLoginSignsInAndIsRefusedByTheActivation() throws Exception {
        StoreServer server = new StoreServer();
        server.addUser("reader1", "secret123", "reader1@example.com");
        server.start();
        server.setProperties();
        System.setProperty("javax.net.ssl.trustStore", server.trustStorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                "0123456789abcdef");
        ServiceController<? extends Service> service =
                ManifestBindings.bind(app, ISCLoginService.class.getName());
        try {
            launch();
            // The login dialog comes first; the privacy-policy notice of a first boot lies over it.
            AlertDialog login = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
            Dialog notice = ShadowDialog.getLatestDialog();
            assertTrue(login.isShowing());
            assertEquals(app.getString(StringIds.E3),
                    shadowOf(login).getTitle().toString());
            assertEquals("Web login", ((Button) login.findViewById(ViewIds.l0)).getText().toString());
            assertEquals("Later", ((Button) login.findViewById(ViewIds.i0)).getText().toString());

            AlertDialog wrong = logIn(login, notice, "wrongpass9");
            assertEquals(app.getString(StringIds.F5), shadowOf(wrong).getTitle().toString());
            assertEquals(app.getString(StringIds.D5) + "(110001)", message(wrong));
            assertEquals(Arrays.asList("/api/verify"), server.requestedPaths());

            // The answer belongs to the login service's thread, which runs its button; OK brings
            // the login dialog back.
            wrong.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            for (int i = 0; i < 300 && !login.isShowing(); i++) {
                idle();
                Thread.sleep(20);
            }
            assertTrue(login.isShowing());
            AlertDialog refused = logIn(login, login, "secret123");
            assertEquals(app.getString(StringIds.G5), shadowOf(refused).getTitle().toString());
            assertEquals(app.getString(StringIds.z5) + "(110005)", message(refused));
            assertEquals(Arrays.asList("/api/verify", "/api/verify", "/device/slogin"),
                    server.requestedPaths());
            assertNull(server.getSignedInUser());
        } finally {
            service.destroy();
            server.stop();
        }
    }

    /** Types the account into the login dialog, presses its login button and awaits the answer. */
    private static AlertDialog logIn(AlertDialog login, Dialog shown, String password)
            throws InterruptedException {
        ((EditText) login.findViewById(ViewIds.m0)).setText("reader1");
        ((EditText) login.findViewById(ViewIds.n0)).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(login.isShowing());
        AlertDialog answer = (AlertDialog) awaitDialogAfter(shown);
        assertNotSame(shown, answer);
        assertTrue(answer.isShowing());
        return answer;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** As a finished download registers a book. */
    private void addBook(String id, String title, String lastRead, String parent) {
        ContentValues cv = new ContentValues();
        cv.put(ContentsColumns.CONTENTS_ID, "'" + id + "'");
        cv.put(ContentsColumns.TITLE, "'" + title + "'");
        cv.put(ContentsColumns.TITLE_READING, "'" + title + "'");
        cv.put(ContentsColumns.FILE_PATH, "'/sdcard/SND/0001/contents/" + id + ".book'");
        cv.put(ContentsColumns.CONTENTS_TYPE, 1);
        if (lastRead != null) {
            cv.put(ContentsColumns.LAST_READ, "'" + lastRead + "'");
        }
        if (parent != null) {
            cv.put(ContentsColumns.PARENT_ID, "'" + parent + "'");
            cv.put(ContentsColumns.START_DATE, "'2024/05/01 00:00:00'");
        }
        assertNotNull(app.getContentResolver().insert(
                Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents"), cv));
    }

    /** As a delivered subscription registers the periodical an issue belongs to. */
    private void addSubscription(String parent, String issue) {
        ContentValues cv = new ContentValues();
        cv.put(SubscriptTable.COLUMN_PARENT_ID, "'" + parent + "'");
        cv.put(SubscriptTable.COLUMN_CONTENTS_ID, "'" + issue + "'");
        cv.put(SubscriptTable.COLUMN_PURCHASE_DATE, "'2024/05/01 00:00:00'");
        assertNotNull(app.getContentResolver().insert(
                Uri.withAppendedPath(ContentProviderUtils.APP_URI, SubscriptTable.ALIAS), cv));
    }

    private static List<String> ids(DataSet set) {
        List<String> ids = new ArrayList<String>();
        for (DataItem item : set.getItems()) {
            if (item.getRecord() != null) {
                ids.add(item.getRecord().getContentId());
            }
        }
        return ids;
    }

    /**
     * The desk loads the catalogue into its shelves: DeskGLView's tab group hands its DataLoader
     * to the tab sprite, which starts it once the GL surface is there and the first-boot login is
     * put off ("later"). Choosing a loaded book starts ViewWrapperActivity with its ContentID.
     */
    @Test
    public void shelvesListTheCatalogueAndABookOpensInTheViewer() throws Exception {
        addBook("fav1", "Favourite", null, null);
        addBook("rec1", "Recent", "2024/05/01 10:00:00", null);
        addBook("per1", "Weekly No.1", null, "weekly");
        addSubscription("weekly", "per1");
        assertTrue(ContentQueries.updateContentTag(app, ContentQueries.getContent(app, "fav1")));

        DeskApp desk = launch();
        assertFalse(DeskLaunch.putOffLogin().isShowing());
        DeskLaunch.surfaceCreated(desk, BlankGL.create());

        DataLoader data = (DataLoader) field(DeskLaunch.tabSprite(desk), "bookData");
        for (int i = 0; i < 300 && (data.getDataSet(DataLoader.SET_FAVORITE).getItemCount() == 0
                || data.getDataSet(DataLoader.SET_RECENTLY).getItemCount() == 0
                || ids(data.getDataSet(DataLoader.SET_SUBSCRIPT)).isEmpty()
                || ids(data.getDataSet(DataLoader.SET_RECOMMEND)).isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList("fav1"), ids(data.getDataSet(DataLoader.SET_FAVORITE)));
        assertTrue(data.getDataSet(DataLoader.SET_FAVORITE).getRecordAt(0).isFavorite());
        assertEquals(Arrays.asList("per1"), ids(data.getDataSet(DataLoader.SET_SUBSCRIPT)));
        List<String> recent = ids(data.getDataSet(DataLoader.SET_RECENTLY));
        assertEquals("rec1", recent.get(0));
        assertTrue(recent.contains("fav1"));
        // New unread books and type-8 recommendations are two lists; an unread book is in the first only.
        assertEquals(1, Collections.frequency(ids(data.getDataSet(DataLoader.SET_RECOMMEND)), "per1"));

        while (shadowOf(desk).getNextStartedActivity() != null) {
            // earlier starts are not the book's
        }
        desk.openBook(data.getDataSet(DataLoader.SET_FAVORITE).getRecordAt(0));
        idle();
        Intent viewer = shadowOf(desk).getNextStartedActivity();
        assertEquals("jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity",
                viewer.getComponent().getClassName());
        assertEquals("fav1", viewer.getStringExtra("ContentID"));
    }

    /**
     * The loader thread that the desk's reload of its shelves starts while the desk is paused
     * waits for the desk to resume; when the desk is destroyed that thread ends.
     */
    @Test
    public void theShelvesLoaderEndsWhenTheDeskIsDestroyed() throws Exception {
        addBook("rec1", "Recent", null, null);
        ActivityController<DeskApp> controller =
                Robolectric.buildActivity(DeskApp.class, DeskLaunch.launchIntent()).setup();
        DeskApp desk = controller.get();
        DeskLaunch.putOffLogin();
        DeskLaunch.surfaceCreated(desk, BlankGL.create());
        DataLoader data = (DataLoader) field(DeskLaunch.tabSprite(desk), "bookData");
        for (int i = 0; i < 300 && data.getDataSet(DataLoader.SET_RECENTLY).getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }

        controller.pause();
        desk.mRenderView.startShowingData();
        idle();
        Thread loader = (Thread) field(data, "dataThread");
        Thread.sleep(1500);
        assertTrue(loader.isAlive());
        controller.stop().destroy();
        loader.join(5000);
        assertFalse(loader.isAlive());
    }

    /** Runs the main looper until the loader has put a record into the set. */
    private static void awaitRecords(DataLoader data, int set) throws InterruptedException {
        for (int i = 0; i < 300 && ids(data.getDataSet(set)).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /**
     * A book of the recommend shelf whose series lists no issue (it has no series id) opens as
     * its slot's series with nothing in it.
     */
    @Test
    public void aRecommendedBookWithAnEmptySeriesOpensEmpty() throws Exception {
        addBook("per1", "Weekly No.1", null, "weekly");
        addSubscription("weekly", "per1");
        DeskApp desk = launch();
        DeskLaunch.putOffLogin();
        DeskLaunch.surfaceCreated(desk, BlankGL.create());
        DataLoader data = (DataLoader) field(DeskLaunch.tabSprite(desk), "bookData");
        awaitRecords(data, DataLoader.SET_RECOMMEND);
        int slot = ids(data.getDataSet(DataLoader.SET_RECOMMEND)).indexOf("per1");
        assertEquals("per1", data.getBookAt(slot, DataLoader.SET_RECOMMEND).getContentId());

        data.openSubscript(DataLoader.SET_RECOMMEND, slot);
        assertEquals(slot, data.getSelectedIndexFor(DataLoader.SET_RECOMMEND));
        assertEquals("per1", data.getBookAt(-1, DataLoader.SET_SUBSCRIPT_OPEN).getContentId());
        assertEquals(0, data.getDataSet(DataLoader.SET_SUBSCRIPT_OPEN).getItemCount());
    }

    /**
     * Dismissing the tab dialog stops the loader and empties the shelves; the next refresh of the
     * recommend shelf starts a new loader, which fills the shelves again.
     */
    @Test
    public void aRefreshAfterTheLoaderWasStoppedFillsTheShelvesAgain() throws Exception {
        addBook("rec1", "Recent", "2024/05/01 10:00:00", null);
        DeskApp desk = launch();
        DeskLaunch.putOffLogin();
        DeskLaunch.surfaceCreated(desk, BlankGL.create());
        DataLoader data = (DataLoader) field(DeskLaunch.tabSprite(desk), "bookData");
        awaitRecords(data, DataLoader.SET_RECENTLY);
        assertTrue(ids(data.getDataSet(DataLoader.SET_RECENTLY)).contains("rec1"));

        ((DeskTabSprite) DeskLaunch.tabSprite(desk)).flushBookData();
        assertEquals(0, data.getDataSet(DataLoader.SET_RECENTLY).getItemCount());
        data.refreshFullSet();
        awaitRecords(data, DataLoader.SET_RECENTLY);
        assertTrue(ids(data.getDataSet(DataLoader.SET_RECENTLY)).contains("rec1"));
    }

    /**
     * The store's launcher entry hands on to the desk with the store as its next screen; the desk,
     * past its first start, opens it through the jump:// scheme.
     */
    @Test
    public void storeLauncherEntryOpensTheStoreThroughTheDesk() {
        launch();
        Intent entry = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, GalapagosStore.class.getName());
        assertNotNull(app.getPackageManager().resolveActivity(entry, 0));
        Robolectric.buildActivity(GalapagosStore.class, entry).setup();
        Intent toDesk = null;
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            toDesk = started;
        }
        assertEquals(DeskApp.class.getName(), toDesk.getComponent().getClassName());

        DeskApp desk = Robolectric.buildActivity(DeskApp.class, toDesk).setup().get();
        Intent store = shadowOf(desk).getNextStartedActivity();
        assertEquals("jump://storeapp?url=", store.getDataString());
        assertEquals("jp.co.welrirel.bsfw.utils.SchemeReceiverActivity",
                app.getPackageManager().resolveActivity(store, 0).activityInfo.name);
    }

    /**
     * The tool icons' codes (OverlayView hands them to appStart) start Settings, ToolApp, the
     * store through the jump:// scheme and NetBookShelfApp, whose header shows its buttons' whole
     * text on a 320x470 screen.
     */
    @Test
    public void toolButtonsStartTheirScreens() throws Exception {
        DeskApp desk = launch();
        while (shadowOf(desk).getNextStartedActivity() != null) {
            // earlier starts are not the buttons'
        }

        desk.appStart(DeskApp.SETTINGS);
        assertEquals("jp.co.welrirel.exapps.tools.Settings",
                shadowOf(desk).getNextStartedActivity().getComponent().getClassName());
        desk.appStart(DeskApp.INFO);
        assertEquals("jp.co.welrirel.exapps.tools.ToolApp",
                shadowOf(desk).getNextStartedActivity().getComponent().getClassName());
        desk.appStart(DeskApp.GPSTORE);
        Intent store = shadowOf(desk).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("jump://storeapp?url=", store.getDataString());
        assertEquals("jp.co.welrirel.exapps", store.getPackage());
        desk.appStart(DeskApp.BOOK_SHELF);
        Intent shelf = shadowOf(desk).getNextStartedActivity();
        assertEquals("jp.co.welrirel.exapps.bookshelfapp.NetBookShelfApp",
                shelf.getComponent().getClassName());
        assertEquals("TitleList", shelf.getStringExtra("Mode"));
        assertShelfHeaderFits(shelf, 320, 470);
    }

    /**
     * The exit code (ANDROID) sends the device's home intent, which leaves the desk for the other
     * home screen installed beside it rather than naming the desk.
     */
    @Test
    public void exitLeavesForTheOtherHomeScreen() {
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        DeskApp desk = launch();
        while (shadowOf(desk).getNextStartedActivity() != null) {
            // earlier starts are not the exit's
        }

        desk.appStart(DeskApp.ANDROID);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent exit = shadowOf(desk).getNextStartedActivity();
        assertTrue(exit.hasCategory(Intent.CATEGORY_HOME));
        List<ComponentName> targets = new ArrayList<ComponentName>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(exit, 0)) {
            targets.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        assertTrue(targets.toString(), targets.contains(home));
    }

    /** On a 480x800 screen too, the shelf the desk starts shows its header buttons' whole text. */
    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void shelfHeaderFitsA480x800Screen() throws Exception {
        DeskApp desk = launch();
        desk.appStart(DeskApp.BOOK_SHELF);
        Intent shelf = null;
        for (Intent started; (started = shadowOf(desk).getNextStartedActivity()) != null; ) {
            shelf = started;
        }
        assertShelfHeaderFits(shelf, 480, 800);
    }

    /**
     * The shelf started with the desk's intent and drawn at the screen's size: the back, sort and
     * edit buttons hold their text as they show it (capitals if they show capitals) within their
     * padding, and the back button, a square of the title bar's height, holds it across.
     * Robolectric measures every glyph 1 px wide and every line 35 px high whatever the text size,
     * so the text is measured in the app's own sans font (raw/opensans_regular) at the button's
     * text size.
     */
    private static void assertShelfHeaderFits(Intent shelf, int width, int height) throws Exception {
        NetBookShelfApp list = Robolectric.buildActivity(NetBookShelfApp.class, shelf).setup().get();
        Screens.draw(list.getWindow().getDecorView(), width, height);
        Font sans;
        try (InputStream font = list.getResources().openRawResource(R.raw.opensans_regular)) {
            sans = Font.createFont(Font.TRUETYPE_FONT, font);
        }
        for (int id : new int[] {ViewIds.back_button, ViewIds.sort_button, ViewIds.edit_button}) {
            TextView button = (TextView) list.findViewById(id);
            String shown = (button.getTransformationMethod() == null ? button.getText()
                    : button.getTransformationMethod().getTransformation(button.getText(), button)).toString();
            Rectangle2D text = sans.deriveFont(button.getTextSize())
                    .getStringBounds(shown, new FontRenderContext(null, true, true));
            assertTrue(shown + " is cut at " + width + "x" + height, text.getHeight()
                    <= button.getHeight() - button.getCompoundPaddingTop() - button.getCompoundPaddingBottom());
            assertTrue(shown + " wraps at " + width + "x" + height, id != ViewIds.back_button || text.getWidth()
                    <= button.getWidth() - button.getCompoundPaddingLeft() - button.getCompoundPaddingRight());
        }
    }

    /**
     * With an SND folder that lacks its finish file, DeskApp hands over to UpdateDB and finishes;
     * UpdateDB moves the thumbnails into the covers folder, writes the finish file and returns to
     * the desk.
     */
    @Test
    public void pendingMigrationRunsUpdateDbAndReturnsToTheDesk() throws Exception {
        File snd = new File(Environment.getExternalStorageDirectory(), "SND");
        assertTrue(snd.mkdirs() || snd.isDirectory());
        new File(snd, ".nomedia").delete();
        assertTrue(UpdateDB.needsUpdate());
        // A book from before the covers folder: its thumbnail lies beside the content file.
        File thumbnail = new File(snd, "0001/contents/u1.jpg");
        thumbnail.getParentFile().mkdirs();
        Files.write(thumbnail.toPath(), new byte[] {1, 2, 3});
        ContentValues cv = new ContentValues();
        cv.put(ContentsColumns.CONTENTS_ID, "'u1'");
        cv.put(ContentsColumns.TITLE, "'Old book'");
        // where a download stores the book's file (its content_url is the server's)
        cv.put(ContentsColumns.FILE_PATH, "'" + new File(snd, "0001/contents/u1.book") + "'");
        cv.put(ContentsColumns.CONTENT_URL, "'http://127.0.0.1/contents/u1.book'");
        assertNotNull(app.getContentResolver().insert(
                Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents"), cv));

        DeskApp desk = launch();
        assertTrue(desk.isFinishing());
        Intent update = shadowOf(desk).getNextStartedActivity();
        assertEquals(UpdateDB.class.getName(), update.getComponent().getClassName());

        UpdateDB updater = Robolectric.buildActivity(UpdateDB.class, update).setup().get();
        for (int i = 0; i < 100 && !updater.isFinishing(); i++) {
            Thread.sleep(100);
        }
        idle();
        assertTrue(updater.isFinishing());
        assertTrue(new File(snd, ".nomedia").exists());
        assertTrue(new File(snd, "0001/covers/.nomedia").exists());
        assertTrue(new File(snd, "0001/covers/u1.book").exists());
        assertFalse(thumbnail.exists());
        assertTrue(UpdateDB.isUpdateFinished());
        Intent back = shadowOf(app).getNextStartedActivity();
        assertNotNull(back);
        assertEquals(DeskApp.class.getName(), back.getComponent().getClassName());
        assertEquals("on", back.getStringExtra("RegistDialog"));
        assertFalse(UpdateDB.needsUpdate());
    }
}
