package jp.co.welrirel.android.xmdf;

/**
 * アプリ独自のフォントサイズの設定・取得を行う
 * 
 */
public class LtxFontSizeDataInfo {

    private LtxFontSizeInfo[] fontSizeVInfo;
    private LtxFontSizeInfo[] fontSizeHInfo;

    /**
     * コンストラクタ
     * 
     * @param fontSizeVInfo 縦の標準フォントサイズ情報配列
     * @param fontSizeHInfo 横の標準フォントサイズ情報配列
     * @exception IllegalArgumentException
     *                引数が null ポインタ
     */
    public LtxFontSizeDataInfo(
            LtxFontSizeInfo[] fontSizeVInfo,
            LtxFontSizeInfo[] fontSizeHInfo) throws IllegalArgumentException {
        // Both arrays are required; an empty array is still accepted.
        if (fontSizeVInfo == null || fontSizeHInfo == null) {
            throw new IllegalArgumentException();
        }
        
        // Stored without copying, so the getters return the same arrays the caller passed in.
        this.fontSizeVInfo = fontSizeVInfo;
        this.fontSizeHInfo = fontSizeHInfo;
    }

    /**
     * 横の標準フォントサイズ情報配列を取得
     * 
     * @return fontSizeHInfo 横の標準フォントサイズ情報配列
     */
    public LtxFontSizeInfo[] getFontSizeHInfo() {
        return fontSizeHInfo;
    }

    /**
     * 縦の標準フォントサイズ情報配列を取得
     * 
     * @return fontSizeVInfo 縦の標準フォントサイズ情報配列
     */
    public LtxFontSizeInfo[] getFontSizeVInfo() {
        return fontSizeVInfo;
    }

}
