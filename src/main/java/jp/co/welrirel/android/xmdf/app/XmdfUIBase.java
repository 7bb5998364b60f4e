/*
 * Wraps a BookView reading core with its drawing, image-decoding, timer and indicator helpers, and
 * offers the UI book open and close, page moves, selection, zoom, in-body search and a
 * dictionary-search overlay. The core is created lazily by initializeXmdfCore, either directly or
 * through updateListener or resumeBookView. Many calls do nothing or return a neutral value while
 * mBookView is null. bookOpen keeps its parameters, so destroyAll followed by resumeBookView can
 * rebuild the core and reopen at the bookmark returned by close. A Handler on the constructing
 * thread drives two deferred jobs: continuing a divided body search, and coalesced refreshes of
 * the dictionary list after draws.
 */
package jp.co.welrirel.android.xmdf.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import jp.co.welrirel.android.xmdf.BackLightRequestListener;
import jp.co.welrirel.android.xmdf.BookConfig;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.BookOpenInfo;
import jp.co.welrirel.android.xmdf.BookView;
import jp.co.welrirel.android.xmdf.ComicController;
import jp.co.welrirel.android.xmdf.ContentInfo;
import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.FontInfoManager;
import jp.co.welrirel.android.xmdf.GaijiImage;
import jp.co.welrirel.android.xmdf.KeyControlListener;
import jp.co.welrirel.android.xmdf.KeyController;
import jp.co.welrirel.android.xmdf.MediaControlCommandListener;
import jp.co.welrirel.android.xmdf.PageController;
import jp.co.welrirel.android.xmdf.PointerController;
import jp.co.welrirel.android.xmdf.PreviewDispInfo;
import jp.co.welrirel.android.xmdf.ScrollUpdateListener;
import jp.co.welrirel.android.xmdf.SearchDisplayInfo;
import jp.co.welrirel.android.xmdf.SearchResultData;
import jp.co.welrirel.android.xmdf.SearchResultInfo;
import jp.co.welrirel.android.xmdf.SearchResultListInfo;
import jp.co.welrirel.android.xmdf.SimpleBookInfo;
import jp.co.welrirel.android.xmdf.VibrationRequestListener;
import jp.co.welrirel.android.xmdf.XmdfException;
import jp.co.welrirel.android.xmdf.XmdfMarkInfo;
import jp.co.welrirel.android.xmdf.XmdfViewer;
import jp.co.welrirel.android.xmdf.ZoomInfo;
import jp.co.welrirel.android.xmdf.app.view.XmdfDrawView;
import jp.co.welrirel.android.xmdf.app.view.XmdfSurface;
import jp.co.welrirel.android.xmdf.depend.IndicatorListenerImpl;
import jp.co.welrirel.android.xmdf.depend.XmdfDraw;
import jp.co.welrirel.android.xmdf.depend.XmdfImageCache;
import jp.co.welrirel.android.xmdf.depend.XmdfImageDecoder;
import jp.co.welrirel.android.xmdf.depend.XmdfTimer;
import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;
import jp.co.welrirel.xmdf.xmdfng.ui.view.XmdfDictView;

import app.viewer.callback.FinishListener;

public class XmdfUIBase {

	public interface OnOutOfMemoryErrorListener {
		public void OnOutOfMemoryError(OutOfMemoryError e);
	}

	public interface OnXmdfCoreStateListener {
		public void onChange(byte contentsType);
		public void onClickMark(XmdfMarkInfo markInfo, int startSmallCharNo,
				int endSmallCharNo);
	}

	public interface CompleteListener {
		public void fullComplete();
	}

	public interface OnXmdfExceptionListener {
		public void onXmdfException(final Exception exception);
	}

	/** 辞書検索モード：通常本文中キーワード検索 */
	public static final int SEARCHBODY_DEFAULT = 0;
	/** 辞書検索モード：ルビ対象キーワード検索 */
	public static final int SEARCHBODY_RUBY = 1;

	/**
	 * Produced by the four-argument searchBodyNextPrev from the core's result bits. SEARCHING
	 * means the core stopped partway; on the listener path the search is then resumed through the
	 * handler.
	 */
	public static final int SEARCH_BODY_RESULT_NONE = 0;
	public static final int SEARCH_BODY_RESULT_HIT = 1;
	public static final int SEARCH_BODY_RESULT_SEARCHING = 2;

	/** Dictionary Search Extension */
	public static final String ZBK_EXTENSION = ".zbk"; 
	/**
	 * Check Contents of Zbk
	 * 
	 * @param contentsPath
	 *            Contents path
	 * @return true:is Zbk
	 */
	public static boolean checkZBKFile(final String contentsPath) {
		// The suffix test is case-sensitive, so "book.ZBK" gives false; a null path throws
		// NullPointerException.
		if ( contentsPath.endsWith(ZBK_EXTENSION) ) {
			return true;
		}
		return false;
	}

	/**
	 * Returned by getContentsType, which picks one of these from the core's active contents bits
	 * in a fixed priority order.
	 */
	public static final byte CONTENTS_TYPE_NONE = 0;
	public static final byte CONTENTS_TYPE_BODY = 1; // 本文
	public static final byte CONTENTS_TYPE_SEARCH = 2; // 検索
	public static final byte CONTENTS_TYPE_WORD = 3; // 語句
	public static final byte CONTENTS_TYPE_COMIC = 4; // 拡大ﾏﾝｶﾞ
	public static final byte CONTENTS_TYPE_BIGIMAGE = 5; // 大画像

	/**
	 * Zoom rate Current(Initial)
	 */
	static private final int XMDF_BIGIMG_DRAWRATE_DEFAULT = 100;

	/**
	 * Zoom rate Maximum
	 */
	public static final int XMDF_BIGIMG_DRAWRATE_MAX = 800;

	/**
	 * Zoom rate minimum
	 */
	public static final int XMDF_BIGIMG_DRAWRATE_MIN = 10;

	/**
	 * mUiBaseState is SEARCHING only while a divided body search waits for its next restart step;
	 * clearSearchDivParam puts it back to IDLE.
	 */
	private static final int UI_STATE_IDLE = 0;
	private static final int UI_STATE_SEARCHING = 1;

	/**
	 * Message codes for mHandler. Each is removed before it is sent again, so at most one of each
	 * is pending at a time.
	 */
	private static final int MSG_ID_SEARCH_BODY_RESTART = 1;
	private static final int MSG_ID_UPDATE_DICT_SEARCH_LIST = 2;

	/**
	 * mDpi is static and shared by every instance. The value 0.0 means it has not been computed
	 * yet, and getDpi fills it once from the first display it reads.
	 */
	private static final float NO_DPI_ANALYZE = 0.0f;
	private static final float DPI_CORRECTION_RANGE = 79.0f;
	private static float mDpi = NO_DPI_ANALYZE;

	/**
	 * Saved by bookOpen together with the other open parameters below and handed back to bookOpen
	 * by resumeBookView.
	 */
	private int mBinding;

	protected BookView mBookView = null;

	/**
	 * Last zoom numerator stored by setZoomRate, reset to 100 on open and by clearZoomRate.
	 * getBigImgCurrentRate prefers the core's live value when big-image contents is shown.
	 */
	private int mBigImgCurrentRate;

	private XmdfImageDecoder mXmdfImageDecoder = null;

	/**
	 * One-entry cache for getContentInfo, keyed by the path stored in mContentInfoFileName.
	 */
	private ContentInfo mContentInfo;

	private String mContentInfoFileName;

	private KeyControlListener mKeyControlListener;

	private IndicatorListenerImpl mIndicatorListener = null;

	private Handler mHandler;

	private XmdfTimer mXmdfTimer = null;

	private VibrationRequestListener mVibrator = null;

	private MediaControlCommandListener mMediaListener = null;

	private BackLightRequestListener mBackLightListener = null;

	/**
	 * The XmdfDraw renderer that owns the forward and back canvases; it is handed to the core as
	 * both draw class and image-update listener.
	 */
	private XmdfDraw mXmdfSurfaceView = null;

	/**
	 * The XmdfDrawView on screen. The constructor requires it, and it supplies the context, the
	 * size, redraws and the draw-enable flag.
	 */
	private XmdfDrawView mXmdfSurface = null;

	/**
	 * Optional outer draw listener. mXmdfDrawListenerWithUiBase forwards to it and supplies
	 * defaults while it is null.
	 */
	private XmdfDraw.XMDFDrawListener mXmdfDrawListener;

	private OnXmdfExceptionListener mOnXmdfExceptionListener = null;

	private ScrollUpdateListener mScrollUpdateListener = null;

	private String mOutPutMediaFileDir;

	private boolean mIsEnableFontSizeChange = true;

	/**
	 * Parameters of the last successful bookOpen, kept so resumeBookView can reopen the book; only
	 * releaseMemory clears them.
	 */
	private String mOpenContentsPath = null;

	private String mOpenPassword = null;

	private int mOpenType = 0;

	private BookMark mBookMark = null;

	private FontInfo mFontInfo;

	private String mRootFileName;

	/**
	 * The window rect actually used at open, which is the full forward canvas when the caller
	 * passed null.
	 */
	private Rect mXmdfRect = null;

	/**
	 * True while the core draws into the back canvas; only setBackCanvas and setForwardCanvas
	 * change it.
	 */
	private boolean mXmdfBackDrawing = false;

	private int mUiBaseState;
	private SearchBodyInfo mSearchBodyInfo;

	private XmdfDictView mXmdfDictSearchView;

	/**
	 * True only during pressLineKey when it starts at the search flow top. In that window
	 * postXmdfDraw refreshes the dictionary list at once instead of posting a message.
	 */
	private boolean mIsSearchTopPressLine;

	/**
	 * When true, bookOpen and SetFontWindowRect derive the font info's column-center-spread
	 * setting from window orientation; when false they force it off.
	 */
	private boolean mIsEnableAutoSetColumnCenterSpread;

	/**
	 * Copy of the font info's column-center-spread value, taken only when the font flags contain
	 * bit 0x800000; read back by isSetCoreColumnCenterSpread.
	 */
	private boolean mIsSetColumnCenterSpread;

	/**
	 * Holds a copy of the pointer only while releasePointer runs; null at all other times.
	 */
	private Point mPoint;

	/**
	 * Set by the dictionary listener's startSearch. getSearchResult hands out results only after a
	 * start that succeeded.
	 */
	private boolean mIsEnableGetSearchResult;

