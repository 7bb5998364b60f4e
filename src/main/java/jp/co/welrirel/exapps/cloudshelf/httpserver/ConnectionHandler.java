/*
 * Serves one accepted socket as a small HTTP/1.1 file server for GET and HEAD requests. run()
 * loops over keep-alive requests: readRequest parses the request line and headers into a Request,
 * buildResponse maps the URI onto a local resource and picks the status and headers, writeResponse
 * sends the head, and writeBody streams the selected bytes for successful GETs. The shared
 * resource field is set by buildResponse and read by writeBody, so the two must run in that order
 * for each request. bodySent and closeState record how the connection ended, and close() uses
 * bodySent to decide whether to drain leftover input before shutting the socket down.
 */
package jp.co.welrirel.exapps.cloudshelf.httpserver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicLineFormatter;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.LineFormatter;
import org.apache.http.message.LineParser;

import app.log.Logger;

/**
 * 接続スレッド
 */
@SuppressWarnings("deprecation")
public class ConnectionHandler {
    /** ログタグ */
    private static final String TAG = "ServerProcess";

    /** 詳細ログを有効にするか */
    private static final boolean VERBOSE = false;

    /** 転送リソース向けバッファサイズ */
    private static final int BUFFER_SIZE = 16384;

    /** ヘッダ読込用バッファサイズ */
    private static final int READER_BUFFER_SIZE = 1024;

    /** 応答書込用バッファサイズ */
    private static final int WRITER_BUFFER_SIZE = 512;

    /** Keep-Alive 間隔(秒) */
    public static final int KEEP_ALIVE_TIMEOUT_SECONDS = 2;

    /** ソケット待受タイムアウト(ms) */
    public static final int SOCKET_TIMEOUT_MS = (KEEP_ALIVE_TIMEOUT_SECONDS * 1000);

    /** Default maximum requests to be processed. */
    private static final int DEFAULT_MAX_REQUESTS = 100;
    
    /** サーバクラス */
    private LocalHttpServer server = null;
    
    /** ソケット */
    private Socket socket = null;

    /** 転送データ */
    private byte[] buffer = null;

    /** リソースストリーム読込 */
    private LocalFileReader resource = null;

    /** 処理結果 */
    private int closeState = -1;

    private long startTime;
    private int requestCount;
    /**
     * Requests still allowed on this connection; it is advertised as the Keep-Alive max and
     * decremented after each kept-alive request, so the loop in run() ends once it reaches zero.
     */
    private int remainingRequests = DEFAULT_MAX_REQUESTS;
    
    /**
     * Reset at the start of each readRequest and set only after a body is flushed completely, so
     * close() drains input only when the last request actually received its body.
     */
    private boolean bodySent = false;

