/*
 * Wraps a SearchListView so an app can search XMDF dictionary files and, optionally, render a
 * preview of a hit into an XmdfDrawView. Every constructor stores the Context and runs initialize.
 * That sets up the model-dependent library and the list view, and when a preview view is given it
 * also wires an XmdfDraw, an image decoder, a timer and a size-change listener. The preview cannot
 * be laid out until the view has a size, so the first size change re-runs initializeSearch with
 * the stored file and fonts and applies any bookmark held back by updatePreview. The
 * multi-dictionary searchAll walks every group of every file under a shared budget of RESULT_COUNT
 * hits and gathers them into a GaijiListAdapter. releaseSearchListView tears everything down,
 * after which the instance getters return null, 0 or -1 until a search re-initializes.
 */
package jp.co.welrirel.android.xmdf.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;

import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.SearchAllListInfo;
import jp.co.welrirel.android.xmdf.SearchListView;
import jp.co.welrirel.android.xmdf.SimpleBookInfo;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase.OnOutOfMemoryErrorListener;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase.OnXmdfExceptionListener;
import jp.co.welrirel.android.xmdf.app.view.XmdfDrawView;
import jp.co.welrirel.android.xmdf.app.view.XmdfSurface.OnXMDFSurfaceListener;
import jp.co.welrirel.android.xmdf.depend.XmdfDraw;
import jp.co.welrirel.android.xmdf.depend.XmdfImageDecoder;
import jp.co.welrirel.android.xmdf.depend.XmdfTimer;
import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;

/**
 * <p>辞書機能のXMDF独自型アクセス補助クラス</p>.
 * Class for XMDF original access.
 *
 */
public class XmdfDictBase {
    /**
     * 検索結果の最大表示件数.
     * The maximum number of search results displayed.
     */
    public static final int RESULT_COUNT = 150;

    /**.
    *コンテンツカウント
    */
    private static final int CONTENTS_COUNT = 1;

    /**.
    * プレビューの使用フラグ
    * Flag which uses preview.
    */
    private static long FLAG_EXISTS_PREVIEW   = 0x000000ff;

    /**.
    * プレビューの不使用フラグ
    * Flag which does not use preview.
    */
    private static long FLAG_NO_PREVIEW       = 0x000000ca;

    /**.
     * プレビュー表示領域のView
     *
     */
    private XmdfDrawView mXmdfPreviewDrawView   = null;

    /**.
     * ヒープサイズ
     * Heap size
     */
    public static final int HEAP_SIZE = 2 *1024 *1024;

    /**.
     * Handler
     */
    private Handler mHandler = new Handler();

    /**.
     * SearchListView.
     */
    private SearchListView mSearchListView  = null;

    /**.
     * onXmdfException時に呼ばれるリスナー
     * Listener called when onXmdfException is carried out.
     */
    private OnXmdfExceptionListener mOnXmdfExceptionListener = null;

    /**.
     * OutOfMemoryError時に呼ばれるリスナー
     * Listener called when an OutOfMemoryError occurs.
     */
    private OnOutOfMemoryErrorListener mOnOutOfMemoryErrorListener = null;

    /**.
     * 辞書検索で使うxmdfdraw
     * XmdfDraw to use by the dictionary retrieval.
     */
    private XmdfDraw mXmdfDraw  = null;

    /**.
     * 辞書データファイル名(パス)
     * Dictionary data file name (path).
     */
    private String mDictionaryFile  = null;

    /**.
     * 辞書データのフォント情報
     * Font information of dictionary data.
     */
    private FontInfo mFontInfo  = null;

    /**.
     * プレビューのフォント情報
     * Font information of the preview
     */
    private FontInfo mPreviewFontInfo = null;

    /**.
     * Flag
     */
    private long                    mFlag           = FLAG_NO_PREVIEW;

    /**.
     * 矩形情報
     * Rectangles
     */
    private Rect mWinRect = null;

    /**.
     * コンテキスト
     * Context
     */
    private Context mContext = null;

    /**.
     * プレビュー表示用ブックマークデータ
     * Preview display bookmark data.
     */
    private BookMark                mPreviewBookMark    = null;


