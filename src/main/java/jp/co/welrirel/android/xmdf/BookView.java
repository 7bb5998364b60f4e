/*
 * Wraps a native book-viewer engine; most public methods pass their arguments unchanged to a
 * private native method and return its result. Some methods keep Java-side state instead.
 * setMarker and setArchiveHeap record the UDT path and the archive settings; open later writes
 * these into the BookOpenInfo, and the two-argument getAllBlock, getContentInfo, getContentType
 * and getRecommendRect overloads reuse them. The listener setters only store callbacks, and these
 * reach the superclass only when setActiveObject is called. The constructor creates native state
 * through JNI_initialize, and destroy hands it to JNI_finalize.
 */
package jp.co.welrirel.android.xmdf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Canvas;
import android.graphics.Rect;

public final class BookView extends XmdfViewer {

	static {
		// Runs once, when the class is initialized, so the loading done by LoadLibraryHelper
		// happens before any native method of this class can be called.
		LoadLibraryHelper.xmdfLoadLibrary();
	}
	
	/**
	 * These values are the mode and open-kind arguments callers pass through
	 * BookOpenInfo.setOpenKind and open.
	 */
	public static final int XE_OPEN_KIND_NORMAL = 0;
	public static final int XE_OPEN_KIND_ALLVIEWMODE = 16;
	public static final int XE_OPEN_KIND_CONNECTSUBFLOW = 1;
	
	public static final int CHECK_UD_OFF	= 0;
	public static final int CHECK_UD_ON		= -1;
	public static final int CHECK_UD_ERROR	= -99;
	
	public static final int INIT_BOOK_VIEWER		= 0;
	public static final int INIT_SEARCH_ALL			= 1;
	public static final int INIT_TRANSLATE			= 2;
	public static final int INIT_TRANSLATE_PREVIEW	= 3;
	
	public static final int XE_SELSTR_MODE_INITIALIZED		= 0;
	public static final int XE_SELSTR_MODE_SELECTING_START	= 1;
	public static final int XE_SELSTR_MODE_SELECTING_END	= 2;
	public static final int XE_SELSTR_MODE_SELECTED			= 3;
	
	/**
	 * Kinds 1 to 7 are the charSelKind values for startSelectMode, and the ENTERTYPE values 0x10
	 * and 0x20 are the func values its documentation names.
	 */
	public static final int CHAR_SEL_NON			= 0;
	public static final int CHAR_SEL_CHAR			= 0x0001;
	public static final int CHAR_SEL_JWORDENGWORD	= 0x0002;
	public static final int CHAR_SEL_ENGWORD		= 0x0003;
	public static final int CHAR_SEL_ENGWORDS		= 0x0004;
	public static final int CHAR_SEL_ENGSENTENCE	= 0x0005;
	public static final int CHAR_SEL_JWORDENGWORDS	= 0x0006;
	public static final int CHAR_SEL_CHAR_GROUP		= 0x0007;
	public static final int CHAR_SEL_ENTERTYPE_NORMAL	= 0x0010;
	public static final int CHAR_SEL_ENTERTYPE_FOCUSKEEP= 0x0020;
	
	/**
	 * FOUND and NOT_FOUND are 1 and 2, while END and DIVIDE are the separate bits 0x100 and 0x200.
	 */
	public static final int SEARCH_BODY_FOUND		= 1;
	public static final int SEARCH_BODY_NOT_FOUND	= 2;
	public static final int SEARCH_BODY_END			= 256;
	public static final int SEARCH_BODY_DIVIDE		= 512;
	
	/**
	 * These are the values BookOpenInfo.setBinding expects.
	 */
	public static final int XE_BINDING_NONE			= 0;
	public static final int XE_BINDING_RIGHT		= 1;
	public static final int XE_BINDING_LEFT			= 2;

	/**
	 * Created lazily by getComicController and then reused for the life of this view.
	 */
	private ComicController comicController = null;
    private VibrationRequestListener cVibration = null;
    private BackLightRequestListener cBackLight = null;
    private MediaControlCommandListener cMediaControlListener = null;
    private MediaUpdateListener cMediaUpdateListener = null;
    private ScrollUpdateListener mScrollUpdateListener = null;
    
