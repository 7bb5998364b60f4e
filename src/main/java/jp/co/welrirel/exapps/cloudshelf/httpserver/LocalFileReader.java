/*
 * Resolves a request location to one of three sources: a packaged asset, a text body returned by
 * DbWebAccessUtil for /api paths, or a file on disk. It records that source's MIME type and
 * last-modified time. All resolution happens once in the constructor. Afterwards openStream
 * supplies the content, getLength the size, and the other getters header values. Only getLength
 * does further work: it computes the size on first use and caches it.
 */
package jp.co.welrirel.exapps.cloudshelf.httpserver;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

import jp.co.welrirel.bsfw.utils.ExternalStorage;
import jp.co.welrirel.exapps.cloudshelf.DbWebAccessUtil;

import org.apache.http.impl.cookie.DateUtils;

public class LocalFileReader {
    private static final String TAG = "LocalFileReader";
    private static final boolean DEBUG = LocalHttpServer.VERBOSE;

    public static final String ASSET_PREFIX = "/android_asset";
    public static final String FILES_PREFIX = "/android_files";
    public static final String API_PREFIX = "/api";
    public static final String SDCARD_PREFIX = "/sdcard";

    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private static final int SOURCE_FILE = 0;
    private static final int SOURCE_ASSET = 1;
    private static final int SOURCE_API = 2;

    private Context context;
    private File file;
    private String assetPath;
    private String apiBody;
    private int source;
    private String lastModifiedText;
    private long lastModifiedMillis;
    private String mimeType;
    private long length;

    /**
     * Keys are extensions without the dot and lookup is case-sensitive, so "PNG" finds nothing and
     * getMimeType falls back to DEFAULT_MIME_TYPE.
     */
    static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();
    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("js", "text/javascript");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("jpg", "image/jpg");
        MIME_TYPES.put("jpeg", "image/jpg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("jsonp", "text/javascript");
    }

    public LocalFileReader(Context context, String location) {
        this.context = context;

        file = null;
        source = SOURCE_FILE;
        length = -1;
        // With a null location, source stays SOURCE_FILE with file null. openStream then returns
        // null, getLength returns -1, and the MIME type is the default.
        if (location == null) {
            lastModifiedText = "";
            lastModifiedMillis = 0;
            apiBody = "";
            return;
        }

        Uri url = Uri.parse(location);
        String filename = url.getLastPathSegment();
        String path = url.getPath();
        if (path == null) path = "/";
        // Directory paths get index.html appended; for example, "/android_asset/cloudshelf/"
        // becomes "/android_asset/cloudshelf/index.html" with type text/html.
        if (path.endsWith("/")) {
            path += "index.html";
            filename = "index.html";
        }

        // The extension is taken after the last dot of the last segment, so "app.min.js" gives
        // "js". A name with no dot leaves mimeType null.
        int index = filename.lastIndexOf(".");
        if (index >= 0) {
            String ext = filename.substring(index + 1);
            mimeType = MIME_TYPES.get(ext);
        }

        long lastModifiedTime = 0;
        // The prefix is tested together with its slash, so a path such as "/android_assetx/a" does
        // not count as an asset.
        if (path.startsWith(ASSET_PREFIX + "/")) {
            source = SOURCE_ASSET;
            ApplicationInfo ai = context.getApplicationInfo();
            // Assets carry no time of their own, so the package file's modification time stands in
            // for every asset.
            String apkpath = ai.publicSourceDir;
            File apkFile = new File(apkpath);
            lastModifiedTime = apkFile.lastModified();
            // The prefix and its slash are dropped to form the relative name AssetManager expects;
            // for example, "/android_asset/cloudshelf/a.css" becomes "cloudshelf/a.css".
            assetPath = path.substring(ASSET_PREFIX.length() + 1);
        } else if (path.startsWith(API_PREFIX + "/")) {
            source = SOURCE_API;
            // reply[0] is the body and reply[1] a type name. Only "json" and "jsonp" replace the
            // type guessed from the extension.
            String[] reply = DbWebAccessUtil.handleRequest(context, url);
            apiBody = reply[0];
            if (reply[1].equals("json") || reply[1].equals("jsonp")) {
                mimeType = MIME_TYPES.get(reply[1]);
            }
            lastModifiedTime = 0;
        } else if (!hasParentSegment(path)) {
            if (path.startsWith(FILES_PREFIX + "/")) {
                // For example, "/android_files/cloudshelf/x.png" becomes the app files directory
                // plus "/cloudshelf/x.png". Paths with neither prefix are used unchanged as
                // filesystem paths.
                path = this.context.getFilesDir() + path.substring(FILES_PREFIX.length());
            } else if (path.startsWith(SDCARD_PREFIX + "/")) {
                path = ExternalStorage.getExternalStorageDirectory() + path.substring(SDCARD_PREFIX.length());
            }
            file = new File(path);
            lastModifiedTime = file.lastModified();
        }
        // The time is 0 for API replies, for ".." paths, and for missing files (File.lastModified
        // returns 0 for them). In those cases the current time is used instead.
        if (lastModifiedTime <= 0) {
            Date lastModifiedDate = new Date();
            lastModifiedMillis = lastModifiedDate.getTime();
            lastModifiedText = DateUtils.formatDate(lastModifiedDate);
        } else {
            lastModifiedMillis = lastModifiedTime;
            lastModifiedText = DateUtils.formatDate(new Date(lastModifiedTime));
        }
    }

    public InputStream openStream() {
        InputStream is = null;
        if (source == SOURCE_ASSET) {
            AssetManager am = context.getResources().getAssets();
            try {
                is = am.open(assetPath);
            } catch (IOException e) {
                // If the asset can't be opened, the stream stays null and null is returned.
                e.printStackTrace();
            }
        } else if (source == SOURCE_API) {
            if (apiBody == null) return null;
            // getBytes uses the platform default charset, and getLength converts the same way, so
            // the reported length matches the stream.
            byte[] bytes = apiBody.getBytes();
            is = new ByteArrayInputStream(bytes);
        } else {
            if (file == null) return null;
            try {
                is = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return is;
    }

    public long getLength() {
        // Only a positive length is cached, so a result of 0 or -1 is computed again on the next
        // call.
        if (length > 0) return length;

        long len = -1;
        if (source == SOURCE_ASSET) {
            AssetManager am = context.getAssets();
            try {
                InputStream is = am.open(assetPath);
                // The asset is opened once just to take available() as its size, then closed;
                // openStream opens a fresh stream later.
                len = is.available();
                is.close();
                is = null;
            } catch (IOException e) {
                // ignore
            }
        } else if (source == SOURCE_API) {
            if (apiBody != null) len = apiBody.getBytes().length;
        } else {
            if (file != null) len = file.length();
        }
        length = len;
        return len;
    }

    public String getMimeType() {
        return mimeType == null ? DEFAULT_MIME_TYPE : mimeType;
    }

    private static boolean hasParentSegment(String path) {
        // The path is split on both '/' and '\', so "a\..\b" is caught as well as "a/../b".
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) return true;
        }
        return false;
    }

    public String getLastModifiedText() {
        return lastModifiedText;
    }

    public Date getLastModified() {
        // A new Date is built on each call from the stored millis, so a caller changing it does
        // not affect this reader.
        return new Date(lastModifiedMillis);
    }
}
