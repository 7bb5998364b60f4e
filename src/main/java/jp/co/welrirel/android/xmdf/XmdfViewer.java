/*
 * Gives Java code a thin API over a native book-display engine whose state is reached through the
 * protected heapPtr handle. Nearly every public method forwards straight to one private native
 * method, and the native library is set up when the class initializes. Drawing, image-decoding,
 * timer and listener objects are collected through setters into fields, and only reach the native
 * side together when a subclass calls setActiveObject, so those setters have to run first. heapPtr
 * is handed to the decoder and timer when they are set and to each controller when it is first
 * created. Only the zoom methods turn native status codes into XmdfException; the other wrappers
 * add no error handling of their own.
 */
package jp.co.welrirel.android.xmdf;

import android.graphics.Canvas;
import android.graphics.Rect;

import jp.co.welrirel.android.xmdf.depend.XmdfDraw;
import jp.co.welrirel.android.xmdf.depend.XmdfImageDecoder;
import jp.co.welrirel.android.xmdf.depend.XmdfTimer;

/********************************************************************************************************************/
/**
 * ブック表示機能を提供するクラスです。
 * <p>
 * XMDF Viewerはブックの表示,検索,栞の設定などブックの閲覧に必要な機能を提供するクラスです.
 * <p>
 * 以下のリソースファイルがXmdfViewerを操作する各コントローラから呼び出されます。
 *		<ul>
 *		<li>BNP_APR12LD30H_USHORT.bin</li>
 *		<li>BNP_APR12LD50H_USHORT.bin</li>
 *		<li>xmd_gaiji_16_16.png</li>
 *		<li>xmd_gaiji_16_32.png</li>
 *		<li>xmd_gaiji_32_32.png</li>
 *		<li>xmd_gaiji_sub_16_16.png</li>
 *		<li>xmd_gaiji_sub_16_32.png</li>
 *		<li>xmd_gaiji_sub_32_32.png</li>
 *		<li>xmd_gaiji_surr_16_16.png</li>
 *		<li>xmd_gaiji_surr_16_32.png</li>
 *		<li>xmd_gaiji_surr_32_32.png</li>
 *		</ul>
 */
/********************************************************************************************************************/
abstract public class XmdfViewer {
    /**
     * Nothing in this class writes this field, so it stays 0 unless a subclass assigns it. Its
     * value at the moment of use is passed to each controller on first creation and to the decoder
     * and timer when they are set. It should therefore hold its final value before any of those
     * calls.
     */
    protected long heapPtr = 0;
    static {
        // Runs once at class initialization, before any constructor or native method of this class
        // can run; if it throws, class initialization fails and no XmdfViewer can be created.
        LoadLibraryHelper.xmdfLoadLibrary();
    }
    
