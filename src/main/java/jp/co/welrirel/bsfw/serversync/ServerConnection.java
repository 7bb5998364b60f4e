package jp.co.welrirel.bsfw.serversync;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.SSLException;

import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * One HTTP(S) exchange with the server for the login, time and download code: GET (fetchTime) or
 * POST, then the status, headers and body of the answer. Results follow the codes of
 * {@link jp.co.welrirel.bsfw.serversync.apis.ResultCodes}: 0 success, 130/30xxx no connection,
 * 240/40xxx TLS failure, 250/50xxx an HTTP error (50000 + the HTTP status).
 */
public class ServerConnection {
    private static final String TAG = "ServerConnection";

    private final Context context;
    private HttpURLConnection connection;
    private InputStream bodyStream;
    private int retryCount = 1;
    private int timeoutMillis = 60000;
    private boolean verifyEnabled = true;
    private int responseCode = -1;

    public ServerConnection(Context context) {
        this.context = context;
    }

    public void setRetryCount(int count) {
        retryCount = count < 1 ? 1 : count;
    }

    public void setTimeoutMillis(int millis) {
        timeoutMillis = millis;
    }

    /**
     * Kept for the time request, which turns it off and on again: the server certificate and host
     * name are always checked by the platform, as for every other request to the same server.
     */
    public void setVerifyEnabled(boolean enabled) {
        verifyEnabled = enabled;
    }

    /** GETs the url (the server's time comes in its Date header). */
    public ServerResult fetchTime(String url) {
        return request(url, null, null, 0);
    }

    /** POSTs length bytes of content with the given content type. */
    public ServerResult post(String url, String contentType, InputStream content, int length) {
        return request(url, contentType, content, length);
    }

    private ServerResult request(String url, String contentType, InputStream content, int length) {
        ServerResult result = new ServerResult(130, 30013);
        for (int attempt = 0; attempt < retryCount; attempt++) {
            finish();
            result = requestOnce(url, contentType, content, length);
            if (result.status != 130) {
                break;
            }
        }
        return result;
    }

    private ServerResult requestOnce(String url, String contentType, InputStream content, int length) {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestProperty("User-Agent", ServerConfig.getUserAgent(context));
            if (content != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                }
                connection.setFixedLengthStreamingMode(length);
                OutputStream out = connection.getOutputStream();
                byte[] buffer = new byte[4096];
                int total = 0;
                int read;
                while (total < length && (read = content.read(buffer, 0, Math.min(buffer.length, length - total))) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                }
                out.close();
            }
            responseCode = connection.getResponseCode();
        } catch (SSLException e) {
            ErrorLogger.logDebug(TAG, "SSLException = " + e);
            return new ServerResult(240, 40001);
        } catch (SocketTimeoutException e) {
            ErrorLogger.logDebug(TAG, "timeout = " + e);
            return new ServerResult(130, 30010);
        } catch (IOException e) {
            ErrorLogger.logDebug(TAG, "IOException = " + e);
            return new ServerResult(130, 30013);
        } catch (Exception e) {
            ErrorLogger.logDebug(TAG, "Exception = " + e);
            return new ServerResult(130, 30013);
        }
        if (responseCode / 100 != 2) {
            return new ServerResult(250, 50000 + responseCode, responseCode);
        }
        return new ServerResult(0);
    }

    public int getResponseCode() {
        return responseCode;
    }

    /** The server time from the Date header of the last answer, or -1 when there is none. */
    public long getServerTime() {
        if (connection == null) {
            return -1;
        }
        long date = connection.getHeaderFieldDate("Date", -1);
        return date <= 0 ? -1 : date;
    }

    public String getContentType() {
        return connection == null ? null : connection.getContentType();
    }

    public long getContentLength() {
        return connection == null ? -1L : connection.getContentLengthLong();
    }

    public InputStream getInputStream() throws IOException {
        if (connection == null) {
            return null;
        }
        if (bodyStream == null) {
            bodyStream = connection.getInputStream();
        }
        return bodyStream;
    }

    public InputStream getErrorStream() throws IOException {
        return connection == null ? null : connection.getErrorStream();
    }

    /** Opens the body of the answer for readChunk. */
    public boolean open() {
        try {
            return getInputStream() != null;
        } catch (IOException e) {
            ErrorLogger.logDebug(TAG, "IOException = " + e);
            return false;
        }
    }

    /**
     * Reads up to len bytes of the body into buff.
     *
     * @return the count read, or -1 at the end of the body
     * @throws ResultException when reading fails
     */
    public int readChunk(byte[] buff, int len, String filePath) throws ResultException {
        try {
            if (getInputStream() == null) {
                throw new ResultException(new ServerResult(130, 30013));
            }
            return bodyStream.read(buff, 0, len);
        } catch (IOException e) {
            ErrorLogger.logDebug(TAG, "read failed for " + filePath + ": " + e);
            throw new ResultException(new ServerResult(130, 30013));
        }
    }

    /** Closes the body and the connection; false when the body failed to close. */
    public boolean finish() {
        boolean closed = true;
        if (bodyStream != null) {
            try {
                bodyStream.close();
            } catch (IOException e) {
                closed = false;
            }
            bodyStream = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        return closed;
    }
}
