/*
 * A WebView used as a footer: at construction it enables JavaScript and a wide-viewport overview
 * layout, it picks its User-Agent on each load from the client status, and it briefly shows its
 * scrollbars when a touch begins. Callers set the two agent strings before calling loadUrl.
 */
package jp.co.welrirel.exapps.storeapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import bsfw.client.BsfwClient;
import app.log.Logger;

public class FooterWebView extends WebView {

	private static final String TAG = "FooterWebView";
	private WebSettings settings = null;
	private String normalUserAgent = null;
    private String guestUserAgent = null;
    private Context context;

	/**
	 * WebView クラスを拡張したものです。
	 * 
	 * @see android.webkit.WebView#WebView(Context, AttributeSet)
	 */
	public FooterWebView(Context context, AttributeSet atr) {
		super(context, atr);
		
		this.context = context;
		
		setVerticalScrollbarOverlay(true);
		// Kept in a field because loadUrl changes the User-Agent on these settings before each
		// load.
		settings = this.getSettings();
		settings.setNeedInitialFocus(false); // フォーカスを当てないように
		settings.setSavePassword(false); // パスワードを保存するかかどうか
		settings.setJavaScriptEnabled(true); // スクリプト実行を許可する
		settings.setTextSize(WebSettings.TextSize.valueOf("NORMAL")); // テキストサイズ
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setUseWideViewPort(true); // HTMLがDSの画面幅になるよう表示
		settings.setLoadWithOverviewMode(true);	// widescreenの中でも効果あり

		
	}

    public FooterWebView(Context context) {
        this(context, null);
    }
	public void flashScrollBars() {
		// Flashes the scrollbars for the standard duration.
		awakenScrollBars();
	}
	/**
	 * FooterWebViewのUser-Agentを変更する 
	 */
	public void setNormalUserAgentString(String userAgentString) {
		this.normalUserAgent = userAgentString;
	}
	
	public void setGuestUserAgentString(String userAgentString) {
		this.guestUserAgent = userAgentString;
	}
	
	@Override
	public void loadUrl(String url) {
		// User-Agentを切り替える。
		String userAgent;
		// Status 0 selects the normal agent and any other status selects the guest agent; an agent
		// that was never set is passed as null, which WebView treats as its default.
		if (BsfwClient.queryStatus(context) == 0) {
			userAgent = this.normalUserAgent;
			
		} else {
			userAgent = guestUserAgent;
		}
		settings.setUserAgentString(userAgent);
		Logger.logDebug(TAG, "loadUrl", "IdStore.checkActivation(context) = 0, UA =", userAgent);
		super.loadUrl(url);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the press-down wakes the scrollbars, and every event is still handed on to WebView.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			awakenScrollBars();
		}
		return super.onTouchEvent(event);
	}

}