    /**
     * Each of these private declarations is called by exactly one public or protected wrapper
     * below, so the wrappers are the only way in from outside.
     */
    private native FontInfo JNI_getFontInfo();
    private native void JNI_setOutputImage(Canvas canvas);
    private native void JNI_setWindowRect(Rect rect);
    private native Rect JNI_getWindowRect();
    private native void JNI_setFontInfo(FontInfo fontInfo);
    private native void JNI_setFontWindowRect(FontInfo fontInfo, Rect rect);
    /**
     * Takes the caller's ZoomInfo along with the mode and returns an int; the Java wrappers treat
     * 0 as success and return the ZoomInfo they passed in as the result.
     */
    private native int JNI_getToggleZoomRate(int reflowZoomModeType,ZoomInfo status);
    private native int JNI_getZoomRate(ZoomInfo status);
    /**
     * Unlike the two zoom getters this returns no status, so setZoomInfo can only react to
     * exceptions.
     */
    private native void JNI_setZoomRate(ZoomInfo status);
    /**
     * The only native call that takes a plain file name; its wrapper reads no instance field.
     */
    private native SimpleBookInfo JNI_getSimpleBookInfo(String sBookFileName);
    private native void JNI_redraw();
    private native void JNI_interrupt();
    private native int JNI_getStatus();
    private native int JNI_getActiveStatus();
    /**
     * Parameter order is fixed: setActiveObject supplies cDraw, cXmdfUtil, cXmdfTimer and
     * cImageUpdate first, then its own two listeners, then cKeyControl, cIndicatorEventListener
     * and cCloseListener, which fills the abandonListener slot, and then its remaining four
     * arguments.
     */
    private native void JNI_setActiveObject(XmdfDraw draw, XmdfImageDecoder imgDecoder, XmdfTimer timer,
            ImageUpdateListener imageUpdateListener, VibrationRequestListener vibrationRequestListener,
            MediaUpdateListener mediaUpdateListener, KeyControlListener keyControlListener,
            IndicatorEventListener indicatorEventListener,   CloseRequestListener abandonListener,
            BackLightRequestListener backLightRequestListener,
            MediaControlCommandListener mediaControlCommandListener,
            ScrollUpdateListener scrollUpdateListener, String settingData);
    private native void JNI_pause();
    private native void JNI_resume();
    private native boolean JNI_pauseCheck();
    private native int JNI_getActiveContentsInfo();
    private native void JNI_stopDecodeImage();
    private native ScrollBarInfo JNI_getScrollBarInfo();
    
    
    // コンテンツ表示機能のステータス
    /**
     * コンテンツ未表示状態
     * <p>
     * コンテンツを開いていない状態です
     */
    public static final int STATUS_NOT_OPEN = 0x00000000;
    /**
     * コンテンツ表示状態
     * <p>
     * コンテンツを開き,表示している状態です
     */
    public static final int STATUS_OPENED = 0x00000001;
    /**
     * 検索結果表示状態
     * <p>
     * 検索を行い,その結果を表示している状態です
     */
    public static final int STATUS_SEARCH_RESULT = 0x00000002;
    /**
     * 目次表示状態
     * <p>
     * 目次情報を表示している状態です
     */
    public static final int STATUS_INDEX = 0x00000003;
    /**
     * 書誌情報表示状態
     * <p>
     * 書誌情報を表示している状態です
     */
    public static final int STATUS_BOOKINFO = 0x00000004;
    /**
     * 動画像再生状態
     * <p>
     * 動画像を再生している状態です
     */
    public static final int STATUS_MOVIE = 0x00000005;
    /**
     * 文字選択状態
     * <p>
     * 文字選択状態です
     */
    public static final int STATUS_CHAR_SELECT = 0x00000006;
    /**
     * 付箋選択状態
     * <p>
     * 付箋選択状態です
     */
    public static final int STATUS_MARK_SELECT = 0x00000007;
    /**
     * 付箋キャンセル選択状態
     * <p>
     * 付箋キャンセル選択状態です
     */
    public static final int STATUS_MASK_SELECT = 0x00000008;
    /**
     * 文字選択状態(CHAR_SELECTの状態と同じ)
     */
    public static final int STATUS_MARK_CLEAR_SELECT = 0x00000009;
    /**
     * 文字選択状態(CHAR_SELECTの状態と同じ)
     */
    public static final int STATUS_MASK_CLEAR_SELECT = 0x0000000A;
    /**
     * 本文のみ検索結果状態
     * <p>
     * 本文検索時の検索結果を表示している状態です
     */
    public static final int STATUS_SEARCH_BODY = 0x0000000B;
    /**
     * 漫画コマ表示状態
     * <p>
     * 漫画コマを表示している状態です
     */
    public static final int STATUS_COMIC_PAGEVIEW = 0x0000000D;
    /**
     * すべて検索結果状態
     * <p>
     * すべて検索時の検索結果を表示している状態です
     */
    public static final int STATUS_SEARCH_ALL = 0x0000000E;

    // アクティブオブジェクトのステータス
    /**
     * 何もアクティブでない状態
     * <p>
     * メディア再生・先読み状態、漫画スクロール状態、漫画効果実行状態、漫画振動実行状態、漫画待ち合わせ状態の
     * いずれでもない状態です。
     * <p>
     * ActiveStatusはbitmap形式です
     */
    public static final int ACTIVE_STATUS_NOT_ACTIVE = 0x00000000;
    /**
     * メディア再生状態
     * <p>
     * メディア再生中の状態です。
     * <p>
     * ActiveStatusはbitmap形式です
     */
    public static final int ACTIVE_STATUS_MEDIA_BUSY = 0x00000001;
    /**
     * 画像デコード中
     * <p>
     * 画像デコード中かどうかを判別します
     */
    public static final int ACTIVE_STATUS_IMAGE_DECODING = 0x00000002;
    /**
     * PREFETCH状態
     * <p>
     * ziファイル先読み処理中の状態です。
     * <p>
     * ActiveStatusはbitmap形式です
     */
    public static final int ACTIVE_STATUS_PREFETCH_BUSY = 0x00000004;
    /**
     * 漫画スクロール状態
     * <p>
     * コンテンツ内の漫画スクロールアニメーション実行状態です
     * <p>
     * ActiveStatusはbitmap形式です
     */
    public static final int ACTIVE_STATUS_COMIC_SCROLL = 0x00000008;
    /**
     * 漫画効果実行状態
     * <p>
     * コンテンツ内の漫画効果実行状態です
     * <p>
     * ActiveStatusはbitmap形式です
     */
    public static final int ACTIVE_STATUS_COMIC_EFFECT = 0x00000010;
    /**
     * 漫画振動実行状態
     * <p>
     * コンテンツ内の漫画振動実行状態です
     * <p>
     * ActiveStatusはbitmap形式です
     */
    public static final int ACTIVE_STATUS_COMIC_DISPVIB = 0x00000020;
    /**
     * 漫画待ち合わせ状態
     * <p>
     * コンテンツ内の漫画待ち合わせ状態です
     * <p>
     * ActiveStatusはbitmap形式です
     */
    public static final int ACTIVE_STATUS_COMIC_WAITDCIMG = 0x00000040;

