/*
 * Loads the thumbnail rows for one orientation from the database in display order and turns each
 * row into an ImageRecord with a fitted caption. queryRows reads the cursor into string arrays and
 * merges a page-expression-1 row with a directly following expression-2 row into one spread.
 * createInfo parses a row, works out the caption width from the cell size and view type, and
 * ellipsizes one caption or both captions of a spread. Caching, decoding and opening come from
 * BaseImageList.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery.base;

import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import app.thumbnail.ThumbnailViewQuery;
import jp.co.welrirel.exapps.thumbnailview.ThumbnailView;
import jp.co.welrirel.exapps.thumbnailview.gallery.ThumbnailUtil;
import jp.co.welrirel.exapps.thumbnailview.gallery.land.ThumbnailViewLand;
import jp.co.welrirel.exapps.thumbnailview.gallery.port.ThumbnailViewPort;

public class DatabaseImageList extends BaseImageList
        implements ThumbnailDataSource {

    private static final String TAG = "ImageList";

    /**
     * Each row array holds the six queried columns plus three slots for a paired second page.
     */
    static final int ROW_LENGTH = 9;

    /**
     * Indexes 0 to 5 match both the row array and the column order of PROJECTION, so the same
     * constants serve the cursor and the array.
     */
    static final int COL_VIEW_ID = 0;
    static final int COL_DISPLAY_ORDER = 1;
    static final int COL_FILE_NAME = 2;
    static final int COL_CAPTION = 3;
    static final int COL_PAGE_EXPRESSION = 4;
    static final int COL_LINK = 5;
    /**
     * Slots 6 to 8 are not query columns; queryRows fills them only for merged spreads and leaves
     * them null otherwise.
     */
    static final int COL_SECOND_FILE_NAME = 6;
    static final int COL_SECOND_CAPTION = 7;
    static final int COL_SECOND_LINK = 8;

    /**
     * Only the first type is used, so every record gets image/jpeg.
     */
    private static final String[] MIME_TYPES = new String[] {
        "image/jpeg",
        "image/png",
        "image/gif",
    };

    static final String[] PROJECTION = new String[] {
        "view_id",
        "dsp_order",
        "file_name",
        "caption",
        "page_expression",        
        "link"
    };

    
    public DatabaseImageList(final Uri uri, final int sortDir, final String orientation,
            final String pageSide, final long folderId,
            final ThumbnailViewLand.CellMetrics landSize, final ThumbnailViewPort.CellLayout portSize,
            final int viewType, final int bottomMargin) {
        super(uri, sortDir, orientation, pageSide, folderId, landSize, portSize, viewType, bottomMargin);
    }
    
    @Override
    protected ArrayList<String[]> queryRows() {

        String orientationStr = orientation;
        String orientationAttr = "";

        // Orientation is matched against the level column: LAND as 1, PORT as 0, anything else as
        // an empty argument.
        if ("LAND".equals(orientationStr)) {
            orientationAttr = "1";
        } else if ("PORT".equals(orientationStr)) {
            orientationAttr = "0";
        }

        String where = "level" + " = ?";
        String[] whereArgs = new String[] { orientationAttr };
        String order = sortOrder();

        Cursor cursor = ThumbnailViewQuery.query(this.database, baseUri, PROJECTION, where, whereArgs, order);
        
        // Also stored in the imageRows field; an empty or null cursor yields an empty list, not
        // null.
        imageRows = new ArrayList<String[]>();
        int expression = 0;

        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();

            do {
                expression = cursor.getInt(COL_PAGE_EXPRESSION);

                String[] row = new String[ROW_LENGTH];
                row[COL_VIEW_ID] = cursor.getString(COL_VIEW_ID);
                row[COL_DISPLAY_ORDER] = cursor.getString(COL_DISPLAY_ORDER);
                row[COL_FILE_NAME] = cursor.getString(COL_FILE_NAME);
                row[COL_CAPTION] = cursor.getString(COL_CAPTION);
                row[COL_PAGE_EXPRESSION] = cursor.getString(COL_PAGE_EXPRESSION);
                row[COL_LINK] = cursor.getString(COL_LINK);

                // A row with page expression 1 takes a following expression-2 row as its second page.
                if (expression == 1) {
                    if (cursor.moveToNext()) {
                        expression = cursor.getInt(COL_PAGE_EXPRESSION);
                        if (expression == 2) {
                            row[COL_SECOND_FILE_NAME] = cursor.getString(COL_FILE_NAME);
                            row[COL_SECOND_CAPTION] = cursor.getString(COL_CAPTION);
                            row[COL_SECOND_LINK] = cursor.getString(COL_LINK);
                        } else {
                            // Stepping back lets the next loop pass read the non-matching row as a
                            // record of its own. If the expression-1 row is last, moveToNext fails
                            // and the row is added alone.
                            cursor.moveToPrevious();
                        }
                    }
                }
                imageRows.add(row);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
        return imageRows;
    }

    @Override
    protected ImageRecord createInfo(final ArrayList<String[]> imageRows, final int i) {
        // Positions past the end give null. The numeric columns are parsed without checks, so a
        // null or non-numeric value throws NumberFormatException.
        if (i >= imageRows.size()) {
            return null;
        }

        String[] row = imageRows.get(i);
        long displayOrder = Long.parseLong(row[COL_DISPLAY_ORDER]);
        String fileName = row[COL_FILE_NAME];
        String secondFileName = null;
        long viewId = Long.parseLong(row[COL_VIEW_ID]);
        int pageExpression = Integer.parseInt(row[COL_PAGE_EXPRESSION]);
        String caption = row[COL_CAPTION];
        String link = row[COL_LINK];
        String secondCap = null;
        String mimeType = MIME_TYPES[0];
        secondCap = row[COL_SECOND_CAPTION];
        secondFileName = row[COL_SECOND_FILE_NAME];

        boolean isPort = false;
        if ("LAND".equals(orientation)) {
            isPort = false;
        } else if ("PORT".equals(orientation)) {
            isPort = true;
        }

        // The portrait cell width is used whenever portSize is set, even in landscape.
        int containerWidth = 0;
        if (portSize != null) {
            containerWidth = portSize.cellWidth;
        } else if (landSize != null) {
            containerWidth = landSize.cellWidth;
        }
        int imageWidth = ThumbnailView.BASE_SIZES[viewType];
        // Caption offset: portrait uses half the space left beside the base image size, and
        // landscape uses the alternate size with 12 more taken off. Example: a 200-wide cell and a
        // 150 base size give 25 in portrait.
        int offset = ((isPort) ? ((containerWidth - imageWidth) / 2) : ((containerWidth
                - ThumbnailView.ALT_BASE_SIZES[viewType] - 12) / 2));

        boolean useTwoLine = false;
        // A spread with a non-empty second caption gets both captions ellipsized against the
        // offset and joined by separator. LEFT puts the first page's caption first and RIGHT puts
        // the second first, matching the page order decodeBitmap draws.
        if ((pageExpression == 1) && "LEFT".equals(pageSide)) {
            if ((secondCap != null) && (!"".equals(secondCap))) {
                useTwoLine = true;
                String orgCapLeft = caption;
                String orgCapRight = secondCap;
                orgCapLeft = ThumbnailUtil.ellipsize(isPort, useTwoLine,
                        orgCapLeft, viewType, offset, separator);
                orgCapRight = ThumbnailUtil.ellipsize(isPort, useTwoLine,
                        orgCapRight, viewType, offset, separator);
                caption = orgCapLeft + separator + orgCapRight;
            }
        }
        if ((pageExpression == 1) && "RIGHT".equals(pageSide)) {
            if ((secondCap != null) && (!"".equals(secondCap))) {
                useTwoLine = true;
                String orgCapLeft = caption;
                String orgCapRight = secondCap;
                orgCapLeft = ThumbnailUtil.ellipsize(isPort, useTwoLine,
                        orgCapLeft, viewType, offset, separator);
                orgCapRight = ThumbnailUtil.ellipsize(isPort, useTwoLine,
                        orgCapRight, viewType, offset, separator);
                caption = orgCapRight + separator + orgCapLeft;
            }
        }
        if (caption == null) {
            caption = "";
        }
        // Single captions, including a spread with no second caption, are ellipsized against the
        // full cell width rather than the offset.
        if (!useTwoLine) {
            caption = ThumbnailUtil.ellipsize(isPort, useTwoLine, caption, viewType,
                    containerWidth, separator);            
        }
        if (link == null) {
            link = "";
        }
        // The display order is passed both on its own and to buildItemUri; i is the list position.
        return new ImageRecord    (
            this,
            displayOrder,
            i,
            buildItemUri(displayOrder),
            fileName,
            mimeType,
            caption,
            viewId,
            secondFileName,
            pageExpression,
            link);
    }

    /**
     * Sorts on dsp_order, ascending when sortDirection is 1 and descending for any other value.
     */
    protected String sortOrder() {
        StringBuilder order = new StringBuilder();
        order.append("dsp_order");
        order.append((sortDirection == 1)
                ? " ASC" : " DESC");
        return order.toString();
    }
}
