/*
 * Holds what lies under a pointer position: object type, event flags, character kind, list index,
 * and the file type and path of the focused item. PointerControllerImpl.getPointerStatus returns
 * it from native code. The constructor runs its range and code checks through the shared
 * ArgumentCheck instance before any field is assigned, and the fields are then read through
 * getters only. The public constants define the accepted codes, and several of them share one
 * value, such as the five 4096 types and the three 8192 types.
 */
package jp.co.welrirel.android.xmdf;

/**
 * ポインタの状態情報を表すクラス
 */
public class PointerStatusInfo {
    /**
     * One of the XE_CHARKIND_* codes, or 0 (XE_CHARKIND_NON), in which case the constructor skips
     * its check.
     */
    private short charKind;

    private boolean event;

    /**
     * Kept as a long to hold unsigned 32-bit event bits; the constructor checks it only after
     * narrowing it to int.
     */
    private long eventKind;

    private boolean eventSelected;

    private int focusedFileKind;

    private String focusedFilePath;

    /**
     * Unsigned 32-bit index kept in a long; the constructor requires 0 to 4294967295.
     */
    private long listIndex;

    private long objectType;

    /**
     * Callers must follow this parameter order, which differs from the field order: objectType
     * comes first and focusedFileKind last.
     */
    public PointerStatusInfo(long objectType, boolean event,
            boolean eventSelected, short charKind, long listIndex,
            long eventKind, String focusedFilePath, int focusedFileKind)
            throws IllegalArgumentException {

        ArgumentCheck argCheck = ArgumentCheck.getInstance();
        // objectType:０、 XE_OBJTYPE_*の値かチェック（XE_OBJTYPE_TATENAKAYOKO_NOSLT
        // ＝XE_OBJTYPE_DIVIDE_RUBY_NOCHAR = XE_OBJTYPE_TELOP = XE_OBJTYPE_MARGIN
        // = XE_OBJTYPE_HRLINE && XE_OBJTYPE_COMBOBOX = XE_OBJTYPE_EDITBOX =
        // XE_OBJTYPE_CHECKBOX に注意)
        argCheck.checkflag((int) objectType,
                new int[] { XE_OBJTYPE_UNKNOWN, XE_OBJTYPE_CHAR, XE_OBJTYPE_MARK,
                        XE_OBJTYPE_ONMASK, XE_OBJTYPE_OFFMASK,
                        XE_OBJTYPE_OTHEREVENT, XE_OBJTYPE_RUBYBASECHAR,
                        XE_OBJTYPE_WORDWRAPCHAR, XE_OBJTYPE_TATENAKAYOKO,
                        XE_OBJTYPE_GAIJI, XE_OBJTYPE_INLINE_IMG,
                        XE_OBJTYPE_INLINE_ANIM, XE_OBJTYPE_ALIGNED_IMG,
                        XE_OBJTYPE_ALIGNED_ANIM, XE_OBJTYPE_MARGIN,
                        XE_OBJTYPE_DIVIDE_RUBY_NOCHAR,
                        XE_OBJTYPE_TATENAKAYOKO_NOSLT, XE_OBJTYPE_TELOP,
                        XE_OBJTYPE_MARGIN, XE_OBJTYPE_COMBOBOX,
                        XE_OBJTYPE_EDITBOX, XE_OBJTYPE_CHECKBOX,
                        XE_OBJTYPE_SEARCHTITLE_IMG, XE_OBJTYPE_OBJECTAREA });
        // 0 means no English character kind and is accepted without a check; any other value must
        // be one of 1, 16, 32 or 64.
        if (charKind != 0) {
            // charKind：XE_CHARKIND_*の値かチェック
            argCheck.checkflag(charKind, new int[] { XE_CHARKIND_ENG,
                    XE_CHARKIND_ENGWORDS, // XE_CHARKIND_ENGWORDS = 16
                    XE_CHARKIND_JWORDENGWORD, // XE_CHARKIND_JWORDENGWORD = 32
                    XE_CHARKIND_ENGWORD // XE_CHARKIND_ENGWORD = 64
                    });
        }
        // listIndex：０～ULONG_MAXの範囲かチェック
        argCheck.check(0L, 4294967295L, listIndex);
        // eventKindが0でないとき、イベント種別のビット値かチェック
        if (eventKind != 0) {
            // The list holds the 21 single bits 2^0 through 2^20 (1 to 1048576). The cast keeps
            // only the low 32 bits of the long, so 4294967297 (2^32 + 1) is checked as 1.
            argCheck.checkflag((int) eventKind, new int[] { 1, 2, 4, 8, 16,
                    32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384,
                    32768, 65536, 131072, 262144, 524288, 1048576 });
        }
        // focusedFileKind：XE_FILETYPE_*の値かチェック
        argCheck.checkflag(focusedFileKind, new int[] { XE_FILETYPE_UNKNOWN,
                XE_FILETYPE_IMAGE_PNG, XE_FILETYPE_IMAGE_JPEG });

        // Assignment follows all checks; event, eventSelected and focusedFilePath are stored
        // without any check, and the path may be null.
        this.objectType = objectType;
        this.event = event;
        this.eventSelected = eventSelected;
        this.charKind = charKind;
        this.listIndex = listIndex;
        this.eventKind = eventKind;
        this.focusedFilePath = focusedFilePath;
        this.focusedFileKind = focusedFileKind;
    }