    // コンテンツのステータス
    /**
     * 漫画が存在する
     * <p>
     * コンテンツ内に漫画が存在するかを判別します
     */
    public static final int DISPLAY_BOOK_COMIC_INCLUDED = 0x00000010;
    /**
     * 漫画のみが存在する
     * <p>
     * コンテンツが漫画のみで構成されているかを判別します
     */
    public static final int DISPLAY_BOOK_COMIC_ONLY = 0x00000008;
    /**
     * WORDが存在する
     * <p>
     * コンテンツ内に単語帳が含まれているかどうか
     */
    public static final int DISPLAY_BOOK_WORD_INCLUDED = 0x00000040;
    /**
     * 大容量画像ビューが存在する
     * <p>
     * コンテンツ内に大容量画像ビューが含まれているかどうか
     */
    public static final int DISPLAY_BOOK_BIGIMG_VIEW = 0x00000080;
    
    /**
     * 文字列内の表示状態
     * <p>
     * 検索結果またはテキストが文字列内のものかを判別します
     */
    public static final int DISPLAY_FLOW_BODY = 0x00000001;
    /**
     * 漫画コマ部の表示状態
     * <p>
     * 検索結果またはテキストが漫画コマ中のものかを判別します
     */
    public static final int DISPLAY_FLOW_COMIC = 0x00000004;
    /**
     * 単語帳の表示状態
     * <p>
     * 単語帳かそれ以外のものかを判別します
     */
    public static final int DISPLAY_FLOW_WORD = 0x00000020;
    
    /**
     * 検索フラグ(検索中かそれ以外か)
     * <p>
     * bit1が立っていれば文字列内で検索中
     */
    public static final int DISPLAY_FLOW_SEARCH = 0x00000002;


    // コンストラクタ
    /********************************************************************************************************************/
    /**
     * コンストラクタ
     * <p>
     * XmdfViewerオブジェクトを構築します
     */
    /********************************************************************************************************************/
    protected XmdfViewer() {
        //何もしない
    }

    /**
     * No body here, so every concrete subclass supplies the teardown; both listed exceptions are
     * unchecked, so callers are not forced to catch them.
     */
    public abstract void destroy() throws RuntimeException, IllegalStateException;
    
    /********************************************************************************************************************/
    /**
     * コンテンツのフォント情報を取得します
     * 
     * @return status フォント情報
     * @throws RuntimeException 不明エラーが発生した場合スローされます
     * @throws IllegalStateException 無効な状態で本関数をコールした場合にスローされます
     */
    /********************************************************************************************************************/
    public FontInfo getFontInfo() throws RuntimeException, IllegalStateException {
        // Nothing is cached on the Java side, so every call goes to the native engine.
        return JNI_getFontInfo();
    }

    
    /********************************************************************************************************************/
    /**
     * コンテンツのウィンドウサイズを取得します
     * 
     * @return status ウィンドウサイズ
     * @throws RuntimeException 不明エラーが発生した場合スローされます
     * @throws IllegalStateException 無効な状態で本関数をコールした場合にスローされます
     */
    /********************************************************************************************************************/
    public Rect getWindowRect() throws RuntimeException, IllegalStateException {
        // setWindowRect and SetFontWindowRect are the Java-side ways to change the value read
        // here.
        return JNI_getWindowRect();
    }   


    
    /********************************************************************************************************************/
    /**
     * 表示するコンテンツのフォントを設定します
     * 
     * @param   fontInfo フォント設定内容
     * @throws RuntimeException 不明エラーが発生した場合スローされます
     * @throws IllegalStateException 無効な状態で本関数をコールした場合にスローされます
     * @throws IllegalArgumentException 登録する後のフォントが表示限界以下の場合にスローされます
     */
    /********************************************************************************************************************/
    public void setFontInfo(FontInfo fontInfo) throws RuntimeException, IllegalStateException, IllegalArgumentException {
        // Sets only the font; when the window also changes, SetFontWindowRect applies both in one
        // native call instead of two.
        JNI_setFontInfo(fontInfo);
    }

