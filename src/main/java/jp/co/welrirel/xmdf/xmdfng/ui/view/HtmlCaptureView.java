/*
 * lvfOpen is the entry point: it reads the page's bytes, writes them to a cache file whose name
 * carries the direction, and starts the load; the result comes back only through cacheListener,
 * which reads loadCompleteListener when the load ends. close gives up both things the view holds,
 * the cache view and the file.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.viewer.callback.ContentEventListener;
import app.viewer.callback.LoadCompleteListener;
import app.viewer.error.ViewerException;
import callback.PageView;
import jp.co.welrirel.bsfw.cmc.manager.DataBlock;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.ViewerContext2;

/**
 * The next or the previous HTML page, rendered behind the current one so that a page turn can
 * show its picture: the page file of the view (root folder + text_view_file_name) is read from the
 * book's archive into the cache and loaded into an HtmlCacheView. When it is loaded, its picture
 * goes to the load listener (onLoadComplete with true for the next page, false for the previous).
 */
public class HtmlCaptureView extends FrameLayout implements PageView {

    /**
     * True for the next page and false for the previous one; it picks the cache file's prefix and
     * is passed back with the bitmap.
     */
    private final boolean next;
    private final HtmlCacheView cacheView;
    private LoadCompleteListener loadCompleteListener;
    private File pageFile;

    /**
     * Both callbacks read loadCompleteListener when they fire, so a listener set after lvfOpen
     * still hears the result, and with none set the result is dropped.
     */
    private final HtmlCacheView.HtmlCacheListener cacheListener = new HtmlCacheView.HtmlCacheListener() {
        @Override
        public void onLoadError() {
            if (loadCompleteListener != null) {
                // An error goes through onLoadResult(false), not onLoadComplete, so no bitmap is
                // passed.
                loadCompleteListener.onLoadResult(false);
            }
        }

        @Override
        public void onLoadFinished() {
            if (loadCompleteListener != null) {
                loadCompleteListener.onLoadComplete(next, cacheView.getCurrentBitmap());
            }
        }
    };

    public HtmlCaptureView(Context context, boolean next) {
        super(context);
        this.next = next;
        cacheView = new HtmlCacheView(context, cacheListener);
        // Added to fill this frame, so it lays out at the frame's size.
        addView(cacheView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** True lays the page out over its whole width (the content's viewport option). */
    public void setHtmlSettingsParameter(boolean fullPage) throws ViewerException {
        cacheView.setHtmlSettingsParameter(fullPage);
    }

    public void setLoadCompleteListener(LoadCompleteListener listener) {
        this.loadCompleteListener = listener;
    }

    public void setContentEventListener(ContentEventListener listener) {
        cacheView.setContentEventListener(listener);
    }

    /** Loads the page of the view that the params name. */
    public void lvfOpen(ViewerContext2 params) throws ViewerException {
        String name = getContext().getString(ResourceIds.StringIds.text_view_file_name);
        // Only the part after the last separator is kept: "a/b/page" gives "page", and a name with
        // no separator is used whole, since lastIndexOf gives -1 and substring starts at 0.
        name = name.substring(name.lastIndexOf(File.separator) + 1);
        String entry = params.getViewIdDao().getCOLV_root_folder() + File.separator + name;
        // A missing manager, a missing entry and missing data all end in the same ViewerException
        // as a failed write.
        DataBlock block = params.getManager() == null ? null : params.getManager().readEntry(entry);
        if (block == null || block.getData() == null) {
            throw new ViewerException(71010, "90060");
        }
        // The different prefixes let a next and a previous capture view keep their files side by
        // side in the cache folder.
        pageFile = new File(getContext().getCacheDir(), (next ? "capture_next_" : "capture_prev_") + name + ".html");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(pageFile);
            // Writes no more than the array holds, so a size larger than the data cannot overrun
            // it, while a smaller size writes only that many bytes.
            out.write(block.getData(), 0, Math.min(block.getSize(), block.getData().length));
        } catch (IOException e) {
            throw new ViewerException(71010, "90060", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the page is loaded or reported either way
                }
            }
        }
        cacheView.load("file://" + pageFile.getPath(), 0, 0, 0, false, false);
    }

    public void setViewFocus() {
        cacheView.requestFocus();
    }

    @Override
    public void close() {
        cacheView.release();
        if (pageFile != null) {
            // Clearing pageFile after the delete makes a second close skip the file.
            pageFile.delete();
            pageFile = null;
        }
    }
}
