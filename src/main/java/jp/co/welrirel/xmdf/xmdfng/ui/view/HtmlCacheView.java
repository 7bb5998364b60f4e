/*
 * A WebView that loads one HTML URL only once it has a nonzero size and its bounds match the
 * display orientation, then reports the finish or an error to a listener and can render its page
 * into a bitmap. load() applies settings and either posts the URL to the handler or keeps it in
 * pendingUrl, which onSizeChanged retries. The handler keeps reposting until the orientation
 * matches, then calls loadUrl, which marks loading. release() detaches the listeners and destroys
 * the view at once, or sets stopAfterLoad so onPageFinished destroys it when the current load
 * ends.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.viewer.callback.ContentEventListener;
import app.viewer.error.ViewerException;
import jp.co.welrirel.xmdf.xmdfng.util.ActivityCallbacks;
import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;

public class HtmlCacheView extends WebView {
	private static final int MSG_LOAD_URL = 1;

	private boolean fullPageMode = false;
	private WebSettings webSettings;
	private HtmlCacheListener callback;
	private boolean stopAfterLoad = false;
	private boolean loading = false;
	private ContentEventListener contentEventListener = null;
	private ActivityCallbacks.Callback cacheHandle;

	private String pendingUrl = null;
	/**
	 * The message carries the URL in obj. While the view's bounds disagree with the display
	 * orientation, it drops queued copies and reposts itself, so each pass of the message loop
	 * retries until they agree.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_LOAD_URL) {
				final String url = msg.obj.toString();
				Rect rect = new Rect(0, 0, getWidth(), getHeight());
				if (!ViewerUtils.isSameOrientationAsDisplay(getContext(), rect)) {
					handler.removeMessages(MSG_LOAD_URL);
					handler.sendMessage(handler.obtainMessage(MSG_LOAD_URL, url));
				} else {
					loadUrl(url);
					pendingUrl = null;
				}
			}
		}
	};

	/**
	 * HTML読込結果通知用コールバック
	 */
	public interface HtmlCacheListener {
		/**
		 * 読み込みエラー通知
		 * 
		 */
		public void onLoadError();

		/**
		 * データ読み込み完了通知
		 * 
		 */
		public void onLoadFinished();
	}

	public HtmlCacheView(Context context, HtmlCacheListener callbackCtrl) {
		super(context);
		callback = callbackCtrl;
		initSettings();
	}

	private void initSettings() {
		webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		cacheHandle = ActivityCallbacks.createCallback();

		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
	}

	/**
	 * Returns false, queuing nothing, before layout (width or height 0) or for a null or empty
	 * URL, so the caller keeps it pending. Removing earlier messages first leaves only the newest
	 * URL queued.
	 */
	private boolean tryLoadUrl(String url) throws ViewerException {
		try {
			if (getWidth() != 0 && getHeight() != 0 && !TextUtils.isEmpty(url) && handler != null) {
				handler.removeMessages(MSG_LOAD_URL);
				Message msg = handler.obtainMessage(MSG_LOAD_URL, url);
				handler.sendMessage(msg);
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			throw new ViewerException(71010, e);
		}
	}

	@Override
	public void destroy() {
		// Clearing the client first stops CacheWebViewClient from receiving page events during and
		// after destruction.
		setWebViewClient(null);
		super.destroy();
	}

	/**
	 * Returns null when the captured picture is empty. The bitmap has the view's size.
	 */
	public Bitmap getCurrentBitmap() {
		Picture picture = capturePicture();
		Bitmap bitmap = null;
		if (picture != null && picture.getWidth() > 0 && picture.getHeight() > 0) {
			bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.clipRect(new Rect(getLeft(), getTop(), getRight(), getBottom()));
			final float picWidth = picture.getWidth();
			if (getSettings().getLoadWithOverviewMode() || fullPageMode) {
				// Shrinks the page to the view's width: a 720-pixel view and a 1440-pixel picture
				// give a scale of 0.5.
				final float scale = getWidth() / picWidth;
				canvas.scale(scale, scale);
			}
			picture.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * Holds the same lock as loadUrl and onPageFinished, so loading and stopAfterLoad are read and
	 * set together.
	 */
	public synchronized void release() {
		pendingUrl = null;
		contentEventListener = null;
		callback = null;
		ActivityCallbacks.releaseCallback(cacheHandle);
		cacheHandle = null;
		if (handler != null) {
			handler.removeMessages(MSG_LOAD_URL);
		}
		if (!loading) {
			destroy();
		} else {
			stopAfterLoad = true;
			stopLoading();
		}
	}

	/**
	 * HTMLコンテンツを読みこむ
	 * 
	 * @param url
	 *            HTML読み込みURL
	 */
	public void load(String url, int settingBaseFont, int searchKeyword, int reflowRubi, boolean isRomanMode, boolean needSetBase) throws ViewerException {
		try {
			try {
				final WebSettings settings = this.getSettings();
				// Only turns these settings on. false leaves earlier values, such as those from
				// setHtmlSettingsParameter.
				if (needSetBase) {
					settings.setUseWideViewPort(needSetBase);
					settings.setLoadWithOverviewMode(needSetBase);
				}
				settings.setDomStorageEnabled(true);
				settings.setDatabaseEnabled(true);
				cacheHandle.onStart();

				// A false result (no size yet or empty URL) stores the URL for onSizeChanged to
				// retry.
				if (!tryLoadUrl(url)) {
					pendingUrl = url;
				}
			} catch (Exception e) {
				throw new ViewerException(71010, e);
			}

			setWebViewClient(new CacheWebViewClient());
		} catch (Exception e2) {
			ActivityCallbacks.releaseCallback(cacheHandle);
			cacheHandle = null;
			throw new ViewerException(71010, "90031", e2);
		}
	}

	@Override
	public synchronized void loadUrl(String url) {
		// Set before the load starts, so a release() during loading defers destroy until
		// onPageFinished.
		loading = true;
		super.loadUrl(url);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		try {
			// Retries the stored URL once layout gives a size. A null pendingUrl just returns
			// false.
			tryLoadUrl(pendingUrl);
		} catch (ViewerException e) {
			ViewerException.notifyViewer(e, contentEventListener);
		}
	}

	public void setContentEventListener(ContentEventListener listener) {
		this.contentEventListener = listener;
	}

	/**
	 * Only enables full-page mode. fullPageMode also makes getCurrentBitmap scale its capture.
	 */
	public void setHtmlSettingsParameter(boolean isFullPage) throws ViewerException {
		if (isFullPage) {
			fullPageMode = true;
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
		}
	}

	private class CacheWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			synchronized (HtmlCacheView.this) {
				loading = false;

				// A release() made while loading ends here: the view is destroyed instead of
				// reporting completion.
				if (stopAfterLoad) {
					stopAfterLoad = false;
					destroy();
				} else {
					try {
						if (callback != null) {
							callback.onLoadFinished();
						}
					} catch (Exception e) {
						ViewerException.notifyViewer(new ViewerException(71010, "90032", e), contentEventListener);
					}
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (callback != null) {
				callback.onLoadError();
			}
		}
	}


}
