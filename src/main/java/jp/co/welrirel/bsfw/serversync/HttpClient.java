/*
 * Sends HTTP and HTTPS GET and POST requests through the Apache HttpClient API and turns transport
 * errors and status codes into ServerResult values, with a resumable ranged download path on top.
 * A request is prepared by prepareGet, sendGet or sendPost and kept in the request field. execute
 * or executeRequest then builds a fresh client per call, attaches cookies from the platform
 * CookieManager, runs the request, and stores the response and status code in fields that the
 * header, length, date and body accessors read afterwards. For downloads the caller opens the body
 * with openStream and pulls chunks with readBytes; a read error closes the streams and re-requests
 * the remainder from the local file's current length, waiting on a ReceiverWaitLock between tries.
 * Timeouts and the user agent flag must be set before the call that builds the client, because
 * configureClient reads them at that moment.
 */
package jp.co.welrirel.bsfw.serversync;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import jp.co.welrirel.bsfw.serversync.apis.ResultCodes;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import app.log.Logger;
import sockets.SocketFactoryProvider;

/**
 * The Class HttpClient.
 *
 * HTTP/HTTPSのgetメソッドとpostメソッドを送信する。
 *
 *
 */
public class HttpClient {

    /**
     * Log tag passed to every ErrorLogger call in this class.
     */
    private final static String TAG = "SSConnectionManager";

    private final static String USER_AGENT_HEADER = "User-Agent";

    private final static String COOKIE_HEADER = "Cookie";

    private final static String CONTENT_TYPE_HEADER = "Content-Type";

    private final static String CONTENT_LENGTH_HEADER = "Content-Length";

    private final static String SET_COOKIE_HEADER = "Set-Cookie";

    private final static String DATE_HEADER = "Date";

    private final static int MAX_REDIRECTS = 10;

    /** The connect timeout. */
    private int connectTimeout = 10 * 1000;

    /**
     * Socket read timeout in milliseconds (120 s), copied into each client by configureClient;
     * changing it affects only clients built afterwards.
     */
    private int soTimeout = 120 * 1000;

    /**
     * Application context used to build the user agent string and to construct the LoginHandler
     * after a 401.
     */
    private Context context = null;

    /** The cookies enabled. */
    private boolean cookiesEnabled = true;

    /** The request. */
    private HttpRequestBase request;

    /** The user agent flag. */
    private boolean userAgentFlag = false;

    /** The status code. */
    private int statusCode;

    /** Waitロック. */
    private ReceiverWaitLock waitLock = null;

    /** バッファー化された入力ストリーム. */
    private BufferedInputStream bufferedInput = null;

    /** 入力ストリーム. */
    private InputStream inputStream;

    /** HTTPレスポンス. */
    HttpResponse response;

    /** 大量の資源をバッファリングして読み込む際のバッファーサイズ. */
    public final static int BUFFER_SIZE = 2048;

    /** 再接続を試を行う待ち時間 [msec] */
    public static final int RETRY_WAIT_TIMEOUT = 30000;

    /** 再接続を試みる回数 */
    public static final int MAX_RETRY_COUNT = 3;

    /** レスポンスが無かった場合エラー. */
    public final static int ERROR_NO_RESPONSE = -2;

    /** 返されたContent-Range ヘッダーが誤りだった場合のエラー.*/
    public final static int ERROR_INVALID_RANGE = -3;

    /** Range ヘッダーから取得できるContent-Range ヘッダーの名前. */
    public static final String CONTENT_RANGE_HEADER = "Content-Range";

    /**
     * Leaves userAgentFlag false for the user agent built in configureClient.
     */
    public HttpClient(Context context) {
        super();

        this.context = context;

    }

    /**
     * Same as the one-argument constructor, but userAgentFlag is handed to
     * ServerConfig.buildUserAgent each time a client is configured.
     */
    public HttpClient(Context context, boolean userAgentFlag) {
        super();

        this.context = context;
        this.userAgentFlag = userAgentFlag;

    }

    /**
     * サーバーレスポンスよりクッキーを保存する.
     */
    private void storeCookies() {

        // While setCookiesEnabled(false) is in effect, nothing from the response reaches the
        // cookie store.
        if ( cookiesEnabled == false) {

            return;
        }

        // Both are needed: the response supplies the Set-Cookie headers and the request supplies
        // the URL the cookies are filed under.
        if (response == null || request == null) {

            return;
        }

        Header[] cookieHeader = response.getHeaders(SET_COOKIE_HEADER);

        if (cookieHeader == null) {
            return;
        }

        // Each Set-Cookie header is stored by its own call under the request URI, so a response
        // with three such headers makes three setCookie calls against the same URL.
        for (int i = 0; i < cookieHeader.length; i++) {
            CookieManager.getInstance().setCookie(
                    request.getURI().toString(),
                    cookieHeader[i].getValue()
                );
        }
    }

    /**
     * HTTPクライアントをセットアップする.
     * @param client HTTPクライアント.
     */
    private void configureClient(DefaultHttpClient client) {

        // Parameters are written onto this client's own params, so they apply to every request
        // this client executes.
        final HttpParams params = client.getParams();

        HttpConnectionParams
        .setConnectionTimeout(params, connectTimeout);

        HttpConnectionParams.setSoTimeout(params, soTimeout);

        // Redirects are followed automatically, including ones that revisit an earlier URL, up to
        // MAX_REDIRECTS hops.
        params.setBooleanParameter(
                "http.protocol.handle-redirects",
                true
            );
        params.setBooleanParameter(
                "http.protocol.allow-circular-redirects",
                true
                );
        params.setIntParameter(
                "http.protocol.max-redirects",
                MAX_REDIRECTS
                );

        // The default User-Agent comes from ServerConfig using the stored context and flag;
        // setUserAgent can still place an explicit header on a single request.
        HttpProtocolParams.setUserAgent(
                params,
                ServerConfig.buildUserAgent(context, userAgentFlag)
            );
    }

