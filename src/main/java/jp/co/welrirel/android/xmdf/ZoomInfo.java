package jp.co.welrirel.android.xmdf;

/**
 * 拡大率変更情報クラスです.
 */
public class ZoomInfo {

    /**
     * コンストラクタ
     */
    public ZoomInfo() {
        // With numerator and denominator both 0, no ratio is defined until the native side fills
        // them in. Do not divide by the denominator before that.
        zoomRateNumerator = 0;
        zoomRateDenominator = 0;
        x = 0;
        y = 0;
        useFitImgFlg = false;
        useOrgImgFlg = false;
        // The only field that defaults to true. Drawing control is on unless a caller clears it.
        drawCtrlFlg = true;
    }

    /**
     * The zoom is numerator / denominator. For example, 3 and 2 mean 150%.
     */
    private int zoomRateNumerator;
    private int zoomRateDenominator;
    private int x;
    private int y;
    private boolean useFitImgFlg;
    private boolean useOrgImgFlg;
    private boolean drawCtrlFlg;
    
    /**
     * 描画制御フラグを返します.
     *
     * @return 描画制御フラグ
     */
    public boolean getDrawCtrlFlg() {
        return drawCtrlFlg;
    }

    /**
     * フィット画像使用フラグを返します.
     *
     * @return フィット画像使用フラグ
     */
    public boolean getUseFitImgFlg() {
        return useFitImgFlg;
    }

    /**
     * 原寸画像使用フラグを返します.
     *
     * @return 原寸画像使用フラグ
     */
    public boolean getUseOrgImgFlg() {
        return useOrgImgFlg;
    }

    /**
     * x位置を返します.
     *
     * @return x位置
     */
    public int getX() {
        return x;
    }

    /**
     * y位置を返します.
     *
     * @return y位置
     */
    public int getY() {
        return y;
    }

    /**
     * 拡大率の分母を返します.
     *
     * @return 拡大率
     */
    public int getZoomRateDenominator() {
        return zoomRateDenominator;
    }

    /**
     * 拡大率の分子を返します.
     *
     * @return 拡大率
     */
    public int getZoomRateNumerator() {
        return zoomRateNumerator;
    }

    /**
     * 描画制御フラグを設定します.
     *
     * @param arg 値
     */
    public void setDrawCtrlFlg(boolean arg) {
        drawCtrlFlg = arg;
    }
    
    /**
     * フィット画像使用フラグを設定します.
     *
     * @param arg 値
     */
    public void setUseFitImgFlg(boolean arg) {
        useFitImgFlg = arg;
    }

    /**
     * 原寸画像使用フラグを設定します.
     *
     * @param arg 値
     */
    public void setUseOrgImgFlg(boolean arg) {
        useOrgImgFlg = arg;
    }

    /**
     * x位置を設定します.
     *
     * @param arg 値
     */
    public void setX(int arg) {
        x = arg;
    }
    
    /**
     * y位置を設定します.
     *
     * @param arg 値
     */
    public void setY(int arg) {
        y = arg;
    }

    /**
     * 拡大率の分母を設定します.
     *
     * @param arg 値
     */
    public void setZoomRateDenominator(int arg) {
        zoomRateDenominator = arg;
    }

    
    /**
     * 拡大率の分子を設定します.
     *
     * @param arg 値
     */
    public void setZoomRateNumerator(int arg) {
        zoomRateNumerator = arg;
    }
}
