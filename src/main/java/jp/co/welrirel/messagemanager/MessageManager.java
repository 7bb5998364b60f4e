/*
 * Serves read-only lookups of a title and message text pair for a numeric message code. A caller
 * passes the code as the query selection. query parses it, and toCategory sorts it into one of the
 * category constants by testing ranges and single values in order. getMessageStrings then turns
 * that category into two localized strings from ResourceIds.StringIds and appends the code to the
 * message. The result is a MatrixCursor with the columns title and message, holding one row, or
 * none when the code maps to CATEGORY_NONE; the other ContentProvider operations do no work.
 */
package jp.co.welrirel.messagemanager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import jp.co.welrirel.util.ResourceIds;

public class MessageManager extends ContentProvider {

    public MessageManager() {
    }
    
    /**
     * Authority string that clients use to reach this provider; it has to match the authority the
     * provider is registered under.
     */
    public static final String AUTHORITY = "jp.co.welrirel.messagemanager.MessageManager";
    
    /**
     * Base content URI built from the authority with a trailing slash. query never reads the URI
     * it is given, so any URI under this base gives the same result.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");

    /**
     * Marks codes that should produce no row at all; getMessageStrings returns null for it, and
     * only 80001 maps here.
     */
    private static final int CATEGORY_NONE = -1;
    /**
     * Category values serve only as keys between toCategory and the switch in getMessageStrings,
     * and they carry no order: code 10008 gets CATEGORY_18 while 20001 gets CATEGORY_6. A code
     * that matches nothing gets 0, which no constant uses, so it reaches the default case.
     */
    private static final int CATEGORY_1 = 1;
    private static final int CATEGORY_2 = 2;
    private static final int CATEGORY_3 = 3;
    private static final int CATEGORY_4 = 4;
    private static final int CATEGORY_5 = 5;
    private static final int CATEGORY_6 = 6;
    private static final int CATEGORY_7 = 7;
    private static final int CATEGORY_8 = 8;
    private static final int CATEGORY_9 = 9;
    private static final int CATEGORY_10 = 10;
    private static final int CATEGORY_11 = 11;
    private static final int CATEGORY_12 = 12;
    private static final int CATEGORY_13 = 13;
    private static final int CATEGORY_14 = 14;
    private static final int CATEGORY_15 = 15;
    private static final int CATEGORY_16 = 16;
    private static final int CATEGORY_17 = 17;
    private static final int CATEGORY_18 = 18;
    
    /**
     * Column names of the returned cursor, in the same order as the arrays from getMessageStrings:
     * index 0 is the title and index 1 is the message.
     */
    private static final String[] COLUMNS = {"title","message"};
    
    /**
     * Always reports zero rows deleted and changes nothing.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        
        return 0;
    }

    /**
     * Returns no MIME type for any URI.
     */
    @Override
    public String getType(Uri uri) {
        
        return null;
    }

    /**
     * Stores nothing and returns no URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        
        return null;
    }

    /**
     * Does no setup; query reads resources through getContext() each time it runs.
     */
    @Override
    public boolean onCreate() {
        
        return false;
    }