    /**
     * mUseMark and mUdtFilePath are set together by setMarker; nothing in this class resets
     * mUseMark to false once it is true.
     */
    private boolean mUseMark = false;
  	/**
  	 * mUseArchive, mArchiveHeap and mRootFilePath are set together by setArchiveHeap. Until that
  	 * call they stay false, 0 and null, and open and the short overloads pass exactly those
  	 * defaults.
  	 */
  	private boolean mUseArchive = false;
  	private String mUdtFilePath = null;
  	private long mArchiveHeap = 0;
  	private String mRootFilePath = null;
  	
	/**
	 * JNI_checkUD and JNI_setSI are static, so they can be called without creating a BookView.
	 */
	public static native int JNI_checkUD(final ContentResolver contentResolver,final ApplicationInfo myApplicationInfo);

	public static native int JNI_setSI(final Context context, final ContentResolver contentResolver, final ApplicationInfo myApplicationInfo);

	/**
	 * 本コンテンツを表示するViewを生成する
	 */
	public BookView() throws RuntimeException {

		super();
		
		// Stores the long returned by native initialization; getComicController later hands this
		// same value to ComicControllerImpl.
		heapPtr = JNI_initialize();

	}

	
	/**
	 * 常にnullを返す
	 * @return null
	 */
	public BookMark getCloseInfo() throws RuntimeException, IllegalStateException{

		// Returns null without calling native code; close is the method here that returns a
		// BookMark from the engine.
		return null;
	}

	/**
	 * 何もしない
	 */
	public void setCloseInfo(CloseInfo closeInfo) throws RuntimeException, IllegalStateException
	,IllegalArgumentException{
	}

    public void drawCacheOutput(Canvas canvas, int dispWidth, int dispHeight, int spaceTop, int spaceLeft, int backColor) throws RuntimeException, IllegalStateException
    {
            // Forwards the canvas, the display size, the top and left spacing and the background
            // colour to native drawing unchanged.
            JNI_drawCacheOutput(canvas, dispWidth, dispHeight, spaceTop, spaceLeft, backColor);
    }

    /**
     * 全ブロック数を取得する
     * @param rootFilePath root.xmlのファイル名
     * @param contentsFilePath コンテンツ本体のファイル名
     * @param key 鍵
     * @param archiveHeap アーカイブ用メモリ
     * @param isArchive アーカイブを使用するか
     * @return
     * @throws XmdfException
     * @throws RuntimeException
     */
    public int getAllBlock(String rootFilePath, String contentsFilePath, String key, long archiveHeap, boolean isArchive) 
    	throws XmdfException, RuntimeException{
    	// Uses only the paths, key and archive settings passed in, ignoring anything stored by
    	// setArchiveHeap; the two-argument overload supplies the stored values instead.
    	return JNI_getAllBlockCount(rootFilePath, contentsFilePath, key, archiveHeap, isArchive);
    }

    /**
	 * 全セル数を出力
	 * @return
	 * @throws RuntimeException
	 * @throws IllegalStateException
	 */
	public int getAllCellCount() throws RuntimeException, IllegalStateException {
		return JNI_getAllCellCount();
	}
  	/**
  	 * 外部ファイル設定を取得
	 * @return BookConfig
	 * @throws RuntimeException
	 * @throws IllegalStateException
	 */
	public BookConfig getBookConfig() throws RuntimeException, IllegalStateException{

		return JNI_getBookConfig();
	}

	/**
	 * 最終BookMarkを出力する
	 * @return BookMark
	 */
	public BookMark getBookMark() throws RuntimeException, IllegalStateException{
		return JNI_getBookMark();
	}

	/**
     * @return ComicController　漫画のコントローラを返します
     */
    public ComicController getComicController()
            throws RuntimeException {
        if(comicController == null ){
        	// heapPtr is set in the constructor before this can run, so the controller always gets
        	// the value from JNI_initialize. Two threads calling this at once could each build a
        	// controller, since the null check is unsynchronized.
        	comicController = new ComicControllerImpl(heapPtr);
        }
        return comicController;
    }
	
