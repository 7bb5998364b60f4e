/*
 * Shared integer, float and string constants read by other classes; the class holds no state or
 * logic.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

/**************************************************************************/
/* 共通定数
/**************************************************************************/
public class UtilConstants {
    public static final int WEIGHT_BOLD = 700;

    public static final int PAGE_GAP_SMALL = 30;

    public static final int PAGE_GAP_MEDIUM = 100;

    public static final int TIMEOUT_SHORT = 300;

    public static final float LINE_SPACING_SCALE = 1.1f;

    public static final int ZERO = 0;

    /**
     * 文字セット名
     */
    public static final String CHARSET_NAME = "JIS X 0201,X-SH-JIS 0213:2004";

    public static final String PALETTE_CONFIG_NAME = "PaletteCofig";

    public static final String DICTIONARY_SAMPLE_NAME = "DICTSMPL";

    /**
     * KVFのprefix
     */
    public static final String KVF_PREFIX = "kvf:";

    public static final int SIZE_SMALL = 300;

    /**
     * Derived from PAGE_GAP_MEDIUM: 100 + 100 gives 200, so changing PAGE_GAP_MEDIUM also changes
     * this value.
     */
    public static final int SPACING_LARGE = 100+UtilConstants.PAGE_GAP_MEDIUM;

    public static final int WEIGHT_NORMAL = 400;
}
