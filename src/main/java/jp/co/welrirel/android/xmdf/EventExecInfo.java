/*
 * Carries one event notification: the event kind flags, the keyboard input type, the triggering
 * strings, the flow number and offset range, and optional rectangles for the characters at both
 * ends of the range. The full constructor checks the two flag fields, stores everything and builds
 * each rectangle from x, y, width and height unless all four are zero. The shorter constructor
 * passes zeros, so both rectangles stay null. After construction the object is only read through
 * getters, and isEffectEvent is a static test on a raw event type that needs no instance.
 */
package jp.co.welrirel.android.xmdf;

import android.graphics.Rect;

/**
 * イベントの実行を通知するための情報クラス<br>
 * イベントの実行を通知するための情報クラスはイベントの実行を通知するインターフェースのイベント発生通知メソッドexecEvent()で使用する
 */
public class EventExecInfo {

    /**
     * イベントなし
     */
    public static final int  XMDF_EVENT_KIND_NONE = 0x00000000;

    /**
     *指定したイベントに対する実行通知
     */
    public static final int XMDF_EVENT_EXEC = 0x00000001;

    /**
     *上記以外のイベントの通知
     */
    public static final int  XMDF_EVENT_OTHERDISP = 0x00000002;

    /**
     *画像ファイルをデコードするためのコールバック依頼
     */
    public static final int  XMDF_EVENT_IMAGE = 0x00000004;

     /**
     *アニメーション
     */
     public static final int  XMDF_EVENT_ANIM = 0x00000008;

     /**
     *マスク設定
     */
     public static final int  XMDF_EVENT_MASK = 0x00000010;

     /**
     *音声再生指示
     */
     public static final int  XMDF_EVENT_PLAYSOUND = 0x00000020;

     /**
     *動画再生指示
     */
     public static final int  XMDF_EVENT_PLAYMOVIE = 0x00000040;

     /**
     *静止画アニメーション再生指示
     */
     public static final int  XMDF_EVENT_PLAYANIM = 0x00000080;

     /**
     *入力ボックス表示指示
     */
     public static final int  XMDF_EVENT_EDITBOX = 0x00000100;

     /**
     *リンク先表示指示
     */
     public static final int  XMDF_EVENT_LINKJUMP = 0x00000200;

     /**
     *外部のWebページの表示指示
     */
     public static final int  XMDF_EVENT_URL = 0x00000400;

     /**
     *外部の電話アプリの表示指示
     */
     public static final int  XMDF_EVENT_TEL = 0x00000800;

     /**
     *外部のメーラーの表示指示
     */
     public static final int  XMDF_EVENT_MAILTO = 0x00001000;

     /**
     *印刷許可
     */
     public static final int  XMDF_EVENT_PRINTPERMIT = 0x00002000;

     /**
     *コピー許可
     */
     public static final int  XMDF_EVENT_COPYPERMIT = 0x00004000;

     /**
     *CPINの端末紐付け
     */
     public static final int  XMDF_EVENT_CPINDEVONLY = 0x00008000;

     /**
     *文字選択処理開始指示
     */
     public static final int  XMDF_EVENT_CHARSELECT = 0x00010000;

     /**
     *関連オブジェクト情報を参照を要求
     */
     public static final int  XMDF_EVENT_RELATEDOBJ = 0x00020000;

     /**
     *別書籍を次データとして読込要求
     */
     public static final int  XMDF_EVENT_OTHERBOOKOPEN = 0x00040000;

     /**
     *別書籍を別に表示要求
     */
     public static final int  XMDF_EVENT_OTHERBOOKDISP = 0x00080000;

     /**
     *ビューアの特殊操作
     */
     public static final int  XMDF_EVENT_VIEWERSPECIAL = 0x00100000;

     /**
     *イベントコード:タイマーコールバック
     */
     public static final int  XMDF_EVENT_TIMERPROC = 0x00000258;

