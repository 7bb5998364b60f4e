package jp.co.welrirel.xmdf.xmdfng.util.LocalProxy;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ConcurrentModificationException;

import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;
import jp.co.welrirel.bsfw.cmc.manager.Mp4MoovChecker;

/**
 * Local HTTP proxy that serves a single media file on a loopback URL.
 */
public class ProxyServer implements Runnable {
    private static final String TAG = "LocalProxyServer";
    static final boolean DEBUG_MODE = false;
    static final boolean TRACE_MODE = false;
    private ServerSocket serverSocket = null;
    private Socket socket = null;
    private boolean closed = false;
    private long token = 8393997574696616544L;
    private int mode = 0;
    private String extension = "";
    private int requestCount = 0;
    private boolean video = true;
    private BvaArchive contentManager;
    private boolean ownsFile;
    private String filePath;
    private DownloadState controller;
    private long checksum;
    private int timeout;

    /**
     * This constructor is for content inside a BVA archive.
     * 
     * @param contentManager The archive holding the file, or null for a plain file.
     * @param filePath The path or entry name of the file.
     * @param ownsFile Whether this server owns the file it serves.
     * @param controller The controller for the download state.
     * @param video
     * @throws Exception Bad filePath name
     * @throws IOException IO error
     * @throws FileNotFoundException File missing
     */
    public ProxyServer(BvaArchive contentManager, String filePath, boolean ownsFile, DownloadState controller,
            boolean video) throws Exception, IOException, FileNotFoundException {
        this.contentManager = contentManager;
        this.ownsFile = ownsFile;
        this.filePath = filePath;
        this.controller = controller;
        this.checksum = 0;
        this.timeout = 0;
        this.controller.reset();
        this.video = video;

        // Port 0 lets the system pick any free port, so getUrl must read the real port back from
        // the socket rather than assume one.
        serverSocket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        socket = null;
        SecureRandom r = new SecureRandom();
        // Draws a fresh random token up to five times, clearing the sign bit so the token is never
        // negative and getKey never prints a minus sign in the URL path.
        for (int i = 0; i < 5; ++i) {
            token = r.nextLong();
            if (token < 0) {
                // XOR with Long.MIN_VALUE flips only the sign bit, e.g. -5 (0xFFFFFFFFFFFFFFFB)
                // becomes 0x7FFFFFFFFFFFFFFB, a positive value.
                token ^= Long.MIN_VALUE;
            }

            if (token != 0) {
                break;
            }
        }

        // A zero token after five draws falls back to a fixed non-zero value, so the key is never
        // "0".
        if (token == 0) {
            token = -8393997574696616545L;
        }

        InputStream in;
        if (contentManager != null) {
            in = new ContentSource(this.filePath, this.contentManager, video).openStream();
        } else {
            in = new FileInputStream(this.filePath);
        }

        // The stream is opened only for this scan and closed straight after; each served request
        // opens its own stream through ProxyConnection.
        checksum = Mp4MoovChecker.findMoovOffset(in, this.filePath);
        in.close();

        int dot = filePath.lastIndexOf('.');
        // Requires the dot past index 1, so a name like ".mp4" or "a.mp4" keeps an empty
        // extension; the stored extension includes the dot.
        if (dot > 1) {
            extension = filePath.substring(dot).trim();
        }
    }

    /**
     * Calls the other constructor with a null contentManager.
     * 
     * @throws Exception
     * @throws IOException
     * @throws FileNotFoundException
     */
    public ProxyServer(String filePath, boolean ownsFile, DownloadState controller, boolean video)
            throws Exception, IOException, FileNotFoundException {
        this(null, filePath, ownsFile, controller, video);
    }

    /***
     * Get the local port of the server socket.
     * 
     * @return The port number, or -1 if there is no server socket.
     */
    private int getLocalPort() {
        if (serverSocket != null) {
            return serverSocket.getLocalPort();
        }

        return -1;
    }

