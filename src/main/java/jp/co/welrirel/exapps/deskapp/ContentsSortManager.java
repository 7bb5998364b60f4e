/*
 * Keeps one content sort key, 0 to 5, in a private SharedPreferences file shared by the whole
 * process. Both the preferences handle and the key are static, so every holder of the single
 * instance sees the same value. The first getInstance call loads the stored key, and setSortKey
 * validates and commits a new one. showSortSelectionDialog offers the choices from a string array,
 * preselects the current key, stores the tapped index and passes it to the caller's listener.
 */
package jp.co.welrirel.exapps.deskapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import jp.co.welrirel.util.ResourceIds;
import app.log.Logger;

/**
 * コンテンツソート機能
 */
public class ContentsSortManager {

    // ---------------------------------------------------------------
    // 定数
    // ---------------------------------------------------------------

    /**
     * コンテンツのソート順 0
     */
    public static final int SORT_ORDER_0 = 0;

    /**
     * コンテンツのソート順 1
     */
    public static final int SORT_ORDER_1 = 1;

    /**
     * コンテンツのソート順 2
     */
    public static final int SORT_ORDER_2 = 2;

    /**
     * コンテンツのソート順 3
     */
    public static final int SORT_ORDER_3 = 3;

    /**
     * コンテンツのソート順 4
     */
    public static final int SORT_ORDER_4 = 4;

    /**
     * コンテンツのソート順 5
     */
    public static final int SORT_ORDER_5 = 5;

    /**
     * コンテンツのソート順 6
     */
    public static final int SORT_ORDER_6 = 6;

    /**
     * ファイル（ソートキー情報）
     */
    private static final String PREFS_NAME = "ContentsSortManager";

    /**
     * プロパティー（ソートキー情報）
     */
    private static final String PREFS_SENTINEL_KEY = "ContentsSortManager";

    /**
     * プロパティー（ソートキー）
     */
    private static final String SORT_KEY_PREF = "contents_sort_key";

    // ---------------------------------------------------------------
    // クラスのメンバー変数
    // ---------------------------------------------------------------

    /**
     * ContentsSortManager インスタンス
     */
    private static ContentsSortManager instance = null;

    /**
     * プリファレンス
     */
    private static SharedPreferences prefs = null;

    /**
     * 保持するソート順
     */
    private static int sortKey = SORT_ORDER_0;


    /**
     * コンストラクタ. Manager の生成を外部からさせないためprivateとして.
     * 内部で保持するプロパティ sortKey の初期化もここで行っています.
     */
    private ContentsSortManager(Context context) {
        // If opening or reading the preferences throws, the error is logged and sortKey keeps its
        // static default SORT_ORDER_0.
        try {
            // プリファレンスを読み込む
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The sentinel entry is written only when the file lacks it; the sort key is stored
            // under a different name and read with SORT_ORDER_0 as its default.
            if (!prefs.contains(PREFS_SENTINEL_KEY)) {
                prefs.edit().putInt(PREFS_SENTINEL_KEY, SORT_ORDER_0).commit();
            }

            // プリファレンスから値を読み込む
            sortKey = prefs.getInt(SORT_KEY_PREF, SORT_ORDER_0);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(PREFS_NAME, e,
                    "SharedPreferences.edit or SharedPreferences.getInt, Exception");
        }
    }

    /**
     * ContentsSortManager のインスタンスを取得.
     * @param context コンテキスト
     * @return 取得したインスタンス
     */
    public static ContentsSortManager getInstance(Context context) {
        // Only the first call constructs the instance, so the context passed to later calls is
        // ignored. The context itself is not kept; it is used only to open the preferences.
        if (instance == null) {
            instance = new ContentsSortManager(context);
        }
        return instance;
    }

    /**
     * ソートキー選択ダイアログを表示.
     * @param context コンテキスト
     * @param selectOrder ソートキー
     * @param onClickListener DialogInterface.OnClickListener
     */
    public static void showSortChoiceDialog(Context context, int selectOrder,
            DialogInterface.OnClickListener onClickListener) {
        // Static and stateless: it stores nothing, and the caller's listener must handle both the
        // choice and dismissing the dialog.
        new AlertDialog.Builder(context).setSingleChoiceItems(
                context.getResources().getStringArray(ResourceIds.ArrayIds.contents_sort_items), selectOrder,
                onClickListener).show();
    }

    /**
     * ソートキーを取得.
     * @return 保持されているソートキー
     */
    public int getSortKey() {
        // Reflects the last successful setSortKey, or the value loaded when the instance was
        // created.
        return sortKey;
    }

    /**
     * ソートキーのセット.
     * メンバー変数 sortKey の値をセットする.
     * @param sortKeySet セットするソートキー
     * @return セット成功/失敗
     */
    public boolean setSortKey(int sortKeySet) {

        // 引数で指定されたソートキーが管理対象か
        if (sortKeySet != SORT_ORDER_0 && sortKeySet != SORT_ORDER_1 && sortKeySet != SORT_ORDER_2
                && sortKeySet != SORT_ORDER_3 && sortKeySet != SORT_ORDER_4
                && sortKeySet != SORT_ORDER_5) {
            // Only 0 through 5 are accepted. For example, setSortKey(6) returns false and leaves
            // the stored key unchanged, while setSortKey(3) stores 3.
            return false;
        }

        sortKey = sortKeySet;

        // 値を保存する
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SORT_KEY_PREF, sortKey);
        // commit writes synchronously, but its result is not checked, so the method returns true
        // once the value is in memory.
        editor.commit();

        return true;
    }

    /**
     *  ソートキー選択ダイアログを表示.
     *  ソートキーの選択時、ContentsSortManager のメンバー変数にソートキーをセットする.
     *  また、指定されたリスナに選択したソートキーを通知する.<br></br>
     *  ただし、ダイアログのキャンセルによる終了時や外部タッチによるダイアログの終了時には呼び出されない.
     * @param activity ダイアログを表示するアクティビティ
     * @param listener ソートキー選択時の処理
     */
    public void showSortSelectionDialog(Activity activity, final SortSelectionListener listener) {
        // The tapped list index is used directly as the sort key, so the third item gives 2. The
        // listener is called with that index even if setSortKey rejected it, and it is not called
        // when the dialog is cancelled.
        new AlertDialog.Builder(activity).setSingleChoiceItems(
                activity.getResources().getStringArray(ResourceIds.ArrayIds.contents_sort_items),
                sortKey,
                new DialogInterface.OnClickListener() {

                    /**
                     * 選択されたソート順をセット.
                     * 選択したソート順を sortKey 変数にセットし、次にリスナへ通知する.
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // ダイアログを閉じる
                        dialog.dismiss();

                        // 選択したソート順 を クラス（メンバ）変数 sortKey にセット
                        setSortKey(which);
                        // 引数で指定されたリスナに選択したソートキーを通知
                        listener.onSortSelected(which);
                    }
                }).show();
    }

    /**
     * ソートキー選択時の処理を格納するインターフェース.
     *
     */
    public interface SortSelectionListener {

        /**
         * 選択したソートキーを引数に各種処理を行う.
         * @param sortKey 選択したソートキー
         */
        public void onSortSelected(int sortKey);
    }
}
