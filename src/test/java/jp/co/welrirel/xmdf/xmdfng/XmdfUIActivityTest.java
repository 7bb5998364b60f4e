package jp.co.welrirel.xmdf.xmdfng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.bsfw.setting.provider.FontListTable;
import jp.co.welrirel.bsfw.setting.provider.SettingProviderContract;
import jp.co.welrirel.exapps.bookshelfapp.MarkerListApp;
import jp.co.welrirel.exapps.bookshelfapp.MarkerListAppTest;
import jp.co.welrirel.exapps.tools.DisplayColor;
import jp.co.welrirel.exapps.tools.FontType;
import jp.co.welrirel.exapps.view.wrapper.BookOpening;
import jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity;
import jp.co.welrirel.uiparts.optionmenu.OptionMenu;
import jp.co.welrirel.util.R;
import jp.co.welrirel.util.Screens;
import jp.co.welrirel.xmdf.xmdfng.db.SettingsManager;
import jp.co.welrirel.xmdf.xmdfng.menu.MenuManager;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.DictionaryPalet;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.MarkPalet;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.NaviPalet;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.SearchTextPalet;
import jp.co.welrirel.xmdf.xmdfng.ui.view.BrightnessView;
import jp.co.welrirel.xmdf.xmdfng.ui.view.SearchResultView;
import jp.co.welrirel.xmdf.xmdfng.ui.view.ThumbnailViewer;
import jp.co.welrirel.xmdf.xmdfng.ui.view.XMDFView;
import jp.co.welrirel.xmdf.xmdfng.util.PaletteColors;

