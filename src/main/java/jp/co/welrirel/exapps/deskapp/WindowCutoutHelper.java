/*
 * Sets the display cutout mode on a window's layout parameters in a single static call.
 */
package jp.co.welrirel.exapps.deskapp;

import android.view.WindowManager;

/**
 * アクティビティのウインドウのディスプレイカットアウト設定ヘルパー。<br>
 */
public final class WindowCutoutHelper {

    /**
     * ウインドウのレイアウトパラメータに、ディスプレイカットアウト設定を行う。
     * @param window ウインドウのレイアウトパラメータ
     * @param layoutInDisplayCutoutMode ディスプレイカットアウトモード
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams window, int layoutInDisplayCutoutMode) {
        // Only the field is assigned; the change takes effect once the params are applied to the
        // window, for example through Window.setAttributes.
        window.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }

}
