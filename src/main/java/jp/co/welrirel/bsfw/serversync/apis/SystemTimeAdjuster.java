/*
 * Result codes run from 0 for success down to -5, and the constructor builds a LoginHandler from
 * the given Context and keeps both. adjustSystemTime does not read contextId; it logs the call at
 * error level before returning.
 */
package jp.co.welrirel.bsfw.serversync.apis;

import android.content.Context;

import jp.co.welrirel.bsfw.serversync.LoginHandler;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * 
 * 日時補正を行う為のクラス。
 * 
 */
public class SystemTimeAdjuster {

    /** ログタグ */
    private static final String TAG = "c";

    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR_ONE = -1;
    public static final int RESULT_ERROR_TWO = -2;
    public static final int RESULT_ERROR_THREE = -3;
    public static final int RESULT_ERROR_FOUR = -4;
    /** 未サポート */
    public static final int RESULT_ERROR_FIVE = -5;

    private Context context;
    private LoginHandler timeHelper;
    
    public SystemTimeAdjuster(Context context) {
        timeHelper = new LoginHandler(context);
        this.context = context;
    }

    /**
     * 日時補正は未サポートのため、常に RESULT_ERROR_FIVE を返す。
     * 
     * @return 結果
     */
    public int adjustSystemTime(int contextId) {
        ErrorLogger.logError(TAG, "Not Support adjustSystemTime");
        return RESULT_ERROR_FIVE;
    }

}
