/*
 * Builds absolute store URLs once per instance. The constructor reads the store host from
 * ApiConfig and puts the scheme and the host in front of each path, so baseUrl, which starts
 * empty, ends up as just the scheme plus the host.
 */
package jp.co.welrirel.exapps.storeapp;

import android.content.Context;

import config.ApiConfig;
import app.log.Logger;

/**
 * <p>ストアサーバへアクセスするためのURLを生成します。</p>
 */
public class StoreUrlConfig {

	public static final String TAG = "StoreConfig";
	public String baseUrl = "";
	public String searchUrl = "/device/book/search/simple";
	public String activateUrl = "/common/web/static/activate.html";

	private static final String HTTP_PREFIX = "https://";
	/**
	 * アクセスするURLの情報を生成するコンストラクタ
	 * 
	 */
	public StoreUrlConfig(Context context) {
		String storeServer = ApiConfig.getStoreHost(context);
		baseUrl = HTTP_PREFIX + storeServer + baseUrl;
		searchUrl = HTTP_PREFIX + storeServer + searchUrl;
		activateUrl = HTTP_PREFIX + storeServer + activateUrl;
		Logger.logInfo(TAG, "registerPage =", activateUrl);
	}
}
