/*
 * Wraps one XmdfUIBase around an XmdfDrawView and serves the viewer's page, navigation, search,
 * dictionary and marker interfaces by calling into that runtime object. Its state runs in one
 * order: jumpToLink initializes the runtime core once and opens a book, getBookMarkInfo2 closes
 * the book and destroys the runtime, and isOpen (initialized plus an open status) guards most
 * calls in between. Touches go first to the SelectionHandler while a selection mode is on, then to
 * the TouchController. Keys go first to the volume-key check, then to the KeyController.
 * Navigation moves report completion through naviMoved, and body searches report through a
 * callback to the alert toast and the SearchEffectListener.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import app.viewer.callback.BitmapListener;
import app.viewer.callback.ContentEventListener;
import app.viewer.callback.DictionaryPaletListener;
import app.viewer.callback.FinishedCallback;
import app.viewer.callback.IndexProvider;
import app.viewer.callback.MarkerEventListener;
import app.viewer.callback.MarkerPalet;
import app.viewer.callback.MediaCallback;
import app.viewer.callback.NaviListener;
import app.viewer.callback.NaviPaletController;
import app.viewer.callback.PageMoveListener;
import app.viewer.callback.PageViewListener;
import app.viewer.callback.SearchController;
import app.viewer.callback.SearchEffectListener;
import app.viewer.callback.SelectPaletListener;
import app.viewer.error.ViewerException;
import callback.SettingChangeListener;
import jp.co.welrirel.android.xmdf.BookConfig;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.BookView;
import jp.co.welrirel.android.xmdf.Convert;
import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.KeyController;
import jp.co.welrirel.android.xmdf.XmdfMarkInfo;
import jp.co.welrirel.android.xmdf.XmdfViewer;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.co.welrirel.android.xmdf.app.view.XmdfDrawView;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.util.R;
import jp.co.welrirel.xmdf.xmdfng.db.SettingsManager;
import jp.co.welrirel.xmdf.xmdfng.menu.OptionMenuController;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.LoupeView;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.NaviPalet;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkControl;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;
import jp.co.welrirel.xmdf.xmdfng.util.TouchController;

/**
 * The page view of XMDF, ZBK, text and dictionary contents: the XMDF runtime (XmdfUIBase) drawing
 * into an XmdfDrawView. jumpToLink opens the content at the given bookmark; the bookmark of the
 * page shown is the runtime's BookMark as a string (Convert) in BookmarkInfo's current position.
 * Touches and keys on the page reach the runtime through XmdfUIBase's touch and key listeners: a
 * TouchController turns the page on a tap in the outer thirds, on a fling (with the fling scroll
 * setting on) and on the volume keys (with the volume key setting on), and the direction and page
 * keys go to the runtime's KeyController.
 * The viewer's palettes reach the runtime through it: the navigation palette jumps by rate (the
 * runtime's percent of the book), by page and by index, and opens the book's own contents page;
 * the search palette searches the body (XmdfUIBase.searchBodyNextPrevWithDiv); the dictionary and
 * marker palettes put the page into character selection (SelectionHandler) and set the marker
 * color; a dictionary search goes to the DictSearchManager's listener.
 */
