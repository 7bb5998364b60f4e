/*
 * Runs read queries for the local thumbnail content URIs against a given SQLite database. A static
 * UriMatcher maps the authority's viewid and thumbnail paths to the view and thumbnail tables, and
 * query picks the table from that match, gives thumbnails a default order and turns query errors
 * into a null cursor.
 */
package app.thumbnail;

import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import app.log.Logger;

public class ThumbnailViewQuery {
    private static final UriMatcher URI_MATCHER;
    private static final String TAG = "ThumbnailViewLocalProvider";

    /** テーブル名：ビューID */
    private static final String VIEW_TABLE = "tbl_viewID";
    /** テーブル名：サムネイル */
    private static final String THUMBNAIL_TABLE = "tbl_thumbnail";

    private static final String AUTHORITY = "thumbnailviewlocal";
    private static final int MATCH_ALL = 1;
    private static final int MATCH_VIEW_ID = 2;
    private static final int MATCH_THUMBNAIL = 3;

    static {
        // The bare authority URI is registered as MATCH_ALL, yet query rejects it just like an
        // unmatched URI.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, null, MATCH_ALL);
        URI_MATCHER.addURI(AUTHORITY, "viewid", MATCH_VIEW_ID);
        URI_MATCHER.addURI(AUTHORITY, "thumbnail", MATCH_THUMBNAIL);
    }

    private ThumbnailViewQuery() {
    }

    /** Queries the table chosen by the URI; returns null if the database is closed or the query fails. */
    public static Cursor query(SQLiteDatabase database, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // A null or closed database returns null before the URI is checked, so an unknown URI
        // throws only while the database is open.
        if (database != null && database.isOpen()) {
            String orderBy;
            switch (URI_MATCHER.match(uri)) {
                case MATCH_ALL:
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
                case MATCH_VIEW_ID:
                    try {
                        // The view table uses sortOrder as given, with no default.
                        cursor = database.query("tbl_viewID", projection, selection, selectionArgs, null, null, sortOrder);
                    } catch (Exception e) {
                        Logger.logError("ThumbnailViewLocalProvider", "table [tbl_viewID] query error.", e);
                    }
                    break;
                case MATCH_THUMBNAIL:
                    // A null or empty sortOrder falls back to ascending dsp_order, the same text
                    // as ThumbnailColumns.SORT_BY_ORDER.
                    if (TextUtils.isEmpty(sortOrder)) {
                        orderBy = "dsp_order ASC";
                    } else {
                        orderBy = sortOrder;
                    }

                    // A failed query is logged and leaves cursor null; a returned cursor stays
                    // open for the caller to close.
                    try {
                        cursor = database.query("tbl_thumbnail", projection, selection, selectionArgs, null, null, orderBy);
                    } catch (Exception e) {
                        Logger.logError("ThumbnailViewLocalProvider", "table [tbl_thumbnail] query error.", e);
                    }
            }
        }

        return cursor;
    }
}