	/**
     * rootFilePathはroot.xmlのファイル名
     * contentsFilePathはコンテンツ本体のファイル名
     * keyは鍵
     * @param rootFilePath
     * @param contentsFilePath
     * @param key
     * @param archiveHeap
     * @param isArchive
     * @return ContentInfo
     * @throws XmdfException
     * @throws RuntimeException
     */
    public ContentInfo getContentInfo(String rootFilePath, String contentsFilePath, String key, long archiveHeap, boolean isArchive) 
    	throws XmdfException, RuntimeException{
    	// As with getAllBlock, the arguments alone decide the root file and archive use here.
    	return JNI_getContentInfo(rootFilePath, contentsFilePath, key, archiveHeap, isArchive);
    }

    /**
     * rootFilePathはroot.xmlのファイル名
     * contentsFilePathはコンテンツ本体のファイル名
     * keyは鍵
     * @param rootFilePath
     * @param contentsFilePath
     * @param key
     * @param archiveHeap
     * @param isArchive
     * @return int
     * @throws XmdfException
     * @throws RuntimeException
     */
    public int getContentType(String rootFilePath, String contentsFilePath, String key, long archiveHeap, boolean isArchive) 
    	throws XmdfException, RuntimeException{
    	return JNI_getContentType(rootFilePath, contentsFilePath, key, archiveHeap, isArchive);
    }
    
	/**
	 * 現在のセル番号を出力
	 * @return
	 * @throws RuntimeException
	 * @throws IllegalStateException
	 */
	public int getCurrentCellNumber() throws RuntimeException, IllegalStateException{
		return JNI_getCurrentCellNumber();
	}
	
	/**
     * 現在の倍率を取得する
     * @return 倍率
     * @throws RuntimeException
     */
    public int getCurrentRate()
            throws RuntimeException {
    	return JNI_getCurrentRate();
    }
	
	/**
	 * フォーカスの移動方向を取得する
	 * @return
	 * @throws RuntimeException
	 * @throws IllegalStateException
	 */
	public int getFocusedEventKind() throws RuntimeException, IllegalStateException{

		return JNI_getFocusedEventKind();
	}
	
	/**
	 * 外字を取得する
	 * @return GaijiImage
	 */
	public GaijiImage getGaijiImg(GaijiImage gaijiImg) 
				throws IllegalArgumentException, RuntimeException{

		// The parameter is replaced with whatever the native call returns, so the caller should
		// use the return value rather than rely on its own argument being filled in.
		gaijiImg = JNI_getGaijiImage(gaijiImg);
		return gaijiImg;
	}
	
	/**
	 * setMarkColorで設定したマーク色を取得する
	 */
	public int getMarkColor() {
		return JNI_getMarkColor();
	}
	
	/**
	 * 指定されたXY座標のユーザーマーキング情報を取得する
	 * @param offsetX　取得したい座標（タッチした座標）
	 * @param offsetY　取得したい座標（タッチした座標）
	 * @return
	 */
	public XmdfMarkInfo getMarkInfoByXYPos(int offsetX, int offsetY) {
		return JNI_getMarkInfoByXYPos(offsetX, offsetY);
	}
	
	public Rect getRecommendRect(String rootfilePath, String bookfilePath, String cryptKey, long archiveHeap, boolean useArchive)
	throws XmdfException, RuntimeException
	{
		// Uses its explicit arguments; the two-argument overload fills in the root path and
		// archive settings from setArchiveHeap.
		return JNI_getRecommendRect(rootfilePath, bookfilePath, cryptKey, archiveHeap, useArchive);
	}

	/**
	 * 文字列検索結果表示状態情報を取得する
	 * @return SearchDisplayInfo
	 */
	public SearchDisplayInfo getSearchDisplayInfo()
							throws RuntimeException{
		return JNI_getSearchDisplayInfo();
	}

	/**
	 * 文字列検索結果の表一覧を取得する
	 * @param infoList SearchResultListInfo
	 * @return SearchResultListInfo
	 */
	public SearchResultListInfo getSearchResultList(SearchResultListInfo infoList) 
							throws RuntimeException{
		return JNI_getSearchResultList(infoList);
	}

	/**
	 * 検索結果一覧からのジャンプ
	 * @param searchResultInfo SearchResultInfo
	 */
	public boolean getSearchResultOpen(SearchResultInfo searchResultInfo)
												throws IllegalArgumentException,
													RuntimeException{
		// Despite the getter name, this asks native code to jump to the given search result and
		// returns its boolean outcome.
		return JNI_searchResultOpen(searchResultInfo);
	}
	