    /**.
     * コンストラクタ(プレビューを作成しない)
     * Constructor (It does not create a preview)
     * @param context the Context
     */
    public XmdfDictBase(final Context context) {
        // mContext must be assigned before initialize, because initialize reads it to get the
        // model limit index from DeviceDisplayUtil; every constructor keeps this order.
        mContext = context;
        initialize(null, null, null);
    }

    /**.
     * コンストラクタ
     * Constructor
     * @param xmdfDrawView XmdfDrawView
     */
    public XmdfDictBase(final Context context, final XmdfDrawView xmdfDrawView) {
        // A non-null view makes initialize build the preview pipeline and set mFlag to
        // FLAG_EXISTS_PREVIEW.
        mContext = context;
        initialize(xmdfDrawView, null, null);
    }

    /**.
     * コンストラクタ(プレビューを作成しない)
     * Constructor (It does not create a preview)
     * @param onXmdfExceptionListener OnXmdfExceptionListener
     * @param onOutOfMemoryErrorListener OnOutOfMemoryErrorListener
     */
    public XmdfDictBase(final Context context,
        final OnXmdfExceptionListener onXmdfExceptionListener,
        final OnOutOfMemoryErrorListener onOutOfMemoryErrorListener) {
        mContext = context;
        // With no view, mXmdfDraw stays null and no size-change listener is registered, so
        // initializeSearch must be called directly.
        initialize(null, onXmdfExceptionListener, onOutOfMemoryErrorListener);
    }

    /**.
     * コンストラクタ(プレビューを作成しない)
     * Constructor (It does not create a preview)
     * @param onXmdfExceptionListener OnXmdfExceptionListener
     */
    public XmdfDictBase(final Context context,
        final OnXmdfExceptionListener onXmdfExceptionListener) {
        mContext = context;
        initialize(null, onXmdfExceptionListener, null);
    }

    /**.
    * コンストラクタ
    * Constructor
    * @param xmdfDrawView XmdfDrawView
    * @param onXmdfExceptionListener OnXmdfExceptionListener
    */
    public XmdfDictBase(final Context context,
        final XmdfDrawView xmdfDrawView,
            final OnXmdfExceptionListener onXmdfExceptionListener) {
        mContext = context;
        initialize(xmdfDrawView, onXmdfExceptionListener, null);
    }

    /**.
     * コンストラクタ
     * Constructor
     * @param xmdfDrawView XmdfDrawView
     * @param onXmdfExceptionListener OnXmdfExceptionListener
     * @param onOutOfMemoryErrorListener OnOutOfMemoryErrorListener
     */
    public XmdfDictBase(final Context context,
        final XmdfDrawView xmdfDrawView,
        final OnXmdfExceptionListener onXmdfExceptionListener,
        final OnOutOfMemoryErrorListener onOutOfMemoryErrorListener) {
        mContext = context;
        initialize(xmdfDrawView, onXmdfExceptionListener, onOutOfMemoryErrorListener);
    }

