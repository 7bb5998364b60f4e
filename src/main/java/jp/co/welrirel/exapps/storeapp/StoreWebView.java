package jp.co.welrirel.exapps.storeapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bsfw.client.BsfwClient;
import app.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class StoreWebView extends WebView {

	/**
	 * PageStateListener は、ページの読み込み関連と拡大縮小に関して、StoreWebView のイベントをリスンするインターフェースです。
	 * 
	 */
	public interface PageStateListener {
		/**
		 * URL の読み込み前に通知されます。
		 * 
		 * @param url 読み込もうとしているURL
		 * @return 親クラスの処理を行わない場合はtrue、行う場合はfalse
		 */
		boolean shouldOverrideUrlLoading(WebView view, String url);

		/**
		 * ページの読み込みが開始された場合に通知されます。
		 * 
		 * @param url ロード開始の引き金となったURL
		 */
		void onPageStarted(String url);

		/**
		 * ページの読み込み状況を通知します。
		 * 
		 * @param newProgress 読み込み状態を表す 0 ~ 100 の値
		 */
		void onProgressChanged(int newProgress);

		/**
		 * ページの読み込みが完了した場合に通知されます。
		 * 
		 * @param url ロード完了したURL
		 */
		void onPageFinished(String url);

		/**
		 * Reports an SSL error for the given URL.
		 * 
		 * @param view view The WebView that is initiating the callback.
		 * @param handler An SslErrorHandler object that will handle the user's response.
		 * @param error The SSL error object.
		 */
		void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error);

		/**
		 * ページのViewの大きさが変化した場合に通知されます。
		 * 
		 * @param w 変更後の横の大きさ
		 * @param h 変更後の縦の大きさ
		 * @param ow 変更前の横の大きさ
		 * @param oh 変更前の縦の大きさ
		 */
		void onPageViewSizeChanged(int w, int h, int ow, int oh);
	}

	private static final String TAG = "StoreWebView";
	private WebSettings settings = null;
	/**
	 * Listeners are called in the order they were added. Nothing in this class removes them, and
	 * duplicates are allowed.
	 */
	private ArrayList<PageStateListener> listeners = new ArrayList<PageStateListener>();
	private String prevUrl = ""; // 前回呼び出したUrl
	private Context context = null;
	private String normalUserAgent = null;
	private String guestUserAgent = null;


	public StoreWebView(Context context) {
		this(context, null);
	}

	/**
	 * WebView クラスを拡張したものです。 特定の機能の有効化もしています。
	 * 
	 * @see android.webkit.WebView#WebView(Context, AttributeSet)
	 */
	public StoreWebView(Context context, AttributeSet atr) {
		super(context, atr);

		this.context = context;

		// The fields chromeClient and pageClient are already set at this point, because field
		// initializers run before the constructor body.
		this.setWebChromeClient(chromeClient);
		this.setWebViewClient(pageClient);
		this.setVerticalScrollbarOverlay(true); // スクロールバーの表示を可能にする

		settings = this.getSettings();
		settings.setNeedInitialFocus(false); // フォーカスを当てないように
		settings.setSavePassword(false); // パスワードを保存するかかどうか
		settings.setJavaScriptEnabled(true); // スクリプト実行を許可する
		settings.setTextSize(WebSettings.TextSize.valueOf("NORMAL")); // テキストサイズ
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setUseWideViewPort(true); // HTMLがDSの画面幅になるよう表示
		settings.setLoadWithOverviewMode(true);	// widescreenの中でも効果あり

		// 拡大縮小を有効にする
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
	}

	/**
	 * スクロールバーを１回出現させます。
	 */
	public void flashScrollBars() {
		// Flashes the scrollbars for the standard duration.
		this.awakenScrollBars();
	}

	/**
	 * 前回呼び出したURLを得ます。
	 * @return 前回呼び出したURL
	 */
	public String getPrevUrl() {
		return prevUrl;
	}

	/**
	 * StoreWebViewのUser-Agentを変更する
	 */
	public void setNormalUserAgentString(String userAgentString) {
		this.normalUserAgent = userAgentString;
	}
	
	public void setGuestUserAgentString(String userAgentString) {
		this.guestUserAgent = userAgentString;
	}

	/**
	 * ページのURL読み込みを行います。
	 * @param url 読み込むURL
	 */
	@Override
	public void loadUrl(String url) {
		// User-Agentを切り替える。
		String userAgent;
		if (BsfwClient.queryStatus(context) == 0) {
			userAgent = this.normalUserAgent;
			
		} else {
			userAgent = guestUserAgent;
		}
		this.settings.setUserAgentString(userAgent);
		Logger.logDebug(TAG, "loadUrl", "IdStore.checkActivation(context) = 0, UA =", userAgent);
		// The current page is saved as the previous URL before the new load replaces it.
		setPrevUrl(getUrl());
		super.loadUrl(url);
	}

	/**
	 * ページの大きさの変化をリスナーへ通知します。
	 */
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		// Listeners are told about the new size before WebView handles it.
		for (PageStateListener listener : listeners) {
			listener.onPageViewSizeChanged(w, h, ow, oh);
		}
		super.onSizeChanged(w, h, ow, oh);
	}

	/**
	 * WebViewClient を設定します。
	 */
	private WebViewClient pageClient = new WebViewClient() {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Iterator<PageStateListener> itr = listeners.iterator();
			boolean isShouldOverride = false;
			// Every listener is called, but only the last one's return value counts. An earlier
			// true is overwritten by a later false.
			while (itr.hasNext()) {
				PageStateListener listener = itr.next();
				isShouldOverride = listener.shouldOverrideUrlLoading(view, url);
			}
			if (isShouldOverride) {
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Iterator<PageStateListener> itr = listeners.iterator();
			while (itr.hasNext()) {
				PageStateListener listener = itr.next();
				listener.onPageStarted(url);
			}
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Iterator<PageStateListener> itr = listeners.iterator();
			while (itr.hasNext()) {
				PageStateListener listener = itr.next();
				listener.onPageFinished(url);
			}
		}
		

		/** SSLエラー発生時の処理をリスナーへ任せる */
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Iterator<PageStateListener> itr = listeners.iterator();
			while (itr.hasNext()) {
				PageStateListener listener = itr.next();
				listener.onReceivedSslError(view, handler, error);
			}
		}
		};

	/**
	 * WebChromeClient を設定します。
	 */
	private WebChromeClient chromeClient = new WebChromeClient() {

		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
			Iterator<PageStateListener> itr = listeners.iterator();
			while (itr.hasNext()) {
				PageStateListener listener = itr.next();
				listener.onProgressChanged(progress);
			}
		}
	};

	/**
	 * 前回アクセスしたページの URL を設定します。
	 * @param url 前回アクセスしたページのURL
	 */
	public void setPrevUrl(String url) {
		this.prevUrl = url;
	}

	/**
	 * WebView のタッチされたイベントを処理します。 デフォルトの処理を呼び出す前にスクロールバーを表示します。
	 * 
	 * @param event タッチイベント
	 * @return WebView の処理結果
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.awakenScrollBars();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * ページ変化イベントを受け取る PageStateListener を追加します。
	 * 
	 * @param listener ページ変化イベントを受け取る PageStateListener
	 */
	public void addPageStateListener(PageStateListener listener) {
		// Null is ignored, so the dispatch loops never meet a null listener.
		if (null == listener) {
			return;
		}
		listeners.add(listener);
	}
}
