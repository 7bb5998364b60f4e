/*
 * Holds where a book's sound or movie comes from and turns it into a path a player can open.
 * Callers run prepare() before load() or setDataSource(), so that an archive entry is first
 * written to a cache file. getUrl() then prefers a url, then that file, then the raw path.
 * release() marks the source closed and deletes the cache file, after which prepare() refuses.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;
import jp.co.welrirel.bsfw.cmc.manager.DataBlock;

/**
 * A sound or movie of a book. The path names an entry of the book's archive (or a file when there
 * is no archive); a url, when given, is where a streaming player fetches it. Before a non-streaming
 * source plays, prepare() copies the entry out of the archive into the cache.
 */
public class VideoStreamSource {

    private final String path;
    private final BvaArchive source;
    private final String url;
    private final ViewerUtils.CancelFlag cancelFlag;
    private final boolean streaming;
    /**
     * Set only after a full copy that was not cancelled; this object owns it and release() deletes
     * it.
     */
    private File preparedFile;
    private boolean closed;

    public VideoStreamSource(String path, BvaArchive source, String url,
            ViewerUtils.CancelFlag cancelFlag, boolean streaming) {
        this.path = path;
        this.source = source;
        this.url = url;
        this.cancelFlag = cancelFlag;
        this.streaming = streaming;
    }

    public String getPath() {
        return path;
    }

    public BvaArchive getSource() {
        return source;
    }

    /** Where a player reads it: the url, else the prepared copy, else the path. */
    public String getUrl() {
        if (url != null) {
            return url;
        }
        return preparedFile != null ? preparedFile.getPath() : path;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** A streaming source shows the progress bar while it loads. */
    public boolean needsProgress() {
        return streaming;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Copies the archive entry into the cache; false when it is missing or the copy is cancelled. */
    public boolean prepare(Context context) {
        if (closed || path == null) {
            return false;
        }
        if (source == null) {
            // Without an archive no copy is made: the answer is whether the file exists, and
            // getUrl() keeps returning the path.
            return new File(path).exists();
        }
        DataBlock block = source.readEntry(path);
        // Checking the flag before writing skips the copy when cancellation came during the read.
        if (block == null || block.getData() == null || isCancelled()) {
            return false;
        }
        // Only the last part of the path is kept, so the entry movie/op.mp4 becomes media_op.mp4
        // in the cache folder.
        File file = new File(context.getCacheDir(), "media_" + new File(path).getName());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Never writes past the array: a block whose size exceeds its data length writes only
            // the data there is.
            out.write(block.getData(), 0, Math.min(block.getSize(), block.getData().length));
        } catch (IOException e) {
            DebugLog.logWarn(e);
            file.delete();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        // A cancel during the write still discards the finished file, so preparedFile never points
        // at a copy that was cancelled.
        if (isCancelled()) {
            file.delete();
            return false;
        }
        preparedFile = file;
        return true;
    }

    private boolean isCancelled() {
        return cancelFlag != null && cancelFlag.isCancelled();
    }

    public void setDataSource(MediaPlayer player) throws IOException {
        player.setDataSource(getUrl());
    }

    public void load(VideoView view, MediaPlayer.OnPreparedListener listener) {
        view.setOnPreparedListener(listener);
        view.setVideoPath(getUrl());
    }

    public void release() {
        closed = true;
        if (preparedFile != null) {
            preparedFile.delete();
            preparedFile = null;
        }
    }
}
