package jp.co.welrirel.android.xmdf;

/**
 * One standard font size of the XMDF runtime, an element of LtxFontSizeDataInfo's vertical and
 * horizontal arrays.
 */
public class LtxFontSizeInfo {
}