    /***
     * Checks whether the server has been stopped.
     * 
     * @return true if stop has been called, false otherwise.
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Resets the request count.
     */
    public void resetRequestCount() {
        requestCount = 0;
    }

    /**
     * Stop this instance of the server and free the resources in use such as sockets.
     */
    public void stop() {
        // Set before closing the sockets so that an accept which returns during shutdown sees the
        // flag in run and drops the connection.
        closed = true;
        try {
            // Close failures are swallowed because stop is called during teardown and must not
            // throw.
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }

            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }

        } catch (IOException e) {
        } catch (ConcurrentModificationException e) {
        }
    }

    /**
     * Gets the contentManager that was passed in the constructor.
     * 
     * @return The BvaArchive used or null if not used.
     */
    public BvaArchive getContentManager() {
        return contentManager;
    }

    /**
     * Get the current download controller state.
     * 
     * @return The state.
     */
    public int getControllerState() {
        return controller.getState();
    }

    /**
     * Get the timeout set with setTimeout.
     * 
     * @return The timeout.
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Get the extension of the file, including the dot. It gets appended to the url.
     * 
     * @return The extension or '' if the name of the file has no recognizable extension.
     */
    public String getExtension() {
        return extension;
    }

    /**
     * Get the path part of the URL: the token followed by the extension.
     * 
     * @return The path.
     */
    public String getKey() {
        // Token plus extension, e.g. token 42 with ".mp4" gives "42.mp4"; the token is matched
        // against this path to admit a request.
        return String.format("%d", token) + extension;
    }

    /**
     * Get the number of requests this proxy has processed
     * 
     * @return The number.
     */
    public int getRequestCount() {
        return requestCount;
    }

    /**
     * Get the entry name or file path passed in the constructor.
     * 
     * @return The entry name or disk file name.
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Get the passkey token for the proxy.
     * 
     * @return The key to prevent unauthorized access to this proxy. The key must be specified in the part in the URL.
     */
    public long getToken() {
        return token;
    }

    /**
     * Get the url needed to access the resource.
     * 
     * @return The url or '' if there is no server socket.
     */
    public String getUrl() {
        int port = getLocalPort();
        if (port < 0) {
            return "";
        }
        // Always bound to loopback, so only processes on the same device can reach the proxy.
        return String.format("http://127.0.0.1:%s/", port) + getKey();
    }

    /**
     * Check whether this proxy server owns the file it serves.
     * 
     * @return The ownsFile flag passed in the constructor.
     */
    public boolean isOwnsFile() {
        return ownsFile;
    }

    /**
     * Check to see if this is a video.
     * 
     * @return true if this is video content.
     */
    public boolean isVideo() {
        return video;
    }

    /**
     * Start the download flow again after it has been paused.
     */
    public void startController() {
        controller.onRequest();
    }

    /**
     * Pause the download.
     */
    public void stopController() {
        controller.setPaused();
    }

    /**
     * Set the timeout. Values that are not positive are ignored.
     * 
     * @param timeout The timeout.
     */
    public void setTimeout(int timeout) {
        // Zero or negative values leave the previous timeout unchanged, so the default of 0 stays
        // until a positive value is set.
        if (timeout > 0) {
            this.timeout = timeout;
        }
    }

    /**
     * Accepts client connections until the server is stopped and hands each one to a ProxyConnection.
     */
    @Override
    public void run() {
        // Returns at once when there is no server socket, leaving nothing to accept on.
        if (getLocalPort() < 0) {
            return;
        }

        try {
            requestCount = 0;
            while (serverSocket != null && !serverSocket.isClosed()) {
                // accept blocks; stop unblocks it by closing serverSocket, which throws
                // IOException and ends the loop through the empty catch.
                socket = serverSocket.accept();

                if (isClosed()) {
                    if (socket != null) {
                        socket.close();
                    }
                    break;
                }

                ++requestCount;
                // Connections are handled one at a time on this thread, so a slow client delays
                // the next accept.
                new ProxyConnection(this, socket).handle();
            }
        } catch (IOException e) {
        }
    }

}
