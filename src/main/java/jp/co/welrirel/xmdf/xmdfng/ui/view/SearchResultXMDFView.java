/*
 * Shows an XMDF book in a search-result pane and turns drags, flings and D-pad keys into line and
 * page moves. An XmdfDrawView is wrapped by XmdfUIBase, and this view drives that UI base to open
 * and close books, go back in history and jump to bookmarks. openBook must run before navigation
 * does anything, and closeBook tears the core down so that the next openBook initialises it again.
 * The cached vertical flag is read back from the core after opening, and it decides which finger
 * axis and which D-pad keys scroll. Taps on effect events are sorted by their kind bits, and sound
 * commands from the book play on a separate thread in MediaCommandHandler.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.viewer.callback.ContentEventListener;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.BookView;
import jp.co.welrirel.android.xmdf.EventExecInfo;
import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.FontInfoManager;
import jp.co.welrirel.android.xmdf.LtxCharPitchDataInfo;
import jp.co.welrirel.android.xmdf.LtxLinePitchDataInfo;
import jp.co.welrirel.android.xmdf.LtxLinePitchSizeInfo;
import jp.co.welrirel.android.xmdf.MediaControlCommandListener;
import jp.co.welrirel.android.xmdf.MovieControlCommandInfo;
import jp.co.welrirel.android.xmdf.PointerController;
import jp.co.welrirel.android.xmdf.SoundControlCommandInfo;
import jp.co.welrirel.android.xmdf.XmdfException;
import jp.co.welrirel.android.xmdf.XmdfViewer;
import jp.co.welrirel.android.xmdf.app.MediaManager;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.co.welrirel.android.xmdf.app.view.XmdfDrawView;
import jp.co.welrirel.android.xmdf.app.view.XmdfSurface;
import jp.co.welrirel.android.xmdf.depend.VibrationListenerImpl;
import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;
import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;
import jp.co.welrirel.xmdf.xmdfng.db.SettingsManager;
import jp.co.welrirel.xmdf.xmdfng.util.TouchFilteringGestureDetector;
import jp.co.welrirel.xmdf.xmdfng.util.VideoStreamSource;
import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;

public class SearchResultXMDFView extends FrameLayout {

    /**
     * Fling speed per line move: onFling moves one line for each whole 500 of velocity, so a
     * velocity of 1800 gives three moves and 400 gives none.
     */
    private static final int FLING_UNIT = 500;
    /**
     * A drag must travel more than this many pixels along the scroll axis to move one line; the
     * start point then resets, so each further stretch of more than 50 pixels moves another line.
     */
    private static final int SWIPE_THRESHOLD = 50;
    /**
     * Base size that FontInfoManager converts for the device in setFontInfo.
     */
    private static final int DEFAULT_FONT_SIZE = 24;

    private XmdfUIBase uiBase = null;
    private XmdfDrawView drawView;
    /**
     * True from initializeCore until closeBook; openBook checks it to decide whether the core must
     * be initialised again.
     */
    private boolean initialized = false;

    /**
     * Whether the open book lays out vertically. It is refreshed after opening, after a resume on
     * tap, and by getDirection. When true, drags and flings use the negated X axis instead of Y,
     * and the left/right D-pad keys are used instead of up/down.
     */
    private boolean vertical = true;
    private GestureDetector gestureDetector = null;

    // for search flow alert dialog
    private DialogInterface.OnClickListener searchFlowClickListener = null;

    /**
     * Gets the first chance at every touch in touchListener; it is set through setOnTouchListener.
     */
    private View.OnTouchListener userTouchListener = null;
    private ContentEventListener contentEventListener = null;
    private MediaControlCommandListener mediaCommandListener;
    private MediaManager mediaManager;

    private EffectIconView effectIconView = null;

    /**
     * Path of the open book, kept so that MediaCommandHandler can open its sound archive on first
     * use.
     */
    private String bookPath = null;

    /**
     * Keeps the core's canvas in step with the surface size. The window rect is only updated while
     * a book is open, and any failure is printed instead of being thrown out of the size change.
     */
    private XmdfSurface.OnXMDFSurfaceListener surfaceListener = new XmdfSurface.OnXMDFSurfaceListener() {
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            try {
                uiBase.reloadCanvasSize();
                if (uiBase.getBookViewStatus() != XmdfViewer.STATUS_NOT_OPEN)
                    uiBase.setWindowRect(new Rect(0, 0, w, h));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onPostDraw(Canvas c) {
        }
    };

    public SearchResultXMDFView(Context c) {
        super(c);
        initView();
    }

    public SearchResultXMDFView(Context c, AttributeSet attrs) {
        super(c, attrs);
        initView();
    }

    /*
     * Public
     */

    @Override
    public void setVisibility(int v) {
        // Keeps the child draw view's visibility in step with this frame.
        drawView.setVisibility(v);
        super.setVisibility(v);
    }

    // open book
    public void openBook(String path, String password, String rootFileName, BookMark bmark)
            throws IllegalArgumentException, IllegalStateException,
            SecurityException, RuntimeException, XmdfException {

        // 古いviewを開放
        if (uiBase.getBookViewStatus() != XmdfViewer.STATUS_NOT_OPEN)
            closeBook();

        // Each open gets a new handler, which starts with no archive, no current path and no play
        // thread of its own.
        mediaCommandListener = new MediaCommandHandler();
        uiBase.setMediaControlCommandListener(mediaCommandListener);

        // closeBook clears initialized, so every open that follows a close initialises the core
        // and the media manager again.
        if (!initialized) {
            initializeCore();
        }

        FontInfo fontInfo = new FontInfo();
        // Font
        setFontInfo(fontInfo);

        // This must be set before any sound command arrives, because the handler opens its archive
        // from this path on the first playSound.
        bookPath = path;

        uiBase.bookOpen(path, password, rootFileName, bmark, fontInfo, null,
                BookView.XE_OPEN_KIND_NORMAL, BookView.XE_BINDING_NONE);

        // Uses the direction the core reports after opening, not the one written into fontInfo,
        // which setFontInfo sets to horizontal.
        vertical = uiBase.getFontInfo().getDirection();
    }

    public void goBackHistory() {
        // Does nothing while no book is open.
        if (uiBase.getBookViewStatus() != XmdfViewer.STATUS_NOT_OPEN)
            uiBase.getPageController().prevHistory();
    }

    public void closeBook() {
        // Teardown runs only once; a second call, or a call before any openBook, does nothing.
        if (initialized) {
            // Input on the draw view is disabled before the core is destroyed.
            drawView.setEnabled(false);
            initialized = false;
            uiBase.destroyAll();

            if (mediaManager != null) {
                mediaManager.releaseMemory();
            }
            mediaCommandListener = null;
        }
    }

    /**
     * Asks the core directly, without checking that a book is open.
     */
    public boolean canTurnPrevLine() {
        return uiBase.isEnableTurnPrevLine();
    }

    public boolean isVertical() {
        return vertical;
    }

    /**
     * 指定のブックマーク位置へジャンプする
     */
    public void jumpToBookMark2(BookMark bookmark) {
        if (uiBase.getBookViewStatus() == XmdfViewer.STATUS_NOT_OPEN)
            return;
        uiBase.getPageController().jumpToBookMark(bookmark);
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        super.setOnTouchListener(listener);
        // Stored so that touchListener can offer it each touch first; super also installs it on
        // this frame.
        userTouchListener = listener;
    }

    public void setImageViewMode(boolean mode) {
        drawView.setImageViewMode(mode);
    }

    public void setContentEventListener(ContentEventListener listener) {
        contentEventListener = listener;
        // The media manager gets the same listener so that media events reach it too.
        if (mediaManager != null) {
            mediaManager.setContentEventListener(contentEventListener);
        }
    }

    public void setSearchFlowOnClickListener(DialogInterface.OnClickListener click) {
        searchFlowClickListener = click;
    }

    public boolean getDirection() {
        // Unlike isVertical, this reads the direction from the core and also updates the cached
        // flag that input handling uses.
        return vertical = uiBase.getFontInfo().getDirection();
    }

    public void setZoder() {
        drawView.setZOrderMediaOverlay(true);
    }

    /*
     * Event handler
     */

    private View.OnTouchListener touchListener = new OnTouchListener() {
        // Scroll-axis position where the current drag step began: Y, or negated X in vertical
        // mode, so that a positive difference means the finger moved up, or right in vertical
        // mode.
        private float start = 0.0f;
        private float now = 0.0f;
        private float diff = 0.0f;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // If the user listener consumes the event, no scrolling or gesture detection happens.
            if (userTouchListener != null && userTouchListener.onTouch(v, event))
                return true;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                start = event.getY();
                if (vertical)
                    start = -event.getX();

            } else if (2 == event.getAction()) {
                // Action value 2 is MotionEvent.ACTION_MOVE.
                now = event.getY();
                if (vertical)
                    now = -event.getX();

                // Example in horizontal mode: down at Y 400 and a move to Y 340 give diff 60,
                // which is more than 50, so one line moves down and start becomes 340. In vertical
                // mode, a finger moving right from X 100 to X 160 gives -100 - (-160) = 60, the
                // same result.
                if (SWIPE_THRESHOLD < Math.abs(diff = start - now)) { // 上下スクロールしきい値
                    if (0.f < diff) {
                        uiBase.getKeyController().pressLineDownKey(false, false);
                    } else {
                        uiBase.getKeyController().pressLineUpKey(false, false);
                    }
                    start = now;
                }
            } else {
                // Any other action, such as up or cancel, clears the start point.
                start = 0.0f;
            }

            // Every event still reaches the gesture detector so that flings and taps are seen, and
            // the touch is always reported as consumed.
            gestureDetector.onTouchEvent(event);
            return true;
        }
    };

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        private int num = 0;
        private float velocity = 0.0f;

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Uses the same direction rule as a drag: a finger moving down, or left in vertical
            // mode, gives a positive velocity and moves lines up.
            velocity = velocityY;
            if (vertical)
                velocity = -velocityX;

            // Example: a velocity of 1800 gives 1800 / 500 = 3.6, truncated to 3 line moves. Below
            // 500 nothing moves, but the fling is still reported as handled.
            num = (int) Math.abs(velocity / FLING_UNIT);
            for (int i = 0; i < num; i++) {
                if (0.f < velocity) {
                    uiBase.getKeyController().pressLineUpKey(false, false);
                } else {
                    uiBase.getKeyController().pressLineDownKey(false, false);
                }
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Point point = new Point((int) e.getX(), (int) e.getY());

            PointerController pt = uiBase.getPointerController();
            if (pt == null)
                return false;

            // Gets the event kind bits of whatever lies under the tap; only effect events are
            // acted on, and anything else returns false.
            long ctype = pt.getPointerStatus(point).getEventKind();
            if (EventExecInfo.isEffectEvent(ctype)) {
                // The effect icon is shown at the tap point before the kind-specific handling.
                effectIconView.showAt(point.x, point.y);

                // Bits are tested in the order 0x200, 0x80, 0x20, so a kind that carries more than
                // one bit takes the first matching branch.
                if ((ctype & 0x200L) == 0x200L) {
                    uiBase.releasePointer(point);
                    uiBase.resumeBookView();

                    // 再開後なのでフォントが変化している可能性を考慮している。
                    vertical = uiBase.getFontInfo().getDirection();

                    // Only search contents with a content listener also get dialog 78022 after the
                    // resume.
                    if (uiBase.getContentsType() == XmdfUIBase.CONTENTS_TYPE_SEARCH && contentEventListener != null) {
                        contentEventListener.onShowAlertDialog(78022, searchFlowClickListener, 1);
                    }

                    return true;
                } else if ((ctype & 0x80L) == 0x80L) {
                    // Releases the pointer and resumes the book view, without reading the
                    // direction again and without any dialog.
                    uiBase.releasePointer(point);
                    uiBase.resumeBookView();

                    return true;
                } else if ((ctype & 0x20L) == 0x20L) {
                    // Releases the pointer only; the book view is not resumed.
                    uiBase.releasePointer(point);

                    return true;
                } else {
                    // Any other effect kind is not handled here: the content listener is asked for
                    // dialog 78024, and the tap is reported as not consumed.
                    if (contentEventListener != null) {
                        contentEventListener.onShowAlertDialog(78024, searchFlowClickListener, 1);
                    }

                    return false;
                }

            }

            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    private View.OnKeyListener keyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Keys other than the D-pad are left to the system.
            if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN
                    && keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
                    && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
                return false;
            }

            // Only key-up acts. Every other action, for any D-pad key, is still reported as consumed.
            if (event.getAction() != KeyEvent.ACTION_UP) {
                return true;
            }

            // Vertical books scroll with right (line up) and left (line down); horizontal books
            // use up and down. Centre pages down in both modes.
            if (vertical) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    uiBase.getKeyController().pressLineUpKey(false, false);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    uiBase.getKeyController().pressLineDownKey(false, false);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    uiBase.getKeyController().pressPageDownKey(false, false);
                }
            } else {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    uiBase.getKeyController().pressLineUpKey(false, false);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    uiBase.getKeyController().pressLineDownKey(false, false);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    uiBase.getKeyController().pressPageDownKey(false, false);
                }
            }

            return true;
        }
    };

    /*
     * Private
     */
    private void initView() {
        drawView = new XmdfDrawView(getContext());
        // Focusable, also in touch mode, so that the draw view can take focus and receive key
        // events.
        drawView.setFocusable(true);
        drawView.setFocusableInTouchMode(true);
        uiBase = new XmdfUIBase(drawView, null);
        registerListeners();

        // This detector feeds gestureListener, and touchListener passes every event to it.
        gestureDetector = new TouchFilteringGestureDetector(getContext(), gestureListener);

        // Added before effectIconView, so the FrameLayout draws the icon view above the book.
        addView(drawView);

        effectIconView = new EffectIconView(getContext());
        addView(effectIconView);

        // Created here, initialised only in initializeCore, and released in closeBook.
        mediaManager = new MediaManager(getContext());
    }

    private void initializeCore() {
        // Initialize device
        initialized = true;
        uiBase.initializeXmdfCore();
        drawView.setEnabled(true);

        uiBase.setDrawBlockLayout(false);

        // Initialize media
        if (mediaManager != null)
            mediaManager.initialize();
    }

    private void registerListeners() {
        uiBase.setVibrationListener(new VibrationListenerImpl(
                (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)));

        uiBase.setOnSizeChangedListener(surfaceListener);

        // The core's output media directory is the app's private files directory.
        uiBase.setOutPutMediaFileDir(getContext().getFilesDir().getPath());

        // Touch and key input reach this view's handlers through the UI base, not through the
        // frame.
        uiBase.setOnTouchListener(touchListener);
        uiBase.setOnKeyListener(keyListener);
    }

    private void setFontInfo(FontInfo fontInfo) {
        // XMDFView's base settings are applied first; the lines below override size, pitch, flags,
        // direction and colours.
        XMDFView.setFontInfoBase(fontInfo);

        // The result of converting the default 24 is used both as the size index (narrowed to a
        // byte) and as the base size.
        int n = (int) FontInfoManager.getSizeFromBaseFontSize(getContext(), DEFAULT_FONT_SIZE);
        fontInfo.setCharSizeIndex((byte) n);
        fontInfo.setBaseFontSize(n);

        LtxCharPitchDataInfo ltxCharPitch = new LtxCharPitchDataInfo(
                new int[] { 0 }, 0);

        LtxLinePitchSizeInfo ltxLine = new LtxLinePitchSizeInfo(0, 0, 130, 250);
        LtxLinePitchDataInfo ltxLinePitch = new LtxLinePitchDataInfo(
                new LtxLinePitchSizeInfo[] { ltxLine }, 0, 25, 25);

        fontInfo.setLtxCharPitchDataInfo(ltxCharPitch);
        fontInfo.setLtxLinePitchDataInfo(ltxLinePitch);

        // A picture size setting of 0 gives magnify rate 100 and 1 gives 200; any other value
        // leaves the rate that was set earlier.
        if (SettingsManager.getInstance().getPictureSize() == 0) {
            fontInfo.setMagnifyRate(100);
        } else if (SettingsManager.getInstance().getPictureSize() == 1) {
            fontInfo.setMagnifyRate(200);
        }
        fontInfo.setRubyFlag(SettingsManager.getInstance().isRubyEnabled());
        fontInfo.setBoldFlag(false);
        fontInfo.setDispFlowTitleFlag(0);
        fontInfo.setDirection(false);// false:横方向

        // 色
        fontInfo.setBackgroundColor(0x00FFFFFF);
        fontInfo.setForegroundColor(0x00000000);
        fontInfo.setLinkColor(0x000000FF);
    }

    /**
     * Media command handler
     */
    class MediaCommandHandler implements MediaControlCommandListener {
        /**
         * Codes returned to the core; RESULT_ERROR is returned for kinds this handler does not
         * support.
         */
        private static final int RESULT_OK = 0;
        private static final int RESULT_ERROR = -1;

        /**
         * Opened from bookPath on the first playSound, then reused for every later sound of the
         * same book.
         */
        private BvaArchive soundManager = null;
        /**
         * Path that is playing now. The play thread clears it when playback returns, so the same
         * file can be started again afterwards.
         */
        private String currentSoundPath = null;

        public Thread playThread = null;
        public ViewerUtils.CancelFlag playController = null;

        /**
         * Cancels through the flag, then blocks the caller until the thread ends; an interrupt
         * during the wait is ignored and the wait is abandoned.
         */
        private void stopPlayback(Thread thread, ViewerUtils.CancelFlag controller) {
            if (thread != null && thread.isAlive()) {
                if (controller != null) {
                    controller.setCancelled(true);
                }

                try {
                    thread.join();
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Null on either side counts as different, so a null current path never blocks a start.
         */
        private boolean isSamePath(String p1, String p2) {
            if (p1 == null || p2 == null) {
                return false;
            }

            return p1.equals(p2);
        }

        private void startSound(String file, final int mode) {
            // A request for the file already playing is ignored instead of being restarted.
            if (isSamePath(currentSoundPath, file))
                return;

            // Any other playback is cancelled and joined first, so this handler runs at most one
            // play thread at a time.
            stopPlayback(playThread, playController);
            currentSoundPath = file;

            // Each playback gets its own cancel flag, shared with the stream source and with
            // playSound, so that stopPlayback can end it.
            playController = new ViewerUtils.CancelFlag();
            final VideoStreamSource source = new VideoStreamSource(
                    file, soundManager, null, playController, false);

            // 独自スレッドで音声再生
            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mediaManager.playSound(source, mode, playController);
                    currentSoundPath = null;
                }
            });
            playThread.start();
        }

        @Override
        public int playMovie(String file, long offset, int kind, MovieControlCommandInfo info) {
            // Movies are not played in this view: the content listener is asked for dialog 78024,
            // and the command still reports success.
            if (contentEventListener != null) {
                contentEventListener.onShowAlertDialog(78024, searchFlowClickListener, 1);
            }

            return RESULT_OK;
        }

        /**
         * 音声再生表示
         */
        @Override
        public int playSound(String file, long offset, int kind, SoundControlCommandInfo info) {
            // A null file is accepted and ignored.
            if (file == null)
                return RESULT_OK;
            if (soundManager == null) {
                soundManager = new BvaArchive(getContext().getContentResolver());
                soundManager.open(bookPath, DeviceDisplayUtil.getModelLimitIndex(getContext()));
            }
            // Kind 0 starts playback, and kinds 4 and 5 are accepted without action. Any other
            // kind returns RESULT_ERROR, although by then the archive is already open.
            switch (kind) {
                case 0:
                    startSound(file, kind);
                    break;
                case 4:
                case 5:
                    return RESULT_OK;
                default:
                    return RESULT_ERROR;
            }

            return RESULT_OK;
        }

        /**
         * 音声出力停止
         */
        @Override
        public int stop(String file, int kind, SoundControlCommandInfo info) {
            // Kind 1 cancels the play thread and then returns the media manager's stop result.
            // Kind 6 is accepted without action, and any other kind returns RESULT_ERROR.
            switch (kind) {
                case 1:
                    stopPlayback(playThread, playController);
                    return mediaManager.stopSound();
                case 6:
                    return RESULT_OK;
                default:
                    return RESULT_ERROR;
            }
        }

    }
}
