/*
 * Hosts paged HTML book content in a WebView and connects it to the viewer's page-turn, menu,
 * bookmark and effect machinery. Touches enter through onTouchEvent, which either mirrors raw
 * pointers to page scripts as javascript: URLs, hands gestures to a TouchController, or lets the
 * WebView scroll. The TouchController calls back into the ViewerHost listener to decide whether a
 * turn may start and to report each stage of it. Work that must wait is queued on two Handlers
 * bound to the constructing thread's looper and re-checked when it runs: delayed taps and turns,
 * page captures, deferred turn completion and URL loads that need a laid-out view. load() queues
 * the URL, and PageWebViewClient then triggers the first capture, reports readiness and routes
 * link clicks. release() and destroy() cancel queued work and drop listeners, after which most
 * paths return early.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.log.Logger;
import app.viewer.callback.ContentEventListener;
import app.viewer.callback.EffectView;
import app.viewer.callback.PageViewController;
import app.viewer.error.ViewerException;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.BaseWebView;
import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;
import jp.co.welrirel.xmdf.xmdfng.RecentItemStack;
import jp.co.welrirel.xmdf.xmdfng.ViewerContext;
import jp.co.welrirel.xmdf.xmdfng.menu.MenuManager;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.EffectListener;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.EffectManager;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.ImageOverlayEffect;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkControl;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;
import jp.co.welrirel.xmdf.xmdfng.util.DebugLog;
import jp.co.welrirel.xmdf.xmdfng.util.DialogUtil;
import jp.co.welrirel.xmdf.xmdfng.util.MultiTouchDetector;
import jp.co.welrirel.xmdf.xmdfng.util.TapGestureHandler;
import jp.co.welrirel.xmdf.xmdfng.util.TouchController;
import jp.co.welrirel.xmdf.xmdfng.util.TouchFilteringGestureDetector;
import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;

public class HtmlWebBasicView extends WebView {
	/**
	 * Sentinel for initialScale meaning no baseline scale has been recorded yet. onTouchEvent,
	 * zoomIn and zoomOut replace it with getScale() on first use, and isScaleUnchanged treats it
	 * as unchanged.
	 */
	private static final float ZERO_SCALE = 0.0f;

	/**
	 * Appended to every event name in dispatchJsEvent, so EVENT_FLING becomes a call to
	 * onFling_FromApp, made only when the page defines a function of that name.
	 */
	private static final String APP_EVENT_SUFFIX = "_FromApp";

	/**
	 * Handler names looked up in the page by dispatchJsEvent. Pinch, fling and tap events are sent
	 * only while gestureEnabled; the mouse events are sent only through sendMouseEvent.
	 */
	private static final String EVENT_PINCH_IN = "onPinchIn";
	private static final String EVENT_PINCH_OUT = "onPinchOut";
	private static final String EVENT_FLING = "onFling";
	private static final String EVENT_SINGLE_TAP = "onSingleTapConfirmed";
	private static final String EVENT_DOUBLE_TAP = "onDoubleTap";
	private static final String EVENT_PINCH_MODE_START = "onPinchModeStart";
	private static final String EVENT_PINCH_MODE_END = "onPinchModeEnd";
	private static final String EVENT_MOUSE_DOWN = "onMouseDown";
	private static final String EVENT_MOUSE_DOWN2 = "onMouseDown2";
	private static final String EVENT_MOUSE_MOVE = "onMouseMove";
	private static final String EVENT_MOUSE_UP = "onMouseUp";
	private static final String EVENT_MOUSE_UP2 = "onMouseUp2";
	/**
	 * Script URLs loaded directly with loadUrl. Unlike dispatchJsEvent, these call global
	 * functions without checking that they exist, and the %s slots in the mouse templates receive
	 * float page coordinates from sendMouseEventJs.
	 */
	private static final String JS_SET_NORMAL_MODE = "javascript:setNormalMode()";
	private static final String JS_SET_ACTIVE_MODE = "javascript:setActiveMode()";
	private static final String JS_MOUSE_DOWN_XY = "javascript:mouseDownXY(%s,%s)";
	private static final String JS_MOUSE_DOWN_XY2 = "javascript:mouseDownXY2(%s,%s)";
	private static final String JS_MOUSE_MOVE_XY = "javascript:mouseMoveXY(%s,%s,%s,%s)";
	private static final String JS_MOUSE_UP_XY = "javascript:mouseUpXY(%s,%s)";
	private static final String JS_MOUSE_UP_XY2 = "javascript:mouseUpXY2(%s,%s)";

	/**
	 * Navigation requests for OMF-mode content. onRequestMovePosString takes a quoted position
	 * string, and onRequestMovePage takes a page number, which movePage sends one-based.
	 */
	private static final String JS_REQUEST_MOVE_POS_STRING = "javascript:onRequestMovePosString(\"%s\")";
	private static final String JS_REQUEST_MOVE_NEXT_PAGE = "javascript:onRequestMoveNextPage()";
	private static final String JS_REQUEST_MOVE_PREV_PAGE = "javascript:onRequestMovePrevPage()";
	private static final String JS_REQUEST_MOVE_PAGE = "javascript:onRequestMovePage(%s)";

	/**
	 * Upper limit for database quota growth, 5 × 1024 × 1024 = 5,242,880 bytes, applied in
	 * onExceededDatabaseQuota.
	 */
	private static final long MAX_QUOTA_BYTES = 1024 * 1024 * 5;

	private static final boolean TRACE_ENABLED = false;

	private static final boolean USE_DRAWING_CACHE = true;
	/**
	 * Numeric code wrapped into ViewerException for load, URL and WebView callback failures; the
	 * string codes passed alongside it tell the call sites apart.
	 */
	private static final int ERROR_CODE_WEB_VIEW = 71010;

	/**
	 * Delay before a confirmed single tap or a key-triggered turn is acted on. A later tap
	 * replaces the queued MSG_TOUCH, and a link click removes both it and a queued MSG_TURN_PAGE
	 * before they run.
	 */
	private static final int PINCH_SWIPE_DELAY_MS = 350;

	/**
	 * Message codes for eventHandler, except MSG_MOVE_URL, which only pageUrlHandler uses.
	 * MSG_CAPTURE has the same value as the CAPTURE_MESSAGE constant inside eventHandler, and that
	 * constant is the case label that handles it.
	 */
	private static final int MSG_TURN_PAGE = 1;
	private static final int MSG_RESUME = 2;
	private static final int MSG_CLEAR_CACHE = 3;
	private static final int MSG_SET_NORMAL = 4;
	private static final int MSG_HIDE_BOOKMARK = 5;
	private static final int MSG_RESET_MENU = 6;
	private static final int MSG_TEL = 7;
	private static final int MSG_MAILTO = 8;
	private static final int MSG_TOUCH = 9;
	private static final int MSG_CAPTURE = 10;
	private static final int MSG_SCROLL_RESULT = 11;
	private static final int MSG_MOVE_URL = 12;

	/**
	 * Length of the TranslateAnimation that handleSwipe uses to slide the dragged snapshot back to
	 * rest.
	 */
	private static final int ANIMATION_DURATION_MS = 600;
	/**
	 * URLs with this prefix skip the load-start notification, and they skip the ready and capture
	 * steps in onPageFinished.
	 */
	private static final String JUMP_SCHEME_PREFIX = "jump://kjviewer";

	/**
	 * Overlay effect created in init. The VIEW link handler shows it with effectListener, whose
	 * completion moves to the linked view, and release() frees it.
	 */
	private ImageOverlayEffect effectController;
	/**
	 * ページ遷移エフェクト処理を制御します。
	 */
	private EffectView effectView;

	/**
	 * コンテントイベントリスナ。
	 */
	private ContentEventListener contentEventListener = null;
	/**
	 * ページめくりできるかどうかのフラグ。
	 */
	private boolean turnPageEnabled = true;
	/**
	 * ジェスチャ受理フラグ。
	 */
	private boolean gestureEnabled = false;
	/**
	 * タッチイベント受理フラグ。
	 */
	private boolean touchEventEnabled = false;
	/**
	 * アクティブモードフラグ。
	 */
	private boolean activeMode = false;
	/**
	 * エフェクト状態。
	 */
	private int displayMode = 1;
	/**
	 * とじ方向。
	 */
	private int binding = 0;
	/**
	 * ページズームエフェクトを表示するかどうかを表すフラグ。
	 */
	private boolean zoomEffectPending = true;

	/**
	 * エフェクト有効フラグ。
	 */
	private boolean effectRunning = false;
	/**
	 * リカバリ有効フラグ。
	 */
	private boolean resuming = false;
	/**
	 * ページロード済みフラグ。
	 */
	private boolean pageLoaded = false;
	/**
	 * WebViewが有効中／無効中かを示すフラグ。
	 */
	private boolean alive = true;
	/**
	 * メニュー表示有効フラグ。
	 */
	private boolean menuEnabled = true;

	/**
	 * Drawing surface and transform reused by drawPicture and drawScaledPicture, which set the
	 * matrix and then clip, scale and draw into the canvas.
	 */
	private Canvas tempCanvas = new Canvas();
	private Matrix matrix = new Matrix();

	/**
	 * Snapshot of the page taken by handleSwipe for the drag animation. onDraw draws it in place
	 * of the page until the offset passes the scroll bounds, and the animation listener recycles
	 * it at start and end.
	 */
	private Bitmap animationBitmap = null;
	private boolean animating = false;
	private Bitmap cachedBitmap = null;

	/**
	 * URL that load() could not queue because the view had no size yet. onSizeChanged retries it,
	 * and pageUrlHandler clears it once the URL is loaded.
	 */
	private String pendingUrl = null;
	/**
	 * 現在表示中のページインデックス。
	 */
	private int pageIndex;
	/** 現在字検索中かのフラグ。 */
	private boolean searchMode = false;
	/** 最初のキャプチャを読み飛ばすかどうかのフラグ。 */
	private boolean skipFirstCapture = true;

	/** HTMLの縦スクロール位置(高さ)。 */
	private int verticalScrollOffset;
	/**
	 * Vertical scroll metrics sampled by handleSwipe when a drag snapshot may be taken. onDraw
	 * compares the stored offset with animationY to know when to drop the snapshot.
	 */
	private int verticalScrollExtent;
	private int verticalScrollRange;

	/** ダブルタップされた状態のときtrueになるフラグ。 */
	private boolean doubleTapped = false;
	/** ダブルタップ有効最大範囲値。 */
	private int doubleTapSlopSquared = 0;
	/** 直前のイベントタイム。 */
	private long lastDownTime = 0L;
	/** 直前のタッチ位置。 */
	private float lastTouchY = 0f;
	/** 直前のタッチ位置。 */
	private float lastTouchX = 0f;
	/** 2点タッチ時はtrueになるフラグ。 */
	private boolean secondPointerDown = false;

	/** viewport設定。 */
	private boolean wideViewport = false;
	/** WebViewの設定。 */
	private WebSettings webSettings = null;
	/** ページキャプチャ済みフラグ。 */
	private boolean pageCaptured = false;

	/** シングルタップ待ち中かどうかを示すフラグ。 */
	private boolean tapPending = false;

	/**
	 * Horizontal scroll-edge flags sampled on every ACTION_DOWN in onTouchEvent. The turn
	 * callbacks allow a turn only when the edge facing its direction has been reached, and both
	 * flags start true so a turn is possible before any touch.
	 */
	private boolean atLeftEdge = true;
	private boolean atRightEdge = true;
	private float initialScale = ZERO_SCALE;

	/** viewport設定有効かどうかのフラグ。 */
	private boolean viewportApplied = false;

	/**
	 * タッチイベントを通すかどうかを判定します。
	 */
	private TouchFilteringGestureDetector.ActionStateTracker touchFilter = new TouchFilteringGestureDetector.ActionStateTracker();
	/**
	 * 背景を白く表示させるかどうかを示すフラグ。
	 */
	private boolean showWhiteBackground = true;

	/** コンテント情報。 */
	private HtmlViewConfig viewConfig = null;

	/**
	 * Receiver of page-level notifications. It is set in the constructor and cleared by release(),
	 * and most uses check it for null first.
	 */
	private PageViewListener viewerListener;
	/**
	 * 内部キャンバスの内容を描画するかどうかのフラグ。</br>
	 * 矩形範囲が変更されている場合はtrue。
	 */
	private boolean internalCanvasReady = false;
	/**
	 * flipPending carries a finished move from one onDraw to the next. When a refresh arrives
	 * while moveInProgress, onDraw ends the move and sets flipPending, and after the internal
	 * bitmap is drawn it calls showPage(8) once. moveInProgress is set by the OMF move methods and
	 * keeps the internal bitmap from being drawn.
	 */
	private boolean flipPending = false;
	private boolean moveInProgress = false;

	/**
	 * Installed as the swipe listener only while content touch events are enabled (see
	 * setHtmlSettingsParameter). A batch that ends in a tap goes to the gesture handler's menu
	 * logic, and single passed-through events are mirrored to the page.
	 */
	private TapGestureHandler.GestureCallback touchListener = new TapGestureHandler.GestureCallback() {
		@Override
		public void onGestureBatch( boolean tapped, ArrayList<MotionEvent> events, MotionEvent motionevent ) {
			// A batch that did not end in a tap is replayed event by event in order, so the page
			// receives the same down, move and up sequence the finger produced.
			if( !tapped ) {
				if( HtmlWebBasicView.this.touchEventEnabled ) {
					for( int i = 0; i < events.size(); i++ )
						sendMouseEvent( events.get( i ) );
				}
				return;
			}
			HtmlWebBasicView.this.gestureHandler.handleTapWithMenu( motionevent );
		}

		@Override
		public void onEventPassThrough( MotionEvent motionevent ) {
			if( HtmlWebBasicView.this.touchEventEnabled )
				sendMouseEvent( motionevent );
		}
	};

	/**
	 * Callbacks through which the TouchController asks whether a page turn may start, obtains
	 * bitmaps and geometry, and reports each stage of a turn. A binding value of 1 swaps which
	 * horizontal scroll edge counts as the forward edge.
	 */
	private TouchController.ViewerHost turnPageListener = new TouchController.ViewerHost() {
		@Override
		public boolean canStartTurn( boolean nextPage ) {
			// Example: with binding 0, a forward turn needs atRightEdge, so a page scrolled only
			// partway right scrolls instead of turning; with binding 1 the same turn needs
			// atLeftEdge. In both cases the page controller must also allow the move.
			if( !HtmlWebBasicView.this.turnPageEnabled )
				return false;

			if( nextPage ) {
				if( HtmlWebBasicView.this.getBinding() != 1 ) {
					return HtmlWebBasicView.this.isViewMoveAllowed( nextPage ) && HtmlWebBasicView.this.atRightEdge;
				}
				return HtmlWebBasicView.this.isViewMoveAllowed( nextPage ) && HtmlWebBasicView.this.atLeftEdge;
			}
			if( HtmlWebBasicView.this.getBinding() != 1 ) {
				return HtmlWebBasicView.this.isViewMoveAllowed( nextPage ) && HtmlWebBasicView.this.atLeftEdge;
			}
			return HtmlWebBasicView.this.isViewMoveAllowed( nextPage ) && HtmlWebBasicView.this.atRightEdge;
		}

		@Override
		public Bitmap getPageBitmapFor( boolean nextPage ) {
			return null;
		}

		@Override
		public Bitmap getPageBitmap() {
			// Returns no bitmap while the white placeholder is showing, that is, before the first
			// capture or page-ready. Otherwise it returns a newly created view-sized bitmap from
			// getCurrentBitmap.
			if( HtmlWebBasicView.this.showWhiteBackground )
				return null;

			return getCurrentBitmap();
		}

		@Override
		public void finishTurn( boolean nextPage, boolean isLeft ) {
			// This runs when the controller calls it directly, and again from MSG_SCROLL_RESULT
			// through notifyPageTurned. A deferred completion therefore re-tests the same
			// conditions and can be queued again until the capture has run. onViewChange fires on
			// every call, whether or not completion was deferred.
			HtmlWebBasicView.this.contentEventListener.setBookMovieOrientation( false );
			// While a capture is still queued, or the page has not finished loading, completion is
			// deferred through MSG_SCROLL_RESULT so it runs after the capture in queue order. A page
			// whose content the listener reports as ready is not waited for.
			if( HtmlWebBasicView.this.eventHandler != null
					&& HtmlWebBasicView.this.eventHandler.hasMessages( MSG_CAPTURE ) ||
					!HtmlWebBasicView.this.pageLoaded && HtmlWebBasicView.this.viewerListener != null
					&& !HtmlWebBasicView.this.viewerListener.isContentReady() ) {
				Message msg = HtmlWebBasicView.this.eventHandler.obtainMessage( MSG_SCROLL_RESULT, new boolean[] {
						nextPage, isLeft
				} );
				HtmlWebBasicView.this.eventHandler.sendMessage( msg );
			}
			else {
				// Timers paused in commitTurn are resumed only on this immediate path; a deferred
				// completion resumes them when it finally reaches this branch.
				HtmlWebBasicView.this.finishPageTurn( nextPage, isLeft );
				HtmlWebBasicView.this.resumeTimers();
			}
			if( HtmlWebBasicView.this.viewerListener != null )
				HtmlWebBasicView.this.viewerListener.onViewChange();

		}

		@Override
		public int getBindingValue() {
			return HtmlWebBasicView.this.getBinding();
		}

		@Override
		public boolean isScrollLocked() {
			// True while the page is in normal mode and no menu is showing; isPointerOwned answers
			// with the same expression.
			return !HtmlWebBasicView.this.activeMode && !HtmlWebBasicView.this.isMenuVisible();
		}

		@Override
		public void onTurnFinished() {
			// Makes the parent visible again after commitTurn hid it, then saves the bookmark for
			// the new position. It also queues MSG_RESUME, whose handler sets resuming and resumes
			// WebView timers.
			HtmlWebBasicView.this.contentEventListener.setBookMovieOrientation( false );
			((HtmlWebView) HtmlWebBasicView.this.getParent()).setVisibility( View.VISIBLE );
			HtmlWebBasicView.this.saveBookmark();
			HtmlWebBasicView.this.sendResumeMessage();
			if( HtmlWebBasicView.this.viewerListener != null ) {
				HtmlWebBasicView.this.viewerListener.onPageChange();
			}
		}

		@Override
		public boolean isPointerOwned( int touchId ) {
			return !HtmlWebBasicView.this.activeMode && !HtmlWebBasicView.this.isMenuVisible();
		}

		@Override
		public boolean isAnimating() {
			// Reports true only while the content listener says this viewer is on top.
			if( !HtmlWebBasicView.this.contentEventListener.isTop() ) {
				return false;
			}
			return true;
		}

		@Override
		public boolean needsSplit( boolean nextPage ) {
			return true;
		}

		@Override
		public boolean isTurnBlocked() {
			return false;
		}

		@Override
		public boolean canDrag( boolean nextPage ) {
			// A drag may start only when all of these hold: turns are permitted, the page is in
			// normal mode, no menu is shown, the effect view reports a running effect in this
			// direction, and no progress bar is up.
			return HtmlWebBasicView.this.turnPageEnabled && !HtmlWebBasicView.this.activeMode
					&& !HtmlWebBasicView.this.isMenuVisible() && HtmlWebBasicView.this.effectView.isEffectRunning( nextPage )
					&& !HtmlWebBasicView.this.contentEventListener.isProgressBarDisplayed();
		}

		@Override
		public void commitTurn( boolean nextPage ) {
			// clearSelection() here resolves to this listener's own method, not the view's. It
			// therefore sets the controller background and sends onViewEnd rather than hiding the
			// bookmark icon. The parent is hidden and WebView timers are paused while the turn
			// effect plays; onTurnFinished and finishTurn undo these.
			if( HtmlWebBasicView.this.eventHandler != null ) {
				HtmlWebBasicView.this.eventHandler.removeMessages( MSG_TURN_PAGE );
				clearSelection();
				HtmlWebBasicView.this.pauseTimers();
				((HtmlWebView) HtmlWebBasicView.this.getParent()).setVisibility( View.INVISIBLE );
			}
		}

		@Override
		public void clearSelection() {
			if( HtmlWebBasicView.this.viewMoveListener != null ) {
				HtmlWebBasicView.this.viewMoveListener.setBackground( HtmlWebBasicView.this.getCurrentBitmap() );
			}

			if( HtmlWebBasicView.this.viewerListener != null ) {
				HtmlWebBasicView.this.viewerListener.onViewEnd();
			}

		}

		@Override
		public boolean isBusy() {
			return false;
		}

		@Override
		public boolean isSplitView() {
			return false;
		}

		@Override
		public boolean prepareTurn( boolean nextPage ) {
			// When effects are in use (displayMode other than 1), a turn the controller would
			// allow is refused unless the effect view is already running in that direction.
			// Otherwise the answer is the same edge test as canStartTurn, without consulting the
			// controller.
			if( HtmlWebBasicView.this.turnPageEnabled && HtmlWebBasicView.this.eventHandler != null && !HtmlWebBasicView.this.contentEventListener.isProgressBarDisplayed() ) {
				if( HtmlWebBasicView.this.displayMode != 1 && HtmlWebBasicView.this.isViewMoveAllowed(nextPage) && !HtmlWebBasicView.this.effectView.isEffectRunning( nextPage ) )
					return false;

				if( nextPage ) {
					if( HtmlWebBasicView.this.getBinding() != 1 )
						return HtmlWebBasicView.this.atRightEdge;
					return HtmlWebBasicView.this.atLeftEdge;
				}

				if( HtmlWebBasicView.this.getBinding() != 1 )
					return HtmlWebBasicView.this.atLeftEdge;
				return HtmlWebBasicView.this.atRightEdge;
			}
			return false;
		}

		@Override
		public boolean isFlipDisabled() {
			return false;
		}

		@Override
		public Rect getFullRect() {
			// Geometry reported to the controller: the full view and its halves, split at width /
			// 2 with integer division. For example, width 1081 gives a left half of 0..540 and a
			// right half of 540..1081.
			return new Rect( 0, 0, HtmlWebBasicView.this.getWidth(), HtmlWebBasicView.this.getHeight() );
		}

		@Override
		public float getViewWidth() {
			return HtmlWebBasicView.this.getWidth();
		}

		@Override
		public Rect getLeftHalfRect() {
			return new Rect( 0, 0, HtmlWebBasicView.this.getWidth() / 2, HtmlWebBasicView.this.getHeight() );
		}

		@Override
		public Rect getRightHalfRect() {
			return new Rect( HtmlWebBasicView.this.getWidth() / 2, 0, HtmlWebBasicView.this.getWidth(), HtmlWebBasicView.this.getHeight() );
		}

		@Override
		public int getCurrentSide() {
			return -1;
		}

	};

	/**
	 * Performs queued URL loads. A URL is loaded only when the view's bounds match the display
	 * orientation; otherwise the same message is posted again at once, so the load keeps retrying
	 * until a layout in that orientation arrives. removeMessages before each post keeps at most
	 * one URL queued.
	 */
	private Handler pageUrlHandler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			if( msg.what == MSG_MOVE_URL ) {
				String url = msg.obj.toString();
				if( ViewerUtils.isSameOrientationAsDisplay( getContext(), new Rect( 0, 0, getWidth(), getHeight() ) ) ) {
					loadUrl( url );
					pendingUrl = null;
				}
				else {
					pageUrlHandler.removeMessages( MSG_MOVE_URL );
					pageUrlHandler.sendMessage( pageUrlHandler.obtainMessage( MSG_MOVE_URL, url ) );
				}
			}
		}
	};

	/**
	 * Main work queue for this view. Every message is ignored once destroy() has cleared alive,
	 * and an exception escaping any case goes to reportError as code 90040.
	 */
	private Handler eventHandler = new Handler() {
		// Retry state for page capture. A null capture is retried every 10 ms up to 30 times,
		// about 300 ms, after which the page is declared ready without an effect bitmap.
		private static final int MAX_CAPTURE_RETRIES = 30;
		private static final int CAPTURE_MESSAGE = 10;
		private boolean waitingForCapture;
		private int captureRetries;

		/**
		 * メッセージを受け取ります。
		 *
		 * @param msg
		 *            受け取ったメッセージ。
		 */
		@Override
		public void handleMessage( Message msg ) {
			try {
				if( !HtmlWebBasicView.this.alive ) {
					return;
				}
				switch( msg.what ) {
					// Queued by sendMenuDelayed. The menu, mode and permissions may have changed
					// by the time it runs, so they are checked again before the gesture handler
					// turns the page.
					case MSG_TURN_PAGE:
						if( msg.obj != null && msg.obj instanceof Boolean ) {
							if( HtmlWebBasicView.this.isMenuEnabled() && !HtmlWebBasicView.this.isMenuVisible() && !HtmlWebBasicView.this.activeMode
									&& HtmlWebBasicView.this.turnPageEnabled ) {
								HtmlWebBasicView.this.gestureHandler.turnPageByDirection( ((Boolean) msg.obj).booleanValue() );
							}
						}
						break;
					// Marks the view as resuming until the next onPageFinished clears the flag,
					// and restarts the timers paused in commitTurn.
					case MSG_RESUME:
						HtmlWebBasicView.this.resuming = true;
						HtmlWebBasicView.this.resumeTimers();
						break;

					case MSG_CLEAR_CACHE:
						HtmlWebBasicView.this.clearDrawingCache();
						break;

					case MSG_SET_NORMAL:
						HtmlWebBasicView.this.saveBookmark();
						break;

					case MSG_HIDE_BOOKMARK:
						clearSelection();
						break;

					case MSG_RESET_MENU:
						if( HtmlWebBasicView.this.menuControl != null ) {
							HtmlWebBasicView.this.menuControl.resetMenu();
						}
						break;

					// The scheme prefix, 4 characters for tel and 7 for mailto, is lowercased
					// before handing off, so TEL:0123 becomes tel:0123. The URL was queued by
					// shouldOverrideUrlLoading, so this runs after that WebView callback has
					// returned.
					case MSG_TEL:
						if( msg.obj != null && msg.obj instanceof String ) {
							String telNo = lowercasePrefix( (String) msg.obj, 4 );
							HtmlWebBasicView.this.contentEventListener.startTel( telNo );
						}
						break;

					case MSG_MAILTO:
						if( msg.obj != null && msg.obj instanceof String ) {
							String accounts = lowercasePrefix( (String) msg.obj, 7 );
							HtmlWebBasicView.this.contentEventListener.startMailTo( accounts );
						}
						break;

					// Tap queued PINCH_SWIPE_DELAY_MS earlier by onSingleTapConfirmed. It is
					// dropped if the menu was disabled in the meantime.
					case MSG_TOUCH:
						if( HtmlWebBasicView.this.menuEnabled )
							HtmlWebBasicView.this.gestureHandler.handleTapWithMenu( (MotionEvent) msg.obj );
						break;

					// Takes a view-sized capture for the turn effect. The first successful capture
					// is discarded and retried after the render-batch delay, and the next one is
					// handed to the effect view. The page is then marked captured and ready,
					// scroll bars appear and the white placeholder is dropped.
					case CAPTURE_MESSAGE:
						try {
							Thread.yield();
							final Bitmap bmp = HtmlWebBasicView.this.getCaptureBitmap();
							if( bmp == null ) {
								if( !waitingForCapture ) {
									waitingForCapture = true;
									captureRetries = 0;
								}
								if( captureRetries < MAX_CAPTURE_RETRIES ) {
									HtmlWebBasicView.this.eventHandler.sendEmptyMessageDelayed( CAPTURE_MESSAGE, 10L );
									captureRetries++;
								}
								else {
									waitingForCapture = false;
									captureRetries = 0;
									HtmlWebBasicView.this.viewerListener.onPageReady();
									// zoomEffectPending is cleared after the first run, so the
									// zoom effect plays once per load(). While the flag is true,
									// touch, key and trackball dispatch swallow all input.
									if( zoomEffectPending ) {
										HtmlWebBasicView.this.contentEventListener.startPageZoomEffect( true, null, HtmlWebBasicView.this, null );
										zoomEffectPending = false;
									}
									HtmlWebBasicView.this.viewMoveListener.onBack();
									HtmlWebBasicView.this.pageCaptured = true;
									HtmlWebBasicView.this.showWhiteBackground = false;
									HtmlWebBasicView.this.setHorizontalScrollBarEnabled( true );
									HtmlWebBasicView.this.setVerticalScrollBarEnabled( true );
									invalidate();
								}
							}
							else {
								if( waitingForCapture ) {
									waitingForCapture = false;
									captureRetries = 0;
								}
								if( HtmlWebBasicView.this.skipFirstCapture ) {
									HtmlWebBasicView.this.skipFirstCapture = false;
									bmp.recycle();
									HtmlWebBasicView.this.eventHandler.sendEmptyMessageDelayed( CAPTURE_MESSAGE, DeviceDisplayUtil.getMaxRenderBatch() );
								}
								else {
									// The bitmap is recycled straight after setEffectBitmap, so
									// the effect view has to take what it needs during that call.
									HtmlWebBasicView.this.effectView.setEffectBitmap( bmp );
									bmp.recycle();
									HtmlWebBasicView.this.viewerListener.onPageReady();
									if( zoomEffectPending ) {
										HtmlWebBasicView.this.contentEventListener.startPageZoomEffect( true, null, HtmlWebBasicView.this, null );
										zoomEffectPending = false;
									}
									HtmlWebBasicView.this.viewMoveListener.onBack();
									HtmlWebBasicView.this.pageCaptured = true;
									HtmlWebBasicView.this.showWhiteBackground = false;
									HtmlWebBasicView.this.setHorizontalScrollBarEnabled( true );
									HtmlWebBasicView.this.setVerticalScrollBarEnabled( true );
									invalidate();

								}
							}
						}
						catch( Exception e ) {
							reportError( e );
						}
						catch( java.lang.OutOfMemoryError oom ) {
							// A capture allocation that runs out of memory is reported as viewer
							// error 76426 instead of propagating.
							reportError( new ViewerException( 76426, oom ) );
						}
						break;

					// Deferred completion posted by finishTurn; the array holds nextPage first and
					// isLeft second.
					case MSG_SCROLL_RESULT:
						if( msg.obj != null && msg.obj instanceof boolean[] ) {
							boolean[] args = (boolean[]) msg.obj;
							HtmlWebBasicView.this.notifyPageTurned( args[0], args[1] );
						}
						break;
				}
			}
			catch( Exception e ) {
				reportError( new ViewerException( ERROR_CODE_WEB_VIEW, "90040", e ) );
			}
		}
	};

	/**
	 * Forwards two-finger gestures to the page while gestureEnabled. Each pinch, start and rotate
	 * callback stores both pointer positions in xs and ys, and onMultiTouchEnd reports those
	 * stored positions rather than reading its own event.
	 */
	private MultiTouchDetector.OnMultiTouchListener pinchListener = new MultiTouchDetector.OnMultiTouchListener() {
		private float[] xs = new float[2];
		private float[] ys = new float[2];

		@Override
		public boolean onPinchIn( MotionEvent ev, int centerX, int centerY, Point moveVector ) {
			for( int i = 0; i < 2; i++ ) {
				xs[i] = ev.getX( i );
				ys[i] = ev.getY( i );
			}
			// Returns true when the pinch is consumed: either sent to the page, or answered with a
			// not-supported toast when zoom is off in normal mode. Any other case returns false to
			// the caller.
			if( HtmlWebBasicView.this.gestureEnabled ) {
				// Arguments are x0,y0,x1,y1,centerX,centerY,dx,dy in view pixels, each truncated
				// to int.
				HtmlWebBasicView.this.dispatchJsEvent( EVENT_PINCH_IN, String.format( "%d,%d,%d,%d,%d,%d,%d,%d", new Object[] {
						Integer.valueOf( (int) ev.getX( 0 ) ), Integer.valueOf( (int) ev.getY( 0 ) ),
						Integer.valueOf( (int) ev.getX( 1 ) ), Integer.valueOf( (int) ev.getY( 1 ) ),
						Integer.valueOf( centerX ), Integer.valueOf( centerY ),
						Integer.valueOf( moveVector.x ), Integer.valueOf( moveVector.y )
				} ) );
			}
			else if( !HtmlWebBasicView.this.webSettings.supportZoom() && !HtmlWebBasicView.this.activeMode ) {
				DialogUtil.showToast( HtmlWebBasicView.this.getContext(), ResourceIds.StringIds.zoom_not_supported );
			}
			else {
				return false;
			}
			return true;
		}

		@Override
		public boolean onPinchOut( MotionEvent ev, int centerX, int centerY, Point moveVector ) {
			for( int i = 0; i < 2; i++ ) {
				xs[i] = ev.getX( i );
				ys[i] = ev.getY( i );
			}
			if( HtmlWebBasicView.this.gestureEnabled ) {
				HtmlWebBasicView.this.dispatchJsEvent( EVENT_PINCH_OUT, String.format( "%d,%d,%d,%d,%d,%d,%d,%d", new Object[] {
						Integer.valueOf( (int) ev.getX( 0 ) ), Integer.valueOf( (int) ev.getY( 0 ) ),
						Integer.valueOf( (int) ev.getX( 1 ) ), Integer.valueOf( (int) ev.getY( 1 ) ),
						Integer.valueOf( centerX ), Integer.valueOf( centerY ),
						Integer.valueOf( moveVector.x ), Integer.valueOf( moveVector.y )
				} ) );
			}
			else if( !HtmlWebBasicView.this.webSettings.supportZoom() && !HtmlWebBasicView.this.activeMode ) {
				DialogUtil.showToast( HtmlWebBasicView.this.getContext(), ResourceIds.StringIds.zoom_not_supported );
			}
			else {
				return false;
			}
			return true;
		}

		@Override
		public boolean onMultiTouchStart( MotionEvent ev ) {
			for( int i = 0; i < 2; i++ ) {
				xs[i] = ev.getX( i );
				ys[i] = ev.getY( i );
			}
			if( HtmlWebBasicView.this.gestureEnabled ) {
				HtmlWebBasicView.this.dispatchJsEvent( EVENT_PINCH_MODE_START, String.format( "%d,%d,%d,%d", new Object[] {
						Integer.valueOf( (int) ev.getX( 0 ) ), Integer.valueOf( (int) ev.getY( 0 ) ),
						Integer.valueOf( (int) ev.getX( 1 ) ), Integer.valueOf( (int) ev.getY( 1 ) )
				} ) );
			}
			else {
				return false;
			}
			return true;
		}

		@Override
		public boolean onMultiTouchEnd( MotionEvent ev ) {
			if( HtmlWebBasicView.this.gestureEnabled ) {
				HtmlWebBasicView.this.dispatchJsEvent( EVENT_PINCH_MODE_END, String.format( "%d,%d,%d,%d", new Object[] {
						Integer.valueOf( (int) xs[0] ), Integer.valueOf( (int) ys[0] ),
						Integer.valueOf( (int) xs[1] ), Integer.valueOf( (int) ys[1] )
				} ) );
			}
			else {
				return false;
			}
			return true;
		}

		@Override
		public boolean onRotate( MotionEvent ev, int angle, Point centerPoint ) {
			for( int i = 0; i < 2; i++ ) {
				xs[i] = ev.getX( i );
				ys[i] = ev.getY( i );
			}
			return false;
		}
	};

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap( MotionEvent e ) {
			// With gestures off and the page in normal mode, a double tap only shows a toast. It
			// reads double-tap zoom disabled when zoom is supported and zoom not supported
			// otherwise, and only active mode reaches the default handling.
			if( HtmlWebBasicView.this.gestureEnabled ) {
				HtmlWebBasicView.this.dispatchJsEvent( EVENT_DOUBLE_TAP, String.format( "%d,%d", new Object[] {
						Integer.valueOf( (int) e.getX() ), Integer.valueOf( (int) e.getY() )
				} ) );
				return true;
			}
			try {
				if( !HtmlWebBasicView.this.activeMode ) {
					if( HtmlWebBasicView.this.webSettings.supportZoom() ) {
						DialogUtil.showToast( HtmlWebBasicView.this.getContext(), ResourceIds.StringIds.double_tap_zoom_disabled );
					}
					else {
						DialogUtil.showToast( HtmlWebBasicView.this.getContext(), ResourceIds.StringIds.zoom_not_supported );
					}
					return true;
				}
			}
			catch( Exception ex ) {
				reportError( new ViewerException( 75009, ex ) );
			}
			return super.onDoubleTap( e );
		}

		@Override
		public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
			// The page receives the start point, end point and both velocities. A fling with a
			// missing start or end event is still consumed, but nothing is sent.
			if( HtmlWebBasicView.this.gestureEnabled ) {
				if( e1 != null && e2 != null ) {
					HtmlWebBasicView.this.dispatchJsEvent( EVENT_FLING, String.format( "%d,%d,%d,%d,%f,%f", new Object[] {
							Integer.valueOf( (int) e1.getX() ), Integer.valueOf( (int) e1.getY() ),
							Integer.valueOf( (int) e2.getX() ), Integer.valueOf( (int) e2.getY() ),
							Float.valueOf( velocityX ), Float.valueOf( velocityY )
					} ) );
				}
			}
			else {
				return super.onFling( e1, e2, velocityX, velocityY );
			}
			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean onSingleTapConfirmed( MotionEvent e ) {
			// While gestures are enabled, taps in the zones used for page turning go to the page.
			// In landscape during search these are vertical zones 4 and 5; otherwise they are
			// horizontal zones 1 and 3. Any other tap falls through to the menu logic below.
			if( gestureEnabled ) {
				int width = getWidth();
				int height = getHeight();
				// 画面表示状態の縦横判定
				if( width > height ) {
					// 横Fit判定
					if( BookmarkControl.getInstance( getContext() ).isSearch() ) { // 横Fit
						Logger.logInfo( "htmlwebBasicViewer", "横Fit" );
						// 縦方向のタッチ領域を取得する
						int y = TouchController.getVerticalZone( e, getHeight() );
						if( y == 4 || y == 5 ) {
							// タッチ位置をJSに渡す
							dispatchJsEvent( EVENT_SINGLE_TAP, String.format( "%d,%d", new Object[] {
									Integer.valueOf( (int) e.getX() ), Integer.valueOf( (int) e.getY() )
							} ) );
							return true;
						}
					}
					else { // 横Fitでない
						Logger.logInfo( "htmlwebBasicViewer", "横Fitでない" );
						int x = TouchController.getHorizontalZone( e, getWidth() );
						if( x == 1 || x == 3 ) {
							// タッチ位置をJSに渡す
							dispatchJsEvent( EVENT_SINGLE_TAP, String.format( "%d,%d", new Object[] {
									Integer.valueOf( (int) e.getX() ), Integer.valueOf( (int) e.getY() )
							} ) );
							return true;
						}
					}
				}
				else { // 座標判定処理
						// 横方向のタッチ領域を取得する
					int x = TouchController.getHorizontalZone( e, getWidth() );
					if( x == 1 || x == 3 ) {
						// タッチ位置をJSに渡す
						dispatchJsEvent( EVENT_SINGLE_TAP, String.format( "%d,%d", new Object[] {
								Integer.valueOf( (int) e.getX() ), Integer.valueOf( (int) e.getY() )
						} ) );
						return true;
					}

				}

			}
			try {
				// In normal mode with the menu enabled, the tap is copied with MotionEvent.obtain,
				// because the framework reuses the original event after dispatch. The copy is
				// queued for PINCH_SWIPE_DELAY_MS, and a newer tap replaces it while a link click
				// removes it.
				if( !activeMode && menuEnabled ) {
					tapPending = true;
					sendTapDelayed( MotionEvent.obtain( e ) );
					return true;
				}
			}
			catch( Exception ex ) {
				reportError( new ViewerException( 75009, ex ) );
			}
			super.onSingleTapConfirmed( e );
			return true;
		}

	};

	/**
	 * エフェクト用のリスナ。
	 */
	private EffectListener effectListener = new EffectListener() {

		/**
		 * エフェクト終了時に呼び出されます。
		 * 
		 * @see jp.co.welrirel.xmdf.xmdfng.ui.view.effect.EffectListener#onEffectFinished
		 *      (int)
		 */
		@Override
		public void onEffectFinished( int fingerPos ) {
			// Tracks whether the overlay effect is running, so the link handler can stop loads
			// meanwhile. When the effect finishes and the effect view does not report done, the
			// controller moves to the view in linkInfo, which the VIEW link case set before
			// starting the effect.
			if( effectView != null && !effectView.isEffectDone() ) {
				HtmlWebBasicView.this.viewMoveListener.moveToPosition( HtmlWebBasicView.this.linkInfo.getViewId(), HtmlWebBasicView.this.linkInfo, 2 );
			}
			HtmlWebBasicView.this.effectRunning = false;
		}

		/**
		 * エフェクト開始時に呼び出されます。
		 * 
		 * @see jp.co.welrirel.xmdf.xmdfng.ui.view.effect.EffectListener#onEffectStarted
		 *      ()
		 */
		@Override
		public void onEffectStarted() {
			HtmlWebBasicView.this.effectRunning = true;
		}

	};

	/**
	 * Singletons fetched in init. clearSelection uses bookmarkControl, while saveBookmark and the
	 * tap and reset logic call BookmarkControl.getInstance again.
	 */
	private BookmarkControl bookmarkControl;
	private MenuManager menuControl;
	/**
	 * ページめくり時に必要な情報を保持するクラス。
	 */
	private PageViewController viewMoveListener;
	/**
	 * 指定位置に遷移するために必要な情報を保持するクラス。
	 */
	private BookmarkInfo linkInfo;
	/**
	 * スワイプ処理用のリスナ。
	 */
	private TouchController gestureHandler;
	/**
	 * Canvas over internalBitmap, handed out by getInternalCanvas for other code to draw into.
	 * onDraw locks on it while copying the bitmap to the screen.
	 */
	private Canvas internalCanvas;
	/** スワイプアニメーション用のリスナ。 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		/**
		 * アニメーション終了時に呼び出されます。
		 * 
		 * @see android.view.animation.Animation.AnimationListener#onAnimationEnd
		 *      (android.view.animation.Animation)
		 */
		@Override
		public void onAnimationEnd( Animation arg0 ) {
			// The snapshot is recycled both when the slide-back starts and when it ends, so onDraw
			// draws the live page during the animation.
			if( HtmlWebBasicView.this.animationBitmap != null ) {
				HtmlWebBasicView.this.animationBitmap.recycle();
				HtmlWebBasicView.this.animationBitmap = null;
			}
		}

		/**
		 * アニメーション開始時に呼び出されます。
		 * 
		 * @see android.view.animation.Animation.AnimationListener#onAnimationStart
		 *      (android.view.animation.Animation)
		 */
		@Override
		public void onAnimationStart( Animation arg0 ) {
			if( HtmlWebBasicView.this.animationBitmap != null ) {
				HtmlWebBasicView.this.animationBitmap.recycle();
				HtmlWebBasicView.this.animationBitmap = null;
			}
		}

		/**
		 * アニメーションリピート時に呼び出されます。
		 * 
		 * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat
		 *      (android.view.animation.Animation)
		 */
		@Override
		public void onAnimationRepeat( Animation arg0 ) {

		}

	};
	/**
	 * Offscreen bitmap and its placement, both set by createInternalCanvas. onDraw draws the
	 * bitmap at internalRect's top-left while internalCanvasReady is true. refreshing is set
	 * through setRefleshingFlag and consumed by the next onDraw.
	 */
	private Bitmap internalBitmap;
	private Rect internalRect;
	private boolean refreshing;
	/**
	 * Passed unchanged to startIntent for intent-type links; it stays null until setIntent is
	 * called.
	 */
	private Intent intent;
	/**
	 * touchStartY is the finger position when the swipe snapshot was taken, and animationX and
	 * animationY are where onDraw places the snapshot.
	 */
	private float touchStartY;
	private float animationY;
	private float animationX;

	/**
	 * リンクエラーダイアログのボタン押下リスナ。
	 */
	private android.content.DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

		/**
		 * ダイアログのOKボタンの押下処理。何もしません。
		 * 
		 * @see android.content.DialogInterface.OnClickListener#onClick
		 *      (android.content.DialogInterface, int)
		 */
		@Override
		public void onClick( DialogInterface arg0, int arg1 ) {
		}
	};

	/**
	 * The listener is stored before init runs, and init runs after super(context), so
	 * getSettings() and the gesture wiring see a constructed WebView.
	 */
	public HtmlWebBasicView( Context context, PageViewListener listener ) throws ViewerException {
		super( context );
		this.viewerListener = listener;
		init( context );
	}

	/**
	 * True once the visible width reaches the right end. For example, range 1500, extent 500 and
	 * offset 1000 give 1500 >= 1500. A page no wider than the view is at both ends.
	 */
	private boolean isScrolledToEnd() {
		return computeHorizontalScrollExtent() + computeHorizontalScrollOffset() >= computeHorizontalScrollRange();
	}

	/**
	 * Translates a MotionEvent into _FromApp mouse calls for the page. Coordinates are view
	 * positions plus the current scroll, so they are page positions truncated to int. getAction()
	 * is compared whole, so a pointer-down or pointer-up code matches only the pointer index it
	 * carries in bits 8 and up.
	 */
	private void sendMouseEvent( MotionEvent event ) {
		if( event.getPointerCount() <= 0 ) {
			return;
		}

		// This action code is reported as a release of pointer 0, followed by a second release
		// that uses pointer 1 when it exists and pointer 0 again otherwise.
		if( event.getAction() == 517 ) {
			dispatchJsEvent( EVENT_MOUSE_UP, String.format( "%d,%d", new Object[] {
					Integer.valueOf( (int) event.getX( 0 ) + getScrollX() ), Integer.valueOf( (int) event.getY( 0 ) + getScrollY() )
			} ) );

			if( event.getPointerCount() >= 2 ) {
				dispatchJsEvent( EVENT_MOUSE_UP2, String.format( "%d,%d", new Object[] {
						Integer.valueOf( (int) event.getX( 1 ) + getScrollX() ), Integer.valueOf( (int) event.getY( 1 ) + getScrollY() )
				} ) );
			}
			else {
				dispatchJsEvent( EVENT_MOUSE_UP2, String.format( "%d,%d", new Object[] {
						Integer.valueOf( (int) event.getX( 0 ) + getScrollX() ), Integer.valueOf( (int) event.getY( 0 ) + getScrollY() )
				} ) );
			}
		}
		else if( (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 3 ) {
			// When one of three pointers lifts, the index from bits 8 and up names it, and the two
			// remaining pointers are reported as fresh presses. For example, index 0 lifting
			// reports pointers 1 and 2; with three or more pointers and any other action nothing
			// is sent.
			switch( event.getAction() >> 8 ) {
				case 0:
					dispatchJsEvent( EVENT_MOUSE_DOWN, String.format( "%d,%d", new Object[] {
							Integer.valueOf( (int) event.getX( 1 ) + getScrollX() ), Integer.valueOf( (int) event.getY( 1 ) + getScrollY() )
					} ) );
					dispatchJsEvent( EVENT_MOUSE_DOWN2, String.format( "%d,%d", new Object[] {
							Integer.valueOf( (int) event.getX( 2 ) + getScrollX() ), Integer.valueOf( (int) event.getY( 2 ) + getScrollY() )
					} ) );
					break;

				case 1:
					dispatchJsEvent( EVENT_MOUSE_DOWN, String.format( "%d,%d", new Object[] {
							Integer.valueOf( (int) event.getX( 0 ) + getScrollX() ), Integer.valueOf( (int) event.getY( 0 ) + getScrollY() )
					} ) );
					dispatchJsEvent( EVENT_MOUSE_DOWN2, String.format( "%d,%d", new Object[] {
							Integer.valueOf( (int) event.getX( 2 ) + getScrollX() ), Integer.valueOf( (int) event.getY( 2 ) + getScrollY() )
					} ) );
					break;

				case 2:
					dispatchJsEvent( EVENT_MOUSE_DOWN, String.format( "%d,%d", new Object[] {
							Integer.valueOf( (int) event.getX( 0 ) + getScrollX() ), Integer.valueOf( (int) event.getY( 0 ) + getScrollY() )
					} ) );
					dispatchJsEvent( EVENT_MOUSE_DOWN2, String.format( "%d,%d", new Object[] {
							Integer.valueOf( (int) event.getX( 1 ) + getScrollX() ), Integer.valueOf( (int) event.getY( 1 ) + getScrollY() )
					} ) );
					break;
			}
		}
		else if( event.getPointerCount() >= 3 ) {

		}
		else {
			switch( event.getAction() ) {
				case 0:
				case 5:
					dispatchJsEvent( EVENT_MOUSE_DOWN, String.format( "%d,%d", new Object[] {
							Integer.valueOf( (int) event.getX( 0 ) + getScrollX() ), Integer.valueOf( (int) event.getY( 0 ) + getScrollY() )
					} ) );
					break;

				case 262:
					this.secondPointerDown = false;
					int x = event.getPointerCount() >= 2 ? (int) event.getX( 1 ) : (int) event.getX( 0 );
					float y = event.getPointerCount() >= 2 ? event.getY( 1 ) : event.getY( 0 );
					dispatchJsEvent( EVENT_MOUSE_UP2, String.format( "%d,%d", new Object[] {
							Integer.valueOf( x + getScrollX() ), Integer.valueOf( (int) y + getScrollY() )
					} ) );
					break;

				case 6:
					dispatchJsEvent( EVENT_MOUSE_UP, String.format( "%d,%d", new Object[] {
							Integer.valueOf( (int) event.getX( 0 ) + getScrollX() ), Integer.valueOf( (int) event.getY( 0 ) + getScrollY() )
					} ) );
					break;

				case 261:
					this.secondPointerDown = true;
					x = event.getPointerCount() >= 2 ? (int) event.getX( 1 ) : (int) event.getX( 0 );
					y = event.getPointerCount() >= 2 ? event.getY( 1 ) : event.getY( 0 );
					dispatchJsEvent( EVENT_MOUSE_DOWN2, String.format( "%d,%d", new Object[] {
							Integer.valueOf( x + getScrollX() ), Integer.valueOf( (int) y + getScrollY() )
					} ) );
					break;

				// secondPointerDown follows the second finger's own down and up codes. If the
				// first finger lifted first, the flag is still true at the final up, which is then
				// reported as the second pointer's release.
				case 1:
					if( this.secondPointerDown ) {
						dispatchJsEvent( EVENT_MOUSE_UP2, String.format( "%d,%d", new Object[] {
								Integer.valueOf( (int) event.getX( 0 ) + getScrollX() ), Integer.valueOf( (int) event.getY( 0 ) + getScrollY() )
						} ) );
						this.secondPointerDown = false;
					}
					else {
						dispatchJsEvent( EVENT_MOUSE_UP, String.format( "%d,%d", new Object[] {
								Integer.valueOf( (int) event.getX( 0 ) + getScrollX() ), Integer.valueOf( (int) event.getY( 0 ) + getScrollY() )
						} ) );
					}
					break;
				// Moves always report pointer 0. The second slot is -1,-1 unless exactly two
				// pointers are down.
				case 2:
					float x2 = -1.0f;
					float y2 = -1.0f;
					if( event.getPointerCount() == 2 ) {
						x2 = event.getX( 1 ) + getScrollX();
						y2 = event.getY( 1 ) + getScrollY();
					}

					dispatchJsEvent( EVENT_MOUSE_MOVE, String.format( "%d,%d,%d,%d", new Object[] {
							Integer.valueOf( (int) event.getX( 0 ) + getScrollX() ), Integer.valueOf( (int) event.getY( 0 ) + getScrollY() ),
							Integer.valueOf( (int) x2 ), Integer.valueOf( (int) y2 )
					} ) );
					break;

			}
		}
	}

	
	/**
	 * 描画キャッシュを破棄します。
	 */
	private void clearDrawingCache() {
		destroyDrawingCache();
		setDrawingCacheEnabled( false );
	}

	/**
	 * ドラッグ終了を通知します。
	 * 
	 * @param nextPage
	 *            ページめくり方向。
	 * @param isLeft
	 *            現在ページ。
	 */
	private void notifyPageTurned( boolean nextPage, boolean isLeft ) {
		// Reached only from MSG_SCROLL_RESULT. It repeats the orientation reset before re-entering
		// finishTurn, which may queue the completion again.
		contentEventListener.setBookMovieOrientation( false );
		turnPageListener.finishTurn( nextPage, isLeft );
	}

	/**
	 * エラー通知を行います。
	 * 
	 * @param ex
	 *            エラー情報を保持した例外クラス。
	 */
	private void reportError( Exception ex ) {
		// Without a content listener, the error is rethrown as an unchecked exception carrying the
		// original as its cause and stack trace, so the failure escapes to the caller instead of
		// being dropped.
		if( contentEventListener == null ) {
			RuntimeException returnEx = new RuntimeException();
			returnEx.initCause( ex );
			returnEx.setStackTrace( ex.getStackTrace() );
			throw returnEx;
		}
		contentEventListener.onViewerException( ex );

	}

	/**
	 * Active-mode counterpart of sendMouseEvent, used by onTouchEvent when content touch events
	 * are off. It calls the page's global mouse functions directly with float page coordinates,
	 * and it reports 0,0 for an absent second pointer in moves.
	 */
	private void sendMouseEventJs( MotionEvent event ) {
		if( event.getAction() == 517 ) {
			loadUrl( String.format( JS_MOUSE_UP_XY, new Object[] {
					Float.valueOf( event.getX( 0 ) + getScrollX() ), Float.valueOf( event.getY( 0 ) + getScrollY() )
			} ) );
			loadUrl( String.format( JS_MOUSE_UP_XY2, new Object[] {
					Float.valueOf( event.getX( 1 ) + getScrollX() ), Float.valueOf( event.getY( 1 ) + getScrollY() )
			} ) );
		}
		else if( (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 3 ) {
			switch( event.getAction() >> 8 ) {
				case 0:
					loadUrl( String.format( JS_MOUSE_DOWN_XY, new Object[] {
							Float.valueOf( event.getX( 1 ) + getScrollX() ), Float.valueOf( event.getY( 1 ) + getScrollY() )
					} ) );
					loadUrl( String.format( JS_MOUSE_DOWN_XY2, new Object[] {
							Float.valueOf( event.getX( 2 ) + getScrollX() ), Float.valueOf( event.getY( 2 ) + getScrollY() )
					} ) );
					break;

				case 1:
					loadUrl( String.format( JS_MOUSE_DOWN_XY, new Object[] {
							Float.valueOf( event.getX( 0 ) + getScrollX() ), Float.valueOf( event.getY( 0 ) + getScrollY() )
					} ) );
					loadUrl( String.format( JS_MOUSE_DOWN_XY2, new Object[] {
							Float.valueOf( event.getX( 2 ) + getScrollX() ), Float.valueOf( event.getY( 2 ) + getScrollY() )
					} ) );
					break;

				case 2:
					loadUrl( String.format( JS_MOUSE_DOWN_XY, new Object[] {
							Float.valueOf( event.getX( 0 ) + getScrollX() ), Float.valueOf( event.getY( 0 ) + getScrollY() )
					} ) );
					loadUrl( String.format( JS_MOUSE_DOWN_XY2, new Object[] {
							Float.valueOf( event.getX( 1 ) + getScrollX() ), Float.valueOf( event.getY( 1 ) + getScrollY() )
					} ) );
					break;
			}
		}
		else if( event.getPointerCount() >= 3 ) {

		}
		else {
			switch( event.getAction() ) {
				case 0:
				case 5:
					loadUrl( String.format( JS_MOUSE_DOWN_XY, new Object[] {
							Float.valueOf( event.getX( 0 ) + getScrollX() ), Float.valueOf( event.getY( 0 ) + getScrollY() )
					} ) );
					break;

				case 262:
					loadUrl( String.format( JS_MOUSE_UP_XY2, new Object[] {
							Float.valueOf( event.getX( 1 ) + getScrollX() ), Float.valueOf( event.getY( 1 ) + getScrollY() )
					} ) );
					this.secondPointerDown = false;
					break;
				case 1:
					if( this.secondPointerDown ) {
						loadUrl( String.format( JS_MOUSE_UP_XY2, new Object[] {
								Float.valueOf( event.getX( 0 ) + getScrollX() ), Float.valueOf( event.getY( 0 ) + getScrollY() )
						} ) );
						this.secondPointerDown = false;
					}
					else {
						loadUrl( String.format( JS_MOUSE_UP_XY, new Object[] {
								Float.valueOf( event.getX( 0 ) + getScrollX() ), Float.valueOf( event.getY( 0 ) + getScrollY() )
						} ) );
					}
					break;
				case 2:
					float x2 = 0.0f;
					float y2 = 0.0f;
					if( event.getPointerCount() == 2 ) {
						x2 = event.getX( 1 ) + getScrollX();
						y2 = event.getY( 1 ) + getScrollY();
					}

					loadUrl( String.format( JS_MOUSE_MOVE_XY, new Object[] {
							Float.valueOf( event.getX( 0 ) + getScrollX() ), Float.valueOf( event.getY( 0 ) + getScrollY() ),
							Float.valueOf( x2 ), Float.valueOf( y2 )
					} ) );
					break;

				case 261:
					loadUrl( String.format( JS_MOUSE_DOWN_XY2, new Object[] {
							Float.valueOf( event.getX( 1 ) + getScrollX() ), Float.valueOf( event.getY( 1 ) + getScrollY() )
					} ) );
					this.secondPointerDown = true;
					break;
				case 6:
					loadUrl( String.format( JS_MOUSE_UP_XY, new Object[] {
							Float.valueOf( event.getX( 0 ) + getScrollX() ), Float.valueOf( event.getY( 0 ) + getScrollY() )
					} ) );
					break;

			}
		}
	}

	/**
	 * Drag effect for normal mode that takes effect only while animating is true. The first move
	 * at the top or bottom of the vertical scroll freezes the page into animationBitmap, and later
	 * moves shift it by the finger's travel. Release slides it back over ANIMATION_DURATION_MS.
	 * The method never consumes the event.
	 */
	private boolean handleSwipe( MotionEvent ev ) {
		try {
			switch( ev.getAction() ) {
				case 2:
					if( this.animating ) {
						if( this.animationBitmap == null ) {
							this.verticalScrollRange = computeVerticalScrollRange();
							this.verticalScrollExtent = computeVerticalScrollExtent();
							this.verticalScrollOffset = computeVerticalScrollOffset();
							// Only a page already at its top (offset 0) or its bottom is
							// snapshotted. For example, range 3000, extent 1000 and offset 2000
							// meets 3000 == 1000 + 2000.
							if( this.verticalScrollRange == this.verticalScrollExtent + this.verticalScrollOffset
									|| this.verticalScrollOffset == 0 ) {
								setDrawingCacheEnabled( true );
								buildDrawingCache();
								this.animationBitmap = Bitmap.createBitmap( getDrawingCache() );
								destroyDrawingCache();
								setDrawingCacheEnabled( false );
								this.touchStartY = ev.getY();
							}
						}
						else {
							this.animationX = 0.0f;
							// The offset is the finger travel since the snapshot plus the scroll
							// offset; onDraw drops the snapshot once this passes the scroll
							// bounds.
							this.animationY = ev.getY() - this.touchStartY + this.verticalScrollOffset;
							invalidate();
						}
					}
					break;

				case 1:
					if( this.animating && this.animationBitmap != null ) {
						this.animationY = ev.getY() - this.touchStartY;
						Animation anim = new TranslateAnimation( this.animationX, 0.0f, this.animationY, 0.0f );
						anim.setDuration( ANIMATION_DURATION_MS );
						anim.setAnimationListener( this.animationListener );
						startAnimation( anim );
					}
					break;
			}
		}
		catch( OutOfMemoryError oom ) {
			this.contentEventListener.onViewerException( new ViewerException( 76426, oom ) );
		}
		return false;
	}

	/**
	 * Queues url on pageUrlHandler and returns true only when the view has a non-zero size and url
	 * is non-empty; otherwise it returns false and the caller keeps the URL pending. A newer URL
	 * replaces any still queued.
	 */
	private boolean loadUrlDelayed( String url ) throws ViewerException {
		try {
			if( getWidth() != 0 && getHeight() != 0 ) {
				if( !TextUtils.isEmpty( url ) && this.pageUrlHandler != null ) {
					this.pageUrlHandler.removeMessages( MSG_MOVE_URL );
					Message msg = this.pageUrlHandler.obtainMessage( MSG_MOVE_URL, url );
					this.pageUrlHandler.sendMessage( msg );
					return true;
				}
			}
			return false;
		}
		catch( Exception e ) {
			throw new ViewerException( ERROR_CODE_WEB_VIEW, "90036", e );
		}
	}

	/**
	 * ページ変更を通知します。
	 * 
	 * @param nextPage
	 *            ページめくり方向。
	 * @param isLeft
	 *            現在ページ。
	 */
	private void finishPageTurn( boolean nextPage, boolean isLeft ) {
		// Forward turns report (isLeft, true) and resume the controller's view; backward turns
		// report (true, isLeft) and end the page.
		if( nextPage ) {
			if( this.viewerListener != null ) {
				this.viewerListener.onOrientationChange( isLeft, true );
			}
			this.viewMoveListener.onResumeView();
		}
		else {
			if( this.viewerListener != null ) {
				this.viewerListener.onOrientationChange( true, isLeft );
			}
			this.viewMoveListener.onPageEnd();
		}
	}

	/**
	 * Switches the page between active and normal mode. It does nothing when the mode is unchanged
	 * or after release has cleared eventHandler. Entering active mode queues hiding the bookmark
	 * icon, and leaving it queues saving the bookmark, in both cases after the script call has
	 * been issued. removeMessages keeps at most one of each queued.
	 */
	private void setActiveModeInternal( boolean active ) {
		if( this.eventHandler != null ) {
			if( this.activeMode == active ) {
				return;
			}
			this.activeMode = active;
			if( active ) {
				try {
					loadUrl( JS_SET_ACTIVE_MODE );
					this.eventHandler.removeMessages( MSG_HIDE_BOOKMARK );
					this.eventHandler.sendEmptyMessage( MSG_HIDE_BOOKMARK );
				}
				catch( Exception e ) {
					reportError( new ViewerException( 75007, "90037", e ) );
				}
			}
			else {
				try {
					loadUrl( JS_SET_NORMAL_MODE );
					this.eventHandler.removeMessages( MSG_SET_NORMAL );
					this.eventHandler.sendEmptyMessage( MSG_SET_NORMAL );
				}
				catch( Exception e ) {
					reportError( new ViewerException( 75002, "90038", e ) );
				}
			}
		}
	}

	/**
	 * Lowercases the first length characters and leaves the rest unchanged; null or empty input
	 * returns null. The string must be at least length characters long, because the loop indexes
	 * it without a bounds check.
	 */
	private static String lowercasePrefix( String original, int length ) {
		if( !TextUtils.isEmpty( original ) ) {
			char[] chars = original.toCharArray();
			for( int i = 0; i < length; i++ ) {
				if( Character.isUpperCase( chars[i] ) ) {
					chars[i] = Character.toLowerCase( chars[i] );
				}
			}
			return new String( chars );
		}
		return null;
	}

	/**
	 * Returns null for an all-digit string, including the empty string, so moveToBookmark sends
	 * that value as a position string. Any other value yields the page from its fragment via
	 * extractPageNumber, which can also be null.
	 */
	private String toPageIndex( String url ) {
		Pattern p = Pattern.compile( "^[0-9]*$" );
		Matcher m = p.matcher( url );
		if( m.find() ) {
			return null;
		}

		return extractPageNumber( url );

	}

	/**
	 * Called before leaving for another screen from a link. menuEnabled goes false at once, so
	 * queued taps are ignored, and a single menu reset is queued.
	 */
	private void disableMenu() {
		if( this.eventHandler != null ) {
			this.menuEnabled = false;
			Thread.yield();
			this.eventHandler.removeMessages( MSG_RESET_MENU );
			this.eventHandler.sendEmptyMessage( MSG_RESET_MENU );
		}
	}

	private void sendTapDelayed( MotionEvent event ) {
		if( this.eventHandler != null ) {
			this.eventHandler.removeMessages( MSG_TOUCH );
			Message msg = this.eventHandler.obtainMessage( MSG_TOUCH, event );

			this.eventHandler.sendMessageDelayed( msg, PINCH_SWIPE_DELAY_MS );
		}
	}

	/**
	 * Queues MSG_TURN_PAGE with nextPage after PINCH_SWIPE_DELAY_MS, replacing any turn already
	 * queued. commitTurn and link clicks cancel it.
	 */
	private void sendMenuDelayed( boolean nextPage ) {
		if( this.eventHandler != null ) {
			this.eventHandler.removeMessages( MSG_TURN_PAGE );
			Message msg = this.eventHandler.obtainMessage( MSG_TURN_PAGE, Boolean.valueOf( nextPage ) );

			this.eventHandler.sendMessageDelayed( msg, PINCH_SWIPE_DELAY_MS );
		}
	}

	/**
	 * Draws a Picture into tempCanvas, shifted up by the vertical scroll and clipped to the view's
	 * bounds in page coordinates. It is scaled to the view width when a wide viewport, the
	 * viewport option or a changed zoom is in effect; for example, a 1440-wide picture on a
	 * 720-wide view scales by 0.5.
	 */
	private void drawPicture( Picture picture ) {
		int scrollY = getScrollY();
		this.matrix.setTranslate( 0.0F, -scrollY );
		this.tempCanvas.setMatrix( this.matrix );

		this.tempCanvas.clipRect(
				new Rect( getLeft(), getTop() + scrollY, getRight(), getBottom() + scrollY )
		);
		if( this.wideViewport || this.viewportApplied || !isScaleUnchanged() ) {
			float s = (float) getWidth() / picture.getWidth();
			this.tempCanvas.scale( s, s );
		}
		picture.draw( this.tempCanvas );
	}

	/**
	 * Maps the picture onto what is on screen. The picture's on-screen width is its width times
	 * the view width over the horizontal scroll range, and the scale is the view width over that.
	 * Example: picture 1000, view 500 and range 2000 give 250 and a scale of 2; scrollX 400 is a
	 * ratio of 0.2, so dx = 1000 × 0.2 × 2 = 400. Returns false when either range is zero or the
	 * rendered width is under 0.01.
	 */
	private boolean drawScaledPicture( Picture picture ) {
		float pWidth = picture.getWidth();
		float pHeight = picture.getHeight();
		float displayWidth = getWidth();

		int scrollPixelWidth = computeHorizontalScrollRange();
		int scrollPixelHeight = computeVerticalScrollRange();
		if( scrollPixelWidth != 0 && scrollPixelHeight != 0 ) {
			float renderedWidth = pWidth * displayWidth / scrollPixelWidth;

			if( renderedWidth < 0.01F ) {
				return false;
			}
			float s = getWidth() / renderedWidth;

			float scrollRatioX = getScrollX() / (float) scrollPixelWidth;
			float scrollRatioY = getScrollY() / (float) scrollPixelHeight;

			int dx = (int) ( pWidth * scrollRatioX * s );
			int dy = (int) ( pHeight * scrollRatioY * s );

			this.matrix.setTranslate( -dx, -dy );
			this.tempCanvas.setMatrix( this.matrix );

			this.tempCanvas.clipRect( new Rect( getLeft() + dx, getTop() + dy, getRight() + dx, getBottom() + dy ) );

			this.tempCanvas.scale( s, s );
			picture.draw( this.tempCanvas );
			return true;
		}
		return false;
	}

	/**
	 * Sets up the WebView once, turning JavaScript, DOM storage and the database on and zoom off.
	 * It wires the touch controller to this view's listeners and installs a chrome client for
	 * quota and alerts. Scroll bars stay hidden until a capture or page-ready shows them.
	 */
	private void init( Context context ) throws ViewerException {
		webSettings = getSettings();
		webSettings.setJavaScriptEnabled( true );

		setZoom( false );
		setScrollBarStyle( 0x2000000 );
		setScrollbarFadingEnabled( true );
		setClickable( true );

		effectController = new ImageOverlayEffect( this );

		this.gestureHandler = new TouchController( getContext(), this.turnPageListener );
		this.gestureHandler.setGestureFilter( this.pinchListener );
		this.gestureHandler.setGestureListener( this.gestureListener );
		gestureHandler.setFlipEnabled( true );

		this.bookmarkControl = BookmarkControl.getInstance( getContext() );
		this.menuControl = MenuManager.getInstance();

		this.webSettings.setDomStorageEnabled( true );

		this.webSettings.setDatabaseEnabled( true );
		// The database directory is built from the parent of the app's data directory plus a fixed
		// package directory name, not from this app's own data directory.
		String localPath = context.getDir( "dummy", 0 ).getParent();
		String databasePath = new File( localPath ).getParent() + "/jp.co.welrirel.xmdf.xmdfng/databases/htmlview";
		this.webSettings.setDatabasePath( databasePath );

		this.webSettings.setLayoutAlgorithm( WebSettings.LayoutAlgorithm.NORMAL );

		setWebChromeClient( new WebChromeClient() {

			/**
			 * 要求サイズの2倍(上限あり)でクォータを更新する。
			 */
            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                    long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

                // Example: an estimate of 1 MB yields 2 MB, while an estimate of 3 MB would yield
                // 6 MB and is capped at MAX_QUOTA_BYTES.
                long quota = 2 * estimatedSize;
                if (quota > MAX_QUOTA_BYTES) {
                    // set the max limit
                    quota = MAX_QUOTA_BYTES;
                }
                quotaUpdater.updateQuota(quota);
            }
			
			// The alert is modal and cannot be cancelled. Its only button cancels the JsResult,
			// which lets the script blocked in alert() continue.
			@Override
			public boolean onJsAlert( WebView view, String url, String message, JsResult result ) {
				AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
				builder.setMessage( message );
				builder.setCancelable( false );
				builder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						result.cancel();
					}
				} );
				builder.show();
				return true;
			}
		} );

		ViewConfiguration configuration = ViewConfiguration.get( getContext() );
		int doubleTapSlop = configuration.getScaledDoubleTapSlop();
		// Stored squared so onTouchEvent can compare squared distances without taking a square
		// root.
		this.doubleTapSlopSquared = doubleTapSlop * doubleTapSlop;
		this.tapPending = false;
		this.atLeftEdge = true;
		this.atRightEdge = true;
		this.initialScale = 0.0F;

		this.internalCanvas = null;
		this.internalRect = new Rect();
		this.internalBitmap = null;
		this.refreshing = false;
		setHorizontalScrollBarEnabled( false );
		setVerticalScrollBarEnabled( false );
	}

	/**
	 * Example: EVENT_DOUBLE_TAP with "10,20" loads javascript:if(typeof onDoubleTap_FromApp ==
	 * "function" ){onDoubleTap_FromApp(10,20);}, so pages without the handler ignore the event.
	 * args is inserted as given.
	 */
	private void dispatchJsEvent( String eventName, String args ) {
		StringBuilder sb = new StringBuilder();
		sb.append( "javascript:if(typeof " ).append( eventName ).append( APP_EVENT_SUFFIX ).append( " == \"function\" ){" ).append( eventName ).append(
				APP_EVENT_SUFFIX ).append( "(" ).append( args ).append( ");}" );
		loadUrl( sb.toString() );
	}

	/**
	 * Compares the internal canvas rectangle with the two display rectangles ViewerUtils returns
	 * for true and for false. The result is true when it matches neither, or matches the first. It
	 * is false when it matches only the second, or when no canvas rectangle exists.
	 */
	private boolean isLayoutChanged() {
		if( this.internalRect != null ) {
			Rect rect1 = ViewerUtils.getDisplayRect( getContext(), true );
			Rect rect2 = ViewerUtils.getDisplayRect( getContext(), false );
			if( !this.internalRect.equals( rect1 ) && !this.internalRect.equals( rect2 ) ) {
				return true;
			}

			return this.internalRect.equals( rect1 );
		}
		return false;
	}

	private boolean isScrolledToStart() {
		return computeHorizontalScrollOffset() <= 0;
	}

	/**
	 * タップイベント処理が保留中の場合<code>true</code>、そうでなければ<code>false</code>を返します。
	 * 
	 * @return タップイベント処理が保留中の場合<code>true</code>
	 */
	public boolean isTapPending() {
		return this.tapPending;
	}

	public boolean isMoveIdle() {
		return !moveInProgress;
	}

	/**
	 * In OMF view mode, asks the page to jump and leaves moveInProgress true until a refresh is
	 * drawn. The target is a page number when toPageIndex finds one in the position's fragment,
	 * and otherwise the raw position string. In other modes the bookmark is only saved and false
	 * is returned.
	 */
	public boolean moveToBookmark( BookmarkInfo bookmarkInfo ) {
		if( this.viewConfig != null && this.viewConfig.isOmfViewMode() ) {
			this.moveInProgress = true;
			if( this.viewMoveListener != null ) {
				this.viewMoveListener.showPage( 0 );
			}
			String reqType = toPageIndex( bookmarkInfo.getCurrentPosition() );
			if( reqType != null ) {
				loadUrl( String.format( JS_REQUEST_MOVE_PAGE, new Object[] {
						reqType
				} ) );
			}
			else {
				loadUrl( String.format( JS_REQUEST_MOVE_POS_STRING, new Object[] {
						bookmarkInfo.getCurrentPosition()
				} ) );
			}
			return true;
		}
		saveBookmark();
		return false;
	}

	/**
	 * idx is zero-based here and is sent one-based, so idx 4 asks the page for page 5.
	 */
	public boolean movePage( int idx ) {
		if( this.viewConfig != null && this.viewConfig.isOmfViewMode() ) {
			if( this.viewMoveListener != null ) {
				this.viewMoveListener.showPage( 0 );
			}
			this.moveInProgress = true;
			loadUrl( String.format( JS_REQUEST_MOVE_PAGE, new Object[] {
					Integer.valueOf( idx + 1 )
			} ) );
			return true;
		}
		return false;
	}

	/**
	 * 指定ページに移動出来る状態かを返します。常にfalseを返します。
	 */
	public boolean canMovePage( int direction ) {
		return false;
	}

	/**
	 * Records the page, binding and effect settings, then queues the URL; if the view has no size
	 * yet, the URL is kept in pendingUrl for onSizeChanged. When load runs on the handler's
	 * thread, the client set below is installed before the queued load executes.
	 */
	public void load( String url, int page, int eBinding, boolean effect, boolean wideViewport, HtmlViewConfig content ) throws ViewerException {
		try {
			this.viewConfig = content;
			this.pageIndex = page;
			this.binding = eBinding;
			this.zoomEffectPending = effect;
			if( this.viewConfig != null ) {
				// displayMode keeps its previous value when content is null, and the gesture
				// handler gets that value either way.
				this.displayMode = content.getEffect();
			}
			gestureHandler.setLayoutMode( this.displayMode );
			this.wideViewport = wideViewport;
			if( wideViewport ) {
				webSettings.setUseWideViewPort( true );
				webSettings.setLoadWithOverviewMode( true );
			}
			try {
				if( !loadUrlDelayed( url ) ) {
					this.pendingUrl = url;
				}
			}
			catch( Exception e ) {
				throw new ViewerException( ERROR_CODE_WEB_VIEW, "90034", e );
			}
			setWebViewClient( new PageWebViewClient() );
		}
		catch( Exception e ) {
			throw new ViewerException( ERROR_CODE_WEB_VIEW, "90035", e );
		}
	}

	/**
	 * The last page number is the content's volume count, sent as-is.
	 */
	public boolean moveToLastPage() {
		if( this.viewConfig != null && this.viewConfig.isOmfViewMode() ) {
			if( this.viewMoveListener != null ) {
				this.viewMoveListener.showPage( 0 );
			}
			this.moveInProgress = true;
			loadUrl( String.format( JS_REQUEST_MOVE_PAGE, new Object[] {
					Integer.valueOf( this.viewConfig.getVolumeNum() )
			} ) );
			return true;
		}
		return false;
	}

	public boolean moveToNextPage() {
		if( this.viewConfig != null && this.viewConfig.isOmfViewMode() ) {
			loadUrl( JS_REQUEST_MOVE_NEXT_PAGE );
			return true;
		}
		return false;
	}

	/**
	 * Acts only when page turning is disabled for the content and the controller reports it is at
	 * its start. The controller is then told directly to resume its view.
	 */
	public boolean turnToNextScreen() {
		if( !this.turnPageEnabled && this.viewMoveListener.isAtStart() ) {
			if( this.turnPageListener != null ) {
				this.turnPageListener.clearSelection();
			}
			this.viewMoveListener.onResumeView();
			return true;
		}
		return false;
	}

	public boolean movePrevPage() {
		if( this.viewConfig != null && this.viewConfig.isOmfViewMode() ) {
			loadUrl( JS_REQUEST_MOVE_PREV_PAGE );
			return true;
		}
		return false;
	}

	/**
	 * Mirror of turnToNextScreen for the backward direction, gated on the controller's
	 * isEnabledNow.
	 */
	public boolean turnToPrevScreen() {
		if( !this.turnPageEnabled && this.viewMoveListener.isEnabledNow() ) {
			if( this.turnPageListener != null ) {
				this.turnPageListener.clearSelection();
			}
			this.viewMoveListener.onPageEnd();
			return true;
		}
		return false;
	}

	public boolean moveToFirstPage() {
		if( this.viewConfig != null && this.viewConfig.isOmfViewMode() ) {
			if( this.viewMoveListener != null ) {
				this.viewMoveListener.showPage( 0 );
			}
			this.moveInProgress = true;
			loadUrl( String.format( JS_REQUEST_MOVE_PAGE, new Object[] {
					Integer.valueOf( 1 )
			} ) );
			return true;
		}
		return false;
	}

	/**
	 * Acts only in landscape. Tap zones are set from the parsed location: false for a search
	 * result and true otherwise. An unparsable location changes nothing.
	 */
	public void applyBookmarkMark( String location ) {
		if( this.gestureHandler != null && getWidth() > getHeight() ) {
			BookmarkControl.LocationParser parser = new BookmarkControl.LocationParser();
			if( parser.parse( location ) ) {
				if( parser.isSearchResult() ) {
					this.gestureHandler.setHorizontalTapZones( false );
				}
				else {
					this.gestureHandler.setHorizontalTapZones( true );
				}
			}
		}
	}

	/**
	 * Takes the first comma-separated value of the first &-separated fragment parameter, with pg=
	 * removed. For example, "a.html#pg=12,3&x=1" gives "12". Returns null for null or empty input,
	 * a missing '#', a '#' at index 0, or nothing after the '#'.
	 */
	public String extractPageNumber( String url ) {
		if( url != null ) {
			if( url.length() > 0 ) {
				int pgDelimIdx = url.indexOf( "#" );
				if( pgDelimIdx > 0 ) {
					if( url.length() > pgDelimIdx + 1 ) {
						String params = url.substring( pgDelimIdx + 1 );
						String[] paramList = params.split( "&" );
						if( paramList.length > 0 ) {
							paramList[0] = paramList[0].replace( "pg=", "" );
							String str = paramList[0];
							if( str != null ) {
								paramList = paramList[0].split( ",", 0 );

								if( paramList.length > 0 ) {
									return paramList[0];
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Drops listeners, bitmaps and handlers and cancels queued messages. Afterwards eventHandler
	 * is null, so the WebViewClient callbacks return early and the send helpers do nothing.
	 */
	protected void release() {
		this.effectView = null;
		if( this.effectController != null ) {
			this.effectController.release();
		}
		this.effectController = null;
		this.contentEventListener = null;
		this.viewerListener = null;
		this.viewMoveListener = null;
		this.menuControl = null;
		this.bookmarkControl = null;
		this.pinchListener = null;
		this.gestureListener = null;
		this.effectListener = null;
		this.animationListener = null;
		this.animationBitmap = null;
		this.linkInfo = null;
		this.pendingUrl = null;
		if( this.eventHandler != null ) {
			this.eventHandler.removeMessages( MSG_TURN_PAGE );
			this.eventHandler.removeMessages( MSG_CLEAR_CACHE );
			this.eventHandler.removeMessages( MSG_RESUME );
			this.eventHandler.removeMessages( MSG_SET_NORMAL );
			this.eventHandler.removeMessages( MSG_HIDE_BOOKMARK );
			this.eventHandler.removeMessages( MSG_RESET_MENU );
			this.eventHandler.removeMessages( MSG_CAPTURE );
			this.eventHandler.removeMessages( MSG_SCROLL_RESULT );
			this.eventHandler.removeMessages( MSG_MAILTO );
			this.eventHandler.removeMessages( MSG_TEL );
		}
		this.eventHandler = null;
		if( this.pageUrlHandler != null ) {
			this.pageUrlHandler.removeMessages( MSG_MOVE_URL );
		}
		this.pageUrlHandler = null;
		if( this.gestureHandler != null ) {
			this.gestureHandler.release();
		}
		this.gestureHandler = null;
		this.turnPageListener = null;
		this.dialogListener = null;
		this.webSettings = null;
		if( this.cachedBitmap != null ) {
			this.cachedBitmap.recycle();
			this.cachedBitmap = null;
		}
	}

	public void clearTapPending() {
		this.tapPending = false;
	}

	/** ブックマークを保存します。 */
	public void saveBookmark() {
		// Skipped once destroyed. The location comes from the viewer listener, or is empty when
		// there is none. OMF-type content stores it with setLocation and other content with
		// setPage, both keyed by pageIndex.
		if( this.alive ) {
			String strLocation = "";
			if( this.viewerListener != null ) {
				strLocation = this.viewerListener.getLocation();
			}
			if( this.viewConfig != null && this.viewConfig.isOmfViewType() ) {
				BookmarkControl.getInstance( getContext() ).setLocation( this.pageIndex, strLocation );
			}
			else {
				BookmarkControl.getInstance( getContext() ).setPage( this.pageIndex, strLocation );
			}
		}
	}

	public void disableJavaScript() {
		if( this.webSettings != null ) {
			this.webSettings.setJavaScriptEnabled( false );
		}
	}

	/**
	 * If a turn effect is in status 2, it is paused and finished through onTurnFinished, which
	 * saves the bookmark, before the effect mode is set to 4. The cached bitmap and controller
	 * background are then dropped and the tap zones reset: mode 1 sets true, and other modes set
	 * true only during search.
	 */
	public void resetView( int mode ) {
		if( effectView != null ) {
			if( effectView.getStatus() == 2 ) {
				effectView.pauseEffect();
				turnPageListener.onTurnFinished();
				gestureHandler.resetState();
			}
			effectView.setEffectMode( (byte) 4 );
		}

		if( cachedBitmap != null ) {
			if( !cachedBitmap.isRecycled() ) {
				cachedBitmap.recycle();
			}
			cachedBitmap = null;
		}
		if( viewMoveListener != null ) {
			viewMoveListener.setBackground( null );
		}
		this.internalCanvasReady = isLayoutChanged();
		if( this.gestureHandler != null ) {
			if( mode == 1 ) {
				this.gestureHandler.setHorizontalTapZones( true );
			}
			else {
				if( !BookmarkControl.getInstance( getContext() ).isSearch() ) {
					this.gestureHandler.setHorizontalTapZones( false );
				}
				else {
					this.gestureHandler.setHorizontalTapZones( true );
				}
			}
		}
	}

	@Override
	public void destroy() {
		// alive goes false first, so handler messages already being delivered and any later input
		// are ignored, and queued messages are then removed. If no capture ever completed, the
		// controller still receives the onBack a completed capture would have sent.
		this.alive = false;
		this.pendingUrl = null;

		super.onTouchEvent( MotionEvent.obtain( 0L, 0L, 3, 0.0F, 0.0F, 0 ) );
		if( this.eventHandler != null ) {
			this.eventHandler.removeMessages( MSG_RESUME );
			this.eventHandler.removeMessages( MSG_CAPTURE );
			this.eventHandler.removeMessages( MSG_SCROLL_RESULT );

			this.eventHandler.removeMessages( MSG_TURN_PAGE );
			this.eventHandler.removeMessages( MSG_SET_NORMAL );
			this.eventHandler.removeMessages( MSG_HIDE_BOOKMARK );
			this.eventHandler.removeMessages( MSG_RESET_MENU );
			this.eventHandler.removeMessages( MSG_MAILTO );
			this.eventHandler.removeMessages( MSG_TEL );
		}
		if( this.pageUrlHandler != null ) {
			this.pageUrlHandler.removeMessages( MSG_MOVE_URL );
		}
		if( false == this.pageCaptured && this.viewMoveListener != null ) {
			this.viewMoveListener.onBack();
		}
		super.destroy();
	}

	@Override
	public boolean dispatchKeyEvent( KeyEvent event ) {
		// Keys are swallowed once destroyed or while the zoom effect is pending. Non-OMF content
		// lets the touch controller handle volume keys. OMF content turns pages on key release
		// when the volume-key setting is on, volume up for previous and volume down for next, and
		// everything else goes to the WebView.
		if( !this.alive || this.zoomEffectPending ) {
			return true;
		}
		if( !this.viewConfig.isOmfView() ) {
			if( this.gestureHandler.handleVolumeKey( event ) ) {
				return true;
			}
		}
		else if( ( event.getAction() == KeyEvent.ACTION_UP ) && ( FontSettings.isVolumeKeyEnabled( getContext() ) ) ) {
			int keyCode = event.getKeyCode();
			if( keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
				movePrevPage();
				return true;
			}
			if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
				moveToNextPage();
				return true;
			}
		}
		return super.dispatchKeyEvent( event );
	}

	@Override
	public boolean dispatchTouchEvent( MotionEvent ev ) {
		if( !this.alive || this.zoomEffectPending ) {
			return true;
		}
		// Only events the action tracker classifies as 2 reach the WebView; all others are
		// reported as consumed.
		if( this.touchFilter.classifyAction( ev ) != 2 ) {
			return true;
		}
		return super.dispatchTouchEvent( ev );
	}

	@Override
	public boolean dispatchTrackballEvent( MotionEvent event ) {
		// Trackball input is swallowed under the same conditions as touch and key input.
		if( !this.alive || this.zoomEffectPending ) {
			return true;
		}
		return super.dispatchTrackballEvent( event );
	}
	
	/**
	 * Draws in priority order: the swipe snapshot while it lies within the scroll bounds, then the
	 * internal bitmap when it is ready and no move is in progress. Otherwise it draws the WebView
	 * itself, with a white cover until the page is ready.
	 */
	@Override
	protected void onDraw( Canvas canvas ) {
		try {
			if( this.animating && this.animationBitmap != null ) {
				// With the page scrolled down, the snapshot is dropped once animationY reaches the
				// scroll offset; at the top it is dropped when animationY is zero or less.
				if( this.verticalScrollOffset > 0 ) {
					if( this.animationY >= this.verticalScrollOffset ) {
						this.animationBitmap.recycle();
						this.animationBitmap = null;
					}
				}
				else if( this.animationY <= 0.0F ) {
					this.animationBitmap.recycle();
					this.animationBitmap = null;
				}
				if( this.animationBitmap != null ) {
					canvas.drawBitmap( this.animationBitmap, this.animationX, this.animationY, null );
					return;
				}
			}

			if( this.internalCanvas != null ) {
				if( this.refreshing && this.moveInProgress ) {
					this.moveInProgress = false;
					this.flipPending = true;
				}
				this.refreshing = false;
				if( this.internalCanvasReady && !this.moveInProgress ) {
					synchronized( this.internalCanvas ) {
						canvas.drawBitmap( this.internalBitmap, this.internalRect.left, this.internalRect.top, null );
					}
					if( this.flipPending ) {
						this.flipPending = false;
						if( this.viewMoveListener != null ) {
							this.viewMoveListener.showPage( 8 );
						}
					}
					return;
				}
			}

			super.onDraw( canvas );
			if( this.showWhiteBackground ) {
				// -1 as a colour int is opaque white. It covers the page until the first capture
				// or page-ready clears showWhiteBackground.
				canvas.drawColor( -1 );
			}
		}
		catch( Exception e ) {
			reportError( new ViewerException( 76526, e ) );
		}
	}
	
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event ) {
		try {

			// Key releases are consumed while the effect view is in any status other than 1. Key
			// code 23 queues a forward turn through sendMenuDelayed and then still goes on to the
			// WebView.
			if( this.effectView != null && this.effectView.getStatus() != 1 ) {
				return true;
			}

			switch( keyCode ) {
				case 23:
					this.sendMenuDelayed( true );
			}

			return super.onKeyUp( keyCode, event );
		}
		catch( Exception e ) {
			reportError( new ViewerException( 76526, e ) );
		}
		return super.onKeyUp( keyCode, event );
	}

	@Override
	protected void onSizeChanged( int w, int h, int ow, int oh ) {
		// A size change is the retry point for a URL that load() could not queue; with no pending
		// URL, loadUrlDelayed returns false and nothing happens.
		super.onSizeChanged( w, h, ow, oh );
		Logger.logDebug( "HtmlWebBasicView", "onSizeChanged = " + w + ", " + h + " <- " + ow + ", " + oh );
		try {
			this.loadUrlDelayed( this.pendingUrl );
		}
		catch( ViewerException e ) {
			ViewerException.notifyViewer( e, this.contentEventListener );
		}
	}

	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		// Order matters here. The content listener first gets its orientation hint, and the scale
		// baseline and scroll edges are sampled on down. Active mode without touch events then
		// mirrors the event to page scripts, and double-tap detection decides whether the WebView
		// sees it. The gesture handler has the final say before the swipe effect runs.
		if( event.getAction() == 0 ) {
			this.contentEventListener.setBookMovieOrientation( true );
		}
		else if( event.getAction() == 1 ) {
			if( this.gestureHandler != null && this.gestureHandler.getState() != 1 ) {
				this.contentEventListener.setBookMovieOrientation( false );
			}
		}

		// The scale at the first touch becomes the baseline for isScaleUnchanged, unless a zoom
		// call has already set it.
		if( this.initialScale == 0.0F ) {
			this.initialScale = getScale();
		}
		try {
			if( this.eventHandler == null ) {
				return super.onTouchEvent( event );
			}
			boolean pass = false;
			if( event.getAction() == 0 ) {
				View focused = getFocusedChild();
				if( focused != null ) {
					DialogUtil.hideKeyboard( focused );
				}
				// Edges are sampled only on down, so turn decisions during the gesture use the
				// scroll position at the moment the finger landed.
				this.atLeftEdge = isScrolledToStart();
				this.atRightEdge = isScrolledToEnd();
			}

			// A multi-finger touch while zoom is enabled in normal mode first removes a playing
			// inline video.
			if( event.getPointerCount() >= 2 ) {
				if( ( (HtmlWebView) getParent() ).isEnableZoom() && !this.activeMode && ( (HtmlWebView) getParent() ).isPlayingInlineVideo() ) {
					( (HtmlWebView) getParent() ).removeInlineVideoView();
				}
			}

			// In active mode without content touch events, moves go only to the page scripts and
			// never reach the WebView or the gesture handler.
			if( !this.touchEventEnabled && this.activeMode ) {
				sendMouseEventJs( event );
				if( event.getAction() == 2 ) {
					return true;
				}

			}

			if( event.getAction() == 0 ) {

				// A down within the double-tap timeout plus 200 ms of the previous down, and
				// within the slop radius, is a double tap. For example, a slop of 100 px gives
				// 10000, so a second press 60 px right and 70 px down (3600 + 4900 = 8500) counts.
				if( event.getDownTime() - this.lastDownTime < ViewConfiguration.getDoubleTapTimeout() + 200 ) {
					float deltaX = this.lastTouchX - event.getX();
					float deltaY = this.lastTouchY - event.getY();
					if( (int) deltaX * (int) deltaX + (int) deltaY * (int) deltaY < this.doubleTapSlopSquared ) {
						this.doubleTapped = true;
					}
				}
				this.lastTouchX = event.getX();
				this.lastTouchY = event.getY();
				this.lastDownTime = event.getDownTime();
			}

			// While a double tap is in progress, or while the content takes raw touches, the
			// WebView does not see the events. doubleTapped clears on the next up.
			if( this.doubleTapped || this.touchEventEnabled ) {
				pass = true;
			}
			else if( !this.touchEventEnabled ) {
				if( event.getAction() != 2 ) {
					pass = super.onTouchEvent( event );
				}
				else if( this.gestureHandler.getState() == 1 || !this.pageCaptured ) {
					pass = false;
				}
				else {
					pass = super.onTouchEvent( event );
				}
			}

			if( event.getAction() == 1 ) {
				this.doubleTapped = false;
			}
			if( this.gestureHandler != null ) {
				// A gesture the controller consumes ends handling here. Otherwise, content with
				// touch events reports the event consumed, and in normal mode the swipe effect
				// sees it.
				if( this.gestureHandler.onTouchEvent( event ) ) {
					return true;
				}
			}

			if( this.touchEventEnabled ) {
				return true;
			}
			if( !this.activeMode ) {
				handleSwipe( event );
			}
			return pass;
		}
		catch( Exception e ) {
			reportError( new ViewerException( 75009, e ) );
		}
		return super.onTouchEvent( event );
	}

	@Override
	protected void onWindowVisibilityChanged( int visibility ) {
		super.onWindowVisibilityChanged( visibility );
		// On becoming visible, the view takes focus unless the parent reports that its palette has
		// started.
		if( visibility == 0 ) {
			HtmlWebView webView = (HtmlWebView) getParent();
			if( webView != null && !webView.isPaleteStarted() ) {
				setFocusable( true );
				setFocusableInTouchMode( true );
				requestFocus();
			}

		}
	}

	/**
	 * Reuses the bitmap when the size matches; otherwise it replaces it with one filled with
	 * bgColor, which also becomes the view background. RGB_565 is used below API 26 and ARGB_8888
	 * from 26 on. internalRect is updated in both cases.
	 */
	public void createInternalCanvas( Rect rect, int bgColor ) {

		DebugLog.logInfo( "HtmlWebBasicView:createInternalCanvas called x = " + rect.left + " y = " + rect.top + " width = " + rect.width() + " height = "
				+ rect.height() );

		this.internalRect = new Rect( rect );
		if( this.internalBitmap != null && this.internalBitmap.getWidth() == rect.width() && this.internalBitmap.getHeight() == rect.height() ) {
			// 作り直しの必要なし
		}
		else {
			synchronized( this ) {
				if( this.internalBitmap != null ) {
					this.internalBitmap.recycle();
					this.internalBitmap = null;
				}
				if( android.os.Build.VERSION.SDK_INT < 26 ) {
					this.internalBitmap = Bitmap.createBitmap( rect.width(), rect.height(), Bitmap.Config.RGB_565 );
				}
				else {
					this.internalBitmap = Bitmap.createBitmap( rect.width(), rect.height(), Bitmap.Config.ARGB_8888 );
				}
				this.internalCanvas = new Canvas( this.internalBitmap );
				this.internalCanvas.drawColor( bgColor );
				setBackgroundColor( bgColor );
			}

			DebugLog.logInfo( "HtmlWebBasicView:new canvas created." );
		}
		DebugLog.logInfo( "HtmlWebBasicView:done." );
	}

	public int getBinding() {
		return this.binding;
	}

	/**
	 * Returns a newly allocated view-sized RGB_565 bitmap; the capture handler owns it and
	 * recycles it.
	 */
	public Bitmap getCaptureBitmap() {
		Bitmap bmp = Bitmap.createBitmap( getWidth(), getHeight(), Bitmap.Config.RGB_565 );

		return bmp;
	}

	/**
	 * Returns a newly allocated view-sized ARGB_8888 bitmap on each call.
	 */
	public Bitmap getCurrentBitmap() {
		return Bitmap.createBitmap( getWidth(), getHeight(), Bitmap.Config.ARGB_8888 );
	}

	public Canvas getInternalCanvas() {
		return this.internalCanvas;
	}

	public boolean getRefleshingFlag() {
		return this.refreshing;
	}

	public boolean getSearchMode() {
		return this.searchMode;
	}

	public boolean isActiveMode() {
		return this.activeMode;
	}

	public boolean isResuming() {
		return this.resuming;
	}

	@Override
	public void reload() {
		// Restores the look of a page that is not yet ready, with the white cover and hidden
		// scroll bars, until the next page-ready or capture clears them.
		this.showWhiteBackground = true;
		setHorizontalScrollBarEnabled( false );
		setVerticalScrollBarEnabled( false );
		super.reload();
	}

	public boolean isSingleColumn() {
		// True only when the gesture handler exists and is in state 1; shouldOverrideUrlLoading
		// ignores link taps while this holds.
		if( this.gestureHandler == null || this.gestureHandler.getState() != 1 ) {
			return false;
		}
		return true;
	}

	public void deleteInternalCanvas() {
		// Afterwards onDraw no longer uses the internal bitmap, and isLayoutChanged returns false
		// because internalRect is null.
		DebugLog.logInfo( "HtmlWebBasicView:deleteInternalCanvas called." );
		synchronized( this ) {
			if( this.internalBitmap != null ) {
				this.internalBitmap.recycle();
				this.internalBitmap = null;
				DebugLog.logInfo( "HtmlWebBasicView:canvas bitmap deleted." );
			}
			this.internalCanvas = null;
			this.internalRect = null;
		}
		DebugLog.logInfo( "HtmlWebBasicView:done." );
	}

	public String getPageLabel( int idx ) {
		return null;
	}

	/**
	 * Hides the bookmark icon. MSG_HIDE_BOOKMARK and setSearchMode(false) run this, while the turn
	 * listener's method of the same name does something different.
	 */
	public void clearSelection() {
		this.bookmarkControl.hideIcon();
	}

	public void sendResumeMessage() {
		if( this.eventHandler != null ) {
			this.eventHandler.sendMessage( this.eventHandler.obtainMessage( MSG_RESUME ) );
		}
	}

	/**
	 * Long clicks are reported as handled without calling the superclass, so the WebView's own
	 * long-press handling does not run.
	 */
	@Override
	public boolean performLongClick() {
		return true;
	}

	public void setActiveModeJS( boolean active ) {
		setActiveModeInternal( active );
	}

	public void setContentEventListener( ContentEventListener eventListener ) {
		this.contentEventListener = eventListener;
	}

	public void setContentGestureEventPermission( boolean perm ) {
		this.gestureEnabled = perm;
	}

	public void setContentTouchEventPermission( boolean perm ) {
		this.touchEventEnabled = perm;
	}

	public void setContentTurnPagePermission( boolean perm ) {
		this.turnPageEnabled = perm;
	}

	public void setEffectView( View view, EffectView effectView ) {
		this.effectView = effectView;
	}

	/**
	 * Applies the content's options: zoom, wide viewport with overview mode, and the three content
	 * permissions, each set from whether its option is present. The raw-touch listener is
	 * installed only with touch_event; without it the controller gets no swipe listener.
	 */
	public void setHtmlSettingsParameter( EnumSet<BaseWebView.ViewerOption> options ) throws ViewerException {
		setZoom( options.contains( BaseWebView.ViewerOption.zoom ) );
		if( options.contains( BaseWebView.ViewerOption.viewport ) ) {
			this.viewportApplied = true;
			this.webSettings.setLoadWithOverviewMode( true );
			this.webSettings.setUseWideViewPort( true );
		}

		this.touchEventEnabled = options.contains( BaseWebView.ViewerOption.touch_event );

		this.gestureEnabled = options.contains( BaseWebView.ViewerOption.gesture_event );

		this.turnPageEnabled = options.contains( BaseWebView.ViewerOption.turn_page );

		if( this.gestureHandler != null ) {
			if( this.touchEventEnabled ) {
				this.gestureHandler.setSwipeListener( this.touchListener );
			}
			else {
				this.gestureHandler.setSwipeListener( null );
			}
		}
	}

	/**
	 * Attaches the effect view stored earlier by setEffectView together with the shadow and
	 * surface views, so setEffectView must already have run for the controller to get an effect
	 * view.
	 */
	public void setINonExtendSurfaceView( EffectView effectView, View shadow, PagingEffect.EffectableSurfaceView surfaceView ) {
		if( this.gestureHandler != null ) {
			this.gestureHandler.attachView( this.effectView, shadow, surfaceView );
		}
	}

	public void setIntent( Intent intent ) {
		this.intent = intent;
	}

	/**
	 * Also drops any tap still waiting to open the menu.
	 */
	public void setMenuEnableJS( boolean enable ) {
		this.menuEnabled = enable;
		if( this.eventHandler != null ) {
			this.eventHandler.removeMessages( MSG_TOUCH );
		}
	}

	/**
	 * Once internalCanvasReady is true it stays true here; only resetView recomputes it outright.
	 */
	public void setRefleshingFlag( boolean flag ) {
		this.refreshing = flag;
		if( !this.internalCanvasReady ) {
			this.internalCanvasReady = isLayoutChanged();
		}
	}

	/**
	 * Leaving search hides the bookmark icon; entering it saves the current position.
	 */
	public void setSearchMode( boolean on ) {
		this.searchMode = on;
		if( !this.searchMode ) {
			clearSelection();
		}
		else {
			saveBookmark();
		}
	}

	public void setViewMoveListener( PageViewController listener ) {
		this.viewMoveListener = listener;
		if( this.gestureHandler != null ) {
			this.gestureHandler.setPageController( this.viewMoveListener );
		}

	}

	/**
	 * ズームを設定します。
	 * 
	 * @param enabled
	 *            ズームを有効にする場合<code>true</code>、ズームを無効にする場合
	 *            <code>false</code>。
	 */
	public void setZoom( boolean enabled ) {
		this.webSettings.setBuiltInZoomControls( enabled );
		this.webSettings.setSupportZoom( enabled );
		// When enabling, setDisplayZoomControls(false) is invoked reflectively through
		// ViewerUtils, keeping zoom while hiding the on-screen zoom buttons.
		if( enabled ) {
			ViewerUtils.invokePrivateMethod( WebSettings.class, this.webSettings, "setDisplayZoomControls", new Class[] {
				Boolean.TYPE
			}, new Object[] {
				Boolean.FALSE
			} );
		}
	}

	/**
	 * 組み込み式ズームか否かを取得します。
	 * 
	 * @return <code>true</code>のときは組み込み式ズーム<code>false</code>のときは組み込み式ズーム以外。
	 */
	public boolean isBuiltInZoomEnabled() {
		return webSettings.getBuiltInZoomControls();
	}

	/**
	 * Before any baseline is recorded, the scale counts as unchanged. Afterwards a difference of
	 * 0.01 or more counts as changed, as with 1.5 against 1.0.
	 */
	public boolean isScaleUnchanged() {
		if( this.initialScale != ZERO_SCALE ) {
			float diff = getScale() - this.initialScale;
			if( diff < 0f ) {
				diff = -diff;
			}
			if( diff >= 0.01F ) {
				return false;
			}
		}
		return true;
	}

	public boolean isMenuEnabled() {
		return this.menuEnabled;
	}

	/**
	 * A menu counts as visible only while the effect is not in status 2, and never when the menu
	 * manager or the effect view is missing.
	 */
	public boolean isMenuVisible() {
		return ( this.menuControl != null && this.effectView != null && this.menuControl.isMenuShown() ) && this.effectView.getStatus() != 2;
	}

	/**
	 * Delegates to the controller's setFlag for the given direction; without a controller, no move
	 * is allowed.
	 */
	public boolean isViewMoveAllowed( boolean nextPage ) {
		if( this.viewMoveListener != null ) {
			return this.viewMoveListener.setFlag( nextPage );
		}
		return false;
	}

	@Override
	public boolean zoomIn() {
		// A playing inline video is removed and the baseline scale recorded before the WebView
		// zooms, so isScaleUnchanged compares against the scale from before the first zoom.
		if( ( (HtmlWebView) getParent() ).isPlayingInlineVideo() ) {
			( (HtmlWebView) getParent() ).removeInlineVideoView();
		}
		if( this.initialScale == ZERO_SCALE ) {
			this.initialScale = getScale();
		}
		return super.zoomIn();
	}

	@Override
	public boolean zoomOut() {
		if( ( (HtmlWebView) getParent() ).isPlayingInlineVideo() ) {
			( (HtmlWebView) getParent() ).removeInlineVideoView();
		}
		if( this.initialScale == ZERO_SCALE ) {
			this.initialScale = getScale();
		}
		return super.zoomOut();
	}

	/**
	 * Webビューのクライアント用クラス。
	 */
	private class PageWebViewClient extends WebViewClient {

		/**
		 * ロードエラー発生時に呼び出されます。
		 * 
		 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView,
		 *      int, java.lang.String, java.lang.String)
		 */
		@Override
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
			// The callbacks of this client skip their work once release() has cleared
			// eventHandler, though this one still logs. A load error notifies the listener, covers
			// the view with a full-size child ImageView and then reports error 90044, even when
			// covering succeeded.
			if( HtmlWebBasicView.this.eventHandler != null ) {
				try {
					if( HtmlWebBasicView.this.viewerListener != null ) {
						HtmlWebBasicView.this.viewerListener.onPageError();
					}
					ImageView backImage = new ImageView( HtmlWebBasicView.this.getContext() );
					backImage.setBackgroundColor( -16777216 );
					HtmlWebBasicView.this.addView( backImage, -1, -1 );
					HtmlWebBasicView.this.invalidate();
				}
				catch( Exception ex ) {
					reportError( new ViewerException( ERROR_CODE_WEB_VIEW, ex ) );
				}
				reportError( new ViewerException( ERROR_CODE_WEB_VIEW, "90044" ) );
			}
			DebugLog.logWarn( "error:" + errorCode + "/" + failingUrl + ":" + description );

		}

		/**
		 * ページロード開始時に呼び出されます。
		 * 
		 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
		 *      java.lang.String, android.graphics.Bitmap)
		 */
		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon ) {
			if( HtmlWebBasicView.this.eventHandler == null ) {
				return;
			}
			try {
				// Jump-scheme URLs do not count as page loads.
				if( url.startsWith( JUMP_SCHEME_PREFIX ) ) {
					return;
				}

				if( HtmlWebBasicView.this.viewerListener != null ) {
					HtmlWebBasicView.this.viewerListener.onPageLoadStart();
				}
			}
			catch( Exception e ) {
				HtmlWebBasicView.this.reportError( new ViewerException( ERROR_CODE_WEB_VIEW, "90041", e ) );
			}
		}

		/**
		 * ページロードが終了したときのイベント。
		 * 
		 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
		 *      java.lang.String)
		 */
		@Override
		public void onPageFinished( WebView view, String url ) {
			if( HtmlWebBasicView.this.eventHandler == null ) {
				return;
			}

			try {
				// For normal views, or when there is no content config, the content listener is
				// attached to the touch controller. Unless loading is disabled, the bookmark is
				// also saved for any page other than index 0.
				if( HtmlWebBasicView.this.viewConfig == null || HtmlWebBasicView.this.viewConfig.isNormalView() ) {
					HtmlWebBasicView.this.gestureHandler.attachContentListener( HtmlWebBasicView.this.contentEventListener, false );
					if( HtmlWebBasicView.this.viewerListener != null && !HtmlWebBasicView.this.viewerListener.isLoadingDisabled() && HtmlWebBasicView.this.pageIndex != 0 ) {
						HtmlWebBasicView.this.saveBookmark();
					}
				}

				if( url.startsWith( JUMP_SCHEME_PREFIX ) ) {
					return;
				}

				// After the first load, a finish reports the page ready and shows it at once. The
				// first finish instead queues a capture, whose handler does the same once
				// capturing is done.
				if( HtmlWebBasicView.this.viewerListener != null && HtmlWebBasicView.this.pageLoaded ) {
					HtmlWebBasicView.this.viewerListener.onPageReady();
					HtmlWebBasicView.this.showWhiteBackground = false;
					HtmlWebBasicView.this.setHorizontalScrollBarEnabled( true );
					HtmlWebBasicView.this.setVerticalScrollBarEnabled( true );
					invalidate();
				}

				if( HtmlWebBasicView.this.resuming ) {
					HtmlWebBasicView.this.resuming = false;
				}

				// pageLoaded is set only when the listener reports the content as not ready, so
				// while it reports ready, every finish queues another capture.
				if( HtmlWebBasicView.this.effectView != null && !HtmlWebBasicView.this.pageLoaded ) {
					HtmlWebBasicView.this.eventHandler.sendEmptyMessage( MSG_CAPTURE );
					if( HtmlWebBasicView.this.viewerListener != null && !HtmlWebBasicView.this.viewerListener.isContentReady() ) {
						HtmlWebBasicView.this.pageLoaded = true;
					}
				}
			}
			catch( Exception e ) {
				HtmlWebBasicView.this.reportError( new ViewerException( ERROR_CODE_WEB_VIEW, "90042", e ) );
			}
		}

		/**
		 * リンクのURL種別に応じた処理を行います。
		 * 
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
		 *      java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url ) {
			// Returning true stops the WebView from loading the URL itself; only local URLs, and
			// any URL after release, return false. Links are ignored while the viewer is not on
			// top, a single-column turn or effect is active, search is active or a progress bar
			// shows. A null reference met during these checks also counts as ignore.
			if( HtmlWebBasicView.this.eventHandler == null )
				return false;
			try {
				try {
					if( !HtmlWebBasicView.this.contentEventListener.isTop() ) {
						return true;
					}
					if( HtmlWebBasicView.this.isSingleColumn() || EffectManager.isEffectActive() ) {
						//エフェクト発動中はTapイベントを消す
						return true;
					}
					if( HtmlWebBasicView.this.viewMoveListener.isSearchActive() ) {
						//字検索中はTapイベントを消す
						return true;
					}
				}
				catch( NullPointerException e ) {
					return true;
				}

				if( HtmlWebBasicView.this.contentEventListener.isProgressBarDisplayed() ) {
					return true;
				}
				// A link click cancels a pending menu tap and a pending key-triggered turn.
				HtmlWebBasicView.this.eventHandler.removeMessages( MSG_TOUCH );
				HtmlWebBasicView.this.eventHandler.removeMessages( MSG_TURN_PAGE );
				if( HtmlWebBasicView.this.viewerListener != null ) {
					HtmlWebBasicView.this.viewerListener.onLinkClicked();
				}
				switch( ViewerUtils.getUrlType( url ) ) {
					// Leaving for the browser or the store first disables the menu and pushes the
					// current page, with an empty position, onto the recent-item stack.
					case ViewerUtils.URL_TYPE_BROWSER:
						disableMenu();
						BookmarkInfo bookmark = new BookmarkInfo();
						bookmark.setViewId( pageIndex );
						bookmark.setCurrentPosition( "" );
						RecentItemStack.getInstance().push( bookmark );
						HtmlWebBasicView.this.contentEventListener.startWebBrowser( ViewerUtils.extractUrlParam( url ) );
						break;
					case ViewerUtils.URL_TYPE_STORE:
						disableMenu();
						bookmark = new BookmarkInfo();
						bookmark.setViewId( pageIndex );
						bookmark.setCurrentPosition( "" );
						RecentItemStack.getInstance().push( bookmark );
						HtmlWebBasicView.this.contentEventListener.startStoreApp( url );
						break;
					// Internal view links are ignored while the overlay effect is running or
					// reports done. Otherwise the target page is validated and the current page
					// pushed, the load is stopped, and a colour -1 overlay effect starts, after
					// which effectListener moves to linkInfo.
					case ViewerUtils.URL_TYPE_VIEW:
						if( effectRunning ) {
							view.stopLoading();
						}
						else if( effectView != null && effectView.isEffectDone() ) {
							view.stopLoading();
						}
						else {

							DialogUtil.hideKeyboard( getFocusedChild() );
							if( viewMoveListener != null ) {
								linkInfo = ViewerUtils.parseViewLink( url );
								if( linkInfo != null ) {
									if( !viewMoveListener.isPageValid( linkInfo.getViewId() ) ) {
										view.stopLoading();
										contentEventListener.onViewerException( new ViewerException( 75010, dialogListener ) );

										return true;
									}
									// With no viewer listener, the link is parsed and validated
									// but nothing else happens.
									if( viewerListener == null ) {
										break;
									}
									disableMenu();
									bookmark = new BookmarkInfo();
									bookmark.setViewId( pageIndex );
									bookmark.setCurrentPosition( "" );

									RecentItemStack.getInstance().push( bookmark );
									view.stopLoading();
									effectController.showColor( -1, effectListener );
									viewerListener.onViewEnd();
								}
							}
							break;
						}
						return true;
					// URL_TYPE_LOCAL is the only URL type the WebView is allowed to load itself.
					case ViewerUtils.URL_TYPE_LOCAL:
						return false;
					// Phone and mail links are handed to the event handler, so they are processed
					// after this callback returns.
					case ViewerUtils.URL_TYPE_TEL:
						Message msg = HtmlWebBasicView.this.eventHandler.obtainMessage( MSG_TEL, url );
						HtmlWebBasicView.this.eventHandler.sendMessage( msg );
						return true;
					case ViewerUtils.URL_TYPE_MAILTO:
						msg = HtmlWebBasicView.this.eventHandler.obtainMessage( MSG_MAILTO, url );
						HtmlWebBasicView.this.eventHandler.sendMessage( msg );
						return true;
					// Intent links start the intent supplied by setIntent; the URL itself is not
					// passed on.
					case ViewerUtils.URL_TYPE_INTENT:
						disableMenu();
						HtmlWebBasicView.this.contentEventListener.startIntent( intent );
						break;
					// Volume links open another volume. The child content for the parsed volume
					// number under the current path is looked up, and its id, view id, raw
					// position and numeric position go into a custom-scheme VIEW intent for the
					// wrapper activity, started as a new task. Any failed step reports error 75010
					// with the no-op dialog listener.
					case ViewerUtils.URL_TYPE_VOLUME:
						if( effectRunning ) {
							view.stopLoading();
						}
						else if( effectView == null || !effectView.isEffectDone() ) {

							DialogUtil.hideKeyboard( getFocusedChild() );
							bookmark = ViewerUtils.parseViewLink( url );
							if( bookmark != null ) {
								int volumeNum = ViewerUtils.parseVolume( url );
								if( volumeNum != -1 ) {
									String contentId = null;

									ContentItem[] childs = ContentQueries.getChildContentsById(
											HtmlWebBasicView.this.getContext(), ViewerContext.getInstance().getCurrentPath(), volumeNum, null );
									if( childs != null && childs.length > 0 ) {
										contentId = childs[0].getContentId();
									}
									try {
										if( contentId != null ) {
											int viewId = -1;
											int linkPage = -1;
											viewId = bookmark.getViewId();
											// Example: view id 3 with position "12" gives
											// view_id=1, bookmark=12 and link=12, while position
											// "p5" gives link=0.
											if( viewId > 0 ) {
												// 正のviewIdは1固定
												viewId = 1;
											}
											try {
												linkPage = Integer.parseInt( bookmark.getCurrentPosition() );
											}
											catch( NumberFormatException ne ) {
												linkPage = 0;
											}
											Intent i = new Intent( HtmlWebBasicView.this.getContext(), ViewWrapperActivity.class );

											Uri uri = Uri.parse( "gpbook://open?content_id=" + contentId + "&view_id=" + viewId + "&bookmark="
													+ bookmark.getCurrentPosition() + "&link=" + linkPage );
											i.setAction( "android.intent.action.VIEW" );
											i.setData( uri );

											i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

											HtmlWebBasicView.this.getContext().startActivity( i );
											break;
										}

										contentEventListener.onViewerException( new ViewerException( 75010, dialogListener ) );

										return true;

									}
									catch( Exception e ) {
										contentEventListener.onViewerException( new ViewerException( 75010, dialogListener ) );

										return true;
									}

								}
								else {
									contentEventListener.onViewerException( new ViewerException( 75010, dialogListener ) );

									return true;
								}

							}

							contentEventListener.onViewerException( new ViewerException( 75010, dialogListener ) );

							return true;
						}

						return true;
				}
			}
			catch( Exception e ) {
				// Any other failure is reported as error 75001, and the URL is still treated as
				// handled.
				reportError( new ViewerException( 75001, e ) );
			}
			return true;
		}
	}

	/**
	 * HTMLビューからの通知を受け取るリスナ。
	 */
	public interface PageViewListener {
		/**
		 * ページエラーを通知します。
		 */
		void onPageError();

		/**
		 * ページレディを通知します。
		 */
		void onPageReady();

		/**
		 * コンテンツの準備状態を返します。
		 */
		boolean isContentReady();

		/**
		 * リンククリックした際に通知します。
		 */
		void onLinkClicked();

		/**
		 * ロードの無効化状態を返します。
		 * 
		 * @return <code>true</code>はロード無効。
		 */
		boolean isLoadingDisabled();

		/**
		 * ロード開始を通知します。
		 */
		void onPageLoadStart();

		/**
		 * 表示の終了を通知します。
		 */
		void onViewEnd();

		/**
		 * 表示の変更を通知します。
		 */
		void onViewChange();

		/**
		 * 現在位置の文字列を取得します。
		 */
		String getLocation();

		/**
		 * ページめくりの時に通知します。
		 */
		void onOrientationChange( boolean left, boolean right );

		/**
		 * ページが変更されたことを通知します。
		 */
		void onPageChange();
	}

}