	/**
	 * 選択モードを取得する
	 * @return
	 * @throws RuntimeException
	 * @throws IllegalStateException
	 */
	public int getSelectMode() throws RuntimeException, IllegalStateException{

		return JNI_getCharSelMode();
	}
	
	/**
	 * 現在の状況の選択モードを取得する
	 * @return
	 * @throws RuntimeException
	 * @throws IllegalStateException
	 */
	public int getSelectStatus() throws RuntimeException, IllegalStateException{

		return JNI_getCharSelStatus();
	}
	
	/**
	 * 現在の表示の一番上に表示されているブロック番号を出力する
	 * @return
	 * @throws RuntimeException
	 */
	public int getTopBlockNo() throws RuntimeException {

		return JNI_getTopBlockNo();
	}

	/**
	 * 指定のドット数分コンテントを移動する
	 * @param jumpPix ジャンプしたいドット数
	 */
	public void jumpDots(int jumpPix) throws RuntimeException, IllegalStateException{

		JNI_jumpDots(jumpPix);
		
	}
	
	/**
	 * 指定されたユーザーマーキング情報の表現をクリアする
	 * @param markInfo XmdfMarkinfo
	 */
	public void markClear(XmdfMarkInfo markInfo)
	{
		JNI_markClear(markInfo);
	}

	/**
	 * 指定のマーキング位置にジャンプ
	 * @param markInfo XmdfMarkinfo
	 */
	public void markJump(XmdfMarkInfo markInfo)
	{
		JNI_markJump(markInfo);
	}

	public void open(BookOpenInfo bookOpenInfo, int mode) {
		//BookViewer用初期化
    	bookOpenInfo.setUdtFileName(mUdtFilePath);
    	// These three assignments overwrite whatever the caller put in bookOpenInfo, so setMarker
    	// and setArchiveHeap must be called before open for their values to take effect. Without
    	// them the UDT name is null, the flag false and the heap 0.
    	bookOpenInfo.setUseUdtFile(mUseMark);
    	bookOpenInfo.setArchiveHeap(mArchiveHeap);
        // The archive heap is passed both inside bookOpenInfo and as a separate argument.
        // mUseArchive goes only as an argument, because BookOpenInfo has no field for it.
        JNI_open(bookOpenInfo, mArchiveHeap, mUseArchive, mode);
	}
	
	/**
	 * 書誌情報を表示する
	 * @param r 相対座標
	 */
	public void openBookInfo(Rect r) throws RuntimeException, IllegalStateException{

		JNI_openBookInfo(r);
		
	}
	
	/**
	 * 目次を設定
	 * @param r 相対座標
	 */
    public void openTableOfContents(Rect r) throws RuntimeException, IllegalStateException{

    	JNI_openTableOfContents(r);
    	
    }

	/**
	 * プレビューを終了する
	 */
	public void previewDestruction() throws RuntimeException {
		
		JNI_previewDestruction();

	}
	
	/**
	 * プレビュー位置にジャンプする
	 * @param bookMark BookMark
	 */
	public void previewJump(BookMark bookMark) throws RuntimeException{

		JNI_previewJump(bookMark);
		
	}

	/**
	 * プレビューを登録する
	 * @param previewDispInfo PreviewDispInfo
	 */
	public void previewSetting(PreviewDispInfo previewDispInfo) 
										throws RuntimeException{
		JNI_previewSetting(previewDispInfo);
	}
	
	public void setActiveObject(String objectHandlerParam) {
		// Passes the listener fields as they are at call time. A listener set after this call
		// reaches the superclass only through another call to setActiveObject.
		super.setActiveObject(cVibration,cMediaUpdateListener,cBackLight,cMediaControlListener,mScrollUpdateListener,objectHandlerParam);
	}

	public void setArchiveHeap(long archiveHeap, String rootFilePath) {
		// Turns on archive use permanently for this view; no method here turns mUseArchive back
		// off. The root path stored here is what the two-argument overloads and open rely on.
		mUseArchive = true;
		mArchiveHeap = archiveHeap;
		mRootFilePath = rootFilePath;
	}

    /**
     * バックライトのリクエストのコールバックを設定する。
     * @param cBackLight
     */
    public void setBackLightRequestListener(BackLightRequestListener cBackLight)
            {
        this.cBackLight = cBackLight;
    }

