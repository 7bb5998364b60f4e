package jp.co.welrirel.xmdf.xmdfng.util.LocalProxy;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicLineFormatter;
import org.apache.http.message.BasicLineParser;

/**
 * Serves one local HTTP request from ContentSource, supporting byte ranges, then closes the
 * socket.
 */
public class ProxyConnection {

    // ログ、プロパティ
    private static final String TAG = "LocalProxyMain";
    private static final boolean DEBUG = false;

    // 各種制御
    private static final int SLEEP_STEP_MS = 25;
    private static final int MAX_STALL_STEPS = 4;
    private static final int FAST_PHASE_MS = 20000;
    private static final int SLOW_PHASE_MS = 30000;
    private static final int CHUNK_SIZE = 32768;
    private static final int BUFFER_SIZE = 8192;

    // 各種ステータス
    public static final int EVENT_STARTED = 1;
    public static final int EVENT_STREAMING = 2;
    public static final int EVENT_FINISHED = 3;
    public static final int EVENT_ERROR = 11;

    public static final String EXTRA_SEND_STATUS = "SendStatus";
    public static final String EXTRA_THREAD_ID = "ThreadId";

    // 以下、メンバ変数である
    private ContentSource contentSource = null;
    private Socket socket;
    private int status = -1;
    private long threadId = 0;

    private ProxyServer callbacks;

    // コンストラクタ
    public ProxyConnection(ProxyServer callbacks, Socket socket) {
        this.callbacks = callbacks;
        this.socket = socket;
    }

    /**
     * Build a web response based on the supplied request.
     * 
     * @param request
     *            the request object to use to build the response
     * @return a ProxyResponse instance representing the response
     * @throws Exception
     */
    private ProxyResponse buildResponse(RangeRequest request) throws Exception {
        // 変数宣言
        HttpResponse response;
        long rangeStart = 0;
        long rangeEnd = 0;
        long contentLength = 0;
        String message = "OK";
        long dataLength = 0;
        int statusCode = 200;

        try {
            if (request.getRequest().getRequestLine().getUri()
                    .equals("/" + callbacks.getKey())) {
                // Only connections whose local address is the IPv4 loopback are served; others get
                // 403.
                if (socket.getLocalAddress().getHostAddress()
                        .equals("127.0.0.1")) {
                    // Instance内部にContentSource生成
                    contentSource = new ContentSource(callbacks.getFilePath(),
                            callbacks.getContentManager(), callbacks.isVideo());
                    dataLength = contentSource.getLength(); // blockLength
                    rangeEnd = dataLength - 1;
                    contentLength = dataLength;
                    statusCode = 200;
                    message = "OK";
                } else {
                    statusCode = 403; // アクセス権拒否
                    message = "Forbidden";
                    // Thrown only to jump to building the error response; the catch below keeps
                    // the status already set.
                    throw new FileNotFoundException();
                }
            } else {
                statusCode = 404; // Uri有効範囲外
                message = "Not Found";
                throw new FileNotFoundException();
            }

            if (statusCode == 200) {
                // レンジ指定アリ
                if (request.isRanged()) {
                    rangeStart = request.getRangeStart();
                    rangeEnd = request.getRangeEnd();
                    // Both ends are clamped into the data; bytes=500-100 on 1000 bytes gives
                    // length -399 and a 400 response.
                    rangeStart = clamp(rangeStart, 0, dataLength - 1);
                    rangeEnd = clamp(rangeEnd, 0, dataLength - 1);
                    // For bytes=100- on 1000 bytes the open end becomes Long.MAX_VALUE, clamped to
                    // 999, giving length 900.
                    contentLength = rangeEnd - rangeStart + 1;
                    // データ領域の整合性チェック
                    if (contentLength > dataLength || contentLength <= 0) {
                        statusCode = 400; // Bad Request
                        message = "Bad Request";
                    } else {
                        statusCode = 206; // Partial Content
                        message = "Partial Content";
                    }
                }
            }
        } catch (FileNotFoundException fe) {
            // その時点のステータスのまま応答する
        }

        // Create and return the response
        response = new BasicHttpResponse(HttpVersion.HTTP_1_1, statusCode,
                message);
        // Headers that read contentSource are added only for 200 or 206, when contentSource has
        // been created.
        if (statusCode == 200 || statusCode == 206) {
            response.addHeader("Date", DateUtils.formatDate(new Date()));
            response.addHeader("Content-Type", contentSource.getMimeType());
            response.addHeader("Last-Modified", contentSource.getDate());
            response.addHeader("Accept-Ranges", "bytes");
            response.addHeader("Pragma", "no-cache");
            response.addHeader("Cache-Control", "no-cache");
            response.addHeader("Content-Length",
                    Long.toString(contentLength));
            if (request.isRanged()) {
                response.addHeader(
                        "Content-Range",
                        "bytes " + Long.toString(rangeStart) + "-"
                                + Long.toString(rangeEnd) + "/" + dataLength);
            }
        }
        response.addHeader("Connection", "close");

        return new ProxyResponse(response, statusCode);
    }