    public short getCharKind() {
        return charKind;
    }

    public boolean getEvent() {
        return event;
    }

    public long getEventKind() {
        return eventKind;
    }

    public boolean getEventSelected() {
        return eventSelected;
    }

    public int getFocusedFileKind() {
        return focusedFileKind;
    }

    public String getFocusedFilePath() {
        return focusedFilePath;
    }

    public long getListIndex() {
        return listIndex;
    }

    /**
     * Returns the full long, although validation looked only at its low 32 bits.
     */
    public long getObjectType() {
        return objectType;
    }

    /** 指定ポイントの文字がない */
    public static final int XE_OBJTYPE_UNKNOWN = 0;

    /** 指定ポイントに文字がある */
    public static final int XE_OBJTYPE_CHAR = 1;

    /** 指定ポイントにしおりマークがある */
    public static final int XE_OBJTYPE_MARK = 2;

    /** OnEventマスクの範囲内 */
    public static final int XE_OBJTYPE_ONMASK = 4;

    /** OffEventマスクの範囲内 */
    public static final int XE_OBJTYPE_OFFMASK = 8;

    /** イベントを持つ文字ではないがその位置にイベントがある場合 */
    public static final int XE_OBJTYPE_OTHEREVENT = 16;

    /** 単語分かち書きの時の高階調文字座標の場合のタイプ */
    public static final int XE_OBJTYPE_RUBYBASECHAR = 32;

    /** 単語分かち書きの時の禁則処理をした場合のタイプ */
    public static final int XE_OBJTYPE_WORDWRAPCHAR = XE_OBJTYPE_RUBYBASECHAR;

    /** 縦中横タイプ */
    public static final int XE_OBJTYPE_TATENAKAYOKO = 64;

    /** 外字 */
    public static final int XE_OBJTYPE_GAIJI = 128;

    /** インライン性の画像 */
    public static final int XE_OBJTYPE_INLINE_IMG = 256;

    /** インライン性のアニメ画像 */
    public static final int XE_OBJTYPE_INLINE_ANIM = 512;

    /** アライン性画像 */
    public static final int XE_OBJTYPE_ALIGNED_IMG = 1024;

    /** アライン性アニメ画像 */
    public static final int XE_OBJTYPE_ALIGNED_ANIM = 2048;

    /** テロップ */
    public static final int XE_OBJTYPE_TELOP = 4096;

    /** マージン */
    public static final int XE_OBJTYPE_MARGIN = 4096;

    /** 水平罫線 */
    public static final int XE_OBJTYPE_HRLINE = 4096;

    /** 縦中横(関連文字なし) */
    public static final int XE_OBJTYPE_TATENAKAYOKO_NOSLT = 4096;

    /** 分割ルビ(関連文字なし) */
    public static final int XE_OBJTYPE_DIVIDE_RUBY_NOCHAR = 4096;

    /** 編集ボックス */
    public static final int XE_OBJTYPE_EDITBOX = 8192;

    /** コンボボックス */
    public static final int XE_OBJTYPE_COMBOBOX = 8192;

    /** チェックボックス */
    public static final int XE_OBJTYPE_CHECKBOX = 8192;

    /** 検索目次画像領域 */
    public static final int XE_OBJTYPE_SEARCHTITLE_IMG = 16384;

    /** オブジェクト領域 */
    public static final int XE_OBJTYPE_OBJECTAREA = 32768;

    /** 非英文 */
    public static final int XE_CHARKIND_NON = 0;

    /** 英文(半角英数用タイプ) */
    public static final int XE_CHARKIND_ENG = 1;

    /** 英文(英単語用タイプ) */
    public static final int XE_CHARKIND_ENGWORDS = 16;

    /** 日本語分かち書きした英文 */
    public static final int XE_CHARKIND_JWORDENGWORD = 32;

    /** 英文分かち書きした英文 */
    public static final int XE_CHARKIND_ENGWORD = 64;

    /** XMDF_FT_UNKNOWNファイルタイプであることを表す */
    public static final int XE_FILETYPE_UNKNOWN = 0;

    /** 現在フォーカスがPngファイルであることを表す */
    public static final int XE_FILETYPE_IMAGE_PNG = 1;

    /** 現在フォーカスがJpegファイルであることを表す */
    public static final int XE_FILETYPE_IMAGE_JPEG = 2;
}
