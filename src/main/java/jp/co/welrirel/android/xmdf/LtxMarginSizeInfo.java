package jp.co.welrirel.android.xmdf;

/**
 * One margin size of the XMDF runtime, an element of LtxMarginDataInfo's array.
 */
public class LtxMarginSizeInfo {
}
