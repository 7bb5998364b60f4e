/*
 * Rewrites incoming VIEW intents for http URLs on the store host into jump-scheme store links and
 * starts them, finishing right after in both onCreate and onNewIntent.
 */
package jp.co.welrirel.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import config.ApiConfig;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import app.log.Logger;

public class StoreLink extends BaseActivity{

	private static final String TAG = "StoreLink";
	private static final String STORE_HOST = "bookstore.example";
	private static final String WEB_PATH = "/web/";
	private static final String DEVICE_PATH = "/device/";
	private static final String JUMP_PREFIX = "jump://storeapp/?url=";
	
	/**
	 * A null data string, scheme or host ends in the caught NullPointerException, so the intent is
	 * dropped; other schemes, hosts or actions are ignored too.
	 */
	private void handleIntent(Intent intent){
		final String action = intent.getAction();
		String url = intent.getDataString();

		try {
			Uri uri = Uri.parse(url);

			if( Intent.ACTION_VIEW.equals(action) &&
					(uri.getScheme().compareToIgnoreCase("http") == 0) &&
					(uri.getHost().compareToIgnoreCase(STORE_HOST) == 0) ) {

				launchStoreUrl( url );
			}
		}catch (NullPointerException e) {
			Logger.logDebug(TAG, "null pointer exeption." );
		}
	}
	
	/**
	 * Paths starting with /web/ are rebuilt on https with the configured store host, putting
	 * /device/ in place of everything up to and including the first /web/ and keeping any query,
	 * so a path /web/a with query b=1 becomes the jump prefix plus https, the store host,
	 * /device/a and the same query; other paths wrap the original URL unchanged.
	 */
	private void launchStoreUrl( String urlIntent ){
		String url;

		try {
			url = Uri.parse(urlIntent).getPath();

			if( url.startsWith(WEB_PATH) ){
				url = JUMP_PREFIX + "https://" + ApiConfig.getStoreHost(this) + DEVICE_PATH + urlIntent.substring(urlIntent.indexOf(WEB_PATH) + WEB_PATH.length());
			}else{
				url = JUMP_PREFIX + urlIntent;
			}

		} catch (NullPointerException e) {
			Logger.logDebug(TAG, "null pointer exeption." );
			return;
		}

		Logger.logDebug(TAG, "Url:" + url );

		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);

		} catch (Exception e) {
			Logger.logDebug(TAG, "Error! cannot start intent." );
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//handle intent.
		handleIntent( getIntent() );

		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.logDebug(TAG, "onNewIntent:");
		handleIntent(intent);
		finish();
	}

}