    /**
     * Only selection is read, while uri, projection, selectionArgs and sortOrder are ignored, so
     * the cursor always has both columns.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        
        
        MatrixCursor result = new MatrixCursor(COLUMNS);
        
        // selection must hold a decimal integer such as "30005". Integer.valueOf throws
        // NumberFormatException for null or non-numeric text, and the result is unboxed to int.
        String[] list = getMessageStrings(Integer.valueOf(selection));
        // A null list means the code was CATEGORY_NONE, so the cursor is returned with its columns
        // but zero rows, e.g. for selection "80001".
        if (list != null) {
            result.addRow(list);
        }
        return result;
    }

    /**
     * Always reports zero rows updated.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
       
        return 0;
    }
    
    // Maps a message code to its category; 0 selects the default strings.
    private int toCategory(int code) {
        // 0 stays for codes that match no branch, such as 99999 or 70010, and selects the default
        // title and message.
        int ret = 0;
        // Branches are tested top to bottom and the first match wins. A code excluded from a broad
        // range reaches a later single-value branch only if such a branch exists.
        if ((code >= 10001 && code <= 10003)) {
            ret = CATEGORY_1;
        } else if (code == 10004) {
            ret = CATEGORY_2;
        } else if (code == 10005) {
            ret = CATEGORY_3;
        } else if (code == 10006) {
            ret = CATEGORY_4;
        } else if (code == 10007) {
            ret = CATEGORY_5;
        } else if (code == 10008) {
            ret = CATEGORY_18;
        } else if (code == 20001) {
            ret = CATEGORY_6;
        } else if (code == 20002) {
            ret = CATEGORY_7;
        } else if (code >= 20003 && code <= 20010) {
            ret = CATEGORY_8;
        } else if (code >= 30001 && code <= 30017) {
            ret = CATEGORY_9;
        } else if (code >= 40001 && code <= 40007) {
            ret = CATEGORY_10;
        } else if (code >= 50001 && code <= 50018 && code != 50012 
                 || code == 52401
                 || (code >= 52411 && code <= 52414)
                 || code == 52431
                 || code == 52703
                 || code == 52704
                 || code == 51401
                 || code == 51703
                 || code == 51704
                 || code == 51006
                 || code > 55000 && code < 56000) {
            // Because && binds tighter than ||, the != 50012 test limits only the 50001–50018
            // range. 50012 falls through to CATEGORY_12 below, while listed values such as 52401
            // and any code from 55001 to 55999 land here.
            ret = CATEGORY_11;
        } else if (code == 50012) {
            // Reached only for 50012, which the CATEGORY_11 test above excludes.
            ret = CATEGORY_12;
        } else if (code == 60001) {
            ret = CATEGORY_13;
        } else if (code >= 70001 && code <= 72999 && code != 70010 && code != 70015 &&
                  code != 70016 && code != 70017 && code != 70019 && code != 71000 &&
                  code != 72000 && code != 70038 && code != 71005 && code != 70200 || 
                  (code >= 73001 && code <= 73005) || code == 73008 || code == 73999 || code == 73330 || code == 73331
                  || code == 52006
                  || code == 62007) {
            // Here too the != tests apply only to the range 70001–72999. 70038, 71005 and 70200
            // are excluded so their own branches below can match. 70010, 70015, 70016, 70017,
            // 70019, 71000 and 72000 have no later branch and return 0. 52006 and 62007 also join
            // this category from outside the 70000 ranges.
            ret = CATEGORY_14;
        } else if (code == 80001) {
            // 80001 suppresses the row entirely; getMessageStrings returns null for this category.
            ret = CATEGORY_NONE;
        } else if (code == 70038) {
            // This branch and the two after it are reachable only because the CATEGORY_14 test
            // excludes 70038, 71005 and 70200.
            ret = CATEGORY_15;
        } else if (code == 71005) {
            ret = CATEGORY_16;
        } else if (code == 70200) {
            ret = CATEGORY_17;
        }
        return ret;
    }
    
    /**
     * Takes the same code that is passed to toCategory and returns a two-element array of title
     * and message, or null for CATEGORY_NONE. Several categories share a title and differ only in
     * message: CATEGORY_1 to CATEGORY_4 all use title_10001_10006.
     */
    private String[] getMessageStrings(int resid) {
        // Allocated up front for every category; CATEGORY_NONE replaces it with null.
        String[] ret = new String[2]; 
        switch (toCategory(resid)) {
        case CATEGORY_NONE: 
            ret = null;
            break;
        case CATEGORY_1: 
            ret[0] = getContext().getResources().getString(ResourceIds.StringIds.title_10001_10006); 
            ret[1] = getContext().getResources().getString(ResourceIds.StringIds.message_10001_10003); 
            break;
        case CATEGORY_2: 
            ret[0] = getContext().getResources().getString(ResourceIds.StringIds.title_10001_10006); 
            ret[1] = getContext().getResources().getString(ResourceIds.StringIds.message_10004); 
            break;
        case CATEGORY_3: 
            ret[0] = getContext().getResources().getString(ResourceIds.StringIds.title_10001_10006); 
            ret[1] = getContext().getResources().getString(ResourceIds.StringIds.message_10005); 
            break;
        case CATEGORY_4: 
            ret[0] = getContext().getResources().getString(ResourceIds.StringIds.title_10001_10006); 
            ret[1] = getContext().getResources().getString(ResourceIds.StringIds.message_10006); 
            break;
        case CATEGORY_5: 
            ret[0] = getContext().getResources().getString(ResourceIds.StringIds.title_10007); 
            ret[1] = getContext().getResources().getString(ResourceIds.StringIds.message_10007); 
            break;
        case CATEGORY_6: 
            ret[0] = getContext().getResources().getString(ResourceIds.StringIds.title_20001_20010); 
            ret[1] = getContext().getResources().getString(ResourceIds.StringIds.message_20001); 
            break;
        case CATEGORY_7: 
            ret[0] = getContext().getResources().getString(ResourceIds.StringIds.title_20001_20010); 
            ret[1] = getContext().getResources().getString(ResourceIds.StringIds.message_20002); 
            break;
        case CATEGORY_8: 
            ret[0] = getContext().getResources().getString(ResourceIds.StringIds.title_20001_20010); 
            ret[1] = getContext().getResources().getString(ResourceIds.StringIds.message_20003_20010);
            break;
        case CATEGORY_9: 
            ret[0] = getContext().getResources().getString(ResourceIds.StringIds.title_30001_30017); 
            ret[1] = getContext().getResources().getString(ResourceIds.StringIds.message_30001_30017); 
            break;
        case CATEGORY_10: 
            ret[0] = getContext().getResources().getString(ResourceIds.StringIds.title_40001_40007); 
            ret[1] = getContext().getResources().getString(ResourceIds.StringIds.message_40001_40007); 
            break;
        case CATEGORY_11: 
            ret[0] = getContext().getResources().getString(ResourceIds.StringIds.title_50000s); 
            ret[1] = getContext().getResources().getString(ResourceIds.StringIds.message_50000s);
            break;
        case CATEGORY_12: 
            ret[0] = getContext().getResources().getString(ResourceIds.StringIds.title_50000s); 
            ret[1] = getContext().getResources().getString(ResourceIds.StringIds.message_50012); 
            break;
        case CATEGORY_13: 
            ret[0] = getContext().getResources().getString(ResourceIds.StringIds.title_60001_70038); 
            ret[1] = getContext().getResources().getString(ResourceIds.StringIds.message_60001); 
            break;
        case CATEGORY_14: 
            ret[0] = getContext().getResources().getString(ResourceIds.StringIds.title_70000s); 
            ret[1] = getContext().getResources().getString(ResourceIds.StringIds.message_70000s); 
            break;
        case CATEGORY_15: 
            ret[0] = getContext().getResources().getString(ResourceIds.StringIds.title_60001_70038); 
            ret[1] = getContext().getResources().getString(ResourceIds.StringIds.message_70038); 
            break;
        case CATEGORY_16: 
            ret[0] = getContext().getResources().getString(ResourceIds.StringIds.title_71005);
            ret[1] = getContext().getResources().getString(ResourceIds.StringIds.message_71005);
            break;
        case CATEGORY_17: 
            ret[0] = getContext().getResources().getString(ResourceIds.StringIds.title_70200);
            ret[1] = getContext().getResources().getString(ResourceIds.StringIds.message_70200); 
            break;
        case CATEGORY_18: 
            ret[0] = getContext().getResources().getString(ResourceIds.StringIds.title_10008); 
            ret[1] = getContext().getResources().getString(ResourceIds.StringIds.message_10008); 
            break;
        // Reached for category 0, that is, any code toCategory does not recognize.
        default:
            ret[0] = getContext().getResources().getString(ResourceIds.StringIds.default_title); 
            ret[1] = getContext().getResources().getString(ResourceIds.StringIds.default_message); 
            break;
        }
        // Append the message code, wrapped in its prefix and suffix strings.
        if (ret != null && ret[1] != null) {
            // The null check skips CATEGORY_NONE. For code 30005 the message becomes the
            // message_30001_30017 text, then code_prefix, then the decimal text 30005, then
            // code_suffix.
            ret[1] = ret[1] + getContext().getResources().getString(ResourceIds.StringIds.code_prefix) +
                               resid +
                         getContext().getResources().getString(ResourceIds.StringIds.code_suffix);
        }
        
        
        // The array goes straight into MatrixCursor.addRow, so its element order must match
        // COLUMNS.
        return ret;
    }
    
}