    /********************************************************************************************************************/
    /**
     * コンテンツのウィンドウサイズを設定し、フォントを設定します
     * 
     * @param   fontInfo フォント設定内容
     * @param   rect ウィンドウサイズ
     * @throws RuntimeException 不明エラーが発生した場合スローされます
     * @throws IllegalStateException 無効な状態で本関数をコールした場合にスローされます
     * @throws IllegalArgumentException 登録する後のフォントが表示限界以下の場合、ウィンドウサイズが負の場合にスローされます
     */
    /********************************************************************************************************************/
    public void SetFontWindowRect(FontInfo fontInfo, Rect rect) throws RuntimeException, IllegalStateException, IllegalArgumentException {
        // The name starts with a capital S, unlike the other setters, and callers must use it as
        // spelled.
        JNI_setFontWindowRect(fontInfo, rect);
    }

    /********************************************************************************************************************/
    /**
     * 目次ページの拡大縮小率を切り替えます
     *
     * @param       reflowZoomModeType 現在の拡大縮小率(現在の表示倍率から切り替え)
     * @return              切り替えて現在の状態
     * @throws      XmdfException 取得に失敗した場合にスローされます
     */
    // ********************************************************************************************************************/
    public ZoomInfo getToggleZoomInfo(int reflowZoomModeType) {
        // The ZoomInfo constructor starts with zero numerator, denominator and position, both
        // image flags false and drawCtrlFlg true, so those are the values the native call
        // receives.
        ZoomInfo zoomInfo = new ZoomInfo();
        try {
            // reflowZoomModeType is passed on unchanged; no range check happens on the Java side.
            int status = JNI_getToggleZoomRate(reflowZoomModeType,zoomInfo);
            // A nonzero return is the native failure signal, the same convention getZoomInfo uses.
            if (status != 0) {
                throw new XmdfException(status);
            }

        } catch(Exception e) {
            // Any exception raised inside the try reaches the caller as XmdfException with code
            // -99, and the caught exception is not passed on. Because the method declares no
            // throws clause, XmdfException must be unchecked.
            throw new XmdfException(-99);
        }

        // Reached only when the status was 0, so the object holds whatever the native call left in
        // it.
        return zoomInfo;
    }

    /********************************************************************************************************************/
    /**
     * 目次ページの拡大縮小率を取得します
     *
     * @return 拡大縮小率の情報
     * @throws XmdfException 取得に失敗した場合にスローされます
     */
    /********************************************************************************************************************/
    public ZoomInfo getZoomInfo() throws Exception {
        // Follows the same fresh-object pattern as getToggleZoomInfo but has no try. A nonzero
        // status leaves as XmdfException carrying the native code, and any other exception from
        // the native call passes through unchanged.
        ZoomInfo zoomInfo = new ZoomInfo();
        int status = JNI_getZoomRate(zoomInfo);
        if (status != 0) {
            throw new XmdfException(status);
        }

        // The method declares throws Exception, so callers must catch or declare that checked
        // type.
        return zoomInfo;
    }

    /********************************************************************************************************************/
    /**
     * 目次ページの拡大縮小率を設定します
     *
     * @param       zoomInfo 設定する拡大縮小率の情報
     */
    /********************************************************************************************************************/
    public void setZoomInfo(ZoomInfo zoomInfo) {
        // There is no status to check here, so only an exception from the native call counts as
        // failure.
        try {
            JNI_setZoomRate(zoomInfo);
        } catch(Exception e) {
            // The original exception is dropped and replaced by code -99.
            throw new XmdfException(-99);
        }
    }

    /********************************************************************************************************************/
    /**
     * 出力先となるAndroidのCanvasを設定します
     * 
     * @param   canvas 出力先のAndroid canvas
     * @throws IllegalArgumentException 引数が不正な場合にスローされます
     * @throws RuntimeException 同時に複数のインスタンスを作成された場合にスローされます
     */
    /********************************************************************************************************************/
    public void setOutputImage(Canvas canvas) throws IllegalArgumentException, RuntimeException {
        // This class keeps no field for the Canvas, so calling again with a new Canvas is the only
        // Java-side way to change the target.
        JNI_setOutputImage(canvas);
    }

