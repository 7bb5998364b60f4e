/*
 * Listens on a TCP port and passes each accepted connection to a ConnectionManager chosen by the
 * mode given at construction. The constructor binds DEFAULT_PORT and falls back to any free port
 * if that fails. run loops on accept until the socket closes or stop is called, and always ends by
 * calling stop, which shuts down the manager and closes the socket. The expected order is:
 * construct, set the flags and base path, run on its own thread, then call stop from another
 * thread.
 */
package jp.co.welrirel.exapps.cloudshelf.httpserver;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.log.Logger;

public class LocalHttpServer implements Runnable {
    private static final String TAG = "LocalHttpServer";
    static final boolean VERBOSE = false;
    static final boolean LOG_ENABLED = false;

    public static final int DEFAULT_PORT = 52613;

    /**
     * 同期処理
     */
    public static final int MODE_SYNC = 0;
    /**
     * スレッド処理
     */
    public static final int MODE_THREAD = 1;
    /**
     * スレッドプール処理
     */
    public static final int MODE_POOL = 2;

    /**
     * Each row pairs a public path prefix with a location form that LocalFileReader resolves. For
     * example, "/assets" maps to "/android_asset/cloudshelf", which LocalFileReader reads from
     * packaged assets.
     */
    static final String[][] URL_MAPPINGS = {
        {"/api", "/api"},
        {"/sdcard/snd", "/sdcard/SND"},
        {"/assets", LocalFileReader.ASSET_PREFIX + "/cloudshelf"},
        {"/files", LocalFileReader.FILES_PREFIX + "/cloudshelf"},
        {"/system/dictionary", "/system/dictionary"},
    };
    static final String[] IMAGE_TYPES = {"image/png", "image/jpg"};

    private Context context;
    private ServerSocket serverSocket;
    private boolean stopped;
    private int requestCount;
    private ConnectionManager connectionManager;
    private boolean sharedAccess;
    private boolean apiEnabled;
    private boolean cacheEnabled;
    SimpleDateFormat dateFormat;
    private String basePath;
    private int mode;

    public LocalHttpServer(Context context, int mode) throws IOException {
        this.serverSocket = null;
        this.stopped = false;
        this.requestCount = 0;
        this.connectionManager = null;
        this.sharedAccess = false;
        this.apiEnabled = false;
        this.cacheEnabled = false;
        this.basePath = null;

        this.context = context;
        this.mode = mode;

        // The pattern is the HTTP date form, in GMT. Locale.US keeps day and month names in
        // English whatever the device locale is.
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(DEFAULT_PORT));
        } catch (IOException e) {
            // a socket that could not bind stays open and unbound: close it for the fallback below
            if (serverSocket != null) serverSocket.close();
        }
        // もし既定ポートが取れなかったら、任意ポートにする
        if (serverSocket == null || serverSocket.isClosed()) {
            // Port 0 lets the system choose a free port, which getPort then reports. If even this
            // fails, the constructor throws IOException.
            serverSocket = null;
            serverSocket = new ServerSocket(0);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * stopped is set first, so a connection that accept returns after this point is closed in run
     * rather than dispatched. Closing the server socket also makes a blocked accept throw, which
     * ends the run loop.
     */
    public synchronized void stop() {
        stopped = true;

        if (connectionManager != null) {
            connectionManager.shutdown();
            connectionManager = null;
        }

        try {
            if (serverSocket != null && !serverSocket.isClosed()) serverSocket.close();
        } catch (IOException e) {
            // ignore
        }
        serverSocket = null;
    }

    public void setApiEnabled(boolean apiEnabled) {
        this.apiEnabled = apiEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public void setSharedAccess(boolean sharedAccess) {
        this.sharedAccess = sharedAccess;
    }

    public Context getContext() {
        return context;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public int getPort() {
        // It returns -1 once the socket is closed or cleared, and run uses this to refuse to
        // start.
        if (serverSocket == null || serverSocket.isClosed()) return -1;
        return serverSocket.getLocalPort();
    }

    public String getBasePath() {
        return basePath;
    }

    public boolean isClosed() {
        return (serverSocket == null || serverSocket.isClosed());
    }

    public boolean isApiEnabled() {
        return apiEnabled;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public boolean isSharedAccess() {
        return sharedAccess;
    }

    /**
     * SimpleDateFormat keeps internal state while parsing, so calls share the one instance under
     * this lock.
     */
    public synchronized Date parseDate(String text) throws ParseException {
        return dateFormat.parse(text);
    }

    /**
     * Creates a new server socket on the given port and reports failure as false instead of
     * throwing.
     */
    public boolean bind(int port) {
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    @Override
    public void run() {
        int port = getPort();
        if (port < 0) {
            Logger.logError(TAG, "Error: not exist server socket.");
            return;
        }

        // A fresh manager is created on each run, and stop discards it afterwards.
        connectionManager = ConnectionManager.create(this, mode);
        if (connectionManager == null) return;

        try {
            // The count is reset on each run. It counts accepted connections, one per dispatch.
            requestCount = 0;
            while (serverSocket != null && !serverSocket.isClosed()) {
                Socket accept = serverSocket.accept();
                // stop may be called while accept is blocked. A connection that arrives afterwards
                // is closed without being handled.
                if (isStopped()) {
                    if (accept != null) accept.close();
                    break;
                }
                requestCount++;
                connectionManager.dispatch(accept);
            }
        } catch (IOException e) {
            // ignore
        }
        // Reached whether the loop ended through stop, a closed socket, or an accept error, so the
        // manager is always shut down.
        stop();
    }
}
