/*
 * Default font-layout numbers plus a helper that rounds a float to an int.
 */
package jp.co.welrirel.android.xmdf.app;

import java.math.BigDecimal;

/**
 * フォント情報設定定義クラス
 * 
 */
public class FontInfoDef {
    /**
     * 1項目間の行間の値(16dot)
     */
    public static final int DEF_DEFAULT_CMN_THREAD_INTERVAL = 33;
    /**
     * 1ページに表示する文字数(MINimum)
     */
    public static final int DEF_DEFAULT_CMN_COLUMNMINCHAR = 24;
    /**
     * 1ページに表示する文字数(MAXimum)
     */
    public static final int DEF_DEFAULT_CMN_COLUMNMAXCHAR = 49;
    /**
     * 初期文字サイズ
     */
    public static final int DEF_DEFAULT_MT_BASE_FONT_SIZE = 20;

    /**
     * Rounds half away from zero on the float's exact value: 2.5f gives 3 and -2.5f gives -3. NaN
     * or infinity throws NumberFormatException.
     */
    public static int FloatToInt(float fVal)
    {
        BigDecimal bd = new BigDecimal(fVal);
        bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);

        return bd.intValue();
    }
}