    /**
     * Output the supplied headers to the log.
     * 
     * @param name
     *            name for the headers set to be output to the log
     * @param headers
     *            an array of headers for the supplied name that will be
     *            outputted to the log
     */
    private static void logHeaders(String name, Header[] headers) {
        for (Header header : headers) {
            Log.d(name, header.getName() + ": " + header.getValue());
        }
    }

    /**
     * Read a request from the supplied stream, parse it and return a
     * RangeRequest object created from the request data
     * 
     * @param istream
     *            the stream to parse the request from
     * @return a RangeRequest instance representing the request
     * @throws IOException
     *             if there is an error reading or parsing the request
     */
    private RangeRequest parseRequest(InputStream istream) throws IOException {

        BufferedReader inBuffer = new BufferedReader(
                new InputStreamReader(istream, "US-ASCII"), BUFFER_SIZE);

        // Get the request and headers
        String request = inBuffer.readLine();

        BasicLineParser lp = new BasicLineParser();
        RequestLine requestLine = BasicLineParser.parseRequestLine(request, lp);
        HttpRequest httpRequest = new BasicHttpRequest(requestLine);

        do {
            String header = inBuffer.readLine();
            // readLine returns null if the client closes before the blank line, which throws
            // NullPointerException here and ends in status 1.
            if (header.length() == 0) {
                break;
            }

            Header hdr = BasicLineParser.parseHeader(header, lp);
            httpRequest.addHeader(hdr);
        } while (true);

        return new RangeRequest(httpRequest);
    }

    /**
     *
     * @param val
     *            現在値
     * @param inMin
     *            最低
     * @param inMax
     *            上限
     * @return inMinからinMaxに収められた抽出値
     */
    private long clamp(long val, long inMin, long inMax) {
        if (val < inMin) {
            val = inMin;
        } else if (val > inMax) {
            val = inMax;
        }
        return val;
    }

    /**
     * Write the body of the response to the output stream if the request was a
     * GET request.
     * 
     * @param ostream
     *            the stream to write the response to
     * @param request
     *            the RangeRequest instance representing the request
     * @param istream
     *            the stream to read the response data from
     * @throws IOException
     *             if there is an error writing the response to the stream
     */
    private void streamBody(OutputStream ostream, RangeRequest request,
            InputStream istream) throws IOException {

        byte[] buffer = new byte[CHUNK_SIZE];
        long totalRead = 0;
        int read = 0;
        long fastLimit;
        long slowLimit;

        long offset = request.getRangeStart();
        // The whole data length is used for the byte budgets; the body itself stops at the
        // range end.
        long length = contentSource.getLength();
        long end = request.isRanged() ? Math.min(request.getRangeEnd(), length - 1) : length - 1;
        long remaining = end - offset + 1;

        // 再生時間から送出量の閾値を求める
        int duration = callbacks.getTimeout();
        int flag = callbacks.isOwnsFile() ? 1 : 0;
        Log.i("MediaInfo", String.format("duration=%d, flag=%d", duration, flag));
        if (duration > 0) {
            // Byte budgets scale with playback duration: 1,000,000 bytes over 100000 ms give
            // fastLimit 200,000 and slowLimit 300,000.
            fastLimit = (FAST_PHASE_MS * length) / duration;
            slowLimit = (SLOW_PHASE_MS * length) / duration;
        } else {
            fastLimit = slowLimit = 0;
        }

        InputStream contentInputStream = null;

        try {
            // コンテントストリームを開く
            contentInputStream = contentSource.openStream();

            // 開始位置までスキップ
            if (offset > 0) {
                // skip may skip fewer bytes than asked, and its result is not checked.
                contentInputStream.skip(offset);
            }

            while (remaining > 0 && (read = contentInputStream.read(buffer, 0,
                    (int) Math.min(buffer.length, remaining))) != -1) {
                if (callbacks.isClosed()) {
                    break;
                }

                if (callbacks.isOwnsFile()
                        && callbacks.getControllerState() == DownloadState.STATE_STALLED
                        && 0 < slowLimit && 0 < fastLimit) {
                    // While stalled, passing the slow budget aborts the stream; between the fast
                    // and slow budgets each chunk waits up to 4 x 25 ms for the stall to end.
                    if (totalRead > slowLimit) {
                        throw new IOException();
                    } else if (totalRead > fastLimit) {
                        // wait until timeout or download resumes

                        for (int i = 0; i < MAX_STALL_STEPS; i++) {
                            try {
                                Thread.sleep(SLEEP_STEP_MS);
                            } catch (InterruptedException ie) {
                                break;
                            }

                            if (callbacks.getControllerState() != DownloadState.STATE_STALLED) {
                                break;
                            }
                        }
                    }
                }

                totalRead += read;
                remaining -= read;
                ostream.write(buffer, 0, read);

                if (callbacks.isClosed()) {
                    break;
                }
            }
        } catch (SocketException se) {
            // 接続が切られた場合は終了
        } catch (IndexOutOfBoundsException ie) {
            // 読み込み範囲外の場合は終了
        }

        // Not in a finally block, so an IOException from the loop leaves the content stream open.
        if (contentInputStream != null) {
            contentInputStream.close();
        }
    }

