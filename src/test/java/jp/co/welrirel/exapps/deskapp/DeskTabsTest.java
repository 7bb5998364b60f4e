package jp.co.welrirel.exapps.deskapp;

import static jp.co.welrirel.exapps.deskapp.DeskLaunch.field;
import static jp.co.welrirel.exapps.deskapp.DeskLaunch.firstItem;
import static jp.co.welrirel.exapps.deskapp.DeskLaunch.itemBox;
import static jp.co.welrirel.exapps.deskapp.DeskLaunch.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.ContentTagRecord;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.ContentTagSyncDb;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.SubscriptTable;
import jp.co.welrirel.bsfw.serversync.ISCDownloadService;
import jp.co.welrirel.bsfw.serversync.service.ManifestBindings;
import jp.co.welrirel.bsfw.serversync.service.ServedCard;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite2;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineSprite2;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.listview.MagazineListViewLayout;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.titlegrid.TitleGridInputController;
import jp.co.welrirel.exapps.deskapp.app.sprite.table.DeskTableSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.GridLayout;
import jp.co.welrirel.lib.animation.ArgbColor;
import jp.co.welrirel.lib.display.BlankGL;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.lib.display.view.DisplayWidget;
import jp.co.welrirel.uiparts.optionmenu.OptionMenu;
import stubs.server.StoreServer;

