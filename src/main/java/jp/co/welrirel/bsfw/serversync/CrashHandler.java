/*
 * Acts as an uncaught-exception handler for threads. It logs out-of-memory and SQLite failures
 * under a configurable tag and, when a Context was supplied, resets the download table through
 * DownloadService. It then passes the throwable to whatever default handler is installed at the
 * moment of the crash. Only the tag-and-context constructor sets a context.
 */
package jp.co.welrirel.bsfw.serversync;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import jp.co.welrirel.bsfw.serversync.service.DownloadService;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * デバッグ情報の取得のためのクラス.<br>
 * サービスのクラッシュ発生時に呼び出されるクラス.<br>
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * デフォルトのタグ設定.<br>
     */
    public static final String DEFAULT_TAG = "SCUncaughtException";

    /**
     * ログタグ.
     */
    private String mTag;

    /**
     * Stays null unless the tag-and-context constructor is used, and then the table reset below is
     * skipped.
     */
    private Context mContext = null;

    /**
     * コンストラクタ.
     */
    public CrashHandler() {
        this(null);
    }

    /**
     * コンストラクタ.<br>
     *
     * @param tag
     *            例外ログのタグ
     */
    public CrashHandler(final String tag) {
        // A null tag falls back to DEFAULT_TAG, so the log calls never receive a null tag.
        if (tag == null) {
            mTag = DEFAULT_TAG;
        } else {
            mTag = tag;
        }
    }

    /**
     * コンストラクタ.<br>
     *
     * @param tag
     *            例外ログのタグ
     * @param context
     *            コンテキスト
     */
    public CrashHandler(final String tag, final Context context) {
        this(tag);
        mContext = context;
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable ex) {
        // Only these two types get the banner log; any other throwable goes straight to the reset
        // and delegation steps.
        if (ex instanceof OutOfMemoryError) {
            ex.printStackTrace();
            ErrorLogger.logDebug(mTag, "*********************************************************************************");
            ErrorLogger.logDebug(mTag, "OutOfMemory:: " + ex);
            ErrorLogger.logDebug(mTag, "*********************************************************************************");
        } else if (ex instanceof SQLiteException) {
            ex.printStackTrace();
            ErrorLogger.logDebug(mTag, "*********************************************************************************");
            ErrorLogger.logDebug(mTag, "SQLiteException:: " + ex);
            ErrorLogger.logDebug(mTag, "*********************************************************************************");
        }
        // デフォルトの UncaughtExceptionHandler を取得
        final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();

        // コンテキストがあれば DownloadService のテーブルをリセットする
        if (mContext != null) {
            // Runs before delegation because the default handler on Android normally ends the
            // process.
            DownloadService.resetKjfDownloadTable(mContext);
        }

        // With no default handler set, the throwable stops here after logging and the reset.
        if (old != null) {
            // デフォルトのハンドラへ処理を委譲
            old.uncaughtException(t, ex);
        }
    }

}
