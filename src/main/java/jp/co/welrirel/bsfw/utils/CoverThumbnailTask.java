/*
 * Downloads one book cover image over HTTP into a covers folder on external storage as a
 * background task. A caller first queues one job with queueCover or queueCoverWithCallback. Each
 * job is a three-element list of local path, source URL and book identifier. The queue methods
 * also record the target path and either the book and texture pair or the handler and callback.
 * doInBackground streams the response to that path and removes a file whose size does not match.
 * It then either posts the callback or marks the book record and texture as updated, and clears
 * the shared job list.
 */
package jp.co.welrirel.bsfw.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.lib.display.texture.Texture2;
import jp.co.welrirel.lib.util.MathUtil;

public class CoverThumbnailTask extends AsyncTask<String, Integer, Boolean> {
    private final String                  tag                    = CoverThumbnailTask.class.getSimpleName();

    /**
     * Used as both the connect and the read timeout, so a stalled server ends the download after
     * about two seconds of silence.
     */
    static final int                      TIMEOUT_MS             = 2000;
    /**
     * Each entry holds local path, download URL and book identifier, in that order; doInBackground
     * reads index 0 as the file to write and index 1 as the URL.
     */
    private ArrayList<ArrayList<String>>  jobs                   = new ArrayList<ArrayList<String>>();
    private Context                       context                = null;
    private String                        thumbnailPath;
    private DataItem                      book                   = null;
    private Texture2                      display                = null;
    private Runnable                      callback               = null;
    private Handler                       handler                = null;

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as "covers2/x" from passing as inside
            // "covers", and canonical paths resolve "..", so a bookUri like "../x" that lands
            // outside the folder fails.
            final String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside, so the job is not queued.
            return false;
        }
    }

    /**
     * Returns the text after the last period in the last path segment (host, query and fragment
     * ignored), or null when there is none. For "a/b.jpg" this gives
     * "jpg"; a null result is concatenated as the text "null" by the callers.
     */
    public static String getExtension(String url) {
        String result = null;

        if (url != null) {
            final String path = url.split("[?#]", 2)[0];
            final int scheme = path.indexOf("://");
            final int pathStart = scheme == -1 ? 0 : path.indexOf('/', scheme + 3);
            final int indexPeriod = path.lastIndexOf(".");
            if (pathStart != -1 && indexPeriod != -1 && indexPeriod > path.lastIndexOf("/")) {
                result = path.substring(indexPeriod + 1);
            }
        }

        return result;
    }

    public void queueCover(Context context, DataItem book, Texture2 display, String bookUri, String thumbnailUrl) {
        if (context == null || book == null || display == null || bookUri == null || thumbnailUrl == null) {
            return;
        }
        this.context = context;
        ArrayList<String> oneUrl = new ArrayList<String>();
        final String externalStorage = ExternalStorage.getExternalStorageDirectory().getPath();
        // The file name comes only from bookUri and the extension, so two jobs with the same
        // values share one file.
        final String thumbnailName = bookUri + "." + getExtension(thumbnailUrl.toString());
        final String thumbnailPath = externalStorage + "/SND/0001/covers/" + thumbnailName;
        final File check = new File(thumbnailPath);
        if (!isInsideDirectory(new File(externalStorage + "/SND/0001/covers"), check)) {
            return;
        }
        // An existing cover means nothing is queued and the book and texture fields are left as
        // they were.
        if (!check.exists()) {
            oneUrl.add(thumbnailPath);
            oneUrl.add(thumbnailUrl);
            oneUrl.add(bookUri);
            // ArrayList equality compares elements in order, so a second call with the same path,
            // URL and uri is ignored.
            final int index = this.jobs.indexOf(oneUrl);
            if (index != -1) {
                return;
            }
            // These fields hold only the latest job, which is why doInBackground accepts exactly
            // one queued job.
            this.thumbnailPath = thumbnailPath;
            this.book = book;
            this.display = display;
            this.jobs.add(oneUrl);
        }
    }

    public void queueCoverWithCallback(String bookUri, String thumbnailUrl, Handler handler, Runnable callback) {
        if (bookUri == null || thumbnailUrl == null || handler == null || callback == null) {
            return;
        }
        // Callback and handler are stored before the path checks, so they stay set even when no
        // job is added.
        this.callback = callback;
        this.handler = handler;
        ArrayList<String> oneUrl = new ArrayList<String>();
        final String externalStorage = ExternalStorage.getExternalStorageDirectory().getPath();
        final String thumbnailName = bookUri + "." + getExtension(thumbnailUrl.toString());
        final String thumbnailPath = externalStorage + "/SND/0001/covers/" + thumbnailName;
        final File check = new File(thumbnailPath);
        if (!isInsideDirectory(new File(externalStorage + "/SND/0001/covers"), check)) {
            return;
        }
        if (!check.exists()) {
            oneUrl.add(thumbnailPath);
            oneUrl.add(thumbnailUrl);
            oneUrl.add(bookUri);
            final int index = this.jobs.indexOf(oneUrl);
            if (index != -1) {
                return;
            }
            this.thumbnailPath = thumbnailPath;
            this.jobs.add(oneUrl);
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Zero jobs, for example because the cover already existed, or more than one job both end
        // the task with false and no download.
        if (jobs.size() != 1) {
            ErrorLogger.logInfo(tag, "mThumbnailUrl size is wrong (not 1) !!!");
            return false;
        }
        final File check = new File(thumbnailPath);
        // Checked again because the file may have appeared between queueing and this background
        // run.
        if (check.exists()) {
            ErrorLogger.logInfo(tag, "Thumbnail (" + thumbnailPath + ") skip !!!");
            return false;
        }
        for (ArrayList<String> job : jobs) {
            ErrorLogger.logInfo("DOWNLOAD", job.get(1) + " is downloading !!!");
            // src : http url to download
            URL url;
            try {
                url = new URL(job.get(1));
            } catch (MalformedURLException e) {
                ErrorLogger.logException(getClass().getSimpleName(), "wrong url : " + params[0], e);
                return false;
            }
            // URLコネクション
            HttpURLConnection con = null;
            long totalReceived = 0;
            long totalContentLength = 0;
            boolean completed = false;
            try { // （２）リソース獲得(オブジェクトの獲得);
                // リソースの獲得
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setReadTimeout(TIMEOUT_MS);
                con.setConnectTimeout(TIMEOUT_MS);
                con.connect();
                // Returns -1 when the server sends no length; the download then counts as complete
                // only when the stream was read to its end.
                totalContentLength = con.getContentLength();
                // リソースの使用（ここでは単に読み出し）
                try (BufferedInputStream bis = new BufferedInputStream(con.getInputStream())) { // InputStreamから
                    try (OutputStream out = new FileOutputStream(job.get(0))) {
                        // A 1 MiB buffer; read may return fewer bytes, so only readLen bytes are
                        // written each pass.
                        int DEFAULT_BUFF_SIZE = 1 * 1024 * 1024;
                        byte[] b = new byte[DEFAULT_BUFF_SIZE];
                        int readLen;
                        while ((readLen = bis.read(b)) != -1) {
                            out.write(b, 0, readLen);
                            totalReceived += readLen;
                        }
                        out.flush();
                        // Set only after the stream reached its end and the file was flushed; any
                        // exception leaves it false.
                        completed = true;
                    }
                }
            } catch (ProtocolException e) {
                ErrorLogger.logException(tag, "total received = " + totalReceived, e);
            } catch (IOException e) { // リソースの使用中にエラーが出た場合
                ErrorLogger.logException(tag, e.getMessage(), e);
            } catch (Exception e) { // 獲得、使用その他のエラー
                ErrorLogger.logException(tag, "その他のエラー :" + e.getMessage(), e);
            } finally { // リソースの開放
                // ターゲットクラスの接続先を切断
                try {
                    if (con != null) {
                        con.disconnect();
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(tag, e.getMessage(), e);
                }
                // A download counts as complete when nothing arrived, the byte count equals the
                // announced length, or no length was announced and the stream was read to its end.
                // Any other count removes the partial file and aborts.
                if (totalReceived == 0 || totalReceived == totalContentLength
                        || (totalContentLength < 0 && completed)) {
                    // download is done, declare that it is done
                } else {
                    // download is failed
                    jobs.clear();
                    // check names the same path as job.get(0), since only one job runs. For
                    // example, 3000 of an announced 5000 bytes received before a timeout deletes
                    // the partial file and returns false.
                    if (check.exists()) {
                        check.delete();
                    }
                    return false;
                }
            }
        }
        // Clearing lets the task report success with an empty list; both the success path and the
        // failure path leave no job behind.
        jobs.clear();
        // The callback path takes precedence and runs on the handler's thread, not this background
        // thread.
        if (this.callback != null && this.handler != null) {
            this.handler.post(this.callback);
        } else if (this.book != null && check.exists() && this.display != null) {
            this.book.filePath = this.thumbnailPath;
            this.book.fileExists = true;
            this.book.dirty = true;
            this.book.fileSize = MathUtil.getFileSize(this.thumbnailPath);
            this.display.setState(3);
        }
        return true;
    }
}
