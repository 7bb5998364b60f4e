/*
 * Talks to the bookmark-and-marker server over HTTPS using Apache HttpClient, and turns every
 * outcome into an HttpResult holding a success flag, an error code and the body text. The public
 * methods backup, downloadAll and download build a URL from ApiConfig's host and send it through
 * sendPostRequest or sendGetRequest. Both of those funnel into execute, which reads the body and
 * maps the HTTP status or any exception to a B-prefixed code. A B2401 result makes the public
 * methods call login and resend once; backup and downloadAll then resend once more when
 * isRetryableError accepts the code. The only state carried between calls is the shared WebView
 * CookieManager: each execute reads the cookies for its URL before sending and stores any
 * Set-Cookie values after reading the body.
 */
package jp.co.welrirel.exapps.cloudshelf;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.log.Logger;
import bsfw.client.BsfwClient;
import config.ApiConfig;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class BMHttpConnection {
	private static final String TAG = "BMHttpConnection";
	/**
	 * Both timeouts are in milliseconds, 10 s to connect and 30 s between reads, and
	 * createHttpParams sets them on every client.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int SOCKET_TIMEOUT = 30000;

	/**
	 * execute uses these header names to send the cookies the CookieManager holds for the URL and
	 * to collect the ones the server returns.
	 */
	private static final String COOKIE_HEADER = "Cookie";
	private static final String SET_COOKIE_HEADER = "Set-Cookie";

	//未認証（auth/tokenを持たないリクエスト）
	private static final String ERROR_CODE_AUTH_MISSING = "40301";
	//オルタネイト不一致（不正なtid）
	private static final String ERROR_CODE_AUTH_INVALID = "40303";

	/**
	 * Passed to UserAgentBuilder, ApiConfig and BsfwClient, so it must be set for any request or
	 * login to be built.
	 */
	private Context context = null;
	/**
	 * The limit is counted in characters of decoded text, not bytes, and leaves out line breaks,
	 * because execute sums readLine lengths; 1024 * 1024 = 1,048,576.
	 */
	static final int MAX_RESPONSE_SIZE =  (1024 * 1024);

	/**
	 * BMHttpConnectionコンストラクタ.
	 * @param context 呼び出し元のコンテキスト
	 */
	public BMHttpConnection(Context context) {
		this.context = context;
	}

	/**
	 * リトライ可能なエラーかどうかを返します.
	 *
	 * @param errorCode ErrorCode
	 * @return true:リトライ可能 false:リトライ不可
	 */
	public static boolean isRetryableError(String errorCode) {
		// Only codes from network-level failures pass. HTTP status codes (B2xxx), the SSL codes
		// B1007 to B1011, B1012 and the catch-alls B1100 and B1200 are not retried. errorCode must
		// be non-null because equals is called on it; every failing HttpResult built in this class
		// carries a code.
		if ((errorCode.equals("B1003")) ||	// ClientProtocolException
			(errorCode.equals("B1004")) ||	// HttpRetryException
			(errorCode.equals("B1005")) ||	// MalformedURLException
			(errorCode.equals("B1013")) ||	// UnknownServiceException
			(errorCode.equals("B1014")) ||	// UnknownHostException
			(errorCode.equals("B1015")) ||	// UnsupportedEncodingException
			(errorCode.equals("B1016")) ||	// ConnectTimeoutException
			(errorCode.equals("B1017")))	// SocketTimeoutException
			{
			return true;
		}
		return false;
	}

	/**
	 * Maps an IOException by substring search in e.toString(), which is the class name followed by
	 * the message, so text in the message can match too; anything unmatched stays B1100.
	 */
	private String toErrorCode(IOException e) {

		String str = e.toString();
		String result = "B1100"; //Bsfw:IOException
		// Branches are tested in order and the first match wins, so a toString that names several
		// exception types gets the code of the earliest one listed; an UnknownHostException, whose
		// toString begins java.net.UnknownHostException, gives B1014.
		if (str.contains("ClientProtocolException")) {
			result = "B1003"; //Bsfw:ClientProtocolException
		} else if (str.contains("HttpRetryException")) {
			result = "B1004"; //Bsfw:HttpRetryException
		} else if (str.contains("MalformedURLException")) {
			result = "B1005"; //Bsfw:MalformedURLException
		} else if (str.contains("SSLHandshakeException")) {
			result = "B1008"; //Bsfw:SSLHandshakeException
		} else if (str.contains("SSLKeyException")) {
			result = "B1009"; //Bsfw:SSLKeyException
		} else if (str.contains("SSLPeerUnverifiedException")) {
			result = "B1010"; //Bsfw:SSLPeerUnverifiedException
		} else if (str.contains("SSLProtocolException")) {
			result = "B1011"; //Bsfw:SSLProtocolException
		} else if (str.contains("SSLException")) {
			result = "B1007"; //Bsfw:SSLException
		} else if (str.contains("SocketException")) {
			result = "B1012"; //Bsfw:SocketException
		} else if (str.contains("UnknownServiceException")) {
			result = "B1013"; //Bsfw:UnknownServiceException
		} else if (str.contains("UnknownHostException")) {
			result = "B1014"; //Bsfw:UnknownHostException
		} else if (str.contains("UnsupportedEncodingException")) {
			result = "B1015"; //Bsfw:UnsupportedEncodingException
		} else if (str.contains("ConnectTimeoutException")) {
			result = "B1016"; //Bsfw:ConnectTimeoutException
		} else if (str.contains("SocketTimeoutException")) {
			result = "B1017"; //Bsfw:SocketTimeoutException
		}
		return result;
	}

	/**
	 * An IllegalArgumentException, which HttpGet throws for a URL it cannot parse, becomes B1001;
	 * any other exception becomes B1200. Both come back with a null body.
	 */
	private HttpResult sendGetRequest(String url) {
		try {
			HttpGet request = new HttpGet(url);
			return execute(request);
		} catch (IllegalArgumentException e) {
			// IllegalArgumentException
			Logger.logError(TAG, "IllegalArgumentException", e);
			return new HttpResult(false, "B1001", null);
		} catch (Exception e) {
			Logger.logError(TAG, "sendGetRequest:", e);
			return new HttpResult(false, "B1200", null);
		}
	}

	private HttpResult sendPostRequest(String url,
									   String contentType,
									   String content) {
		try {
			HttpPost request = new HttpPost(url);
			StringEntity entity = new StringEntity(content, contentType, "utf-8");
			// The three-argument constructor sets the type to contentType plus a charset=utf-8
			// parameter; this call replaces it with contentType alone, while the bytes stay UTF-8
			// encoded.
			entity.setContentType(contentType);
			request.setEntity(entity);
			return execute(request);
		} catch (IllegalArgumentException e) {
			// IllegalArgumentException
			Logger.logError(TAG, "IllegalArgumentException", e);
			return new HttpResult(false, "B1001", null);
		} catch (UnsupportedEncodingException e) {
			// UnsupportedEncodingException
			Logger.logError(TAG, "UnsupportedEncodingException", e);
			// Reported as B1015, which isRetryableError accepts, so backup and downloadAll will
			// send once more.
			return new HttpResult(false, "B1015", null);
		} catch (Exception e) {
			Logger.logError(TAG, "sendPostRequest:", e);
			return new HttpResult(false, "B1200", null);
		}
	}

	/**
	 * Runs one request and builds an HttpResult. A 200 gives success with a null error code; any
	 * other status gives a failure that still returns the body text; an exception gives a failure
	 * with a null body.
	 */
	private HttpResult execute (HttpRequestBase request) {
		Boolean isSuccess = true;
		String errorCode = null;
		// Each call registers http on port 80 and https on port 443 with the default socket
		// factories, then builds a new connection manager and client below, so no connection is
		// shared between calls.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http",
				PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443));

		CookieManager cookieManager = CookieManager.getInstance();
		// Expired cookies are purged first so that getCookie returns only live ones. A null from
		// getCookie means this URL has none, and any Cookie header already on the request is
		// removed.
		cookieManager.removeExpiredCookie();
		String cookies = cookieManager.getCookie(request.getURI().toString());
		if (cookies != null) {
			request.setHeader(COOKIE_HEADER,cookies);
		} else {
			request.removeHeaders(COOKIE_HEADER);
		}

		HttpParams httpParams = createHttpParams();
		ThreadSafeClientConnManager clientConnectionManager =
				new ThreadSafeClientConnManager(httpParams,
												schemeRegistry);
		DefaultHttpClient httpClient = new DefaultHttpClient(clientConnectionManager,
															 httpParams);
		try {
			HttpResponse httpResponse = httpClient.execute(request);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			InputStream is = httpResponse.getEntity().getContent();

			// With no charset given, InputStreamReader decodes using the platform default.
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));

			int readLength = 0;
			String inputLine;
			StringBuilder stringBuilder = new StringBuilder();
			// readLine drops line terminators, so the collected text is the body with its lines
			// joined. For example, two lines of 600,000 characters reach 1,200,000, which is over
			// 1,048,576, and the read ends with B0016 and an empty body.
			while ((inputLine = bufferedReader.readLine()) != null) {
				readLength += inputLine.length();
				if (MAX_RESPONSE_SIZE < readLength) {
					bufferedReader.close();
					// This return comes before the Set-Cookie headers below are stored, so cookies
					// from an oversized response are not saved.
					return new HttpResult(false, "B0016", "");
				}
				stringBuilder.append(inputLine);
			}
			bufferedReader.close();
			Logger.logDebug(TAG, "length = " + stringBuilder.length() + "[chars]");

			Header[] cookielist =
				httpResponse.getHeaders(SET_COOKIE_HEADER);
			// Every Set-Cookie value is stored under the request URI, and this runs for every
			// status, so error responses also set cookies.
			if (cookielist != null) {
				for (int i = 0 ; i < cookielist.length ; i++) {
					cookieManager.setCookie(request.getURI().toString(),
											cookielist[i].getValue());
				}
			}

			Logger.logDebug(TAG, "StatusCode:", statusCode);
			// A 401 gives B2401, which makes backup, download and downloadAll log in and resend. A
			// 404 gives B2404, a 500 gives B2500, and any other non-200 status gives B2000.
			if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
				// Unauthorized
				isSuccess = false;
				errorCode = "B2401";
				return new HttpResult(isSuccess, errorCode, stringBuilder.toString());
			} else if (statusCode == HttpStatus.SC_FORBIDDEN) {
				// Forbidden
				Logger.appendToLogFile("BMHttpConnection.java:sendRequest:auth error");
				isSuccess = false;
				// The whole joined body is compared with the server codes: 40301 gives B2499,
				// 40303 gives B2498 (which makes login call verifyAlternate), and anything else
				// gives B2403.
				if (stringBuilder.toString().equals(ERROR_CODE_AUTH_MISSING)) {
					// 未認証
					errorCode = "B2499";
					return new HttpResult(isSuccess, errorCode, stringBuilder.toString());
				} else if (stringBuilder.toString().equals(ERROR_CODE_AUTH_INVALID)) {
					// オルタネイト不一致
					errorCode = "B2498";
					return new HttpResult(isSuccess, errorCode, stringBuilder.toString());
				} else {
					errorCode = "B2403";
					return new HttpResult(isSuccess, errorCode, stringBuilder.toString());
				}
			} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
				// Not Found
				errorCode = "B2404";
				isSuccess = false;
				return new HttpResult(isSuccess, errorCode, stringBuilder.toString());
			} else if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				// Internal Server Error
				errorCode = "B2500";
				isSuccess = false;
				return new HttpResult(isSuccess, errorCode, stringBuilder.toString());
			} else if (statusCode != HttpStatus.SC_OK) {
				// Bad Request
				errorCode = "B2000";
				isSuccess = false;
				return new HttpResult(isSuccess, errorCode, stringBuilder.toString());
			}
			return new HttpResult(isSuccess, errorCode, stringBuilder.toString());
		} catch (IOException e) {
			Logger.logError(TAG, "IOException:", e);
			isSuccess = false;
			// toErrorCode chooses the B1xxx code; the result carries a null body.
			errorCode = toErrorCode(e);
			return new HttpResult(isSuccess, errorCode, null);
		} catch (IllegalStateException e) {
			Logger.logError(TAG, "IllegalStateException:", e);
			isSuccess = false;
			errorCode = "B1002"; // ダウンロード失敗
			return new HttpResult(isSuccess, errorCode, null);
		} catch (Exception e) {
			Logger.logError(TAG, "httpconnction:", e);
			return new HttpResult(false, "B1200", null);
		}
	}

	/**
	 * The user agent comes from UserAgentBuilder for this context. Redirects are followed
	 * automatically, up to 10, including ones that revisit a URL already seen.
	 */
	private HttpParams createHttpParams() {
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setUserAgent(httpParams, UserAgentBuilder.buildUserAgent(this.context));
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setBooleanParameter("http.protocol.handle-redirects",true);
		httpParams.setBooleanParameter("http.protocol.allow-circular-redirects",true);
		httpParams.setIntParameter("http.protocol.max-redirects", 10);
		return httpParams;
	}

	/** ブックマーク＆マーカーをWebサーバーに保存します.
	 *
	 *  @param query	リクエストボディ
	 * @return HttpResult 実行結果
	 */
	public HttpResult backup(String query) {
		Logger.logDebug(TAG, "backup()");

		// A null body is refused with B0009 before any network call.
		if (query == null) {
			Logger.logError(TAG, "backup parameter null");
			return new HttpResult(false, "B0009", null);
		}
		// bsfwサーバー
		String url = "https://" + ApiConfig.getServerHost(context) + "/cshelf/mkbackup?cmd=backup&mode=force";

		HttpResult result = sendPostRequest(
			url, "application/octet-stream", query);
		// If the first POST fails with B2401, login runs, and the POST is sent again only if login
		// succeeds. Whatever result then stands, a retryable code such as B1017 earns one more
		// POST. That adds up to at most three POSTs and one login. A retryable failure from login
		// itself also leads to that extra POST.
		if (!result.isSuccess()) {
			if (result.getErrorCode() == "B2401") {
				result = login();
				if (result.isSuccess()) {
					result = sendPostRequest(url, "application/octet-stream", query);
				}
			}
		}
		if (!result.isSuccess() && isRetryableError(result.getErrorCode())) {
			Logger.logDebug(TAG, "retry backup");
			result = sendPostRequest(url, "application/octet-stream", query);
		}
		return result;
	}

	/**
	 * ブックマーク＆マーカーをWebサーバーから取得します.
	 * @param params contentsパラメータ
	 * @param id idパラメータ
	 * @return HttpResult 実行結果
	 */
	public HttpResult download(String params, String id) {
		Logger.logDebug(TAG, "download()");

		if (params == null || id == null) {
			Logger.logError(TAG, "download parameter null");
			return new HttpResult(false, "B0009", null);
		}
		// params and id are put into the query unencoded; the caller must pass them already
		// URL-encoded.
		String url = "https://" + ApiConfig.getServerHost(context) + "/cshelf/mkrestore?cmd=restore&contents=" +
			params + "&id=" + id;
		HttpResult result = sendGetRequest(url);
		// Unlike backup and downloadAll, there is no extra attempt for retryable codes; only the
		// B2401 login-and-resend path applies.
		if (!result.isSuccess()) {
			if (result.getErrorCode() == "B2401") {
				result = login();
				if (result.isSuccess()) {
					result = sendGetRequest(url);
				}
			}
		}
		return result;
	}

	/** ブックマーク＆マーカーを一括でダウンロードします.
	 * @param params リクエストパラメータ
	 * @return HttpResult 実行結果
	 */
	public HttpResult downloadAll(String params) {
		Logger.logDebug(TAG, "downloadAll()");

		if (params == null) {
			Logger.logError(TAG, "backupAll parameter null");
			return new HttpResult(false, "B0009", null);
		}
		String url = "https://" + ApiConfig.getServerHost(context) + "/cshelf/mkrestoreall?cmd=restore&mode=force";
		// The params string is sent as the request body, not in the URL.
		HttpResult result = sendPostRequest(url, "application/octet-stream", params);

		if (!result.isSuccess()) {
			if (result.getErrorCode() == "B2401") {
				result = login();
				if (result.isSuccess()) {
					result = sendPostRequest(url, "application/octet-stream", params);
				}
			}
		}
		if (!result.isSuccess() && isRetryableError(result.getErrorCode())) {
			Logger.logDebug(TAG, "retry download");
			result = sendPostRequest(url, "application/octet-stream", params);
		}
		return result;
	}

	/** Webサーバーにログインします.
	 * @return HttpResult 実行結果
	 */
	public HttpResult login() {
		Logger.logDebug(TAG, "login()");
		String url = "https://" + ApiConfig.getServerHost(context) + "/cshelf/login";

		String userId = BsfwClient.readRecordText(this.context);		// ユーザID
		String password = BsfwClient.readSecondaryText(this.context);	// パスワード
		String p_id = BsfwClient.readPrimaryText(this.context);		// tid
		// If any of the three stored values is null, the method stops with B0009 before building a
		// request.
		if (userId == null || password == null || p_id == null) {
			Logger.logError(TAG, "login parameter null");
			return new HttpResult(false, "B0009", null);
		}

		// Values are form-encoded so characters like & or = in them stay within their field.
		String  params;
		try {
			params = "userid=" + URLEncoder.encode(userId, "UTF-8") + "&password=" +
				URLEncoder.encode(password, "UTF-8") + "&tid=" + URLEncoder.encode(p_id, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.logError(TAG, "UnsupportedEncodingException", e);
			return new HttpResult(false, "B1015", null);
		}
		// execute stores any Set-Cookie values from the login response in the shared
		// CookieManager, where later requests to this host can read them.
		HttpResult result = sendPostRequest(url, "application/x-www-form-urlencoded", params);

		if (!result.isSuccess()) {
			// B2498 comes only from a 403 whose body is 40303. In that case verifyAlternate is
			// called before the failed result is returned.
			if (result.getErrorCode() == "B2498") {
				Logger.logError(TAG, "delete tid");
				BsfwClient.verifyAlternate(this.context);
			}
		}
		return result;
	}
}
