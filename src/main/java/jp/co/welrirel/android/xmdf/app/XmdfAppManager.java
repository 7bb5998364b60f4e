/*
 * Reference-counts requests for XmdfApp's shared resources, so only the initializeAll call that
 * finds the count at zero, and the destroyAll call that brings it to zero or below, reach XmdfApp.
 */
package jp.co.welrirel.android.xmdf.app;

import jp.co.welrirel.android.xmdf.XmdfApp;

/**
 * XmdfAppクラスの初期化と破棄をラッピングするクラス。<br>
 * <p>
 * 生成と破棄をラッピングして、リクエストした回数と初期化回数を制御する。<br>
 */
public class XmdfAppManager {
    /**
     * For example, two initializeAll calls give 2; the first destroyAll leaves 1, and the second
     * drops it to 0 and destroys.
     */
    private static int mRequestInitializeCount = 0;

    private XmdfAppManager() { }

    /**
     * シングルトンリソースの初期化に対するリクエストを1つ減らす。
     * {@link #mRequestInitializeCount}が0以下になった場合は破棄処理を実行する。
     */
    public static void destroyAll() {
        mRequestInitializeCount--;
        // An extra destroyAll at count 0 takes it to -1 and destroys; destroyAllByForce then
        // resets the count to 0.
        if (mRequestInitializeCount <= 0) {
            destroyAllByForce();
        }
    }

    /**
     * シングルトンリソースを強制的に破棄する
     */
    public static void destroyAllByForce() {
        mRequestInitializeCount = 0;
        XmdfApp.destroyAll();
    }

    /**
     * シングルトンリソースを初期化する。{@link #mRequestInitializeCount}が0の場合は初期化を実行する。
     *
     * @param magX ディスプレイ倍率x
     * @param magY ディスプレイ倍率y
     */
    public static void initializeAll(int magX, int magY) {
        if (mRequestInitializeCount == 0) {
            XmdfApp.initializeAll(magX, magY);
        }
        mRequestInitializeCount++;
    }
}