    /**
     * Write a raw response to the output stream.
     * 
     * @param ostream
     *            the stream to write the response to
     * @param response
     *            the HttpResponse instance representing the response
     * @throws IOException
     *             if there is an error writing the response to the stream
     */
    private void writeResponse(OutputStream ostream, ProxyResponse response)
            throws IOException {
        BufferedWriter outWriter = new BufferedWriter(new OutputStreamWriter(
                ostream, "US-ASCII"), BUFFER_SIZE);
        HttpResponse httpResponse = response.getResponse();
        BasicLineFormatter lf = new BasicLineFormatter();
        outWriter.write(BasicLineFormatter.formatStatusLine(
                httpResponse.getStatusLine(), lf));
        // HTTP requires CRLF after the status line and each header; the extra CRLF ends the header
        // block.
        outWriter.write('\r');
        outWriter.write('\n');

        for (HeaderIterator i = httpResponse.headerIterator(); i.hasNext();) {
            Header header = i.nextHeader();
            outWriter.write(BasicLineFormatter.formatHeader(header, lf));
            outWriter.write('\r');
            outWriter.write('\n');
        }
        outWriter.write('\r');
        outWriter.write('\n');
        outWriter.flush();
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Service the supplied socket.
     */
    public void handle() {

        this.status = -1;
        this.threadId = Thread.currentThread().getId();

        if (socket == null) {
            return;
        }

        try {
            // Get input and output streams from the socket
            OutputStream outStream = socket.getOutputStream();
            InputStream inStream = socket.getInputStream();

            // Parse the request and build a response from it
            RangeRequest request = parseRequest(inStream);
            ProxyResponse response = buildResponse(request);
            writeResponse(outStream, response);

            // if this was a GET request then write the body
            if (request.getMethod().equalsIgnoreCase("GET")
                    && (response.getStatusCode() == 200 || response
                            .getStatusCode() == 206)) {

                // Let the callback provider know we are streaming content
                callbacks.startController();

                streamBody(outStream, request, inStream);
            }

            // Close the streams
            outStream.close();
            inStream.close();

            if (response.getStatusCode() == 200
                    || response.getStatusCode() == 206) {
                this.status = 0;
            } else {
                this.status = 1;
            }

        } catch (SocketException se) {
            // A dropped connection counts as success (0), since clients often close mid-stream on
            // seek.
            this.status = 0;
        } catch (IOException ioe) {
            this.status = 1;
        } catch (Exception e) {
            this.status = 1;
        }

        try {
            socket.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Always runs, even after an error, to pair with startController above.
        callbacks.stopController();

    }

    // RangeRequestクラス
    private class RangeRequest {
        HttpRequest request;
        boolean ranged;
        long rangeStart;
        long rangeEnd;

        // コンストラクタ
        public RangeRequest(HttpRequest request) {
            this.request = request;
            ranged = false;
            rangeStart = 0;
            // rangeEnd -1 marks "not ranged"; it is used only when ranged is true.
            rangeEnd = -1;

            Header range = request.getFirstHeader("Range");
            if (range != null) {
                String rangeString = range.getValue();
                // Only a single bytes range with an explicit start is accepted; suffix forms like
                // bytes=-500 leave ranged false and return the full data.
                Matcher m = Pattern
                        .compile("\\s*bytes\\s*=\\s*([0-9]+)-([0-9]*)")
                        .matcher(rangeString);
                if (m.find()) {
                    rangeStart = Long.parseLong(m.group(1));
                    try {
                        rangeEnd = Long.parseLong(m.group(2));
                    } catch (NumberFormatException nfe) {
                        // ignore it - happens with ranges like this:
                        // Range: bytes=32768-
                        rangeEnd = Long.MAX_VALUE;
                    }
                    ranged = true;
                }
            }
        }

        public HttpRequest getRequest() {
            return request;
        }

        public String getMethod() {
            return request.getRequestLine().getMethod();
        }

        public long getRangeEnd() {
            return rangeEnd;
        }

        public long getRangeStart() {
            return rangeStart;
        }

        public boolean isRanged() {
            return ranged;
        }
    }

    private class ProxyResponse {
        HttpResponse response;
        int statusCode;

        public ProxyResponse(HttpResponse response, int status) {
            this.response = response;
            this.statusCode = status;
        }

        public HttpResponse getResponse() {
            return response;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

}
