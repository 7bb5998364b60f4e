/*
 * Bundles the preview-screen display settings: a Canvas to draw into, the search-frame rectangle
 * and the character FontInfo, together with a flag. The constant comments pair each bit of the
 * flag with one of those three settings. The constructor checks the flag before storing anything;
 * after that, every field has a plain getter and setter, and no setter checks its value.
 */
package jp.co.welrirel.android.xmdf;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * プレビュー表示設定情報クラス
 *
 */
public class PreviewDispInfo {
    /** 描画領域情報を設定する */
    public static final int XE_SETTING_PREVIEW_DRAW_OUTPUT = 1;

    /** 検索フレームを設定する */
    public static final int XE_SETTING_PREVIEW_WINRECT = 2;

    /** 文字表示情報を設定する */
    public static final int XE_SETTING_PREVIEW_CHAR_INFO = 4;

    /**
     * Null until set; the constructor stores whatever it is given, null included.
     */
    private Canvas drawOutput = null;

    private Rect previewWindowRect = null;

    private FontInfo previewCharInfo = null;

    /**
     * Bits 1 (DRAW_OUTPUT), 2 (WINRECT) and 4 (CHAR_INFO) name the settings; for example, 5 would
     * name the drawing output and the character info.
     */
    private long flag;

    /**
     * コンストラクタ
     *
     * @param flag
     *            設定項目フラグ
     * @param xe_setting_preview_drawOutput
     *            プレビュー画面に描画する描画領域情報
     * @param xe_setting_preview_previewWindowRect
     *            検索フレーム(表示するエリア)
     * @param xe_setting_preview_previewCharInfo
     *            プレビュー画面の文字表示情報
     */
    public PreviewDispInfo(long flag, Canvas xe_setting_preview_drawOutput,
            Rect xe_setting_preview_previewWindowRect,
            FontInfo xe_setting_preview_previewCharInfo) {

        ArgumentCheck argChk = ArgumentCheck.getInstance();
        // Uses the long[] form of checkflag because flag is a long; the Canvas, Rect and FontInfo
        // are not compared with the bits that are set.
        argChk.checkflag(flag, new long[] { XE_SETTING_PREVIEW_DRAW_OUTPUT,
                XE_SETTING_PREVIEW_WINRECT, XE_SETTING_PREVIEW_CHAR_INFO,
        });

        this.flag = flag;
        this.drawOutput = xe_setting_preview_drawOutput;
        this.previewWindowRect = xe_setting_preview_previewWindowRect;
        this.previewCharInfo = xe_setting_preview_previewCharInfo;
    }

    /**
     * プレビュー画面に描画する描画領域情報のgetter
     *
     * @return プレビュー画面に描画する描画領域情報
     */
    public Canvas getDrawOutput() {
        return drawOutput;
    }

    /**
     * 設定項目フラグのgetter
     *
     * @return 設定項目フラグ
     */
    public long getFlag() {
        return flag;
    }

    /**
     * プレビュー画面の文字表示情報
     *
     * @return プレビュー画面の文字表示情報
     */

    public FontInfo getPreviewCharInfo() {
        return previewCharInfo;
    }

    /**
     * 検索フレーム(表示するエリア)
     *
     * @return 検索フレーム(表示するエリア)
     */
    public Rect getPreviewWindowRect() {
        return previewWindowRect;
    }

    /**
     * プレビュー画面に描画する描画領域情報
     *
     * @param drawOutput
     *            Canvas
     */
    public void setDrawOutput(Canvas drawOutput) {
        this.drawOutput = drawOutput;
    }

    /**
     * 設定項目フラグ
     *
     * @param flag
     *            設定項目フラグ
     *
     *
     */
    public void setFlag(long flag) {
        // Stores the value as given; the constructor's flag check is not repeated.
        this.flag = flag;
    }

    /**
     * プレビュー画面の文字表示情報
     *
     * @param previewCharInfo
     *            プレビュー画面の文字表示情報
     *
     */

    public void setPreviewCharInfo(FontInfo previewCharInfo) {
        this.previewCharInfo = previewCharInfo;
    }

    /**
     * 検索フレーム(表示するエリア)
     *
     * @param previewWindowRect
     *            検索フレーム(表示するエリア)
     *
     */
    public void setPreviewWindowRect(Rect previewWindowRect) {
        this.previewWindowRect = previewWindowRect;
    }
}
