/*
 * Holds one thumbnail row's fields, fixed at construction, and answers the ThumbnailEntry queries
 * from them. Decoding is delegated to the owning list, and getFolderId is read from that list, so
 * every record of one list shares a folder. The size of the last successful decode is cached, so
 * layout code can read it without decoding again.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery.base;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

import app.log.Logger;

/**
 * One thumbnail row of a {@link BaseImageList}: the page (and the paired second page of a spread)
 * with its caption and link. The bitmap is decoded by the owning list on request.
 */
public class ImageRecord implements ThumbnailEntry {
    private static final String TAG = "ImageRecord";

    private final BaseImageList list;
    private final long displayOrder;
    /** Index of the record in its list; read directly by {@link BaseImageList#indexOf}. */
    final int index;
    private final Uri uri;
    private final String fileName;
    private final String mimeType;
    private final String title;
    private final long viewId;
    private final String secondFileName;
    private final int pageExpression;
    private final String link;
    /** Size of the last decoded thumbnail, 0 until then. */
    private volatile int width;
    private volatile int height;

    public ImageRecord(BaseImageList list, long displayOrder, int index, Uri uri, String fileName,
            String mimeType, String title, long viewId, String secondFileName, int pageExpression,
            String link) {
        this.list = list;
        this.displayOrder = displayOrder;
        this.index = index;
        this.uri = uri;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.title = title;
        this.viewId = viewId;
        this.secondFileName = secondFileName;
        this.pageExpression = pageExpression;
        this.link = link;
    }

    @Override
    public long getDisplayOrder() {
        return displayOrder;
    }

    @Override
    public int getPosition() {
        return index;
    }

    @Override
    public int getPageExpression() {
        return pageExpression;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getPath() {
        // This returns the same fileName as getFileName.
        return fileName;
    }

    @Override
    public int getViewId() {
        // The stored long is narrowed to int by the cast.
        return (int) viewId;
    }

    @Override
    public ThumbnailDataSource getImageList() {
        return list;
    }

    @Override
    public String getSecondPath() {
        // This is the second page of a spread, as passed to the constructor.
        return secondFileName;
    }

    @Override
    public long getFolderId() {
        return list.folderId;
    }

    /** Decodes the page (or combined spread) through the owning list; null if it cannot be read. */
    @Override
    public Bitmap getThumbnail() {
        try {
            // The record passes itself so that the list can read its file names and page
            // expression to build the bitmap.
            Bitmap bitmap = list.decodeBitmap(this, null);
            if (bitmap != null) {
                // The size is updated only on success, so a failed decode keeps the previous size
                // or 0.
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
            return bitmap;
        } catch (IOException e) {
            Logger.logError(TAG, "decode failed: " + uri, e);
            return null;
        }
    }

    @Override
    public String getLink() {
        return link;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getWidth() {
        // This is 0 until a decode succeeds; it never triggers a decode itself.
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