/**
 * The desk's tab ring through DeskApp as the launcher starts it: switching tabs, holding a book on
 * the table, opening a periodical issue from the magazine tab, and the layouts' heights. The test
 * plays the GL thread: it hands the renderer a GL that draws nothing and runs its frames; its
 * touches and keys go to the activity as Android delivers them.
 * Run: mvn -q test -Dtest=DeskTabsTest -Dtest.forks=1
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h984dp-mdpi")
public class DeskTabsTest {

    private static final Path EXTERNAL = DeskLaunch.createExternal("desktabs-external");

    /** The GL context of the GL thread; it answers every call with nothing drawn. */
    private final GL11 gl = BlankGL.create();

    private Application app;
    private ActivityController<DeskApp> controller;
    private DeskApp desk;
    private RenderTarget engine;
    private Object tabs;

    @Before
    public void mountStorage() throws IOException {
        app = RuntimeEnvironment.getApplication();
        DeskLaunch.mountStorage(EXTERNAL);
    }

    /**
     * A favourite book on the table and a periodical on the magazine tab, its issue No.1 with the
     * back number No.0, in the catalogue on the class's storage.
     */
    private void addBooks() {
        if (ContentQueries.getContent(app, "fav1") != null) {
            return;
        }
        DeskLaunch.addBook("fav1", "Favourite", null);
        DeskLaunch.addPeriodical();
        assertTrue(ContentQueries.updateContentTag(app, ContentQueries.getContent(app, "fav1")));
    }

    private void frames(int count) throws InterruptedException {
        DeskLaunch.frames(engine, gl, count);
    }

    /** The desk as the launcher starts it, its login put off, the surface up and the sets loaded. */
    private void startDesk() throws Exception {
        controller = Robolectric.buildActivity(DeskApp.class, DeskLaunch.launchIntent()).setup();
        desk = controller.get();
        DeskLaunch.putOffLogin();
        engine = DeskLaunch.surfaceCreated(desk, gl);
        engine.onSurfaceChanged(gl, LayoutScale.screenWidth, LayoutScale.screenHeight);
        tabs = DeskLaunch.tabSprite(desk);
        DataLoader data = (DataLoader) field(tabs, "bookData");
        for (int i = 0; i < 200 && (data.getDataSet(DataLoader.SET_FAVORITE).getItemCount() == 0
                || data.getDataSet(DataLoader.SET_SUBSCRIPT).getItemCount() == 0); i++) {
            frames(1);
        }
        // The desk then reopens the tab it was left on.
        frames(20);
    }

    private Object tab(int index) throws Exception {
        return ((List<?>) field(tabs, "items")).get(index);
    }

    private Object overlay() throws Exception {
        return field(tabs, "viewController");
    }

    private void touch(int action, long down, float x, float y) {
        DeskLaunch.touch(desk, action, down, x, y);
    }

    /** A finger held on the point for a second. */
    private void press(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(MotionEvent.ACTION_UP, down, x, y);
    }

    private void tapTabIcon(int index) throws Exception {
        DeskLaunch.tapTabIcon(desk, index);
        frames(30);
    }

    /** Chooses the book menu's open entry, which says so, and returns the activity the desk starts. */
    private Intent chooseOpen() throws Exception {
        while (shadowOf(desk).getNextStartedActivity() != null) {
            // earlier starts are not the menu's
        }
        OptionMenu menu = (OptionMenu) field(overlay(), "optionMenu");
        assertEquals("Open", menu.findItem(1).getText());
        menu.findItem(1).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(desk).getNextStartedActivity();
    }

    /** The magazine icon turns the ring to the magazine tab, which becomes the active tab. */
    @Test
    public void theMagazineIconShowsTheMagazineTab() throws Exception {
        addBooks();
        startDesk();
        assertEquals(0, desk.mRenderView.getOpenTapId());

        tapTabIcon(3);
        assertEquals(3, desk.mRenderView.getOpenTapId());
        assertTrue((Boolean) field(tab(3), "active"));
        assertFalse((Boolean) field(tab(2), "isActive"));
    }

    /** The tab ring facing front is drawn opaque: the ring's weight of 1 gives an alpha of 255. */
    @Test
    public void theFrontTabIsDrawnOpaque() throws Exception {
        startDesk();
        assertEquals(255, ((ArgbColor) field(tabs, "argbColor")).getAlpha());
    }

    /** Holding a book on the table opens the book menu for it; its open entry opens that book. */
    @Test
    public void holdingABookOnTheTableOpensItsMenuAndTheBook() throws Exception {
        addBooks();
        startDesk();
        tapTabIcon(2);
        DeskTableSprite table = (DeskTableSprite) tab(2);
        int[] book = firstItem(table);

        press(book[0], book[1]);
        assertEquals(1, field(overlay(), "state"));
        assertEquals("fav1", field(overlay(), "pendingBookId"));
        assertEquals("fav1", ((DataItem) table.onItemHeld()).getRecord().getContentId());
        // The book is a favourite: the menu holds the favourite's entry (4), not the other one (3).
        OptionMenu menu = (OptionMenu) field(overlay(), "optionMenu");
        assertNotNull(menu.findItem(4));
        assertNull(menu.findItem(3));

        Intent viewer = chooseOpen();
        assertEquals("jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity",
                viewer.getComponent().getClassName());
        assertEquals("fav1", viewer.getStringExtra("ContentID"));
    }

    /**
     * Holds the book of that content id where the sprite's hit test finds it in the data set and
     * chooses the entry of its menu; returns the held book.
     */
    private DataItem choose(BasicSprite sprite, int set, String id, int entry) throws Exception {
        DataLoader data = (DataLoader) field(tabs, "bookData");
        int index = 0;
        while (!id.equals(data.getDataSet(set).getItem(index).getRecord().getContentId())) {
            index++;
        }
        DataItem book = data.getDataSet(set).getItem(index);
        int[] box = itemBox(sprite::getValueFor, index);
        press((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
        assertEquals(id, field(overlay(), "pendingBookId"));
        OptionMenu menu = (OptionMenu) field(overlay(), "optionMenu");
        assertNotNull("menu entry " + entry, menu.findItem(entry));
        menu.findItem(entry).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        frames(20);
        return book;
    }

    /**
     * The book menu's entries act as they are shown: a book that is not a favourite shows entry 3,
     * which makes it a favourite; a favourite shows entry 4, which takes it off; a book that is not
     * secret shows entry 5, which makes it secret.
     */
    @Test
    public void theBookMenuAddsAndRemovesFavouritesAndMakesSecret() throws Exception {
        addBooks();
        if (ContentQueries.getContent(app, "bk1") == null) {
            DeskLaunch.addBook("bk1", "Plain", null);
        }
        startDesk();
        DataItem book = choose(((FolderTableSprite2) tab(0)).getGridSprite(),
                DataLoader.SET_RECOMMEND, "bk1", 3);
        assertTrue(await(() -> book.purchased && onTable("bk1")));

        tapTabIcon(2);
        DeskTableSprite table = (DeskTableSprite) tab(2);
        choose(table, DataLoader.SET_FAVORITE, "bk1", 4);
        assertTrue(await(() -> !onTable("bk1")));

        tapTabIcon(0);
        DataItem plain = choose(((FolderTableSprite2) tab(0)).getGridSprite(),
                DataLoader.SET_RECOMMEND, "bk1", 5);
        assertTrue(await(() -> plain.hasBookmark));
    }

    /**
     * A book made secret from the menu leaves the table; once secret mode is on and the desk
     * resumes it is back, its menu offers entry 6, and entry 6 clears its secret tag.
     */
    @Test
    public void secretModeBringsASecretBookBackAndEntry6ClearsItsTag() throws Exception {
        addBooks();
        startDesk();
        // A new user agrees to the first boot's privacy notice, left showing (without notifications).
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        tapTabIcon(2);
        DeskTableSprite table = (DeskTableSprite) tab(2);
        choose(table, DataLoader.SET_FAVORITE, "fav1", 5);
        assertTrue(await(() -> !onTable("fav1") && secretTagged("fav1")));

        controller.pause().stop();
        new FontSettings(app).setSecretMode(true);
        controller.restart().resume();
        assertTrue(await(() -> onTable("fav1")));

        tapTabIcon(2);
        choose(table, DataLoader.SET_FAVORITE, "fav1", 6);
        assertTrue(await(() -> !secretTagged("fav1")));
    }

    /** Whether the catalogue holds the secret tag (-1) of the book, as the tag table stores it. */
    private boolean secretTagged(String contentId) {
        ContentTagRecord[] tags = ContentTagSyncDb.queryActiveTags(app, new String[] {contentId});
        for (int i = 0; tags != null && i < tags.length; i++) {
            if ("-1".equals(tags[i].getTagId())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the table's set, the favourites, holds the book. */
    private boolean onTable(String id) {
        try {
            DataLoader data = (DataLoader) field(tabs, "bookData");
            for (DataItem item : data.getDataSet(DataLoader.SET_FAVORITE).getItems()) {
                if (item.getRecord() != null && id.equals(item.getRecord().getContentId())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the condition comes true while the desk's operation thread ends and frames run. */
    private boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            frames(1);
        }
        return condition.getAsBoolean();
    }

    /** A tap on a book of the favourite shelf, tab 0, opens it in the viewer. */
    @Test
    public void tappingABookOnTheFavouriteShelfOpensIt() throws Exception {
        addBooks();
        startDesk();
        int[] book = firstItem(((FolderTableSprite2) tab(0)).getGridSprite());
        while (shadowOf(desk).getNextStartedActivity() != null) {
            // earlier starts are not the tap's
        }
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, book[0], book[1]);
        touch(MotionEvent.ACTION_UP, down, book[0], book[1]);
        shadowOf(Looper.getMainLooper()).idle();
        Intent viewer = shadowOf(desk).getNextStartedActivity();
        assertEquals("jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity",
                viewer.getComponent().getClassName());
        assertEquals("fav1", viewer.getStringExtra("ContentID"));
    }

    /** Holding a book of the favourite shelf opens its book menu; its open entry opens that book. */
    @Test
    public void holdingABookOnTheFavouriteShelfOpensItsMenuAndTheBook() throws Exception {
        addBooks();
        startDesk();
        int[] book = firstItem(((FolderTableSprite2) tab(0)).getGridSprite());

        press(book[0], book[1]);
        assertEquals(1, field(overlay(), "state"));
        assertEquals("fav1", field(overlay(), "pendingBookId"));

        Intent viewer = chooseOpen();
        assertEquals("jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity",
                viewer.getComponent().getClassName());
        assertEquals("fav1", viewer.getStringExtra("ContentID"));
    }

    /** On the table the arrow keys choose a book and the centre key opens it in the viewer. */
    @Test
    public void theKeysOpenABookOnTheTable() throws Exception {
        addBooks();
        startDesk();
        tapTabIcon(2);
        while (shadowOf(desk).getNextStartedActivity() != null) {
            // earlier starts are not the keys'
        }
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER}) {
            desk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            desk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        frames(20);
        Intent viewer = shadowOf(desk).getNextStartedActivity();
        assertEquals("jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity",
                viewer.getComponent().getClassName());
        assertEquals("fav1", viewer.getStringExtra("ContentID"));
    }

    /** The desk key closes a book's detail on the desk, as its back key does. */
    @Test
    public void theDeskKeyClosesTheBookDetail() throws Exception {
        addBooks();
        startDesk();
        DataLoader data = (DataLoader) field(tabs, "bookData");
        desk.showBookDetalDialog(data.getDataSet(DataLoader.SET_FAVORITE).getItem(0));
        View detail = (View) field(desk, "mBookDetalView");
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(desk.getWindowManager())).getViews().contains(detail));
        assertFalse(desk.mBookDetailIsShow);
    }

    /** The issue the magazine tab lists inside its view is drawn, not faded out. */
    @Test
    public void theMagazineTabDrawsTheIssueInsideItsView() throws Exception {
        addBooks();
        startDesk();
        tapTabIcon(3);
        MagazineSprite2 magazine = (MagazineSprite2) tab(3);
        firstItem(magazine.getListView());

        assertEquals(1.0f, magazine.getListView().getItemSet().obtainItem(0).getOpacityValue(), 0.001f);
    }

    /** The magazine list places an issue in its title grid the same whatever point it is handed. */
    @Test
    public void theMagazineListPlacesAnIssueWhateverPointItIsHanded() throws Exception {
        addBooks();
        startDesk();
        tapTabIcon(3);
        MagazineListViewLayout layout = (MagazineListViewLayout) ((MagazineSprite2) tab(3)).getListView().getItem();
        Vector3 fresh = new Vector3();
        Vector3 used = new Vector3();
        used.set(500f, 500f, 0f);
        layout.fillItemPosition(0, fresh);
        layout.fillItemPosition(0, used);
        assertEquals(fresh.x, used.x, 0.001f);
        assertEquals(fresh.y, used.y, 0.001f);
    }

    /** Holding an issue in the magazine list and choosing open starts the viewer with that issue. */
    @Test
    public void openingAnIssueFromTheMagazineTabStartsTheViewer() throws Exception {
        addBooks();
        startDesk();
        tapTabIcon(3);
        int[] issue = firstItem((BasicSprite) field(tab(3), "listSprite"));

        press(issue[0], issue[1]);
        assertEquals("per1", field(overlay(), "pendingBookId"));

        Intent viewer = chooseOpen();
        assertEquals("jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity",
                viewer.getComponent().getClassName());
        assertEquals("per1", viewer.getStringExtra("ContentID"));
        // The magazine tab is still there after opening.
        frames(3);
        assertNotNull(field(tab(3), "listSprite"));
    }

    /** Taking a favourite issue off the favourites leaves the magazine's title grid taking touches. */
    @Test
    public void removingAFavouriteIssueLeavesTheTitleGridTakingTouches() throws Exception {
        addBooks();
        assertTrue(ContentQueries.updateContentTag(app, ContentQueries.getContent(app, "per1")));
        startDesk();
        tapTabIcon(3);
        MagazineSprite2 magazine = (MagazineSprite2) tab(3);
        int[] issue = firstItem(magazine.getListView());

        press(issue[0], issue[1]);
        assertEquals("per1", field(overlay(), "pendingBookId"));
        ((OptionMenu) field(overlay(), "optionMenu")).findItem(4).view.performClick();
        frames(30);
        assertTrue((Boolean) field(magazine.getTitleGridSprite().getGrid(), "touchEnabled"));
    }

    /**
     * A tap on a periodical with back numbers turns the magazine tab to the title grid of its
     * issues; holding the back number there opens the book menu for it.
     */
    @Test
    public void holdingABackNumberInAPeriodicalsTitleGridOpensItsMenu() throws Exception {
        MagazineSprite2 magazine = openTitleGrid();
        assertEquals(MagazineSprite2.MODE_TITLE_ONLY, magazine.getCount());

        // The grid's own hit test, the one its long press uses.
        TitleGridInputController grid = magazine.getTitleGridSprite().getGrid();
        Method hit = TitleGridInputController.class.getDeclaredMethod("hitTestItem", int.class, int.class);
        hit.setAccessible(true);
        int[] issue = itemBox((x, y) -> {
            try {
                return (Integer) hit.invoke(grid, x, y);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }, 1);
        // Low on the cover: the top row lies under the tabs.
        press((issue[0] + issue[2]) / 2, issue[3] - 8);
        assertEquals(MagazineSprite2.MODE_SPLIT, magazine.getCount());
        assertEquals(1, field(overlay(), "state"));
        assertEquals("per0", field(overlay(), "pendingBookId"));
    }

    /** Starts the desk with the books and taps the first periodical, turning its tab to the title grid. */
    private MagazineSprite2 openTitleGrid() throws Exception {
        addBooks();
        startDesk();
        tapTabIcon(3);
        MagazineSprite2 magazine = (MagazineSprite2) tab(3);
        int[] series = firstItem(magazine.getListView());
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, series[0], series[1]);
        touch(MotionEvent.ACTION_UP, down, series[0], series[1]);
        for (int i = 0; i < 100 && magazine.getCount() != MagazineSprite2.MODE_TITLE_ONLY; i++) {
            frames(1);
        }
        return magazine;
    }

    /** On release the periodical's title grid scrolls to the issue nearest its camera. */
    @Test
    public void releasingTheTitleGridSnapsToTheNearestIssue() throws Exception {
        MagazineSprite2 magazine = openTitleGrid();
        TitleGridInputController grid = magazine.getTitleGridSprite().getGrid();
        int[] target = {-2};
        grid.setScrollListener((index, duration) -> target[0] = index);
        grid.snapToNearest();
        assertEquals(0, target[0]);
    }

    /** On a screen wider than the desk's 600-pixel base its tool bar grows with the screen. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theToolBarGrowsWithTheScreen() throws Exception {
        desk = launch();
        tabs = DeskLaunch.tabSprite(desk);
        DisplayWidget icon = (DisplayWidget) ((Object[]) field(overlay(), "slotSprites"))[0];
        assertEquals(120f * 720 / 600, icon.getWidth(), 0.5f);
    }

    /** Rows of the table layout that fit between the bars. */
    private int tableRows() throws Exception {
        desk = launch();
        tabs = DeskLaunch.tabSprite(desk);
        return ((GridLayout) field(tabs, "tableLayout")).getSpanCount();
    }

    @Test
    public void theTableFitsSeveralRowsInPortrait() throws Exception {
        assertTrue(tableRows() > 1);
    }

    @Test
    @Config(qualifiers = "w984dp-h600dp-land-mdpi")
    public void theTableFitsSeveralRowsInLandscape() throws Exception {
        assertTrue(tableRows() > 1);
    }

    /** Downloads an issue of the periodical as the store's download does: queued as a subscription (action 3). */
    private void download(String id, String periodical) throws Exception {
        byte[] book = id.getBytes(StandardCharsets.UTF_8);
        StoreServer server = new StoreServer();
        server.addContent(new StoreServer.Content("info", "mgzn", StoreServer.bookInfoXml(id, id, periodical), "text/xml"));
        server.addContent(new StoreServer.Content(id, "mgzn", book, "application/x-sharp-dotbook"));
        server.addContent(new StoreServer.Content("thumb", "mgzn", new byte[] {(byte) 0x89, 'P', 'N', 'G'}, "image/png"));
        server.start();
        ServedCard.mount(server);
        DeskLaunch.mountStorage(EXTERNAL);
        new File(EXTERNAL.toFile(), "SND/0001/contents").mkdirs();
        ServiceController<?> service = ManifestBindings.bind(app, ISCDownloadService.class.getName());
        ISCDownloadService downloads = ISCDownloadService.Stub.asInterface(
                service.get().onBind(new Intent(ISCDownloadService.class.getName())));
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(book)) {
            md5.append(String.format("%02x", b));
        }
        String base = "https://" + server.httpsHost() + "/contents/";
        int cookie = downloads.getCookie();
        assertTrue(downloads.addDownloadList(cookie, id, "mgzn", id, null, base + id, md5.toString(),
                base + "thumb", base + "info", "any", base + "ack", periodical, null));
        assertTrue(downloads.startDownload(cookie));
        for (int i = 0; i < 300 && ContentQueries.getContent(app, id) == null; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        service.destroy();
        server.stop();
    }

    /**
     * An issue of a new periodical downloaded while the desk is away shows on its magazine tab when
     * the desk comes back, beside the issue downloaded before, and a tap opens it in the viewer;
     * the periodical slots' reload failed on the earlier issue, stored without its detail page.
     */
    @Test
    public void anIssueDownloadedWhileAwayShowsOnTheMagazineTabAndOpens() throws Exception {
        addBooks();
        download("mon-5", "monthly");
        startDesk();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            }
        }
        tapTabIcon(3);
        controller.pause().stop();
        download("day-6", "daily");
        shadowOf(Looper.getMainLooper()).idle();
        controller.restart().resume();

        DataLoader data = (DataLoader) field(tabs, "bookData");
        try {
            assertTrue(await(() -> "day-6".equals(data.getDataSet(DataLoader.SET_SUBSCRIPT).getItem(0).getRecord().getContentId())));
            assertEquals("mon-5", data.getDataSet(DataLoader.SET_SUBSCRIPT).getItem(1).getRecord().getContentId());
            frames(20);
            int[] issue = firstItem(((MagazineSprite2) tab(3)).getListView());
            while (shadowOf(desk).getNextStartedActivity() != null) {
                // earlier starts are not the tap's
            }
            long down = SystemClock.uptimeMillis();
            touch(MotionEvent.ACTION_DOWN, down, issue[0], issue[1]);
            touch(MotionEvent.ACTION_UP, down, issue[0], issue[1]);
            frames(20);
            Intent viewer = shadowOf(desk).getNextStartedActivity();
            assertEquals("jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity", viewer.getComponent().getClassName());
            assertEquals("day-6", viewer.getStringExtra("ContentID"));
        } finally {
            // The other tests find the seeded periodical first on the class's catalogue.
            app.getContentResolver().delete(Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents"),
                    ContentsColumns.PARENT_ID + " IN ('monthly', 'daily')", null);
            app.getContentResolver().delete(Uri.withAppendedPath(ContentProviderUtils.APP_URI, SubscriptTable.ALIAS),
                    SubscriptTable.COLUMN_PARENT_ID + " IN ('monthly', 'daily')", null);
        }
    }
}
