package jp.co.welrirel.android.xmdf;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * 検索リスト画面表示クラス
 *
 */
public final class SearchListView extends XmdfViewer {

    /** 設定項目 : 描画出力 */
    public static final int SETTING_SA_DRAW_OUTPUT = 1;

    /** 設定項目 : 検索リスト画面の表示エリア */
    public static final int SETTING_SA_RLIST_WINRECT = 2;

    /** 設定項目 : プレビュー画面の表示エリア */
    public static final int SETTING_SA_PREVIEW_WINRECT = 4;

    /** 設定項目 : 文字表示情報 */
    public static final int SETTING_SA_CHAR_INFO = 8;

    /** 設定項目 : プレビュー画面の文字表示情報 */
    public static final int SETTING_SA_CHAR_INFO_PREVIEW = 16;

    /** 設定項目 : コールバック */
    public static final int SETTING_SA_CALLBACK_FUNC = 32;

    /** 設定項目 : 最大検索件数 */
    public static final int SETTING_SA_SEARCH_MAX_COUNT = 64;

    /** 設定項目 : コンテンツ名 */
    public static final int SETTING_SA_CONTENTS_NAMES = 128;

    /** 設定項目 : 描画キャッシュ */
    public static final int SETTING_SA_DRAW_CACHE = 256;

    /** 展開形式 : データ(FlowIDとTextのm_countだけ) */
    public static final int XE_SA_OUT_TYPE_DATA = 0x2000;

    /** 展開形式 : XML文書(FlowIDのm_countだけ) */
    public static final int XE_SA_OUT_TYPE_XML = 0x4000;

    /** 展開形式 : 画面表示(指定番号のみ) */
    public static final int XE_SA_OUT_TYPE_DISP = 0x8000;

    /** 内部名追加モード */
    public static final int XE_SA_ADD_NO_NAME = 0x8000;

    /** 短縮名文字列追加モード */
    public static final int XE_SA_ADD_SHORT_NAME = 0x2000;

    /** フル名追加モード */
    public static final int XE_SA_ADD_NAME = 0x4000;

    /**
     * gaijiType -1 is used by the public overloads to close all books, and tableFlag true keeps
     * the current index.
     */
    private native void JNI_closeBooks(int gaijiType, boolean tableFlag);

    private native void JNI_finalize();

    private native int JNI_getBookMark(int fid, int set, String szSCName);

    private native int[] JNI_getGaijiData(String gaiji, int width, int height,
            int align, int fmtType);

    private native int JNI_getGaijiDataSize(String gaiji, int width, int height);

    private native int JNI_getGaijiDataWidth(String gaiji, int fontSize,
            int fmtType);

    private native int JNI_getSearchStatus();

    private native String JNI_getSimpleExplanation(BookMark bm);

    private native long JNI_initialize();

    private native void JNI_nextSearch();

    private native SearchAllListInfo JNI_searchAll(boolean blogFile,
            String xmlText, int updateTime, int keywordNum, int callbackTime,
            int searchMemorySize, int outMode, boolean handwritten);

    private native void JNI_setSearchDisplaySetting(long flag,
            Canvas drawGraphics, Rect imgRect, Rect imgRect2,
            FontInfo fontInfo, FontInfo fontInfo2, int drawStyle,
            int chartDrawMode, String[] szTigari, boolean isDrawPreviousDispPage);

    static {
        LoadLibraryHelper.xmdfLoadLibrary();
    }

    /**
     * コンストラクタ
     */
    public SearchListView() throws RuntimeException {
        // The handle returned by the native side is stored in the inherited heapPtr. Every later
        // JNI_ call depends on this constructor having run.
        heapPtr = JNI_initialize(); // XMDF 側のメモリ確保
    }

    /**
     * XMDF 側のリソースを解放する。
     */
    @Override
    public void destroy() throws RuntimeException, IllegalStateException {
        // This releases the native memory from JNI_initialize. Calls made after destroy are not
        // guarded on the Java side.
        JNI_finalize();
    }

    /**
     * 表示ステータス情報を取得します。
     */
    public void getSearchStatus() throws IllegalStateException,
            RuntimeException {
        // The native status value is discarded, so this method only triggers the query.
        JNI_getSearchStatus();
    }

    /**
     * すべてを検索する インデクス順に行います。
     *
     * @param blogFile
     *            真の場合はBlogファイルを検索。
     * @param xmlText
     *            リアルタイム検索文字列(速報検索)
     * @param updateTime
     *            コールバック間隔時間(msec)
     * @param keywordNum
     *            ユーザーキーワードを取得枚数
     * @param callbackTime
     *            コールバック間隔単語数
     * @param searchMemSize
     *            全文検索時に必要とするメモリサイズ
     * @param outMode
     *            展開形式
     * @param handwritten
     *            筆文字処理をするかどうか
     * @return SearchAllListInfo クラス
     */
    public SearchAllListInfo searchAll(boolean blogFile, String xmlText,
            int updateTime, int keywordNum, int callbackTime,
            int searchMemSize, int outMode, boolean handwritten)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException {

        return JNI_searchAll(blogFile, xmlText, updateTime,
                keywordNum, callbackTime, searchMemSize, outMode, handwritten);
    }

    /**
     * 次検索をします。
     */
    public void nextSearch() throws IllegalStateException, RuntimeException {
        JNI_nextSearch();
    }

