/*
 * Builds a read-only display configuration for an HTML view from a content record and a set of
 * viewer options, all worked out once in the constructor. The effect value comes from the content
 * unless it is 0, in which case the default from SettingsManager is used with effects disabled.
 * The omf option switches the view type to OMF and enables effects whatever the effect source was.
 * The query methods only read the view type fixed at construction.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import java.util.EnumSet;

import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;
import jp.co.welrirel.xmdf.xmdfng.BaseWebView;
import jp.co.welrirel.xmdf.xmdfng.db.SettingsManager;
import jp.co.welrirel.xmdf.xmdfng.db.dao.Daotbl_viewid;

public class HtmlViewConfig {
    private int volumeNum = 0;
    private int effect = 0;
    private boolean effectEnabled = false;

    /**
     * Default type, kept unless the omf option is present.
     */
    private HtmlViewType currentViewType = HtmlViewType.HTML_VIEW_NOMAL;

    public enum HtmlViewType {
        HTML_VIEW_NOMAL,// 通常画面表示
        HTML_VIEW_OMF, // OMF画面表示
    }

    public HtmlViewConfig(BvaArchive configManager, Daotbl_viewid content, EnumSet<BaseWebView.ViewerOption> viewerOptions) {

        volumeNum = content.getCOLV_volume_num();
       // 効果値
       if ((effect = content.getCOLV_effect().intValue()) == 0) {
           // 存在しない場合は設定値を使用
           effect = SettingsManager.getInstance().getDefaultEffect();
           // The default effect is stored but flagged as disabled, so callers can tell that the
           // content did not supply one.
           effectEnabled = false;
       } else {
           // 存在する場合は有効にする
           effectEnabled = true;
       }

       currentViewType = HtmlViewType.HTML_VIEW_NOMAL;

       // Runs after the effect check, so OMF mode always ends with effectEnabled true, even when
       // the default effect was used.
       if (viewerOptions.contains(BaseWebView.ViewerOption.omf)) {
           currentViewType = HtmlViewType.HTML_VIEW_OMF;
           effectEnabled = true;
       }

    }

    public int getEffect() {
        return effect;
    }

    public int getVolumeNum() {
        return volumeNum;
    }

    public boolean isEffectEnabled() {
        return effectEnabled;
    }

    /**
     * Same result as isOmfViewMode and isOmfView: true only for HTML_VIEW_OMF.
     */
    public boolean isOmfViewType() {
        switch (currentViewType) {
            default:
                return false;
            case HTML_VIEW_OMF:
                return true;
        }
    }

    /**
     * OMF画面表示か否か
     *
     * @return OMF画面表示の場合はtrue
     */
    public boolean isOmfViewMode() {
        switch (currentViewType) {
            case HTML_VIEW_OMF:
                return true;
            default:
                return false;
        }
    }

    public boolean isOmfView(){
        // Omf表示モードになっていればOMFコンテンツ表示と判定
         return currentViewType == HtmlViewType.HTML_VIEW_OMF;
    }
    /**
     * Exact opposite of isOmfView, since the enum has only two values.
     */
    public boolean isNormalView(){
        // Omf表示ではなければ通常画面表示と判定
        switch (currentViewType) {
            default:
                return true;
            case HTML_VIEW_OMF:
                return false;
         }
    }
}
