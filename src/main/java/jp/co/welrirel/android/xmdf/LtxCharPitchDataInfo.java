package jp.co.welrirel.android.xmdf;

/**
 * 文字ピッチ指定情報の設定・取得を行う
 * 
 */
public class LtxCharPitchDataInfo {
    /**
     * The caller's array is stored and returned as given, not copied, so changes through either
     * reference are seen by both.
     */
    private int[] size;
    private int middleIndex;

    /**
     * コンストラクタ
     * 
     * @param size 文字ピッチ指定情報
     * @param middleIndex リセット時のインデックス番号
     */
    public LtxCharPitchDataInfo(int[] size, int middleIndex) {
        // No null or range check; middleIndex is not checked against size.length.
        this.size = size;
        this.middleIndex = middleIndex;
    }

    /**
     * 文字ピッチリセットに指定されているインデックス番号を取得
     * 
     * @return middleIndex 文字ピッチのリセットに設定されたインデックス
     */
    public int getMiddleIndex() {
        return middleIndex;
    }

    /**
     * 文字ピッチサイズの情報配列を取得
     * 
     * @return size 文字ピッチ指定情報の配列
     */
    public int[] getSize() {
        return size;
    }

}
