/*
 * Tests the desk's tool bar, tab icons and BACK key by dispatching touch and key events to DeskApp
 * while the test itself runs the GL renderer with a blank GL. startDesk launches the desk, puts
 * off the login, creates and sizes the surface, runs 40 frames and drops earlier starts. After
 * that, touch and back run frames so the renderer takes up the input. Tap points come from
 * LayoutScale or from a sprite's own hit test, and private widgets are read by reflection.
 */
package jp.co.welrirel.exapps.deskapp;

import static jp.co.welrirel.exapps.deskapp.DeskLaunch.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ListView;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataSet;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineSprite2;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.lib.display.BlankGL;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.view.DisplayWidget;
import jp.co.welrirel.util.ResourceIds;

/**
 * The desk's tool bar and its BACK key through DeskApp as the launcher starts it, on the default
 * 320x470 screen (the bar also at 480x800): taps go where LayoutScale puts the tool icons and the
 * tab icons, keys go to the activity as Android delivers them, and the test plays the GL thread.
 * Run: mvn -q test -Dtest=DeskBarTest -Dtest.forks=1
 */
@RunWith(RobolectricTestRunner.class)
public class DeskBarTest {

    /**
     * Created once for the class; mountStorage mounts it again before every test.
     */
    private static final Path EXTERNAL = DeskLaunch.createExternal("deskbar-external");

    /**
     * One blank GL serves both the surface callbacks and every frame of this test instance.
     */
    private final GL11 gl = BlankGL.create();

    private Application app;
    private ActivityController<DeskApp> controller;
    private DeskApp desk;
    /**
     * The renderer returned by surfaceCreated; frames are drawn on it.
     */
    private RenderTarget engine;

    @Before
    public void mountStorage() throws IOException {
        app = RuntimeEnvironment.getApplication();
        DeskLaunch.mountStorage(EXTERNAL);
    }

    private void frames(int count) throws InterruptedException {
        DeskLaunch.frames(engine, gl, count);
    }

    /** The desk as the launcher starts it, its login put off and its surface the GL view's size. */
    private void startDesk() throws Exception {
        controller = Robolectric.buildActivity(DeskApp.class, DeskLaunch.launchIntent()).setup();
        desk = controller.get();
        DeskLaunch.putOffLogin();
        engine = DeskLaunch.surfaceCreated(desk, gl);
        // Sizes the renderer to the GL view's laid-out size, so LayoutScale positions match the
        // view.
        engine.onSurfaceChanged(gl, desk.mRenderView.getWidth(), desk.mRenderView.getHeight());
        frames(40);
        // Empties starts made during launch, so later checks see only the bar's.
        while (shadowOf(desk).getNextStartedActivity() != null) {
            // earlier starts are not the bar's
        }
    }