     /**
     *アニメーションファイルをデコードするためのコールバック依頼
     */
     public static final int  XMDF_EVENT_DECODEIMAGE_CALLBACK = 0x00000259;

     /**
     * キーボード入力なし
     */
     public static final int XE_KEYINPUT_TYPE_NONE        = 0x0000;

     /**
     * ひらがな入力
     */
     public static final int XE_KEYINPUT_TYPE_HIRAGANA    = 0x0001;

     /**
     * アルファベット入力
     */
     public static final int XE_KEYINPUT_TYPE_ALPHABET    = 0x0002;

     /**
     * 数値入力
     */
     public static final int XE_KEYINPUT_TYPE_NUMBER      = 0x0004;

     /**
     * 漢字入力
     */
     public static final int XE_KEYINPUT_TYPE_KANJI       = 0x0008;


	/* 各種メンバ変数 */

    /** イベント実行要求通知情報 */
    private long eventExecType;

    /** コンテンツ固有の文字列 */
    private String contentsString;

    /** キーボードの入力タイプ */
    private short inputType;

    /** イベントを発生させたタグ名 */
    private String eventTriggerString;

    /** 流し番号 */
    private int flowIndex;

    /** イベントの開始インデックス */
    private int startOffset;

    /** イベントの終了インデックス */
    private int endOffset;

    /** インデックス～NULLまでの最大コピー長 */
    private int maxCopyLength;

    /** イベントの開始インデックスが指定する文字の矩形情報 */
    private Rect startCharRect;

    /** イベントの終了インデックスが指定する文字の矩形情報 */
    private Rect endCharRect;




