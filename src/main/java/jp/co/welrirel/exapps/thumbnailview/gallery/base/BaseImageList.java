/*
 * Turns rows of an image list into cached thumbnail records and decodes their bitmaps from an
 * archive. open stores the archive, database and caption separator. It then calls the subclass's
 * queryRows, retrying while that yields null, and empties the record cache. getEntry builds
 * records lazily through the subclass's createInfo and caches them by position. decodeBitmap loads
 * one or two page images, joins two-page spreads side by side with combinePages, and scales the
 * result to fit the current cell size. close drops the rows, after which getCount reports 0.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery.base;

import android.content.ContentUris;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import app.log.Logger;
import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;
import jp.co.welrirel.bsfw.cmc.manager.DataBlock;
import jp.co.welrirel.exapps.thumbnailview.gallery.ThumbnailUtil;
import jp.co.welrirel.exapps.thumbnailview.gallery.land.ThumbnailViewLand;
import jp.co.welrirel.exapps.thumbnailview.gallery.port.ThumbnailViewPort;

/**
 * Subclasses supply queryRows and createInfo; everything else here works on the row list they
 * return.
 */
public abstract class BaseImageList implements ThumbnailDataSource {
    private static final String LOG_TAG = "BaseImageList";
    /**
     * Number of records the cache holds strongly; older ones stay reachable only while something
     * else references them.
     */
    private static final int CACHE_SIZE = 512;
    private static final boolean DEBUG = false;
    /**
     * Keyed by list position, so cached records no longer match once the rows change; open and
     * clearCache empty it.
     */
    private final ImageCache<Integer, ImageRecord> cache = new ImageCache<Integer, ImageRecord>(CACHE_SIZE);
    protected BvaArchive manager;
    /**
     * Caption separator passed to open; subclasses use it to join and ellipsize captions.
     */
    protected String separator;
    protected boolean initialized = false;
    /**
     * Null until open gets a result and again after close; each element is one row as built by
     * queryRows.
     */
    protected ArrayList<String[]> imageRows = null;
    /**
     * Read by subclasses; DatabaseImageList treats 1 as ascending and any other value as
     * descending.
     */
    protected int sortDirection;

    protected Uri baseUri;
    
    /**
     * Expected to be "LAND" or "PORT"; decodeBitmap calls equals on it, so it must not be null.
     */
    protected String orientation;
    
    /**
     * "LEFT" or "RIGHT"; decides which half of a two-page spread each page fills, and the caption
     * order in DatabaseImageList.
     */
    protected String pageSide;

    protected long folderId;

    /**
     * decodeBitmap reads only the size object that matches orientation, so that one must be
     * non-null.
     */
    protected ThumbnailViewLand.CellMetrics landSize;
    protected ThumbnailViewPort.CellLayout portSize;

    protected int viewType;

    /**
     * Subtracted from the portrait cell height when fitting a thumbnail.
     */
    protected int bottomMargin;
    
    protected SQLiteDatabase database;
    public BaseImageList(final Uri uri, final int sortDir, final String orientation,
            final String pageSide, final long folderId,
            final ThumbnailViewLand.CellMetrics landSize, final ThumbnailViewPort.CellLayout portSize,
            final int viewType, final int bottomMargin) {
        sortDirection = sortDir;
        baseUri = uri;
        this.orientation = orientation;
        this.pageSide = pageSide;
        this.folderId = folderId;
        this.landSize = landSize;
        this.portSize = portSize;
        this.viewType = viewType;
        this.bottomMargin = bottomMargin;
    }
    
    @Override
    public void deactivate() {
    }

    /**
     * Scales each axis on its own to exactly width by height, so the aspect ratio can change.
     * Bitmap.createBitmap can hand back the source itself when nothing changes. The source is
     * recycled only when a new bitmap was made; otherwise the returned bitmap would be unusable.
     */
    private Bitmap scaleBitmap(final Bitmap bitmap, final int width, final int height) {
        float scaleX = width / (float)bitmap.getWidth();
        float scaleY = height / (float)bitmap.getHeight();
        
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        Bitmap ret = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (bitmap.equals(ret)) {
            Logger.logDebug(LOG_TAG, "Not Recycled");
        } else {
            Logger.logDebug(LOG_TAG, "Recycled");
            bitmap.recycle();
        }
        return ret;
    }

