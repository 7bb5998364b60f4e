package jp.co.welrirel.bsfw.serversync;

/**
 * 共通フラグクラス.<br>
 *
 */
public class SyncFlag {
    /**
     * Static, so one flag is shared by the whole process; it starts false, blocking sync until
     * set.
     */
    private static boolean enabled = false;

    /**
     * 現在の同期処理可否状態を取得する.
     *
     * @return 同期処理可否状態 true 同期処理の実行が可能 false 同期処理の実行が不可能
     */
    public static boolean getEnabled() {
        return enabled;
    }

    /**
     * 同期処理可否状態を設定する.
     *
     * @param flag
     *            同期処理可否状態 true 同期処理の実行が可能 false 同期処理の実行が不可能
     */
    public static void setEnabled(boolean flag) {
        // Plain field without volatile or locking, so other threads may not see a change at once.
        enabled = flag;
    }
}
