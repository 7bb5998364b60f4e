package jp.co.welrirel.bsfw.setting.provider;

import android.net.Uri;

/**
 * 設定値のContentProviderの基本情報定数定義クラス。
 */
public final class SettingProviderContract {

	/**
	 * オーソリティ
	 */
	public static final String AUTHORITY = "jp.co.welrirel.bsfw.setting.provider.settingprovider";
	
	/**
	 * 読込・書込を行う旨のパス
	 */
	public static final String PATH_TRANSACTION = "transaction";
	
	/**
	 * コミットを宣言するパス
	 */
	public static final String PATH_COMMIT = "commit";
	
	/**
	 * ロールバックを宣言するパス
	 */
	public static final String PATH_ROLLBACK = "rollback";
	
	/**
	 * リリースを宣言するパス
	 */
	public static final String PATH_RELEASE = "release";
	
	/**
	 * データリセットを行う旨のパス
	 */
	public static final String PATH_RESET = "reset";
	
	/**
	 * DatabaseHelperのonUpgradeを呼び出す旨のパス
	 */
	public static final String PATH_UPDATE_DATABASE = "update_database";

	/**
	 * ContentProviderにアクセスするのに使われるuri。
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");

	/**
	 * 設定値のコンテンツプロバイダーのリセットを行うリソース指定文字列。
	 */
	public static final Uri RESET_URI = Uri.withAppendedPath(CONTENT_URI,PATH_RESET);

	/**
	 * コンストラクター。
	 */
	private SettingProviderContract() {
		
	}
}