	/**
	 * ユーザーマーキングの描画色を設定する
	 * @param color 色
	 */
	public void setMarkColor(int color) {
		JNI_setMarkColor(color);
	}

	/**
	 * 更新情報ファイルを設定します。nullの場合は何もしません。
	 * @param filePath　更新情報ファイルのパス
	 */
	public void setMarker(String filePath) {
		// A null path leaves the earlier marker settings untouched instead of clearing them.
		if (filePath == null) {
			return;
		}
		mUseMark = true;
		mUdtFilePath = filePath;
	}
	
	/**
     * サブフローから動画や音声を再生する際に必要なコールバックを設定する。<br/>
     * JavaScriptで音声や動画を操作するのに必要なコールバック。
     * @param cMediaControlListener
     */
    public void setMediaControlCommandListener(MediaControlCommandListener cMediaControlListener)
            {
        this.cMediaControlListener = cMediaControlListener;
    }

    /**
     * サブフローから動画や音声を再生する際に必要なコールバックを設定する。<br/>
     * 音や動画を再生状態をアプリ側へ通知するコールバック。
     * @param cMediaUpdateListener
     */
    public void setMediaUpdateListener(MediaUpdateListener cMediaUpdateListener)
             {
        this.cMediaUpdateListener = cMediaUpdateListener;
    }
    
    public void setScrollUpdateListener(ScrollUpdateListener listener) {
    	this.mScrollUpdateListener = listener;
    }
    
    /**
	 * ユーザーマーキングを設定する
	 * @param markInfo XmdfMarkinfo
	 */
	public XmdfMarkInfo setUserMark(XmdfMarkInfo markInfo) {
		return JNI_setUserMark(markInfo);
	}

    /**
     * バイブレーションを設定するコールバックを設定する。
     * @param cVibration
     */
    public void setVibrationRequestListener(VibrationRequestListener cVibration)
             {
        this.cVibration = cVibration;
    }

	/**
	 * 本文検索を開始する
	 */
	public void startSearchBody() throws RuntimeException {

		JNI_startSearchBody();
	}

	/**
	 * 選択モードを開始する
	 * @param charSelKind 文字選択モード
	 * @param func 範囲指定モード(CHAR_SEL_ENTERTYPE_*)
	 * @throws RuntimeException
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 */
	public void startSelectMode(int charSelKind, int func) throws RuntimeException, IllegalArgumentException, IllegalStateException{

		JNI_startSelectMode(charSelKind, func);

	}

	/**
     * setArchiveHeap()で設定したroot.xmlのファイル名を使用する
     * contentsFilePathはコンテンツ本体のファイル名
     * keyは鍵
     * @param contentsFilePath
     * @param key
     * @return
     * @throws XmdfException
     * @throws RuntimeException
     */
    public int getAllBlock(String contentsFilePath, String key)
    		throws XmdfException, RuntimeException{
    	// Works after setArchiveHeap has been called; otherwise it passes a null root path, a heap
    	// of 0 and false for archive use.
    	return getAllBlock(mRootFilePath, contentsFilePath, key, mArchiveHeap, mUseArchive);
    }

    /**
     * setArchiveHeap()で設定したroot.xmlのファイル名を使用する
     * contentFileNameはコンテンツ本体のファイル名
     * keyは鍵
     * @param contentFileName
     * @param key
     * @return
     * @throws XmdfException
     * @throws RuntimeException
     */
    public ContentInfo getContentInfo(String contentFileName, String key)
    					throws XmdfException, RuntimeException{
    	// Same stored root path and archive settings as the two-argument getAllBlock, with the
    	// same null, 0 and false defaults.
    	return getContentInfo(mRootFilePath, contentFileName, key, mArchiveHeap, mUseArchive);
    }

    public int getContentType(String contentFileName, String key)
    						throws XmdfException, RuntimeException{
    	// Delegates to the five-argument getContentType using the state recorded by
    	// setArchiveHeap.
    	return getContentType(mRootFilePath, contentFileName, key, mArchiveHeap, mUseArchive);
    }
    
    public Rect getRecommendRect(String contentFileName, String key)
    						throws XmdfException, RuntimeException{
    	// Delegates to the five-argument getRecommendRect using the state recorded by
    	// setArchiveHeap.
    	return getRecommendRect(mRootFilePath, contentFileName, key, mArchiveHeap, mUseArchive);
    }
    