public class XMDFView extends FrameLayout implements PageViewListener, NaviPaletController,
        SearchController, DictionaryPaletListener, DictSearchManager.DictSearchAware, MarkerPalet {

    /** The rate of the book's end: the runtime's position is a percent. */
    private static final int RATE_MAX = 100;
    /** Alerts of a search without a hit: none in the book, none after, none before. */
    private static final int ALERT_NO_HIT = 78015;
    private static final int ALERT_NO_NEXT = 78009;
    private static final int ALERT_NO_PREV = 78010;
    /** The page's background (0xRRGGBB) per display colour, as DisplayColor's swatches show it. */
    private static final int[] BACKGROUND_COLORS = {
            0xFFFFFF, 0xE0C9A6, 0xD3D3D3, 0x90EE90, 0xADD8E6, 0xFFFDD0, 0x404040, 0x000000 };
    /** The display colours from this one on are dark: their text is white, the others' black. */
    private static final int FIRST_DARK_COLOR = 6;

    private final XmdfDrawView drawView;
    private final XmdfUIBase uiBase;
    /**
     * True from the first successful initializeXmdfCore in jumpToLink until getBookMarkInfo2
     * destroys the runtime. It is set only after the core and the draw view are ready, so a throw
     * during initialization leaves it false and the next jumpToLink tries again.
     */
    private boolean initialized;
    private ContentEventListener contentEventListener;
    private MediaCallback bookMarkManager;
    private SearchEffectListener searchEffectListener;
    private IndexProvider daoListener;
    /** A bookmark to show once the view has its size (after a rotation). */
    private BookMark pendingMark;
    private final TouchController touchController;
    /** Character selection on the page, for the dictionary and marker palettes. */
    private final SelectionHandler selection;
    private SelectPaletListener selectPalet;
    private MarkerEventListener markerEventListener;
    private DictSearchManager.DictSearchListener dictSearchListener;
    private NaviListener naviListener;
    private PageMoveListener naviMoveListener;
    /** Where a search started, for returnStartPos. */
    private BookMark searchStart;

    /** A page turn of the TouchController moves the runtime a page forward or back. */
    private final TouchController.ViewerHost pageTurner = new TouchController.ViewerHost() {
        @Override
        public boolean canStartTurn(boolean nextPage) {
            // A turn starts only with a book open.
            return isOpen();
        }

        @Override
        public void finishTurn(boolean nextPage, boolean isLeft) {
            // Page turns are played as the runtime's page-down and page-up key presses, so they
            // move exactly as the page keys do.
            KeyController keys = uiBase.getKeyController();
            if (nextPage) {
                keys.pressPageDownKey(true, false);
            } else {
                keys.pressPageUpKey(true, false);
            }
        }
    };

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A selection mode gets the touch first. When it does not consume the touch, the touch
            // falls through to the TouchController, so page turns still work in selection mode.
            if (selection.getMode() != SelectionHandler.STATE_NONE && selection.onTouchEvent(event)) {
                return true;
            }
            return touchController.onTouchEvent(event);
        }
    };

    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Checked before the open and ACTION_DOWN tests, so the volume keys reach the
            // TouchController on every action, even with no book open.
            if (touchController.handleVolumeKey(event)) {
                return true;
            }
            // Only key-down reaches the runtime. The key-up of a key it handled returns false.
            if (!isOpen() || event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            KeyController keys = uiBase.getKeyController();
            // Each press answers whether the runtime moved, and that answer becomes the key's
            // consumed flag. Any other key returns false so the system can handle it.
            switch (keyCode) {
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return keys.pressPageDownKey(true, false);
            case KeyEvent.KEYCODE_PAGE_UP:
                return keys.pressPageUpKey(true, false);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return keys.pressDownKey(true, false, 0);
            case KeyEvent.KEYCODE_DPAD_UP:
                return keys.pressUpKey(true, false, 0);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return keys.pressLeftKey(true, false, 0);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return keys.pressRightKey(true, false, 0);
            default:
                return false;
            }
        }
    };

    public XMDFView(Context context) {
        super(context);
        drawView = new XmdfDrawView(context);
        // Focusable in touch mode, so focusView and requestContentFocus can give it key focus
        // after touches.
        drawView.setFocusable(true);
        drawView.setFocusableInTouchMode(true);
        // The content listener is read when an exception arrives. Exceptions that arrive before
        // setContentEventListener has run reach no one.
        uiBase = new XmdfUIBase(drawView, new XmdfUIBase.OnXmdfExceptionListener() {
            @Override
            public void onXmdfException(Exception exception) {
                if (contentEventListener != null) {
                    contentEventListener.onViewerException(exception);
                }
            }
        });
        addView(drawView);
        touchController = new TouchController(context, pageTurner);
        touchController.attachView(null, null, this);
        // The fling setting is read only here, at construction.
        touchController.setFlipEnabled(FontSettings.getFlingScroll(context) == 1);
        uiBase.setOnTouchListener(touchListener);
        uiBase.setOnKeyListener(keyListener);
        // selectionListener is declared below, but field initializers run before the constructor
        // body, so it is already set when passed here.
        selection = new SelectionHandler(uiBase, selectionListener);
    }

    /** The selection's state reaches the palette that is open and the viewer. */
    private final SelectionHandler.SelectionListener selectionListener =
            new SelectionHandler.SelectionListener() {
        @Override
        public void removeCharSelDecideViewAndChangePoint() {
            // this view shows no decide view nor change points over the page
        }

        @Override
        public void endAnyCharSelect() {
            if (contentEventListener != null) {
                contentEventListener.endAnyCharSelect();
            }
        }

        @Override
        public void setVisiblePalette(boolean visible) {
            if (selectPalet != null) {
                selectPalet.setVisiblePalette(visible);
            }
        }

        @Override
        public void onDragStarted() {
            // onDragStateChanged follows at once
        }

        @Override
        public void onSelectionCleared() {
            if (selectPalet != null) {
                selectPalet.resetSelect();
            }
        }

        @Override
        public void onDragStateChanged(boolean dragging) {
            if (selectPalet != null) {
                // The palette's selection controls are off while dragging and on again when the
                // drag ends.
                selectPalet.setSelectEnabled(!dragging);
            }
        }

        @Override
        public void onMarkCleared(XmdfMarkInfo markInfo) {
            // the runtime has cleared the mark (SelectionHandler called markClear)
        }
    };

    /**
     * Fills the font settings of the viewer (font, size, ruby, bold, writing direction, columns,
     * fit horizontally, vibration, image size, display colour) into the font info that a content is
     * opened with; the caller may change single values afterwards.
     */
    public static void setFontInfoBase(FontInfo fontInfo) {
        SettingsManager settings = SettingsManager.getInstance();
        // With no font info or no loaded settings, returns at once and leaves fontInfo as the
        // caller made it.
        if (fontInfo == null || !settings.isInitialized()) {
            return;
        }
        fontInfo.setFontName(settings.getCurrentName());
        int size = settings.getValueL();
        fontInfo.setBaseFontSize(size);
        // The size setting serves as both the base font size and the size index, narrowed to a
        // byte.
        fontInfo.setCharSizeIndex((byte) size);
        fontInfo.setRubyFlag(settings.isRubyEnabled());
        fontInfo.setBoldFlag(settings.isBoldEnabled());
        fontInfo.setDirection(settings.isVerticalWriting());
        fontInfo.setColumnSetting(settings.isColumnsEnabled() ? FontInfo.COLUMN_SETTING_AUTO
                : FontInfo.COLIMN_SETTING_NON);
        fontInfo.setHFitFlag(settings.isFitHorizontal());
        fontInfo.setHardwareVibrationFlag(settings.isVibrationEnabled());
        // A picture size setting of 1 picks the largest magnify rate; any other value picks the
        // smallest.
        fontInfo.setMagnifyRate(settings.getPictureSize() == 1 ? FontInfo.MAGNIFY_RATE_MAX
                : FontInfo.MAGNIFY_RATE_MIN);
        int color = settings.getViewColor();
        // An index outside the table leaves both colours as they were. For example, colour 7 gives
        // background 0x000000 and, being at or above FIRST_DARK_COLOR, text 0xFFFFFF; colour 2
        // gives text 0x000000.
        if (color >= 0 && color < BACKGROUND_COLORS.length) {
            fontInfo.setBackgroundColor(BACKGROUND_COLORS[color]);
            fontInfo.setForegroundColor(color >= FIRST_DARK_COLOR ? 0xFFFFFF : 0x000000);
        }
    }

    /** Where the view reads the index of the book's pages. */
    public void setDaoListener(IndexProvider listener) {
        this.daoListener = listener;
    }

    private boolean isOpen() {
        // The && means the runtime's status is asked only after jumpToLink has initialized the
        // core.
        return initialized && uiBase.getBookViewStatus() != XmdfViewer.STATUS_NOT_OPEN;
    }

    // ---- PageViewListener ----

    @Override
    public View getDisplayView() {
        // The same view serves as both the display view and the active view.
        return this;
    }

    @Override
    public View getActiveView() {
        return this;
    }

    @Override
    public void setContentEventListener(ContentEventListener listener) {
        this.contentEventListener = listener;
    }

    @Override
    public void setBookMarkManagerListener(MediaCallback mediaCallback) {
        this.bookMarkManager = mediaCallback;
    }

    @Override
    public void setTextSearchEffectListener(SearchEffectListener searchEffect) {
        this.searchEffectListener = searchEffect;
    }

    /** Opens the content at the bookmark's position (its start without one). */
    @Override
    public void jumpToLink(String link, BookmarkInfo bookmarkInfo) throws ViewerException {
        try {
            if (!initialized) {
                // The core is initialized on the first call only. Later calls reuse it and just
                // open another book.
                uiBase.initializeXmdfCore();
                drawView.setEnabled(true);
                initialized = true;
            }
            FontInfo fontInfo = new FontInfo();
            setFontInfoBase(fontInfo);
            BookMark mark = null;
            // A null or empty position leaves mark null, so the book opens at its start.
            if (bookmarkInfo != null && bookmarkInfo.getCurrentPosition() != null
                    && bookmarkInfo.getCurrentPosition().length() > 0) {
                mark = Convert.stringToBookMark(bookmarkInfo.getCurrentPosition());
            }
            // Before the first layout the width is 0, so no window is passed. onSizeChanged sets
            // the window once the size is known.
            Rect window = getWidth() > 0 ? new Rect(0, 0, getWidth(), getHeight()) : null;
            uiBase.bookOpen(link, null, null, mark, fontInfo, window, BookView.XE_OPEN_KIND_NORMAL,
                    BookView.XE_BINDING_NONE);
        } catch (Exception e) {
            // Any failure, in initialization or in opening, becomes one ViewerException that
            // carries the cause.
            throw new ViewerException(71006, "90006", e);
        }
    }

    /** The position shown, as a bookmark of kind 1 with its page label; null while no content is open. */
    @Override
    public BookmarkInfo getBookMarkInfo() {
        if (!isOpen()) {
            return null;
        }
        BookMark mark = uiBase.getBookMark();
        if (mark == null) {
            return null;
        }
        BookmarkInfo info = new BookmarkInfo();
        // Kind 1 and view id 0 are fixed for this view. showBookMarkIcon passes this view id on to
        // BookmarkControl.
        info.setKind(1);
        info.setViewId(0);
        info.setCurrentPosition(Convert.bookMarkToString(mark));
        // The page label is the rate as percent text: rate 37 gives "37%".
        info.setPageNumber(getLabel(getCurrentRate()));
        return info;
    }

    /** The position shown, then the content is closed. */
    @Override
    public BookmarkInfo getBookMarkInfo2() {
        // Read before closing, since getBookMarkInfo returns null once initialized is false.
        BookmarkInfo info = getBookMarkInfo();
        if (initialized) {
            uiBase.bookClose();
            // With initialized false, the next jumpToLink initializes the core again.
            uiBase.destroyAll();
            initialized = false;
        }
        return info;
    }

    @Override
    public boolean isBookMarked(BookmarkInfo bookmarkInfo) {
        BookmarkInfo current = getBookMarkInfo();
        // Positions are compared as the runtime's bookmark strings. With no book open, or a null
        // argument, the answer is false.
        return current != null && bookmarkInfo != null
                && current.getCurrentPosition().equals(bookmarkInfo.getCurrentPosition());
    }

    @Override
    public boolean isDispContents() {
        return isOpen();
    }

    @Override
    public Bitmap getEffectBitmap() {
        return isOpen() ? uiBase.getBackBitmap() : null;
    }

    @Override
    public void drawFillBackColor() {
        uiBase.drawFillBackCanvas(uiBase.getCurrentBgColor());
    }

    /** Switches between vertical and horizontal writing; answers the new direction (true: vertical). */
    @Override
    public boolean setDirection() {
        FontInfo fontInfo = uiBase.getFontInfo();
        // The answer is the opposite of the stored writing setting, and nothing in the runtime
        // changes.
        if (fontInfo == null) {
            // no content open: the setting alone is switched
            return !SettingsManager.getInstance().isVerticalWriting();
        }
        boolean vertical = !fontInfo.getDirection();
        fontInfo.setDirection(vertical);
        // The flipped info goes back to the runtime only with a book open; otherwise only the info
        // object holds the change.
        if (isOpen()) {
            uiBase.setFontInfo(fontInfo);
        }
        return vertical;
    }

    @Override
    public boolean onKeyEvent(KeyEvent keyEvent) {
        return dispatchKeyEventToContent(keyEvent);
    }

    @Override
    public void onResume() {
        // A resume failure goes to the content listener as a ViewerException rather than up to the
        // caller.
        if (isOpen()) {
            try {
                uiBase.resumeBookView();
            } catch (Exception e) {
                if (contentEventListener != null) {
                    contentEventListener.onViewerException(new ViewerException(71006, e));
                }
            }
        }
    }

    @Override
    public void onPause() {
        if (isOpen()) {
            uiBase.pauseBookView();
        }
    }

    /**
     * The page does not take touches while a palette is up; the dictionary and marker palettes
     * give them back for their character selection.
     */
    @Override
    public void onStartPalet() {
        // Disabled while a palette is up; onEndPalet and startSelection enable it again.
        drawView.setEnabled(false);
    }

    @Override
    public void onEndPalet(boolean isDeleteIndexArea) {
        drawView.setEnabled(true);
    }

    @Override
    public void beforeCloseAnimation() {
        drawView.setEnabled(false);
    }

    @Override
    public void onPageChanged(int isLeftToRight, int active, int total) {
        // Any page change redraws the runtime's page.
        uiBase.redraw();
    }

    /** XMDF contents have no thumbnail list. */
    @Override
    public ThumbnailViewer.ThumbnailEventListener getIThumbnailEventListener() {
        return null;
    }

    /** The thumbnail viewer covers the page as a palette does; paletEnd ends it with onEndPalet. */
    @Override
    public void onThumbnailOpen() {
        onStartPalet();
    }

    @Override
    public boolean isRemoveJumpEffectBgImmediately() {
        return true;
    }

    @Override
    public boolean isEnableForceOrientationLock(int direction) {
        return false;
    }

    /** The runtime pauses while the menu is up; no menu while it is busy or no book is open. */
    @Override
    public boolean onShowMenu() throws ViewerException {
        return uiBase.onPrepareOptionsMenu();
    }

    @Override
    public void onHideMenu() throws ViewerException {
        uiBase.onOptionsMenuClosed();
        // Key focus returns to the draw view, so keys reach the runtime again after the menu.
        requestContentFocus();
    }

    /**
     * The option sheet shows with a book open. The marker and bookmark items are on here; the
     * menu turns them off again for a book without those options.
     */
    @Override
    public boolean onPrepareOptionMenu(OptionMenuController.MenuItemBuilder builder) {
        builder.setItemChecked(10, true);
        builder.setItemChecked(12, true);
        return isOpen();
    }

    /**
     * The items this view serves: navigation (0), search (2), dictionary (11) and the writing
     * direction (20); it has no thumbnail list (1 stays off).
     */
    @Override
    public void onMenuItem(OptionMenuController.MenuItemBuilder builder) {
        builder.setItemChecked(0, true);
        builder.setItemChecked(2, true);
        builder.setItemChecked(11, true);
        builder.setItemChecked(20, true);
    }

    /** The icons of the bookmarks (BookmarkManager's) of the page shown. */
    @Override
    public void showBookMarkIcon() {
        BookmarkInfo shown = getBookMarkInfo();
        if (shown != null) {
            BookmarkControl.getInstance(getContext()).setPage(shown.getViewId(),
                    shown.getCurrentPosition());
        }
    }

    // ---- NaviPaletController: the page slider, the page and index buttons, the contents ----

    @Override
    public void setSettingChangeListener(SettingChangeListener listener) {
        // the font settings are read at each opening (setFontInfoBase); no weight to report
    }

    @Override
    public void naviActivated(NaviPalet palet) {
        // the palette reads the rate and the maximum itself
    }

    @Override
    public void setNaviListener(NaviListener listener) {
        this.naviListener = listener;
    }

    @Override
    public void setNaviMoveCompleteListener(PageMoveListener listener) {
        this.naviMoveListener = listener;
    }

    /** A move of the navigation palette is done: its slider follows, its buttons take taps again. */
    private void naviMoved() {
        // Each listener is called only when set. movePrev, moveNext and the index jumps call this
        // only when the runtime moved; moveTop, moveEnd, jumpByRate and jumpTable always call it,
        // so the palette is released either way.
        if (naviMoveListener != null) {
            naviMoveListener.onMoveEnd();
        }
        if (naviListener != null) {
            naviListener.onJumpDone();
        }
    }

    @Override
    public int getMaxPage() {
        // The slider runs from 0 to 100 because positions here are rates, not pages.
        return RATE_MAX;
    }

    @Override
    public int getCurrentRate() {
        // A negative rate from the runtime shows as 0.
        return Math.max(0, uiBase.getCurrentRate());
    }

    @Override
    public String getLabel(int rate) {
        return rate + "%";
    }

    /** The book's contents page, where the book has one (BookConfig.indexAvailable). */
    @Override
    public ArrayList<String> getTableList() throws ViewerException {
        BookConfig config = isOpen() ? uiBase.getBookConfig() : null;
        // Returns null, not an empty list, when no book is open or the book has no index.
        // Otherwise the list holds a single entry for the contents page.
        if (config == null || !config.indexAvailable) {
            return null;
        }
        ArrayList<String> table = new ArrayList<String>();
        table.add(getContext().getString(R.string.navi_table_of_contents));
        return table;
    }

    /** The contents page is a page of the content open. */
    @Override
    public String getLinkString(int position) throws ViewerException {
        // Every position gives the open content's path, since the contents page lies inside it.
        return uiBase.getOpenContentsPath();
    }

    @Override
    public boolean jumpTable(int index) throws ViewerException {
        uiBase.openTableOfContents();
        naviMoved();
        return true;
    }

    @Override
    public void naviFinished(FinishedCallback listener) throws ViewerException {
        // There is nothing to wait for, so the callback runs at once.
        listener.onFinished();
    }

    /** The content is opened without a binding (bookOpen's binding argument). */
    @Override
    public int getBindind() {
        return BookView.XE_BINDING_NONE;
    }

    @Override
    public int getWeight() {
        return 1;
    }

    @Override
    public boolean movePrev() {
        // The && skips the key press when no book is open. The move counts only if the runtime
        // says it moved.
        boolean moved = isOpen() && uiBase.getKeyController().pressPageUpKey(true, false);
        if (moved) {
            naviMoved();
        }
        return moved;
    }

    @Override
    public boolean moveNext() {
        boolean moved = isOpen() && uiBase.getKeyController().pressPageDownKey(true, false);
        if (moved) {
            naviMoved();
        }
        return moved;
    }

    @Override
    public void moveTop() throws ViewerException {
        uiBase.jumpToTop();
        naviMoved();
    }

    @Override
    public void moveEnd() throws ViewerException {
        if (isOpen()) {
            // Only the runtime call is guarded; naviMoved runs either way.
            uiBase.getPageController().jumpToEnd();
        }
        naviMoved();
    }

    @Override
    public boolean jumpToNextTopPage() throws ViewerException {
        // Uses the runtime's next-index key press; naviMoved runs only when that press moved the
        // page.
        boolean moved = isOpen() && uiBase.getKeyController().pressNextIndexKey(true, false);
        if (moved) {
            naviMoved();
        }
        return moved;
    }

    @Override
    public boolean jumpToPrevEndPage() throws ViewerException {
        boolean moved = isOpen() && uiBase.getKeyController().pressPrevIndexKey(true, false);
        if (moved) {
            naviMoved();
        }
        return moved;
    }

    @Override
    public void jumpByRate(int rate) throws ViewerException {
        if (isOpen()) {
            // rate is a percent, from 0 to getMaxPage().
            uiBase.getPageController().jumpByRate(rate);
        }
        naviMoved();
    }

    // ---- SearchController: the runtime's body search ----

    @Override
    public void startSearchPalette() throws ViewerException {
        uiBase.startSearchBody();
    }

    @Override
    public void endSearchPalette() throws ViewerException {
        uiBase.clearSearchBody();
    }

    @Override
    public void startSearch() throws ViewerException {
        // The current bookmark is kept so returnStartPos can come back here after the search moves
        // the page. It is null if the runtime gives none.
        searchStart = uiBase.getBookMark();
    }

    @Override
    public void endSearch() throws ViewerException {
        uiBase.clearSearchResultMode();
    }

    /** A search that goes on in later message loops is dropped. */
    @Override
    public boolean cancelSearch(int searchFlag) {
        // Answers whether a search was running and has been cleared.
        if (!uiBase.isSearching()) {
            return false;
        }
        uiBase.clearSearchBody();
        return true;
    }

    @Override
    public boolean isOnPageFinished() {
        // Counts as finished whenever the runtime is not searching.
        return !uiBase.isSearching();
    }

    /** This view turns its pages without an effect. */
    @Override
    public boolean isNowEffecting() {
        return false;
    }

    @Override
    public boolean firstTextSearch(String query, boolean throughHighlight) throws ViewerException {
        // The first and the next search both search forward from the page shown. They differ only
        // in the alert shown on a miss.
        return searchBody(query, true, ALERT_NO_HIT);
    }

    @Override
    public boolean firstTextSearch(String query) throws ViewerException {
        return firstTextSearch(query, false);
    }

    @Override
    public boolean nextTextSearch(String query, boolean resetHighlight) throws ViewerException {
        return searchBody(query, true, ALERT_NO_NEXT);
    }

    @Override
    public boolean nextTextSearch(String query) throws ViewerException {
        return nextTextSearch(query, false);
    }

    @Override
    public boolean prevTextSearch(String query, boolean throughHighlight) throws ViewerException {
        return searchBody(query, false, ALERT_NO_PREV);
    }

    @Override
    public boolean prevTextSearch(String query) throws ViewerException {
        return prevTextSearch(query, false);
    }

    /**
     * Searches the body; the runtime's answer, now or after a search that goes on, ends the
     * palette's search (a hit turns the palette to its next and previous buttons, a miss is shown
     * as the alert). The answer comes through the listener, so the palette shows no miss of its own.
     */
    private boolean searchBody(String query, boolean next, final int noHitAlert) {
        // noHitAlert is final so the callback can read it. For example, prevTextSearch passes
        // false and ALERT_NO_PREV, so a backward miss shows that alert and endSearch still runs.
        // The true returned below says only that the search was started.
        uiBase.searchBodyNextPrevWithDiv(query, next, XmdfUIBase.SEARCHBODY_DEFAULT,
                new XmdfUIBase.SearchBodyListener() {
                    @Override
                    public void onSearchEnd(boolean isExistResult, boolean isRestart) {
                        if (!isExistResult && contentEventListener != null) {
                            contentEventListener.onShowAlertToast(noHitAlert);
                        }
                        if (searchEffectListener != null) {
                            if (isExistResult) {
                                searchEffectListener.setOptionPanelChange();
                            }
                            searchEffectListener.endSearch();
                        }
                    }
                });
        return true;
    }

    @Override
    public void returnStartPos() throws ViewerException {
        // The result mode is cleared first, then the jump is made. With no saved start the page
        // stays where the search left it, and endSearch runs either way.
        uiBase.clearSearchResultMode();
        if (searchStart != null) {
            uiBase.jumpToBookMark(searchStart);
        }
        if (searchEffectListener != null) {
            searchEffectListener.endSearch();
        }
    }

    // ---- DictionaryPaletListener, MarkerPalet: character selection on the page ----

    /** The page takes selection touches again (onStartPalet stopped it) in the mode given. */
    private boolean startSelection(boolean charMode) {
        // Refused with no book open, so the mode stays as it was and the draw view stays disabled.
        if (!isOpen()) {
            return false;
        }
        if (charMode) {
            selection.setCharMode();
        } else {
            selection.setWordMode();
        }
        // Enabled here because onStartPalet disabled it when the palette opened.
        drawView.setEnabled(true);
        return true;
    }

    /** Single characters up to the dictionary's word length (SelectionHandler's char mode). */
    @Override
    public boolean setCharSelectMode() {
        return startSelection(true);
    }

    @Override
    public boolean isCharSelect() {
        return selection.getMode() == SelectionHandler.STATE_CHAR;
    }

    @Override
    public boolean isDisableDictionaryPage() {
        return !isOpen();
    }

    @Override
    public void requestSearch(String word) {
        if (dictSearchListener != null) {
            dictSearchListener.requestSearch(word);
        }
    }

    @Override
    public void setDictSearchListener(DictSearchManager.DictSearchListener listener) {
        this.dictSearchListener = listener;
    }

    @Override
    public void removeCharSelDecideViewAndChangePoint() {
        selection.cancelSelection();
    }

    /** The loupe magnifies the page shown while a selection mode is on. */
    @Override
    public LoupeView.LoupeListener setIXELoupe(BitmapListener listener) {
        return new LoupeView.LoupeListener() {
            @Override
            public boolean isLoupeLocked() {
                // Locked whenever no selection mode is on. The source bitmap is the runtime's back
                // bitmap, which is null with no book open.
                return selection.getMode() == SelectionHandler.STATE_NONE;
            }

            @Override
            public Bitmap createSourceBitmap() {
                return getEffectBitmap();
            }

            @Override
            public void onError(Exception e) {
                if (contentEventListener != null) {
                    contentEventListener.onViewerException(e);
                }
            }
        };
    }

    @Override
    public void setISelectPaletteListener(SelectPaletListener listener) {
        this.selectPalet = listener;
    }

    /** The palette has closed: the selection ends and the page leaves its selection mode. */
    @Override
    public void setPaletShowNowListener(boolean isShown) {
        if (!isShown) {
            clearMode();
            // Dropped after the mode ends; a palette shown again sets itself anew through
            // setISelectPaletteListener.
            selectPalet = null;
        }
    }

    @Override
    public boolean clearMode() {
        // False when no mode is on, so callers can tell whether anything was ended.
        // cancelSelection runs before resetMode, so the selection made goes first, then the mode.
        if (selection.getMode() == SelectionHandler.STATE_NONE) {
            return false;
        }
        selection.cancelSelection();
        selection.resetMode();
        return true;
    }

    @Override
    public void setMarkerEventListener(MarkerEventListener listener) {
        this.markerEventListener = listener;
    }

    @Override
    public boolean isMarkerVisible() {
        return isOpen();
    }

    @Override
    public boolean isMarkerEnabled() {
        return isOpen();
    }

    @Override
    public boolean hasMarkers() {
        // The count comes from the marker listener; without a listener there are no markers.
        return markerEventListener != null && markerEventListener.getMarkerCount() > 0;
    }

    /** The runtime draws the marks of its marker file; it lists none to look up. */
    @Override
    public boolean containsMarker(XmdfMarkInfo markObject) {
        return false;
    }

    @Override
    public boolean isMarkerMode() {
        return selection.getMode() == SelectionHandler.STATE_WORD;
    }

    /** The color the runtime draws the next marks in; the page selects words to mark. */
    @Override
    public void setMarkColor(int color) {
        uiBase.setMarkColor(color);
        // Word mode, which isMarkerMode reports. The colour is set even with no book open, where
        // startSelection refuses.
        startSelection(false);
    }

    // ---- called by the viewer ----

    /** Keeps the position to show again after the view is laid out anew. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isOpen()) {
            // The bookmark is taken before the canvas changes, and jumpToPendingMark goes back to
            // it once called.
            pendingMark = uiBase.getBookMark();
            uiBase.reloadCanvasSize();
            uiBase.setWindowRect(new Rect(0, 0, w, h));
        }
    }

    public void jumpToPendingMark() {
        if (pendingMark != null && isOpen()) {
            uiBase.jumpToBookMark(pendingMark);
        }
        // Cleared even when no book is open, so an old mark is never shown later.
        pendingMark = null;
    }

    public void setViewFocus() {
        drawView.requestFocus();
    }

    public void requestContentFocus() {
        drawView.requestFocus();
    }

    public void focusView() {
        drawView.requestFocusFromTouch();
    }

    public boolean dispatchKeyEventToContent(KeyEvent event) {
        return drawView.dispatchKeyEvent(event);
    }

    /** Draws the page again (before a page turn shows it). */
    public void redrawPage(boolean next) {
        // Redraws only with a book open.
        if (isOpen()) {
            uiBase.redraw();
        }
    }
}
