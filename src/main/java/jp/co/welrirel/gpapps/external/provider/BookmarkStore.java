/*
 * Persists and reads bookmark records for a content id through BookmarkDao. The two add methods
 * first look the content up with ContentQueries, skip certain content types without error, build
 * an InfoEntry and upsert it. A missing content, a thrown exception or a false upsert result each
 * become one ProviderException code pair per method. The two get methods query BookmarkDao by
 * content id and return the stored URL, or null when nothing matches.
 */
package jp.co.welrirel.gpapps.external.provider;

import android.content.Context;

import app.lea.ProviderException;
import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;

public class BookmarkStore {
    public static final String CURRENT_STRING = "CURRENT_STRING";
    static final int INT_CONST_A = 0;
    static final int INT_CONST_B = 0;
    static final int INT_CONST_C = 0;
    static final int INT_CONST_D = 0;
    static final int INT_CONST_E = 0;
    static final String STR_CONST_F = "";
    static final String STR_CONST_G = "";

    /**
     * Content of type 10 or 8 returns without writing or failing; any other type gets an entry of
     * kind 4 carrying the location, upserted by content id.
     */
    public static void addAutoBookmark(Context context, String location, String path,
                                       String cid) throws ProviderException {
        ContentItem content = ContentQueries.getContent(context, cid);
        // An unknown cid maps to 71100/92001.
        if (content == null) {
            throw CursorErrors.providerErrorWithCode(context, 71100, 92001);
        }
        if ( (10 != content.getType())
             && (8 != content.getType()) ) {
            InfoEntry param
                = new InfoEntry(cid, 4, INT_CONST_A, INT_CONST_B, INT_CONST_C,
                                INT_CONST_D, INT_CONST_E, INT_CONST_A, location, STR_CONST_F, STR_CONST_G);
            boolean result;
            try {
                // A thrown exception and a false result are reported with the same code pair, so
                // callers cannot tell them apart.
                result = BookmarkDao.upsert(context, param);
            } catch (Exception ex) {
                throw CursorErrors.providerErrorWithCode(context, 71100, 92001);
            }
            if (!result) {
                throw CursorErrors.providerErrorWithCode(context, 71100, 92001);
            }
        }
    }

    /**
     * Works like addAutoBookmark, but stores kind 3 with the page number and memo, also skips type
     * 9, and reports every failure as 71101/92002.
     */
    public static void addBookmark(Context context, String location, int pageNo, String memo,
                                   String path, String cid) throws ProviderException {
        ContentItem content = ContentQueries.getContent(context, cid);
        if (content == null) {
            throw CursorErrors.providerErrorWithCode(context, 71101, 92002);
        }
        if ( (10 != content.getType())
             && (8 != content.getType())
             && (9 != content.getType()) ) {
            InfoEntry param
                = new InfoEntry(cid, 3, INT_CONST_A, INT_CONST_B, INT_CONST_C,
                                INT_CONST_D, INT_CONST_E, pageNo, location, STR_CONST_F, memo);
            boolean result;
            try {
                result = BookmarkDao.upsert(context, param);
            } catch (Exception ex) {
                throw CursorErrors.providerErrorWithCode(context, 71101, 92002);
            }

            if (!result) {
                throw CursorErrors.providerErrorWithCode(context, 71101, 92002);
            }
        }
    }

    /**
     * Returns the URL of the first entry found for the content id with selector 1. A lookup
     * failure becomes 71110/92013, while no entry yields null.
     */
    public static String getAutoBookmark(Context context, String cid) throws ProviderException {
        InfoEntry param = null;
        try {
            param = BookmarkDao.findFirst(context, cid, 1);
        } catch (Exception ex) {
            throw CursorErrors.providerErrorWithCode(context, 71110, 92013);
        }
        if (param != null) {
            return param.getUrl();
        }
        return null;
    }

    public static String getBookmark(Context context, int pageNo, String path,
                                     String cid) throws ProviderException {
        InfoEntry[] params = null;
        try {
            // A failure here carries only 71102, with no second code.
            params = BookmarkDao.listByContentsId(context, cid, 1);
        } catch (Exception ex) {
            throw CursorErrors.providerError(context, 71102);
        }
        if (params != null) {
            int pos = -1;
            // Linear scan for the first entry whose limit equals pageNo; with limits [2, 5, 5] and
            // pageNo 5 the entry at index 1 wins. A null array or no match returns null.
            for (int i = 0; i < params.length; i++) {
                if (pageNo == params[i].getLimit()) {
                    pos = i;
                    break;
                }
            }
            if (pos != -1) {
                InfoEntry param = params[pos];
                return param.getUrl();
            }
        }
        return null;
    }
}