    /**.
     * 辞書機能を利用する為の初期化を行う.
     * Initializes it to use a dictionary function.
     */
    private void initialize(final XmdfDrawView xmdfDrawView,
            final OnXmdfExceptionListener onXmdfExceptionListener,
            final OnOutOfMemoryErrorListener onOutOfMemoryErrorListener) {
        // initialize also runs again from initializeSearch and searchAll after
        // releaseSearchListView, with these same fields passed back in, so the assignments then
        // keep the stored view and listeners.
        mXmdfPreviewDrawView      = xmdfDrawView;
        mOnXmdfExceptionListener = onXmdfExceptionListener;
        mOnOutOfMemoryErrorListener = onOutOfMemoryErrorListener;
        
        // 機種に依存する部分の初期化処理
        // Initialize the part that is dependent on the model
        XmdfAppManager.initializeAll(4194304, DeviceDisplayUtil.getModelLimitIndex(mContext));
        mSearchListView = new SearchListView();
        // Without a preview view none of the drawing objects exist, so later calls to
        // initializeSearch pass a null canvas to the library.
        if (mXmdfPreviewDrawView != null) {

            // 描画クラス作成
            // Creates a drawing class.
            mXmdfDraw = new XmdfDraw(mXmdfPreviewDrawView,
                mHandler,
                mOnXmdfExceptionListener,
                mOnOutOfMemoryErrorListener);
            // The same XmdfDraw instance serves as both the image-update listener and the draw
            // class, so both kinds of output go through one object.
            mSearchListView.setImageUpdateListener(mXmdfDraw);

            // スクロールレイアウトのリスナセット
            // Listener set of a scroll layout.
            mXmdfPreviewDrawView.setOnSizeChangedListener(mOnScrollLayoutSizeChangedListener);
            // The decoder and timer below share mHandler with XmdfDraw, so their callbacks are
            // posted through the same Handler.
            mSearchListView.setDrawClass(mXmdfDraw);

            // デコーダーとタイマーセット
            // A decoder and the timer set
            mSearchListView.setXmdfImageDecoder(new XmdfImageDecoder(mHandler, mOnXmdfExceptionListener));
            mSearchListView.setXmdfTimer(new XmdfTimer(mHandler, mOnXmdfExceptionListener));

            // アクティブ化
            // Activation
            mSearchListView.setActiveObject();

            // フラグ更新
            // Flag update
            mFlag = FLAG_EXISTS_PREVIEW;
        } else {
            // mFlag is what initializeSearch hands to setSearchDisplaySetting, so it has to match
            // whether mXmdfDraw was created.
            mFlag = FLAG_NO_PREVIEW;
        }
    }