    /**
     * 検索表示に必要な設定を行ないます。<br>
     *
     * @param setFlag
     *            設定項目フラグ(一つずつ設定を変更可能)
     * @param drawOutput
     *            検索リスト画面に描画する Canvas
     * @param searchListWindowRect
     *            検索リスト画面の表示エリア
     * @param searchPreviewWinrect
     *            プレビュー画面に描画する描画領域情報
     * @param charInfo
     *            検索リスト画面の文字表示情報
     * @param previewCharInfo
     *            プレビュー画面の文字表示情報
     * @param drawCashe
     *            表示(の推奨)キャッシュ枚数
     * @param maxSearchCount
     *            最大ヒット件数
     * @param encryptConstVal
     *            文字列の配列
     * @param isDrawnHitPage
     *            最終ヒットページを画面に表示するかどうか
     */
    public void setSearchDisplaySetting(long setFlag, Canvas drawOutput,
            Rect searchListWindowRect, Rect searchPreviewWinrect,
            FontInfo charInfo, FontInfo previewCharInfo, int drawCashe,
            int maxSearchCount, String[] encryptConstVal,
            boolean isDrawnHitPage) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {

        // Arguments go to the native side unchecked. setFlag selects which of the SETTING_SA_*
        // items take effect, so the other arguments may be placeholders.
        JNI_setSearchDisplaySetting(setFlag, drawOutput, searchListWindowRect,
                searchPreviewWinrect, charInfo, previewCharInfo, drawCashe,
                maxSearchCount, encryptConstVal, isDrawnHitPage);

    }

    /**
     * アクティブオブジェクトを設定する。
     */
    public void setActiveObject() {
        // All six values are null, which clears the active object in the parent class.
        super.setActiveObject(null, null, null, null, null, null);
    }

    /**
     * 何もしない。
     */
    protected void finalzie() throws RuntimeException {
    }

    /**
     * 常に false を返す。
     *
     * @return false
     */
    public boolean checkSearchHitCount() throws IllegalStateException,
            RuntimeException {
        return false;
    }

    /**
     * ステータス状態が、検索完了ステータスかどうか判定する。常に false を返す。
     *
     */
    public boolean checkSearchIsComplete() throws IllegalStateException,
            RuntimeException {
        return false;
    }

    /**
     * ステータス状態が、最大値検索可能件数オーバーかを調べる。常に false を返す。
     *
     */
    public boolean checkSearchIsOverMaxCount() throws IllegalStateException,
            RuntimeException {
        return false;
    }

    /**
     * 読込済みブックリソースのクローズ処理を行う。<br>
     *
     * @param closeBooksType
     *            閉じるブックのタイプ(インデックス)
     * @return 常に -1
     */
    public int closeBooks(int closeBooksType) throws IllegalArgumentException,
            IllegalStateException, RuntimeException {
        // false means the current index is not kept. The return value is always -1, whatever the
        // native call did.
        JNI_closeBooks(closeBooksType, false);

        return -1;
    }

    /**
     * 読込済みブックリソースをすべてクローズする。
     */
    public void closeBooks() throws IllegalStateException, RuntimeException {
        // -1 selects all loaded books.
        JNI_closeBooks(-1, false);

    }

    /**
     * 読込済みブックリソースをすべてクローズし、現在のインデックスは残す。
     */
    public void closeBooksRemainCurrentIndex() throws IllegalStateException,
            RuntimeException {
        // This is the same as closeBooks() except that tableFlag true keeps the current index.
        JNI_closeBooks(-1, true);
    }

    /**
     * 外字データを取得し、返す。<br>
     *
     * @param gaiji
     *            外字の文字コード (2バイト文字コード)
     * @param width
     *            外字の本来のサイズ(縦＝横)
     * @param setsize
     *            外字を拡大表示するサイズ(縦＝横)
     * @param align
     *            画像圧縮時の画像の画面上位置
     * @param type
     *            画像圧縮形式
     * @return 外字データ
     */
    public int[] getGaijiData(String gaiji, int width, int setsize, int align,
            int type) throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        // setsize is passed as the native height argument, so width and setsize together describe
        // the source size and the target size.
        return JNI_getGaijiData(gaiji, width, setsize, align, type);
    }

    /**
     * 外字データのサイズ取得し、返す。<br>
     *
     * @param gaiji
     *            外字の文字コード (2バイト文字コード)
     * @param width
     *            外字データサイズ
     * @param setsize
     *            外字の本来のサイズ(縦＝横)
     * @return int 外字データのサイズ
     */
    public int getGaijiDataSize(String gaiji, int width, int setsize)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        return JNI_getGaijiDataSize(gaiji, width, setsize);
    }

    /**
     * 外字（単体）データの幅を取得し、返す。<br>
     *
     * @param gaiji
     *            外字の文字コード (2バイト文字コード)
     * @param setsize
     *            外字を拡大表示するサイズ(縦＝横)
     * @param type
     *            画像圧縮形式
     * @return int 外字データの幅
     */
    public int getGaijiDataWidth(String gaiji, int setsize, int type)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        return JNI_getGaijiDataWidth(gaiji, setsize, type);
    }

    /**
     * ブックマークを取得する。<br>
     *
     * @param flowID
     *            取得するフローID
     * @param blockNo
     *            取得するブロックNO
     * @param paramString
     *            取得するパラメータ文字列
     * @return int ブックマークのID
     */
    public int getBookMark(int flowID, int blockNo, String paramString)
            throws RuntimeException, IllegalStateException {
        // The IDs are passed as int, so values above Integer.MAX_VALUE cannot be represented here.
        return JNI_getBookMark(flowID, blockNo, paramString);

    }

    /**
     * 解説文取得処理を行う。<br>
     *
     * @param tmpStartMark
     *            SearchAllListで取得したFlowID、ParamString、BlockNoを渡す。
     * @return String Javaの文字列
     */
    public String getSimpleExplanation(BookMark tmpStartMark)
            throws RuntimeException, IllegalStateException {
        return JNI_getSimpleExplanation(tmpStartMark);
    }
}