    /**
     * Reads the named entry from the archive and decodes it with the thumbnail width and byte
     * limits. Returns null for an empty name, a read failure or empty data. The archive entry is
     * removed after decoding; a failure there is only logged and the bitmap is still returned.
     */
    private Bitmap loadBitmap(final String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            Logger.logDebug(LOG_TAG, "createThumbnailFromPath(): the path is null.");
            return null;
        }
        DataBlock mFileData = null;
        try {
            mFileData = manager.readEntry(fileName);
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "manager getfile data error.", e);
        }

        Bitmap bitmap = null;
        if (mFileData != null && mFileData.getData() != null && mFileData.getData().length > 0) {
            bitmap = ThumbnailUtil.decodeSampledBitmap(ThumbnailEntry.THUMBNAIL_WIDTH,
                    ThumbnailEntry.THUMBNAIL_MAX_BYTES, mFileData.getData(), null);
            try {
                manager.removeEntry(fileName);
            } catch (Exception e) {
                Logger.logError(LOG_TAG, "manager release file data error.", e);
            }
        }
        return bitmap;
    }

    @Override
    public ThumbnailEntry findByUri(final Uri uri) {
        return null;
    }

    @Override
    public int indexOf(final ThumbnailEntry entry) {
        // Works only on entries created by this list, since it casts to ImageRecord.
        return ((ImageRecord) entry).index;
    }

    @Override
    public ThumbnailEntry getEntry(final int i) {
        // Negative positions give null; positions past the end are left to createInfo.
        if (i < 0) {
            return null;
        }
        ImageRecord info = cache.get(i);
        if (info == null) {
            // Rows become records only on first request and are then cached under their position,
            // so later calls skip createInfo.
            info = createInfo(imageRows, i);
            cache.put(i, info);
        }
        return info;
    }

    @Override
    public void close() {
        // Clearing before dropping the reference also empties the list for any other holder of it.
        if (imageRows != null) {
            imageRows.clear();
            imageRows = null;
        }
    }

    @Override
    public void preload(final int position) throws IOException {
        // Builds and caches the record through getEntry, then decodes its bitmap and discards it.
        // The position must map to a record, since the entry goes straight to decodeBitmap.
        decodeBitmap((ImageRecord) getEntry(position), null);
    }

    @Override
    public void open(final BvaArchive manager, final SQLiteDatabase database, final String SEPARATOR) {
        this.manager = manager;
        this.separator = SEPARATOR;        
        this.database = database;

        // If the query yields null it is retried up to ten more times, 300 ms apart, about three
        // seconds in all. An interrupt is only logged and the next try follows. The rows may still
        // be null afterwards.
        imageRows = queryRows();
        if (imageRows == null) {
            for (int i = 0; i < 10; i++) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Logger.logError(LOG_TAG,
                            "getThumbnailImageInfoList failed, retry...", e);
                }
                imageRows = queryRows();
                if (imageRows != null) {
                    break;
                }
            }
        }
        // Cached records refer to old row positions, so they are dropped once the rows are
        // replaced.
        cache.clear();
    }

    
    /**
     * Loads the first page and, for a spread, a second page, then scales the result to the cell.
     * Returns null when the first page cannot be loaded; in that case no second page is drawn.
     */
    public Bitmap decodeBitmap(final ImageRecord item, final byte[][] globalScratch) throws IOException {
        Bitmap bitmap = null;
        Bitmap bitmapTmp = null;
        String path = item.getPath();
        String secondPath = item.getSecondPath();

        if (!TextUtils.isEmpty(path)) {
            bitmap = loadBitmap(path);
        }
        
        // Expression 1 pairs the record's two files: with LEFT the first page goes on the left,
        // with RIGHT on the right. A missing second page is replaced by a blank RGB_565 page of
        // the first page's size.
        if (item.getPageExpression() == 1) {
            bitmapTmp = loadBitmap(secondPath);
            
            if ("LEFT".equals(pageSide)) {
                if (bitmap != null) {
                    if (bitmapTmp == null) {
                        bitmapTmp = Bitmap.createBitmap(
                                bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
                    }
                    bitmap = this.combinePages(bitmap, bitmapTmp, true);
                }
            } else if ("RIGHT".equals(pageSide)) {
                if (bitmap != null) {
                    if (bitmapTmp == null) {
                        bitmapTmp = Bitmap.createBitmap(
                                bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);                        
                    }
                    bitmap = this.combinePages(bitmap, bitmapTmp, false);
                }
            }
        } else if (item.getPageExpression() == 2) {
            if ("LEFT".equals(pageSide)) {
                if (bitmap != null) {
                    bitmapTmp = Bitmap.createBitmap(
                            bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
                    bitmap = this.combinePages(bitmap, bitmapTmp, false);
                }
            } else if ("RIGHT".equals(pageSide)) {
                if (bitmap != null) {
                    bitmapTmp = Bitmap.createBitmap(
                            bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
                    bitmap = this.combinePages(bitmap, bitmapTmp, true);
                }
            }
        }
        
        // Fits the bitmap inside the cell and keeps its aspect ratio by taking the smaller axis
        // ratio. Example: a LAND cell of 200x150 and a 600x400 bitmap give ratios 0.333 and 0.375,
        // so 0.333 is used and the result is 200x133. An orientation other than LAND or PORT keeps
        // the size.
        if (bitmap != null) {
            float ratio;
            float ratioX = 1.0f;
            float ratioY = 1.0f;
        
            if (orientation.equals("LAND")) {
                ratioX = landSize.cellWidth / (float) bitmap.getWidth();
                ratioY = landSize.cellHeight / (float) bitmap.getHeight();
                ratio = Math.min(ratioX, ratioY);
            } else if (orientation.equals("PORT")) {
                ratioX = portSize.cellWidth / (float) bitmap.getWidth();
                // In portrait the bottom margin is taken off the cell height before fitting.
                ratioY = (portSize.cellHeight - bottomMargin) / (float) bitmap.getHeight();
                ratio = Math.min(ratioX, ratioY);
            } else {
                ratio = 1.0f;
            }

            Matrix matrix = new Matrix();
            matrix.setScale(ratio, ratio);
            
            bitmapTmp = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // Recycled only when createBitmap made a new bitmap; at ratio 1 it may return the same
            // one.
            if (bitmap.equals(bitmapTmp)) {
                Logger.logDebug(LOG_TAG, "Not Recycled 2");
            } else {
                Logger.logDebug(LOG_TAG, "Recycled 2");
                bitmap.recycle();
            }
            bitmap = bitmapTmp;
        }
        
        return bitmap;
    }
    
    @Override
    public int getCount() {
        // A list that is not opened, or is closed, reports zero.
        if (imageRows == null) {
            return 0;
        }
        synchronized (imageRows) {
            return imageRows.size();
        }
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    protected void clearCache() {
        cache.clear();
    }

    
    /**
     * Returns all rows for the list, or null to make open retry.
     */
    protected abstract ArrayList<String[]> queryRows();
    
    /**
     * Builds the record at position i from the rows; getEntry caches whatever it returns.
     */
    protected abstract ImageRecord createInfo(ArrayList<String[]> imageRows, final int i);
    
    
    /**
     * Places two pages side by side on a bitmap twice the width of one page. Returns null if
     * either page is null. Both pages are recycled before returning, so callers must not use them
     * afterwards.
     */
    protected Bitmap combinePages(final Bitmap page1, final Bitmap page2, final boolean pageOrder) {
        int w1;
        int h1;
        int w2;
        int h2;
        int wc;
        int hc;
        Bitmap combined;
        Bitmap p1 = page1;
        Bitmap p2 = page2;

        if (p1 == null || p2 == null) {
            return null;
        }
        
        w1 = p1.getWidth();
        h1 = p1.getHeight();
        w2 = p2.getWidth();
        h2 = p2.getHeight();
        
        // The larger page sets the size of each half.
        if (w1 * h1 > w2 * h2) {
            wc = w1;
            hc = h1;
        } else {
            wc = w2;
            hc = h2;
        }
        
        // A page is scaled only when both its width and height differ from the chosen size.
        // Example: pages of 300x400 (area 120000) and 200x300 (60000) give a 300x400 half, the
        // second page is scaled to it, and the result is 600x400. On equal areas the second page
        // sets the size.
        if (wc != w1 && hc != h1) {
            p1 = scaleBitmap(p1, wc, hc);
        }
        
        if (wc != w2 && hc != h2) {
            p2 = scaleBitmap(p2, wc, hc);
        }
        
        // The result is ARGB_8888 whatever the config of the pages.
        combined = Bitmap.createBitmap(wc + wc, hc, Bitmap.Config.ARGB_8888);
        Canvas cnv = new Canvas(combined);
        // pageOrder true puts page1 on the left and page2 on the right; false swaps them.
        if (pageOrder) {
            cnv.drawBitmap(p1, 0, 0, null);
            cnv.drawBitmap(p2, wc, 0, null);
        } else {
            cnv.drawBitmap(p2, 0, 0, null);
            cnv.drawBitmap(p1, wc, 0, null);            
        }
        cnv.save();
        cnv.restore();
        
        p1.recycle();
        p2.recycle();
        return combined;
    }

    
    
    /**
     * Example: a base URI ending in a non-numeric segment such as images gets the id appended, as
     * images/42; a base URI that already ends in a number ignores id.
     */
    public Uri buildItemUri(final long id) {
        Uri uri = null;
        // A base URI that already ends in an id is used as is.
        try {
            @SuppressWarnings("unused")
            long itemId = ContentUris.parseId(baseUri);
            uri = baseUri;
        } catch (NumberFormatException ex) {
            uri = ContentUris.withAppendedId(baseUri, id); 
        }
        return uri;
    }
}