/**
 * The viewer as the shelf opens a book through ViewWrapperActivity: its page turns, its last page,
 * the palettes of its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class XmdfUIActivityTest {

    private Application app;

    @Before
    public void device() {
        app = BookOpening.device();
        // as in a new process: no settings left by an earlier test's viewer, which was never paused
        SettingsManager.releaseSettings();
    }

    /** As a finished download registers a book in the catalogue. */
    private void addBook(String id, String mimeType) {
        addBook(id, mimeType, "/sdcard/SND/0001/contents/" + id + ".book");
    }

    private void addBook(String id, String mimeType, String path) {
        BookOpening.addBook(app, id, mimeType, 1, path, null);
    }

    private static View draw(Activity activity) {
        return Screens.draw(activity.getWindow().getDecorView(), 480, 800);
    }

    /** The shelf opens the book with its ContentID; the wrapper starts the viewer. */
    private ActivityController<XmdfUIActivity> openFromShelf(String id) {
        return BookOpening.start(XmdfUIActivity.class,
                shadowOf(BookOpening.openFromShelf(id)).getNextStartedActivity());
    }

    private static String page(XmdfUIActivity viewer) {
        return ((XMDFView) viewer.mContentView).getBookMarkInfo().getCurrentPosition();
    }

    private static void tap(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * The page key goes to the runtime's KeyController; a tap in the right or left third turns the
     * page through the TouchController, a tap in the middle leaves it to the menu. The renderer
     * stand-in keeps the page, which the viewer reads back as the bookmark of the page shown.
     */
    @Test
    public void aPageKeyAndAnEdgeTapTurnTheRenderersPage() {
        addBook("t1", "text/plain");
        XmdfUIActivity viewer = openFromShelf("t1").get();
        assertEquals("&0", page(viewer));
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PAGE_DOWN));
        assertEquals("&1", page(viewer));
        tap(viewer, 460, 400);
        assertEquals("&2", page(viewer));
        tap(viewer, 20, 400);
        assertEquals("&1", page(viewer));
        tap(viewer, 240, 400);
        assertEquals("&1", page(viewer));
    }

    private static void flingLeft(Activity activity) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 400, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 400, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 400, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 90, 400, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A fling turns the page only while the fling scroll setting (key 22) is on. */
    @Test
    public void aFlingTurnsThePageWithTheFlingScrollSettingOn() {
        addBook("t1", "text/plain");
        XmdfUIActivity viewer = openFromShelf("t1").get();
        flingLeft(viewer);
        assertEquals("&0", page(viewer));

        assertTrue(new FontSettings(app).setFlingScroll(1));
        viewer = openFromShelf("t1").get();
        flingLeft(viewer);
        assertEquals("&1", page(viewer));
    }

    /** Closing the viewer stores the page shown as the book's last page; the next opening starts there. */
    @Test
    public void closingSavesTheLastPageAndReopeningGoesThere() {
        addBook("t1", "text/plain");
        ActivityController<XmdfUIActivity> viewer = openFromShelf("t1");
        viewer.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        viewer.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        viewer.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        viewer.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertTrue(viewer.get().isFinishing());
        viewer.pause().stop().destroy();
        assertEquals("&2", BookmarkDao.findFirst(app, "t1", 1).getUrl());

        assertEquals("&2", page(openFromShelf("t1").get()));
    }

    @Test
    public void aTypeWithoutAViewIsRefusedBeforeTheLayersAndTheChecks() {
        addBook("u1", "application/x-unknown-book");
        XmdfUIActivity activity = BookOpening.start(XmdfUIActivity.class,
                new Intent(app, XmdfUIActivity.class).putExtra("ContentID", "u1")).get();
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("An error occurred.\n(71010-90062)",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * The font chosen on FontType's screen (its real name differs from the default Mincho's, serif)
     * is the font in the font info the book is opened with.
     */
    @Test
    public void theFontChosenInFontTypeIsTheFontTheRendererOpensTheBookWith() throws Exception {
        ContentValues cv = new ContentValues();
        cv.put(FontListTable.NAME_COLUMN, "Test monospace");
        cv.put(FontListTable.PATH_COLUMN, "/fonts/monospace.ttf");
        cv.put(FontListTable.SELECTABLE_COLUMN, 1);
        cv.put(FontListTable.REAL_NAME_COLUMN, "monospace");
        app.getContentResolver().insert(Uri.withAppendedPath(SettingProviderContract.CONTENT_URI,
                "fontlist/" + FontListTable.PROVIDER_NAME), cv);
        FontType fonts = BookOpening.start(FontType.class,
                new Intent(Intent.ACTION_MAIN).setClassName(app, FontType.class.getName())).get();
        RadioGroup choices = Screens.find(fonts.getWindow().getDecorView(), RadioGroup.class);
        for (int i = 0; i < choices.getChildCount(); i++) {
            if ("Test monospace".equals(((TextView) choices.getChildAt(i)).getText().toString())) {
                choices.getChildAt(i).performClick();
            }
        }
        addBook("t1", "text/plain");
        XmdfUIActivity viewer = openFromShelf("t1").get();
        assertEquals("monospace", ((FontInfo) field(field(viewer.mContentView, "uiBase"), "mFontInfo")).getFontName());
    }

    /** Sepia chosen on DisplayColor's screen is the page's colours in the font info the renderer opens the book with. */
    @Test
    public void theColorChosenOnDisplayColorIsTheRenderersPageColor() throws Exception {
        DisplayColor colors = BookOpening.start(DisplayColor.class,
                new Intent(Intent.ACTION_MAIN).setClassName(app, DisplayColor.class.getName())).get();
        Spinner choices = Screens.find(colors.getWindow().getDecorView(), Spinner.class);
        assertEquals("Sepia", choices.getItemAtPosition(1));
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            choices.setSelection(1);
            draw(colors);
            ShadowLooper.idleMainLooper();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        addBook("t1", "text/plain");
        XmdfUIActivity viewer = openFromShelf("t1").get();
        FontInfo font = ((XmdfUIBase) field(viewer.mContentView, "uiBase")).getFontInfo();
        assertEquals(0xE0C9A6, font.getBackgroundColor());
        assertEquals(0x000000, font.getForegroundColor());
    }

    /** The writing direction item (20) flips the renderer's direction each time it is chosen. */
    @Test
    public void theDirectionItemFlipsTheWritingDirectionEachTime() throws Exception {
        addBook("t1", "text/plain");
        XmdfUIActivity viewer = openFromShelf("t1").get();
        XmdfUIBase renderer = (XmdfUIBase) field(viewer.mContentView, "uiBase");
        boolean vertical = renderer.getFontInfo().getDirection();
        choose(viewer, 20, "Writing direction");
        assertEquals(!vertical, renderer.getFontInfo().getDirection());
        choose(viewer, 20, "Writing direction");
        assertEquals(vertical, renderer.getFontInfo().getDirection());
    }

    /**
     * A bookmark added from the menu (item 12) is listed, with its page, by the marker list the
     * menu (item 3) starts; a tap on its row opens the viewer at its page.
     */
    @Test
    public void aBookmarkAddedFromTheMenuIsListedByTheMarkerListAndOpensAtItsPage() throws Exception {
        File book = new File(app.getFilesDir(), "t1.txt");
        try (FileOutputStream out = new FileOutputStream(book)) {
            out.write("text".getBytes());
        }
        addBook("t1", "text/plain", book.getPath());
        XmdfUIActivity viewer = openFromShelf("t1").get();
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        choose(viewer, 12, "Bookmark");
        ListView colors = Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        colors.performItemClick(colors.getAdapter().getView(0, null, colors), 0, 0);
        ShadowLooper.idleMainLooper();
        choose(viewer, 3, "Marker list");
        MarkerListApp markers = BookOpening.start(MarkerListApp.class, shadowOf(app).getNextStartedActivity()).get();
        ListView rows = MarkerListAppTest.list(markers, 3);
        InfoEntry marker = (InfoEntry) rows.getAdapter().getItem(1);
        assertEquals("&1", marker.getUrl());
        assertEquals("1%", marker.getComment());
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        ViewWrapperActivity wrapper = BookOpening.start(ViewWrapperActivity.class,
                shadowOf(app).getNextStartedActivity()).get();
        assertEquals("&1", page(BookOpening.start(XmdfUIActivity.class,
                shadowOf(wrapper).getNextStartedActivity()).get()));
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * A tap at the middle of the page shows the menu and its option sheet, which stay up; the
     * sheet's item shows its word and is chosen as a tap on it does.
     */
    private static View choose(XmdfUIActivity viewer, int item, String word) throws Exception {
        View page = (View) viewer.mContentView;
        int[] at = new int[2];
        page.getLocationInWindow(at);
        tap(viewer, at[0] + page.getWidth() / 2f, at[1] + page.getHeight() / 2f);
        assertTrue(MenuManager.getInstance().isMenuShown());
        OptionMenu sheet = (OptionMenu) field(field(field(field(viewer, "mXmdfUiMenuManager"), "menuView"),
                "deskMenu"), "optionMenu");
        View choice = sheet.findItem(item).view;
        assertTrue(choice.isShown());
        assertEquals(word, Screens.find(choice, TextView.class).getText().toString());
        choice.performClick();
        ShadowLooper.idleMainLooper();
        return choice;
    }

    /** The palette the menu's item opens is drawn, and no error dialog shows. */
    private static <T extends View> T openPalette(XmdfUIActivity viewer, int item, String word, Class<T> type)
            throws Exception {
        choose(viewer, item, word);
        T palette = Screens.find(draw(viewer), type);
        assertTrue(palette.isShown());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        return palette;
    }

    /**
     * A finger dragged along the contents palette's slider, where it shows below the title bar
     * (which names the page mode), jumps the renderer by rate; its next button turns a page, its
     * top button goes to the start; then the main looper goes idle with no layout pending.
     */
    @Test
    public void theNavigationPaletteMovesTheRenderersPage() throws Exception {
        addBook("t1", "text/plain");
        XmdfUIActivity viewer = openFromShelf("t1").get();
        NaviPalet navi = openPalette(viewer, 0, "Contents", NaviPalet.class);
        assertEquals("Go to page", ((TextView) field(field(field(field(field(viewer, "mXmdfUiMenuManager"), "menuView"),
                "titleBar"), "buttonBar"), "titleView")).getText().toString());
        SeekBar slider = navi.findViewById(R.id.navi_seek_bar);
        int[] at = new int[2];
        slider.getLocationInWindow(at);
        float x = at[0] + slider.getPaddingLeft();
        float to = x + Math.round((slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) * 0.4f);
        float y = at[1] + slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        assertEquals("&40", page(viewer));
        navi.findViewById(R.id.navi_next_button).performClick();
        assertEquals("&41", page(viewer));
        assertEquals(41, slider.getProgress());
        navi.findViewById(R.id.navi_top_button).performClick();
        // the main looper runs its tasks in turn; the page label's new text lays nothing out again
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertEquals("&0", page(viewer));
        assertTrue(looper.isIdle());
        assertFalse(viewer.getWindow().getDecorView().isLayoutRequested());
    }

    /**
     * A word typed and sent is searched in the renderer's body: one the book holds moves the page to
     * it and turns the palette to its next button, which goes to the next hit; one it does not hold
     * gives the code's alert.
     */
    @Test
    public void aWordSentFromTheSearchPaletteIsSearchedInTheBody() throws Exception {
        File book = new File(app.getFilesDir(), "t1.txt");
        try (FileOutputStream out = new FileOutputStream(book)) {
            out.write((" ".repeat(20) + "Text" + " ".repeat(36) + "Text" + " ".repeat(36)).getBytes());
        }
        addBook("t1", "text/plain", book.getPath());
        XmdfUIActivity viewer = openFromShelf("t1").get();
        SearchTextPalet search = openPalette(viewer, 2, "Search", SearchTextPalet.class);
        EditText word = search.findViewById(R.id.PALET_X_EDIT_TEXT_SEARCH);
        word.setText("Text");
        search.findViewById(R.id.PALET_X_BUTTON_TEXT_SEARCH).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("&20", page(viewer));
        View next = search.findViewById(R.id.PALET_X_BUTTON_NEXT);
        draw(viewer);
        assertTrue(next.isShown());
        next.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("&60", page(viewer));
        word.setText("word");
        search.findViewById(R.id.PALET_X_BUTTON_TEXT_SEARCH).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("No match in this book.\n(78015)", ShadowToast.getTextOfLatestToast());
        assertTrue(search.isSearchEnable());
    }

    /**
     * Turned to landscape with a word typed in the search palette, the viewer (which handles the
     * rotation itself) keeps the palette up, its landscape row showing the word.
     */
    @Test
    public void turningTheScreenKeepsTheSearchPaletteAndItsWord() throws Exception {
        addBook("t1", "text/plain");
        ActivityController<XmdfUIActivity> viewer = openFromShelf("t1");
        SearchTextPalet search = openPalette(viewer.get(), 2, "Search", SearchTextPalet.class);
        ((EditText) search.findViewById(R.id.PALET_X_EDIT_TEXT_SEARCH)).setText("Text");
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        viewer.configurationChange(landscape);
        Screens.draw(viewer.get().getWindow().getDecorView(), 800, 480);
        EditText word = search.findViewById(R.id.PALET_Y_EDIT_TEXT_SEARCH);
        assertTrue(word.isShown());
        assertEquals("Text", word.getText().toString());
    }

    /** The contents palette's End button moves the page to the end, the rate 100. */
    @Test
    public void theNavigationPalettesEndButtonGoesToTheEnd() throws Exception {
        addBook("t1", "text/plain");
        XmdfUIActivity viewer = openFromShelf("t1").get();
        openPalette(viewer, 0, "Contents", NaviPalet.class).findViewById(R.id.navi_end_button).performClick();
        assertEquals("&100", page(viewer));
    }

    /** With a dictionary on the shelf, a word sent from the palette is looked up by the renderer. */
    @Test
    public void aWordSentFromTheDictionaryPaletteIsLookedUpInTheDictionary() throws Exception {
        File dictionary = new File(app.getFilesDir(), "d1.zbk");
        new FileOutputStream(dictionary).close();
        addBook("d1", "application/x-sharp-xmdf-dict", dictionary.getPath());
        addBook("t1", "text/plain");
        XmdfUIActivity viewer = openFromShelf("t1").get();
        // as on Android, a spinner reports its selection when it changes, not at each setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            DictionaryPalet palette = openPalette(viewer, 11, "Dictionary", DictionaryPalet.class);
            assertTrue(((XMDFView) viewer.mContentView).isCharSelect());
            ((EditText) palette.findViewById(R.id.dictionary_search_edit)).setText("word");
            palette.findViewById(R.id.dictionary_search_button).performClick();
            ShadowLooper.idleMainLooper();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        ListView entries = Screens.find(Screens.find(draw(viewer), SearchResultView.class), ListView.class);
        assertEquals(1, entries.getAdapter().getCount());
        assertEquals("No entries found.", entries.getAdapter().getItem(0));
    }

    /**
     * A text book has no thumbnail list: its thumbnails item (1), left unchecked by the viewer's
     * prepare, shows greyed and a tap on it opens nothing over the page, which a tap at its edge
     * still turns once the menu is closed.
     */
    @Test
    public void theThumbnailsItemOfATextBookOpensNothingAndThePageStillTurns() throws Exception {
        addBook("t1", "text/plain");
        XmdfUIActivity viewer = openFromShelf("t1").get();
        assertFalse(choose(viewer, 1, "Thumbnails").isEnabled());
        assertNull(Screens.find(draw(viewer), ThumbnailViewer.class));
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertFalse(MenuManager.getInstance().isMenuShown());
        tap(viewer, 460, 400);
        assertEquals("&1", page(viewer));
    }

    /**
     * A color picked in the marker palette is the color the renderer marks in; on a 320 px
     * screen the row shows all its colors.
     */
    @Test
    public void theColorPickedInTheMarkerPaletteIsTheRenderersMarkColor() throws Exception {
        addBook("t1", "text/plain");
        XmdfUIActivity viewer = openFromShelf("t1").get();
        MarkPalet palette = openPalette(viewer, 10, "Marker", MarkPalet.class);
        // the portrait row of color buttons, in PaletteColors order
        ViewGroup row = (ViewGroup) ((ViewGroup) palette.findViewById(R.id.palet_container)).getChildAt(0);
        Screens.draw(viewer.getWindow().getDecorView(), 320, 470);
        View last = row.getChildAt(PaletteColors.COLORS.length - 1);
        assertTrue(last.getWidth() > 0 && last.getRight() <= 320);
        row.getChildAt(2).performClick();
        assertEquals(PaletteColors.COLORS[2],
                ((XmdfUIBase) field(viewer.mContentView, "uiBase")).getMarkColor());
        assertTrue(((XMDFView) viewer.mContentView).isMarkerMode());
    }

    /**
     * The brightness palette, built without a window, writes the brightness that a drag on its
     * slider ends at, a fifth of the way along (snapped to 50, brightness 80), as the system's.
     */
    @Test
    public void aBrightnessDragWithoutAWindowWritesTheBrightnessItEndsAt() throws Exception {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 130);
        SeekBar slider = Screens.draw(new BrightnessView(app, null), 480, 800).findViewById(R.id.brightness_seekbar);
        float x = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) * 0.2f;
        float y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(50, slider.getProgress());
        assertEquals(80, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }
}
