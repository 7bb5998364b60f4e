/*
 * Shows a fixed set of four bitmap pages, read from the content archive, on a SurfaceView that
 * fills this FrameLayout. lvfOpen creates the PageFileSource and sets the binding and start page;
 * the surface callback then decodes the pages and draws the current one. Touches go to
 * TouchController, which calls back through controllerCallback to test, perform and finish page
 * turns. Every draw, bookmark and search method shares currentPage, a zero-based index. lvfOpen
 * must run before the surface is created or a page is drawn, because drawing reads pageFileSource
 * and viewInfo.
 */
package jp.co.welrirel.test;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;
import jp.co.welrirel.bsfw.cmc.manager.DataBlock;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.BaseWebView;
import jp.co.welrirel.xmdf.xmdfng.RecentItemStack;
import jp.co.welrirel.xmdf.xmdfng.ViewerContext2;
import jp.co.welrirel.xmdf.xmdfng.db.SettingsManager;
import jp.co.welrirel.xmdf.xmdfng.db.dao.Daotbl_viewid;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.NaviPalet;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.EffectListener;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.ImageOverlayEffect;
import jp.co.welrirel.xmdf.xmdfng.menu.OptionMenuController;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkControl;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;
import jp.co.welrirel.xmdf.xmdfng.util.DialogUtil;
import jp.co.welrirel.xmdf.xmdfng.util.TouchController;
import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;

import app.viewer.error.ViewerException;

import app.viewer.callback.ContentEventListener;
import app.viewer.callback.FinishedCallback;
import app.viewer.callback.LoadCompleteListener;
import app.viewer.callback.LookaheadListener;
import app.viewer.callback.MediaCallback;
import app.viewer.callback.NaviListener;
import app.viewer.callback.NaviPaletController;
import app.viewer.callback.PageCacheListener;
import app.viewer.callback.PageMoveListener;
import app.viewer.callback.PageViewController;
import app.viewer.callback.SearchController;
import callback.SettingChangeListener;
import app.viewer.callback.ViewControllerListener;
import app.viewer.callback.EffectView;

/**
 * 画像表示用View<br>
 * サンプル画像(bh*.bmp)をページとして表示します<br>
 */