    /********************************************************************************************************************/
    /**
     * コンテンツの表示領域のサイズを設定します
     * 
     * @param   rect 表示領域のサイズ
     * @throws RuntimeException 不明エラーが発生した場合スローされます
     * @throws IllegalStateException 無効な状態で本関数をコールした場合にスローされます
     * @throws IllegalArgumentException 引数が不正な場合にスローされます
     */
    /********************************************************************************************************************/
    public void setWindowRect(Rect rect) throws RuntimeException, IllegalStateException, IllegalArgumentException {
        // Only the Rect is handed over, with no font argument, unlike SetFontWindowRect.
        JNI_setWindowRect(rect);
    }
 
    
    /********************************************************************************************************************/
    /**
     * 現在開かれているブックの状態に対応する漫画制御機能のアクティブオブジェクトを報告します
     * 
     * @return  int アクティブオブジェクト(下記定数のbitMap)
     *              <ul>
     *              <li>ACTIVE_STATUS_NOT_ACTIVE = 0x00000000;       何もアクティブでない状態</li>
     *              <li>ACTIVE_STATUS_MEDIA_BUSY = 0x00000001;       メディア再生状態</li>
     *              <li>ACTIVE_STATUS_PREFETCH_BUSY = 0x00000004;    PREFETCH状態</li>
     *              <li>ACTIVE_STATUS_COMIC_SCROLL = 0x00000008;     漫画スクロール状態</li>
     *              <li>ACTIVE_STATUS_COMIC_EFFECT = 0x00000010;     漫画効果実行状態</li>
     *              <li>ACTIVE_STATUS_COMIC_DISPVIB = 0x00000020;    漫画振動実行状態</li>
     *              <li>ACTIVE_STATUS_COMIC_WAITDCIMG = 0x00000040;  漫画待ち合わせ状態</li>
     *              </ul>
     * @throws RuntimeException 不明エラーが発生した場合スローされます
     */
    /********************************************************************************************************************/
    public int getActiveStatus() throws RuntimeException {
        // The result is a bit set of ACTIVE_STATUS_ flags, so test it with AND. For example, 0x18
        // means COMIC_SCROLL (0x08) and COMIC_EFFECT (0x10) at once, and 0 is
        // ACTIVE_STATUS_NOT_ACTIVE.
        int status;
        status = JNI_getActiveStatus();

        return status;
    }

    /********************************************************************************************************************/
    /**
     * 漫画制御機能アクティブオブジェクトを設定します(一時停止,再開の際にも設定してください)
     * <p>
     * 設定済みの描画クラス、画像デコーダ、タイマ、および各種リスナも合わせて設定されます
     * 
     * @param   vibrationRequestListener：振動コントロールコマンドに関するコールバック通知用
     * @param   mediaUpdateListener ：各種メディア再生要求に関するコールバック通知用
     * @param   backLightRequestListener：バックライトオン/オフ要求に関するコールバック通知用
     * @param   mediaControlCommandListener：メディアコントロールコマンドに関するコールバック通知用
     * @param   scrollUpdateListener：大容量再生時のスクロールに関するコールバック通知用
     * @param   settingData：設定データ
     * @throws IllegalArgumentException 引数が不正な場合にスローされます
     * @throws RuntimeException 不明エラーが発生した場合スローされます
     */
    /********************************************************************************************************************/
    protected void setActiveObject(VibrationRequestListener vibrationRequestListener, MediaUpdateListener mediaUpdateListener,
            BackLightRequestListener backLightRequestListener, MediaControlCommandListener mediaControlCommandListener,
            ScrollUpdateListener scrollUpdateListener, String settingData)
            throws IllegalArgumentException, RuntimeException {
        // Apart from the six parameters, every argument comes from a field filled by setDrawClass,
        // setXmdfImageDecoder, setXmdfTimer, setImageUpdateListener, setKeyControlListener,
        // setIndicatorEventListener or setCloseRequestListener. The fields are read at this
        // moment, so those setters must run first, and any that were never called arrive as null.
        // A later setter call reaches native code only at the next setActiveObject.
        JNI_setActiveObject(cDraw, cXmdfUtil, cXmdfTimer, cImageUpdate, vibrationRequestListener, mediaUpdateListener,
                cKeyControl, cIndicatorEventListener, cCloseListener, backLightRequestListener,
                mediaControlCommandListener, scrollUpdateListener, settingData);
    }