    /**
     * 文字列からHTTP/POSTリクエストを構成する。
     * @param url URL文字列。
     * @param content リクエストに含める本文。
     * @param type 本文のContent-Type。
     * @return 成功時は0、失敗時はエラーコード。
     */
    private int buildPostRequest(String url,
                                    String content, String type) {

        // The URL is normalized before the null check, so an unsupported scheme or unparsable URL
        // also ends as 70032 here rather than 50011.
        url = normalize(url);

        if (url == null || content == null || type == null) {
            return 70032;
        }

        final HttpPost request;

        try {

            // HttpPost raises IllegalArgumentException for a string it cannot turn into a URI even
            // after normalization; that case returns 50011.
            request = new HttpPost(url);

        } catch( final IllegalArgumentException e) {

            ErrorLogger.logError(TAG, "IllegalArgumentException: Url = "
                            + url);
            return 50011;
        }

        // The body is encoded with the platform default charset, and the entity length is the
        // encoded byte count, not the character count: two Japanese characters give 6 bytes under
        // UTF-8, not 2.
        final ByteArrayInputStream byteInput =
            new ByteArrayInputStream(content.getBytes());

        InputStreamEntity entity = new InputStreamEntity(
                byteInput,
                content.getBytes().length
            );
        // Content-Type is set on the entity, so it travels with the body rather than through
        // setHeader.
        entity.setContentType(type);

        request.setEntity(entity);

        // The new request replaces any earlier one held by this instance; nothing is sent yet.
        this.request = request;

        return 0;
    }

    /**
     * Cookieの保存と送信を有効または無効にする。
     * @param enabled 有効にする場合はtrue。
     * @return 常にtrue。
     */
    public boolean setCookiesEnabled(boolean enabled) {
        cookiesEnabled = enabled;
        return true;
    }


    /**
     * 既存のファイルのサイズを開始位置として、サーバーから続きを再読み込みする。
     * @param buff 読み込んだデータの格納先。
     * @param len 読み込むサイズ（バイト長）。
     * @param readfile 既存のファイルのパス。
     * @return 実際に読み込めたサイズ。
     * @throws ServerException ファイルがない場合、または再読み込みに失敗した場合。
     */
    private int readFileFallback(byte[] buff, int len, String readfile)
            throws ServerException {
        // The partial local file decides where the download resumes; without it there is no offset
        // to continue from, so 220/20008 is thrown before any network call.
        File file = new File(readfile);
        if (!file.exists()) {
            throw new ServerException(new ServerResult(
                    220,
                    20008
                ));
        }
        // 再接続を複数回試みる。
        return executeWithRetry(buff, len, file.length());
    }

    /**
     * 保存済みのCookieがあればRequestにセットする.
     */
    private void attachCookies() {

        // With cookies disabled nothing is added or removed, so a Cookie header set earlier on the
        // same request object stays as it is.
        if (cookiesEnabled == false) {
            return;
        }

        if (request == null) {
            return;
        }

        // Expired entries are purged first so the lookup below returns only cookies still valid.
        CookieManager.getInstance().removeExpiredCookie();

        // getCookie gives null when no cookie matches the URL; the value is looked up again on the
        // next line rather than kept.
        if (CookieManager.getInstance().getCookie(
                request.getURI().toString()
        ) != null) {

            request.setHeader(
                    COOKIE_HEADER,
                    CookieManager.getInstance().getCookie(
                            request.getURI().toString()
                        )
                    );

        } else {
            // executeWithRetry re-executes the same request object, so a Cookie header from an
            // earlier attempt has to be cleared when the store no longer holds one.
            request.removeHeaders(COOKIE_HEADER);
        }
    }


    /**
     * ダウンロードレスポンスヘッダーを判定、解析し結果を返す。
     * @param requestLength リクエストしたファイルサイズ（バイト長）。
     * @param buff 受信データを格納するバッファ。
     * @param len 受信データを格納するバッファのサイズ。
     * @return 受信データ
     * @throws ServerException
     */
    private int handleResponse(final long requestLength,
            byte[] buff, int len) throws ServerException {

        ServerResult rtnResult = null;

        // The status is saved in the field before any check, so getStatusCode still reports it
        // after this method throws.
        statusCode = response.getStatusLine().getStatusCode();

        // Only the ranged re-request from executeWithRetry reaches here, so only 206 Partial
        // Content lets processing continue; a 200 means the server sent the whole resource instead
        // of the requested tail and is raised as 250/50022.
        if (statusCode == HttpsURLConnection.HTTP_OK) {
            ErrorLogger.logDebug(TAG, "fail to connection: Status Code:"
                        + response.getStatusLine().getStatusCode());
            rtnResult = new ServerResult(
                    250,
                    50022
                );

            throw new ServerException(rtnResult);
        } else if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
            // A 401 is additionally appended to the log file before being raised as 250/50023.
            Logger.appendToLogFile(
                    "SCConnectionManager.java:checkResponse:server error = "
                            + response.getStatusLine().getStatusCode());

            ErrorLogger.logDebug(TAG, "fail to connection: Status Code:"
                    + response.getStatusLine().getStatusCode());
            rtnResult = new ServerResult(
                    250,
                    50023
                );

            throw new ServerException(rtnResult);
        } else if (statusCode == HttpsURLConnection.HTTP_PARTIAL) {
            // 正常時。
            // ここでステータスのチェックは終了
        } else if (statusCode == HttpsURLConnection.HTTP_PRECON_FAILED) {
            // 412 Precondition Failed maps to its own 260/60001 result.
            ErrorLogger.logDebug(TAG, "fail to connection: Status Code:"
                    + response.getStatusLine().getStatusCode());

            rtnResult = new ServerResult(
                    260,
                    60001
                );

            throw new ServerException(rtnResult);

        } else if (statusCode == 416) {
            // 416 Range Not Satisfiable, for example when the resume offset is at or past the end
            // of the remote resource, maps to 250/50021.
            ErrorLogger.logDebug(TAG, "fail to connection: Status Code:"
                    + response.getStatusLine().getStatusCode());

            rtnResult = new ServerResult(
                            250,
                            50021
                    );

            throw new ServerException(rtnResult);

        } else {
            // Any other status is raised with a code from ResultCodes.offsetCode and the raw
            // status kept as the third value.
            ErrorLogger.logDebug(TAG, "fail to connection: Status Code:"
                    + response.getStatusLine().getStatusCode());

            rtnResult = new ServerResult(
                    250,
                    ResultCodes.offsetCode(statusCode),
                    statusCode
                    );
            throw new ServerException(rtnResult);
        }

        // Cookies are stored only after the status was accepted, so a rejected response never
        // updates the cookie store.
        storeCookies();

        // Range mode tries Content-Length first and falls back to the Content-Range span; a
        // negative result (-2 or -3) means neither gave a usable length.
        final long responseLength = contentLength(true);

