package jp.co.welrirel.android.xmdf;

/**
 * 行ピッチリセットに指定するインデックス番号と各行ピッチレートに関する情報の設定・取得を行う
 * 
 */
public class LtxLinePitchDataInfo {
    /**
     * Stored and returned without copying; null is accepted.
     */
    private LtxLinePitchSizeInfo[] linePitchSizeInfo;
    private int middleIndex;
    private int maxRate;
    private int minRate;

    /**
     * コンストラクタ
     * 
     * @param linePitchSizeInfo 行ピッチサイズ情報配列
     * @param middleIndex リセットに指定するインデックス番号
     * @param maxRate 行ピッチレートの最大値を表す整数値
     * @param minRate 行ピッチレートの最小値を表す整数値
     */
    public LtxLinePitchDataInfo(LtxLinePitchSizeInfo[] linePitchSizeInfo, int middleIndex,
            int maxRate,
            int minRate) {
        // The constructor does not check that minRate <= maxRate or that middleIndex falls inside
        // the array.
        this.linePitchSizeInfo = linePitchSizeInfo;
        this.middleIndex = middleIndex;
        this.maxRate = maxRate;
        this.minRate = minRate;
    }

    /**
     * 行ピッチサイズ情報配列を取得
     * 
     * @return linePitchSizeInfo 行ピッチサイズ情報配列
     */
    public LtxLinePitchSizeInfo[] getLinePitchSizeInfo() {
        return linePitchSizeInfo;
    }

    /**
     * 行ピッチレートの最大値を表す整数値を取得
     * 
     * @return maxRate 行ピッチレートの最大値を表す整数値
     */
    public int getMaxRate() {
        return maxRate;
    }

    /**
     * 行ピッチリセットに指定されているインデックス番号を取得
     * 
     * @return middleIndex 行ピッチのリセットに設定されたインデックス
     */
    public int getMiddleIndex() {
        return middleIndex;
    }

    /**
     * 行ピッチレートの最小値を表す整数値を取得
     * 
     * @return minRate 行ピッチレートの最小値を表す整数値
     */
    public int getMinRate() {
        return minRate;
    }

}