    /********************************************************************************************************************/
    /**
     * 指定したファイルのコンテンツの情報を取得します
     * 
     * @param   fileName 書誌情報取得を行うファイルの名前
     * @return  SimpleBookInfo
     * @throws IllegalArgumentException 引数が不正な場合にスローされます
     * @throws  RuntimeException 不明エラーが発生した場合にスローされます
     */
    /********************************************************************************************************************/
    public SimpleBookInfo getSimpleBookInfo(String fileName) throws IllegalArgumentException, RuntimeException {
        // Reads no field of this instance and only forwards the file name.
        return JNI_getSimpleBookInfo(fileName);
    }

    
    /********************************************************************************************************************/
    /**
     * 現在のコンテンツ表示機能のステータスを取得します
     * 
     * @return  status ステータス
     * @throws RuntimeException 不明エラーが発生した場合スローされます
     */
    /********************************************************************************************************************/
    public int getStatus() throws RuntimeException {
        // STATUS_ values are sequential codes, not bits: 0x03 is STATUS_INDEX, not OPENED plus
        // SEARCH_RESULT. Compare with == rather than masking.
        int status = JNI_getStatus();
        
        return status;
    }

    
    /********************************************************************************************************************/
    /**
     * 描画処理の再描画を行います
     * 
     * @return  なし
     * @throws RuntimeException 不明エラーが発生した場合スローされます
     * @throws IllegalStateException 無効な状態で本関数をコールした場合にスローされます
     */
    /********************************************************************************************************************/
    public void redraw() throws RuntimeException, IllegalStateException {
        JNI_redraw();
        
    }

    
    /********************************************************************************************************************/
    /**
     * 現在実行中の処理を中断します
     * <p>
     * 現在行っている検索処理や、ブックオープン処理、しおりの遷移処理の途中で本関数が実行された場合はそれぞれの処理の中断処理を開始します
     * <p>
     * 各処理で単独で設定できる中断フラグは一つのみです。複数の処理において中断フラグが立った場合は、最後に中断フラグが立った処理のみ中断処理が行われ、  
     * その他の処理を実行した場合も、中断フラグが解除されません。その場合は中断フラグを解除するために、解除したい処理の前に改めて解除したい処理の終了コールバックを1回実行します。
     * <p>
     * 本関数を実行しても改めてコールバックAPI(処理パラメータの追加)を呼び出した場合、処理は中断されず、引き続き処理が行われます
     * 
     * @return  なし
     * @throws RuntimeException 不明エラーが発生した場合スローされます
     * @throws IllegalStateException 無効な状態で本関数をコールした場合にスローされます
     */
    /********************************************************************************************************************/
    public void interrupt() throws RuntimeException, IllegalStateException {
        JNI_interrupt();
    }
    
    /********************************************************************************************************************/
    /**
     * 全ての描画処理を停止します
     * <p>
     * 母艦アプリケーションがMediaPlayerやWebViewなどを起動する前に本クラスが設定可能となるリソース一覧に掲載されているリソース以外の
     * リソースが存在する場合、本関数を使用してリソースが他Androidアプリとの排他を回避することが可能です
     * 本関数はpause制御フラグをONにして、描画処理等をループ内で待機させるものであるため、pause制御フラグをONにした後で、画像の描画処理を
     * 送ってしまうようなケースではウィンドウ画面で不要な描画がなされる場合もありえます。母艦アプリケーションで処理を行うことを考慮して
     * 実装してください。XMDF Viewerライブラリだけで独自スレッドを実行し描画処理などを行いますのでこのpause機能はpause要求とpause検査を分離させ
     * 各処理に待ち合わせポイントを作るためにこのような仕様となっています。
     * 
     * 
     * @return  なし
     * @throws RuntimeException 不明エラーが発生した場合スローされます
     * @throws IllegalStateException 無効な状態で本関数をコールした場合にスローされます
     */
    /********************************************************************************************************************/
    public void pause() throws RuntimeException, IllegalStateException {
        // resume undoes this, and pauseCheck reads the same state, so a caller can confirm the
        // pause before starting other media itself.
        JNI_pause();
    }
    
    /********************************************************************************************************************/
    /**
     * pause状態を解除します
     * <p>
     * 本関数はpause制御フラグをOFFにして、pause状態を解除します
     * 
     * @return  なし
     * @throws RuntimeException 不明エラーが発生した場合スローされます
     * @throws IllegalStateException 無効な状態で本関数をコールした場合にスローされます
     */
    /********************************************************************************************************************/
    public void resume() throws RuntimeException, IllegalStateException {
        JNI_resume();
        
    }

    
    /********************************************************************************************************************/
    /**
     * pause状態かチェックします
     * 
     * @return  pause状態ならtrue
     * @throws RuntimeException 不明エラーが発生した場合スローされます
     * @throws IllegalStateException 無効な状態で本関数をコールした場合にスローされます
     */
    /********************************************************************************************************************/
    public boolean pauseCheck() throws RuntimeException, IllegalStateException {
        return JNI_pauseCheck();
    }
    
