package jp.co.welrirel.bsfw.serversync;

/**
 * セッションマネージャクラス.<br>
 *
 */
class SessionManager {
    /**
     * ログタグ.
     */
    private static final String TAG = "SCSessionManager";

}
