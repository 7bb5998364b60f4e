package jp.co.welrirel.android.xmdf;

/**
 * XMDFランタイムのマージンデータの設定・取得を行う
 * 
 */
public class LtxMarginDataInfo {
    /**
     * Stored and returned as given, not copied; null is accepted.
     */
    private LtxMarginSizeInfo[] marginSizeInfo;
    private int defaultSize;

    /**
     * コンストラクタ
     * 
     * @param marginSizeInfo マージンサイズ情報配列
     * @param defaultSize 設定値
     */
    public LtxMarginDataInfo(LtxMarginSizeInfo[] marginSizeInfo, int defaultSize) {
        this.marginSizeInfo = marginSizeInfo;
        this.defaultSize = defaultSize;
    }

    /**
     * マージンサイズ情報配列を取得
     * 
     * @return marginSizeInfo マージンサイズ情報配列
     */
    public LtxMarginSizeInfo[] getMarginSizeInfo() {
        return marginSizeInfo;
    }

    /**
     * 設定値の取得
     * 
     * @return defaultSize 設定値
     */
    public int getMiddleIndex() {
        // Despite its name, this getter returns defaultSize.
        return defaultSize;
    }

}