    /********************************************************************************************************************/
    /**
     * 現在ブック/付箋/しおり内に動画、音楽の再生があるか確認します
     * <p>
     * 本関数はMediaControler#getStatusでは調べられない単語帳中の情報を調べることを可能にします。
     * 
     * 
     * @return  活動中のコンテンツ情報
     * @throws RuntimeException 不明エラーが発生した場合スローされます
     */
    /********************************************************************************************************************/
    public int getActiveContentsInfo() throws RuntimeException {
        int status = JNI_getActiveContentsInfo();
        
        return status;
    }
    
    /********************************************************************************************************************/
    /**
     * 画像デコード処理を中止します。
     * 
     * @return なし
     * @throws RuntimeException 不明エラーが発生した場合スローされます
     * @throws IllegalStateException 無効な状態で本関数をコールした場合にスローされます
     */
    /********************************************************************************************************************/
    public void stopDecodeImage() throws RuntimeException, IllegalStateException {
        JNI_stopDecodeImage();
    }
    
    /********************************************************************************************************************/
    /**
     * 絵本のスクロールバーの情報を取得します。
     * 
     * @return  ScrollBar情報
     * @throws RuntimeException 不明エラーが発生した場合スローされます
     */
    /********************************************************************************************************************/
    public ScrollBarInfo getScrollBarInfo() throws RuntimeException {
        // No null check is made here, so a null from the native side reaches the caller unchanged.
        ScrollBarInfo info = JNI_getScrollBarInfo();

        return info;
    }

    /********************************************************************************************************************/
    /**
     * キーコントローラを取得します
     * 
     * @return KeyControllerオブジェクト
     * @throws RuntimeException 同時に複数のインスタンスを作成された場合にスローされます
     */
    /********************************************************************************************************************/
    public KeyController getKeyController() throws RuntimeException {
        // The controller is built on the first call and cached, so later calls return the same
        // instance.
        if (keyController==null) {
            // Receives heapPtr as it is at this first call; because a long is passed by value,
            // later changes to heapPtr do not reach the cached controller.
            keyController = new KeyControllerImpl(heapPtr);
        }
        
        return keyController;
    }
    /**
     * Only getKeyController assigns this field; it stays null until that method first runs.
     */
    private KeyController keyController = null;
    
    
    /********************************************************************************************************************/
    /**
     * ポインタコントローラを取得します
     * 
     * @return PointerControllerオブジェクト
     * @throws RuntimeException 同時に複数のインスタンスを作成された場合にスローされます
     */
    /********************************************************************************************************************/
    public PointerController getPoinerController() throws RuntimeException {
        // Same lazy caching as getKeyController.
        if (pointerController==null) {
            // As with the key controller, only the heapPtr value at this first call is handed
            // over. The public method name is spelled getPoinerController and must be called that
            // way.
            pointerController = new PointerControllerImpl(heapPtr);
        }
        
        return pointerController;
    }
    /**
     * Only getPoinerController assigns this field; it stays null until that method first runs.
     */
    private PointerController pointerController = null;


    /********************************************************************************************************************/
    /**
     * ページコントローラを取得します
     * 
     * @return PageControllerオブジェクト
     * @throws RuntimeException 同時に複数のインスタンスを作成された場合にスローされます
     */
    /********************************************************************************************************************/
    public PageController getPageController() throws RuntimeException {
        // Created once and reused; the heapPtr value at the first call is the one this controller
        // receives.
        if (pageController==null) {
            pageController = new PageControllerImpl(heapPtr);
        }
        
        return pageController;
    }
    /**
     * Only getPageController assigns this field; it stays null until that method first runs.
     */
    private PageController pageController = null;


    
    /********************************************************************************************************************/
    /**
     * 音声コントローラを取得します
     * 
     * @return SoundControllerオブジェクト
     * @throws RuntimeException 同時に複数のインスタンスを作成された場合にスローされます
     */
    /********************************************************************************************************************/
    public SoundController getSoundController() throws RuntimeException {
        // Created once and reused; the heapPtr value at the first call is the one this controller
        // receives.
        if (soundController==null) {
            soundController = new SoundControllerImpl(heapPtr);
        }
        
        return soundController;
    }
    /**
     * Only getSoundController assigns this field; it stays null until that method first runs.
     */
    private SoundController soundController = null;

