package jp.co.welrirel.bsfw.serversync;

/**
 * 定数定義クラス.<br>
 *
 */
public final class ServerSyncConstants {
}
