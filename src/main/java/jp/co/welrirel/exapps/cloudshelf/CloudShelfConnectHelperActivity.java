/*
 * Handles an intent whose data URI names an action in its path, then finishes at once, both on
 * creation and when a new intent arrives. The first path segment picks the command and the second
 * is the content id. share and series go to DeskAppUtil, markerlist starts MarkerListApp, and
 * seriesfromserver opens a store search from optional author and series segments. onCreate sets
 * the context field before any dispatch.
 */
package jp.co.welrirel.exapps.cloudshelf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import app.log.Logger;
import jp.co.welrirel.exapps.bookshelfapp.MarkerListApp;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.util.DeskAppUtil;

public class CloudShelfConnectHelperActivity extends BaseActivity {

	private static final String TAG = "CloudShelfConnectHelperActivity";
	private Context context;

	/**
	 * Works from the data of getIntent(). The URI scheme and host are only logged, and an
	 * unrecognized command does nothing.
	 */
	private void selectiveLaunch(Intent intent) {

		Logger.logDebug(TAG, "selectiveLaunch, intent=" + intent);

		Uri data = getIntent().getData();
		if (data == null) {
			return;
		}

		String scheme = data.getScheme();
		String host = data.getHost();
		List<String> params = data.getPathSegments();
		// A URI with fewer than two path segments is ignored and the activity just finishes.
		if (params.size() < 2) {
			return;
		}
		String command = params.get(0);
		String contentId = params.get(1);
		String serialId = null;

		Logger.logDebug(TAG, "scheme:" + scheme +
					   ", host:" + host +
					   ", command:" + command +
					   ", contentId: " + contentId);

		// Commands match case-insensitively. share passes a null serialId when there is no third
		// segment.
		if (command.equalsIgnoreCase("share")) {
			if (params.size() >= 3) {
				serialId = params.get(2);
			}
			DeskAppUtil.shareBookText(context, contentId, serialId);
		} else if (command.equalsIgnoreCase("series")) {
			DeskAppUtil.searchBookStoreById(context, contentId);
		} else if (command.equalsIgnoreCase("markerlist")) {
			// MarkerListApp receives the content id under the extra ID, plus FromBookShelf set to
			// true.
			Intent intent2 = new Intent();
			intent2.setClass(context, MarkerListApp.class);
			intent2.putExtra("ID", contentId);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.putExtra("FromBookShelf", true);
			context.startActivity(intent2);
		} else if (command.equalsIgnoreCase("seriesfromserver")){

			String author = "";
			String series = "";

			// A missing author or series stays an empty string, which decodes to empty; URLDecoder
			// also turns a plus sign into a space.
			if(params.size() >= 3) {
				author = params.get(2);
			}
			if(params.size() >= 4) {
				series = params.get(3);
			}
			try {
				series = URLDecoder.decode(series, "UTF-8");
				author = URLDecoder.decode(author, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("selectiveLaunch", "author,series\u304c\u4e0d\u6b63\u3067\u3059: author:" + author + " series:" + series);
			}
			DeskAppUtil.openStoreSearch(context, series, author);
		}
	}

	/**
	 *	アクティビティ 初期生成時の処理を行います。
	 *
	 *	@param savedInstanceState アプリの状態などを保存したものがあれば復帰する
	 */
	@Override
	public void onCreate(
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 画面が作成された場合の処理
		context = this;
		Intent intent = getIntent();
		Logger.logDebug(TAG, "onCreate, intent=" + intent);

		if (intent != null) {
			selectiveLaunch(intent);
		}
		// finish is called on every path, whether or not a command was handled.
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// 画面再開の処理
		Logger.logDebug(TAG, "onNewIntent, intent=" + intent);
		if (intent != null) {
			selectiveLaunch(intent);
		}
		finish();
	}
}