    /**
     * ネイティブ側のリソースを解放する。
     */
    @Override
    public void destroy()
    		throws RuntimeException, IllegalStateException {
    	// This is the only place in the class that calls JNI_finalize, so native state is handed
    	// back only when a caller invokes destroy explicitly.
    	JNI_finalize();
    }
    
    /**
     * Overridden to do nothing, so garbage collection of this object neither calls JNI_finalize
     * nor runs the superclass finalizer.
     */
    @Override
    protected void finalize() throws RuntimeException {
    }
    
	/**
     * close
     * @return BookMark
     * @throws RuntimeException
     * @throws IllegalStateException
     */
    public BookMark close()
    		throws RuntimeException, IllegalStateException {
    	// Returns the BookMark the native engine reports on closing, which a caller can later pass
    	// back through BookOpenInfo.setBookmark.
    	return JNI_close();
    }
    
    public int searchBodyNextPrev(String selectionArgs, boolean direction, int keyKind, boolean mode) throws RuntimeException {
    	// The four arguments go to native search unchanged; the returned int is presumably made up
    	// of the SEARCH_BODY_* values, which are distinct bits.
    	return JNI_searchBodyNextPrev(selectionArgs, direction, keyKind, mode);
    }


	/**
	 * Each private native below is reached only through a public wrapper or the constructor in
	 * this class. The wrappers that declare XmdfException match the natives that declare it.
	 */
	private native long JNI_initialize();
	private native void JNI_finalize();
	private native void JNI_open(BookOpenInfo bookOpenInfo, long archiveHeap, boolean useArchive, int mode) throws XmdfException;
	private native BookMark JNI_close();
	private native void JNI_drawCacheOutput(Canvas canvas, int dispWidth, int dispHeight, int spaceTop, int spaceLeft, int backColor);
	private native void JNI_openTableOfContents(Rect r);
	private native void JNI_jumpDots(int jumpPix);
	private native void JNI_startSelectMode(int charSelKind, int func);
	private native int JNI_getCharSelMode();
	private native int JNI_getCharSelStatus();
	private native GaijiImage JNI_getGaijiImage(GaijiImage gaijiImg) throws XmdfException;
	private native void JNI_startSearchBody();
	private native int JNI_searchBodyNextPrev(String selectionArgs, boolean direction, int keyKind, boolean mode);
	private native void JNI_openBookInfo(Rect r);
	private native int JNI_getAllCellCount();
	private native int JNI_getCurrentCellNumber();
	private native BookMark JNI_getBookMark();
	private native void JNI_previewDestruction() throws XmdfException;
	private native void JNI_previewSetting(PreviewDispInfo previewDispInfo) throws XmdfException;
	private native void JNI_previewJump(BookMark bookMark) throws XmdfException;
	private native SearchDisplayInfo JNI_getSearchDisplayInfo() throws XmdfException;
	private native int JNI_getTopBlockNo();
	private native BookConfig JNI_getBookConfig();
	private native ContentInfo JNI_getContentInfo(String contentFileName, String contentFileName2, String key, long archiveHeap, boolean isArchive)
									throws XmdfException;
	private native Rect JNI_getRecommendRect(String rootFilePath, String contentsFilePath, String key, long archiveHeap, boolean useArchive) throws XmdfException;
	private native int JNI_getContentType(String contentFileName, String contentFileName2, String key, long archiveHeap, boolean isArchive) throws XmdfException;
	private native int JNI_getAllBlockCount(String root, String fileName, String key, long archiveHeap, boolean isArchive) throws XmdfException;
	private native void JNI_setMarkColor(int color);
	private native XmdfMarkInfo JNI_setUserMark(XmdfMarkInfo markInfo);
	private native int JNI_getCurrentRate();
	private native int JNI_getFocusedEventKind();
	private native SearchResultListInfo JNI_getSearchResultList(SearchResultListInfo infoList);
	private native boolean JNI_searchResultOpen(SearchResultInfo searchResultInfo);
	private native int JNI_getMarkColor();
	private native XmdfMarkInfo JNI_getMarkInfoByXYPos(int offsetX, int offsetY);
    private native void JNI_markClear(XmdfMarkInfo markInfo);
    private native void JNI_markJump(XmdfMarkInfo markInfo);
}