public class NewImageView extends FrameLayout implements NaviPaletController,
		ViewControllerListener, GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener, SearchController {
	/**
	 * lvfOpen splits the viewer item's page number on this separator when it contains one, and
	 * takes the last piece as the page index.
	 */
	private static final String PAGE_SEPARATOR = "%";
	// セッター
	/** 画像ビューア本体 */
	private SurfaceView surfaceView;
	/**
	 * Holds the context given to the constructor, not the application context passed to super; the
	 * first-page toast in prepareTurn uses it.
	 */
	private Context context;
	/**
	 * Singleton obtained in initView; it shows and hides the bookmark icon for the current page.
	 */
	private BookmarkControl bookmarkControl;
	/**
	 * Shows the current page bitmap on a double tap and reports completion to effectCallback.
	 */
	private ImageOverlayEffect effectController;
	/**
	 * Receives every touch from onTouchEvent and drives page turns through controllerCallback.
	 */
	private TouchController touchController;
	/**
	 * Set through setViewMoveListener and also handed to touchController; effectCallback and
	 * clearSelection call it.
	 */
	private PageViewController viewMoveListener;
	private ContentEventListener contentEventListener;
	/**
	 * Notified by jumpByRate and passed to showContentEnd when a turn runs past the last page.
	 */
	private PageMoveListener naviMoveCompleteListener;
	/**
	 * Only setEffectView assigns this, so jump needs setEffectView to have been called first.
	 */
	private EffectView effectView;
	// 内部用
	private final String bitmapName1 = "bh.bmp";
	private final String bitmapName2 = "bh2.bmp";
	private final String bitmapName3 = "bh3.bmp";
	private final String bitmapName4 = "bh4.bmp";
	/**
	 * Indexed directly by page number, so valid page indices are 0 to 3.
	 */
	private final String[] bitmapNames = { bitmapName1, bitmapName2,
			bitmapName3, bitmapName4 };
	/**
	 * Equals the number of names in bitmapNames; getMaxPage returns it.
	 */
	private final int pageCount = 4;
	/**
	 * Minimum gap, in event-time milliseconds, between two accepted trackball page turns.
	 */
	private final long trackballIntervalMs = 500;
	/**
	 * Result codes of nextPageState and prevPageState: 0 means no move is possible, 1 means a move
	 * within this content, 2 means the move leads to adjacent content.
	 */
	private final int CODE_ZERO = 0;
	private final int CODE_ONE = 1;
	private final int CODE_TWO = 2;
	/**
	 * Set in lvfOpen; the page-state checks, showBookMarkIcon and effectCallback read it.
	 */
	private Daotbl_viewid viewInfo = null;
	private PageFileSource pageFileSource = null;
	/**
	 * Zero-based index of the shown page, from 0 to pageCount - 1.
	 */
	private int currentPage = 0;
	/**
	 * Copied from isInitial in lvfOpen; only when it is true does lvfOpen start the zoom effect.
	 */
	private boolean hasContents;
	/**
	 * Event time of the last trackball move that turned a page; throttling measures from here.
	 */
	private long lastTrackballTime = 0;
	/**
	 * Cached from the view DAO in lvfOpen; it stays 0 until then.
	 */
	private int binding = 0;
	/**
	 * While true, showBookMarkIcon does nothing, so the bookmark icon stays hidden during a
	 * search.
	 */
	private boolean searchActive = false;
	/** コンテンツ表示中状態(trueなら表示中) */
	private boolean contentsShown = false;
	/** サーフェス変更時に通知するリスナー */
	private LookaheadListener lookaheadListener = null;
	/**
	 * Registered in initView, so surface creation triggers the first full draw.
	 */
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// The lookahead listener is notified on every surface change, including the first one
			// after creation.
			if (lookaheadListener != null) {
				lookaheadListener.onLookaheadDone(); 

			}

		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Decodes and scales each of the four pages in turn; the returned bitmaps are not
			// stored.
			for (int i = 0; i < getMaxPage(); i++) { //ページ生成
				createPageBitmap(i);
			}
			// The surface exists at this point, so lockCanvas can succeed here.
			drawCurrentPage();	//現在のページを描画

			showBookMarkIcon(); //しおりアイコン表示
			// The content listener reaches the touch controller only once a surface exists.
			if (touchController != null) {
				touchController.setContentListener(contentEventListener, false);
			}
		}

		// Nothing is released here; close releases the view's references.
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			/* nop */
		}
	};

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @throws ViewerException
	 */
	public NewImageView(Context context) throws ViewerException {
		// The application context goes to super, while the child SurfaceView and the context field
		// use the caller's context.
		super(context.getApplicationContext());
		this.context = context;
		surfaceView = new SurfaceView(context);
		// Runs after the field initializers, so controllerCallback and surfaceCallback are already
		// non-null.
		initView();
	}

	// 現在のページを描画
	private void drawCurrentPage() {
		// surfaceView is null after releaseResources, so drawing after close does nothing.
		if (surfaceView != null) {
			// lockCanvas returns null when no surface is available, and then nothing is drawn.
			Canvas canvas = surfaceView.getHolder().lockCanvas();
			if (canvas != null) {
				// The page is decoded from the archive again on every draw.
				Bitmap bitmap = createPageBitmap(currentPage);
				// The bitmap is already scaled to the view size, so drawing it at the origin fills
				// the surface.
				canvas.drawBitmap(bitmap, 0, 0, null);	//canvasにビットマップを描画
				// Each successful lockCanvas has to be paired with this post, or the surface stays
				// locked.
				surfaceView.getHolder().unlockCanvasAndPost(canvas);//描画したcanvasを表示面へ
			}
		}
	}

	//綴じ方向取得
	private int getBinding() {
		// Returns the value cached by lvfOpen, which is 0 before open.
		return binding;
	}
	//surfaceView取得
	private SurfaceView getSurfaceView() {
		return surfaceView;
	}
	//指定ページのBitmap生成
	private Bitmap createPageBitmap(int page) {
		// Returns null once releaseResources has cleared the surface.
		if (surfaceView == null) {
			return null;
		}
		// Needs pageFileSource from lvfOpen and a page from 0 to 3; the name is resolved under the
		// content root folder.
		DataBlock dataBlock = pageFileSource.getFile(bitmapNames[page]);//ファイルから読込
		// Decodes the whole byte range of the archive entry.
		Bitmap bitmap = BitmapFactory.decodeByteArray(dataBlock.getData(), 0,
				dataBlock.getSize());	//Bitmapにデコード
		// Scales the page to this layout's current size with no filtering; for example, a 600x800
		// image in a 1080x1920 view becomes 1080x1920. A zero width or height, as before layout,
		// makes the platform throw IllegalArgumentException.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap,this.getWidth(),this.getHeight(), false);	//bitmapをサイズ変更したビットマップ取得
		bitmap.recycle();
		// This canvas draws into the scaled bitmap itself.
		Canvas canvas = new Canvas(scaled);	//bitmapからcanvasを生成
		// The source rectangle covers the whole scaled bitmap, and the destination is the surface
		// view's size.
		Rect src = new Rect(0, 0, scaled.getWidth(), scaled.getHeight());//元画像の範囲を示す四角形
		Rect dst = new Rect(0, 0, surfaceView.getWidth(),
				surfaceView.getHeight());	//描画キャンバス上の範囲を示す四角形
		canvas.drawBitmap(scaled, src, dst, null);//画像のsrc分をdstに描画

		// The caller receives a new bitmap on each call; nothing here caches it.
		return scaled;
	}

	/**
	 * ビューを初期化します
	 * 
	 * @throws ViewerException
	 */
	private void initView() throws ViewerException {
		// The callback has to be added before the surface view is attached, so that surfaceCreated
		// is not missed.
		surfaceView.getHolder().addCallback(surfaceCallback);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// The surface fills this frame in both directions.
		addView(surfaceView, params);
		setLayoutParams(MATCH_PARENT_PARAMS);
		bookmarkControl = BookmarkControl.getInstance(getContext());
		effectController = new ImageOverlayEffect(this);
		// The touch controller queries and drives this view through controllerCallback.
		touchController = new TouchController(getContext(), controllerCallback);
		// This view receives the gesture callbacks, such as double tap, from the touch controller.
		touchController.setGestureListener(this);
	}

	//次ページ処理
	//次ページに進めるか分岐処理
	private int nextPageState() {
		// With four pages, currentPage 2 gives 1; currentPage 3 gives 2 when the DAO has a next id
		// and 0 otherwise.
		if (currentPage < getMaxPage() - 1) { //現在が最終ページより前
			return CODE_ONE; 
		} else if (currentPage == (getMaxPage() - 1)	//現在が最終ページ
				&& viewInfo.getCOLV_next_id() != null) {//次のコンテンツが存在
			return CODE_TWO;
		} else {
			return CODE_ZERO;
		}
	}

	//戻りページ処理
	//前ページ戻りの条件を設定
	private int prevPageState() {
		// currentPage 1 gives 1; currentPage 0 gives 2 when a previous id exists and 0 otherwise.
		if (currentPage > 0) {	//現在が最初のページより次
			return CODE_ONE;
		} else if (currentPage == 0 && viewInfo.getCOLV_prev_id() != null) {//現在が最初のページ && 前のコンテンツが存在
			return CODE_TWO;
		} else {
			return CODE_ZERO;
		}
	}

	//何もしない
	private void resetState() {
	}

	//移動完了を通知
	private void notifyNaviMoved() {
		// The listener is optional; with none set, the move is not reported.
		if (naviMoveCompleteListener != null) {
			naviMoveCompleteListener.onMoveEnd();
		}
	}

	/**
	動作終了　解放処理
	*/
	private void releaseResources() {
		// currentPage is not cleared, so close can still report the position after release.
		viewInfo = null;
		context = null;
		pageFileSource = null;
		bookmarkControl = null;
		effectController = null;
		touchController = null;
		viewMoveListener = null;
		contentEventListener = null;
		lookaheadListener = null;
		surfaceView = null;
	}

	/**
	 * コンテンツを閉じます
	 */
	@Override
	public BaseWebView.PageLabel close() {
		contentsShown = false;
		releaseResources();
		// Both values read only currentPage, which releaseResources leaves as it was, so the label
		// reflects the last shown page.
		return new BaseWebView.PageLabel(getBookMarkText(), getCurrentRate());
	}

	/**
	 * 検索パレット終了前の処理を行います
	 * 
	 * @throws ViewerException
	 */
	@Override
	public void endSearchPalette() throws ViewerException {
		// Clears the search flag first, because showBookMarkIcon does nothing while it is set.
		searchActive = false;
		showBookMarkIcon();
	}

	/**
	 * 一番はじめからページ検索を行います
	 * 
	 * @param keyword
	 *            検索文字列
	 * @param caseSensitive
	 *            大文字と小文字の区別
	 */
	@Override
	public boolean firstTextSearch(String keyword, boolean caseSensitive)
			throws ViewerException {
		// Hides the bookmark icon before searching; nextTextSearch does not do this.
		resetBookmark();
		//キーワードあり
		if (keyword != null) {
			// Only the exact keyword "あ" counts as a hit; caseSensitive is not used, and a null
			// keyword returns false without a toast.
			if (keyword.equals("あ")) { //キーワード = あ
				DialogUtil.showToast(getContext(), "firstTextSearch_hit"); //ヒットメッセージ
				return true;
			} else {
				DialogUtil.showToast(getContext(), "firstTextSearch_unhit");
			}
		}
		return false;
	}

	/**
	 * 開いているコンテンツのバインディング方式を取得します
	 * 
	 * @return バインディング方式(未オープン時は0)
	 */
	@Override
	public int getBindind() {
		// Reads the DAO rather than the cached binding field, and returns 0 before lvfOpen.
		if (viewInfo != null) {
			return viewInfo.getCOLV_binding();
		}
		return 0;
	}

	/**
	 * ブックマーク用の文字列を取得します
	 * 
	 * @return ブックマーク用文字列
	 */
	@Override
	public String getBookMarkText() {
		// The text is one-based: currentPage 2 gives "3".
		return String.valueOf(currentPage + 1);
	}

	/**
	 * 現在位置を取得します
	 * 
	 * @return 現在のページ番号(0始まり)
	 */
	@Override
	public int getCurrentRate() {
		// The page index itself serves as the position; it is not a percentage.
		return currentPage;
	}

	/**
	 * ブックマーク取得用画像を取得します
	 * 
	 * @return Bitmapインスタンス
	 */
	@Override
	public Bitmap getEffectBitmap() {
		// Decodes a fresh bitmap of the current page for the effect.
		return createPageBitmap(currentPage);
	}

	/**
	 * ラベルを返却します
	 * 
	 * @return 常に"1"
	 */
	@Override
	public String getLabel(int pageIndex) {
		// Returns "1" whatever pageIndex is.
		return "1";
	}

	/**
	 * 現在位置のしおり情報を取得します
	 * 
	 * @return ブックマーク情報
	 */
	@Override
	public BaseWebView.PageLabel getViewBookMarkData() {
		return new BaseWebView.PageLabel(getBookMarkText(), getCurrentRate());
	}

	/**
	 * コンテンツビューが表示中かどうかをチェックします
	 * 
	 * @return コンテンツビュー表示中ならtrueを返します
	 */
	@Override
	public boolean isDispContents() {
		return contentsShown;
	}

	/**
	 * しおりへ飛びます
	 * 
	 * @param info
	 *            しおり情報
	 */
	@Override
	public void jump(BookmarkInfo info) {
		// A null bookmark leaves the page unchanged.
		if (info == null) {
			return;
		}
		// The bookmark stores a one-based page string, so "3" becomes index 2; text that is not a
		// number throws NumberFormatException.
		currentPage = Integer.parseInt(info.getCurrentPosition()) - 1;
		drawCurrentPage();
		showBookMarkIcon();

		// The mode value is passed through as it is.
		effectView.setEffectMode((byte) 3);
	}

	/**
	 * 位置を指定してジャンプします
	 * <p>
	 * ジャンプ前後でエフェクト処理は行いません。
	 * </p>
	 *
	 * @param rate
	 *            ジャンプ先ページ番号
	 * @throws ViewerException
	 */
	@Override
	public void jumpByRate(int rate) throws ViewerException {
		// rate is used directly as the zero-based page index.
		currentPage = rate;	//ジャンプ先指定
		drawCurrentPage();
		// Unlike jump, this notifies the navigation move listener.
		notifyNaviMoved();
		showBookMarkIcon();
	}

	/**
	 * ビューを開きます
	 * 
	 * @param viewInfo
	 *            ViewInfoインスタンス
	 */
	@Override
	public void lvfOpen(ViewerContext2 viewInfo) throws ViewerException {
		// Any exception in this block, parse errors included, is rethrown wrapped in a
		// ViewerException with code 71010.
		try {
			//ページファイル生成
			pageFileSource = new PageFileSource(viewInfo.getManager(),viewInfo.getViewIdDao());
			hasContents = viewInfo.isInitial();	//初回表示かどうか
			System.out.println("lvfOpen");
			this.viewInfo = viewInfo.getViewIdDao();	//ビュー情報設定
			// Set before drawing, so isDispContents reports true as soon as opening starts.
			contentsShown = true;	//コンテンツ表示フラグ設定

			//エフェクト設定 設定値無しならデフォルト値取得
			int effectType = viewInfo.getViewIdDao().getCOLV_effect();
			// An effect of 0 means none is stored for this view, so the global default is used
			// instead.
			if (effectType == 0) {
				effectType = SettingsManager.getInstance().getDefaultEffect();
			}
			if (touchController != null) {
				// The touch controller's layout mode is set from the effect type.
				touchController.setLayoutMode(effectType);
			}

			// Cached here so the touch host's getBinding answers without the DAO.
			binding = viewInfo.getViewIdDao().getCOLV_binding();//バインディング設定

			//indexの設定
			if(viewInfo.getViewerItem() != null) {	
				//現在のコンテンツが最終ページ
				if(viewInfo.getViewerItem().isLastPage()) {
					// A viewer item marked as the last page opens at index 3.
					currentPage = pageCount - 1;
				} else {
					//表示ページの設定								
					String pgNo = viewInfo.getViewerItem().getPageNumber();
					//%を含まないとき
					if(pgNo.indexOf(PAGE_SEPARATOR) == -1) {
						// A plain page number is one-based: "2" opens index 1.
						currentPage = Integer.parseInt(viewInfo.getViewerItem().getPageNumber()) - 1;						
					} else {	
						// With a separator, the last piece of the split is taken as already
						// zero-based: "1%2" opens index 2.
						String[] s = pgNo.split(PAGE_SEPARATOR);
						//最後に文字があるとき
						if(s[s.length -1].length() > 0) {
							currentPage = Integer.parseInt(s[s.length -1]);
						} else {
							//最後に文字がないとき
							currentPage = 0;
						}
					}
				}
			}

			// 初回のロードのみエフェクトをかける
			if (hasContents && contentEventListener != null) {
				// The zoom effect runs only on the first open and only when a content listener is
				// set.
				contentEventListener
					.startPageZoomEffect(true, null, this, null);
			}
			//現在のページを描画
			drawCurrentPage();

			// しおりアイコン更新
			showBookMarkIcon();
		} catch (Exception e) {

			throw new ViewerException(71010, e);
		}
	}

	/**
	 * ページ終端へ移動します
	 */

	@Override
	public void moveEnd() {
		// Jumps to index 3, the last of the four pages, without notifying listeners.
		currentPage = pageCount - 1;
		drawCurrentPage();

		showBookMarkIcon();
	}

	/**
	 * ページ先頭へ移動します
	 */

	@Override
	public void moveTop() {
		// Returns to index 0 and redraws; no listener is notified.
		currentPage = 0;
		drawCurrentPage();

		showBookMarkIcon();
	}

	/**
	 * 終了処理が完了した通知を受け取ります
	 * 
	 * @param callback
	 *            コールバック
	 */

	@Override
	public void naviFinished(FinishedCallback callback) {

	}

	/**
	 * 次のページから検索します
	 * 
	 * @param keyword
	 *            検索文字列
	 * @param caseSensitive
	 *            大文字と小文字の区別
	 */
	@Override
	public boolean nextTextSearch(String keyword, boolean caseSensitive)
			throws ViewerException {
		// Matches the same single keyword as firstTextSearch but does not hide the bookmark first.
		if (keyword != null) { //キーワード有
			if (keyword.equals("あ")) {
				DialogUtil.showToast(getContext(), "nextTextSearch_hit");	//ヒット通知メッセージ生成
				return true;
			} else {
				DialogUtil.showToast(getContext(), "nextTextSearch_unhit");	//ミスヒット通知メッセージ
			}
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent arg0) {
		// Any failure while showing the overlay is swallowed, so a double tap never throws.
		try {
			if (effectController != null) {
				// Shows the current page through the overlay effect; when it finishes,
				// effectCallback moves to the linked position.
				effectController.showBitmap(
						createPageBitmap(currentPage), effectCallback, false);	//現在ページのbitmapを表示
			}
		} catch (Exception e) {
			// 例外は無視する
		}
		// Returning true marks the double tap as handled.
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent arg0) {
		return true;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		// Returning false from onDown leaves the gesture to other handlers.
		return false;
	}

	/**
	 * パレットが終了する際に呼び出されます
	 * 
	 * @param bookMark
	 *            ブックマーク表示有無
	 */
	@Override
	public void onEndPalet(boolean bookMark) {
		// no-op
	}

	/**
	 * フリック操作を行った際の処理
	 */
	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		// Flings are consumed without action; page turns arrive through the touch controller's
		// host callbacks.
		return true;
	}
	/** メニューを閉じる */
	@Override
	public void onHideMenu() {
		// no-op
	}

	/**
	 * OptionMenu生成
	 *
	 * @return メニューを設定した場合true
	 */
	@Override
	public boolean onPrepareOptionMenu(OptionMenuController.MenuItemBuilder menuItemBuilder) {

		// With no builder, no menu is configured and the method reports false.
		if (menuItemBuilder == null) {
			return false;
		}
		// 表示するメニュー項目を設定する
		menuItemBuilder.setItemChecked(2,
				true);
		// Each id is marked checked as it is given; true tells the caller that the menu was set.
		menuItemBuilder.setItemChecked(0, true);
		menuItemBuilder.setItemChecked(22, true);
		menuItemBuilder.setItemChecked(12, true);
		menuItemBuilder.setItemChecked(3, true);

		return true;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent down, MotionEvent move, float arg2,
			float arg3) {
		// Scrolls are consumed and do nothing.
		return true;
	}

	@Override
	public boolean onShowMenu() {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	/**
	 * ナビ利用中に呼びされます
	 */
	@Override
	public void onStartPalet() {

	}

	/**
	 * サムネイル画面を開く直前に処理します
	 */
	@Override
	public void onThumbnailOpen() {
		// no-op
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is forwarded, and true is always returned so this view keeps receiving the
		// rest of the gesture.
		if (touchController != null) {
			touchController.onTouchEvent(event);
		}
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {

		final int action = event.getAction();
		// Only move actions can turn a page; every other trackball action is ignored.
		if (action == MotionEvent.ACTION_MOVE) {
			final float x = event.getX();

			long diffTime = 0;
			diffTime = event.getEventTime() - lastTrackballTime;
			// Throttles turns: with the last turn at 1000 ms, an event at 1400 ms (a gap of 400)
			// is dropped and one at 1600 ms turns a page.
			if (diffTime < trackballIntervalMs) {
				return false;
			}

			// Negative x turns with backward true and positive x with backward false; x of exactly
			// 0 does nothing.
			if (x < 0) {
				// 左へ移動
				if (touchController != null) {
					touchController.tryTurnPage(true);
					// The timestamp advances only when a turn was actually requested.
					lastTrackballTime = event.getEventTime();
				}
			} else if (x > 0) {
				// 右へ移動
				if (touchController != null) {
					touchController.tryTurnPage(false);
					lastTrackballTime = event.getEventTime();
				}
			}
		}
		// Returns false in every case.
		return false;
	}

	/**
	 * コンテンツビューが表示中かどうかをチェックします
	 * 
	 * @return コンテンツビューが表示中の場合trueを返します
	 */
	public boolean isContentsShown() {
		return contentsShown;
	}

	/**
	 * 前のページ検索を行います
	 * 
	 * @param keyword 検索文字列
	 * @param caseSensitive 大文字と小文字の区別
	 */
	@Override
	public boolean prevTextSearch(String keyword, boolean caseSensitive)
			throws ViewerException {
		// Stays false, so a miss returns false.
		boolean isFinding = false;

		// Only the exact keyword "あ" is a hit; the case flag is not used.
		if (keyword.equals("あ")) {
			DialogUtil.showToast(getContext(), "prevTextSearch_hit");
			return true;
		} else {
			DialogUtil.showToast(getContext(), "prevTextSearch_unhit");
		}
		return isFinding;
	}

	/**
	 * 検索開始前のページに戻ります
	 */
	@Override
	public void returnStartPos() throws ViewerException {
		// Only hides the bookmark; the page index is not changed.
		resetBookmark();
	}

	/**
	 * ブックマーク非表示
	 */
	public void resetBookmark() {
		// ブックマークアイコン非表示
		if (bookmarkControl != null) {
			bookmarkControl.hideIcon();
		}
	}

	/**
	 * ブックマーク管理用リスナーを設定します(未使用)
	 * 
	 * @param listener
	 *            MediaCallbackインスタンス
	 */

	@Override
	public void setBookMarkManagerListener(MediaCallback listener) {

	}

	/**
	 * コンテンツイベント通知用のリスナーを設定します
	 * 
	 * @param listener
	 *            ContentEventListenerインスタンス
	 */

	@Override
	public void setContentEventListener(ContentEventListener listener) {
		contentEventListener = listener;
	}

	/**
	 * EffectViewを設定します
	 * 
	 * @param view
	 */

	@Override
	public void setEffectView(EffectView view) {
		// A null view is ignored, and the previous effect view is kept.
		if (view != null) {
			effectView = view;	
			if (touchController != null) {
				// The effect view, this host and the surface are attached to the touch controller
				// together.
				touchController.attachView(effectView, this, getSurfaceView());	//effectViewにﾀｯﾁｺﾝﾄﾛｰﾗ-の設定
			}
		}
	}

	/**
	 * ロード完了を通知するリスナーを設定します
	 * 
	 * @param listener
	 *            LoadCompleteListenerインスタンス
	 */

	@Override
	public void setLoadCompleteListener(LoadCompleteListener listener) {

	}

	/**
	 * サーフェス変更時に通知するリスナーを設定します
	 * 
	 * @param listener
	 *            LookaheadListenerインスタンス
	 */
	@Override
	public void setLookaheadCompleteListener(LookaheadListener listener) {
		// Stored here and called on every surface change.
		lookaheadListener = listener;
	}

	/**
	 * ナビゲーション使用通知用のコールバックを設定します
	 * 
	 * @param listener
	 *            NaviListener
	 */

	@Override
	public void setNaviListener(NaviListener listener) {

	}

	@Override
	public void setNaviMoveCompleteListener(PageMoveListener listener) {
		naviMoveCompleteListener = listener;
	}

	/**
	 * ページのキャッシュ状況を監視するリスナーを設定します
	 * 
	 * @param listener
	 *            PageCacheListenerインスタンス
	 */

	@Override
	public void setPageCacheListener(PageCacheListener listener) {
	}

	/**
	 * 設定変更のリスナーを設定します(未使用)
	 * 
	 * @param listener
	 *            SettingChangeListenerインスタンス
	 */

	@Override
	public void setSettingChangeListener(SettingChangeListener listener) {

	}

	@Override
	public void setViewFocus() {
		// Makes the view focusable so that requestFocus can succeed and key and trackball events
		// reach it.
		setFocusable(true);
		requestFocus();

	}

	/**
	 * ビュー移動用のコールバックを設定します
	 * 
	 * @param listener
	 *            PageViewController
	 */
	@Override
	public void setViewMoveListener(PageViewController listener) {
		// A null listener is ignored, leaving any earlier one in place.
		if (listener != null) {
			viewMoveListener = listener;
			// isReady is called before the listener is passed to the touch controller; its result
			// is not used.
			listener.isReady();
			if (touchController != null) {
				touchController.setPageController(viewMoveListener);	//touchControllerにviewMove設定
			}
		}
	}

	/**
	 * 栞ボタン表示します
	 */
	@Override
	public void showBookMarkIcon() {

		// The icon is hidden first, then set for the current page, unless a search is active.
		if (!searchActive) {
			resetBookmark();
			// ブックマーク追加
			if (bookmarkControl != null) {
				// The page goes to the bookmark control one-based; viewInfo must already be set by
				// lvfOpen.
				bookmarkControl.setPage(viewInfo.getCOLV_view_id(), String
						.valueOf(currentPage + 1));
			}
		}
	}

	/**
	 * 検索パレット開始前に呼び出されます
	 * 
	 * 
	 * @throws ViewerException
	 */
	@Override
	public void startSearchPalette() throws ViewerException {
		// Search mode stays on until endSearchPalette clears it.
		searchActive = true;
		resetBookmark();
	}

	public void preparePage(int page) throws ViewerException {
	}

	public void releasePage(int page) throws ViewerException {
	}

	/**
	 * 一番はじめからページ検索を行います
	 * 
	 * @param keyword 検索文字列
	 */
	@Override
	public boolean firstTextSearch(String keyword) throws ViewerException {
		// These single-argument overloads always search without case sensitivity.
		return firstTextSearch(keyword, false);
	}

	/**
	 * 次のページから検索します
	 * 
	 * @param keyword 検索文字列
	 */
	@Override
	public boolean nextTextSearch(String keyword) throws ViewerException {
		return nextTextSearch(keyword, false);
	}

	/**
	 * 前のページ検索を行います
	 * 
	 * @param keyword 検索文字列
	 */
	@Override
	public boolean prevTextSearch(String keyword) throws ViewerException {
		return prevTextSearch(keyword, false);
	}

	/**
	 * ビュー変更前に呼び出されます。
	 */
	@Override
	public void beforeChangeView() {
	}


	/**
	 * アニメーションの排他処理を行います.
	 */
	@Override
	public void beforeCloseAnimation() {
		// nop.
	}


	/**
	 * 検索を取り消します。
	 * @return 常にfalse
	 */
	@Override
	public boolean cancelSearch(int resetPageDisp) {
		// Nothing is cancelled; false is returned for every resetPageDisp.
		return false;
	}

	@Override
	public void configOrientationChanged(int arg0, int arg1, int arg2) {
		// nop.
	}

	@Override
	public void drawFillBackColor() {
		// nop.
	}

	@Override
	public void endSearch() throws ViewerException {
		// nop.
	}

	@Override
	public int getBackColor() {
		// The background reported to the viewer is white.
		return Color.WHITE;
	}

	/**
	 * リンク文字列を取得します
	 *
	 * @param index
	 * @return
	 */
	@Override
	public String getLinkString(int index) {
		return null;
	}

	/**
	*総ページ数を返却します
	*/


	@Override
	public int getMaxPage() {
		// Always 4, matching bitmapNames.
		return pageCount;
	}

	/**
	 * 実VIEWを返却します
	 * @return 実VIEWのViewオブジェクト。該当無しならnullを返却。
	 */

	public View getRealDisplayView() {
		return null;
	}
	/**
	名前リストの取得
	*/

	@Override
	public ArrayList<String> getTableList() {
		return null;
	}

	@Override
	public int getWeight() {
		return 1;
	}

	@Override
	public boolean isEnableForceOrientationLock(int arg0) {
		return false;
	}


	/**
	エフェクト中の場合はtrue
	@return
	*/
	@Override
	public boolean isNowEffecting() {
		return false;
	}

	/**
	ページ描画の完了状態の取得
	@return
	*/
	@Override
	public boolean isOnPageFinished() {
		return true;
	}

	/**
	 * エフェクト中に次・戻るの入力が行われた場合、
	 * エフェクト背景を即時削除するかどうか
	 *
	 * @return 常にtrue
	 */
	@Override
	public boolean isRemoveJumpEffectBgImmediately() {
		return true;
	}

	@Override
	public boolean jumpTable(int arg0) {
		return false;
	}

	@Override
	public boolean jumpToNextTopPage() throws ViewerException {
		return true;
	}

	@Override
	public boolean jumpToPrevEndPage() throws ViewerException {
		return true;
	}


	/**
	 * 次頁移動処理
	 */
	@Override
	public boolean moveNext() {
		// Does not move the page; turns happen in controllerCallback.moveByStep.
		return false;
	}

	/**
	 * 前頁移動処理
	 */
	@Override
	public boolean movePrev() {
		// Does not move the page; turns happen in controllerCallback.moveByStep.
		return false;
	}

	@Override
	public void naviActivated(NaviPalet arg0) {
		// nop.
	}

	/**
	 * 各コンポーネントクラスのonPauseイベント通知
	 */
	@Override
	public void onPause() {
		// nop.
	}

	/**
	 * 各コンポーネントクラスのonResumeイベント通知
	 */
	@Override
	public void onResume() {
		// nop.
	}

	/**
	メインのEffectViewのイベントリスナー
	*/
	private EffectListener effectCallback = new EffectListener() {
		@Override
		public void onEffectFinished(int effectType) {
			// Builds a link with a fixed index of 1 and view id "1", then parses it back into a
			// bookmark target.
			String link = ViewerUtils.buildKjViewerUrl(1 /* index テスト */,
					Integer.toString(1) /* viewId テスト */
					);
			BookmarkInfo tmpInfo = ViewerUtils.parseViewLink(link);
			if (tmpInfo != null) {
				// The current position is pushed to the recent stack, one-based, before moving
				// away.
				BookmarkInfo curPos = new BookmarkInfo();
				curPos.setViewId(viewInfo.getCOLV_view_id());
				curPos.setCurrentPosition(Integer.toString(currentPage + 1));
				RecentItemStack.getInstance().push(curPos);
				if (viewMoveListener != null) {
					// The target's view id, the parsed info and mode value 2 are passed through as
					// they are.
					viewMoveListener.moveToPosition(tmpInfo.getViewId(), //コンテンツID
							tmpInfo, 2);
				}
			}
		}

		@Override
		public void onEffectStarted() {
			// no-op.
		}
	};

	/**
	 * Host for TouchController; in this class, backward true moves to currentPage + 1 and false to
	 * currentPage - 1.
	 */
	private TouchController.ViewerHost controllerCallback = new TouchController.ViewerHost() {

		@Override
		public Bitmap getCurrentPageBitmap() {
			return createPageBitmap(currentPage);
		}

		@Override
		public Bitmap getAdjacentPageBitmap(boolean backward) {
			if (backward) {
				// backward true gives the next index, matching moveByStep's direction.
				return createPageBitmap(currentPage + 1);
			} else {
				return createPageBitmap(currentPage - 1);
			}
		}

		@Override
		public boolean prepareTurn(boolean backward) {
			if (backward) {
				// Past the last page, the content-end notice is shown, yet true is still returned.
				if (nextPageState() == 0) {
					if (contentEventListener != null) {
						contentEventListener
								.showContentEnd(naviMoveCompleteListener);
					}
				}
			} else {
				// On the first page with no previous content, a toast is shown and the turn is
				// refused.
				if (prevPageState() == 0) {
					// 最初のページではメッセージを表示してめくらない
					DialogUtil.showResourceToast(context, ResourceIds.StringIds.E8);
					return false;
				}

			}
			return true;
		}

		@Override
		public void onTurnFinished() {
			showBookMarkIcon();
		}

		@Override
		public boolean canStartTurn(boolean backward) {
			// Checks only the four pages here, unlike prepareTurn, which also considers adjacent
			// contents.
			if (backward) {
				// 最終ページより前なら次頁にすすめる
				if (currentPage + 1 < getMaxPage()) {
					return true;
				}
			} else {
				// 最初のページより後なら前頁にすすめる
				if (currentPage > 0) {
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean isFixedLayout() {
			return false;
		}

		@Override
		public void moveByStep(boolean backward, boolean arg1) {

			// Moves one page within 0 to 3, then redraws and updates the bookmark; the second
			// argument is not used.
			if (backward) {
				if (currentPage + 1 < getMaxPage()) {
					currentPage++;	//ページめくり
					drawCurrentPage();
					showBookMarkIcon();
				}
			} else {
				if (currentPage > 0) {
					currentPage--;
					drawCurrentPage();
					showBookMarkIcon();
				}
			}
		}

		@Override
		public int getNoPageIndex() {
			// -1 is the index that means no page.
			return -1;
		}

		@Override
		public int getBinding() {
			return NewImageView.this.getBinding();
		}

		@Override
		public Rect getLeftRect() {
			// Splits the view in half with integer division: width 1080 gives 0 to 540 on the
			// left, and the right half starts at 540.
			return new Rect(0, 0, NewImageView.this.getWidth() / 2,
					NewImageView.this.getHeight());
		}

		@Override
		public Rect getRightRect() {
			return new android.graphics.Rect(NewImageView.this.getWidth() / 2,
					0, NewImageView.this.getWidth(), NewImageView.this
							.getHeight());
		}

		@Override
		public Rect getViewRect() {
			return new Rect(0, 0, NewImageView.this.getWidth(),
					NewImageView.this.getHeight());
		}

		@Override
		public float getViewWidth() {
			return NewImageView.this.getWidth();
		}

		@Override
		public boolean isAnimating() {
			return true;
		}

		@Override
		public boolean isBusy() {
			return false;
		}

		@Override
		public boolean canDrag(boolean backward) {
			return true;
		}

		@Override
		public void clearSelection() {
			// Hands a freshly decoded current page to the move listener before hiding the
			// bookmark.
			if (viewMoveListener != null) {
				viewMoveListener.setCurrentBitmap(
						createPageBitmap(currentPage));
			}
			resetBookmark();
		}

		@Override
		public void commitTurn(boolean backward) {
			// Hides the bookmark when a turn commits; onTurnFinished shows it again.
			resetBookmark();
		}

		@Override
		public boolean isSpreadAllowed() {
			return false;
		}

		@Override
		public boolean isEdgeSwipeEnabled() {
			return false;
		}

		@Override
		public boolean isPointerOwned(int pointerId) {
			return true;
		}

		@Override
		public boolean isScrollLocked() {
			return true;
		}

		@Override
		public boolean needsSplit(boolean backward) {
			return true;
		}
	};

	/** 全面表示用レイアウト */
	private static final ViewGroup.LayoutParams MATCH_PARENT_PARAMS = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	/**
	 * Resolves page file names under the content's root folder and reads them from the archive.
	 */
	private class PageFileSource {
		private BvaArchive manager;
		private Daotbl_viewid viewInfo;
		private String rootFolder;
		/**
		 * ページファイル情報を取得します
		 * 
		 * @param manager ページファイルを格納しているアーカイブ
		 * @param viewInfo ViewIdDaoインスタンス
		 */
		public PageFileSource(BvaArchive manager,Daotbl_viewid viewInfo) {
			this.manager = manager;
			this.viewInfo = viewInfo;
			// The root folder is read once, when this object is built in lvfOpen.
			rootFolder = viewInfo.getCOLV_root_folder();
		}

		/**
		 * 指定したファイルを返します
		 * 
		 * @param fileName ファイル名
		 * @return DataBlockインスタンス
		 */
		public DataBlock getFile(String fileName) {
			if (fileName != null) { //ファイル名有
				// Joins the root and name with a slash: root "r" and "bh.bmp" give "r/bh.bmp".
				StringBuilder builder = new StringBuilder(rootFolder);
				builder.append("/"); //区切り
				builder.append(fileName);

				DataBlock dataBlock = manager.readEntry(builder.toString());	//アーカイブから該当ファイル読込

				return dataBlock;
			}
			// A null file name returns null without reading the archive.
			return null;
		}
	}
}
