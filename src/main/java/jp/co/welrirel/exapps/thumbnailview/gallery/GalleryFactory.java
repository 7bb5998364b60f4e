package jp.co.welrirel.exapps.thumbnailview.gallery;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import app.thumbnail.ThumbnailColumns;
import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;
import jp.co.welrirel.exapps.thumbnailview.gallery.base.DatabaseImageList;
import jp.co.welrirel.exapps.thumbnailview.gallery.base.ThumbnailDataSource;
import jp.co.welrirel.exapps.thumbnailview.gallery.base.ThumbnailEntry;
import jp.co.welrirel.exapps.thumbnailview.gallery.land.ThumbnailViewLand;
import jp.co.welrirel.exapps.thumbnailview.gallery.port.ThumbnailViewPort;

/**
 * Creates the thumbnail data sources of the gallery views.
 */
public class GalleryFactory {

    private GalleryFactory() {
    }

    /**
     * Creates and opens the database source of a content's thumbnails.
     *
     * @param manager archive holding the thumbnail images
     * @param database database holding the thumbnail table
     * @param orientation "LAND" or "PORT"
     * @param sort 1 for ascending display order, else descending
     * @param kind 1 for a single column / portrait layout, 2 otherwise
     * @param pageSide "LEFT" or "RIGHT", the side the first page of a spread is drawn on
     * @param folderId view id of the content
     * @param separator separator of a two-line caption
     * @param landSize cell size of the landscape view, or null
     * @param portSize cell size of the portrait view, or null
     * @param sizeChoice size class of the captions
     * @param bottomMargin height taken off the cell for the caption
     * @return the opened source
     */
    public static ThumbnailDataSource create(BvaArchive manager, SQLiteDatabase database,
            String orientation, int sort, int kind, String pageSide, long folderId,
            String separator, ThumbnailViewLand.CellMetrics landSize,
            ThumbnailViewPort.CellLayout portSize, int sizeChoice, int bottomMargin) {
        // The constructor takes sort before orientation, and the separator is passed to open
        // rather than to the constructor. Keep this argument order in mind when changing the
        // signature.
        ThumbnailDataSource source = new DatabaseImageList(ThumbnailColumns.THUMBNAIL_URI, sort,
                orientation, pageSide, folderId, landSize, portSize, sizeChoice, bottomMargin);
        // The source is opened before it is returned, so callers receive one that is ready to
        // query.
        source.open(manager, database, separator);
        return source;
    }

    /** A source without thumbnails, used until a content is set. */
    public static ThumbnailDataSource createEmptySource() {
        // A fresh stateless instance is returned on each call.
        return new EmptySource();
    }

    /** Whether a blank placeholder is drawn for entry while its bitmap is not loaded. */
    public static boolean needsPlaceholder(ThumbnailEntry entry) {
        // TextUtils.isEmpty is true for both null and "", so an entry without a path never gets a
        // placeholder.
        return entry != null && !TextUtils.isEmpty(entry.getPath());
    }

    /**
     * Every query answers as empty: null entries, index -1, count 0 and isEmpty true. The
     * lifecycle calls do nothing, so it can be opened, deactivated or closed in any order and any
     * number of times.
     */
    private static class EmptySource implements ThumbnailDataSource {
        @Override
        public ThumbnailEntry findByUri(Uri uri) {
            return null;
        }

        @Override
        public int indexOf(ThumbnailEntry entry) {
            return -1;
        }

        @Override
        public ThumbnailEntry getEntry(int i) {
            return null;
        }

        @Override
        public void close() {
        }

        @Override
        public void preload(int position) {
        }

        @Override
        public void deactivate() {
        }

        @Override
        public void open(BvaArchive manager, SQLiteDatabase database, String separator) {
        }

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    }
}