    /**
     * コンストラクタ
     * イベント発生情報のコンストラクタ
     * @param event_exec_type イベント実行要求通知情報
     * @param contents_string コンテンツ固有の文字列
     * @param input_type キーボードの入力タイプ
     * @param event_trigger_string イベントを発生させたタグ名
     * @param flow_index イベントを発生させたテキスト流し番号
     * @param start_offset イベント範囲の開始オフセット
     * @param end_offset イベント範囲の終了オフセット
     * @param max_copyLength イベントで取得できる最大コピー文字数
     * @param start_x イベント範囲の開始オフセットビットマップx座標
     * @param start_y イベント範囲の開始オフセットビットマップy座標
     * @param start_width イベント範囲の開始オフセットビットマップ幅
     * @param start_height イベント範囲の開始オフセットビットマップ高さ
     * @param end_x イベント範囲の終了オフセットビットマップx座標
     * @param end_y イベント範囲の終了オフセットビットマップy座標
     * @param end_width イベント範囲の終了オフセットビットマップ幅
     * @param end_height イベント範囲の終了オフセットビットマップ高さ
     * @throws IllegalArgumentException イベント実行要求通知情報,キーボードの入力タイプが範囲外にあったとき
     */
    public EventExecInfo(long event_exec_type, String contents_string, short input_type, String event_trigger_string, int flow_index,int start_offset, int end_offset, int max_copyLength,int start_x, int start_y, int start_width, int start_height,int end_x, int end_y, int end_width, int end_height )throws IllegalArgumentException
    {
        // One shared checker serves both flag checks below.
        ArgumentCheck ins = ArgumentCheck.getInstance();

        // Zero (no event) skips the check, since it is not among the listed values.
        if(event_exec_type != XMDF_EVENT_KIND_NONE){
            // The long is cast to int, so only its low 32 bits are checked while the field keeps
            // the full value; the list holds the single-bit flags plus TIMERPROC and
            // DECODEIMAGE_CALLBACK, which are code values rather than single bits.
            ins.checkflag((int)event_exec_type, new int[]{
                XMDF_EVENT_EXEC,
                XMDF_EVENT_OTHERDISP,
                XMDF_EVENT_IMAGE,
                XMDF_EVENT_ANIM,
                XMDF_EVENT_MASK,
                XMDF_EVENT_PLAYSOUND,
                XMDF_EVENT_PLAYMOVIE,
                XMDF_EVENT_PLAYANIM,
                XMDF_EVENT_EDITBOX,
                XMDF_EVENT_LINKJUMP,
                XMDF_EVENT_URL,
                XMDF_EVENT_TEL,
                XMDF_EVENT_MAILTO,
                XMDF_EVENT_PRINTPERMIT,
                XMDF_EVENT_COPYPERMIT,
                XMDF_EVENT_CPINDEVONLY,
                XMDF_EVENT_CHARSELECT,
                XMDF_EVENT_RELATEDOBJ,
                XMDF_EVENT_OTHERBOOKOPEN,
                XMDF_EVENT_OTHERBOOKDISP,
                XMDF_EVENT_VIEWERSPECIAL,
                XMDF_EVENT_TIMERPROC,
                XMDF_EVENT_DECODEIMAGE_CALLBACK});
        }
        // Same rule for the keyboard type: zero (no input) is accepted without a check, and any
        // other value is checked against the four input flags.
        if(input_type != XE_KEYINPUT_TYPE_NONE){
            ins.checkflag(input_type, new int[]{
                    XE_KEYINPUT_TYPE_HIRAGANA,
                    XE_KEYINPUT_TYPE_ALPHABET,
                    XE_KEYINPUT_TYPE_NUMBER,
                    XE_KEYINPUT_TYPE_KANJI});
        }

        // Fields are assigned only after both checks pass, so a rejected argument throws before
        // any state is stored.
        eventExecType = event_exec_type;
        contentsString = contents_string;
        inputType = input_type;
        eventTriggerString = event_trigger_string;
        flowIndex = flow_index;
        startOffset = start_offset;
        endOffset = end_offset;
        maxCopyLength = max_copyLength;


        // A rectangle is built when at least one of x, y, width and height is non-zero; all four
        // zero means no rectangle and the field stays null, while (0, 0, 5, 0) is still built.
        if (!((0 == start_x) && (0 == start_y)&&(0 == start_width) && (0 == start_height)))
        {
            // Rect takes left, top, right and bottom, so width and height are added: x 10, y 20,
            // width 5, height 8 give Rect(10, 20, 15, 28).
            startCharRect = new Rect(start_x, start_y, start_x+start_width, start_y+start_height);
        }


        // The end rectangle follows the same all-zero rule, independently of the start one.
        if (!((0 == end_x) && (0 == end_y)&&(0 == end_width) && (0 == end_height)))
        {
            endCharRect = new Rect(end_x, end_y, end_x+end_width, end_y+end_height);
        }
    }