    /** A finger on a point of the GL view for a while, as Android delivers it to the activity. */
    private void touch(float x, float y, long holdMillis) throws InterruptedException {
        int[] at = new int[2];
        // The touch points are relative to the GL view, so they are shifted by the view's position
        // in the window.
        desk.mRenderView.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        desk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x + at[0], y + at[1], 0));
        // Holding is simulated by advancing the main looper clock; 1000 ms counts as a long press
        // in the book menu test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        desk.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x + at[0], y + at[1], 0));
        // Thirty frames let the renderer act on the touch before the caller checks.
        frames(30);
    }

    private void tap(float x, float y) throws InterruptedException {
        touch(x, y, 0);
    }

    /** A tap on the middle of the tab icon where LayoutScale puts it. */
    private void tapTab(int index) throws InterruptedException {
        LayoutScale layout = LayoutScale.getInstance();
        // Aims at the tab's centre; e.g. a tab at x 100 and 60 px wide is tapped at x 130.
        tap(layout.getTabX(index) + layout.getTabWidth() / 2f,
                layout.getTabY(index) + layout.getTabHeight() / 2f);
    }

    private void back() throws InterruptedException {
        desk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        desk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Sixty frames give closing animations time to end.
        frames(60);
    }

    /**
     * The GL view fills the screen LayoutScale lays the desk out for, its tool bar within it: each
     * tab carries its label, no tool icon or badge lies on a tab, a label, a panel hung under
     * the tabs or the scroll indicator, the sort panel ends where the close panel begins, and a
     * tap reaches the tab or icon drawn there; the title bar's help button lies on the screen.
     */
    @Test
    public void theToolIconsAndTheTabIconsEachReachTheirOwnJob() throws Exception {
        startDesk();
        LayoutScale layout = LayoutScale.getInstance();
        // The GL view spans the full screen height that LayoutScale lays out for.
        assertEquals(LayoutScale.screenHeight, desk.mRenderView.getHeight());
        // no status bar over the desk's top row on a device
        assertTrue((desk.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        Object overlay = field(DeskLaunch.tabSprite(desk), "viewController");
        List<DisplayWidget> covers = new ArrayList<>();
        // The bar's panels, followed below by each tab and its label, are the areas that no tool
        // icon or badge may overlap.
        for (String panel : new String[] {"mainPanel", "sortPanel", "closeButton", "notifySprite"}) {
            covers.add((DisplayWidget) field(overlay, panel));
        }
        assertTrue("sort panel left of the close panel", covers.get(1).x + covers.get(1).width <= covers.get(2).x);
        DisplayWidget help = (DisplayWidget) field(overlay, "helpButton");
        assertTrue("help button on the screen", help.x >= 0 && help.x + help.width <= LayoutScale.screenWidth);
        for (int i = 0; i < 4; i++) {
            DisplayWidget tab = widget(overlay, "slotSprites", i);
            DisplayWidget label = widget(overlay, "slotLabels", i);
            // Each label must lie entirely within its tab's rectangle.
            assertTrue("label " + i + " on its tab", label.x >= tab.x && label.y >= tab.y
                    && label.x + label.width <= tab.x + tab.width && label.y + label.height <= tab.y + tab.height);
            covers.add(tab);
            covers.add(label);
        }
        for (int i = 0; i < 4; i++) {
            for (String tool : new String[] {"slotIcons", "slotBadges"}) {
                DisplayWidget icon = widget(overlay, tool, i);
                assertTrue(tool + " " + i + " on the screen",
                        icon.y >= 0 && icon.y + icon.height <= LayoutScale.screenHeight);
                for (DisplayWidget cover : covers) {
                    // Two rectangles overlap only when their ranges overlap on both axes; touching
                    // edges do not count. For example, an icon at x 0 and 10 wide is clear of a
                    // cover at x 10.
                    assertFalse(tool + " " + i + " under the bar", icon.x < cover.x + cover.width
                            && cover.x < icon.x + icon.width && icon.y < cover.y + cover.height && cover.y < icon.y + icon.height);
                }
            }
        }

        tapTab(3);
        // getOpenTapId reports the tab that the tap opened.
        assertEquals(3, desk.mRenderView.getOpenTapId());
        tapTab(0);
        assertEquals(0, desk.mRenderView.getOpenTapId());
        // Switching tabs starts no activity.
        assertNull(shadowOf(desk).getNextStartedActivity());

        // Tool icon 1 is the settings icon (DeskApp.SETTINGS).
        tap(layout.getIconX(1) + layout.getIconWidth() / 2f,
                layout.getIconY(1) + layout.getIconHeight() / 2f);
        assertEquals("jp.co.welrirel.exapps.tools.Settings",
                shadowOf(desk).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    public void theToolIconsAndTheTabIconsEachReachTheirOwnJobAt480x800() throws Exception {
        // Runs the same checks under a 480x800 mdpi configuration.
        theToolIconsAndTheTabIconsEachReachTheirOwnJob();
    }

    private static DisplayWidget widget(Object overlay, String name, int index) throws Exception {
        // The named field is an array of widgets, one per slot.
        return (DisplayWidget) ((Object[]) field(overlay, name))[index];
    }

    /** BACK on the plain desk finishes it; started again in the same process, the desk draws its shelves. */
    @Test
    public void backFinishesThePlainDesk() throws Exception {
        startDesk();
        back();
        assertTrue(desk.isFinishing());
        // Ends the first desk completely before the same process starts another one.
        controller.pause().stop().destroy();
        // Forgets the first desk's dialogs before the second start.
        ShadowDialog.reset();
        startDesk();
        // The second desk still loads a non-empty recent shelf.
        assertTrue(((DataLoader) field(DeskLaunch.tabSprite(desk), "bookData")).getDataSet(DataLoader.SET_RECENTLY).getItemCount() > 0);
    }

    /**
     * With a periodical's title grid open, BACK closes the grid and the desk stays; then the desk
     * takes touches and keys again: a tab icon switches the tab and BACK finishes the desk.
     */
    @Test
    public void backClosesTheTitleGridAndTheDeskStays() throws Exception {
        DeskLaunch.addPeriodical();
        startDesk();
        tapTab(3);
        // The items list of the tab sprite holds one sprite per tab; index 3 is the periodicals'
        // tab.
        MagazineSprite2 magazine = (MagazineSprite2) ((List<?>) field(DeskLaunch.tabSprite(desk), "items")).get(3);
        int[] series = firstItem(magazine.getListView());
        tap(series[0], series[1]);
        // getCount is compared with the MODE constants; the tap opened the title grid.
        assertEquals(MagazineSprite2.MODE_TITLE_ONLY, magazine.getCount());

        back();
        assertEquals(MagazineSprite2.MODE_NONE, magazine.getCount());
        // BACK was spent on closing the grid, so the desk is still up.
        assertFalse(desk.isFinishing());
        tapTab(0);
        assertEquals(0, desk.mRenderView.getOpenTapId());
        back();
        // With nothing open, BACK finishes the desk.
        assertTrue(desk.isFinishing());
    }

    /** Holding a book on the table opens its menu; BACK closes the menu and the desk stays. */
    @Test
    public void backClosesTheBookMenuAndTheDeskStays() throws Exception {
        DeskLaunch.addBook("fav1", "Favourite", null);
        assertTrue(ContentQueries.updateContentTag(app, ContentQueries.getContent(app, "fav1")));
        startDesk();
        tapTab(2);
        // Tab 2 is the favourites' tab, where fav1 lies after the tag above.
        int[] book = firstItem((BasicSprite) ((List<?>) field(DeskLaunch.tabSprite(desk), "items")).get(2));
        touch(book[0], book[1], 1000);
        Object overlay = field(DeskLaunch.tabSprite(desk), "viewController");
        // The overlay's state is 1 while the book menu is open and 0 when closed.
        assertEquals(1, field(overlay, "state"));

        back();
        assertEquals(0, field(overlay, "state"));
        assertFalse(desk.isFinishing());
    }

    /**
     * The sort panel of the recent tab opens the sort list; its entry "Cover, then title" keeps
     * every book on the shelf, the two and the app's manual (the list of order 4 holds bookmarked books only).
     */
    @Test
    public void theSortEntryCoverThenTitleListsTheBooks() throws Exception {
        DeskLaunch.addBook("b1", "Alpha", null);
        DeskLaunch.addBook("b2", "Beta", null);
        // Three books: the two added here and the manual that the catalogue already holds.
        assertEquals(3, sortRecentBy("Cover, then title").getItemCount());
    }

    /**
     * Books catalogued as a download catalogues them (their titles and readings), their ids not in
     * title order: the sort entry "Title (A to Z)" lists them by title.
     */
    @Test
    public void theSortEntryTitleAToZListsTheBooksByTitle() throws Exception {
        DeskLaunch.addBook("a1", "Cherry Tales", null);
        DeskLaunch.addBook("a2", "Apple Days", null);
        DeskLaunch.addBook("a3", "Banana Road", null);
        DataSet recent = sortRecentBy("Title (A to Z)");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < recent.getItemCount(); i++) {
            ids.add(recent.getItem(i).getRecord().getContentId());
        }
        // (the books of this class's other tests stay in its catalogue)
        ids.retainAll(Arrays.asList("a1", "a2", "a3"));
        assertEquals(Arrays.asList("a2", "a3", "a1"), ids);
    }

    /** Starts the desk and picks the entry of the recent tab's sort list; returns the recent shelf. */
    private DataSet sortRecentBy(String entry) throws Exception {
        startDesk();
        // Tab 1 is the recent tab, whose sort panel opens the sort list.
        tapTab(1);
        DisplayWidget sort = (DisplayWidget) field(field(DeskLaunch.tabSprite(desk), "viewController"), "sortPanel");
        tap(sort.x + sort.width / 2, sort.y + sort.height / 2);
        // Runs the queued work that shows the sort list dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The entry is chosen by its position in the string array that fills the list.
        shadowOf(list).performItemClick(Arrays.asList(app.getResources()
                .getStringArray(ResourceIds.ArrayIds.contents_sort_items)).indexOf(entry));
        // Frames let the desk reload the recent shelf in the new order.
        frames(40);
        // the key is static: later desks of this process start with the first order again
        ContentsSortManager.getInstance(app).setSortKey(ContentsSortManager.SORT_ORDER_0);
        return ((DataLoader) field(DeskLaunch.tabSprite(desk), "bookData")).getDataSet(DataLoader.SET_RECENTLY);
    }

    /** The middle of the screen area where the sprite's own hit test finds its first item. */
    private static int[] firstItem(BasicSprite sprite) {
        // The box starts inverted (min at MAX_VALUE, max at -1), so it stays empty until a point
        // hits.
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int y = 0; y < LayoutScale.screenHeight; y += 4) {
            for (int x = 0; x < LayoutScale.screenWidth; x += 4) {
                // The screen is scanned every 4 px, and a result of 0 from the sprite's hit test
                // means its first item is under that point.
                if (sprite.getValueFor(x, y) == 0) {
                    box = new int[] {Math.min(box[0], x), Math.min(box[1], y),
                            Math.max(box[2], x), Math.max(box[3], y)};
                }
            }
        }
        // box[2] is still -1 if no scanned point hit the item.
        assertTrue("the item is shown", box[2] >= 0);
        // The centre of the box, e.g. hits from x 40 to 120 and y 200 to 260 give (80, 230).
        return new int[] {(box[0] + box[2]) / 2, (box[1] + box[3]) / 2};
    }
}