    /**.
     * 辞書機能を利用する為にSearchListViewの初期化を行う.
     * Performs initialization of SearchListView to use a dictionary function.
     * @param dictionaryFile the dictionaryFile
     * @param fontInfo      FontInfo
     * @param previewFontInfo   FontInfo
     * @param maxDispUnits  int
     */
    public void initializeSearch(final String dictionaryFile,
            FontInfo fontInfo,
            final FontInfo previewFontInfo,
            final int maxDispUnits) {
        // Recreates the list view if releaseSearchListView ran earlier, reusing the preview view
        // and listeners kept in fields.
        if (mSearchListView == null) {
            initialize(mXmdfPreviewDrawView,
                mOnXmdfExceptionListener,
                mOnOutOfMemoryErrorListener);
        }
        Canvas canvas = null;

        // Only with a preview is a canvas fetched and its size turned into mWinRect; without one,
        // canvas stays null and mWinRect keeps its previous value, null on first use.
        if (mXmdfDraw != null) {
            canvas = mXmdfDraw.getForwardCanvas(true, null);
            // The same rectangle is then passed for both window arguments of
            // setSearchDisplaySetting, along with a one-element file array because CONTENTS_COUNT
            // is 1.
            mWinRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        // Null font arguments are replaced by default FontInfo objects, and the stored copies are
        // what the size-change listener passes back in later.
        mFontInfo = fontInfo;
        if (mFontInfo == null) {
            mFontInfo  = new FontInfo();
        }
        mPreviewFontInfo = previewFontInfo;
        if (mPreviewFontInfo == null) {
            mPreviewFontInfo = new FontInfo();
        }

        // SearchListView.setSearchDisplaySetting関数
        mSearchListView.setSearchDisplaySetting(mFlag,
                canvas,
                mWinRect,
                mWinRect,
                mFontInfo,
                mPreviewFontInfo,
                maxDispUnits,
                CONTENTS_COUNT,
                new String[] { dictionaryFile },
                false);

        //辞書データファイル設定
        //The dictionary data file is set.
        mDictionaryFile = dictionaryFile;
    }

    /**.
     * 辞書機能をデバイスのフォントサイズで初期化が完了しているかを返す.
     * A dictionary function is returned with the font size of the device if initialization is completed.
     * @return true:   初期化完了<br>
     *                 Initialization is completed.<br>
     *         false:  未初期化<br>
     *                 It is an uninitialized state.<br>
     */
    public boolean isInitialized() {
        // Only checks that the list view exists: it is true right after construction, before any
        // file is set, and false only after releaseSearchListView.
        if (null != mSearchListView) {
            return true;
        }
        return false;
    }


    /**.
     * SearchListViewをクローズと共にSearchListViewも破棄する.
     * SearchListView is also discarded when SearchListView is closed.
     */
    public void releaseSearchListView() {
    	// Teardown runs in order: first the view's resources, then the bitmap and memory of
    	// XmdfDraw, then the books and the list view, and last the library-wide state in
    	// XmdfAppManager.
    	if (mXmdfPreviewDrawView != null) {
    		mXmdfPreviewDrawView.releaseAll();
    	}
        if (mXmdfDraw != null) {
            mXmdfDraw.releaseBitmap();
            mXmdfDraw.releaseMemory();
            mXmdfDraw = null;
        }
        if (mSearchListView != null) {
            mSearchListView.closeBooks();
            mSearchListView.destroy();
            mSearchListView = null;

            // destroyAll runs only when a list view was present, so a second call to this method
            // does not repeat it.
            XmdfAppManager.destroyAll();
        }
    }
    /**.
     * SearchListViewを強制クローズする.
     * It forces SeachListView to close.
     */
    public void closeBooks() {
        // Unlike releaseSearchListView, this leaves mSearchListView set, so isInitialized stays
        // true and the next search does not re-run initialize.
        if (mSearchListView != null) {
            mSearchListView.closeBooks();
        }
    }
    /**.
     * 辞書でSearchAll検索する.
     * A dictionary is entered for a search all and searched.
     * @param searchStr 検索文字列<br>
     *                  retrieving character string.<br>
     * @param option    XMDFライブラリに設定するstringSearchOptionの値<br>
     *                  The value of stringSearchOption to set as XMDF library.<br>
     * @return 検索結果<br>
     *          SearchAllListInfo is returned.<br>
     */
    public SearchAllListInfo searchAll(final String searchStr, final int option) {
        // Stays null when the list view has been released; the multi-dictionary searchAll relies
        // on a non-null result because it always initializes first.
        SearchAllListInfo searchAllInfo = null;
        if (mSearchListView != null) {
            // Only the search string and the option come from the caller; the remaining numeric
            // and boolean arguments are fixed for every search.
            searchAllInfo = mSearchListView.searchAll(false, searchStr, 0, 0, 0, option,
                8192, true);
        }
        return searchAllInfo;
    }
    

    /**.
     * ブックマーク位置へ移動する.
     * iT moves to a bookmark position.
     * @param bookMark 移動先<br>
     *                  bookMark of transfer agency.<br>
     */
    public void jumpToBookMark(final BookMark bookMark) {
        // Without a list view the jump is skipped silently.
        if (mSearchListView != null) {
            mSearchListView.getPageController().jumpToBookMark(bookMark);
        }
    }

    /**.
     * プレビュー更新.
     * An update of the preview.
     */
    public void updatePreview(final BookMark bookMark) {
        // Clearing first means a newer call, or a null bookmark, discards any bookmark still
        // waiting for the view to be sized.
        mPreviewBookMark = null;
        if (mXmdfPreviewDrawView != null && mSearchListView != null && bookMark != null) {
            //サイズ取得が終わっていない場合は保留
            //If the size acquisition has not finished yet, it is kept on hold.
            if (mXmdfPreviewDrawView.getWidth() == 0
                || mXmdfPreviewDrawView.getHeight() == 0) {
                // A zero width or height means the view is not laid out yet, so the bookmark is
                // kept and the size-change listener jumps to it once initializeSearch has run.
                mPreviewBookMark = bookMark;
            } else {
                jumpToBookMark(bookMark);
            }
        }
    }

    /**.
     * プレビュー更新.
     * An update of the preview.
     */
    public void updatePreview(final GaijiListData data) {
        // A null data item yields a null bookmark, which only clears any pending preview.
        BookMark bookMark = createBookMarkFromList(data);
        updatePreview(bookMark);
    }

    /**.
    * SearchListViewからブックマーク値を取得する.
    * Gets a bookmark value from the SearchListView.
    * @return bookmark value, or -1 if the SearchListView is not available
    */
    public int getBookMark(final int pageIndex, final int texPos, final String filePath) {
        // Returns -1 without consulting the library when no list view exists.
        int bookmark = -1;
        if (mSearchListView != null) {
            bookmark = mSearchListView.getBookMark(pageIndex, texPos, filePath);
        }
        return bookmark;
    }
    /**.
     * scroll layout'an event listener called at the time of size change.
     */
    private OnXMDFSurfaceListener mOnScrollLayoutSizeChangedListener = new OnXMDFSurfaceListener() {
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            // only the first sizing initializes the search
            if (oldw != 0 && oldh != 0) {
                // Any later resize, such as 480x800 to 800x480, returns here. Only a change from a
                // zero old width or height, such as 0x0 to 480x800, goes on to set up the search.
                return;
            }
            try {
                // The canvas size is reloaded first because initializeSearch reads the canvas
                // dimensions into mWinRect.
                mXmdfDraw.reloadCanvasSize();
                // Uses the file and fonts stored by the last initializeSearch call, and always the
                // full RESULT_COUNT, whatever limit that call had.
                initializeSearch(mDictionaryFile, mFontInfo, mPreviewFontInfo, RESULT_COUNT);
                if (mPreviewBookMark != null) {
                    // The held bookmark is applied only after setup so the jump lands on a
                    // configured view, and it is cleared so it is used once.
                    jumpToBookMark(mPreviewBookMark);
                    mPreviewBookMark = null;
                }
            } catch (Exception e) {
                // Exceptions are handed to XmdfUIBase.onXmdfException together with the listener,
                // which may be null.
                XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError goes to the listener when one was supplied; otherwise it is
                // rethrown out of onSizeChanged.
                if (mOnOutOfMemoryErrorListener != null) {
                    mOnOutOfMemoryErrorListener.OnOutOfMemoryError(e);
                } else {
                    throw e;
                }
            }
            return;
        }
        /**.
         * Callback on onCreate.
         */
        @Override
        public void onCreate() {
        }
        /**.
         * Callback on onPostDraw.
         * @param canvas android.graphics.canvas
         */
        @Override
        public void onPostDraw(Canvas canvas) {
            return;
        }
    };