        if (responseLength < 0) {
            ErrorLogger.logDebug(TAG,
            "fail to get Content-Range and Content-Length Header");

            rtnResult = new ServerResult(
                    250,
                    50019
                );

            throw new ServerException(rtnResult);
        }

        // Both sizes are only logged; requestLength takes part in no check here.
        ErrorLogger.logError(
                TAG,
                "Local file size is " + requestLength + " bytes.");
        ErrorLogger.logError(
                TAG,
                "Remote file size is " + responseLength + " bytes.");

        // The first chunk of the new body goes straight into the caller's buffer, so the return is
        // a byte count from BufferedInputStream.read, or -1 at the end of the body.
        int ret = readBody(buff, len);

        return ret;
    }

    /**
     * 通信エラーの例外をServerResultに変換するための共通メソッド.
     * @param e ネットワークエラーが発生した際の例外
     * @return 例外の種類に対応するServerResult
     */
    private ServerResult toServerResult(IOException e) {

        // Matching uses toString, which holds the exception's class name followed by its message,
        // so message text containing one of these names can also pick a branch.
        final String errName = e.toString();
        ServerResult rtnResult = null;

        e.printStackTrace();

        // Branches are tried in order and the first substring hit wins; SSLProtocolException also
        // contains "ProtocolException", so it must stay above that check to get 240/40005.
        if (errName.contains("SSLException")) {

            rtnResult = new ServerResult(
                    240,
                    40001
                );

        } else if (errName.contains("SSLHandshakeException")) {

            rtnResult = new ServerResult(
                    240,
                    40002
                );

        } else if (errName.contains("SSLKeyException")) {

            rtnResult = new ServerResult(
                    240,
                    40003
                );

        } else if (errName.contains("SSLPeerUnverifiedException")) {

            rtnResult = new ServerResult(
                    240,
                    40004
                );

        } else if (errName.contains("SSLProtocolException")) {

            rtnResult = new ServerResult(
                    240,
                    40005
                );

        } else if (errName.contains("BindException")) {

            rtnResult = new ServerResult(
                    230,
                    30002
                );

        } else if (errName.contains("ConnectException")) {

            rtnResult = new ServerResult(
                    230,
                    30003
                );

        }  else if (errName.contains("NoRouteToHostException")) {

            rtnResult = new ServerResult(
                    230,
                    30004
                );

        }  else if (errName.contains("PortUnreachableException")) {

            rtnResult = new ServerResult(
                    230,
                    30005
                );

        }  else if (errName.contains("ProtocolException")) {

            rtnResult = new ServerResult(
                    230,
                    30006
                );

        }  else if (errName.contains("SocketException")) {

            rtnResult = new ServerResult(
                    230,
                    30007
                );

        }  else if (errName.contains("UnknownServiceException")) {

            rtnResult = new ServerResult(
                    230,
                    30008
                );

        }  else if (errName.contains("MalformedURLException")) {

            rtnResult = new ServerResult(
                    270,
                    70029
                );

        } else if (errName.contains("URISyntaxException")) {

            rtnResult = new ServerResult(
                    270,
                    70030
                );

        } else if (errName.contains("HttpRetryException")) {

            rtnResult = new ServerResult(
                    270,
                    70026
                );

        }  else if (errName.contains("UnknownHostException")) {

            rtnResult = new ServerResult(
                    230,
                    30011
                );

        } else if (errName.contains("SocketTimeoutException")) {

            rtnResult = new ServerResult(
                    230,
                    30012
                );

        } else  {

            // Anything unmatched, including a plain IOException, becomes 230/30017.
            rtnResult = new ServerResult(
                    230,
                    30017
                );
        }

        return rtnResult;
    }

        /**
         * Returns null for a null URL, for a scheme other than http or https, or when
         * UrlNormalizer rejects the string; callers treat null as an invalid URL.
         */
        private String normalize(String hostUrl) {
            if (hostUrl == null) {
                return null;
            }

            if (false == URLUtil.isHttpUrl(hostUrl)
                    && false == URLUtil.isHttpsUrl(hostUrl)) {
                ErrorLogger.logVerbose(TAG,
                        "false == URLUtil.isHttpUrl(url) " +
                        "&& false == URLUtil.isHttpsUrl(url)");
                return null;
            }

            try {
                hostUrl = UrlNormalizer.normalizeUrl(hostUrl);
            } catch (URISyntaxException e) {
                ErrorLogger.logVerbose(TAG, "URISyntaxException");
                e.printStackTrace();
                return null;
            }
            return hostUrl;
        }

    /**
     * Returns the byte count of a Content-Range span, or -1 when the value is not in the "bytes
     * first-last/total" form.
     */
    private long parseContentRange(String cntRange) {
            // Inside the character class " -/" is a range from space to slash, so the scanner
            // splits on space, hyphen, slash and the punctuation between them; "bytes
            // 100-199/1000" yields the tokens bytes, 100, 199 and 1000.
            Scanner scanner = (new Scanner(cntRange))
                    .useDelimiter("[ -/]");
            // The unit must be "bytes", in any letter case.
            if (!scanner.hasNext() || !scanner.next().equalsIgnoreCase("bytes")) {
                return -1L;
            }
            if (!scanner.hasNextLong()) {
                return -1L;
            }
            long begin = scanner.nextLong();
            if (!scanner.hasNextLong()) {
                return -1L;
            }

            long end = scanner.nextLong();
            if (!scanner.hasNextLong()) {
                return -1;
            }

            ErrorLogger.logInfo(TAG,
                            "Content-Range: " + "bytes " + begin + "-" + end + "/"
                                    + scanner.nextLong());
            // The span is inclusive: "bytes 100-199/1000" gives 199 - 100 + 1 = 100.
            return end - begin + 1;
    }

    /**
     * Length lookup for range mode: Content-Length when the entity reports one, otherwise the
     * Content-Range span, with -2 for no response or entity and -3 for a missing or unparsable
     * range.
     */
    private long resolveContentLength() {
            HttpEntity entity;
            long cntLen;
            Header contentRangeObj;

            if (response == null) {
                ErrorLogger.logDebug(TAG, "response == null.");
                return ERROR_NO_RESPONSE; // -2
            }

            entity = response.getEntity();

            if (entity == null) {
                ErrorLogger.logError(TAG, "entity == null");
                return ERROR_NO_RESPONSE; // -2
            }
            cntLen = entity.getContentLength();

            // Zero counts as a valid length; only a negative value, which the entity reports when
            // the length is unknown, falls through to Content-Range.
            if (0 <= cntLen) {
                return cntLen;
            }

            // Only the first Content-Range header is consulted.
            contentRangeObj = response.getFirstHeader(CONTENT_RANGE_HEADER);

            if (null == contentRangeObj) {
                ErrorLogger.logError(TAG, "cannnot find Content-Range");
                return ERROR_INVALID_RANGE; // -3
            }

            final String cntRange = contentRangeObj.getValue();

            if (null == cntRange) {
                ErrorLogger.logDebug(TAG, "cannnot find Content-Range value");
                return ERROR_INVALID_RANGE; // -3
            }

            cntLen = parseContentRange(cntRange);

            if (cntLen < 0) {
                ErrorLogger.logDebug(TAG, "invlid Content-Range Header:" + cntRange);
                return ERROR_INVALID_RANGE; // -3
            }
            return cntLen;
    }

    //HTTP Client
    private DefaultHttpClient createClient() {
            // Each call builds a new registry, connection manager and client, so no connections
            // are shared between calls.
            final SchemeRegistry mySchemeRegistry = new SchemeRegistry();

            // プロトコルのデフォルト値を準備する.
            mySchemeRegistry.register(
                new Scheme("http", SocketFactoryProvider.getSocketFactory(), 80));
            // HTTPS uses HttpClient's default SSLSocketFactory on port 443, while plain HTTP uses
            // the factory from SocketFactoryProvider on port 80.
            mySchemeRegistry.register(new Scheme(
                    "https",
                    SSLSocketFactory.getSocketFactory(),
                    443));

            HttpParams defaultHttpParameter = new BasicHttpParams();

            // Linger 0 drops the socket at once on close, stale checking tests a pooled connection
            // before reuse, and TCP_NODELAY sends small writes without waiting.
            HttpConnectionParams.setLinger(defaultHttpParameter, 0);
            HttpConnectionParams.setStaleCheckingEnabled(defaultHttpParameter, true);
            HttpConnectionParams.setTcpNoDelay(defaultHttpParameter, true);

          DefaultHttpClient httpClient = new DefaultHttpClient(
                  new ThreadSafeClientConnManager(
                          defaultHttpParameter, mySchemeRegistry),
                  defaultHttpParameter);

          // Timeouts, redirect rules and the user agent are applied last, using the field values
          // current at this call.
          configureClient(httpClient);
          return httpClient;
    }

    /**
     * Re-requests the body from byte requestLength onward in up to MAX_RETRY_COUNT attempts and
     * hands a successful response to handleResponse; every failure ends as a ServerException.
     */
    private int executeWithRetry(byte[] buff, int len, long requestLength)
                                                        throws ServerException {

            // Each attempt waits first: with 3 attempts and 30000 ms each, a run with no success
            // spends up to 90 s waiting, plus the time of every request.
            int retry = 0;

            ServerResult rtnResult = null;
            // Set false by a failed attempt and true by a successful one, so after the loop it
            // reflects the last attempt.
            boolean isExecuted = true;
            // One client serves every attempt of this loop.
            DefaultHttpClient httpClient = createClient();

            // 接続に失敗した場合再接続の試みを設定回数だけ行う。
            while (retry < MAX_RETRY_COUNT) {
                final int result;


                ErrorLogger.logError(
                        TAG,
                        "retry:wait " + (RETRY_WAIT_TIMEOUT / 1000) + " sec"
                    );

                // タイムアウトかWAKEUPをまつ。
                result = waitLock.waitForTimeout(RETRY_WAIT_TIMEOUT);
                // WAKEUPの場合は中断
                if (result == 0) {
                    ErrorLogger.logError(
                            TAG,
                            "canceled"
                        );

                    rtnResult = new ServerResult(
                            280,
                            80001
                        );

                    throw new ServerException(rtnResult);
                }

                // 実際の接続・リクエスト処理を行う。
                try {
                    ErrorLogger.logError(TAG, "retry connection...");

                    // The Range header gets an open end: a local file of 5000 bytes gives
                    // "bytes=5000-", asking for everything from the 5001st byte on.
                    setRangeHeader(requestLength, null);
                    // Cookies are attached on every attempt, after the Range header, so cookies
                    // stored between attempts are sent.
                    attachCookies();
                    // The response field changes only when execute returns; a failed attempt
                    // leaves the previous response in place.
                    response = httpClient.execute(request);
                    isExecuted = true;
                    // 接続成功。
                    break;
                } catch (final ClientProtocolException e) {

                    e.printStackTrace();
                    rtnResult = new ServerResult(
                            230,
                            50015
                        );
                    isExecuted = false;
                } catch (final IOException e) {

                    // When the IOException's cause is a certificate, cert path, cert store or CRL
                    // exception the result is 240/40007; other IOExceptions go through the
                    // name-based mapping of toServerResult.
                    final Throwable cause = e.getCause();
                    if (cause instanceof CertificateException
                        || cause instanceof CertPathBuilderException
                        || cause instanceof CertPathValidatorException
                        || cause instanceof CertStoreException
                        || cause instanceof CRLException) {

                        rtnResult = new ServerResult(
                                240,
                                40007
                            );

                    } else {

                        e.printStackTrace();
                        rtnResult = toServerResult(e);
                    }
                    isExecuted = false;
                }
                retry++;
            }

            // 接続に(設定回数)連続で失敗した場合の処理
            if (response == null || (!isExecuted && rtnResult == null)) {
                // With no response held at all, 270/70027 is thrown in place of the last attempt's
                // error.
                throw new ServerException(
                               new ServerResult(
                                       270,
                                       70027
                                   ));
            }
            // A response exists but the last attempt failed, so the error mapped for that attempt
            // is thrown.
            if (!isExecuted) {

                throw new ServerException(rtnResult);
            }
            // On success the new response goes through the status check and its first chunk is
            // read into buff.
            return handleResponse(requestLength, buff, len);
    }

    /**
     * 本文を読み込むための処理を行う。
     * @return 読み込めたバイト数、もしくはエラー。
     * @throws ServerException
     */
    private int readBody(byte[] buff, int len) throws ServerException {

       // openStream replaces the stream fields with the new response body, so later readBytes
       // calls continue from this body.
       if (!openStream()) {
            throw new ServerException(
                        new ServerResult(
                                130,
                                30013
                            ));
        }

        try {
            // Reads at most len bytes into buff from offset 0; the count may be smaller than len,
            // and -1 marks the end of the body.
            return bufferedInput.read(buff, 0, len);

        } catch (final IOException e) {

            e.printStackTrace();

            throw new ServerException(
                       new ServerResult(
                               250,
                               30014
                           ));
        }
    }

    /**
     * HTTPClientの接続タイムアウトを指定する.
     *
     * @param timeout タイムアウト.
     * @return Success or not.
     */
    public boolean setConnectTimeout(int timeout) {
        // Milliseconds; takes effect on the next client built, not on one already running.
        connectTimeout = timeout;
        return true;
    }

    /**
     * GETリクエストオブジェクトを作成する。
     * @param url リクエストするURL文字列。
     * @return 成功時は0、失敗時はエラーコード。
     */
    public int prepareGet(String url) {

        final HttpGet request;

        // A null URL returns 70032, while a URL rejected by normalize or by HttpGet returns 50011.
        if (url == null) {
            return 70032;
        }

        url = normalize(url);

        if (url == null) {
        return 50011;
        }

        try {
            request = new HttpGet(url);
        } catch (final IllegalArgumentException e) {
            ErrorLogger.logDebug(TAG, "IllegalArgumentException: Url = " + url);
        return 50011;
        }

        // Only stores the request; execute sends it. setRangeHeader and setUserAgent act on this
        // stored object, so they belong between this call and execute.
        this.request = request;
        return 0;
    }

    /**
     * HTTPのリクエストヘッダーに<br>
     * [Range: bytes=(start)-(end)]のリクエストヘッダーを追加する。
     * @param start 開始（0から数え始めた場合の値）。
     * @param end 終了（0から数え始めた場合の値）。
     * ただし、HTTPリクエストヘッダーを<br>
     * [Range: bytes=(start)-] （特に終端のみが決まっていないもの）
     * にしたい場合には、この値をnullにすればよい。
     */
    public void setRangeHeader(Long start, Long end) {
        // An earlier Range header is removed so exactly one is sent.
        if (request.containsHeader("Range")) {
            request.removeHeaders("Range");
        }

         String headerValue;
         String endString;

         // start=0 with end=499 gives "bytes=0-499" (500 bytes); start=500 with end null gives
         // "bytes=500-".
         if (end == null) {
             endString = "";
         } else {
             endString = end.toString();
         }

         headerValue = "bytes=" + start + "-" + endString;

         request.setHeader("Range", headerValue);
    }

    /**
     * HTTPClientソケットのタイムアウトを指定する.
     *
     * @param timeout タイムアウト.
     * @return Success or not.
     */
    public boolean setSoTimeout(int timeout) {
        // Socket read timeout in milliseconds for clients built after this call.
        soTimeout = timeout;
        return true;
    }


    /**
     * UserAgentの値を追加する。
     * @param userAgentValue リクエストヘッダーに入れるUserAgentの値。
     */
    public void setUserAgent(String userAgentValue) {
        // Sets the header on the currently stored request only, so it needs a prepared request and
        // is lost once a new request replaces it.
        ErrorLogger.logInfo(TAG, "UA = " + userAgentValue);
        request.setHeader(USER_AGENT_HEADER, userAgentValue);
    }

    /**
     * 現在のHTTPリクエストをWaitLock経由のタイムアウト待ちを含めて中断する。
     */
    public void cancel() {
        ErrorLogger.logInfo(TAG, "cancel");

        if (request == null) {
            ErrorLogger.logVerbose(TAG, "can't cancel. mRequest is null");
            return;
        }

        // abort ends the request's connection; cancelAllWaits is then called on the retry wait
        // lock when one exists.
        request.abort();
        // The lock exists only after a read error in readBytes has created it.
        if (waitLock != null) {
            waitLock.cancelAllWaits();
        }
        ErrorLogger.logInfo(TAG, "abort status = " + request.isAborted());

        // With the request cleared, readBytes skips the resume path and returns -1 after its next
        // read error, and a new request must be prepared before the next send.
        request = null;

    }

    /**
     * 用意したgetリクエストを送信する。
     *
     * @return 送信結果。エラーが発生した場合はエラーコードに対応する。
     *
     */
    public ServerResult execute() {

        // The local variable shadows the field; on success both hold the same response.
        HttpResponse response;
        Header checkHeader;
        final int allowRespCode;

        // Cookieにセッション情報が残っていたら、リクエストに載せる。
        attachCookies();

        // Built per call, picking up the timeouts and user agent as they are now.
        DefaultHttpClient httpClient = createClient();

        try {
            this.response = httpClient.execute(request);
            response = this.response;
        } catch (final ClientProtocolException e) {

            ErrorLogger.logDebug(TAG, "ClientProtocolException");
            e.printStackTrace();

            return new ServerResult(
                    250,
                    50015
                );
        } catch (final IOException e) {
            ErrorLogger.logDebug(TAG, "IOException");

            final Throwable cause = e.getCause();
            if (cause instanceof CertificateException
                || cause instanceof CertPathBuilderException
                || cause instanceof CertPathValidatorException
                || cause instanceof CertStoreException
                || cause instanceof CRLException) {

                return new ServerResult(
                                240,
                                40007
                        );

            } else {

                e.printStackTrace();

                return toServerResult(e);
            }

        } catch (final IllegalArgumentException e) {
            ErrorLogger.logError(
                    TAG,
                    "IllegalArgumentException: Url = " + request.getURI().toString());

            return  new ServerResult(
                        250,
                        50011
                    );
        }

        statusCode = response.getStatusLine().getStatusCode();
        // Whether the sent request carries a Range header decides which statuses count as success.
        checkHeader = request.getLastHeader("Range");

        // Rangeヘッダーあり
        if (checkHeader != null) {
            // With a Range header both 206 and 200 are accepted, since a server may answer a range
            // request with the whole resource.
            allowRespCode = HttpsURLConnection.HTTP_PARTIAL;

            if ((statusCode == allowRespCode) ||
                    (statusCode == HttpsURLConnection.HTTP_OK)) {

                storeCookies();
                return new ServerResult(0);
            } else {

                ErrorLogger.logError(TAG, "sendGetRequest: responseCode = "
                        + statusCode);

                return new ServerResult(
                        250,
                        ResultCodes.offsetCode(statusCode),
                        statusCode
                        );
            }
        } else if (statusCode == HttpsURLConnection.HTTP_OK) {
            // Without a Range header only 200 succeeds; cookies are stored on the success paths
            // only.
            storeCookies();
            return new ServerResult(0);
        } else if (statusCode == HttpsURLConnection.HTTP_PARTIAL) {

            // A 206 to a request without Range is reported as 250/50020 with the status kept.
            ErrorLogger.logError(TAG, "sendGetRequest: responseCode = "
                    + statusCode + " and Range Header is null.");

            return new ServerResult(
                        250,
                        50020,
                        statusCode
                    );
        }

        // Everything else, including 5xx and any 3xx left after redirect handling, goes through
        // ResultCodes.offsetCode under 250.
        ErrorLogger.logError(
                TAG, "sendGetRequest: responseCode = "
                + statusCode);

        return new ServerResult(
                250,
                ResultCodes.offsetCode(statusCode),
                statusCode
                );
    }

    /**
     * バッファー化されたストリームとそうでないもの、両方を閉じる
     * @return ストリームが閉じれたらtrue閉じれなかったらfalse.
     */
    public boolean closeStreams() {
        boolean inputClosed = false;
        boolean bufferedClosed = false;

        // The fields are cleared before closing, so even if a close throws, a later readBytes
        // finds no stream and fails with 70027 rather than reuse a broken one.
        BufferedInputStream tmpBufferedInput = bufferedInput;
        InputStream tmpInputStream = inputStream;
        bufferedInput = null;
        inputStream = null;

        // The raw stream is closed first, then its buffered wrapper; a stream that was never
        // opened counts as closed.
        if (tmpInputStream != null) {
            try {
                tmpInputStream.close();
                inputClosed = true;
            } catch (final IOException e) {
            }
        } else {
            inputClosed = true;
        }

        if (tmpBufferedInput != null) {
            try {
                tmpBufferedInput.close();
                bufferedClosed = true;
            } catch (final IOException e) {
                bufferedClosed = false;
            }
        } else {
            bufferedClosed = true;
        }

        // True only if every stream that was open closed without an IOException; with nothing open
        // the result is true.
        return (inputClosed && bufferedClosed);
    }

    /**
     * HTTP本文取得のためのInputStreamのオープンと、BufferedInputStreamへのラッピング。
     * @return 処理の成功、失敗
     */
    public boolean openStream() {

        // A response must already be held, because its entity is fetched directly.
        try {

            inputStream = response.getEntity().getContent();

            // readBody and readBytes read from this buffered wrapper; inputStream is kept so
            // closeStreams can close both.
            bufferedInput = new BufferedInputStream(inputStream);

        } catch (final IllegalStateException e) {
            e.printStackTrace();
            return false;
        } catch (final IOException e) {
            e.printStackTrace();
            return false;
        }

        // An entity that yields no content stream counts as failure.
        if (inputStream == null) {
            return false;
        }
        return true;
    }

    /**
     * HTTPレスポンスから、本文を取り出す。
     * @return 本文のストリーム。
     * @throws IOException
     */
    public InputStream getBodyStream() throws IOException {

        // Hands back the raw entity stream, unbuffered and without touching the inputStream and
        // bufferedInput fields, so closing it is up to the caller; null when there is no response
        // or getContent fails.
        HttpEntity resEntity;
        InputStream inputStream;
        inputStream = null;

        if (response == null) {
            ErrorLogger.logDebug(TAG, "response == null.");
            return inputStream;
        }

        resEntity = response.getEntity();

        try {

            inputStream = resEntity.getContent();

        } catch (final IllegalStateException e) {

            ErrorLogger.logDebug(TAG,
                    "IllegalStateException: getBody");
            e.printStackTrace();
            return null;

        } catch (final IOException e) {

            ErrorLogger.logDebug(TAG, "IOException: getBody");
            e.printStackTrace();
            return null;
        }

        return inputStream;
    }

    /**
     * HTTPレスポンスからContent-Lengthを取り出す
     * @return コンテントの長さ。
     * 取得できなかった場合は-1を返す。
     */
    public long getContentLength() {

        HttpEntity entity;
        long cntLen;

        if (response == null) {
            ErrorLogger.logDebug(TAG, "response == null.");
            return -1;
        }

        entity = response.getEntity();


        if (entity == null) {
            ErrorLogger.logError(TAG, "entity == null");
            return -1;
        }

        // Content-Length only, with no Content-Range fallback; a negative value from the entity is
        // folded into -1, the same value as no response.
        cntLen = entity.getContentLength();

        if (cntLen < 0) {
            cntLen = -1;
        }

        return cntLen;
    }

    /**
     * false gives the plain Content-Length lookup (-1 on failure); true adds the Content-Range
     * fallback with the distinct -2 and -3 codes.
     */
    public long contentLength(boolean inRangeMode) {
        if (!inRangeMode) {
            return getContentLength();
        }

        return resolveContentLength();
    }

    /**
     * HTTPレスポンスからContent-Typeを取り出す
     * @return Content Typeヘッダーの値。
     * nullだった場合は異常なレスポンスが返って来たことを意味する。
     */
    public String getContentType() {
        if (response == null) {
            ErrorLogger.logDebug(TAG, "response == null.");
            return null;
        }

        Header[] contentTypeHeader = response.getHeaders(
            CONTENT_TYPE_HEADER
        );

        // Exactly one Content-Type header is required; zero or several give null. The value is
        // lowercased and its spaces removed, so "Text/HTML; charset=UTF-8" becomes
        // "text/html;charset=utf-8".
        if (contentTypeHeader.length == 1) {
            return contentTypeHeader[0].getValue().toLowerCase()
                    .replaceAll(" ", "");
        } else {
            ErrorLogger.logError(TAG, "contentTypeHeader != 1");
            return null;
        }
    }

    /**
     * HTTPレスポンスからDate情報を取り出す
     * @return Dateのlong型表現。
     * エラーの場合は-1が返る。
     */
    public long getDateMillis() {
        if (response == null) {
            ErrorLogger.logDebug(TAG, "response == null.");
            return -1;
        }

        Header[] dateHeader = response.getHeaders(
                DATE_HEADER
            );

        // Exactly one Date header is required; a missing or repeated header returns -1.
        if (dateHeader.length != 1) {
            ErrorLogger.logDebug(TAG, "getDate != 1");
            return -1;
        }

        String strDate = dateHeader[0].getValue();
        if (strDate == null) {
            ErrorLogger.logError(TAG, "strDate == null");
            return -1;
        }
        ErrorLogger.logInfo(TAG, "strDate=" + strDate);

        Date date = null;
        // The patterns cover the asctime form, the dashed form with a two-digit year, and the
        // comma form with a four-digit year; DateUtils.parseDate tries them in that order.
        String[] WEEK_DATE_FORMATS = {
                "EEE MMM d HH:mm:ss yyyy",
                "EEEE, dd-MMM-yy HH:mm:ss zzz",
                "EEE, dd MMM yyyy HH:mm:ss zzz"
        };
        try {
            date = DateUtils.parseDate(
                    strDate, WEEK_DATE_FORMATS
                );
        } catch (DateParseException e) {
            ErrorLogger.logDebug(TAG, "DateParseException: strDate = "
                    + strDate);
            return -1;
        }

        if (date == null) {
            ErrorLogger.logDebug(TAG,
                    "Error: Date format is wrong. strDate = " + strDate);
            return -1;
        }

        // Milliseconds since the epoch, as given by Date.getTime.
        long longDate = date.getTime();

        ErrorLogger.logInfo(TAG, "longDate=" + longDate);

        return longDate;
    }

    /**
     * HTTPレスポンスから本文を取り出す
     * @return 読み込み用入力ストリーム。
     * @throws IOException
     */
    public InputStream openBody() throws IOException {
        // Delegates to getBodyStream, so the same null results apply.
        InputStream inResult = null;

        inResult = getBodyStream();

        return inResult;
    }

    /**
     * HTTPレスポンスからステータスコードを取り出す
     * @return ステータスコード。
     */
    public int getStatusCode() {
        // Last status stored by execute, executeRequest or handleResponse; sendGet and sendPost
        // reset it to 0 first, so it stays 0 when they fail before sending.
        return statusCode;

    }

    /**
     * Reads the next chunk of the opened body; readfile must hold every byte written so far,
     * because after a read error its length becomes the start of the next Range request.
     */
    public int readBytes(byte[] buff, int len, String readfile) throws ServerException {

        // openStream, directly or through a resumed read, must have run first; with no buffered
        // stream 270/70027 is thrown.
        if (bufferedInput == null) {
            throw new ServerException(
                    new ServerResult(
                            270,
                            70027
                            ));
        }

        final int result;

        try {
            result = bufferedInput.read(buff, 0, len);

        } catch (IOException e) {
            // 通信不良による切断

            closeStreams();

            // getMessage can be null, hence the fallback text for the log.
            String errMessage = e.getMessage();

            if (errMessage == null) {
                errMessage = "fail to read";
            }

            ErrorLogger.logError(
                    TAG,
                    errMessage
                );

            e.printStackTrace();

            // A new lock is created for each failure, so executeWithRetry's wait and cancel's
            // cancelAllWaits both use the lock of the current retry run.
            waitLock = new ReceiverWaitLock();

            // キャンセルされていなければ、リトライの処理を行う。
            if (request != null && !request.isAborted()) {
                // 再接続を複数回試みる。
                return readFileFallback(buff, len, readfile);
            }
            // read also returns -1 at the end of the body, so a caller sees a cancelled request
            // after a read error the same way as the end of the data.
            return -1;
        }
        return result;
    }

    /**
    * URLに対してGETリクエストを送出し、サーバからの応答を受け取る。
    * @param url リクエストするURL文字列
    * @return 結果（成功、エラーコードとサブステータスコード、もしくはサブエラー命令コード
    */
    public ServerResult sendGet(String url) {

        final HttpGet request;

        ErrorLogger.logInfo(TAG, "sendGetRequest: url = " + url);

        // Reset first so a failure before sending leaves 0, which keeps sendGetWithLogin from
        // acting on a 401 left by an earlier call.
        statusCode = 0;

        if (url == null) {
            return new ServerResult(
                    270,
                    70032
                );
        }

        // Same checks as normalize, but each failure gets its own ServerResult: 270/70032 for
        // null, 250/50011 for a bad scheme or syntax.
        if (false == URLUtil.isHttpUrl(url)
                && false == URLUtil.isHttpsUrl(url)) {
            ErrorLogger.logVerbose(TAG,
                    "false == URLUtil.isHttpUrl(url) "
                    + "&& false == URLUtil.isHttpsUrl(url)");
            return new ServerResult(
                    250,
                    50011
                    );
        }

        try {
            url = UrlNormalizer.normalizeUrl(url);
        } catch (URISyntaxException e) {
            ErrorLogger.logVerbose(TAG, "URISyntaxException");
            e.printStackTrace();
            return new ServerResult(
                    250,
                    50011
                    );
        }

        try {
            request = new HttpGet(url);
        } catch (final IllegalArgumentException e) {
            ErrorLogger.logError(TAG, "IllegalArgumentException: Url = " + url);
            return new ServerResult(
                    250,
                    50011
                    );
        }
        // executeRequest stores this request in the field, which sendGetWithLogin re-sends after
        // logging in.
        return executeRequest(request);
    }

    /**
     * GETリクエストを送信し、401エラーが発生したらログインしてから再送信する。
     * @param url リクエストするURL文字列。
     * @param IsNetworkError trueの場合はloginAndNotify、falseの場合はloginでログインする。
     * @return リクエストまたはログインの結果
     */
    public ServerResult sendGetWithLogin(String url, boolean IsNetworkError) {
        ServerResult rtnResult = null;

        rtnResult = sendGet(url);

        // The decision reads the statusCode field set by executeRequest; a request that never got
        // a response leaves it at 0 and skips login.
        if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
            final LoginHandler authenticator =
                    new LoginHandler(
                        context
                    );


            if (IsNetworkError) {
                rtnResult = authenticator.loginAndNotify();
            } else {
                rtnResult = authenticator.login();
            }

            // After a successful login the stored request object is executed again, and
            // attachCookies reads the cookie store anew; after a failed login the login's own
            // result is returned.
            if (rtnResult.status == 0) {
                 rtnResult = executeRequest(request);
            } else {
                // 認証失敗エラー保持
                ErrorLogger.logError(TAG, "Login Error.");
            }
        }
        return rtnResult;
    }

     /**
     * URLに対してPOSTリクエストを送出し、サーバからの応答を受け取る。<br>
     * リクエストヘッダーとして、Content-Typeのみを設定する。
     * 
     * @param url リクエストするURL文字列。
     * @param contentType リクエストヘッダーのContent-Typeの値。
     * @param requestEntity リクエストに含める本文のストリーム。
     * @param contentLength リクエストに含める本文のバイト長。
     * @return 結果（成功、エラーコードとサブステータスコード、もしくはサブエラー命令コード
     */
    public ServerResult sendPost(String url,
                                    String contentType, 
                                    InputStream requestEntity,
                                    int contentLength) {

        ErrorLogger.logInfo(TAG, "sendPostRequest: url = " + url);

        final HttpPost request;

        // Reset for the same reason as in sendGet.
        statusCode = 0;

        // A zero length is rejected, but a negative one is passed on to InputStreamEntity.
        if (url == null || contentType == null
                || requestEntity == null || contentLength == 0) {
            return new ServerResult(
                    270,
                    70032
                );
        }

        if (false == URLUtil.isHttpUrl(url)
                && false == URLUtil.isHttpsUrl(url)) {
            ErrorLogger.logVerbose(TAG,
                    "false == URLUtil.isHttpUrl(url) "
                    + "&& false == URLUtil.isHttpsUrl(url)");
            return new ServerResult(
                    250,
                    50011
                );
        }

        try {
            url = UrlNormalizer.normalizeUrl(url);
        } catch (URISyntaxException e) {
            ErrorLogger.logVerbose(TAG, "URISyntaxException");
            e.printStackTrace();
            return new ServerResult(
                    250,
                    50011
                );
        }

        try {
            request = new HttpPost(url);
        } catch (final IllegalArgumentException e) {
            ErrorLogger.logError(TAG, "IllegalArgumentException: Url = " + url);
            return new ServerResult(
                    250,
                    50011
                );
        }

        // The stream is only wrapped here; it is read when executeRequest sends the request.
        InputStreamEntity entity = new InputStreamEntity(
                requestEntity,
                contentLength
            );

        entity.setContentType(contentType);

        request.setEntity(entity);

        return executeRequest(request);
    }

    /**
     * POSTリクエストを送出し、401応答の場合は認証エラーに変換する。
     * @param url リクエストするURL文字列。
     * @param contentType リクエストヘッダーのContent-Typeの値。
     * @param requestEntity リクエストに含める本文のストリーム。
     * @param contentLength リクエストに含める本文のバイト長。
     * @return {@link ServerResult}に対応するステータス値。
     */
    public ServerResult sendPostChecked(String url,
                                              String contentType, 
                                              InputStream requestEntity,
                                              int contentLength) {
        ServerResult rtnResult = null;
        rtnResult = sendPost(
                        url,
                        contentType,
                        requestEntity,
                        contentLength
                );

        // A 401 is recognized from the result's subStatus and replaced by 250/50025 carrying the
        // status from the field; any other result passes through unchanged.
        if (rtnResult.subStatus
                == HttpsURLConnection.HTTP_UNAUTHORIZED) {
            rtnResult = new ServerResult(
                    250,
                    50025,
                    statusCode
                );
        }

        return rtnResult;
    }

    /**
     * 共通のリクエスト実行処理。
     * 
     * @param request HttpRequestBaseを実装したオブジェクト
     * @return ServerResultの結果。HTTPリクエストの結果。
     */
    public ServerResult executeRequest(HttpRequestBase request) {

        final HttpResponse response;

        // A null request returns 270/70032 without touching the stored request or response.
        if (request == null) {
            return new ServerResult(
                    270,
                    70032
                );
        }

        // Stored before sending so cancel can abort it and sendGetWithLogin can re-send it.
        this.request = request;

        // Builds the client the same way createClient does: a new registry and connection manager
        // per call.
        final SchemeRegistry mySchemeRegistry = new SchemeRegistry();

        // プロトコルのデフォルト値を準備する.
        mySchemeRegistry.register(new Scheme("http", SocketFactoryProvider.getSocketFactory(), 80));
        mySchemeRegistry.register(new Scheme(
                "https",
                SSLSocketFactory.getSocketFactory(),
                443));

        HttpParams defaultHttpParameter = new BasicHttpParams();

        HttpConnectionParams.setLinger(defaultHttpParameter, 0);
        HttpConnectionParams.setStaleCheckingEnabled(defaultHttpParameter, true);
        HttpConnectionParams.setTcpNoDelay(defaultHttpParameter, true);



        DefaultHttpClient httpClient = new DefaultHttpClient(
                new ThreadSafeClientConnManager(
                        defaultHttpParameter, mySchemeRegistry),
                        defaultHttpParameter);

        configureClient(httpClient);

        // Cookieが設定済みの場合セッションIDをセットする。
        attachCookies();

        // The response field is replaced only when execute returns; on an exception the previous
        // response stays.
        try {
            this.response = httpClient.execute(request);
            response = this.response;
        } catch (final ClientProtocolException e) {
            ErrorLogger.logDebug(TAG, "ClientProtocolException");
            e.printStackTrace();

            return new ServerResult(
                    250,
                        50015
                );
        } catch (final IOException e) {
            ErrorLogger.logDebug(TAG, "IOException");
            final Throwable cause = e.getCause();

            // Certificate, cert path, cert store and CRL causes map to 240/40007; other
            // IOExceptions go through toServerResult.
            if (cause instanceof CertificateException
                 || cause instanceof CertPathBuilderException
                 || cause instanceof CertPathValidatorException
                 || cause instanceof CertStoreException
                 || cause instanceof CRLException) {

                return new ServerResult(
                        240,
                        40007
                );

            } else {
                e.printStackTrace();

                return toServerResult(e);
            }
        } catch (final IllegalArgumentException e) {
            ErrorLogger.logError(
                    TAG,
                    "IllegalArgumentException: Url = "
                    + request.getURI().toString());

            return new ServerResult(
                            250,
                            50011
                    );
        }

        statusCode = response.getStatusLine().getStatusCode();
        // Only 200 counts as success here, and cookies are stored only then.
        if (statusCode == HttpsURLConnection.HTTP_OK) {
           storeCookies();
           return new ServerResult(0);
        }
        // Statuses outside 500–599, such as 404 or even 206, are reported under 250; only server
        // errors reach the 150 result below, so 503 gives 150 with offsetCode(503) and 503.
        if (statusCode < 500 || statusCode > 599) {
            ErrorLogger.logError(TAG, "sendGetRequest: responseCode = " + statusCode);
            return new ServerResult(
                    250,
                    ResultCodes.offsetCode(statusCode),
                    statusCode
                );
        }

        ErrorLogger.logError(TAG, "sendGetRequest: responseCode = " + statusCode);
        return new ServerResult(
                150,
                ResultCodes.offsetCode(statusCode),
                statusCode
        );
    }
}
