package jp.co.welrirel.xmdf.xmdfng.util.LocalProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.impl.cookie.DateUtils;

import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;
import jp.co.welrirel.bsfw.cmc.manager.BvaInputStream;

public class ContentSource {
    public static final String FILE_SCHEME = "file://";
    public static final String XMDF_SCHEME = "xmdf://";

    /**
     * Known extensions map to fixed types. The constructor builds any other type from the kind and
     * the raw extension.
     */
    static final HashMap<String, String> VIDEO_MIME_TYPES = new HashMap<String, String>();
    static final HashMap<String, String> AUDIO_MIME_TYPES = new HashMap<String, String>();
    static {
        VIDEO_MIME_TYPES.put("mp4", "video/mp4");
        VIDEO_MIME_TYPES.put("3gp", "video/3gp");
        VIDEO_MIME_TYPES.put("3g2", "video/3g2");

        AUDIO_MIME_TYPES.put("mp4", "audio/mp4");
        AUDIO_MIME_TYPES.put("3gp", "audio/3gp");
        AUDIO_MIME_TYPES.put("3g2", "audio/3g2");
        AUDIO_MIME_TYPES.put("mp3", "audio/mp3");
    }

    private File file = null;
    private BvaArchive manager = null;
    private String fileName = null;
    private BvaInputStream bis = null;
    private String mimeType;
    private String date;
    private boolean remote;

    public ContentSource(String fileName, BvaArchive manager, boolean video) throws Exception {
        if (fileName.startsWith(XMDF_SCHEME)) {
            // An archive entry can't be read without its archive, so a missing manager is rejected
            // here and not later in openStream or getLength.
            if (manager == null) {
                throw new Exception();
            }

            this.fileName = fileName.substring(XMDF_SCHEME.length());
            this.manager = manager;
            remote = true;
        } else if (fileName.startsWith(FILE_SCHEME)) {
            // Only the last path component is kept, so the extension comes from the file name and
            // never from a dot in a directory.
            file = new File(fileName.substring(FILE_SCHEME.length()));
            this.fileName = file.getName();
            remote = false;
        } else {
            throw new Exception();
        }

        String ext = getExtension();
        if (video) {
            mimeType = VIDEO_MIME_TYPES.get(ext);
            if (mimeType == null) {
                mimeType = "video/" + ext;
            }
        } else {
            mimeType = AUDIO_MIME_TYPES.get(ext);
            if (mimeType == null) {
                mimeType = "audio/" + ext;
            }
        }

        // The date is formatted once in the HTTP date format, so getDate always returns the
        // construction time.
        date = DateUtils.formatDate(new Date());
    }

    public InputStream openStream() throws FileNotFoundException {
        if (remote) {
            bis = new BvaInputStream(manager, fileName);
            return bis;
        }

        return new FileInputStream(file);
    }

    public long getLength() {
        if (remote) {
            return manager.getEntrySize(fileName);
        }

        return file.length();
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getExtension() {
        // The last dot is used, so a.b.MP3 yields mp3. A name with no dot yields unknown, which
        // becomes video/unknown or audio/unknown.
        int dot = fileName.lastIndexOf(".");
        String ext = "unknown";
        if (dot >= 0) {
            return fileName.substring(dot + 1).toLowerCase();
        } else {
            return ext;
        }
    }

    public String getDate() {
        return date;
    }
}