    public static int getGroupNum(final SearchListView searchView, final String contentsPath) {
        // Dereferences the book info for contentsPath directly; the instance overload below adds
        // only the list-view null check.
        return searchView.getSimpleBookInfo(contentsPath).getGroupNum();
    }

    public int getGroupNum(final String contentsPath) {
        // Gives 0 groups when the list view is released, so the multi-dictionary search skips that
        // file.
        int groupNum = 0;
        if (mSearchListView != null) {
            groupNum = getGroupNum(mSearchListView, contentsPath);
        }
        return groupNum;
    }

    public static String getTableName(final SearchListView searchView, final String contentsPath, final int groupIndex) {
        String tableName = null;
        // Group indexes at or above the group count return null instead of reaching getTableName;
        // the book info is looked up once for the count and again for the name.
        if (groupIndex < searchView.getSimpleBookInfo(contentsPath).getGroupNum()) {
            tableName = searchView.getSimpleBookInfo(contentsPath).getTableName((short)groupIndex);
        }
        return tableName;
    }

    public String getTableName(final String contentsPath, final int groupIndex) {
        String tableName = null;
        if (mSearchListView != null) {
            tableName = getTableName(mSearchListView, contentsPath, groupIndex);
        }
        return tableName;
    }

    public static String[] getResultString(final SearchAllListInfo info) {
        String[] resultString = null;
        // Both a null info and zero hits return null rather than an empty array, so callers must
        // check for null.
        if (info != null) {
            int hitCount = info.getHitCount();
            if (hitCount != 0) {
                resultString = new String[hitCount];
                for (int i = 0; i < hitCount; i++) {
                    resultString[i] = info.getHitDataResultString(i);
                }
            }
        }
        return resultString;
    }

    public static boolean getSearchAllFlag(final SearchListView searchView, final String contentsPath) {
        return searchView.getSimpleBookInfo(contentsPath).getSearchAllFlag();
    }

    public static BookMark createBookMarkFromList(final GaijiListData data) {
        BookMark bookMark = null;
        // Only the flow ID, block number and file name are copied; the other BookMark fields keep
        // their defaults.
        if (data != null) {
            bookMark = new BookMark();
            bookMark.setFlowID(data.getFlowID());
            bookMark.setBlockNo(data.getBlockNo());
            bookMark.setContentsName(data.getFileName());
        }
        return bookMark;
    }