    /**
     * コンストラクタ
     * @param server サーバクラス
     * @param socket ソケット
     */
    public ConnectionHandler(LocalHttpServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    /**
     * ヘッダ作成
     * @param request リクエストデータ
     * @return 応答データ
     */
    private Response buildResponse(Request request) {
        // start and end are inclusive byte offsets and length is their span; they stay at 0 unless
        // a resource is found, and are reused below for Content-Length and Content-Range.
        long start = 0;
        long end = 0;
        long filesize = 0;
        long length = 0;
        int responseCode = HttpStatus.SC_OK;

        try {
            resource = null;

            // Every failure path throws FileNotFoundException after setting its own code; the
            // catch turns a code still at 200 into 404, so 405 and 403 survive.
            if (!request.getMethod().equalsIgnoreCase(HttpGet.METHOD_NAME) && !request.getMethod().equalsIgnoreCase(HttpHead.METHOD_NAME)) {
                responseCode = HttpStatus.SC_METHOD_NOT_ALLOWED;
                throw new FileNotFoundException();
            } else if (!this.socket.getLocalAddress().getHostAddress().equals("127.0.0.1")) {
                // Localhost access only
                responseCode = HttpStatus.SC_FORBIDDEN;
                throw new FileNotFoundException();
            }

            String uri = request.getRequest().getRequestLine().getUri();

            // favicon対応(自動付与)
            if (uri.equals("/favicon.ico")) {
                // Requests for /favicon.ico are redirected into /assets so they pass through the
                // same mapping table as other assets.
                uri = "/assets" + uri;
            }

            // リソース読込
            boolean hitUrl = false;
            for (int i = 0; i < LocalHttpServer.URL_MAPPINGS.length; i++) {
                // URLへ対応する実物マッピング
                if (uri.toLowerCase().startsWith(LocalHttpServer.URL_MAPPINGS[i][0] + "/")) {
                    uri = LocalHttpServer.URL_MAPPINGS[i][1] + uri.substring(LocalHttpServer.URL_MAPPINGS[i][0].length());
                    hitUrl = true;
                    break;
                }
            }
            // A URI that matches no mapping is refused rather than served, and so is any mapped
            // path that climbs out with "..".
            if (! hitUrl || hasParentSegment(uri)) {
                responseCode = HttpStatus.SC_FORBIDDEN;
                throw new FileNotFoundException();
            }

            // リソース取得
            resource = new LocalFileReader(this.server.getContext(), uri);

            filesize = resource.getLength();

            // URIないのファイルがない場合、リソースを共通ディレクトリから読込
            if ((filesize <= 0) && (server.getBasePath() != null) && isExcludedType(resource.getMimeType())) {
                resource = new LocalFileReader(this.server.getContext(), this.server.getBasePath());

                filesize = resource.getLength();
            }

            // 読込ファイルサイズ 0
            if (filesize <= 0) {
                throw new FileNotFoundException();
            }

            end = filesize-1;

            // レンジ構造で確保するか
            responseCode = HttpStatus.SC_OK;
            // Both ends are clamped into the file before use; e.g. a 1000-byte file with
            // "bytes=900-" gives rangeEnd Long.MAX_VALUE, clamped to 999, so length is 100 and the
            // status is 206.
            if (request.hasRange()) {
                start = request.getRangeStart();
                end = request.getRangeEnd();
                // 3 要素チェック(レンジ値)
                start = clamp(start, 0, filesize - 1);
                end = clamp(end, 0, filesize - 1);
                // 4 要素チェック(ファイルサイズ)
                length = end - start + 1;
                // A reversed range such as "bytes=500-100" leaves length at 100-500+1 = -399, so
                // the request is answered with 400 instead of 206.
                if (length > filesize || length <= 0) {
                    responseCode = HttpStatus.SC_BAD_REQUEST;
                } else {
                    responseCode = HttpStatus.SC_PARTIAL_CONTENT;
                }
            } else {
                length = filesize;
            }
        } catch (NullPointerException npe) {
            // A NullPointerException anywhere in the lookup is treated like a missing file.
            if (responseCode == HttpStatus.SC_OK) {
                responseCode = HttpStatus.SC_NOT_FOUND;
            }
            resource = null;
        } catch (FileNotFoundException fnfe) {
            if (responseCode == HttpStatus.SC_OK) {
                responseCode = HttpStatus.SC_NOT_FOUND;
            }
            resource = null;
        }

        // 変更比較時(304応答対応)
        if (resource != null) {
            // This check runs for any resource still held, so a 200, 206 or 400 can all become 304
            // when the file is not newer than If-Modified-Since.
            if (!request.isModified(resource.getLastModified())) {
                responseCode = HttpStatus.SC_NOT_MODIFIED;
            }
        }

        // 応答書式
        String response = null;
        switch (responseCode) {
            case HttpStatus.SC_OK: response = "OK"; break;
            case HttpStatus.SC_NOT_MODIFIED: response = "Not Modified"; break;
            case HttpStatus.SC_PARTIAL_CONTENT: response = "Partial Content"; break;
            case HttpStatus.SC_BAD_REQUEST: response = "Bad Request"; break;
            case HttpStatus.SC_FORBIDDEN: response = "Forbidden"; break;
            case HttpStatus.SC_METHOD_NOT_ALLOWED: response = "Method not allowed"; break;
            case HttpStatus.SC_NOT_ACCEPTABLE: response = "Not Acceptable"; break;
            // Any code without a reason phrase here is reported as 404.
            default: response = "Not Found"; responseCode = HttpStatus.SC_NOT_FOUND; break;
        }

        // 応答ヘッダ
        HttpResponse httpResponse = new BasicHttpResponse(HttpVersion.HTTP_1_1, responseCode, response);
        // Only 200 and 206 get entity headers; every other status gets just Connection: Close, and
        // run() ends the connection after it.
        if ((responseCode == HttpStatus.SC_OK) || (responseCode == HttpStatus.SC_PARTIAL_CONTENT)) {
            httpResponse.addHeader("Date", DateUtils.formatDate(new Date()));
            httpResponse.addHeader("Content-Type", resource.getMimeType());
            httpResponse.addHeader("Last-Modified", resource.getLastModifiedText());

            if (responseCode == HttpStatus.SC_PARTIAL_CONTENT) {
                httpResponse.addHeader("Accept-Ranges", "bytes");
            }

            // CORS対応
            httpResponse.addHeader("Access-Control-Allow-Origin", "*");

            // ファイルサイズ(write向けヘッダ)
            httpResponse.addHeader("Content-Length", Long.toString(length));

            // Content-Range follows the clamped start and end computed above, matching the bytes
            // writeBody will send.
            if (request.hasRange()) {
                httpResponse.addHeader("Content-Range", "bytes " + Long.toString(start) + "-" + Long.toString(end) + "/" + filesize);
            }

            // Keep-Alive is offered only when readRequest flagged it and requests remain.
            if (request.isKeepAlive() && remainingRequests > 0) {
                httpResponse.addHeader("Keep-Alive", String.format("timeout=%d, max=%d", KEEP_ALIVE_TIMEOUT_SECONDS, remainingRequests));
                httpResponse.addHeader("Connection", "Keep-Alive");
            } else {
                httpResponse.addHeader("Connection", "Close");
            }
        } else {
            httpResponse.addHeader("Connection", "Close");
        }
        return new Response(httpResponse, responseCode);
    }

    /**
     * 親ディレクトリ参照判定
     * @param path パス文字列
     * @return 親ディレクトリ参照を含む場合true
     */
    private static boolean hasParentSegment(String path) {
        // The raw path is checked first, then its URL-decoded form, so an encoded segment like
        // "%2e%2e" is caught too; a path that fails to decode is treated as unsafe and refused.
        if (containsParentSegment(path)) {
            return true;
        }
        try {
            return containsParentSegment(URLDecoder.decode(path, "UTF-8"));
        } catch (IllegalArgumentException iae) {
            return true;
        } catch (UnsupportedEncodingException uee) {
            return true;
        }
    }

    /**
     * パス区切り単位での親ディレクトリ参照判定
     * @param path パス文字列
     * @return 親ディレクトリ参照を含む場合true
     */
    private static boolean containsParentSegment(String path) {
        // Both slash and backslash split segments, so only a whole ".." segment matches; a name
        // like "a..b" does not.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 拡張子判定
     * @param type タイプ文字列
     * @return 合致完了
     */
    private boolean isExcludedType(String type) {
        // A null MIME type never counts as an image type, which stops the base-path fallback for
        // unknown types.
        if (type == null) {
            return false;
        }

        for (String data : LocalHttpServer.IMAGE_TYPES) {
            if (data.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * ヘッダデバッグ出力
     * @param tag ログタグ
     * @param headers ヘッダ情報
     */
    @SuppressWarnings("unused")
    private static void logHeaders(String tag, Header[] headers) {
        Logger.logDebug(tag, "---- HTTP HEADER START ----");
        for (Header header : headers) {
            Logger.logDebug(tag, header.getName() + ": " + header.getValue());
        }
        Logger.logDebug(tag, "---- HTTP HEADER END   ----");
    }

    /**
     * 要求データの受信
     * @param source 入力元
     * @return リクエストデータ
     * @throws IOException IOエラー
     */
    @SuppressWarnings("deprecation")
    private Request readRequest(InputStream source) throws IOException, SocketTimeoutException {
        bodySent = false;
        // Headers are read as US-ASCII through a fresh reader on each call; a null first line
        // means the peer closed the stream, and run() treats that as an I/O error.
        BufferedReader in = new BufferedReader(new InputStreamReader(source, "US-ASCII"), READER_BUFFER_SIZE);
        String requestLine = in.readLine();
        if (requestLine == null) {
            return null;
        }

        // リクエスト解析
        HttpRequest request;
        boolean requestConnection = false;
        boolean requestIfModifiedSince = false;
        Date requestDate = null;
        try {
            LineParser lineParser = new BasicLineParser();
            RequestLine requestLineParsed = BasicLineParser.parseRequestLine(requestLine, lineParser);
            request = new BasicHttpRequest(requestLineParsed);

            String line;
            // Header reading stops at the first empty line or end of stream; lines that fail to
            // parse are skipped instead of failing the request.
            while (((line = in.readLine()) != null) && line.length() > 0) {
                Header header;
                try {
                    header = BasicLineParser.parseHeader(line, lineParser);
                } catch (ParseException pe) {
                    continue;
                }
                request.addHeader(header);

                if (header.getName() != null && header.getValue() != null) {
                    // Connection設定
                    if (server.isSharedAccess() && header.getName().equalsIgnoreCase("Connection") && header.getValue().equalsIgnoreCase("Keep-Alive")) {
                        requestConnection = true;
                    }
                    // If-Modified-Since設定(304対応)
                    if (server.isCacheEnabled() && header.getName().equalsIgnoreCase("If-Modified-Since")) {
                        try {
                            // An unparsable If-Modified-Since date is logged and ignored, so the
                            // request is served as if the header were absent.
                            requestDate = server.parseDate(header.getValue());
                            requestIfModifiedSince = true;
                        } catch (java.text.ParseException pe) {
                            pe.printStackTrace();
                        }
                    }
                }
            }
        } catch (ParseException pe) {
            // A malformed request line or header block yields null, which run() turns into an
            // IOException and close state 1.
            return null;
        }
        Request result = new Request(request);
        if (requestConnection) {
            result.setKeepAlive(requestConnection);
        }
        if (requestIfModifiedSince) {
            result.setIfModifiedSince(requestIfModifiedSince, requestDate);
        }
        return result;
    }

    /**
     * 数値幅制限
     * @param value 対象数値
     * @param min 最小値
     * @param max 最大値
     * @return 幅制限後数値
     */
    private long clamp(long value, long min, long max) {
        // Returns value limited to the closed interval [min, max]; callers always pass max =
        // filesize - 1 after checking filesize is positive.
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * ヘッダ書き込み
     * @param sink 出力先
     * @param result 応答パラメータ
     * @throws IOException IOエラー
     */
    private void writeResponse(OutputStream sink, Response result) throws IOException {
        // The writer only frames the status line and headers; writeBody later writes raw bytes
        // straight to the same stream.
        BufferedWriter output = new BufferedWriter(new OutputStreamWriter(sink, "US-ASCII"), WRITER_BUFFER_SIZE);
        HttpResponse response = result.getResponse();
        LineFormatter tFormat = new BasicLineFormatter();

        // ステータス1行目
        output.write(BasicLineFormatter.formatStatusLine(response.getStatusLine(), tFormat));
        output.write('\r');
        output.write('\n');

        // ヘッダ
        for (HeaderIterator iterator = response.headerIterator(); iterator.hasNext();) {
            output.write(BasicLineFormatter.formatHeader(iterator.nextHeader(), tFormat));
            output.write('\r');
            output.write('\n');
        }

        // ボディ
        output.write('\r');
        output.write('\n');

        // エラー処理時はHTML応答に切替
        if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) {
            output.write("<html>" + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase() + "</html>");
            output.write('\r');
            output.write('\n');
        }

        // Flushing here pushes the buffered head onto the socket before writeBody writes body
        // bytes directly, keeping them in order.
        output.flush();
    }

    /**
     * ソケット接続の終了
     */
    public void close() {
        // After a body was sent in API mode, unread input is consumed until end of stream; a read
        // timeout surfaces as an IOException and ends the drain.
        if (server.isApiEnabled() && bodySent) {
            try {
                InputStream source = socket.getInputStream();
                while (source.read() != -1) {
                    // 残留データを全て読み込む
                }
            } catch (IOException ie) {
            }
        }
        // Output is shut down before input and the socket is closed last; each step's failure is
        // ignored so the later steps still run.
        try {
            this.socket.shutdownOutput();
        } catch (IOException oe) {
        }
        try {
            this.socket.shutdownInput();
        } catch (IOException ie) {
        }
        try {
            this.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Drops the shared transfer buffer so it can be collected once the connection is finished.
        if (this.buffer != null) {
            this.buffer = null;
        }
    }

    /**
     * Returns -1 until run() finishes a request, 0 when the connection ended normally or by
     * disconnect/timeout, and 1 after an error status or a failed request read.
     */
    public int getCloseState() {
        return this.closeState;
    }

	/**
	 * 転送処理
	 * @param writer 書き込みストリーム
	 * @param request 要求情報
	 * @param stream 転送元ストリーム
	 */
	public void writeBody(OutputStream writer, Request request, InputStream stream) throws IOException {
		// Nothing is sent when buildResponse found no resource or the resource is empty.
		if (resource == null || writer == null || request == null || stream == null || resource.getLength() <= 0) {
			return;
		}
		byte[] buf = null;
		// 通常リソース転送
		InputStream readable = null;
		try {
			// The 16 KB buffer is allocated once per handler and reused for every request on a
			// kept-alive connection.
			if (this.buffer == null) {
				this.buffer = new byte[BUFFER_SIZE];
			}
			buf = buffer;
			readable = resource.openStream();

			// A range is sent from its start to its end, both clamped to the resource as in the
			// headers; a start of 0 needs no skip, since a fresh stream already begins there.
			long start = 0;
			long remaining = resource.getLength();
			if (request.hasRange()) {
				start = clamp(request.getRangeStart(), 0, remaining - 1);
				remaining = clamp(request.getRangeEnd(), 0, remaining - 1) - start + 1;
			}
			if (start > 0) {
				readable.skip(start);
			}

			// 転送
			int len;
			// Each read asks for at most the bytes still owed, so exactly Content-Length bytes go
			// out unless the stream ends early or the server stops.
			while ((remaining > 0) && ((len = readable.read(buf, 0, (int) Math.min(buf.length, remaining))) != -1) && !server.isStopped()) {
				writer.write(buf, 0, len);
				remaining -= len;
			}
			writer.flush();
			// Set only after the whole body was flushed; a SocketException from a closed peer
			// skips this and leaves bodySent false.
			bodySent = true;
		} catch (SocketException se) {
			// 接続切断時は転送を打ち切る
		}

		// 後処理
		if (readable != null) {
			readable.close();
		}
	}


    public void run() {
        this.closeState = -1;
        if (this.socket == null) {
            return;
        }

        try {
            // Each blocking read waits at most 2000 ms, matching the advertised Keep-Alive
            // timeout.
            this.socket.setSoTimeout(SOCKET_TIMEOUT_MS);

            // ストリーム設定
            OutputStream writer = this.socket.getOutputStream();
            InputStream stream = this.socket.getInputStream();
            // Keep-Alive 時のループ
            while (true) {
                // リクエスト処理
                Request request = readRequest(stream);
                if (request == null) {
                    throw new IOException();
                }
                // 応答処理
                Response result = buildResponse(request);
                writeResponse(writer, result);
                // ボディ転送
                if (request.getMethod().equalsIgnoreCase(HttpGet.METHOD_NAME) && ((result.getStatusCode() == HttpStatus.SC_OK) || (result.getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT))) {
                    writeBody(writer, request, stream);
                }
                // 転送終了後
                if ((result.getStatusCode() == HttpStatus.SC_OK) || (result.getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT)) {
                    this.closeState = 0;
                } else {
                    this.closeState = 1;
                }
                // The loop continues only after a successful response to a keep-alive request
                // while requests remain; anything else closes the connection.
                if (this.closeState != 0 || !request.isKeepAlive() || remainingRequests <= 0) {
                    break;
                }
                remainingRequests -= 1;
            }
        } catch (SocketException se) {
            // A dropped connection or an idle timeout between keep-alive requests is counted as a
            // normal end.
            this.closeState = 0;
        } catch (SocketTimeoutException ste) {
            this.closeState = 0;
        } catch (IOException e) {
            this.closeState = 1;
        }

        // 後処理
        close();
    }

    /**
     * Pairs the built HTTP response with its status code so run() can decide on body transfer and
     * close state without reading the status line.
     */
    private static class Response {
        HttpResponse response;
        int statusCode;

        public Response(HttpResponse response, int statusCode) {
            this.response = response;
            this.statusCode = statusCode;
        }

        public HttpResponse getResponse() {
            return response;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    /**
     * Wraps a parsed request with the range, keep-alive and If-Modified-Since data that the
     * handler consults; keep-alive and If-Modified-Since start unset and are filled in by
     * readRequest.
     */
    private static class Request {
        HttpRequest request;
        boolean rangeRequested;
        long rangeStart;
        long rangeEnd;
        boolean keepAlive;
        boolean hasIfModifiedSince;
        Date ifModifiedSince;

        public Request (HttpRequest request) {
            this.request = request;
            this.rangeRequested = false;
            this.rangeStart = 0;
            // rangeEnd -1 with rangeRequested false means no range; buildResponse and writeBody
            // only read the range fields when hasRange() is true.
            this.rangeEnd = -1;
            this.keepAlive = false;
            this.hasIfModifiedSince = false;
            this.ifModifiedSince = null;

            // ヘッダ読込
            Header header = request.getFirstHeader("Range");
            if (header != null) {
                String value = header.getValue();

                // レンジ値検索
                Pattern rangebe = Pattern.compile("\\s*bytes\\s*=\\s*([0-9]+)-([0-9]*)");
                Matcher matcher = rangebe.matcher(value);
                if (matcher.find()) {
                    this.rangeStart = Long.parseLong(matcher.group(1));
                    try {
                        // An empty end, as in "bytes=100-", fails to parse and becomes
                        // Long.MAX_VALUE, which the handler clamps to the last byte of the file.
                        this.rangeEnd = Long.parseLong(matcher.group(2));
                    } catch (NumberFormatException nfe) {
                        // 非数値
                        this.rangeEnd = Long.MAX_VALUE;
                    }
                    this.rangeRequested = true;
                }
            }
        }

        public HttpRequest getRequest() {
            return this.request;
        }

        public String getMethod() {
            return this.request.getRequestLine().getMethod();
        }

        public long getRangeEnd() {
            return rangeEnd;
        }

        public long getRangeStart() {
            return rangeStart;
        }

        public boolean isModified(Date lastModified) {
            if (this.hasIfModifiedSince && this.ifModifiedSince != null && lastModified != null) {
                // A resource modified at or before the client's date counts as unchanged; without
                // both dates it is always treated as modified.
                if (lastModified.compareTo(this.ifModifiedSince) <= 0) {
                    return false;
                }
            }
            return true;
        }

        public boolean isKeepAlive() {
            return this.keepAlive;
        }

        public boolean hasRange() {
            return this.rangeRequested;
        }

        public void setIfModifiedSince(boolean hasIfModifiedSince, Date ifModifiedSince) {
            this.hasIfModifiedSince = hasIfModifiedSince;
            this.ifModifiedSince = ifModifiedSince;
        }

        public void setKeepAlive(boolean keepAlive) {
            this.keepAlive = keepAlive;
        }
    }
}
