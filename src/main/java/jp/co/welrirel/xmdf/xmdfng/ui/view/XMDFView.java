package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.viewer.callback.ContentEventListener;
import app.viewer.callback.IndexProvider;
import app.viewer.callback.MediaCallback;
import app.viewer.callback.PageViewListener;
import app.viewer.callback.SearchEffectListener;
import app.viewer.error.ViewerException;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.Convert;
import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.KeyController;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.co.welrirel.android.xmdf.app.view.XmdfDrawView;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.xmdf.xmdfng.db.SettingsManager;
import jp.co.welrirel.xmdf.xmdfng.menu.OptionMenuController;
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
 */
public class XMDFView extends FrameLayout implements PageViewListener {

    private final XmdfDrawView drawView;
    private final XmdfUIBase uiBase;
    private boolean initialized;
    private ContentEventListener contentEventListener;
    private MediaCallback bookMarkManager;
    private SearchEffectListener searchEffectListener;
    private IndexProvider daoListener;
    /** A bookmark to show once the view has its size (after a rotation). */
    private BookMark pendingMark;
    private final TouchController touchController;

    /** A page turn of the TouchController moves the runtime a page forward or back. */
    private final TouchController.ViewerHost pageTurner = new TouchController.ViewerHost() {
        @Override
        public boolean canStartTurn(boolean nextPage) {
            return isOpen();
        }

        @Override
        public void finishTurn(boolean nextPage, boolean isLeft) {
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
            return touchController.onTouchEvent(event);
        }
    };

    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (touchController.handleVolumeKey(event)) {
                return true;
            }
            if (!isOpen() || event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            KeyController keys = uiBase.getKeyController();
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
        drawView.setFocusable(true);
        drawView.setFocusableInTouchMode(true);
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
        touchController.setFlipEnabled(FontSettings.getFlingScroll(context) == 1);
        uiBase.setOnTouchListener(touchListener);
        uiBase.setOnKeyListener(keyListener);
    }

    /**
     * Fills the font settings of the viewer (size, ruby, bold, writing direction, columns, fit
     * horizontally, vibration, image size) into the font info that a content is opened with; the
     * caller may change single values afterwards.
     */
    public static void setFontInfoBase(FontInfo fontInfo) {
        SettingsManager settings = SettingsManager.getInstance();
        if (fontInfo == null || !settings.isInitialized()) {
            return;
        }
        int size = settings.getValueL();
        fontInfo.setBaseFontSize(size);
        fontInfo.setCharSizeIndex((byte) size);
        fontInfo.setRubyFlag(settings.isRubyEnabled());
        fontInfo.setBoldFlag(settings.isBoldEnabled());
        fontInfo.setDirection(settings.isVerticalWriting());
        fontInfo.setColumnSetting(settings.isColumnsEnabled() ? FontInfo.COLUMN_SETTING_AUTO
                : FontInfo.COLIMN_SETTING_NON);
        fontInfo.setHFitFlag(settings.isFitHorizontal());
        fontInfo.setHardwareVibrationFlag(settings.isVibrationEnabled());
        fontInfo.setMagnifyRate(settings.getPictureSize() == 1 ? FontInfo.MAGNIFY_RATE_MAX
                : FontInfo.MAGNIFY_RATE_MIN);
    }

    /** Where the view reads the index of the book's pages. */
    public void setDaoListener(IndexProvider listener) {
        this.daoListener = listener;
    }

    private boolean isOpen() {
        return initialized && uiBase.getBookViewStatus() != 0;
    }

    // ---- PageViewListener ----

    @Override
    public View getDisplayView() {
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
                uiBase.initializeXmdfCore();
                drawView.setEnabled(true);
                initialized = true;
            }
            FontInfo fontInfo = new FontInfo();
            setFontInfoBase(fontInfo);
            BookMark mark = null;
            if (bookmarkInfo != null && bookmarkInfo.getCurrentPosition() != null
                    && bookmarkInfo.getCurrentPosition().length() > 0) {
                mark = Convert.stringToBookMark(bookmarkInfo.getCurrentPosition());
            }
            Rect window = getWidth() > 0 ? new Rect(0, 0, getWidth(), getHeight()) : null;
            uiBase.bookOpen(link, null, null, mark, fontInfo, window, 0, 0);
        } catch (Exception e) {
            throw new ViewerException(71006, "90006", e);
        }
    }

    /** The position shown, as a bookmark of kind 1; null while no content is open. */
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
        info.setKind(1);
        info.setViewId(0);
        info.setCurrentPosition(Convert.bookMarkToString(mark));
        return info;
    }

    /** The position shown, then the content is closed. */
    @Override
    public BookmarkInfo getBookMarkInfo2() {
        BookmarkInfo info = getBookMarkInfo();
        if (initialized) {
            uiBase.bookClose();
            uiBase.destroyAll();
            initialized = false;
        }
        return info;
    }

    @Override
    public boolean isBookMarked(BookmarkInfo bookmarkInfo) {
        BookmarkInfo current = getBookMarkInfo();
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
        if (fontInfo == null) {
            // no content open: the setting alone is switched
            return !SettingsManager.getInstance().isVerticalWriting();
        }
        boolean vertical = !fontInfo.getDirection();
        fontInfo.setDirection(vertical);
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

    /** The page does not take touches while a palette is up. */
    @Override
    public void onStartPalet() {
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
        uiBase.redraw();
    }

    /** XMDF contents have no thumbnail list. */
    @Override
    public ThumbnailViewer.ThumbnailEventListener getIThumbnailEventListener() {
        return null;
    }

    @Override
    public void onThumbnailOpen() {
    }

    @Override
    public boolean isRemoveJumpEffectBgImmediately() {
        return true;
    }

    @Override
    public boolean isEnableForceOrientationLock(int direction) {
        return false;
    }

    @Override
    public boolean onShowMenu() throws ViewerException {
        return true;
    }

    @Override
    public void onHideMenu() throws ViewerException {
        requestContentFocus();
    }

    @Override
    public boolean onPrepareOptionMenu(OptionMenuController.MenuItemBuilder builder) {
        return true;
    }

    @Override
    public void onMenuItem(OptionMenuController.MenuItemBuilder builder) {
    }

    @Override
    public void showBookMarkIcon() {
    }

    // ---- called by the viewer ----

    /** Keeps the position to show again after the view is laid out anew. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isOpen()) {
            pendingMark = uiBase.getBookMark();
            uiBase.reloadCanvasSize();
            uiBase.setWindowRect(new Rect(0, 0, w, h));
        }
    }

    public void jumpToPendingMark() {
        if (pendingMark != null && isOpen()) {
            uiBase.jumpToBookMark(pendingMark);
        }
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
        if (isOpen()) {
            uiBase.redraw();
        }
    }
}