    /**.
    * 辞書内の全てのグループをSearchAllする.
    * @param contents Dictionary data
    */
    public GaijiListAdapter searchAll(final Context context,
        final String[] contents,
        final FontInfo fontInfo,
        final FontInfo previewFontInfo,
        final String strSearch,
        final boolean whetherToRecieve) {
        // A null array returns null at once. An empty array falls through the loops and also
        // returns null, because the adapter is only built on the first hit.
        if (contents == null) {
            return null;
        }
        GaijiListAdapter adapter = null;
        // 検索オプションは辞書の数とタイトル追加の有無で決まる
        // The search option depends on the number of dictionaries and on whether titles are added.
        int condition = (1 < contents.length && !whetherToRecieve) ? 8192 : 32768;
        // Restores the list view after a release so getGroupNum below does not report 0 groups.
        if (mSearchListView == null) {
            initialize(mXmdfPreviewDrawView,
                mOnXmdfExceptionListener,
                mOnOutOfMemoryErrorListener);
        }
        // maxDispUnits is the hit budget shared by all groups of all dictionaries, and each group
        // search is limited to whatever remains.
        int maxDispUnits = RESULT_COUNT;
        for (int contentCount = 0; contentCount < contents.length; contentCount++) {
            if (maxDispUnits <= 0) {
                break;
            }
            int groupNum = getGroupNum(contents[contentCount]);
            for (int grpcnt = 0; grpcnt < groupNum; grpcnt++) {
                if (maxDispUnits <= 0) {
                    break;
                }
                // Each group is searched by re-initializing with the name path:index. This also
                // overwrites mDictionaryFile and mFontInfo, so a later first-size event
                // re-initializes on the last group searched.
                initializeSearch(contents[contentCount] + ":" + String.valueOf(grpcnt),
                    fontInfo,
                    previewFontInfo,
                    maxDispUnits);
                SearchAllListInfo searchAllInfo = searchAll(strSearch, condition);
                // searchAllInfo is non-null here because initializeSearch has just made sure the
                // list view exists.
                if (0 != searchAllInfo.getHitCount()) {
                    if (adapter == null) {
                        // The adapter is created lazily from mFontInfo, which initializeSearch has
                        // already filled in, so a null fontInfo still gives a default size index.
                        adapter = new GaijiListAdapter(context, mSearchListView, new String[0],
                            mFontInfo.getCharSizeIndex(), null, null, null, mOnXmdfExceptionListener, mOnOutOfMemoryErrorListener);
                    }
                    if (whetherToRecieve) {
                        // With titles requested, a title row naming the group's table goes before
                        // that group's hits.
                        adapter.addTitleItem(
                            getTableName(mSearchListView, contents[contentCount], grpcnt),
                            contents[contentCount],
                            grpcnt);
                    }
                    adapter.setGaijiListData(getResultString(searchAllInfo),
                        contents[contentCount],
                        searchAllInfo.getFlowID(),
                        searchAllInfo.getBlockNo(),
                        grpcnt,
                        contentCount);
                    // Example: with 150 allowed and 100 hits in group 0, group 1 is searched with
                    // a limit of 50; if it returns 50, the budget reaches 0 and both loops stop.
                    maxDispUnits -= searchAllInfo.getHitCount();
                }
            }
        }
        return adapter;
    }


    /**.
    * ヘルプ情報取得.
    * Help information acquisition.
    */
    public BookMark getHelpBookMark(final String contentspath) {
        BookMark bookMark = null;
        // Null when the list view is released or the book info is missing; otherwise the flow ID
        // comes from page 0 of the book info.
        SimpleBookInfo dicData = getSimpleBookInfo(contentspath);
        if (dicData != null) {
            bookMark = new BookMark();
            bookMark.setFlowID(dicData.getPageID((short) 0));
        }
        return bookMark;
    }

    /**.
    * 辞書データ取得.
    * Dictionary data acquisition
    */
    public SimpleBookInfo getSimpleBookInfo(final String contentspath) {
        SimpleBookInfo dictionaryData = null;
        if (mSearchListView != null) {
            dictionaryData = mSearchListView.getSimpleBookInfo(contentspath);
        }
        return dictionaryData;
    }
}