    /**
     * コンストラクタ
     * 文字の矩形情報を持たないイベント発生情報のコンストラクタ
     * @param event_exec_type イベント実行要求通知情報
     * @param contents_string コンテンツ固有の文字列
     * @param input_type キーボードの入力タイプ
     * @param event_trigger_string イベントを発生させたタグ名
     * @param flow_index イベントを発生させたテキスト流し番号
     * @param start_offset イベント範囲の開始オフセット
     * @param end_offset イベント範囲の終了オフセット
     * @param max_copyLength イベントで取得できる最大コピー文字数
     * @throws IllegalArgumentException イベント実行要求通知情報,キーボードの入力タイプが範囲外にあったとき
     */
    public EventExecInfo(long event_exec_type, String contents_string, short input_type, String event_trigger_string, int flow_index,int start_offset, int end_offset, int max_copyLength)throws IllegalArgumentException
    {
        // Passing eight zeros makes both rectangle conditions false, so objects built here return
        // null from getStartCharRect and getEndCharRect.
        this(event_exec_type, contents_string, input_type, event_trigger_string, flow_index, start_offset, end_offset, max_copyLength, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * イベントを発生させたテキスト内のコンテンツ固有の文字列を取得
     * @return イベントを発生させたテキスト内のコンテンツ固有の文字列
     */
    public String getContentsString() {
        // Returned as passed in; the constructor does not check this string, so it may be null.
        return contentsString;
    }



    /**
     * イベントを発生させたテキスト内のイベントの終了インデックスが指定する文字の矩形情報取得
     * （X,Y,W,H単位はピクセル、左上が原点で右にいくほどプラス）
     * @return イベントを発生させたテキスト内のイベントの終了インデックスが指定する文字の矩形情報
     */
    public Rect getEndCharRect() {
        // Null when the end values were all zero or the short constructor was used.
        return endCharRect;
    }



    /**
     * イベント範囲の終了インデックスを表すオフセット番号を取得
     * @return イベント範囲の終了インデックスを表すオフセット番号
     */
    public int getEndOffset() {
        return endOffset;
    }



    /**
     * イベント実行要求通知情報取得
     * @return イベント実行要求通知情報
     */
    public long getEventExecType() {
        // Returns the full long as passed in, including any high bits the int cast in the
        // constructor left unchecked.
        return eventExecType;
    }



    /**
     * イベントを発生させたテキスト内のタグ名を取得
     * @return イベントを発生させたテキスト内のタグ名
     */
    public String getEventTriggerString() {
        return eventTriggerString;
    }



    /**
     * イベントを発生させたテキストの流し番号を取得
     * @return イベントを発生させたテキストの流し番号
     */
    public int getFlowIndex() {
        return flowIndex;
    }



    /**
     * キーボードの入力タイプを取得
     * @return キーボードの入力のタイプ
     */
    public short getInputType() {
        // Either XE_KEYINPUT_TYPE_NONE or a value that passed the constructor's check.
        return inputType;
    }



    /**
     * イベントの最大コピー長を取得
     * @return イベントの最大コピー長
     */
    public int getMaxCopyLength() {
        return maxCopyLength;
    }



    /**
     * イベント範囲の開始インデックスを表すオフセット番号を取得
     * @return イベント範囲の開始インデックスを表すオフセット番号
     */
    public int getStartOffset() {
        return startOffset;
    }



    /**
     * イベントを発生されたテキスト内のイベントの開始インデックスが指定する文字の矩形情報を取得
     * @return イベント範囲の開始インデックスが指定する文字の矩形情報
     */
    public Rect getStartCharRect() {
        // Null under the same all-zero rule as getEndCharRect.
        return startCharRect;
    }

    /**
     * Reports whether a raw event type carries any of eight bits: play sound, play movie, play
     * animation, link jump, URL, telephone, mail or viewer special. Each test masks one bit, so
     * other bits in the value do not matter: 0x00000021 (PLAYSOUND with EXEC) returns true, while
     * XMDF_EVENT_IMAGE alone returns false. The else-if chain stops at the first bit found, and
     * the order does not change the result.
     */
    public static boolean isEffectEvent(long type){
        boolean result = false;
        if ((type & XMDF_EVENT_PLAYSOUND) == XMDF_EVENT_PLAYSOUND){
            result = true;
        }
        else if ((type & XMDF_EVENT_PLAYMOVIE) == XMDF_EVENT_PLAYMOVIE){
            result = true;
        }
        else if ((type & XMDF_EVENT_PLAYANIM) == XMDF_EVENT_PLAYANIM){
            result = true;
        }
        else if ((type & XMDF_EVENT_LINKJUMP) == XMDF_EVENT_LINKJUMP){
            result = true;
        }
        else if ((type & XMDF_EVENT_URL) == XMDF_EVENT_URL){
            result = true;
        }
        else if ((type & XMDF_EVENT_TEL) == XMDF_EVENT_TEL){
            result = true;
        }
        else if ((type & XMDF_EVENT_MAILTO) == XMDF_EVENT_MAILTO){
            result = true;
        }
        else if ((type & XMDF_EVENT_VIEWERSPECIAL) == XMDF_EVENT_VIEWERSPECIAL){
            result = true;
        }

        return result;
    }
}
