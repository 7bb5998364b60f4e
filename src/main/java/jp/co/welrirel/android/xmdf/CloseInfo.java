package jp.co.welrirel.android.xmdf;

/**
 * データのクローズ情報クラス
 */
public class CloseInfo{

    /** カーソル情報情報 */
    private byte[] cursorInfo;
    /** カーソル情報情報サイズ */
    private long cursorInfoSize;
    /** ヒストリ情報 */
    private byte[] historyInfo;
    /** ヒストリ情報情報サイズ */
    private long historyInfoSize;



    /**
     * コンストラクタ
     * クローズ情報のコンストラクタ
     */
    public CloseInfo()
    {
    }

    /**
     * コンストラクタ
     * クローズ情報のコンストラクタ
     * @param history_info ヒストリ情報
     * @param history_info_size ヒストリ情報サイズ
     * @param cursor_info カーソル情報情報
     * @param cursor_info_size カーソル情報情報サイズ
     * @throws IllegalArgumentException 引数異常
     */
    public CloseInfo(byte[] history_info, long history_info_size, byte[] cursor_info, long cursor_info_size)
        throws IllegalArgumentException
    {
        // Both arrays are stored by reference, and nothing checks that a size matches its array's
        // length, so a caller must keep the two consistent.
        this.cursorInfo=cursor_info;
        this.cursorInfoSize=cursor_info_size;
        this.historyInfo=history_info;
        this.historyInfoSize=history_info_size;
    }



    /**
     * カーソル情報情報取得
     * @return カーソル情報情報
     */
    public byte[] getCursorInfo() {
        // Returns the stored array itself, so changes made by the caller are visible through this
        // object.
        return cursorInfo;
    }

    /**
     * カーソル情報情報サイズ取得
     * @return カーソル情報情報サイズ
     */
    public long getCursorInfoSize() {
        return cursorInfoSize;
    }

    /**
     * ヒストリ情報情報取得
     * @return ヒストリ情報
     */
    public byte[] getHistoryInfo() {
        return historyInfo;
    }

    /**
     * ヒストリ情報サイズ取得
     * @return ヒストリ情報サイズ
     */
    public long getHistoryInfoSize() {
        return historyInfoSize;
    }



    /**
     * カーソル情報設定
     * @param cursor_info カーソル情報情報
     * @param cursor_info_size カーソル情報情報サイズ
     * @throws IllegalArgumentException 引数異常
     */
    public void setCursorInfo(byte[] cursor_info, long cursor_info_size) throws IllegalArgumentException {
        // The array and its size are set together, so one call keeps the pair in step; null is
        // accepted and stored.
        this.cursorInfo=cursor_info;
        this.cursorInfoSize=cursor_info_size;
    }

    /**
     * ヒストリ情報設定
     * @param history_info ヒストリ情報
     * @param history_info_size ヒストリ情報サイズ
     * @throws IllegalArgumentException 引数異常
     */
    public void setHistoryInfo(byte[] history_info, long history_info_size) throws IllegalArgumentException {
        // The same rule holds here: no range or length check is done despite the declared
        // exception.
        this.historyInfo=history_info;
        this.historyInfoSize=history_info_size;
    }



};