    /********************************************************************************************************************/
    /**
     * native側ポインタを取得します
     * 
     * @return heapPtr native側ポインタ
     */
    /********************************************************************************************************************/
    public long getHeapPtr() {
        // Reads the field live, unlike the controllers, decoder and timer, which were given the
        // value when they were created or set.
        return heapPtr;
    }

    
    /********************************************************************************************************************/
    /**
     * 描画スレッドで使用する、描画を行うクラス
     * @param draw 描画を行うクラスを設定します
     */
    /********************************************************************************************************************/
    public void setDrawClass(XmdfDraw draw) {
        // Only stores the object. In this class cDraw is read solely by setActiveObject, so a new
        // draw object reaches native code at the next setActiveObject call.
        cDraw = draw;
    }
    
    /**
     * Null until setKeyControlListener runs; it reaches native code only through setActiveObject.
     */
    private KeyControlListener cKeyControl = null;
    /********************************************************************************************************************/
    /**
     * キーコントロールを通知するリスナを設定します.
     *
     * @param keyControl KeyControlListener
     */
    /********************************************************************************************************************/
    public void setKeyControlListener(KeyControlListener keyControl) {
        // Takes effect at the next setActiveObject call, not immediately.
        cKeyControl = keyControl;
    }
    /**
     * Null until setCloseRequestListener runs; setActiveObject passes it in the abandonListener
     * slot of the native call.
     */
    private CloseRequestListener cCloseListener = null;
    /********************************************************************************************************************/
    /**
     * ビューワ終了時に終了処理を行う為のクラスです.
     *
     * @param closeListener CloseRequestListener
     */
    /********************************************************************************************************************/
    public void setCloseRequestListener(CloseRequestListener closeListener) {
        // Takes effect at the next setActiveObject call, not immediately.
        cCloseListener = closeListener;
    }

    /**
     * Null until setIndicatorEventListener runs; it reaches native code only through
     * setActiveObject.
     */
    private IndicatorEventListener cIndicatorEventListener = null;
    /********************************************************************************************************************/
    /**
     * インジゲータイベント処理を行う為のクラスです.
     *
     * @param indicatorListener IndicatorEventListener
     */
    /********************************************************************************************************************/
    public void setIndicatorEventListener(IndicatorEventListener indicatorListener) {
        // Takes effect at the next setActiveObject call, not immediately.
        cIndicatorEventListener = indicatorListener;
    }
    
    
    /********************************************************************************************************************/
    /**
     * XmdfImageDecoderを設定します
     * 
     * @param xmdfUtil XmdfImageDecoderを実装したクラスを設定します
     */
    /********************************************************************************************************************/
    public void setXmdfImageDecoder(XmdfImageDecoder xmdfUtil) {
        // The field is overwritten before the next line dereferences it. A null argument therefore
        // leaves cXmdfUtil null and then throws NullPointerException.
        cXmdfUtil = xmdfUtil;
        // Hands over heapPtr as it is now; if heapPtr changes later, the decoder has to be set
        // again to receive the new value.
        cXmdfUtil.setHeapPtr(heapPtr);
    }
    
    /********************************************************************************************************************/
    /**
     * XmdfTimerクラスを設定します
     * 
     * @param xmdfTimer XmdfTimerを実装したクラスを設定します
     */
    /********************************************************************************************************************/
    public void setXmdfTimer(XmdfTimer xmdfTimer) {
        // Same order as the decoder setter: the field is written first, so a null argument leaves
        // cXmdfTimer null before the NullPointerException.
        cXmdfTimer = xmdfTimer;
        // Gives the timer the current heapPtr; a later change to heapPtr needs another
        // setXmdfTimer call.
        cXmdfTimer.setHeapPtr(heapPtr);
        
    }
    
    /********************************************************************************************************************/
    /**
     * ImageUpdateを設定します
     * 
     * @param cImageUpdate ImageUpdateListenerを実装したクラスを設定します
     */
    /********************************************************************************************************************/
    public void setImageUpdateListener(ImageUpdateListener cImageUpdate) {
        // The this. prefix is needed because the parameter has the same name as the field.
        this.cImageUpdate = cImageUpdate;
    }
    
    /**
     * cImageUpdate, cXmdfUtil and cXmdfTimer are private, so only this class reads them;
     * setActiveObject is where all of them are passed on.
     */
    private ImageUpdateListener cImageUpdate = null;
    /**
     * Protected, unlike its neighbours, so subclasses may also read or replace the draw object.
     */
    protected XmdfDraw cDraw = null;
    private XmdfImageDecoder cXmdfUtil = null;
    private XmdfTimer cXmdfTimer = null;
    
};