	/**
	 * Created by the first dictionary search and reused afterwards; later searches change only its
	 * word.
	 */
	private SearchResultInfo mSearchResultInfo;

	public static final int PAGE_MOVE_AMOUNT = 16;

	public final static byte STATE_AREA_COPY_NOT_START = 0;
	public final static byte STATE_AREA_COPY_START = 1;
	public final static byte STATE_AREA_COPY_END = 2;
	public static final byte STATE_SELECT_DISPLAY_YES = 3;
	public static final byte STATE_SELECT_DISPLAY_NO = 4;
	public static final byte STATE_SEARCH_RESULT = 5;

	public static final int MARK_PERMIT_TYPE_NONE = 0;
	public static final int MARK_PERMIT_TYPE_MASKON = 1;
	public static final int MARK_PERMIT_TYPE_UNLIMITED = 2;
	public static final int MAX_SEARCH_LENGTH = 255;

	/**
	 * Return values of getLayoutSizeCheck.
	 */
	public static final int CHECK_RECT_AGREEMENT = 0;
	public static final int CHECK_RECT_PORTRAIT = 1;
	public static final int CHECK_RECT_LANDSCAPE = 2;

	/**
	 * The no-argument Handler binds to the Looper of the calling thread, so construction must
	 * happen on a thread that has one. A null view throws NullPointerException. No core is built
	 * here: initializeXmdfCore or updateListener must run before bookOpen does anything.
	 */
	public XmdfUIBase(XmdfDrawView view, OnXmdfExceptionListener listener)
			throws NullPointerException {

		mUiBaseState = UI_STATE_IDLE;
		mSearchBodyInfo = new SearchBodyInfo();
		mIsSearchTopPressLine = false;
		mIsEnableAutoSetColumnCenterSpread = false;
		mIsSetColumnCenterSpread = false;
		// Runs on the constructing thread. A restart message continues a divided body search; an
		// update message refreshes the dictionary list with fresh display info.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_ID_SEARCH_BODY_RESTART:
					searchBodyRestart();
					break;
				case MSG_ID_UPDATE_DICT_SEARCH_LIST:
					updateDictSearchListView(true);
					break;
				}
			}
		};

		if (view == null) {
			throw new NullPointerException();
		}

		mXmdfSurface = view;
		mOnXmdfExceptionListener = listener;

		initializeApp();
	}

	/**
	 * Does nothing before the core exists. Orientation is applied to the font info before the flag
	 * check, so with auto mode on, a landscape rect and bit 0x800000 set, mIsSetColumnCenterSpread
	 * becomes true.
	 */
	public void SetFontWindowRect(FontInfo info, Rect windowRect) {

		if (mBookView == null) {
			return;
		}

		if (mXmdfDictSearchView != null) {
			mXmdfDictSearchView.setWindowRect(windowRect);
		}

		setColumnCenterSpreadWithWindowRect(info, windowRect);
		if ((info != null)
				&& ((info.getFlag() & 0x800000L) == 0x800000L)) {
			mIsSetColumnCenterSpread = info.getColumnCenterSpread();
		}
		mBookView.SetFontWindowRect(info, windowRect);
	}

	/**
	 * Closes only an open book. Otherwise it returns the bookmark kept from the previous close or
	 * open, which may be null. A close also drops the shared image cache instance.
	 */
	public BookMark bookClose() {
		if (mBookView != null && getBookViewStatus() != XmdfViewer.STATUS_NOT_OPEN) {
			mBookMark = mBookView.close();
			// キャッシュ画像クリア
			XmdfImageCache cache = XmdfImageCache.getInstance();
			cache.deleteInstance();
		}
		return mBookMark;
	}

	/**
	 * Does nothing unless initializeXmdfCore has created both the core and the renderer. Nothing
	 * is saved for resume until open returns.
	 */
	public void bookOpen(String contentsPath, String password,
			String rootFileName, BookMark bookmark, FontInfo fontInfo,
			Rect windowRect, int openKind, int binding)
			throws IllegalArgumentException, IllegalStateException,
			SecurityException, RuntimeException, XmdfException {

		if (mBookView != null && mXmdfSurfaceView != null) {
			Canvas canvas = mXmdfSurfaceView.getForwardCanvas(true, windowRect);
			// A null rect means the whole forward canvas; for example, a 1080x1920 canvas gives
			// Rect(0, 0, 1080, 1920). This substituted rect is the one stored in mXmdfRect.
			if (windowRect == null) {
				windowRect = new Rect(0, 0, canvas.getWidth(),
						canvas.getHeight());
			}

			if (fontInfo != null) {
				mXmdfSurfaceView.setDrawBlockSetting(fontInfo.getBoldFlag(),
						fontInfo.getFontName(), fontInfo.getForegroundColor());
				// A size of 0 is replaced by the device default from FontInfoManager. The caller's
				// FontInfo is changed in place and saved for resume, so a later reopen keeps the
				// filled-in value.
				if (fontInfo.getBaseFontSize() == 0) {
					// 初回ｵｰﾌﾟﾝ
					final int defFontSize = FontInfoManager
							.getDefaultBaseFontSize(mXmdfSurface.getContext());
					fontInfo.setBaseFontSize(defFontSize);
				}
				if (fontInfo.getDispFlowTitleFontSize() == 0) {
					// 初回ｵｰﾌﾟﾝ
					final int defFontSize = FontInfoManager
							.getDefaultFlowTitleFontSize(mXmdfSurface
									.getContext());
					fontInfo.setDispFlowTitleFontSize(defFontSize);
				}
			}
			BookOpenInfo bookOpenInfo = new BookOpenInfo();
			bookOpenInfo.setBookFileName(contentsPath);
			bookOpenInfo.setPassword(password);
			bookOpenInfo.setBookmark(bookmark);
			bookOpenInfo.setFontInfo(fontInfo);
			bookOpenInfo.setDrawOutput(canvas);
			bookOpenInfo.setWindowRect(windowRect);
			bookOpenInfo.setRootFileName(rootFileName);
			bookOpenInfo.setOpenKind(openKind);
			bookOpenInfo.setBinding(binding);
			int minDefFontSize = FontInfoManager
					.getDefaultFontSizeMin(mXmdfSurface.getContext());
			bookOpenInfo.setMinDefaultFontSize(minDefFontSize);
			int maxDefFontSize = FontInfoManager
					.getDefaultFontSizeMax(mXmdfSurface.getContext());
			bookOpenInfo.setMaxDefaultFontSize(maxDefFontSize);
			// Adds the display dpi, the column character range and the thread interval on top of
			// the fields set above.
			setBookOpenInfo(bookOpenInfo);
			if (mXmdfDictSearchView != null) {
				mXmdfDictSearchView.setWindowRect(windowRect);
			}
			setColumnCenterSpreadWithWindowRect(fontInfo, windowRect);
			if ((fontInfo != null)
					&& ((fontInfo.getFlag() & 0x800000L) == 0x800000L)) {
				mIsSetColumnCenterSpread = fontInfo.getColumnCenterSpread();
			}
			// The core receives two dpi values: the one setBookOpenInfo took from
			// DeviceDisplayUtil, and the rounded static estimate from getDpi.
			mBookView.open(bookOpenInfo, Math
					.round(getDpi(mXmdfSurface.getContext())));

			// Reached only if open did not throw; a failed open leaves the previous book's
			// parameters in place for resumeBookView.
			mRootFileName = rootFileName;
			mOpenContentsPath = contentsPath;
			mOpenPassword = password;
			mBookMark = bookmark;
			mOpenType = openKind;
			mFontInfo = fontInfo;
			mXmdfRect = windowRect;
			mBinding = binding;
			mBigImgCurrentRate = XMDF_BIGIMG_DRAWRATE_DEFAULT;
		}
	}

	/**
	 * Negative coordinates are clamped to 0 in the caller's Point itself; for example, (-5, 40)
	 * becomes (0, 40).
	 */
	public void changeSelectRange(Point point, int type) {
		if (mBookView == null)
			return;
		if (point == null)
			return;
		if (point.x < 0)
			point.x = 0;
		if (point.y < 0)
			point.y = 0;
		mBookView.getPoinerController().changeSelectRange(point, type);
	}

	/**
	 * Leaves character selection or an active body search, but not a search-result list.
	 */
	public void clearSearchAndSelectMode() {
		clearSearchAndSelectMode(true, false);
	}

	public void clearSearchBody() {
		if ((mBookView != null)
				&& (getBookViewStatus() == XmdfViewer.STATUS_SEARCH_BODY)) {
			getKeyController().pressClearKey();
			clearSearchDivParam();
		}
	}

	/**
	 * Also leaves a search-result list.
	 */
	public void clearSearchBodyAndResultAndSelectMode() {
		clearSearchAndSelectMode(true, true);
	}

	public void clearSearchResultMode() {
		if (isSearchFlowResult()) {
			getKeyController().pressClearKey();
		}
	}

	/**
	 * Only character selection triggers the clear key.
	 */
	public void clearSelectMode() {
		clearSearchAndSelectMode(false, false);
	}

	public void clearZoomRate() {
		mBigImgCurrentRate = XMDF_BIGIMG_DRAWRATE_DEFAULT;
	}

	/**
	 * Closes the book and drops the core, but keeps the open parameters and the bookmark returned
	 * by close so that resumeBookView can rebuild and reopen. The renderer and decoder references
	 * stay set, so the next initializeXmdfCore reuses them instead of creating new ones.
	 */
	public BookMark destroyAll() {
		if (mBookView == null) {
			return mBookMark;
		}
		mBookMark = bookClose();
		mBookView.destroy();
		mBookView = null;
		mXmdfSurfaceView.releaseBitmap();
		mXmdfImageDecoder.destroy();
		return mBookMark;
	}

	/**
	 * Fill Background canvas with color
	 * 
	 * @param color
	 */
	public void drawFillBackCanvas(int color) {
		// Does nothing before the renderer exists or when it has no back canvas.
		if (mXmdfSurfaceView != null) {
			Canvas setCanvas = mXmdfSurfaceView.getBackCanvas();
			if (setCanvas != null) {

				mXmdfSurfaceView.drawFillRectXY2(0, 0, setCanvas.getHeight(),
						setCanvas.getWidth(), color, setCanvas);

			}
		}
	}

	/**
	 * Fill Forward canvas with color
	 * 
	 * @param color
	 */
	public void drawFillForwardCanvas(int color) {
		if (mXmdfSurfaceView != null) {
			Canvas setCanvas = mXmdfSurfaceView.getForwardCanvas();
			if (setCanvas != null) {

				mXmdfSurfaceView.drawFillRectXY2(0, 0, setCanvas.getHeight(),
						setCanvas.getWidth(), color, setCanvas);

			}
		}
	}

	/**
	 * Draw Forward Canvas
	 */
	public void drawForwardCanvas() {
		if (mXmdfSurfaceView != null) {
			mXmdfSurfaceView.drawForwardBitmap();
		}
	}

	/**
	 * -1 when there is no core.
	 */
	public int getActiveContentsInfo() {
		if (mBookView == null) {
			return -1;
		}
		getBookViewStatus();
		return mBookView.getActiveContentsInfo();
	}

	/**
	 * Has no null check, so the core must already exist.
	 */
	public int getActiveStatus() {
		return mBookView.getActiveStatus();
	}

	public int getAllBlock(String targetFile, String rootFileName)
			throws XmdfException {
		if (mBookView != null) {
			return mBookView.getAllBlock(targetFile, rootFileName);
		}

		return 0;
	}

	public int getAllCellCount() {
		if (mBookView == null) {
			return -1;
		}
		return mBookView.getAllCellCount();
	}

	public Bitmap getBackBitmap() {
		return mXmdfSurfaceView.getBitmap(mXmdfSurfaceView.getBackCanvas());
	}

	/**
	 * Get current zoom rate
	 * 
	 * @return zoom rate
	 */
	public int getBigImgCurrentRate() {
		int currentRate = mBigImgCurrentRate;
		ZoomInfo zoomInfo = null;
		if (isDisplayType(128)) {
			try {
				zoomInfo = mBookView.getZoomInfo();

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (zoomInfo != null) {
				currentRate = zoomInfo.getZoomRateNumerator();
			}
		}

		return currentRate;
	}

	/**
	 * Toggle zoom rate
	 * 
	 * @param touchCode
	 *            touch code
	 * 
	 * @return zoom info<br>
	 */
	public ZoomInfo getBigImgToggleZoomRate(int touchCode) {
		if (mBookView == null) {
			return null;
		}
		return mBookView.getToggleZoomInfo(touchCode);
	}

	public BookConfig getBookConfig() {
		if (mBookView == null) {
			return null;
		}
		return mBookView.getBookConfig();
	}

	public BookMark getBookMark() {
		if (mBookView == null) {
			return null;
		}
		return mBookView.getBookMark();
	}

	/**
	 * -1 when there is no core; callers compare the result with XmdfViewer status constants.
	 */
	public int getBookViewStatus() {
		if (mBookView == null) {
			return -1;
		}
		return mBookView.getStatus();
	}

	/**
	 * Bit field from the indicator listener, which exists only after initializeXmdfCore. Bits
	 * tested in this class are 1 and 2 (book top and end), 4 and 8 (look-ahead), and the masks
	 * 0x15 and 0x2a (flow top and end).
	 */
	public int getBorderStatus() {
		return mIndicatorListener.getBorderStatus();
	}

	/**
	 * Applies only to body, word and big-image contents. True when bit 8 of the border status is
	 * clear. Otherwise true only if a next-line turn is allowed and the next flow kind is 1 or 32.
	 * For example, border 0x08, turn allowed and flow kind 32 give true, while flow kind 2 gives
	 * false.
	 */
	public boolean getCanNextLookAhead() {
		boolean canLookAhead = false;
		final int type = getContentsType();
		if (type == CONTENTS_TYPE_BODY || type == CONTENTS_TYPE_WORD
				|| type == CONTENTS_TYPE_BIGIMAGE) {
			if ((getBorderStatus() & 8) == 0) {
				canLookAhead = true;
			} else if (isEnableTurnNextLine()
					&& (mIndicatorListener.getNextFlowKind() == 1 || mIndicatorListener
							.getNextFlowKind() == 32)) {
				canLookAhead = true;
			}
		}
		return canLookAhead;
	}

	/**
	 * Mirror of getCanNextLookAhead using border bit 4, the previous-line turn and the previous
	 * flow kind.
	 */
	public boolean getCanPrevLookAhead() {
		boolean canLookAhead = false;
		final int type = getContentsType();
		if (type == CONTENTS_TYPE_BODY || type == CONTENTS_TYPE_WORD
				|| type == CONTENTS_TYPE_BIGIMAGE) {
			if ((getBorderStatus() & 4) == 0) {
				canLookAhead = true;
			} else if (isEnableTurnPrevLine()
					&& (mIndicatorListener.getPrevFlowKind() == 1 || mIndicatorListener
							.getPrevFlowKind() == 32)) {
				canLookAhead = true;
			}
		}
		return canLookAhead;
	}

	public ComicController getComicController() {
		if (mBookView == null) {
			return null;
		}
		return mBookView.getComicController();
	}

	/**
	 * A path that matches the last lookup is served from the cache; the filename is not part of
	 * the key. On a miss with no core it returns null and leaves the cache as it was.
	 */
	public ContentInfo getContentInfo(final String path, final String filename)
			throws XmdfException {
		if (mContentInfo == null || mContentInfoFileName == null
				|| !mContentInfoFileName.equals(path)) {

			if (mBookView == null) {
				return null;
			}
			mContentInfo = mBookView.getContentInfo(path, filename);
			mContentInfoFileName = path;
		}

		return mContentInfo;
	}

	public int getContentTypeInfo(final String targetFile,
			final String rootFileName) throws XmdfException {
		if (mBookView != null) {
			return mBookView.getContentType(targetFile, rootFileName);
		}

		return 0;
	}

	/**
	 * Answers only while the book is in the opened status. Bits are tested in the order 0x80, 1,
	 * 2, 0x20, 4, so 0x81 yields BIGIMAGE and 0x22 yields SEARCH. A value with none of these bits,
	 * such as 8 alone, yields NONE.
	 */
	public byte getContentsType() {
		if (mBookView != null
				&& mBookView.getStatus() == XmdfViewer.STATUS_OPENED) {
			int type = mBookView.getActiveContentsInfo();
			if ((type & 0x80) == 0x80) {
				return CONTENTS_TYPE_BIGIMAGE;
			} else if ((type & 1) == 1) {
				return CONTENTS_TYPE_BODY;
			} else if ((type & 2) == 2) {
				return CONTENTS_TYPE_SEARCH;
			} else if ((type & 0x20) == 0x20) {
				return CONTENTS_TYPE_WORD;
			} else if ((type & 4) == 4) {
				return CONTENTS_TYPE_COMIC;
			}
		}
		return CONTENTS_TYPE_NONE;
	}

	public int getCurrentBgColor() {
		return mIndicatorListener.getCurrentBgColor();
	}

	public int getCurrentCellNumber() {
		if (mBookView == null) {
			return -1;
		}
		return mBookView.getCurrentCellNumber();
	}

	public int getCurrentPageExpress() {
		return mIndicatorListener.getCurrentPageExpress();
	}

	public String getCurrentPageLink() {
		return mIndicatorListener.getCurrentPageLink();
	}

	public int getCurrentPageLinkViewID() {
		return mIndicatorListener.getCurrentPageLinkViewID();
	}

	public int getCurrentRate() {
		if (mBookView == null) {
			return -1;
		}
		return mBookView.getCurrentRate();
	}

	public boolean getEnableMoveDown() {
		return mIndicatorListener.getEnableMoveDown();
	}

	public boolean getEnableMoveLeft() {
		return mIndicatorListener.getEnableMoveLeft();
	}

	public boolean getEnableMoveRight() {
		return mIndicatorListener.getEnableMoveRight();
	}

	public boolean getEnableMoveUp() {
		return mIndicatorListener.getEnableMoveUp();
	}

	public FontInfo getFontInfo() {
		if (mBookView == null) {
			return null;
		}
		return mBookView.getFontInfo();
	}

	/**
	 * True unless the search flow top is shown and the core returns display info; in that case the
	 * core's flag is returned.
	 */
	public boolean getIsDrawnSearchPageEnd() {

		SearchDisplayInfo displayInfo;
		if (isSearchFlowTop()) {
			displayInfo = getSearchDisplayInfo();
			if (displayInfo != null) {
				return displayInfo.getIsDrawnSearchPageEnd();
			}
		}
		return true;
	}

	public KeyController getKeyController() {
		if (mBookView == null) {
			return null;
		}
		return mBookView.getKeyController();
	}

	public Rect getLayoutInfoRect() {
		return mIndicatorListener.getLayoutInfoRect();
	}

	/**
	 * Check Whether there is a difference between screen format and window
	 * format
	 * 
	 * @param rect
	 *            Layout Rect Size
	 * @return 0:agreement, 1:Portrait, 2:LandScape
	 */
	public int getLayoutSizeCheck(Rect rect) {

		Rect layoutrect = null;
		if (mIndicatorListener != null) {
			layoutrect = mIndicatorListener.getLayoutInfoRect();
		}

		if (layoutrect == null) {
			return 0;
		}

		// Check Portrait (Longer side is Height)
		boolean currentportrait = false;
		boolean nextportrait = false;

		if (layoutrect.width() == layoutrect.height()) {
			// Difference is nothing in the square
			return 0;
		}
		if (rect == null) {
			// Unexistence target Rect
			return 0;
		}

		// check Portrait (Height > Width)
		if (rect.height() > rect.width()) {
			currentportrait = true;
		}

		// check Portrait (Height > Width)
		if (layoutrect.height() > layoutrect.width()) {
			nextportrait = true;
		}

		if (currentportrait == nextportrait) {
			return 0;
		} else if (nextportrait == true) {
			return 1;
		} else {
			return 2;
		}
	}

	public int getMarkColor() {
		if (mBookView != null) {
			return mBookView.getMarkColor();
		}
		return 0;
	}

	public XmdfMarkInfo getMarkInfoByXYPos(int x, int y) {
		if (mBookView != null) {
			return mBookView.getMarkInfoByXYPos(x, y);
		}
		return null;
	}

	/**
	 * 0 when the status is not-open; otherwise the answer comes from the indicator listener.
	 */
	public int getNextFlowKind() {
		if (getBookViewStatus() != XmdfViewer.STATUS_NOT_OPEN) {
			return mIndicatorListener.getNextFlowKind();
		}
		return 0;
	}

	public String getOpenContentsPath() {
		return mOpenContentsPath;
	}

	public String getOpenPassword() {
		return mOpenPassword;
	}

	public int getOpenType() {
		return mOpenType;
	}

	public PageController getPageController() {
		if (mBookView == null) {
			return null;
		}
		return mBookView.getPageController();
	}

	public int getPairPageExpress() {
		return mIndicatorListener.getPairPageExpress();
	}

	public String getPairPageLink() {
		return mIndicatorListener.getPairPageLink();
	}

	public int getPairPageLinkViewID() {
		return mIndicatorListener.getPairPageLinkViewID();
	}

	public PointerController getPointerController() {
		if (mBookView == null) {
			return null;
		}
		return mBookView.getPoinerController();
	}

	public int getPrevFlowKind() {
		if (getBookViewStatus() != XmdfViewer.STATUS_NOT_OPEN) {
			return mIndicatorListener.getPrevFlowKind();
		}
		return 0;
	}

	public Rect getRecommendRect(String targetFile, String rootFileName)
			throws XmdfException {
		if (mBookView != null) {
			return mBookView.getRecommendRect(targetFile, rootFileName);
		}
		return null;
	}

	/**
	 * Non-null only while releasePointer is running, so only code called back during the core's
	 * pointer release can see a position.
	 */
	public Point getReleasePointerPoint() {
		return mPoint;
	}

	/**
	 * Returns null for .zbk paths and when there is no core.
	 */
	public SimpleBookInfo getSimpleBookInfo(String targetFile) {

		if (mBookView != null && !checkZBKFile(targetFile)) {

			return mBookView.getSimpleBookInfo(targetFile);
		}
		return null;
	}

	public Context getSurfaceContext() {
		return mXmdfSurface.getContext();
	}

	public int getTopBlockNo() {
		if (mBookView != null) {
			return mBookView.getTopBlockNo();
		}
		return 0;
	}

	public Rect getWindowRect() {
		if (mBookView == null) {
			return null;
		}
		return mBookView.getWindowRect();
	}

	/**
	 * Initialize Application
	 */
	public void initializeApp() {

		// Called from the constructor, so the view gets the exception listener before any core
		// exists.
		mXmdfSurface.setXmdfExceptionListener(mOnXmdfExceptionListener);
	}

	/**
	 * Initialize XMDF Core System
	 */
	public void initializeXmdfCore() {
		// A new BookView is created on every call. The renderer, decoder, timer and indicator
		// listener are created only if absent, and each later core shares them. The three helpers
		// post through mHandler. updateListener then pushes the stored listeners and the media
		// output directory into the new core.
		mBookView = new BookView();
		if (mXmdfSurfaceView == null) {
			mXmdfSurfaceView = new XmdfDraw(mXmdfSurface, mHandler,
					mOnXmdfExceptionListener);
			// The renderer reports to the wrapping listener, which keeps the dictionary overlay in
			// step before forwarding to mXmdfDrawListener.
			mXmdfSurfaceView.setXMDFDrawListener(mXmdfDrawListenerWithUiBase);
		}
		if (mXmdfImageDecoder == null) {
			mXmdfImageDecoder = new XmdfImageDecoder(mHandler,
					mOnXmdfExceptionListener);
		}
		if (mXmdfTimer == null) {
			mXmdfTimer = new XmdfTimer(mHandler, mOnXmdfExceptionListener);
		}
		if (mIndicatorListener == null) {
			mIndicatorListener = new IndicatorListenerImpl();
		}

		mBookView.setDrawClass(mXmdfSurfaceView);
		mBookView.setXmdfImageDecoder(mXmdfImageDecoder);
		mBookView.setXmdfTimer(mXmdfTimer);
		updateListener();

	}

	/**
	 * True only at the search flow top, with a dictionary view set and at least one input region
	 * reported by the core.
	 */
	public boolean isActiveDictSearchListView() {
		if (mBookView == null || mXmdfDictSearchView == null
				|| !isSearchFlowTop()) {
			return false;
		}

		return getSearchDisplayInfo().getInputRegionNum() > 0;
	}

	public boolean isBackDrawing() {
		return mXmdfBackDrawing;
	}

	public boolean isBookEnd() {
		// Tests bit 2 of the border status; isBookTop below tests bit 1.
		if ((getBorderStatus() & 2) == 0) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isBookTop() {
		if ((getBorderStatus() & 1) == 0) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isCharSelectingEnd() {
		// Needs both the character-select status and the core's matching select sub-state.
		if (mBookView != null
				&& (getBookViewStatus() == XmdfViewer.STATUS_CHAR_SELECT)
				&& (mBookView.getSelectStatus() == BookView.XE_SELSTR_MODE_SELECTING_END)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isCharSelectingStart() {
		if (mBookView != null
				&& (getBookViewStatus() == XmdfViewer.STATUS_CHAR_SELECT)
				&& (mBookView.getSelectStatus() == BookView.XE_SELSTR_MODE_SELECTING_START)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isComicOnly() {
		if (mBookView == null) {
			return false;
		}
		mBookView.getStatus();
		// Tests bit 8 of the active contents info.
		if ((mBookView.getActiveContentsInfo() & 8) == 8) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isDisplayType(int type, int compare) {

		// Every bit of compare must be set in type: 0x83 against 0x02 gives true, and against 0x06
		// gives false.
		if ((type & compare) == compare) {
			return true;
		}

		return false;
	}

	public boolean isDisplayType(final int types) {
		if (mBookView == null) {
			return false;
		}

		mBookView.getStatus();
		final int activeType = mBookView.getActiveContentsInfo();
		return isDisplayType(activeType, types);
	}

	public boolean isEnableTurnNextLine() {
		if (getBookViewStatus() != XmdfViewer.STATUS_NOT_OPEN) {
			// The turn codes passed in these four methods are 2, 8, 1 and 4, in that order. Each
			// returns false when the status is not-open.
			return mIndicatorListener.getIsEnableTurnPage(2);
		}
		return false;
	}

	public boolean isEnableTurnNextPage() {
		if (getBookViewStatus() != XmdfViewer.STATUS_NOT_OPEN) {
			return mIndicatorListener.getIsEnableTurnPage(8);
		}
		return false;
	}

	public boolean isEnableTurnPrevLine() {
		if (getBookViewStatus() != XmdfViewer.STATUS_NOT_OPEN) {
			return mIndicatorListener.getIsEnableTurnPage(1);
		}
		return false;
	}

	public boolean isEnableTurnPrevPage() {
		if (getBookViewStatus() != XmdfViewer.STATUS_NOT_OPEN) {
			return mIndicatorListener.getIsEnableTurnPage(4);
		}
		return false;
	}

	public boolean isFlowEnd() {
		// Mask 0x2a covers bits 2, 8 and 0x20, so the book-end bit also counts as flow end. Mask
		// 0x15 in isFlowTop covers bits 1, 4 and 0x10 in the same way.
		if ((getBorderStatus() & 0x2a) == 0) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isFlowTop() {
		if ((getBorderStatus() & 0x15) == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * False without a core, when disabled by setEnableFontSizeChange, for comic contents, or
	 * outside the opened status; in the remaining case the book config decides.
	 */
	public boolean isFontSizeChangable() {
		if (mBookView == null) {
			return false;
		}
		if (!mIsEnableFontSizeChange) {
			return false;
		}
		if (getContentsType() == CONTENTS_TYPE_COMIC)
			return false;
		if ((getBookViewStatus()) != XmdfViewer.STATUS_OPENED) {
			return false;
		}
		final BookConfig bookConfig = getBookConfig();
		return bookConfig.fontSizeAvailable;
	}

	public boolean isSearchFlowResult() {
		// Both this and isSearchFlowTop need bit 2 of the active contents. This one needs the
		// search-result status; isSearchFlowTop needs the opened status.
		if (mBookView == null
				|| !isDisplayType(2)
				|| getBookViewStatus() != XmdfViewer.STATUS_SEARCH_RESULT) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isSearchFlowTop() {
		if (mBookView == null
				|| !isDisplayType(2)
				|| getBookViewStatus() != XmdfViewer.STATUS_OPENED) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isSearchMode() {
		if (mBookView == null
				|| getBookViewStatus() != XmdfViewer.STATUS_SEARCH_BODY) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isSearching() {
		return mUiBaseState == UI_STATE_SEARCHING;
	}

	public boolean isSetCoreColumnCenterSpread() {
		return mIsSetColumnCenterSpread;
	}

	public void jumpToBookMark(BookMark bookmark) {
		if (mBookView != null) {
			// Drawing is turned off during the jump and then restored to its earlier value. If a
			// draw during the jump queued a dictionary refresh, the refresh runs here, inside the
			// call, rather than later from the queue.
			boolean orgFlg = mXmdfSurface.isEnableDraw();
			mXmdfSurface.setIsEnableDraw(false);
			getPageController().jumpToBookMark(bookmark);
			if (mHandler.hasMessages(MSG_ID_UPDATE_DICT_SEARCH_LIST)) {
				// update Search body hit area while updating handler message.
				updateDictSearchListView(true);
			}
			mXmdfSurface.setIsEnableDraw(orgFlg);
		}
	}

	public void jumpToTop() {
		if (mBookView != null) {
			getPageController().jumpToTop();
		}
	}

	public void markClear(XmdfMarkInfo markInfo) {
		if (mBookView != null) {
			mBookView.markClear(markInfo);
		}
	}

	public void markJump(XmdfMarkInfo markInfo) {
		if (mBookView != null) {
			mBookView.markJump(markInfo);
		}
	}

	/**
	 * メニュー終了時、一時停止中であれば再開する
	 */
	public void onOptionsMenuClosed() {
		// Resumes only a paused core, and not while the book-info or index status is shown; those
		// stay paused.
		if (mBookView == null) {
			return;
		}
		int bookViewStatus = getBookViewStatus();
		boolean currentPause = mBookView.pauseCheck();
		if (currentPause) {
			if ((bookViewStatus != XmdfViewer.STATUS_BOOKINFO)
					&& (bookViewStatus != XmdfViewer.STATUS_INDEX)) {
				mBookView.resume();
			}
		}
	}

	/**
	 * メニュー表示前に一時停止する
	 * 
	 * @return : true (メニュー表示へ)<br>
	 *         false (メニュー表示せず)
	 */
	public boolean onPrepareOptionsMenu() {
		if (mBookView == null) {
			// not exist bookview
			return false;
		}
		// Refuses the menu while the core reports any nonzero active status; otherwise it pauses
		// the core if needed and allows the menu.
		int status = mBookView.getActiveStatus();
		if (status != 0) {
			return false;
		}
		boolean currentPause = mBookView.pauseCheck();
		if (!currentPause) {
			mBookView.pause();
		}
		return true;
	}

	public void openBookInfo() {
		if (mBookView == null) {
			return;
		}
		// Uses the full current size of the view as the display rect; openTableOfContents does the
		// same.
		mBookView.openBookInfo(new Rect(0, 0, mXmdfSurface.getWidth(),
				mXmdfSurface.getHeight()));
	}

	public void openContextMenu() {
		if (mXmdfSurface != null) {
			mXmdfSurface.performLongClick();
		}
	}

	public void openTableOfContents() {
		if (mBookView == null) {
			return;
		}
		mBookView.openTableOfContents(new Rect(0, 0, mXmdfSurface.getWidth(),
				mXmdfSurface.getHeight()));
	}

	public void pauseBookView() {
		if (mBookView == null) {
			return;
		}
		boolean currentPause = mBookView.pauseCheck();
		if (!currentPause) {
			mBookView.pause();
		}
	}

	public boolean pressLineKey(boolean isLineDown, boolean isPageTop,
			boolean isPageEnd) {
		if (mBookView == null) {
			return false;
		}
		boolean lineKey;

		// Any postXmdfDraw that arrives while the key is handled sees this flag and refreshes the
		// dictionary list at once; the flag is cleared before returning.
		mIsSearchTopPressLine = isSearchFlowTop();
		if (isLineDown) {
			lineKey = mBookView.getKeyController().pressLineDownKey(isPageTop,
					isPageEnd);
		} else {
			lineKey = mBookView.getKeyController().pressLineUpKey(isPageTop,
					isPageEnd);
		}
		mIsSearchTopPressLine = false;
		return lineKey;
	}

	public void redraw() {
		if (mBookView != null) {
			mBookView.redraw();
		}
	}

	public void releaseMemory() {

		// Detaches the listeners while mXmdfSurface is still set. It then releases renderer and
		// decoder memory and drops every reference, including the saved open parameters, so
		// resumeBookView can no longer reopen the book.
		if (mHandler != null) {
			setOnTouchListener(null);
			setVibrationListener(null);
			setBackLightListener(null);
			setKeyControllerListener(null);
			setOnSizeChangedListener(null);
			setMediaControlCommandListener(null);
			setScrollUpdateListener(null);
			setOnKeyListener(null);
		}

		if (mXmdfImageDecoder != null) {
			mXmdfImageDecoder.releaseMemory();
		}
		mXmdfImageDecoder = null;

		if (mXmdfSurfaceView != null) {
			mXmdfSurfaceView.releaseMemory();
		}

		mXmdfSurfaceView = null;

		if (mXmdfSurface != null) {
			mXmdfSurface.releaseAll();
		}

		mXmdfSurface = null;
		mBookView = null;

		// Runs before mHandler is cleared, because after that the queued restart and refresh
		// messages could no longer be removed.
		if (mHandler != null) {
			mHandler.removeMessages(MSG_ID_SEARCH_BODY_RESTART);
			mHandler.removeMessages(MSG_ID_UPDATE_DICT_SEARCH_LIST);
		}

		mHandler = null;
		mIndicatorListener = null;
		mXmdfTimer = null;
		mVibrator = null;
		mMediaListener = null;
		mBackLightListener = null;

		mOnXmdfExceptionListener = null;
		mScrollUpdateListener = null;
		mKeyControlListener = null;
		mOutPutMediaFileDir = null;
		mOpenContentsPath = null;
		mOpenPassword = null;
		mBookMark = null;
		mFontInfo = null;
		mRootFileName = null;
		mBinding = 0;
		mXmdfRect = null;
		mContentInfo = null;
	}

	/**
	 * Clamps negative coordinates in the caller's Point and exposes a copy through
	 * getReleasePointerPoint for the duration of the core call. Drawing is off during the release,
	 * and a queued dictionary refresh is done inline, as in jumpToBookMark.
	 */
	public void releasePointer(Point point) {
		if (mBookView == null) {
			return;
		}
		if (point == null) {
			return;
		}
		if (point.x < 0)
			point.x = 0;
		if (point.y < 0)
			point.y = 0;
		mPoint = new Point(point);
		final boolean orgFlg = mXmdfSurface.isEnableDraw();
		mXmdfSurface.setIsEnableDraw(false);
		mBookView.getPoinerController().releasePointer(point);
		if (mHandler.hasMessages(MSG_ID_UPDATE_DICT_SEARCH_LIST)) {
			// update Search body hit area while updating handler message.
			updateDictSearchListView(true);
		}
		mXmdfSurface.setIsEnableDraw(orgFlg);
		mPoint = null;
	}

	/**
	 * 画像を表示させる際のキャンバスサイズの再取得
	 * 
	 * @see jp.co.welrirel.android.xmdf.depend.XmdfDraw#reloadCanvasSize()
	 */
	public void reloadCanvasSize() {
		if (mXmdfSurfaceView != null) {
			mXmdfSurfaceView.reloadCanvasSize();
		}
	}

	public void resumeBookView() throws IllegalArgumentException,
			IllegalStateException, SecurityException, RuntimeException,
			XmdfException {
		// With no core, rebuilds it and reopens the last book with the saved parameters, including
		// the bookmark captured by destroyAll; if no book was ever opened, only the core is built.
		// With a core, it resumes it only when it is paused.
		if (mBookView == null) {
			initializeXmdfCore();

			if (mOpenContentsPath != null) {
				bookOpen(mOpenContentsPath, mOpenPassword, mRootFileName,
						mBookMark, mFontInfo, mXmdfRect, mOpenType, mBinding);

			}
		} else {
			boolean currentPause = mBookView.pauseCheck();
			if (currentPause) {
				mBookView.resume();
			}
		}
	}

	/**
	 * Single synchronous step: it is not a restart and nothing is queued, so a divided search
	 * reported as SEARCHING returns false, just like a miss.
	 */
	public boolean searchBodyNextPrev(String searchString, boolean isNext,
			boolean isRuby) {
		if (mBookView != null) {
			int result = searchBodyNextPrev(searchString, isNext, isRuby, false);
			if (result == SEARCH_BODY_RESULT_HIT) {
				return true;
			}
		}
		return false;
	}

	public int searchBodyNextPrevWithDiv(String searchString, boolean isNext,
			boolean isRuby, SearchBodyListener listener) {
		return searchBodyNextPrevWithDiv(searchString, isNext,
				isRuby ? SEARCHBODY_RUBY : SEARCHBODY_DEFAULT, listener);
	}

	/**
	 * Set the Central Spread of core from Window.
	 * 
	 * @param info
	 *            font info
	 * @param rect
	 *            window rect
	 */
	private void setColumnCenterSpreadWithWindowRect(FontInfo info, Rect rect) {
		// For example, with auto mode on, a 1920x1080 rect sets true, while 1080x1920 or a square
		// sets false. With auto mode off or a null rect, a non-null info is forced to false.
		if (!mIsEnableAutoSetColumnCenterSpread || info == null || rect == null) {
			if (info != null) {
				info.setColumnCenterSpread(false);
			}
			return;
		}
		if (rect.width() > rect.height()) {
			info.setColumnCenterSpread(true);
		} else {
			info.setColumnCenterSpread(false);
		}
	}

	public void setArchiveHeap(long dictHeap, String zbkPath) {
		if (mBookView != null) {
			mBookView.setArchiveHeap(dictHeap, zbkPath);
		}
	}

	/**
	 * Switches core output to the back canvas once; repeated calls while back-drawing do nothing,
	 * and calls before a book is open are ignored.
	 */
	public void setBackCanvas() {
		if (mBookView == null) {
			return;
		}
		if (mBookView.getStatus() == XmdfViewer.STATUS_NOT_OPEN) {
			return;
		}
		if (mXmdfBackDrawing == false) {
			mBookView.setOutputImage(mXmdfSurfaceView.getBackCanvas());
			mXmdfBackDrawing = true;
		}
	}

	public void setBackLightListener(BackLightRequestListener listener) {
		mBackLightListener = listener;
	}

	public void setBookOpenInfo(BookOpenInfo info) {

		// Sets the x dpi from DeviceDisplayUtil, rounded, a column range of 24 to 49 characters
		// and a thread interval of 33 on the given info.
		info.setDpi(Math.round(DeviceDisplayUtil.getDisplayXdpi(mXmdfSurface
				.getContext())));

		info.setColumnMinChar(24);
		info.setColumnMaxChar(49);

		info.setThreadInterval(33);
	}

	public void setCompleteListener(CompleteListener listener) {
		// Needs an existing core. While images are decoding, completion waits for the decoder's
		// end callback; otherwise the listener runs at once on this thread.
		if (getActiveStatus() == XmdfViewer.ACTIVE_STATUS_IMAGE_DECODING) {
			mXmdfImageDecoder
					.setOnDecodeEndListener(getOnDecodeEndListener(listener));
		} else {
			if (listener != null) {
				listener.fullComplete();
			}
		}
	}

	public void setDrawBlockLayout(boolean useBlockLayout) {
		if (mXmdfSurfaceView != null) {
			mXmdfSurfaceView.setBlockLayout(useBlockLayout);
		}
	}

	public void setEnableFontSizeChange(boolean enable) {
		mIsEnableFontSizeChange = enable;
	}

	/**
	 * Same pattern as jumpToBookMark. In addition, the column-center-spread copy is refreshed when
	 * the font flags contain bit 0x800000.
	 */
	public void setFontInfo(FontInfo fontInfo) {
		if (mBookView == null) {
			return;
		}
		final boolean orgFlg = mXmdfSurface.isEnableDraw();
		mXmdfSurface.setIsEnableDraw(false);
		if ((fontInfo != null)
				&& ((fontInfo.getFlag() & 0x800000L) == 0x800000L)) {
			mIsSetColumnCenterSpread = fontInfo.getColumnCenterSpread();
		}
		mBookView.setFontInfo(fontInfo);
		if (mHandler.hasMessages(MSG_ID_UPDATE_DICT_SEARCH_LIST)) {
			// update Search body hit area while updating handler message.
			updateDictSearchListView(true);
		}

		mXmdfSurface.setIsEnableDraw(orgFlg);
	}

	/**
	 * Returns true only when it actually switches output back from the back canvas, so the caller
	 * can tell whether back-drawing was in effect.
	 */
	public boolean setForwardCanvas() {
		if (mBookView == null) {
			return false;
		}
		if (mBookView.getStatus() == XmdfViewer.STATUS_NOT_OPEN) {
			return false;
		}
		if (mXmdfBackDrawing == true) {
			mBookView.setOutputImage(mXmdfSurfaceView.getForwardCanvas());
			mXmdfBackDrawing = false;
			return true;
		}
		return false;
	}

	/**
	 * Set whether select the automatic setting of the Central Spread from the
	 * window size.
	 * 
	 * @param enable
	 *            true : auto is on. false : auto is off.
	 */
	public void setIsEnableAutoSetColumnCenterSpread(boolean enable) {
		mIsEnableAutoSetColumnCenterSpread = enable;
	}

	public void setKeyControllerListener(KeyControlListener listener) {
		mKeyControlListener = listener;
	}

	public void setMarkColor(int color) {
		if (mBookView != null) {
			mBookView.setMarkColor(color);
		}
	}

	public void setMarker(String markerType) {
		if (mBookView != null) {
			mBookView.setMarker(markerType);
		}
	}

	public void setMediaControlCommandListener(MediaControlCommandListener l) {
		mMediaListener = l;
	}

	public void setOnKeyListener(View.OnKeyListener listener) {
		if (mXmdfSurface != null) {
			this.mXmdfSurface.setOnKeyListener(listener);
		}

	}

	public void setOnSizeChangedListener(XmdfSurface.OnXMDFSurfaceListener listener) {
		mXmdfSurface.setOnSizeChangedListener(listener);
	}

	public void setOnTouchListener(View.OnTouchListener listener) {
		if (mXmdfSurface != null) {
			this.mXmdfSurface.setOnTouchListener(listener);
		}
	}

	public void setOutPutMediaFileDir(String dirPath) {
		mOutPutMediaFileDir = dirPath;
	}

	public void setScrollUpdateListener(ScrollUpdateListener listener) {
		mScrollUpdateListener = listener;
	}

	/**
	 * The indicator listener must exist, that is, initializeXmdfCore must have run.
	 */
	public void setUpdateIndicatorListener(FinishListener listener) {
		mIndicatorListener.setUpdateIndicatorListener(listener);
	}

	public XmdfMarkInfo setUserMark(XmdfMarkInfo markInfo) {
		if (mBookView != null) {
			return mBookView.setUserMark(markInfo);
		}
		return null;
	}

	public void setVibrationListener(VibrationRequestListener l) {
		mVibrator = l;
	}

	/**
	 * Unlike SetFontWindowRect, this leaves the column-center-spread settings alone.
	 */
	public void setWindowRect(Rect windowRect) {
		if ((mBookView == null)) {
			return;
		}
		if (mXmdfDictSearchView != null) {
			mXmdfDictSearchView.setWindowRect(windowRect);
		}
		mBookView.setWindowRect(windowRect);
	}

	public void setXMDFDrawListener(XmdfDraw.XMDFDrawListener listener) {
		mXmdfDrawListener = listener;
	}

	/**
	 * The argument must not be null. It gets this object's request listener and is refreshed at
	 * once with the current search display info.
	 */
	public void setXmdfDictSearchView(XmdfDictView xmdfDictSearchView) {
		mXmdfDictSearchView = xmdfDictSearchView;
		mXmdfDictSearchView
				.setDictSearchRequestListener(mDictSearchRequestListener);
		// update Search body hit area.
		updateDictSearchListView(true);
	}

	/**
	 * Zoom setting
	 * 
	 * @param rate
	 *            final zoom rate
	 * @param point
	 *            center coordinate
	 * @param fit
	 *            fit to screen
	 */
	public void setZoomRate(int rate, PointF point, boolean fit) {
		// Draw control on and original image off; setZoomRateWithOrgImg also turns fit off and the
		// original image on.
		setZoomRate(rate, point, fit, true, false);
	}

	public void setZoomRateWithOrgImg(int rate, PointF point) {
		setZoomRate(rate, point, false, true, true);
	}

	public void startSearchBody() {
		if (mBookView != null) {
			mBookView.startSearchBody();
		}
	}

	public void startSelectMode(int x, int y) {
		if (mBookView == null) {
			return;
		}
		mBookView.startSelectMode(x, y);
	}

	/**
	 * Setter values reach the core only here, so call this again after changing a listener while a
	 * core exists. If the core is missing it is built first, and initializeXmdfCore calls back
	 * into this method once mBookView is set.
	 */
	public void updateListener() {
		if (mBookView == null) {
			initializeXmdfCore();
		}

		mBookView.setImageUpdateListener(mXmdfSurfaceView);
		mBookView.setScrollUpdateListener(mScrollUpdateListener);
		mBookView.setMediaControlCommandListener(mMediaListener);
		mBookView.setKeyControlListener(mKeyControlListener);
		mBookView.setVibrationRequestListener(mVibrator);
		mBookView.setBackLightRequestListener(mBackLightListener);
		mBookView.setIndicatorEventListener(mIndicatorListener);

		mBookView.setActiveObject(mOutPutMediaFileDir);
	}

	/**
	 * Search Restart within the content.
	 * 
	 * @return search result
	 */
	private int searchBodyRestart() {
		if (mUiBaseState != UI_STATE_SEARCHING
				|| getBookViewStatus() != XmdfViewer.STATUS_SEARCH_BODY
				|| mSearchBodyInfo.searchWord == null) {
			return 0;
		}
		return searchBodyNextPrev(mSearchBodyInfo.searchWord,
				mSearchBodyInfo.searchNext, mSearchBodyInfo.searchDivMode, true,
				mSearchBodyInfo.searchBodyListener);
	}

	/**
	 * Set Rect to the result Search panel.
	 * 
	 * @param isIgnoreDraw
	 *            true : update the search display info. false : redraw the
	 *            edit areas only
	 */
	private void updateDictSearchListView(boolean isIgnoreDraw) {
		if (mBookView == null || mXmdfDictSearchView == null) {
			return;
		}
		// Drops any queued refresh, because this call does the work now. When isIgnoreDraw is true
		// the display info is set, or cleared outside the search views; when false, only the edit
		// areas are redrawn.
		mHandler.removeMessages(MSG_ID_UPDATE_DICT_SEARCH_LIST);
		if (isIgnoreDraw) {
			if (isSearchFlowTop() || isSearchFlowResult()) {
				mXmdfDictSearchView.setSearchDisplayInfo(
						getSearchDisplayInfo(), mXmdfSurface.getBitmap());
				mXmdfSurface.redraw();
			} else {
				mXmdfDictSearchView.setSearchDisplayInfo(null, null);
			}
		} else {
			mXmdfDictSearchView.drawEditAreas(mXmdfSurface.getBitmap());
			mXmdfSurface.redraw();
		}
	}

	private void clearSearchAndSelectMode(boolean isSearchFlowTop,
			boolean isSearchFlowResult) {
		// The first clear key leaves the current mode. If the status is still character select
		// afterwards, a second press follows. In every case the divided-search state is then
		// reset.
		if ((getBookViewStatus() == XmdfViewer.STATUS_CHAR_SELECT)
				|| (isSearchFlowTop && (getBookViewStatus() == XmdfViewer.STATUS_SEARCH_BODY))
				|| (isSearchFlowResult && isSearchFlowResult())) {
			getKeyController().pressClearKey();
			if (getBookViewStatus() == XmdfViewer.STATUS_CHAR_SELECT) {
				getKeyController().pressClearKey();
			}
			clearSearchDivParam();
		}
	}

	/**
	 * Clear Search divide parameter
	 */
	private void clearSearchDivParam() {
		// Has effect only while a divided search is pending: it returns the state to IDLE, clears
		// the stored parameters and cancels the queued restart.
		if (mUiBaseState == UI_STATE_SEARCHING) {
			mUiBaseState = UI_STATE_IDLE;
			mSearchBodyInfo.clear();
			mHandler.removeMessages(MSG_ID_SEARCH_BODY_RESTART);
		}
	}

	private GaijiImage getGaijiImg(GaijiImage gaiji) throws XmdfException {
		if (mBookView != null) {
			return mBookView.getGaijiImg(gaiji);
		}
		return null;
	}

	private XmdfImageDecoder.OnDecodeEndListener getOnDecodeEndListener(
			final CompleteListener listener) {

		// The callback can fire at several decode ends. It completes only once the core has left
		// the decoding status, and it unregisters itself first so fullComplete runs once.
		XmdfImageDecoder.OnDecodeEndListener decodeEndListener = new XmdfImageDecoder.OnDecodeEndListener() {

			@Override
			public void onDecodeEnd() {
				if (getActiveStatus() != XmdfViewer.ACTIVE_STATUS_IMAGE_DECODING) {
					mXmdfImageDecoder.setOnDecodeEndListener(null);
					listener.fullComplete();
				}
			}
		};
		return decodeEndListener;
	}

	private SearchDisplayInfo getSearchDisplayInfo() throws XmdfException {
		if (mBookView != null) {
			return mBookView.getSearchDisplayInfo();
		}
		return null;
	}

	private SearchResultListInfo getSearchResultList(int flowNo, boolean isNext) {
		if (mBookView != null) {
			SearchResultListInfo resultListInfo = new SearchResultListInfo(
					flowNo, isNext);
			return mBookView.getSearchResultList(resultListInfo);
		}
		return null;
	}

	private boolean getSearchResultOpen(SearchResultInfo searchResultInfo)
			throws XmdfException {
		if (mBookView != null) {
			return mBookView.getSearchResultOpen(searchResultInfo);
		}
		return false;
	}

	/**
	 * Passes renderer queries on to the outer listener, or answers 1 or false while there is none.
	 * postXmdfDraw also keeps the dictionary overlay in step.
	 */
	private XmdfDraw.XMDFDrawListener mXmdfDrawListenerWithUiBase = new XmdfDraw.XMDFDrawListener() {

		@Override
		public int getBlockWeitht() {
			if (mXmdfDrawListener != null) {
				return mXmdfDrawListener.getBlockWeitht();
			} else {
				return 1;
			}
		}

		@Override
		public boolean isBackDrawing() {
			if (mXmdfDrawListener != null) {
				return mXmdfDrawListener.isBackDrawing();
			} else {
				return false;
			}
		}

		@Override
		public boolean isLvfOpened() {
			if (mXmdfDrawListener != null) {
				return mXmdfDrawListener.isLvfOpened();

			} else {
				return false;
			}
		}

		@Override
		public boolean isNeedBitmapFilter() {
			if (mXmdfDrawListener != null) {
				return mXmdfDrawListener.isNeedBitmapFilter();
			} else {
				return false;
			}
		}

		@Override
		public boolean isPlainText() {
			if (mXmdfDrawListener != null) {
				return mXmdfDrawListener.isPlainText();

			} else {
				return false;
			}
		}

		@Override
		public void postXmdfDraw(int displayType, boolean isWriteNeed,
				boolean isWriteEnd, boolean isFilter) {
			// After each draw, a drawn type without bit 2 clears the overlay. Otherwise the
			// refresh runs at once during pressLineKey, or is reduced to a single message at the
			// front of the queue so it runs before other pending messages.
			if (mXmdfDictSearchView != null) {
				if (!isDisplayType(displayType, 2)) {
					mXmdfDictSearchView.setSearchDisplayInfo(null, null);
				} else {
					if (mIsSearchTopPressLine) {
						// update Search body hit area imidiately on pressedLine
						// on Special Search state.
						updateDictSearchListView(false);
					} else {
						mHandler.removeMessages(MSG_ID_UPDATE_DICT_SEARCH_LIST);
						mHandler.sendMessageAtFrontOfQueue(mHandler
								.obtainMessage(MSG_ID_UPDATE_DICT_SEARCH_LIST));
					}
				}
			}
			if (mXmdfDrawListener != null) {
				mXmdfDrawListener.postXmdfDraw(displayType, isWriteNeed,
						isWriteEnd, isFilter);
			}
		}
	};

	/**
	 * Bridge from the dictionary view into this object. It holds the preview state: the caller's
	 * preview listener, the current preview settings and the last bookmark previewed, which is
	 * replayed whenever the settings change.
	 */
	private DictSearchRequestListener mDictSearchRequestListener = new DictSearchRequestListener() {

		private XmdfDraw.XmdfDrawPreviewListener previewListener;
		private PreviewDispInfo previewDispInfo;
		// Installed on the renderer by the first previewSetting; it forwards each preview bitmap
		// and turns view drawing back on.
		private XmdfDraw.XmdfDrawPreviewListener previewCompletionListener = new XmdfDraw.XmdfDrawPreviewListener() {

			@Override
			public void completed(Bitmap bitmap) {
				if (previewListener != null) {
					previewListener.completed(bitmap);
				}
				setIsEnableDrawUpdate(true);
			}
		};

		private BookMark pendingBookMark;
		// Wraps gaiji requests into GaijiImage lookups by the core; without a core the result is
		// null.
		private GaijiListAdapter.RequestGaijiImageListener gaijiRequestListener = new GaijiListAdapter.RequestGaijiImageListener() {

			@Override
			public GaijiImage getGaijiImage(String aibFilePath, int index,
					boolean isLarge) {
				GaijiImage gaiji = new GaijiImage(aibFilePath, index, isLarge);
				return getGaijiImg(gaiji);
			}
		};

		@Override
		public void clearSearch() {
			clearSearchResultMode();
		}

		@Override
		public GaijiListAdapter.RequestGaijiImageListener getRequestGaijiImageListener() {
			return gaijiRequestListener;
		}

		@Override
		public SearchResultListInfo getSearchResult(int flowNo, boolean isNext) {
			// Results are available only after a successful startSearch and while the
			// search-result view is shown.
			if (mBookView != null && mIsEnableGetSearchResult
					&& isSearchFlowResult()) {
				return getSearchResultList(flowNo, isNext);
			}
			return null;
		}

		@Override
		public boolean isDictEditText(Point point) {
			// True only when the pointer status at that point reports event kind 256; without a
			// core the kind stays 0.
			long eventKind = 0;
			if (mBookView != null) {
				eventKind = getPointerController().getPointerStatus(point)
						.getEventKind();
			}
			return eventKind == 256L;
		}

		@Override
		public boolean isSearchFlowTop() {
			return XmdfUIBase.this.isSearchFlowTop();
		}

		@Override
		public void onUpdateEditLayout() {
			// Redraws only the edit areas on the current view bitmap, and only at the search flow
			// top.
			if (isSearchFlowTop()) {
				mXmdfDictSearchView.drawEditAreas(mXmdfSurface.getBitmap());
				mXmdfSurface.redraw();
			}
		}

		@Override
		public void previewDestroy() {
			// Acts only when a preview was set up: the core preview is torn down and all three
			// preview fields are reset.
			if (previewDispInfo != null) {
				previewDestruction();
				previewDispInfo = null;
				previewListener = null;
				pendingBookMark = null;
			}
		}

		@Override
		public void previewSetting(FontInfo fontInfo, Rect rect) {
			if (mBookView != null) {
				// The flag adds 4 for a font info and 3 for a rect, so both give 7, a rect alone 3
				// and a font alone 4. A null rect gets no preview canvas. The core accepts
				// settings only in the opened or search-result status, and a pending bookmark is
				// jumped to again so the preview reflects the new settings.
				int fontFlg = 0;
				if (fontInfo != null) {
					fontFlg += 4;
				}
				if (rect != null) {
					fontFlg += 3;
				}
				if (previewDispInfo == null) {
					mXmdfSurfaceView
							.setXmdfDrawPreviewListener(previewCompletionListener);
				}
				previewDispInfo = new PreviewDispInfo(fontFlg,
						(rect == null) ? null : mXmdfSurfaceView
								.getPreviewCanvas(rect), rect, fontInfo);
				XmdfUIBase.this.previewSetting(previewDispInfo);
				if (pendingBookMark != null) {
					previewJump(pendingBookMark);
				}
			}

		}

		@Override
		public boolean requestJump(SearchResultData resultData) {
			// Leaves search-result mode and turns drawing on before jumping. Only the block, char
			// and flow ids of the hit are copied into the new bookmark.
			if (mBookView != null && resultData != null) {
				clearSearch();
				setIsEnableDrawUpdate(true);
				BookMark bookmark = new BookMark();
				bookmark.setBlockNo(resultData.getBlockNo());
				bookmark.setCharID(resultData.getCharID());
				bookmark.setFlowID(resultData.getFlowID());
				requestJump(bookmark);
				return true;
			}
			return false;

		}

		@Override
		public void requestReleasePointer(Point point) {
			if (mBookView != null) {
				releasePointer(point);
			}
		}

		@Override
		public void requestJump(BookMark bookmark) {
			if (mBookView != null) {
				jumpToBookMark(bookmark);
			}
		}

		@Override
		public void setIsEnableDrawUpdate(boolean isEnable) {
			mXmdfSurface.setIsEnableDraw(isEnable);
		}

		@Override
		public void setXmdfDrawPreviewListener(
				XmdfDraw.XmdfDrawPreviewListener previewListener) {
			this.previewListener = previewListener;

		}

		@Override
		public boolean startSearch(String str) {
			// The permission flag is cleared first, so a refused or failed start also blocks
			// getSearchResult. A start needs the search flow top or the result view.
			mIsEnableGetSearchResult = false;
			if (mBookView == null
					|| (!isSearchFlowTop() && !isSearchFlowResult())) {
				return mIsEnableGetSearchResult;
			}

			if (mSearchResultInfo == null) {
				mSearchResultInfo = new SearchResultInfo(1, str, null);
			} else {
				mSearchResultInfo.setSearchWord(str);
			}
			mIsEnableGetSearchResult = getSearchResultOpen(mSearchResultInfo);
			return mIsEnableGetSearchResult;
		}

		@Override
		public void updatePreview(BookMark bookmark) {
			if (previewDispInfo != null && bookmark != null) {
				// Jumps the preview only when the bookmark differs from the pending one in
				// contents name, block, char or flow id, so repeated touches on the same character
				// do no work.
				if (pendingBookMark == null
						|| pendingBookMark.getContentsName() != bookmark
								.getContentsName()
						|| pendingBookMark.getBlockNo() != bookmark
								.getBlockNo()
						|| pendingBookMark.getCharID() != bookmark.getCharID()
						|| pendingBookMark.getFlowID() != bookmark.getFlowID()) {
					pendingBookMark = bookmark;
					previewJump(bookmark);
				}
			}
		}

	};

	/**
	 * Computes from the default display on first use. Later calls return the cached static value,
	 * even when a different context is passed.
	 */
	public static float getDpi(Context context) {
		if (mDpi == NO_DPI_ANALYZE) {
			WindowManager mng = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			return getDpi(mng.getDefaultDisplay());
		}
		return mDpi;
	}

	/**
	 * xdpi is kept only if it is at least 120 and within 79 of both densityDpi and ydpi. Below 120
	 * the result is 160; otherwise it is densityDpi. For example, xdpi 100 gives 160; xdpi 300
	 * with ydpi 310 and densityDpi 320 gives 300; xdpi 400 with densityDpi 240 gives 240.
	 */
	public static float getDpi(Display display) {
		if (mDpi == NO_DPI_ANALYZE) {
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			// xdpiが小さい場合、またはdensityDpi・ydpiと大きく異なる場合は補正する
			float dpiX = dm.xdpi;
			if (dpiX < 120) {
				dpiX = 160;
			} else if (Math.abs(dpiX - dm.densityDpi) <= DPI_CORRECTION_RANGE
					&& Math.abs(dpiX - dm.ydpi) <= DPI_CORRECTION_RANGE) {
				dpiX = dm.xdpi;
			} else {
				dpiX = dm.densityDpi;
			}
			mDpi = dpiX;
		}

		return mDpi;
	}

	/**
	 * Convert the core error code to the viewer error code.
	 * 
	 * @param exception
	 *            core exception
	 * @return viewer error code
	 */
	public static String getViewerErrCode(XmdfException exception) {
		String errCode;
		// Maps eleven listed core codes to fixed viewer strings; any other code, such as 0 or -4,
		// gets the default string.
		switch (exception.getCode()) {
		case -1:
			errCode = "90063";
			break;
		case -2:
			errCode = "90064";
			break;
		case -3:
			errCode = "90065";
			break;
		case -10:
			errCode = "90066";
			break;
		case -13:
			errCode = "90067";
			break;
		case -14:
			errCode = "90068";
			break;
		case -15:
			errCode = "90069";
			break;
		case -16:
			errCode = "90070";
			break;
		case -18:
			errCode = "90071";
			break;
		case -19:
			errCode = "90072";
			break;
		case -20:
			errCode = "90073";
			break;
		default:
			errCode = "90074";
			break;
		}
		return errCode;
	}

	/**
	 * Pass the exception to the listener, or rethrow it wrapped when there is
	 * no listener.
	 */
	public static void onXmdfException(Exception exception,
			OnXmdfExceptionListener listener) {
		// The wrapper keeps the original as its cause and copies its stack trace, so logs point at
		// the original throw site.
		if (listener == null) {
			RuntimeException runtimeException = new RuntimeException();
			runtimeException.initCause(exception);
			runtimeException.setStackTrace(exception.getStackTrace());
			throw runtimeException;
		}
		listener.onXmdfException(exception);
	}

	private void previewDestruction() throws XmdfException {
		if (mBookView != null) {
			mBookView.previewDestruction();
		}
	}

	private void previewJump(BookMark bookmark) throws XmdfException {
		if (mBookView != null) {
			// Ignored unless the core is opened or showing search results; previewSetting replays
			// the pending bookmark through this method later.
			int bookviewStatus = getBookViewStatus();
			if (bookviewStatus == XmdfViewer.STATUS_OPENED
					|| bookviewStatus == XmdfViewer.STATUS_SEARCH_RESULT) {
				mBookView.previewJump(bookmark);
			}
		}
	}

	private void previewSetting(PreviewDispInfo dispInfo) throws XmdfException {
		if (mBookView != null) {
			int bookviewStatus = getBookViewStatus();
			if (bookviewStatus == XmdfViewer.STATUS_OPENED
					|| bookviewStatus == XmdfViewer.STATUS_SEARCH_RESULT) {
				mBookView.previewSetting(dispInfo);
			}
		}
	}

	/**
	 * A null point returns before anything changes, and a core must exist. The rate is clamped to
	 * 10..800 and sent as a fraction over 100: 1000 becomes 800/100 and 5 becomes 10/100.
	 * Coordinates are truncated, so 12.7 becomes 12.
	 */
	public void setZoomRate(int rate, PointF point, boolean fit,
			boolean useDrawCtrl, boolean useOrgImg) {

		ZoomInfo zoomInfo = new ZoomInfo();

		if (point == null) {
			return;
		}
		if (rate < XMDF_BIGIMG_DRAWRATE_MIN) {
			rate = XMDF_BIGIMG_DRAWRATE_MIN;
		} else if (rate > XMDF_BIGIMG_DRAWRATE_MAX) {
			rate = XMDF_BIGIMG_DRAWRATE_MAX;
		}
		zoomInfo.setUseFitImgFlg(fit);
		zoomInfo.setUseOrgImgFlg(useOrgImg);
		zoomInfo.setZoomRateNumerator(rate);
		zoomInfo.setZoomRateDenominator(100);
		zoomInfo.setX((int) point.x);
		zoomInfo.setY((int) point.y);
		zoomInfo.setDrawCtrlFlg(useDrawCtrl);

		mBookView.setZoomInfo(zoomInfo);
		mBigImgCurrentRate = zoomInfo.getZoomRateNumerator();
	}

	private int searchBodyNextPrev(String searchWord, boolean isNext,
			boolean isRuby, boolean isRestart) {
		return searchBodyNextPrev(searchWord, isNext,
				isRuby ? SEARCHBODY_RUBY : SEARCHBODY_DEFAULT, isRestart);

	}

	private int searchBodyNextPrev(String searchWord, boolean isNext,
			int searchBodyDiv, boolean isRestart) {
		if (mBookView == null) {
			return SEARCH_BODY_RESULT_NONE;
		}
		int result = mBookView.searchBodyNextPrev(searchWord, isNext,
				searchBodyDiv, isRestart);
		// FOUND is tested before DIVIDE, so a result with both bits counts as a hit.
		if ((result & BookView.SEARCH_BODY_FOUND) == BookView.SEARCH_BODY_FOUND) {
			return SEARCH_BODY_RESULT_HIT;
		} else if ((result & BookView.SEARCH_BODY_DIVIDE) == BookView.SEARCH_BODY_DIVIDE) {
			return SEARCH_BODY_RESULT_SEARCHING;
		} else {
			return SEARCH_BODY_RESULT_NONE;
		}
	}

	/**
	 * Always a restart call that goes through the listener and handler path.
	 */
	public int searchBodyNextPrevWithDiv(String searchWord, boolean isNext,
			int searchBodyDiv, SearchBodyListener listener) {
		return searchBodyNextPrev(searchWord, isNext, searchBodyDiv, true,
				listener);
	}

	private int searchBodyNextPrev(String searchWord, boolean isNext,
			int searchBodyDiv, boolean isRestart, SearchBodyListener listener) {
		if (mBookView != null) {
			int result = searchBodyNextPrev(searchWord, isNext, searchBodyDiv,
					isRestart);
			switch (result) {
			case SEARCH_BODY_RESULT_HIT:
			case SEARCH_BODY_RESULT_NONE:
				boolean isSpecial;
				// A hit or a miss ends the search. isSpecial records whether a divided search was
				// pending before the divided state is cleared, and then the listener is told.
				isSpecial = mUiBaseState == UI_STATE_SEARCHING;
				clearSearchDivParam();
				if (listener != null) {
					listener.onSearchEnd(
							result == SEARCH_BODY_RESULT_HIT ? true : false,
							isSpecial);
				}
				break;
			// Stores the parameters and queues one restart message. Its handler calls
			// searchBodyRestart, which comes back here; the loop stops at the first hit or miss,
			// or when the search is cleared.
			case SEARCH_BODY_RESULT_SEARCHING:
				mSearchBodyInfo.set(searchWord, isNext, searchBodyDiv,
						listener);
				mUiBaseState = UI_STATE_SEARCHING;
				mHandler.removeMessages(MSG_ID_SEARCH_BODY_RESTART);
				mHandler.sendEmptyMessage(MSG_ID_SEARCH_BODY_RESTART);
				break;
			}
			return result;
		}
		return SEARCH_BODY_RESULT_NONE;
	}

	public interface SearchBodyListener {
		/**
		 * Search Event : Complete
		 * 
		 * @param isExistResult
		 *            Existence Hit Search
		 * @param isRestart
		 *            Restart Event
		 */
		void onSearchEnd(boolean isExistResult, boolean isRestart);
	}

	/**
	 * Parameters of a divided search waiting for its next restart step. clear() restores the
	 * forward, default-mode, no-word values the constructor sets.
	 */
	private static class SearchBodyInfo {
		private String searchWord;
		private boolean searchNext;
		private SearchBodyListener searchBodyListener;
		private int searchDivMode;

		public SearchBodyInfo() {
			searchWord = null;
			searchNext = true;
			searchDivMode = SEARCHBODY_DEFAULT;
		}

		public void clear() {
			searchWord = null;
			searchNext = true;
			searchDivMode = SEARCHBODY_DEFAULT;
			searchBodyListener = null;
		}

		public void set(String searchWord, boolean searchNext, int type,
				SearchBodyListener listener) {
			this.searchWord = searchWord;
			this.searchNext = searchNext;
			this.searchDivMode = type;
			this.searchBodyListener = listener;
		}
	}

	/**
	 * 拡大辞書検索用リスナ
	 *
	 */
	public static interface DictSearchRequestListener {

		/**
		 * 検索実行開始
		 * 
		 * @param keyword
		 *            検索キーワード
		 * @return true：結果あり / false：結果無し
		 */
		boolean startSearch(String keyword);

		/**
		 * 検索結果取得
		 * 
		 * @param startFlowNum
		 *            表示先頭フロー番号
		 * @param isForward
		 *            前方取得フラグ
		 * @return ヒット情報
		 */
		SearchResultListInfo getSearchResult(int startFlowNum, boolean isForward);

		/**
		 * 検索クリア
		 */
		void clearSearch();

		/**
		 * Implemented here as a redraw of the edit areas only, done only at the search flow top.
		 */
		void onUpdateEditLayout();

		/**
		 * 検索選択ダイアログプレビュー設定
		 * 
		 * @param fontInfo
		 *            ダイアログの Font Info
		 * @param rect
		 *            Preview Rect : includes the start point.
		 */
		void previewSetting(FontInfo fontInfo, Rect rect);

		/**
		 * 検索選択ダイアログプレビュー解除
		 */
		void previewDestroy();

		/**
		 * 検索選択ダイアログ上の書籍文字列のタッチ位置プレビュー
		 * 
		 * @param bookmark
		 *            BookMark
		 */
		void updatePreview(BookMark bookmark);

		/**
		 * 検索結果枠ジャンプ
		 * 
		 * @param result
		 *            ヒット情報
		 * @return true：ジャンプ実行 / false：未実行
		 */
		boolean requestJump(SearchResultData result);

		/**
		 * 指定位置が辞書検索の入力欄か判定
		 * 
		 * @param point
		 *            座標
		 * @return true：入力欄
		 */
		boolean isDictEditText(Point point);

		/**
		 * 辞書検索ブックマークジャンプ
		 * 
		 * @param bookmark
		 *            BookMark
		 */
		void requestJump(BookMark bookmark);

		/**
		 * ポインタ解放要求
		 * 
		 * @param point
		 *            座標
		 */
		void requestReleasePointer(Point point);

		/**
		 * 画面描画フラグ設定
		 * 
		 * @param enable
		 */
		void setIsEnableDrawUpdate(boolean enable);

		/**
		 * 辞書検索プレビューリスナーの設定
		 * 
		 * @param previewListener
		 */
		void setXmdfDrawPreviewListener(
				XmdfDraw.XmdfDrawPreviewListener previewListener);

		/**
		 * 外字画像処理リスナ取得<br>
		 * @return リスナ
		 *         
		 */
		public GaijiListAdapter.RequestGaijiImageListener getRequestGaijiImageListener();
		

		/**
		 * 検索フロー先頭表示中か判定
		 * 
		 * @return true：先頭表示中
		 */
		public boolean isSearchFlowTop();

	}

}
