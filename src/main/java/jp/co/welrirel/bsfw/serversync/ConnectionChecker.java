/*
 * Reports whether the value read from AppConstants.getDefaultFlag() counts as a match for this
 * check.
 */
package jp.co.welrirel.bsfw.serversync;

import jp.co.welrirel.util.AppConstants;

/**
 * 接続のタイプをチェックするクラス.<br>
 *
 */
public class ConnectionChecker {
    private static final String TAG = "l";
    /**
     * 現在の接続タイプを取得する.<br>
     *
     * @return true：現在の接続タイプは有効<br>
     * false：現在の接続タイプは無効または不明
     */
    public static boolean isSpecificType() {
        boolean isMatch = false;
        int defaultFlag = AppConstants.getDefaultFlag();
        // Only the values 2 and 3 give true; every other value, including 0 or negatives, gives
        // false.
        if (defaultFlag == 2 || defaultFlag == 3) {
            isMatch = true;
        }
        return isMatch;
    }
}
