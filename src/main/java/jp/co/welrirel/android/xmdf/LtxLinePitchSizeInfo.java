package jp.co.welrirel.android.xmdf;

/**
 * ベースレートとフォントレートの値のセットごとの情報を設定・取得を行う
 * 
 */
public class LtxLinePitchSizeInfo {

    /**
     * Immutable value holder: all four fields are set once in the constructor and have getters
     * only.
     */
    private int top;
    private int bottom;
    private int baseRate;
    private int fontRate;

    /**
     * コンストラクタ
     * 
     * @param top 行高さの基準となる標準行ピッチ値を表す整数値
     * @param bottom ベースレートとフォントレートの値による行高さの変化値
     * @param baseRate ベースレートの値
     * @param fontRate フォントレートの値
     */
    public LtxLinePitchSizeInfo(int top, int bottom, int baseRate, int fontRate) {
        this.top = top;
        this.bottom = bottom;
        this.baseRate = baseRate;
        this.fontRate = fontRate;
    }

    /**
     * ベースレートの値を取得
     * 
     * @return baseRate ベースレートの値
     */
    public int getBaseRate() {
        return baseRate;
    }

    /**
     * ベースレートとフォントレートの値による行高さの変化値を取得
     * 
     * @return bottom ベースレートとフォントレートの値による行高さの変化値
     */
    public int getBottom() {
        return bottom;
    }

    /**
     * フォントレートの値を取得
     * 
     * @return int フォントレートの値
     */
    public int getFontRate() {
        return fontRate;
    }

    /**
     * 行高さの基準となる標準行ピッチ値を表す整数値を取得
     * 
     * @return top 行高さの基準となる標準行ピッチ値を表す整数値
     */
    public int getTop() {
        return top;
    }

}
